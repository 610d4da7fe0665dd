/*
 * Keys of perm_userdataperm, which assigns a data permission to a user within an organization and
 * dimension type.
 */
package kd.bos.permission.cache.constant;

/**
 * 用户分配维度数据权限
 * 
 * 
 */

public interface UserDataPermConst {

    String MAIN_ENTITY_TYPE = "perm_userdataperm";

    String PROP_USER = "user";
    String PROP_ORG = "org";
    String PROP_DATAPERM = "dataperm";
    String PROP_DIMTYPE = "dimtype";

}
