/*
 * Fills a tree grid with project budget records that match the list filter and lets the user pick
 * rows to return to the calling form. setFilter rebuilds the tree: the matching budgets and any
 * ancestors they need are linked into parent and child lists and written depth-first, so each
 * subtree takes a contiguous run of rows right after its parent. The leaf and descendant lookups
 * depend on that layout. Cell clicks adjust the selection, keeping only leaves unless the
 * notonlyleaf parameter is present and cascading to descendants, and store the result in the page
 * cache for the next click. The return operation rejects budget numbers the caller already holds,
 * then hands back the selected primary keys and closes.
 */
package kd.pmgt.pmbs.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProjectBudgetListPlugin extends AbstractListPlugin implements CellClickListener {

    private static final String KEY_TREEENTRYENTITY = "treeentryentity";
    private static final String RETURN_DATA = "doreturndata";
    private static final String OPERATE_CLOSE = "close";
    private static final String NOTONLYLEAF_PARAM = "notonlyleaf";
    /**
     * Same literal that cellClick compares the clicked field key with to detect a click in a row's
     * left-hand area.
     */
    public static final String FIELD_CHECKBOX = "0";
    /**
     * Custom parameter holding the budget numbers the caller already has; beforeDoOperation stops
     * any of them from being returned.
     */
    private static final String BUDEGETNUMS = "budgetnums";


    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);

        List<QFilter> qFilters = event.getQFilters();

        // 首次的过滤条件保存到page cache，之后每次过滤时追加这些初始过滤条件
        if (getPageCache().get("initfilter") == null) {
            getPageCache().put("initfilter", SerializationUtils.toJsonString(qFilters));
        } else {
            // Later filter events get the first event's filters appended, so the initial
            // restriction still applies after the user adds conditions of their own.
            qFilters.addAll(SerializationUtils.fromJsonStringToList(getPageCache().get("initfilter"), QFilter.class));
        }

        // The whole tree is rebuilt from the combined filters on every filter event.
        initList(qFilters);
    }

    /**
     * 设置列表数据
     * @param qFilters 过滤条件
     */
    private void initList(List<QFilter> qFilters) {

        // 清空树形列表数据
        getModel().deleteEntryData(KEY_TREEENTRYENTITY);

        // 0. 根据过滤条件，加载预算数据
        DynamicObject[] projectBudgets = BusinessDataServiceHelper.load("pmas_projectbudget",
                "name,number, description, siamount, viamount, budgetamount, vichangeamount, budgetitem, sourcetype, project, parent, currency, sequence",
                qFilters.toArray(new QFilter[qFilters.size()]), "sequence asc");

        // 1. 校验是否有过滤出数据
        if (projectBudgets == null || projectBudgets.length == 0) {
            // The grid was already emptied above, so this shows an empty tree.
            getView().updateView(KEY_TREEENTRYENTITY);
            return;
        }

        // 2. 获取当前列表数据
        DynamicObjectCollection entries = getModel().getEntryEntity(KEY_TREEENTRYENTITY);
        // New rows are created with this type so they match the grid's entry structure.
        DynamicObjectType dt = entries.getDynamicObjectType();

        // Keyed by parent id; each list keeps children in the order recursiveAddData placed them,
        // which follows the sequence sort of the load.
        HashMap<Long, ArrayList<DynamicObject>> childMap = new HashMap<>();
        ArrayList<DynamicObject> firstLevelList = new ArrayList<>();

        // 3. 预处理数据
        buildDataRelationship(projectBudgets, firstLevelList, childMap);

        for (DynamicObject firstLevelData : firstLevelList) {
            // Each root is written together with its whole subtree before the next root, which
            // gives the contiguous row layout.
            recursiveAddEntry(entries, dt, firstLevelData, childMap);
        }

        // 6. 刷新树形列表并展开
        getModel().updateEntryCache(entries);
        TreeEntryGrid treeEntryGrid = this.getControl(KEY_TREEENTRYENTITY);
        treeEntryGrid.setCollapse(false);
        getView().updateView(KEY_TREEENTRYENTITY);


    }

    /**
     * 预处理数据，构建树形列表数据关系.<br>
     * @param projectBudgets 所有根据过滤条件加载获得的预算数据
     * @param firstLevelList 第一层数据
     * @param childMap 上一层级对应子对象键值对
     */
    private void buildDataRelationship(DynamicObject[] projectBudgets, ArrayList<DynamicObject> firstLevelList, HashMap<Long, ArrayList<DynamicObject>> childMap) {

        // 将结果构建成一个key为id value为原DynamicObject数据的map备用
        HashMap<Long, DynamicObject> dataMap = new HashMap<>();
        for (DynamicObject projectBudget : projectBudgets) {
            // Holds only the filtered records; parents fetched from the database later are not
            // added here.
            dataMap.put(projectBudget.getLong("id"),projectBudget);
        }

        // 递归遍历添加节点数据
        HashSet<Long> hasAddedSet = new HashSet<>();
        for (DynamicObject projectBudget : projectBudgets) {
            recursiveAddData(projectBudget, firstLevelList, childMap, hasAddedSet, dataMap);
        }
    }

    /**
     * 递归添加数据结构，获取第一层级数据和上一层级对应子对象键值对
     * @param projectBudget 原对象
     * @param firstLevelList 第一层数据
     * @param childMap 上一层级对应子对象键值对
     * @param hasAddedSet hasAddedSet
     * @param dataMap 所有根据过滤条件加载获得的预算数据
     */
    private void recursiveAddData(DynamicObject projectBudget, ArrayList<DynamicObject> firstLevelList,
                                  HashMap<Long, ArrayList<DynamicObject>> childMap, HashSet<Long> hasAddedSet, HashMap<Long, DynamicObject> dataMap) {

        long id = projectBudget.getLong("id");

        // A record already placed, for example as an earlier child's parent, is skipped so it is
        // not listed twice.
        if (!hasAddedSet.contains(id)) {
            long parentId = projectBudget.getLong("parent");
            //父id为0说明是根元素
            if (parentId == 0L) {
                firstLevelList.add(projectBudget);
            } else {
                // 将当前数据放入父子关系map中
                ArrayList<DynamicObject> childList = childMap.get(parentId);
                if (childList == null) {
                    childList = new ArrayList<>();
                    childMap.put(parentId, childList);
                }
                childList.add(projectBudget);

                // 如果已加载数据中找不到对应的父级，就去数据库查找
                DynamicObject parent = dataMap.get(parentId);
                // A parent outside the filtered results is loaded when it exists, so a matching
                // child still shows under its full ancestor chain. Example: child 7 with parent 5
                // goes into childMap[5], 5 is loaded, and if 5 has parent 0 it becomes a root. If
                // the parent does not exist, the child stays under an id that no root reaches and
                // is never shown.
                if (parent == null && QueryServiceHelper.exists("pmas_projectbudget", parentId)) {
                    parent = BusinessDataServiceHelper.loadSingle(parentId, "pmas_projectbudget");
                }
                if (parent != null) {
                    recursiveAddData(parent, firstLevelList, childMap, hasAddedSet, dataMap);
                }

            }
            // Marked only after its parent chain has been handled.
            hasAddedSet.add(projectBudget.getLong("id"));
        }
    }

    /**
     * 递归添加entry<br>
     * @param entries 树形列表数据
     * @param dt 树形列表分录类型
     * @param data 当前节点数据
     * @param childMap 上一层级对应子对象键值对
     */
    private void recursiveAddEntry(DynamicObjectCollection entries, DynamicObjectType dt, DynamicObject data, HashMap<Long, ArrayList<DynamicObject>> childMap) {

        // The parent row is added before its children, so rows come out in pre-order.
        addEntryData(entries, dt, data);

        // 获取当前节点的子对象
        ArrayList<DynamicObject> childList = childMap.get(data.getLong("id"));

        // 如果有子节点就递归
        if (childList != null && childList.size() > 0) {
            for (DynamicObject child : childList) {
                recursiveAddEntry(entries, dt, child, childMap);
            }
        }
    }


    /**
     * 树形列表设置值<br>
     * @param entries 树形列表数据
     * @param dt 树形列表分录类型
     * @param projectBudget 预算数据
     */
    private void addEntryData(DynamicObjectCollection entries, DynamicObjectType dt, DynamicObject projectBudget) {

        DynamicObject entry = new DynamicObject(dt);
        // The row id is the budget's primary key, so the keys returned later are budget ids.
        entry.set("id", projectBudget.getPkValue());
        entry.set("number", projectBudget.get("number"));
        entry.set("name", projectBudget.get("name"));
        entry.set("number", projectBudget.get("number"));
        entry.set("budgetitem", projectBudget.getDynamicObject("budgetitem"));
        entry.set("project", projectBudget.getDynamicObject("project"));
        entry.set("desc", projectBudget.get("description"));
        // Parent id, 0 for roots; getSubRowIndex and getIsLeafRowIndex compare it with row ids to
        // find children.
        entry.set("pid",projectBudget.getLong("parent"));



        entries.add(entry);
    }

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        TreeEntryGrid grid = this.getControl(KEY_TREEENTRYENTITY);
        grid.addCellClickListener(this);
    }

    @Override
    public void cellClick(CellClickEvent event) {

        ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
        boolean isMultiSelect = listShowParameter.isMultiSelect();
        // Any non-null value turns the mode on; the value itself is ignored.
        boolean notOnlyLeaf = listShowParameter.getCustomParam(NOTONLYLEAF_PARAM) != null;

        TreeEntryGrid grid = (TreeEntryGrid) event.getSource();
        int row = event.getRow();
        int[] selectRows = grid.getSelectRows();
        int rowCount = getModel().getEntryRowCount(KEY_TREEENTRYENTITY);
        String fieldKey = event.getFieldKey();

        // 单选处理
        if (!isMultiSelect && selectRows != null && selectRows.length > 0) {
            // In single-select mode only the clicked row is considered, whatever else the grid
            // reports.
            selectRows = new int[]{row};
        }

        Set<Integer> selectRowSet = new HashSet<>(10);
        Set<Integer> isLeafRowSet = new HashSet<>(0);
        if (selectRows != null && selectRows.length > 0) {
            // 获取叶子节点 取消选中当前行，如果是非叶子节点，则不选中行
            isLeafRowSet = getIsLeafRowIndex();

            for (int index : selectRows) {
                boolean isLeaf = isLeafRowSet.contains(index);
                // Non-leaf rows drop out of the kept selection unless notOnlyLeaf is set.
                if (isLeaf || notOnlyLeaf) {
                    selectRowSet.add(index);
                }
            }
        }

        if (isMultiSelect) {
            // A click on the last row skips the cascade logic, so only the filtered selection is
            // applied.
            if (row != rowCount - 1) {
                // 是否全选、清空
                boolean isAllSelectOrClear = false;
                // Nothing selected, or every row selected, counts as select-all or clear, and no
                // subtree is added or removed.
                if (selectRows == null || selectRows.length == 0 || selectRows.length == rowCount) {
                    isAllSelectOrClear = true;
                }
                // 当前行是否取消选中
                boolean isCancelSelect = false;
                Set<Integer> reduceRowSet = new HashSet<>();
                // 全选和清空不涉及以下分支逻辑
                if (!isAllSelectOrClear) {
                    // 点击卡片的左侧区域
                    if (FIELD_CHECKBOX.equals(fieldKey)) {
                        String selectRowString = getPageCache().get("ProBudgetItemSelectRows");
                        if (selectRowString != null) {
                            String[] rowStringArray = selectRowString.split(",");
                            // Fewer rows now than cached means a row was unticked.
                            if (rowStringArray.length > selectRows.length) {
                                isCancelSelect = true;
                            }
                            if (selectRows.length > 0) {
                                Set<Integer> selectRowStringSet = new HashSet<>(rowStringArray.length);
                                for (String rowString : rowStringArray) {
                                    Integer index = Integer.valueOf(rowString);
                                    selectRowStringSet.add(index);
                                }
                                if (isCancelSelect) {
                                    // The first previously selected row missing from the kept set
                                    // is taken as the unticked row. Example: cache "2,3,4", now
                                    // [2,3], so row becomes 4. Set order decides the result if
                                    // several are missing.
                                    for (int rowIndex : selectRowStringSet) {
                                        if (!selectRowSet.contains(rowIndex)) {
                                            row = rowIndex;
                                            break;
                                        }
                                    }
                                } else {
                                    // On growth the row becomes the last newly ticked index not in
                                    // the cache. Example: cache "2", now [2,5], so row becomes 5.
                                    for (int i : selectRows) {
                                        if (!selectRowStringSet.contains(i)) {
                                            row = i;
                                        }
                                    }
                                }
                            }
                        } else {
                            // 获取叶子节点 取消选中当前行，如果是非叶子节点，则不选中行
                            if (!notOnlyLeaf && !isLeafRowSet.contains(row)) {
                                isCancelSelect = true;
                            }
                        }
                    } else {
                        // 获取叶子节点 取消选中当前行，如果是非叶子节点，则不选中行
                        if (!isLeafRowSet.contains(row)) {
                            isCancelSelect = true;
                        }
                    }
                }

                if (!isAllSelectOrClear) {
                    // 取消选中当前行，如果是非叶子节点，则将下级所有叶子节点也清空选中
                    if (isCancelSelect) {
                        // Removes the row and every row of its subtree from the kept selection.
                        reduceRowSet.add(row);
                        getSubRowIndex(row, rowCount, reduceRowSet);
                        selectRowSet.removeAll(reduceRowSet);
                    } else {
                        // 如果是非叶子节点，则将下级所有叶子节点也选中
                        if (notOnlyLeaf) {
                            // With notOnlyLeaf, the row and all its descendants are selected
                            // together.
                            selectRowSet.add(row);
                            getSubRowIndex(row, rowCount, selectRowSet);
                        }
                    }
                }
            }
        }


        // Copies the kept rows into an array and a comma list in HashSet order; the list becomes
        // the cached previous selection.
        int[] finalSelectRows = new int[selectRowSet.size()];
        int i = 0;
        StringBuilder stringBuilder = new StringBuilder();
        for(Integer integer : selectRowSet){
            finalSelectRows[i] = integer;
            stringBuilder.append(integer).append(',');
            i++;
        }
        grid.selectRows(finalSelectRows,row);
        // An empty selection is cached as null, so the next click takes the no-cache path.
        getPageCache().put("ProBudgetItemSelectRows", stringBuilder.length() == 0 ? null : stringBuilder.substring(0, stringBuilder.length() - 1));
    }

    /**
     * 递归获取第N层级子节点的行索引
     *
     * @param row          行索引
     * @param rowCount     总行数
     * @param selectRowSet 选中行索引Set
     */
    private int getSubRowIndex(int row, int rowCount, Set<Integer> selectRowSet) {
        // Relies on the pre-order layout. Direct children follow the row until the first row whose
        // pid differs. Each child's subtree is handled by recursion, and the index of the
        // subtree's last row is returned. Example: rows A(1,pid 0), B(2,pid 1), C(3,pid 2),
        // D(4,pid 1), E(5,pid 0); calling it on row 0 adds {1,2,3} and returns 3.
        Object pkValue = getModel().getEntryRowEntity(KEY_TREEENTRYENTITY, row).getPkValue();
        for (int i = row + 1; i < rowCount; i++) {
            DynamicObject rowEntity = getModel().getEntryRowEntity(KEY_TREEENTRYENTITY, i);
            if (pkValue.toString().equals(rowEntity.getString("pid"))) {
                selectRowSet.add(i);
            } else {
                // The first row that is not a child ends this subtree, so the previous row is its
                // last.
                return i - 1;
            }
            // Jumps to the end of the child's subtree, so the loop's next step checks the next
            // sibling candidate.
            i = getSubRowIndex(i, rowCount, selectRowSet);
        }
        // Reached the grid end, which stops every caller's loop as well.
        return rowCount;
    }

    /**
     * 获取树形列表所有叶子节点的行索引，包含无子级的父级节点
     *
     * @return 叶子结点的索引Set
     */
    private Set<Integer> getIsLeafRowIndex() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(KEY_TREEENTRYENTITY);
        HashSet<Integer> rowSet = new HashSet<>();
        if (entryEntity != null && entryEntity.size() > 0) {
            long previousRowId = 0L;
            // After each iteration this is the index of the row just visited.
            int previousIndex = -1;
            for (DynamicObject entry : entryEntity) {
                if (previousIndex != -1) {
                    long pid = entry.getLong("pid");
                    // The previous row is a leaf when this row is not its child. Example: A(1),
                    // B(pid 1), C(pid 0) gives leaves {1,2}, and A is excluded.
                    if (pid != previousRowId) {
                        rowSet.add(previousIndex);
                    }
                }
                previousRowId = entry.getLong("id");
                previousIndex++;
            }
            // The last row never has a row after it, so it is always a leaf.
            rowSet.add(previousIndex);
        }
        return rowSet;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();

        TreeEntryGrid grid = this.getControl(KEY_TREEENTRYENTITY);
        int[] selectRows = grid.getSelectRows();
        switch (operateKey){
            case RETURN_DATA:
                // Shows the tip and cancels, so the tip is shown once.
                if (selectRows == null || selectRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有选中行。", "ProjectBudgetListPlugin_0", "pmgt-pmbs-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // The list passed by the caller; when it is absent, no duplicate check is made.
                List<String> budgetNumSet = (List<String>)getView().getFormShowParameter().getCustomParam(BUDEGETNUMS);
                if (budgetNumSet != null) {
                    DynamicObject entryRowEntity;
                    for (int index : selectRows) {
                        entryRowEntity = getModel().getEntryRowEntity(KEY_TREEENTRYENTITY, index);
                        // The first selected number that the caller already holds cancels the
                        // operation and names that number.
                        if (budgetNumSet.contains(entryRowEntity.getString("number"))){
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("选中的预算项编码%s已在分录中，不能重复。", "ProjectBudgetListPlugin_1", "pmgt-pmbs-formplugin", new Object[0]), entryRowEntity.getString("number")));
                            args.setCancel(true);
                            return;
                        }
                    }

                }
                break;
            default:
                break;
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        TreeEntryGrid grid = this.getControl(KEY_TREEENTRYENTITY);
        int[] selectRows = grid.getSelectRows();
        switch (operateKey) {
            case RETURN_DATA:
                if (selectRows == null || selectRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有选中行。", "ProjectBudgetListPlugin_0", "pmgt-pmbs-formplugin", new Object[0]));
                    return;
                }

                // 返回选择数据
                ListSelectedRowCollection returnData = new ListSelectedRowCollection();
                for (int index : selectRows) {
                    // Each selected row's primary key, a budget id, is returned with a TRUE flag.
                    ListSelectedRow selectedRow = new ListSelectedRow(getModel().getEntryRowEntity(KEY_TREEENTRYENTITY, index).getPkValue(), Boolean.TRUE);
                    returnData.add(selectedRow);
                }
                getView().returnDataToParent(returnData);
                // Data is returned before the close is invoked.
                getView().invokeOperation(OPERATE_CLOSE);

                break;
            default:
                break;
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent event) {
        ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
        boolean notOnlyLeaf = listShowParameter.getCustomParam(NOTONLYLEAF_PARAM) != null;

        TreeEntryGrid grid = (TreeEntryGrid) event.getSource();
        int[] selectRows = grid.getSelectRows();
        Set<Integer> isLeafRowSet = new HashSet<>(0);
        if (selectRows != null && selectRows.length > 0) {
            // 获取叶子节点 取消选中当前行，如果是非叶子节点，则不选中行
            isLeafRowSet = getIsLeafRowIndex();

            for (int index : selectRows) {
                boolean isLeaf = isLeafRowSet.contains(index);
                // Without notOnlyLeaf, a double click while any non-leaf row is selected clears
                // the whole selection.
                if (!notOnlyLeaf && !isLeaf) {
                    selectRows = new int[]{};
                    grid.selectRows(selectRows, 0);
                }
            }
        }
    }
}
