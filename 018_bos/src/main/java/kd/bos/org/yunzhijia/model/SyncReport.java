/*
 * Plain holder for one report row: identifiers on both sides, data type, object name, status and
 * modifier, plus the list of per-property differences.
 */
package kd.bos.org.yunzhijia.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 差异报告（bos_yzj_syncreport）：一个同步对象（组织或人员）在云之家与当前系统的差异
 */
public class SyncReport {

    private long taskId;

    /**
     * Both data ids are held as text, so numeric ids from either side have to be converted before
     * they are set.
     */
    private String yzjDataId;

    private String erpDataId;

    /**
     * 数据类型，见 DifferenceType
     */
    private String dataType;

    private String syncObject;

    /**
     * 同步状态，见 SyncStatus
     */
    private int status;

    private String modifier;

    /**
     * The modify time is kept as a preformatted string, not a Date.
     */
    private String modifyTime;

    /**
     * Starts as an empty ArrayList, so entries can be added through getEntryList without a null
     * check; setEntryList replaces the list itself, and passing null undoes that.
     */
    private List<SyncReportEntry> entryList = new ArrayList<>();

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public String getYzjDataId() {
        return yzjDataId;
    }

    public void setYzjDataId(String yzjDataId) {
        this.yzjDataId = yzjDataId;
    }

    public String getErpDataId() {
        return erpDataId;
    }

    public void setErpDataId(String erpDataId) {
        this.erpDataId = erpDataId;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getSyncObject() {
        return syncObject;
    }

    public void setSyncObject(String syncObject) {
        this.syncObject = syncObject;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getModifier() {
        return modifier;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }

    public List<SyncReportEntry> getEntryList() {
        return entryList;
    }

    public void setEntryList(List<SyncReportEntry> entryList) {
        this.entryList = entryList;
    }
}
