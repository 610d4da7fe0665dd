/*
 * Log record for a user permission copy: the LogAffectUser state plus a list of LogCopyTarUser
 * entries, empty by default, which the one-argument constructor or the setter replaces with the
 * given list as passed.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 权限日志记录对象
 * 用户复制
 *
 */
public class LogUserCopyPermSave extends LogAffectUser  implements Serializable {

    private static final long serialVersionUID = 6636620963760516662L;


    public LogUserCopyPermSave(){ }

    public LogUserCopyPermSave(List<LogCopyTarUser> tarUserList) {
        this.tarUserList = tarUserList;
    }

    private List<LogCopyTarUser> tarUserList = new ArrayList<>(8);


    public List<LogCopyTarUser> getTarUserList() {
        return tarUserList;
    }

    public void setTarUserList(List<LogCopyTarUser> tarUserList) {
        this.tarUserList = tarUserList;
    }
}
