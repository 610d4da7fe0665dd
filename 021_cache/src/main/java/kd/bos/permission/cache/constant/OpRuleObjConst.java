/*
 * Holds keys of perm_operationruleobj: its operationrule reference with dotted paths, seq,
 * entitytype, objenabled and bizapp, plus an orgentry entry of org and isincludesuborg.
 */
package kd.bos.permission.cache.constant;

public interface OpRuleObjConst {
    String MAIN_ENTITY_TYPE = "perm_operationruleobj";

    String PROP_OPERATIONRULE = "operationrule";
    String PROP_OPRULE_ID = "operationrule.id";
    String PROP_OPRULE_OP_TYPE = "operationrule.operation_type";

    String PROP_SEQ = "seq";
    String PROP_ENTITYTYPE = "entitytype";
    String PROP_ENTITYTYPE_ID = "entitytype.id";
    String PROP_OBJENABLED = "objenabled";
    String PROP_BIZAPP = "bizapp";

    String ENTRY_APPLYORG = "orgentry";
    String ENTRYPROP_ORG = "org";
    String ENTRYPROP_INCLUDESUB = "isincludesuborg";
}
