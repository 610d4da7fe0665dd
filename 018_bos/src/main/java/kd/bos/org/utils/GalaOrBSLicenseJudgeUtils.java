/*
 * Tells whether the BOS_GALAXY licence group is licensed, asking the licence service on every
 * call.
 */
package kd.bos.org.utils;

import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 许可版本判断：是否星瀚（Galaxy）版许可。由许可服务校验许可分组，没有该许可时为否。
 */
public class GalaOrBSLicenseJudgeUtils {

    /**
     * 星瀚版许可的许可分组编码
     */
    private static final String GALAXY_LICENSE_GROUP = "BOS_GALAXY";

    public static boolean isGalaxyLicense() {
        LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup(GALAXY_LICENSE_GROUP);
        // A null result, or a null or false hasLicense, all count as not licensed.
        return result != null && Boolean.TRUE.equals(result.getHasLicense());
    }
}
