/*
 * Serves a properties file from the classpath folder "/resources/" by name and skips the transfer
 * when the client already has the same content. The resource is opened twice: once to compute its
 * MD5, and, if that differs from the md5 parameter, again to parse it into a key/value map. The
 * map is returned as JSON together with the file's MD5. Names with a ".." path segment are
 * rejected before any lookup.
 */
package kd.bos.inte.service;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.inte.service.entity.GetPromptApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.codec.digest.DigestUtils;

public class GetPromptApiService implements IBillWebApiPlugin {

    private static Log logger = LogFactory.getLog(GetPromptApiService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        Object fileName = params.get("fileName");
        // A missing md5 becomes "null", which never equals a hex digest, so the full file is sent.
        String md5InParam = String.valueOf(params.get("md5"));
        String md5InFile = "";

        if (fileName == null || hasParentSegment(fileName.toString())) {
            return ApiResult.fail(
                    ResManager.loadKDString("参数错误:", "GetPromptApiService_0", "bos-mservice-int") + params);
        }

        // 记录一下日志调用日志方便分析
        logger.error("GetPromptApiService.params = " + params);

        // The leading slash makes this an absolute classpath name, not one relative to this
        // class's package.
        try (InputStream is = this.getClass().getResourceAsStream("/resources/" + fileName.toString())) {
            if (is == null) {
                return ApiResult.fail(String.format(
                        ResManager.loadKDString("资源文件%s不存在", "GetPromptApiService_1", "bos-mservice-int"), fileName));
            }
            md5InFile = DigestUtils.md5Hex(is);
            // On a match, an empty JSON object with sameMd5 true is returned, so the client keeps
            // its copy.
            if (md5InFile.equals(md5InParam)) {
                GetPromptApiResult getPromptApiResult = GetPromptApiResult.success(JSON.toJSONString(Collections.emptyMap()));
                getPromptApiResult.setSameMd5(true);
                return getPromptApiResult;
            }
        } catch (IOException e) {
            logger.error("GetPromptApiService.e:" + ExceptionUtils.getExceptionStackTraceMessage(e));
            return ApiResult.ex(e);
        }

        // A second stream is needed because md5Hex consumed the first. Loading through a UTF-8
        // reader keeps non-Latin text, which Properties.load(InputStream) would read as
        // ISO-8859-1.
        try (InputStream inputStream = this.getClass().getResourceAsStream("/resources/" + fileName.toString());
             BufferedReader bf = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));) {
                Properties p = new Properties();
                p.load(bf);

                Map<String, String> result = new HashMap();
                Enumeration<Object> keys = p.keys();
                while(keys.hasMoreElements()) {
                     Object key = keys.nextElement();
                     Object value = p.get(key);
                	// The cast holds because Properties.load stores only string values.
                	result.put(key.toString(),(String) value);
                }
                GetPromptApiResult apiResult = GetPromptApiResult.success(JSON.toJSONString(result));
                apiResult.setMd5(md5InFile);
                apiResult.setSameMd5(false);
                return apiResult;
        } catch (IOException e) {
            logger.error("GetPromptApiService.e:" + ExceptionUtils.getExceptionStackTraceMessage(e));
            return ApiResult.ex(e);
        }
        
        

    }

    private static boolean hasParentSegment(String name) {
        // Splits on both / and \, so "a/../b" and "a\..\b" are rejected while "a..b" passes.
        for (String part : name.split("[/\\\\]")) {
            if ("..".equals(part)) {
                return true;
            }
        }
        return false;
    }

}
