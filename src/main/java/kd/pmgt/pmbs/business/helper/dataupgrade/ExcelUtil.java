/*
 * The result rows of a data upgrade (ExcelVo: project, bill type, bill number and file) and their
 * export: one .xls sheet with a header row, offered to the user as a download.
 */
package kd.pmgt.pmbs.business.helper.dataupgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.pmgt.pmbs.common.utils.poi.POIHelper;

/**
 * Fills a new HSSF workbook through POIHelper with a header row of localized titles and then one
 * row per ExcelVo, taking each row's four getters in header order, and passes the saved file to
 * the view's download. ExcelVo keeps its four values in final fields set once by the constructor.
 */
public class ExcelUtil {

    /**
     * Resource project under which every ResManager title here is looked up.
     */
    private static final String PROJECT = "pmgt-pmbs-business";

    public static void exportExcel(IFormView view, List<ExcelVo> rows) {
        String name = ResManager.loadKDString("数据升级结果", "ExcelUtil_0", PROJECT);
        // Sized for every result row plus the one header row.
        List<String[]> lines = new ArrayList<>(rows.size() + 1);
        // Column order here must match the getter order below, or values land under the wrong
        // titles.
        lines.add(new String[]{ResManager.loadKDString("项目", "ExcelUtil_1", PROJECT), ResManager.loadKDString("单据类型", "ExcelUtil_2", PROJECT),
                ResManager.loadKDString("单据编号", "ExcelUtil_3", PROJECT), ResManager.loadKDString("文件名称", "ExcelUtil_4", PROJECT)});
        for (ExcelVo row : rows) {
            lines.add(new String[]{row.getProjectName(), row.getBillType(), row.getBillNo(), row.getFileName()});
        }
        // The localized name is used both as the sheet name and, with .xls appended, as the file
        // name.
        view.download(POIHelper.saveExcel(new HSSFWorkbook(), name + ".xls", name, lines, Collections.emptyList()));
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
