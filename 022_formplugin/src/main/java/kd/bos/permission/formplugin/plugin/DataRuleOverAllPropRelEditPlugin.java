/*
 * Edits a record that ties one form to the property keys that global data-rule dimensions can use,
 * and stores each key's owning entity number on every row. When a form is loaded or chosen,
 * initialPageCache builds two maps from the entity metadata: property key to display name, and
 * property key to owning entity number. Both are returned and also saved as JSON in the page
 * cache. The first map fills the "prop" combo. The second is read back when a row's prop is
 * picked, so that the key and its owner are copied into the row. A form that already has a
 * perm_overallprop_rel record is rejected and reverted, and the save operation clears the
 * permission and rule caches.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 数据规则--全局维度 关联字段 配置Plugin
 */
public class DataRuleOverAllPropRelEditPlugin extends AbstractBillPlugIn {

    private static final String ENTITY = "entity";
    private static final String PROP_KEY = "propkey";
    private static final String NUMBER = "number";
    private static final String PROPENT_NUM = "propentnum";

    @Override
    public void beforeClosed(BeforeClosedEvent e)
    {
        super.beforeClosed(e);
        // Marking the model unchanged means closing does not treat the form as modified, so
        // unsaved edits are dropped.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        DynamicObject entObj = (DynamicObject)this.getModel().getValue(ENTITY);
        //初始化cache
        if (entObj != null) {
            String newEntNum = entObj.getString(NUMBER);

            // arrMap[0] is key to display name and arrMap[1] is key to owning entity number; this
            // call also refreshes the page cache that propertyChanged reads.
            Map<String, String>[] arrMap = this.initialPageCache(newEntNum);
            //初始化下拉框列表
            this.initComboEdit(arrMap);
            int entryRowCount = this.getModel().getEntryRowCount("entryentity");
            // Rederives propkey and propentnum for every stored row from its prop; a key no longer
            // found in metadata gives a null propentnum.
            for (int i = 0; i < entryRowCount; i++) {
                String propKey = (String)this.getModel().getValue("prop", i);
                this.getModel().setValue(PROP_KEY, propKey, i);
                this.getModel().setValue(PROPENT_NUM, arrMap[1].get(propKey), i);
            }
        }


    }

    /**
     * The map key becomes the item value and the display name becomes the caption; order follows
     * HashMap iteration, so the options are not sorted.
     */
    public void initComboEdit(Map<String, String>[] arrMap) {
        ComboEdit propCtrl = (ComboEdit)this.getControl("prop");
        List<ComboItem> list = new ArrayList<>(16);
        for (Map.Entry<String, String> entry : arrMap[0].entrySet()) {
            list.add(new ComboItem(new LocaleString(entry.getValue()), entry.getKey()));
        }
        propCtrl.setComboItems(list);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e)
    {
        super.propertyChanged(e);
        // Only the first change-set entry is read, so a multi-row change is handled as if only
        // that row changed.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();

        if (e.getProperty().getName().equals("prop")) {
            String strNewValue = (String)newValue;
            if (StringUtils.isEmpty(strNewValue)) {
                return;
            }
            // Relies on initialPageCache having run for the current form; otherwise the cache
            // entry is absent.
            Map<String, String> propKeyEntNumMap = SerializationUtils.fromJsonString(this.getPageCache().get("propKeyEntNumMap"), Map.class);
            // Values set between beginInit and endInit do not re-enter this handler, which is why
            // the view is refreshed by hand below.
            this.getModel().beginInit();
            this.getModel().setValue(PROP_KEY, strNewValue, rowIndex);
            this.getModel().setValue(PROPENT_NUM, propKeyEntNumMap.get(strNewValue), rowIndex);
            this.getModel().endInit();
            this.getView().updateView(PROP_KEY, rowIndex);
            this.getView().updateView(PROPENT_NUM, rowIndex);
            this.getView().updateView("propentkey", rowIndex);
        }
        else if (e.getProperty().getName().equals(ENTITY)) {
            DynamicObject newEntObj = (DynamicObject)newValue;
            DynamicObject oldEntObj = (DynamicObject)oldValue;
            if (newEntObj != null) {
                String newEntNum = newEntObj.getString(NUMBER);
                String errInfo = ResManager.loadKDString("当前表单已设置，请重新选择", "DataRuleOverAllPropRelEditPlugin_0", "bos-permission-formplugin", new Object[0]);
                // Each form may have only one relation record, and the lookup is by form number.
                boolean exists = QueryServiceHelper.exists("perm_overallprop_rel", new QFilter[] { new QFilter(ENTITY, "=", newEntNum) });

                if (exists) {
                    this.getView().showErrorNotification(errInfo);
                    this.getModel().beginInit();
                    // Restores the previous form's number, or clears the field if there was none,
                    // without firing this handler again.
                    this.getModel().setValue(ENTITY, (oldEntObj == null) ? null : oldEntObj.getString(NUMBER));
                    this.getModel().endInit();
                    this.getView().updateView(ENTITY);
                    return;
                }

                Map<String, String>[] arrMap = this.initialPageCache(newEntNum);
                //初始化下拉框列表
                this.initComboEdit(arrMap);
            }
            // Any change of form, including clearing it, empties the rows because their keys
            // belonged to the old form; a rejected choice returns before reaching this line.
            this.getModel().deleteEntryData("entryentity");
        }
    }

    private Map<String, String>[] initialPageCache(String pEntNum)
    {
        Map<String, String> propKeyNameMap = new HashMap<>(16);
        Map<String, String> propKeyEntNumMap = new HashMap<>(16);

        // When the conversion yields null, two empty maps are returned and the page cache is left
        // as it was.
        pEntNum = PermCommonUtil.getEntityNumByFormNum(pEntNum);

        if (pEntNum == null)
        {
            return new Map[] { propKeyNameMap, propKeyEntNumMap };
        }

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(pEntNum);
        // Read as owning entity number to the set of prop keys from that entity.
        Map<String, Set<String>> propEntNumAndKeysMap = PermCommonUtil.getPropEntNumAndKeysMap(pEntNum);
        for (Map.Entry<String, Set<String>> entry : propEntNumAndKeysMap.entrySet())
        {
            String propEntNum = entry.getKey();
            Set<String> propKeys = entry.getValue();
            for (String propKey : propKeys)
            {
                if (StringUtils.isEmpty(propKey)) {
                    continue;
                }
                IDataEntityProperty property = null;
                LocaleString lsPropName = null;
                // For a dotted key such as "entry.field", only the second segment is looked up,
                // and the caption joins the parent's name and the field's name, e.g.
                // "Entries.Amount"; further segments are ignored.
                if (propKey.contains("."))
                {
                    String[] arrPropKeys = propKey.split("\\.");
                    if ((arrPropKeys == null) || (arrPropKeys.length <= 1)) {
                        continue;
                    }
                    property = entityType.findProperty(arrPropKeys[1]);
                    if (property == null) {
                        continue;
                    }
                    lsPropName = new LocaleString(property.getParent().getDisplayName().getLocaleValue() + "." + property.getDisplayName().getLocaleValue());
                } else {
                    // A plain key must be a direct property of the main entity; otherwise it is
                    // skipped.
                    DynamicProperty dynamicProp = entityType.getProperty(propKey);
                    property = entityType.findProperty(propKey);
                    if (dynamicProp == null) {
                        continue;
                    }
                    lsPropName = ((IDataEntityProperty)dynamicProp).getDisplayName();
                }

                // If the same key appears under two owning entities, the last one iterated wins.
                propKeyNameMap.put(propKey, lsPropName.getLocaleValue());
                propKeyEntNumMap.put(propKey, propEntNum);
            }
        }

        // Stored as JSON so that later requests on this page can look up a picked key's owning
        // entity.
        this.getPageCache().put("propKeyNameMap", SerializationUtils.toJsonString(propKeyNameMap));
        this.getPageCache().put("propKeyEntNumMap", SerializationUtils.toJsonString(propKeyEntNumMap));
        return new Map[] { propKeyNameMap, propKeyEntNumMap };
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e)
    {
        super.afterDoOperation(e);
        if ("save".equals(e.getOperateKey()))
        {
            // After a save, clears the data-permission and data-rule caches and their object
            // caches, so entries built from the old relation are not reused.
            CacheMrg.clearCache(CacheMrg.getType4DataPerm());
            CacheMrg.clearCache(CacheMrg.getType4DataPermObj());

            CacheMrg.clearCache(CacheMrg.getType4DataRule());
            CacheMrg.clearCache(CacheMrg.getType4DataRuleObj());
        }
    }
}
