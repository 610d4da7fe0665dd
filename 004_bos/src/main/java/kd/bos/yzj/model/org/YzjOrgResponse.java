/*
 * Holds one failure entry from an org reply: msgId identifies the failing department path or Yzj
 * org ID, and msg gives the reason.
 */
package kd.bos.yzj.model.org;

/**
 * 云之家组织接口返回的一条失败记录：msgId为部门路径或云之家组织ID
 */
public class YzjOrgResponse {
    private String msgId;
    private String msg;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
