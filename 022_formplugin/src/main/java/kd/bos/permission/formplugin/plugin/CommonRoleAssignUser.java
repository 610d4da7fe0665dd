/*
 * Assigns a common role to a chosen set of users for each object of one dimension. The dimension
 * is organizations unless the "FormShowParam_dimension" show parameter names another entity.
 * initialize resolves the dimension type, the entity to list and its display name, and
 * afterCreateNewData uses them to configure the combo, the visible columns and the role id. Users
 * and organizations are picked through F7 fields whose changes propertyChanged copies into
 * entries; other dimension objects come from a list form whose result closedCallBack writes into
 * the same entry. save validates both entries, builds per-object maps and calls roleAssignOrgUser.
 * Changing the dimension combo while rows exist asks for confirmation, with the previous value
 * kept in the page cache so it can be restored.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Button;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 通用角色按维度对象分配用户
 */
public class CommonRoleAssignUser extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Button keys; click dispatches on these values.
     */
    private static final String BTN_ADDUSER = "button_adduser";
    private static final String BTN_ADD = "button_add";
    private static final String BTN_DEL = "button_del";
    private static final String BTN_SAVE = "button_save";

    private static final String COMMONROLEID = "commonroleid";
    private static final String USERF7 = "userf7";
    private static final String ORGF7 = "orgf7";
    private static final String USERENTRY = "userentry";
    private static final String ORGENTRY = "orgentry";
    private static final String USER = "user";
    private static final String DIM_OBJ_TYPE = "dim_obj_type";
    private static final String DIM_OBJ_NUMBER = "dim_obj_number";
    private static final String DIM_OBJ_NAME = "dim_obj_name";
    private static final String ORG = "org";
    private static final String ORGNAME = "orgname";
    private static final String INCLUDESUBORG = "includesuborg";
    private static final String DIM_TYPE = "dim_type";
    private static final String DIM_ORG = "bos_org";
    /**
     * Callback id shared by showConfirm in propertyChanged and the check in confirmCallBack; both
     * must use the same string.
     */
    private static final String CALLBACK_SWITCHDIMENSION = "switchDimension";

    // 权限分配维度
    private String dimType = null;
    // 当前控制类型的实体标识，用于打开选择维度对象的列表
    private String curCtrlTypeEntityNum = null;
    // 当前控制类型名称，用于界面显示
    private String curCtrlTypeName = null;

    /**
     * Organization entity number: the fallback dimension, and the value that switches the form
     * into org mode (org F7, org columns, include-sub-org flag).
     */
    private static final String BOS_ORG = "bos_org";
    private static final Log logger = LogFactory.getLog(CommonRoleAssignUser.class);
    /**
     * Resource project name passed to every ResManager lookup in this class.
     */
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    private void setDimType(String dimType) {
        this.dimType = dimType;
    }

    private void setCurCtrlTypeEntityNum(String entityNum) {
        this.curCtrlTypeEntityNum = entityNum;
    }

    private void setCurCtrlTypeName(String ctrlTypeName) {
        this.curCtrlTypeName = ctrlTypeName;
    }

    /**
     * 事件初始化
     */
    @Override
    public void initialize() {
        super.initialize();
        // 初始化获取权限分配维度
        initialPermDimType();
    }

    /**
     * 初始化需要指定用户的权限分配维度
     */
    private void initialPermDimType() {
        String permDimType =
                (String) getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
        if (permDimType != null) {
            setDimType(permDimType);
            setCurCtrlTypeEntityNum(permDimType);
            // Must run after setCurCtrlTypeEntityNum, because the final fallback in
            // getCtrlTypeName queries by curCtrlTypeEntityNum.
            setCurCtrlTypeName(getCtrlTypeName());
        } else {
            setDimType(BOS_ORG);
            setCurCtrlTypeEntityNum(BOS_ORG);
            setCurCtrlTypeName(
                    ResManager.loadKDString("组织", "CommonRoleAssignUser_0", SYSTEM_TYPE));
        }
    }

    /**
     * 构建新数据后
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 设置隔离维度可选的维度信息。
        setDimTypeEdit();
        setVisible();
        // 只有组织维度才可设置是否包含下级
        getView().setEnable(Boolean.valueOf(dimType.equals(BOS_ORG)), new String[] {INCLUDESUBORG});
        // 为角色id赋值
        String commonRoleId =
                (String) getView().getFormShowParameter().getCustomParam(COMMONROLEID);
        // The role id comes only from the show parameter; if it is missing, save stops with the
        // "role not found" error.
        getModel().setValue(COMMONROLEID, commonRoleId);
    }

    /**
     * 控制字段的显示和隐藏。
     */
    private void setVisible() {
        // Org mode hides the generic number/name columns, and any other dimension hides the org
        // columns, so the shared entry shows one pair of columns.
        if (dimType.equals(BOS_ORG)) {
            getView().setVisible(Boolean.FALSE, new String[] {DIM_OBJ_NUMBER, DIM_OBJ_NAME});
        } else {
            getView().setVisible(Boolean.FALSE, new String[] {ORG, ORGNAME});
        }
    }

    /**
     * 设置隔离维度可选的维度信息:空维度和当前权限分配维度。
     */
    private void setDimTypeEdit() {
        if (dimType == null) {
            initialPermDimType();
        }
        ComboEdit dimTypeComboEdit = (ComboEdit) getControl(DIM_TYPE);
        // The result must hold at least two entries, and index 1 is taken as the selectable
        // dimension. The combo then gets exactly two items, that dimension and "DIM_NULL" (empty).
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
        if (suitableDimType != null && suitableDimType.length >= 2) {
            List<ComboItem> comboItems = new ArrayList<>(2);
            if (suitableDimType[1].equals(BOS_ORG)) {
                comboItems.add(new ComboItem(
                        new LocaleString(
                                ResManager.loadKDString("组织", "CommonRoleAssignUser_0", SYSTEM_TYPE)),
                        BOS_ORG));
            } else {
                // For a non-org dimension, the combo caption comes from the entity metadata's
                // display name.
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(suitableDimType[1]);
                ComboItem comboItem = new ComboItem(entityType.getDisplayName(), suitableDimType[1]);
                comboItems.add(comboItem);
            }
            comboItems.add(new ComboItem(
                    new LocaleString(
                            ResManager.loadKDString("空", "CommonRoleAssignUser_2", SYSTEM_TYPE)),
                    "DIM_NULL"));
            dimTypeComboEdit.setComboItems(comboItems);
        } else {
            // When the lookup returns null or fewer than two entries, the combo is left unchanged;
            // the user sees a tip and the error is logged.
            getView().showTipNotification(
                    ResManager.loadKDString("隔离维度查询有误，请联系管理员！", "CommonRoleAssignUser_8", SYSTEM_TYPE));
            logger.error(dimType + "隔离维度查询有误");
        }
    }

    /**
     * 获取控制类型名
     */
    private String getCtrlTypeName() {
        // Tries three sources in order: the page cache, the show parameter, then the perm_ctrltype
        // record whose bizobjectid equals curCtrlTypeEntityNum. Any found value is stored in the
        // page cache, so later calls on the same page skip the query.
        String ctrlTypeName = null;
        // 先从缓存中获取
        IPageCache pageCache = getPageCache();
        ctrlTypeName = pageCache.get("FormShowParam_CtrlType_Name");
        if (StringUtils.isNotEmpty(ctrlTypeName)) {
            return ctrlTypeName;
        }
        // 从参数中获取
        ctrlTypeName =
                (String) getView().getFormShowParameter().getCustomParam("FormShowParam_CtrlType_Name");
        if (StringUtils.isNotEmpty(ctrlTypeName)) {
            pageCache.put("FormShowParam_CtrlType_Name", ctrlTypeName);
            return ctrlTypeName;
        }

        // 最后按实体标识查询控制类型
        DynamicObject curCtryTypeObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype",
                "name", new QFilter[] {new QFilter("bizobjectid", "=", curCtrlTypeEntityNum)});
        ctrlTypeName = curCtryTypeObj.getLocaleString("name").getLocaleValue();
        pageCache.put("FormShowParam_CtrlType_Name", ctrlTypeName);
        return ctrlTypeName;
    }

    /**
     * 注册监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {BTN_ADDUSER, BTN_ADD, BTN_SAVE});
        // 监听f7控件的选择前事件
        BasedataEdit orgF7 = (BasedataEdit) this.getControl(ORGF7);
        if (orgF7 != null) {
            orgF7.addBeforeF7SelectListener(this);
        }

        BasedataEdit userF7 = (BasedataEdit) this.getControl(USERF7);
        if (userF7 != null) {
            userF7.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 监听按钮事件。
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button button = (Button) evt.getSource();
        String clickKey = button.getKey();
        switch (clickKey) {
            case BTN_ADDUSER:
                // Current user-entry ids are preset into userF7 inside beginInit/endInit, so the
                // preset counts as initialization and not as a user change. The programmatic click
                // then opens the selector with those users preselected.
                Set<Long> userIdSet = PermFormCommonUtil.getAllLongIdSet(getModel(), USERENTRY, USER);
                getModel().beginInit();
                getModel().setValue(USERF7, userIdSet.toArray());
                getModel().endInit();
                BasedataEdit userF7 = (BasedataEdit) this.getControl(USERF7);
                if (userF7 != null) {
                    userF7.click();
                }
                break;
            case BTN_ADD:
                // Org mode reuses the org F7 the same way as users. Other dimensions open a
                // multi-select list of curCtrlTypeEntityNum with the existing ids preselected.
                if (dimType.equals(BOS_ORG)) {
                    Set<Long> orgIdSet = PermFormCommonUtil.getAllLongIdSet(getModel(), ORGENTRY, ORG);
                    getModel().beginInit();
                    getModel().setValue(ORGF7, orgIdSet.toArray());
                    getModel().endInit();
                    BasedataEdit orgF7 = (BasedataEdit) this.getControl(ORGF7);
                    if (orgF7 != null) {
                        orgF7.click();
                    }
                } else {
                    Set<Long> idSet =
                            PermFormCommonUtil.getAllLongIdSet(getModel(), ORGENTRY, DIM_OBJ_NUMBER);
                    ListShowParameter lsp = ShowFormHelper.createShowListForm(curCtrlTypeEntityNum, true);
                    lsp.setSelectedRows(idSet.toArray());
                    // The entity number doubles as the callback action id, which closedCallBack
                    // compares against to recognize this list.
                    lsp.setCloseCallBack(new CloseCallBack(this, curCtrlTypeEntityNum));
                    lsp.setCaption(curCtrlTypeName);
                    lsp.setHasRight(true);
                    getView().showForm(lsp);
                }
                break;
            case BTN_SAVE:
                save();
                break;
            default:
                break;
        }
    }

    /**
     * 关闭回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Only a return from the list opened in click, carrying a selected-row collection, is
        // handled; a cancelled or empty selection leaves the entry as it was.
        if (curCtrlTypeEntityNum.equals(actionId)
                && e.getReturnData() instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection col = (ListSelectedRowCollection) e.getReturnData();
            if (col == null || col.isEmpty()) {
                return;
            }
            Map<Long, String> dimObjIds = new HashMap<>(col.size());
            for (ListSelectedRow row : col) {
                Long dimObjId = null;
                Object primaryKeyValue = row.getPrimaryKeyValue();
                // Primary keys can arrive as Long or in another form; other forms are parsed from
                // their string, e.g. "1024" gives 1024L.
                if (primaryKeyValue instanceof Long) {
                    dimObjId = (Long) (row.getPrimaryKeyValue());
                } else {
                    dimObjId = Long.parseLong(primaryKeyValue.toString());
                }
                String name = row.getName();
                dimObjIds.put(dimObjId, name);
                // The entry is rebuilt from the map on every pass, so after the last row it holds
                // every selected object. Ids that repeat collapse into one row, and the later name
                // wins.
                fillDimObjEntry(dimObjIds);
            }
        }
    }

    private void fillDimObjEntry(Map<Long, String> dimObjIds) {
        // Existing rows are replaced, not appended to. Because the list was opened with those rows
        // preselected, the returned selection is the full new set. Row order follows HashMap
        // iteration, not selection order.
        getModel().deleteEntryData(ORGENTRY);
        getModel().batchCreateNewEntryRow(ORGENTRY, dimObjIds.size());
        int index = 0;

        for (Map.Entry<Long, String> entry : dimObjIds.entrySet()) {
            getModel().setValue(DIM_OBJ_TYPE, curCtrlTypeEntityNum, index);
            getModel().setValue(DIM_OBJ_NUMBER, entry.getKey(), index);
            getModel().setValue(DIM_OBJ_NAME, entry.getValue(), index);
            index++;
        }
    }

    /**
     * 保存。
     */
    private void save() {
        if (!validate()) {
            return;
        }
        String roleId = (String) getModel().getValue(COMMONROLEID);
        if (StringUtils.isEmpty(roleId)) {
            getView().showErrorNotification(
                    ResManager.loadKDString("角色找不到，请重试！", "CommonRoleAssignUser_9", SYSTEM_TYPE));
            logger.error("roleId为" + roleId);
            return;
        }
        // The same user set is assigned to every dimension object, and each map entry gets its own
        // list copy.
        Set<Long> userIdSet = PermFormCommonUtil.getAllLongIdSet(getModel(), USERENTRY, USER);
        int orgEntryCount = getModel().getEntryRowCount(ORGENTRY);
        Map<Long, Boolean> dimObjInfo = new HashMap<>(orgEntryCount);
        Map<Long, List<Long>> assignInfo = new HashMap<>(orgEntryCount);
        if (dimType.equals(BOS_ORG)) {
            for (int i = 0; i < orgEntryCount; i++) {
                // In org mode each row's org value is read as a DynamicObject whose primary key is
                // a Long, and the row's include-sub-org flag is kept per org.
                Long orgId = (Long) (((DynamicObject) getModel().getValue(ORG, i)).getPkValue());
                assignInfo.put(orgId, new ArrayList<>(userIdSet));
                Boolean inCludeSubOrg = (Boolean) getModel().getValue(INCLUDESUBORG, i);
                dimObjInfo.put(orgId, inCludeSubOrg);
            }
        } else {
            for (int i = 0; i < orgEntryCount; i++) {
                Long orgId = (Long) ((DynamicObject) getModel().getValue(DIM_OBJ_NUMBER, i)).getPkValue();
                assignInfo.put(orgId, new ArrayList<>(userIdSet));
                // Non-org dimension objects never include subordinates.
                dimObjInfo.put(orgId, Boolean.FALSE);// 默认不包含下级
            }
        }
        try {
            boolean result = PermissionServiceHelper.roleAssignOrgUser(roleId, dimType, assignInfo,
                    dimObjInfo, true, "2", null);
            // The form closes only when the service reports success; a false result shows "save
            // failed" and keeps the form open.
            if (result) {
                getView().close();
            } else {
                getView().showErrorNotification(
                        ResManager.loadKDString("保存失败！", "CommonRoleAssignUser_10", SYSTEM_TYPE));
            }
        } catch (Exception e) {
            // An exception is only logged; no notification is shown and the form stays open.
            logger.error("保存异常", e);
        }
    }

    /**
     * 检验赋权用户和维度信息是否为空
     */
    private boolean validate() {
        // The user entry is checked first, so with both entries empty only the "select users"
        // error appears.
        if (!(getModel().getEntryRowCount(USERENTRY) > 0)) {
            getView().showErrorNotification(
                    ResManager.loadKDString("请选择用户", "CommonRoleAssignUser_5", SYSTEM_TYPE));
            return false;
        }
        if (!(getModel().getEntryRowCount(ORGENTRY) > 0)) {
            getView().showErrorNotification(
                    ResManager.loadKDString("请添加维度信息", "CommonRoleAssignUser_6", SYSTEM_TYPE));
            return false;
        }
        return true;
    }

    /**
     * 确认框回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        if (CALLBACK_SWITCHDIMENSION.equals(callBackId)) {
            // On confirmation the dimension entry is cleared. Add, delete and the entry are
            // enabled unless the new dimension is "DIM_NULL".
            if (result.equals(MessageBoxResult.Yes)) {
                getModel().deleteEntryData(ORGENTRY);
                String dimtype = (String) getModel().getValue(DIM_TYPE);
                Boolean isEnable = !"DIM_NULL".equals(dimtype);
                getView().setEnable(isEnable, new String[] {BTN_ADD, BTN_DEL, ORGENTRY});
            } else {
                // 取消切换时还原原来的隔离维度
                String oldValue = getPageCache().get("oldValue");
                // On cancel the old value is written back inside beginInit/endInit, so the change
                // does not count as a user edit; updateView then refreshes the combo display.
                getModel().beginInit();
                getModel().setValue(DIM_TYPE, oldValue);
                getModel().endInit();
                getView().updateView(DIM_TYPE);
            }
        }
    }

    /**
     * 属性改变。
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only the first change set is read, so one row's change is handled per event.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyName) {
            case USERF7:
                if (newValue instanceof DynamicObjectCollection) {
                    fillEntry((DynamicObjectCollection) newValue, USERENTRY, USER);
                }
                break;
            case ORGF7:
                if (newValue instanceof DynamicObjectCollection) {
                    fillEntry((DynamicObjectCollection) newValue, ORGENTRY, ORG);
                }
                break;
            case DIM_TYPE:
                // With no rows, the new dimension applies at once. With rows, the old value is
                // stashed and the new one stays in the model until confirmCallBack either keeps it
                // or restores the old one.
                int rowCount = getModel().getEntryRowCount(ORGENTRY);
                if (rowCount > 0) {
                    String oldValue = (String) e.getChangeSet()[0].getOldValue();
                    getPageCache().put("oldValue", oldValue);
                    getView().showConfirm(
                            ResManager.loadKDString("切换隔离维度将清空已添加的数据", "CommonRoleAssignUser_7", SYSTEM_TYPE),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_SWITCHDIMENSION));
                } else {
                    Boolean isEnable = !"DIM_NULL".equals(newValue);
                    getView().setEnable(isEnable, new String[] {BTN_ADD, BTN_DEL, ORGENTRY});
                }
                break;
            default:
                break;
        }
    }

    /**
     * 将f7选择的数据填充到分录
     */
    private void fillEntry(DynamicObjectCollection newValue, String entryKey, String fieldKey) {
        // A null or empty selection returns before clearing, so emptying the F7 leaves the current
        // rows untouched.
        if (newValue == null || newValue.isEmpty()) {
            return;
        }
        getModel().deleteEntryData(entryKey);
        getModel().batchCreateNewEntryRow(entryKey, newValue.size());
        int index = 0;
        for (DynamicObject obj : newValue) {
            // Each element of a multi-select base-data value exposes the chosen record's id under
            // "fbasedataid_id"; that id is written to the row at the same index.
            Long baseDataId = obj.getLong("fbasedataid_id");
            getModel().setValue(fieldKey, baseDataId, index++);
        }
    }

    /**
     * 设置f7控件的选择过滤条件。
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Sets flags on the selector form before it opens: the user F7 gets one flag, and the org
        // F7 gets that flag plus two more.
        String propertyName = beforeF7SelectEvent.getProperty().getName();
        FormShowParameter fsp = beforeF7SelectEvent.getFormShowParameter();
        switch (propertyName) {
            case USERF7:
                fsp.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
                break;
            case ORGF7:
                fsp.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
                fsp.setCustomParam("isAddChargeOrgFilter", Boolean.TRUE);
                fsp.setCustomParam("showAdminOrgViewType", Boolean.TRUE);
                break;
            default:
                break;
        }
    }
}
