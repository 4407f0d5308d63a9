/*
 * Exercises the contract type bill through the form host. It covers new-bill defaults driven by
 * the openedcontractparam app parameter, list-config rows merged in from the chosen contract
 * attribute, and template versions refreshed from the template records. It also covers field and
 * save checks that revert values or refuse with tips, and a template lookup that skips templates
 * already picked. setUp registers the template and attribute entities the type refers to and turns
 * the parameter off, so a test that needs it on sets it itself.
 */
package kd.pmgt.pmbs.formplugin.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.pmgt.pmbs.common.enums.ContractControlEnum;

/**
 * The contract type: open-contract defaults, list-config rows, template versions, checks and the template lookup.
 */
public class ContractTypeEditTest {

    private static final String TYPE = "pmct_conttype";

    @Before
    public void setUp() {
        Host.reset();
        // A template that refers to a contract type is what the checks below treat as that type
        // being in use.
        Host.register("{\"id\": \"pmct_contracttpl\", \"fields\": {\"name\": \"text\", \"version\": \"decimal\","
                + " \"contracttype\": \"basedata pmct_conttype\"}}");
        Host.register("{\"id\": \"pmct_contattr\", \"fields\": {\"name\": \"text\"}, \"entries\": {\"listconfigentry\": {\"fields\":"
                + " {\"tabname\": \"text\", \"listmodel\": \"basedata pmct_listmodel\", \"computerule\": \"text\", \"listdesc\": \"text\"}}}}");
        Host.appParameter("pmct", "openedcontractparam", false);
    }

    /**
     * The version is passed as a string so the BigDecimal holds the exact value; type may be null
     * for a template tied to no type.
     */
    private static DynamicObject template(String name, String version, Object type) {
        return Host.save("pmct_contracttpl", "name", name, "version", new BigDecimal(version), "contracttype", type);
    }

    private static List<String> tabNames(BillView view) {
        List<String> names = new ArrayList<>();
        view.getModel().getEntryEntity("listconfigentry").forEach(row -> names.add(row.getString("tabname")));
        return names;
    }

    /**
     * Rows are read from the store, not the view, so they reflect only what a save has written.
     */
    private static List<Object> rowIds(BillView view) {
        List<Object> ids = new ArrayList<>();
        Store.find(TYPE, view.getModel().getDataEntity().getPkValue()).getDynamicObjectCollection("listconfigentry")
                .forEach(row -> ids.add(row.getPkValue()));
        return ids;
    }

    @Test
    public void newTypeTakesTheOpenContractDefaultsOnlyWhenTheParameterIsOn() {
        Host.appParameter("pmct", "openedcontractparam", true);
        BillView view = Host.newBill(TYPE);

        assertEquals(Boolean.TRUE, view.getModel().getValue("openedcontract"));
        assertEquals(ContractControlEnum.NOTCONTROL.getValue(), view.getModel().getValue("ammountcontrolapply"));
        assertEquals(ContractControlEnum.NOTCONTROL.getValue(), view.getModel().getValue("ammountcontrolsettle"));
        assertEquals(Boolean.TRUE, view.isVisible("openedcontract"));

        // The string "false" is read as off just like the boolean, so no defaults are applied and
        // the field is hidden.
        Host.appParameter("pmct", "openedcontractparam", "false");
        view = Host.newBill(TYPE);
        assertEquals(Boolean.FALSE, view.getModel().getValue("openedcontract"));
        assertNull(view.getModel().getValue("ammountcontrolapply"));
        assertEquals(Boolean.FALSE, view.isVisible("openedcontract"));
    }

    @Test
    public void listRowsComeFromTheAttributeAndVersionsFollowTheTemplate() {
        DynamicObject model = Host.save("pmct_listmodel", "name", "works");
        DynamicObject attr = Host.save("pmct_contattr", "name", "building");
        // The attribute has two rows: labour matches the row the type already has, material does
        // not.
        Host.addRow(attr, "listconfigentry", "tabname", "labour", "computerule", "sum");
        Host.addRow(attr, "listconfigentry", "tabname", "material", "listmodel", model.getPkValue(), "computerule", "sum", "listdesc", "bill of material");
        DynamicObject first = template("T1", "1", null);
        DynamicObject second = template("T2", "3", null);
        DynamicObject type = Host.save(TYPE, "number", "CT1", "contattr", attr.getPkValue(), "isonlist", true);
        Host.addRow(type, "listconfigentry", "tabname", "labour");
        Host.addRow(type, "conttplentry", "conttemplate", first.getPkValue(), "contplversion", BigDecimal.ONE);
        // The type's row stores version 1 before the template moves to 2, so the 2 seen after
        // opening must come from the template record.
        first.set("version", new BigDecimal("2"));
        Store.save(first);

        BillView view = Host.openBill(TYPE, type.getPkValue());

        // Opening keeps the existing labour row and appends only the missing material row, copying
        // its list model and description.
        assertEquals(Arrays.asList("labour", "material"), tabNames(view));
        DynamicObject added = view.getModel().getEntryEntity("listconfigentry").get(1);
        assertEquals(model.getPkValue(), added.getDynamicObject("listmodel").getPkValue());
        view.invokeOperation("save");
        // A second type uses the same attribute; after both saves their stored row ids must not
        // overlap, so each type owns its own copies.
        BillView sharing = Host.openBill(TYPE, Host.save(TYPE, "number", "CT2", "contattr", attr.getPkValue(), "isonlist", true).getPkValue());
        sharing.invokeOperation("save");
        assertTrue(Collections.disjoint(rowIds(view), rowIds(sharing)));
        assertEquals("bill of material", added.getString("listdesc"));
        assertEquals(0, new BigDecimal("2").compareTo((BigDecimal) view.getModel().getValue("contplversion", 0)));

        // Picking T2 copies its version 3 into the row, and clearing the template sets zero rather
        // than keeping the old value.
        view.setValue("conttemplate", second.getPkValue(), 0);
        assertEquals(0, new BigDecimal("3").compareTo((BigDecimal) view.getModel().getValue("contplversion", 0)));
        view.setValue("conttemplate", null, 0);
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) view.getModel().getValue("contplversion", 0)));
    }

    @Test
    public void fieldChecksRestoreTheListOptionAndRefuseOpeningAUsedType() {
        DynamicObject type = Host.save(TYPE, "number", "CT1", "isonlist", true);
        Host.addRow(type, "listconfigentry", "tabname", "labour");
        DynamicObject unused = Host.save(TYPE, "number", "CT2");
        // This template refers to CT1, making CT1 a used type, while CT2 stays unused.
        template("T1", "1", type.getPkValue());

        BillView view = Host.openBill(TYPE, type.getPkValue());
        // Unticking the list option while list rows exist is reverted with a tip; opening a used
        // type is then reverted with a second tip, in that order.
        view.setValue("isonlist", false);
        assertEquals(Boolean.TRUE, view.getModel().getValue("isonlist"));
        view.setValue("openedcontract", true);
        assertEquals(Boolean.FALSE, view.getModel().getValue("openedcontract"));
        assertEquals(Arrays.asList("已存在清单页签，请先删除。", "此合同类型已发生业务，不允许修改为开口合同。"), view.getTips());

        BillView other = Host.openBill(TYPE, unused.getPkValue());
        other.setValue("openedcontract", true);
        assertEquals(Boolean.TRUE, other.getModel().getValue("openedcontract"));
        assertTrue(other.getTips().isEmpty());
    }

    @Test
    public void saveNeedsNamedListRowsAndEntryDeleteIsRefusedForAReferencedType() {
        BillView view = Host.newBill(TYPE);
        view.setValue("number", "CT1");
        view.setValue("isonlist", true);
        view.invokeOperation("save");
        // Tips accumulate over the view's life, so later checks read them by index or count.
        assertEquals(Collections.singletonList("勾选清单后，请填入至少一行清单模板。"), view.getTips());

        DynamicObjectCollection rows = view.getModel().getEntryEntity("listconfigentry");
        rows.addNew();
        view.invokeOperation("save");
        assertEquals("清单分录行中存在清单标题为空的分录。", view.getTips().get(1));
        // The new row has no tab name, so the save is refused and nothing reaches the store.
        assertTrue(Store.load(TYPE, null, null).isEmpty());

        rows.get(0).set("tabname", "labour");
        view.invokeOperation("save");
        // A successful save adds no tip, leaving the count at 2.
        assertEquals(2, view.getTips().size());
        assertNotNull(Store.find(TYPE, view.getModel().getDataEntity().getPkValue()));

        // No template refers to the type yet, so deleting the row raises no tip; once T1 refers to
        // it, the same operation is refused.
        view.invokeOperation("deleteentry");
        assertEquals(2, view.getTips().size());
        template("T1", "1", view.getModel().getDataEntity().getPkValue());
        view.invokeOperation("deleteentry");
        assertEquals("当前合同类型已被引用，不能删除清单模板分录行。", view.getTips().get(2));
    }

    @Test
    public void templateLookupLeavesOutTheTemplatesInTheEntry() {
        DynamicObject first = template("T1", "1", null);
        DynamicObject second = template("T2", "1", null);
        DynamicObject third = template("T3", "1", null);
        DynamicObject type = Host.save(TYPE, "number", "CT1");
        Host.addRow(type, "conttplentry", "conttemplate", second.getPkValue());
        Host.addRow(type, "conttplentry");

        BillView view = Host.openBill(TYPE, type.getPkValue());
        // The lookup opens from the empty row 1; row 0 already holds T2, so only T1 and T3 are
        // offered.
        ListView lookup = (ListView) view.<BasedataEdit>getControl("conttemplate").clickF7(1);

        List<Object> pks = new ArrayList<>();
        lookup.getRows().forEach(row -> pks.add(row.pk));
        assertEquals(Arrays.asList(first.getPkValue(), third.getPkValue()), pks);
    }
}
