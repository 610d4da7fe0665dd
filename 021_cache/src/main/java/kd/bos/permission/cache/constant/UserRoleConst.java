/*
 * Keys of perm_userrole, which assigns a role to a user in an organization. Each record also has a
 * sub-organization flag, a source, a business role, and a start and end time.
 */
package kd.bos.permission.cache.constant;

public interface UserRoleConst extends NormalConst {

    String MAIN_ENTITY_TYPE = "perm_userrole";

    String PROP_USER = "user";
    String PROP_ORG = "org";
    String PROP_ROLE = "role";
    String PROP_INCLUDE_SUB_ORG = "includesuborg";

    /**
     * Derived from PROP_USER, PROP_ORG and PROP_ROLE, so keys such as "user.id", "org.name" and
     * "role.longnumber" change with those bases. The underscore forms are fixed literals and do
     * not.
     */
    String PROP_USER_ID = PROP_USER + ".id";
    String PROP_USER_ID2 = "user_id";
    String PROP_USER_NAME = PROP_USER + ".name";
    String PROP_USER_TYPE = PROP_USER + ".usertype";
    String PROP_USER_PHONE = PROP_USER + ".phone";
    String PROP_USER_EMAIL = PROP_USER + ".email";
    String PROP_ORG_ID = PROP_ORG + ".id";
    String PROP_ORG_ID2 = "org_id";
    String PROP_ORG_NAME = PROP_ORG + ".name";
    String PROP_ORG_NUMBER = PROP_ORG + ".number";
    String PROP_ROLE_ID = PROP_ROLE + ".id";
    String PROP_ROLE_ID2 = "role_id";
    String PROP_ROLE_NAME = PROP_ROLE + ".name";
    String PROP_ROLE_NUMBER = PROP_ROLE + ".number";
    String PROP_ROLE_REMARK = PROP_ROLE + ".remark";
    String PROP_ROLE_LONGNUMBER = PROP_ROLE + ".longnumber";
    String PROP_ROLE_TYPE = PROP_ROLE + ".roletype";
    String PROP_DIMTYPE = "dimtype";
    String PROP_SOURCE = "source";
    String PROP_BIZROLEID = "bizroleid";
    String PROP_BIZROLEID_ID = "bizroleid.id";
    String PROP_STARTTIME = "starttime";
    String PROP_ENDTIME = "endtime";
}
