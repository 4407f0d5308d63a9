/*
 * Fills the bills produced by a conversion with defaults taken from their contracts. Each target
 * bill gets today's business date and the current user as its handler. It gets a header project
 * only when every contract-bearing entry shares one project. Each entry gets its contract's
 * project and a collection account taken from the contract customer's bank rows.
 */
package kd.pmgt.pmbs.formplugin.convert;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.formplugin.AbstractPmbsConvertPlugin;

public class ContractColItemGetBankInfoPlugin extends AbstractPmbsConvertPlugin {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);

        ExtendedDataEntitySet extendedDataEntitySet = e.getTargetExtDataEntitySet();
        String tgtTypeName = this.getTgtMainType().getName();

        ExtendedDataEntity[] extendedDataEntities = extendedDataEntitySet.FindByEntityKey(tgtTypeName);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            // 业务日期
            dataEntity.set("bizdate",new Date());

            // 收款经办人
            DynamicObject person = BusinessDataServiceHelper.loadSingle(Long.valueOf(RequestContext.get().getCurrUserId()), "bos_user");
            dataEntity.set("person", person);

            // 合同项目一致，则带出项目
            DynamicObjectCollection contractInComeApplyEntries = dataEntity.getDynamicObjectCollection("entryentity");
            // Entries with no contract are skipped and don't affect the check. A contract with no
            // project, or two different projects, turns the shared-project flag off.
            DynamicObject onlyProject = null;
            boolean isOnlyValidProject = true;
            for (DynamicObject contractInComeApplyEntry : contractInComeApplyEntries) {
                DynamicObject contract = contractInComeApplyEntry.getDynamicObject("entrycontract");
                if (contract == null) {
                    continue;
                }
                DynamicObject tempProject = contract.getDynamicObject("project");
                if (tempProject == null){
                    isOnlyValidProject = false;
                }else if (onlyProject == null) {
                    onlyProject = tempProject;
                } else if (!onlyProject.getPkValue().equals(tempProject.getPkValue())) {
                    isOnlyValidProject = false;
                }
                // 同时带出分录的合同项目
                if (tempProject != null){
                    contractInComeApplyEntry.set("contpro", tempProject);
                }
            }
            // If no entry has a contract, onlyProject is still null while the flag stays true, so
            // the header project is set to null.
            if (isOnlyValidProject) {
                dataEntity.set("project", onlyProject);
            }
            // 按合同客户的银行信息带出收款账户：默认银行优先，其次为第一个
            for (DynamicObject contractInComeApplyEntry : contractInComeApplyEntries) {
                DynamicObject contract = contractInComeApplyEntry.getDynamicObject("entrycontract");
                if (contract == null) {
                    continue;
                }
                // The contract is reloaded in full because the entry's reference may not carry the
                // party A customer.
                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
                DynamicObject customer = contract.getDynamicObject("parta");
                if (customer != null) {
                    String entity = customer.getDataEntityType().getName();
                    // The customer is reloaded by its own entity type, so any base-data type that
                    // has a bank entry works here.
                    customer = BusinessDataServiceHelper.loadSingleFromCache(customer.getPkValue(), entity);
                    DynamicObjectCollection bankColls = customer.getDynamicObjectCollection("entry_bank");

                    DynamicObject defaultBankAccountInfo = null;
                    for (int i = 0; i < bankColls.size(); i++) {
                        // Row 0 is taken first, then any row marked default replaces it, so the
                        // last default row wins. For example, with banks A, B (default) and C
                        // (default), C is used. With no default rows, A is used.
                        if (i == 0 || bankColls.get(i).getBoolean("isdefault_bank")) {
                            defaultBankAccountInfo = bankColls.get(i);
                        }
                    }
                    if (defaultBankAccountInfo != null) {
                        contractInComeApplyEntry.set("bankaccount", defaultBankAccountInfo.getString("bankaccount"));
                        // The bank name is filled only when the bank row has a bank set. The
                        // account number is copied either way.
                        if (defaultBankAccountInfo.getDynamicObject("bank") != null) {
                            contractInComeApplyEntry.set("bankname", defaultBankAccountInfo.getDynamicObject("bank").getString("name"));
                        }
                    }
                }
            }
        }
    }
}
