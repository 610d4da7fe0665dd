/*
 * Merges and copies data-permission rules for users. getDataPermission joins rules assigned to the
 * user directly with rules from each of the user's roles in an org; the first rule seen for an id
 * wins. copyUserDataPerm pairs the source user's per-org permission records with the target's. For
 * orgs the target lacks, it creates new user and permission records with fresh ids and copied rule
 * rows. For orgs the target has, it merges the source filter rows into the target's rules. All
 * writes happen at the end in one transaction. The getDataPerm and getDataPermWithOrg overloads
 * delegate to DataPermissionCache.
 */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.DataPermissionResult;
import kd.bos.permission.api.DataRule;
import kd.bos.permission.cache.DataPermissionCache;
import kd.bos.permission.cache.RoleCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 列表数据权限控制
 */
public class DataPermission {

	/**
	 * 获取用户的数据权限
	 */
	public static DataPermissionResult getDataPermission(long userId, long orgId, String appId, String entityNum) {
		// Checked only when assertions are enabled; otherwise a null entity number passes on to
		// the cache.
		assert(entityNum != null);
		DataPermissionResult result = null;
		Map<String, DataRule> allRuleMap = new HashMap<String, DataRule>();

		// 获取用户直接分配给用户的数据规则
		List<DataRule> ruleList = DataPermissionCache.getDataRule(String.valueOf(userId), "0", orgId, appId, entityNum);
		// A null list means no rules are assigned directly.
		if (ruleList != null) {
			for (DataRule rule : ruleList) {
				// Direct user rules go in first, so they take precedence over role rules with the
				// same id.
				allRuleMap.put(rule.getId(), rule);
			}
		}

		// 获取分配给角色的数据规则
		Set<String> roleIds = RoleCache.getRoles(userId, orgId);
		if (!CollectionUtils.isEmpty(roleIds)) {
			for (String roleId : roleIds) {
				// Subject type "1" asks for role rules, where the direct query above used "0" for
				// the user.
				ruleList = DataPermissionCache.getDataRule(roleId, "1", orgId, appId, entityNum);
				if (ruleList != null) {
					for (DataRule rule : ruleList) {
						// Where two roles carry the same rule id, the first role iterated keeps
						// its entry.
						if (!allRuleMap.containsKey(rule.getId())) {
							allRuleMap.put(rule.getId(), rule);
						}
					}
				}
			}
		}

		// With no rule at all the method returns null, not an empty result, so callers must check
		// for null.
		if (allRuleMap.size() > 0) {
			result = new DataPermissionResult();
			// Rule order follows HashMap iteration and is not defined.
			result.setDataRules(new ArrayList<>(allRuleMap.values()));
		}
		return result;
	}

	/**
	 * 复制用户的数据权限
	 */
	public static void copyUserDataPerm(long sourceUserId, long targetUserId) {
		// 获取已存在的srcUserDataPerm
		String selUserDataPermFields = new StringBuilder("org").append(", ").append("dataperm")
				.append(", ").append("dimtype").toString();
		DynamicObject[] arrSrcUserDataPermObj = BusinessDataServiceHelper.load(
				"perm_userdataperm", selUserDataPermFields,
				new QFilter[] { (new QFilter("user", "=", sourceUserId)) });
		DynamicObject[] arrTargetUserDataPermObj = BusinessDataServiceHelper.load(
				"perm_userdataperm", selUserDataPermFields,
				new QFilter[] { (new QFilter("user", "=", targetUserId)) });
		// Copied into a list so each matched target record can be removed and paired only once.
		List<DynamicObject> listTargetUserDataPermObj = new ArrayList<>();
		if (arrTargetUserDataPermObj != null && arrTargetUserDataPermObj.length > 0) {
			for (DynamicObject targetObj : arrTargetUserDataPermObj) {
				listTargetUserDataPermObj.add(targetObj);
			}
		}

		// 构建需要复制及更新的数据范围分配规则
		Map<String, Object[]> forAddInfoMap = new HashMap<>();
		Map<String, String> forUpdateInfoMap = new HashMap<>();
		if (arrSrcUserDataPermObj != null && arrSrcUserDataPermObj.length > 0) {
			for (DynamicObject srcObj : arrSrcUserDataPermObj) {
				Long srcOrgId = srcObj.getLong("org");
				String srcDataPermId = srcObj.getString("dataperm");
				String srcDimType = srcObj.getString("dimtype");
				boolean ifFound = false;
				String tarDataPermId = null;

				// The loop stops at the first target record with the same org. That record is
				// removed, so a second source record for that org falls through to the add branch.
				Iterator<DynamicObject> iterator = listTargetUserDataPermObj.iterator();
				while (iterator.hasNext()) {
					DynamicObject targetObj = iterator.next();
					Long tarOrgId = (Long) targetObj.getLong("org");
					tarDataPermId = targetObj.getString("dataperm");
					if (srcOrgId.equals(tarOrgId)) {
						ifFound = true;
						iterator.remove();
						break;
					}
				}

				if (ifFound) {
					// Maps source permission id to the paired target permission id; the rules are
					// merged later.
					forUpdateInfoMap.put(srcDataPermId, tarDataPermId);
				} else {
					// Slot 1 stays null until a new id is generated. E.g. source orgs A and B with
					// target org A: A goes to the update map, B to the add map.
					forAddInfoMap.put(srcDataPermId, new Object[] { srcOrgId, null, srcDimType });
				}
			}
		}

		// 直接复制需要新增的数据范围分配权限
		List<DynamicObject> listNewUserDataPermObjs = new ArrayList<>();
		// Counts the entries so all new ids come from one genStringIds call.
		int userDataPermIdCount = 0;
		for (Object[] info : forAddInfoMap.values()) {
			if (info != null && info.length > 0) {
				userDataPermIdCount++;
			}
		}
		ORM orm = ORM.create();
		String[] userDataPermIds = orm.genStringIds("perm_userdataperm", userDataPermIdCount);
		int userDataPermIdIndex = 0;
		for (Object[] info : forAddInfoMap.values()) {
			if (info != null && info.length > 0) {
				Long addOrgId = (Long) info[0];
				Object dimType = info[2];
				DynamicObject newUserDataPermObj = BusinessDataServiceHelper.newDynamicObject("perm_userdataperm");
				String userDataPermId = userDataPermIds[userDataPermIdIndex++];
				// The generated id is written back into the info array so the permission copy
				// below reuses it. This links the new user record to the new permission record.
				info[1] = userDataPermId;
				newUserDataPermObj.set("dataperm", userDataPermId);
				newUserDataPermObj.set("user", targetUserId);
				newUserDataPermObj.set("org", addOrgId);
				newUserDataPermObj.set("dimtype", dimType);
				listNewUserDataPermObjs.add(newUserDataPermObj);
			}
		}

		// 获取原始数据权限
		String selDataPermFields = new StringBuilder("entitytypelist.rule")
				.append(", ").append("entitytypelist.entitytype")
				.append(", ").append("entitytypelist.bizapp").toString();
		// Loads the source permissions for the add set; the map keys are source permission ids.
		DynamicObject[] arrSrcDataPermObj = BusinessDataServiceHelper
				.load("perm_dataperm", selDataPermFields,
						new QFilter[] { (new QFilter("id", "in", forAddInfoMap.keySet())) });

		// 直接复制需要新增的原始数据权限
		List<DynamicObject> listNewDataPermObjs = new ArrayList<>();
		if (arrSrcDataPermObj != null && arrSrcDataPermObj.length > 0) {
			for (DynamicObject srcDataPermObj : arrSrcDataPermObj) {
				String srcDataPermObjId = srcDataPermObj.getString("id");
				DynamicObject newDataPermObj = BusinessDataServiceHelper
						.newDynamicObject("perm_dataperm");
				listNewDataPermObjs.add(newDataPermObj);

				Object[] info = forAddInfoMap.get(srcDataPermObjId);
				if (info != null && info.length > 0) {
					// The new permission's id and number both equal the generated id.
					Object id = info[1];
					newDataPermObj.set("id", id);
					newDataPermObj.set("number", id);
					newDataPermObj.set("permitem", "0");
				}

				// 设置数据范围信息
				DynamicObjectCollection dataRule = srcDataPermObj
						.getDynamicObjectCollection("entitytypelist");
				DynamicObjectCollection newDataRule = newDataPermObj
						.getDynamicObjectCollection("entitytypelist");
				for (int i = 0; i < dataRule.size(); i++) {
					DynamicObject rowRule = dataRule.get(i);
					// Row type comes from the entry property of the new object, so copied rows
					// match its entry type.
					IDataEntityType dataPermRuleRowType = (IDataEntityType) ((EntryProp) newDataPermObj
							.getDynamicObjectType().getProperty("entitytypelist")).getItemType();
					DynamicObject newRow = new DynamicObject((DynamicObjectType) dataPermRuleRowType);
					// Only the app, entity type and rule text are copied into each row.
					newRow.set("bizapp", rowRule.get("bizapp"));
					newRow.set("entitytype", rowRule.get("entitytype"));
					newRow.set("rule", rowRule.get("rule"));
					newDataRule.add(newRow);
				}
			}
		}

		// 找出需要更新的数据范围权限
		List<DynamicObject> listUpdateDataPermObj = new ArrayList<>();
		String selDataPermFieldsForUpdate = new StringBuilder("id")
				.append(", ").append("entitytypelist.rule")
				.append(", ").append("entitytypelist.bizapp")
				.append(", ").append("entitytypelist.entitytype").toString();
		// Loads both sides of each update pair: sources by the map keys, targets by the map
		// values.
		DynamicObject[] arrSrcDataPermObjForUpdate = BusinessDataServiceHelper
				.load("perm_dataperm", selDataPermFieldsForUpdate, new QFilter[] {
						(new QFilter("id", "in", forUpdateInfoMap.keySet())) });
		DynamicObject[] arrTargetDataPermObjForUpdate = BusinessDataServiceHelper.load(
				"perm_dataperm", selDataPermFieldsForUpdate, 
				new QFilter[] { (new QFilter("id", "in", forUpdateInfoMap.values())) });

		List<DynamicObject> listTargetDataPermObj = new ArrayList<>();
		if (arrTargetDataPermObjForUpdate != null && arrTargetDataPermObjForUpdate.length > 0) {
			for (DynamicObject targetObj : arrTargetDataPermObjForUpdate) {
				listTargetDataPermObj.add(targetObj);
			}
		}

		// 初始化每一行的内容
		if (arrSrcDataPermObjForUpdate != null && arrSrcDataPermObjForUpdate.length > 0) {
			// The row type is taken from the first source object and reused for rows appended to
			// targets.
			IDataEntityType dataPermRuleRowType = (IDataEntityType) ((EntryProp) arrSrcDataPermObjForUpdate[0]
					.getDynamicObjectType().getProperty("entitytypelist")).getItemType();
			for (DynamicObject srcDataPermObjForUpdate : arrSrcDataPermObjForUpdate) {
				String srcDataPermObjId = srcDataPermObjForUpdate.getString("id");
				String tarDataPermObjId = forUpdateInfoMap.get(srcDataPermObjId);
				// Finds the target paired with this source and handles it once; it is removed
				// afterwards.
				Iterator<DynamicObject> iterator = listTargetDataPermObj.iterator();
				while (iterator.hasNext()) {
					boolean needUpdateTarDataPerm = false;
					DynamicObject tarDataPermObjForUpdate = iterator.next();
					String tempTarDataPermObjId = tarDataPermObjForUpdate.getString("id");
					if (!tarDataPermObjId.equals(tempTarDataPermObjId)) {
						continue;
					}

					DynamicObjectCollection srcDataRule = srcDataPermObjForUpdate
							.getDynamicObjectCollection("entitytypelist");
					DynamicObjectCollection tarDataRule = tarDataPermObjForUpdate
							.getDynamicObjectCollection("entitytypelist");
					for (DynamicObject srcRowRule : srcDataRule) {
						String srcAppId = srcRowRule.getString("bizapp.id");
						String srcEntityName = srcRowRule.getString("entitytype.id");
						String srcCondition = srcRowRule.getString("rule");
						// Source rows with an empty rule are neither merged nor copied.
						if (StringUtils.isNotEmpty(srcCondition)) {
							FilterCondition srcFilterCondition = SerializationUtils
									.fromJsonString(srcCondition, FilterCondition.class);
							List<SimpleFilterRow> srcFilterRows = srcFilterCondition.getFilterRow();

							boolean ifFound = false;
							Iterator<DynamicObject> tarDataRuleIter = tarDataRule.iterator();
							while (tarDataRuleIter.hasNext()) {
								DynamicObject tarRowRule = tarDataRuleIter.next();
								String tarAppId = tarRowRule.getString("bizapp.id");
								String tarEntityName = tarRowRule.getString("entitytype.id");
								String tarCondition = tarRowRule.getString("rule");

								// Only target rows with a non-empty rule for the same app and
								// entity are candidates for merging.
								if (StringUtils.isNotEmpty(tarCondition)
										&& srcAppId.equals(tarAppId)
										&& srcEntityName.equals(tarEntityName)) {
									FilterCondition tarFilterCondition = SerializationUtils
											.fromJsonString(tarCondition, FilterCondition.class);
									List<SimpleFilterRow> tarFilterRows = tarFilterCondition.getFilterRow();
									ifFound = true;
									// When the target rows already contain every source row,
									// nothing changes but the match still counts. Otherwise the
									// whole source row list is appended, so rows the target
									// already has appear again, e.g. target [a] and source [a, b]
									// give [a, a, b].
									if (!tarFilterRows.containsAll(srcFilterRows)) {
										// 合并源规则的筛选行到目标规则
										tarFilterCondition.getFilterRow()
												.addAll(srcFilterCondition.getFilterRow());
										String newTarDataRule = SerializationUtils
												.toJsonString(tarFilterCondition);
										tarRowRule.set("rule", newTarDataRule);
										needUpdateTarDataPerm = true;
										break;
									}
								}
							}
							// 没找到entity则新增一行
							if (!ifFound) {
								// No matching target row for this app and entity, so the source
								// row is appended as a new rule row.
								DynamicObject newTarRow = new DynamicObject(
										(DynamicObjectType) dataPermRuleRowType);
								newTarRow.set("bizapp", srcAppId);
								newTarRow.set("entitytype", srcEntityName);
								newTarRow.set("rule", srcCondition);
								tarDataRule.add(newTarRow);
								needUpdateTarDataPerm = true;
							}
						}
					}

					iterator.remove();
					// Only targets that actually changed are saved.
					if (needUpdateTarDataPerm) {
						listUpdateDataPermObj.add(tarDataPermObjForUpdate);
					}

					break;
				}
			}
		}

		// Joins the current transaction or starts one, so the three saves below commit or roll
		// back together.
		TXHandle h = TX.required();
		try {
			if (listNewDataPermObjs != null && listNewDataPermObjs.size() > 0) {
				// New permission records are saved before the user records that reference them by
				// id.
				SaveServiceHelper.save(listNewDataPermObjs.get(0).getDataEntityType(),
						listNewDataPermObjs.toArray(new DynamicObject[0]));
			}
			if (listNewUserDataPermObjs != null && listNewUserDataPermObjs.size() > 0) {
				SaveServiceHelper.save(listNewUserDataPermObjs.get(0).getDataEntityType(),
						listNewUserDataPermObjs.toArray(new DynamicObject[0]));
			}
			if (listUpdateDataPermObj != null && listUpdateDataPermObj.size() > 0) {
				SaveServiceHelper.save(listUpdateDataPermObj.get(0).getDataEntityType(),
						listUpdateDataPermObj.toArray(new DynamicObject[0]));
			}
		} catch (Exception e) {
			// Any failure rolls back all three saves. The exception is then rethrown to the
			// caller.
			h.markRollback();
			// Runtime exceptions keep their type; checked ones are wrapped.
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new RuntimeException(e);
		} finally {
			// The handle is closed on both the success and the failure path.
			h.close();
		}
	}
	
	/**
	 * 获取用户在指定单据或实体标识下的数据权限（含组织），使用缓存。
	 * @param pUserId 用户id
	 * @param pAppId 应用标识
	 * @param pEntityNum 单据或实体标识
	 * @param customParam 额外的客户参数
	 */
	public static QFilter getDataPermWithOrg(long pUserId, String pAppId, String pEntityNum, Map<String, Object> customParam) {		
		// Resolution and caching, including org scope and the custom parameters, happen in
		// DataPermissionCache.
		return DataPermissionCache.getDataPermWithOrg(pUserId, pAppId, pEntityNum, customParam);
	}

	/**
	 * 获取用户在指定单据或实体标识下的数据权限（含组织），使用缓存。
	 * @param pUserId 用户id
	 * @param pAppId 应用标识
	 * @param pEntityNum 单据或实体标识
	 */
	public static QFilter getDataPermWithOrg(long pUserId, String pAppId, String pEntityNum) {
		// An empty map stands for no custom parameters.
		Map<String, Object> customParam = new HashMap<>();
		return getDataPermWithOrg(pUserId, pAppId, pEntityNum, customParam);
	}

	/**
	 * Returns the permission filter without the org part.
	 */
	public static QFilter getDataPerm(long pUserId, String pAppId, String pEntityNum) {
		return DataPermissionCache.getDataPermWithoutOrg(pUserId, pAppId, pEntityNum);
	}

	/**
	 * Same as the three-argument form, with the org ids passed on to the cache as well.
	 */
	public static QFilter getDataPerm(long userId, String appId, String entityNum, List<Long> orgIds) {
		return DataPermissionCache.getDataPermWithoutOrg(userId, appId, entityNum, orgIds);
	}
}
