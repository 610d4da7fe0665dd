/*
 * Before the list opens, passes the event to PermCommonUtil.showMesIfUserIsNotAdmin for its admin
 * check.
 */
package kd.bos.permission.formplugin;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.permission.cache.util.PermCommonUtil;

/**
 * 弱密码名单列表插件
 */
public class WeakPasswordListPlugin extends AbstractFormPlugin {


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        PermCommonUtil.showMesIfUserIsNotAdmin(e);
    }


}
