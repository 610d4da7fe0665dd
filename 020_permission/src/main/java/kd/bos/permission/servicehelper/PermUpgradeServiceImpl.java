/*
 * After the upgrade SQL runs, hands the old data-rule upgrade to UpgradeDataRuleUtil in its
 * continue mode and sets success from the boolean it returns, copying its process text into error
 * info on false. An exception is logged and rethrown as a KDBizException holding only the
 * localized message. The original exception is not attached as its cause.
 */
package kd.bos.permission.servicehelper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.UpgradeDataRuleUtil;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 旧数据规则处理
 */
public class PermUpgradeServiceImpl implements IUpgradeService {
    private static final String SYSTEM_TYPE = "bos-mservice-permission";
    private static Log logger = LogFactory.getLog(PermUpgradeServiceImpl.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try {
            result.setLog(ResManager.loadKDString("开始执行旧数据规则升级", "PermUpgradeServiceImpl_0", SYSTEM_TYPE));
            StringBuilder pProcessInfo = new StringBuilder();
            // The StringBuilder collects the utility's progress text, which is read only when the
            // utility reports failure.
            boolean upgradeResult = UpgradeDataRuleUtil.upgrade(UpgradeDataRuleUtil.UPGRADE_MODE_CONTINUE, pProcessInfo);
            if(upgradeResult) {
                result.setSuccess(true);
            }else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog(ResManager.loadKDString("旧数据规则升级执行完毕", "PermUpgradeServiceImpl_1", SYSTEM_TYPE));
            return result;
        } catch (Exception e) {
            // The result updated here is discarded, since this branch always throws.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("旧数据规则升级执行异常", "PermUpgradeServiceImpl_2", SYSTEM_TYPE);
            logger.error(errorInfo, e);
            throw new KDBizException(errorInfo);
        }
    }
}
