/*
 * Flags users whose login organization may have lost permission, and later moves those users to an
 * organization they may still use. Callers mark user ids in a CacheMrg map under the "may change
 * login org" type, with the value "1" for pending. A background task reads that map. It marks each
 * user "0" while that user is being processed, and then calls resetHasPermLoginOrg. That method
 * picks a replacement organization and rewrites the orgId of the user's sessions and the stored
 * default organization where these are no longer allowed.
 */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.session.SessionManager;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * 用户登录组织维护：标识可能需要变更登录组织的用户，并在其登录组织失去权限时重新选定登录组织。
 */
public class UserHasPermOrgCache {
    private static final Log logger = LogFactory.getLog(UserHasPermOrgCache.class);

    /**
     * 清除用户的默认登录组织以便重算
     * @param userId
     * @deprecated 改用方法 {@link #clearUserLoginOrgs(Long)}
     */
    @Deprecated
    public static void clearUserLoginDefaultOrgs(Long userId) {
        // Delegates unchanged, so the deprecated entry point behaves exactly like the newer one.
        clearUserLoginOrgs(userId);
    }
    
    /**
     * 清除用户的默认登录组织以便重算
     * @param userIds
     * @deprecated 改用方法 {@link #clearUserLoginOrgs(Collection)}
     */
    @Deprecated
    public static void clearUserLoginDefaultOrgs(List<Long> userIds) {
        clearUserLoginOrgs(userIds);
    }
    
    /**
     * 清除用户的默认登录组织以便重算<br>
     * 标识用户可能要改变登录组织，线程延迟判断是否有变化
     * @param userId
     */
    public static void clearUserLoginOrgs(Long userId) {
        // A null or zero id is dropped silently, so no cache entry is written for it.
        if (userId == null || userId == 0) {
            return;
        }
        List<Long> userIds = new ArrayList();
        userIds.add(userId);
        clearUserLoginOrgs(userIds);
    }
    
    /**
     * 清除用户的默认登录组织以便重算<br>
     * 标识用户可能要改变登录组织，线程延迟判断是否有变化
     * 
     * @param userIds
     */
    public static void clearUserLoginOrgs(Collection<Long> userIds) {
        // Only flags the users: the actual recalculation happens later, in the task started by
        // startChangeLoginOrgThread or through processChangeLoginOrg.
        markUserMayChangeLoginOrg(userIds);
    }
    
    /**
     * 标识用户可能需要更改相应的登录组织，让线程延迟计算
     * 
     * @param userIds
     */
    public static void markUserMayChangeLoginOrg(Collection<Long> userIds) {
        // An empty or null collection returns before any cache write.
        if (CollectionUtils.isEmpty(userIds)) {
            return;
        }
        Map<String, String> map = new HashMap(8);
        for (Long userId : userIds) {
            // Every flagged user gets "1" (pending); "0" is written only by processChangeLoginOrg
            // while it works, so re-marking a user overwrites an in-progress marker with "1".
            map.put(String.valueOf(userId), "1");
        }
        CacheMrg.putCache(CacheMrg.getType4UserMayChangeLoginOrg(), map);
    }
    
    /**
     * 启动用户改变登录组织线程
     */
    public static void startChangeLoginOrgThread() {
        // The task ends up calling RequestContext.get() inside resetHasPermLoginOrg, so it is
        // submitted together with the caller's request context.
        ThreadPools.executeOnceIncludeRequestContext("UserHasPermOrgCache_changeLoginOrgThread", new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = CacheMrg.getCache(CacheMrg.getType4UserMayChangeLoginOrg());
                Set<Long> allLoginUserIds = PermCommonUtil.getAllLoginUserIds();
                // 先处理已登录用户
                for (Iterator<Entry<String, String>> iterator = map.entrySet().iterator(); iterator.hasNext();) {
                    Entry<String, String> entry = iterator.next();
                    String strUserId = entry.getKey();
                    if (StringUtils.isEmpty(strUserId)) {
                        continue;
                    }
                    Long userId = Long.valueOf(strUserId);
                    // Logged-in users go first. Removing their entry from the map stops the second
                    // loop, which walks the same map, from handling them again.
                    if (allLoginUserIds.contains(userId)) {
                        allLoginUserIds.remove(userId);
                        iterator.remove();
                        String processStatus = entry.getValue();
                        if (processStatus.equals("0")) {
                            // 0 表示正在处理，跳过
                            continue;
                        }
                        // The processStatus passed here is non-empty, so the overload does not
                        // re-read the cache and goes straight to the reset.
                        processChangeLoginOrg(strUserId, processStatus);
                    }
                }
                // 再处理其余未登录用户
                for (Iterator<Entry<String, String>> iterator = map.entrySet().iterator(); iterator.hasNext();) {
                    Entry<String, String> entry = iterator.next();
                    String strUserId = entry.getKey();
                    if (StringUtils.isEmpty(strUserId)) {
                        continue;
                    }
                    String processStatus = entry.getValue();
                    if (processStatus.equals("0")) {
                        continue;
                    }
                    processChangeLoginOrg(strUserId, processStatus);
                }
            }
        });
    }
    
    /**
     * 处理目标用户改变登录组织，如果原登录组织不能访问了
     * 
     * @param strUserId
     * @return - null没改变， 否则返回新的orgId
     */
    public static Long processChangeLoginOrg(String strUserId, String processStatus) {
        if (StringUtils.isEmpty(strUserId)) {
            return null;
        }
        // With no status given, the current cache value decides. For example, a missing entry or
        // "0" returns null without touching sessions, and "1" proceeds.
        if (StringUtils.isEmpty(processStatus)) {
            Map<String, String> map = CacheMrg.getCache(CacheMrg.getType4UserMayChangeLoginOrg());
            if (CollectionUtils.isEmpty(map)) {
                return null;
            }
            processStatus = map.get(strUserId);
            if (StringUtils.isEmpty(processStatus) || "0".equals(processStatus)) { // 无待处理标识或正在处理
                return null;
            }
        }
        return processChangeLoginOrg(strUserId);
    }
    
    /**
     * 处理目标用户改变登录组织，如果原登录组织不能访问了
     *
     * @param strUserId
     * @return - null没改变， 否则返回新的orgId
     */
    public static Long processChangeLoginOrg(String strUserId) {
        String cacheType = CacheMrg.getType4UserMayChangeLoginOrg();
        // The "0" marker means in progress: both loops of the background task and the
        // cache-reading overload skip a user while it is set. It is removed once the reset
        // below finishes, whether it returns or throws.
        CacheMrg.putCache(cacheType, strUserId, "0"); // 标识正在处理
        
        try {
            Long userId = Long.valueOf(strUserId);
            // curLoginOrgId is null here, so the early "still allowed" check normally fails and a
            // new organization is always computed and applied to all of the user's sessions.
            return resetHasPermLoginOrg(userId, null, true);
        } finally {
            CacheMrg.clearCache(cacheType, strUserId); // 处理完成，清除标识
        }
    }
    
    /**
     * 处理用户登录组织有权限情况（不对拥有实际组织权限情况）
     * 
     * @param userId
     * @param curLoginOrgId
     * @return - null不用更改orgId，否则返回新的orgId
     */
    public static Long resetHasPermLoginOrg(long userId, Long curLoginOrgId) {
        // Only the current request's session is examined, not every session of the user.
        return resetHasPermLoginOrg(userId, curLoginOrgId, false);
    }
    
    /**
     * 处理用户登录组织有权限情况（不对拥有实际组织权限情况）
     * 
     * @param userId
     * @param curLoginOrgId
     * @return - null不用更改orgId，否则返回新的orgId
     */
    public static Long resetHasPermLoginOrg(long userId, Long curLoginOrgId, boolean needProcessAllSessionLoginOrg) {
        List<Long> userDepts = UserServiceHelper.getOrgsUserJoin(userId);
        if (userDepts == null) {
            userDepts = new ArrayList();
        }
        if (!CollectionUtils.isEmpty(userDepts)) {
            // Both the joined organizations and the permitted organizations are narrowed with the
            // same duty filter "15", so the later comparisons use like-for-like lists.
            userDepts = OrgUnitServiceHelper.filterOrgDuty(userDepts, "15");
        }
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getUserHasPermOrgs(userId);
        List<Long> hasPermOrgIds;
        if (hasPermOrgResult.hasAllOrgPerm()) {
            // With all-organization permission, every organization of duty "15" counts as
            // permitted.
            hasPermOrgIds = OrgUnitServiceHelper.getAllOrg("15");
        }
        else {
            hasPermOrgIds = hasPermOrgResult.getHasPermOrgs();
            hasPermOrgIds = OrgUnitServiceHelper.filterOrgDuty(hasPermOrgIds, "15");
        }
        // Returns null when the given login organization is either one the user belongs to or one
        // the user has permission on.
        if (userDepts.contains(curLoginOrgId) || hasPermOrgIds.contains(curLoginOrgId)) {
            return null;
        }
        // 优先取用户所属部门中有权限的部门，没有再取有权限的组织，最后取用户所属的无权限部门
        // 均取ID最小的组织
        List<Long> userHasPermDepts = new ArrayList(userDepts);
        // Example: joined [30,10,50] and permitted [50,70,30] give userHasPermDepts [30,50], so
        // newOrgId is 30. With no overlap it would be 50, the smallest permitted id. With no
        // permitted ids it would be 10, and with both lists empty it stays 0.
        userHasPermDepts.retainAll(hasPermOrgIds);
        List<Long> userHasNoPermDepts = new ArrayList(userDepts);
        userHasNoPermDepts.removeAll(userHasPermDepts);
        Long newOrgId = 0L;
        if (!CollectionUtils.isEmpty(userHasPermDepts)) {
            newOrgId = Collections.min(userHasPermDepts);
        }
        else if (!CollectionUtils.isEmpty(hasPermOrgIds)) {
            newOrgId = Collections.min(hasPermOrgIds);
        }
        else if (!CollectionUtils.isEmpty(userHasNoPermDepts)) {
            newOrgId = Collections.min(userHasNoPermDepts);
        }

        // 需要处理全部会话时遍历该用户所有登录会话，否则只处理当前会话
        Set<String> sessionIdsForUpdateOrg = new HashSet();
        String accountId = RequestContext.get().getAccountId();
        // This is the organization of the current request context, which belongs to whoever is
        // calling and is not necessarily the userId being processed.
        long curUserLoginOrgId =RequestContext.get().getOrgId();
        if (needProcessAllSessionLoginOrg) {
            Map<String, String> sessionOrgByUserId =
                SessionManager.getSessionOrgByUserId(accountId, String.valueOf(userId));
            for (Entry<String, String> sessinoOrgMapEntry : sessionOrgByUserId.entrySet()) {
                String sessionId = sessinoOrgMapEntry.getKey();
                String strLoginOrgId = sessinoOrgMapEntry.getValue();
                if (StringUtils.isEmpty(strLoginOrgId)) {
                    continue;
                }
                Long loginOrgId = Long.valueOf(strLoginOrgId);
                // Sessions whose organization is still joined or permitted keep it. Sessions with
                // an empty orgId are left as they are.
                if (hasPermOrgIds.contains(loginOrgId) || userDepts.contains(loginOrgId)) {
                    continue;
                }
                sessionIdsForUpdateOrg.add(sessionId);
            }

        }
        else if (!hasPermOrgIds.contains(curUserLoginOrgId) && !userDepts.contains(curUserLoginOrgId)) {
            sessionIdsForUpdateOrg.add(RequestContext.get().getGlobalSessionId());
        }
        for (String sessionId : sessionIdsForUpdateOrg) {
            // Every selected session gets the same newOrgId, which can be 0 when no candidate
            // organization exists.
            SessionManager.editSessionValue(sessionId, "orgId", String.valueOf(newOrgId));
        }

        Long defaultLoginOrgID = UserServiceHelper.getUserDefaultOrgID(userId);
        // The stored default organization is replaced only when it is neither joined nor
        // permitted, which is the same test applied to the sessions.
        if (!hasPermOrgIds.contains(defaultLoginOrgID) && !userDepts.contains(defaultLoginOrgID)) {
            UserServiceHelper.setUserDefaultOrg(userId, newOrgId);
        }
        // Once the early check has passed, a non-null value is returned even when no session or
        // default was changed.
        return newOrgId;
    }

}
