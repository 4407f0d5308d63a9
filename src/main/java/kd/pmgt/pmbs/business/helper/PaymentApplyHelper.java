/*
 * Payment applications: the budget split of a payment-info row's contract.
 */
package kd.pmgt.pmbs.business.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PaymentApplyHelper {

    /**
     * The contract budget lines (pmbs_contractbudget) of the row's contract, summed per project budget
     * (pmas_projectbudget pk) into a split row: contractamount, settledamount and payedamount from the
     * audited contract, settlement and actual payment amounts, in the order the lines are found.
     */
    public static Map<Object, DynamicObject> getSpiltEntryAmount(DynamicObject payInfoEntry, long paymentApplyId) {
        Map<Object, DynamicObject> amounts = new LinkedHashMap<>();
        DynamicObject contract = payInfoEntry.getDynamicObject("entrycontract");
        DynamicObjectType splitType = payInfoEntry.getDynamicObjectCollection("payapplysplitentry").getDynamicObjectType();
        DynamicObject[] contractBudgets = BusinessDataServiceHelper.load("pmbs_contractbudget",
                "budgetitem, contractauditamt, settleauditamt, actualauditamt",
                new QFilter[]{new QFilter("contract", "=", contract.getPkValue())});
        for (DynamicObject contractBudget : contractBudgets) {
            DynamicObject budget = contractBudget.getDynamicObject("budgetitem");
            if (budget == null) {
                continue;
            }
            DynamicObject amount = amounts.computeIfAbsent(budget.getPkValue(), key -> new DynamicObject(splitType));
            amount.set("contractamount", amount.getBigDecimal("contractamount").add(contractBudget.getBigDecimal("contractauditamt")));
            amount.set("settledamount", amount.getBigDecimal("settledamount").add(contractBudget.getBigDecimal("settleauditamt")));
            amount.set("payedamount", amount.getBigDecimal("payedamount").add(contractBudget.getBigDecimal("actualauditamt")));
        }
        return amounts;
    }
}
