/*
 * Sends requests to Yunzhijia through YzjUtils.post and turns the JSON replies into a success
 * flag, a message and a list of row maps on the YzjData passed in. getData posts, checks the
 * transport result, parses the body into a map and hands that map to handleApiSuccessResponse,
 * which checks the "success" flag and then requires errorCode 100 before it stores "data".
 * getBatchData runs getData page by page, 1000 rows at a time, and appends each page to the
 * caller's list until a page comes back empty or a request fails. parseResponse reads a batch
 * reply and marks the matching YzjApiRes entries as failed by msgId. Results travel back through
 * these mutable argument objects, not through return values.
 */
package kd.bos.yzj.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.bos.yzj.interfaces.IYzjService;
import kd.bos.yzj.model.YzjApiRes;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.YzjData;
import kd.bos.yzj.model.user.YzjUsersResponseModel;
import kd.bos.yzj.util.YzjUtils;

/**
 * 云之家服务
 */
public class YzjService implements IYzjService {

    /**
     * 日志
     */
    private static Log logger = LogFactory.getLog(YzjService.class);
    /**
     * 系统类型
     */
    private static final String SYSTEM_TYPE = "bos-yunzhijia";
    
    /**
     * 云之家配置
     */
    protected YzjConfig config;

    /**
     * 构造函数
     * 
     * @param config 云之家配置
     */
    public YzjService(YzjConfig config) {
        // The config is protected so subclasses share it, and it is read on every call: the enable
        // flag is checked per request, not here.
        this.config = config;
    }

    @Override
    public YzjConfig getConfig() {
        return this.config;
    }

    @Override
    public void post(YzjData yzjData) {
        // The outcome is left on yzjData itself; getData reads its success flag, response text and
        // message afterwards.
        YzjUtils.post(config, yzjData);
    }

    @Override
    public void getData(YzjData yzjData) {
        // When Yunzhijia is disabled this returns without touching yzjData, so its success flag
        // keeps whatever value it already had.
        if (!this.config.isEnable()) {
            logger.warn("系统未启用云之家");
            return;
        }
        // 请求云之家
        this.post(yzjData);
        // On transport failure the message set by post is kept and only logged.
        if (!yzjData.isSuccess()) {
            logger.info("获取云之家数据失败：" + yzjData.getMsg());
            return;
        }
        // 响应结果
        String response = yzjData.getResponse();
        // A blank body counts as a failure and gets a localized retry message, so callers only
        // have to check isSuccess.
        if (StringUtils.isBlank(response)) {
            yzjData.setSuccess(false);
            yzjData.setMsg(ResManager.loadKDString("云之家返回信息为空，请稍后重试。", "YzjService_0", SYSTEM_TYPE));
            return;
        }
        // 转换响应
        Map<String, Object> dataMap = null;
        try {
            // An IOException here means the body was not readable JSON; it becomes a failure with
            // a localized message instead of propagating.
            dataMap = (Map<String, Object>)JSONUtils.cast(response, HashMap.class, true);
        } catch (IOException e) {
            yzjData.setSuccess(false);
            yzjData.setMsg(ResManager.loadKDString("解析云之家返回的消息失败。", "YzjService_1", SYSTEM_TYPE));
            logger.info("解析云之家返回的消息失败：" + response + " 异常：" + e.getMessage());
            return;
        }
        // A parse that yields no map is treated like an empty reply.
        if(dataMap == null) {
            yzjData.setSuccess(false);
            yzjData.setMsg(ResManager.loadKDString("云之家返回信息为空，请稍后重试。", "YzjService_0", SYSTEM_TYPE));
            return;
        }
        // 处理接口返回结果
        handleApiSuccessResponse(yzjData, dataMap);
    }

    /**
     * 获取接口成功（返回值的success字段值不为“false”）的响应结果
     * 
     * @param yzjData yzjData
     * @param dataMap 返回结果集合
     */
    private void handleApiSuccessResponse(YzjData yzjData, Map<String, Object> dataMap) {
        // success为boolean类型，true表示成功，false表示失败
        Object success = dataMap.get("success");
        // The "success" key is checked first; when it is absent or blank this check is skipped and
        // the errorCode check decides. For example {"success":false,"error":"x"} sets the message
        // to the formatted "interface returned error x" text. The cast expects a Boolean value.
        if (StringUtils.isNotBlank(success) && !(boolean)success) {
            String error = String.valueOf(dataMap.get("error"));
            error = String.format(ResManager.loadKDString("云之家接口“%s”返回错误信息“%s”。", "YzjService_3", SYSTEM_TYPE), yzjData.getApi(), error);
            yzjData.setMsg(error);
            yzjData.setSuccess(false);
            logger.info(error);
            return;
        }
        // errorCode为int类型，100表示成功，其他为失败
        Object errorCode = dataMap.get("errorCode");
        // Only errorCode 100 counts as success: {"errorCode":100,"data":[...]} stores the list,
        // while {"errorCode":200} or a missing errorCode falls through to the failure at the end.
        // The cast expects an Integer value.
        if (!StringUtils.isBlank(errorCode) && (int)errorCode == 100) {
            // data为集合类型
            Object data = dataMap.get("data");
            if(data == null) {
            	// This failure path sets no message, so msg keeps whatever it held before.
            	logger.info(String.format("云之家接口“%s”返回的“data”为“null”。", yzjData.getApi()));
                yzjData.setSuccess(false);
                return;
            } 
            @SuppressWarnings("unchecked")
			List<Map<String, Object>> dataList = (List<Map<String, Object>>)data;
            // 设置结果集合
            yzjData.setDataList(dataList);
            yzjData.setSuccess(true);
            logger.info(yzjData.getApi() + "云之家接口单次返回数据数量：" + dataList.size());
            return;
        }
        // 失败
        logger.info(String.format("云之家接口“%s”返回的“错误码（errorCode）”为“%s”。", yzjData.getApi(), errorCode));
        yzjData.setSuccess(false);
        return;
    }

    @Override
    public void getBatchData(YzjData yzjData) {
        if (!this.config.isEnable()) {
            logger.warn("系统未启用云之家");
            return;
        }
        // 接口地址为空，返回
        if (yzjData == null || StringUtils.isBlank(yzjData.getApi())) {
            return;
        }
        // 默认成功
        yzjData.setSuccess(true);
        // 获取结果
        int begin = 0;
        // Pages are requested at begin 0, 1000, 2000 and so on, with count fixed at 1000.
        int count = 1000;
        while (true) {
            // 参数
            Map<String, Object> param = new HashMap<>();
            param.put("begin", begin);
            param.put("count", count);
            // 每次循环时都新建一个yzjData的副本yzj
            YzjData eachYzjData = new YzjData();
            eachYzjData.setApi(yzjData.getApi());
            eachYzjData.setParams(param);
            eachYzjData.setGetAll(true);
            // 请求云之家
            this.getData(eachYzjData);
            // A failure on any page discards everything collected so far: the list is replaced
            // with an empty one and the page's message is copied up.
            if (!eachYzjData.isSuccess()) {
                yzjData.setSuccess(false);
                yzjData.setMsg(eachYzjData.getMsg());
                yzjData.setDataList(new ArrayList<>());
                break;
            }
            List<Map<String, Object>> eachDataList = eachYzjData.getDataList();
            // 获取数组无数据，跳出循环
            if (eachDataList == null || eachDataList.isEmpty()) {
                break;
            }
            // The caller's YzjData must already hold a list here, since rows are appended to it
            // directly.
            yzjData.getDataList().addAll(eachDataList);

            begin += count;
        }
        List<Map<String, Object>> dataList = yzjData.getDataList();
        int total = dataList == null ? 0 : dataList.size();
        logger.info(yzjData.getApi() + "云之家接口批量获取的总数：" + total);
    }

    @Override
    public void parseResponse(String yzjResponse, List<YzjApiRes> resList) {
        // A blank response or an empty result list leaves every entry unchanged.
        if (StringUtils.isBlank(yzjResponse) || CollectionUtils.isEmpty(resList)) {
            return;
        }
        // This call may mark every entry as failed, or throw KDBizException when the reply cannot
        // be parsed.
        List<Map<String, Object>> resultDataList = getYzjResponseData(yzjResponse, resList);
        if (CollectionUtils.isEmpty(resultDataList)) {
            return;
        }
        // 遍历云之家响应消息，标记在resList中请求失败的记录
        for (Map<String, Object> resultMap : resultDataList) {
            // 以下标识数据接口请求失败
            Object msg = resultMap.get("msg");
            // Entries without a "msg" are successes and are skipped; entries that are never
            // matched keep their current state.
            if(StringUtils.isBlank(msg)) {
              continue;
            }
            // 遍历接口请求结果集合
            for (YzjApiRes yzjApiRes : resList) {
                // 根据msgId比较云之家接口回调与之前请求结果集合的对应关系，标记接口调用失败的集合，成功的集合未做任何标记
                if(yzjApiRes.getMsgId().equals(resultMap.get("msgId"))) {
                  yzjApiRes.setSuccess(false);
                  yzjApiRes.setMsg(msg.toString());
                }
            }
        }
    }

    // 解析云之家响应，响应失败时标记所有接口调用结果为失败
    private List<Map<String, Object>> getYzjResponseData(String yzjResponse, List<YzjApiRes> resList){
        try {
            // The reply is mapped onto YzjUsersResponseModel, and only its success, error and data
            // fields are used.
            YzjUsersResponseModel yzjmdl = (YzjUsersResponseModel)JSONUtils.cast(yzjResponse, YzjUsersResponseModel.class);
            // 响应异常，所以都未响应成功
            if (!yzjmdl.isSuccess()) {
                // A failed top-level reply marks every request with the same error and returns an
                // empty list, so parseResponse does no per-message matching.
                for (YzjApiRes yzjApiRes : resList) {
                    yzjApiRes.setSuccess(false);
                    yzjApiRes.setMsg(yzjmdl.getError());
                }
                return Collections.emptyList();
            }
            // 响应成功，返回消息结果集合
            List<Map<String, Object>> resultDataList = yzjmdl.getData();
            if (CollectionUtils.isEmpty(resultDataList)) {
                return Collections.emptyList();
            }
            return resultDataList;
        } catch (Exception e) {
            // Any parse or cast error is logged and rethrown as KDBizException carrying the raw
            // response text.
            logger.info("解析云之家返回结果失败：" + yzjResponse + e.getMessage());
            throw new KDBizException(
                    yzjResponse + ResManager.loadKDString("：解析云之家返回结果失败：", "YzjService_2", SYSTEM_TYPE) + e.getMessage());
        }
    }
    
}
