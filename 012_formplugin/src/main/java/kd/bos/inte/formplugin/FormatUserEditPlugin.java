/*
 * Lets the signed-in user view and save a personal time zone, a regional format plan with optional
 * custom date, time, number and currency formats, and the languages for messages and for the
 * interface. On create and on Reset it loads the user's saved format record. If there is none, it
 * falls back to the user's or the system time zone and to the plan flagged isdefault, and
 * showSettings then fills the model from one of these. The combo lists are rebuilt from the chosen
 * plan in afterBindData and whenever the plan changes, and property changes refresh the example
 * labels through buildExampleByModel. OK validates the input, then saves the language, the time
 * zone and the format record, may switch the session language, and asks whether to reload the
 * page, which confirmCallBack carries out.
 */
package kd.bos.inte.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.inte.formplugin.utils.FormatUtils;
import kd.bos.login.model.Language;
import kd.bos.login.user.LanguageService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SessionManager;

/**
 * function： Zone&Format Users'Cfg
 *
 */
public class FormatUserEditPlugin extends FormatEditPlugin {

    /**
     * Key of the tab panel holding the custom-format fields. It is shown only while the CUSTOM
     * checkbox is on.
     */
    private static final String TABAP = "formattabap";
    /**
     * Model key of the time-zone field. Its value is a DynamicObject whose "number" is passed to
     * FormatInfo as the time area.
     */
    private static final String UTZONE = "inte_usertimezone";
    /**
     * Used both as the model key of the plan field and as the entity name that the default plan is
     * loaded from.
     */
    private static final String INTEPROGRAMME="inte_programme";
    /**
     * Entity holding one user's saved format configuration, looked up by its "user" field.
     */
    private static final String INTEFORMATCFG="inte_formatcfg";
    /**
     * Model key of the language the user chooses for messages, stored as a language number.
     */
    private static final String INTE_USER_LANG = "inte_userlang";
    /**
     * Model key of the interface language, filled from the current request locale and compared
     * against it when saving.
     */
    private static final String INTE_SYS_LANG = "inte_syslang";

    private static final String CUSTOM = "custom";
    private static final String DATEFORMAT = "dateformat";
    private static final String TIMEFORMAT = "timeformat";

    private static final String BTN_OK = "btnok";
    private static final String BTN_RESET = "btnreset";

    /**
     * Keys into the map from FormatUtils.getFormatByPlanId. Each maps to a list of allowed values,
     * and the first entry is treated as the plan's default.
     */
    private static final String FORMAT_DATE = "DATE";
    private static final String FORMAT_TIME = "TIME";
    private static final String FORMAT_AM_PM = "AM_PM";
    private static final String FORMAT_NUM_FORMAT = "FORMAT";
    private static final String FORMAT_LEADING_ZERO = "LEADING_ZERO";
    private static final String FORMAT_SHOW_PREFIX = "SHOW_PREFIX";
    private static final String FORMAT_NUM_NEG = "NEGATIVE_FORMAT";
    private static final String FORMAT_CURR_POS = "POS_FORMAT";
    private static final String FORMAT_CURR_NEG = "NEG_FORMAT";

    private static final String TIMEZONE = "timezone";

    /**
     * Resource project passed to every ResManager.loadKDString call here.
     */
    private static final String BOS_INT_FORMPLUGIN = "bos-int-formplugin";

    /**
     * Selectors passed to FormatUtils.getInfoFromNumFormat, together with the literal "sep", to
     * split one combined number format into its group, decimal-point and separator parts.
     */
    private static final String GROUP = "group";
    private static final String POINT = "point";
    /**
     * 注册监听
     */
    public void registerListener(EventObject e) {
        // Both buttons report to this plugin, so their clicks arrive in click(), which tells them
        // apart by control key.
        Button btnReset = (Button) super.getControl(BTN_RESET);
        Button btnOk = (Button) this.getView().getControl(BTN_OK);
        btnReset.addClickListener(this);
        btnOk.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The request context holds the user id as a string, so it is parsed to a Long for the
        // query filters and service calls below.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // The custom tab starts hidden. showSettings then sets its visibility again from the
        // CUSTOM value.
        getView().setVisible(Boolean.FALSE, TABAP);
        // Every config row for this user is loaded, but only the first one is used.
        DynamicObject[] userFormatSettings = BusinessDataServiceHelper.load(INTEFORMATCFG,
                "plan.name,plan.number,plan.dateformat,plan.timeformat,plan.isdefault,plan.numgroupformat,plan.decimalpoint,plan.zeroshow,plan.negativeformat,plan.numseparator,plan.amsign,plan.pmsign,plan.currposformat,plan.currnegformat,plan.cnyshowprefix,plan.democurrency,timezone.timedif,timezone.name,iscustom,dateformat,timeformat,numgroupformat,decimalpoint,zeroshow,negativeformat,numseparator,amsign,pmsign,currposformat,currnegformat,cnyshowprefix,democurrency",
                new QFilter[] { new QFilter("user", "=", userId) });
        if (null != userFormatSettings && userFormatSettings.length > 0) {
            // The time zone is set by primary key here, whereas Reset sets the whole
            // DynamicObject.
            getModel().setValue(UTZONE, userFormatSettings[0].getDynamicObject(TIMEZONE).getPkValue());
            // The saved record is passed as userFormat, so a record flagged iscustom brings back
            // the user's custom values. Reset passes null here instead.
            showSettings(userFormatSettings[0].getDynamicObject(TIMEZONE), userFormatSettings[0].getDynamicObject("plan"), userFormatSettings[0]);
        }
        else {
            // Fallback order is the user's own time zone first, then the system time zone.
            DynamicObject userTimezone = InteServiceHelper.getUserTimezone(userId);
            if(userTimezone == null) {
                userTimezone = InteServiceHelper.getSysTimezone();
            }
            getModel().setValue(UTZONE, userTimezone.getPkValue());
            // With no saved record, the plan flagged isdefault supplies the format values.
            DynamicObject defaultInteset = BusinessDataServiceHelper.loadSingle(INTEPROGRAMME,
                    "id,name,isdefault,number,dateformat,currPosFormat,currnegformat,timeformat,pmsign,amsign,decimalpoint,negativeformat,numseparator,numgroupformat,ZeroShow,cnyShowPrefix,democurrency",
                    new QFilter[]{new QFilter("isdefault", "=", true)});
            // A null userFormat makes showSettings use the plan defaults, with CUSTOM off.
            showSettings(userTimezone, defaultInteset, null);
        }


        //国际化界面语言设置
        setUserLang();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The combo items depend on the plan held in the model, so they are built only after data
        // binding has set that plan.
        renderComboEdit();
    }

    /**
     * renderComboEdit 渲染下拉框项列表
     */
    private void renderComboEdit() {
        // Date and time choices come from the plan through FormatUtils. The number, leading-zero,
        // negative and currency lists below come from the fixed lists in PresetFormatInfo.
        Map<String, List<String>> formatPlanInfoMap = FormatUtils.getFormatByPlanId(((DynamicObject) this.getModel().getValue(INTEPROGRAMME)).getLong("id"));

        ComboEdit dateformatComboEdit = (ComboEdit)this.getControl(DATEFORMAT);
        // Each date format string serves as both the caption and the stored value of its item.
        List<ComboItem> dateformatComboItemList = formatPlanInfoMap.get(FORMAT_DATE).stream().map(item -> new ComboItem(new LocaleString(item), item)).collect(Collectors.toList());
        dateformatComboEdit.setComboItems(dateformatComboItemList);

        ComboEdit timeformatComboEdit = (ComboEdit)this.getControl(TIMEFORMAT);
        List<ComboItem> timeformatComboItemList = formatPlanInfoMap.get(FORMAT_TIME).stream().map(item -> new ComboItem(new LocaleString(item), item)).collect(Collectors.toList());
        timeformatComboEdit.setComboItems(timeformatComboItemList);

        ComboEdit numformatComboEdit = (ComboEdit)this.getControl("numformat");
        List<ComboItem> numformatComboItemList = PresetFormatInfo.numFormatList.stream().map(item -> new ComboItem(new LocaleString(item), item)).collect(Collectors.toList());
        numformatComboEdit.setComboItems(numformatComboItemList);

        ComboEdit zeroshowComboEdit = (ComboEdit)this.getControl("zeroshow");
        List<ComboItem> zeroshowComboItemList = PresetFormatInfo.leadingZeroFormatList.stream().map(item -> {
            // Leading-zero code "0" gets the sample caption ".7", and every other code gets "0.7",
            // so the user picks by looking at a sample.
            if(item.equals("0")) {
                return new ComboItem(new LocaleString(".7"), item);
            }
            return new ComboItem(new LocaleString("0.7"), item);
        }).collect(Collectors.toList());
        zeroshowComboEdit.setComboItems(zeroshowComboItemList);

        ComboEdit negativeformatComboEdit = (ComboEdit)this.getControl("negativeformat");
        // Each negative-number pattern is shown as a sample built around 1.1 by
        // getComboItemBySymbol.
        List<ComboItem> negativeformatComboItemList = PresetFormatInfo.numNegFormatList.stream().map(item -> this.getComboItemBySymbol(item)).collect(Collectors.toList());
        negativeformatComboEdit.setComboItems(negativeformatComboItemList);

        ComboEdit currposformatComboEdit = (ComboEdit)this.getControl("currposformat");
        List<ComboItem> currposformatComboItemList = PresetFormatInfo.currPosFormatList.stream().map(item -> this.getComboItemBySymbol(item)).collect(Collectors.toList());
        currposformatComboEdit.setComboItems(currposformatComboItemList);

        ComboEdit currnegformatComboEdit = (ComboEdit)this.getControl("currnegformat");
        List<ComboItem> currnegformatComboItemList = PresetFormatInfo.currNegFormatList.stream().map(item -> this.getComboItemBySymbol(item)).collect(Collectors.toList());
        currnegformatComboEdit.setComboItems(currnegformatComboItemList);

        ComboEdit currcnyshowprefixComboEdit = (ComboEdit)this.getControl("currcnyshowprefix");
        // Prefix codes "1", "2" and "3" get localized captions. Any other code gets a null
        // caption.
        List<ComboItem> currcnyshowprefixComboItemList = PresetFormatInfo.currShowPrefixList.stream().map(item -> {
            String captionStr = null;
            if(item.equals("1")) {
                captionStr = ResManager.loadKDString("币别符号", "FormatUserEditPlugin_2", BOS_INT_FORMPLUGIN);
            }
            else if(item.equals("2")) {
                captionStr = ResManager.loadKDString("币别代码", "FormatUserEditPlugin_3", BOS_INT_FORMPLUGIN);
            }
            else if(item.equals("3")) {
                captionStr = ResManager.loadKDString("不显示前缀", "FormatUserEditPlugin_4", BOS_INT_FORMPLUGIN);
            }
            return new ComboItem(new LocaleString(captionStr), item);
        }).collect(Collectors.toList());
        currcnyshowprefixComboEdit.setComboItems(currcnyshowprefixComboItemList);
        // The number-format items are refreshed after all lists are in place, which afterLoadData
        // and propertyChanged also do.
        asynNumberFormItem();
    }

    /**
     * Turns a "prefix,suffix" pattern into a sample caption around 1.1, keeping the pattern itself
     * as the item value.
     */
    private ComboItem getComboItemBySymbol(String symbol) {
        String[] itemArray = symbol.split(",");
        String prefix = "";
        String suffix = "";
        // Example: "-" splits to ["-"] and contains no comma, so prefix is "-" and the caption is
        // "-1.1". Likewise "x," keeps "x" as prefix, because split drops the trailing empty part.
        if(itemArray.length == 1 && symbol.indexOf(',') != 0) {
            prefix = itemArray[0];
        }
        else if(itemArray.length == 1 && symbol.indexOf(',') == 0) {
            suffix = itemArray[0];
        }
        else if(itemArray.length == 2) {
            prefix = itemArray[0];
            suffix = itemArray[1];
        }
        // A pattern with more than two parts leaves both prefix and suffix empty, so its caption
        // is plain "1.1".
        String captionStr = prefix + "1.1" + suffix;
        return new ComboItem(new LocaleString(captionStr), symbol);
    }

    /**
     * click
     */
    @Override
    public void click(EventObject evt) {
        // The parent click handling runs before this plugin looks at the button key.
        super.click(evt);

        Control c = (Control) evt.getSource();
        // The listener is keyed by the lower-cased control key and is handed to showConfirm, so
        // the Yes/No answer comes back to confirmCallBack.
        kd.bos.form.ConfirmCallBackListener callBackListener = new kd.bos.form.ConfirmCallBackListener(c.getKey()
                .toLowerCase(), this);

        // Reset reloads the stored settings and discards any unsaved edits in the form.
        if (FormatUserEditPlugin.BTN_RESET.equals(c.getKey().toLowerCase())) {
            //load user settings
            DynamicObject[] userFormatSettings = BusinessDataServiceHelper.load(INTEFORMATCFG,
                    "plan.dateformat,plan.number,plan.isdefault,plan.timeformat,plan.numgroupformat,plan.decimalpoint,plan.zeroshow,plan.negativeformat,plan.numseparator,plan.amsign,plan.pmsign,plan.currposformat,plan.currnegformat,plan.cnyshowprefix,plan.democurrency,timezone.timedif,iscustom,dateformat,timeformat,numgroupformat,decimalpoint,zeroshow,negativeformat,numseparator,amsign,pmsign,currposformat,currnegformat,cnyshowprefix,democurrency",
                    new QFilter[] { new QFilter("user", "=", Long.parseLong(RequestContext.get().getUserId())) });
            if (null != userFormatSettings && userFormatSettings.length > 0) {
                // The first saved record, if any, supplies the time zone and the plan.
                getModel().setValue(UTZONE, userFormatSettings[0].getDynamicObject(TIMEZONE));
                // userFormat is null here, so even a record saved as custom is redisplayed with
                // the plan's default values and CUSTOM off.
                showSettings(userFormatSettings[0].getDynamicObject(TIMEZONE),
                        userFormatSettings[0].getDynamicObject("plan"), null);
            }
            else {
              //user profile
                DynamicObject userTimezone = InteServiceHelper.getUserTimezone(Long.parseLong(RequestContext.get().getUserId()));
                // Same fallback as on create: the user time zone, then the system time zone, then
                // the isdefault plan.
                if(userTimezone == null) {
                    userTimezone = InteServiceHelper.getSysTimezone();
                }
                getModel().setValue(UTZONE, userTimezone);
                DynamicObject defaultInteset = BusinessDataServiceHelper.loadSingle(INTEPROGRAMME,
                        "id,number,isdefault,dateformat,currPosFormat,currnegformat,timeformat,pmsign,amsign,decimalpoint,negativeformat,numseparator,numgroupformat,ZeroShow,cnyshowprefix,democurrency",
                        new QFilter[]{new QFilter("isdefault", "=", true)});
                showSettings(userTimezone, defaultInteset, null);
            }

            // Both language fields are reloaded from the service and from the current request
            // locale.
            setUserLang();
        } else if (FormatUserEditPlugin.BTN_OK.equals(c.getKey().toLowerCase())) {
            // The OK checks run in order: time zone, then plan, then message language. The first
            // one that fails shows a tip and stops before anything is saved.
            DynamicObject timezone = (DynamicObject) getModel().getValue(UTZONE);
            if (timezone == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择时区", "FormatUserEditPlugin_5", BOS_INT_FORMPLUGIN, new Object[0]));
                return;
            }
            DynamicObject plan = (DynamicObject) getModel().getValue(INTEPROGRAMME);
            if (plan == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择区域格式！", "FormatUserEditPlugin_6", BOS_INT_FORMPLUGIN, new Object[0]));
                return;
            }

            //国际化语言
            Object value= getModel().getValue(INTE_USER_LANG);
            // The chosen language number must match an inte_language record, which is read through
            // the cache.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("inte_language", new QFilter[]{new QFilter("number", "=", value)});
            if (dynamicObject == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择信息发送语言！", "FormatUserEditPlugin_7", BOS_INT_FORMPLUGIN, new Object[0]));
                return;
            }

            // saveUserFormat returns false only when custom validation fails. In that case nothing
            // is saved and no confirm dialog appears.
            if (!saveUserFormat(plan, timezone, callBackListener)) return;
            // The session language is switched only after the settings are saved.
            Object sysLang = getModel().getValue(INTE_SYS_LANG);
            if(sysLang != null) {
                this.switchLanguage(sysLang.toString());
            }
            // 部分国际化设置需浏览器刷新后生效，用户选择刷新时重新加载界面
            this.getView().showConfirm(
                    ResManager.loadKDString("国际化设置修改成功，部分配置在页面刷新后生效，是否刷新？", "FormatUserEditPlugin_8", BOS_INT_FORMPLUGIN, new Object[0]),
                    MessageBoxOptions.YesNo, callBackListener);

        }
    }

    /**
     * switchLanguage
     */
    private void switchLanguage(String sysLang) {
        // Without a request context there is no current language or session to compare with, so
        // nothing changes.
        if (RequestContext.get() == null) {
            return;
        }

        // A switch is considered only when the chosen interface language differs from the name of
        // the current request language.
        if (!sysLang.equals(RequestContext.get().getLang().name())) {
            boolean needChange = false;
            // This variable first holds the tenant code, which is used to resolve the account, and
            // is later reused for the global session id.
            String sessionId = RequestContext.get().getTenantCode();
            Account currentCenter = AccountUtils.getCorrectAccount(RequestContext.get().getAccountId(), sessionId);
            List<Language> languageList = LanguageService.getAllLanguage(currentCenter);
            // The chosen language is applied only if it matches, ignoring case, the number of a
            // language available to the current account.
            for(Language langObj : languageList) {
                if(sysLang.equalsIgnoreCase(langObj.getNumber())) {
                    needChange = true;
                    break;
                }
            }
            if(needChange) {
                sessionId = RequestContext.get().getGlobalSessionId();
                // The new language is written into the global session value "language", not into
                // the current request context.
                SessionManager.editSessionValue(sessionId, "language", sysLang);
            }
        }
    }

    /**
     * saveUserFormat
     */
    private boolean saveUserFormat(DynamicObject plan, DynamicObject timezone, ConfirmCallBackListener callBackListener) {

        
        // The CUSTOM value is unboxed as a Boolean, and only custom settings are checked against
        // the allowed lists.
        if(((Boolean)getModel().getValue(CUSTOM))){
            if(!mustInputVerify()) return false;
        }


        DynamicObject formatcfg=null;

        DynamicObject[] userFormatSettings = BusinessDataServiceHelper.load(INTEFORMATCFG,
                "user,number,plan.dateformat,plan.isdefault,plan.timeformat,plan.numgroupformat,plan.decimalpoint,plan.zeroshow,plan.negativeformat,plan.numseparator,plan.amsign,plan.pmsign,plan.currposformat,plan.currnegformat,plan.cnyshowprefix,plan.democurrency,timezone.timedif,,timezone.number,iscustom,dateformat,timeformat,numgroupformat,decimalpoint,zeroshow,negativeformat,numseparator,amsign,pmsign,currposformat,currnegformat,cnyshowprefix,democurrency",
                new QFilter[] { new QFilter("user", "=", Long.parseLong(RequestContext.get().getUserId())) });
        // The user's first existing record is updated in place. A new entity is created only when
        // the user has none.
        if (null != userFormatSettings && userFormatSettings.length > 0) {
                formatcfg=userFormatSettings[0];
        }
        else {
            formatcfg = BusinessDataServiceHelper.newDynamicObject(INTEFORMATCFG);
        }
        // All format fields are copied from the model even when CUSTOM is off. In that case they
        // hold the plan defaults that showSettings or setCustomModelInfo put there.
        formatcfg.set("plan", plan);
        formatcfg.set(TIMEZONE, timezone);
        formatcfg.set("user", Long.parseLong(RequestContext.get().getUserId()));
        formatcfg.set("dateformat",getModel().getValue(DATEFORMAT));
        formatcfg.set("timeformat",getModel().getValue(TIMEFORMAT));
        formatcfg.set("numgroupformat",getModel().getValue("numgroupformat"));
        formatcfg.set("decimalpoint",getModel().getValue("decimalpoint"));
        formatcfg.set("zeroshow",getModel().getValue("zeroshow"));
        formatcfg.set("negativeformat",getModel().getValue("negativeformat"));
        formatcfg.set("numseparator",getModel().getValue("numseparator"));
        formatcfg.set("amsign",getModel().getValue("amsign"));
        formatcfg.set("pmsign",getModel().getValue("pmsign"));
        formatcfg.set("currposformat",getModel().getValue("currposformat"));
        formatcfg.set("currnegformat",getModel().getValue("currnegformat"));
        // The model key "currcnyshowprefix" is stored in the entity field "cnyshowprefix".
        formatcfg.set("cnyshowprefix",getModel().getValue("currcnyshowprefix"));
        DynamicObject currdemocurrency=(DynamicObject)getModel().getValue("democurrency");
        // Only the id of the demo currency is stored on the record.
        formatcfg.set("democurrency",currdemocurrency.get("id"));
        formatcfg.set("iscustom",getModel().getValue(CUSTOM));
        DynamicObject[] forSaveArr = { formatcfg };

        //国际化语言
        saveUserLang();
        // The language and the time zone are each saved by their own calls before the format
        // record, so every save happens separately.
        saveTimeZone();
        SaveServiceHelper.save(forSaveArr);
        return true;
    }

    private boolean mustInputVerify(){
        // Date and time formats are checked against the plan's own lists. The remaining fields are
        // checked against the fixed PresetFormatInfo lists, and the first field that fails shows
        // an error and returns false.
        Map<String, List<String>> formatPlanInfoMap = FormatUtils.getFormatByPlanId(((DynamicObject) this.getModel().getValue(INTEPROGRAMME)).getLong("id"));
        String dateformat = (String)this.getModel().getValue(DATEFORMAT);
        if(! formatPlanInfoMap.get(FORMAT_DATE).contains(dateformat)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择日期格式", "FormatUserEditPlugin_9", BOS_INT_FORMPLUGIN, new Object[0]));
            return false;
        }

        String timeformat = (String)this.getModel().getValue(TIMEFORMAT);
        if(! formatPlanInfoMap.get(FORMAT_TIME).contains(timeformat)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择日时间格式", "FormatUserEditPlugin_10", BOS_INT_FORMPLUGIN, new Object[0]));
            return false;
        }

        String numgroupformat = (String)this.getModel().getValue("numgroupformat");
        String decimalpoint = (String)this.getModel().getValue("decimalpoint");
        String numseparator = (String)this.getModel().getValue("numseparator");
        // The group, decimal-point and separator parts are rebuilt into one number format string,
        // which must appear in numFormatList.
        String numFormat = FormatUtils.getNumFormat(numgroupformat, decimalpoint, numseparator);
        if(PresetFormatInfo.numFormatList.indexOf(numFormat) == -1) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择数字格式", "FormatUserEditPlugin_11", BOS_INT_FORMPLUGIN, new Object[0]));
            return false;
        }

        String zeroshow = (String)this.getModel().getValue("zeroshow");
        if(PresetFormatInfo.leadingZeroFormatList.indexOf(zeroshow) == -1) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择零起点位置", "FormatUserEditPlugin_12", BOS_INT_FORMPLUGIN, new Object[0]));
            return false;
        }

        String negativeformat = (String)this.getModel().getValue("negativeformat");
        if(PresetFormatInfo.numNegFormatList.indexOf(negativeformat) == -1) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择数字负数格式", "FormatUserEditPlugin_13", BOS_INT_FORMPLUGIN, new Object[0]));
            return false;
        }

        String currposformat = (String)this.getModel().getValue("currposformat");
        if(PresetFormatInfo.currPosFormatList.indexOf(currposformat) == -1) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择货币正数格式", "FormatUserEditPlugin_14", BOS_INT_FORMPLUGIN, new Object[0]));
            return false;
        }

        String currnegformat = (String)this.getModel().getValue("currnegformat");
        if(PresetFormatInfo.currNegFormatList.indexOf(currnegformat) == -1) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择货币负数格式", "FormatUserEditPlugin_15", BOS_INT_FORMPLUGIN, new Object[0]));
            return false;
        }

        String currcnyshowprefix = (String)this.getModel().getValue("currcnyshowprefix");
        if(PresetFormatInfo.currShowPrefixList.indexOf(currcnyshowprefix) == -1) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择货币显示前缀", "FormatUserEditPlugin_16", BOS_INT_FORMPLUGIN, new Object[0]));
            return false;
        }
        return true;
    }
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // No leaves the form as it is. Any other result, including Yes, reloads the client at its
        // full context path through an "openUrl" action.
        if (MessageBoxResult.No == messageBoxClosedEvent.getResult()) {
            return;
        } else {
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            Map<String, String> mpURL = new HashMap<>(2);
            
            RequestContext context = RequestContext.get();
            mpURL.put("url", context.getClientFullContextPath());
            mpURL.put("openStyle", "0");
            proxy.addAction("openUrl", mpURL);
        }
    }

    private IInteService getInteService() {
        // IInteService is looked up through ServiceFactory on every call, with no instance cached.
        return ServiceFactory.getService(IInteService.class);
    }

    /**
     * propertyChanged
     */
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, so its new value stands for the whole
        // change.
        String propName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();

        switch (propName) {
            // Switching CUSTOM needs a plan first. It shows or hides the custom tab, restores the
            // plan defaults when turned off, and refreshes the examples.
            case CUSTOM:
                DynamicObject plan = (DynamicObject) getModel().getValue(INTEPROGRAMME);
                if(null == plan){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择预制格式！", "FormatUserEditPlugin_6", BOS_INT_FORMPLUGIN, new Object[0]));
                    return;
                }
                getView().setVisible((((Boolean)getModel().getValue(CUSTOM))).booleanValue(), TABAP);
                //recover plan's  param info
                setCustomModelInfo();
                buildExampleByModel();
                break;
            case INTEPROGRAMME:
                changeInteProgramme(newValue);
                break;
            case UTZONE:
                DynamicObject userZone = (DynamicObject) newValue;
                // Clearing the time zone returns early, which skips both the example refresh and
                // asynNumberFormItem.
                if (null == userZone) {
                    return;
                }
                buildExampleByModel();
                break;
            // A new combined number format is split into its three parts, and then the examples
            // are rebuilt.
            case "numformat":
                changeMetaNumFormat();
                buildExampleByModel();
                break;
            // Changes to the three number-format parts return without refreshing the examples or
            // the number items. The "numformat" case refreshes them after changeMetaNumFormat
            // writes these fields.
            case "decimalpoint":
            case "numseparator":
            case "numgroupformat":
                return;
            default:
                buildExampleByModel();
                break;
        }
        // Runs after every case that breaks out of the switch, but not after the early returns.
        asynNumberFormItem();
    }

    /**
     * changeInteProgramme： when plan changed
     */
    private void changeInteProgramme(Object newValue) {
        // A cleared plan empties the two example labels. Nothing else is reset, because null does
        // not pass the instanceof check below.
        if (newValue == null) {
            Label  userDateLab  = (Label) this.getControl(USERNUMBER);
            userDateLab.setText("");
            Label userTimeLab = (Label) this.getControl(USERCURRENCY);
            userTimeLab.setText("");
        }
        if (newValue instanceof DynamicObject) {
            DynamicObject plan = (DynamicObject) newValue;
            DynamicObject userZone = (DynamicObject) getModel().getValue(UTZONE);

            // rebuild Format info from plan
            renderComboEdit();
            // A null userFormat turns CUSTOM off and loads the new plan's defaults.
            showSettings(userZone, plan, null);
        }
    }

    /**
     *changeMetaNumFormat： when number format changed
     */
    private void changeMetaNumFormat(){
        if(this.getModel().getValue("numformat") != null){
            String newNumFormat = (String)this.getModel().getValue("numformat");
            // Example of the split: one combined format gives three values that are stored
            // separately in numgroupformat, decimalpoint and numseparator.
            String numgroupformat = FormatUtils.getInfoFromNumFormat(newNumFormat, GROUP);
            String decimalpoint = FormatUtils.getInfoFromNumFormat(newNumFormat, POINT);
            String numseparator = FormatUtils.getInfoFromNumFormat(newNumFormat, "sep");

            this.getModel().setValue("numgroupformat", numgroupformat);
            this.getModel().setValue("decimalpoint", decimalpoint);
            this.getModel().setValue("numseparator", numseparator);
        }
    }

    /** 
     * buildExampleByModel: set the realtime example-label
     */
    private void buildExampleByModel(){
        // The array holds sign, number and id in that order. Its entries stay null when no demo
        // currency is set.
        String[] democurrency =new String[3];
        DynamicObject currdemocurrency=(DynamicObject)getModel().getValue("democurrency");
        if(currdemocurrency!=null) {
            democurrency[0] = currdemocurrency.getString("sign");
            democurrency[1] = currdemocurrency.getString("number");
            democurrency[2] = currdemocurrency.getString("id");
        }
        //when model changed， it will set the relavant labs too
        setDateByModel();
        setTimeByModel();
        setNumbersByModel();
        setCurrByModel(democurrency);
    }

    /**
     * setCustomModelInfo when turn off USER-DEFINED, it should do recover
     */
    private void  setCustomModelInfo(){
        // Nothing is restored while CUSTOM is on, so custom values survive when the box is ticked.
        // Turning it off resets every field to the plan defaults.
        if(!((Boolean)getModel().getValue(CUSTOM))){
            DynamicObject  userZone = (DynamicObject) getModel().getValue(UTZONE);   //时区设置
            DynamicObject  plan = (DynamicObject) getModel().getValue(INTEPROGRAMME);
            if(plan != null) {
                // The time zone's "number" is passed as the time area. The plan defaults come from
                // getFormatInfoByPlanId.
                FormatInfo formatInfo = getFormatInfoByPlanId(plan, plan.getLong("id"), userZone.getString("number"));
                getModel().setValue(DATEFORMAT, formatInfo.getDateFormat());
                getModel().setValue(TIMEFORMAT, formatInfo.getTimeFormat());
                getModel().setValue("amsign", formatInfo.getAmSign());
                getModel().setValue("pmsign", formatInfo.getPmSign());
                getModel().setValue("numgroupformat", formatInfo.getNumGroupFormat());
                getModel().setValue("decimalpoint", formatInfo.getDecimalPoint());
                getModel().setValue("zeroshow", formatInfo.getZeroShow());
                getModel().setValue("negativeformat", formatInfo.getNegativeFormat());
                getModel().setValue("numseparator", formatInfo.getNumSeparator());
                // Currency patterns pass through FormatUtils.formatAllRmbSign before they reach
                // the model, the same as in showSettings.
                getModel().setValue("currposformat", FormatUtils.formatAllRmbSign(formatInfo.getCurrPosFormat()));
                getModel().setValue("currnegformat", FormatUtils.formatAllRmbSign(formatInfo.getCurrNegFormat()));
                getModel().setValue("currcnyshowprefix", formatInfo.getCurrCnyShowPrefix());
                // Index 2 of the demo-currency array is the currency id, and that id is what the
                // model field is set to.
                getModel().setValue("democurrency", formatInfo.getDemoCurrency()[2]);
                // numformat is derived from the three parts, so the combined combo shows the
                // restored format.
                String numFormat = FormatUtils.getNumFormat(formatInfo.getNumGroupFormat(), formatInfo.getDecimalPoint(), formatInfo.getNumSeparator());
                getModel().setValue("numformat", numFormat);
            }
        }
    }

    /**
     * getFormatInfoByPlanId
     */
    private FormatInfo getFormatInfoByPlanId(DynamicObject plan, Long planId, String timeArea) {
        Map<String, List<String>> map = FormatUtils.getFormatByPlanId(planId);
        // Every value here is the first entry of its plan list, that is, the plan's default.
        String numFormat = map.get(FORMAT_NUM_FORMAT).get(0);
        String numgroupformat = FormatUtils.getInfoFromNumFormat(numFormat, GROUP);
        String decimalpoint = FormatUtils.getInfoFromNumFormat(numFormat, POINT);
        String numseparator = FormatUtils.getInfoFromNumFormat(numFormat, "sep");

        return new FormatInfo(timeArea, map.get(FORMAT_DATE).get(0),
                map.get(FORMAT_TIME).get(0),
                map.get(FORMAT_AM_PM).get(0).split("/")[0],
                map.get(FORMAT_AM_PM).get(0).split("/")[1],
                numgroupformat,
                map.get(FORMAT_LEADING_ZERO).get(0),
                decimalpoint,
                numseparator,
                map.get(FORMAT_NUM_NEG).get(0),
                map.get(FORMAT_CURR_POS).get(0),
                map.get(FORMAT_CURR_NEG).get(0),
                map.get(FORMAT_SHOW_PREFIX).get(0),
                new String[] {plan.getString("democurrency.sign"), plan.getString("democurrency.number"), plan.getString("democurrency.id")});
    }

    private FormatInfo getFormatInfoByUserFormat(DynamicObject userFormat, String timeArea, Long planId) {
        Map<String, List<String>> formatPlanInfoMap = FormatUtils.getFormatByPlanId(planId);
        List<String> dateformatList = formatPlanInfoMap.get(FORMAT_DATE);
        String userDateFormat = userFormat.getString("dateformat");
        // A saved date format is kept only if the current plan still lists it. Otherwise the
        // plan's first format is used, and time formats follow the same rule.
        String dateformat = dateformatList.contains(userDateFormat) ? userDateFormat : dateformatList.get(0); 

        List<String> timeformatList = formatPlanInfoMap.get(FORMAT_TIME);
        String userTimeFormat = userFormat.getString("timeformat");
        String timeformat = timeformatList.contains(userTimeFormat) ? userTimeFormat : timeformatList.get(0); 

        String userAmSign = userFormat.getString("amsign");
        String userPmSign = userFormat.getString("pmsign");
        List<String> ampmformatList = formatPlanInfoMap.get(FORMAT_AM_PM);
        // The AM and PM signs are kept only as a pair. Example: a saved "AM" and "PM" are joined
        // as "AM/PM", and if that pair is missing from the plan list, both signs come from the
        // plan's first pair.
        String amsign = ampmformatList.contains(userAmSign + "/" + userPmSign) ? userAmSign : ampmformatList.get(0).split("/")[0]; 
        String pmsign = ampmformatList.contains(userAmSign + "/" + userPmSign) ? userPmSign : ampmformatList.get(0).split("/")[1]; 

        String userNumgroupformat = userFormat.getString("numgroupformat");
        String userDecimalpoint = userFormat.getString("decimalpoint");
        String userNumseparator = userFormat.getString("numseparator");
        // The three saved number parts are kept together when FormatUtils.getNumFormat builds a
        // non-null format from them. Otherwise all three come from the plan's first number format.
        boolean isContain = FormatUtils.getNumFormat(userNumgroupformat, userDecimalpoint, userNumseparator) != null;

        String defaultNumFormat = formatPlanInfoMap.get(FORMAT_NUM_FORMAT).get(0);
        String numgroupformat = isContain ? userNumgroupformat : FormatUtils.getInfoFromNumFormat(defaultNumFormat, GROUP);
        String decimalpoint = isContain ? userDecimalpoint : FormatUtils.getInfoFromNumFormat(defaultNumFormat, POINT);
        String numseparator = isContain ? userNumseparator : FormatUtils.getInfoFromNumFormat(defaultNumFormat, "sep");
 
        // Zero display, negative format, currency formats, prefix and demo currency are taken from
        // the saved record as stored, without checking them against the plan lists.
        return new FormatInfo(timeArea, dateformat, timeformat, amsign, pmsign, numgroupformat, 
                                              userFormat.getString("zeroshow"), decimalpoint, numseparator, userFormat.getString("negativeformat"), userFormat.getString("currposformat"),
                                              userFormat.getString("currnegformat"), userFormat.getString("cnyshowprefix"), new String[] { userFormat.getString("democurrency.sign"), userFormat.getString("democurrency.number"), userFormat.getString("democurrency.id")});
    }

    /**
     *  show formatSettings
     */
    private void showSettings(DynamicObject userZone, DynamicObject plan, DynamicObject userFormat) {
        // Without both a time zone and a plan, the model is left unchanged.
        if (null == userZone || null == plan) {
            return;
        }
        boolean isCustom = false;
        FormatInfo formatInfo = null;
        // Custom values are used only when a saved record is given and is flagged iscustom.
        // Otherwise the plan defaults fill the form.
        if(null != userFormat && userFormat.getBoolean("iscustom")) {
            isCustom = true;
            formatInfo = getFormatInfoByUserFormat(userFormat, userZone.getString("number"), plan.getLong("id"));
        }
        else {
            formatInfo= getFormatInfoByPlanId(plan, plan.getLong("id"), userZone.getString("number"));
        }

        //when plan changed or user privide plan value, it will come another plan choice
        getModel().setValue(CUSTOM, isCustom);
        getView().setVisible(Boolean.valueOf(((Boolean)getModel().getValue(CUSTOM)).booleanValue()), TABAP);
        getModel().setValue(INTEPROGRAMME, plan.getPkValue());
        getModel().setValue(DATEFORMAT, formatInfo.getDateFormat());
        getModel().setValue(TIMEFORMAT, formatInfo.getTimeFormat());
        getModel().setValue("amsign", formatInfo.getAmSign());
        getModel().setValue("pmsign", formatInfo.getPmSign());
        getModel().setValue("numgroupformat", formatInfo.getNumGroupFormat());
        getModel().setValue("decimalpoint", formatInfo.getDecimalPoint());
        getModel().setValue("zeroshow", formatInfo.getZeroShow());
        getModel().setValue("negativeformat", formatInfo.getNegativeFormat());
        getModel().setValue("numseparator", formatInfo.getNumSeparator()); 
        getModel().setValue("currposformat", FormatUtils.formatAllRmbSign(formatInfo.getCurrPosFormat()));
        getModel().setValue("currnegformat", FormatUtils.formatAllRmbSign(formatInfo.getCurrNegFormat()));
        getModel().setValue("currcnyshowprefix", formatInfo.getCurrCnyShowPrefix());
        getModel().setValue("democurrency", formatInfo.getDemoCurrency()[2]);

        // The combined number format is derived from the three parts that were just set, so the
        // numformat combo shows the same choice.
        String numFormat = FormatUtils.getNumFormat(formatInfo.getNumGroupFormat(), formatInfo.getDecimalPoint(), formatInfo.getNumSeparator());
        getModel().setValue("numformat", numFormat);

        //when model changed， it will set the relavant labs too
        buildExampleByModel();
    }

    /**
     *saveTimeZone 保存用户时区
     */
    private void saveTimeZone(){
        DynamicObject timezone = (DynamicObject) getModel().getValue(UTZONE);
        // The selected time zone goes to InteServiceHelper for this user, separately from the
        // format record.
        InteServiceHelper.saveUserTimezone(Long.parseLong(RequestContext.get().getUserId()), timezone);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // The number-format items are refreshed again once the data has been loaded.
        asynNumberFormItem();
    }

    private void setUserLang() {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        IInteService service = this.getInteService();
        // The message language comes from IInteService by user id and is shown as its language
        // number.
        EnabledLang userLang = service.getUserLang(userId);
        getModel().setValue(INTE_USER_LANG, userLang.getNumber());
        if(RequestContext.get() != null) {
            // The interface language field gets the current request language name, which is the
            // value switchLanguage compares the chosen language with.
            this.getModel().setValue(INTE_SYS_LANG, RequestContext.get().getLang().name());
        }
    }

    private void saveUserLang() {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        QFilter filter = new QFilter("user", "=", userId);
        // This is an upsert: the user's first inte_userlang row is updated, or a new one is
        // created bound to the user id.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("inte_userlang", "user,lang", filter.toArray());

        DynamicObject userLang;
        if(null != dynamicObjects && dynamicObjects.length > 0) {
            userLang = dynamicObjects[0];
        }
        else {
            userLang = BusinessDataServiceHelper.newDynamicObject("inte_userlang");
            userLang.set("user", userId);
        }
        Object value= getModel().getValue(INTE_USER_LANG);
        // The language is resolved by number, the same lookup click() checks before saving, so a
        // non-null record is stored here.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("inte_language", new QFilter[]{new QFilter("number", "=", value)});
        userLang.set("lang", dynamicObject);
        SaveServiceHelper.save(new DynamicObject[] {userLang});
    }
}
