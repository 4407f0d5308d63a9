/*
 * Project budget services for budget-controlled bills.
 */
package kd.pmgt.pmbs.mservice.budget;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmbs.common.budget.BudgetParam;

public interface ProjectBudgetService {

    /**
     * The budget parameter of the bill from its registered fields, or null when its entity has none.
     */
    BudgetParam initBudgetParam(DynamicObject bill, String key);
}
