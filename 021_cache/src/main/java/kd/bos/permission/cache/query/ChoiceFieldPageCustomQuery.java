/*
 * Builds the list of selectable fields of an entity, each entry a map with a field key, a display
 * name and, in base-data mode, the referenced base entity id. parseProperty walks the entity's
 * dynamic properties depth first and recurses into entry and join properties; a shared deque holds
 * the path from the outermost property to the current one, and getPropertyName reads it to build
 * keys and names. Fields found only in the runtime form metadata are then appended. Outside entry
 * recursion the list is trimmed by the standard blacklist and by the key fields, then optionally
 * by a filter expression. Calls on one instance must not overlap, since the path and join state
 * are instance fields.
 */
package kd.bos.permission.cache.query;

import static kd.bos.permission.cache.query.ChooseFieldPageConst.ENTRY_FIELD_ENTNUM;
import static kd.bos.permission.cache.query.ChooseFieldPageConst.ENTRY_FIELD_ID;
import static kd.bos.permission.cache.query.ChooseFieldPageConst.ENTRY_FIELD_NAME;
import static kd.bos.permission.cache.query.ChooseFieldPageConst.PARAM_IFSHOWBASEDATAPROP;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.util.StringUtils;

/**
 * 字段自定义查询
 */
public class ChoiceFieldPageCustomQuery {
    /**
     * 日志
     */
    private static Log logger = LogFactory.getLog(ChoiceFieldPageCustomQuery.class);

    /**
     * 属性链
     */
    private BlockingDeque<IDataEntityProperty> propertyStack;

    /**
     * 特殊标志：查询实体类型
     */
    private static final String QUERY_ENTITYTYPE_FLAG = "isQueryEntityType";

    /**
     * 特殊标志：连接属性
     */
    private static final String JOINPROP_FLAG = "isJoinProp";

    /**
     * Put into the parameter map only while recursing into an entry property. Its presence changes
     * key prefixes for query entities and turns off the blacklist and key-field removal.
     */
    private static final String ENTITYPROP_FLAG = "isEntityProp";

    public ChoiceFieldPageCustomQuery() {
        super();
        // Properties are offered at the tail, and this deque iterates from head to tail, so
        // getPropertyName reads the path outermost first.
        this.propertyStack = new LinkedBlockingDeque<IDataEntityProperty>();
    }

    public List<Map<String, String>> executeQuery(String entityNum) {
        // The argument is a form number. It is mapped through the form config to its entity type
        // id before the entity type is loaded.
        entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);

        // Passes no selection list, parameter map or filter, so every field that passes the skip
        // rules is returned and no filter expression runs.
        return this.parseProperty(mainEntityType);// 获取字段信息(字段ID，字段名)

    }

    /**
     * False only while recursing into a join property. During that time, join name and number hold
     * the join entity's values and keys get the entity number as a prefix; all three are reset
     * afterwards.
     */
    boolean isMainEntity = true;
    private String joinEntityName = "";
    private String joinEntityNum = "";


    /**
     * Looks up the metadata id for a number. parseProperty treats an empty id as "no form
     * metadata" and returns early, which skips the blacklist, key-field and filter steps.
     */
    private String getIdByNumber(String number, MetaCategory metaCategory){
        MetadataReader reader = new MetadataReader();
        return reader.loadIdByNumber(number, metaCategory);
    }

    /**
     * 递归获取实体下所有字段，包含关联字段下的字段和子类型下的字段信息
     */
    @SuppressWarnings("squid:MethodCyclomaticComplexity")
    public List<Map<String, String>> parseProperty(IDataEntityType entityType, List<String> allReadySelectedProperty, Map<String, Object> formViewCustomParam, String filter) {
        boolean isSingleOrg = PermCommonUtil.isSingleOrg();
        // A missing map is replaced by a new one, which is then passed to the recursive calls, so
        // flags set here reach nested entries and joins.
        if (formViewCustomParam == null) {
            formViewCustomParam = new HashMap<String, Object>(16);
        }
        if (entityType == null) {
            return Collections.emptyList();
        }
        // This flag is never removed, so it stays in the caller's map for every later property,
        // every recursion and any later use by the caller.
        if (entityType instanceof QueryEntityType) {
            formViewCustomParam.put(QUERY_ENTITYTYPE_FLAG, "true");
        }

        DataEntityPropertyCollection propertyCollection = entityType.getProperties();
        if (propertyCollection == null || propertyCollection.isEmpty()) {
            return Collections.emptyList();
        }
        List<Map<String, String>> result = new ArrayList<Map<String, String>>(propertyCollection.size());
        List<String> propertyfielddKeys = new ArrayList<String>(20);
        String entityNum = entityType.getName();
        Iterator<IDataEntityProperty> propertyIterator = propertyCollection.iterator();
        IDataEntityProperty property;
        while (propertyIterator.hasNext()) {
            property = propertyIterator.next();
            // Each push is matched by exactly one pollLast, either on a continue path or at the
            // end of the loop. That keeps the deque equal to the path from the outermost property
            // to the current one.
            propertyStack.offerLast(property);
            if (this.shouldSkip(property, formViewCustomParam) ) {
                propertyStack.pollLast();
                continue;
            }
            // The name is recorded before the org and display-name checks. A property dropped by
            // those checks still stops a field with the same key from being added from the form
            // metadata later.
            propertyfielddKeys.add(property.getName());
            // In single-org mode, only org properties whose org function equals "01" (case
            // ignored) are listed.
            if(isSingleOrg && property instanceof OrgProp){
                String orgFunc = ((OrgProp) property).getOrgFunc();
                if(!"01".equalsIgnoreCase(orgFunc)){
                    propertyStack.pollLast();
                    continue;
                }

            }

            if (property instanceof EntryProp) {
                // 递归获取明细字段下所有字段
                EntryProp entryProp = (EntryProp) property;
                EntryType entryType = (EntryType)entryProp.getItemType();
                // The flag is set around the recursive call and removed afterwards unless an outer
                // entry set it, so siblings later in the loop are unaffected.
                Object prevEntityFlag = formViewCustomParam.put(ENTITYPROP_FLAG, "true");
                // Passes a null filter, so the filter expression is applied only in the outermost
                // call. Entry fields are appended right after the fields listed before the entry.
                List<Map<String, String>> subResult = this.parseProperty(entryType, allReadySelectedProperty, formViewCustomParam, null);
                result.addAll(subResult);
                if (prevEntityFlag == null) {
                    formViewCustomParam.remove(ENTITYPROP_FLAG, "true");
                }
            } else if (property instanceof JoinProperty) {
                JoinProperty joinProp = (JoinProperty) property;
                IDataEntityType joinEntityType = joinProp.getComplexType();
                joinEntityNum = joinEntityType.getName();
                joinEntityName = joinEntityType.getDisplayName().toString();
                // The join flag and the join fields are cleared right after the recursion, without
                // restoring a previous value.
                formViewCustomParam.put(JOINPROP_FLAG, "true");
                isMainEntity = false;
                List<Map<String, String>> subResult = this.parseProperty(joinEntityType, allReadySelectedProperty, formViewCustomParam, null);
                result.addAll(subResult);
                joinEntityName = "";
                joinEntityNum = "";
                isMainEntity = true;
                formViewCustomParam.remove(JOINPROP_FLAG, "true");
            } else {
                Map<String, String> properties = new HashMap<>(2);
                boolean isJoinProp = formViewCustomParam.get(JOINPROP_FLAG) != null;
                // The key is the last dotted segment of the path, and the name joins the display
                // names with '.'. For example, the path [entry, qty] gives key "qty" and a name
                // like "Entry.Qty".
                String key = this.getPropertyName(false, true, isJoinProp);
                String name = this.getPropertyName(true, true, isJoinProp);
                // Only a one-element path with no display name produces an empty name. Deeper
                // paths always contain a '.' and pass this check.
                if (StringUtils.isEmpty(name)) {
                    propertyStack.pollLast();
                    continue;
                }
                // When a selection list is given, a field survives only if "key||name" is in it,
                // for example "qty||Entry.Qty". This check uses the key before any prefix is
                // added.
                if (allReadySelectedProperty != null && !allReadySelectedProperty.isEmpty()) {
                    if (!allReadySelectedProperty.contains(key + "||" + name)) {
                        propertyStack.pollLast();
                        continue;
                    }
                }

                // Key prefixing: in a join, a query entity inside an entry gives "j.e.k" (join
                // number, entity number, key); otherwise a join gives "e.k". On the main entity,
                // only the query-entity-plus-entry case gives "e.k".
                if(!isMainEntity){
                    if(formViewCustomParam.get(QUERY_ENTITYTYPE_FLAG)!=null&&formViewCustomParam.get(ENTITYPROP_FLAG)!=null){
                        key = joinEntityNum+'.'+entityNum+"."+key;
                    } else{
                        key = entityNum +"."+ key;
                    }

                }else if(formViewCustomParam.get(QUERY_ENTITYTYPE_FLAG)!=null&&formViewCustomParam.get(ENTITYPROP_FLAG)!=null){
                    key = entityNum+"."+key;
                }

                properties.put(ENTRY_FIELD_ID, key);
                properties.put(ENTRY_FIELD_NAME, name);
                // In base-data mode, shouldSkip keeps only base-data and entry properties, and
                // entry properties take the branch above, so this cast always sees a BasedataProp.
                if (this.ifShowBaseDataProp(formViewCustomParam)) {
                    properties.put(ENTRY_FIELD_ENTNUM, ((BasedataProp) property).getBaseEntityId());
                }
                result.add(properties);
            }
            propertyStack.pollLast();
        }
        // An empty result returns at once, skipping the metadata, blacklist, key-field and filter
        // steps.
        if (result.isEmpty()) {
            return result;
        }
        // Collected after prefixing, so the metadata keys below are compared against the keys
        // exactly as they will be returned.
        List<String> fielddKeys = new ArrayList<String>(result.size());
        for (Map<String, String> map : result) {
            fielddKeys.add(map.get(ENTRY_FIELD_ID));
        }
        // Only non-query entities are enriched from the runtime metadata, and only when base-data
        // mode is off.
        if(formViewCustomParam.get(QUERY_ENTITYTYPE_FLAG)==null){

            String metadataId = this.getIdByNumber(entityNum, MetaCategory.Form);
            if(StringUtils.isEmpty(metadataId)){
                return result;
            }
            // The id comes from the form category, and the entity metadata is then read under that
            // same id.
            EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(metadataId, MetaCategory.Entity);
            if (entityMetadata == null || entityMetadata.getItems() == null) {
                return result;
            }
            if (!this.ifShowBaseDataProp(formViewCustomParam)) {
                List<EntityItem<?>> items = entityMetadata.getItems();
                // Items that are not Field are skipped. A field already listed, either by its
                // returned key or by its property name, is not added a second time.
                for (EntityItem<?> entityField : items) {
                    Map<String, String> properties = new HashMap<>(2);
                    if (!(entityField instanceof Field)) {
                        continue;
                    }
                    String key = entityField.getKey();
                    String name = entityField.getName().toString();
                    if(fielddKeys.contains(key)||propertyfielddKeys.contains(key)){
                        continue;
                    }
                    if (allReadySelectedProperty != null && !allReadySelectedProperty.isEmpty()) {
                        if (!allReadySelectedProperty.contains(key + "||" + name)) {
                            continue;
                        }
                    }
                    properties.put(ENTRY_FIELD_ID, key);
                    properties.put(ENTRY_FIELD_NAME, name);
                    result.add(properties);
                    // A base-data property field also adds a second entry keyed as the referenced
                    // field's key, '.', then its display prop, reusing this field's name. For
                    // example, "material" and "number" give "material.number". Only this derived
                    // key is added to fielddKeys.
                    if (entityField instanceof BasedataPropField) {
                        properties = new HashMap<>(2);
                        BasedataPropField basedataPropField = (BasedataPropField) entityField;
                        String refBaseFieldId = basedataPropField.getRefBaseFieldId();
                        BasedataField basedataField = (BasedataField) entityMetadata.getFieldById(refBaseFieldId);
                        key = basedataField.getKey() + '.' + basedataPropField.getRefDisplayProp();
                        if(fielddKeys.contains(key)||propertyfielddKeys.contains(key)){
                            continue;
                        }
                        if (allReadySelectedProperty != null && !allReadySelectedProperty.isEmpty()) {
                            if (!allReadySelectedProperty.contains(key + "||" + name)) {
                                continue;
                            }
                        }
                        properties.put(ENTRY_FIELD_ID, key);
                        properties.put(ENTRY_FIELD_NAME, name);
                        result.add(properties);
                        fielddKeys.add(key);
                    }
                }
            }
        }
        if (formViewCustomParam.get(ENTITYPROP_FLAG) == null) {
            // 顶级视图加载全部，分录和子视图不处理
            filterPropByStdBlackList(entityNum, result);
        }
        // Outside entry recursion the entity type is cast to MainEntityType. Any entry whose field
        // id ("field_id" is ENTRY_FIELD_ID) is a key field of the entity is removed.
        if (formViewCustomParam.get(ENTITYPROP_FLAG) == null) {
            MainEntityType mainEntityType = (MainEntityType) entityType;
            Map<String, String> keyFieldMap = EntityTypeUtil.getKeyFields(mainEntityType);
            if (!CollectionUtils.isEmpty(keyFieldMap)) {
                Iterator<Map<String, String>> it = result.iterator();
                while (it.hasNext()){
                    Map<String,String> data = it.next();
                    if (keyFieldMap.containsKey(data.get("field_id"))) {
                        it.remove();
                    }
                }
            }
        }
        // A null filter or "1=1" means no filtering. Otherwise rows are copied into an in-memory
        // DataSet with the columns fieldid, fieldnumber (which holds the display name) and
        // fieldEntNum, so the filter expression must use these column names.
        if(filter!=null&&!"1=1".equals(filter)){
            Algo algo = Algo.create("ChoiceFieldPageCustomQuery");
            List<kd.bos.algo.Field> permFields = new ArrayList<>(2);
            permFields.add(new kd.bos.algo.Field("fieldid", DataType.StringType));
            permFields.add(new kd.bos.algo.Field("fieldnumber", DataType.StringType));
            permFields.add(new kd.bos.algo.Field("fieldEntNum", DataType.StringType));
            RowMeta rowMeta = new RowMeta(permFields.toArray(new kd.bos.algo.Field[0]));
            DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
            for(Map<String, String> map : result){
                builder.append(new Object[] {map.get(ENTRY_FIELD_ID),map.get(ENTRY_FIELD_NAME), map.get(ENTRY_FIELD_ENTNUM)});
            }
            DataSet dataset = builder.build();
            dataset = dataset.filter(filter);
            // The result is rebuilt from the surviving rows in dataset order. Each rebuilt map
            // carries field_entityNum, which is null when base-data mode is off.
            result.clear();
            for(Row row : dataset)
            {
                String fieldId = row.getString("fieldid");
                String fieldNum = row.getString("fieldnumber");
                String fieldEntNum = row.getString("fieldEntNum");
                Map<String, String> map = new HashMap<>(2);
                map.put(ENTRY_FIELD_ID,fieldId);
                map.put(ENTRY_FIELD_NAME,fieldNum);
                map.put(ENTRY_FIELD_ENTNUM, fieldEntNum);
                result.add(map);
            }

        }
        return result;
    }

    /**
     * 建模配置的黑名单字段不能授权/取消授权
     */
    private void filterPropByStdBlackList(String entityNum, List<Map<String, String>> fieldInfos) {
        // The blacklist is loaded per entity number and matched by exact field id, so an entry is
        // removed only when its returned key, prefix included, is in the list.
        List<String> fieldKeysFromStdBlackList = PermCommonUtil.getFieldKeysFromStdBlackList(entityNum);
        Iterator<Map<String, String>> iter = fieldInfos.iterator();
        while (iter.hasNext()) {
            Map<String, String> fieldInfo = iter.next();
            String fieldKey = fieldInfo.get(ENTRY_FIELD_ID);
            if (fieldKeysFromStdBlackList.contains(fieldKey)) {
                iter.remove();
            }
        }
    }

    public List<Map<String, String>> parseProperty(IDataEntityType entityType, List<String> allReadySelectedProperty) {
        return this.parseProperty(entityType, allReadySelectedProperty, null, null);
    }

    public List<Map<String, String>> parseProperty(IDataEntityType entityType) {
        return this.parseProperty(entityType, null);
    }

    /**
     * Only the exact string "true" turns base-data mode on. A missing map, a missing key or any
     * other value leaves it off.
     */
    private boolean ifShowBaseDataProp(Map<String, Object> formViewCustomParam) {
        boolean result = false;
        if (formViewCustomParam != null && "true".equals((String) formViewCustomParam.get(PARAM_IFSHOWBASEDATAPROP))) {
            result = true;
        }
        return result;
    }

    /**
     * Checks run in order: non-dynamic and primary-key properties, then the names "seq" and
     * "treeentryentity", then, in base-data mode, anything that is neither base data nor an entry.
     * Entries are kept so that their base-data fields can still be reached.
     */
    private boolean shouldSkip(IDataEntityProperty property, Map<String, Object> formViewCustomParam) {
        boolean result = !DynamicProperty.class.isInstance(property) || PKFieldProp.class.isInstance(property);
        if (result) {
            return true;
        }
        result = "seq".equals(property.getName()) || "treeentryentity".equals(property.getName());
        if (result) {
            return true;
        }
        result = this.ifShowBaseDataProp(formViewCustomParam) && !(property instanceof BasedataProp) && !(property instanceof EntryProp);
        if (result) {
            return true;
        }
        return false;
    }

    /**
     * 获取属性名称,
     * @param displayName : get display name, true : display name, false : simple id
     * @param getSimpleId : true : 不获取分录,分录属性，false : 全路径，包含分录
     */
    private String getPropertyName(boolean displayName, boolean getSimpleId, boolean isJoinProp) {
        Iterator<IDataEntityProperty> propertyIterator = propertyStack.iterator();
        StringBuilder propertyNameBuffer = new StringBuilder();
        String strPropertyName = null, propertyName = null;
        DynamicProperty property;
        int index = 0;
        LocaleString propertyLocaleDisplayName = null;
        while (propertyIterator.hasNext()) {
            // The cast holds because skipped non-dynamic properties are popped before any call to
            // this method.
            property = (DynamicProperty)propertyIterator.next();
            if (displayName) {
                // 获取属性的显示名称
                propertyLocaleDisplayName = property.getDisplayName();
                if (null == propertyLocaleDisplayName) {
                    // In a join, a first path element with no display name is shown as the join
                    // entity's name.
                    if (isJoinProp && index == 0) {
                        propertyName = this.joinEntityName;
                    } else {
                        propertyName = "";
                    }
                } else {
                    propertyName = propertyLocaleDisplayName.toString();
                }
            } else {
                propertyName = property.getName();// 获取属性字段名称标识
            }
            propertyNameBuffer.append(propertyName);
            // 以父请求字段命名规范，使用点分隔符
            if (propertyIterator.hasNext()) {
                propertyNameBuffer.append('.');
            }
            index++;
        }
        strPropertyName = propertyNameBuffer.toString();
        // With a simple id requested, only the text after the last '.' is kept. For example,
        // "entry.qty" becomes "qty".
        if (!displayName && getSimpleId) {
            int lastIndex = strPropertyName.lastIndexOf('.');
            if (lastIndex != -1) {
                strPropertyName = strPropertyName.substring(lastIndex + 1, strPropertyName.length());
            }
        }
        return strPropertyName;
    }

}
