/*
 * Reads the captions of combo fields from the form metadata.
 */
package kd.pmgt.pmbs.common.utils;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;

public class ComboItemHelper {

    /**
     * The caption of a combo value: the field is looked up in the named entry (the sub-entry when
     * that is named too) or, with no entry named, anywhere in the form. An unknown field or value
     * gives null.
     */
    public static String getName(String entityId, String entryKey, String subEntryKey, String fieldKey, String value) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
        String entry = subEntryKey != null ? subEntryKey : entryKey;
        DynamicProperty field = entry == null ? entityType.findProperty(fieldKey)
                : ((EntryProp) entityType.findProperty(entry)).getDynamicCollectionItemPropertyType().getProperty(fieldKey);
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
