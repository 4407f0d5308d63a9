/*
 * Project permission settings of the project management cloud (app pmbs), as the list and bill
 * plug-ins filter by them.
 */
package kd.pmgt.pmbs.business.helper.project;

import kd.pmgt.pmbs.common.utils.SystemParamHelper;

public class ProjectPermFilterHelper {

    /**
     * 是否开启项目团队权限: the pmbs app parameter "teamperm"; when on, a project is open to its team
     * members only. Unset is off.
     */
    public static boolean getTeamPermSysParam() {
        return Boolean.parseBoolean(String.valueOf(SystemParamHelper.getAppParameter("teamperm", "pmbs")));
    }
}
