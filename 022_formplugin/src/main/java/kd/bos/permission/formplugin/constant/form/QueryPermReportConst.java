/*
 * Holds the report entity names, filter field keys and selection keys for the permission query
 * report, plus two methods that return localized operation texts.
 */
package kd.bos.permission.formplugin.constant.form;

import kd.bos.dataentity.resource.ResManager;

public interface QueryPermReportConst {
	/**
	 * Returned from a method rather than stored in a field, so ResManager is called on each use,
	 * under resource id QueryPermReportConst_2 in CommonConst.SYSTEM_TYPE, with the Chinese
	 * literal as the default text.
	 */
	public static String getOP_NAME_LOGIN() {
		return ResManager.loadKDString("查询", "QueryPermReportConst_2",
				CommonConst.SYSTEM_TYPE, new Object[0]);
	}

	public static String getOP_DESC_LOGINSUCCESS() {
		return ResManager.loadKDString("查询成功", "QueryPermReportConst_3",
				CommonConst.SYSTEM_TYPE, new Object[0]);
	}
	
	String BASE_APP_ID = "83bfebc8000037ac";

	String ROLE_PERM_REPORT_ENTITY = "role_perm_report";

	String USER_PERM_REPORT_ENTITY = "userspermreport";

	String ORGS = "orgs";
	
	String USERS = "users";
	
	String CLOUD_FILTER = "cloudfilter";
	
	String APPS = "apps";
	
	String OBJECT_TYPES = "objecttypes";
	// 权限项集合，权限状态(设置)
	String PERM_FILTER = "permfilter";

	String SELECT_PERM_STATUS = "selectpermstatus";// 权限状态
	String SELECT_DIM_TYPE = "selectdimtype";// 选取权限维度
	String SELECT_ROLE = "selectrole";// 选取角色
	String SELECT_BIZROLE = "selectbizrole";// 选取业务角色
	String SELECT_CLOUD = "selectcloud";// 选取云
	String SELECT_APP = "selectapp";// 选取业务应用
	String SELECT_ENTITY_TYPE = "selectentitytype";// 选取对象类型
	String SELECT_PERM = "selectperm";// 设置权限项

}
