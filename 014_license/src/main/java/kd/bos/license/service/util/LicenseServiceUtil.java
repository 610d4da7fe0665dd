/*
 * Merges new messages into the cached upload-registered-user progress record, stored back as JSON.
 * It also reports whether the legal_person_assign parameter is on, read from the cached parameters
 * of one fixed application, view type, organisation and account book.
 */
package kd.bos.license.service.util;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * @name LicenseServiceUtil  
 * @description 工具类
 **/
public class LicenseServiceUtil {
	/**
	 * Either message may be null to keep its current value; the whole record is fetched, patched
	 * and re-serialised.
	 */
	public static void setUploadRegUserMsg(String downloadMsg, String updateMsg) {
		SyncLicenseProgressInfo info = LicenseServiceHelper.getUploadRegUserProgress();
		if (downloadMsg != null) {
			info.setDownloadMsg(downloadMsg);
		}
		if (updateMsg != null) {
			info.setUpdateMsg(updateMsg);
		}
		String uploadRegUserProgress = SerializationUtils.toJsonString(info);
		LicenseCache.updateUploadRegUserProgress(uploadRegUserProgress);
	}
	public static boolean isEnableLegalPersonAssign(){
		String sysParamKey = "legal_person_assign";
		return isEnableSysParam(sysParamKey);
	}
	private static boolean isEnableSysParam(String sysParamKey) {
		Object isEnable = getParameterFromCache(sysParamKey);
		// A missing map or key gives false; otherwise only a value whose text is "true", ignoring
		// case, gives true.
		return isEnable != null ? Boolean.parseBoolean(isEnable.toString()) : false;
	}

	private static Object getParameterFromCache(String key) {
		// 从参数控制器获取object参数
		AppParam appParam = new AppParam();
		appParam.setAppId("83bfebc8000037ac");
		appParam.setViewType("15");
		appParam.setOrgId(100000L);
		appParam.setActBookId(0l);
		Map<String, Object> paramMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
		return paramMap == null ? null : paramMap.get(key);

	}
}
