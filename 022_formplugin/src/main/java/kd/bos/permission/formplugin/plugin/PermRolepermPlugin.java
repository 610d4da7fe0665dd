/*
 * Gate run before the role-permission list opens. A special-user parameter equal to "true" lets
 * the form open with no further checks. A non-empty unable-info parameter cancels the open and
 * shows that text. Otherwise the current user must be a super user or an admin.
 */
package kd.bos.permission.formplugin.plugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 角色-权限分配列表插件
 *
 */
public class PermRolepermPlugin extends AbstractListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String showFormSpecial = (String) e.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
        // The match is exact and case-sensitive, so a missing parameter (null) falls through to
        // the later checks.
        if ("true".equals(showFormSpecial)) {
            return;
        }
        String unableShowInfo = (String) e.getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
        // The caller supplies the cancel text itself, so the user checks are skipped.
        if (StringUtils.isNotEmpty(unableShowInfo)) {
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
            return;
        }
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // 角色全功能用户限制：当前用户必须是全功能用户或者管理员
        if (!PermissionServiceHelper.isSuperUser(userId) && !PermissionServiceHelper.isAdminUser(userId)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户不是全功能用户，也不是管理员，不能使用此功能",
                    "none_super_and_admin", "bos-permission-formplugin", new Object[0]));
            return;
        }
    }
}
