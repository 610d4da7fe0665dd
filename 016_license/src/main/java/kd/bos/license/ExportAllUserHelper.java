/*
 * Writes the given users to a one-sheet streaming workbook, a title row and then one row per user
 * in list order, and stores the bytes in the temporary file cache under the constructor's file
 * name, returning the URL the cache gives back.
 */
package kd.bos.license;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.bean.CloudUserInfo;

/**
 * Exports the registered users of the account, as the licence cloud would receive them, to one
 * xlsx workbook kept in the temporary file cache; execute returns the file's download URL.
 */
public class ExportAllUserHelper {

    /**
     * The file name passed to the cache when saving.
     */
    private final String fileName;

    public ExportAllUserHelper(String fileName) {
        this.fileName = fileName;
    }

    public String execute(List<CloudUserInfo> users) throws IOException {
        // Seven titles whose order matches cells 0 to 6 written for each user.
        String[] titles = new String[] {
            ResManager.loadKDString("用户编码", "ExportAllUserHelper_0", "bos-license-business"),
            ResManager.loadKDString("姓名", "ExportAllUserHelper_1", "bos-license-business"),
            ResManager.loadKDString("手机号", "ExportAllUserHelper_2", "bos-license-business"),
            ResManager.loadKDString("邮箱", "ExportAllUserHelper_3", "bos-license-business"),
            ResManager.loadKDString("账号", "ExportAllUserHelper_4", "bos-license-business"),
            ResManager.loadKDString("许可分组", "ExportAllUserHelper_5", "bos-license-business"),
            ResManager.loadKDString("状态", "ExportAllUserHelper_6", "bos-license-business")};
        byte[] data;
        // SXSSF keeps at most 500 rows in memory and flushes older ones to temporary files.
        try (SXSSFWorkbook workbook = new SXSSFWorkbook(500)) {
            SXSSFSheet sheet = workbook.createSheet();
            SXSSFRow head = sheet.createRow(0);
            for (int i = 0; i < titles.length; i++) {
                head.createCell(i).setCellValue(titles[i]);
            }
            // Data rows start below the title; an empty list yields only the title row.
            int rowIndex = 1;
            for (CloudUserInfo user : users) {
                SXSSFRow row = sheet.createRow(rowIndex++);
                row.createCell(0).setCellValue(user.getMid());
                row.createCell(1).setCellValue(user.getName());
                row.createCell(2).setCellValue(user.getPhone());
                row.createCell(3).setCellValue(user.getEmail());
                row.createCell(4).setCellValue(user.getErp_account());
                row.createCell(5).setCellValue(user.getProd_group());
                row.createCell(6).setCellValue(user.getStatus());
            }
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            workbook.write(os);
            // Runs after write, deleting the temporary files that backed the flushed rows.
            workbook.dispose();
            // The bytes are taken before the workbook closes.
            data = os.toByteArray();
        }
        TempFileCache tempFile = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // The length is passed explicitly along with the data.
        return tempFile.saveAsUrl(fileName, data, data.length);
    }
}
