// Stand-in for the platform: calls an API of the tenant management centre (the setting mc.server.url) and returns the data of its answer.
package kd.bos.dc.utils;

import java.io.IOException;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDException;
import kd.bos.util.HttpClientUtils;

public class MCApiUtil {

    /** Posts the body as JSON to the management centre's path; a refused call throws. */
    public static Object getMCAPIInfo(String path, boolean isPost, Map<String, String> headers, Map<String, Object> body) {
        String url = System.getProperty("mc.server.url") + path;
        try {
            JSONObject resp = JSON.parseObject(HttpClientUtils.postjson(url, headers, JSON.toJSONString(body)));
            if (resp == null || !resp.getBooleanValue("success")) {
                throw new KDException(String.format("management centre %s failed: %s", path, resp == null ? null : resp.getString("message")));
            }
            return resp.get("data");
        } catch (IOException e) {
            throw new KDException(String.format("management centre %s failed: %s", path, e.getMessage()));
        }
    }
}
