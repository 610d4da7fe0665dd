/*
 * String keys shared by the admin-scheme plugins: the scheme entity name, its field and entry
 * keys, and the keys of toolbar items and tree controls used on its forms.
 */
package kd.bos.permission.formplugin;

public class AdminSchemeConst {
    /**
     * Entity name that AdminSchemeListPlugin also writes out as a literal in its loads and
     * queries, so renaming it here needs the same change there.
     */
    public static final String MAINENTITYTYPE = "perm_adminscheme";
    public final static String NUMBER = "number";
    public final static String NAME = "name";
    public static final String PRESET = "ispreset";
    public static final String ISALLOWBIZOPERATE = "isallowbizoperate";// 是否允许业务操作
    public static final String DESCRIPTION = "description";
    public static final String ENTRYENTITY = "entryentity";
    public static final String ADMINTYPE = "admintype";
    /**
     * The list plugin reads entry rows by the literal "admintype_id" and compares it with admin
     * type 1, so this key and that literal must stay in step.
     */
    public static final String ADMINTYPE_ID = "admintype_id";
    public static final String SUBENTRYENTITY = "subentryentity";
    public static final String BIZAPP = "bizapp";
    public static final String ENTITY = "entity";
    public static final String ENTITY_ID = "entity_id";
    /**
     * Same value as the private constant in AdminSchemeListPlugin, which opens this form for both
     * new and existing schemes.
     */
    public static final String PERM_ADMINSCHEME_EDIT = "perm_adminscheme_edit";
    public static final String TOOLBAR = "toolbarmain";
    public static final String SAVE = "baritem_save";
    public static final String MULADMINTYPEF7 = "muladmintypef7";
    public static final String ADMINSCHEMEID = "adminschemeid";
    public final static String ADVCONTOOLBAR = "advcontoolbar";
    public final static String ADVCONBARITEMADD = "advconbaritemadd";
    public final static String ADVCONBARITEMDEL = "advconbaritemdel";
    public static final String SYSFUNCPERMTREE = "sysfuncpermtree";// 系统功能权限treeview
    public static final String FUNCPERMTREE = "funcpermtree";// 功能权限treeview
    public static final String ADDNODE = "addnode";
    public static final String DELNODE = "delnode";
}
