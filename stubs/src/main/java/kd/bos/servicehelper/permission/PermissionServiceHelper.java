// Stand-in for the host platform's PermissionServiceHelper: answers from the grants and super users a test or the example registers with Host.
package kd.bos.servicehelper.permission;

import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.standin.Host;

public class PermissionServiceHelper {

    public static boolean isSuperUser(long userId) {
        return Host.isSuperUser(userId);
    }

    /** The orgs where the user holds the permission item on the entity; a super user holds it in all orgs. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        return new HasPermOrgResult(isSuperUser(userId), Host.grantedOrgs(userId, entityNum, permItemId));
    }

    /** A member of the system admin group (Host.adminUser). */
    public static boolean isAdminUser(long userId) {
        return Host.isAdminUser(userId);
    }

    /** The orgs in the admin range of the user (Host.adminUser); empty for a user who is no admin. */
    public static List<Long> getAdminOrgRange(long userId) {
        return Host.adminOrgRange(userId);
    }
}
