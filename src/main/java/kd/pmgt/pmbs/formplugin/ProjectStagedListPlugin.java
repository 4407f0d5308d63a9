/*
 * Stops the disable operation on the project stage list when any selected stage has the number
 * given by ProjectStageEnum.PROPOSALSTAGE_S. Each selected row is loaded from pmbs_projectstage.
 * The first such stage shows a tip naming it and cancels the whole operation, so no stage in the
 * selection is disabled. Other operations pass through unchanged.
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
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;

/**
 * <h1>项目阶段禁用校验</h1>
 *
 */
public class ProjectStagedListPlugin extends AbstractPmbsListPlugin {
    /**
     * 禁用
     */
    private static final String OPERATE_DISABLE = "disable";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // 操作编码
        String key = operate.getOperateKey();
        if (StringUtils.equals(OPERATE_DISABLE, key)) {
            ListView view = (ListView) this.getView();
            // Rows come from the bill list selection, and each one is loaded by its primary key,
            // one at a time.
            final ListSelectedRowCollection rows = view.getSelectedRows().getBillListSelectedRowCollection();
            for (ListSelectedRow row : rows) {
                Object pkValue = row.getPrimaryKeyValue();
                final DynamicObject projectstage = BusinessDataServiceHelper.loadSingle(pkValue,
                        "pmbs_projectstage");
                final String number = projectstage.getString("number");
                final String name = projectstage.getString("name");
                if (StringUtils.equals(ProjectStageEnum.PROPOSALSTAGE_S.getValue(), number)) {
                    String msg = String.format(ResManager.loadKDString("“%s”不可以禁用。", "ProjectStagedListPlugin_0", "pmgt-pmbs-formplugin"), name);
                    this.getView().showTipNotification(msg);
                    // Cancelling stops the whole operation, and return skips the remaining rows,
                    // so only the first blocked stage is named.
                    args.setCancel(true);
                    return;
                }

            }
        }
    }
}
