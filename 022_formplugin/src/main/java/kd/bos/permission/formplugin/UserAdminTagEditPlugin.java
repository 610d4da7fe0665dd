/*
 * Edits which user holds one of three virtual admin tags, where the form's number field selects
 * the tag through adminTags. afterBindData shows the current holder, and beforeF7Select hides
 * users who already hold a tag or an admin role. beforeDoOperation validates a save and, when the
 * enabled admin scheme forbids business work by admins, cancels it and asks for confirmation. A
 * successful save (afterDoOperation) or a confirmed dialog (confirmCallBack, which runs the save
 * itself) leads to saveUserAdminTag. It rewrites the tag, perm_admin and admin-group rows in one
 * transaction, then clears caches and closes. preOpenForm limits who may open the form.
 */
package kd.bos.permission.formplugin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 用户与虚拟管理员标识关系编辑插件
 *
 */
public class UserAdminTagEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static Log logger = LogFactory.getLog(UserAdminTagEditPlugin.class);
    /**
     * Maps the form's number value to the tag code stored in admintag, which is also parsed as a
     * long for perm_admin.admintype and perm_admingroup.admintype. A number other than these three
     * keys yields null.
     */
    private static Map<String, String> adminTags = new HashMap<>(3);
    /**
     * Fixed user ids. When one of them loses a tag, saveUserAdminTag disables that account. For
     * any other previous holder, it instead removes the default admin-group membership.
     */
    private static Set<Long> virtualAdminIDs = new HashSet<>(4);
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";
    /**
     * 操作编码：保存
     */
    private static final String OPERATE_SAVE = "save";
    /**
     * 实体：useradmintag
     */
    private static final String ENTITY_USERADMINTAGS = "perm_useradmintags";
    /**
     * 属性：管理员标识
     */
    private static final String PROP_ADMINTAG = "admintag";
    /**
     * 属性：用户
     */
    private static final String PROP_USER = "user";
    /**
     * 属性：转移人
     */
    private static final String PROP_TRANSFEROR = "transferor";
    /**
     * 属性：转移时间
     */
    private static final String PROP_TRANSFERTIME = "transfertime";
    /**
     * 实体：管理员
     */
    private static final String ENTITY_ADMIN = "perm_admin";
    /**
     * 弹框回调标识：isContinue
     */
    private static final String CONFIRMCALLBACK_ISCONTINUE = "confirmCallBack_isContinue";
    /**
     * 实体：管理员方案
     */
    private static final String ENTITY_ADMINSCHEME = "perm_adminscheme";
    /**
     * 属性：是否允许管理员做业务操作
     */
    private static final String PROP_ISALLOWBIZOPERATE = "isallowbizoperate";
    /**
     * 实体：用户管理员组
     */
    private static final String PERM_USERADMINGROUP = "perm_useradmingroup";
    
    static {
        // Both static collections are filled once at class load and are only read afterwards, so
        // all form instances share them.
        adminTags.put("administrator", "1");
        adminTags.put("auditor", "2");
        adminTags.put("security", "3");

        virtualAdminIDs.add(1L);
        virtualAdminIDs.add(2L);
        virtualAdminIDs.add(3L);
        //用户管理员， 虚拟管理员之一
        virtualAdminIDs.add(10L);
    }
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The F7 filter is hooked only when the form actually has a user control.
        BasedataEdit userField = this.getControl(PROP_USER);
        if (userField != null) {
            userField.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The tag selected by number is looked up, and its current holder, if any, is shown in the
        // user field.
        String number = (String)this.getModel().getValue("number");
        QFilter filter = new QFilter(PROP_ADMINTAG, "=", adminTags.get(number));
        DynamicObject adminUser = BusinessDataServiceHelper.loadSingle(ENTITY_USERADMINTAGS,PROP_USER ,new QFilter[]{filter});
        if(adminUser == null){
            return;
        }
        DynamicObject user = adminUser.getDynamicObject(PROP_USER);
        if(user == null){
            return;
        }

        // 更改user值后恢复原有的dataChanged状态
        boolean dataChanged = this.getModel().getDataChanged();
        this.getModel().setValue(PROP_USER, user.getPkValue());
        this.getModel().setDataChanged(dataChanged);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // Every check below applies only to the save operation. The first one that fails cancels
        // it and shows its message.
        if (OPERATE_SAVE.equals(operateKey)) {
            DynamicObject user = (DynamicObject)this.getModel().getValue(PROP_USER);
            if( user == null){
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择用户", "UserAdminTagEditPlugin_0",
                    SYSTEM_TYPE));
                return;
            }
            // The next query finds rows where this user holds a different tag. Holding the same
            // tag as the one being edited is allowed, so re-saving the current holder passes.
            String number = (String)this.getModel().getValue("number");
            // 用户只能是一个虚拟管理员
            boolean exists = QueryServiceHelper.exists(ENTITY_USERADMINTAGS,
                new QFilter[]{new QFilter(PROP_USER, "=", user.getPkValue()).and(PROP_ADMINTAG, "<>", adminTags.get(number))});
            if (exists) {
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("该用户已经是虚拟管理员，保存失败", "UserAdminTagEditPlugin_1",
                    SYSTEM_TYPE));
                return;
            }

            // 用户不能是任何一个管理员范围中的管理员
            // 管理范围也是管理员，数据权限模式，都存在在perm_useradmingroup业务模型中
            if(!PermCommonUtil.hasEnableOldAdmin()){
                // In the newer admin mode, the user must not belong to any group of the enabled
                // scheme other than a level 1 group. In old mode, a perm_admin row with type 20
                // for the user blocks the save instead.
                DynamicObject enableScheme = BusinessDataServiceHelper.loadSingle(ENTITY_ADMINSCHEME,"id", new QFilter[] {new QFilter("enable", "=", true) });
                Long schemeId = enableScheme.getLong("id");
                exists = QueryServiceHelper.exists(PERM_USERADMINGROUP,
                    new QFilter[] {
                            new QFilter("user", "=", user.getPkValue()).and("usergroup.adminscheme", "=", schemeId)
                            .and("usergroup.level", "!=", 1L)});
            }else{
                // 判断是否是子系统管理员
                exists = QueryServiceHelper.exists("perm_admin",
                    new QFilter[]{new QFilter("user", "=", user.getPkValue()).and("type", "=", "20")});
            }

            if (exists) {
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("该用户已经是子系统管理员，保存失败", "UserAdminTagEditPlugin_2",
                    SYSTEM_TYPE));
                return;
            }
            //不允许管理员做业务时，提示确认：虚拟管理员不允许做业务，该用户会清空所有业务权限，是否继续？
            if(!isAllowAdminBizOperate()){
                // The save is cancelled here and only continues through confirmCallBack if the
                // user answers Yes. Example: with isallowbizoperate false, the first save always
                // stops at this dialog.
                this.getView().showConfirm(ResManager.loadKDString("虚拟管理员不允许做业务，该用户会清空所有业务权限，是否继续？",
                    "UserAdminTagEditPlugin_3", SYSTEM_TYPE), MessageBoxOptions.OKCancel, new
                    ConfirmCallBackListener(CONFIRMCALLBACK_ISCONTINUE, this));
                args.setCancel(true);
            }

        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        OperationResult operationResult = e.getOperationResult();
        String operateKey = e.getOperateKey();
        // The tag update runs only after the save operation has succeeded.
        if (OPERATE_SAVE.equals(operateKey) && operationResult.isSuccess()) {
            saveUserAdminTag();
        }
    }

    /**
     * 保存用户管理员标识
     */
    private void saveUserAdminTag(){
        // Number selects the tag code. The same code filters the tag row, the perm_admin row and,
        // in newer mode, the admin group.
        String number = (String)this.getModel().getValue("number");

        DynamicObject userAdminTag;
        String selectedField = PROP_ADMINTAG + ", " + PROP_USER + ", " + PROP_TRANSFEROR + ", " + PROP_TRANSFERTIME;
        QFilter filter = new QFilter(PROP_ADMINTAG, "=", adminTags.get(number));

        // Every write below shares one required transaction. Any exception marks it for rollback,
        // logs the error, shows a failure notice and returns without clearing caches or closing.
        try (TXHandle tx = TX.required()) {
            try {
                // Loads this tag's row, or creates one with the tag set. The previous holder's id
                // is read before the user is overwritten, so it can be compared with the new one.
                userAdminTag = BusinessDataServiceHelper.loadSingle(ENTITY_USERADMINTAGS, selectedField, new QFilter[]{filter});
                if (userAdminTag == null) {
                    userAdminTag = BusinessDataServiceHelper.newDynamicObject(ENTITY_USERADMINTAGS);
                    userAdminTag.set(PROP_ADMINTAG, adminTags.get(number));
                }
                String sourceUserID = userAdminTag.getString("user_id");

                DynamicObject user = (DynamicObject)this.getModel().getValue(PROP_USER);
                userAdminTag.set(PROP_USER, user.getPkValue());
                // Records the current request user as the transferor, along with the current time.
                userAdminTag.set(PROP_TRANSFEROR, Long.valueOf(RequestContext.get().getUserId()));
                userAdminTag.set(PROP_TRANSFERTIME, TimeServiceHelper.now());
                SaveServiceHelper.save(new DynamicObject[]{userAdminTag});
                String newUserId = user.getString("id");
                // A previous holder that is one of the fixed ids and differs from the new user is
                // disabled directly in T_SEC_USER on the base route.
                if(virtualAdminIDs.contains(Long.valueOf(sourceUserID)) && !sourceUserID.equals(newUserId)){
                    // 禁用旧的用户
                    String sql = "UPDATE T_SEC_USER SET FENABLE = '0' WHERE FID = " + sourceUserID;
                    DB.execute( DBRoute.base , sql);
                }

                //管理员模式，需要来处理perm_admin表的数据
                // 指定子系统管理员
                DynamicObject adminObj = BusinessDataServiceHelper.loadSingle(ENTITY_ADMIN,"user",
                    new QFilter[]{new QFilter("admintype", "=", Long.valueOf(adminTags.get(number))), new QFilter("type", "=", "10")});
                // Points this tag's perm_admin row of type 10 at the new user. If no such row
                // exists, the null dereference throws and the transaction rolls back.
                adminObj.set("user", user.getPkValue());
                SaveServiceHelper.save(new DynamicObject[]{adminObj});

                // Runs only in the newer admin mode and only when the holder actually changed. It
                // moves this tag's level 1 group in the enabled scheme from the old holder to the
                // new user.
                if(!PermissionServiceHelper.hasEnableOldAdmin() && !sourceUserID.equals( newUserId)){
                    // Stays -1 when the previous id is empty. Because -1 is not a fixed id, the
                    // delete below still runs, filtering on user -1.
                    long userId = -1L;
                    // 删除扩展模式下，默认管理组中该用户
                    DynamicObject enableScheme = BusinessDataServiceHelper.loadSingle(ENTITY_ADMINSCHEME,"id", new QFilter[] {new QFilter("enable", "=", true) });
                    Long schemeId = enableScheme.getLong("id");
                    DynamicObject adminGroup = BusinessDataServiceHelper.loadSingle("perm_admingroup","id", new QFilter[] {
                            new QFilter("adminscheme", "=", schemeId),
                            new QFilter("admintype", "=", Long.valueOf(Long.parseLong(adminTags.get(number)))),
                            new QFilter("level", "=", 1)});
                    Long adminGroupId = adminGroup.getLong("id");

                    if(StringUtils.isNotEmpty(sourceUserID)){
                        userId = Long.parseLong(sourceUserID);
                    }
                    // Fixed ids keep their membership, while any other previous holder is removed
                    // from this group. Example: holder 1 replaced by 1001 keeps 1's row (1 was
                    // disabled above), whereas holder 1001 replaced by 1002 loses its row.
                    if(!virtualAdminIDs.contains(userId)){
                        DeleteServiceHelper.delete(PERM_USERADMINGROUP, new QFilter[]{new QFilter("user","=",userId), new QFilter("usergroup","=",adminGroupId)});
                    }

                    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(PERM_USERADMINGROUP);
                    // Adds the membership row linking the new user to the same admin group.
                    DynamicObject userAdminGroup = new DynamicObject(dataEntityType);
                    userAdminGroup.set("user", user.getPkValue());
                    userAdminGroup.set("usergroup", adminGroupId);
                    SaveServiceHelper.save(new DynamicObject[]{userAdminGroup});
                }
            } catch (Exception exc) {
                //异常，数据回滚，并返回给前台页面提示保存失败。
                tx.markRollback();
                logger.error("保存用户管理员映射关系失败", exc);
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败", "UserAdminTagEditPlugin_4",
                        SYSTEM_TYPE));
                return;
            }
        }

        // Reached only when the transaction body finished without an exception. It clears all
        // permission caches and resets the changed flag before closing, so the view sees no
        // unsaved changes.
        PermissionServiceHelper.clearAllCache();
        this.getModel().setDataChanged(false);
        this.getView().close();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propName = evt.getProperty().getName();
        // Only the user field gets the extra filter.
        if (PROP_USER.equals(propName)) {
            // 存在管理员用户则不可选
            String sql = "";
            // Builds the ids to exclude. In newer mode these are members of any admin group in the
            // enabled scheme plus all tag holders. In old mode they are all perm_admin users plus
            // all tag holders. UNION drops duplicate ids.
            if(!PermissionServiceHelper.hasEnableOldAdmin()){
                sql = "SELECT DISTINCT a.fuserid FROM t_perm_useradmingroup a INNER JOIN t_perm_admingroup p ON a.fadmingroupid " +
                    " = p.fid INNER JOIN t_perm_adminscheme pa ON pa.fid = p.fadminscheme WHERE pa.fenable = '1'"+
                    " UNION SELECT FUSERID FROM T_PERM_USERADMINTAG";
            }else{
                sql = "SELECT FUSERID FROM T_PERM_ADMIN UNION SELECT FUSERID FROM T_PERM_USERADMINTAG ";
            }

            // Runs on the permission route and collects FUSERID from each row. A SQLException
            // while reading is rethrown as KDException carrying the SQL error code and message.
            List<Long> adminUserIDs =  DB.query( DBRoute.permission, sql, new ResultSetHandler<List<Long>>() {
                public List<Long> handle(ResultSet rs) throws SQLException {
                    List<Long> users = new ArrayList<>(rs.getRow());
                    Long userID;
                    try {
                        while (rs.next()) {
                            userID = rs.getLong("FUSERID");
                            users.add(userID);
                        }
                        return users;
                    } catch (SQLException e) {
                        throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format("Error:%s", e.getMessage())});
                    }
                }
            });

            // The picker keeps only usertype 1 users whose id is not in the excluded list.
            QFilter userFilter = new QFilter("id", "not in", adminUserIDs).and("usertype", "=", "1");
            evt.getCustomQFilters().add(userFilter);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
        // Only the confirmation raised by beforeDoOperation is handled, and only a Yes result
        // continues.
        if (CONFIRMCALLBACK_ISCONTINUE.equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxResult)) {
                //做保存
                OperationResult saveResult = OperationServiceHelper.executeOperate("save", "perm_admintype" , new DynamicObject[]{this.getModel().getDataEntity()}, null);
                if (saveResult == null || !saveResult.isSuccess()) {
                    this.getView().showOperationResult(saveResult);
                    return;
                }
                saveUserAdminTag();
            }
        }

    }

    /**
     * 是否允许管理员做业务操作
     * @return true:允许，false：不允许
     */
    public boolean isAllowAdminBizOperate(){
        // Reads isallowbizoperate from the enabled admin scheme. With no enabled scheme it returns
        // false, which makes beforeDoOperation ask for confirmation.
        boolean result = false;
        DynamicObject enableScheme = BusinessDataServiceHelper.loadSingle(ENTITY_ADMINSCHEME,"isallowbizoperate",
            new QFilter[] {new QFilter("enable", "=", true) });

        if(enableScheme != null){
            result = enableScheme.getBoolean(PROP_ISALLOWBIZOPERATE);
        }
        return result;
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        // 如果打开该界面是为了设置特权用户，则直接显示打开
        String showFormSpecial = (String)e.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
        // A "true" special-user parameter opens the form with no further checks.
        if ("true".equals(showFormSpecial)){
            return;
        }
        // 该功能页面是否可以显示
        String unableShowInfo = (String)e.getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
        // A non-empty unable message from the caller cancels opening and becomes the cancel
        // reason.
        if (StringUtils.isNotEmpty(unableShowInfo)) {
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
            return;
        }
        // 是否是cosmic用户，只能cosmic用户才能使用
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        if (!PermCommonUtil.isCosmicUser(userId)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户不是cosmic，不能使用此功能", "none_cosmic", SYSTEM_TYPE));
            return;
        }
    }

}
