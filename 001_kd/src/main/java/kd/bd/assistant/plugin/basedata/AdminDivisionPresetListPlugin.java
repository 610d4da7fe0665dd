/*
 * Compares preset administrative division rows with the system-preset rows of the business entity,
 * shows each difference in a list as an insert, update or disable row, and applies the rows the
 * user selects. getData rebuilds the comparison on every load and writes its results to the page
 * cache: the insert ids, the disable ids, the changed columns per id, the filtered list and its
 * size. afterBindData then colours the changed cells, itemClick shows a confirmation form, and
 * closedCallBack starts reducePreDataSync when that form returns true. The sync runs in one
 * transaction on a pool thread and does four things in order: it writes a version log, applies
 * updates in chunks of 100 with full names cascaded to descendants, disables rows along with their
 * enabled descendants, and inserts new rows, skipping any whose number already exists. Progress
 * and duplicate numbers go to a distributed cache.
 */
package kd.bd.assistant.plugin.basedata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bd.assistant.helper.CacheHelper;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * List plugin that replaces the list's data provider, so the list shows computed comparison rows
 * rather than stored ones; the instance field changeColumnsMap links getData with the later
 * colouring and sync steps.
 */
public class AdminDivisionPresetListPlugin extends AbstractListPlugin {
    // 日志记录
    private static final Log logger = LogFactory.getLog(AdminDivisionPresetListPlugin.class);
    // 同步预置数据任务名
    private static final String SYNC_PRESET_DATA = "syncPresetData";
    // 中国
    private static final long CHINA_ID = 1000001L;
    // 国家
    private static final String COUNTRY_ID = "country_id";
    private static final String MASTER_ID = "masterid";
    private static final String IS_CITY = "iscity";
    /**
     * Distributed cache, separate from the page cache used for comparison results; the sync writes
     * the progress string, the duplicate-number lists and the per-mode selected counts to it under
     * fixed keys.
     */
    private final DistributeSessionlessCache cache = CacheHelper.getBdAdminCache();

    // 数据标识
    private static final String ADMIN_DIVISION_ENTITY = "bd_admindivision";                 // 行政区划实体
    private static final String ADMIN_DIVISION_PRESET_ENTITY = "bd_admindivision_preset";   // 预置行政区划实体
    private static final String ADMIN_DIVISION_LEVEL_ENTITY = "bd_admindivisionlevel";      // 行政区划级别实体
    /**
     * These three values tag each list row in the updatemode field, name the keys of the grouped
     * selection and also serve as distributed cache keys for the selected counts.
     */
    private static final String UPDATE = "update";  // 更新
    private static final String INSERT = "insert";  // 新增
    private static final String DISABLE = "disable";// 禁用
    private static final String BTN_PRE_DATA_SYNC = "btn_predata_sync";// 按钮标识

    // 比较字段集合
    private static final List<String> compareFields = new ArrayList<>(15);

    // 关联的子集行政区划字段集合
    private static final List<String> relatedChildFields = new ArrayList<>(5);

    /**
     * Field on preset-type rows that tags each list row with insert, update or disable; the list
     * filter and groupSelectedRow both work from it.
     */
    private static final String UPDATE_MODE = "updatemode";

    // 字段标识
    private static final String ID = "id";                      // 主键
    private static final String NUMBER = "number";              // 编码
    private static final String NAME = "name";                  // 名称
    private static final String AREA_CODE = "areacode";         // 县市区代码
    private static final String IS_LEAF = "isleaf";             // 是否叶子节点
    private static final String PARENT_ID = "parent";           // 父级行政区划
    private static final String ADMIN_DIVISION_LEVEL = "basedatafield"; // 行政区划级别
    private static final String FULL_SPELL = "fullspell";       // 全拼
    private static final String SIMPLE_SPELL = "simplespell";   // 简拼
    private static final String DESCRIPTION = "description";    // 说明
    private static final String CITY_NUMBER = "citynumber";     // 城市编码
    private static final String IS_SYSTEM = "issystem";         // 系统预置
    /**
     * Id text treated as having no reference in the parent and level name lookups.
     */
    private static final String ZERO = "0";

    // 缓存标识
    private static final String CACHE_KEY_INSERT_PK = "insert_pk";  // 新增主键
    private static final String CACHE_KEY_DEL_PK = "del_pk";        // 禁用主键
    private static final String CACHE_CHANGE_COLUMN_MAP = "change_column_map";  // 发生变化的字段
    private static final String CACHE_COMPARE_LIST = "compare_list";
    /**
     * Page-cache key for the id of the version log of the sync in progress, read by insertLog when
     * division log rows are written.
     */
    private static final String CACHE_VERSION_LOG_ID = "version_log_id";

    private static final String ENABLE = "enable";// 启用
    private static final String MODIFY_TIME = "modifytime";     // 修改时间
    private static final String MODIFIER = "modifier";          // 修改人
    private static final String CREATE_TIME = "createtime";     // 创建时间
    private static final String CREATOR = "creator";             // 创建人

    // 加箭头
    private static final char SEPARATOR_ARROW = 0x2192;
    // 国际化使用
    private static final String PROJECT_NAME = "bos-bd-formplugin";

    // 参数
    private static final String VERSION_ID = "versionId";
    private static final String FULL_NAME = "fullname";
    private static final String LEVEL = "level";
    /**
     * Page-cache key for the size of the filtered comparison list, written by getData and read by
     * getRealCount.
     */
    private static final String LIST_SIZE = "listSize";

    /**
     * The progress value is stored as done_total by setProcessCache.
     */
    private static final String PROGRESS_CACHE_KEY = "adminPreSetProgress";
    /**
     * Holds JSON for a list of lists; each inner list is a duplicate number followed by the name
     * of the row skipped because of it.
     */
    private static final String NUMBER_CACHE_KEY = "adminPreSetRepeatNumbers";
    private static final String CONFIRM_CALLBACK_ID = "confirmCallback";
    /**
     * Callback id of the progress form; when that form closes, the list selection is cleared and
     * the list is refreshed.
     */
    private static final String LIST_REFRESH = "listRefresh";

    static {
        // compareFields, filled here with id first, is both the query field list for both entities
        // and the set of fields compared, copied into list rows and written to log rows.
        compareFields.add(ID);
        compareFields.add(NUMBER);
        compareFields.add(NAME);
        compareFields.add(PARENT_ID);
        compareFields.add(ADMIN_DIVISION_LEVEL);
        compareFields.add(SIMPLE_SPELL);
        compareFields.add(DESCRIPTION);
        compareFields.add(CITY_NUMBER);
        compareFields.add(FULL_SPELL);
        compareFields.add(AREA_CODE);

        // A change in any of number, name or parent marks the division's descendants for a
        // full-name refresh in getAllChildrenUpdateMaps.
        relatedChildFields.add(NUMBER);
        relatedChildFields.add(NAME);
        relatedChildFields.add(PARENT_ID);
    }

    // 界面 ID
    private static final String ADMIN_PRE_PROGRESS = "bd_admin_pre_progress";
    private static final String OPERATION_CONFIRM_ENTITY = "bd_operationconfirm";

    private static final String CONTENT = "content";
    // 发生变化的字段缓存，键为主键，值为变化字段的json
    private HashMap<String, String> changeColumnsMap = new HashMap<>(16);

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The provider below computes its rows instead of reading stored ones, so every list load
        // reruns the full comparison.
        args.setListDataProvider(new AdminDivisionPresetListProvider());
    }

    /**
     * 增加行政区划数据列表，用于比较预置数据与行政区划业务的数据的差异，并作出不同的处理
     */
    class AdminDivisionPresetListProvider extends ListDataProvider {

        /**
         * Returns the size of the filtered comparison list cached by getData; before the first
         * getData call nothing is cached, so the default count is used.
         */
        @Override
        public int getRealCount() {
            // listSize 是在getData中进行了设置的
            String listSize = getPageCache().get(LIST_SIZE);

            return listSize != null ? Integer.parseInt(listSize) : super.getRealCount();
        }

        /**
         * Loads all preset rows ordered by area code and every system-preset business row, then
         * classifies each row and caches the ids for each class along with the changed columns. It
         * replaces parent and level ids with names, applies an updatemode filter and returns one
         * page; start and limit only slice the rebuilt list.
         */
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // 获取预置数据
            DynamicObjectCollection queryPreList = QueryServiceHelper.query(ADMIN_DIVISION_PRESET_ENTITY, String.join(",", compareFields), new QFilter[0], "AREACODE ASC");
            // 当前系统预置的行政区划
            QFilter[] qFilters = {new QFilter(IS_SYSTEM, "=", "1")};
            // 查询的字段
            ArrayList<String> fields = new ArrayList<>(compareFields);
            // 添加可启用字段查询
            fields.add(ENABLE);
            // 查询出系统预置的行政区划及关键字段
            DynamicObjectCollection queryUsedList = QueryServiceHelper.query(ADMIN_DIVISION_ENTITY, String.join(",", fields), qFilters);
            long startMillis = System.currentTimeMillis();
            // Indexes business rows by id, keeping the first row when an id repeats. Preset rows
            // are looked up by their own id, so matching depends on both entities sharing primary
            // keys.
            Map<Object, DynamicObject> usedDynamicMap = queryUsedList.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.get(ID), Function.identity(), (key1, key2) -> key1));
            logger.info(String.format("AdminDivisionPresetListProvider transfer usedAdminDivisions method handle time is %sms", System.currentTimeMillis() - startMillis));
            // 1.新增的为业务数据中没有的预置数据
            // 2.更新为对比结果中发生变化的所有字段
            // 3.不动的为对比一致的所有字段
            List<DynamicObject> compareList = new ArrayList<>(16);
            // 需要禁用的ID数据集合
            List<String> delPks = new ArrayList<>(16);
            // 需要新增的ID数据集合
            List<String> insertPks = new ArrayList<>(16);
            // 无需做任何操作
            List<String> noChange = new ArrayList<>(16);
            // Each preset row ends in exactly one outcome: unchanged and left out of the list,
            // changed and listed as update with old→new values, or missing from the business data
            // and listed as insert.
            for (DynamicObject preDy : queryPreList) {
                Object pk = preDy.get(ID);
                DynamicObject usedDy = usedDynamicMap.get(pk);
                DynamicObject addDy;
                // The business map also holds disabled rows, so a disabled business row with
                // identical compared fields counts as unchanged here.
                if (usedDy != null) {
                    // 已被启用
                    // 内容比较
                    if (!compareIsChange(preDy, usedDy)) {
                        // 内容未发生变化，则不进行任何处理
                        noChange.add(pk.toString());
                        continue;
                    }
                    // 获取发生变化的列，并将其值设为 旧值→新值
                    ArrayList<String> changeColumns = getChangeColumnsAndSetChangeValue(preDy, usedDy);
                    // 保存发生变化的字段
                    String jsonDyObj = SerializationUtils.toJsonString(changeColumns);
                    // changeColumnsMap is keyed by the id string and holds a JSON array of changed
                    // field names, such as [name, parent]. Colouring, cascading and the number
                    // duplicate check all read this entry later; a row with no entry has no
                    // changes recorded.
                    changeColumnsMap.put(pk.toString(), jsonDyObj);
                    // 执行更新
                    addDy = queryDy2PresetEntityDy(preDy, UPDATE);
                } else {
                    // A preset id with no business row becomes an insert row; its id is kept so
                    // groupSelectedRow can recognise it later.
                    addDy = queryDy2PresetEntityDy(preDy, INSERT);
                    insertPks.add(pk.toString());
                }
                compareList.add(addDy);
            }
            logger.info(String.format("AdminDivisionPresetListProvider compare method handle time is %sms", System.currentTimeMillis() - startMillis));
            // 行政区划的数据比对结束后，查询业务数据中比预置数据多的数据
            for (Map.Entry<Object, DynamicObject> entry : usedDynamicMap.entrySet()) {
                // Second pass over the business rows: rows already matched above are skipped
                // through changeColumnsMap or noChange, so only enabled system rows missing from
                // the preset data remain, and those become disable rows.
                DynamicObject delDy = entry.getValue();
                // 只查询已启用的预置行政区划，未启用的不管
                if (!delDy.getBoolean(ENABLE)) {
                    // 未启用的不管
                    continue;
                }
                // 已比较过的数据不再处理
                if (changeColumnsMap.containsKey(entry.getKey().toString()) || noChange.contains(entry.getKey().toString())) {
                    continue;
                }
                // 没有该预置行政区划 禁用
                DynamicObject preEntityDy = queryDy2PresetEntityDy(delDy, DISABLE);
                compareList.add(preEntityDy);
                delPks.add(entry.getKey().toString());
            }
            // 缓存操作
            getPageCache().put(CACHE_KEY_INSERT_PK, SerializationUtils.toJsonString(insertPks));
            // Only primary keys come back with a later selection, so these cached id lists are
            // what groupSelectedRow uses to decide each selected row's action.
            getPageCache().put(CACHE_KEY_DEL_PK, SerializationUtils.toJsonString(delPks));
            getPageCache().put(CACHE_CHANGE_COLUMN_MAP, SerializationUtils.toJsonString(changeColumnsMap));
            // 行政区域级别
            Map<Object, DynamicObject> levelMap = BusinessDataReader.loadFromCache(ADMIN_DIVISION_LEVEL_ENTITY, new QFilter[]{new QFilter(COUNTRY_ID, "=", CHINA_ID)});
            // 将上级行政区划以及行政区划级别名称显示
            compareList.forEach(dynamicObject -> {
                // Parent and level are overwritten with display names, so both the shown rows and
                // the compare list cached below carry names instead of ids. For update rows an
                // old→new pair of ids becomes oldName→newName, and parent names are resolved among
                // business rows only.
                dynamicObject.set(PARENT_ID, getParentName(dynamicObject, usedDynamicMap));
                dynamicObject.set(ADMIN_DIVISION_LEVEL, getLevelName(dynamicObject, levelMap));

            });
            // 处理更新类型过滤
            for (QFilter qFilter : getQFilters()) {
                // Only a filter on updatemode is applied, keeping the rows whose mode equals its
                // value; this provider ignores other filters.
                if (UPDATE_MODE.equals(qFilter.getProperty())) {
                    String filter = qFilter.getValue().toString();
                    if (filter != null) {
                        compareList = compareList.stream().filter(e -> filter.equals(e.getString(UPDATE_MODE))).collect(Collectors.toCollection(DynamicObjectCollection::new));
                    }
                }
            }
            // 分页
            List<DynamicObject> pageCollect = compareList.stream().skip(start).limit(limit).collect(Collectors.toList());
            // The whole filtered list, not just the page, is cached; saveAdminPresetVersionLog
            // reads it back to write one log row per synchronised id. For example, start 20 and
            // limit 10 over 35 rows returns rows 20 to 29 while all 35 are cached.
            getPageCache().put(CACHE_COMPARE_LIST, SerializationUtils.toJsonString(compareList));

            // The page is wrapped as a collection of the preset entity type so the list can bind
            // it like stored preset rows.
            DynamicObjectCollection collections = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(ADMIN_DIVISION_PRESET_ENTITY), null, pageCollect);
            // 将结果数量存入缓存
            getPageCache().put(LIST_SIZE, Integer.toString(compareList.size()));
            // The size was cached on the line before, so getRealCount returns the count of this
            // filtered list.
            getQueryResult().setDataCount(getRealCount());
            getQueryResult().setCollection(collections);
            logger.info(String.format("AdminDivisionPresetListProvider query handle time is %sms", System.currentTimeMillis() - startMillis));

            return collections;
        }

    }

    /**
     * 将预置数据与实体数据进行比较
     *
     * @param dynamicObject 预置数据
     * @param usedDynamicObject 实体数据
     * @return 返回是否发生新数据，注意返回值为true代表两者的数据发生了不同
     */
    private boolean compareIsChange(DynamicObject dynamicObject, DynamicObject usedDynamicObject) {
        // Compares the string form of each compare field and stops at the first difference. For
        // example, equal ids and names with different area codes return true, and two nulls count
        // as equal through Objects.equals.
        boolean isChange = false;
        for (String column : compareFields) {
            String preObj = dynamicObject.getString(column);
            String useObj = usedDynamicObject.getString(column);
            if (!Objects.equals(preObj, useObj)) {
                isChange = true;
                break;
            }
        }
        return isChange;
    }

    /**
     * 获取上级行政区划名称
     *
     * @param dynamicObject 预置实体dynamicObject
     * @param source 已使用过的行政区划map
     */
    private String getParentName(DynamicObject dynamicObject, Map<Object, DynamicObject> source) {
        // Resolves the parent value to a display name, or to two names joined by the arrow for an
        // update row.
        StringBuilder value = new StringBuilder();
        String parentId = dynamicObject.getString(PARENT_ID);
        if (parentId.contains("\u2192")) {
            // 如果是更新则是 “旧值 → 新值” 的格式，
            String[] keys = parentId.split("\u2192");
            Iterator<String> iterator = Arrays.stream(keys).iterator();

            while (iterator.hasNext()) {
                String key = iterator.next();
                value.append(getParentNameById(key, source));
                if (iterator.hasNext()) {
                    value.append(SEPARATOR_ARROW);
                }
            }
        } else {
            // 无需数据转换或者为新增数据
            value.append(getParentNameById(parentId, source));
        }
        return value.toString();
    }

    /**
     * Works like getParentName, but looks ids up in the level map and yields an empty string for a
     * missing, empty or zero id.
     */
    private String getLevelName(DynamicObject dynamicObject, Map<Object, DynamicObject> levelMap) {
        StringBuilder value = new StringBuilder();
        String level = dynamicObject.getString(ADMIN_DIVISION_LEVEL);
        if (level.contains("\u2192")) {
            String[] keys = level.split("\u2192");
            Iterator<String> iterator = Arrays.stream(keys).iterator();

            while (iterator.hasNext()) {
                String key = iterator.next();
                value.append(getAdminDivisionLevelNameById(key, levelMap));
                if (iterator.hasNext()) {
                    value.append(SEPARATOR_ARROW);
                }
            }
        } else {
            value.append(getAdminDivisionLevelNameById(level, levelMap));
        }
        return value.toString();
    }

    /**
     * 将相同字段值拷贝到目标实体
     *
     */
    private DynamicObject queryDy2PresetEntityDy(DynamicObject queryDy, String updateMode) {
        // Builds a new preset-type row that carries only the compare fields plus the updatemode
        // tag; it serves list rows of all three modes, whether the source is a preset row or a
        // business row.
        DynamicObject presetEntityDy = new DynamicObject(EntityMetadataCache.getDataEntityType(ADMIN_DIVISION_PRESET_ENTITY));
        for (String compareField : compareFields) {
            presetEntityDy.set(compareField, queryDy.get(compareField));
        }
        // 设置更新字段
        presetEntityDy.set(UPDATE_MODE, updateMode);
        return presetEntityDy;
    }

    /**
     * 获取上级行政区划名称
     *
     * @param id 行政区划id
     * @param source 已启用行政区划map
     */
    private String getParentNameById(String id, Map<Object, DynamicObject> source) {
        // Returns the localised none text for an empty id, for the zero id and for an id that is
        // not among the business rows passed in.
        String none = ResManager.loadKDString("无", "AdminDivisionPresetListPlugin_0", PROJECT_NAME);
        if (StringUtils.isEmpty(id) || ZERO.equals(id)) {
            return none;
        }

        // The id string is parsed to a long before the lookup, to match the id values the business
        // query put into the map.
        DynamicObject dynamicObject = source.get(Long.parseLong(id));
        if (dynamicObject == null) {
            return none;
        }

        return dynamicObject.getString(NAME);
    }

    /**
     * 获取级别名称
     *
     * @param id 行政区划级别id
     * @param levelMap 行政区划级别map
     * @return 行政级别名称
     */
    private String getAdminDivisionLevelNameById(String id, Map<Object, DynamicObject> levelMap) {
        // An empty, zero or unknown level id yields an empty name instead of the none text used
        // for parents.
        if (StringUtils.isEmpty(id) || ZERO.equals(id)) {
            return "";
        }

        DynamicObject dynamicObject = levelMap.get(Long.valueOf(id));
        if (dynamicObject == null) {
            return "";
        }

        // Reads the level name in the current locale from the multilingual name field.
        return dynamicObject.getLocaleString(NAME).getLocaleValue();
    }

    /**
     * 1.获取发生变化的列
     * 2.替换为新的值
     *
     * @param dynamicObject 预置数据
     * @param usedDy 当前表数据
     * @return 需要更新的字段
     */
    private ArrayList<String> getChangeColumnsAndSetChangeValue(DynamicObject dynamicObject, DynamicObject usedDy) {
        // Uses the same comparison as compareIsChange but collects every differing field. Each
        // such field on the preset row is rewritten as business value, arrow, preset value; for
        // example, name "Old" against "New" becomes "Old→New". The passed preset row is changed in
        // place, which makes it usable only for display afterwards.
        ArrayList<String> changeColumns = new ArrayList<>(10);
        for (String column : compareFields) {
            String preObj = dynamicObject.getString(column);
            String useObj = usedDy.getString(column);
            if (!Objects.equals(preObj, useObj)) {
                changeColumns.add(column);
                // 旧值 -> 新值
                dynamicObject.set(column, useObj + SEPARATOR_ARROW + preObj);
            }
        }

        return changeColumns;
    }

    /**
     * Runs once rows are bound, by which point getData has filled changeColumnsMap for the current
     * page.
     */
    @Override
    public void afterBindData(EventObject e) {
        // 差异比较放在需要放在changeColumnsMap给其赋值之后
        reduceDataChangeColor();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only the sync button is handled. The selection is grouped by cached mode and disable
        // candidates with enabled children are collected by number; a modal confirmation form is
        // shown, and the sync itself starts later from closedCallBack.
        String itemKey = evt.getItemKey();
        if (BTN_PRE_DATA_SYNC.equals(itemKey)) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
            // 未选择数据时提示
            if (CollectionUtils.isEmpty(listSelectedRows)) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AdminDivisionPresetListPlugin_1", PROJECT_NAME));
                return;
            }
            // 获取需要更新的元素集合
            Map<String, List<String>> selectedRowMap = groupSelectedRow(listSelectedRows);
            List<String> selectedInsertPks = selectedRowMap.get(INSERT);
            List<String> selectedUpdatePks = selectedRowMap.get(UPDATE);
            List<String> selectedDelPks = selectedRowMap.get(DISABLE);
            // 待禁用的行政区划中存在已启用下级的编码集合
            List<String> adminNumbers = new ArrayList<>(10);
            // For each disable id a cheap existence check for any child runs first. Only then are
            // the division and its enabled children loaded, so a number is listed only when at
            // least one enabled child exists.
            for (int i = 0; i < selectedDelPks.size(); i++) {
                String id = selectedDelPks.get(i);
                QFilter parentF = new QFilter("parent", "=", Long.valueOf(id));
                if (QueryServiceHelper.exists(ADMIN_DIVISION_ENTITY, parentF.toArray())) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(id), ADMIN_DIVISION_ENTITY);
                    ArrayList<Object> objects = new ArrayList<>(10);
                    objects.add(id);
                    Map<Object, DynamicObject> childIdMap = childIdMap(objects);
                    if (childIdMap.size() != 0) {
                        String number = dynamicObject.getString("number");
                        adminNumbers.add(number);
                    }
                }
            }
            // 提示是否同步预置数据
            String confirmTip = buildConfirmTip(selectedUpdatePks.size(), selectedInsertPks.size(), selectedDelPks.size(), adminNumbers);
            // The tip is based on counts from the grouped selection; for example, 3 updates, 0
            // inserts and 2 disables produce only the update line and the disable line.
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(OPERATION_CONFIRM_ENTITY);
            parameter.setCustomParam(CONTENT, confirmTip);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // The confirmation form's return value arrives in closedCallBack under this id, and a
            // true value starts the sync.
            parameter.setCloseCallBack(new CloseCallBack(this, CONFIRM_CALLBACK_ID));
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Handles both the confirmation form and the progress form. Closing the progress form
        // refreshes the list; a confirmation that returns true opens the progress form and syncs
        // the rows that are still selected.
        BillList billList = getView().getControl("billlistap");
        Object returnData = e.getReturnData();
        // 页面刷新
        if (LIST_REFRESH.equals(e.getActionId())) {
            billList.clearSelection();
            billList.refresh();
        }
        // A null or false return means the user cancelled, or that the closed form returned
        // nothing, and no sync starts.
        if (returnData == null || !(boolean) returnData) {
            // 取消操作
            return;
        }
        // 执行同步动作
        {
            // 显示进度条
            showProgressForm();
            // 预置数据同步
            reducePreDataSync(billList.getSelectedRows());
        }
    }

    /**
     * 处理行政区划确认字段
     *
     * @param update 更新个数
     * @param insert 新增个数
     * @param disable 禁用个数
     * @param numbers 存在下级的待禁用行政区划编码集合
     * @return 前端显示的提示内容
     */
    private String buildConfirmTip(int update, int insert, int disable, List<String> numbers) {
        // Builds text with one line for each non-zero count, separated by <br/>, and always ends
        // with the confirmation question.
        StringBuilder builder = new StringBuilder();
        if (update > 0) {
            builder
                    .append(String.format(ResManager.loadKDString("更新数据%s条, ", "AdminDivisionPresetListPlugin_2", PROJECT_NAME), update))
                    .append(ResManager.loadKDString("请确保更新内容不会影响业务单据数据;", "AdminDivisionPresetListPlugin_3", PROJECT_NAME))
                    .append("<br/>");
        }
        if (insert > 0) {
            builder
                    .append(String.format(ResManager.loadKDString("新增数据%s条, ", "AdminDivisionPresetListPlugin_4", PROJECT_NAME), insert))
                    .append(ResManager.loadKDString("请确认您未自行增加过该批数据;", "AdminDivisionPresetListPlugin_5", PROJECT_NAME))
                    .append("<br/>");
        }
        String tip1;
        String tip2;

        // For example, numbers 110000 and 120000 give "110000,120000" once the trailing comma is
        // cut off; with no numbers the child warning stays empty.
        StringBuilder numberString = new StringBuilder();
        for (String number : numbers) {
            numberString.append(number).append(',');
        }
        String numberstr = "";
        tip2 = "";
        if(numberString.length() != 0){
            numberstr = numberString.substring(0,numberString.length()-1);
            tip2 = ResManager.loadKDString("其中行政区划【%s】有下级行政区划，此次操作将禁用所选行政区划的所有下级行政区划，是否继续？", "AdminDivisionPresetListPlugin_16", PROJECT_NAME);
        }

        // The child warning is added only inside the disable line, because only disabling cascades
        // to descendants.
        if (disable > 0) {
            tip1 = ResManager.loadKDString("禁用数据%s条, 数据将不可再用。", "AdminDivisionPresetListPlugin_6", PROJECT_NAME);
            builder
                    .append(String.format(tip1, disable))
                    .append(String.format(tip2,numberstr))
                    .append("<br/>");
        }
        builder.append(ResManager.loadKDString("确认开始执行数据更新？", "AdminDivisionPresetListPlugin_8", PROJECT_NAME));
        return builder.toString();
    }

    /**
     * 显示执行进度
     */
    private void showProgressForm() {
        // Opens the modal progress form; its close callback uses the list-refresh id, so the list
        // reloads after the sync.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(ADMIN_PRE_PROGRESS);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, LIST_REFRESH));
        this.getView().showForm(parameter);
    }

    /**
     * 预置数据同步
     * @param listSelectedRows list选中的行
     */
    private void reducePreDataSync(ListSelectedRowCollection listSelectedRows) {
        // Groups the selection, reads the enabled numbers once and schedules a single background
        // task; an error raised while scheduling is only logged.
        try {
            // 获取需要更新的元素集合
            Map<String, List<String>> selectedRowMap = groupSelectedRow(listSelectedRows);
            List<String> selectedInsertPks = selectedRowMap.get(INSERT);
            List<String> selectedUpdatePks = selectedRowMap.get(UPDATE);
            List<String> selectedDelPks = selectedRowMap.get(DISABLE);

            // 已启用的行政区划编码
            QFilter[] qFilters = {new QFilter(ENABLE, "=", Character.valueOf('1'))};
            // Snapshot of every enabled division number, taken before the task starts; both
            // updates and inserts check new numbers against it.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(ADMIN_DIVISION_ENTITY, NUMBER, qFilters);
            List<String> adminNumbers = dynamicObjects.stream().map(e -> e.getString(NUMBER)).collect(Collectors.toList());
            // 重复的编码集合
            List<List<String>> repeatNumbers = new ArrayList<>(16);
            int count = listSelectedRows.size();
            // Progress starts at zero of the selected row count, for example "0_250".
            setProcessCache(0, count);
            // The task runs on a pool thread and all of its steps share one transaction, so a
            // failure rolls back the version log, updates, disables and inserts together.
            ThreadPools.executeOnce(SYNC_PRESET_DATA, () -> {

                try (TXHandle h = TX.required()) {
                    try {
                        // 添加预置版本日志
                        String versionId = (String) this.getView().getFormShowParameter().getCustomParam(VERSION_ID);
                        // The version id passed to this form may be absent; the version log is
                        // then saved without a version, and updateVersionInfo does nothing.
                        long versionLogId = DB.genGlobalLongId();
                        // Stored in the page cache because insertLog reads it from there to link
                        // every division log row to this version log.
                        getPageCache().put(CACHE_VERSION_LOG_ID, String.valueOf(versionLogId));
                        // 保存模板版本
                        savePresetVersionLog(versionLogId, versionId, RequestContext.get().getCurrUserId());
                        // 更新
                        batchReduceUpdate(selectedUpdatePks, count, adminNumbers, repeatNumbers);
                        // 禁用
                        reduceDel(selectedDelPks);
                        // Progress jumps past the disables at once; for example, 100 updates and
                        // 20 disables out of 250 give "120_250".
                        int reduceSize = selectedUpdatePks.size() + selectedDelPks.size();
                        setProcessCache(reduceSize, count);
                        // 新增
                        reduceInsert(selectedInsertPks, adminNumbers, repeatNumbers);
                        // 如有重复的编码
                        if (repeatNumbers.size() > 0) {
                            // Duplicate lists gathered by both updates and inserts are cached only
                            // when there is at least one.
                            cache.put(NUMBER_CACHE_KEY, SerializationUtils.toJsonString(repeatNumbers));
                        }
                        reduceSize = reduceSize + selectedInsertPks.size();
                        setProcessCache(reduceSize, count);
                        // 更新版本状态
                        updateVersionInfo(versionId);
                    } catch (Exception e) {
                        // 清理缓存
                        cache.remove(PROGRESS_CACHE_KEY);
                        // The progress and duplicate entries are removed before the rollback is
                        // marked, and the exception is then rethrown to the pool.
                        cache.remove(NUMBER_CACHE_KEY);
                        h.markRollback();
                        // 流程异常处理
                        throw e;
                    }
                }
            });
            // The counts per mode are cached as strings right after scheduling; they are the
            // selected counts, not the counts actually saved.
            cache.put(UPDATE, selectedUpdatePks.size() + "");
            cache.put(INSERT, selectedInsertPks.size() + "");
            cache.put(DISABLE, selectedDelPks.size() + "");
        } catch (Exception e) {
            logger.error(ResManager.loadKDString(String.format("同步预置数据失败: %s", e.getMessage()), "AdminDivisionPresetListPlugin_9", PROJECT_NAME), e);
        }
    }

    /**
     * Saves one version log row under the id generated beforehand, so that division log rows
     * written later can point to it; versionid is set only when a version id was given.
     */
    private void savePresetVersionLog(long versionLogId, String versionId, long userId) {
        DynamicObject presetVersionLogDy = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_preset_version_log"));
        presetVersionLogDy.set("id", versionLogId);
        if (!StringUtils.isEmpty(versionId)) {
            presetVersionLogDy.set("versionid", Long.parseLong(versionId));
        }
        presetVersionLogDy.set("updater", userId);
        presetVersionLogDy.set("updatetime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{presetVersionLogDy});
    }

    /**
     * Takes the primary keys of the rows about to be saved and logs them against the version log
     * id cached at the start of the sync.
     */
    private void insertLog(ArrayList<DynamicObject> dys) {
        List<String> pks = dys.stream().map(dynamicObject -> dynamicObject.getPkValue().toString()).collect(Collectors.toList());
        saveAdminPresetVersionLog(getPageCache().get(CACHE_VERSION_LOG_ID), pks);
    }

    /**
     * 保存日志到数据库
     */
    private void saveAdminPresetVersionLog(String versionLogId, List<String> ids) {
        // Writes one division log row per id, copying that id's comparison values from the cached
        // compare list and adding the creator and time.
        ArrayList<DynamicObject> logDys = new ArrayList<>(16);
        // 如集合大小为0，则不对其进行任何处理
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }

        // 取出缓存对比记录字段
        String compareListJson = getPageCache().get(CACHE_COMPARE_LIST);
        // The cached list is read back as maps of field to string, so multilingual fields arrive
        // as JSON text, and parent and level arrive as the display names set in getData.
        List<Map<String, String>> compareList = JSON.parseObject(compareListJson, new TypeReference<ArrayList<Map<String, String>>>() {
        });
        // 取出对比的记录
        Map<String, Map<String, String>> compareListMap = compareList.stream().collect(Collectors.toMap(map -> map.get(ID), Function.identity(), (key1, key2) -> key1));
        // Ids are matched against the cached list, where the first entry wins on duplicates. When
        // an id is missing from that possibly filtered list, the log map is null and trans2LogDy
        // copies nothing.
        for (String id : ids) {
            DynamicObject presetAdminLogDy = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_admin_predata_log"));
            presetAdminLogDy.set("presetlogid", Long.parseLong(versionLogId));
            // 行政区划预置数据ID
            presetAdminLogDy.set("admindivisionid", Long.parseLong(id));
            // 日志中的数据
            Map<String, String> logMap = compareListMap.get(id);
            // 将数据放到日志中去
            trans2LogDy(presetAdminLogDy, logMap);
            // 操作人
            presetAdminLogDy.set(CREATOR, RequestContext.get().getCurrUserId());
            // 操作时间
            presetAdminLogDy.set(CREATE_TIME, new Date());
            logDys.add(presetAdminLogDy);
        }
        if (!logDys.isEmpty()) {
            SaveServiceHelper.save(logDys.toArray(new DynamicObject[0]));
        }
    }


    /**
     * Copies the compare fields except id, plus updatemode, from the map to the log row. Name and
     * description hold JSON keyed by locale, and only the current locale's text is kept; for
     * example, with keys zh_CN and en_US under a zh_CN locale the zh_CN text is stored.
     */
    private void trans2LogDy(DynamicObject presetAdminLogDy, Map<String, String> logMap) {
        if (CollectionUtils.isEmpty(logMap)) {
            return;
        }
        ArrayList<String> fields = new ArrayList<>(compareFields);
        fields.add(UPDATE_MODE);
        fields.remove(ID);
        for (String field : fields) {
            // 名称以及描述字段数据转换
            if (NAME.equals(field) || DESCRIPTION.equals(field)) {
                String localeStr = logMap.get(field);
                Map<String, String> localeMap = JSON.parseObject(localeStr, new TypeReference<Map<String, String>>() {});
                Locale locale = Lang.get().getLocale();
                presetAdminLogDy.set(field, localeMap.get(locale.toString()));
            } else {
                presetAdminLogDy.set(field, logMap.get(field));
            }
        }
    }


    /**
     * 将选中的行分为 需要更新、需要新增 以及 需要禁用的预置行政区划数据
     * @param listSelectedRows listselectRows
     * @return 行政区划id集合
     */
    private Map<String, List<String>> groupSelectedRow(ListSelectedRowCollection listSelectedRows) {
        // Decides each selected id's mode from the id lists cached by getData, checking disable
        // first and insert second; any other id counts as an update. All three keys are always
        // present in the result, possibly with empty lists, so callers can read sizes directly.
        HashMap<String, List<String>> selectedRowMap = new HashMap<>(5);
        List<String> selectedInsertPks = new ArrayList<>(16);
        List<String> selectedDelPks = new ArrayList<>(16);
        List<String> selectedUpdatePks = new ArrayList<>(16);
        // 缓存中的
        String delPkStr = getPageCache().get(CACHE_KEY_DEL_PK);
        List<String> delCachePks = JSON.parseObject(delPkStr, new TypeReference<ArrayList<String>>() {});
        String insertPkStr = getPageCache().get(CACHE_KEY_INSERT_PK);
        List<String> insertCachePks = JSON.parseObject(insertPkStr, new TypeReference<ArrayList<String>>() {});
        listSelectedRows.forEach(selectedRow -> {
            String pk = selectedRow.getPrimaryKeyValue().toString();
            if (!CollectionUtils.isEmpty(delCachePks) && delCachePks.contains(pk)) {
                selectedDelPks.add(pk);
            } else if (!CollectionUtils.isEmpty(insertCachePks) && insertCachePks.contains(pk)) {
                    selectedInsertPks.add(pk);
            } else {
                selectedUpdatePks.add(pk);
            }
        });
        selectedRowMap.put(INSERT, selectedInsertPks);
        selectedRowMap.put(UPDATE, selectedUpdatePks);
        selectedRowMap.put(DISABLE, selectedDelPks);

        return selectedRowMap;
    }

    /**
     * 批量更新数据
     * 1.批量以100为单位的更新预置数据
     *
     * @param selectedUpdatePks 待更新的id集合
     * @param count 总更新条数
     * @param adminNumbers 业务中所有数据的编码
     * @param repeatNumbers 重复的编码
     */
    private void batchReduceUpdate(List<String> selectedUpdatePks, int count, List<String> adminNumbers, List<List<String>> repeatNumbers) {
        // Handles updates in chunks of 100 ids. For example, 250 ids are processed at i = 99, 199
        // and 249 in chunks of 100, 100 and 50, and progress is set to 100, 200 and 250 of the
        // count.
        int pointsDataLimit = 100;
        List<String> tempList = new ArrayList<>(16);
        // Built once for all chunks: every division matching the country filter, mapped to its
        // parent id, with both as strings.
        Map<String, String> idAndParentIdMap = getIdAndParentIdMap();
        for (int i = 0; i < selectedUpdatePks.size(); i++) {
            tempList.add(selectedUpdatePks.get(i));
            // 批量执行更新
            if (pointsDataLimit == tempList.size() || i == selectedUpdatePks.size() - 1) {
                // Maps each id of the chunk, and every descendant reached from it, to the ids
                // whose full names must be recomputed.
                HashMap<String, Set<String>> childrenMaps = getAllChildrenUpdateMaps(tempList, idAndParentIdMap);
                // 更新逻辑
                reduceUpdate(tempList, childrenMaps, adminNumbers, repeatNumbers);
                tempList.clear();
                setProcessCache(i + 1, count);
            }
        }
    }

    /**
     * Loads id and parent for every division matching the country filter; a repeated id keeps its
     * first parent. An empty result gives an empty map, and getChildren then finds no children.
     */
    private Map<String, String> getIdAndParentIdMap() {
        Map<String, String> res = new HashMap<>();

        QFilter[] qFilters = {new QFilter(COUNTRY_ID, "=", CHINA_ID)};

        DynamicObjectCollection queryUsedList = QueryServiceHelper.query(ADMIN_DIVISION_ENTITY, String.join(",", ID, PARENT_ID), qFilters);
        // 无数据 不处理 直接返回空Map
        if (CollectionUtils.isEmpty(queryUsedList)) {
            return res;
        }

        return queryUsedList.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getString(ID), dynamicObject -> dynamicObject.getString(PARENT_ID), (key1, key2) -> key1));
    }

    /**
     * Marks the preset version as applied with a direct SQL update on the basedata route; the
     * FISUPDATE = '0' condition means a repeated call changes no row.
     */
    private void updateVersionInfo(String versionId) {
        // 没有版本 ID 则不处理
        if (StringUtils.isEmpty(versionId)) {
            return;
        }
        String updateSql = "UPDATE T_BD_PRESET_VERSION SET FISUPDATE = '1' WHERE FISUPDATE = '0' AND FID = ? ";
        DB.update(DBRoute.basedata, updateSql, new Object[]{Long.parseLong(versionId)});
    }


    /**
     * 获取 需要更新的预置数据的集合 以及 预置数据中带有该id的子行政区划id的集合 组成的map
     *
     * @param updatePks 需要更新的数据的id
     * @return 需要更新的行政区划 以及 受影响的子行政区划 组成的map
     */
    private HashMap<String, Set<String>> getAllChildrenUpdateMaps(List<String> updatePks, Map<String, String> idAndParentIdMap) {
        // Each id whose changed columns include number, name or parent collects all of its
        // descendants. An id with other changes maps to an empty set, and an id with no recorded
        // changes gets no key. The keys also include every descendant reached, because
        // selectChildrenUpdatePks registers each node it visits.
        HashMap<String, Set<String>> res = new HashMap<>(16);
        if (CollectionUtils.isEmpty(updatePks)) {
            return res;
        }
        // 所有作为父节点的id

        Set<String> parentSet = new HashSet<>(idAndParentIdMap.values());

        // parentSet holds every id that is some row's parent; any id outside it is a leaf and
        // needs no child scan.
        updatePks.forEach(pk -> {
            // 判断发生变化的字段
            List<String> changeColumns = getChangeColumns(pk);
            if (!CollectionUtils.isEmpty(changeColumns)) {
                // retainAll changes only the list just parsed from JSON, so the cached change data
                // stays as it was.
                changeColumns.retainAll(relatedChildFields);
                if (changeColumns.size() > 0) {
                    // The recursion first stores each node's direct children under that node's
                    // key, and the put below then replaces the selected id's entry with its full
                    // descendant set. For example, with B and C under A and D under B, the result
                    // is A→{B,C,D}, B→{D}, C→{} and D→{}.
                    Set<String> children = new LinkedHashSet<>();
                    // 需要处理该字段的下级数据
                    res.put(pk, selectChildrenUpdatePks(pk, children, res, idAndParentIdMap, parentSet));
                } else {
                    // 不需要处理该字段下级数据
                    res.put(pk, new LinkedHashSet<>(0));
                }
            }
        });
        return res;
    }

    /**
     * 从已修改过的缓存中获取存在对应的数据
     *
     * @param pk 主键
     * @return 修改数据
     */
    private List<String> getChangeColumns(String pk) {
        // Reloads the map from the page cache when the instance map is empty, which lets sync code
        // read the comparison made by getData; an id without an entry has no change list.
        if (CollectionUtils.isEmpty(changeColumnsMap)) {
            String changeColumnsMapJson = getPageCache().get(CACHE_CHANGE_COLUMN_MAP);
            changeColumnsMap = JSON.parseObject(changeColumnsMapJson, new TypeReference<HashMap<String, String>>() {});
        }

        String changeColumnsJson = changeColumnsMap.get(pk);
        return JSON.parseObject(changeColumnsJson, new TypeReference<ArrayList<String>>() {});
    }

    /**
     * 递归查询所有的子行政区划id
     *
     * @param pk 当前行政区划ID
     * @param childrenSet 所有的子行政区划
     * @param res 需要更新的行政区划 以及 受影响的子行政区划 组成的map
     * @param idAndParentIdMap 存储当前所有的id与parentId的Map
     * @param parentSet 规定那些数据为父数据能作为线索查询
     * @return 预置数据中从带有该id的id为parentid的数据
     */
    private Set<String> selectChildrenUpdatePks(String pk, Set<String> childrenSet, HashMap<String, Set<String>> res, Map<String, String> idAndParentIdMap, Set<String> parentSet) {
        // 无数据直接返回
        if (StringUtils.isEmpty(pk)) {
            return childrenSet;
        }
        // Id 不作为父节点
        if (!parentSet.contains(pk)) {
            // A leaf is registered with an empty set so that reduceUpdate still loads it and
            // refreshFullName finds a key for it.
            res.put(pk, new LinkedHashSet<>(0));
            return childrenSet;
        }
        // Direct children are added to the shared set before recursing, so every node follows its
        // parent in childrenSet; refreshFullName depends on this order to compute a parent's full
        // name before its child's.
        List<String> pks = getChildren(pk, idAndParentIdMap);
        if (!CollectionUtils.isEmpty(pks)) {
            childrenSet.addAll(pks);
            res.put(pk, new LinkedHashSet<>(pks));
            // 查询孙子节点
            pks.forEach(k -> selectChildrenUpdatePks(k, childrenSet, res, idAndParentIdMap, parentSet));
        }
        return childrenSet;
    }

    /**
     * Finds direct children by scanning every entry for a parent id equal to pk as a string; the
     * order follows the map's iteration.
     */
    private List<String> getChildren(String pk, Map<String, String> idAndParentIdMap) {
        List<String> childrenIds = new ArrayList<>();
        if (StringUtils.isEmpty(pk) || CollectionUtils.isEmpty(idAndParentIdMap)) {
            return childrenIds;
        }
        for (Map.Entry<String, String> entry : idAndParentIdMap.entrySet()) {
            if (pk.equals(entry.getValue())) {
                childrenIds.add(entry.getKey());
            }
        }
        return childrenIds;
    }

    /**
     * 将选中的预置数据新增到行政区划
     *
     */
    private void reduceInsert(List<String> selectedInsertPks, List<String> adminNumbers, List<List<String>> repeatNumbers) {
        // Loads the selected preset rows, plus the business rows of their distinct parents in one
        // call, and turns each preset row into a new business row with the same id.
        if (CollectionUtils.isEmpty(selectedInsertPks)) {
            return;
        }
        // 待新增的数据
        ArrayList<DynamicObject> adds = new ArrayList<>(16);
        // 预置实体Object
        Long[] insertLongPks = selectedInsertPks.stream().map(Long::parseLong).toArray(Long[]::new);
        Map<Object, DynamicObject> preEntityMap = BusinessDataReader.loadFromCache(insertLongPks, EntityMetadataCache.getDataEntityType(ADMIN_DIVISION_PRESET_ENTITY));
        Map<Object, DynamicObject> parentDyMap = BusinessDataReader.loadFromCache(
                preEntityMap.values()
                        .stream()
                        .map(dy -> dy.getLong(PARENT_ID))
                        .distinct()
                        .toArray(Long[] ::new),
                EntityMetadataCache.getDataEntityType(ADMIN_DIVISION_ENTITY)
        );
        for (String pk : selectedInsertPks) {
            // 单个数据中出现的重复编码。元素0为该编码，剩下元素为其名称集合
            List<String> repeatAdmin = new ArrayList<>(8);
            DynamicObject preAllDy = preEntityMap.get(Long.parseLong(pk));
            // 初始化业务DynamicObject
            DynamicObject useEntityDy = new DynamicObject(EntityMetadataCache.getDataEntityType(ADMIN_DIVISION_ENTITY));
            // 取得更新信息
            transferPreDy2UseDy(preAllDy, useEntityDy, adminNumbers, repeatAdmin);
            useEntityDy.set(CREATE_TIME, new Date());
            useEntityDy.set(CREATOR, RequestContext.get().getCurrUserId());
            // masterid is set to the row's own id, which transferPreDy2UseDy copied from the
            // preset primary key.
            useEntityDy.set(MASTER_ID, useEntityDy.getPkValue());
            // The parent id must be present; a null parent here would throw before the null check
            // below. It is read from the preset row: the division's parent reference reads as the
            // loaded parent, not as its id.
            DynamicObject parentDy = parentDyMap.get(Long.parseLong(Long.parseLong(preAllDy.get(PARENT_ID).toString())+""));
            // The full name is the parent's full name, an underscore and the row's own name; for
            // example, parent "A_B" and name "C" give "A_B_C". Without a loaded parent, the full
            // name copied from the preset row stays.
            if(parentDy != null){
                useEntityDy.set(FULL_NAME,(parentDy.get(FULL_NAME)+"_"+useEntityDy.get(NAME)));
            }
            // A duplicate number skips the row, and the number and name collected by
            // transferPreDy2UseDy go into the duplicate report.
            if (repeatAdmin.size() > 0) {
                // 如果重复则跳过新增
                repeatNumbers.add(repeatAdmin);
                continue;
            }
            adds.add(useEntityDy);
        }
        if (!CollectionUtils.isEmpty(adds)) {
            // Log rows are written before the divisions themselves, inside the same transaction.
            insertLog(adds);
            SaveServiceHelper.save(adds.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 停用选中的行政区划及其所有下级行政区划
     *
     * @param selectedDelIPks 被选中的需要停用的id
     */
    private void reduceDel(List<String> selectedDelIPks) {
        // Disables the selected divisions and all of their enabled descendants; only the directly
        // selected divisions get log rows.
        List<Object> ids = new ArrayList<>(10);
        if (CollectionUtils.isEmpty(selectedDelIPks)) {
            return;
        }
        selectedDelIPks.forEach(id -> {
            ids.add(id);
        });
        // 下级行政区划停用
        Map<Object, DynamicObject> childMap = childMap(ids);
        // 待更新的数据
        ArrayList<DynamicObject> dls = new ArrayList<>(16);
        Long[] delLongPks = selectedDelIPks.stream().map(Long::parseLong).toArray(Long[]::new);
        // Descendants come from childMap, which walks down through enabled children only; they are
        // merged with the selected rows by id.
        Map<Object, DynamicObject> useEntityMap = BusinessDataReader.loadFromCache(delLongPks, EntityMetadataCache.getDataEntityType(ADMIN_DIVISION_ENTITY));
        useEntityMap.putAll(childMap);
        Set<Object> pkIds = useEntityMap.keySet();
        for (Object pk : pkIds) {
            // A new object carrying only the id, the disabled flag and the modify information is
            // enough for the update by id.
            DynamicObject useEntityDy = BusinessDataServiceHelper.newDynamicObject(ADMIN_DIVISION_ENTITY);
            useEntityDy.set(ID, Long.parseLong(pk.toString()));
            useEntityDy.set(ENABLE, "0");
            useEntityDy.set(MODIFY_TIME, new Date());
            useEntityDy.set(MODIFIER, RequestContext.get().getCurrUserId());
            dls.add(useEntityDy);
        }
        // The log gets only the selected ids, so cascaded descendants are disabled without log
        // rows.
        if (!CollectionUtils.isEmpty(dls)) {
            // 取被选中的停用的数据
            ArrayList<DynamicObject> logs = (ArrayList<DynamicObject>) dls.stream().filter(dy -> selectedDelIPks.contains(dy.get(ID).toString())).collect(Collectors.toList());
            insertLog(logs);
            SaveServiceHelper.update(dls.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Walks down one level per query until a level returns nothing. For example, [A] finds B and
     * C, then finds D under B, then finds nothing, and the result holds B, C and D keyed by id.
     */
    private Map<Object, DynamicObject> childMap(List<Object> parentIds) {
        Map<Object, DynamicObject> childMap = new HashMap<>(64);
        List<Object> ids = parentIds;
        do {
            Map<Object, DynamicObject> childsMap = childIdMap(ids);
            if (childsMap == null || childsMap.size() == 0) {
                ids = null;
            } else {
                childMap.putAll(childsMap);
                ids = childsMap.keySet().stream().collect(Collectors.toList());
            }
        } while (ids != null && ids.size() != 0);
        return childMap;
    }

    /**
     * Loads enabled business divisions whose parent is any of the given ids; each id is parsed to
     * a long from its string form.
     */
    private Map<Object, DynamicObject> childIdMap(List<Object> parentIds) {
        List<Long> ids = parentIds.stream().map(id -> Long.parseLong(id.toString())).collect(Collectors.toList());
        QFilter qFilter = new QFilter("parent", "in", ids);
        qFilter.and(new QFilter("enable", "=", Character.valueOf('1')));
        return BusinessDataServiceHelper.loadFromCache(ADMIN_DIVISION_ENTITY, "", qFilter.toArray());
    }

    /**
     * 更新选中的行政区划数据
     *
     * @param selectedUpdatePks 待更新的id集合
     * @param childrenMaps 该集合中的行政区划字段发生了变化则需要修改其所有的子行政区划
     * @param adminNumbers 业务中所有数据的编码
     * @param repeatNumbers 重复的编码
     */
    private void reduceUpdate(List<String> selectedUpdatePks, HashMap<String, Set<String>> childrenMaps, List<String> adminNumbers, List<List<String>> repeatNumbers) {
        // For one chunk: it loads the preset rows of the selected ids and the business rows of
        // them plus their descendants, then refreshes full names in memory and copies preset
        // values onto each business row. It then saves the selected rows, logs them and saves the
        // new full names of the descendants.
        if (CollectionUtils.isEmpty(selectedUpdatePks)) {
            return;
        }
        // 待更新的数据
        ArrayList<DynamicObject> updateFields = new ArrayList<>(16);
        // 已修改数据预置实体信息
        Long[] updateLongPks = selectedUpdatePks.stream().map(Long::parseLong).toArray(Long[]::new);
        Map<Object, DynamicObject> preEntityMap = BusinessDataReader.loadFromCache(updateLongPks, EntityMetadataCache.getDataEntityType(ADMIN_DIVISION_PRESET_ENTITY));
        // 已修改子行政区划业务行政区划对象
        Long[] childrenLongPks = childrenMaps.keySet().stream().map(Long::parseLong).toArray(Long[]::new);
        // The keys come from childrenMaps, so a selected id without recorded changes is not loaded
        // and the loop below skips it.
        Map<Object, DynamicObject> useEntityMap = BusinessDataReader.loadFromCache(childrenLongPks, EntityMetadataCache.getDataEntityType(ADMIN_DIVISION_ENTITY));
        refreshFullName(preEntityMap, childrenMaps, useEntityMap);
        for (String pk : selectedUpdatePks) {
            // 单个数据中出现的重复编码。元素0为该编码，剩下元素为其名称集合
            List<String> repeatAdmin = new ArrayList<>(8);

            long longPK = Long.parseLong(pk);
            DynamicObject preAllDy = preEntityMap.get(longPK);
            DynamicObject useEntityDy = useEntityMap.get(longPK);
            if (preAllDy == null || useEntityDy == null) {
                continue;
            }
            // 启用、isleaf字段要另外处理
            preAllDy.set(ENABLE, useEntityDy.get(ENABLE));
            // Business values are copied into the preset row first, so that copying every common
            // field back keeps enable, isleaf, iscity and the full name just computed.
            preAllDy.set(IS_LEAF, useEntityDy.get(IS_LEAF));
            preAllDy.set(IS_CITY, useEntityDy.get(IS_CITY));
            preAllDy.set(FULL_NAME, useEntityDy.get(FULL_NAME));
            List<String> changeColumns = getChangeColumns(pk);
            // The duplicate check applies only when number itself changed, and it compares against
            // the snapshot of enabled numbers taken before the sync.
            if (changeColumns != null && changeColumns.contains(NUMBER)) {
                // 判断编码是否存在于业务中
                if (adminNumbers.contains(preAllDy.getString(NUMBER))) {
                    // 重复则跳过当前
                    repeatAdmin.add(preAllDy.getString(NUMBER));
                    Object o = preAllDy.get(NAME);
                    if (o != null) {
                        repeatAdmin.add(((OrmLocaleValue) o).getLocaleValue());
                        repeatNumbers.add(repeatAdmin);
                        continue;
                    }
                }
            }
            // 取得更新信息
            transferPreDy2UseDy(preAllDy, useEntityDy);

            useEntityDy.set(MODIFY_TIME, new Date());
            useEntityDy.set(MODIFIER, RequestContext.get().getCurrUserId());
            updateFields.add(useEntityDy);
        }

        if (CollectionUtils.isEmpty(updateFields)) {
            return;
        }
        // 更新操作
        batchUpdate(updateFields);
        // 加入日志信息
        insertLog(updateFields);
        // 受影响的下级行政区划
        List<DynamicObject> fullNameList = useEntityMap.values().stream().filter(dynamicObject -> {
            // The descendants are kept here only for their recomputed full names; the selected
            // rows were saved above.
            String pk = dynamicObject.getPkValue().toString();
            return !selectedUpdatePks.contains(pk);
        }).collect(Collectors.toList());
        // 更新全称
        batchUpdate(fullNameList);
    }

    /**
     * Handles preset rows in ascending level, so a parent's full name is set before its children
     * use it. Each division's new full name is its parent's full name, an underscore and the
     * preset name; without a parent it is the name alone.
     */
    private void refreshFullName(Map<Object, DynamicObject> preEntity, HashMap<String, Set<String>> childrenMaps, Map<Object, DynamicObject> useEntityMap) {
        if (CollectionUtils.isEmpty(preEntity)) {
            return;
        }
        List<String> sortedPks = preEntity.values().stream().sorted(Comparator.comparingInt(dy -> dy.getInt(LEVEL))).map(dynamicObject -> dynamicObject.getPkValue().toString()).collect(Collectors.toList());
        for (String pk : sortedPks) {
            long longPK = Long.parseLong(pk);
            DynamicObject self = useEntityMap.get(longPK);
            List<String> changeColumns = getChangeColumns(pk);
            long parentPk = preEntity.get(longPK).getLong(PARENT_ID);
            DynamicObject parentDy = useEntityMap.get(parentPk);
            DynamicObject parent;
            // The parent is chosen in order: the loaded business row when the preset parent is
            // among them; otherwise a single cached load when the parent changed and is not
            // loaded; otherwise the division's current parent reference.
            if (parentDy != null) {
                parent = parentDy;
            } else if (changeColumns.contains(PARENT_ID) && !useEntityMap.containsKey(parentPk)) {
                // 父行政区划变更，并且父行政区划未在比较范畴内时，从缓存加载父行政区划以获取其全称
                parent = BusinessDataServiceHelper.loadSingleFromCache(parentPk, ADMIN_DIVISION_ENTITY);
            } else {
                parent = self.getDynamicObject(PARENT_ID);
            }
            if (parent != null) {
                // 父信息不为空时替换否则默认自身名称
                self.set(FULL_NAME, parent.get(FULL_NAME).toString() + '_' + preEntity.get(longPK).get(NAME));
            } else {
                self.set(FULL_NAME, preEntity.get(longPK).get(NAME));
            }

            // 子
            if (childrenMaps.containsKey(pk)) {
                // Descendants are walked in childrenSet order, parents first, and each takes its
                // current parent's full name from useEntityMap; for example, B under A becomes A's
                // new full name followed by "_B".
                Set<String> children = childrenMaps.get(pk);
                for (String child : children) {
                    long childPk = Long.parseLong(child);
                    DynamicObject childrenDy = useEntityMap.get(childPk);
                    long parentLong = Long.parseLong(childrenDy.getDynamicObject(PARENT_ID).getPkValue().toString());
                    childrenDy.set(FULL_NAME, useEntityMap.get(parentLong).get(FULL_NAME).toString() + '_' + childrenDy.get(NAME));
                }
            }
        }
    }


    /**
     * Saves in chunks of 100 by cutting each saved chunk off the front of the given list, so the
     * caller's list is emptied when it holds more than 100 rows. For example, 250 rows are saved
     * as 100, 100 and 50, while exactly 100 rows are saved in one call.
     */
    private void batchUpdate(List<DynamicObject> updates) {
        if (CollectionUtils.isEmpty(updates)) {
            return;
        }
        int batchSize = 100;
        int size = updates.size();
        if (batchSize < size) {
            int part = size / batchSize;
            for (int i = 0; i < part; i++) {
                SaveServiceHelper.save(updates.subList(0, batchSize).toArray(new DynamicObject[0]));
                updates.subList(0, batchSize).clear();
            }
            if (!updates.isEmpty()) {
                SaveServiceHelper.save(updates.toArray(new DynamicObject[0]));
            }
            return;
        }
        SaveServiceHelper.save(updates.toArray(new DynamicObject[0]));
    }


    /**
     * Writes progress as done_total, for example "200_250"; nothing is written when the total is
     * zero.
     */
    private void setProcessCache(int reduceSize, int count) {
        if (count == 0) {
            return;
        }
        cache.put(PROGRESS_CACHE_KEY, reduceSize + "_" + count);
    }

    /**
     * Update path: passing no number list skips the duplicate check, so every common field is
     * copied.
     */
    private void transferPreDy2UseDy(DynamicObject preAllDy, DynamicObject useEntityDy) {
        transferPreDy2UseDy(preAllDy, useEntityDy, null, null);
    }

    /**
     * 找到预置数据和已使用的交集字段
     * 1.为更新的默认使用
     * 2.新增的则需赋值相同的字段，编码已存在时记录到重复编码中并停止赋值
     *
     */
    private void transferPreDy2UseDy(DynamicObject preAllDy, DynamicObject useEntityDy, List<String> adminNumbers, List<String> repeatAdmin) {
        // 初始化id
        useEntityDy.set(ID, preAllDy.getPkValue());

        // Only fields present in both entity types are copied; they are found by intersecting the
        // field names in the metadata of the two entities.
        Map<String, IDataEntityProperty> preFieldsMap = EntityMetadataCache.getDataEntityType(ADMIN_DIVISION_PRESET_ENTITY).getAllFields();
        Map<String, IDataEntityProperty> useFieldsMap = EntityMetadataCache.getDataEntityType(ADMIN_DIVISION_ENTITY).getAllFields();
        Set<String> preFields = preFieldsMap.keySet();
        Set<String> useFields = useFieldsMap.keySet();
        Set<String> commonFields = new HashSet<>(useFields);
        commonFields.retainAll(preFields);
        for (String field : commonFields) {
            Object value = preAllDy.get(field);
            // Only the insert path passes adminNumbers. Fields are taken in HashSet order, so some
            // may already be copied when the number turns out to be a duplicate, and the caller
            // then discards the object.
            if (adminNumbers != null && (NUMBER.equals(field) && adminNumbers.contains(value.toString()))) {
                repeatAdmin.add((String) value);
                Object o = preAllDy.get(NAME);
                if (o != null) {
                    repeatAdmin.add(((OrmLocaleValue) o).getLocaleValue());
                }
                return;
            }
            useEntityDy.set(field, preAllDy.get(field));
        }
    }

    /**
     * 发生变化的数据标志颜色
     * 只需获取当前页的发生变化的行数据
     */
    private void reduceDataChangeColor() {
        // Maps each changed row of the current page, by its absolute row index, to its changed
        // field names; it passes the map to PresetDataGuideService.getCellStyles and applies the
        // returned styles to the list.
        BillList billList = getControl("billlistap");
        DynamicObjectCollection preDynamicObjects = billList.getListModel().getQueryResult().getCollection();

        Map<Integer, List<String>> changeCellMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(preDynamicObjects)) {
            return;
        }
        String changeColumnsJson;
        List<String> changeColumns;
        for (int i = 0; i < preDynamicObjects.size(); i++) {
            DynamicObject dynamicObject = preDynamicObjects.get(i);
            changeColumnsJson = changeColumnsMap.get(dynamicObject.getPkValue().toString());
            changeColumns = JSON.parseObject(changeColumnsJson, new TypeReference<ArrayList<String>>() {});
            if (!CollectionUtils.isEmpty(changeColumns)) {
                // For example, the third row on page 2 with 20 rows per page is keyed as 22.
                changeCellMap.put(getStartLine() + i, changeColumns);
            }
        }

        ArrayList<CellStyle> changeCellStyles = PresetDataGuideService.getCellStyles(changeCellMap);

        if (!CollectionUtils.isEmpty(changeCellStyles)) {
            billList.setCellStyle(changeCellStyles);
        }
    }

    /**
     * 获取当前页的起始行
     * @return 起始行
     */
    private int getStartLine() {
        // Page indexes start at 1, so pages up to 1 start at row 0; for example, page 3 with 20
        // rows per page starts at row 40.
        BillList billList = this.getControl("billlistap");
        AbstractGrid.GridState entryState = billList.getEntryState();
        if (entryState.getCurrentPageIndex() <= 1) {
            return 0;
        } else {
            return (entryState.getCurrentPageIndex() - 1) * entryState.getPageRows();
        }
    }

}
