/*
 * A row of the budget tree: its id, its parent's id (0 at the top) and its budget.
 */
package kd.pmgt.pmbs.business.report;

public class BudgetItem {

    private final long id;
    private final long parentId;
    private final Budget budget;

    public BudgetItem(long id, long parentId, Budget budget) {
        this.id = id;
        this.parentId = parentId;
        this.budget = budget;
    }

    public long getId() {
        return id;
    }

    public long getParentId() {
        return parentId;
    }

    public Budget getBudget() {
        return budget;
    }
}
