/*
 * Project permission lookups for the current user.
 */
package kd.pmgt.pmbs.common.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.permission.api.HasPermOrgResult;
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
}
