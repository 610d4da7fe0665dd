/*
 * Builds the user-sync difference report for one task by comparing yzj user data with ERP user
 * data, writing every finding as SyncReport objects through YzjSyncReport.add. A public entry
 * point runs createCommon, which fetches yzj data, puts the admin and part-job lists on the shared
 * contextParam, and loads ERP data. It then runs findYzjCacheUser to pull yzj users missing from
 * the fetched list, initYzjData to normalise and filter them, backs both sides up through
 * UserSyncBackup, and finally runs createReport to match users and compare fields and positions.
 * The yzjData map also carries a shared set of openIds, phones and emails whose users are kept out
 * of syncing; both preparation passes add to it and every report step reads it. The calls must
 * stay in this order, because each pass mutates the lists the next one reads.
 */
package kd.bos.org.yunzhijia.diff.impl.user;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.msg.UserMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.org.utils.YzjDiffUtils;
import kd.bos.org.yunzhijia.diff.IGetBizData;
import kd.bos.org.yunzhijia.diff.impl.YzjSyncReport;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncCache;
import kd.bos.org.yunzhijia.model.CompareRule;
import kd.bos.org.yunzhijia.model.DifferenceType;
import kd.bos.org.yunzhijia.model.SyncContextParam;
import kd.bos.org.yunzhijia.model.SyncReport;
import kd.bos.org.yunzhijia.model.SyncReportEntry;
import kd.bos.org.yunzhijia.model.UserCompareRuleSingleton;
import kd.bos.org.yunzhijia.model.UserDeptPos;
import kd.bos.org.yunzhijia.model.UserJobPropertyEnum;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.user.YzjUserModel;
import kd.bos.yzj.service.YzjServiceFactory;

/**
 * 人员同步差异报告
 */
public class UserSyncReport {

	/**
	 * Used for the one debug line written when createReport starts.
	 */
	private static final Log log = LogFactory.getLog(UserSyncReport.class);

	/**
	 * Key under which yzjData holds the Set<String> of excluded openIds, phones and emails.
	 * Whichever of findYzjCacheUser or initYzjData runs first creates the set, the other reuses
	 * it, and createReport, saveAddNewReport, saveDisableReport and saveEnableReport read it.
	 */
	private static final String KEY_ERROR_OPENID_AND_PHONE_SET = "errorOpenIdAndPhoneSet";
	/**
	 * Full-width comma that joins superior names. compareSuperior strips the trailing one with
	 * substringBeforeLast, so "A，B，" is shown as "A，B".
	 */
	private static final String SPLIT_CHINESE_COMMA = "，";
	/**
	 * Stamped on every report this class builds except the per-user ones from genEnableReport,
	 * where it is set explicitly.
	 */
	private long taskId;
	/**
	 * Supplies eid for the eid/tid comparisons and the disable limit; saveDisableReport may switch
	 * off its autoSync flag.
	 */
	private YzjConfig yzjConfig;
	/**
	 * Shared with the data loaders: createCommon stores the admin and part-job lists here, and
	 * getYzjOrgAdmin and getYzjPartJob read them back.
	 */
	protected SyncContextParam contextParam;

	/**
	 * contextParam must be non-null, because taskId and yzjConfig are copied from it at once and
	 * are not refreshed later.
	 */
	public UserSyncReport(SyncContextParam contextParam) {
		this.contextParam = contextParam;
		this.taskId = contextParam.getTaskId();
		this.yzjConfig = contextParam.getYzjConfig();
	}

	/**
	 * Full comparison. It refuses to run when the org list is empty and writes a single status-3
	 * report instead, because initYzjData resolves department names for every position from that
	 * list.
	 */
	public boolean create() {
		// Only this entry point checks the org list; checkOpenId goes straight to createCommon.
		if (Utils.isListEmpty(contextParam.getOrgList())) {
			String msg = UserMessage.getMessage("M00046");
			this.createGetDataErrorReport(msg);
			return false;
		}

		return createCommon(true);
	}

	/**
	 * Light mode: the same fetch, backup and matching pipeline, but createReport compares only the
	 * rules for eid, useropenid and fuid, and emits no add, disable, enable or invalid-name
	 * reports.
	 */
	public boolean checkOpenId() {
		return createCommon(false);
	}

	/**
	 * Returns false, after writing one error report, when the yzj fetch gives null or an empty
	 * map, a non-blank error message, or an empty "yzj_user" list. Otherwise it runs every phase
	 * and returns true. Progress text is pushed to YzjSyncCache before each long phase.
	 */
	private boolean createCommon(boolean isCompareAll) {

		YzjSyncCache.updateTaskProgress(ResManager.loadKDString("正在获取云之家的人员信息，请稍等...", "UserSyncReport_0",
				"bos-org-formplugin", new Object[0]));

		IGetBizData yzj = new GetYzjUserDataImpl();
		Map<String, Object> yzjData = yzj.getBizData();
		if (yzjData == null || yzjData.isEmpty()) {
			String msg = UserMessage.getMessage("M00047");
			this.createGetDataErrorReport(msg);
			return false;
		} else {
			// A non-null map can still describe a failed fetch; YzjDiffUtils.getErrorMessage reads
			// the error text out of it.
			String msg = YzjDiffUtils.getErrorMessage(yzjData);
			if (StringUtils.isNotBlank(msg)) {
				this.createGetDataErrorReport(msg);
				return false;
			}
		}

		@SuppressWarnings("unchecked")
		List<Map<String, Object>> yzjUserList = (List<Map<String, Object>>) yzjData.get("yzj_user");
		// An empty user list is treated like a failed fetch, because there would be nothing to
		// match ERP users against.
		if (Utils.isListEmpty(yzjUserList)) {
			String msg = UserMessage.getMessage("M00047");
			this.createGetDataErrorReport(msg);
			return false;
		}

		@SuppressWarnings("unchecked")
		List<Map<String, Object>> yzjAdminList = (List<Map<String, Object>>) yzjData
				.get("yzj_orgadmin");
		// Must be stored before initYzjData runs, since getYzjOrgAdmin reads the admin list from
		// contextParam and not from yzjData. A null list is allowed and yields an empty admin map.
		contextParam.setAdminList(yzjAdminList);

		@SuppressWarnings("unchecked")
		List<Map<String, Object>> yzjPartJobList = (List<Map<String, Object>>) yzjData
				.get("yzj_userpartjob");
		// Read later by getYzjPartJob; a null list yields no part jobs.
		contextParam.setPartJobList(yzjPartJobList);

		YzjSyncCache.updateTaskProgress(ResManager.loadKDString("正在获取当前系统的人员信息，请稍等...", "UserSyncReport_1",
				"bos-org-formplugin", new Object[0]));

		// 开始处理ERP数据
		Map<String, Object> erpData = this.getErpData();

		// 对比金蝶云与云之家缓存，查询金蝶云在云之家不存在的或云之家存在但缓存没有的，从云之家拉取信息，放入到yzjUserList中
		this.findYzjCacheUser(yzjData, erpData);

		// 云之家数据等预处理
		if (!this.initYzjData(yzjData)) {
			// initYzjData's only return statement is true, so this branch is reached only if that
			// method gains a failure path.
			return false;
		}

		YzjSyncCache.updateTaskProgress(ResManager.loadKDString("正在备份云之家的人员信息，请稍等...", "UserSyncReport_2",
				"bos-org-formplugin", new Object[0]));

		// 备份云之家的数据
		UserSyncBackup.saveYzjData(taskId, yzjData, yzjConfig);

		YzjSyncCache.updateTaskProgress(ResManager.loadKDString("正在备份当前系统的人员信息，请稍等...", "UserSyncReport_3",
				"bos-org-formplugin", new Object[0]));

		// 备份ERP的数据(先备份，再做操作)
		UserSyncBackup.saveErpDataByFilter(taskId, "before", null);
		UserSyncBackup.saveErpDataByFilter(taskId, "after", null);

		// Progress update for the comparison phase, the last phase createCommon reports.
		YzjSyncCache.updateTaskProgress(
				ResManager.loadKDString("正在执行人员信息的差异对比，请稍等...", "UserSyncReport_4", "bos-org-formplugin", new Object[0]));

		// 生成同步报告
		this.createReport(yzjData, erpData, isCompareAll);

		// True only means the comparison ran; individual user reports may still carry status 3.
		return true;

	}

	/**
	 * Prepares the yzj user list in place. Superiors are attached first, while the list is still
	 * whole, so that superior names resolve even for users removed later. Departments, admins and
	 * part jobs are mapped next. Each user is then checked: no openId means the user is removed at
	 * once; no phone and no email marks the user as discarded; the name "administrator" excludes
	 * the user; a repeated phone or email marks the user as a duplicate. Each excluded group is
	 * backed up, reported with status 3, and removed from the list.
	 */
	private boolean initYzjData(Map<String, Object> yzjData) {

		@SuppressWarnings("unchecked")
		List<Map<String, Object>> yzjUserList = (List<Map<String, Object>>) yzjData.get("yzj_user");
		// Filled by initYzjSuperior with openId → name for every fetched user; initUserPosition
		// uses it to label superiors.
		Map<String, String> openIdNameMap = new HashMap<String, String>();

		// 填充云之家上级数据
		this.initYzjSuperior(yzjData, yzjUserList, openIdNameMap);

		// 填充云之家部门数据
		List<Map<String, Object>> yzjOrgList = contextParam.getOrgList();
		Map<String, String> departmentMap = new HashMap<String, String>();
		// Maps org id → name; a position whose org id is not in this map gets no main job here and
		// is dropped from part jobs.
		if (Utils.isListNotEmpty(yzjOrgList)) {
			for (Map<String, Object> orgMap : yzjOrgList) {
				// Each org map must carry non-null "id" and "name", because both are dereferenced
				// with toString.
				departmentMap.put(orgMap.get("id").toString(), orgMap.get("name").toString());
			}
		}

		@SuppressWarnings("unchecked")
		Set<String> errorOpenIdAndPhoneSet = (Set<String>) yzjData.get(KEY_ERROR_OPENID_AND_PHONE_SET);
		if (errorOpenIdAndPhoneSet == null) {
			errorOpenIdAndPhoneSet = new HashSet<String>(yzjOrgList.size());
		}
		// Stored back so createReport, which reads it from yzjData, sees the same set.
		yzjData.put(KEY_ERROR_OPENID_AND_PHONE_SET, errorOpenIdAndPhoneSet);

		// 云之家兼职和管理员数据处理
		Map<String, List<Map<String, Object>>> userAdminMap = this.getYzjOrgAdmin();
		// Built after the admin map because getYzjPartJob reads it to decide each part job's
		// in-charge flag.
		Map<String, List<UserDeptPos>> userPartJobMap = this.getYzjPartJob(userAdminMap);

		List<Map<String, Object>> superadminNameList = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> discardList = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> duplicatePhoneUserList = new ArrayList<Map<String, Object>>();
		Map<String, Map<String, Object>> phoneMap = new HashMap<String, Map<String, Object>>();
		List<Map<String, Object>> duplicateEmailUserList = new ArrayList<Map<String, Object>>();
		Map<String, Map<String, Object>> emailMap = new HashMap<String, Map<String, Object>>();

		Map<String, Object> yzjUser = null;
		for (Iterator<Map<String, Object>> iterator = yzjUserList.iterator(); iterator.hasNext();) {
			yzjUser = iterator.next();
			Object birthday = yzjUser.get("birthday");
			// Converts string birthdays in "yyyy-MM-dd" form to Date. isUserDiff compares a yzj
			// birthday only when it is a Date, so an unconverted string would count as no birthday
			// at all.
			if (StringUtils.isNotBlank(birthday)) {
				if (birthday instanceof Date) {
					yzjUser.put("birthday", birthday);
				} else {
					yzjUser.put("birthday", Utils.strToDate(birthday.toString(), "yyyy-MM-dd"));
				}
			}

			Object headSculpture = yzjUser.get("photoUrl");
			// Appends the size suffix once. For example, "…?id=7" becomes "…?id=7&spec=80", while
			// a URL that already ends with "&spec=80" is left alone.
			if (StringUtils.isNotBlank(headSculpture) && !headSculpture.toString().endsWith("&spec=80")) {
				headSculpture = headSculpture + "&spec=80";
				yzjUser.put("photoUrl", headSculpture);
			}

			// nullToEmpty turns missing openId, phone and email into empty strings, so the blank
			// checks below cover both absent and empty values.
			String openId = Utils.nullToEmpty(yzjUser.get("openId")).toString();

			String phone = Utils.nullToEmpty(yzjUser.get("phone")).toString();
			String email = Utils.nullToEmpty(yzjUser.get("email")).toString();
			// A user without openId is dropped at once and gets no report here. Their phone, or
			// their email if there is no phone, goes into the excluded set so that an ERP user
			// with the same contact is skipped later.
			if (StringUtils.isBlank(openId)) {
				if (StringUtils.isNotBlank(phone)) {
					errorOpenIdAndPhoneSet.add(phone);
				} else if (StringUtils.isNotBlank(email)) {
					errorOpenIdAndPhoneSet.add(email);
				}
				iterator.remove();
				continue;
			} else if (StringUtils.isBlank(phone) && StringUtils.isBlank(email)) {
				discardList.add(yzjUser);
				// 邮箱和手机号都不存在的，作为错误数据
				errorOpenIdAndPhoneSet.add(openId);
				continue;
			}

			// Positions are built for every user who has an openId and a contact, including
			// superadmins and duplicates that are excluded just after.
			this.initUserPosition(yzjUser, userAdminMap, userPartJobMap, departmentMap, openIdNameMap);

			// Only the exact name "administrator" matches. The user's openId and phone are
			// excluded, and the user is removed at once, before the duplicate checks.
			if ("administrator".equals(String.valueOf(yzjUser.get("name")))) {
				superadminNameList.add(yzjUser);
				// 跳过该人员
				errorOpenIdAndPhoneSet.add(openId);
				errorOpenIdAndPhoneSet.add(phone);
				iterator.remove();
				continue;
			}

			// Duplicate phone handling. Suppose A, B and C share a phone. A is stored in phoneMap.
			// B hits A while the list is empty, so both A and B are added, phoneMap now points to
			// B, and B's openId and the phone are excluded. C hits B, but the list is no longer
			// empty, so only C is added. The earlier holder is added only for the first clash
			// found in the whole pass.
			if (StringUtils.isNotBlank(phone)) {
				Map<String, Object> phoneUser = phoneMap.get(phone);
				if (phoneUser != null) {
					if (duplicatePhoneUserList.isEmpty()) {
						duplicatePhoneUserList.add(phoneUser);
					}
					duplicatePhoneUserList.add(yzjUser);

					// The map is moved to the latest holder, so a third user with the same phone
					// is compared against this one.
					phoneMap.put(phone, yzjUser);

					errorOpenIdAndPhoneSet.add(openId);
					errorOpenIdAndPhoneSet.add(phone);
					// Skips the email check, so a user who is already a phone duplicate is not
					// listed a second time as an email duplicate.
					continue;
				} else {
					phoneMap.put(phone, yzjUser);
				}
			}

			// Same rule as for phones, keyed on email. It runs only for users whose phone was
			// unique or blank.
			if (StringUtils.isNotBlank(email)) {
				Map<String, Object> emailUser = emailMap.get(email);
				if (emailUser == null) {
					emailMap.put(email, yzjUser);
				} else {
					if (duplicateEmailUserList.isEmpty()) {
						duplicateEmailUserList.add(emailUser);
					}
					duplicateEmailUserList.add(yzjUser);

					emailMap.put(email, yzjUser);

					errorOpenIdAndPhoneSet.add(openId);
					errorOpenIdAndPhoneSet.add(email);
					continue;
				}
			}

		}

		// Superadmins were already removed by the iterator, so here they are only backed up and
		// reported.
		if (!superadminNameList.isEmpty()) {
			// 保存人员同步备份数据
			UserSyncBackup.saveYzjData(taskId, superadminNameList, yzjConfig);
			this.createSuperadminNameReport(superadminNameList);
		}

		if (!discardList.isEmpty()) {
			// 保存人员同步备份数据
			UserSyncBackup.saveYzjData(taskId, discardList, yzjConfig);
			this.createDiscardReport(discardList);
			// removeAll matches by Map.equals, that is, by content, so any list entry equal in
			// content to a discarded user is removed as well.
			yzjUserList.removeAll(discardList);
		}

		if (!duplicatePhoneUserList.isEmpty()) {
			// 保存人员同步备份数据
			UserSyncBackup.saveYzjData(taskId, duplicatePhoneUserList, yzjConfig);
			this.createDuplicatePhoneReport(duplicatePhoneUserList, true);
			// Removes every listed duplicate, including the first holder of the phone, so no user
			// with a clashing phone reaches createReport.
			yzjUserList.removeAll(duplicatePhoneUserList);
		}

		if (!duplicateEmailUserList.isEmpty()) {
			// 保存人员同步备份数据
			UserSyncBackup.saveYzjData(taskId, duplicateEmailUserList, yzjConfig);
			this.createDuplicateEmailReport(duplicateEmailUserList, true);
			// Same as above for email duplicates; their keys are also in the excluded set, which
			// createReport checks again.
			yzjUserList.removeAll(duplicateEmailUserList);
		}

		// This is the method's only exit, so it always reports success.
		return true;
	}

	/**
	 * Builds openId → list of leader openIds from "yzj_superior" and stores that list on every
	 * user under "leaderOpenId"; a user without superiors gets an empty list. For example, rows
	 * (u1, l1) and (u1, l2) give u1 the list [l1, l2]. It also records every user's name in
	 * openIdNameMap. Missing values become the text "null" through String.valueOf, and
	 * "yzj_superior" must be present, because its size is read right away.
	 */
	private void initYzjSuperior(Map<String, Object> yzjData, List<Map<String, Object>> yzjUserList,
			Map<String, String> openIdNameMap) {
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> superiorList = (List<Map<String, Object>>) yzjData
				.get("yzj_superior");
		Map<String, List<String>> superiorMap = new HashMap<String, List<String>>(superiorList.size());
		for (Map<String, Object> yzjDataMap : superiorList) {
			String openId = String.valueOf(yzjDataMap.get("openId"));
			String leaderOpenId = String.valueOf(yzjDataMap.get("leaderOpenId"));

			List<String> leaderOpenIds = superiorMap.get(openId);
			// The first row for an openId starts a new list; later rows add to the list already
			// stored.
			if (!superiorMap.containsKey(openId)) {
				leaderOpenIds = new ArrayList<String>();
			}
			leaderOpenIds.add(leaderOpenId);
			superiorMap.put(openId, leaderOpenIds);
		}

		for (Map<String, Object> userDataMap : yzjUserList) {
			String openId = String.valueOf(userDataMap.get("openId"));
			openIdNameMap.put(openId, String.valueOf(userDataMap.get("name")));

			List<String> leaderOpenIds = superiorMap.get(openId);
			if (leaderOpenIds == null) {
				leaderOpenIds = new ArrayList<String>(0);
			}
			// Always set, so initUserPosition can cast it without a null check.
			userDataMap.put("leaderOpenId", leaderOpenIds);
		}
	}

	/**
	 * 生成获取云之家数据错误的同步报告
	 */
	private void createGetDataErrorReport(String msg) {
		// Writes one status-3 report holding a single "manual" entry with msg as its note. It has
		// no sync object or data ids, only the task, the current request user as modifier, and the
		// current time as an epoch-millisecond string.
		List<SyncReport> reportList = new ArrayList<SyncReport>(1);
		String userId = RequestContext.get().getUserId();
		String curTime = Long.toString(Calendar.getInstance().getTimeInMillis());
		SyncReport report = new SyncReport();

		report.setTaskId(taskId);
		report.setStatus(3);
		report.setDataType(DifferenceType.USER.getKey());
		report.setModifier(userId);
		report.setModifyTime(curTime);
		List<SyncReportEntry> entryList = report.getEntryList();
		SyncReportEntry reportEntry = new SyncReportEntry();
		reportEntry.setOperation("manual");
		reportEntry.setNote(msg);
		entryList.add(reportEntry);
		reportList.add(report);
		YzjSyncReport.add(reportList);
	}

	/**
	 * 处理人员的部门职位等信息
	 * 
	 * @param yzjUser
	 * @param userAdminMap
	 * @param userPartJobMap
	 * @param departmentMap
	 * @param openIdNameMap
	 */
	private void initUserPosition(Map<String, Object> yzjUser, Map<String, List<Map<String, Object>>> userAdminMap,
			Map<String, List<UserDeptPos>> userPartJobMap, Map<String, String> departmentMap,
			Map<String, String> openIdNameMap) {
		// The caller has already dropped users with a blank openId, so toString here does not see
		// null.
		String openId = yzjUser.get("openId").toString();

		// Holds at most one entry, and one only when the user's orgId is found in departmentMap.
		// The list is stored even when empty, so createUserPositionReport always finds a list.
		List<UserDeptPos> mainJobList = new ArrayList<UserDeptPos>(1);
		String yzjOrgId = Utils.nullToEmpty(yzjUser.get("orgId")).toString().trim();
		if (StringUtils.isNotBlank(yzjOrgId)) {
			String yzjOrgName = departmentMap.get(yzjOrgId);
			if (StringUtils.isNotBlank(yzjOrgName)) {
				String orgUserType = Utils.nullToEmpty(yzjUser.get("orgUserType")).toString().trim();
				// An orgUserType of "1" marks the user as in charge of their main department; any
				// other value, or none, means not in charge.
				boolean isInCharge = "1".equals(orgUserType);
				UserDeptPos mainJob = new UserDeptPos(Utils.nullToEmpty(yzjUser.get("name")).toString(), openId,
						yzjOrgId, isInCharge, false, String.valueOf(yzjUser.get("jobTitle")));
				mainJob.setOrgName(departmentMap.get(yzjOrgId));

				@SuppressWarnings("unchecked")
				List<String> superiorIds = (List<String>) yzjUser.get("leaderOpenId");
				if (Utils.isListNotEmpty(superiorIds)) {
					List<Map<String, String>> superiorList = new ArrayList<Map<String, String>>(superiorIds.size());
					for (String superiorId : superiorIds) {
						Map<String, String> superiorMap = new HashMap<String, String>();
						superiorMap.put(superiorId, Utils.nullToEmpty(openIdNameMap.get(superiorId)).toString());
						superiorList.add(superiorMap);
					}
					mainJob.setSuperiorList(superiorList);
				}

				mainJobList.add(mainJob);
			}
		}
		yzjUser.put(UserJobPropertyEnum.MAIN_JOB.getKey(), mainJobList);

		// The admin rows of this user; with no rows, the in-charge loop below leaves every part
		// job unchanged.
		List<Map<String, Object>> adminList = userAdminMap.get(openId);
		if (adminList == null) {
			adminList = new ArrayList<Map<String, Object>>(0);
		}

		// Works on the lists held inside userPartJobMap, so the removals here change those lists.
		// Part jobs whose org is blank or unknown are removed.
		List<UserDeptPos> partJobList = userPartJobMap.get(openId);
		if (partJobList != null) {
			for (Iterator<UserDeptPos> iterator = partJobList.iterator(); iterator.hasNext();) {
				UserDeptPos partJob = iterator.next();
				String partJobOrg = partJob.getYzjOrgId();
				if (StringUtils.isBlank(partJobOrg)) {
					iterator.remove();
					continue;
				}

				String orgName = departmentMap.get(partJobOrg);
				if (StringUtils.isBlank(orgName)) {
					iterator.remove();
					continue;
				}

				partJob.setOrgName(orgName);

				// Only switches in-charge on; a flag that getYzjPartJob already set to true stays
				// true.
				for (Map<String, Object> adminMap : adminList) {
					// 判断是否是部门的负责人
					if (partJobOrg.equals(String.valueOf(adminMap.get("departmentId")))) {
						partJob.setInCharge(true);
						break;
					}
				}
			}

			// The part-job key is set only when the user has an entry in userPartJobMap; otherwise
			// it is absent, which createUserPositionReport allows for.
			yzjUser.put(UserJobPropertyEnum.PART_JOB.getKey(), partJobList);
		}

	}

	/**
	 * 处理云之家人员的部门负责人信息
	 * 
	 * @return
	 */
	private Map<String, List<Map<String, Object>>> getYzjOrgAdmin() {
		// Groups admin rows by openId and skips rows with a blank openId. For example, rows (u1,
		// d1), (u1, d2) and (u2, d1) give u1 two rows and u2 one. Returns an empty map when no
		// admin list was stored.
		List<Map<String, Object>> yzjAdminList = contextParam.getAdminList();
		Map<String, List<Map<String, Object>>> userAdminMap = new HashMap<String, List<Map<String, Object>>>();
		if (Utils.isListNotEmpty(yzjAdminList)) {
			for (Map<String, Object> yzjAdmin : yzjAdminList) {
				Object openIdObj = yzjAdmin.get("openId");
				if (StringUtils.isBlank(openIdObj)) {
					continue;
				}
				String openId = openIdObj.toString();
				List<Map<String, Object>> adminList = userAdminMap.get(openId);
				if (adminList == null) {
					adminList = new ArrayList<Map<String, Object>>(1);
				}

				adminList.add(yzjAdmin);
				userAdminMap.put(openId, adminList);
			}
		}

		return userAdminMap;
	}

	/**
	 * 处理云之家兼职的部门负责人和职位信息
	 * 
	 * @param userAdminMap
	 * @return
	 */
	private Map<String, List<UserDeptPos>> getYzjPartJob(Map<String, List<Map<String, Object>>> userAdminMap) {
		// Turns each part-job row that has both openId and orgId into a UserDeptPos flagged as a
		// part job, grouped by openId. A position is in charge when one of that user's admin rows
		// has a departmentId equal to its orgId. The job title goes through String.valueOf, so a
		// missing title becomes the text "null".
		List<Map<String, Object>> yzjPartJobList = contextParam.getPartJobList();

		Map<String, List<UserDeptPos>> userPartJobMap = new HashMap<String, List<UserDeptPos>>();
		if (Utils.isListNotEmpty(yzjPartJobList)) {
			for (Map<String, Object> partJob : yzjPartJobList) {
				Object openIdObj = partJob.get("openId");
				if (StringUtils.isBlank(openIdObj) || StringUtils.isBlank(partJob.get("orgId"))) {
					continue;
				}
				String openId = openIdObj.toString();
				List<UserDeptPos> partJobList = userPartJobMap.get(openId);
				if (partJobList == null) {
					partJobList = new ArrayList<UserDeptPos>(1);
				}

				UserDeptPos pos = new UserDeptPos();
				pos.setPartJob(true);

				String yzjOrgId = String.valueOf(partJob.get("orgId"));
				pos.setYzjOrgId(yzjOrgId);
				pos.setJobTitle(String.valueOf(partJob.get("jobTitle")));
				pos.setOpenId(openId);

				boolean isInCharge = false;
				if (StringUtils.isNotBlank(yzjOrgId)) {
					List<Map<String, Object>> adminList = userAdminMap.get(openId);
					if (adminList != null) {
						for (Map<String, Object> adminMap : adminList) {
							// Each admin row must carry a non-null "departmentId", because
							// toString runs before nullToEmpty.
							if (yzjOrgId.equals(Utils.nullToEmpty(adminMap.get("departmentId").toString()))) {
								isInCharge = true;
								break;
							}
						}
					}

				}

				pos.setInCharge(isInCharge);
				partJobList.add(pos);
				userPartJobMap.put(openId, partJobList);
			}
		}

		return userPartJobMap;
	}

	/**
	 * 获取金蝶人员的部门职位等信息
	 * 
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> getErpData() {
		// Loads ERP users and copies their positions onto each user map under the same MAIN_JOB
		// and PART_JOB keys the yzj side uses, so createUserPositionReport reads both sides the
		// same way. "erp_user_org" holds two maps, one per key, each openId → positions; a user
		// with no entry gets null, which later checks treat as empty. ERP users are keyed by
		// "openId" here.
		IGetBizData erp = new GetErpUserDataImpl();
		Map<String, Object> erpData = erp.getBizData();
		List<Map<String, Object>> erpUserList = (List<Map<String, Object>>) erpData.get("erp_user");
		if (Utils.isListNotEmpty(erpUserList)) {
			Map<String, Map<String, List<UserDeptPos>>> erpUserDeptMap = (Map<String, Map<String, List<UserDeptPos>>>) erpData
					.get("erp_user_org");
			Map<String, List<UserDeptPos>> mainJobMap = erpUserDeptMap.get(UserJobPropertyEnum.MAIN_JOB.getKey());
			Map<String, List<UserDeptPos>> partJobMap = erpUserDeptMap.get(UserJobPropertyEnum.PART_JOB.getKey());

			for (Map<String, Object> userMap : erpUserList) {
				String openId = String.valueOf(userMap.get("openId"));
				userMap.put(UserJobPropertyEnum.MAIN_JOB.getKey(), mainJobMap.get(openId));
				userMap.put(UserJobPropertyEnum.PART_JOB.getKey(), partJobMap.get(openId));
			}
		}

		return erpData;
	}

	/**
	 * 根据云之家和金蝶人员数据创建同步差异报告
	 * 
	 * @param yzjData
	 * @param erpData
	 * @param isCompareAll
	 *            ,是否比较全部条件， false：只比较openId相关字段
	 */
	@SuppressWarnings("unchecked")
	private void createReport(Map<String, Object> yzjData, Map<String, Object> erpData, boolean isCompareAll) {

		// Matches yzj users to ERP users and records the differences. For each yzj user it rejects
		// invalid names and excluded users, then scans the ERP list for the first same user. A
		// matched pair is compared and removed from both lists. What is left then means something:
		// remaining yzj users are candidates to add, and remaining ERP users, together with status
		// mismatches, are candidates to disable. Field and position differences are collected into
		// one report per yzj openId in proReportMap.
		log.debug("开始生成金蝶云和云之家的信息差异报告");

		List<Map<String, Object>> yzjList = (List<Map<String, Object>>) yzjData.get("yzj_user");
		// The earlier passes may have removed every user, so this is checked again and reported as
		// a fetch error.
		if (Utils.isListEmpty(yzjList)) {
			String msg = UserMessage.getMessage("M00047");
			this.createGetDataErrorReport(msg);
			return;
		}
		List<Map<String, Object>> erpList = (List<Map<String, Object>>) erpData.get("erp_user");

		// The compare rules decide which field pairs are compared. A rule's destination field
		// chooses a special branch below for eid, tid and number.
		List<CompareRule> crUsers = UserCompareRuleSingleton.getInstance().getRules();
		Map<String, SyncReport> proReportMap = new HashMap<String, SyncReport>();

		Set<String> errorOpenIdAndPhoneSet = (Set<String>) yzjData.get(KEY_ERROR_OPENID_AND_PHONE_SET);

		List<Map<String, Object>> errorNameList = new ArrayList<Map<String, Object>>(); // 云之家中姓名不合法的数据集合
		// 待停用的人员集合
		List<Map<String, Object>> disableList = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> enableList = new ArrayList<Map<String, Object>>();
		List<String> updateNumberList = new ArrayList<String>();

		String eid = yzjConfig.getEid();
		for (Iterator<Map<String, Object>> yzjIter = yzjList.iterator(); yzjIter.hasNext();) {
			Map<String, Object> yzjUser = yzjIter.next();
			Object name = yzjUser.get("name");
			if (StringUtils.isBlank(name)) {
				errorNameList.add(yzjUser);
				yzjIter.remove();
				continue;
			} else if ("null".equals(name.toString().toLowerCase().replaceAll("\"", ""))) {
				errorNameList.add(yzjUser);
				yzjIter.remove();
				continue;
			}

			// Stamps the configured eid under both "eid" and "tid", so the yzj side carries the
			// values the ERP fields are compared against.
			yzjUser.put("eid", eid);
			yzjUser.put("tid", eid);

			// Keys proReportMap, so all differences of one yzj user land in a single report.
			String openId = Utils.nullToEmpty(yzjUser.get("openId")).toString();
			if (this.isErrorUser(yzjUser, errorOpenIdAndPhoneSet)) {
				yzjIter.remove();
				continue;
			}

			boolean isExistsSameUser = false; // 金蝶中是否存在同一个人员的标识
			// The ERP list is scanned in full for each yzj user, so the cost grows with the
			// product of both list sizes; removing matched ERP users shortens later scans.
			for (Iterator<Map<String, Object>> erpIter = erpList.iterator(); erpIter.hasNext();) {
				Map<String, Object> erpUser = erpIter.next();
				// Superadmin and excluded ERP users are removed from the list, not just skipped,
				// so they never show up as users to disable.
				if (this.isSuperAdmin(erpUser)) { // 跳过超级管理员administrator，不是停用人员
					erpIter.remove();
					continue;
				}

				if (this.isErrorUser(erpUser, errorOpenIdAndPhoneSet)) { // 跳过云之家的异常人员，不是停用人员
					erpIter.remove();
					continue;
				}

				// isSameUser checks openId, then phone, then email; the first ERP user that
				// matches is taken.
				isExistsSameUser = this.isSameUser(yzjUser, erpUser);
				if (isExistsSameUser) {
					if (isCompareAll) {
						// Adds a copy of the ERP user to enableList or disableList when the
						// statuses differ; the returned flag is not needed here.
						this.isStatusDiff(yzjUser, erpUser, disableList, enableList);

						for (CompareRule cr : crUsers) {
							String erpField = cr.getDestFld();
							boolean isUserDiff = false;
							if ("eid".equals(erpField)) {

								// Compares the configured eid with the trimmed ERP value; for
								// example, eid "100" and ERP value " 100 " count as equal. A null
								// configured eid never gives a difference.
								isUserDiff = (eid != null && !eid.equals(String.valueOf(erpUser.get("eid")).trim()));
							} else if ("tid".equals(erpField)) {

								isUserDiff = (eid != null && !eid.equals(String.valueOf(erpUser.get("tid")).trim()));
							} else if ("number".equals(erpField)) {
								// isJobNoDiff may also write 0 into both maps when both job
								// numbers are blank.
								isUserDiff = this.isJobNoDiff(yzjUser, erpUser, updateNumberList);
							} else {
								isUserDiff = this.isUserDiff(yzjUser, erpUser, cr);
							}

							if (isUserDiff) {
								SyncReport report = proReportMap.get(openId);
								if (report == null) {
									report = this.genDiffProReport(yzjUser, erpUser);
								}
								this.addDiffProSyncReportEntry(report, yzjUser, erpUser, cr);
								proReportMap.put(openId, report);
							}
						}

						// Positions are compared only in full mode and only after the field rules,
						// so their entries join the same per-user report.
						this.createUserPositionReport(yzjUser, erpUser, proReportMap);
					} else { // 只比较openId
						for (CompareRule cr : crUsers) {
							String erpField = cr.getDestFld();
							// In openId mode only three destination fields pass; eid here goes
							// through the generic isUserDiff, which compares the stamped yzj eid
							// with the ERP value.
							if (!"eid".equals(erpField) && !"useropenid".equals(erpField) && !"fuid".equals(erpField)) {
								continue;
							}
							boolean isUserDiff = this.isUserDiff(yzjUser, erpUser, cr);
							if (isUserDiff) {
								SyncReport report = proReportMap.get(openId);
								if (report == null) {
									report = this.genDiffProReport(yzjUser, erpUser);
								}
								this.addDiffProSyncReportEntry(report, yzjUser, erpUser, cr);
								proReportMap.put(openId, report);
							}
						}
					}

					// Removing both sides is what keeps a matched user from also appearing in the
					// add or disable reports. The break means a yzj user is paired with at most
					// one ERP user.
					yzjIter.remove();
					erpIter.remove();

					break;
				}
			}
		}

		// The add, disable, enable and invalid-name reports are written only in full mode; the
		// per-user difference reports below are written in both modes.
		if (isCompareAll) {
			this.createInvalidNameReport(errorNameList); // 只有全量对比的时候，才生成人员姓名错误的同步报告
			this.saveAddNewReport(yzjList, errorOpenIdAndPhoneSet);
			// ERP users with no yzj match are merged into the status-based disable list;
			// saveDisableReport then drops those already disabled.
			disableList.addAll(erpList); // 金蝶人员中存在，但是云之家不存在
			this.saveDisableReport(disableList, errorOpenIdAndPhoneSet);
			this.saveEnableReport(enableList, errorOpenIdAndPhoneSet);
		}

		// 保存存在差异的人员同步数据
		this.saveDiffProReport(proReportMap);

	}

	/**
	 * 对比金蝶云与云之家缓存，查询金蝶云在云之家不存在的或云之家存在但缓存没有的，从云之家拉取信息，放入到yzjList中
	 * 
	 * @param yzjData
	 * @param erpData
	 */
	@SuppressWarnings("unchecked")
	private void findYzjCacheUser(Map<String, Object> yzjData, Map<String, Object> erpData) {

		// Fills gaps in the fetched yzj list. Every phone and openId of the fetched users goes
		// into existsUserSet. Then, for each ERP user: a repeated email or phone marks that user
		// as a duplicate, and their keys are excluded; an enabled user whose phone and openId are
		// both unknown on the yzj side is queued by phone and looked up through
		// IYzjUserService.getUsers in batches. Found users are appended to the yzj list. Nothing
		// happens when there are no ERP users.
		List<Map<String, Object>> yzjList = (List<Map<String, Object>>) yzjData.get("yzj_user");
		List<Map<String, Object>> erpList = (List<Map<String, Object>>) erpData.get("erp_user");
		if (Utils.isListEmpty(erpList)) {
			return;
		}
		int erpUserCount = erpList.size();

		Set<String> errorOpenIdAndPhoneSet = (Set<String>) yzjData.get(KEY_ERROR_OPENID_AND_PHONE_SET);
		if (errorOpenIdAndPhoneSet == null) {
			// Sized by the ERP user count because, at this point, ERP-side duplicates are the only
			// source of excluded keys.
			errorOpenIdAndPhoneSet = new HashSet<String>(erpUserCount);
		}
		yzjData.put(KEY_ERROR_OPENID_AND_PHONE_SET, errorOpenIdAndPhoneSet);

		List<YzjUserModel> notInYzjList = new ArrayList<YzjUserModel>(erpUserCount);

		List<Map<String, Object>> duplicatePhoneUserList = new ArrayList<Map<String, Object>>(erpUserCount);
		Map<String, Map<String, Object>> phoneMap = new HashMap<String, Map<String, Object>>(erpUserCount);

		List<Map<String, Object>> duplicateEmailUserList = new ArrayList<Map<String, Object>>(erpUserCount);
		Map<String, Map<String, Object>> emailMap = new HashMap<String, Map<String, Object>>(erpUserCount);
		// Each yzj user adds up to two keys, a phone and an openId, hence twice the list size.
		Set<String> existsUserSet = new HashSet<String>(yzjList.size() * 2);
		for (Map<String, Object> yzjUser : yzjList) {
			// A null phone or openId becomes an empty string, which is blank, so it is not added
			// to the set.
			String phone = Utils.nullToEmpty(yzjUser.get("phone")).toString();
			if (StringUtils.isNotBlank(phone)) {
				existsUserSet.add(phone);
			}

			String openId = Utils.nullToEmpty(yzjUser.get("openId")).toString();
			if (StringUtils.isNotBlank(openId)) {
				existsUserSet.add(openId);
			}
		}

		for (Map<String, Object> erpUser : erpList) {
			// ERP maps store the yzj openId under "useropenid", not "openId".
			String openId = Utils.nullToEmpty(erpUser.get("useropenid")).toString();

			String phone = "";
			Object phoneObj = erpUser.get("phone");
			if (StringUtils.isNotBlank(phoneObj)) {
				phone = phoneObj.toString();
			}

			Object emailObj = erpUser.get("email");
			// The email check comes before the phone check, and an email duplicate skips
			// everything after it, including the lookup.
			if (StringUtils.isNotBlank(emailObj)) {
				String email = emailObj.toString();
				Map<String, Object> emailUser = emailMap.get(email);
				if (emailUser != null) {
					if (duplicateEmailUserList.isEmpty()) {
						duplicateEmailUserList.add(emailUser);
					}
					duplicateEmailUserList.add(erpUser);

					emailMap.put(email, erpUser);

					errorOpenIdAndPhoneSet.add(email);
					if (StringUtils.isNotBlank(openId)) {
						errorOpenIdAndPhoneSet.add(openId);
					}
					continue;
				} else {
					emailMap.put(email, erpUser);
				}
			}

			// ERP users without a phone can only be flagged as email duplicates; they are never
			// queued for lookup, since the lookup works by phone.
			if (StringUtils.isBlank(phone)) {
				continue;
			}

			Map<String, Object> phoneUser = phoneMap.get(phone);
			if (phoneUser != null) {
				// Same rule as in initYzjData: the earlier holder is listed only for the first
				// clash; later clashes list just the current user.
				if (duplicatePhoneUserList.isEmpty()) {
					duplicatePhoneUserList.add(phoneUser);
				}
				duplicatePhoneUserList.add(erpUser);

				phoneMap.put(phone, erpUser);

				errorOpenIdAndPhoneSet.add(phone);
				if (StringUtils.isNotBlank(openId)) {
					errorOpenIdAndPhoneSet.add(openId);
				}
				continue;
			}

			phoneMap.put(phone, erpUser);

			String enable = String.valueOf(erpUser.get("enable"));
			// Disabled ERP users, with enable "0" or "false", are not looked up.
			if ("0".equals(enable) || Boolean.toString(false).equals(enable)) {
				continue;
			}

			// Queued only when the yzj side knows neither key; for example, an ERP user with phone
			// p1 and openId o1 is queued when neither p1 nor o1 was fetched.
			if (!existsUserSet.contains(phone) && !existsUserSet.contains(openId)) {

				YzjUserModel userModel = new YzjUserModel();
				userModel.setPhone(phone);
				notInYzjList.add(userModel);
				// A batch is sent once the queue exceeds 1000, that is at 1001 entries. Results
				// from these mid-loop batches are appended without the existsUserSet filter
				// applied to the final batch.
				if (notInYzjList.size() > 1000) {
					IYzjUserService userService = YzjServiceFactory.getUserService();
					List<Map<String, Object>> yzjNewUserList = userService.getUsers(0, notInYzjList);
					if (Utils.isListNotEmpty(yzjNewUserList)) {
						yzjList.addAll(yzjNewUserList);
					}
					notInYzjList.clear();
				}
			}

		}

		// Sends the remaining queued phones, which is fewer than 1001 or all of them when no batch
		// was sent mid-loop.
		if (!notInYzjList.isEmpty()) {
			// 从云之家拉取notInYzjList的人员信息，放入到yzjList中
			IYzjUserService userService = YzjServiceFactory.getUserService();
			List<Map<String, Object>> yzjNewUserList = userService.getUsers(0, notInYzjList);
			if (Utils.isListNotEmpty(yzjNewUserList)) {
				// Drops fetched users whose phone or openId is already in the yzj list, so they
				// are not added twice. String.valueOf turns missing values into "null" before the
				// lookup.
				yzjNewUserList.removeIf((yzjUser) -> {
					return existsUserSet.contains(String.valueOf(yzjUser.get("phone")))
							|| existsUserSet.contains(String.valueOf(yzjUser.get("openId")));
				});

				yzjList.addAll(yzjNewUserList);
			}

		}

		// These are ERP-side duplicates, so isYzj is false and the other message codes are used.
		// They stay in erpList, but their excluded keys make createReport skip them.
		if (!duplicatePhoneUserList.isEmpty()) {
			this.createDuplicatePhoneReport(duplicatePhoneUserList, false);
		}

		if (!duplicateEmailUserList.isEmpty()) {
			this.createDuplicateEmailReport(duplicateEmailUserList, false);
		}
	}

	/**
	 * 创建云之家中的员工姓名不合法的同步报告
	 * 
	 * @param yzjDataList
	 */
	private void createInvalidNameReport(List<Map<String, Object>> yzjDataList) {
		// Writes one status-3 report per user with a blank name or a name that spells null. Each
		// has a "manual" entry on property "name", with the name shown as the yzj value.
		if (Utils.isListEmpty(yzjDataList)) {
			return;
		}

		List<SyncReport> reportList = new ArrayList<SyncReport>(yzjDataList.size());

		String userId = RequestContext.get().getUserId();
		String curTime = Long.toString(Calendar.getInstance().getTimeInMillis());

		for (Map<String, Object> yzjMap : yzjDataList) {
			SyncReport report = new SyncReport();

			String userName = String.valueOf(yzjMap.get("name"));
			report.setTaskId(taskId);
			report.setStatus(3);
			report.setDataType(DifferenceType.USER.getKey());
			report.setSyncObject(userName);
			report.setYzjDataId(String.valueOf(yzjMap.get("openId")));
			report.setModifier(userId);
			report.setModifyTime(curTime);

			List<SyncReportEntry> entryList = report.getEntryList();
			SyncReportEntry reportEntry = new SyncReportEntry();

			reportEntry.setOperation("manual");
			reportEntry.setProperty("name");
			reportEntry.setYzjValue(userName);
			reportEntry.setNote(BaseMessage.getMessage("M00004"));

			entryList.add(reportEntry);
			reportList.add(report);
		}

		YzjSyncReport.add(reportList);
	}

	/**
	 * 是否为超级管理员
	 *
	 * @param erpUser
	 * @return
	 */
	private boolean isSuperAdmin(Map<String, Object> erpUser) {
		// Only the pair id 1 and name "administrator" counts. A blank id or name returns false; a
		// non-numeric id makes Long.parseLong throw NumberFormatException.
		Object id = erpUser.get("id");
		Object name = erpUser.get("name");
		if (StringUtils.isBlank(id) || StringUtils.isBlank(name)) {
			return false;
		}
		long userId = Long.parseLong(id.toString());
		if (1L == userId && "administrator".equals(name.toString())) {
			return true;
		}

		return false;
	}

	/**
	 * 是否为同一个人员
	 * 
	 * @param dtYzj
	 * @param dtErp
	 * @return
	 */
	private boolean isSameUser(Map<String, Object> dtYzj, Map<String, Object> dtErp) {
		// The checks run in order: openId against "useropenid", then phone, then email. Phone and
		// email count only when the yzj value is non-blank, and the ERP value is read through
		// String.valueOf.
		if (String.valueOf(dtYzj.get("openId")).equals(String.valueOf(dtErp.get("useropenid")))) {// openId相同
			return true;
		}

		Object yzjPhone = dtYzj.get("phone");
		if (StringUtils.isNotBlank(yzjPhone) && yzjPhone.toString().equals(String.valueOf(dtErp.get("phone")))) {
			return true;
		}

		Object yzjEmail = dtYzj.get("email");
		if (StringUtils.isNotBlank(yzjEmail) && yzjEmail.equals(String.valueOf(dtErp.get("email")))) {
			return true;
		}

		return false;
	}

	/**
	 * 判断是否有工号的差异
	 * 
	 * @param yzjUser
	 * @param erpUser
	 * @param updateNumberList
	 * @return
	 */
	private boolean isJobNoDiff(Map<String, Object> yzjUser, Map<String, Object> erpUser,
			List<String> updateNumberList) {
		// A blank yzj job number is never a difference. When both sides are blank, both maps get 0
		// and the yzj openId is recorded in updateNumberList. Otherwise trimmed strings are
		// compared; for example, " A01" and "A01" are equal.
		boolean isDiff = false;
		Object yzjObj = yzjUser.get("jobNo");
		Object erpObj = erpUser.get("number");

		if (StringUtils.isBlank(yzjObj)) {
			if (StringUtils.isBlank(erpObj)) {
				yzjUser.put("jobNo", 0);
				erpUser.put("number", 0);
				updateNumberList.add(String.valueOf(yzjUser.get("openId")));
			}
		} else {
			if (!yzjObj.toString().trim().equals(Utils.nullToEmpty(erpObj).toString().trim())) {
				isDiff = true;
			}
		}

		return isDiff;
	}

	/**
	 * Compares one rule's fields. A yzj value that is absent from the map is never reported as a
	 * difference. Birthday compares Date values: a yzj value that is not a Date counts as absent,
	 * and the ERP value is parsed from "yyyy-MM-dd" when needed. A blank yzj email is not a
	 * difference. For gender, yzj "0" against a blank ERP value is not a difference, but "1"
	 * against blank is. Everything else is compared as trimmed text, so "Li " equals "Li".
	 */
	private boolean isUserDiff(Map<String, Object> yzjUser, Map<String, Object> erpUser, CompareRule cr) {
		boolean isDiff = false;

		Object yzjObj = yzjUser.get(cr.getSrcFld());
		if (yzjObj == null) {
			return isDiff;
		}

		String field = cr.getSrcFld();
		Object erpObj = erpUser.get(cr.getDestFld());

		if ("birthday".equalsIgnoreCase(field)) {
			Date yzjBirthday = null;
			if (StringUtils.isNotBlank(yzjObj) && yzjObj instanceof Date) {
				yzjBirthday = (Date) yzjObj;
			}

			Date erpBirthday = null;
			if (StringUtils.isNotBlank(erpObj)) {
				if (erpObj instanceof Date) {
					erpBirthday = (Date) erpObj;
				} else {
					erpBirthday = Utils.strToDate(erpObj.toString(), "yyyy-MM-dd");
				}
			}

			// Four cases: both missing means no difference; exactly one present means a
			// difference; both present means compareTo decides.
			if (yzjBirthday == null && erpBirthday == null) {
				return isDiff;
			} else if (yzjBirthday != null && erpBirthday == null) {
				isDiff = true;
			} else if (yzjBirthday == null && erpBirthday != null) {
				isDiff = true;
			} else if (yzjBirthday.compareTo(erpBirthday) != 0) {
				isDiff = true;
			}
		} else if ("email".equals(field)) {
			if (StringUtils.isNotBlank(yzjObj) && !yzjObj.toString().trim().equals(Utils.nullToEmpty(erpObj).toString().trim())) {
				isDiff = true;
			}
		} else if ("gender".equals(field)) {
			String yzjGender = yzjObj.toString().trim();
			String erpGender = Utils.nullToEmpty(erpObj).toString().trim();
			if (!yzjGender.equals(erpGender)) {
				if ("0".equals(yzjGender) && StringUtils.isBlank(erpGender)) {
					return isDiff;
				}

				isDiff = true;
			}
		} else {
			if (!yzjObj.toString().trim().equals(Utils.nullToEmpty(erpObj).toString().trim())) {
				isDiff = true;
			}
		}

		return isDiff;
	}

	/**
	 * 判断人员状态是否存在差异
	 * 
	 * @param yzjUser
	 * @param erpUser
	 * @param disableList
	 * @param enableList
	 * @return true: 人员状态存在差异 false：人员状态没有差异
	 */
	private boolean isStatusDiff(Map<String, Object> yzjUser, Map<String, Object> erpUser,
			List<Map<String, Object>> disableList, List<Map<String, Object>> enableList) {
		// A blank yzj status gives no difference. Status "1" against any other ERP enable value
		// adds a copy of the ERP map, with the yzj openId added, to enableList. Any other yzj
		// status against an ERP enable that is not "0" adds a copy to disableList. The comparison
		// uses String.equals, so the values must be strings to match.
		boolean isDiff = false;
		Object yzjObj = yzjUser.get("status");
		if (StringUtils.isBlank(yzjObj)) {
			return isDiff;
		}

		Object erpObj = erpUser.get("enable");
		if ("1".equals(yzjObj)) {
			if (!yzjObj.equals(erpObj)) {
				// A shallow copy, so the "openId" added here does not touch the ERP map that the
				// matching loop still uses.
				Map<String, Object> curDataMap = new HashMap<String, Object>(erpUser);
				curDataMap.put("openId", yzjUser.get("openId"));

				enableList.add(curDataMap);
				isDiff = true;
			}
		} else {
			if (!"0".equals(erpObj)) {
				Map<String, Object> curDataMap = new HashMap<String, Object>(erpUser);

				disableList.add(curDataMap);
				isDiff = true;
			}
		}

		return isDiff;
	}

	/**
	 * Gathers main and part positions for both sides into new lists, then runs four passes in a
	 * fixed order. Each pass removes the pairs it matches, so the next pass sees only what is
	 * left. For example, yzj [D1/Manager, D2/Clerk] against ERP [D1/Manager, D3/Clerk]: pass one
	 * pairs D1/Manager, pass two finds no shared org, pass three pairs D2/Clerk with D3/Clerk as a
	 * change of department, and pass four has nothing left.
	 */
	private void createUserPositionReport(Map<String, Object> yzjUser, Map<String, Object> erpUser,
			Map<String, SyncReport> proReportMap) {
		// 汇总主岗和兼职的任职信息
		List<UserDeptPos> yzjJobList = new ArrayList<UserDeptPos>();
		// New lists, so the passes remove from these and not from the stored lists. The
		// UserDeptPos objects themselves are shared, and the passes change their operation,
		// property and note.
		List<UserDeptPos> erpJobList = new ArrayList<UserDeptPos>();

		List<UserDeptPos> yzjMainJobList = (List<UserDeptPos>) yzjUser.get(UserJobPropertyEnum.MAIN_JOB.getKey());
		if (!CollectionUtils.isEmpty(yzjMainJobList)) {
			yzjJobList.addAll(yzjMainJobList);
		}

		List<UserDeptPos> erpMainJobList = (List<UserDeptPos>) erpUser.get(UserJobPropertyEnum.MAIN_JOB.getKey());
		if (!CollectionUtils.isEmpty(erpMainJobList)) {
			erpJobList.addAll(erpMainJobList);
		}

		List<UserDeptPos> yzjPartJobList = (List<UserDeptPos>) yzjUser.get(UserJobPropertyEnum.PART_JOB.getKey());
		if (!CollectionUtils.isEmpty(yzjPartJobList)) {
			yzjJobList.addAll(yzjPartJobList);
		}

		List<UserDeptPos> erpPartJobList = (List<UserDeptPos>) erpUser.get(UserJobPropertyEnum.PART_JOB.getKey());
		if (!CollectionUtils.isEmpty(erpPartJobList)) {
			erpJobList.addAll(erpPartJobList);
		}

		// 比较相同的部门，判断负责人是否有差异
		this.compareSameJob(yzjUser, erpUser, yzjJobList, erpJobList, proReportMap);

		// 比较相同的部门，判断职位是否有差异
		this.compareSameJobOrg(yzjUser, erpUser, yzjJobList, erpJobList, proReportMap);

		// 比较相同的职位，判断部门是否有差异
		this.compareSameJobTitle(yzjUser, erpUser, yzjJobList, erpJobList, proReportMap);

		// 比较yzjJobList和erpJobList中剩余不相同的职位信息
		this.compareNotExistsJob(yzjUser, erpUser, yzjJobList, erpJobList, proReportMap);

	}

	/**
	 * 完全相同的部门(部门和职位都相同)，遍历判断负责人是否有差异
	 *
	 * @param yzjUser
	 * @param erpUser
	 * @param yzjJobList
	 * @param erpJobList
	 * @param proReportMap
	 */
	private void compareSameJob(Map<String, Object> yzjUser, Map<String, Object> erpUser, List<UserDeptPos> yzjJobList,
			List<UserDeptPos> erpJobList, Map<String, SyncReport> proReportMap) {
		// Pairs positions with the same trimmed org id and title, checks in-charge for each pair,
		// and removes both. The main job is added to yzjJobList first, so its superior check runs
		// while erpJobList still holds every ERP position.
		for (Iterator<UserDeptPos> yzjIter = yzjJobList.iterator(); yzjIter.hasNext();) {
			UserDeptPos yzjUdp = yzjIter.next();
			if (!yzjUdp.isPartJob()) {
				// 比较云之家的上级信息
				this.compareSuperior(yzjUser, erpUser, erpJobList, yzjUdp.getSuperiorList(), proReportMap);
			}

			String yzjOrgId = Utils.nullToEmpty(yzjUdp.getYzjOrgId()).toString().trim();
			String yzjPosition = Utils.nullToEmpty(yzjUdp.getJobTitle()).toString().trim();

			boolean isSame = false;
			for (Iterator<UserDeptPos> erpIter = erpJobList.iterator(); erpIter.hasNext();) {
				UserDeptPos erpUdp = erpIter.next();
				if (yzjOrgId.equals(Utils.nullToEmpty(erpUdp.getYzjOrgId()).toString().trim())
						&& yzjPosition.equals(Utils.nullToEmpty(erpUdp.getJobTitle()).toString().trim())) {
					isSame = true;

					// Removes the ERP side at once, so another yzj position cannot pair with it
					// again.
					erpIter.remove();

					// 判断是否存在负责人差异
					addChargeReport(yzjUser, erpUser, yzjUdp, erpUdp, proReportMap);

					break;
				}

			}

			if (isSame) {
				yzjIter.remove();
			}

		}

	}

	/**
	 * 比较云之家和金蝶人员的上级信息是否相同
	 * 
	 * @param erpJobList
	 * @param yzjSuperiorList
	 */
	private void compareSuperior(Map<String, Object> yzjUser, Map<String, Object> erpUser, List<UserDeptPos> erpJobList,
			List<Map<String, String>> yzjSuperiorList, Map<String, SyncReport> proReportMap) {
		// Skipped when the ERP user has no positions left. Superiors are gathered from all
		// remaining ERP positions and from the yzj main job. There is a difference when ERP has
		// none but yzj has some, when any ERP superior is missing on the yzj side, or when yzj has
		// more superiors than ERP while ERP has more jobs than superiors. For example, two ERP
		// jobs with [s1] against yzj [s1, s2] differ, but one ERP job with [s1] does not.
		if (erpJobList.isEmpty()) {
			return;
		}

		int jobCount = erpJobList.size();
		List<String> erpSuperiorOpenIds = new ArrayList<String>(jobCount);
		StringBuilder erpSuperiorNames = new StringBuilder();
		for (UserDeptPos dpt : erpJobList) {
			genSuperiorCompareInfo(dpt.getSuperiorList(), erpSuperiorOpenIds, erpSuperiorNames);
		}

		List<String> yzjSuperiorOpenIds = new ArrayList<String>(jobCount);
		StringBuilder yzjSuperiorNames = new StringBuilder();
		genSuperiorCompareInfo(yzjSuperiorList, yzjSuperiorOpenIds, yzjSuperiorNames);

		int erpSuperiorCount = erpSuperiorOpenIds.size();
		int yzjSuperiorCount = yzjSuperiorOpenIds.size();
		boolean isSuperiorDifference = false;
		if (erpSuperiorCount == 0) {
			if (yzjSuperiorCount > 0) {
				isSuperiorDifference = true;
			}
		} else {
			// After this, erpSuperiorOpenIds holds only the ERP superiors that yzj lacks.
			erpSuperiorOpenIds.removeAll(yzjSuperiorOpenIds);
			int erpSuperiorDiffCount = erpSuperiorOpenIds.size();
			if (erpSuperiorDiffCount > 0
					|| (yzjSuperiorCount > erpSuperiorCount && jobCount > erpSuperiorCount)) {
				isSuperiorDifference = true;
			}
		}

		if (isSuperiorDifference) {
			String yzjValue = StringUtils.substringBeforeLast(yzjSuperiorNames.toString(), SPLIT_CHINESE_COMMA);
			String erpValue = StringUtils.substringBeforeLast(erpSuperiorNames.toString(), SPLIT_CHINESE_COMMA);
			this.addSuperiorReport(yzjUser, erpUser, yzjValue, erpValue, proReportMap);
		}

	}

	/**
	 * Adds a superior only when both openId and name are non-blank, so superiors whose name could
	 * not be resolved are left out of both the comparison and the shown names. Each name is
	 * followed by the full-width comma.
	 */
	private void genSuperiorCompareInfo(List<Map<String, String>> superiorList, List<String> superiorOpenIds,
			StringBuilder superiorNames) {
		if (CollectionUtils.isEmpty(superiorList)) {
			return;
		}

		for (Map<String, String> superiorMap : superiorList) {
			for (Map.Entry<String, String> yzjEntry : superiorMap.entrySet()) {
				String openId = yzjEntry.getKey();
				String name = yzjEntry.getValue();

				if (StringUtils.isNotBlank(openId) && StringUtils.isNotBlank(name)) {
					superiorOpenIds.add(openId);
					superiorNames.append(name).append(SPLIT_CHINESE_COMMA);
				}
			}
		}

	}

	/**
	 * 相同的部门，遍历判断职位是否有差异
	 *
	 * @param yzjUser
	 * @param erpUser
	 * @param yzjJobList
	 * @param erpJobList
	 * @param proReportMap
	 */
	private void compareSameJobOrg(Map<String, Object> yzjUser, Map<String, Object> erpUser,
			List<UserDeptPos> yzjJobList, List<UserDeptPos> erpJobList, Map<String, SyncReport> proReportMap) {
		// Second pass: a yzj position pairs with the first remaining ERP position in the same org.
		// A different title adds an edit entry with the main or part position property. In-charge
		// is checked either way, and both positions are removed.
		for (Iterator<UserDeptPos> yzjIter = yzjJobList.iterator(); yzjIter.hasNext();) {
			UserDeptPos yzjUdp = yzjIter.next();
			String yzjOrgId = Utils.nullToEmpty(yzjUdp.getYzjOrgId()).toString().trim();
			String yzjPosition = Utils.nullToEmpty(yzjUdp.getJobTitle()).toString().trim();

			for (Iterator<UserDeptPos> erpIter = erpJobList.iterator(); erpIter.hasNext();) {
				UserDeptPos erpUdp = erpIter.next();
				if (!yzjOrgId.equals(Utils.nullToEmpty(erpUdp.getYzjOrgId()).toString().trim())) {
					continue;
				}

				if (!yzjPosition.equals(Utils.nullToEmpty(erpUdp.getJobTitle()).toString().trim())) {
					// The operation, note and property are set on the shared UserDeptPos before
					// addJobChangeReportEntry copies them into the entry.
					yzjUdp.setOperation("edit");
					yzjUdp.setNote(ResManager.loadKDString("变更职位。", "UserSyncReport_5", "bos-org-formplugin", new Object[0]));
					if (yzjUdp.isPartJob()) {
						yzjUdp.setProperty(UserJobPropertyEnum.PART_POSITION.getKey());// 兼职-职位
					} else {
						yzjUdp.setProperty(UserJobPropertyEnum.MAIN_POSITION.getKey());// 主岗-职位
					}

					this.addJobChangeReportEntry(yzjUser, erpUser, proReportMap, yzjUdp, erpUdp);
				}

				// May overwrite the operation, note and property set just above; the position
				// entry has already copied its own values.
				this.addChargeReport(yzjUser, erpUser, yzjUdp, erpUdp, proReportMap);

				yzjIter.remove();
				erpIter.remove();

				break;
			}
		}

	}

	/**
	 * 相同的职位，遍历判断部门是否有差异
	 *
	 * @param yzjUser
	 * @param erpUser
	 * @param yzjJobList
	 * @param erpJobList
	 * @param proReportMap
	 */
	private void compareSameJobTitle(Map<String, Object> yzjUser, Map<String, Object> erpUser,
			List<UserDeptPos> yzjJobList, List<UserDeptPos> erpJobList, Map<String, SyncReport> proReportMap) {
		// Third pass: a yzj position pairs with the first remaining ERP position whose title
		// matches. A blank yzj title matches any ERP position. A different org then adds an edit
		// entry with the main or part org property; in-charge is checked either way, and both
		// positions are removed.
		for (Iterator<UserDeptPos> yzjIter = yzjJobList.iterator(); yzjIter.hasNext();) {
			UserDeptPos yzjUdp = yzjIter.next();
			String yzjOrgId = Utils.nullToEmpty(yzjUdp.getYzjOrgId()).toString().trim();
			String yzjPosition = Utils.nullToEmpty(yzjUdp.getJobTitle()).toString().trim();
			for (Iterator<UserDeptPos> erpIter = erpJobList.iterator(); erpIter.hasNext();) {
				UserDeptPos erpUdp = erpIter.next();
				boolean isSame = true;
				if (StringUtils.isNotBlank(yzjPosition)
						&& !yzjPosition.equals(Utils.nullToEmpty(erpUdp.getJobTitle()).toString().trim())) {
					isSame = false;
				}

				if (!isSame) {
					continue;
				}

				if (!yzjOrgId.equals(Utils.nullToEmpty(erpUdp.getYzjOrgId()).toString().trim())) {
					yzjUdp.setOperation("edit");
					yzjUdp.setNote(ResManager.loadKDString("变更任职部门。", "UserSyncReport_6", "bos-org-formplugin", new Object[0]));
					if (yzjUdp.isPartJob()) {
						yzjUdp.setProperty(UserJobPropertyEnum.PART_ORG.getKey());// 兼职-部门
					} else {
						yzjUdp.setProperty(UserJobPropertyEnum.MAIN_ORG.getKey());// 主岗-部门
					}

					this.addJobChangeReportEntry(yzjUser, erpUser, proReportMap, yzjUdp, erpUdp);
				}

				this.addChargeReport(yzjUser, erpUser, yzjUdp, erpUdp, proReportMap);

				yzjIter.remove();
				erpIter.remove();

				break;
			}
		}

	}

	/**
	 * 比较yzjJobList和erpJobList中剩余不相同的职位信息
	 *
	 * @param yzjUser
	 * @param erpUser
	 * @param yzjJobList
	 * @param erpJobList
	 * @param proReportMap
	 */
	private void compareNotExistsJob(Map<String, Object> yzjUser, Map<String, Object> erpUser,
			List<UserDeptPos> yzjJobList, List<UserDeptPos> erpJobList, Map<String, SyncReport> proReportMap) {

		// Last pass. Remaining yzj positions with a blank org are ignored; a blank org name gives
		// a manual entry. Any other yzj position becomes an "add" entry and every remaining ERP
		// position becomes a "delete" entry, labelled as main or part job.
		for (UserDeptPos pos : yzjJobList) {
			if (StringUtils.isBlank(pos.getYzjOrgId())) {
				continue;
			}

			if (StringUtils.isBlank(pos.getOrgName())) {
				this.addJobOrgNotExistsReportEntry(yzjUser, erpUser, proReportMap, pos);
				continue;
			}

			if (pos.isPartJob()) {
				pos.setProperty(UserJobPropertyEnum.PART_JOB.getKey());// 兼职
			} else {
				pos.setProperty(UserJobPropertyEnum.MAIN_JOB.getKey());// 主岗
			}
			this.addJobNotExistsReportEntry(yzjUser, erpUser, proReportMap, pos, true);
		}

		for (UserDeptPos pos : erpJobList) {
			if (pos.isPartJob()) {
				pos.setProperty(UserJobPropertyEnum.PART_JOB.getKey());// 兼职
			} else {
				pos.setProperty(UserJobPropertyEnum.MAIN_JOB.getKey());// 主岗
			}
			this.addJobNotExistsReportEntry(yzjUser, erpUser, proReportMap, pos, false);
		}
	}

	/**
	 * Adds a manual entry for a position whose department name is unknown and sets the whole user
	 * report to status 3. The yzj value is built by genJobInfo.
	 */
	private void addJobOrgNotExistsReportEntry(Map<String, Object> yzjUser, Map<String, Object> erpUser,
			Map<String, SyncReport> proReportMap, UserDeptPos pos) {

		String openId = Utils.nullToEmpty(yzjUser.get("openId")).toString().trim();
		SyncReport report = proReportMap.get(openId);
		if (report == null) {
			report = this.genDiffProReport(yzjUser, erpUser);
			proReportMap.put(openId, report);
		}

		report.setStatus(3);
		List<SyncReportEntry> entryList = report.getEntryList();
		SyncReportEntry reportEntry = new SyncReportEntry();
		reportEntry.setOperation("manual");

		if (pos.isPartJob()) {
			reportEntry.setProperty(UserJobPropertyEnum.PART_JOB.getKey());
		} else {
			reportEntry.setProperty(UserJobPropertyEnum.MAIN_JOB.getKey());
		}
		reportEntry.setYzjValue(this.genJobInfo(pos));
		reportEntry.setNote(UserMessage.getMessage("M00048"));

		entryList.add(reportEntry);
	}

	/**
	 * Formats a position as org name, title and in-charge label separated by backslashes. A blank
	 * title is set to null, so it prints as "null"; for example, "Sales\null\" followed by the
	 * not-in-charge label.
	 */
	private String genJobInfo(UserDeptPos pos) {
		String isIncharge = pos.isInCharge() ? ResManager.loadKDString("负责人", "UserSyncReport_7", "bos-org-formplugin", new Object[0])
				: ResManager.loadKDString("非负责人", "UserSyncReport_8", "bos-org-formplugin", new Object[0]);

		String jobTitle = pos.getJobTitle();
		if (StringUtils.isBlank(jobTitle)) {
			jobTitle = null;
		}

		return pos.getOrgName() + "\\" + jobTitle + "\\" + isIncharge;
	}

	/**
	 * Adds an edit entry for the main-job superior, with the joined names of each side and an
	 * empty note; it creates the user's report if needed.
	 */
	private void addSuperiorReport(Map<String, Object> yzjUser, Map<String, Object> erpUser, String yzjValue,
			String erpValue, Map<String, SyncReport> proReportMap) {
		String openId = Utils.nullToEmpty(yzjUser.get("openId")).toString().trim();
		SyncReport report = proReportMap.get(openId);
		if (report == null) {
			report = this.genDiffProReport(yzjUser, erpUser);
			proReportMap.put(openId, report);
		}

		List<SyncReportEntry> entryList = report.getEntryList();
		SyncReportEntry reportEntry = new SyncReportEntry();

		reportEntry.setOperation("edit");
		reportEntry.setProperty(UserJobPropertyEnum.MAIN_SUPERIOR.getKey());
		reportEntry.setNote("");
		reportEntry.setYzjValue(yzjValue);
		reportEntry.setErpValue(erpValue);

		entryList.add(reportEntry);

	}

	/**
	 * 增加负责人差异报告
	 *
	 * @param yzjUser
	 * @param erpUser
	 * @param yzjUdp
	 * @param erpUdp
	 * @param proReportMap
	 */
	private void addChargeReport(Map<String, Object> yzjUser, Map<String, Object> erpUser, UserDeptPos yzjUdp,
			UserDeptPos erpUdp, Map<String, SyncReport> proReportMap) {
		// Acts only when the in-charge flags differ. The note says set or cancel depending on the
		// yzj flag, and the property is the part or main admin key.
		if (yzjUdp.isInCharge() != erpUdp.isInCharge()) {
			yzjUdp.setOperation("edit");
			yzjUdp.setNote(yzjUdp.isInCharge()
					? ResManager.loadKDString("设置负责人", "UserSyncReport_9", "bos-org-formplugin", new Object[0])
					: ResManager.loadKDString("取消负责人", "UserSyncReport_10", "bos-org-formplugin", new Object[0]));
			if (yzjUdp.isPartJob()) {
				yzjUdp.setProperty(UserJobPropertyEnum.PART_ADMIN.getKey());// 兼职-负责人
			} else {
				yzjUdp.setProperty(UserJobPropertyEnum.MAIN_ADMIN.getKey());// 主岗-负责人
			}

			this.addJobChangeReportEntry(yzjUser, erpUser, proReportMap, yzjUdp, erpUdp);
		}
	}

	/**
	 * Copies the operation, property and note from yzjPos as they are at call time, so callers
	 * must set them first. Both sides are shown through genJobInfo.
	 */
	private void addJobChangeReportEntry(Map<String, Object> yzjUser, Map<String, Object> erpUser,
			Map<String, SyncReport> proReportMap, UserDeptPos yzjPos, UserDeptPos erpPos) {
		String openId = Utils.nullToEmpty(yzjUser.get("openId")).toString().trim();
		SyncReport report = proReportMap.get(openId);
		if (report == null) {
			report = this.genDiffProReport(yzjUser, erpUser);
			proReportMap.put(openId, report);
		}

		List<SyncReportEntry> entryList = report.getEntryList();
		SyncReportEntry reportEntry = new SyncReportEntry();

		reportEntry.setOperation(yzjPos.getOperation());
		reportEntry.setProperty(yzjPos.getProperty());
		reportEntry.setNote(yzjPos.getNote());
		reportEntry.setYzjValue(this.genJobInfo(yzjPos));
		reportEntry.setErpValue(this.genJobInfo(erpPos));

		entryList.add(reportEntry);
	}

	/**
	 * Sets the whole report to status 0 on every call, which replaces a status 3 set earlier for
	 * the same user by addJobOrgNotExistsReportEntry. isAddNew chooses between an "add" with the
	 * yzj value and a "delete" with the ERP value.
	 */
	private void addJobNotExistsReportEntry(Map<String, Object> yzjUser, Map<String, Object> erpUser,
			Map<String, SyncReport> proReportMap, UserDeptPos pos, boolean isAddNew) {
		String openId = Utils.nullToEmpty(yzjUser.get("openId")).toString().trim();
		SyncReport report = proReportMap.get(openId);
		if (report == null) {
			report = this.genDiffProReport(yzjUser, erpUser);
			proReportMap.put(openId, report);
		}
		report.setStatus(0);

		List<SyncReportEntry> entryList = report.getEntryList();
		SyncReportEntry reportEntry = new SyncReportEntry();
		reportEntry.setProperty(pos.getProperty());

		String jobInfo = this.genJobInfo(pos);
		if (isAddNew) {
			reportEntry.setOperation("add");
			reportEntry.setYzjValue(jobInfo);
		} else {
			reportEntry.setOperation("delete");
			reportEntry.setErpValue(jobInfo);
		}

		reportEntry.setNote(pos.getNote());

		entryList.add(reportEntry);
	}

	/**
	 * 创建待新增的用户Report
	 *
	 * @param notInErpList
	 */
	private void saveAddNewReport(List<Map<String, Object>> notInErpList, Set<String> errorOpenIdAndPhoneSet) {
		// Builds one "add" report per yzj user left unmatched, showing the phone as the yzj value.
		// The excluded set is checked by phone, then email, then openId, and the first hit gives
		// status 3 with a note naming that key; otherwise the status is 0. openId and name must be
		// non-null, because toString is called on them.
		List<SyncReport> reportList = new ArrayList<SyncReport>(notInErpList.size());
		for (Map<String, Object> yzjMap : notInErpList) {
			String phone = String.valueOf(yzjMap.get("phone"));
			String email = String.valueOf(yzjMap.get("email"));
			String openId = yzjMap.get("openId").toString();

			SyncReport report = new SyncReport();

			String userName = yzjMap.get("name").toString();
			report.setTaskId(taskId);
			report.setDataType(DifferenceType.USER.getKey());
			report.setSyncObject(userName);
			report.setYzjDataId(openId);

			List<SyncReportEntry> entryList = report.getEntryList();
			SyncReportEntry reportEntry = new SyncReportEntry();
			entryList.add(reportEntry);

			reportEntry.setOperation("add");
			reportEntry.setYzjValue(phone);

			if (errorOpenIdAndPhoneSet.contains(phone)) {
				report.setStatus(3);
				reportEntry.setNote(phone + ResManager.loadKDString("：该手机号的人员存在异常信息，不允许同步更新", "UserSyncReport_11",
						"bos-org-formplugin", new Object[0]));
			} else if (errorOpenIdAndPhoneSet.contains(email)) {
				report.setStatus(3);
				reportEntry.setNote(email + ResManager.loadKDString("：该邮箱的人员存在异常信息，不允许同步更新", "UserSyncReport_12",
						"bos-org-formplugin", new Object[0]));
			} else if (errorOpenIdAndPhoneSet.contains(openId)) {
				report.setStatus(3);
				reportEntry.setNote(openId + ResManager.loadKDString("：该openId的人员存在异常信息，不允许同步更新", "UserSyncReport_13",
						"bos-org-formplugin", new Object[0]));
			} else {
				report.setStatus(0);
			}
			
			reportList.add(report);
		}

		YzjSyncReport.add(reportList);
	}

	/**
	 * 创建待停用的用户Report
	 *
	 * @param erpList
	 */
	private void saveDisableReport(List<Map<String, Object>> erpList, Set<String> errorOpenIdAndPhoneSet) {
		// Builds a "disable" report for each ERP user that is not already disabled and not
		// excluded, except users with no phone created within the last hour. For example, at 10:30
		// the cutoff is 09:30, so a phoneless user created at 09:45 is skipped. When the number of
		// reports reaches the configured limit, auto sync is turned off on yzjConfig, but the
		// reports are still written.
		if (Utils.isListEmpty(erpList)) {
			return;
		}

		int count = erpList.size();
		List<SyncReport> reportList = new ArrayList<SyncReport>(count);

		int newDisableCount = 0;
		Calendar cal = Calendar.getInstance();
		// Subtracts an hour through the lenient Calendar; at 00:20, setting the hour to -1 gives
		// 23:20 on the previous day.
		cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY) - 1);
		Date currentDate = cal.getTime();
		for (Map<String, Object> erpMap : erpList) {
			Object enable = erpMap.get("enable");
			if (enable != null && "0".equals(enable.toString())) {
				continue;
			}

			if (this.isErrorUser(erpMap, errorOpenIdAndPhoneSet)) {
				continue;
			}

			String phone = Utils.nullToEmpty(erpMap.get("phone")).toString();
			Object createTime = erpMap.get("createtime");
			// A non-null createtime must be a Date, because it is cast directly.
			if (StringUtils.isBlank(phone) && createTime != null && currentDate.before((Date) createTime)) {
				// 没有手机号且创建时间在1个小时内的，可能是正在创建的用户
				continue;
			}

			newDisableCount++;
			reportList.add(this.genEnableReport(erpMap, "disable"));

		}

		if (newDisableCount >= yzjConfig.getUserDisableLimit()) {
			// 停用人员数量达到上限时关闭自动同步，避免误停用
			yzjConfig.setAutoSync(false);
		}

		YzjSyncReport.add(reportList);

	}

	/**
	 * 是否是错误数据，openId、phone或email在errorKeySet中存在表示错误数据
	 * 
	 * @param dataMap
	 * @param errorKeySet
	 * @return
	 */
	private boolean isErrorUser(Map<String, Object> dataMap, Set<String> errorKeySet) {
		// Reads the keys "openId", "phone" and "email" and returns true if any of them is in the
		// set. Missing values are looked up as the text "null".
		String openId = String.valueOf(dataMap.get("openId"));
		String phone = String.valueOf(dataMap.get("phone"));
		String email = String.valueOf(dataMap.get("email"));
		if (errorKeySet.contains(openId) || errorKeySet.contains(phone) || errorKeySet.contains(email)) {
			return true;
		}

		return false;
	}

	/**
	 * 创建待启用的用户Report
	 *
	 * @param erpList
	 */
	private void saveEnableReport(List<Map<String, Object>> erpList, Set<String> errorOpenIdAndPhoneSet) {
		// Builds an "enable" report for each collected user whose ERP enable is not already "1"
		// and who is not excluded.
		if (Utils.isListEmpty(erpList)) {
			return;
		}

		List<SyncReport> reportList = new ArrayList<SyncReport>(erpList.size());
		for (Map<String, Object> erpMap : erpList) {
			Object enable = erpMap.get("enable");
			if (enable != null && "1".equals(enable.toString())) {
				continue;
			}

			if (this.isErrorUser(erpMap, errorOpenIdAndPhoneSet)) {
				continue;
			}

			reportList.add(this.genEnableReport(erpMap, "enable"));

		}

		YzjSyncReport.add(reportList);

	}

	/**
	 * 生成待启用或停用用户的Report
	 *
	 * @param erpMap
	 * @param operation
	 */
	private SyncReport genEnableReport(Map<String, Object> erpMap, String operation) {
		// Builds one report with a single enable or disable entry and the ERP id. A disable for a
		// map with a blank "openId" gets status 3 and a note instead of a yzj id. The phone is
		// shown as the yzj value when enabling and as the ERP value when disabling. No modifier or
		// time is set here.
		SyncReport report = new SyncReport();

		List<SyncReportEntry> entryList = report.getEntryList();
		SyncReportEntry reportEntry = new SyncReportEntry();

		report.setDataType(DifferenceType.USER.getKey());
		report.setSyncObject(String.valueOf(erpMap.get("name")));

		if ("disable".equals(operation) && StringUtils.isBlank(erpMap.get("openId"))) {
			report.setStatus(3);
			reportEntry.setNote(UserMessage.getMessage("M00049"));
		} else {
			report.setStatus(0);
			report.setYzjDataId(String.valueOf(erpMap.get("openId")));
		}

		report.setErpDataId(String.valueOf(erpMap.get("id")));
		report.setTaskId(taskId);

		reportEntry.setOperation(operation);
		if ("enable".equals(operation)) {
			reportEntry.setYzjValue(String.valueOf(erpMap.get("phone")));
		} else {
			reportEntry.setErpValue(String.valueOf(erpMap.get("phone")));
		}

		entryList.add(reportEntry);

		return report;
	}


	/**
	 * Starts a per-user difference report with status 0, the yzj name and openId, and the ERP id.
	 * The callers add the entries.
	 */
	private SyncReport genDiffProReport(Map<String, Object> dtYzj, Map<String, Object> dtErp) {
		SyncReport report = new SyncReport();
		report.setDataType(DifferenceType.USER.getKey());
		report.setSyncObject(String.valueOf(dtYzj.get("name")));
		report.setYzjDataId(String.valueOf(dtYzj.get("openId")));

		String userId = String.valueOf(dtErp.get("id"));
		report.setErpDataId(userId);
		report.setTaskId(taskId);
		report.setStatus(0);

		return report;
	}

	/**
	 * 保存存在差异的人员同步数据
	 *
	 * @param proReportMap
	 */
	private void saveDiffProReport(Map<String, SyncReport> proReportMap) {
		// Writes one report per yzj openId; the order follows HashMap iteration.
		List<SyncReport> reportList = new ArrayList<SyncReport>(proReportMap.size());
		for (Map.Entry<String, SyncReport> reportSet : proReportMap.entrySet()) {
			reportList.add(reportSet.getValue());
		}

		YzjSyncReport.add(reportList);
	}

	/**
	 * The entry is named by the ERP field. Both values are formatted with
	 * UserSyncUtils.getDiffProShowValue using the yzj field name, and the ERP value is left out
	 * when it is blank.
	 */
	private void addDiffProSyncReportEntry(SyncReport report, Map<String, Object> dtYzj, Map<String, Object> dtErp,
			CompareRule cr) {
		String srcField = cr.getSrcFld();
		String destField = cr.getDestFld();
		Object yzjValue = dtYzj.get(srcField);

		List<SyncReportEntry> entryList = report.getEntryList();
		SyncReportEntry reportEntry = new SyncReportEntry();

		reportEntry.setOperation("edit");
		reportEntry.setProperty(destField);

		String yzjShowValue = UserSyncUtils.getDiffProShowValue(srcField, yzjValue);
		reportEntry.setYzjValue(yzjShowValue);

		Object erpValue = dtErp.get(destField);
		if (StringUtils.isNotBlank(erpValue)) {
			reportEntry.setErpValue(UserSyncUtils.getDiffProShowValue(srcField, erpValue));
		}

		entryList.add(reportEntry);
	}

	/**
	 * 生成姓名为"administrator"的云之家人员的错误报告
	 * 
	 * @param userList
	 */
	private void createSuperadminNameReport(List<Map<String, Object>> userList) {
		// The name label is passed as the argument of message M00050, and the name is shown as the
		// yzj value.
		this.createErrorUserReport(userList, "name",
				UserMessage.getMessage("M00050", new Object[] {
						ResManager.loadKDString("姓名", "UserSyncReport_14", "bos-org-formplugin", new Object[0]) }));
	}

	/**
	 * 生成手机号和邮箱为空的云之家人员数据的错误报告
	 * 
	 * @param discardList
	 */
	private void createDiscardReport(List<Map<String, Object>> discardList) {
		// Discarded users have neither phone nor email; the entry is named "phone", and its value
		// prints as "null" when the phone is absent.
		this.createErrorUserReport(discardList, "phone", UserMessage.getMessage("M00051"));
	}

	/**
	 * 生成手机号重复的人员数据的错误报告
	 * 
	 * @param duplicatePhoneList
	 */
	private void createDuplicatePhoneReport(List<Map<String, Object>> duplicatePhoneList, boolean isYzj) {
		// isYzj picks the message code for yzj-side duplicates or for ERP-side duplicates; both
		// report the "phone" property.
		String errorMsg = "";
		if (isYzj) {
			errorMsg = UserMessage.getMessage("M00053");
		} else {
			errorMsg = UserMessage.getMessage("M00052");
		}

		this.createErrorUserReport(duplicatePhoneList, "phone", errorMsg);
	}

	/**
	 * 生成邮箱重复的人员数据的错误报告
	 * 
	 * @param duplicateEmailList
	 */
	private void createDuplicateEmailReport(List<Map<String, Object>> duplicateEmailList, boolean isYzj) {
		// Same as the phone variant, for the "email" property.
		String errorMsg = "";
		if (isYzj) {
			errorMsg = UserMessage.getMessage("M00055");
		} else {
			errorMsg = UserMessage.getMessage("M00054");
		}

		this.createErrorUserReport(duplicateEmailList, "email", errorMsg);
	}

	/**
	 * Shared builder for status-3 manual reports, one per user, showing the named property through
	 * String.valueOf. The ERP id is filled only when the map has a non-blank "id", which ERP
	 * duplicate maps do.
	 */
	private void createErrorUserReport(List<Map<String, Object>> userList, String yzjPropertyName, String errorMsg) {
		if (userList.isEmpty()) {
			return;
		}

		List<SyncReport> reportList = new ArrayList<SyncReport>(userList.size());

		String userId = RequestContext.get().getUserId();
		String curTime = Long.toString(Calendar.getInstance().getTimeInMillis());
		for (Map<String, Object> yzjMap : userList) {

			String propertyValue = String.valueOf(yzjMap.get(yzjPropertyName));

			SyncReport report = new SyncReport();

			String userName = String.valueOf(yzjMap.get("name"));
			report.setTaskId(taskId);
			report.setStatus(3);
			report.setDataType(DifferenceType.USER.getKey());
			report.setSyncObject(userName);
			report.setYzjDataId(String.valueOf(yzjMap.get("openId")));

			Object erpId = yzjMap.get("id");// 云之家人员数据中没有id
			if (StringUtils.isNotBlank(erpId)) {
				report.setErpDataId(erpId.toString());
			}

			report.setModifier(userId);
			report.setModifyTime(curTime);

			List<SyncReportEntry> entryList = report.getEntryList();
			SyncReportEntry reportEntry = new SyncReportEntry();

			reportEntry.setOperation("manual");
			reportEntry.setProperty(yzjPropertyName);
			reportEntry.setYzjValue(propertyValue);
			reportEntry.setNote(errorMsg);

			entryList.add(reportEntry);
			reportList.add(report);
		}

		YzjSyncReport.add(reportList);
	}

}
