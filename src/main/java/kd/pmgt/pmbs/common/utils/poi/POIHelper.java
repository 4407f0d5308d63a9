/*
 * Writes Excel files for download: one sheet with a header row (the headers of required columns in
 * red) and the rows below it. The file goes to the temporary file store, and the URL returned reads
 * it back.
 */
package kd.pmgt.pmbs.common.utils.poi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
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
        List<String[]> lines = new ArrayList<>(rows.size() + 1);
        lines.add(headers);
        for (int i = 0; i < rows.size(); i++) {
            JSONObject data = rows.getJSONObject(i);
            String[] line = new String[columnKeys.length];
            for (int column = 0; column < columnKeys.length; column++) {
                line[column] = data.getString(columnKeys[column]);
            }
            lines.add(line);
        }
        return saveExcel(new XSSFWorkbook(), fileName + ".xlsx", sheetName, lines, mustFillHeaders);
    }

    /**
     * Writes the lines to the one sheet sheetName of the workbook (.xls or .xlsx), the first line
     * being the header row (its cells in mustFillHeaders in a red font); a null value leaves its cell
     * empty. Stores the file as fileName and returns its URL.
     */
    public static String saveExcel(Workbook workbook, String fileName, String sheetName, List<String[]> lines,
                                   Collection<String> mustFillHeaders) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (Workbook book = workbook) {
            Sheet sheet = book.createSheet(WorkbookUtil.createSafeSheetName(sheetName));
            Font red = book.createFont();
            red.setColor(IndexedColors.RED.getIndex());
            CellStyle mustFill = book.createCellStyle();
            mustFill.setFont(red);
            for (int i = 0; i < lines.size(); i++) {
                Row row = sheet.createRow(i);
                String[] values = lines.get(i);
                for (int column = 0; column < values.length; column++) {
                    if (values[column] != null) {
                        Cell cell = row.createCell(column);
                        cell.setCellValue(values[column]);
                        if (i == 0 && mustFillHeaders.contains(values[column])) {
                            cell.setCellStyle(mustFill);
                        }
                    }
                }
            }
            book.write(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(fileName, new ByteArrayInputStream(out.toByteArray()), 5000);
    }
}
