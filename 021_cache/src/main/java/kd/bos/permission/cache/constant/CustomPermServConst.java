/*
 * Holds the entity key perm_custompermserv and its five property keys.
 */
package kd.bos.permission.cache.constant;

public interface CustomPermServConst {
    String MAIN_ENTITY_TYPE = "perm_custompermserv";

    String PROP_SERVFACTORY = "servfactory";
    String PROP_SERVNAME = "servname";
    String PROP_ISSKIP = "isskip";
    String PROP_ISAND = "isand";
    String PROP_APP = "app";
}
