/*
 * Upgrade hook that runs after the upgrade SQL. It calls UpgradeLangUtil.upgrade to fill in
 * missing abbreviation codes in the enabled-language table and reports the outcome as an
 * UpgradeResult with a log and error text. The version, iteration, database key and file name
 * parameters are not used.
 */
package kd.bos.inte.formplugin.upgrade;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class EnabledLanguageUpgradeServiceImpl implements IUpgradeService {

	private static Log logger = LogFactory.getLog(EnabledLanguageUpgradeServiceImpl.class);

	/**
	 * 后升级执行sql
	 */
	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

		UpgradeResult result = new UpgradeResult();
		// The level is set to "warning" before any work starts, so every returned result carries
		// it.
		result.setEl("warning");

		try {
			StringBuilder log = new StringBuilder();

			log.append(ResManager.loadKDString("开始执行启用语言表简码字段修复", "EnabledLanguageUpgradeServiceImpl_0", "bos-int-formplugin", new Object[0])).append("\r\n");
			StringBuilder pProcessInfo = new StringBuilder();
			
			//执行升级方法
			boolean upgradeResult=UpgradeLangUtil.upgrade(pProcessInfo, log);
			
			if(upgradeResult){
				result.setSuccess(true);
			}else{
				result.setSuccess(false);
				// The error text is whatever the utility collected before it rolled back.
				result.setErrorInfo(pProcessInfo.toString());
			}

			log.append(ResManager.loadKDString("启用语言表简码字段修复执行完毕", "EnabledLanguageUpgradeServiceImpl_1", "bos-int-formplugin", new Object[0])).append("\r\n");

			result.setLog(log.toString());
			
		} catch (Exception e) {
			// On an exception the result is filled in but never returned, because a KDBizException
			// is thrown after logging.
			result.setErrorInfo(e.getMessage());
			result.setSuccess(false);
			String errorInfo = ResManager.loadKDString("启用语言表简码字段修复执行异常", "EnabledLanguageUpgradeServiceImpl_2", "bos-int-formplugin", new Object[0]);
			logger.error(errorInfo, e);
			throw new KDBizException(errorInfo);
		}
		return result;
	}
}
