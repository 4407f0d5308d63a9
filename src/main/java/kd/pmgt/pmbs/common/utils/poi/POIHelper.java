/*
 * Writes Excel files for download: one .xlsx sheet with a header row, the headers of required
 * columns in red, and one row per JSON object below it, its values taken by column key. The file
 * goes to the temporary file store, and the URL returned reads it back.
 */
package kd.pmgt.pmbs.common.utils.poi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;

public class POIHelper {

    /**
     * The sheet sheetName of fileName.xlsx: headers in the first row (those in mustFillHeaders in a
     * red font), then the rows' values under the header of the same position in columnKeys.
     */
    public static String exportExcel(String fileName, String sheetName, String[] headers, String[] columnKeys,
                                     List<String> mustFillHeaders, JSONArray rows) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(sheetName));
            Font red = workbook.createFont();
            red.setColor(IndexedColors.RED.getIndex());
            CellStyle mustFill = workbook.createCellStyle();
            mustFill.setFont(red);
            Row head = sheet.createRow(0);
            for (int i = 0; i < headers.length; i++) {
                Cell cell = head.createCell(i);
                cell.setCellValue(headers[i]);
                if (mustFillHeaders.contains(headers[i])) {
                    cell.setCellStyle(mustFill);
                }
            }
            for (int i = 0; i < rows.size(); i++) {
                JSONObject data = rows.getJSONObject(i);
                Row row = sheet.createRow(i + 1);
                for (int column = 0; column < columnKeys.length; column++) {
                    String value = data.getString(columnKeys[column]);
                    if (value != null) {
                        row.createCell(column).setCellValue(value);
                    }
                }
            }
            workbook.write(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(fileName + ".xlsx", new ByteArrayInputStream(out.toByteArray()), 5000);
    }
}
