/*
 * After the list export writes its xlsx file, reopens it and hides the first column in the first
 * sheet whose third-row cell contains "country.name". The workbook is then written back over the
 * same file. Any failure is logged and the base handler still runs.
 */
package kd.bd.assistant.plugin.basedata;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class AdminDivisionLevelExportPlugin extends AbstractListPlugin {

    private final static Log logger = LogFactory.getLog(AdminDivisionLevelExportPlugin.class);

    @Override
    public void afterExportFile(ExportFileEvent e) {
        File file = e.getFile();
        if (file == null){
            return;
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            Workbook wb = new XSSFWorkbook(fis);
            Sheet sheet = wb.getSheetAt(0);
            // Index 2 is the third row; if that row is absent, the loop throws and the catch logs
            // the error, leaving the file as exported.
            Row row = sheet.getRow(2);
            for (int i = 0; i < row.getLastCellNum(); i++) {
                Cell cell = row.getCell(i);
                if (cell != null) {
                    String stringCellValue = cell.getStringCellValue();
                    // 隐藏“国家或地区名称”列
                    if (StringUtil.isNotBlank(stringCellValue) && stringCellValue.contains("country.name")) {
                        sheet.setColumnHidden(i, true);
                        // Only the first matching column is hidden.
                        break;
                    }
                }
            }
            // Writes to the same file that was just read, replacing the export with the modified
            // workbook.
            try (FileOutputStream out = new FileOutputStream(file)) {
                wb.write(out);
            }
        } catch (Throwable ex) {
            logger.error("admindivisionlevel export exception", ex);
        }
        super.afterExportFile(e);
    }
}
