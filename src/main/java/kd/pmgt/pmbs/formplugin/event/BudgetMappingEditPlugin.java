/*
 * Drives the budget mapping bill's edit form. A mapping dimension picked from form metadata
 * becomes the only type of the multi-class mapping value field, and each entry row pairs a budget
 * item with a value of that type. Lookup selections pass through beforeF7Select, which attaches
 * close callbacks, into closedCallBack, which fills the current row and inserts extra rows for
 * multi-selects. Replacing an existing dimension takes two steps: propertyChanged caches the old
 * key in the page cache and asks for confirmation, and confirmCallBack then either clears the
 * entry or restores the old dimension. A save is followed by submit and audit.
 */
package kd.pmgt.pmbs.formplugin.event;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;
import kd.pmgt.pmbs.formplugin.AbstractPmbsBillPlugin;

/**
 * 预算映射单编辑页
 */
public class BudgetMappingEditPlugin extends AbstractPmbsBillPlugin implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(BudgetMappingEditPlugin.class);

    /**
     * 切换映射维度缓存的key
     */
    private static final String PAGE_CACHE_MAPPING_DIM_ID = "mappingdimid";

    /**
     * Routes all three lookups to beforeF7Select; the null checks let the form open even when a
     * control is absent from the layout.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 映射维度
        BasedataEdit mappingDimEdit = this.getControl("mappingdim");
        if (mappingDimEdit != null) {
            mappingDimEdit.addBeforeF7SelectListener(this);
        }
        // 预算项
        BasedataEdit budgetItemEdit = this.getControl("budgetitem");
        if (budgetItemEdit != null) {
            budgetItemEdit.addBeforeF7SelectListener(this);
        }
        // 映射值
        ItemClassEdit itemClassEdit = this.getControl("mappingvalue");
        if (itemClassEdit != null) {
            itemClassEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {

        // The dimension must be applied before the rows are read, because setBudgetMappingType
        // gives the multi-class property its entity type; the loop below also uses the dimension's
        // number as the entity to load values from.
        DynamicObject newMappingDim = (DynamicObject) this.getModel().getValue("mappingdim");
        // 根据映射维度设置维度类型
        setBudgetMappingType(newMappingDim);
        this.getView().updateView("mappingdimtype");

        // 映射值是多类别基础资料，在这里转换
        DynamicObjectCollection budgetMappingEntities = this.getModel().getDataEntity(true).getDynamicObjectCollection("budgetmappingentry");
        // 由于多类别基础资料存储的是pkValue，所以这里要转换
        for (DynamicObject budgetMappingEntity : budgetMappingEntities) {
            // When the reference did not resolve, the value is loaded by its stored id from the
            // entity named by the dimension's number; such rows skip the name refresh and keep
            // their stored mappingname.
            DynamicObject mappingValue = budgetMappingEntity.getDynamicObject("mappingvalue");
            if (mappingValue == null) {
                long mappingValueId = budgetMappingEntity.getLong("mappingvalue_id");
                DynamicObject mappingValueObject = BusinessDataServiceHelper.loadSingle(mappingValueId, newMappingDim.getString("number"));
                budgetMappingEntity.set("mappingvalue", mappingValueObject);
                continue;
            }
            // Otherwise the value's display name, read through its type's name property, is copied
            // into the name column.
            budgetMappingEntity.set("mappingname", mappingValue.get(((BasedataEntityType) mappingValue.getDynamicObjectType()).getNameProperty()));
        }
        this.getView().updateView("budgetmappingentry");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Only bills already saved can be referenced by other bills, so new bills skip the lookup.
        boolean isFromDb = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
        if (isFromDb) {
            long pk = this.getModel().getDataEntity().getLong("id");
            // 已被项目预算映射单使用时，锁定映射维度
            QFilter mappingFilter = new QFilter("budgetmapping", "=", pk);
            // If any project budget mapping bill refers to this bill's id, the dimension is
            // locked, because changing it would empty the entry those bills point at.
            DynamicObject[] proBudgetMappingList = QueryDataServiceUtils.loadDyn("pmco_probudgetmapping", "id", new QFilter[]{mappingFilter});
            if (proBudgetMappingList.length > 0) {
                this.getView().setEnable(Boolean.FALSE, "mappingdim");
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        BillShowParameter billShowParameter = (BillShowParameter)((BillView)e.getSource()).getFormShowParameter();
        // View, submit and audit states skip the unsaved-changes prompt on close; other states
        // keep it.
        int billStatus = billShowParameter.getBillStatus().getValue();
        if ((billStatus == BillOperationStatus.VIEW.getValue()) || (billStatus == BillOperationStatus.SUBMIT.getValue())
                || (billStatus == BillOperationStatus.AUDIT.getValue())){
            e.setCheckDataChange(false);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        // Only the first entry of the change set is used for both the old and new value.
        ChangeData changeData = args.getChangeSet()[0];
        Object oldValue = changeData.getOldValue();
        Object newValue = changeData.getNewValue();
        switch (propName) {
            case "mappingdim":
                // 替换已有映射维度时需要用户确认
                if (oldValue != null) {
                    DynamicObject oldMappingDim = (DynamicObject) oldValue;
                    this.getPageCache().put(PAGE_CACHE_MAPPING_DIM_ID, oldMappingDim.getPkValue().toString());
                    this.getView().showConfirm(ResManager.loadKDString("切换映射维度会清空预算项映射分录，是否继续？", "BudgetMappingEditPlugin_0", "pmgt-pmbs-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("mappingdim", this));
                    break;
                }
                DynamicObject newMappingDim = (DynamicObject) newValue;
                changeMappingDim(newMappingDim);
                break;
            case "mappingvalue":
                // The name is written to the changed row.
                // 清空映射值时newValue为null
                if (newValue != null) {
                    DynamicObject baseData = (DynamicObject) newValue;
                    this.getModel().setValue("mappingname", baseData.getString(((BasedataEntityType) baseData.getDynamicObjectType()).getNameProperty()), changeData.getRowIndex());
                } else {
                    // On clearing, the value is set to null again and the name is cleared so the
                    // row keeps no stale name.
                    this.getModel().setValue("mappingvalue",null,changeData.getRowIndex());
                    this.getModel().setValue("mappingname",null,changeData.getRowIndex());
                }

                break;
            default:
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Action ids match the close callbacks attached in beforeF7Select.
        if ("mappingvalue".equals(e.getActionId())) {
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("budgetmappingentry");
            ListSelectedRowCollection list = (ListSelectedRowCollection) e.getReturnData();
            // Closing the lookup without a choice returns null or an empty list and leaves the row
            // untouched.
            if (list == null || list.isEmpty()) {
                return;
            }
            // 未配置多类别基础资料类型时，设置映射值会抛出空指针异常
            try{
                // Writing inside beginInit/endInit keeps propertyChanged from firing for these
                // values, so the name comes from the lookup row instead.
                getModel().beginInit();
                this.getModel().setValue("mappingvalue", list.get(0).getPrimaryKeyValue(), currentRowIndex);
                this.getModel().setValue("mappingname", list.get(0).getName(), currentRowIndex);
                getModel().endInit();
            }catch (NullPointerException exception){
                getModel().endInit();
                // The message asks the user to configure the multi-class type under the dimension
                // type field; the return means no extra rows are inserted.
                this.getView().showErrorNotification(ResManager.loadKDString("设置多类别基础资料缓存异常，请在“映射维度类型”字段下主动配置“多类别基础资料类型”。", "BudgetMappingEditPlugin_1", "pmgt-pmbs-formplugin", new Object[0]));
                logger.error(exception);
                return;
            }

            // The current row's budget item is read so every extra row created from a multi-select
            // carries the same budget item.
            DynamicObject rowEntity = this.getModel().getEntryRowEntity("budgetmappingentry", currentRowIndex);
            DynamicObject budgetItem = rowEntity.getDynamicObject("budgetitem");
            this.getModel().beginInit();
            // 根据用户的选择生成多行分录
            if (list.size() > 1) {
                // Extra selections go directly below: with current row 2 and three picks, row 2
                // takes the first, and new rows 3 and 4 take the second and third.
                for (int i = 1; i < list.size(); i++) {
                    int insertIndex = this.getModel().insertEntryRow("budgetmappingentry", currentRowIndex + i);
                    this.getModel().setValue("mappingvalue", list.get(i).getPrimaryKeyValue(), insertIndex);
                    this.getModel().setValue("mappingname", list.get(i).getName(),insertIndex);
                    if (budgetItem != null) {
                        this.getModel().setValue("budgetitem", budgetItem, insertIndex);
                    }
                }
            }
            this.getModel().endInit();
            this.getView().updateView("budgetmappingentry");

        } else if ("mappingdim".equals(e.getActionId()) && e.getReturnData() != null) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
            if (returnData == null || returnData.isEmpty()) {
                return;
            }
            ListSelectedRow selectedRow = returnData.get(0);
            // 同一映射维度只能存在一张预算映射单
            QFilter qFilter = new QFilter("mappingdim", "=", selectedRow.getPrimaryKeyValue());
            // Any stored budget mapping bill with the chosen dimension blocks the pick, and the
            // field keeps its previous value.
            DynamicObject auditBill = BusinessDataServiceHelper.loadSingle("pmbs_budgetmapping",
                    "id", new QFilter[]{qFilter});
            if (auditBill != null) {
                this.getView().showTipNotification(ResManager.loadKDString("请重新配置，映射维度和项目组合只能存在一条。", "BudgetMappingEditPlugin_2", "pmgt-pmbs-formplugin", new Object[0]));
                return;
            }
            // Setting the field here triggers propertyChanged, which applies the dimension or asks
            // for confirmation.
            this.getModel().setValue("mappingdim", selectedRow.getPrimaryKeyValue());
        } else if ("budgetitem".equals(e.getActionId())&& e.getReturnData() != null) {
            ListSelectedRowCollection list = (ListSelectedRowCollection) e.getReturnData();
            if (list == null || list.isEmpty()) {
                return;
            }
            // Loads the full budget items for all selected keys in one query so they can be
            // ordered by number.
            DynamicObject[] budgetItemList = QueryDataServiceUtils.
                    loadDyn(list.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray(), EntityMetadataCache.getDataEntityType("pmbs_budgetitem"));
            List<DynamicObject> dynamicObjectList = new ArrayList<>(Arrays.asList(budgetItemList));
            // Sorts by number with the default-locale Collator, so rows follow that order, not
            // selection order; picks B02 then A01 put A01 in the current row and B02 in the row
            // below.
            dynamicObjectList.sort((o1, o2) -> {
                Collator instance = Collator.getInstance();
                String source = o1.getString("number");
                String target = o2.getString("number");
                return instance.compare(source,target);
            });
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("budgetmappingentry");
            // 根据预算项返回值生成对应个数的分录
            this.getModel().setValue("budgetitem", dynamicObjectList.get(0).getPkValue(),currentRowIndex);
            // 根据用户的选择生成多行分录
            for (int i=1 ; i < dynamicObjectList.size() ; i++) {
                // Each further item goes into a new row inserted right after the previous one.
                int insertIndex = this.getModel().insertEntryRow("budgetmappingentry", currentRowIndex + i);
                this.getModel().setValue("budgetitem", dynamicObjectList.get(i).getPkValue(),insertIndex);
            }
        }
    }

    /**
     * Shared by a first-time pick and a confirmed replacement; the entry is always emptied because
     * existing values belong to the old dimension's type.
     */
    private void changeMappingDim(DynamicObject mappingDim) {
        // 切换映射维度：设置维度类型并清空分录
        if (mappingDim != null) {
            setBudgetMappingType(mappingDim);
        } else {
            // With no dimension, the type combo loses its items and its value is cleared.
            ItemClassTypeEdit typeEdit = this.getView().getControl("mappingdimtype");
            typeEdit.setComboItems(null);
            this.getModel().setValue("mappingdimtype", null);
        }
        // The collection is cleared directly, then both controls are refreshed so the grid and the
        // type field show the new state.
        DynamicObjectCollection budgetMappingEntities = this.getModel().getDataEntity(true).getDynamicObjectCollection("budgetmappingentry");
        budgetMappingEntities.clear();
        this.getView().updateView("mappingdimtype");
        this.getView().updateView("budgetmappingentry");
    }

    /**
     * 设置下拉框项
     */
    private void setBudgetMappingType(DynamicObject mappingDim) {
        // The combo gets a single item whose id and value are the dimension's key and whose
        // caption is its name, so the type field offers only this dimension; a null dimension
        // changes nothing.
        if (mappingDim != null) {
            ComboItem item = new ComboItem();
            String baseDataValue = String.valueOf(mappingDim.getPkValue());
            item.setId(baseDataValue);
            item.setCaption(new LocaleString(mappingDim.getString("name")));
            item.setValue(baseDataValue);
            ItemClassTypeEdit typeEdit = this.getView().getControl("mappingdimtype");
            typeEdit.setComboItems(Collections.singletonList(item));
            // The dimension's key is also used as the entity name for the metadata lookup; setting
            // that as the item type makes the mapping value field load records of that entity.
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType(mappingDim.getPkValue().toString());
            ((ItemClassTypeProp) this.getModel().getProperty("mappingdimtype")).setItemType(dt);
            // The item is selected last, after the combo and item type exist, so the field value
            // matches the only offered option.
            this.getModel().setValue("mappingdimtype", baseDataValue);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        switch (callBackId) {
            case "mappingdim":
                // On OK the new dimension is already in the model, so only the type and entry need
                // updating.
                if (MessageBoxResult.Yes.equals(result)) {
                    DynamicObject mappingDim = (DynamicObject) this.getModel().getValue("mappingdim");
                    changeMappingDim(mappingDim);
                    return;
                }
                // On cancel the cached old key is written back inside beginInit/endInit so the
                // restore does not raise another confirmation.
                String mappingDimId = this.getPageCache().get(PAGE_CACHE_MAPPING_DIM_ID);
                this.getModel().beginInit();
                this.getModel().setValue("mappingdim", mappingDimId);
                this.getView().updateView("mappingdim");
                this.getModel().endInit();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent args) {
        String key = args.getProperty().getName();
        switch (key) {
            case "mappingdim":
                // Only form metadata of the base data model type can be picked as a dimension; the
                // close callback sends the choice to closedCallBack, where the duplicate check
                // runs before the field is set.
                QFilter modelTypeFilter = new QFilter("modeltype", "=", "BaseFormModel");
                ListShowParameter parameter = (ListShowParameter) args.getFormShowParameter();
                parameter.getListFilterParameter().getQFilters().add(modelTypeFilter);
                parameter.setCloseCallBack(new CloseCallBack(this, "mappingdim"));
                break;
            case "mappingvalue":
                // 取出单据体的内容
                DynamicObjectCollection mappingEntry = this.getModel().getEntryEntity("budgetmappingentry");
                // 取出单据体里的所有映射值
                Set<Long> mappingValueIdSet = mappingEntry.stream()
                        // 映射值可能为空，跳过空行避免空指针
                        .filter(dyn -> (dyn.getDynamicObject("mappingvalue") != null))
                        .map(dyn -> (dyn.getDynamicObject("mappingvalue")).getLong("id"))
                        .collect(Collectors.toSet());
                // 开启多选，并按pkValue过滤掉分录中已选的映射值
                ((ListShowParameter) args.getFormShowParameter()).setMultiSelect(true);
                // Values already present in the entry are excluded from the list, so one value is
                // not mapped twice.
                QFilter selectedFilter = new QFilter("id", "not in", mappingValueIdSet);
                ListShowParameter parameter1 = (ListShowParameter) args.getFormShowParameter();
                parameter1.getListFilterParameter().getQFilters().add(selectedFilter);
                parameter1.setCloseCallBack(new CloseCallBack(this, "mappingvalue"));
                break;
            case "budgetitem":
                ListShowParameter parameter2 = (ListShowParameter) args.getFormShowParameter();
                // Only a close callback is attached; closedCallBack turns a multi-select into
                // several rows. No extra filter applies to budget items here.
                parameter2.setCloseCallBack(new CloseCallBack(this, "budgetitem"));
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 此处一般取单据的操作编码为操作的唯一标识
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        // After a successful save, the bill is submitted and then audited by its pk, in that
        // order; other operations are ignored.
        if (StringUtils.equals(operateKey, "save") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // 提交
            OperationServiceHelper.executeOperate("submit", this.getModel().getDataEntityType().getName(), new Object[]{this.getModel().getDataEntity(true).getPkValue()}, OperateOption.create());
            // 审核
            OperationServiceHelper.executeOperate("audit", this.getModel().getDataEntityType().getName(), new Object[]{this.getModel().getDataEntity(true).getPkValue()}, OperateOption.create());
        }
    }

}
