/*
 * Pairs a person's openId with the new phone number to set on Yzj. The no-argument constructor
 * leaves both fields null for setter filling; the two-argument constructor fills both at once.
 */
package kd.bos.yzj.model.user;

/**
 * 修改云之家人员的手机号：人员openId与新值
 */
public class YzjPhoneParam {
    private String openId;
    private String phone;

    public YzjPhoneParam() {
    }

    public YzjPhoneParam(String openId, String phone) {
        this.openId = openId;
        this.phone = phone;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
