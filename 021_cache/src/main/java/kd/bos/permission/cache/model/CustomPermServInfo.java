/*
 * Holds the settings of a custom permission service for one app and resolves them through a
 * two-level lookup. getCustPermServInfo first checks a cache entry keyed by app id: a JSON value
 * is turned back into an object, and a marker value means an earlier lookup found nothing. On a
 * cache miss it reads perm_custompermserv for the app, then falls back to the t_perm_custpermserv
 * row whose fappid is a single space. It stores either the result as JSON or the marker, and
 * lookup errors are logged and yield null.
 */
package kd.bos.permission.cache.model;

import java.sql.ResultSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 获取自定义权限计算的实现类中相关信息
 * 
 */
public class CustomPermServInfo {

	/**
	 * The String fields start as "" rather than null, so an object built from the fallback table
	 * row keeps "" for appId and appNum, which that path never sets.
	 */
	private String serviceFactory = "";

	private String serviceName = "";
	
	/**
	 * This is read from isskip or fisskip and stays false unless a loaded record sets it.
	 */
	private boolean skipPlatformImp = false;
	
	private boolean and = false;
	
	private String appId = "";
	
	private String appNum="";
	
	private String servAppNum="";
	
	public String getServAppNum() {
		return servAppNum;
	}

	public void setServAppNum(String servAppNum) {
		this.servAppNum = servAppNum;
	}

	private static final Log logger = LogFactory.getLog(CustomPermServInfo.class);
	
	

	/**
	 * getter method
	 * 
	 * @see CustomPermServInfo#appNum
	 * @return the appNum
	 */
	public String getAppNum() {
		return appNum;
	}

	/**
	 * setter method
	 * 
	 * @see CustomPermServInfo#appNum
	 * @param appNum
	 *            the appNum to set
	 */
	public void setAppNum(String appNum) {
		this.appNum = appNum;
	}

	/**
	 * getter method
	 * 
	 * @see CustomPermServInfo#serviceName
	 * @return the serviceName
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * setter method
	 * 
	 * @see CustomPermServInfo#serviceName
	 * @param serviceName
	 *            the serviceName to set
	 */
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	/**
	 * getter method
	 * 
	 * @see CustomPermServInfo#serviceFactory
	 * @return the serviceFactory
	 */
	public String getServiceFactory() {
		return serviceFactory;
	}

	/**
	 * setter method
	 * 
	 * @see CustomPermServInfo#serviceFactory
	 * @param serviceFactory
	 *            the serviceFactory to set
	 */
	public void setServiceFactory(String serviceFactory) {
		this.serviceFactory = serviceFactory;
	}

	/**
	 * getter method
	 * 
	 * @see CustomPermServInfo#skipPlatformImp
	 * @return the skipPlatformImp
	 */
	public boolean isSkipPlatformImp() {
		return skipPlatformImp;
	}

	/**
	 * setter method
	 * 
	 * @see CustomPermServInfo#skipPlatformImp
	 * @param isSkipPlatformImp the skipPlatformImp to set
	 */
	public void setSkipPlatformImp(boolean isSkipPlatformImp) {
		this.skipPlatformImp = isSkipPlatformImp;
	}

	/**
	 * getter method
	 * 
	 * @see CustomPermServInfo#and
	 * @return the and
	 */
	public boolean isAnd() {
		return and;
	}

	/**
	 * setter method
	 * 
	 * @see CustomPermServInfo#and
	 * @param isAnd the and to set
	 */
	public void setAnd(boolean isAnd) {
		this.and = isAnd;
	}

	/**
	 * getter method
	 * 
	 * @see CustomPermServInfo#appId
	 * @return the appId
	 */
	public String getAppId() {
		return appId;
	}

	/**
	 * setter method
	 * 
	 * @see CustomPermServInfo#appId
	 * @param appId
	 *            the appId to set
	 */
	public void setAppId(String appId) {
		this.appId = appId;
	}

	/**
	 * Returns null for an empty appId, for an app already marked as having no service, when no
	 * record is found, and on any load or parse error.
	 */
	public static CustomPermServInfo getCustPermServInfo(String appId, Map<String, Object> customParam) {
		if(StringUtils.isEmpty(appId)){
			return null;
		}
		Map<Object, DynamicObject> loadFromCache = null;
		String customPermServTypeKey = CacheMrg.getCustomPermServ();
		String cacheValue = CacheMrg.getCache(customPermServTypeKey, appId);
		// The marker stops further loads while the cache entry holds it, so an app without a
		// service costs only one lookup.
		if ("PERM_DATA_LOADED".equals(cacheValue)) {
			return null;
		} else if (StringUtils.isEmpty(cacheValue)) {
            try {
            	// This branch stores an outcome only when it completes; if it throws, nothing is
            	// cached and the next call tries again.
            	loadFromCache = BusinessDataServiceHelper.loadFromCache("perm_custompermserv",
                        new QFilter[] { new QFilter("app", "=", appId)});
				if (CollectionUtils.isEmpty(loadFromCache)) {
					// Only the first row of the fallback query is read, and fid and fappid are
					// selected but not copied into the object.
					CustomPermServInfo cpsi = DB.query(DBRoute.basedata,
							"select fid,fservfactory,fservname,fisskip,fisand,fappid,fservappnum from t_perm_custpermserv where fappid = ' ' ",
							new ResultSetHandler<CustomPermServInfo>() {

								@Override
								public CustomPermServInfo handle(ResultSet rs) throws Exception {
									CustomPermServInfo cpsi = null;
									if (rs.next()) {
										cpsi = new CustomPermServInfo();
										cpsi.setServiceFactory(rs.getString("fservfactory"));
										cpsi.setServiceName(rs.getString("fservname"));
										cpsi.setSkipPlatformImp(rs.getBoolean("fisskip"));
										cpsi.setAnd(rs.getBoolean("fisand"));
										cpsi.setServAppNum(rs.getString("fservappnum"));
									}
									return cpsi;
								}
							});
					// A missing fallback row stores the marker, so later calls for this app return
					// null without querying again.
					if (cpsi == null) {
						CacheMrg.putCache(customPermServTypeKey, appId, "PERM_DATA_LOADED");
						return null;
					} else {
						CacheMrg.putCache(customPermServTypeKey, appId, SerializationUtils.toJsonString(cpsi));
						return cpsi;
					}
            	}else {
            		CustomPermServInfo cpsi = new CustomPermServInfo();
            		// When several records match the app, the one used is whichever the map's
            		// iterator yields first.
            		DynamicObject dObj = loadFromCache.values().iterator().next();
                    cpsi.setServiceFactory(dObj.getString("servfactory"));
                    cpsi.setServiceName(dObj.getString("servname"));
                    cpsi.setAppId(appId);
                    DynamicObject appObj = dObj.getDynamicObject("app");
                    // A null app reference leaves appNum as "".
                    if (appObj != null) {
                        cpsi.setAppNum(appObj.getString("number"));
                    }
                    cpsi.setSkipPlatformImp(dObj.getBoolean("isskip"));
                    cpsi.setAnd(dObj.getBoolean("isand"));
                    cpsi.setServAppNum(dObj.getString("servapp"));
                    CacheMrg.putCache(customPermServTypeKey, appId, SerializationUtils.toJsonString(cpsi));
                    return cpsi;
				}
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
			return null;
        } else {
        	CustomPermServInfo cpsi = null;
            try {
                // A cached value that cannot be parsed is logged and gives null, but it stays in
                // the cache, so each later call parses it again.
                cpsi = SerializationUtils.fromJsonString(cacheValue, CustomPermServInfo.class);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                return null;
            }
            return cpsi;
        }
	}
}
