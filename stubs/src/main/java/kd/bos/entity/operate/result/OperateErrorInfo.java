// Stand-in for the platform: one error of an operation — code, level and message.
package kd.bos.entity.operate.result;

import java.io.Serializable;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements Serializable, IOperateInfo {
    private static final long serialVersionUID = 1L;

    private String errorCode;
    private ErrorLevel errorLevel = ErrorLevel.Error;
    private String message;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String errorCode, ErrorLevel errorLevel, String message) {
        this.errorCode = errorCode;
        this.errorLevel = errorLevel;
        this.message = message;
    }

    /** An error on the data entity with this id; its message is set after. */
    public OperateErrorInfo(String errorCode, ErrorLevel errorLevel, Object pkValue) {
        this.errorCode = errorCode;
        this.errorLevel = errorLevel;
        this.pkValue = pkValue;
    }

    public String getErrorCode() { return errorCode; }
    public void setErrorCode(String errorCode) { this.errorCode = errorCode; }
    public ErrorLevel getErrorLevel() { return errorLevel; }
    public void setErrorLevel(ErrorLevel errorLevel) { this.errorLevel = errorLevel; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    private Object pkValue;

    private String title;

    private String entityKey;

    public void setLevel(ErrorLevel level) { this.errorLevel = level; }

    public ErrorLevel getLevel() { return errorLevel; }

    public Object getPkValue() { return pkValue; }

    public void setPkValue(Object pkValue) { this.pkValue = pkValue; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getEntityKey() { return entityKey; }

    public void setEntityKey(String entityKey) { this.entityKey = entityKey; }
}
