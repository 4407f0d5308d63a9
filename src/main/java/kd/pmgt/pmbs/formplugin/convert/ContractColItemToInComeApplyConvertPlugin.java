/*
 * After converting contract collection items into income applications, fills each target bill's
 * current period. For every entry that has a contract, it reloads the contract and copies its
 * amount totals into the entry. It then works out the unreceived, uninvoiced and pending amounts,
 * looks up the amount planned for this period in the monthly fund plan, and sets the contract tax
 * rate. Last, it appends one collection-split row for each budget record of the contract, narrowed
 * to the bill's project when one is set.
 */
package kd.pmgt.pmbs.formplugin.convert;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.manage.MonthlyFundPlanEditService;
import kd.pmgt.pmbs.common.utils.EcPeriodUtils;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;
import kd.pmgt.pmbs.formplugin.AbstractPmbsConvertPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 转换生成收款申请时填充分录的合同金额、税率及收款拆分
 */
public class ContractColItemToInComeApplyConvertPlugin extends AbstractPmbsConvertPlugin {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet extendedDataEntitySet = e.getTargetExtDataEntitySet();
        String tgtTypeName = this.getTgtMainType().getName();

        ExtendedDataEntity[] extendedDataEntities = extendedDataEntitySet.FindByEntityKey(tgtTypeName);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // The period is only set when the current period resolves. The same value, possibly
            // null, is still passed to the fund-plan lookup below.
            DynamicObject period =  EcPeriodUtils.getCurrentPeriod();
            if (period != null) {
                dataEntity.set("period", period);// 收款期间
            }
            DynamicObjectCollection contractInComeApplyEntries = dataEntity.getDynamicObjectCollection("entryentity");
            DynamicObject org = (DynamicObject) dataEntity.get("org");
            DynamicObject project = (DynamicObject) dataEntity.get("project");
            for (DynamicObject contractInComeApplyEntry : contractInComeApplyEntries) {
                DynamicObject contract = contractInComeApplyEntry.getDynamicObject("entrycontract");
                if (contract == null) {
                    continue;
                }
                // The contract is reloaded in full so that its totals, flags, tax rate and invoice
                // sums are available.
                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
                //合同总金额，合同累计结算金额,合同累计已收金额,合同未收款金额，合同收款期间统计金额"amount"默认为0
                contractInComeApplyEntry.set("totaloftaxamount", contract.get("totaloftaxamount"));
                BigDecimal totalSettleOfTaxAmount = contract.getBigDecimal("totalsettleoftaxamount");
                BigDecimal totalRealOfTaxAmount = contract.getBigDecimal("totalrealoftaxamount");
                contractInComeApplyEntry.set("totalsettleoftaxamount", totalSettleOfTaxAmount);
                contractInComeApplyEntry.set("totalrealoftaxamount",totalRealOfTaxAmount);
                // Unreceived equals settled minus received. For example, settled 1000 and received
                // 400 leave 600.
                contractInComeApplyEntry.set("totalunreceiptamount", totalSettleOfTaxAmount.subtract(totalRealOfTaxAmount));
                MonthlyFundPlanEditService monthlyFundPlanEditService = new MonthlyFundPlanEditService();
                BigDecimal amount = BigDecimal.ZERO ; //刷新月度资金计划
                // The planned amount stays zero unless a fund plan for this period exists and has
                // a row for this exact contract.
                DynamicObject fundPlanBill = monthlyFundPlanEditService.getPeriodFundPlanAmount(period, contract, org, project);
                if (fundPlanBill != null){ //存在年度、期间资金计划
                    DynamicObjectCollection entries = fundPlanBill.getDynamicObjectCollection("incontractplanentity");
                    DynamicObject targetEntry = null ;
                    for (DynamicObject entry : entries){
                        // Contract ids are compared as strings, and the first matching plan row is
                        // used.
                        if (StringUtils.equals(contract.getPkValue().toString(),entry.getDynamicObject("incontract").getPkValue().toString())){
                            targetEntry = entry ;
                            break ;
                        }
                    }
                    if (targetEntry != null){
                        amount = targetEntry.getBigDecimal("inperiodplanamt") ;
                        contractInComeApplyEntry.set("fundplan", targetEntry);
                    }
                }
                contractInComeApplyEntry.set("amount", amount);

                // For a contract performed once, its own invoiced total is used. For a
                // multi-performance contract, the invoiced total is summed from audited ("C") and
                // claimed outgoing invoices.
                if (!contract.getBoolean("ismulticontract")){
                    //非多次履行时
                    contractInComeApplyEntry.set("totaluninvoicetaxamount", contract.getBigDecimal("totalinvoiceoftaxamount").subtract(totalRealOfTaxAmount));
                    contractInComeApplyEntry.set("totalinvoiceoftaxamt", contract.getBigDecimal("totalinvoiceoftaxamount"));

                }else{
                    QFilter filter = new QFilter("contract", "=", contract.getPkValue());

                    filter.and(new QFilter("billstatus", "=", "C"));//已审核
                    filter.and(new QFilter("isclaimed", "=", Boolean.TRUE));//确认
                    DynamicObject[] invoices = QueryDataServiceUtils.loadDyn("pmct_outinvoice", "contract,contpartb,totaloftaxamount", new QFilter[]{filter});
                    BigDecimal invoiceOftaxamount = BigDecimal.ZERO ;
                    if (invoices.length > 0) {
                        for (DynamicObject invo : invoices){
                            // For example, invoices of 300 and 200 give an invoiced total of 500.
                            // With 400 received, the uninvoiced amount is 100.
                            invoiceOftaxamount = invoiceOftaxamount.add(invo.getBigDecimal("totaloftaxamount"));
                        }
                    }
                    contractInComeApplyEntry.set("totaluninvoicetaxamount", invoiceOftaxamount.subtract(totalRealOfTaxAmount));
                    contractInComeApplyEntry.set("totalinvoiceoftaxamt", invoiceOftaxamount);

                }
                //合同税率
                //是否多税率为否,带出合同关联合同税率税率名称的税率值
                if (!contract.getBoolean("ismultirate")){
                    // For a single-rate contract, the rate value comes from the linked tax-rate
                    // record. If none is linked, the entry's rate is left as it was.
                    DynamicObject taxRate = contract.getDynamicObject("taxrate");
                    if (taxRate != null)
                        contractInComeApplyEntry.set("conttaxrate", taxRate.getBigDecimal("taxrate"));
                }
                //是则关联合同主表加权平均税率
                else{
                    // Multi-rate contracts use the contract header's weighted average rate.
                    contractInComeApplyEntry.set("conttaxrate", contract.getBigDecimal("avgtaxrate"));
                }
                //待收款金额
                contractInComeApplyEntry.set("applyoftaxamount", totalSettleOfTaxAmount.subtract(totalRealOfTaxAmount));
                //构建合同关联预算项目过滤
                QFilter contractFilter = new QFilter("contract", "=", contract.getPkValue());
                // Without a header project, the filter matches every budget record of the
                // contract, whatever the project.
                if (project != null )
                    contractFilter.and(new QFilter("budgetitem.project", "=", project.getPkValue()));
                DynamicObject[] contractBudgets = QueryDataServiceUtils.loadDyn("pmbs_incontractbudgetperf", "id", new QFilter[] {contractFilter});
                //向收款拆分分录填值
                DynamicObjectCollection payApplySplitEntry = contractInComeApplyEntry.getDynamicObjectCollection("inapplysplitentry");
                for (DynamicObject contractBudget : contractBudgets){
                    // Each id found in pmbs_incontractbudgetperf is reloaded as a
                    // pmbs_contractbudget object to read its budget item, amounts and currency.
                    contractBudget = BusinessDataServiceHelper.loadSingle(contractBudget.getPkValue(), "pmbs_contractbudget");
                    // Rows are appended, not replaced, so any split rows already on the entry stay
                    // in place.
                    DynamicObject payApplay = payApplySplitEntry.addNew();
                    payApplay.set("budgetitem",contractBudget.getDynamicObject("budgetitem"));
                    payApplay.set("contractamount",contractBudget.getBigDecimal("contractauditamtex"));
                    payApplay.set("settledamount",contractBudget.getBigDecimal("settleauditamtex"));
                    payApplay.set("appliedamount",contractBudget.getBigDecimal("payapplyauditamtex"));
                    payApplay.set("incomecurrency",contractBudget.getDynamicObject("contractcurrency"));
                }
            }
        }
    }

}
