package kd.pmgt.pmbs.formplugin.event;

import static kd.pmgt.pmbs.formplugin.event.RegistrationData.app;
import static kd.pmgt.pmbs.formplugin.event.RegistrationData.id;
import static kd.pmgt.pmbs.formplugin.event.RegistrationData.income;
import static kd.pmgt.pmbs.formplugin.event.RegistrationData.payment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Host;

/**
 * Budget control registration: the tree of registered bills and their registrations.
 */
public class FieldRegisterListTest {

    @Before
    public void setUp() {
        RegistrationData.seed();
    }

    private static DynamicObjectCollection rows(FormView form, String entry) {
        return form.getModel().getEntryEntity(entry);
    }

    @Test
    public void theFormShowsTheBillTreeAndTheRegistrationsOfTheFirstBillThenOfTheClickedOne() {
        FormView form = Host.openForm("pmbs_fieldregister");
        TreeView tree = form.getControl("treeviewap");
        assertEquals(2, tree.getRoots().get(0).getChildren().size());
        assertTrue(tree.isExpanded(id(app)));
        assertEquals(id(payment), tree.getTreeState().getFocusNodeId());
        DynamicObjectCollection fields = rows(form, "budgetcontrolentry");
        assertEquals(6, fields.size());
        assertEquals("项目*", fields.get(0).getString("budgetcontroldimname"));
        assertEquals("project", fields.get(0).getString("sourcefieldnumber"));
        assertEquals("submit", rows(form, "budgetopentity").get(0).getString("bizopnumber"));
        assertEquals("OCCUPY", form.getModel().getValue("controltarget"));
        assertEquals(Boolean.FALSE, form.isEnabled("barsave"));

        tree.click(id(income));
        fields = rows(form, "budgetcontrolentry");
        assertEquals(null, fields.get(0).getString("sourcefieldnumber"));
        assertEquals("期间*", fields.get(3).getString("budgetcontroldimname"));
        assertEquals("entryentity.amount", fields.get(5).getString("sourcefieldnumber"));
        assertEquals(null, rows(form, "budgetopentity").get(0).getString("bizopnumber"));
    }

    private static Toolbar toolbar(FormView form) {
        return form.getControl("toolbarap");
    }

    @Test
    public void editTakesTheLockAndSaveStoresTheConditionTheRegistrationsAndTheOperationRules() {
        FormView form = Host.openForm("pmbs_fieldregister");
        toolbar(form).click("baredit");
        assertEquals(Boolean.TRUE, form.isEnabled("barsave"));
        assertTrue(QueryServiceHelper.exists("bos_datamutex", new QFilter[]{new QFilter("dataobjid", "=", id(payment))}));
        form.setValue("controltarget", "OCCUPYANDUSE");
        form.setValue("sourcefieldname", "预算项", 2);
        form.setValue("sourcefieldnumber", "budgetitem", 2);
        form.setValue("bizopname", "审核", 1);
        form.setValue("bizopnumber", "audit", 1);
        toolbar(form).click("barsave");

        assertEquals("[保存成功。]", form.getSuccesses().toString());
        assertEquals("OCCUPYANDUSE", BusinessDataServiceHelper.loadSingle(payment.getPkValue(), "pmbs_structofbill").getString("controltarget"));
        QFilter budget = new QFilter("bizunitid", "=", payment.getPkValue());
        budget.and("type", "=", "BUDGET");
        budget.and("number", "=", "budgetitem");
        assertTrue(QueryServiceHelper.exists("pmbs_bgcontrolbizreg", budget.toArray()));
        QFilter rule = new QFilter("entitynumber", "=", "pmct_paymentapply");
        rule.and("opkey", "=", "audit");
        rule.and("budgetaction", "=", "EXEC_OPERATION");
        assertTrue(QueryServiceHelper.exists("pmbs_opbizrule", rule.toArray()));
        assertEquals(2, QueryServiceHelper.query("pmbs_opbizrule", "id", null).size());
        assertEquals(0, QueryServiceHelper.query("bos_datamutex", "id", null).size());
        assertEquals("budgetitem", rows(form, "budgetcontrolentry").get(2).getString("sourcefieldnumber"));
        assertEquals(Boolean.FALSE, form.isEnabled("barsave"));
    }

    @Test
    public void editIsRefusedWhileAnotherUserHoldsTheLock() {
        Host.user(2L, "李四", 0L);
        Host.login(2L, 0L);
        toolbar(Host.openForm("pmbs_fieldregister")).click("baredit");
        Host.login(1L, 0L);
        FormView form = Host.openForm("pmbs_fieldregister");
        toolbar(form).click("baredit");

        assertEquals("[李四正在PC端编辑该记录，请稍后再试或联系系统管理员。]", form.getErrors().toString());
        assertEquals(Boolean.FALSE, form.isEnabled("barsave"));
    }

    /** In the picker a field button opened, the user picks the node and confirms. */
    private static void pick(FormView form, String button, String nodeId) {
        ((Control) form.getControl(button)).click();
        FormView picker = form.getChildren().get(form.getChildren().size() - 1);
        ((TreeView) picker.getControl("treeleft")).click(nodeId);
        ((Control) picker.getControl("barconfirm")).click();
    }

    @Test
    public void fieldsAndOperationsAreRegisteredThroughThePickerAndSelectedRowsDeleted() {
        FormView form = Host.openForm("pmbs_fieldregister");
        ((EntryGrid) form.getControl("budgetcontrolentry")).selectRows(2);
        pick(form, "sourcefieldname", "budgetitem");
        DynamicObjectCollection fields = rows(form, "budgetcontrolentry");
        assertEquals("预算项", fields.get(2).getString("sourcefieldname"));
        assertEquals("budgetitem", fields.get(2).getString("sourcefieldnumber"));
        assertEquals(Boolean.TRUE, form.isEnabled("barsave"));

        ((EntryGrid) form.getControl("budgetopentity")).selectRows(1);
        pick(form, "bizopname", "audit");
        assertEquals("单据操作注册", form.getShownForms().get(1).getCaption());
        assertEquals("audit", rows(form, "budgetopentity").get(1).getString("bizopnumber"));

        ((Tab) form.getControl("tabap")).activeTab("field");
        ((EntryGrid) form.getControl("budgetcontrolentry")).selectRows(0);
        toolbar(form).click("bardelete");
        form.answer(true);
        assertEquals(5, fields.size());
        toolbar(form).click("barsave");

        QFilter project = new QFilter("bizunitid", "=", payment.getPkValue());
        project.and("type", "=", "PROJECT");
        assertFalse(QueryServiceHelper.exists("pmbs_bgcontrolbizreg", project.toArray()));
        assertEquals("预算项", rows(form, "budgetcontrolentry").get(2).getString("sourcefieldname"));
        assertEquals("audit", rows(form, "budgetopentity").get(1).getString("bizopnumber"));
    }

    @Test
    public void toolbarDeleteAsksOnlyWithABillAndASelectedRow() {
        FormView form = Host.openForm("pmbs_fieldregister");
        ((Tab) form.getControl("tabap")).activeTab("operation");
        toolbar(form).click("bardelete");
        assertEquals("[请选择字段。]", form.getTips().toString());
        ((EntryGrid) form.getControl("budgetopentity")).selectRows(0);
        toolbar(form).click("bardelete");
        form.answer(false);
        assertEquals(6, rows(form, "budgetopentity").size());
        toolbar(form).click("bardelete");
        form.answer(true);
        assertEquals("预算执行", rows(form, "budgetopentity").get(0).getString("budgetopaction"));
    }
}
