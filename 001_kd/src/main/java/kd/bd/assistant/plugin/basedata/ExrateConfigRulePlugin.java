/*
 * Lets users maintain the entry rows of the first stored bd_exrate_config record, where each row
 * pairs an optional source and target currency with an effective date. preOpenForm opens that
 * record in edit mode, and lockCell, run from afterBindData and after each save, disables the
 * currency and date cells of rows already stored so that only new rows can be filled in. On the
 * Donothing operation, beforeDoOperation sorts the rows into three maps by a shared text key,
 * recordEntryentity compares them with the stored rows and saves add, change and delete log
 * entries, and the rows are then written back grouped and sorted before the record is saved.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 币别配置
 *
 */
public class ExrateConfigRulePlugin extends AbstractFormPlugin {
    /**
     * 操作按钮
     */
    private static final String EXIT = "exit";
    private static final String BTN_SAVE = "btn_save";
    private static final String QUERY_LOG = "querylog";
    /**
     * 字段
     */
    private static final String IS_ENABLED = "isenabled";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String SOURCECUR = "sourcecur";
    private static final String TARGETCUR = "targetcur";
    private static final String NUMBER = "number";
    private static final String ADVCONAP = "advconap";
    private static final String EFFECTIVE_DATE = "effectivedate";

    /**
     * 标准汇率控制规则
     */
    public static final String BD_EXRATE_CONFIG = "bd_exrate_config";

    /**
     * 币别配置日志实体
     */
    private static final String BD_EXRATE_CONFIG_OPLOG = "bd_exrate_config_oplog";

    /**
     * Field names written by recordDeleteLog on the log entity; SOURCE_CUR and TARGET_CUR hold the
     * same text as SOURCECUR and TARGETCUR, and IS_INDIRECT is also read as the indirect-rate flag
     * of config rows.
     */
    private static final String SOURCE_CUR = "sourcecur";
    private static final String TARGET_CUR = "targetcur";
    private static final String IS_INDIRECT = "isindirect";
    private static final String OP_TYPE = "optype";
    private static final String OLD_VALUE = "oldvalue";
    private static final String NEW_VALUE = "newvalue";
    private static final String OP_TIME = "optime";
    private static final String USER_ID = "userid";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{
                BTN_SAVE, QUERY_LOG, EXIT
        });
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        BaseShowParameter formShowParameter = (BaseShowParameter) e.getFormShowParameter();
        formShowParameter.setStatus(OperationStatus.EDIT);
        // Loads the bd_exrate_config records with an empty field list; only the primary key of the
        // first result is used, and with none stored no key is set.
        DynamicObject[] load = BusinessDataServiceHelper.load(BD_EXRATE_CONFIG, "", null);
        if (load != null && load.length != 0) {
            formShowParameter.setPkId(load[0].getPkValue());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        // Only the Donothing operation triggers validation, logging, reordering and saving; other
        // operations pass through untouched.
        if (source instanceof Donothing) {
            IDataModel model = this.getModel();
            DynamicObject dataEntity = model.getDataEntity(true);
            //[目标币 != null && 原币 != null]
            Map<String, DynamicObject> bothMap = new HashMap<>(16);
            //[目标币 != null && 原币 == null]
            Map<String, DynamicObject> targetOnlyMap = new HashMap<>(16);
            //[目标币 == null && 原币 != null]
            Map<String, DynamicObject> sourceOnlyMap = new HashMap<>(16);
            // validEntryEntity fills the three maps keyed by row key, and which map a row lands in
            // decides its group in the final row order.
            DynamicObjectCollection entryentity = (DynamicObjectCollection) dataEntity.get(ENTRY_ENTITY);
            // On a failed check a tip has already been shown, and the method returns before any
            // log entry is written or anything is saved.
            if (!validEntryEntity(bothMap, targetOnlyMap, sourceOnlyMap, entryentity)) {
                args.setCancel(false);
                return;
            }
            // The logs compare submitted rows with the record as stored, so this has to run before
            // the save below overwrites it.
            recordEntryentity(bothMap, targetOnlyMap, sourceOnlyMap);
            // Rows are re-added from the maps: rows with both currencies first, then target-only,
            // then source-only, each group ordered by sortEntryentity; lockCell relies on this
            // stored order.
            entryentity.clear();
            sortEntryentity(bothMap, entryentity);
            sortEntryentity(targetOnlyMap, entryentity);
            sortEntryentity(sourceOnlyMap, entryentity);
            SaveServiceHelper.save(new DynamicObject[]{dataEntity});
        }
    }

    /**
     * 操作记录
     *
     * @param bothMap
     * @param targetOnlyMap
     * @param sourceOnlyMap
     */
    private void recordEntryentity(Map<String, DynamicObject> bothMap, Map<String, DynamicObject> targetOnlyMap,
                                   Map<String, DynamicObject> sourceOnlyMap) {
        // Compares submitted rows with the stored ones by the same key validEntryEntity builds,
        // collects one log object per difference, and saves all of them together at the end.
        Map<String, DynamicObject> commitMap = new HashMap<>(16);
        Set<String> dbConfig = new HashSet<>(16);
        List<DynamicObject> dynamicObjects = new ArrayList<>(10);
        DynamicObject[] load = BusinessDataServiceHelper.load(BD_EXRATE_CONFIG, "entryentity.sourcecur,entryentity.targetcur," +
                "entryentity.effectivedate,entryentity.isindirect", null);
        // With no stored record commitMap stays empty, so neither loop finds anything to log and
        // an empty array is saved.
        if (load != null && load.length != 0) {
            DynamicObjectCollection entryentity = load[0].getDynamicObjectCollection(ENTRY_ENTITY);
            commitMap.putAll(bothMap);
            commitMap.putAll(targetOnlyMap);
            commitMap.putAll(sourceOnlyMap);
            for (int i = 0; i < entryentity.size(); i++) {
                DynamicObject dynamicObject = entryentity.get(i);
                DynamicObject srcCur = dynamicObject.getDynamicObject(SOURCECUR);
                DynamicObject targetCur = dynamicObject.getDynamicObject(TARGETCUR);
                Date effectivedate = dynamicObject.getDate(EFFECTIVE_DATE);
                boolean isIndirect = dynamicObject.getBoolean(IS_INDIRECT);
                // Same key as validEntryEntity: source USD with target CNY gives "pUSDaCNY" plus a
                // backslash and a hyphen (the literal "\\-"), followed by the date's millisecond
                // value.
                StringBuilder builder = new StringBuilder();
                Object sourceId = null;
                if (srcCur != null) {
                    builder.append('p').append(srcCur.getString(NUMBER));
                    sourceId = srcCur.getPkValue();
                }
                Object targerId = null;
                if (targetCur != null) {
                    builder.append('a').append(targetCur.getString(NUMBER));
                    targerId = targetCur.getPkValue();
                }
                builder.append("\\-");
                builder.append(effectivedate.getTime());
                String configString = builder.toString();
                // dbConfig keeps every stored key so the second loop can tell which submitted rows
                // are new.
                dbConfig.add(configString);

                DynamicObject commitData = commitMap.get(configString);
                //说明该币别删除了
                if (commitData == null) {
                    // A stored key missing from the submission is logged as type 1, with the
                    // stored flag as old value and no new value.
                    dynamicObjects.add(
                            recordDeleteLog(sourceId, targerId, effectivedate, 1, (isIndirect ? '1' : '0'),
                                    null));
                } else {
                    boolean indirect = commitData.getBoolean(IS_INDIRECT);
                    // A key present on both sides is logged as type 0 only when the indirect flag
                    // changed; flags travel as the characters '1' and '0'.
                    if (indirect != isIndirect) {
                        // the stored flag is the old value, the submitted one the new
                        dynamicObjects.add(recordDeleteLog(sourceId, targerId, effectivedate, 0, (isIndirect ? '1' : '0'),
                                (indirect ? '1' : '0')));
                    }
                }
            }
        }
        Set<Map.Entry<String, DynamicObject>> commitKeys = commitMap.entrySet();
        Iterator<Map.Entry<String, DynamicObject>> iterator = commitKeys.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, DynamicObject> next = iterator.next();
            String key = next.getKey();
            // Submitted keys not found among the stored rows are logged as type 2, with only a new
            // value.
            if (!dbConfig.contains(key)) {
                DynamicObject dynamicObject = next.getValue();
                DynamicObject srcCur = dynamicObject.getDynamicObject(SOURCECUR);
                DynamicObject targetCur = dynamicObject.getDynamicObject(TARGETCUR);
                Object source = null;
                if (srcCur != null) {
                    source = srcCur.getPkValue();
                }
                Object target = null;
                if (targetCur != null) {
                    target = targetCur.getPkValue();
                }
                Date effectivedate = dynamicObject.getDate(EFFECTIVE_DATE);
                boolean isIndirect = dynamicObject.getBoolean(IS_INDIRECT);
                dynamicObjects.add(recordDeleteLog(source, target, effectivedate, 2, null, (isIndirect ? '1' : '0')));
            }
        }
        // Copies the list into an array for one batch save; the success tip shows here, before
        // beforeDoOperation saves the config record itself.
        DynamicObject[] dys = new DynamicObject[dynamicObjects.size()];
        for (int i = 0; i < dynamicObjects.size(); i++) {
            dys[i] = dynamicObjects.get(i);
        }
        SaveServiceHelper.save(dys);
        getView().showSuccessNotification(ResManager.loadKDString("保存成功", "ExrateConfigRulePlugin_0", "bos-bd-formplugin",
                new Object[0]), 3000);
    }

    /**
     * @param srccur
     * @param targercur
     * @param effectivedate
     * @param optype        枚举值 0修改 1删除 2新增
     * @param oldValue
     * @param newValue
     * @return
     */
    private DynamicObject recordDeleteLog(Object srccur, Object targercur, Date effectivedate, int optype,
                                          Character oldValue,
                                          Character newValue) {
        // Builds one unsaved log object for any of the three types; the caller collects and saves
        // it.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(BD_EXRATE_CONFIG_OPLOG);
        dynamicObject.set(SOURCE_CUR, srccur);
        dynamicObject.set(TARGET_CUR, targercur);
        dynamicObject.set(EFFECTIVE_DATE, effectivedate);
        dynamicObject.set(OP_TYPE, optype);
        dynamicObject.set(OLD_VALUE, oldValue);
        dynamicObject.set(NEW_VALUE, newValue);
        // optime is the time of this call and userid the current request's user.
        dynamicObject.set(OP_TIME, new Date());
        // The log's isindirect field receives the localized label text for indirect rate, while
        // the flag values themselves go into oldvalue and newvalue.
        dynamicObject.set(IS_INDIRECT, ResManager.loadKDString("使用间接汇率", "ExrateConfigRulePlugin_1", "bos-bd-formplugin", new Object[0]));
        dynamicObject.set(USER_ID, RequestContext.get().getUserId());
        return dynamicObject;
    }

    /**
     * 保存的时候校验分录信息是否合法
     *
     * @param bothMap
     * @param targetOnlyMap
     * @param sourceOnlyMap
     * @param entryentity
     * @return
     */
    private Boolean validEntryEntity(Map<String, DynamicObject> bothMap, Map<String, DynamicObject> targetOnlyMap,
                                     Map<String, DynamicObject> sourceOnlyMap, DynamicObjectCollection entryentity) {
        // Checks rows in order and stops at the first bad one, naming it in the tip as i + 1, so
        // the first row is row 1; the maps may then hold the rows checked so far, which the caller
        // does not use.
        Set<String> existConfigSet = new HashSet<>(16);
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject dynamicObject = entryentity.get(i);
            DynamicObject srcCur = dynamicObject.getDynamicObject(SOURCECUR);
            DynamicObject targetCur = dynamicObject.getDynamicObject(TARGETCUR);
            Date effectivedate = dynamicObject.getDate(EFFECTIVE_DATE);
            String s = ResManager.loadKDString("第", "ExrateConfigRulePlugin_6", "bos-bd-formplugin", new Object[0]);
            // The date is checked first because the key below needs its millisecond value.
            if (effectivedate == null) {
                getView().showTipNotification(s + (i + 1) +
                        ResManager.loadKDString("行生效日期不能为空", "ExrateConfigRulePlugin_2",
                                "bos-bd-formplugin", new Object[0]));
                return Boolean.FALSE;
            }
            if (Objects.isNull(srcCur) && Objects.isNull(targetCur)) {
                getView().showTipNotification(
                        s + (i + 1) + ResManager.loadKDString("行请至少录入原币或目标币", "ExrateConfigRulePlugin_3",
                                "bos-bd-formplugin", new Object[0]));
                return Boolean.FALSE;
            }
            // The key joins currency numbers and date: source only gives "pUSD…", target only
            // "aUSD…", so one currency used as source or as target never yields the same key.
            StringBuilder configString = new StringBuilder();
            if (!Objects.isNull(srcCur)) {
                configString.append('p').append(srcCur.getString("number"));
            }
            if (!Objects.isNull(targetCur)) {
                configString.append('a').append(targetCur.getString("number"));
            }
            configString.append("\\-");
            configString.append(effectivedate.getTime());
            // Set.add returns false for a key already seen, so two rows with the same currencies
            // and date are rejected.
            if (!existConfigSet.add(configString.toString())) {
                getView().showTipNotification(ResManager.loadKDString("第", "ExrateConfigRulePlugin_6",
                        "bos-bd-formplugin", new Object[0]) +
                        (i + 1) + ResManager.loadKDString("行配置已存在，请检查录入信息",
                        "ExrateConfigRulePlugin_4", "bos-bd-formplugin", new Object[0]));
                return Boolean.FALSE;
            }
            // Which currencies are filled picks the map, and so the group the row is placed in
            // when saved.
            if (!Objects.isNull(srcCur) && !Objects.isNull(targetCur)) {
                bothMap.put(configString.toString(), dynamicObject);
            } else if (!Objects.isNull(srcCur)) {
                sourceOnlyMap.put(configString.toString(), dynamicObject);
            } else if (!Objects.isNull(targetCur)) {
                targetOnlyMap.put(configString.toString(), dynamicObject);
            }
        }
        return Boolean.TRUE;
    }

    /**
     * 对保存到数据库中的数据进行排序
     *
     * @param entryentity
     * @param entry
     */
    private void sortEntryentity(Map<String, DynamicObject> entryentity, DynamicObjectCollection entry) {
        // Orders keys by the text before the first hyphen, which is the currency part with its
        // trailing backslash, so rows of one currency pair end up next to each other.
        Comparator<String> comparator = (s1, s2) -> {
                    String s1s = s1.split("-")[0];
                    String s2s = s2.split("-")[0];
                    return s1s.compareTo(s2s);
                }
        ;
        List<String> plList = entryentity.keySet().stream().sorted(comparator).collect(Collectors.toList());
        // Groups the sorted keys by currency part; LinkedHashMap keeps the groups in their sorted
        // order.
        LinkedHashMap<String, List<String>> linkedHashMap = new LinkedHashMap<>(16);
        for (int i = 0; i < plList.size(); i++) {
            String key = plList.get(i).split("-")[0];
            List<String> values = linkedHashMap.get(key);
            if (values == null) {
                values = new ArrayList<>(10);
            }
            values.add(plList.get(i));
            linkedHashMap.put(key, values);
        }
        // Sorts each group by the millisecond text in descending order so the latest date comes
        // first, e.g. "…-200" before "…-100"; as text this matches numeric order while the values
        // have the same number of digits.
        comparator = (s1, s2) -> {
                    String s1s = s1.split("-")[1];
                    String s2s = s2.split("-")[1];
                    return -s1s.compareTo(s2s);
                }
        ;
        List<String> lists = new ArrayList<>(10);
        Iterator<Map.Entry<String, List<String>>> iterator = linkedHashMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<String>> next = iterator.next();
            List<String> values = next.getValue();
            lists.addAll(values.stream().sorted(comparator).collect(Collectors.toList()));
        }
        // Appends the map's row objects to the collection in the final key order.
        for (int j = 0; j < lists.size(); j++) {
            DynamicObject dt = entryentity.get(lists.get(j));
            entry.add(dt);
        }
    }


    /**
     * 当分录新增的时候，对新增的分录数据进行设值改变属性
     *
     * @param e
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Caches the first added row's index as text so afterDoOperation can enable that row again
        // after NewEntry, then enables its currency and date cells.
        getPageCache().put("index", e.getRowDataEntities()[0].getRowIndex() + ""); //记录新增的行号
        getView().setEnable(Boolean.TRUE, Integer.parseInt(getPageCache().get("index")),
                SOURCECUR, TARGETCUR, EFFECTIVE_DATE);
    }

    /**
     * 当分录行新增的时刻，DoNothing切面
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        Object source = afterDoOperationEventArgs.getSource();
        // After the Donothing save the stored rows, now in sorted order, are locked again and the
        // view refreshed.
        if (source instanceof Donothing) {
            this.lockCell();
            getView().updateView();
        }
        if (source instanceof NewEntry) {
            //新增分录时重新将新增的行拉起
            getView().setEnable(Boolean.TRUE, Integer.parseInt(getPageCache().get("index")),
                    SOURCECUR, TARGETCUR, EFFECTIVE_DATE);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    }

    @Override
    public void afterBindData(EventObject e) {
        // Locks the stored rows every time data is bound to the form.
        this.lockCell();
    }

    /*
     *锁分录原有的数据形态, 只能新增数据
     */
    private void lockCell() {
        // Counts rows from the stored record, not from the form data, so the first N grid rows are
        // locked, N being the stored row count, and rows added after them stay editable.
        DynamicObject[] load = BusinessDataServiceHelper.load(BD_EXRATE_CONFIG, "entryentity", null);
        if (load != null && load.length != 0) {
            DynamicObjectCollection entryentity = load[0].getDynamicObjectCollection(ENTRY_ENTITY);
            for (int i = 0; i < entryentity.size(); i++) {
                getView().setEnable(Boolean.FALSE, i, SOURCECUR, TARGETCUR, EFFECTIVE_DATE);
            }
        }
    }
}
