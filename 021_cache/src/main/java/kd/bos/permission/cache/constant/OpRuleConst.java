/*
 * Holds keys of perm_operationrule; its flag key is "enabled", whereas NormalConst and
 * DataPermConst use "enable".
 */
package kd.bos.permission.cache.constant;

public interface OpRuleConst {
    String MAIN_ENTITY_TYPE = "perm_operationrule";

	String PROP_NAME = "name";
	String PROP_ENABLED = "enabled";
	String PROP_RULE = "rule";
	String PROP_OP_TYPE = "operation_type";

    String PROP_ENTITYTYPE = "entitytype";
    String PROP_BIZAPP = "bizapp";

    // 是否公共
    String PROP_ISPUBLIC = "ispublic";
    // 是否预置
    String PROP_ISPRESET = "ispreset";
}
