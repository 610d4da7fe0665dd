/*
 * Holds perm_exceptusrgrp keys: the operationruleobj link and a usergroup field.
 */
package kd.bos.permission.cache.constant;

public interface OpRuleExcUserGroupConst {
    String MAIN_ENTITY_TYPE = "perm_exceptusrgrp";

    String PROP_OPRULEOBJ = "operationruleobj";

    String PROP_EXCUSERGROUP = "usergroup";
}
