// Stand-in for the platform: a web API plugin; the host calls doCustomService with the request's parameters.
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin {
    default ApiResult doCustomService(Map<String, Object> params) {
        return ApiResult.fail("no service");
    }
}
