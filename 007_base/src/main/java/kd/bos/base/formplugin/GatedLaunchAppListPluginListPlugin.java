/*
 * List plugin that cancels opening the gated-launch app list for anyone who is not an admin user,
 * showing a localized message.
 */
package kd.bos.base.formplugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class GatedLaunchAppListPluginListPlugin extends AbstractListPlugin  {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The request's user id is parsed as a long before the admin check, so a non-numeric id
        // throws here.
        boolean isAdmin = PermissionServiceHelper.isAdminUser(Long.parseLong(RequestContext.get().getUserId()));
        if(!isAdmin){
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户不是管理员，不能使用管理员功能。","GatedLaunchListPluginListPlugin_0", "bos-base-formplugin"));
        }
    }
}
