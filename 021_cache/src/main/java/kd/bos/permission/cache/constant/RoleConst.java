/*
 * Entity type name and property keys of perm_role, used as field names when loading or querying
 * roles.
 */
package kd.bos.permission.cache.constant;

public interface RoleConst {
    
    String MAIN_ENTITY_TYPE = "perm_role";

    String PROP_NAME = "name";
    String PROP_NUM = "number";
    String PROP_LONGNUM = "longnumber";
    /**
     * PROP_BIZAPP maps to "bizdomain", as in PermItemConst, rather than the "bizapp" key of entry
     * rows.
     */
    String PROP_BIZAPP = "bizdomain";
    String PROP_GROUP = "group";
    String PROP_REMARK = "remark";
    String PROP_TYPE = "roletype";
    String PROP_STATUS = "status";
    String PROP_ENABLE = "enable";
    String PROP_ISSYSTEM = "issystem";
    // 创建人、创建日期、修改人、修改时间
    String PROP_CREATOR = "creator";
    String PROP_CREATETIME = "createtime";
    String PROP_MODIFIER = "modifier";
    String PROP_MODIFYTIME = "modifytime";
    String PROP_DIMTYPE = "dimtypeid";
}
