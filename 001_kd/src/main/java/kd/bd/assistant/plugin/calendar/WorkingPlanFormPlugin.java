/*
 * Fills a working plan's day grid from the chosen working-time record and checks holiday rows on
 * save. When the form binds data, or when the workingtime field changes, showEntryRow copies day,
 * date type and hours rows from the referenced working_time record into the plan's entryentity
 * grid. On a change, the old rows are cleared first. Before save, the rows of a second grid,
 * entryentity2, are scanned so that no holiday appears twice.
 */
package kd.bd.assistant.plugin.calendar;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 工作日安排-单据插件
 */
public class WorkingPlanFormPlugin extends AbstractFormPlugin {
    private static final String WORKING_TIME = "workingtime";
    private static final String DATE_TYPE = "datetype";
    private static final String DAY = "day";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        
        // Rebuilds the rows when the form opens with a working time already set; an empty field
        // leaves the grid as bound.
        Object value = this.getModel().getValue(WORKING_TIME);
        if (value != null) {
            showEntryRow((DynamicObject) value);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        String name = evt.getProperty().getName();
        Object newValue = evt.getChangeSet()[0].getNewValue();
        if (WORKING_TIME.equals(name)) {
            // Old rows are cleared on every change, so picking another working time replaces the
            // grid, and clearing the field leaves it empty.
            this.getModel().deleteEntryData("entryentity");
            if (newValue != null) {
                showEntryRow((DynamicObject) newValue);
            }
        }
    }

    private void showEntryRow(DynamicObject value) {
        // The full working_time record is loaded by primary key so that its entryentity rows can
        // be read.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(value.getPkValue(), "working_time");

        DynamicObjectCollection collection = (DynamicObjectCollection) dynamicObject.get("entryentity");
        TableValueSetter vs = new TableValueSetter();
        vs.addField(DAY).addField(DATE_TYPE).addField("hours");
        for (DynamicObject object : collection) {
            // hours.id copies only the primary key of each row's hours reference, and that key is
            // set into the plan row's hours field.
            vs.addRow(object.getString(DAY), object.getString(DATE_TYPE), object.getString("hours.id"));
        }

        // 批量添加数据
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        // 设置实体对象为从数据库加载
        model.getDataEntity()
                .getDataEntityState()
                .setFromDatabase(true);
        // Creates all copied rows in one call, then refreshes the grid so the client shows them.
        model.batchCreateNewEntryRow("entryentity", vs);
        this.getView().updateView("entryentity");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof FormOperate) {
            FormOperate formOp = (FormOperate) args.getSource();
            String operateKey = formOp.getOperateKey();

            if ("save".equals(operateKey)) {
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entryentity2");
                // Counting starts at 1, so error messages use the row numbers a user sees.
                int index = 1;
                Map<String, Integer> map = new HashMap<>(10);
                for (DynamicObject object : collection) {
                    String holidayId = object.getString("holiday1");
                    checkProperty(index++, holidayId, map);
                }
            }
        }
    }

    /**
     * Keeps the first row number seen for each holiday id, and a later row with the same id
     * throws. If rows 2 and 5 share a holiday, the save stops with a message naming rows 2 and 5.
     * Empty ids are skipped, so blank rows never clash.
     */
    private void checkProperty(int index, String holidayId, Map<String, Integer> map) {
        if (!StringUtils.isEmpty(holidayId)) {
            if (null != map.get(holidayId)) {
                throw new KDBizException(
                        ResManager.loadKDString("第", "WorkingPlanFormPlugin_0", "bos-bd-formplugin", new Object[0])
                                + map.get(holidayId)
                                + "、" + index
                                + ResManager.loadKDString("行: 节假日不能相同！", "WorkingPlanFormPlugin_1",
                                "bos-bd-formplugin", new Object[0]));
            } else {
                map.put(holidayId, index);
            }
        }
    }
}
