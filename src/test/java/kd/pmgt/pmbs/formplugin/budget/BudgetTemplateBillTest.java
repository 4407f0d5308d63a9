/*
 * Exercises the tree entry of the budget template bill. It covers naming and picking budget items,
 * adding sibling and child rows, deleting subtrees, moving, promoting and demoting rows, and
 * importing and exporting the tree as spreadsheets. Each test starts with stored items 01 cost,
 * its children 0101 labour and 0102 material, and 02 income. Templates are built from and read
 * back as dotted names. The pick and importFile helpers answer the form the bill opened last, so
 * each must follow the operation that opens that form.
 */
package kd.pmgt.pmbs.formplugin.budget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;

/**
 * The budget template bill: its tree entry of budget items.
 */
public class BudgetTemplateBillTest {

    private static final String ENTRY = "treeentryentity";
    /**
     * The header row that the import requires and the export writes, in the column order code,
     * name, parent name, standard item, remark. A file with any one header changed is refused.
     */
    private static final String[] TITLE = {"预算项编码", "预算项名称", "上级名称", "标准预算项", "备注"};

    private DynamicObject cost;
    private DynamicObject labour;
    private DynamicObject material;
    private DynamicObject income;

    @Before
    public void setUp() {
        Host.reset();
        cost = Host.save("pmbs_budgetitem", "number", "01", "name", "cost", "level", 1);
        labour = Host.save("pmbs_budgetitem", "number", "0101", "name", "labour", "level", 2, "parent", cost.getPkValue());
        material = Host.save("pmbs_budgetitem", "number", "0102", "name", "material", "level", 2, "parent", cost.getPkValue());
        income = Host.save("pmbs_budgetitem", "number", "02", "name", "income", "level", 1);
    }

    /** Opens a saved template whose rows are given as names, one leading dot per level ("A", ".B", "..C"). */
    private static BillView template(String... rows) {
        DynamicObject template = Host.save("pmbs_inbudgettpl", "number", "T1", "name", "Tpl");
        // lastAtDepth[d] holds the id of the latest row at depth d, and a row at depth d takes
        // lastAtDepth[d - 1] as its pid; for A, .B, ..C, C gets B's id.
        Object[] lastAtDepth = new Object[rows.length];
        for (String spec : rows) {
            // The stripped dots count as the depth: "..C" gives name C and depth 2.
            String name = spec.replaceFirst("^\\.+", "");
            int depth = spec.length() - name.length();
            DynamicObject row = Host.addRow(template, ENTRY, "budgetitemname", name, "pid", depth == 0 ? 0L : lastAtDepth[depth - 1]);
            lastAtDepth[depth] = row.get("id");
        }
        return Host.openBill("pmbs_inbudgettpl", template.getPkValue());
    }

    /** The rows as names with one leading dot per level; a row must follow its parent. */
    private static List<String> tree(FormView view) {
        Map<Long, String> dots = new HashMap<>();
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity(ENTRY)) {
            // The prefix comes from the parent's entry in the map, so the parent row must already
            // have been read.
            String prefix = row.getLong("pid") == 0L ? "" : dots.get(row.getLong("pid")) + ".";
            dots.put(row.getLong("id"), prefix);
            rows.add(prefix + row.getString("budgetitemname"));
        }
        return rows;
    }

    private static TreeEntryGrid grid(FormView view) {
        return view.getControl(ENTRY);
    }

    private static FormView lastChild(FormView view) {
        return view.getChildren().get(view.getChildren().size() - 1);
    }

    /**
     * Hands the given keys, as selected rows, to the form the bill opened last, then closes that
     * form.
     */
    private static void pick(FormView view, Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        FormView picker = lastChild(view);
        picker.returnDataToParent(rows);
        picker.close();
    }

    /**
     * Writes each line into a sheet named s with one text cell per string, then stores the bytes
     * in the temporary file cache and returns its URL. The workbook passed in decides the .xls or
     * .xlsx format.
     */
    private static String upload(Workbook workbook, String fileName, String[]... lines) throws IOException {
        Sheet sheet = workbook.createSheet("s");
        for (int r = 0; r < lines.length; r++) {
            Row row = sheet.createRow(r);
            for (int c = 0; c < lines[r].length; c++) {
                row.createCell(c).setCellValue(lines[r][c]);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        workbook.close();
        return CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(fileName, new ByteArrayInputStream(out.toByteArray()), 60);
    }

    /**
     * Starts the import, then returns the file URL from the upload form that the import opened.
     */
    private static void importFile(BillView view, String url) {
        view.invokeOperation("importexcel");
        FormView upload = lastChild(view);
        upload.returnDataToParent(url);
        upload.close();
    }

    private static List<Object> column(FormView view, String key) {
        List<Object> values = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity(ENTRY)) {
            Object value = row.get(key);
            // Basedata values are reduced to their primary keys, so item columns compare against
            // plain key lists.
            values.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return values;
    }

    @Test
    public void pickingAnItemFillsAnEmptyNameAndARepeatedNameIsRefused() {
        BillView view = Host.newBill("pmbs_inbudgettpl");
        view.invokeOperation("addrow");
        view.invokeOperation("addrow");

        // Picking labour fills row 0's empty name. Row 1, already named site, keeps its name when
        // material is picked.
        view.setValue("budgetitem", labour.getPkValue(), 0);
        view.setValue("budgetitemname", "site", 1);
        view.setValue("budgetitem", material.getPkValue(), 1);
        assertEquals(Arrays.asList("labour", "site"), tree(view));

        // Renaming row 1 to labour, already used by row 0, is reverted and shows a tip.
        view.setValue("budgetitemname", "labour", 1);
        assertEquals(Arrays.asList("labour", "site"), tree(view));
        assertEquals(Arrays.asList("预算项名称“labour”已存在，不能重复。"), view.getTips());
    }

    @Test
    public void addRowAddsASiblingAndAddSubordinateAChildOfOneRow() {
        BillView view = Host.newBill("pmbs_inbudgettpl");
        view.invokeOperation("addrow");
        view.setValue("budgetitemname", "A", 0);
        view.invokeOperation("addsubordinate");
        view.setValue("budgetitemname", "B", 1);
        view.invokeOperation("addrow");
        view.setValue("budgetitemname", "C", 2);
        // C, added by addrow while B was current, became B's sibling. With the selection cleared,
        // D is added at the root.
        grid(view).tick();
        view.invokeOperation("addrow");
        view.setValue("budgetitemname", "D", 3);
        assertEquals(Arrays.asList("A", ".B", ".C", "D"), tree(view));

        // addsubordinate with two rows selected adds nothing and shows a tip.
        grid(view).tick(0, 3);
        view.invokeOperation("addsubordinate");
        assertEquals(4, tree(view).size());
        assertEquals(Arrays.asList("请选择一行数据新增下级。"), view.getTips());
    }

    @Test
    public void deleteRowRemovesTheSelectedRowsWithTheirChildrenAfterYes() {
        BillView view = template("A", ".B", "..C", "D", ".E", "F");
        // Rows 1 and 3 are B and D. A no keeps all six rows; a yes removes B with C and D with E,
        // leaving A and F.
        grid(view).tick(1, 3);

        view.invokeOperation("deleterow");
        assertEquals(MessageBoxOptions.YesNo, view.getConfirms().get(0).options);
        view.answer(false);
        assertEquals(6, tree(view).size());

        view.invokeOperation("deleterow");
        view.answer(true);
        assertEquals(Arrays.asList("A", "F"), tree(view));

        // The deleted rows leave nothing selected, so this try gives a tip instead of a third
        // confirm.
        view.invokeOperation("deleterow");
        assertEquals(Arrays.asList("请选择要删除的行。"), view.getTips());
        assertEquals(2, view.getConfirms().size());
    }

    @Test
    public void pickedBudgetItemsAreAddedAsATreeAtTheRootOrUnderEachSelectedRow() {
        BillView view = template("A", "B");
        view.invokeOperation("addbudget");
        ListShowParameter lookup = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("pmbs_budgetitemf7", lookup.getFormId());
        assertEquals("pmbs_budgetitem", lookup.getBillFormId());
        assertTrue(lookup.isMultiSelect());
        // With no row selected, the picks are added at the root as an item tree, labour under cost
        // whatever the pick order, and each row takes the item's number.
        pick(view, labour.getPkValue(), cost.getPkValue(), income.getPkValue());
        assertEquals(Arrays.asList("A", "B", "cost", ".labour", "income"), tree(view));
        assertEquals(Arrays.asList(null, null, "01", "0101", "02"), column(view, "budgetitemnum"));
        assertEquals(labour.getPkValue(), column(view, "budgetitem").get(3));

        // With two rows selected the bill asks before showing a lookup, so one form is still
        // shown. After the yes, the picked material is added under both A and B.
        grid(view).tick(0, 1);
        view.invokeOperation("addbudget");
        assertEquals(1, view.getShownForms().size());
        view.answer(true);
        pick(view, material.getPkValue());
        assertEquals(Arrays.asList("A", ".material", "B", ".material", "cost", ".labour", "income"), tree(view));
    }

    @Test
    public void aSingleRowMovesWithItsSubtreePastItsNeighbouringSibling() {
        BillView view = template("A", ".B", ".C", "..D", "E");
        // Moving C up swaps it with its sibling B and takes its child D along, and moving down
        // restores it. Moving A down carries its whole subtree past E.
        grid(view).tick(2);
        view.invokeOperation("moveentryup");
        assertEquals(Arrays.asList("A", ".C", "..D", ".B", "E"), tree(view));
        view.invokeOperation("moveentrydown");
        assertEquals(Arrays.asList("A", ".B", ".C", "..D", "E"), tree(view));
        grid(view).tick(0);
        view.invokeOperation("moveentrydown");
        assertEquals(Arrays.asList("E", "A", ".B", ".C", "..D"), tree(view));

        // All four moves are refused. B, first among A's children, counts as a first row just like
        // E, and a two-row move is refused outright.
        grid(view).tick(0);
        view.invokeOperation("moveentryup");
        grid(view).tick(4);
        view.invokeOperation("moveentrydown");
        grid(view).tick(2);
        view.invokeOperation("moveentryup");
        grid(view).tick(1, 2);
        view.invokeOperation("moveentryup");
        assertEquals(Arrays.asList("E", "A", ".B", ".C", "..D"), tree(view));
        assertEquals(Arrays.asList("不允许上移首行数据。", "不允许下移末行数据。", "不允许上移首行数据。", "上移操作仅支持单选。"), view.getTips());
    }

    @Test
    public void anExcelFileWithTheTemplatesHeadersReplacesTheTree() throws IOException {
        BillView view = template("old");
        // The blank line adds no row. 09 matches no stored item, so it becomes a row with its
        // number but without a budget item.
        String url = upload(new XSSFWorkbook(), "in.xlsx", TITLE,
                new String[]{"01", "cost", "", "01", "main"},
                new String[]{"0101", "labour", "cost", "0101", ""},
                new String[]{"", "", "", "", ""},
                new String[]{"09", "fee", "", "", ""});

        importFile(view, url);

        // The upload form pmbs_budgetimportexcel receives the template's name as its sheet name.
        FormShowParameter upload = view.getShownForms().get(0);
        assertEquals("pmbs_budgetimportexcel", upload.getFormId());
        assertEquals("Tpl", upload.getCustomParam("sheetName"));
        assertEquals(Arrays.asList("cost", ".labour", "fee"), tree(view));
        assertEquals(Arrays.asList(cost.getPkValue(), labour.getPkValue(), null), column(view, "budgetitem"));
        assertEquals(Arrays.asList("01", "0101", "09"), column(view, "budgetitemnum"));
        assertEquals("main", column(view, "descriptionentry").get(0));
    }

    @Test
    public void aWrongHeaderOrAnEmptyFileIsRefused() throws IOException {
        // The .xls file with a changed fourth header is refused, and so is the .xlsx file holding
        // only the header; the old row survives both.
        BillView view = template("old");
        String[] wrongTitle = TITLE.clone();
        wrongTitle[3] = "预算项";
        importFile(view, upload(new HSSFWorkbook(), "in.xls", wrongTitle, new String[]{"01", "cost", "", "", ""}));
        importFile(view, upload(new XSSFWorkbook(), "in.xlsx", TITLE));

        assertEquals(Arrays.asList("old"), tree(view));
        assertEquals(Arrays.asList("请使用正确的模板。", "导入内容为空，模板不匹配或者导入文件内容为空。"), view.getTips());
    }

    @Test
    public void exportWritesTheTreeToAnXlsxSheetNamedAfterTheTemplate() throws IOException {
        BillView view = template("A", ".B", "C");
        // Only B is given an item and a number, and only C a remark.
        view.setValue("budgetitem", labour.getPkValue(), 1);
        view.setValue("budgetitemnum", "0101", 1);
        view.setValue("descriptionentry", "note", 2);

        // The sheet shows each row's parent name in the third column and an empty string for each
        // empty value, with no sheet row after the last entry row.
        view.invokeOperation("exportexcel");

        assertEquals(1, view.getDownloads().size());
        try (Workbook workbook = WorkbookFactory.create(CacheFactory.getCommonCacheFactory().getTempFileCache()
                .getInputStream(view.getDownloads().get(0)))) {
            Sheet sheet = workbook.getSheetAt(0);
            assertEquals("Tpl", sheet.getSheetName());
            assertArrayEquals(TITLE, line(sheet, 0));
            assertArrayEquals(new String[]{"", "A", "", "", ""}, line(sheet, 1));
            assertArrayEquals(new String[]{"0101", "B", "A", "0101", ""}, line(sheet, 2));
            assertArrayEquals(new String[]{"", "C", "", "", "note"}, line(sheet, 3));
            assertNull(sheet.getRow(4));
        }

        // A new bill without a name exports under the default file name shown in the assertion.
        BillView unnamed = Host.newBill("pmbs_outbudgettpl");
        unnamed.invokeOperation("exportexcel");
        assertTrue(unnamed.getDownloads().get(0).endsWith("/预算模板.xlsx"));
    }

    /**
     * Reads one row's five cells as displayed text; a cell the row does not hold reads as an empty
     * string.
     */
    private static String[] line(Sheet sheet, int row) {
        String[] cells = new String[TITLE.length];
        for (int c = 0; c < cells.length; c++) {
            cells[c] = new DataFormatter().formatCellValue(sheet.getRow(row).getCell(c));
        }
        return cells;
    }

    @Test
    public void aRowIsPromotedOrDemotedOneLevelWithItsSubtree() {
        BillView view = template("A", ".B", "..C", "..F", ".D", "E");
        // Promoting C makes it a sibling of its old parent B, placed after B's remaining subtree,
        // and C stays selected at its new row 3.
        grid(view).tick(2);
        view.invokeOperation("upgrade");
        assertEquals(Arrays.asList("A", ".B", "..F", ".C", ".D", "E"), tree(view));
        assertArrayEquals(new int[]{3}, grid(view).getSelectRows());

        // Each demotion moves the row under the sibling above it, D under C and E under A.
        grid(view).tick(4);
        view.invokeOperation("downgrade");
        grid(view).tick(5);
        view.invokeOperation("downgrade");
        assertEquals(Arrays.asList("A", ".B", "..F", ".C", "..D", ".E"), tree(view));

        // The three refusals: root row A cannot be promoted, B has no earlier sibling to demote
        // under, and promoting two selected rows is refused.
        grid(view).tick(0);
        view.invokeOperation("upgrade");
        grid(view).tick(1);
        view.invokeOperation("downgrade");
        grid(view).tick(1, 2);
        view.invokeOperation("upgrade");
        assertEquals(Arrays.asList("A", ".B", "..F", ".C", "..D", ".E"), tree(view));
        assertEquals(Arrays.asList("第一级的行不能升级。", "没有可作为上级的同级行，不能降级。", "请选择一行数据。"), view.getTips());
    }
}
