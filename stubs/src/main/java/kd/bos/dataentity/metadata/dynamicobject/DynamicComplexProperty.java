// Stand-in for the host platform's DynamicComplexProperty: a reference to a record of another entity, kept by id.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicComplexProperty extends DynamicProperty {

    private final String refEntity;

    public DynamicComplexProperty(String name, String refEntity) {
        super(name, DynamicObject.class);
        this.refEntity = refEntity;
    }

    /** The entity the reference points to. */
    public String getRefEntity() {
        return refEntity;
    }

    /** The name of the simple property that keeps the referenced id. */
    public String getRefIdPropName() {
        return getName() + "_id";
    }
}
