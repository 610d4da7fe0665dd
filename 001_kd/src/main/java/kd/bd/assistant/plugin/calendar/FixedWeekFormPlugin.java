/*
 * Save-time plugin that builds the fixed-week holiday label from the month, week-of-month and
 * day-of-week fields.
 */
package kd.bd.assistant.plugin.calendar;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 固定星期假日
 *
 */
public class FixedWeekFormPlugin extends AbstractFormPlugin {

    private static final String WEEK_OF_MONTH = "weekofmonth";
    private static final String DAY_OF_WEEK = "dayofweek";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOp = (FormOperate) args.getSource();
        String operateKey = formOp.getOperateKey();
        if ("save".equals(operateKey)) {
            String month = (String) this.getModel().getValue("month");
            String weekOfMonth = (String) this.getModel().getValue(WEEK_OF_MONTH);
            String dayOfWeek = (String) this.getModel().getValue(DAY_OF_WEEK);
            // With the default texts, month 5, week 2 and a day value d give 5月第2个d. The
            // day-of-week value is appended exactly as stored.
            this.getModel().setValue("holiday", month + ResManager.loadKDString("月第", "FixedWeekFormPlugin_0", "bos-bd-formplugin", new Object[0]) + weekOfMonth + ResManager.loadKDString("个", "FixedWeekFormPlugin_1", "bos-bd-formplugin", new Object[0]) + dayOfWeek);
        }
    }
}
