/*
 * Backs a user form that shows which user groups the user belongs to and opens a password-setting
 * dialog. Opening needs a permission check on the form's app id and form id. After binding, the
 * user's memberships in bos_usergroupstaff fill the usergroup field, and the password button opens
 * bos_passwordsetting with the user's id.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 用户所属用户组及密码设置插件
 */
public class UserGroupSettingPlugin extends AbstractFormPlugin {

    private static final String BTN_PWDSETTING = "btn_pwdsetting";

    private static final String PROP_USERGROUP = "usergroup";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_PWDSETTING);
    }

    /**
     * Opening is cancelled unless checkPermission grants the current user the fixed item for this
     * app and form.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        long userId = RequestContext.get().getCurrUserId();
        String appId = e.getFormShowParameter().getAppId();
        String formId = e.getFormShowParameter().getFormId();
        if (!PermissionServiceHelper.checkPermission(userId, appId, formId, "47150e89000000ac")) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("对不起，您无权访问当前页面。", "ExceptRoleEditPlugin_0", "bos-permission-formplugin", new Object[0]));
        }
    }

    /**
     * Each membership row of the bound user adds its usergroup value, in query order. All the
     * values are set in a single setValue, then the changed flag is cleared. When there are no
     * rows, the field is left untouched.
     */
    @Override
    public void afterBindData(EventObject e) {
        DynamicObjectCollection col = ORM.create().query("bos_usergroupstaff", "id, usergroup", new QFilter[]{new QFilter("user", "=", this.getModel().getDataEntity().getPkValue())});
        if (col.size() > 0) {
            Object[] objects = new Object[col.size()];

            for (int i = 0; i < col.size(); ++i) {
                objects[i] = col.get(i).get("usergroup");
            }

            this.getModel().setValue("usergroup", objects);
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button button = (Button) source;
            String key = button.getKey();
            // Only btn_pwdsetting is handled, and other buttons fall through.
            switch (key) {
                case "btn_pwdsetting": {
                    String userId = getModel().getValue("id").toString();
                    showPwdSettingForm(userId);
                    break;
                }
            }
        }
    }

    /**
     * The dialog opens modally and receives the id as the custom param userId, in text form.
     */
    private void showPwdSettingForm(String userId) {
        FormShowParameter params = new FormShowParameter();
        params.setFormId("bos_passwordsetting");
        params.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> customMap = new HashMap<>();
        customMap.put("userId", userId);
        params.setCustomParams(customMap);
        this.getView().showForm(params);
    }
}
