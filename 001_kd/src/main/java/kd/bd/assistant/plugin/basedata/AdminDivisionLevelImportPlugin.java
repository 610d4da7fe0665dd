/*
 * Checks each row of a bd_admindivisionlevel import before it is saved. Each rejected row is
 * logged as a failure at its start index and removed from the batch list. beforeSave runs the
 * checks in a fixed order: required fields and defaults, then repeated numbers within the sheet,
 * then a check that depends on the import mode, then the per-country checks. The mode check is
 * either a database number check or a rule that the override keys match exactly one stored record.
 * The per-country stage groups rows by country number and rejects unknown countries, levels
 * repeated in the sheet, levels already held by stored records, and levels that would leave a gap.
 * All checks change the same billdatas list, so each later check sees only the rows that earlier
 * checks kept.
 */
package kd.bd.assistant.plugin.basedata;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections.CollectionUtils;

public class AdminDivisionLevelImportPlugin extends BatchImportPlugin {

    private static final String NAME = "name";
    private static final String LEVEL = "level";
    private static final String ENABLE = "enable";
    private static final String STATUS = "status";
    private static final String IS_CITY = "iscity";
    private static final String NUMBER = "number";
    private static final String COUNTRY = "country";
    private static final String IMPORT_TYPE = "importtype";
    private static final String OPT_NEW = "new";
    private static final String OPT_OVERRIDE = "override";
    private static final String OPT_OVERRIDE_NEW = "overridenew";

    private static final String BD_COUNTRY = "bd_country";
    private static final String BD_ADMINDIVISIONLEVEL = "bd_admindivisionlevel";

    private static final String ID = "id";
    private static final String CREATOR  = "creator";
    private static final String CREATETIME  = "createtime";
    private static final String MODIFYTIME  = "modifytime";
    private static final String MASTERID  = "masterid";
    private static final String DISABLER  = "disabler";
    private static final String DISABLETIME  = "disabledate";

    /**
     * Holds the allowed level values as exact strings "1" to "9". Imported levels are validated by
     * string equality, so "01" or "10" are rejected. The same set is the full range whose missing
     * members decide continuity. As a HashSet, its iteration order is not guaranteed.
     */
    private static Set<String> sumLevels = new HashSet<>(16);

    static {
        sumLevels.add("1");
        sumLevels.add("2");
        sumLevels.add("3");
        sumLevels.add("4");
        sumLevels.add("5");
        sumLevels.add("6");
        sumLevels.add("7");
        sumLevels.add("8");
        sumLevels.add("9");
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        // 字必填项校验
        checkImportDataFieldMustInput(billdatas, logger);
        // excel 中 编码 重复性检验
        checkImportDataNumberUnique(billdatas, logger);
        // 如果是【全量新增】，那么无需对比库里的数据进行编码重复校验，而是在对比级次是否连续之前，先删除编码重复的数据。因为如果存在编码重复的情况时，后续导入会报错
        Map<String, Object> option = ctx.getOption();
        // The option is read without a null check, so the import context must supply an import
        // type. A value that matches none of the cases skips every database check and keeps only
        // the sheet-level checks above.
        Object importtype = option.get(IMPORT_TYPE);
        switch (importtype.toString()) {
            case OPT_NEW:
                // 检验导入的编码是否已存在库里，如果存在，则无需对其进行导入（重复性校验）。
                checkNewNumberUnique(billdatas, logger);
                // 新增 和 覆盖新增都需要对新增行政区划的数据进行校验，若没有通过，则该行无需导入
                overridenew(billdatas, logger);
                break;
            // There is no break here, so override rows must first match exactly one stored record
            // and then fall through to the same per-country checks as override-new.
            case OPT_OVERRIDE:
                // 覆盖需要校验数据是否找得到
                checkOverideData(billdatas, logger);
            case OPT_OVERRIDE_NEW:
                // 新增 和 覆盖新增都需要对新增行政区划的数据进行校验，若没有通过，则该行无需导入
                overridenew(billdatas, logger);
                break;
        }
    }

    /**
     * 检验导入的编码是否已存在库里，如果存在，则无需对其进行导入。
     * @param billdatas
     * @param logger
     */
    private void checkNewNumberUnique(List<ImportBillData> billdatas, ImportLogger logger) {
        // Collects every imported number for one query and maps each number to its row; the map
        // keeps only the last row for a number.
        List<String> numbers = new ArrayList<>(10);
        Map<String,ImportBillData> numberMappingData = new HashMap<>(16);
        billdatas.stream().forEach(billdata->{
            JSONObject data = billdata.getData();
            String billNumber = data.getString(NUMBER);
            numbers.add(billNumber);
            numberMappingData.put(billNumber,billdata);
        });

        // One query loads the stored records whose number appears in the batch, and each hit fails
        // and removes the row mapped to that number. This relies on repeated numbers in the sheet
        // having already been removed by checkImportDataNumberUnique.
        DynamicObject[] load = BusinessDataServiceHelper.load(BD_ADMINDIVISIONLEVEL, NUMBER, new QFilter[]{new QFilter(NUMBER,"in",numbers)});
        for (int i = 0; i < load.length; i++) {
            String number = load[i].getString(NUMBER);
            if (numbers.contains(number)) {
                ImportBillData billData = numberMappingData.get(number);
                logger.log(billData.getStartIndex(), ResManager.loadKDString("编码已存在，请修改", "AdminDivisionLevelImportPlugin_0", "bos-bd-formplugin")).fail();
                // 从批量导入的数据中，移除掉该行
                billdatas.remove(numberMappingData.get(number));
            }
        }
    }

    /**
     * excel 中 编码重复性检验
     * @param billdatas
     * @param logger
     */
    private void checkImportDataNumberUnique(List<ImportBillData> billdatas, ImportLogger logger) {
        // The first pass groups rows by number so that a repeat can fail every row that carries
        // the number.
        Map<String,List<ImportBillData>> numberMappingData = new HashMap<>(16);
        for (int i = 0; i < billdatas.size(); i++) {
            ImportBillData billData = billdatas.get(i);
            String number = billData.getData().getString(NUMBER);
            // 判断HashMap中是编码对应的批量导入数据是否存在
            List<ImportBillData> importBillDataList = numberMappingData.get(number);
            if (importBillDataList == null) {
                importBillDataList = new ArrayList<>(10);
            }
            importBillDataList.add(billData);
            numberMappingData.put(number,importBillDataList);
        }

        Set<String> numbers = new HashSet<>(16);
        Set<String> failNumber = new HashSet<>(16);

        Iterator<ImportBillData> iterator = billdatas.iterator();
        while (iterator.hasNext()) {
            ImportBillData billData = iterator.next();

            String number = billData.getData().getString(NUMBER);
            // A second occurrence of a number logs every row in its group. For example, numbers A,
            // B, A log both A rows, both are removed below, and B stays. A third occurrence logs
            // the group again.
            boolean add = numbers.add(number);
            if (!add) {
                failNumber.add(number);
                List<ImportBillData> importBillDataList = numberMappingData.get(number);
                for (int i = 0; i < importBillDataList.size(); i++) {
                    billData = importBillDataList.get(i);
                    logger.log(billData.getStartIndex(), ResManager.loadKDString("excel导入数据编码重复", "AdminDivisionLevelImportPlugin_1", "bos-bd-formplugin")).fail();
                }
            }
        }
        // Removal waits until the scan ends, because changing billdatas while its iterator is open
        // would throw ConcurrentModificationException.
        for (String number : failNumber) {
            List<ImportBillData> importBillDataList = numberMappingData.get(number);
            billdatas.removeAll(importBillDataList);
        }
    }

    /**
     * 字段必填项校验
     * @param importBills
     * @param logger
     */
    private void checkImportDataFieldMustInput(List<ImportBillData> importBills, ImportLogger logger) {
        // Rows are removed through the iterator so the list can shrink during the scan. Each row
        // stops at its first failing check, so it gets one message.
        Iterator<ImportBillData> iterator = importBills.iterator();
        while (iterator.hasNext()) {
            ImportBillData billData = iterator.next();
            JSONObject jsonObject = billData.getData();

            // 编码
            String number = jsonObject.getString(NUMBER);
            if (StringUtil.isEmpty(number)) {
                logger.log(billData.getStartIndex(), ResManager.loadKDString("编码不能为空", "AdminDivisionLevelImportPlugin_2", "bos-bd-formplugin")).fail();
                iterator.remove();
                continue;
            }

            // 名称
            JSONObject name = jsonObject.getJSONObject(NAME);
            // Name and country are only checked for presence as JSON objects; their contents are
            // checked by the later lookups.
            if (name == null) {
                logger.log(billData.getStartIndex(), ResManager.loadKDString("名称不能为空", "AdminDivisionLevelImportPlugin_3", "bos-bd-formplugin")).fail();
                iterator.remove();
                continue;
            }

            // 国家
            JSONObject country = jsonObject.getJSONObject(COUNTRY);
            if (country == null) {
                logger.log(billData.getStartIndex(), ResManager.loadKDString("国家编码不能为空", "AdminDivisionLevelImportPlugin_4", "bos-bd-formplugin")).fail();
                iterator.remove();
                continue;
            }

            // 级次
            String level = jsonObject.getString(LEVEL);
            if (level == null) {
                logger.log(billData.getStartIndex(), ResManager.loadKDString("级次不能为空", "AdminDivisionLevelImportPlugin_5", "bos-bd-formplugin")).fail();
                iterator.remove();
                continue;
            }

            // The level must equal one of the strings in sumLevels exactly, so a padded or
            // out-of-range value fails here.
            if (!sumLevels.contains(level)) {
                logger.log(billData.getStartIndex(), ResManager.loadKDString("级次为1-9的正整数", "AdminDivisionLevelImportPlugin_6", "bos-bd-formplugin")).fail();
                iterator.remove();
                continue;
            }

            // 状态
            Object status = jsonObject.get(STATUS);
            // Optional fields that are absent get default character values, so the save sees them
            // set.
            if (status == null) {
                jsonObject.put(STATUS, 'C');
            }

            // 维护状态
            Object enable = jsonObject.get(ENABLE);
            if (enable == null) {
                jsonObject.put(ENABLE, '1');
            }

            // 是否地级市
            Object iscity = jsonObject.get(IS_CITY);
            if (iscity == null) {
                jsonObject.put(IS_CITY, '0');
            }
        }
    }

    /**
     * 导入模板中，同个国家下级次重复性校验
     * @param importBills
     * @param billdatas
     * @param logger
     */
    private void checkImportDataCountryLevelUnique(List<ImportBillData> importBills, List<ImportBillData> billdatas, ImportLogger logger) {
        // 按级次对导入数据分组
        Map<String, List<ImportBillData>> levelMappingData = new HashMap<>(16);
        // This map groups levels within this country's rows. It is used to fail every row that
        // shares a repeated level, not just the row where the repeat was found.
        for (int i = 0; i < importBills.size(); i++) {
            ImportBillData billData = importBills.get(i);
            String level = billData.getData().getString(LEVEL);
            List<ImportBillData> importBillDataList = levelMappingData.get(level);
            if (importBillDataList == null) {
                importBillDataList = new ArrayList<>(10);
            }
            importBillDataList.add(billData);
            levelMappingData.put(level,importBillDataList);
        }
        Iterator<ImportBillData> iterator = importBills.iterator();
        Set<String> importLevels = new HashSet<String>(16);
        List<ImportBillData> failImportData = new ArrayList<>(10);
        while (iterator.hasNext()) {
            ImportBillData billData = iterator.next();
            String level = billData.getData().getString(LEVEL);

            // A level seen for the first time passes, and each repeat adds its whole level group
            // to the fail list. With levels 1, 2, 1, both level-1 rows fail and only the level-2
            // row survives.
            boolean success = importLevels.add(level);
            if (success) {
                // 添加成功，说明 该级次是校验通过的
                continue;
            }
            List<ImportBillData> importBillDataList = levelMappingData.get(level);
            for (int i = 0; i < importBillDataList.size(); i++) {
                ImportBillData importBillData = importBillDataList.get(i);
                failImportData.add(importBillData);
                logger.fail().log(importBillData.getStartIndex(), ResManager.loadKDString("excel中同一国家下级次重复", "AdminDivisionLevelImportPlugin_7", "bos-bd-formplugin"));
            }
        }
        // Rows are removed both from the country group, which the caller passes on to
        // checkAddOrOverrideData, and from the batch list, so neither the later check nor the save
        // sees them.
        importBills.removeAll(failImportData);
        billdatas.removeAll(failImportData);
    }

    /**
     * 获取过滤条件字段过滤后的值
     * @param jsonObject
     * @param keyField
     * @return
     */
    private QFilter nameFieldValue(JSONObject jsonObject, String keyField) {
        // The name value is cast to a string map, and when it has several entries only the filter
        // built from the last one iterated remains. A missing name gives null, which the caller
        // stores as that key filter.
        Object nameValue = jsonObject.get(keyField);
        QFilter qFilter = null;
        // 过滤条件 字段为 name， 过滤字 "中文"
        if (nameValue != null) {
            Map<String,String> name = (Map<String,String>) nameValue;
            for (Map.Entry<String, String> entry : name.entrySet()) {
                qFilter = new QFilter(NAME,"=",entry.getValue());
            }
        }
        return qFilter;
    }

    /**
     * 国家字段的过滤条件，国家数据不存在时记录失败并移除该行，返回 null
     * @param index
     * @param iterator
     * @param jsonObject
     * @param keyField
     * @param logger
     * @return
     */
    private QFilter countryFieldValue(int index, Iterator<ImportBillData> iterator, JSONObject jsonObject, String keyField, ImportLogger logger) {
        // The country object is present here because the required-field check guarantees it. The
        // stored country is looked up by number, and the filter compares the key field with its
        // primary key rather than with the imported number.
        JSONObject country = jsonObject.getJSONObject(keyField);
        String countryNumber = country.getString(NUMBER);
        DynamicObject countryData = BusinessDataServiceHelper.loadSingle(AdminDivisionLevelImportPlugin.BD_COUNTRY, "", new QFilter[]{new QFilter(NUMBER, "=", countryNumber)});
        QFilter qFilter = null;
        if (countryData != null) {
            qFilter = new QFilter(keyField,"=",countryData.getPkValue());
        } else {
            logger.log(index, ResManager.loadKDString("国家数据不存在", "AdminDivisionLevelImportPlugin_8", "bos-bd-formplugin")).fail();
            // This removes the row last returned by next, so the caller's iterator must still be
            // positioned on the current row.
            iterator.remove();
        }
        return qFilter;
    }
    /**
     * 【覆盖】校验
     * @param billdatas
     * @param logger
     */
    private void checkOverideData(List<ImportBillData> billdatas, ImportLogger logger) {
        Map<String, Object> option = ctx.getOption();
        // The KeyFields option is read as a string; its first character is dropped and the rest is
        // split on commas into the field names used to find the record to override.
        String keyFieldString = option.get("KeyFields").toString();
        String[] keysFields = keyFieldString.substring(1).split("\\,");
        Iterator<ImportBillData> iterator = billdatas.iterator();
        while (iterator.hasNext()) {
            ImportBillData billData = iterator.next();
            QFilter[] keyFilters = new QFilter[keysFields.length];
            JSONObject jsonObject = billData.getData();
            boolean countryMissing = false;
            for (int i = 0; i < keysFields.length; i++) {
                // 根据选择的过滤条件，来排查数据
                String keyField = keysFields[i];
                // Each key field starts as an equality filter on the raw imported value; the
                // country and name cases replace it because those values are nested objects.
                keyFilters[i] = new QFilter(keyField,"=",jsonObject.get(keyField));
                /**
                 * 方法 countryFieldValue nameFieldValue 都是为了处理 国家、名称 这个过滤字段
                 */
                switch (keyField) {
                    case COUNTRY:
                        keyFilters[i] = countryFieldValue(billData.getStartIndex(), iterator, jsonObject, keyField, logger);
                        // 国家不存在时该行已被移除
                        if (keyFilters[i] == null) {
                            countryMissing = true;
                        }
                        break;
                    case NAME:
                        keyFilters[i] = nameFieldValue(jsonObject, keyField);
                        break;
                }
            }
            // The row was already removed through the iterator, and calling iterator.remove again
            // without next would throw IllegalStateException, so the row is skipped.
            if (countryMissing) {
                continue;
            }

            // Exactly one match is required; zero matches or several stored records matching the
            // keys both fail the row and remove it.
            DynamicObject[] admindivisionlevels = BusinessDataServiceHelper.load(BD_ADMINDIVISIONLEVEL, "", keyFilters, null, 2);
            // 必须恰好匹配一条数据
            if (admindivisionlevels == null || admindivisionlevels.length != 1) {
                logger.log(billData.getStartIndex(), ResManager.loadKDString("找不到满足覆盖条件的数据", "AdminDivisionLevelImportPlugin_9", "bos-bd-formplugin")).fail();
                iterator.remove();
                continue;
            }
        }
    }

    /**
     * 根据导入数据 国家编码 分组
     * @param billdatas
     * @return
     */
    private Map<String,List<ImportBillData>> groupByCountry(List<ImportBillData> billdatas) {
        // Every remaining row has a country object, as enforced by checkImportDataFieldMustInput.
        // Rows with the same country number share one group list.
        return billdatas.stream().collect(Collectors.groupingBy(importBillData -> {
            JSONObject country = (JSONObject) importBillData.getData().get(COUNTRY);
            return country.getString(NUMBER);
        }));
    }

    /**
     * 根据国家编码，返回对应的id
     * @param groupedCountry
     * @return
     */
    private Map<String,String> numberMappingPk(Map<String,List<ImportBillData>> groupedCountry) {
        Set<String> countryNumbers = groupedCountry.keySet();
        QFilter[] qFilters = new QFilter[]{new QFilter(NUMBER, "in", countryNumbers)};
        // Collectors.toMap throws IllegalStateException if two loaded countries share a number.
        // The values are primary keys as strings, which are later parsed back to long.
        DynamicObject[] countries = BusinessDataServiceHelper.load(BD_COUNTRY, "id," + NUMBER, qFilters);
        return Arrays.stream(countries)
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getString(NUMBER), dynamicObject -> dynamicObject.getPkValue().toString()));
    }

    /**
     * 导入模板中，新增行政区划完整性校验
     * @param billdatas
     * @param logger
     */
    private void overridenew(List<ImportBillData> billdatas, ImportLogger logger) {
        Map<String,List<ImportBillData>> countryImportData = groupByCountry(billdatas);
        Iterator<Map.Entry<String, List<ImportBillData>>> iterator = countryImportData.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<String, List<ImportBillData>> countryMap = iterator.next();
            QFilter nQ =new QFilter(NUMBER, "=", countryMap.getKey());
            // Each country number gets its own existence query. A missing country fails all its
            // rows, removes them from the batch and drops its group from the map, so the loop
            // below never needs that country's id.
            boolean exists = QueryServiceHelper.exists(BD_COUNTRY, nQ.toArray());
            if (!exists) {
                List<ImportBillData> billDataList = countryMap.getValue();
                for (int i = 0; i < billDataList.size(); i++) {
                    ImportBillData billData = billDataList.get(i);
                    logger.log(billData.getStartIndex(), ResManager.loadKDString("国家或地区编码不存在", "AdminDivisionLevelImportPlugin_8", "bos-bd-formplugin")).fail();
                    // 从批量导入的数据中，移除掉该行
                    billdatas.remove(billData);
                }
                iterator.remove();
            }
        }
        // 根据编码获取对应的id信息
        Map<String,String> numberMappingPk = numberMappingPk(countryImportData);
        Set<Map.Entry<String, List<ImportBillData>>> countryImportDataSet = countryImportData.entrySet();
        for (Map.Entry<String, List<ImportBillData>> entry : countryImportDataSet) {
            // importBills is the same list object as the group, so rows dropped by the
            // level-repeat check are gone before the continuity check reads it.
            List<ImportBillData> importBills = entry.getValue();
            // 1、判断导入模板内有没有重复数据 ，若有则全部移除 excel 导入数据内，同国家、同级次下考验是否重复
            checkImportDataCountryLevelUnique(entry.getValue(), billdatas, logger);
            // 2、判断“导入模板”中的级次和数据库中的级次不能重复
            // 3、判断添加数据之后，级次是否连续
            checkAddOrOverrideData(importBills,numberMappingPk.get(entry.getKey()),billdatas,logger);
        }
    }
    /**
     * 校验数据是否完整（新增或者覆盖新增）
     * 1、判断“导入模板”中的级次和数据库中的级次不能重复
     * 2、判断添加数据之后，级次是否连续：1，2，3 如果增加5 不能添加，需要新增 4 后，才能新增 5
     *
     * @param importBills
     * @param billdatas
     * @param logger
     */
    private void checkAddOrOverrideData(List<ImportBillData> importBills,String countryId,List<ImportBillData> billdatas,ImportLogger logger) {
        // 存放每个级次对应的批量导入的数据
        Map<String,ImportBillData> levelMap = new HashMap<>(16);
        // 批量导入的级次
        Set<String> importLevels = new HashSet<>(10);
        // 批量导入的编码
        List<String> importNumbers = new ArrayList<>(10);
        // After the repeat check, each level has at most one row in the group, so levelMap holds
        // one row per level.
        for (int i = 0; i < importBills.size(); i++) {
            ImportBillData billData = importBills.get(i);
            JSONObject data = billData.getData();
            String level = data.getString(LEVEL);
            String number = data.getString(NUMBER);
            importNumbers.add(number);
            importLevels.add(level);
            levelMap.put(level,billData);
        }

        // Stored levels of this country are loaded without the records whose numbers the sheet
        // imports, so a record being overwritten does not clash with its own new row.
        DynamicObject[] existsCountryLevels = BusinessDataServiceHelper.load(BD_ADMINDIVISIONLEVEL, LEVEL,
                new QFilter[]{new QFilter(NUMBER, "not in", importNumbers),
                new QFilter(COUNTRY, "=", Long.parseLong(countryId))});
        // 当前国家已存在的级次，且没有被导入模板覆盖的编码
        Set<String> existsLevels = new HashSet<>(10);
        if (existsCountryLevels != null && existsCountryLevels.length != 0) {
            existsLevels = Arrays.stream(existsCountryLevels).map(existsLevel->existsLevel.getString(LEVEL)).collect(Collectors.toSet());
        }

        Iterator<String> levelIterator = importLevels.iterator();
        while(levelIterator.hasNext()) {
            String level = levelIterator.next();
            // A level already held by another stored record fails its row. The level is also taken
            // out of importLevels so the gap search below ignores it.
            if (existsLevels.contains(level)) {
                ImportBillData billData = levelMap.get(level);
                logger.fail().log(billData.getStartIndex(), ResManager.loadKDString("国家下级次重复", "AdminDivisionLevelImportPlugin_10", "bos-bd-formplugin"));
                // 1 ,5 4  1,4重复
                // 移除级次重复的数据，这样之后，以防后面统计该国家下级次连续性的时候，有影响。
                levelIterator.remove();
                billdatas.remove(billData);
            }
        }

        // 考虑当前国家下，已存在的级次
        importLevels.addAll(existsLevels);

        // 获取预导入的行政区划级次集合在系统标准级次集合中 补集的最小值
        List<String> disjunction = (List<String>)CollectionUtils.disjunction(importLevels, sumLevels);
        // All levels lie within 1 to 9, so the symmetric difference with sumLevels is the set of
        // missing levels, and minLevel becomes the lowest gap. String sorting matches numeric
        // order for one-digit levels. With no gap, all nine levels are filled and nothing can be
        // out of sequence.
        String minLevel = "1";
        if (disjunction != null && disjunction.size() >0) {
            disjunction.sort((l1,l2)->l1.compareTo(l2));
            minLevel = disjunction.get(0);
        } else {
            return;
        }

        // Every imported row at or above the first gap fails. For example, stored levels 1, 2, 3
        // and an imported 5 leave gaps 4 and 6 to 9, so minLevel is 4 and level 5 fails. Importing
        // 4 and 5 together leaves gap 6, and both pass.
        for(String newlevel : sumLevels) {
            if (Integer.parseInt(newlevel) >= Integer.parseInt(minLevel)) {
                ImportBillData billData = levelMap.get(newlevel);
                if (billData == null) {
                    continue;
                }
                String number = billData.getData().getString(NUMBER);
                // A row whose number is already stored at the same level counts as an in-place
                // update and passes even above the gap.
                DynamicObject load = BusinessDataServiceHelper.loadSingle(BD_ADMINDIVISIONLEVEL, LEVEL, new QFilter[]{new QFilter(NUMBER, "=", number)});
                // 1、如果是更新，且更新后的级次和原来的级次相同，那么是允许的。
                if (load != null && load.getString(LEVEL).equals(newlevel)) {
                    continue;
                }
                logger.log(billData.getStartIndex(), ResManager.loadKDString("级次不连续", "AdminDivisionLevelImportPlugin_11", "bos-bd-formplugin")).fail();
                billdatas.remove(billData);
            }
        }
    }

    protected boolean isForceBatch() {
        return true;
    }

    /**
     * 每批导入的数据量
     * @return
     */
    protected int getBatchImportSize() {
        return 5000;
    }

    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        // Narrows the base plugin's override key choices by filter, which removes id, masterid,
        // creator, createtime, modifytime, disabler and disabledate.
        List<ComboItem> overrideFields = super.getOverrideFieldsConfig();
        return overrideFields.stream().filter(comboItem->{
            String value = comboItem.getValue();
            return filter(value);
        }).collect(Collectors.toList());

    }

    /**
     * Returns false for the seven excluded field keys and true for any other value; the stream
     * filter unboxes the Boolean.
     */
    private Boolean filter(String fieldValue) {
        if (ID.equals(fieldValue)) {
            return Boolean.FALSE;
        }
        if (MASTERID.equals(fieldValue)) {
            return Boolean.FALSE;
        }
        if (DISABLER.equals(fieldValue)) {
            return Boolean.FALSE;
        }
        if (CREATETIME.equals(fieldValue)) {
            return Boolean.FALSE;
        }
        if (MODIFYTIME.equals(fieldValue)) {
            return Boolean.FALSE;
        }
        if (DISABLETIME.equals(fieldValue)) {
            return Boolean.FALSE;
        }
        if (CREATOR.equals(fieldValue)) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

}
