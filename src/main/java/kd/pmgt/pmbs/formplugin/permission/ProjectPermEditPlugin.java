/*
 * Restricts the project and contract pickers on a bill form that references projects, and checks
 * operation permissions against the selected project. registerListener finds every field
 * referencing bd_project, hooks its F7 picker, and stores the field names on the form show
 * parameter under bdProjectKey; the later handlers read that list back instead of scanning again.
 * beforeF7Select adds list filters, propertyChanged keeps the organisation field in line with the
 * chosen project's useorg, and beforeDoOperation blocks operations lacking organisation or team
 * permission. The org confirm dialog passes its state to confirmCallBack through the page cache,
 * and enableOrgField re-locks the org field after binding, changes and successful save, unsubmit
 * or unaudit.
 */
package kd.pmgt.pmbs.formplugin.permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.InitOperateOptionEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectF7FilterHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectPermFilterHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectTeamPermissionHelper;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;
import kd.pmgt.pmbs.common.utils.SystemParamHelper;
import kd.pmgt.pmbs.formplugin.AbstractPmbsBillPlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Acts as its own BeforeF7SelectListener, so one beforeF7Select serves both the project fields and
 * the contract field; subclasses can change the contract field name and org resolution through
 * getContractName and getOrg.
 */
public class ProjectPermEditPlugin extends AbstractPmbsBillPlugin implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(ProjectPermEditPlugin.class);
    /**
     * Custom-param key under which the names of the project-referencing fields are kept on the
     * form show parameter, so that every handler reads the same list.
     */
    private static final String BD_PROJECT_KEY = "bdProjectKey";
    /**
     * Callback id linking the org-replacement dialog raised in propertyChanged to its handling in
     * confirmCallBack.
     */
    private static final String PROJECT_CALL_BACK_KEY = "project_call_back";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Every field of the form's entity is scanned, so project references are found wherever
        // they sit on the form.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(this.getView().getEntityId());
        Map<String, IDataEntityProperty> propertyMap = dataEntityType.getAllFields();
        List<String> bdProjectKey = new ArrayList<>(10);
        BasedataEdit ctrl;
        for (Map.Entry<String, IDataEntityProperty> propertyEntry : propertyMap.entrySet()) {
            String baseEntityId = null;
            if (propertyEntry.getValue() instanceof BasedataProp) {
                baseEntityId = ((BasedataProp) propertyEntry.getValue()).getBaseEntityId();
            } else if (propertyEntry.getValue() instanceof MulBasedataProp) {
                baseEntityId = ((MulBasedataProp) propertyEntry.getValue()).getBaseEntityId();
            }
            // Only fields whose base entity is exactly bd_project qualify; other basedata fields
            // and plain fields are skipped.
            if (baseEntityId == null || !StringUtils.equals(baseEntityId, "bd_project")) {
                continue;
            }
            // A field present in the metadata but without a BasedataEdit control on this view is
            // skipped, so it is neither listened to nor recorded.
            ctrl = this.getControl(propertyEntry.getValue().getName());
            if (ctrl == null) {
                continue;
            }
            ctrl.addBeforeF7SelectListener(this);
            String entryName = propertyEntry.getValue().getName();
            // multisettlepro gets the F7 listener but is not recorded as a project key
            if (!StringUtils.equals("multisettlepro", entryName)) {
                bdProjectKey.add(propertyEntry.getValue().getName());
            }
        }
        // The list is written only when none exists yet and at least one field was found. A value
        // already on the show parameter is therefore kept, and a form with no project fields
        // leaves the key unset, which makes the other handlers return early.
        List<String> bdProjectPageCache = (List<String>) formShowParameter.getCustomParam(BD_PROJECT_KEY);
        if (bdProjectPageCache == null) {
            if (!bdProjectKey.isEmpty()) formShowParameter.setCustomParam(BD_PROJECT_KEY, bdProjectKey);
        }

        // The contract field is hooked separately because it is not a bd_project reference; when
        // the view has no such control nothing is registered.
        ctrl = this.getControl(this.getContractName());
        if (ctrl != null) ctrl.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs once the data is loaded, so a bill opened with a project already set shows its org
        // field locked.
        enableOrgField();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // The same handler serves every listened field, so the field name decides which filters
        // apply.
        String key = event.getProperty().getName();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
        List<String> bdProjectKey = (List<String>) formShowParameter.getCustomParam(BD_PROJECT_KEY);
        // Restrict project F7 to permitted projects in allowed statuses
        if (bdProjectKey != null && bdProjectKey.contains(key)) {
            // The base project filter is added for all users, before the super-user and admin-user
            // returns, so those users still see only projects passing it.
            listShowParameter.getListFilterParameter().getQFilters().add(ProjectF7FilterHelper.getProjectQFilter());
            // Super and admin users skip the per-org permission filter and the status filter
            // below.
            boolean superUser = PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId());
            if (superUser) return;
            boolean adminUser = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
            if (adminUser) return;
            // Permitted projects are looked up for the bill's organisation only; getOrg falls back
            // to the login org when the org field is empty. Example: org 100 gives orgList [100].
            List<Long> orgList = new ArrayList<>(1);
            DynamicObject org = this.getOrg();
            orgList.add(Long.parseLong(org.getPkValue().toString()));
            Set<Long> projectIdList = ProjectF7FilterHelper.loadHasPermProjectList(this.getView(), orgList);
            QFilter idFilter = new QFilter("id", "in", projectIdList);
            listShowParameter.getListFilterParameter().getQFilters().add(idFilter);
            // Exclude project statuses that are disabled for this form
            QFilter formIdFilter = new QFilter("entryentity.entityobject", "=", this.getView().getFormShowParameter().getFormId());
            QFilter ctrlTargetFilter = new QFilter("entryentity.ctrltarget", "=", "DISABLE");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            // Reads enabled bd_projectstatus_perm rows whose entry targets this form with a
            // DISABLE control target; the projectstatus of each row is one status to hide.
            DynamicObject[] statusList = QueryDataServiceUtils.loadDyn("bd_projectstatus_perm", "projectstatus", new QFilter[]{formIdFilter, enableFilter, ctrlTargetFilter});
            // When no such rows exist, no status filter is added, and every status passing the
            // base filter stays visible.
            if (statusList.length > 0) {
                List<Object> statusIdList = Arrays.stream(statusList).map((dyn) -> dyn.getDynamicObject("projectstatus").getPkValue()).collect(Collectors.toList());
                QFilter projectStatusFilter = new QFilter("prostatus", "not in", statusIdList);
                listShowParameter.getListFilterParameter().getQFilters().add(projectStatusFilter);
            }
        }

        // Contract F7: filter by selected project, or by permitted projects of the org
        if (StringUtils.equals(key, this.getContractName())) {
            // The project is read from the field ProjectPermFilterHelper names for this entity,
            // which need not be the first recorded project key.
            String projectKey = ProjectPermFilterHelper.getProjectKey(this.getView().getEntityId());
            DynamicObject project = (DynamicObject) this.getModel().getValue(projectKey);
            QFilter qFilter;
            // With a project chosen, only that project's contracts are listed, and this holds for
            // every user, including super and admin users.
            if (project != null) {
                Long projectId = (Long) project.getPkValue();
                qFilter = new QFilter("project", "=", projectId);
            } else {
                boolean superUser = PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId());
                if (superUser) return;
                boolean adminUser = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
                if (adminUser) return;
                // getOrg is called twice here, and the login org id is used when it yields null.
                long orgId = this.getOrg() != null ? (Long) this.getOrg().getPkValue() : RequestContext.get().getOrgId();
                List<Long> orgList = new ArrayList<>(1);
                orgList.add(orgId);
                Set<Long> projectIds = ProjectF7FilterHelper.loadHasPermProjectList(this.getView(), orgList);
                qFilter = new QFilter("project", "in", projectIds);
                // Also include contracts of the org without a project
                QFilter noProQFilter = new QFilter("org", "=", orgId).and("project", "=", 0L);
                qFilter.or(noProQFilter);
            }
            listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Only the first row of the change set is examined.
        ChangeData changeData = e.getChangeSet()[0];
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        List<String> bdProjectKey = (List<String>) formShowParameter.getCustomParam(BD_PROJECT_KEY);
        // Forms without recorded project fields ignore all property changes.
        if (bdProjectKey == null || bdProjectKey.isEmpty()) return;
        String formId = formShowParameter.getFormId();
        // On pmco_procostsplit the entryproject field is a recorded project key, but its changes
        // never drive the org.
        if (StringUtils.equals(formId, "pmco_procostsplit") && StringUtils.equals("entryproject", key)) {
            return;
        }
        if (bdProjectKey.contains(key)) {
            String orgKey = ProjectPermFilterHelper.getOrgKey(this.getView().getEntityId());
            Object newValue = changeData.getNewValue();
            long orgId;
            // A cleared project sets orgId to the login org, but the comparison below needs a new
            // value, so clearing only re-enables the org field.
            if (newValue == null) {
                orgId = RequestContext.get().getOrgId();
            } else {
                DynamicObject project = (DynamicObject) newValue;
                // The selected value is reloaded as a full bd_project so that useorg can be read;
                // a project without useorg falls back to the login org.
                project = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "bd_project");
                if (project.getDynamicObject("useorg") != null) {
                    orgId = Long.parseLong(project.getDynamicObject("useorg").getPkValue().toString());
                } else {
                    orgId = RequestContext.get().getOrgId();
                }
            }
            Object currOrg = this.getModel().getValue(orgKey);
            // When the org field is empty nothing is compared; the org is left as it is and only
            // its lock state is refreshed.
            if (currOrg != null && newValue != null) {
                long currOrgId = ((DynamicObject) currOrg).getLong("id");
                if (currOrgId != orgId) {
                    // "0": replace org silently, "1": ask the user first
                    String orgChange = String.valueOf(SystemParamHelper.getSystemParameter("orgchange", "pmbs", OrgUnitServiceHelper.getRootOrgId()));
                    if ("0".equals(orgChange)) {
                        // beginInit and endInit wrap the write so that this programmatic org
                        // update is applied without raising change events of its own.
                        this.getModel().beginInit();
                        this.getModel().setValue(orgKey, orgId);
                        this.getView().updateView(orgKey);
                        this.getModel().endInit();
                    } else if ("1".equals(orgChange)) {
                        // The dialog answers asynchronously, so the target org, the current org
                        // and the org field key are saved to the page cache for confirmCallBack.
                        // The return skips enableOrgField until the user answers.
                        this.getView().showConfirm(ResManager.loadKDString("\u68c0\u6d4b\u5230\u9879\u76ee\u5bf9\u5e94\u7684\u4e1a\u52a1\u7ec4\u7ec7\u4e0e\u5f53\u524d\u4e1a\u52a1\u7ec4\u7ec7\u4e0d\u76f8\u540c\uff0c\u6807\u51c6\u4e1a\u52a1\u63a8\u8350\u4ee5\u9879\u76ee\u5bf9\u5e94\u7684\u4e1a\u52a1\u7ec4\u7ec7\u66ff\u6362\u73b0\u6709\u4e1a\u52a1\u7ec4\u7ec7\uff0c\u4ee5\u4fdd\u8bc1\u4e1a\u52a1\u7684\u4e00\u81f4\u6027\u3002\u662f\u5426\u786e\u8ba4\u66ff\u6362\uff1f", "ProjectPermEditPlugin_1", "pmgt-pmbs-formplugin"), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(PROJECT_CALL_BACK_KEY, this));
                        this.getPageCache().put("orgId", Long.toString(orgId));
                        this.getPageCache().put("currOrgId", Long.toString(currOrgId));
                        this.getPageCache().put("orgKey", orgKey);
                        return;
                    }
                }
            }
            enableOrgField();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        // Only answers to the org-replacement dialog are handled here; other callbacks reach only
        // the superclass.
        if (StringUtils.equals(PROJECT_CALL_BACK_KEY, callBackId)) {
            String orgIdStr = this.getPageCache().get("orgId");
            String currOrgIdStr = this.getPageCache().get("currOrgId");
            String orgKey = this.getPageCache().get("orgKey");
            long org;
            // Yes writes the project's org, and any other result writes the previous org back.
            // Example: with cached orgId 200 and currOrgId 100, Cancel sets the org field to 100.
            if (MessageBoxResult.Yes.equals(result)) {
                org = Long.parseLong(orgIdStr);
            } else {
                org = Long.parseLong(currOrgIdStr);
            }
            this.getModel().beginInit();
            this.getModel().setValue(orgKey, org);
            this.getView().updateView(orgKey);
            this.getModel().endInit();
            // enableOrgField runs here because propertyChanged returned before calling it while
            // the dialog was open.
            enableOrgField();
        }
    }

    @Override
    public void initOperateOption(InitOperateOptionEventArgs e) {
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        // Close, refresh and new operations get no option changes.
        if ("close".equals(operateKey) || "refresh".equals(operateKey) || "new".equals(operateKey)) {
            return;
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        List<String> projectFilterNames = (List<String>) formShowParameter.getCustomParam(BD_PROJECT_KEY);
        if (CollectionUtils.isEmpty(projectFilterNames)) return;
        // Only the first recorded project field is consulted, and its position follows the
        // field-map iteration order in registerListener.
        String projectField = projectFilterNames.get(0);
        DynamicObject project = (DynamicObject) this.getModel().getValue(projectField);
        if (project == null) return;
        boolean enableProTeamPerm = ProjectPermFilterHelper.getEnableProTeamPermSysParam();
        // The variable is set for every user, before any super-user or admin-user check, but only
        // when team permission is enabled and a project is set.
        if (enableProTeamPerm) {
            OperateOption option = ((FormOperate) e.getSource()).getOption();
            option.setVariableValue("ishasright", String.valueOf(true));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // The lock is refreshed only when one of these three operations succeeds.
        if (("save".equals(operateKey) || "unsubmit".equals(operateKey) || "unaudit".equals(operateKey))) {
            OperationResult operationResult = args.getOperationResult();
            if (operationResult.isSuccess()) {
                enableOrgField();
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("close".equals(operateKey) || "refresh".equals(operateKey) || "new".equals(operateKey)) {
            return;
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        List<String> projectFilterNames = (List<String>) formShowParameter.getCustomParam(BD_PROJECT_KEY);
        long userId = RequestContext.get().getCurrUserId();
        // No check is made on forms without project fields or on bills without a project.
        if (projectFilterNames == null || projectFilterNames.isEmpty()) return;
        String projectField = projectFilterNames.get(0);
        DynamicObject project = (DynamicObject) this.getModel().getValue(projectField);
        if (project == null) return;
        boolean superUser = PermissionServiceHelper.isSuperUser(userId);
        if (superUser) {
            return;
        }
        boolean adminUser = PermissionServiceHelper.isAdminUser(userId);
        if (adminUser) {
            return;
        }
        String billFormId = this.getView().getEntityId();
        DynamicObject org = this.getOrg();
        // Both system parameters are read up front; when project team permission is disabled, no
        // check is made at all and every operation proceeds.
        boolean enableProTeamPermSysParam = ProjectPermFilterHelper.getEnableProTeamPermSysParam();
        boolean ctrlTeamPerm = ProjectPermFilterHelper.getTeamPermSysParam();
        if (enableProTeamPermSysParam) {
            // Organisation permission for this operation
            Boolean orgFlag = Boolean.FALSE;
            Map<String, Object> permObj = ProjectPermissionHelper.getPermObj(billFormId, operateKey);
            // An operation with no mapped permission item counts as allowed at the organisation
            // level.
            if (permObj.isEmpty()) {
                orgFlag = Boolean.TRUE;
            } else {
                // The permitted orgs are fetched for the user, app, form and permission item id,
                // and the bill's org must be among them.
                List<Long> permOrgList = ProjectPermissionHelper.getAllPermOrgsByPermItem("15", String.valueOf(userId), this.getView().getFormShowParameter().getAppId(), billFormId, String.valueOf(permObj.get("id")));
                if (permOrgList.contains(Long.parseLong(org.getPkValue().toString()))) {
                    orgFlag = Boolean.TRUE;
                }
            }

            // Project team permission for this operation
            Boolean proFlag = Boolean.FALSE;
            Map<String, String> permMap = ProjectTeamPermissionHelper.judgeIsHasProOpPerm(Long.parseLong(project.getPkValue().toString()), billFormId, operateKey, userId);
            // judgeIsHasProOpPerm reports a denial through a noHasPerm message, so the absence of
            // that message means the user has team permission.
            if (permMap.get("noHasPerm") == null) {
                proFlag = Boolean.TRUE;
            }

            // Without strict team control either permission suffices; with it the team permission is required
            if (!ctrlTeamPerm) {
                // Example: no team permission but the bill's org in the permitted list lets the
                // operation go on; when both are missing it throws.
                if (!proFlag && !orgFlag) {
                    StringBuilder errorTip = new StringBuilder(permMap.get("noHasPerm"));
                    // The error joins the team-denial message with a localized hint built from the
                    // form name and the permission item name.
                    String orgPermErrorTip = String.format(ResManager.loadKDString("\u6216\u8054\u7cfb\u7ba1\u7406\u5458\u6dfb\u52a0\u201c%1$s\u201d\u5355\u636e\u7684\u201c%2$s\u201d\u6743\u9650\u3002", "ProjectPermEditPlugin_0", "pmgt-pmbs-formplugin"), this.getView().getFormShowParameter().getFormName(), permObj.get("permName"));
                    throw new KDBizException(errorTip.append(orgPermErrorTip).toString());
                }
            } else {
                // In strict mode the organisation permission is ignored, and only a team-denial
                // message can stop the operation.
                if (!proFlag) {
                    if (permMap.get("noHasPerm") != null) {
                        throw new KDBizException(permMap.get("noHasPerm"));
                    }
                }
            }
        }
    }

    /**
     * Locks the org field whenever the project field named for this entity holds a value, and
     * unlocks it when that field is empty.
     */
    private void enableOrgField() {
        String projectKey = ProjectPermFilterHelper.getProjectKey(this.getView().getEntityId());
        Object projectObj = this.getModel().getValue(projectKey);
        boolean enable = projectObj == null;
        String orgKey = ProjectPermFilterHelper.getOrgKey(this.getView().getEntityId());
        this.getView().setEnable(enable, orgKey);
    }

    /**
     * Returns the bill's org, or loads the login org from bos_org when the field is empty; callers
     * use its primary key as the permission scope.
     */
    protected DynamicObject getOrg() {
        String orgKey = ProjectPermFilterHelper.getOrgKey(this.getView().getEntityId());
        DynamicObject org = (DynamicObject) this.getModel().getValue(orgKey);
        if (org == null) {
            org = BusinessDataServiceHelper.loadSingle(RequestContext.get().getOrgId(), "bos_org");
        }
        return org;
    }

    /**
     * Field name of the contract picker; subclasses whose contract field uses another key can
     * override it.
     */
    protected String getContractName() {
        return "contract";
    }

}
