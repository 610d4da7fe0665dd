/*
 * Validates the saving of business partner user rows in two passes. First, validateCurrentData
 * drops rows that have no partner or that duplicate another row of the same partner in this batch.
 * It also collects the surviving partner ids and the partners that get an admin in this batch.
 * Next, getBizPartnerUserFromDb loads the saved records of those partners, grouped by partner,
 * together with each partner's saved admin. Each remaining row with a type value is then checked
 * for its type ids, email format, clashes with saved users, the admin rules and the
 * internal-partner/staff match, and on success its type string is rewritten.
 */
package kd.bos.permission.opplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.utils.user.UserUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 商务伙伴用户表单保存校验器
 */
public class BizPartnerUserSaveValidator extends AbstractValidator {

	private static final Log LOGGER = LogFactory.getLog(BizPartnerUserSaveValidator.class);

	private static final String MAINENTITY_BIZPARTNERUSER = "bos_bizpartneruser";
	private static final String PROP_TYPE = "type";
	private static final String PROP_BIZPARTNER = "bizpartner";
	private static final String PROP_USER = "user";
	private static final String PROP_ISADMIN = "isadmin";
	private static final String PROP_PHONE = "phone";
	private static final String PROP_EMAIL = "email";
	private static final String SELECT_FIELDS = "bizpartner,user,isadmin";
	private static final String SYSTEM_TYPE = "bos-permission-opplugin";

	@Override
	public void validate() {
		// One row model is shared by both passes, and each use repositions it with setRowContext
		// before reading fields.
		RowDataModel rowDataModel = new RowDataModel(entityKey, getValidateContext().getSubEntityType());
		Set<Long> currentPartnerIds = new HashSet<>(16);
		Map<Long, DynamicObject> adminPartnerMapFromImport = new HashMap<>(16);
		// This must run first. It fills currentPartnerIds and the batch admin map and narrows the
		// data entities, so the loop below sees only rows that have a partner and are not batch
		// duplicates. The partner read in later checks is therefore never null.
		validateCurrentData(rowDataModel, currentPartnerIds, adminPartnerMapFromImport);

		Map<Long, DynamicObject> adminPartnerMapFromDb = new HashMap<>(16);
		Map<Long, List<DynamicObject>> dbPartnerUsers = getBizPartnerUserFromDb(currentPartnerIds, adminPartnerMapFromDb);
		// The key set holds the ids of every bos_usertype record, and typeValidate looks each
		// parsed type id up in it.
		Map<Object, DynamicObject> userTypeCache = BusinessDataServiceHelper.loadFromCache("bos_usertype", new QFilter[0]);
		Set<Object> userTypeIdSet = userTypeCache.keySet();
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			DynamicObject partnerUser = rowDataEntity.getDataEntity();
			rowDataModel.setRowContext(partnerUser);
			Object types = rowDataModel.getValue(PROP_TYPE);
			// Rows whose type is null skip every per-row check, including the admin and duplicate
			// checks.
			if (types != null) {
				//类型校验，不会出现null，但是会出现错误数据
				typeValidate(userTypeIdSet, rowDataEntity, types);
				// 邮箱校验
				emailValidate(rowDataEntity, rowDataModel);
				//同商务伙伴同手机号人员同意校验
				existPartnerValidate(rowDataModel, rowDataEntity, dbPartnerUsers);
				// 管理员校验
				adminPartnerValidate(adminPartnerMapFromDb,adminPartnerMapFromImport, rowDataModel, rowDataEntity, dbPartnerUsers);
				// 校验内部商务伙伴和内部职员的数据是否一致
				validateUserType(rowDataEntity);
			}
		}
	}

	/**
	 * An internal partner must go with a staff user (type id 1), and a non-internal partner with a
	 * non-staff user. Either mismatch adds an error and leaves type untouched. When they agree,
	 * the type is normalized through BizPartnerUserUtils.getUserType, which sorts, removes
	 * duplicates and adds "1" for internal staff, e.g. "3,2,3" becomes "1,2,3".
	 */
	private void validateUserType(ExtendedDataEntity rowDataEntity) {
		DynamicObject partnerUser = rowDataEntity.getDataEntity();
		Long staffTypeId = 1L;
		boolean internalPartner = BizPartnerUserUtils.isInternalPartner(partnerUser);
		boolean isStaff = UserUtils.checkUserType(partnerUser.getDynamicObject(PROP_USER), staffTypeId);
		if (internalPartner && !isStaff){
			addErrorMessage(rowDataEntity, ResManager.loadKDString("当前用户不是职员，不能选择内部商务伙伴，请先添加为“职员”或者修改“商务伙伴”。",
					"BizPartnerUserSaveValidator_14", SYSTEM_TYPE));
			return;
		}
		if (!internalPartner && isStaff){
			addErrorMessage(rowDataEntity, ResManager.loadKDString("当前人员为内部职员，请重新选择设置了“内部业务单元”的“商务伙伴”。",
					"BizPartnerUserSaveValidator_0", SYSTEM_TYPE));
			return;
		}
		partnerUser.set(PROP_TYPE,
				BizPartnerUserUtils.getUserType(partnerUser, internalPartner, isStaff));
	}

	/**
	 * Applies three admin rules per partner in order and stops at the first error. Some admin must
	 * exist among the saved records, this row or other batch rows. A second admin is refused when
	 * a saved admin exists, the isAdmin option is "0" and this row is not that saved admin. The
	 * saved admin record may not be saved with isadmin cleared.
	 */
	private void adminPartnerValidate(Map<Long, DynamicObject> adminPartnerMapFromDb,Map<Long, DynamicObject> adminPartnerMapFromImport,
									 RowDataModel rowDataModel, ExtendedDataEntity rowDataEntity, Map<Long, List<DynamicObject>> dbPartnerUsers) {
		DynamicObject bizPartner = (DynamicObject) rowDataModel.getValue(PROP_BIZPARTNER);
		Long bizPartnerId = (Long) bizPartner.getPkValue();
		Boolean isAdmin = (Boolean) rowDataModel.getValue(PROP_ISADMIN);
		DynamicObject adminPartnerUser = adminPartnerMapFromDb.get(bizPartnerId);
		boolean existAdminFromDb = null != adminPartnerUser;
		boolean existAdminFromImport = null != adminPartnerMapFromImport.get(bizPartnerId);

		// 新增的商务伙伴用户时，需要设置管理员
		if (!existAdminFromDb && !isAdmin && !existAdminFromImport) {
			addErrorMessage(rowDataEntity,
					ResManager.loadKDString("商务伙伴需先设置一个管理员。", "BizPartnerUserSaveValidator_1", SYSTEM_TYPE));
			return;
		}

		// 已存在管理员时，不允许再设置管理员
		String isAdminFlag = getIsAdminFlag();
		if (existAdminFromDb && isAdmin && "0".equals(isAdminFlag)
				&& !rowDataEntity.getBillPkId().equals(adminPartnerUser.getPkValue())) {
			addErrorMessage(rowDataEntity,
					ResManager.loadKDString("该商务伙伴已存在一个管理员。", "BizPartnerUserSaveValidator_2", SYSTEM_TYPE));
			return;
		}

		// Only rows whose pk already appears among the partner's saved records count as edits
		// here.
		if (!isNewPartnerUser(dbPartnerUsers.get(bizPartnerId), rowDataEntity)) {
			Object currentPk = rowDataEntity.getBillPkId();
			if (adminPartnerUser != null && currentPk.equals(adminPartnerUser.getPkValue()) && !isAdmin) {
				// 不允许编辑管理员人员时，使其状态修改为非管理员
				addErrorMessage(rowDataEntity,
						ResManager.loadKDString("该商务伙伴下必须存在一个管理员。", "BizPartnerUserSaveValidator_3", SYSTEM_TYPE));
			}
		}
	}

	/**
	 * Reads the isAdmin operation variable. Any exception is logged and treated as "0", which
	 * keeps the one-admin rule in adminPartnerValidate active.
	 */
	private String getIsAdminFlag() {
		try {
			return getOption().getVariableValue("isAdmin");
		} catch (Exception e) {
			LOGGER.warn(ResManager.loadKDString("获取管理员标识信息异常", "BizPartnerUserSaveValidator_4", SYSTEM_TYPE), e);
			return "0";
		}
	}

	/**
	 * 校验导入的每一行的数据是否正确
	 *
	 * @param rowDataModel               行数据模型
	 * @param currentPartnerIds          当前商务伙伴id
	 * @param adminPartnerMapFromImport 导入的管理员商务伙伴集合
	 */
	private void validateCurrentData(RowDataModel rowDataModel, Set<Long> currentPartnerIds,
									 Map<Long, DynamicObject> adminPartnerMapFromImport) {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		// removeIndex marks rows to drop. filterRepetitionData can mark later rows ahead of time,
		// so those rows are skipped when their turn comes.
		boolean[] removeIndex = new boolean[dataEntities.length];
		for (int i = 0; i < dataEntities.length; i++) {
			if (removeIndex[i]){
				continue;
			}
			ExtendedDataEntity rowDataEntity = dataEntities[i];
			rowDataModel.setRowContext(rowDataEntity.getDataEntity());
			DynamicObject bizPartner = (DynamicObject) rowDataModel.getValue(PROP_BIZPARTNER);
			if (bizPartner == null) {
				addErrorMessage(rowDataEntity,
						ResManager.loadKDString("商务伙伴字段值不能为空。", "BizPartnerUserSaveValidator_5", SYSTEM_TYPE));
				removeIndex[i] = true;
				continue;
			}
			// 校验当前各行数据之间是否重复
			filterRepetitionData(rowDataModel, dataEntities, removeIndex, i, bizPartner);
		}

		// The second pass covers survivors only: it records partner ids and batch admins, then
		// replaces the validator's data entities with the survivors.
		List<ExtendedDataEntity> extendedDataEntities = new ArrayList<>(dataEntities.length);
		for (int i = 0; i < dataEntities.length; i++) {
			if (removeIndex[i]) {
				continue;
			}
			rowDataModel.setRowContext(dataEntities[i].getDataEntity());
			DynamicObject bizPartner = (DynamicObject) rowDataModel.getValue(PROP_BIZPARTNER);
			Long bizPartnerId = (Long) bizPartner.getPkValue();
			currentPartnerIds.add(bizPartnerId);
			// When several batch rows of one partner are admins, the map keeps one entry, and
			// later code only checks its presence.
			if ((Boolean) rowDataModel.getValue(PROP_ISADMIN)) {
				adminPartnerMapFromImport.put(bizPartnerId, bizPartner);
			}
			extendedDataEntities.add(dataEntities[i]);
		}
		this.setDataEntities(extendedDataEntities.toArray(new ExtendedDataEntity[0]));
	}

	/**
	 * 过滤重复数据
	 *
	 * @param rowDataModel 行数据模型
	 * @param dataEntities  数据列表
	 * @param removeIndex   移除索引
	 * @param i             索引
	 * @param bizPartner    商务伙伴
	 */
	private void filterRepetitionData(RowDataModel rowDataModel, ExtendedDataEntity[] dataEntities,
									  boolean[] removeIndex, int i, DynamicObject bizPartner) {
		// Row i is compared only with later rows, so each pair is checked once. Two rows repeat
		// when they share a partner and a non-empty email or phone. For example, if rows 0 and 2
		// have the same partner and phone, both get the error and are dropped; if a further row
		// also matches row 0, only that row gets a new error.
		Long bizPartnerId = (Long) bizPartner.getPkValue();
		// 获取当前正在校验的数据
		String email = (String) rowDataModel.getValue(PROP_EMAIL);
		String phone = (String) rowDataModel.getValue(PROP_PHONE);
		for (int j = i + 1; j < dataEntities.length; j++) {
			if (removeIndex[j]) {
				continue;
			}
			// A separate model reads row j, so the caller's shared model keeps row i as its
			// context.
			RowDataModel dataModel = new RowDataModel(entityKey, this.getValidateContext().getSubEntityType());
			ExtendedDataEntity dataEntity = dataEntities[j];
			dataModel.setRowContext(dataEntity.getDataEntity());
			DynamicObject partner = (DynamicObject) dataModel.getValue(PROP_BIZPARTNER);
			// A null partner found here is reported and marked now, so the outer loop skips that
			// row instead of reporting it again.
			if(null == partner){
				addErrorMessage(dataEntity, ResManager.loadKDString("商务伙伴字段值不能为空。", "BizPartnerUserSaveValidator_5", SYSTEM_TYPE));
				removeIndex[j] = true;
				continue;
			}
			Long partnerId = (Long) partner.getPkValue();
			String partnerEmail = (String) dataModel.getValue(PROP_EMAIL);
			String partnerPhone = (String) dataModel.getValue(PROP_PHONE);
			boolean sameEmail = StringUtils.isNotEmpty(partnerEmail) && partnerEmail.equals(email);
			boolean samePhone = StringUtils.isNotEmpty(partnerPhone) && partnerPhone.equals(phone);
			boolean isRepetition = partnerId.equals(bizPartnerId) && (sameEmail || samePhone);
			if (isRepetition) {
				removeIndex[j] = true;
				addErrorMessage(dataEntity, ResManager.loadKDString("该用户在当前商务伙伴下数据重复。",
						"BizPartnerUserSaveValidator_6", SYSTEM_TYPE));
				if (!removeIndex[i]) {
					addErrorMessage(dataEntities[i], ResManager.loadKDString("该用户在当前商务伙伴下数据重复。",
							"BizPartnerUserSaveValidator_6", SYSTEM_TYPE));
					removeIndex[i] = true;
				}
			}
		}
	}

	/**
	 * 商务伙伴下是否存在同手机号或者同意人员校验
	 *
	 * @param rowDataEntity    行数据实体类
	 * @param dbPartnerUsers  商务伙伴人员集合
	 */
	private void existPartnerValidate(RowDataModel rowDataModel, ExtendedDataEntity rowDataEntity,
									  Map<Long, List<DynamicObject>> dbPartnerUsers) {
		DynamicObject bizPartner = (DynamicObject) rowDataModel.getValue(PROP_BIZPARTNER);
		Long bizPartnerId = (Long) bizPartner.getPkValue();
		List<DynamicObject> partnerUsers = dbPartnerUsers.get(bizPartnerId);
		// Only new rows are checked, and only when the partner already has saved records.
		if(!isNewPartnerUser(partnerUsers, rowDataEntity) || CollectionUtils.isEmpty(partnerUsers)){
			return;
		}
		DynamicObject user = (DynamicObject) rowDataModel.getValue(PROP_USER);
		String phone = (String) rowDataModel.getValue(PROP_PHONE);
		String email = (String) rowDataModel.getValue(PROP_EMAIL);
		for (DynamicObject partnerUser : partnerUsers) {
			DynamicObject dbUser = partnerUser.getDynamicObject(PROP_USER);
			if(dbUser == null){
				continue;
			}
			// A match is the same user id, or a non-empty phone or email equal to that of the
			// saved record's user. The first match reports once and stops the loop.
			if ((user != null && user.getPkValue().equals(dbUser.getPkValue()))
					|| (StringUtils.isNotEmpty(phone) && phone.equals(dbUser.getString("phone"))
						|| StringUtils.isNotEmpty(email) && email.equals(dbUser.getString("email")))) {
				addErrorMessage(rowDataEntity,
						ResManager.loadKDString("该用户在当前商务伙伴下已存在。", "BizPartnerUserSaveValidator_7", SYSTEM_TYPE));
				return;
			}
		}
	}

	/**
	 * 是否为新增商务伙伴人员
	 *
	 * @param dbPartnerUsers 已存在的商务伙伴下关联的人员列表
	 * @param rowDataEntity    行数据实体
	 * @return true ： 新增； false ： 更新
	 */
	private boolean isNewPartnerUser(List<DynamicObject> dbPartnerUsers, ExtendedDataEntity rowDataEntity) {
		// A row is new when the partner has no saved records, its pk is 0L, or its pk matches none
		// of the partner's saved records.
		Object curPkValue = rowDataEntity.getBillPkId();
		if(CollectionUtils.isEmpty(dbPartnerUsers) || curPkValue.equals(0L)){
			return true;
		}
		for (DynamicObject partnerUser : dbPartnerUsers) {
			if(curPkValue.equals(partnerUser.getPkValue())){
				return false;
			}
		}
		return true;
	}

	/**
	 * 邮箱校验
	 *
	 * @param rowDataEntity 行数据实体
	 * @param rowDataModel 当前行数据模型
	 */
	private void emailValidate(ExtendedDataEntity rowDataEntity, RowDataModel rowDataModel) {
		String email = (String) rowDataModel.getValue(PROP_EMAIL);
		// An empty email is allowed; only a non-empty value must pass isEmail.
		if (StringUtils.isNotEmpty(email) && !kd.bos.dataentity.utils.StringUtils.isEmail(email)) {
			addErrorMessage(rowDataEntity,
					ResManager.loadKDString("邮箱格式不正确。", "BizPartnerUserSaveValidator_8", SYSTEM_TYPE));
		}
	}

	/**
	 * 类型校验
	 *
	 * @param userTypeIdSet 用户类型id列表
	 * @param rowDataEntity 行数据实体
	 * @param userType 当前用户类型id串
	 */
	private void typeValidate(Set<Object> userTypeIdSet, ExtendedDataEntity rowDataEntity, Object userType) {
		// Walks the comma-separated ids and ignores empty pieces. Ids 6 and 7 are refused first,
		// then a sixth non-empty id fails the count, then the id must parse and be a known type;
		// the first failure reports and returns. For example, "2,,3" passes with count 2, while
		// "," leaves count 0.
		String[] types = userType.toString().split(",");
		int count = 0;
		for (String type : types) {
			if(StringUtils.isEmpty(type)){
				continue;
			}
			count++;
			//商务伙伴不能设置为管理员、机器人
			if("6".equals(type) || "7".equals(type)){
				addErrorMessage(rowDataEntity,
						ResManager.loadKDString("商务伙伴用户类型不允许设为机器人或管理员。", "BizPartnerUserSaveValidator_9", SYSTEM_TYPE));
				return;
			}
			if(count > 5){
				addErrorMessage(rowDataEntity,
						ResManager.loadKDString("“类型”不能超过5种，请重新选择。", "BizPartnerUserSaveValidator_10", SYSTEM_TYPE));
				return;
			}
			Long typeId = null;
			try {
				typeId = Long.valueOf(type);
			} catch (Exception e) {
				LOGGER.error(String.format(ResManager.loadKDString("类型解析异常，传入类型id为：%s", "BizPartnerUserSaveValidator_11", SYSTEM_TYPE), type), e);
			}
			// A non-numeric id leaves typeId null after logging, so this lookup fails and the row
			// is reported.
			if (!userTypeIdSet.contains(typeId)) {
				addErrorMessage(rowDataEntity,
						ResManager.loadKDString("类型字段值有误。", "BizPartnerUserSaveValidator_12", SYSTEM_TYPE));
				return;
			}
		}
		//类型要求至少选择一个
		if(count <= 0){
			addErrorMessage(rowDataEntity,
					ResManager.loadKDString("类型字段请至少选中一种。", "BizPartnerUserSaveValidator_13", SYSTEM_TYPE));
		}
	}


	/**
	 * 根据当前数据集去数据库获取到的原有数据集
	 *
	 * @param currentPartnerIds 当前商务伙伴集合
	 * @param adminPartnerMap   管理员商务伙伴集合
	 * @return 原有数据
	 */
	private Map<Long, List<DynamicObject>> getBizPartnerUserFromDb(Set<Long> currentPartnerIds,
			Map<Long, DynamicObject> adminPartnerMap) {
		// No partners means no query is run, and callers only read the shared empty map.
		if (CollectionUtils.isEmpty(currentPartnerIds)) {
			return Collections.emptyMap();
		}
		Map<Long, List<DynamicObject>> partnerUserMap = new HashMap<>(16);
		// 查询数据库已存在的商务伙伴数据
		QFilter filter = new QFilter(PROP_BIZPARTNER, "in", currentPartnerIds);
		DynamicObject[] collection = BusinessDataServiceHelper.load(MAINENTITY_BIZPARTNERUSER, SELECT_FIELDS,
				filter.toArray());
		for (DynamicObject dynamicObject : collection) {
			DynamicObject partner = dynamicObject.getDynamicObject(PROP_BIZPARTNER);
			Long partnerId = partner.getLong("id");
			List<DynamicObject> partnerUsers = partnerUserMap.computeIfAbsent(partnerId,k -> new ArrayList<>(10));
			partnerUsers.add(dynamicObject);
			if (dynamicObject.getBoolean(PROP_ISADMIN)) {
				adminPartnerMap.put(partnerId, dynamicObject);
			}
		}
		return partnerUserMap;
	}
}
