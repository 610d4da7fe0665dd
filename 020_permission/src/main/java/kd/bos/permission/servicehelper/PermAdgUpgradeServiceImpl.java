/*
 * After the upgrade SQL runs, hands the old-administrator upgrade to UpgradeAdminUtil in its
 * continue mode and maps the boolean it returns onto the result's success flag. Any exception is
 * logged and rethrown as a KDBizException carrying the original cause and the "PermUgradeError"
 * code. In that case the caller gets no result at all.
 */
package kd.bos.permission.servicehelper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.UpgradeAdminUtil;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 旧管理员升级
 */
public class PermAdgUpgradeServiceImpl implements IUpgradeService {
    private static final String SYSTEM_TYPE = "bos-mservice-permission";
    private static Log logger = LogFactory.getLog(PermAdgUpgradeServiceImpl.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try {
            result.setLog(ResManager.loadKDString("开始执行旧管理员升级", "PermAdgUpgradeServiceImpl_0", SYSTEM_TYPE));
            StringBuilder pProcessInfo = new StringBuilder();
            // The utility fills pProcessInfo, which is copied into error info only when the
            // utility reports failure.
            boolean upgradeResult = UpgradeAdminUtil.upgrade(UpgradeAdminUtil.UPGRADE_MODE_CONTINUE, pProcessInfo);
            if (upgradeResult) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog(ResManager.loadKDString("旧管理员升级执行完毕", "PermAdgUpgradeServiceImpl_1", SYSTEM_TYPE));
            return result;
        } catch (Exception e) {
            // These result fields are never returned, because this branch always ends by throwing.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("旧管理员升级执行异常", "PermAdgUpgradeServiceImpl_2", SYSTEM_TYPE);
            logger.error(errorInfo, e);
            throw new KDBizException(e, ErrorCode.of("PermUgradeError",SYSTEM_TYPE,"afterExecuteSqlWithResult",errorInfo));
        }
    }
}
