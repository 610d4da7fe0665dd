/*
 * Log record for a clear-permission save; adds nothing beyond LogAffectUser's state.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;

/**
 * 权限日志记录对象
 * 授权清除保存
 *
 */
public class LogUserClearPermSave extends LogAffectUser implements Serializable {

    private static final long serialVersionUID = -4213750678215215463L;
}
