/*
 * Converts the old per-role data permissions into new data rule records, then switches the system
 * over to the new rules. upgrade is the entry point. It removes orphaned permission rows and reads
 * the old-rule switch row. Then, in one transaction, it optionally wipes existing rules, loads
 * localized app and entity names, and passes them to upgradeRoleDataPerm. That method builds
 * detail and entity rules for each role, assigns them, and marks each source record as upgraded.
 * Only a successful run flips the switch row through enableNewDataRule, and every run ends by
 * clearing the permission cache.
 */
package kd.bos.permission.cache.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public class UpgradeDataRuleUtil {

	private static final Log logger = LogFactory.getLog(UpgradeDataRuleUtil.class);

	/**
	 * Separator joining entity number and app id into one map key, and role id and timestamp into
	 * a rule-set number; it is split apart again when entries are built.
	 */
	private static final String SPLIT_STR = "!!";
	/**
	 * 全新升级
	 */
	public static final int  UPGRADE_MODE_NEW = 0;
	/**
	 * 延续升级
	 */
	public static final int UPGRADE_MODE_CONTINUE = 1;
	
	/**
	 * Switch row of the entity below, always read and written at id 1; true means the old rules
	 * are still in force.
	 */
	private static final String PROP_ENABLE_OLDDATARULE = "enable_olddatarule";
	private static final String PERM_OLDDATARULEENABLE_ENTITY = "perm_olddataruleenable";

	/**
	 * Resource project under which ResManager looks up the localized messages.
	 */
	private static final String SYSTEM_TYPE = "bos-permission-cache";
	
	/**
	 * Returns true when the upgrade succeeded or had nothing to do. Returns false when a full
	 * upgrade is refused, or when no role produced a rule. Failures roll the transaction back and
	 * are rethrown. A null pProcessInfo is replaced locally, so the caller then sees no messages.
	 */
	public static boolean upgrade(int upgradeMode, StringBuilder pProcessInfo) throws Exception {
		if (pProcessInfo == null) {
			pProcessInfo = new StringBuilder();
		}
		// The current language both filters the localized name queries and becomes the locale of
		// the created rule names.
		final String langName = RequestContext.get().getLang().name();
        
        // 升级是否成功，成功后启用新数据规则
        boolean upgradeState = false;

		Map<String, String> appInfo = null;
		Map<String, String> entInfo = null;
		try {
			// Runs before the transaction is opened, so orphan rows are gone before the old-rule
			// switch is read.
			clearRedundantData();

			// Read once and used to decide whether a full upgrade may run at all.
			boolean oldDataRuleEnable = hasEnableOldDataRule();
			// All upgrade writes share this handle; the catch below marks it for rollback so a
			// partial conversion is not kept.
			try (TXHandle txHandle = TX.required()) {
				try {
					if (upgradeMode == UPGRADE_MODE_NEW) {
						// A full upgrade wipes all rules, so it is refused once the new rules are
						// in use. The early return leaves upgradeState false, so nothing is
						// enabled.
						if (!oldDataRuleEnable) {
							String procInfo = ResManager.loadKDString(
									"新数据规则升级: 为避免用户误操作，在启用新规则的情况下，不可以触发全新升级。", "UpgradeDataRuleUtil_4",
									SYSTEM_TYPE, new Object[0]);
							pProcessInfo.append(procInfo);
							return false;
						}
						
						// Resets every record to not-upgraded, so the whole data set is converted
						// again.
						String roleDataPermUpdateSql = "UPDATE t_perm_roledataperm SET fisupdate = '0' WHERE 1=1 ";
						int updateRoleDataPermCount = DB.update(DBRoute.permission, roleDataPermUpdateSql);
						// Zero rows means there is no old data. Returning true still lets the
						// finally block switch to the new rules.
						if (updateRoleDataPermCount == 0) {
							String procInfo = ResManager.loadKDString(
									"新数据规则升级: 没有发现可以更新的数据。", "UpgradeDataRuleUtil_3",
									SYSTEM_TYPE, new Object[0]);
							pProcessInfo.append(procInfo);
							logger.info(procInfo);
							return upgradeState = true;
						}
						
						// Wipes rules, rule sets, their entries and role assignments, keeping only
						// the row with fid -1, so everything is rebuilt from the old permissions.
						String deleteDataRuleSql1 = "delete from t_perm_datarule where fid not in(-1)";
						String deleteDataRuleSql2 = "delete from t_perm_datarule_l where fid not in(-1)";
						String deleteDataRuleSql3 = "delete from t_perm_datarule_entry";
						String deleteDataRuleSql4 = "delete from t_perm_datarule_prop";

						String deleteDataRuleSql5 = "delete from t_perm_datarules";
						String deleteDataRuleSql6 = "delete from t_perm_datarules_l";
						String deleteDataRuleSql7 = "delete from t_perm_datarules_entry";

						String deleteDataRuleSql8 = "delete from t_perm_roledatarules";

						DB.execute(DBRoute.permission, deleteDataRuleSql1);
						DB.execute(DBRoute.permission, deleteDataRuleSql2);
						DB.execute(DBRoute.permission, deleteDataRuleSql3);
						DB.execute(DBRoute.permission, deleteDataRuleSql4);
						DB.execute(DBRoute.permission, deleteDataRuleSql5);
						DB.execute(DBRoute.permission, deleteDataRuleSql6);
						DB.execute(DBRoute.permission, deleteDataRuleSql7);
						DB.execute(DBRoute.permission, deleteDataRuleSql8);
					}
					
					// 查询所有应用信息：应用ID、名称
					StringBuilder sbQueryAllAppSql = new StringBuilder("select ar.fid appId, arl.fname appname")
							.append(" from t_meta_appruntime ar inner join t_meta_appruntime_l arl on (ar.fappid = arl.fappid and arl.flocaleid = ?) ");
					// App id to localized app name, used only to build readable rule names.
					appInfo = DB.query(DBRoute.meta, sbQueryAllAppSql.toString(), new Object[] { langName },
							new ResultSetHandler<Map<String, String>>() {
								@Override
								public Map<String, String> handle(ResultSet rs) throws SQLException {
									Map<String, String> result = new HashMap<>(256);
									while (rs.next()) {
										String appId = rs.getString("appId");
										String appname = rs.getString("appname");
										result.put(appId, appname);
									}
									return result;
								}
							});

					// 查询所有实体信息：实体编码、名称
					StringBuilder sbQueryAllEntSql = new StringBuilder("select m.fid entnum, ml.fname entname")
							.append(" from t_meta_mainentityinfo m inner join t_meta_mainentityinfo_l ml on (m.fid = ml.fid and ml.flocaleid = ?) ");
					// Entity number to localized entity name, used the same way. A missing entry
					// shows up as the text "null" inside a name.
					entInfo = DB.query(DBRoute.meta, sbQueryAllEntSql.toString(), new Object[] { langName },
							new ResultSetHandler<Map<String, String>>() {
								@Override
								public Map<String, String> handle(ResultSet rs) throws SQLException {
									Map<String, String> result = new HashMap<>(10000);
									while (rs.next()) {
										String entnum = rs.getString("entnum");
										String entname = rs.getString("entname");
										result.put(entnum, entname);
									}
									return result;
								}
							});

					// 以角色分配的数据进行升级
					boolean upgradeRoleDataPermState = upgradeRoleDataPerm(upgradeMode, pProcessInfo, oldDataRuleEnable, appInfo, entInfo);
					// Assigned before returning so the finally block sees the outcome.
					return upgradeState = upgradeRoleDataPermState;
				} catch (Exception ex) {
					// Rollback is marked before rethrowing. upgradeState stays false, so the new
					// rules are not enabled after a failure.
					logger.error("升级异常", ex);
					txHandle.markRollback();
					pProcessInfo.append(ex.getMessage());
					throw ex;
				}
			}
		} finally {
            // 新数据规则升级成功后启用
            if(upgradeState){
				// Runs after the transaction handle has closed, and only on success.
				enableNewDataRule();
			}
            // 清除缓存
            PermissionServiceHelper.clearAllCache();
		}
	}
	
	/**
	 * 判断老数据规则是否已经被启用：当存在且是启用的，则使用老规则；若是不存在，则默认启用，并使用老规则；若是否，则使用新规则
	 * @return
	 */
	private static boolean hasEnableOldDataRule(){
        // 当存在且是启用的，则使用老规则；若是不存在，则默认启用，并使用老规则；
		boolean oldDataRuleEnable = true;
		// Loads only the switch property of the fixed row id 1.
		DynamicObject oldDataRuleEnableDObj = BusinessDataServiceHelper.loadSingle(1L, PERM_OLDDATARULEENABLE_ENTITY, PROP_ENABLE_OLDDATARULE);
		// A missing row is created and saved, and the method reports true: the old rules count as
		// enabled.
		if(oldDataRuleEnableDObj == null){
			oldDataRuleEnableDObj = BusinessDataServiceHelper.newDynamicObject(PERM_OLDDATARULEENABLE_ENTITY);
			oldDataRuleEnableDObj.set("id", 1L);
			SaveServiceHelper.save(new DynamicObject[]{oldDataRuleEnableDObj});
		} else {
			oldDataRuleEnable = (boolean)oldDataRuleEnableDObj.getBoolean(PROP_ENABLE_OLDDATARULE);
		}
		return oldDataRuleEnable;
	}
	
	/**
	 * 清除角色数据控制-数据权限中脏数据
	 */
	private static void clearRedundantData(){
		
		// Order matters. Dropping permissions without entries first lets the second delete also
		// remove role links that pointed at them.
		String delRedundantDataPermSql = "delete from t_perm_dataperm where fid not in (select fid from t_perm_datapermentry) ";
		String delRedundantRoleDataPermSql = "delete from t_perm_roledataperm where fdatapermid not in(select fid from t_perm_dataperm) ";
		
		DB.execute(DBRoute.permission, delRedundantDataPermSql);
		DB.execute(DBRoute.permission, delRedundantRoleDataPermSql);
	}
	
	/**
	 * 以角色分配的数据进行升级
	 * 
	 * @param upgradeMode
	 * @param pProcessInfo
	 * @param oldDataRuleEnable
	 * @param appInfo
	 * @param entInfo
	 * @return 
	 * @throws Exception
	 */
	private static boolean upgradeRoleDataPerm(int upgradeMode, StringBuilder pProcessInfo, boolean oldDataRuleEnable,
            Map<String, String> appInfo, Map<String, String> entInfo ) throws Exception{
		// Becomes true only after at least one role has been fully converted. It stays false when
		// the old data yields no usable rule.
		boolean upgradeState = false;
		
		// Recorded as the updator of each converted record.
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		final String langName = RequestContext.get().getLang().name();
		
        // 过滤出符合规则的[角色数据权限]：排除同一角色存在多条未更新记录的数据
        String sql = "SELECT fid, froleid, fdatapermid FROM t_perm_roledataperm t1 WHERE fisupdate = '0' "
                + " AND NOT EXISTS(SELECT 1 FROM t_perm_roledataperm t2 where t1.fid <> t2.fid and t1.froleid = t2.froleid and t2.fisupdate= '0' ) "
                + " ORDER BY fid ASC ";
        // Role id to its single pending record id; used at the end to mark that record as
        // upgraded.
        Map<String, String> roleIdAndRoleDataPermIdMap = new HashMap<>();
        // <角色ID, 多组权限ID>
        Map<String, String> roleIdAndDataPermIdMap = new HashMap<>();
        // Roles with two or more pending records are excluded by the query, so each role maps to
        // exactly one record and no put overwrites another. Rows with an empty id are skipped.
        DB.query(DBRoute.permission, sql, null, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    String roledatapermId = rs.getString("fid");
                    String roleId = rs.getString("froleid");
                    String datapermId = rs.getString("fdatapermid");
                    
                    if (StringUtils.isEmpty(roledatapermId) || StringUtils.isEmpty(roleId) || StringUtils.isEmpty(datapermId)) {
                        continue;
                    }
                    
                    roleIdAndRoleDataPermIdMap.put(roleId, roledatapermId);
					roleIdAndDataPermIdMap.put(roleId, datapermId);
                }
                return null;
            }
        });
        // No eligible roles counts as success, so the caller goes on to enable the new rules.
        if (CollectionUtils.isEmpty(roleIdAndDataPermIdMap)) {
        	pProcessInfo.append(ResManager.loadKDString(
					"“角色旧数据规则”没有需要处理的数据。", "UpgradeDataRuleUtil_6",
					SYSTEM_TYPE, new Object[0]));
            return upgradeState = true;
        }
        // 拼接多组权限-ID、角色ID字符串
        StringBuilder sbDataPermIds = new StringBuilder();
        StringBuilder sbRoleIds = new StringBuilder();
        // Builds quoted IN lists. For example, entries r1→d1 and r2→d2 give "'d1','d2'" and
        // "'r1','r2'". HashMap order does not matter for IN.
        for(Map.Entry<String, String> entry : roleIdAndDataPermIdMap.entrySet()){
        	sbDataPermIds.append('\'').append(entry.getValue()).append('\'').append(',');
        	sbRoleIds.append('\'').append(entry.getKey()).append('\'').append(',');
        }
        // Drops the trailing comma left by the loop; the map is non-empty here, so one is always
        // present.
        if (sbDataPermIds.lastIndexOf(",") == sbDataPermIds.length() - 1){
        	sbDataPermIds.deleteCharAt(sbDataPermIds.length() - 1);
        }
        if (sbRoleIds.lastIndexOf(",") == sbRoleIds.length() - 1){
        	sbRoleIds.deleteCharAt(sbRoleIds.length() - 1);
        }
		
		// 查询所有角色数据权限：[角色, 实体, 应用, 权限规则]
		StringBuilder sbDataPermEntrySelSql = new StringBuilder(
				"select rdp.froleid roleid, dpe.fid datapermid, dpe.fentitytypeid entnum, dpe.fbizappid appid, dpe.frule datarule ")
						.append(" from t_perm_datapermentry dpe ")
						.append(" inner join t_perm_roledataperm rdp on (rdp.fdatapermid = dpe.fid) ")
						.append(" where dpe.fid in (").append(sbDataPermIds).append(") ")
						.append(" and rdp.froleid in (").append(sbRoleIds).append(") ")
						.append(" and rdp.fisupdate = '0' ")
						.append(" order by roleid, datapermid, entnum, appid ");
		// key1: 角色Id, value{key2: 实体 + 应用Id, value2: 规则}
		Map<String, Map<String, String>> roleDataPermInfoMap = new HashMap<>();
		// Groups rules per role under the key entity!!app. If a role has the same entity and app
		// twice, the later row in the sort order overwrites the earlier one.
		DB.query(DBRoute.permission, sbDataPermEntrySelSql.toString(), null, new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws SQLException {
				while (rs.next()) {
					String roleId = rs.getString("roleid");
					
					String entNum = rs.getString("entnum");
					String appId = rs.getString("appid");
					String rule = rs.getString("datarule");
					
					// Entries missing an entity, app or rule are skipped. A role whose entries are
					// all skipped is neither converted nor marked upgraded.
					if (StringUtils.isEmpty(entNum) || StringUtils.isEmpty(appId) || StringUtils.isEmpty(rule)) {
						continue;
					}
					
					Map<String, String> roleDataPermInfo = roleDataPermInfoMap.computeIfAbsent(roleId, k -> new HashMap<>());
					roleDataPermInfo.put(entNum + SPLIT_STR + appId, rule);
				}
				return null;
			}
		});
		
		// 生成数据规则
		for(Map.Entry<String, Map<String, String>> roleEntry : roleDataPermInfoMap.entrySet()) {
			String roleId = roleEntry.getKey();
			Map<String, String> roleDataPermInfo = roleEntry.getValue();
			
			try {
				// ======== 根据[角色, 实体, 过滤规则]创建[角色, 实体分录] ========
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmSS");
				
				String roleDataRuleDateStr = sdf.format(new Date());
				// 创建[角色, 实体分录]
				DataRulesInfo drsi = new DataRulesInfo();
				// The rule-set number and name are the role id plus "!!" plus the formatted time.
				String roleDataRuleNum = roleId + SPLIT_STR + roleDataRuleDateStr;
				drsi.setNumber(roleDataRuleNum);
				// 国际化
				drsi.setName(new LocaleString(langName, roleDataRuleNum));
				
				List<DataRulesInfo.DataRulesEntryInfo> entryInfos = new ArrayList<>(roleDataPermInfo.size());
				// 根据[角色, 实体, 过滤规则]，创建[数据规则，权限项]
				for(Map.Entry<String, String> ruleEntry : roleDataPermInfo.entrySet()) {
					DataRulesInfo.DataRulesEntryInfo drei = new DataRulesInfo.DataRulesEntryInfo();
					
					String entityNumAndAppIdStr = ruleEntry.getKey(); 
					String rule = ruleEntry.getValue();
					// Splits the key built above back into its two parts.
					String entityNum = entityNumAndAppIdStr.split(SPLIT_STR)[0];
					String entityName = entInfo.get(entityNum);
					String appId = entityNumAndAppIdStr.split(SPLIT_STR)[1];
					String appName = appInfo.get(appId);
					
					String detailDateStr = sdf.format(new Date());
					// ---- 构建明细-数据规则 ----
					StringBuilder newDetailDataRuleProcessInfo = new StringBuilder();
					DataRuleInfo detailDataRuleInfo = new DataRuleInfo();
					detailDataRuleInfo.setAppId(appId);
					detailDataRuleInfo.setDescription(detailDateStr + ResManager.loadKDString("升级时产生的规则", "UpgradeDataRuleUtil_2", SYSTEM_TYPE, new Object[0]));
					detailDataRuleInfo.setDetail(true);
					detailDataRuleInfo.setEnable(Boolean.TRUE);
					detailDataRuleInfo.setEntityNum(entityNum);
					// For example, app a1, entity e1 and time string T give detail number a1_e1_T
					// and entity number a1_e1_T_ent.
					String detailDataRuleNum =appId + "_" + entityNum + "_" + detailDateStr;
					String detailDataRuleName = appName + "_" +  entityName + "_" + detailDateStr;
					// 国际化
					detailDataRuleInfo.setName(new LocaleString(langName, detailDataRuleName));
					detailDataRuleInfo.setNumber(detailDataRuleNum);
					// 将Json过滤条件，转换为FilterCondition后，再设置到数据规则
					FilterCondition fc = SerializationUtils.fromJsonString(rule, FilterCondition.class);
					detailDataRuleInfo.setRule(fc);
					// Saving the detail rule first lets the entity rule below refer to it. A false
					// result becomes an exception carrying the collected message.
					boolean newDetailDataRule = DataRuleCache.newDataRule(detailDataRuleInfo, newDetailDataRuleProcessInfo);
					if(!newDetailDataRule){
						throw new KDBizException(new ErrorCode("0", newDetailDataRuleProcessInfo.toString()));
					}
					
					// ---- 构建实体-数据规则 ----
					DataRuleInfo entDataRuleInfo = new DataRuleInfo();
					entDataRuleInfo.setAppId(appId);
					entDataRuleInfo.setDescription(detailDateStr + ResManager.loadKDString("升级时产生的规则", "UpgradeDataRuleUtil_2", SYSTEM_TYPE, new Object[0]));
					entDataRuleInfo.setDetail(false);
					entDataRuleInfo.setEnable(Boolean.TRUE);
					entDataRuleInfo.setEntityNum(entityNum);
					
					String entDataRuleNum =appId + "_" + entityNum + "_" + detailDateStr + "_ent";
					String entDataRuleName = appName + "_" +  entityName + "_" + detailDateStr + "_ent";
					// 国际化
					entDataRuleInfo.setName(new LocaleString(langName, entDataRuleName));
					entDataRuleInfo.setNumber(entDataRuleNum);
					
					List<DataRuleInfo.PermItemsDataRule> pidrList = new ArrayList<>();
					// The entity rule attaches the detail rule to exactly one permission item,
					// identified by the fixed id.
					DataRuleInfo.PermItemsDataRule pidr = new DataRuleInfo.PermItemsDataRule();
					pidr.setPermItemId("47150e89000000ac");
					pidr.setDataRule(detailDataRuleInfo);
					pidrList.add(pidr);
					entDataRuleInfo.setPermItemsDataRule(pidrList);
					
					StringBuilder newEntDataRuleProcessInfo = new StringBuilder();
					// The entity rule is what goes into the role's rule-set entry.
					boolean newEntDataRule = DataRuleCache.newDataRule(entDataRuleInfo, newEntDataRuleProcessInfo);
					if(!newEntDataRule){
						throw new KDBizException(new ErrorCode("0", newEntDataRuleProcessInfo.toString()));
					}
					
					drei.setAppId(appId);
					drei.setEntityNum(entityNum);
					drei.setDataRule(entDataRuleInfo);
					entryInfos.add(drei);
				}
				
				drsi.setEntryInfos(entryInfos);
				
				// ======== 新建[角色, 实体分录] ========
				StringBuilder roleAssignNewDataRuleInfo = new StringBuilder();
				// Assigns the built rule set to the role in replace mode; its result is not
				// checked here.
				DataRuleCache.roleAssignDataRules(roleId, drsi, AssignModEnum.ASSIGNMODE_REPLACE.getCode(), roleAssignNewDataRuleInfo);
				
				// ======= 将[角色数据权限]的isUpdate字段标记为已更新 ========
				String roleDataPermPkId = roleIdAndRoleDataPermIdMap.get(roleId);
				DynamicObject roldDataPermObj = BusinessDataServiceHelper.loadSingle("perm_roledataperm",
						"id, updator, updatetime, isupdate", new QFilter[]{ new QFilter("id", "=", roleDataPermPkId) });
				roldDataPermObj.set("updator", userId);
				roldDataPermObj.set("updatetime", new Date());
				roldDataPermObj.set("isupdate", "1");
				SaveServiceHelper.save(new DynamicObject[]{ roldDataPermObj });
				upgradeState = true;
			} catch (Exception e) {
				pProcessInfo.append(e.getMessage());
				logger.error("保存异常 " + pProcessInfo, e);
				upgradeState = false;
				throw e;
			}
		}
		
		return upgradeState;
	}
	
	/**
	 * 启用新规则_更新老数据规则开关为不启用
	 */
	private static void enableNewDataRule(){
		// Loads every property of the switch row and creates it when absent, so saving always
		// leaves row 1 present.
		DynamicObject oldDataRuleEnableDObj = BusinessDataServiceHelper.loadSingle(1L, PERM_OLDDATARULEENABLE_ENTITY);
		if(oldDataRuleEnableDObj == null){
			oldDataRuleEnableDObj = BusinessDataServiceHelper.newDynamicObject(PERM_OLDDATARULEENABLE_ENTITY);
			oldDataRuleEnableDObj.set("id", 1L);
		}
		// 更新老数据规则为不启用
		oldDataRuleEnableDObj.set("modifydate", new Date());
		// False means the old rules are no longer in force. A later full upgrade reads this and
		// refuses to run.
		oldDataRuleEnableDObj.set(PROP_ENABLE_OLDDATARULE, Boolean.FALSE);
		SaveServiceHelper.save(new DynamicObject[]{oldDataRuleEnableDObj});
	}
	
}
