// Stand-in for the host platform's ColumnDesc: a list column, by key (an entry field's key is "entry.field").
package kd.bos.entity.list.column;

public class ColumnDesc {

    private final String key;

    public ColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
