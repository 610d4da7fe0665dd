/*
 * Holds perm_director keys: the operationruleobj link, plus director and org.
 */
package kd.bos.permission.cache.constant;

public interface OpRuleDirectorConst {
    String MAIN_ENTITY_TYPE = "perm_director";

    String PROP_OPRULEOBJ = "operationruleobj";

	String PROP_DIRECTOR = "director";
	String PROP_ORG = "org";
}
