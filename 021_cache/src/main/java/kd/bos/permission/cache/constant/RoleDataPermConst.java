/*
 * Property keys of perm_roledataperm, which assigns data permissions to a role, including dotted
 * paths into the referenced data permission.
 */
package kd.bos.permission.cache.constant;

/**
 * 角色分配数据权限
 * 
 */
public interface RoleDataPermConst {

    String MAIN_ENTITY_TYPE = "perm_roledataperm";

    String PROP_ROLE = "role";
    String PROP_INHERITMODE = "inheritmode";
    String PROP_DATAPERMID = "datapermid";
    /**
     * PROP_DATAPERMID2 uses the underscore form "datapermid_id", distinct from the dotted
     * "datapermid.id" path below.
     */
    String PROP_DATAPERMID2 = "datapermid_id";
    String PROP_UPDATOR = "updator";
    String PROP_UPDATETIME = "updatetime";
    String PROP_ISUPDATE = "isupdate";

    /**
     * Dotted keys walk referenced objects. For example, "datapermid.entitytypelist.rule" reads the
     * rule of each entitytypelist row of the data permission.
     */
    String PROP_ROLE_ID = "role.id";
    String PROP_ROLE_NUMBER = "role.number";

    String PROP_DATAPERMID_ID = "datapermid.id";
    String PROP_DATAPERMID_NAME = "datapermid.name";
    String PROP_DATAPERMID_NUMBER = "datapermid.number";
    String PROP_DATAPERMID_ENTITYTYPELIST = "datapermid.entitytypelist";
    String PROP_DATAPERMID_ENTITYTYPELIST_BIZAPP = "datapermid.entitytypelist.bizapp";
    String PROP_DATAPERMID_ENTITYTYPELIST_ENTITYTYPE = "datapermid.entitytypelist.entitytype";
    String PROP_DATAPERMID_ENTITYTYPELIST_RULE = "datapermid.entitytypelist.rule";
}
