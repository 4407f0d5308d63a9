/*
 * What a bill asks of the project budget: the bill's entity, its project, budget item and amount.
 */
package kd.pmgt.pmbs.common.budget;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Holds the bill's budget request; only the entity number is required up front, and the rest is
 * filled in through the setters.
 */
public class BudgetParam {

    /**
     * Fixed at construction and the only field without a setter.
     */
    private final String entityNumber;
    /**
     * Stays null until setProject is called; budgetItem behaves the same way.
     */
    private DynamicObject project;
    private DynamicObject budgetItem;
    /**
     * Starts at zero, so a param whose amount was never set reads as zero rather than null.
     */
    private BigDecimal amount = BigDecimal.ZERO;

    public BudgetParam(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public DynamicObject getProject() {
        return project;
    }

    public void setProject(DynamicObject project) {
        this.project = project;
    }

    public DynamicObject getBudgetItem() {
        return budgetItem;
    }

    public void setBudgetItem(DynamicObject budgetItem) {
        this.budgetItem = budgetItem;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
}
