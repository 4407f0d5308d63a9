/*
 * Opens the budget lookup as a multi- or single-select tree over six saved budgets. It checks how
 * rows are laid out, searched, ticked and returned. The project filter keeps only project 11, so
 * B9 never shows, and a search keeps matching rows plus their ancestors. Leaf-only selection
 * applies when no notonlyleaf parameter is given. The budgetnums parameter lists numbers the
 * caller already holds.
 */
package kd.pmgt.pmbs.formplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;

/**
 * The project budget lookup (pmbs_projectbudgetf7): a tree of pmas_projectbudget records.
 */
public class ProjectBudgetListTest {

    /**
     * Budgets kept for their primary keys. The tree is B1 over B11 and B12, with B121 under B12.
     */
    private DynamicObject r1;
    private DynamicObject c11;
    private DynamicObject c12;
    private DynamicObject g121;

    @Before
    public void setUp() {
        Host.reset();
        Host.register("{\"id\": \"pmas_projectbudget\", \"fields\": {\"number\": \"text\", \"name\": \"text\","
                + " \"description\": \"text\", \"budgetitem\": \"basedata pmbs_budgetitem\", \"project\": \"basedata bd_project\","
                + " \"parent\": \"long\", \"sequence\": \"integer\"}}");
        // With the project filter applied, the rows come out as B1=0, B11=1, B12=2, B121=3 and
        // B2=4. B9 belongs to project 12.
        r1 = budget("B1", 0L, 1, 11L);
        // A parent of 0L marks a root; each child stores its parent's primary key.
        c11 = budget("B11", r1.getPkValue(), 2, 11L);
        c12 = budget("B12", r1.getPkValue(), 3, 11L);
        g121 = budget("B121", c12.getPkValue(), 4, 11L);
        budget("B2", 0L, 5, 11L);
        budget("B9", 0L, 6, 12L);
    }

    private static DynamicObject budget(String number, Object parent, int sequence, long project) {
        return Host.save("pmas_projectbudget", "number", number, "name", "n" + number, "parent", parent,
                "sequence", sequence, "project", project);
    }

    private static ListView open(boolean multiSelect, String param, Object value) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("pmbs_projectbudgetf7");
        parameter.setBillFormId("pmas_projectbudget");
        parameter.setLookUp(true);
        parameter.setMultiSelect(multiSelect);
        // Only project 11 passes, which is why B9 stays hidden even when searched for by its
        // number.
        parameter.getListFilterParameter().getQFilters().add(new QFilter("project", "in", Arrays.asList(11L)));
        // With a null param no custom parameter is set, so the lookup runs in leaf-only selection.
        if (param != null) {
            parameter.setCustomParam(param, value);
        }
        return (ListView) Host.open(parameter);
    }

    /** The rows as numbers with one leading dot per level; a row must follow its parent. */
    private static List<String> tree(ListView view) {
        // Maps each row id to its dot prefix so that a child can extend its parent's prefix. A row
        // met before its parent would get a prefix starting with null.
        Map<Long, String> dots = new HashMap<>();
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("treeentryentity")) {
            // A pid of 0 means a root, which gets no dots. For example, B12 has prefix ".", so its
            // child B121 gets "..".
            String prefix = row.getLong("pid") == 0L ? "" : dots.get(row.getLong("pid")) + ".";
            dots.put(row.getLong("id"), prefix);
            rows.add(prefix + row.getString("number"));
        }
        return rows;
    }

    private static TreeEntryGrid grid(ListView view) {
        return view.getControl("treeentryentity");
    }

    private static int[] selection(ListView view) {
        int[] rows = grid(view).getSelectRows();
        // Sorted so the comparison does not depend on the order in which the grid reports ticks.
        Arrays.sort(rows);
        return rows;
    }

    @Test
    public void theBudgetsShowAsATreeWithMissingParentsFollowingTheFilter() {
        ListView view = open(true, null, null);
        assertEquals(Arrays.asList("B1", ".B11", ".B12", "..B121", "B2"), tree(view));
        assertEquals("nB11", view.getModel().getEntryRowEntity("treeentryentity", 1).getString("name"));

        // Only B121 and B2 match. B1 and B12 still come back as B121's ancestors, while B11 drops
        // out.
        view.search(new QFilter("number", "in", Arrays.asList("B121", "B2")));
        assertEquals(Arrays.asList("B1", ".B12", "..B121", "B2"), tree(view));

        // B9 matches the number but not the project filter, so the tree is empty.
        view.search(new QFilter("number", "=", "B9"));
        assertEquals(new ArrayList<String>(), tree(view));
    }

    @Test
    public void onlyLeavesAreSelectedUnlessNotOnlyLeafWhichTicksAndClearsWholeSubtrees() {
        ListView leaves = open(true, null, null);
        // Column "0" is the tick column. Clicking non-leaf B1 at row 0 leaves only leaf B11
        // ticked.
        grid(leaves).clickCell("0", 1);
        grid(leaves).clickCell("0", 0);
        assertArrayEquals(new int[]{1}, selection(leaves));

        ListView any = open(true, "notonlyleaf", "1");
        // Ticking B1 ticks its whole subtree, rows 0 to 3. Clicking B12 then clears B12 and B121,
        // leaving rows 0 and 1.
        grid(any).clickCell("0", 0);
        assertArrayEquals(new int[]{0, 1, 2, 3}, selection(any));
        grid(any).clickCell("0", 2);
        assertArrayEquals(new int[]{0, 1}, selection(any));

        ListView single = open(false, null, null);
        // In single-select mode a click on non-leaf B12 selects nothing, while leaf B121 at row 3
        // is selected.
        grid(single).clickCell("name", 2);
        assertArrayEquals(new int[0], selection(single));
        grid(single).clickCell("name", 3);
        assertArrayEquals(new int[]{3}, selection(single));
    }

    @Test
    public void aDoubleClickDropsANonLeafSelectionOnlyInLeafOnlyMode() {
        ListView any = open(true, "notonlyleaf", "1");
        grid(any).tick(2, 3);
        // With notonlyleaf set, the ticks on B12 and B121 survive the double-click.
        grid(any).doubleClickCell("number", 2);
        assertArrayEquals(new int[]{2, 3}, selection(any));

        ListView leaves = open(true, null, null);
        grid(leaves).tick(1, 2);
        // In leaf-only mode, double-clicking non-leaf B12 clears every tick, including the one on
        // leaf B11.
        grid(leaves).doubleClickCell("number", 2);
        assertArrayEquals(new int[0], selection(leaves));
    }

    @Test
    public void returningRefusesANumberTheCallerHoldsElseReturnsAndCloses() {
        ListView view = open(true, "budgetnums", Arrays.asList("B12"));
        // Rows 1 and 2 are B11 and B12. B12 is already held by the caller, so the return is
        // refused with a tip naming it.
        grid(view).tick(1, 2);
        view.invokeOperation("doreturndata");
        assertEquals(Arrays.asList("选中的预算项编码B12已在分录中，不能重复。"), view.getTips());
        assertFalse(view.isClosed());

        // tick() with no rows clears the selection. Returning then adds exactly a second tip.
        grid(view).tick();
        view.invokeOperation("doreturndata");
        assertEquals("没有选中行。", view.getTips().get(1));
        assertEquals(2, view.getTips().size());

        grid(view).tick(1, 3);
        view.invokeOperation("doreturndata");
        // Rows 1 and 3 return the primary keys of B11 and B121 in that order, and the lookup
        // closes.
        assertArrayEquals(new Object[]{c11.getPkValue(), g121.getPkValue()},
                ((ListSelectedRowCollection) view.getReturnedData()).getPrimaryKeyValues());
        assertTrue(view.isClosed());
    }
}
