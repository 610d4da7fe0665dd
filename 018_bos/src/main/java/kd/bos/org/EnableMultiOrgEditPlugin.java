/*
 * Lets a user switch organization management from single mode (value 1) to mode 3, after a license
 * check and two dialogs. initialize enables the checkbox and shows the save button only while the
 * current mode is 1. afterCreateNewData fills the description fields for mode 3. The save click
 * checks the checkbox and the license, then opens a Yes/No dialog with callback id COMFIRM. On
 * Yes, confirmCallBack saves mode 3, logs it, and opens an OK dialog with callback id RELOGIN.
 * Closing that dialog triggers logout, so the two callback ids tie both dialogs to the same
 * handler.
 */
package kd.bos.org;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class EnableMultiOrgEditPlugin extends AbstractFormPlugin {

    /**
     * Icon shown for mode 1 in initialDesription; ICON_GROUP below is used for mode 3.
     */
    private static final String ICON_SINGLE = "/images/pc/other/danzuzhi.png";
    private static final String ICON_GROUP = "/images/pc/other/duozuzhijituan.png";
    /**
     * Key of the checkbox field read on save and locked by initialize; it is used both as a model
     * property and as a view control key.
     */
    private static final String KEY_ENABLEMULTORG = "enablemultorg";
    private static final String KEY_SAVE = "btsave";
    /**
     * Group code passed to LicenseServiceHelper.checkPerformGroup before the confirm dialog may
     * open.
     */
    private static final String KEY_PRO_MAS = "PRO_MAS";
    private static final String BASE_APPID = "83bfebc8000037ac";
    private static final String BOS_ENABLE_MULTORG_ENTITY = "bos_enablemultorg";
    /**
     * Callback ids matched in confirmCallBack; they must equal the ids given to the
     * ConfirmCallBackListener instances in itemClick and confirmCallBack.
     */
    private static final String COMFIRM = "comfirm";
    private static final String RELOGIN = "relogin";
    private static final char MARK_NEW_LINE = '\n';

    @Override
    public void initialize() {
        this.addItemClickListeners(new String[] { "toolbarap" });
        boolean isSingleOrg = isSingleOrg();
        // Once the system is no longer in mode 1, the checkbox is locked and the save button is
        // hidden, so the switch can only start from single mode.
        this.getView().setEnable(Boolean.valueOf(isSingleOrg), new String[] { KEY_ENABLEMULTORG });
        this.getView().setVisible(Boolean.valueOf(isSingleOrg), new String[] { KEY_SAVE });
    }

    /**
     * @see kd.bos.form.plugin.AbstractFormPlugin#confirmCallBack(kd.bos.form.events.MessageBoxClosedEvent)
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        // Read before the switch because the RELOGIN case ignores it: closing the OK-only dialog
        // in any way leads to logout.
        int result = mbce.getResult().getValue();
        switch (callBackId) {
            case COMFIRM:
                if (result == MessageBoxResult.Yes.getValue()) {
                    // Only a Yes answer saves the mode. No or closing the dialog leaves the
                    // parameter unchanged and shows no further dialog.
                    this.saveOrgManageMode(3);
                    this.writeLog(ResManager.loadKDString("启用多组织", "EnableMultiOrgEditPlugin_0",
                        "bos-org-formplugin", new Object[0]),
                        ResManager.loadKDString("成功启用多组织。", "EnableMultiOrgEditPlugin_1",
                            "bos-org-formplugin", new Object[0]),
                        BOS_ENABLE_MULTORG_ENTITY, BASE_APPID);
                    // The second dialog is chained here so that logout happens only after the
                    // parameter is saved and the log entry is written.
                    this.getView().showConfirm(
                        ResManager.loadKDString("启用多组织需要重新登录才能生效。",
                            "EnableMultiOrgEditPlugin_2", "bos-org-formplugin", new Object[0]),
                        MessageBoxOptions.OK, new ConfirmCallBackListener(RELOGIN, this));
                }
                break;
            case RELOGIN:
                this.loginout();
                break;
            default:
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Always fills the mode-3 texts, whatever mode the system is in now, because the form
        // describes the target mode.
        this.initialDesription(3);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String opkey = evt.getItemKey();
        if (KEY_SAVE.equals(opkey)) {
            // The checkbox must be ticked before any license or confirm step runs; otherwise an
            // error notification is shown and nothing is saved.
            boolean isEnableMultOrg = (Boolean) this.getModel().getValue(KEY_ENABLEMULTORG);
            if (!isEnableMultOrg) {
                this.getView()
                    .showErrorNotification(
                        ResManager.loadKDString("请先启用多组织，再点击完成操作。",
                            "EnableMultiOrgEditPlugin_3", "bos-org-formplugin", new Object[0]));
                return;
            }
            // If the license check fails, the message returned by the check is shown as is and no
            // dialog opens.
            LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup(KEY_PRO_MAS);
            if (!checkResult.getHasLicense()) {
                this.getView().showErrorNotification(checkResult.getMsg());
                return;
            }
            // The warning text and the question are joined with a newline into one dialog message.
            StringBuilder warn = new StringBuilder();
            warn.append(ResManager.loadKDString("启用多组织后不能返回单体组织模式 。",
                "EnableMultiOrgEditPlugin_4", "bos-org-formplugin", new Object[0]));
            warn.append(MARK_NEW_LINE);
            warn.append(ResManager.loadKDString("确认启用多组织吗？", "EnableMultiOrgEditPlugin_5",
                "bos-org-formplugin", new Object[0]));
            this.getView().showConfirm(warn.toString(), MessageBoxOptions.YesNo,
                new ConfirmCallBackListener(COMFIRM, this));
        }
    }

    /**
     * Builds the title, the description and the notes for a mode and writes them to three model
     * fields plus the icon control. Mode 1 fills only title and description. Mode 3 also fills
     * four numbered notes. Any other value leaves just the heading in the title and empty
     * description and notes.
     */
    private void initialDesription(int orgManageMode) {
        IDataModel model = this.getModel();

        StringBuilder descTitle = new StringBuilder(
            ResManager.loadKDString("应用特点：", "EnableMultiOrgEditPlugin_6", "bos-org-formplugin"));
        StringBuilder desc = new StringBuilder();
        StringBuilder attention = new StringBuilder();
        String iconUrl = "";

        // The mode's texts are appended to the shared heading in descTitle, so the title reads as
        // heading plus one line.
        switch (orgManageMode) {
            case 1:
                // 单组织模式描述
                iconUrl = ICON_SINGLE;
                descTitle.append(ResManager.loadKDString("单体法人的独立运营",
                    "EnableMultiOrgEditPlugin_7", "bos-org-formplugin", new Object[0]));
                desc.append(ResManager.loadKDString("中小型法人企业", "EnableMultiOrgEditPlugin_8",
                    "bos-org-formplugin", new Object[0]));
                break;
            case 3:
                // 多组织模式描述
                iconUrl = ICON_GROUP;
                descTitle.append(ResManager.loadKDString("着重协作与分工的运营管控",
                    "EnableMultiOrgEditPlugin_9", "bos-org-formplugin", new Object[0]));
                desc.append(ResManager.loadKDString("单法人多事业部独立核算的企业",
                    "EnableMultiOrgEditPlugin_10", "bos-org-formplugin", new Object[0]));
                desc.append(MARK_NEW_LINE);
                desc.append(ResManager.loadKDString("单法人多工厂独立核算的企业",
                    "EnableMultiOrgEditPlugin_11", "bos-org-formplugin", new Object[0]));
                desc.append(MARK_NEW_LINE);
                desc.append(ResManager.loadKDString("单法人跨地域经营设立分支机构独立核算的企业",
                    "EnableMultiOrgEditPlugin_12", "bos-org-formplugin", new Object[0]));
                desc.append(MARK_NEW_LINE);
                desc.append(ResManager.loadKDString("单法人多门店独立核算的企业",
                    "EnableMultiOrgEditPlugin_13", "bos-org-formplugin", new Object[0]));
                attention.append(
                    ResManager.loadKDString("注意事项：", "EnableMultiOrgEditPlugin_14", "bos-org-formplugin"));
                attention.append(MARK_NEW_LINE);
                attention.append(ResManager.loadKDString("1、启用多组织前需要先备份数据；",
                    "EnableMultiOrgEditPlugin_15", "bos-org-formplugin", new Object[0]));
                attention.append(MARK_NEW_LINE);
                attention.append(ResManager.loadKDString(
                    "2、未购买多组织许可特性不要启用多组织，否则引入许可后数据中心无法登录使用；",
                    "EnableMultiOrgEditPlugin_16", "bos-org-formplugin", new Object[0]));
                attention.append(MARK_NEW_LINE);
                attention.append(ResManager.loadKDString("3、启用多组织后不能返回单体组织模式；",
                    "EnableMultiOrgEditPlugin_17", "bos-org-formplugin", new Object[0]));
                attention.append(MARK_NEW_LINE);
                attention.append(ResManager.loadKDString("4、启用多组织需要重新登录才生效。",
                    "EnableMultiOrgEditPlugin_18", "bos-org-formplugin", new Object[0]));
                break;
            default:
                break;
        }

        // All three fields are set even when empty, so values from an earlier call are
        // overwritten.
        model.setValue("descriptiontitle", descTitle);
        model.setValue("description", desc);
        model.setValue("attention", attention);

        Image icon = (Image) this.getControl("icon");
        // The form may have no "icon" control; in that case only the text fields are updated.
        if (icon != null) {
            icon.setUrl(iconUrl);
        }
    }

    /**
     * Writes the new mode as a string, together with the fixed "showcontent" list, through
     * SystemParamServiceHelper.saveAppParameter. The mode is read back elsewhere through
     * OrgUnitServiceHelper.getOrgmanageMode.
     */
    private void saveOrgManageMode(int orgManageMode) {
        Map<String, Object> paramMap = new HashMap<String, Object>(2);
        paramMap.put("orgmanagemode", Integer.toString(orgManageMode));
        paramMap.put("showcontent", "1,2,3,4");
        SystemParamServiceHelper.saveAppParameter("15", 100000L, 0L, null, paramMap);
    }

    /**
     * Builds one application log entry from the current RequestContext (user, org, client type,
     * login IP) and the current time, then stores it with LogServiceHelper.addLog.
     */
    private void writeLog(String opName, String opDesc, String bizObjId, String bizAppid) {
        AppLogInfo appLogInfo = new AppLogInfo();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        appLogInfo.setUserID(userId);
        appLogInfo.setOrgID(RequestContext.get().getOrgId());
        appLogInfo.setOpTime(new Date());
        appLogInfo.setOpName(opName);
        appLogInfo.setOpDescription(opDesc);
        appLogInfo.setBizObjID(bizObjId);
        appLogInfo.setBizAppID(bizAppid);
        appLogInfo.setClientType(RequestContext.get().getClient());
        appLogInfo.setClientIP(RequestContext.get().getLoginIP());
        LogServiceHelper.addLog(appLogInfo);
    }

    /**
     * Asks the client through IClientViewProxy to open the logout address with openStyle "0", then
     * writes a logout log entry against the "bos_user" object.
     */
    private void loginout() {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, String> mpURL = new HashMap<String, String>();
        String logoutUrl = "auth/logout.do";
        mpURL.put("url", logoutUrl);
        mpURL.put("openStyle", "0");
        proxy.addAction("openUrl", mpURL);
        this.writeLog(ResManager.loadKDString("退出", "EnableMultiOrgEditPlugin_19",
            "bos-org-formplugin", new Object[0]),
            ResManager.loadKDString("退出成功", "EnableMultiOrgEditPlugin_20",
                "bos-org-formplugin", new Object[0]),
            "bos_user", BASE_APPID);
    }

    /**
     * Compares the live setting with 1; any other value, including 3, counts as not single.
     */
    private boolean isSingleOrg() {
        int orgmanageMode = OrgUnitServiceHelper.getOrgmanageMode();
        return 1 == orgmanageMode;
    }
}
