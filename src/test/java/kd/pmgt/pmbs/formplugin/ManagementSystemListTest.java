/*
 * Checks the pmbs_managementsystem list. Entry file names show as links only on bills that are
 * both in billstatus C and published. Clicking a linked name downloads the bos_attachment whose
 * fnumber equals that entry's fileid. Each bill is saved with one entry row per file.
 */
package kd.pmgt.pmbs.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;

public class ManagementSystemListTest {

    private static final String FILE_NAME = "entryentity.filename";

    @Before
    public void setUp() {
        Host.reset();
    }

    /**
     * Each file name becomes an entry row with filename set to name.pdf and fileid set to the bare
     * name.
     */
    private static DynamicObject system(String number, String status, boolean published, String... files) {
        DynamicObject bill = Host.save("pmbs_managementsystem", "billno", number, "billstatus", status, "publishstatus", published);
        for (String file : files) {
            Host.addRow(bill, "entryentity", "filename", file + ".pdf", "fileid", file);
        }
        return bill;
    }

    @Test
    public void fileNameLinksOnlyOnAuditedPublishedBills() {
        system("MS1", "C", true, "rules");
        system("MS2", "C", false, "draft");
        system("MS3", "A", true, "temp");
        system("MS4", "B", true, "sent");

        ListView list = Host.openList("pmbs_managementsystem");

        assertEquals(4, list.getRows().size());
        // Rows follow save order. Only MS1 (audited and published) has no suppressed link, while
        // the unpublished, status A and status B bills suppress the file name link.
        assertTrue(list.getRows().get(0).noLinkKeys.isEmpty());
        for (int row = 1; row < 4; row++) {
            assertEquals(Collections.singleton(FILE_NAME), list.getRows().get(row).noLinkKeys);
        }
    }

    @Test
    public void clickingAFileNameDownloadsThatEntrysFile() {
        Host.save("bos_attachment", "fnumber", "rules", "ffileid", "pmbs/rules.pdf");
        Host.save("bos_attachment", "fnumber", "annex", "ffileid", "pmbs/annex.pdf");
        // The third entry, missing, has no attachment record.
        system("MS1", "C", true, "rules", "annex", "missing");
        ListView list = Host.openList("pmbs_managementsystem");

        list.clickHyperLink(FILE_NAME, 1);
        list.clickHyperLink(FILE_NAME, 2);

        // Clicking row 1 downloads annex. Row 2 has no matching attachment, so it downloads
        // nothing and opens no form.
        assertEquals(Arrays.asList("http://localhost:8080/attachment/pmbs/annex.pdf"), list.getDownloads());
        assertTrue(list.getShownForms().isEmpty());
    }
}
