/*
 * After the upgrade SQL runs, calls UpgradeRoleDimTypeUtil to upgrade role permission control
 * types and reports only through the returned UpgradeResult. Success follows the utility's
 * boolean, and its process text becomes the log. Exceptions are caught, logged and returned as a
 * failed result, never rethrown.
 */
package kd.bos.permission.servicehelper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.UpgradeRoleDimTypeUtil;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class RoleDimTypeUpgradeServiceImpl implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(RoleDimTypeUpgradeServiceImpl.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try {
            result.setLog(ResManager.loadKDString("开始执行角色权限控制类型升级", "RoleDimTypeUpgradeServiceImpl_0",
                "bos-mservice-permission"));
            StringBuilder pProcessInfo = new StringBuilder();
            // 执行升级
            boolean upgradeResult = UpgradeRoleDimTypeUtil.upgrade(pProcessInfo);
            if (upgradeResult) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            // The process text is logged whether or not the upgrade succeeded, so on failure it
            // appears both here and in error info.
            result.setLog(pProcessInfo.toString());
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("角色权限控制类型升级执行异常", "RoleDimTypeUpgradeServiceImpl_1",
                "bos-mservice-permission");
            // No exception leaves the method; the caller learns of it only through success false
            // and the message in error info.
            logger.error(errorInfo, e);
        }
        return result;
    }
}
