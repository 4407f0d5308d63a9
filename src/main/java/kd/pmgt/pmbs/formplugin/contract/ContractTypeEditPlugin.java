/*
 * Sets up and checks the contract type form. When a new bill is created or an existing one is
 * bound, it reads the app parameter for opened contracts, then shows or hides the opened-contract
 * option and sets its defaults. It also keeps the list-config entry filled from the chosen
 * contract attribute and keeps each template row's version in step with its template. Saving,
 * entry deletion and changes to key fields are checked, and an invalid change is undone or
 * cancelled with a tip. The template picker is filtered so a template already used in the entry
 * cannot be chosen again.
 */
package kd.pmgt.pmbs.formplugin.contract;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.pmgt.pmbs.common.enums.ContractControlEnum;
import kd.pmgt.pmbs.common.utils.SystemParamHelper;
import kd.pmgt.pmbs.formplugin.AbstractPmbsBillPlugin;

/**
 * 合同类型编辑插件
 */
public class ContractTypeEditPlugin extends AbstractPmbsBillPlugin {
    private static final Log logger = LogFactory.getLog(ContractTypeEditPlugin.class);

    /**
     * Key of the list-config entry. The isonlist check, the fill from the contract attribute and
     * the save check all read this same entry.
     */
    private static final String CONTATTR_LISTCONFIGENTRY = "listconfigentry";

    private static final String CONTROL_CONTATTR = "contattr";
    private static final String CONTROL_ISONLIST = "isonlist";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Parsing the parameter's string form means any value other than a case-insensitive "true"
        // gives false, so the defaults below apply only when the parameter is plainly on.
        Boolean openedcontractparam = Boolean.parseBoolean(SystemParamHelper.getAppParameter("openedcontractparam", "pmct").toString());
        logger.info(String.format("afterCreateNewData openedcontractparam value: %s", openedcontractparam));
        if (openedcontractparam) {
            // An opened contract starts with both amount controls for applications and settlements
            // set to not-controlled.
            this.getModel().setValue("openedcontract", Boolean.TRUE);
            this.getModel().setValue("ammountcontrolapply", ContractControlEnum.NOTCONTROL.getValue());
            this.getModel().setValue("ammountcontrolsettle", ContractControlEnum.NOTCONTROL.getValue());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Registering here is what makes beforeF7Select run for the template field. Without it,
        // the already-chosen templates would not be filtered out of the picker.
        BasedataEdit contTpl = (BasedataEdit) this.getView().getControl("conttemplate");
        contTpl.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Only the first change set entry is read, so the value and row index come from the first
        // changed row.
        String propertyName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (propertyName) {
            case CONTROL_ISONLIST:
                boolean isOpen = (boolean) newValue;
                if (!isOpen) {
                    // Unchecking is refused while list rows exist. Putting TRUE back fires this
                    // handler again with TRUE, and that case does nothing, so it does not loop.
                    if (this.getModel().getEntryRowCount(CONTATTR_LISTCONFIGENTRY) > 0) {
                        this.getView()
                                .showTipNotification(ResManager.loadKDString("已存在清单页签，请先删除。", "ContractTypeEditPlugin_0",
                                        "pmgt-pmbs-formplugin"));
                        this.getModel().setValue(CONTROL_ISONLIST, Boolean.TRUE);
                    }
                }
                break;
            case "conttemplate":
                if (newValue != null) {
                    DynamicObject contTpl = (DynamicObject) newValue;
                    // The template's version is copied into the same entry row that changed.
                    // Clearing the template resets that row's version to zero, so a stale version
                    // is never left behind.
                    this.getModel().setValue("contplversion", contTpl.getBigDecimal("version"), rowIndex);
                } else {
                    this.getModel().setValue("contplversion", BigDecimal.ZERO, rowIndex);
                }
                break;
            case "openedcontract":
                if (Boolean.TRUE.equals(newValue)) {
                    boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
                    // Only a record already saved can have contract templates pointing at it by
                    // id. A new record skips the lookup.
                    if (fromDatabase) {
                        QFilter contractTypeFilter = new QFilter("contracttype", "=", this.getModel().getDataEntity().getLong("id"));
                        boolean exists = QueryServiceHelper.exists("pmct_contracttpl", new QFilter[]{contractTypeFilter});
                        if (exists) {
                            this.getView().showTipNotification(
                                    ResManager.loadKDString("此合同类型已发生业务，不允许修改为开口合同。", "ContractTypeEditPlugin_4", "pmgt-pmbs-formplugin"));
                            // Setting FALSE re-enters this handler with a non-TRUE value, which
                            // falls through, so the revert does not recurse.
                            this.getModel().setValue("openedcontract", Boolean.FALSE);
                        }
                    }
                }
                break;
            default:
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 合同属性联动清单模板
        initContAttrEntry();
    }

    /**
     * 合同属性联动清单模板
     */
    protected void initContAttrEntry() {
        // Rows already in the entry are kept, and their tab names decide which attribute rows are
        // skipped, so a title is never added twice across repeated calls.
        DynamicObjectCollection listConfigs = this.getModel().getEntryEntity(CONTATTR_LISTCONFIGENTRY);
        Set<String> tabNameSet = listConfigs.stream().map(obj -> obj.getString("tabname")).collect(Collectors.toSet());
        DynamicObject contAttr = (DynamicObject) this.getModel().getValue(CONTROL_CONTATTR);
        boolean isOnList = (boolean) this.getModel().getValue(CONTROL_ISONLIST);
        if (contAttr != null && isOnList) {
            // The attribute value on the form may not hold its list-config entry, so the full
            // attribute is loaded by id before its rows are read.
            contAttr = BusinessDataServiceHelper.loadSingle(Long.parseLong(contAttr.get("id").toString()), "pmct_contattr");
            DynamicObjectCollection attrListConfigs = contAttr.getDynamicObjectCollection("listconfigentry");
            if (attrListConfigs.size() > 0) {
                for (DynamicObject listConfig : attrListConfigs) {
                    // 清单标题名称不存在，才填入
                    if (!tabNameSet.contains(listConfig.getString("tabname"))) {
                        DynamicObject newConfig = listConfigs.addNew();
                        if (listConfig.getDynamicObject("listmodel") != null) {
                            // The new row takes the attribute row's list model, only when one is set.
                            newConfig.set("listmodel", listConfig.getDynamicObject("listmodel"));
                        }
                        newConfig.set("tabname", listConfig.get("tabname"));
                        newConfig.set("computerule", listConfig.get("computerule"));
                        newConfig.set("listdesc", listConfig.get("listdesc"));
                    }
                }
            }
            // The cache and view are refreshed whenever an attribute is set and the list option is
            // on, even if no row was added.
            this.getModel().updateEntryCache(listConfigs);
            this.getView().updateView(CONTATTR_LISTCONFIGENTRY);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        Boolean openedcontractparam = Boolean.parseBoolean(SystemParamHelper.getAppParameter("openedcontractparam", "pmct").toString());
        logger.info(String.format("afterBindData openedcontractparam value: %s", openedcontractparam));
        if (openedcontractparam) {
            // The option is visible only when the app parameter parses to true. Otherwise it stays
            // hidden even on records already saved as opened contracts.
            this.getView().setVisible(Boolean.TRUE, "openedcontract");
        } else {
            this.getView().setVisible(Boolean.FALSE, "openedcontract");
        }

        // 填充合同模板版本号
        initContTplEntry();
    }

    /**
     * 填充合同模板版本号
     */
    protected void initContTplEntry() {
        DynamicObjectCollection contTplEntry = this.getModel().getEntryEntity("conttplentry");
        for (DynamicObject entry : contTplEntry) {
            DynamicObject conTpl = entry.getDynamicObject("conttemplate");
            if (conTpl != null) {
                // Each row's version is refreshed from the template's current version on every
                // bind, so a template revised after this type was saved shows its new version.
                // Rows with no template keep their stored value.
                entry.set("contplversion", conTpl.getBigDecimal("version"));
            }
        }
        // With no rows there is nothing to push to the view, so the refresh is skipped.
        if (contTplEntry.size() > 0) {
            this.getModel().updateEntryCache(contTplEntry);
            this.getView().updateView("conttplentry");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "save":
                boolean isOnList = (boolean) this.getModel().getValue(CONTROL_ISONLIST);
                // With the list option on, a save needs at least one list row, and every row must
                // have a non-empty tab name. The first failure shows a tip and cancels the save.
                if (isOnList) {
                    int rowCount = this.getModel().getEntryEntity(CONTATTR_LISTCONFIGENTRY).size();
                    if (rowCount == 0) {
                        this.getView()
                                .showTipNotification(
                                        ResManager.loadKDString("勾选清单后，请填入至少一行清单模板。", "ContractTypeEditPlugin_1", "pmgt-pmbs-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                    DynamicObjectCollection rows = this.getModel().getEntryEntity(CONTATTR_LISTCONFIGENTRY);
                    for (DynamicObject row : rows) {
                        if (StringUtils.isEmpty(row.getString("tabname"))) {
                            this.getView()
                                    .showTipNotification(
                                            ResManager.loadKDString("清单分录行中存在清单标题为空的分录。", "ContractTypeEditPlugin_2", "pmgt-pmbs-formplugin"));
                            args.setCancel(true);
                            return;
                        }
                    }
                }
                break;
            case "deleteentry":
                // 校验合同类型是否被业务引用
                boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
                // Deletion of entry rows is blocked only for a saved record that some other base
                // data refers to. A new or unreferenced record deletes freely.
                if (fromDatabase) {
                    DynamicObject dataEntity = this.getModel().getDataEntity();
                    List<BaseDataRefenceKey> refList = BaseDataRefrenceHelper.getAllRefs("pmct_conttype", dataEntity.getPkValue());
                    if (refList.size() > 0) {
                        this.getView()
                                .showTipNotification(
                                        ResManager.loadKDString("当前合同类型已被引用，不能删除清单模板分录行。", "ContractTypeEditPlugin_3", "pmgt-pmbs-formplugin"));
                        args.setCancel(true);
                    }
                }
                break;
            default:
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);

        String propName = e.getProperty().getName();
        ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
        switch (propName) {
            case "conttemplate":
                DynamicObjectCollection contTplEntry = this.getModel().getEntryEntity("conttplentry");
                // Rows with no template add 0 to the set, so the filter never gets a null. For
                // example, rows holding templates 101 and 102 plus an empty row give {101, 102,
                // 0}, and the picker hides 101 and 102.
                Set<Object> idSet = contTplEntry.stream().map(obj -> {
                    DynamicObject tpl = obj.getDynamicObject("conttemplate");
                    if (tpl != null) {
                        return tpl.getPkValue();
                    } else {
                        return 0;
                    }
                }).collect(Collectors.toSet());
                param.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", idSet));
                break;
            default:
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            // After a save, list rows are filled again from the contract attribute, because the
            // attribute or the list option may have changed in this edit.
            case "save":
                // 自动填充合同属性配置的清单标题名称
                initContAttrEntry();
                break;
            default:
        }
    }
}
