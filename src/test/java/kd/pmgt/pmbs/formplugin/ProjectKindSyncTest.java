/*
 * Checks the dialog that copies project kinds from the base kind tree on the left into the
 * pmbs_projectkind tree on the right. Adding and deleting change only the right tree until save.
 * Save writes the kinds with their parents, keeps a referenced kind together with its ancestors,
 * and reports what could not be removed. Both trees can also be relabelled with numbers and
 * filtered by search.
 */
package kd.pmgt.pmbs.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

public class ProjectKindSyncTest {

    private static final String FORM = "pmbs_projectkindsync";
    /**
     * Shown when a save removes some kinds but has to keep others.
     */
    private static final String SAVED_IN_PART = "保存成功，部分数据无法移除。";

    private DynamicObject building;
    private DynamicObject house;
    private DynamicObject villa;
    private DynamicObject road;

    @Before
    public void setUp() {
        Host.reset();
        // parent points back at bd_projectkind, so the kinds form a tree. The three entities
        // registered next only hold a kind field, so tests can make a kind referenced.
        Host.register("{\"id\": \"bd_projectkind\", \"fields\": {\"number\": \"text\", \"name\": \"multilang\","
                + " \"parent\": \"basedata bd_projectkind\", \"enable\": \"text\", \"status\": \"text\"}}");
        Host.register("{\"id\": \"pmas_proappf7\", \"fields\": {\"kind\": \"basedata bd_projectkind\"}}");
        Host.register("{\"id\": \"pmas_change\", \"name\": \"项目变更\", \"fields\": {\"kind\": \"basedata bd_projectkind\"}}");
        Host.register("{\"id\": \"bd_project\", \"fields\": {\"kind\": \"basedata bd_projectkind\"}}");
        building = kind("01", "建筑", 0L, "C");
        house = kind("0101", "住宅", building.getPkValue(), "C");
        villa = kind("010101", "别墅", house.getPkValue(), "C");
        road = kind("02", "道路", 0L, "C");
        // This kind has status A, unlike the others' C, and it never appears in the left tree.
        kind("03", "草稿", 0L, "A");
    }

    private static DynamicObject kind(String number, String name, Object parent, String status) {
        return Host.save("bd_projectkind", "number", number, "name", name, "parent", parent, "enable", "1", "status", status);
    }

    /**
     * Writes kinds into pmbs_projectkind under their own ids, numbers, names and parent ids, as an
     * earlier sync would have left them.
     */
    private static void synced(DynamicObject... kinds) {
        for (DynamicObject kind : kinds) {
            Host.save("pmbs_projectkind", "id", kind.getPkValue(), "number", kind.getString("number"),
                    "name", kind.getString("name"), "parent", kind.getLong("parent_id"));
        }
    }

    private static String id(DynamicObject record) {
        return record.getPkValue().toString();
    }

    /** The tree's node texts, depth-first, each after one dot per level below the root. */
    private static List<String> tree(FormView view, String key) {
        List<String> texts = new ArrayList<>();
        view.<TreeView>getControl(key).getRoots().forEach(root -> walk(root, "", texts));
        return texts;
    }

    private static void walk(TreeNode node, String indent, List<String> texts) {
        texts.add(indent + node.getText());
        if (node.getChildren() != null) {
            node.getChildren().forEach(child -> walk(child, indent + ".", texts));
        }
    }

    private static List<String> stored() {
        List<String> names = new ArrayList<>();
        // Lists names in number order, each followed by <parentId when it has a parent. For
        // example, house under building reads as house's name, "<", then building's id.
        Store.load("pmbs_projectkind", null, "number").forEach(kind -> names.add(kind.getString("name")
                + (kind.getLong("parent_id") == 0L ? "" : "<" + kind.getLong("parent_id"))));
        return names;
    }

    @Test
    public void addingACheckedKindCopiesItWithItsParentsOnSave() {
        synced(road);
        FormView view = Host.openForm(FORM);
        // The left tree shows four kinds under its root; the status A kind is missing.
        assertEquals(Arrays.asList("系统云项目分类", ".建筑", "..住宅", "...别墅", ".道路"), tree(view, "bdtreeviewap"));
        assertEquals(Arrays.asList("项目云项目分类", ".道路"), tree(view, "pmgttreeviewap"));
        assertEquals(Boolean.FALSE, view.isEnabled("btn_addnode"));

        TreeView left = view.getControl("bdtreeviewap");
        // Checking only the root node, id 001, keeps add disabled; checking villa enables it.
        left.check("001", true);
        assertEquals(Boolean.FALSE, view.isEnabled("btn_addnode"));
        left.check(id(villa), true);
        assertEquals(Boolean.TRUE, view.isEnabled("btn_addnode"));
        left.select(id(villa));
        // Adding villa brings its ancestors, building and house, into the right tree, but nothing
        // is stored until save.
        view.invokeOperation("add");

        assertEquals(Arrays.asList("项目云项目分类", ".建筑", "..住宅", "...别墅", ".道路"), tree(view, "pmgttreeviewap"));
        assertEquals(Arrays.asList("道路"), stored());
        view.invokeOperation("save");
        // Save stores the added kinds with their parent ids next to road.
        assertEquals(Arrays.asList("建筑", "住宅<" + id(building), "别墅<" + id(house), "道路"), stored());
        assertEquals(Arrays.asList("保存成功"), view.getSuccesses());
    }

    @Test
    public void savingKeepsAReferencedKindWithItsParentsAndRemovesTheOthers() {
        synced(building, house, road);
        Host.save("pmas_proappf7", "kind", house.getPkValue());
        Host.save("bd_project", "kind", road.getPkValue());
        FormView view = Host.openForm(FORM);

        // Selects all three synced kinds. House is referenced from pmas_proappf7 and road from
        // bd_project.
        view.<TreeView>getControl("pmgttreeviewap").select(id(building), id(house), id(road));
        view.invokeOperation("delete");
        assertEquals(Arrays.asList("项目云项目分类"), tree(view, "pmgttreeviewap"));
        view.invokeOperation("save");

        // House stays because of its reference, and building stays as house's parent. Road is
        // removed even though bd_project refers to it.
        assertEquals(Arrays.asList("建筑", "住宅<" + id(building)), stored());
        assertEquals(Arrays.asList("项目云项目分类", ".建筑", "..住宅"), tree(view, "pmgttreeviewap"));
        // A partial removal gives one message whose detail names the kept kind and the referring
        // form, and no success entry.
        assertEquals(Arrays.asList(SAVED_IN_PART), view.getMessages());
        assertEquals(Arrays.asList("住宅：存在引用不可移除，“项目立项”的字段“项目分类”引用此基础资料。\r\n"), view.getMessageDetails());
        assertTrue(view.getSuccesses().isEmpty());
    }

    @Test
    public void whenNoRemovalGoesThroughOnlyTheTipsAreShown() {
        synced(road);
        // pmas_change is registered with a name, and the tip quotes that name.
        Host.save("pmas_change", "kind", road.getPkValue());
        FormView view = Host.openForm(FORM);

        view.<TreeView>getControl("pmgttreeviewap").select(id(road));
        view.invokeOperation("delete");
        view.invokeOperation("save");

        assertEquals(Arrays.asList("道路"), stored());
        // When nothing is removed, the reason becomes the message itself and its detail is null.
        assertEquals(Arrays.asList("道路：存在引用不可移除，“项目变更”的字段“项目分类”引用此基础资料。\r\n"), view.getMessages());
        assertEquals(Collections.singletonList(null), view.getMessageDetails());
        assertTrue(view.getSuccesses().isEmpty());
    }

    @Test
    public void showNumbersRelabelsBothTreesAndClearsTheSearchBoxes() {
        synced(road);
        FormView view = Host.openForm(FORM);
        view.<Search>getControl("bdsearch").enter("道");

        // Turning numbers on labels every node as "number name" in both trees and empties the left
        // search key.
        view.setValue("shownumber", true);

        assertEquals(Arrays.asList("系统云项目分类", ".01 建筑", "..0101 住宅", "...010101 别墅", ".02 道路"),
                tree(view, "bdtreeviewap"));
        assertEquals(Arrays.asList("项目云项目分类", ".02 道路"), tree(view, "pmgttreeviewap"));
        assertEquals("", view.<Search>getControl("bdsearch").getSearchKey());
    }

    @Test
    public void searchShowsMatchesWithTheirParentsAndChildren() {
        FormView view = Host.openForm(FORM);
        TreeView left = view.getControl("bdtreeviewap");

        view.<Search>getControl("bdsearch").enter("住宅");
        // A match shows with its ancestors and descendants: searching for house brings building
        // above it and villa below. Focus then lands on house, which is expanded.
        assertEquals(Arrays.asList("系统云项目分类", ".建筑", "..住宅", "...别墅"), tree(view, "bdtreeviewap"));
        assertEquals(id(house), left.getTreeState().getFocusNodeId());
        assertTrue(left.isExpanded(id(house)));

        view.setValue("shownumber", true);
        // With numbers shown, the search also matches the number 02.
        view.<Search>getControl("bdsearch").enter("02");
        assertEquals(Arrays.asList("系统云项目分类", ".02 道路"), tree(view, "bdtreeviewap"));

        // An empty search on the right tree, whose store is empty here, raises no error and leaves
        // no node focused.
        view.<Search>getControl("pmgtsearch").enter("");
        assertEquals(Arrays.asList("项目云项目分类"), tree(view, "pmgttreeviewap"));
        assertTrue(view.getErrors().isEmpty());
        assertNull(view.<TreeView>getControl("pmgttreeviewap").getTreeState().getFocusNodeId());
    }
}
