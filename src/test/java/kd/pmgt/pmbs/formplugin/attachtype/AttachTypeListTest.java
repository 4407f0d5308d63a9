/*
 * Checks that a hyperlink on the attachment column of the attachment type list opens files rather
 * than forms. Two attachment records are saved and linked to one of two attachment types through
 * entry rows. A click on that type's attachment cell should open each file's URL in entry order
 * and show no form. A further click on row 0 adds no URL. A click on the name column shows that
 * row's bill through a BillShowParameter keyed by the row's primary key.
 */
package kd.pmgt.pmbs.formplugin.attachtype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;

public class AttachTypeListTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    @Test
    public void clickingTheAttachmentColumnOpensEachAttachment() {
        Object plan = Host.save("bos_attachment", "name", "plan.pdf", "url", "/files/plan.pdf").getPkValue();
        // This URL has no leading slash while the plan's has one, yet both expected URLs join base
        // and path with exactly one slash.
        Object memo = Host.save("bos_attachment", "name", "memo.doc", "url", "files/memo.doc").getPkValue();
        Host.save("pmbs_attachtype", "number", "T1", "name", "empty");
        DynamicObject contracts = Host.save("pmbs_attachtype", "number", "T2", "name", "contracts");
        Host.addRow(contracts, "attachmentfield", "fbasedataid", plan);
        Host.addRow(contracts, "attachmentfield", "fbasedataid", memo);
        ListView list = Host.openList("pmbs_attachtype");

        list.clickHyperLink("attachmentfield_name", list.rowOf(contracts.getPkValue()));

        assertEquals(Arrays.asList("http://localhost:8080/attachment/files/plan.pdf",
                "http://localhost:8080/attachment/files/memo.doc"), list.getOpenedUrls());
        assertTrue(list.getShownForms().isEmpty());

        // The URL count stays at two after this click, and the name link that follows shows a form
        // instead of opening a URL.
        list.clickHyperLink("attachmentfield_name", 0);
        list.clickHyperLink("name", 0);
        assertEquals(2, list.getOpenedUrls().size());
        assertEquals(list.getRows().get(0).pk, ((BillShowParameter) list.getShownForms().get(0)).getPkId());
    }
}
