/*
 * Decides license needs for languages. Only zh_TW and en_US are license-controlled, each mapped to
 * its own license group that is checked through LicenseServiceHelper.checkGroup.
 */
package kd.bos.inte.formplugin.utils;

import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * @Description 许可处理公共类
 */
public class LicenseUtils {

	private static final String ZH_TW = "zh_TW";
	private static final String EN_US = "en_US";
	private static final String LANG_ZHTW = "LANG_ZHTW";
	private static final String LANG_ENUS = "LANG_ENUS";

	/**
	 * @Description 检查是否有许可
	 * @param langNumber
	 * @return true：有许可，false：没有许可
	 */
	public static boolean checkHasLicense(String langNumber) {
		// Other language codes, including null, return false without any license query. A false
		// result therefore covers both unlicensed and uncontrolled languages, and
		// isLicenseControlLang tells the two apart.
		if (ZH_TW.equals(langNumber) || EN_US.equals(langNumber)) {
			String group = "";
			if (ZH_TW.equals(langNumber)) {
				group = LANG_ZHTW;
			} else if (EN_US.equals(langNumber)) {
				group = LANG_ENUS;
			}
			LicenseCheckResult result = LicenseServiceHelper.checkGroup(group);
			if (result.getHasLicense()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @Description 检查当前语言是否需要许可控制
	 * @param langNumber
	 * @return true：需要许可控制，false：不需要许可控制
	 */
	public static boolean isLicenseControlLang(String langNumber) {
		// 繁体和英语需要许可控制
		if (ZH_TW.equals(langNumber) || EN_US.equals(langNumber)) {
			// Uses the same two language codes that checkHasLicense checks.
			return true;
		}
		return false;
	}
}
