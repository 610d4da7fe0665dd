/*
 * Keys of perm_userdatarules, which assigns data rules to a user; also inherits NormalConst.
 */
package kd.bos.permission.cache.constant;

/**
 * 用户分配行数据权限
 * 
 * 
 */
public interface UserDataRulesConst extends NormalConst {

    String MAIN_ENTITY_TYPE = "perm_userdatarules";

    String PROP_USER = "user";
    String PROP_DATARULES = "datarules";

    /**
     * Keys of the entryentity rows that list dimensions, each with a dimension type, its number,
     * an object and a sub-inclusion flag.
     */
    String ENTRY_DIM = "entryentity";
    String ENTRYPROP_DIMTYPENUM = "dimtypenum";
    String ENTRYPROP_DIMTYPE = "dimtype";
    String ENTRYPROP_DIMOBJ = "dimobj";
    String ENTRYPROP_ISINCLUDESUB = "isincludesub";

}
