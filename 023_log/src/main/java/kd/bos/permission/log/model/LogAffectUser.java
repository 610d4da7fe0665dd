/*
 * Base for logs that record which users a permission change affected, kept in one list that starts
 * empty and is replaced as a whole by the setter.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.cache.model.User;

/**
 * 记录受影响用户的日志基类
 */
public class LogAffectUser implements Serializable {

    private static final long serialVersionUID = 258223410138828847L;

    /**
     * 被变动的用户
     */
    private List<User> affectUserList = new ArrayList<>(8);

    public List<User> getAffectUserList() {
        return affectUserList;
    }

    public void setAffectUserList(List<User> affectUserList) {
        this.affectUserList = affectUserList;
    }
}
