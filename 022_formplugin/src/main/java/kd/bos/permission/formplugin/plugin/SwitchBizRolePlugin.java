/*
 * Lets the user pick a business role from a list and applies it when the form closes. beforeClick
 * stores the pressed button's key in the page cache; btnclose removes that key, and view opens the
 * focused role read-only in a modal instead. beforeClosed applies a role only if a key is stored.
 * It then clears the permission caches, sets the focused row's role as the user's current role,
 * also sets it as the default for btnsetdefault, and returns the role id to the parent view.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.UserBizRoleCache;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 切换业务角色表单插件
 *
 */
public class SwitchBizRolePlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(SwitchBizRolePlugin.class);
    /**
     * Page-cache key for the last pressed action button; if it is present at close, a role is
     * applied.
     */
    private static final String BUTTON_KEY = "buttonKey";
    private static final String BUTTON_SET_DEFAULT = "btnsetdefault";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok", BUTTON_SET_DEFAULT, "view");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button btn = (Button) source;
            String btnKey = btn.getKey();
            if ("btnclose".equals(btnKey)) {// 关闭按钮，则不处理
                // Removing the key makes beforeClosed skip applying a role.
                getPageCache().remove(BUTTON_KEY);
            } else if ("view".equals(btnKey)) {
                String selectRowId = getSelectRowId();
                // With no focused row, there is no role to show.
                if (selectRowId.isEmpty()) {
                    return;
                }
                BaseShowParameter param = new BaseShowParameter();
                param.setFormId("perm_busirole");
                param.setPkId(Long.parseLong(selectRowId));
                StyleCss formConfig = new StyleCss();
                formConfig.setWidth("1200px");
                formConfig.setHeight("580px");
                param.getOpenStyle().setInlineStyleCss(formConfig);
                param.getOpenStyle().setShowType(ShowType.Modal);
                param.setStatus(OperationStatus.VIEW);
                // 标记从切换业务角色界面打开
                param.setCustomParam("fromSwitchBizRole", Boolean.TRUE);
                param.setHasRight(true);
                getView().showForm(param);
            } else {
                // Remaining keys, such as btnok or btnsetdefault, are kept for beforeClosed to act
                // on.
                getPageCache().put(BUTTON_KEY, btnKey);
            }
        }
    }

    /**
     * Returns the list's focused row primary key as text, or an empty string when the focus row is
     * -1 (no focus).
     */
    private String getSelectRowId() {
        BillList billList = this.getView().getControl("billlistap");
        int row = billList.getEntryState().getFocusRow();
        logger.info("getSelectRowData -- row:" + row);
        if (row > -1) {
            return String.valueOf(billList.getCurrentSelectedRowInfo().getPrimaryKeyValue());
        }
        return "";
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String btnKey = getPageCache().get(BUTTON_KEY);
        if (btnKey != null) {
            // The caches are cleared whenever a key was stored, even if no row turns out to be
            // focused.
            PermissionServiceHelper.clearAllCache();
            String bizRoleStr = getSelectRowId();
            if (bizRoleStr.equals("")) {
                return;
            }
            Long bizRoleId = Long.valueOf(bizRoleStr);
            // Example: btnsetdefault sets both the current and the default role, while btnok sets
            // only the current role.
            boolean setDefault = BUTTON_SET_DEFAULT.equals(btnKey);
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            // 设置用户当前业务角色
            UserBizRoleCache.setSelBizRole(userId, bizRoleId);
            // 设置用户默认业务角色
            if (setDefault) {
                UserBizRoleCache.setUserDefBizRole(userId, bizRoleId);
            }
            // 将选中的业务角色id返回给调用方
            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("bizRoleId", bizRoleId);
            // The parent view receives a map whose key bizRoleId holds the Long role id.
            getView().returnDataToParent(dataMap);
        }

    }
}
