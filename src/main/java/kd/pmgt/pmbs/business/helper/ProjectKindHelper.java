/*
 * The project cloud's project categories (pmbs_projectkind): copies of system-cloud categories
 * (bd_projectkind) under the same ids. buildProjectKindTree shows them, or a chosen set of system
 * categories, in a tree control; syncToPMGT writes the kept ones and removes the dropped ones.
 */
package kd.pmgt.pmbs.business.helper;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ProjectKindHelper {

    private static final String BD_PROJECTKIND = "bd_projectkind";
    private static final String PMBS_PROJECTKIND = "pmbs_projectkind";

    /**
     * Builds the tree of the system categories that filter selects (null: those the project cloud
     * holds now) under a root named rootName, and returns their ids, comma-joined.
     */
    public static String buildProjectKindTree(IFormView view, String treeKey, String rootName, QFilter filter,
                                              boolean showNumber) {
        if (filter == null) {
            filter = new QFilter("id", "in", QueryServiceHelper.query(PMBS_PROJECTKIND, "id", new QFilter[0])
                    .stream().map(row -> row.getLong("id")).collect(Collectors.toList()));
        }
        ConstructorTreeDataHelper tree = new ConstructorTreeDataHelper(view, treeKey, BD_PROJECTKIND, rootName);
        tree.setQFilters(new QFilter[]{filter});
        return tree.constructorTreeData(showNumber);
    }

    /**
     * Copies the system categories keepIds into the project cloud (number, name and parent, under
     * the same id; existing copies are updated) and removes the copies deleteIds.
     */
    public static void syncToPMGT(Set<Long> keepIds, Set<Long> deleteIds) {
        DeleteServiceHelper.delete(PMBS_PROJECTKIND, new QFilter[]{new QFilter("id", "in", deleteIds)});
        DynamicObject[] sources = BusinessDataServiceHelper.load(BD_PROJECTKIND, "number,name,parent",
                new QFilter[]{new QFilter("id", "in", keepIds)});
        DynamicObject[] copies = new DynamicObject[sources.length];
        for (int i = 0; i < sources.length; i++) {
            DynamicObject source = sources[i];
            DynamicObject copy = BusinessDataServiceHelper.loadSingle(source.getPkValue(), PMBS_PROJECTKIND);
            if (copy == null) {
                copy = new DynamicObject(EntityMetadataCache.getDataEntityType(PMBS_PROJECTKIND));
                copy.set("id", source.getPkValue());
            }
            copy.set("number", source.getString("number"));
            copy.set("name", source.get("name"));
            copy.set("parent_id", source.getLong("parent_id"));
            copies[i] = copy;
        }
        SaveServiceHelper.save(copies);
    }
}
