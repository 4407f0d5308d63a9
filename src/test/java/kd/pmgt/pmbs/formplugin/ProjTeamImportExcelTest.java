/*
 * Drives the team import dialog through the host. Confirming is refused until a file is attached,
 * and then it hands back that file's URL. The template download yields a workbook whose named
 * sheet holds only a six-column header row. One temp file cache both stages the upload and reads
 * the downloaded template back by its URL.
 */
package kd.pmgt.pmbs.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;

public class ProjTeamImportExcelTest {

    private static final String FORM = "pmbs_projteamimportexcel";
    /**
     * Shared by both tests: it turns bytes into a URL for the upload, and it reopens the template
     * from the URL the dialog reports.
     */
    private final TempFileCache files = CacheFactory.getCommonCacheFactory().getTempFileCache();

    @Before
    public void setUp() {
        Host.reset();
    }

    @Test
    public void confirmReturnsTheUploadedFileAndRefusesWithoutOne() {
        FormView dialog = Host.openForm(FORM);

        // With no attachment, confirm leaves exactly one tip and the dialog stays open.
        dialog.invokeOperation("confirm");
        assertEquals(Arrays.asList("未上传文件。"), dialog.getTips());
        assertFalse(dialog.isClosed());

        // The single byte is never parsed; only the URL is compared with what the dialog returns.
        String url = files.saveAsUrl("team.xlsx", new ByteArrayInputStream(new byte[]{1}), 60);
        dialog.<AttachmentPanel>getControl("attachmentpanel").upload(url);
        dialog.invokeOperation("confirm");

        assertEquals(url, dialog.getReturnedData());
        assertTrue(dialog.isClosed());
    }

    @Test
    public void templateHasTheTeamHeadersWithTheNameRequired() throws IOException {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM);
        // These two custom parameters set the download's file name and sheet name, which are
        // checked below.
        parameter.setCustomParam("fileName", "项目团队");
        parameter.setCustomParam("sheetName", "成员");
        FormView dialog = Host.open(parameter);

        dialog.invokeOperation("downloadtemplate");

        String url = dialog.getDownloads().get(0);
        assertTrue(url.endsWith("/项目团队.xlsx"));
        try (Workbook workbook = WorkbookFactory.create(files.getInputStream(url))) {
            Sheet sheet = workbook.getSheetAt(0);
            assertEquals("成员", sheet.getSheetName());
            Row head = sheet.getRow(0);
            String[] headers = {"姓名", "角色", "联系电话", "工号", "人员类型", "备注"};
            for (int i = 0; i < headers.length; i++) {
                assertEquals(headers[i], head.getCell(i).getStringCellValue());
                short color = workbook.getFontAt(head.getCell(i).getCellStyle().getFontIndex()).getColor();
                // Checks both directions: column 0 must be red and every other column must not be.
                // So of the six headers only the name is marked.
                assertEquals(i == 0, color == IndexedColors.RED.getIndex());
            }
            // There is no cell after the sixth header and no second row, so the template carries
            // headers only.
            assertNull(head.getCell(headers.length));
            assertNull(sheet.getRow(1));
        }
    }
}
