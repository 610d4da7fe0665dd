package kd.bos.base.task;

import java.util.List;

/** Clears the sample base data by its creation time, and a missing entity that is only logged. */
public class SampleClearTask extends AbstractBaseDataClearTask {

    @Override
    protected void addBaseDataClearParam(List<BaseDataClearParam> list) {
        // Uses the default date property, the creation time, which is what clears the old rows.
        list.add(new BaseDataClearParam("bas_clearsample"));
        // A null entry and an unknown date property go in too, to show the task carries on past
        // them.
        list.add(null);
        BaseDataClearParam byModifyTime = new BaseDataClearParam("bas_clearsample");
        byModifyTime.setDatePropertyName("nosuchdate");
        list.add(byModifyTime);
    }
}
