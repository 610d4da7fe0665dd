/*
 * Task sync states, each carrying a fixed int code from 0 to 3 that value() returns; for example,
 * ERROR gives 3.
 */
package kd.bos.org.yunzhijia.model;

public enum SyncTaskStatus {
    /**
     * 自动同步
     */
    AUTOMATIC_SYNC(0),
    /**
     * 手动同步
     */
    MANUAL_SYNC(1),
    /**
     * 待同步
     */
    OUTMODED(2),
    /**
     * 错误
     */
    ERROR(3);

    private int status;

    SyncTaskStatus(int status) {
        this.status = status;
    }

    public int value() {
        return this.status;
    }
}
