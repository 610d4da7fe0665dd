/*
 * Routes edit-form events to the matching rebuild steps for a code rule. Property changes are
 * dispatched by field name. When the value-attribute, date-format or option dialog closes, its
 * returned values are copied either into an entry row or into the rule object held in the page
 * cache. The rule's advanced flags decide whether btn_condition, btn_org and btn_more are visible.
 * Both event handlers end by recomputing the example through PageChangeEntryPlugin.
 */
package kd.bos.coderule.newedit;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class PageChangePlugin {

    /**
     * Flag field names shared by the cached rule object and the option dialog's return map.
     */
    public static final String ISAPPCONDITION="isappcondition";

    public static final String ISAPPORG="isapporg";

    public static final String ISSERIALNUMBER="isserialnumber";

    /**
     * Return-map key holding the row index that the dialog's values belong to.
     */
    public static final String CURRENT_ROW="currentRow";

    public static final String ENTRYENTITY="entryentity";

    private AbstractFormPlugin formPlugin;

    private IDataModel dataModel;

    private PageChangeEntryPlugin pageChangeEntryPlugin;

    private AttributetypeUtil attributetypeUtil;

    private EntryUtil entryUtil;

    public PageChangePlugin(AbstractFormPlugin formPlugin, IDataModel dataModel) {
        this.formPlugin = formPlugin;
        this.dataModel = dataModel;
        pageChangeEntryPlugin = new PageChangeEntryPlugin(formPlugin, dataModel);
        attributetypeUtil = new AttributetypeUtil(formPlugin, dataModel);
        entryUtil = new EntryUtil(formPlugin, dataModel);
    }

    /**
     * 根据高级设置来设置工作项的是否可见
     * @param dynamicObject 编码规则实体
     */
    public void rebuildItem(DynamicObject dynamicObject){
        // Each button's visibility follows one boolean flag of the rule, after which
        // attributetypeUtil.rebuild is run with the same object.
        formPlugin.getView().setVisible(dynamicObject.getBoolean(ISAPPCONDITION), new String[]{"btn_condition"});
        formPlugin.getView().setVisible(dynamicObject.getBoolean(ISAPPORG), new String[]{"btn_org"});
        formPlugin.getView().setVisible(dynamicObject.getBoolean(ISSERIALNUMBER), new String[]{"btn_more"});
        attributetypeUtil.rebuild(dynamicObject);
    }

    /**
     * 子页面返回监听方法,将子页面返回的值赋值至父页面指定行的指定字段上
     * @param e 事件实体
     */
    public void changeByShowForm(ClosedCallBackEvent e){
        // Only the three known action ids change data, but the example is rebuilt after any dialog
        // close.
        if("selectValueatribute".equals(e.getActionId())){
            @SuppressWarnings("unchecked")
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            // Value-attribute results are applied only when the map carries a currentRow. Both the
            // stored value and its display text are written to that row.
            if(returnData != null && returnData.get(CURRENT_ROW)!=null){
                new FieldUtil(formPlugin, dataModel).setFieldValue("valueatribute", returnData.get("valueatribute").toString(), Integer.parseInt(""+returnData.get(CURRENT_ROW)));
                new FieldUtil(formPlugin, dataModel).setFieldValue("valueatributeshow", returnData.get("valueatributeshow").toString(), Integer.parseInt(""+returnData.get(CURRENT_ROW)));
            }
        }else if("selectDateFormat".equals(e.getActionId())){
            @SuppressWarnings("unchecked")
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            if(returnData != null){
                // The returned format is written to the row named by currentRow in the map.
                new FieldUtil(formPlugin, dataModel).setFieldValue("format", returnData.get("format").toString(), Integer.parseInt(""+returnData.get(CURRENT_ROW)));
            }
        }else if("selectOptionData".equals(e.getActionId())){
            @SuppressWarnings("unchecked")
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            if(returnData != null){
                // Option results are merged into the rule taken from the page cache, one returned
                // flag per field.
                DynamicObject dynamicObject = PageCacheUtil.getDynamicObjectFromPageCache(formPlugin);
                dynamicObject.set(ISSERIALNUMBER, returnData.get(ISSERIALNUMBER));
                dynamicObject.set("islog", returnData.get("islog"));
                dynamicObject.set(ISAPPORG, returnData.get(ISAPPORG));
                dynamicObject.set(ISAPPCONDITION, returnData.get(ISAPPCONDITION));
                dynamicObject.set("isupdaterecover", returnData.get("isupdaterecover"));
                dynamicObject.set("ischeckcode", returnData.get("ischeckcode"));
                // The updated rule is stored back before the rebuild steps, so later cache reads
                // see the new flags.
                PageCacheUtil.injectDynamicObjectToPageCache(formPlugin, dynamicObject);
                // 根据高级设置的返回值重新展示工作项
                rebuildItem(dynamicObject);
                // Rows whose sequence or check-code type the new flags no longer allow are turned
                // into fixed text before serial basis is rechecked.
                pageChangeEntryPlugin.rebuildChoseByAttributetype(dynamicObject);
                entryUtil.validateSerialBasis();
            }
        }
        // 重新展示示例
        pageChangeEntryPlugin.rebuildSimCode();
    }

    /**
     * 改变分录中的任一字段的信息时都需要对示例内容进行重新构建, 并对不同的字段类型进行判别构建不同的正确类型的分录。
     */
    public void changeByProperty(PropertyChangedArgs e){
        String proName = e.getProperty().getName();
        // Field names are compared ignoring case. Only attributetype, attusingmode, splitsign,
        // fixval and addchar get their own handling; every other field goes straight to the
        // example rebuild.
        if(proName.equalsIgnoreCase("attributetype")){
            pageChangeEntryPlugin.changeByAttributetype(e, proName);
            // Serial basis is rechecked even when changeByAttributetype rejected the change and
            // restored the old type.
            entryUtil.validateSerialBasis();
        }else if(proName.equalsIgnoreCase("attusingmode")){
            int row = dataModel.getEntryCurrentRowIndex(ENTRYENTITY);
            // An attusingmode change re-lays out only the current row.
            entryUtil.formatEntryFullValue(row);
        }else if(proName.equalsIgnoreCase("splitsign")){
            int rowCount = dataModel.getEntryRowCount(ENTRYENTITY);
            // The header separator is copied into splitsignentry on every row, so one edit
            // replaces every per-row separator.
            String filedValue = e.getChangeSet()[0].getNewValue().toString();
            for(int i=0; i<rowCount; i++){
                new FieldUtil(formPlugin, dataModel).setFieldValue("splitsignentry", filedValue, i);
            }
        }else if(proName.equalsIgnoreCase("fixval")){
            int row = dataModel.getEntryCurrentRowIndex(ENTRYENTITY);
            String fixval = (String) dataModel.getValue(proName, row);
            // A fixval containing ! only shows an error notification. The value stays in the row.
            if(fixval.contains("!")) {
                formPlugin.getView().showErrorNotification(ResManager.loadKDString("编码规则中不可包含符号“!”", "PageChangePlugin_1", "bos-coderule-formplugin"));
            }
        }else if(proName.equalsIgnoreCase("addchar")){
            int row = dataModel.getEntryCurrentRowIndex(ENTRYENTITY);
            String addchar = (String) dataModel.getValue(proName, row);
            // Same check as fixval, applied to addchar on the current row.
            if(addchar.contains("!")) {
                formPlugin.getView().showErrorNotification(ResManager.loadKDString("编码规则中不可包含符号“!”", "PageChangePlugin_1", "bos-coderule-formplugin"));
            }
        }
        // 重新构建示例
        if(!"example".equals(proName)){
            // The check on example keeps a change to the computed example field from starting
            // another rebuild. Every other change, handled or not, also marks the model's data as
            // changed.
            pageChangeEntryPlugin.rebuildSimCode();
            dataModel.setDataChanged(true);
        }
    }
}
