/*
 * String constants for a backup-type field name and its values: cloud-hub, before, after and
 * current data.
 */
package kd.bos.org.yunzhijia.model;

public interface SyncBackupType {
    /*
     * 备份类型
     */
    public static final String BACKUP_TYPE = "backuptype";

    public static final String CLOUD_HUB = "cloud-hub";

    public static final String BEFORE = "before";
    public static final String AFTER = "after";

    public static final String CURRENT = "current";// 当前数据
}
