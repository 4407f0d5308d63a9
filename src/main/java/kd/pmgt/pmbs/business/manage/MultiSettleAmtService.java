/*
 * Totals of a contract settled and paid in several parts: the audited settlements
 * (pmct_outcontract_settle, settleoftaxamount) and payments (pmct_paymentregister, payoftaxamount) of the
 * contract, within the org and the project when they are given.
 */
package kd.pmgt.pmbs.business.manage;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MultiSettleAmtService {

    public BigDecimal getMultiTotalSettleOfTaxAmt(DynamicObject org, DynamicObject project, DynamicObject contract) {
        return sum("pmct_outcontract_settle", "settleoftaxamount", org, project, contract);
    }

    public BigDecimal getMultiTotalPayOfTaxAmt(DynamicObject org, DynamicObject project, DynamicObject contract) {
        return sum("pmct_paymentregister", "payoftaxamount", org, project, contract);
    }

    private BigDecimal sum(String entity, String amountField, DynamicObject org, DynamicObject project,
                           DynamicObject contract) {
        QFilter filter = new QFilter("contract", "=", contract.getPkValue());
        filter.and(new QFilter("billstatus", "=", "C"));
        if (org != null) {
            filter.and(new QFilter("org", "=", org.getPkValue()));
        }
        if (project != null) {
            filter.and(new QFilter("project", "=", project.getPkValue()));
        }
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject bill : BusinessDataServiceHelper.load(entity, amountField, new QFilter[]{filter})) {
            total = total.add(bill.getBigDecimal(amountField));
        }
        return total;
    }
}
