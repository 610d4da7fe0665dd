/*
 * Holds the system-type string that QueryPermReportConst and RoleEditNewConst pass to ResManager.
 */
package kd.bos.permission.formplugin.constant.form;

/**
* 常量类
*/
public class CommonConst {
	 public static final String SYSTEM_TYPE = "bos-permission-formplugin";
}
