// Stand-in for the host platform's MainEntityType: the type of a form's main record.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }

    /** The field of that name in the header or in an entry, or null. */
    public DynamicProperty findProperty(String name) {
        DynamicProperty property = getProperty(name);
        for (IDataEntityProperty entry : getProperties()) {
            if (property == null && entry instanceof EntryProp) {
                property = ((EntryProp) entry).getDynamicCollectionItemPropertyType().getProperty(name);
            }
        }
        return property;
    }
}
