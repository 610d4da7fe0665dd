/*
 * Edit form for business partner user records (bos_bizpartneruser); it links each record to an
 * existing bos_user found by phone or email and keeps one admin per partner. New records take the
 * partner id from the parent page's cache. Binding fills the type combo and copies the bound
 * user's contact fields once per page. Phone or email edits query bos_user and store a pass/fail
 * flag in the page cache, which beforeDoOperation reads to block the next operation. When a save
 * would add a second admin, the save is cancelled and a confirm is shown. confirmCallBack then
 * saves through the operation service and demotes the other admins, using a "partnerId_isAdmin"
 * cache entry written just before the confirm.
 */
package kd.bos.permission.formplugin;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.utils.user.UserUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.HZPinyin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.user.YzjUserModel;
import kd.bos.yzj.service.YzjServiceFactory;

/**
 * <商务伙伴用户编辑插件>
 *
 */
public class BizPartnerUserEditPagePlugin extends AbstractFormPlugin {
    private static Log logger = LogFactory.getLog(BizPartnerUserEditPagePlugin.class);

    public static final String ENTITY_BIZPARTNERUSER = "bos_bizpartneruser";
    public static final String ENTITY_SUPPLIER = "bd_supplier";
    public static final String LISTFORM_PARENT = "bos_treelist";
    public static final String LISTFORM_EMPTY = "empty";
    public static final String TREE_BIZPARTNER = "treeview";

    public static final String PROP_SUPPLIER = "supplier";
    public static final String PROP_BIZPARTNER = "bizpartner";
    public static final String PROP_ID = "id";
    public static final String PROP_ISADMIN = "isadmin";
    public static final String PROP_CREATETIME = "createtime";
    public static final String PROP_PHONE = "phone";
    public static final String PROP_EMAIL = "email";
    public static final String PROP_USER_NAME = "username";
    public static final String PROP_USER_FULL_NAME = "userfullname";

    private static final String NUMBER = "number";
    private static final String ID = "id";
    private static final String NAME = "name";

    private static final String PROP_USER_OPEN_ID = "useropenid";
    private static final String PROP_YZJ_ID = "yzjid";
    public static final String OP_SAVE = "save";
    public static final String OP_DELETE = "delete";
    public static final String OPERATE_SAVE = "kd.bos.entity.operate.Save";
    /**
     * Page-cache key holding "<bizpartnerId>_<isAdmin>". beforeDoOperation writes it before the
     * replace-admin confirm, setNotAdmin parses it, and confirmCallBack removes it.
     */
    public static final String PGCACHE_BIZ_PARTNER_ISADMIN = "bizPartnerId_isAdmin";

    public static final String USER = "user";
    public static final String USER_TYPE = "usertype";
    public static final String TYPE = "type";
    public static final String INTERNAL_COMPANY_ID = "internal_company_id";
    /**
     * 用户类型
     */
    private static final String ENTRY_USER_TYPE = "bos_usertype";
    /**
     * 1-员工
     */
    private static final String USER_TYPE_ID_EMPLOYEE = "1";

    /**
     * 6-机器人
     */
    private static final String USER_TYPE_ID_ROBOT = "6";
    /**
     * 7-管理员
     */
    private static final String USER_TYPE_ID_ADMIN = "7";
    /**
     * 用户类型校验通过标识
     */
    private static final String USER_TYPE_VALIDATE_PASS = "user_type_validate_pass";
    /**
     * 操作参数、缓存中用以判断是否为管理员的键
     */
    private static final String KEY_OPERATE_OPTION_OR_CACHE = "isAdmin";
    /**
     * 多语言资源所属项目
     */
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnsave");

        BasedataEdit bizPartnerEdit = (BasedataEdit) getControl(PROP_BIZPARTNER);
        if (bizPartnerEdit != null) {
            // The check runs each time the picker opens, so it uses the user bound at that moment,
            // not at registration.
            bizPartnerEdit.addBeforeF7SelectListener(evt -> {
                DynamicObject userObj = (DynamicObject) getModel().getValue(USER);
                // 员工类型的用户才校验
                if (UserUtils.checkUserTypeCategory(userObj, USER_TYPE_ID_EMPLOYEE)) {
                    ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                    List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
                    // 只显示内部公司
                    QFilter internalFilter = new QFilter("internal_company", "!=", 0L);
                    // The condition is appended to the picker's own filter list, so only partners
                    // whose internal_company is nonzero are listed for employee users.
                    filters.add(internalFilter);
                }
            });
        }
    }

    /**
     * 可选的类型多选初始化。忽略已禁用的类型。
     */
    private void initUserTypeMulCombo() {
        // Only enabled, visible user types of category "2" are offered, sorted by number.
        QFilter filter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter category = new QFilter("category", "=", "2");
        QFilter visible = new QFilter("isvisible", "=", Boolean.TRUE);
        DynamicObjectCollection typeList = QueryServiceHelper.query(ENTRY_USER_TYPE,
                ID + "," + NAME, new QFilter[]{filter, category, visible}, "number");

        // With no matching types the combo keeps its items and the type value is not set to 3.
        if (typeList == null || typeList.size() == 0) {
            return;
        }
        ComboEdit userTypeField = this.getControl(TYPE);
        List<ComboItem> propertyItems = new ArrayList(typeList.size());

        for (DynamicObject obj : typeList) {
            ComboItem comboItem = new ComboItem();
            // The combo value is the type id as a string, so it compares with ids such as "1" for
            // employee.
            comboItem.setValue(obj.getString(ID));
            comboItem.setCaption(new LocaleString(obj.getString(NAME)));
            propertyItems.add(comboItem);
        }
        userTypeField.setComboItems(propertyItems);
        // 商务伙伴
        this.getModel().setValue(TYPE, 3);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView parentView = this.getView()
                .getParentView();
        if (parentView == null) {
            return;
        }
        IPageCache pageCache = parentView.getService(IPageCache.class);
        String bizPartner = pageCache.get("bizPartner");
        if (StringUtils.isEmpty(bizPartner)) {
            return;
        }
        Long bizPartnerId = Long.valueOf(bizPartner);
        // Setting the partner fires propertyChanged; with no user bound this reaches setValue,
        // which returns at once because the property is not phone or email.
        this.getModel().setValue(PROP_BIZPARTNER, bizPartnerId);
        this.setBizpartnerBySupplier(bizPartnerId);
    }

    @Override
    public void afterBindData(EventObject e) {
        // The "first" page-cache flag makes the combo setup and the copy from the bound user run
        // only on the first bind of this page.
        if (this.getPageCache().get("first") == null) {
            setTypeComboEdit();
            DynamicObject user = (DynamicObject) this.getModel().getValue(USER);
            if (user != null) {
                this.getModel().setValue(PROP_PHONE, user.get("phone"));
                this.getModel().setValue(PROP_USER_NAME, user.get("name"));
                this.getModel().setValue(PROP_EMAIL, user.get("email"));
                this.getModel().setValue(PROP_USER_FULL_NAME, user.get("username"));
                // This runs after setTypeComboEdit set the type to 3, so a bound user's userType
                // replaces that default.
                this.getModel().setValue(TYPE, this.getModel().getValue("userType"));
            }
            this.getPageCache().put("first", "isFirst");
        }
        // Reset after the programmatic setValue calls so that these copies alone don't leave the
        // form marked as modified.
        getModel().setDataChanged(false);
        boolean isAdmin = (boolean) this.getModel().getValue(PROP_ISADMIN);
        if (isAdmin) {
            // The flag stays set for the rest of the page; beforeDoOperation turns it into the
            // "isAdmin" operation option "1".
            this.getPageCache().put(KEY_OPERATE_OPTION_OR_CACHE, "1");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // propertyChanged also fires for this plugin's own setValue calls; the helpers filter by
        // property name, so only phone, email and name changes do work.
        DynamicObject user = (DynamicObject) this.getModel().getValue(USER);
        if (null != user) {
            // 用户有绑定过，不允许再绑定其他用户
            this.getUserByPhoneOrEmail(e, user);
        } else {
            String name = this.getModel().getValue(PROP_USER_NAME).toString();
            // On an unbound record, a name change produces the login name. The full pinyin of the
            // name is passed to UserOperationUtils, which returns the username written into
            // userfullname.
            if (StringUtils.isNotEmpty(name) && PROP_USER_NAME.equals(e.getProperty().getName())) {
                try {
                    String fullPinyin = HZPinyin.getFullSpell(name, "");
                    String userFullName = UserOperationUtils.getUserNameByFullPinyin(0L, fullPinyin, null);
                    this.getModel().setValue(PROP_USER_FULL_NAME, userFullName);
                } catch (UnsupportedEncodingException ex) {
                    logger.error("生成用户名失败。", ex);
                }
            } else {
                // Any other change on an unbound record goes to setValue, which only acts on phone
                // or email changes.
                this.setValue(e, null);
            }
        }
    }

    private void setValue(PropertyChangedArgs e, DynamicObject user) {
        // A found user is bound and its contact fields are copied over. Those setValue calls
        // re-enter propertyChanged with a user now bound, where the equal phone or email stops a
        // second query.
        DynamicObject newUser = this.getUserByPhoneOrEmail(e, user);
        if (newUser == null) {
            return;
        }
        this.getModel().setValue(USER, newUser.getPkValue());
        this.getModel().setValue(PROP_EMAIL, newUser.get("email"));
        this.getModel().setValue(PROP_PHONE, newUser.get("phone"));
        this.getModel().setValue(PROP_USER_NAME, newUser.get("name"));
        this.getModel().setValue(PROP_USER_FULL_NAME, newUser.get("username"));
    }

    /**
     * 根据手机号或邮箱查找用户
     *
     * @param e    属性变量参数
     * @param user 如果已有绑定用户则告知本方法
     * @return 通过手机号、邮箱查到的用户
     */
    private DynamicObject getUserByPhoneOrEmail(PropertyChangedArgs e, DynamicObject user) {
        String propertyName = e.getProperty().getName();
        // Only phone or email changes trigger a lookup; every other property returns null at once.
        if (!PROP_PHONE.equals(propertyName) && !PROP_EMAIL.equals(propertyName)) {
            return null;
        }
        Object phone = this.getModel().getValue(PROP_PHONE);
        Object email = this.getModel().getValue(PROP_EMAIL);
        // If both contact values are blank, nothing is searched and the validation flag is left as
        // it was.
        if (StringUtils.isBlank(phone.toString()) && StringUtils.isBlank(email.toString())) {
            return null;
        }

        // For a bound user, a changed value equal to that user's own phone or email skips the
        // query; this is what ends the re-entry from setValue.
        boolean samePhoneValue = user != null && PROP_PHONE.equals(propertyName)
                && phone.toString().equals(user.getString(PROP_PHONE));
        boolean sameEmailValue = user != null && PROP_EMAIL.equals(propertyName)
                && email.toString().equals(user.getString(PROP_EMAIL));
        if (samePhoneValue || sameEmailValue) {
            // 与已绑定用户的值相同，无需重新查找
            return null;
        }

        // Clearing the changed field returns null without touching the bound user or the
        // validation flag.
        boolean isClearPhoneOrEmail = (StringUtils.isEmpty(phone.toString()) && PROP_PHONE.equals(propertyName))
                || (StringUtils.isEmpty(email.toString()) && PROP_EMAIL.equals(propertyName));
        if (isClearPhoneOrEmail) {
            return null;
        }

        // 只查员工和外部人员类型的用户
        QFilter filter = UserUtils.getUserTypeRefLikeFilter(USER_TYPE_ID_EMPLOYEE);
        filter = filter.or(UserUtils.getUserTypeJoinFilter("2"));
        // Only the field that changed is matched. For example, a phone edit filters by phone even
        // when an email is also filled in.
        if (StringUtils.isNotEmpty(phone.toString()) && PROP_PHONE.equals(propertyName)) {
            filter = filter.and(new QFilter(PROP_PHONE, "=", phone));
        } else if (StringUtils.isNotEmpty(email.toString()) && PROP_EMAIL.equals(propertyName)) {
            filter = filter.and(new QFilter(PROP_EMAIL, "=", email));
        }

        // Ordered by id ascending, so with several matches the lowest id is checked and bound.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_user",
                "usertype,email,phone,username,name",
                new QFilter[]{filter}, "id asc");
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            // No match counts as a pass: the flag is set to true and the typed values stay without
            // a bound user.
            this.getView().getPageCache().put(USER_TYPE_VALIDATE_PASS, Boolean.TRUE.toString());
            return null;
        } else {
            // 取第一个匹配的用户进行校验
            return this.verifyUserInfo(dynamicObjects[0], phone.toString(), email.toString(), propertyName);
        }
    }

    /**
     * 校验用户信息。管理员不允许添加
     *
     * @param user         用户数据
     * @param phone        手机号
     * @param email        邮箱
     * @param propertyName 变化的属性名
     * @return 用户数据。null则不让选择
     */
    private DynamicObject verifyUserInfo(DynamicObject user, String phone, String email, String propertyName) {
        String userType = user.getString(USER_TYPE);
        // The user is rejected only when the usertype string equals "7" exactly; any other value
        // passes and is returned for binding.
        if (USER_TYPE_ID_ADMIN.equals(userType)) {
            // The bound user and the changed field are emptied, so the admin's data does not stay
            // on the form.
            this.clearUserValue(propertyName);
            // The message depends on which value is non-empty, not on which one changed: with a
            // phone present, the phone message shows even for an email change.
            if (StringUtils.isNotEmpty(phone)) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("管理员不可添加为商务伙伴用户。",
                                "BizPartnerUserEditPagePlugin_12", SYSTEM_TYPE, new Object[0]), 2000);
            } else if (StringUtils.isNotEmpty(email)) {
                this.getView().showTipNotification(ResManager.loadKDString("该邮箱属于管理员邮箱。",
                        "BizPartnerUserEditPagePlugin_13", SYSTEM_TYPE, new Object[0]), 2000);
            }
            // A false flag makes the next operation cancel in beforeDoOperation.
            this.getView().getPageCache().put(USER_TYPE_VALIDATE_PASS, Boolean.FALSE.toString());
            return null;
        } else {
            this.getView().getPageCache().put(USER_TYPE_VALIDATE_PASS, Boolean.TRUE.toString());
            return user;
        }
    }

    private void clearUserValue(String propertyName) {
        this.getModel().setValue(USER, null);
        // Any property other than phone clears email, so callers must pass only phone or email.
        if (PROP_PHONE.equals(propertyName)) {
            this.getModel().setValue(PROP_PHONE, null);
        } else {
            this.getModel().setValue(PROP_EMAIL, null);
        }
    }

    private void setTypeComboEdit() {
        // The type field is enabled and its combo items are rebuilt, which also resets the type
        // value to 3.
        this.getView().setEnable(Boolean.TRUE, new String[]{TYPE});
        this.initUserTypeMulCombo();
    }

    /**
     * Marks the usertype field as 3 and clears the bound user, so a record created under a partner
     * starts unbound.
     */
    private void setBizpartnerBySupplier(Long bizPartnerId) {
        this.getModel().setValue(USER_TYPE, 3);
        this.getModel().setValue(USER, null);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs adoe) {
        super.afterDoOperation(adoe);
        String objId = adoe.getOperateKey();
        // Only the "save" key refreshes. It expects the parent view to hold a list control named
        // billlistap.
        if (objId.equals(OP_SAVE)) {
            // 保存后刷新父页面列表
            BillList billList = (BillList) this.getView().getParentView().getControl("billlistap");
            billList.refresh();
        }
    }

    /**
     * 更新云之家厂商人员信息
     */
    @Deprecated
    private void updateInfo2yzj() {
        Object userType = this.getModel().getValue(TYPE);
        if (userType == null) {
            return;
        }

        // 获取云之家用户服务及配置
        IYzjUserService userService = YzjServiceFactory.getUserService();
        YzjConfig yzjConfig = userService.getConfig();
        // Does nothing unless the yzj configuration syncs to the cloud hub.
        if (YzjConfig.SYNCMODE_TO_CLOUDHUB != yzjConfig.getSyncMode()) {
            return;
        }

        // Types other than "1" go to bizPartner2Yzj, which has an empty body.
        if (!USER_TYPE_ID_EMPLOYEE.equals(userType.toString())) {
            this.bizPartner2Yzj();
            return;
        }

        Object username = this.getModel().getValue(PROP_USER_NAME);
        Object phone = this.getModel().getValue(PROP_PHONE);
        Object email = this.getModel().getValue(PROP_EMAIL);
        // The remote user is looked up by phone. If none exists, one is added with name, phone and
        // email, then fetched again to obtain uid and openId.
        Map<String, Object> mpExistsUser = userService.getUser(0, phone.toString());
        if (mpExistsUser == null || mpExistsUser.size() == 0) {
            List<YzjUserModel> lstUsers = new ArrayList<>(1);
            YzjUserModel yzjUM = new YzjUserModel();
            yzjUM.setName(username.toString());
            yzjUM.setPhone(phone.toString());
            yzjUM.setEmail(email.toString());
            lstUsers.add(yzjUM);
            userService.add(lstUsers);
        }

        // 重新查一下人员，确保人员新增后，信息可以获取
        mpExistsUser = userService.getUser(0, phone.toString());
        Object uid = mpExistsUser.get("uid");
        DynamicObject user = (DynamicObject) this.getModel().getValue(USER);

        // The bound bos_user is reloaded so that the remote ids can be written onto it and saved.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(user.getPkValue(),
                "bos_user");
        String cacheType = CacheLoginData.getType4YzjEKey(CacheKeyUtil.getAcctId());
        Map<String, String> mpEidKey = CacheLoginData.getCache(cacheType);
        // The same eid from the current account's login cache is written to both eid and tid.
        long eid = Long.parseLong(mpEidKey.get("Eid"));
        dynamicObject.set("eid", eid);
        dynamicObject.set("tid", eid);
        dynamicObject.set(PROP_USER_OPEN_ID, mpExistsUser.get("openId"));
        dynamicObject.set("fuid", Integer.parseInt(uid.toString()));

        SaveServiceHelper.save(dynamicObject.getDataEntityType(), new Object[]{dynamicObject});
    }

    @Deprecated
    private void bizPartner2Yzj() {
    }

    /**
     * 设置其它用户非管理员
     *
     * @param bizPartnerUserId bos_bizpartneruser中的id
     */
    private void setNotAdmin(Object bizPartnerUserId) {
        String bizPartnerId_isAdmin = this.getPageCache().get(PGCACHE_BIZ_PARTNER_ISADMIN);
        if (StringUtils.isBlank(bizPartnerId_isAdmin)) {
            return;
        }
        // For example, "123_true" splits into partner id 123 and the flag true. A missing entry or
        // a false flag does nothing.
        String[] arrStr = bizPartnerId_isAdmin.split("_");
        Long bizPartnerIdId = Long.parseLong(arrStr[0]);
        if (!Boolean.parseBoolean(arrStr[1])) {
            return;
        }
        // Selects every other admin of the same partner, excluding the record just saved.
        QFilter filter = new QFilter(PROP_BIZPARTNER, "=", bizPartnerIdId);
        filter.and(PROP_ID, "<>", Long.parseLong(bizPartnerUserId.toString()));
        filter.and(PROP_ISADMIN, "=", Boolean.TRUE);
        ORM orm = ORM.create();
        DynamicObjectCollection doc = orm.query(ENTITY_BIZPARTNERUSER, filter.toArray());
        if (CollectionUtils.isEmpty(doc)) {
            return;
        }
        // Each match is updated on its own with isadmin set to false.
        for (DynamicObject dynamicObject : doc) {
            dynamicObject.set(PROP_ISADMIN, Boolean.FALSE);
            SaveServiceHelper.update(dynamicObject);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs bdoe) {
        super.beforeDoOperation(bdoe);
        String userTypeValidatePass = this.getView().getPageCache().get(USER_TYPE_VALIDATE_PASS);
        // A stored "false" from verifyUserInfo cancels any operation once. The flag is then reset
        // to empty, so the next attempt goes ahead unless a new check fails.
        if (!StringUtils.isEmpty(userTypeValidatePass)
                && !Boolean.parseBoolean(userTypeValidatePass)) {
            // 清理下，方便后面点保存用
            this.getView().getPageCache().put(USER_TYPE_VALIDATE_PASS, "");
            bdoe.setCancel(true);
            return;
        }
        FormOperate operate = (FormOperate) bdoe.getSource();
        String source = bdoe.getSource().getClass().getName();
        // The save branch is chosen by the operation's class name, so it covers every operation
        // implemented by that Save class.
        if (OPERATE_SAVE.equals(source)) {
            Boolean isAdmin = (Boolean) this.getModel().getValue(PROP_ISADMIN);
            DynamicObject bizPartner = (DynamicObject) this.getModel().getValue(PROP_BIZPARTNER);
            // Without a business partner the save continues with no admin check, and no option or
            // create time is set.
            if (bizPartner == null) {
                return;
            }
            Long bizPartnerId = (Long) bizPartner.get(PROP_ID);
            if (isAdmin) {
                Object pkValue = this.getModel().getDataEntity().getPkValue();
                boolean setOtherNotAdmin;
                // A pk of 0 means an unsaved record, so any existing admin of the partner counts.
                // For a saved record, its own id is excluded.
                if (Long.parseLong(pkValue.toString()) == 0) {
                    setOtherNotAdmin = QueryServiceHelper.exists(ENTITY_BIZPARTNERUSER, new QFilter[]{new QFilter(PROP_BIZPARTNER,
                            "=", bizPartnerId),
                            new QFilter(PROP_ISADMIN, "=", Boolean.TRUE)});
                } else {
                    setOtherNotAdmin = QueryServiceHelper.exists(ENTITY_BIZPARTNERUSER, new QFilter[]{new QFilter(PROP_BIZPARTNER,
                            "=", bizPartnerId),
                            new QFilter(PROP_ID, "<>", Long.parseLong(pkValue.toString())),
                            new QFilter(PROP_ISADMIN, "=", Boolean.TRUE)});
                }
                if (setOtherNotAdmin) {
                    // For example, partner 123 with isAdmin true stores "123_true" for setNotAdmin
                    // to read after confirmation.
                    this.getPageCache().put(PGCACHE_BIZ_PARTNER_ISADMIN, bizPartnerId + "_" + isAdmin);
                    this.getView()
                            .showConfirm(ResManager.loadKDString("此商务伙伴已存在管理员，是否要替换。",
                                    "BizPartnerUserEditPagePlugin_9", SYSTEM_TYPE, new Object[0]),
                                    MessageBoxOptions.OKCancel,
                                    new ConfirmCallBackListener("setNotAdminConfirm", this));
                    // The save is cancelled here; confirmCallBack performs it only if the user
                    // picks Yes.
                    bdoe.setCancel(true);
                    return;
                }
            }

            // The option is "1" when afterBindData saw this record as admin, otherwise "0".
            String isAdminCache = this.getPageCache().get(KEY_OPERATE_OPTION_OR_CACHE);
            if (kd.bos.util.StringUtils.isNotEmpty(isAdminCache)) {
                operate.getOption().setVariableValue(KEY_OPERATE_OPTION_OR_CACHE, "1");
            } else {
                operate.getOption().setVariableValue(KEY_OPERATE_OPTION_OR_CACHE, "0");
            }
            Date curDate = TimeServiceHelper.now();
            // createtime is overwritten with the server time on every save, including edits of
            // existing records.
            this.getModel().setValue(PROP_CREATETIME, curDate);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        String callBackId = mbce.getCallBackId();
        if (callBackId.equals("setNotAdminConfirm")) {
            MessageBoxResult result = mbce.getResult();
            // Only Yes proceeds; any other result just drops the cache entry at the end.
            if (result == MessageBoxResult.Yes) {
                DynamicObject dataEntity = this.getModel().getDataEntity();
                OperateOption option = OperateOption.create();
                // 操作参数缓存都重新走一遍，否则又会有提示
                option.setVariableValue(KEY_OPERATE_OPTION_OR_CACHE, "1");
                // The save goes through OperationServiceHelper rather than the form operation, so
                // this form's beforeDoOperation checks are not run again.
                OperationResult executeOperate = OperationServiceHelper.executeOperate("save",
                        ENTITY_BIZPARTNERUSER,
                        new DynamicObject[]{dataEntity}, option);
                List<Object> successPkIds = executeOperate.getSuccessPkIds();
                // An empty success list means failure. The message is the first validation error,
                // then the operation message, then the first error info, then a generic text.
                if (successPkIds == null || successPkIds.isEmpty()) {
                    String errorMessage = null;
                    try {
                        // The chained get(0) calls throw when any level is empty; the catch then
                        // falls back to the operation message.
                        errorMessage = executeOperate.getValidateResult().getValidateErrors()
                                                     .get(0)
                                                     .getAllErrorInfo()
                                                     .get(0)
                                                     .getMessage();
                    } catch (Exception e) {
                        logger.error("获取校验结果异常", e);
                        errorMessage = executeOperate.getMessage();
                    }
                    if (StringUtils.isBlank(errorMessage)) {
                        List<OperateErrorInfo> allErrorInfo = executeOperate.getAllErrorInfo();
                        if (!CollectionUtils.isEmpty(allErrorInfo)) {
                            errorMessage = allErrorInfo.get(0).getMessage();
                        }
                        if (StringUtils.isBlank(errorMessage)) {
                            errorMessage = ResManager.loadKDString("保存失败。",
                                    "BizPartnerUserEditPagePlugin_10", SYSTEM_TYPE,
                                    new Object[0]);
                        }
                    }
                    this.getView().showErrorNotification(errorMessage);
                } else {
                    // 保存成功
                    this.setNotAdmin(successPkIds.get(0));
                    // 不然会重复提示，保存离开
                    getModel().setDataChanged(false);
                    // 列表上也得重新刷新，否则列表上看不到管理员是谁
                    BillList billList = (BillList) this.getView().getParentView().getControl("billlistap");
                    if (billList != null) {
                        billList.refresh();
                    }
                    // Sends the pending actions of the parent view, including the list refresh,
                    // before this form closes.
                    this.getView().sendFormAction(this.getView().getParentView());
                    this.getView().close();
                }
            }
        }
        // Removed on every callback outcome, so a leftover partner/flag pair cannot demote admins
        // later.
        this.getPageCache().remove(PGCACHE_BIZ_PARTNER_ISADMIN);
    }
}
