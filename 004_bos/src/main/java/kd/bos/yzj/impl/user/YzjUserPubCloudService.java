/*
 * Synchronizes personnel between the local system and the Yunzhijia public cloud through its
 * openaccess HTTP endpoints, with openId as the key. Most requests go through genResponse, which
 * wraps the endpoint path and parameters in a YzjData and posts it with the inherited post method;
 * on a transport failure or an empty body it marks every passed YzjUserModel as failed. Callers
 * then parse the body into YzjUsersResponseModel and write success flags and messages back onto
 * the same model objects, so the caller's list is both the input and the result. Requests that
 * change cloud data are sent only when the sync mode equals YzjConfig.SYNCMODE_TO_CLOUDHUB. add
 * and update chain into updateUserPartJob, which deletes stored part-time jobs, adds the requested
 * ones, then adds and deletes direct superiors, in that order.
 */
package kd.bos.yzj.impl.user;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.yzj.impl.YzjService;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.YzjApiRes;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.YzjData;
import kd.bos.yzj.model.user.YzjEmailParam;
import kd.bos.yzj.model.user.YzjPhoneParam;
import kd.bos.yzj.model.user.YzjUserModel;
import kd.bos.yzj.model.user.YzjUsersResponseModel;
import kd.bos.yzj.util.YzjUtils;

/**
 * 云之家公有云人员服务，人员以openId为标识
 */
public class YzjUserPubCloudService extends YzjService implements IYzjUserService {

	private static Log logger = LogFactory.getLog(YzjUserPubCloudService.class);

	/**
	 * Passed as the third argument of every ResManager.loadKDString call here, together with a key
	 * such as YzjUserPubCloudService_0, to look up localized message text.
	 */
	private static final String SYSTEM_TYPE = "bos-yunzhijia";

	/**
	 * 请求参数中人员信息的key
	 */
	private static final String PARAM_PERSONS = "persons";
	/**
	 * 职位
	 */
	private static final String KEY_JOB_TITLE = "jobTitle";
	/**
	 * 部门
	 */
	private static final String KEY_DEPARTMENT = "department";
	/**
	 * 邮箱
	 */
	private static final String KEY_EMAIL = "email";
	/**
	 * 手机号码
	 */
	private static final String KEY_PHONE = "phone";
	/**
	 * 人员的oppenId
	 */
	private static final String KEY_OPEN_ID = "openId";
	/**
	 * 组织机构的id
	 */
	private static final String KEY_ORG_ID = "orgId";
	/**
	 * 提交标识
	 */
	private static final String KEY_COMMIT_ID = "commitId";
	/**
	 * 返回结果中人员的id
	 */
	private static final String KEY_MSG_ID = "msgId";

	/**
	 * The config handed to the base class backs the inherited config field, whose enable flag,
	 * sync mode and eid are read by the methods below.
	 */
	public YzjUserPubCloudService(YzjConfig config) {
		super(config);
	}

	/**
	 * Wraps one key in a one-element query so that getUsers does the request. Type 0 treats
	 * userkey as a phone and any other type as an openId, but getUsers rejects types other than 0
	 * and 1, so type 2 yields an empty map. Returns the first result map, or a new empty HashMap
	 * when the key is blank or nothing is found.
	 */
	@Override
	public Map<String, Object> getUser(int type, String userkey) {
		if (StringUtils.isBlank(userkey)) {
			return new HashMap<>(0);
		}
		List<YzjUserModel> userList = new ArrayList<>(1);
		YzjUserModel userModel = new YzjUserModel();

		if (type == 0) {
			// 手机号码
			userModel.setPhone(userkey);
		} else {
			// openId
			userModel.setOpenId(userkey);
		}

		userList.add(userModel);

		List<Map<String, Object>> yzjUserList = getUsers(type, userList);
		if (yzjUserList != null && !yzjUserList.isEmpty()) {
			return yzjUserList.get(0);
		}

		// 不是 Collections.emptyMap()
		return new HashMap<>(0);
	}

	/**
	 * Returns the raw result maps for a phone lookup (type 0) or an openId lookup (type 1), with
	 * phones rewritten to the local format. Returns an empty list when the integration is
	 * disabled, the type is invalid, the input is empty or the body is blank. In the reply-failure
	 * cases below, each input model gets operSuccess false and a message. Any parse or cast
	 * exception becomes a KDBizException that carries the raw response.
	 */
	@Override
	public List<Map<String, Object>> getUsers(int type, List<YzjUserModel> userList) {
		if (!config.isEnable()) {
			logger.warn("系统未启用云之家");
			return Collections.emptyList();
		}
		// type: (int) 0:手机号码；1：openId
		if (type != 0 && type != 1) {
			logger.error("云之家查询人员的类型type只能是0：手机号码，1：openId");
			return Collections.emptyList();
		}
		if (CollectionUtils.isEmpty(userList)) {
			return Collections.emptyList();
		}

		String sHttpResponse = getUserInfoFromYzj(type, userList);
		if (StringUtils.isBlank(sHttpResponse)) {
			return Collections.emptyList();
		}

		try {
			// The body is parsed twice: first loosely into a HashMap only to check for a non-blank
			// data entry, then into the typed response model.
			Map<String, Object> mpGetUser = (Map<String, Object>) JSONUtils.cast(sHttpResponse, HashMap.class, true);
			if (mpGetUser == null || StringUtils.isBlank(mpGetUser.get("data"))) {

				String msg = ResManager.loadKDString("云之家人员查询失败: 返回信息为空。", "YzjUserPubCloudService_0", SYSTEM_TYPE,
						new Object[0]);
				for (YzjUserModel userModel : userList) {
					userModel.setOperSuccess(false);
					userModel.setOperMsg(msg);
				}

				return Collections.emptyList();
			}

			YzjUsersResponseModel yzjmdl = (YzjUsersResponseModel) JSONUtils.cast(sHttpResponse, YzjUsersResponseModel.class, true);
			// A well-formed reply with success false copies the server error onto every requested
			// model.
			if (!yzjmdl.isSuccess()) {
				for (YzjUserModel userModel : userList) {
					userModel.setOperSuccess(false);
					userModel.setOperMsg(yzjmdl.getError());
				}

				return Collections.emptyList();
			}

			logger.info("@.........云之家人员查询成功。");

			List<Map<String, Object>> dataList = yzjmdl.getData();
			// Converts the phone entries in place, so the returned maps carry local-format numbers
			// rather than the cloud format sent in the request.
			formatToCosmicPhone(dataList);

			return dataList;
		} catch (Exception e) {
			throw new KDBizException(getExceptionMessage(e.getMessage(), sHttpResponse));
		}
	}

	/**
	 * Builds the request body with the keys eid, type and array. For type 0, array holds the
	 * phones converted to the cloud format; otherwise it holds the openIds. Blank values are
	 * skipped, so if every key is blank the array is empty but the request is still sent. The
	 * models are passed on so that genResponse can mark them failed.
	 */
	private String getUserInfoFromYzj(int type, List<YzjUserModel> userList) {
		List<String> lstUsers = new ArrayList<>(userList.size());
		for (YzjUserModel userModel : userList) {
			if (type == 0) {
				String phone = userModel.getPhone();
				if (StringUtils.isNotBlank(phone)) {
					lstUsers.add(YzjUtils.formatToYzjPhone(phone));
				}
			} else {
				String openId = userModel.getOpenId();
				if (StringUtils.isNotBlank(openId)) {
					lstUsers.add(openId);
				}
			}
		}

		Map<String, Object> mpUsers = new HashMap<>(3);
		mpUsers.put("eid", config.getEid());
		mpUsers.put("type", type);
		mpUsers.put("array", lstUsers);

		return genResponse("/openaccess/input/person/get", mpUsers, userList);
	}

	/**
	 * 根据手机号码或openId查询云之家人员，更新userList
	 * @param userList 人员
	 */
	@Override
	public void getUser(int type, List<YzjUserModel> userList) {
		// Each returned map is matched against the models by openId, by phone compared in local
		// format on both sides, or by email, all ignoring case. Only the first matching model
		// receives the fields before the loop breaks, so a model matched by two results ends up
		// with the later one. Models that are never matched keep their previous values and
		// operSuccess flag.
		List<Map<String, Object>> resultList = getUsers(type, userList);
		if (CollectionUtils.isEmpty(resultList)) {
			return;
		}

		Iterator<Map<String, Object>> iterator = resultList.iterator();
		while (iterator.hasNext()) {
			Map<String, Object> userMap = iterator.next();
			// String.valueOf turns a missing entry into the text "null", which is not blank, so
			// that text still takes part in the comparisons below.
			String openId = String.valueOf(userMap.get(KEY_OPEN_ID));

			// 手机号使用苍穹格式
			String phone = YzjUtils.formatToCosmicPhone(String.valueOf(userMap.get(KEY_PHONE)));
			String email = String.valueOf(userMap.get(KEY_EMAIL));

			for (YzjUserModel userModel : userList) {
				if (StringUtils.isNotBlank(openId) && openId.equalsIgnoreCase(userModel.getOpenId())
						|| StringUtils.isNotBlank(phone)
								&& phone.equalsIgnoreCase(YzjUtils.formatToCosmicPhone(userModel.getPhone()))
						|| StringUtils.isNotBlank(email) && email.equalsIgnoreCase(userModel.getEmail())) {
					userModel.setOperSuccess(true);
					// 在云之家中的唯一标识（获取openId）
					userModel.setOpenId(openId);
					userModel.setName(String.valueOf(userMap.get("name")));
					userModel.setPhotoUrl(String.valueOf(userMap.get("photoUrl")));
					userModel.setPhone(phone);
					userModel.setEmail(email);
					userModel.setDepartment(String.valueOf(userMap.get(KEY_DEPARTMENT)));
					userModel.setJobNo(String.valueOf(userMap.get("jobNo")));
					userModel.setJobTitle(String.valueOf(userMap.get(KEY_JOB_TITLE)));
					String gender = String.valueOf(userMap.get("gender"));
					// A gender of "0" is stored as empty, and any other text is kept. Status keeps
					// only "1"; any other value, for example "2", becomes "0".
					userModel.setGender("0".equals(gender) ? "" : gender);
					String status = String.valueOf(userMap.get("status"));
					userModel.setStatus("1".equals(status) ? status : "0");
					// parseInt throws NumberFormatException when orgUserType is missing or not
					// numeric, and nothing in this method catches it.
					userModel.setOrgUserType(Integer.parseInt(String.valueOf(userMap.get("orgUserType"))));

					break;
				}
			}
		}
	}

	/**
	 * 同步模式为3时才同步，添加人员成功后更新该人员的兼职部门和直接上级
	 * @param userList 人员对象
	 */
	@Override
	public void add(List<YzjUserModel> userList) {
		// Before sending, the phones on the caller's models are rewritten to the cloud format and
		// a job number of "0" is cleared; these changes stay on the models whatever the outcome. A
		// successful reply is mapped back by isbUpdateUserPartJobs, and if at least one user was
		// created, updateUserPartJob follows. A failed reply copies the error onto all models, and
		// any parse exception is rethrown as KDBizException with the raw body.
		if (YzjConfig.SYNCMODE_TO_CLOUDHUB != config.getSyncMode()) {
			return;
		}
		if (CollectionUtils.isEmpty(userList)) {
			return;
		}

		for (YzjUserModel user : userList) {
			// 全部转公有云的格式。导入到公有云
			user.setPhone(YzjUtils.formatToYzjPhone(user.getPhone()));

			if ("0".equals(user.getJobNo())) {
				user.setJobNo("");
			}
		}

		Map<String, Object> mpUsers = new HashMap<>();
		mpUsers.put(PARAM_PERSONS, userList);

		String sHttpResponse = genResponse("/openaccess/input/person/add", mpUsers, userList);
		if (StringUtils.isBlank(sHttpResponse)) {
			return;
		}

		try {
			YzjUsersResponseModel yzjmdl = (YzjUsersResponseModel) JSONUtils.cast(sHttpResponse, YzjUsersResponseModel.class);

			logger.info("@.........云之家人员创建成功。");
			if (null == yzjmdl) {
				return;
			}

			boolean bUpdateUserPartJobs = false;
			if (yzjmdl.isSuccess()) {
				ArrayList<Map<String, Object>> dataList = yzjmdl.getData();
				bUpdateUserPartJobs = isbUpdateUserPartJobs(userList, dataList);
			} else {
				String msg = yzjmdl.getError();
				for (YzjUserModel erpUser : userList) {
					erpUser.setOperSuccess(false);
					erpUser.setOperMsg(msg);
				}
			}
			logger.info("@.........是否同步更新人员的兼职部门分析完成。");

			if (bUpdateUserPartJobs) {
				// 添加人员成功后更新兼职部门信息
				updateUserPartJob(userList);
			}
		} catch (Exception e) {
			throw new KDBizException(getExceptionMessage(e.getMessage(), sHttpResponse));
		}
	}

	/**
	 * Maps each row of the add reply back onto the models. New users have no openId yet, so
	 * matching is by phone in local format or by email, ignoring case. A matched model gets
	 * operSuccess false with the row's msg, or on success the row's openId, local-format phone and
	 * email. Returns true when at least one model was marked successful, and false for an empty
	 * data list.
	 */
	private boolean isbUpdateUserPartJobs(List<YzjUserModel> userList, ArrayList<Map<String, Object>> dataList) {
		if (CollectionUtils.isEmpty(dataList)) {
			return false;
		}
		boolean bUpdateUserPartJobs = false;
		for (Map<String, Object> mpYzjUser : dataList) {
			String phone = String.valueOf(mpYzjUser.get(KEY_PHONE));
			// toString throws NullPointerException when a row lacks openId, msgId or msg; add
			// catches it and rethrows it as KDBizException.
			String openId = mpYzjUser.get(KEY_OPEN_ID).toString();
			String email = String.valueOf(mpYzjUser.get(KEY_EMAIL));

			String msgId = mpYzjUser.get(KEY_MSG_ID).toString();
			String msg = mpYzjUser.get("msg").toString();

			// A row counts as successful only when its msgId equals its openId, ignoring case, and
			// differs from both the row's cloud-format phone and its email. For example, openId
			// abc with msgId abc succeeds, while a msgId equal to the phone fails and passes on
			// the row's msg.
			boolean bSuccess = true;
			if (!openId.equalsIgnoreCase(msgId)
					|| StringUtils.isNotBlank(phone) && YzjUtils.formatToYzjPhone(phone).equalsIgnoreCase(msgId)
					|| StringUtils.isNotBlank(email) && email.equals(msgId)) {
				bSuccess = false;
			}

			// 使用苍穹格式
			phone = YzjUtils.formatToCosmicPhone(phone);
			for (YzjUserModel erpUser : userList) {
				boolean isSameUser = StringUtils.isNotBlank(phone)
						&& phone.equalsIgnoreCase(YzjUtils.formatToCosmicPhone(erpUser.getPhone()))
						|| StringUtils.isNotBlank(email) && email.equalsIgnoreCase(erpUser.getEmail());
				if (!isSameUser) {
					continue;
				}

				if (!bSuccess) {
					erpUser.setOperSuccess(false);
					erpUser.setOperMsg(msg);
				} else {
					erpUser.setOperSuccess(true);
					erpUser.setOpenId(openId);
					erpUser.setPhone(phone);
					erpUser.setEmail(email);

					bUpdateUserPartJobs = true;
				}

			}
		}
		return bUpdateUserPartJobs;
	}

	/**
	 * For each successful model, records its openId and appends its leader to its add-superior
	 * list, without duplicates. It also builds one addPartTimeJobs row for each part job with a
	 * non-blank orgId; all rows share one random commitId. It then deletes the users' stored
	 * part-time jobs, adds the requested ones, and adds and deletes superiors, in that order, so a
	 * job that is both stored and requested is removed and then added again. Any exception is only
	 * logged, so the caller sees no failure.
	 */
	private void updateUserPartJob(List<YzjUserModel> lstUsers) {
		int count = lstUsers.size();
		List<Map<String, String>> lstAddedPartJobs = new ArrayList<>(count);
		String sAddUUID = UUID.randomUUID().toString();
		List<String> openIds = new ArrayList<>(count);
		List<String> addSuperiorList = null;
		Map<String, YzjUserModel> userMap = new HashMap<>(count);

		for (YzjUserModel erpUser : lstUsers) {
			String openId = erpUser.getOpenId();
			// Filled for every model before the success check, keyed by openId; with duplicate
			// openIds the last model wins. getDelPartJobs looks models up here to decide which
			// superiors to add or delete.
			userMap.put(openId, erpUser);
			if (!erpUser.isOperSuccess()) {
				continue;
			}

			String leaderOpenId = erpUser.getLeaderOpenId();
			if (StringUtils.isNotBlank(leaderOpenId)) {
				// 添加直接上级
				addSuperiorList = erpUser.getAddSuperiorList();
				if (addSuperiorList == null) {
					addSuperiorList = new ArrayList<>();
					addSuperiorList.add(leaderOpenId);
					erpUser.setAddSuperiorList(addSuperiorList);
				} else if (!addSuperiorList.contains(leaderOpenId)) {
					addSuperiorList.add(leaderOpenId);
				}
			}

			openIds.add(openId);
			List<Map<String, String>> partJob = erpUser.getPartJob();
			if (CollectionUtils.isEmpty(partJob)) {
				continue;
			}

			for (Map<String, String> mpJob : partJob) {
				String orgId = mpJob.get(KEY_ORG_ID);
				if (StringUtils.isBlank(orgId)) {
					continue;
				}

				Map<String, String> userAddJobs = new HashMap<>(4);
				userAddJobs.put(KEY_COMMIT_ID, sAddUUID);
				userAddJobs.put(KEY_OPEN_ID, erpUser.getOpenId());
				userAddJobs.put(KEY_ORG_ID, orgId);
				userAddJobs.put(KEY_JOB_TITLE, mpJob.get(KEY_JOB_TITLE));

				lstAddedPartJobs.add(userAddJobs);
			}
		}

		try {
			List<Map<String, String>> lstDelPartJobs = new ArrayList<>(count);
			// Besides filling lstDelPartJobs, this prunes each model's add-superior list and
			// builds its delete-superior list, which addSuperior and deleteSuperior read
			// afterwards, so it must run before them.
			getDelPartJobs(openIds, lstDelPartJobs, userMap);

			if (!lstDelPartJobs.isEmpty()) {
				// Sent before the additions so that stored part-time jobs are cleared first. If
				// either call fails at transport level, genResponse marks every model in lstUsers
				// failed.
				genResponse("/openaccess/input/company/deletePartTimeJobs", lstDelPartJobs, lstUsers);
			}

			if (!lstAddedPartJobs.isEmpty()) {
				genResponse("/openaccess/input/company/addPartTimeJobs", lstAddedPartJobs, lstUsers);
			}

			addSuperior(lstUsers);
			deleteSuperior(lstUsers);
		} catch (Exception e) {
			logger.info("@.........云之家人员修改兼职部门失败:" + e.getMessage());
		}
	}

	/**
	 * Queries bos_user rows whose useropenid is in openIds. Each row reads one department entry's
	 * cloud org id, part-job flag and superior openId, so one user can yield several rows. Each
	 * part-job row becomes a delete entry whose commitId and orgId are both the cloud org id. A
	 * stored leader equal to the requested leader, or already in the add list, is dropped from the
	 * add list; any other stored leader is added once to the delete list. For example, stored L1
	 * with requested L2 keeps L2 to add and puts L1 up for deletion.
	 */
	private void getDelPartJobs(List<String> openIds, List<Map<String, String>> lstDelPartJobs,
			Map<String, YzjUserModel> userMap) {
		String selectFields = "id,useropenid,entryentity.dpt.fyzjorgid fyzjorgid,entryentity.ispartjob ispartjob,entryentity.superior.useropenid leaderopenid";
		QFilter idFilter = new QFilter("useropenid", "in", openIds);
		QFilter[] filters = { idFilter };
		DynamicObjectCollection userCol = QueryServiceHelper.query("bos_user", selectFields, filters);
		if (userCol == null || userCol.size() == 0) {
			return;
		}

		for (DynamicObject user : userCol) {
			String openId = user.getString("useropenid");

			if (user.getBoolean("ispartjob") == true) {
				// 是兼职部门，删除
				Map<String, String> userDelJobs = new HashMap<>();
				String yzjOrgId = user.getString("fyzjorgid");
				userDelJobs.put(KEY_COMMIT_ID, yzjOrgId);
				userDelJobs.put(KEY_OPEN_ID, openId);
				userDelJobs.put(KEY_ORG_ID, yzjOrgId);
				lstDelPartJobs.add(userDelJobs);
			}

			String leaderOpenId = user.getString("leaderopenid");
			if (StringUtils.isBlank(leaderOpenId)) {
				// 没有直接上级，跳过
				continue;
			}

			YzjUserModel userModel = userMap.get(openId);
			if (userModel == null) {
				continue;
			}

			// 直接上级存在，但是是当前传入的值
			List<String> addSuperiorList = userModel.getAddSuperiorList();
			if (leaderOpenId.equals(userModel.getLeaderOpenId())
					|| addSuperiorList != null && addSuperiorList.contains(leaderOpenId)) {
				if (addSuperiorList != null) {
					addSuperiorList.remove(leaderOpenId);
				}
				continue;
			}

			// 不是当前传入的值，需要删除
			List<String> deleteSuperiorList = userModel.getDeleteSuperiorList();
			if (deleteSuperiorList == null) {
				deleteSuperiorList = new ArrayList<>();
				deleteSuperiorList.add(leaderOpenId);
				userModel.setDeleteSuperiorList(deleteSuperiorList);
			} else if (!deleteSuperiorList.contains(leaderOpenId)) {
				deleteSuperiorList.add(leaderOpenId);
			}
		}
	}

	/**
	 * 同步模式为 3 时才同步，根据人员的openId修改其人员属性，比如名称、部门
	 * @param userList
	 */
	@Override
	public void update(List<YzjUserModel> userList) {
		// Works in stages on the caller's models. Each model is first set to operSuccess true and
		// its phone is converted to the cloud format. Models whose job number is not "0" go to
		// updateJobNoByOpenIds; a "0" clears the number and skips that step. Only models still
		// marked successful then go through updateOrgById and the updateInfo call. A successful
		// reply leads to updateUserPartJob, a failed reply copies the error onto those models, and
		// a parse exception is rethrown as KDBizException.
		if (YzjConfig.SYNCMODE_TO_CLOUDHUB != config.getSyncMode()) {
			return;
		}
		if (CollectionUtils.isEmpty(userList)) {
			return;
		}

		List<YzjUserModel> userJobNoList = new ArrayList<>(userList.size());
		for (YzjUserModel user : userList) {
			user.setOperSuccess(true);

			// 全部转公有云的格式。导入到公有云
			user.setPhone(YzjUtils.formatToYzjPhone(user.getPhone()));

			// 工号为“0”时清空，不单独修改工号
			if ("0".equals(user.getJobNo())) {
				user.setJobNo("");
				continue;
			}

			userJobNoList.add(user);
		}

		// 单独修改工号
		updateJobNoByOpenIds(userJobNoList);

		// Built after the job-number step, so a model that failed there, for example because of a
		// blank openId or job number, is left out of the remaining updates.
		List<YzjUserModel> userUpdateList = new ArrayList<>(userList.size());
		for (YzjUserModel user : userList) {
			if (user.isOperSuccess()) {
				userUpdateList.add(user);
			}
		}

		if (userUpdateList.isEmpty()) {
			return;
		}

		// updateOrgById may mark more models failed, but they stay in userUpdateList and are still
		// sent to updateInfo.
		updateOrgById(userUpdateList);

		Map<String, Object> mpUsers = new HashMap<>(1);
		mpUsers.put(PARAM_PERSONS, userUpdateList);

		String sHttpResponse = genResponse("/openaccess/input/person/updateInfo", mpUsers, userUpdateList);
		if (StringUtils.isBlank(sHttpResponse)) {
			return;
		}

		try {
			YzjUsersResponseModel yzjmdl = (YzjUsersResponseModel) JSONUtils.cast(sHttpResponse, YzjUsersResponseModel.class);
			if (yzjmdl == null) {
				logger.info("@.........云之家人员修改成功。");
				return;
			}

			boolean bUpdateDept = false;
			if (yzjmdl.isSuccess()) {
				bUpdateDept = isbUpdateDept(userUpdateList, yzjmdl);
			} else {
				String msg = yzjmdl.getError();
				for (YzjUserModel erpUser : userUpdateList) {
					erpUser.setOperSuccess(false);
					erpUser.setOperMsg(msg);
				}
			}
			logger.info("@.........是否更新人员的部门和兼职职位分析完成。");
			if (bUpdateDept) {
				// 更新人员成功后再更新兼职部门信息
				updateUserPartJob(userUpdateList);
			}

			logger.info("@.........云之家人员修改成功。");
		} catch (Exception e) {
			throw new KDBizException(getExceptionMessage(e.getMessage(), sHttpResponse));
		}
	}

	/**
	 * Matches reply rows to models by exact openId equality. A row is a success when its msgId
	 * equals its openId, ignoring case; otherwise its msg is set on the matching model. Rows with
	 * a blank openId are skipped. A missing openId, msgId or msg key throws NullPointerException,
	 * which update rethrows as KDBizException. Returns true when any model was marked successful.
	 */
	private boolean isbUpdateDept(List<YzjUserModel> userList, YzjUsersResponseModel yzjmdl) {
		ArrayList<Map<String, Object>> dataList = yzjmdl.getData();
		if (CollectionUtils.isEmpty(dataList)) {
			return false;
		}

		boolean bUpdateDept = false;
		for (Map<String, Object> mpYzjUser : yzjmdl.getData()) {
			String openId = mpYzjUser.get(KEY_OPEN_ID).toString();

			String msgId = mpYzjUser.get(KEY_MSG_ID).toString();
			String msg = mpYzjUser.get("msg").toString();

			boolean bSuccess = openId.equalsIgnoreCase(msgId);
			for (YzjUserModel erpUser : userList) {
				if (StringUtils.isBlank(openId) || !openId.equals(erpUser.getOpenId())) {
					continue;
				}

				if (!bSuccess) {
					erpUser.setOperSuccess(false);
					erpUser.setOperMsg(msg);
				} else {
					erpUser.setOperSuccess(true);
					erpUser.setOpenId(openId);

					bUpdateDept = true;
				}
			}
		}
		return bUpdateDept;
	}

	/**
	 * 同步模式为 3 时才调用，根据openId从云之家中删除人员
	 * @param userList
	 */
	@Override
	public void delete(List<YzjUserModel> userList) {
		// Sends the openIds of all models in one delete request. On a reply with success false,
		// only the message is set on each model and operSuccess keeps its value. Transport
		// failures are still marked by genResponse, and parse exceptions are rethrown as
		// KDBizException.
		if (YzjConfig.SYNCMODE_TO_CLOUDHUB != config.getSyncMode()) {
			return;
		}
		if (CollectionUtils.isEmpty(userList)) {
			return;
		}

		List<String> openIds = new ArrayList<>(userList.size());
		for (YzjUserModel userModel : userList) {
			openIds.add(userModel.getOpenId());
		}

		Map<String, Object> mpUsers = new HashMap<>();
		mpUsers.put("openIds", openIds);

		String sHttpResponse = genResponse("/openaccess/input/person/delete", mpUsers, userList);
		if (StringUtils.isBlank(sHttpResponse)) {
			return;
		}

		try {
			YzjUsersResponseModel yzjmdl = (YzjUsersResponseModel) JSONUtils.cast(sHttpResponse, YzjUsersResponseModel.class);
			if (yzjmdl != null && !yzjmdl.isSuccess()) {
				for (YzjUserModel userModel : userList) {
					userModel.setOperMsg(yzjmdl.getError());
				}
			}
		} catch (Exception e) {
			throw new KDBizException(getExceptionMessage(e.getMessage(), sHttpResponse));
		}
	}

	/**
	 * 调用云之家修改手机号接口
	 */
	@Override
	public boolean updatePhone(List<Map<String, String>> lstUsers) {
		// Throws KDBizException through validateParam when the list is empty. It then builds one
		// YzjPhoneParam from each map's openId and phone entries. Returns false as soon as any
		// result from batchUpdatePhone is unsuccessful, and true otherwise.
		validateParam(lstUsers);

		List<YzjPhoneParam> params = new ArrayList<>(lstUsers.size());
		YzjPhoneParam phoneParam = null;
		for (Map<String, String> mp : lstUsers) {
			phoneParam = new YzjPhoneParam(mp.get(KEY_OPEN_ID), mp.get(KEY_PHONE));
			params.add(phoneParam);
		}

		List<YzjApiRes> resList = batchUpdatePhone(params);
		for (YzjApiRes res : resList) {
			if (!res.isSuccess()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 同步模式为 3 时才调用，对 userList 中的人员进行批量设置部门负责人
	 * @param userList 新建的人员列表
	 */
	@Override
	public void addOrgAdmin(List<YzjUserModel> userList) {
		// Also does nothing for more than 1000 models. Each row uses the model's departmentID as
		// commitId, so reply rows can be mapped back. Every row returned in data is taken as a
		// failure for all models with that department id and passes on its errorMsg text. An empty
		// data list therefore means that all rows succeeded, and several models in one department
		// all receive the same error.
		if (YzjConfig.SYNCMODE_TO_CLOUDHUB != config.getSyncMode() || CollectionUtils.isEmpty(userList) || userList.size() > 1000) {
			return;
		}

		List<Map<String, Object>> adminList = new ArrayList<>(userList.size());
		for (YzjUserModel user : userList) {
			Map<String, Object> mpUsers = new HashMap<>(4);
			mpUsers.put(KEY_DEPARTMENT, user.getDepartment());
			mpUsers.put(KEY_OPEN_ID, user.getOpenId());
			mpUsers.put("weights", user.getWeights());
			mpUsers.put(KEY_COMMIT_ID, user.getDepartmentID());

			adminList.add(mpUsers);
		}

		String sHttpResponse = genResponse("/openaccess/input/company/setOrgAdmins", adminList, userList);
		if (StringUtils.isBlank(sHttpResponse)) {
			return;
		}

		try {
			YzjUsersResponseModel yzjmdl = (YzjUsersResponseModel) JSONUtils.cast(sHttpResponse, YzjUsersResponseModel.class);
			if (null == yzjmdl || CollectionUtils.isEmpty(yzjmdl.getData())) {
				logger.info("@.........YzjUsersResponseModel为null或者data数据不存在，云之家批量设置部门负责人成功。");
				return;
			}

			for (Map<String, Object> resultMap : yzjmdl.getData()) {
				for (YzjUserModel user : userList) {
					if (String.valueOf(user.getDepartmentID()).equalsIgnoreCase(String.valueOf(resultMap.get(KEY_COMMIT_ID)))) {
						user.setOperSuccess(false);
						user.setOperMsg(String.valueOf(resultMap.get("errorMsg")));
					}
				}
			}
			logger.info("@.........云之家批量设置部门负责人成功。");
		} catch (Exception e) {
			throw new KDBizException(getExceptionMessage(e.getMessage(), sHttpResponse));
		}

	}

	/**
	 * 调用云之家删除部门负责人接口(批量)
	 */
	@Override
	public void deleteOrgAdmin(List<YzjUserModel> userList) {
		// Uses the same limits and commitId mapping as addOrgAdmin, but the rows are wrapped under
		// a list entry next to deleteAll false, and the failure text is read from the reply's
		// error key instead of errorMsg.
		if (YzjConfig.SYNCMODE_TO_CLOUDHUB != config.getSyncMode() || CollectionUtils.isEmpty(userList) || userList.size() > 1000) {
			return;
		}

		Map<String, Object> params = new HashMap<>(2);
		params.put("deleteAll", Boolean.FALSE);

		List<Map<String, Object>> adminList = new ArrayList<>(userList.size());
		for (YzjUserModel user : userList) {
			Map<String, Object> mpUsers = new HashMap<>();
			mpUsers.put(KEY_DEPARTMENT, user.getDepartment());
			mpUsers.put(KEY_OPEN_ID, user.getOpenId());
			mpUsers.put(KEY_COMMIT_ID, user.getDepartmentID());

			adminList.add(mpUsers);
		}
		
		params.put("list", adminList);

		String sHttpResponse = genResponse("/openaccess/input/company/deleteOrgAdmins", params, userList);
		if (StringUtils.isBlank(sHttpResponse)) {
			return;
		}

		try {
			YzjUsersResponseModel yzjmdl = (YzjUsersResponseModel) JSONUtils.cast(sHttpResponse, YzjUsersResponseModel.class);
			if (null == yzjmdl || CollectionUtils.isEmpty(yzjmdl.getData())) {
				logger.info("@.........yzjmdl为null或者data为空，云之家批量删除部门负责人成功。");
				return;
			}

			for (Map<String, Object> resultMap : yzjmdl.getData()) {
				for (YzjUserModel user : userList) {
					if (String.valueOf(user.getDepartmentID()).equalsIgnoreCase(String.valueOf(resultMap.get(KEY_COMMIT_ID)))) {
						user.setOperSuccess(false);
						user.setOperMsg(String.valueOf(resultMap.get("error")));
					}
				}
			}
			logger.info("@.........云之家批量删除部门负责人成功。");
		} catch (Exception e) {
			throw new KDBizException(getExceptionMessage(e.getMessage(), sHttpResponse));
		}
	}

	/**
	 * 此接口暂无实现
	 */
	@Override
	public void updateStatus(List<YzjUserModel> userModelList) {
	}

	/**
	 * 同步模式为 3 时才调用，通过组织（部门）ID，更新该人员所在组织（部门）
	 * @param userModelList 人员对象
	 */
	@Override
	public void updateOrgById(List<YzjUserModel> userModelList) {
		// Sends each model's openId together with its cloud org id. Reply rows without a msg are
		// ignored; a row with a msg fails the model whose openId equals the row's msgId, ignoring
		// case. As in addSuperior and deleteSuperior, a parse exception is only logged here, so
		// update continues after it.
		if (YzjConfig.SYNCMODE_TO_CLOUDHUB != config.getSyncMode()) {
			return;
		}
		if (CollectionUtils.isEmpty(userModelList)) {
			logger.warn("人员参数为空");
			return;
		}

		Map<String, Object> paramMap = new HashMap<>();
		List<Map<String, Object>> userMapList = new ArrayList<>(userModelList.size());
		for (YzjUserModel user : userModelList) {
			Map<String, Object> userMap = new HashMap<>();
			userMap.put(KEY_OPEN_ID, user.getOpenId());
			userMap.put(KEY_ORG_ID, user.getYzjOrgId());
			userMapList.add(userMap);
		}
		paramMap.put("persons", userMapList);

		String sHttpResponse = genResponse("/openaccess/input/person/updateDeptByDeptId", paramMap, userModelList);

		if (StringUtils.isBlank(sHttpResponse)) {
			return;
		}

		try {

			YzjUsersResponseModel yzjmdl = (YzjUsersResponseModel) JSONUtils.cast(sHttpResponse, YzjUsersResponseModel.class);
			if (null == yzjmdl || CollectionUtils.isEmpty(yzjmdl.getData())) {
				logger.info("@.........YzjUsersResponseModel为null或者data为空，"
					+ "云之家通过组织id更新人员组织成功.");
				return;
			}

			for (Map<String, Object> resultMap : yzjmdl.getData()) {
				if (StringUtils.isBlank(resultMap.get("msg"))) {
					continue;
				}

				for (YzjUserModel user : userModelList) {
					if (String.valueOf(user.getOpenId()).equalsIgnoreCase(String.valueOf(resultMap.get(KEY_MSG_ID)))) {
						user.setOperSuccess(false);
						user.setOperMsg(String.valueOf(resultMap.get("msg")));
					}
				}
			}
			logger.info("@.........云之家通过组织id更新人员组织成功.");
		} catch (Exception e) {
			logger.info("@.........云之家通过组织id更新人员组织败:" + sHttpResponse + e.getMessage());
		}
	}

	/**
	 * Posts one request and returns the body, or an empty string on failure; callers stop when
	 * isBlank reports the result empty. After post, it reads the success flag, message and
	 * response back from the same YzjData. If the post failed, each model in userList gets
	 * operSuccess false and the post message; if the body is blank, each gets a localized retry
	 * message. A null userList, as the phone and email batch methods pass, skips this marking.
	 */
	private String genResponse(String api, Object param, List<YzjUserModel> userList) {
		YzjData yzjData = new YzjData();
		yzjData.setApi(api);
		yzjData.setParams(param);

		post(yzjData);

		String response = yzjData.getResponse();
		if (!yzjData.isSuccess()) {
			if (userList != null) {
				for (YzjUserModel user : userList) {
					user.setOperSuccess(false);
					user.setOperMsg(yzjData.getMsg());
				}
			}
			return "";
		}

		if (StringUtils.isBlank(response)) {
			if (userList != null) {
				for (YzjUserModel user : userList) {
					user.setOperSuccess(false);
					user.setOperMsg(ResManager.loadKDString("云之家返回信息为空，请重试。", "YzjUserPubCloudService_1", SYSTEM_TYPE, new Object[0]));
				}
			}
			return "";
		}

		return response;
	}

	@Override
	public YzjData getAll() {
		// Collects all users through the inherited batch fetch, then converts the phone entries of
		// the collected data list to the local format in place.
		YzjData yzjData = new YzjData();
		yzjData.setApi("/openaccess/input/person/getall");

		getBatchData(yzjData);
		// 手机号使用苍穹格式
		formatToCosmicPhone(yzjData.getDataList());

		return yzjData;
	}

	/**
	 * 将返回数据中的手机号转换为苍穹格式
	 */
	private void formatToCosmicPhone(List<Map<String, Object>> dataList) {
		// Blank or missing phone entries are skipped. Every other entry is replaced in the same
		// map with YzjUtils.formatToCosmicPhone of its text.
		for (Map<String, Object> dataMap : dataList) {
			Object phone = dataMap.get(KEY_PHONE);
			if (StringUtils.isBlank(phone)) {
				continue;
			}
			dataMap.put(KEY_PHONE, YzjUtils.formatToCosmicPhone(phone.toString()));
		}
	}

	/**
	 * Fetches all department administrators in batches. Unlike getAllSuperior it does not check
	 * the enable flag, and phones are not converted.
	 */
	@Override
	public YzjData getAllCharge() {
		YzjData yzjData = new YzjData();
		yzjData.setApi("/openaccess/input/company/queryOrgAdmins");

		getBatchData(yzjData);

		return yzjData;
	}

	@Override
	public YzjData getAllPartJob() {
		YzjData yzjData = new YzjData();
		yzjData.setApi("/openaccess/input/company/queryPartTimeJobs");

		getBatchData(yzjData);

		return yzjData;
	}

	/**
	 * Returns an empty YzjData with no API path when the integration is disabled; otherwise
	 * fetches all relations in batches.
	 */
	@Override
	public YzjData getAllSuperior() {
		YzjData yzjData = new YzjData();
		if (!config.isEnable()) {
			logger.warn("系统未启用云之家");
			return yzjData;
		}
		yzjData.setApi("/openaccess/input/company/queryRelations");

		getBatchData(yzjData);
		return yzjData;
	}

	/**
	 * 同步模式为 3 时才调用，调用云之家新增人员直接上级接口
	 * @param userList 人员对象
	 */
	@Override
	public void addSuperior(List<YzjUserModel> userList) {
		// Builds one addRelations row for each model and each leader in its add-superior list,
		// with relationType LEADER and commitId openId_leaderOpenId; for example, u1 with leader
		// u9 gives u1_u9. Models without an openId or an add list are skipped, and no request is
		// sent when no row results. A failed reply prefixes the error with a localized text and
		// fails every model in userList, not only those sent. Parse exceptions are only logged.
		if (YzjConfig.SYNCMODE_TO_CLOUDHUB != config.getSyncMode()) {
			return;
		}
		if (CollectionUtils.isEmpty(userList)) {
			return;
		}

		List<Map<String, Object>> userMapList = new ArrayList<>();
		for (YzjUserModel user : userList) {
			String openId = user.getOpenId();
			if (StringUtils.isBlank(openId)) {
				continue;
			}

			List<String> superiorList = user.getAddSuperiorList();
			if (CollectionUtils.isEmpty(superiorList)) {
				continue;
			}
			for (String leaderOpenId : superiorList) {
				Map<String, Object> userMap = new HashMap<>();
				userMap.put(KEY_COMMIT_ID, openId + "_" + leaderOpenId);
				userMap.put(KEY_OPEN_ID, openId);
				
				userMap.put("leaderOpenId", leaderOpenId);
				userMap.put("relationType", "LEADER");
				userMapList.add(userMap);
			}
		}
		if (userMapList.isEmpty()) {
			return;
		}

		String sHttpResponse = genResponse("/openaccess/input/company/addRelations", userMapList, userList);
		if (StringUtils.isBlank(sHttpResponse)) {
			return;
		}

		try {

			YzjUsersResponseModel yzjmdl = (YzjUsersResponseModel) JSONUtils.cast(sHttpResponse, YzjUsersResponseModel.class);

			if (yzjmdl == null) {
				return;
			} else if (yzjmdl.isSuccess()) {
				logger.info("@.........云之家新增人员直接上级 。");
			} else {
				String msg = yzjmdl.getError();
				for (YzjUserModel erpUser : userList) {
					erpUser.setOperSuccess(false);
					erpUser.setOperMsg(ResManager.loadKDString("更新直接上级时，", "YzjUserPubCloudService_2", SYSTEM_TYPE, new Object[0]) + msg);
				}
				logger.info("@.........云之家新增人员直接失败 。");
			}
		} catch (Exception e) {
			logger.info(getExceptionMessage(e.getMessage(), sHttpResponse));
		}
	}

	/**
	 * 同步模式为 3 时才调用，调用云之家删除人员直接上级接口
	 * @param userList 人员对象
	 */
	@Override
	public void deleteSuperior(List<YzjUserModel> userList) {
		// Mirrors addSuperior for the delete-superior lists and the deleteRelations endpoint, with
		// the same commitId format, relationType and failure handling.
		if (YzjConfig.SYNCMODE_TO_CLOUDHUB != config.getSyncMode()) {
			return;
		}
		if (CollectionUtils.isEmpty(userList)) {
			return;
		}

		List<Map<String, Object>> userMapList = new ArrayList<>();
		for (YzjUserModel user : userList) {
			String openId = user.getOpenId();
			List<String> superiorList = user.getDeleteSuperiorList();
			if (StringUtils.isBlank(openId) || CollectionUtils.isEmpty(superiorList)) {
				continue;
			}

			for (String leaderOpenId : superiorList) {
				Map<String, Object> userMap = new HashMap<>();
				userMap.put(KEY_COMMIT_ID, openId + "_" + leaderOpenId);
				userMap.put(KEY_OPEN_ID, openId);
				
				userMap.put("leaderOpenId", leaderOpenId);
				userMap.put("relationType", "LEADER");
				userMapList.add(userMap);
			}
		}
		if (userMapList.isEmpty()) {
			return;
		}

		String sHttpResponse = genResponse("/openaccess/input/company/deleteRelations", userMapList, userList);
		if (StringUtils.isBlank(sHttpResponse)) {
			return;
		}

		try {
			YzjUsersResponseModel yzjmdl = (YzjUsersResponseModel) JSONUtils.cast(sHttpResponse, YzjUsersResponseModel.class);

			if (yzjmdl == null) {
				logger.info("@.........云之家新增人员直接上级成功。");
			} else if (yzjmdl.isSuccess()) {
				logger.info("@.........云之家删除人员直接上级 。");
			} else {
				String msg = yzjmdl.getError();
				for (YzjUserModel erpUser : userList) {
					erpUser.setOperSuccess(false);
					erpUser.setOperMsg(ResManager.loadKDString("更新直接上级时，", "YzjUserPubCloudService_2", SYSTEM_TYPE, new Object[0]) + msg);
				}
				logger.info("@.........云之家删除人员直接失败 。");
			}
		} catch (Exception e) {
			logger.info(getExceptionMessage(e.getMessage(), sHttpResponse));
		}
	}

	/**
	 * Validates the list, then pre-fills one result per parameter, in input order, with success
	 * true and msgId set to its openId. When the sync mode is not SYNCMODE_TO_CLOUDHUB, these
	 * all-success results are returned without any request. Otherwise the phones are sent in cloud
	 * format and the body goes to the inherited parseResponse with the result list. genResponse
	 * gets a null user list here, so the results change only through parseResponse.
	 */
	@Override
	public List<YzjApiRes> batchUpdatePhone(List<YzjPhoneParam> params) {
		validateParam(params);

		List<YzjApiRes> resList = new ArrayList<>(params.size());
		Map<String, Object> personsMap = new HashMap<>(1);
		List<Map<String, String>> personList = new ArrayList<>(params.size());
		Map<String, String> paramMap = null;
		YzjApiRes res = null;

		for (YzjPhoneParam phoneParam : params) {
			paramMap = new HashMap<>(2);
			paramMap.put(KEY_OPEN_ID, phoneParam.getOpenId());
			paramMap.put(KEY_PHONE, YzjUtils.formatToYzjPhone(phoneParam.getPhone()));
			personList.add(paramMap);

			res = new YzjApiRes();
			res.setSuccess(true);
			res.setMsgId(phoneParam.getOpenId());
			resList.add(res);
		}

		if (YzjConfig.SYNCMODE_TO_CLOUDHUB != config.getSyncMode()) {
			return resList;
		}

		personsMap.put(PARAM_PERSONS, personList);
		parseResponse(genResponse("/openaccess/input/person/updatePhone", personsMap, null), resList);

		return resList;
	}

	/**
	 * Follows the same flow as batchUpdatePhone for email addresses, which are sent unchanged to
	 * the updateEmailUnbound endpoint.
	 */
	@Override
	public List<YzjApiRes> batchUpdateEmail(List<YzjEmailParam> params) {
		validateParam(params);

		List<YzjApiRes> resList = new ArrayList<>(params.size());
		Map<String, Object> personsMap = new HashMap<>(1);
		List<Map<String, String>> personList = new ArrayList<>(params.size());
		Map<String, String> paramMap = null;
		YzjApiRes res = null;
		for (YzjEmailParam emailParam : params) {
			paramMap = new HashMap<>(2);
			paramMap.put(KEY_OPEN_ID, emailParam.getOpenId());
			paramMap.put(KEY_EMAIL, emailParam.getEmail());
			personList.add(paramMap);

			res = new YzjApiRes();
			res.setSuccess(true);
			res.setMsgId(emailParam.getOpenId());
			resList.add(res);
		}

		if (YzjConfig.SYNCMODE_TO_CLOUDHUB != config.getSyncMode()) {
			return resList;
		}

		personsMap.put(PARAM_PERSONS, personList);
		parseResponse(genResponse("/openaccess/input/person/updateEmailUnbound", personsMap, null), resList);

		return resList;
	}

	/**
	 * 同步模式为 3 时才同步，根据openId修改人员的工号
	 * @param userList 人员对象
	 */
	@Override
	public void updateJobNoByOpenIds(List<YzjUserModel> userList) {
		// First looks up the current cloud job number of each openId by calling getUser on new
		// query models, so the lookup does not overwrite the caller's models. A model with a blank
		// openId or job number fails with a localized message. A model whose number already
		// matches is marked successful and not sent. The remaining models are sent with commitId
		// equal to openId, which lets reply rows be mapped back through userMap.
		if (YzjConfig.SYNCMODE_TO_CLOUDHUB != config.getSyncMode()) {
			return;
		}
		if (CollectionUtils.isEmpty(userList)) {
			return;
		}

		int count = userList.size();
		ArrayList<YzjUserModel> yzjUserList = new ArrayList<>(count);
		for (YzjUserModel userModel : userList) {
			YzjUserModel queryUserModel = new YzjUserModel();
			queryUserModel.setOpenId(userModel.getOpenId());
			yzjUserList.add(queryUserModel);
		}

		getUser(1, yzjUserList);
		Map<String, String> openIdJobNoMap = new HashMap<>(count);
		// Keyed by the openId that getUser wrote back; with duplicate openIds the last job number
		// wins.
		for (YzjUserModel userModel : yzjUserList) {
			openIdJobNoMap.put(userModel.getOpenId(), userModel.getJobNo());
		}

		List<Map<String, String>> params = new ArrayList<>(count);
		Map<String, YzjUserModel> userMap = new HashMap<>(count);
		for (YzjUserModel user : userList) {
			String openId = user.getOpenId();
			if (StringUtils.isBlank(openId)) {
				user.setOperMsg(ResManager.loadKDString("云之家公开码不能为空，请输入。", "YzjUserPubCloudService_3", SYSTEM_TYPE, new Object[0]));
				user.setOperSuccess(false);
				continue;
			}

			String jobNo = user.getJobNo();
			if (StringUtils.isBlank(jobNo)) {
				user.setOperMsg(ResManager.loadKDString("“工号”不能为空，请输入。", "YzjUserPubCloudService_4", SYSTEM_TYPE, new Object[0]));
				user.setOperSuccess(false);
				continue;
			}

			// 已经是期望的工号
			if (jobNo.equals(openIdJobNoMap.get(openId))) {
				user.setOperSuccess(true);
				continue;
			}

			Map<String, String> param = new HashMap<>(3);
			param.put(KEY_COMMIT_ID, openId);
			param.put(KEY_OPEN_ID, openId);
			param.put("jobNo", jobNo);
			params.add(param);

			userMap.put(openId, user);
		}

		if (params.isEmpty()) {
			return;
		}

		Map<String, Object> mpUsers = new HashMap<>(1);
		mpUsers.put("persons", params);

		// genResponse receives the full userList, so a transport failure also marks models that
		// were skipped as blank or already up to date.
		String sHttpResponse = genResponse("/openaccess/input/person/updateJobNoByOpenIds", mpUsers, userList);
		if (StringUtils.isBlank(sHttpResponse)) {
			return;
		}

		try {

			YzjUsersResponseModel yzjmdl = (YzjUsersResponseModel) JSONUtils.cast(sHttpResponse, YzjUsersResponseModel.class);
			if (yzjmdl == null) {
				logger.info("@.........云之家人员修改工号失败。");
				return;
			}
			if (yzjmdl.isSuccess()) {
				ArrayList<Map<String, Object>> dataList = yzjmdl.getData();
				if (CollectionUtils.isEmpty(dataList)) {
					return;
				}

				for (Map<String, Object> dataMap : dataList) {
					Object commitId = dataMap.get(KEY_COMMIT_ID);
					// commitId comes back as an Object, and the lookup finds a model when that
					// value equals the openId string sent as commitId.
					YzjUserModel user = userMap.get(commitId);
					if (user == null) {
						continue;
					}

					// 返回码为209时不视为失败
					Object msgCode = dataMap.get("msgCode");
					if ("209".equals(String.valueOf(msgCode))) {
						continue;
					}

					Object msg = dataMap.get("msg");
					// A row with a non-blank msg fails its model. A row without msg leaves
					// operSuccess as the caller set it, so a sent model stays successful unless
					// the reply reports it.
					if (StringUtils.isNotBlank(msg)) {
						user.setOperSuccess(false);
						user.setOperMsg(msg.toString());
						continue;
					}
				}
			} else {
				String msg = yzjmdl.getError();
				for (YzjUserModel erpUser : userList) {
					erpUser.setOperSuccess(false);
					erpUser.setOperMsg(msg);
				}
			}
			logger.info("@.........云之家人员修改工号成功。");
		} catch (Exception e) {
			throw new KDBizException(getExceptionMessage(e.getMessage(), sHttpResponse));
		}
	}

	/**
	 * 获取云之家异常信息
	 * @param exceptionMsg 异常信息
	 * @param httpRespMsg  通信返回信息
	 * @return 异常信息
	 */
	private String getExceptionMessage(String exceptionMsg, String httpRespMsg) {
		// Concatenates a localized label, the exception message, a second localized label and the
		// raw response. For example, exception text X and body B give label1 + X + label2 + B, and
		// String.format prints a null message or body as "null".
		return String.format("%s%s%s%s", ResManager.loadKDString("异常信息：", "YzjUserPubCloudService_5", SYSTEM_TYPE, new Object[0]), exceptionMsg,
				ResManager.loadKDString(" 云之家返回信息：", "YzjUserPubCloudService_6", SYSTEM_TYPE, new Object[0]), httpRespMsg);
	}

	/**
	 * Shared guard for updatePhone and the batch phone and email methods. It throws a localized
	 * KDBizException when CollectionUtils.isEmpty reports the collection empty, before any list is
	 * built or request sent.
	 */
	private void validateParam(Collection<?> params) {
		if (CollectionUtils.isEmpty(params)) {
			throw new KDBizException(ResManager.loadKDString("参数不能为空。", "YzjUserPubCloudService_7", SYSTEM_TYPE, new Object[0]));
		}
	}
}
