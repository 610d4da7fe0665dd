/*
 * Holds perm_exceptuser keys: the operationruleobj link and a user field.
 */
package kd.bos.permission.cache.constant;

public interface OpRuleExcUserConst {
	String MAIN_ENTITY_TYPE = "perm_exceptuser";

	String PROP_OPRULEOBJ = "operationruleobj";

	String PROP_EXCUSER = "user";
}
