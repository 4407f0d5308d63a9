/*
 * Project team permissions: which projects a user may work on. A project's team is its pmas_team
 * record (project, and one entryentity row per member user).
 */
package kd.pmgt.pmbs.business.helper.project;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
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
}
