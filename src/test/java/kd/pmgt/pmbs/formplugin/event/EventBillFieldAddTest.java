/*
 * Opens the pmbs_eventfield picker for the payment bill that RegistrationData seeds. The picker's
 * first tree root is that bill, and under it sit the bill's fields, or its operations when
 * formtype is "operation", with entry fields nested below their entry. Searching moves tree focus,
 * and the next and previous buttons step through the matches. Confirming returns the focused node
 * with its application and bill, then closes the picker. setUp reseeds before every test because
 * open reads RegistrationData's statics.
 */
package kd.pmgt.pmbs.formplugin.event;

import static kd.pmgt.pmbs.formplugin.event.RegistrationData.app;
import static kd.pmgt.pmbs.formplugin.event.RegistrationData.id;
import static kd.pmgt.pmbs.formplugin.event.RegistrationData.payment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;

/**
 * The field picker of budget control registration (pmbs_eventfield).
 */
public class EventBillFieldAddTest {

    @Before
    public void setUp() {
        RegistrationData.seed();
    }

    private static FormView open(String formType) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pmbs_eventfield");
        // The ids are passed as strings from id, not as the raw primary keys.
        parameter.setCustomParam("application", id(app));
        parameter.setCustomParam("bill", id(payment));
        parameter.setCustomParam("formtype", formType);
        return Host.open(parameter);
    }

    private static List<String> texts(TreeView tree) {
        List<String> texts = new ArrayList<>();
        // Flattens two levels from the first root, so an entry's fields follow the entry itself,
        // as 金额 follows 明细.
        for (TreeNode node : tree.getRoots().get(0).getChildren()) {
            texts.add(node.getText());
            if (node.getChildren() != null) {
                node.getChildren().forEach(child -> texts.add(child.getText()));
            }
        }
        return texts;
    }

    @Test
    public void thePickerShowsTheBillsFieldsOrOperationsRelabelsThemAndSearches() {
        FormView picker = open("field");
        TreeView tree = picker.getControl("treeleft");
        assertEquals("付款申请", tree.getRoots().get(0).getText());
        assertEquals("[单据编号, 项目, 预算项, 明细, 金额]", texts(tree).toString());
        // showtype "2" puts each node's key before its caption.
        picker.setValue("showtype", "2");
        assertEquals("[billno 单据编号, project 项目, budgetitem 预算项, entryentity 明细, amount 金额]", texts(tree).toString());

        Search search = picker.getControl("searchapleft");
        // The search ignores surrounding blanks and letter case. An entry field's node id is the
        // entry key, a dot, then the field key.
        search.enter(" AMOUNT ");
        assertEquals("entryentity.amount", tree.getTreeState().getFocusNodeId());
        // "e" first lands on project, since neither billno nor its caption contains it.
        search.enter("e");
        assertEquals("project", tree.getTreeState().getFocusNodeId());
        Control next = picker.getControl("searchnext1");
        for (int i = 0; i < 3; i++) {
            next.click();
        }
        assertEquals("entryentity", tree.getTreeState().getFocusNodeId());
        picker.getControl("searchbefore1").click();
        assertEquals("budgetitem", tree.getTreeState().getFocusNodeId());

        // A second picker opened with formtype "operation" lists the bill's operations instead of
        // its fields.
        assertEquals("[提交, 审核]", texts(open("operation").getControl("treeleft")).toString());
    }

    @Test
    public void confirmReturnsThePickedFieldWithItsBillAndCloses() {
        FormView picker = open("field");
        ((TreeView) picker.getControl("treeleft")).click("entryentity.amount");
        picker.getControl("barconfirm").click();

        Map<String, Object> expected = new HashMap<>();
        expected.put("longnumber", "entryentity.amount");
        expected.put("name", "金额");
        expected.put("application", app.getPkValue());
        expected.put("bill", payment.getPkValue());
        // isentryfield is returned as the string "true", not a Boolean, and application and bill
        // come back as primary keys.
        expected.put("isentryfield", "true");
        expected.put("formtype", "field");
        assertEquals(expected, picker.getReturnedData());
        assertTrue(picker.isClosed());
    }
}
