/*
 * Holds fixed string ids for apps, clouds and menus, alongside a resource project key, an app key
 * and a page key.
 */
package kd.bos.permission.cache.constant;

public interface PermIdConst {
    /**
     * 基础应用ID
     */
    String APPID_BASE = "83bfebc8000037ac";

    /**
     * 消息中心应用ID
     */
    String APPID_MSGCENTER = "L+YYPU4WNDE";

    /**
     * 安全域管理ID
     */
    String APPID_SECMANAGE = "0XWTKVOQW+ML";

    /**
     * 基础云ID
     */
    String CLOUDID_BASESERV = "0QLCSO6KKZC9";

    /**
     * 系统服务云ID
     */
    String CLOUDID_SYSSERV = "83bfebc800000bac";

    /** 虚拟管理员类型 菜单ID **/
    String MENUID_VIRTUAL_ADMINTYPE = "0Z=YK8U6WG1=";

    /** 管理员授权策略 菜单ID **/
    String MENUID_ADMIN_PERM_STRATEGY = "0Z=YKU9=29GP";

    /**
     * MENUID_ADMIN_MANAGE has no description, unlike the other menu ids.
     */
    String MENUID_ADMIN_MANAGE = "0Z=XT1146SQH";

    String BOS_PERM_FORMPLUGIN = "bos-permission-formplugin";

    String APP_DEVPORTAL = "devportal";

    String BOS_DEVPORTAL_BIZPAGELIST = "bos_devportal_bizpagelist";
}
