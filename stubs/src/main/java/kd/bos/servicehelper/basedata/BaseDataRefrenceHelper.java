// Stand-in for the host platform's BaseDataRefrenceHelper: finds the store's records whose base data fields (header, entry rows, multi base data rows) point at a record, optionally ignoring some entities; a tree base data's own parent link is not a reference.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.standin.FormMeta;
import kd.bos.standin.Metadata;
import kd.bos.standin.Store;

public class BaseDataRefrenceHelper {

    public static boolean isRefrenced(String entityNumber, Object pk) {
        return !getAllRefs(entityNumber, pk).isEmpty();
    }

    /**
     * The records of pks that records of other entities than the ignored ones refer to, keyed by the pk passed,
     * each with the first such entity; the last two arguments (passed as null) are not read.
     */
    public static Map<Object, BaseDataCheckRefrenceResult> checkRefrenced(String entityNumber, Object[] pks,
                                                                         Set<String> ignoreRefEntityIds,
                                                                         Object option, Object option2) {
        Map<Object, BaseDataCheckRefrenceResult> results = new HashMap<>();
        for (Object pk : pks) {
            for (BaseDataRefenceKey ref : getAllRefs(entityNumber, pk)) {
                if (ignoreRefEntityIds.stream().noneMatch(ref.getRefEntityKey()::equalsIgnoreCase)) {
                    results.put(pk, new BaseDataCheckRefrenceResult(ref));
                    break;
                }
            }
        }
        return results;
    }

    /** One key per entity that has a record referring to the record. */
    public static List<BaseDataRefenceKey> getAllRefs(String entityNumber, Object pk) {
        Set<String> entities = new LinkedHashSet<>();
        if (pk != null) {
            Object id = DynamicObject.normalizeId(pk);
            for (String table : Store.entities()) {
                for (DynamicObject record : Store.load(table, null, null)) {
                    String name = record.getDynamicObjectType().getName();
                    if (refersTo(record, name, entityNumber, id)) {
                        entities.add(name);
                    }
                }
            }
        }
        List<BaseDataRefenceKey> refs = new ArrayList<>();
        for (String entity : entities) {
            refs.add(new BaseDataRefenceKey(entity));
        }
        return refs;
    }

    private static boolean refersTo(DynamicObject record, String owner, String entityNumber, Object id) {
        for (IDataEntityProperty property : record.getDynamicObjectType().getProperties()) {
            if (property instanceof DynamicComplexProperty) {
                DynamicComplexProperty reference = (DynamicComplexProperty) property;
                Object value = record.get(reference.getRefIdPropName());
                if (reference.getRefEntity().equalsIgnoreCase(entityNumber) && value != null
                        && id.equals(DynamicObject.normalizeId(value)) && !isTreeParent(owner, reference)) {
                    return true;
                }
            } else if (property instanceof DynamicCollectionProperty) {
                for (DynamicObject row : (DynamicObjectCollection) record.get((DynamicCollectionProperty) property)) {
                    if (refersTo(row, owner, entityNumber, id)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean isTreeParent(String owner, DynamicComplexProperty reference) {
        FormMeta meta = Metadata.form(owner);
        return meta != null && "true".equals(meta.getString("tree")) && "parent".equalsIgnoreCase(reference.getName())
                && reference.getRefEntity().equalsIgnoreCase(owner);
    }
}
