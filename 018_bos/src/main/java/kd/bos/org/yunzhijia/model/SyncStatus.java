/*
 * Integer codes: 0 to 4 give an item's sync state, and 1 to 3 give a sync action's progress. The
 * two groups overlap in value (SYNC and RUNNING are both 1), so a number alone does not say which
 * group it belongs to.
 */
package kd.bos.org.yunzhijia.model;

public interface SyncStatus {
    /**
     * 未同步
     */
    public static final int UNSYNC = 0;
    /**
     * 已同步
     */
    public static final int SYNC = 1;

    public static final int WARN = 2;

    public static final int ERROR = 3;

    public static final int IGNORE = 4;

    /**
     * 同步动作状态进行中
     */
    public static final int RUNNING = 1;

    /**
     * 同步动作状态成功
     */
    public static final int SUCCESS = 2;

    /**
     * 同步动作状态失败
     */
    public static final int FAIL = 3;
}
