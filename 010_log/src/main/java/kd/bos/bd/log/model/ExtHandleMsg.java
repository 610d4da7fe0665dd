/*
 * Serializable carrier for three values: whether the extra handling step should run, the log type
 * it concerns, and the current batch count. Its accessors read and write those fields unchanged.
 */
package kd.bos.bd.log.model;

import java.io.Serializable;

public class ExtHandleMsg implements Serializable {

    private static final long serialVersionUID = -8864644240493665842L;

    //是否需要执行extHandle方法
    private boolean needExt;

    //日志类型
    private String logType;

    //当前执行批量条数
    private Integer num;

    public ExtHandleMsg() {
    }

    /**
     * num is an Integer and may be null. Callers that unbox it need a value set first.
     */
    public ExtHandleMsg(boolean needExt, String logType, Integer num) {
        this.needExt = needExt;
        this.logType = logType;
        this.num = num;
    }

    public boolean isNeedExt() {
        return needExt;
    }

    public void setNeedExt(boolean needExt) {
        this.needExt = needExt;
    }

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public Integer getNum() {
        return num;
    }

    public void setNum(Integer num) {
        this.num = num;
    }
}
