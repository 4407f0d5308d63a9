// Stand-in for the host platform's ListSelectedRowCollection: the rows selected in a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    /** The records' primary keys, each once, in row order. */
    public Object[] getPrimaryKeyValues() {
        Set<Object> pks = new LinkedHashSet<>();
        for (ListSelectedRow row : this) {
            pks.add(row.getPrimaryKeyValue());
        }
        return pks.toArray();
    }

    /** One row per record (a list of entry rows may show a record several times). */
    public ListSelectedRowCollection getBillListSelectedRowCollection() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        Set<Object> pks = new LinkedHashSet<>();
        for (ListSelectedRow row : this) {
            if (pks.add(row.getPrimaryKeyValue())) {
                rows.add(row);
            }
        }
        return rows;
    }
}
