/*
 * Builds the role permission report as one in-memory data set. It reads the role, app, entity
 * type, permission item and cloud selections from the filter panel and queries role permission
 * rows through the ORM with the matching conditions. It then joins those rows to app and cloud
 * names read with raw SQL from the metadata database in the user's language. Head filters narrow
 * the joined rows, and the result is ordered by the user's sort or by a fixed column order.
 */
package kd.bos.permission.formplugin.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 角色权限查询报表
 */

public class RolePermissionListDataRpt extends AbstractReportListDataPlugin {

	/**
	 * Also serves as the algorithm key for both the ORM query and the raw SQL query below.
	 */
	private final String algoKey = getClass().getName();
	// 角色权限查询排序字段
	private static final String[] orderString = { "number", "name", "bizcloud", "bizapp", "entitytype",
			"permitem" };

	/**
	 * A selection that is absent stays null and adds no condition; a present but empty selection
	 * produces an empty list.
	 */
	@Override
	public DataSet query(ReportQueryParam quertParam, Object args) throws Throwable {
		// 1、条件(规则)
		FilterInfo filterInfo = quertParam.getFilter();

		List<String> roles = null;

		List<String> apps = null;

		String appIds = null;

		List<String> entityTypes = null;

		List<String> perms = null;

		List<String> clouds = null;

		String cloudIds = null;

		DynamicObjectCollection selectRoles = filterInfo.getDynamicObjectCollection("selectrole");

		DynamicObjectCollection selectApps = filterInfo.getDynamicObjectCollection("selectapp");

		DynamicObjectCollection selectEntityTypes = filterInfo.getDynamicObjectCollection("selectentitytype");

		DynamicObjectCollection selectperms = filterInfo.getDynamicObjectCollection("selectperm");

		DynamicObjectCollection selectClouds = filterInfo.getDynamicObjectCollection("selectcloud");

		if (selectRoles != null) {
			roles = getObjectTypeList(selectRoles);
		}
		if (selectApps != null) {
			apps = getObjectTypeList(selectApps);
			// Quotes each id for an SQL IN list; for example, ids 1 and O'K become '1','O''K'.
			appIds = "'" + String.join("','", escapeSqlValues(apps)) + "'";
		}
		if (selectEntityTypes != null) {
			entityTypes = getObjectTypeList(selectEntityTypes);
		}
		if (selectperms != null) {
			perms = getObjectTypeList(selectperms);
		}

		if (selectClouds != null) {
			clouds = getObjectTypeList(selectClouds);
			cloudIds = "'" + String.join("','", escapeSqlValues(clouds)) + "'";
		}

		// The always-true base condition lets each optional selection be chained with and; with no
		// selections, every perm_roleperm row is read.
		QFilter roleFilter = new QFilter("1", "=", 1);
		if (roles != null) {
			roleFilter = roleFilter.and(new QFilter("roleid", "in", roles));
		}
		if (apps != null) {
			roleFilter = roleFilter.and(new QFilter("roleperm.bizapp", "in", apps));
		}
		if (entityTypes != null) {
			roleFilter = roleFilter.and(new QFilter("roleperm.entity", "in", entityTypes));
		}
		if (perms != null) {
			roleFilter = roleFilter.and(new QFilter("roleperm.permitem", "in", perms));
		}

		QFilter[] roleFilters = new QFilter[] { roleFilter };

		// The bizappnumber column is kept only as the join key for the metadata rows.
		DataSet roleDataSet = QueryServiceHelper.queryDataSet(algoKey, "perm_roleperm",
				"roleid.number as number,roleid.name as name,roleperm.bizapp.number as bizappnumber,roleperm.entity.number as entitytype,roleperm.permitem.name as permitem",
				roleFilters, null);

		// 获取所有系统
		String localeName = RequestContext.get().getLang().name();
		StringBuilder sql = new StringBuilder();
		// Both placeholders are bound to the same locale name, so only app and cloud names in the
		// current language match.
		sql.append("select app.fnumber number, apprtl.fname bizapp, cloudl.fname as bizcloud ")
				.append("from t_meta_bizapp app ")
				.append("inner join t_meta_appruntime_l apprtl on (apprtl.fappid = app.fnumber and apprtl.flocaleid = ?) ")
				.append("inner join t_meta_bizcloud cloud on app.fbizcloudid=cloud.fid ")
				.append("inner join t_meta_bizcloud_l cloudl on (cloudl.fid = cloud.fid and cloudl.flocaleid = ?) ");

		if (StringUtils.isNotEmpty(appIds)) {
			sql.append(" where app.fid in(").append(appIds).append(")");
		}
		if (StringUtils.isNotEmpty(cloudIds)) {
			// Picks the connector from whether an app clause was already written; with both
			// selections the tail reads where app.fid in(...) and cloud.fid in(...).
			sql.append(StringUtils.isNotEmpty(appIds) ? " and" : " where");
			sql.append(" cloud.fid in(").append(cloudIds).append(")");
		}

		Object[] params = new Object[] { localeName, localeName };
		DataSet cloudAppRunTimeDataSet = DB.queryDataSet(algoKey, DBRoute.meta, sql.toString(), params);

		// With an inner join, role rows whose app has no localized name and cloud match are
		// dropped; the output keeps four role columns plus bizapp and bizcloud.
		roleDataSet = roleDataSet.join(cloudAppRunTimeDataSet, JoinType.INNER).on("bizappnumber", "number")
				.select(new String[] { "number", "name", "entitytype", "permitem" },
						new String[] { "bizapp", "bizcloud" })
				.finish();

		String sortInfo = quertParam.getSortInfo();
		if (StringUtils.isNotEmpty(sortInfo)) {
			roleDataSet = roleDataSet.orderBy(new String[] { sortInfo });
		}

		List<QFilter> filters = filterInfo.getHeadFilters();
		if (!filters.isEmpty()) {
			for (QFilter qFilter : filters) {
				// Each head filter is turned into its string form and applied in turn, so all of
				// them must hold.
				roleDataSet = roleDataSet.filter(qFilter.toString());
			}
		}

		// The user's sort, when given, decides the final row order; otherwise the fixed ordering
		// is applied.
		return StringUtils.isNotEmpty(sortInfo) ? roleDataSet.orderBy(new String[] { sortInfo })
				: roleDataSet.orderBy(orderString);
	}

	/**
	 * Collects the id of each selected object as a string, in collection order and keeping
	 * duplicates.
	 */
	private List<String> getObjectTypeList(DynamicObjectCollection objList) {
		List<String> idList = new ArrayList<String>();
		for (DynamicObject obj : objList) {
			idList.add(String.valueOf(obj.getString("id")));
		}
		return idList;
	}

	// 转义单引号，供拼接到 SQL 字符串常量中使用
	private List<String> escapeSqlValues(List<String> values) {
		// Doubles every single quote; values without quotes pass through unchanged.
		List<String> escaped = new ArrayList<String>(values.size());
		for (String value : values) {
			escaped.add(value.replace("'", "''"));
		}
		return escaped;
	}

}
