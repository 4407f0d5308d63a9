// Stand-in for the host platform's EntryProp: an entry, a collection of rows of its own type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends DynamicCollectionProperty {

    private final boolean tree;

    public EntryProp(String name, DynamicObjectType rowType, boolean tree) {
        super(name, rowType);
        this.tree = tree;
    }

    /** A tree entry links each row to its parent row by pid. */
    public boolean isTree() {
        return tree;
    }
}
