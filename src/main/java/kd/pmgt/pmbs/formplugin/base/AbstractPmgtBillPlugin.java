/*
 * Base bill-form plugin that fills in and guards the createorg field, and can force a status for
 * users outside the group. When listeners are registered, F7 selection on the createorg control is
 * hooked and later limited to the current user's departments. After data binds, a temporary-saved
 * bill with a creator gets a default create org, which is locked when the creator has exactly one
 * department. The page cache holds "queryUserDep" and "isGroupUserStr" so these lookups are not
 * repeated on later binds. On close, the createorg change flags are cleared.
 */
package kd.pmgt.pmbs.formplugin.base;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.OrgUtil;
import kd.sdk.annotation.SdkDeprecated;

public class AbstractPmgtBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Key of the create-organization field, shared by the control lookup, model reads and writes,
     * the F7 switch and the close handler.
     */
    private static final String CREATE_ORG = "createorg";

    /**
     * Returns a fixed org view type code that subclasses may override.
     */
    public String getOrgViewType() {
        return "15";
    }


    /**
     * 注册相关事件监听
     *
     * @param e
     */
    @Override
    @SdkDeprecated
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // getControl returns null when the form has no createorg control, so such forms get no
        // listener.
        BasedataEdit createOrg = this.getView().getControl(CREATE_ORG);
        if (createOrg != null) {
            createOrg.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 集团用户权限相关控制
     *
     * @param e
     */
    @Override
    @SdkDeprecated
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // needValidateGroupUserPermission is false here, so this check only runs in subclasses
        // that enable it.
        if (this.needValidateGroupUserPermission() && !this.isGroupUser()) {
            this.groupUserPermisDeniedHandle();
        }

    }

    /**
     * 初始化时-创建组织默认登陆组织
     *
     * @param e
     */
    @Override
    @SdkDeprecated
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        IDataModel model = this.getView().getModel();
        MainEntityType dataEntityType = model.getDataEntityType();
        Map<String, IDataEntityProperty> fields = dataEntityType.getFields();
        //有创建组织字段
        boolean hasCreateOrg = fields.containsKey("createorg");
        String billStatusName = null;
        // Only bill entity types declare a status field name; for other types billStatusName stays
        // null and the whole default step is skipped.
        if (dataEntityType instanceof BillEntityType) {
            billStatusName = ((BillEntityType) dataEntityType).getBillStatus();
        }
        //状态为暂存
        if (hasCreateOrg && !StringUtils.isBlank(billStatusName)) {
            DynamicObject createOrg = this.getModel().getDataEntity().getDynamicObject(CREATE_ORG);
            String status = (String) this.getModel().getValue(billStatusName);
            if (StatusEnum.TEMPSAVE.getValue().equals(status)) {
                DynamicObject creator = this.getModel().getDataEntity().getDynamicObject("creator");
                if (creator != null) {
                    long creatorId = creator.getLong("id");
                    String queryUserDep = getPageCache().get("queryUserDep");
                    // The lookup runs on the page's first bind or whenever createorg is still
                    // empty; a later bind with createorg set and the flag at "1" does nothing.
                    if (StringUtils.isEmpty(queryUserDep) || createOrg == null) {
                        // 如果创建组织没有值给值
                        List<Long> userDepartment = UserServiceHelper.getUserDepartment(creatorId, false);
                        // 人员部门岗位只有一个 不可修改部门字段
                        if (userDepartment.size() == 1) {
                            // With exactly one department there is nothing else to pick, so the
                            // field is locked; it is never re-enabled here.
                            this.getView().setEnable(false, CREATE_ORG);
                        }
                        this.getPageCache().put("queryUserDep", "1");
                        boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
                        // Only new, unsaved bills get a default. Example: login org 100 with
                        // departments [100, 200] sets 100, while login org 300 falls back to the
                        // creator's main org.
                        if (!fromDatabase && createOrg == null){
                            Long loginOrg = RequestContext.get().getOrgId();
                            if (userDepartment.contains(loginOrg)) {
                                this.getModel().setValue(CREATE_ORG,loginOrg);
                            } else {
                                long userMainOrgId = UserServiceHelper.getUserMainOrgId(creatorId);
                                this.getModel().setValue(CREATE_ORG,userMainOrgId);
                            }
                        }
                    }
                }
            }

        }
    }

    protected boolean needValidateGroupUserPermission() {
        return false;
    }

    /**
     * Field key written by groupUserPermisDeniedHandle; override it if the bill's status field has
     * another key.
     */
    protected String getBillStatusName() {
        return "status";
    }


    /**
     * The first call asks OrgUtil and stores "true" or "false" in the page cache; later calls
     * parse that string instead.
     */
    protected boolean isGroupUser() {
        String isGroupUserStr = getPageCache().get("isGroupUserStr");
        boolean isGroupUser;
        if (StringUtils.isEmpty(isGroupUserStr)) {
            isGroupUser = OrgUtil.isGroupUser();
            this.getPageCache().put("isGroupUserStr", String.valueOf(isGroupUser));
        } else {
            isGroupUser = Boolean.parseBoolean(isGroupUserStr);
        }

        return isGroupUser;
    }

    protected void groupUserPermisDeniedHandle() {
        // Denied users get no message; instead, the bill status is set to the checked value.
        this.getModel().setValue(this.getBillStatusName(), StatusEnum.CHECKED.getValue());
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        // Only createorg has a custom F7 pre-step; other properties pass through unchanged.
        switch (name) {
            case CREATE_ORG:
                this.beforeOpenCreateOrg(e);
                break;
        }
    }

    private void beforeOpenCreateOrg(BeforeF7SelectEvent e) {
        ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
        // Filters are appended to the list parameter's existing filters, so earlier filters still
        // apply.
        List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
        // Departments come from the current user, not the bill's creator, so they can differ when
        // opening someone else's bill.
        List<Long> departments = UserServiceHelper.getUserDepartment(RequestContext.get().getCurrUserId(), false);
        if (departments.isEmpty()) {
            // With no departments the list is still filtered to a single fixed id rather than left
            // open.
            qFilters.add(new QFilter("id", "=", 0L));
        } else {
            qFilters.add(new QFilter("id", "in", departments));
            param.setF7ClickByFilter(true);
        }
    }

    /**
     * 不让影响单据状态
     *
     * @param e
     */
    @Override
    @SdkDeprecated
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 这样防止关闭或跳转弹“单据已更新，是否保存”，保证离开页面不操作系统
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicProperty createOrgProperty = dataEntity.getDynamicObjectType().getProperty(CREATE_ORG);
        DynamicProperty createOrgIdProperty = dataEntity.getDynamicObjectType().getProperty("createorg_id");
        if (createOrgProperty != null && createOrgIdProperty != null) {
            // Clearing the biz-changed flag on both the createorg object and its createorg_id
            // column stops the defaulting in afterBindData from counting as an unsaved edit when
            // the page closes.
            dataEntity.getDataEntityState().setBizChanged(createOrgProperty.getOrdinal(), false);
            dataEntity.getDataEntityState().setBizChanged(createOrgIdProperty.getOrdinal(), false);
        }

    }
}
