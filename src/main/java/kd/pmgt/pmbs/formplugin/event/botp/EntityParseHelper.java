/*
 * The field tree of an entity for the formula dialog and the formula translations: each node's id is
 * the formula variable (a field key, entry.field for a field of an entry) and its text the caption.
 */
package kd.pmgt.pmbs.formplugin.event.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.pmgt.pmbs.common.utils.FieldRegisterListHepler;

public class EntityParseHelper {

    public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter, String sourceCtrlKey) {
        String entityNumber = parameter.getMainType().getName();
        TreeNode root = new TreeNode();
        root.setId(entityNumber);
        root.setText(entityNumber);
        root.setChildren(new ArrayList<>());
        EntityMetadata meta = (EntityMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form), MetaCategory.Entity);
        if (meta == null) {
            return root;
        }
        MainEntity mainEntity = meta.getRootEntity();
        root.setText(mainEntity.getName().getLocaleValue());
        if (parameter.isIncludePKField()) {
            TreeNode pk = new TreeNode();
            pk.setId("id");
            pk.setText(ResManager.loadKDString("主键", "EntityParseHelper_0", "pmgt-pmbs-formplugin"));
            root.getChildren().add(pk);
        }
        Map<String, String> numberAndName = new HashMap<>();
        new FieldRegisterListHepler().getField(mainEntity.getItems(), root.getChildren(), root, false, numberAndName);
        return root;
    }
}
