/*
 * Holds perm_exceptrole keys: the operationruleobj link and a role field.
 */
package kd.bos.permission.cache.constant;

public interface OpRuleExcRoleConst {
	String MAIN_ENTITY_TYPE = "perm_exceptrole";

	String PROP_OPRULEOBJ = "operationruleobj";

	String PROP_EXCROLE = "role";
}
