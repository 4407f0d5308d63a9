package kd.pmgt.pmbs.formplugin.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;

/**
 * Budget control registration: the tree of registered bills and their registrations.
 */
public class FieldRegisterListTest {

    private DynamicObject inside;
    private DynamicObject app;
    private DynamicObject payment;
    private DynamicObject income;

    @Before
    public void setUp() {
        Host.reset();
        Host.register("{\"id\": \"pmct_paymentapply\", \"kind\": \"bill\", \"fields\": {\"billno\": \"text\", \"project\": \"basedata bd_project\","
                + " \"budgetitem\": \"basedata pmbs_budgetitem\"}, \"entries\": {\"entryentity\": {\"fields\": {\"amount\": \"amount\"}}},"
                + " \"operations\": {\"submit\": \"submit\", \"audit\": \"audit\"},"
                + " \"captions\": {\"pmct_paymentapply\": \"付款申请\", \"billno\": \"单据编号\", \"project\": \"项目\", \"budgetitem\": \"预算项\","
                + " \"entryentity\": \"明细\", \"amount\": \"金额\", \"submit\": \"提交\", \"audit\": \"审核\"}}");
        inside = Host.save("pmbs_structofbill", "number", "INSIDE_NODE", "name", "内部单据", "billtype", "ROOT");
        Host.save("pmbs_structofbill", "number", "OUTER_NODE", "name", "外部单据", "billtype", "ROOT");
        DynamicObject cloud = Host.save("pmbs_structofbill", "number", "pmgt", "name", "项目云", "billtype", "CLOUD", "parent", inside.getPkValue());
        app = Host.save("pmbs_structofbill", "number", "pmct", "name", "合同管理", "billtype", "APPLICATION", "parent", cloud.getPkValue());
        payment = Host.save("pmbs_structofbill", "number", "pmct_paymentapply", "name", "付款申请", "billtype", "BILL",
                "parent", app.getPkValue(), "fieldtable", "pmct_paymentapply", "controltarget", "OCCUPY");
        income = Host.save("pmbs_structofbill", "number", "pmct_incomeapply", "name", "收款申请", "billtype", "BILL",
                "parent", app.getPkValue(), "fieldtable", "pmct_incomeapply", "controltarget", "USE");
        Host.save("pmbs_bgcontrolbizreg", "type", "PROJECT", "name", "项目", "number", "project", "bizunitid", payment.getPkValue(),
                "bizsystemid", app.getPkValue(), "fieldtable", "pmct_paymentapply");
        Host.save("pmbs_bgcontrolbizreg", "type", "TAKE_OPERATION", "name", "提交", "number", "submit", "bizunitid", payment.getPkValue(),
                "bizsystemid", app.getPkValue(), "fieldtable", "pmct_paymentapply");
        Host.save("pmbs_bgcontrolbizreg", "type", "AMOUNT", "name", "金额", "number", "entryentity.amount", "bizunitid", income.getPkValue(),
                "bizsystemid", app.getPkValue(), "fieldtable", "pmct_incomeapply");
    }

    private static DynamicObjectCollection rows(FormView form, String entry) {
        return form.getModel().getEntryEntity(entry);
    }

    @Test
    public void theFormShowsTheBillTreeAndTheRegistrationsOfTheFirstBillThenOfTheClickedOne() {
        FormView form = Host.openForm("pmbs_fieldregister");
        TreeView tree = form.getControl("treeviewap");
        assertEquals(2, tree.getRoots().get(0).getChildren().size());
        assertTrue(tree.isExpanded(app.getPkValue().toString()));
        assertEquals(payment.getPkValue().toString(), tree.getTreeState().getFocusNodeId());
        DynamicObjectCollection fields = rows(form, "budgetcontrolentry");
        assertEquals(6, fields.size());
        assertEquals("项目*", fields.get(0).getString("budgetcontroldimname"));
        assertEquals("project", fields.get(0).getString("sourcefieldnumber"));
        assertEquals("submit", rows(form, "budgetopentity").get(0).getString("bizopnumber"));
        assertEquals("OCCUPY", form.getModel().getValue("controltarget"));
        assertEquals(Boolean.FALSE, form.isEnabled("barsave"));

        tree.click(income.getPkValue().toString());
        fields = rows(form, "budgetcontrolentry");
        assertEquals(null, fields.get(0).getString("sourcefieldnumber"));
        assertEquals("期间*", fields.get(3).getString("budgetcontroldimname"));
        assertEquals("entryentity.amount", fields.get(5).getString("sourcefieldnumber"));
        assertEquals(null, rows(form, "budgetopentity").get(0).getString("bizopnumber"));
    }
}
