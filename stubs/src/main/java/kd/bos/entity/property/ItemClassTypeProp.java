// Stand-in for the host platform's ItemClassTypeProp: the type field of a multi-class base data field; its value is the entity number, its item type the entity the values come from.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ItemClassTypeProp extends FieldProp {

    private DynamicObjectType itemType;

    public ItemClassTypeProp(String name) {
        super(name, String.class);
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    /** Kept with the form's metadata, as the host keeps it in its metadata cache. */
    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }
}
