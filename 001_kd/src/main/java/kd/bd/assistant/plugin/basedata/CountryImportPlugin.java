/*
 * Screens each row of a country or region import before the standard batch save writes it. save
 * walks the rows in order. A row that fails any check gets a failure entry in the import log and
 * is removed from the list, so only passing rows reach super.save. When the import options carry a
 * KeyFields setting, checkUpdateCondition first looks up the stored country matched by those
 * fields and decides whether the row may update it or be added. Later checks require a number,
 * reject a name already used by another enabled country, and in override mode refuse to change
 * preset records. The override field choices offered to the user leave out masterid and
 * formatplanid.
 */
package kd.bd.assistant.plugin.basedata;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 国家地区导入插件
 */
public class CountryImportPlugin extends BatchImportPlugin {

    private static final Log log = LogFactory.getLog(CountryImportPlugin.class);
    private static final String ID = "id'";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String ENABLE = "enable";
    private static final String COUNTRY_META = "bd_country";
    private static final String ADMINDIVISION = "bd_admindivision";
    private static final String IMPORTTYPE = "importtype";
    private static final String KEY_FIELDS = "KeyFields";
    private static final String SPLIT_REGEX = "\\,";
    private static final String OVERRIDENEW = "overridenew";
    private static final String QUERY_PROPERTIES = "number,enable,name";
    private static final String FIELD_COUNTRY="country";
    private static final String FIELD_MASTERID="masterid";
    private static final String FIELD_FORMATPLANID="formatplanid";

    /**
     * Used only in save, to test by number whether a record is preset data.
     */
    private final CountryService service = new CountryService();

    /**
     * 配置了唯一性判定条件时，按条件校验该行数据是否允许保存，未配置时直接允许
     */
    private Boolean isSaveData(JSONObject jsonObject, ImportLogger logger, int i) {
        // Without KeyFields no matching rule applies, and the row goes straight on to the checks
        // in save.
        Map<String, Object> option = ctx.getOption();
        Object keyField = option.get(KEY_FIELDS);
        log.info(String.format(this.getClass().getName() + "导入类型%s,导入时的唯一性判定条件为%s", option.get(IMPORTTYPE), keyField));
        if (keyField != null) {
            return checkUpdateCondition(jsonObject, logger, i);
        }
        return Boolean.TRUE;
    }

    /**
     * @Description: 获取字符串的数据
     * @param: JSONObject
     * @param: String
     * @return: String
     *
     */
    private String getFieldValue(JSONObject jsonObject, String field){
        // A multilingual cell arrives as a HashMap keyed by locale string, and only the current
        // language's text is used; that text is null if the language has no entry. A plain value
        // becomes its string and a missing value becomes an empty string, so the result can go
        // into an equality filter.
        Object fieldValue = jsonObject.get(field);
        //说明多语言
        if (fieldValue instanceof HashMap ){
            HashMap<String, String> hashMap = (HashMap) fieldValue;
            String language = Lang.get().getLocale().toString();
            return  hashMap.get(language);
        } else{
            return fieldValue == null ? "" : fieldValue.toString();
        }
    }
    /**
     * @Description: 根据满足的条件判断是否更新
     * @param: JSONObject
     * @param: ImportLogger
     * @param: int
     * @return: Boolean 是否满足更新条件
     * 根据配置的 KeyField 去数据库中查找与每行数据的条件字段相匹配的数据
     */
    private Boolean checkUpdateCondition(JSONObject jsonObject, ImportLogger logger, int i) {
        Map<String, Object> option = ctx.getOption();
        String keyFieldString = option.get(KEY_FIELDS).toString();
        //字段信息的整理
        String[] keysFields = keyFieldString.substring(1).split(SPLIT_REGEX);
        QFilter[] keysFilter = new QFilter[keysFields.length];
        log.debug(String.format(this.getClass().getName() + "导入类型:%s,导入时的唯一性判定条件为:%s", option.get(IMPORTTYPE), keyFieldString));
        for (int j = 0; j < keysFields.length; j++) {
            keysFilter[j] = new QFilter(keysFields[j], QCP.equals, getFieldValue(jsonObject, keysFields[j]));
            log.info(String.format(this.getClass().getName() + "构建filter key:%s,value:%s", keysFields[j], getFieldValue(jsonObject, keysFields[j])));
        }
        //在数据库中找有没有已经存在的数据
        DynamicObject[] countrys = BusinessDataServiceHelper.load(COUNTRY_META, QUERY_PROPERTIES, keysFilter);
        log.debug(String.format("countrys :%s", countrys != null ? countrys.length : null));
        // Exactly one match means the row updates that record; no match, or more than one, falls
        // to the else branch.
        if (countrys != null && countrys.length == 1) {
            //编码是否唯一
            if (!keyFieldString.contains(NUMBER)) {
                String number = jsonObject.getString(NUMBER);
                String dbNumber = countrys[0].getString(NUMBER);
                if (!dbNumber.equals(number)) {
                    logger.log(i, ResManager.loadKDString("编码不允许更新",
                            "CountryImportPlugin_2", "bos-bd-formplugin",
                            new Object[0])).fail();
                    return Boolean.FALSE;
                }
            }
            //2、判断导入国家的状态。
            Object updatedEnable = jsonObject.get(ENABLE);
            log.debug(String.format(this.getClass().getName() + "导入国家的状态为:%s", updatedEnable));
            //2.2、DB中国家下是否存在行政区划,如果原数据有行政区划，且导入模板为禁用，则不同步数据到数据库，返回“该国家或地区已存在行政区划，请先禁用该级次下所有行政区划”提示。
            QFilter countryF = new QFilter(FIELD_COUNTRY, QCP.equals, countrys[0].getPkValue());
            Boolean exists = QueryServiceHelper.exists(ADMINDIVISION, new QFilter[]{countryF});
            log.debug(String.format(this.getClass().getName() + "国家下是否存在行政区划:%s", exists));
            if (exists && "0".equals(updatedEnable)) {
                logger.log(i, ResManager.loadKDString("该国家或地区已存在行政区划，请先禁用该级次下所有行政区划",
                        "CountryImportPlugin_3", "bos-bd-formplugin",
                        new Object[0])).fail();
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        } else {

            //数据为1条以上，或者不存在
            if (OVERRIDENEW.equals(option.get(IMPORTTYPE).toString())) {
                return Boolean.TRUE;
            }
            log.debug("找不到满足覆盖条件的数据");
            //当两个条件都未满足时对导入的这条数据做一个处理
            logger.log(i, ResManager.loadKDString("找不到满足覆盖条件的数据",
                    "CountryImportPlugin_1", "bos-bd-formplugin",
                    new Object[0])).fail();
            return Boolean.FALSE;
        }
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        Map<String, Object> option = ctx.getOption();
        Object importType = option.get(IMPORTTYPE);
        log.debug(this.getClass().getName() + "开始导入");
        for (Iterator<ImportBillData> it = rowdatas.iterator(); it.hasNext(); ) {
            ImportBillData data = it.next();
            JSONObject jsonObject = data.getData();
            log.debug(String.format(this.getClass().getName() + "开始导入编码为%s使用状态为%s的数据", jsonObject.getString(NUMBER), jsonObject.getString(ENABLE)));
            // A failing row is removed, and validation continues with the next row.
            if(!isSaveData(jsonObject, logger, data.getStartIndex())) {
                it.remove();
                continue;
            }
            // The number is checked after isSaveData, so a row without a number may already have
            // failed the key-field check.
            Object number = jsonObject.get(NUMBER);
            //2、编码不能为空
            if (number == null || StringUtils.isEmpty(number.toString())) {
                logger.log(data.getStartIndex(), ResManager.loadKDString("\"编码\"不能为空",
                        "CountryImportPlugin_6", "bos-bd-formplugin",
                        new Object[0])).fail();
                it.remove();
                continue;
            }
            //3、名称不允许重复
            String name = getFieldValue(jsonObject, NAME);
            Object enable = jsonObject.get(ENABLE);
            // A row without an enable value is treated as enabled ("1") for the duplicate-name
            // check.
            String enabled = enable == null ? "1" : enable.toString();
            QFilter enableF = new QFilter(ENABLE, QCP.equals, "1");
            QFilter langNameF = new QFilter(NAME,QCP.equals, name);
            QFilter numberQ = new QFilter(NUMBER, QCP.not_equals, number);
            // Looks for an enabled stored country with the same current-language name but a
            // different number; a row with enable "0" may reuse the name. Example: for a stored
            // enabled country "A" numbered 001, a row named "A" numbered 002 with enable 1 fails,
            // and the same row numbered 001 passes.
            boolean exists = QueryServiceHelper.exists(COUNTRY_META, new QFilter[]{langNameF,numberQ, enableF});
            if (exists && !enabled.equals("0")){
                logger.log(data.getStartIndex(), ResManager.loadKDString("\"名称\"已存在，请修改。",
                        "CountryImportPlugin_7", "bos-bd-formplugin",
                        new Object[0])).fail();
                it.remove();
                continue;
            }
            //4.是否可更新校验（覆盖更新模式）
            if ("override".equals(importType.toString()) && service.isSystemFromNumber(number.toString(), 1)) {
                logger.log(data.getStartIndex(),
                        ResManager.loadKDString("%s: 该数据为厂商预置数据，不允许修改。",
                                "AdminDivisionImportPlugin_10", "bos-bd-formplugin",
                                new Object[] {number}))
                        .fail();
                it.remove();
            }
        }
        // rowdatas now holds only the rows that passed, and the base class saves them with the
        // same logger.
        return super.save(rowdatas, logger);
    }

    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        // Filters the base class's override field options by value, so masterid and formatplanid
        // cannot be chosen as fields to overwrite.
        List<ComboItem> overrideFields = super.getOverrideFieldsConfig();
        //国家地区表单不允许的导入的字段
        //主数据ID，格式方案id
        return overrideFields.stream().filter(comboItem ->{
            String value = comboItem.getValue();
            return !FIELD_MASTERID.equals(value) && !FIELD_FORMATPLANID.equals(value);
        }).collect(Collectors.toList());
    }
}
