/*
 * Builds request bodies from gray-release app records (entity gated_launch_user_app) and posts
 * them to the MC service's upgradeGrayStrategy API, and also offers read helpers for product
 * numbers and for the cluster's gray app groups. updateGrayAppUserInfo picks a builder by
 * operation type: a save sends only the first reloaded record with its users, while batch
 * operations send one data entry per record and add users only when enabling. Every MC call first
 * obtains a token from the upgradeLogin endpoint under the mc.server.url system property and
 * places it in the request headers. The body carries the current request's account id both as
 * accountId and as datacenterId.
 */
package kd.bos.base.param.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.param.constant.OperationTypeEnum;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.utils.MCApiUtil;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;

/**
 * @Description 通过配置流程作灰度配置（灰度业务参数）
 */
public class GatedLaunchUtils {

    /**
     * Shared logger for token-request and gray-group query failures.
     */
    private static Log log = LogFactory.getLog(GatedLaunchUtils.class);

    /**
     * 修改灰度开关，更新灰度应用信息
     *
     * @param dynamicObjects 灰度应用对象数组
     * @param operationTypeEnum 操作类型
     */
    public static void updateGrayAppUserInfo(DynamicObject[] dynamicObjects, OperationTypeEnum operationTypeEnum) {
        // Any exception from building or sending, including unchecked ones, is rethrown below as a
        // KDException built from the message alone, so the original exception is not passed on as
        // its cause.
        try {
            Map<String, Object> resultMap;
            // SAVE is compared by identity; every other value, DELETE and ENABLE among them, goes
            // to the batch builder.
            if (operationTypeEnum == OperationTypeEnum.SAVE) {
                // 保存操作：获取添加员工的参数数据
                resultMap = getAddMap(dynamicObjects);
            } else {
                // 其他批量操作
                resultMap = getBatchOperationMap(dynamicObjects, operationTypeEnum);
            }

            // Both builders return null when the input array is null or empty (the batch builder
            // also when nothing is loaded), and in that case no MC call is made.
            if (resultMap != null) {
                invokeUpgradeGrayStrategy(resultMap);
            }
        } catch (Exception e) {
            // 包装为业务异常抛出
            throw new KDException(e.getMessage());
        }
    }

    /**
     * 获取添加员工的参数数据
     *
     * @param dynamicObjects 灰度应用数组
     * @return 添加员工的参数数据
     */
    private static Map<String, Object> getAddMap(DynamicObject[] dynamicObjects) {
        Map<String, Object> resultMap = new HashMap<>(16);

        if (dynamicObjects != null && dynamicObjects.length > 0) {
            List<Object> ids = Arrays.stream(dynamicObjects).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            DynamicObject[] gateLaunchObjects = GatedLaunchUtils.loadGateLaunch(ids);

            // Only the first record of the reloaded array is used, so a save posts a single data
            // entry even when several objects are passed in.
            DynamicObject dynamicObject = gateLaunchObjects[0];
            String appIds = dynamicObject.getString("appids");
            String appGroup = dynamicObject.getString("version");
            String prodNum = dynamicObject.getString("prodnum");
            DynamicObjectCollection userDynamicObjects = (DynamicObjectCollection) dynamicObject.get("user");
            List<String> userIds = new ArrayList<>(10);
            if (userDynamicObjects != null && userDynamicObjects.size() > 0) {
                for (DynamicObject userDynamicObject : userDynamicObjects) {
                    // Each user row's fbasedataid_id is read as a long and turned into its decimal
                    // string, e.g. 1234567 becomes "1234567".
                    String userId = String.valueOf(userDynamicObject.getLong("fbasedataid_id"));
                    if (StringUtils.isNotEmpty(userId)) {
                        userIds.add(userId);
                    }
                }
            }

            // 获取账号id
            String accountid = RequestContext.get().getAccountId();
            // 数据中心id
            resultMap.put("accountId", accountid);
            // Resulting body shape: {accountId, data: [{appIds, appGroup, prodNum, users?}]};
            // datacenterId is added later in invokeUpgradeGrayStrategy.
            List<Map<String, Object>> dataMapList = new ArrayList<>();
            Map<String, Object> dataMap = new HashMap<>(16);
            dataMap.put("appIds", appIds);
            dataMap.put("appGroup", appGroup);
            dataMap.put("prodNum", prodNum);
            // The users key is left out entirely, rather than sent as an empty list, when the
            // record has no users.
            if (!userIds.isEmpty()) {
                dataMap.put("users", userIds);
            }

            dataMapList.add(dataMap);
            resultMap.put("data", dataMapList);

            return resultMap;
        }

        return null;
    }

    /**
     * 获取批量操作的参数数据
     *
     * @param dynamicObjects 灰度应用数组
     * @param operationTypeEnum 操作类型
     * @return 批量操作的参数数据
     */
    private static Map<String, Object> getBatchOperationMap(DynamicObject[] dynamicObjects, OperationTypeEnum operationTypeEnum) {
        Map<String, Object> resultMap = new HashMap<>(16);

        if (dynamicObjects != null && dynamicObjects.length > 0) {

            DynamicObject[] grayApps = null;

            // 删除操作直接使用传入的对象，其他操作重新加载
            if (operationTypeEnum.name().equals(OperationTypeEnum.DELETE.name())) {
                grayApps = dynamicObjects;
            } else {
                List<Object> ids = Arrays.stream(dynamicObjects).map(DataEntityBase::getPkValue).collect(Collectors.toList());
                grayApps = GatedLaunchUtils.loadGateLaunch(ids);
            }

            if (grayApps != null && grayApps.length > 0) {
                // One data entry is produced per record, e.g. three disabled records give a data
                // list of three maps in load order.
                List<Map<String, Object>> dataMapList = new ArrayList<>(grayApps.length);
                for (DynamicObject grayApp : grayApps) {
                    String appIds = grayApp.getString("appids");
                    String appGroup = grayApp.getString("version");
                    String prodNum = grayApp.getString("prodnum");
                    // 获取账号id
                    String accountid = RequestContext.get().getAccountId();
                    // 数据中心id
                    resultMap.put("accountId", accountid);
                    Map<String, Object> dataMap = new HashMap<>(16);
                    dataMap.put("appIds", appIds);
                    dataMap.put("appGroup", appGroup);
                    dataMap.put("prodNum", prodNum);
                    // 如果是启用操作，重新传入员工信息
                    if (operationTypeEnum.name().equals(OperationTypeEnum.ENABLE.name())) {
                        DynamicObjectCollection userDynamicObjects = (DynamicObjectCollection) grayApp.get("user");
                        List<String> userIds = new ArrayList<>(10);
                        if (userDynamicObjects != null && userDynamicObjects.size() > 0) {
                            for (DynamicObject userDynamicObject : userDynamicObjects) {
                                String userId = String.valueOf(userDynamicObject.getLong("fbasedataid_id"));
                                if (StringUtils.isNotEmpty(userId)) {
                                    userIds.add(userId);
                                }
                            }
                            if (!userIds.isEmpty()) {
                                dataMap.put("users", userIds);
                            }
                        }
                    }

                    dataMapList.add(dataMap);
                }

                resultMap.put("data", dataMapList);

                return resultMap;
            }
        }

        return null;
    }

    /**
     * 获取灰度应用实体对象
     */
    public static DynamicObject[] loadGateLaunch(List<Object> ids) {
        // Both the save and batch paths read appids, version, prodnum and user from these records,
        // so those names must stay in getSelectedFields.
        return BusinessDataServiceHelper.load(
                "gated_launch_user_app",
                getSelectedFields(),
                new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 获取查询实体的字段
     */
    private static String getSelectedFields() {
        return "id,appids,prodnum,version,user,enable";
    }

    /**
     * 获取灰度应用实体的产品范围数组
     */
    public static List<String> listProdNum() {
        // Loads every record with no filter and returns one prodnum per record, so duplicates are
        // kept.
        DynamicObject[] load = BusinessDataServiceHelper.load("gated_launch_user_app", "prodnum", null);
        if (load == null || load.length == 0) {
            return new ArrayList<>(0);
        }
        return Arrays.stream(load).map(o -> o.getString("prodnum")).collect(Collectors.toList());
    }

    /**
     * 生成页面操作MC的传参数据
     *
     * @return MC服务请求头数据
     */
    private static Map<String, String> genMCHeaders() {
        // The same token is placed under both access_token and accessToken, alongside api set to
        // true.
        Map<String, String> headers = new HashMap<>(4);
        String token = getMCToken();
        headers.put("api", "true");
        headers.put("access_token", token);
        headers.put("accessToken", token);
        return headers;
    }

    private static String getMCToken() {
        String mcUrl = System.getProperty("mc.server.url");
        // mc.server.url must be set as a system property; the login path is appended to it
        // directly.
        String api = mcUrl + "/api/upgradeLogin.do";

        Map<String, Object> body = new HashMap<>();
        body.put("accountId", "");

        String resp = "";
        try {
            resp = HttpClientUtils.postjson(api, null, JSON.toJSONString(body));
            JSONObject json = JSON.parseObject(resp);
            String state = json.getString("state");
            // A state other than success becomes an IOException carrying errorMsg, which the catch
            // below logs together with the raw response.
            if (!"success".equals(state)) {
                throw new IOException(String.format(ResManager.loadKDString("请求返回错误[%s]", "GatedLaunchUtils_0", "bos-base-formplugin"),
                        json.getString("errorMsg")));
            }
            // The token sits inside data, which is parsed as its own JSON string.
            JSONObject data = JSON.parseObject(json.getString("data"));
            return data.getString("access_token");
        } catch (IOException e) {
            log.error("getMCToken error, resp: {}", resp, e);
        }
        return resp;
    }

    private static void invokeUpgradeGrayStrategy(Map<String, Object> body) {

        // Building the headers performs a token request, so each strategy update makes two MC
        // calls.
        Map<String, String> headers = genMCHeaders();
        // 获取账号id
        String accountId = RequestContext.get().getAccountId();
        // 数据中心id
        body.put("datacenterId", accountId);

        // The result of the strategy call is discarded, so this method reports failure only
        // through exceptions thrown by MCApiUtil.
        MCApiUtil.getMCAPIInfo("/kapi/app/mc/upgradeGrayStrategy", true, headers, body);
    }

    /**
     * 获取灰度分组信息
     * 该方法用于获取当前集群的灰度分组信息。根据集群名称，调用 MC 服务的 API 来获取相应的灰度分组信息。
     *
     * @return 灰度分组信息，具体结构由 MC 服务返回的数据决定。
     * @throws KDException 如果在获取灰度分组信息时发生错误，则抛出此异常。
     */
    public static Object getGrayAppGroup() throws KDException {
        try {
            // 获取当前集群的名称
            String clusterName = Instance.getClusterName();
            // 构造请求参数，包含集群编号
            Map<String, Object> map = new HashMap<>(2);
            // The cluster name from Instance is sent as clusterNumber, and the MC response is
            // returned unchanged as an Object.
            map.put("clusterNumber", clusterName);
            // 调用 MC 服务的 API 来获取灰度分组信息
            return MCApiUtil.getMCAPIInfo("/kapi/app/mc/getGrayAppGroup", true, genMCHeaders(), map);
        } catch (KDException e) { // 捕获并记录任何可能发生的 KDException 异常
            // Only a KDException is logged here and rethrown as is; other exceptions pass through
            // without logging.
            log.error("getGrayAppGroup error:", e);
            throw e; // 将异常抛出给调用者处理
        }
    }


}
