/*
 * Drives the modal form that adds or edits an enabled-language record, keeping its switches
 * consistent and validating it before saving. beforeBindData and propertyChanged tie three
 * switches together: the default flag forces enabledlang and enabledmultilang on and greys them,
 * and enabledlang forces enabledmultilang on. Choosing a language fills its name and abbreviation
 * from t_int_language. Pressing either OK button runs the checks in beforeClick in a fixed order,
 * stops at the first failure, and may show a license-expiry tip. When the record is about to
 * replace the current default, beforeClick saves it itself in a transaction that first clears
 * every other default, then cancels the click; afterDoOperation clears the enabled-language cache
 * and offers a refresh.
 */
package kd.bos.inte.formplugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.AbstractFormView;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.inte.formplugin.utils.LicenseUtils;
import kd.bos.inte.service.cache.InteCacheMrgNew;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * <pre>
 *  启用语言单据插件，添加进行数据校验功能。
 * </pre>
 */
public class EnabledLanguageFormPlugin extends AbstractBillPlugIn {
    private static final Log logger = LogFactory.getLog(EnabledLanguageFormPlugin.class);

    private static final String BTNOK = "btnok";
    private static final String ISDEFAULT = "isdefault";
    private static final String ENABLED_LANG = "enabledlang";
    private static final String ENABLED_MULTI_LANG = "enabledmultilang";
    private static final String LANGUAGE = "language";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String ID = "id";
    private static final String INTE_ENABLEDLANGUAGE = "inte_enabledlanguage";
    private static final String EXP_DATE = "expdate";
    /**
     * Boxed constants passed to setValue and setEnable for the switch fields.
     */
    private static final Boolean TRUE = Boolean.TRUE;
    private static final Boolean FALSE = Boolean.FALSE;

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Forces the form to open as a modal dialog, whatever show type the caller set.
        e.getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both OK buttons get click listeners so beforeClick can validate either one before its
        // action runs.
        this.addClickListeners(new String[]{BTNOK,"btnok1"});
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 默认语言字段为true时, 字段 启用语言，启用多语言字段 适格为灰
        Boolean isDefault = (Boolean) this.getModel().getValue(ISDEFAULT);
        // A default language must stay enabled, so both enable switches are locked when the loaded
        // record is the default.
        if (isDefault) {
            this.getView().setEnable(FALSE , ENABLED_LANG, ENABLED_MULTI_LANG);
        }
        // 启用语言字段为true时, 启用多语言字段 适格为灰
        Boolean enabledLang = (Boolean) this.getModel().getValue(ENABLED_LANG);
        if (enabledLang) {
            this.getView().setEnable(FALSE , ENABLED_MULTI_LANG);
        }
        // 编辑/查看状态下回填语言字段, 编辑状态下默认语言字段 适格为灰
        if (((AbstractFormView) this.getView()).getStatus().equals(OperationStatus.EDIT) || (((AbstractFormView) this.getView()).getStatus().equals(OperationStatus.VIEW))) {
            // A saved record's primary key equals the chosen language's id, because
            // checkIdAndNumber copies it on add. Writing the key back into the language field
            // therefore restores the selection on the form.
            Object pkVal = this.getModel().getDataEntity().getPkValue();
            this.getModel().setValue(LANGUAGE, pkVal);
            // The default switch is locked only in edit mode, so a default record cannot be turned
            // into a non-default one from this form.
            if (isDefault && ((AbstractFormView) this.getView()).getStatus().equals(OperationStatus.EDIT) ) {
                this.getView().setEnable(FALSE , ISDEFAULT);
            }
        }
    }

    /**
     * Reacts to three fields. A change to language fills the descriptive fields, while changes to
     * isdefault and enabledlang cascade the same switch rules that beforeBindData applies on load.
     */
    public void propertyChanged(PropertyChangedArgs e) {

        String propName = e.getProperty().getName();
        if (LANGUAGE.equals(propName)) {
            DynamicObject language = (DynamicObject)this.getModel().getValue(LANGUAGE);

            Map<String , String> langInfo = new HashMap<>();
            // 语言被清空时，新增状态下重置相关字段
            if (language == null) {
                // Clearing the language resets the copied fields only while adding; in edit and
                // view status the stored values stay.
                if (((AbstractFormView) this.getView()).getStatus().equals(OperationStatus.ADDNEW)) {
                    this.getModel().setValue("number",null);
                    this.getModel().setValue("abbrcode",null);
                    this.getModel().setValue(NAME,null);
                    this.getModel().setValue("languagename",null);
                    this.getModel().setValue("langabbrcode",null);
                }
                return;
            }

            // Looks up name and abbreviation by the language id. If no row matches, the map stays
            // empty and both values set below become null.
            DB.query(DBRoute.base, "select fname,fabbrcode from t_int_language where fid = ?",
                    new Object[]{(Long)language.getPkValue()}, rs -> {
                        while (rs.next()) {
                            langInfo.put(NAME, rs.getString("fname"));
                            langInfo.put("abbrcode", rs.getString("fabbrcode"));
                        }
                        return null;
                    });

            String langName = langInfo.get(NAME);
            String langAbbrcode = langInfo.get("abbrcode");

            // Number, abbreviation and name are copied only while adding, so editing keeps the
            // record's own values. In contrast, languagename and langabbrcode are refreshed in
            // every status.
            if (((AbstractFormView) this.getView()).getStatus().equals(OperationStatus.ADDNEW)) {
                this.getModel().setValue("number", language.getString(NUMBER));
                this.getModel().setValue("abbrcode", language.getString("abbrcode"));
                this.getModel().setValue(NAME, langName);
            }
            this.getModel().setValue("languagename", langName);
            this.getModel().setValue("langabbrcode", langAbbrcode);
        }else if (ISDEFAULT.equals(propName)) {
            // Turning the default on forces both enable switches on and locks them. Turning it off
            // unlocks them but leaves their values as they are.
            if ((Boolean) this.getModel().getValue(ISDEFAULT)) {
                this.getModel().setValue(ENABLED_LANG, TRUE);
                this.getModel().setValue(ENABLED_MULTI_LANG, TRUE);
                this.getView().setEnable(FALSE, ENABLED_LANG, ENABLED_MULTI_LANG);
            } else {
                this.getView().setEnable(TRUE, ENABLED_LANG, ENABLED_MULTI_LANG);
            }
        }else if (ENABLED_LANG.equals(propName)) {
            // Turning enabledlang on forces enabledmultilang on and locks it. Turning it off only
            // unlocks enabledmultilang, which keeps its current value.
            if ((Boolean)this.getModel().getValue(ENABLED_LANG)) {
                this.getModel().setValue(ENABLED_MULTI_LANG, TRUE);
                this.getView().setEnable(FALSE, ENABLED_MULTI_LANG);
            } else {
                this.getView().setEnable(TRUE, ENABLED_MULTI_LANG);
            }
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // The checks run in this order, and the first failure cancels the click and returns, so
        // later checks, the expiry tip and any manual save are skipped. checkIdAndNumber,
        // checkIsDefault, checkEnabledMultiLang and checkZhCnLang each show their own tip before
        // failing.
        if (BTNOK.equals(key) || "btnok1".equals(key)) {
            if (!checkIdAndNumber()) {
                evt.setCancel(true);
                return;
            }
            if (!checkSystemlang()) {
                evt.setCancel(true);
                return;
            }
            if (!checkIsDefault()) {
                evt.setCancel(true);
                return;
            }
            if (!checkEnabledMultiLang()) {
                evt.setCancel(true);
                return;
            }
            if (!checkZhCnLang()) {
                evt.setCancel(true);
                return;
            }
            // A value of -1 means no tip, 0 means the license ends today, and 1 to 30 gives the
            // remaining days; for example, 12 produces a tip saying 12 days remain. The tip never
            // blocks the save.
            int exprie = isExpireInOneMonth();
            if (exprie != -1) {
                if (exprie == 0) {
                    this.getView().getParentView().showTipNotification(
                            ResManager.loadKDString("您的\"",
                                    "EnabledLanguageFormPlugin_0",
                                    "bos-int-formplugin") +
                                    this.getModel().getValue(NUMBER) +
                                    ResManager.loadKDString("\"语言许可今天到期，请及时续费。",
                                            "EnabledLanguageFormPlugin_1",
                                            "bos-int-formplugin"), 5000);
                } else {
                    this.getView().getParentView().showTipNotification(
                            ResManager.loadKDString("您的\"",
                                    "EnabledLanguageFormPlugin_0",
                                    "bos-int-formplugin") +
                                    this.getModel().getValue(NUMBER) +
                                    ResManager.loadKDString("\"语言许可还有",
                                            "EnabledLanguageFormPlugin_2",
                                            "bos-int-formplugin") +
                                    exprie +
                                    ResManager.loadKDString("天到期，请及时续费。",
                                            "EnabledLanguageFormPlugin_3",
                                            "bos-int-formplugin"), 5000);
                }
            }

            // 根据条件是否需要更改多条默认数据
            if (this.checkNeedChangeMultiRecord()) {
                this.saveEnabledLanguage();
                evt.setCancel(true);
                // 此处已经保存，手动给出提示并关闭页面。
                this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                        "EnabledLanguageFormPlugin_4",
                        "bos-int-formplugin"), 2000);
                this.getView().getParentView().updateView();
                this.getView().close();

                // The "refresh" callback id is handled by a new EnabledLanguageListPlugin
                // instance.
                ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("refresh",new EnabledLanguageListPlugin());
                String msg = ResManager.loadKDString("操作成功，设置在页面刷新后生效，是否刷新？",
                        "EnabledLanguageListPlugin_3",
                        "bos-int-formplugin");
                this.getView().showConfirm(msg, MessageBoxOptions.YesNo, callBackListener);
            }
        }
    }

    /**
     * Runs after every operation on this form, because the operation key is not checked. It clears
     * the enabled-language cache so the changed settings are read again, then shows the refresh
     * prompt on the parent view.
     */
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // 启用语言 设置界面重新启用语言或默认语言后的清空缓存
        InteCacheMrgNew inteCacheMrgNew = new InteCacheMrgNew();
        inteCacheMrgNew.clearEnabledLangCache();

        ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("refresh",new EnabledLanguageListPlugin());
        String msg = ResManager.loadKDString("操作成功，设置在页面刷新后生效，是否刷新？",
                "EnabledLanguageFormPlugin_8",
                "bos-int-formplugin");
        this.getView().getParentView().showConfirm(msg, MessageBoxOptions.YesNo, callBackListener);
    }

    private void saveEnabledLanguage() {
        // A new transaction groups clearing the old defaults with saving this record. Any
        // exception marks the transaction for rollback, is logged and is rethrown, so neither
        // change persists.
        try(TXHandle h = TX.beginNew()) {
            try {
                // 查询所有数据关闭默认语言
                DynamicObject[] dyList = BusinessDataServiceHelper.load(INTE_ENABLEDLANGUAGE, "id,isdefault", new QFilter[] {new QFilter(ISDEFAULT, "=", "1")});
                for (DynamicObject dy : dyList) {
                    dy.set(ISDEFAULT, FALSE);
                }
                // Old defaults are saved as non-default before the current record is saved with
                // its default flag, so this record ends up as the only default.
                SaveServiceHelper.saveOperate(INTE_ENABLEDLANGUAGE, dyList, null);
                // 保存当前数据
                SaveServiceHelper.saveOperate(INTE_ENABLEDLANGUAGE, new DynamicObject[]{this.getModel().getDataEntity()}, null);
                // 启用语言 设置界面重新启用语言或默认语言后的清空缓存
                InteCacheMrgNew inteCacheMrgNew = new InteCacheMrgNew();
                // The cache is cleared inside the transaction, after both saves.
                inteCacheMrgNew.clearEnabledLangCache();

            } catch (Exception e) {
                h.markRollback();
                logger.error(String.format("save  inte_enabledlanguage list failed, e: %s", e));
                throw e;
            }
        }
    }

    /**
     * Applies only while adding. A language must be chosen, its id becomes this record's primary
     * key, and the add is refused when a stored record already matches both that id and that
     * number.
     */
    private boolean checkIdAndNumber() {
        // 判断已存在语言给出提示。
        DynamicObject language = (DynamicObject)this.getModel().getValue(LANGUAGE);
        if (((AbstractFormView) this.getView()).getStatus().equals(OperationStatus.ADDNEW)) {
            if (language == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择语言。",
                        "EnabledLanguageFormPlugin_10",
                        "bos-int-formplugin"));
                return false;
            }
            // Copying the language id into the primary key is what lets the lookup below find an
            // existing record for the same language.
            this.getModel().getDataEntity().set(ID, language.getPkValue());
            QFilter idFilter = new QFilter(ID, "=", language.getPkValue());
            QFilter numberfilter = new QFilter(NUMBER, "=", language.get(NUMBER));
            DynamicObject[] enabledLangArray = BusinessDataServiceHelper.load(INTE_ENABLEDLANGUAGE, ID, new QFilter[] {idFilter, numberfilter});
            if (enabledLangArray.length != 0) {
                this.getView().showTipNotification(ResManager.loadKDString("已存在该语种，请勿重复添加。",
                        "EnabledLanguageFormPlugin_5",
                        "bos-int-formplugin"));
                return false;
            }
        }

        return true;
    }

    /**
     * The result depends on LicenseUtils.checkHasLicense only when enabledlang is on and the
     * language number is license-controlled; every other case passes.
     */
    private boolean checkSystemlang() {
        Boolean enabledLang = (Boolean)this.getModel().getValue(ENABLED_LANG);
        if (!enabledLang) {
            return true;
        }
        // 判断管控语言是否有许可
        String number = (String)this.getModel().getValue(NUMBER);
        if (LicenseUtils.isLicenseControlLang(number)) {
            return LicenseUtils.checkHasLicense(number);
        }
        return true;
    }

    /**
     * Returns the days left on the product license when all of these hold: the language is
     * license-controlled, the expdate entry parses as yyyy-MM-dd, and that date lies 0 to 30 days
     * ahead. In every other case it returns -1, including a missing or unparsable date, an expiry
     * more than 30 days away, or an expiry already past.
     */
    private int isExpireInOneMonth() {
        String number = (String)this.getModel().getValue(NUMBER);
        if (LicenseUtils.isLicenseControlLang(number)) {
            Map<String , String> productInfo = LicenseServiceHelper.getProductInfo();
            String expDateStr = productInfo.get(EXP_DATE);
            if (StringUtils.isNotEmpty((expDateStr))) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date date = null;
                try {
                    date = sdf.parse(expDateStr);
                } catch (ParseException e) {
                   logger.error("date parse failed:" + e);
                }
                if (date != null) {
                    // 距离到期时间天数，0到30天内返回天数给出到期提示，否则返回-1。
                    int diffDays = differentDays(new Date(System.currentTimeMillis()), date);
                    if (diffDays >= 0 && diffDays <= 30) {
                        return diffDays;
                    }
                }
            }
        }
        return -1;
    }

    //计算两个日期之间相隔的天数
    public static int differentDays(Date date1, Date date2){
        // Counts calendar days from date1 to date2 by day of year, ignoring time of day. Across
        // years it adds 365 or 366 for each year from year1 up to but excluding year2, then the
        // day-of-year difference. For example, day 365 of a non-leap year to day 1 of the next
        // year gives 365 + (1 − 365) = 1.
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        int day1= cal1.get(Calendar.DAY_OF_YEAR);
        int day2 = cal2.get(Calendar.DAY_OF_YEAR);

        int year1 = cal1.get(Calendar.YEAR);
        int year2 = cal2.get(Calendar.YEAR);
        if(year1 != year2) {
            int timeDistance = 0 ;
            for(int i = year1 ; i < year2 ; i ++) {
                // Gregorian leap rule: a year is a leap year if divisible by 4 but not by 100, or
                // if divisible by 400.
                if(i%4==0 && i%100!=0 || i%400==0) {    // 闰年
                    timeDistance += 366;
                }else {    // 不是闰年
                    timeDistance += 365;
                }
            }
            return timeDistance + (day2-day1) ;
        } else {
            return day2-day1;
        }

    }

    /**
     * A default language must have both enable switches on; non-default records pass.
     */
    private boolean checkIsDefault() {
        Boolean isDefault = (Boolean)this.getModel().getValue(ISDEFAULT);
        if (isDefault) {
            Boolean enabledLang = (Boolean)this.getModel().getValue(ENABLED_LANG);
            Boolean enabledMultiLang = (Boolean)this.getModel().getValue(ENABLED_MULTI_LANG);
            if (!enabledLang || !enabledMultiLang) {
                this.getView().showTipNotification(ResManager.loadKDString("请开启启用语言和启用多语言字段开关。",
                        "EnabledLanguageFormPlugin_6",
                        "bos-int-formplugin"));
                return false;
            }
        }
        return true;
    }

    /**
     * True only for a default record that is new, or that is being edited and is not yet a stored
     * default. All other records return false and leave saving to the button's normal operation:
     * an edited record already stored as default, any non-default record, and records in other
     * statuses.
     */
    private boolean checkNeedChangeMultiRecord() {
        Boolean isDefault = (Boolean)this.getModel().getValue(ISDEFAULT);
        if (isDefault) {
            // 新增默认语言时需要更改原默认数据
            if (((AbstractFormView) this.getView()).getStatus().equals(OperationStatus.ADDNEW)) {
                return true;
            } else if (((AbstractFormView) this.getView()).getStatus().equals(OperationStatus.EDIT)) {
                // 当前数据已是默认语言时无需更改
                Long pkValue = (Long)this.getModel().getDataEntity().getPkValue();
                DynamicObject[] dyList = BusinessDataServiceHelper.load(INTE_ENABLEDLANGUAGE, ID, new QFilter[] {new QFilter(ISDEFAULT, "=", "1")});
                for (DynamicObject dy : dyList) {
                    if (dy.getPkValue().equals(pkValue)) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Enabling a language requires the multi-language switch. A record without enabledlang passes
     * whatever that switch is.
     */
    private boolean checkEnabledMultiLang() {
        Boolean enabledLang = (Boolean)this.getModel().getValue(ENABLED_LANG);
        if (enabledLang) {
            Boolean enabledMultiLang = (Boolean)this.getModel().getValue(ENABLED_MULTI_LANG);
            if (!enabledMultiLang) {
                this.getView().showTipNotification(ResManager.loadKDString("请开启启用多语言字段开关。",
                        "EnabledLanguageFormPlugin_7",
                        "bos-int-formplugin"));
                return false;
            }
        }
        return true;
    }

    /**
     * A record whose abbreviation is exactly ZH must keep both switches on, whether or not it is
     * the default.
     */
    private boolean checkZhCnLang() {
        String abbrcode = (String)this.getModel().getValue("abbrcode");
        if ("ZH".equals(abbrcode)) {
            Boolean enabledLang = (Boolean)this.getModel().getValue(ENABLED_LANG);
            Boolean enabledMultiLang = (Boolean)this.getModel().getValue(ENABLED_MULTI_LANG);
            if (!enabledLang || !enabledMultiLang) {
                this.getView().showTipNotification(ResManager.loadKDString("简体中文语言必须开启启用语言和启用多语言字段开关。",
                        "EnabledLanguageFormPlugin_9",
                        "bos-int-formplugin"));
                return false;
            }
        }
        return true;
    }

}
