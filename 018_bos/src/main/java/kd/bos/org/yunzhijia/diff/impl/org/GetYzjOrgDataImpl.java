/*
 * Fetches every organization from the cloud-hub org service and returns the list under "yzj_org".
 * If the call does not succeed, it returns the map built by the inherited getErrorDataMap instead.
 */
package kd.bos.org.yunzhijia.diff.impl.org;

import java.util.HashMap;
import java.util.Map;

import kd.bos.org.yunzhijia.diff.impl.GetYzjDataImpl;
import kd.bos.yzj.interfaces.IYzjOrgService;
import kd.bos.yzj.model.YzjData;
import kd.bos.yzj.service.YzjServiceFactory;

public class GetYzjOrgDataImpl extends GetYzjDataImpl {

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public Map<String, Object> getBizData() {
        Map<String, Object> yzjdata = new HashMap<>();
        IYzjOrgService yzjService = YzjServiceFactory.getOrgService();
        YzjData yzjData = yzjService.getAll();
        if (!yzjData.isSuccess()) {
            return getErrorDataMap(yzjData);
        }
        yzjdata.put("yzj_org", yzjData.getDataList());
        return yzjdata;
    }

}
