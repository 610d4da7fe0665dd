/*
 * Validates a country or region record before it is saved. beforeDoOperation reacts only to the
 * save operation. When the form was opened with the iscopy custom parameter set to "true", it
 * clears issystem and then runs the name checks. Those checks take the name in the current locale
 * and stop early when no bd_country record carries that name. Otherwise they reject the save with
 * an error notification when an enabled record elsewhere already uses the name. Edit status is
 * validated in checkEdit and any other status in checkName, so for one save at most one of them
 * queries for duplicates.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 国家地区编辑页面插件
 */
public class CountryEditPagePlugin extends AbstractFormPlugin {
    /**
     * Compared with the string form of the form's OperationStatus to tell editing an existing
     * record apart from every other status.
     */
    private static final String OPT_EDIT = "EDIT";
    private static final String IS_SYSTEM = "issystem";
    private static final String IS_TRUE = "true";
    /**
     * Custom parameter read from the form's show parameters; only its string value "true" has an
     * effect.
     */
    private static final String IS_COPY = "iscopy";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof FormOperate) {
            FormOperate formOp = (FormOperate) args.getSource();
            String operateKey = formOp.getOperateKey();
            if ("save".equals(operateKey)) {
                Object iscopy = getView().getFormShowParameter().getCustomParam(IS_COPY);
                if (null != iscopy && iscopy.toString().equals(IS_TRUE)){
                    // A copy is not system data, so issystem is set to the character '0' before
                    // validation, even if a later check cancels the save.
                    this.getModel().setValue(IS_SYSTEM, '0');
                }
                handleBeforeSave(args);
            }
        }
    }

    /**
     * Runs the checks in order and stops as soon as one reports that nothing further is needed;
     * only the duplicate findings call args.setCancel. Example: for a new record named "X", with
     * an enabled bd_country "X" already stored, existsName and checkEdit (not edit status) pass,
     * and checkName cancels the save.
     */
    private void handleBeforeSave(BeforeDoOperationEventArgs args) {
        IDataModel model = this.getModel();
        Object name = model.getValue("name");
        // Only a multilingual name is checked; any other value type skips validation and lets the
        // save go on.
        if (!(name instanceof OrmLocaleValue)) {
            return;
        }
        String localeName = currentName((OrmLocaleValue) name);
        if (!existsName(args, localeName)) {
            return;
        }
        if (!checkEdit(args, localeName)) {
            return;
        }
        checkName(args, localeName);
    }

    /**
     * @Description 获取当前语言的字符串
     * @param localeValue OrmLocaleValue
     * @return String
     */
    private String currentName(OrmLocaleValue localeValue) {
        // Uses the current language's Locale string as the item key, so only the name in that
        // language is compared.
        String language = Lang.get().getLocale().toString();
        return localeValue.getItem(language);
    }

    /**
     * @Description 根据 LangName 判断名称是否存在
     * @param args BeforeDoOperationEventArgs
     * @param name String
     */
    private Boolean existsName(BeforeDoOperationEventArgs args, String name) {
        // Matches records in any enable state. When none has this name, no duplicate is possible,
        // and returning false ends handleBeforeSave without cancelling, after the base handler is
        // called.
        QFilter langNameF = new QFilter("name", QCP.equals, name);
        DynamicObject[] load = BusinessDataServiceHelper.load("bd_country", "enable", new QFilter[]{langNameF});
        if (load != null && load.length != 0) {
            return Boolean.TRUE;
        } else {
            super.beforeDoOperation(args);
            return Boolean.FALSE;
        }
    }


    /**
     * @Description 编辑状态下校验启用数据的名称是否与其他启用数据重复
     * @param args BeforeDoOperationEventArgs
     * @param name LangName
     * @return Boolean
     */
    private Boolean checkEdit(BeforeDoOperationEventArgs args, String name) {
        Object pkid = this.getModel().getValue("id");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Only edit status is validated here; other statuses return true so that checkName handles
        // them.
        if (OPT_EDIT.equals(status.toString())) {
            DynamicObject single = BusinessDataServiceHelper.loadSingle(pkid, "bd_country");
            String enable = single.getString("enable");
            // Reads the stored enable value, not the one on the form; a stored record that is not
            // enabled ("1") skips the clash check and the save goes ahead.
            if (!"1".equals(enable)) {
                super.beforeDoOperation(args);
                return Boolean.FALSE;
            }
            QFilter nameF = new QFilter("name", QCP.equals, name);
            // Excluding its own id keeps the edited record from matching itself; only enabled
            // records count as duplicates.
            QFilter idF = new QFilter("id", QCP.not_equals, pkid);
            QFilter enableF = new QFilter("enable", QCP.equals, '1');
            DynamicObject[] load = BusinessDataServiceHelper.load("bd_country", "enable", new QFilter[]{nameF, idF, enableF});
            if (load != null && load.length > 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("\"名称\"已存在，请修改。",
                        "CountryEditPagePlugin_1", "bos-bd-formplugin",
                        new Object[0]));
                args.setCancel(true);
                return Boolean.FALSE;
            }
        }
        return true;
    }

    /**
     * @Description 校验名称在数据库中是否存在
     * @param args BeforeDoOperationEventArgs
     * @param name LangName
     */
    private void checkName(BeforeDoOperationEventArgs args, String name) {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Skipped in edit status, which checkEdit covered; for other statuses any enabled record
        // with the same name cancels the save, because there is no own id to exclude.
        if (!OPT_EDIT.equals(status.toString())) {
            QFilter eFilter = new QFilter("enable", QCP.equals, '1');
            QFilter langName = new QFilter("name", QCP.equals, name);
            DynamicObject[] load = BusinessDataServiceHelper.load("bd_country", "enable", new QFilter[]{langName, eFilter});
            if (load != null && load.length > 0) {
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("\"名称\"已存在，请修改。",
                        "CountryEditPagePlugin_1", "bos-bd-formplugin",
                        new Object[0]));
            }
        }
    }
}
