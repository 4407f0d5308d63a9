// Stand-in for the host platform's FieldProp: a field holding a plain value (text, number, flag, date, combo).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {

    public FieldProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }
}
