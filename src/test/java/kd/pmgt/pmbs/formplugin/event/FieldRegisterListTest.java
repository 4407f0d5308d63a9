/*
 * Drives the budget control registration form over the records RegistrationData.seed leaves in
 * Host. The tree of pmbs_structofbill nodes picks the bill whose registrations fill two entries:
 * budgetcontrolentry with one row per control dimension, and budgetopentity with one row per
 * operation. The toolbar's edit takes a bos_datamutex lock and save writes pmbs_bgcontrolbizreg
 * and pmbs_opbizrule records, then releases the lock. Field, operation, formula and default value
 * choices come from child forms; the helpers take the newest child, so they must run right after
 * the click that opens it.
 */
package kd.pmgt.pmbs.formplugin.event;

import static kd.pmgt.pmbs.formplugin.event.RegistrationData.app;
import static kd.pmgt.pmbs.formplugin.event.RegistrationData.cloud;
import static kd.pmgt.pmbs.formplugin.event.RegistrationData.id;
import static kd.pmgt.pmbs.formplugin.event.RegistrationData.income;
import static kd.pmgt.pmbs.formplugin.event.RegistrationData.payment;
import static kd.pmgt.pmbs.formplugin.event.RegistrationData.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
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
        // Tests keep this collection across later actions; the delete test relies on it showing a
        // removed row, going from 6 to 5.
        return form.getModel().getEntryEntity(entry);
    }

    @Test
    public void theFormShowsTheBillTreeAndTheRegistrationsOfTheFirstBillThenOfTheClickedOne() {
        FormView form = Host.openForm("pmbs_fieldregister");
        TreeView tree = form.getControl("treeviewap");
        // The first root's two children are the two ROOT records that seed saves.
        assertEquals(2, tree.getRoots().get(0).getChildren().size());
        assertTrue(tree.isExpanded(id(app)));
        assertEquals(id(payment), tree.getTreeState().getFocusNodeId());
        DynamicObjectCollection fields = rows(form, "budgetcontrolentry");
        // Six dimension rows are shown. Row 0 holds the project registration, and dimensions the
        // bill must fill carry an asterisk in their names.
        assertEquals(6, fields.size());
        assertEquals("项目*", fields.get(0).getString("budgetcontroldimname"));
        assertEquals("project", fields.get(0).getString("sourcefieldnumber"));
        assertEquals("submit", rows(form, "budgetopentity").get(0).getString("bizopnumber"));
        assertEquals("OCCUPY", form.getModel().getValue("controltarget"));
        // Save stays disabled until edit is clicked.
        assertEquals(Boolean.FALSE, form.isEnabled("barsave"));

        // The income bill has no project or operation registration, so those rows are empty. Its
        // entry amount shows on row 5.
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
        // Edit locks the payment bill by writing a bos_datamutex row keyed by its id.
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
        // The seed's submit on operation row 0 and the new audit on row 1 give two rules in all,
        // since seed writes none.
        assertEquals(2, QueryServiceHelper.query("pmbs_opbizrule", "id", null).size());
        // Save removes the lock again and disables save.
        assertEquals(0, QueryServiceHelper.query("bos_datamutex", "id", null).size());
        assertEquals("budgetitem", rows(form, "budgetcontrolentry").get(2).getString("sourcefieldnumber"));
        assertEquals(Boolean.FALSE, form.isEnabled("barsave"));
    }

    @Test
    public void editIsRefusedWhileAnotherUserHoldsTheLock() {
        Host.user(2L, "李四", 0L);
        Host.login(2L, 0L);
        // User 2 clicks edit first and holds the lock. User 1 then opens the form on the same bill
        // and is refused with an error naming the holder.
        toolbar(Host.openForm("pmbs_fieldregister")).click("baredit");
        Host.login(1L, 0L);
        FormView form = Host.openForm("pmbs_fieldregister");
        toolbar(form).click("baredit");

        assertEquals("[李四正在PC端编辑该记录，请稍后再试或联系系统管理员。]", form.getErrors().toString());
        assertEquals(Boolean.FALSE, form.isEnabled("barsave"));
    }

    /** In the picker a field button opened, the user picks the node and confirms. */
    private static void pick(FormView form, String button, String nodeId) {
        form.getControl(button).click();
        // A field button opens a picker as the form's newest child, hence the last index.
        FormView picker = form.getChildren().get(form.getChildren().size() - 1);
        ((TreeView) picker.getControl("treeleft")).click(nodeId);
        picker.getControl("barconfirm").click();
    }

    @Test
    public void fieldsAndOperationsAreRegisteredThroughThePickerAndSelectedRowsDeleted() {
        FormView form = Host.openForm("pmbs_fieldregister");
        ((EntryGrid) form.getControl("budgetcontrolentry")).selectRows(2);
        pick(form, "sourcefieldname", "budgetitem");
        DynamicObjectCollection fields = rows(form, "budgetcontrolentry");
        assertEquals("预算项", fields.get(2).getString("sourcefieldname"));
        assertEquals("budgetitem", fields.get(2).getString("sourcefieldnumber"));
        // Save becomes enabled after picking, even though edit was never clicked.
        assertEquals(Boolean.TRUE, form.isEnabled("barsave"));

        ((EntryGrid) form.getControl("budgetopentity")).selectRows(1);
        pick(form, "bizopname", "audit");
        // getShownForms index 1 is the second child shown, the operation picker opened after the
        // field one.
        assertEquals("单据操作注册", form.getShownForms().get(1).getCaption());
        assertEquals("audit", rows(form, "budgetopentity").get(1).getString("bizopnumber"));

        ((Tab) form.getControl("tabap")).activeTab("field");
        ((EntryGrid) form.getControl("budgetcontrolentry")).selectRows(0);
        // Delete acts on the selected row of the entry on the active tab, and only after Yes.
        toolbar(form).click("bardelete");
        form.answer(true);
        assertEquals(5, fields.size());
        toolbar(form).click("barsave");

        QFilter project = new QFilter("bizunitid", "=", payment.getPkValue());
        project.and("type", "=", "PROJECT");
        assertFalse(QueryServiceHelper.exists("pmbs_bgcontrolbizreg", project.toArray()));
        // After save the six dimension rows are rebuilt from stored registrations. Budgetitem is
        // back on row 2 although row 0 was deleted, and the project registration is gone.
        assertEquals("预算项", rows(form, "budgetcontrolentry").get(2).getString("sourcefieldname"));
        assertEquals("audit", rows(form, "budgetopentity").get(1).getString("bizopnumber"));

        ((EntryGrid) form.getControl("budgetcontrolentry")).tick();
        toolbar(form).click("baradd");
        FormView picker = form.getChildren().get(form.getChildren().size() - 1);
        ((TreeView) picker.getControl("treeleft")).click("budgetitem");
        picker.getControl("barconfirm").click();
        DynamicObjectCollection added = rows(form, "budgetcontrolentry");
        assertEquals("预算项", added.get(added.size() - 1).getString("sourcefieldname"));
    }

    @Test
    public void toolbarDeleteAsksOnlyWithABillAndASelectedRow() {
        FormView form = Host.openForm("pmbs_fieldregister");
        ((Tab) form.getControl("tabap")).activeTab("operation");
        toolbar(form).click("bardelete");
        // Without a selected row, delete only shows a tip.
        assertEquals("[请选择字段。]", form.getTips().toString());
        ((EntryGrid) form.getControl("budgetopentity")).selectRows(0);
        toolbar(form).click("bardelete");
        // Answering No leaves all six operation rows in place.
        form.answer(false);
        assertEquals(6, rows(form, "budgetopentity").size());
        toolbar(form).click("bardelete");
        form.answer(true);
        assertEquals("预算执行", rows(form, "budgetopentity").get(0).getString("budgetopaction"));
    }

    @Test
    public void insideBillsAreAddedUnderTheirCloudAndApplication() {
        Host.register("{\"id\": \"pmco_contractcost\", \"kind\": \"bill\"}");
        // devtype "2" marks the second bill; the form refuses it, with an error, as a bill to
        // register.
        Host.register("{\"id\": \"pmco_contractcost_ext\", \"kind\": \"bill\", \"devtype\": \"2\"}");
        DynamicObject hostCloud = Host.save("bos_cloud", "number", "pmgt", "name", "项目云");
        DynamicObject costApp = Host.save("bos_app", "number", "pmco", "name", "成本管理", "cloud", hostCloud.getPkValue());
        Host.save("bos_form", "number", "pmco_contractcost", "name", "合同成本", "app", costApp.getPkValue());
        Host.save("bos_form", "number", "pmco_contractcost_ext", "name", "合同成本扩展", "app", costApp.getPkValue());
        FormView form = Host.openForm("pmbs_fieldregister");

        form.getControl("btnadd").click();
        ListView picker = (ListView) form.getChildren().get(0);
        // The first pick, list row 1, is refused and adds nothing. The second list opens as child
        // 1 and its row 0 is accepted.
        picker.select(1);
        picker.invokeOperation("returndata");
        assertEquals("[请选择原单进行注册。]", form.getErrors().toString());
        form.getControl("btnadd").click();
        picker = (ListView) form.getChildren().get(1);
        picker.select(0);
        picker.invokeOperation("returndata");

        // The path is root, inside node, cloud. The new application sits second under the seeded
        // cloud, after 合同管理.
        TreeNode pmgt = ((TreeView) form.getControl("treeviewap")).getRoots().get(0).getChildren().get(0).getChildren().get(0);
        assertEquals("项目云", pmgt.getText());
        assertEquals("成本管理", pmgt.getChildren().get(1).getText());
        assertEquals("合同成本", pmgt.getChildren().get(1).getChildren().get(0).getText());
        // The added bill's cloud number matches the seeded one, so that CLOUD node is reused and
        // only one exists.
        assertEquals(1, QueryServiceHelper.query("pmbs_structofbill", "id", new QFilter("billtype", "=", "CLOUD").toArray()).size());
    }

    /** The user clicks the node, then the delete button, and answers Yes. */
    private static void delete(FormView form, String nodeId) {
        ((TreeView) form.getControl("treeviewap")).click(nodeId);
        form.getControl("btndelete").click();
        form.answer(true);
    }

    @Test
    public void treeNodesAreDeletedWithTheirRegistrationsUnlessPrefabUsedOrTheRoot() {
        // Flags the seeded-style budget item registration on the payment bill as prefab; that
        // alone should block deleting the payment node.
        DynamicObject prefab = BusinessDataServiceHelper.loadSingle(register(payment, "BUDGET", "预算项", "budgetitem").getPkValue(), "pmbs_bgcontrolbizreg");
        prefab.set("isprefab", true);
        SaveServiceHelper.save(new DynamicObject[]{prefab});
        Host.save("pmbs_opbizrule", "entitynumber", "pmct_paymentapply", "opkey", "submit", "budgetaction", "TAKE_OPERATION");
        Host.save("pmbs_opbizrule", "entitynumber", "pmct_paymentapply", "opkey", "unaudit", "budgetaction", "RETURN_OPERATION");
        Host.save("pmbs_opbizrule", "entitynumber", "pmct_incomeapply", "opkey", "submit", "budgetaction", "TAKE_OPERATION");
        // Three rules are saved here: two for the payment bill and one for the income bill.
        FormView form = Host.openForm("pmbs_fieldregister");
        delete(form, id(payment));
        // "0" is the tree root's id.
        delete(form, "0");
        delete(form, id(cloud));
        // Tips come in click order: prefab bill, root, then the cloud whose bills have
        // registrations. None of the three refusals removes a rule.
        assertEquals("[该单据为预制数据不能删除。, 根节点不能删除。, 应用下单据拥有字段的单据不能删除。]", form.getTips().toString());
        assertEquals(3, QueryServiceHelper.query("pmbs_opbizrule", "id", null).size());

        // Deleting the income bill removes its node, record, registrations and its one rule, so
        // the rules go from 3 to 2. The parent application stays.
        delete(form, id(income));
        assertEquals("[删除成功。]", form.getSuccesses().toString());
        assertFalse(QueryServiceHelper.exists("pmbs_structofbill", income.getPkValue()));
        assertFalse(QueryServiceHelper.exists("pmbs_bgcontrolbizreg", new QFilter("fieldtable", "=", "pmct_incomeapply").toArray()));
        assertEquals(null, ((TreeView) form.getControl("treeviewap")).getNode(id(income)));
        assertTrue(QueryServiceHelper.exists("pmbs_structofbill", app.getPkValue()));
        assertFalse(QueryServiceHelper.exists("pmbs_opbizrule", new QFilter("entitynumber", "=", "pmct_incomeapply").toArray()));
        assertEquals(2, QueryServiceHelper.query("pmbs_opbizrule", "id", null).size());
    }

    /** The user clicks the button, then the dialog it opened closes with that return data. */
    private static FormView answer(FormView form, String button, Object returnData) {
        form.getControl(button).click();
        FormView dialog = form.getChildren().get(form.getChildren().size() - 1);
        // The dialog hands its data back before closing, so the parent receives it on close. Null
        // stands for closing without a result.
        dialog.returnDataToParent(returnData);
        dialog.close();
        return dialog;
    }

    @Test
    public void formulasComeFromTheFormulaDialogDefaultValuesFromTheirPickersAndMessagesFromTemplates() {
        FormView form = Host.openForm("pmbs_fieldregister");
        FormView dialog = answer(form, "formulatranslation", "{\"expression\": \"entryentity.amount > 100 and billno != 'A'\"}");
        // The formula dialog receives the bill's fields as JSON tree nodes plus function types.
        // The condition formula's types include GetSrcEntityNumber.
        assertTrue(dialog.getFormShowParameter().getCustomParam("treenodes").toString().contains("\"id\":\"entryentity.amount\""));
        assertTrue(dialog.getFormShowParameter().getCustomParam("functiontypes").toString().contains("GetSrcEntityNumber"));
        // The shown translation swaps field keys for captions, while conditionformula keeps the
        // raw expression.
        assertEquals("金额 > 100 and 单据编号 != 'A'", form.getModel().getValue("formulatranslation"));
        assertEquals("entryentity.amount > 100 and billno != 'A'", form.getModel().getValue("conditionformula"));

        ((EntryGrid) form.getControl("budgetcontrolentry")).selectRows(5);
        dialog = answer(form, "fieldformulatranslation", "{\"expression\": \"entryentity.amount * 2\"}");
        // The dialog for a field formula on row 5 is not offered GetSrcEntityNumber.
        assertFalse(dialog.getFormShowParameter().getCustomParam("functiontypes").toString().contains("GetSrcEntityNumber"));
        assertEquals("金额 * 2", form.getModel().getValue("fieldformulatranslation", 5));
        answer(form, "fieldformulatranslation", null);
        answer(form, "formulatranslation", null);
        // A null return leaves the earlier formula unchanged.
        assertEquals("entryentity.amount > 100 and billno != 'A'", form.getModel().getValue("conditionformula"));
        form.setValue("defaultvaluetranslation", "300", 5);
        // Typed text is stored in defaultvalue as JSON with an "expression" key.
        assertTrue(form.getModel().getValue("defaultvalue", 5).toString().contains("\"expression\":\"300\""));

        ((EntryGrid) form.getControl("budgetcontrolentry")).selectRows(1);
        // Row 1's dialog returns a code and the row shows its caption.
        answer(form, "defaultvaluetranslation", "OUT");
        assertEquals("支出", form.getModel().getValue("defaultvaluetranslation", 1));
        DynamicObject item = Host.save("pmbs_budgetitem", "number", "01", "name", "材料费");
        ((EntryGrid) form.getControl("budgetcontrolentry")).selectRows(2);
        // Row 2's default value comes from a budget item list. The shown text is the item's name,
        // and the stored value contains the item's key.
        form.getControl("defaultvaluetranslation").click();
        ListView items = (ListView) form.getChildren().get(form.getChildren().size() - 1);
        items.select(0);
        items.invokeOperation("returndata");
        assertEquals("材料费", form.getModel().getValue("defaultvaluetranslation", 2));
        assertTrue(form.getModel().getValue("defaultvalue", 2).toString().contains(item.getPkValue().toString()));

        form.setValue("occupystrongtext", "超支{ExceedOccupancyAmount}");
        form.setValue("enablecustommsg", true);
        assertEquals("超支{ExceedOccupancyAmount}", form.getModel().getValue("occupystrongtext"));
        // The usage warning text carries a template with placeholders in braces, the same form the
        // variable tree inserts.
        assertEquals("项目云中“{ProjectName}”项目的“{BudgetItemName}”预算项已超预警使用限额{ExceedUsageReminderAmount}元，可能存在预算风险，请确认是否继续？",
                form.getModel().getValue("usageweektext"));
    }

    @Test
    public void aClickedMessageVariableGoesIntoTheCurrentTabsTextOnlyWhileEditing() {
        FormView form = Host.openForm("pmbs_fieldregister");
        TreeView variables = form.getControl("treeviewmessage");
        // Twelve variables, each shown as caption followed by key in brackets.
        assertEquals(12, variables.getRoots().size());
        assertEquals("项目名称(ProjectName)", variables.getNode("ProjectName").getText());
        variables.click("ProjectName");
        // A click outside edit mode leaves the text untouched.
        assertEquals(null, form.getModel().getValue("occupyweektext"));

        toolbar(form).click("baredit");
        // In edit mode each click appends "{key}" to the text of the active message tab, which
        // starts as occupyweektext.
        variables.click("ProjectName");
        variables.click("ExceedOccupancyReminderAmount");
        ((Tab) form.getControl("msgtabap")).activeTab("usagestrongtab");
        // After switching to usagestrongtab, clicks go into usagestrongtext instead.
        variables.click("UsageBalance");
        assertEquals("{ProjectName}{ExceedOccupancyReminderAmount}", form.getModel().getValue("occupyweektext"));
        assertEquals("{UsageBalance}", form.getModel().getValue("usagestrongtext"));
    }
}
