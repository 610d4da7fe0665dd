/*
 * Codes for where a user's permission came from, kept as digit strings.
 */
package kd.bos.permission.cache.constant;

public interface PermissionSource {
    
    String DIRECTASSIGN = "1"; // 直接权限
    String COMMONROLE = "2"; // 通用角色权限
    String BIZROLE = "3"; // 业务角色权限

}
