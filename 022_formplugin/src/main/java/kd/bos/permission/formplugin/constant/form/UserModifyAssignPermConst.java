/*
 * Holds the string keys for the form that modifies a user's assigned permissions, on top of those
 * from AssignPermConst. They cover the user parameter, the org list and its toolbar, app list
 * controls, object-list keys and page cache keys for earlier and forbidden permission data.
 * Interface fields are implicitly public static final.
 */
package kd.bos.permission.formplugin.constant.form;

public interface UserModifyAssignPermConst extends AssignPermConst {
    String PARAM_USER_ID = "paramUserId";

    /**
     * These org keys match those in UserDirectAssignPermConst value for value, so code written
     * against either interface targets the same control keys.
     */
    String BARITEM_CHOOSE_ORG = "choose_org";
    String BARITEM_DELETE_ORG = "delete_org";
    String TOOLBAR_ORG = "toolbar_org";
    String LIST_ORG = "orglist";
    String ENTRYFIELD_ORG_ID = "org_id";
    String ENTRYFIELD_ORG_NUMBER = "org_number";
    String ENTITY_ORG = "bos_org";
    String ENTRYFIELD_ORG_INCLUDE_SUB_ORG = "org_include_sub_org";
    String FIELD_USER = "user";

    String LIST_APP = "list_app";

    String LIST_PERM = "list_perm";
    String LIST_FIELDPERM = "list_fieldperm";

    String TOOLBAR_APP = "toolbar_app";

    String OBJLIST_BIZOBJECT = "bizobject";
    String OBJLIST_BIZAPP = "bizapp";
    String OBJLIST_BIZCLOUD = "bizcloud";

    String OBJMULDATA = "appf7";

    String BARITEM_APP_DELETE = "baritem_app_delete";
    String BARITEM_APP_ADD = "baritem_app_add";

    /*-------------------- PageCache ----------------------*/
    String PGCACHE_OLDPERMDATA = "pgcache_oldpermdata";
    String PGCACHE_FORDBIDPERMDATA = "pgcache_forbidpermdata";
    String PGCACHE_OLDAPPDATA = "pgcache_oldappdata";

}
