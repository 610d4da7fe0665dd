/*
 * Restricts who may open this list form. Before it opens, the plugin loads the user-admin-tag
 * record whose admintag is "10". If that record exists and its user is not the current request
 * user, the open is cancelled with a localized message. If no such record exists, the form opens
 * for anyone.
 */
package kd.bos.permission.formplugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @description:集团管理员启用的权限模式
 */
public class AdminTypeListPlugin extends AbstractListPlugin {
    /**
     * 用户管理员映射
     */
    private static final String ENTITY_USERADMINTAGS = "perm_useradmintags";

    /**
     * 管理员类型
     */
    private static final String PROP_ADMINTAG = "admintag";

    /**
     * 用户
     */
    private static final String PROP_USER = "user";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String userId = RequestContext.get().getUserId();
        QFilter quser = new QFilter(PROP_ADMINTAG, "=", "10");
        DynamicObject cosmicRel = BusinessDataServiceHelper.loadSingle(ENTITY_USERADMINTAGS, PROP_USER,
                new QFilter[]{quser});
        if (cosmicRel == null) {
            return;
        }
        String cosmicUserId = cosmicRel.getString("user_id");
        // The request user id is the receiver here, so a record with no stored user id also leads
        // to a cancel.
        if (!userId.equals(cosmicUserId)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户非cosmic管理员，不允许使用此功能",
                    "AdminTypeListPlugin_0", "bos-permission-formplugin", new Object[0]));
        }
    }
}
