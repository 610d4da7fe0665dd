/*
 * Turns the ERROR entry of fetched Yzj data into a message; callers test the result with
 * isNotBlank.
 */
package kd.bos.org.utils;

import java.util.Map;

import kd.bos.org.yunzhijia.diff.IGetYzjData;

/**
 * 云之家差异对比的公共方法
 */
public class YzjDiffUtils {

    /**
     * 从云之家取数失败时的错误信息（取数结果中的 error），成功时返回空
     */
    public static String getErrorMessage(Map<String, Object> yzjData) {
        // Null data and a missing error both give "", the success value.
        if (yzjData == null) {
            return "";
        }
        Object error = yzjData.get(IGetYzjData.ERROR);
        return error == null ? "" : error.toString();
    }
}
