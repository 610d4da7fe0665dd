/*
 * Looks up display names for entity fields and entities, in the shape the permission cache needs.
 * getAllFields reads entity metadata into a two-key map: "allFields" for the entity's own fields
 * and "subEntFieldsInfo" for fields of joined entities. getFiledName resolves a field key against
 * that map. getEntityFieldName keeps one such map per entity in a map that the caller supplies and
 * reuses. The MultiEnt pair does the same job with a flat field-id to field-name map from
 * ChoiceFieldPageCustomQuery. The two entity-name methods query the meta database and choose each
 * entity's name by language fallback.
 */
package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.query.ChoiceFieldPageCustomQuery;
import kd.bos.util.StringUtils;

/**
 * <p>表单数据处理类</p>
 */
public class FormHelper {

    private static Log log = LogFactory.getLog(FormHelper.class);

    /**
     * 获取所有字段信息
     *
     * @param entityIdentity 主实体编码
     * @return java.util.Map<java.lang.String, java.lang.Object>
     */
    public static Map<String, Object> getAllFields(String entityIdentity) {
        // The result holds exactly two keys, "allFields" and "subEntFieldsInfo", and getFiledName
        // reads both.
        try {
            Map<String, Object> resultMap = new HashMap<>(2);

            MainEntityType met = EntityMetadataCache.getDataEntityType(entityIdentity);

            // 获取当前实体所有字段信息
            Map<String, IDataEntityProperty> allFields = met.getAllFields();

            // 同时获取关联实体所有字段信息
            Map<String, Map<String, IDataEntityProperty>> subEntFieldsInfo = new HashMap<>();

            // Only a QueryEntityType has joined entities. For any other type, subEntFieldsInfo
            // stays an empty map, but its key is still written into the result.
            if (met instanceof QueryEntityType) {
                QueryEntityType qet = (QueryEntityType) met;

                List<MainEntityType> subEntTypeList = qet.getAllJoinEntityType();

                // Join fields are grouped under the joined entity's name. The prefix of a dotted
                // key such as "basedatafield.number" must equal that name to resolve.
                for (MainEntityType subMet : subEntTypeList) {
                    String subEntNum = subMet.getName();
                    Map<String, IDataEntityProperty> allSubEntFields = subMet.getAllFields();

                    subEntFieldsInfo.put(subEntNum, allSubEntFields);
                }
            }

            // An empty map here tells callers, getEntityFieldName among them, that the entity has
            // no usable field info.
            if (CollectionUtils.isEmpty(allFields) && CollectionUtils.isEmpty(subEntFieldsInfo)) {
                return new HashMap<>(1);
            } else {
                resultMap.put("allFields", allFields);
                resultMap.put("subEntFieldsInfo", subEntFieldsInfo);
            }

            return resultMap;
        } catch (Exception e) {
            // Any failure is logged with the entity id and turned into an empty map, including a
            // failed metadata lookup. Callers never see the exception.
            log.error("FormHelper.getAllFields error, entityIdentity:{}", entityIdentity, e);
            return new HashMap<>(1);
        }
    }

    /**
     * 获取关联实体字段的名称 比如 basedatafield.number
     *
     * @param propKey       字段id
     * @param allFieldsMap  该实体 allFields 所有字段， 格式 map
     *                      key:字段id
     *                      value: 字段 IDataEntityProperty
     * @return java.lang.String
     */
    public static String getFiledName(String propKey, Map<String, Object> allFieldsMap) {
        // These casts rely on the map having been built by getAllFields.
        Map<String, IDataEntityProperty> allFields = (Map<String, IDataEntityProperty>)allFieldsMap.get("allFields");

        Map<String, Map<String, IDataEntityProperty>> subEntFieldsInfo = (Map<String, Map<String, IDataEntityProperty>>) allFieldsMap.get("subEntFieldsInfo");

        String bdPropName = "";

        // A direct key match wins first, so a plain field id never goes through the dotted-path
        // lookup.
        IDataEntityProperty idep = allFields.get(propKey);
        if (idep != null) {
            bdPropName = idep.getDisplayName().getLocaleValue();
            return bdPropName;
        }

        // For "basedatafield.number", propKeys is ["basedatafield", "number"]. Only the first two
        // segments are used, so "a.b.c" is looked up as "a" then "b".
        String[] propKeys = propKey.split("\\.");

        // A key without a dot that also missed the direct lookup resolves to the empty string.
        if (propKeys == null || propKeys.length < 2) {
            return bdPropName;
        } else {
            // propKeys[0] -> basedatafield
            // propKeys[1] -> number
            Map<String, IDataEntityProperty> subEntFieldInfo = subEntFieldsInfo.get(propKeys[0]);
            if (subEntFieldInfo == null) {
                return bdPropName;
            }

            IDataEntityProperty subFieldIdep = subEntFieldInfo.get(propKeys[1]);
            if (subFieldIdep == null) {
                return bdPropName;
            }

            // Both levels matched, so the joined field's localised display name is returned.
            return subFieldIdep.getDisplayName().getLocaleValue();
        }
    }

    /**
     * 获取实体的字段名称
     *
     * @param hasLoadMap     该实体的所有字段信息，为了提升效率，所有这里做个缓存
     *                       key：实体id
     *                       value：该实体的所有字段信息
     * @param entityIdentity 实体id
     * @param fieldName      需要获取展示的字段
     * @return java.lang.String
     */
    public static String getEntityFieldName(Map<String, Map<String, Object>> hasLoadMap, String entityIdentity, String fieldName) {

        Map<String, Object> allFieldsMap = hasLoadMap.get(entityIdentity);

        // An absent or empty cached entry counts as not loaded. An entity whose lookup produced an
        // empty map is therefore loaded again on every call.
        if (CollectionUtils.isEmpty(allFieldsMap)) {

            allFieldsMap = getAllFields(entityIdentity);

            hasLoadMap.put(entityIdentity, allFieldsMap);
        }

        // The entity has no field info or failed to load, so the name is the empty string.
        if (CollectionUtils.isEmpty(allFieldsMap)) {
            return "";
        }

        return getFiledName(fieldName, allFieldsMap);
    }

    /**
     * 获取所有主实体缓存名称信息
     *
     * @param langStr 语言
     * @return java.util.Map<java.lang.String, java.lang.String>
     */
    public static Map<String, String> getAllEntityNameMap(String langStr) {
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fid, a.fname, a.flocaleid ");
        sb.append(" from t_meta_mainentityinfo b ");
        sb.append(" inner join t_meta_mainentityinfo_l a on a.fid  = b.fid ");

        // zh_CN 时只查询该语言，否则同时查询 zh_CN 和 langStr 语言内容
        if ("zh_CN".equals(langStr)) {
            sb.append(" where a.flocaleid = ?");
        } else {
            sb.append(" where a.flocaleid in('zh_CN', ?)");
        }
        // Both SQL variants have exactly one placeholder, and langStr fills it.
        Object[] params = new Object[]{langStr};

        final List<Object[]> list = new ArrayList<>(8);

        // Each row is kept as [fid, locale id, name] so that the per-language maps below can be
        // built from the same list.
        DB.query(DBRoute.meta, sb.toString(), params, new ResultSetHandler<Void>() {

            @Override
            public Void handle(ResultSet rs) throws Exception {
                Object[] objArr = null;
                while (rs.next()) {
                    String fid = rs.getString("fid");
                    String flocaleid = rs.getString("flocaleid");
                    String fname = rs.getString("fname");

                    objArr = new Object[3];
                    objArr[0] = fid;
                    objArr[1] = flocaleid;// 语言
                    objArr[2] = fname;
                    list.add(objArr);
                }
                return null;
            }

        });

        // zhCNMap holds the zh_CN names and langMap the names in langStr, both keyed by entity
        // fid. When langStr is "zh_CN", the two maps hold the same rows.
        Map<String, String> zhCNMap = list.stream().filter(x -> "zh_CN".equals(x[1])).collect(Collectors.toMap(x -> (String) x[0], x -> (String) x[2]));

        Map<String, String> langMap = list.stream().filter(x -> langStr.equals(x[1])).collect(Collectors.toMap(x -> (String) x[0], x -> (String) x[2]));

        Map<String, String> map = new HashMap<>(list.size());
        // Each fid gets one name: the langStr name if it is non-empty, else the zh_CN name, else
        // "noName". For example, with langStr "en_US" and rows (f1, en_US, "") and (f1, zh_CN,
        // "N"), f1 maps to "N". An fid seen again is skipped once it has a non-empty value.
        for (Object[] obj : list) {
            String fid = (String) obj[0];

            String str = map.get(fid);
            if (StringUtils.isEmpty(str)) {

                String langName = langMap.get(fid);

                if (StringUtils.isNotEmpty(langName)) {
                    map.put(fid, langName);
                } else {
                    String zhName = zhCNMap.get(fid);

                    if (StringUtils.isNotEmpty(zhName)) {
                        map.put(fid, zhName);
                    } else {
                        map.put(fid, "noName");
                    }
                }
            }
        }

        return map;
    }

    /**
     * 获取主实体缓存名称信息
     *
     * @param entityNumList 实体主编码
     * @param langStr       语言
     * @return java.util.Map<java.lang.String, java.lang.String>
     */
    public static Map<String, String> getEntityNameMap(List<String> entityNumList, String langStr) {
        // An empty or null list of entity numbers falls back to loading the names of all main
        // entities.
        if (CollectionUtils.isEmpty(entityNumList)) {
            return getAllEntityNameMap(langStr);
        }

        // 实体编码以参数占位符方式传入
        String entityNumPlaceholders = String.join(",", Collections.nCopies(entityNumList.size(), "?"));

        StringBuilder sb = new StringBuilder();
        sb.append("select a.fid, a.fname, a.flocaleid ");
        sb.append(" from t_meta_formdesign c ");
        sb.append(" inner join t_meta_mainentityinfo b on c.fentityid  = b.fdentityid ");
        sb.append(" inner join t_meta_mainentityinfo_l a on a.fid  = b.fid ");

        // Entities are matched through the form design number (c.fnumber), not the main-entity id.
        sb.append(" where c.fnumber in (").append(entityNumPlaceholders).append(")");

        sb.append(" and a.flocaleid in('zh_CN', ?)");

        // The parameter order must follow the placeholders: the entity numbers first, then langStr
        // for the locale clause.
        List<Object> params = new ArrayList<>(entityNumList);
        params.add(langStr);

        int size = entityNumList.size();

        List<Object[]> list = new ArrayList<>(size);

        DB.query(DBRoute.meta, sb.toString(), params.toArray(), new ResultSetHandler<Void>() {

            @Override
            public Void handle(ResultSet rs) throws Exception {
                Object[] objArr = null;
                while (rs.next()) {
                    String fid = rs.getString("fid");
                    String flocaleid = rs.getString("flocaleid");
                    String fname = rs.getString("fname");

                    objArr = new Object[3];
                    objArr[0] = fid;
                    objArr[1] = flocaleid;// 语言
                    objArr[2] = fname;
                    list.add(objArr);
                }
                return null;
            }

        });


        // From here on the language fallback is the same as in getAllEntityNameMap: a non-empty
        // langStr name, then the zh_CN name, then "noName".
        Map<String, String> zhCNMap = list.stream().filter(x -> "zh_CN".equals(x[1])).collect(Collectors.toMap(x -> (String) x[0], x -> (String) x[2]));

        Map<String, String> langMap = list.stream().filter(x -> langStr.equals(x[1])).collect(Collectors.toMap(x -> (String) x[0], x -> (String) x[2]));

        Map<String, String> map = new HashMap<>(list.size());
        for (Object[] obj : list) {
            String fid = (String) obj[0];

            String str = map.get(fid);
            if (StringUtils.isEmpty(str)) {

                String langName = langMap.get(fid);

                if (StringUtils.isNotEmpty(langName)) {
                    map.put(fid, langName);
                } else {
                    String zhName = zhCNMap.get(fid);

                    if (StringUtils.isNotEmpty(zhName)) {
                        map.put(fid, zhName);
                    } else {
                        map.put(fid, "noName");
                    }
                }
            }
        }

        return map;
    }

    /**
     * 获取所有字段信息
     *
     * @param entityIdentity 主实体编码
     * @return java.util.Map<java.lang.String, java.lang.Object>
     */
    public static Map<String, Object> getAllFieldsMultiEnt(String entityIdentity) {

        // A metadata failure is caught on its own and logged without the entity id. It yields the
        // same empty map as a parsing failure.
        MainEntityType met;
        try {
            met = EntityMetadataCache.getDataEntityType(entityIdentity);
        } catch (Exception e) {
            log.error("FormHelper.getEntityFieldNameMultiEnt error, meta info maybe exception");
            return new HashMap<>(1);
        }

        try {
            // Each parsed entry supplies its "field_id" as the key and its "field_name" as the
            // value of a flat map. There is no split into own and joined fields here.
            List<Map<String, String>> fieldInfoList = new ChoiceFieldPageCustomQuery().parseProperty(met);

            Map<String, Object> resultMap = new HashMap<>(fieldInfoList.size());
            for (Map<String, String> map : fieldInfoList) {
                resultMap.put(map.get("field_id"), map.get("field_name"));
            }

            return resultMap;

        } catch (Exception e) {
            log.error("FormHelper.getAllFieldsMultiEnt error, entityIdentity:{}", entityIdentity, e);
            return new HashMap<>(1);
        }
    }

    /**
     * 获取关联实体字段的名称 比如 basedatafield.number
     *
     * @param hasLoadMap     该实体的所有字段信息，为了提升效率，所有这里做个缓存
     *                       key：实体id
     *                       value：该实体的所有字段信息
     * @param entityIdentity 实体id
     * @param fieldId        需要获取展示的字段id
     * @return java.lang.String
     */
    public static String getEntityFieldNameMultiEnt(Map<String, Map<String, Object>> hasLoadMap, String entityIdentity, String fieldId) {

        Map<String, Object> allFieldsMap = hasLoadMap.get(entityIdentity);

        // This uses the same caching rule as getEntityFieldName: an empty cached entry triggers a
        // reload.
        if (CollectionUtils.isEmpty(allFieldsMap)) {

            allFieldsMap = getAllFieldsMultiEnt(entityIdentity);

            hasLoadMap.put(entityIdentity, allFieldsMap);
        }

        return String.valueOf(allFieldsMap.get(fieldId));
    }
}
