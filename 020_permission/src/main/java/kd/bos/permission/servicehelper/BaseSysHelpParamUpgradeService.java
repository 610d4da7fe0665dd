/*
 * Before the upgrade SQL runs, reads one t_bas_sysparameter row of subsystem
 * 'application/SYS/base' and, when a cached application parameter's "checkboxfield" value is true,
 * rewrites that row's JSON so "knowledge_search" is false. Each outcome, including an exception,
 * is reported in the returned UpgradeResult rather than thrown.
 */
package kd.bos.permission.servicehelper;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 升级sql组件处理
 * 参数开启时关闭系统参数中的知识库搜索
 */
public class BaseSysHelpParamUpgradeService implements IUpgradeService {

	private static final Log logger = LogFactory.getLog(BaseSysHelpParamUpgradeService.class);

	public UpgradeResult beforeExecuteSqlWithResult(String ver, String itr, String dbrouteKey, String sqlFileName) {
		logger.info("BaseSysHelpParamUpgradeService.start");
		UpgradeResult result = new UpgradeResult();
		try {
			String sql = "SELECT t.fid,t.fsubsystem,fdata from t_bas_sysparameter t where FSUBSYSTEM = 'application/SYS/base' ";
			String algoKey = this.getClass().getName() + ".query_t_bas_sysparameter";
			DataSet ds = DB.queryDataSet(algoKey, DBRoute.basedata, sql);
			String fid = "";
			String fdata = "";
			// Only the first returned row is read. The query has no ORDER BY, so if several rows
			// match, the database decides which one is used.
			if (ds.hasNext()) {
				Row row = ds.next();
				fid = row.getString(0);
				fdata = row.getString(2);// json
			}
			// If the id or the data is empty, nothing is updated, but the result is still marked
			// successful below.
			if (StringUtils.isNotEmpty(fid) && StringUtils.isNotEmpty(fdata)) {
				AppParam param = new AppParam();
				param.setAppId("83bfebc800003dac");
				param.setOrgId(100000l);
				param.setViewType("15");
				Boolean paramFlag = (Boolean)SystemParamServiceHelper.loadAppParameterFromCache(param, "checkboxfield");

				// The JSON is parsed before the flag is tested, so malformed data fails the
				// upgrade even when the flag is off or null.
				JSONObject json = JSONObject.parseObject(fdata);
				if (null != paramFlag && paramFlag) {
					// Other keys are kept and only this one is added or overwritten:
					// {"a":1,"knowledge_search":true} becomes {"a":1,"knowledge_search":false}.
					json.put("knowledge_search", Boolean.FALSE);
					fdata = json.toJSONString();
					String updateSql = "update t_bas_sysparameter set fdata = ? where fid = ?"
							+ " and FSUBSYSTEM = 'application/SYS/base' ";
					// The update also filters on the subsystem, so a row with the same id in
					// another subsystem is left alone.
					DB.execute(DBRoute.basedata, updateSql, new Object[]{fdata, fid});
					result.setLog("BaseSysHelpParamUpgradeService data update success");
				} else {
					result.setLog("BaseSysHelpParamUpgradeService no param update");
				}
			} else {
				result.setLog(
						"BaseSysHelpParamUpgradeService no data found, condition: FSUBSYSTEM = 'application/SYS/base'");
			}
			result.setSuccess(true);
		} catch (Exception e) {
			// Exceptions are not rethrown. This includes a parameter value that fails the Boolean
			// cast. The message goes to both error info and log.
			logger.error("beforeExecuteSqlWithResult", e);
			result.setErrorInfo(e.getMessage());
			result.setLog(e.getMessage());
			result.setSuccess(false);
		}
		logger.info("BaseSysHelpParamUpgradeService.end");
		return result;
	}
}
