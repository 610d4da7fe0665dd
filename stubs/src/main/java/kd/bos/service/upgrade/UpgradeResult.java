// Stand-in for the platform: the outcome of an upgrade service.
package kd.bos.service.upgrade;

public class UpgradeResult {
    private boolean success;
    private String el;
    private String errorInfo;
    private String log;

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getEl() { return el; }
    public void setEl(String el) { this.el = el; }
    public String getErrorInfo() { return errorInfo; }
    public void setErrorInfo(String errorInfo) { this.errorInfo = errorInfo; }
    public String getLog() { return log; }
    public void setLog(String log) { this.log = log; }

    @Override
    public String toString() {
        return "success=" + success + (errorInfo == null ? "" : " error=" + errorInfo) + (log == null ? "" : "\n" + log);
    }
}
