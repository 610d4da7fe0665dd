/*
 * Builds an in-memory XLSX sheet listing rows with duplicate codes, stores it in the platform
 * temporary file cache and returns the URL from saveAsUrl. Row 0 holds three localized headers:
 * error, code and name. Each inner list of excelData becomes one following row, starting at the
 * second column. The single error explanation is written once, in the first column of the first
 * data row.
 */
package kd.bd.assistant.plugin.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelUtil {
    private static final Log logger = LogFactory.getLog(ExcelUtil.class);
    private static final String PROJECT_NAME = "bos-bd-formplugin";
    /**
     * 创建Excel模板
     * @param excelData
     *            模板数据
     * @param fileName
     *            文件名称
     */
    public static String createExcel(List<List<String>> excelData, String fileName) {
        XSSFWorkbook workBook = new XSSFWorkbook();
        XSSFSheet sheet = workBook.createSheet();
        XSSFRow xssfRow = sheet.createRow(0);
        XSSFCell cell = xssfRow.createCell(0);
        cell.setCellValue(ResManager.loadKDString("错误信息", "ExcelUtil_0", PROJECT_NAME));
        cell = xssfRow.createCell(1);
        cell.setCellValue(ResManager.loadKDString("编码", "ExcelUtil_1", PROJECT_NAME));
        cell = xssfRow.createCell(2);
        cell.setCellValue(ResManager.loadKDString("名称", "ExcelUtil_2", PROJECT_NAME));

        for (int i = 0; i < excelData.size(); i++) {
            List<String> cellInfo = excelData.get(i);
            XSSFRow xssfRow1 = sheet.createRow(i + 1);
            if (i == 0) {
                cell = xssfRow1.createCell(0);
                cell.setCellValue(ResManager.loadKDString("编码重复，请修改原有数据的编码并重新执行向导。", "ExcelUtil_3", PROJECT_NAME));
            }
            // Example: [[A01, Foo], [A02, Bar]] gives row 1 = message, A01, Foo and row 2 = empty,
            // A02, Bar; a longer inner list runs past the header columns.
            for (int j = 0; j < cellInfo.size(); j++) {
                cell = xssfRow1.createCell(j + 1);
                cell.setCellValue(cellInfo.get(j));
            }
        }
        // The extension is appended here, so callers pass a bare name.
        fileName = fileName + ".xlsx";
        // 写入数据
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // A write failure is only logged; a URL is still cached and returned for whatever bytes
        // reached the stream.
        try {
            workBook.write(os);
        } catch (IOException e) {

            logger.error("Create excel exception", e);

        }
        byte[] content = os.toByteArray();

        InputStream in = new ByteArrayInputStream(content);
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 5000);
    }
}
