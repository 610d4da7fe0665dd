/*
 * Serializable holder for user data whose fields are named after table columns: ID, real name,
 * number, phone, email and account name. It is built either empty and filled through setters, or
 * all at once through the six-argument constructor.
 */
package kd.bos.bd.log.model;

import java.io.Serializable;

public class User implements Serializable {

    private static final long serialVersionUID = 5666974664715150370L;
    /**
     * 用户ID
     */
    private Long fid;
    /**
     * 用户姓名
     */
    private String ftruename;
    /**
     * 用户编码
     */
    private String fnumber;
    /**
     * 联系电话
     */
    private String fphone;
    /**
     * 用户邮箱
     */
    private String femail;
    /**
     * 用户帐号
     */
    private String fusername;

    public User() {
    }

    /**
     * Arguments are positional: id, true name, number, phone, email, then user name. Swapping any
     * two of the five String arguments still compiles, so check the order at call sites.
     */
    public User(Long fid, String ftruename, String fnumber, String fphone, String femail, String fusername) {
        this.fid = fid;
        this.ftruename = ftruename;
        this.fnumber = fnumber;
        this.fphone = fphone;
        this.femail = femail;
        this.fusername = fusername;
    }

    public Long getFid() {
        return fid;
    }

    public void setFid(Long fid) {
        this.fid = fid;
    }

    public String getFtruename() {
        return ftruename;
    }

    public void setFtruename(String ftruename) {
        this.ftruename = ftruename;
    }

    public String getFnumber() {
        return fnumber;
    }

    public void setFnumber(String fnumber) {
        this.fnumber = fnumber;
    }

    public String getFphone() {
        return fphone;
    }

    public void setFphone(String fphone) {
        this.fphone = fphone;
    }

    public String getFemail() {
        return femail;
    }

    public void setFemail(String femail) {
        this.femail = femail;
    }

    public String getFusername() {
        return fusername;
    }

    public void setFusername(String fusername) {
        this.fusername = fusername;
    }
}
