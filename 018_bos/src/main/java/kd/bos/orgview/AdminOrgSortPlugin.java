/*
 * Lets the user reorder the child orgs of one parent in view "01" and save the new order. On
 * creation the entry grid is filled from bos_org_structure, and two maps go into the page cache:
 * org id to sort code, and org id to frozen flag. Toolbar items move the selected rows by
 * rebuilding the whole grid. The save button recomputes a code for each row, saves only orgs whose
 * code differs from the cache, sends the non-frozen ones to the Yzj org service, marks ischanged
 * and closes. On close, ischanged decides what the parent page receives.
 */
package kd.bos.orgview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.yzj.interfaces.IYzjOrgService;
import kd.bos.yzj.model.org.YzjOrgParam;
import kd.bos.yzj.service.YzjServiceFactory;

/**
 * 行政组织结构排序<br>
 * 
 * 
 */
public class AdminOrgSortPlugin extends AbstractFormPlugin {

	/**
	 * Written into the isfreeze column of frozen rows, so that column holds an icon path, not a
	 * boolean.
	 */
	private static final String IMG_IS_FREEZE = "/icons/pc/state/already_processed.png";
	/**
	 * Page-cache key of the org id to frozen-flag map; sort reads it back when it rebuilds rows.
	 */
	private static final String CACHE_KEY_FREEZE = "freeze_org";

	@Override
	public void initialize() {
		// btnsave is handled in click, and toolbar items in itemClick.
		this.addClickListeners("btnsave");
		this.addItemClickListeners("toolbar");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Map<String, Object> paramMap = getView().getFormShowParameter().getCustomParams();
		// Without custom params the grid stays empty.
		if (paramMap != null) {
			initOrgEntryEntity(paramMap);
		}
	}

	/**
	 * 初始化排序页面的组织
	 *
	 * @param paramMap 页面传入的自定义参数
	 */
	private void initOrgEntryEntity(Map<String, Object> paramMap) {
		QFilter[] filters = getOrgFilters(paramMap);

		// org.id is aliased to org so each row is read by that name.
		String selectFields = "id,org.id org,level,isfreeze,sortcode";
		// Level then sortcode reproduces the stored order; longnumber breaks ties.
		String orderBys = "level,sortcode,longnumber";

		try (DataSet ds = QueryServiceHelper.queryDataSet(
				"kd.bos.orgview.AdminOrgSortPlugin.initOrgEntryEntity", "bos_org_structure", selectFields, filters,
				orderBys);) {
			// rowIndex always points at the row just created, which assumes the entry starts
			// empty; propertyChanged clears it before calling again.
			int rowIndex = 0;
			IDataModel model = getModel();
			Map<String, String> sortcodeMap = new HashMap<>();
			// 组织是否冻结
			Map<String, Boolean> freezeMap = new HashMap<>(16);
			for (Row orgObj : ds) {
				model.createNewEntryRow("entryentity");

				String orgId = orgObj.getString("org");
				// Both id and org hold the org id; sort later reads the id field back as the org
				// id.
				model.setValue("id", orgId, rowIndex);
				model.setValue("org", orgId, rowIndex);
				model.setValue("level", orgObj.getInteger("level"), rowIndex);

				Boolean isFreeze = orgObj.getBoolean("isfreeze");
				if (isFreeze) {
					model.setValue("isfreeze", IMG_IS_FREEZE, rowIndex);
				}

				// Codes are stored as strings so findChangedRecord can compare them with the text
				// it recomputes.
				sortcodeMap.put(orgId, orgObj.getString("sortcode"));
				freezeMap.put(orgId, isFreeze);

				rowIndex++;
			}
			// Both maps are kept in the page cache so save and sort can use them on later
			// requests.
			getPageCache().put("sortcode", SerializationUtils.toJsonString(sortcodeMap));
			getPageCache().put(CACHE_KEY_FREEZE, SerializationUtils.toJsonString(freezeMap));
		}
	}

	/**
	 * Description: 获得组织的过滤条件
	 *
	 * @param paramMap 页面传入的自定义参数
	 * @return 组织结构的过滤条件
	 */
	private QFilter[] getOrgFilters(Map<String, Object> paramMap) {
		Long parentId = 0L;
		Object parentIdParam = paramMap.get("parent");
		// A missing or blank parent param leaves parentId at 0.
		if (StringUtils.isNotBlank(parentIdParam)) {
			parentId = Long.valueOf(parentIdParam.toString());
		}
		QFilter viewFilter = OrgViewUtils.getOrgViewFilter("01");
		QFilter orgFilter = new QFilter("parent", "=", parentId);
		QFilter freezeFilter;
		Object value = getModel().getValue("isshowdisabled");
		// When isshowdisabled is checked, frozen orgs are listed too, so only the view and parent
		// filters apply.
		if (Boolean.parseBoolean(value.toString())) {
			return new QFilter[] { viewFilter, orgFilter};
		} else {
			freezeFilter = new QFilter("isfreeze", "=", Boolean.FALSE);
			return new QFilter[] { viewFilter, orgFilter, freezeFilter};
		}
	}

	@Override
	public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
		String itemkey = c.getKey().toLowerCase();
		switch (itemkey) {
		case "btnsave":
			this.save();
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		String isChangedCache = getPageCache().get("ischanged");
		// ischanged is set only by a save that found changes; otherwise the parent page receives
		// null.
		if (StringUtils.isBlank(isChangedCache)) {
			getView().returnDataToParent(null);
		} else {
			Map<String, Object> returnData = new HashMap<>(1);
			returnData.put("ischanged", Boolean.TRUE);
			getView().returnDataToParent(returnData);
		}
	}

	/**
	 * 保存排序数据
	 */
	private void save() {
		// 组织id与排序码的映射
		Map<String, String> oldSortcodeMap = new HashMap<>();
		// Holds the codes from the load or from the last save, so rows are compared with what is
		// stored.
		String oldSortcodeMapCache = getPageCache().get("sortcode");
		if (StringUtils.isNotBlank(oldSortcodeMapCache)) {
			oldSortcodeMap = SerializationUtils.fromJsonString(oldSortcodeMapCache, Map.class);
		}

		List<Long> resortOrgList = new ArrayList<>();
		// 查找有改变的记录
		findChangedRecord(oldSortcodeMap, resortOrgList);
		if (resortOrgList.isEmpty()) {
			getView().showTipNotification(ResManager
					.loadKDString("排序未发生改变，不需要执行保存。", "AdminOrgSortPlugin_0", "bos-org-formplugin", new Object[0]));
			return;
		}
		// 到这里说明已经改变过排序，关闭时通知父页面
		getPageCache().put("ischanged", "true");
		// The updated map is cached, so a later compare uses the codes just applied.
		getPageCache().put("sortcode", SerializationUtils.toJsonString(oldSortcodeMap));
		// 执行保存排序
		List<YzjOrgParam> orgModelList = save(oldSortcodeMap, resortOrgList);
		updateYunzhijiaOrgWeight(orgModelList);
		// 还原单据状态
		getModel().setDataChanged(false);
		// 关闭行政组织排序页面
		getView().close();
	}

	/**
	 * Description: 执行保存排序
	 *
	 * @param oldSortcodeMap  最新排序码
	 * @param resortOrgList   需要重排序的组织 id list
	 * @return 需要更新云之家权重的组织参数list
	 */
	private List<YzjOrgParam> save(Map<String, String> oldSortcodeMap, List<Long> resortOrgList) {
		String selectProperties = "id,org,parent,yzjorgid,level,isleaf,isfreeze,sortcode";
		QFilter viewFilter = OrgViewUtils.getOrgViewFilter("01");
		// Loads only the orgs whose code changed, limited to view "01".
		QFilter orgFilter = new QFilter("org", "in", resortOrgList);
		QFilter[] filters = new QFilter[] { viewFilter, orgFilter };
		DynamicObject[] orgArr = BusinessDataServiceHelper.load("bos_org_structure", selectProperties, filters);
		if (orgArr == null || orgArr.length == 0) {
			return new ArrayList<>();
		}
		// 云之家权重更新放在db保存后
		List<YzjOrgParam> orgModelList = new ArrayList<>(orgArr.length);
		// The log text takes the name of the last non-null parent seen in the loop, or stays empty
		// if none is found.
		String parentOrgName = "";
		DynamicObject parent;
		String newSortCode;
		for (DynamicObject orgStructure : orgArr) {
			DynamicObject org = orgStructure.getDynamicObject("org");
			// A structure without an org gets no new code and no weight entry, yet it stays in
			// orgArr and is saved.
			if (org == null) {
				continue;
			}
			parent = orgStructure.getDynamicObject("parent");
			if (parent != null) {
				parentOrgName = parent.getString("name");
			}

			// Keys are org id strings, the same keys findChangedRecord wrote.
			newSortCode = oldSortcodeMap.get(org.getString("id"));
			orgStructure.set("sortcode", newSortCode);
			// 冻结的组织不更新云之家权重
			if (!orgStructure.getBoolean("isfreeze")) {
				YzjOrgParam yzjOrg = new YzjOrgParam();
				yzjOrg.setYzjOrgId(orgStructure.getString("yzjorgid"));
				yzjOrg.setSortCode(newSortCode);
				orgModelList.add(yzjOrg);
			}
		}

		// save
		SaveServiceHelper.save(orgArr);
		// log
		LogServiceHelper.addLog(getView(), ResManager.loadKDString("排序", "AdminOrgSortPlugin_1", "bos-org-formplugin", new Object[0]),
				String.format(ResManager
						.loadKDString("对[%s]下级行政组织进行重新排序", "AdminOrgSortPlugin_2", "bos-org-formplugin", new Object[0]),
						parentOrgName));

		return orgModelList;
	}

	/**
	 * description: 查找有改变的记录
	 *
	 * @param oldSortcodeMap 待更新的sortCode的map,key为组织id，val为新排序码
	 * @param resortOrgList  排序码发生改变的组织id集合
	 */
	private void findChangedRecord(Map<String, String> oldSortcodeMap, List<Long> resortOrgList) {
		// The counter starts at 1 and moves only for rows that have an org, so a row's position
		// decides its code; for example, the third such row gets
		// OrgViewUtils.getOrgSortCode(level, 3).
		int sortCode = 1;
		DynamicObjectCollection orgCol = getModel().getEntryEntity("entryentity");
		for (DynamicObject orgField : orgCol) {
			DynamicObject orgObj = orgField.getDynamicObject("org");
			if (orgObj == null) {
				continue;
			}
			String orgId = orgObj.getString("id");
			int level =  orgField.getInt("level");
			// 按当前行顺序重新计算排序码
			String newSortCode = Integer.toString(OrgViewUtils.getOrgSortCode(level, sortCode++));
			// 对比确定改变的记录
			String oldSortCode = oldSortcodeMap.get(orgId);
			// An org missing from the map compares against null and counts as changed.
			if (newSortCode.equals(oldSortCode)) {
				continue;
			}
			// sortCode发生改变的组织 id
			resortOrgList.add(orgObj.getLong("id"));
			// 待更新的sortCode的map,key为组织id，val为新排序码
			oldSortcodeMap.put(orgId, newSortCode);
		}
	}

	/**
	 * Description: 更新云之家权重
	 *
	 * @param orgModelList
	 */
	private void updateYunzhijiaOrgWeight(List<YzjOrgParam> orgModelList) {
		// Called even when the list is empty, for example when every changed org is frozen.
		IYzjOrgService orgService = YzjServiceFactory.getOrgService();
		orgService.updateWeightById(orgModelList);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		EntryGrid entryGrid = this.getControl("entryentity");
		// 获取选中行
		int[] selectRows = entryGrid.getEntryState().getSelectedRows();
		// With nothing selected, a tip is shown and the grid is left unchanged.
		if (selectRows == null || selectRows.length == 0) {
			getView().showTipNotification(BaseMessage.getMessage("M00020"));
			return;
		}

		getView().showLoading(
				new LocaleString(ResManager.loadKDString("正在处理，请稍等…", "AdminOrgSortPlugin_3", "bos-org-formplugin", new Object[0])));
		// The row count bounds the down and bottom moves.
		int rowCount = this.getModel().getEntryEntity("entryentity").size();
		int startIndex;
		String itemKey = evt.getItemKey().toLowerCase();
		switch (itemKey) {
		case "tbl_top":
			// 置顶
			startIndex = 0;
			// Top puts the selected rows, in selection order and next to each other, from row 0.
			sort(entryGrid, selectRows, startIndex);
			break;
		case "tbl_up":
			// 上移
			startIndex = selectRows[0] == 0 ? 0 : selectRows[0] - 1;
			sort(entryGrid, selectRows, startIndex);
			break;
		case "tbl_down":
			// 下移
			startIndex = selectRows[0] + 1;
			// Down keeps the block inside the grid: with 5 rows and rows 3 and 4 selected, start 4
			// plus 2 reaches 5, so start becomes 3.
			if (startIndex + selectRows.length >= rowCount) {
				startIndex = rowCount - selectRows.length;
			}
			sort(entryGrid, selectRows, startIndex);
			break;
		case "tbl_bottom":
			//置底
			startIndex = rowCount - selectRows.length;
			sort(entryGrid, selectRows, startIndex);
			break;
		default:
			break;
		}
		getView().hideLoading();
	}

	/**
	 * 排序
	 *
	 * @param entryGrid
	 * @param selectRows
	 * @param startIndex
	 */
	private void sort(EntryGrid entryGrid, int[] selectRows, int startIndex) {
		// The rows are copied before deleteEntryData, so the old order can still be read while the
		// grid is rebuilt.
		List<DynamicObject> tempOrgList = new ArrayList<>(this.getModel().getEntryEntity("entryentity"));
		int tempOrgCount = tempOrgList.size();
		IDataModel model = getModel();
		model.deleteEntryData("entryentity");

		// 记录选中行
		List<DynamicObject> selectList = new ArrayList<>(selectRows.length);
		Map<Integer, Integer> selectIndexMap = new HashMap<>(selectRows.length);
		// Selected rows fill positions startIndex to endIndex - 1; every other position takes the
		// next unselected row in the old order.
		int endIndex = startIndex + selectRows.length;
		for (int index : selectRows) {
			selectList.add(tempOrgList.get(index));
			// Only the keys matter; findNextRow removes each one as it skips it.
			selectIndexMap.put(index, index);
		}

		Map<String, Boolean> freezeOrgMap = getFreezeOrgMapFromPageCache();
		int tempIndex = 0;
		int[] newSelectArr = new int[selectRows.length];
		DynamicObject org;
		int selectIndex = 0;

		// 按移动后的顺序重建分录
		for (int i = 0; i < tempOrgCount; i++) {
			model.createNewEntryRow("entryentity");
			// 放入选中的组织
			org = null;
			if (i >= startIndex && i < endIndex) {
				org = selectList.get(selectIndex);
				// i对应model的最新行索引号，正序selectIndex也正序赋值，故newSelectArr的selectIndex索引对应的值就是该组织对应的最新行索引号
				newSelectArr[selectIndex++] = i;
			} else {
				// 放入未选中的组织
				tempIndex = findNextRow(selectIndexMap, tempIndex);
				org = tempOrgList.get(tempIndex);
				tempIndex++;
			}
			Long orgId = org.getLong("id");
			model.setValue("id", orgId, i);
			model.setValue("org", org.getLong("id"), i);
			model.setValue("level", org.getInt("level"), i);
			// 冻结组织的处理
			Boolean isFreeze = freezeOrgMap.get(orgId.toString());
			if (isFreeze) {
				model.setValue("isfreeze", IMG_IS_FREEZE, i);
			}
		}
		// Reselects the moved rows at their new indexes and focuses the first; selectRows is never
		// empty here because itemClick returns early.
		entryGrid.selectRows(newSelectArr, newSelectArr[0]);
	}

	private Map<String, Boolean> getFreezeOrgMapFromPageCache() {
		String freezeOrganizations = getPageCache().get(CACHE_KEY_FREEZE);
		// Returns an empty map when nothing is cached.
		if (StringUtils.isBlank(freezeOrganizations)) {
			return Collections.emptyMap();
		} else {
			return SerializationUtils.fromJsonString(freezeOrganizations, Map.class);
		}
	}

	/**
	 * 跳过选中的行，找出下一个未选中行的索引
	 *
	 * @param selectIndexMap
	 * @param index
	 * @return 下一个未选中行的索引
	 */
	private int findNextRow(Map<Integer, Integer> selectIndexMap, int index) {
		// Each selected index it meets is removed and skipped, recursing until it reaches an
		// unselected index, which it returns.
		if (selectIndexMap.containsKey(index)) {
			selectIndexMap.remove(index);
			index++;
			return findNextRow(selectIndexMap, index);
		} else {
			return index;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		String propertyName = e.getProperty().getName();
		// Only the isshowdisabled checkbox reloads the grid.
		if (!"isshowdisabled".equals(propertyName)) {
			return;
		}
		Map<String, Object> paramMap = getView().getFormShowParameter().getCustomParams();
		if (paramMap != null) {
			IDataModel model = getModel();
			// The entry is cleared first because initOrgEntryEntity writes from row 0.
			model.deleteEntryData("entryentity");
			initOrgEntryEntity(paramMap);
		}
	}
}
