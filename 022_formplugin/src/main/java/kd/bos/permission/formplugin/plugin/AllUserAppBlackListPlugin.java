/*
 * Lists app blacklist entries and is open only to admin users. preOpenForm cancels the open for
 * non-admins, setFilter limits rows to the orgs the current admin is in charge of, and org F7
 * pickers receive an isOrgBaseAdmin flag.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 应用黑名单列表插件，仅管理员可用，按管理员管辖组织过滤
 */
public class AllUserAppBlackListPlugin extends AbstractListPlugin {
    /**
     * 只查询有权限的组织
     * @param args
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // The flag travels in the F7's custom params so that the org picker can narrow its choices
        // to the orgs this admin manages.
        args.getCustomParams().put("isOrgBaseAdmin", Boolean.TRUE);
    }

    /**
     * 过滤数据
     * @param e
     */
    @Override
    public void setFilter(SetFilterEvent e){
        List<QFilter> filters = e.getQFilters();
        // The current user id comes from the request context as a string and is converted to Long
        // for the permission call.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // 获取有指定权限的组织
        HasPermOrgResult hasPermOrgResult
                = PermissionServiceHelper.getAdminChargeOrg(userId,"01");
        // No filter is added when the result is null or grants all orgs, so every row shows;
        // otherwise rows are limited to "org in" the returned org ids.
        if(hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()){
            List<Long> perOrgList = hasPermOrgResult.getHasPermOrgs();
            QFilter orgFilter = new QFilter("org","in",perOrgList);
            filters.add(orgFilter);
        }
    }

    /**
     * 此插件只能用于管理员
     * @param e
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Non-admins get the open cancelled with a localized message, so setFilter is reached only
        // by admin users.
        boolean isAdmin = PermissionServiceHelper.isAdminUser(Long.parseLong(RequestContext.get().getUserId()));
        if(!isAdmin){
            e.setCancel(true);
            e.setCancelMessage(
                    ResManager.loadKDString("当前用户不是管理员，不能使用管理员功能！","AllUserAppBlackListPlugin_1", "bos-permission-formplugin", new Object[0]));
        }
    }


}
