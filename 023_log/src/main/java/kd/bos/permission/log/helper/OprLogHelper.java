/*
 * Builds JSON snapshots of an operation permission rule for permission logs, using SQL on the
 * basedata route plus cache helpers for names. oprEventImage first loads the rule's base info
 * through getOprBaseInfo. It then uses the rule object id from that info to load the single detail
 * list that matches the business type: designated superiors, exception users, exception user
 * groups or exception roles. For an after-image of a counted type, it merges user ids from that
 * list with ids read back from the pre-image JSON, then resolves them to users. Jackson serializes
 * the result, and the pre-image must be a LogOprEvent JSON produced by the same method. getOpr
 * separately reads one rule object row into a plain map.
 */
package kd.bos.permission.log.helper;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.OperationHelper;
import kd.bos.permission.cache.helper.OrgHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserGroupHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.Org;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.log.enums.EnumPermBusiType;
import kd.bos.permission.log.model.LogOprDirector;
import kd.bos.permission.log.model.LogOprEvent;
import kd.bos.permission.log.model.LogOprExRole;
import kd.bos.permission.log.model.LogOprExUsr;
import kd.bos.permission.log.model.LogOprExUsrGrp;
import kd.bos.permission.log.model.LogOprInfo;
import kd.bos.util.StringUtils;

/**
 * @Description:操作权限规则相关日志影像的查询与生成
 */
public class OprLogHelper {
	/**
	 * Single static logger shared by all the static methods; the class keeps no other state.
	 */
	private static Log log = LogFactory.getLog(OprLogHelper.class);
	
	
	/**
	 * @Description:根据请求参数返回事件影像的json串
	 * @param: opRuleId 操作权限规则id
	 * @param: langStr 语言环境
	 * @param: isAfterImage 是否事后影像，仅事后影像统计影响用户
	 * @param: enumBusiType 操作权限相关类型
	 * @param: paramAppId 请求参数中的appId
	 * @param: paramEntityNum 请求参数中的元数据实体编码
	 * @param: preImg 事前影像json串
	 * @return: String
	 */
	public static String oprEventImage(String opRuleId, String langStr, boolean isAfterImage, EnumPermBusiType enumBusiType,
			String paramAppId, String paramEntityNum, String preImg) {
		// This empty event is what gets serialized on the two early returns, so callers get an
		// empty event JSON rather than null when the ids lead nowhere.
		LogOprEvent event = new LogOprEvent();
		try {
			// A missing rule id skips every query and returns the empty event JSON.
			if (StringUtils.isEmpty(opRuleId)) {
				log.info("OprLogHelper.oprEventImage opRuleId is empty, opRuleId:{}, langStr:{}", opRuleId, langStr);
				return new ObjectMapper().writeValueAsString(event);
			}

			// 基本信息
			LogOprInfo baseInfo = getOprBaseInfo(opRuleId, langStr, paramAppId, paramEntityNum);
			// Guard for a null base info; getOprBaseInfo itself builds a new LogOprInfo before
			// reading rows, so an unknown rule id yields an empty info that passes this check.
			if (null == baseInfo) {
				log.info("OprLogHelper.oprEventImage baseInfo is empty, opRuleId:{}, langStr:{}", opRuleId, langStr);
				return new ObjectMapper().writeValueAsString(event);
			}

			// The lists start as the empty event's own lists, so any category not matching
			// enumBusiType keeps that default in the final event.
			List<LogOprDirector> directorList = event.getDirectorList();
			List<LogOprExUsr> exusrList = event.getExusrList();
			List<LogOprExUsrGrp> exusrgrpList = event.getExusrgrpList();
			List<LogOprExRole> exroleList = event.getExroleList();
			// userList is held by reference because the event object is replaced later and this
			// list must be carried over.
			List<User> userList = event.getAffectUserList();
			String operationRuleObjId = baseInfo.getOperationRuleObjId();
			// With no rule object id (for example no matching rule object row), no detail list is
			// queried and all lists keep their defaults.
			if (StringUtils.isNotEmpty(operationRuleObjId)) {
				// 指定上级信息
				if (EnumPermBusiType.OPR_DIRECTOR == enumBusiType) {
					directorList = getDirectorList(operationRuleObjId, langStr);
				}
				// 例外用户信息
				if (EnumPermBusiType.OPR_EXUSR == enumBusiType) {
					exusrList = getExusrList(operationRuleObjId, langStr);
				}
				// 例外用户组信息
				if (EnumPermBusiType.OPR_EXUSRGRP == enumBusiType) {
					exusrgrpList = getExusrgrpList(operationRuleObjId, langStr);
				}
				// 例外角色信息
				if (EnumPermBusiType.OPR_EXROLE == enumBusiType) {
					exroleList = getExroleList(operationRuleObjId, langStr);
				}
			}

			// Affected users are only computed for after-images and only for the types
			// EnumPermBusiType.checkNeedCountAffectUser accepts; pre-images never carry them.
			boolean needCountAffectUser = EnumPermBusiType.checkNeedCountAffectUser(enumBusiType);
			if (isAfterImage && needCountAffectUser) {
				// 统计受本次变动影响的用户
				Set<Long> influenUserIdSet = new HashSet<>(8);

				// 指定上级
				if (EnumPermBusiType.OPR_DIRECTOR == enumBusiType) {
					Set<Long> directUserIdSet = directorList.stream().map(LogOprDirector::getDirectorId)
							.collect(Collectors.toSet());
					influenUserIdSet.addAll(directUserIdSet);
				}

				// 例外用户
				if (EnumPermBusiType.OPR_EXUSR == enumBusiType) {
					Set<Long> exusrUserIdSet = exusrList.stream().map(LogOprExUsr::getUserId)
							.collect(Collectors.toSet());
					influenUserIdSet.addAll(exusrUserIdSet);
				}
				// 例外用户组
				if (EnumPermBusiType.OPR_EXUSRGRP == enumBusiType) {
					Set<Long> exusrgrpIdSet = exusrgrpList.stream().map(LogOprExUsrGrp::getUsrGrpId)
							.collect(Collectors.toSet());
					// Group ids are expanded to their member user ids, so the affected set holds
					// users, not groups.
					Set<Long> exusrgrpUserIdSet = UserGroupHelper.getUserListBySet(exusrgrpIdSet);
					influenUserIdSet.addAll(exusrgrpUserIdSet);
				}
				// 例外角色
				if (EnumPermBusiType.OPR_EXROLE == enumBusiType) {
					Set<String> exroleIdSet = exroleList.stream().map(LogOprExRole::getRoleId)
							.collect(Collectors.toSet());
					// Role ids are strings here, unlike the numeric group and user ids, and are
					// expanded to the users holding those roles.
					Set<Long> exroleIdUserIds = PermRoleHelper.getUserIds(exroleIdSet);
					influenUserIdSet.addAll(exroleIdUserIds);
				}

				// 事前影像中的用户
				Set<Long> preImgUserList = getPreImgUserList(preImg, enumBusiType);
				influenUserIdSet.addAll(preImgUserList);

				// influenUserIdSet影响用户集合详情
				userList.addAll(UserHelper.getUserListBySet(influenUserIdSet, langStr));
			}

			// The rebuilt event does not take the affected users through its constructor, so the
			// list gathered above is set explicitly on the next line.
			event = new LogOprEvent(baseInfo, directorList, exusrList, exusrgrpList, exroleList);
			event.setAffectUserList(userList);
			return new ObjectMapper().writeValueAsString(event);
		} catch (Exception e) {
			// Any failure, including a query or serialization error, is logged and the exception
			// message is returned instead of JSON, so callers receive plain text in that case.
			log.error("OprLogHelper.oprEventImage error, opRuleId:{}, langStr:{}", opRuleId, langStr, e);
			return e.getMessage();
		}
	}

	/**
	 * @Description:从事前影像中收集受影响的用户id：
	 * 指定上级、例外用户、例外用户组内的用户、例外角色包含的用户。
	 * @param: preImg
	 * @param: enumBusiType
	 * @return: java.util.Set<java.lang.Long>
	 */
	private static Set<Long> getPreImgUserList(String preImg, EnumPermBusiType enumBusiType) {
		try {
			// No pre-image (for example when the rule object is first created) contributes no
			// users.
			if (StringUtils.isEmpty(preImg)) {
				return new HashSet<>(1);
			}

			// The pre-image is parsed back into the same LogOprEvent shape that oprEventImage
			// writes.
			LogOprEvent pre = new ObjectMapper().readValue(preImg, LogOprEvent.class);
			if (null == pre) {
				return new HashSet<>(1);
			}

			List<LogOprDirector> directorList = pre.getDirectorList();
			List<LogOprExUsr> exusrList = pre.getExusrList();
			List<LogOprExUsrGrp> exusrgrpList = pre.getExusrgrpList();
			List<LogOprExRole> exroleList = pre.getExroleList();

			// 指定上级
			if (EnumPermBusiType.OPR_DIRECTOR == enumBusiType) {
				return directorList.stream().map(LogOprDirector::getDirectorId).collect(Collectors.toSet());
			}

			// 例外用户
			if (EnumPermBusiType.OPR_EXUSR == enumBusiType) {
				return exusrList.stream().map(LogOprExUsr::getUserId).collect(Collectors.toSet());
			}

			// 例外用户组
			if (EnumPermBusiType.OPR_EXUSRGRP == enumBusiType) {
				Set<Long> exusrgrpIdSet = exusrgrpList.stream().map(LogOprExUsrGrp::getUsrGrpId)
						.collect(Collectors.toSet());
				return UserGroupHelper.getUserListBySet(exusrgrpIdSet);
			}

			// 例外角色
			if (EnumPermBusiType.OPR_EXROLE == enumBusiType) {
				Set<String> exroleIdSet = exroleList.stream().map(LogOprExRole::getRoleId).collect(Collectors.toSet());
				return PermRoleHelper.getUserIds(exroleIdSet);
			}
			// Types outside the four handled categories contribute nothing from the pre-image.
			return new HashSet<>(1);
		} catch (Exception e) {
			// A parse or lookup failure is logged and treated as an empty pre-image, so the
			// after-image is still produced without those users.
			log.error("OprLogHelper.getPreImgUserList error ", e);
			return new HashSet<>(1);
		}
	}

	/**
	 * @Description:根据操作权限规则对象id查例外角色详情
	 * @param: operationRuleObjId
	 * @param: langStr
	 * @return: java.util.List<kd.bos.permission.log.model.LogOprExRole>
	 */
	private static List<LogOprExRole> getExroleList(String operationRuleObjId, String langStr) {
		// Left joins keep an exception role row even when the role or its localized name row is
		// missing; number, name and remark then read as null.
		StringBuilder sql = new StringBuilder(
				"select a.froleid, b.fnumber, b.fname bName, b.fremark, c.fname cName");
		sql.append(" from t_perm_oprexrole a");
		sql.append(" left join t_perm_role b on a.froleid = b.fid");
		sql.append(" left join t_perm_role_l c on c.fid = b.fid and c.flocaleid = ?");
		sql.append(" where a.foperationruleobjid = ? ");
		// Parameter order follows the placeholders: the locale placeholder in the join comes
		// before the rule object id in the where clause.
		Object[] params = {langStr, operationRuleObjId};
		return DB.query(DBRoute.basedata, sql.toString(), params,
				new ResultSetHandler<List<LogOprExRole>>() {
					@Override
					public List<LogOprExRole> handle(ResultSet rs) throws SQLException {
						List<LogOprExRole> list = new ArrayList<>(8);
						LogOprExRole one = null;
						while (rs.next()) {
							one = new LogOprExRole();
							one.setRoleId(rs.getString("froleid"));
							one.setRoleNumber(rs.getString("fnumber"));
							String bName = rs.getString("bName");
							String cName = rs.getString("cName");
							// The localized name for langStr is preferred; when that locale has no
							// name row the base table name is used.
							one.setRoleName(
									(StringUtils.isEmpty(cName) ? bName : cName));
							one.setRoleRemark(rs.getString("fremark"));
							list.add(one);
						}
						return list;
					}
				});
	}

	/**
	 * @Description:根据操作权限规则对象id查例外用户组详情
	 * @param: operationRuleObjId
	 * @param: langStr
	 * @return: java.util.List<kd.bos.permission.log.model.LogOprExUsrGrp>
	 */
	private static List<LogOprExUsrGrp> getExusrgrpList(String operationRuleObjId, String langStr) {
		// Same shape as the role query, over user groups, with a numeric group id and a
		// description column in place of the remark.
		StringBuilder sql = new StringBuilder("select a.fusergroupid, b.fnumber, b.fname bName, b.fdescription, c.fname cName");
		sql.append(" from t_perm_oprexusrgrp a");
		sql.append(" left join t_sec_usergroup b on a.fusergroupid = b.fid");
		sql.append(
				" left join t_sec_usergroup_l c on c.fid = b.fid and c.flocaleid = ?");
		sql.append(" where a.foperationruleobjid = ? ");
		// Locale first, then rule object id, matching the placeholder order in the joined SQL.
		Object[] params = {langStr, operationRuleObjId};
		return DB.query(DBRoute.basedata, sql.toString(), params,
				new ResultSetHandler<List<LogOprExUsrGrp>>() {
					@Override
					public List<LogOprExUsrGrp> handle(ResultSet rs) throws SQLException {
						List<LogOprExUsrGrp> list = new ArrayList<>(8);
						LogOprExUsrGrp one = null;
						while (rs.next()) {
							one = new LogOprExUsrGrp();
							one.setUsrGrpId(rs.getLong("fusergroupid"));
							one.setUsrGrpNumber(rs.getString("fnumber"));
							String bName = rs.getString("bName");
							String cName = rs.getString("cName");
							// Localized group name wins; an empty localized name falls back to the
							// base group name.
							one.setUsrGrpName((StringUtils.isEmpty(cName) ? bName : cName));
							one.setUsrGrpDesc(rs.getString("fdescription"));
							list.add(one);
						}
						return list;
					}
				});
	}

	/**
	 * @Description:根据操作权限规则对象id查例外用户详情
	 * @param: operationRuleObjId
	 * @param: langStr
	 * @return: java.util.List<kd.bos.permission.log.model.LogOprExUsr>
	 */
	private static List<LogOprExUsr> getExusrList(String operationRuleObjId, String langStr) {
		// The handler fills this outer list and returns nothing; the list is then enriched in
		// place below.
		List<LogOprExUsr> list = new ArrayList<>(8);
		StringBuilder sql =new StringBuilder("select fuserid");
		sql.append(" from t_perm_exceptuser");
		sql.append(" where foperationruleobjid = ? ");
		Object[] params = {operationRuleObjId};
		DB.query(DBRoute.basedata, sql.toString(), params, new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws SQLException {
				LogOprExUsr one = null;
				while (rs.next()) {
					one = new LogOprExUsr();
					one.setUserId(rs.getLong("fuserid"));
					list.add(one);
				}
				return null;
			}
		});
		// With no exception users, the org, user and position lookups are skipped entirely.
		if (CollectionUtils.isEmpty(list)) {
			return new ArrayList<>(1);
		}

		// Distinct ids drive the bulk user and position lookups, so a user listed twice is fetched
		// once but both entries get filled.
		Set<Long> userIdSet = list.stream().map(LogOprExUsr::getUserId).collect(Collectors.toSet());
		// The org name map is keyed by string id, which is why the department id is converted with
		// String.valueOf when looked up.
		Map<String, String> allOrgNameMap = OrgHelper.getAllOrgNameMap();
		Map<Long, User> userInfoMap = UserHelper.getUserInfoMapByIds(userIdSet, langStr);
		Map<Long, User> userPositionInfoMap = UserHelper.getUserPositionInfoMapByIds(userIdSet, langStr);
		list.stream().forEach(x -> {
			Long uId = x.getUserId();
			User user = userInfoMap.get(uId);
			// A user id with no user info keeps only its id; position and department are filled
			// only when the basic info was found.
			if (null != user) {
				x.setUserTrueName(user.getFtruename());
				x.setUserNumber(user.getFnumber());
				x.setUserName(user.getFusername());
				x.setPhone(user.getFphone());
				x.setEmail(user.getFemail());
				
				// 用户职位
				User userPostion = userPositionInfoMap.get(uId);
				if (null != userPostion) {
					x.setPosition(userPostion.getPosition());
					
					// 用户部门
					Long dpId = userPostion.getDpId();
					// The department comes from the position record, so a user without position
					// info has no org id or org name.
					x.setOrgId(dpId);
					x.setOrgName(allOrgNameMap.get(String.valueOf(dpId)));
				}
			}
		});

		return list;
	}

	/**
	 * @Description:根据操作权限规则对象id查指定上级详情
	 * @param: operationRuleObjId
	 * @param: langStr
	 * @return: java.util.List<kd.bos.permission.log.model.LogOprDirector>
	 */
	private static List<LogOprDirector> getDirectorList(String operationRuleObjId, String langStr) {
		// Each row pairs a superior with an org, so the same superior may appear once per org.
		List<LogOprDirector> list = new ArrayList<>(8);
		StringBuilder sql =new StringBuilder("select fdirectorid, forgid");
		sql.append(" from t_perm_director");
		sql.append(" where foperationruleobjid = ? ");
		Object[] params = {operationRuleObjId};
		DB.query(DBRoute.basedata, sql.toString(), params, new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws SQLException {
				LogOprDirector one = null;
				while (rs.next()) {
					one = new LogOprDirector();
					long fdirectorid = rs.getLong("fdirectorid");
					long forgid = rs.getLong("forgid");
					one.setDirectorId(fdirectorid);
					one.setOrgId(forgid);
					list.add(one);
				}
				return null;
			}
		});
		if (CollectionUtils.isEmpty(list)) {
			return new ArrayList<>(1);
		}

		// Org ids are deduplicated before the bulk org lookup, which takes a list.
		Set<Long> dimIdSet = list.stream().map(LogOprDirector::getOrgId).collect(Collectors.toSet());
		Map<Long, Org> orgMap = OrgHelper.getOrgMap(new ArrayList<>(dimIdSet));

		Set<Long> userIdSet = list.stream().map(LogOprDirector::getDirectorId).collect(Collectors.toSet());
		Map<Long, User> userInfoMap = UserHelper.getUserInfoMapByIds(userIdSet, langStr);
		Map<Long, User> userPositionInfoMap = UserHelper.getUserPositionInfoMapByIds(userIdSet, langStr);
		list.stream().forEach(x -> {
			Long orgId = x.getOrgId();
			Org orgDo = orgMap.get(orgId);
			// An org id not found in the map leaves the org name unset while the superior's own
			// details are still filled.
			if (null != orgDo) {
				x.setOrgName(orgDo.getOrgName());
			}

			Long directorId = x.getDirectorId();
			User user = userInfoMap.get(directorId);
			if (null != user) {
				// The superior's display name is the user's true name, and the number and username
				// are stored separately.
				x.setDirectorName(user.getFtruename());
				x.setDirectorNumber(user.getFnumber());
				x.setDirectorUsername(user.getFusername());
				x.setPhone(user.getFphone());
				x.setEmail(user.getFemail());
				// 用户职位
				User userPostion = userPositionInfoMap.get(directorId);
				// Position is only set when both the user info and position info exist for the
				// superior.
				if (null != userPostion) {
					x.setPosition(userPostion.getPosition());
				}
			}
		});

		return list;
	}
	
	/**
	 * @Description:根据操作权限规则id查基本详情
	 * @param: opRuleId
	 * @param: langStr
	 * @param: paramAppId
	 * @param: paramEntityNum
	 * @return: kd.bos.permission.log.model.LogOprInfo
	 */
	public static LogOprInfo getOprBaseInfo(String opRuleId, String langStr, String paramAppId, String paramEntityNum) {
		StringBuilder sql = new StringBuilder();
		
		// The query reads the rule and, through the left join below, its rule object's enabled
		// flag and id.
		sql.append(
				"select a.fid, b.fobjenabled, b.fid operationRuleObjId, a.foperationtype, a.fentitytypeid, a.fispublic, a.fbizappid, a.fispreset, a.frule, a.foperationkey, a.fname aName, c.fname cName, a.fdescription");
		sql.append(" from t_perm_operationrule a");
		sql.append(" left join t_perm_operationrule_l c on c.fid = a.fid and c.flocaleid = ?");
		// The join matches the rule's own app and entity; a rule with several matching rule
		// objects yields several rows, and the loop keeps the last one's values.
		sql.append(" left join t_perm_operationruleobj b on b.fbizappid = a.fbizappid and b.fentitytypeid = a.fentitytypeid and b.foperationruleid = a.fid");
		sql.append(" where a.fid = ?");

		// Locale first, then rule id, matching the placeholder order.
		Object[] queryParams = { langStr, opRuleId };
		LogOprInfo info = DB.query(DBRoute.basedata, sql.toString(), queryParams,
				new ResultSetHandler<LogOprInfo>() {
					@Override
					public LogOprInfo handle(ResultSet rs) throws SQLException {
						// Created before the loop, so zero rows return an empty LogOprInfo, never
						// null, with no rule object id.
						LogOprInfo one = new LogOprInfo();
						while (rs.next()) {
							// A request app id overrides the app stored on the rule; the cloud,
							// app name and entity maps are then fetched per row.
							String appId = StringUtils.isEmpty(paramAppId) ? rs.getString("fbizappid") :  paramAppId;
							Map<String, DynamicObject> appCloudMap = AppHelper.getCloudMap(Collections.singletonList(appId));
							Map<String, String> appIdNameMap = AppHelper.getAllAppIdNameMap();
							Map<String, String> entityNameMap = FormHelper.getAllEntityNameMap(langStr);
							
							DynamicObject cloudObj = appCloudMap.get(appId);
							if (null != cloudObj) {
								one.setCloudId(cloudObj.getString("bizcloud.id"));
								one.setCloudName(cloudObj.getString("bizcloud.name"));
							}
							
							one.setAppId(appId);
							one.setAppName(appIdNameMap.get(appId));

							// A request entity number likewise overrides the rule's entity type,
							// and the entity and operation lookups below use whichever value was
							// chosen.
							String entityId = StringUtils.isEmpty(paramEntityNum) ? rs.getString("fentitytypeid")
									: paramEntityNum;
							one.setEntityId(entityId);
							one.setEntityName(entityNameMap.get(entityId));

							String cName = rs.getString("cName");
							String aName = rs.getString("aName");
							one.setName((StringUtils.isEmpty(cName) ? aName : cName));
							
							String operationKey = rs.getString("foperationkey");
							String operationType = rs.getString("foperationtype");

							// 按操作类型取操作名称
							Map<String, String> operationInfoMap = OperationHelper.getOperationTypeInfoMap(entityId);
							String operationName = operationInfoMap.get(operationType);
							
							// 有操作标识时按操作标识取操作名称
							Map<String, String> operationKeyMap = OperationHelper.getOperationInfoMap(entityId);
							// When the rule has an operation key and the key map is non-empty, the
							// key lookup's result replaces the type-based name, whatever that
							// lookup returns.
							if (StringUtils.isNotEmpty(operationKey) && !CollectionUtils.isEmpty(operationKeyMap)) {
								operationName = operationKeyMap.get(operationKey);
							}

							one.setOperation(operationName);
							one.setOperationKey(operationKey);
							one.setOperationType(operationType);

							one.setPublicYesOrNo(rs.getString("fispublic"));
							one.setPresetYesOrNo(rs.getString("fispreset"));

							String frule = rs.getString("frule");
							// The rule text is stored only after passing through
							// PermCommonUtil.replaceBackSlach.
							frule = PermCommonUtil.replaceBackSlach(frule);
							one.setRuleText(frule);
							one.setObjenabled(rs.getString("fobjenabled"));
							one.setOperationRuleObjId(rs.getString("operationRuleObjId"));
						}
						return one;
					}
				});
		
		// When both app and entity come from the request, the rule object for exactly that app and
		// entity replaces the values from the first query's join. If no row matches, the earlier
		// values stay.
		if (StringUtils.isNotEmpty(paramEntityNum) && StringUtils.isNotEmpty(paramAppId)) {
			StringBuilder sqlObj = new StringBuilder();
			sqlObj.append("select b.fobjenabled, b.fid operationRuleObjId");
			sqlObj.append(" from t_perm_operationruleobj b");
			sqlObj.append(
					" where b.fbizappid = ? and b.fentitytypeid= ? and b.foperationruleid = ? ");
			// Order matches the placeholders: app, entity, then rule id.
			Object[] queryObjParams = { paramAppId, paramEntityNum, opRuleId };
			DB.query(DBRoute.basedata, sqlObj.toString(), queryObjParams, new ResultSetHandler<Void>() {
				@Override
				public Void handle(ResultSet rs) throws SQLException {
					while (rs.next()) {
						info.setObjenabled(rs.getString("fobjenabled"));
						info.setOperationRuleObjId(rs.getString("operationRuleObjId"));
					}
					return null;
				}
			});
		}
		return info;
	}
	
	/**
	 * @Description:根据操作权限规则对象id查详情，
	 * 返回规则对象id、操作规则id、元数据实体、业务应用、启用状态及操作规则名称
	 * @param: operationRuleObjId
	 * @param: langStr
	 * @return: java.util.Map<java.lang.String,java.lang.Object>
	 */
	public static Map<String, Object> getOpr(String operationRuleObjId, String langStr) {
		// An empty rule object id returns an empty map without querying.
		if (StringUtils.isEmpty(operationRuleObjId)) {
			return new HashMap<>(1);
		}
		
		StringBuilder sql = new StringBuilder("select a.fid, a.foperationruleid, a.fentitytypeid, a.fobjenabled, a.fbizappid, b.fname bName, c.fname cName");
		sql.append(" from t_perm_operationruleobj a ");
		// The inner join means a rule object whose rule row is missing yields no row and so an
		// empty map.
		sql.append(" inner join  t_perm_operationrule b on b.fid = a.foperationruleid");
		sql.append(" left join  t_perm_operationrule_l c on c.fid = b.fid and c.flocaleid = ?");
		sql.append(" where a.fid = ? ");
		Object[] params = {langStr, operationRuleObjId};
		return DB.query(DBRoute.basedata, sql.toString(), params,
						new ResultSetHandler<Map<String, Object>>() {
							@Override
							public Map<String, Object> handle(ResultSet rs) throws SQLException {
								// Keys are the raw column names plus oprrulename, which holds the
								// localized rule name or, failing that, the base name. If several
								// rows come back, the last one's values remain.
								Map<String, Object> map = new HashMap<>(8);
								while (rs.next()) {
									map.put("fid", rs.getString("fid"));
									map.put("foperationruleid", rs.getString("foperationruleid"));
									map.put("fentitytypeid", rs.getString("fentitytypeid"));
									map.put("fobjenabled", rs.getString("fobjenabled"));
									map.put("fbizappid", rs.getString("fbizappid"));
									String bName = rs.getString("bName");
									String cName = rs.getString("cName");
									map.put("oprrulename", (StringUtils.isEmpty(cName) ? bName : cName));
								}
								return map;
							}
						});
	}
	
}
