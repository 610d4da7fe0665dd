/*
 * Saves a batch of bos_user records built from UserParam requests, creating new users for id 0 and
 * updating loaded ones otherwise. save loads every non-zero id in one query, then passes each
 * request through parseUserParam. That method copies the data map onto the object, rebuilds the
 * position entries, resolves department and superior references, and fills defaults or modifier
 * fields. Requests that yield null are skipped, the rest go through one "save" operation, and the
 * result is matched back to requests by user id. A single UserObjParam per save call shares the
 * timestamps, operator and number lookup maps across the whole batch.
 */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.base.utils.user.UserUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.UserParam;
import kd.bos.permission.util.UserServiceUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class UserSaveServiceImpl {

    /**
     * 日志
     */
    private static Log log = LogFactory.getLog(UserSaveServiceImpl.class);

    /**
     * 参数
     */
    private List<UserParam> userList;

    /**
     * Filled on the first parseUserType call and reused for every later user handled by this
     * instance, including later save calls.
     */
    private Map<Object, DynamicObject> userTypeMap;

    /**
     * 构造器
     */
    public UserSaveServiceImpl(List<UserParam> pUserList) {
        this.userList = pUserList;
    }

    /**
     * 用户保存服务
     */
    public void save() {
        // A null or empty list is only logged; nothing is loaded or saved.
        if (Utils.isListEmpty(this.userList)) {
            log.info("参数不能为空");
            return;
        }

        int count = this.userList.size();

        // 获取的所有用户ID
        List<Long> userIds = new ArrayList<Long>(count);

        for (final UserParam userParam : this.userList) {
            long id = userParam.getId();
            // Id 0 marks a new user, so only non-zero ids need loading.
            if (id != 0) {
                userIds.add(id);
            }
        }

        // 从数据库获取所有用户
        Map<Long, DynamicObject> userObjMap = getUserFromDatabase(userIds);

        // 存储需要保存的人员
        List<DynamicObject> userObjList = new ArrayList<DynamicObject>(count);

        // 存储需要保存的人员对应的请求信息
        Map<Long, UserParam> userParamMap = new HashMap<Long, UserParam>(count);

        // ORM
        ORM orm = ORM.create();

        // 通用数据参数
        UserObjParam userObjParam = new UserObjParam();

        // 遍历所有修改数据，加入修改列表
        DynamicObject userObj = null;
        // parseUserParam records its own error on the request and returns null for invalid ones,
        // so they drop out here.
        for (final UserParam userParam : this.userList) {

            // 处理人员主数据
            userObj = parseUserParam(userParam, userObjParam, userObjMap, orm);
            // 判断是否需要保存
            if (userObj == null) {
                continue;
            }
            userObjList.add(userObj);
            // Keyed by the final id, which for new users is the generated or custom id. If two
            // requests share an id, only the later one stays in this map.
            userParamMap.put(userObj.getLong("id"), userParam);
        }

        // 保存前检查
        if (userObjList.isEmpty()) {
            // Requests that all failed or were empty trigger no save operation.
            return;
        }

        // 保存人员
        OperationResult opResult = OperationServiceHelper.executeOperate("save", "bos_user",
                userObjList.toArray(new DynamicObject[userObjList.size()]), null);

        // 补充错误信息
        UserServiceUtils.genOperationResult(opResult, userParamMap);
    }

    /**
     * 设置属性
     * 
     * @return 需要保存时返回人员对象，否则返回null
     */
    private DynamicObject parseUserParam(UserParam userParam, UserObjParam userObjParam,
            Map<Long, DynamicObject> userObjMap, ORM orm) {
        Map<String, Object> dataMap = userParam.getDataMap();
        if (dataMap == null || dataMap.isEmpty()) {
            // The error is attached to the request itself; the batch continues.
            UserServiceUtils.genErrorMsg(userParam,
                    ResManager.loadKDString("人员信息不能为空", "UserSaveServiceImpl_0", "bos-mservice-permission"));
            return null;
        }

        DynamicObject userObj = getUserDynamicObject(userParam, userObjMap, orm);
        if (userObj == null) {
            // Null means an existing id was not loaded; getUserDynamicObject has already recorded
            // the error.
            return userObj;
        }

        // 是否添加人员
        boolean isAdd = userParam.getId() == 0;

        // 遍历解析入参
        Object proValue;
        // Every key is used directly as a property name, except the two handled below.
        for (Entry<String, Object> userEntry : dataMap.entrySet()) {
            String proName = userEntry.getKey();
            proValue = userEntry.getValue();

            // 人员岗位处理
            if ("entryentity".equals(proName)) {
                // Position rows need reference lookups, so they bypass the plain set.
                parseUserPositionParam(userObjParam, userObj, proValue);
                continue;
            }

            // 生日处理，外部传入的是字符串
            if ("birthday".equals(proName)) {
                // A blank value is stored as given; a string is parsed as yyyy-MM-dd, e.g.
                // "1990-05-20"; any other type, such as a Date, is stored unchanged.
                if (StringUtils.isBlank(proValue)) {
                    userObj.set(proName, proValue);
                } else if (proValue instanceof String) {
                    userObj.set(proName, Utils.strToDate(proValue.toString(), "yyyy-MM-dd"));
                } else {
                    userObj.set(proName, proValue);
                }
                continue;
            }

            // 其他属性设置
            userObj.set(proName, proValue);
        }

        // 需要设置的默认值
        if (isAdd) {
            // 使用类型
            if (!dataMap.containsKey("usertype")) {
                // Defaults apply only when the key is absent, so an explicit value, even null, is
                // kept. enable and status, however, are overwritten for every new user whatever
                // the map held.
                userObj.set("usertype", "1");
            }
            // 是否有效
            userObj.set("enable", "1");
            // 数据状态
            userObj.set("status", "C");
            // 开始时间
            if (!dataMap.containsKey("startdate")) {
                userObj.set("startdate", userObjParam.getToday());
            }
            // 结束时间
            if (!dataMap.containsKey("enddate")) {
                userObj.set("enddate", userObjParam.getEndDate());
            }
            // 创建人、创建时间
            userObj.set("creator", userObjParam.getUserId());
            userObj.set("createtime", userObjParam.getCurrentDate());
        } else {
            // 修改人、修改时间
            userObj.set("modifier", userObjParam.getUserId());
            userObj.set("modifytime", userObjParam.getCurrentDate());
        }

        // 设置人员使用类型
        parseUserType(userObj);

        return userObj;
    }

    /**
     * 解析人员使用类型
     */
    private void parseUserType(DynamicObject userObj) {
        if (this.userTypeMap == null) {
            // Loaded once per instance.
            this.userTypeMap = UserUtils.getAllUserType();
        }
        // 解析人员使用类型
        UserUtils.parseUserType(userObj, this.userTypeMap);
    }

    /**
     * 解析岗位参数
     */
    private void parseUserPositionParam(UserObjParam userObjParam, DynamicObject userObj, Object proValue) {
        // A missing or non-list value leaves the existing position entries untouched.
        if (proValue == null || !(proValue instanceof List)) {
            return;
        }

        List<Map<String, Object>> positionList = (List<Map<String, Object>>) proValue;
        if (positionList.isEmpty()) {
            // An empty list also keeps the current entries; only a non-empty list replaces them.
            return;
        }

        DynamicObjectCollection posCol = userObj.getDynamicObjectCollection("entryentity");
        // Existing entries are discarded, so the request list becomes the complete set of
        // positions.
        posCol.clear();// 全部清空

        // The main position gets seq 1 and part-time positions count up from 2. Example: [main,
        // part, part] gives 1, 2, 3; [part, main] gives 2, 1. Two non-part-time entries would both
        // get 1.
        int partJobSeq = 2;

        DynamicObjectType entityType = posCol.getDynamicObjectType();
        for (Map<String, Object> posMap : positionList) {
            DynamicObject userEntity = new DynamicObject(entityType);

            for (Entry<String, Object> posEntry : posMap.entrySet()) {
                String posProName = posEntry.getKey();
                Object posProValue = posEntry.getValue();

                // Blank values skip the reference lookups below and are stored as they are.
                if (StringUtils.isBlank(posProValue)) {
                    userEntity.set(posProName, posProValue);
                    continue;
                }

                // 处理组织
                if ("dpt".equals(posProName)) {
                    parseUserDepartmentParam(userObjParam, userEntity, posProValue);
                    continue;
                }
                // 处理上级
                if ("superior".equals(posProName)) {
                    parseUserSuperiorParam(userObjParam, userEntity, posProValue);
                    continue;
                }
                // 其他属性
                userEntity.set(posProName, posProValue);
            }

            // 主岗序号为1，兼职岗位序号从2开始
            if (userEntity.getBoolean("ispartjob")) {
                userEntity.set("seq", partJobSeq++);
            } else {
                userEntity.set("seq", 1);
            }
            posCol.add(userEntity);
        }

    }

    /**
     * 根据编码或ID，处理上级
     */
    private void parseUserSuperiorParam(UserObjParam userObjParam, DynamicObject userEntity, Object posProValue) {
        // Accepts a map carrying "number", an id as Long, Integer or String, or a ready
        // DynamicObject. Any other type leaves superior unset.
        if (posProValue instanceof Map) {
            Map<String, Object> dptMap = (Map<String, Object>) posProValue;
            Object number = dptMap.get("number");
            // 根据编码，获取人员
            userEntity.set("superior", this.getUserDynamicObjectByNumber(userObjParam, number));
        } else if (posProValue instanceof Long || posProValue instanceof Integer || posProValue instanceof String) {
            // 根据ID，从缓存获取人员
            DynamicObject superiorObj = BusinessDataServiceHelper.loadSingleFromCache(posProValue, "bos_user");
            if (superiorObj == null) {
                log.info(posProValue + "：根据ID从缓存查询人员信息失败。");
            }
            userEntity.set("superior", superiorObj);
        } else if (posProValue instanceof DynamicObject) {
            userEntity.set("superior", posProValue);
        }
    }

    /**
     * 根据人员编码，从系统获取人员引用
     * 
     * @param userObjParam
     * @param number
     */
    private DynamicObject getUserDynamicObjectByNumber(UserObjParam userObjParam, Object number) {
        // A blank number yields null, which clears the reference.
        if (StringUtils.isBlank(number)) {
            return null;
        }

        Map<String, DynamicObject> userNumberMap = userObjParam.getUserNumberMap();

        // The map caches lookups for the whole batch. A stored null reads the same as an absent
        // key, so a number that was not found is queried again each time.
        DynamicObject userObj = userNumberMap.get(number.toString());
        if (userObj != null) {
            return userObj;
        }

        // 获取当前编码是否存在
        QFilter numberFilter = new QFilter("number", "=", number);

        QFilter[] filters = new QFilter[] { numberFilter };
        userObj = BusinessDataServiceHelper.loadSingleFromCache("bos_user", filters);

        if (userObj == null) {
            log.info(number + "：根据编码从缓存查询人员信息失败。");
        }

        // 添加到缓存
        userNumberMap.put(number.toString(), userObj);

        return userObj;
    }

    /**
     * 根据组织编码或ID，处理部门
     */
    private void parseUserDepartmentParam(UserObjParam userObjParam, DynamicObject userEntity, Object posProValue) {
        // Same three accepted forms as the superior. A String id here goes through Long.valueOf,
        // so a non-numeric string throws NumberFormatException.
        if (posProValue instanceof Map) {
            Map<String, Object> dptMap = (Map<String, Object>) posProValue;
            Object number = dptMap.get("number");
            // 根据编码，获取部门
            userEntity.set("dpt", this.getOrgDynamicObjectByNumber(userObjParam, number));
        } else if (posProValue instanceof Long || posProValue instanceof Integer || posProValue instanceof String) {
            // 根据ID，从缓存获取部门
            DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(posProValue.toString()),
                    "bos_org");
            if (orgObj == null) {
                log.info(posProValue + "：根据ID从缓存查询人员信息失败。");
            }
            userEntity.set("dpt", orgObj);
        } else if (posProValue instanceof DynamicObject) {
            userEntity.set("dpt", posProValue);
        }
    }

    /**
     * 根据组织编码，从系统获取组织引用
     * 
     * @param userObjParam
     * @param number
     */
    private DynamicObject getOrgDynamicObjectByNumber(UserObjParam userObjParam, Object number) {
        // Blank numbers yield null without a query.
        if (StringUtils.isBlank(number)) {
            return null;
        }

        Map<String, DynamicObject> orgNumberMap = userObjParam.getOrgNumberMap();

        // Shares the batch-wide cache, with the same null-is-absent behaviour as the user lookup.
        DynamicObject orgObj = orgNumberMap.get(number.toString());
        if (orgObj != null) {
            return orgObj;
        }

        // 获取当前编码是否存在
        QFilter numberFilter = new QFilter("number", "=", number);

        QFilter[] filters = new QFilter[] { numberFilter };
        orgObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org", filters);

        if (orgObj == null) {
            log.info(number + "：根据编码从缓存查询人员信息失败。");
        }

        // 添加到缓存
        orgNumberMap.put(number.toString(), orgObj);

        return orgObj;
    }

    /**
     * 获取人员，新增时创建新对象，否则从已加载的人员中获取
     */
    private DynamicObject getUserDynamicObject(UserParam userParam, Map<Long, DynamicObject> userObjMap, ORM orm) {
        DynamicObject userObj = null;

        long id = userParam.getId();

        // New user: the custom id is used when it is non-zero; otherwise a fresh id comes from
        // genLongId.
        if (id == 0) {
            userObj = BusinessDataServiceHelper.newDynamicObject("bos_user");

            // 根据自定义ID处理
            long customUserId = userParam.getCustomUserId();
            if (customUserId == 0) {
                id = orm.genLongId("bos_user");
            } else {
                id = customUserId;
            }
            // The id is set before any other property so that save can key the request map by it.
            userObj.set("id", id);
        } else {
            // 获取数据库人员
            userObj = userObjMap.get(id);
            // The id was requested but not returned by the bulk load, e.g. because the record was
            // deleted; the id is appended to the error text.
            if (userObj == null) {
                UserServiceUtils.genErrorMsg(userParam, ResManager.loadKDString("人员信息已不存在，ID：",
                        "UserSaveServiceImpl_1", "bos-mservice-permission") + id);
            }
        }

        return userObj;
    }

    /**
     * 从数据库获取所有的用户，返回Map，其中Key为用户id，Value为用户DynamicObject
     * 
     * @param userIds
     *            用户ID
     */
    private Map<Long, DynamicObject> getUserFromDatabase(List<Long> userIds) {
        int userCount = userIds.size();
        Map<Long, DynamicObject> userObjMap = new HashMap<Long, DynamicObject>(userCount);
        // No ids means no query.
        if (userCount == 0) {
            return userObjMap;
        }

        final MainEntityType userType = EntityMetadataCache.getDataEntityType("bos_user");
        final DynamicObject[] dbUserArr = BusinessDataServiceHelper.load(userIds.toArray(new Long[userIds.size()]),
                userType);
        // Ids with no record are simply absent from the map; getUserDynamicObject reports them
        // later.
        if (dbUserArr != null) {
            for (DynamicObject dbUser : dbUserArr) {
                // Converted to long so the keys match the Long ids used in getUserDynamicObject.
                userObjMap.put((long) dbUser.getLong("id"), dbUser);
            }
        }
        return userObjMap;
    }

    /**
     * 通用入参
     */
    private static class UserObjParam {

        // 当前日期，零点时间
        private final Date today;

        // 当前日期
        private final Date currentDate;

        // 结束日期
        private final Date endDate;

        // 当前操作人
        private final String userId;

        /**
         * Maps a department number to its bos_org object for the current batch.
         */
        private Map<String, DynamicObject> orgNumberMap;

        /**
         * Maps a user number to its bos_user object for the current batch.
         */
        private Map<String, DynamicObject> userNumberMap;

        /**
         * All values are captured at construction; the operator comes from the current
         * RequestContext.
         */
        public UserObjParam() {
            this.today = Utils.getDate(0);
            this.currentDate = Calendar.getInstance().getTime();
            this.endDate = Utils.getEndDate();
            this.userId = RequestContext.get().getUserId();

            this.orgNumberMap = new HashMap<String, DynamicObject>();
            this.userNumberMap = new HashMap<String, DynamicObject>();
        }

        public Date getToday() {
            return this.today;
        }

        public Date getCurrentDate() {
            return currentDate;
        }

        public Date getEndDate() {
            return endDate;
        }

        public String getUserId() {
            return userId;
        }

        public Map<String, DynamicObject> getOrgNumberMap() {
            return orgNumberMap;
        }

        public Map<String, DynamicObject> getUserNumberMap() {
            return userNumberMap;
        }

        public void setUserNumberMap(Map<String, DynamicObject> userNumberMap) {
            this.userNumberMap = userNumberMap;
        }

    }

}
