/*
 * Blocks deletion of data rules that are still assigned to users or roles. validate first maps
 * each entity's bill primary key to the entity and joins those keys into one comma list. It then
 * runs four queries on the permission route over that list: user and role assignments, each
 * through permission item entries and through property entries. For each section it batch-loads
 * the user or role, application, entity, permission item and dimension objects through the cache,
 * then walks the rows. Every row whose objects all resolve adds an error to the entity of the
 * matching rule, which fails that rule's deletion. The map and id list are shared by all four
 * sections, and the dimension type name cache by the two user sections.
 */
package kd.bos.permission.opplugin;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 数据规则删除前拦截已经被分配到用户和角色的规则
 */
public class DataRuleDelValidator extends AbstractValidator {
	/**
	 * Passed as the resource project argument to every ResManager.loadKDString call, so all
	 * messages resolve from the same resource set.
	 */
	private static final String SYSTEM_TYPE = "bos-permission-opplugin";

	/**
	 * Entity type numbers given to BusinessDataServiceHelper.loadFromCache; this and the next
	 * three select the user, application, entity object and permission item types used to show
	 * each hop of a reference path.
	 */
	private static final String USER_MAIN_ENTITY_TYPE = "bos_user";

	private static final String BIZAPP_MAIN_ENTITY_TYPE = "bos_devportal_bizapp";

	private static final String ENTOBJ_MAIN_ENTITY_TYPE = "bos_entityobject";

	private static final String PERMITEM_MAIN_ENTITY_TYPE = "perm_permitem";

	/**
	 * Field keys read from every loaded object to build the "number,name" pairs shown in a
	 * reference path.
	 */
	private static final String PROP_NUMBER = "number";

	private static final String PROP_NAME = "name";

	/**
	 * Used only to log a failed property display name lookup in the two property sections, after
	 * which that row is skipped.
	 */
	private static final Log logger = LogFactory.getLog(DataRuleDelValidator.class);

	/**
	 * Runs the four reference checks in order; each one only adds error messages and never stops
	 * the others, so one rule can collect messages from several sections.
	 */
	@Override
	public void validate() {
		// Keyed by bill primary key so that the rule id returned in each query row finds the
		// entity that should carry the error; if two entities share a key, the later one replaces
		// the earlier.
		Map<Long, ExtendedDataEntity> dataRuleIdAndObjMap = new HashMap<>(8);
		for (ExtendedDataEntity dynamicObject : this.dataEntities) {
			// The cast expects a Long key; entities with a null or zero key are skipped, so they
			// are never queried and never get an error.
			Long billPkd = (Long) dynamicObject.getBillPkId();
			if (billPkd == null || billPkd == 0L){
				continue;
			}
			dataRuleIdAndObjMap.put(billPkd, dynamicObject);
		}

		// Joins the rule ids into the text of every IN clause below; ids 101 and 102 give
		// "101,102".
		StringBuilder sbDataRuleIds = new StringBuilder();
		Set<Long> dataRuleIds = dataRuleIdAndObjMap.keySet();
		int i = 0;
		for (Long dataRuleId : dataRuleIds) {
			sbDataRuleIds.append(dataRuleId);
			// A comma follows every id but the last, using the counter i against the set size; for
			// three ids the commas come after positions 0 and 1 only.
			if (i != dataRuleIds.size() - 1) {
				sbDataRuleIds.append(',');
			}
			i++;
		}
		// 数据规则被引用标志
		boolean existRef = false;
		// Dimension entity type number to localized display name, filled in section 1 and reused
		// in section 2 so a type already resolved is not looked up again.
		Map<String, String> dimEntInfoMap = new HashMap<>(8);
		// 1、查询被实体级别数据规则分配给用户的数据规则
		StringBuilder queryUserPermItemDataRules = new StringBuilder();
		// Section 1 joins each user assignment to its dimension rows, its rules entry, the rule
		// and the rule's permission item entries, so each row is one user, dimension object,
		// application, entity, permission item and rule.
		queryUserPermItemDataRules.append("select udrs.fuserid userid, udrsd.fdimobjid dimobjid, udrsd.fdimtype dimtypeentnum, ");
		queryUserPermItemDataRules.append("drse.fbizappid appid, drse.fentitynum entitynum, dre.fpermitemid permitemid, dre.fdataruleid drid ");
		queryUserPermItemDataRules.append("from t_perm_userdatarules udrs                                            ");
		queryUserPermItemDataRules.append("inner join t_perm_userdatarules_dim udrsd  on(udrs.fid = udrsd.fid)       ");
		queryUserPermItemDataRules.append("inner join t_perm_datarules_entry drse on(udrs.fdatarulesid = drse.fid)   ");
		queryUserPermItemDataRules.append("inner join t_perm_datarule dr on(drse.fdataruleid = dr.fid)               ");
		queryUserPermItemDataRules.append("inner join t_perm_datarule_entry dre on(dr.fid = dre.fid)                 ");
		queryUserPermItemDataRules.append("where dre.fdataruleid in("+sbDataRuleIds+")");

		// The handler copies each row into a seven-slot array: user id, dimension object id,
		// dimension type number, application id, entity number, permission item id and rule id;
		// the later loops read these slots by index.
		List<Object[]> userPermItemDrResultList = DB.query(DBRoute.permission, queryUserPermItemDataRules.toString(),
				new ResultSetHandler<List<Object[]>>() {
					@Override
					public List<Object[]> handle(ResultSet rs) throws Exception {
						List<Object[]> resultList = new ArrayList<>(8);
						while (rs.next()) {
							// getLong returns 0 when the column is NULL, so the id slots are never
							// null but may hold 0, which then finds no cached object and the row
							// is skipped.
							Long userId = rs.getLong("userid");
							Long dimObjId = rs.getLong("dimobjid");
							String dimEntNum = rs.getString("dimtypeentnum");
							String appId = rs.getString("appid");
							String entNum = rs.getString("entitynum");
							String permItemId = rs.getString("permitemid");
							Long dataRuleId = rs.getLong("drid");
							Object[] resultArr = new Object[7];
							resultArr[0] = userId;
							resultArr[1] = dimObjId;
							resultArr[2] = dimEntNum;
							resultArr[3] = appId;
							resultArr[4] = entNum;
							resultArr[5] = permItemId;
							resultArr[6] = dataRuleId;
							resultList.add(resultArr);
						}
						return resultList;
					}

				});

		// With no matching assignment rows the whole section is skipped and no cache loads run.
		if (!CollectionUtils.isEmpty(userPermItemDrResultList)) {
			Set<Long> userIds = new HashSet<>(8);
			Set<Long> dimObjIds = new HashSet<>(8);
			Set<String> dimEntNums = new HashSet<>(8);
			Set<String> appIds = new HashSet<>(8);
			Set<String> entNums = new HashSet<>(8);
			Set<String> permItemIds = new HashSet<>(8);
			// Groups dimension object ids by dimension type number, since each type must be loaded
			// from the cache under its own entity number.
			Map<String, List<Long>> dimObjInfoMap = new HashMap<>(8);
			for (Object[] resultArr : userPermItemDrResultList) {
				userIds.add((Long) resultArr[0]);
				dimObjIds.add((Long) resultArr[1]);
				dimEntNums.add((String) resultArr[2]);
				appIds.add((String) resultArr[3]);
				entNums.add((String) resultArr[4]);
				permItemIds.add((String) resultArr[5]);
				dimObjInfoMap.computeIfAbsent((String) resultArr[2], k -> new ArrayList<>(8)).add((Long) resultArr[1]);
			}

			// 查询维度类型的实体名并设置到map中
			for (String dimEntNum : dimEntNums) {
				// An empty type number has no metadata to read, so it gets no display name.
				if (StringUtils.isEmpty(dimEntNum)) {
					continue;
				}
				// A name already cached, from this loop or from the other user section, is kept
				// instead of reading the metadata again.
				if (StringUtils.isNotEmpty(dimEntInfoMap.get(dimEntNum))) {
					continue;
				}
				String dimEntName = EntityMetadataCache.getDataEntityType(dimEntNum).getDisplayName().getLocaleValue();
				dimEntInfoMap.put(dimEntNum, dimEntName);
			}

			// 获取所有维度实体数据
			Map<Object, DynamicObject> dimObjInfoMapLoadFromDb = new HashMap<>(8);
			for (Map.Entry<String, List<Long>> entry : dimObjInfoMap.entrySet()) {
				String dimEntNum = entry.getKey();
				List<Long> dimObjIdList = entry.getValue();
				// Merges the objects of every dimension type into one map keyed by object id, so
				// the row loop can find a dimension object from its id alone.
				dimObjInfoMapLoadFromDb.putAll(loadDimInfo(dimObjIdList, dimEntNum));
			}

			// One batched cache load per kind, taking the distinct ids gathered above, so the row
			// loop below only does map lookups.
			Map<Object, DynamicObject> userInfoMap = BusinessDataServiceHelper.loadFromCache(userIds.toArray(),
					USER_MAIN_ENTITY_TYPE);
			Map<Object, DynamicObject> appInfoMap = BusinessDataServiceHelper.loadFromCache(appIds.toArray(),
					BIZAPP_MAIN_ENTITY_TYPE);
			Map<Object, DynamicObject> entInfoMap = BusinessDataServiceHelper.loadFromCache(entNums.toArray(),
					ENTOBJ_MAIN_ENTITY_TYPE);
			Map<Object, DynamicObject> permItemInfoMap = BusinessDataServiceHelper.loadFromCache(permItemIds.toArray(),
					PERMITEM_MAIN_ENTITY_TYPE);
			// A row adds an error only if its user, dimension object, application, entity and
			// permission item all resolve; if any is missing the row is skipped silently and does
			// not block deletion.
			for (Object[] resultArr : userPermItemDrResultList) {
				DynamicObject userObj = userInfoMap.get(resultArr[0]);
				if (userObj == null) {
					continue;
				}
				DynamicObject dimObj = dimObjInfoMapLoadFromDb.get(resultArr[1]);
				// 未查询到对应的元数据和单据，暂不处理
				if (dimObj == null) {
					continue;
				}

				DynamicObject appObj = appInfoMap.get(resultArr[3]);
				if (appObj == null) {
					continue;
				}
				DynamicObject entObj = entInfoMap.get(resultArr[4]);
				if (entObj == null) {
					continue;
				}
				DynamicObject permItemObj = permItemInfoMap.get(resultArr[5]);
				if (permItemObj == null) {
					continue;
				}


				// Builds the reference path shown to the user: user name, then the dimension type
				// name with the object's number and name, then number and name pairs for
				// application, entity and permission item.
				StringBuilder sbRefRouteInfo = new StringBuilder();
				sbRefRouteInfo.append(ResManager.loadKDString("用户分配数据规则下存在引用。引用路径：[用户(%s) - %s(%s) - 应用(%s) - 实体(%s) - 权限项(%s)]",
						"DataRuleDelValidator_1", DataRuleDelValidator.SYSTEM_TYPE,
						userObj.getString(PROP_NAME),
						dimEntInfoMap.get(resultArr[2]),
						dimObj.get(PROP_NUMBER) + "," + dimObj.get(PROP_NAME),
						appObj.get(PROP_NUMBER) + "," + appObj.get(PROP_NAME),
						entObj.get(PROP_NUMBER) + "," + entObj.get(PROP_NAME),
						permItemObj.get(PROP_NUMBER) + "," + permItemObj.get(PROP_NAME)));
				// Wraps the path in the "cannot be deleted" message that is attached to the
				// entity.
				String errorInfo = ResManager.loadKDString("存在引用不能被删除， %s", "DataRuleDelValidator_5", SYSTEM_TYPE,
						sbRefRouteInfo.toString());
				// The rule id in slot 6 selects the entity from the key map; several rows for the
				// same rule add several messages to the same entity.
				addErrorMessage(dataRuleIdAndObjMap.get(resultArr[6]), errorInfo);
			}

		}

		// 2、查询被非实体级别数据规则分配给用户的数据规则
		StringBuilder queryUserPropDataRules = new StringBuilder();
		// Section 2 matches section 1 but joins the rule's property entries instead of its
		// permission item entries, so slot 5 holds a property key rather than a permission item
		// id.
		queryUserPropDataRules.append("select udrs.fuserid userid, udrsd.fdimobjid dimobjid, udrsd.fdimtype dimtypeentnum, ");
		queryUserPropDataRules.append("drse.fbizappid appid, drse.fentitynum entitynum, drp.fpropkey propkey, drp.fdataruleid drid ");
		queryUserPropDataRules.append("from t_perm_userdatarules udrs                                           ");
		queryUserPropDataRules.append("inner join t_perm_userdatarules_dim udrsd  on(udrs.fid = udrsd.fid)      ");
		queryUserPropDataRules.append("inner join t_perm_datarules_entry drse on(udrs.fdatarulesid = drse.fid)  ");
		queryUserPropDataRules.append("inner join t_perm_datarule dr on(drse.fdataruleid = dr.fid)              ");
		queryUserPropDataRules.append("inner join t_perm_datarule_prop drp on(drp.fid = dr.fid)                 ");
		queryUserPropDataRules.append("where drp.fdataruleid in("+sbDataRuleIds+") ");

		List<Object[]> userPropDrResultList = DB.query(DBRoute.permission, queryUserPropDataRules.toString(),
				new ResultSetHandler<List<Object[]>>() {
					@Override
					public List<Object[]> handle(ResultSet rs) throws Exception {
						List<Object[]> resultList = new ArrayList<>(8);
						while (rs.next()) {
							Long userId = rs.getLong("userid");
							Long dimObjId = rs.getLong("dimobjid");
							String dimEntNum = rs.getString("dimtypeentnum");
							String appId = rs.getString("appid");
							String entNum = rs.getString("entitynum");
							String propkey = rs.getString("propkey");
							Long dataRuleId = rs.getLong("drid");
							Object[] resultArr = new Object[7];
							resultArr[0] = userId;
							resultArr[1] = dimObjId;
							resultArr[2] = dimEntNum;
							resultArr[3] = appId;
							resultArr[4] = entNum;
							resultArr[5] = propkey;
							resultArr[6] = dataRuleId;
							resultList.add(resultArr);
						}
						return resultList;
					}

				});
		// Works like section 1, except that the last hop is a property of the entity, read from
		// entity metadata rather than loaded from the cache.
		if (!CollectionUtils.isEmpty(userPropDrResultList)) {
			Set<Long> userIds = new HashSet<>(8);
			Set<Long> dimObjIds = new HashSet<>(8);
			Set<String> dimEntNums = new HashSet<>(8);
			Set<String> appIds = new HashSet<>(8);
			Set<String> entNums = new HashSet<>(8);
			Set<String> propKeys = new HashSet<>(8);
			Map<String, List<Long>> dimObjInfoMap = new HashMap<>();
			for (Object[] resultArr : userPropDrResultList) {
				userIds.add((Long) resultArr[0]);
				dimObjIds.add((Long) resultArr[1]);
				dimEntNums.add((String) resultArr[2]);
				appIds.add((String) resultArr[3]);
				entNums.add((String) resultArr[4]);
				propKeys.add((String) resultArr[5]);
				dimObjInfoMap.computeIfAbsent((String) resultArr[2], k -> new ArrayList<>(8)).add((Long) resultArr[1]);
			}

			// 查询维度类型的实体名并设置到map中
			for (String dimEntNum : dimEntNums) {
				if (StringUtils.isEmpty(dimEntNum)) {
					continue;
				}
				if (StringUtils.isNotEmpty(dimEntInfoMap.get(dimEntNum))) {
					continue;
				}
				String dimEntName = EntityMetadataCache.getDataEntityType(dimEntNum).getDisplayName().getLocaleValue();
				dimEntInfoMap.put(dimEntNum, dimEntName);
			}

			// 获取所有维度实体数据
			Map<Object, DynamicObject> dimObjInfoMapLoadFromDb = new HashMap<>(8);
			for (Map.Entry<String, List<Long>> entry : dimObjInfoMap.entrySet()) {
				String dimEntNum = entry.getKey();
				List<Long> dimObjIdList = entry.getValue();
				dimObjInfoMapLoadFromDb.putAll(loadDimInfo(dimObjIdList, dimEntNum));
			}

			Map<Object, DynamicObject> userInfoMap = BusinessDataServiceHelper.loadFromCache(userIds.toArray(),
					USER_MAIN_ENTITY_TYPE);
			Map<Object, DynamicObject> appInfoMap = BusinessDataServiceHelper.loadFromCache(appIds.toArray(),
					BIZAPP_MAIN_ENTITY_TYPE);
			Map<Object, DynamicObject> entInfoMap = BusinessDataServiceHelper.loadFromCache(entNums.toArray(),
					ENTOBJ_MAIN_ENTITY_TYPE);
			for (Object[] resultArr : userPropDrResultList) {
				DynamicObject userObj = userInfoMap.get(resultArr[0]);
				if (userObj == null) {
					continue;
				}
				DynamicObject dimObj = dimObjInfoMapLoadFromDb.get(resultArr[1]);
				// 未查询到对应的元数据和单据，暂不处理
				if (dimObj == null) {
					continue;
				}

				DynamicObject appObj = appInfoMap.get(resultArr[3]);
				if (appObj == null) {
					continue;
				}
				DynamicObject entObj = entInfoMap.get(resultArr[4]);
				if (entObj == null) {
					continue;
				}

				String propKey = (String) resultArr[5];
				// A row without a property key cannot name its property and is skipped.
				if (StringUtils.isEmpty(propKey)) {
					continue;
				}
				String propName = "";
				// The display name comes from the metadata of the entity number in slot 4; if this
				// throws, for example because the lookup gives no property, the error is logged
				// and only this row is skipped.
				try {
					IDataEntityProperty findProperty = EntityMetadataCache.getDataEntityType((String) resultArr[4])
							.findProperty(propKey);
					propName = findProperty.getDisplayName().getLocaleValue();
				} catch (Exception e) {
					logger.error(e);
					continue;
				}

				StringBuilder sbRefRouteInfo = new StringBuilder();
				// Same path as section 1, but it ends with the property key and its display name.
				sbRefRouteInfo.append(ResManager.loadKDString("用户分配数据规则下存在引用。引用路径：[用户(%s) - %s(%s) - 应用(%s) - 实体(%s) - 属性(%s)]",
						"DataRuleDelValidator_2", DataRuleDelValidator.SYSTEM_TYPE,
						userObj.getString(PROP_NAME),
						dimEntInfoMap.get(resultArr[2]),
						dimObj.get(PROP_NUMBER) + "," + dimObj.get(PROP_NAME),
						appObj.get(PROP_NUMBER) + "," + appObj.get(PROP_NAME),
						entObj.get(PROP_NUMBER) + "," + entObj.get(PROP_NAME),
						propKey + "," + propName));
				// Uses the shared "cannot be deleted" resource key that sections 3 and 4 also use,
				// while section 1 uses its own key.
				String errorInfo = ResManager.loadKDString("存在引用不能被删除，%s", "DataRuleDelValidator_0", SYSTEM_TYPE,
						sbRefRouteInfo.toString());
				addErrorMessage(dataRuleIdAndObjMap.get(resultArr[6]), errorInfo);
			}

		}

		// 3、查询被实体级别数据规则分配给角色的数据规则
		StringBuilder queryRolePermItemDataRules = new StringBuilder();
		// Section 3 reads role assignments through permission item entries; roles have no
		// dimension rows, so the query has no dimension join and each row has five slots: role id,
		// application id, entity number, permission item id and rule id.
		queryRolePermItemDataRules.append("select rdrs.froleid roleid, drse.fbizappid appid, drse.fentitynum entitynum, ");
		queryRolePermItemDataRules.append("dre.fpermitemid permitemid, dre.fdataruleid drid ");
		queryRolePermItemDataRules.append("from t_perm_roledatarules rdrs                                          ");
		queryRolePermItemDataRules.append("inner join t_perm_datarules_entry drse on(rdrs.fdatarulesid = drse.fid) ");
		queryRolePermItemDataRules.append("inner join t_perm_datarule dr on(drse.fdataruleid = dr.fid)             ");
		queryRolePermItemDataRules.append("inner join t_perm_datarule_entry dre on(dr.fid = dre.fid)               ");
		queryRolePermItemDataRules.append("where dre.fdataruleid in("+sbDataRuleIds+")");

		List<Object[]> rolePermItemDrResultList = DB.query(DBRoute.permission, queryRolePermItemDataRules.toString(),
				new ResultSetHandler<List<Object[]>>() {
					@Override
					public List<Object[]> handle(ResultSet rs) throws Exception {
						List<Object[]> resultList = new ArrayList<>(8);
						while (rs.next()) {
							// The role id is read as a string, so the role ids gathered below and
							// passed to the cache are strings.
							String roleId = rs.getString("roleid");
							String appId = rs.getString("appid");
							String entNum = rs.getString("entitynum");
							String permItemId = rs.getString("permitemid");
							Long dataRuleId = rs.getLong("drid");
							Object[] resultArr = new Object[5];
							resultArr[0] = roleId;
							resultArr[1] = appId;
							resultArr[2] = entNum;
							resultArr[3] = permItemId;
							resultArr[4] = dataRuleId;
							resultList.add(resultArr);
						}
						return resultList;
					}

				});
		// Gathers distinct role, application, entity and permission item ids for batched cache
		// loads, as in the user sections but with no dimension step.
		if (!CollectionUtils.isEmpty(rolePermItemDrResultList)) {
			Set<String> roleIds = new HashSet<>(8);
			Set<String> appIds = new HashSet<>(8);
			Set<String> entNums = new HashSet<>(8);
			Set<String> permItemIds = new HashSet<>(8);
			Map<String, List<Long>> dimObjInfoMap = new HashMap<>(8);
			for (Object[] resultArr : rolePermItemDrResultList) {
				roleIds.add((String) resultArr[0]);
				appIds.add((String) resultArr[1]);
				entNums.add((String) resultArr[2]);
				permItemIds.add((String) resultArr[3]);
			}

			// Roles are loaded from the perm_role entity type by these string ids.
			Map<Object, DynamicObject> roleInfoMap = BusinessDataServiceHelper.loadFromCache(roleIds.toArray(),
					"perm_role");
			Map<Object, DynamicObject> appInfoMap = BusinessDataServiceHelper.loadFromCache(appIds.toArray(),
					BIZAPP_MAIN_ENTITY_TYPE);
			Map<Object, DynamicObject> entInfoMap = BusinessDataServiceHelper.loadFromCache(entNums.toArray(),
					ENTOBJ_MAIN_ENTITY_TYPE);
			Map<Object, DynamicObject> permItemInfoMap = BusinessDataServiceHelper.loadFromCache(permItemIds.toArray(),
					PERMITEM_MAIN_ENTITY_TYPE);
			// As in the user sections, a row is reported only if its role, application, entity and
			// permission item all resolve.
			for (Object[] resultArr : rolePermItemDrResultList) {
				DynamicObject roleObj = roleInfoMap.get(resultArr[0]);
				if (roleObj == null) {
					continue;
				}

				DynamicObject appObj = appInfoMap.get(resultArr[1]);
				if (appObj == null) {
					continue;
				}
				DynamicObject entObj = entInfoMap.get(resultArr[2]);
				if (entObj == null) {
					continue;
				}
				DynamicObject permItemObj = permItemInfoMap.get(resultArr[3]);
				if (permItemObj == null) {
					continue;
				}

				StringBuilder sbRefRouteInfo = new StringBuilder();
				// The role appears as a number and name pair, while the user sections show only
				// the user's name.
				sbRefRouteInfo.append(ResManager.loadKDString("角色分配数据规则下存在引用。引用路径：[角色(%s) - 应用(%s) - 实体(%s) - 权限项(%s)]",
						"DataRuleDelValidator_3", DataRuleDelValidator.SYSTEM_TYPE,
						roleObj.getString(PROP_NUMBER) + "," + roleObj.getString(PROP_NAME),
						appObj.get(PROP_NUMBER) + "," + appObj.get(PROP_NAME),
						entObj.get(PROP_NUMBER) + "," + entObj.get(PROP_NAME),
						permItemObj.get(PROP_NUMBER) + "," + permItemObj.get(PROP_NAME)));
				String errorInfo = ResManager.loadKDString("存在引用不能被删除，%s", "DataRuleDelValidator_0", SYSTEM_TYPE,
						sbRefRouteInfo.toString());
				addErrorMessage(dataRuleIdAndObjMap.get(resultArr[4]), errorInfo);
			}
		}

		// 4、查询角色分配非实体级别数据规则
		StringBuilder queryRolePropDataRules = new StringBuilder();
		// Section 4 reads role assignments through property entries; slot 3 holds the property key
		// and slot 4 the rule id.
		queryRolePropDataRules.append("select rdrs.froleid roleid , drse.fbizappid appid, drse.fentitynum entitynum, ");
		queryRolePropDataRules.append("drp.fpropkey propkey, drp.fdataruleid drid ");
		queryRolePropDataRules.append("from t_perm_roledatarules rdrs                                           ");
		queryRolePropDataRules.append("inner join t_perm_datarules_entry drse on(rdrs.fdatarulesid = drse.fid)  ");
		queryRolePropDataRules.append("inner join t_perm_datarule dr on(drse.fdataruleid = dr.fid)              ");
		queryRolePropDataRules.append("inner join t_perm_datarule_prop drp on(drp.fid = dr.fid)                 ");
		queryRolePropDataRules.append("where drp.fdataruleid in("+sbDataRuleIds+")");

		List<Object[]> rolePropDrResultList = DB.query(DBRoute.permission, queryRolePropDataRules.toString(),
				new ResultSetHandler<List<Object[]>>() {
					@Override
					public List<Object[]> handle(ResultSet rs) throws Exception {
						List<Object[]> resultList = new ArrayList<>(8);
						while (rs.next()) {
							String roleId = rs.getString("roleid");
							String appId = rs.getString("appid");
							String entNum = rs.getString("entitynum");
							String propKey = rs.getString("propkey");
							Long dataRuleId = rs.getLong("drid");
							Object[] resultArr = new Object[5];
							resultArr[0] = roleId;
							resultArr[1] = appId;
							resultArr[2] = entNum;
							resultArr[3] = propKey;
							resultArr[4] = dataRuleId;
							resultList.add(resultArr);
						}
						return resultList;
					}

				});
		// Same as section 3 except that the last hop is a property resolved from entity metadata,
		// so no permission item load is needed.
		if (!CollectionUtils.isEmpty(rolePropDrResultList)) {
			Set<String> roleIds = new HashSet<>(8);
			Set<String> appIds = new HashSet<>(8);
			Set<String> entNums = new HashSet<>(8);
			for (Object[] resultArr : rolePropDrResultList) {
				roleIds.add((String) resultArr[0]);
				appIds.add((String) resultArr[1]);
				entNums.add((String) resultArr[2]);
			}

			// This map holds role objects loaded from perm_role, keyed by the role ids gathered
			// above.
			Map<Object, DynamicObject> userInfoMap = BusinessDataServiceHelper.loadFromCache(roleIds.toArray(),
					"perm_role");
			Map<Object, DynamicObject> appInfoMap = BusinessDataServiceHelper.loadFromCache(appIds.toArray(),
					BIZAPP_MAIN_ENTITY_TYPE);
			Map<Object, DynamicObject> entInfoMap = BusinessDataServiceHelper.loadFromCache(entNums.toArray(),
					ENTOBJ_MAIN_ENTITY_TYPE);
			for (Object[] resultArr : rolePropDrResultList) {
				DynamicObject roleObj = userInfoMap.get(resultArr[0]);
				if (roleObj == null) {
					continue;
				}

				DynamicObject appObj = appInfoMap.get(resultArr[1]);
				if (appObj == null) {
					continue;
				}
				DynamicObject entObj = entInfoMap.get(resultArr[2]);
				if (entObj == null) {
					continue;
				}

				String propKey = (String) resultArr[3];
				if (StringUtils.isEmpty(propKey)) {
					continue;
				}
				String propName = "";
				try {
					// The property is looked up in the metadata of the entity number in slot 2; a
					// failure is logged and the row skipped, as in section 2.
					IDataEntityProperty findProperty = EntityMetadataCache.getDataEntityType((String) resultArr[2])
							.findProperty(propKey);
					propName = findProperty.getDisplayName().getLocaleValue();
				} catch (Exception e) {
					logger.error(e);
					continue;
				}

				StringBuilder sbRefRouteInfo = new StringBuilder();
				sbRefRouteInfo.append(ResManager.loadKDString("角色分配数据规则下存在引用。引用路径：[角色(%s) - 应用(%s) - 实体(%s) - 属性(%s)]",
						"DataRuleDelValidator_4", DataRuleDelValidator.SYSTEM_TYPE,
						roleObj.getString(PROP_NUMBER) + "," + roleObj.getString(PROP_NAME),
						appObj.get(PROP_NUMBER) + "," + appObj.get(PROP_NAME),
						entObj.get(PROP_NUMBER) + "," + entObj.get(PROP_NAME),
						propKey + "," + propName));
				String errorInfo = ResManager.loadKDString("存在引用不能被删除，%s", "DataRuleDelValidator_0", SYSTEM_TYPE,
						sbRefRouteInfo.toString());
				// Slot 4 carries the rule id here, because role rows have five slots instead of
				// seven.
				addErrorMessage(dataRuleIdAndObjMap.get(resultArr[4]), errorInfo);
			}
		}

	}

	/**
	 * 查询维度实体数据
	 */
	private Map<Object, DynamicObject> loadDimInfo(List<Long> dimObjIdList, String dimEntNum) {
		// Loads dimension objects of one entity type through the cache, keyed by id; both user
		// sections call it once per dimension type and merge the results.
		return BusinessDataServiceHelper.loadFromCache(dimObjIdList.toArray(), dimEntNum);
	}
}
