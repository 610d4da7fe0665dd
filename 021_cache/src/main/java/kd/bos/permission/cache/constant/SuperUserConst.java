/*
 * Keys of perm_superuser; the user reference is stored under "fuser", so user details are read
 * through fuser paths.
 */
package kd.bos.permission.cache.constant;

public interface SuperUserConst {

    String MAIN_ENTITY_TYPE = "perm_superuser";
    
    String PROP_USER = "fuser";
    String PROP_USER_NAME = "fuser.name";
    String PROP_USER_PHONE = "fuser.phone";
    String PROP_USER_EMAIL = "fuser.email";
}
