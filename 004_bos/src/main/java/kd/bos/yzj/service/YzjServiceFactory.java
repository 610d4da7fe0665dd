/*
 * Creates the Yunzhijia service objects for organisations, users, attendance and partners. Each
 * no-argument getter loads the current config through YzjConfigServiceHelper and passes it to its
 * overload. The overload rejects a null config with a KDBizException; otherwise it builds a new
 * service bound to that config on every call. The isPublicCloud flag picks the public or private
 * cloud implementation, except for attendance, which has a single implementation.
 */
package kd.bos.yzj.service;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.impl.attendance.YzjAttendancePubCloudService;
import kd.bos.yzj.impl.org.YzjOrgPriCloudService;
import kd.bos.yzj.impl.org.YzjOrgPubCloudService;
import kd.bos.yzj.impl.partner.YzjPartnerPriCloudService;
import kd.bos.yzj.impl.partner.YzjPartnerPubCloudService;
import kd.bos.yzj.impl.user.YzjUserPriCloudService;
import kd.bos.yzj.impl.user.YzjUserPubCloudService;
import kd.bos.yzj.interfaces.IYzjAttendanceService;
import kd.bos.yzj.interfaces.IYzjOrgService;
import kd.bos.yzj.interfaces.IYzjPartnerService;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.YzjConfig;

public class YzjServiceFactory {

    public static IYzjOrgService getOrgService() {
        YzjConfig config = YzjConfigServiceHelper.getConfig();
        return getOrgService(config);
    }

    /**
     * A null config fails fast with a localized message instead of producing a service. A true
     * isPublicCloud gives the public cloud class and false gives the private one.
     */
    public static IYzjOrgService getOrgService(YzjConfig config) {
        if (config == null) {
            throw new KDBizException(getNoConfigErrorMessage());
        }
        if (config.isPublicCloud()) {
            return new YzjOrgPubCloudService(config);
        } else {
            return new YzjOrgPriCloudService(config);
        }
    }

    public static IYzjUserService getUserService() {
        YzjConfig config = YzjConfigServiceHelper.getConfig();
        return getUserService(config);
    }

    public static IYzjUserService getUserService(YzjConfig config) {
        if (config == null) {
            throw new KDBizException(getNoConfigErrorMessage());
        }
        if (config.isPublicCloud()) {
            return new YzjUserPubCloudService(config);
        } else {
            return new YzjUserPriCloudService(config);
        }
    }

    public static IYzjAttendanceService getClockInService() {
        YzjConfig config = YzjConfigServiceHelper.getConfig();
        return getClockInService(config);
    }

    /**
     * Always returns the public cloud attendance service; isPublicCloud is not consulted here, and
     * only the null check applies.
     */
    public static IYzjAttendanceService getClockInService(YzjConfig config) {
        if (config == null) {
            throw new KDBizException(getNoConfigErrorMessage());
        }
        return new YzjAttendancePubCloudService(config);
    }

    public static IYzjPartnerService getPartnerService() {
        YzjConfig config = YzjConfigServiceHelper.getConfig();
        return getPartnerService(config);
    }

    public static IYzjPartnerService getPartnerService(YzjConfig config) {
        if (config == null) {
            throw new KDBizException(getNoConfigErrorMessage());
        }
        if (config.isPublicCloud()) {
            return new YzjPartnerPubCloudService(config);
        } else {
            return new YzjPartnerPriCloudService(config);
        }
    }

    /**
     * The text is loaded from the bos-yunzhijia resource under the key YzjServiceFactory_0, so the
     * message follows the current language.
     */
    private static String getNoConfigErrorMessage() {
        return ResManager.loadKDString("云之家配置信息的参数不能为空。", "YzjServiceFactory_0", "bos-yunzhijia",
            new Object[0]);
    }
}
