// Stand-in for the platform: the login service's calls to the tenant management centre (the setting mc.server.url).
package kd.bos.dc.mc;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dc.utils.MCApiUtil;
import kd.bos.exception.KDException;
import kd.bos.util.HttpClientUtils;

public class LoginMCService {

    public static LoginMCService create() {
        return new LoginMCService();
    }

    /** Sends the gray users of an account (accountId, userList) to the management centre, logged in first. */
    public void updateGrayUserInfo(Map<String, Object> userMap) {
        Map<String, String> headers = new HashMap<>(2);
        headers.put("access_token", login());
        MCApiUtil.getMCAPIInfo("/kapi/app/mc/updateGrayUserInfo", true, headers, userMap);
    }

    private String login() {
        try {
            JSONObject resp = JSON.parseObject(HttpClientUtils.postjson(System.getProperty("mc.server.url") + "/api/upgradeLogin.do", null, "{\"accountId\":\"\"}"));
            if (!"success".equals(resp.getString("state"))) {
                throw new KDException("management centre login failed: " + resp.getString("errorMsg"));
            }
            return resp.getJSONObject("data").getString("access_token");
        } catch (IOException e) {
            throw new KDException("management centre login failed: " + e.getMessage());
        }
    }
}
