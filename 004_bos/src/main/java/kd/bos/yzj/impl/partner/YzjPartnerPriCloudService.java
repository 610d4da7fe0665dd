/*
 * Private-cloud partner sync that adds nothing to the public-cloud implementation.
 */
package kd.bos.yzj.impl.partner;

import kd.bos.yzj.model.YzjConfig;

/**
 * 云之家伙伴同步接口实现(私有云实现)
 *
 * @see kd.bos.yzj.interfaces.IYzjPartnerService
 */
public class YzjPartnerPriCloudService extends YzjPartnerPubCloudService {

    public YzjPartnerPriCloudService(YzjConfig config) {
        super(config);
    }

}
