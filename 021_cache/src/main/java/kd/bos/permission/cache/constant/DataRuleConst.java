/*
 * Holds keys for perm_datarule: header properties, an entry pairing permitem with datarule, and an
 * entry of propkey, propent and propdatarule.
 */
package kd.bos.permission.cache.constant;

public interface DataRuleConst extends NormalConst {
    String MAIN_ENTITY_TYPE = "perm_datarule";

    String PROP_CLOUD = "cloud";
    String PROP_BIZAPP = "bizapp";
    String PROP_ENTITY = "entity";
    String PROP_DESP = "description";
    String PROP_RULE = "rule";
    String PROP_ISDETAIL = "isdetail";
    String PROP_APPLYSCOPE= "applyscope";

    /**
     * "entryentity" is the same entry key that AdminSchemeConst and DataRulesConst use, so it only
     * names a specific entry together with MAIN_ENTITY_TYPE.
     */
    String ENTRYENT_PERMITEM_RULE = "entryentity";
    String ENTRYPROP_PERMITEM = "permitem";
    String ENTRYPROP_DATARULE = "datarule";

    String ENTRYENT_PROP = "entryentity_prop";
    String ENTRYPROP_PROPKEY = "propkey";
    String ENTRYPROP_PROPENT = "propent";
    String ENTRYPROP_PROPRULE = "propdatarule";

}
