/*
 * Holds the result of one request in a batch call, matched to the request's data by msgId.
 */
package kd.bos.yzj.model;

/**
 * 云之家批量接口中一条请求的结果，以msgId对应请求的数据
 */
public class YzjApiRes {
    private String msgId;
    /**
     * A result counts as successful until something sets it false.
     */
    private boolean success = true;
    private String msg;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
