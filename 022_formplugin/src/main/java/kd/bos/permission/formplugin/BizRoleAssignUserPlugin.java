/*
 * Lets a user maintain which users are assigned to one business role. On new data it loads the
 * role's user type and its rows from t_perm_userbizrole into the user_entry grid, and it keeps a
 * JSON snapshot of those rows in the page cache under PRE_LIST. Users are added through a
 * multi-select F7 whose dialog excludes the current user and every user already listed. Each add,
 * delete or validity-time edit records user ids under one page-cache key. Saving compares the grid
 * with the snapshot, deletes and inserts rows in one transaction, refreshes the snapshot and
 * clears caches, and can also write an audit log with before and after images. Previous, next and
 * close ask for confirmation while the model is dirty, and a mutex on the role is taken or
 * released as pages switch.
 */
package kd.bos.permission.formplugin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.model.BizRoleUser;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.enums.EnumPermBusiType;
import kd.bos.permission.log.helper.ConstantsHelper;
import kd.bos.permission.log.helper.PermBusiRoleLogHelper;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.model.LogCommonRole;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 业务角色分级管理员分配用户FormPlugin
 * 
 */
public class BizRoleAssignUserPlugin extends AbstractFormPlugin {
    private static Log logger = LogFactory.getLog(BizRoleAssignUserPlugin.class);
    public static final String ENTITYNAME = "perm_userbizrole";
    public static final String TOOLBARMAIN = "maintoolbar";
    public static final String SAVE = "save";
    public static final String PREVIOUS = "previous";
    public static final String NEXT = "next";
    public static final String BIZROLE = "bizrole";
    
    public static final String USER_ENTRY = "user_entry";
    public static final String USERTOOLBAR = "usertoolbar";
    public static final String USER = "user";
    
    public static final String USERTYPE = "usertype";

    public static final String USERF7 = "userf7";
    
    public static final String CALLBCKID_PREVIOUS = "callBackId_doPrevious";// 上一张
    public static final String CALLBCKID_NEXT = "callBackId_doNext";// 下一张
    public static final String CALLBCKID_CLOSE = "callBackId_close";
    public static final String CALLBCKID_BIZROLENUM = "callbckid_bizrolenum";
    
    public static final String BIZOBJID = "perm_userbizrole";
    
    public static final String STARTTIME = "starttime";
    public static final String ENDTIME = "endtime";
    
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";
    
    private static final String PERM_BIZROLE_ENTITY = "perm_busirole";
    
    /**
     * Operation key for the mutex on PERM_BIZROLE_ENTITY. showForm takes and releases the lock
     * with this key, and releaseOnClose releases it, always keyed by the role id.
     */
    private static final String OPERKEY_DONOTHING_BIZROLEASSIGNUSER = "donothing_bizroleassignuser";

    /**
     * 记录日志key-变更的用户id
     */
    private static final String BUSIROLE_PAGE_KEY_CHANGE_USERS = "busirole_page_key_change_users";

    /**
     * The SAVE branch of itemClick sets this field, busiFrom and preData before saveInfo runs and
     * reads them after it, so the audit log gets the image from before the save.
     */
    private EnumPermBusiType enumBusiType = null;
    private String busiFrom = "";
    private String preData = "";
    /**
     * saveInfo sets this flag to true only after the database write and the follow-up work have
     * both finished. itemClick reads it to decide whether to log the save and clear the dirty
     * flag.
     */
    private boolean saveDone = false;

    /**
     * Page-cache key for the JSON list of BizRoleUser rows as last read from or written to the
     * database. loadAssignedUser and busiAfterSave write it, and saveInfo reads it to compute the
     * difference.
     */
    private static final String PRE_LIST = "preList";
        
    @Override
    public void initialize(){
        // Runs on every request for this form, so each listener registered below is attached again
        // each time.
        super.initialize();
        // 初始化逗号多选控件
        initinitUserTypeMulCombo();
        // Sends clicks on the main toolbar (save, previous, next) to itemClick.
        this.addItemClickListeners(new String[]{TOOLBARMAIN});
        // 人员列表高级过滤使用
        addListener();
        // When validity periods are disabled, the start and end time columns are hidden.
        // fillUserList and saveInfo also ignore the times in that case.
        if (!PermCommonUtil.isEnableValidateTime()) {
            this.getView().setVisible(Boolean.FALSE, new String[] { STARTTIME, ENDTIME });
        }
    }
    
    // 用户导入、过滤使用
    private void addListener() {
        // 获得子单据体工具栏
        Toolbar mainToolbar = this.getControl(USERTOOLBAR);
        // Handles the grid toolbar's adduser button. It clears USERF7 first, so the value that
        // reaches propertyChanged after the selection holds only the users picked this time.
        mainToolbar.addItemClickListener(new ItemClickListener() {
            @Override
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                if ("adduser".equals(itemKey)) {
                    getModel().setValue(USERF7, null);
                    MulBasedataEdit userF7 = (MulBasedataEdit) getView().getControl(USERF7);
                    // 设置QFilter
                    QFilter userF7QFilter = getUserF7QFilter();
                    // Applies the fixed user filter from getUserF7QFilter to the F7 before opening
                    // it with click().
                    userF7.setQFilter(userF7QFilter);
                    userF7.click();
                }
            }
        });

        // 注入自定义过滤方法
        MulBasedataEdit userF7 = (MulBasedataEdit)getView().getControl(USERF7);
        userF7.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            
            @Override
            public void beforeF7Select(BeforeF7SelectEvent evt) {
                // Marks the F7 list with isOrgBaseAdmin when the current user is an administrator.
                if (PermissionServiceHelper.isAdminUser(Long.parseLong(RequestContext.get().getUserId()))) {
                    evt.getFormShowParameter().setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
                }
                
                evt.getFormShowParameter().setCustomParam("externalUserType", "all");
                
                // Builds the exclusion list. It starts with the current user's id and then takes
                // the user id of each grid row, so nobody can assign themselves or add a
                // duplicate.
                List<Long> userList = new ArrayList<Long>(10);
                // 当前用户自己
                userList.add(Long.parseLong(RequestContext.get().getUserId()));
                
                // 将已经选中的排除
                int rowCount = getModel().getEntryRowCount("user_entry");
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("user_entry");
                for (int i = 0; i < rowCount; i++) {
                    // Every grid row is expected to hold a user here, because getLong is called on
                    // it directly.
                    DynamicObject user = entryEntity.get(i).getDynamicObject("user");
                    Long userId = user.getLong("id");
                    userList.add(userId);
                }
                
                // Excludes the collected ids from the F7. For example, current user 100 with rows
                // for users 5 and 7 gives id not in (100, 5, 7).
                evt.getCustomQFilters().add(new QFilter("id", "not in", userList));
                
                List<QFilter> qList = new ArrayList<QFilter>(10);

                // When a serialized QFilter is cached under CustomQFilter_UserIds, it alone
                // becomes the list filter parameter and the id-list branch below is skipped.
                String userQFilterCache = getPageCache().get("CustomQFilter_UserIds");
                if (StringUtils.isNotEmpty(userQFilterCache)) {
                    QFilter userQFilter = QFilter.fromSerializedString(userQFilterCache);
                    // 用户高级过滤
                    qList.add(userQFilter);
                    ((ListShowParameter)evt.getFormShowParameter())
                            .setListFilterParameter(new ListFilterParameter(qList, null));
                    return;
                }

                // The fallback cache entry is a JSON list of ids, and each one is parsed through
                // toString. For example, ["1001","1002"] becomes id in (1001, 1002).
                String customUserIds = getPageCache().get("CustomFilter_UserIds");
                if (StringUtils.isNotEmpty(customUserIds)) {
                    @SuppressWarnings("unchecked")
                    List<String> strUserIdList =
                            (List<String>)SerializationUtils.fromJsonString(customUserIds, List.class);
                    List<Long> userIdList = new ArrayList<Long>(2000);
                    for (Object strUserId : strUserIdList) {
                        userIdList.add(Long.parseLong(strUserId.toString()));
                    }
                    qList.add(new QFilter("id", "in", userIdList));
                    ((ListShowParameter)evt.getFormShowParameter())
                            .setListFilterParameter(new ListFilterParameter(qList, null));
                }
            }
        });
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The caller must pass the role id as a Long in the id custom parameter, because the cast
        // fails on any other type.
        Long bizRoleId = (Long)this.getView().getFormShowParameter().getCustomParam("id");
        this.getModel().setValue(BIZROLE, bizRoleId);
        
        // Without the FromList parameter there is no parent list to step through, so the previous
        // and next buttons are hidden.
        String isFromList = (String)this.getView().getFormShowParameter().getCustomParam("FromList");
        if (StringUtils.isEmpty(isFromList)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {NEXT, PREVIOUS});
        }
        
        // 用户仅显示其授权的业务角色对应的（启用的）用户类型
        loadBizRoleUserType(bizRoleId);
        
        // 加载已经分配好的用户
        loadAssignedUser(bizRoleId);
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Before a deleteentry operation runs, this collects the user id of every row still in the
        // grid and records it under the change-user cache key through setDelUserList.
        FormOperate source = (FormOperate)args.getSource();
        final String operateKey = source.getOperateKey();
        if ("deleteentry".equals(operateKey)) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(USER_ENTRY);
            Set<Long> delUserIdSet = entryEntity.stream().map(x -> x.getLong("user_id")).collect(Collectors.toSet());
            setDelUserList(delUserIdSet);
        }
    }
    
    /**
     * 设置用户基础资料的过滤条件
     * 
     */
    private QFilter getUserF7QFilter() {
        // 排除管理员
        QFilter staffFilter = new QFilter("id", "!=", Long.valueOf(1));
        // 启用用户
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        // 排除机器人
        QFilter excludeRobotFilter = new QFilter(USERTYPE, "!=", "6");
        // Joins the three conditions with AND, so a user is offered only if all three hold.
        staffFilter = staffFilter.and(enableFilter).and(excludeRobotFilter);
        return staffFilter;
    }
    
    /**
     * 根据登录用户的管理用户范围，设置授权用户过滤条件 <br>
     * （仅限于管理员或管理人） <i><b>【不适用于基础平台超级管理员】</b></i>
     */
    private QFilter getAdminChargeUserQFilter() {
        // 管理用户过滤
        QFilter adminChargeUserQFilter = null;

        // Returns null in two cases: for a user that isAdminUser accepts with the "10" argument,
        // and when the charge scope covers all users or has no id list.
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        boolean isSuperAdmin =
            PermissionServiceHelper.isAdminUser(userId.longValue(), "10");
        // 超级管理员不需要过滤
        if (isSuperAdmin) {
            return null;
        }
        
        UserScopeResult userScopeResult = PermissionServiceHelper.getAdminChargeUser(userId);
        // An empty id list becomes an id in null filter, while a list such as [5, 7] becomes id in
        // (5, 7).
        if (!userScopeResult.isAllUser()) {
            List<Long> adminChargeUserIds = userScopeResult.getUserIDs();
            if (adminChargeUserIds != null) {
                // 无符合条件的用户（管理范围内无用户）
                if (adminChargeUserIds.size() == 0) {
                    adminChargeUserQFilter = new QFilter("id", "in", null);
                } else {
                    adminChargeUserQFilter = new QFilter("id", "in", adminChargeUserIds);
                }
            }
        }
        
        return adminChargeUserQFilter;
    }
    
    /**
     * <p>
     * 仅显示当前业务角色对应的用户类型
     * </p>
     * 
     * @param bizRoleId
     */
    @SuppressWarnings({"deprecation"})
    private void loadBizRoleUserType(Long bizRoleId) {
        
        DynamicObject bizrole;
        try {
            // Loads only the usertype field of the perm_bizrole record. Any failure, including a
            // missing role, is logged and shown as a message, and the model's user type is left
            // unset.
            bizrole = BusinessDataServiceHelper.loadSingle(bizRoleId, "perm_bizrole", USERTYPE);
            this.getModel().setValue(USERTYPE, bizrole.get(USERTYPE));
        } catch (Exception e) {
            logger.error("查询ID为" + bizRoleId + "业务角色失败", e);
            this.getView()
                .showMessage(ResManager.loadKDString("当前业务角色已被删除，请重新选择", "BizRoleAssignUserPlugin_12",
                    SYSTEM_TYPE, new Object[0]));
        }
    } 
    
    /**
     * <p>
     * 加载已经分配给业务角色的用户
     * </p>
     * 
     * @param bizRoleId
     */
    private void loadAssignedUser(Long bizRoleId) {
        // 加载已经分配的用户
        this.getModel().deleteEntryData(USER_ENTRY);
        
        // Read once, so the column list and the row parsing below agree on whether time columns
        // exist.
        boolean enableValidateTime =  PermCommonUtil.isEnableValidateTime();
        
        StringBuilder sql = new StringBuilder("select fid, fbizroleid, fuserid");
        
        if (enableValidateTime) {
            // The leading comma joins the time columns to the base column list, and the trailing
            // space keeps " from" apart from the column names.
            sql.append(",fstarttime,fendtime ");
        }

        sql.append(" from t_perm_userbizrole where fbizroleid = ? ");
        
        Object[] params = new Object[] {bizRoleId};
        // The handler reads every row for this role. Each row goes into two lists: a grid list of
        // id arrays, with times only when validity is enabled, and a snapshot list of full
        // BizRoleUser rows.
        DB.query(DBRoute.permission, sql.toString(), params, new ResultSetHandler<String>() {
            
            public String handle(ResultSet rs) throws SQLException {
                int size = 64;
                List<BizRoleUser> preList = new ArrayList<BizRoleUser>(size);
                BizRoleUser bru = null;
                List<Object[]> userIdList = new ArrayList<Object[]>(size);
                Long fid = null;
                Long fbizroleid = null;
                Long userId = null;
                // These are declared outside the loop and never assigned while validity is
                // disabled, so the snapshot then holds null times for every row.
                Date startTime = null;
                Date endTime = null;
                while (rs.next()) {
                    fid = rs.getLong("fid");
                    fbizroleid = rs.getLong("fbizroleid");
                    userId = rs.getLong("fuserid");
                    if (enableValidateTime) {
                        startTime = rs.getDate("fstarttime");
                        endTime = rs.getDate("fendtime");
                        userIdList.add(new Object[]{userId, startTime, endTime});
                    } else {
                        userIdList.add(new Object[] {userId});
                    }
                    // The snapshot keeps the row's fid, which saveInfo copies onto matching grid
                    // rows so a later removal can delete that database row by id.
                    bru = new BizRoleUser(fid, fbizroleid, userId, startTime, endTime);
                    preList.add(bru);
                }
                
                // Clears the grid again right before the batch fill, so only the rows just read
                // are shown.
                getModel().deleteEntryData(USER_ENTRY);
                
                // 在单据体填充数据(批量填充)
                fillUserList(userIdList);
                
                // 缓存原始数据，便于后续比较
                getPageCache().putBigObject(PRE_LIST,
                    SerializationUtils.toJsonString(preList));
                return null;
            }
        });
        
        // Filling the grid must not count as a user edit. Otherwise ifDataChanged would prompt on
        // navigation or close right after loading.
        this.getModel().setDataChanged(false);
        
    }
        
    /**
     * 用户类型下拉多选 <br>
     */
    private void initinitUserTypeMulCombo() {

        // 仅显示启用的用户类型
        // 查询有效的用户类型数据集合
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        // Only enabled user types are queried, with preset types first and then ordered by number.
        QFilter[] filters = {enableFilter};
        // 调用QueryServiceHelper查询数据
        DynamicObjectCollection typeList =
            QueryServiceHelper.query("bos_usertype", "id,name",
                filters, "ispreset desc,number");
        // With no enabled types, the combo keeps whatever items the form defined.
        if (null == typeList || typeList.size() == 0) {
            return;
        }
        ComboEdit userTypeField = (ComboEdit)this.getControl(USERTYPE);

        // 创建一个下拉列表值的集合
        List<ComboItem> propertyItems = new ArrayList<ComboItem>(typeList.size());
        // 遍历查询到的用户类型集合
        for (DynamicObject obj : typeList) {
            // 创建一个选择项
            ComboItem comboItem = new ComboItem();
            // 设置key
            comboItem.setId(obj.getString("id"));
            // 设置值
            comboItem.setValue(obj.getString("id"));

            // 设置名称（国际化支持）
            comboItem.setCaption(new LocaleString(obj.getString("name")));

            // 把当前选择项加入到集合中
            propertyItems.add(comboItem);
        }
        // 把查询出来的记录分别加入到下拉列表中
        userTypeField.setComboItems(propertyItems);
    }
    
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case SAVE: {
                // When the permission log is on, the role's assignment image is captured before
                // saving, because after the save the database no longer shows the old state.
                if (PermCommonUtil.isEnablePermLog()) {
                    DynamicObject bizRole = (DynamicObject)this.getModel().getValue("bizrole");
                    Long bizRoleId = bizRole.getLong("id");
                    
                    String langStr = RequestContext.get().getLang().name();
                    // 变更前数据
                    enumBusiType = EnumPermBusiType.BUSI_ROLE_ASSIGNUSER;
                    busiFrom = ConstantsHelper.getBusiRoleAssignuserBusifrom();
                    preData = PermBusiRoleLogHelper.busiRoleAssignUserImage(bizRoleId, langStr, false, null);
                }
                
                this.saveInfo();
                // saveInfo left saveDone false after a robot prompt, an invalid period or an
                // exception. In that case no log is written and the dirty flag stays set.
                if (!saveDone) {
                    break;
                }
                if (PermCommonUtil.isEnablePermLog()) {
                    DynamicObject bizRole = (DynamicObject)this.getModel().getValue("bizrole");
                    Long bizRoleId = bizRole.getLong("id");
                    String bizRoleName = bizRole.getString("name");
                    String bizRoleNumber = bizRole.getString("number");
                    
                    String langStr = RequestContext.get().getLang().name();
                    // The after image is built with preData passed in, so the log helper can
                    // relate the two states.
                    String afterData = PermBusiRoleLogHelper.busiRoleAssignUserImage(bizRoleId, langStr, true, preData);
                    String opbtn = kd.bos.permission.cache.helper.ConstantsHelper.getSave();
                    busiRoleAssignUser2PermLog(itemKey, opbtn, bizRoleId, bizRoleNumber, bizRoleName, preData, afterData, busiFrom, enumBusiType);
                }
                
                // A successful save clears the dirty flag, so the previous, next and close actions
                // no longer prompt.
                this.getModel().setDataChanged(false);
                break;
            }
            case PREVIOUS: {
                // ifDataChanged either asks for confirmation and navigates later in
                // confirmCallBack, or navigates immediately when nothing changed.
                this.ifDataChanged(CALLBCKID_PREVIOUS);
                break;
            }
            case NEXT: {
                this.ifDataChanged(CALLBCKID_NEXT);
                break;
            }
        }
    }
    
    /**
     * 保存到审计日志
     * 
     */
    private void busiRoleAssignUser2PermLog(String op, String opbtn, Long opItemId, String opItemNumber,
            String opItemName, String preData, String afterData, String busiFrom, EnumPermBusiType enumBusiType) {
        try {
            // The cloud id comes from the app metadata of the form's app id. The product id is
            // looked up again from the form number.
            String appId = this.getView().getFormShowParameter().getAppId();            
            String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId(); // 云id
            String formNum = this.getModel().getDataEntityType().getName();// 表单标识
            Map<String, Object> map = new HashMap<>();
            map.put("number", PermLogUtil.getPermLogFnumber());
            map.put("busi_from", busiFrom); // 业务类型
            map.put("busi_type", enumBusiType.getBusiType()); // 业务子类型
            map.put("cloud_id", cloudId); // 云 id
            map.put("app_id", BizAppServiceHelp.getAppIdByFormNum(formNum)); // 产品id
            map.put("form_identity", formNum); // 功能id
            map.put("op", op); // 业务操作id
            map.put("opbtn", opbtn); // 操作菜单名称
            map.put("interface_method", "kd.bos.permission.formplugin.BizRoleAssignUserPlugin.busiRoleAssignUser2PermLog");
            map.put("op_item_id", opItemId); // 操作对象id
            map.put("op_item_number", opItemNumber); // 操作对象编码
            map.put("op_item_name", opItemName); // 操作对象名称
            map.put("pre_data", preData);
            map.put("after_data", afterData);
            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);
            // One audit record is written per save, holding the pre_data and after_data images.
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            // Logging errors are only recorded. The data is already committed, so a log failure
            // does not surface as a failed save.
            logger.error("BizRoleAssignUserPlugin.busiRoleAssignUser2PermLog error, opItemNumber:{}", opItemNumber, e);
        }
    }
    
    /**
     * 下一张业务角色
     */
    private void doNext() {
        IFormView fv = this.getView();
        
        // 调用父视图列表的 GridState 独享获取列表(父视图)当前页码
        BillList billList = fv.getParentView().getControl("billlistap");
        AbstractGrid.GridState state = billList.getEntryState();
        int currentPageIndex = state.getCurrentPageIndex();
        
        // 先得到列表视图当前列表中的所有数据,集合元素为选中的行主键
        ListSelectedRowCollection listAllRow = billList.getCurrentListAllRowCollection();
        // Holds the primary keys of all rows on the list's current page. They are compared as
        // strings against the current role id.
        Object[] pkValues = listAllRow.toArray();
        
        List<String> pkList = new ArrayList<String>();// 定义一个集合存放返回所有的主键
        if (pkValues != null && pkValues.length > 0) {
            for (int i = 0; i < pkValues.length; i++)
                pkList.add(pkValues[i].toString());
        }
        
        DynamicObject curBizRole = (DynamicObject)this.getModel().getValue("bizrole");
        Object currPkValue = curBizRole.get("id");
        String strCurrPkValue = currPkValue.toString();
        if (StringUtils.isNotEmpty(strCurrPkValue) && pkList != null && pkList.size() > 0) {
            // At the last position, a message shows the page number (for example "page 2") and
            // nothing opens. If the role is not on the page, indexOf gives -1 and the row at
            // position 0 is opened.
            int index = pkList.indexOf(strCurrPkValue);
            if (index == pkList.size() - 1) {
                
                    // 当前表单已经是当前页面最后一张
                    String nextPk1 = String.format(ResManager.loadKDString("当前表单已是第%s页末张",
                        "BizRoleAssignUserPlugin_1", SYSTEM_TYPE, new Object[0]), currentPageIndex);
                
                fv.showMessage(nextPk1);
                return;
            }
            
            // Takes the key right after the current role and opens it through showForm.
            Object nextPk = pkList.get(index + 1);
            String strNextPk = nextPk.toString();
            if (StringUtils.isNotEmpty(strNextPk)) {
                showForm(strNextPk);
            }
        }
    }
    
    /**
     * 上一张业务角色
     */
    private void doPrevious() {
        IFormView fv = this.getView();
        // 调用父视图列表的 GridState 独享获取列表(父视图)当前页码
        BillList billList = fv.getParentView().getControl("billlistap");
        AbstractGrid.GridState state = billList.getEntryState();
        int currentPageIndex = state.getCurrentPageIndex();
        
        // 先得到列表当前列表视图中的所有数据,集合元素为选中的行主键
        ListSelectedRowCollection listAllRow = billList.getCurrentListAllRowCollection();
        
        Object[] pkValues = listAllRow.toArray();
        List<String> pkList = new ArrayList<String>();
        if (pkValues != null && pkValues.length > 0) {
            for (int i = 0; i < pkValues.length; i++)
                pkList.add(pkValues[i].toString());
        }
        
        DynamicObject curBizRole = (DynamicObject)this.getModel().getValue("bizrole");
        Object currPkValue = curBizRole.get("id");
        String strCurrPkValue = currPkValue.toString();
        if (StringUtils.isNotEmpty(strCurrPkValue) && pkList != null && pkList.size() > 0) {
            int index = pkList.indexOf(strCurrPkValue);
            // Covers both the first row and a role missing from the page (index -1). In either
            // case only the first-of-page message is shown.
            if (index <= 0) {
                
                    // 当前表单已是是当前页面第一张
                    String previousPk1 = String.format(ResManager.loadKDString("当前表单已是第%s页首张",
                        "BizRoleAssignUserPlugin_2", SYSTEM_TYPE, new Object[0]), currentPageIndex);
                
                fv.showMessage(previousPk1);
                return;
            }
            // Takes the key right before the current role. For example, keys [11, 12, 13] with
            // current 12 open 11.
            Object previousPk = pkList.get(index - 1);
            String strPreviousPk = previousPk.toString();
            if (StringUtils.isNotEmpty(strPreviousPk)) {
                showForm(strPreviousPk);
            }
        }
    }
    
    /**
     * 上一张，下一张 切换显示的页面
     */
    public void showForm(String bizRoleId) {
        FormShowParameter param = getView().getFormShowParameter();
        String pageId = getView().getPageId();
        // The page id's first dash-separated segment is the role id. For example, "1001-abc"
        // becomes "1002-abc" for role 1002.
        String[] pageIdSplit = pageId.split("-");
        //业务角色id
        String oldBizRoleId = pageIdSplit[0];
        //把第一个元素更换为新的对象
        pageIdSplit[0] = bizRoleId;
        String newPageId = String.join("-", pageIdSplit);
        
        // If a page with that id is already open, its tab in the grandparent's _submaintab_ is
        // activated and no new form is shown.
        IFormView newFv = getView().getView(newPageId);
        if (newFv != null) {
            Tab tab = (Tab)getView().getParentView().getParentView().getControl("_submaintab_");
            if (tab != null) {
                tab.activeTab(newPageId);
                this.getView().sendFormAction(this.getView().getParentView().getParentView());
            }
        } else {
            // Otherwise the current show parameter is reused to open the new role inside this
            // form, with the new id and page id.
            param.getOpenStyle().setShowType(ShowType.InCurrentForm);
            param.setCustomParam("id", Long.valueOf(bizRoleId));
            param.setPageId(newPageId);
            
            StringBuilder sbErrorInfo = new StringBuilder();
            // The old role's lock is released only when this view was in edit status, which is the
            // only case where it held the lock.
            if (getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                MutexHelper.release(PERM_BIZROLE_ENTITY, OPERKEY_DONOTHING_BIZROLEASSIGNUSER, oldBizRoleId);
            }
            
            // Taking the new role's lock decides the status: edit when acquired, view when another
            // holder already has it.
            if (MutexHelper.require(PERM_BIZROLE_ENTITY, bizRoleId, OPERKEY_DONOTHING_BIZROLEASSIGNUSER, sbErrorInfo)) {
                // 打开下一张时，设为编辑状态
                getView().setStatus(OperationStatus.EDIT);
            } else {
                // 打开下一张时，设为浏览
                getView().setStatus(OperationStatus.VIEW);
            }

            this.getView().showForm(param);
        }
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        
        DynamicObjectCollection doc = null;
        // Only the first entry of the change set is examined.
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String name = e.getProperty().getName();
        // A multi-select basedata value arrives as a DynamicObjectCollection. An empty collection,
        // such as the null set by the adduser button, is ignored.
        if (newValue instanceof DynamicObjectCollection) {
            doc = (DynamicObjectCollection)newValue;
            if (null == doc || doc.size() == 0) {
                return;
            }
            // 获得动态集合的变更属性
            if (USERF7.equals(name)) {
                List<Object[]> userList = new ArrayList<Object[]>(10);
                for (int i = 0; i < doc.size(); i++) {
                    DynamicObject user = doc.get(i);
                    // fbasedataid_id holds the selected user's id inside the multi-basedata row.
                    long userId = user.getLong("fbasedataid_id");
                    userList.add(new Object[] {userId});
                }

                // Appends the picked users as new grid rows with no times, records their ids as
                // changed, and marks the model dirty explicitly.
                fillUserList(userList);
                setAddUserList( userList.stream().map(x -> Long.parseLong(String.valueOf(x[0])))
                        .collect(Collectors.toSet()));
                this.getModel().setDataChanged(true);
            }
        } else {
            // Editing a row's start or end time records that row's user id as changed, so the
            // change-user key also covers period edits.
            if (STARTTIME.equals(name) || ENDTIME.equals(name)) {
                DynamicObject user = (DynamicObject)getModel().getValue("user", rowIndex);
                Set<Long> idSet = new HashSet<Long>(1);
                idSet.add(user.getLong("id"));
                setAddUserList(idSet);
            }
        }
    }
    
    /**
     * 填充用户列表
     */
    private void fillUserList(List<Object[]> userList) {
        // A null or empty list adds nothing.
        if (CollectionUtils.isEmpty(userList)) {
            return;
        }

        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        
        // The batch creation runs between beginInit and endInit, and updateView then refreshes the
        // grid.
        this.getModel().beginInit();
        TableValueSetter vs = new TableValueSetter("user", STARTTIME, ENDTIME);
        for (Object[] objects : userList) {
            // A row gets its two dates only when it carries them and validity is enabled. For
            // example, {1001} becomes (1001, null, null).
            if (objects.length > 1 && enableValidateTime) {
                vs.addRow(new Object[] {objects[0], objects[1], objects[2]});
            } else {
                vs.addRow(new Object[] {objects[0], null, null});
            }
        }
        
        ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow(USER_ENTRY, vs);
        this.getModel().endInit();
        this.getView().updateView(USER_ENTRY);
    }

    /**
     * 记录 已删除的用户
     * 
     */
    private void setDelUserList(Set<Long> userIds) {

        if (CollectionUtils.isEmpty(userIds)) {
            return;
        }

        // The cache value is a comma-joined id list. Merging through a Set drops duplicates: "5,7"
        // plus {7,9} gives the set {5,7,9}, written back comma-joined.
        String changeUsers = this.getPageCache().get(BUSIROLE_PAGE_KEY_CHANGE_USERS);
        if (StringUtils.isEmpty(changeUsers)) {
            String userIdsStr = userIds.stream().map(String::valueOf).collect(Collectors.joining(","));
            this.getPageCache().put(BUSIROLE_PAGE_KEY_CHANGE_USERS, userIdsStr);
        } else {
            Set<Long> changeUserIdSet = Arrays.asList(changeUsers.split(",")).stream()
                    .map(s -> Long.parseLong(s.trim())).collect(Collectors.toSet());
            changeUserIdSet.addAll(userIds);

            String userIdsStr = changeUserIdSet.stream().map(String::valueOf).collect(Collectors.joining(","));
            this.getPageCache().put(BUSIROLE_PAGE_KEY_CHANGE_USERS, userIdsStr);
        }
    }

    /**
     * 记录 新增的用户
     * 
     */
    private void setAddUserList(Set<Long> userIds) {

        if (CollectionUtils.isEmpty(userIds)) {
            return;
        }

        // Uses the same key and merge as setDelUserList, so the key ends up holding the union of
        // added, deleted and period-edited user ids.
        String changeUsers = this.getPageCache().get(BUSIROLE_PAGE_KEY_CHANGE_USERS);
        if (StringUtils.isEmpty(changeUsers)) {
            String userIdsStr = userIds.stream().map(String::valueOf).collect(Collectors.joining(","));
            this.getPageCache().put(BUSIROLE_PAGE_KEY_CHANGE_USERS, userIdsStr);
        } else {
            Set<Long> changeUserIdSet = Arrays.asList(changeUsers.split(",")).stream()
                    .map(s -> Long.parseLong(s.trim())).collect(Collectors.toSet());
            changeUserIdSet.addAll(userIds);

            String userIdsStr = changeUserIdSet.stream().map(String::valueOf).collect(Collectors.joining(","));
            this.getPageCache().put(BUSIROLE_PAGE_KEY_CHANGE_USERS, userIdsStr);
        }

    }

    private List<Long> getChangeUserIdList() {
        // Parses the comma-joined key back into distinct ids. A missing or empty value gives an
        // empty list.
        String changeUserIdSet = this.getPageCache().get(BUSIROLE_PAGE_KEY_CHANGE_USERS);
        if (StringUtils.isEmpty(changeUserIdSet)) {
            return new ArrayList<>(1);
        }
        Set<Long> changeUserSet = Arrays.asList(changeUserIdSet.split(",")).stream().map(s -> Long.parseLong(s.trim()))
                .collect(Collectors.toSet());

        return new ArrayList<>(changeUserSet);
    }

    /**
     * 保存<br>
     * 计算需要被删除的记录，
     */
    private void saveInfo() {
        // Reset first, so every early return below leaves the flag false for itemClick.
        saveDone = false;
     // 直接提交空白表用户，将清空此业务角色已经授权的所有用户
        try {
            DynamicObject bizRole = (DynamicObject) this.getModel().getValue("bizrole");
            Long bizRoleId = bizRole.getLong("id");
            
            boolean enableValidateTime =  PermCommonUtil.isEnableValidateTime();
            
            // Robot ids are checked per row, because robot users must not be assigned to a
            // business role.
            List<Long> allRobotIds= PermCommonUtil.getRobotIds();
            
            DynamicObjectCollection userEntry = this.getModel().getEntryEntity("user_entry");
            int userSize = userEntry.size();
            List<Long> userListForLic = new ArrayList<Long>(userSize);
            List<BizRoleUser> afterList = new ArrayList<BizRoleUser>(userSize);
            BizRoleUser bru = null;
            Date startTime = null;
            Date endTime = null;
            for (int i = 0; i < userSize; i++) {
                DynamicObject userInfo = userEntry.get(i);
                DynamicObject user = (DynamicObject)userInfo.get("user");
                // Rows without a user are skipped, so they are neither saved nor deleted.
                if (null == user) {
                    continue;
                }
                // 获取用户
                long userId = user.getLong("id");
                // The first robot found stops the save with an OK/Cancel prompt under callBackId
                // robotUser. Nothing has been written at that point.
                if(allRobotIds.contains(userId)) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("robotUser", this);
                    this.getView().showConfirm(ResManager.loadKDString("“机器人用户”不可通过“业务角色”进行授权，是否删除？", "RoleAssignUserPlugin_49", SYSTEM_TYPE, new Object[0]),
                            MessageBoxOptions.OKCancel, confirmCallBacks);
                    return;
                }
                
                if (enableValidateTime) {
                    // 获取开始时间
                    startTime = (Date)userInfo.get("starttime");
                    endTime = (Date)userInfo.get("endtime");
                    // A start later than the end aborts the whole save with an error. A period
                    // with either bound missing is accepted.
                    if ((null != startTime)  && (null != endTime) && startTime.after(endTime)) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("存在不合法的权限分配有效期。", "BizRoleAssignUserPlugin_13",
                                        SYSTEM_TYPE, new Object[0]));
                        return;
                    }
                }
                // New rows start without a fid. A row equal to a snapshot entry gets that entry's
                // fid in the step below.
                bru = new BizRoleUser(null, bizRoleId, userId, startTime, endTime);
                afterList.add(bru);
                
                // Only enabled users are passed on to the license grouping in busiAfterSave, while
                // disabled users are still saved.
                if (user.getBoolean("enable")) {
                    userListForLic.add(Long.valueOf(user.getLong("id")));
                }
            }
            
            // 取原始数据
            String preListStr = this.getPageCache().getBigObject(PRE_LIST);
            // With no snapshot, every grid row counts as new and nothing is deleted.
            List<BizRoleUser> preList =
                StringUtils.isEmpty(preListStr) ? new ArrayList<BizRoleUser>(1)
                    : SerializationUtils.<BizRoleUser>fromJsonStringToList(preListStr, BizRoleUser.class);
            // The entry's rows kept from the snapshot keep their row ids, by which a later save of this page deletes them.
            afterList.forEach(a -> preList.stream().filter(a::equals).findFirst().ifPresent(p -> a.setFid(p.getFid())));

            // delList holds snapshot rows with no equal row left in the grid, and addList holds
            // grid rows with no equal snapshot row. A changed period therefore gives one delete
            // and one insert.
            List<BizRoleUser> delList = ListUtil.removeAll(preList, afterList);
            List<BizRoleUser> addList = ListUtil.removeAll(afterList, preList);

            // 持久化到DB
            save2DB(delList, addList); 
            // 后续业务处理
            busiAfterSave(bizRoleId, userListForLic, delList, addList, afterList);
            // Set only after both the database write and the follow-up processing have finished.
            saveDone = true;
        } catch (Exception e) {
            // Any failure, including the KDBizException rethrown by save2DB, is logged and shown
            // as a "save failed" tip with the exception message.
            logger.error("BizRoleAssignUserPlugin.saveInfo error",e);
            showFailTips(e);
        }
    }

    /**
     * @param: bizRoleId
     * @param: userListForLic
     * @param: delList
     * @param: addList
     * @param: afterList
     * @return: void
     * 后续业务处理
     */
    private void busiAfterSave(Long bizRoleId, List<Long> userListForLic, List<BizRoleUser> delList,
                               List<BizRoleUser> addList, List<BizRoleUser> afterList) {
        // 增量缓存
        delList.addAll(addList);
        // addList is appended to delList in place, so the caller's delList changes. For example,
        // removing user 5 and adding user 9 gives changed users {5, 9}.
        Set<Long> changedUserIdSet = delList
                .stream()
                .map(BizRoleUser::getFuserid)
                .collect(Collectors.toSet());

        //清除动态表单缓存
        if (PermCommonUtil.isEnableAuthorityChangeNotice() && !CollectionUtils.isEmpty(changedUserIdSet)) {
            try {
                List<Long> userIds = new ArrayList<>(changedUserIdSet);
                FormConfigFactory.cancelShowFormRights(userIds);

                //根据业务角色id获取业务角色的常规角色
                String langStr = RequestContext.get().getLang().toString();
                List<LogCommonRole> commonRoleList = PermBusiRoleLogHelper.getCommonRoleList(bizRoleId, langStr);
                if (!CollectionUtils.isEmpty(commonRoleList)) {
                    //查找关联数据权限方案
                    Set<String> newDRAppEntityAllSet = new HashSet<>(1);
                    // Only common roles whose enable value is "1" contribute data-rule entries.
                    List<LogCommonRole> collect = commonRoleList.stream().filter(commonRole -> "1".equals(commonRole.getEnable())).collect(Collectors.toList());
                    for (LogCommonRole logCommonRole : collect) { //启用的角色
                        LogNewDataRuleWrapper newDataRule = PermRoleLogHelper.getNewDataRule(logCommonRole.getRoleId(), langStr);
                        Set<String> newDRAppEntitySet = newDataRule.getNewDRAppEntitySet();
                        newDRAppEntityAllSet.addAll(newDRAppEntitySet);
                    }
                    if (!CollectionUtils.isEmpty(newDRAppEntityAllSet)) {
                        List<Map<String, String>> newDRAppEntityList = newDRAppEntityAllSet.stream().map(x -> {
                            // Each entry is split at its first "|" into a one-entry map from the
                            // part before to the rest. For example, "a|b|c" gives a → "b|c".
                            String[] split = x.split("\\|", 2);
                            Map<String, String> entryMap = new HashMap<>(2);
                            entryMap.put(split[0], split[1]);
                            return entryMap;
                        }).collect(Collectors.toList());

                        FormConfigFactory.cancelShowFormDataRights(userIds, newDRAppEntityList);
                    }
                }
            } catch (Exception e) {
                // Cache clearing errors are only logged, so the save still reports success.
                logger.error("[clearDynamicCache]清除领域缓存异常", e);
            }
        }

        // The saved rows become the new baseline, so the next save on this page compares against
        // them.
        getPageCache().putBigObject(PRE_LIST, SerializationUtils.toJsonString(afterList));
        // 获取产品编码和业务对象编码
        Map<String, List<String>> appEntity = PermCommonUtil.getAppEntityByBizRole(bizRoleId);
        // Users are added to license groups only when the role maps to some app/entity pairs and
        // at least one enabled user is assigned.
        if (!CollectionUtils.isEmpty(appEntity) && !CollectionUtils.isEmpty(userListForLic)) {
            // 将用户加入产品和业务对象对应的许可分组
            LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(userListForLic, appEntity);
        }

        // 清除缓存
        PermissionServiceHelper.clearAllCache();
        // 展示保存成功信息
        showSuccessTips();
    }
    
    /**
     * 展示保存成功信息
     */
    private void showSuccessTips() {
        this.getView().showSuccessNotification(
            ResManager.loadKDString("保存成功。", "BizRoleAssignUserPlugin_3", SYSTEM_TYPE, new Object[0]),
            Integer.valueOf(3000));
    }
    
    /**
     * 展示保存异常信息
     */
    private void showFailTips(Exception e) {
        // The exception message is appended directly after the localized "save failed" text.
        this.getView().showErrorNotification(
            ResManager.loadKDString("保存失败。", "BizRoleAssignUserPlugin_7", SYSTEM_TYPE, new Object[0])
                + e.getMessage());
    }
    
    /**
     * 
     * <pre>
     * 根据原始的ID，和修改后的ID，计算需要新增，删除的数据明细
     * 无需考虑逻辑删除，只将DB操作分成两类：
     * 1. addRows，需要新增的记录，ID值时生成新的
     * 2. delRows，需要删除记录，已有ID
     * 持久化保存
     * </pre>
     * 
     * @param delList
     * @param addList
     * @Description 持久化
     */
    private void save2DB(List<BizRoleUser> delList, List<BizRoleUser> addList) {
        // All deletes and inserts share one transaction handle, which try-with-resources closes.
        try (TXHandle txHandle = TX.required()) {
            try {
                // Deleted rows are identified by the fid carried from the snapshot.
                Set<Long> delFidLongSet = delList.stream().map(BizRoleUser::getFid).collect(Collectors.toSet());
            
                // 调用sql组件删除
                if (!CollectionUtils.isEmpty(delFidLongSet)) {
                    // The fids are deleted in chunks of PermHelperConst.SQL_IN_QUERY_NUM ids per
                    // IN list.
                    SqlUtil.syncDelLong(new ArrayList<>(delFidLongSet),
                        "delete from t_perm_userbizrole", "fid", PermHelperConst.SQL_IN_QUERY_NUM, DBRoute.base);
                }
                
                // 新增
                if (!CollectionUtils.isEmpty(addList)) {
                    int size = addList.size();
                    // One call allocates all new fids. Each is also set on its BizRoleUser object.
                    long[] newFids = DB.genLongIds("t_perm_userbizrole", size);
                    List<Object[]> paramList = new ArrayList<Object[]>(size);
                    for (int i = 0; i < size; i++) {
                        BizRoleUser bur = addList.get(i);
                        bur.setFid(newFids[i]);
                        // The parameter order must match the insert's column order: fid, user,
                        // role, start, end.
                        paramList.add(new Object[] {newFids[i],bur.getFuserid(),bur.getFbizroleid(),
                                bur.getFstarttime(),bur.getFendtime()});
                    }
                    String sql = "insert into t_perm_userbizrole (fid, fuserid, fbizroleid, fstarttime, fendtime) values(?, ?, ?, ?, ?)";
                    
                    // 每批最多约999条
                    int m = (size / 999) + 1;

                    List<List<Object[]>> mainListAvg = ListUtil.averageAssign(paramList, m);
                    
                    for (int i = 0; i < mainListAvg.size(); i++) {
                        final int finalI = i;
                        DB.executeBatch(DBRoute.basedata, sql, (mainListAvg.get(finalI)));
                    }
                }
            } catch (Exception e) {
                // On any error the transaction is marked for rollback, and the error is rethrown
                // as a KDBizException so saveInfo reports the failure.
                txHandle.markRollback();
                logger.error("BizRoleAssignUserPlugin.save2DB error",e);
                throw new KDBizException(new ErrorCode("0", e.getMessage()));
            }
        }
    }
    
    /**
     * 判断单据是否改变,如果改变了，弹出框提示，点否则不修改，点是则修改
     * 
     * @Description
     * @param callBackId
     * @return
     */
    public boolean ifDataChanged(String callBackId) {
        String info = "";
        // Picks the prompt text by callback id. An unknown id leaves the text empty.
        if (callBackId.equals(CALLBCKID_PREVIOUS)) {
            info = ResManager.loadKDString("数据已经改变，是否继续查看上一个角色？", "BizRoleAssignUserPlugin_8", SYSTEM_TYPE, new Object[0]);
        } else if (callBackId.equals(CALLBCKID_NEXT)) {
            info = ResManager.loadKDString("数据已经改变，是否继续查看下一个角色？", "BizRoleAssignUserPlugin_9", SYSTEM_TYPE, new Object[0]);
        } else if (callBackId.equals(CALLBCKID_CLOSE)) {
            info = ResManager.loadKDString("数据已经改变，是否继续退出？", "BizRoleAssignUserPlugin_10", SYSTEM_TYPE, new Object[0]);
        } else if (callBackId.equals(CALLBCKID_BIZROLENUM)) {
            info = ResManager.loadKDString("数据已经改变，是否继续切换角色？", "BizRoleAssignUserPlugin_11", SYSTEM_TYPE, new Object[0]);
        }
        
        // 数据是否已经改变了
        boolean ifDataChanged = this.getModel().getDataChanged();
        // When the model is dirty, the prompt is shown and true is returned. The actual action
        // then happens in confirmCallBack if the user answers Yes.
        if (ifDataChanged) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(callBackId, this);
            this.getView().showConfirm(info, MessageBoxOptions.YesNo, confirmCallBacks);
            return true;
        }
        
        // When nothing changed, previous and next navigate at once. Close and role-switch ids do
        // nothing further here.
        if (callBackId.equals(CALLBCKID_PREVIOUS)) {
            doPrevious();
        } else if (callBackId.equals(CALLBCKID_NEXT)) {
            doNext();
        }
        return false;
    }
    
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // A true result means a prompt is pending, so the close is cancelled. confirmCallBack
        // releases the lock and closes if the user answers Yes.
        if (this.ifDataChanged(CALLBCKID_CLOSE)) {
            e.setCancel(true);
            return;
        }
        releaseOnClose();
    }

    /**
     * Releases the role lock and lowers the list view's child page count when the form closes.
     */
    private void releaseOnClose() {
        // Takes the role id from the page id's first segment, the same layout showForm builds.
        String bizroleId = getView().getPageId().split("-")[0];

        // Only a view in edit status holds the role lock, so only then is it released.
        if (getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
            MutexHelper.release(PERM_BIZROLE_ENTITY, OPERKEY_DONOTHING_BIZROLEASSIGNUSER, bizroleId);
        }
        
        if (getView().getParentView() == null) {
            return;
        }
        IFormView view = getView().getParentView().getParentView();
        // 取不到上上级视图或其为根页面时，改用父视图
        if (view == null || view.getPageId().contains("baseroot")) {
            view = getView().getParentView();
        }
        
        // A missing counter is left alone. Otherwise it is decremented, for example "3" to "2".
        String childPageCount = view.getPageCache().get("bizrole_childPageCount");
        if (childPageCount == null) {
            return;
        }
        int count = Integer.parseInt(childPageCount) - 1;
        view.getPageCache().put("bizrole_childPageCount", String.valueOf(count));
    }
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        if (callBackId.equals(CALLBCKID_CLOSE)) {
            // Yes releases the lock and closes the client form, because beforeClosed cancelled the
            // original close.
            if (evt.getResult() == MessageBoxResult.Yes) {
                releaseOnClose();
                PermFormCommonUtil.closeClientForm(this.getView());
            }
        } else if (callBackId.equals(CALLBCKID_PREVIOUS)) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                doPrevious();
            }
        } else if (callBackId.equals(CALLBCKID_NEXT)) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                doNext();
            }
        }else if(callBackId.equals("robotUser")) {
            // The robot prompt from saveInfo removes the robot rows when the result is Yes.
            // Nothing is saved until the user saves again.
            if(evt.getResult() == MessageBoxResult.Yes) {
                delRobotUser();
            }
        }
    }
    
    private void delRobotUser(){
        List<Long> allRobotIds= PermCommonUtil.getRobotIds();
        DynamicObjectCollection userEntry = this.getModel().getEntryEntity("user_entry");
        int size =userEntry.size();
        ArrayList<Integer> robotRow = new ArrayList<Integer>();
        // Collects the indexes of all rows whose user is a robot. Rows without a user are skipped.
        for(int i =0 ; i< size; i++) {
            DynamicObject userInfo = userEntry.get(i);
            DynamicObject user = (DynamicObject)userInfo.get("user");
            if (null == user) {
                continue;
            }
            // 获取用户
            long userId = user.getLong("id");
            if(allRobotIds.contains(userId)) {
                robotRow.add(i);
            }
        }
        int delCount = robotRow.size();
        int delInt[] = new int[delCount];
        // Copies the collected indexes into an int array at the same positions, as deleteEntryRows
        // requires.
        for (int i=delCount-1;i>=0;i--) {
            delInt[i] = robotRow.get(i).intValue();
        }
        this.getModel().deleteEntryRows("user_entry",delInt);
        // After the delete, the user ids of the rows left in the grid are recorded under the
        // change-user key.
        Set<Long> delUserIdSet = userEntry.stream().map(x -> x.getLong("user_id")).collect(Collectors.toSet());
        setDelUserList(delUserIdSet);
        this.getView().showTipNotification(ResManager.loadKDString("已替您删除了机器人用户，请确认后保存。",
                "RoleAssignUserPlugin_47", SYSTEM_TYPE, new Object[0]));
    }


    /**
     * @param bizRoleId 业务角色id
     * @return
     * @Description 加载业务角色已分配的用户关系
     */
    private DynamicObject[] loadUserBizRoleInfo(Long bizRoleId) {
        // Loads the perm_userbizrole records of one role with only the user field selected.
        QFilter[] arrQf =
            new QFilter[] {new QFilter("bizrole", "=", bizRoleId)};
        StringBuilder sbSelectedField = new StringBuilder("user");
        String selectedField = sbSelectedField.toString();
        return BusinessDataServiceHelper.load(BIZOBJID, selectedField, arrQf);
    }
    
    /**
     * 计算 用户分配到订购业务角色的改变
     * 
     * @Description
     * @param bizRoled 业务角色ID
     * @param oldUserBizRoleData 原来的业务角色-用户关系
     * @return
     */
    private String calcDiff(Long bizRoled, DynamicObject[] oldUserBizRoleData) {
        // 获取新的业务角色-用户关系集合
        DynamicObject[] newUserBizRoleData = loadUserBizRoleInfo(bizRoled);
        
        int delUserCount = 0;
        int newUserCount = 0;
        String delUserInfo = "";
        String newUserInfo = "";
        Set<Long> delUserIds = new HashSet<>();
        Set<Long> newUserIds = new HashSet<>();
        // A user id counts as removed when it appears in the old data but not in the new. Null and
        // zero ids are ignored on both sides. For example, old {5,7} and new {7,9} give removed
        // {5}.
        for (DynamicObject oldObj : oldUserBizRoleData) {
            Long oldUserId = oldObj.getLong("user_id");
            if (oldUserId != null && !oldUserId.equals(Long.valueOf(0))) {
                boolean ifFound = false;
                // 遍历新数据，看其中有无该原有用户
                for (DynamicObject newObj : newUserBizRoleData) {
                    Long newUserId = newObj.getLong("user_id");
                    if (newUserId != null && !newUserId.equals(Long.valueOf(0))) {
                        if (oldUserId.equals(newUserId)) {
                            ifFound = true;
                            break;
                        }
                    }
                }
                if (!ifFound) {
                    delUserIds.add(oldUserId);
                }
            }
        }

        // 计算新数据相比原数据的新增
        for (DynamicObject newObj : newUserBizRoleData) {
            Long newUserId = newObj.getLong("user_id");
            if (newUserId != null && !newUserId.equals(Long.valueOf(0))) {
                boolean ifFound = false;
                // 遍历原数据，看其中有无该新用户
                for (DynamicObject oldObj : oldUserBizRoleData) {
                    Long oldUserId = oldObj.getLong("user_id");
                    if (oldUserId != null && !oldUserId.equals(Long.valueOf(0))) {
                        if (oldUserId.equals(newUserId)) {
                            ifFound = true;
                            break;
                        }
                    }
                }
                if (!ifFound) {
                    newUserIds.add(newUserId);
                }
            }
        }
        
        delUserCount = delUserIds.size();
        newUserCount = newUserIds.size();
        
        Map<Object, DynamicObject> delUserMap = null;
        if (delUserCount > 0) {
            delUserMap =
                BusinessDataServiceHelper.loadFromCache(delUserIds.toArray(new String[delUserCount]),
                    "perm_role");
        }
        
        Map<Object, DynamicObject> newUserMap = null;
        if (newUserCount > 0) {
            newUserMap =
                BusinessDataServiceHelper.loadFromCache(newUserIds.toArray(new String[newUserCount]),
                    "perm_role");
        }
        // getChangeInfo returns "" for a null map, so a count of zero yields empty brackets in the
        // message.
        delUserInfo = getChangeInfo(delUserMap);
        newUserInfo = getChangeInfo(newUserMap);
        
        // Fills the resource pattern with the removed count, the added count and the two
        // comma-joined number lists.
        return ResManager
                .loadResFormat(
                    ResManager
                        .loadKDString(
                            "删除业务角色：%s个；新增业务角色：%s个；删除业务角色：[%s]；新增业务角色：[%s]",
                            "BizRoleAssignUserPlugin_17",
                            SYSTEM_TYPE,
                            new Object[0]),
                    "UserAssignBizRolePlugin_",
                    SubSystemType.BASE,
                    new Object[] {
                        Integer.valueOf(delUserCount),
                        Integer.valueOf(newUserCount),
                        delUserInfo,
                        newUserInfo});
    } 
    
    /**
     * 构造改动描述（编码逗号拼接）
     * 
     * @Description
     * @param map
     * @return
     */
    private String getChangeInfo(Map<Object, DynamicObject> map) {
        // A null map, used when there are no changes, gives an empty string.
        if (map == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (DynamicObject obj : map.values()) {
            sb.append(obj.getString("number"));
            // A comma is added between numbers but not after the last one. For example, three
            // entries give "A,B,C".
            if (i < map.size() - 1) {
                sb.append(',');
            }
            i++;
        }
        return sb.toString();
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        String showFormSpecial =
                (String) e.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
        // With FormShowParam_ShowForSpecialUser set to "true", every check below is skipped and
        // the form opens.
        if ("true".equals(showFormSpecial)) {
            return;
        }

        String unableShowInfo = (String) e.getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
        // A non-empty formShowParm_show_unableInfo cancels the opening and shows that text as the
        // reason.
        if (StringUtils.isNotEmpty(unableShowInfo)) {
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
            return;
        }

        // 仅全功能用户或管理员可使用
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // Otherwise only a full-function (super) user or an administrator may open the form.
        // Anyone else gets a cancel with a message.
        if (!PermissionServiceHelper.isSuperUser(userId) && !PermissionServiceHelper.isAdminUser(userId.longValue())) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户不是全功能用户，也不是管理员，不能使用此功能",
                    "none_super_and_admin", SYSTEM_TYPE, new Object[0]));
            return;
        }
    }
}
