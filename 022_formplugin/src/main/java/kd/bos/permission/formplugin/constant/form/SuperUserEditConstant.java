/*
 * Holds one key, admin, for the super-user edit page.
 */
package kd.bos.permission.formplugin.constant.form;

public interface SuperUserEditConstant {


	String ADMIN = "admin";
}
