/*
 * Base list plugin that blocks chosen operations for users outside the group root organization.
 * beforeDoOperation reads the operation key and hands it to validatePerms. The check only runs
 * when a subclass turns on needValidateGroupUserPermission and the user is not a group user. The
 * key is then compared with getValidatedButtons, which defaults to CommonConstant.UPDATE_OPERATES,
 * and a match shows a tip and cancels the operation.
 */
package kd.pmgt.pmbs.formplugin.base;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.pmgt.pmbs.common.constants.CommonConstant;
import kd.pmgt.pmbs.common.utils.OrgUtil;

public class AbstractPmgtListPlugin extends AbstractListPlugin {
    /**
     * 根据业务需要重写
     *
     */
    public String getOrgViewType() {
        // Fixed org view type code that subclasses may override.
        return "15";
    }

    /**
     * 不建议重写本方法，在点击操作按钮的时候，
     * 判断当前用户是否集团根下用户，否则无各个业务单据相关按钮的操作权限，
     * 如有特殊业务需要 可直接在按钮操作事件中加该校验
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        this.validatePerms(args, operateKey);
    }

    protected boolean needValidateGroupUserPermission() {
        return false;
    }

    protected boolean isGroupUser() {
        // Unlike the bill plugin, this result is not cached, so every operation calls OrgUtil
        // again.
        return OrgUtil.isGroupUser();
    }

    protected void validatePerms(BeforeDoOperationEventArgs args, String operateKey) {
        if (this.needValidateGroupUserPermission() && !this.isGroupUser()) {
            List<String> updateButtons = this.getValidatedButtons();

            for (String bt : updateButtons) {
                // Exact, case-sensitive match; the first match cancels the operation and stops the
                // scan.
                if (bt.equals(operateKey)) {
                    this.groupUserPermisDeniedHandle(args);
                    break;
                }
            }

        }
    }

    protected List<String> getValidatedButtons() {
        return CommonConstant.UPDATE_OPERATES;
    }

    protected void groupUserPermisDeniedHandle(BeforeDoOperationEventArgs args) {
        this.getView().showTipNotification(ResManager.loadKDString("失败！没有操作权限。", "AbstractPmgtListPlugin_0", "pmgt-pmbs-formplugin", new Object[0]));
        args.setCancel(true);
    }

}
