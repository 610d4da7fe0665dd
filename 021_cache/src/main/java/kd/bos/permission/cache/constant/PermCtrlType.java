/*
 * Holds the perm_ctrltype entity key and its bizobjectid property, plus the inherited NormalConst
 * keys.
 */
package kd.bos.permission.cache.constant;

public interface PermCtrlType extends NormalConst {
    String MAIN_ENTITY_TYPE = "perm_ctrltype";

    String PROP_BIZOBJID = "bizobjectid";
}
