/*
 * The result rows of a data upgrade (ExcelVo: project, bill type, bill number and file) and their
 * export: one .xls sheet with a header row, offered to the user as a download.
 */
package kd.pmgt.pmbs.business.helper.dataupgrade;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.pmgt.pmbs.common.utils.BudgetEntryOperateHelper;

public class ExcelUtil {

    private static final String PROJECT = "pmgt-pmbs-business";

    public static void exportExcel(IFormView view, List<ExcelVo> rows) {
        String name = ResManager.loadKDString("数据升级结果", "ExcelUtil_0", PROJECT);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (Workbook workbook = new HSSFWorkbook()) {
            Sheet sheet = workbook.createSheet(name);
            BudgetEntryOperateHelper.writeLine(sheet, 0, new String[]{ResManager.loadKDString("项目", "ExcelUtil_1", PROJECT),
                    ResManager.loadKDString("单据类型", "ExcelUtil_2", PROJECT), ResManager.loadKDString("单据编号", "ExcelUtil_3", PROJECT),
                    ResManager.loadKDString("文件名称", "ExcelUtil_4", PROJECT)});
            for (int i = 0; i < rows.size(); i++) {
                ExcelVo row = rows.get(i);
                BudgetEntryOperateHelper.writeLine(sheet, i + 1, new String[]{row.getProjectName(), row.getBillType(), row.getBillNo(),
                        row.getFileName()});
            }
            workbook.write(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        view.download(CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(name + ".xls", new ByteArrayInputStream(out.toByteArray()), 5000));
    }

    /**
     * 升级结果行：项目、单据类型、单据编号、文件名称。
     */
    public static class ExcelVo {

        private final String projectName;
        private final String billType;
        private final String billNo;
        private final String fileName;

        public ExcelVo(String projectName, String billType, String billNo, String fileName) {
            this.projectName = projectName;
            this.billType = billType;
            this.billNo = billNo;
            this.fileName = fileName;
        }

        public String getProjectName() {
            return projectName;
        }

        public String getBillType() {
            return billType;
        }

        public String getBillNo() {
            return billNo;
        }

        public String getFileName() {
            return fileName;
        }
    }
}
