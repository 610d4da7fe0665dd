/*
 * Field keys for the role permission view, declared public static final in a class rather than an
 * interface. The roleperm.-prefixed keys are dotted paths reaching bizapp, entity and permitem
 * under roleperm, alongside the plain bizapp, entitytype and permitem keys.
 */
package kd.bos.permission.formplugin.constant.form;

public class RolePermissionConst {
    // 基础属性
    public static final String FIELD_NUMBER = "number";// 编码
    public static final String FIELD_NAME = "name";// 名称
    public static final String FIELD_BIZCLOUD = "bizcloud";// 业务云
    public static final String FIELD_BIZAPP = "bizapp";// 应用
    public static final String FIELD_ENTITYTYPE = "entitytype";//实体类型
    public static final String FIELD_PERMITEM = "permitem";//权限项
    public static final String FIELD_ROLEPERM_BIZAPP = "roleperm.bizapp";// 应用
    public static final String FIELD_ROLEPERM_ENTITY = "roleperm.entity";//实体类型
    public static final String FIELD_ROLEPERM_PERMITEM = "roleperm.permitem";//权限项
    public static final String FIELD_ROLETYPE = "roletype";// 角色类型
    public static final String FIELD_PERMSTATUS = "permstatus";// 权限状态
      
}
