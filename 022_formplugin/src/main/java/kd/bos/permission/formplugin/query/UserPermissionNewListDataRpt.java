/*
 * Builds the dataset for a report of users' permissions, one row per user, dimension and
 * permission item. Up to six SQL queries over the permission tables are built in one shared,
 * reused StringBuilder, and all of them produce the same eight-column row layout. The
 * permission-status filter and the single-business-role switch decide which queries are built and
 * merged through Algo. The merged rows are then joined to dimension number and name and to app and
 * cloud names, given a constant dimension-type column, and finally sorted and filtered by the
 * report's column headers.
 */
package kd.bos.permission.formplugin.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DbInput;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class UserPermissionNewListDataRpt extends AbstractReportListDataPlugin {
	/**
	 * Holds the class name, which serves as the Algo key for every DbInput and dataset query
	 * below, so all of them run under one key.
	 */
	private final String algoKey = this.getClass().getName();
    
	/**
	 * Each label method returns a localized text already wrapped in single quotes, so it can be
	 * spliced straight into a SQL select list as a string literal or joined with the SQL ||
	 * operator.
	 */
	private String directDisFunc(){
		return ResManager.loadKDString("'用户授权--分配通用角色--权限禁用'", "UserPermissionNewListDataRpt_16", "bos-permission-formplugin", new Object[0]);
	}
	
    private String disPerm(){
    	return ResManager.loadKDString("'禁用'", "UserPermissionNewListDataRpt_17", "bos-permission-formplugin", new Object[0]);
    }
    
    private String yes(){
    	return ResManager.loadKDString("'是'", "UserPermissionNewListDataRpt_18", "bos-permission-formplugin", new Object[0]);
    }
    
    private String no(){
    	return ResManager.loadKDString("'否'", "UserPermissionNewListDataRpt_19", "bos-permission-formplugin", new Object[0]);
    }
    
    private String bizRoleDisFunc(){
    	return ResManager.loadKDString("'业务角色禁用权限--'", "UserPermissionNewListDataRpt_20", "bos-permission-formplugin", new Object[0]);
    }
    
    private String directFunc(){
    	return ResManager.loadKDString("'直接授权'", "UserPermissionNewListDataRpt_21", "bos-permission-formplugin", new Object[0]);
    }
    
    private String hasPerm(){
    	return ResManager.loadKDString("'有权'", "UserPermissionNewListDataRpt_22", "bos-permission-formplugin", new Object[0]);
    }
    
    private String role(){
    	return ResManager.loadKDString("'通用角色--'", "UserPermissionNewListDataRpt_23", "bos-permission-formplugin", new Object[0]);
    }
    
    private String bizRoleFunc(){
    	return ResManager.loadKDString("'业务角色补充权限--'", "UserPermissionNewListDataRpt_24", "bos-permission-formplugin", new Object[0]);
    }
    
    private String bizRole(){
    	return ResManager.loadKDString("'业务角色--'", "UserPermissionNewListDataRpt_25", "bos-permission-formplugin", new Object[0]);
    }
    
    private String containRole(){
    	return ResManager.loadKDString("' 包含的通用角色--'", "UserPermissionNewListDataRpt_26", "bos-permission-formplugin", new Object[0]);
    }
    
	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object o) {
		FilterInfo filterInfo = reportQueryParam.getFilter();
		//1. 从filter中获取参数
        DynamicObjectCollection orgs = filterInfo.getDynamicObjectCollection("orgs");
        // Only used when the dimension type is not the organization type; 0 means no single
        // dimension record is chosen.
        Long dim = filterInfo.getLong("dims");
        DynamicObjectCollection users = filterInfo.getDynamicObjectCollection("users");
        DynamicObjectCollection objectTypes = filterInfo.getDynamicObjectCollection("objecttypes");
        DynamicObjectCollection apps = filterInfo.getDynamicObjectCollection("apps");
        DynamicObjectCollection perms = filterInfo.getDynamicObjectCollection("permfilter");
        DynamicObjectCollection clouds = filterInfo.getDynamicObjectCollection("cloudfilter");
        // Decides which of the six queries are built and merged: 0 builds both groups, 1 only the
        // has-permission group, 2 only the disabled group.
        int selectPermStatus = filterInfo.getInt("selectpermstatus");
        String selectDimType = filterInfo.getString("selectdimtype");
        // A cleared dimension type falls back to the organization type, as the form shows it.
        if (StringUtils.isEmpty(selectDimType)) {
            selectDimType = "bos_org";
        }

        // Each selection becomes a quoted SQL IN list, or the ('') marker when nothing is
        // selected, which appendFilters then skips.
        String orgFilter = shiftToStr(orgs);
        String userFilter = shiftToStr(users);
        String entityFilter = shiftToStr(objectTypes);
        String appFilter = shiftToStr(apps);
        String permFilter = shiftToStr(perms);
        String cloudFilter = shiftToStr(clouds);

        // The language name is bound to every flocaleid placeholder, so role, business-role, app
        // and cloud names come back in the user's language.
        String localeName = RequestContext.get().getLang().name();
        // When single-business-role mode is on, the queries on user-level grant tables are never
        // built and only business-role sources are merged.
        boolean isSingleBizRole = PermCommonUtil.isEnableSingleBizRole();
        //2.拼接SQL，获取权限内容
        StringBuilder sql = new StringBuilder();
		Algo algo = Algo.create(algoKey);
		List<Field> permFields = new ArrayList<>(8);
		permFields.add(new Field("userid", DataType.LongType));		//用户id
		permFields.add(new Field("dimid", DataType.LongType));		//维度id
		permFields.add(new Field("includesuborg", DataType.StringType));	//是否包含下级
		permFields.add(new Field("permtype", DataType.StringType));		//权限类型
		permFields.add(new Field("permitemid", DataType.StringType));		//权限项
		permFields.add(new Field("objtype", DataType.StringType));		//功能对象
		permFields.add(new Field("appid", DataType.StringType));		//应用编码
		permFields.add(new Field("permstatus", DataType.StringType));		//权限状态
		// All six DbInputs share this RowMeta, so every SQL select must produce these eight
		// columns in this order under these aliases for the union to line up.
		RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[]{}));
		DbInput userDisPermInput = null;//用户权限禁用表
		DbInput bizRoleDisPermInput = null;//业务角色禁用权限表
		DbInput userDirectPermInput = null;//用户权限表的直接授权
		DbInput userRolePermInput = null;//用户权限表的间接授权（通用角色）
		DbInput bizRoleFunPermInput = null;//业务角色功能权限表
		DbInput bizRoleComPermInput = null;//业务角色包含通用角色权限表
		if(selectPermStatus == 0 || selectPermStatus == 2) { //选项：是否有权；0：全部；1：有权；2：禁用
			//用户授权-->分配通用角色-->权限禁用
			if(!isSingleBizRole) {//判断是否开启单一业务角色模式，未开启：true; 已开启：false;
				// Reads user-level disabled permissions with source '2', turning the
				// include-sub-organization flag '1' into the localized yes text and anything else
				// into no.
				sql.append("select ")
						.append("dp.fuserid as userid,dp.forgid as dimid,case when dp.fisincludesuborg='1' then ")
						.append(yes()).append(" else ").append(no()).append(" end as includesuborg,")
						.append(directDisFunc()).append(" as permtype,")
						.append("dp.fpermitemid as permitemid,dp.fentitytypeid as objtype,dp.fbizappid as appid,")
						.append(disPerm()).append(" as permstatus ")
						.append("from t_perm_disfunperm dp ")
						.append("where dp.fuserid in ").append(userFilter).append(" and dp.fdimtype = ? and dp.fsource='2' ");
				appendFilters(sql, orgFilter, "dp", "forgid");
				appendFilters(sql, permFilter, "dp", "fpermitemid");
				appendFilters(sql, entityFilter, "dp", "fentitytypeid");
				appendFilters(sql, appFilter, "dp", "fbizappid");
				// The single placeholder is the fdimtype condition in the where clause.
				Object[] params = new Object[]{selectDimType};
				userDisPermInput = new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
			}

			//业务角色禁用权限
			sql.setLength(0);
			// Built whether or not single-business-role mode is on, because every branch of the
			// status switch below that shows disabled rows uses it.
			sql.append("select ub.fuserid as userid,bo.forgid as dimid,case when bo.fisincludesuborg='1' then ")
					.append(yes()).append(" else ").append(no()).append(" end as includesuborg,")
					.append(bizRoleDisFunc()).append("||'”'||bl.fname||'”' as permtype,")
					.append("bdp.fpermitemid as permitemid,bdp.fentitytypeid as objtype,bdp.fbizappid as appid,")
					.append(disPerm()).append(" as permstatus ")
					.append("from t_perm_bizroledisperm bdp ")
					.append("join t_perm_userbizrole ub on bdp.fid = ub.fbizroleid ")
					.append("join t_perm_bizroleorg bo on bo.fid=bdp.fid ")
					.append("join t_perm_bizrole_l bl on (bl.fid=bdp.fid and bl.flocaleid = ?) ")
					.append("where ub.fuserid in ").append(userFilter).append(" and bo.fdimtype = ? ");
			appendFilters(sql, orgFilter, "bo", "forgid");
			appendFilters(sql, permFilter, "bdp", "fpermitemid");
			appendFilters(sql, entityFilter, "bdp", "fentitytypeid");
			appendFilters(sql, appFilter, "bdp", "fbizappid");
			// Values follow placeholder order: the locale in the bl join comes before the
			// dimension type in the where clause.
			Object[] params = new Object[]{localeName, selectDimType};
			bizRoleDisPermInput = new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
		}

		if(selectPermStatus == 0 || selectPermStatus == 1) {
			//用户授权
			if(!isSingleBizRole) {//判断是否开启单一业务角色模式，未开启：true; 已开启：false;
				//用户权限的直接授权
				sql.setLength(0);
				// Direct user grants come from joining the user permission header with its detail
				// rows and keeping only detail rows whose source is '1'.
				sql.append("select ")
						.append("up.fuserid as userid,up.forgid as dimid,case when up.fisincludesuborg='1' then ")
						.append(yes()).append(" else ").append(no()).append(" end as includesuborg,")
						.append(directFunc()).append(" as permtype,")
						.append("upd.fpermitemid as permitemid,upd.fentitytypeid as objtype,upd.fbizappid as appid,")
						.append(hasPerm()).append(" as permstatus ")
						.append("from t_perm_userperm up ")
						.append("join t_perm_userpermdetail upd on up.fid=upd.fid ")
						.append("where up.fuserid in ").append(userFilter).append(" and up.fdimtype = ? and upd.fsource = '1' ");
				appendFilters(sql, orgFilter, "up", "forgid");
				appendFilters(sql, permFilter, "upd", "fpermitemid");
				appendFilters(sql, entityFilter, "upd", "fentitytypeid");
				appendFilters(sql, appFilter, "upd", "fbizappid");
				// Unlike the other queries, the dimension type here is the first element returned
				// by PermCommonUtil.getSuitableDimType, not the raw selected type.
				Object[] params = new Object[]{PermCommonUtil.getSuitableDimType(selectDimType)[0]};
				userDirectPermInput = new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);

				//用户权限的间接授权
				sql.setLength(0);
				// Grants that come through common roles: user-role rows with source '2', joined
				// through role, role name, role permission and detail, and only for enabled roles.
				sql.append("select " )
						.append("ur.fuserid as userid,ur.forgid as dimid,case when ur.fisincludesuborg='1' then ")
						.append(yes()).append(" else ").append(no()).append(" end as includesuborg,")
						.append(role()).append("||'”'||rl.fname||'”' as permtype,")
						.append("rpd.fpermitemid as permitemid,rpd.fentitytypeid as objtype,rpd.fbizappid as appid,")
						.append(hasPerm()).append(" as permstatus ")
						.append("from t_perm_userrole ur ")
						.append("join t_perm_role r on ur.froleid = r.fid ")
						.append("join t_perm_role_l rl on (ur.froleid = rl.fid and rl.flocaleid = ?) ")
						.append("join t_perm_roleperm rp on rp.froleid = r.fid ")
						.append("join t_perm_rolepermdetial rpd on rpd.fid = rp.fid ")
						.append("where r.fenable = '1' ").append("and ur.fuserid in ").append(userFilter)
						.append(" and ur.fdimtype = ? and ur.fsource = '2' ");
				appendFilters(sql, orgFilter, "ur", "forgid");
				appendFilters(sql, permFilter, "rpd", "fpermitemid");
				appendFilters(sql, entityFilter, "rpd", "fentitytypeid");
				appendFilters(sql, appFilter, "rpd", "fbizappid");
				// The locale is bound to the rl join and the dimension type to ur.fdimtype, in
				// that order.
				params = new Object[]{localeName, selectDimType};
				userRolePermInput = new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
			}

			//用户业务角色权限
			sql.setLength(0);
			// Extra permissions assigned directly to a business role, reaching users through
			// t_perm_userbizrole and limited to the business role's organizations of the selected
			// dimension type.
			sql.append("select ")
					.append("ub.fuserid as userid,bo.forgid as dimid,case when bo.fisincludesuborg='1' then ")
					.append(yes()).append(" else ").append(no()).append(" end as includesuborg,")
					.append(bizRoleFunc()).append("||'”'||bl.fname||'”' as permtype,")
					.append("bp.fpermitemid as permitemid,bp.fentitytypeid as objtype,bp.fbizappid as appid,")
					.append(hasPerm()).append(" as permstatus ")
					.append("from t_perm_userbizrole ub ")
					.append("join t_perm_bizrole_l bl on (ub.fbizroleid = bl.fid and bl.flocaleid= ?) ")
					.append("join t_perm_bizroleperm bp on bp.fid = bl.fid ")
					.append("join t_perm_bizroleorg bo on bo.fid = bl.fid ")
					.append("where ub.fuserid in ").append(userFilter).append(" and bo.fdimtype = ? ");
			appendFilters(sql, orgFilter, "bo", "forgid");
			appendFilters(sql, permFilter, "bp", "fpermitemid");
			appendFilters(sql, entityFilter, "bp", "fentitytypeid");
			appendFilters(sql, appFilter, "bp", "fbizappid");
			Object[] params = new Object[]{localeName, selectDimType};
			bizRoleFunPermInput = new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);

			//用户业务角色包含的通用角色权限
			sql.setLength(0);
			// Permissions of the common roles inside a business role; both the role and the
			// business-role-to-role link must be enabled ('1').
			sql.append("select ")
					.append("ub.fuserid as userid,bo.forgid as dimid,case when bo.fisincludesuborg='1' then ")
					.append(yes()).append(" else ").append(no()).append(" end as includesuborg,")
					.append(bizRole()).append("||'“'||bl.fname||'”'||")
					.append(containRole()).append("||'“'||rl.fname||'”' as permtype,")
					.append("rpd.fpermitemid as permitemid,rpd.fentitytypeid as objtype,rpd.fbizappid as appid,")
					.append(hasPerm()).append(" as permstatus ")
					.append("from t_perm_userbizrole ub ")
					.append("join t_perm_bizrole_l bl on (ub.fbizroleid = bl.fid and bl.flocaleid= ?) ")
					.append("join t_perm_bizrolecomrole bc on bc.fid = bl.fid ")
					.append("join t_perm_role r on bc.froleid = r.fid ")
					.append("join t_perm_role_l rl on (rl.fid = r.fid and rl.flocaleid = ?) ")
					.append("join t_perm_roleperm rp on rp.froleid = r.fid ")
					.append("join t_perm_rolepermdetial rpd on rpd.fid = rp.fid ")
					.append("join t_perm_bizroleorg bo on bo.fid = bl.fid ")
					.append("where r.fenable = '1' and bc.fenable = '1' ").append("and ub.fuserid in ").append(userFilter)
					.append(" and bo.fdimtype = ? ");
			appendFilters(sql, orgFilter, "bo", "forgid");
			appendFilters(sql, permFilter, "rpd", "fpermitemid");
			appendFilters(sql, entityFilter, "rpd", "fentitytypeid");
			appendFilters(sql, appFilter, "rpd", "fbizappid");
			// Three placeholders in order: business-role name locale, role name locale, then the
			// dimension type.
			params = new Object[]{localeName, localeName, selectDimType};
			bizRoleComPermInput = new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
		}

		DataSet allPermDS;
		// Only the inputs built above are named. For example, status 1 with single-business-role
		// mode built just the two business-role inputs, so the user-level ones are left out.
		if (selectPermStatus == 1) {//查有权
			allPermDS = isSingleBizRole ?
					algo.createDataSet(new Input[]{bizRoleFunPermInput, bizRoleComPermInput}) :
					algo.createDataSet(new Input[]{userDirectPermInput, userRolePermInput, bizRoleFunPermInput, bizRoleComPermInput});
		} else if (selectPermStatus == 2) {//查禁用
			allPermDS = isSingleBizRole ?
					algo.createDataSet(new Input[]{bizRoleDisPermInput}) :
					algo.createDataSet(new Input[]{userDisPermInput, bizRoleDisPermInput});
		} else {//查有权和禁用
			allPermDS = isSingleBizRole ?
					algo.createDataSet(new Input[]{bizRoleDisPermInput, bizRoleFunPermInput, bizRoleComPermInput}) :
					algo.createDataSet(new Input[]{userDisPermInput, bizRoleDisPermInput, userDirectPermInput, userRolePermInput, bizRoleFunPermInput, bizRoleComPermInput});
		}


		// The emptiness test runs on a copy so that reading the first row does not consume the
		// dataset that is returned or joined later.
		DataSet allPermDSCopy = allPermDS.copy();
		if (!allPermDSCopy.hasNext()) {
			return allPermDS;
		}

        //3.查询应用、云的关联表
		sql.setLength(0);
		// Loads app and cloud display names keyed by app id from the metadata route; the cloud
		// selection is applied only here.
		sql=new StringBuilder("select ");
		sql.append("apprtl.fname as app,cloudl.fname as cloud,app.fid as appid ")
				.append("from t_meta_bizapp app ")
				.append("join t_meta_appruntime_l apprtl on (apprtl.fappid = app.fnumber and apprtl.flocaleid = ?) ")
				.append("join t_meta_bizcloud cloud on app.fbizcloudid=cloud.fid ")
				.append("join t_meta_bizcloud_l cloudl on (cloudl.fid = cloud.fid and cloudl.flocaleid = ?) ")
				.append("where 1=1 ");
		appendFilters(sql, appFilter, "app", "fid");
		appendFilters(sql, cloudFilter, "cloud", "fid");
		Object[] params = new Object[]{localeName, localeName};
		DataSet cloudAppEntityRelationDS = DB.queryDataSet(algoKey, DBRoute.meta, sql.toString(), params);

		DataSet cloudAppEntityRelationDSCopy = cloudAppEntityRelationDS.copy();
		// With no matching app or cloud rows, the empty relation dataset is returned and the
		// report shows no rows.
		if (!cloudAppEntityRelationDSCopy.hasNext()) {
			return cloudAppEntityRelationDS;
		}

        //4.获取维度的信息
        sql.setLength(0);
		DataSet dimInfoDS;
		// Organization dimensions are read with direct SQL on the org tables and narrowed by the
		// selected organizations; other dimension types go through entity metadata below.
		if (selectDimType.equals("bos_org")) {
			// 组织维度直接用SQL查询
			sql.append("select ")
					.append("org.fid as dimid,org.fnumber as dimtypenum, org.fname as dimtypename ")
					.append("from t_org_org org ")
					.append("left join t_org_org_l orgl on (org.fid = orgl.fid and orgl.flocaleid = ?) ")
					.append("where 1=1 ");
			appendFilters(sql, orgFilter, "org", "fid");
			params = new Object[]{localeName};
			dimInfoDS = DB.queryDataSet(algoKey, DBRoute.basedata, sql.toString(), params);

		}
		else {
			// The entity's number and name property names are looked up so that any basedata type
			// can be mapped onto the dimtypenum and dimtypename columns.
			BasedataEntityType dataEntityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(selectDimType);
			String numberProperty = dataEntityType.getNumberProperty();
			String nameProperty = dataEntityType.getNameProperty();
			QFilter qFilter = null;
			// When dim is 0 no id condition is set, so every record of that entity type is read.
			if (!dim.equals(0L)) {
				qFilter = new QFilter("id", "=", dim);
			}
			dimInfoDS = QueryServiceHelper.queryDataSet(algoKey, selectDimType, "id as dimid," + numberProperty + " as dimtypenum ," + nameProperty + " as dimtypename", new QFilter[]{qFilter}, null);
		}

        //5.数据关联
		allPermDS = allPermDS.join(dimInfoDS).on("dimid", "dimid")
				.select(new String[]{"includesuborg","permtype","permstatus","permitemid","userid","dimtypenum","dimtypename","objtype","appid"}).finish();
		// The dimension dataset is closed once the join has been finished with finish().
		dimInfoDS.close();

		// The second join on appid swaps the app id for the app and cloud names.
		allPermDS=allPermDS.join(cloudAppEntityRelationDS).on("appid","appid")
				.select(new String[]{"includesuborg","permtype","permstatus","permitemid","userid","dimtypenum","dimtypename","objtype","app","cloud"}).finish();
		cloudAppEntityRelationDS.close();

		// The dimension-type name is wrapped in quotes so addField treats it as a constant string
		// expression, giving every row the same dimtype value.
		allPermDS = allPermDS.addField("'" + PermCommonUtil.getDimTypeName(selectDimType) + "'", "dimtype");

		//6.过滤
        //6.1 排序字段
		String sortInfo = reportQueryParam.getSortInfo();
		if (StringUtils.isNotEmpty(sortInfo)) {
			// The sort text from the report is passed to orderBy as one expression, for example
			// "userid desc".
			allPermDS = allPermDS.orderBy(new String[]{sortInfo});
		}

		//6.2 列过滤
		List<QFilter> filters = filterInfo.getHeadFilters();
		if (!filters.isEmpty()) {
			for (QFilter qFilter : filters) {
				// Column-header filters are applied one after another, each narrowing the result
				// of the one before.
				allPermDS = allPermDS.filter(qFilter.toString());
			}
		}

		return allPermDS;
	}

	/**
	 * Turns a selection into a quoted IN list of its id values; for example ids 10 and 20 give
	 * ('10','20'). Null or empty yields the ('') marker.
	 */
	private String shiftToStr(DynamicObjectCollection objList) {
		if (objList == null || objList.isEmpty()) {
			return "('')";
		}
		StringBuilder sb = new StringBuilder();
		sb.append('(');
		for (DynamicObject obj : objList) {
			sb.append('\'').append(obj.get("id")).append('\'').append(',');
		}
		// Removes the comma left after the last id before the closing parenthesis is added.
		sb.deleteCharAt(sb.length() - 1);
		sb.append(')');
		return sb.toString();
	}

	/**
	 * Adds " and alias.col in (list)" unless the list is the ('') marker; for example, filter
	 * ('10') with dp and forgid appends " and dp.forgid in ('10')".
	 */
	private void appendFilters(StringBuilder sql, String filter, String alias, String colName) {
		if (!filter.equals("('')")) {
			sql.append(String.format(" and %s.%s in ", alias, colName)).append(filter);
		}
	}
}
