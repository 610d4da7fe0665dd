package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.query.ChoiceFieldPageCustomQuery;
import kd.bos.permission.cache.util.DataRuleInfoSerializeUtil;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public class RoleEditNewPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {

	/**
	 *  用来加载数据库中已经的字段权限和数据权限等。
	 */
	private void loadFieldDataAndDataPerm() {
		Set<String> nodeMap = userFuncPermTreeUtil.getNodeMap().keySet();

		// 字段权限缓存中的需要查询数据库的
		List<String> fieldEntityKeys = SerializationUtils.fromJsonString(permPageCacheUtil.get("pageCache_hasSetFieldPerm"), List.class);
		// 数据权限缓存中的需要查询数据库的
		List<String> dataEntityKeys = SerializationUtils.fromJsonString(permPageCacheUtil.get("pageCache_hasSetDataPerm"), List.class);
		Map<String, List<Map<String, String>>> info = null;

		if (!CollectionUtils.isEmpty(fieldEntityKeys)) { // 字段权限
			Set<String> entityNumSet = new HashSet<>(16);
			Set<String> appIdSet = new HashSet<>(16);

			for (String fieldEntityKey : fieldEntityKeys) {
				// Keys are split at the first '@', so "ent@app" gives entity "ent" and app "app".
				// A key with no '@' makes substring(0, -1) throw.
				String entityNum = fieldEntityKey.substring(0, fieldEntityKey.indexOf('@')); // 实体
				String appId = fieldEntityKey.substring(fieldEntityKey.indexOf('@') + 1); // appid
				// 存储需要从数据库取
				entityNumSet.add(entityNum);
				appIdSet.add(appId);
			}

			if (!CollectionUtils.isEmpty(entityNumSet)) {
				info = this.initialFieldPermInfoFromData(info, entityNumSet, appIdSet);
				this.setFieldPermInfoToCache(info);
			}
		}

		// The old per-node data permissions load only while the old data rule is enabled.
		// Otherwise the block below reloads every entity recorded as having data rules.
		if (!CollectionUtils.isEmpty(dataEntityKeys) && hasEnableOldDataRule) { // 数据权限
			// 需要从数据库中取出此数据权限所在的树节点
			for (String dataEntityKey : dataEntityKeys) { // 循环待从数据库取的数据权限
				for (String nodeId : nodeMap) { // 循环所有树节点
					// The match is by substring, not equality. The first node id in key-set
					// iteration order that contains the key is used, and the break keeps it to one
					// node per key.
					if (nodeId.contains(dataEntityKey)) { // 如果找到对应树节点，记录数据权限，退出节点循环
						String dataPermJson = this.loadDataPermFromDb(nodeId); // 数据库取出的数据权限

						// 记录数据权限
						if (StringUtils.isNotEmpty(dataPermJson)) {
							this.recordDataPermToCache(nodeId, dataPermJson, "0", null);
						}

						break;
					}
				}
			}
		}

		// 如果启用了新的数据规则
		if (!hasEnableOldDataRule) {
			Set<String> hasSetDataRuleEntKeys = this.getHasSetDataRuleEntKeys();
			if (!CollectionUtils.isEmpty(hasSetDataRuleEntKeys)) {
				for (String entityKey : hasSetDataRuleEntKeys) {
					DataRuleInfo dataRuleInfoFromData = this.getDataRuleInfoFromData(entityKey);
					this.setDataRuleInfoToCache(entityKey, dataRuleInfoFromData, false);
				}
			}
		}

		// Filling caches from stored data must not count as a user edit, so the changed flag is
		// reset after all loading.
		getModel().setDataChanged(false);

	}

	/**
	 * 通过查库把所有字段权限放到缓存<fieldPermInfoMap>中
	 * @param fieldPermInfoMap -- 字段权限对象，key=entityNum（@）appId，value= list&lt;Map&lt;String,String&gt;&gt;
	 * @param entityNumSet -- 需要查询数据库的实体编码
	 * @param appIdSet -- 需要查询数据库的应用id
	 */
	private Map<String, List<Map<String, String>>> initialFieldPermInfoFromData(
			Map<String, List<Map<String, String>>> fieldPermInfoMap,
			Set<String> entityNumSet, Set<String> appIdSet) {
		if (fieldPermInfoMap == null) {
			fieldPermInfoMap = new HashMap<>();
		}

		String roleId = (String) this.getModel().getDataEntity().getPkValue();
		if (StringUtils.isEmpty(roleId)) { // 新增
			String copyRoleId = (String) this.getView().getFormShowParameter().getCustomParam("copy_role_id");
			if (!StringUtils.isNotEmpty(copyRoleId)) { // 不是复制
				// A new role that is not a copy has nothing stored yet, so null is returned
				// instead of a map, and the caller passes that null on to the cache.
				return null;
			}
			roleId = copyRoleId;
		}

		// Field metadata is parsed once per entity here and reused to look up display names for
		// each stored row.
		Map<String, List> entityFiledInfoMqp = new HashMap<>(entityNumSet.size()); // 编码==>字段
		for (String entityNum : entityNumSet) {
			MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
			List<Map<String, String>> fieldInfoList = new ChoiceFieldPageCustomQuery().parseProperty(met);
			entityFiledInfoMqp.put(entityNum, fieldInfoList);
		}

		StringBuilder selFields = new StringBuilder("fieldperm.fieldrule.entitytype").append(',').append("fieldperm.fieldrule.fieldname").append(',').append("fieldperm.fieldrule.rowcondition");
		// 数据库读取所有字段的权限记录
		DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_rolefieldperm", selFields.toString(), new QFilter[] { new QFilter("role", "=", roleId), new QFilter("fieldperm.fieldrule.entitytype", "in", entityNumSet),
				new QFilter("fieldperm.fieldrule.bizapp", "in", appIdSet) });

		// 把查出的数据整理进map<fieldPermInfoMap>
		// 都是空，直接结束
		if (arrDObj == null || arrDObj.length <= 0) {
			return fieldPermInfoMap;
		}

		// Only the first loaded object is read. Its fieldperm.fieldrule entries are regrouped
		// under keys of the form "entityNum@appId", the same form the page cache uses.
		DynamicObject dObj = arrDObj[0];
		DynamicObjectCollection doc = dObj.getDynamicObjectCollection("fieldperm.fieldrule");
		// 没有字段权限分录，直接结束
		if (doc != null) {
			for (DynamicObject fieldRow : doc) {
				String tempEntityNum = fieldRow.getString("entitytype.id"); // 实体编码
				String tempAppId = fieldRow.getString("bizapp.id"); // 应用id
				String tempEntityKey = tempEntityNum + "@" + tempAppId;

				List<Map<String, String>> fieldPermList = fieldPermInfoMap.get(tempEntityKey);
				// 如果为空则创建
				if (CollectionUtils.isEmpty(fieldPermList)) {
					fieldPermList = new ArrayList<>();
					fieldPermInfoMap.put(tempEntityKey, fieldPermList);
				}

				List<Map<String, String>> fieldInfoList = entityFiledInfoMqp.get(tempEntityNum);

				String fieldNum = fieldRow.getString("fieldname");
				String fieldName = this.findFieldName(fieldInfoList, fieldNum);
				String rowCondition = fieldRow.getString("rowcondition");
				// rowcondition "10" sets only the not-allow-query flag and "20" sets only the
				// not-allow-edit flag. Any other value, including null, leaves both as "false".
				String notAllowQuery = "10".equals(rowCondition) ? "true" : "false"; // 不可查询
				String notAllowEdit = "20".equals(rowCondition) ? "true" : "false"; // 不可编辑
				Map<String, String> fieldInfoMap = new HashMap<>();
				fieldInfoMap.put("fieldperm_fieldnum", fieldNum);
				fieldInfoMap.put("fieldperm_fieldname", fieldName);
				fieldInfoMap.put("fieldperm_rowcondition", rowCondition);
				fieldInfoMap.put("fieldperm_not_allow_query", notAllowQuery);
				fieldInfoMap.put("fieldperm_not_allow_edit", notAllowEdit);
				fieldPermList.add(fieldInfoMap);
			}
		}

		return fieldPermInfoMap;
	}

	/**
	 * 根据选中的字段进行删除
	 */
	protected void delFieldPermListBySelField(List<String> forDelFields) {
		Map<String, List<Map<String, String>>> fieldPermCache = this.getFieldPermInfoFromCache();
		this.delFieldPermListByEntityCache(forDelFields, null, "tree_fieldperm", fieldPermCache);
		this.setFieldPermInfoToCache(fieldPermCache);
	}

	/**
	 * 刷新右侧数据规则的列表。清除视图当中原本记录的数据，重新从缓存中拿出数据进行展示。
	 */
	private void refreshDataRuleList() {
		String[] entityInfo = this.getFocusEntityInfo("tree_datarule"); // 获取所在树的实体
		if (entityInfo == null || entityInfo.length == 0) {
			return;
		}


		String appId = entityInfo[0];
		String entityNum = entityInfo[1];
		// entityInfo holds the app id first and the entity number second. The key is rebuilt as
		// "entityNum@appId" to match the cache keys.
		String entityKey = entityNum + "@" + appId;

		// 清空视图中的元素
		this.clearAllEntryRow("entryentity_datarule");
		this.clearAllEntryRow("entryentity_bddatarule");

		StringBuilder hasLoadedFlag = new StringBuilder();
		DataRuleInfo dataRuleInfoFromCache = this.getDataRuleInfoFromCache(entityKey, hasLoadedFlag);

		// 表示这个实体已经判断过其下没有数据
		if (hasLoadedFlag.toString().equals("flag_EmptyData")) {
			return;
		}

		// 表示尚未加载
		if (dataRuleInfoFromCache == null) {
			DataRuleInfo dataRuleInfoFromData = this.getDataRuleInfoFromData(entityKey);
			// 表示这个数据权限是空，没有保存过
			if (dataRuleInfoFromData == null) {
				// The empty result is cached as the marker rather than as null, so the next call
				// takes the early return above.
				this.setDataRuleInfoToCache(entityKey, null, true);
				return;
			}

			this.setDataRuleInfoToCache(entityKey, dataRuleInfoFromData, false);
			dataRuleInfoFromCache = dataRuleInfoFromData;
		}

		fillDataRuleListByInfo(dataRuleInfoFromCache);

		this.getView().updateView("entryentity_datarule");
		this.getView().updateView("entryentity_bddatarule");
		return;
	}

	/**
	 * 把传递进来的数据规则信息，放入两个分录当中。
	 */
	private void fillDataRuleListByInfo(DataRuleInfo entDataRuleInfo) {
		// Rows are filled between beginInit and endInit. Skipped rows use continue, never return,
		// so endInit is always reached.
		this.getModel().beginInit();

		List<DataRuleInfo.PermItemsDataRule> permItemsDataRule = entDataRuleInfo.getPermItemsDataRule();
		if (!CollectionUtils.isEmpty(permItemsDataRule)) {
			for (DataRuleInfo.PermItemsDataRule pidr : permItemsDataRule) {
				String permItemId = pidr.getPermItemId();
				if (StringUtils.isEmpty(permItemId))
					continue;

				DataRuleInfo dri = pidr.getDataRule();
				if (dri == null)
					continue;

				Long dataRuleId = dri.getId();
				if (dataRuleId == null)
					continue;

				int newIndex = getModel().createNewEntryRow("entryentity_datarule");
				getModel().setValue("permitem", permItemId, newIndex);
				getModel().setValue("datarule", dataRuleId, newIndex);

			}
		}
		List<DataRuleInfo.BdPropsDataRule> bdPropsDataRule = entDataRuleInfo.getBdPropsDataRule();
		if (!CollectionUtils.isEmpty(bdPropsDataRule)) {
			String entityNum = entDataRuleInfo.getEntityNum();
			MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
			Map<String, IDataEntityProperty> allFields = met.getAllFields();

			Map<String, Map<String, IDataEntityProperty>> subEntFieldsInfo = new HashMap<>();
			// Only a query entity has joined sub-entities. Their fields are indexed by entity name
			// so that dotted property keys can be resolved below.
			if (met instanceof QueryEntityType) {
				QueryEntityType qet = (QueryEntityType) met;
				List<MainEntityType> subEntTypeList = qet.getAllJoinEntityType();

				for (MainEntityType subMet : subEntTypeList) {
					String subEntNum = subMet.getName();
					Map<String, IDataEntityProperty> allSubEntFields = subMet.getAllFields();
					subEntFieldsInfo.put(subEntNum, allSubEntFields);
				}
			}

			for (DataRuleInfo.BdPropsDataRule bpdr : bdPropsDataRule) {
				String propEntNum = bpdr.getPropEntNum();
				if (StringUtils.isEmpty(propEntNum))
					continue;

				String propKey = bpdr.getPropKey();
				if (StringUtils.isEmpty(propKey))
					continue;

				DataRuleInfo dri = bpdr.getDataRule();
				if (dri == null)
					continue;

				// Unlike the permission item loop above, a null rule id does not skip the row
				// here.
				Long dataRuleId = dri.getId();

				// 构建新数据
				int newIndex = getModel().createNewEntryRow("entryentity_bddatarule");

				this.getModel().setValue("bdpropkey", propKey, newIndex);

				String bdPropName = "";
				IDataEntityProperty idep = allFields.get(propKey); // field
				if (idep == null) {
					// A dotted key resolves two levels only. For "join.field", the joined entity
					// "join" is looked up and then its field "field". Any further parts are
					// ignored.
					String[] propKeys = propKey.split("\\."); // 暂时仅限二级
					if (propKeys == null || propKeys.length < 2) {
						continue;
					}

					Map<String, IDataEntityProperty> subEntFieldInfo = subEntFieldsInfo.get(propKeys[0]);
					if (subEntFieldInfo == null) {
						continue;
					}

					IDataEntityProperty subFieldIdep = subEntFieldInfo.get(propKeys[1]);
					if (subFieldIdep == null) {
						continue;
					}

					bdPropName = subFieldIdep.getDisplayName().getLocaleValue();
				} else {
					bdPropName = idep.getDisplayName().getLocaleValue();
				}

				this.getModel().setValue("bdpropname", bdPropName, newIndex);
				this.getModel().setValue("bdentity", propEntNum, newIndex);
				this.getModel().setValue("bddatarule", dataRuleId, newIndex);
			}
		}

		this.getModel().endInit();

		getView().updateView("entryentity_datarule");
		getView().updateView("entryentity_bddatarule");
		return;
	}

	/**
	 * 向<dataRuleCache>缓存中放入值
	 */
	private void setDataRuleInfoToCache(String entityKey, DataRuleInfo dataRuleInfo, boolean emptyDataFlag) {

		String allDataRuleJsonStr = permPageCacheUtil.get("dataRuleCache");
		// The set-keys list is read here and written back at the end, so it stays in step with the
		// rule map stored in the same call.
		Set<String> hasSetDataRuleEntKeys = this.getHasSetDataRuleEntKeys();
		Map<String, String> dataRuleMap = null;

		if (StringUtils.isEmpty(allDataRuleJsonStr)) {
			dataRuleMap = new HashMap<>();
		} else {
			dataRuleMap = SerializationUtils.fromJsonString(allDataRuleJsonStr, Map.class);
		}

		// The empty marker also drops the entity from the set-keys list, because there is nothing
		// to load for it later.
		if (emptyDataFlag) {
			dataRuleMap.put(entityKey, "flag_EmptyData");
			hasSetDataRuleEntKeys.remove(entityKey);
		} else {
			// dataRuleInfo must not be null on this path, since both of its entry lists are read.
			String jsonStr = DataRuleInfoSerializeUtil.toJsonStr(dataRuleInfo);
			// 如果数据规则信息的两个分录都是空，则在缓存中去掉此实体的key
			if (CollectionUtils.isEmpty(dataRuleInfo.getBdPropsDataRule())
					&& CollectionUtils.isEmpty(dataRuleInfo.getPermItemsDataRule())) {
				hasSetDataRuleEntKeys.remove(entityKey);
			} else {
				hasSetDataRuleEntKeys.add(entityKey);
			}

			dataRuleMap.put(entityKey, jsonStr);

		}

		permPageCacheUtil.put("dataRuleCache", SerializationUtils.toJsonString(dataRuleMap));
		// 把设置了数据规则的实体记录下来
		this.setHasSetEntKeysInfoToCache(hasSetDataRuleEntKeys);

	}

	/**
	 * 把已设置过数据规则的那些实体记录到缓存中，用于加载数据权限时的循环。
	 */
	private void setHasSetEntKeysInfoToCache(Set<String> hasSetDataRuleEntKeys) {
		permPageCacheUtil.put("pageCache_DataRule_hasSetEntKeys", SerializationUtils.toJsonString(hasSetDataRuleEntKeys));

	}

	/**
	 * 通过在数据库中查询，把指定entityKey的数据权限构建后返回。
	 *
	 * @param entityKey
	 *            传参时以“entiityNum@appId”形式传递
	 */
	private DataRuleInfo getDataRuleInfoFromData(String entityKey) {
		String roleId = (String) this.getModel().getDataEntity().getPkValue();
		// A new role falls back to the role it was copied from. With neither id, nothing can be
		// queried.
		if (StringUtils.isEmpty(roleId)) { // 新增
			String copyRoleId = (String) this.getView().getFormShowParameter().getCustomParam("copy_role_id");
			if (StringUtils.isNotEmpty(copyRoleId)) { // 是复制
				roleId = copyRoleId;
			}

		}

		if (StringUtils.isEmpty(roleId)) { // 未能获得有效的角色id
			return null;
		}

		String entityNum = entityKey.substring(0, entityKey.indexOf('@')); // 实体
		String appId = entityKey.substring(entityKey.indexOf('@') + 1); // appid

		DataRulesInfo roleDatatRules = PermissionServiceHelper.queryRoleDatatRules(roleId);

		if (roleDatatRules != null) {
			List<DataRulesInfo.DataRulesEntryInfo> entryInfos = roleDatatRules.getEntryInfos();
			for (DataRulesInfo.DataRulesEntryInfo drei : entryInfos) {
				if (drei == null) {
					continue;
				}

				// The first entry matching both the app id and the entity number is returned.
				// Later entries for the same pair are not read.
				if (!appId.equals(drei.getAppId()) || !entityNum.equals(drei.getEntityNum())) {
					continue;
				}

				// 找到所要的实体当中的数据规则信息树
				DataRuleInfo dataRule = drei.getDataRule();
				return dataRule;
			}

		}

		return null;
	}

	/**
	 * 展示基础资料字段选择f7框
	 */
	private void showDataRuleBdFieldF7() {
		String[] entityInfo = this.getFocusEntityInfo("tree_datarule");
		// The F7 page needs an entity number, so a missing focused entity stops here with an error
		// message.
		if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
			this.getView().showErrorNotification(getMessage1());
			return;
		}

		String entityNum = entityInfo[1];
		Set<String> idSet = new HashSet<>();

		int listRowCount = getModel().getEntryRowCount("entryentity_bddatarule");
		String id = null;
		String name = null;
		ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
		for (int index = 0; index < listRowCount; index++) {
			id = (String) getModel().getValue("bdpropkey", index);
			name = (String) getModel().getValue("bdpropname", index);
			// Each current row is passed in as an unselected row keyed "id||name".
			ListSelectedRow listSelectedRow = new ListSelectedRow(id+"||"+name, Boolean.FALSE);
			listSelectedRow.setNumber(id);
			listSelectedRow.setName(name);
			listSelectedRowCollection.add(listSelectedRow);
			// Only non-empty property keys go into the set of properties already chosen that is
			// handed to the selection page.
			if (StringUtils.isNotEmpty(id)) {
				idSet.add(id);
			}
		}

		ListShowParameter fsp = ShowFormHelper.createShowListForm("perm_choosefieldpage", true, 0, true);
		fsp.setCloseCallBack(new CloseCallBack(this, "CallBackId_bdPropKey"));
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCustomParam("param_ifShowBaseDataProp", "true");
		fsp.setCustomParam("paramEntityName", entityNum);
		fsp.setCustomParam("paramAllReadySelectedPropertyNameSet", idSet);
		fsp.setShowTitle(true);
		fsp.setHasRight(true);
		this.getView().showForm(fsp);

		return;
	}

}
