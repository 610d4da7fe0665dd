/*
 * Holds keys for the perm_dataperm entity and its entitytypelist entry; the nested interface lists
 * the same entry fields without the "entitytypelist." prefix.
 */
package kd.bos.permission.cache.constant;

public interface DataPermConst {
    String MAIN_ENTITY_TYPE = "perm_dataperm";

    String PROP_NUMBER = "number";
    String PROP_NAME = "name";
    String PROP_ENABLE = "enable";
    String PROP_PERMITEM = "permitem";

    String PROP_ENTITYTYPELIST = "entitytypelist";
    String PROP_ENTITYTYPELIST_ID = "entitytypelist.id";
    /**
     * "entitytypelist.bizapp" is PROP_ENTITYTYPELIST, a dot, and
     * DataPermEntityTypeListConst.PROP_BIZAPP, so renaming an entry field means changing both
     * places.
     */
    String PROP_ENTITYTYPELIST_BIZAPP = "entitytypelist.bizapp";
    String PROP_ENTITYTYPELIST_ENTITYTYPE = "entitytypelist.entitytype";
    String PROP_ENTITYTYPELIST_RULE = "entitytypelist.rule";

    interface DataPermEntityTypeListConst {
        String PROP_BIZAPP = "bizapp";
        String PROP_BIZAPP_ID = "bizapp.id";

        String PROP_ENTITYTYPE = "entitytype";
        String PROP_ENTITYTYPE_ID = "entitytype.id";
        String PROP_BASEDATAPROPFIELD4 = "basedatapropfield4";

        String PROP_RULE = "rule";
    }
}
