/*
 * Gate run before the permission-item list opens. It applies the same special-user and unable-info
 * parameter checks as the role-permission list. It then checks the current user for two specific
 * devportal permissions on the bos_devportal_bizpagelist form.
 */
package kd.bos.permission.formplugin.plugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 权限项列表插件
 *
 */
public class PermitemPlugin extends AbstractListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String showFormSpecial = (String) e.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
        if ("true".equals(showFormSpecial)) {
            return;
        }
        String unableShowInfo = (String) e.getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
        if (StringUtils.isNotEmpty(unableShowInfo)) {
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
            return;
        }
        // Each flag is true when the user lacks that permission.
        boolean update = !PermissionServiceHelper.hasSpecificPerm(
                Long.parseLong(RequestContext.get().getUserId()), "devportal","bos_devportal_bizpagelist","4715a0df000000ac");
        boolean add = !PermissionServiceHelper.hasSpecificPerm(
                Long.parseLong(RequestContext.get().getUserId()), "devportal","bos_devportal_bizpagelist","47156aff000000ac");
        // 当前用户必须具有开发平台的表单新增或修改权限
        if (update && add) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户没有开发平台的表单新增或修改权限，不能使用此功能。",
                    "none_devportal_modify", "bos-permission-formplugin"));
            return;
        }
    }

}
