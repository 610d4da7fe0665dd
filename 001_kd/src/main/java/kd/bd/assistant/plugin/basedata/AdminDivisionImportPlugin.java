/*
 * Imports administrative division rows through the batch import pipeline and derives each row's
 * hierarchy fields before saving. save walks the rows with one iterator and first applies the
 * strategy named by the "importtype" option. It then runs a chain of service checks; a row that
 * fails is logged as failed and removed from the list, so super.save only sees rows that passed.
 * Passing rows get level, parent, country, level base data, city, status, enable, disabler, long
 * number and full name written into their data. After saving, updateFields uses the
 * number-to-parent map and the set of matched existing records to update parent leaf flags and
 * children.
 */
package kd.bd.assistant.plugin.basedata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 行政区划数据导入插件
 *
 */
public class AdminDivisionImportPlugin extends BatchImportPlugin {

    private static final Log LOGGER = LogFactory.getLog(AdminDivisionImportPlugin.class);
    /**
     * Option key whose value is a comma-separated list of field keys; the add-or-update path
     * matches existing records on these fields, and the update path passes the raw string to
     * isUpdateNumber.
     */
    private static final String KEY_FIELDS = "KeyFields";

    /**
     * One service instance per plugin instance, shared by every check, derivation and post-save
     * update below.
     */
    private final AdminDivisionService adminDivisionService = new AdminDivisionService();

    @Override
    protected MainEntityType buildMainEntityType(JSONObject billdata) {
        // Puts each derived key into the bill data with a null value before the entity type is
        // built, so these fields are present; save fills them per row. A null billdata is passed
        // to the base method unchanged.
        if (billdata != null) {
            billdata.put("parent", null);
            billdata.put("longnumber", null);
            billdata.put("fullname", null);
            billdata.put("country", null);
            billdata.put("basedatafield", null);
            billdata.put("disabler", null);
            billdata.put("disabledate", null);
            billdata.put("level", null);
        }
        return super.buildMainEntityType(billdata);
    }

    /**
     * @param rowdatas 导入的元数据
     * @param logger   日志
     * @return 保存结果
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        Map<String, Object> option = ctx.getOption();
        // The option must contain "importtype". "override" and "new" select their own checks; any
        // other value takes the add-or-update path, and updateFields treats "overridenew" as that
        // path.
        String importType = option.get("importtype").toString();
        // Computed once over the whole batch before any row is removed, so the uniqueness check
        // compares each number against every row as it was imported.
        Set<String> duplicateNumberSet = adminDivisionService.getDuplicateNumbers(rowdatas);
        // Filled only for rows that end up with a non-null parent; read after the save to update
        // that parent's leaf flag.
        Map<String, String> recordNumber2ParentNumberMap = new HashMap<>(16);
        // Rejected rows are removed through this iterator, so rowdatas shrinks in place and only
        // rows passing every check reach super.save.
        Iterator<ImportBillData> it = rowdatas.iterator();
        // Numbers of existing records matched in add-or-update mode; after the save only these get
        // their children updated.
        Set<String> recordForUpdateSet = new HashSet<>();
        while (it.hasNext()) {
            ImportBillData data = it.next();
            JSONObject jsonObject = data.getData();
            // 获取“编码”
            String number = jsonObject.getString("number");
            // 获取“名称”
            Map<String, String> nameMap = jsonObject.getObject("name", new TypeReference<Map<String, String>>() {
            });
            // 获取“上级类型”
            String upLevelType = jsonObject.getString("upleveltype");
            // 获取“上级编码”
            String upLevelNumber = jsonObject.getString("uplevelnum");
            // 获取“城市”
            Boolean isCity = jsonObject.getBoolean("iscity");
            // 获取“数据状态”
            String status = jsonObject.getString("status");
            // 获取是否禁用
            String enable = jsonObject.getString("enable");
            // 按导入策略校验
            boolean isContinue = importStrategyContinue(logger, importType, it, option, number, data, upLevelNumber, duplicateNumberSet, recordForUpdateSet);
            // A true result means the strategy helper has already logged the failure and removed
            // the row, so the loop must not remove it again.
            if (isContinue) {
                continue;
            }
            // 填写的“上级编码”不能等于“编码”
            if (adminDivisionService.isSelfAsParent(number, upLevelNumber, upLevelType)) {
                // Every rejection below follows the same order: log a failure at the row's start
                // index, remove the row through the iterator, then skip to the next row.
                logger.log(data.getStartIndex(), ResManager.loadKDString("“上级编码”不能等于“编码”。",
                        "AdminDivisionImportPlugin_7", "bos-bd-formplugin")).fail();
                it.remove();
                continue;
            }
            LOGGER.info("Excel 中填写的名称为：" + JSON.toJSONString(nameMap));
            // “名称“必填，如果启用多语言，请至少填写一个语种
            if (!adminDivisionService.isNameExist(nameMap)) {
                logger.log(data.getStartIndex(), ResManager.loadKDString("“名称“必填，如果启用多语言，请至少填写一个语种。",
                        "AdminDivisionImportPlugin_1", "bos-bd-formplugin")).fail();
                it.remove();
                continue;
            }
            // 上级类型”和”上级编码“匹配
            if (!adminDivisionService.isUpLevelTypeMatchUpLevel(upLevelType, upLevelNumber)) {
                logger.log(data.getStartIndex(), ResManager.loadKDString("“上级类型”和”上级编码“不匹配或”上级编码“不存在。",
                        "AdminDivisionImportPlugin_2", "bos-bd-formplugin")).fail();
                it.remove();
                continue;
            }
            // 生成行政区划级次
            int level = adminDivisionService.generateLevel(upLevelType, upLevelNumber);
            // A level of zero or less means no usable upper-level record was found for the given
            // type and number.
            if (level <= 0) {
                logger.log(data.getStartIndex(), ResManager.loadKDString("请检查该数据所需的“上级类型”对应的“上级编码”是否存在。",
                        "AdminDivisionImportPlugin_11", "bos-bd-formplugin")).fail();
                it.remove();
                continue;
            }
            // The level is saved with the row and also drives the parent, country and level base
            // data lookups that follow.
            data.getData().put("level", level);
            // 生成父级
            JSONObject parent = adminDivisionService.generateParent(level, upLevelNumber);
            // A first-level row may have no parent because it is the top of the hierarchy; any
            // deeper level without a parent is rejected.
            if (level != AdminDivisionConst.FIRST_LEVEL) {
                if (parent == null) {
                    logger.log(data.getStartIndex(), ResManager.loadKDString("请检查该数据所需的“国家或地区”，“行政级次”是否正确。",
                            "AdminDivisionImportPlugin_6", "bos-bd-formplugin")).fail();
                    it.remove();
                    continue;
                }
            }
            if (parent != null) {
                // Recorded so updateFields can update this parent's leaf flag once the row has
                // been saved.
                recordNumber2ParentNumberMap.put(number, parent.getString("number"));
            }
            data.getData().put("parent", parent);
            // 生成国家或地区
            JSONObject country = adminDivisionService.generateDefaultCountry(level, upLevelNumber);
            if (country == null) {
                logger.log(data.getStartIndex(), ResManager.loadKDString("请检查该数据所需的“国家或地区”，“行政级次”是否正确。",
                        "AdminDivisionImportPlugin_6", "bos-bd-formplugin")).fail();
                it.remove();
                continue;
            }
            data.getData().put("country", country);
            // 验证当前 “行政区划”或其下级 “行政区划”是否可以添加当前行政级次
            if (!adminDivisionService.isCountLevelEnough(number, country.getString("number"), level)) {
                logger.log(data.getStartIndex(), ResManager.loadKDString("当前”行政区划“或其下级”行政区划“对应的行政级次不存在。",
                        "AdminDivisionImportPlugin_9", "bos-bd-formplugin")).fail();
                it.remove();
                continue;
            }
            // 生成行政区划级次
            JSONObject adminDivisionLevel = adminDivisionService
                    .generateDefaultAdminDivisionLevel(level, country.getString("number"));
            if (adminDivisionLevel == null) {
                logger.log(data.getStartIndex(), ResManager.loadKDString("请检查该数据所需的“国家或地区”，“行政级次”是否正确。",
                        "AdminDivisionImportPlugin_6", "bos-bd-formplugin")).fail();
                it.remove();
                continue;
            }
            data.getData().put("basedatafield", adminDivisionLevel);

            // 生成城市
            String isCityVal = adminDivisionService.generateIsCity(adminDivisionLevel.getString("number"), isCity);
            data.getData().put("iscity", isCityVal);

            // 生成数据状态
            String statusVal = adminDivisionService.generateDataStatus(status);
            data.getData().put("status", statusVal);

            // 生成是否禁用
            String enableVal = adminDivisionService.generateEnable(enable);
            data.getData().put("enable", enableVal);
            // A disabled row records the importing user, matched by id, and the current time
            // in the yyyy-MM-dd HH:mm:ss format.
            if ("0".equals(enableVal)) {
                JSONObject currentUserJson = new JSONObject();
                currentUserJson.put("id", RequestContext.get().getCurrUserId());
                currentUserJson.put("importprop", "id");
                data.getData().put("disabler", currentUserJson);
                LocalDateTime dateTime = LocalDateTime.now();
                DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                String disableDate = dateFormat.format(dateTime);
                data.getData().put("disabledate", disableDate);
            }
            // 生成长编码
            String longNumber = adminDivisionService.generateLongNumber(number, parent, level);
            if (longNumber == null) {
                logger.log(data.getStartIndex(), ResManager.loadKDString("请检查该数据所需的“国家或地区”，“行政级次”是否正确。",
                        "AdminDivisionImportPlugin_6", "bos-bd-formplugin")).fail();
                it.remove();
                continue;
            }
            data.getData().put("longnumber", longNumber);
            // 生成全名
            Map<String, String> fullNameMap = adminDivisionService.generateFullName(nameMap, parent, level);
            if (fullNameMap == null) {
                logger.log(data.getStartIndex(), ResManager.loadKDString("请检查该数据所需的“国家或地区”，“行政级次”是否正确。",
                        "AdminDivisionImportPlugin_6", "bos-bd-formplugin")).fail();
                it.remove();
                continue;
            }
            data.getData().put("fullname", fullNameMap);
        }
        // Only rows that survived every check are passed on; the result's data lists the saved
        // records by number.
        ApiResult apiResult = super.save(rowdatas, logger);
        // 是否更新关联了“是否上级”和下级的“行政区划”
        updateFields(apiResult, importType, recordNumber2ParentNumberMap, recordForUpdateSet);

        return apiResult;
    }

    /**
     * 导入策略
     *
     * @param logger           日志
     * @param importType       导入类型
     * @param it               导入数据迭代器
     * @param option           配置
     * @param number           编码
     * @param data             当前导入数据
     * @param upLevelNumber    上级编码
     * @param duplicateNumberSet 重复编码集合
     * @return 结果
     */
    private boolean importStrategyContinue(ImportLogger logger, String importType, Iterator<ImportBillData> it,
                                           Map<String, Object> option, String number, ImportBillData data, String upLevelNumber,
                                           Set<String> duplicateNumberSet, Set<String> recordForUpdateSet) {
        // Returns true when the row was rejected and removed. Any import type other than override
        // or new goes to the add-or-update handler.
        boolean isContinue = false;
        if ("override".equals(importType)) {
            isContinue = handleUpdateOpt(logger, it, option, number, data, upLevelNumber);
        } else if ("new".equals(importType)) {
            isContinue = handleNewOpt(logger, data, it, number, duplicateNumberSet);
        } else { // 新增或更新
            isContinue = handleNewAndUpdate(logger, importType, it, option, number, data, upLevelNumber, duplicateNumberSet, recordForUpdateSet);
        }
        return isContinue;
    }

    private boolean handleNewOpt(ImportLogger logger, ImportBillData data, Iterator<ImportBillData> it, String number, Set<String> duplicateNumberSet) {
        // Rejects a row whose number does not pass isNumberUnique against the batch-wide duplicate
        // set; it is used for new rows and for add-or-update rows that match no existing record.
        boolean isContinue = false;
        // “新增”导入时，要求“编码”在导入数据中唯一
        if (!adminDivisionService.isNumberUnique(number, duplicateNumberSet)) {
            logger.log(data.getStartIndex(), ResManager.loadKDString("填写唯一的编码。",
                    "AdminDivisionImportPlugin_13", "bos-bd-formplugin")).fail();
            it.remove();
            isContinue = true;
        }
        return isContinue;
    }

    private boolean handleUpdateOpt(ImportLogger logger, Iterator<ImportBillData> it,
                                    Map<String, Object> option, String number, ImportBillData data, String upLevelNumber) {
        // All three checks run, so each failure gets its own log entry. The isContinue guard calls
        // it.remove at most once per row, because a second remove on the same element throws
        // IllegalStateException.
        boolean isContinue = false;
        // “编码”不允许更新
        String selectedPropsForUpdate = option.get(KEY_FIELDS).toString();
        if (adminDivisionService.isUpdateNumber(number, selectedPropsForUpdate)) {
            logger.log(data.getStartIndex(), ResManager.loadKDString("编码不允许更新",
                    "AdminDivisionImportPlugin_3", "bos-bd-formplugin")).fail();
            it.remove();
            isContinue = true;
        }
        // Compares the row's number with its new upper-level number.
        if (adminDivisionService.isUpdateToCurrentChild(number, upLevelNumber)) {
            logger.log(data.getStartIndex(), ResManager.loadKDString("不允许将行政区划更新到该级次下级的下级。",
                    "AdminDivisionImportPlugin_8", "bos-bd-formplugin")).fail();
            if (!isContinue) {
                it.remove();
            }
            isContinue = true;
        }
        // 厂商预置数据不允许修改
        if (adminDivisionService.isSystemFromNumber(number, 1)) {
            logger.log(data.getStartIndex(), ResManager.loadKDString("%s: 该数据为厂商预置数据，不允许修改。",
                    "AdminDivisionImportPlugin_10", "bos-bd-formplugin", number)).fail();
            if (!isContinue) {
                it.remove();
            }
            isContinue = true;
        }
        return isContinue;
    }

    private boolean handleNewAndUpdate(ImportLogger logger, String importType, Iterator<ImportBillData> it,
                                       Map<String, Object> option, String number, ImportBillData data, String upLevelNumber, Set<String> duplicateNumberSet, Set<String> recordForUpdateSet) {
        boolean isContinue = false;
        // Splits the key fields and drops empty entries, so a trailing comma adds no empty filter.
        String selectedPropsForUpdate = option.get(KEY_FIELDS).toString();
        List<String> selectedPropList = Arrays.stream(selectedPropsForUpdate.split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
        List<QFilter> qFilterList = new ArrayList<>();
        // Builds one equality filter per key field from the row's own value, e.g. KeyFields
        // "number,name" gives number = row.number and name = row.name.
        selectedPropList.forEach(selectedProp -> {
            Object value = data.getData().get(selectedProp);
            qFilterList.add(new QFilter(selectedProp, "=", value));
        });
        // queryOne returns at most one record, or null when none matches; that result decides
        // between the update and the new-row checks.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bd_admindivision", "number", qFilterList.toArray(new QFilter[0]));
        if (dynamicObject != null) {
            // The stored number is the existing record's number, which updateFields later compares
            // with the saved numbers.
            recordForUpdateSet.add(dynamicObject.getString("number"));
            isContinue = handleUpdateOpt(logger, it, option, number, data, upLevelNumber);
        } else {
            isContinue = handleNewOpt(logger, data, it, number, duplicateNumberSet);
        }
        return isContinue;
    }

    private void updateFields(ApiResult apiResult, String importType, Map<String, String> recordNumber2ParentNumberMap,
                              Set<String> recordForUpdateSet) {
        // Runs only when the save succeeded; the result data is cast to a list of maps that must
        // each hold "number".
        if (apiResult != null && apiResult.getSuccess()) {
            List<Map<String, Object>> resultDataList = (List<Map<String, Object>>) apiResult.getData();
            for (Map<String, Object> itemMap : resultDataList) {
                String number = itemMap.get("number").toString();
                // Null for rows that got no parent, such as first-level rows.
                String parentNumber = recordNumber2ParentNumberMap.get(number);
                // 更新数据的“是否上级”字段
                adminDivisionService.updateParentIsLeaf(number, parentNumber);
                // Override updates the children of every saved row, overridenew only of rows
                // matched to an existing record, and new updates none.
                if ("override".equals(importType)) { // 覆盖导入
                    // 更新下级“行政区划”和“已生成各语种长编码”字段的内容
                    adminDivisionService.updateChildrenAdminDivision(number);
                } else if ("overridenew".equals(importType)) { // 新增或更新
                    // 若映射的“行政区划”存在，更新下级“行政区划”及“已生成各语种长编码”字段的内容
                    if (recordForUpdateSet.contains(number)) {
                        adminDivisionService.updateChildrenAdminDivision(number);
                    }
                }
            }
        }
    }

    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        // Removes from the base list of selectable override fields any field whose value is in the
        // service's not-allowed set.
        Set<String> notAllowedFieldSet = adminDivisionService.getNotAllowedImportFieldSet();
        List<ComboItem> comboItemList = super.getOverrideFieldsConfig();
        return comboItemList.stream().filter(item -> !notAllowedFieldSet.contains(item.getValue()))
                .collect(Collectors.toList());
    }
}
