/*
 * Project permission lookups for the current user.
 */
package kd.pmgt.pmbs.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ProjectPermissionHelper {

    /**
     * 获取用户有权限的组织: every organisation when the user holds the permission in all of them.
     */
    public static List<Long> getAllPermOrgs(String userId, String appId, String entityNumber, String permItem) {
        return getAllPermOrgsByPermItem("15", userId, appId, entityNumber, permItem);
    }

    /**
     * The orgs where the user holds the permission item on the form: every org of the view type
     * when the user holds it in all of them.
     */
    public static List<Long> getAllPermOrgsByPermItem(String viewType, String userId, String appId, String formId, String permItemId) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(Long.parseLong(userId), appId, formId, permItemId);
        if (result.hasAllOrgPerm()) {
            return OrgUnitServiceHelper.getAllOrg(viewType);
        }
        return result.getHasPermOrgs();
    }

    /**
     * The permission item the form's operation needs: "id" and "permName"; empty when it needs none.
     */
    public static Map<String, Object> getPermObj(String formId, String operateKey) {
        Map<String, Object> permObj = new HashMap<>(2);
        Map<String, String> permItem = EntityMetadataCache.getOperationPermItem(formId, operateKey);
        if (!permItem.isEmpty()) {
            permObj.put("id", permItem.get("id"));
            permObj.put("permName", permItem.get("name"));
        }
        return permObj;
    }

    /**
     * A switch of the pmbs app parameters (e.g. "openpersonseparate", 是否开启人员隔离; the project
     * permission switches too). Unset is off.
     */
    public static Boolean getDataIsolateParam(String key) {
        return Boolean.parseBoolean(String.valueOf(SystemParamHelper.getAppParameter(key, "pmbs")));
    }

    /**
     * The org pattern id the org's pmbs system parameter key (e.g. "personseparate") holds, or null.
     */
    public static String getPatternIdByParam(long orgId, String key) {
        Object patternId = SystemParamHelper.getSystemParameter(key, "pmbs", orgId);
        return patternId == null ? null : patternId.toString();
    }

    /**
     * The projects of the orgs: the bd_project records whose department is one of them.
     */
    public static DynamicObject[] getPermProject(List<Long> orgIds) {
        return QueryDataServiceUtils.loadDyn("bd_project", "id", new QFilter[]{new QFilter("department", "in", orgIds)});
    }

    /**
     * The orgs of the pattern (bos_org orgpattern) among the given orgs and the orgs under them in
     * the view.
     */
    public static List<Long> getAllSubOrgUnitsByPattern(String patternId, List<Long> orgIds, String viewType) {
        QFilter filter = new QFilter("id", "in", OrgServiceHelper.getAllSubordinateOrgs(viewType, orgIds, true));
        filter.and(new QFilter("orgpattern", "=", Long.valueOf(patternId)));
        List<Long> orgUnitIds = new ArrayList<>();
        for (DynamicObject org : QueryDataServiceUtils.loadDyn("bos_org", "id", new QFilter[]{filter})) {
            orgUnitIds.add((Long) org.getPkValue());
        }
        return orgUnitIds;
    }
}
