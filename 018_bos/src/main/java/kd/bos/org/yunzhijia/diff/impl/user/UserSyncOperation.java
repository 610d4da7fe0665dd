/*
 * Applies one sync task's pending user differences to bos_user records. The differences come from
 * bos_yzj_syncreport entries, and the source values come from staged bos_yzj_user copies. sync and
 * syncByReportId pass report ids in batches of 500 to batchSyncByReportId. That method sorts each
 * report entry into add, enable, disable, update, position or icon work, honouring the configured
 * ignore lists. Inside one transaction it then saves report statuses and runs add, disable,
 * enable, update and saveUserIcon in that order. yzjOrgIds is filled by add and getYzjUserMap and
 * resolved by getOrgIdMap into orgIdMap and structureIdMap, which updatePosition and add read.
 * Per-user failures are written back to the report entries by updateReportStatus.
 */
package kd.bos.org.yunzhijia.diff.impl.user;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.utils.BaseBatchHandler;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.msg.UserMessage;
import kd.bos.base.utils.user.UserUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.history.UserHistoryUtils;
import kd.bos.org.manager.CacheManager;
import kd.bos.org.model.PictureFileItem;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.org.utils.Utils;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncCache;
import kd.bos.org.yunzhijia.model.CompareRule;
import kd.bos.org.yunzhijia.model.SyncContextParam;
import kd.bos.org.yunzhijia.model.UserCompareRuleSingleton;
import kd.bos.org.yunzhijia.model.UserJobPropertyEnum;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.model.YzjConfig;

/**
 * Holds per-task state for one sync run. orgIdMap and structureIdMap are only ever added to, so
 * org mappings resolved in one batch stay available to later batches of the same instance.
 */
public class UserSyncOperation {

	private static final Log log = LogFactory.getLog(UserSyncOperation.class);

	/**
	 * Every report, staged-user and backup query is limited to this task id.
	 */
	private long taskId;
	/**
	 * The constructor overwrites this default with the request user. The value is stamped as
	 * modifier by enable, update and the icon pages.
	 */
	private String userId = "100";
	/**
	 * Set once at construction and used as the modify or disable time in enable, update and the
	 * icon pages. Report rows get a separate per-batch time.
	 */
	private Date exeTime = null;
	/**
	 * Yzj org ids waiting to be resolved. getOrgIdMap consumes this set and clears it.
	 */
	private Set<String> yzjOrgIds;
	/**
	 * Maps a yzj org id to the org id stored in a post row's dpt field.
	 */
	private Map<String, Long> orgIdMap;
	/**
	 * Maps a yzj org id to the bos_org_structure id stored in a post row's orgstructure field.
	 */
	private Map<String, Long> structureIdMap;
	/**
	 * Null until batchSyncByReportId loads it. update, updatePosition and saveUserIcon read it, so
	 * they must only run after that load.
	 */
	private YzjConfig yzjConfig;

	public UserSyncOperation(SyncContextParam contextParam) {
		taskId = contextParam.getTaskId();
		userId = RequestContext.get().getUserId();
		exeTime = new Date();
		yzjOrgIds = new HashSet<>();
		orgIdMap = new HashMap<>();
		structureIdMap = new HashMap<>();

	}

	/**
	 * 数据同步操作
	 */
	public boolean sync() {

		// Selects this task's user reports whose status is still "0". Each batch moves a processed
		// report to 1, 3 or 4, so a second run skips it.
		QFilter taskFilter = new QFilter("task", "=", taskId);
		QFilter typeFilter = new QFilter("datatype", "=", "user");
		QFilter statusFilter = new QFilter("status", "=", Integer.toString(0));

		QFilter[] filters = { taskFilter, typeFilter, statusFilter };

		// Only the id is needed here; the full report rows are loaded per batch.
		Map<Object, DynamicObject> reportObjMap = BusinessDataServiceHelper.loadFromCache("bos_yzj_syncreport",
				"id", filters);
		if (CollectionUtils.isEmpty(reportObjMap)) {
			log.debug("无同步数据");
			return true;
		}

		List<Long> reportIds = new ArrayList<>(reportObjMap.size());
		for (DynamicObject report : reportObjMap.values()) {
			reportIds.add(report.getLong("id"));
		}
		// The order of the ids follows the cache map's value order.
		return syncByReportId(reportIds);
	}

	/**
	 * Returns true when there is nothing to do and also after the batches run, unless an exception
	 * escapes a batch. The ids are filtered again by task, type and status inside each batch, so
	 * foreign or finished ids are dropped there.
	 */
	public boolean syncByReportId(List<Long> reportIds) {
		if (Utils.isListEmpty(reportIds)) {
			log.debug("无同步数据");
			return true;
		}

		// 写入当前执行步骤
		YzjSyncCache.updateTaskProgress(ResManager.loadKDString("正在更新人员信息到当前系统，请稍等...",
				"UserSyncOperation_0", "bos-org-formplugin", new Object[0]));

		// Hands the ids to BaseBatchHandler with a size of 500, and each group is processed by
		// batchSyncByReportId in its own transaction.
		BaseBatchHandler.handle(reportIds, 500, list -> batchSyncByReportId(list));
		return true;
	}

	private boolean batchSyncByReportId(List<Long> reportIds) {

		if (Utils.isListEmpty(reportIds)) {
			return true;
		}

		String selectFields = "id,yzjdataid,erpdataid,yzjvalue,erpvalue,status,modifier,modifytime"
				+ ",entryentity.operation,entryentity.property,entryentity.description";

		QFilter idFilter = new QFilter("id", "in", reportIds);
		QFilter taskFilter = new QFilter("task", "=", taskId);
		QFilter typeFilter = new QFilter("datatype", "=", "user");

		// Rechecking status "0" keeps a report that another batch or run has already handled from
		// being applied twice.
		QFilter statusFilter = new QFilter("status", "=", Integer.toString(0));

		QFilter[] filters = { idFilter, taskFilter, typeFilter, statusFilter };

		DynamicObject[] reportArr = BusinessDataServiceHelper.load("bos_yzj_syncreport", selectFields,
				filters);

		if (reportArr == null || reportArr.length == 0) {
			log.debug("无同步数据");
			return true;
		}

		// addList and updateList hold yzj open ids, while disableList and enableList hold ERP user
		// ids taken from erpdataid.
		List<String> addList = new ArrayList<>();
		List<Long> disableList = new ArrayList<>();
		List<Long> enableList = new ArrayList<>();
		// 记录所有存在修改的属性、岗位数据，主要用于保存“修改人”、“修改时间”
		List<String> updateList = new ArrayList<>();
		// 记录存在差异的属性名
		List<String> updateProNameList = new ArrayList<>();
		// 记录存在差异的头像，主要用于处理 文件服务器 上的头像信息
		List<String> updateIconList = new ArrayList<>();

		// 记录存在差异的岗位，主要用于处理（上下级） 的相关问题
		List<String> postList = new ArrayList<>();

		// 报表中对应的人员ID，用于备份
		List<Long> userIds = new ArrayList<>();

		// These locals shadow the fields. They stamp only the report rows of this batch.
		String exeUserId = RequestContext.get().getUserId();
		Date exeTime = new Date();

		// Loaded into the field because the later steps in the transaction read yzjConfig rather
		// than these locals.
		yzjConfig = YzjConfigServiceHelper.getConfig();
		List<String> userIgnoreOperations = yzjConfig.getUserIgnoreOperations();
		List<String> userIgnoreProperties = yzjConfig.getUserIgnoreProperties();
		// Computed once per batch from the ignore-property list and reused for every add and
		// delete entry below.
		boolean ignoreMainJob = userIgnoreProperties.contains(UserJobPropertyEnum.MAIN_JOB.getKey());
		boolean ignorePartJob = userIgnoreProperties.contains(UserJobPropertyEnum.PART_JOB.getKey());

		for (DynamicObject report : reportArr) {

			DynamicObjectCollection entryentityCol = report.getDynamicObjectCollection("entryentity");
			if (entryentityCol == null) {
				continue;
			}
			String openId = report.getString("yzjdataid");
			// This local shadows the field. It stays 0 when the report has no erpdataid, and that
			// 0 is what enable or disable entries then receive.
			long userId = 0;
			String erpDataId = report.getString("erpdataid");
			if (StringUtils.isNotBlank(erpDataId)) {
				userId = Long.parseLong(erpDataId);
				userIds.add(userId);
			}

			// isProDiff marks a user for update even when only job rows changed. doSync decides
			// the report status below.
			boolean isProDiff = false;
			boolean doSync = false;

			for (DynamicObject entryObj : entryentityCol) {

				String operation = entryObj.getString("operation");

				String property = entryObj.getString("property");

				// Matching a String switch on null throws NullPointerException, so every entry
				// needs a non-null operation.
				switch (operation) {
				// An add whose property is the main-job or part-job key adds a post to an existing
				// user. Any other add creates a new user from the staged copy.
				case "add":

					boolean isMainJob = UserJobPropertyEnum.MAIN_JOB.getKey().equals(property);
					boolean isPartJob = UserJobPropertyEnum.PART_JOB.getKey().equals(property);

					if (!isMainJob && !isPartJob) {

						// 忽略
						if (userIgnoreOperations.contains("add")) {

							// 更新状态为忽略
							entryObj.set("description", UserMessage.getMessage("M00039"));

						} else {
							addList.add(openId);
							doSync = true;
						}

					} else {

						if (isMainJob && userIgnoreProperties.contains(UserJobPropertyEnum.MAIN_JOB.getKey())) {
							// 更新状态为忽略
							entryObj.set("description", UserMessage.getMessage("M00044"));
							// This continue moves on to the next entry, leaving the ignored entry
							// with only its description set.
							continue;
						}

						if (isPartJob && userIgnoreProperties.contains(UserJobPropertyEnum.PART_JOB.getKey())) {
							// 更新状态为忽略
							entryObj.set("description", UserMessage.getMessage("M00045"));
							continue;
						}

						// A job addition is applied through update, and postList tells update to
						// rebuild that user's posts.
						postList.add(openId);
						updateList.add(openId);
						doSync = true;

					}

					break;
				// Enable and disable work on the ERP id from erpdataid, not on the open id.
				case "enable":
					if (userIgnoreOperations.contains("enable")) {

						// 更新状态为忽略
						entryObj.set("description", UserMessage.getMessage("M00042"));

					} else {
						enableList.add(userId);
						doSync = true;
					}
					break;
				case "disable":
					if (userIgnoreOperations.contains("disable")) {

						// 更新状态为忽略
						entryObj.set("description", UserMessage.getMessage("M00041"));

					} else {
						disableList.add(userId);
						doSync = true;
					}
					break;
				// A delete on anything other than a job property is left without a description and
				// does not set doSync.
				case "delete":

					if (!UserJobPropertyEnum.MAIN_JOB.getKey().equals(property)
							&& !UserJobPropertyEnum.PART_JOB.getKey().equals(property)) {
						break;
					}

					if (ignoreMainJob && UserJobPropertyEnum.MAIN_JOB.getKey().equals(property)) {
						// 更新状态为忽略
						entryObj.set("description", UserMessage.getMessage("M00044"));
						continue;
					}

					if (ignorePartJob && UserJobPropertyEnum.PART_JOB.getKey().equals(property)) {
						// 更新状态为忽略
						entryObj.set("description", UserMessage.getMessage("M00045"));
						continue;
					}

					postList.add(openId);
					updateList.add(openId);

					doSync = true;

					break;
				// Any operation not listed above is handled as an edit.
				case "edit":
				default:

					if (userIgnoreOperations.contains("edit")) {

						// 更新状态为忽略
						entryObj.set("description", UserMessage.getMessage("M00040"));

					} else if (userIgnoreProperties.contains(property)) {

						// 更新状态为忽略
						entryObj.set("description", UserMessage.getMessage("M00043"));

					} else {

						boolean isUpdatePosition = false;

						// A property equal to any job-enum key is a position change and goes to
						// postList instead of the property-name list.
						for (UserJobPropertyEnum jobPro : UserJobPropertyEnum.values()) {
							if (jobPro.getKey().equals(property)) {
								isUpdatePosition = true;

								// When the main or part job kind is ignored, a job property
								// starting with "main_" or "part_" respectively is marked ignored
								// rather than synced.
								if ((ignoreMainJob && property.startsWith("main_"))
										|| (ignorePartJob && property.startsWith("part_"))) {
									// 更新状态为忽略
									entryObj.set("description",
											UserMessage.getMessage("M00043"));
								} else {
									postList.add(openId);
									doSync = true;
								}
								break;
							}
						}

						// Ordinary property names are collected across the whole batch, so update
						// copies the union of these names onto every updated user.
						if (!isUpdatePosition) {
							updateProNameList.add(property);
							doSync = true;
						}

						// A picture difference is also in updateProNameList, so update copies the
						// new picture path before saveUserIcon uploads it.
						if ("picturefield".equals(property)) {
							updateIconList.add(openId);
						}

						// This is set for every edit entry not ignored above, including job
						// properties skipped by the prefix check, so such a user still passes
						// through update.
						isProDiff = true;
					}
					break;
				}
			}

			if (isProDiff) {
				updateList.add(openId);
			}

			// 修改同步报表状态
			if (doSync) {
				// Status 1 means at least one entry was acted on. Status 4 means every entry was
				// ignored or had nothing to do.
				report.set("status", 1);
			} else {
				report.set("status", 4);
			}
			report.set("modifier", exeUserId);
			report.set("modifytime", exeTime);

		}

		// 重新获取管理后台配置项
		yzjConfig = YzjConfigServiceHelper.getConfig();

		// All writes of a batch share one transaction. Any exception marks it for rollback and is
		// rethrown as a KDBizException carrying the original message.
		try (TXHandle h = TX.required()) {
			try {

				// Report statuses are saved inside the transaction, so a rollback returns them to
				// "0" and the next run retries them.
				SaveServiceHelper.save(reportArr);

				add(addList);

				// Disable runs before enable, so an id present in both lists ends enabled,
				// although its fuid and open id have already been cleared by the disable.
				enable(disableList, false);

				enable(enableList, true);

				update(updateList, updateProNameList, postList);

				saveUserIcon(updateIconList);

				// Clears the bos_user cache after the writes so later cached loads, such as
				// getUserOpenIdMap, read the new rows.
				CacheManager.removeCache("bos_user");
				// Backs up the post-sync state of every ERP user named in this batch's reports,
				// whatever happened to each one.
				UserSyncBackup.saveErpDataById(taskId, "after", userIds);

			} catch (Exception e) {
				log.info("同步云之家人员信息到苍穹发生异常：" + e.getMessage(), e);
				h.markRollback();
				throw new KDBizException(BaseMessage.getMessage("M00061", new Object[] { e.getMessage() }));
			}
		}
		return true;
	}

	/**
	 * 新增
	 */
	private boolean add(List<String> openIds) {
		// Creates bos_user records from the staged copies of the given open ids. It returns false
		// when no staged copy is found or nothing is saved. Users that fail validation or have a
		// post in an unmapped org are reported and skipped, and the rest are saved together.
		log.debug("开始从云之家同步新增人员至金蝶云");
		if(Utils.isListEmpty(openIds)){
			return true;
		}
		
		// 写入当前执行步骤
		YzjSyncCache.updateTaskProgress(ResManager.loadKDString("正在执行新增云之家人员到当前系统的操作，请稍等...",
				"UserSyncOperation_1", "bos-org-formplugin", new Object[0]));

		// The department's yzj org id is collected into yzjOrgIds so getOrgIdMap can resolve it
		// before post rows are built.
		String selectFields = "id,entryentity.dpt.fyzjorgid yzjorgid";

		QFilter taskFilter = new QFilter("task", "=", taskId);
		QFilter idFilter = new QFilter("useropenid", "in", openIds);
		// Only staged rows of type "cloud-hub" for this task are read.
		QFilter backTypeFilter = new QFilter("backuptype", "=", "cloud-hub");

		QFilter[] filters = { taskFilter, idFilter, backTypeFilter };

		DynamicObjectCollection yzjUserCol = QueryServiceHelper.query("bos_yzj_user", selectFields,
				filters);
		if (Utils.isListEmpty(yzjUserCol)) {
			log.info("查询云之家人员信息失败");
			return false;
		}
		
		
		int count = yzjUserCol.size();
		List<Long> idList = new ArrayList<>(count);

		for (DynamicObject yzjUser : yzjUserCol) {
			idList.add(yzjUser.getLong("id"));
			yzjOrgIds.add(yzjUser.getString("yzjorgid"));
		}

		// Must run after the loop above so every department org id of these users is resolved.
		getOrgIdMap();

		DynamicObject yzjUserType = BusinessDataServiceHelper.newDynamicObject("bos_yzj_user");
		// A full load with the entity type is needed because DynamicObjectUtils.copy reads all
		// fields, not just the two queried above.
		DynamicObject[] yzjUserArr = BusinessDataServiceHelper.load(idList.toArray(),
				yzjUserType.getDataEntityType());
		if (yzjUserArr == null || yzjUserArr.length == 0) {
			log.info("查询云之家人员信息失败");
			return false;
		}

		List<String> superiorOpenIds = new ArrayList<>(yzjUserArr.length);
		Map<Integer, Long> idMap = new HashMap<>(yzjUserArr.length);
		Map<String, Long> openIdMap = new HashMap<>(yzjUserArr.length);
		// New ids are allocated before saving so a superior created in this same batch can be
		// referenced from a subordinate's post row.
		getUserIdMap(yzjUserArr, idMap, openIdMap, superiorOpenIds);
		// Superiors outside this batch are looked up among existing enabled users by open id.
		Map<String, Long> superiorIdMap = getUserOpenIdMap(superiorOpenIds);

		List<DynamicObject> userObjList = new ArrayList<>(yzjUserCol.size());

		String userId = RequestContext.get().getUserId();
		Date time = new Date();
		Date startDate = Utils.getDate(0);
		Date endDate = Utils.getEndDate();

		// Shared by every transUserNamePinyin call in this loop, so it also holds usernames
		// assigned to earlier users of the batch.
		Set<String> existsUserNames = new HashSet<>();

		List<String> errorOpenIds = new ArrayList<>(yzjUserArr.length);
		// key--openId，value--错误信息
		Map<String, Map<String, String>> errorOpenIdMsgMap = new HashMap<>(yzjUserArr.length);

		Map<Object, DynamicObject> userTypeMap = null;

		for (DynamicObject yzjUser : yzjUserArr) {

			String openId = yzjUser.getString("useropenid");
			DynamicObject erpUser = BusinessDataServiceHelper.newDynamicObject("bos_user");

			DynamicObjectUtils.copy(yzjUser, erpUser);

			// Validation with update=false uses id 0, so any existing user with the same number,
			// phone or email counts as a conflict.
			if (!validate(erpUser, false, errorOpenIdMsgMap)) {
				errorOpenIds.add(openId);
				continue;
			}

			// The key is the hashCode of the same object that getUserIdMap used, which links this
			// user to its pre-allocated id.
			long id = idMap.get(yzjUser.hashCode());

			erpUser.set("id", id);
			erpUser.set("masterid", id);
			erpUser.set("password", UserServiceHelper.getUserDefaultPsw());
			erpUser.set("psweffectivedate", startDate);
			erpUser.set("pswstrategy", 338333884850648064L);

			UserUtils.transUserNamePinyin(erpUser, existsUserNames);

			erpUser.set("creator", userId);
			erpUser.set("createtime", time);

			erpUser.set("startdate", startDate);
			erpUser.set("enddate", endDate);

			erpUser.set("status", "C");

			// Loaded on first need and reused for every user of this call.
			if (userTypeMap == null) {
				userTypeMap = UserUtils.getAllUserType("1", true);
			}

			UserUtils.parseUserType(erpUser, userTypeMap);

			DynamicObjectCollection yzjUserPost = yzjUser.getDynamicObjectCollection("entryentity");
			if (Utils.isListNotEmpty(yzjUserPost)) {

				DynamicObjectCollection erpUserPost = erpUser.getDynamicObjectCollection("entryentity");
				if (Utils.isListNotEmpty(erpUserPost)) {
					// Any rows present after the copy are removed so the post rows built below are
					// the only ones.
					erpUserPost.clear();
				}
				DynamicObjectType entityType = erpUserPost.getDynamicObjectType();

				// Post rows are numbered 1, 2, 3 in the staged order.
				int seq = 1;
				for (DynamicObject yzjPost : yzjUserPost) {

					DynamicObject userEntity = new DynamicObject(entityType);

					userEntity.set("seq", seq++);

					DynamicObject orgObj = yzjPost.getDynamicObject("dpt");
					Long orgId = null;
					if (orgObj == null) {
						Map<String, String> errorInfo = new HashMap<>();
						errorInfo.put("error", UserMessage.getMessage("M00048"));
						errorOpenIdMsgMap.put(openId, errorInfo);
						break;
					} else {
						String yzjOrgId = orgObj.getString("fyzjorgid");
						orgId = orgIdMap.get(yzjOrgId);
						// structureIdMap is read before the null check, so the structure id may
						// also be null.
						userEntity.set("orgstructure", structureIdMap.get(yzjOrgId));
					}

					// The user is listed as an error here and the break leaves the post loop;
					// the user is then skipped below and not saved.
					if (orgId == null) {
						errorOpenIds.add(openId);
						Map<String, String> errorInfo = new HashMap<>();
						errorInfo.put("property", "position");
						// orgName lets findErrorProperty put the message only on the report entry
						// whose yzj value begins with that org name and a backslash.
						errorInfo.put("orgName", orgObj.getString("name"));
						errorInfo.put("error", UserMessage.getMessage("M00048"));
						errorOpenIdMsgMap.put(openId, errorInfo);
						break;
					}

					userEntity.set("dpt", orgId);

					userEntity.set("position", yzjPost.get("position"));
					userEntity.set("isincharge", yzjPost.get("isincharge"));
					userEntity.set("ispartjob", yzjPost.get("ispartjob"));

					DynamicObject superiorObj = yzjPost.getDynamicObject("superior");
					if (superiorObj != null) {
						String superiorOpenId = superiorObj.getString("useropenid");
						// The new-id map is tried first, so a superior created in this batch wins
						// over an existing user. The value is null when neither source knows the
						// open id.
						Long superiorUserId = openIdMap.get(superiorOpenId);
						if (superiorUserId == null) {
							superiorUserId = superiorIdMap.get(superiorOpenId);
						}
						userEntity.set("superior", superiorUserId);
					}

					erpUserPost.add(userEntity);

				}

			}

			// Catches users marked during the post loop, whose break left the loop without
			// reaching this point.
			if (errorOpenIds.contains(openId)) {
				continue;
			}

			userObjList.add(erpUser);

		}

		// Errors are written to the reports before saving, so they are recorded even when no user
		// is saved.
		updateReportStatus(errorOpenIdMsgMap, errorOpenIds);

		if (userObjList.isEmpty()) {
			return true;
		}

		// Ids are read from the returned objects, so only users the save returned get licences and
		// a backup entry.
		Object[] insertedUsers = SaveServiceHelper.save(userObjList.toArray(new DynamicObject[userObjList.size()]));
		if (insertedUsers == null || insertedUsers.length == 0) {
			return false;
		}

		List<Long> userIds = new ArrayList<>(insertedUsers.length);
		for (Object userObj : insertedUsers) {
			if (userObj instanceof DynamicObject) {
				DynamicObject user = (DynamicObject) userObj;
				userIds.add(user.getLong("id"));
			}
		}

		// 添加许可
		LicenseServiceHelper.addUsers2LicGroupDif(new HashSet<>(userIds));

		UserSyncBackup.saveErpDataById(taskId, "after", userIds);
		// Passes every requested open id, and the change records are built from whatever bos_user
		// rows now carry them.
		saveNewUserChangeAndHistory(openIds);

		return true;
	}

	/**
	 * Allocates one new bos_user id per staged user in array order. For three users the array ids
	 * go to the first, second and third user. Each id is stored under the staged object's hashCode
	 * and under its open id, and every post's superior open id is appended, with duplicates kept.
	 */
	private void getUserIdMap(DynamicObject[] yzjUserArr, Map<Integer, Long> idMap, Map<String, Long> openIdMap,
			List<String> superiorOpenIds) {

		long[] userIdArr = ORM.create().genLongIds("bos_user", yzjUserArr.length);

		int idIndex = 0;

		for (DynamicObject yzjUser : yzjUserArr) {

			String openId = yzjUser.getString("useropenid");

			long id = userIdArr[idIndex++];

			idMap.put(yzjUser.hashCode(), id);
			openIdMap.put(openId, id);

			DynamicObjectCollection yzjUserPost = yzjUser.getDynamicObjectCollection("entryentity");
			if (Utils.isListEmpty(yzjUserPost)) {
				continue;
			}

			for (DynamicObject yzjPost : yzjUserPost) {

				DynamicObject superiorObj = yzjPost.getDynamicObject("superior");
				if (superiorObj != null) {
					superiorOpenIds.add(superiorObj.getString("useropenid"));
				}

			}

		}

	}

	/**
	 * Checks number, then phone, then email, and stops at the first conflict, whose message is
	 * stored under the object's useropenid. With update=true the user's own id is excluded, so
	 * keeping an unchanged value is not a conflict.
	 */
	private boolean validate(DynamicObject userObj, boolean update,
			Map<String, Map<String, String>> errorOpenIdMsgMap) {

		long id = 0;
		if (update) {
			id = userObj.getLong("id");
		}

		// 校验工号

		String msg = validateNumber(id, userObj.getString("number"));
		// An empty message means the value was blank or unused.
		if (StringUtils.isNotBlank(msg)) {
			addErrorMap(userObj, errorOpenIdMsgMap, "number", msg);
			return false;
		}

		// 校验手机号
		msg = validatePhone(id, userObj.getString("phone"));
		if (StringUtils.isNotBlank(msg)) {
			addErrorMap(userObj, errorOpenIdMsgMap, "phone", msg);
			return false;
		}

		// 校验邮箱
		msg = validateEmail(id, userObj.getString("email"));
		if (StringUtils.isNotBlank(msg)) {
			addErrorMap(userObj, errorOpenIdMsgMap, "email", msg);
			return false;
		}

		return true;
	}

	private void addErrorMap(DynamicObject userObj, Map<String, Map<String, String>> errorOpenIdMsgMap, String proName,
			String msg) {
		Map<String, String> errorInfo = new HashMap<>();
		errorInfo.put("property", proName);
		errorInfo.put("error", msg);

		errorOpenIdMsgMap.put(userObj.getString("useropenid"), errorInfo);
	}

	/**
	 * Returns "" for a blank number or when no other bos_user has it. Otherwise it returns the
	 * duplicate-number message.
	 */
	private String validateNumber(long id, String number) {

		if (StringUtils.isBlank(number)) {
			return "";
		}

		QFilter filter = new QFilter("number", "=", number);
		if (id != 0) {
			filter = filter.and(new QFilter("id", "!=", id));
		}
		QFilter[] filters = { filter };

		if (QueryServiceHelper.exists("bos_user", filters)) {
			return UserMessage.getMessage("M00067");
		}
		return "";
	}

	/**
	 * Returns "" for a blank phone or no conflict. Otherwise it returns the duplicate-phone
	 * message.
	 */
	private String validatePhone(long id, String phone) {

		if (StringUtils.isBlank(phone)) {
			return "";
		}

		QFilter filter = new QFilter("phone", "=", phone);

		// 用户类型为7的不参与校验
		filter = filter.and(new QFilter("usertype", "!=", "7"));

		if (id != 0) {
			filter = filter.and(new QFilter("id", "!=", id));
		}
		QFilter[] filters = { filter };

		if (QueryServiceHelper.exists("bos_user", filters)) {
			return UserMessage.getMessage("M00031");
		}
		return "";
	}

	/**
	 * Works like validatePhone, but on the email field and with its own message.
	 */
	private String validateEmail(long id, String email) {
		if (StringUtils.isBlank(email)) {
			return "";
		}

		QFilter filter = new QFilter("email", "=", email);

		// 用户类型为7的不参与校验
		filter = filter.and(new QFilter("usertype", "!=", "7"));

		if (id != 0) {
			filter = filter.and(new QFilter("id", "!=", id));
		}
		QFilter[] filters = { filter };

		if (QueryServiceHelper.exists("bos_user", filters)) {
			return UserMessage.getMessage("M00032");
		}
		return "";
	}

	/**
	 * Marks the reports of the failed open ids as status "3" and writes each error message into
	 * entry descriptions. No status filter is applied here, so a report set to 1 earlier in the
	 * batch is overwritten. Open ids with no message in dataMsgMap are left untouched.
	 */
	private void updateReportStatus(Map<String, Map<String, String>> dataMsgMap, List<String> errorOpenIds) {

		if (CollectionUtils.isEmpty(errorOpenIds)) {
			return;
		}

		String selectFields = "id,yzjdataid,status,entryentity.property,entryentity.yzjvalue,entryentity.description";

		QFilter taskFilter = new QFilter("task", "=", taskId);
		QFilter typeFilter = new QFilter("datatype", "=", "user");
		QFilter dataFilter = new QFilter("yzjdataid", "in", errorOpenIds);

		QFilter[] filters = { taskFilter, typeFilter, dataFilter };

		DynamicObject[] reportArr = BusinessDataServiceHelper.load("bos_yzj_syncreport", selectFields,
				filters);
		if (reportArr == null || reportArr.length == 0) {
			return;
		}

		for (DynamicObject reportObj : reportArr) {
			String openId = reportObj.getString("yzjdataid");
			Map<String, String> errorInfoMap = dataMsgMap.get(openId);
			if (errorInfoMap == null) {
				continue;
			}

			reportObj.set("status", Integer.toString(3));

			DynamicObjectCollection entryEntityCol = reportObj.getDynamicObjectCollection("entryentity");
			// This checks whether any entry's property name equals a key of the error map. When
			// one does, only entries accepted by findErrorProperty get the message; otherwise
			// every entry of the report does.
			boolean includeErrorProperty = false;
			for (DynamicObject entryObj : entryEntityCol) {
				if (errorInfoMap.containsKey(entryObj.getString("property"))) {
					includeErrorProperty = true;
					break;
				}
			}

			for (DynamicObject entryObj : entryEntityCol) {
				if (includeErrorProperty) {
					if (!findErrorProperty(errorInfoMap, entryObj)) {
						continue;
					}

				}
				entryObj.set("description", errorInfoMap.get("error"));
			}
		}

		SaveServiceHelper.save(reportArr);
	}

	/**
	 * Returns true when the error names no property or the entry has none. For a position error it
	 * matches on the org name: with orgName "Sales", an entry whose yzj value is "Sales\Manager"
	 * matches and one with "Support\Lead" does not. Any other error matches the entry with the
	 * same property name.
	 */
	private boolean findErrorProperty(Map<String, String> errorInfoMap, DynamicObject entryObj) {

		String errorProperty = errorInfoMap.get("property");
		if (StringUtils.isBlank(errorProperty)) {
			return true;
		}

		String property = entryObj.getString("property");
		if (StringUtils.isBlank(property)) {
			return true;
		}

		boolean addDescription = false;
		String yzjValue = entryObj.getString("yzjvalue");

		// 岗位差异值以“组织名\”开头时才记录错误信息
		if ("position".equals(errorProperty)) {
			String orgName = errorInfoMap.get("orgName");
			if (StringUtils.isBlank(orgName) || StringUtils.isBlank(yzjValue)) {
				addDescription = true;
			} else {
				if (yzjValue.startsWith(orgName + "\\")) {
					addDescription = true;
				}
			}

		} else if (errorProperty.equals(property)) {
			addDescription = true;
		}

		return addDescription;
	}

	/**
	 * 启用或禁用用户
	 */
	private boolean enable(List<Long> userIds, boolean isEnable) {
		// Loads the given users by id and enables or disables them. Licences are added or removed
		// before the save, and change records (type "5" for enable, "4" for disable) and history
		// are written after it. It returns false when none of the ids exist.
		if (Utils.isListEmpty(userIds)) {
			return true;
		}

		String selectFields = "id,fuid,useropenid,number,name,phone,enable,modifier,modifytime,disabler,disabledate";

		QFilter openIdFilter = new QFilter("id", "in", userIds);

		QFilter[] filters = { openIdFilter };

		DynamicObject[] userArr = BusinessDataServiceHelper.load("bos_user", selectFields,
				filters);
		if (userArr == null || userArr.length == 0) {
			log.info("查询云之家人员信息失败");
			return false;
		}

		if (isEnable) {
			// 写入当前执行步骤
			YzjSyncCache.updateTaskProgress(ResManager.loadKDString("正在执行启用当前系统人员的操作，请稍等...",
					"UserSyncOperation_2", "bos-org-formplugin", new Object[0]));

			LicenseServiceHelper.addUsers2LicGroupDif(new HashSet<>(userIds));
		} else {
			// 写入当前执行步骤
			YzjSyncCache.updateTaskProgress(ResManager.loadKDString("正在执行禁用当前系统人员的操作，请稍等...",
					"UserSyncOperation_3", "bos-org-formplugin", new Object[0]));

			LicenseServiceHelper.deleteUserLic(new HashSet<>(userIds));
		}

		int count = userArr.length;
		List<Map<String, Object>> userChangeList = new ArrayList<>(count);

		for (DynamicObject user : userArr) {

			user.set("modifier", userId);
			user.set("modifytime", exeTime);

			if (isEnable) {
				user.set("enable", 1);
				user.set("disabler", null);
				user.set("disabledate", null);
				userChangeList.add(genUserChange(user, "5"));
			} else {
				// Disabling also clears fuid and the open id, so later open-id lookups in update
				// or getUserOpenIdMap no longer find this user.
				user.set("fuid", 0L);
				user.set("useropenid", "");
				user.set("enable", 0);
				user.set("disabler", userId);
				user.set("disabledate", exeTime);
				userChangeList.add(genUserChange(user, "4"));
			}

		}

		SaveServiceHelper.save(userArr);

		saveUserChange(userChangeList);
		UserHistoryUtils.saveUserHistory(userIds);

		return true;
	}

	/**
	 * 修改
	 */
	private boolean update(List<String> openIds, List<String> updateProNameList, List<String> postList) {

		// Copies changed properties and, for users in postList, rebuilds posts from the staged
		// copies. It writes change records of type "2", licences and history for the saved users,
		// and reports failures. It returns false only when no staged copy or no matching ERP user
		// is found.
		if (Utils.isListEmpty(openIds)) {
			return true;
		}
		
		// 写入当前执行步骤
		YzjSyncCache.updateTaskProgress(ResManager.loadKDString("正在执行更新云之家人员信息到当前系统的操作，请稍等...",
				"UserSyncOperation_4", "bos-org-formplugin", new Object[0]));

		List<CompareRule> proList = UserCompareRuleSingleton.getInstance().getRules();
		// getUpdateFields also trims updateProNameList in place to the mapped fields.
		String selectFields = getUpdateFields(proList, updateProNameList);
		List<String> phoneList = new ArrayList<>(openIds.size());
		List<String> emaiList = new ArrayList<>(openIds.size());
		Map<String, DynamicObject> yzjUserMap = new HashMap<>();
		Map<String, DynamicObject> yzjUserIdMap = new HashMap<>();

		List<String> superiorOpenIds = new ArrayList<>();

		// Besides filling the lookup maps, this adds department org ids to yzjOrgIds and superior
		// open ids to superiorOpenIds.
		getYzjUserMap(openIds, phoneList, emaiList, selectFields, yzjUserMap, yzjUserIdMap, superiorOpenIds);
		if (yzjUserMap.isEmpty() && yzjUserIdMap.isEmpty()) {
			return false;
		}

		// An ERP user matches by open id, phone or email, and only enabled users with usertype "1"
		// are loaded.
		QFilter userFilter = new QFilter("useropenid", "in", openIds);
		if (!phoneList.isEmpty()) {
			userFilter = userFilter.or(new QFilter("phone", "in", phoneList));
		}

		if (!emaiList.isEmpty()) {
			userFilter = userFilter.or(new QFilter("email", "in", emaiList));
		}

		QFilter adminFilter = new QFilter("usertype", "=", "1");

		QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);

		QFilter[] filters = { userFilter, adminFilter, enableFilter };

		DynamicObject[] userArr = BusinessDataServiceHelper.load("bos_user", selectFields,
				filters);
		if (userArr == null || userArr.length == 0) {
			log.info("需要更新的组人员已找不到");
			return false;
		}

		// 查询并解析组织结构中，所有存在差异单据id信息
		getOrgIdMap();

		Map<String, Long> superiorIdMap = getUserOpenIdMap(superiorOpenIds);

		int count = userArr.length;

		List<Map<String, Object>> userChangeList = new ArrayList<>(count);
		List<Long> userIds = new ArrayList<>(count);

		// 过滤选择忽略的字段
		updateProNameList.removeAll(yzjConfig.getUserIgnoreProperties());

		List<String> errorOpenIds = new ArrayList<>(userArr.length);
		// key--openId，value--错误信息
		Map<String, Map<String, String>> errorOpenIdMsgMap = new HashMap<>(userArr.length);

		List<DynamicObject> userObjList = new ArrayList<>(userArr.length);

		Set<String> existsUserNames = new HashSet<>();

		for (DynamicObject user : userArr) {

			String msg = "";
			String openId = user.getString("useropenid");
			String phone = user.getString("phone");
			String email = user.getString("email");

			DynamicObject yzjUser = null;

			// Lookup order is phone, then email, then open id. A non-blank phone with no staged
			// match skips the email and falls straight to the open id. For example, phone "138"
			// absent from yzjUserMap goes to yzjUserIdMap.get(openId).
			if (StringUtils.isNotBlank(phone)) {
				yzjUser = yzjUserMap.get(phone);
			} else if (StringUtils.isNotBlank(email)) {
				yzjUser = yzjUserMap.get(email);
			}

			if (yzjUser == null) {

				yzjUser = yzjUserIdMap.get(openId);
				if (yzjUser == null) {
					// The error is keyed by the ERP user's open id, which is what
					// updateReportStatus matches against yzjdataid.
					msg = BaseMessage.getMessage("M00062");
					errorOpenIds.add(openId);

					Map<String, String> errorInfo = new HashMap<>();
					errorInfo.put("error", msg);
					errorOpenIdMsgMap.put(openId, errorInfo);

					continue;
				}
			}

			// Values are copied as-is for every collected name, even if only some of them differed
			// for this user.
			for (String proName : updateProNameList) {
				user.set(proName, yzjUser.get(proName));
			}

			// Validation runs after copying so the new number, phone and email are checked,
			// excluding the user's own id.
			if (!validate(user, true, errorOpenIdMsgMap)) {
				errorOpenIds.add(openId);
				continue;
			}

			UserUtils.transUserNamePinyin(user, existsUserNames);

			if (StringUtils.isBlank((Object) user.get("password"))) {
				user.set("password", UserServiceHelper.getUserDefaultPsw());
			}

			// 记录修改人、修改时间
			user.set("modifier", userId);
			user.set("modifytime", exeTime);

			// Runs only for users with a job difference. A false result leaves the user unsaved
			// and reported.
			if (postList.contains(openId)) {
				if (!updatePosition(user, yzjUser, orgIdMap, structureIdMap, superiorIdMap, errorOpenIdMsgMap)) {
					errorOpenIds.add(openId);
					continue;
				}
			}

			userObjList.add(user);
			userChangeList.add(genUserChange(user, "2"));
			userIds.add(user.getLong("id"));

		}

		// Validation or position errors leave a user out of userObjList, but the others are still
		// saved.
		SaveServiceHelper.save(userObjList.toArray(new DynamicObject[userObjList.size()]));

		updateReportStatus(errorOpenIdMsgMap, errorOpenIds);

		LicenseServiceHelper.addUsers2LicGroupDif(new HashSet<>(userIds));

		saveUserChange(userChangeList);
		UserHistoryUtils.saveUserHistory(userIds);
		return true;
	}

	/**
	 * 获取需要更新的字段
	 */
	private String getUpdateFields(List<CompareRule> proList, List<String> updateProNameList) {
		// Builds the bos_user select list from the destination field of each compare rule plus
		// fixed name, audit, password and post fields. For example, rules for name and phone with
		// differences [phone, picturefield] leave updateProNameList as [phone] and start the list
		// with "id,name,phone,username".
		StringBuilder selectFields = new StringBuilder("id");
		List<String> userProList = new ArrayList<>(proList.size());
		for (CompareRule rule : proList) {
			String proName = rule.getDestFld();
			userProList.add(proName);
			selectFields.append(",").append(proName);
		}

		// 只保留映射里的字段
		updateProNameList.retainAll(userProList);

		// When eid is kept, tid is added so both are copied together. tid must then be a selected
		// field for the copy to have a value.
		if (updateProNameList.contains("eid")) {
			updateProNameList.add("tid");
		}

		selectFields.append(",").append("username").append(",").append("fullpinyin")
				.append(",").append("simplepinyin").append(",").append("modifier")
				.append(",").append("modifytime").append(",").append("password")
				.append(",").append("entryentity").append(",").append("entryentity.seq,entryentity.dpt,entryentity.orgstructure,entryentity.position")
				.append(",entryentity.isincharge,entryentity.ispartjob,entryentity.superior");
		return selectFields.toString();
	}

	/**
	 * Loads the task's staged cloud-hub copies of the given open ids. Each copy is indexed by
	 * phone and by email in one map and by open id in another, so a later copy sharing a phone or
	 * email replaces an earlier one in the first map. Non-blank phones and emails go to the lists
	 * used for the ERP query, and department org ids and superior open ids are collected.
	 */
	private void getYzjUserMap(List<String> openIds, List<String> phoneList, List<String> emailList,
			String selectFields, Map<String, DynamicObject> yzjUserMap, Map<String, DynamicObject> yzjUserIdMap,
			List<String> superiorOpenIds) {

		if (Utils.isListEmpty(openIds)) {
			return;
		}

		QFilter taskFilter = new QFilter("task", "=", taskId);
		QFilter idFilter = new QFilter("useropenid", "in", openIds);
		QFilter backTypeFilter = new QFilter("backuptype", "=", "cloud-hub");
		QFilter[] filters = { taskFilter, idFilter, backTypeFilter };

		DynamicObject[] yzjUserArr = BusinessDataServiceHelper.load("bos_yzj_user", selectFields,
				filters);

		if (yzjUserArr == null || yzjUserArr.length == 0) {
			log.info("查询云之家人员信息失败");
			return;
		}

		for (DynamicObject yzjUser : yzjUserArr) {

			String openId = yzjUser.getString("useropenid");
			String phone = yzjUser.getString("phone");
			String email = yzjUser.getString("email");

			if (StringUtils.isNotBlank(phone)) {
				phoneList.add(phone);
				yzjUserMap.put(phone, yzjUser);
			}
			if (StringUtils.isNotBlank(email)) {
				emailList.add(email);
				yzjUserMap.put(email, yzjUser);
			}

			yzjUserIdMap.put(openId, yzjUser);

			DynamicObjectCollection yzjPostCol = yzjUser.getDynamicObjectCollection("entryentity");
			if (Utils.isListEmpty(yzjPostCol)) {
				continue;
			}

			for (DynamicObject yzjPost : yzjPostCol) {

				DynamicObject org = yzjPost.getDynamicObject("dpt");
				if (org != null) {
					yzjOrgIds.add(org.getString("fyzjorgid"));
				}
				DynamicObject superior = yzjPost.getDynamicObject("superior");
				if (superior != null) {
					superiorOpenIds.add(superior.getString("useropenid"));
				}

			}
		}
	}

	/**
	 * 获取企业云之家组织ID与组织单据ID的映射关系
	 */
	private void getOrgIdMap() {
		// Resolves every pending yzj org id against structures of org view "01", then empties the
		// pending set.
		if (yzjOrgIds.isEmpty()) {
			return;
		}

		String selectFields = "id,org,yzjorgid,isfreeze";
		QFilter yzjOrgIdFilter = new QFilter("yzjorgid", "in", yzjOrgIds);
		QFilter viewQFilter = OrgViewUtils.getOrgViewFilter("01");

		QFilter[] filters = { yzjOrgIdFilter, viewQFilter };

		Map<Object, DynamicObject> structureObjMap = BusinessDataServiceHelper
				.loadFromCache("bos_org_structure", selectFields, filters);

		if (!CollectionUtils.isEmpty(structureObjMap)) {
			List<String> yzjOrgIdList = new ArrayList<>(structureObjMap.size());
			for (DynamicObject structureObj : structureObjMap.values()) {
				String yzjOrgId = structureObj.getString("yzjorgid");
				// A yzj org id already seen is skipped only when the current structure is frozen.
				// A frozen first match is therefore replaced by a later unfrozen one, while of two
				// unfrozen matches the last one seen wins.
				if (yzjOrgIdList.contains(yzjOrgId) && structureObj.getBoolean("isfreeze")) {
					continue;
				}
				yzjOrgIdList.add(yzjOrgId);

				DynamicObject orgObj = structureObj.getDynamicObject("org");
				if (orgObj != null) {
					orgIdMap.put(yzjOrgId, orgObj.getLong("id"));
				}
				// structureIdMap is filled even when the structure has no org, so orgIdMap may
				// lack a key that structureIdMap has.
				structureIdMap.put(yzjOrgId, structureObj.getLong("id"));
			}		
		}
		// Clearing lets later calls resolve only newly collected ids, while the maps keep all
		// earlier results.
		yzjOrgIds.clear();
	}

	/**
	 * Rebuilds the user's post rows. Existing rows of a kind that is not ignored are removed, rows
	 * of an ignored kind are kept, and non-ignored staged posts are appended. Existing superiors
	 * that also occur among the staged superiors are reused by org and position, then by org
	 * alone; otherwise the next unused staged superior is taken. It returns false, with a position
	 * error recorded, as soon as a staged post's org has no mapping.
	 */
	private boolean updatePosition(DynamicObject user, DynamicObject yzjUser, Map<String, Long> orgIdMap,
			Map<String, Long> structureIdMap, Map<String, Long> superiorIdMap,
			Map<String, Map<String, String>> errorOpenIdMsgMap) {

		DynamicObjectCollection dpEntity = user.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection yzjPostCol = yzjUser.getDynamicObjectCollection("entryentity");
		// With either collection missing, the user is saved with its posts unchanged.
		if ((dpEntity == null) || (yzjPostCol == null)) {
			return true;
		}

		List<String> yzjSuperiorOpenIds = new ArrayList<>(yzjPostCol.size());
		for (DynamicObject yzjPost : yzjPostCol) {
			DynamicObject superior = yzjPost.getDynamicObject("superior");
			if (superior != null) {
				yzjSuperiorOpenIds.add(superior.getString("useropenid"));
			}
		}

		List<String> userIgnoreProperties = yzjConfig.getUserIgnoreProperties();
		boolean ignoreMainJob = userIgnoreProperties.contains(UserJobPropertyEnum.MAIN_JOB.getKey());
		boolean ignorePartJob = userIgnoreProperties.contains(UserJobPropertyEnum.PART_JOB.getKey());

		Iterator<DynamicObject> erpJobIt = dpEntity.iterator();

		int erpPosCount = dpEntity.size();
		// orgId+position，superiorOpenId
		Map<String, String> orgPosSuperiorMap = new HashMap<>(erpPosCount);
		// orgId，superiorOpenId
		Map<String, String> orgSuperiorMap = new HashMap<>(erpPosCount);
		List<String> sameSuperiorOpenIds = new ArrayList<>(erpPosCount);

		while (erpJobIt.hasNext()) {
			DynamicObject erpDpt = erpJobIt.next();

			DynamicObject org = erpDpt.getDynamicObject("dpt");
			String orgId = "";
			if (org != null) {
				orgId = org.getString("id");
			}
			String position = erpDpt.getString("position");

			DynamicObject superior = erpDpt.getDynamicObject("superior");
			if (superior != null) {
				String superiorOpenId = superior.getString("useropenid");
				if (StringUtils.isNotBlank(superiorOpenId) && yzjSuperiorOpenIds.contains(superiorOpenId)) {
					// The key is the org id text joined directly to the position, for example
					// "100" and "Mgr" give "100Mgr".
					orgPosSuperiorMap.put(orgId + position, superiorOpenId);
					orgSuperiorMap.put(orgId, superiorOpenId);
					sameSuperiorOpenIds.add(superiorOpenId);
				}
			}

			// Kept rows are those whose kind (part or main job) is ignored, so ignored posts
			// survive the rebuild.
			boolean isPartJob = erpDpt.getBoolean("ispartjob");
			if (isPartJob) {
				if (!ignorePartJob) {
					erpJobIt.remove();
				}
			} else {
				if (!ignoreMainJob) {
					erpJobIt.remove();
				}
			}

		}

		// What remains are staged superiors that no existing row used, consumed in order by the
		// fallback below.
		yzjSuperiorOpenIds.removeAll(sameSuperiorOpenIds);

		int seq = 1;
		DynamicObjectType entityType = dpEntity.getDynamicObjectType();
		for (DynamicObject yzjPost : yzjPostCol) {

			boolean isPartJob = yzjPost.getBoolean("ispartjob");

			if (isPartJob) {
				if (ignorePartJob) {
					continue;
				}
			} else {
				if (ignoreMainJob) {
					continue;
				}
			}

			DynamicObject yzjOrg = yzjPost.getDynamicObject("dpt");
			// Posts without a department yzj org id are skipped and produce no row.
			if ((yzjOrg != null) && (!StringUtils.isBlank(yzjOrg.getString("fyzjorgid")))) {

				String yzjOrgId = yzjOrg.getString("fyzjorgid");
				Long orgId = orgIdMap.get(yzjOrgId);
				if (orgId == null) {
					Map<String, String> errorInfo = new HashMap<>();
					errorInfo.put("property", "position");
					errorInfo.put("orgName", yzjOrg.getString("name"));
					errorInfo.put("error", UserMessage.getMessage("M00048"));
					errorOpenIdMsgMap.put(yzjUser.getString("useropenid"), errorInfo);
					return false;
				}

				DynamicObject userEntity = new DynamicObject(entityType);
				userEntity.set("seq", seq++);
				userEntity.set("dpt", orgId);
				userEntity.set("orgstructure", structureIdMap.get(yzjOrgId));

				String position = yzjPost.getString("position");
				userEntity.set("position", position);
				userEntity.set("isincharge", yzjPost.get("isincharge"));
				userEntity.set("ispartjob", yzjPost.get("ispartjob"));

				// Long plus String concatenation produces the same text key built above, such as
				// "100Mgr".
				String superiorOpenId = orgPosSuperiorMap.get(orgId + position);
				if (superiorOpenId == null) {
					superiorOpenId = orgSuperiorMap.get(Long.toString(orgId));
					if (superiorOpenId == null && !yzjSuperiorOpenIds.isEmpty()) {
						// Each fallback takes and removes the first unused superior, so two
						// unmatched posts get the first and second leftovers.
						superiorOpenId = yzjSuperiorOpenIds.remove(0);
					}
				}

				if (superiorOpenId != null) {
					// superiorIdMap holds only existing enabled users, so the superior stays null
					// when the open id has no such user.
					userEntity.set("superior", superiorIdMap.get(superiorOpenId));
				}

				dpEntity.add(userEntity);
			}
		}

		return true;
	}

	/**
	 * Maps open id to user id for enabled bos_user rows found in the cache. It returns an empty
	 * map for an empty list or no match, and an unknown open id is simply absent.
	 */
	private Map<String, Long> getUserOpenIdMap(List<String> openIds) {

		if (openIds.isEmpty()) {
			return new HashMap<>(0);
		}

		Map<String, Long> userOpenIdMap = new HashMap<>(openIds.size());

		String selectFields = "id,useropenid";

		QFilter openFilter = new QFilter("useropenid", "in", openIds);
		QFilter enable = new QFilter("enable", "=", Boolean.TRUE);

		QFilter[] filters = { openFilter, enable };

		Map<Object, DynamicObject> userObjMap = BusinessDataServiceHelper.loadFromCache("bos_user", selectFields,
				filters);
		if (CollectionUtils.isEmpty(userObjMap)) {
			return userOpenIdMap;
		}

		for (DynamicObject user : userObjMap.values()) {
			userOpenIdMap.put(user.getString("useropenid"), user.getLong("id"));
		}
		return userOpenIdMap;
	}

	/**
	 * Writes change records of type "1" and history for every bos_user row found with one of these
	 * open ids.
	 */
	private void saveNewUserChangeAndHistory(List<String> openIds) {

		String selectFields = "id,number,name,phone";

		QFilter openFilter = new QFilter("useropenid", "in", openIds);

		QFilter[] filters = { openFilter };

		Map<Object, DynamicObject> userObjMap = BusinessDataServiceHelper.loadFromCache("bos_user", selectFields,
				filters);
		if (CollectionUtils.isEmpty(userObjMap)) {
			return;
		}

		int count = userObjMap.size();

		List<Map<String, Object>> userChangeList = new ArrayList<>(count);
		List<Long> userIds = new ArrayList<>(count);

		for (DynamicObject user : userObjMap.values()) {
			userChangeList.add(genUserChange(user, "1"));
			userIds.add(user.getLong("id"));
		}

		saveUserChange(userChangeList);
		UserHistoryUtils.saveUserHistory(userIds);
	}

	/**
	 * Skips the helper call when there is nothing to record.
	 */
	private void saveUserChange(List<Map<String, Object>> userChangeList) {
		if (Utils.isListEmpty(userChangeList)) {
			return;
		}
		UserServiceHelper userServiceHelper = new UserServiceHelper();
		userServiceHelper.updateUserChange(userChangeList);
	}

	/**
	 * Builds one change record from the user's id, number, name and phone. Callers in this file
	 * pass "1" after add, "2" after update, "4" after disable and "5" after enable.
	 */
	private Map<String, Object> genUserChange(DynamicObject user, String userChangeType) {

		Map<String, Object> userChangeMap = new HashMap<>();

		userChangeMap.put("userID", user.get("id"));
		userChangeMap.put("number", user.get("number"));
		userChangeMap.put("name", user.get("name"));
		userChangeMap.put("phone", user.get("phone"));

		userChangeMap.put("changeTime", new Date());
		userChangeMap.put("changeType", userChangeType);

		return userChangeMap;
	}

	/**
	 * Does nothing when the picture property is ignored or the list is empty. It counts the users
	 * with these open ids and processes them in pages of 1000. For example, 2500 users give 2500 /
	 * 1000 = 2 with a remainder of 500, so 3 pages with indexes 0, 1 and 2.
	 */
	private void saveUserIcon(List<String> updateOpenIds) {

		if (yzjConfig.getUserIgnoreProperties().contains("picturefield")) {
			return;
		}

		if (Utils.isListEmpty(updateOpenIds)) {
			return;
		}

		// 写入当前执行步骤
		YzjSyncCache.updateTaskProgress(ResManager.loadKDString("正在执行同步人员头像到文件服务器的操作，请稍等...",
				"UserSyncOperation_5", "bos-org-formplugin", new Object[0]));

		QFilter idFilter = new QFilter("useropenid", "in", updateOpenIds);
		QFilter[] filters = { idFilter };

		DynamicObjectCollection userCount = QueryServiceHelper.query("bos_user", "count(1) user",
				filters);

		if (Utils.isListEmpty(userCount)) {
			return;
		}

		// The count query returns one row whose aliased column "user" holds the total.
		int total = userCount.get(0).getInt("user");

		int limit = 1000;
		int totalTimes = total / limit;

		if ((total % limit) != 0) {
			totalTimes++;
		}

		int pageIndex = 0;
		// 头像文件夹路径
		String path = UserUtils.getUserImageAbstractFolder();

		// The part of a picture URL from this marker on is cut off before uploading.
		String spec_param = "&spec=";

		while (totalTimes > 0) {
			saveUserIcon(filters, limit, pageIndex++, path, spec_param);
			totalTimes--;
		}
	}

	/**
	 * Loads one page of users. For each user it deletes the old "<id>.jpg" in the image folder,
	 * then uploads the picture path as a new file and stores the upload result in headsculpture.
	 * Users with a blank picture path only lose their old file.
	 */
	private void saveUserIcon(QFilter[] filters, int limit, int pageIndex, String path, String spec_param) {
		String selectFields = "id,headsculpture,picturefield,modifier,modifytime";
		DynamicObject[] userArr = BusinessDataServiceHelper.load("bos_user",
				selectFields, filters, null, pageIndex, limit);
		if (userArr == null || userArr.length == 0) {
			return;
		}

		try {
			for (DynamicObject user : userArr) {
				String filename = user.getLong("id") + ".jpg";
				String filePath = path + filename;

				// The old file is deleted before the blank check, so a user whose picture was
				// removed loses the stored file too.
				deleteUserIcon(filePath);

				String yzjPath = user.getString("picturefield");
				if (StringUtils.isBlank(yzjPath)) {
					continue;
				}

				// Strips the marker only when it appears after the first character. For example,
				// "pic?id=9&spec=180" becomes "pic?id=9".
				if (yzjPath.indexOf(spec_param) > 0) {
					yzjPath = StringUtils.substringBefore(yzjPath, spec_param);
				}

				FileService fileService = FileServiceFactory.getAttachmentFileService();
				String result = fileService.upload(new PictureFileItem(filename, filePath, yzjPath));

				user.set("headsculpture", result);

				// 记录修改人、修改时间
				user.set("modifier", userId);
				user.set("modifytime", exeTime);
			}

		} catch (Exception e) {

			// An exception ends the loop for this page, but the page is still saved below with
			// whatever earlier users already received.
			log.info("上传人员头像失败：" + e.getMessage());
		}

		SaveServiceHelper.save(userArr);
	}

	/**
	 * Deletes the stored file at the given path through the attachment file service.
	 */
	private void deleteUserIcon(String filePath) {
		FileService fileService = FileServiceFactory.getAttachmentFileService();
		fileService.delete(filePath);
	}

}
