/*
 * Registers forms as bills of the budget control tree (pmbs_structofbill): each form goes under its
 * application, and the application under its cloud, below the given top node; nodes already there are
 * reused. The forms, applications and clouds are the host's bos_form, bos_app and bos_cloud records.
 */
package kd.pmgt.pmbs.business.service.budgetreg;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.budgetreg.EventBillTreeTypeEnum;

public class OuterBillRegisterService {

    private static final String STRUCT_OF_BILL = "pmbs_structofbill";

    public void dealOuterBill(List<String> formNumbers, String parentNodeId) {
        for (String formNumber : formNumbers) {
            DynamicObject form = BusinessDataServiceHelper.loadSingle("bos_form", "", new QFilter[]{new QFilter("number", "=", formNumber)});
            DynamicObject app = BusinessDataServiceHelper.loadSingle(form.getLong("app"), "bos_app");
            DynamicObject cloud = BusinessDataServiceHelper.loadSingle(app.getLong("cloud"), "bos_cloud");
            Object cloudId = node(cloud, EventBillTreeTypeEnum.CLOUD, parentNodeId);
            Object appId = node(app, EventBillTreeTypeEnum.APPLICATION, cloudId);
            node(form, EventBillTreeTypeEnum.BILL, appId);
        }
    }

    /**
     * The id of the node of that number and kind under the parent, made when missing.
     */
    private Object node(DynamicObject source, EventBillTreeTypeEnum billType, Object parentId) {
        QFilter filter = new QFilter("number", "=", source.getString("number"));
        filter.and("billtype", "=", billType.getNumber());
        filter.and("parent", "=", Long.parseLong(parentId.toString()));
        DynamicObject node = QueryServiceHelper.queryOne(STRUCT_OF_BILL, "id", filter.toArray());
        if (node != null) {
            return node.get("id");
        }
        node = new DynamicObject(EntityMetadataCache.getDataEntityType(STRUCT_OF_BILL));
        node.set("number", source.getString("number"));
        node.set("name", source.getString("name"));
        node.set("parent", parentId);
        node.set("billtype", billType.getNumber());
        node.set("isfromouter", false);
        if (billType == EventBillTreeTypeEnum.BILL) {
            node.set("fieldtable", source.getString("number"));
        }
        SaveServiceHelper.save(new DynamicObject[]{node});
        return node.getPkValue();
    }
}
