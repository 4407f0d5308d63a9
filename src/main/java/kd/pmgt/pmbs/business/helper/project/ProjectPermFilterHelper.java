/*
 * Project permission settings of the project management cloud (app pmbs), as the list and bill
 * plug-ins filter by them: the switches, the project and org fields of an entity, and the
 * projects and orgs a list's user may see.
 */
package kd.pmgt.pmbs.business.helper.project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.Control;
import kd.bos.list.IListView;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;

public class ProjectPermFilterHelper {

    /**
     * The list's filter panel.
     */
    private static final String FILTER_CONTAINER = "filtercontainerap";

    /**
     * 是否开启项目团队权限: the pmbs app parameter "teamperm"; when on, a project is open to its team
     * members only. Unset is off.
     */
    public static boolean getTeamPermSysParam() {
        return ProjectPermissionHelper.getDataIsolateParam("teamperm");
    }

    /**
     * 是否开启项目团队权限控制: the pmbs app parameter "enableproteamperm"; when off, lists and bills
     * check no project or org permission. Unset is off.
     */
    public static boolean getEnableProTeamPermSysParam() {
        return ProjectPermissionHelper.getDataIsolateParam("enableproteamperm");
    }

    /**
     * 是否开启自定义项目权限: the pmbs app parameter "customprojectperm"; when on, the lists leave
     * project permissions to a custom control. Unset is off.
     */
    public static boolean getCustomProjectPermSysParam() {
        return ProjectPermissionHelper.getDataIsolateParam("customprojectperm");
    }

    /**
     * The entity's project field: its first header field referencing bd_project, or null.
     */
    public static String getProjectKey(String entityId) {
        return getBasedataKey(entityId, "bd_project");
    }

    /**
     * The entity's org field: its first header field referencing bos_org, or null.
     */
    public static String getOrgKey(String entityId) {
        return getBasedataKey(entityId, "bos_org");
    }

    /**
     * The list's filter panel column of the org: "org.id" for the org field org.
     */
    public static String getOrgFilterKey(String entityId) {
        return getOrgKey(entityId) + ".id";
    }

    /**
     * The list's filter panel column of the project: "project.name" for the project field project.
     */
    public static String getProjectFilterKey(String entityId) {
        return getProjectKey(entityId) + ".name";
    }

    private static String getBasedataKey(String entityId, String baseEntityId) {
        for (IDataEntityProperty field : EntityMetadataCache.getDataEntityType(entityId).getFields().values()) {
            if (field instanceof BasedataProp && baseEntityId.equals(((BasedataProp) field).getBaseEntityId())) {
                return field.getName();
            }
        }
        return null;
    }

    /**
     * The project column of the list's filter panel, or null.
     */
    public static CommonFilterColumn getProjectFilter(IListView listView) {
        String projectFilterKey = getProjectFilterKey(listView.getBillFormId());
        FilterContainer filterContainer = listView.getControl(FILTER_CONTAINER);
        for (Control column : filterContainer.getCommonFilterView().getItems()) {
            if (column instanceof CommonFilterColumn && projectFilterKey.equalsIgnoreCase(((CommonFilterColumn) column).getFieldName())) {
                return (CommonFilterColumn) column;
            }
        }
        return null;
    }

    /**
     * The orgs whose projects the list's user may see, under the org field key: those chosen in
     * the org filter, else all the user may view.
     */
    public static Map<String, Set<Long>> getHasPermOrgMap(IListView listView, String orgKey, String orgFilterKey) {
        Map<String, Set<Long>> hasPermOrgMap = new HashMap<>(1);
        hasPermOrgMap.put(orgKey, new HashSet<>(getOrgFilterIdList(listView, orgKey, orgFilterKey)));
        return hasPermOrgMap;
    }

    /**
     * The ids of the projects the list's user may see in the orgs of the map.
     */
    public static Set<Long> getHasPermProjectList(IListView listView, Map<String, Set<Long>> hasPermOrgMap, String orgKey, String projectKey) {
        return ProjectF7FilterHelper.loadHasPermProjectList(listView, new ArrayList<>(hasPermOrgMap.getOrDefault(orgKey, new HashSet<>())));
    }

    /**
     * The org ids chosen in the list's org filter; with no limit, the orgs where the user may view
     * the list's bills.
     */
    public static List<Long> getOrgFilterIdList(IListView listView, String orgKey, String orgFilterKey) {
        List<Long> orgIds = new ArrayList<>();
        for (Object value : getFilterValues(listView, orgFilterKey)) {
            orgIds.add(Long.valueOf(value.toString()));
        }
        if (orgIds.isEmpty()) {
            return ProjectPermissionHelper.getAllPermOrgs(String.valueOf(RequestContext.get().getCurrUserId()),
                    listView.getFormShowParameter().getAppId(), listView.getBillFormId(), "view");
        }
        return orgIds;
    }

    /**
     * Whether the list's filter column has no value chosen (no limit).
     */
    public static boolean isFilterFieldSelectedNoLimit(IListView listView, String filterKey) {
        return getFilterValues(listView, filterKey).isEmpty();
    }

    private static Collection<Object> getFilterValues(IListView listView, String filterKey) {
        FilterContainer filterContainer = listView.getControl(FILTER_CONTAINER);
        List<Object> values = filterContainer.getValues().get(filterKey);
        return values == null ? new ArrayList<>() : values;
    }
}
