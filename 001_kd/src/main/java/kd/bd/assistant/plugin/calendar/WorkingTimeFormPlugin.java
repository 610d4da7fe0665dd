/*
 * Edits a working-time definition whose entry grid holds one row per day, each with a day label, a
 * date type code and an hours reference. Choosing cycle mode A wipes the grid and fills seven
 * weekday rows, five working days then two rest days; any other mode leaves the grid empty.
 * Toolbar add and delete buttons manage rows by hand and set each row's day to its seq value.
 * Picking hours on a row can copy that choice to every working-day row that still has no hours.
 */
package kd.bd.assistant.plugin.calendar;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 工作时间-单据插件
 */
public class WorkingTimeFormPlugin extends AbstractFormPlugin implements AfterF7SelectListener {
    private static final String CYCLE_MODE = "cyclemode";
    private static final String CYCLE_MODE_WEEK = "A";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String DATE_TYPE = "datetype";
    private static final String DAY = "day";
    private static final String SEQ = "seq";
    private static final String HOURS = "hours";
    private static final String BTN_ADD = "btnadd";
    private static final String BTN_DEL = "btndel";

    /**
     * Codes 1 to 3 are the values stored in the datetype field; afterF7Select compares against
     * them, and the weekly rows are built with them.
     */
    public enum DataType {
        /**
         * 工作日
         */
        WORKING_DAY(1),
        /**
         * 半工作日
         */
        HALF_WORKING_DAY(2),
        /**
         * 休息日
         */
        REST_DAY(3);

        private final int code;

        DataType(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * Keys 1 to 7 map to localized weekday names that serve as day labels; key 1 labels the first
     * row of a weekly grid.
     */
    private static Map<Integer, String> week = new HashMap<Integer, String>(10) {
        {
            put(1, ResManager.loadKDString("星期一", "WorkingTimeFormPlugin_1", "bos-bd-formplugin", new Object[0]));
            put(2, ResManager.loadKDString("星期二", "WorkingTimeFormPlugin_2", "bos-bd-formplugin", new Object[0]));
            put(3, ResManager.loadKDString("星期三", "WorkingTimeFormPlugin_3", "bos-bd-formplugin", new Object[0]));
            put(4, ResManager.loadKDString("星期四", "WorkingTimeFormPlugin_4", "bos-bd-formplugin", new Object[0]));
            put(5, ResManager.loadKDString("星期五", "WorkingTimeFormPlugin_5", "bos-bd-formplugin", new Object[0]));
            put(6, ResManager.loadKDString("星期六", "WorkingTimeFormPlugin_6", "bos-bd-formplugin", new Object[0]));
            put(7, ResManager.loadKDString("星期日", "WorkingTimeFormPlugin_7", "bos-bd-formplugin", new Object[0]));
        }
    };

    @Override
    public void initialize() {
        // Registers the toolbar so that itemClick receives the add and delete buttons.
        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener lets afterF7Select run each time a value is picked in the hours field.
        BasedataEdit baseDataEdit = this.getControl(HOURS);
        baseDataEdit.addAfterF7SelectListener(this);
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        ListSelectedRow listSelectedRow = evt.getListSelectedRow();
        // The picked key comes from the selected list row when there is one, otherwise from the
        // first typed input value. With neither, pkId stays null and nothing is filled.
        Object pkId = null;
        if (listSelectedRow != null) {
            pkId = listSelectedRow.getPrimaryKeyValue();
        } else if (evt.getInputValues().size() > 0) {
            pkId = evt.getInputValues().get(0);
        }

        Object value = this.getModel().getValue(DATE_TYPE);
        // Reads the current row's datetype as a string code, and code 2 (half working day) stops
        // the copy. Otherwise every row of type 1 whose hours is null gets the same key, so
        // rest-day rows and rows already set are left alone.
        if (pkId != null && value != null && DataType.HALF_WORKING_DAY.getCode() != Integer.parseInt((String) value)) {
            EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
            DynamicObject[] dataEntities = entryGrid.getEntryData().getDataEntitys();
            for (int i = 0; i < dataEntities.length; i++) {
                int type = dataEntities[i].getInt(DATE_TYPE);
                if (DataType.WORKING_DAY.getCode() == type) {
                    if (dataEntities[i].get(HOURS) == null) {
                        this.getView().getModel().setValue(HOURS, pkId, i);
                    }
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        String name = evt.getProperty().getName();
        if (CYCLE_MODE.equals(name)) {
            Object newValue = evt.getChangeSet()[0].getNewValue();

            // The grid is emptied on every cycle mode change, so hand-made rows are lost whichever
            // mode is picked.
            this.getModel().deleteEntryData(ENTRY_ENTITY);
            if (CYCLE_MODE_WEEK.equals(newValue)) {
                // 新增7行数据
                batchCreateNewEntryRow();
            }
        }
    }

    private void batchCreateNewEntryRow() {
        // Exactly seven rows are created to match the week map. The loop gives index i the weekday
        // key i + 1, so indexes 5 and 6 get keys 6 and 7 with date type 3, and indexes 0 to 4 get
        // type 1.
        this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, 7);

        for (int i = 0; i < week.size(); i++) {
            this.getModel().setValue(DAY, week.get(i + 1), i);
            if (i > 4) {
                // 设置后两天为休息日
                this.getModel().setValue(DATE_TYPE, DataType.REST_DAY.getCode(), i);
            } else {
                this.getModel().setValue(DATE_TYPE, DataType.WORKING_DAY.getCode(), i);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_ADD:
                addEntryRow();
                break;
            case BTN_DEL:
                delEntryRow();
                break;
            default:
                break;
        }
    }

    private void delEntryRow() {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        IDataModel model = this.getView().getService(IDataModel.class);

        // The selection comes from the client view. An empty array or a first index of -1 means
        // nothing is selected, and a tip then shows for 3000 milliseconds instead of deleting.
        int[] rowIndexes = proxy.getEntryState(ENTRY_ENTITY).getSelectedRows();
        if (rowIndexes.length <= 0 || rowIndexes[0] == -1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选中一行再进行操作。", "WorkingTimeFormPlugin_8", "bos-bd-formplugin", new Object[0]),
                    3000);
        } else {
            model.deleteEntryRows(ENTRY_ENTITY, rowIndexes);

            // After the delete, each remaining row's day is rewritten from its seq value.
            setDay();
        }
    }

    private void addEntryRow() {
        IDataModel model = this.getView().getService(IDataModel.class);
        AbstractGrid grid = this.getView().getControl(ENTRY_ENTITY);

        model.getDataEntity(true);
        // createNewEntryRow returns the new row's index, which is used both to select the row and
        // to index the grid's data entities.
        int newRowKey = model.createNewEntryRow(ENTRY_ENTITY);
        // 自动选中新增行
        grid.selectRows(newRowKey, true);

        EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
        DynamicObject[] dataEntities = entryGrid.getEntryData().getDataEntitys();
        // A hand-added row takes its own seq value as its day, the same rule setDay applies after
        // a delete.
        this.getModel().setValue(DAY, dataEntities[newRowKey].getInt(SEQ), newRowKey);
    }

    /**
     * Copies each row's seq into day by position, so every row, including rows that had weekday
     * names, ends up with a numeric day.
     */
    private void setDay() {
        EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
        DynamicObject[] dataEntities = entryGrid.getEntryData().getDataEntitys();
        for (int i = 0; i < dataEntities.length; i++) {
            this.getModel().setValue(DAY, dataEntities[i].getInt(SEQ), i);
        }
    }
}
