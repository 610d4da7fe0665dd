/*
 * Fetches clock-in records for the given openIds from the Yunzhijia attendance gateway, reusing
 * YzjService.post for the HTTP call. The short overload asks for page 1 with 200 rows and no
 * department filter. The full method requires the from-cloudhub sync mode, gets a token through
 * YzjTokenHelper into the shared config, builds a request map with dates in yyyy-MM-dd HH:mm:ss
 * form, and posts it through genResponse. The reply is parsed twice: once as a map to check
 * "data", then into YzjClockInResponseModel. Most failures return an empty list; token and parse
 * errors are thrown as RuntimeException.
 */
package kd.bos.yzj.impl.attendance;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.yzj.config.YzjTokenHelper;
import kd.bos.yzj.impl.YzjService;
import kd.bos.yzj.interfaces.IYzjAttendanceService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.YzjData;
import kd.bos.yzj.model.attendance.YzjClockInResponseModel;

/**
 * 苍穹从云之家获取考勤打卡记录接口
 */
public class YzjAttendancePubCloudService extends YzjService implements IYzjAttendanceService {

    /**
     * 日志
     */
    private static Log logger = LogFactory.getLog(YzjAttendancePubCloudService.class);

    /**
     * 系统类型
     */
    private static final String SYSTEM_TYPE = "bos-yunzhijia";

    /**
     * 云之家考勤接口业务标识，便于查询日志
     */
    private static final String LOG_MSG_PREFIX = "@.........";

    /**
     * 云之家考勤接口时间格式
     */
    private DateFormat DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public YzjAttendancePubCloudService(YzjConfig config) {
        // The config is held by the parent, and the token step later writes into it.
        super(config);
    }

    @Override
    public List<Map<String, Object>> getClockInList(String openIds, java.util.Date startDate, java.util.Date endDate) {
        // Only the first page of 200 records comes back; later pages need the full overload.
        return getClockInList(openIds, startDate, endDate, 1, 200, null);
    }

    /**
     * 获取指定人员打卡记录
     *
     * @param openIds   查询人员openId，多个openId以,分隔
     * @param startDate 查询开始
     * @param endDate   查询结束
     * @param start     分页从1开始
     * @param limit     每页查询条数
     * @param deptIds   部门信息
     * @return 打卡记录集合
     */
    @Override
    public List<Map<String, Object>> getClockInList(String openIds, java.util.Date startDate, java.util.Date endDate, int start, int limit, String deptIds) {

        // Any sync mode other than from-cloudhub returns an empty list with a warning, before any
        // request is made.
        if (YzjConfig.SYNCMODE_FROM_CLOUDHUB != config.getSyncMode()) {
            logger.warn("系统未启用苍穹从云之家同步组织人员模式");
            return Collections.EMPTY_LIST;
        }

        // Without openIds no request is sent.
        if (StringUtils.isEmpty(openIds)) {
            return Collections.EMPTY_LIST;
        }

        Map<String, Object> mpUsers = new HashMap<>();
        mpUsers.put("eid", config.getEid());

        String accessToken;
        try {
            // The secret on the shared config is reset before the token helper runs with
            // "resGroupSecret", and the token is then read back from the config, so every call
            // changes that config object.
            config.setYzjSecret("");
            YzjTokenHelper.getToken(this.config, "resGroupSecret");
            accessToken = this.config.getToken();
            mpUsers.put("accessToken", accessToken);
        } catch (Exception e) {
            String errorMsg = ResManager.loadKDString("获取token 异常信息：", "YzjAttendancePubCloudService_0", SYSTEM_TYPE) + e.getMessage();
            logger.error(String.format("%s%s", LOG_MSG_PREFIX, errorMsg), e);
            // A token failure is thrown rather than turned into an empty list, so callers can tell
            // it apart from "no records".
            throw new RuntimeException(e);
        }

        mpUsers.put("workDateFrom", DATETIME_FORMAT.format(startDate));
        mpUsers.put("workDateTo", DATETIME_FORMAT.format(endDate));
        // deptIds is put in the map even when it is null.
        mpUsers.put("deptIds", deptIds);
        mpUsers.put("openIds", openIds);
        mpUsers.put("start", start);
        mpUsers.put("limit", limit);
        // The token goes in the query string of the path, and the whole map is sent as the request
        // parameters.
        String sHttpResponse = genResponse("/gateway/attendance-data/v1/clockIn/list?accessToken=" + mpUsers.get("accessToken"), mpUsers);
        // genResponse turns both transport failure and a blank body into an empty string, so both
        // end up here as an empty list.
        if (StringUtils.isBlank(sHttpResponse)) {
            return Collections.EMPTY_LIST;
        }
        // 解析接口响应
        try {
            Map<String, Object> mpGetCloclIn = (Map<String, Object>) JSONUtils.cast(sHttpResponse, HashMap.class, true);
            // A reply that is missing "data" or has it blank is logged as an empty reply.
            if (mpGetCloclIn == null || StringUtils.isBlank(mpGetCloclIn.get("data"))) {
                String msg = ResManager.loadKDString("云之家移动签到明细查询失败: 返回信息为空", "YzjAttendancePubCloudService_1", SYSTEM_TYPE);
                logger.error(String.format("%s%s", LOG_MSG_PREFIX, msg));
                return Collections.EMPTY_LIST;
            }
            YzjClockInResponseModel yzjmdl = (YzjClockInResponseModel) JSONUtils.cast(sHttpResponse, YzjClockInResponseModel.class, true);
            // A reply marked unsuccessful returns an empty list without logging.
            if (!yzjmdl.isSuccess()) {
                return Collections.EMPTY_LIST;
            }

            logger.info(String.format("%s%s", LOG_MSG_PREFIX, "云之家移动签到明细查询成功。"));
            return yzjmdl.getData();
        } catch (Exception e) {
            // Any exception while parsing is logged together with the raw reply and rethrown.
            String errorMsg = ResManager.loadKDString("异常信息：", "YzjAttendancePubCloudService_2", SYSTEM_TYPE) + e.getMessage()
                    + ResManager.loadKDString(" 云之家返回信息：", "YzjAttendancePubCloudService_3", SYSTEM_TYPE) + sHttpResponse;
            logger.error(String.format("%s%s", LOG_MSG_PREFIX, errorMsg), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 生成响应结果
     *
     * @param api   api
     * @param param 参数
     * @return 响应结果
     */
    private String genResponse(String api, Object param) {
        // A new YzjData for each call keeps the results of concurrent or earlier calls apart.
        YzjData yzjData = new YzjData();
        yzjData.setApi(api);
        yzjData.setParams(param);
        // 请求云之家
        this.post(yzjData);
        // 响应结果
        String response = yzjData.getResponse();
        // 接口是否成功调用
        if (!yzjData.isSuccess() || StringUtils.isBlank(response)) {
            // The message from a failed post is dropped here; callers only see an empty string.
            return "";
        }
        return response;
    }

}
