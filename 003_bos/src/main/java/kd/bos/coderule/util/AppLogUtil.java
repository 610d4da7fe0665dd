/*
 * Builds application log entries for code rule operations and hands them to the platform log
 * service. Each overload resolves the business object name and looks up its app id. It then fills
 * in the operation name and a description capped at 250 characters, and calls addLog. The
 * code-rule overloads prefix the description with the rule id and rule name.
 */
package kd.bos.coderule.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.StringUtils;

public class AppLogUtil {

	/**
	 * The log service is fetched once, when the class loads, and is shared by every call.
	 */
	private static ILogService service = ServiceFactory.getService(ILogService.class);

	/**
	 * The format strings are instance fields, so the static methods create a throwaway AppLogUtil
	 * just to read them.
	 */
	private final String OPNAME_FORMAT = ResManager.loadKDString("%s",
			"AppLogUtil_0", "bos-mservice-coderule");

	private final String OPDESC_CODERULE_FORMAT = ResManager.loadKDString(
			"编码规则ID:%s, 编码规则名称:%s, %s", "AppLogUtil_1",
			"bos-mservice-coderule");
	
	private static final String OPDESC_FORMAT = "%s";
	
	public static void insertAppLog(DynamicObject dynamicObject, String codeRuleId,String codeRuleName,String opName,String opDesc) {
		insertAppLog(dynamicObject.getDataEntityType().getName(), codeRuleId, codeRuleName, opName, opDesc);
	}

	public static void insertAppLog(String bizObjID, String codeRuleId,String codeRuleName,String opName,String opDesc) {
		AppLogInfo appLogInfo = new AppLogInfo(); 
		appLogInfo.setBizAppID(BizAppServiceHelp.getAppIdByFormNum(bizObjID));
		appLogInfo.setBizObjID(bizObjID);
		
		appLogInfo.setOpName(String.format(new AppLogUtil().OPNAME_FORMAT,opName));
		// Truncation happens after formatting, so a long rule id or name can push the caller's own
		// text past the 250-character cut.
		appLogInfo.setOpDescription(limitLength(String.format(new AppLogUtil().OPDESC_CODERULE_FORMAT,codeRuleId,codeRuleName,opDesc)));		
		service.addLog(appLogInfo);
	}
	
	public static void insertAppLog(DynamicObject dynamicObject,String opName,String opDesc){
		String bizObjID = dynamicObject.getDataEntityType().getName();
		
		insertAppLog(bizObjID,opName,opDesc);

    }
	
	public static void insertAppLog(String bizObjID,String opName,String opDesc){
		AppLogInfo appLogInfo = new AppLogInfo();
		appLogInfo.setBizAppID(BizAppServiceHelp.getAppIdByFormNum(bizObjID));
		appLogInfo.setBizObjID(bizObjID);
		AppLogUtil appLogUtil = new AppLogUtil();
		appLogInfo.setOpName(String.format(appLogUtil.OPNAME_FORMAT,opName));
		appLogInfo.setOpDescription(limitLength(String.format(OPDESC_FORMAT, opDesc)));
		service.addLog(appLogInfo);
	}
	
	private static String limitLength(String desc){
		// Null or empty text is returned unchanged. A 300-character description keeps only
		// characters 0 to 249.
		if(StringUtils.isNotEmpty(desc) && desc.length()>250){
			desc = desc.substring(0, 250);
		}
		return desc;
	}
}
