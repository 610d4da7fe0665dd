/*
 * Form plugin that edits appointed dates as entry rows, while the record stores them as one
 * comma-separated holiday text. On binding, the text is split and each yyyy-MM-dd part is parsed
 * into the date field of a newly created row. The toolbar either adds an empty row and selects it,
 * or deletes the selected rows.
 */
package kd.bd.assistant.plugin.calendar;

import java.text.SimpleDateFormat;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 指定日插件.
 *
 */
public class AppointDateFormPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(AppointDateFormPlugin.class);

    private static final String ENTRY_ENTITY = "EntryEntity";

    private static final String BTN_ADD = "btnadd";
    private static final String BTN_DEL = "btndel";

    private static final String DATE = "date";

    @Override
    public void initialize() {
        // Only item clicks on this toolbar reach itemClick.
        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void afterBindData(EventObject e) {
        String holiday = (String) this.getModel().getValue("holiday");
        if (StringUtils.isNotBlank(holiday)) {
            String[] split = holiday.split(",");
            this.batchCreateNewEntryRow(split);
        }
    }

    private void batchCreateNewEntryRow(String[] split) {
        // All rows are created in one call, one per split part, and their indexes are then filled
        // in order.
        int[] rowIndex = this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, split.length);
        int i = 0;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        for (String d : split) {
            try {
                // The parse is evaluated before i++, so a part that fails to parse does not
                // advance i. The next date then goes into that row, and the last created row stays
                // blank.
                this.getModel().setValue(DATE, format.parse(d), rowIndex[i++]);
            } catch (Exception parseException) {
                logger.error(String.format("Parse date failed, date: %s", d));
            }
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_ADD:
                this.addEntryRow();
                break;
            case BTN_DEL:
                this.delEntryRow();
                break;
            default:
                break;
        }
    }

    private void delEntryRow() {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        IDataModel model = this.getView().getService(IDataModel.class);
        int[] rowIndexes = proxy.getEntryState("EntryEntity").getSelectedRows();
        // A -1 in the first slot means no real row is selected. In that case a tip is shown for
        // 3000 ms instead of deleting.
        if (rowIndexes.length > 0 && rowIndexes[0] != -1) {
            model.deleteEntryRows(ENTRY_ENTITY, rowIndexes);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "AppointDateFormPlugin_0", "bos-bd-formplugin", new Object[0]), 3000);
        }
    }

    private void addEntryRow() {
        IDataModel model = this.getView().getService(IDataModel.class);
        AbstractGrid grid = (AbstractGrid)this.getView().getControl(ENTRY_ENTITY);
        model.getDataEntity(true);
        int newRowKey = model.createNewEntryRow(ENTRY_ENTITY);
        // The new row is selected so its date can be entered straight away.
        grid.selectRows(newRowKey, true);
    }

}
