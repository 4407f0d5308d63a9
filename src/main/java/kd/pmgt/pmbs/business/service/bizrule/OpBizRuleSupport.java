/*
 * The operation rules of budget control, kept as pmbs_opbizrule records: running operation opkey of
 * bill entitynumber starts budget action budgetaction. The rules of a bill follow its registered
 * operation rows.
 */
package kd.pmgt.pmbs.business.service.bizrule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OpBizRuleSupport {

    private static final String OP_BIZ_RULE = "pmbs_opbizrule";

    private final DynamicObjectCollection budgetOperationEntries;

    public OpBizRuleSupport(DynamicObjectCollection budgetOperationEntries) {
        this.budgetOperationEntries = budgetOperationEntries;
    }

    /**
     * Replaces the rules of the rows' bills by one rule per row with an operation and an action.
     */
    public void updateOpBizRule() {
        Set<String> entityNumbers = new HashSet<>();
        Set<String> ruleKeys = new HashSet<>();
        List<DynamicObject> rules = new ArrayList<>();
        for (DynamicObject row : budgetOperationEntries) {
            DynamicObject bill = row.getDynamicObject("opbill");
            if (bill == null) {
                continue;
            }
            String entityNumber = bill.getString("number");
            String opKey = row.getString("bizopnumber");
            String action = row.getString("budgetopactionnum");
            entityNumbers.add(entityNumber);
            if (StringUtils.isNotBlank(opKey) && StringUtils.isNotBlank(action) && ruleKeys.add(entityNumber + "/" + opKey + "/" + action)) {
                DynamicObject rule = new DynamicObject(EntityMetadataCache.getDataEntityType(OP_BIZ_RULE));
                rule.set("entitynumber", entityNumber);
                rule.set("opkey", opKey);
                rule.set("budgetaction", action);
                rules.add(rule);
            }
        }
        if (!entityNumbers.isEmpty()) {
            DeleteServiceHelper.delete(OP_BIZ_RULE, new QFilter[]{new QFilter("entitynumber", "in", entityNumbers)});
        }
        SaveServiceHelper.save(rules.toArray(new DynamicObject[0]));
    }

    /**
     * Removes the bill's rules of those budget actions.
     */
    public void deleteOpBizRule(String entityNumber, Set<String> budgetActions) {
        QFilter filter = new QFilter("entitynumber", "=", entityNumber);
        filter.and("budgetaction", "in", budgetActions);
        DeleteServiceHelper.delete(OP_BIZ_RULE, filter.toArray());
    }
}
