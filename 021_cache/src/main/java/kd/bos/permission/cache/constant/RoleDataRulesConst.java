/*
 * Keys of perm_roledatarules, which links a role to its data rules; also inherits the NormalConst
 * members.
 */
package kd.bos.permission.cache.constant;

/**
 * 角色分配行数据权限
 * 
 * 
 */
public interface RoleDataRulesConst extends NormalConst {

    String MAIN_ENTITY_TYPE = "perm_roledatarules";

    String PROP_ROLE = "role";
    String PROP_DATARULES = "datarules";

}
