/*
 * Edit plugin for an assistant-data type that fills defaults from the opener's custom parameters
 * and ties the control view to the parent type. On a new record it sets the creation org. For an
 * addnew call that carries an id, it sets either the business cloud taken from a cloud_ id or, for
 * any other id, every self-referencing basedata field plus the cloud of the referenced record.
 * Whenever a parent is present, its control view is copied and the field is locked; binding
 * applies the same rule again and hides save-and-new in edit mode. Pressing import sets a flag in
 * the page cache.
 */
package kd.bd.assistant.plugin.bdctrl;

import java.util.EventObject;
import java.util.Iterator;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 *辅助资料类型编辑界面插件
 *
 */
public class BdCtrlAssistantTypeEditPlugin extends AbstractBasePlugIn {
    /**
     * Name of the custom parameter that holds the creation org id as a string.
     */
    private static final String CREATEORG = "createOrg";
    /**
     * 初始化
     */
    @Override
    public void initialize() {
        addItemClickListeners(new String[]{"toolbarap"});
        addClickListeners(new String[]{"btnsave","btnsaveandnew","btnimport"});
    }

    /**
     * 创建数据，默认分类
     *
     * @param e e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //新建状态默认分类
        String currentId = (String)this.getView().getFormShowParameter().getCustomParam("id");
        String operate = (String)this.getView().getFormShowParameter().getCustomParam("operate");

        // 读取创建组织
        String createOrg = (String)this.getView().getFormShowParameter().getCustomParam(CREATEORG);
        if (createOrg != null) {
            // The id string is parsed to a Long, so a non-numeric value throws
            // NumberFormatException.
            this.getModel().setValue("createorg", Long.parseLong(createOrg));
        }
        // Without an id parameter nothing else is defaulted; the creation org above is set
        // all the same.
        if (currentId == null){
            return;
        }

        if ("addnew".equals(operate)) {
            // Example: the id cloud_5 splits on underscores into cloud and 5, and 5 is set as
            // bizcloudid. Only the second segment is used.
            if (currentId.contains("cloud_")) {
                String[] currNodeArry = currentId.split("_");
                this.getModel().setValue("bizcloudid", currNodeArry[1]);

            } else {
                // Each basedata property whose referenced type has the same name as this form's
                // entity, such as a parent pointing at the same type, is set to the passed id.
                String entityId = this.getView().getEntityId();
                DataEntityPropertyCollection propertyCollection = this.getModel().getDataEntityType().getProperties();
                Iterator<IDataEntityProperty> iterator = propertyCollection.iterator();
                while(iterator.hasNext()) {
                    IDataEntityProperty iDataEntityProperty = iterator.next();
                    if (iDataEntityProperty instanceof BasedataProp && ((BasedataProp)iDataEntityProperty).getDynamicComplexPropertyType().getName().equals(entityId)) {
                        this.getModel().setValue(iDataEntityProperty.getName(), currentId);
                    }
                }

                // Loads only id and bizcloudid of that record so the new record takes over its
                // cloud. If no record is found, bizcloudid is left as it was.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(currentId, entityId, "id,bizcloudid");
                if (dynamicObject != null) {
                    DynamicObject cloud = (DynamicObject)dynamicObject.get("bizcloudid");
                    this.getModel().setValue("bizcloudid", cloud.getPkValue());
                }
            }
        }

        // Runs for every new record, including those opened without addnew, so a parent set by the
        // steps above also drives the control view.
        Object parent = this.getModel().getValue("parent");
        if (parent instanceof DynamicObject) {
            DynamicObject datatype = (DynamicObject)parent;
            if (datatype.get("ctrlview") != null && datatype.get("ctrlview") instanceof DynamicObject) {
                Object ctrlview = datatype.getDynamicObject("ctrlview").getPkValue();
                this.getModel().setValue("ctrlview", ctrlview);
            }
            // The field is disabled whenever a parent exists, even when the parent has no control
            // view to copy.
            this.getView().setEnable(Boolean.FALSE, new String[]{"ctrlview"});
        }
    }
    /**
     * 绑定数据后
     *
     * @param e e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The same parent-to-control-view rule as on creation, applied again for records that were
        // loaded.
        Object parent = this.getModel().getValue("parent");
        if (parent instanceof DynamicObject) {
            DynamicObject datatype = (DynamicObject)parent;
            if (datatype.get("ctrlview") != null && datatype.get("ctrlview") instanceof DynamicObject) {
                Object ctrlview = datatype.getDynamicObject("ctrlview").getPkValue();
                this.getModel().setValue("ctrlview", ctrlview);
            }
            this.getView().setEnable(Boolean.FALSE, new String[]{"ctrlview"});
        }

        //编辑时 隐藏保存新增
        String operate = (String)this.getView().getFormShowParameter().getCustomParam("operate");
        if ("edit".equals(operate)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"btnsaveandnew"});
        }
    }
    /**
     * 按钮点击
     *
     * @param evt evt
     */
    @Override
    public void click(EventObject evt) {
        Control c = (Control)evt.getSource();
        switch(c.getKey().toLowerCase()) {
            case "btnimport":
                // Only writes a flag into this page's cache; the click is still passed on to the
                // base plugin afterwards.
                this.getPageCache().put("isbatchinput", "true");
                break;
            default:
                break;
        }
        super.click(evt);
    }
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setCheckDataChange(true);
    }
}
