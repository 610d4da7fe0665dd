/*
 * Builds user change records and YzjUserModel objects, parses the external user type setting,
 * works out an admin's manageable orgs and the business-partner view right, and pushes insider
 * users to third-party platforms over HTTP. Org lookups go through getOrgStructure, which
 * genUserModel and getRootFullName reuse. The two permission checks memoize their answer as a
 * string in the given IPageCache, so later calls on the same page skip the permission service.
 * synToPlatform and SynDingTalkTask both collect users with getInsiderUsers and send them through
 * postToPlatform, which returns null on success and an error text otherwise.
 */
package kd.bos.sec.user.utils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.utils.msg.UserMessage;
import kd.bos.base.utils.user.UserUtils;
import kd.bos.common.BaseAppParameterServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.user.YzjUserModel;

/**
 * 用户管理的公共方法：变更记录、云之家人员模型、用户类型、管理员的组织范围、拼音与用户名、第三方平台同步
 */
public class UserOperationUtils {

    private static final Log logger = LogFactory.getLog(UserOperationUtils.class);

    /**
     * Org id used as the top company. Its structure's full name is the prefix stripped from
     * department paths and the fallback department, and the partner view right is checked against
     * this org.
     */
    private static final long ROOT_ORG_ID = 100000L;
    /**
     * View number passed both to the org view filter and to getAdminChargeOrg.
     */
    private static final String ORG_VIEW_ADMIN = "01";
    private static final String PERM_ITEM_VIEW = "47150e89000000ac";
    private static final String CACHE_BIZPARTNER_VIEW = "hasViewPermissionOfBizPartner";
    private static final String CACHE_ADMIN_CHARGE_ORGS = "adminChargeOrgs";
    /**
     * Stored in the page cache in place of a null org list. It is also accepted, ignoring case, as
     * the whole external user type setting.
     */
    private static final String ALL = "all";

    private UserOperationUtils() {
    }

    /**
     * 记录人员变更：1 新增，2 修改，4 禁用，5 启用
     */
    public static Map<String, Object> genUserChange(DynamicObject user, String userChangeType) {
        Map<String, Object> userChangeMap = new HashMap<>();
        userChangeMap.put("userID", user.get("id"));
        userChangeMap.put("number", user.get("number"));
        userChangeMap.put("name", user.get("name"));
        userChangeMap.put("phone", user.get("phone"));
        // The change time is taken when the record is built, not from the user object. The type
        // code is stored exactly as passed.
        userChangeMap.put("changeTime", new Date());
        userChangeMap.put("changeType", userChangeType);
        return userChangeMap;
    }

    /**
     * 保存人员变更记录
     */
    public static void saveUserChange(DynamicObject user, List<Map<String, Object>> userChangeList) {
        // An empty list returns before UserServiceHelper is created, so no update call is made.
        if (Utils.isListEmpty(userChangeList)) {
            return;
        }
        new UserServiceHelper().updateUserChange(userChangeList);
    }

    /**
     * 生成云之家人员模型：主部门为相对顶级公司的层级路径；没有部门时放到顶级公司
     */
    public static YzjUserModel genUserModel(DynamicObject userObj) {
        YzjUserModel model = new YzjUserModel();
        model.setOpenId(userObj.getString("useropenid"));
        model.setName(userObj.getString("name"));
        model.setPhone(userObj.getString("phone"));
        model.setEmail(userObj.getString("email"));
        model.setJobNo(userObj.getString("number"));
        model.setGender(userObj.getString("gender"));
        model.setStatus(userObj.getBoolean("enable") ? "1" : "0");

        List<Long> orgIds = new ArrayList<>();
        long mainOrgId = 0L;
        String position = "";
        DynamicObjectCollection entryEntity = userObj.getDynamicObjectCollection("entryentity");
        if (!Utils.isListEmpty(entryEntity)) {
            for (DynamicObject row : entryEntity) {
                DynamicObject dpt = row.getDynamicObject("dpt");
                if (dpt == null) {
                    continue;
                }
                orgIds.add(dpt.getLong("id"));
                // The first entry that is not a part-time job decides the main department and the
                // position. Later departments are still collected but never override it.
                if (mainOrgId == 0L && !row.getBoolean("ispartjob")) {
                    mainOrgId = dpt.getLong("id");
                    position = row.getString("position");
                }
            }
        }
        // If every entry is part-time, the first department becomes the main one but the position
        // stays empty.
        if (mainOrgId == 0L && !orgIds.isEmpty()) {
            mainOrgId = orgIds.get(0);
        }
        model.setJobTitle(position);
        // With no department at all, the model gets only the top company's full name and no
        // department id.
        if (mainOrgId == 0L) {
            model.setDepartment(getRootFullName());
            return model;
        }
        // The root id is added so one query loads both the main department's and the top company's
        // structures.
        orgIds.add(ROOT_ORG_ID);
        Map<Long, DynamicObject> structMap = getOrgStructure(orgIds);
        DynamicObject struct = structMap.get(mainOrgId);
        // A missing structure or blank full name marks the model as failed with message M00071
        // instead of throwing, so callers must check the success flag.
        if (struct == null || StringUtils.isBlank(struct.getString("fullname"))) {
            model.setOperSuccess(false);
            model.setOperMsg(UserMessage.getMessage("M00071"));
            return model;
        }
        DynamicObject rootStruct = structMap.get(ROOT_ORG_ID);
        String rootFullName = rootStruct == null ? "" : rootStruct.getString("fullname");
        String fullName = struct.getString("fullname");
        String department = fullName;
        // Department is the path below the top company, joined with backslashes. For a root full
        // name Corp and a full name Corp_Sales_East, the result is Sales\East. A full name not
        // starting with Corp_ is kept whole.
        if (mainOrgId == ROOT_ORG_ID) {
            department = rootFullName;
        } else if (StringUtils.isNotBlank(rootFullName) && fullName.startsWith(rootFullName + "_")) {
            department = fullName.substring(rootFullName.length() + 1).replace("_", "\\");
        }
        model.setDepartment(department);
        model.setDepartmentID(mainOrgId);
        model.setYzjOrgId(struct.getString("yzjorgid"));
        return model;
    }

    /**
     * Returns an empty string when the top company has no structure in the view.
     */
    private static String getRootFullName() {
        List<Long> rootIds = new ArrayList<>(1);
        rootIds.add(ROOT_ORG_ID);
        DynamicObject rootStruct = getOrgStructure(rootIds).get(ROOT_ORG_ID);
        return rootStruct == null ? "" : rootStruct.getString("fullname");
    }

    /**
     * 是否内部人员：用户类型包含“内部人员”类别
     */
    public static boolean isInsider(DynamicObject userObj) {
        return UserUtils.checkUserTypeCategory(userObj, "1");
    }

    /**
     * 外部用户类型参数（all 或逗号分隔的用户类型ID）转为用户类型ID列表
     */
    public static List<Long> getUserTypeIds(String externalUserType) {
        // A blank setting yields an empty list. all (trimmed, in any case) yields every user type
        // of category 2. Otherwise the digit items are converted, so ' 12, x,7,12' gives [12, 7].
        if (StringUtils.isBlank(externalUserType)) {
            return new ArrayList<>();
        }
        if (ALL.equalsIgnoreCase(externalUserType.trim())) {
            return new ArrayList<>(UserUtils.getUserTypeByCategory("2"));
        }
        Set<String> userTypeSet = getExternalUserTypeSet(externalUserType);
        List<Long> userTypeIds = new ArrayList<>(userTypeSet.size());
        for (String userTypeId : userTypeSet) {
            // Items are digits only, but one too long for a long still makes Long.valueOf throw
            // NumberFormatException.
            userTypeIds.add(Long.valueOf(userTypeId));
        }
        return userTypeIds;
    }

    /**
     * 逗号分隔的用户类型ID，去掉空白与非数字项
     */
    public static Set<String> getExternalUserTypeSet(String externalUserType) {
        // LinkedHashSet keeps the first-seen order and drops repeated ids.
        Set<String> userTypeSet = new LinkedHashSet<>();
        if (StringUtils.isBlank(externalUserType)) {
            return userTypeSet;
        }
        for (String item : externalUserType.split(",")) {
            String userTypeId = item.trim();
            // Empty pieces, such as the one between ',,', are dropped, as is any item with a
            // non-digit character, including a minus sign.
            if (!userTypeId.isEmpty() && userTypeId.chars().allMatch(Character::isDigit)) {
                userTypeSet.add(userTypeId);
            }
        }
        return userTypeSet;
    }

    /**
     * 管理员可管理的组织；null 表示全部组织（非按管理员组织过滤的列表，或管理全部组织的管理员）
     */
    public static List<Long> getAdminChargeOrgs(ListShowParameter showParameter, IPageCache pageCache) {
        // A cached value wins before any permission call, so the answer is fixed for the life of
        // the page. With no page cache it is worked out on every call.
        String cached = pageCache == null ? null : pageCache.get(CACHE_ADMIN_CHARGE_ORGS);
        if (cached != null) {
            return ALL.equals(cached) ? null : JSON.parseArray(cached, Long.class);
        }
        List<Long> orgIds = null;
        Object isOrgBaseAdmin = showParameter == null ? null : showParameter.getCustomParams().get("isOrgBaseAdmin");
        long userId = RequestContext.get().getCurrUserId();
        // Only a list opened with isOrgBaseAdmin true by an admin user is narrowed; the flag is
        // read through toString, so a Boolean or the string true both work. A null result, or one
        // with all-org permission, leaves orgIds null, meaning no restriction.
        if (isOrgBaseAdmin != null && Boolean.parseBoolean(isOrgBaseAdmin.toString())
                && PermissionServiceHelper.isAdminUser(userId)) {
            HasPermOrgResult result = PermissionServiceHelper.getAdminChargeOrg(userId, ORG_VIEW_ADMIN, true);
            if (result != null && !result.hasAllOrgPerm()) {
                orgIds = new ArrayList<>(result.getHasPermOrgs());
            }
        }
        if (pageCache != null) {
            // Null is cached as all and a list as a JSON array; the cache branch at the top uses
            // this to tell the two apart.
            pageCache.put(CACHE_ADMIN_CHARGE_ORGS, orgIds == null ? ALL : JSON.toJSONString(orgIds));
        }
        return orgIds;
    }

    /**
     * 组织在行政组织视图中的组织结构（bos_org_structure）
     */
    public static Map<Long, DynamicObject> getOrgStructure(Collection<Long> orgIds) {
        Map<Long, DynamicObject> orgStrutMap = new HashMap<>();
        // Null or empty input returns an empty map without running a query.
        if (orgIds == null || orgIds.isEmpty()) {
            return orgStrutMap;
        }
        // Only structures in the view that ORG_VIEW_ADMIN selects are loaded, so an org outside
        // that view has no entry in the map.
        QFilter[] filters = new QFilter[] {new QFilter("org", "in", new ArrayList<>(orgIds)),
            OrgViewUtils.getOrgViewFilter(ORG_VIEW_ADMIN)};
        DynamicObject[] structArr = BusinessDataServiceHelper.load("bos_org_structure",
            "id,org,view,parent,longnumber,fullname,yzjorgid", filters);
        for (DynamicObject struct : structArr) {
            DynamicObject org = struct.getDynamicObject("org");
            if (org != null) {
                // Keyed by org id. If two structures share an org, the later one replaces the
                // earlier.
                orgStrutMap.put(org.getLong("id"), struct);
            }
        }
        return orgStrutMap;
    }

    /**
     * 当前用户能否查看商务伙伴人员：管理员，或有商务伙伴用户的查看权，结果存入页面缓存
     */
    public static boolean hasViewPermissionOfBizPartner(IPageCache pageCache) {
        String cached = pageCache == null ? null : pageCache.get(CACHE_BIZPARTNER_VIEW);
        if (cached != null) {
            return Boolean.parseBoolean(cached);
        }
        long userId = RequestContext.get().getCurrUserId();
        // Admins pass without the function check. For anyone else, only a result of exactly 1 from
        // checkFunctionPermission, checked at the top company org, counts. The answer is cached as
        // the string true or false.
        boolean hasPerm = PermissionServiceHelper.isAdminUser(userId)
                || PermissionServiceHelper.checkFunctionPermission(userId, ROOT_ORG_ID, "bos_bizpartneruser", PERM_ITEM_VIEW) == 1;
        if (pageCache != null) {
            pageCache.put(CACHE_BIZPARTNER_VIEW, String.valueOf(hasPerm));
        }
        return hasPerm;
    }

    /**
     * These pinyin and user-name helpers pass their arguments straight to UserUtils.
     */
    public static void transUserNamePinyin(DynamicObject userObj, Set<String> existsUserNames) {
        UserUtils.transUserNamePinyin(userObj, existsUserNames);
    }

    public static String getFullSpellByName(String name) {
        return UserUtils.getFullSpellByName(name);
    }

    public static String getFirstSpellByName(String name) {
        return UserUtils.getFirstSpellByName(name);
    }

    public static String getUserNameByFullPinyin(long userId, String fullPinyin, Set<String> existsUserNames) {
        return UserUtils.getUserNameByFullPinyin(userId, fullPinyin, existsUserNames);
    }

    public static String getUserNameByFormatedFullPinyin(long userId, String fullPinyin, Set<String> existsUserNames) {
        return UserUtils.getUserNameByFormatedFullPinyin(userId, fullPinyin, existsUserNames);
    }

    /**
     * 分享到云之家：打开与所选人员（有云之家ID的）的会话
     */
    public static void chatYZJ(IFormView view, List<Long> userIds) {
        YzjConfig config = YzjConfigServiceHelper.getConfig();
        // A missing or disabled config and a selection with no open id both show tip M00056 and
        // open nothing.
        if (config == null || !config.isEnable()) {
            view.showTipNotification(UserMessage.getMessage("M00056"));
            return;
        }
        List<String> openIds = new ArrayList<>(userIds.size());
        for (DynamicObject user : QueryServiceHelper.query("bos_user", "id,useropenid",
            new QFilter[] {new QFilter("id", "in", userIds)})) {
            String openId = user.getString("useropenid");
            // Selected users with a blank open id are skipped rather than failing the whole share.
            if (StringUtils.isNotBlank(openId)) {
                openIds.add(openId);
            }
        }
        if (openIds.isEmpty()) {
            view.showTipNotification(UserMessage.getMessage("M00056"));
            return;
        }
        // Open ids are joined with commas into one openIds parameter, next to the configured eid.
        String url = YzjConfigServiceHelper.getYZJUrl() + "/im/xiaoxi/?eid=" + config.getEid() + "&openIds=" + String.join(",", openIds);
        view.openUrl(url);
    }

    /**
     * 同步人员到企业微信
     */
    public static boolean synWxqyh(IFormView view) {
        // The error text is shown to the user here, whereas synWeLink has no view and logs it
        // instead.
        String error = synToPlatform("wxqyh");
        if (error != null) {
            view.showTipNotification(error);
            return false;
        }
        return true;
    }

    /**
     * 同步人员到 WeLink
     */
    public static boolean synWeLink() {
        String error = synToPlatform("welink");
        if (error != null) {
            logger.error("synWeLink: " + error);
            return false;
        }
        return true;
    }

    /**
     * 把启用的内部人员推送到第三方平台（设置 &lt;platform&gt;.server.url 指向的服务），返回错误信息，成功时为 null
     */
    public static String synToPlatform(String platform) {
        // All insider users go in one request here. SynDingTalkTask instead posts one user per
        // request so it can report progress.
        List<Map<String, Object>> users = getInsiderUsers();
        return postToPlatform(platform, "/user/sync", users);
    }

    /**
     * 启用的内部人员：ID、工号、姓名、手机、邮箱
     */
    public static List<Map<String, Object>> getInsiderUsers() {
        QFilter enableFilter = new QFilter("enable", "=", "1");
        List<Map<String, Object>> users = new ArrayList<>();
        // usertypes is loaded so isInsider can test the category. Disabled users are already
        // excluded by the query filter.
        for (DynamicObject user : BusinessDataServiceHelper.load("bos_user", "id,number,name,phone,email,usertypes",
            new QFilter[] {enableFilter})) {
            if (!isInsider(user)) {
                continue;
            }
            Map<String, Object> m = new HashMap<>();
            // The platform receives the user number as userid and the phone as mobile. The
            // database id is not sent.
            m.put("userid", user.getString("number"));
            m.put("name", user.getString("name"));
            m.put("mobile", user.getString("phone"));
            m.put("email", user.getString("email"));
            users.add(m);
        }
        return users;
    }

    /**
     * POST 到第三方平台：设置 &lt;platform&gt;.server.url，应用的 appkey/secret 取自基础服务参数 &lt;platform&gt;appkey、&lt;platform&gt;secret
     */
    public static String postToPlatform(String platform, String path, Object data) {
        // The server URL comes from a JVM system property. When it is blank, no request is made
        // and the returned text names the missing property.
        String serverUrl = System.getProperty(platform + ".server.url");
        if (StringUtils.isBlank(serverUrl)) {
            return platform + ".server.url is not set";
        }
        Map<String, Object> params = BaseAppParameterServiceHelper.getParameterFromCache();
        JSONObject body = new JSONObject();
        // A missing parameter map or key sends a null appkey or secret rather than stopping the
        // call.
        body.put("appkey", params == null ? null : params.get(platform + "appkey"));
        body.put("secret", params == null ? null : params.get(platform + "secret"));
        body.put("data", data);
        try {
            // The 10-second timeout covers the request; a timeout or connection failure ends in
            // the catch below.
            HttpRequest request = HttpRequest.newBuilder(URI.create(serverUrl + path)).timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toJSONString())).build();
            HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
            JSONObject res = JSON.parseObject(response.body());
            // Success means an errcode of 0, and fastjson's getIntValue also returns 0 when
            // errcode is absent. Any JSON body without errcode therefore counts as success,
            // whatever the HTTP status. A body that parses to null is reported as HTTP plus the
            // status code.
            if (res == null || res.getIntValue("errcode") != 0) {
                return res == null ? "HTTP " + response.statusCode() : res.getString("errmsg");
            }
            return null;
        } catch (Exception e) {
            logger.error("postToPlatform " + platform, e);
            // Every exception, including a body that is not JSON, is logged and turned into text:
            // the message when present, otherwise toString. So a failure never returns null.
            return e.getMessage() == null ? e.toString() : e.getMessage();
        }
    }
}
