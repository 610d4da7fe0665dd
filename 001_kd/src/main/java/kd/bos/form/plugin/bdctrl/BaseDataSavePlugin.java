/*
 * Save-operation plugin for base data that decides, per record, between saving normally and
 * diverting the change into a per-organization personalized copy of a master record.
 * onAddValidators attaches a validator that rejects records whose create organization is not a
 * control unit in the control view. Before the transaction, the isPersonalizeData option variable
 * picks the path: "1" or absent runs handleModify over the valid entities, while "0" runs
 * handleUpdateOrg, which may set changePropertiesMap and isUpdateData. Entities taken over by
 * personalization or rejected are removed from the valid list through a shared iterator.
 * isUpdateData then decides in afterExecuteOperationTransaction whether the add-new handler runs.
 */
package kd.bos.form.plugin.bdctrl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 基础资料保存操作插件，用于处理基础资料个性化相关业务逻辑
 */
public class BaseDataSavePlugin extends AbstractOperationServicePlugIn {

	private static final Log LOGGER = LogFactory.getLog(BaseDataSavePlugin.class);

	/**
	 * 创建组织id
	 */
	private static final String CREATEORG = "createorg";

	/**
	 * 使用组织id
	 */
	private static final String USEORG = "useorg";

	/**
	 * 控制策略
	 */
	private static final String CTRLSTRATEGY = "ctrlstrategy";
	/**
	 * NUMBER字段
	 */
	private static final String NUMBER = "number";

	/**
	 * 主数据id
	 */
	private static final String MASTERID = "masterid";

	private static final String FIELD_ORG_ID = "forgid";

	private static final String SYSTEM_TYPE = "bos-bd-formplugin";

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// add dynamic validator
		//获取当前校验规则的实体标识
		String entityKey = billEntityType.getName();
		//BaseDataValidator内部类作为校验类，校验创建组织是否为控制单元
		BaseDataValidator validator = new BaseDataValidator();
		// The validator uses this key to look up the control rule and control view, so it must be
		// set before validation runs.
		validator.setEntityKey(entityKey);
		e.addValidator(validator);
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		List<ExtendedDataEntity> objs = e.getValidExtDataEntities();
		if (objs == null) {
			return;
		}
		// Reset on every call so no earlier id is left behind; handleChangedRecord overwrites it
		// only when a personalized record is created.
		getOption().setVariableValue("dataId", "0");
		Iterator<ExtendedDataEntity> iter = objs.iterator();

		String isPersonalizeData = null;
		//isPersonalizeData　个性化标识
		//处理个性化
		//获取参数
		if (getOption().getVariables().containsKey("isPersonalizeData")) {
			//Iterator<ExtendedDataEntity>⽤来在遍历Collection时逐个访问其中的元素（这里对应的是实体行）
			ExtendedDataEntity entity = iter.next();
			DynamicObject obj = entity.getDataEntity();
			//获取个性化变量值（是否个性化）
			isPersonalizeData = getOption().getVariableValue("isPersonalizeData");
			// For "1", handleModify builds its own iterator over the whole list, so the entity
			// already taken by next is still processed. For "0", that entity and then the rest go
			// through handleUpdateOrg with this same iterator, so rejected ones can be removed
			// while iterating. Any other value does nothing.
			if ("1".equals(isPersonalizeData)) {
				this.handleModify(e,isPersonalizeData);
			} else if ("0".equals(isPersonalizeData)) {
				//如果更新的是主数据
				this.handleUpdateOrg(obj, iter);
				while (iter.hasNext()) {
					this.handleUpdateOrg(iter.next().getDataEntity(), iter);
				}
			}
		} else {
			// Without the variable, the save is treated as non-personalized, so the conflict check
			// inside handleModify cannot fire.
			isPersonalizeData = "0";
			// 处理修改后数据
			this.handleModify(e,isPersonalizeData);
		}
	}

	/**
	 * 处理更新数据
	 * 
	 * @param obj
	 * @param iter
	 */
	private void handleUpdateOrg(DynamicObject obj,Iterator<ExtendedDataEntity> iter) {
		//创建组织id
		Long createOrgId = 0L;
		//使用组织id
		Long useOrgId = 0L;
		DynamicObject createorg = null;
		DynamicObject useorg = null;

		// createorg may hold either the referenced organization object or its raw id; any other
		// value, including null, leaves the id at 0.
		if (obj.get(CREATEORG) instanceof DynamicObject) {
			createorg = obj.getDynamicObject(CREATEORG);
			createOrgId = (Long)createorg.getPkValue();
		}else if (obj.get(CREATEORG) instanceof Long) {
			createOrgId = (Long)obj.get(CREATEORG);
		}
		// A missing or empty useOrgID becomes 0; e.g. useOrgID "" on a stored record with
		// createorg 100 fails the next check and is rejected.
		if (getOption().getVariables().containsKey("useOrgID")) {
			String useOrgID = getOption().getVariableValue("useOrgID", "0");
			if (StringUtils.isEmpty(useOrgID)) {
				useOrgID = "0";
			}
			useOrgId = Long.parseLong(useOrgID);
		}
		//不能修改非本组织创建的数据。
		if (!useOrgId.equals(createOrgId) && obj.getDataEntityState().getFromDatabase()) {
			OperateErrorInfo info = new OperateErrorInfo();
			info.setLevel(ErrorLevel.Error);
			info.setMessage(ResManager.loadKDString("不能修改非本组织创建的数据。", "BaseDataSavePlugin_1", SYSTEM_TYPE, new Object[0]));
			operationResult.addErrorInfo(info);
			iter.remove();
		}
		//只更新存储实体
		else if (!obj.getDataEntityState().getFromDatabase()) {
			return;
		}else {
			// Dirty properties are collected as property name to column alias, skipping those
			// without an alias and the FId key column; e.g. a changed name with alias fname gives
			// {"name":"fname"}.
			List<IDataEntityProperty> changeProperties = obj.getDataEntityState().GetDirtyProperties();
			Map<String, String> changePropertiesMap = new HashMap<>(16);
			String name = null;
			String alias = null;
			for (IDataEntityProperty property : changeProperties) {
				name = property.getName();
				alias = property.getAlias();
				if (StringUtils.isEmpty(alias)) {
					continue;
				} else if ("FId".equalsIgnoreCase(alias)) {
					continue;
				} else {
					changePropertiesMap.put(name, alias);
				}
			}
			getOption().setVariableValue("changePropertiesMap", JSONObject.toJSONString(changePropertiesMap));
			// "1" makes afterExecuteOperationTransaction skip the add-new handler for this save.
			getOption().setVariableValue("isUpdateData", "1");

		}
	}
	/**
	 * 处理保存数据
	 * 
	 * @param e
	 */
	private void handleModify(BeforeOperationArgs e,String isPersonalizeData) {
		//获取保存的动态实体对象
		List<ExtendedDataEntity> objs = e.getValidExtDataEntities();
		if (objs == null) {
			return;
		}
		//objs迭代器
		Iterator<ExtendedDataEntity> iter = objs.iterator();
		while (iter.hasNext()) {
			ExtendedDataEntity entity = iter.next();
			//创建组织
			DynamicObject createorg = null;
			//管理组织
			DynamicObject adminorg = null;
			//使用组织
			DynamicObject useorg = null;

			Long createOrgId = 0L;
			//管理组织id
			Long adminOrgId = 0L;
			//使用组织id
			Long useOrgId = 0L;
			//获取动态对象
			DynamicObject obj = entity.getDataEntity();
			//获取创建组织
			if (obj.get(CREATEORG) instanceof DynamicObject) {
				createorg = obj.getDynamicObject(CREATEORG);
				createOrgId = (Long)createorg.getPkValue();
			}else if (obj.get(CREATEORG) instanceof Long) {
				createOrgId = (Long)obj.get(CREATEORG);
			}
			//获取管理组织
			if (obj.get("org") instanceof DynamicObject) {
				adminorg = obj.getDynamicObject("org");
				adminOrgId = (Long)adminorg.getPkValue();
			}else if (obj.get("org") instanceof Long) {
				adminOrgId = (Long)obj.get("org");
			}
			//获取使用组织
			if (obj.get(USEORG) instanceof DynamicObject) {
				useorg = obj.getDynamicObject(USEORG);
				useOrgId = (Long)useorg.getPkValue();
			}else if (obj.get(USEORG) instanceof Long) {
				useOrgId = (Long)obj.get(USEORG);
			}
			//控制策略
			String ctrlstrategy = obj.getString(CTRLSTRATEGY);
			// Under strategy 1 or 2, a personalizing save that finds another personalized copy for
			// this use organization cancels the whole operation. The return also leaves any later
			// entities unprocessed.
			if (("1".equals(ctrlstrategy) || "2".equals(ctrlstrategy)) && "1".equals(isPersonalizeData) && this.havePersonaliedData(obj, String.valueOf(useOrgId))) {
				e.setCancel(true);
				e.setCancelMessage(ResManager.loadKDString("该数据已被其他用户个性化，请刷新列表。", "BaseDataListPlugin_32", SYSTEM_TYPE, new Object[0]));
				return;
			}
			//如果管理组织＝0或者管理组织不等于创建组织，管理组织设为创建组织
			if (adminOrgId.longValue() == 0L || !adminOrgId.equals(createOrgId)) {
				obj.set("org_id", createOrgId);
			}
			//判断控制策略是否为空，不为空就不用设置了
			if (obj != null && StringUtils.isEmpty(obj.getString(CTRLSTRATEGY))) {
				// The strategy is looked up by entity name and create organization id, and only
				// when the record has none yet.
				String ctrlStrgy = BaseDataServiceHelper.getBdCtrlStrgy(obj.getDynamicObjectType().getName(), "" + createOrgId);
				if (ctrlStrgy != null && ctrlStrgy.length() > 0) {
					this.setCtrlstrategy(ctrlStrgy, obj);
				}
			}
			//查看当前数据是否变动
			this.handleChangedRecord(e, obj, iter, createOrgId, useOrgId);
		}

	}

	/**
	 * 设置控制策略
	 * @param ctrlStrgy 从当前实体和创建组织中查询出控制策略
	 * @param obj 当前数据
	 */
	private void setCtrlstrategy(String ctrlStrgy, DynamicObject obj) {
		// Java's split drops trailing empty pieces; e.g. "2,1" sets 2 and ",3" gives ["","3"] and
		// sets 3, while a value with no comma is stored unchanged.
		String[] ctrlStrgys = ctrlStrgy.split(",");
		//如果存在多个控制策略，取第一个非空值
	    if (ctrlStrgys.length > 1) {
			for (String ctr : ctrlStrgys) {
				if (StringUtils.isNotEmpty(ctr)) {
					obj.set(CTRLSTRATEGY, ctr);
					return;
				}
			}
			//如果全为空，不处理
			return;
		}
		//如控制策略有一个，控制策略等于当前设置值
		obj.set(CTRLSTRATEGY, ctrlStrgy);
	}

	/**
	 * 处理改变了的实体
	 * @param e
	 * @param obj
	 * @param iter
	 * @param createOrgId
	 * @param useOrgId
	 */
	private void handleChangedRecord(BeforeOperationArgs e,DynamicObject obj, Iterator<ExtendedDataEntity> iter,Long createOrgId,Long useOrgId) {
		// New records are never personalized; only stored records with changes go further.
		if (obj.getDataEntityState().getFromDatabase()) {
			//是不是实体变动
			boolean isEntryModify = false;
			//basedata entry
			//获取单据头中的集合类属性或单据体的实体集合
			for (ICollectionProperty property : obj.getDataEntityType().getProperties().getCollectionProperties(false)) {
				// A dirty row in any collection property counts as a change; both loops stop at
				// the first one found.
				DynamicObjectCollection entrys = (DynamicObjectCollection)property.getValueFast(obj);
				for (int index = 0;index < entrys.size();index++) {
					DynamicObject item = entrys.get(index);
					//如果实体脏了
					boolean isBizChanged = item.getDataEntityState().getDataEntityDirty();
					//实体变动，更新变量
					if (isBizChanged) {
						isEntryModify = isBizChanged;
						break;
					}
				}
				if (isEntryModify) {
					break;
				}
			}
			//主表和子表没变化，跳过
			if (!obj.getDataEntityState().getDataEntityDirty() && !isEntryModify) {
				return;
			}
			// A null or zero primary key means there is no stored master to personalize from.
			if (obj.getPkValue() != null && (Long)obj.getPkValue() != 0L) {
				//创建组织＝使用组织，无需个性化
				if (createOrgId.equals(useOrgId)) {
					return;
				}
				//主数据Id
				Object oldPk = obj.getPkValue();
				//创建个性化
				boolean isModify = BaseDataServiceHelper.handleModify(obj);
				// The key stored in dataId is read after BaseDataServiceHelper.handleModify
				// returns, so it is whatever key the object holds after that call. The entity is
				// then removed so the normal save skips it.
				if (isModify) {
					//记录个性化后的数据id
					getOption().setVariableValue("dataId", String.valueOf(obj.getPkValue()));
					iter.remove();
				}
				//主数据添加到操作结果中
				getOperationResult().addSuccessPkId(oldPk);
				e.setCancelMessage(
						ResManager.loadKDString("使用组织与创建组织不一致，创建个性化记录。", "BaseDataSavePlugin_2", SYSTEM_TYPE, new Object[0]));
			}

		}
	}

	/**
	 * 在开启事务后执行持久化数据之前接口，可以设置主数据Id和主数据索引
	 * 
	 * @param e 操作传输参数
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		if (null == dataEntities || dataEntities.length == 0) {
			return;
		}
		// The first entity's type name is used for the whole batch.
		String entityId = dataEntities[0].getDataEntityType().getName();
		//判定是否为新模式
		if (BaseDataCommonService.isNewModel(entityId)) {
			// 生成主数据Id和主数据位索引
			new BaseDataCommonService().generateBaseDataBitIndexAndSourceId(dataEntities, entityId);
		}
	}

	/**
	 * 在操作执行后执行，非更新数据时做新增处理
	 * 
	 * @param e
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] objs = e.getDataEntities();
		if (objs == null || objs.length == 0) {
			return;
		}
		// Defaults to "0", so only saves that reached handleUpdateOrg's stored-record branch skip
		// the add-new handling.
		String isUpdateData = getOption().getVariableValue("isUpdateData", "0");
		if (!"1".equals(isUpdateData)) {
			BaseDataServiceHelper.baseDataAddnewHandler(objs);
		}
	}
	/**
	 * 同步修改属性
	 *
	 * @param dataInfo
	 */
	private void synPorperties(DynamicObject dataInfo, Map<String, String> changePropertiesMap) {
		// Builds one UPDATE on the entity's table with one "column = ?" per map entry and adds
		// parameters in the same iteration order, so placeholders and values stay aligned; the
		// primary key is bound last. E.g. {"name":"fname"} gives update T set fname = ? where
		// fmasterid = ? and fmasterid <> fid, touching rows whose master is this record but not
		// the master row itself.
		String tableName = dataInfo.getDataEntityType().getAlias();
		StringBuilder updateSQL = new StringBuilder();
		List<Object> params = new ArrayList<>(changePropertiesMap.size() + 1);
		updateSQL.append(" update ").append(tableName).append(" set ");
		Object value = null;
		String fieldName = null;
		int index = 0;
		for (Map.Entry<String, String> entry : changePropertiesMap.entrySet()) {
			value = dataInfo.get(entry.getKey());
			fieldName = entry.getValue();
			if (index > 0) {
				updateSQL.append(", ");
			}
			updateSQL.append(fieldName).append(" = ? ");
			params.add(value);
			++index;
		}
		updateSQL.append(" where fmasterid = ? and fmasterid <> fid");
		params.add(dataInfo.getPkValue());
		DBRoute dbRoute = null;
		String dbRouteKey = dataInfo.getDataEntityType().getDBRouteKey();
		// The statement goes to the database named by the entity's route key.
		dbRoute = DBRoute.of(dbRouteKey);
		DB.execute(dbRoute, updateSQL.toString(), params.toArray(new Object[0]));
	}

	/**
	 * 判断使用组织下是否已存在其他个性化数据
	 * 
	 * @param saveObj 保存动态实体对象
	 * @param useOrgID 使用组织id
	 * @return
	 */
	private boolean havePersonaliedData(DynamicObject saveObj, String useOrgID) {
		String entity = saveObj.getDataEntityType().getName();
		Long masterID = 0L;
		//如果主数据Id是long ，则处理，如果不是，按对象处理
		if (saveObj.get(MASTERID) instanceof Long) {
			masterID = (Long)saveObj.get(MASTERID);
		}else if (saveObj.get(MASTERID) instanceof DynamicObject) {
			masterID = (Long)((DynamicObject)saveObj.get(MASTERID)).getPkValue();
		}
		ORM orm = ORM.create();
		// useOrgID comes from String.valueOf of a Long in handleModify, so Long.valueOf parses it
		// back.
		QFilter[] filters = new QFilter[] {new QFilter("createorg", "=", Long.valueOf(useOrgID)),
				new QFilter("masterid", "=", masterID)};
		DynamicObjectCollection doc = orm.query(entity, "id, masterid", filters);
		for (DynamicObject obj : doc) {
			Object masterid = obj.get(MASTERID);
			Object dataId = obj.get("id");
			boolean notSaveData = !saveObj.get("id").equals(dataId);
			// A row counts as another personalized copy only if its masterid is set, differs from
			// its own id (so it is not the master), and it is not the record being saved.
			if (null != masterid && !masterid.equals(dataId) && notSaveData) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 基础资料校验器，检验创建组织是否为控制单元
	 */
	static class BaseDataValidator extends AbstractValidator {

		public void validate() {
			// Validation is skipped when there are no entities, the control rule is off for the
			// entity, or no control view is found.
			if (null == dataEntities || dataEntities.length == 0) {
				return;
			}
			// 判断是否开启控制规则策略
			if (!BaseDataServiceHelper.checkBaseDataCtrl(entityKey)) {
				return;
			}

			// 查询视图
			DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityKey);
			if (null == ctrlView) {
				return;
			}

			Map<Long, Set<ExtendedDataEntity>> baseDataMap = new HashMap<>(16);
			// Entities are grouped by create organization id so a single query checks them all;
			// one whose createorg cannot be read (e.g. null, which throws on toString) is logged
			// and left out of the groups.
			for (ExtendedDataEntity dataEntity : dataEntities) {
				try {
					DynamicObject baseData = dataEntity.getDataEntity();
					Object org = baseData.get("createorg");
					Long orgId;
					if (org instanceof DynamicObject) {
						orgId = (Long) ((DynamicObject) org).getPkValue();
					} else {
						orgId = Long.valueOf(org.toString());
					}
					baseDataMap.computeIfAbsent(orgId, k -> new HashSet<>(16)).add(dataEntity);
				} catch (Exception e) {
					LOGGER.error("获取数据创建组织失败...", e);
				}
			}
			if (baseDataMap.isEmpty()) {
				return;
			}
			Long viewId = (Long) ctrlView.getPkValue();
			SqlBuilder builder = new SqlBuilder();
			// The view id is a Long, so its text is appended directly, and appendIn adds the
			// grouped organization ids as the IN condition.
			builder.append("select forgid from t_org_structure where fviewid = ", new Object[0]).append(viewId.toString(), new Object[0]);
			builder.append(" and fisctrlunit = '1' and ", new Object[0]);
			builder.appendIn(FIELD_ORG_ID, new ArrayList<>(baseDataMap.keySet()));
			Set<Long> orgIds = DB.query(DBRoute.basedata, builder, resultSet -> {
				Set<Long> result = new HashSet<>(16);
				while (resultSet.next()) {
					result.add(resultSet.getLong(FIELD_ORG_ID));
				}
				return result;
			});
			// When none of the create organizations is a control unit, every entity gets the
			// error, including any left out of the grouping.
			if (CollectionUtils.isEmpty(orgIds)) {
				for (ExtendedDataEntity dataEntity : dataEntities) {
					addErrorMessage(dataEntity, ResManager.loadKDString("创建组织为非CU组织，不允许引入。", "BaseDataSavePlugin_3",
							SYSTEM_TYPE, new Object[0]));
				}
				return;
			}
			// Otherwise only the groups whose organization is missing from the control-unit result
			// are flagged.
			for(Map.Entry<Long, Set<ExtendedDataEntity>> entry : baseDataMap.entrySet()){
				if (orgIds.contains(entry.getKey())) {
					continue;
				}
				for (ExtendedDataEntity dataEntity :entry.getValue()) {
					addErrorMessage(dataEntity, ResManager.loadKDString("创建组织为非CU组织，不允许引入。", "BaseDataSavePlugin_3",
							SYSTEM_TYPE, new Object[0]));
				}
			}
		}
	}
}
