/*
 * Blocks the list's disable operation when any selected budget stage record has the number equal
 * to BudgetStageEnum.PREINSTALL_4's value. In that case it shows a tip naming that record and
 * cancels the operation. Every other operation key passes through to the parent handler unchanged.
 */
package kd.pmgt.pmbs.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetStageEnum;

/**
 * 项目预算阶段列表插件
 */
public class BudgetStagedListPlugin extends AbstractPmbsListPlugin{

    /**
     * 禁用
     */
    private static final String OPERATE_DISABLE = "disable";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        if (StringUtils.equals(OPERATE_DISABLE, key)){
           ListView view = (ListView)this.getView();
           // Only the rows ticked in the bill list are checked, one at a time and in selection
           // order.
           ListSelectedRowCollection rows = view.getSelectedRows().getBillListSelectedRowCollection();
           for (ListSelectedRow row : rows) {
               Object pkValue = row.getPrimaryKeyValue();
               // Each row is reloaded by primary key from pmbs_budgetstage, so n selected rows
               // cost n separate loads.
               DynamicObject budgetstage = BusinessDataServiceHelper.loadSingle(pkValue, "pmbs_budgetstage");
               String number = budgetstage.getString("number");
               String name = budgetstage.getString("name");
               if (StringUtils.equals(BudgetStageEnum.PREINSTALL_4.getValue(),number)) {
                   String msg =String.format(ResManager.loadKDString("“%1$s”类型不可以禁用。", "BudgetStagedListPlugin_0",
                           "pmgt-pmbs-formplugin"),name);
                    getView().showTipNotification(msg);
                    // Cancelling on the first match stops the disable for every selected row, not
                    // just the protected one, and the return skips checking the rest.
                    args.setCancel(true);
                   return;
               }
           }
        }
    }
}
