/*
 * Migrates old administrators from t_perm_admin into the admin-group tables of the single enabled
 * admin scheme, and then turns off the old-admin switch in t_perm_oldadminenable. upgrade holds a
 * distributed lock for the whole run. In full mode it first wipes every admin-group table. It then
 * loads the not-yet-migrated admins whose type belongs to the scheme and, if no group carries a
 * scheme yet, adds their descendants level by level. Each admin gets a group row, a locale row, a
 * user link and copied units, orgs, apps and managed users. Tag-based user links are added after
 * that, and all permission cache is cleared at the end.
 */
package kd.bos.permission.cache.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Holds no instance state: every member is static and all SQL runs on the basedata route, so
 * callers need a RequestContext that supplies user id, language, org and client details.
 */
public class UpgradeAdminUtil {

	/**
	 * 日志记录
	 */
	private static final Log logger = LogFactory.getLog(UpgradeAdminUtil.class);

	/**
	 * 升级模式：全新
	 */
	public static final int UPGRADE_MODE_NEW = 0;

	/**
	 * 升级模式：差量
	 */
	public static final int UPGRADE_MODE_CONTINUE = 1;
	/**
	 * 开关表单
	 */
	private static final String PERM_OLDADMINENABLE_ENTITY = "perm_oldadminenable";
	/**
	 * Resource project passed to every ResManager.loadKDString call, so all messages and log texts
	 * here are looked up under this key.
	 */
	private static final String SYSTEM_TYPE = "bos-permission-cache";
	/**
	 * 用于访问数据库的常量字段
	 */
	private static final String TABLE_T_PERM_USERADMINGROUP = "t_perm_useradmingroup";
	private static final String TABLE_T_PERM_ADMINGROUP = "t_perm_admingroup";
	/**
	 * The locale table receives exactly one row per migrated group, written by
	 * insertPermAdmingroupL.
	 */
	private static final String TABLE_T_PERM_ADMINGROUP_L = "t_perm_admingroup_l";
	private static final String TABLE_T_PERM_ADMINGROUPBIZUNIT = "t_perm_admingroupbizunit";
	private static final String TABLE_T_PERM_ADMINGROUPORG = "t_perm_admingrouporg";
	private static final String TABLE_T_PERM_ADMINGROUPAPP = "t_perm_admingroupapp";
	private static final String TABLE_T_PERM_ADMINGROUPADDUSER = "t_perm_admingroupadduser";
	private static final String TABLE_T_PERM_ADMINGROUPFUNPERM = "t_perm_admingroupfunperm";

	/**
	 * 系统管理员用户id，不升级其业务单元、管理组织、应用和代管理员数据
	 */
	private static List<Long> adminUserIdList = Arrays.asList(1L,2L,3L);

	/**
	 * <p>升级旧管理员功能</p>
	 * <p>1、加分布式锁，避免重复升级导致异常数据。</p>
	 * <p>2、若是全新升级，则先删除所有新管理员功能相关的内容。</p>
	 * <p>3、获取合法的管理员方案，并查询需要升级且尚未升级过的顶级管理员。</p>
	 * <p>4、若未做过新管理员升级，则递归向下查找所有子级管理员。</p>
	 * <p>5、逐条升级管理员，成功后启用新管理员功能，最后清除所有缓存。</p>
	 * 
	 * @return boolean 
	 *          true 表示升级成功，false 表示未升级或升级失败
	 */
	public static boolean upgrade(int upgradeMode, StringBuilder processInfo) {
		// With a null builder the messages are collected in a local object the caller never sees,
		// but every append below still succeeds.
		if (null == processInfo) {
			processInfo = new StringBuilder();
		}
		// The label only prefixes operation-log entries; any mode value other than
		// UPGRADE_MODE_NEW is labelled as differential, although only the full mode changes
		// behaviour.
		String upgradeModeStr = UPGRADE_MODE_NEW == upgradeMode ? ResManager.loadKDString("全新升级", "UpgradeAdminUtil_8", SYSTEM_TYPE) : ResManager.loadKDString("差量升级", "UpgradeAdminUtil_9", SYSTEM_TYPE);
		boolean upgradeOk = false;
		// The lock key is fixed, so concurrent upgrade calls wait for each other; lock() blocks
		// until acquired, and the finally block is what releases it.
		DLock lock = DLock.create("bas/permissinon/UpgradeAdminUtil");
		lock.lock();
		try {
			// 全新升级之前，先删除所有新管理员功能相关的内容
			if (UpgradeAdminUtil.UPGRADE_MODE_NEW == upgradeMode) {
				// The wipe runs in its own required transaction; on failure it marks rollback,
				// logs, and rethrows, so upgrade throws instead of returning false while the
				// finally block still clears cache and unlocks.
				try (TXHandle txHandle = TX.required();) {
					try {
						delAllNewAdmin();
					} catch (Exception e) {
						logger.error("全新更新，删除所有新管理员功能的内容，异常", e);
						txHandle.markRollback();
						processInfo.append(e.getMessage());
						addOperLog(upgradeModeStr + ", " + ResManager.loadKDString("删除所有新管理员功能的内容，异常", "UpgradeAdminUtil_4", SYSTEM_TYPE));
						throw e;
					}
				}
			}
			// 获取合法的权限方案
			List<Long> adminschemeList = getAdminscheme();
			// Zero enabled schemes and more than one both stop the run with false before anything
			// is migrated.
			if (CollectionUtils.isEmpty(adminschemeList)) {
				processInfo.append(ResManager.loadKDString("当前用户暂未配置管理员策略！", "UpgradeAdminUtil_1", SYSTEM_TYPE));
				addOperLog(upgradeModeStr + ", " + ResManager.loadKDString("当前用户暂未配置管理员策略！", "UpgradeAdminUtil_1", SYSTEM_TYPE));
				return false;
			}
			// More than one enabled scheme is rejected because every group row is stamped with a
			// single scheme id.
			if (adminschemeList.size() > 1) {
				processInfo.append(ResManager.loadKDString("当前用户配置的管理员策略不合法！", "UpgradeAdminUtil_2", SYSTEM_TYPE));
				addOperLog(upgradeModeStr + ", " + ResManager.loadKDString("当前用户配置的管理员策略不合法！", "UpgradeAdminUtil_2", SYSTEM_TYPE));
				return false;
			}
			// Exactly one enabled scheme remains at this point.
			Long adminschemeId = adminschemeList.get(0);
			// 根据管理员方案查询需要升级的顶级管理员，过滤已经升级的
			List<Map<String, Object>> adminList = getPermTopAdminList(adminschemeId);
			// An empty list also occurs in differential mode once every matching admin already has
			// a group row for this scheme.
			if (CollectionUtils.isEmpty(adminList)) {
				processInfo.append(ResManager.loadKDString("当前没有需要升级的顶级管理员，请核实！", "UpgradeAdminUtil_3", SYSTEM_TYPE));
				addOperLog(upgradeModeStr + ", " + ResManager.loadKDString("当前没有需要升级的顶级管理员，请核实！", "UpgradeAdminUtil_3", SYSTEM_TYPE));
				return false;
			}
			// 判断是否已做过新管理员升级
			boolean hasDoneNewAdmin = checkHasDoneNewAdmin();
			// The child walk runs only while no group has a scheme yet, e.g. right after a full
			// wipe; otherwise only the directly queried admins are migrated.
			if (!hasDoneNewAdmin) {// 未做过升级时，向下抽取所有子级管理员
				appendAdminList(adminList);
			}
			// 分条处理升级独立管理员的相关内容
			try {
				// Any admin failure is rethrown by handlePermAdminList and caught here, so upgrade
				// returns false, upgradeOk stays false and the switch is not flipped.
				handlePermAdminList(upgradeModeStr, processInfo, adminschemeId, adminList);
				addOperLog(upgradeModeStr + ", " + ResManager.loadKDString("成功", "UpgradeAdminUtil_6", SYSTEM_TYPE));
				upgradeOk = true;
				return true;
			} catch (Exception e) {
				logger.error("管理员升级，异常", e);
			}
			return false;
		} finally {
			// The switch is flipped only after full success; the cache clear and unlock run on
			// every path, including the rethrow from the full-mode wipe.
			if(upgradeOk) {
				enableNewAdmin();
			}
			// 清除所有缓存
			PermissionServiceHelper.clearAllCache();
			lock.unlock();
		}
	}

	/**
	 * 记录操作日志
	 * 
	 * @param procInfo
	 */
	private static void addOperLog(String procInfo) {
		// 获取操作日志对象
		AppLogInfo appLogInfo = new AppLogInfo();
		// 获取当前用户id
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		// 设置操作用户
		appLogInfo.setUserID(userId);
		// 设置所属组织
		appLogInfo.setOrgID(RequestContext.get().getOrgId());
		// 操作时间
		appLogInfo.setOpTime(TimeServiceHelper.now());
		// 操作名称
		appLogInfo.setOpName(ResManager.loadKDString("升级新管理员功能", "UpgradeAdminUtil_7", SYSTEM_TYPE));
		// 操作描述
		appLogInfo.setOpDescription(procInfo);
		// 业务对象标识
		appLogInfo.setBizObjID(PERM_OLDADMINENABLE_ENTITY);
		// 所属应用标识
		appLogInfo.setBizAppID(BizAppServiceHelp.getAppIdByFormNum(PERM_OLDADMINENABLE_ENTITY));
		// 客户端类型
		appLogInfo.setClientType(RequestContext.get().getClient());
		// 客户端ip
		appLogInfo.setClientIP(RequestContext.get().getLoginIP());
		// 写入操作日志
		LogServiceHelper.addLog(appLogInfo);
	}

	/**
	 * 是否做过新功能升级
	 * 
	 * @return
	 */
	private static boolean checkHasDoneNewAdmin() {
		// Any group row with a non-null scheme, from any scheme, counts as a previous upgrade.
		StringBuilder sql = new StringBuilder("select count(*) num  from ");
		sql.append(TABLE_T_PERM_ADMINGROUP);
		sql.append(" where fadminscheme is not null ");
		return DB.query(DBRoute.basedata, sql.toString(), null, new ResultSetHandler<Boolean>() {

			@Override
			public Boolean handle(ResultSet rs) throws SQLException {
				// count(*) yields one row, so this returns true exactly when that count is
				// positive.
				while (rs.next()) {
					Long num = rs.getLong("num");
					if (num > 0) {
						return Boolean.TRUE;
					}
				}
				return Boolean.FALSE;
			}

		});
	}

	/**
	 * 获取管理员的下一级子管理员key1:adminId key2:adminType key3:adminParentId key4:adminLevel
	 * key5:adminIsLeaf key6:adminUserid key7:adminName
	 * 
	 * @param parentList
	 * @return
	 */
	private static List<Map<String, Object>> getChildList(List<Map<String, Object>> parentList) {
		// 转换成父级adminIdlist
		List<String> parentIdList = parentList.stream().map(x -> (String) x.get("adminId")).collect(Collectors.toList());
		// Builds a quoted IN list from the parents' adminId strings, e.g. ids A1 and A2 become
		// 'A1','A2'; callers pass only non-empty lists.
		String parentIds = "'" + String.join("','", parentIdList) + "'";
		StringBuilder sql = new StringBuilder(
				"select a.fid, a.fadmintype, a.fparentid, a.flevel, a.fisleaf, a.fuserid, b.ftruename");
		sql.append(" from t_perm_admin a inner join t_sec_user_l b on a.fuserid = b.fid ");
		// A child is returned only if its user has a name row in the request language, the same
		// filter the top query uses.
		sql.append(" where a.fparentid in(").append(parentIds).append(") and b.flocaleid =?");
		sql.append(" order by a.fparentid asc, a.flevel asc, a.fid asc");
		// The language enum's name is compared with flocaleid.
		Object[] params = new Object[] { RequestContext.get().getLang().name() };

		return DB.query(DBRoute.basedata, sql.toString(), params, new ResultSetHandler<List<Map<String, Object>>>() {

			@Override
			public List<Map<String, Object>> handle(ResultSet rs) throws SQLException {
				List<Map<String, Object>> list = new ArrayList<>(8);
				while (rs.next()) {
					// Uses the same keys as getPermTopAdminList, so parents and children can sit
					// in one list for handlePermAdminList.
					Map<String, Object> map = new ConcurrentHashMap<String, Object>(8);
					map.put("adminId", rs.getString("fid"));
					map.put("adminType", rs.getInt("fadmintype"));
					map.put("adminParentId", rs.getString("fparentid"));
					map.put("adminLevel", rs.getInt("flevel"));
					map.put("adminIsLeaf", rs.getString("fisleaf"));
					map.put("adminUserid", rs.getLong("fuserid"));
					map.put("adminName", rs.getString("ftruename"));
					list.add(map);
				}
				return list;
			}
		});
	}

	/**
	 * 递归向下查找
	 * 
	 * @param adminList
	 * @param parentList
	 */
	private static void recurAppendAdminList(List<Map<String, Object>> adminList,
			List<Map<String, Object>> parentList) {
		// Each call issues one query for the next tree level and recurses with only the new rows.
		// For levels 1, 2 and 3 this gives one query per deeper level, and the query that comes
		// back empty ends the recursion.
		List<Map<String, Object>> childList = getChildList(parentList);
		if (CollectionUtils.isEmpty(childList)) {
			return;
		}
		adminList.addAll(childList);
		recurAppendAdminList(adminList, childList);

	}

	/**
	 * 递归向下查找，并将所有记录合并到一个集合
	 * 
	 * @param adminList
	 */
	private static void appendAdminList(List<Map<String, Object>> adminList) {
		// The first child query uses the whole starting list as parents. After that, only each new
		// level is passed on, so the list ends up ordered top admins first, then level by level,
		// and every parent precedes its children.
		List<Map<String, Object>> childList = getChildList(adminList);
		if (CollectionUtils.isEmpty(childList)) {
			return;
		}
		adminList.addAll(childList);
		recurAppendAdminList(adminList, childList);

	}

	/**
	 * 查询需要升级且尚未升级过的顶级管理员
	 * 
	 * @param adminschemeId
	 */
	private static List<Map<String, Object>> getPermTopAdminList(Long adminschemeId) {
		
		// Joins scheme entries to admin types, then to the old admins of those types, then to the
		// users' names. Only enabled admin types with status 'C' qualify.
		StringBuilder sql = new StringBuilder(
				"select c.fid, c.fadmintype, c.fparentid, c.flevel, c.fisleaf, c.fuserid, d.ftruename ");
		sql.append(" from t_perm_adminschemeentry a  ");
		sql.append(" inner join t_perm_admintype b on a.fadmintype  = b.fid ");
		// Old admins are matched to the admin type by their admin type id. Rows appear only if the user also
		// has a name in the current request language.
		sql.append(" inner join t_perm_admin c on c.fadmintype  = b.fid ");
		sql.append(" inner join t_sec_user_l d on c.fuserid  = d.fid  ");
		sql.append(" where a.fid = ? and b.fenable = '1' and b.fstatus ='C' and d.flocaleid = ? ");
		// Skips admins that already have a group row for this scheme and type; this is what lets
		// differential mode re-run without duplicating migrated admins.
		sql.append(" and not exists (select 1 from ").append(TABLE_T_PERM_ADMINGROUP)
				.append(" e where e.fadminscheme = a.fid and e.fadmintype = a.fadmintype and e.foldadminid = c.fid) ");
		// Rows are sorted by parent id, then level, then id.
		sql.append(" order by c.fparentid asc, c.flevel asc, c.fid asc");
		
		// The parameter order matches the two placeholders: the scheme id first, then the request
		// language.
		Object[] params = new Object[] { adminschemeId, RequestContext.get().getLang().name() };

		return DB.query(DBRoute.basedata, sql.toString(), params, new ResultSetHandler<List<Map<String, Object>>>() {

			@Override
			public List<Map<String, Object>> handle(ResultSet rs) throws SQLException {
				List<Map<String, Object>> list = new ArrayList<>(8);
				while (rs.next()) {
					Map<String, Object> map = new ConcurrentHashMap<String, Object>(8);
					map.put("adminId", rs.getString("fid"));
					map.put("adminType", rs.getInt("fadmintype"));
					map.put("adminParentId", rs.getString("fparentid"));
					map.put("adminLevel", rs.getInt("flevel"));
					map.put("adminIsLeaf", rs.getString("fisleaf"));
					map.put("adminUserid", rs.getLong("fuserid"));
					map.put("adminName", rs.getString("ftruename"));
					list.add(map);
				}
				return list;
			}
		});
	}

	/**
	 * 处理管理员记录
	 * 
	 * @param adminList
	 */
	private static void handlePermAdminList(String upgradeModeStr, StringBuilder procInfo, Long adminschemeId,
			List<Map<String, Object>> adminList) {
		// The current user is written as creator and modifier of every new group row.
		Long curUserId = Long.valueOf(RequestContext.get().getUserId());
		int size = adminList.size();
		// All group ids are generated up front, so list position i always pairs with
		// newAdgFidArr[i].
		long[] newAdgFidArr = DB.genLongIds(TABLE_T_PERM_ADMINGROUP, size);
		for (int i = 0; i < size; i++) {
			Map<String, Object> adminMap = adminList.get(i);
			// Each admin runs in its own required transaction; the first failure marks rollback,
			// logs, records the message and rethrows, which stops the loop at that admin.
			try (TXHandle txHandle = TX.required();) {
				try {
					String adminId = (String) adminMap.get("adminId");
					Long adminUserid = (Long) adminMap.get("adminUserid");
					// The same new id is passed to every insert below, so all copied rows point at
					// this admin's group.
					long newAdgFid = newAdgFidArr[i];
					// 在管理员权限组表插入一条记录
					Map<String, Object> adminGroupMap = insertPermAdmingroup(newAdgFid, adminMap, getFnumber(i), curUserId,
							adminschemeId);
					// 在管理员权限组多语言表插入记录
					insertPermAdmingroupL(adminGroupMap);
					// 将管理员权限组id 及 对应的用户id 写入用户-管理员权限组表 （t_perm_useradmingroup）
					insertPermUseradmingroup(adminUserid, newAdgFid);
					// Users 1, 2 and 3 get only the group, locale and user-link rows; their units,
					// orgs, apps and managed users are not copied.
					if (!adminUserIdList.contains(adminUserid)) {// 非系统管理员
						// 从业务单元-管理员表获取数据：插入到新管理员业务单元表中
						insertPermAdmingroupbizunit(adminId, newAdgFid);
						// 从管理员-管理组织表获取数据：插入到新管理员管理组表中
						insertPermAdmingrouporg(adminId, newAdgFid);
						// 从管理员-应用表获取数据：插入到新管理员应用表中
						insertPermAdmingroupapp(adminId, newAdgFid);
						// 从代管理人员表获取数据：插入到新管理员代管理员表中
						insertPermAdmingroupadduser(adminId, newAdgFid);
					}
				} catch (Exception e) {
					logger.error("逐条进行升级新管理员功能，异常", e);
					txHandle.markRollback();
					procInfo.append(e.getMessage());
					addOperLog(upgradeModeStr + ", " + ResManager.loadKDString("逐条进行升级新管理员功能，异常", "UpgradeAdminUtil_5", SYSTEM_TYPE));
					throw e;
				}
			}
		}
		// 补全新管理员权限组-管理员关系表中的老管理员
		addTrans2PermUseradmingroup(adminschemeId);
	}

	/**
	 * 获取管理员权限组的group number
	 * 
	 * @param i 序号
	 * @return
	 */
	private static String getFnumber(int i) {
		// The group number is the millisecond timestamp in yyyyMMddHHmmssSSS form followed by the
		// list index, e.g. index 12 appends "12" to the 17 timestamp digits.
		DateTimeFormatter FM_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
		LocalDateTime now = LocalDateTime.now();
		return now.format(FM_TIME) + i;
	}

	/**
	 * 补全新管理员权限组-管理员关系表中的老管理员
	 * 
	 * @param adminschemeId
	 */
	private static void addTrans2PermUseradmingroup(Long adminschemeId) {
		// 查询带管理员标签且尚未关联到对应新管理员权限组的老管理员
		StringBuilder querySql = new StringBuilder("select a.fuserid, b.fid from t_perm_useradmintag a");
		// Matches a user's admin tag to a group by turning the group's admin type into a string
		// with || ''.
		querySql.append(" inner join ").append(TABLE_T_PERM_ADMINGROUP).append(" b on a.fadmintag = b.fadmintype || '' ");
		// Only groups of the given scheme are used, and one tag value is excluded from linking.
		querySql.append("where b.fadminscheme = ? and a.fadmintag  <> '10' ");
		// The excluded ids are the same three as adminUserIdList.
		querySql.append("and a.fuserid not in (1,2,3) ");// 过滤系统管理员
		// Skips user–group pairs that already exist, such as those written by
		// insertPermUseradmingroup during the loop.
		querySql.append("and not exists (select 1 from ").append(TABLE_T_PERM_USERADMINGROUP).append(" c where c.fuserid = a.fuserid and c.fadmingroupid = b.fid)");

		Object[] queryParams = new Object[] { adminschemeId };

		// 查询返回数据集，key1:userId; key2:userGroupId
		List<Map<String, Object>> list = DB.query(DBRoute.basedata, querySql.toString(), queryParams, new ResultSetHandler<List<Map<String, Object>>>() {

			@Override
			public List<Map<String, Object>> handle(ResultSet rs) throws SQLException {
				List<Map<String, Object>> innerList = new ArrayList<>(rs.getRow());
				Map<String, Object> map = null;
				while (rs.next()) {
					map = new HashMap<String, Object>();
					map.put("userId", rs.getLong("fuserid"));
					map.put("userGroupId", rs.getLong("fid"));
					innerList.add(map);
				}
				return innerList;
			}
		});
		// With no missing links, nothing is inserted.
		if (CollectionUtils.isEmpty(list)) {
			return;
		}

		// 新管理员权限组-管理员信息写回保存
		StringBuilder insertSql = new StringBuilder("insert into ");
		insertSql.append(TABLE_T_PERM_USERADMINGROUP);
		insertSql.append(" (fid,fuserid, fadmingroupid) values (?,?,?)");
		// Each row gets its own generated id, and all rows go in one batch.
		List<Object[]> insertParamsList = list.stream()
				.map(x -> new Object[] { DB.genLongId(TABLE_T_PERM_USERADMINGROUP), (Long) x.get("userId"), (Long) x.get("userGroupId") })
				.collect(Collectors.toList());
		DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParamsList);
	}

	/**
	 * 从 代管理人员表 获取数据：插入到 新管理员-代管理员表 中
	 * 
	 * @param adminId
	 * @param newAdgFid
	 */
	private static void insertPermAdmingroupadduser(String adminId, Long newAdgFid) {
		// 查找所有老管理员中代管理人员表的数据
		StringBuilder querySql = new StringBuilder(
				"select distinct fuserid from t_perm_othermanageuser where fid = ? order by fuserid asc");

		// The old admin id is bound as a string; distinct makes each managed user appear once for
		// this group.
		Object[] queryParams = new Object[] { adminId };

		// 查询返回数据集
		List<Long> list = DB.query(DBRoute.basedata, querySql.toString(), queryParams, new ResultSetHandler<List<Long>>() {

			@Override
			public List<Long> handle(ResultSet rs) throws SQLException {
				List<Long> innerList = new ArrayList<>(rs.getRow());
				while (rs.next()) {
					innerList.add(rs.getLong("fuserid"));
				}
				return innerList;
			}
		});
		// When the old admin has no managed users, no rows are written.
		if (CollectionUtils.isEmpty(list)) {
			return;
		}
		// 从数据查询结果写入到新的表结构中
		// 新管理员权限组-代管理员信息写回保存
		StringBuilder insertSql = new StringBuilder("insert into ");
		insertSql.append(TABLE_T_PERM_ADMINGROUPADDUSER);
		insertSql.append(" (fid,fuserid,fusergroupid) values (?,?,?)");
		// The new group id goes into fusergroupid, and each managed user id into fuserid.
		List<Object[]> insertParamsList = list.stream()
				.map(x -> new Object[] { DB.genLongId(TABLE_T_PERM_ADMINGROUPADDUSER), x, newAdgFid })
				.collect(Collectors.toList());
		DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParamsList);
	}

	/**
	 * 从 管理员-应用表 获取数据：插入到 新管理员应用表 中
	 * 
	 * @param adminId
	 * @param newAdgFid
	 */
	private static void insertPermAdmingroupapp(String adminId, Long newAdgFid) {
		// 查找所有老管理员中管理员-应用表的数据
		StringBuilder querySql = new StringBuilder(
				"select distinct fappid from t_perm_adminappentry where fid = ? order by fappid asc");

		// distinct ensures each app is linked to this group only once.
		Object[] queryParams = new Object[] { adminId };

		// 查询返回数据集
		List<String> list = DB.query(DBRoute.basedata, querySql.toString(), queryParams,
				new ResultSetHandler<List<String>>() {

					@Override
					public List<String> handle(ResultSet rs) throws SQLException {
						List<String> innerList = new ArrayList<>(rs.getRow());
						while (rs.next()) {
							innerList.add(rs.getString("fappid"));
						}
						return innerList;
					}
				});
		// When the old admin has no apps, no rows are written.
		if (CollectionUtils.isEmpty(list)) {
			return;
		}
		// 从数据查询结果写入到新的表结构中
		// 新管理员权限组-应用信息写回保存
		StringBuilder insertSql = new StringBuilder("insert into ");
		insertSql.append(TABLE_T_PERM_ADMINGROUPAPP);
		insertSql.append(" (fid,fusergroupid,fappid) values (?,?,?)");
		// Each app id is paired with the new group id under a freshly generated row id.
		List<Object[]> insertParamsList = list.stream()
				.map(x -> new Object[] { DB.genLongId(TABLE_T_PERM_ADMINGROUPAPP), newAdgFid, x })
				.collect(Collectors.toList());
		DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParamsList);
	}

	/**
	 * 从 管理员-管理组织表 获取数据：插入到 新管理员管理组表 中
	 * 
	 * @param adminId
	 * @param newAdgFid
	 */
	private static void insertPermAdmingrouporg(String adminId, Long newAdgFid) {
		// 查找所有老管理员中管理员-管理组织表的数据
		StringBuilder querySql = new StringBuilder(
				"select distinct fadminorgid from t_perm_adminorgentry where fid = ? order by fadminorgid asc");

		// distinct ensures each managed org is linked to this group only once.
		Object[] queryParams = new Object[] { adminId };

		// 查询返回数据集
		List<Long> list = DB.query(DBRoute.basedata, querySql.toString(), queryParams,
				new ResultSetHandler<List<Long>>() {

					@Override
					public List<Long> handle(ResultSet rs) throws SQLException {
						List<Long> innerList = new ArrayList<>(rs.getRow());
						while (rs.next()) {
							innerList.add(rs.getLong("fadminorgid"));
						}
						return innerList;
					}
				});
		// When the old admin has no managed orgs, no rows are written.
		if (CollectionUtils.isEmpty(list)) {
			return;
		}
		// 从数据查询结果写入到新的表结构中
		// 新管理员权限组-管理组织信息写回保存
		StringBuilder insertSql = new StringBuilder("insert into ");
		insertSql.append(TABLE_T_PERM_ADMINGROUPORG);
		insertSql.append(" (fid,fusergroupid,forgid) values (?,?,?)");
		// The org ids are written to forgid; the business-unit copy uses the same column name in
		// its own table.
		List<Object[]> insertParamsList = list.stream()
				.map(x -> new Object[] { DB.genLongId(TABLE_T_PERM_ADMINGROUPORG), newAdgFid, x })
				.collect(Collectors.toList());
		DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParamsList);
	}

	/**
	 * 从 业务单元-管理员表 获取数据：插入到 新管理员业务单元表 中
	 * 
	 * @param adminId
	 * @param newAdgFid
	 */
	private static void insertPermAdmingroupbizunit(String adminId, Long newAdgFid) {
		// 查找所有老管理员中业务单元-管理员表的数据
		StringBuilder querySql = new StringBuilder(
				"select distinct fbizorgid from t_perm_adminbizentry where fid = ? order by fbizorgid asc");

		// distinct ensures each business unit is linked to this group only once.
		Object[] queryParams = new Object[] { adminId };

		// 查询返回数据集
		List<Long> list = DB.query(DBRoute.basedata, querySql.toString(), queryParams,
				new ResultSetHandler<List<Long>>() {

					@Override
					public List<Long> handle(ResultSet rs) throws SQLException {
						List<Long> innerList = new ArrayList<>(rs.getRow());
						while (rs.next()) {
							innerList.add(rs.getLong("fbizorgid"));
						}
						return innerList;
					}
				});
		// When the old admin has no business units, no rows are written.
		if (CollectionUtils.isEmpty(list)) {
			return;
		}
		// 从数据查询结果写入到新的表结构中
		// 新管理员权限组-业务单元信息写回保存
		StringBuilder insertSql = new StringBuilder("insert into ");
		insertSql.append(TABLE_T_PERM_ADMINGROUPBIZUNIT);
		insertSql.append(" (fid,fusergroupid,forgid) values (?,?,?)");
		// Each business-unit id is stored in forgid against the new group id.
		List<Object[]> insertParamsList = list.stream()
				.map(x -> new Object[] { DB.genLongId(TABLE_T_PERM_ADMINGROUPBIZUNIT), newAdgFid, x })
				.collect(Collectors.toList());
		DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParamsList);
	}

	/**
	 * 将管理员用户与新管理员权限组建立关联
	 * 
	 * @param adminUserid
	 * @param newAdgFid
	 */
	private static void insertPermUseradmingroup(Long adminUserid, long newAdgFid) {
		// All three values are numbers concatenated into the SQL text, so no bind parameters are
		// used.
		StringBuilder sql = new StringBuilder("insert into ");
		sql.append(TABLE_T_PERM_USERADMINGROUP);
		sql.append(" (fid, fuserid, fadmingroupid) values ( ");
		// A new row id is generated on every call.
		sql.append(DB.genLongId(TABLE_T_PERM_USERADMINGROUP)).append(',');
		sql.append(adminUserid).append(',');
		sql.append(newAdgFid);
		sql.append(')');
		DB.execute(DBRoute.basedata, sql.toString());
	}

	/**
	 * 在管理员权限组多语言表插入记录 */
	private static void insertPermAdmingroupL(Map<String, Object> adminGroupMap) {
		// fid and fname come from the map that insertPermAdmingroup returns, so the locale row
		// carries the suffixed name.
		Object fid = adminGroupMap.get("fid");
		Object fname = adminGroupMap.get("fname");
		StringBuilder sql = new StringBuilder("insert into ");
		sql.append(TABLE_T_PERM_ADMINGROUP_L);
		sql.append(" (fpkid, fid, flocaleid, fname, ffullname,fdescription) values (?,?,?,?,?,?)");

		List<Object[]> paramsList = new ArrayList<>();
		// A single row is written with the fixed locale "zh_CN" whatever the request language;
		// fullname and description are empty strings.
		Object[] paramsRow = new Object[] { DB.genStringId(TABLE_T_PERM_ADMINGROUP_L), fid, "zh_CN", fname, "", "" };
		paramsList.add(paramsRow);

		DB.executeBatch(DBRoute.basedata, sql.toString(), paramsList);
	}

	/**
	 * 在管理员权限组表插入一条记录
	 * 
	 * @param newAdgFid
	 * @param adminMap
	 * @return Map<String, Object> key1:fid key2:fname
	 */
	private static Map<String, Object> insertPermAdmingroup(long newAdgFid, Map<String, Object> adminMap, String fnumber,
			Long curUserId, Long adminschemeId) {
		// Reads the keys set by getPermTopAdminList and getChildList.
		String adminParentId = (String) adminMap.get("adminParentId");
		String adminName = (String) adminMap.get("adminName");
		String adminId = (String) adminMap.get("adminId");
		Integer adminType = (Integer) adminMap.get("adminType");
		
		StringBuilder sql = new StringBuilder("insert into ");
		sql.append(TABLE_T_PERM_ADMINGROUP);
		sql.append(
				" (fid, fmasterid, fnumber,flevel,flongnumber,fisleaf,fparentid,fenable,fstatus,fcreatorid,fcreatetime,fmodifierid,fmodifytime,fdisablerid,fname,ffullname, fdescription, fadminscheme, fadmintype, foldadminid) values ( ");
		// fid and fmasterid both receive the pre-generated group id.
		sql.append(newAdgFid).append(',');
		sql.append(newAdgFid).append(',');
		sql.append('\'').append(fnumber).append("',");
		// flongnumber即 父祖
		String newFlongnumber = "";
		// fparentid 父id
		Long newParentId = 0L;
		// flevel 从 1 级开始
		Integer newLevel = 1;
		// 查询父级管理员升级后的新记录
		Map<String, Object> parentNewRecordMap = getParentNewRecord(adminParentId);
		// 判断上一级节点是否为空，空代表此节点为顶级节点
		if (CollectionUtils.isEmpty(parentNewRecordMap)) {
			// No migrated parent group was found, so this node becomes a root: its longnumber is
			// its own number, its parent is 0 and its level is 1.
			newFlongnumber = fnumber;
		} else {
			// Extends the parent's path: with a parent longnumber P at level 2, the child gets
			// "P.<fnumber>" and level 3 under the parent's new fid.
			newFlongnumber = parentNewRecordMap.get("parentFlongnumber") + "." + fnumber;
			newParentId = (Long) parentNewRecordMap.get("parentFid");
			newLevel = ((Integer) parentNewRecordMap.get("parentFlevel")) + 1;
		}
		sql.append(newLevel).append(',');
		sql.append('\'').append(newFlongnumber).append("',");
		// fisleaf
		String adminIsLeaf = getIsLeaf(adminId);
		// The leaf flag comes from the old tree through getIsLeaf, not from which children
		// actually get migrated.
		sql.append('\'').append(adminIsLeaf).append("',");
		// fparentid
		sql.append(newParentId).append(",");
		// fenable
		sql.append("'1',");
		// fstatus
		sql.append("'C',");
		// fcreatorid
		sql.append(curUserId).append(',');
		// fcreatetime
		sql.append("now(),");
		// fmodifierid
		sql.append(curUserId).append(',');
		// fmodifytime
		sql.append("now(),");
		// fdisablerid
		sql.append("0,");
		// fname
		adminName = adminName + ConstantsHelper.getFz();
		// The name gets the ConstantsHelper.getFz() suffix and is the only bound parameter; every
		// other value is concatenated into the text.
		sql.append("?,");
		// ffullname
		sql.append("\' ',");
		// fdescription
		sql.append("\' ',");
		// fadminscheme
		sql.append(adminschemeId).append(',');
		// fadmintype
		sql.append(adminType).append(',');
		// foldadminid
		sql.append('\'').append(adminId).append('\'');
		// Closes the value list after foldadminid, which getParentNewRecord and
		// getPermTopAdminList later match against.
		sql.append(')');
		// adminName is passed as the single bind value for the one ? placeholder.
		DB.execute(DBRoute.basedata, sql.toString(), new Object[] { adminName });
		// key1:fid key2:fname
		Map<String, Object> map = new ConcurrentHashMap<String, Object>(4);
		// The caller uses the id and the suffixed name to write the locale row.
		map.put("fid", newAdgFid);
		map.put("fname", adminName);
		return map;
	}

	/**
	 * 是否叶子节点："0" 表示有子级，"1" 表示无子级
	 * 
	 * @param oldAdminId
	 * @return
	 */
	private static String getIsLeaf(String oldAdminId) {
		
		// Any old child row, migrated or not, marks the node as non-leaf.
		StringBuilder sql = new StringBuilder("select fid from t_perm_admin where fparentid = ? ");
		Object[] params = new Object[] { oldAdminId };

		return DB.query(DBRoute.basedata, sql.toString(), params, new ResultSetHandler<String>() {

			@Override
			public String handle(ResultSet rs) throws SQLException {
				// Only the first row is inspected: "0" if at least one child exists, "1" if none.
				return rs.next() ? "0" : "1";
			}
		});
	}

	/**
	 * 查询父级
	 * 
	 * @param oldParentId
	 * @return parentFid, parentFlongnumber, parentFfullname, parentFlevel
	 */
	private static Map<String, Object> getParentNewRecord(String oldParentId) {
		
		// Looks up the parent's new group by old admin id in any scheme. The lookup only works
		// when the parent was inserted earlier in the same run or in a previous one.
		StringBuilder sql = new StringBuilder("select fid, flongnumber, ffullname, flevel from ")
				.append(TABLE_T_PERM_ADMINGROUP);
		sql.append(" where foldadminid = ? ");
		Object[] params = new Object[] { oldParentId };

		return DB.query(DBRoute.basedata, sql.toString(), params, new ResultSetHandler<Map<String, Object>>() {

			@Override
			public Map<String, Object> handle(ResultSet rs) throws SQLException {
				// An empty map means no migrated parent; if several rows match, the last one read
				// wins.
				Map<String, Object> map = new ConcurrentHashMap<String, Object>(4);
				while (rs.next()) {
					map.put("parentFid", rs.getLong("fid"));
					map.put("parentFlongnumber", rs.getString("flongnumber"));
					map.put("parentFfullname", rs.getString("ffullname"));
					map.put("parentFlevel", rs.getInt("flevel"));
				}
				return map;
			}

		});

	}

	/**
	 * 获取合法的权限方案
	 * 
	 * @return
	 */
	private static List<Long> getAdminscheme() {
		// Only enabled schemes with status 'C' count; upgrade requires exactly one.
		StringBuilder sql = new StringBuilder("select fid from t_perm_adminscheme where fenable = ? and fstatus =?");
		// The bind values are the characters '1' and 'C'.
		Object[] params = new Object[] { '1', 'C' };

		return DB.query(DBRoute.basedata, sql.toString(), params, new ResultSetHandler<List<Long>>() {

			@Override
			public List<Long> handle(ResultSet rs) throws SQLException {
				List<Long> list = new ArrayList<>(1);
				while (rs.next()) {
					list.add(rs.getLong("fid"));
				}
				return list;
			}

		});
	}

	/**
	 * 删除所有新管理员功能的内容
	 */
	private static void delAllNewAdmin() {
		// 新管理员-用户表 只清理已升级的记录
		String deleteAdminSql0 = "delete from t_perm_useradmingroup where fadmingroupid in(select fid from t_perm_admingroup)";
		// 权限组多语言表清理
		String deleteAdminSql1 = "delete from t_perm_admingroup_l where fid in(select fid from t_perm_admingroup)";
		// Only SQL strings here; they run below in order, and the user-link and locale deletes go
		// first because their subqueries read the group ids that this statement removes.
		String deleteAdminSql2 = "delete from t_perm_admingroup";
		// The child tables are truncated whole, including the function-permission table, which
		// this class does not refill.
		String deleteAdminSql3 = "truncate table t_perm_admingroupbizunit";
		String deleteAdminSql4 = "truncate table t_perm_admingrouporg";
		String deleteAdminSql5 = "truncate table t_perm_admingroupapp";
		String deleteAdminSql6 = "truncate table t_perm_admingroupadduser";
		String deleteAdminSql7 = "truncate table t_perm_admingroupfunperm";
		// 清理所有新管理员-用户表
		DB.execute(DBRoute.basedata, deleteAdminSql0);
		// 清理所有新管理员多语言表
		DB.execute(DBRoute.basedata, deleteAdminSql1);
		// 清理总表
		DB.execute(DBRoute.basedata, deleteAdminSql2);
		// 清理业务单元表
		DB.execute(DBRoute.basedata, deleteAdminSql3);
		// 清理管理组织表
		DB.execute(DBRoute.basedata, deleteAdminSql4);
		// 清理应用表
		DB.execute(DBRoute.basedata, deleteAdminSql5);
		// 清理代管理员表
		DB.execute(DBRoute.basedata, deleteAdminSql6);
		// 清理功能权限表
		DB.execute(DBRoute.basedata, deleteAdminSql7);
	}

	/**
	 * A missing row reads as enabled, because loadFromDB inserts '1'; only an empty value or "0"
	 * yields false.
	 */
	private static boolean getOldEnable() {
		Map<String, Object> enableMap = loadFromDB();
		String fenable = (String) enableMap.get("fenable");
		return !StringUtils.isEmpty(fenable) && !"0".equals(fenable);
	}

	/**
	 * 从数据库加载模型，不存在时插入默认记录
	 * 
	 * @return
	 */
	public static Map<String, Object> loadFromDB() {

		// The switch is a single row keyed by fid 1.
		StringBuilder querySql = new StringBuilder("select fid, fenable from t_perm_oldadminenable where fid = 1");

		Map<String, Object> map = DB.query(DBRoute.basedata, querySql.toString(), null,
				new ResultSetHandler<Map<String, Object>>() {

					@Override
					public Map<String, Object> handle(ResultSet rs) throws SQLException {
						// The map stays empty when the row is absent, which triggers the default
						// insert below.
						Map<String, Object> innerMap = new ConcurrentHashMap<String, Object>(2);
						while (rs.next()) {
							innerMap.put("fid", rs.getLong("fid"));
							innerMap.put("fenable", rs.getString("fenable"));
						}
						return innerMap;
					}
				});

		// On first use a default row with fid 1 and fenable '1' is inserted, and the map is filled
		// to match so callers see the same values.
		if (CollectionUtils.isEmpty(map)) {
			StringBuilder sql = new StringBuilder("insert into t_perm_oldadminenable");
			sql.append(" (fid, fenable,fmodifytime, fmodifierid) values ( ");
			sql.append(1L).append(',');
			sql.append("'1',");
			sql.append("now(),");
			sql.append(Long.valueOf(RequestContext.get().getUserId()));
			sql.append(')');
			DB.execute(DBRoute.basedata, sql.toString());
			map.put("fid", 1L);
			map.put("fenable", "1");
		}
		
		return map;
	}

	/**
	 * 更新起用新管理员方案
	 */
	private static void enableNewAdmin() {
		// loadFromDB guarantees the row exists before the update and supplies its fid.
		Map<String, Object> enableMap = loadFromDB();
		StringBuilder sql = new StringBuilder("update t_perm_oldadminenable set fmodifytime = now(), ");
		sql.append("fmodifierid=").append(Long.valueOf(RequestContext.get().getUserId())).append(", ");
		// Writing '0' makes getOldEnable return false from now on.
		sql.append("fenable = ").append("'0'");
		sql.append(" where fid= ").append(enableMap.get("fid"));
		DB.execute(DBRoute.basedata, sql.toString());
	}
}
