/*
 * Computes and caches field permission rules, meaning the sets of field names a user may not read
 * or may not write, for one business app and entity, and queries the permission database only on a
 * cache miss. Two CacheMrg types are used. The object type holds field-permission id lists per
 * user, org or role, plus whole method results. The rule type holds each rule as JSON under its
 * id, app and entity, and also each user's per-org detail list. The id-list paths (getFieldRule,
 * getFieldRuleNew) pass through loadFieldCache and reloadFieldCache, while the merged-rule paths
 * may first hand off to a registered custom service for the app. The remove methods drop the
 * entries these loaders write, so changed permission data is read again only after they run.
 */
package kd.bos.permission.cache;

import com.alibaba.fastjson.JSON;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.property.OrgProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRuleField;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.RoleInfo;
import kd.bos.permission.cache.model.CustomPermServInfo;
import kd.bos.permission.cache.model.FieldPermissionInfo;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

public class FieldPermissionCache {

	private static Log logger = LogFactory.getLog(FieldPermissionCache.class);
	
	/**
	 * Localized opening fragment of the error text logged when a registered custom service call
	 * fails; callers append the app number, the rest of the sentence and the exception message.
	 */
	private static String getMessage1() {
		return ResManager.loadKDString("调用业务应用（", "FieldPermissionCache_0", "bos-permission-cache",
					new Object[0]);
	}

	/**
	 * Names given to SqlParameter objects. The statements below use ? markers, and each params
	 * array is filled in the same order as its markers.
	 */
	private static final String PARAM_FORGID = ":FORGID";
	
	private static final String PARAM_FUSERID = ":FUSERID";
	
	private static final String PARAM_FDIMTYPE = ":FDIMTYPE";
	
	private static final String PARAM_FENTITYTYPEID = ":FENTITYTYPEID";
	
	private static final String PARAM_FBIZAPPID = ":FBIZAPPID";
	
	/**
	 * Marker stored under a user's detail key when neither user grants nor roles yield any org. A
	 * later loadFieldControlRules then returns an empty FieldControlRules without querying again.
	 */
	private static final String EMPTY_FIELDPERM = "empty_fieldperm";
	
	private static final String KEY_ISINCLUDESUBORG = "isincludesuborg";



	/**
	 * Object-cache key made of the object id and its type. For example "100_200" with type "0"
	 * gives "100_200_0", and role id "R1" with type "1" gives "R1_1".
	 */
	private static String buildKey(String objectId, String objectType) {
		return String.format("%s_%s", new Object[] { objectId, objectType });
	}

	/**
	 * Key for a cached method result, e.g. ("getFieldRulesSum", 7, "app", "ent") gives
	 * "getFieldRulesSum_7_app_ent". A null user or app id is printed as "null".
	 */
	private static String buildKey(String methodName, Long pUserId, String pAppId, String pEntityNum) {
		return String.format("%s_%s_%s_%s", new Object[] { methodName, String.valueOf(pUserId), pAppId, pEntityNum });
	}

	/**
	 * Same as above with the org between user and app, e.g. ("getFieldControlRule", 7, 20, "app",
	 * "ent") gives "getFieldControlRule_7_20_app_ent".
	 */
	private static String buildKey(String methodName, Long pUserId, Long orgId, String pAppId, String pEntityNum) {
		return String.format("%s_%s_%s_%s_%s", new Object[] { methodName, String.valueOf(pUserId),
				String.valueOf(orgId), pAppId, pEntityNum });
	}

	/**
	 * Drops a role's cached id list (key "{roleId}_1") and then every rule-cache entry whose key
	 * starts with the string that list held.
	 */
	public static void removeRoleFieldPerm(String roleId) {
		String fieldPermObjType = CacheMrg.getType4FieldPermObj();

		String key = buildKey(roleId, "1");
		// Read before clearing, because the stored value is needed below as the key prefix for the
		// second pass.
		String fieldPermId = CacheMrg.getCache(fieldPermObjType, key);
		CacheMrg.clearCache(fieldPermObjType, key);
		if (StringUtils.isNotEmpty(fieldPermId)) {
			String fieldPermType = CacheMrg.getType4FieldPerm();
			List<String> cacheKeyListByPreKey = CacheMrg.getCacheKeyListByPrefixKey(fieldPermType, fieldPermId);

			for (String cacheKey : cacheKeyListByPreKey) {
				CacheMrg.clearCache(fieldPermType, cacheKey);
			}
		}
	}
	
	/**
	 * 获取实体的组织功能
	 */
	private static String getOrgFunc(String entityNum){
		// Default org function, kept when the entity has no org-typed dimension field or that
		// field names no function.
		String orgFunc = "15";
		PermissionControlType permCtrlType = EntityMetadataCache.getPermissionControlType(entityNum);
		String dataDimensionFieldKey = permCtrlType.getDataDimensionField();
		// Without a configured data-dimension field, the entity's main org field decides the org
		// function.
		if (StringUtils.isEmpty(dataDimensionFieldKey)) {
			dataDimensionFieldKey = EntityMetadataCache.getDataEntityType(entityNum).getMainOrg();
		}

		if (StringUtils.isNotEmpty(dataDimensionFieldKey)) {
			DynamicProperty property = EntityMetadataCache.getDataEntityType(entityNum)
					.getProperty(dataDimensionFieldKey);
			// Only an OrgProp carries an org function; any other property type leaves the default
			// in place.
			if (property instanceof OrgProp) {
				orgFunc = ((OrgProp) property).getOrgFunc();
				if (StringUtils.isEmpty(orgFunc)) {
					orgFunc = "15";
				}
			}
		}
		return orgFunc;
	}

	/***
	 * 获取字段权限规则，上级组织发生变化时重新加载缓存
	 * @param objectId	{userId}_{orgId}
	 * @param objectType 	0：人，1：角色
	 * @param appId	业务应用id
	 * @param entityNum	实体标识
	 */
	public static List<FieldControlRule> getFieldRuleNew(String objectId, String objectType, String appId,
			String entityNum) {
		// The cached id list is used only while the org's superior chain still matches the one
		// stored beside it; otherwise ids are queried again through loadCacheNew.
		List<String> fieldPermIdLst = null;
		String type = CacheMrg.getType4FieldPermObj();
		String orgFunc = getOrgFunc(entityNum);
		String value = null;
		String key = buildKey(objectId, objectType);	//{userId}_{orgId}_{objectType}
		String superiorOrgKey = buildKey(objectId, orgFunc);	//{userId}_{orgId}_{orgFunc}
		// The org id is the text after the first underscore, so objectId must be
		// "{userId}_{orgId}" with a numeric org. For example "100_200" gives 200; a non-numeric
		// tail throws NumberFormatException.
		Long orgId = Long.parseLong(objectId.substring(objectId.indexOf('_') + 1));	//当前组织
		// Fetched on every call, even on a cache hit, because it is what validates the cached
		// list.
		List<Long> newSuperiorOrg = OrgUnitServiceHelper.getAllSuperiorOrgs(orgFunc, orgId);//这次获取的所有上级
		String oldSuperiorOrgStr  = CacheMrg.getCache(type, superiorOrgKey);
		if(StringUtils.isNotEmpty(oldSuperiorOrgStr)){
			List<Long> oldSuperiorOrg = SerializationUtils.fromJsonStringToList(CacheMrg.getCache(type,
					superiorOrgKey), Long.class);	//缓存中的上级关系
			// Compared as sets in both directions, so order is ignored: [1,10] equals [10,1], but
			// [1] does not equal [1,10]. When they differ, value stays null and the ids are
			// reloaded below.
			if (newSuperiorOrg.containsAll(oldSuperiorOrg) && oldSuperiorOrg.containsAll(newSuperiorOrg)) {
				value = CacheMrg.getCache(type, key);	//更新的上级机构与原来一致，则取出缓存的权限
			}
		}else{
			// First sight of this user and org: the superior chain is stored, and value stays null
			// so the ids are loaded now.
			CacheMrg.putCache(type, superiorOrgKey, SerializationUtils.toJsonString(newSuperiorOrg));
		}
		
		// A key written by CacheMrg.loaded after an empty query counts as loaded but not as data,
		// so it yields null without a new query.
		if (CacheMrg.isLoaded(value)) {
			if (CacheMrg.isData(value)) {
				fieldPermIdLst = PermCommonUtil.str2List(value);
			} else {
				fieldPermIdLst = null;
			}
		} else {
			PermissionControlType permCtrlType = EntityMetadataCache.getPermissionControlType(entityNum);
			// The entity's permission dimension restricts user rows by FDIMTYPE, and role rows by
			// a dimension mapped through getSuitableDimType.
			fieldPermIdLst = loadCacheNew(type, key, objectId, objectType, orgFunc, permCtrlType.getDimension());
		}

		List<FieldControlRule> ruleList = null;
		// A null id list gives a null rule list rather than an empty one, and callers check for
		// null.
		if (fieldPermIdLst != null) {
			ruleList = loadFieldCache(fieldPermIdLst, appId, entityNum, objectType);
		}
		return ruleList;
	}
	
	/**
	 * Queries field-permission ids for a user (objectType "0") or for the roles of a user
	 * (objectType "1"), caches them under key, and returns them. Each role id is suffixed with "_"
	 * and its inherit mode.
	 */
	private static List<String> loadCacheNew(final String type, String key, String objectId,
			final String objectType,String orgFunc,String dimension) {
		StringBuilder sbSql = null;
		SqlParameter[] params = null;
		Long userId = Long.parseLong(objectId.substring(0, objectId.indexOf('_')));
		Long orgId = Long.parseLong(objectId.substring(objectId.indexOf('_') + 1));
		// Branches by org: with org 0 only user and dimension are bound; with a nonzero org and an
		// org function, grants at the org or at its superiors are joined; with a nonzero org and
		// no function, only the exact org is matched.
		if (objectType.equals("0")) {
			sbSql = new StringBuilder(
					"select distinct FFIELDPERMID from T_PERM_USERFIELDPERM where FUSERID = ? and FDIMTYPE = ? ");
			if ((orgId == null) || (orgId.longValue() == 0L) || (orgFunc != null)) {
				if (orgId != null && orgId.longValue() != 0L && orgFunc != null) {
					List<Long> superiorOrgs  = OrgUnitServiceHelper.getAllSuperiorOrgs(orgFunc, orgId);
					// Builds the literal IN list with the current org first. For example, org 200
					// with superiors 10 and 1 gives "(200,10,1)".
					StringBuilder param = new StringBuilder("(").append(orgId);
					if (superiorOrgs != null && !superiorOrgs.isEmpty()) {
						for (Long superiorOrgId : superiorOrgs) {
							param.append(',').append(superiorOrgId);
						}
					}
					param.append(')');
					// Joining T_PERM_USERPERM on the same user and org keeps a grant at a superior
					// org only when that grant includes sub orgs, while any grant at the current
					// org itself is kept.
					sbSql = new StringBuilder("select distinct FFIELDPERMID from T_PERM_USERFIELDPERM ufp ")
							.append(" INNER JOIN T_PERM_USERPERM up ON up.fuserid = ufp.fuserid AND up.forgid = ufp.forgid ")
							.append(" where ufp.FUSERID = ? and ufp.FDIMTYPE = ? AND (up.FISINCLUDESUBORG = '1' OR ufp.FORGID = ?) ");
					sbSql.append(" and ufp.FORGID in ").append(param);
					params = new SqlParameter[3];
					// Binds the ufp.FORGID = ? marker; the org ids in the IN list are written into
					// the text itself.
					params[2] = new SqlParameter(PARAM_FORGID, -5, orgId);
				} else {
					params = new SqlParameter[2];
				}
			} else {
				sbSql.append(" and FORGID = ? ");
				params = new SqlParameter[3];
				params[2] = new SqlParameter(PARAM_FORGID, -5, orgId);
			}
			// Type codes -5 and 12 are the java.sql.Types values BIGINT and VARCHAR.
			params[0] = new SqlParameter(PARAM_FUSERID, -5, userId);
			params[1] = new SqlParameter(PARAM_FDIMTYPE, 12, dimension);
		} else {
			// For roles, the dimension stored on user-role rows is taken from the second element
			// that getSuitableDimType returns.
			dimension = PermCommonUtil.getSuitableDimType(dimension)[1];
			List<Long> superiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs(orgFunc, orgId);
			StringBuilder param = new StringBuilder("(").append(orgId);
			if (superiorOrgs != null && !superiorOrgs.isEmpty()) {
				for (Long superiorOrgId : superiorOrgs) {
					param.append(',').append(superiorOrgId);
				}
			}
			// Closes the IN list, the FISINCLUDESUBORG group and the outer OR group of the role
			// query below. For example, the text ends "FORGID IN(200,10,1)))".
			param.append(")))");
			
			// With single biz role enabled, only the roles of the user's selected biz role count,
			// with no org or dimension filter.
			if(PermCommonUtil.isEnableSingleBizRole()){
				String selBizRoleId = UserBizRoleCache.getSelBizRole(userId);
				if(StringUtils.isNotEmpty(selBizRoleId)){
					sbSql = new StringBuilder("SELECT DISTINCT FFIELDPERMID,FINHERITMODE FROM t_perm_rolefieldperm rfp ")
							.append(" INNER JOIN t_perm_bizrolecomrole brcr ON (brcr.fid = ? AND brcr.FROLEID = rfp.FROLEID) ");
					params = new SqlParameter[1];
					params[0] = new SqlParameter(":fid", -5, Long.valueOf(selBizRoleId));
				} else {
					// No selected biz role means no query: fieldPermIds stays null and the loaded
					// marker is cached.
					sbSql = null;
				}
			} else {
				// Otherwise a role counts when the user holds it at the current org, or at a
				// superior org with sub orgs included.
				sbSql = new StringBuilder(
						"SELECT DISTINCT FFIELDPERMID,FINHERITMODE FROM T_PERM_ROLEFIELDPERM rfp ")
						.append(" INNER JOIN T_PERM_USERROLE up ON (up.FROLEID = rfp.FROLEID AND up.FUSERID = ?) ")
						.append(" WHERE up.FDIMTYPE = ? ")
						.append(" AND (up.FORGID = ? OR (up.FISINCLUDESUBORG = '1' AND up.FORGID IN")
						.append(param);
				params = new SqlParameter[3];
				params[0] = new SqlParameter(PARAM_FUSERID, 12, userId);
				params[1] = new SqlParameter(PARAM_FDIMTYPE, 12, dimension);
				params[2] = new SqlParameter(PARAM_FORGID, -5, orgId);
			}
		}

		List<String> fieldPermIds = null;
		if (sbSql != null) {
			fieldPermIds = DB.query(DBRoute.permission, sbSql.toString(), params,
					new ResultSetHandler<List<String>>() {

						@Override
						public List<String> handle(ResultSet rs) throws SQLException {
							List<String> retList = new ArrayList<>(20);
							while (rs.next()) {
								String fieldPermId = rs.getString("FFIELDPERMID");
								// Role rows carry their inherit mode as "{id}_{mode}", for example
								// "F1_2", which loadFieldCache splits back apart.
								if (objectType.equals("1")) {
									fieldPermId = fieldPermId + "_" + rs.getString("FINHERITMODE");
								}
								retList.add(fieldPermId);
							}

							return retList;
						}
					});
		}
		// An empty result is still cached as the loaded marker, so the next call does not query
		// again.
		if ((fieldPermIds == null) || (fieldPermIds.size() <= 0)) {
			CacheMrg.loaded(type, key);
		} else {
			CacheMrg.putCache(type, key, PermCommonUtil.list2Str(fieldPermIds));
		}

		return fieldPermIds;
	}
	/**
	 * 获取字段权限规则
	 * @param objectId	人：{userId}_{orgId}，角色：roleId
	 * @param objectType 	0：人，1：角色
	 * @param appId	业务应用id
	 * @param entityNum	实体标识
	 */
	public static List<FieldControlRule> getFieldRule(String objectId, String objectType, String appId,
			String entityNum) {
		// Unlike getFieldRuleNew, the cached id list here is used without checking the superior
		// org chain. For roles, objectId is the bare role id.
		List<String> fieldPermIdLst = null;
		String type = CacheMrg.getType4FieldPermObj();
		String key = buildKey(objectId, objectType);	//{objectId}_{objectType}
		String value = CacheMrg.getCache(type, key);
		PermissionControlType permCtrlType = EntityMetadataCache.getPermissionControlType(entityNum);
		String dataDimensionFieldKey = permCtrlType.getDataDimensionField();
		if (StringUtils.isEmpty(dataDimensionFieldKey)) {						
			dataDimensionFieldKey = EntityMetadataCache.getDataEntityType(entityNum).getMainOrg();	//未设置数据维度字段时取主组织字段
		}
		
		/*获取自实体的组织功能*/
		String orgFunc = "15";
		if (StringUtils.isNotEmpty(dataDimensionFieldKey)) {
			DynamicProperty property = EntityMetadataCache.getDataEntityType(entityNum)
					.getProperty(dataDimensionFieldKey);
			if (property instanceof OrgProp) {
				orgFunc = ((OrgProp) property).getOrgFunc();
				if (StringUtils.isEmpty(orgFunc)) {
					orgFunc = "15";
				}
			}
		}

		// Same cached states as in getFieldRuleNew: loaded data becomes ids, the loaded marker
		// becomes null, and a miss triggers a query.
		if (CacheMrg.isLoaded(value)) {
			if (CacheMrg.isData(value)) {
				fieldPermIdLst = PermCommonUtil.str2List(value);
			} else {
				fieldPermIdLst = null;
			}
		} else {
			fieldPermIdLst = loadCache(type, key, objectId, objectType, orgFunc, permCtrlType.getDimension());
		}

		List<FieldControlRule> ruleList = null;
		if (fieldPermIdLst != null) {
			ruleList = loadFieldCache(fieldPermIdLst, appId, entityNum, objectType);
		}
		return ruleList;
	}

	/**
	 * Like loadCacheNew, except the role branch takes objectId as a single role id and reads only
	 * that role's rows, so the user and org split happens only for users.
	 */
	private static List<String> loadCache(final String type, String key, String objectId,
			final String objectType,String orgFunc,String dimension) {
		StringBuilder sbSql = null;
		SqlParameter[] params = null;
		if (objectType.equals("0")) {
			sbSql = new StringBuilder(
					"select distinct FFIELDPERMID from T_PERM_USERFIELDPERM where FUSERID = ? and FDIMTYPE = ? ");
			Long userId = Long.parseLong(objectId.substring(0, objectId.indexOf('_')));
			Long orgId = Long.parseLong(objectId.substring(objectId.indexOf('_') + 1, objectId.length()));
			// Long.parseLong never returns null, so this test reduces to an org of 0 or a non-null
			// orgFunc. The inner test then picks between the superior join and the unfiltered
			// query.
			if ((orgId == null) || (orgId.longValue() == 0L) || (orgFunc != null)) {
				if (orgId != null && orgId.longValue() != 0L && orgFunc != null) {
					List<Long> superiorOrgs  = OrgUnitServiceHelper.getAllSuperiorOrgs(orgFunc, orgId);
					StringBuilder param = new StringBuilder("(").append(orgId);
					if (superiorOrgs != null && !superiorOrgs.isEmpty()) {
						for (Long superiorOrgId : superiorOrgs) {
							param.append(',').append(superiorOrgId);
						}
					}
					param.append(')');
					sbSql = new StringBuilder("select distinct FFIELDPERMID from T_PERM_USERFIELDPERM ufp ")
							.append(" INNER JOIN T_PERM_USERPERM up ON up.fuserid = ufp.fuserid AND up.forgid = ufp.forgid ")
							.append(" where ufp.FUSERID = ? and ufp.FDIMTYPE = ? AND (up.FISINCLUDESUBORG = '1' OR ufp.FORGID = ?) ");
					sbSql.append(" and ufp.FORGID in ").append(param);
					params = new SqlParameter[3];
					params[2] = new SqlParameter(PARAM_FORGID, -5, orgId);
				} else {
					params = new SqlParameter[2];
				}
			} else {
				sbSql.append(" and FORGID = ? ");
				params = new SqlParameter[3];
				params[2] = new SqlParameter(PARAM_FORGID, -5, orgId);
			}
			params[0] = new SqlParameter(PARAM_FUSERID, -5, userId);
			params[1] = new SqlParameter(PARAM_FDIMTYPE, 12, dimension);
		} else {
			// A role's rows are matched only by FROLEID, with no dimension or org filter.
			sbSql = new StringBuilder(
					"select distinct FFIELDPERMID,FINHERITMODE from T_PERM_ROLEFIELDPERM where FROLEID = ? ");
			params = new SqlParameter[1];
			params[0] = new SqlParameter(":FROLEID", 12, objectId);
		}

		List<String> fieldPermIds = DB.query(DBRoute.permission, sbSql.toString(), params,
				new ResultSetHandler<List<String>>() {

					@Override
					public List<String> handle(ResultSet rs) throws SQLException {
						List<String> retList = new ArrayList<>(20);
						while (rs.next()) {
							String fieldPermId = rs.getString("FFIELDPERMID");
							if (objectType.equals("1")) {
								fieldPermId = fieldPermId + "_" + rs.getString("FINHERITMODE");
							}
							retList.add(fieldPermId);
						}

						return retList;
					}
				});

		if ((fieldPermIds == null) || (fieldPermIds.size() <= 0)) {
			CacheMrg.loaded(type, key);
		} else {
			CacheMrg.putCache(type, key, PermCommonUtil.list2Str(fieldPermIds));
		}

		return fieldPermIds;
	}
	/**
	 * 加载缓存
	 * @param fieldPermIdList	权限id
	 * @param objectType 0：人 1：角色
	 */
	private static List<FieldControlRule> loadFieldCache(List<String> fieldPermIdList, String appId, String entityNum,
			String objectType) {
		// Turns each id into its rule through the rule cache, loading missing ones from the
		// database. Ids with no read or write restrictions contribute nothing.
		List<FieldControlRule> ruleList = new ArrayList<>();

		for (String fieldPermId : fieldPermIdList) {
			String type = CacheMrg.getType4FieldPerm();
			String inheritMode = null;
			if (objectType.equals("1")) {
				// A role value "F1_2" gives id F1 and mode "2". A value without "_" keeps mode
				// null, and so does one with more underscores, where only the first part is used
				// as id. A value of only underscores splits to nothing and is skipped.
				String[] vals = fieldPermId.split("_");
				if ((vals == null) || (vals.length == 0)) {
					continue;
				}
				fieldPermId = vals[0];
				if (vals.length == 2) {
					inheritMode = vals[1];
				}
			}
			// Same key layout as reloadFieldCache, and its "{id}_" prefix is what
			// removeCache(String) clears.
			String key = fieldPermId + "_" + appId + "_" + entityNum;

			FieldControlRule rule = null;
			String value = CacheMrg.getCache(type, key);
			if (CacheMrg.isLoaded(value)) {
				if (CacheMrg.isData(value)) {
					// Each hit parses a new object, and a reload returns a rule whose JSON is
					// already stored. The inherit mode set below therefore never reaches the
					// cache, and the same rule can carry different modes for different roles.
					rule = JSON.parseObject(value, FieldControlRule.class);
				} else {
					rule = null;
				}
			} else {
				rule = reloadFieldCache(fieldPermId, appId, entityNum);
			}

			if (rule != null) {
				rule.setInheritMode(inheritMode);
				ruleList.add(rule);
			}
		}

		return ruleList;
	}

	/**
	 * Clears the rule entries of one id across all apps and entities. The trailing underscore
	 * keeps id "F1" from matching keys of "F10".
	 */
	public static void removeCache(String fieldPermId) {
		String type = CacheMrg.getType4FieldPerm();
		CacheMrg.clearCacheByPrekey(type, fieldPermId + "_");
	}

	/**
	 * Clears by prefix, so for user 7, org 20 and type "0" every key starting with "7_20_0" is
	 * dropped.
	 */
	public static void removeCache(Long userId, Long orgId, String objectType) {
		String type = CacheMrg.getType4FieldPermObj();
		String objectId = userId + "_" + orgId;
		String key = buildKey(objectId, objectType);
		CacheMrg.clearCacheByPrekey(type, key);
	}

	/**
	 * Loads one rule's detail rows for an entity and app, writes the rule or the loaded marker
	 * into the rule cache, and returns the rule, or null when no field is restricted.
	 */
	public static FieldControlRule reloadFieldCache(String fieldPermId, String appId, String entityNum) {
		if (StringUtils.isEmpty(appId)) {
			// An empty app id is replaced by the one PermCommonUtil picks for the entity, and that
			// value is also used in the cache key below.
			appId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
		}

		String sql = "select FENTRYID,FFIELDNAME,FCONTROLMODE from T_PERM_FIELDPERMDETAIL where FID = ? and FENTITYTYPEID = ? and FBIZAPPID = ? ";

		SqlParameter[] params = new SqlParameter[3];
		params[0] = new SqlParameter(":FID", 12, fieldPermId);
		params[1] = new SqlParameter(PARAM_FENTITYTYPEID, 12, entityNum);
		params[2] = new SqlParameter(PARAM_FBIZAPPID, 12, appId);
		List<Set<String>> listData = DB.query(DBRoute.permission, sql, params,
				new ResultSetHandler<List<Set<String>>>() {

					@Override
					public List<Set<String>> handle(ResultSet rs) throws SQLException {
						Set<String> cantReads = new HashSet<>(20);
						Set<String> cantWrites = new HashSet<>(20);
						String controlMode = null;
						String fieldName = null;
						while (rs.next()) {
							controlMode = rs.getString("FCONTROLMODE");
							fieldName = rs.getString("FFIELDNAME");
							// Mode "10" puts the field in the cannot-read set and "20" in the
							// cannot-write set; rows with other modes are ignored.
							if (controlMode.equals("10"))
								cantReads.add(fieldName);
							else if (controlMode.equals("20")) {
								cantWrites.add(fieldName);
							}
						}
						List<Set<String>> listData = new ArrayList<>();
						listData.add(cantReads);
						listData.add(cantWrites);
						return listData;
					}
				});
		String type = CacheMrg.getType4FieldPerm();
		FieldControlRule rule = null;
		String key = fieldPermId + "_" + appId + "_" + entityNum;
		// The handler always returns exactly two sets, cannot-read first. A rule is created only
		// when at least one set has a field.
		if ((listData.get(0).size() > 0) || (listData.get(1).size() > 0)) {
			rule = new FieldControlRule();
			rule.setId(fieldPermId);
			rule.setCanNotReadFields(listData.get(0));
			rule.setCanNotWriteFields(listData.get(1));
			String detailJsonStr = JSON.toJSONString(rule);
			CacheMrg.putCache(type, key, detailJsonStr);
		} else {
			CacheMrg.loaded(type, key);
		}
		return rule;
	}

	/**
	 * Clears both cache types completely, including the method results and detail lists stored in
	 * them.
	 */
	public static void removeAllCache() {
		String fieldPermObjType = CacheMrg.getType4FieldPermObj();
		String fieldPermType = CacheMrg.getType4FieldPerm();

		CacheMrg.clearCache(fieldPermObjType);
		CacheMrg.clearCache(fieldPermType);
	}

	/**
	 * A custom service registered for the app is asked first, and its result is returned as is,
	 * even null. If the call throws, the failure is logged and the rule is built from user grants
	 * and then role grants.
	 */
	private static FieldControlRule loadFieldRulesSum(long pUserId, String pAppId, String pEntityNum) {
		Map<String, Object> customParam = new HashMap<>();
		CustomPermServInfo customServInfo = CustomPermServInfo.getCustPermServInfo(pAppId, customParam);
		if (customServInfo != null) {
			String servFactory = customServInfo.getServiceFactory();
			String servName = customServInfo.getServiceName();

			String appNum = customServInfo.getAppNum();
			String servAppNum = customServInfo.getServAppNum();
			Object customResult = null;
			DispatchService service = ServiceLookup.lookup(DispatchService.class, servAppNum);
			try {
				customResult = service.invoke(servFactory, servName, "getFieldRulesSum",
						new Object[] { Long.valueOf(pUserId), pAppId, pEntityNum, customParam });

				return (FieldControlRule) customResult;
			} catch (Exception e) {
				String errorMsg = (getMessage1() + appNum + ResManager.loadKDString("）的自定义扩展字段权限(getFieldRulesSum)失败，请检查注册的服务是否正确！", "FieldPermissionCache_1", "bos-permission-cache", new Object[0])) + e.getMessage();
				logger.error(errorMsg);
			}
		}

		FieldControlRule fieldControlRule = null;

		StringBuilder sbSelectedFields = new StringBuilder("id").append(",").append("fieldperm.fieldrule.id")
				.append(",").append("fieldperm.fieldrule.fieldname").append(" fieldname").append(",")
				.append("fieldperm.fieldrule.rowcondition").append(" condition");
		String selectedFields = sbSelectedFields.toString();

		List<QFilter> filters = new ArrayList();

		filters.add(new QFilter("fieldperm.fieldrule.entitytype", "=", pEntityNum));
		filters.add(new QFilter("user", "=", Long.valueOf(pUserId)));
		if (StringUtils.isNotEmpty(pAppId)) {
			filters.add(new QFilter("fieldperm.fieldrule.bizapp", "=", pAppId));
		}
		DynamicObjectCollection userFieldPermDoc = QueryServiceHelper.query("perm_userfieldperm",
				selectedFields, filters.toArray(new QFilter[0]));

		Map<String, String> fieldCondMap = new HashMap<>();
		if ((userFieldPermDoc != null) && (userFieldPermDoc.size() > 0)) {
			for (DynamicObject dObj : userFieldPermDoc) {
				String fieldName = dObj.getString("fieldname");
				String condition = dObj.getString("condition");

				String oldCond = fieldCondMap.get(fieldName);

				// Per field, a stored "0" is final and a stored "20" is not replaced by "10"; any
				// other value is overwritten. For example, rows "10" then "20" leave "20", "20"
				// then "10" leave "20", and "10" then "0" leave "0".
				if (("0".equals(oldCond))
						|| (("20".equals(oldCond)) && ("10".equals(condition)))) {
					continue;
				}
				fieldCondMap.put(fieldName, condition);
			}

		}

		// Role rows are merged into the same map after the user rows, with the same precedence, so
		// a user "0" also wins over any role row.
		Set<String> roleIds = RoleCache.getRolesByUserId(Long.valueOf(pUserId));

		sbSelectedFields = new StringBuilder("id").append(",").append("fieldperm.fieldrule.fieldname")
				.append(" fieldname").append(",").append("fieldperm.fieldrule.rowcondition").append(" condition");
		selectedFields = sbSelectedFields.toString();

		filters = new ArrayList();
		filters.add(new QFilter("fieldperm.fieldrule.entitytype", "=", pEntityNum));
		filters.add(new QFilter("role", "in", roleIds));
		if (StringUtils.isNotEmpty(pAppId)) {
			filters.add(new QFilter("fieldperm.fieldrule.bizapp", "=", pAppId));
		}
		DynamicObjectCollection roleFieldPermDoc = QueryServiceHelper.query("perm_rolefieldperm",
				selectedFields, filters.toArray(new QFilter[0]));
		if ((roleFieldPermDoc != null) && (roleFieldPermDoc.size() > 0)) {
			for (DynamicObject dObj : roleFieldPermDoc) {
				String fieldName = dObj.getString("fieldname");
				String condition = dObj.getString("condition");

				String oldCond = fieldCondMap.get(fieldName);

				if (("0".equals(oldCond))
						|| (("20".equals(oldCond)) && ("10".equals(condition)))) {
					continue;
				}
				fieldCondMap.put(fieldName, condition);
			}

		}

		// Fields left at "0" or null are dropped, "20" goes to cannot-write and "10" to
		// cannot-read, so each field lands in at most one set. An empty map returns null.
		if (!fieldCondMap.isEmpty()) {
			fieldControlRule = new FieldControlRule();
			fieldControlRule.setCanNotReadFields(new HashSet<>());
			fieldControlRule.setCanNotWriteFields(new HashSet<>());

			for (Map.Entry<String, String> entry : fieldCondMap.entrySet()) {
				String fieldName = entry.getKey();
				String condition = entry.getValue();
				if ((condition == null) || (condition.equals("0")))
					continue;
				if (condition.equals("20")) {
					fieldControlRule.getCanNotWriteFields().add(fieldName);
				} else if (condition.equals("10")) {
					fieldControlRule.getCanNotReadFields().add(fieldName);
				}
			}

		}

		return fieldControlRule;
	}

	/**
	 * The merged rule per user, app and entity is cached in the object type. A null result is
	 * cached too, and read back as null without reloading until the entry is cleared.
	 */
	public static FieldControlRule getFieldRulesSum(long pUserId, String pAppId, String pEntityNum) {
		String type = CacheMrg.getType4FieldPermObj();
		String buildKey = buildKey("getFieldRulesSum", Long.valueOf(pUserId), pAppId, pEntityNum);
		FieldControlRule result = null;
		Map<String, Object> tempResult = null;

		String value = CacheMrg.getCache(type, buildKey);
		if (value == null) {
			result = loadFieldRulesSum(pUserId, pAppId, pEntityNum);

			if (result != null)
				CacheMrg.putCache(type, buildKey, SerializationUtils.toJsonString(result));
			else
				CacheMrg.putCache(type, buildKey, "");
		} else {
			if (StringUtils.isEmpty(value)) {
				result = null;
			} else {
				// The JSON goes through a Map and fromMapToFieldControlRule, so only the id, the
				// two field sets and the rule-field lists come back; the inherit mode does not.
				tempResult = (Map<String, Object>) SerializationUtils.fromJsonString(value, Map.class);
				if ((tempResult != null) && (!tempResult.isEmpty())) {
					result = fromMapToFieldControlRule(tempResult);
				}
			}
		}

		return result;
	}

	/**
	 * 从缓存以及数据库中加载用户的规则（即使没有角色、自定义权限也要设置一个标记放到缓存的）
	 */
	private static FieldControlRules loadFieldControlRules(long pUserId, String pAppId, String pEntityNum) {
		logger.info("[loadFieldControlRules]入参: userId=" + pUserId + ", appId=" + pAppId + ", entityNum=" + pEntityNum);
		String type = CacheMrg.getType4FieldPerm();
		// Stored in the rule cache type, so removeAllCache also drops it.
		String userFieldPermRedisKey = pUserId + "_" + pAppId + "_" + pEntityNum + "_fieldperm_detail";
		FieldControlRules fieldControlRules = new FieldControlRules();
		List<FieldPermissionInfo> fieldPermOrgs = null;
		Map<Long, Map<Boolean, FieldControlRule>> fieldControlRuleMap = new HashMap<>(16);
		Set<Long> orgIdSet = new HashSet<>(16);

		// 先查询是否存在缓存
		String fieldPermCache = CacheMrg.getCache(type, userFieldPermRedisKey);
		logger.info("[loadFieldControlRules]缓存获取用户(id = " + pUserId + ") 字段权限信息： type = " + type
				+ ", key = " + userFieldPermRedisKey + ", value = " + fieldPermCache);
		
		// A cached detail list is rebuilt into org → (include-sub flag → rule) and the org set,
		// and then joins the shared tail below.
		if (fieldPermCache != null && !EMPTY_FIELDPERM.equals(fieldPermCache)) {
			// 根据权限列表对象构造规则集合
			fieldPermOrgs = SerializationUtils.fromJsonStringToList(fieldPermCache, FieldPermissionInfo.class);
			for (FieldPermissionInfo fieldPermOrg : fieldPermOrgs) {
				Map<Boolean, FieldControlRule> ruleMap = fieldControlRuleMap.get(fieldPermOrg.getOrgId());
				if (ruleMap == null) {
					ruleMap = new HashMap<>(2);
				}
				orgIdSet.add(fieldPermOrg.getOrgId());
				ruleMap.put(fieldPermOrg.getIncludeSubOrg(), fieldPermOrg.getFieldControlRule());
				fieldControlRuleMap.put(fieldPermOrg.getOrgId(), ruleMap);
			}
		} else {
			if (EMPTY_FIELDPERM.equals(fieldPermCache)) {
				logger.info("[loadFieldControlRules]获取用户(id = " + pUserId + ") 字段权限信息[END]：" + SerializationUtils.toJsonString(fieldControlRules));
				// 如果缓存中存在 并且为 空
				return fieldControlRules;
			}
			Map<String, Object> customParam = new HashMap<>();
			CustomPermServInfo customServInfo = CustomPermServInfo.getCustPermServInfo(pAppId, customParam);
			// A custom service result is returned directly and not cached. If the call throws, the
			// error is logged and the database path below runs.
			if (customServInfo != null) {
				String servFactory = customServInfo.getServiceFactory();
				String servName = customServInfo.getServiceName();

				String appNum = customServInfo.getAppNum();
				String servAppNum = customServInfo.getServAppNum();
				Object customResult = null;
				DispatchService service = ServiceLookup.lookup(DispatchService.class, servAppNum);
				try {
					customResult = service.invoke(servFactory, servName, "getFieldControlRules",
							new Object[] { Long.valueOf(pUserId), pAppId, pEntityNum, customParam });

					FieldControlRules fcrs = (FieldControlRules) customResult;
					logger.info("[loadFieldControlRules]数据库获取用户自定义(id = " + pUserId + ") 字段权限信息[END]：" + SerializationUtils.toJsonString(fcrs));
					return fcrs;
				} catch (Exception e) {
					String errorMsg = (getMessage1() + appNum + ResManager.loadKDString("）的自定义扩展字段权限(getFieldControlRule)失败，请检查注册的服务是否正确！", "FieldPermissionCache_2", "bos-permission-cache", new Object[0])) + e.getMessage();
					logger.error(errorMsg);
				}
			}
			fieldPermOrgs = new ArrayList<>(10);
			// Joining T_PERM_USERPERM supplies the include-sub flag of the user's grant at each
			// org. Ordering by org lets queryFieldPermDetail reuse the current rule across
			// consecutive rows.
			StringBuilder userSelectedFields = new StringBuilder(
					" SELECT DISTINCT ufp.forgid, up.fisincludesuborg, fpd.ffieldname, fpd.fcontrolmode FROM t_perm_userfieldperm ufp ")
							.append(" INNER JOIN t_perm_userperm up ON (up.fuserid = ufp.fuserid AND up.forgid = ufp.forgid) ")
							.append(" INNER JOIN t_perm_fieldpermdetail fpd ON (fpd.fid = ufp.ffieldpermid) ")
							.append(" WHERE ufp.fuserid = ? ")
							.append(" AND (fpd.fentitytypeid = ? AND fpd.fbizappid = ?) ORDER BY ufp.FORGID");
			
			SqlParameter[] userParams = new SqlParameter[] {
					new SqlParameter(PARAM_FUSERID, -5, pUserId),
					new SqlParameter(PARAM_FENTITYTYPEID, 12, pEntityNum),
					new SqlParameter(PARAM_FBIZAPPID, 12, pAppId)};
			
			// 查询出用户所拥有的字段权限
			Map<Long, Map<Boolean, FieldControlRule>> userFieldPermMap = queryFieldPermDetail(orgIdSet, userSelectedFields.toString(), userParams, "0");

			// Orgs come from the user's biz roles and, when single biz role is off, also from
			// direct user roles through the UNION. The outer SELECT lets one ORDER BY cover the
			// combined rows.
			StringBuilder roleSelectedFields = new StringBuilder(" SELECT * FROM (")
					.append(" SELECT bo.forgid, bo.fisincludesuborg, fpd.ffieldname, fpd.fcontrolmode, rfp.FINHERITMODE from T_PERM_USERBIZROLE ubr ")
					.append(" LEFT JOIN T_PERM_BIZROLEORG bo on ubr.fbizroleid = bo.fid ")
					.append(  " LEFT JOIN T_PERM_BIZROLECOMROLE bcr on bcr.fid = ubr.fbizroleid ")
					.append(" LEFT JOIN T_PERM_ROLEFIELDPERM rfp ON rfp.FROLEID = bcr.FROLEID ")
					.append(" LEFT JOIN T_PERM_FIELDPERMDETAIL fpd ON fpd.fid = rfp.ffieldpermid ")
					.append(" WHERE ubr.fuserid = ? ")
					.append(" AND (fpd.fentitytypeid = ? AND fpd.fbizappid = ?) ");
			// With single biz role on, only the selected biz role is matched, and an unselected
			// role binds 0. That gives four parameters, while the UNION form repeats the three
			// markers and needs six.
			if(PermCommonUtil.isEnableSingleBizRole()){
				String selBizRoleId = UserBizRoleCache.getSelBizRole(pUserId);
				roleSelectedFields.append(" AND ubr.fbizroleid = ?) T ");
				userParams = new SqlParameter[] {
						new SqlParameter(PARAM_FUSERID, -5, pUserId),
						new SqlParameter(PARAM_FENTITYTYPEID, 12, pEntityNum),
						new SqlParameter(PARAM_FBIZAPPID, 12, pAppId),
						new SqlParameter(":FBIZROLEID", -5, StringUtils.isEmpty(selBizRoleId)?0L:Long.parseLong(selBizRoleId))};
			}else{
				roleSelectedFields.append(" UNION ")
					.append(" SELECT ur.forgid, ur.fisincludesuborg, fpd.ffieldname, fpd.fcontrolmode, rfp.FINHERITMODE from T_PERM_USERROLE ur ")
					.append(" LEFT JOIN T_PERM_ROLEFIELDPERM rfp ON rfp.FROLEID = ur.FROLEID ")
					.append(" LEFT JOIN T_PERM_FIELDPERMDETAIL fpd ON fpd.fid = rfp.ffieldpermid ")
					.append(" WHERE ur.fuserid = ? ")
					.append(" AND (fpd.fentitytypeid = ? AND fpd.fbizappid = ?)) T ");
				userParams = new SqlParameter[] {
						new SqlParameter(PARAM_FUSERID, -5, pUserId),
						new SqlParameter(PARAM_FENTITYTYPEID, 12, pEntityNum),
						new SqlParameter(PARAM_FBIZAPPID, 12, pAppId),
						new SqlParameter(PARAM_FUSERID, -5, pUserId),
						new SqlParameter(PARAM_FENTITYTYPEID, 12, pEntityNum),
						new SqlParameter(PARAM_FBIZAPPID, 12, pAppId)};
			}
			roleSelectedFields.append(" ORDER BY T.FORGID ");
			
			Map<Long, Map<Boolean, FieldControlRule>> roleFieldPermMap = queryFieldPermDetail(orgIdSet, roleSelectedFields.toString(), userParams, "1");

			// Nothing found on either side: the marker is cached so later calls skip every query.
			if (CollectionUtils.isEmpty(orgIdSet)) {
				// 如果角色和用户都没有进行任何权限点的设置 则放入标记，避免服务穿透
				CacheMrg.putCache(type, userFieldPermRedisKey, EMPTY_FIELDPERM);
				logger.info("[loadFieldControlRules]数据库获取用户(id = " + pUserId + ") 字段权限信息成功并设置缓存[END]： type = " + type + ", key = " + userFieldPermRedisKey + ", value = " + EMPTY_FIELDPERM);
				return fieldControlRules;
			} else {
				// 双方都有数据时
				if (!CollectionUtils.isEmpty(userFieldPermMap) && !CollectionUtils.isEmpty(roleFieldPermMap)) {
					for (Long aLong : orgIdSet) {
						Map<Boolean, FieldControlRule> controlRuleMap = new HashMap<>(2);
						// Both maps are non-empty but an org may appear in only one; the else
						// branch below assumes roleData exists whenever userData is missing.
						// Each side holds one rule per include-sub-org flag of its grants or roles.
						Map<Boolean, FieldControlRule> userData = userFieldPermMap.get(aLong);
						Map<Boolean, FieldControlRule> roleData = roleFieldPermMap.get(aLong);
						if (!CollectionUtils.isEmpty(userData)) {
							controlRuleMap.putAll(userData);
							if (!CollectionUtils.isEmpty(roleData)) {
								for (Map.Entry<Boolean, FieldControlRule> roleEntry : roleData.entrySet()) {
									FieldControlRule userRule = controlRuleMap.get(roleEntry.getKey());
									FieldControlRule roleRule = roleEntry.getValue();
									if (userRule == null) {
										controlRuleMap.put(roleEntry.getKey(), roleRule);
									} else {
										userRule.getCanNotReadFields().addAll(roleRule.getCanNotReadFields());
										userRule.getCanNotWriteFields().addAll(roleRule.getCanNotWriteFields());
									}
								}
							}
						} else {
							controlRuleMap.putAll(roleData);
						}
						// Flattened into FieldPermissionInfo entries for the cache; the first
						// branch above reads this same shape back.
						for (Map.Entry<Boolean, FieldControlRule> ruleEntry : controlRuleMap.entrySet()) {
							FieldPermissionInfo fieldPermissionInfo = new FieldPermissionInfo();
							fieldPermissionInfo.setOrgId(aLong);
							fieldPermissionInfo.setIncludeSubOrg(ruleEntry.getKey());
							fieldPermissionInfo.setFieldControlRule(ruleEntry.getValue());
							fieldPermOrgs.add(fieldPermissionInfo);
						}
						fieldControlRuleMap.put(aLong, controlRuleMap);
					}
				} else {
					// Since orgIdSet is not empty, at least one map holds data, and that map is
					// taken as is.
					Map<Long, Map<Boolean, FieldControlRule>> fieldPermMap = null;
					// 一方有一方没有只需要用map接收有的即可
					if (CollectionUtils.isEmpty(userFieldPermMap)) {
						fieldPermMap = roleFieldPermMap;
					}
					if (CollectionUtils.isEmpty(roleFieldPermMap)) {
						fieldPermMap = userFieldPermMap;
					}
					for (Map.Entry<Long, Map<Boolean, FieldControlRule>> fieldMapEntry : fieldPermMap.entrySet()) {
						Map<Boolean, FieldControlRule> controlRuleMap = fieldMapEntry.getValue();
						Long orgId = fieldMapEntry.getKey();
						for (Map.Entry<Boolean, FieldControlRule> ruleEntry : controlRuleMap.entrySet()) {
							FieldPermissionInfo fieldPermissionInfo = new FieldPermissionInfo();
							fieldPermissionInfo.setOrgId(orgId);
							fieldPermissionInfo.setIncludeSubOrg(ruleEntry.getKey());
							fieldPermissionInfo.setFieldControlRule(ruleEntry.getValue());
							fieldPermOrgs.add(fieldPermissionInfo);
						}
						fieldControlRuleMap.put(orgId, controlRuleMap);
					}
				}

				// Cached before the superior merge below, so that merge runs again on every call,
				// whether the list came from cache or database.
				String value = SerializationUtils.toJsonString(fieldPermOrgs);
				logger.info("[loadFieldControlRules]数据库获取用户(id = " + pUserId + ") 字段权限信息成功并设置缓存：" + " type = " + type + ", key = " + userFieldPermRedisKey + ", value = " + value);
				CacheMrg.putCache(type, userFieldPermRedisKey, value);
			}

		}
		// Builds the result DTOs. A false flag gives a DTO for that org alone; a true flag also
		// takes fields from include-sub rules at superior orgs in orgIdSet, and lists the org's
		// subordinates.
		String orgFunc = getOrgFunc(pEntityNum);
		for (Long orgId : orgIdSet) {
			// 按是否包含下级组织分别生成规则
			Map<Boolean, FieldControlRule> fieldControlRule = fieldControlRuleMap.get(orgId);
			// Every org in orgIdSet has an entry in fieldControlRuleMap on both paths above.
			FieldControlRule only = fieldControlRule.get(false);
			FieldControlRule include = fieldControlRule.get(true);
			if (only != null) {
				FieldControlRuleDto fieldControlRuleDto = new FieldControlRuleDto();
				fieldControlRuleDto.setFieldControlRule(only);
				fieldControlRuleDto.setMainOrgId(orgId);
				fieldControlRuleDto.setIncludeSubOrg(false);
				fieldControlRules.getFieldControlRuleDtos().add(fieldControlRuleDto);
			}
			if (include != null) {
				FieldControlRuleDto fieldControlRuleDto = new FieldControlRuleDto();
				// 拿取上层
				List<Long> superiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs(orgFunc, orgId);
				if (!CollectionUtils.isEmpty(superiorOrgs)) {
					for (Long select : orgIdSet) {
						// For example, org 200 with include rule {a} and superior 10 with include
						// rule {b} gives org 200's DTO {a, b}. Superiors outside orgIdSet add
						// nothing.
						if (superiorOrgs.contains(select)) {
							Map<Boolean, FieldControlRule> booleanFieldControlRuleMap = fieldControlRuleMap
									.get(select);
							FieldControlRule rule = booleanFieldControlRuleMap.get(true);
							if (rule != null) {
								// Only this call's objects change: on the database path the JSON
								// was stored before this point, and on the cache path the objects
								// were just parsed from it.
								include.getCanNotWriteFields().addAll(rule.getCanNotWriteFields());
								include.getCanNotReadFields().addAll(rule.getCanNotReadFields());
							}
						}
					}
				}
				fieldControlRuleDto.setFieldControlRule(include);
				fieldControlRuleDto.setMainOrgId(orgId);
				fieldControlRuleDto.setIncludeSubOrg(true);
				List<Long> orgIds = new ArrayList<>(1);
				orgIds.add(orgId);
				List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(orgFunc, orgIds,
						false);
				fieldControlRuleDto.setSubOrgId(allSubordinateOrgs);
				fieldControlRules.getFieldControlRuleDtos().add(fieldControlRuleDto);
			}
		}
		logger.info("[loadFieldControlRules]获取用户(id = " + pUserId + ") 字段权限信息[END]：" + SerializationUtils.toJsonString(fieldControlRules));
		
		return fieldControlRules;
	}
	/***
	 * 查询用户/角色对应的字段权限
	 * 同时将查询到的组织id填入参数orgIdSet
	 * @param orgIdSet 存储查询到的组织id
	 * @param sql 查用户/角色的sql
	 * @param queryParams 查用户/角色的sql中需要的所有参数
	 * @param type 0:用户   1：角色
	 * @return 组织id对应的规则及是否包含下级
	 */
	private static Map<Long, Map<Boolean, FieldControlRule>> queryFieldPermDetail(Set<Long> orgIdSet,
			String sql, SqlParameter[] queryParams, String type) {
		// Groups rows by org and include-sub flag. The current rule is reused while consecutive
		// rows share that pair; otherwise it is looked up or created with computeIfAbsent, so rows
		// arriving out of order still land in the right rule.
		Map<Long, Map<Boolean, FieldControlRule>> fieldPermMap = (Map) DB.query(DBRoute.permission, sql,
				queryParams, new ResultSetHandler<Map<Long, Map<Boolean, FieldControlRule>>>() {
					@Override
					public Map<Long, Map<Boolean, FieldControlRule>> handle(ResultSet rs) throws SQLException {
						Map<Long, Map<Boolean, FieldControlRule>> result = new HashMap<>(16);
						Set<String> cantReads = null;
						Set<String> cantWrites = null;
						Long tempOrgId = null;
						Boolean tempIsincludesuborg = null;
						FieldControlRule rule = null;
						while (rs.next()) {
							// JDBC getLong gives 0 when forgid is NULL, as the LEFT JOINs of the
							// role query can produce, so such rows group under org 0.
							Long orgId = rs.getLong("forgid");
							// Each grant or role keeps its own include-sub-org flag, so the rows of
							// one org go to one rule per flag.
							Boolean isincludesuborg = "1".equals(rs.getString("fisincludesuborg"));
							// A change of org or flag switches cantReads and cantWrites to the
							// matching rule's sets before this row's field is added.
							if (!orgId.equals(tempOrgId) || !isincludesuborg.equals(tempIsincludesuborg)) {
								Map<Boolean, FieldControlRule> data = result.computeIfAbsent(orgId, k -> new HashMap<>(2));
								rule = data.get(isincludesuborg);
								if (rule == null) {
									rule = new FieldControlRule();
									data.put(isincludesuborg, rule);
									rule.setCanNotReadFields(new HashSet<>(16));
									rule.setCanNotWriteFields(new HashSet<>(16));
								}
								tempOrgId = orgId;
								tempIsincludesuborg = isincludesuborg;
								orgIdSet.add(orgId);

								cantReads = rule.getCanNotReadFields();
								cantWrites = rule.getCanNotWriteFields();

							}
							String controlMode = rs.getString("FCONTROLMODE");
							String fieldName = rs.getString("FFIELDNAME");
							// Same mode mapping as reloadFieldCache: "10" adds to cannot-read,
							// "20" to cannot-write, and anything else is ignored.
							if (controlMode.equals("10")) {
								cantReads.add(fieldName);
							} else if (controlMode.equals("20")) {
								cantWrites.add(fieldName);
							}
						}
						return result;
					}
				});

		return fieldPermMap;
	}

	/**
	 * Delegates straight to the loader; nothing is cached at this level.
	 */
	private static FieldControlRule getRoleFieldControlRule(long userId, Long orgId, String appId, String entityNum) {
		return loadRoleFieldControlRule(userId, orgId, appId, entityNum);
	}

	/**
	 * Resolves the user's role rules at one org through getFieldRuleNew. A single rule is returned
	 * as is, with its id and inherit mode. Several are unioned into a new rule without an id, e.g.
	 * {a} and {b} give {a, b}. None gives null.
	 */
	private static FieldControlRule loadRoleFieldControlRule(long userId, Long orgId, String appId, String entityNum) {
		assert (entityNum != null);
		String objectId = userId + "_" + orgId;
		String objectType = "1";

		if (StringUtils.isEmpty(appId)) {
			appId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
		}
		List<FieldControlRule> roleRules = getFieldRuleNew(objectId, objectType, appId, entityNum);
		if (!CollectionUtils.isEmpty(roleRules)) {
			if (roleRules.size() == 1) {
				return roleRules.get(0);
			}
			Set<String> canNotReadFields = new HashSet<>(20);
			Set<String> canNotWriteFields = new HashSet<>(20);
			for (FieldControlRule rule : roleRules) {
				/* 合并canNotReadFields */
				canNotReadFields.addAll(rule.getCanNotReadFields());
				/* 合并canNotWriteFields */
				canNotWriteFields.addAll(rule.getCanNotWriteFields());
			}
			FieldControlRule roleRule = new FieldControlRule();
			roleRule.setCanNotReadFields(canNotReadFields);
			roleRule.setCanNotWriteFields(canNotWriteFields);
			return roleRule;
		}

		return null;
	}

	/**
	 * Delegates straight to the loader; nothing is cached at this level.
	 */
	private static FieldControlRule getUserFieldControlRule(long userId, Long orgId, String appId, String entityNum) {
		return loadUserFieldControlRule(userId, orgId, appId, entityNum);
	}

	/**
	 * Same as the role loader but with objectType "0", so only the user's own grants at the org
	 * and at its superiors count.
	 */
	private static FieldControlRule loadUserFieldControlRule(long userId, Long orgId, String appId, String entityNum) {
		assert (entityNum != null);
		String objectId = userId + "_" + orgId;
		String objectType = "0";

		if (StringUtils.isEmpty(appId)) {
			appId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
		}
		List<FieldControlRule> userFieldRules = getFieldRuleNew(objectId, objectType, appId,
				entityNum);
		if (!CollectionUtils.isEmpty(userFieldRules)) {
			if (userFieldRules.size() == 1) {
				return userFieldRules.get(0);
			}
			Set<String> canNotReadFields = new HashSet<>(20);
			Set<String> canNotWriteFields = new HashSet<>(20);
			for (FieldControlRule rule : userFieldRules) {
				/* 合并canNotReadFields */
				canNotReadFields.addAll(rule.getCanNotReadFields());
				/* 合并canNotWriteFields */
				canNotWriteFields.addAll(rule.getCanNotWriteFields());
			}
			FieldControlRule rule = new FieldControlRule();
			rule.setCanNotReadFields(canNotReadFields);
			rule.setCanNotWriteFields(canNotWriteFields);
			return rule;
		}

		return null;
	}
	/**
	 * 获取用户的所有规则
	 */
	public static FieldControlRules getFieldControlRules(long pUserId, String pAppId, String pEntityNum) {
		// Not cached as a whole here: loadFieldControlRules caches the per-org detail list and
		// redoes the superior merge on every call.
		return loadFieldControlRules(pUserId, pAppId, pEntityNum);
	}

	/**
	 * Collects the user's own rules for the org and the rules of every role from UserRoleCache,
	 * including roles held at superior orgs, each through getFieldRule, and unions them.
	 */
	private static FieldControlRule loadFieldControlRuleOriginal(long userId, long orgId, String appId,
			String entityNum) {
		List<FieldControlRule> allRuleList = new ArrayList<>();
		String objectId = userId + "_" + orgId;
		String objectType = "0";

		if (StringUtils.isEmpty(appId)) {
			appId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
		}
		List<FieldControlRule> userFieldRules = getFieldRule(objectId, objectType, appId, entityNum);
		if ((userFieldRules != null) && (userFieldRules.size() > 0)) {
			allRuleList.addAll(userFieldRules);
		}
		PermissionControlType permCtrlType = EntityMetadataCache.getPermissionControlType(entityNum);
		String dataDimensionFieldKey = permCtrlType.getDataDimensionField();
		if (StringUtils.isEmpty(dataDimensionFieldKey)) {
			dataDimensionFieldKey = EntityMetadataCache.getDataEntityType(entityNum).getMainOrg();
		}

		String orgFunc = "15";
		if (StringUtils.isNotEmpty(dataDimensionFieldKey)) {
			DynamicProperty property = EntityMetadataCache.getDataEntityType(entityNum)
					.getProperty(dataDimensionFieldKey);
			if (property instanceof OrgProp) {
				orgFunc = ((OrgProp) property).getOrgFunc();
				if (StringUtils.isEmpty(orgFunc)) {
					orgFunc = "15";
				}
			}
		}
		// The role list depends on the org function and the dimension, both derived from the
		// entity above.
		List<RoleInfo> roles = UserRoleCache.getUserRolesIncludeSuperior(userId, orgId, orgFunc,
				permCtrlType.getDimension());
		if (roles != null) {
			for (RoleInfo role : roles) {
				List<FieldControlRule> roleRules = getFieldRule(role.getId(), "1", appId, entityNum);
				if ((roleRules != null) && (roleRules.size() > 0)) {
					allRuleList.addAll(roleRules);
				}
			}
		}
		if (!allRuleList.isEmpty()) {
			// A single rule is returned unchanged with its id; several are merged into an id-less
			// rule, and no rule gives null.
			if (allRuleList.size() == 1) {
				return allRuleList.get(0);
			}
			Set<String> canNotReadFields = new HashSet<>(20);
			Set<String> canNotWriteFields = new HashSet<>(20);
			for (FieldControlRule rule : allRuleList) {
				/* 合并canNotReadFields */
				canNotReadFields.addAll(rule.getCanNotReadFields());
				/* 合并canNotWriteFields */
				canNotWriteFields.addAll(rule.getCanNotWriteFields());
			}
			FieldControlRule retRule = new FieldControlRule();
			retRule.setCanNotReadFields(canNotReadFields);
			retRule.setCanNotWriteFields(canNotWriteFields);
			return retRule;
		}

		return null;
	}

	/**
	 * A custom service registered for the app takes over entirely. Unlike loadFieldRulesSum, a
	 * failed call is logged and rethrown as KDBizException instead of falling back to the
	 * database.
	 */
	private static FieldControlRule loadFieldControlRule(long userId, long orgId, String appId, String entityNum) {
		assert (entityNum != null);
		Map<String, Object> customParam = new HashMap<>();
		CustomPermServInfo customServInfo = CustomPermServInfo.getCustPermServInfo(appId, customParam);
		if (customServInfo != null) {
			String servFactory = customServInfo.getServiceFactory();
			String servName = customServInfo.getServiceName();

			String appNum = customServInfo.getAppNum();
			String servAppNum = customServInfo.getServAppNum();
			Object customResult = null;
			DispatchService service = ServiceLookup.lookup(DispatchService.class, servAppNum);
			try {
				customResult = service.invoke(servFactory, servName, "getFieldControlRule",
						new Object[] { Long.valueOf(userId), Long.valueOf(orgId), appId,
								entityNum, customParam });

				return (FieldControlRule) customResult;
			} catch (Exception e) {
				String errorMsg = (getMessage1() + appNum + ResManager.loadKDString("）的自定义扩展数据规则(getFieldControlRule)失败，请检查注册的服务是否正确！", "FieldPermissionCache_3", "bos-permission-cache", new Object[0])) + e.getMessage();
				logger.error(errorMsg);
				throw new KDBizException(errorMsg);
			}
		}

		return loadFieldControlRuleOriginal(userId, orgId, appId, entityNum);
	}
	/**
	 * 获取字段权限规则
	 */
	public static FieldControlRule getFieldControlRule(long userId, long orgId, String appId, String entityNum) {
		// Cached per user, org, app and entity in the object type, following the same pattern as
		// getFieldRulesSum: a miss loads and stores, a stored null result reads back as null.
		String type = CacheMrg.getType4FieldPermObj();
		String buildKey = buildKey("getFieldControlRule", Long.valueOf(userId), Long.valueOf(orgId), appId,
				entityNum);
		FieldControlRule result = null;
		Map<String, Object> tempResult = null;

		String value = CacheMrg.getCache(type, buildKey);
		if (value == null) {
			result = loadFieldControlRule(userId, orgId, appId, entityNum);

			if (result != null)
				CacheMrg.putCache(type, buildKey, SerializationUtils.toJsonString(result));
			else
				CacheMrg.putCache(type, buildKey, "");
		} else {
			if (StringUtils.isEmpty(value)) {
				result = null;
			} else {
				tempResult = (Map<String, Object>) SerializationUtils.fromJsonString(value, Map.class);
				if ((tempResult != null) && (!tempResult.isEmpty())) {
					result = fromMapToFieldControlRule(tempResult);
				}
			}
		}
		return result;
	}

	/**
	 * Finds the orgs where the user has grants for the entity, optionally limited to the app, and
	 * maps each to getFieldControlRule for that org. Repeated orgs overwrite the same key, and no
	 * rows give null.
	 */
	@Deprecated
	private static Map<Long, FieldControlRule> loadAllFieldControlRule(long pUserId, String pAppId,
			String pEntityNum) {
		String PROP_ORG = "org";
		String PROP_BIZAPP = "fieldperm.fieldrule.bizapp";
		String PROP_ENTITYTYPE = "fieldperm.fieldrule.entitytype";
		String PROP_USER = "user";

		String UserFieldPermEntityType = "perm_userfieldperm";

		Map<Long, FieldControlRule> fcrMap = null;

		StringBuilder sbSelectedFields = new StringBuilder("id").append(",").append(PROP_ORG);
		String selectedFields = sbSelectedFields.toString();

		List<QFilter> filters = new ArrayList();

		filters.add(new QFilter(PROP_ENTITYTYPE, "=", pEntityNum));
		filters.add(new QFilter(PROP_USER, "=", Long.valueOf(pUserId)));
		if (StringUtils.isNotEmpty(pAppId)) {
			filters.add(new QFilter(PROP_BIZAPP, "=", pAppId));
		}
		DynamicObjectCollection doc = QueryServiceHelper.query(UserFieldPermEntityType, selectedFields,
				filters.toArray(new QFilter[0]));
		if ((doc != null) && (doc.size() > 0)) {
			fcrMap = new HashMap<>();
			for (DynamicObject dObj : doc) {
				Long orgId = Long.valueOf(dObj.getLong(PROP_ORG));
				FieldControlRule fcr = getFieldControlRule(pUserId, orgId.longValue(), pAppId,
						pEntityNum);
				fcrMap.put(orgId, fcr);
			}
		}

		return fcrMap;
	}

	@Deprecated
	public static Map<Long, FieldControlRule> getAllFieldControlRule(long pUserId, String pAppId,
			String pEntityNum) {
		String type = CacheMrg.getType4FieldPermObj();
		String buildKey = buildKey("getAllFieldControlRule", Long.valueOf(pUserId), pAppId,
				pEntityNum);
		Map<String, Map<String, Object>> tempResult = null;
		Map<Long, FieldControlRule> result = null;
		// The cache key was built from the pAppId passed in, before this resolution.
		if (StringUtils.isEmpty(pAppId)) {
			pAppId = PermCommonUtil.getCheckPermAppId(pAppId, pEntityNum);
		}
		String value = CacheMrg.getCache(type, buildKey);
		if (value == null) {
			result = loadAllFieldControlRule(pUserId, pAppId, pEntityNum);

			if (result != null)
				CacheMrg.putCache(type, buildKey, SerializationUtils.toJsonString(result));
			else
				CacheMrg.putCache(type, buildKey, "");
		} else {
			if (StringUtils.isEmpty(value)) {
				result = null;
			} else {
				// JSON object keys are strings, so each key goes back to a Long org id. Entries
				// whose rule map is null or empty are left out of the result.
				tempResult = (Map<String, Map<String, Object>>) SerializationUtils
						.fromJsonString(value, Map.class);
				if ((tempResult != null) && (!tempResult.isEmpty())) {
					result = new HashMap<>();
					for (Map.Entry<String, Map<String, Object>> entry : tempResult.entrySet()) {
						String key = entry.getKey();
						Map<String, Object> map = entry.getValue();
						if ((map != null) && (!map.isEmpty())) {
							FieldControlRule fcr = fromMapToFieldControlRule(map);
							result.put(Long.valueOf(key), fcr);
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Rebuilds a rule from a JSON-parsed map. canNotWriteFields and canNotReadFields must be
	 * present as lists, because each is copied into a new HashSet. Rule-field lists stay unset
	 * when missing or empty.
	 */
	public static FieldControlRule fromMapToFieldControlRule(Map<String, Object> map) {
		FieldControlRule result = new FieldControlRule();

		result.setId((String) map.get("id"));
		result.setCanNotWriteFields(new HashSet<>((List) map.get("canNotWriteFields")));
		result.setCanNotReadFields(new HashSet<>((List) map.get("canNotReadFields")));

		List<Map<String, Object>> canNotWriteRuleList = (List<Map<String, Object>>) map
				.get("canNotWriteRuleFields");
		List<FieldControlRuleField> tempCanNotWriteRuleList = null;
		if (!CollectionUtils.isEmpty(canNotWriteRuleList)) {
			tempCanNotWriteRuleList = new ArrayList<>(canNotWriteRuleList.size());
			for (Map<String, Object> canNotWriteRule : canNotWriteRuleList) {
				FieldControlRuleField fcrf = fromMapToFieldControlRuleField(canNotWriteRule);
				tempCanNotWriteRuleList.add(fcrf);
			}
			result.setCanNotWriteRuleFields(tempCanNotWriteRuleList);
		}

		List<Map<String, Object>> canNotReadRuleList = (List<Map<String, Object>>) map
				.get("canNotReadRuleFields");
		List<FieldControlRuleField> tempCanNotReadRuleList = null;
		if (!CollectionUtils.isEmpty(canNotReadRuleList)) {
			tempCanNotReadRuleList = new ArrayList<>(canNotReadRuleList.size());
			for (Map<String, Object> canNotReadRule : canNotReadRuleList) {
				FieldControlRuleField fcrf = fromMapToFieldControlRuleField(canNotReadRule);
				tempCanNotReadRuleList.add(fcrf);
			}
			result.setCanNotReadRuleFields(tempCanNotReadRuleList);
		}

		return result;
	}

	/**
	 * Only the "field" entry is copied into the new rule field.
	 */
	public static FieldControlRuleField fromMapToFieldControlRuleField(Map<String, Object> map) {
		FieldControlRuleField result = new FieldControlRuleField();

		result.setField((String) map.get("field"));

		return result;
	}
}
