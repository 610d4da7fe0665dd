package kd.bos.permission.cache.constant;

public interface UserDefBizRoleConst {

    String MAIN_ENTITY_TYPE = "perm_userdefbizrole";

    String PROP_USER = "user";

    String PROP_BIZROLE = "bizrole";
}
