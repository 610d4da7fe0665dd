/*
 * Drives a switch form that chooses between old and new administrator mode and upgrades old
 * administrators into administrator groups. When the form opens, preOpenForm admits only
 * special-parameter callers, super users or admin users, and afterCreateNewData loads the stored
 * flag into the enable_admin checkbox. Turning the checkbox on first asks for confirmation, and
 * the flag is written only in confirmCallBack. Turning it off writes at once, but only if
 * t_perm_admingroup holds rows. The upgrade button works only in old mode and, after confirmation,
 * runs UpgradeAdminUtil in new mode; a successful upgrade unchecks the box, and each flag write
 * clears the permission caches and adds an operation log.
 */
package kd.bos.permission.formplugin.plugin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EventObject;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.permission.cache.util.UpgradeAdminUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 
 * 旧管理员升级插件
 * 
 */
public class OldAdminEnablePlugin extends AbstractBasePlugIn {
    // 系统类型
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";
    /** 实体：旧管理员升级开关 */
    public static final String OLDADMIN_ENABLE_ENTTYPE = "perm_oldadminenable";
    /**
     * Checkbox field key; true means old administrator mode is in use, false means new mode.
     */
    private static final String PROP_ENABLE_ADMIN = "enable_admin";

    // 升级按钮
    private static final String BTN_UPDATE = "btn_update";

    /**
     * Callback id of the confirmation shown when the checkbox is switched on, which keeps it apart
     * from the upgrade confirmation.
     */
    private static final String USE_OLD = "user_old";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addClickListeners(new String[] {BTN_UPDATE});

    }

    /**
     * Handles the two confirmations this plugin opens, matched by callback id; any other id or
     * answer does nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);

        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();

        if (BTN_UPDATE.equals(callBackId) && result.equals(MessageBoxResult.Yes)) {
            StringBuilder processInfo = new StringBuilder();
            boolean upgrade = false;
            // upgrade starts false, so if UpgradeAdminUtil.upgrade throws, the outcome is reported
            // as a failure with the exception message appended to the progress text collected so
            // far.
            try {
                upgrade = UpgradeAdminUtil.upgrade(UpgradeAdminUtil.UPGRADE_MODE_NEW, processInfo);
                showUpdateResult(upgrade, processInfo);
            } catch (Exception e) {
                showUpdateResult(upgrade, processInfo.append(e.getMessage()));
            }
        } else if (USE_OLD.equals(callBackId) && result.equals(MessageBoxResult.Yes)) {
            // 启用“旧管理员”。
            updateEnableDbStatus(true);
            // The flag is stored before the caches are cleared, so reloaded permission data sees
            // the new mode.
            clearCache();

            String enableInfo =
                ResManager.loadKDString("启用“旧版管理员”。", "OldAdminEnablePlugin_3", SYSTEM_TYPE);
            getView().showSuccessNotification(enableInfo, 20000);

            String saveOpName = ResManager.loadKDString("保存", "OldAdminEnablePlugin_2", SYSTEM_TYPE);
            PermFormCommonUtil.addLog(saveOpName, enableInfo, OLDADMIN_ENABLE_ENTTYPE);
        } else if (USE_OLD.equals(callBackId) && result.equals(MessageBoxResult.Cancel)) {
            // 取消
            getModel().beginInit();
            // Declining leaves the stored flag untouched and only unchecks the box on screen,
            // wrapped in beginInit/endInit like the plugin's other writes from code.
            getModel().setValue(PROP_ENABLE_ADMIN, false);
            getModel().endInit();

            getView().updateView(PROP_ENABLE_ADMIN);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control)evt.getSource();
        String key = ctrl.getKey();

        if (BTN_UPDATE.equals(key)) {
            // The value is unboxed directly, so the model must hold a non-null Boolean, as
            // afterCreateNewData sets it.
            Boolean enableOldAdmin = (Boolean)getView().getModel().getValue(PROP_ENABLE_ADMIN);
            // Upgrading is refused while new mode is active, i.e. the box is unchecked.
            if (!enableOldAdmin) {
                getView()
                    .showMessage(ResManager.loadKDString(
                        "当前正在启用新管理员，不允许进行升级。如需升级，请先切换至旧管理员。", "OldAdminEnablePlugin_9",
                        SYSTEM_TYPE));
                return;
            }
            getView().showConfirm(ResManager.loadKDString("即将把“旧管理员”转化为新“管理员分组”，您确定继续吗？",
                "OldAdminEnablePlugin_7", SYSTEM_TYPE), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(BTN_UPDATE));
        }
    }

    /**
     * Shows the outcome and then syncs the checkbox. For example, success with progress text "x"
     * shows the success message followed by " : x", while success with empty text shows the
     * message alone; failure appends the text with no separator.
     */
    private void showUpdateResult(boolean upgrade, StringBuilder processInfo) {
        String processInfoStr = processInfo.toString();
        if (upgrade) {
            if (StringUtils.isNotEmpty(processInfoStr)) {
                processInfoStr = " : " + processInfoStr;
            }
            getView().showSuccessNotification(
                ResManager.loadKDString("升级成功。", "OldAdminEnablePlugin_0", SYSTEM_TYPE) + processInfoStr, 20000);
        } else {
            getView().showErrorNotification(
                ResManager.loadKDString("升级失败。", "OldAdminEnablePlugin_1", SYSTEM_TYPE) + processInfoStr);
        }
        updateChkBox_enableAdmin(upgrade);
    }

    /**
     * Acts only on success: the box is set to !true, i.e. false, because the upgrade ends old
     * mode; on failure it stays as it was. Only the model and view change here, and the stored
     * flag is not written.
     */
    private void updateChkBox_enableAdmin(boolean upgradeStatus) {
        if (upgradeStatus) {// 因为已经升级成功，此时要关闭旧管理员的应用。
            getModel().beginInit();
            getModel().setValue(PROP_ENABLE_ADMIN, !upgradeStatus);
            getModel().endInit();
            getView().updateView(PROP_ENABLE_ADMIN);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is read, and its new value is assumed to be the
        // checkbox Boolean.
        Boolean newValue = (Boolean)e.getChangeSet()[0].getNewValue();

        // "skip" is a page-cache marker: when present it is consumed and the event is ignored, so
        // a reset made by this plugin is not treated as a user toggle.
        String skip = getPageCache().get("skip");
        if (StringUtils.isNotEmpty(skip)) {
            getPageCache().remove("skip");
            return;
        }

        String saveOpName = ResManager.loadKDString("保存", "OldAdminEnablePlugin_2", SYSTEM_TYPE);
        // Switching on stores nothing here; the work waits for the USE_OLD confirmation.
        if (newValue) {

            getView().showConfirm(
                ResManager.loadKDString("启用旧管理员，在新版管理员模式中数据的变动无法同步到旧版管理员模式中，您确定继续吗？",
                    "OldAdminEnablePlugin_8", SYSTEM_TYPE), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(USE_OLD));
        } else {
            // 增加管理员分组启用检查，只有有初始化数据的情况才能成功
            String sql = " SELECT count(*) num  FROM t_perm_admingroup ";
            // New mode may be enabled only if t_perm_admingroup has at least one row. A count of
            // 0, as on a database with no admin groups, yields false.
            boolean canUserNewAdmin = DB.query(DBRoute.basedata, sql, new ResultSetHandler<Boolean>() {

                @Override
                public Boolean handle(ResultSet rs) throws SQLException {
                    // COUNT(*) returns a single row, so the loop decides on its first row.
                    while (rs.next()) {
                        long num = rs.getLong("num");
                        if (num > 0) {
                            return true;
                        }
                    }
                    return false;
                }
            });
            if (canUserNewAdmin) {
                // 启用状态入库
                updateEnableDbStatus(newValue);
                clearCache();
                String disableInfo = ResManager.loadKDString("禁用“旧版管理员”，升级成功，启用“新版管理员”。",
                    "OldAdminEnablePlugin_4", SYSTEM_TYPE);
                getView().showSuccessNotification(disableInfo, 20000);
                PermFormCommonUtil.addLog(saveOpName, disableInfo, OLDADMIN_ENABLE_ENTTYPE);
            } else {
                // On refusal the box is rechecked, with the skip marker set around the reset, and
                // the stored flag stays unchanged.
                getView().showMessage(ResManager.loadKDString("“新版管理员”尚未初始化，不能启用。",
                    "OldAdminEnablePlugin_10", SYSTEM_TYPE));
                getPageCache().put("skip", "true");
                getModel().beginInit();
                getModel().setValue(PROP_ENABLE_ADMIN, true);
                getModel().endInit();
                getPageCache().remove("skip");

                getView().updateView(PROP_ENABLE_ADMIN);
            }
        }

        // 不显示保存按钮
        getModel().setDataChanged(false);
    }

    /**
     * Writes the flag straight into t_perm_oldadminenable: true becomes '1' and false '0', with
     * the current user as modifier and now() as the time, on the row whose fid comes from
     * UpgradeAdminUtil.loadFromDB.
     */
    private void updateEnableDbStatus(Boolean newValue) {
        // 直接修改相应记录的enable值
        Map<String, Object> enableMap = UpgradeAdminUtil.loadFromDB();

        // 更新修改时间、修改人和启用状态
        StringBuilder sql = new StringBuilder("update t_perm_oldadminenable set fmodifytime = now(), ");
        sql.append("fmodifierid=").append(RequestContext.get().getUserId()).append(", ");
        sql.append("fenable = ").append(newValue ? "'1'" : "'0'");
        sql.append(" where fid= ").append(enableMap.get("fid"));
        DB.execute(DBRoute.basedata, sql.toString());
    }

    /**
     * Clears all permission caches, so both modes read fresh data after a switch.
     */
    private void clearCache() {
        PermissionServiceHelper.clearAllCache();
    }

    /**
     * 打开界面时候初始化
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 直接读取相应记录的enable值
        Map<String, Object> enableMap = UpgradeAdminUtil.loadFromDB();
        // A null, empty or "0" value means new mode; any other value, such as "1", checks the box.
        String fenable = (String)enableMap.get("fenable");
        // 默认是禁用的...
        // true是启用旧管理员
        boolean enableOldDataRule = !(StringUtils.isEmpty(fenable) || "0".equals(fenable));

        getModel().beginInit();
        getModel().setValue(PROP_ENABLE_ADMIN, enableOldDataRule);
        getModel().endInit();

        // updateView without a key refreshes the whole form.
        getView().updateView();
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // A caller passing FormShowParam_ShowForSpecialUser = "true" bypasses every check below,
        // including the role check.
        String showFormSpecial = (String)e.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
        if ("true".equals(showFormSpecial)) {
            return;
        }

        // 判断不能打开窗口时显示的提示信息。
        String unableShowInfo = (String)e.getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
        // A non-empty message supplied by the caller cancels opening and is shown as the reason.
        if (StringUtils.isNotEmpty(unableShowInfo)) {
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
            return;
        }

        // 只有超级管理员或者管理员才能打开
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // Users who are neither super users nor admin users are refused.
        if (!(PermissionServiceHelper.isSuperUser(userId) || PermissionServiceHelper.isAdminUser(userId))) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户不是全功能用户，也不是管理员，不能使用此功能",
                "none_super_and_admin", SYSTEM_TYPE));
            return;
        }
    }
}
