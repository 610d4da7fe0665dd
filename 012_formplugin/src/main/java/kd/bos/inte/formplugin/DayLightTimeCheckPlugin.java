/*
 * Validates a daylight-saving period before the form's save operation and notifies the parent view
 * after a successful save. beforeDoOperation cancels the save when the start time is after the end
 * time. Otherwise it loads the start and end of every other inte_dst record and passes each pair
 * to checkTimeConflict, which uses checkTime to test for overlap with the values on the form.
 */
package kd.bos.inte.formplugin;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DayLightTimeCheckPlugin extends AbstractFormPlugin {

    private static final String STARTTIME = "starttime";

    private static final String ENDTIME = "endtime";

    private static final String SAVE = "save";

    private static final String BOS_INT_FORMPLUGIN = "bos-int-formplugin";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        //保存前检查日期合理性和日期是否冲突
        super.beforeDoOperation(evt);
        // The operation key decides whether any check runs; operations other than save pass
        // through without validation.
        FormOperate  operate = (FormOperate) evt.getSource();
        //保存前进行校验
        if(SAVE.equals(operate.getOperateKey())){
            Date starttime = (Date)this.getModel().getValue(STARTTIME);
            Date endtime = (Date)this.getModel().getValue(ENDTIME);
            // If either time on the form is empty, neither check runs and the save proceeds.
            if(starttime != null && endtime != null){
                //合理性校验
                if(starttime.after(endtime)){
                    evt.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadKDString("夏令时起止时间输入有误,请修正","DayLightTimeCheckPlugin_0",BOS_INT_FORMPLUGIN));
                    return;
                }else{
                    //重叠校验  与其他夏令时记录逐条比对
                    DynamicObject[] dyo = BusinessDataServiceHelper.load("inte_dst",STARTTIME+","+ENDTIME, new QFilter[]{new QFilter("id", "!=", this.getModel().getDataEntity().getPkValue())});
                    // Every other saved record with both times set is compared in turn. The loop does not stop at the
                    // first conflict, so one error notification is shown for each overlapping
                    // record, and the cancel flag stays set.
                    for (int i = 0; i < dyo.length; i++) {
                        Date startTime = (Date)dyo[i].get(STARTTIME);
                        Date endTime = (Date)dyo[i].get(ENDTIME);
                        if(startTime != null && endTime != null){
                            checkTimeConflict(startTime,endTime, evt);
                        }
                    }
                }
            }
        }
    }

    private void checkTimeConflict(Date stime, Date etime, BeforeDoOperationEventArgs evt) {
        if(checkTime(stime,etime)) {
            evt.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("夏令时时间冲突，请重新输入","DayLightTimeCheckPlugin_1",BOS_INT_FORMPLUGIN));
        }
    }


    /**
     * Returns true when the form's period and the given period overlap. They count as separate
     * only if the form's start is after the other end or the form's end is before the other start.
     * Both comparisons are strict, so a shared endpoint is a conflict: a form period ending on the
     * 10th and another starting on the 10th gives true. Both form times must be set, which
     * beforeDoOperation ensures before calling.
     */
    public boolean checkTime(Date stime, Date etime) {
        Date starttime = (Date)this.getModel().getValue(STARTTIME);
        Date endtime = (Date)this.getModel().getValue(ENDTIME);
        Boolean result = false;
        if(starttime.after(etime) || endtime.before(stime)){
            result= false;
        }else{
            result = true;
        }
        return result;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        // Only a successful save notifies. The message is shown on the parent view, and
        // sendFormAction is then called with that parent view so its pending actions are sent as
        // well.
        if(SAVE.equals(evt.getOperateKey()) && evt.getOperationResult().isSuccess()){
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功","DayLightTimeCheckPlugin_2",BOS_INT_FORMPLUGIN));
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }
}
