package kd.bos.permission.formplugin.plugin;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.enums.EnumPermBusiType;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Plugin for assigning permissions directly to users.
 */
public class UserDirectAssignPermPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {

	private String curCtrlTypeEntNum = null;

	private boolean isOrgDimType = true;

	private static final Log logger = LogFactory.getLog(UserDirectAssignPermPlugin.class);

	private void userDirectSave2PermLog(String op, String opbtn, String opItemId, String opItemNumber,
			String opItemName, String preData, String afterData) {

		// Logging failures are only written to the error log and never propagate, so a failed
		// permission log does not break the save.
		try {
			String appId = getView().getFormShowParameter().getAppId();
			String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
			String formNum = this.getModel().getDataEntityType().getName();

			Map<String, Object> map = new HashMap<>();
			map.put("number", PermLogUtil.getPermLogFnumber());
			map.put("busi_from", kd.bos.permission.log.helper.ConstantsHelper.getUserDirectSaveBusifrom());
			map.put("busi_type", EnumPermBusiType.USERDIRECT_SAVE.getBusiType());
			map.put("cloud_id", cloudId);
			map.put("app_id", BizAppServiceHelp.getAppIdByFormNum(formNum));
			map.put("form_identity", formNum);
			map.put("op", op);
			map.put("opbtn", opbtn);
			// This literal names the method itself and has to be changed if the method or class is
			// renamed.
			map.put("interface_method",
					"kd.bos.permission.formplugin.plugin.UserDirectAssignPermPlugin.userDirectSave2PermLog");

			map.put("op_item_id", opItemId);
			map.put("op_item_number", opItemNumber);
			map.put("op_item_name", opItemName);
			map.put("pre_data", preData);
			map.put("after_data", afterData);

			List<Map<String, Object>> list = new ArrayList<>();
			list.add(map);

			BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
			BDLogHelper.addBDLog(info);

		} catch (Exception e) {
			logger.error("UserDirectAssignPermPlugin.userDirectSave2PermLog error, opItemNumber:{}", opItemNumber, e);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		BasedataEdit permItemBdEdit = (BasedataEdit) this.getControl("permitem");
		permItemBdEdit.addBeforeF7SelectListener(evt -> {
			String[] entityInfo = getFocusEntityInfo("tree_datarule");
			// Without a focused business-object node there is no entity to filter by, so the
			// selector opens with no added filter.
			if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
				return;
			}
			// 先克隆，避免修改引用里的值
			Set<String> clonePermItems = new HashSet<>(EntityMetadataCache.getPermissionItems(entityInfo[1]));
			int entryCount = this.getModel().getEntryRowCount("entryentity_datarule");
			for (int i = 0; i < entryCount; i++) {
				DynamicObject permItemObj = (DynamicObject) this.getModel().getValue("permitem", i);
				if (permItemObj == null) {
					continue;
				}
				// Drops items already used on other rows, so each permission item can be picked
				// for only one row.
				clonePermItems.remove(permItemObj.getPkValue().toString());
			}
			// When every item is already used, the set is empty and no filter is set, so the
			// selector shows its full unfiltered list.
			if (!CollectionUtils.isEmpty(clonePermItems)) {
				List<QFilter> qList = new ArrayList<>();
				QFilter q = new QFilter("id", "in", clonePermItems);
				qList.add(q);
				((ListShowParameter) evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList, null));
			}
		});

		BasedataEdit dataRuleBdEdit = (BasedataEdit) this.getControl("datarule");
		dataRuleBdEdit.addBeforeF7SelectListener(evt -> {
			String[] entityInfo = getFocusEntityInfo("tree_datarule");
			if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
				return;
			}
			List<QFilter> qList = new ArrayList<>();
			// Only detail rules (isdetail = "1") that belong to the focused entity are offered.
			QFilter q1 = new QFilter("isdetail", "=", "1");
			qList.add(q1);
			QFilter q3 = new QFilter("entity", "=", entityInfo[1]);
			qList.add(q3);
			((ListShowParameter) evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList, null));
		});
		dataRuleBdEdit.addBeforeQuickAddNewListener(beforeQuickAddNewEvent -> {
			String[] entityInfo = getFocusEntityInfo("tree_datarule");
			if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
				return;
			}
			String entityNum = entityInfo[1];
			// Passes the entity number to the quick-add form under "DataRule_treeSelected", so a
			// new rule is created for the focused entity.
			beforeQuickAddNewEvent.getShowParameter().getCustomParams().put("DataRule_treeSelected", entityNum);
		});

		BasedataEdit bdEntEdit = (BasedataEdit) this.getControl("bdentity");
		bdEntEdit.addBeforeF7SelectListener(evt -> {
			String[] entityInfo = getFocusEntityInfo("tree_datarule");
			if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
				return;
			}

			// Collects the target entity numbers of every basedata field on the focused entity.
			// Only those basedata types can be chosen. If the entity has none, the "in" filter
			// gets an empty set.
			Set<String> bdPropKeys = new HashSet<>();
			MainEntityType entityTypeInfo = EntityMetadataCache.getDataEntityType(entityInfo[1]);
			Map<String, IDataEntityProperty> allFields = entityTypeInfo.getAllFields();
			for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
				IDataEntityProperty idep = entry.getValue();
				if (idep instanceof BasedataProp) {
					String bdPropEntNum = ((BasedataProp) idep).getBaseEntityId();
					bdPropKeys.add(bdPropEntNum);
				}
			}
			List<QFilter> qList = new ArrayList<>();
			QFilter q1 = new QFilter("number", "in", bdPropKeys);
			qList.add(q1);
			((ListShowParameter) evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList, null));

		});

		BasedataEdit bdDataRuleEdit = (BasedataEdit) this.getControl("bddatarule");
		bdDataRuleEdit.addBeforeF7SelectListener(evt -> {

			int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity_bddatarule");
			DynamicObject bdObj = (DynamicObject) this.getModel().getValue("bdentity", rowIndex);
			if (bdObj == null) {
				return;
			}
			// The bdentity primary key is used as the entity number when filtering the rules.
			String bdPropEntNum = bdObj.getPkValue().toString();

			List<QFilter> qList = new ArrayList<>();
			QFilter q1 = new QFilter("entity", "=", bdPropEntNum);
			QFilter q2 = new QFilter("isdetail", "=", "1");
			qList.add(q1);
			qList.add(q2);
			((ListShowParameter) evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList, null));
		});
		bdDataRuleEdit.addBeforeQuickAddNewListener(beforeQuickAddNewEvent -> {
			int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity_bddatarule");
			DynamicObject bdObj = (DynamicObject) this.getModel().getValue("bdentity", rowIndex);
			if (bdObj == null) {
				return;
			}
			String bdPropEntNum = bdObj.getPkValue().toString();
			beforeQuickAddNewEvent.getShowParameter().getCustomParams().put("DataRule_treeSelected", bdPropEntNum);
		});

	}

	/**
	 * 拼装左侧分录的过滤条件，所有的过滤条件关系，默认都是and
	 */
	protected List<QFilter> getLeftEntryFilter() {
		QFilter enableFilter = null;
		// The enable = true condition is added only for the organisation dimension type.
		if (isOrgDimType) {
			enableFilter = new QFilter("enable", "=", Boolean.TRUE);
		}
		// 先看缓存里面有没有，有的话直接返回缓存中的信息即可
		String dimObjQFilterCache = permPageCacheUtil.get("CustomQFilter_DimObjIds");
		if (StringUtils.isNotEmpty(dimObjQFilterCache)) {
			List<QFilter> filterList = new ArrayList<>();
			QFilter dimObjQFilter = QFilter.fromSerializedString(dimObjQFilterCache);
			if (enableFilter != null) {
				filterList.add(enableFilter);
			}
			filterList.add(dimObjQFilter);
			return filterList;
		}
		// 获取组织当前缓存里面的信息，拼装filter，如果有选中的组织，则只显示选中的组织
		String customDimObjIds = permPageCacheUtil.get("CustomFilter_OrgIds");
		// Organisation ids are preferred. Generic dimension-object ids are the fallback.
		if (StringUtils.isEmpty(customDimObjIds)) {
			customDimObjIds = permPageCacheUtil.get("CustomFilter_DimObjIds");
		}
		if (StringUtils.isNotEmpty(customDimObjIds)) {
			List<String> strDimObjIdList = SerializationUtils.fromJsonString(customDimObjIds, List.class);
			List<Long> dimObjIdList = new ArrayList<Long>(strDimObjIdList.size());
			for (Object strDimObjId : strDimObjIdList) {
				// Entries may come back from JSON as numbers or strings, so each one goes through
				// toString before parsing. A non-numeric entry throws NumberFormatException.
				dimObjIdList.add(Long.parseLong(strDimObjId.toString()));
			}

			List<QFilter> filterList = new ArrayList<>();
			if (enableFilter != null) {
				filterList.add(enableFilter);
			}
			// An empty id list does not return here. It falls through to the ids carried by the
			// filter scheme.
			if (dimObjIdList != null && dimObjIdList.size() > 0) {
				filterList.add(new QFilter("id", "in", dimObjIdList));
				return filterList;
			}
		}

		// 获取选中的filtersp中携带的查找范围的信息
		List<String> filterDimObjStrIds = getDimObjIdsFromFsp();
		List<QFilter> filterList = new ArrayList<>();
		if (!CollectionUtils.isEmpty(filterDimObjStrIds)) {
			if (enableFilter != null) {
				filterList.add(enableFilter);
			}
			List<Long> filterDimObjIds = filterDimObjStrIds.stream().map(Long::valueOf).collect(Collectors.toList());
			filterList.add(new QFilter("id", "in", filterDimObjIds));
			return filterList;
		}
		// 如果都没有，且是组织，则需要拼上查找用户管理范围的信息
		if (curCtrlTypeEntNum.equals("bos_org")) {
			return getOrgRangeByAdmin();
		}
		return null;
	}

	/**
	 * Currently contains only the enable = true condition. There is no admin-range restriction
	 * here.
	 */
	protected List<QFilter> getOrgRangeByAdmin() {
		List<QFilter> filterList = new ArrayList<>();

		// 默认是添加enable=1
		QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
		filterList.add(enableFilter);

		return filterList;
	}

	/**
	 * 移除一个已经加载过的组织
	 *
	 * @param orgId
	 */
	@SuppressWarnings("unchecked")
	private void removeLoadedOrgId(Long orgId) {
		Set<String> strOrgIds = null;
		// Shares the "pageCache_HasLoadOrgIds" key with recordLoadedDimObjId. Ids are stored as
		// strings, so the removal below uses String.valueOf to match them.
		String cacheStr = permPageCacheUtil.get("pageCache_HasLoadOrgIds");
		if (StringUtils.isEmpty(cacheStr)) {
			strOrgIds = new HashSet<>();
		} else {
			strOrgIds = SerializationUtils.fromJsonString(cacheStr, Set.class);
		}
		strOrgIds.remove(String.valueOf(orgId));
		permPageCacheUtil.put("pageCache_HasLoadOrgIds", SerializationUtils.toJsonString(strOrgIds));
	}

	/**
	 * 记录当前已经加载过的组织的ID
	 *
	 * @param dimObjId
	 */
	@SuppressWarnings("unchecked")
	private void recordLoadedDimObjId(Long dimObjId) {
		Set<String> strDimObjIds = null;
		// Duplicate ids collapse because the set is rebuilt from the cache and written back whole.
		String cacheStr = permPageCacheUtil.get("pageCache_HasLoadOrgIds");
		if (StringUtils.isEmpty(cacheStr)) {
			strDimObjIds = new HashSet<>();
		} else {
			strDimObjIds = SerializationUtils.fromJsonString(cacheStr, Set.class);
		}
		strDimObjIds.add(String.valueOf(dimObjId));
		permPageCacheUtil.put("pageCache_HasLoadOrgIds", SerializationUtils.toJsonString(strDimObjIds));
	}

	/**
	 * 刷新右侧权限信息
	 */
	protected void refreshFilterGridByTreeNodeClick() {

		String focusNodeId = dataPermTreeView.getTreeState().getFocusNodeId();
		// 选中的不是业务对象节点时，隐藏数据权限过滤单的新增按钮
		if (focusNodeId.contains(AllFuncPermTreeUtil.NODESUFFIX_FIRST) || focusNodeId.contains("#cloud")
				|| focusNodeId.contains("#app")) {
			PermFormCommonUtil.setFilterGridAddBtnVisible(getView(), "filtergrid_dataperm", false);
			this.getView().showTipNotification(ResManager.loadKDString("请先选择业务对象节点。",
					"UserDirectAssignPermPlugin_1", "bos-permission-formplugin", new Object[] {}), 2000);
		} else {
			PermFormCommonUtil.setFilterGridAddBtnVisible(getView(), "filtergrid_dataperm", true);
		}

		Long dimObjId = getCurSelDimObjId();

		// 此处需要根据组织和业务对象id绑定
		String previousFocusNodeId = permPageCacheUtil.get("pagecache_dataperm_previous_focusNode");
		// The key binds the organisation to the node, for example "1001$nodeId". With no
		// organisation selected it becomes "-1$nodeId", because getCurSelDimObjId returns -1
		// instead of null.
		String newFocusNodeId = new StringBuilder().append(dimObjId).append('$').append(focusNodeId).toString();
		// 与上次选中的节点相同时只刷新
		if (newFocusNodeId != null && newFocusNodeId.equals(previousFocusNodeId)) {
			refreshFilterGrid();
			return;
		}
		// 记录之前的权限
		recordPreviousDataPerm();
		// 加载当前的权限
		refreshFilterGrid();

		String realFocusNodeId = null;
		if (dimObjId != null) {
			// dimObjId is never null here, so this produces the same key that the equality check
			// above compares against.
			realFocusNodeId = new StringBuilder().append(dimObjId).append('$').append(focusNodeId).toString();
		} else {
			realFocusNodeId = focusNodeId;
		}
		permPageCacheUtil.put("pagecache_dataperm_previous_focusNode", realFocusNodeId);
		recorePreviousDimObjId();
	}

	/**
	 * 记录上一个组织ID
	 *
	 */
	private void recorePreviousDimObjId() {
		Long dimObjId = getCurSelDimObjId();
		// When nothing is selected this stores "-1".
		String strDimObjId = String.valueOf(dimObjId);
		permPageCacheUtil.put("pagecache_dataperm_previous_orgId", strDimObjId);
	}

	/**
	 * 获取当前选中的组织
	 */
	private Long getCurSelDimObjId() {
		Long dimObjId = null;

		int focusRow = this.getModel().getEntryCurrentRowIndex("orglist");
		// 如果没有选中任何东西
		if (focusRow == -1) {
			// -1 is the sentinel for no focused row, and also for a row with an empty org_id.
			return -1L;
		}
		String strDimObjId = (String) this.getModel().getValue("org_id", focusRow);
		if (StringUtils.isNotEmpty(strDimObjId)) {
			dimObjId = Long.parseLong(strDimObjId);
			return dimObjId;
		}
		return -1L;
	}

	/**
	 * 获取当前选中组织所在的行号
	 */
	private int getDimObjListFocusRowIndex() {
		int focusRow = this.getModel().getEntryCurrentRowIndex("orglist");
		return focusRow;
	}

	/**
	 * 获取当前所有选中的组织，有可能是多选，如果有针对所有组织的，则返回-1
	 */
	private List<Long> getCurSelDimObjIds() {
		EntryGrid eg = (EntryGrid) this.getControl("orglist");
		int[] rows = eg.getSelectRows();
		if (rows == null || rows.length == 0) {
			return new ArrayList<Long>();
		}
		int rowsLength = rows.length;
		// A single -1 entry means the grid has no real selection.
		if (1 == rowsLength && -1 == rows[0]) {
			return new ArrayList<Long>();
		}
		List<Long> dimObjIds = new ArrayList<Long>(rowsLength);
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("orglist");
		for (int i = 0; i < rowsLength; i++) {
			String strDimObjId = ((DynamicObject) entryEntity.get(rows[i])).getString("org_id");
			Long dimObjId = null;
			if (StringUtils.isNotEmpty(strDimObjId)) {
				dimObjId = Long.parseLong(strDimObjId);
			} else {
				// A row with a blank org_id maps to -1, which stands for all organisations.
				dimObjId = -1L;
			}
			dimObjIds.add(dimObjId);
		}
		return dimObjIds;
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		String showFormSpecial = (String) e.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
		// A special-user opening skips both the unable-info check and the admin check.
		if ("true".equals(showFormSpecial)) {
			return;
		}
		String unableShowInfo = (String) e.getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
		// A caller-supplied message cancels the opening before the admin check runs.
		if (StringUtils.isNotEmpty(unableShowInfo)) {
			e.setCancel(true);
			e.setCancelMessage(unableShowInfo);
			return;
		}
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		// Both admin users and admin-partner users may open the form.
		if (!PermissionServiceHelper.isAdminUser(userId.longValue()) && !PermFormCommonUtil.isAdminPartnerUser(userId)) {
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("当前用户不是管理员，不能使用管理员功能。",
					"UserDirectAssignPermPlugin_12", "bos-permission-formplugin", new Object[] {}));
			return;
		}
	}

	@Override
	public void beforePropertyChanged(PropertyChangedArgs e) {
		super.beforePropertyChanged(e);
		String propKey = e.getProperty().getName();
		if ("show_datarulesetup".equals(propKey)) {
			boolean dataChanged = this.getModel().getDataChanged();
			if (!dataChanged) { // 当数据没有改变的时候会记录，一旦数据改变之后就不会记录了，这样到时候弹窗的时候就不会再记录了
				// The only value ever written here is "false", stored under
				// "pgcache_hasset_prefix_show_datarulesetup".
				permPageCacheUtil.put("pgcache_hasset_prefix_" + propKey, String.valueOf(dataChanged));
			}
		} else if ("fieldshowsetup".equals(propKey)) {

		}
	}

}
