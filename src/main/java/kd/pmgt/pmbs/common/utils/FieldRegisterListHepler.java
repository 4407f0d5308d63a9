/*
 * Budget control registration of bills: saves the field and operation grids of the registration form
 * to pmbs_bgcontrolbizreg (one registration per filled row; a bill's registrations of those types
 * that no row keeps are deleted), and builds the field and operation trees of a bill's form for the
 * field picker.
 */
package kd.pmgt.pmbs.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.budgetreg.BillFieldTypeEnum;

public class FieldRegisterListHepler {

    /**
     * The entity each filled row is saved to, and whose stale rows of the bill are deleted after
     * each save.
     */
    private static final String BIZ_REG = "pmbs_bgcontrolbizreg";
    /**
     * The page cache key of the JSON map from each node's long number to its caption.
     */
    private static final String CACHE_NUMBER_AND_NAME = "cacheLeftTreeNumberAndName";

    /**
     * An operation of the bill may start one budget action only.
     */
    public static void checkBudgetOperation(DynamicObjectCollection budgetOperationEntries) {
        Set<String> operations = new HashSet<>();
        for (DynamicObject row : budgetOperationEntries) {
            String operation = row.getString("bizopnumber");
            // A blank operation is skipped; Set.add returning false marks the second row with the
            // same operation, and the error names that row's operation caption.
            if (StringUtils.isNotBlank(operation) && !operations.add(operation)) {
                throw new KDBizException(String.format(ResManager.loadKDString("操作“%s”只能注册一个预算动作。",
                        "FieldRegisterListHepler_0", "pmgt-pmbs-common"), row.getString("bizopname")));
            }
        }
    }

    /**
     * A field row registers its source field, field formula or default value.
     */
    public static void updateBudgetField(IDataModel model) {
        DynamicObjectCollection rows = model.getEntryEntity("budgetcontrolentry");
        // Field registrations are saved as types of the "field" kind, so the stale deletion in
        // save leaves the operation registrations of the same bill alone.
        save(rows, "budgetcontrolpk", "application", "bill", BillFieldTypeEnum.getFieldNumByType("field"), (row, reg) -> {
            // A row with no source field, formula or default value is skipped; its earlier
            // registration is then not kept and save deletes it.
            if (StringUtils.isBlank(row.getString("sourcefieldnumber")) && StringUtils.isBlank(row.getString("fieldformula"))
                    && StringUtils.isBlank(row.getString("defaultvalue"))) {
                return false;
            }
            String type = row.getString("budgetcontroldimnum");
            reg.set("type", type);
            // The type name comes from the enum looked up by the row's dimension number.
            reg.set("typename", BillFieldTypeEnum.getEnumByNumber(type).getName());
            reg.set("name", row.getString("sourcefieldname"));
            reg.set("number", row.getString("sourcefieldnumber"));
            // These values are copied from the row to the registration unchanged, under the same
            // field names.
            for (String field : new String[]{"isentryfield", "version", "valuemodel", "identify", "fieldformula", "defaultvalue", "budgetmapping"}) {
                reg.set(field, row.get(field));
            }
            return true;
        });
    }

    /**
     * An operation row registers its bill operation.
     */
    public static void updateBudgetOperation(DynamicObjectCollection budgetOperationEntries) {
        save(budgetOperationEntries, "budgetoppk", "opapplication", "opbill", BillFieldTypeEnum.getFieldNumByType("operation"), (row, reg) -> {
            if (StringUtils.isBlank(row.getString("bizopnumber"))) {
                return false;
            }
            reg.set("type", row.getString("budgetopactionnum"));
            reg.set("typename", row.getString("budgetopaction"));
            reg.set("name", row.getString("bizopname"));
            reg.set("number", row.getString("bizopnumber"));
            return true;
        });
    }

    private static void save(DynamicObjectCollection rows, String pkField, String applicationField, String billField,
                             List<String> types, BiPredicate<DynamicObject, DynamicObject> fill) {
        // The bill is read from the first row only, so all rows are taken as rows of one bill;
        // with no rows, or no bill on the first row, nothing is saved or deleted.
        DynamicObject bill = rows.isEmpty() ? null : rows.get(0).getDynamicObject(billField);
        if (bill == null) {
            return;
        }
        Set<Object> kept = new HashSet<>();
        for (DynamicObject row : rows) {
            // A row with a stored id updates its registration; a zero id, or an id whose record is
            // gone, starts a new registration.
            DynamicObject reg = row.getLong(pkField) == 0L ? null : BusinessDataServiceHelper.loadSingle(row.get(pkField), BIZ_REG);
            if (reg == null) {
                reg = new DynamicObject(EntityMetadataCache.getDataEntityType(BIZ_REG));
            }
            // The callback fills the registration and returns false for an empty row, which is
            // neither saved nor kept.
            if (!fill.test(row, reg)) {
                continue;
            }
            // Each kept registration records the bill's id, the row's application (null when none
            // is chosen) and the bill's number as the field table.
            reg.set("bizunitid", bill.getPkValue());
            reg.set("bizsystemid", row.getDynamicObject(applicationField) == null ? null : row.getDynamicObject(applicationField).getPkValue());
            reg.set("fieldtable", bill.getString("number"));
            SaveServiceHelper.save(new DynamicObject[]{reg});
            // The new id is written back to the row, so the next save updates this registration
            // instead of adding another.
            row.set(pkField, reg.getPkValue());
            kept.add(reg.getPkValue());
        }
        // Example: rows hold ids 12 and 15, and row 15 is now empty. Only 12 is kept, so 15 and
        // any other registration of this bill and these types are deleted.
        QFilter stale = new QFilter("bizunitid", "=", bill.getPkValue());
        stale.and("type", "in", types);
        stale.and("id", "not in", kept);
        DeleteServiceHelper.delete(BIZ_REG, stale.toArray());
    }

    /**
     * The operations of the bill's form under a root, by key and caption; the caption of each key is
     * cached for the picker's confirm.
     */
    public static TreeNode initOperationLeftTree(DynamicObject structOfBill, IPageCache pageCache) {
        TreeNode root = new TreeNode();
        List<TreeNode> nodes = new ArrayList<>();
        root.setChildren(nodes);
        Map<String, String> numberAndName = new HashMap<>();
        // The fieldtable value is the bill's form number; it is turned into the form's id, and
        // that form's runtime entity metadata is read.
        EntityMetadata meta = structOfBill == null ? null : (EntityMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber(structOfBill.getString("fieldtable"), MetaCategory.Form), MetaCategory.Entity);
        if (meta != null) {
            // Each operation becomes one leaf node whose id, long number and number are all the
            // operation key.
            meta.getOperations().forEach((key, name) -> {
                nodes.add(node(key, name, key, false, "operation"));
                numberAndName.put(key, name);
            });
        }
        // The map is cached even when it is empty (no bill or no metadata), which replaces
        // captions left by an earlier bill.
        pageCache.put(CACHE_NUMBER_AND_NAME, SerializationUtils.toJsonString(numberAndName));
        return root;
    }

    /**
     * One node per field and entry (entries with their fields below them); a field of an entry has the
     * long number entry.field. Each long number is mapped to its caption.
     */
    public void getField(List<EntityItem<?>> items, List<TreeNode> nodes, TreeNode parent, boolean isEntry,
                         Map<String, String> numberAndName) {
        for (EntityItem<?> item : items) {
            String name = item.getName().getLocaleValue();
            // Only items below an entry get a dotted long number. Example: top-level entry
            // "entryentity" keeps its key; its field "amount" becomes "entryentity.amount"; a
            // nested entry's fields extend that chain.
            String longNumber = isEntry ? parent.getLongNumber() + "." + item.getKey() : item.getKey();
            TreeNode node = node(longNumber, name, item.getKey(), isEntry, item instanceof EntryEntity ? "entry" : "field");
            node.setParentid(parent.getId());
            // An entry node gets its own child list and is passed as parent, so its items link to
            // it by parentid, which is its long number.
            if (item instanceof EntryEntity) {
                node.setChildren(new ArrayList<>());
                getField(((EntryEntity) item).getItems(), node.getChildren(), node, true, numberAndName);
            }
            // The caption is mapped only after any child entries are walked, and the node is added
            // after its children.
            numberAndName.put(longNumber, name);
            nodes.add(node);
        }
    }

    private static TreeNode node(String longNumber, String name, String number, boolean isEntry, String nodeType) {
        TreeNode node = new TreeNode();
        // A node's id equals its long number, so ids stay unique across entries while data
        // "number" keeps the short key.
        node.setId(longNumber);
        node.setText(name);
        node.setLongNumber(longNumber);
        Map<String, String> data = new HashMap<>();
        data.put("name", name);
        data.put("number", number);
        // The entry flag is stored as the text "true" or "false".
        data.put("isentryfield", String.valueOf(isEntry));
        data.put("nodeType", nodeType);
        node.setData(data);
        return node;
    }
}
