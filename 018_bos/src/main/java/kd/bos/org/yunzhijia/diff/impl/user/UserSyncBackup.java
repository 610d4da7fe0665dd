/*
 * Writes backup records of users into bos_yzj_user, either from yunzhijia user maps or from
 * current-system users loaded by id or filter. Each record gets a freshly generated id, the task
 * id, a backup type and a job entry list. An entry's department is looked up in the org backup id
 * map for the same task and type. Its superior is looked up among the backup ids of users written
 * in the same call, or, for yunzhijia data, users already backed up for the task. The org map is
 * read once before any record is built, so org backups must be saved before users; a missing org
 * leaves the department empty.
 */
package kd.bos.org.yunzhijia.diff.impl.user;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncImplUtils;
import kd.bos.org.yunzhijia.model.UserDeptPos;
import kd.bos.org.yunzhijia.model.UserJobPropertyEnum;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.yzj.model.YzjConfig;

/**
 * 人员信息备份（bos_yzj_user）：云之家人员备份为 cloud-hub，当前系统人员备份为 before / after。
 * 任职分录的部门指向同一任务、同一备份类型的组织备份（bos_yzj_org）。
 */
public class UserSyncBackup {

    private static final Log log = LogFactory.getLog(UserSyncBackup.class);

    /**
     * Backup type for records built from yunzhijia data; it also scopes the duplicate check and
     * the org lookup in saveYzjData.
     */
    private static final String BACKUP_YZJ = "cloud-hub";

    /**
     * 保存云之家人员备份数据
     */
    @SuppressWarnings("unchecked")
    public static boolean saveYzjData(long taskId, Map<String, Object> yzjData, YzjConfig yzjConfig) {
        // Passes on the list stored under "yzj_user"; a value there that is not a List throws
        // ClassCastException at this cast.
        return saveYzjData(taskId, (List<Map<String, Object>>) yzjData.get("yzj_user"), yzjConfig);
    }

    /**
     * 保存云之家人员备份数据（同一任务中已备份的云之家人员不再重复备份）
     */
    public static boolean saveYzjData(long taskId, List<Map<String, Object>> yzjUserList, YzjConfig yzjConfig) {
        if (Utils.isListEmpty(yzjUserList)) {
            return true;
        }
        log.debug("开始备份云之家人员数据");
        // Maps open id to backup id for yunzhijia users already backed up in this task; users
        // found here are skipped, and the map later also serves superior lookups.
        Map<String, Long> backupIdMap = getBackupUserIdMap(taskId);
        Map<String, Long> orgIdMap = YzjSyncImplUtils.getBackupOrgIdMap(taskId, BACKUP_YZJ);
        List<Map<String, Object>> newUserList = new ArrayList<>(yzjUserList.size());
        for (Map<String, Object> yzjUser : yzjUserList) {
            String openId = String.valueOf(yzjUser.get("openId"));
            if (!backupIdMap.containsKey(openId)) {
                newUserList.add(yzjUser);
            }
        }
        if (newUserList.isEmpty()) {
            return true;
        }
        // Ids for all new users are reserved and put into backupIdMap before any record is built,
        // so a superior who is new in the same batch already resolves to a backup id. Example:
        // users A and B are new and B reports to A; A gets ids[0], and B's entry points at ids[0].
        long[] ids = ORM.create().genLongIds("bos_user", newUserList.size());
        int idIndex = 0;
        for (Map<String, Object> yzjUser : newUserList) {
            backupIdMap.put(String.valueOf(yzjUser.get("openId")), ids[idIndex++]);
        }

        String userId = RequestContext.get().getUserId();
        Date time = new Date();
        String eid = yzjConfig == null ? null : yzjConfig.getEid();
        DynamicObject[] backupArr = new DynamicObject[newUserList.size()];
        int index = 0;
        for (Map<String, Object> yzjUser : newUserList) {
            String openId = String.valueOf(yzjUser.get("openId"));
            DynamicObject backupObj = BusinessDataServiceHelper.newDynamicObject("bos_yzj_user");
            backupObj.set("id", backupIdMap.get(openId));
            backupObj.set("task", taskId);
            backupObj.set("backuptype", BACKUP_YZJ);
            backupObj.set("name", yzjUser.get("name"));
            backupObj.set("truename", yzjUser.get("name"));
            backupObj.set("number", yzjUser.get("jobNo"));
            backupObj.set("phone", yzjUser.get("phone"));
            backupObj.set("email", yzjUser.get("email"));
            backupObj.set("useropenid", openId);
            backupObj.set("fuid", yzjUser.get("uid"));
            // 云之家人员为职员
            backupObj.set("usertype", "1");
            backupObj.set("gender", yzjUser.get("gender"));
            backupObj.set("picturefield", yzjUser.get("photoUrl"));
            backupObj.set("eid", eid);
            backupObj.set("tid", eid);
            // 云之家状态：1 正常，其余为禁用
            backupObj.set("enable", "1".equals(String.valueOf(yzjUser.get("status"))) ? "1" : "0");
            backupObj.set("creator", userId);
            backupObj.set("createtime", time);

            DynamicObjectCollection postCol = backupObj.getDynamicObjectCollection("entryentity");
            // Main jobs go in first, so their seq numbers come before the part-time jobs'.
            addPosts(postCol, yzjUser.get(UserJobPropertyEnum.MAIN_JOB.getKey()), orgIdMap, backupIdMap);
            addPosts(postCol, yzjUser.get(UserJobPropertyEnum.PART_JOB.getKey()), orgIdMap, backupIdMap);
            backupArr[index++] = backupObj;
        }
        SaveServiceHelper.save(backupArr);
        return true;
    }

    /**
     * Appends one entry per UserDeptPos in jobs, continuing seq after any entries already present:
     * with two main jobs added, the first part-time job gets seq 3. A jobs value that is null or
     * not a List adds nothing.
     */
    @SuppressWarnings("unchecked")
    private static void addPosts(DynamicObjectCollection postCol, Object jobs, Map<String, Long> orgIdMap,
        Map<String, Long> backupIdMap) {
        if (!(jobs instanceof List)) {
            return;
        }
        int seq = postCol.size() + 1;
        for (UserDeptPos job : (List<UserDeptPos>) jobs) {
            DynamicObject post = new DynamicObject(postCol.getDynamicObjectType());
                postCol.add(post);
            post.set("seq", seq++);
            // A yunzhijia org id with no org backup in this task leaves dpt null.
            post.set("dpt", orgIdMap.get(job.getYzjOrgId()));
            post.set("position", job.getJobTitle());
            post.set("isincharge", job.isInCharge());
            post.set("ispartjob", job.isPartJob());
            List<Map<String, String>> superiorList = job.getSuperiorList();
            if (Utils.isListNotEmpty(superiorList)) {
                // Only the first superior map is read. Each of its keys is an open id, and each
                // key overwrites superior, so the entry keeps the last key in iteration order, or
                // null if that open id has no backup.
                for (String superiorOpenId : superiorList.get(0).keySet()) {
                    post.set("superior", backupIdMap.get(superiorOpenId));
                }
            }
        }
    }

    /**
     * Reads the existing yunzhijia-type backups of the task into a map from open id to backup id;
     * the returned HashMap is mutable, and saveYzjData adds the new ids to it.
     */
    private static Map<String, Long> getBackupUserIdMap(long taskId) {
        QFilter taskFilter = new QFilter("task", "=", taskId);
        QFilter typeFilter = new QFilter("backuptype", "=", BACKUP_YZJ);
        DynamicObjectCollection userCol = kd.bos.servicehelper.QueryServiceHelper.query("bos_yzj_user",
            "id,useropenid", new QFilter[] {taskFilter, typeFilter});
        Map<String, Long> idMap = new HashMap<>(userCol.size());
        for (DynamicObject user : userCol) {
            idMap.put(user.getString("useropenid"), user.getLong("id"));
        }
        return idMap;
    }

    /**
     * 根据人员id列表获取当前系统人员信息，并保存（先删除同一任务、同一类型中这些人员的旧备份）
     */
    public static boolean saveErpDataById(long taskId, String syncBackupType, List<Long> userIds) {
        if (Utils.isListEmpty(userIds)) {
            return true;
        }
        // The old backups of these users for this task and type are deleted first, so a repeat
        // backup replaces them rather than adding a second record per user.
        QFilter taskFilter = new QFilter("task", "=", taskId);
        QFilter typeFilter = new QFilter("backuptype", "=", syncBackupType);
        // The delete matches the backup's user field, which saveErpDataByFilter fills with the
        // source user id.
        QFilter idFilter = new QFilter("user", "in", userIds);
        DeleteServiceHelper.delete("bos_yzj_user", new QFilter[] {taskFilter, typeFilter, idFilter});
        return saveErpDataByFilter(taskId, syncBackupType, new QFilter("id", "in", userIds));
    }

    /**
     * 根据查询过滤器，获取当前系统人员信息，并保存
     */
    public static boolean saveErpDataByFilter(long taskId, String syncBackupType, QFilter otherFilter) {
        QFilter[] filters = otherFilter == null ? null : new QFilter[] {otherFilter};
        DynamicObject[] userArr = BusinessDataServiceHelper.load("bos_user",
            "id,number,name,truename,phone,email,useropenid,fuid,usertype,gender,birthday,picturefield,eid,tid,enable,"
                + "entryentity.dpt,entryentity.position,entryentity.isincharge,entryentity.ispartjob,entryentity.superior",
            filters);
        if (userArr == null || userArr.length == 0) {
            log.debug("无人员信息");
            return true;
        }
        // Called with an extra "org" argument, and read below with the department's id as text
        // (dpt.getString("id")) as the key.
        Map<String, Long> orgIdMap = YzjSyncImplUtils.getBackupOrgIdMap(taskId, syncBackupType, "org");
        long[] ids = ORM.create().genLongIds("bos_user", userArr.length);
        // Maps each source user id to its new backup id, built before the records so that
        // superiors can be translated. Example: loading users 11 and 12 with ids [900, 901], where
        // 12's superior is 11, gives 12's entry the superior 900; a superior outside the loaded
        // set gives null.
        Map<Long, Long> userIdMap = new HashMap<>(userArr.length);
        for (int i = 0; i < userArr.length; i++) {
            userIdMap.put(userArr[i].getLong("id"), ids[i]);
        }
        String userId = RequestContext.get().getUserId();
        Date time = new Date();
        DynamicObject[] backupArr = new DynamicObject[userArr.length];
        int index = 0;
        for (DynamicObject user : userArr) {
            DynamicObject backupObj = BusinessDataServiceHelper.newDynamicObject("bos_yzj_user");
            for (String field : new String[] {"number", "name", "truename", "phone", "email", "useropenid", "fuid",
                "gender", "birthday", "picturefield", "eid", "tid", "enable", "usertype"}) {
                backupObj.set(field, user.get(field));
            }
            backupObj.set("id", userIdMap.get(user.getLong("id")));
            backupObj.set("task", taskId);
            backupObj.set("backuptype", syncBackupType);
            backupObj.set("user", user.getLong("id"));
            backupObj.set("creator", userId);
            backupObj.set("createtime", time);
            DynamicObjectCollection postCol = backupObj.getDynamicObjectCollection("entryentity");
            int seq = 1;
            for (DynamicObject erpPost : user.getDynamicObjectCollection("entryentity")) {
                DynamicObject post = new DynamicObject(postCol.getDynamicObjectType());
                postCol.add(post);
                post.set("seq", seq++);
                DynamicObject dpt = erpPost.getDynamicObject("dpt");
                post.set("dpt", dpt == null ? null : orgIdMap.get(dpt.getString("id")));
                // The position is stored as its toString text, or null when unset.
                post.set("position", erpPost.get("position") == null ? null : erpPost.get("position").toString());
                post.set("isincharge", erpPost.get("isincharge"));
                post.set("ispartjob", erpPost.get("ispartjob"));
                DynamicObject superior = erpPost.getDynamicObject("superior");
                post.set("superior", superior == null ? null : userIdMap.get(superior.getLong("id")));
            }
            backupArr[index++] = backupObj;
        }
        SaveServiceHelper.save(backupArr);
        return true;
    }

}
