/*
 * System type identifiers for the permission subsystems, such as the cache, form plugin, log and
 * microservice layers. Each is a fixed hyphenated string.
 */
package kd.bos.permission.cache.constant;

public interface SystemTypeConst {
    // 服务加速 - 权限缓存系统
    String SYSTEM_TYPE_CACHE = "bos-permission-cache";
    // GUI层 - 权限插件
    String SYSTEM_TYPE_FORMPLUGIN = "bos-permission-formplugin";
    // 服务加速 - 权限日志系统
    String SYSTEM_TYPE_PERMLOG = "bos-permission-log";
    // msservice层
    String SYSTEM_TYPE_BOS_MSERVICE_PERMISSION = "bos-mservice-permission";
    // bos-permission-log-formplugin
    String SYSTEM_TYPE_BOS_PERMISSION_LOG_FORMPLUGIN = "bos-permission-log-formplugin";
}
