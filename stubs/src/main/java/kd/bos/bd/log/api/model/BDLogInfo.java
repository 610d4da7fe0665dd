// Stand-in for the platform: one batch of operation-log records of one log type.
package kd.bos.bd.log.api.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class BDLogInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String logType;
    private List<Map<String, Object>> list;
    private boolean needExt;

    public BDLogInfo() {
    }

    public BDLogInfo(String logType, List<Map<String, Object>> list, boolean needExt) {
        this.logType = logType;
        this.list = list;
        this.needExt = needExt;
    }

    public String getLogType() { return logType; }
    public void setLogType(String logType) { this.logType = logType; }
    public List<Map<String, Object>> getList() { return list; }
    public void setList(List<Map<String, Object>> list) { this.list = list; }
    public boolean isNeedExt() { return needExt; }
    public void setNeedExt(boolean needExt) { this.needExt = needExt; }
}
