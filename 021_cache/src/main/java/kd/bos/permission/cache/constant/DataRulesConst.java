/*
 * Holds keys for perm_datarules: one entry of bizapp, entity and datarule fields, plus the
 * overalldatarule property.
 */
package kd.bos.permission.cache.constant;

public interface DataRulesConst extends NormalConst {
    String MAIN_ENTITY_TYPE = "perm_datarules";

    String ENTRYENT = "entryentity";
    String ENTRYPROP_BIZAPP = "bizapp";
    String ENTRYPROP_ENTITY = "entity";
    String ENTRYPROP_RULE = "datarule";
    String ENT_OVERALL_DATARULE = "overalldatarule";
}
