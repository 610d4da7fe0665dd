/*
 * Returns localized log-line prefixes loaded from the bos-mservice-bdlog resource group.
 */
package kd.bos.bd.log.helper;

import kd.bos.dataentity.resource.ResManager;

public class ConstantsHelper {

    /**
     * 固化定义日志前缀信息
     *
     * @return 日志前缀
     */
    public static String getBDLogPrefix() {
        return ResManager.loadKDString("[基础服务数据部日志]，", "BDLOG_PREFIX", "bos-mservice-bdlog");
    }

    public static String getBDLogPrefixExt() {
        // Same lookup as the plain prefix but with its own resource key, BDLOG_PREFIX_EXT.
        return ResManager.loadKDString("[基础服务数据部日志ext]，", "BDLOG_PREFIX_EXT", "bos-mservice-bdlog");
    }
}
