// Stand-in for the platform: one user to add, update, delete, enable or disable: its id (0 for new), a custom id, the field values, and the outcome written back.
package kd.bos.permission.model;

import java.io.Serializable;
import java.util.Map;

public class UserParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private long customUserId;
    private Map<String, Object> dataMap;
    private boolean success;
    private String msg;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public long getCustomUserId() { return customUserId; }
    public void setCustomUserId(long customUserId) { this.customUserId = customUserId; }
    public Map<String, Object> getDataMap() { return dataMap; }
    public void setDataMap(Map<String, Object> dataMap) { this.dataMap = dataMap; }
    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getMsg() { return msg; }
    public void setMsg(String msg) { this.msg = msg; }
}
