/*
 * Builds JSON snapshots of a role for permission change logs, serialised with Jackson.
 * commRoleEventImage gathers the role's base info, function permissions, field permissions and
 * new-style data rules. commRoleAssignOrgUserImage gathers the role's dimension-user assignments
 * and, for an after image, the affected users. The public query methods other than getRoleBaseInfo
 * return an empty list or wrapper when the role ID is empty or nothing is stored, and otherwise
 * resolve cloud, app, entity and permission-item names through the cache helpers. The class keeps
 * no state besides its logger.
 */
package kd.bos.permission.log.helper;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.log.model.LogDimUser;
import kd.bos.permission.log.model.LogFieldPerm;
import kd.bos.permission.log.model.LogFuncPerm;
import kd.bos.permission.log.model.LogNewDataRule;
import kd.bos.permission.log.model.LogNewDataRuleProp;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.log.model.LogOldDataRule;
import kd.bos.permission.log.model.LogRole;
import kd.bos.permission.log.model.LogRoleAssignOrgUser;
import kd.bos.permission.log.model.LogRoleSave;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class PermRoleLogHelper {

	private static Log log = LogFactory.getLog(PermRoleLogHelper.class);
	
	/**
	 * 记录角色变更的日志，入参角色ID，查询该角色的所有关联数据，如：基本信息、功能权限、字段权限（权限方案）、新数据规则；后镜像时还记录该角色当前的影响用户
	 * @param roleId
	 * @param langStr
	 * @return
	 */
	public static String commRoleEventImage(String roleId, String langStr, boolean isAfterImage) {
		// Starts as an empty snapshot, so the early returns below serialise an object with no role
		// data instead of returning null.
		LogRoleSave logSave = new LogRoleSave();
		try {
			if(StringUtils.isEmpty(roleId)) {
				log.info("PermRoleLogHelper.commRoleEventImage roleId is empty, roleId:{}, langStr:{}", roleId, langStr);
				return new ObjectMapper().writeValueAsString(logSave);
			}
			
			// 基本信息
			LogRole baseInfo = PermRoleLogHelper.getRoleBaseInfo(roleId, langStr);
			// getRoleBaseInfo's handler builds a LogRole even when no row matches; in that case
			// its fields stay unset and the snapshot is still assembled.
			if(null == baseInfo) {
				log.info("PermRoleLogHelper.commRoleEventImage baseInfo is empty, roleId:{}, langStr:{}", roleId, langStr);
				return new ObjectMapper().writeValueAsString(logSave);
			}
			
			// 功能权限
			List<LogFuncPerm> funcPermList = PermRoleLogHelper.getFuncPermList(roleId, langStr);
			// 字段权限（权限方案）
			List<LogFieldPerm> filedPermWrapperList = PermRoleLogHelper.getFieldPermList(roleId, langStr);
			
			// 新数据规则
			LogNewDataRuleWrapper newDataRuleWrapper = PermRoleLogHelper.getNewDataRule(roleId, langStr);
			// The affected-user list is taken from the empty snapshot before that snapshot is
			// replaced, then attached to the rebuilt one, so a before image records it empty.
			List<User> userList = logSave.getAffectUserList();
			
			// 后镜像需要记录最新的影响人员
			if(isAfterImage) {
				userList.addAll(PermRoleHelper.getUserList(roleId, langStr));
			}
			// Old data rules are passed as null, so only the new-style rule and property lists
			// from the wrapper are recorded.
			logSave = new LogRoleSave(baseInfo, funcPermList, filedPermWrapperList, null, 
					newDataRuleWrapper.getRuleList(), newDataRuleWrapper.getPropList());
			logSave.setAffectUserList(userList);
			return new ObjectMapper().writeValueAsString(logSave);
		} catch(Exception e) {
			// On any failure the exception message is returned instead of JSON, so callers receive
			// a plain string in place of a snapshot.
			log.error("PermRoleLogHelper.commRoleEventImage error, roleId:{}, langStr:{}", roleId, langStr, e);
			return e.getMessage();
		}
	}
	
	/**
	 * 记录角色分配组织用户的日志
	 * @param roleId
	 * @param langStr
	 * @param isAfterImage
	 * @return
	 */
	public static String commRoleAssignOrgUserImage(String roleId, String langStr, boolean isAfterImage, String preImg) {
		LogRoleAssignOrgUser logSave = new LogRoleAssignOrgUser();
		try {
			if(StringUtils.isEmpty(roleId)) {
				log.info("PermRoleLogHelper.commRoleAssignOrgUserImage roleId is empty, roleId:{}, langStr:{}", roleId, langStr);
				return new ObjectMapper().writeValueAsString(logSave);
			}
			LogRole baseInfo = PermRoleLogHelper.getRoleBaseInfo(roleId, langStr);
			if(null == baseInfo) {
				log.info("PermRoleLogHelper.commRoleAssignOrgUserImage baseInfo is empty, roleId:{}, langStr:{}", roleId, langStr);
				return new ObjectMapper().writeValueAsString(logSave);
			}
			
			// The dimension-user rows are the content of this log; the base info contributes only
			// the role number and name.
			List<LogDimUser> orgUserList = DimUserHelper.getByRoleId(roleId, langStr);
			logSave = new LogRoleAssignOrgUser(baseInfo.getFnumber(), baseInfo.getFname(), orgUserList);
			List<User> userList = logSave.getAffectUserList();
			// 后镜像需要记录最新的影响人员
			if(isAfterImage) {
				// For an after image the affected users are the union of the users assigned now
				// and those in the before image, so users removed by the change are included.
				// Example: before image users {1, 2} and current users {2, 3} give affected users
				// {1, 2, 3}.
				Set<Long> userIdSet = orgUserList.stream().map(LogDimUser::getUserId).collect(Collectors.toSet());
				// Without a before image only the currently assigned users count as affected.
				if(StringUtils.isEmpty(preImg)) {
					userList.addAll(UserHelper.getUserListBySet(userIdSet, langStr));
					logSave.setAffectUserList(userList);
					return new ObjectMapper().writeValueAsString(logSave);
				}
				
				// preImg is parsed as the JSON this method produced for the before image. A parse
				// failure falls into the catch and returns its message.
				LogRoleAssignOrgUser pre = new ObjectMapper().readValue(preImg, LogRoleAssignOrgUser.class);
				if(null == pre || CollectionUtils.isEmpty(pre.getDimUserList())) {
					userList.addAll(UserHelper.getUserListBySet(userIdSet, langStr));
					logSave.setAffectUserList(userList);
					return new ObjectMapper().writeValueAsString(logSave);
				}
				Set<Long> preUserSet = pre.getDimUserList().stream().map(LogDimUser::getUserId).collect(Collectors.toSet());
				userIdSet.addAll(preUserSet);
				userList.addAll(UserHelper.getUserListBySet(userIdSet, langStr));
				logSave.setAffectUserList(userList);
				return new ObjectMapper().writeValueAsString(logSave);
			}
			// A before image records no affected users.
			logSave.setAffectUserList(userList);
			return new ObjectMapper().writeValueAsString(logSave);
		} catch(Exception e) {
			log.error("PermRoleLogHelper.commRoleAssignOrgUserImage error, roleId:{}, langStr:{}", roleId, langStr, e);
			return e.getMessage();
		}
	}
	
	/**
	 * 根据角色ID，获取该角色的基本信息
	 * 
	 * @param roleId
	 * @param langStr
	 * @return
	 */
	public static LogRole getRoleBaseInfo(String roleId, String langStr) {
		// Inner-joins the role with its localized name table, so a role with no name row for
		// langStr yields no row at all.
		StringBuilder sql = new StringBuilder("select a.fid, a.ftype, a.fnumber, a.flongnumber, a.fparentroleid, a.fbizdomainid, a.frolegroupid, ");
		sql.append(" a.fcreatetime, a.fcreatorid, a.fmodifytime, a.fmodifierid, a.fstatus, a.fenable, ");
		sql.append(" a.fgroupid, a.fdisablerid, a.fdisabledate, a.fmasterid, a.fissystem, a.fremark, a.fdimtypeid, b.fname ");// 名称多语，查询一种语言即可
		sql.append(" from t_perm_role a ");
		sql.append(" inner join t_perm_role_l b on a.fid = b.fid ");
		sql.append(" where a.fid = ? and b.flocaleid = ? ");
		Object[] queryParams = { roleId, langStr };
		// Each matching row overwrites the same LogRole. With one row for the ID and locale the
		// result is that row; with none, every field keeps its default.
		return DB.query(DBRoute.basedata, sql.toString(), queryParams, new ResultSetHandler<LogRole>() {
			@Override
			public LogRole handle(ResultSet rs) throws SQLException {
				LogRole role = new LogRole();
				while(rs.next()) {
					role.setFid(rs.getString("fid"));
					role.setFtype(rs.getString("ftype"));
					role.setFnumber(rs.getString("fnumber"));
					role.setFlongnumber(rs.getString("flongnumber"));
					role.setFparentroleid(rs.getString("fparentroleid"));
					role.setFbizdomainid(rs.getString("fbizdomainid"));
					role.setFrolegroupid(rs.getString("frolegroupid"));
					role.setFcreatetime(rs.getString("fcreatetime"));
					// The creator, modifier and disabler IDs are read with getLong, which gives 0
					// when the column is SQL NULL.
					role.setFcreatorid(rs.getLong("fcreatorid"));
					role.setFmodifytime(rs.getString("fmodifytime"));
					role.setFmodifierid(rs.getLong("fmodifierid"));
					role.setFstatus(rs.getString("fstatus"));
					role.setFenable(rs.getString("fenable"));
					role.setFgroupid(rs.getString("fgroupid"));
					role.setFdisablerid(rs.getLong("fdisablerid"));
					role.setFdisabledate(rs.getString("fdisabledate"));
					role.setFmasterid(rs.getString("fmasterid"));
					role.setFissystem(rs.getString("fissystem"));
					role.setFremark(rs.getString("fremark"));
					role.setFname(rs.getString("fname"));
					role.setFdimtypeid(rs.getString("fdimtypeid"));
				}
				return role;
			}
		});
	}
	
	/**
	 * 查询该角色的所有功能权限
	 * @param roleId
	 * @return
	 */
	public static List<LogFuncPerm> getFuncPermList(String roleId, String langStr) {
		// An empty ID returns an empty mutable list without running any query.
		if(StringUtils.isEmpty(roleId)) {
			return new ArrayList<LogFuncPerm>(1);
		}
		
		// The prefix plus a per-query suffix forms the key each DataSet is created under.
		String algoKeyPrefix = "PermRoleHelper";
		DataSet rolePermDS = null;
		DataSet entityDS = null;
		DataSet permItemDS = null;
		DataSet cloudAppDS = null;
		DataSet finalDS = null;
		DataSet tempDS1 = null;
		DataSet tempDS2 = null;
		
		try {
			// Lists the role's permission detail rows: entity number, app ID and permission item
			// ID.
			rolePermDS = DB.queryDataSet(algoKeyPrefix + "rolePermDS", DBRoute.permission,
					" SELECT rolepd.fentitytypeid rolepd_entnum, "
					+ " rolepd.FBIZAPPID rolepd_appid, rolepd.FPERMITEMID rolepd_permitemid "
					+ " FROM t_perm_roleperm rolep "
					+ " INNER JOIN t_perm_rolepermdetial rolepd ON (rolepd.FID = rolep.FID) "
					+ " WHERE rolep.FROLEID = ?", new Object[] { roleId });
			
			// Apps with deploy status '2', each paired with its cloud's name in langStr.
			cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta,
					" SELECT cloudl.fid cloudl_id, cloudl.fname cloudl_name, "
					+ " app.fid app_id, app.fnumber app_num, app.findustry app_industry "
					+ " FROM t_meta_bizapp app "
					+ " INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.FBIZCLOUDID and cloudl.FLOCALEID = ?) "
					+ " WHERE app.FDEPLOYSTATUS = '2' ", new Object[]{ langStr });
			
			// Entity designs of type '0', used to match permission rows by entity number.
			entityDS = DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta,
					" SELECT entd.FID entd_id, entd.FNumber entd_num "
					+ " FROM t_meta_entitydesign entd "
					+ " WHERE entd.FTYPE = '0' ");
			
			// Permission items with their names in langStr, keyed by item ID.
			permItemDS = DB.queryDataSet(algoKeyPrefix + "permItemDS", DBRoute.permission,
					" SELECT permiteml.fid permiteml_id, permiteml.FNAME permiteml_name, permitem.fnumber permitem_num "
					+ " FROM t_perm_permitem permitem "
					+ " INNER JOIN t_perm_permitem_l permiteml ON (permiteml.FID = permitem.FID AND permiteml.FLOCALEID = ?) ", new Object[]{ langStr });
			
			// Attaches cloud and app columns to each permission row by app ID.
			tempDS1 = rolePermDS.join(cloudAppDS).on("rolepd_appid", "app_id")
					.select(new String[]{ "rolepd_entnum", "rolepd_permitemid" }, 
							new String[]{ "cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry" })
					.finish();
			
			// Adds the entity ID by matching the permission row's entity number to the design
			// number.
			tempDS2 = tempDS1.join(entityDS).on("rolepd_entnum", "entd_num")
					.select(new String[]{ "cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry", "rolepd_permitemid" },
							new String[]{ "entd_num", "entd_id" })
					.finish();
			
			// Adds the item number and name, then sorts by cloud, app, entity number and item ID,
			// so the flattened list comes out grouped in that order.
			finalDS = tempDS2.join(permItemDS).on("rolepd_permitemid", "permiteml_id")
					.select(new String[]{ "cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry", "entd_num", "entd_id" },
							new String[]{ "permiteml_id", "permitem_num", "permiteml_name" })
					.finish().orderBy(new String[]{ "cloudl_id asc", "app_id asc", "entd_num asc", "permiteml_id asc" });
			
			return PermRoleLogHelper.wrapFuncPermTreeNode(finalDS);
		} finally {
			// Every DataSet, intermediate join results included, is closed even if a query or join
			// throws; the array holds nulls for any not yet created.
			PermCommonUtil.closeDataSet(new DataSet[]{ rolePermDS, entityDS, permItemDS, cloudAppDS, finalDS, tempDS1, tempDS2 });
		}
	}
	
	/**
	 * 从DS中获取该角色指定的所有单据
	 * @param ds
	 * @return
	 */
	private static List<String> getEntityNumList(DataSet ds) {
		// 筛选所有的单据
		Set<String> set = new HashSet<String>(64);
		// Consumes the data set passed in, which is why the caller hands over a copy. The set
		// collapses duplicates, so each entity number appears once, in no particular order.
		while(ds.hasNext()) {
			Row row = ds.next();
			String newEntityNum = row.getString("entd_num");
			set.add(newEntityNum);
		}
		return new ArrayList<String>(set);
	}
	
	/**
	 * 组装角色的功能权限
	 * @param ds
	 * @return
	 */
	private static List<LogFuncPerm> wrapFuncPermTreeNode(DataSet ds) {
		
		List<LogFuncPerm> list = new ArrayList<LogFuncPerm>(64);
		
		// key是扩展业务的appid，value是原业务的appid
		Map<String, String> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRel();
		// 获取所有应用的名称
		Map<String, String> appIdNameMap = AppHelper.getAllAppIdNameMap();
		
		// 筛选所有的单据
		List<String> entityNumList = getEntityNumList(ds.copy());
		// 获取所有单据的名称
		String langStr = RequestContext.get().getLang().name();
		Map<String, String> entityNameMap = FormHelper.getEntityNameMap(entityNumList, langStr);
		
		LogFuncPerm funcPerm = null;

		while(ds.hasNext()) {
			Row row = ds.next();
			String newCloudId = row.getString("cloudl_id");
			String cloudName = row.getString("cloudl_name");

			String newAppId = row.getString("app_id");
			// The app ID stored on the log entry is the value mapped through extAppAndOrgnlAppRel,
			// and the app name is looked up by that mapped ID.
			newAppId = extAppAndOrgnlAppRel.get(newAppId); // 按扩展业务与原业务的对应关系转换AppId
			String newAppName = appIdNameMap.get(newAppId);
			
			// This column holds the entity number, which is the key of entityNameMap and is stored
			// as the entity ID.
			String newEntityId = row.getString("entd_num");
			String newEntityName = entityNameMap.get(newEntityId);

			String newPermItemId = row.getString("permiteml_id");
			String newPermItemName = row.getString("permiteml_name");
			
			// One LogFuncPerm per joined row, appended in the sorted order of ds.
			funcPerm = new LogFuncPerm(newCloudId, cloudName, newAppId, newAppName, 
					newEntityId, newEntityName, newPermItemId, newPermItemName);
			list.add(funcPerm);
		}
		
		return list;
	}
	
	/**
	 * 获取该角色的所有字段权限
	 * @param roleId
	 * @return
	 */
	public static List<LogFieldPerm> getFieldPermList(String roleId, String langStr) {
		List<LogFieldPerm> list = null;
		if (StringUtils.isEmpty(roleId)) {
			return new ArrayList<LogFieldPerm>(1);
		}
		// Requests the entity, app, field name and row condition of every field-rule entry.
		String selFields = new StringBuilder("fieldperm.fieldrule.entitytype").append(',')
				.append("fieldperm.fieldrule.bizapp").append(',')
				.append("fieldperm.fieldrule.fieldname").append(',')
				.append("fieldperm.fieldrule.rowcondition").toString();
		DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_rolefieldperm", selFields,
				new QFilter[] { new QFilter("role", "=", roleId) });
		if(null == arrDObj || 0 == arrDObj.length) {
			return new ArrayList<LogFieldPerm>(1);
		}
		
		// Entries are read from the first loaded field-permission object.
		DynamicObject dObj = arrDObj[0];
		DynamicObjectCollection doc = dObj.getDynamicObjectCollection("fieldperm.fieldrule");
		if (null == doc) {
			return new ArrayList<LogFieldPerm>(1);
		}

		// 查询每行分录的所属业务
		Set<String> appIdsSet = doc.stream().map(fieldRow -> fieldRow.getString("bizapp.id")).collect(Collectors.toSet());
		Map<String, DynamicObject> appCloudMap = AppHelper.getCloudMap(new ArrayList<String>(appIdsSet));
		Map<String, String> appIdNameMap = AppHelper.getAllAppIdNameMap();
		
		int size = doc.size();
		list = new ArrayList<LogFieldPerm>(size);
		
		LogFieldPerm filedPerm = null;
		
		String cloudId = "";
		String cloudName = "";
		
		// One map is shared by every row of this call, so whatever the helper stores in it
		// persists across rows but not across calls.
		Map<String, Map<String, Object>> hasLoadMap = new HashMap<String, Map<String, Object>>(size);
		
		for (DynamicObject fieldRow : doc) {
			String appId = fieldRow.getString("bizapp.id");
			String appName = appIdNameMap.get(appId);
			
			String entityId = fieldRow.getString("entitytype.id");
			String entityName = fieldRow.getString("entitytype.name");
			String filedName = fieldRow.getString("fieldname");

			// 字段名称多个单据同一个字段时，可能返回不一致，需要按照当前的字段、所属单据来确定
			String filedComment = FormHelper.getEntityFieldNameMultiEnt(hasLoadMap, entityId, filedName);
			
			// The raw rowcondition value and its description from ConstantsHelper are both stored
			// on the log entry.
			String controlMode = fieldRow.getString("rowcondition");

			DynamicObject cloudObj = appCloudMap.get(appId);
			if (null != cloudObj) {
				cloudId = cloudObj.getString("bizcloud.id");
				cloudName = cloudObj.getString("bizcloud.name");
			}
			filedPerm = new LogFieldPerm(cloudId, cloudName, appId, appName, entityId, entityName, filedName,
					filedComment, controlMode,
					kd.bos.permission.cache.helper.ConstantsHelper.getControlModelDesc(controlMode));
			list.add(filedPerm);
		}

		return list;
	}
	
	/**
	 * 查询角色的旧数据规则
	 * @param roleId
	 * @return
	 */
	public static List<LogOldDataRule> getOldDataRuleList(String roleId, String langStr) {
		List<LogOldDataRule> list = null;
		if (StringUtils.isEmpty(roleId)) {
			return new ArrayList<LogOldDataRule>(1);
		}
		
		// 获取角色被分配的数据权限
		StringBuilder sbSelFields = new StringBuilder("datapermid");
		// Loads the data permission IDs assigned to the role; the second load then fetches those
		// data permissions with their entity-type entries.
		DynamicObject[] arrRoleDataPerm = BusinessDataServiceHelper.load("perm_roledataperm", 
				sbSelFields.toString(), new QFilter[] { new QFilter("role.id", "=", roleId) });
		// A null first element is handled the same way as an empty result.
		if (arrRoleDataPerm == null || arrRoleDataPerm.length == 0 || arrRoleDataPerm[0] == null) {
			return new ArrayList<LogOldDataRule>(1);
		}
		
		int arrRoleDataPermSize = arrRoleDataPerm.length;
		List<String> dataPermIds = new ArrayList<String>(arrRoleDataPermSize);
		// Each assignment contributes its data permission ID to the "in" filter of the next load.
		for (DynamicObject userDataPerm : arrRoleDataPerm) {
			// 该角色被分配的数据权限
			String dataPermId = userDataPerm.getString("datapermid.id");
			dataPermIds.add(dataPermId);
		}
		StringBuilder sbSelDataPermFields = new StringBuilder("entitytypelist.entitytype").append(", ")
				.append("entitytypelist.bizapp").append(", ").append("entitytypelist.rule");
		DynamicObject[] arrDataPerm = BusinessDataServiceHelper.load("perm_dataperm", sbSelDataPermFields.toString(),
				new QFilter[] { new QFilter("id", "in", dataPermIds) });
		if (arrDataPerm == null || arrDataPerm.length == 0 || arrDataPerm[0] == null) {
			return new ArrayList<LogOldDataRule>(1);
		}
		
		DynamicObject dataPerm = arrDataPerm[0];
		// Entries are read from the first loaded data permission; an empty or missing entry
		// collection yields an empty list.
		DynamicObjectCollection dataPermEntry = dataPerm.getDynamicObjectCollection("entitytypelist");
		if(dataPermEntry == null || dataPermEntry.size() == 0) {
			return new ArrayList<LogOldDataRule>(1);
		}
		
		// 查询每行分录的所属业务
		Set<String> appIdsSet = dataPermEntry.stream().map(dyo -> dyo.getString("bizapp.id")).collect(Collectors.toSet());
		Map<String, DynamicObject> appCloudMap = AppHelper.getCloudMap(new ArrayList<String>(appIdsSet));
		Map<String, String> appIdNameMap = AppHelper.getAllAppIdNameMap();
		
		list = new ArrayList<LogOldDataRule>(dataPermEntry.size());
		
		LogOldDataRule obj = null;
		
		String cloudId = "";
		String cloudName = "";
		
		// One LogOldDataRule per entity entry, carrying the rule text exactly as stored.
		for(DynamicObject dyo : dataPermEntry) {
			String appId = dyo.getString("bizapp.id");
			String appName = appIdNameMap.get(appId);
			
			String entityId = dyo.getString("entitytype.id");
			String entityName = dyo.getString("entitytype.name");
			String rule = dyo.getString("rule");
			
			DynamicObject cloudObj = appCloudMap.get(appId);
			if(null != cloudObj) {
				cloudId = cloudObj.getString("bizcloud.id");
				cloudName = cloudObj.getString("bizcloud.name");
			}
			obj = new LogOldDataRule(cloudId, cloudName, appId, appName, entityId, entityName, rule);
			list.add(obj);
		}
		
		return list;
	}
	
	/**
	 * 查询角色的新数据规则
	 * @param roleId
	 * @param langStr
	 * @return
	 */
	public static LogNewDataRuleWrapper getNewDataRule(String roleId, String langStr) {
		// The wrapper is returned as created whenever the role ID is empty, no rules record
		// exists, or the record has no entries.
		LogNewDataRuleWrapper wrapper = new LogNewDataRuleWrapper();
		if (StringUtils.isEmpty(roleId)) {
			return wrapper;
		}
		
		// 新数据规则
		StringBuilder sql = new StringBuilder("select fdatarulesid from t_perm_roledatarules where froleid = ? ");
		Object[] params = new Object[] { roleId };
		// Reads only the first matching row. No row maps to 0L, and getLong also returns 0 for SQL
		// NULL, so both cases take the "not configured" return below.
		Long fdatarulesid = DB.query(DBRoute.basedata, sql.toString(), params, new ResultSetHandler<Long>() {
			@Override
			public Long handle(ResultSet rs) throws SQLException {
				if(rs.next()) {
					return rs.getLong("fdatarulesid");
				}
				return 0L;
			}
		});
		
		// 未配置新数据规则
		if(0L == fdatarulesid.longValue()) {
			return wrapper;
		}
		
		// Loads the data-rules object by its ID. Its entries are read below through the names
		// bizapp_id, entity_id and datarule_id.
		DynamicObject dataRulesObj = BusinessDataServiceHelper.loadSingle(fdatarulesid, "perm_datarules", 
				"id,bizapp,entity,datarule,modifier,modifytime,creator,createtime,number,name");
		
		DynamicObjectCollection entryc = dataRulesObj.getDynamicObjectCollection("entryentity");
		
		if(CollectionUtils.isEmpty(entryc)) {
			return wrapper;
		}
		
		// 查询每行分录的所属业务
		Set<String> appIdsSet = entryc.stream().map(rowObj -> rowObj.getString("bizapp_id")).collect(Collectors.toSet());
		Map<String, DynamicObject> appCloudMap = AppHelper.getCloudMap(new ArrayList<String>(appIdsSet));
		Map<String, String> appIdNameMap = AppHelper.getAllAppIdNameMap();
		
		// 获取所有元数据单据的名称
		Map<String, String> entityNameMap = FormHelper.getAllEntityNameMap(langStr);
		
		String cloudId = "";
		String cloudName = "";
		
		// 所有权限项
		Map<String, String> allPermitemMap = PermItemHelper.getAllPermitemMap();

		for (DynamicObject rowObj : entryc) {
			String appId = rowObj.getString("bizapp_id");
			String appName = appIdNameMap.get(appId);
			
			String entityId = rowObj.getString("entity_id");
			String entityName = rowObj.getString("entity.name");
			
			DynamicObject cloudObj = appCloudMap.get(appId);
			if (null != cloudObj) {
				cloudId = cloudObj.getString("bizcloud.id");
				cloudName = cloudObj.getString("bizcloud.name");
			}
			
			// The entry's data rule ID is resolved through DataRuleCache; only the first returned
			// DataRuleInfo is used.
			Long dataRuleId = rowObj.getLong("datarule_id");
			StringBuilder processInfo = new StringBuilder();
			DataRuleInfo[] queryDataRule = DataRuleCache.queryDataRule(new QFilter[] { new QFilter("id", "=", dataRuleId) }, processInfo);
			if(ArrayUtils.isNotEmpty(queryDataRule)) {
				// The wrapper's list is reused when it already has items, so rules from all
				// entries accumulate in one list; otherwise a new list is started.
				List<LogNewDataRule> rList = CollectionUtils.isEmpty(wrapper.getRuleList()) ? new ArrayList<LogNewDataRule>(1) : wrapper.getRuleList();
				DataRuleInfo dataRuleInfo = queryDataRule[0];
				List<DataRuleInfo.PermItemsDataRule> permItemsDataRule = dataRuleInfo.getPermItemsDataRule();
				if(!CollectionUtils.isEmpty(permItemsDataRule)) {
					// Each permission-item rule yields one LogNewDataRule, naming the item and the
					// referenced rule's ID and localized name.
					List<LogNewDataRule> ruleList = new ArrayList<LogNewDataRule>(permItemsDataRule.size());
					
					LogNewDataRule newDataRule = null;
					for(DataRuleInfo.PermItemsDataRule dataRule : permItemsDataRule) {
						DataRuleInfo rule = dataRule.getDataRule();
						String permItemId = dataRule.getPermItemId();
						Long id = rule.getId();
						String name = rule.getName().getLocaleValue();
						
						newDataRule = new LogNewDataRule(cloudId, cloudName, appId, appName, entityId, entityName,
								permItemId, allPermitemMap.get(permItemId), id, name);
						ruleList.add(newDataRule);
					}
					
					rList.addAll(ruleList);
					wrapper.setRuleList(rList);
				}
				
				List<DataRuleInfo.BdPropsDataRule> bdPropsDataRule = dataRuleInfo.getBdPropsDataRule();
				if(!CollectionUtils.isEmpty(bdPropsDataRule)) {
					// Property rules accumulate across entries in the same way as the
					// permission-item rules above.
					List<LogNewDataRuleProp> pList = CollectionUtils.isEmpty(wrapper.getPropList()) ? new ArrayList<LogNewDataRuleProp>(1) : wrapper.getPropList();
					List<LogNewDataRuleProp> propList = new ArrayList<LogNewDataRuleProp>(bdPropsDataRule.size());
					
					// 平台属性，获取字段名称时需要根据当前的字段、所属单据来确定
					Map<String, Map<String, Object>> hasLoadMap = new HashMap<String, Map<String, Object>>(8);
					
					LogNewDataRuleProp newDataRuleProp = null;
					for(DataRuleInfo.BdPropsDataRule prop : bdPropsDataRule) {
						String propKey = prop.getPropKey();
						// Property names are resolved against the entry's entity, as for field
						// permissions.
						String propName = FormHelper.getEntityFieldNameMultiEnt(hasLoadMap, entityId, propKey);
						String propEntNum = prop.getPropEntNum();
						
						DataRuleInfo rule = prop.getDataRule();
						Long id = rule.getId();
						String name = rule.getName().getLocaleValue();
						
						// propEntNum is the entity the property refers to, and its name comes from
						// the preloaded map. A null or empty propEntNum is stored as an empty
						// string.
						String propEntName = entityNameMap.get(propEntNum);
						
						newDataRuleProp = new LogNewDataRuleProp(cloudId, cloudName, appId, appName, entityId, entityName,
								propKey, propName, StringUtils.isEmpty(propEntNum) ? "" : propEntNum, propEntName, id, name);
						propList.add(newDataRuleProp);
					}
					
					pList.addAll(propList);
					wrapper.setPropList(pList);
				}
			}
		}
		
		return wrapper;
	}
}
