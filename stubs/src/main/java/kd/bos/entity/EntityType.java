// Stand-in for the host platform's EntityType: an entity's type as its form metadata declares it.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }

    /** The fields of this type: every property but the key, the id columns of references, and entries. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties()) {
            String name = property.getName();
            boolean idColumn = name.endsWith("_id")
                    && getProperty(name.substring(0, name.length() - 3)) instanceof DynamicComplexProperty;
            if (!"id".equals(name) && !idColumn && !(property instanceof EntryProp)) {
                fields.put(name, property);
            }
        }
        return fields;
    }
}
