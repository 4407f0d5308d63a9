/*
 * Runs a registration screen that ties budget control to business bills: a left tree of clouds,
 * applications and bills stored in pmbs_structofbill, and two right-hand grids showing the budget
 * fields and budget operations registered for the focused bill in pmbs_bgcontrolbizreg. Clicking a
 * bill node reloads the grids through initRightTable. Modal pickers return through closedCallBack,
 * which writes the chosen values into the selected or current grid row. Edit mode is guarded by a
 * data mutex keyed on the bill node id, which is kept in the page cache. Saving writes the header,
 * the fields and the operations in one transaction and the operation business rules in a second
 * one.
 */
package kd.pmgt.pmbs.formplugin.event;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.botp.CRPlugin;
import kd.bos.entity.botp.plugin.ConvertRuleSetPlugInProxy;
import kd.bos.entity.botp.plugin.args.LoadFuncTypesEventArgs;
import kd.bos.entity.botp.runtime.ConvertFuncLoader;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.function.FunctionType;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.service.bizrule.OpBizRuleSupport;
import kd.pmgt.pmbs.business.service.budgetreg.OuterBillRegisterService;
import kd.pmgt.pmbs.common.enums.BudgetControlTargetEnum;
import kd.pmgt.pmbs.common.enums.budgetreg.BillFieldTypeEnum;
import kd.pmgt.pmbs.common.enums.budgetreg.EventBillTreeTypeEnum;
import kd.pmgt.pmbs.common.enums.budgetreg.IdentifyValueEnum;
import kd.pmgt.pmbs.common.tree.BillListUtil;
import kd.pmgt.pmbs.common.utils.FieldRegisterListHepler;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;
import kd.pmgt.pmbs.formplugin.AbstractPmbsFormPlugin;
import kd.pmgt.pmbs.formplugin.event.botp.BillTreeBuildParameter;
import kd.pmgt.pmbs.formplugin.event.botp.EntityParseHelper;

/**
 * Registers itself as the tree click listener in initialize, so treeNodeClick receives clicks on
 * the left tree while itemClick, click, closedCallBack and confirmCallBack receive toolbar,
 * button, dialog and confirm events.
 */
public class FieldRegisterList extends AbstractPmbsFormPlugin implements TreeNodeClickListener {
    private static final Log log = LogFactory.getLog(FieldRegisterList.class);
    /**
     * Page-cache key under which the whole left tree is stored as JSON by cacheLeftRoot;
     * getCacheLeftRoot deserializes it again on every lookup of the focused node.
     */
    private final static String leftTree = "lefttree";
    public static final String BILLLISTAP = "billlistap";
    public static final String BILLLISTAP1 = "billlistap1";
    private final static String treeviewap = "treeviewap";
    /**
     * Custom-parameter key sent to pmbs_eventfield to say whether a field or an operation is being
     * picked; openNewPage also reuses the returned value of this key as the close-callback id.
     */
    private final static String formtype = "formtype";

    /**
     * Source of the left tree; getUserBillTree is called again on every rebuild, refresh and
     * fallback lookup, so each call reflects the stored structure at that moment.
     */
    protected BillListUtil billListUtil = new BillListUtil();
    /**
     * These three values are compared with the "billType" entry of a node's data map to tell
     * application, bill and cloud nodes apart.
     */
    private String billType_application = EventBillTreeTypeEnum.APPLICATION.getNumber();
    private String billType_bill = EventBillTreeTypeEnum.BILL.getNumber();
    private String billType_cloud = EventBillTreeTypeEnum.CLOUD.getNumber();

    private static final String BTN_ADD = "btnadd";
    private static final String BTN_DELETE = "btndelete";
    private static final String BAR_ADD = "baradd";
    private static final String BAR_EDIT = "baredit";
    private static final String BAR_DELETE = "bardelete";
    private static final String BAR_SAVE = "barsave";
    private static final String BAR_REFRESH = "barrefresh";
    private static final String BAR_EXIT = "barexit";

    /**
     * Page-cache key holding the id of the bill node whose mutex this page took in requireLock;
     * releaseLock reads it to know what to release.
     */
    private static final String CACHE_CURRENT_LOCKED_SYMBOL = "currentlockedsymbol";

    /**
     * Built lazily by getRuleSetPlugInProxy and then reused for the lifetime of this plugin
     * instance, even if another bill is focused later.
     */
    private ConvertRuleSetPlugInProxy ruleSetPlugInProxy;

    @Override
    public void initialize() {
        // The tree control and the toolbar must have listeners before any click arrives, so both
        // are attached here rather than in a later lifecycle step.
        super.initialize();
        TreeView leftTree = this.getView().getControl(treeviewap);
        leftTree.addTreeNodeClickListener(this);
        Toolbar toolbar = this.getControl("toolbarap");
        toolbar.addItemClickListener(this);
        // 绑定监听
        this.addClickListeners(BTN_ADD, BTN_DELETE);
    }

    @Override
    public void registerListener(EventObject e) {
        // The text edits below open dialogs from their buttons; each one is optional in the
        // layout, hence the null checks, and every button click is routed to click() under the
        // control's key.
        super.registerListener(e);
        // 修改源字段名脚本
        TextEdit sourceFieldNameEdit = this.getView().getControl("sourcefieldname");
        if (sourceFieldNameEdit != null) {
            sourceFieldNameEdit.addButtonClickListener(this);
        }
        // 操作事件脚本
        TextEdit bizOpNameEdit = this.getView().getControl("bizopname");
        if (bizOpNameEdit != null) {
            bizOpNameEdit.addButtonClickListener(this);
        }
        // 条件公式翻译
        TextEdit formulaTranslationEdit = this.getView().getControl("formulatranslation");
        if (formulaTranslationEdit != null) {
            formulaTranslationEdit.addButtonClickListener(this);
        }
        // 事件字段公式脚本
        TextEdit fieldFormulaTranslationEdit = this.getView().getControl("fieldformulatranslation");
        if(fieldFormulaTranslationEdit != null){
            fieldFormulaTranslationEdit.addButtonClickListener(this);
        }
        // 预算字段默认值
        TextEdit defaultEdit = this.getView().getControl("defaultvaluetranslation");
        if(defaultEdit != null){
            defaultEdit.addButtonClickListener(this);
        }


    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Order matters here: the tree is built first so that a node is focused, then the grids
        // are filled for the first bill, and finally edit mode is switched off, which also
        // releases any lock recorded in the page cache.
        super.afterCreateNewData(e);

        // 初始化左侧树形表
        this.initLeftTree(null);

        // 右侧表格
        TreeNode leftNode = this.billListUtil.getUserBillTree();
        TreeNode firstNode = BillListUtil.getFirstBillNode(leftNode);
        // With no bill anywhere in the user's tree, the grids stay empty and edit mode is not
        // touched.
        if (firstNode == null) {
            return;
        }
        initRightTable(firstNode.getId());
        // 设置单元格锁定
        this.editRightTable(Boolean.FALSE);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        // Toolbar item keys are matched against the BAR_ constants; any other key falls through
        // the switch and does nothing.
        String key = evt.getItemKey();

        switch (key) {

            case BAR_ADD:
                // Adding a row on the toolbar opens the same field picker as the button on the
                // source field name cell.
                this.updateSourceFieldName();
                break;
            case BAR_DELETE:
                Tab tab = this.getControl("tabap");
                // The grid whose selection gets checked depends on the active tab: "field" means
                // budgetcontrolentry, any other tab means budgetopentity.
                String currentTab = tab.getCurrentTab();
                String tabModel = "budgetcontrolentry";
                if (!"field".equals(currentTab)) {
                    tabModel = "budgetopentity";
                }
                EntryGrid entryGrid = this.getView().getControl(tabModel);
                TreeNode currentLeftNode = this.getCurrentLefTreeNode();
                int[] selectRows = entryGrid.getSelectRows();
                // A missing bill is reported before an empty selection, so with neither present
                // the user only sees the "select a bill" tip.
                if (currentLeftNode == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择单据。", "FieldRegisterList_0", "pmgt-pmbs-formplugin"));
                } else if (selectRows == null || selectRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择字段。", "FieldRegisterList_1", "pmgt-pmbs-formplugin"));
                } else {
                    ConfirmCallBackListener callBack = new ConfirmCallBackListener("bardelete", this);
                    this.getView().showConfirm(
                            ResManager.loadKDString("是否删除选择的单据注册字段或者操作？", "FieldRegisterList_2", "pmgt-pmbs-formplugin"),
                            MessageBoxOptions.YesNo, callBack);
                }
                break;
            case BAR_REFRESH:
                this.barRefresh();
                break;
            case BAR_EXIT:
                this.getView().close();
                break;
            case BAR_SAVE:
                Object controlTarget = this.getModel().getValue("controltarget");
                // Save is refused by an exception when no control target is chosen, which leaves
                // edit mode and the lock as they were.
                if (controlTarget == null || StringUtils.isEmpty(((String) controlTarget))) {
                    throw new KDBizException(ResManager.loadKDString("请选择控制目标。", "FieldRegisterList_3", "pmgt-pmbs-formplugin"));
                }
                // 保存
                this.editRightTable(Boolean.FALSE);
                this.barSave();
                // The tree is rebuilt with focus kept on the node being saved, and then that node
                // is clicked so the grids reload from what was just stored.
                this.initLeftTree(this.getCurrentLefTreeNode());
                this.clickLeftTreeNode(this.getCurrentLefTreeNode());
                break;
            case BAR_EDIT:
                // 编辑
                this.editRightTable(Boolean.TRUE);
                break;
        }
    }

    private boolean requireLock(String billFormId) {
        // A blank id is rejected before the mutex is touched, so this exception is not wrapped by
        // the catch block below.
        if (StringUtils.isEmpty(billFormId)) {
            throw new KDBizException(ResManager.loadKDString("锁对象不能为空。", "FieldRegisterList_4", "pmgt-pmbs-formplugin"));
        }
        String groupId = "pmbs";
        String entityNumber = "pmbs_structofbill";
        // Requests the mutex on the bill node id in group pmbs for entity pmbs_structofbill under
        // the baredit operation; a refusal leads to an error notification built from the lock
        // holder's details and a false return.
        try (DataMutex dataMutex = DataMutex.create()) {
            boolean require = dataMutex.require(billFormId, groupId, entityNumber, BAR_EDIT, false);
            if (!require) {
                String errMessage;
                Map<String, String> lockInfo = dataMutex.getLockInfo(billFormId, groupId, entityNumber);
                if (lockInfo != null) {
                    // The lock info must carry a numeric "userid"; the value -1 is shown as guest,
                    // and any other id is resolved to a name through the cached bos_user record,
                    // leaving the name null when no record is found.
                    long userId = Long.parseLong(lockInfo.get("userid"));
                    String client = lockInfo.get("client");
                    String user = null;
                    if (userId == -1) {
                        user = "guest";
                    } else {
                        DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
                        if (userObj != null) {
                            user = userObj.getString("name");
                        }
                    }
                    // A known client type picks a device-specific wording in getClientDescription;
                    // without one the generic "someone is editing" message is used.
                    if (StringUtils.isNotBlank(client)) {
                        errMessage = this.getClientDescription(user, client);
                    } else {
                        errMessage = String.format(
                                ResManager.loadKDStringExt("%s正在编辑该记录，请稍后再试或联系系统管理员。", "FieldRegisterList_5", "pmgt-pmbs-formplugin"),
                                user);
                    }
                } else {
                    // No lock info at all means the holder cannot be named, so a generic locked
                    // message is shown.
                    errMessage = ResManager.loadKDStringExt("该对象被锁定，请稍后再试，或联系系统管理员。", "FieldRegisterList_6", "pmgt-pmbs-formplugin");
                }
                this.getView().showErrorNotification(errMessage);
                return false;
            }
        } catch (Exception e) {
            // Any failure while talking to the mutex, including a parse error on the user id, is
            // wrapped as a KDException with code MUTEX_REQUIRE_ERROR and the original message.
            ErrorCode ec = new ErrorCode("MUTEX_REQUIRE_ERROR", String
                    .format(ResManager.loadKDString("申请互斥锁出错；错误信息：%s。", "FieldRegisterList_7", "pmgt-pmbs-formplugin"), e.getMessage()));
            throw new KDException(e, ec);
        }
        // Reached only after the mutex was granted; recording the id lets releaseLock and
        // pageRelease release exactly this lock later.
        this.getPageCache().put(CACHE_CURRENT_LOCKED_SYMBOL, billFormId);
        return true;
    }

    private void releaseLock() {
        // With no recorded lock id there is nothing to release, so the mutex service is not
        // called.
        String lockedNodeId = this.getPageCache().get(CACHE_CURRENT_LOCKED_SYMBOL);
        if (StringUtils.isEmpty(lockedNodeId)) {
            return;
        }
        String groupId = "pmbs";
        String entityNumber = "pmbs_structofbill";
        try (DataMutex dataMutex = DataMutex.create()) {
            // The release call is made only when require on the same id, group, entity and
            // operation returns true.
            boolean require = dataMutex.require(lockedNodeId, groupId, entityNumber, BAR_EDIT, false);
            if (require) {
                dataMutex.release(lockedNodeId, entityNumber, BAR_EDIT);
            }
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("MUTEX_REQUIRE_ERROR",
                    String.format(ResManager.loadKDString("释放数据对象互斥锁出错，错误信息：%s。", "FieldRegisterList_8", "pmgt-pmbs-formplugin"), e.getMessage())));
        }
    }

    private String getClientDescription(String user, String clientType) {
        // Maps the lock holder's client type to a message: "web" uses the PC wording, "mobile" the
        // mobile wording, "batch" and "MQ" the background-task wording, and any other value falls
        // back to the PC wording under the same resource key.
        if ("web".equals(clientType)) {
            return String.format(
                    ResManager.loadKDStringExt("%s正在PC端编辑该记录，请稍后再试或联系系统管理员。", "FieldRegisterList_9", "pmgt-pmbs-formplugin"), user);
        } else if ("mobile".equals(clientType)) {
            return String.format(
                    ResManager.loadKDStringExt("%s正在移动端编辑该记录，请稍后再试或联系系统管理员。", "FieldRegisterList_10", "pmgt-pmbs-formplugin"), user);
        } else if ("batch".equals(clientType) || "MQ".equals(clientType)) {
            return String.format(
                    ResManager.loadKDStringExt("%s正在后台任务编辑该记录，请稍后再试或联系系统管理员。", "FieldRegisterList_11", "pmgt-pmbs-formplugin"),
                    user);
        } else {
            return String.format(
                    ResManager.loadKDStringExt("%s正在PC端编辑该记录，请稍后再试或联系系统管理员。", "FieldRegisterList_9", "pmgt-pmbs-formplugin"), user);
        }
    }

    /**
     * 编辑右侧表格单元
     *
     * @param enable
     */
    private void editRightTable(boolean enable) {
        // Without a focused node nothing changes. Entering edit mode needs the lock first, so a
        // refused lock leaves the grids disabled; leaving edit mode always releases the recorded
        // lock before disabling.
        TreeNode currentLefTreeNode = this.getCurrentLefTreeNode();
        if (currentLefTreeNode == null) {
            return;
        }
        // 并发锁
        if (enable && this.requireLock(currentLefTreeNode.getId())) {
            this.doEditRightTable(true);
        }
        if (!enable) {
            this.releaseLock();
            this.doEditRightTable(false);
        }
    }

    private void doEditRightTable(Boolean enable) {
        // Toggles the grids, the condition fields and the message fields together; Save is enabled
        // exactly when editing and Edit exactly when not, so the two buttons are never both
        // active.
        this.getView().setEnable(enable,
                new String[]{"budgetcontrolentry", "budgetopentity", "formulatranslation", "controltarget", "initstatus"});
        this.getView().setEnable(enable, new String[]{BAR_SAVE});
        this.getView().setEnable(!enable, new String[]{BAR_EDIT});
        this.getView().setEnable(enable, new String[]{"enablecustommsg", "occupyweektext", "occupystrongtext", "usageweektext", "usagestrongtext", "treeviewmessage"});
        // The current edit flag is stored as the text "true" or "false" in the page cache under
        // cacheenablemodifymsg.
        this.getPageCache().put("cacheenablemodifymsg", String.valueOf(enable));
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // Releasing here keeps a lock taken in edit mode from outliving the page when it is closed
        // without saving.
        this.releaseLock();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propertyName = e.getProperty().getName();
        // Only the first entry of the change set is examined, so for a batch change the other rows
        // are ignored.
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (propertyName) {
            case "sourcefieldname":
                // Clearing the source field name also clears the field number and the entry-field
                // flag of the changed row in the field grid.
                if (StringUtils.isBlank(newValue)) {
                    this.getModel().setValue("sourcefieldnumber", null, rowIndex);
                    this.getModel().setValue("isentryfield", null, rowIndex);
                }
                break;
            case "bizopname":
                // Clearing the operation name clears the operation number of the changed row in
                // the operation grid.
                if (StringUtils.isBlank(newValue)) {
                    this.getModel().setValue("bizopnumber", null, rowIndex);
                }
                break;
            case "budgetmapping":
                // A budget mapping is only kept on the row whose dimension is BUDGET; on any other
                // row the value just entered is set back to null.
                DynamicObjectCollection budgetControlEntities = this.getModel().getDataEntity(true)
                        .getDynamicObjectCollection("budgetcontrolentry");
                DynamicObject budgedtControlEntity = budgetControlEntities.get(rowIndex);
                String budgetControlDimNum = budgedtControlEntity.getString("budgetcontroldimnum");
                if(!StringUtils.equals(budgetControlDimNum, BillFieldTypeEnum.BUDGET.getNumber())){
                    this.getModel().setValue("budgetmapping",null,rowIndex);
                }
                break;
            case "defaultvaluetranslation":
                // The default value is stored as a CRFormula JSON. For AMOUNT the typed text
                // becomes both expression and translation, and an empty entry becomes "0"; typing
                // 100 stores a formula whose expression and translation are both "100".
                int row = this.getModel().getEntryCurrentRowIndex("budgetcontrolentry");
                String dimnum = getModel().getValue("budgetcontroldimnum",row).toString();
                if(dimnum.equals(BillFieldTypeEnum.AMOUNT.getNumber())){
                    CRFormula formula = new CRFormula();
                    String amount = newValue == null ? BigDecimal.ZERO.toString() : newValue.toString();
                    formula.setExpression(amount);
                    formula.setExprTran(amount);
                    String json = SerializationUtils.toJsonString(formula);
                    getModel().setValue("defaultvalue",json,row);
                }
                // For PERIOD, a blank translation drops the stored default; a non-blank one is
                // left to the period picker callback that sets both values.
                if(dimnum.equals(BillFieldTypeEnum.PERIOD.getNumber())){
                    if(newValue == null || StringUtils.isEmpty(newValue.toString())){
                        getModel().setValue("defaultvalue",null,row);
                    }
                }
                break;
            case "controltarget":
                // A cleared control target leaves the field names unchanged.
                if (newValue == null) {
                    break;
                }
                DynamicObjectCollection budgetFieldEntries = this.getModel().getDataEntity(true)
                        .getDynamicObjectCollection("budgetcontrolentry");
                // Only PERIOD rows are relabelled: under BUDGETUSE or BUDGETOCCUPYANDUSE the name
                // gets one trailing asterisk, added only if none is present, and under any other
                // target every asterisk is removed, so "Period" becomes "Period*" and back.
                for (DynamicObject budgetField: budgetFieldEntries) {
                    BillFieldTypeEnum type = BillFieldTypeEnum.getEnumByNumber(budgetField.getString("budgetcontroldimnum"));
                    if(StringUtils.equals(type.getNumber(),BillFieldTypeEnum.PERIOD.getNumber())){
                        String billFieldTypeEnumName = budgetField.getString("budgetcontroldimname");
                        if(StringUtils.equals(newValue.toString(), BudgetControlTargetEnum.BUDGETUSE.getValue()) ||
                                StringUtils.equals(newValue.toString(), BudgetControlTargetEnum.BUDGETOCCUPYANDUSE.getValue())){
                            if(!billFieldTypeEnumName.contains("*")){
                                billFieldTypeEnumName = billFieldTypeEnumName + "*";
                            }
                        } else{
                            billFieldTypeEnumName = billFieldTypeEnumName.replace("*", "");
                        }
                        budgetField.set("budgetcontroldimname",billFieldTypeEnumName);
                    }
                }
                // The rows were changed on the data entity directly rather than through setValue,
                // so the grid is redrawn explicitly.
                this.getView().updateView("budgetcontrolentry");
                break;
            case "enablecustommsg": {
                // Switching custom messages on fills each of the four texts that is still empty
                // with a default template; a text that already holds non-blank content is kept,
                // and switching off changes no text.
                if (newValue != null && ((Boolean) newValue)) {
                    if(this.getModel().getValue("occupystrongtext") == null || StringUtil.isBlank(this.getModel().getValue("occupystrongtext").toString())){
                        // The strong occupy text is the blocking message and carries the
                        // {ProjectName}, {BudgetItemName} and {ExceedOccupancyAmount}
                        // placeholders, which are inserted literally by String.format.
                        this.getModel().setValue("occupystrongtext",
                                String.format(ResManager.loadKDString("项目云中“%1$s”项目的“%2$s”预算项已超预算占用限额%3$s元，系统限制不允许提交。","FieldRegisterList_35","pmgt-pmbs-formplugin"),
                                        "{ProjectName}", "{BudgetItemName}", "{ExceedOccupancyAmount}"
                                ));
                    }
                    if(this.getModel().getValue("occupyweektext") == null || StringUtil.isBlank(this.getModel().getValue("occupyweektext").toString())){
                        // The weak occupy text is the warning variant and carries
                        // {ExceedOccupancyReminderAmount} as its amount placeholder.
                        this.getModel().setValue("occupyweektext",
                                String.format(ResManager.loadKDString("项目云中“%1$s”项目的“%2$s”预算项已超预警占用限额%3$s元，可能存在预算风险，请确认是否继续？","FieldRegisterList_36","pmgt-pmbs-formplugin"),
                                        "{ProjectName}", "{BudgetItemName}", "{ExceedOccupancyReminderAmount}"
                                ));
                    }
                    if(this.getModel().getValue("usageweektext") == null || StringUtil.isBlank(this.getModel().getValue("usageweektext").toString())){
                        // The weak usage text is the warning for usage and carries
                        // {ExceedUsageReminderAmount}.
                        this.getModel().setValue("usageweektext",
                                String.format(ResManager.loadKDString("项目云中“%1$s”项目的“%2$s”预算项已超预警使用限额%3$s元，可能存在预算风险，请确认是否继续？","FieldRegisterList_37","pmgt-pmbs-formplugin"),
                                        "{ProjectName}", "{BudgetItemName}", "{ExceedUsageReminderAmount}"

                                ));
                    }
                    if(this.getModel().getValue("usagestrongtext") == null || StringUtil.isBlank(this.getModel().getValue("usagestrongtext").toString())){
                        // The strong usage text is the blocking message for usage and carries
                        // {ExceedUsageAmount}.
                        this.getModel().setValue("usagestrongtext" ,
                                String.format(ResManager.loadKDString("项目云中“%1$s”项目的“%2$s”预算项已超预算使用限额%3$s元，系统限制不允许提交。","FieldRegisterList_38","pmgt-pmbs-formplugin"),
                                        "{ProjectName}", "{BudgetItemName}", "{ExceedUsageAmount}"
                                ));
                    }
                }
            }
                break;
        }

    }

    private void barSave() {
        //1. 将基础配置的信息保存
        try (TXHandle h = TX.required()) {
            try {

                DynamicObjectCollection budgetOperationEntries = this.getModel().getDataEntity(true)
                        .getDynamicObjectCollection("budgetopentity");
                // The operation check runs before any write, so anything it throws aborts the
                // block before updateCondition saves the header.
                FieldRegisterListHepler.checkBudgetOperation(budgetOperationEntries);
                this.updateCondition();
                FieldRegisterListHepler.updateBudgetField(this.getModel());
                FieldRegisterListHepler.updateBudgetOperation(budgetOperationEntries);
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        }
        //2. 将单据操作的信息保存
        try (TXHandle h = TX.required()) {
            try {
                this.updateOpBizRuleSet();
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "FieldRegisterList_12", "pmgt-pmbs-formplugin"));
    }

    private void clickLeftTreeNode(TreeNode node) {
        // Asks the tree control to click the node, addressed by its parent id and id; a null node
        // does nothing.
        TreeView treeView = this.getControl(treeviewap);
        if (node != null) {
            treeView.treeNodeClick(node.getParentid(), node.getId());
        }
    }

    private void updateOpBizRuleSet() {
        // The bill is taken from the first operation row's opbill, so an empty grid or a row
        // without a bill skips the lookup below and passes the grid to the rule update unchanged.
        DynamicObjectCollection budgetOperationEntries = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("budgetopentity");
        String bizBillNumber = "";
        String bizBillId = "";
        if (budgetOperationEntries.size() > 0) {
            DynamicObject budgetOperation = budgetOperationEntries.get(0);
            DynamicObject opBill = budgetOperation.getDynamicObject("opbill");
            if (opBill != null) {
                bizBillNumber = opBill.getString("number");
                bizBillId = opBill.getPkValue().toString();
            }

        }
        if (StringUtils.isNotBlank(bizBillNumber) && StringUtils.isNotBlank(bizBillId)) {
            List<String> opList = new ArrayList<>(6);
            opList.add(BillFieldTypeEnum.TAKE_OPERATION.getNumber());
            opList.add(BillFieldTypeEnum.EXEC_OPERATION.getNumber());
            opList.add(BillFieldTypeEnum.RETURN_OPERATION.getNumber());
            opList.add(BillFieldTypeEnum.CLEAR_OPERATION.getNumber());
            opList.add(BillFieldTypeEnum.TAKEANDEXEC_OPERATION.getNumber());
            opList.add(BillFieldTypeEnum.RETURNANDCLEAR_OPERATION.getNumber());

            // Finds operation registrations of the six operation types that name the same bill
            // number in fieldtable but belong to a different bizunitid, so rules for the same bill
            // registered under other units are also refreshed.
            QFilter qFilter = new QFilter("fieldtable", "=", bizBillNumber);
            qFilter.and("bizunitid", "!=", Long.parseLong(bizBillId));
            qFilter.and("type", "in", opList);

            DynamicObject[] BgControlBizRegs = QueryDataServiceUtils.loadDyn("pmbs_bgcontrolbizreg", "id", new QFilter[]{qFilter});
            // The first query reads only ids; the registrations are then loaded in full by primary
            // key so that number and type are available.
            if (BgControlBizRegs.length > 0) {
                List<Object> controlIds = Arrays.stream(BgControlBizRegs).map(DataEntityBase::getPkValue).collect(Collectors.toList());
                BgControlBizRegs = QueryDataServiceUtils.loadDyn(controlIds.toArray(), EntityMetadataCache
                        .getDataEntityType("pmbs_bgcontrolbizreg"));
            }

            DynamicObject structOfBill = BusinessDataServiceHelper.loadSingle(bizBillId, "pmbs_structofbill");
            DynamicObjectType dt = budgetOperationEntries.getDynamicObjectType();
            // Each foreign registration becomes an extra row with this bill, its number and its
            // type; the rows are added to the model's own collection before the rule update reads
            // it.
            for (DynamicObject BgControlBizReg : BgControlBizRegs) {
                DynamicObject budgetOperation = new DynamicObject(dt);
                budgetOperation.set("opbill", structOfBill);
                if (StringUtils.isNotBlank(BgControlBizReg.getString("number"))) {
                    budgetOperation.set("bizopnumber", BgControlBizReg.getString("number"));
                }
                if (StringUtils.isNotBlank(BgControlBizReg.getString("type"))) {
                    budgetOperation.set("budgetopactionnum", BgControlBizReg.getString("type"));
                }
                budgetOperationEntries.add(budgetOperation);
            }
        }
        OpBizRuleSupport opBizRuleSupport = new OpBizRuleSupport(budgetOperationEntries);
        opBizRuleSupport.updateOpBizRule();
    }

    /**
     * 删除当前单据已注册操作对应的业务规则
     */
    private void deleteOpBizRuleSet() {
        // Rule keys come from the distinct non-blank budgetopactionnum values of the grid rows,
        // and the entity number from the focused node's data, so this must run while the grid
        // still shows the bill being deleted.
        DynamicObjectCollection budgetOperationEntries = this.getModel().getEntryEntity("budgetopentity");
        OpBizRuleSupport opBizRuleSupport = new OpBizRuleSupport(budgetOperationEntries);
        TreeNode treeNode = this.getCurrentLefTreeNode();
        if (treeNode != null) {
            Object data = treeNode.getData();
            if (data != null) {
                String entityNumber = ((HashMap) data).get("number").toString();
                Set<String> opKeySet = budgetOperationEntries.stream().filter(o -> (StringUtils.isNotBlank(o.getString("budgetopactionnum"))))
                        .map(o -> o.getString("budgetopactionnum")).collect(Collectors.toSet());
                opBizRuleSupport.deleteOpBizRule(entityNumber, opKeySet);
            }
        }
    }

    private void updateCondition() {
        // The header values are read from the model before the node check; without a focused node
        // nothing is saved.
        Object formulaJsonValue = this.getModel().getValue("formulajson");
        Object controlTarget = this.getModel().getValue("controltarget");
        Object controlInitStatus = this.getModel().getValue("initstatus");
        Object enableCustomMsg = this.getModel().getValue("enablecustommsg");
        Object occupyWeekText = this.getModel().getValue("occupyweektext");
        Object occupyStrongText = this.getModel().getValue("occupystrongtext");
        Object usageWeekText = this.getModel().getValue("usageweektext");
        Object usageStrongText = this.getModel().getValue("usagestrongtext");
        TreeNode currentLefTreeNode = this.getCurrentLefTreeNode();
        if (currentLefTreeNode == null) {
            return;
        }
        // The pmbs_structofbill record of the focused node is loaded fresh, overwritten with the
        // condition, target, status and message settings, and saved at once.
        DynamicObject structOfBill = BusinessDataServiceHelper.loadSingle(currentLefTreeNode.getId(), "pmbs_structofbill");
        structOfBill.set("formulajson", formulaJsonValue);
        structOfBill.set("controltarget", controlTarget);
        structOfBill.set("initstatus", controlInitStatus);
        structOfBill.set("enablecustommsg", enableCustomMsg);
        structOfBill.set("occupyweektext", occupyWeekText);
        structOfBill.set("occupystrongtext", occupyStrongText);
        structOfBill.set("usageweektext", usageWeekText);
        structOfBill.set("usagestrongtext", usageStrongText);
        SaveServiceHelper.save(new DynamicObject[]{structOfBill});
    }

    protected Object getNodeProperty(String key, TreeNode rightNode) {
        Object data = rightNode.getData();
        Map<String, Object> nodeData = (Map) data;
        // Node data keys may be stored in either case, so the exact key is tried first and the
        // upper-cased one second; "formulajson" falls back to "FORMULAJSON".
        return nodeData.get(key) != null ? nodeData.get(key) : nodeData.get(key.toUpperCase());
    }

    /**
     * 点击左侧树节点触发
     *
     * @param evt
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // The grids are filled for the clicked node id, but the bill check reads the type of the
        // focused node; for any node that is not a bill both grids are emptied and redrawn.
        Object currentNodeId = evt.getNodeId();
        TreeNode currentLefTreeNode = this.getCurrentLefTreeNode();
        if (currentLefTreeNode == null) {
            return;
        }
        Map<String, String> nodeData = (Map) currentLefTreeNode.getData();
        if (StringUtils.equals(nodeData.get("billType"), this.billType_bill)) {
            this.initRightTable(currentNodeId.toString());
            this.getView().getControl("barsave");
        } else {
            this.getModel().getDataEntity(true).getDynamicObjectCollection("budgetcontrolentry").clear();
            this.getModel().getDataEntity(true).getDynamicObjectCollection("budgetopentity").clear();
            this.getView().updateView("budgetcontrolentry");
            this.getView().updateView("budgetopentity");
        }
    }

    private void initRightTable(String treeNodeId) {
        // 查预算字段单据注册
        List<String> filedList = new ArrayList<>(6);
        filedList.add(BillFieldTypeEnum.PROJECT.getNumber());
        filedList.add(BillFieldTypeEnum.BUDGETTYPE.getNumber());
        filedList.add(BillFieldTypeEnum.BUDGET.getNumber());
        filedList.add(BillFieldTypeEnum.PERIOD.getNumber());
        filedList.add(BillFieldTypeEnum.CURRENCY.getNumber());
        filedList.add(BillFieldTypeEnum.AMOUNT.getNumber());
        QFilter fieldFilter = new QFilter("bizunitid", "=", Long.parseLong(treeNodeId));
        fieldFilter.and("type", "in", filedList);
        // Loaded in two steps: the first query with an empty selection only yields primary keys,
        // then the full registrations are loaded by those keys.
        DynamicObject[] fieldRegData = QueryDataServiceUtils.loadDyn("pmbs_bgcontrolbizreg", "", fieldFilter.toArray());
        Object[] fieldObjects = Arrays.stream(fieldRegData).map(DataEntityBase::getPkValue).toArray();
        fieldRegData = QueryDataServiceUtils.loadDyn(fieldObjects, EntityMetadataCache.getDataEntityType
                ("pmbs_bgcontrolbizreg"));
        // 查操作注册
        List<String> opList = new ArrayList<>(6);
        opList.add(BillFieldTypeEnum.TAKE_OPERATION.getNumber());
        opList.add(BillFieldTypeEnum.EXEC_OPERATION.getNumber());
        opList.add(BillFieldTypeEnum.RETURN_OPERATION.getNumber());
        opList.add(BillFieldTypeEnum.CLEAR_OPERATION.getNumber());
        opList.add(BillFieldTypeEnum.TAKEANDEXEC_OPERATION.getNumber());
        opList.add(BillFieldTypeEnum.RETURNANDCLEAR_OPERATION.getNumber());
        Long id = Long.parseLong(treeNodeId);
        // The bill record supplies the number used to match operation registrations by fieldtable,
        // together with bizunitid and the six operation types.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, EntityMetadataCache.getDataEntityType
                ("pmbs_structofbill"));
        QFilter opFilter =  new QFilter("fieldtable", "=", bill.getString("number"));
        opFilter.and("type", "in", opList);
        opFilter.and("bizunitid", "=", id);
        DynamicObject[] opRegData = QueryDataServiceUtils.loadDyn("pmbs_bgcontrolbizreg", "", opFilter.toArray());
        Object[] opObjects = Arrays.stream(opRegData).map(DataEntityBase::getPkValue).toArray();
        opRegData = QueryDataServiceUtils.loadDyn(opObjects, EntityMetadataCache.getDataEntityType
                ("pmbs_bgcontrolbizreg"));

        // The header goes first because initBudgetFieldTable reads controltarget from the model to
        // decide which names get an asterisk.
        this.initCondition();
        this.initBudgetFieldTable(fieldRegData);
        this.initBudgetOperationTable(opRegData);
        this.initMsgView(bill);

    }

    private void initMsgView(DynamicObject bill) {
        // enablecustommsg is set before the four texts, so any defaults filled in by the change
        // handler are then replaced by the stored texts.
        this.getModel().setValue("enablecustommsg",bill.get("enablecustommsg"));
        this.getModel().setValue("occupyweektext",bill.get("occupyweektext"));
        this.getModel().setValue("occupystrongtext",bill.get("occupystrongtext"));
        this.getModel().setValue("usageweektext",bill.get("usageweektext"));
        this.getModel().setValue("usagestrongtext",bill.get("usagestrongtext"));
    }

    private void initCondition() {
        // Reads the header settings from the cached tree node's data rather than from the
        // database; receiveFormula fills or clears the condition formula fields from the stored
        // JSON.
        TreeNode currentLefTreeNode = this.getCurrentLefTreeNode();
        if (currentLefTreeNode == null) {
            return;
        }
        // 初始化公式
        Object formulaJson = this.getNodeProperty("formulajson", currentLefTreeNode);
        this.receiveFormula(formulaJson.toString(), "formulatranslation");

        Object controlTarget = this.getNodeProperty("controltarget", currentLefTreeNode);
        Object initStatus = this.getNodeProperty("initstatus", currentLefTreeNode);
        // Setting the values through the model and then redrawing both fields makes the header
        // show the focused bill's settings.
        this.getModel().setValue("controltarget", controlTarget);
        this.getModel().setValue("initstatus", initStatus);
        this.getView().updateView("controltarget");
        this.getView().updateView("initstatus");
    }

    private void initBudgetOperationTable(DynamicObject[] bdControlBizRegData) {
        DynamicObjectCollection bgOperationEntries = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("budgetopentity");
        // The grid is emptied before the node check, so with no focused node the grid stays empty
        // and is not redrawn.
        bgOperationEntries.clear();
        TreeNode currentNode = this.getCurrentLefTreeNode();
        if (null == currentNode) {
            return;
        }
        Map<String, String> nodeData = (Map<String, String>) currentNode.getData();
        String bizUnitId = nodeData.get("id");
        String bizSystemId = currentNode.getParentid();
        // The parent node is loaded as the application and the node itself as the bill; both are
        // put on every row.
        DynamicObject application = BusinessDataServiceHelper.loadSingle(bizSystemId, "pmbs_structofbill");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(bizUnitId, "pmbs_structofbill");
        // One row per operation type, whether registered or not; the first registration of the
        // same type fills the row's key, name and number, and types without one keep those fields
        // empty.
        for (BillFieldTypeEnum billFieldTypeEnum : BillFieldTypeEnum.getEnumsByType("operation")) {
            DynamicObject bgOperationEntry = bgOperationEntries.addNew();
            bgOperationEntry.set("budgetopaction", billFieldTypeEnum.getName());
            bgOperationEntry.set("budgetopactionnum", billFieldTypeEnum.getNumber());
            bgOperationEntry.set("opapplication", application);
            bgOperationEntry.set("opbill", bill);
            for (DynamicObject bdControlBizReg : bdControlBizRegData) {
                if (!StringUtils.equals(bdControlBizReg.getString("type"), billFieldTypeEnum.getNumber())) {
                    continue;
                }
                bgOperationEntry.set("budgetoppk", bdControlBizReg.getPkValue());
                bgOperationEntry.set("bizopname", bdControlBizReg.getString("name"));
                bgOperationEntry.set("bizopnumber", bdControlBizReg.getString("number"));
                break;
            }
        }
        this.getView().updateView("budgetopentity");
    }

    private void initBudgetFieldTable(DynamicObject[] bdControlBizRegData) {
        // Builds one row per field type that ignoreFieldType keeps, filling it from the matching
        // registration when one exists.
        DynamicObjectCollection bgFieldEntries = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("budgetcontrolentry");
        bgFieldEntries.clear();
        TreeNode currentNode = this.getCurrentLefTreeNode();
        if (null == currentNode) {
            return;
        }
        Map<String, String> nodeData = (Map<String, String>) currentNode.getData();
        String bizUnitId = nodeData.get("id");
        String bizSystemId = currentNode.getParentid();
        DynamicObject application = BusinessDataServiceHelper.loadSingle(bizSystemId, "pmbs_structofbill");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(bizUnitId, "pmbs_structofbill");
        // Read from the data entity, which initCondition has just set for this node.
        String controlTarget = this.getModel().getDataEntity().getString("controltarget");
        for (BillFieldTypeEnum billFieldTypeEnum : BillFieldTypeEnum.getEnumsByType("field")) {
            if (this.ignoreFieldType(billFieldTypeEnum)) {
                continue;
            }
            DynamicObject bgFieldEntry = bgFieldEntries.addNew();
            String billFieldTypeEnumName = billFieldTypeEnum.getName();
            // A type marked necessary gets an asterisk; PERIOD also gets one when the control
            // target is BUDGETUSE or BUDGETOCCUPYANDUSE, matching the propertyChanged handler for
            // controltarget.
            if (billFieldTypeEnum.isNecessary()){
                billFieldTypeEnumName = billFieldTypeEnum.getName() + "*";
            }
            if(StringUtils.equals(controlTarget,BudgetControlTargetEnum.BUDGETUSE.getValue()) ||
                    StringUtils.equals(controlTarget,BudgetControlTargetEnum.BUDGETOCCUPYANDUSE.getValue())){
                if(StringUtils.equals(billFieldTypeEnum.getNumber(),BillFieldTypeEnum.PERIOD.getNumber())){
                    billFieldTypeEnumName = billFieldTypeEnum.getName() + "*";
                }
            }
            bgFieldEntry.set("budgetcontroldimname", billFieldTypeEnumName);
            bgFieldEntry.set("budgetcontroldimnum", billFieldTypeEnum.getNumber());
            bgFieldEntry.set("application", application);
            bgFieldEntry.set("bill", bill);
            // Rows start at version 2; a matching registration replaces it with its stored
            // version.
            bgFieldEntry.set("version", BigDecimal.valueOf(2L));

            // BUDGETTYPE rows default to CONSTANT and all other rows to SOURCEBILLFIELD; a
            // registration with a blank identify falls back to SOURCEBILLFIELD even on a
            // BUDGETTYPE row.
            String defaultIdentify = IdentifyValueEnum.SOURCEBILLFIELD.getValue();
            if (billFieldTypeEnum.getNumber().equalsIgnoreCase(BillFieldTypeEnum.BUDGETTYPE.getNumber())) {
                defaultIdentify = IdentifyValueEnum.CONSTANT.getValue();
            }
            bgFieldEntry.set("identify", defaultIdentify);

            // Only the first registration whose type equals this dimension is used, because the
            // loop breaks after it.
            for (DynamicObject bdControlBizReg : bdControlBizRegData) {
                if (!StringUtils.equals(bdControlBizReg.getString("type"), billFieldTypeEnum.getNumber())) {
                    continue;
                }
                bgFieldEntry.set("budgetcontrolpk", bdControlBizReg.getPkValue());
                bgFieldEntry.set("sourcefieldname", bdControlBizReg.getString("name"));
                bgFieldEntry.set("sourcefieldnumber", bdControlBizReg.getString("number"));
                bgFieldEntry.set("budgetmapping",bdControlBizReg.getDynamicObject("budgetmapping"));
                bgFieldEntry.set("isentryfield", bdControlBizReg.getBoolean("isentryfield"));
                bgFieldEntry.set("version", bdControlBizReg.getBigDecimal("version"));
                bgFieldEntry.set("valuemodel", bdControlBizReg.getString("valuemodel"));

                String identity = bdControlBizReg.getString("identify");
                bgFieldEntry.set("identify", StringUtils.isBlank(identity) ? IdentifyValueEnum.SOURCEBILLFIELD.getValue() : identity);

                // The stored field formula is kept as JSON, and its translation is rebuilt with
                // tranExpression so the captions follow the current bill's field tree.
                String formulaJson = bdControlBizReg.getString("fieldformula");
                if (StringUtils.isNotBlank(formulaJson)) {
                    CRFormula formula = SerializationUtils.fromJsonString(formulaJson, CRFormula.class);
                    bgFieldEntry.set("fieldformula", formulaJson);
                    String exprTran = this.tranExpression(formula.getExpression(), "fieldformulatranslation");
                    bgFieldEntry.set("fieldformulatranslation", exprTran);
                }
                // The default translation starts as the stored exprTran and is then refined by the
                // expression: IN and OUT get localized labels, and for CURRENCY and BUDGET a
                // numeric id is resolved to the record's current-locale name when that record
                // exists.
                String defaultValueJson = bdControlBizReg.getString("defaultvalue");
                if(StringUtils.isNotBlank(defaultValueJson)){
                    CRFormula defaultValueFormula = SerializationUtils.fromJsonString(defaultValueJson,CRFormula.class);
                    bgFieldEntry.set("defaultvalue",defaultValueJson);
                    bgFieldEntry.set("defaultvaluetranslation",defaultValueFormula.getExprTran());
                    String expression = defaultValueFormula.getExpression();
                    if(expression != null){
                        if("IN".equals(expression)){
                            bgFieldEntry.set("defaultvaluetranslation",ResManager.loadKDString("收入","FieldRegisterList_33","pmgt-pmbs-formplugin"));
                        }else if("OUT".equals(expression)){
                            bgFieldEntry.set("defaultvaluetranslation", ResManager.loadKDString("支出","FieldRegisterList_32","pmgt-pmbs-formplugin"));
                        }else if("CURRENCY".equals(billFieldTypeEnum.getNumber())){
                            // For CURRENCY and BUDGET the expression must parse as a long id; an
                            // empty localized name keeps the stored translation.
                            if(QueryServiceHelper.exists("bd_currency",Long.parseLong(expression))){
                                DynamicObject currency =  BusinessDataServiceHelper.loadSingle(Long.parseLong(expression),"bd_currency");
                                if(currency != null){
                                    String name = ((OrmLocaleValue) currency.get("name")).getLocaleValue();
                                    if(StringUtils.isNotEmpty(name))  bgFieldEntry.set("defaultvaluetranslation",name);
                                }
                            }
                        }else if("BUDGET".equals(billFieldTypeEnum.getNumber())){
                            if(QueryServiceHelper.exists("pmbs_budgetitem",Long.parseLong(expression))){
                                DynamicObject budgetItem = BusinessDataServiceHelper.loadSingle(Long.parseLong(expression),"pmbs_budgetitem");
                                if(budgetItem != null){
                                    String name = ((OrmLocaleValue) budgetItem.get("name")).getLocaleValue();
                                    if(StringUtils.isNotEmpty(name)) bgFieldEntry.set("defaultvaluetranslation",name);
                                }
                            }
                        }
                    }
                }
                break;
            }
            // When the bill has any registrations, a row whose version is null is set to 0; with
            // no registrations every row keeps version 2.
            if (bdControlBizRegData.length > 0) {
                if(bgFieldEntry.getBigDecimal("version") == null){
                    bgFieldEntry.set("version", BigDecimal.valueOf(0L));
                }
            }
        }
        this.getView().updateView("budgetcontrolentry");
    }

    /**
     * 过滤字段
     *
     * @param billFieldTypeEnum
     * @return
     */
    protected boolean ignoreFieldType(BillFieldTypeEnum billFieldTypeEnum) {
        // Eight field types never appear as grid rows. Being protected, a subclass can override
        // this to change which rows are shown.
        return Arrays.asList(BillFieldTypeEnum.BILL_NO, BillFieldTypeEnum.BILL_NAME, BillFieldTypeEnum.CREATOR,
                BillFieldTypeEnum.CREATE_TIME, BillFieldTypeEnum.AUDITOR, BillFieldTypeEnum.AUDIT_TIME,
                BillFieldTypeEnum.CONTRACT, BillFieldTypeEnum.ENTRYID).contains(billFieldTypeEnum);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // Routes button clicks by the clicked control's key, both the add and delete buttons and
        // the buttons on the text edits registered in registerListener.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BTN_ADD:
                this.btnAdd();
                break;
            case BTN_DELETE:
                // The actual deletion happens in confirmCallBack only after the user answers Yes,
                // so this branch only checks for a focused node and asks.
                TreeNode currentNode = this.getCurrentLefTreeNode();
                if (currentNode == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择一个左树节点。", "FieldRegisterList_21", "pmgt-pmbs-formplugin"));
                } else {
                    ConfirmCallBackListener callBack = new ConfirmCallBackListener(BTN_DELETE, this);
                    this.getView().showConfirm(
                            ResManager.loadKDString("是否删除选择的单据注册信息？", "FieldRegisterList_22", "pmgt-pmbs-formplugin"),
                            MessageBoxOptions.YesNo,
                            callBack);
                }
                break;
            case "sourcefieldname":
                this.updateSourceFieldName();
                break;
            case "bizopname":
                this.updateBizOperation();
                break;
            case "formulatranslation":
                // 条件公式脚本
                String formula = (String) this.getModel().getValue("formulajson");
                if (StringUtils.isBlank(formula)) {
                    CRFormula crFormula = new CRFormula();
                    formula = SerializationUtils.toJsonString(crFormula);
                }
                // The field tree is built from the focused bill's entity with its primary key
                // included, then serialized for the botp_formula dialog; the result returns to
                // closedCallBack under formulatranslation.
                MainEntityType sourceMainType = this.getSrcMainType();
                BillTreeBuildParameter parameter = new BillTreeBuildParameter(sourceMainType);
                parameter.setIncludePKField(true);
                TreeNode billTreeNode = EntityParseHelper.buildBillTreeNodes(parameter, "formulatranslation");
                String billNodeJson = SerializationUtils.toJsonString(billTreeNode);
                this.showFormulaForm(formula, sourceMainType.getName(), billNodeJson, "formulatranslation");

                break;
            case "fieldformulatranslation":
                // 事件字段脚本
                String formulaField = (String) this.getModel().getValue("fieldformula");
                if (StringUtils.isBlank(formulaField)) {
                    CRFormula crFormula = new CRFormula();
                    formulaField = SerializationUtils.toJsonString(crFormula);
                }
                MainEntityType sourceMainType2 = this.getSrcMainType();
                BillTreeBuildParameter parameter2 = new BillTreeBuildParameter(sourceMainType2);
                parameter2.setIncludePKField(true);
                TreeNode billTreeNode2 = EntityParseHelper.buildBillTreeNodes(parameter2, "fieldformulatranslation");
                String billNodeJson2 = SerializationUtils.toJsonString(billTreeNode2);
                this.showFormulaForm(formulaField, sourceMainType2.getName(), billNodeJson2, "fieldformulatranslation");
                break;
            case "defaultvaluetranslation":
                //获取当前预算控制字段
                int row = this.getModel().getEntryCurrentRowIndex("budgetcontrolentry");
                Object value = this.getModel().getValue("budgetcontroldimnum",row);
                if(BillFieldTypeEnum.BUDGETTYPE.getNumber().equals(value.toString())){
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("pmbs_budgettype");
                    // Each picker uses its own callback id so that closedCallBack can build the
                    // matching default value for the current row.
                    showParameter.setCloseCallBack(new CloseCallBack(this, "defaultvalue_budgettype"));
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    this.getView().showForm(showParameter);
                }else if(BillFieldTypeEnum.PROJECT.getNumber().equals(value.toString())){
                    BasedataEntityType dt = (BasedataEntityType)EntityMetadataCache.getDataEntityType("bd_project");
                    ListShowParameter para = ShowFormHelper.createShowListForm(dt.getName(),false);
                    para.setCloseCallBack(new CloseCallBack(this, "defaultvalue_project"));
                    QFilter filter = new QFilter("enable","=","1");
                    para.getListFilterParameter().getQFilters().add(filter);
                    this.getView().showForm(para);
                }else if(BillFieldTypeEnum.BUDGET.getNumber().equals(value.toString())){
                    BasedataEntityType dt = (BasedataEntityType)EntityMetadataCache.getDataEntityType("pmbs_budgetitem");
                    ListShowParameter para = ShowFormHelper.createShowListForm(dt.getName(),false);
                    para.setCloseCallBack(new CloseCallBack(this, "defaultvalue_budget"));
                    QFilter filter = new QFilter("enable","=","1");
                    para.getListFilterParameter().getQFilters().add(filter);
                    this.getView().showForm(para);
                }else if(BillFieldTypeEnum.PERIOD.getNumber().equals(value.toString())){
                    BasedataEntityType dt = (BasedataEntityType)EntityMetadataCache.getDataEntityType("bd_period");
                    ListShowParameter para = ShowFormHelper.createShowListForm(dt.getName(),false);
                    para.setCloseCallBack(new CloseCallBack(this, "defaultvalue_period"));
                    this.getView().showForm(para);
                }else if(BillFieldTypeEnum.CURRENCY.getNumber().equals(value.toString())){
                    BasedataEntityType dt = (BasedataEntityType)EntityMetadataCache.getDataEntityType("bd_currency");
                    ListShowParameter para = ShowFormHelper.createShowListForm(dt.getName(),false);
                    para.setCloseCallBack(new CloseCallBack(this, "defaultvalue_currency"));
                    this.getView().showForm(para);
                }
                break;
        }
    }

    public MainEntityType getSrcMainType() {
        TreeNode currentLefTreeNode = this.getCurrentLefTreeNode();
        // The entity number comes from the focused node's "number" entry; a number without
        // metadata is rejected with a business exception before the entity type is looked up.
        String srcEntityNumber = (String) this.getNodeProperty("number", currentLefTreeNode);
        boolean isMeta = MetadataDao.checkNumber(srcEntityNumber);
        if (!isMeta) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("number为%1$s的元数据不存在。", "FieldRegisterList_23", "pmgt-pmbs-formplugin"),
                    srcEntityNumber));
        }
        return EntityMetadataCache.getDataEntityType(srcEntityNumber);
    }

    private void showFormulaForm(String formulaJson, String entityNumber, String fieldNodes, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_formula");
        // The dialog receives the formula JSON, the entity number, the serialized field tree and
        // the function list; the callback id equals sourceCtrlKey, so receiveFormula knows which
        // formula came back.
        showParameter.getCustomParams().put("formula", formulaJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        String funcsXML = this.getFuncsXML(this, sourceCtrlKey);
        showParameter.getCustomParams().put("functiontypes", funcsXML);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    public String getFuncsXML(AbstractFormPlugin plugin, String sourceCtrlKey) {
        // Starts from the common functions. Only for the condition formula are the business-cloud
        // function groups added, and of the cloud function types only GetSrcEntityNumber.
        FunctionTypes functionTypes = FunctionTypes.getCommonFuncs();
        if (StringUtils.equals("formulatranslation", sourceCtrlKey)) {
            FunctionTypes cloudFunc = ConvertFuncLoader.loadBizCloudFuncTypes();
            functionTypes.getFunctionGroups().addAll(cloudFunc.getFunctionGroups());
            List<FunctionType> functionTypesList = cloudFunc.getFunctionTypes();
            if (!functionTypesList.isEmpty()) {
                Optional<FunctionType> first = functionTypesList.stream()
                        .filter(o -> (StringUtils.equals(o.getId(), "GetSrcEntityNumber"))).findFirst();
                first.ifPresent(functionType -> functionTypes.getFunctionTypes().add(functionType));
            }
        }
        LoadFuncTypesEventArgs args = new LoadFuncTypesEventArgs(functionTypes);
        // Conversion-rule plugins get a chance to change the function list before it is serialized
        // to XML and cached under "functiontypes" in the given plugin's page cache.
        this.getRuleSetPlugInProxy().fireLoadFuncTypes(args);
        String funcsXML = FunctionTypes.serializeToXML(args.getFuncTypes());
        plugin.getPageCache().put("functiontypes", funcsXML);
        return funcsXML;
    }

    public ConvertRuleSetPlugInProxy getRuleSetPlugInProxy() {
        // Once built, the same proxy is returned on every call.
        if (ruleSetPlugInProxy != null) {
            return ruleSetPlugInProxy;
        }
        BillEntityType srcMainType = null;
        BillEntityType tgtMainType = null;

        List<CRPlugin> plugins = new ArrayList<>();

        String srcEntityNumber = getSrcMainType().getName();
        if (StringUtils.isNotBlank(srcEntityNumber)) {
            // The entity is cast to BillEntityType, so the focused node must refer to a bill
            // entity; conversion-rule plugins from its link set are collected when a link set
            // exists.
            srcMainType = (BillEntityType) EntityMetadataCache.getDataEntityType(srcEntityNumber);
            LinkSetElement srcLinkSet = ConvertMetaServiceHelper.loadLinkSet(srcEntityNumber);
            if (srcLinkSet != null) {
                if (srcLinkSet.getConvRulePlugIns() != null) {
                    plugins.addAll(srcLinkSet.getConvRulePlugIns());
                }
            }
        }
        String tgtEntityNumber = getSrcMainType().getName();
        if (StringUtils.isNotBlank(tgtEntityNumber)) {
            tgtMainType = (BillEntityType) EntityMetadataCache.getDataEntityType(tgtEntityNumber);
            LinkSetElement tgtLinkSet = ConvertMetaServiceHelper.loadLinkSet(tgtEntityNumber);
            if (tgtLinkSet != null && tgtLinkSet.getConvRulePlugIns() != null) {
                plugins.addAll(tgtLinkSet.getConvRulePlugIns());
            }
        }
        // The proxy is cached on the instance and given the entity types as its context before it
        // is returned.
        this.ruleSetPlugInProxy = new ConvertRuleSetPlugInProxy(plugins);
        this.ruleSetPlugInProxy.setContext(srcMainType, tgtMainType);
        return this.ruleSetPlugInProxy;
    }

    private void updateBizOperation() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pmbs_eventfield");
        TreeNode leftClickNode = getCurrentLefTreeNode();
        if (leftClickNode == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择一个左树节点。", "FieldRegisterList_21", "pmgt-pmbs-formplugin"));

        } else {
            Map<String, Object> customs = new HashMap<>(16);
            String bizSystemId = null;
            String bizUnitId = null;
            // The node is read back from its stored record: an application node passes only its
            // own id as application, a bill node passes its id as bill and its parent as
            // application, and any other type passes both as null.
            DynamicObject biz = billListUtil.queryFieldTableByID(Long.valueOf(leftClickNode.getId()));
            String billType = biz.getString("billtype");
            if (billType_application.equals(billType)) {
                bizSystemId = biz.getString("id");
            } else if (billType_bill.equals(billType)) {
                bizUnitId = biz.getString("id");
                bizSystemId = biz.getString("parent");
            }
            customs.put("application", bizSystemId);
            customs.put("bill", bizUnitId);
            // The picker opens in operation mode and returns to closedCallBack under the
            // "operation" id.
            customs.put(formtype, "operation");
            //添加自定义参数
            showParameter.setCustomParams(customs);
            CloseCallBack closeCallBack = new CloseCallBack(this, "operation");
            showParameter.setCloseCallBack(closeCallBack);
            //设置弹窗样式
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption(ResManager.loadKDString("单据操作注册", "FieldRegisterList_24", "pmgt-pmbs-formplugin"));
            //显示弹窗
            this.getView().showForm(showParameter);
        }
    }

    private TreeNode getCurrentLefTreeNode() {
        TreeView treeView = this.getControl(treeviewap);
        // The focused node is looked up in the cached tree, searching up to depth 10; with no
        // focus the first bill of a freshly built user tree is returned, or null when that tree is
        // null.
        String nodeId = treeView.getTreeState().getFocusNodeId();
        if (nodeId != null) {
            TreeNode leftTree = this.getCacheLeftRoot();
            return leftTree.getTreeNode(nodeId, 10);
        }
        TreeNode leftNode = this.billListUtil.getUserBillTree();
        if (leftNode == null) {
            return null;
        }
        return BillListUtil.getFirstBillNode(leftNode);
    }

    private void btnAdd() {
        TreeNode currentNode = this.getCurrentLefTreeNode();
        if (currentNode == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一个左树节点。", "FieldRegisterList_21", "pmgt-pmbs-formplugin"));
        } else {
            // 判断是否外部单据
            Map<String, String> nodeData = (Map<String, String>) currentNode.getData();
            // Only nodes that are not marked as coming from outside, with isFromOuter missing or
            // "false", open the inside-bill picker; other nodes do nothing.
            if (nodeData.get("isFromOuter") == null || nodeData.get("isFromOuter").equals("false")) {
                this.showAddInsideBillForm();
            }
        }
    }

    private boolean checkNodeIsBill(TreeNode node) {
        // True only for a node whose data marks it as a bill; null nodes and nodes without data
        // are false.
        if (node == null || node.getData() == null){
            return false;
        }
        Map<String, String> nodeData = (Map<String, String>) node.getData();
        String billType = nodeData.get("billType");
        if (billType != null && billType.equals(billType_bill)) {
            return true;
        }
        return false;
    }

    private void showAddInsideBillForm() {
        // Opens pmbs_addinsidebill as a modal 1200 by 650 list; the selected rows come back to
        // addInsideBill through the "addInsideBill" callback.
        ListShowParameter formShowParameter = ShowFormHelper.createShowListForm("pmbs_addinsidebill", true);
        CloseCallBack closeCallBack = new CloseCallBack(this, "addInsideBill");
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.setCaption(ResManager.loadKDString("内部系统控制单据注册", "FieldRegisterList_25", "pmgt-pmbs-formplugin"));
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setHeight("650");
        css.setWidth("1200");
        formShowParameter.getOpenStyle().setInlineStyleCss(css);
        Map<String, Object> customParams = new HashMap<>(10);
        customParams.put("showExt", "false");
        customParams.put("showFormBillByMenuOrder", "false");
        formShowParameter.setCustomParams(customParams);
        this.getView().showForm(formShowParameter);
    }

    private void btnDelete() {
        TreeNode currentNode = this.getCurrentLefTreeNode();
        if (currentNode == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一个左树节点。", "FieldRegisterList_21", "pmgt-pmbs-formplugin"));
        } else {
            String currentNodeId = currentNode.getId();
            // Collects the pmbs_structofbill ids to delete according to the node type, then
            // deletes them all in one transaction.
            String billTreeType = this.getBillTypeOfNode(currentNode);
            List<String> deleteIds = new ArrayList<>(16);
            // For an application node the list holds its bills, then the parent cloud if this
            // application is its only child and the parent is not the root, then the application
            // itself; under cloud C with bills B1 and B2 this yields B1, B2, C and the
            // application.
            if (this.billType_application.equals(billTreeType)) {
                deleteIds.add(currentNodeId);
                deleteIds = this.getBillIdByApplication(deleteIds);
                // 判断上级单据大类的子节点是否只剩下当前
                String parentId = currentNode.getParentid();
                TreeNode root = this.getCacheLeftRoot();
                TreeNode parentNode = root.getTreeNode(parentId, 4);
                if (parentNode != null && this.checkParentHaveOneChild(parentNode.getId(), currentNodeId)
                        && !EventBillTreeTypeEnum.ROOT.getNumber().equals(this.getBillTypeOfNode(parentNode))) {
                    deleteIds.add(parentNode.getId());
                }
                deleteIds.add(currentNodeId);
            } else if (this.billType_bill.equals(billTreeType)) {
                // A bill with any prefab registration is refused; otherwise its registrations are
                // deleted by bill number before the structure records are removed.
                Object number = ((HashMap) currentNode.getData()).get("number");
                QFilter qFilter = new QFilter("bizunitid", "=", Long.parseLong(currentNodeId));
                QFilter isPreFab = new QFilter("isprefab", "=", "1");
                //删除系统预置的单据无法删除
                DynamicObjectCollection fields = QueryServiceHelper.query("pmbs_bgcontrolbizreg", "id",
                        new QFilter[]{qFilter, isPreFab});
                if(!fields.isEmpty()){
                    this.getView().showTipNotification(
                            ResManager.loadKDString("该单据为预制数据不能删除。", "FieldRegisterList_26", "pmgt-pmbs-formplugin"));
                    return;
                }
                //先删除单据拥有的字段注册
                if(ownUnitField(currentNodeId)){
                    QFilter numberFilter = new QFilter("fieldtable", "=", number);
                    DeleteServiceHelper.delete("pmbs_bgcontrolbizreg", numberFilter.toArray());
                }
                String parentId = currentNode.getParentid();
                // When the bill is its application's only child the application goes too, and so
                // does the cloud above it if the application was the cloud's only child and the
                // cloud is not the root.
                if (this.checkParentHaveOneChild(parentId, currentNodeId)) {
                    deleteIds.add(parentId);
                    TreeNode root = this.getCacheLeftRoot();
                    TreeNode parentNode = root.getTreeNode(parentId, 4);
                    // 判断上级单据 云的子节点是否只剩下当前单据 应用
                    TreeNode pParentNode = root.getTreeNode(parentNode.getParentid(), 4);
                    if (pParentNode != null && this.checkParentHaveOneChild(pParentNode.getId(), parentId)
                            && !EventBillTreeTypeEnum.ROOT.getNumber().equals(this.getBillTypeOfNode(pParentNode))) {
                        deleteIds.add(pParentNode.getId());
                    }
                }
                deleteIds.add(currentNodeId);
            } else if (EventBillTreeTypeEnum.ROOT.getNumber().equals(billTreeType)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("根节点不能删除。", "FieldRegisterList_27", "pmgt-pmbs-formplugin"));
            } else if (this.billType_cloud.equals(billTreeType)) {
                // A cloud is refused when any registration points at one of its applications;
                // otherwise its applications, the cloud and all their bills are deleted.
                List<String> applicationIds = getApplicationByCloud(currentNode.getId());
                if (checkCloudFields(applicationIds)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("应用下单据拥有字段的单据不能删除。", "FieldRegisterList_28", "pmgt-pmbs-formplugin"));
                    return;
                }
                List<String> billIds = getBillIdByApplication(applicationIds);
                applicationIds.add(currentNode.getId());
                applicationIds.addAll(billIds);
                deleteIds.addAll(applicationIds);
            }
            if (!deleteIds.isEmpty()) {
                // The bill's operation rules go first, while the grid still shows it. All ids must
                // parse as longs. After a successful delete the tree is rebuilt with
                // focus on the first bill; any failure is rolled back and reported as a business
                // exception with the cause's message.
                try (TXHandle th = TX.required()) {
                    try {
                        this.deleteOpBizRuleSet();
                        List<Long> collect = deleteIds.stream().map(Long::parseLong).collect(Collectors.toList());
                        DeleteServiceHelper.delete("pmbs_structofbill", new QFilter[]{new QFilter("id", "in", collect)});
                        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "FieldRegisterList_29", "pmgt-pmbs-formplugin"));
                        this.initLeftTree(null);
                    } catch (Exception e) {
                        th.markRollback();
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("删除失败：%s。", "FieldRegisterList_30", "pmgt-pmbs-formplugin"), e.getMessage()));
                    }
                }
            }
        }
    }

    /**
     * 判断单据是否有字段注册
     *
     * @param bizUnitId
     * @return
     */
    private boolean ownUnitField(String bizUnitId) {
        // True when at least one registration in pmbs_bgcontrolbizreg has this bill node as its
        // bizunitid.
        QFilter qFilter = new QFilter("bizunitid", "=", Long.parseLong(bizUnitId));
        DynamicObjectCollection fields = QueryServiceHelper.query("pmbs_bgcontrolbizreg", "id",
                new QFilter[]{qFilter});
        if (fields == null || fields.isEmpty()) {
            return false;

        }
        return true;
    }

    private String getBillTypeOfNode(TreeNode node) {
        String billType = null;
        // Returns null for a node without data, which matches none of the type branches in
        // btnDelete.
        Map<String, String> nodeData = (Map<String, String>) node.getData();
        if (nodeData != null) {
            billType = nodeData.get("billType");
        }
        return billType;
    }

    private boolean checkParentHaveOneChild(String parentId, String childId) {
        // Reads at most three child ids, stopping once more than two are seen; it returns true
        // when there are no children or the only child is childId, so children [X] with childId X
        // give true and [X, Y] give false.
        List<String> childIds = new ArrayList<>(16);
        QFilter parentFilter = new QFilter("parent", "=", Long.parseLong(parentId));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("checkParentHaveOneChild", "pmbs_structofbill", "id",
                new QFilter[]{parentFilter}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String id = row.getString("id");
                childIds.add(id);
                if (childIds.size() > 2) {
                    break;
                }
            }
        }
        if (childIds.isEmpty()) {
            return true;
        }
        if (childIds.size() == 1 && childId.equals(childIds.get(0))) {
            return true;
        }
        return false;
    }

    private List<String> getApplicationByCloud(String cloudId) {
        // Returns the ids of all direct children of the cloud node, which are its applications.
        List<String> applicationIds = new ArrayList<>(16);
        QFilter parentFilter = new QFilter("parent", "=", Long.parseLong(cloudId));
        try (DataSet applications = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmbs_structofbill", "id",
                new QFilter[]{parentFilter}, null)) {
            while (applications.hasNext()) {
                Row row = applications.next();
                applicationIds.add(row.getString("id"));
            }
        }
        return applicationIds;
    }

    private List<String> getBillIdByApplication(List<String> applicationIds) {
        // Returns the ids of all records whose parent is one of the given applications; every id
        // must parse as a long.
        List<String> billIds = new ArrayList<>(16);
        QFilter parentFilter = new QFilter("parent", "in", applicationIds.stream().map(Long::parseLong).toArray());
        try (DataSet bills = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmbs_structofbill", "id",
                new QFilter[]{parentFilter}, null)) {
            while (bills.hasNext()) {
                Row row = bills.next();
                billIds.add(row.getString("id"));
            }
        }
        return billIds;
    }

    private boolean checkCloudFields(List<String> applicationIds) {
        // An empty application list means nothing can be registered under it, so false is returned
        // without a query.
        if (!applicationIds.isEmpty()) {
            QFilter bizSystemIdFilter = new QFilter("bizsystemid", "in",
                    applicationIds.stream().map(Long::parseLong).toArray());
            return QueryServiceHelper.exists("pmbs_bgcontrolbizreg", new QFilter[]{bizSystemIdFilter});
        }
        return false;
    }

    /**
     * 修改源字段名脚本
     */
    private void updateSourceFieldName() {
        // Only a bill node opens the field picker; it receives the parent as application, the node
        // id as bill, the isFromOuter flag and field mode, and returns under the "field" callback
        // id.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pmbs_eventfield");
        TreeNode currentNode = this.getCurrentLefTreeNode();
        if (currentNode != null && this.checkNodeIsBill(currentNode)) {
            // right open MODAl form
            Map<String, Object> customs = new HashMap<>(16);
            Map<String, String> nodeData = (Map<String, String>) currentNode.getData();
            String isFromOuter = nodeData.get("isFromOuter");
            String bizUnitId = nodeData.get("id");
            String bizSystemId = currentNode.getParentid();
            customs.put("application", bizSystemId);
            customs.put("bill", bizUnitId);
            customs.put("isFromOuter", isFromOuter);
            customs.put(formtype, "field");
            //添加自定义参数
            showParameter.setCustomParams(customs);
            CloseCallBack fieldCloseCallBack = new CloseCallBack(this, "field");
            showParameter.setCloseCallBack(fieldCloseCallBack);
            //设置弹窗样式
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            //显示弹窗
            this.getView().showForm(showParameter);
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择一个单据。", "FieldRegisterList_31", "pmgt-pmbs-formplugin"));
        }
    }

    private void barRefresh() {
        // Rebuilds the tree with focus on the first bill, reloads the grids for that bill and
        // leaves edit mode, which releases the lock recorded in the page cache.
        this.initLeftTree(null);
        TreeNode leftNode = this.billListUtil.getUserBillTree();
        TreeNode firstNode = BillListUtil.getFirstBillNode(leftNode);
        if (firstNode == null) {
            return;
        }
        initRightTable(firstNode.getId());
        // 设置单元格锁定
        this.editRightTable(Boolean.FALSE);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "addInsideBill":
                // 内部系统单据注录回调事件
                Object backData = closedCallBackEvent.getReturnData();
                // Only an exact ListSelectedRowCollection is handled; the focused node is clicked
                // afterwards in either case so the grids reload.
                if (backData != null && backData.getClass().equals(ListSelectedRowCollection.class)) {
                    this.addInsideBill((ListSelectedRowCollection) backData);
                }
                this.clickLeftTreeNode(this.getCurrentLefTreeNode());
                break;
            case "field":
                Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
                // 是否另起页面注录
                if (returnData != null && returnData.get("opennewpage") != null && ((boolean) returnData.get("opennewpage"))) {
                    this.openNewPage(returnData);
                }
                //切换到预算字段注册
                Tab tab = this.getControl("tabap");
                // The field tab is activated before the row is written so that the edited grid is
                // visible.
                tab.activeTab("field");
                this.buildRightTable(returnData);
                break;
            case "operation":
                returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
                if (returnData != null && returnData.get("opennewpage") != null && ((boolean) returnData.get("opennewpage"))) {
                    this.openNewPage(returnData);
                }
                //切换到操作注册
                tab = this.getControl("tabap");
                tab.activeTab("operation");
                this.buildRightTable(returnData);
                break;
            case "formulatranslation":
                this.receiveFormula(closedCallBackEvent.getReturnData(), actionId);
                break;
            case "fieldformulatranslation":
                this.receiveFormula(closedCallBackEvent.getReturnData(),actionId);
                break;
            // The budget type picker returns a plain string; OUT and IN get a localized
            // translation in both the formula and the grid, and any other string is stored as the
            // expression while the grid translation stays unchanged.
            case "defaultvalue_budgettype":
                backData = closedCallBackEvent.getReturnData();
                if (backData instanceof String) {
                    String budgetType = backData.toString();
                    CRFormula formula = new CRFormula();
                    formula.setExpression(budgetType);
                    if("OUT".equals(backData.toString())){
                        formula.setExprTran(ResManager.loadKDString("支出","FieldRegisterList_32","pmgt-pmbs-formplugin"));
                    } else if("IN".equals(backData.toString())){
                        formula.setExprTran(ResManager.loadKDString("收入","FieldRegisterList_33","pmgt-pmbs-formplugin"));
                    }
                    String json = SerializationUtils.toJsonString(formula);
                    int row = this.getModel().getEntryCurrentRowIndex("budgetcontrolentry");
                    this.getModel().setValue("defaultvalue",json,row);
                    if("OUT".equals(backData.toString())){
                        this.getModel().setValue("defaultvaluetranslation",ResManager.loadKDString("支出","FieldRegisterList_32","pmgt-pmbs-formplugin"),row);
                    } else if("IN".equals(backData.toString())){
                        this.getModel().setValue("defaultvaluetranslation",ResManager.loadKDString("收入","FieldRegisterList_33","pmgt-pmbs-formplugin"),row);
                    }
                }
                break;
            case "defaultvalue_project":
                backData = closedCallBackEvent.getReturnData();
                if (backData instanceof ListSelectedRowCollection) {
                    ListSelectedRowCollection rData = (ListSelectedRowCollection) backData;
                    if(StringUtils.isBlank(backData) || rData.size() == 0){
                        break;
                    }
                    // The first selected row's primary key must be a Long; the formula keeps the
                    // id as its expression and the record name as its translation, so id 123 is
                    // stored as expression "123".
                    Long pkId = (Long) rData.get(0).getPrimaryKeyValue();
                    DynamicObjectType dt = EntityMetadataCache.getDataEntityType("bd_project");
                    DynamicObject project = BusinessDataServiceHelper.loadSingle(pkId, dt);
                    //将选中的数据放入预算字段中
                    CRFormula formula = new CRFormula();
                    formula.setExprTran(project.getString("name"));
                    formula.setExpression(pkId.toString());
                    String json = SerializationUtils.toJsonString(formula);
                    int row = this.getModel().getEntryCurrentRowIndex("budgetcontrolentry");
                    this.getModel().setValue("defaultvalue",json,row);
                    this.getModel().setValue("defaultvaluetranslation",formula.getExprTran(),row);
                }
                break;
            case "defaultvalue_budget":
                // Same handling as the project picker, resolved against pmbs_budgetitem.
                backData = closedCallBackEvent.getReturnData();
                if (backData instanceof ListSelectedRowCollection) {
                    ListSelectedRowCollection rData = (ListSelectedRowCollection) backData;
                    if(StringUtils.isBlank(backData) || rData.size() == 0){
                        break;
                    }
                    Long pkId = (Long) rData.get(0).getPrimaryKeyValue();
                    DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmbs_budgetitem");
                    DynamicObject budget = BusinessDataServiceHelper.loadSingle(pkId, dt);
                    //将选中的数据放入预算字段中
                    CRFormula formula = new CRFormula();
                    formula.setExprTran(budget.getString("name"));
                    formula.setExpression(pkId.toString());
                    String json = SerializationUtils.toJsonString(formula);
                    int row = this.getModel().getEntryCurrentRowIndex("budgetcontrolentry");
                    this.getModel().setValue("defaultvalue",json,row);
                    this.getModel().setValue("defaultvaluetranslation",formula.getExprTran(),row);
                }
                break;
            case "defaultvalue_period":
                // Same handling as the project picker, resolved against bd_period.
                backData = closedCallBackEvent.getReturnData();
                if (backData instanceof ListSelectedRowCollection) {
                    ListSelectedRowCollection rData = (ListSelectedRowCollection) backData;
                    if(StringUtils.isBlank(backData) || rData.size() == 0){
                        break;
                    }
                    Long pkId = (Long) rData.get(0).getPrimaryKeyValue();
                    DynamicObjectType dt = EntityMetadataCache.getDataEntityType("bd_period");
                    DynamicObject period = BusinessDataServiceHelper.loadSingle(pkId, dt);
                    //将选中的数据放入预算字段中
                    CRFormula formula = new CRFormula();
                    formula.setExprTran(period.getString("name"));
                    formula.setExpression(pkId.toString());
                    String json = SerializationUtils.toJsonString(formula);
                    int row = this.getModel().getEntryCurrentRowIndex("budgetcontrolentry");
                    this.getModel().setValue("defaultvalue",json,row);
                    this.getModel().setValue("defaultvaluetranslation",formula.getExprTran(),row);
                }
                break;
            case "defaultvalue_currency":
                // Same handling as the project picker, resolved against bd_currency.
                backData = closedCallBackEvent.getReturnData();
                if (backData instanceof ListSelectedRowCollection) {
                    ListSelectedRowCollection rData = (ListSelectedRowCollection) backData;
                    if(StringUtils.isBlank(backData) || rData.size() == 0){
                        break;
                    }
                    Long pkId = (Long) rData.get(0).getPrimaryKeyValue();
                    DynamicObjectType dt = EntityMetadataCache.getDataEntityType("bd_currency");
                    DynamicObject currency = BusinessDataServiceHelper.loadSingle(pkId, dt);
                    //将选中的数据放入预算字段中
                    CRFormula formula = new CRFormula();
                    formula.setExprTran(currency.getString("name"));
                    formula.setExpression(pkId.toString());
                    String json = SerializationUtils.toJsonString(formula);
                    int row = this.getModel().getEntryCurrentRowIndex("budgetcontrolentry");
                    this.getModel().setValue("defaultvalue",json,row);
                    this.getModel().setValue("defaultvaluetranslation",formula.getExprTran(),row);
                }
                break;
            default:
                break;
        }

    }

    private void receiveFormula(Object formulaJson, String callbackKey) {
        // A non-blank result is parsed as a CRFormula and its expression translated with the
        // condition field tree. The condition key fills four header fields and the field-formula
        // key fills the row's two formula fields; a blank result of the condition's dialog clears
        // formulajson, formulatranslation, conditiondesc and conditionformula, and a dialog closed
        // without a result (null) changes nothing.
        if (StringUtils.isNotBlank(formulaJson)) {
            CRFormula formula = SerializationUtils.fromJsonString(formulaJson.toString(), CRFormula.class);
            String conditionFormula = formula.getExpression();
            String conditionDesc = this.tranExpression(conditionFormula, "formulatranslation");
            if ("formulatranslation".equalsIgnoreCase(callbackKey)) {
                this.getModel().setValue("formulajson", formulaJson);
                this.getModel().setValue("formulatranslation", conditionDesc);
                this.getModel().setValue("conditiondesc", conditionDesc);
                this.getModel().setValue("conditionformula", conditionFormula);
            } else if ("fieldformulatranslation".equalsIgnoreCase(callbackKey)) {
                this.getModel().setValue("fieldformula", formulaJson);
                this.getModel().setValue("fieldformulatranslation", conditionDesc);
            }
        } else if (formulaJson != null && "formulatranslation".equalsIgnoreCase(callbackKey)) {
            this.getModel().setValue("formulajson", null);
            this.getModel().setValue("formulatranslation", null);
            this.getModel().setValue("conditiondesc", null);
            this.getModel().setValue("conditionformula", null);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only a Yes acts. BTN_DELETE: btnDelete removes the records (and, when it goes ahead,
        // the bill's operation rules first), and the newly focused node is clicked to reload the
        // grids. BAR_DELETE: the selected rows of the current tab's
        // grid are removed, so the next save drops their registrations.
        if (e.getResult() == MessageBoxResult.Yes) {
            switch (e.getCallBackId()) {
                case BTN_DELETE:
                    this.btnDelete();
                    this.clickLeftTreeNode(this.getCurrentLefTreeNode());
                    break;
                case BAR_DELETE:
                    EntryGrid grid = this.getControl("field".equals(((Tab) this.getControl("tabap")).getCurrentTab()) ? "budgetcontrolentry" : "budgetopentity");
                    this.getModel().deleteEntryRows(grid.getKey(), grid.getSelectRows());
                    break;
            }

        }

    }

    private void addInsideBill(ListSelectedRowCollection rowDatas) {
        List<String> returnBillNums = new ArrayList<>(16);
        // Every selected number must resolve to runtime entity metadata whose dev type is not "2";
        // one failure throws before anything is registered, so no partial registration happens.
        for (ListSelectedRow row : rowDatas) {
            String number = String.valueOf(row.getNumber());
            log.info("当前注册单据标识为: {}", number);
            EntityMetadata entityMeta = ((EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(number, MetaCategory.Form), MetaCategory.Entity));
            if (entityMeta != null && !entityMeta.getDevType().equals("2")) {
                returnBillNums.add(number);
            } else {
                throw new KDBizException(ResManager.loadKDString("请选择原单进行注册。", "FieldRegisterList_34", "pmgt-pmbs-formplugin"));
            }
        }

        if (!returnBillNums.isEmpty()) {
            OuterBillRegisterService outerBillRegisterService = new OuterBillRegisterService();
            // The bills are registered under the INSIDE_NODE_ID that cacheTopNodeId stored, and
            // the tree is then rebuilt.
            outerBillRegisterService.dealOuterBill(returnBillNums, this.getPageCache().get("INSIDE_NODE_ID"));
            this.initLeftTree(null);
        }
    }

    private void openNewPage(Map<String, Object> returnData) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pmbs_eventfield");
        // The returned data is passed back as the custom parameters and its formtype becomes the
        // callback id, so the reopened picker returns to the same branch of closedCallBack.
        showParameter.setCustomParams(returnData);
        CloseCallBack closeCallBack = new CloseCallBack(this, (String) returnData.get(formtype));
        showParameter.setCloseCallBack(closeCallBack);
        //设置弹窗样式
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        //显示弹窗
        this.getView().showForm(showParameter);
    }

    private void initLeftTree(TreeNode curNode) {
        TreeView treeLeft = this.getView().getControl(treeviewap);
        // The tree is cleared, the new root is cached as JSON and added, and then the given node
        // or else the first bill is focused; the top node ids are cached first for addInsideBill.
        TreeNode leftNode = this.billListUtil.getUserBillTree();
        TreeNode firstNode = BillListUtil.getFirstBillNode(leftNode);

        this.cacheTopNodeId(leftNode);

        treeLeft.deleteAllNodes();
        treeLeft.updateNode(leftNode);
        this.cacheLeftRoot(leftNode);
        treeLeft.addNode(leftNode);
        if (curNode != null) {
            treeLeft.focusNode(curNode);
        } else if (firstNode != null) {
            treeLeft.focusNode(firstNode);
        }

        this.spreadAllNode(leftNode);

    }

    private void spreadAllNode(TreeNode treenode) {
        // Marks the node and all its descendants as opened, recursing through children; a null
        // node stops the recursion.
        if (treenode != null) {
            treenode.setIsOpened(true);
            if (null != treenode.getChildren()) {
                List<TreeNode> nodes = treenode.getChildren();
                for (TreeNode t : nodes) {
                    this.spreadAllNode(t);
                }
            }
        }
    }

    private void cacheTopNodeId(TreeNode leftNode) {
        // Only the root's direct children are checked; those whose number is INSIDE_NODE or
        // OUTER_NODE have their ids stored in the page cache.
        if (leftNode.getChildren() != null) {
            leftNode.getChildren().forEach(node -> {
                Map<String, String> data = (Map<String, String>) node.getData();
                if (data.get("number") != null && data.get("number").equals("INSIDE_NODE")) {
                    this.getPageCache().put("INSIDE_NODE_ID", node.getId());
                } else if (data.get("number") != null && data.get("number").equals("OUTER_NODE")) {
                    this.getPageCache().put("OUTER_NODE_ID", node.getId());
                }
            });

        }
    }

    /**
     * 关闭页面回调后 加载数据
     *
     * @param returnData
     */
    private void buildRightTable(Map<String, Object> returnData) {
        // A null result, from a picker closed without choosing, changes nothing; "operation" fills
        // the operation grid and any other form type the field grid.
        if (returnData == null) {
            return;
        }

        Object formType = returnData.get("formtype");
        if (StringUtils.equals(formType.toString(), "operation")) {
            this.buildBudgetOperationTable(returnData);
        } else {
            this.buildBudgetFieldTable(returnData);
        }
    }

    private void buildBudgetOperationTable(Map<String, Object> returnData) {
        // Writes the picked operation into the first selected row of the operation grid, including
        // the application and bill loaded from the returned ids.
        Object name = returnData.get("name");
        Object longNumber = returnData.get("longnumber");
        Object applicationString = returnData.get("application");
        Object billString = returnData.get("bill");
        EntryGrid budgetOperationEntryGrid = this.getView().getControl("budgetopentity");
        int[] selectRows = budgetOperationEntryGrid.getSelectRows();
        DynamicObjectCollection budgetOperationEntries = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("budgetopentity");
        DynamicObject currentEntry = budgetOperationEntries.get(selectRows[0]);


        DynamicObject application = BusinessDataServiceHelper.loadSingle(applicationString, "pmbs_structofbill");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billString, "pmbs_structofbill");
        currentEntry.set("bizopname", name);
        currentEntry.set("bizopnumber", longNumber);
        currentEntry.set("opapplication", application);
        currentEntry.set("opbill", bill);
        this.getView().updateView("budgetopentity");
    }

    private void buildBudgetFieldTable(Map<String, Object> returnData) {
        // Writes the picked field name and number, application, bill and entry-field flag into the
        // first selected row of the field grid (a new row when none is selected), then enters edit
        // mode, which takes the lock.
        Object name = returnData.get("name");
        Object longNumber = returnData.get("longnumber");
        Object applicationString = returnData.get("application");
        Object billString = returnData.get("bill");

        EntryGrid budgetFieldEntryGrid = this.getView().getControl("budgetcontrolentry");
        int[] selectRows = budgetFieldEntryGrid.getSelectRows();
        DynamicObjectCollection budgetFieldEntries = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("budgetcontrolentry");
        // With no row selected (the toolbar's add), the picked field goes into a new row.
        DynamicObject currentEntry = budgetFieldEntries.get(selectRows.length == 0 ? this.getModel().createNewEntryRow("budgetcontrolentry") : selectRows[0]);
        currentEntry.set("sourcefieldname", name);
        currentEntry.set("sourcefieldnumber", longNumber);

        DynamicObject application = BusinessDataServiceHelper.loadSingle(applicationString, "pmbs_structofbill");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billString, "pmbs_structofbill");
        currentEntry.set("application", application);
        currentEntry.set("bill", bill);
        //获取是否明细字段，设置值
        currentEntry.set("isentryfield",returnData.get("isentryfield"));
        this.getView().updateView("budgetcontrolentry");
        this.editRightTable(Boolean.TRUE);
    }

    /**
     * 根据单据查询对应下的字段所对应的预算字段注册
     *
     * @param type
     */
    private QFilter getBillListQFilter(String type) {
        // Filters field registrations by the focused bill id and the dimension names of the given
        // type; without a focused node the filter 1 = 2 matches nothing.
        TreeNode cacheLeftClickTree = this.getCurrentLefTreeNode();
        if (cacheLeftClickTree != null) {
            List<String> names = BillFieldTypeEnum.getFieldNameByType(type);
            QFilter qFilter = new QFilter("bill.id", "=", Long.parseLong(cacheLeftClickTree.getId()));
            qFilter.and("fielddimension", "in", names);
            return qFilter;
        }

        return new QFilter("1", "=", 2);
    }

    protected TreeNode getCacheLeftRoot() {
        // Returns a new tree deserialized from the page cache on each call, or null before
        // initLeftTree has cached one.
        if (StringUtils.isNotEmpty(this.getPageCache().get(leftTree))) {
            return SerializationUtils.fromJsonString(this.getPageCache().get(leftTree), TreeNode.class);
        }

        return null;
    }

    protected void cacheLeftRoot(TreeNode rootleft) {
        this.getPageCache().put(leftTree, SerializationUtils.toJsonString(rootleft));
    }

    /**
     * 将公式表达式中的变量翻译为字段名称
     *
     * @param expression
     */
    protected String tranExpression(String expression, String TreeNodeSourceStr) {
        // A blank expression gives an empty string, and an expression without variables is
        // returned unchanged.
        if (StringUtils.isBlank(expression)) {
            return "";
        }
        String expressionDesc = expression;

        String[] vars = new String[0];
        vars = FormulaEngine.extractVariables(expression);
        if (vars.length == 0 || StringUtils.isBlank(vars[0])) {
            return expressionDesc;
        }
        // Captions come from the focused bill's field tree built for the given source key, with
        // the primary key field included.
        MainEntityType sourceMainType = getSrcMainType();

        BillTreeBuildParameter parameter = new BillTreeBuildParameter(sourceMainType);
        parameter.setIncludePKField(true);
        TreeNode billTreeNode = EntityParseHelper.buildBillTreeNodes(parameter, TreeNodeSourceStr);

        // 按长度倒序替换，避免短变量名替换掉长变量名中的一部分
        List<String> orderVars = new ArrayList<>(10);
        Collections.addAll(orderVars, vars);
        // Longest variables come first, and equal lengths are ordered in reverse text order, so
        // with variables billno and bill, billno is replaced before bill can match its prefix.
        orderVars.sort((o1, o2) -> {

            if (o1.length() > o2.length()) {
                return -1;
            }
            if (o1.length() < o2.length()) {
                return 1;
            }
            return o2.compareTo(o1);

        });
        Map<String, String> tmpVariables = new HashMap<String, String>(16);
        int i = 1;
        // First pass: every variable becomes a numbered placeholder such as ###1###, so a caption
        // inserted later is never scanned for variable names; a variable without a tree node keeps
        // its own name as caption.
        for (String var : orderVars) {
            String tempVariable = String.format("###%s###", String.valueOf(i));
            String varCaption = var;
            TreeNode node = billTreeNode.getTreeNode(var, 5);
            if (node != null) {
                varCaption = node.getText();
            }

            tmpVariables.put(tempVariable, varCaption);

            expressionDesc = expressionDesc.replace(var, tempVariable);
            i++;
        }
        // Second pass: the placeholders are swapped for the captions; the closing ### keeps
        // ###1### from matching inside ###10###.
        for (Map.Entry<String, String> tmpVariable : tmpVariables.entrySet()) {
            expressionDesc = expressionDesc.replace(tmpVariable.getKey(), tmpVariable.getValue());
        }
        return expressionDesc;
    }

}
