/*
 * Handles the project-permission list, which is shown beside an organization tree from the
 * template superclass. Before an operation runs, "userview" demands exactly one selected row and
 * opens pmbs_userprojview in a new main tab. That form receives the row's user and org keys as the
 * custom parameters "userid" and "org", which are the keys ProPermissionViewPlugin reads. "delete"
 * is cancelled as a whole if any selected record is disabled. Clicking the user-name link opens
 * the same view for the clicked row.
 */
package kd.pmgt.pmbs.formplugin.propermission;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;
import kd.pmgt.pmbs.formplugin.template.OrgTreeListTemplatePlugin;

public class ProPermissionListPlugin extends OrgTreeListTemplatePlugin {

    /**
     * Field name of the list column whose hyperlink click opens the user view.
     */
    private static final String UserName= "user_name";
    private static final String UserIDParam = "userid";
    private static final String OrgParam = "org";

    private static final String UserView_OP="userview";

    private static final String New="new";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // The selection is read once up front and serves both the userview check and the delete
        // check.
        ListSelectedRowCollection listSelectedData = ((ListView) this.getView()).getSelectedRows().getBillListSelectedRowCollection();
        if (UserView_OP.equals(operateKey)) {
            // With zero or several rows selected, a tip is shown and the method returns before the
            // switch, so no form is opened.
            if (listSelectedData.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择人员。", "ProPermissionListPlugin_0", "pmgt-pmbs-formplugin", new Object[0]));
                return;
            }
            if (listSelectedData.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("只能选中单个人员查看维度。", "ProPermissionListPlugin_1", "pmgt-pmbs-formplugin", new Object[0]));
                return;
            }
        }
        switch (operateKey){
            case UserView_OP:

                // Reaching this branch means exactly one row is selected, so index 0 is the only
                // row.
                ListSelectedRow listSelectedRow = listSelectedData.get(0);
                Object pk = listSelectedRow.getPrimaryKeyValue();
                Map<String, Object> param = new HashMap<>();
                param.put("formId", "pmbs_userprojview");
                FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(param);
                if (pk != null) {
                    // The full record is loaded only to read the primary keys of its "user" and
                    // "org" references.
                    DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk,"pmbs_propermission");
                    formShowParameter.setCustomParam("userid", obj.getDynamicObject("user").getPkValue());
                    formShowParameter.setCustomParam("org", obj.getDynamicObject("org").getPkValue());
                } else {
                    // Without a primary key, both parameters are passed as null.
                    formShowParameter.setCustomParam("userid", null);
                    formShowParameter.setCustomParam("org", null);
                }
                // The view opens in a new main-window tab in edit status, matching the hyperlink
                // path below.
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setStatus(OperationStatus.EDIT);
                this.getView().showForm(formShowParameter);
                break;
            case "delete":
                // All selected records are loaded in one call by their primary keys.
                Object[] pks = listSelectedData.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
                DynamicObject[] objs = QueryDataServiceUtils.loadDyn(
                        pks,
                        EntityMetadataCache.getDataEntityType("pmbs_propermission")
                );
                // 禁用状态的记录不允许删除
                for (DynamicObject object : objs) {
                    boolean aBoolean = object.getBoolean("enable");
                    // The loop stops at the first disabled record. The error names its user and
                    // org, and the whole delete is cancelled. For example, with three rows
                    // selected where the second is disabled, none of the three is deleted.
                    if (!aBoolean) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDStringExt("人员：%1$s和组织：%2$s是禁用状态，无法删除。", "ProPermissionListPlugin_3", "pmgt-pmbs-formplugin", new Object[0]), object.getDynamicObject("user").getString("name"), object.getDynamicObject("org").getString("name")));
                        args.setCancel(true);
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        // The record to open is the list's current selected row, and its key is used to load the
        // permission record.
        ListSelectedRow selectedRow = list.getCurrentSelectedRowInfo();
        Object pk = selectedRow.getPrimaryKeyValue();

        switch (fieldName){
            case UserName:
                // The default hyperlink handling is cancelled only for the user-name column.
                // Clicks on other columns fall through and keep their default behaviour.
                args.setCancel(true);
                Map<String, Object> param=new HashMap<>();
                param.put("formId", "pmbs_userprojview");
                FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(param);
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk,"pmbs_propermission");
                formShowParameter.setCustomParam(UserIDParam, obj.getDynamicObject("user").getPkValue());
                formShowParameter.setCustomParam(OrgParam,obj.getDynamicObject("org").getPkValue());
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setStatus(OperationStatus.EDIT);
                this.getView().showForm(formShowParameter);
                break;
        }
    }

}
