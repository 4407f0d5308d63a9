/*
 * Drives the budget item list and its lookup, checking how rows are ordered and nested, how the
 * lookup preselects and ticks subtrees, and how the new, enable, disable and delete operations
 * respect the tree. Each test starts from a reset host where fields a to e hold items 01, 02,
 * 0101, 0102 and 010101, saved parent first. Helpers rewrite or reread stored records directly,
 * open the lookup with ids to preselect and extra filters, and read the shown entry rows by
 * number, pid and row id. Row indices in the assertions follow the display order 01, 0101, 010101,
 * 0102, 02, so ticking row 3 means 0102.
 */
package kd.pmgt.pmbs.formplugin.budget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/**
 * The budget item tree list and its lookup pmbs_budgetitemf7, over the tree
 * 01 (0101 (010101), 0102), 02.
 */
public class BudgetItemListTest {

    private static final String ITEM = "pmbs_budgetitem";
    private static final String ENTRY = "budgetitementity";

    private DynamicObject a;
    private DynamicObject b;
    private DynamicObject c;
    private DynamicObject d;
    private DynamicObject e;

    @Before
    public void setUp() {
        Host.reset();
        Host.org(100L, "group", 0L);
        Host.user(1L, "li", 100L, 100L);
        Host.login(1L, 100L);
        // The save order a, e, b, d, c differs from the expected display order, so the list must
        // arrange rows by the tree and not by insertion.
        a = item("01", 1, null, false);
        e = item("02", 1, null, true);
        b = item("0101", 2, a, false);
        d = item("0102", 2, a, true);
        c = item("010101", 3, b, true);
    }

    /**
     * Level and leaf flag are taken as given, not derived from the parent. A null parent stores a
     * null parent key, which marks a top-level item.
     */
    private static DynamicObject item(String number, int level, DynamicObject parent, boolean leaf) {
        return Host.save(ITEM, "number", number, "name", "item " + number, "level", level,
                "parent", parent == null ? null : parent.getPkValue(), "isleaf", leaf);
    }

    /**
     * Changes one field on the stored record through Store, bypassing the list operations and
     * their checks, so a test can start from a state such as a disabled item.
     */
    private static void set(DynamicObject item, String field, Object value) {
        DynamicObject stored = Store.find(ITEM, item.getPkValue());
        stored.set(field, value);
        Store.save(stored);
    }

    /**
     * Rereads the record from the store; the delete tests expect null here once an item is gone.
     */
    private static DynamicObject stored(DynamicObject item) {
        return Store.find(ITEM, item.getPkValue());
    }

    /** A record of a business entity of another application that uses the item. */
    private static void useInBusinessData(DynamicObject item) {
        // Registers an entity with a basedata field of type pmbs_budgetitem, then saves one record
        // of it pointing at the item.
        Host.register("{\"id\": \"pmas_projectbudget\", \"fields\": {\"budgetitem\": \"basedata pmbs_budgetitem\"}}");
        Host.save("pmas_projectbudget", "budgetitem", item.getPkValue());
    }

    /**
     * Opens pmbs_budgetitemf7 as a lookup over pmbs_budgetitem. The ids to preselect go into the
     * custom parameter selectedItemIds, and each filter is added to the list's filters.
     */
    private static ListView lookup(boolean multiSelect, List<Long> selectedItemIds, QFilter... filters) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("pmbs_budgetitemf7");
        parameter.setBillFormId(ITEM);
        parameter.setLookUp(true);
        parameter.setMultiSelect(multiSelect);
        parameter.setCustomParam("selectedItemIds", selectedItemIds);
        parameter.getListFilterParameter().getQFilters().addAll(Arrays.asList(filters));
        return (ListView) Host.open(parameter);
    }

    private static TreeEntryGrid grid(FormView view) {
        return view.getControl(ENTRY);
    }

    private static List<String> numbers(FormView view) {
        List<String> numbers = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity(ENTRY)) {
            numbers.add(row.getDynamicObject("budgetitemnumber").getString("number"));
        }
        return numbers;
    }

    private static long pid(FormView view, int row) {
        return view.getModel().getEntryRowEntity(ENTRY, row).getLong("pid");
    }

    private static long rowId(FormView view, int row) {
        return view.getModel().getEntryRowEntity(ENTRY, row).getLong("id");
    }

    /**
     * Sorting makes the string independent of the order the grid reports, so rows reported as 3
     * and 1 give "[1, 3]".
     */
    private static String selection(FormView view) {
        int[] rows = grid(view).getSelectRows();
        Arrays.sort(rows);
        return Arrays.toString(rows);
    }

    /**
     * Tips and messages build up over one test, so the newest entry belongs to the latest action.
     */
    private static String last(List<String> shown) {
        return shown.get(shown.size() - 1);
    }

    @Test
    public void listShowsTheItemsAsATreeWithLevelOneExpandedFollowingTheSearch() {
        ListView list = Host.openList(ITEM);

        // Root rows have pid 0, and each child's pid is its parent's entry row id, not the
        // parent's primary key.
        assertEquals(Arrays.asList("01", "0101", "010101", "0102", "02"), numbers(list));
        assertEquals(rowId(list, 0), pid(list, 1));
        assertEquals(rowId(list, 1), pid(list, 2));
        assertEquals(rowId(list, 0), pid(list, 3));
        assertEquals(0L, pid(list, 4));
        // Only the two level-one rows 01 and 02 are left expanded; rows 1 to 3 are collapsed.
        assertEquals("[1, 2, 3]", grid(list).getCollapsedRows().toString());

        // The search result forms its own tree: 0101 has no matching parent, so it becomes a root
        // with pid 0, and 010101 stays under it.
        list.search(new QFilter("number", "like", "0101%"));
        assertEquals(Arrays.asList("0101", "010101"), numbers(list));
        assertEquals(0L, pid(list, 0));
        assertEquals(rowId(list, 0), pid(list, 1));
    }

    @Test
    public void lookupPreselectsTheGivenItemsUnderItsFilter() {
        // 0102 is preselected but filtered out. Of the shown rows 01, 0101, 010101 and 02, only
        // 0101 at row 1 and 02 at row 3 are selected.
        ListView f7 = lookup(true, Arrays.asList((Long) b.getPkValue(), (Long) d.getPkValue(), (Long) e.getPkValue()),
                new QFilter("number", "!=", "0102"));

        assertEquals(Arrays.asList("01", "0101", "010101", "02"), numbers(f7));
        assertEquals("[1, 3]", selection(f7));
    }

    @Test
    public void ticksAndClearsWholeSubtreesInTheMultiSelectLookup() {
        ListView f7 = Host.openLookup("pmbs_budgetitemf7", ITEM, true);

        // The first click on 01 ticks it with its whole subtree, rows 0 to 3. The next click on
        // 0101 clears it and its child 010101 while 01 stays ticked, and a third click ticks both
        // again.
        grid(f7).clickCell("0", 0);
        assertEquals("[0, 1, 2, 3]", selection(f7));
        grid(f7).clickCell("0", 1);
        assertEquals("[0, 3]", selection(f7));
        grid(f7).clickCell("0", 1);
        assertEquals("[0, 1, 2, 3]", selection(f7));
    }

    @Test
    public void firstUntickOfAPreselectedRowClearsItsSubtree() {
        ListView f7 = lookup(true, Arrays.asList((Long) a.getPkValue(), (Long) b.getPkValue(),
                (Long) c.getPkValue(), (Long) d.getPkValue()));
        assertEquals("[0, 1, 2, 3]", selection(f7));

        // A single click on the preselected 0101 unticks it and its child at once.
        grid(f7).clickCell("0", 1);

        assertEquals("[0, 3]", selection(f7));
    }

    @Test
    public void newChildGetsTheSelectedParentAndTheTreeRefreshesWhenItCloses() {
        ListView list = Host.openList(ITEM);
        // Row 3 is the leaf 0102, which becomes the new bill's parent.
        grid(list).tick(3);

        list.invokeOperation("new");
        BillView bill = (BillView) list.getChildren().get(0);
        assertEquals(d.getPkValue(), ((DynamicObject) bill.getModel().getValue("parent")).getPkValue());
        bill.setValue("number", "010201");
        bill.setValue("name", "labour");
        bill.invokeOperation("save");
        bill.close();

        // Closing the bill refreshes the tree. The new 010201 sits at row 4 under 0102 and is
        // stored at level 3 as a leaf, and 0102 is no longer a leaf.
        assertEquals(Arrays.asList("01", "0101", "010101", "0102", "010201", "02"), numbers(list));
        assertEquals(rowId(list, 3), pid(list, 4));
        DynamicObject child = stored(list.getModel().getEntryRowEntity(ENTRY, 4).getDynamicObject("budgetitemnumber"));
        assertEquals(3, child.getInt("level"));
        assertTrue(child.getBoolean("isleaf"));
        assertFalse(stored(d).getBoolean("isleaf"));

        // Ticking -1 leaves no usable row, so the second new bill starts without a parent.
        grid(list).tick(-1);
        list.invokeOperation("new");
        assertNull(((BillView) list.getChildren().get(1)).getModel().getValue("parent"));
    }

    @Test
    public void newChildIsRefusedForSeveralRowsADisabledParentACostMappedOrAUsedParent() {
        Host.save(ITEM, "number", "03", "name", "fees", "level", 1, "isleaf", true, "enable", "0");
        DynamicObject mapped = Host.save(ITEM, "number", "04", "name", "tax", "level", 1, "isleaf", true);
        Host.addRow(mapped, "costitem", "fbasedataid", Host.save("pmbs_costitem", "number", "C1").getPkValue());
        DynamicObject used = Host.save(ITEM, "number", "05", "name", "rent", "level", 1, "isleaf", true);
        useInBusinessData(used);
        ListView list = Host.openList(ITEM);

        // Items 03, 04 and 05 follow 02 at rows 5 to 7. Each attempt gets its own refusal tip, in
        // turn for: two rows at once, the disabled 03, 04 with a mapped cost item, and 05
        // referenced by business data.
        grid(list).tick(3, 4);
        list.invokeOperation("new");
        assertEquals("不能选中多行新增。", last(list.getTips()));
        grid(list).tick(5);
        list.invokeOperation("new");
        assertEquals("该节点已被禁用，无法新增下级节点。", last(list.getTips()));
        grid(list).tick(6);
        list.invokeOperation("new");
        assertEquals("上级“tax”预算项已经映射过成本项，不允许新增下级。", last(list.getTips()));
        grid(list).tick(7);
        list.invokeOperation("new");
        assertEquals("上级“rent”预算项已被业务数据引用，不允许新增下级。", last(list.getTips()));

        // No bill opens for any refused attempt, and the three extra items remain in the list.
        assertTrue(list.getChildren().isEmpty());
        assertEquals(Arrays.asList("03", "04", "05"), numbers(list).subList(5, 8));
    }

    @Test
    public void enableRefusesEnabledItemsAndChildrenOfDisabledParentsAndSumsUp() {
        set(b, "enable", "0");
        set(c, "enable", "0");
        ListView list = Host.openList(ITEM);

        // With nothing ticked the operation asks for a selection. Row 2, 010101, is then refused
        // because its parent 0101 is disabled.
        list.invokeOperation("doenable");
        assertEquals("请选择要执行的数据。", last(list.getTips()));
        grid(list).tick(2);
        list.invokeOperation("doenable");
        assertEquals("010101：父节点未启用。", last(list.getTips()));

        // Of 0101, 010101 and 02, only 0101 is enabled. 02 already was, and 010101 still fails in
        // this batch even though the same batch enables its parent, so the summary reads 3 ticked,
        // 1 enabled, 2 failed.
        grid(list).tick(1, 2, 4);
        list.invokeOperation("doenable");
        assertEquals("共3张单据，成功启用1张，失败2张。", list.getConfirms().get(0).message);
        assertTrue(list.getConfirms().get(0).detail.contains("02：数据已为启用状态。"));
        assertTrue(list.getConfirms().get(0).detail.contains("010101：父节点未启用。"));
        assertEquals("1", stored(b).getString("enable"));
        assertEquals("0", stored(c).getString("enable"));

        // Once its parent is enabled, 010101 enables on its own with a single success message.
        grid(list).tick(2);
        list.invokeOperation("doenable");
        assertEquals(Arrays.asList("启用成功。"), list.getSuccesses());
        assertEquals("1", stored(c).getString("enable"));
    }

    @Test
    public void disableTakesLeavesDirectlyAndParentsAfterAConfirmWithTheirEnabledDescendants() {
        ListView list = Host.openList(ITEM);

        // The leaf 0102 is disabled at once with no confirm, while the parent 01 stays enabled
        // until the confirm is answered.
        grid(list).tick(3);
        list.invokeOperation("dodisable");
        assertTrue(list.getConfirms().isEmpty());
        assertEquals("0", stored(d).getString("enable"));

        grid(list).tick(0);
        list.invokeOperation("dodisable");
        assertEquals("禁用提示", list.getConfirms().get(0).message);
        assertEquals("1", stored(a).getString("enable"));
        // The yes disables 01, 0101, 010101 and the already disabled 0102, leaves 02 enabled, and
        // adds the second success message.
        list.answer(true);

        for (DynamicObject item : Arrays.asList(a, b, c, d)) {
            assertEquals("0", stored(item).getString("enable"));
        }
        assertEquals("1", stored(e).getString("enable"));
        assertEquals(Arrays.asList("禁用成功。", "禁用成功。"), list.getSuccesses());
    }

    @Test
    public void deleteTakesLeavesUnlessDisabledOrUsedAndLeavesAChildlessParentALeaf() {
        set(d, "enable", "0");
        useInBusinessData(e);
        ListView list = Host.openList(ITEM);

        // Rows 3 and 4 are the disabled 0102 and the referenced 02, so both fail and nothing is
        // deleted.
        grid(list).tick(3, 4);
        list.invokeOperation("dodelete");
        assertEquals("共2张单据，成功删除0张，失败2张。", list.getConfirms().get(0).message);
        assertTrue(list.getConfirms().get(0).detail.contains("0102：数据已禁用，不能删除。"));
        assertTrue(list.getConfirms().get(0).detail.contains("02：数据已被其他单据引用。"));

        // Deleting the leaf 010101 turns its parent 0101 into a leaf, and the refreshed list drops
        // the row.
        grid(list).tick(2);
        list.invokeOperation("dodelete");
        assertEquals(Arrays.asList("删除成功。"), list.getSuccesses());
        assertNull(stored(c));
        assertTrue(stored(b).getBoolean("isleaf"));
        assertEquals(Arrays.asList("01", "0101", "0102", "02"), numbers(list));
    }

    @Test
    public void deleteOfAParentAfterAConfirmRemovesItsSubtree() {
        ListView list = Host.openList(ITEM);

        // 0101 has a child, so the delete asks first and keeps the record until the answer. The
        // yes removes 0101 and 010101, and 01 stays a non-leaf because 0102 remains.
        grid(list).tick(1);
        list.invokeOperation("dodelete");
        assertEquals("删除提示", list.getConfirms().get(0).message);
        assertNotNull(stored(b));
        list.answer(true);
        assertNull(stored(b));
        assertNull(stored(c));
        assertFalse(stored(a).getBoolean("isleaf"));

        // Deleting 01 after a yes removes its whole remaining subtree, leaving only 02.
        grid(list).tick(0);
        list.invokeOperation("dodelete");
        list.answer(true);
        assertNull(stored(a));
        assertNull(stored(d));
        assertEquals(Arrays.asList("02"), numbers(list));
    }

    @Test
    public void deleteOfAParentIsRefusedWhileADisabledOrNonLeafDescendantIsUsed() {
        set(c, "enable", "0");
        useInBusinessData(c);
        ListView list = Host.openList(ITEM);

        // 010101 is disabled and referenced, so deleting its ancestor 01 is refused with a tip
        // naming 01 and ending in CR LF.
        grid(list).tick(0);
        list.invokeOperation("dodelete");
        list.answer(true);
        assertEquals("01：其下游数据已被其他单据引用。\r\n", last(list.getTips()));

        // With every pmas_projectbudget record removed and the non-leaf 0101 referenced instead,
        // the delete is refused again with a second tip, and the whole subtree stays stored.
        DeleteServiceHelper.delete("pmas_projectbudget", null);
        useInBusinessData(b);
        grid(list).tick(0);
        list.invokeOperation("dodelete");
        list.answer(true);
        assertEquals(2, list.getTips().size());
        for (DynamicObject item : Arrays.asList(a, b, c, d)) {
            assertNotNull(stored(item));
        }
    }

    @Test
    public void lookupReturnsTheSelectedItemsOneOnlyWhenSingleSelectAndCloses() {
        // The returned keys come as e then d, not in the ticked row order 0102, 02, and the lookup
        // closes after returning.
        ListView multi = lookup(true, null);
        grid(multi).tick(3, 4);
        multi.invokeOperation("doreturndata");
        assertEquals(Arrays.asList(e.getPkValue(), d.getPkValue()),
                Arrays.asList(((ListSelectedRowCollection) multi.getReturnedData()).getPrimaryKeyValues()));
        assertTrue(multi.isClosed());

        // In single select, returning with no row or with two rows shows a message and keeps the
        // lookup open; one row returns just its key and closes it.
        ListView single = lookup(false, null);
        single.invokeOperation("doreturndata");
        assertEquals("没有选中行。", last(single.getMessages()));
        grid(single).tick(3, 4);
        single.invokeOperation("doreturndata");
        assertEquals("只能选中1行。", last(single.getMessages()));
        assertFalse(single.isClosed());
        grid(single).tick(4);
        single.invokeOperation("doreturndata");
        assertEquals(Arrays.asList(e.getPkValue()),
                Arrays.asList(((ListSelectedRowCollection) single.getReturnedData()).getPrimaryKeyValues()));
        assertTrue(single.isClosed());
    }

    @Test
    public void clickingAnItemNumberOpensItReadOnlyFromTheLookupAndEditableFromTheList() {
        // From the lookup the number link only shows the item in VIEW status. From the list it
        // opens a child bill in EDIT status, and saving and closing that bill refreshes the row's
        // name.
        ListView f7 = lookup(true, null);
        grid(f7).clickHyperLink("budgetitemnumber", 3);
        BillShowParameter viewed = (BillShowParameter) f7.getShownForms().get(0);
        assertEquals(OperationStatus.VIEW, viewed.getStatus());
        assertEquals(d.getPkValue(), viewed.getPkId());

        ListView list = Host.openList(ITEM);
        grid(list).clickHyperLink("budgetitemnumber", 3);
        BillView bill = (BillView) list.getChildren().get(0);
        assertEquals(OperationStatus.EDIT, bill.getFormShowParameter().getStatus());
        bill.setValue("name", "renamed");
        bill.invokeOperation("save");
        bill.close();

        assertEquals("renamed", list.getModel().getEntryRowEntity(ENTRY, 3).getDynamicObject("budgetitemnumber").getString("name"));
    }
}
