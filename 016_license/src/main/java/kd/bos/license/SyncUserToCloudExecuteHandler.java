package kd.bos.license;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.license.api.bean.CloudUserInfo;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * Uploads one page of registered users of the current product instance to the licence cloud
 * (kdproduct/prod_instance/member/sync), keeps the result key the cloud answers with, so that
 * the per-user results can be fetched later, and moves the upload progress on.
 */
public class SyncUserToCloudExecuteHandler extends PagingExecuteHandler {

    @Override
    protected String execute(List<CloudUserInfo> page) {
        Map<String, String> config = SynUserToCloudUtils.getCloudConfig();
        String url = SynUserToCloudUtils.assembleUrl(config, "kdproduct/prod_instance/member/sync");
        Map<String, Object> param = new HashMap<>(SynUserToCloudUtils.assembleParamData(config, page));
        String answer = SynUserToCloudUtils.executeHttpPost(url, param);
        // The result key is kept only when the answer parses to an exec result. A null or
        // unparsable answer is still returned as it is.
        if (answer != null && SynUserToCloudUtils.paraseExecResult(answer) != null) {
            SynUserToCloudUtils.addSyncResultKeyToCacheByExecString(answer);
        }
        return answer;
    }

    @Override
    protected void afterPage(int pageSize) {
        SyncLicenseProgressInfo info = LicenseServiceHelper.getUploadRegUserProgress();
        // The synced count grows by this page on top of the stored count, and the total stays as
        // stored. For example, 200 synced plus a page of 100 gives 300.
        LicenseServiceHelper.updateUploadRegUserProgress(true, info.getHasSyncNum() + pageSize, info.getSyncTotal(),
                false, false, false, false);
    }
}
