/*
 * After a conversion builds the target bills, this fills each payment-info entry with the project
 * from its contract and with the bank name, bank key, account number and account name from the
 * supplier's bank rows. It then stamps the bill header. The header project is set only when every
 * entry with a contract shares one project. The business date and the person, the current user,
 * are always overwritten.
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

public class ContractPayItemGetBankInfoPlugin extends AbstractPmbsConvertPlugin {
	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);

		// 获取目标单数据包
		ExtendedDataEntitySet extendedDataEntitySet = e.getTargetExtDataEntitySet();
		// 获取目标单单据名称
		String tgtTypeName = this.getTgtMainType().getName();
		// 根据目标单单据名称，获取目标单主数据
		ExtendedDataEntity[] extendedDataEntities = extendedDataEntitySet.FindByEntityKey(tgtTypeName);

		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			// 获取目标单主表数据实体
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			dataEntity.getLong("id");

			// 获取付款信息分录
			DynamicObjectCollection contractPayInfoEntries = dataEntity.getDynamicObjectCollection("entryentity");
			DynamicObject onlyProject = null;
			// Stays true until an entry's contract has no project or a second, different project
			// appears; entries without a contract leave both this flag and onlyProject untouched.
			boolean isOnlyValidProject = true;

			for (DynamicObject contractPayInfoEntry : contractPayInfoEntries) {
				DynamicObject contract = contractPayInfoEntry.getDynamicObject("entrycontract");
				if (contract == null) {
					continue;
				}
				// 填充项目
				DynamicObject tempProject = contract.getDynamicObject("project");
				if (tempProject == null) {
					isOnlyValidProject = false;
				} else if (onlyProject == null) {
					onlyProject = tempProject;
				} else if (!onlyProject.getPkValue().equals(tempProject.getPkValue())) {
					isOnlyValidProject = false;
				}

				if (tempProject != null) {
					contractPayInfoEntry.set("contpro", tempProject);
				}
				DynamicObject supplier = contractPayInfoEntry.getDynamicObject("contpartb");
				if (supplier != null) {
					String entity = supplier.getDataEntityType().getName();
					// Reloads the supplier from cache under its own entity type name, so the
					// lookup follows whatever entity the contpartb reference points to.
					supplier = BusinessDataServiceHelper.loadSingleFromCache(supplier.getPkValue(), entity);

					// 取默认的银行账号带出开户行信息
					DynamicObjectCollection bankColls = supplier.getDynamicObjectCollection("entry_bank");
					DynamicObject defaultBankAccountInfo = null;
					// Row 0 is the fallback, and any later row flagged isdefault_bank replaces it,
					// so the last flagged row wins. Example: rows A, B(default), C(default) yield
					// C. An empty list leaves this null, and no bank fields are written.
					for (int i = 0; i < bankColls.size(); i++) {
						if (i == 0) {
							defaultBankAccountInfo = bankColls.get(i);
						}
						if (bankColls.get(i).getBoolean("isdefault_bank") == true) {
							defaultBankAccountInfo = bankColls.get(i);
						}
					}
					if (defaultBankAccountInfo != null) {
						// Bank name and bank key are written only when the bank reference exists,
						// while the account number and account name are still copied.
						if (defaultBankAccountInfo.getDynamicObject("bank") != null) {// 开户行
							contractPayInfoEntry.set("bankname",
									defaultBankAccountInfo.getDynamicObject("bank").getString("name"));
							contractPayInfoEntry.set("bebank",
									defaultBankAccountInfo.getDynamicObject("bank").getPkValue());
						}

						contractPayInfoEntry.set("bankaccount",
								defaultBankAccountInfo.getString("bankaccount"));// 银行账号
						contractPayInfoEntry.set("accountname",
								defaultBankAccountInfo.getLocaleString("accountname").getLocaleValue());// 账户名称
					}

				}

			}

			// If no entry has a contract, onlyProject stays null while the flag stays true, so the
			// header project is set to null.
			if (isOnlyValidProject) {
				dataEntity.set("project", onlyProject);
			}

			dataEntity.set("bizdate", new Date());
			// Loads the current user by id from bos_user to fill the person field.
			DynamicObject person = BusinessDataServiceHelper.loadSingle(Long.valueOf(RequestContext.get().getCurrUserId()),"bos_user");
			dataEntity.set("person",person);
		}
	}
}
