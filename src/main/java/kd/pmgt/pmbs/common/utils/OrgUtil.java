/*
 * Organisation checks for the current user.
 */
package kd.pmgt.pmbs.common.utils;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class OrgUtil {

    /**
     * 当前用户是否集团根组织下用户: one of the user's departments is the root organisation.
     */
    public static boolean isGroupUser() {
        List<Long> departments = UserServiceHelper.getUserDepartment(RequestContext.get().getCurrUserId(), false);
        return departments.contains(OrgUnitServiceHelper.getRootOrgId());
    }
}
