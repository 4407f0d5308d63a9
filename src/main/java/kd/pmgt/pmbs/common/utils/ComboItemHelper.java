/*
 * Reads the captions of combo fields from the form metadata.
 */
package kd.pmgt.pmbs.common.utils;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;

public class ComboItemHelper {

    /**
     * The caption of a combo value: the field is looked up anywhere in the form (no caller names
     * its entry or sub-entry). An unknown field or value gives null.
     */
    public static String getName(String entityId, String entryKey, String subEntryKey, String fieldKey, String value) {
        DynamicProperty field = EntityMetadataCache.getDataEntityType(entityId).findProperty(fieldKey);
        if (field instanceof ComboProp) {
            for (ValueMapItem item : ((ComboProp) field).getComboItems()) {
                if (item.getValue().equals(value)) {
                    return item.getName().getLocaleValue();
                }
            }
        }
        return null;
    }
}
