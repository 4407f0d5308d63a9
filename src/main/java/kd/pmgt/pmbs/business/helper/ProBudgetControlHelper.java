/*
 * How a project's budget is controlled. Under the new control a project's budgets are registered in
 * control details (pmas_tbudgetctrldetail for the total budget, pmas_ybudgetctrldetail for each year);
 * otherwise the execution records (pmas_projectbudgetperform) are the budget. The control type comes
 * from the control setting of the project's kind (pmbs_prokindctrlsetting).
 */
package kd.pmgt.pmbs.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;

public class ProBudgetControlHelper {

    /**
     * Whether the project is under the new budget control: it has total budget control details.
     */
    public static boolean checkIsNewProBudgetCtrl(long projectId) {
        return QueryServiceHelper.exists("pmas_tbudgetctrldetail", new QFilter[]{new QFilter("project", "=", projectId)});
    }

    /**
     * The control type of the project's kind (bd_project.projectkind); TOTAL when its kind sets none.
     */
    public static ProBudgetCtrlEnums getProjectBudgetControlType(DynamicObject project) {
        DynamicObject setting = BusinessDataServiceHelper.loadSingle("pmbs_prokindctrlsetting", "budgetcontrolmode",
                new QFilter[]{new QFilter("projectkind", "=", project.get("projectkind_id"))});
        boolean year = setting != null && ProBudgetCtrlEnums.YEAR.getValue().equals(setting.getString("budgetcontrolmode"));
        return year ? ProBudgetCtrlEnums.YEAR : ProBudgetCtrlEnums.TOTAL;
    }
}
