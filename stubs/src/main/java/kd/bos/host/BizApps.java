// Stand-in for the platform: the business-app service over the form metadata (bos_formmeta).
package kd.bos.host;

import kd.bos.devportal.api.BizAppService;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

public class BizApps implements BizAppService {
    @Override
    public String getAppIdByFormNum(String formNum) {
        return BizAppServiceHelp.getAppIdByFormNum(formNum);
    }
}
