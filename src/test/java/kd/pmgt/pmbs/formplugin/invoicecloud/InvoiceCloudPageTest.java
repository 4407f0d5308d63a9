/*
 * Tests the invoice cloud import page against a local InvoiceCloudServer that knows
 * client1/secret1. The server starts once per class, and a system property points the page at it.
 * Each test resets Host, logs in user 1 under org 100, saves the org's invoice cloud config with a
 * chosen secret, then opens the page with companyId, billNo and billId 42. Assertions cover the
 * iframe and html sources built from the key the server issued, the errors shown, and the data the
 * page returns.
 */
package kd.pmgt.pmbs.formplugin.invoicecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import invoicecloud.InvoiceCloudServer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.form.control.IFrame;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;

/**
 * The invoice cloud import page against the invoice cloud's replacement on this machine.
 */
public class InvoiceCloudPageTest {

    private static InvoiceCloudServer cloud;

    @BeforeClass
    public static void startCloud() throws IOException {
        cloud = InvoiceCloudServer.start();
        cloud.addClient("client1", "secret1");
        // The property must be set before any page opens, because the page reads the server
        // address from it. stopCloud clears it again.
        System.setProperty("pmbs.invoicecloud.server", cloud.getAddress());
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
        System.clearProperty("pmbs.invoicecloud.server");
    }

    @Before
    public void setUp() {
        Host.reset();
        Host.login(1L, 100L);
        // Org 100 matches the config's org and the companyId the tests pass.
        Host.org(100L, "group", 0L);
    }

    private static void config(String secret) {
        // Only the secret varies: "secret1" matches the server's client, and any other value is
        // refused.
        Host.save("pmbs_invoicecloudcfg", "org", 100L, "firmname", "Group Ltd", "taxregnum", "91110000", "client_id", "client1",
                "client_secret", secret);
    }

    private static FormView open(Object companyId, Object billNo) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pmbs_invoicecloudpage");
        parameter.setCustomParam("companyId", companyId);
        parameter.setCustomParam("billNo", billNo);
        parameter.setCustomParam("billId", "42");
        return Host.open(parameter);
    }

    @Test
    public void pageOpensTheImportPageWithTheIssuedUserKey() {
        config("secret1");
        FormView page = open(100L, "EXP-001");

        assertTrue(page.getErrors().isEmpty());
        String socket = page.<IFrame>getControl("iframewebsocket").getSrc();
        // Pulls the userKey value out of the socket URL, up to the next '&'. The server keeps each
        // request under the key it issued, so the lookup proves the page used that key.
        String userKey = socket.replaceAll(".*userKey=([^&]*).*", "$1");
        JSONObject request = cloud.getRequest(userKey);
        assertNotNull(request);
        assertEquals("EXP-001", request.getString("billNumber"));
        assertEquals("91110000", request.getString("tin"));
        assertEquals(cloud.getAddress() + "socket?userKey=" + userKey + "&pageId=" + page.getPageId(), socket);
        // The import URL carries org, tax number, bill number and billId 42.
        assertEquals("<iframe id='invoicepageframe' style='width:100%;border:0px;' src='" + cloud.getAddress() + "import?userKey="
                + userKey + "&org=100&tin=91110000&billNo=EXP-001&billId=42' ></iframe>", page.<Html>getControl("htmlap").getConent());
    }

    @Test
    public void aWrongSecretIsRefusedByTheInvoiceCloud() {
        config("wrong");
        FormView page = open(100L, "EXP-001");

        // A refused request gives one error, and neither the iframe nor the html is set.
        assertEquals(Collections.singletonList("请求发票云接口时发生异常，请联系管理员。"), page.getErrors());
        assertNull(page.<IFrame>getControl("iframewebsocket").getSrc());
        assertNull(page.<Html>getControl("htmlap").getConent());
    }

    @Test
    public void aMissingCompanyOrBillNumberIsRefused() {
        config("secret1");
        // A null companyId is refused before any request. The blank bill number " " on the next
        // open is refused like an empty one.
        FormView page = open(null, "EXP-001");
        assertEquals(Collections.singletonList("导入失败，导入发票前需要先选择所属的公司。"), page.getErrors());
        assertNull(page.<Html>getControl("htmlap").getConent());

        page = open(100L, " ");
        assertEquals(Collections.singletonList("导入失败，单据编号不能为空。"), page.getErrors());
        assertNull(page.<Html>getControl("htmlap").getConent());
    }

    @Test
    public void pickedInvoicesReturnToTheCallingBill() {
        config("secret1");
        FormView page = open(100L, "EXP-001");

        // A reply with success false shows an error and keeps the page open.
        page.customEvent("selectInvoice", "{\"success\":false}");
        assertEquals(Collections.singletonList("发票导入失败。"), page.getErrors());
        assertFalse(page.isClosed());

        String picked = "{\"success\":true,\"data\":[{\"invoiceNo\":\"0001\"}]}";
        // The event name is matched in any letter case. On success the raw JSON string is returned
        // unchanged and the page closes.
        page.customEvent("SELECTINVOICE", picked);
        assertEquals(picked, page.getReturnedData());
        assertTrue(page.isClosed());
    }
}
