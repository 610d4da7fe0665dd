/*
 * Keys of perm_userbizrole, which pairs a user with a business role.
 */
package kd.bos.permission.cache.constant;

public interface UserBizRoleConst {

    String MAIN_ENTITY_TYPE = "perm_userbizrole";

    String PROP_USER = "user";

    String PROP_BIZROLE = "bizrole";
}
