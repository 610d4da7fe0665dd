/*
 * Cancels a delete from the measurement unit list when any selected unit is flagged ispreset, and
 * shows a tip.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class MeasureUnitsListPlugin extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        if (event.getSource() instanceof AbstractOperate) {
            AbstractOperate oper = (AbstractOperate) event.getSource();
            // Only the "delete" operation is checked; every other operation proceeds.
            if (oper.getOperateKey().equals("delete")){
                isPreset(event);
            }
        }
    }

    /**
     * Loads bd_measureunits records into a map keyed by primary key, then looks up each selected
     * row in it. One preset row cancels the whole delete, and the tip is repeated for each preset
     * row found.
     */
    private void isPreset(BeforeDoOperationEventArgs event) {
        ListSelectedRowCollection col = ((ListView) this.getView()).getSelectedRows();
        ORM orm = ORM.create();
        QFilter[] qf = new QFilter[1];
        DynamicObjectCollection objcols = orm.query("bd_measureunits", qf);
        Map<Object, DynamicObject> map = new HashMap<>(objcols.size());
        for (DynamicObject obj : objcols) {
            map.put(obj.getPkValue(), obj);
        }
        for (ListSelectedRow row : col) {
            DynamicObject obj = map.get(row.getPrimaryKeyValue());
            if (obj.getBoolean("ispreset")) {
                this.getView().showTipNotification(ResManager.loadKDString("系统预设的计量单位不能删除！", "MeasureUnitsListPlugin_0", "bos-bd-formplugin",
                        new Object[0]));
                event.setCancel(true);
            }
        }
    }
}
