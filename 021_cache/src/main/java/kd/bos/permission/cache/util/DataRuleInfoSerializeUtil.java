/*
 * Converts DataRuleInfo objects to and from JSON with fastjson. Serializing is a single library
 * call, but parsing rebuilds the object by hand, key by key, from a JSONObject tree. The detail
 * flag decides the shape. A detail rule carries a FilterCondition of filter rows and their values.
 * A non-detail rule carries lists of permission-item and base-data links, each wrapping a nested
 * rule that is parsed by calling fromJsonStr again. Each nested rule is text-checked before
 * recursion, and a match stops parsing with a KDException.
 */
package kd.bos.permission.cache.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.util.StringUtils;

/**
 * DataRuleInfo实体类序列化工具类
 *
 */
public class DataRuleInfoSerializeUtil {

    /**
     * 将DataRuleInfo实体序列化为Json字符串
     */
    public static String toJsonStr(DataRuleInfo dri) {
        // Output keys come from the bean's getters as fastjson sees them; fromJsonStr reads back
        // only appId, description, detail, entityNum, id, name, number and either rule or the two
        // link lists.
        return JSON.toJSONString(dri);
    }

    /**
     * 将Json字符串反序列化为DataRuleInfo实体
     */
    public static DataRuleInfo fromJsonStr(String dataRuleJson) throws KDException {
        // Null or empty input yields null rather than an empty object, so callers must handle a
        // null result.
        if (StringUtils.isEmpty(dataRuleJson)) {
            return null;
        }
        // Malformed text makes fastjson throw here; nothing in this method catches it.
        JSONObject parseObject = JSON.parseObject(dataRuleJson);
        DataRuleInfo dri = new DataRuleInfo();

        // Missing or empty string fields are skipped, leaving whatever a new DataRuleInfo holds by
        // default.
        String appId = parseObject.getString("appId");
        if (StringUtils.isNotEmpty(appId)) {
            dri.setAppId(appId);
        }
        String description = parseObject.getString("description");
        if (StringUtils.isNotEmpty(description)) {
            dri.setDescription(description);
        }
        // getBooleanValue gives false for a missing key, so JSON with no detail key is parsed as a
        // non-detail rule.
        boolean isDetail = parseObject.getBooleanValue("detail");
        dri.setDetail(isDetail);
        String entityNum = parseObject.getString("entityNum");
        if (StringUtils.isNotEmpty(entityNum)) {
            dri.setEntityNum(entityNum);
        }
        // The boxed Long is null when the key is absent, which the check below uses to leave id
        // unset.
        Long id = parseObject.getLong("id");
        if (null != id) {
            dri.setId(id);
        }
        JSONObject nameMap = parseObject.getJSONObject("name");
        // Each value in the name object is cast to String, so a locale entry holding a number or
        // nested object throws ClassCastException.
        if (!CollectionUtils.isEmpty(nameMap)) {
            ILocaleString lsName = new LocaleString();
            for (Map.Entry<String, Object> entry : nameMap.entrySet()) {
                lsName.put(entry.getKey(), (String) entry.getValue());
            }
            dri.setName(lsName);
        }
        String number = parseObject.getString("number");
        if (StringUtils.isNotEmpty(number)) {
            dri.setNumber(number);
        }

        // Only one branch is read: a detail rule ignores any link lists in the JSON, and a
        // non-detail rule ignores any rule object.
        if (isDetail) {
            JSONObject ruleJsonObj = parseObject.getJSONObject("rule");
            if (null != ruleJsonObj) {
                // rule 字段
                FilterCondition fc = new FilterCondition();
                JSONArray filterRows = ruleJsonObj.getJSONArray("filterRow");
                // Every element of filterRow must be a JSON object, and rows keep their array
                // order.
                if (!CollectionUtils.isEmpty(filterRows)) {
                    List<SimpleFilterRow> sfrList = new ArrayList<SimpleFilterRow>();
                    for (Object filterRowObj : filterRows) {
                        JSONObject filterRowJsonObj = (JSONObject) filterRowObj;
                        String filterRowId = filterRowJsonObj.getString("id");
                        String leftBracket = filterRowJsonObj.getString("leftBracket");
                        String compareType = filterRowJsonObj.getString("compareType");
                        String compareTypeDesc = filterRowJsonObj.getString("compareTypeDesc");
                        String fieldName = filterRowJsonObj.getString("fieldName");
                        String rightBracket = filterRowJsonObj.getString("rightBracket");
                        String logic = filterRowJsonObj.getString("logic");
                        String entityNumber = filterRowJsonObj.getString("entityNumber");

                        // A row is added even when all its fields are empty, so the row count
                        // always matches the array length.
                        SimpleFilterRow sfr = new SimpleFilterRow();
                        if (StringUtils.isNotEmpty(filterRowId)) {
                            sfr.setId(filterRowId);
                        }
                        if (StringUtils.isNotEmpty(leftBracket)) {
                            sfr.setLeftBracket(leftBracket);
                        }
                        if (StringUtils.isNotEmpty(compareType)) {
                            sfr.setCompareType(compareType);
                        }
                        if (StringUtils.isNotEmpty(compareTypeDesc)) {
                            sfr.setCompareTypeDesc(compareTypeDesc);
                        }
                        if (StringUtils.isNotEmpty(fieldName)) {
                            sfr.setFieldName(fieldName);
                        }
                        if (StringUtils.isNotEmpty(rightBracket)) {
                            sfr.setRightBracket(rightBracket);
                        }
                        if (StringUtils.isNotEmpty(logic)) {
                            sfr.setLogic(logic);
                        }
                        if (StringUtils.isNotEmpty(entityNumber)) {
                            sfr.setEntityNumber(entityNumber);
                        }
                        JSONArray filterValues = filterRowJsonObj.getJSONArray("value");
                        // Each value entry must be a JSON object with optional id and value
                        // strings; a missing or empty array leaves the row without values.
                        if (!CollectionUtils.isEmpty(filterValues)) {
                            List<FilterValue> fvList = new ArrayList<FilterValue>();
                            for (Object filterValue : filterValues) {
                                JSONObject filterValueJsonObj = (JSONObject) filterValue;
                                String filterValueId = filterValueJsonObj.getString("id");
                                String filterValueStr = filterValueJsonObj.getString("value");
                                FilterValue fv = new FilterValue();
                                if (StringUtils.isNotEmpty(filterValueId)) {
                                    fv.setId(filterValueId);
                                }
                                if (StringUtils.isNotEmpty(filterValueStr)) {
                                    fv.setValue(filterValueStr);
                                }
                                fvList.add(fv);
                            }
                            sfr.setValue(fvList);
                        }
                        sfrList.add(sfr);
                    }
                    fc.setFilterRow(sfrList);
                }
                // The condition is set whenever a rule object exists, even if it holds no rows,
                // giving an empty FilterCondition.
                dri.setRule(fc);
            }
        } else {
            // 权限项关联方案集合
            JSONArray pidrJsonArr = parseObject.getJSONArray("permItemsDataRule");
            if (!CollectionUtils.isEmpty(pidrJsonArr)) {
                List<DataRuleInfo.PermItemsDataRule> pidrList = new ArrayList<>();
                for (Object pidrObj : pidrJsonArr) {
                    DataRuleInfo.PermItemsDataRule pidr = new DataRuleInfo.PermItemsDataRule();
                    JSONObject pidrJsonObj = (JSONObject) pidrObj;
                    String permItemId = pidrJsonObj.getString("permItemId");
                    // Unlike the top-level fields, permItemId is set even when null or empty.
                    pidr.setPermItemId(permItemId);
                    JSONObject dataRuleJsonObj = pidrJsonObj.getJSONObject("dataRule");
                    String dataRuleStr = dataRuleJsonObj.toString();
                    // This is a text match on the serialized nested rule. It fires only when
                    // toString produces exactly a quote, detail, quote, colon, false, with no space. A
                    // nested "detail" key anywhere inside also matches.
                    if (dataRuleStr.indexOf("\"detail\":false") != -1) {
                        // The error message is loaded through ResManager using this text, key and
                        // resource name.
                        throw new KDException(new ErrorCode("datarule_not_detail", ResManager.loadKDString(
                            "当前数据规则方案配置了非明细方案，可能数据有问题，请检查", "DataRuleInfoSerializeUtil_2",
                            "bos-permission-cache")));
                    }
                    // The nested rule is parsed by this same method, so deeper nesting recurses;
                    // for example {"detail":true,"rule":{...}} comes back as a detail rule with
                    // its filter rows, while a nested object with no detail key passes the check
                    // above yet still parses as non-detail.
                    DataRuleInfo pidrDataRule = DataRuleInfoSerializeUtil.fromJsonStr(dataRuleJsonObj.toString());
                    pidr.setDataRule(pidrDataRule);
                    pidrList.add(pidr);
                }
                dri.setPermItemsDataRule(pidrList);
            }
            // 基础资料关联方案集合
            JSONArray bdPropsDataRule = parseObject.getJSONArray("bdPropsDataRule");
            if (!CollectionUtils.isEmpty(bdPropsDataRule)) {
                List<DataRuleInfo.BdPropsDataRule> bpdrList = new ArrayList<>();
                for (Object bpdrObj : bdPropsDataRule) {
                    DataRuleInfo.BdPropsDataRule bpdr = new DataRuleInfo.BdPropsDataRule();
                    JSONObject bpdrJsonObj = (JSONObject) bpdrObj;
                    // propEntNum and propKey are copied as they are, null included.
                    String propEntNum = bpdrJsonObj.getString("propEntNum");
                    String propKey = bpdrJsonObj.getString("propKey");
                    bpdr.setPropEntNum(propEntNum);
                    bpdr.setPropKey(propKey);
                    JSONObject dataRuleJsonObj = bpdrJsonObj.getJSONObject("dataRule");
                    String dataRuleStr = dataRuleJsonObj.toString();
                    // Same text check as for permission items, with its own error code for
                    // base-data links.
                    if (dataRuleStr.indexOf("\"detail\":false") != -1) {
                        throw new KDException(new ErrorCode("basedata_datarule_not_detail", ResManager.loadKDString(
                            "基础资料属性的数据规则方案配置了非明细方案，可能数据有问题，请检查", "DataRuleInfoSerializeUtil_3",
                            "bos-permission-cache")));
                    }
                    DataRuleInfo bdprDataRule = DataRuleInfoSerializeUtil.fromJsonStr(dataRuleJsonObj.toString());
                    bpdr.setDataRule(bdprDataRule);
                    bpdrList.add(bpdr);
                }
                dri.setBdPropsDataRule(bpdrList);
            }

        }

        // Fields absent from the JSON keep the defaults of a new DataRuleInfo.
        return dri;

    }

}
