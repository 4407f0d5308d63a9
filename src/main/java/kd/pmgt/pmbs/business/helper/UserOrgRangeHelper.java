/*
 * The org ranges of users for the permission settings.
 */
package kd.pmgt.pmbs.business.helper;

import java.util.List;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class UserOrgRangeHelper {

    /**
     * The orgs in the user's admin range (the root org among them when the user administers the
     * whole group); empty for a user who administers none.
     */
    public static List<Long> getUserOrgRanges(long userId) {
        return PermissionServiceHelper.getAdminOrgRange(userId);
    }
}
