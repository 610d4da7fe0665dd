/*
 * Holds property keys of the perm_adminscheme entity; because it extends NormalConst, it also
 * carries the shared id, number, name and status keys.
 */
package kd.bos.permission.cache.constant;

public interface AdminSchemeConst extends NormalConst {

    String MainEntityType = "perm_adminscheme";

    String DESCRIPTION = "description";

    String ENTRYENTITY = "entryentity";
    String ADMINTYPE = "admintype";
    String SUBENTRYENTITY = "subentryentity";
    String BIZAPP = "bizapp";
    String ENTITY = "entity";
    String ENTITY_ID = "entity_id";

    String ADMINSCHEMEID = "adminschemeid";
}
