/*
 * Clears every permission cache when the form's button is clicked, after first writing an
 * operation log entry, and then shows a brief success notice. Before the form opens, it lets the
 * form through at once when the caller flags a special-user open. If the caller passes a "cannot
 * open" message, it cancels with that message. Otherwise only users who are super users or admin
 * users may open it.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public class ClearAllPermCachePlugin extends AbstractFormPlugin {

    /**
     * Operation key passed to the log call in click, so the entry is tied to this form.
     */
    private static final String PERM_CLEARALLCACHE = "perm_clearallcache";

    /**
     * 初始化
     */
    @Override
    public void initialize() {
        super.initialize();
        // Only "buttonap" is registered, and click below never checks the event source, so any
        // click that reaches this plugin clears the caches.
        addClickListeners("buttonap");
    }

    /**
     * 按钮点击事件：记录日志并清除全部权限缓存
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The log is written before the caches are cleared, and the same localized text is used
        // for both log arguments.
        PermFormCommonUtil.addLog(
                ResManager.loadKDString("通过[perm_clearallcache]清除权限缓存",
                        "perm_clearallcache", "bos-permission-formplugin"),
                ResManager.loadKDString("通过[perm_clearallcache]清除权限缓存",
                        "perm_clearallcache", "bos-permission-formplugin"),
                PERM_CLEARALLCACHE);
        CacheMrg.clearAllCache();
        // The success notice stays for 2500 ms.
        getView().showSuccessNotification(
                ResManager.loadKDString("权限缓存已清理！", "ClearAllPermCachePlugin_1", "bos-permission-formplugin"),
                2500);
    }

    /**
     * 全功能用户或管理员才可进入。
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 以特殊用户方式打开时不做校验
        String showFormSpecial =
                (String) e.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
        // The special-user flag is checked first, so it skips both the message check and the role
        // check; only the exact string "true" counts.
        if ("true".equals(showFormSpecial)) {
            return;
        }
        // 传入了不可打开的提示信息时直接取消打开
        String unableShowInfo =
                (String) e.getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
        // A non-empty message cancels opening for every user, super users and admins included,
        // because it is checked before the role test.
        if (StringUtils.isNotEmpty(unableShowInfo)) {
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
            return;
        }

        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // Passing either test is enough; the form is cancelled only when the user is neither a
        // super user nor an admin.
        if (!PermissionServiceHelper.isSuperUser(userId) && !PermissionServiceHelper.isAdminUser(userId)) {
            // 既不是全功能用户也不是管理员，不能使用此页面
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户不是全功能用户，也不是管理员，不能使用此功能",
                    "none_super_and_admin", "bos-permission-formplugin"));
        }
    }
}
