/*
 * After conversion to a payment request approval bill, this fills each payment-info entry from its
 * fully loaded out-contract. It writes the settled, paid and unpaid totals, the current-period
 * fund-plan amount, invoice totals, payment rates, the tax rate and a payment split table grouped
 * by budget item. The period is set on the header first and is also passed to the fund-plan
 * lookup. The header org and project scope both the multi-settlement totals and the fund plan.
 * Entries are handled independently, and entries without a contract are skipped entirely.
 */
package kd.pmgt.pmbs.formplugin.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.helper.PaymentApplyHelper;
import kd.pmgt.pmbs.business.manage.MonthlyFundPlanEditService;
import kd.pmgt.pmbs.business.manage.MultiSettleAmtService;
import kd.pmgt.pmbs.common.utils.EcPeriodUtils;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;
import kd.pmgt.pmbs.formplugin.AbstractPmbsConvertPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 合同付款单转付款申请业务审批单
 */

public class ContractPayItemToPayReqConvertPlugin extends AbstractPmbsConvertPlugin {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);

        // 获取目标单数据包
        ExtendedDataEntitySet extendedDataEntitySet = e.getTargetExtDataEntitySet();
        // 获取目标单单据名称
        String tgtTypeName = getTgtMainType().getName();
        // 根据目标单单据名称，获取目标单主数据
        ExtendedDataEntity[] extendedDataEntities = extendedDataEntitySet.FindByEntityKey(tgtTypeName);

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            // 获取目标单主表数据实体
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // The bill id is later passed to the split-amount helper so it can work out amounts
            // for this payment application.
            long paymentApplyId = dataEntity.getLong("id");

            // 获取付款信息分录
            DynamicObjectCollection contractPayInfoEntries = dataEntity.getDynamicObjectCollection("entryentity");
            // 1 获取当前日期会计期间对象
            DynamicObject period = EcPeriodUtils.getCurrentPeriod();

            // When no current period is found, the converted period is kept, but the fund-plan
            // lookup below still receives null.
            if (period != null) {
                dataEntity.set("period", period);
            }

            DynamicObject org = (DynamicObject) dataEntity.get("org");
            DynamicObject project = (DynamicObject) dataEntity.get("project");
            for (DynamicObject contractPayInfoEntry : contractPayInfoEntries) {
                DynamicObject contract = contractPayInfoEntry.getDynamicObject("entrycontract");
                if (contract == null) {
                    continue;
                }
                // 加载完整的支出合同
                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),"pmct_outcontract");
                BigDecimal applyOfTaxAmount = (BigDecimal)contractPayInfoEntry.get("applyoftaxamount");
                contractPayInfoEntry.set("totaloftaxamount", contract.get("totaloftaxamount"));
                boolean multiPartSettlement = contract.getBoolean("multipartsettlement");
                String multiPayType = contract.getString("multipaytype");
                // 合同分部结算且分开付款时，需要获取多个结算单的累计值
                BigDecimal totalSettleOfTaxAmount;
                BigDecimal totalRealOfTaxAmount;
                // Only a contract with part settlement and the separatepay type takes its settled
                // and paid totals from the multi-settlement service, scoped by org and project.
                // Every other contract uses the totals stored on the contract itself.
                if (multiPartSettlement && StringUtils.equals(multiPayType, "separatepay")) {
                    MultiSettleAmtService multiSettleAmtService = new MultiSettleAmtService();
                    totalSettleOfTaxAmount =
                        multiSettleAmtService.getMultiTotalSettleOfTaxAmt(org, project, contract);
                    totalRealOfTaxAmount =
                        multiSettleAmtService.getMultiTotalPayOfTaxAmt(org, project, contract);

                } else {
                    totalSettleOfTaxAmount = contract.getBigDecimal("totalsettleoftaxamount");
                    totalRealOfTaxAmount = contract.getBigDecimal("totalrealoftaxamount");
                }
                contractPayInfoEntry.set("totalsettleoftaxamount", totalSettleOfTaxAmount);
                contractPayInfoEntry.set("totalrealoftaxamount", totalRealOfTaxAmount);
                // 3 未提交/审核/审批付款金额=合计结算-合计实付
                BigDecimal totalSettleAndUnRealPayAmount = totalSettleOfTaxAmount.subtract(totalRealOfTaxAmount);
                contractPayInfoEntry.set("totalunpaidoftaxamount", totalSettleAndUnRealPayAmount);

                MonthlyFundPlanEditService monthlyFundPlanEditService =
                    new MonthlyFundPlanEditService();
                // 4 获取对应的资金计划发生额。
                BigDecimal amount = BigDecimal.ZERO;
                DynamicObject fundPlanBill =
                    monthlyFundPlanEditService.getPeriodFundPlanAmount(period, contract, org, project);
                // The amount stays zero when no fund plan exists or no plan row matches this
                // contract. The fundplan link is written only on a match.
                if (fundPlanBill != null) {
                    DynamicObjectCollection entryEntity =
                        fundPlanBill.getDynamicObjectCollection("outcontractplanentity");
                    DynamicObject targetEntry = null;
                    for (DynamicObject entry : entryEntity) {
                        // Keys are compared as strings, so a numeric key and a string key with the
                        // same text still match. The first matching row is used.
                        if (StringUtils.equals(contract.getPkValue().toString(),
                            entry.getDynamicObject("outcontract").getPkValue().toString())) {
                            targetEntry = entry;
                            break;
                        }
                    }
                    if (targetEntry != null) {
                        amount = targetEntry.getBigDecimal("outperiodplanamt");
                        contractPayInfoEntry.set("fundplan", targetEntry.getPkValue());
                    }
                }
                contractPayInfoEntry.set("amount", amount);

                // A single contract uses its stored invoice total. A multi-contract instead sums
                // the invoices in status C that are claimed, belong to this contract and come from
                // its party B.
                if (!contract.getBoolean("ismulticontract")) {
                    // 5， 6累计未取票金额 = 合计含税发票金额-合计实付金额
                    contractPayInfoEntry.set("totaluninvoicetaxamount",
                        contract.getBigDecimal("totalinvoiceoftaxamount").subtract(totalRealOfTaxAmount));
                    contractPayInfoEntry.set("totalinvoiceoftaxamount",
                        contract.getBigDecimal("totalinvoiceoftaxamount"));
                } else {
                    // 5，6 返回所有有效发票金额
                    QFilter filter = new QFilter("contract", "=", contract.getPkValue());
                    filter.and(new QFilter("billstatus", "=", "C"));
                    filter.and(new QFilter("isclaimed", "=", Boolean.TRUE));
                    filter.and(new QFilter("contpartb", "=",contract.getDynamicObject("partb").getPkValue()));
                    DynamicObject[] invoices = QueryDataServiceUtils.loadDyn("pmct_ininvoice",
                        "contract,contpartb,totaloftaxamount", new QFilter[] {filter});
                    BigDecimal invoiceOftaxamount = BigDecimal.ZERO;
                    // With no matching invoices the sum stays zero, so the uninvoiced amount
                    // becomes minus the paid total.
                    if (invoices.length > 0) {
                        for (DynamicObject invo : invoices) {
                            invoiceOftaxamount = invoiceOftaxamount.add(invo.getBigDecimal("totaloftaxamount"));
                        }
                    }

                    contractPayInfoEntry.set("totaluninvoicetaxamount",
                        invoiceOftaxamount.subtract(totalRealOfTaxAmount));
                    contractPayInfoEntry.set("totalinvoiceoftaxamount", invoiceOftaxamount);
                }
                // 8.选带出合同的付款比例
                contractPayInfoEntry.set("controlrate", contract.getBigDecimal("payrate"));
                // End payment rate = (paid + this application) / settled, to 5 decimals with
                // rounding mode 6 (half-even), then times 100. Example: paid 600, applied 200,
                // settled 1000 gives 0.80000 × 100 = 80. When the settled total is zero the rate
                // is not written.
                if (totalSettleOfTaxAmount.compareTo(BigDecimal.ZERO) != 0) {
                    contractPayInfoEntry.set("endpaymentrate",
                        totalRealOfTaxAmount.add(applyOfTaxAmount).divide(totalSettleOfTaxAmount, 5, RoundingMode.HALF_EVEN)
                            .multiply(BigDecimal.valueOf(100)));
                }
                // 检查合同税率对象信息，如果合同是非多税率，则合同税率取值为合同税率对象中的值，否则取值为合同平均税率
                if (!contract.getBoolean("ismultirate")) {
                    // 如果为单个税率，则返回合同存的那个固定的税率值
                    DynamicObject taxRate = contract.getDynamicObject("taxrate");
                    if (taxRate != null) {
                        contractPayInfoEntry.set("conttaxrate", taxRate.getBigDecimal("taxrate"));
                    }

                } else {
                    contractPayInfoEntry.set("conttaxrate", contract.getBigDecimal("avgtaxrate"));// 合同平均税率
                }

                // 11.付款拆分分录
                BigDecimal thispayableamount = contractPayInfoEntry.getBigDecimal("thispayableamount");
                // 获取付款申请付款单拆分项目金额，根据预算按预算项目汇总
                Map<Object, DynamicObject> contBudgetAmountMap =
                    PaymentApplyHelper.getSpiltEntryAmount(contractPayInfoEntry, paymentApplyId);
                DynamicObjectCollection paySplitEntry =
                    contractPayInfoEntry.getDynamicObjectCollection("payapplysplitentry");

                // Loads all budget items in one query and indexes them by primary key, so each
                // split row can look up its item without a per-row query.
                DynamicObject[] budgetIds = QueryDataServiceUtils.loadDyn(contBudgetAmountMap.keySet().toArray(new Object [0]), EntityMetadataCache.getDataEntityType("pmas_projectbudget"));
                Map<Object,DynamicObject> budgetObjMap = Arrays.stream(budgetIds).collect(Collectors.toMap(DataEntityBase::getPkValue, v->v ));

                int i = 0;
                // Rows are appended in the map's iteration order, numbered from 1. Only the first
                // row receives the whole payable amount as cursplitamt, so the split rows add up
                // to thispayableamount.
                for(Map.Entry<Object, DynamicObject> mapEntry : contBudgetAmountMap.entrySet()){
                    DynamicObject paySplitEntryRowObj = paySplitEntry.addNew();
                    DynamicObject amountEntry = mapEntry.getValue();
                    // 项目付款申请明细--拆分分录
                    paySplitEntryRowObj.set("seq", i + 1);// 行号
                    paySplitEntryRowObj.set("bugdetitem", budgetObjMap.get(mapEntry.getKey()));// 项目预算项目
                    paySplitEntryRowObj.set("contractamount", //合同关联含税总金额
                            amountEntry.getBigDecimal("contractamount"));
                    paySplitEntryRowObj.set("settledamount", // 合同关联累计已结算金额
                            amountEntry.getBigDecimal("settledamount"));
                    paySplitEntryRowObj.set("payedamount", //合同关联累计已付款金额
                            amountEntry.getBigDecimal("payedamount"));
                    if (i == 0) {// 填当前拆分金额 , 得到拆分分录之和为本次拨款合计金额，第一行的累计付款申请金额需加上当前拆分金额
                        paySplitEntryRowObj.set("cursplitamt", thispayableamount);
                        // Example: payable 300 and 500 already paid on the first item give a total
                        // applied amount of 800 for that row.
                        paySplitEntryRowObj.set("totalpayapplyamt",amountEntry.getBigDecimal("payedamount").add(thispayableamount));
                    } else{ //多出的分录，累计申请金额为当前申请单关联的合同累计已付款金额
                        // Later rows get no cursplitamt, and their total applied amount equals
                        // what has already been paid.
                        paySplitEntryRowObj.set("totalpayapplyamt",amountEntry.getBigDecimal("payedamount"));
                    }
                    i++;

                }
            }

        }
    }
}
