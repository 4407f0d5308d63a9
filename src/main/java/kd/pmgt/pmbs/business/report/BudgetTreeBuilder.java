/*
 * Builds the budget tree of a project tree: each project's expense budgets (those in its total budget
 * control details) under their parent budgets. A child project's budget whose parent is not among its
 * project's budgets goes under the parent project's budget of the same number.
 */
package kd.pmgt.pmbs.business.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;

public class BudgetTreeBuilder {

    private final List<BudgetItem> items = new ArrayList<>();

    /**
     * The budgets of the projects and their child projects, project by project, each project's ordered by
     * number; a row's id is its budget's id.
     */
    public List<BudgetItem> build(List<Project> projects) {
        for (Project project : projects) {
            add(project, Collections.emptyMap());
        }
        return items;
    }

    private void add(Project project, Map<String, Long> parentProjectBudgets) {
        DynamicObject[] details = BusinessDataServiceHelper.load("pmas_tbudgetctrldetail", "budget", new QFilter[]{
                new QFilter("project", "=", project.getObj().getPkValue()),
                new QFilter("budgettype", "=", BudgetSourceTypeEnum.OUT.getValue())});
        Object[] budgetIds = Arrays.stream(details).map(detail -> detail.getLong("budget")).toArray();
        DynamicObject[] budgets = BusinessDataServiceHelper.load("pmas_projectbudget", "name, number, parent, project, currency, "
                        + "budgetamount, remindamt, controlamt, preoccupyamt, occupyamt, performamt, actualamt",
                new QFilter[]{new QFilter("id", "in", budgetIds)}, "number");
        List<Object> ids = Arrays.asList(budgetIds);
        Map<String, Long> byNumber = new HashMap<>();
        for (DynamicObject budget : budgets) {
            long parentId = budget.getLong("parent");
            if (!ids.contains(parentId)) {
                parentId = parentProjectBudgets.getOrDefault(budget.getString("number"), 0L);
            }
            items.add(new BudgetItem(budget.getLong("id"), parentId, new Budget(budget)));
            byNumber.put(budget.getString("number"), budget.getLong("id"));
        }
        for (Project child : project.getChildren()) {
            add(child, byNumber);
        }
    }
}
