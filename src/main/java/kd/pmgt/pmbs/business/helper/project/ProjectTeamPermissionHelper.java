/*
 * Project team permissions: which projects a user may work on, and what. A project's team is its
 * pmas_team record (project, and one entryentity row per member user with the member's role); a
 * role (pmas_role) lists in permentry the operations (billform, operation) it may run.
 */
package kd.pmgt.pmbs.business.helper.project;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProjectTeamPermissionHelper {

    /**
     * The ids of the projects (bd_project passing projectFilter) used by one of the orgs. With team
     * permission only those whose team has the user as a member are kept; without it the org is
     * enough. The other flag, the app and the bill form are not used here.
     */
    public static Set<Long> loadHasPermProjects(QFilter projectFilter, boolean isTeamPerm, boolean otherFlag, long userId,
                                                List<Long> orgIds, String appId, String billFormId) {
        Set<Long> projectIds = new HashSet<>();
        QFilter orgFilter = new QFilter("useorg", "in", orgIds);
        for (DynamicObject project : QueryServiceHelper.query("bd_project", "id", new QFilter[]{projectFilter, orgFilter})) {
            projectIds.add(project.getLong("id"));
        }
        if (isTeamPerm) {
            Set<Long> teamProjectIds = new HashSet<>();
            QFilter memberFilter = new QFilter("entryentity.member", "=", userId);
            for (DynamicObject team : QueryServiceHelper.query("pmas_team", "project", new QFilter[]{memberFilter})) {
                teamProjectIds.add(team.getLong("project"));
            }
            projectIds.retainAll(teamProjectIds);
        }
        return projectIds;
    }

    /**
     * Whether the user's roles in the project's team may run the operation on the bill form: an
     * empty map when they may (or when there is no project), else "noHasPerm" with the text to show.
     */
    public static Map<String, String> judgeIsHasProOpPerm(long projectId, String billFormId, String operateKey, long userId) {
        Map<String, String> result = new HashMap<>(1);
        if (projectId == 0L) {
            return result;
        }
        Set<Object> roleIds = new HashSet<>();
        QFilter[] memberFilters = {new QFilter("project", "=", projectId), new QFilter("entryentity.member", "=", userId)};
        for (DynamicObject member : QueryServiceHelper.query("pmas_team", "entryentity.role as role", memberFilters)) {
            roleIds.add(member.get("role"));
        }
        QFilter[] roleFilters = {new QFilter("id", "in", roleIds), new QFilter("permentry.billform", "=", billFormId),
                new QFilter("permentry.operation", "=", operateKey)};
        if (QueryServiceHelper.query("pmas_role", "id", roleFilters).isEmpty()) {
            result.put("noHasPerm", ResManager.loadKDString("您在该项目的项目团队中没有此操作的权限，请联系项目负责人授权",
                    "ProjectTeamPermissionHelper_0", "pmgt-pmbs-business"));
        }
        return result;
    }
}
