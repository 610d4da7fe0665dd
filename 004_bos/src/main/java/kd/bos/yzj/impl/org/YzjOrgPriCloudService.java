/*
 * Private-cloud organization sync that reuses the public-cloud service. It changes only weight
 * updates, which send no request.
 */
package kd.bos.yzj.impl.org;

import java.util.List;

import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.org.YzjOrgParam;

/**
 * 私有云部署的组织同步实现
 *
 * @see kd.bos.yzj.interfaces.IYzjOrgService
 */
public class YzjOrgPriCloudService extends YzjOrgPubCloudService {


    public YzjOrgPriCloudService(YzjConfig config) {
        super(config);
    }

    @Override
    public void updateWeightById(List<YzjOrgParam> orgModelList) {
        // When the integration is disabled, the parameters are left untouched. Each one keeps
        // whatever success flag it already had.
        if (config.isEnable()) {
            for (YzjOrgParam orgModel : orgModelList) {
                orgModel.setSuccess(true);
            }
        }
    }

}
