/*
 * Drives the form that edits one default control strategy record for a basedata entity. On a new
 * record it reads the "systemId" custom parameter, presets the control view from that app's
 * "orgfunc", limits the basedata picker to eligible entity numbers and sets the data type.
 * Choosing a basedata rebuilds the default strategy combo from that entity's "ctrlstrategy" field
 * and refreshes the app and data type. The control view picker stays blocked until a basedata is
 * chosen. After a successful save or draft it refreshes the control caches and hands the entity
 * and its business cloud back to the parent view.
 */
package kd.bos.form.plugin.bdctrl;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

public class DefCtrlStrtgyFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    public static final String BASEDATA_SYSTEM_ID = "0efa1992000000ac";
    /**
     * Compared with the lower-cased operate key in afterDoOperation, so "Save" or "DRAFT" also
     * match; both keys run the same cache refresh.
     */
    private static final String BILL_OPERATION_DRAFT = "draft";
    private static final String BILL_OPERATION_SAVE = "save";
    /**
     * Used both as the model property key and as the control key of the basedata picker.
     */
    private static final String BASEDATAID = "basedataid";
    private static final String NUMBER = "number";
    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The plugin registers itself on "ctrlview" only, so beforeF7Select runs just for that
        // picker.
        BasedataEdit ctrlview = (BasedataEdit) getControl("ctrlview");
        ctrlview.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty pro = e.getProperty();
        // The name is matched ignoring case; clearing the field returns early and leaves the combo
        // items, "appsystem" and "datatype" as they were.
        if (BASEDATAID.equalsIgnoreCase(pro.getName())) {
            DynamicObject basedata = (DynamicObject)getModel().getValue(BASEDATAID);
            if(null == basedata) {
                return;
            }
            // The basedata's number serves as the entity number for the metadata lookup and as the
            // form number for finding its app.
            setCtrlStrategy(basedata.getString(NUMBER));
            //设置应用中心和数据类型
            String appid = BizAppServiceHelp.getAppIdByFormNum(basedata.getString(NUMBER));
            getModel().setValue("appsystem", appid);
            setDatatype(appid);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // When "systemId" is absent, "ctrlview" is set to null and setDatatype returns at once,
        // but the basedata filter is still applied.
        String systemId = (String)getView().getFormShowParameter().getCustomParam("systemId");
        String viewId = getViewSchemaByAppSystem(systemId);
        getModel().setValue("ctrlview", viewId);
        setBasedataFilter(systemId);
        setDatatype(systemId);
    }

    /**
     * Resolves the form id from the entity number, reads its runtime entity metadata and copies
     * the "ctrlstrategy" combo options into "defaultctrlstrategy"; if no such combo field exists
     * the control keeps its current items.
     */
    private void setCtrlStrategy(String entityID) {
        MetadataReader reader = new MetadataReader();
        String formId = reader.loadIdByNumber(entityID, MetaCategory.Form);
        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(formId, MetaCategory.Entity);
        List<EntityItem<?>> items = entityMetadata.getItems();
        ComboField comboField = null;
        // Every item is scanned, so if several items match the key the last ComboField wins.
        for (EntityItem item : items) {
            if("ctrlstrategy".equals(item.getKey())) {
                if(item instanceof ComboField) {
                    comboField = (ComboField)item;
                    comboField.getItems();
                }
            }
        }
        if(null != comboField) {
            ComboEdit defaultctrlstrategy = (ComboEdit) getControl("defaultctrlstrategy");
            ComboItem comboItem = new ComboItem();
            List<ComboItem> comboItems = new ArrayList<>(8);
            // Metadata combo items and form combo items are different classes with the same simple
            // name; each caption, image key, value and visibility flag is copied one to one.
            for (kd.bos.metadata.entity.commonfield.ComboItem item : comboField.getItems()) {
                LocaleString localeString = item.getCaption();
                String imageKey = item.getImageKey();
                String value = item.getValue();
                boolean itemVisible = item.isItemVisible();
                comboItem = new ComboItem(imageKey, localeString, value, itemVisible);
                comboItems.add(comboItem);
            }
            defaultctrlstrategy.setComboItems(comboItems);
        }
    }

    //限制基础资料实体必须继承自指定的模板
    private void setBasedataFilter(String systemId) {
        // 查询已部署应用中符合继承路径的实体编码
        String sql = "select a.fnumber from t_meta_entitydesign a  left join t_meta_bizapp  app on a.Fbizappid =app.fid  where  a.fistemplate = '0'  and app.FDEPLOYSTATUS ='2'  AND (a.FINHERITPATH like '%6138b0d200000eac%' or a.FINHERITPATH like '%ab7efc31000015ac%' or a.FINHERITPATH like '%b0d31cea000006ac%')";

        // Collects the numbers of non-template entity designs from deployed apps whose inheritance
        // path holds any of the three template ids in the SQL.
        Set<String> idSet = DB.query(DBRoute.meta, sql, null, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws Exception {
                Set<String> ids = new HashSet<>(16);
                while (rs.next()) {
                    ids.add(rs.getString("fnumber"));
                }
                return ids;
            }
        });

        // 排除已经存在的基础资料
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("bd_bddefctrlstrtgy");
        String dbRouteKey = entityType.getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        Set<String> excludeNumberet = new HashSet<>();
        excludeNumberet = DB.query(dbRoute, "select fbasedataid from T_BD_DefaultCtrlStrategy", null, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws Exception {
                Set<String> set = new HashSet<>(16);
                while (rs.next()) {
                    set.add(rs.getString("fbasedataid"));
                }
                return set;
            }
        });

        // Removal goes through the iterator so the set can shrink while it is walked; for example
        // numbers {A, B, C} with stored {B} leave the picker filter "number in {A, C}". An entry
        // is dropped only when a stored fbasedataid equals the number string exactly.
        for (Iterator<String> it = idSet.iterator(); it.hasNext(); ) {
            String id = it.next();
            if(excludeNumberet.contains(id)) {
                it.remove();
            }
        }

        BasedataEdit bde = (BasedataEdit)getControl(BASEDATAID);
        bde.setQFilter(new QFilter("number", "in", idSet));
    }

    /**
     * Sets "datatype" to 1 when the app's number is "BASEDATA" and to 2 for any other app; a null
     * id leaves the field unchanged.
     */
    private void setDatatype(String systemId) {
        if(systemId == null) {
            return;
        }
        DynamicObject  obj = QueryServiceHelper.queryOne("bos_devportal_bizapp", "number",
                new QFilter[] { new QFilter("id", "=", systemId) });
        if("BASEDATA".equals(obj.getString("number"))) {
            getModel().setValue("datatype", 1);
        } else {
            getModel().setValue("datatype", 2);
        }
    }

    /**
     * Returns the app's "orgfunc" value as the control view id, or null when no system id was
     * passed.
     */
    private String getViewSchemaByAppSystem(String systemId) {
        String viewId = null;
        if(systemId == null) {
            return viewId;
        }
        QFilter idFilter = new QFilter("id", "=", systemId);
        DynamicObject objSystem = QueryServiceHelper.queryOne("bos_devportal_bizapp", "name, orgfunc", new QFilter[]{idFilter});
        viewId = objSystem.getString("orgfunc");
        return viewId;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
        OperationResult operResult = afterDoOperationEventArgs.getOperationResult();
        // Only successful operations are handled; the key is lower-cased before the switch so its
        // case does not matter.
        if (operResult != null && operResult.isSuccess()) {
            String sOperation = afterDoOperationEventArgs.getOperateKey();
            if (StringUtils.isBlank(sOperation)) {
                return;
            }
            String operationKey = sOperation.toLowerCase();
            switch (operationKey) {
                case BILL_OPERATION_DRAFT :
                case BILL_OPERATION_SAVE :
                    DynamicObject basedata = (DynamicObject)getModel().getValue(BASEDATAID);
                    // The basedata's primary key is used as the entity type string for both caches
                    // and for the data returned to the parent.
                    String entityType = (String) basedata.getPkValue();
                    String baseDataCtrlPlugin = (String) this.getModel().getValue("plugin");
                    // The strategy's "plugin" field is pushed into the control cache for this
                    // entity before the shared control-strategy cache and the entity's use-range
                    // cache are cleared.
                    BaseDataCtrlCache.updateBaseDataCtrlPlugin(entityType, baseDataCtrlPlugin);
                    //获取基础资料所属应用的业务云
                    DynamicObject appsystem = (DynamicObject)this.getModel().getValue("appsystem");
                    DynamicObject bizclould = appsystem.getDynamicObject("bizcloud");
                    String type = BaseDataCtrlCacheMrg.getType4CtrlStrgy();
                    BaseDataCtrlCacheMrg.clearCache(type);
                    //清除此基础资料使用范围的缓存
                    BaseDataCtrlCache.clearWithPrefixBaseDataUseRange(entityType);
                    // The parent receives the entity type and the primary key of the app's
                    // business cloud under the keys "entityType" and "clould".
                    Map<String, String> data = new HashMap<>();
                    data.put("entityType", entityType);
                    data.put("clould", (String)bizclould.getPkValue());
                    getView().returnDataToParent(data);
                    break;
                default :
                    break;
            }
        }
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Opening the picker is cancelled with a tip until a basedata is chosen, because the list
        // filter depends on that entity's fields.
        DynamicObject basedata = (DynamicObject)getModel().getValue(BASEDATAID);
        if (null == basedata) {
            getView().showTipNotification(ResManager
                    .loadKDString("请先选择基础资料", "DefCtrlStrtgyFormPlugin_0",
                            "bos-bd-formplugin", new Object[] {}));
            beforeF7SelectEvent.setCancel(true);
        } else {
            String entityName = basedata.getString(NUMBER);
            Map<String, IDataEntityProperty> map = EntityMetadataCache.getDataEntityType(entityName).getAllFields();
            // Reads the entity's "createorg" field as an OrgProp; when the entity has no such
            // field the picker opens with no caption change and no filter.
            OrgProp pro = (OrgProp)map.get("createorg");
            if (pro != null) {
                String orgFunc = pro.getOrgFunc();
                ListShowParameter listShowParameter =
                        (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                listShowParameter.setCaption(ResManager.loadKDString("管控视图方案",
                        "DefCtrlStrtgyFormPlugin_1", "bos-bd-formplugin",
                        new Object[] {}));
                // Tree type is filtered by the create-org field's org function, falling back to
                // "16" when that function is empty.
                if (StringUtils.isEmpty(orgFunc)) {
                    listShowParameter.getListFilterParameter().getQFilters()
                            .add(new QFilter("treetype", "=", "16"));
                } else {
                    listShowParameter.getListFilterParameter().getQFilters()
                            .add(new QFilter("treetype", "=", orgFunc));
                }
            }
        }
    }

}
