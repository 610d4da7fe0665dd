/*
 * Collects the keys for the perm_bizrole and perm_busirole entities: their role and org entries,
 * the linked function-permission and disabled-permission tables, and the perm_userbizrole table.
 * It extends NormalConst, so the shared keys are available through it as well.
 */
package kd.bos.permission.cache.constant;

public interface BizRoleConst extends NormalConst {
    String ENTITY = "perm_bizrole";
    String ENTITY_BUSI = "perm_busirole";
    String USERTYPE = "usertype";

    // role_entry
    String ROLE_ENTRY = "role_entry";
    String ROLENUMBER = "role";

    String ISENABLE = "isenable";

    // org_entry
    String ORG_ENTRY = "org_entry";
    String ORGNUMBER = "org";
    /**
     * "org_id" is ORGNUMBER "org" plus NormalConst.ID_SUFFIX "_id", the flat form of the org
     * reference; ORG_NAME follows the same underscore pattern.
     */
    String ORG_ID = "org_id";
    String ORG_NAME = "org_name";
    String INCLUDESUBORG = "isincludesuborg";
    String DIMTYPE = "dimtype";
    String DIM_NUM = "dim_num";
    String DIM_NAME = "dim_name";

    // 业务角色是否禁用
    String STATUS = "status";
    /**
     * STATUS above and ENABLE here reuse NormalConst's names with the same values, so they hide
     * the inherited fields without changing any value read through BizRoleConst.
     */
    String ENABLE = "enable";

    // 业务角色关联基础权限
    String BIZROLECOMMONROLE = "bizrolecomrole";

    // 功能权限
    String BIZROLEORG = "bizroleorg";
    String BIZROLEPERM = "bizroleperm";
    String PERMITEM = "permitem";
    String PERMITEM_ID = "permitem_id";
    String ENTITYTYPE = "entitytype";
    String ENTITYTYPE_ID = "entitytype_id";
    String BIZAPP = "bizapp";
    String BIZAPP_ID = "bizapp_id";

    // 功能禁用权限
    String BIZROLEDISPERM = "bizroledisperm";
    String PERMITEMFORBID = "permitemforbid";
    String ENTITYTYPEFORBID = "entitytypeforbid";
    String BIZAPPFORBID = "bizappforbid";

    // 用户业务角色
    String USERBIZROLE = "perm_userbizrole";
    String USER = "user";
    String BIZROLE = "bizrole";
}
