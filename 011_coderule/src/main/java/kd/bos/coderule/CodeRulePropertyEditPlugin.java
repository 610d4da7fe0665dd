/*
 * A dialog that chooses one property and value as a code rule's applicable condition. initialize
 * loads all properties and values for the business object in "dtval" in one query. It fills the
 * property list and keeps a property-to-values map in the page cache as JSON, from which the value
 * list is rebuilt whenever a property is chosen. Saving with both fields set checks for duplicate
 * rules, replaces the condition row and saves a new one. Leaving a field empty removes the
 * condition after a duplicate check. Either path closes the dialog and clears the entity's cached
 * code rules.
 */
package kd.bos.coderule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.service.cache.CodeRuleCacheMrg;
import kd.bos.coderule.util.CodeRuleUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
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
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 编码规则按照实体内置属性编辑插件
 *
 */
public class CodeRulePropertyEditPlugin extends AbstractFormPlugin{

    /**
     * Entity names; only the condition entity is used by the shown code.
     */
    private static final String codeRuleAppCondPro = "bos_coderuleappcondpro";
    private static final String codeRuleAppCondProValue = "bos_crappcondprovalue";
    private static final String codeRuleAppCondition = "bos_coderuleappcondition";
    /**
     * Page-cache key of the JSON map from property id to a map of value id to name.
     */
    private static final String proValCacheName = "proVal";

    public static final String PROPERTY = "property";

    public static final String PROPERTYVALUE = "propertyvalue";

    public static final String ENTRYID = "entryid";

    @Override
    public void initialize() {
        /**
         * 按钮注册
         */
        addClickListeners("save");
        // initProperty runs on every initialize, so the query and the cache write run again each
        // time the plugin is set up.
        initProperty();
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        IDataModel model = getModel();

        String codeRuleId = (String) getView().getFormShowParameter().getCustomParam("coderuleid");

        String dtName = (String) getView().getFormShowParameter().getCustomParam("dtname");

        model.setValue("dtname", dtName);

        model.setValue("id", codeRuleId);

        // An empty id skips loading the stored condition.
        if(!"".equals(codeRuleId)) {
            //根据codeRuleId 查询
            QFilter [] qf = new QFilter[1];
            qf[0] = new QFilter("id","=",codeRuleId);

            // The query joins the rule with its condition entries and returns one row for each
            // entry.
            DynamicObjectCollection col = QueryServiceHelper.query(this.getClass().getName(), "bos_coderule",
                    "id, conditionentry.id entryid, conditionentry.property property, conditionentry.propertyvalue propertyvalue", qf, null);
            if(col == null || col.size() == 0)
            {
                return;
            }
            // Rows with a blank property are skipped, and when several rows remain the last one's
            // values are the ones left in the model.
            for (DynamicObject obj : col) {
                model.setValue("id", codeRuleId);
                Object property = obj.get("property");
                if (property == null || StringUtils.isBlank(property.toString())) {
                    continue;
                }

                model.setValue("property", property);

                // The value list must be filled for this property before the value is set, so the
                // stored value is among the options.
                initPropertyVal((String) property);

                model.setValue(PROPERTYVALUE,obj.get("propertyvalue"));
                model.setValue(ENTRYID,obj.get("entryid"));
            }
        }
    }

    @Override
    public void click(EventObject evt) {

        IDataModel model = getModel();
        Button btn = (Button)evt.getSource();
        if ("save".equalsIgnoreCase(btn.getKey())) {
            // Both fields set means the condition is saved; otherwise the rule's condition is
            // removed.
            if(model.getValue("property") != null
                    && StringUtils.isNotBlank(model.getValue("property"))

                    && model.getValue("propertyvalue") != null
                    && StringUtils.isNotBlank(model.getValue("propertyvalue"))) {
                String codeRuleId = String.valueOf(getModel().getValue("id"));

                //数据检查
                if (dataValidate(codeRuleId)) {
                    return;
                }
                DynamicObjectType dt = EntityMetadataCache.getDataEntityType(codeRuleAppCondition);
                DynamicObject dynaObj = new DynamicObject(dt);
                dynaObj.set(PROPERTY, model.getValue(PROPERTY));
                dynaObj.set(PROPERTYVALUE, model.getValue(PROPERTYVALUE));
                dynaObj.set("id", model.getValue("id"));
                // The condition is saved as a single row with sequence 1.
                dynaObj.set("seq", 1);

                // When an entry id value is present, the rule's stored condition rows are deleted
                // first, so the saved row replaces them.
                if (StringUtils.isNotBlank(String.valueOf(getModel().getValue(ENTRYID)))) {
                    deleteEntry(codeRuleId);
                }

                DynamicObject[] dataEntities = new DynamicObject[] {dynaObj};
                SaveServiceHelper.save(dataEntities);

            } else {
                // Removing the condition is checked too: the rule with no condition must not
                // duplicate another rule of the same business object. A clash shows a timed tip
                // and leaves the data unchanged.
                Object codeRuleId = model.getValue("id");
                if (codeRuleId != null) {
                    String strCodeRuleId = codeRuleId.toString();

                    //数据检查
                    String bizObjectId = CodeRuleUtils.queryBizObjectById(strCodeRuleId);
                    String str = CodeRuleUtils.isDuplicateCodeRule(bizObjectId, strCodeRuleId, null, new HashMap<>());
                    if (!StringUtils.isBlank(str)) {
                        this.getView().showTipNotification(str, Integer.valueOf(2000));
                        return;
                    }
                    deleteEntry(strCodeRuleId);
                }

            }
            // Clearing the entity code-rule cache for the "dtval" entity makes later reads load
            // the changed condition.
            this.getView().close();
            String type = CodeRuleCacheMrg.getType4EntityCodeRules();
            String entityId = (String) this.getView().getFormShowParameter().getCustomParam("dtval");
            CodeRuleCacheMrg.clearCache(type, entityId);
        }
    }

    /**
     * 检查当前属性条件是否与其他编码规则重复，重复时提示并返回true
     */
    private boolean dataValidate(String codeRuleId) {
        // The duplicate check is given the property and value as currently selected, not the
        // stored ones.
        String bizObjectId = CodeRuleUtils.queryBizObjectById(codeRuleId);
        Map<String, Object> conditionMap = new HashMap<>();
        conditionMap.put("property", getModel().getValue("property"));
        conditionMap.put("propertyvalue", getModel().getValue("propertyvalue"));

        String msg = CodeRuleUtils.isDuplicateCodeRule(bizObjectId, codeRuleId, null, conditionMap);
        if (StringUtils.isNotBlank(msg)) {
            this.getView().showErrorNotification(msg);
            return true;
        }
        return false;
    }


    private void deleteEntry(String id) {
        // Deletes all condition rows whose Fid is the rule id, within a required transaction. An
        // exception marks the transaction for rollback and is not rethrown, so the caller goes on
        // to save.
        try (TXHandle h = TX.beginRequired()) {
            try {
                SqlParameter[] params = {new SqlParameter(":Fid", 1, id)};
                String SQL = "delete from T_CR_AppCondition where Fid = ?;";
                DB.execute(DBRoute.basedata, SQL, params);
            } catch (Exception e1) {
                h.markRollback();
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e)
    {
        // Only changes to the property field are handled.
        String proName = e.getProperty().getName();
        if(PROPERTY.equals(proName))
        {
            String property = (String)getModel().getValue(PROPERTY);
            // Clearing the property also clears the value, while the value list keeps its earlier
            // options.
            if(StringUtils.isBlank(property))
            {
                getModel().setValue(PROPERTYVALUE, null);
                return;
            }

            initPropertyVal(property);
        }

    }

    /**
     * 属性值过滤
     */
    private void initProperty()
    {
        // Each result row is one property value together with the id and name of its property.
        String selectFields="id, appcondpro.id proid, appcondpro.name proname, name";

        String dtval = (String) this.getView().getFormShowParameter().getCustomParam("dtval");

        // Only properties defined for the business object passed in "dtval" are loaded.
        QFilter filter = new QFilter("appcondpro.bizobjectid", "=", dtval);

        QFilter[] filters = {filter};
        DynamicObjectCollection proValues = QueryServiceHelper.query(codeRuleAppCondProValue, selectFields, filters);

        ComboEdit propertyField = (ComboEdit) this.getControl(PROPERTY);
        List<ComboItem> propertyItems = new ArrayList<>();
        Map<String, Map<String, String>> proValueMap = new HashMap<>();
        String id = null;String proname = null;
        String proid = null;String name = null;
        Map<String, String> valueMap = null;
        String local = RequestContext.get().getLang().name();
        /**
         *一次性把属性及属性值查出，存放于页面缓存，以后从缓存中进行过滤
         */
        for( DynamicObject proValue : proValues) {
            id = proValue.getString("id");
            proname = proValue.getString("proname");
            proid = proValue.getString("proid");
            name = proValue.getString("name");
            valueMap = proValueMap.get(proid);
            // The first row of a property creates both its value map and its list item, so each
            // property is listed once. For example rows (p1,v1), (p1,v2), (p2,v3) give items p1,
            // p2 and the map {p1:{v1,v2}, p2:{v3}}.
            if(valueMap == null)
            {
                valueMap = new HashMap<>();
                proValueMap.put(proid, valueMap);
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(local, proname));
                comboItem.setValue(proid);
                propertyItems.add(comboItem);
            }

            valueMap.put(id, name);

        }
        this.getPageCache().put(CodeRulePropertyEditPlugin.proValCacheName, SerializationUtils.toJsonString(proValueMap));

        propertyField.setComboItems(propertyItems);

        // With no properties configured, both fields are disabled and a tip points to the
        // designer.
        if(propertyItems.size() == 0)
        {
            this.getView().setEnable(false, PROPERTY, PROPERTYVALUE);
            this.getView().showTipNotification(ResManager.loadKDString("请先在设计器中配置相关属性", "CodeRulePropertyEditPlugin_0", "bos-coderule-formplugin"));
        }
    }

    /**
     * 输入值过滤,必须属性已经选中
     */
    private void initPropertyVal(final String property)
    {

        ComboEdit propertyField = (ComboEdit) this.getControl(PROPERTYVALUE);

        // Reads back the map cached by initProperty, so initProperty must have run. An unknown
        // property gets an empty map and so an empty list, and items follow HashMap order, not
        // query order.
        Map<String, Map<String, String>> proValueMap = (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(this.getPageCache().get(CodeRulePropertyEditPlugin.proValCacheName), Map.class);
        Map<String, String> valueMap = proValueMap.getOrDefault(property, new HashMap<>());
        List<ComboItem> propertyValItems = new ArrayList<>(valueMap.size());
        String local = RequestContext.get().getLang().name();
        for(Map.Entry<String, String> entry : valueMap.entrySet())
        {
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(entry.getKey());
            comboItem.setCaption(new LocaleString(local, entry.getValue()));
            propertyValItems.add(comboItem);
        }
        propertyField.setComboItems(propertyValItems);
    }

    /**
     * Collects the entity's simple properties, casting each one to DynamicSimpleProperty.
     */
    private List<DynamicSimpleProperty> getTextProperties(final String dtName) {

        final DataEntityPropertyCollection entitySet = getProperties(dtName);
        final List<ISimpleProperty> simpleFileds = entitySet.getSimpleProperties(false);
        final List<DynamicSimpleProperty> textProList = new ArrayList<>(simpleFileds.size());
        for (final ISimpleProperty sproperty : simpleFileds) {
            textProList.add((DynamicSimpleProperty) sproperty);
        }
        return textProList;
    }

    private DataEntityPropertyCollection getProperties(final String dtName) {
        final DynamicObjectType dt = EntityMetadataCache.getDataEntityType(dtName);
        // An empty instance is built only to reach its entity type's property collection.
        final DynamicObject dynaObj = new DynamicObject(dt);
        return dynaObj.getDataEntityType().getProperties();
    }
}
