/*
 * Maintains and looks up user (bos_user) records. Delete, enable, disable, HR-source and position
 * writes go through the form operation web API for bos_user, either one record per call with a
 * data map or one batch call with an id list, and their failures are recorded on each UserParam
 * rather than thrown. Reads query bos_user, bos_userposition, bos_org_structure and partner-user
 * records through the query and business-data helpers. Person queries by PersonQueryType dispatch
 * from getPerson(PersonQueryParam) to helpers that walk the org tree upward, some recursively, and
 * honour the parameter's break org and break user lists. Main-org ids are read through UserCache
 * and written back to it on a miss.
 */
package kd.bos.permission.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.user.DefaultParameterService;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.IUserService;
import kd.bos.permission.model.PersonQueryParam;
import kd.bos.permission.model.PersonQueryType;
import kd.bos.permission.model.UserParam;
import kd.bos.permission.util.UserServiceUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.user.cache.UserCache;
import kd.bos.util.PasswordEncryptUtil;

/**
 * 人员管理实现类
 *
 */
public class UserServiceImpl implements IUserService {

	/** 默认系统类型 */
	private static final String SYSTEM_TYPE = "bos-mservice-permission";

	/** 人员分录部门字段 */
	private static final String PROP_ENTRYENTITY_DPT = "entryentity.dpt";

	/** 人员分录是否主管字段 */
	private static final String PROP_ENTRYENTITY_ISINCHARGE = "entryentity.isincharge";

	/** 人员分录-是否兼职属性字段 */
	private static final String PROP_ENTRYENTITY_ISPARTJOB = "entryentity.ispartjob";

	/** 属性-启用 */
	private static final String PROP_ENABLE = "enable";

	/** 日志组件 */
	private static Log log = LogFactory.getLog(UserServiceImpl.class);

	/** 默认查询的人员属性 */
	private static final String[] PROPERTIES = { "id", "number", "name", "username", "phone", "gender", "usertype",
			"birthday", "idcard", "picturefield", "email", "eid", "useropenid", "tid", "fuid", "enable", "status",
			"isactived", "isregisted", "source", "pswstrategy" };

	/** 默认查询的人员任职属性 */
	private static final String[] JOB_PROPERTIES = { "seq", "ispartjob", "dpt", "position", "isincharge", "superior" };

	/** 默认用户部门、职位实体 */
	private static final String ENTITY_USER_DEFAULT_ORG = "bas_userdefaultorg";

	/** 宇宙管理员头像 **/
	public static final String AVATAR_ADMIN = "/icons/pc/other/superAdministrators_38_38.png";

	/** 实体存储的宇宙管理员头像 **/
	public static final String AVATAR_COSMIC_AD = "/private/universe_ad.png";
	/** 实体存储的超管头像 **/
	public static final String AVATAR_SUPER_AD = "/private/super_ad.png";
	/** 实体存储的审计管理员头像 **/
	public static final String AVATAR_AUDIT_AD = "/private/audit_ad.png";
	/** 实体存储的安全管理员头像 **/
	public static final String AVATAR_SAFE_AD = "/private/safe_ad.png";

	/**
	 * 内部用户
	 */
	public static final int INTERNAL_USERTYPE = 100;

	/**
	 * 外部用户
	 */
	public static final int EXTERNAL_USERTYPE = 200;

	/**
	 * 内部+外部用户
	 */
	public static final int INTERNAL_AND_EXTERNAL_USERTYPE = 300;

	/*
	 * (non-Javadoc)
	 * 
	 * @see kd.bos.permission.api.IUserService#add(java.util.List)
	 */
	@Override
	public void add(List<UserParam> userList) {
		// Adding and updating both delegate to addOrUpdate, so the two entry points behave
		// identically.
		addOrUpdate(userList);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see kd.bos.permission.api.IUserService#update(java.util.List)
	 */
	@Override
	public void update(List<UserParam> userList) {
		addOrUpdate(userList);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see kd.bos.permission.api.IUserService#delete(java.util.List)
	 */
	@Override
	public void delete(List<UserParam> userList) {
		// An empty or null list is only logged, because there is no UserParam to attach an error
		// to.
		if (isParamEmpty(userList)) {
			return;
		}
		// Delete runs as one batch operation over the ids of all entries; entries with id 0 get an
		// error and are left out.
		execute(userList, "delete");
	}

	private boolean isParamEmpty(Collection<?> collection) {
		// Null and empty are treated the same and logged at info level, so callers return silently
		// without any exception.
		if (CollectionUtils.isEmpty(collection)) {
			log.info("参数不能为空");
			return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see kd.bos.permission.api.IUserService#enable(java.util.List)
	 */
	@Override
    public void enable(List<UserParam> userList) {
    	enable(userList, true);
    }
    
    public void disable(List<UserParam> userList) {
    	enable(userList, false);
    }
    
    private void enable(List<UserParam> userList, boolean isEnable) {
        if (isParamEmpty(userList)) {
            return;
        }
        // The boolean picks the bos_user operation key, so both directions share the same id
        // validation and per-entry error reporting.
        execute(userList, isEnable ? "enable" : "disable");
    }
    
    @Override
    public void enableHR(List<UserParam> userList) {
    	enableHR(userList, true);
    }
    
    @Override
    public void disableHR(List<UserParam> userList) {
    	enableHR(userList, false);
    }

	/**
	 * 同步数据中心的启用/禁用
	 * 
	 * @param userList
	 * @param isEnable
	 */
	private void enableHR(List<UserParam> userList, boolean isEnable) {
		if (isParamEmpty(userList)) {
			return;
		}
		for (UserParam userParam : userList) {
			// A fresh map is built per user holding only id and source, so the save operation is
			// given no other field.
			Map<String, Object> dataMap = new HashMap<String, Object>();

			long userId = userParam.getId();
			// An id of 0 on the parameter is checked against the new map before any value is put
			// in it; on a blank value the entry gets the id-required error and is skipped while
			// later entries still run.
			if (userId == 0) {
				Object pk = dataMap.get("id");
				if (StringUtils.isBlank(pk) || Long.parseLong(pk.toString()) == 0) {
					UserServiceUtils.genErrorMsg(userParam, ResManager.loadKDString("人员ID不能为空", "UserServiceImpl_0",
							"bos-mservice-permission", new Object[0]));
					continue;
				}
			} else {
				dataMap.put("id", userId);
			}

			// Enabling marks the record's source as HR; disabling clears it to an empty string.
			if (isEnable) {
				dataMap.put("source", "HR");
			} else {
				dataMap.put("source", "");

			}

			// Each user is saved in its own operation call, so one failure does not stop the
			// others, and a returned primary key is written back by execute.
			execute(userParam, dataMap, "save");
		}
	}
	
	/**
	 * 更新人员任职
	 * @param userList
	 */
	@Override
	public void updatePosition(List<UserParam> userList) {
		if (isParamEmpty(userList)) {
			return;
		}
		for (UserParam userParam : userList) {
			// The UserParam's own data map is sent, and the id is put into that same map, so the
			// caller sees it changed.
			Map<String, Object> dataMap = userParam.getDataMap();
			if (dataMap == null || dataMap.isEmpty()) {
				UserServiceUtils.genErrorMsg(userParam, ResManager.loadKDString("人员信息不能为空", "UserServiceImpl_1",
						"bos-mservice-permission", new Object[0]));
				continue;
			}
			
			long userId = userParam.getId();
			// When the parameter carries no id, the map's own id entry is accepted if it is
			// non-blank and not zero; otherwise the entry is reported and skipped.
			if (userId == 0) {
				Object pk = dataMap.get("id");
				if (StringUtils.isBlank(pk) || Long.parseLong(pk.toString()) == 0) {
					UserServiceUtils.genErrorMsg(userParam, ResManager.loadKDString("人员ID不能为空", "UserServiceImpl_0",
							"bos-mservice-permission", new Object[0]));
					continue;
				}
			} else {
				// A non-zero parameter id overrides any id already in the map.
				dataMap.put("id", userId);
			}
			
			execute(userParam, dataMap, "save");
		}
	}

	/**
	 * 单个人员操作
	 * 
	 * @param userParam
	 *            人员参数
	 * @param dataMap
	 *            人员数据
	 * @param operation
	 *            操作类型
	 */
	@SuppressWarnings("unchecked")
	private void execute(UserParam userParam, Map<String, Object> dataMap, String operation) {
		// The pack has the shape {data: dataMap, option: {}}, and initialize receives it together
		// with the bos_user form id.
		JSONObject dataPack = new JSONObject();
		dataPack.put("data", dataMap);

		Map<String, Object> optionMap = new HashMap<String, Object>(1);
		dataPack.put("option", optionMap);

		// The web API is looked up by the entity type of form bos_user and the operation key, such
		// as save.
		AbstractOperateWebApi webApi = FormMetadataCache
				.getFormOperationApi(FormMetadataCache.getFormConfig("bos_user").getEntityTypeId(), operation);
		webApi.initialize("bos_user", dataPack);

		try {
			ApiResult result = webApi.execute();

			// A null result gets the no-result error and ends the call for this user.
			if (result == null) {
				UserServiceUtils.genNoResultErrorMsg(userParam);
				return;
			}

			// On success only the first successful primary key is copied back to userParam, so a
			// newly saved user gets its generated id; a null key is reported as an error instead.
			if (result.getSuccess()) {
				Object resultData = result.getData();
				if (resultData instanceof OperationResult) {
					OperationResult operResult = (OperationResult) resultData;
					List<Object> pkIds = operResult.getSuccessPkIds();
					if (Utils.isListNotEmpty(pkIds)) {
						Object pkId = pkIds.get(0);
						if (pkId == null) {
							UserServiceUtils.genErrorMsg(userParam, ResManager.loadKDString("新增人员ID为null",
									"UserServiceImpl_2", "bos-mservice-permission", new Object[0]));
						} else {
							userParam.setId(Long.parseLong(pkId.toString()));
						}
					}
				}
			} else {
				// On failure the top-level message wins; if it is blank, the first error or
				// validation message from the OperationResult is used, else that result's own
				// message. With two validation failures only the first is reported.
				String msg = result.getMessage();
				if (StringUtils.isBlank(msg) && result.getData() != null) {
					OperationResult opRes = (OperationResult) result.getData();
					List<IOperateInfo> validateInfos = opRes.getAllErrorOrValidateInfo();
					if (Utils.isListEmpty(validateInfos)) {
						msg = opRes.getMessage();
					} else {
						msg = validateInfos.get(0).getMessage(); // 多条说明只取一条
					}
				}
				UserServiceUtils.genErrorMsg(userParam, msg);
			}
		} catch (Exception e) {
			// Any exception from the operation becomes the entry's error message instead of
			// propagating to the caller.
			UserServiceUtils.genErrorMsg(userParam, e.getMessage());
		}
	}

	/**
	 * 人员集合操作
	 * 
	 * @param userList
	 *            人员集合
	 * @param operation
	 *            操作类型
	 */
	private void execute(List<UserParam> userList, String operation) {
		// Ids are gathered in input order; a repeated id stays twice in the list while the map
		// keeps the later UserParam for it.
		int count = userList.size();
		List<Long> ids = new ArrayList<Long>(count);
		Map<Long, UserParam> userParamMap = new HashMap<Long, UserParam>(count);
		long userId;

		for (UserParam userParam : userList) {
			userId = userParam.getId();
			if (userId == 0) {
				UserServiceUtils.genErrorMsg(userParam, ResManager.loadKDString("请设置ID参数", "UserServiceImpl_3",
						"bos-mservice-permission", new Object[0]));
				continue;
			}
			ids.add(userId);
			userParamMap.put(userId, userParam);
		}

		// If every entry had id 0, no operation is run at all.
		if (ids.isEmpty()) {
			return;
		}

		// The batch pack carries only the ids under key ids, with no data or option.
		JSONObject dataPack = new JSONObject();
		dataPack.put("ids", ids);

		AbstractOperateWebApi webApi = FormMetadataCache
				.getFormOperationApi(FormMetadataCache.getFormConfig("bos_user").getEntityTypeId(), operation);
		webApi.initialize("bos_user", dataPack);

		try {
			ApiResult result = webApi.execute();

			// A null result or an exception is logged, and every UserParam sent gets an error.
			if (result == null) {
				log.info("执行人员操作[" + operation + "]失败：执行结果为空");
				for (UserParam userParam : userParamMap.values()) {
					UserServiceUtils.genNoResultErrorMsg(userParam);
				}
				return;
			}

			// A successful batch adds nothing to the parameters; on failure the OperationResult is
			// handed to UserServiceUtils with the id map so errors can be matched to their
			// entries.
			if (!result.getSuccess()) {
				OperationResult operationResult = (OperationResult) result.getData();
				UserServiceUtils.genOperationResult(operationResult, userParamMap);
			}
		} catch (Exception e) {
			log.error("执行人员操作[" + operation + "]失败：" + e.getMessage());
			for (UserParam userParam : userParamMap.values()) {
				UserServiceUtils.genErrorMsg(userParam, e.getMessage());
			}
		}
	}

	/**
	 * 获取人员信息
	 * 
	 * @param userIds
	 *            用户ID集合
	 * @return
	 */
	@Override
	public List<Map<String, Object>> get(List<Long> userIds) {
		// Passing null for both arrays makes the overload fall back to PROPERTIES and
		// JOB_PROPERTIES.
		return get(userIds, null, null);
	}

	/**
	 * 获取人员信息
	 * 
	 * @param userIds
	 *            用户ID集合
	 * @param properties
	 *            查询属性，为null则使用PROPERTIES
	 * @param jobProperties
	 *            任职属性，为null则使用JOB_PROPERTIES，不填id自动包含
	 * @return
	 */
	@Override
	public List<Map<String, Object>> get(List<Long> userIds, String[] properties, String[] jobProperties) {
		// A null or empty id list returns an empty list without loading anything; null or empty
		// property arrays fall back to the defaults.
		if (Utils.isListEmpty(userIds)) {
			return new ArrayList<Map<String, Object>>(0);
		}
		if (properties == null || properties.length == 0) {
			properties = PROPERTIES;
		}
		if (jobProperties == null || jobProperties.length == 0) {
			jobProperties = JOB_PROPERTIES;
		}

		// A blank bos_user object is made only to get its entity type, which load needs to read
		// the full records by id.
		DynamicObject userTypeObj = BusinessDataServiceHelper.newDynamicObject("bos_user");
		DynamicObject[] userArr = BusinessDataServiceHelper.load(userIds.toArray(new Long[userIds.size()]),
				userTypeObj.getDataEntityType());

		List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>(userArr.length);
		Map<String, Object> userMap = null;
		// Each loaded user becomes a map holding exactly the requested properties; list order
		// follows the array that load returns.
		for (DynamicObject userObj : userArr) {
			userMap = new HashMap<String, Object>(properties.length);
			for (String proName : properties) {
				userMap.put(proName, userObj.get(proName));
			}

			// The entryentity key is present only when the user has at least one position row;
			// each row map always holds the row's primary key under id, so an id in jobProperties
			// is skipped instead of overwriting it.
			DynamicObjectCollection posCol = userObj.getDynamicObjectCollection("entryentity");
			if (Utils.isListNotEmpty(posCol)) {
				List<Map<String, Object>> posList = new ArrayList<Map<String, Object>>();
				for (DynamicObject posObj : posCol) {
					Map<String, Object> posMap = new HashMap<String, Object>();
					posMap.put("id", posObj.getPkValue());
					for (String posProName : jobProperties) {
						if ("id".equals(posProName)) {
							continue;
						}
						posMap.put(posProName, posObj.get(posProName));
					}
					posList.add(posMap);
				}
				userMap.put("entryentity", posList);
			}
			dataList.add(userMap);
		}

		return dataList;
	}

	/**
	 * 获取人员任职
	 * 
	 * @param userIds
	 * @return
	 */
	@Override
	public List<Map<String, Object>> getPosition(List<Long> userIds) {
		// Only id and name are read for the user itself, plus the default job properties for each
		// position row.
		return get(userIds, new String[] { "id", "name" }, JOB_PROPERTIES);
	}

	/**
	 * 获取人员
	 *
	 * @param orgId
	 *            组织ID
	 * @param userId
	 *            人员ID
	 * @param queryType
	 *            人员查询类型
	 * @param resultList
	 *            输入的结果对象，不能为null
	 * @return 返回描述，查询成功：""，查询失败：原因描述
	 * @deprecated 使用{@link #getPerson(PersonQueryParam)}代替
	 */
	@Override
	@Deprecated
	public String getPerson(long orgId, long userId, PersonQueryType queryType, List<Long> resultList) {
		log.info(String.format("获取人员的参数：组织[%s] 人员[%s] 查询类型[%s]", orgId, userId, queryType));
		// With no list to fill, the error string is returned and nothing is queried.
		if (resultList == null) {
			String resultMsg = ResManager.loadKDString("查询结果对象为空", "UserServiceImpl_5",
					"bos-mservice-permission", new Object[0]);
			log.info(resultMsg);
			return resultMsg;
		}

		PersonQueryParam personQueryParam = new PersonQueryParam();
		personQueryParam.setOrgId(orgId);
		personQueryParam.setUserId(userId);
		personQueryParam.setQueryType(queryType);
		// Only MANAGER_OF_ORG sets querySuperior here; for every other type it stays at the
		// parameter's default.
		if (queryType != null && (queryType.getValue() == PersonQueryType.MANAGER_OF_ORG.getValue())) {
			personQueryParam.setQuerySuperior(true);
		}

		// Results are appended to the caller's list, and the message the newer method stored on
		// the parameter is returned, empty on success.
		resultList.addAll(getPerson(personQueryParam));
		return personQueryParam.getErrorMsg();
	}
	

	/**
	 * 获取人员
	 * @param personQueryParam
	 *    人员查询类
	 * @return
	 */
	@Override
	public List<Long> getPerson(PersonQueryParam personQueryParam) {
		// A null parameter is the only case that throws; other problems are stored with
		// setErrorMsg and an empty or partial list is returned.
		if (personQueryParam == null) {
			throw new KDBizException(ResManager.loadKDString("获取人员信息的参数不能为空", "UserServiceImpl_6", "bos-mservice-permission", new Object[0]));
		}
		
		long orgId = personQueryParam.getOrgId();
		long userId = personQueryParam.getUserId();
		PersonQueryType queryType = personQueryParam.getQueryType();
		
		log.info(String.format("获取人员信息的参数：组织[%s] 人员[%s] 查询类型[%s] 是否逐级往上级查询[%s]", orgId, userId, queryType, personQueryParam.isQuerySuperior()));
		String resultMsg = "";
		List<Long> resultList = new ArrayList<Long>();
		// Without a query type the method returns at once, before the logging in finally and
		// before break users are removed.
		if (queryType == null) {
			resultMsg = ResManager.loadKDString("查询类型不能为空", "UserServiceImpl_7", "bos-mservice-permission", new Object[0]);
			personQueryParam.setErrorMsg(resultMsg);
			return resultList;
		}
		
		try {
			switch (queryType) {
			// ALL and ALL_INCLUDE_DISABLE ignore org and user and return internal users (usertype
			// 1), optionally only enabled ones.
			case ALL:
				resultList.addAll(getAllPerson(false));
				break;
			case ALL_INCLUDE_DISABLE:
				resultList.addAll(getAllPerson(true));
				break;
			case ALL_OF_ORG:
				// Org-scoped types need a non-zero orgId; isOrgParamEmpty stores the error on the
				// parameter, and it is copied to resultMsg so the finally block logs it and it is
				// stored again below.
				if (isOrgParamEmpty(orgId, personQueryParam)) {
					resultMsg = personQueryParam.getErrorMsg();
					break;
				}
				resultList.addAll(getPerson(orgId, false, false, false));
				break;
			case ALL_OF_ORG_INCLUDE_SUB:
				if (isOrgParamEmpty(orgId, personQueryParam)) {
					resultMsg = personQueryParam.getErrorMsg();
					break;
				}
				resultList.addAll(getPerson(orgId, false, true, false));
				break;
			case ALL_OF_EQUATIVE:// 指定组织或者指定人所在部门的同级人员
				// For same-level people a missing org falls back to the user's main org, and the
				// user is then dropped from the result; remove gets a boxed Long here, so it
				// removes the first equal element, not an index.
				orgId = checkOrgParam(orgId, userId);
				if (orgId == 0) {
					resultMsg = getOrgEmptyErrorMsg();
					personQueryParam.setErrorMsg(resultMsg);
					break;
				}
				resultMsg = getUsersOfEqualLevel(personQueryParam, resultList);
				resultList.remove(userId);
				break;
			case ALL_OF_SUBORDINATE:
				// Subordinates need a user; an org id is optional and, when given, limits the orgs
				// the user is in charge of.
				if (userId == 0) {
					resultMsg = ResManager.loadKDString("人员ID参数未设置", "UserServiceImpl_10",
							"bos-mservice-permission", new Object[0]);
					personQueryParam.setErrorMsg(resultMsg);
					break;
				}
				List<Long> orgIds = new ArrayList<Long>(1);
				if (orgId != 0) {
					orgIds.add(orgId);
				}
				// Mode 0 keeps both managers and non-managers among the subordinates.
				resultMsg = getSubordinate(orgIds, userId, resultList, 0);
				break;
			case MANAGER_OF_SUPERIOR:// 指定组织或者指定人所在组织的直接上级
				List<Long> orgOfManagerList = new ArrayList<Long>();
				// The direct superior comes first from the position's configured superior and
				// otherwise from the managers found in the org tree.
				resultMsg = getSuperior(personQueryParam, resultList, orgOfManagerList);
				break;
			case MANAGER_OF_INDIRECT_SUPERIOR: // 指定组织或者指定人所在组织的间接上级
				resultMsg = getIndirectSuperior(personQueryParam, resultList);
				break;
			case MANAGER_OF_ORG:
				// MANAGER_OF_ORG returns the org's enabled internal in-charge users, climbing to
				// superior orgs when none exist and querySuperior is set.
				if (isOrgParamEmpty(orgId, personQueryParam)) {
					resultMsg = personQueryParam.getErrorMsg();
					break;
				}
				resultList.addAll(getManagerOfOrg(personQueryParam));
				break;
			case ALL_OF_INDIRECT_SUBORDINATE:
				// This type is accepted but only yields a message and an empty list.
				resultMsg = ResManager.loadKDString("暂不支持查询", "UserServiceImpl_11", "bos-mservice-permission",
						new Object[0]);
				break;
			}
		} finally {
			// The finally block only logs; on success it records the count and the first id, so
			// three results starting at id 1001 log count 3 and 1001.
			if (StringUtils.isNotBlank(resultMsg)) {
				log.info(String.format("获取人员失败[%s]：%s", queryType, resultMsg));
			} else {
				int count = resultList.size();
				if (count == 0) {
					log.info(String.format("获取人员[%s]结果为：人数[" + 0 + "]", queryType));
				} else {
					log.info(String.format("获取人员[%s]结果为：人数[%s] 人员[%s] ", queryType, count, resultList.get(0)));
				}
			}
		}

		// The final message, empty on success, overwrites anything stored earlier, and break users
		// are removed last so every query type honours them.
		personQueryParam.setErrorMsg(resultMsg);
		List<Long> breakUserIds = personQueryParam.getBreakUserIds();
		if (Utils.isListNotEmpty(breakUserIds)) {
			resultList.removeAll(breakUserIds);
		}
		return resultList;
	}

	/**
	 * 组织参数是否为空
	 * @param orgId
	 *            组织ID
	 * @param personQueryParam
	 *            人员查询参数
	 * @return 为空，返回true，否则返回false
	 */
	private boolean isOrgParamEmpty(long orgId, PersonQueryParam personQueryParam) {
		// Zero means the org was not given; the error is stored on the parameter and true is
		// returned.
		if (orgId == 0) {
			String resultMsg = ResManager.loadKDString("组织ID参数未设置", "UserServiceImpl_8", "bos-mservice-permission",
					new Object[0]);
			personQueryParam.setErrorMsg(resultMsg);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 组织参数为空异常描述
	 * @return
	 */
	private String getOrgEmptyErrorMsg() {
		return ResManager.loadKDString("未设置组织ID参数并且该人员未设置主职部门", "UserServiceImpl_9",
				"bos-mservice-permission", new Object[0]);
	}

	/**
	 * 检查组织、人员参数
	 * @param orgId
	 *            组织ID
	 * @param userId
	 *            人员ID
	 * @return
	 */
	private long checkOrgParam(long orgId, long userId) {
		// A non-zero orgId is kept; otherwise the user's main org is looked up, which is still 0
		// when none is found.
		if (orgId == 0) {
			orgId = getUserMainOrgId(userId);
		}
		return orgId;
	}

	/* 以下为根据查询类型分离的人员查询方法 */

	/**
	 * 查询所有人员
	 * @param isIncludeDisable
	 *            是否包含禁用人员，是返回true，否则返回false
	 * @return
	 */
	private List<Long> getAllPerson(boolean isIncludeDisable) {
		// usertype 1 is compared as a string; disabled users are dropped unless they are asked
		// for.
		QFilter filter = new QFilter("usertype", "=", "1");
		if (!isIncludeDisable) {
			QFilter enableFilter = new QFilter(PROP_ENABLE, "=", Boolean.TRUE);
			filter = filter.and(enableFilter);
		}
		return getPerson(filter);
	}

	/**
	 * 查询所有人员
	 * @param orgId
	 *            组织ID，0则不按组织过滤
	 * @param isIncludeDisable
	 *            是否包含禁用人员，是返回true，否则返回false
	 * @return
	 */
	private List<Long> getPerson(long orgId, boolean isIncludeDisable, boolean isIncludeSubOrg, boolean isManager) {
		QFilter filter = new QFilter("usertype", "=", "1");
		if (!isIncludeDisable) {
			QFilter enableFilter = new QFilter(PROP_ENABLE, "=", Boolean.TRUE);
			filter = filter.and(enableFilter);
		}

		// A zero orgId skips org filtering; with sub orgs the department must be one of the ids
		// getAllSubordinateOrgs returns for orgId, otherwise it must equal orgId.
		if (orgId != 0) {
			QFilter orgFilter = null;
			if (isIncludeSubOrg) {
				orgFilter = new QFilter(PROP_ENTRYENTITY_DPT, "in", OrgUnitServiceHelper
						.getAllSubordinateOrgs(Long.valueOf(1L), Collections.singletonList(orgId), true));
			} else {
				orgFilter = new QFilter(PROP_ENTRYENTITY_DPT, "=", orgId);
			}
			filter = filter.and(orgFilter);
		}

		// isManager adds the in-charge condition on a position row; getManagerOfOrg is the caller
		// that sets it.
		if (isManager) {
			QFilter managerFilter = new QFilter(PROP_ENTRYENTITY_ISINCHARGE, "=", Boolean.TRUE);
			filter = filter.and(managerFilter);
		}
		return getPerson(filter);
	}

	/**
	 * 按指定的过滤方式查询人员
	 * 
	 * @param filter
	 *            人员查询过滤方式
	 * @return
	 */
	private List<Long> getPerson(QFilter filter) {
		QFilter[] filters = new QFilter[] { filter };
		// Only the id column is read; an empty result gives a new empty list.
		DynamicObjectCollection userCol = QueryServiceHelper.query("bos_user", "id", filters);
		if (Utils.isListEmpty(userCol)) {
			return new ArrayList<Long>(0);
		}
		List<Long> userIds = new ArrayList<Long>(userCol.size());
		for (DynamicObject userObj : userCol) {
			userIds.add(Long.valueOf(userObj.getLong("id")));
		}
		return userIds;
	}

	/**
	 * 获取直属下
	 *
	 * @param baseOrgIds
	 *            组织，未设置时传空集合，userId在组织下查询
	 * @param userId
	 *            人员ID
	 * @param subordinateIds
	 *            直属下
	 * @param mangerFilterMode
	 *            主管过滤类型，0：不做过滤，1：过滤主管，2：过滤非主管
	 * @return
	 */
	private String getSubordinate(List<Long> baseOrgIds, long userId, List<Long> subordinateIds, int mangerFilterMode) {
		// 根据人员配置获取人员的下属
		QFilter enableFilter = new QFilter("user.enable", "=", Boolean.TRUE);
		// Step one takes enabled users whose position names userId as superior, skipping ids
		// already in the list so results are not duplicated.
		QFilter superiorFilter = new QFilter("superior", "=", userId);
		QFilter[] filters = new QFilter[] { enableFilter, superiorFilter };
		DataSet ds = QueryServiceHelper.queryDataSet("kd.bos.permission.service.UserServiceImpl.getSubordinate",
				"bos_userposition", "user", filters, "");
		// The dataset is closed in finally, even when iteration throws.
		try {
			for (Row row : ds) {
				long subUserId = row.getLong("user");
				if (subordinateIds.contains(subUserId)) {
					continue;
				}
				subordinateIds.add(Long.valueOf(subUserId));
			}
		} finally {
			if (ds != null)
				ds.close();
		}

		// 查询人员作为主管的组织
		QFilter isinchargeilter = new QFilter("isincharge", "=", Boolean.TRUE);
		// Step two finds orgs where userId is in charge, limited to baseOrgIds when that list is
		// non-empty; those org ids feed step three.
		QFilter idFilter = new QFilter("user", "=", userId);
		if (Utils.isListNotEmpty(baseOrgIds)) {
			QFilter orgFilter = new QFilter("org", "in", baseOrgIds); // 传入组织则根据组织过滤
			idFilter = idFilter.and(orgFilter);
		}
		filters = new QFilter[] { enableFilter, isinchargeilter, idFilter };
		List<Long> orgIds = new ArrayList<Long>();

		ds = QueryServiceHelper.queryDataSet("kd.bos.permission.service.UserServiceImpl.getSubordinate",
				"bos_userposition", "org", filters, "");
		try {
			for (Row row : ds) {
				orgIds.add(row.getLong("org"));
			}
		} finally {
			if (ds != null)
				ds.close();
		}

		return getSubordinateByOrgId(orgIds, userId, subordinateIds, mangerFilterMode); // 查询主管组织下的人员
	}

	/**
	 * 获取直接下属
	 *
	 * @param orgIds
	 *            人员作为主管的组织集合
	 * @param userId
	 *            人员ID
	 * @param subordinateIds
	 *            直属下
	 * @param mangerFilterMode
	 *            主管过滤类型，0：不做过滤，1：过滤主管，2：过滤非主管
	 * @return
	 */
	private String getSubordinateByOrgId(List<Long> orgIds, long userId, List<Long> subordinateIds,
			int mangerFilterMode) {
		// With no managed orgs only the configured subordinates from step one remain; the empty
		// string means no error.
		if (orgIds.isEmpty()) {
			return "";
		}

		// Mode 1 keeps only in-charge rows, mode 2 only non-in-charge rows, and any other value
		// adds no condition.
		QFilter orgFilter = new QFilter(PROP_ENTRYENTITY_DPT, "in", orgIds);
		QFilter enableFilter = new QFilter(PROP_ENABLE, "=", Boolean.TRUE);
		if (mangerFilterMode == 1) { // 仅查询主管返回
			enableFilter = enableFilter.and(new QFilter(PROP_ENTRYENTITY_ISINCHARGE, "=", Boolean.TRUE));
		} else if (mangerFilterMode == 2) { // 仅查询非主管返回
			enableFilter = enableFilter.and(new QFilter(PROP_ENTRYENTITY_ISINCHARGE, "=", Boolean.FALSE));
		}
		QFilter[] filters = new QFilter[] { enableFilter, orgFilter };

		DynamicObjectCollection userCol = QueryServiceHelper.query("bos_user", "id", filters);
		if (Utils.isListEmpty(userCol)) {
			return "";
		}

		// New ids are appended without duplicates; with existing [5] and query hits [5, 7, 9] the
		// list becomes [5, 7, 9].
		for (DynamicObject userObj : userCol) {
			long subUserId = userObj.getLong("id");
			if (subordinateIds.contains(subUserId)) {
				continue;
			}
			subordinateIds.add(Long.valueOf(subUserId));
		}

		// userId itself is then removed, since the user's own position in those orgs would match
		// the filter; the boxed argument removes by value.
		subordinateIds.remove(userId); 

		return "";
	}

	/**
	 * 获取直接上级
	 *
	 * @param personQueryParam
	 *            人员查询参数，未设置组织时取人员的主要任职组织
	 * @param managerList
	 *            直接上级
	 * @param orgOfManagerList
	 *            上级管理的组织，即上级的主要任职组织
	 * @return
	 */
	private String getSuperior(PersonQueryParam personQueryParam, List<Long> managerList, List<Long> orgOfManagerList) {
		// orgId is resolved locally and not written back, so the parameter's org may still be 0 in
		// the calls below.
		long userId = personQueryParam.getUserId();
		long orgId = personQueryParam.getOrgId();
		orgId = checkOrgParam(orgId, userId);
		String resultMsg = "";
		if (orgId == 0) {
			resultMsg = getOrgEmptyErrorMsg();
			personQueryParam.setErrorMsg(resultMsg);
			return resultMsg;
		}

		List<Long> deptList = new ArrayList<Long>();
		long superiorId = getSuperiorOfUserConfig(userId, orgId, deptList, null); // 先查找人员配置上级
		// A configured superior wins outright; if that superior is a break user the result stays
		// empty with no error.
		if (superiorId != 0) {
			// 判断直接上级是否存在于断开人员信息中
			List<Long> breakUserIds = personQueryParam.getBreakUserIds();
			if ((breakUserIds != null) && (breakUserIds.contains(superiorId))) {
				return "";
			}
			managerList.add(superiorId);
			return "";
		}

		// Without any department rows there is nothing to derive a manager from, so an error is
		// stored and returned.
		if (deptList.isEmpty()) {
			resultMsg = ResManager.loadKDString("人员未分配部门，获取直接上级失败", "UserServiceImpl_12",
					"bos-mservice-permission", new Object[0]);
			personQueryParam.setErrorMsg(resultMsg);
			return resultMsg;
		}

		return getSuperior(personQueryParam, managerList, deptList, orgOfManagerList);
	}

	/**
	 * 获取直接上级
	 *
	 * @param personQueryParam
	 *            人员查询参数
	 * @param managerList
	 *            直接上级
	 * @param deptList
	 *            人员兼任的部门集合
	 * @param orgOfManagerList
	 *            上级管理的组织，即上级的主要任职组织
	 * @return
	 */
	private String getSuperior(PersonQueryParam personQueryParam, List<Long> managerList, List<Long> deptList,
			List<Long> orgOfManagerList) {
		// 用户有进行在职兼职新增，如果兼职部门有主管，则获取兼职部门为所在主管为上级。
		Map<Long, Map<String, Object>> managerMap = null;
		// When the parameter's org is one of the user's departments that org is searched;
		// otherwise, an org of 0 included, the user's main org is used.
		long orgId = personQueryParam.getOrgId();
		if (deptList.contains(orgId)) { // 用户有任职配置则
			managerMap = getSuperiorByOrg(personQueryParam, orgOfManagerList);
		} else {
			long userId = personQueryParam.getUserId();
			long mainOrgId = getUserMainOrgId(userId);
			// 判断要作为参数的主要组织是否为断开组织
			List<Long> breakOrgIds = personQueryParam.getBreakOrgIds();
			// A main org on the break list ends the search with no manager and no error.
			if ((breakOrgIds != null) && (breakOrgIds.contains(mainOrgId))) {
				return "";
			}
			// The copy carries the main org while keeping user, break lists, querySuperior and
			// query type.
			PersonQueryParam mainOrgQueryParam = new PersonQueryParam();
			mainOrgQueryParam.setOrgId(mainOrgId);
			mainOrgQueryParam.setUserId(userId);
			mainOrgQueryParam.setBreakOrgIds(breakOrgIds);
			mainOrgQueryParam.setBreakUserIds(personQueryParam.getBreakUserIds());
			mainOrgQueryParam.setQuerySuperior(personQueryParam.isQuerySuperior());
			mainOrgQueryParam.setQueryType(personQueryParam.getQueryType());

			managerMap = getSuperiorByOrg(mainOrgQueryParam, orgOfManagerList); // 用户无实时任职配置则获取主要任职部门的上级
		}

		if (managerMap == null || managerMap.size() == 0) {
			return "";
		}
		// Every manager found is added; HashMap key order is unspecified, so a caller taking the
		// first element gets an unspecified one of them.
		for (long managerId : managerMap.keySet()) {
			managerList.add(managerId);
		}

		return "";
	}

	/**
	 * 获取间接上级
	 *
	 * @param personQueryParam
	 *            人员查询参数，未设置组织时取人员的主要任职组织
	 * @param managerList
	 *            间接上级
	 * @return
	 */
	private String getIndirectSuperior(PersonQueryParam personQueryParam, List<Long> managerList) {
		long userId = personQueryParam.getUserId();
		long orgId = personQueryParam.getOrgId();
		orgId = checkOrgParam(orgId, userId);
		String resultMsg = "";
		if (orgId == 0) {
			resultMsg = getOrgEmptyErrorMsg();
			personQueryParam.setErrorMsg(resultMsg);
			return resultMsg;
		}
		List<Long> orgOfManagerList = new ArrayList<>(1);
		// The direct superior is resolved first; its error is returned as is, and an empty result
		// returns whatever message is stored on the parameter.
		resultMsg = getSuperior(personQueryParam, managerList, orgOfManagerList);
		if (StringUtils.isNotBlank(resultMsg)) {
			return resultMsg;
		}
		if (managerList.isEmpty()) {
			return personQueryParam.getErrorMsg();
		}

		// Only the first direct superior is followed upward.
		long superiorUserId = managerList.get(0);
		List<Long> deptList = new ArrayList<Long>();
		List<Long> chargeDeptList = new ArrayList<Long>();
		long userDefSuperiorId = getSuperiorOfUserConfig(superiorUserId, orgId, deptList,
				chargeDeptList); // 先判断用户是否配置了上级
		// If that superior has a configured superior at orgId, that person replaces the list as
		// the indirect superior.
		if (userDefSuperiorId != 0) {
			managerList.clear();
			managerList.add(userDefSuperiorId);
			return "";
		}

		// deptList and chargeDeptList now hold the superior's departments and in-charge
		// departments.
		if (deptList.isEmpty()) {
			return ResManager.loadKDString("人员未分配部门，获取直接上级失败", "UserServiceImpl_12",
					"bos-mservice-permission", new Object[0]);
		}
		if (Utils.isListNotEmpty(orgOfManagerList)) { // 直接上级有组织配置才用直接上级的组织配置
			orgId = orgOfManagerList.get(0);
		}
		if (orgId == OrgUnitServiceHelper.getRootOrgId()) { // 根节点无间接上级
			return "";
		}

		// 获取上级的上级，节点上级未取到不返回异常
		long superiorOrgId = getSuperiorOrgId(orgId, superiorUserId);// 获取直接上级兼任部门的上级组织ID
		// When the superior's org differs from orgId, is the direct parent of orgId's first
		// superior org in view 01 and is one the superior is in charge of, the list keeps the
		// direct superior.
		if ((superiorOrgId != 0) && (superiorOrgId != orgId)) {
			List<Long> superiorAdminOrgList = OrgUnitServiceHelper.getSuperiorOrgs("01", orgId);
			if (Utils.isListNotEmpty(superiorAdminOrgList) && isSuperiorOrg(superiorAdminOrgList.get(0), superiorOrgId)
					&& chargeDeptList.contains(superiorOrgId)) {
				return "";// 原用户有兼职主管的，直接间接上级取直接上级，从间接上级逻辑切换到直接上级逻辑
			}
		}
		// From here the direct superior is dropped and replaced by whatever the next lookup finds;
		// a break org or break user ends with an empty list.
		managerList.clear();
		// 判断要作为参数的主要组织是否为断开组织
		List<Long> breakOrgIds = personQueryParam.getBreakOrgIds();
		if ((breakOrgIds != null) && (breakOrgIds.contains(superiorOrgId))) {
			return "";
		}
		// 判断直接上级是否存在于断开人员信息中
		List<Long> breakUserIds = personQueryParam.getBreakUserIds();
		if ((breakUserIds != null) && (breakUserIds.contains(superiorUserId))) {
			return "";
		}

		// The next lookup runs as if the superior were the user, in the superior's org.
		PersonQueryParam superiorQueryParam = new PersonQueryParam();
		superiorQueryParam.setOrgId(superiorOrgId);
		superiorQueryParam.setUserId(superiorUserId);
		superiorQueryParam.setBreakOrgIds(personQueryParam.getBreakOrgIds());
		superiorQueryParam.setBreakUserIds(personQueryParam.getBreakUserIds());
		superiorQueryParam.setQuerySuperior(personQueryParam.isQuerySuperior());
		superiorQueryParam.setQueryType(personQueryParam.getQueryType());
		// This three-argument call goes through the entry-level getSuperior, so the superior's
		// configured superior and then the managers found from superiorOrgId are tried; deptList
		// is passed as its managed-org list.
		return getSuperior(superiorQueryParam, managerList, deptList);
	}

	/**
	 * 判断superiorOrgId是否为orgId组织的上级组织
	 *
	 * @param orgId
	 * @param superiorOrgId
	 * @return
	 */
	private boolean isSuperiorOrg(long orgId, long superiorOrgId) {
		// Checks view 1 of bos_org_structure for a row whose org is orgId and whose parent is
		// superiorOrgId, so only a direct parent link counts.
		QFilter f1 = new QFilter("view", "=", 1L);
		QFilter f2 = new QFilter("org", "=", orgId);
		QFilter f3 = new QFilter("parent", "=", superiorOrgId);

		QFilter[] qFilters = new QFilter[] { f1, f2, f3 };
		return QueryServiceHelper.exists("bos_org_structure", qFilters);
	}

	/**
	 * 获取上级兼任部门的上级组织ID
	 *
	 * @param orgId
	 * @param superiorId
	 * @return
	 */
	private long getSuperiorOrgId(long orgId, long superiorId) {
		// One row is read per position of superiorId, with the department and part-time flag
		// aliased.
		String selectFields = "id," + PROP_ENTRYENTITY_DPT + " dpt, " + PROP_ENTRYENTITY_ISPARTJOB + " ispartjob";
		QFilter idFilter = new QFilter("id", "=", superiorId);
		QFilter filters[] = new QFilter[] { idFilter };
		DynamicObjectCollection userCol = QueryServiceHelper.query("bos_user", selectFields, filters);
		if (Utils.isListEmpty(userCol)) {
			return 0l;
		}
		long superiorOrgId = 0;
		// A part-time row in orgId returns orgId at once; otherwise the last main-job department
		// read wins. Rows (main 10) and (part 20) give 20 for orgId 20 and 10 for orgId 30.
		for (DynamicObject userObj : userCol) {
			long dptId = userObj.getLong("dpt");
			if (userObj.getBoolean("ispartjob")) {// 如果为兼职
				if (dptId == orgId) {
					superiorOrgId = dptId;
					break;
				}
			} else {
				superiorOrgId = dptId;
			}
		}
		return superiorOrgId;
	}

	/**
	 * 获取人员配置的上级
	 *
	 * @param userId
	 *            人员ID
	 * @param orgId
	 *            任职组织ID
	 * @param deptList
	 *            人员兼任部门
	 * @param chargeDeptList
	 *            人员主管的部门，为null时不收集
	 * @return
	 */
	private long getSuperiorOfUserConfig(long userId, long orgId, List<Long> deptList, List<Long> chargeDeptList) {
		long superiorId = 0;
		// Returns 0 without querying when either id is 0.
		if ((userId == 0) || (orgId == 0)) {
			return superiorId;
		}

		QFilter idFilter = new QFilter("id", "=", userId);
		String selectFields = "id," + PROP_ENTRYENTITY_DPT + "," + PROP_ENTRYENTITY_ISINCHARGE + ","
				+ "entryentity.superior";
		// Read through the cache with only the id, department, in-charge and superior fields.
		DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache("bos_user", selectFields,
				new QFilter[] { idFilter });
		if (userObj == null) {
			return superiorId;
		}
		DynamicObjectCollection positionObjCol = userObj.getDynamicObjectCollection("entryentity");
		if (positionObjCol == null || positionObjCol.isEmpty()) {
			return superiorId;
		}

		// Every position with a department is collected even when no superior is found; among rows
		// in orgId, the last one that names a superior wins.
		for (DynamicObject posObj : positionObjCol) {
			DynamicObject orgObj = posObj.getDynamicObject("dpt");
			if (orgObj == null) {
				continue;
			}
			long jobOrgId = orgObj.getLong("id");
			deptList.add(jobOrgId); // 兼任部门集合
			if (chargeDeptList != null && posObj.getBoolean("isincharge")) { // 主管兼任部门集合
				chargeDeptList.add(jobOrgId);
			}

			if (jobOrgId == orgId) {
				DynamicObject superiorObj = posObj.getDynamicObject("superior");
				if (superiorObj != null) {
					superiorId = superiorObj.getLong("id");
				}
			}
		}

		return superiorId;
	}

	/**
	 * 查询上级组织负责人信息
	 * 
	 * @param userId
	 * @return
	 */
	public Map<Long, Map<String, Object>> getSuperiorOrgLeaderInfo(long userId) {
		// User 0 yields an empty map.
		if (userId == 0) {
			return new HashMap<>(0);
		}
		List<Long> lstJoinedOrgs = new ArrayList<>(1);
		// The main, non-part-time department goes into the list and its in-charge flag is
		// returned.
		boolean isIncharge = getUserMainOrg(lstJoinedOrgs, userId); // 获取主要任职

		Map<Long, Map<String, Object>> managerMap = new HashMap<>();
		if (lstJoinedOrgs.size() == 0) {
			return managerMap;
		}

		boolean isHasParent = false;
		if (isIncharge) { // 如果用户为直接上级领导，则获取上级组织的负责人
			List<Long> parentIds = OrgUnitServiceHelper.getSuperiorOrgs("01", lstJoinedOrgs.get(0));
			if ((parentIds != null) && (parentIds.size() > 0)) {
				isHasParent = true;
				managerMap = getManagersOfOrgs(parentIds); // 上级组织的负责人
			}
		}

		if (!isHasParent) { // 领导为空或不是领导，则返回直接所属组织负责人信息
			managerMap = getManagersOfOrgs(lstJoinedOrgs);
		}

		return managerMap;
	}
	

	/**
	 * 根据组织获取组织负责人
	 *
	 * @param personQueryParam 人员查询参数
	 * @param orgOfManagerLis 负责人所在的组织
	 * @return
	 */
	private Map<Long, Map<String, Object>> getSuperiorByOrg(PersonQueryParam personQueryParam, List<Long> orgOfManagerLis) {
		// The list is reset on every call, recursive ones included, so it ends holding only the
		// org where the search stopped.
		orgOfManagerLis.clear();
		long orgId = personQueryParam.getOrgId();
		List<Long> breakOrgIds = personQueryParam.getBreakOrgIds();
		Map<Long, Map<String, Object>> managerMap = new HashMap<>();
		// A break org stops the search with an empty map.
		if ((breakOrgIds != null) && (breakOrgIds.contains(orgId))) {
			return managerMap;
		}
		orgOfManagerLis.add(orgId);
		boolean isHasParent = false;
		List<Long> orgManagerList = getOrgManager(Collections.singletonList(orgId));
		long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
		long userId = personQueryParam.getUserId();
		if ((orgId != rootOrgId) && orgManagerList.contains(userId)) { // 如果领导为自己，则获取上级部门的领导
			// The first parent org is checked against break orgs, while managers of every returned
			// parent are read.
			List<Long> parentIds = OrgUnitServiceHelper.getSuperiorOrgs("01", orgId);
			if (Utils.isListNotEmpty(parentIds)) {
				isHasParent = true;
				orgId = parentIds.get(0);
				if ((breakOrgIds != null) && (breakOrgIds.contains(orgId))) {
					return managerMap;
				}
				managerMap = getManagersOfOrgs(parentIds);
			}
		}
		
		// If the user does not manage orgId, orgId is the root, or it has no parent, orgId's own
		// managers are returned, which may include the user.
		if (!isHasParent) {
			List<Long> lstJoinedOrgs = new ArrayList<>(1);
			lstJoinedOrgs.add(orgId);
			managerMap = getManagersOfOrgs(lstJoinedOrgs);
		}

		// Without querySuperior the result stands even when empty.
		if (!personQueryParam.isQuerySuperior()) {
			return managerMap;
		}
		
		if (managerMap != null && managerMap.size() != 0) {
			return managerMap;
		}
		
		// The climb ends at the root or when no superior org exists, returning the empty map.
		if (rootOrgId == orgId) {
			return managerMap;
		}

		// 组织或上级组织负责人为空，继续往上查找。这是因为有可能部门上级设置了兼职导致获取不到直接上级。
		// 负责人是空的，有可能是负责人是自己兼职，或者是不存在这个部门下，所以才递归上级部门查找。为自己的情况已排除，只考虑不存在情况
		List<Long> superiorOrgIds = OrgUnitServiceHelper.getSuperiorOrgs("01", orgId);
		if (Utils.isListEmpty(superiorOrgIds)) {
			return managerMap;
		}
		
		// Recurse one level up with the same user and settings; orgId may already be the parent
		// chosen above, so the climb continues from there.
		PersonQueryParam superiorQueryParam = new PersonQueryParam();
		superiorQueryParam.setOrgId(superiorOrgIds.get(0));
		superiorQueryParam.setUserId(userId);
		superiorQueryParam.setBreakOrgIds(breakOrgIds);
		superiorQueryParam.setBreakUserIds(personQueryParam.getBreakUserIds());
		superiorQueryParam.setQuerySuperior(personQueryParam.isQuerySuperior());
		superiorQueryParam.setQueryType(personQueryParam.getQueryType());
		
		return getSuperiorByOrg(superiorQueryParam, orgOfManagerLis);
	}

	/**
	 * 获取多个组织的负责人
	 *
	 * @param lstOrgs
	 * @return
	 */
	private static Map<Long, Map<String, Object>> getManagersOfOrgs(List<Long> lstOrgs) {
		// Managers are users with an in-charge position row in any of the orgs; disabled users are
		// kept and flagged through the enable value.
		Map<Long, Map<String, Object>> managerMap = new HashMap<Long, Map<String, Object>>();

		QFilter f1 = new QFilter(PROP_ENTRYENTITY_DPT + ".id", "in", lstOrgs);
		// Duplicate hits collapse because the map key is the user id.
		QFilter f2 = new QFilter(PROP_ENTRYENTITY_ISINCHARGE, "=", "1");
		String selectFields = "id,enable";
		DynamicObjectCollection userCol = QueryServiceHelper.query("bos_user", selectFields,
				new QFilter[] { f1, f2 });
		if (userCol == null || userCol.size() == 0) {
			return managerMap;
		}

		for (DynamicObject user : userCol) {
			Map<String, Object> userInfoMap = new HashMap<String, Object>();
			userInfoMap.put(PROP_ENABLE, user.getBoolean(PROP_ENABLE));
			managerMap.put(user.getLong("id"), userInfoMap);
		}
		return managerMap;
	}

	/**
	 * 获取人员的主要组织
	 *
	 * @param lstJoinedOrgs
	 *            人员的主要组织
	 * @param userId
	 *            人员
	 * @return
	 *           人员是否为主要组织的负责人
	 */
	private static boolean getUserMainOrg(List<Long> lstJoinedOrgs, long userId) {
		// Only the row that queryOne returns for the user's non-part-time positions is used.
		QFilter f1 = new QFilter("id", "=", userId);
		QFilter f2 = new QFilter(PROP_ENTRYENTITY_ISPARTJOB, "=", Boolean.FALSE);

		QFilter[] f = new QFilter[] { f1, f2 };
		String selectFields = PROP_ENTRYENTITY_DPT + ".id dpt, " + PROP_ENTRYENTITY_ISINCHARGE + " isincharge";
		DynamicObject org = QueryServiceHelper.queryOne("bos_user", selectFields, f);
		if (org == null) {
			return false;
		}
		lstJoinedOrgs.add(org.getLong("dpt"));
		return org.getBoolean("isincharge");
	}

	/**
	 * 获取组织的负责人
	 *
	 * @param orgIds
	 *            组织
	 * @return 负责人
	 */
	private static List<Long> getOrgManager(List<Long> orgIds) {
		// Reads bos_userposition rather than the user's entry rows; enable is not checked, and a
		// user in charge of two listed orgs appears twice.
		String selectFields = "user";
		QFilter jobFilter = new QFilter("org", "in", orgIds);
		QFilter isinchargeFilter = new QFilter("isincharge", "=", Boolean.TRUE);

		QFilter[] filters = new QFilter[] { jobFilter, isinchargeFilter };
		DynamicObjectCollection userPosCol = QueryServiceHelper.query("bos_userposition", selectFields,
				filters);
		if (Utils.isListEmpty(userPosCol)) {
			return new ArrayList<Long>(0);
		}

		List<Long> userIds = new ArrayList<Long>(userPosCol.size());
		for (DynamicObject userObj : userPosCol) {
			userIds.add(Long.valueOf(userObj.getLong("user")));
		}
		return userIds;
	}

	/**
	 * 获取同级上任职部门信息
	 * 判断是否存在兼职主管，获取取兼职主管（自己为除外）的下属，如果负责人为空或者负责人只有他一个，则获取直属上级的下属
	 *
	 * @param personQueryParam
	 * @param resultList
	 * @return
	 */
	private String getUsersOfEqualLevel(PersonQueryParam personQueryParam, List<Long> resultList) {
		long orgId = personQueryParam.getOrgId();
		long userId = personQueryParam.getUserId();
		// The org's managers decide the path: none, the user among them, or only others.
		List<Long> orgManagerList = getOrgManager(Collections.singletonList(orgId));

		// With no manager, peers are every enabled internal user of the org, through a nested
		// ALL_OF_ORG query.
		if (orgManagerList.isEmpty()) {
			PersonQueryParam qp = new PersonQueryParam();
			qp.setOrgId(orgId);
			qp.setQueryType(PersonQueryType.ALL_OF_ORG);
			resultList.addAll(getPerson(qp));
			return "";
		}

		// When the user manages the org, peers are other managers: those reporting to the same
		// configured superior, and managers of orgs one level below the superior's main org.
		if (orgManagerList.contains(userId)) {
			orgId = checkOrgParam(orgId, userId);
			if (orgId == 0) {
				return getOrgEmptyErrorMsg();
			}

			List<Long> deptList = new ArrayList<Long>();
			long confSuperiorId = getSuperiorOfUserConfig(userId, orgId, deptList, null);
			if (confSuperiorId != 0) { // 找有配置上级的兼职
				List<Long> confSuperiorList = new ArrayList<Long>();
				confSuperiorList.add(confSuperiorId);
				// Only in-charge users whose configured superior is the user's configured superior
				// are added.
				resultList.addAll(getSubordinateByConfig(confSuperiorList, true));
			}

			List<Long> superiorList = new ArrayList<Long>();
			if (OrgUnitServiceHelper.getRootOrgId() == orgId) { // if是自己，并且本单位根节点为负责人，说明没有直接上级，返回自己
				resultList.addAll(orgManagerList);
			} else { // 否则本部门查询上级，再查询上级部门负责人
				List<Long> orgOfManagerList = new ArrayList<Long>(1);
				// The returned message is not used; an empty superior list just ends with whatever
				// was gathered so far.
				getSuperior(personQueryParam, superiorList, deptList, orgOfManagerList);
				if (superiorList.isEmpty()) {
					return "";
				}
				resultList.addAll(getSubOrgManager(superiorList));
			}
			return "";
		} else {
			String resultMsg = getSubordinate(Collections.singletonList(orgId), orgManagerList.get(0), resultList, 2); // 根据部门找主要任职，再找主管下属
			return resultMsg;
		}
	}

	/**
	 * 根据上级领导List获所属的主要组织，根据所属的主要组织获取直接下属组织，在根据下属组织获取负责人。即查询上级下属组织的负责人列表
	 * 
	 * @param superiorList
	 *            上级领导列表
	 * @return
	 */
	private List<Long> getSubOrgManager(List<Long> superiorList) {
		List<Long> subordinateIds = new ArrayList<Long>();
		// Each superior's main org is taken, then orgs one level below it through
		// getSubOrgLimitLevel, then the in-charge users of those orgs.
		List<Long> mainOrgIds = getUserMainOrgIds(superiorList);
		List<Long> subOrgIds = OrgUnitServiceHelper
				.getSubOrgLimitLevel(mainOrgIds, 1, false);
		if (subOrgIds.isEmpty()) {
			return subordinateIds;
		}
		return getOrgManager(subOrgIds);
	}

	/**
	 * 根据人员配置获取下属。选主管，找下属
	 * @param userIds 人员列表
	 * @param isIncharge 是否为主管上级
	 * @return
	 */
	private List<Long> getSubordinateByConfig(List<Long> userIds, boolean isIncharge) {
		String selectFields = "id";
		// Matches users whose position names one of userIds as superior; with isIncharge only
		// in-charge rows count.
		QFilter filter = new QFilter("entryentity.superior", "in", userIds);
		if (isIncharge) {
			filter = filter.and(new QFilter(PROP_ENTRYENTITY_ISINCHARGE, "=", Boolean.TRUE));
		}
		QFilter[] filters = new QFilter[] { filter };
		DynamicObjectCollection userCol = QueryServiceHelper.query("bos_user", selectFields, filters);
		if (Utils.isListEmpty(userCol)) {
			return new ArrayList<Long>(0);
		}
		List<Long> subordinateIds = new ArrayList<Long>(userCol.size());
		for (DynamicObject userObj : userCol) {
			subordinateIds.add(Long.valueOf(userObj.getLong("id")));
		}
		return subordinateIds;

	}

	/**
	 * 获取指定组织的管理员
	 * @param personQueryParam
	 *          人员查询参数
	 * @return
	 */
	private List<Long> getManagerOfOrg(PersonQueryParam personQueryParam) {
		// Enabled internal in-charge users directly in the org come first, minus break users.
		List<Long> managerList = getPerson(personQueryParam.getOrgId(), false, false, true);
		if (Utils.isListNotEmpty(managerList)) {
			List<Long> breakUserIds = personQueryParam.getBreakUserIds();
			if (Utils.isListNotEmpty(breakUserIds)) {
				managerList.removeAll(breakUserIds);
			}
			return managerList;
		}
		// With no direct manager and querySuperior off, the result is empty.
		if (!personQueryParam.isQuerySuperior()) {
			return new ArrayList<>(0);
		}
		
		return getManagerOfOrgTillFirstCompany(personQueryParam);
	}

	/**
	 * 获取指定组织的管理员,直到第一个单位（第一个单位负责人为获取到的结果的最后一个结果）
	 * @param personQueryParam
	 *          人员查询参数
	 * @return
	 */
	private List<Long> getManagerOfOrgTillFirstCompany(PersonQueryParam personQueryParam) {
		long orgId = personQueryParam.getOrgId();
		// Locates orgId in view 01 to get its long number, the path string used to find its
		// ancestors.
		QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgId));
		QFilter viewFilter = OrgViewUtils.getOrgViewFilter("01");
		QFilter[] filters = new QFilter[] { orgFilter, viewFilter };
		DynamicObject orgStrucObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", "longnumber", filters);

		if (orgStrucObj == null) {
			return new ArrayList<>(0);
		}
		String longnumber = orgStrucObj.getString("longnumber");
		List<String> superiorLongnumList = OrgViewUtils.getAllSuperiorLongnumber(longnumber);
		String selectFields = "id,org,longnumber,org.orgpattern orgpattern";
		QFilter longnumFilter = new QFilter("longnumber", "in", superiorLongnumList);
		filters = new QFilter[] { viewFilter, longnumFilter };

		// Sorted by long number descending, so the list runs from the deepest org upward.
		DynamicObjectCollection orgStrucCol = QueryServiceHelper.query("bos_org_structure", selectFields, filters,
				"longnumber desc");
		if (Utils.isListEmpty(orgStrucCol)) {
			return new ArrayList<>(0);
		}

		List<Long> superiorOrgList = new ArrayList<>(orgStrucCol.size());
		// Ancestors are collected until the first org whose orgpattern is 1, which is kept as the
		// last entry; without such an org all are kept.
		for (DynamicObject superiorStrucObj : orgStrucCol) {
			long superiorOrgId = superiorStrucObj.getLong("org");
			superiorOrgList.add(superiorOrgId);
			if (superiorStrucObj.getLong("orgpattern") == 1L) {
				break; 
			}
		}

		// Managers of every collected org are read at once and grouped by department.
		QFilter typeFilter = new QFilter("usertype", "=", "1");
		QFilter enableFilter = new QFilter(PROP_ENABLE, "=", Boolean.TRUE);
		QFilter dptFilter = new QFilter(PROP_ENTRYENTITY_DPT, "in", superiorOrgList);
		QFilter managerFilter = new QFilter(PROP_ENTRYENTITY_ISINCHARGE, "=", Boolean.TRUE);
		filters = new QFilter[] { typeFilter, enableFilter, dptFilter, managerFilter };
		String selectUserFields = "id,entryentity.dpt dpt";
		DynamicObjectCollection userCol = QueryServiceHelper.query("bos_user", selectUserFields, filters);
		if (Utils.isListEmpty(userCol)) {
			return new ArrayList<>(0);
		}

		Map<Long, List<Long>> dptManagerMap = new HashMap<>();
		for (DynamicObject userObj : userCol) {
			long dptId = userObj.getLong("dpt");
			List<Long> userIds = dptManagerMap.get(dptId);
			if (userIds == null) {
				userIds = new ArrayList<Long>();
				dptManagerMap.put(dptId, userIds);
			}
			userIds.add(userObj.getLong("id"));
		}

		List<Long> breakOrgIds = personQueryParam.getBreakOrgIds();

		// Orgs are tried nearest first: a break org ends with an empty list, and the first org
		// with managers returns them minus break users.
		for (long superiorOrgId : superiorOrgList) {
			if ((breakOrgIds != null) && (breakOrgIds.contains(superiorOrgId))) {
				return new ArrayList<>(0);
			}

			List<Long> managerList = dptManagerMap.get(Long.valueOf(superiorOrgId));
			if (Utils.isListNotEmpty(managerList)) {
				List<Long> breakUserIds = personQueryParam.getBreakUserIds();
				if (Utils.isListNotEmpty(breakUserIds)) {
					managerList.removeAll(breakUserIds);
				}
				return managerList;
			}
		}
		return new ArrayList<>(0);
	}

	/**
	 * 获取人员的主要组织ID。
	 * 
	 * @param userID
	 *            人员ID
	 * @return
	 */
	public long getUserMainOrgId(long userID) {
		long orgId = 0L;
		// The cache is tried first; an empty string counts as a miss.
		String orgIdStr = UserCache.getUserMainOrgId(String.valueOf(userID));
		if (!StringUtils.isEmpty(orgIdStr)) {
			orgId = Long.parseLong(orgIdStr);
			return orgId;
		}

		List<Long> lstUserIds = new ArrayList<>();
		lstUserIds.add(Long.valueOf(userID));
		// On a miss the first mapping returned is used and cached; a user without a main position
		// keeps 0 and nothing is cached.
		List<Map<Long, Long>> lstOrgs = getUserMainOrgId(lstUserIds);
		if (lstOrgs.size() > 0) {
			orgId = lstOrgs.get(0).get(Long.valueOf(userID)).longValue();
			UserCache.updateUserMainOrgIdCache(String.valueOf(userID), String.valueOf(orgId));
		}
		return orgId;
	}

	/**
	 * 获取人员主要的组织
	 * 
	 * @param userIds
	 *            人员ID
	 * @return 人员主要的组织信息集合
	 *
	 */
	@Override
	public List<Long> getUserMainOrgIds(List<Long> userIds) {
		List<Long> orgIds = new ArrayList<>();
		if ((userIds == null) || (userIds.size() == 0)) {
			return orgIds;
		}

		List<Long> notInCacheId = new ArrayList<>();
		// Cached ids are added in input order, then ids found by the query, so positions do not
		// line up with userIds and users without a main position are absent.
		for (Iterator<Long> iter = userIds.iterator(); iter.hasNext();) {
			long userId = iter.next().longValue();
			String orgIdStr = UserCache.getUserMainOrgId(String.valueOf(userId));
			if (StringUtils.isEmpty(orgIdStr)) {
				notInCacheId.add(Long.valueOf(userId));
			} else {
				orgIds.add(Long.valueOf(orgIdStr));
			}
		}
		if (notInCacheId.size() > 0) {
			List<Map<Long, Long>> lstOrgs = getUserMainOrgId(notInCacheId);
			if (lstOrgs.size() > 0) {
				for (Map<Long, Long> idMap : lstOrgs) {
					for (Map.Entry<Long, Long> entry : idMap.entrySet()) {
						long userId = entry.getKey().longValue();
						long orgId = entry.getValue().longValue();
						// Every queried mapping is cached, including org 0 for a row with no
						// department.
						UserCache.updateUserMainOrgIdCache(String.valueOf(userId), String.valueOf(orgId));
						orgIds.add(Long.valueOf(orgId));
					}
				}
			}
		}
		return orgIds;
	}

	/**
	 * 获取人员主要的组织
	 *
	 * @param lstUserIds
	 *            人员ID
	 * @return 人员ID与主要组织ID的对应集合
	 */
	public List<Map<Long, Long>> getUserMainOrgId(List<Long> lstUserIds) {
		List<Map<Long, Long>> lstUsrDpts = new ArrayList<Map<Long, Long>>();
		// Each result row becomes one map holding a single user-to-org pair; ispartjob is compared
		// with the string 0 to keep main positions.
		ORM orgORM = ORM.create();

		QFilter f1 = new QFilter("id", "in", lstUserIds);
		QFilter f2 = new QFilter(PROP_ENTRYENTITY_ISPARTJOB, "=", "0");
		DataSet ds = orgORM.queryDataSet(UserServiceHelper.class.getName(), "bos_user", "id,entryentity.dpt.id",
				new QFilter[] { f1, f2 });
		try {
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				// Rows without a user id are skipped; a null department becomes org 0.
				if (row.get(0) == null) {
					continue;
				}
				long iUserId = Long.parseLong(row.get(0).toString());
				long iOrgID = 0L;
				if (row.get(1) != null) {
					iOrgID = Long.parseLong(row.get(1).toString());
				}

				Map<Long, Long> mpOrg = new HashMap<>();
				mpOrg.put(Long.valueOf(iUserId), Long.valueOf(iOrgID));
				lstUsrDpts.add(mpOrg);
			}
		} finally {
			if (ds != null) {
				ds.close();
			}
		}

		return lstUsrDpts;
	}

	/**
	 * 新增或更新人员
	 *
	 */
	@Override
	public void addOrUpdate(List<UserParam> userList) {
		// All adding and updating is done by a UserSaveServiceImpl built over the whole list.
		UserSaveServiceImpl saveService = new UserSaveServiceImpl(userList);
		saveService.save();
	}

	/**
	 * 获取所有人员类别
	 * 
	 * @param includeDisable
	 *            是否包括被禁用的人员类别，是返回true，否则返回false
	 * @return 人员类别id集合
	 */
	public List<Long> getAllUserType(boolean includeDisable) {
		// Only visible user types are read; disabled ones are included when includeDisable is
		// true.
		QFilter[] filters = null;
		QFilter isvisibleFilter = new QFilter("isvisible", "=", Boolean.TRUE);
		if (includeDisable) {
			filters = new QFilter[] { isvisibleFilter };
		} else {
			QFilter enableFilter = new QFilter(PROP_ENABLE, "=", Boolean.TRUE);
			filters = new QFilter[] { isvisibleFilter, enableFilter };
		}

		// Loaded from cache ordered by number; only the ids are returned.
		Map<Object, DynamicObject> usertypeObjMap = BusinessDataServiceHelper.loadFromCache("bos_usertype",
				"id", filters, "number");
		List<Long> usertypeList = new ArrayList<Long>();
		if (CollectionUtils.isEmpty(usertypeObjMap)) {
			usertypeList = new ArrayList<Long>(0);
		} else {
			usertypeList = new ArrayList<Long>(usertypeObjMap.size());
			for (DynamicObject usertypeObj : usertypeObjMap.values()) {
				usertypeList.add(Long.valueOf(usertypeObj.getLong("id")));
			}
		}
		return usertypeList;
	}

	/**
	 * 获取人员默认密码
	 * 
	 * @return 带加解密前缀的默认密码
	 */
	@Override
	public String getUserDefaultPsw() {
		// The default password parameter is returned only after salted encryption.
		String defaultPsw = DefaultParameterService.getDefaultValueByKey("default_pwd");
		return PasswordEncryptUtil.getEncryptePasswordWithSalt(defaultPsw);
	}

	/**
	 * 获取组织下的所有人员
	 * 
	 * @param jobType
	 *            任职类型，1：主要任职，2：兼职，其他值：主要和兼职
	 * @param orgIds
	 *            组织集合
	 * @param includeSubOrg
	 *            是否包括下级组织，是则返回true，否则返回false
	 * @param includeDisableUser
	 *            是否包含禁用的人员，是则返回true，否则返回false
	 * @return 人员id集合
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Set<Long> getAllUsersOfOrg(int jobType, List<Long> orgIds, boolean includeSubOrg,
			boolean includeDisableUser) {
		if (CollectionUtils.isEmpty(orgIds)) {
			return new HashSet<>(0);
		}

		QFilter orgFilter = null;
		// With includeSubOrg the department filter uses the ids getAllSubordinateOrgs returns for
		// the given orgs.
		if (includeSubOrg) {
			List<Long> lstSubOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf(1L), orgIds, true);
			orgFilter = new QFilter(PROP_ENTRYENTITY_DPT, "in", lstSubOrgs);
		} else {
			orgFilter = new QFilter(PROP_ENTRYENTITY_DPT, "in", orgIds);
		}

		// jobType 1 keeps main positions, 2 keeps part-time ones, and any other value keeps both.
		if (jobType == 1) {
			QFilter partJobFilter = new QFilter(PROP_ENTRYENTITY_ISPARTJOB, "=", Boolean.FALSE);
			orgFilter = orgFilter.and(partJobFilter);
		} else if (jobType == 2) {
			QFilter partJobFilter = new QFilter(PROP_ENTRYENTITY_ISPARTJOB, "=", Boolean.TRUE);
			orgFilter = orgFilter.and(partJobFilter);
		}

		if (!includeDisableUser) {
			QFilter enableFilter = new QFilter(PROP_ENABLE, "=", Boolean.TRUE);
			orgFilter = orgFilter.and(enableFilter);
		}
		QFilter[] filters = new QFilter[] { orgFilter };
		// Loaded from cache; the set drops duplicate ids.
		Map<Object, DynamicObject> userObjMap = BusinessDataServiceHelper.loadFromCache("bos_user", "id",
				filters);
		if (CollectionUtils.isEmpty(userObjMap)) {
			return new HashSet<>(0);
		}

		Set<Long> userIds = new HashSet<>(userObjMap.size());
		for (DynamicObject userObj : userObjMap.values()) {
			userIds.add(userObj.getLong("id"));
		}
		return userIds;
	}

	/**
	 * 获取所有用户的联系方式类型信息
	 * 
	 * @return 联系方式类型信息集合
	 */
	@Override
	public List<Map<String, Object>> getAllUserContactType() {
		String selectFields = "id,number,name,enable";
		// A null filter loads every contact type, ordered by number.
		Map<Object, DynamicObject> contactTypeMap = BusinessDataServiceHelper
				.loadFromCache("bos_user_contacttype", selectFields, null, "number");
		if (CollectionUtils.isEmpty(contactTypeMap)) {
			return new ArrayList<>(0);
		}

		List<Map<String, Object>> contactTypeList = new ArrayList<>(contactTypeMap.size());
		Map<String, Object> contactTypeInfoMap = null;

		for (DynamicObject contactTypeObj : contactTypeMap.values()) {
			contactTypeInfoMap = new HashMap<>(4);
			contactTypeInfoMap.put("id", contactTypeObj.getPkValue());
			contactTypeInfoMap.put("number", contactTypeObj.getString("number"));
			contactTypeInfoMap.put("name", contactTypeObj.getString("name"));
			contactTypeInfoMap.put(PROP_ENABLE, contactTypeObj.getBoolean(PROP_ENABLE));
			contactTypeList.add(contactTypeInfoMap);
		}
		return contactTypeList;
	}

	/**
	 * 获取用户的联系方式类别和联系方式集合
	 * 
	 * @param userIds
	 *            人员id集合。为null时，获取所有人员
	 * @return key:用户Id，value: key:联系方式类别number，value：联系方式集合。如果联系方式集合中有默认联系方式，
	 *         则会作为联系方式集合的第一个元素
	 */
	@Override
	public Map<Long, Map<String, List<String>>> getUserContact(List<Long> userIds) {
		QFilter[] filters = null;
		// Null ids means no filter, so all users are loaded; an empty list still builds an in
		// filter.
		if (userIds != null) {
			QFilter idFilter = new QFilter("id", "in", userIds);
			filters = new QFilter[] { idFilter };
		}
		return loadUserContact(filters);
	}

	/**
	 * 获取用户指定类别的联系方式集合
	 * 
	 * @param contactTypeNumber
	 *            联系方式类别number
	 * @param userIds
	 *            人员id集合。为null时，获取所有人员
	 * @return key:用户Id，value:联系方式集合。如果联系方式集合中有默认联系方式，则会作为联系方式集合的第一个元素
	 */
	@Override
	public Map<Long, List<String>> getUserContact(String contactTypeNumber, List<Long> userIds) {
		if (StringUtils.isBlank(contactTypeNumber)) {
			return new HashMap<>(0);
		}
		// Users are filtered by having a contact of this type; each value comes from the per-type
		// map and is null when no non-blank contact of that type was collected.
		QFilter contactTypeFilter = new QFilter("contactentity.contacttype.number", "=", contactTypeNumber);
		if (userIds != null) {
			QFilter idFilter = new QFilter("id", "in", userIds);
			contactTypeFilter = contactTypeFilter.and(idFilter);
		}
		QFilter[] filters = new QFilter[] { contactTypeFilter };
		Map<Long, Map<String, List<String>>> userContactTypeMap = loadUserContact(filters);
		Map<Long, List<String>> userContactMap = new HashMap<>(userContactTypeMap.size());
		for (Map.Entry<Long, Map<String, List<String>>> entry : userContactTypeMap.entrySet()) {
			userContactMap.put(entry.getKey(), entry.getValue().get(contactTypeNumber));
		}
		return userContactMap;
	}

	/**
	 * 加载联系方式信息
	 * 
	 * @param filters
	 *            过滤条件
	 * @return key:用户Id，value: key:联系方式类别number，value：联系方式集合。如果联系方式集合中有默认联系方式，
	 *         则会作为联系方式集合的第一个元素
	 */
	private Map<Long, Map<String, List<String>>> loadUserContact(QFilter[] filters) {
		String selectFileds = "id,contactentity.contacttype,contactentity.contact,contactentity.isdefault";
		Map<Object, DynamicObject> userObjMap = BusinessDataServiceHelper.loadFromCache("bos_user", selectFileds,
				filters);
		if (CollectionUtils.isEmpty(userObjMap)) {
			return new HashMap<>(0);
		}

		Map<Long, Map<String, List<String>>> userContactMap = new HashMap<>(userObjMap.size());
		for (DynamicObject userObj : userObjMap.values()) {
			long userId = userObj.getLong("id");
			// The lookup always misses on a user's first visit; users with no contact rows are
			// left out of the result entirely.
			Map<String, List<String>> contactTypeMap = userContactMap.get(userId);
			if (contactTypeMap == null) {
				contactTypeMap = new HashMap<>();
			}

			DynamicObjectCollection contactEntity = userObj
					.getDynamicObjectCollection("contactentity");
			if (CollectionUtils.isEmpty(contactEntity)) {
				continue;
			}
			for (DynamicObject contactEntityObj : contactEntity) {
				DynamicObject contactTypeObj = contactEntityObj.getDynamicObject("contacttype");
				// Rows without a type or with a blank contact are ignored.
				if (contactTypeObj == null) {
					continue;
				}
				String contact = contactEntityObj.getString("contact");
				if (StringUtils.isBlank(contact)) {
					continue;
				}

				String currentType = contactTypeObj.getString("number");
				List<String> contactList = contactTypeMap.get(currentType);
				if (contactList == null) {
					contactList = new ArrayList<>();
					contactTypeMap.put(currentType, contactList);
				}

				// A default contact is put in front: rows a, b (default), c give [b, a, c]; with
				// two defaults the later one ends up first.
				if (contactEntityObj.getBoolean("isdefault") && !contactList.isEmpty()) {
					contactList.add(0, contact); // 把默认的联系方式放置到第一位
				} else {
					contactList.add(contact);
				}
			}
			// A user whose rows were all ignored still gets an empty type map.
			userContactMap.put(userId, contactTypeMap);
		}
		return userContactMap;
	}

	/**
	 * 获取人员头像路径
	 * 
	 * @param userIds
	 *            用户ID
	 * @param isGetFullPath
	 *            是否获取全路径（http://IP:port/context/image?id=xxx-xxx-xx），是则返回true，
	 *            否则返回false
	 * @return key:用户id，value:头像路径。<br>
	 *         注：1、没有头像，则返回默认路径：/images/pc/emotion/default_person_82_82.png<br>
	 *         2、头像全路径例如：http://IP:port/context/image?id=xxx-xxx-xx<br>
	 *         3、为使用统一头像，路径的直接返回，例如：/icons/pc/other/superAdministrators_38_38.png<br>
	 */
	@Override
	public Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean isGetFullPath) {
		if (CollectionUtils.isEmpty(userIds)) {
			return new HashMap<>(0);
		}
		Map<Long, String> avatarPathMap = new HashMap<>(userIds.size());
		QFilter idFilter = new QFilter("id", "in", userIds);
		QFilter[] filters = { idFilter };
		String selectFields = "id,usertype,picturefield";
		Map<Object, DynamicObject> userObjMap = BusinessDataServiceHelper.loadFromCache("bos_user",
				selectFields, filters);
		if (CollectionUtils.isEmpty(userObjMap)) {
			return avatarPathMap;
		}
		for (Map.Entry<Object, DynamicObject> userEntry : userObjMap.entrySet()) {
			DynamicObject userObj = userEntry.getValue();
			String avatarPath = userObj.getString("picturefield");
			// A blank picture gives the default image path; a value starting with http in any case
			// is returned as stored.
			if (StringUtils.isBlank(avatarPath)) {
				avatarPath = "/images/pc/emotion/default_person_82_82.png";
			} else if (isGetFullPath && !(avatarPath.toLowerCase().startsWith("http"))) {
				// For usertype 7 the five built-in administrator avatars stay relative; any other
				// picture becomes a full image URL through UrlService.
				if ("7".equals(userObj.getString("usertype"))) {
					if (!(AVATAR_ADMIN.equals(avatarPath) || AVATAR_COSMIC_AD.equals(avatarPath)
							|| AVATAR_SUPER_AD.equals(avatarPath) || AVATAR_AUDIT_AD.equals(avatarPath)
							|| AVATAR_SAFE_AD.equals(avatarPath))) {
						avatarPath = UrlService.getImageFullUrl(avatarPath);
					}	
				} else { 
					avatarPath = UrlService.getImageFullUrl(avatarPath);
				}
			}
			// Ids not found are absent from the map.
			avatarPathMap.put(userObj.getLong("id"), avatarPath);
		}
		return avatarPathMap;
	}

	/**
	 * 根据用户ID，查询出用户部门所属的公司ID，若用户在集团下，则返回集团ID
	 * 
	 * @param userIds
	 *            用户 ID列表
	 * @return key - 用户ID， value - 用户所属公司ID，若用户部门在集团下，则返回集团ID
	 */
	@Override
	public Map<Long, Long> getCompanyByUserIds(List<Long> userIds) {
		// Empty input returns an immutable empty map.
		if (CollectionUtils.isEmpty(userIds)) {
			return Collections.emptyMap();
		}
		final Map<Long, Long> result = new HashMap<>(userIds.size());
		Map<Long, Set<Long>> org2UserIdMapping = new HashMap<>(userIds.size());
		Map<String, Set<Long>> longNumber2OrgMapping = new HashMap<>(16);
		Set<String> patternOrPatternTypeSet = new HashSet<>(Arrays.asList("1", "2"));

		QFilter idFilter = new QFilter("id", "in", userIds);
		// Only main positions are read; each row gives the department, its pattern type and the
		// long number of its org structure.
		QFilter jobFilter = new QFilter("entryentity.ispartjob", "=", "0");
		QFilter[] userFilters = new QFilter[] { idFilter, jobFilter };
		String userSelectFields = "id,entryentity.dpt.id orgId, "
				+ "entryentity.orgstructure.org.orgpattern.patterntype patterntype, "
				+ "entryentity.orgstructure.longnumber longnumber";

		try (DataSet ds = QueryServiceHelper.queryDataSet(
				"UserServiceHelper.getCompanyByUserIds.user", "bos_user", userSelectFields,
				userFilters, "")) {
			while (ds.hasNext()) {
				Row row = ds.next();
				Long userId = row.getLong("id");
				Long orgId = row.getLong("orgId");
				String orgPatternType = row.getString("patterntype");
				// A department whose own pattern type is 1 or 2 is the answer directly.
				if (patternOrPatternTypeSet.contains(orgPatternType)) {
					result.put(userId, orgId);
					continue;
				}
				// Otherwise users are grouped by department, to be resolved later through its
				// ancestors.
				Set<Long> ids = org2UserIdMapping.computeIfAbsent(orgId, k -> new HashSet<>(16));
				ids.add(userId);

				String longNumber = row.getString("longnumber");
				// Each ancestor long number is made by cutting at the last !, so A!B!C yields A!B
				// and then A, each mapped back to this department.
				while (longNumber.contains("!")) {
					longNumber = longNumber.substring(0, longNumber.lastIndexOf("!".charAt(0)));
					Set<Long> orgIds = longNumber2OrgMapping.computeIfAbsent(longNumber, k -> new HashSet<>(16));
					orgIds.add(orgId);
				}
			}
		}

		// Users whose department has no ancestor of pattern type 1 or 2 are absent from the
		// result.
		result.putAll(getCompanyByParentOrgLongNumber(org2UserIdMapping, longNumber2OrgMapping));
		return result;
	}

	/**
	 * Resolves the pending departments through one query over all their ancestor long numbers and
	 * returns user id to the matching ancestor's org id.
	 */
	private static Map<Long, Long> getCompanyByParentOrgLongNumber(final Map<Long, Set<Long>> org2UserIdMap,
			final Map<String, Set<Long>> parentLongNumber2OrgMap) {
		// No pending departments means there is nothing to query.
		if (parentLongNumber2OrgMap.isEmpty()) {
			return Collections.emptyMap();
		}
		final Map<Long, Long> result = new HashMap<>(16);

		// Only ancestors in view 01 with pattern type 1 or 2 are fetched, deepest first because a
		// longer long number sorts after its prefix.
		QFilter treeTypeFilter = new QFilter("view.number", "=", "01");

		Set<String> patternOrPatternTypeSet = new HashSet<>(Arrays.asList("1", "2"));

		QFilter allLongNumberFilter = new QFilter("longnumber", "in", parentLongNumber2OrgMap.keySet());
		QFilter patternTypeFilter = new QFilter("org.orgpattern.patterntype", "in", patternOrPatternTypeSet);
		QFilter[] filters = new QFilter[] { treeTypeFilter, patternTypeFilter, allLongNumberFilter };
		String selectFields = "org, org.orgpattern.patterntype patterntype, longnumber";
		try (DataSet ds = QueryServiceHelper.queryDataSet(
				"UserServiceHelper.getCompanyByUserIds.parent", "bos_org_structure",
				selectFields, filters, "longnumber desc")) {
			while (ds.hasNext()) {
				// Rows are handled in that order, so each department is resolved by its nearest
				// matching ancestor.
				result.putAll(generateCompanyByParentOrg(org2UserIdMap, parentLongNumber2OrgMap, ds.next()));
			}
		}
		return result;
	}

	/**
	 * Maps every user of the departments below one ancestor row to that ancestor's org id.
	 */
	private static Map<Long, Long> generateCompanyByParentOrg(Map<Long, Set<Long>> org2UserIdMap,
			Map<String, Set<Long>> parentLongNumber2OrgMap, Row row) {
		Long orgId = row.getLong("org");
		String longNumber = row.getString("longnumber");
		// Every row's long number is a key of the map, because the query filtered on those keys.
		Set<Long> subOrgIds = parentLongNumber2OrgMap.get(longNumber);
		Map<Long, Long> result = new HashMap<>(subOrgIds.size());
		for (Long subOrgId : subOrgIds) {
			// remove takes the users out, so a later, higher ancestor finds nothing for a
			// department already resolved.
			Set<Long> userIds = org2UserIdMap.remove(subOrgId);
			if (CollectionUtils.isEmpty(userIds)) {
				continue;
			}
			userIds.forEach(userId -> {
				result.put(userId, orgId);
			});
		}
		return result;
	}

	/**
	 * 查询人员主管的组织
	 * 
	 * @param userId 人员ID
	 * @param isIncludeSubOrg 是否包含下级组织
	 * @return
	 */
	@Override
	public List<Long> getInchargeOrgs(long userId, boolean isIncludeSubOrg) {
		// Loads the full user; an unknown id returns an empty list.
		DynamicObject userObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(userId), "bos_user");
		if (userObj == null) {
			return new ArrayList<>(0);
		}
		DynamicObjectCollection positionObjCol = userObj.getDynamicObjectCollection("entryentity");
		if (CollectionUtils.isEmpty(positionObjCol)) {
			return new ArrayList<>(0);
		}
		List<Long> inchargeOrgs = new ArrayList<>(positionObjCol.size());
		// Only departments of in-charge positions are kept; rows without a department are skipped.
		for (DynamicObject positionObj : positionObjCol) {
			if (positionObj.getBoolean("isincharge")) {
				DynamicObject orgObj = positionObj.getDynamicObject("dpt");
				if (orgObj == null) {
					continue;
				}
				inchargeOrgs.add(Long.valueOf(orgObj.getLong("id")));
			}
		}
		// With isIncludeSubOrg the list is expanded through getAllSubordinateOrgs.
		if (isIncludeSubOrg) {
			return OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf(1L), inchargeOrgs, true);
		}
		return inchargeOrgs;
	}

	/**
	 * 根据人员id，返回人员类型。一个人员可以有多个类型
	 * 
	 * @param userIds 人员id
	 * @return key：人员id，value：100：内部，200：外部，300：内部+外部
	 */
	@Override
	public Map<Long, Integer> getUserBaseTypeByIds(List<Long> userIds) {
		if (CollectionUtils.isEmpty(userIds)) {
			return new HashMap<>(0);
		}
		// Partner type ids per user are read first so each user-type row can be classified.
		Map<Long, List<Long>> partnerUserTypeMap = getBizPartnerUserType(userIds);
		Map<Long, Integer> usertypeMap = new HashMap<>(userIds.size());
		String selectFields = "id,usertypes.fbasedataid fbasedataid,usertypes.fbasedataid.category category";
		QFilter idFilter = new QFilter("id", "in", userIds);
		QFilter[] filters = { idFilter };

		try (DataSet ds = QueryServiceHelper.queryDataSet("UserServiceImpl.getUserBaseTypeByIds",
				"bos_user", selectFields, filters, "")) {
			// One row per type assigned to the user; category 1 counts as internal.
			for (Row row : ds) {
				Long userId = row.getLong("id");
				int rowBaseType;
				String category = row.getString("category");
				if ("1".equals(category)) { // 普通用户类别
					rowBaseType = INTERNAL_USERTYPE;
				} else {
					// Other categories count as external only when the type id is among the user's
					// enabled partner records; otherwise the row is ignored.
					List<Long> partnerUserTypeIds = partnerUserTypeMap.get(userId);
					if ((partnerUserTypeIds != null)
							&& partnerUserTypeIds.contains(row.getLong("fbasedataid"))) {
						rowBaseType = EXTERNAL_USERTYPE;
					} else {
						continue;
					}
				}
				// The first counted type sets the value and a different one later gives 300, so
				// 100 then 200 yields 300; users with no counted rows are absent.
				Integer baseType = usertypeMap.get(userId);
				if (baseType == null) {
					usertypeMap.put(userId, rowBaseType);
				} else {
					if (baseType != rowBaseType) {
						usertypeMap.put(userId, INTERNAL_AND_EXTERNAL_USERTYPE);
					}
				}
			}
		}
		return usertypeMap;
	}

	/**
	 * 根据人员查询外部协作人员类别
	 * 
	 * @param userIds 人员id
	 * @return Map：key:人员id，value：类别id列表
	 */
	private Map<Long, List<Long>> getBizPartnerUserType(List<Long> userIds) {
		Map<Long, List<Long>> userTypeMap = new HashMap<>(userIds.size());
		String selectFields = "user,usertype";
		QFilter userFilter = new QFilter("user", "in", userIds);
		QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
		QFilter[] filters = { userFilter, enableFilter };
		
		try(DataSet ds = QueryServiceHelper.queryDataSet(
				"UserServiceImpl.getUserBaseTypeByIds", "bos_bizpartneruser", selectFields,
				filters, "")) {
			for (Row row : ds) {
				// usertype holds comma-separated ids, so 11,,12 adds 11 and 12 and skips the
				// blank.
				String userType = row.getString("usertype");
				if (StringUtils.isBlank(userType)) {
					continue;
				}
				Long userId = row.getLong("user");
				// Several partner records of one user accumulate into one list.
				List<Long> userTypeIds = userTypeMap.get(userId);
				if (userTypeIds == null) {
					userTypeIds = new ArrayList<>(16);
					userTypeMap.put(userId, userTypeIds);
				}
	
				String[] userTypeArr = userType.split(",");
				for (String type : userTypeArr) {
					if (StringUtils.isNotBlank(type)) {
						userTypeIds.add(Long.valueOf(type));
					}
				}
			}
		}
		return userTypeMap;
	}

	/**
	 * 查询人员所属的外协组织
	 * 
	 * @param userId
	 *            人员id
	 * @return 外协组织id列表
	 */
	@Override
	public List<Long> getBizPartnerByUserId(long userId) {
		return getBizPartnerByUserId(userId, null);
	}

	/**
	 * 查询人员是管理员所属的外协组织
	 * 
	 * @param userId
	 *            人员id
	 * @return 外协组织id列表
	 */
	@Override
	public List<Long> getInChargeOfBizPartnerByUserId(long userId) {
		// Limits the lookup to records where the user is flagged admin.
		QFilter adminFilter = new QFilter("isadmin", "=", Boolean.TRUE);
		return getBizPartnerByUserId(userId, adminFilter);
	}

	/**
	 * @param userId
	 *            人员id
	 * @param otherFilter
	 *            其他过滤条件
	 * @return
	 */
	private List<Long> getBizPartnerByUserId(long userId, QFilter otherFilter) {
		// otherFilter is combined with the user filter, and only enabled records count.
		QFilter userFilter = new QFilter("user", "=", userId);
		if (otherFilter != null) {
			userFilter = userFilter.and(otherFilter);
		}
		QFilter enableFilter = new QFilter(PROP_ENABLE, "=", Boolean.TRUE);
		QFilter[] filters = { userFilter, enableFilter };
		Map<Object, DynamicObject> bizPartnerUserObjMap = BusinessDataServiceHelper
				.loadFromCache("bos_bizpartneruser", "bizpartner", filters, "bizpartner.number");
		if (CollectionUtils.isEmpty(bizPartnerUserObjMap)) {
			return new ArrayList<>(0);
		}

		List<Long> bizPartnerIds = new ArrayList<>(bizPartnerUserObjMap.size());
		for (DynamicObject bizPartnerUserObj : bizPartnerUserObjMap.values()) {
			// Records without a partner are skipped.
			DynamicObject bizPartnerObj = bizPartnerUserObj.getDynamicObject("bizpartner");
			if (bizPartnerObj != null) {
				bizPartnerIds.add(Long.valueOf(bizPartnerObj.getLong("id")));
			}
		}
		return bizPartnerIds;
	}
}
