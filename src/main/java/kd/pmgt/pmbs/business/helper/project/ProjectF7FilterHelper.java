/*
 * Filters for the project pickers (F7) of the project management cloud.
 */
package kd.pmgt.pmbs.business.helper.project;

import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

public class ProjectF7FilterHelper {

    /**
     * The projects that may be picked at all: enabled and audited.
     */
    public static QFilter getProjectQFilter() {
        return new QFilter("enable", "=", EnableEnum.ENABLE.getValue()).and(new QFilter("status", "=", StatusEnum.CHECKED.getValue()));
    }

    /**
     * The ids of the pickable projects of the orgs that the current user may use on the view's
     * form (with team permission, only those of the user's teams).
     */
    public static Set<Long> loadHasPermProjectList(IFormView view, List<Long> orgIds) {
        return ProjectTeamPermissionHelper.loadHasPermProjects(getProjectQFilter(), ProjectPermFilterHelper.getTeamPermSysParam(), false,
                RequestContext.get().getCurrUserId(), orgIds, view.getFormShowParameter().getAppId(), view.getEntityId());
    }
}
