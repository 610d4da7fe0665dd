/*
 * After a list export, reopens the produced xlsx file and finds the first cell in the third row of
 * the first sheet whose text contains "indirect". Its column index is kept in flag, and the
 * workbook is written back to the same file. Any error while doing so is logged and swallowed, and
 * the base afterExportFile runs in every case. A config lookup helper reads the bd_exrate_config
 * flag and reports false when no record exists.
 */
package kd.bd.assistant.plugin.basedata;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 汇率导出插件
 */
public class ExRateExportPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(ExRateExportPlugin.class);

    public void beforeExportFile(BeforeExportFileEvent e) {
    }

    @Override
    public void afterExportFile(ExportFileEvent e) {
        // With no exported file the rewrite is skipped and only the base handler runs.
        File file = e.getFile();
        if (file != null) {
            try {
                try (FileInputStream fis = new FileInputStream(file)) {
                    // The whole workbook is read into memory first, because opening the output
                    // stream further down truncates the same file.
                    Workbook wb = new XSSFWorkbook(fis);
                    Sheet sheet = wb.getSheetAt(0);
                    // Index 2 is the third row. If the sheet has no such row, the resulting
                    // exception is caught below and logged.
                    Row row = sheet.getRow(2);
                    int flag = 0;

                    // 定位间接汇率所在列
                    for (int i = 0; i < row.getLastCellNum(); i++) {
                        Cell cell = row.getCell(i);
                        if (cell != null) {
                            // Reading a non-text cell as a string throws, and that also ends in
                            // the catch below.
                            String stringCellValue = cell.getStringCellValue();
                            if (StringUtil.isNotBlank(stringCellValue) && stringCellValue.contains("indirect")) {
                                flag = i;
                                break;
                            }
                        }
                    }

                    // Writes back to the exported file's own path, replacing its contents.
                    FileOutputStream out = new FileOutputStream(file);
                    wb.write(out);
                    wb.close();
                    out.close();
                }
            } catch (Throwable ex) {
                // Every Throwable is logged here, so a failed rewrite never interrupts the export.
                logger.error("exrate export exception", ex);
            }
        }

        // Runs whether or not the rewrite succeeded.
        super.afterExportFile(e);
    }

    /**
     * Reports false when no config record exists, and otherwise the isenabled flag of the first
     * record.
     */
    private Boolean isEnabledExrateConfig() {
        DynamicObject[] exrateConfig = BusinessDataServiceHelper.load("bd_exrate_config", "isenabled", null);
        if (exrateConfig == null || exrateConfig.length == 0) {
            return Boolean.FALSE;
        } else {
            boolean aBoolean = exrateConfig[0].getBoolean("isenabled");
            return aBoolean;
        }
    }
}
