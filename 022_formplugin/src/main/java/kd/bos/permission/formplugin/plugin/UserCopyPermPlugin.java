/*
 * Drives a form that copies one source user's permissions to one or more chosen target users. The
 * source user comes from the paramUserId show parameter, and unless the special-user parameter is
 * "true" the target picker is filtered so neither the source user nor the signed-in user can be
 * picked. Pressing btnsave checks the choices and builds a confirmation message. Only a Yes
 * answer, routed back through confirmCallBack, runs the copy for each target, writes one operation
 * log entry per target, refreshes the parent view and clears permission caches. When permission
 * logging is enabled, one more record describing the whole copy is written before the form closes.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.DataPermissionCache;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.FieldPermissionCache;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.enums.EnumPermBusiType;
import kd.bos.permission.log.helper.PermDirectLogHelper;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class UserCopyPermPlugin extends AbstractListPlugin{
    private static final Log logger = LogFactory.getLog(UserCopyPermPlugin.class);
    private static final String PROP_TARGETUSER = "targetuser";
    private static final String PROP_COPYROLE = "copyrole";
    private static final String PROP_COPYBIZROLE = "copybizrole";
    private static final String PROP_COPYDISFUNPERM = "copydisfunperm";
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    /**
     * Must equal the callback id passed to showConfirm in click, which writes the same text as a
     * literal; confirmCallBack only acts when the ids match.
     */
    private static final String CONFIRMCALLBACK_SAVE = "confirmcallback_save";


    /**
     * Registers the save button's click handler and, depending on the show parameters, the
     * target-user filter, so both are in place before the user interacts with the form.
     */
    public void initialize() {
      this.addClickListeners(new String[]{"btnsave"});
      this.addListener();
    }
  
    private void addListener(){
        // Any value other than the exact string "true", including an absent parameter, installs
        // the filter below.
        String showForSpecial = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
        if (!"true".equals(showForSpecial)) {
            BasedataEdit bde = (BasedataEdit)this.getControl("targetuser");
            // paramUserId must hold a numeric string; Long.valueOf throws NumberFormatException
            // for null or non-numeric text.
            String strUserId = (String)this.getView().getFormShowParameter().getCustomParam("paramUserId");
            // the source user and the current user cannot be chosen as targets
            List<Long> userList = new ArrayList(2);
            userList.add(Long.valueOf(strUserId));
            userList.add(Long.valueOf(RequestContext.get().getUserId()));
            // The filter excludes both ids and, in addition, any user whose usertype is "6".
            QFilter qFilter = new QFilter("id", "not in", userList);
            qFilter.and(new QFilter("usertype", "!=", "6"));
            bde.setQFilter(qFilter);
            // Each time the picker opens, it passes isOrgBaseAdmin=true to the selection form's
            // show parameter.
            bde.addBeforeF7SelectListener(new BeforeF7SelectListener() {
                public void beforeF7Select(BeforeF7SelectEvent e) {
                    e.getFormShowParameter().setCustomParam("isOrgBaseAdmin", true);
                }
            });
        }
    }

    /**
     * Fills originuser from the same paramUserId parameter that addListener excludes from the
     * targets, so the source user is set before the form is shown.
     */
    public void afterCreateNewData(EventObject e) {
      String strUserId = (String)this.getView().getFormShowParameter().getCustomParam("paramUserId");
      this.getModel().setValue("originuser", Long.valueOf(Long.parseLong(strUserId)));
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e){
        IDataModel model = this.getModel();
        String proName = e.getProperty().getName();
        // Turning copyrole off also clears copydisfunperm, so the disabled-permission copy is
        // reset whenever role copying is switched off. Turning copyrole back on leaves
        // copydisfunperm as it is.
        if (PROP_COPYROLE.equals(proName)) {
            // Only the first change-set row is read; the cast assumes the new value is a non-null
            // Boolean.
            boolean isCopyRole = (Boolean)e.getChangeSet()[0].getNewValue();
            if (!isCopyRole) {
                model.setValue("copydisfunperm", Boolean.FALSE);
            }
        }

    }
  
    /**
     * The key is lowercased before matching, so a control key that differs only in case still
     * reaches the btnsave branch.
     */
    public void click(EventObject evt) {
        Control c = (Control)evt.getSource();
        switch (c.getKey().toLowerCase()) {
        case "btnsave":
            IDataModel model = this.getModel();
            Object targetUserObjs = model.getValue("targetuser");
            // Stops the save when no target is chosen, whether the field is null or an empty
            // collection. Later steps rely on this, because they read at least one target name.
            if (targetUserObjs == null || targetUserObjs instanceof DynamicObjectCollection && ((DynamicObjectCollection)targetUserObjs).size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“目标用户”。","UserCopyPermPlugin_4","bos-permission-formplugin",new Object[0]));
                return;
            }
            // Unboxing assumes each checkbox holds a non-null Boolean; a null value would throw
            // NullPointerException here.
            boolean isCopyRole = (Boolean)model.getValue("copyrole");
            boolean isCopyBizRole = (Boolean)model.getValue("copybizrole");
            boolean isCopyDisfunperm = (Boolean)model.getValue("copydisfunperm");
            boolean isCopyUserperm = (Boolean)model.getValue("copyuserperm");

            // At least one flag must be set. This guarantees that the next block adds at least one
            // label, which the deleteCharAt on the final label depends on.
            if (!isCopyRole && !isCopyDisfunperm && !isCopyUserperm && !isCopyBizRole) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择复制的权限。","UserCopyPermPlugin_5","bos-permission-formplugin"));
                return;
            }
            DynamicObject sourceUser = (DynamicObject)model.getValue("originuser");
            String sourceUserName = sourceUser.getString("name");
            StringBuilder message = new StringBuilder();
            message.append(ResManager.loadKDString("您确定将用户“","UserCopyPermPlugin_10","bos-permission-formplugin"))
                    .append(sourceUserName)
                    .append(ResManager.loadKDString("”的","UserCopyPermPlugin_11","bos-permission-formplugin"));
            if (isCopyRole) {
                message.append(ResManager.loadKDString("“已分配通用角色”，","UserCopyPermPlugin_12","bos-permission-formplugin"));
            }
            if (isCopyBizRole) {
                message.append(ResManager.loadKDString("“已分配业务角色”，","UserCopyPermPlugin_13","bos-permission-formplugin"));
            }
            if (isCopyDisfunperm) {
                message.append(ResManager.loadKDString("“禁用权限”，","UserCopyPermPlugin_14","bos-permission-formplugin"));
            }

            if (isCopyUserperm) {
                message.append(ResManager.loadKDString("“直接授权权限”，","UserCopyPermPlugin_15","bos-permission-formplugin"));
            }
            // Removes the trailing full-width comma after the last selected label before "复制给" is
            // appended.
            message.deleteCharAt(message.length() - 1).append(ResManager.loadKDString("复制给","UserCopyPermPlugin_16","bos-permission-formplugin"));
            DynamicObjectCollection targetUserCollection = (DynamicObjectCollection)model.getValue("targetuser");
            int count = targetUserCollection.size();
            boolean isOmit = false;
            // No more than five names are listed. For example, 7 targets give count 5 and isOmit
            // true, and the message ends with the 5 names followed by "等7个用户吗？". With 3 targets
            // all three names follow "用户" and the message ends with "吗？".
            if (count > 5) {
                count = 5;
                isOmit = true;
            }

            if (!isOmit) {
                message.append(ResManager.loadKDString("用户","UserCopyPermPlugin_17","bos-permission-formplugin"));
            }

            message.append("\\r\\n");

            for(int i = 0; i < count; ++i) {
                DynamicObject user = targetUserCollection.get(i).getDynamicObject("fbasedataid");
                String targetUserName = user.getString("name");
                message.append('“').append(targetUserName).append("”，");
            }

            // Drops the comma after the last listed name; the check at the top guarantees at least
            // one name was appended.
            message.deleteCharAt(message.length() - 1);
            if (isOmit) {
                message.append(ResManager.loadKDString("等","UserCopyPermPlugin_18","bos-permission-formplugin")).append(targetUserCollection.size()).append(ResManager.loadKDString("个用户吗？","UserCopyPermPlugin_19","bos-permission-formplugin"));
            } else {
                message.append(ResManager.loadKDString("吗？","UserCopyPermPlugin_20","bos-permission-formplugin"));
            }

            // The copy does not run here; it runs only after a Yes answer reaches confirmCallBack
            // with this callback id.
            this.getView().showConfirm(message.toString(), MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirmcallback_save", this));
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // A No answer or any other callback id does nothing, and the form stays open.
        if (callBackId.equals(CONFIRMCALLBACK_SAVE) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            IFormView view = this.getView();
            if (view != null) {
                IDataModel model = view.getModel();
                // The flags are read again from the model at confirmation time instead of being
                // carried over from click.
                boolean isCopyRole = (Boolean)model.getValue("copyrole");
                boolean isCopyBizRole = (Boolean)model.getValue("copybizrole");
                boolean isCopyDisfunperm = (Boolean)model.getValue("copydisfunperm");
                boolean isCopyUserperm = (Boolean)model.getValue("copyuserperm");
                List<Long> targetUserIds = copyPerm(isCopyRole, isCopyBizRole, isCopyDisfunperm, isCopyUserperm);

                // The per-target operation logs are written inside copyPerm whether or not this
                // setting is on; this adds one permission-log record for the whole copy, with an
                // empty before image and an after image built from the source user, the target ids
                // and the four flags.
                if (PermCommonUtil.isEnablePermLog()) {
                    IDataModel iDataModel = this.getModel();
                    DynamicObject sourceUser = (DynamicObject)iDataModel.getValue("originuser");
                    long sourceUserId = sourceUser.getLong("id");
                    String lang = RequestContext.get().getLang().name();
                    String afterData = PermDirectLogHelper.copyPermSaveImage(sourceUserId, lang, true, targetUserIds, isCopyRole, isCopyBizRole, isCopyDisfunperm, isCopyUserperm);
                    String userName = sourceUser.getString("name");
                    String userNumber = sourceUser.getString("number");
                    String opbtn = ConstantsHelper.getSave();
                    copyPermSave2PermLog("btnsave", opbtn, String.valueOf(sourceUserId), userNumber, userName, "", afterData);
                }
                // Closing happens only after the copy and the optional log, so the model values
                // read above are still available.
                view.close();
            }

        }
    }

    /**
     * Puts one row describing the save into a PERM-type log entry. Any exception, including one
     * from the app metadata lookups, is logged and swallowed, so a logging failure never stops the
     * form from closing.
     */
    private void copyPermSave2PermLog(String op,String  opbtn,String opItemId,String opItemNumber,String opItemName,String preData,String afterData){
        try {
            String appId = this.getView().getFormShowParameter().getAppId();
            String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
            String formNum = this.getModel().getDataEntityType().getName();
            Map<String, Object> map = new HashMap<>();
            map.put("number", PermLogUtil.getPermLogFnumber());
            map.put("busi_from", kd.bos.permission.log.helper.ConstantsHelper.getUserCopyPermSaveBusifrom());
            map.put("busi_type", EnumPermBusiType.USERCOPYPERM_SAVE.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", BizAppServiceHelp.getAppIdByFormNum(formNum));
            map.put("form_identity", formNum);
            map.put("op", op);
            map.put("opbtn", opbtn);
            map.put("interface_method", "kd.bos.permission.formplugin.plugin.UserCopyPermPlugin.copyPermSave2PermLog");
            map.put("op_item_id", opItemId);
            map.put("op_item_number", opItemNumber);
            map.put("op_item_name", opItemName);
            map.put("pre_data", preData);
            map.put("after_data", afterData);
            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(),list,true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            logger.error("UserCopyPermPlugin.copyPermSave2PermLog error, opItemNumber:{}",opItemNumber, e);
        }


    }

    /**
     * Collects target ids and their names and numbers first, then calls the service once per
     * target in selection order. Afterwards it notifies the parent view, sends it a form action,
     * clears caches and returns the ids for the caller's log.
     */
    private List<Long> copyPerm(boolean isCopyRole, boolean isCopyBizRole, boolean isCopyDisfunperm, boolean isCopyUserperm) {
        IDataModel iDataModel = this.getModel();
        DynamicObject sourceUser = (DynamicObject)iDataModel.getValue("originuser");
        long sourceUserId = sourceUser.getLong("id");
        String sourceUserName = sourceUser.getString("name");
        DynamicObjectCollection targetUserCollection = (DynamicObjectCollection)iDataModel.getValue("targetuser");
        List<Long> targetUserIds = new ArrayList(10);
        // Maps each target id to {name, number}. A repeated id would overwrite its map entry but
        // stay twice in targetUserIds, so its copy would run twice.
        Map<Long, String[]> targetUserMap = new HashMap(16);

        for (DynamicObject targetUser : targetUserCollection) {
            DynamicObject user = targetUser.getDynamicObject("fbasedataid");
            long targetUserId = user.getLong("id");
            String targetUserName = user.getString("name");
            String targetUserNumber = user.getString("number");
            String[] targetUserInfo = new String[]{targetUserName,targetUserNumber};
            targetUserIds.add(targetUserId);
            targetUserMap.put(targetUserId, targetUserInfo);
        }

        // One builder is shared across all copyUserPermission calls.
        StringBuilder licAssignMsg = new StringBuilder();
        // Taken once, so every per-target log entry carries the same operation time.
        Date operationTime = TimeServiceHelper.now();
        for(Long targetUserId : targetUserIds) {
            String[] userInfo = targetUserMap.get(targetUserId);
            PermissionServiceHelper.copyUserPermission(sourceUserId, targetUserId, isCopyUserperm, isCopyRole, isCopyBizRole, isCopyDisfunperm, licAssignMsg);
            String opDescription = ResManager.loadKDString("给用户：","UserCopyPermPlugin_7","bos-permission-formplugin",new Object[0])
                    + userInfo[0] + "(id = " + targetUserId + ") 复制了用户：" + sourceUserName + "(id = " + sourceUserId + ") 的权限";
            PermFormCommonUtil.addLog(ResManager.loadKDString("复制权限","UserCopyPermPlugin_8","bos-permission-formplugin",new Object[0]), opDescription, "perm_userperm", operationTime);
        }

        // The success notice goes to the parent view, which stays open after this form closes; it
        // is shown for 2000 milliseconds.
        this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。","UserCopyPermPlugin_9","bos-permission-formplugin",new Object[0]), 2000);
        this.getView().sendFormAction(this.getView().getParentView());
        // Caches are cleared only after every target has been copied, so no target's cache is
        // refreshed while later copies are still running.
        this.reloadCache(targetUserIds);
        return targetUserIds;
    }

    /**
     * For up to 5 targets, only their own menu, app and dimension-object entries are removed; for
     * 6 or more, those three caches are cleared completely. Field, data-permission and data-rule
     * caches are always cleared completely, and login organisations are cleared per target in both
     * cases.
     */
    private void reloadCache(List<Long> targetUserIds) {
        // few users: clear their own entries; otherwise clear the whole caches
        if (targetUserIds.size() <= 5) {
            for (Long userId : targetUserIds) {
                UserMenuCache.removeCache(userId);
            }

            UserAppCache.removeCache(targetUserIds);
            UserHasPermDimObjCache.removeCache(targetUserIds);
        } else {
            UserAppCache.removeUserAppCache();
            UserMenuCache.removeUserMenuAllCache();
            UserHasPermDimObjCache.removeAllCache();
        }

        FieldPermissionCache.removeAllCache();
        DataPermissionCache.removeAllCache();
        DataRuleCache.removeAllCache();
        UserHasPermOrgCache.clearUserLoginOrgs(targetUserIds);
        // When change notices are enabled, the targets' cached form rights and form data rights
        // are also cancelled. A failure there is logged and not rethrown, so the save still counts
        // as successful.
        if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
            try {
                FormConfigFactory.cancelShowFormRights(targetUserIds);
                FormConfigFactory.cancelShowFormDataRights(targetUserIds);
            } catch (Exception e) {
                logger.error("[clearDynamicCache]清除领域缓存异常", e);
            }
        }

    }
}
