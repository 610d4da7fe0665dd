package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.model.DataChangeType;
import kd.bos.permission.cache.util.ListUtil;

/**
 * A user added to an admin group outside its admin org range, compared between the before and after images.
 */
public class LogAdmOrgUser extends DataChangeType implements Serializable {

    private static final long serialVersionUID = 4489610324557715292L;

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
     * 手机号
     */
    private String phone;

    /**
     * 邮箱
     */
    private String email;

    /**
     * 操作描述
     */
    private String opDesc;

    public LogAdmOrgUser() {
    }

    /**
     * Returns the rows only in preList (DEL) followed by the rows only in afterList (ADD), each
     * tagged with its op description and change type. The returned rows are the input objects.
     */
    public static List<LogAdmOrgUser> logCompare(List<LogAdmOrgUser> preList, List<LogAdmOrgUser> afterList) {
        // The diff uses equals, which compares user id only. A user present in both lists lands in
        // neither result, even if the name, phone or email changed.
        List<LogAdmOrgUser> delList = ListUtil.removeAll(preList, afterList);
        List<LogAdmOrgUser> addList = ListUtil.removeAll(afterList, preList);
        delList.stream().forEach(x -> {
            // The op text is the del or add word followed by the same range-user suffix, so the
            // two kinds differ only in their prefix.
            x.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getGoverOrgRangeAddUser());
            x.setDataChangeType(EnumsDataChangeType.DEL);
            x.setDataChangeTypeDesc(ConstantsHelper.getDel());
        });
        addList.stream().forEach(x -> {
            x.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getGoverOrgRangeAddUser());
            x.setDataChangeType(EnumsDataChangeType.ADD);
            x.setDataChangeTypeDesc(ConstantsHelper.getAdd());
        });
        // Removals come first, then additions. An empty result means both lists hold the same user
        // ids.
        delList.addAll(addList);
        return delList;
    }

    /**
     * Only the user id counts, so a renamed user alone is not logged.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LogAdmOrgUser that = (LogAdmOrgUser) o;
        return Objects.equals(userId, that.userId);
    }

    @Override
    public int hashCode() {
        // This must hash exactly the fields equals compares, or hash-based removal would treat
        // equal users as different.
        return Objects.hash(userId);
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

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getOpDesc() {
        return opDesc;
    }

    public void setOpDesc(String opDesc) {
        this.opDesc = opDesc;
    }
}
