/*
 * Row operations on the tree entry of a budget template. Rows are linked by id and pid, and each
 * subtree is the contiguous run of rows right after its root. The helper adds, deletes (after a
 * confirm), moves, promotes and demotes rows, inserts the budget items picked in the budget item
 * lookup with their nesting, and writes the entry to or reads it from an Excel sheet (code, name,
 * parent name, standard budget item number, remark) through the temporary file store. Rows it
 * writes itself are written between beginInit and endInit, so they raise no propertyChanged.
 * Arguments the callers pass as null or false are accepted and not used.
 */
package kd.pmgt.pmbs.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.pmgt.pmbs.common.tree.Tree;
import kd.pmgt.pmbs.common.tree.TreeNode;
import kd.pmgt.pmbs.common.utils.poi.POIHelper;

public class BudgetEntryOperateHelper {

    private static final String BUDGET_ITEM = "pmbs_budgetitem";
    private static final String BUDGET_ITEM_F7 = "pmbs_budgetitemf7";
    /**
     * Upload dialog of the Excel import (forms/pmbs_budgetimportexcel.json); it closes with the
     * uploaded file's url as its return data.
     */
    private static final String IMPORT_FORM = "pmbs_budgetimportexcel";
    private static final String ADDSUBORDINATE = "addsubordinate";
    /**
     * Import mode of budget templates: the rows also carry the item code, the standard budget item
     * and the remark, in these columns.
     */
    private static final String TEMPLATE = "template";
    private static final String TEMPLATE_ITEM = "budgetitem";
    private static final String TEMPLATE_NUMBER = "budgetitemnum";
    private static final String TEMPLATE_DESC = "descriptionentry";
    private static final int COLUMNS = 5;
    private static final String PROJECT = "pmgt-pmbs-common";

    /**
     * 名称是否重复: true, after a tip, when another row of the entry already has this row's name.
     */
    public static boolean checkNameIsRepeat(int rowIndex, String entryKey, String nameKey, IFormView view) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entryKey);
        String name = rows.get(rowIndex).getString(nameKey);
        if (StringUtils.isBlank(name)) {
            return false;
        }
        for (int i = 0; i < rows.size(); i++) {
            if (i != rowIndex && name.trim().equals(trim(rows.get(i).getString(nameKey)))) {
                view.showTipNotification(String.format(ResManager.loadKDString("预算项名称“%s”已存在，不能重复。",
                        "BudgetEntryOperateHelper_0", PROJECT, new Object[0]), name.trim()));
                return true;
            }
        }
        return false;
    }

    /**
     * "addsubordinate" adds a child under the one selected row; any other key adds a sibling of the
     * first selected row at the end of its parent's children, or a top-level row when none is
     * selected. The new row becomes the selection.
     */
    public static void addRow(IFormView view, String entryKey, Object option, boolean flag, String operateKey) {
        IDataModel model = view.getModel();
        TreeEntryGrid grid = view.getControl(entryKey);
        int[] selectRows = grid.getSelectRows();
        int row;
        if (ADDSUBORDINATE.equals(operateKey)) {
            if (selectRows == null || selectRows.length != 1) {
                view.showTipNotification(ResManager.loadKDString("请选择一行数据新增下级。", "BudgetEntryOperateHelper_1", PROJECT, new Object[0]));
                return;
            }
            row = model.insertEntryRow(entryKey, selectRows[0]);
            grid.expand(selectRows[0]);
        } else {
            int parentRow = selectRows == null || selectRows.length == 0 ? -1
                    : parentRowIndex(model.getEntryEntity(entryKey), selectRows[0]);
            row = parentRow < 0 ? model.createNewEntryRow(entryKey) : model.insertEntryRow(entryKey, parentRow);
        }
        grid.selectRows(new int[]{row}, row);
    }

    /**
     * Asks to delete the selected rows with their children; the answer goes to the plug-in's
     * confirmCallBack under callBackId. Without a selection only a tip is shown.
     */
    public static void deleteRow(AbstractFormPlugin plugin, String entryKey, Object option, Object option2,
                                 String callBackId, boolean flag) {
        IFormView view = plugin.getView();
        TreeEntryGrid grid = view.getControl(entryKey);
        int[] selectRows = grid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择要删除的行。", "BudgetEntryOperateHelper_2", PROJECT, new Object[0]));
            return;
        }
        view.showConfirm(ResManager.loadKDString("删除选中行将同时删除其下级行，是否继续？", "BudgetEntryOperateHelper_3", PROJECT, new Object[0]),
                MessageBoxOptions.YesNo, ConfirmTypes.Delete, new ConfirmCallBackListener(callBackId, plugin));
    }

    /**
     * The selected row indexes and the indexes of all their descendants, ascending.
     */
    public static Set<Integer> getAllChildRowIndex(int[] selectRows, DynamicObjectCollection entries) {
        Set<Integer> rows = new TreeSet<>();
        for (int row : selectRows) {
            for (int i = row; i < subtreeEnd(entries, row); i++) {
                rows.add(i);
            }
        }
        return rows;
    }

    /**
     * Opens the multi-select budget item lookup; the picked rows come back to the plug-in's
     * closedCallBack under actionId.
     */
    public static void importBudgetItem(AbstractFormPlugin plugin, String actionId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(BUDGET_ITEM_F7);
        parameter.setBillFormId(BUDGET_ITEM);
        parameter.setLookUp(true);
        parameter.setMultiSelect(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(parameter);
    }

    /**
     * A row may move up only past a sibling before it.
     */
    public static boolean isAllowMoveUp(IDataModel model, int[] selectRows, String entryKey) {
        return previousSibling(model.getEntryEntity(entryKey), selectRows[0]) >= 0;
    }

    /**
     * A row may move down only past a sibling after its subtree.
     */
    public static boolean isAllowMoveDown(IDataModel model, int[] selectRows, String entryKey) {
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        int end = subtreeEnd(rows, selectRows[0]);
        return end < rows.size() && rows.get(end).getLong("pid") == rows.get(selectRows[0]).getLong("pid");
    }

    /**
     * Opens the upload dialog; its custom parameters name the template file and sheet and give the
     * header row of the template it offers. The uploaded file's url comes back to the plug-in's
     * closedCallBack under actionId.
     */
    public static void importExcel(AbstractFormPlugin plugin, String sheetName, String[] title, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(IMPORT_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("fileName", sheetName);
        parameter.setCustomParam("sheetName", sheetName);
        parameter.setCustomParam("header", new ArrayList<>(Arrays.asList(title)));
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(parameter);
    }

    /**
     * Writes the entry rows, in their order, to an .xlsx sheet under the title row (code, name,
     * parent name, standard budget item number, remark) and offers it for download.
     */
    public static void exportExcel(IFormView view, String entryKey, String sheetName, String nameKey, Object option,
                                   String itemKey, String numberKey, String descKey, String[] title,
                                   boolean flag, boolean flag2) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entryKey);
        Map<Long, String> names = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            names.put(row.getLong("id"), row.getString(nameKey));
        }
        List<String[]> lines = new ArrayList<>(rows.size() + 1);
        lines.add(title);
        for (DynamicObject row : rows) {
            DynamicObject item = row.getDynamicObject(itemKey);
            lines.add(new String[]{row.getString(numberKey), row.getString(nameKey), names.get(row.getLong("pid")),
                    item == null ? null : item.getString("number"), row.getString(descKey)});
        }
        view.download(POIHelper.saveExcel(new XSSFWorkbook(), sheetName + ".xlsx", sheetName, lines, Collections.emptyList()));
    }

    /**
     * 升级: the one selected row, with its subtree, becomes a sibling of its parent, right after the
     * parent's subtree.
     */
    public static void upgrade(IFormView view, String entryKey, String itemKey, String nameKey, Object option,
                               Object option2, String numberKey, String descKey, boolean flag) {
        TreeEntryGrid grid = view.getControl(entryKey);
        int[] selectRows = singleSelection(view, grid);
        if (selectRows == null) {
            return;
        }
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entryKey);
        int row = selectRows[0];
        int parent = parentRowIndex(rows, row);
        if (parent < 0) {
            view.showTipNotification(ResManager.loadKDString("第一级的行不能升级。", "BudgetEntryOperateHelper_5", PROJECT, new Object[0]));
            return;
        }
        int end = subtreeEnd(rows, row);
        int parentEnd = subtreeEnd(rows, parent);
        rows.get(row).set("pid", rows.get(parent).getLong("pid"));
        List<DynamicObject> moved = new ArrayList<>(rows.subList(end, parentEnd));
        moved.addAll(rows.subList(row, end));
        for (int i = 0; i < moved.size(); i++) {
            rows.set(row + i, moved.get(i));
            moved.get(i).set("seq", row + i + 1);
        }
        int newRow = parentEnd - (end - row);
        grid.selectRows(new int[]{newRow}, newRow);
        view.updateView(entryKey);
    }

    /**
     * The selection when it is one row; otherwise null, after a tip.
     */
    private static int[] singleSelection(IFormView view, TreeEntryGrid grid) {
        int[] selectRows = grid.getSelectRows();
        if (selectRows == null || selectRows.length != 1) {
            view.showTipNotification(ResManager.loadKDString("请选择一行数据。", "BudgetEntryOperateHelper_4", PROJECT, new Object[0]));
            return null;
        }
        return selectRows;
    }

    /**
     * 降级: the one selected row, with its subtree, becomes the last child of the sibling before it;
     * the rows keep their order.
     */
    public static void downgrade(IFormView view, String entryKey, String itemKey, String nameKey, Object option,
                                 Object option2, String numberKey, String descKey, boolean flag) {
        TreeEntryGrid grid = view.getControl(entryKey);
        int[] selectRows = singleSelection(view, grid);
        if (selectRows == null) {
            return;
        }
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entryKey);
        int sibling = previousSibling(rows, selectRows[0]);
        if (sibling < 0) {
            view.showTipNotification(ResManager.loadKDString("没有可作为上级的同级行，不能降级。", "BudgetEntryOperateHelper_6", PROJECT, new Object[0]));
            return;
        }
        rows.get(selectRows[0]).set("pid", rows.get(sibling).getLong("id"));
        grid.expand(sibling);
        view.updateView(entryKey);
    }

    /**
     * Loads the budget items and nests them by parent; an item whose parent was not picked is a
     * root. Each node carries its item.
     */
    public static Tree buildBudgetItemTree(Object[] budgetItemPks) {
        DynamicObject[] items = QueryDataServiceUtils.loadDyn(BUDGET_ITEM, "id,number,name,parent",
                new QFilter[]{new QFilter("id", "in", budgetItemPks)}, "number");
        List<TreeNode> nodes = new ArrayList<>(items.length);
        for (DynamicObject item : items) {
            DynamicObject parent = item.getDynamicObject("parent");
            nodes.add(new TreeNode(String.valueOf(item.getPkValue()), parent == null ? "0" : String.valueOf(parent.getPkValue()),
                    item.getString("name"), item));
        }
        return Tree.buildTreeByPid(nodes);
    }

    /**
     * Appends the budget item node as a top-level row and its subtree as child rows.
     */
    public static void fillRootNode(IFormView view, String entryKey, String itemKey, String nameKey, String numberKey,
                                    String descKey, TreeNode rootNode) {
        addSubtrees(view, entryKey, Collections.singletonList(rootNode), -1, itemWriter(view.getModel(), itemKey, nameKey, numberKey));
    }

    /**
     * The index of the entry row with that primary key, or -1.
     */
    public static int findRowIndexById(Object pk, DynamicObjectCollection entries) {
        for (int i = 0; i < entries.size(); i++) {
            if (String.valueOf(entries.get(i).getPkValue()).equals(String.valueOf(pk))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Inserts every root of the budget item tree, with its subtree, as children of parentRow. The
     * tree is only read, so the same tree can be inserted under several rows.
     */
    public static void insertBudgetItemTree(IFormView view, String entryKey, String itemKey, String nameKey,
                                            String numberKey, String descKey, Tree tree, int parentRow) {
        addSubtrees(view, entryKey, tree.getAllRootNode(), parentRow, itemWriter(view.getModel(), itemKey, nameKey, numberKey));
    }

    /**
     * The first row of the uploaded workbook's first sheet, trimmed, without trailing blank cells;
     * empty when the file is missing or is no workbook.
     */
    public static List<String> getHeadByExcel(String url) {
        List<String> head = new ArrayList<>();
        try (Workbook workbook = openWorkbook(url)) {
            Row row = workbook == null ? null : workbook.getSheetAt(0).getRow(0);
            if (row != null) {
                DataFormatter formatter = new DataFormatter();
                for (int i = 0; i < row.getLastCellNum(); i++) {
                    head.add(formatter.formatCellValue(row.getCell(i)).trim());
                }
            }
        } catch (IOException | RuntimeException e) {
            return new ArrayList<>();
        }
        while (!head.isEmpty() && head.get(head.size() - 1).isEmpty()) {
            head.remove(head.size() - 1);
        }
        return head;
    }

    /**
     * 表头是否与模板一致: the same texts in the same order.
     */
    public static boolean checkTitle(List<String> head, String[] title) {
        return head != null && head.equals(Arrays.asList(title));
    }

    /**
     * Reads the rows under the header (code, name, parent name, standard budget item number,
     * remark). Blank rows and rows without a name are skipped. A row's parent is the first row with
     * the parent name, a root when there is none. Null when the file cannot be read.
     */
    public static Tree buildTreeFromExcel(String url, IFormView view, String mode) {
        List<String[]> lines = new ArrayList<>();
        try (Workbook workbook = openWorkbook(url)) {
            if (workbook == null) {
                return null;
            }
            Sheet sheet = workbook.getSheetAt(0);
            DataFormatter formatter = new DataFormatter();
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                String[] line = new String[COLUMNS];
                for (int c = 0; c < COLUMNS; c++) {
                    line[c] = row == null ? "" : formatter.formatCellValue(row.getCell(c)).trim();
                }
                if (!line[1].isEmpty()) {
                    lines.add(line);
                }
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
        Set<String> itemNumbers = new HashSet<>();
        Map<String, String> idByName = new HashMap<>();
        for (int i = 0; i < lines.size(); i++) {
            itemNumbers.add(lines.get(i)[3]);
            idByName.putIfAbsent(lines.get(i)[1], String.valueOf(i + 1));
        }
        Map<String, DynamicObject> items = new HashMap<>();
        for (DynamicObject item : QueryDataServiceUtils.loadDyn(BUDGET_ITEM, "id,number,name",
                new QFilter[]{new QFilter("number", "in", itemNumbers)})) {
            items.put(item.getString("number"), item);
        }
        List<TreeNode> nodes = new ArrayList<>(lines.size());
        for (int i = 0; i < lines.size(); i++) {
            String[] line = lines.get(i);
            Map<String, Object> data = new HashMap<>();
            data.put("number", line[0]);
            data.put("name", line[1]);
            data.put("budgetitem", items.get(line[3]));
            data.put("description", line[4]);
            nodes.add(new TreeNode(String.valueOf(i + 1), idByName.getOrDefault(line[2], "0"), line[1], data));
        }
        return Tree.buildTreeByPid(nodes);
    }

    /**
     * Replaces the entry rows with the imported tree. In template mode the rows also get the item
     * code, the standard budget item and the remark.
     */
    public static void fillEntryData(IFormView view, String entryKey, String nameKey, Tree tree, String mode) {
        IDataModel model = view.getModel();
        boolean template = TEMPLATE.equals(mode);
        BiConsumer<Integer, TreeNode> writer = (row, node) -> {
            Map<?, ?> data = (Map<?, ?>) node.getData();
            model.setValue(nameKey, data.get("name"), row);
            if (template) {
                DynamicObject item = (DynamicObject) data.get("budgetitem");
                model.setValue(TEMPLATE_ITEM, item == null ? null : item.getPkValue(), row);
                model.setValue(TEMPLATE_NUMBER, data.get("number"), row);
                model.setValue(TEMPLATE_DESC, data.get("description"), row);
            }
        };
        model.deleteEntryData(entryKey);
        addSubtrees(view, entryKey, tree.getAllRootNode(), -1, writer);
    }

    /**
     * Adds the trees' rows under parentRow (top-level rows for -1) between beginInit and endInit, then
     * shows the entry.
     */
    private static void addSubtrees(IFormView view, String entryKey, List<TreeNode> roots, int parentRow,
                                    BiConsumer<Integer, TreeNode> writer) {
        IDataModel model = view.getModel();
        model.beginInit();
        try {
            for (TreeNode root : roots) {
                addSubtree(model, entryKey, root, parentRow, writer);
            }
        } finally {
            model.endInit();
        }
        view.updateView(entryKey);
    }

    private static BiConsumer<Integer, TreeNode> itemWriter(IDataModel model, String itemKey, String nameKey, String numberKey) {
        return (row, node) -> {
            DynamicObject item = (DynamicObject) node.getData();
            model.setValue(itemKey, item.getPkValue(), row);
            model.setValue(nameKey, item.getString("name"), row);
            model.setValue(numberKey, item.getString("number"), row);
        };
    }

    /**
     * Adds the node as a child of parentRow (a top-level row for -1), then its children under it;
     * each child lands after the rows already under that parent, so the rows follow the tree.
     */
    private static void addSubtree(IDataModel model, String entryKey, TreeNode node, int parentRow,
                                   BiConsumer<Integer, TreeNode> writer) {
        int row = parentRow < 0 ? model.createNewEntryRow(entryKey) : model.insertEntryRow(entryKey, parentRow);
        writer.accept(row, node);
        for (TreeNode child : node.getChildren()) {
            addSubtree(model, entryKey, child, row, writer);
        }
    }

    /**
     * The end (exclusive) of the row's subtree: the following rows whose parent lies in it.
     */
    private static int subtreeEnd(DynamicObjectCollection rows, int row) {
        Set<Long> ids = new HashSet<>();
        ids.add(rows.get(row).getLong("id"));
        int end = row + 1;
        while (end < rows.size() && ids.contains(rows.get(end).getLong("pid"))) {
            ids.add(rows.get(end).getLong("id"));
            end++;
        }
        return end;
    }

    private static int parentRowIndex(DynamicObjectCollection rows, int row) {
        long pid = rows.get(row).getLong("pid");
        for (int i = row - 1; pid != 0L && i >= 0; i--) {
            if (rows.get(i).getLong("id") == pid) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The nearest row before this one with the same parent, or -1 when the parent (or the top)
     * comes first.
     */
    private static int previousSibling(DynamicObjectCollection rows, int row) {
        long pid = rows.get(row).getLong("pid");
        for (int i = row - 1; i >= 0 && rows.get(i).getLong("id") != pid; i--) {
            if (rows.get(i).getLong("pid") == pid) {
                return i;
            }
        }
        return -1;
    }

    private static Workbook openWorkbook(String url) throws IOException {
        InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
        return in == null ? null : WorkbookFactory.create(in);
    }

    private static String trim(String text) {
        return text == null ? null : text.trim();
    }
}
