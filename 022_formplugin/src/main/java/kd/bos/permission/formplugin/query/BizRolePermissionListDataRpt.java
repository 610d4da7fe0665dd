/*
 * Builds the business-role permission report as a single DataSet. It runs three permission queries
 * for the selected roles: rights granted through linked common roles, rights added directly to the
 * role, and disabled rights. It unions them and joins the result with cloud/app names on appid,
 * then with role/org links on bizroleid. Filter selections are inlined into the SQL as quoted IN
 * lists. Each optional list is left out when nothing was picked. The finished set is then sorted
 * and filtered by the report's sort info and header filters.
 */
package kd.bos.permission.formplugin.query;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

public class BizRolePermissionListDataRpt extends AbstractReportListDataPlugin {

    /**
     * Passed as the key of every DB.queryDataSet call in this class.
     */
    private final String algoKey = this.getClass().getName();

    /**
     * Each localized text carries its own single quotes, because it is spliced straight into the
     * SELECT list as a SQL string literal for the permstatus or permtype columns.
     */
    private String hasRight() {//有权
        return ResManager.loadKDString("'有权'", "BizRolePermissionListDataRpt_0", "bos-permission-formplugin", new Object[0]);
    }

    private String banRight() {//禁用
        return ResManager.loadKDString("'禁用'", "BizRolePermissionListDataRpt_1", "bos-permission-formplugin", new Object[0]);
    }

    private String fromComRole() {//通用角色——
        return ResManager.loadKDString("'通用角色——'", "BizRolePermissionListDataRpt_2", "bos-permission-formplugin", new Object[0]);
    }

    private String fromBizRole() {//补充权限
        return ResManager.loadKDString("'补充权限'", "BizRolePermissionListDataRpt_3", "bos-permission-formplugin", new Object[0]);
    }

    private String fromBan() {//禁用权限
        return ResManager.loadKDString("'禁用权限'", "BizRolePermissionListDataRpt_4", "bos-permission-formplugin", new Object[0]);
    }

    private String yes() {//是
        return ResManager.loadKDString("'是'", "BizRolePermissionListDataRpt_5", "bos-permission-formplugin", new Object[0]);
    }

    private String no() {//否
        return ResManager.loadKDString("'否'", "BizRolePermissionListDataRpt_6", "bos-permission-formplugin", new Object[0]);
    }

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {

        FilterInfo filterInfo = reportQueryParam.getFilter();
        DynamicObjectCollection bizRoles = filterInfo.getDynamicObjectCollection("selectbizrole");
        // Without a role selection there is nothing to report, so null is returned instead of a
        // DataSet.
        if(bizRoles == null) {
            return null;
        }
        DynamicObjectCollection orgs = filterInfo.getDynamicObjectCollection("orgs");
        DynamicObjectCollection objectTypes = filterInfo.getDynamicObjectCollection("objecttypes");
        DynamicObjectCollection apps = filterInfo.getDynamicObjectCollection("apps");
        DynamicObjectCollection perms = filterInfo.getDynamicObjectCollection("permfilter");

        DynamicObjectCollection clouds = filterInfo.getDynamicObjectCollection("cloudfilter");
        // Each selection becomes an IN list such as ('100','200'); a missing or empty selection
        // becomes ('').
        String bizRoleFilter = shiftToStr(bizRoles);
        String orgFilter = shiftToStr(orgs);
        String entityFilter = shiftToStr(objectTypes);
        String appFilter = shiftToStr(apps);
        String permFilter = shiftToStr(perms);
        String cloudFilter = shiftToStr(clouds);

        // The current language name is bound as flocaleid, so role, app and cloud names come back
        // in the user's locale.
        String localeName = RequestContext.get().getLang().name();

        StringBuilder sql = new StringBuilder();

        //有权限的业务角色+通用角色
        sql.append("select bc.fid as bizroleid,rpd.fbizappid as appid,rpd.fentitytypeid as entitytype,rpd.fpermitemid as permitemid, ")
                .append(hasRight()).append(" as permstatus, ")
                .append(fromComRole()).append("||'“'||rl.fname||'”' as permtype ")
                .append("from t_perm_rolepermdetial rpd ").append("join t_perm_roleperm rp on rpd.fid = rp.fid ")
                .append("join t_perm_role r on r.fid=rp.froleid ").append("join t_perm_role_l rl on rl.fid=rp.froleid ")
                .append("join t_perm_bizrolecomrole bc on bc.froleid = rp.froleid ")
                .append("where r.fenable = '1' and bc.fenable = '1' and rl.flocaleid = ? and bc.fid in ").append(bizRoleFilter);

        // Filters are only appended when something was selected; the role filter above is always
        // applied, even when it is ('').
        appendFilters(sql, entityFilter, "rpd", "fentitytypeid");
        appendFilters(sql, appFilter, "rpd", "fbizappid");
        appendFilters(sql, permFilter, "rpd", "fpermitemid");

        Object[] params = {localeName};

        // Only this query and the cloud/app query bind parameters; the other statements carry all
        // their values inline.
        DataSet bizRoleComRolePermDS = DB.queryDataSet(algoKey, DBRoute.permission, sql.toString(), params);

        //有权限的业务角色
        sql.setLength(0);
        // Rights attached directly to the business role, labeled as supplementary permissions.
        sql.append("select bp.fid as bizroleid,bp.fbizappid as appid,bp.fentitytypeid as entitytype,bp.fpermitemid as permitemid, ")
                .append(hasRight()).append(" as permstatus, ")
                .append(fromBizRole()).append(" as permtype ")
                .append("from t_perm_bizroleperm bp ").append("where bp.fid in ").append(bizRoleFilter);

        appendFilters(sql, entityFilter, "bp", "fentitytypeid");
        appendFilters(sql, appFilter, "bp", "fbizappid");
        appendFilters(sql, permFilter, "bp", "fpermitemid");

        DataSet bizRolePermDS = DB.queryDataSet(algoKey, DBRoute.permission, sql.toString());

        //禁用权限
        sql.setLength(0);
        // Disabled rights of the role, labeled with the disabled status so they can be told apart
        // from granted rows after the union.
        sql.append("select bdp.fid as bizroleid,bdp.fbizappid as appid,bdp.fentitytypeid as entitytype,bdp.fpermitemid as permitemid, ")
                .append(banRight()).append(" as permstatus, ")
                .append(fromBan()).append(" as permtype ")
                .append("from t_perm_bizroledisperm bdp ").append("where bdp.fid in ").append(bizRoleFilter);

        appendFilters(sql, entityFilter, "bdp", "fentitytypeid");
        appendFilters(sql, appFilter, "bdp", "fbizappid");
        appendFilters(sql, permFilter, "bdp", "fpermitemid");

        DataSet bizRoleDisPermDS = DB.queryDataSet(algoKey, DBRoute.permission, sql.toString());

        //三个结果集合并
        DataSet result = bizRoleDisPermDS.union(new DataSet[]{bizRoleComRolePermDS,bizRolePermDS});
        // The two inputs are closed after the union; the disabled-rights set is the union's
        // receiver.
        bizRoleComRolePermDS.close();
        bizRolePermDS.close();


        //云和应用之间的关系
        sql.setLength(0);
        // Cloud and app names per app id in the current locale. The where 1=1 lets the optional
        // app and cloud filters always start with " and".
        sql.append("select apprtl.fname as bizapp,cloudl.fname as bizcloud,app.fid as appid ")
                .append("from t_meta_bizapp app ")
                .append("join t_meta_appruntime_l apprtl on (apprtl.fappid = app.fnumber and apprtl.flocaleid = ?) ")
                .append("join t_meta_bizcloud cloud on app.fbizcloudid=cloud.fid ")
                .append("join t_meta_bizcloud_l cloudl on (cloudl.fid = cloud.fid and cloudl.flocaleid = ?) ")
                .append("where 1=1 ");
        appendFilters(sql, appFilter, "app", "fid");
        appendFilters(sql, cloudFilter, "cloud", "fid");

        params = new Object[]{localeName, localeName};
        DataSet cloudAppRelationDS = DB.queryDataSet(algoKey, DBRoute.meta, sql.toString(), params);

        // Emptiness is tested on a copy so cloudAppRelationDS itself is still available for the
        // join below. If nothing matches, this empty set is returned in place of the permission
        // rows.
        if(cloudAppRelationDS.copy().isEmpty()) {
            return cloudAppRelationDS;
        }

        // The inner join keeps only permission rows whose app matches the cloud/app selection. It
        // replaces appid with the bizcloud and bizapp names.
        result = result.copy().join(cloudAppRelationDS).on("appid", "appid")
                .select(new String[]{"bizroleid", "bizcloud", "bizapp", "entitytype", "permitemid", "permstatus", "permtype"}).finish();

        cloudAppRelationDS.close();

        //业务角色和组织之间的关系
        sql.setLength(0);
        // The sub-org flag '1' is shown as the localized yes text, and any other value as no.
        sql.append("select bo.fid as bizroleid,bo.forgid as orgid,case when bo.fisincludesuborg='1' then ").
                append(yes()).append(" else ").append(no()).append(" end as includesuborg ").
                append("from t_perm_bizroleorg bo ").append("where bo.fid in ").append(bizRoleFilter);

        appendFilters(sql, orgFilter, "bo", "forgid");

        DataSet bizRoleOrgDS = DB.queryDataSet(algoKey, DBRoute.permission, sql.toString());

        // As with the cloud/app step, a role/org set with no rows is returned directly, and the
        // permission rows are dropped.
        if(bizRoleOrgDS.copy().isEmpty()) {
            return bizRoleOrgDS;
        }
        // Each permission row is paired with every org row of its role. For example, a role with 3
        // permission rows and 2 orgs yields 6 rows.
        result = result.copy().join(bizRoleOrgDS).on("bizroleid", "bizroleid")
                .select(new String[]{"bizroleid", "orgid", "includesuborg", "bizcloud", "bizapp", "entitytype", "permitemid", "permstatus", "permtype"}).finish();

        bizRoleOrgDS.close();

        String sortInfo = reportQueryParam.getSortInfo();
        if (StringUtils.isNotEmpty(sortInfo)) {
            // The sort info string is passed as a single orderBy expression.
            result = result.orderBy(new String[]{sortInfo});
        }

        List<QFilter> filters = filterInfo.getHeadFilters();
        if (!filters.isEmpty()) {
            for (QFilter qFilter : filters) {
                // Header filters are applied one after another, so a row must satisfy all of them.
                result = result.filter(qFilter.toString());
            }
        }

        return result;
    }

    private String shiftToStr(DynamicObjectCollection objList) {
        // ('') is the marker that appendFilters uses to skip a filter.
        if (objList == null || objList.isEmpty()) {
            return "('')";
        }
        StringBuilder sb = new StringBuilder("(");
        for (DynamicObject obj : objList) {
            // ids are embedded as SQL literals, so single quotes are escaped
            sb.append('\'').append(String.valueOf(obj.get("id")).replace("'", "''")).append('\'').append(',');
        }
        // Removes the trailing comma after the last id.
        sb.deleteCharAt(sb.length() - 1);
        sb.append(')');
        return sb.toString();
    }

    private void appendFilters(StringBuilder sql, String filter, String alias, String colName) {
        // The comparison is with the exact string shiftToStr returns for an empty selection.
        if (!filter.equals("('')")) {
            sql.append(String.format(" and %s.%s in ", alias, colName)).append(filter);
        }
    }

}
