/*
 * Tracks two business-role ids per user in CacheMrg: the currently selected role and the default
 * role. The default role is also persisted as a row of perm_userdefbizrole. getSelBizRole serves
 * the cached selection only while bizRoleStillAssign confirms the user still holds that enabled
 * role in perm_userbizrole. Otherwise it falls back to getDefSelBizRole and caches that result, or
 * caches the PERM_DATA_LOADED marker when nothing is found. getDefSelBizRole checks the cached
 * default the same way and deletes the stored row of a stale default. It then tries the remaining
 * stored default row and finally the lowest role id assigned to the user.
 */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class UserBizRoleCache {
    private static final String PERM_USERDEFBIZROLE_ENTITY = "perm_userdefbizrole";
    private static final String BIZROLE = "bizrole";
	/**
	 * Writes nothing when the user id is null or 0 or the role id is null. Otherwise the role id's
	 * decimal string is stored.
	 */
	public static void setSelBizRole(Long pUserId,Long pBizRoleId){
	    if(pUserId != null && pUserId.longValue() != 0L && pBizRoleId != null){
	        String cacheType = CacheMrg.getType4UserBizRoleSel();
	        CacheMrg.putCache(cacheType, pUserId.toString(), pBizRoleId.toString());
	    }
	}
	
	public static String getSelBizRole(Long pUserId){
	    if(null != pUserId && pUserId.longValue() != 0L){
	        String cacheType = CacheMrg.getType4UserBizRoleSel();
	        String cache = CacheMrg.getCache(cacheType, pUserId.toString());
	        if (!StringUtils.isEmpty(cache)) {
	        	// The marker means an earlier lookup found no role, so "" is returned without
	        	// querying again.
	        	if ("PERM_DATA_LOADED".equals(cache)) {//标识下，没有默认业务角色
	        		return "";
	        	}
	        	// A cached role the user no longer holds, or one that is disabled, falls through
	        	// to a fresh computation.
	        	if (bizRoleStillAssign(pUserId, Long.valueOf(cache))) {
	        		return cache;
	        	}
	        }
	        
	        cache = getDefSelBizRole(pUserId);
	        // An empty result is cached as the marker, so later calls return "" until
	        // setSelBizRole stores a real id.
	        if (StringUtils.isNotEmpty(cache)) {
	        	CacheMrg.putCache(cacheType, pUserId.toString(), cache);
	        } else {
	        	CacheMrg.putCache(cacheType, pUserId.toString(), "PERM_DATA_LOADED");
	        }
	        return cache;
	    }
	    return "";
	}
	
	public static void setUserDefBizRole(Long pUserId,Long pBizRoleId){
	    if(pUserId != null && pUserId.longValue() != 0L && pBizRoleId != null){
	        String cacheType = CacheMrg.getType4UserBizRoleDef();
	        // The cache is updated first. All of the user's perm_userdefbizrole rows are then
	        // deleted and one new row is saved, leaving a single default row for the user.
	        CacheMrg.putCache(cacheType, pUserId.toString(), pBizRoleId.toString());
	        
	        QFilter[] qFilters = {new QFilter("user", "=", pUserId)};
            DeleteServiceHelper.delete(PERM_USERDEFBIZROLE_ENTITY, qFilters);
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(PERM_USERDEFBIZROLE_ENTITY);
            dynamicObject.set("user", pUserId);
            dynamicObject.set(BIZROLE,pBizRoleId);
            SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
	    }
	}

	
	private static boolean bizRoleStillAssign (Long pUserId, Long pBizRoleId) {
		QFilter userFilter = new QFilter("user", "=", pUserId);
		QFilter bizRoleFilter = new QFilter(BIZROLE, "=", pBizRoleId);
        QFilter enableFilter = new QFilter("bizrole.enable", "=", "1");

        QFilter[] filters = { userFilter, bizRoleFilter, enableFilter };
        // True when any row matches the user, the role and the enabled flag "1".
        DynamicObject userBizRoleObj = BusinessDataServiceHelper.loadSingleFromCache("perm_userbizrole", filters);
        return (userBizRoleObj!=null);
	}
	
	
    public static String getDefSelBizRole(Long pUserId) {
	    if(null != pUserId && pUserId.longValue() != 0L){
	        String cacheType = CacheMrg.getType4UserBizRoleDef();
	        String cache= CacheMrg.getCache(cacheType,pUserId.toString());
	        if (!StringUtils.isEmpty(cache)) {
	            if (bizRoleStillAssign(pUserId, Long.valueOf(cache))) {//验证是否正常分配
	            	return cache;
	            }
	            // 重置业务角色
	            setSelBizRole(pUserId, null);//当前
                setUserDefBizRole(pUserId, null);
                
                QFilter userFilter = new QFilter("user", "=", pUserId);
                // Removes the persisted default row that still points at the stale role id.
                QFilter bizRoleFilter = new QFilter(BIZROLE, "=", Long.valueOf(cache));
                QFilter[] qFilters = {userFilter, bizRoleFilter};
                DeleteServiceHelper.delete(PERM_USERDEFBIZROLE_ENTITY, qFilters);
	        }
            
            // Returns "" when the user has no stored row. A stored role is re-saved through
            // setUserDefBizRole, which refreshes the cache, only if it is still assigned and
            // enabled.
            String defBizRole = getDefBizRoleFromDB(pUserId);
            if (!defBizRole.equals("") && bizRoleStillAssign(pUserId, Long.valueOf(defBizRole))) {
            	setUserDefBizRole(pUserId,Long.valueOf(defBizRole));
            	return defBizRole;
            }
            
            List<Long> userBizRoleIds = getUserBizRoles(pUserId);
            if (CollectionUtils.isEmpty(userBizRoleIds)) {
            	return "";
            }

            // The last fallback is the smallest assigned role id, since getUserBizRoles sorts in
            // ascending order. For example, roles 305, 12 and 88 give "12". This value is not
            // written to the default cache or table.
            return userBizRoleIds.get(0).toString();
	    }
	    return "";
	}
	
	public static List<Long> getUserBizRoles(Long pUserId ){
	    List<Long> result = new ArrayList<Long>(10);
	    Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("perm_userbizrole", "bizrole", new QFilter[]{new QFilter("user","=",pUserId)});
        Collection<DynamicObject> values = loadFromCache.values();
	    for (DynamicObject dObj : values) {
	    	Long bizRoleId =dObj.getLong("bizrole.id");
	    	result.add(bizRoleId);
	    }
	    // loadFromCache returns a map whose value order is not defined, so the ids are sorted to
	    // keep the fallback choice stable.
	    Collections.sort(result);
	    return result;
	}
	
	private static String getDefBizRoleFromDB(Long pUserId) {
	    QFilter[] filters = {new QFilter("user", "=", pUserId)};
	    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(PERM_USERDEFBIZROLE_ENTITY, filters);
	    if (null != dynamicObject) {
	        // Expects the row to reference a role, because toString is called on the cast Long.
	        Long bizRoleId = (Long )dynamicObject.get("bizrole.id");
	        return bizRoleId.toString();
	    }
	    return "";
	}
}
