/*
 * Base operation plugin shared by the user delete, disable and enable plugins. It makes sure the
 * user type fields are loaded and registers UserOperationValidator. Subclasses call
 * genSelectedUserChangeInfo before the transaction; it reloads the users, fills userChangeList and
 * gathers open ids for delYzjUser. At the end of the transaction it picks out business partner
 * users for the overridable hook. After the transaction it clears caches, saves the collected
 * change entries on a pool thread and writes user history and license difference records.
 */
package kd.bos.sec.user;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.utils.msg.UserMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.history.UserHistoryUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.sec.user.utils.YptSynLogUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.user.cache.UserCache;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.user.YzjUserModel;
import kd.bos.yzj.service.YzjServiceFactory;

/**
 * 用户操作插件
 *
 */
public class UserOperPlugin extends AbstractOperationServicePlugIn {

	protected static Log logger = LogFactory.getLog(UserOperPlugin.class);
	/**
	 * Created on first use by getYzjUserService; setYzjUserService replaces it.
	 */
	private IYzjUserService yzjUserService;
	/**
	 * Filled in genSelectedUserChangeInfo and read in afterExecuteOperationTransaction. Both calls
	 * must therefore run on the same plugin instance, in that order, for the change entries to be
	 * saved.
	 */
	protected List<Map<String, Object>> userChangeList = new ArrayList<>();

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);

		List<String> fieldKeys = e.getFieldKeys();
		// Both fields are added if missing so that the validator's usertype check and the category
		// checks on usertypes can read them.
		if (!fieldKeys.contains("usertype")) {
			fieldKeys.add("usertype");
		}
        if (!fieldKeys.contains("usertypes")) {
            fieldKeys.add("usertypes");
        }
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new UserOperationValidator());
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs event) {
		super.endOperationTransaction(event);

		DynamicObject[] dataEntities = event.getDataEntities();
		if (dataEntities == null || dataEntities.length == 0) {
			return;
		}
		// This calls the private array overload, which then calls the protected list overload that
		// subclasses override.
		operateBizPartnerUser(dataEntities);
	}

	/**
	 * 商户人员【启用】/【禁用】/【删除】时，同步更新商务伙伴用户数据
	 * 
	 * @param dataEntities 当前人员对象
	 */
	private void operateBizPartnerUser(DynamicObject[] dataEntities) {
		// Collects each user with at least one type of category "2". The break adds a user only
		// once, so types with categories "1" and "2" still give one id.
		List<Long> userIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject userObj : dataEntities) {
            DynamicObjectCollection userTypesCol = userObj.getDynamicObjectCollection("usertypes");
            if (CollectionUtils.isEmpty(userTypesCol)) {
                continue;
            }
            for (DynamicObject usertypesObj : userTypesCol) {
                DynamicObject usertypeObj = usertypesObj.getDynamicObject("fbasedataId");
                if (usertypeObj == null || !"2".equals(usertypeObj.getString("category"))) {
                    continue;
                }
                userIds.add(userObj.getLong("id"));
                break;
            }
        }
		// Without partner users, the subclass hook is never called.
		if (userIds.isEmpty()) {
			return;
		}
	    try {
            operateBizPartnerUser(userIds);
        } catch (Exception e) {
	        // Any failure in the hook is rethrown as a KDBizException: a localized prefix followed
	        // by the original message.
	        throw new KDBizException(ResManager.loadKDString("处理商务伙伴用户时发生异常，请重试或者根据提示处理：", "UserOperPlugin_0", "bos-sec-user" ) + e.getMessage());
        }
	}

	/**
	 * Does nothing here; the delete, disable and enable plugins override it.
	 */
	protected void operateBizPartnerUser(List<Long> userIds) {
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        List<ExtendedDataEntity> selectRows = e.getSelectedRows();
        String operationKey = e.getOperationKey().toLowerCase();
        if (Utils.isListEmpty(selectRows)) {
			logger.info(operationKey + "："+"已选数据为空，人员操作终止。");
            return;
        }

        DataEntityCacheManager cacheManager = new DataEntityCacheManager(EntityMetadataCache.getDataEntityType("bos_userposition"));
        // Cached bos_userposition data is removed for the whole data type, not per user.
        cacheManager.removeByDt();

        List<Long> userIds = new ArrayList<>(selectRows.size());
        // isAddNew stays true only while no selected user came from the database. Its inverse goes
        // to saveUserHistory, so one new user plus one loaded user gives true.
        boolean isAddNew = true;
        for (ExtendedDataEntity dataEntity : selectRows) {
            DynamicObject user = dataEntity.getDataEntity();
            if (isAddNew && user.getDataEntityState().getFromDatabase()) {
                isAddNew = false;
            }
            userIds.add(user.getLong("id"));
            // The main org cache entry of each selected user is updated with null.
            UserCache.updateUserMainOrgIdCache(user.getString("id"), null);
        }

        // Runs on a pool thread, passing the first selected user's entity together with the whole
        // userChangeList.
        ThreadPools.executeOnce("UserOperPlugin.saveUserChange", ()-> {
            UserOperationUtils.saveUserChange(selectRows.get(0).getDataEntity(), userChangeList);
        });

		// The set removes duplicate ids and is captured by the license lambda below.
		Set<Long> userIdSet = new HashSet<>(userIds);
        // Delete writes delete history and removes sync logs. Any other key writes normal history,
        // and every key except disable also records the license difference.
        if("delete".equalsIgnoreCase(operationKey)) {
            logger.info(operationKey + "："+"开始记录执行了删除操作的人员历史数据。");
            UserHistoryUtils.saveUserDeleteHistory(userIds);
            YptSynLogUtils.deleteLogByUserIds(userIds);
        } else {
			if(!"disable".equalsIgnoreCase(operationKey)){
            	logger.info(operationKey + "："+"人员执行操作后记录许可差量信息。");
				ThreadPools.executeOnce("UserOperPlugin.addUsers2LicGroupDif", ()-> {
					LicenseServiceHelper.addUsers2LicGroupDif(userIdSet);
				});
			}
        	logger.info(operationKey + "："+"开始记录人员操作后的历史记录。");
			UserHistoryUtils.saveUserHistory(userIds, !isAddNew);
        }
	}

	/**
	 * A null or empty list returns true without a remote call. The first model carrying a
	 * non-blank operMsg sets cancel message M00030 and returns false, as does any exception thrown
	 * by the service.
	 */
	public boolean delYzjUser(BeforeOperationArgs operArgs, List<String> openIds) {
		if (CollectionUtils.isEmpty(openIds)) {
			return true;
		}
		logger.info("@......开始删除云之家人员。");
		List<YzjUserModel> userList = new ArrayList<>(openIds.size());
		for (String openId : openIds) {
			YzjUserModel userModel = new YzjUserModel();
			userModel.setOpenId(openId);
			userList.add(userModel);
		}
		try {
			getYzjUserService().delete(userList);
			for (YzjUserModel userModel : userList) {
				String msg = userModel.getOperMsg();
				if (StringUtils.isNotBlank(msg)) {
	                operArgs.setCancelMessage(UserMessage.getMessage("M00030", new Object[]{msg}));
	                return false;
				}
			}
			logger.info("@......完成删除云之家人员。");
			return true;
		} catch (Exception e) {
			logger.info("@......删除云之家人员错误：" + e.getMessage());
            operArgs.setCancelMessage(UserMessage.getMessage("M00030", new Object[]{e.getMessage()}));
			return false;
		}
	}

	public DynamicObject[] genSelectedUserChangeInfo(BeforeOperationArgs e, String userChangeType, boolean findByPhone, List<String> openIds, List<YzjUserModel> addUserList) {
		// Returns null when the operation has no valid entities; callers must expect that.
		DynamicObject[] userArr = getSelectedUserInfo(e);
		if (userArr == null || userArr.length == 0) {
			return userArr;
		}
		long currUserId = RequestContext.get().getCurrUserId();
		Date date = new Date();
		List<YzjUserModel> noOpenIdUserList = new ArrayList<>();
		for (DynamicObject user : userArr) {
			// Open ids are collected for every user whatever the sync mode. Users found without an
			// open id are looked up only when syncToYzj is true.
			this.findYzjOpenIds(openIds, noOpenIdUserList, user);
			userChangeList.add(UserOperationUtils.genUserChange(user, userChangeType));
			// Type "4" clears the external ids and stamps the disabler and date. Type "5" clears
			// the disabler and date. Other types change no field here.
			if ("4".equals(userChangeType)) {
				user.set("fuid", 0L);
				user.set("useropenid", "");
				user.set("disabler", currUserId);
				user.set("disabledate", date);
			} else if ("5".equals(userChangeType)) {
				user.set("disabler", 0L);
				user.set("disabledate", null);
			}
		}
		// Sync mode is read from the service config on each call.
		boolean syncToYzj = YzjConfig.SYNCMODE_TO_CLOUDHUB == getYzjUserService().getConfig().getSyncMode();
		// A null addUserList (delete and disable) skips model building; enable passes a list to be
		// filled.
		if (syncToYzj && addUserList != null) {
			for (DynamicObject user : userArr) {
				addUserList.add(UserOperationUtils.genUserModel(user));
			}
		}
		if (syncToYzj && findByPhone) {
			this.getOpenIdByPhone(noOpenIdUserList, openIds);
		}
		return userArr;
	}

	/**
	 * 收集员工类型人员的云之家ID；没有云之家ID的人员按手机号放入待查询列表
	 */
	private void findYzjOpenIds(List<String> openIds, List<YzjUserModel> noOpenIdUserList, DynamicObject userObj) {
		// Only users with a type of category "1" count as staff. Users with no types, or with no
		// staff type, add nothing.
		DynamicObjectCollection userTypesCol = userObj.getDynamicObjectCollection("usertypes");
		if (CollectionUtils.isEmpty(userTypesCol)) {
			return;
		}
		boolean isStaff = false;
		for (DynamicObject usertypesObj : userTypesCol) {
			DynamicObject usertypeObj = usertypesObj.getDynamicObject("fbasedataId");
			if (usertypeObj != null && "1".equals(usertypeObj.getString("category"))) {
				isStaff = true;
				break;
			}
		}
		if (!isStaff) {
			return;
		}
		String openId = userObj.getString("useropenid");
		// A blank open id queues the user's phone for lookup; a present one is added to openIds
		// only if not already there.
		if (StringUtils.isBlank(openId)) {
			YzjUserModel userModel = new YzjUserModel();
			userModel.setPhone(userObj.getString("phone"));
			noOpenIdUserList.add(userModel);
		} else if (!openIds.contains(openId)) {
			openIds.add(openId);
		}
	}

	/**
	 * 获取操作的页面已选的人员信息，
	 * @param e 当前操作的服务参数
	 * @return DynamicObject[]
	 */
	private DynamicObject[] getSelectedUserInfo(BeforeOperationArgs e) {
		// Null is returned for an empty list, so genSelectedUserChangeInfo returns early.
		List<ExtendedDataEntity> dataEntityList = e.getValidExtDataEntities();
		if (Utils.isListEmpty(dataEntityList)) {
			return null;
		}
        List<Long> userIds = new ArrayList<>(dataEntityList.size());
        for (ExtendedDataEntity obj : dataEntityList) {
            DynamicObject userObj = obj.getDataEntity();
            userIds.add(userObj.getLong("id"));
        }

		// The users are loaded again by id, using the type taken from a new empty bos_user object,
		// so later changes apply to these copies and not to the operation's entities.
		return BusinessDataServiceHelper.load(userIds.toArray(), BusinessDataServiceHelper.newDynamicObject("bos_user").getDataEntityType());
	}
	
	/**
	 * 按手机号查询云之家ID，收集状态为1且未重复的ID
	 */
	private void getOpenIdByPhone(List<YzjUserModel> noOpenIdUserList, List<String> openIds) {
		if (noOpenIdUserList.isEmpty()) {
			return;
		}
		// getUser fills the same models in place; after it returns, each model's openId and status
		// are read from the list.
		this.getYzjUserService().getUser(0, noOpenIdUserList);
		for (YzjUserModel userModel : noOpenIdUserList) {
			String openId = userModel.getOpenId();
			// An id is kept only when it is not blank, the status is "1" and it is not already in
			// openIds.
			if (StringUtils.isNotBlank(openId) && "1".equals(userModel.getStatus()) && !openIds.contains(openId)) {
				openIds.add(openId);
			}
		}
	}

	public IYzjUserService getYzjUserService() {
		if (yzjUserService == null) {
			yzjUserService = YzjServiceFactory.getUserService();
		}
		return yzjUserService;
	}

	public void setYzjUserService(IYzjUserService yzjUserService) {
		this.yzjUserService = yzjUserService;
	}
}
