// Stand-in for the host platform's BaseDataRefenceKey: names the entity whose records refer to a base data record.
package kd.bos.basedataref;

public class BaseDataRefenceKey {

    private final String refEntityKey;

    public BaseDataRefenceKey(String refEntityKey) {
        this.refEntityKey = refEntityKey;
    }

    /** The entity whose records hold the reference. */
    public String getRefEntityKey() {
        return refEntityKey;
    }
}
