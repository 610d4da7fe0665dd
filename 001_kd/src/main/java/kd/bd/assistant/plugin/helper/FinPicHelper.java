/*
 * Resolves a stored picture path to a URL: null, empty and absolute http/https paths pass through
 * unchanged, and any other path becomes a full image URL.
 */
package kd.bd.assistant.plugin.helper;

import kd.bos.url.UrlService;

/**
 * 金融机构图片帮助类
 */
public class FinPicHelper {

    private FinPicHelper() {
    }

    /**
     * 取图片的访问地址: 已是完整地址 (http/https) 的原样返回, 否则为文件服务上的相对路径, 补全为图片访问地址.
     */
    public static String getRealPath(String path) {
        if (path == null || path.isEmpty() || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return UrlService.getImageFullUrl(path);
    }
}
