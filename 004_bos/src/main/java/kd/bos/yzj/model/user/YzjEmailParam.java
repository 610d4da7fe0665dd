/*
 * Pairs a person's openId with the new email to set on Yzj. The no-argument constructor leaves
 * both fields null for setter filling; the two-argument constructor fills both at once.
 */
package kd.bos.yzj.model.user;

/**
 * 修改云之家人员的邮箱：人员openId与新值
 */
public class YzjEmailParam {
    private String openId;
    private String email;

    public YzjEmailParam() {
    }

    public YzjEmailParam(String openId, String email) {
        this.openId = openId;
        this.email = email;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
