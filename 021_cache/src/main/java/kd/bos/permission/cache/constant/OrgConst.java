/*
 * Holds the bos_org entity key and its name and number property keys.
 */
package kd.bos.permission.cache.constant;

public interface OrgConst {
    String MAIN_ENTITY_TYPE = "bos_org";

    String PROP_NAME = "name";
    String PROP_NUMBER = "number";
}
