/*
 * Shows pmbs_budgetitem records as a tree in a tree entry grid and runs the list's maintenance
 * operations on the selected nodes. setFilter reloads the records with the list filters, rebuilds
 * the grid with each subtree under its parent row, then collapses the deeper levels.
 * beforeDoOperation checks and runs new, enable, disable, delete and return-data. When disable or
 * delete hits a non-leaf node, it shows a confirm instead, and confirmCallBack cascades the change
 * to the descendants on the answer. Both delete paths end in deleteProjectKind, which widens the
 * ids to whole subtrees and marks parents left without children as leaves. Cell clicks in the
 * multi-select F7 keep whole subtrees selected together, using a page-cache string of the previous
 * selection.
 */
package kd.pmgt.pmbs.formplugin.budget;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;
import kd.pmgt.pmbs.formplugin.AbstractPmbsListPlugin;

// Budget item tree list
public class BudgetItemListPlugin extends AbstractPmbsListPlugin implements HyperLinkClickListener, CellClickListener {

    public static final String FIELD_LEVEL = "level";
    public static final String FIELD_NUMBER = "number";
    public static final String FIELD_PARENT = "parent";
    /**
     * Basedata column of the grid that holds each row's budget item; the tree is built by setting
     * it per row, and the level, enable and costitem values are read from its object.
     */
    public static final String FIELD_PROJECTKINDNUMBER = "budgetitemnumber";
    /**
     * Id column of that basedata field; beforeDoOperation and confirmCallBack read the selected
     * rows' pks from it.
     */
    public static final String FIELD_PROJECTKINDNUMBERID = "budgetitemnumber_id";
    /**
     * Entry key of the tree grid; it is used both for the control and for the model's entry rows.
     */
    public static final String KEY_TREEENTRYENTITY = "budgetitementity";
    public static final String FIELD_ENABLE = "enable";
    public static final String FIELD_ID = "id";
    public static final String FIELD_ISLEAF = "isleaf";
    /**
     * Field list that every query here loads. parent and level drive the tree building, and enable
     * and isleaf drive the operation checks.
     */
    public static final String SELECTED_FIELDS = "id,number,name,isleaf,enable,parent,level";
    /**
     * Collection on the selected row's item that the new operation checks before it allows a
     * child.
     */
    public static final String COST_ITEM = "costitem";
    // add new operation key
    private static final String OPERATE_NEW = "new";

    // delete operation key
    private static final String OPERATE_DELETE = "dodelete";

    // enable operation key
    private static final String OPERATE_ENABLE = "doenable";

    // disable operation key
    private static final String OPERATE_DISABLE = "dodisable";

    // refresh operation key
    private static final String OPERATE_REFRESH = "refresh";

    // close
    private static final String OPERATE_CLOSE = "close";

    // return selected data
    private static final String RETURN_DATA = "doreturndata";

    // add new callback
    private static final String CALLBACKKEY_ADDNEW = "projectkind_addnew";

    // disable callback
    private static final String CALLBACKKEY_DISABLE = "projectkind_disable";

    // delete callback
    private static final String CALLBACKKEY_DELETE = "projectkind_delete";

    // edit callback
    private static final String CALLBACKKEY_EDIT = "budgetitem_edit";

    // budget item entity
    private static final String PMBS_BUDGETITEM = "pmbs_budgetitem";
    /**
     * Field key that cellClick compares with the clicked field; only clicks on this key are diffed
     * against the cached selection to find which row was toggled.
     */
    public static final String FIELD_CHECKBOX = "0";


    @Override
    public void setFilter(SetFilterEvent e) {
        // The base class builds the filters first, so the list below holds the full filter set.
        super.setFilter(e);

        List<QFilter> filters = e.getQFilters();
        // The list is copied into an array because initList and the query helper take QFilter[].
        QFilter[] qFilters = new QFilter[filters.size()];
        int i = 0;
        for (QFilter qFilter : filters) {
            qFilters[i] = qFilter;
            i++;
        }

        // Clears and refills the grid from the filtered query, so every filter change rebuilds the
        // whole tree.
        initList(qFilters);

        // Must run after initList, because it reads the rows that initList just created.
        setCollapseAndExpand();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Item ids the opener passes as a custom parameter; matching rows are preselected. A null
        // or empty list skips the preselection.
        List<Long> selectedItemIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("selectedItemIds");
        DynamicObjectCollection valueItems = this.getModel().getEntryEntity(KEY_TREEENTRYENTITY);
        if (null != selectedItemIds && selectedItemIds.size() > 0) {
            Set<Integer> seleteRows = new HashSet<>();
            for (int i = 0; i < valueItems.size(); i++) {
                DynamicObject rowEntity = valueItems.get(i);
                // The row's item pk is compared with the passed ids; List.contains makes this a
                // linear scan per row.
                Long id = (Long) rowEntity.getDynamicObject("budgetitemnumber").getPkValue();
                if (selectedItemIds.contains(id)) {
                    seleteRows.add(i);
                }
            }
            // Leaving when nothing matched also keeps findAny().get() below from throwing on an
            // empty set.
            if (seleteRows.isEmpty()) {
                return;
            }
            // The HashSet is copied into the int[] that selectRows needs; the order of the indexes
            // is not sorted.
            int[] rowIndexs = new int[seleteRows.size()];
            int n = 0;
            for (Integer seleteRow : seleteRows) {
                rowIndexs[n++] = seleteRow;
            }
            TreeEntryGrid treeEntryGrid = this.getControl(KEY_TREEENTRYENTITY);
            // Any one of the matched rows becomes the focused row.
            treeEntryGrid.selectRows(rowIndexs, seleteRows.stream().findAny().get());
            this.getPageCache().put("BudgetItemSelectRows", seleteRows.stream().map(String::valueOf).collect(Collectors.joining(",")));
        }
    }

    /**
     * Initializes the tree list.
     *
     * @param qFilters list filters
     */
    private void initList(QFilter[] qFilters) {
        TreeEntryGrid grid = this.getControl(KEY_TREEENTRYENTITY);
        FormDataModel dataModel = (FormDataModel) grid.getModel();
        // clear the tree list
        dataModel.deleteEntryData(KEY_TREEENTRYENTITY);
        // Loads the records matching the list filters, with the number field as the last argument.
        DynamicObject[] projectKinds = QueryDataServiceUtils.loadDyn(PMBS_BUDGETITEM,
                SELECTED_FIELDS, qFilters, FIELD_NUMBER);
        // Finds the deepest level so the fill loop below knows how many passes to make; for levels
        // 1, 2 and 3 this gives 3.
        int maxLevel = 0;
        for (DynamicObject budgetItem : projectKinds) {
            maxLevel = budgetItem.getInt(FIELD_LEVEL) > maxLevel ? budgetItem.getInt(FIELD_LEVEL) : maxLevel;
        }
        // Children grouped by their parent's pk, in query order. Roots (null parent) never enter
        // this map.
        Map<Object, List<DynamicObject>> sonListMap = new HashMap<>();
        // Items grouped by level. LinkedList lets fillTreeList remove children from their level
        // list after it has placed them under a parent.
        Map<Integer, List<DynamicObject>> dataMap = new LinkedHashMap<>();
        // An empty result leaves the grid empty after the clear above.
        if (projectKinds.length > 0) {
            for (DynamicObject projectKind : projectKinds) {
                int level = projectKind.getInt(FIELD_LEVEL);
                List<DynamicObject> xList = dataMap.get(level);
                if (xList != null) {
                    xList.add(projectKind);
                } else {
                    dataMap.put(level, new LinkedList<DynamicObject>());
                    dataMap.get(level).add(projectKind);
                }

                DynamicObject parent = projectKind.getDynamicObject(FIELD_PARENT);
                // A child is keyed by its parent's pk even when the parent itself was filtered
                // out. Such an entry is never looked up, and the child is placed by its own level
                // pass instead.
                if (parent != null) {
                    List<DynamicObject> sonList = sonListMap.get(parent.getPkValue());
                    if (sonList != null) {
                        sonList.add(projectKind);
                    } else {
                        sonList = new ArrayList<>();
                        sonList.add(projectKind);
                        sonListMap.put(parent.getPkValue(), sonList);
                    }
                }
            }
            // fill the tree list level by level
            for (int i = 1; i <= maxLevel; i++) {
                fillTreeList(dataMap, sonListMap, i);
            }
        }
    }

    /**
     * Fills the tree list with the items of one level.
     *
     * @param level the level to fill
     */
    private void fillTreeList(Map<Integer, List<DynamicObject>> dataMap,
                              Map<Object, List<DynamicObject>> sonListMap, int level) {
        // Top-level call: the rows are appended at the end (isSon false), and each one pulls in
        // its own subtree.
        fillTreeList(dataMap, sonListMap, false, 0, dataMap.get(level), false);
    }

    /**
     * Fills the tree list, inserting children below their parent row. Items placed as children are
     * removed from their level list so they are not added again.
     */
    private void fillTreeList(Map<Integer, List<DynamicObject>> dataMap,
                              Map<Object, List<DynamicObject>> sonListMap, boolean isSon, int rowIndex,
                              List<DynamicObject> dataList, boolean needToReverse) {
        // A level with no loaded items yields null from dataMap.get, which ends the call.
        if (dataList == null) {
            return;
        }
        TreeEntryGrid grid = this.getControl(KEY_TREEENTRYENTITY);
        FormDataModel model = (FormDataModel) grid.getModel();
        // Child rows are inserted with the parent's row index, so all siblings share the same
        // rowIndex argument.
        int size = dataList.size();
        for (int i = 0; i < size; i++) {
            DynamicObject data = dataList.get(i);
            int rIndex = 0;
            if (isSon) {
                // A child row is inserted using its parent's row index, so it lands inside the
                // parent's subtree instead of after the whole tree.
                rIndex = model.insertEntryRow(KEY_TREEENTRYENTITY, rowIndex);
            } else {
                // Top-level items are appended as new rows at the end.
                rIndex = model.createNewEntryRow(KEY_TREEENTRYENTITY);
            }
            grid.setCollapse(false);
            // Only the item id is set; the grid's other columns come from that basedata value.
            model.setValue(FIELD_PROJECTKINDNUMBER, data.get(FIELD_ID), rIndex);
            if (isSon) {
                // Takes the child out of its level list so the later level pass in initList does
                // not add it a second time.
                dataMap.get(data.getInt(FIELD_LEVEL)).remove(data);
            }
            // Depth-first recursion, so a node's whole subtree is filled before its next sibling
            // is handled.
            List<DynamicObject> sonList = sonListMap.get(data.getPkValue());
            if (sonList != null && sonList.size() > 0) {
                fillTreeList(dataMap, sonListMap, true, rIndex, sonList, !needToReverse);
            }
        }
    }

    /**
     * Collapses all rows below the first level.
     */
    private void setCollapseAndExpand() {
        // Reads the rows after the fill, in display order, so the index counted below matches the
        // grid index.
        DynamicObjectCollection entries = this.getModel().getEntryEntity(KEY_TREEENTRYENTITY);
        // rows to collapse
        List collapseRowList = new ArrayList(10);
        int rowIndex = 0;
        for (DynamicObject entry : entries) {
            // Every row is assumed to carry an item, since initList sets one on each row it
            // creates.
            Integer level = entry.getDynamicObject(FIELD_PROJECTKINDNUMBER).getInt(FIELD_LEVEL);
            // collapse every level greater than 1
            if (level.intValue() > 1) {
                collapseRowList.add(rowIndex);
            }
            rowIndex++;
        }
        TreeEntryGrid grid = this.getControl(KEY_TREEENTRYENTITY);
        int[] collapseRowArray = new int[collapseRowList.size()];
        for (int i = 0; i < collapseRowList.size(); i++) {
            // Unboxes each Integer from the raw list into the int array that collapse takes.
            collapseRowArray[i] = (int) collapseRowList.get(i);
        }
        grid.collapse(collapseRowArray);
    }

    /**
     * Handles the toolbar operations.
     *
     * @param args operation event
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Runs the base checks before the operation-specific ones below.
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        DynamicObjectCollection gridRows = this.getModel().getEntryEntity(KEY_TREEENTRYENTITY);
        TreeEntryGrid grid = (TreeEntryGrid) this.getView().getControl(KEY_TREEENTRYENTITY);
        // Current grid selection; it is null when nothing has been selected.
        int[] selectRows = grid.getSelectRows();
        List<Object> pkList = new ArrayList(16);
        // A single -1 entry is also treated as no selection, which leaves pkList empty.
        if (selectRows != null && !(selectRows.length == 1 && selectRows[0] == -1)) {
            for (int rowIndex : selectRows) {
                // Takes pks from the grid rows, but every check below uses records freshly loaded
                // from the database.
                pkList.add(gridRows.get(rowIndex).get(FIELD_PROJECTKINDNUMBERID));
            }
        }

        // Reloads the selected items so the enable, isleaf and parent checks use stored values.
        // The records come back in query order, not in selection order.
        DynamicObject[] projectKinds = QueryDataServiceUtils.loadDyn(PMBS_BUDGETITEM,
                SELECTED_FIELDS, new QFilter[]{new QFilter(FIELD_ID, "in", pkList)});
        // Counters and buffers shared by the cases; each case uses only some of them.
        int failCount = 0;
        StringBuilder failMessage = new StringBuilder();
        boolean showConfirm = false;
        Set<Object> deleteIds = new HashSet<>();
        List<DynamicObject> updateList = new ArrayList<>();
        // Keys not listed fall to default and run without extra checks.
        switch (operateKey) {
            // add new
            case OPERATE_NEW:
                // A new node takes at most one parent, so several selected rows cancel the
                // operation.
                if (selectRows != null && selectRows.length > 1) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("\u4e0d\u80fd\u9009\u4e2d\u591a\u884c\u65b0\u589e\u3002", "BudgetItemListPlugin_0",
                                    "pmgt-pmbs-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // With no row selected (or the single -1 marker) the checks are skipped and the new
                // item gets no parent, since beforeShowBill only passes a parent for one real row.
                if (selectRows != null && selectRows.length == 1 && selectRows[0] != -1) {
                    // These checks use the grid row's item object, not the reloaded records.
                    DynamicObject row = gridRows.get(selectRows[0]);
                    DynamicObject projectKind = row.getDynamicObject(FIELD_PROJECTKINDNUMBER);
                    // the selected node must be enabled
                    String isEnable = projectKind.getString(FIELD_ENABLE);
                    // enable is stored as a string; "0" means disabled and "1" means enabled.
                    if ("0".equals(isEnable)) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("\u8be5\u8282\u70b9\u5df2\u88ab\u7981\u7528\uff0c\u65e0\u6cd5\u65b0\u589e\u4e0b\u7ea7\u8282\u70b9\u3002", "BudgetItemListPlugin_1",
                                        "pmgt-pmbs-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    // Reads the same item from the row again; that item would become the parent of
                    // the new node.
                    DynamicObject parent = row.getDynamicObject(FIELD_PROJECTKINDNUMBER);
                    if (parent != null) {
                        // A non-empty costitem collection on the prospective parent cancels the
                        // new operation.
                        DynamicObjectCollection costItemList = parent.getDynamicObjectCollection(COST_ITEM);
                        // a parent already mapped to cost items may not get children
                        if (!costItemList.isEmpty()) {
                            // The parent's localized name is put into the message through the %s
                            // placeholder.
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("\u4e0a\u7ea7\u201c%s\u201d\u9884\u7b97\u9879\u5df2\u7ecf\u6620\u5c04\u8fc7\u6210\u672c\u9879\uff0c\u4e0d\u5141\u8bb8\u65b0\u589e\u4e0b\u7ea7\u3002",
                                            "BudgetItemListPlugin_2", "pmgt-pmbs-formplugin",
                                            new Object[0]),
                                    parent.getLocaleString("name").getLocaleValue()));
                            args.setCancel(true);
                            return;
                        }
                        // a leaf parent referenced by business data may not get children
                        if (parent.getBoolean(FIELD_ISLEAF)) {
                            List<BaseDataRefenceKey> allRefs = BaseDataRefrenceHelper.getAllRefs(PMBS_BUDGETITEM,
                                    parent.getPkValue());
                            // References from other budget items are ignored; only the first
                            // reference from another entity counts.
                            Optional<BaseDataRefenceKey> refOptional = allRefs.stream()
                                    .filter(ref -> !PMBS_BUDGETITEM.equals(ref.getRefEntityKey())).findFirst();
                            if (refOptional.isPresent()) {
                                this.getView().showTipNotification(String.format(
                                        ResManager.loadKDString("\u4e0a\u7ea7\u201c%1$s\u201d\u9884\u7b97\u9879\u5df2\u88ab\u4e1a\u52a1\u6570\u636e\u5f15\u7528\uff0c\u4e0d\u5141\u8bb8\u65b0\u589e\u4e0b\u7ea7\u3002",
                                                "BudgetItemListPlugin_3", "pmgt-pmbs-formplugin",
                                                new Object[0]),
                                        parent.getLocaleString("name").getLocaleValue()));
                                args.setCancel(true);
                                return;
                            }
                        }
                    }
                }
                // Passing every check lets the new operation go on, and beforeShowBill then passes
                // the selected row as the parent.
                break;
            // enable
            case OPERATE_ENABLE:
                // Shows a tip and leaves before any save or refresh when nothing is selected.
                if (selectRows == null || selectRows.length == 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u6267\u884c\u7684\u6570\u636e\u3002", "BudgetItemListPlugin_4",
                                    "pmgt-pmbs-formplugin", new Object[0]));
                    return;
                }
                for (DynamicObject projectKind : projectKinds) {
                    String isEnable = projectKind.getString(FIELD_ENABLE);
                    // An item that is already enabled counts as a failure and is not saved again.
                    if ("1".equals(isEnable)) {
                        failMessage.append(String.format(ResManager.loadKDString("%s\uff1a\u6570\u636e\u5df2\u4e3a\u542f\u7528\u72b6\u6001\u3002",
                                        "BudgetItemListPlugin_5", "pmgt-pmbs-formplugin",
                                        new Object[0]),
                                projectKind.getString(FIELD_NUMBER)));
                        failCount++;
                    } else {
                        // a child cannot be enabled while its parent is disabled
                        DynamicObject parent = projectKind.getDynamicObject(FIELD_PARENT);
                        // A disabled parent blocks enabling the child, so a subtree can only be
                        // enabled from the top down.
                        if (parent != null && "0".equals(parent.getString(FIELD_ENABLE))) {
                            failMessage.append(String.format(ResManager.loadKDString("%s\uff1a\u7236\u8282\u70b9\u672a\u542f\u7528\u3002",
                                            "BudgetItemListPlugin_6", "pmgt-pmbs-formplugin",
                                            new Object[0]),
                                    projectKind.getString(FIELD_NUMBER)));
                            failCount++;
                        } else {
                            // Changed in memory only; every change is written by the single batch
                            // save below.
                            projectKind.set(FIELD_ENABLE, "1");
                            updateList.add(projectKind);
                        }
                    }

                }
                // Saves all changed items in one call; the array is empty when every item failed.
                SaveServiceHelper.save(updateList.toArray(new DynamicObject[updateList.size()]));
                if (failCount > 0) {
                    // A single selected row gets the plain failure text; several rows get a
                    // summary dialog with the details.
                    if (selectRows.length == 1) {
                        this.getView().showTipNotification(failMessage.toString());
                    } else {
                        // Arguments are selected, enabled and failed counts; for example, 3 rows
                        // with 1 already enabled give 3, 2, 1.
                        String msg = String.format(ResManager.loadKDString("\u5171%1$s\u5f20\u5355\u636e\uff0c\u6210\u529f\u542f\u7528%2$s\u5f20\uff0c\u5931\u8d25%3$s\u5f20\u3002",
                                        "BudgetItemListPlugin_7", "pmgt-pmbs-formplugin",
                                        new Object[0]),
                                selectRows.length, updateList.size(), failCount);
                        this.getView().showConfirm(msg, failMessage.toString(), MessageBoxOptions.OK,
                                ConfirmTypes.Default, null);
                    }
                } else {
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("\u542f\u7528\u6210\u529f\u3002", "BudgetItemListPlugin_8",
                                    "pmgt-pmbs-formplugin", new Object[0]));
                }
                // Rebuilds the tree so the grid shows the new enable states.
                this.getView().invokeOperation(OPERATE_REFRESH);
                break;
            // disable
            case OPERATE_DISABLE:
                if (selectRows == null || selectRows.length == 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u6267\u884c\u7684\u6570\u636e\u3002", "BudgetItemListPlugin_4",
                                    "pmgt-pmbs-formplugin", new Object[0]));
                    return;
                }
                // any non-leaf selected?
                for (DynamicObject projectKind : projectKinds) {
                    boolean isLeaf = projectKind.getBoolean(FIELD_ISLEAF);
                    if (!isLeaf) {
                        showConfirm = true;
                        break;
                    }
                }
                // non-leaf nodes: confirm disabling all descendants
                if (showConfirm) {
                    this.getView().showConfirm(
                            ResManager.loadKDString("\u7981\u7528\u63d0\u793a", "BudgetItemListPlugin_9",
                                    "pmgt-pmbs-formplugin", new Object[0]),
                            ResManager.loadKDString("\u9009\u4e2d\u9879\u76ee\u5206\u7c7b\u6709\u4e0b\u7ea7\u9879\u76ee\u5206\u7c7b\uff0c\u6b64\u6b21\u7981\u7528\u5c06\u7981\u7528\u5176\u6240\u6709\u4e0b\u7ea7\u9879\u76ee\u5206\u7c7b\uff0c\u662f\u5426\u7ee7\u7eed\uff1f",
                                    "BudgetItemListPlugin_10", "pmgt-pmbs-formplugin",
                                    new Object[0]),
                            MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                            new ConfirmCallBackListener(CALLBACKKEY_DISABLE, this));
                    break;
                }
                // Only reached when every selected item is a leaf, so no descendants need
                // disabling.
                for (DynamicObject projectKind : projectKinds) {
                    String isEnable = projectKind.getString(FIELD_ENABLE);
                    // An item that is already disabled counts as a failure and is not saved.
                    if ("0".equals(isEnable)) {
                        failMessage.append(String.format(ResManager.loadKDString("%s\uff1a\u6570\u636e\u5df2\u4e3a\u7981\u7528\u72b6\u6001\u3002",
                                        "BudgetItemListPlugin_11", "pmgt-pmbs-formplugin",
                                        new Object[0]),
                                projectKind.getString(FIELD_NUMBER)));
                        failCount++;
                    } else {
                        projectKind.set(FIELD_ENABLE, "0");
                        updateList.add(projectKind);
                    }

                }
                // One batch save for all items that were switched to "0".
                SaveServiceHelper.save(updateList.toArray(new DynamicObject[updateList.size()]));
                if (failCount > 0) {
                    if (selectRows.length == 1) {
                        this.getView().showTipNotification(failMessage.toString());
                    } else {
                        // The success count here is exactly the leaves that were switched, because
                        // no descendants are involved.
                        String msg = String.format(ResManager.loadKDString("\u5171%1$s\u5f20\u5355\u636e\uff0c\u6210\u529f\u7981\u7528%2$s\u5f20\uff0c\u5931\u8d25%3$s\u5f20\u3002",
                                        "BudgetItemListPlugin_12", "pmgt-pmbs-formplugin",
                                        new Object[0]),
                                selectRows.length, updateList.size(), failCount);
                        this.getView().showConfirm(msg, failMessage.toString(), MessageBoxOptions.OK,
                                ConfirmTypes.Default, null);
                    }
                } else {
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("\u7981\u7528\u6210\u529f\u3002", "BudgetItemListPlugin_13",
                                    "pmgt-pmbs-formplugin", new Object[0]));
                }
                // Rebuilds the tree to show the new states.
                this.getView().invokeOperation(OPERATE_REFRESH);
                break;
            // delete
            case OPERATE_DELETE:
                if (selectRows == null || selectRows.length == 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u6267\u884c\u7684\u6570\u636e\u3002", "BudgetItemListPlugin_4",
                                    "pmgt-pmbs-formplugin", new Object[0]));
                    return;
                }
                // any non-leaf selected?
                for (DynamicObject projectKind : projectKinds) {
                    boolean isLeaf = projectKind.getBoolean(FIELD_ISLEAF);
                    if (!isLeaf) {
                        showConfirm = true;
                        break;
                    }
                }
                // non-leaf nodes: confirm deleting all descendants
                if (showConfirm) {
                    this.getView().showConfirm(
                            ResManager.loadKDString("\u5220\u9664\u63d0\u793a", "BudgetItemListPlugin_14",
                                    "pmgt-pmbs-formplugin", new Object[0]),
                            ResManager.loadKDString("\u9009\u4e2d\u9884\u7b97\u9879\u6709\u4e0b\u7ea7\u9884\u7b97\u9879\uff0c\u6b64\u6b21\u5220\u9664\u5c06\u5220\u9664\u5176\u6240\u6709\u4e0b\u7ea7\u9884\u7b97\u9879\uff0c\u662f\u5426\u7ee7\u7eed\uff1f",
                                    "BudgetItemListPlugin_15", "pmgt-pmbs-formplugin",
                                    new Object[0]),
                            MessageBoxOptions.OKCancel, ConfirmTypes.Delete,
                            new ConfirmCallBackListener(CALLBACKKEY_DELETE, this));
                    break;
                }
                // Parent ids of the items to be deleted; siblings can add the same id twice, and
                // the in filter below loads that parent once.
                LinkedList parentIdList = new LinkedList();
                for (DynamicObject projectKind : projectKinds) {
                    String isEnable = projectKind.getString(FIELD_ENABLE);
                    // Disabled items cannot be deleted and are reported one per line.
                    if ("0".equals(isEnable)) {
                        failMessage.append(String.format(ResManager.loadKDString("%s\uff1a\u6570\u636e\u5df2\u7981\u7528\uff0c\u4e0d\u80fd\u5220\u9664\u3002",
                                        "BudgetItemListPlugin_16", "pmgt-pmbs-formplugin",
                                        new Object[0]),
                                projectKind.getString(FIELD_NUMBER)));
                        failMessage.append("\r\n");
                        failCount++;
                    } else if (BaseDataRefrenceHelper.isRefrenced(PMBS_BUDGETITEM, projectKind.getPkValue())) {
                        failMessage.append(String.format(ResManager.loadKDString("%s\uff1a\u6570\u636e\u5df2\u88ab\u5176\u4ed6\u5355\u636e\u5f15\u7528\u3002",
                                        "BudgetItemListPlugin_17", "pmgt-pmbs-formplugin",
                                        new Object[0]),
                                projectKind.getString(FIELD_NUMBER)));
                        failMessage.append("\r\n");
                        failCount++;
                    } else {
                        // Only items that pass both checks are deleted.
                        deleteIds.add(projectKind.getPkValue());
                        // remember the parent so its isleaf flag can be updated after deleting
                        DynamicObject parent = projectKind.getDynamicObject(FIELD_PARENT);
                        if (parent != null) {
                            parentIdList.add(parent.getPkValue());
                        }
                    }
                }
                // Parents are loaded before the delete so that deleteProjectKind can check
                // afterwards whether they still have children.
                QFilter qFilter = new QFilter(FIELD_ID, "in", parentIdList);
                DynamicObject[] parents = QueryDataServiceUtils.loadDyn(PMBS_BUDGETITEM,
                        SELECTED_FIELDS, new QFilter[]{qFilter});
                // Deletes the ids with their subtrees and resets the leaf flag on parents left
                // without children.
                deleteProjectKind(deleteIds, parents);
                if (failCount > 0) {
                    if (selectRows.length == 1) {
                        this.getView().showTipNotification(failMessage.toString());
                    } else {
                        // deleteIds is read after deleteProjectKind, which adds descendants into
                        // the same set, so the count covers everything that was removed.
                        String msg = String.format(ResManager.loadKDString("\u5171%1$s\u5f20\u5355\u636e\uff0c\u6210\u529f\u5220\u9664%2$s\u5f20\uff0c\u5931\u8d25%3$s\u5f20\u3002",
                                        "BudgetItemListPlugin_18", "pmgt-pmbs-formplugin",
                                        new Object[0]),
                                selectRows.length, deleteIds.size(), failCount);
                        this.getView().showConfirm(msg, failMessage.toString(), MessageBoxOptions.OK,
                                ConfirmTypes.Default, null);
                    }
                } else {
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("\u5220\u9664\u6210\u529f\u3002", "BudgetItemListPlugin_19",
                                    "pmgt-pmbs-formplugin", new Object[0]));
                }
                // Rebuilds the tree without the deleted nodes.
                this.getView().invokeOperation(OPERATE_REFRESH);
                break;
            case RETURN_DATA:
                // Returning needs at least one row; otherwise a message is shown and the operation
                // is cancelled.
                if (selectRows == null || selectRows.length == 0) {
                    this.getView()
                            .showMessage(ResManager.loadKDStringExt("\u6ca1\u6709\u9009\u4e2d\u884c\u3002",
                                    "BudgetItemListPlugin_20", "pmgt-pmbs-formplugin",
                                    new Object[]{}));
                    args.setCancel(true);
                    return;
                }
                // The form is assumed to be opened as a list, here as a lookup whose multi-select
                // flag decides how many rows may be returned.
                ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
                boolean multiSelect = listShowParameter.isMultiSelect();
                if (!multiSelect) {
                    // Single-select mode refuses more than one row.
                    if (selectRows.length > 1) {
                        this.getView().showMessage(ResManager.loadKDStringExt("\u53ea\u80fd\u9009\u4e2d1\u884c\u3002",
                                "BudgetItemListPlugin_21", "pmgt-pmbs-formplugin",
                                new Object[]{}));
                        args.setCancel(true);
                        return;
                    }
                }
                // Built from the reloaded records, so the order follows the query and not the
                // selection.
                ListSelectedRowCollection returnData = new ListSelectedRowCollection();
                for (DynamicObject row : projectKinds) {
                    ListSelectedRow returnProjectKind = new ListSelectedRow(row.getPkValue(), Boolean.TRUE);
                    returnData.add(returnProjectKind);
                }
                // Hands the selection to the opening form, then closes this one.
                this.getView().returnDataToParent(returnData);
                this.getView().invokeOperation(OPERATE_CLOSE);
                break;
            default:
                break;
        }
    }

    // Recursively collects all descendants of the given nodes
    private void addAllSons(Set<Object> ids, Set<Object> parentIds) {

        // Loads the direct children of all the given parents in one query.
        DynamicObject[] sons = QueryDataServiceUtils.loadDyn(PMBS_BUDGETITEM,
                SELECTED_FIELDS, new QFilter[]{new QFilter(FIELD_PARENT, "in", parentIds)});
        Set<Object> parentPkList = new HashSet<>();
        // Recursion ends once a level has no children.
        if (sons != null && sons.length > 0) {
            for (DynamicObject son : sons) {
                // Only non-leaf children become the next level's parents, which saves queries for
                // leaves.
                if (!son.getBoolean(FIELD_ISLEAF)) {
                    parentPkList.add(son.getPkValue());
                }
                ids.add(son.getPkValue());
            }
            // For example, deleting A whose children are B (non-leaf) and C (leaf): ids become {A,
            // B, C}, then B's children are loaded on the next call.
            addAllSons(ids, parentPkList);
        }
    }

    // Deletes the nodes with all descendants and marks parents without remaining children as leaves
    private void deleteProjectKind(Set<Object> deleteIds, DynamicObject[] parents) {
        // The same set is passed as collector and as first parents, so it grows from the selected
        // ids into their whole subtrees.
        addAllSons(deleteIds, deleteIds);
        // Deletes every collected id in one call.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(PMBS_BUDGETITEM),
                deleteIds.toArray(new Object[deleteIds.size()]));
        LinkedList<DynamicObject> updateList = new LinkedList();
        // ORM instance used only for the existence checks below.
        ORM orm = ORM.create();
        for (DynamicObject parent : parents) {
            // Checked after the delete; a parent that still has unselected children keeps its
            // non-leaf flag.
            QFilter qFilter = new QFilter(FIELD_PARENT, "=", parent.getPkValue());
            boolean isExist = orm.exists(PMBS_BUDGETITEM, new QFilter[]{qFilter});
            if (!isExist) {
                // A parent with no remaining children becomes a leaf again, so later new and
                // delete checks treat it as one.
                parent.set(FIELD_ISLEAF, Boolean.TRUE);
                updateList.add(parent);
            }
        }
        // Saves only the parents whose flag changed.
        SaveServiceHelper.save(updateList.toArray(new DynamicObject[updateList.size()]));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Hooks the grid so that hyperLinkClick and cellClick receive its events.
        TreeEntryGrid grid = this.getControl(KEY_TREEENTRYENTITY);
        grid.addHyperClickListener(this);
        grid.addCellClickListener(this);
    }

    // Opens the budget item clicked in the tree
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        DynamicObjectCollection gridRows = this.getModel().getEntryEntity(KEY_TREEENTRYENTITY);
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        // Only links on the item column open a form.
        if (FIELD_PROJECTKINDNUMBER.equals(fieldName)) {
            BillShowParameter showParameter = new BillShowParameter();
            // Opens the item of the clicked row by its pk.
            showParameter.setPkId(gridRows.get(rowIndex).get(FIELD_PROJECTKINDNUMBERID));
            showParameter.setFormId(PMBS_BUDGETITEM);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The F7 lookup variant opens the item read-only and without a callback; elsewhere it
            // opens for editing, and its close triggers a refresh through closedCallBack.
            if ("pmbs_budgetitemf7".equals(this.getView().getEntityId())) {
                showParameter.setStatus(OperationStatus.VIEW);
            } else {
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACKKEY_EDIT));
            }

            this.getView().showForm(showParameter);
        }
    }

    // Recursively collects all enabled descendants and marks them disabled
    private void addAllEnableSons(Set<DynamicObject> enableSonList, List<Object> parentIds) {

        // An empty parent list ends the recursion without a query.
        if (parentIds.size() > 0) {
            QFilter qFilter = new QFilter(FIELD_PARENT, "in", parentIds);
            // Only enabled children are loaded. A child that is already disabled is skipped, and
            // its subtree is not visited from here.
            qFilter.and(new QFilter(FIELD_ENABLE, "=", "1"));
            DynamicObject[] enableSons = QueryDataServiceUtils
                    .loadDyn(PMBS_BUDGETITEM, SELECTED_FIELDS,
                            new QFilter[]{qFilter});
            ArrayList<Object> parentPkList = new ArrayList<>();
            if (enableSons != null && enableSons.length > 0) {
                for (DynamicObject son : enableSons) {
                    // Disabled in memory only; the caller decides whether to save the collected
                    // objects.
                    son.set(FIELD_ENABLE, "0");
                    enableSonList.add(son);
                    // Every enabled child becomes a next-level parent, whatever its leaf flag.
                    parentPkList.add(son.getPkValue());
                }
            }
            addAllEnableSons(enableSonList, parentPkList);
        }
    }

    // Collects all descendants of the given nodes
    private void getAllLeafSons(Set<DynamicObject> leafSons, List<Object> parentIds) {
        // Empty input yields nothing.
        if (parentIds.size() > 0) {
            QFilter qFilter = new QFilter(FIELD_PARENT, "in", parentIds);
            DynamicObject[] sons = QueryDataServiceUtils.loadDyn(PMBS_BUDGETITEM,
                    SELECTED_FIELDS, new QFilter[]{qFilter});
            ArrayList<Object> parentPkList = new ArrayList<>();
            if (sons != null && sons.length > 0) {
                for (DynamicObject son : sons) {
                    // Children are collected whatever their enable value; non-leaf children are
                    // also searched for their own children.
                    leafSons.add(son);
                    if (!son.getBoolean(FIELD_ISLEAF)) {
                        parentPkList.add(son.getPkValue());
                    }
                }
            }
            // Deeper levels are gathered the same way, whatever their enable value.
            getAllLeafSons(leafSons, parentPkList);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The base handler runs first.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        DynamicObjectCollection gridRows = this.getModel().getEntryEntity(KEY_TREEENTRYENTITY);
        TreeEntryGrid grid = (TreeEntryGrid) this.getView().getControl(KEY_TREEENTRYENTITY);
        // Re-reads the selection at the time of the answer, not at the time the confirm opened.
        int[] selectRows = grid.getSelectRows();
        ArrayList pkList = new ArrayList();
        for (int rowIndex : selectRows) {
            pkList.add(gridRows.get(rowIndex).get(FIELD_PROJECTKINDNUMBERID));
        }
        // Reloads the selected items so the checks use stored values.
        DynamicObject[] projectKinds = QueryDataServiceUtils.loadDyn(PMBS_BUDGETITEM, SELECTED_FIELDS,
                new QFilter[]{new QFilter(FIELD_ID, "in", pkList)});
        int failCount = 0;
        StringBuilder failMessage = new StringBuilder();
        // A set, so the selected items and the descendants collected into it are saved in one
        // batch.
        Set<DynamicObject> updateList = new HashSet();
        HashSet<Object> deleteIds = new HashSet();
        // disable a node together with all its descendants
        if (CALLBACKKEY_DISABLE.equals(callBackId) && (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes)) {
            // ids of the non-leaf nodes
            ArrayList<Object> parentIds = new ArrayList();
            for (DynamicObject projectKind : projectKinds) {
                String isEnable = projectKind.getString(FIELD_ENABLE);
                // Items already disabled are reported and left out.
                if ("0".equals(isEnable)) {
                    failMessage.append(String.format(ResManager.loadKDString("%s\uff1a\u6570\u636e\u5df2\u4e3a\u7981\u7528\u72b6\u6001\u3002",
                                    "BudgetItemListPlugin_11", "pmgt-pmbs-formplugin",
                                    new Object[0]),
                            projectKind.getString(FIELD_NUMBER)));
                    failCount++;
                } else {
                    boolean isLeaf = projectKind.getBoolean(FIELD_ISLEAF);
                    // Only non-leaf items need their descendants disabled.
                    if (!isLeaf) {
                        parentIds.add(projectKind.getPkValue());
                    }
                    projectKind.set(FIELD_ENABLE, "0");
                    updateList.add(projectKind);
                }
            }
            // Adds every enabled descendant, already switched to "0", into the same set.
            addAllEnableSons(updateList, parentIds);
            // One save covers the selected items and all the descendants found.
            SaveServiceHelper.save(updateList.toArray(new DynamicObject[updateList.size()]));
            if (failCount > 0) {
                if (selectRows.length == 1) {
                    this.getView().showTipNotification(failMessage.toString());
                } else {
                    String msg = String.format(ResManager.loadKDString("\u5171%1$s\u5f20\u5355\u636e\uff0c\u6210\u529f\u7981\u7528%2$s\u5f20\uff0c\u5931\u8d25%3$s\u5f20\u3002",
                                    "BudgetItemListPlugin_12", "pmgt-pmbs-formplugin",
                                    new Object[0]),
                            (updateList.size()) + failCount, updateList.size(), failCount);
                    this.getView().showConfirm(msg, failMessage.toString(), MessageBoxOptions.OK,
                            ConfirmTypes.Default, null);

                }
            } else {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("\u7981\u7528\u6210\u529f\u3002", "BudgetItemListPlugin_13",
                                "pmgt-pmbs-formplugin", new Object[0]));
            }
            // Rebuilds the tree to show the disabled subtree.
            this.getView().invokeOperation(OPERATE_REFRESH);
            // delete a node together with all its descendants
        } else if (CALLBACKKEY_DELETE.equals(callBackId) && (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes)) {
            LinkedList parentIdList = new LinkedList();
            for (DynamicObject projectKind : projectKinds) {
                String isEnable = projectKind.getString(FIELD_ENABLE);
                if ("0".equals(isEnable)) {
                    // The number and the message are joined directly here, unlike the formatted %s
                    // messages of the other branches.
                    failMessage.append(projectKind.getString(FIELD_NUMBER));
                    failMessage.append(ResManager.loadKDString("\u6570\u636e\u5df2\u7981\u7528\uff0c\u4e0d\u80fd\u5220\u9664\u3002",
                            "BudgetItemListPlugin_22", "pmgt-pmbs-formplugin", new Object[0]));
                    failMessage.append("\r\n");
                    failCount++;
                } else if (BaseDataRefrenceHelper.isRefrenced(PMBS_BUDGETITEM, projectKind.getPkValue())) {
                    failMessage.append(String.format(ResManager.loadKDString("%s\uff1a\u6570\u636e\u5df2\u88ab\u5176\u4ed6\u5355\u636e\u5f15\u7528\u3002",
                                    "BudgetItemListPlugin_17", "pmgt-pmbs-formplugin",
                                    new Object[0]),
                            projectKind.getString(FIELD_NUMBER)));
                    failMessage.append("\r\n");
                    failCount++;
                } else {
                    boolean isLeaf = projectKind.getBoolean(FIELD_ISLEAF);
                    // For a non-leaf item the subtree is checked, since deleting it removes all of
                    // its descendants too.
                    if (!isLeaf) {
                        // a node cannot be deleted while any of its descendants is referenced
                        HashSet<DynamicObject> leafSons = new HashSet();
                        ArrayList<Object> queryParentList = new ArrayList<>();
                        queryParentList.add(projectKind.getPkValue());
                        // Gathers all the item's descendants for the reference check.
                        getAllLeafSons(leafSons, queryParentList);
                        boolean isRefrenced = false;
                        for (DynamicObject leaf : leafSons) {
                            // Stops at the first referenced descendant.
                            isRefrenced = BaseDataRefrenceHelper.isRefrenced(PMBS_BUDGETITEM, leaf.getPkValue());
                            if (isRefrenced) {
                                break;
                            }
                        }
                        if (isRefrenced) {
                            failMessage.append(String.format(ResManager.loadKDString("%s\uff1a\u5176\u4e0b\u6e38\u6570\u636e\u5df2\u88ab\u5176\u4ed6\u5355\u636e\u5f15\u7528\u3002",
                                            "BudgetItemListPlugin_23", "pmgt-pmbs-formplugin",
                                            new Object[0]),
                                    projectKind.getString(FIELD_NUMBER)));
                            failMessage.append("\r\n");
                            failCount++;
                            // Skips the item, so neither it nor its subtree is deleted.
                            continue;
                        }
                    }
                    // The item passed every check; deleteProjectKind adds its descendants later.
                    deleteIds.add(projectKind.getPkValue());

                    // remember the parent so its isleaf flag can be updated after deleting
                    DynamicObject parent = projectKind.getDynamicObject(FIELD_PARENT);
                    if (parent != null) {
                        parentIdList.add(parent.getPkValue());
                    }
                }
            }

            // Parents are loaded before deletion for the leaf-flag update.
            QFilter qFilter = new QFilter(FIELD_ID, "in", parentIdList);
            DynamicObject[] parents = QueryDataServiceUtils.loadDyn(PMBS_BUDGETITEM,
                    SELECTED_FIELDS, new QFilter[]{qFilter});
            // Deletes the subtrees and resets the leaf flag on parents left without children.
            deleteProjectKind(deleteIds, parents);
            if (failCount > 0) {
                if (selectRows.length == 1) {
                    this.getView().showTipNotification(failMessage.toString());
                } else {
                    String msg = String.format(ResManager.loadKDString("\u5171%1$s\u5f20\u5355\u636e\uff0c\u6210\u529f\u5220\u9664%2$s\u5f20\uff0c\u5931\u8d25%3$s\u5f20\u3002",
                                    "BudgetItemListPlugin_18", "pmgt-pmbs-formplugin",
                                    new Object[0]),
                            selectRows.length, selectRows.length - failCount, failCount);
                    this.getView().showConfirm(msg, failMessage.toString(), MessageBoxOptions.OK,
                            ConfirmTypes.Default, null);

                }
            } else {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("\u5220\u9664\u6210\u529f\u3002", "BudgetItemListPlugin_19",
                                "pmgt-pmbs-formplugin", new Object[0]));
            }
            // Rebuilds the tree after the deletion.
            this.getView().invokeOperation(OPERATE_REFRESH);
        }
    }

    // Passes the selected row as parent to a new budget item
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        DynamicObjectCollection gridRows = this.getModel().getEntryEntity(KEY_TREEENTRYENTITY);
        TreeEntryGrid grid = (TreeEntryGrid) this.getView().getControl(KEY_TREEENTRYENTITY);
        int[] selectRows = grid.getSelectRows();
        // A parent is only passed when a new item is opened with exactly one row selected; with no
        // selection the new item has no parent.
        if ((e.getParameter().getStatus() == OperationStatus.ADDNEW) && (selectRows != null && selectRows.length == 1 && selectRows[0] != -1)) {
            Map<String, Object> parentInfo = new HashMap(16);
            parentInfo.put("key", FIELD_PARENT);
            // The pk of the selected row's item is passed as the value for the parent field.
            parentInfo.put("value", (gridRows.get(selectRows[0])).getDynamicObject(FIELD_PROJECTKINDNUMBER).getPkValue());
            // The key/value map reaches the opened form under the custom parameter tree_parent_id.
            e.getParameter().setCustomParam("tree_parent_id", parentInfo);
            // The close callback makes closedCallBack refresh the tree after the new form closes.
            e.getParameter().setCloseCallBack(new CloseCallBack(this, CALLBACKKEY_ADDNEW));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Both add-new and edit closings refresh the tree; other callback ids are ignored.
        switch (actionId) {
            case CALLBACKKEY_ADDNEW:
                this.getView().invokeOperation(OPERATE_REFRESH);
                break;
            case CALLBACKKEY_EDIT:
                this.getView().invokeOperation(OPERATE_REFRESH);
                break;

        }
    }

    // Keeps a single selection in single-select mode and selects or clears whole subtrees in the multi-select F7
    public void cellClick(CellClickEvent event) {
        String fieldKey = event.getFieldKey();
        // The form id limits the subtree selection to the pmbs_budgetitemf7 lookup.
        String formId = this.getView().getFormShowParameter().getFormId();
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        boolean isMultiSelect = listShowParameter.isMultiSelect();
        TreeEntryGrid grid = (TreeEntryGrid) event.getSource();
        int row = event.getRow();
        // Selection as it stands after the click.
        int[] selectRows = grid.getSelectRows();
        int rowCount = this.getModel().getEntryRowCount(KEY_TREEENTRYENTITY);
        // single select: keep only the clicked row
        if (!isMultiSelect && selectRows != null && selectRows.length > 0) {
            grid.selectRows(new int[]{row}, row);
        }
        // Subtree handling only runs in the multi-select F7; a click on the last row runs it too,
        // so the cached selection stays current.
        if (isMultiSelect && "pmbs_budgetitemf7".equals(formId)) {
            Set<Integer> selectRowSet = new HashSet();
            // select all or clear all
            boolean isAllSelectOrClear = false;
            // An empty selection or a full one counts as clear-all or select-all, and no subtree
            // adjustment is made.
            if (selectRows == null || selectRows.length == 0 || selectRows.length == rowCount) {
                isAllSelectOrClear = true;
            }
            // Copies the current selection into a set so descendants can be added or removed.
            if (selectRows != null && selectRows.length > 0) {
                for (int i : selectRows) {
                    selectRowSet.add(i);
                }
            }
            boolean isCancelSelect = false;
            Set<Integer> reduceRowSet = new HashSet();
            // compare with the cached selection to find the toggled row and whether it was selected or cleared
            if (!isAllSelectOrClear && FIELD_CHECKBOX.equals(fieldKey)) {
                String selectRowString = this.getPageCache().get("BudgetItemSelectRows");
                if (selectRowString != null) {
                    String[] rowStringArray = selectRowString.split(",");
                    // Fewer rows now than in the cache means the click cleared a row.
                    if (rowStringArray.length > selectRows.length) {
                        isCancelSelect = true;
                    }
                    if (selectRows.length > 0) {
                        HashSet<Integer> selectRowStringSet = new HashSet();
                        for (String rowString : rowStringArray) {
                            Integer index = Integer.valueOf(rowString);
                            selectRowStringSet.add(index);
                        }
                        if (isCancelSelect) {
                            // The cleared row is the first cached index that is no longer
                            // selected.
                            for (int rowIndex : selectRowStringSet) {
                                if (!selectRowSet.contains(rowIndex)) {
                                    row = rowIndex;
                                    break;
                                }
                            }
                        } else {
                            // The added row is a selected index missing from the cache; for
                            // example, cache "0,2" and selection [0, 2, 3] give row 3.
                            for (int i : selectRows) {
                                if (!selectRowStringSet.contains(i)) {
                                    row = i;
                                }
                            }
                        }
                    }
                }
            }

            if (!isAllSelectOrClear) {
                if (!isCancelSelect) {
                    // selecting: add all descendants
                    selectRowSet.add(row);
                    // Selecting a row also selects every row of its subtree.
                    getSubRowIndex(row, rowCount, selectRowSet);
                } else {
                    // clearing: remove all descendants
                    reduceRowSet.add(row);
                    // Clearing a row collects it and its subtree, which are then removed from the
                    // selection.
                    getSubRowIndex(row, rowCount, reduceRowSet);
                    selectRowSet.removeAll(reduceRowSet);
                }
            }
            // Turns the set into the array for selectRows and builds the comma-separated cache
            // string at the same time.
            int[] finalSelectRows = new int[selectRowSet.size()];
            int i = 0;
            StringBuilder stringBuilder = new StringBuilder();
            for (Integer integer : selectRowSet) {
                finalSelectRows[i] = integer;
                stringBuilder.append(integer).append(',');
                ++i;
            }
            // Applies the adjusted selection, focusing the toggled row.
            grid.selectRows(finalSelectRows, row);
            // Stores the selection for the next click's diff; an empty selection is stored as
            // null.
            this.getPageCache().put("BudgetItemSelectRows",
                    stringBuilder.length() == 0 ? null : stringBuilder.substring(0, stringBuilder.length() - 1));
        }
    }

    /**
     * Double clicks are ignored.
     */
    public void cellDoubleClick(CellClickEvent event) {
    }

    // Recursively adds the rows below the given row to the set and returns the last row of its subtree
    private int getSubRowIndex(int row, int rowCount, Set<Integer> selectRowSet) {
        // Children are recognised by their pid column holding this row's pk, and they follow their
        // parent directly in the grid.
        Object pkValue = this.getModel().getEntryRowEntity(KEY_TREEENTRYENTITY, row).getPkValue();
        for (int i = row + 1; i < rowCount; i++) {
            DynamicObject rowEntity = this.getModel().getEntryRowEntity(KEY_TREEENTRYENTITY, i);
            // The first following row that is not a child of this row ends the subtree, so the
            // previous index is its last row.
            if (!pkValue.toString().equals(rowEntity.getString("pid"))) {
                return i - 1;
            } else {
                selectRowSet.add(i);
                // The grandchildren are added too, and the loop resumes after the last row of that
                // child's subtree. For example, rows A, B (child of A), C (child of B), D (child
                // of A), E: starting at A, the set gets 1, 2 and 3 and the call returns 3.
                i = getSubRowIndex(i, rowCount, selectRowSet);
            }
        }
        // The subtree runs to the end of the grid.
        return rowCount;
    }

}
