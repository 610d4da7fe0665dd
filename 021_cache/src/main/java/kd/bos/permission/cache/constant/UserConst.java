/*
 * Property keys read from a user object; no entity type name is defined here.
 */
package kd.bos.permission.cache.constant;

public interface UserConst {

    String PROP_NAME = "name";
    String PROP_NUMBER = "number";
    String PROP_PHONE = "phone";
    String PROP_EMAIL = "email";
    String PROP_TYPE = "usertype";
}
