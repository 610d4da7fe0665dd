/*
 * Lists preset country rows beside the system country records, marks each difference as an insert,
 * update or disable, and applies the rows the user selects. The inner data provider builds the
 * comparison on every page load and writes its results into the page cache: a JSON copy of each
 * displayed row, its mode, its changed columns, the filtered list size and the whole comparison
 * list. afterBindData reads the changed-column entries to paint cells red, and itemClick reads the
 * mode entries to build the confirmation text. When the confirm dialog returns true,
 * syncPresetCountryData reads the cached rows, saves them in one transaction, writes version logs,
 * and reports rows whose numbers clash in an Excel file. Every cache reader depends on getData
 * having run first for the rows involved.
 */
package kd.bd.assistant.plugin.basedata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bd.assistant.plugin.util.ExcelUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 国家预置数据升级页面插件
 */
public class CountryPresetListPlugin extends AbstractListPlugin
		implements CreateListColumnsListener {

	private static final Log logger = LogFactory.getLog(CountryPresetListPlugin.class);

	private static final String BD_COUNTRY_ENTITY = "bd_country";
	private static final String BD_COUNTRY_PRESET_ENTITY = "bd_country_preset_data";
	private static final String BD_PRESET_SYNC_RESULT = "bd_preset_sync_result";

	private static final String OPERATION_CONFIRM_ENTITY = "bd_operationconfirm";

	private static final String BTN_PRESET_DATA_SYNC = "btn_predata_sync";

	private static final String UPDATE_MODE = "updatemode";
	private static final String UPDATE = "update";
	private static final String INSERT = "insert";
	private static final String DISABLE = "disable";
	private static final String CELL_COLOR = "red";

	/**
	 * Fields compared between a preset row and its system country. The static block fills it once.
	 * The same fields are copied on insert, copied into disable rows and written to the logs.
	 */
	private static final List<String> compareFields = new ArrayList<>(13);

	private static final String ID = "id";
	private static final String NUMBER = "number";
	private static final String NAME = "name";
	private static final String FULL_NAME = "fullname";
	private static final String AREA_CODE = "areacode";
	private static final String NUMERIC_CODE = "numericcode";
	private static final String TWO_COUNTRY_CODE = "twocountrycode";
	private static final String THREE_COUNTRY_CODE = "threecountrycode";
	private static final String IS_SYSTEM = "issystem";
	private static final String ENABLE = "enable";
	private static final String STATUS = "status";
	private static final String CREATE_TIME = "createtime";
	private static final String CREATOR_ID = "creator";
	private static final String MODIFY_TIME = "modifytime";
	private static final String MODIFIER = "modifier";

	private static final String CONTENT = "content";
	private static final String LIST_SIZE = "listSize";
	/**
	 * Stands in for blank values, so blank and missing compare as equal. It also appears in "old
	 * -> new" cell text and turns back into a single space on update.
	 */
	private static final String EMPTY = "Empty";
	/**
	 * Suffix on a row id that forms the cache key for the JSON list of that row's changed columns.
	 */
	private static final String CELL = "_cell";
	/**
	 * Suffix on a row id that forms the cache key for that row's update mode (insert, update or
	 * disable).
	 */
	private static final String MODE = "_mode";
	private static final String PROJECT_NAME = "bos-bd-formplugin";
	/**
	 * Cache key for the whole filtered comparison list, which saveCountryPresetVerLog reads to
	 * fill the log rows.
	 */
	private static final String CACHE_COMPARE_LIST = "compare_list";

	private static final String CONFIRM_CALLBACK_ID = "confirmCallback";
	private static final String RET_CALLBACK_ID = "retCallback";

	private static final String SUCCESS_NUM = "successNum";
	private static final String FAILED_NUM = "failedNum";
	private static final String TEMP_FILE_URL = "url";

	static {
		// Because id is copied on insert, a new country keeps the preset id, and later
		// comparisons, which match rows by id, pair the two records.
		compareFields.add(ID);
		compareFields.add(NUMBER);
		compareFields.add(NAME);
		compareFields.add(FULL_NAME);
		compareFields.add(AREA_CODE);
		compareFields.add(NUMERIC_CODE);
		compareFields.add(TWO_COUNTRY_CODE);
		compareFields.add(THREE_COUNTRY_CODE);
	}

	@Override
	public void registerListener(EventObject e) {
		// Without this listener, createListColumns never runs for this list.
		BillList billList = this.getControl("billlistap");
		billList.addCreateListColumnsListener(this);
	}

	/**
	 * 创建列表列后，更新列表列属性
	 */
	@Override
	public void createListColumns(BeforeCreateListColumnsArgs args) {
		// updatemode is not a stored column; getData adds it at runtime. Allowing order and filter
		// on it lets the UI send such requests, which getOrderByMode and getFiltersByMode then
		// pull out of the query and handle in memory.
		IListColumn column = args.getListColumn(UPDATE_MODE);
		if (column != null) {
			column.setBlankFieldCanOrderAndFilter(true);
		}
	}

	/**
	 * The custom provider replaces the standard query, so every page load rebuilds the comparison
	 * and refreshes the cache.
	 */
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// 自定义数据提供类
		args.setListDataProvider(new CountryPresetListProvider());
	}

	/**
	 * 绑定完数据后，列表内容因为分页，数据重复绑定后，改变字段字体颜色
	 */
	@Override
	public void afterBindData(EventObject e) {
		// The query result holds only the current page, which getData stored through
		// setCollection. Styles are rebuilt on each bind because paging rebinds rows.
		BillList billList = this.getControl("billlistap");
		DynamicObjectCollection rowList = billList.getListModel().getQueryResult().getCollection();
		List<CellStyle> cellStyles = new ArrayList<>();
		updateCellColor(rowList, cellStyles);
		billList.setCellStyle(cellStyles);
	}

	/**
	 * 操作弹出弹框回调返回
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		BillList billList = this.getControl("billlistap");
		String actionId = event.getActionId();
		if (CONFIRM_CALLBACK_ID.equals(actionId)) {
			Object returnData = event.getReturnData();
			// The confirm form returns a Boolean. Selection is read only after confirmation, so it
			// reflects the rows as they stand when the dialog closes.
			if (returnData != null && (boolean) returnData) {
				ListSelectedRowCollection selectedRows = billList.getSelectedRows();
				syncPresetCountryData(selectedRows);
			}
		}
		// The result form closed after a sync that hit duplicates, so the list is cleared and
		// reloaded to show the new comparison.
		if (RET_CALLBACK_ID.equals(actionId)) {
			billList.clearSelection();
			billList.refresh();
		}
	}

	/**
	 * 点击预置数据升级按钮，判定选择的操作类型，弹出对应警告弹框
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		if (BTN_PRESET_DATA_SYNC.equals(evt.getItemKey())) {
			if (selectedRows.size() == 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择要执行的数据。", "CountryPresetListPlugin_0",
								PROJECT_NAME));
				return;
			}
			// Counts come from the mode entries getData wrote for rows on pages it served. A
			// selected row with no cached mode is counted nowhere. For example, 2 update rows and
			// 1 disable row give a tip with an update line, a disable line and the closing
			// question.
			int update = 0, insert = 0, disable = 0;
			// 统计不同操作类型数量
			for (ListSelectedRow selectedRow : selectedRows) {
				String pkValue = selectedRow.getPrimaryKeyValue().toString();
				String value = this.getPageCache().get(pkValue + MODE);
				if (UPDATE.equals(value)) {
					update ++;
				}
				if (INSERT.equals(value)) {
					insert ++;
				}
				if (DISABLE.equals(value)) {
					disable ++;
				}
			}
			String confirmTip = buildConfirmTip(update, insert, disable);
			Map<String, Object> map = new HashMap<>(10);
			map.put(CONTENT, confirmTip);
			showForm(OPERATION_CONFIRM_ENTITY, map, new CloseCallBack(this, CONFIRM_CALLBACK_ID));
		}
	}

	/**
	 * Copies every custom parameter onto a modal form and routes its close event to closedCallBack
	 * under the given action id.
	 */
	private void showForm(String formId, Map<String, Object> customParam, CloseCallBack callBack) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(formId);
		for (Map.Entry<String, Object> entry : customParam.entrySet()) {
			parameter.setCustomParam(entry.getKey(), entry.getValue());
		}
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCloseCallBack(callBack);
		this.getView().showForm(parameter);
	}

	/**
	 * Adds a line only for a non-zero count, each ending in <br/>. The closing question is always
	 * appended, so all zeros still yield just that question.
	 */
	private String buildConfirmTip(int update, int insert, int disable) {
		StringBuilder builder = new StringBuilder();
		if (update > 0) {
			builder
					.append(String.format(ResManager
							.loadKDString("更新数据%s条, ", "CountryPresetListPlugin_1", PROJECT_NAME), update))
					.append(ResManager.loadKDString("请确保更新内容不会影响业务单据数据;", "CountryPresetListPlugin_2",
							PROJECT_NAME)).append("<br/>");
		}
		if (insert > 0) {
			builder
					.append(String.format(ResManager
							.loadKDString("新增数据%s条, ", "CountryPresetListPlugin_3", PROJECT_NAME), insert))
					.append(ResManager.loadKDString("请确认您未自行增加过该批数据;", "CountryPresetListPlugin_4", PROJECT_NAME))
					.append("<br/>");
		}
		if (disable > 0) {
			builder
					.append(String.format(ResManager
							.loadKDString("禁用数据%s条, ", "CountryPresetListPlugin_5", PROJECT_NAME), disable))
					.append(ResManager.loadKDString("数据将不再可用;", "CountryPresetListPlugin_6", PROJECT_NAME))
					.append("<br/>");
		}
		builder.append(ResManager.loadKDString("确认开始执行数据更新？", "CountryPresetListPlugin_7", PROJECT_NAME));
		return builder.toString();
	}

	/**
	 * Sorts the selected rows into update objects, insert objects and disable ids, then writes
	 * them all in one transaction. Rows whose number clashes with an enabled country are collected
	 * as [number, name] pairs for the failure report.
	 */
	private void syncPresetCountryData(ListSelectedRowCollection listSelectedRows) {
		// 新增与更新的国家
		List<DynamicObject> objectsForInsert = new ArrayList<>();
		List<DynamicObject> objectsForUpdate = new ArrayList<>();
		// 禁用的国家
		Set<String> pkIds = new HashSet<>();
		// 新增过程中有重复的，和原有数据一同记录在重复列表中
		Set<Object> allCountryNumbers = new HashSet<>(16);
		List<List<String>> repeatNumbers = new ArrayList<>(16);
		// 获取所有启用的国家
		Map<String, DynamicObject> countryAllNumber = getCountryAllNumber();
		for (Map.Entry<String, DynamicObject> entry : countryAllNumber.entrySet()) {
			allCountryNumbers.add(entry.getValue().get(NUMBER));
		}
		for (ListSelectedRow selectedRow : listSelectedRows) {
			List<String> repeatCountry = new ArrayList<>(8);
			String pkValue = selectedRow.getPrimaryKeyValue().toString();
			// 获取单条数据比对结果信息
			String value = this.getPageCache().get(pkValue);
			if (null == value) {
				logger.warn(String.format("Preset country data cache is null, pkId: %s", pkValue));
				continue;
			}
			Map<String, Object> map = SerializationUtils.fromJsonString(value, Map.class);
			Object updateMode = map.get(UPDATE_MODE);
			Object number = map.get(NUMBER);
			if (null == updateMode) {
				continue;
			}
			switch (updateMode.toString()) {
				case UPDATE:
					DynamicObject update = getCountryObjectForUpdate(pkValue, map,
							allCountryNumbers, repeatNumbers, repeatCountry, countryAllNumber);
					if (update != null) {
						objectsForUpdate.add(update);
					}
					break;
				case INSERT:
					// An insert whose number already belongs to an enabled country is reported and
					// not saved.
					if (allCountryNumbers.contains(number)) {
						repeatCountry.add((String) (number));
						repeatCountry.add((String) map.get(NAME));
						repeatNumbers.add(repeatCountry);
						break;
					}
					objectsForInsert.add(getCountryObjectForInsert(map));
					break;
				case DISABLE:
					pkIds.add(pkValue);
					break;
				default:
			}
		}
		// TX.required either joins an open transaction or starts one. On any exception the work is
		// marked for rollback and the exception is rethrown, so the success and report steps below
		// are not reached.
		try (TXHandle txHandle = TX.required()) {
			try {
				// 获取当前预置版本号
				String versionId = (String) this.getView().getFormShowParameter().getCustomParam("versionId");
				// One id links the version log with every country log row written in this sync.
				long versionLogId = DB.genGlobalLongId();
				// 保存预置数据版本日志
				savePresetVersionLog(versionLogId, versionId, (RequestContext.get().getCurrUserId()));
				updateCountryData(objectsForUpdate);
				insertLog(objectsForUpdate, versionLogId);
				insertCountryData(objectsForInsert);
				insertLog(objectsForInsert, versionLogId);
				disableCountryData(pkIds);
				saveCountryPresetVerLog(String.valueOf(versionLogId), new ArrayList<>(pkIds));
				// Marks the preset version as applied, inside the same transaction as the data
				// changes.
				if (StringUtils.isNotBlank(versionId)) {
					String sql = "UPDATE t_bd_preset_version set fisupdate = '1' where fid = ?";
					DB.update(DBRoute.main, sql, new Object[] {Long.parseLong(versionId)});
				}
			} catch (Exception e) {
				logger.error("Sync preset country data failed, e: %s", e);
				txHandle.markRollback();
				throw e;
			}
		}
		if (repeatNumbers.isEmpty()) {
			this.getView().showSuccessNotification(
					ResManager.loadKDString("同步成功。", "CountryPresetListPlugin_8", PROJECT_NAME), 5000);
			BillList billList = this.getControl("billlistap");
			billList.clearSelection();
			billList.refresh();
			return;
		}
		Map<String, Object> map = new HashMap<>(10);
		// Success counts every row saved or disabled. For example, 3 updates, 1 insert, 2 disables
		// and 1 clash give successNum 6 and failedNum 1. Updates that returned null count in
		// neither.
		map.put(SUCCESS_NUM, objectsForUpdate.size() + objectsForInsert.size() + pkIds.size());
		map.put(FAILED_NUM, repeatNumbers.size());
		map.put(TEMP_FILE_URL, ExcelUtil.createExcel(repeatNumbers,
				ResManager.loadKDString("同步失败_国家预置数据", "CountryPresetListPlugin_9", PROJECT_NAME)));
		showForm(BD_PRESET_SYNC_RESULT, map, new CloseCallBack(this, RET_CALLBACK_ID));
	}

	/**
	 * Only enabled countries are loaded. Collectors.toMap without a merge function throws
	 * IllegalStateException on a duplicate id.
	 */
	private Map<String, DynamicObject> getCountryAllNumber() {
		QFilter[] qFilters = {new QFilter(ENABLE, "=", '1')};
		String selectColumns = "id,number,name,fullname,areacode,twocountrycode,threecountrycode,numericcode,modifytime,modifier";
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(BD_COUNTRY_ENTITY, selectColumns, qFilters);
		return Arrays.stream(dynamicObjects).collect(Collectors.toMap(e -> e.getString(ID), e -> e));
	}

	/**
	 * An empty list skips the save call.
	 */
	private void updateCountryData(List<DynamicObject> objectsForUpdate) {
		if (objectsForUpdate.size() > 0) {
			SaveServiceHelper.save(objectsForUpdate.toArray(new DynamicObject[0]));
		}
	}

	private void insertCountryData(List<DynamicObject> objectsForInsert) {
		if (objectsForInsert.size() > 0) {
			SaveServiceHelper.save(objectsForInsert.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * Uses direct SQL with one placeholder per id. For example, 3 ids build "in (?,?,?)" with
	 * params [now, current user, id1, id2, id3]. Each id must parse as a long, or the
	 * NumberFormatException rolls back the transaction.
	 */
	private void disableCountryData(Set<String> pkIds) {
		if (pkIds.size() > 0) {
			String sql = "UPDATE t_bd_country SET fenable = '0',fdisabledate = ?,fdisablerid = ? WHERE fid in ("
					+ String.join(",", Collections.nCopies(pkIds.size(), "?")) + ")";
			List<Object> params = new ArrayList<>(pkIds.size() + 2);
			params.add(TimeServiceHelper.now());
			params.add(RequestContext.get().getCurrUserId());
			for (String pkId : pkIds) {
				params.add(Long.parseLong(pkId));
			}
			DB.update(DBRoute.base, sql, params.toArray());
		}
	}

	/**
	 * Returns null, and nothing is saved, when the country is not among the enabled ones, when no
	 * changed columns were cached, or when a new number is already in use.
	 */
	private DynamicObject getCountryObjectForUpdate(String pkValue, Map<String, Object> map,
			Set<Object> allCountryNumbers, List<List<String>> repeatNumbers,
			List<String> repeatCountry, Map<String, DynamicObject> countryAllNumber) {
		DynamicObject dynamicObject = countryAllNumber.get(pkValue);
		if (dynamicObject == null) {
			logger.warn("Original country data is not exist, number is " + map.get(NUMBER));
			return null;
		}
		String cellList = this.getPageCache().get(pkValue + CELL);
		if (cellList == null) {
			return null;
		}
		List<String> columns = SerializationUtils.fromJsonString(cellList, List.class);
		for (String column : columns) {
			// Cached cells read "old -> new", so the part after "->" is the preset value. For
			// example, "CN -> CHN" gives "CHN", and "X -> Empty" gives a single space.
			String value = ((String) map.get(column)).split("->")[1];
			String s = EMPTY.equals(value.trim()) ? " " : value.trim();
			// A changed number that already belongs to an enabled country reports the row. Fields
			// set on earlier loop passes stay unsaved because null is returned.
			if (NUMBER.equals(column) && allCountryNumbers.contains(s)) {
				repeatCountry.add(s);
				repeatCountry.add(dynamicObject.getString(NAME));
				repeatNumbers.add(repeatCountry);
				return null;
			}
			dynamicObject.set(column, s);
			dynamicObject.set(MODIFY_TIME, TimeServiceHelper.now());
			dynamicObject.set(MODIFIER, RequestContext.get().getCurrUserId());
		}
		return dynamicObject;
	}

	/**
	 * Builds a new enabled system country from the cached preset row. Setting issystem to 1 puts
	 * it in the set getData compares next time.
	 */
	private DynamicObject getCountryObjectForInsert(Map<String, Object> map) {
		DynamicObject dynamicObject = new DynamicObject(
				EntityMetadataCache.getDataEntityType(BD_COUNTRY_ENTITY), null);
		for (String field : compareFields) {
			dynamicObject.set(field, map.get(field));
		}
		dynamicObject.set(NAME, map.get(NAME));
		dynamicObject.set(FULL_NAME, map.get(FULL_NAME));
		dynamicObject.set(CREATE_TIME, TimeServiceHelper.now());
		dynamicObject.set(CREATOR_ID, RequestContext.get().getCurrUserId());
		dynamicObject.set(ENABLE, BigDecimal.ONE.toString());
		dynamicObject.set(STATUS, "C");
		dynamicObject.set(IS_SYSTEM, BigDecimal.ONE.toString());
		return dynamicObject;
	}

	/**
	 * 根据缓存内容，在列表中显示结果颜色，更新国家数据字段标红
	 */
	private void updateCellColor(DynamicObjectCollection rowList, List<CellStyle> cellStyles) {
		// Row indexes for styles are absolute, so each page-local index i is offset by the page's
		// start line.
		if (CollectionUtils.isEmpty(rowList)) {
			return;
		}
		for (int i = 0; i < rowList.size(); i++) {
			String pkId = rowList.get(i).getString(ID);
			String value = this.getPageCache().get(pkId + CELL);
			if (null != value) {
				List<String> columns = SerializationUtils.fromJsonString(value, List.class);
				cellStyles.addAll(getCellStyle(getStartLine() + i, columns));
			}
		}
	}

	/**
	 * 根据分页获得起始行
	 */
	private int getStartLine() {
		// Page index is 1-based. For example, page 3 with 20 rows starts at row 40. Page 1, or an
		// index of 0 or less, starts at 0.
		BillList billList = this.getControl("billlistap");
		AbstractGrid.GridState entryState = billList.getEntryState();
		if (entryState.getCurrentPageIndex() <= 1) {
			return 0;
		}
		return (entryState.getCurrentPageIndex() - 1) * entryState.getPageRows();
	}

	/**
	 * Gives one red foreground style for each changed column in the row.
	 */
	private List<CellStyle> getCellStyle(Integer rowIndex, List<String> columns) {
		ArrayList<CellStyle> cellStyleList = new ArrayList<>();
		for (String column : columns) {
			CellStyle cellStyle = new CellStyle();
			cellStyle.setRow(rowIndex);
			cellStyle.setFieldKey(column);
			cellStyle.setForeColor(CELL_COLOR);
			cellStyleList.add(cellStyle);
		}
		return cellStyleList;
	}

	/**
	 * Inner class so it can share the outer plugin's page cache with the sync and coloring code.
	 */
	class CountryPresetListProvider extends ListDataProvider {

		@Override
		public int getRealCount() {
			// LIST_SIZE is the size after in-memory mode filtering, so paging matches the rows
			// getData can serve. Before getData has run, the default count is used.
			String listSize = CountryPresetListPlugin.this.getPageCache().get(LIST_SIZE);
			if (listSize != null) {
				return Integer.parseInt(listSize);
			}
			return super.getRealCount();
		}

		/**
		 * 重写数据提供类，绑定预置数据，并比较预置数据与单据数据，设置预置数据操作类型
		 */
		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			// 处理后的数据
			DynamicObjectCollection collections = new DynamicObjectCollection(
					EntityMetadataCache.getDataEntityType(BD_COUNTRY_PRESET_ENTITY), null);
			// getFiltersByMode removes updatemode conditions from this list, so the preset query
			// never receives a condition on a field that is not stored.
			List<QFilter> qFilters = this.getQFilters();
			// 获取前端选择的过滤条件
			List<String> qFiltersByMode = CountryPresetListPlugin.this.getFiltersByMode(qFilters);
			// 获取前端选择的排序
			String orderByExpr = this.getOrderByExpr();
			String orderByMode = CountryPresetListPlugin.this.getOrderByMode(orderByExpr);
			// 获取国家预置表中数据
			String selectFields =
					"id, number, twocountrycode, threecountrycode, numericcode, areacode, name, fullname, simplespell, description, enable";
			DynamicObjectCollection presetCollection = QueryServiceHelper.query(BD_COUNTRY_PRESET_ENTITY,
					selectFields, qFilters.toArray(new QFilter[0]), orderByMode);
			// Adding the property lets rows be marked with a mode. convertCountryObject reuses
			// this type, so disable rows carry the field too.
			DynamicObjectType type = presetCollection.getDynamicObjectType();
			// 为数据集合增加一个判定字段，用于标识一条数据的比对处理方式
			type.addProperty(new DynamicSimpleProperty(UPDATE_MODE, String.class, ""));
			// 预置数据
			Map<String, DynamicObject> preNumber2ObjectMap = presetCollection.stream().collect(
					Collectors.toMap(e -> (e.getString(ID)), Function.identity(),
							(key1, key2) -> key1));
			List<QFilter> countryFilters = new ArrayList<>();
			// Only system countries are compared. Countries with any other issystem value never
			// appear as update or disable rows.
			countryFilters.add(new QFilter(IS_SYSTEM, "=", BigDecimal.ONE.toString()));
			DynamicObjectCollection countryData = QueryServiceHelper
					.query(BD_COUNTRY_ENTITY, selectFields, countryFilters.toArray(new QFilter[0]));
			// 系统国家数据
			Map<String, DynamicObject> number2ObjectMap = countryData.stream().collect(Collectors
					.toMap(e -> (e.getString(ID)), Function.identity(), (key1, key2) -> key1));
			Iterator<DynamicObject> iterator = presetCollection.iterator();
			while (iterator.hasNext()) {
				DynamicObject presetObject = iterator.next();
				String key = presetObject.getString(ID);
				DynamicObject object = number2ObjectMap.get(key);
				// 系统不存在该数据则标识为新增
				if (object == null) {
					presetObject.set(UPDATE_MODE, INSERT);
					CountryPresetListPlugin.this.getPageCache()
							.remove(presetObject.getString(ID) + CELL);
					continue;
				}
				List<String> columns = new ArrayList<>();
				for (String column : compareFields) {
					// 比较预置数据与当前数据，判定是否需要更新
					String preset = presetObject.getString(column);
					String obj = object.getString(column);
					// Blank values become Empty before comparing. A differing cell is rewritten as
					// "old -> new", so a system "86" against a preset "086" shows "86 -> 086".
					preset = StringUtils.isBlank(preset) ? EMPTY : preset.trim();
					obj = StringUtils.isBlank(obj) ? EMPTY : obj.trim();
					if (!Objects.equals(preset, obj)) {
						presetObject.set(column, obj + " -> " + preset);
						presetObject.set(UPDATE_MODE, UPDATE);
						columns.add(column);
					}
				}
				// Unchanged rows are dropped from the list. Their stale changed-column cache entry
				// is left in place.
				if (columns.size() > 0) {
					String jsonString = SerializationUtils.toJsonString(columns);
					CountryPresetListPlugin.this.getPageCache()
							.put(presetObject.getString(ID) + CELL, jsonString);
				} else {
					// 数据相同则不展示
					iterator.remove();
				}
			}
			// System ids with no preset row remain in the map. The enabled ones are appended as
			// disable rows.
			number2ObjectMap.keySet().removeAll(preNumber2ObjectMap.keySet());
			for (Map.Entry<String, DynamicObject> entry : number2ObjectMap.entrySet()) {
				// 已停用跳过
				DynamicObject value = entry.getValue();
				if (value != null && value.getBoolean(ENABLE)) {
					// 单据存在预置不存在，转换为禁用数据
					DynamicObject object = convertCountryObject(type, entry.getValue());
					presetCollection.add(object);
				}
			}
			// 前端筛选
			if (qFiltersByMode.size() > 0) {
				presetCollection = presetCollection.stream()
						.filter(e -> qFiltersByMode.contains(e.getString(UPDATE_MODE)))
						.collect(Collectors.toCollection(DynamicObjectCollection::new));
			}
			// 数据比对结果存入缓存，方便绑定数据后，列表内容因为分页，数据重复绑定后，改变字段字体颜色
			CountryPresetListPlugin.this.getPageCache().put(LIST_SIZE,
					Integer.toString(presetCollection.size()));
			if (presetCollection.isEmpty()) {
				return collections;
			}
			// Not refreshed when the list is empty, so an earlier list stays cached.
			CountryPresetListPlugin.this
					.getPageCache().
					put(CACHE_COMPARE_LIST, SerializationUtils.toJsonString(presetCollection));
			// 取当前页数据，并缓存每行数据及其操作类型
			DynamicObjectCollection collect = presetCollection.stream().skip(start).limit(limit)
					.sorted(Comparator.comparing(dy -> dy.getString(UPDATE_MODE)))
					.collect(Collectors.toCollection(DynamicObjectCollection::new));
			// These entries are what itemClick and syncPresetCountryData read. Only rows from
			// pages that were served can be counted or synced.
			for (DynamicObject object : collect) {
				String jsonString = SerializationUtils.toJsonString(object);
				CountryPresetListPlugin.this.getPageCache().put(object.getString(ID), jsonString);
				CountryPresetListPlugin.this.getPageCache()
						.put(object.getString(ID) + MODE, object.getString(UPDATE_MODE));
			}
			// Filling the query result is what lets afterBindData read the current page.
			this.getQueryResult().setDataCount(this.getRealCount());
			this.getQueryResult().setCollection(collect);
			return collect;
		}
	}

	/**
	 * Ordering that starts with updatemode is dropped, because the preset query cannot sort on
	 * that runtime field. For example, "updatemode asc" becomes null.
	 */
	private String getOrderByMode(String orderByExpr) {
		if (orderByExpr != null && orderByExpr.indexOf(UPDATE_MODE) == 0) {
			orderByExpr = null;
		}
		return orderByExpr;
	}

	/**
	 * Mutates the caller's list through the iterator. For example, a condition "updatemode =
	 * update" is removed and yields ["update"].
	 */
	private List<String> getFiltersByMode(List<QFilter> qFilters) {
		List<String> modes = new ArrayList<>(5);
		Iterator<QFilter> it = qFilters.iterator();
		while (it.hasNext()) {
			QFilter qFilter = it.next();
			if (UPDATE_MODE.equals(qFilter.getProperty())) {
				modes.add(qFilter.getValue().toString());
				it.remove();
			}
		}
		return modes;
	}

	/**
	 * Builds a row of the comparison type from a system country and marks it disable. Its values
	 * are plain values, not "old -> new" text.
	 */
	private DynamicObject convertCountryObject(DynamicObjectType type,
			DynamicObject entry) {
		DynamicObject presetObject = new DynamicObject(type);
		for (String field : compareFields) {
			presetObject.set(field, entry.get(field));
		}
		presetObject.set(NAME, entry.get(NAME));
		presetObject.set(FULL_NAME, entry.get(FULL_NAME));
		presetObject.set(UPDATE_MODE, DISABLE);
		return presetObject;
	}

	/**
	 * 保存国家预置数据版本日志
	 */
	private void insertLog(List<DynamicObject> dys, long versionLogId) {
		List<String> pks = dys.stream().map(dynamicObject -> dynamicObject.getPkValue().toString())
				.distinct().collect(Collectors.toList());
		saveCountryPresetVerLog(String.valueOf(versionLogId), pks);
	}

	/**
	 * 保存预置版本日志
	 */
	private void savePresetVersionLog(long versionLogId, String versionId, long userId) {
		DynamicObject presetVersionLogDy = new DynamicObject(
				EntityMetadataCache.getDataEntityType("bd_preset_version_log"));
		presetVersionLogDy.set(ID, versionLogId);
		if (StringUtils.isNotBlank(versionId)) {
			presetVersionLogDy.set("versionid", Long.parseLong(versionId));
		}
		presetVersionLogDy.set("updater", userId);
		presetVersionLogDy.set("updatetime", new Date());
		SaveServiceHelper.save(new DynamicObject[] {presetVersionLogDy});
	}

	/**
	 * 保存国家预置数据版本日志
	 */
	private void saveCountryPresetVerLog(String versionLogId, List<String> ids) {
		List<DynamicObject> logDys = new ArrayList<>(16);
		if (CollectionUtils.isEmpty(ids)) {
			return;
		}
		String compareListJson = this.getPageCache().get(CACHE_COMPARE_LIST);
		List<Map<String, String>> compareList = JSON.parseObject(compareListJson,
				new TypeReference<ArrayList<Map<String, String>>>() {
				});
		// id 作为 key
		Map<String, Map<String, String>> compareListMap = compareList.stream()
				.collect(
						Collectors
								.toMap(map -> map.get(ID), Function.identity(),
										(key1, key2) -> key1));

		for (String id : ids) {
			DynamicObject presetCountryLogDy = new DynamicObject(
					EntityMetadataCache.getDataEntityType("bd_country_predata_log"));
			presetCountryLogDy.set("presetlogid", Long.parseLong(versionLogId));
			presetCountryLogDy.set("countryid", Long.parseLong(id));
			// 预置数据作为目标
			Map<String, String> logMap = compareListMap.get(id);
			trans2CountryLogDy(presetCountryLogDy, logMap);
			presetCountryLogDy.set("creator", RequestContext.get().getCurrUserId());
			presetCountryLogDy.set("createtime", new Date());
			logDys.add(presetCountryLogDy);
		}
		if (!logDys.isEmpty()) {
			SaveServiceHelper.save(logDys.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * id is dropped because countryid already holds it, and the row's mode is added. A missing
	 * comparison row leaves only ids, creator and time.
	 */
	private void trans2CountryLogDy(DynamicObject presetCountryLogDy,
			Map<String, String> logMap) {
		if (CollectionUtils.isEmpty(logMap)) {
			return;
		}
		ArrayList<String> fields = new ArrayList<>(compareFields);
		fields.add(UPDATE_MODE);
		fields.remove(ID);
		for (String field : fields) {
			presetCountryLogDy.set(field, logMap.get(field));
		}
	}

}
