/*
 * Limits what a project-management list shows and lets users do, based on their project and
 * organization permissions. Super users and members of the system admin group are exempt, and most
 * hooks do nothing when the custom project permission system parameter is on. The project filter's
 * options and the project F7 lookup are narrowed to permitted projects, setFilter adds query
 * filters built from permitted projects and organizations, and beforeDoOperation checks every
 * selected row before an operation runs. No state is kept between calls: organization and project
 * field keys are looked up for the current form through ProjectPermFilterHelper each time.
 */
package kd.pmgt.pmbs.formplugin.permission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.InitOperateOptionEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectPermFilterHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectTeamPermissionHelper;
import kd.pmgt.pmbs.common.utils.BuildCommonFilterList;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmbs.formplugin.AbstractPmbsListPlugin;

/**
 * 项目权限插件
 */
public class ProjectPermListPlugin extends AbstractPmbsListPlugin {

    /**
     * Written to only by initProjectColumn, to trace each rebuild of the project filter options.
     */
    private static final Log logger = LogFactory.getLog(ProjectPermListPlugin.class);
    public static final String CLICK_PROJECT_CACHE = "click_project_cache";
    public static final String PROJECTPERMLISTPLUGIN_PROJECTCACHE = "ProjectPermListPlugin_projectId";


    /**
     * Exempt users and custom-permission mode keep the full project option list; everyone else
     * gets it replaced with permitted projects only.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The base initialisation runs first, so the project filter column that initProjectColumn
        // edits has already been set up by the time it runs.
        super.filterContainerInit(args);
        // 是否开启自定义项目权限
        boolean projectPermSysParam = ProjectPermFilterHelper.getCustomProjectPermSysParam();
        if (projectPermSysParam) {
            return;
        }
        // 超级管理员
        boolean superUser = PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId());
        if (superUser) {
            return;
        }
        // 系统管理组成员角色
        boolean adminUser = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
        if (adminUser) {
            return;
        }
        // Reached only when custom project permission is off and the user is neither a super user
        // nor in the admin group.
        initProjectColumn();
    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerAfterSearchClick(args);
        // 是否开启自定义项目权限
        boolean projectPermSysParam = ProjectPermFilterHelper.getCustomProjectPermSysParam();
        if (projectPermSysParam) {
            return;
        }
        // Acts only when the search click came from the organization filter. That filter is
        // recognised by comparing the first entry of its FieldName list, ignoring case, with the
        // form's organization filter key.
        if (args.getCurrentCommonFilter() != null && args.getCurrentCommonFilter().get("FieldName") != null
            && ((List) args.getCurrentCommonFilter().get("FieldName")).get(0) != null
            && ProjectPermFilterHelper.getOrgFilterKey(((IListView) this.getView()).getBillFormId())
            .equalsIgnoreCase(((List) args.getCurrentCommonFilter().get("FieldName")).get(0).toString())) {
            // A null column or null default values means there is nothing to prune.
            CommonFilterColumn projectFilterColumn = ProjectPermFilterHelper.getProjectFilter((IListView) this.getView());
            if (projectFilterColumn != null && projectFilterColumn.getDefaultValues() != null) {
                List<Object> defaultValues = projectFilterColumn.getDefaultValues();
                if (!defaultValues.isEmpty()) {
                    // A copy-on-write list is iterated over a snapshot, so items can be removed
                    // inside the loop; an ArrayList would throw ConcurrentModificationException
                    // here.
                    CopyOnWriteArrayList<ComboItem> comboItems = new CopyOnWriteArrayList<>(projectFilterColumn.getComboItems());
                    for (ComboItem item : comboItems) {
                        // Every option whose value is a current default is dropped. For example,
                        // options A, B and C with defaults [B] leave options A and C.
                        if (defaultValues.contains(item.getValue())) {
                            comboItems.remove(item);
                        }
                    }
                    // The column's existing list is emptied before the pruned copy is set in its
                    // place.
                    projectFilterColumn.getComboItems().clear();
                    projectFilterColumn.setComboItems(comboItems);
                    // The defaults must be cleared only after the loop, because the loop tests
                    // each option against them.
                    defaultValues.clear();
                }
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // 是否开启自定义项目权限
        boolean projectPermSysParam = ProjectPermFilterHelper.getCustomProjectPermSysParam();
        if (projectPermSysParam) {
            return;
        }
        // The reference entity id, not a field name, decides the case: only lookups into
        // bd_project are restricted.
        String fieldName = args.getRefEntityId();
        if (StringUtils.equals(fieldName, "bd_project")) {
            // 超级管理员
            boolean superUser = PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId());
            if (superUser) {
                return;
            }
            // 系统管理组成员角色
            boolean adminUser = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
            if (adminUser) {
                return;
            }
            // 查询有权限的项目ids
            IListView listView = (IListView) this.getView();
            String formId = ((ListView) listView).getEntityTypeId();
            String orgKey = ProjectPermFilterHelper.getOrgKey(formId);
            String orgFilterKey = ProjectPermFilterHelper.getOrgFilterKey(formId);
            Map<String, Set<Long>> hasPermOrgMap = ProjectPermFilterHelper.getHasPermOrgMap(listView, orgKey, orgFilterKey);
            String projectKey = ProjectPermFilterHelper.getProjectKey(formId);
            List<Long> projectIds = new ArrayList<>(ProjectPermFilterHelper.getHasPermProjectList((IListView) this.getView(), hasPermOrgMap, orgKey, projectKey));
            QFilter idFilter = new QFilter("id", "in", projectIds);
            args.getQfilters().add(idFilter);
        }
    }

    /**
     * Runs only when custom project permission is off, the user is not exempt, and project team
     * permission control is enabled. The isTeamPerm parameter read below then decides how bills
     * without a project are treated.
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        // 是否开启自定义项目权限
        boolean projectPermSysParam = ProjectPermFilterHelper.getCustomProjectPermSysParam();
        if (projectPermSysParam) {
            return;
        }
        // 超级管理员
        boolean superUser = PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId());
        if (superUser) {
            return;
        }
        // 系统管理组成员角色
        boolean adminUser = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
        if (adminUser) {
            return;
        }
        // 是否开启项目团队权限控制
        boolean enableProTeamPerm = ProjectPermFilterHelper.getEnableProTeamPermSysParam();
        if (!enableProTeamPerm) {
            return;
        }
        List<QFilter> qFilters = event.getQFilters();
        IListView listView = (IListView) this.getView();
        String formId = ((ListView) listView).getEntityTypeId();
        // 获取组织、项目字段标识
        String orgKey = ProjectPermFilterHelper.getOrgKey(formId);
        String orgFilterKey = ProjectPermFilterHelper.getOrgFilterKey(formId);
        String projectKey = ProjectPermFilterHelper.getProjectKey(formId);
        String projectFilterKey = ProjectPermFilterHelper.getProjectFilterKey(formId);
        // 是否开启项目团队权限
        boolean isTeamPerm = ProjectPermFilterHelper.getTeamPermSysParam();
        // Forms with no project field skip straight to the organization no-limit check at the end.
        if (projectKey != null) {
            // 查询有权限的项目ids
            Map<String, Set<Long>> hasPermOrgMap = ProjectPermFilterHelper.getHasPermOrgMap(listView, orgKey, orgFilterKey);
            List<Long> projectIds = new ArrayList<>(ProjectPermFilterHelper.getHasPermProjectList((IListView) this.getView(), hasPermOrgMap, orgKey, projectKey));
            // With team permission, an empty project list adds id = 0, which restricts the list to
            // bills with that id. Without team permission no project filter is added. In both
            // cases the return also skips the organization no-limit step below.
            if (projectIds.isEmpty()) {
                if (isTeamPerm) {
                    QFilter projectIsNullFilter = new QFilter("id", "=", 0L);
                    qFilters.add(projectIsNullFilter);
                }
                return;
            }
            // 有项目权限(列表)
            QFilter projectQFilter = new QFilter(projectKey, "in", projectIds);
            // 组织控制权限
            List<Long> orgList = ProjectPermFilterHelper.getOrgFilterIdList(listView, orgKey, orgFilterKey);
            QFilter orgQFilter = new QFilter(orgKey, "in", orgList);
            // 无项目
            QFilter projectIsNullFilter = new QFilter(projectKey, "=", 0L);
            // The combined id set is added only when the project filter is set to no limit. When
            // specific projects are selected, this method adds no project restriction of its own.
            boolean projectNoLimit = ProjectPermFilterHelper.isFilterFieldSelectedNoLimit(listView, projectFilterKey);
            if (projectNoLimit) {
                // Bill ids are gathered in a set, so a bill matched by both queries counts once.
                Set<Object> billIds = new HashSet<>();
                // 项目权限
                DynamicObjectCollection proBillIds = QueryServiceHelper.query(formId, "id", new QFilter[]{projectQFilter});
                if (proBillIds.size() > 0) {
                    billIds.addAll(proBillIds.stream().map(obj -> obj.get("id")).collect(Collectors.toSet()));
                }
                // With team permission, organization access only admits bills that have no
                // project. Without it, organization access admits any bill in a permitted
                // organization. For example, project-matched bills {1, 2} and org-matched
                // no-project bills {3} give id in {1, 2, 3}.
                if (isTeamPerm) {
                    // 有组织权限，无项目
                    orgQFilter.addFirstNest(projectIsNullFilter, "AND");
                    DynamicObjectCollection orgAndNoProBillIds = QueryServiceHelper.query(formId, "id", new QFilter[]{orgQFilter});
                    if (orgAndNoProBillIds.size() > 0) {
                        billIds.addAll(orgAndNoProBillIds.stream().map(obj -> obj.get("id")).collect(Collectors.toSet()));
                    }
                } else {
                    // 组织权限
                    DynamicObjectCollection orgBillIds = QueryServiceHelper.query(formId, "id", new QFilter[]{orgQFilter});
                    if (orgBillIds.size() > 0) {
                        billIds.addAll(orgBillIds.stream().map(obj -> obj.get("id")).collect(Collectors.toSet()));
                    }
                }
                // If neither query matched, id = 0 admits no bill, and the early return also skips
                // the organization no-limit step.
                if (billIds.size() == 0) {
                    qFilters.add(new QFilter("id", "=", 0L));
                    return;
                }
                qFilters.add(new QFilter("id", "in", billIds));
            }
        }
        // 组织口径不进行控制
        boolean orgNoLimit = ProjectPermFilterHelper.isFilterFieldSelectedNoLimit(listView, orgFilterKey);
        // When the organization filter is set to no limit, the main organization filter is
        // removed, so the list is not narrowed by it.
        if (orgNoLimit) {
            event.setMainOrgQFilter(null);
        }
    }

    /**
     * Unlike the other hooks, this does not check the custom permission parameter or the user's
     * admin status. It marks the operation option with ishasright = "true" whenever team
     * permission control is enabled and rows are selected.
     */
    public void initOperateOption(InitOperateOptionEventArgs e) {
        ListSelectedRowCollection listSelectedData = e.getListSelectedData().getBillListSelectedRowCollection();
        if (listSelectedData.getPrimaryKeyValues().length == 0) {
            return;
        }
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        // These keys are exempt here in the same way they are in beforeDoOperation.
        if ("close".equals(operateKey) || "refresh".equals(operateKey) ||
            "new".equals(operateKey)) {
            return;
        }
        // 是否开启项目团队权限控制
        boolean enableProTeamPermSysParam = ProjectPermFilterHelper.getEnableProTeamPermSysParam();
        if (enableProTeamPermSysParam) {
            OperateOption option = ((FormOperate) e.getSource()).getOption();
            option.setVariableValue("ishasright", String.valueOf(true));
        }
    }

    /**
     * Checks every selected row for the current operation and collects all failures before
     * stopping, so the user sees every failing row at once.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 是否开启自定义项目权限
        boolean projectPermSysParam = ProjectPermFilterHelper.getCustomProjectPermSysParam();
        if (projectPermSysParam) {
            return;
        }
        // 当前操作
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Closing, refreshing and creating new bills never work on existing selected bills, so no
        // row check is made.
        if ("close".equals(operateKey) || "refresh".equals(operateKey) ||
            "new".equals(operateKey)) {
            return;
        }
        // 当前登录用户
        long userId = RequestContext.get().getCurrUserId();
        // 获取组织、项目字段标识
        IListView listView = (IListView) this.getView();
        String formId = ((ListView) listView).getEntityTypeId();
        String orgKey = ProjectPermFilterHelper.getOrgKey(formId);
        String projectKey = ProjectPermFilterHelper.getProjectKey(formId);
        // Cheap checks (the parameter, the operation key, the project field and the selection)
        // come before the permission service calls, so most cases return without a remote lookup.
        if (projectKey == null) {
            return;
        }
        ListSelectedRowCollection listSelectedData = args.getListSelectedData().getBillListSelectedRowCollection();
        Object[] pks = listSelectedData.getPrimaryKeyValues();
        if (pks.length == 0) {
            return;
        }
        // 超级管理员
        boolean superUser = PermissionServiceHelper.isSuperUser(userId);
        if (superUser) {
            return;
        }
        // 系统管理组成员角色
        boolean adminUser = PermissionServiceHelper.isAdminUser(userId);
        if (adminUser) {
            return;
        }
        // One query loads id, project and organization for all selected keys. The results are
        // indexed by id so that each selected row finds its bill without another query.
        DynamicObjectCollection selectDataList = QueryServiceHelper.query(formId, String.join(",", "id", projectKey, orgKey), new QFilter[]{new QFilter("id", "in", pks)});
        Map<Object, DynamicObject> dataMap = new HashMap<>(16);
        if (selectDataList.size() > 0) {
            for (DynamicObject data : selectDataList) {
                dataMap.put(data.get("id"), data);
            }
        }
        boolean enableProTeamPermSysParam = ProjectPermFilterHelper.getEnableProTeamPermSysParam();
        boolean ctrlTeamPerm = ProjectPermFilterHelper.getTeamPermSysParam();
        StringBuilder errorTip = new StringBuilder();
        for (ListSelectedRow listSelected : listSelectedData) {
            DynamicObject data = dataMap.get(listSelected.getPrimaryKeyValue());
            // Selected rows whose bill the query did not return are passed over.
            if (data == null)
                continue;
            // 无组织
            if (data.getLong(orgKey) == 0) {
                continue;
            }
            // The row key is shifted by one so that messages show row numbers starting from 1.
            int row = listSelected.getRowKey() + 1;
            long projectId = data.getLong(projectKey);
            // When project team permission control is off, rows are not checked at all and no
            // error can arise.
            if (enableProTeamPermSysParam) {
                Boolean orgFlag = Boolean.FALSE;
                Map<String, Object> permObj = ProjectPermissionHelper.getPermObj(formId, operateKey);
                // If the operation maps to no permission item, organization permission counts as
                // met.
                if (permObj.isEmpty()) {
                    // 该操作未使用任何权限项，则判定组织权限都满足
                    orgFlag = Boolean.TRUE;
                } else {
                    // 获取当前操作权限组织
                    List<Long> permOrgList =
                        ProjectPermissionHelper.getAllPermOrgsByPermItem("15",
                            String.valueOf(userId), getView().getFormShowParameter().getAppId(), formId, String.valueOf(permObj.get("id")));
                    // The bill's organization id is autoboxed to Long, so contains compares it
                    // with the Long ids in the list.
                    if (permOrgList.contains(data.getLong(orgKey))) {
                        orgFlag = Boolean.TRUE;
                    }
                }
                // 无项目且无组织权限
                if (projectId == 0 && !orgFlag) {
                    if (!StringUtils.isEmpty(errorTip.toString())) {
                        errorTip.append("\n");
                    }
                    errorTip.append(String.format(ResManager.loadKDString("第%1$s行：您没有“%2$s”单据的“%3$s”权限，请联系管理员。", "ProjectPermListPlugin_2", "pmgt-pmbs-formplugin")
                        , row, getView().getFormShowParameter().getFormName(), permObj.get("permName")));
                    continue;
                }
                Boolean proFlag = Boolean.FALSE;
                // 判断项目角色是否有当前操作权限
                Map<String, String> permMap = ProjectTeamPermissionHelper.judgeIsHasProOpPerm(projectId, formId, operateKey, userId);
                // The helper reports a refusal through the noHasPerm key, and its value is the
                // message shown to the user. If the key is absent, the project role allows the
                // operation.
                if (permMap.get("noHasPerm") == null) {
                    // 项目角色有当前操作权限
                    proFlag = Boolean.TRUE;
                }
                // When project-level control is off, either organization or project role
                // permission is enough. A row fails only if both are missing, and its message
                // offers both ways to gain access.
                if (!ctrlTeamPerm) {
                    // 不控制项目维度权限
                    if (!proFlag && !orgFlag) {
                        if (!StringUtils.isEmpty(errorTip.toString())) {
                            errorTip.append("\n");
                        }
                        errorTip.append(String.format(ResManager.loadKDString("第%s行：", "ProjectPermListPlugin_1", "pmgt-pmbs-formplugin"), row)).append(permMap.get("noHasPerm"));
                        String orgPermTips = String.format(ResManager.loadKDString("或联系管理员添加“%1$s”单据的“%2$s”权限。", "ProjectPermListPlugin_3", "pmgt-pmbs-formplugin"),
                            getView().getFormShowParameter().getFormName(), permObj.get("permName"));
                        errorTip.append(orgPermTips);
                    }
                    continue;
                }
                // When project-level control is on, the project role must allow the operation even
                // if organization permission is met. For example, orgFlag true with proFlag false
                // still records an error.
                if (!proFlag) {
                    // 项目角色不满足，记录提示信息
                    if (permMap.get("noHasPerm") != null) {
                        if (!StringUtils.isEmpty(errorTip.toString())) {
                            errorTip.append("\n");
                        }
                        errorTip.append(String.format(ResManager.loadKDString("第%s行：", "ProjectPermListPlugin_1", "pmgt-pmbs-formplugin"), row)).append(permMap.get("noHasPerm"));
                    }
                }
            }
        }
        // Failures are joined with newlines and thrown as one business exception, which aborts the
        // operation for the whole selection.
        if (!StringUtils.isEmpty(errorTip.toString())) {
            throw new KDBizException(errorTip.toString());
        }
    }

    /**
     * Replaces the project filter's options with the projects the current user may see. It is
     * protected so that subclasses can call or override it.
     */
    protected void initProjectColumn() {
        CommonFilterColumn projectFilterColumn = ProjectPermFilterHelper.getProjectFilter((IListView) this.getView());
        // A list without a project filter column is left unchanged.
        if (projectFilterColumn == null) {
            return;
        }
        String projectKey = projectFilterColumn.getFieldName();
        // The column field name may point to a sub-property. Only the part before the first dot is
        // kept as the project field key, so "project.name" becomes "project".
        if (projectKey.contains(".")) {
            projectKey = projectKey.substring(0, projectKey.indexOf("."));
        }
        IListView listView = (IListView) this.getView();
        String formId = ((ListView) listView).getEntityTypeId();
        String orgKey = ProjectPermFilterHelper.getOrgKey(formId);
        String orgFilterKey = ProjectPermFilterHelper.getOrgFilterKey(formId);
        Map<String, Set<Long>> hasPermOrgMap = ProjectPermFilterHelper.getHasPermOrgMap(listView, orgKey, orgFilterKey);
        logger.info("[项目云项目权限日志]：开始重构项目过滤条件值，组织条件参数：{}", hasPermOrgMap);
        List<Long> projectIdList = new ArrayList<>(ProjectPermFilterHelper.getHasPermProjectList(listView, hasPermOrgMap, orgKey, projectKey));

        // Options are built from bd_project records whose ids are in the permitted list, and they
        // replace the column's previous items completely.
        QFilter qFilter = new QFilter("id", "in", projectIdList);
        List<ComboItem> projectComboItems = BuildCommonFilterList.buildComboItem("bd_project", qFilter);
        projectFilterColumn.setComboItems(projectComboItems);

        logger.info("[项目云项目权限日志]：项目过滤条件值重建完成");
    }

}
