/*
 * What a bill asks of the project budget: the bill's entity, its project, budget item and amount, and
 * the purpose of the request (e.g. "queryProjectBudget").
 */
package kd.pmgt.pmbs.common.budget;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class BudgetParam {

    private final String entityNumber;
    private final String key;
    private DynamicObject project;
    private DynamicObject budgetItem;
    private BigDecimal amount = BigDecimal.ZERO;

    public BudgetParam(String entityNumber, String key) {
        this.entityNumber = entityNumber;
        this.key = key;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getKey() {
        return key;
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
