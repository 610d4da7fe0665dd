/*
 * Form plugin that, before the weak-password list edit form opens, passes the open event to a
 * shared admin-user check.
 */
package kd.bos.permission.formplugin.plugin;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.permission.cache.util.PermCommonUtil;

/**
 * 修改弱密码列表权限操作的动态表单插件
 *
 */
public class PasswordWeakEditPlugin extends AbstractFormPlugin {



    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        PermCommonUtil.showMesIfUserIsNotAdmin(e);
    }
}
