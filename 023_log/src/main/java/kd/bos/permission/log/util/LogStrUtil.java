package kd.bos.permission.log.util;

import java.util.Optional;

/**
 * @description: 字符串处理 工具类
 */
public class LogStrUtil {

    /**
     * 传入的字符串为 null时，返回一个 空字符串
     */
    public static String nullAbleStr(String str) {
        // Never returns null, so callers can concatenate or call methods on the result directly.
        return Optional.ofNullable(str).orElse("");
    }
}
