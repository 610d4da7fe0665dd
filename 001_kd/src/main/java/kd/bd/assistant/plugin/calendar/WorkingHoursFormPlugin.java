/*
 * Keeps a working-hours entry in step with its times: when a row's start or end time changes, it
 * recomputes the duration in hours, and just before save it joins every row's range into one
 * summary text field. Times are held as seconds since midnight, and -1 means unset.
 */
package kd.bd.assistant.plugin.calendar;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 工作时间-单据插件
 */
public class WorkingHoursFormPlugin extends AbstractFormPlugin {
    private static final String START_TIME = "starttime";
    private static final String END_TIME = "endtime";
    private static final String DURATION = "duration";
    private static final String HOURS = "hours";
    private static final String HOURS_SUMMARY = "hourssummary";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String OPT_SAVE = "save";

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);

        FormShowParameter parameter = args.getFormShowParameter();
        // 打开方式为模态
        parameter.getOpenStyle().setShowType(ShowType.Modal);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        String name = evt.getProperty().getName();
        // Both fields are read back from the model, so a change to either one recomputes the
        // duration from the pair.
        if (START_TIME.equals(name) || END_TIME.equals(name)) {
            Integer startTime = (Integer) this.getModel().getValue(START_TIME);
            Integer endTime = (Integer) this.getModel().getValue(END_TIME);
            if (startTime != -1 && endTime != -1) {
                double time = 0D;
                // An end earlier than the start is taken to cross midnight: start 79200 (22:00)
                // and end 21600 (06:00) give 86400 - 79200 + 21600 = 28800 seconds, which is 8
                // hours.
                if (endTime < startTime) {
                    time = 24 * 3600 - startTime + endTime;
                } else {
                    time = endTime - startTime;
                }

                this.getModel().setValue(DURATION, time / 3600);
            } else {
                // If either time is -1, the duration is reset to zero.
                this.getModel().setValue(DURATION, BigDecimal.ZERO);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOp = (FormOperate) args.getSource();
        String operateKey = formOp.getOperateKey();
        if (OPT_SAVE.equals(operateKey)) {
            // Runs only for the save operation, so the summary matches the rows as saved; two
            // rows, for example, give text like 08:30-12:00,13:30-18:00.
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
            List<String> timeStrList = new ArrayList<>();
            for (DynamicObject object : entryEntity) {
                timeStrList.add(formatTimeStr(object.getInt(START_TIME)) + "-"
                        + formatTimeStr(object.getInt(END_TIME)));
            }

            this.getModel().setValue(HOURS_SUMMARY, String.join(",", timeStrList));
        }
    }

    /**
     * Turns seconds since midnight into HH:mm: 30600 becomes 510 minutes, which is 08:30. Leftover
     * seconds are dropped and the hour wraps at 24, so 86400 gives 00:00.
     */
    private static String formatTimeStr(int time) {
        time /= 60;
        int minute = time % 60;
        int hour = time / 60 % 24;
        return String.format("%02d:%02d", hour, minute);
    }
}
