/*
 * Holds one target user of a permission copy: the user's id, name, number and account, plus the
 * description of what was copied, read and written only through plain getters and setters with no
 * logic of its own.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;

/**
 * A target user of a permission copy, one row per copied kind (opDesc).
 */
public class LogCopyTarUser implements Serializable {

    private static final long serialVersionUID = -6417220583312094577L;

    /**
     * 用户id
     */
    private Long userId;

    /**
     * 用户姓名
     */
    private String trueName;

    /**
     * 用户编码
     */
    private String userNumber;

    /**
     * 用户账号
     */
    private String userName;

    /**
     * 复制的内容
     */
    private String opDesc;

    /**
     * Leaves every field null; callers fill one object per user and copied kind through the
     * setters.
     */
    public LogCopyTarUser() {
    }


    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getTrueName() {
        return trueName;
    }

    public void setTrueName(String trueName) {
        this.trueName = trueName;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(String userNumber) {
        this.userNumber = userNumber;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Free text for what was copied; nothing in this class builds or checks it.
     */
    public String getOpDesc() {
        return opDesc;
    }

    public void setOpDesc(String opDesc) {
        this.opDesc = opDesc;
    }
}
