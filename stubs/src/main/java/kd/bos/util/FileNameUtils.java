// Stand-in for the platform: the storage path of an exported file.
package kd.bos.util;

public class FileNameUtils {
    /** tenant/account/app/form/file: where an export of the form is kept. */
    public static String getExportFileName(String tenantId, String accountId, String appId, String formId, String fileName) {
        return String.join("/", tenantId, accountId, appId, formId, fileName);
    }
}
