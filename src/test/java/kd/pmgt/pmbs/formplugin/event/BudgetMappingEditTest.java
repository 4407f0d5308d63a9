/*
 * Drives the budget mapping bill form through Host. setUp wipes Host, registers two base data
 * forms and lists three forms in bos_form. It also saves four projects and one budget item. Tests
 * open new or saved mappings, use pick to work the lookups, and read the entry back through names.
 * Picking lookup row 0 as the dimension gives bd_project and row 1 gives bd_supplier, so every
 * dimension pick below rests on that order.
 */
package kd.pmgt.pmbs.formplugin.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Host;

/**
 * The budget mapping (pmbs_budgetmapping): its dimension, the dimension's values mapped to budget items, save.
 */
public class BudgetMappingEditTest {

    private static final String MAPPING = "pmbs_budgetmapping";
    private static final String ENTRY = "budgetmappingentry";

    /**
     * Primary keys of the four projects in save order, so index 1 is the second name and index 3
     * the fourth, as the expected name lists assume.
     */
    private final List<Object> projects = new ArrayList<>();
    private DynamicObject item;

    @Before
    public void setUp() {
        // Each test starts from an empty Host; otherwise a mapping saved in one test, such as the
        // bd_supplier one, would mark that dimension as used in the others.
        Host.reset();
        // Metadata is registered before any bd_project record is saved, since Host.save of that
        // form depends on it.
        Host.register("{\"id\": \"bd_project\", \"fields\": {\"number\": \"text\", \"name\": \"text\"}}");
        Host.register("{\"id\": \"bd_supplier\", \"fields\": {\"number\": \"text\", \"name\": \"text\"}}");
        Host.save("bos_form", "id", "bd_project", "number", "bd_project", "name", "项目", "modeltype", "BaseFormModel");
        Host.save("bos_form", "id", "bd_supplier", "number", "bd_supplier", "name", "供应商", "modeltype", "BaseFormModel");
        // Of the three forms listed, only the two with BaseFormModel are expected in the dimension
        // lookup, which the two-row check further down asserts.
        Host.save("bos_form", "id", "pmct_outcontract", "number", "pmct_outcontract", "name", "支出合同", "modeltype", "BillFormModel");
        for (String name : new String[]{"一号楼", "二号楼", "三号楼", "四号楼"}) {
            projects.add(Host.save("bd_project", "number", name, "name", name).getPkValue());
        }
        item = Host.save("pmbs_budgetitem", "number", "01", "name", "材料费");
    }

    private static String names(BillView form) {
        List<String> names = new ArrayList<>();
        // Reads mappingname row by row, so a row without a value shows as null, e.g. "[null, 四号楼,
        // null]".
        form.getModel().getEntryEntity(ENTRY).forEach(row -> names.add(row.getString("mappingname")));
        return names.toString();
    }

    private static String typeCaption(BillView form) {
        // The first combo item's caption follows the picked dimension, e.g. the project form's
        // name once bd_project is chosen.
        return ((ItemClassTypeEdit) form.getControl("mappingdimtype")).getComboItems().get(0).getCaption().getLocaleValue();
    }

    /** The user opens the field's lookup in that row, picks those rows and returns them. */
    private static ListView pick(BillView form, String field, int row, int... rows) {
        // clickF7 opens the lookup for the given entry row. select marks the lookup rows, and
        // returndata hands them back to the form. The lookup is returned so callers can count the
        // rows it listed.
        ListView lookup = (ListView) ((BasedataEdit) form.getControl(field)).clickF7(row);
        lookup.select(rows);
        lookup.invokeOperation("returndata");
        return lookup;
    }

    private static BillView newMapping(int rows) {
        BillView form = Host.newBill(MAPPING);
        // The dimension is set before any row exists, because changing it once rows are present
        // first asks whether to clear the entry.
        pick(form, "mappingdim", 0, 0);
        for (int i = 0; i < rows; i++) {
            form.getModel().createNewEntryRow(ENTRY);
        }
        return form;
    }

    private static DynamicObject saved(Object dimension, Object... values) {
        // Saves directly, bypassing the form and its checks. With no values the mapping has an
        // empty entry, which is still enough to mark the dimension as used.
        DynamicObject mapping = Host.save(MAPPING, "mappingdim", dimension);
        for (Object value : values) {
            Host.addRow(mapping, ENTRY, "mappingvalue", value);
        }
        return mapping;
    }

    @Test
    public void aMappingShowsItsDimensionAndValuesAndTheDimensionLocksOnceUsed() {
        DynamicObject mapping = saved("bd_project", projects.get(1), projects.get(3));
        BillView form = Host.openBill(MAPPING, mapping.getPkValue());
        // The dimension type holds the picked form's id, and its caption holds that form's name.
        assertEquals("项目 bd_project", typeCaption(form) + " " + form.getModel().getValue("mappingdimtype"));
        assertEquals("[二号楼, 四号楼]", names(form));
        // Before the mapping is referenced, the dimension field has no explicit enabled state, so
        // the result is null rather than TRUE.
        assertNull(form.isEnabled("mappingdim"));

        // A pmco_probudgetmapping that references the mapping counts as use, so the reopened form
        // locks the dimension.
        Host.save("pmco_probudgetmapping", "budgetmapping", mapping.getPkValue());
        assertEquals(Boolean.FALSE, Host.openBill(MAPPING, mapping.getPkValue()).isEnabled("mappingdim"));
    }

    @Test
    public void changingTheDimensionClearsTheEntryAfterAConfirmAndAUsedDimensionIsRefused() {
        BillView form = Host.newBill(MAPPING);
        ListView lookup = pick(form, "mappingdim", 0, 1);
        // getRows counts the rows the lookup listed, not the ones picked: two dimension forms, one
        // picked.
        assertEquals(2, lookup.getRows().size());
        assertEquals("供应商", typeCaption(form));
        form.getModel().createNewEntryRow(ENTRY);

        // The entry now has one row, so switching to bd_project asks first. Answering No keeps
        // bd_supplier and the row, and answering Yes switches and leaves zero rows.
        pick(form, "mappingdim", 0, 0);
        assertEquals("切换映射维度会清空预算项映射分录，是否继续？", form.getConfirms().get(0).message);
        form.answer(false);
        assertEquals("bd_supplier 1", form.getModel().getDataEntity().getString("mappingdim") + " " + form.getModel().getEntryRowCount(ENTRY));
        pick(form, "mappingdim", 0, 0);
        form.answer(true);
        assertEquals("bd_project 0 项目", form.getModel().getDataEntity().getString("mappingdim") + " "
                + form.getModel().getEntryRowCount(ENTRY) + " " + typeCaption(form));

        // Another saved mapping on bd_supplier makes picking that dimension again refused with a
        // tip, and the value stays bd_project.
        saved("bd_supplier");
        pick(form, "mappingdim", 0, 1);
        assertEquals("[请重新配置，映射维度和项目组合只能存在一条。]", form.getTips().toString());
        assertEquals("bd_project", form.getModel().getDataEntity().getString("mappingdim"));
    }

    @Test
    public void pickingSeveralValuesFillsSeveralRowsAndSaveSubmitsAndAudits() {
        BillView form = newMapping(2);
        form.setValue("budgetitem", item.getPkValue(), 1);
        // Row 0 takes the second project, and row 1 holds only the budget item.
        form.setValue("mappingvalue", projects.get(1), 0);
        ((EntryGrid) form.getControl(ENTRY)).clickCell("mappingvalue", 1);
        // The lookup for row 1 lists three projects because the one already on row 0 is left out.
        // Picking all three fills row 1 and adds rows 2 and 3, giving "[二号楼, 一号楼, 三号楼, 四号楼]".
        assertEquals(3, pick(form, "mappingvalue", 1, 0, 1, 2).getRows().size());
        assertEquals("[二号楼, 一号楼, 三号楼, 四号楼]", names(form));
        // The added row 3 carries row 1's budget item.
        assertEquals("材料费", form.getModel().getEntryRowEntity(ENTRY, 3).getDynamicObject("budgetitem").getString("name"));

        form.invokeOperation("save");
        // Reloading from storage shows the status that save left on the bill after going on to
        // submit and audit.
        assertEquals("C", BusinessDataServiceHelper.loadSingle(form.getModel().getDataEntity().getPkValue(), MAPPING).getString("billstatus"));
    }

    @Test
    public void editingOrClearingAValueRenamesTheEditedRow() {
        BillView form = newMapping(3);
        ((EntryGrid) form.getControl(ENTRY)).tick(0, 1);
        form.setValue("mappingvalue", projects.get(2), 2);
        form.setValue("mappingvalue", projects.get(3), 1);
        assertEquals("[null, 四号楼, 三号楼]", names(form));
        // Clearing the value also clears that row's name.
        form.setValue("mappingvalue", null, 2);
        assertEquals("[null, 四号楼, null]", names(form));
    }

    @Test
    public void aBillShownAsAuditedClosesWithoutTheUnsavedChangesQuestion() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(MAPPING);
        // Showing the bill in audit status makes close skip the unsaved-changes question even
        // after a row is added.
        parameter.setBillStatus(BillOperationStatus.AUDIT);
        BillView form = (BillView) Host.open(parameter);
        form.getModel().createNewEntryRow(ENTRY);
        form.close();
        assertEquals(0, form.getConfirms().size());

        form = newMapping(1);
        form.close();
        // A new mapping with one added row does ask, which gives exactly one confirm.
        assertEquals(1, form.getConfirms().size());
    }
}
