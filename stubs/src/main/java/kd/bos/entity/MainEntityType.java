// Stand-in for the host platform's MainEntityType: the type of a form's main record.
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

    private String displayName;

    public MainEntityType(String name) {
        super(name);
    }

    /** The entity's name as its metadata's "name" gives it (empty when it gives none). */
    public LocaleString getDisplayName() {
        return new LocaleString(displayName);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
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

    /** The fields of the header, then those of each entry, in the metadata's order. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = getFields();
        for (IDataEntityProperty entry : getProperties()) {
            if (entry instanceof EntryProp) {
                fields.putAll(((EntityType) ((EntryProp) entry).getDynamicCollectionItemPropertyType()).getFields());
            }
        }
        return fields;
    }
}
