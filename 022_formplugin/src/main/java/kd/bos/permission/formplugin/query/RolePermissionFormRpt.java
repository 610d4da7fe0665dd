/*
 * Report form plugin for a role-permission query. It turns on sorting and filtering for every
 * column except entitytype and permitem, checks the query conditions before a run, and sets
 * filters on the cloud, application and entity-type pickers. The entity-type picker is limited to
 * entities that have permission items. That id set is fetched when the picker opens, stored as
 * JSON in the page cache, and reused on later openings. Setting up the default query parameters
 * also writes an operation log entry.
 */
package kd.bos.permission.formplugin.query;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.formplugin.constant.form.QueryPermReportConst;
import kd.bos.permission.formplugin.util.PermQueryReportUtil;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.util.StringUtils;

/**
 * 角色权限查询报表
 */
public class RolePermissionFormRpt extends AbstractReportFormPlugin{

    /**
     * Page-cache key holding the JSON set of entity ids that have permission items.
     */
    public static final String PGCACHEKEY_HASRIGHT_ENTNUMS = "PGCACHE_HASRIGHT_ENTNUMS";

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> list) {
        // The base settings are applied first, then every column except the two excluded ones is
        // overridden to allow sort and filter.
        super.setSortAndFilter(list);
        for(SortAndFilterEvent event : list){
            // 实体类型列和权限项列不开启排序和过滤
            if(event.getColumnName().equals("entitytype") || event.getColumnName().equals("permitem")){
                continue;
            }
            event.setSort(true);
            event.setFilter(true);
        }
    }

    @Override
    public void registerListener(EventObject eventObject) {
        // The F7 filters are set up while listeners are registered, so they are in place before
        // any picker opens.
        super.registerListener(eventObject);
        // 初始化F7的过滤条件
        this.initF7();
    }


    /**
     * Returns the cached set, or a new empty set when the cache entry is empty. The caller treats
     * an empty result as "not fetched", so an entity set that is genuinely empty is fetched again
     * on each opening.
     */
    private Set<String> getHasRightEntNumsFromCache() {
        String hasRightEntNumsCache = this.getPageCache().get(PGCACHEKEY_HASRIGHT_ENTNUMS);
        Set<String> hasRightEntNums = null;
        if (StringUtils.isNotEmpty(hasRightEntNumsCache)) {
            hasRightEntNums = SerializationUtils.fromJsonString(hasRightEntNumsCache, Set.class);
            return hasRightEntNums;
        }
        return new HashSet<>(8);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        // A role is required. Without one the tip is shown and false stops the query.
        if(filterInfo.getString("selectrole") == null){
            this.getView().showTipNotification(ResManager.loadKDString("查询条件“通用角色”不能为空。", "RolePermissionFormRpt_2", "bos-permission-formplugin", new Object[0]));
            return false;
        }
        if (filterInfo.getString("selectperm") == null && filterInfo.getString("selectrole") == null
                && filterInfo.getString("selectapp") == null
                && filterInfo.getString("selectentitytype") == null
                && filterInfo.getString("selectcloud") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入查询项。", "RolePermissionFormRpt_0", "bos-permission-formplugin", new Object[0]));
            return false;
        }
        if (filterInfo.getString("selectperm") != null
                && filterInfo.getString("selectrole") == null
                && filterInfo.getString("selectapp") == null
                && filterInfo.getString("selectentitytype") == null
                && filterInfo.getString("selectcloud") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("不能只查询权限项。", "RolePermissionFormRpt_1", "bos-permission-formplugin", new Object[0]));
            return false;
        }
        // Once the plugin's own checks pass, the base class makes the final decision.
        return super.verifyQuery(queryParam);
    }

    private void initF7() {

        // 云
        BasedataEdit cloudHelp = this.getControl("selectcloud");
        // The cloud picker is filtered according to the standard blacklist.
        PermQueryReportUtil.setCloudFilterForStdBlackList(cloudHelp);

        // 业务应用
        BasedataEdit appF7 = this.getControl("selectapp");
        // The application picker is restricted by whatever is selected in selectcloud.
        PermQueryReportUtil.setAppFilter(appF7, this.getModel(), "selectcloud");

        final BasedataEdit objectTypeCtrl = this.getControl("selectentitytype");
        // The listener runs each time the picker opens, and the page cache spares the permission
        // lookup after the first opening.
        objectTypeCtrl.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            Set<String> hasPermitemEntity = getHasRightEntNumsFromCache();
            if (hasPermitemEntity.isEmpty()) {
                hasPermitemEntity = PermQueryReportUtil.getRightEntityId();
                this.getPageCache().put(PGCACHEKEY_HASRIGHT_ENTNUMS, SerializationUtils.toJsonString(hasPermitemEntity));
            }
            QFilter filter = new QFilter("id", "in", hasPermitemEntity);
            objectTypeCtrl.setQFilter(filter);
        });


        // The entity-type picker is also tied to the application chosen in selectapp.
        PermQueryReportUtil.setBizObjectFilter(objectTypeCtrl, this.getModel(), "selectapp");
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        // Writes an operation log entry for this report each time the default query parameters are
        // set up.
        PermQueryReportUtil.writeLog("83bfebc8000037ac", "role_perm_report", QueryPermReportConst.getOP_NAME_LOGIN(), QueryPermReportConst.getOP_DESC_LOGINSUCCESS());
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);

    }
}
