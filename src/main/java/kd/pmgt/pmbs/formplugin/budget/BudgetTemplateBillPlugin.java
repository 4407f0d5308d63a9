/*
 * Edit form for a budget template whose tree entry "treeentryentity" holds the budget item rows.
 * beforeDoOperation routes each toolbar operation key to BudgetEntryOperateHelper and checks the
 * selection for moves. Steps that open a dialog finish later: confirmation boxes come back through
 * confirmCallBack under the operation key, while the budget item picker and the Excel upload come
 * back through closedCallBack under IMPORTBUDGETITEM and IMPORTEXCEL, and those callbacks then
 * insert or delete rows. propertyChanged fills a row's name from the chosen budget item and
 * rejects duplicate names. The header row from getTitle is used both to write exports and to check
 * uploaded files.
 */
package kd.pmgt.pmbs.formplugin.budget;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.pmgt.pmbs.common.tree.Tree;
import kd.pmgt.pmbs.common.tree.TreeNode;
import kd.pmgt.pmbs.common.utils.BudgetEntryOperateHelper;
import kd.pmgt.pmbs.formplugin.AbstractPmbsBillPlugin;

public class BudgetTemplateBillPlugin extends AbstractPmbsBillPlugin implements UploadListener {

    private static final String ADDROW = "addrow";
    private static final String ADDSUBORDINATE = "addsubordinate";
    private static final String DELETEROW = "deleterow";
    private static final String ADDBUDGET = "addbudget";
    private static final String MOVEENTRYUP = "moveentryup";
    private static final String MOVEENTRYDOWN = "moveentrydown";
    private static final String IMPORTEXCEL = "importexcel";
    private static final String EXPORTEXCEL = "exportexcel";
    private static final String IMPORTBUDGETITEM = "importbudgetitem";
    private static final String UPGRADE = "upgrade";
    private static final String DOWNGRADE = "downgrade";
    private static final String SAVE = "save";
    private static final String NAME = "name";
    /**
     * Column headers are built on first use and kept for the life of this plugin instance.
     */
    private String[] title = null;


    /**
     * Returns five localized headers in a fixed order: item code, item name, parent name, standard
     * budget item, remark. The same array writes the export sheet and is compared with an uploaded
     * file's header, so reordering it breaks imports of files exported earlier.
     */
    private String[] getTitle() {
        if (title == null) {
            title = new String[]{
                    ResManager.loadKDString("预算项编码", "BudgetTemplateBillPlugin_0", "pmgt-pmbs-formplugin", new Object[0]),
                    ResManager.loadKDString("预算项名称", "BudgetTemplateBillPlugin_1", "pmgt-pmbs-formplugin", new Object[0]),
                    ResManager.loadKDString("上级名称", "BudgetTemplateBillPlugin_2", "pmgt-pmbs-formplugin", new Object[0]),
                    ResManager.loadKDString("标准预算项", "BudgetTemplateBillPlugin_3", "pmgt-pmbs-formplugin", new Object[0]),
                    ResManager.loadKDString("备注", "BudgetTemplateBillPlugin_4", "pmgt-pmbs-formplugin", new Object[0])

            };
        }
        return title;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        TreeEntryGrid grid = (TreeEntryGrid) this.getControl("treeentryentity");
        // The tree entry is shown fully expanded instead of collapsed.
        grid.setCollapse(false);
        this.getModel().updateCache();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first changed row in the change set is handled.
        ChangeData changeData = changeSet[0];
        int rowIndex = changeData.getRowIndex();
        switch (name) {
            case "budgetitem":
                DynamicObject budgetItem = (DynamicObject) this.getModel().getValue("budgetitem", rowIndex);
                String budgetItemName = (String) this.getModel().getValue("budgetitemname", rowIndex);
                // The name is filled from the chosen budget item only while it is empty, so a name
                // the user typed is never overwritten.
                if (StringUtils.isEmpty(budgetItemName) && budgetItem != null) {
                    this.getModel().setValue("budgetitemname", budgetItem.getString("name"), rowIndex);
                }
                break;
            case "budgetitemname":
                boolean isRepeat = BudgetEntryOperateHelper.checkNameIsRepeat(rowIndex, "treeentryentity", "budgetitemname", this.getView());
                if (isRepeat) {
                    // When the helper finds the new name already in the budgetitemname column, the
                    // row gets its previous name back.
                    this.getModel().setValue("budgetitemname", changeData.getOldValue(), rowIndex);
                }
                break;
            default:break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getControl("treeentryentity");
        int[] selectRows = treeEntryGrid.getSelectRows();
        // The template name's Chinese locale value becomes the default Excel sheet name; when the
        // name or that value is null it stays "".
        Object templateName = this.getModel().getValue("name");
        String name = "";
        if ((templateName != null) && (((OrmLocaleValue) templateName).getLocaleValue_zh_CN() != null)) {
            name = ((OrmLocaleValue) templateName).getLocaleValue_zh_CN();
        }
        switch (operateKey) {
            case ADDROW:
                // Adding a row and adding a subordinate share one helper call, and the operation
                // key passed last tells the helper which one to do.
                BudgetEntryOperateHelper.addRow(this.getView(), "treeentryentity",null, false, ADDROW);
                break;
            case ADDSUBORDINATE:
                BudgetEntryOperateHelper.addRow(this.getView(), "treeentryentity",null, false, ADDSUBORDINATE);
                break;
            case DELETEROW:
                // The rows are removed in confirmCallBack under DELETEROW, which deletes every row
                // index returned by getAllChildRowIndex for the current selection.
                BudgetEntryOperateHelper.deleteRow(this, "treeentryentity", null, null, DELETEROW, false);
                break;
            case ADDBUDGET:
                // With several rows selected, a confirmation is shown first and the picker only
                // opens after Yes in confirmCallBack.
                if (selectRows != null && selectRows.length > 1) {
                    this.getView().showConfirm(ResManager.loadKDString("将同时为多个预算项添加子级，请确认是否继续？", "BudgetTemplateBillPlugin_5", "pmgt-pmbs-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                            ConfirmTypes.Default, new ConfirmCallBackListener(ADDBUDGET, this));
                    return;
                }
                // The picker's result comes back to closedCallBack under IMPORTBUDGETITEM, where
                // the chosen items are inserted.
                BudgetEntryOperateHelper.importBudgetItem(this, IMPORTBUDGETITEM);
                break;
            case MOVEENTRYUP:
                // An empty selection only shows a tip and returns.
                if (selectRows == null || selectRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择需移动的数据。", "BudgetTemplateBillPlugin_6", "pmgt-pmbs-formplugin", new Object[0]));
                    return;
                }
                // Moves take exactly one row; more than one cancels the operation.
                if(selectRows.length > 1){
                    this.getView().showTipNotification(ResManager.loadKDString("上移操作仅支持单选。", "BudgetTemplateBillPlugin_7", "pmgt-pmbs-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // The helper decides whether the selected row may move up; a first row is refused
                // with a tip and the operation is cancelled.
                if(!(BudgetEntryOperateHelper.isAllowMoveUp(this.getModel(), selectRows, "treeentryentity"))){
                    this.getView().showTipNotification(ResManager.loadKDString("不允许上移首行数据。", "BudgetTemplateBillPlugin_8", "pmgt-pmbs-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // When every check passes, the switch only breaks and leaves the move to the
                // operation itself.
                break;
            case MOVEENTRYDOWN:
                if (selectRows == null || selectRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择需移动的数据。", "BudgetTemplateBillPlugin_6", "pmgt-pmbs-formplugin", new Object[0]));
                    return;
                }
                if(selectRows.length > 1){
                    this.getView().showTipNotification(ResManager.loadKDString("下移操作仅支持单选。", "BudgetTemplateBillPlugin_9", "pmgt-pmbs-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // Same check for moving down; a last row is refused with a tip and the operation
                // is cancelled.
                if(!(BudgetEntryOperateHelper.isAllowMoveDown(this.getModel(), selectRows, "treeentryentity"))){
                    this.getView().showTipNotification(ResManager.loadKDString("不允许下移末行数据。", "BudgetTemplateBillPlugin_10", "pmgt-pmbs-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                break;
            case IMPORTEXCEL:
                String tplSheetName = name;
                // A blank or whitespace-only template name, for example "  ", falls back to a
                // localized default sheet name.
                if ("".equals(name.trim())) {
                    tplSheetName = ResManager.loadKDString("预算模板导入模板", "BudgetTemplateBillPlugin_11", "pmgt-pmbs-formplugin", new Object[0]);
                }
                // The header array is passed so the helper can build the file; the uploaded file's
                // url comes back to closedCallBack under IMPORTEXCEL.
                BudgetEntryOperateHelper.importExcel(this, tplSheetName, getTitle(), IMPORTEXCEL);
                break;
            case EXPORTEXCEL:
                String sheetName = name;
                if ("".equals(name.trim())) {
                    sheetName = ResManager.loadKDString("预算模板", "BudgetTemplateBillPlugin_12", "pmgt-pmbs-formplugin", new Object[0]);
                }
                // Passes the entry key, the sheet name, the name, budget item, number and remark
                // column keys and the same header array used to check imports.
                BudgetEntryOperateHelper.exportExcel(this.getView(),"treeentryentity",sheetName,"budgetitemname",null, "budgetitem","budgetitemnum","descriptionentry",getTitle(), false,false);
                break;
            case UPGRADE:
                // Upgrade and downgrade pass the helper the same entry and column keys as export,
                // so it can rebuild the affected rows.
                BudgetEntryOperateHelper.upgrade(this.getView(),"treeentryentity", "budgetitem", "budgetitemname", null, null, "budgetitemnum", "descriptionentry", false);
                break;
            case DOWNGRADE:
                BudgetEntryOperateHelper.downgrade(this.getView(),"treeentryentity", "budgetitem", "budgetitemname", null, null, "budgetitemnum", "descriptionentry", false);
                break;
            default:break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        switch (callBackId) {
            case DELETEROW:
                if (MessageBoxResult.Yes.equals(result)) {
                    TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getControl("treeentryentity");
                    int[] selectRows = treeEntryGrid.getSelectRows();
                    // Being a Set, a row reached from more than one selected row is deleted only
                    // once.
                    Set<Integer> allChildRowIndex = BudgetEntryOperateHelper.getAllChildRowIndex(selectRows,
                            this.getModel().getEntryEntity("treeentryentity"));
                    IDataModel model = this.getModel();
                    int i = 0;
                    int[] deleteRows = new int[allChildRowIndex.size()];
                    // Copies the indexes into an int array in the set's iteration order for
                    // deleteEntryRows.
                    for (Iterator<Integer> iterator = allChildRowIndex.iterator(); iterator.hasNext(); i++) {
                        Integer value = iterator.next();
                        deleteRows[i] = value;
                    }
                    ((IEntryOperate) model).deleteEntryRows("treeentryentity", deleteRows);
                }
                break;
            case ADDBUDGET:
                if (MessageBoxResult.Yes.equals(result)) {
                    // After Yes the same picker opens as in the single-selection path of
                    // beforeDoOperation.
                    BudgetEntryOperateHelper.importBudgetItem(this, IMPORTBUDGETITEM);
                }
                break;
            default:break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (IMPORTBUDGETITEM.equals(actionId)) {
            TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getControl("treeentryentity");
            // Selected rows are remembered by primary key because each insertion below shifts row
            // indexes. For example, with rows 2 and 5 selected, inserting under row 2 moves the
            // old row 5 further down, and findRowIndexById locates its new index.
            int[] selectRows = treeEntryGrid.getSelectRows();
            ArrayList<Object> selectRowIds = new ArrayList<Object>();
            ArrayList<DynamicObject> selectRowObjects = new ArrayList<>();
            for (int index : selectRows) {
                selectRowIds.add(this.getModel().getEntryRowEntity("treeentryentity", index).getPkValue());
                selectRowObjects.add(this.getModel().getEntryRowEntity("treeentryentity", index));
            }
            ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) e.getReturnData();
            // When no selection collection is returned, nothing is inserted.
            if (listSelectedRowCollection == null) {
                return;
            }
            Object[] primaryKeyValues = listSelectedRowCollection.getPrimaryKeyValues();
            // A tree is built from the chosen items' primary keys so parent and child items keep
            // their nesting when inserted.
            Tree budgetItemTree = BudgetEntryOperateHelper.buildBudgetItemTree(primaryKeyValues);
            // With no row selected, each root node of the tree is added as a top-level row.
            if (selectRows.length == 0) {
                List<TreeNode> allRootNode = budgetItemTree.getAllRootNode();
                if (allRootNode != null) {
                    for (TreeNode rootNode : budgetItemTree.getAllRootNode()) {
                        BudgetEntryOperateHelper.fillRootNode(this.getView(), "treeentryentity", "budgetitem", "budgetitemname", "budgetitemnum", "descriptionentry", rootNode);
                    }
                }
            } else {
                for (Object selectRowId : selectRowIds) {
                    int row = BudgetEntryOperateHelper.findRowIndexById(selectRowId,
                            this.getModel().getEntryEntity("treeentryentity"));
                    // A row that can no longer be found by its id (-1) is skipped.
                    if (row != -1) {
                        BudgetEntryOperateHelper.insertBudgetItemTree(this.getView(), "treeentryentity", "budgetitem", "budgetitemname", "budgetitemnum", "descriptionentry", budgetItemTree, row);
                        treeEntryGrid.expand(row);
                    }
                }
            }
        } else if (IMPORTEXCEL.equals(actionId)) {
            String url = (String) e.getReturnData();
            // A null or blank url returns without importing.
            if (url == null || "".equals(url.trim())) {
                return;
            }
            List<String> title = BudgetEntryOperateHelper.getHeadByExcel(url);
            // The uploaded header must match getTitle; otherwise only the wrong-template tip is
            // shown.
            boolean flag = BudgetEntryOperateHelper.checkTitle(title, getTitle());
            if (flag) {
                Tree tree = BudgetEntryOperateHelper.buildTreeFromExcel(url, this.getView(), "template");
                // A null tree or one with no nodes counts as an empty import and shows a tip
                // instead of filling rows.
                if (tree != null && tree.getList().size() > 0) {
                    BudgetEntryOperateHelper.fillEntryData(this.getView(), "treeentryentity", "budgetitemname", tree, "template");
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("导入内容为空，模板不匹配或者导入文件内容为空。", "BudgetTemplateBillPlugin_13", "pmgt-pmbs-formplugin", new Object[0]));
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请使用正确的模板。", "BudgetTemplateBillPlugin_14", "pmgt-pmbs-formplugin", new Object[0]));
            }
        }
    }
}
