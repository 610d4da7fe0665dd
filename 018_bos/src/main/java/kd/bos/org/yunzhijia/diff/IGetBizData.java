/*
 * Functional contract: a data source returns its business data as one string-keyed map, which
 * callers can merge.
 */
package kd.bos.org.yunzhijia.diff;

import java.util.Map;

@FunctionalInterface
public interface IGetBizData {
    /**
     * 获取业务数据
     * 错误处理返回格式 Map("error",errmsg 为String)
     */
    Map<String, Object> getBizData();
}
