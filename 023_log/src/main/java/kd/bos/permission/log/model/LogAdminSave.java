/*
 * Administrator save log that adds nothing to the inherited affected-user list.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;

/**
 * 管理员保存权限日志类
 */
public class LogAdminSave extends LogAffectUser implements Serializable {

    private static final long serialVersionUID = 6183538794386972714L;

}
