package kd.bos.org.yunzhijia.diff.impl.user;

import java.util.HashMap;
import java.util.Map;

import kd.bos.org.yunzhijia.diff.impl.GetYzjDataImpl;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.YzjData;
import kd.bos.yzj.service.YzjServiceFactory;

/**
 * Produces the yunzhijia side of the user comparison: the users, the org admins, the part-time
 * jobs and the direct superiors. The first failed call returns its error map in place of data.
 */
public class GetYzjUserDataImpl extends GetYzjDataImpl {

    /**
     * Fetches users, org admins, part-time jobs and superiors in that order. The first failed call
     * stops the rest and returns only its error map; data from earlier calls is dropped.
     */
    @Override
    public Map<String, Object> getBizData() {
        Map<String, Object> yzjdata = new HashMap<>(4);
        IYzjUserService yzjService = YzjServiceFactory.getUserService();

        YzjData yzjData = yzjService.getAll();
        if (!yzjData.isSuccess()) {
            return getErrorDataMap(yzjData);
        }
        yzjdata.put(KEY_YZJ_USER, yzjData.getDataList());

        // The same variable is reused for each call, so each success check must come before the
        // next call overwrites it.
        yzjData = yzjService.getAllCharge();
        if (!yzjData.isSuccess()) {
            return getErrorDataMap(yzjData);
        }
        yzjdata.put(KEY_YZJ_ORG_ADMIN, yzjData.getDataList());

        yzjData = yzjService.getAllPartJob();
        if (!yzjData.isSuccess()) {
            return getErrorDataMap(yzjData);
        }
        yzjdata.put(KEY_YZJ_USER_PART_JOB, yzjData.getDataList());

        yzjData = yzjService.getAllSuperior();
        if (!yzjData.isSuccess()) {
            return getErrorDataMap(yzjData);
        }
        yzjdata.put(KEY_YZJ_USER_SUPERIOR, yzjData.getDataList());
        return yzjdata;
    }
}
