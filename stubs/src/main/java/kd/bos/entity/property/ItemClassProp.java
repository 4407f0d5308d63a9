// Stand-in for the host platform's ItemClassProp: a multi-class base data field; it refers to records of its type field's item type (none set: following the reference fails with a NullPointerException, as in the host).
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {

    private final ItemClassTypeProp typeProp;

    public ItemClassProp(String name, ItemClassTypeProp typeProp) {
        super(name, null);
        this.typeProp = typeProp;
    }

    @Override
    public String getRefEntity() {
        return typeProp.getItemType().getName();
    }
}
