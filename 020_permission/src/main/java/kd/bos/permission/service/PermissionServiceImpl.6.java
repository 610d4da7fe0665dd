package kd.bos.permission.service;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.lang.HZPinyin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.api.RoleInfo;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.RoleCache;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.cache.UserRoleCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.Bizpartner;
import kd.bos.permission.model.BizpartnerUser;
import kd.bos.permission.model.User;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;

/**
 * Implementation of the permission service.
 */
public class PermissionServiceImpl implements PermissionService {
    private static final Log logger = LogFactory.getLog(PermissionServiceImpl.class);

    @Deprecated
    public FieldControlRule getFieldRulesSum(long pUserId, String pEntityNum)
    {
        try(TraceSpan span = Tracer.create("Permission","getFieldRulesSum_deprecated")){
        	span.addTag("userId", String.valueOf(pUserId));
        	span.addTag("entityNum", pEntityNum);		
            // Passes an empty app id directly, skipping the app id normalization done by the
            // three-argument overload.
            return FieldPermission.getFieldRulesSum(pUserId, "", pEntityNum);
        }
    }

    public FieldControlRule getFieldRulesSum(long pUserId, String pAppId, String pEntityNum)
    {
        try(TraceSpan span = Tracer.create("Permission","getFieldRulesSum")){
        	span.addTag("userId", String.valueOf(pUserId));
        	span.addTag("appId", pAppId);
        	span.addTag("entityNum", pEntityNum);		
 
            // The incoming value may be an app number rather than an id. It is normalized first,
            // because the check-permission lookup below expects an id.
            pAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(pAppId);
            // Field rules resolve the app via getCheckPermAppId, while the data-permission methods
            // use getCheckPermAppId2.
            String checkPermAppId=PermCommonUtil.getCheckPermAppId(pAppId, pEntityNum);
            
            return FieldPermission.getFieldRulesSum(pUserId, checkPermAppId, pEntityNum);
        }
    }

    public QFilter getDataPermission(long pUserId, String pAppId, String pEntityNum) {
    	try(TraceSpan span = Tracer.create("Permission","getDataPermission_noorg")){
    		span.addTag("userId", String.valueOf(pUserId));
        	span.addTag("appId", String.valueOf(pAppId));
        	span.addTag("entityNum", pEntityNum);	
 
            pAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(pAppId);
            String checkPermAppId=PermCommonUtil.getCheckPermAppId2(pAppId, pEntityNum);
           
    		return DataPermission.getDataPerm(pUserId, checkPermAppId, pEntityNum);
    	}
	}
    
    /**
     * Same app resolution as the three-argument version but without a trace span, with the filter
     * restricted by orgIds.
     */
    public QFilter getDataPermission(long userId, String appId, String entityNum, List<Long> orgIds){
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        String checkPermAppId=PermCommonUtil.getCheckPermAppId2(appId, entityNum);
        
    	return DataPermission.getDataPerm(userId, checkPermAppId, entityNum, orgIds);
    }

    public QFilter getDataPermWithOrg(long userId, String appId, String entityNum,Map<String, Object> customParam) {
    	try(TraceSpan span = Tracer.create("Permission","getDataPermWithOrg")){
    		span.addTag("userId", String.valueOf(userId));
        	span.addTag("appId", appId);
        	span.addTag("entityNum", entityNum);	
 
            appId=PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
            String checkPermAppId=PermCommonUtil.getCheckPermAppId2(appId, entityNum);
            // Only an explicit FALSE builds a filter. TRUE, or a null result, returns null, so
            // callers must accept a null QFilter.
            Boolean checkBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(entityNum);
            if (Boolean.FALSE.equals(checkBaseDataCtrl)) {
                return DataPermission.getDataPermWithOrg(userId, checkPermAppId, entityNum, customParam);
            }
            return null;
    	}
	}
    
    public QFilter getDataPermWithOrg(long userId, String appId, String entityNum){
        // Passes an empty mutable map, so the four-argument version never receives a null
        // customParam from this path.
        Map<String, Object> customMap = new HashMap<String, Object>();
        return getDataPermWithOrg(userId, appId, entityNum, customMap);
    }

	public Set<Long> getAppUser(String appId) {
		Set<Long> userIds= FunctionPermission.getAppUser(appId);		
		return userIds;
	}

	public Set<String> getRolesByUser(Long userId) {
		return UserRoleCache.getRolesByUserId(userId);
	}

	public Map<Long,Set<String>> getOrgRolesByUser(Long userId) {
        try(TraceSpan span = Tracer.create("Permission","getOrgRolesByUser")){  
        	span.addTag("userId", String.valueOf(userId));
        	
        	return UserRoleCache.getOrgRoleAssignMap(userId);
        }
	}

	public RoleInfo getRoleInfos(String roleId) {
		return RoleCache.getRoleInfoById(roleId);
	}

	public boolean clearAllCache() {
		try {
			CacheMrg.clearAllCache();
			return true;
		} catch (Exception e) {
			// Failures are reported through the return value. Only the message is logged here, not
			// the stack trace.
			logger.error("PermissionServiceImpl-clearAllCache-清理权限缓存出错: " + e.getMessage());
		}
		return false;
	}
	
	/**
	 * Clears are done one by one, so an exception leaves every cache type after the failing one
	 * uncleared, and false is returned.
	 */
	private boolean clearUserRoleCache() {
		try {
			CacheMrg.clearCache(CacheMrg.getType4DataPerm());
			CacheMrg.clearCache(CacheMrg.getType4DataPermObj());
			CacheMrg.clearCache(CacheMrg.getType4DataRule());
			CacheMrg.clearCache(CacheMrg.getType4DataRuleObj());
			CacheMrg.clearCache(CacheMrg.getType4CustomDataRule());
			CacheMrg.clearCache(CacheMrg.getType4UserApp());
			CacheMrg.clearCache(CacheMrg.getType4UserMenu());
			CacheMrg.clearCache(CacheMrg.getType4User());
			CacheMrg.clearCache(CacheMrg.getType4UserRole());
			CacheMrg.clearCache(CacheMrg.getHasPermDimObjs());
			CacheMrg.clearCache(CacheMrg.getType4CommRoleFunPermService());
			return true;
		}
		catch (Exception e)
		{
			logger.error("PermissionServiceImpl-clearUserRoleCache-清理用户角色缓存出错: "+e.getMessage(),e);
		}
		return false;
	}

	public boolean clearAllUserAppCache() {
		try{
			// If clearing the user app cache throws, the menu cache is not cleared.
			UserAppCache.removeUserAppCache();
			UserMenuCache.removeUserMenuAllCache();
			return true;
		}
		catch (Exception e)
		{
			logger.error("PermissionServiceImpl-clearAllUserAppCache-清理权限缓存出错 ", e);
		}
		return false;
	}
	
	/**
	 * The input must be non-empty: an empty string makes substring throw. For example, "phone"
	 * becomes "Phone".
	 */
	private String upperFirstLetterCase(String str) {
		return str.substring(0, 1).toUpperCase() + str.substring(1);
	}
	
    /**
     * Copies each field declared on the runtime class itself (superclass fields are not scanned)
     * into the entity property of the same name, using its public no-arg getter "get" plus the
     * capitalized field name. Fields reachable only through an "is" getter, or with no getter, are
     * skipped. The name argument is not read.
     */
    public Boolean createObject(Object obj, String name, StringBuilder errorInfo, DynamicObject dynamicObject) {
		Field[] fields = obj.getClass().getDeclaredFields();
		Method[] mthds = obj.getClass().getMethods();
		ArrayList<String> mthdNames = new ArrayList<String>();
		for (Method mthd : mthds) {
			mthdNames.add(mthd.getName());
		}
		for (int i = 0; i < fields.length; i++) {
			try 
			{
					String curMethodName = "get" + upperFirstLetterCase(fields[i].getName());
					// getMethods lists public methods including inherited ones, so a getter
					// declared on a superclass still counts for a field declared on this class.
					if (mthdNames.contains(curMethodName)) {
						Object value = obj.getClass().getMethod(curMethodName)
								.invoke(obj);
						// Null getter results are not written, so the entity keeps its default for
						// that property.
						if (value != null) {
						    try {
    							// A property missing from the entity is only logged and copying
    							// continues. Any other failure stops the loop with false, leaving
    							// the fields copied so far already set on dynamicObject.
    							dynamicObject.set(fields[i].getName(), value);
						    }catch(ORMDesignException e) {
						        //实体上没有的属性只记录日志，不中断
						        logger.error(getErrorMessage(), e);
						    }
						}
					}
			} catch (Exception e) {
			    String errorMsg = ResManager.loadKDString("获取类中属性名失败或获取类中方法名失败, 当前Field为：", "PermissionServiceImpl_6", "bos-mservice-permission", new Object[0])+ fields[i];
                logger.error(errorMsg, e);
				errorInfo.append(errorMsg);
				return false;
			}
		}
		return true;
	}
    
    /**
     * Same copy rules as createObject, except that a null errorInfo returns false before anything
     * is read.
     */
    private Boolean modifyObject(Object obj, String entityNum,
            StringBuilder errorInfo, DynamicObject dynamicObject) {
        if(errorInfo == null)
            return false;
        Field[] fields = obj.getClass().getDeclaredFields();
        Method[] mthds = obj.getClass().getMethods();
        ArrayList<String> mthdNames = new ArrayList<String>();
        for (Method mthd : mthds) {
            mthdNames.add(mthd.getName());
        }
        for (int i = 0; i < fields.length; i++) {
            try {
                String curMethodName = "get"
                        + upperFirstLetterCase(fields[i].getName());
                if (mthdNames.contains(curMethodName)) {
                    Object value = obj.getClass().getMethod(curMethodName)
                            .invoke(obj);
                    if (value != null) {
                        try {
                            dynamicObject.set(fields[i].getName(), value);
                        }catch(ORMDesignException e) {
                            //实体上没有的属性只记录日志，不中断
                            logger.error(getErrorMessage(), e);
                        }
                    }
                }
            } catch (Exception e) {
                String errorMsg = ResManager.loadKDString("获取类中属性名失败或获取类中方法名失败, 当前Field为：", "PermissionServiceImpl_6", "bos-mservice-permission", new Object[0])+ fields[i];
                logger.error(errorMsg, e);
                errorInfo.append(errorMsg);
                return false;
            }
        }
        return true;
    }
		
    /**
     * 创建用户
     * @param user 用户对象，phone、name、usertype不能为空
     * @param errorInfo 如果创建用户出错，提供相应的错误信息
     * @return 是否创建成功。true表示创建成功，false表示创建失败
     */
    public boolean createUser(User user,StringBuilder errorInfo) {       
        // Every exception below, including the ones rethrown from the pinyin and license steps,
        // ends in the outer catch, so callers only ever see false plus a log entry. A null
        // errorInfo returns false with no message at all.
        try{if(errorInfo == null)
            return false;
        
        if(user == null) {
            errorInfo.append(ResManager.loadKDString("user不能为空", "PermissionServiceImpl_7", "bos-mservice-permission", new Object[0]));
            return false;
        }
        
        if(StringUtils.isEmpty(user.getPhone())) {
            errorInfo.append(ResManager.loadKDString("user phone不能为空", "PermissionServiceImpl_8", "bos-mservice-permission", new Object[0]));
            return false;
        }
        // The name is read before the copy, and both pinyin fields are derived from it.
        String username = user.getName();
        if(StringUtils.isEmpty(user.getName())) {
            errorInfo.append(ResManager.loadKDString("user name不能为空", "PermissionServiceImpl_9", "bos-mservice-permission", new Object[0]));
            return false;
        }
        if(StringUtils.isEmpty(user.getUsertype())) {
            errorInfo.append(ResManager.loadKDString("usertype不能为空", "PermissionServiceImpl_10", "bos-mservice-permission", new Object[0]));
            return false;
        }
        
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_user");
        if(dynamicObject == null)
            return false;
        
        boolean createResult = createObject(user,"bos_user",errorInfo,dynamicObject );
        if(!createResult)
            return false;
        
        try{
            String simple = HZPinyin.getFirstSpell(username);
            dynamicObject.set("simplepinyin",simple);        
            
            String full = HZPinyin.getFullSpell(username);
            dynamicObject.set("fullpinyin",full);
        } catch(Exception e) {
            errorInfo.append(ResManager.loadKDString("user 简拼或全拼生成出错", "PermissionServiceImpl_11", "bos-mservice-permission", new Object[0]));
            throw e;
        }
        
        // These properties are set after the reflective copy, so they override any value the User
        // object carried for the same names.
        dynamicObject.set("enable","1");
        dynamicObject.set("creator", RequestContext.get().getUserId());
        dynamicObject.set("createtime", TimeServiceHelper.now());
        
        dynamicObject.set("startdate", Utils.getDate(0));
        dynamicObject.set("enddate", Utils.getEndDate());        
        dynamicObject.set("picturefield", "/SYS/BASE/user_default_icon_0_4U7tp7yPyw8U05Anh3.jpg");
        dynamicObject.set("password",UserServiceHelper.getUserDefaultPsw());   
        dynamicObject.set("status", "C");
        
        // id and masterid get the same newly generated value.
        long newId = DB.genLongId("bos_user");
        dynamicObject.set("id", newId);
        dynamicObject.set("masterid", newId);
        // The id is written back to the caller's object before saving, so it stays set even if the
        // save or license step then fails and false is returned.
        user.setId(newId);
                
        SaveServiceHelper.save(dynamicObject.getDataEntityType(), new Object[] {dynamicObject});
      
        // The license group is assigned only when the save produced a primary key; otherwise the
        // method still returns true.
        if(dynamicObject.getPkValue() != null) {
            Long userId = Long.parseLong(dynamicObject.getPkValue().toString());
            try {
                LicenseServiceHelper.addUser2LicGroupDif(userId);
            }catch(NumberFormatException e) {
                logger.error(this.getClass().getName()
                        + "创建用户时出错, userId:" + userId, e);
                throw e;
            }        
        }
        
        return true;
        }catch(Exception e) {
            logger.error(this.getClass().getName()
                    + "创建用户时出错："+ errorInfo, e);
            return false;
        }
    }
    
    /**
     * 创建商务伙伴，编码由编码规则生成
     * @param bizpartner 商务伙伴对象，name、type不能为空
     * @param errorInfo 如果创建出错，提供相应的错误信息
     * @return 是否创建成功
     */
    public boolean createBizpartner(Bizpartner bizpartner,StringBuilder errorInfo) {       
       // Unlike createUser, this method has no catch-all: exceptions from the copy helpers, code
       // rule or save propagate to the caller.
       if(errorInfo == null)
           return false;
       
       if(bizpartner == null) {
           errorInfo.append(ResManager.loadKDString("bizpartner不能为空", "PermissionServiceImpl_12", "bos-mservice-permission", new Object[0]));
           return false;
       }
       
       if(StringUtils.isEmpty(bizpartner.getName())) {
           errorInfo.append(ResManager.loadKDString("bizpartner name不能为空", "PermissionServiceImpl_13", "bos-mservice-permission", new Object[0]));
           return false;
       }
       
       if(StringUtils.isEmpty(bizpartner.getType())) {
           errorInfo.append(ResManager.loadKDString("bizpartner usertype不能为空", "PermissionServiceImpl_14", "bos-mservice-permission", new Object[0]));
           return false;
       }
       
       DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bd_bizpartner");
       boolean createResult = createObject(bizpartner,"bd_bizpartner",errorInfo,dynamicObject );
       if(!createResult)
           return false;
              
       dynamicObject.set("enable","1");
       dynamicObject.set("creator", RequestContext.get().getUserId());
       dynamicObject.set("createtime", TimeServiceHelper.now());
       
       dynamicObject.set("status", "C");
       
       long newId = DB.genLongId("bd_bizpartner");
       dynamicObject.set("id", newId);
       dynamicObject.set("masterid",newId);
       // The number is generated only after the copied fields and id are on the object, because
       // the code rule receives the object. It replaces any number copied from the Bizpartner.
       String number = CodeRuleServiceHelper.getNumber("bd_bizpartner", dynamicObject, null);
       dynamicObject.set("number",number);
       
       bizpartner.setId(newId);

       SaveServiceHelper.save(dynamicObject.getDataEntityType(), new Object[] {dynamicObject});
  
       return true;
    }
    
    public boolean createBizpartnerUser(BizpartnerUser bizpartner_user,StringBuilder errorInfo) {
        if(errorInfo == null)
           return false;
           
        if(bizpartner_user == null) {
            errorInfo.append(ResManager.loadKDString("bizpartner_user不能为空"
                    , "PermissionServiceImpl_15", "bos-mservice-permission", new Object[0]));
            return false;
        }
        
        if(StringUtils.isEmpty(bizpartner_user.getBizpartner())) {
            errorInfo.append(ResManager.loadKDString("bizpartner_user bizpartner不能为空"
                    , "PermissionServiceImpl_16", "bos-mservice-permission", new Object[0]));
            return false;
        }
        
        if(StringUtils.isEmpty(bizpartner_user.getUser())) {
            errorInfo.append(ResManager.loadKDString("bizpartner_user user不能为空"
                    , "PermissionServiceImpl_17", "bos-mservice-permission", new Object[0]));
            return false;
        }
        
        if(StringUtils.isEmpty(bizpartner_user.getUsertype())) {
            errorInfo.append(ResManager.loadKDString("bizpartner_user usertype不能为空"
                    , "PermissionServiceImpl_18", "bos-mservice-permission", new Object[0]));
            return false;
        }
        
        if(StringUtils.isEmpty(bizpartner_user.getBizpartnertype())) {
            errorInfo.append(ResManager.loadKDString("bizpartner_user bizpartnertype不能为空"
                    , "PermissionServiceImpl_19", "bos-mservice-permission", new Object[0]));
            return false;
        }
        
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_bizpartneruser");
        boolean createResult = createObject(bizpartner_user,"bos_bizpartneruser",errorInfo,dynamicObject );
        if(!createResult)
            return false;
       
        dynamicObject.set("enable","1");
        dynamicObject.set("creator", RequestContext.get().getUserId());
        dynamicObject.set("createtime", TimeServiceHelper.now());
        
        // Partner users start in status "A", while users and partners above are created with "C".
        dynamicObject.set("status", "A");
        
        long newId = DB.genLongId("bos_bizpartneruser");
        dynamicObject.set("id", newId);
        dynamicObject.set("masterid", newId);
        bizpartner_user.setId(newId);

        SaveServiceHelper.save(dynamicObject.getDataEntityType(), new Object[] {dynamicObject});
       
        return true;
    }

	
}
