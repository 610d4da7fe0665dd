/*
 * Decides before the form opens whether it may open at all. A FormShowParam_ShowForSpecialUser
 * value of "true" lets it open with no check. Otherwise a non-empty formShowParm_show_unableInfo
 * cancels opening and shows that text. Failing those, the current user must pass isAdminUser with
 * "10" or isSuperUser, or opening is cancelled with a localized refusal.
 */
package kd.bos.permission.formplugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public class UserAdminTagsPlugin extends AbstractFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String showFormSpecial = (String) e.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
        // The bypass is tested first, so it wins even when unable info is also passed.
        if ("true".equals(showFormSpecial)) {
            return;
        }
        String unableShowInfo = (String) e.getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
        if (StringUtils.isNotEmpty(unableShowInfo)) {
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
            return;
        }

        Long userId = Long.valueOf(RequestContext.get().getUserId());
        if (!PermissionServiceHelper.isAdminUser(userId.longValue(), "10") &&   //是虚拟管理员
                !PermissionServiceHelper.isSuperUser(userId)) {    //是全功能用户
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户不是虚拟管理员，也不是全功能用户，不能使用此功能",
                    "none_virtual_admin_and_super",
                    "bos-permission-formplugin"));
            return;
        }
    }
}
