/*
 * Tree-list counterpart of the list base plugin. Each operation's key is passed to validatePerms.
 * When a subclass enables the group-user check and the current user is not a group user, a key
 * found in getValidatedButtons shows a tip and cancels the operation. Group-user status is asked
 * of OrgUtil on every operation, with no caching.
 */
package kd.pmgt.pmbs.formplugin.base;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.pmgt.pmbs.common.constants.CommonConstant;
import kd.pmgt.pmbs.common.utils.OrgUtil;

public class AbstractPmgtTreeListPlugin extends AbstractTreeListPlugin {

    public String getOrgViewType() {
        return "15";
    }

    /**
     * Always false here, and nothing in this class reads it.
     */
    protected boolean isCanNew() {
        return false;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        this.validatePerms(args, operateKey);
    }

    protected void validatePerms(BeforeDoOperationEventArgs args, String operateKey) {
        // Both conditions must hold; with needValidateGroupUserPermission left at false, no
        // operation is ever blocked.
        if (this.needValidateGroupUserPermission() && !this.isGroupUser()) {
            List<String> updateButtons = this.getValidatedButtons();
            Iterator iterator = updateButtons.iterator();

            while (iterator.hasNext()) {
                String bt = (String) iterator.next();
                if (bt.equals(operateKey)) {
                    this.groupUserPermisDeniedHandle(args);
                    break;
                }
            }

        }
    }

    protected boolean needValidateGroupUserPermission() {
        return false;
    }

    protected List<String> getValidatedButtons() {
        return CommonConstant.UPDATE_OPERATES;
    }

    protected void groupUserPermisDeniedHandle(BeforeDoOperationEventArgs args) {
        this.getView().showTipNotification(ResManager.loadKDString("集团根组织下用户才有操作权限。", "AbstractPmgtTreeListPlugin_0", "pmgt-pmbs-formplugin", new Object[0]));
        // Cancelling stops the operation after the tip, which says that only users under the group
        // root organization may operate.
        args.setCancel(true);
    }

    protected boolean isGroupUser() {
        return OrgUtil.isGroupUser();
    }
}
