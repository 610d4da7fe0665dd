/*
 * Private-cloud user sync that adds nothing to the public-cloud implementation.
 */
package kd.bos.yzj.impl.user;

import kd.bos.yzj.model.YzjConfig;

/**
 * 私有云部署用户同步实现
 *
 * @see kd.bos.yzj.interfaces.IYzjUserService
 */
public class YzjUserPriCloudService extends YzjUserPubCloudService {


    public YzjUserPriCloudService(YzjConfig config) {
        super(config);
    }

}
