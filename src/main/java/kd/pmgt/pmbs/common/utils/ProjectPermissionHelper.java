/*
 * Project permission lookups for the current user.
 */
package kd.pmgt.pmbs.common.utils;

import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ProjectPermissionHelper {

    /**
     * 获取用户有权限的组织: every organisation when the user holds the permission in all of them.
     */
    public static List<Long> getAllPermOrgs(String userId, String appId, String entityNumber, String permItem) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(Long.parseLong(userId), appId, entityNumber, permItem);
        if (result.hasAllOrgPerm()) {
            return OrgUnitServiceHelper.getAllOrg("15");
        }
        return result.getHasPermOrgs();
    }
}
