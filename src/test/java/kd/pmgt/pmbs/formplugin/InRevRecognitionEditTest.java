/*
 * Checks the revenue recognition setup bill, pmbs_inrevrecognition. Rows of inrevfetchentry name a
 * source bill by structnumber. Buttons on a row open a bill list, a field picker or the formula
 * dialog, and each writes its result back into the row. setUp registers metadata only for
 * pmct_incomeapply, with a text billno, a currency field, an amount inside entryentity and
 * captions for them. It also saves two bos_form records for the add-bill list to offer. Tests
 * drive the form through its controls and the child views those controls open.
 */
package kd.pmgt.pmbs.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Host;

/**
 * The revenue recognition setup (pmbs_inrevrecognition): source bills, their amount and currency fields, the condition.
 */
public class InRevRecognitionEditTest {

    private static final String SETUP = "pmbs_inrevrecognition";

    private BillView form;

    @Before
    public void setUp() {
        Host.reset();
        // pmct_outcontract gets a bos_form record only and no registered metadata.
        Host.register("{\"id\": \"pmct_incomeapply\", \"kind\": \"bill\", \"name\": \"收款申请\", \"fields\": {\"billno\": \"text\","
                + " \"currency\": \"currency\"}, \"entries\": {\"entryentity\": {\"fields\": {\"amount\": \"amount\"}}},"
                + " \"captions\": {\"billno\": \"单据编号\", \"currency\": \"币别\", \"entryentity\": \"明细\", \"amount\": \"金额\"}}");
        Host.save("bos_form", "number", "pmct_incomeapply", "name", "收款申请");
        Host.save("bos_form", "number", "pmct_outcontract", "name", "支出合同");
        form = Host.newBill(SETUP);
    }

    private List<String> structNumbers() {
        List<String> numbers = new ArrayList<>();
        form.getModel().getEntryEntity("inrevfetchentry").forEach(row -> numbers.add(row.getString("structnumber")));
        return numbers;
    }

    /** The user clicks the field's button; the dialog it opened closes after its action. */
    private FormView click(String button) {
        form.getControl(button).click();
        // The most recently opened dialog is the last child view.
        return form.getChildren().get(form.getChildren().size() - 1);
    }

    /** The user picks a field of the row's bill in the field picker. */
    private void pick(String button, String field) {
        FormView picker = click(button);
        ((TreeView) picker.getControl("treeleft")).click(field);
        picker.getControl("barconfirm").click();
    }

    private void addRow(String structNumber) {
        // createNewEntryRow returns the new row's index, which is where structnumber is written.
        form.getModel().setValue("structnumber", structNumber, form.getModel().createNewEntryRow("inrevfetchentry"));
    }

    @Test
    public void addBillAddsOneRowPerPickedBillOnce() {
        form.invokeOperation("addbill");
        ListView bills = (ListView) form.getChildren().get(0);
        assertEquals("新增业务云目录", bills.getFormShowParameter().getCaption());
        bills.select(0);
        bills.invokeOperation("returndata");
        assertEquals("[pmct_incomeapply]", structNumbers().toString());

        form.invokeOperation("addbill");
        bills = (ListView) form.getChildren().get(1);
        // Both listed bills are picked, but pmct_incomeapply already has a row, so only
        // pmct_outcontract is added.
        bills.select(0, 1);
        bills.invokeOperation("returndata");
        assertEquals("[pmct_incomeapply, pmct_outcontract]", structNumbers().toString());
    }

    @Test
    public void pickedAmountAndCurrencyFieldsAreSavedWhenTheirTypesFit() {
        addRow("pmct_incomeapply");
        pick("amtsourcefieldname", "entryentity.amount");
        pick("currencyfieldname", "currency");
        // The field picker receives the row's bill number as inrevformnumber, so it knows whose
        // fields to list.
        assertEquals("pmct_incomeapply", form.getShownForms().get(0).getCustomParam("inrevformnumber"));
        form.invokeOperation("save");

        assertEquals("[]", form.getErrors().toString());
        DynamicObject row = BusinessDataServiceHelper.loadSingle(form.getModel().getDataEntity().getPkValue(), SETUP)
                .getDynamicObjectCollection("inrevfetchentry").get(0);
        // The number fields keep the field path, and the name fields keep its caption from the
        // registered metadata.
        assertEquals("entryentity.amount 金额 currency 币别", row.getString("amtsourcefieldnumber") + " "
                + row.getString("amtsourcefieldname") + " " + row.getString("currencyfieldnumber") + " " + row.getString("currencyfieldname"));
    }

    @Test
    public void saveChecksEveryRowsCurrencyAndAmountFieldAndFieldPathsAndThePickerNeedsABill() {
        addRow("pmct_incomeapply");
        addRow("pmct_incomeapply");
        // Three saves are made, and each fails on one check. The first fails because row 1's
        // currency field billno is text. The second fails because row 2's amount field names the
        // entry itself and not an amount. The third fails because price does not exist in the
        // bill.
        form.getModel().setValue("currencyfieldnumber", "billno", 0);
        form.invokeOperation("save");
        form.getModel().setValue("currencyfieldnumber", "currency", 0);
        form.getModel().setValue("amtsourcefieldnumber", "entryentity.amount", 0);
        form.getModel().setValue("amtsourcefieldnumber", "entryentity", 1);
        form.invokeOperation("save");
        form.getModel().setValue("amtsourcefieldnumber", "entryentity.price", 1);
        form.invokeOperation("save");
        assertEquals("[第1行配置的币别字段不是币别，请重新填写。, 第2行配置的金额字段不是金额，请重新填写。, 单据不存在“price”字段。]",
                form.getErrors().toString());
        // Since every save failed, nothing was persisted and loadSingle finds no record.
        assertEquals(null, BusinessDataServiceHelper.loadSingle(form.getModel().getDataEntity().getPkValue(), SETUP));

        // The third row has no bill. The field button shows a tip and opens no dialog.
        form.getModel().createNewEntryRow("inrevfetchentry");
        form.getModel().setEntryCurrentRowIndex("inrevfetchentry", 2);
        form.getControl("amtsourcefieldname").click();
        assertEquals("[确认对象为空，不允许设置字段。]", form.getTips().toString());
        assertEquals(0, form.getChildren().size());
    }

    @Test
    public void theConditionComesFromTheFormulaDialogWithCaptions() {
        addRow("pmct_incomeapply");
        FormView dialog = click("formulatranslation");
        FormShowParameter parameter = dialog.getFormShowParameter();
        // The formula dialog receives the row's entity number, a field tree whose node ids are
        // field paths, and the available function types.
        assertEquals("botp_formula pmct_incomeapply", parameter.getFormId() + " " + parameter.getCustomParam("entitynumber"));
        assertTrue(parameter.getCustomParam("treenodes").toString().contains("\"id\":\"entryentity.amount\""));
        assertTrue(parameter.getCustomParam("functiontypes").toString().contains("GetSrcEntityNumber"));
        String formula = "{\"expression\": \"entryentity.amount > 100 and billno != 'A'\"}";
        dialog.returnDataToParent(formula);
        dialog.close();
        // The returned JSON expression is stored three ways. conditionformula holds it raw,
        // formulatranslation holds it with each field path swapped for its caption, and
        // formulajson holds the whole JSON.
        assertEquals("金额 > 100 and 单据编号 != 'A'", form.getModel().getValue("formulatranslation"));
        assertEquals("entryentity.amount > 100 and billno != 'A'", form.getModel().getValue("conditionformula"));
        assertEquals(formula, form.getModel().getValue("formulajson"));

        dialog = click("formulatranslation");
        // Reopening hands the saved formula back to the dialog.
        assertEquals(formula, dialog.getFormShowParameter().getCustomParam("formula"));
        // Returning a blank clears both the translation and the condition.
        dialog.returnDataToParent(" ");
        dialog.close();
        assertEquals("", form.getModel().getValue("formulatranslation") + "" + form.getModel().getValue("conditionformula"));
    }

    @Test
    public void theFormulaDialogNeedsABillWithMetadata() {
        addRow("pmct_unknown");
        form.getControl("formulatranslation").click();
        // An unregistered bill produces a metadata error, and no dialog is opened.
        assertEquals("[number为pmct_unknown的元数据不存在。]", form.getErrors().toString());
        assertEquals(0, form.getChildren().size());
    }
}
