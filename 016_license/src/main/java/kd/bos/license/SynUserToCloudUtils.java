/*
 * Talks to a cloud member service over HTTP to register ERP users with a product instance, poll
 * for the outcome, write the returned cloud uids back onto local user records, and download the
 * instance's licence zip. Request URLs and query maps come from getCloudConfig and
 * assembleGetReqCommonParam, which read client credentials from NextCloud and the product instance
 * code from LicenseCache, so the instance must be set in LicenseCache before requests are built.
 * Result keys returned by the service are kept in the static resultCacheKey map, prefixed with the
 * current account id, then read by getSyncResultList and pubCloudRegisterUser, which clears that
 * account's keys when done. Other helpers write plain-text log files and turn numeric gender,
 * status and deletion codes into localized labels.
 */
package kd.bos.license;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.KDException;
import kd.bos.license.api.bean.CloudUserInfo;
import kd.bos.license.api.bean.CloudUserSyncDetailResultInfo;
import kd.bos.license.api.bean.CloudUserSyncResultInfo;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.org.history.UserHistoryUtils;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.log4j.Logger;

public final class SynUserToCloudUtils {
	private static final Logger logger = Logger.getLogger(SynUserToCloudUtils.class);
	
	/**
	 * Shared by all threads and accounts: each key is the account id followed by a sync result
	 * key, and each value is the bare result key. Entries are added by addSyncResultKeyToCache and
	 * removed only by clearSyncResultCacheKey.
	 */
	private static ConcurrentHashMap<String,Object> resultCacheKey = new ConcurrentHashMap<>();

	/**
	 * Runs one paging sync per product instance entry and collects each handler result as a JSON
	 * string, in map iteration order. Before the first batch the upload progress is reset with a
	 * total of map size times the first list's size, e.g. 3 instances with 50 users in the first
	 * list give 150, so the total is exact only when every list has that length. An empty map
	 * returns an empty list without touching progress.
	 */
	public static List<String> syncUserToCloud(Map<String,List<CloudUserInfo>> syncData) throws KDException {
		int synDataSize = syncData.size();
		List<String> results = new ArrayList<>(synDataSize);
		boolean hasPutCache = false;
		PagingExecuteHandler pagingHandler = new SyncUserToCloudExecuteHandler();

		for(Map.Entry<String,List<CloudUserInfo>> entry : syncData.entrySet()) {
			 List<CloudUserInfo> value = entry.getValue();
			 if(!hasPutCache) {
				 LicenseServiceHelper.updateUploadRegUserProgress(true, 0, synDataSize * value.size(), false, false, false, false);
				 hasPutCache = true;
			 }
			 String productInstanceID = entry.getKey();
			 // Must precede exec, because the request parameter builders read the product instance
			 // code from LicenseCache; this selects which instance the batch goes to.
			 LicenseCache.updateProductInstance(productInstanceID);
			 results.add(JSONObject.toJSONString(pagingHandler.exec(value)));
		}
		return results;
	}

	/**
	 * 获取注册用户结果返回值
	 * @param resultStr
	 * @return
	 */
	public static String getSyncResultKey(String resultStr) {
		// Returns "" when the parsed map is null or has no data object; otherwise the data's key,
		// which becomes the string "null" if data holds no key.
		Map<?, ?> map = paraseExecResult(resultStr);
		JSONObject obj = (JSONObject) (map == null ? null : map.get("data"));
		if(null == obj) {
			return "";
		}
		return String.valueOf(obj.get("key"));
	}
	
	/**
	 * A null parsed map or a missing errcode counts as 0, the success code used by isSynComplete;
	 * a non-numeric errcode makes parseInt throw NumberFormatException.
	 */
	public static int getErrorCode(String resultStr) {
		Map<?, ?> map = paraseExecResult(resultStr);
		return Integer.parseInt(String.valueOf(
				map == null ? "0" : map.get("errcode") == null ? "0" : map.get("errcode")));
	}
	
	public static Map<?, ?> paraseExecResult(String execResult) {
		return (Map<?, ?>) JSONObject.parseObject(execResult);
	}

	/**
	 * Blocks inside getSynResult until the service stops reporting the import as in progress, then
	 * treats errcode 0 as complete.
	 */
	public static boolean isSynComplete(String key) {
		 String resultStr = getSynResult(key);
		 return (0 == getErrorCode(resultStr));
	}
	
	/* 云端返回正在处理注册结果请求  */
	public static boolean isImportingOrgmember(String execResult) {
		// A missing errcode is read as 0, so it yields false here.
		return (1534 == getErrorCode(execResult));
	}
	
	/* 查询返回结果是否已经超时  */
	public static boolean isWaitTimeOut(long startTime,long endTime) {
		// Only a gap strictly greater than 5000 counts as timed out; a gap of exactly 5000 does
		// not.
		if((endTime - startTime) > 5000) {
			return true;
		}
		return false;
	}

	public static ConcurrentHashMap<String,Object> getSimpleCache() {
		return resultCacheKey;
	}
	
	/**
	 * Removes every cached key that starts with the current account id and leaves other accounts'
	 * keys in place. Removing through the map while iterating is allowed because ConcurrentHashMap
	 * iterators are weakly consistent and do not throw ConcurrentModificationException.
	 */
	public static void clearSyncResultCacheKey() {
		String accountId = CacheKeyUtil.getAcctId();
		String key = null;
		Iterator<String> iterator = resultCacheKey.keySet().iterator();
		while (iterator.hasNext()) {
			key = iterator.next();
			if(key.startsWith(accountId)) {
				resultCacheKey.remove(key);
			}		
		}
	}	

	/**
	 * Collects the labelled result rows for each cached key; every key costs a blocking
	 * getSynResult call.
	 */
	public static List<JSONObject> getSyncResultList() {
		ConcurrentHashMap<String, Object> cache = getSimpleCache();
		Set<String> cacheKeySet = cache.keySet();
		List<JSONObject> resultTotal = new ArrayList<>();
		String accountId = CacheKeyUtil.getAcctId();
		for(String key : cacheKeySet) {
			// Strips the account id to get the bare result key; keys of every account in the
			// shared map are queried, not only the current account's.
			key = key.replace(accountId, "");
			resultTotal.addAll(SynUserToCloudUtils.assembleSyncResultData(key));
		}
		return resultTotal;
	}
	
	/**
	 * Polls the sync_result_success endpoint for each cached key, and for every returned entry
	 * whose erp_account matches a user in erpAccUserMap sets fuid and isregisted, then saves those
	 * users and their history, clears the account's cached keys and returns userIds minus the
	 * updated ids. Both erpAccUserMap and userIds are changed in place.
	 */
	public static Set<Long> pubCloudRegisterUser(Map<String, DynamicObject> erpAccUserMap, Set<Long> userIds) {
		Map<String, String> config = SynUserToCloudUtils.getCloudConfig();
		String cloudServerUrl = SynUserToCloudUtils.assembleUrl(config, "kdproduct/prod_instance/member/sync_result_success");
		Map<String, String> param = SynUserToCloudUtils.assembleGetReqCommonParam();
		List<DynamicObject> needUpdateUsers = new ArrayList<>(userIds.size());
		List<Long> needUpdateUserIds = new ArrayList<>(userIds.size());
		
		ConcurrentHashMap<String, Object> cache = SynUserToCloudUtils.getSimpleCache();
		Set<String> cacheKeySet = cache.keySet();
		String accountId = CacheKeyUtil.getAcctId();
		for(String key : cacheKeySet) {
			key = key.replace(accountId, "");
			param.put("key", key);
			String url = appendUrlParam(cloudServerUrl,param);
			// 在5分钟内去轮询调用cloudUser接口，过了这个时间就直接跳出去更新其他用户信息
			long startTime = System.currentTimeMillis();
			String synResult = executeHttpGet(url,param);
			boolean isApiTimeOut = false;
			// Retries once a second until errcode is 0; getErrCode maps a null or empty response
			// to Integer.MAX_VALUE, so a failed request keeps the loop going. After 300000 ms,
			// five minutes, the key is given up and its data skipped. Exceptions, including an
			// interrupted sleep, are logged and the loop continues.
			while(!getErrCode(synResult).equals(0)) {
				try {
					if(System.currentTimeMillis() - startTime <= 300000) {
						Thread.sleep(1000);
						synResult = executeHttpGet(url,param);
					} else {
						isApiTimeOut = true;
						break;
					}
				} catch (Exception e) {
					logger.error("注册用户获取用户信息失败",e);
				}
			}
			
			if(!isApiTimeOut) {
				JSONObject json = JSONObject.parseObject(synResult);
				JSONArray array = json.getJSONArray("data");
				if(CollectionUtils.isEmpty(array)) {
					continue;
				}
				for (Object data : array) {
					JSONObject uidInfo = JSONObject.parseObject(data.toString());
					String erpAccount = uidInfo.getString("erp_account");
					// remove instead of get, so an ERP account reported under several keys is
					// updated at most once.
					DynamicObject user = erpAccUserMap.remove(erpAccount);
					if(user != null) {
						user.set("fuid",uidInfo.getInteger("uid"));
						user.set("isregisted",Boolean.TRUE);
						needUpdateUsers.add(user);
						// The pk goes through its string form so the id matches the Long entries
						// in userIds.
						needUpdateUserIds.add(Long.valueOf(user.getPkValue().toString()));
					}
				}
			}
		}
		// All matched users are written in one call after every key has been polled, followed by
		// their history records.
		SaveServiceHelper.save(needUpdateUsers.toArray(new DynamicObject[]{}));
		UserHistoryUtils.saveUserHistory(needUpdateUserIds);
		//整个缓存的结果集也清空
		SynUserToCloudUtils.clearSyncResultCacheKey();
		// Takes the registered ids out of the caller's set; what remains are the users that got no
		// uid.
		for (Long id : needUpdateUserIds) {
			userIds.remove(id);
		}
		return userIds;
	}

	/**
	 * Returns Integer.MAX_VALUE for null or empty input so callers comparing with 0 treat it as
	 * not done; a response without errcode yields null.
	 */
	private static Integer getErrCode(String synResult) {
		if(StringUtils.isEmpty(synResult)) {
				return Integer.MAX_VALUE;
		}
		JSONObject json = JSONObject.parseObject(synResult);
		return json.getInteger("errcode");
	}

	public static CloudUserSyncDetailResultInfo getSyncResultInfo(String key) {
		String json = SynUserToCloudUtils.getSynResult(key);
		logger.error("SynUserToCloudUtils.getSyncResultInfo : json = " + json);
		return  JSONObject.parseObject(json,CloudUserSyncDetailResultInfo.class);
	}

	
	/**
	 * Fetches the detailed result for the key, blocking in getSynResult while the import runs,
	 * round-trips its data list through JSON to get plain JSONObjects, and replaces the gender,
	 * status and is_delete codes with localized labels. If parsing yields no list, an empty list
	 * is returned.
	 */
	public static List<JSONObject> assembleSyncResultData(String key) {
		CloudUserSyncDetailResultInfo res = SynUserToCloudUtils.getSyncResultInfo(key);

		List<CloudUserSyncResultInfo> resultlist = res.getData();

		String json = com.alibaba.fastjson.JSONObject.toJSONString(resultlist);

		logger.error("assembleSyncResultData result=="+json);
		List<JSONObject> _data =com.alibaba.fastjson.JSONArray.parseArray(json,JSONObject.class);
		List<JSONObject> avliableData = new ArrayList<>();
		JSONObject o = null;
		if(_data != null) {
			int size = _data.size();
			for(int i = 0;i < size;i ++) {
				 o = _data.get(i);
				 o.put("gender", convetGenderValueToAlias(o));
				 o.put("status", convetStatusValueToAlias(o));
				 o.put("is_delete", convetIsDeleteValueToAlias(o));
				 avliableData.add(o);
			}
		}
		return avliableData;
	}

	private static String convetGenderValueToAlias(JSONObject obj) {
		// Maps 0, 1 and 2 to the male, female and undisclosed labels and any other code to "". A
		// missing gender becomes the string "null", which makes parseInt throw
		// NumberFormatException.
		int gender = Integer.parseInt(String.valueOf(obj.get("gender")));
		String alias = "";
		if(0 == gender) {
			alias = ResManager.loadKDString("男","SynUserToCloudUtils_0","bos-license-business",new Object[0]);
		}else if(1 == gender) {
			alias = ResManager.loadKDString("女","SynUserToCloudUtils_1","bos-license-business",new Object[0]);
		}else if(2 == gender){
			alias = ResManager.loadKDString("保密","SynUserToCloudUtils_2","bos-license-business",new Object[0]);
		}
		return alias;
	}

	private static String convetStatusValueToAlias(JSONObject obj) {
		// 0 gives the disabled label and 1 the normal label; any other code gives "".
		int status = Integer.parseInt(String.valueOf(obj.get("status")));
		String alias = "";
		if(0 == status) {
			alias = ResManager.loadKDString("禁用","SynUserToCloudUtils_3","bos-license-business",new Object[0]);
		}else if(1 == status) {
			alias = ResManager.loadKDString("正常","SynUserToCloudUtils_4","bos-license-business",new Object[0]);
		}
		return alias;
	}

	private static String convetIsDeleteValueToAlias(JSONObject obj) {
		// 0 gives the no label and 1 the yes label; any other code gives "".
		int status = Integer.parseInt(String.valueOf(obj.get("is_delete")));
		String alias = "";
		if(0 == status) {
			alias = ResManager.loadKDString("否","SynUserToCloudUtils_5","bos-license-business",new Object[0]);
		}else if(1 == status) {
			alias = ResManager.loadKDString("是","SynUserToCloudUtils_6","bos-license-business",new Object[0]);
		}
		return alias;
	}

	public static void addSyncResultKeyToCacheByExecString(String execResult) {
		 // Only a non-empty result key is cached, with itself as value, so a response without a
		 // key adds nothing.
		 String value = getSyncResultKey(execResult);
		 if(!StringUtils.isEmpty(value)) {
			 addSyncResultKeyToCache(value,value);
		 }		
	}
	
	public static void addSyncResultKeyToCache(String key,String value) {
		// The account id prefix lets clearSyncResultCacheKey and the readers of the shared map
		// tell accounts apart.
		key = CacheKeyUtil.getAcctId() + key;
		resultCacheKey.put(key, value);
	}
	
	 public static String getSynResult(String key) {
		 Map<String, String> config = getCloudConfig();
		 Map<String, String> param = assembleGetReqCommonParam();
		 param.put("key", key);
		 String url = appendUrlParam(assembleUrl(config, "kdproduct/prod_instance/member/sync_result"), param);
		 String result =  "";
		 result =  executeHttpGet(url, param);
		 // Retries every 200 ms while the request fails with null or the body contains the
		 // Importing member description, with no bound on attempts; only a non-null response
		 // without that text is returned.
		 while(null == result ||  (null != result && (result.indexOf("\"description\": \"Importing member\"") > 0))) {
			 try {
				 Thread.sleep(200);
			 }catch(Exception e) {}
			 result =  executeHttpGet(url, param);
		 }
		 return result;
	 }
	 
	 public static String getSync(String key){
		 Map<String, String> config = getCloudConfig();
		 Map<String, String> param = assembleGetReqCommonParam();
		 param.put("key", key);
		 String url = appendUrlParam(assembleUrl(config, "kdproduct/member/sync/data"), param);
		 return  executeHttpGet(url, param);

	 }
	 
	 /**
	  * Unlike assembleGetReqCommonParam, prod_inst_code is put even when no instance is cached,
	  * and the credentials come from the passed config.
	  */
	 public static Map<String, String> getCommonParam(Map<String, String> config) {
		 Map<String, String> map = new HashMap<String,String>();
		 map.put("client_id", config.get("cloud.client.id"));
		 map.put("client_secret", config.get("cloud.client.secret"));
		 String productInstanceID = LicenseCache.getProductInstance();
		 map.put("prod_inst_code", productInstanceID);
		 return map;
	 }
	 
	public static Map<String, String> assembleParamData(Map<String, String> config,List<CloudUserInfo> pageData) {
		Map<String, String> param = SynUserToCloudUtils.getCommonParam(config);
		param.put("data", SynUserToCloudUtils.convertToJsonString(pageData));
		return param;
	}

	/**
	 * Splits the page by status into comma-separated uid lists: status 1 goes to enable, any other
	 * status to disable, and uid 0 is skipped. E.g. uids 11 with status 1, 12 with status 0 and 0
	 * give enable "11" and disable "12".
	 */
	public static Map<String, String> assembleUpdateUserStatusParamData(Map<String, String> config,
			List<CloudUserInfo> pageData) {
		Map<String, String> param = SynUserToCloudUtils.getCommonParam(config);
		CloudUserInfo cloudUser = null;
		StringBuilder disableUIdStr = new StringBuilder();
		StringBuilder enableUIdStr = new StringBuilder();
		int size = pageData.size();
		
		for (int i = 0; i < size; i++) {
			cloudUser = pageData.get(i);
			if (cloudUser.getUid() == 0) {
				continue;
			}
			if (1 == cloudUser.getStatus()) {
				enableUIdStr.append(cloudUser.getUid()).append(',');
			} else {
				disableUIdStr.append(cloudUser.getUid()).append(',');
			}
		}
		// Drops the trailing comma the loop leaves; an empty list is still sent as "" rather than
		// left out.
		if (enableUIdStr.length() > 0) {
			enableUIdStr.deleteCharAt(enableUIdStr.length() - 1);
		}
		if (disableUIdStr.length() > 0) {
			disableUIdStr.deleteCharAt(disableUIdStr.length() - 1);
		}
		param.put("disable", disableUIdStr.toString());
		param.put("enable", enableUIdStr.toString());
		return param;
	}

	public  static String convertToJsonString(List<CloudUserInfo> obj) {
		 return JSONObject.toJSONString(obj);
	 }
	 
	public static String assembleUrl(Map<String, String> config, String api) {
		// E.g. a base of "host/" or "host" with api "a/b" both yield "host/a/b". A null
		// cloud.server.url throws NullPointerException on endsWith.
		String url = config.get("cloud.server.url");
		String executeUrl;
		// url后面有/的情况
		if (url.endsWith("/")) {
			executeUrl = url + api;
		} else {// url后面没有/的情况
			executeUrl = url + "/" + api;
		}
		return executeUrl;
	}

	public static String executeHttpPost(String url, Map<String, Object> param) {
		return doExecuteHttpPost(url, param);
	}

	public static String executeHttpGet(String url, Map<String, String> param) {
		return  doExecuteHttpGet(url, param);
	}
	
	 
	public static String executeHttpPut(String url, Map<String, String> param) {
		return doExecuteHttpPut(url, param);
	}
	 
	 // ---------------------- httpclient

	 public static String doExecuteHttpPut(String url, Map<String, String> param) {
		 try {
			 // Sends the parameter map serialized as JSON with the form-encoded header from
			 // getHttpRequestHeader; any failure is logged and returned as null.
			 String put = HttpClientUtils.putjson(url, getHttpRequestHeader(), JSONObject.toJSONString(param));
			 return put;
		 } catch (Exception e) {
			 logger.error("SynUserToCloudUtils.doExecuteHttpPut : url = " + hideClientSecret(url) + " , param = " + hideClientSecret(param));
			 logger.error("SynUserToCloudUtils.doExecuteHttpPut : e = " + e);
			 return null;
		 }
	 }

	 public static String doExecuteHttpGet(String url, Map<String, String> param) {
		 // Appends each param as ?k=v&k2=v2 to url without URL-encoding. Any exception is logged
		 // with the client secret masked and null is returned, which getSynResult and
		 // pubCloudRegisterUser treat as a reason to retry.
		 StringBuilder urlStr = new StringBuilder(url);
		 try {
			 boolean isFirst = true;
			 for(Map.Entry<String,String> entry : param.entrySet()) {
				 if(isFirst) {
					 urlStr.append('?').append(entry.getKey()).append('=').append(entry.getValue());
				 } else {
					 urlStr.append('&').append(entry.getKey()).append('=').append(entry.getValue());
				 }			 
				 isFirst = false;
			 }
			 return HttpClientUtils.get(urlStr.toString());
		 } catch (Exception e) {
			 logger.error("SynUserToCloudUtils.doExecuteHttpGet : userUrl = " + hideClientSecret(urlStr));
			 logger.error("SynUserToCloudUtils.doExecuteHttpGet : url = " + hideClientSecret(url));
			 logger.error("SynUserToCloudUtils.doExecuteHttpGet : e = " + e);
			 return null;
		 }
	 }

	 public static String doExecuteHttpPost(String url, Map<String, Object> param) {
		try {
			// Both timeouts are 30 * 60 * 1000 ms, i.e. 30 minutes; a failure is logged and null
			// returned.
			String post = HttpClientUtils.post(url, getHttpRequestHeader(), param, 30 * 60 * 1000, 30 * 60 * 1000);
			logger.info("SynUserToCloudUtils.doExecuteHttpPost() response : " + post);
			return post;
		} catch (Exception e) {
			logger.error("SynUserToCloudUtils.doExecuteHttpPost : url = " + hideClientSecret(url));
			logger.error("SynUserToCloudUtils.doExecuteHttpPost : param = " + hideClientSecret(param));
			logger.error("SynUserToCloudUtils.doExecuteHttpPost : e = " + e);
		}
		return null;
	 }

	 /* 写日志前隐藏客户端密钥 */
	 private static String hideClientSecret(Object text) {
		 // Replaces every occurrence of the configured secret with asterisks; with no secret
		 // configured the text comes back unchanged, and null input becomes "null".
		 String str = String.valueOf(text);
		 String secret = NextCloud.CLIENT_SECRET;
		 if(secret == null || secret.isEmpty()) {
			 return str;
		 }
		 return str.replace(secret, "******");
	 }
	
	 public static Map<String, String> getHttpRequestHeader() {
		 Map<String, String> header = new HashMap<String,String>();
		 header.put("Content-type", "application/x-www-form-urlencoded" + ";charset=" + "UTF-8");
		 return header;
	 }
	 
	 public static Map<String, String> getHttpRequestJsonHeader() {
		 Map<String, String> header = new HashMap<String,String>();
		 header.put("Content-type", "application/json");
		 return header;
	 }
	 
	 public static String appendUrlParam(String url, Map<String, String> param) {
		// Returns url unchanged when it is null or param is empty; otherwise adds ? or & depending
		// on whether a query exists, then each name=value followed by &. E.g. "base" with {key=k}
		// gives "base?key=k&". Values are not encoded and a null value appears as "null".
		if(url == null || param.isEmpty() ) {
			return url;
		}
		StringBuilder newUrl = new StringBuilder(url);
		if(url.indexOf('?') == -1) {
			newUrl.append('?');
		} else {
			newUrl.append('&');
		}
		for (Iterator<Map.Entry<String, String>> iter = param.entrySet().iterator(); iter.hasNext();) {
			Map.Entry<String, String> entry = iter.next();
			String name = entry.getKey();
			String value = entry.getValue();
			newUrl.append(name);
			newUrl.append('=');
			newUrl.append(value);
			newUrl.append('&');
		}
		return newUrl.toString();
	 }
	 
	 public static Map<String, String> getCloudConfig(){
			// Builds a fresh map on every call, so callers can add entries to the result without
			// affecting others.
			Map<String, String> config = new HashMap<String,String>();
			config.put("cloud.server.url",  NextCloud.CLOUD_URL);
			config.put("cloud.client.id",  NextCloud.CLIENT_ID);
			config.put("cloud.client.secret",  NextCloud.CLIENT_SECRET);
			
			config.put("club.server.url", "http://clubtest.example");
			return config;
	 }

	 /**
	  * Returns the first entry whose erpNumber equals localUserNumber as a map of its four fields,
	  * or an empty map when the array is null or nothing matches. localUserNumber must not be
	  * null, since equals is called on it.
	  */
	 public static Map<String, String> findCloudUserFromLocalLicenseFile(JSONArray localcloudUsers, String localUserNumber) {
		JSONObject object = null;
		Map<String,String> localFileUserMap = new HashMap<>();
		if(localcloudUsers == null) {
			return localFileUserMap;
		}
		for (int i = 0,size = localcloudUsers.size(); i < size; i++) {
			object = localcloudUsers.getJSONObject(i);
			String cloudName = object.getString("cloudName");
			String cloudUuId = object.getString("cloudUuId");
			String erpNumber = object.getString("erpNumber");
			String group = object.getString("group");
			// 从本地网络许可的用户里面将用户的基础信息返回
			if(localUserNumber.equals(erpNumber)) {
				localFileUserMap.put("cloudName", cloudName);
				localFileUserMap.put("cloudUuId", cloudUuId);
				localFileUserMap.put("erpNumber", erpNumber);
				localFileUserMap.put("group", group);
				break;
			}
		}
		return localFileUserMap;
	}

	 /**
	  * 下载证书
	  * @return
	  */
	 public static String downloadLicense() {
			 // Downloads the licence zip into a new temp file named after the current time and
			 // returns its path. A failed download is logged but the path is still returned, so
			 // the file may be empty or partly written; "" is returned only when the temp file
			 // cannot be created.
			 File file = null;
			 try {
				 file = File.createTempFile(String.valueOf(System.currentTimeMillis()), ".zip");
				 String filePath = file.getPath();
				 String url = assembleDownloadLicenseUrl();
				 try {
					doDownloadLicense(url, filePath);
				 }catch(Exception e){
					 logger.error("SynUserToCloudUtils.downloadLicense : url = " + hideClientSecret(url));
					 logger.error("SynUserToCloudUtils.downloadLicense : filePath = " + filePath);
					 logger.error("SynUserToCloudUtils.downloadLicense : e = " + e);
				 }
				 return filePath;
		     } catch (IOException e) {
				 logger.error("SynUserToCloudUtils.downloadLicense : file = " + file);
				 logger.error("SynUserToCloudUtils.downloadLicense : e = " + e);
			 }
			 return "";
		 }

	 public static String assembleDownloadLicenseUrl() {
		 Map<String, String> config = SynUserToCloudUtils.getCloudConfig();
		 Map<String, String> dowloadParam = assembleGetReqCommonParam();
		 dowloadParam.put("is_zip", "1");
		 String url = appendUrlParam(assembleUrl(config, "kdproduct/prod_instance/licence/download"), dowloadParam);
		 return url;
	 }

	 /**
	  * Reads the credentials through getCloudConfig and leaves out prod_inst_code when no instance
	  * is cached.
	  */
	 public static Map<String, String> assembleGetReqCommonParam() {
		 Map<String, String> config = getCloudConfig();
		 Map<String, String> getReqParam = new HashMap<>();
		 getReqParam.put("client_id",  config.get("cloud.client.id"));
		 getReqParam.put("client_secret",  config.get("cloud.client.secret"));

		 String productInstanceID = LicenseCache.getProductInstance();
		 if(productInstanceID != null) {
			 getReqParam.put("prod_inst_code", productInstanceID);
		 }
		 return getReqParam;
	 }
		
	 /**
	  * Streams the response into filePath in 8096-byte chunks; connecting times out after 3000 ms
	  * and each read after 3600000 ms, one hour. A content type containing text throws before any
	  * bytes are copied, leaving the empty file the FileOutputStream already created. Exceptions
	  * are logged and rethrown, so the method either returns true or throws.
	  */
	 private static boolean doDownloadLicense(String url, String filePath) throws Exception {
		 boolean flag = true;
		 InputStream in = null;
		 HttpURLConnection conn = null;
		 try (OutputStream out = new FileOutputStream(filePath)){
			 logger.debug("download license url: " + hideClientSecret(url));
			 URL realUrl = new URL(url);
			 conn = (HttpURLConnection) realUrl.openConnection();
			 conn.setConnectTimeout(3000);
			 conn.setReadTimeout(3600000);
			 conn.setRequestProperty("accept", "*/*");
			 conn.setRequestProperty("Accept-Charset", "utf-8");
			 conn.setRequestProperty("connection", "Keep-Alive");
			 conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
			 conn.connect();
			 in = conn.getInputStream();
			 if(conn.getContentType().indexOf("text") > -1) {
				 throw new Exception("download fail");
			 }
			 byte[] b = new byte[8096];
			 int i = 0;
			 while ((i = in.read(b)) != -1) {
				 out.write(b, 0, i);
				 out.flush();
			 }
		 } catch (Exception e) {
			 flag = false;
			 logger.error(e.getMessage(),e);
			 throw e;
		 } finally {
			try {
				if(conn != null) {
					conn.disconnect();	
				}    		            		       		            		
				if(in != null) {
					in.close();
				}   	            		
			} catch (IOException ex) {
			logger.error("doDownloadLicense.IOException ex : " + ex);
			}
		 }
		 return flag;
	 }

	 public static String getTempFilePath() {
		 // Reads the NextCloud_HOME system property; when it is unset the path starts with "null".
		 return System.getProperties().getProperty("NextCloud_HOME") + File.separator + "iotmpdir";
	 }
	 
	 /**
	  * Returns true when nothing exists at the path, otherwise the result of delete.
	  */
	 public static boolean removeTempFile(String path) {
		 boolean flag = true;
		 File file = new File(path);
		 if (file.exists()) {
			 flag = file.delete();
		 }
		 return flag;
	 }

	 public static void writeSyncLog(String logContent) {
		 String logFile = assembleLogFile();
		 doWriteLog(logContent,logFile);
	 }

	 public static void writeSyncLog(String logContent,String fileName) {	
		 String logFile = assembleLogFile(fileName);
		 doWriteLog(logContent,logFile);
	 }

	 public static void writeCloudParamLog() {
		 // Writes the client id, masked secret, instance code and masked download URL to
		 // cloud_user_cfg.log under the temp directory, replacing earlier contents.
		 String logFile = SynUserToCloudUtils.getTempFilePath()+File.separator+"cloud_user_cfg.log";
		 Map<String, String> config = getCloudConfig();
		 String downloadLicenseUrl = assembleDownloadLicenseUrl();
		 StringBuilder builder = new StringBuilder();
		 builder.append("[runtime cfg:]").append('\n');
		 builder.append("[c_i:]").append(config.get("cloud.client.id")).append('\n');
		 builder.append("[c_s:]").append(hideClientSecret(config.get("cloud.client.secret"))).append('\n');
		 String productInstanceID = LicenseCache.getProductInstance();
		 builder.append("[pic:]").append(productInstanceID).append('\n');
		 builder.append("[downloadLicenseUrl:]").append(hideClientSecret(downloadLicenseUrl)).append('\n');
		 doWriteLog(builder.toString(),logFile);
	}

	 public static void writeSyncResultLog(String logContent) {
		 String logFile = SynUserToCloudUtils.getTempFilePath()+ File.separator +"syncResult.log";
		 doWriteLog(logContent, logFile);
	 }
	 
	 public static String assembleLogFile(String fileName) {
		String logFile = "";
		// Places the file in the process working directory given by user.dir.
		logFile = System.getProperties().getProperty("user.dir") + File.separator + fileName;
		return logFile;
	 }
	 public static String assembleLogFile() {
		String logFile = "";
		logFile = System.getProperties().getProperty("user.dir") + File.separator + "syncUser.log";
		return logFile;
	 }

	 public static void doWriteLog(String logContent, String logFile) {
		 // FileOutputStream without append truncates, so each call replaces the file's contents;
		 // write failures, including a missing directory, are only logged.
		 try (OutputStream out = new FileOutputStream(logFile)){
			 out.write(logContent.getBytes(StandardCharsets.UTF_8));
		 }catch(Exception e) {
			 logger.error("SynUserToCloudUtils.doWriteLog : e = " + e);
		 }

	 }
	 
	 public static Map<?, ?> paraseRequestResult(String requestResult) {
		Map<?, ?> obj = (Map<?, ?>) JSONObject.parseObject(requestResult);
		return obj;
	 }
	 
	 public static String getReturnErrcode(String requestResult) {
		// Returns "" when parsing gives null and the string "null" when errcode is absent.
		Map<?, ?> obj = paraseRequestResult(requestResult);
		if(null == obj) {
			return "";
		}
		return String.valueOf(obj.get("errcode"));
	 }
	 
	public static String getReturnDes(String requestResult) {
		Map<?, ?> obj = paraseRequestResult(requestResult);
		if(null == obj) {
			return "";
		}
		return String.valueOf(obj.get("description"));
	}

	public static String formatDateToString(Date date,String pattern){
		String dateString = "";
		if(date != null) {
			// A new SimpleDateFormat per call keeps the non-thread-safe formatter unshared; a null
			// date gives "".
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			dateString = sdf.format(date);
		}
		return dateString;
	}
}
