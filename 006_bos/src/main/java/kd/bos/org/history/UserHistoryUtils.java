/*
 * Keeps dated history of user records and of which user is in charge of which org. Saving history
 * for a batch of users first closes each user's open bos_user_history rows. It then copies the
 * current bos_user data into new rows that start today or tomorrow. Finally it compares the orgs
 * the new rows mark as in charge with the director rows valid today, and creates, deletes and
 * closes director and director-history rows to match. Deleting a user only closes its open history
 * rows. Org–user pairs pass between the steps as lists of single-entry maps keyed by org id.
 */
package kd.bos.org.history;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.base.utils.BaseBatchHandler;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;

/* 人员历史数据同步工具类 */
public class UserHistoryUtils {

    private static Log logger = LogFactory.getLog(UserHistoryUtils.class);
    
    /**
     * 保存人员更新历史
     * @param userIds
     */
    public static void saveUserHistory(List<Long> userIds) {
        // Defaults to asynchronous execution, so history may be written after the caller has
        // returned.
        saveUserHistory(userIds, true);
    }

    /**
     * 保存人员更新历史
     * @param userIds
     */
    public static void saveUserHistory(List<Long> userIds, boolean asynchronous) {
        // Null or empty lists stop here, so no task is queued and nothing is logged.
        if (CollectionUtils.isEmpty(userIds)) {
            return;
        }
        logger.info("保存人员更新历史：" + userIds.size());
        if (asynchronous) {
            // The request context goes along with the task because copyUserToHistory and
            // updateUserHistory read RequestContext.get() for the creator and modifier id.
            ThreadPools.executeOnceIncludeRequestContext("saveUserHistory", () -> {
                doSaveUserHistory(userIds);
            });
        } else {
            doSaveUserHistory(userIds);
        }
    }

    /**
     * 保存人员更新历史
     * @param userIds
     */
    private static void doSaveUserHistory(List<Long> userIds) {
        // Each batch runs the full sequence on its own: generating the rows closes and saves the
        // users' old open rows, then the new rows are saved, then director records are
        // synchronised. If the new rows fail to save, the old rows are already closed, the
        // director sync for that batch is skipped, and a KDBizException is thrown.
        BaseBatchHandler.handle(userIds, (batchList) -> {
            DynamicObject[] userHistoryArr = genUserHistoryObject(batchList);
            // An empty array means none of the batch's ids loaded as bos_user, so the batch is
            // skipped without touching director data.
            if (userHistoryArr == null || userHistoryArr.length == 0) {
                logger.info(batchList + "：人员历史数据生成失败");
                return;
            }
    
            try{
                SaveServiceHelper.save(userHistoryArr);
            }catch (Exception e){
                logger.info(batchList + "：人员历史数据保存失败：" + e.getMessage());
                throw new KDBizException(BaseMessage.getMessage("M00027", "bos_user_history"));
            }
            // Runs only after the new history rows have saved, and reads their in-memory
            // entryentity rows as the current charge data.
            saveUserChargeAndHistory(userHistoryArr, batchList);
        });
    }

    /**
     * If there are no old pairs, every current pair is inserted. If there are no current pairs,
     * every old pair is removed. Otherwise only the difference between the two is applied.
     */
    private static void saveUserChargeAndHistory(DynamicObject[] userHistoryArr, List<Long> userIds) {
        List<Map<Long, Long>> oldDirectorList = getOldDirector(userIds);
        List<Map<Long, Long>> directorList = getCurrentDirector(userHistoryArr);
        if (oldDirectorList.isEmpty()) {
            // 新增直接保存
            saveNewUserCharge(directorList);
        } else if (directorList.isEmpty()) {
            // 无负责人直接删除
            deleteUserCharge(oldDirectorList);
        } else {
            // 增加或更新
            addOrUpdateUserChangeHistory(directorList, oldDirectorList);
        }
    }

    /**
     * Cancels matching pairs out of both lists in place, so afterwards directorList holds only
     * pairs to insert and oldDirectorList only pairs to remove. Example: old [{10→1},{20→1}] and
     * current [{10→1},{30→1}] leave insert [{30→1}] and delete [{20→1}].
     */
    private static void addOrUpdateUserChangeHistory(List<Map<Long, Long>> directorList, List<Map<Long, Long>> oldDirectorList) {
        Iterator<Map<Long, Long>> oldItor = oldDirectorList.iterator();
        while(oldItor.hasNext()) {
            Map<Long, Long> oldMap = oldItor.next();
            // Every map built in this file has exactly one entry, so this loop runs once per old
            // map.
            for (Entry<Long, Long> entry : oldMap.entrySet()) {
                removeExistsUserChangeRecord(oldItor, entry, directorList);
            }
        }

        saveNewUserCharge(directorList);
        deleteUserCharge(oldDirectorList);
    }

    /**
     * Drops every current map equal to the old pair, duplicates included. It removes the old pair
     * only once through the caller's iterator, because a second remove on the same iterator would
     * throw IllegalStateException.
     */
    private static void removeExistsUserChangeRecord(Iterator<Map<Long, Long>> oldItor, Entry<Long, Long> entry, List<Map<Long, Long>> directorList) {
        long orgId = entry.getKey();
        long userId = entry.getValue();
        boolean oldRemoved = false;
        Iterator<Map<Long, Long>> itor = directorList.iterator();
        while (itor.hasNext()) {
            Map<Long, Long> map = itor.next();
            Long userIdObj = map.get(orgId);
            if (userIdObj == null) {
                continue;
            }

            // userIdObj is unboxed here, so this compares values, not Long references.
            if (userId == userIdObj) {
                if (! oldRemoved) {
                    oldRemoved = true;
                    oldItor.remove();
                }
                itor.remove();
            }
        }
    }

    /**
     * Returns the org–user pairs of this user's director rows whose start and end dates span
     * today. There is one map per row, so a user in charge of two orgs yields two maps.
     */
    private static List<Map<Long, Long>> getOldDirector(List<Long> userIds) {
        String selectFields = "id,user,org";
        Date today = Utils.getDate(0);
        QFilter startDateFilter = new QFilter("startdate", "<=", today);
        QFilter endDateFilter = new QFilter("enddate", ">=", today);
        QFilter userFilter = new QFilter("user", "in", userIds);

        QFilter[] filters = {userFilter, startDateFilter, endDateFilter};
        DynamicObjectCollection directorCol = QueryServiceHelper.query("bos_user_director", selectFields, filters);
        List<Map<Long, Long>> oldDirectorList = new ArrayList<Map<Long, Long>>();
        if (Utils.isListNotEmpty(directorCol)) {
            for (DynamicObject director : directorCol) {
                Map<Long, Long> orgUserMap = new HashMap<>(1);
                orgUserMap.put(director.getLong("org"), director.getLong("user"));
                oldDirectorList.add(orgUserMap);
            }    
        }
        return oldDirectorList;
    }

    private static List<Map<Long, Long>> getCurrentDirector(DynamicObject[] userHistoryArr) {
        List<Map<Long, Long>> directorList = new ArrayList<>();
        // A pair is taken from each entry row flagged isincharge that has a dpt; flagged entries
        // without a dpt are ignored.
        for (DynamicObject user : userHistoryArr) {
            DynamicObjectCollection dpEntity = user.getDynamicObjectCollection("entryentity");
            if (dpEntity == null) {
                continue;
            }
            for (DynamicObject dpObj : dpEntity) {
                if (dpObj.getBoolean("isincharge")) {
                    DynamicObject org = dpObj.getDynamicObject("dpt");
                    if (org == null) {
                        continue;
                    }
                    Map<Long, Long> orgUserMap = new HashMap<>(1);
                    // The key is the dpt object's id. The value is the history row's user field,
                    // which copyUserToHistory filled from the user's id.
                    orgUserMap.put(org.getLong("id"), user.getLong("user"));
                    directorList.add(orgUserMap);
                }

            }

        }
        return directorList;
    }

    /**
     * Writes for each pair a bos_user_director row and a matching bos_user_director_history row,
     * both flagged ischief and running from today to Utils.getEndDate().
     */
    private static void saveNewUserCharge(List<Map<Long, Long>> directorList) {
        if (Utils.isListEmpty(directorList)){
            return;
        } 

        Date today = Utils.getDate(0);
        Date endDate = Utils.getEndDate();

        int count = directorList.size();
        List<DynamicObject> newList =new ArrayList<DynamicObject>(count);
        List<DynamicObject> newHistoryList =new ArrayList<DynamicObject>(count);
        for (Map<Long, Long> orgUserMap : directorList) {
            // If a map were empty, both ids would stay 0.
            long orgId = 0;
            long userId = 0;
             
            for (Entry<Long, Long> entry : orgUserMap.entrySet()) {
                orgId = entry.getKey();
                userId = entry.getValue();
            }
            
            DynamicObject director =
                BusinessDataServiceHelper.newDynamicObject("bos_user_director");
            director.set("org", orgId);
            director.set("user", userId);
            director.set("ischief", Boolean.TRUE);
            director.set("startdate", today);
            director.set("enddate", endDate);
            newList.add(director);
            
            DynamicObject directorHistory = BusinessDataServiceHelper
                .newDynamicObject("bos_user_director_history");
            directorHistory.set("org", orgId);
            directorHistory.set("user", userId);
            directorHistory.set("ischief", Boolean.TRUE);
            directorHistory.set("startdate", today);
            directorHistory.set("enddate", endDate);
            newHistoryList.add(directorHistory);   
         
        }
        if (Utils.isListNotEmpty(newList)){
            // Director rows are saved before their history rows, in two separate save calls.
            SaveServiceHelper.save(newList.toArray(new DynamicObject[newList.size()]));
            SaveServiceHelper.save(newHistoryList.toArray(new DynamicObject[newHistoryList.size()]));
        }
    }

    /**
     * Builds (org = k AND user = v) OR … over all pairs, adds a test that the row's dates span
     * today, and deletes the director rows that match.
     */
    private static void deleteUserCharge(List<Map<Long, Long>> directorList) {
        if (Utils.isListEmpty(directorList)){
            return;
        } 

        Date today = Utils.getDate(0);

        QFilter startDateFilter = new QFilter("startdate", "<=", today);
        QFilter endDateFilter = new QFilter("enddate", ">=", today);
        QFilter timeFilter = startDateFilter.and(endDateFilter);
        
        QFilter filter = null;
        for (Map<Long, Long> orgUserMap : directorList) {
            for (Entry<Long, Long> entry : orgUserMap.entrySet()) {
                QFilter orgFilter = new QFilter("org", "=", entry.getKey());
                QFilter userFilter = new QFilter("user", "=", entry.getValue());
                orgFilter = orgFilter.and(userFilter);
                if (filter == null) {
                    filter = orgFilter;
                } else {
                    filter = filter.or(orgFilter);
                }
            }
        }

        QFilter[] filters = {filter, timeFilter};
        DeleteServiceHelper.delete("bos_user_director", filters);
        // The same filters are reused, so history rows are closed only for the pairs just deleted
        // and only if their own dates span today.
        updateUserChargeHistory(filters);
    }

    /**
     * Sets enddate to today on each loaded history row, pulls a future startdate back to today,
     * then saves every loaded row. Rows with no org or user are not changed and are left out of
     * the returned pairs.
     */
    private static List<Map<Long, Long>> updateUserChargeHistory(QFilter[] filters) {
        String selectFields = "id,org,user,startdate,enddate";
        DynamicObject[] userArr = BusinessDataServiceHelper.load("bos_user_director_history", selectFields, filters);
        if (userArr == null || userArr.length == 0){
            return new ArrayList<>(0);
        } 
        Date today = Utils.getDate(0);
        List<Map<Long, Long>> oldDirectorList = new ArrayList<>(userArr.length);
        for (DynamicObject userHistory : userArr) {
            DynamicObject org = userHistory.getDynamicObject("org");
            if (org == null) {
                continue;
            }
            DynamicObject user = userHistory.getDynamicObject("user");
            if (user == null) {
                continue;
            }

            Date startDate = userHistory.getDate("startdate");
            if (startDate != null && startDate.compareTo(today) > 0) {
                userHistory.set("startdate", today);
            }
            // 结束时间失效
            userHistory.set("enddate", today);
            Map<Long, Long> orgUserMap = new HashMap<>(1);
            orgUserMap.put(org.getLong("id"), user.getLong("id"));
            oldDirectorList.add(orgUserMap);
        }
        SaveServiceHelper.save(userArr);
        return oldDirectorList;
    }

    /**
     * 保存人员删除历史
     * @param userIds
     */
    public static void saveUserDeleteHistory(List<Long> userIds) {
        if (CollectionUtils.isEmpty(userIds)) {
            return;
        }
        logger.info("保存人员删除历史：" + userIds.size());
        // Unlike saveUserHistory, this always runs asynchronously and creates no new rows; it only
        // closes each user's open history.
        ThreadPools.executeOnceIncludeRequestContext("saveUserDeleteHistory", ()->
            BaseBatchHandler.handle(userIds, (batchList) -> {
                updateUserHistory(batchList, Utils.getDate(0));
            })
        );
    }

    /**
     * 生成需要保存的人员历史数据
     * @param userIds 人员的内码id
     * @return
     */
    public static DynamicObject[] genUserHistoryObject(List<Long> userIds) {
        if (Utils.isListEmpty(userIds)){
            return new DynamicObject[]{};
        }

        // The new object is used only to get the bos_user entity type for the load by id.
        DynamicObject userType = BusinessDataServiceHelper.newDynamicObject("bos_user");
        DynamicObject[] userArr = (DynamicObject[])BusinessDataServiceHelper.load(userIds.toArray(new Object[userIds.size()]), userType.getDataEntityType());
        // Ids that fail to load are absent from userArr, so the result can be shorter than
        // userIds.
        if (userArr == null || userArr.length == 0) {
            return new DynamicObject[]{};
        }

        return copyUserToHistory(userArr, userIds);
    }
    
    /**
     * 复制字段数据到历史表
     * @param userArr
     * @return
     */
    public static DynamicObject[] copyUserToHistory(DynamicObject[] userArr, List<Long> userIds) {
        // Old rows are closed and saved before the new rows are built, so this method writes to
        // the database even though it only returns the new rows, which the caller must save.
        Date today = Utils.getDate(0);
        Date nextDay = Utils.getDate(1);
        Date endDate = Utils.getEndDate();

        // 历史数据失效，并且有数据，新增开效
        List<Long> oldUserIds = updateUserHistory(userIds, today);

        Map<String, String> transKeyMap = new HashMap<>(1);
        // Maps the source id onto the history row's user field, so each history row points back to
        // its user.
        transKeyMap.put("id", "user");

        DynamicObject[] userHistoryArr = new DynamicObject[userArr.length];
        int index = 0;
        String curUserId = RequestContext.get().getUserId();
        Date curTime = Calendar.getInstance().getTime();
        for (DynamicObject user : userArr) {
            long userId = user.getLong("id");
            DynamicObject userHistory =
                BusinessDataServiceHelper.newDynamicObject("bos_user_history");

            DynamicObjectUtils.copy(user, userHistory, transKeyMap);

            // 设置创建人时间，修改人时间
            userHistory.set("creator", curUserId);
            userHistory.set("createtime", curTime);
            userHistory.set("modifier", curUserId);
            userHistory.set("modifytime", curTime);

            // The List holds boxed Longs and contains uses equals, so the long here matches by
            // value. A user with open history gets a row starting tomorrow, because the closed row
            // now ends today. Example: an open row from some past day to the end date is cut to
            // end today, and the new row runs from tomorrow; a user with no open row starts today.
            if (oldUserIds.contains(userId)) {
                // 历史数据失效，并且有数据，新增开效
                userHistory.set("startdate", nextDay);
            } else {
                userHistory.set("startdate", today);
            }
            userHistory.set("enddate", endDate);
            
            userHistoryArr[index++] = userHistory;
        }
        return userHistoryArr;
    }

    /**
     * @param userIds 人员id
     * @param today 当前日期
     * @return 更新过历史记录的用户
     */
    private static List<Long> updateUserHistory(List<Long> userIds, Date today) {
        String selectFields = "id,user,startdate,enddate,modifier,modifytime";
        QFilter userFilter = new QFilter("user", "in", userIds);

        // Matches rows that overlap today or tomorrow. Example: a row saved earlier today that
        // starts tomorrow is matched, then shifted to start and end today, leaving a one-day row.
        QFilter startDateFilter = new QFilter("startdate", "<=", Utils.getDate(1));
        QFilter endDateFilter = new QFilter("enddate", ">=", today);
        
        QFilter[] filters =new QFilter[]{userFilter, startDateFilter, endDateFilter};
        DynamicObject[] userArr = BusinessDataServiceHelper.load("bos_user_history", selectFields, filters);
        if (userArr == null || userArr.length == 0) {
            return new ArrayList<>(0);
        }

        List<Long> oldUserIds = new ArrayList<>(userArr.length);
        String curUserId = RequestContext.get().getUserId();
        Date curTime = Calendar.getInstance().getTime();
        for (DynamicObject userHistory : userArr) {
            // 设置修改人时间
            userHistory.set("modifier", curUserId);
            userHistory.set("modifytime", curTime);

            Date startDate = userHistory.getDate("startdate");
            if (startDate != null && startDate.compareTo(today) > 0) {
                userHistory.set("startdate", today);
            }
            // 结束时间失效
            userHistory.set("enddate", today);
            // A user with several matching rows appears more than once; the caller only tests
            // membership.
            oldUserIds.add(userHistory.getLong("user"));
        }
        // All changed rows are saved in one call before the list is returned.
        SaveServiceHelper.save(userArr);
        return oldUserIds;
    }

}
