/*
 * Holds keys for perm_functionperm, which carries an entitytype and a permitem, plus dotted paths
 * into both.
 */
package kd.bos.permission.cache.constant;

public interface FuncPermConst {
    String MAIN_ENTITY_TYPE = "perm_functionperm";

    String PROP_ENTITY_TYPE = "entitytype";
    String PROP_PERM_ITEM = "permitem";

    //权限功能点关联表中字段
    String PROP_ENTITY_TYPEID = "entitytypeid";
    String PROP_PERM_ITEM_ID = "permitem.id";
    String PROP_PERM_ITEM_NAME = "permitem.name";
    String PROP_PERM_ITEM_NUM = "permitem.number";
    String PROP_PERM_ITEM_INHERIT_MODE = "permitem.inheritmode";
    /**
     * This is the dotted "entitytype.id"; PROP_ENTITY_TYPEID is the single key "entitytypeid", and
     * the two names differ only by an underscore.
     */
    String PROP_ENTITY_TYPE_ID = "entitytype.id";
    String PROP_ENTITY_TYPE_NAME = "entitytype.name";
    String PROP_ENTITY_TYPE_NUMBER = "entitytype.number";
}
