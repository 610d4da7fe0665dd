/*
 * Drives a form that assigns one role to pairs of a dimension object (an organization or another
 * isolation dimension) and a user, in one of two layouts chosen by initVariable. In one layout
 * dimension objects form the main list and users are its child entries; in the other the roles are
 * swapped. A row click copies the focused main row's children into a "_visiable" display grid, and
 * edits made there (dates, deletions) are written back to the hidden child entries. Saving
 * rebuilds the full assignment from the grids, diffs it against the snapshot cached under preList
 * when the data was loaded, and deletes and inserts t_perm_userrole rows in one transaction before
 * clearing caches. A mutex on the role is taken when switching roles and released on close or
 * switch.
 */
package kd.bos.permission.formplugin;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.OrgEdit;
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
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.OrgUserHelper;
import kd.bos.permission.cache.model.PermUserRole;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.formplugin.constant.form.AssignPermConst;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.enums.EnumPermBusiType;
import kd.bos.permission.log.helper.ConstantsHelper;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * 通用角色分配用户组织
 */
public class RoleAssignUserPlugin extends AbstractFormPlugin {

    /**
     * Class-wide logger; most save and log failures are written here before being rethrown or
     * swallowed.
     */
    private static final Log logger = LogFactory.getLog(RoleAssignUserPlugin.class);
    /**
     * Static pool shared by every instance of this form; wrapAddParamList submits one task per
     * chunk of new rows to it, so concurrent saves from different pages compete for the same
     * threads.
     */
    public static final ThreadPool pool = ThreadPools.newCachedThreadPool("Permission_RoleAssignUserPlugin_Pool", 16, 240);

    /**
     * Page-cache key holding the role id currently shown. afterCreateNewData, doPrevious and
     * doNext set it, and the navigation methods read it to find the current position in the parent
     * list.
     */
    public static final String PGCACHE_CURPKVALUE = "currPkValue";
    /**
     * Callback ids passed to ifDataChanged and matched again in confirmCallBack, so each confirm
     * dialog knows which action to resume on Yes.
     */
    public static final String CALLBCKID_PREVIOUS = "callBackId_doPrevious";
    public static final String CALLBCKID_NEXT = "callBackId_doNext";
    public static final String CALLBCKID_CLOSE = "callBackId_close";
    public static final String CALLBCKID_ROLENUM = "callbckid_rolenum";
    /**
     * Entry keys. ORGLIST and USERLIST hold the real data (parent entry plus child entry,
     * depending on layout); the two "_visiable" keys are display grids rebuilt from the focused
     * main row.
     */
    public static final String ORGLIST = "orglist";
    public static final String USERLIST = "userlist";
    public static final String USERLISTVISIABLE = "userlist_visiable";
    public static final String ORGLISTVISIABLE = "orglist_visiable";
    /**
     * Close-callback action ids for the dimension and user list pickers; closedCallBack dispatches
     * on them.
     */
    public static final String ACTION_DIMOBJ_HELP = "closeCallBack_dimObj_Help";
    public static final String ACTION_USEROBJ_HELP = "closeCallBack_userObj_Help";
    /**
     * Key of the role F7 field; its value is the role whose assignments are shown and saved.
     */
    public static final String ROLENUMBER = "role_number";

    /**
     * Custom show-parameter keys a caller can pass to choose the layout of an unknown form name;
     * initVariable compares the current form name against the left and right values.
     */
    public static final String FSP_ASSIGN_DIRECTION = "formShowParm_Assign_Direction";
    public static final String ASSIGN_DIRECTION_DIMOBJ_LEFT = "assign_direction_dimObj_left";
    public static final String ASSIGN_DIRECTION_DIMOBJ_RIGHT = "assign_direction_dimObj_right";
    public static final String FORMSHOWPARM_ROLEASSIGNFORMNAME = "formShowParm_RoleAssignFormName";
    /**
     * 角色分配用户组织-组织用户页面名称
     */
    public static final String FSP_ROLEASSIGNFORMNAME_LEFT = "formShowParm_RoleAssignFormName_left";
    /**
     * 角色分配用户组织-用户组织页面名称
     */
    public static final String FSP_ROLEASSIGNFORMNAME_RIGHT = "formShowParm_RoleAssignFormName_right";

    /**
     * Business object key kept for callers of this class.
     */
    public static final String BIZOBJID = "perm_userrole";
    /**
     * Operation key under which the perm_role mutex is required and released; the same key must be
     * used in showForm, beforeClosed and confirmCallBack or the lock would not be released.
     */
    private static final String OPERKEY_DONOTHING_ROLEASSIGNUSER = "donothing_roleassignuser";
    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    /**
     * Layout-dependent names filled by initVariable: which entry is the main list, which is the
     * child list, and which properties hold their ids. They are null until initialize runs.
     */
    protected String mainListName = null;
    protected String subListName = null;
    protected String mainSelPropName = null;
    protected String subSelPropName = null;
    protected String mainPropName = null;
    protected String subPropName = null;
    /**
     * Entity name of the current form; refreshed in several handlers because initVariable and the
     * row/fill methods compare it against fixed form names.
     */
    protected String curFormName = null;
    /**
     * Isolation dimension type (for example DIM_ORG) and the entity number behind it; both are
     * cached in the page cache by their getters so later requests do not repeat the lookup.
     */
    protected String curCtrlType = null;
    protected String curCtrlTypeEntNum = null;
    protected String ctrlTypeName = null;
    /**
     * Field keys of the dimension object in the child grid and in the display grid; both depend on
     * whether the dimension type is DIM_ORG.
     */
    protected String dimFieldKey = null;
    protected String dimVisibleFieldKey = null;
    /**
     * True when the dimension is the organization type; it decides whether rows carry the
     * include-sub-org flag or a dimension name.
     */
    protected boolean isOrgDimType = true;
    /**
     * True when dimension objects are the main list and users are their children; nearly every
     * handler branches on it.
     */
    protected boolean dimObjInLeft = true;
    /**
     * Page-cache big-object key of the JSON list of PermUserRole rows shown after loading or the
     * last save; it is the baseline that saves diff against.
     */
    private static final String PRE_LIST = "preList";

    /**
     * Steps run in order because each depends on the previous: initVariable sets the dimension
     * type, entity number and layout, setDimTypeEdit needs the entity number, and addListener
     * registers different row listeners by layout.
     */
    @Override
    public void initialize() {
        initVariable();
        setDimTypeEdit();
        addListener();
        setOrgEditFilter();
        // When validity-time checking is off, the start and end date columns of the display grid
        // are hidden; saves then leave dates null.
        if (!PermCommonUtil.isEnableValidateTime()) {
            getView().setVisible(Boolean.FALSE, new String[]{"starttime_visiable", "endtime_visiable"});
        }
    }

    /**
     * Resumes after a list picker closes. Only ListSelectedRowCollection results are handled, so a
     * picker closed without selection does nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Dimension picker: maps primary key to display name; the map also drops repeated keys
        // before showDimObjList adds rows.
        if (ACTION_DIMOBJ_HELP.equals(actionId)) {
            Object returnData = e.getReturnData();
            if (!(returnData instanceof ListSelectedRowCollection)) {
                return;
            }
            Map<Object, String> dimObjInfos = new HashMap<>();
            ListSelectedRowCollection lsrc = (ListSelectedRowCollection) returnData;
            for (ListSelectedRow listSelectedRow : lsrc) {
                Object pkValue = listSelectedRow.getPrimaryKeyValue();
                /**维度名称*/
                String dimObjName = listSelectedRow.getName();
                dimObjInfos.put(pkValue, dimObjName);
            }
            showDimObjList(dimObjInfos);
        } else if (ACTION_USEROBJ_HELP.equals(actionId)) {
            Object returnData = e.getReturnData();
            if (!(returnData instanceof ListSelectedRowCollection)) {
                return;
            }
            ListSelectedRowCollection lsrc = (ListSelectedRowCollection) returnData;
            int size = lsrc.size();
            Map<Object, String> userInfos = new HashMap<>(size);
            for (ListSelectedRow listSelectedRow : lsrc) {
                Object pkValue = listSelectedRow.getPrimaryKeyValue();
                userInfos.put(pkValue, "");
            }
            fillUserList(userInfos.keySet());
            // With several organizations selected the display grid cannot show one organization's
            // children, so it shows the picked users directly; with one selected, re-clicking the
            // focus row rebuilds the display from that organization's entries.
            if (dimObjInLeft) {
                EntryGrid orgList = (EntryGrid) this.getControl(ORGLIST);
                int focusRow = orgList.getEntryState().getFocusRow();
                int[] selectedRows = orgList.getEntryState().getSelectedRows();
                if (selectedRows.length > 1) {
                    showNewData(userInfos, curFormName);
                } else {
                    orgList.entryRowClick(focusRow);
                }
            }
        }
    }

    /**
     * 根据当前是否为单据机构组织模式隐藏flex
     */
    private void hideFlexByGalaxyMode(String... flexs) {
        // Hides the given panels only when both the run mode is galaxy and the org-manage mode
        // equals 1; otherwise the call does nothing.
        if (RunModeServiceHelper.isGalaxyMode() && OrgUnitServiceHelper.getOrgmanageMode() == 1) {
            getView().setVisible(Boolean.FALSE, flexs);
        }
    }

    /**
     * 初始化公用变量
     */
    protected void initVariable() {
        // Resolves the layout from the form's entity name: the two known forms have fixed layouts,
        // other forms are matched against the left/right custom parameters, and anything unmatched
        // falls back to dimension-on-left.
        curFormName = this.getModel().getDataEntityType().getName();
        // Order matters: getCtrlTypeEntityNum queries by curCtrlType and getCtrlTypeName queries
        // by curCtrlTypeEntNum, so both fields must already be set when the next getter runs.
        curCtrlType = getCtrlType();
        curCtrlTypeEntNum = getCtrlTypeEntityNum();
        ctrlTypeName = getCtrlTypeName();
        isOrgDimType = "DIM_ORG".equals(curCtrlType);
        dimFieldKey = getDimFieldKey();
        dimVisibleFieldKey = getDimVisibleFieldKey();
        String leftForm = (String) this.getView().getFormShowParameter().getCustomParam(FSP_ROLEASSIGNFORMNAME_LEFT);
        String rightForm = (String) this.getView().getFormShowParameter().getCustomParam(FSP_ROLEASSIGNFORMNAME_RIGHT);
        if ("perm_roleorguser".equals(curFormName)) {
            dimObjInLeft = true;
            //组织模式下隐藏用户的组织维度设置
            hideFlexByGalaxyMode("orguser_org");
        } else if ("perm_roleuserorg".equals(curFormName)) {
            dimObjInLeft = false;
            hideFlexByGalaxyMode("flexpanelap3", "orguser_org", "userorg_org");
        } else {
            if (curFormName.equals(leftForm)) {
                dimObjInLeft = true;
            } else if (curFormName.equals(rightForm)) {
                dimObjInLeft = false;
            } else {
                dimObjInLeft = true;
            }
        }
        // Only the main and sub property names swap between layouts; the selection property names
        // are the same in both branches.
        if (dimObjInLeft) {
            mainListName = ORGLIST;
            subListName = USERLIST;
            mainSelPropName = "org.id";
            subSelPropName = "user.id";
            mainPropName = "org_id";
            subPropName = "user.id";
        } else {
            mainListName = USERLIST;
            subListName = ORGLIST;
            mainSelPropName = "org.id";
            subSelPropName = "user.id";
            mainPropName = "user.id";
            subPropName = "org_id";
        }
    }

    /**
     * Gives the item-class type combos one entry, the dimension entity, and binds the item-class
     * fields to that entity so dim_num and dim_num_visible pick from it and show its number
     * property. The visible pair is optional and skipped when its control is absent; dimentitynum
     * has no such check, so forms using this plugin need that control.
     */
    private void setDimTypeEdit() {
        ItemClassTypeEdit icte_vis = this.getControl("dimentitynum_visible");
        if (icte_vis != null) {
            List<ComboItem> cboList_vis = new ArrayList<>();
            MainEntityType mainEntityType_vis = EntityMetadataCache.getDataEntityType(this.curCtrlTypeEntNum);
            LocaleString displayName_vis = mainEntityType_vis.getDisplayName();
            ComboItem cbi_vis = new ComboItem(displayName_vis, this.curCtrlTypeEntNum);
            cboList_vis.add(cbi_vis);
            icte_vis.setComboItems(cboList_vis);
            icte_vis.selectedStore(cbi_vis);
            ItemClassTypeProp ictp_vis = (ItemClassTypeProp) this.getModel().getProperty("dimentitynum_visible");
            ictp_vis.setItemType(mainEntityType_vis);
            ItemClassEdit ice_vis = this.getControl("dim_num_visible");
            // Only basedata entities expose a number property; other entity types keep the field's
            // default display property.
            if (mainEntityType_vis instanceof BasedataEntityType) {
                ice_vis.setDisplayProp(((BasedataEntityType) mainEntityType_vis).getNumberProperty());
            }
        }

        ItemClassTypeEdit icte = this.getControl("dimentitynum");
        List<ComboItem> cboList = new ArrayList<>();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(this.curCtrlTypeEntNum);
        LocaleString displayName = mainEntityType.getDisplayName();
        ComboItem cbi = new ComboItem(displayName, this.curCtrlTypeEntNum);
        cboList.add(cbi);
        icte.setComboItems(cboList);
        icte.selectedStore(cbi);
        ItemClassTypeProp ictp = (ItemClassTypeProp) this.getModel().getProperty("dimentitynum");
        ictp.setItemType(mainEntityType);
        ItemClassEdit ice = this.getControl("dim_num");
        if (mainEntityType instanceof BasedataEntityType) {
            ice.setDisplayProp(((BasedataEntityType) mainEntityType).getNumberProperty());
        }
    }

    /**
     * Cancels the close when ifDataChanged finds unsaved data; the confirm it shows resumes the
     * close through confirmCallBack.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (this.ifDataChanged(CALLBCKID_CLOSE)) {
            e.setCancel(true);
        }
        //关闭时释放锁
        String roleId = (getView().getPageId().split("-"))[0];
        // The lock is released only when the close goes ahead and the page was in edit status,
        // which is the status showForm sets after acquiring the lock.
        if (!e.isCancel() && this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
            MutexHelper.release("perm_role", OPERKEY_DONOTHING_ROLEASSIGNUSER, roleId);
        }
        //菜单打开时，不执行
        IFormView parentView = this.getView().getParentView();
        // When the parent list opened this page, its childPageCount counter is decremented; a
        // missing counter ends the method without change.
        if (parentView != null) {
            String fromList = parentView.getPageCache().get("fromList");
            if (fromList != null && fromList.equals("true")) {
                String childPageCount = parentView.getPageCache().get("childPageCount");
                if (childPageCount == null) {
                    return;
                }
                int count = Integer.parseInt(childPageCount) - 1;
                parentView.getPageCache().put("childPageCount", String.valueOf(count));
            }
        }

    }


    /**
     * Returns true after showing a Yes/No confirm when the model is dirty or the custom dirty flag
     * set by compareRowCountForDel is present. When nothing changed it performs previous/next
     * directly and returns false; for close and role-switch ids it returns false and lets the
     * caller continue.
     */
    public boolean ifDataChanged(String callBackId) {
        String info = "";
        if (callBackId.equals(CALLBCKID_PREVIOUS)) {
            info = ResManager.loadKDString("数据已经改变，是否继续查看上一个角色？", "RoleAssignUserPlugin_0", SYSTEM_TYPE, new Object[0]);
        } else if (callBackId.equals(CALLBCKID_NEXT)) {
            info = ResManager.loadKDString("数据已经改变，是否继续查看下一个角色？", "RoleAssignUserPlugin_1", SYSTEM_TYPE, new Object[0]);
        } else if (callBackId.equals(CALLBCKID_CLOSE)) {
            info = ResManager.loadKDString("数据已经改变，是否继续退出？", "RoleAssignUserPlugin_2", SYSTEM_TYPE, new Object[0]);
        } else if (callBackId.equals(CALLBCKID_ROLENUM)) {
            info = ResManager.loadKDString("数据已经改变，是否继续切换角色？", "RoleAssignUserPlugin_3", SYSTEM_TYPE, new Object[0]);
        }
        boolean ifDataChanged = this.getModel().getDataChanged() || this.getPageCache().get("pgCache_custom_dataChanged") != null;
        if (ifDataChanged) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(callBackId, this);
            this.getView().showConfirm(info, MessageBoxOptions.YesNo, confirmCallBacks);
            return true;
        } else {
            if (callBackId.equals(CALLBCKID_PREVIOUS)) {
                doPrevious();
            } else if (callBackId.equals(CALLBCKID_NEXT)) {
                doNext();
            }
        }
        return false;
    }

    /**
     * Completes the action that ifDataChanged or a save-time check postponed; only a Yes result
     * acts, and "robotUser" comes from the robot-user confirms in validate and the save methods.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        if (callBackId.equals(CALLBCKID_CLOSE)) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                // Releases the role lock before closing, as beforeClosed would, because this path
                // closes the client form without passing that check again.
                if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                    MutexHelper.release("perm_role", OPERKEY_DONOTHING_ROLEASSIGNUSER, (getView().getPageId().split("-"))[0]);
                }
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
        } else if (callBackId.equals(CALLBCKID_ROLENUM)) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                // The original F7 open was cancelled by the dirty check, so clicking the field
                // again reopens the role picker once the user agreed to discard changes.
                BasedataEdit roleF7 = this.getControl(ROLENUMBER);
                roleF7.click();
            }
        } else if (callBackId.equals("robotUser")) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                delRobotUser();
            }
        }
    }

    /**
     * Removes users found in PermCommonUtil.getRobotIds from the grids and asks the user to
     * confirm and save. Nothing is written to the database here; the changes only mark the model.
     */
    private void delRobotUser() {
        List<Long> robotIds = PermCommonUtil.getRobotIds();
        if (dimObjInLeft) {
            DynamicObjectCollection dimObjs = this.getModel().getEntryEntity(ORGLIST);
            int dimObjSize = dimObjs.size();
            HashMap<Integer, ArrayList<Integer>> delMap = new HashMap<>();
            ArrayList<Integer> delOrg = new ArrayList<>();
            // Organizations and users are scanned from the last index down, so each collected
            // index list is descending. An organization whose users are all robots is queued for
            // removal; since count and size are both 0 for an organization without users, such
            // rows are queued too.
            for (int i = dimObjSize - 1; i >= 0; i--) {
                DynamicObject dimObj = dimObjs.get(i);
                DynamicObjectCollection userCollection = dimObj.getDynamicObjectCollection(USERLIST);
                int count = 0;
                for (int j = userCollection.size() - 1; j >= 0; j--) {
                    DynamicObject user = userCollection.get(j);
                    Long userId = user.getLong("user.id");
                    if (robotIds.contains(userId)) {
                        count++;
                        delMap.computeIfAbsent(i, k -> new ArrayList<>()).add(j);
                    }
                }
                if (count == userCollection.size()) {
                    delOrg.add(i);
                }
            }
            for (Map.Entry<Integer, ArrayList<Integer>> entry : delMap.entrySet()) {
                int key = entry.getKey();
                ArrayList<Integer> delRobotList = entry.getValue();
                int delCount = delRobotList.size();
                int[] delInt = new int[delCount];
                // Copies the descending indexes into an array, keeping their order.
                for (int j = delCount - 1; j >= 0; j--) {
                    delInt[j] = delRobotList.get(j);
                }
                // Child rows can only be deleted under the current parent row, so the organization
                // is made current before its user rows are removed.
                this.getModel().setEntryCurrentRowIndex(ORGLIST, key);
                this.getModel().deleteEntryRows(USERLIST, delInt);
            }
            int delOrgCount = delOrg.size();
            int[] delOrgInt = new int[delOrgCount];
            for (int j = delOrgCount - 1; j >= 0; j--) {
                delOrgInt[j] = delOrg.get(j);
            }
            // Organization rows are removed after all child deletions, so the organization indexes
            // recorded in the first pass still point at the right rows while children are deleted.
            this.getModel().deleteEntryRows(ORGLIST, delOrgInt);
            this.getView().updateView();
            this.getView().showTipNotification(ResManager.loadKDString("已替您删除了机器人用户，请确认后保存。", "RoleAssignUserPlugin_47", SYSTEM_TYPE, new Object[0]));
        } else {
            DynamicObjectCollection dimObjs = this.getModel().getEntryEntity(USERLIST);
            int dimObjSize = dimObjs.size();
            ArrayList<Integer> delList = new ArrayList<>();
            // User-on-left layout: each robot user row is made current and its organization
            // children cleared before the user rows themselves are deleted in one call.
            for (int i = dimObjSize - 1; i >= 0; i--) {
                DynamicObject user = dimObjs.get(i);
                Long userId = user.getLong("user.id");
                if (robotIds.contains(userId)) {
                    delList.add(i);
                }
            }
            int delCount=delList.size();
            int[] delInt = new int[delCount];
            for (int i = delCount - 1; i >= 0; i--) {
                delInt[i] = delList.get(i);
                this.getModel().setEntryCurrentRowIndex(USERLIST,delInt[i]);
                this.getModel().deleteEntryData(ORGLIST);
            }
            this.getModel().deleteEntryRows(USERLIST, delInt);
            this.getView().updateView();
            this.getView().showTipNotification(ResManager.loadKDString("已替您删除了机器人用户，请确认后保存。", "RoleAssignUserPlugin_47", SYSTEM_TYPE, new Object[0]));
        }
    }

    /**
     * Adds the role F7 hook: the picker receives this form's custom parameters, a dirty form
     * cancels the open and prompts, and an optional role filter is applied from the page cache.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit roleF7 = this.getControl(ROLENUMBER);
        roleF7.addBeforeF7SelectListener((BeforeF7SelectEvent evt) -> {
            //添加自定义参数列表
            evt.getFormShowParameter().setCustomParams(this.getView().getFormShowParameter().getCustomParams());
            boolean isChanged = ifDataChanged(CALLBCKID_ROLENUM);
            if (isChanged) {
                evt.setCancel(true);
            }
            List<QFilter> filterList = new ArrayList<>();
            String roleQFilterCache = getPageCache().get("CustomQFilter_RoleIds");
            // A serialized QFilter under CustomQFilter_RoleIds takes precedence; the JSON id list
            // under CustomFilter_RoleIds is used only when it is absent, and an empty list leaves
            // the picker unfiltered.
            if (StringUtils.isNotEmpty(roleQFilterCache)) {
                QFilter roleQFilter = QFilter.fromSerializedString(roleQFilterCache);
                filterList.add(roleQFilter);
                ((ListShowParameter) evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(filterList, null));
                return;
            }
            String customRoleIds = getPageCache().get("CustomFilter_RoleIds");
            if (StringUtils.isNotEmpty(customRoleIds)) {
                List<String> strRoleIdList = SerializationUtils.fromJsonString(customRoleIds, List.class);
                if (CollectionUtils.isEmpty(strRoleIdList)) {
                    return;
                }
                filterList.add(new QFilter("id", "in", strRoleIdList));
                ((ListShowParameter) evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(filterList, null));
            }
        });
    }

    /**
     * 通用角色分配页面写入权限操作日志
     */
    private void commRoleAssignOrgUser2PermLog(String op, String opbtn, String opItemId, String opItemNumber, String opItemName,
                                               String preData, String afterData) {
        // Writes one permission log row for a save. busi_from and busi_type depend on the layout.
        // Any exception, including a missing app info, is only logged, so logging never makes a
        // save fail.
        try {
            String appId = this.getView().getFormShowParameter().getAppId();
            String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();

            String formNum = this.getModel().getDataEntityType().getName();

            Map<String, Object> map = new HashMap<>();
            map.put("number", PermLogUtil.getPermLogFnumber());
            map.put("busi_from",dimObjInLeft ? ConstantsHelper.getCommonRoleAssignorguserBusifrom() :
                ConstantsHelper.getCommonRoleAssignuserorgBusifrom());
            map.put("busi_type", dimObjInLeft ? EnumPermBusiType.COMMON_ROLE_ASSIGNORGUSER.getBusiType() :
                EnumPermBusiType.COMMON_ROLE_ASSIGNUSERORG.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", BizAppServiceHelp.getAppIdByFormNum(formNum));
            map.put("form_identity", formNum);
            map.put("op", op);
            map.put("opbtn", opbtn);
            map.put("interface_method", "kd.bos.permission.formplugin.RoleAssignUserPlugin.commRoleAssignOrgUser2PermLog");
            map.put("op_item_id", opItemId);
            map.put("op_item_number", opItemNumber);
            map.put("op_item_name", opItemName);
            map.put("pre_data", preData);
            map.put("after_data", afterData);

            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            logger.error("RoleAssignUserPlugin.commRoleAssignOrgUser2PermLog error, opItemNumber:{}", opItemNumber, e);
        }
    }

    /**
     * Wires the main toolbar (save, previous, next), the layout-specific row-click listener on the
     * main list, and the two child-list toolbars that add or remove organizations and users.
     */
    private void addListener() {
        addItemClickListeners("toolbar_user", "toolbar_org");
        Toolbar toolbarMain = this.getControl("toolbarap");
        toolbarMain.addItemClickListener(new ItemClickListener() {
            @Override
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                // Saving with a role captures the stored assignments before save() when permission
                // logging is on, and afterwards an after image that is given the before image. An
                // exception from save() propagates and skips the after log.
                if (itemKey.equals("bar_save")) {
                    DynamicObject role = (DynamicObject) RoleAssignUserPlugin.this.getModel().getValue("role_number");
                    // No role selected: save() itself shows the error, so no log is written.
                    if (role == null) {
                        // 未选择角色时由保存提示
                        save();
                        return;
                    }
                    String roleId = (String) role.getPkValue();

                    String langStr = RequestContext.get().getLang().name();
                    // 操作前写入日志
                    String preData = "";
                    if (PermCommonUtil.isEnablePermLog()) {
                        preData = PermRoleLogHelper.commRoleAssignOrgUserImage(roleId, langStr, false, null);
                    }

                    save();

                    // 操作后写入日志
                    if (PermCommonUtil.isEnablePermLog()) {
                        String roleNumber = role.getString("number");
                        String roleName = role.getString("name");
                        String afterData = PermRoleLogHelper.commRoleAssignOrgUserImage(roleId, langStr, true, preData);
                        String opbtn = kd.bos.permission.cache.helper.ConstantsHelper.getSave();
                        commRoleAssignOrgUser2PermLog(itemKey, opbtn, roleId, roleNumber, roleName, preData, afterData);
                    }
                } else if (itemKey.equals("bar_previous")) {
                    RoleAssignUserPlugin.this.ifDataChanged(CALLBCKID_PREVIOUS);
                } else if (itemKey.equals("bar_next")) {
                    RoleAssignUserPlugin.this.ifDataChanged(CALLBCKID_NEXT);
                }
            }
        });
        // Dimension-on-left: clicking organizations rebuilds the user display grid. The dirty flag
        // is read before and restored after, because clearing and refilling the display grid would
        // otherwise mark the form changed.
        if (dimObjInLeft) {
            EntryGrid orgList = this.getControl(ORGLIST);
            orgList.addRowClickListener(new RowClickEventListener() {
                @Override
                public void entryRowClick(RowClickEvent evt) {
                    Object source = evt.getSource();
                    EntryGrid eg = null;
                    if (!(source instanceof EntryGrid)) {
                        return;
                    }
                    eg = (EntryGrid) source;
                    if (null == RoleAssignUserPlugin.this.getModel().getValue("role_number")) {
                        return;
                    }
                    boolean dataChanged = RoleAssignUserPlugin.this.getModel().getDataChanged();
                    RoleAssignUserPlugin.this.getModel().deleteEntryData(USERLISTVISIABLE);
                    int[] rows = eg.getSelectRows();
                    // Zero selected rows leaves the display empty; several selected rows also
                    // leave it empty here, because closedCallBack fills it for that case.
                    if (rows.length == 0) {
                        logger.info("没选中组织，把展示用的用户列表清空");
                    } else if (rows.length == 1) {
                        showDataFromSubEntry(rows[0]);
                    }
                    RoleAssignUserPlugin.this.getModel().setDataChanged(dataChanged);
                }
            });
        } else {
            // User-on-left: the same pattern for the organization display grid under the clicked
            // user.
            EntryGrid userList = this.getControl(USERLIST);
            userList.addRowClickListener(new RowClickEventListener() {
                @Override
                public void entryRowClick(RowClickEvent evt) {
                    Object source = evt.getSource();
                    EntryGrid eg = null;
                    if (!(source instanceof EntryGrid)) {
                        return;
                    }
                    eg = (EntryGrid) source;
                    if (null == RoleAssignUserPlugin.this.getModel().getValue("role_number")) {
                        return;
                    }
                    boolean dataChanged = RoleAssignUserPlugin.this.getModel().getDataChanged();
                    RoleAssignUserPlugin.this.getModel().deleteEntryData(ORGLISTVISIABLE);
                    int[] rows = eg.getSelectRows();
                    if (rows.length == 1) {
                        showDataFromSubEntry(rows[0]);
                    }
                    RoleAssignUserPlugin.this.getModel().setDataChanged(dataChanged);
                }
            });
        }

        Toolbar orgToolBar = this.getControl("toolbar_org");
        orgToolBar.addItemClickListener(new ItemClickListener() {
            @Override
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                // Adding dimension objects starts by collecting the ids already present so the
                // picker can exclude them.
                if (itemKey.equals("org_new")) {
                    Set<String> rowIdSetStr = PermFormCommonUtil.getAllListIdSet(RoleAssignUserPlugin.this.getModel(), ORGLIST, "org_id_temp");
                    Set<Long> rowIdSet = rowIdSetStr.stream().map(Long::valueOf).collect(Collectors.toSet());

                    // In the user-on-left layout a user must be selected; with several users
                    // selected the exclusion set switches to the ids in the display grid, which
                    // holds the last added objects rather than any one user's children.
                    if (!dimObjInLeft) {
                        EntryGrid eg = RoleAssignUserPlugin.this.getControl(USERLIST);
                        int[] selIndexs = eg.getEntryState().getSelectedRows();
                        if (selIndexs == null || (selIndexs != null && selIndexs.length == 0)) {
                            RoleAssignUserPlugin.this.getView().showErrorNotification(ResManager.loadKDString("当前未选择“用户”。",
                                    "RoleAssignUserPlugin_4", SYSTEM_TYPE, new Object[0]));
                            return;
                        }
                        if (selIndexs.length > 1) {
                            Set<String> rowIdSetTemp = PermFormCommonUtil.getAllListIdSet(RoleAssignUserPlugin.this.getModel(), ORGLISTVISIABLE, "org_id_temp_visiable");
                            rowIdSet = rowIdSetTemp.stream().map(Long::valueOf).collect(Collectors.toSet());
                        }
                    }
                    // Opens a multi-select list of the dimension entity whose close result comes
                    // back under ACTION_DIMOBJ_HELP.
                    ListShowParameter lsp = ShowFormHelper.createShowListForm(RoleAssignUserPlugin.this.curCtrlTypeEntNum, true, 0);
                    lsp.setCaption(RoleAssignUserPlugin.this.ctrlTypeName);
                    lsp.setCloseCallBack(new CloseCallBack(RoleAssignUserPlugin.this, ACTION_DIMOBJ_HELP));
                    //自定义过滤条件
                    String dimObjQFilterCache = RoleAssignUserPlugin.this.getPageCache().get("CustomQFilter_DimObjIds");
                    List<QFilter> qList = new ArrayList<>();
                    // As for roles, a cached serialized QFilter wins over a cached JSON id list;
                    // the id strings are parsed to Long, so a non-numeric entry throws
                    // NumberFormatException.
                    if (StringUtils.isNotEmpty(dimObjQFilterCache)) {
                        QFilter dimObjQFilter = QFilter.fromSerializedString(dimObjQFilterCache);
                        qList.add(dimObjQFilter);
                        lsp.setListFilterParameter(new ListFilterParameter(qList, null));
                    } else {
                        String customDimObjIds = RoleAssignUserPlugin.this.getPageCache().get("CustomFilter_DimObjIds");
                        if (StringUtils.isNotEmpty(customDimObjIds)) {
                            List<String> strDimObjIdList = SerializationUtils.fromJsonString(customDimObjIds, List.class);
                            List<Long> dimObjIdList = new ArrayList<>(strDimObjIdList.size());
                            for (Object strDimObjId : strDimObjIdList) {
                                dimObjIdList.add(Long.parseLong(strDimObjId.toString()));
                            }
                            qList.add(new QFilter("id", "in", dimObjIdList));
                            lsp.setListFilterParameter(new ListFilterParameter(qList, null));
                        }
                    }

                    // Organization-type dimensions open the picker in admin mode, mark the
                    // charge-org filter as already added, and show the admin-org view type.
                    if (RoleAssignUserPlugin.this.isOrgDimType) {
                        // 租户管理员才能看到所有组织，否则，仅可自己的查看自己归属组织及下属组织
                        lsp.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
                        //标记对组织已经增加了过滤条件
                        lsp.setCustomParam("isAddChargeOrgFilter", Boolean.TRUE);
                        lsp.setCustomParam("showAdminOrgViewType", Boolean.TRUE);
                    }
                    // The exclusion filter is appended to whatever filters the previous steps set,
                    // then reapplied as a new filter parameter.
                    List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
                    qFilters.add(new QFilter("id", "not in", rowIdSet));
                    lsp.setListFilterParameter(new ListFilterParameter(qFilters, null));
                    RoleAssignUserPlugin.this.getView().showForm(lsp);
                } else if (!dimObjInLeft && "org_del".equals(itemKey)) {
                    EntryGrid eg = RoleAssignUserPlugin.this.getControl(ORGLISTVISIABLE);
                    int[] selectRows = eg.getSelectRows();
                    if (selectRows == null || selectRows.length == 0) {
                        RoleAssignUserPlugin.this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。",
                                "RoleAssignUserPlugin_5", SYSTEM_TYPE, new Object[0]));
                        return;
                    }
                    RoleAssignUserPlugin.this.deleteSubEntry(ORGLIST, selectRows);
                    RoleAssignUserPlugin.this.getModel().deleteEntryRows(ORGLISTVISIABLE, selectRows);
                }
            }
        });

        Toolbar userToolBar = this.getControl("toolbar_user");
        userToolBar.addItemClickListener(new ItemClickListener() {
            @Override
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                // Adding users builds an exclusion set from the ids already listed and always adds
                // the current user's own id, so the user picker never offers the operator
                // themselves.
                if (itemKey.equals("user_new")) {
                    Set<String> rowIdSet = PermFormCommonUtil.getAllListIdSet(RoleAssignUserPlugin.this.getModel(), USERLIST, "user_id_temp");
                    Set<Long> rowLongIdSet = new HashSet<>(rowIdSet.size());
                    for (String rowId : rowIdSet) {
                        rowLongIdSet.add(Long.parseLong(rowId));
                    }
                    // 组织模式下如果没有选择组织则默认选择当前单据机构
                    RoleAssignUserPlugin.this.setDefualtOrgByGalaxyMode();
                    rowLongIdSet.add(Long.valueOf(RequestContext.get().getUserId()));

                    if (dimObjInLeft) {
                        EntryGrid eg = RoleAssignUserPlugin.this.getControl(ORGLIST);
                        int[] selIndexs = eg.getEntryState().getSelectedRows();
                        if (selIndexs == null || (selIndexs != null && selIndexs.length == 0)) {
                            RoleAssignUserPlugin.this.getView().showErrorNotification(ResManager.loadKDString("当前未选择“组织”。",
                                    "RoleAssignUserPlugin_27", SYSTEM_TYPE, new Object[0]));
                            return;
                        }
                        // With several organizations selected, the exclusion set is rebuilt from
                        // the display grid, again including the current user.
                        if (selIndexs.length > 1) {
                            rowIdSet = PermFormCommonUtil.getAllListIdSet(RoleAssignUserPlugin.this.getModel(), USERLISTVISIABLE, "user_id_temp_visiable");
                            rowLongIdSet = new HashSet<>(rowIdSet.size());
                            rowLongIdSet.add(Long.valueOf(RequestContext.get().getUserId()));
                            for (String rowId : rowIdSet) {
                                rowLongIdSet.add(Long.parseLong(rowId));
                            }
                        }
                    }

                    ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_user", true, 0);
                    lsp.setCloseCallBack(new CloseCallBack(RoleAssignUserPlugin.this, ACTION_USEROBJ_HELP));
                    //自定义过滤条件
                    String userObjQFilterCache = RoleAssignUserPlugin.this.getPageCache().get("CustomQFilter_UserIds");
                    List<QFilter> qList = new ArrayList<>();
                    if (StringUtils.isNotEmpty(userObjQFilterCache)) {
                        QFilter userObjQFilter = QFilter.fromSerializedString(userObjQFilterCache);
                        qList.add(userObjQFilter);
                        lsp.setListFilterParameter(new ListFilterParameter(qList, null));
                    } else {
                        String customUserObjIds = RoleAssignUserPlugin.this.getPageCache().get("CustomFilter_UserIds");
                        if (StringUtils.isNotEmpty(customUserObjIds)) {
                            List<String> strDimUserIdList = SerializationUtils.fromJsonString(customUserObjIds, List.class);
                            List<Long> userObjIdList = new ArrayList<>(strDimUserIdList.size());
                            for (Object strUserObjId : strDimUserIdList) {
                                userObjIdList.add(Long.parseLong(strUserObjId.toString()));
                            }
                            qList.add(new QFilter("id", "in", userObjIdList));
                            lsp.setListFilterParameter(new ListFilterParameter(qList, null));
                        }
                    }

                    List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
                    qFilters.add(new QFilter("id", "not in", rowLongIdSet));
                    // Users of type "6" are filtered out of the picker in addition to the excluded
                    // ids.
                    qFilters.add(new QFilter("usertype", "!=", "6"));
                    lsp.setListFilterParameter(new ListFilterParameter(qFilters, null));
                    // Admin users open the picker in org-base-admin mode; every caller gets
                    // externalUserType "all".
                    if (PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
                        lsp.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
                    }
                    lsp.setCustomParam("externalUserType", "all");
                    RoleAssignUserPlugin.this.getView().showForm(lsp);
                } else if (dimObjInLeft && itemKey.equals("user_del")) {
                    EntryGrid eg = RoleAssignUserPlugin.this.getControl(USERLISTVISIABLE);
                    int[] selectRows = eg.getSelectRows();
                    if (selectRows == null || selectRows.length == 0) {
                        RoleAssignUserPlugin.this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。",
                                "RoleAssignUserPlugin_5", SYSTEM_TYPE, new Object[0]));
                        return;
                    }
                    RoleAssignUserPlugin.this.deleteSubEntry(USERLIST, selectRows);
                    RoleAssignUserPlugin.this.getModel().deleteEntryRows(USERLISTVISIABLE, selectRows);
                }
            }
        });
    }

    /**
     * 前一个
     */
    private void doPrevious() {
        // Opens the previous role in the parent list's current page. The current role id comes
        // from the page cache or, the first time, from the show parameter's pk id.
        IFormView fv = this.getView();
        BillList billList = (BillList) fv.getParentView().getControl("BillListAp");

        AbstractGrid.GridState state = billList.getEntryState();

        int currentPageIndex = state.getCurrentPageIndex();

        IPageCache pageCache = fv.getService(IPageCache.class);

        ListSelectedRowCollection listAllRow = billList.getCurrentListAllRowCollection();
        Object[] pkValues = listAllRow.toArray();
        ArrayList<String> pkList = new ArrayList<>();
        if (pkValues != null && pkValues.length > 0) {
            for (int i = 0; i < pkValues.length; i++) {
                pkList.add(pkValues[i].toString());
            }
        }
        Object currPkValue = pageCache.get(PGCACHE_CURPKVALUE) == null ? ((BillShowParameter) fv.getFormShowParameter()).getPkId()
                : pageCache.get(PGCACHE_CURPKVALUE);
        if (StringUtils.isNotEmpty((String) currPkValue) && pkList != null && pkList.size() > 0) {
            int index = pkList.indexOf(currPkValue);
            // Index 0 (first row) and -1 (current id not in this page) both show the "first of
            // page N" message instead of moving.
            if (index <= 0) {
                String previousPk = ResManager.loadKDString("当前表单已是第%s页首张",
                        "RoleAssignUserPlugin_7", SYSTEM_TYPE, new Object[0]);
                previousPk = String.format(previousPk, currentPageIndex);
                fv.showMessage(previousPk);
                return;
            }
            Object previousPk = (pkList.get(index - 1));
            String strPreviousPk = previousPk.toString();
            if (StringUtils.isNotEmpty(strPreviousPk)) {
                // showForm returns false when the target role already has an open tab, which it
                // activates; only a page opened here becomes the new cached current id.
                if (showForm(strPreviousPk)) {
                    pageCache.put(PGCACHE_CURPKVALUE, strPreviousPk);
                }
            }
        }
    }

    /**
     * 下一个
     */
    private void doNext() {

        // Mirror of doPrevious. Only the last index stops navigation; an id missing from the page
        // gives index -1, so index + 1 opens the first row. For pks [a, b, c] and current b, c
        // opens; at c the "last of page" message shows.
        IFormView fv = this.getView();
        BillList billList = (BillList) fv.getParentView().getControl("BillListAp");

        if (billList == null) {
            return;
        }
        AbstractGrid.GridState state = billList.getEntryState();

        int currentPageIndex = state.getCurrentPageIndex();
        IPageCache pageCache = fv.getService(IPageCache.class);

        ListSelectedRowCollection listAllRow = billList.getCurrentListAllRowCollection();
        Object[] pkValues = listAllRow.toArray();

        ArrayList<String> pkList = new ArrayList<>();
        if (pkValues != null && pkValues.length > 0) {
            for (int i = 0; i < pkValues.length; i++) {
                pkList.add(pkValues[i].toString());
            }
        }

        Object currPkValue = pageCache.get(PGCACHE_CURPKVALUE) == null ? ((BillShowParameter) fv.getFormShowParameter()).getPkId()
                : pageCache.get(PGCACHE_CURPKVALUE);

        if (StringUtils.isNotEmpty((String) currPkValue) && pkList != null && pkList.size() > 0) {
            int index = pkList.indexOf(currPkValue);
            if (index == pkList.size() - 1) {
                String nextPk = ResManager.loadKDString("当前表单已是第%s页末张",
                        "RoleAssignUserPlugin_8", SYSTEM_TYPE, new Object[0]);
                nextPk = String.format(nextPk, currentPageIndex);
                fv.showMessage(nextPk);
                return;
            }
            Object nextPk = pkList.get(index + 1);
            String strNextPk = nextPk.toString();
            if (StringUtils.isNotEmpty(strNextPk)) {
                if (showForm(strNextPk)) {
                    pageCache.put(PGCACHE_CURPKVALUE, strNextPk);
                }
            }
        }
    }

    /**
     * Entry point of saving; it reads the stored row count for the role and the robot user ids,
     * then runs the layout-specific save, which does its own checks.
     */
    private void save() {
        DynamicObject role = (DynamicObject) getModel().getValue("role_number");
        if (role == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择角色", "RoleAssignUserPlugin_16", SYSTEM_TYPE, new Object[0]));
            return;
        }
        String roleId = (String) role.getPkValue();
        Long urCount = getCountByRoleId(roleId);
        List<Long> robotIds = PermCommonUtil.getRobotIds();
        if (dimObjInLeft) {
            saveOrgUser(urCount, robotIds);
        } else {
            saveUserOrg(urCount, robotIds);
        }
    }

    /**
     * 保存成功的后续操作
     */
    private void busiAfterSave(String roleId, Set<Long> allUserIds,
                               List<PermUserRole> delList, List<PermUserRole> addList, List<PermUserRole> afterList) {
        // Merges added rows into delList so the changed-user set covers both removed and new
        // assignments; delList is not used afterwards. afterList becomes the new baseline for the
        // next save.
        delList.addAll(addList);
        Set<Long> changedUserIdSet = delList.stream().map(PermUserRole::getFuserid).collect(Collectors.toSet());
        this.getPageCache().putBigObject(PRE_LIST, SerializationUtils.toJsonString(afterList));
        if (!CollectionUtils.isEmpty(changedUserIdSet)) {
            // Only users whose assignments changed have their login organizations and form rights
            // cleared; a failure while clearing form caches is logged and does not undo the save.
            UserHasPermOrgCache.clearUserLoginOrgs(changedUserIdSet);
            //是否开启权限变更通知
            if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
                try {
                    List<Long> userIds = new ArrayList<>(changedUserIdSet);
                    FormConfigFactory.cancelShowFormRights(userIds);
                    // 有可能清除数据权限动态缓存
                    LogNewDataRuleWrapper newDataRule = PermRoleLogHelper.getNewDataRule(roleId, RequestContext.get().getLang().toString());
                    List<Map<String, String>> newDRAppEntityList = newDataRule.getNewDRAppEntityList();
                    if (!CollectionUtils.isEmpty(newDRAppEntityList)) {
                        FormConfigFactory.cancelShowFormDataRights(userIds, newDRAppEntityList);
                    }
                } catch (Exception e) {
                    logger.error("[clearDynamicCache]清除领域缓存异常", e);
                }
            }
        }

        // All permission caches are cleared after every successful save, even when nothing
        // changed, and licences for the role's app entities are assigned to the enabled users in
        // the saved grid.
        PermissionServiceHelper.clearAllCache();
        Set<String> roleIds = new HashSet<>();
        roleIds.add(roleId);
        Map<String, List<String>> appEntity = PermissionServiceHelper.getAppEntityByRoleSet(roleIds);
        LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(new ArrayList<>(allUserIds), appEntity);

        // Both dirty indicators are reset so a following close or navigation does not prompt.
        this.getModel().setDataChanged(false);
        this.getPageCache().remove("pgCache_custom_dataChanged");
        showSuccessTips();
    }

    private void showSuccessTips() {
        // The success toast stays for 3000 milliseconds.
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "RoleAssignUserPlugin_37", SYSTEM_TYPE, new Object[0]), 3000);
    }

    private void showFailTips(Exception e) {
        this.getView().showErrorNotification(ResManager.loadKDString("保存失败:", "RoleAssignUserPlugin_15", SYSTEM_TYPE, new Object[0]) + e.getMessage());
    }

    private void showNotValidTime() {
        this.getView().showErrorNotification(ResManager.loadKDString("存在不合法的权限分配有效期。", "RoleAssignUserPlugin_28", SYSTEM_TYPE, new Object[0]));
    }

    /**
     * Counts every t_perm_userrole row of the role across dimension types; the handler returns the
     * first row's count, or 0 if the query yields no row.
     */
    private Long getCountByRoleId(String roleId) {
        String sql = "select count(*) num from t_perm_userrole where froleid = ? ";
        Object[] params = new Object[]{roleId};
        return DB.query(DBRoute.base, sql, params, new ResultSetHandler<Long>() {
            @Override
            public Long handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    return rs.getLong("num");
                }
                return 0L;
            }
        });
    }

    /**
     * 根据roleid获取用户角色记录
     *
     * @param roleId
     * @return
     */
    private List<String> getByRoleId(String roleId) {
        // Returns the fid of every row of the role, of any dimension type; validate uses it only
        // to see if any stored rows exist.
        final List<String> list = new ArrayList<>(8);
        String sql = "select fid from t_perm_userrole where froleid = ? ";
        Object[] params = new Object[]{roleId};
        DB.query(DBRoute.base, sql, params, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    list.add(rs.getString("fid"));
                }
                return null;
            }
        });
        return list;
    }

    /**
     * Checks the grids before a save and returns false after showing the first problem. An empty
     * main list passes only when the role still has stored rows, because saving it deletes them.
     */
    private boolean validate() {
        List<Long> robotIds = PermCommonUtil.getRobotIds();
        DynamicObject role = (DynamicObject) getModel().getValue("role_number");
        if (role == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择角色",
                    "RoleAssignUserPlugin_16", SYSTEM_TYPE, new Object[0]));
            return false;
        }
        String roleId = (String) role.getPkValue();
        List<String> list = getByRoleId(roleId);
        boolean isSingleOrg = PermFormCommonUtil.isSingleOrg(curCtrlType);
        // 验证表单必录项及重复录入
        if (dimObjInLeft) {
            DynamicObjectCollection dimObjs = getModel().getEntryEntity(ORGLIST);
            if (dimObjs.size() == 0 && CollectionUtils.isEmpty(list)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择“",
                        "RoleAssignUserPlugin_17", SYSTEM_TYPE, new Object[0]) + ctrlTypeName + "”。");
                return false;
            }
            int dimObjSize = dimObjs.size();
            Set<Object> checkDuplicateDimObj = new HashSet<>(dimObjSize);
            Set<Long> checkDuplicateUser = new HashSet<>();
            for (int i = 0; i < dimObjSize; i++) {
                DynamicObject dimObj = dimObjs.get(i);
                Object dimObjId = dimObj.get(dimFieldKey + ".id");
                String dimObjName = dimObj.getString(dimFieldKey + ".name");
                if (!checkDuplicateDimObj.add(dimObjId)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("存在重复的",
                            "RoleAssignUserPlugin_18", SYSTEM_TYPE, new Object[0]) + ctrlTypeName);
                    return false;
                }
                DynamicObjectCollection userCollection = dimObj.getDynamicObjectCollection(USERLIST);
                if (userCollection.size() == 0 && !isSingleOrg) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("“%s”未添加用户。",
                            "RoleAssignUserPlugin_36", SYSTEM_TYPE, new Object[0]), dimObjName));
                    return false;
                }
                // The duplicate-user set is cleared per organization, so the same user under two
                // organizations is allowed. Duplicates within one organization are gathered into
                // one message, which is shown as soon as that organization finishes.
                checkDuplicateUser.clear();
                boolean duplicateUserCheck = true;
                StringBuilder userName = new StringBuilder();
                userName.append("\r\n");
                for (int j = 0; j < userCollection.size(); j++) {
                    DynamicObject user = userCollection.get(j);
                    Long userId = user.getLong("user.id");
                    String name = user.getString("user.name");
                    if (robotIds.contains(userId)) {
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("robotUser", this);
                        this.getView().showConfirm(ResManager.loadKDString("“机器人用户”不可通过“通用角色”进行授权，是否删除？",
                                "RoleAssignUserPlugin_46", SYSTEM_TYPE, new Object[0]), MessageBoxOptions.OKCancel,confirmCallBacks);
                        return false;
                    }
                    if (!checkDuplicateUser.add(userId)) {
                        userName.append('[').append(name).append(']');
                        duplicateUserCheck = false;
                    }
                }
                if (!duplicateUserCheck) {
                    getView().showMessage(String.format(ResManager.loadKDString("“%s” 存在重复的用户 “%s”。",
                            "RoleAssignUserPlugin_38", SYSTEM_TYPE, new Object[0]), dimObjName, userName.toString()));
                    return duplicateUserCheck;
                }
            }
        } else {
            // User-on-left: rejects robot users, repeated users, users without dimension objects,
            // and a dimension object repeated under the same user.
            DynamicObjectCollection userCollection = getModel().getEntryEntity(USERLIST);
            int userColSize = userCollection.size();
            if (userColSize == 0 && CollectionUtils.isEmpty(list)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先添加“用户”。",
                        "RoleAssignUserPlugin_21", SYSTEM_TYPE, new Object[0]));
                return false;
            }
            Set<Long> checkDuplicateUser = new HashSet<>(userColSize);
            Set<Long> checkDuplicateDimObj = new HashSet<>();
            for (int i = 0; i < userColSize; i++) {
                DynamicObject user = userCollection.get(i);
                Long userId = user.getLong("user.id");
                String userName = user.getString("user.name");
                if (robotIds.contains(userId)) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("robotUser", this);
                    this.getView().showConfirm(ResManager.loadKDString("“机器人用户”不可通过“通用角色”进行授权，是否删除？",
                            "RoleAssignUserPlugin_46", SYSTEM_TYPE, new Object[0]), MessageBoxOptions.OKCancel,confirmCallBacks);
                    return false;
                }
                if (!checkDuplicateUser.add(userId)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("存在重复的用户 %s。",
                            "RoleAssignUserPlugin_39", SYSTEM_TYPE, new Object[0]), "“" + userName + "”"));
                    return false;
                }
                DynamicObjectCollection dimObjs = user.getDynamicObjectCollection("orglist");
                if (dimObjs.size() == 0) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("“%s” 未选择",
                            "RoleAssignUserPlugin_40", SYSTEM_TYPE, new Object[0]), userName) + ctrlTypeName + "。");
                    return false;
                }
                checkDuplicateDimObj.clear();
                for (int j = 0; j < dimObjs.size(); j++) {
                    DynamicObject dimObj = dimObjs.get(j);
                    Long dimObjId = dimObj.getLong(dimFieldKey + ".id");
                    String orgName = dimObj.getString(dimFieldKey + ".name");
                    if (!checkDuplicateDimObj.add(dimObjId)) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("“%s” 存在重复的",
                                "RoleAssignUserPlugin_41", SYSTEM_TYPE, new Object[0]), userName) + ctrlTypeName + "[" + orgName + "]");
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 组织为模式的保存
     *
     * @param urCount
     * @param robotIds
     */
    private void saveOrgUser(Long urCount, List<Long> robotIds) {
        // Builds the assignment list from the organization grid, checks it while building, and
        // writes the difference to the database. Returning early leaves the database untouched;
        // any exception is shown and rethrown as KDBizException.
        List<PermUserRole> delList;
        List<PermUserRole> addList;
        List<Object[]> addParamList;
        try {
            final List<PermUserRole> afterList;
            DynamicObject role = (DynamicObject) getModel().getValue("role_number");
            String roleId = (String) role.getPkValue();
            String roleName = role.getString("name");
            DynamicObjectCollection dimObjs = getModel().getEntryEntity(ORGLIST);
            int dimObjsSize = dimObjs.size();
            // An empty grid is accepted only when the role already has stored rows, because saving
            // it then deletes them all.
            if (0 == dimObjsSize && 0 == urCount) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择“",
                        "RoleAssignUserPlugin_17", SYSTEM_TYPE, new Object[0]) + ctrlTypeName + "”。");
                return;
            }
            Set<Object> checkDuplicRoleDimUser = new HashSet<>(dimObjsSize);
            Set<Long> allUserIds = new HashSet<>(dimObjsSize);
            afterList = new ArrayList<>(dimObjsSize);
            PermUserRole ur;
            DynamicObject dimObj;
            DynamicObject user;
            Long userId;
            String userName = null;
            Date starttime = null;
            Date endtime = null;
            Object dimObjId;
            String dimObjName;
            Boolean includeSubOrg = false;
            String fid = "";
            boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
            boolean isSingleOrg = PermFormCommonUtil.isSingleOrg(curCtrlType);
            // The baseline cached at load time; when it is missing every row built below counts as
            // new.
            String preListStr = getPageCache().getBigObject(PRE_LIST);
            List<PermUserRole> preList = StringUtils.isEmpty(preListStr) ? new ArrayList<>(1) : SerializationUtils.fromJsonStringToList(preListStr, PermUserRole.class);
            for (int i = 0; i < dimObjsSize; i++) {
                dimObj = dimObjs.get(i);
                dimObjId = dimObj.get(dimFieldKey + "_id");
                dimObjName = dimObj.getString(dimFieldKey + ".name");
                includeSubOrg = dimObj.getBoolean("org_includesuborg");
                DynamicObjectCollection userCollection = dimObj.getDynamicObjectCollection(USERLIST);
                int userColSize = userCollection.size();
                // Organizations without users are rejected unless the dimension is single-org.
                if (0 == userColSize && !isSingleOrg) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("“%s”未添加用户。",
                            "RoleAssignUserPlugin_36", SYSTEM_TYPE, new Object[0]), dimObjName));
                    return;
                }
                for (int j = 0; j < userColSize; j++) {
                    DynamicObject row = userCollection.get(j);
                    user = (DynamicObject) row.get("user");
                    if (null != user) {
                        userId = user.getLong("id");
                        userName = user.getString("name");
                        // A robot user stops the save and asks to remove robot users;
                        // confirmCallBack handles the answer.
                        if (robotIds.contains(userId)) {
                            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("robotUser", this);
                            this.getView().showConfirm(ResManager.loadKDString("“机器人用户”不可通过“通用角色”进行授权，是否删除？",
                                    "RoleAssignUserPlugin_46", SYSTEM_TYPE, new Object[0]), MessageBoxOptions.OKCancel,confirmCallBacks);
                            return;
                        }
                        // Dates are read only when validity-time checking is on; a start after the
                        // end stops the save. Either date may be null.
                        if (enableValidateTime) {
                            starttime = (Date) row.get("starttime");
                            endtime = (Date) row.get("endtime");
                            if (starttime != null && endtime != null && starttime.after(endtime)) {
                                showNotValidTime();
                                return;
                            }
                        }
                        // The duplicate key concatenates role, dimension entity, dimension id,
                        // include flag and user id: role "R1", entity "E", dimension 10, false,
                        // user 7 give "R1E10false7". The same user under the same organization
                        // with a different include flag therefore counts as a separate assignment.
                        if (!checkDuplicRoleDimUser.add(roleId + curCtrlTypeEntNum + dimObjId + includeSubOrg + userId)) {
                            this.getView().showErrorNotification(String.format(ResManager
                                            .loadKDString("存在重复的角色-%s-用户，角色：%s，%s：%s，包含下级：%s，用户：%s。", "EXISTS_DUPLIC_ROLEDIMUSER",
                                                    SYSTEM_TYPE, new Object[0]),
                                    ctrlTypeName, roleName, ctrlTypeName, dimObjName, includeSubOrg ? ResManager
                                            .loadKDString("是", "YES", SYSTEM_TYPE, new Object[0]) : ResManager
                                            .loadKDString("否", "NO", SYSTEM_TYPE, new Object[0]), userName));
                            return;
                        }

                        // The include flag is stored as "1" or "0"; a null flag is treated as "0".
                        String fisincludesuborg = (null != includeSubOrg && includeSubOrg) ? "1" : "0";
                        Long finalUserId = userId;
                        Object finalDimObjId = dimObjId;
                        // Looks up the baseline row with the same role, dimension, type, include
                        // flag and user, so the rebuilt row carries that row's stored fid.
                        Optional<PermUserRole> optional = preList.stream()
                            .filter(x -> x.getFroleid().equals(roleId) && x.getForgid().equals(finalDimObjId) && x.getFdimtype().equals(curCtrlTypeEntNum)
                                && x.getFisincludesuborg().equals(fisincludesuborg) && x.getFuserid().equals(finalUserId))
                            .findFirst();
                        if (optional.isPresent()) {
                            PermUserRole permUserRole = optional.get();
                            if (null != permUserRole) {
                                fid = permUserRole.getFid();
                            }
                        }
                        // The dimension id is cast to Long, so the id property read above must
                        // hold a Long.
                        ur = new PermUserRole(fid, (Long) dimObjId, userId, roleId, fisincludesuborg, curCtrlTypeEntNum, starttime, endtime);
                        afterList.add(ur);
                        // Only enabled users are passed on to licence assignment after the save.
                        if (user.getBoolean("enable")) {
                            allUserIds.add(userId);
                        }
                    }
                }
            }
            // Set differences against the baseline: baseline {A, B} and grid {B, C} give delList
            // {A} and addList {C}, so unchanged B is neither deleted nor reinserted.
            delList = ListUtil.removeAll(preList, afterList);
            addList = ListUtil.removeAll(afterList, preList);
            addParamList = wrapAddParamList(addList);
            save2DB(delList, addParamList);
            busiAfterSave(roleId, allUserIds, delList, addList, afterList);
        } catch (Exception e) {
            logger.error("RoleAssignUserPlugin.saveOrgUser error", e);
            showFailTips(e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * 用户为模式的保存
     *
     * @param urCount
     * @param robotIds
     */
    private void saveUserOrg(Long urCount, List<Long> robotIds) {
        // User-on-left counterpart of saveOrgUser: walks users, then each user's dimension
        // objects, with the same checks, duplicate key and baseline diff.
        List<PermUserRole> delList;
        List<PermUserRole> addList;
        List<Object[]> addParamList;
        try {
            PermUserRole ur;
            DynamicObject role = (DynamicObject) getModel().getValue("role_number");
            String roleId = (String) role.getPkValue();
            String roleName = role.getString("name");
            DynamicObjectCollection userCollection = getModel().getEntryEntity(USERLIST);
            int userColSize = userCollection.size();
            if (0 == userColSize && 0 == urCount) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先添加“用户”。",
                        "RoleAssignUserPlugin_21", SYSTEM_TYPE, new Object[0]));
                return;
            }
            Set<Object> checkDuplicRoleDimUser = new HashSet<>(userColSize);
            Set<Long> allUserIds = new HashSet<>(userColSize);
            final List<PermUserRole> afterList = new ArrayList<>(userColSize);
            DynamicObject dimObj;
            DynamicObject userObj;
            DynamicObject user;
            Long dimObjId;
            String dimObjName;
            Long userId;
            String userName = null;
            Date startTime = null;
            Date endTime = null;
            Boolean includeSubOrg = false;
            String fid = "";
            boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
            String preListStr = getPageCache().getBigObject(PRE_LIST);
            List<PermUserRole> preList = StringUtils.isEmpty(preListStr) ? new ArrayList<>(1) : SerializationUtils.fromJsonStringToList(preListStr, PermUserRole.class);
            for (int i = 0; i < userColSize; i++) {
                userObj = userCollection.get(i);
                user = userObj.getDynamicObject("user");
                // Rows without a user are skipped silently, and so are dimension rows without a
                // dimension object.
                if (user != null) {
                    userId = user.getLong("id");
                    userName = user.getString("name");
                    if (robotIds.contains(userId)) {
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("robotUser", this);
                        this.getView().showConfirm(ResManager.loadKDString("“机器人用户”不可通过“通用角色”进行授权，是否删除？",
                                "RoleAssignUserPlugin_46", SYSTEM_TYPE, new Object[0]), MessageBoxOptions.OKCancel,confirmCallBacks);
                        return;
                    }
                    DynamicObjectCollection dimObjs = userObj.getDynamicObjectCollection("orglist");
                    int dimObjsSize = dimObjs.size();
                    if (0 == dimObjsSize) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("“%s” 未选择",
                                "RoleAssignUserPlugin_40", SYSTEM_TYPE, new Object[0]), userName) + ctrlTypeName + "。");
                        return;
                    }
                    for (int j = 0; j < dimObjsSize; j++) {
                        dimObj = dimObjs.get(j);
                        Object dim = dimObj.get(dimFieldKey);
                        if (null != dim) {
                            dimObjId = ((DynamicObject) dim).getLong("id");
                            includeSubOrg = dimObj.getBoolean("org_includesuborg");
                            if (enableValidateTime) {
                                startTime = (Date) dimObj.get("starttime");
                                endTime = (Date) dimObj.get("endtime");
                                if (startTime != null && endTime != null && startTime.after(endTime)) {
                                    showNotValidTime();
                                    return;
                                }
                            }
                            if (!checkDuplicRoleDimUser.add(roleId + curCtrlTypeEntNum + dimObjId + includeSubOrg + userId)) {
                                dimObjName = dimObj.getString(dimFieldKey + ".name");
                                this.getView().showErrorNotification(String.format(ResManager
                                                .loadKDString("存在重复的角色-%s-用户，角色：%s，%s：%s，包含下级：%s，用户：%s。", "EXISTS_DUPLIC_ROLEDIMUSER",
                                                        SYSTEM_TYPE, new Object[0]),
                                        ctrlTypeName, roleName, ctrlTypeName, dimObjName, includeSubOrg ? ResManager
                                                .loadKDString("是", "YES", SYSTEM_TYPE, new Object[0]) : ResManager
                                                .loadKDString("否", "NO", SYSTEM_TYPE, new Object[0]), userName));
                                return;
                            }

                            String fisincludesuborg = (null != includeSubOrg && includeSubOrg) ? "1" : "0";
                            Long finalUserId = userId;
                            Object finalDimObjId = dimObjId;
                            Optional<PermUserRole> optional = preList.stream()
                                    .filter(x -> x.getFroleid().equals(roleId) && x.getForgid().equals(finalDimObjId) && x.getFdimtype().equals(curCtrlTypeEntNum)
                                            && x.getFisincludesuborg().equals(fisincludesuborg) && x.getFuserid().equals(finalUserId))
                                    .findFirst();
                            if (optional.isPresent()) {
                                PermUserRole permUserRole = optional.get();
                                if (null != permUserRole) {
                                    fid = permUserRole.getFid();
                                }
                            }
                            ur = new PermUserRole(fid, dimObjId, userId, roleId, fisincludesuborg, curCtrlTypeEntNum, startTime, endTime);
                            afterList.add(ur);
                            if (user.getBoolean("enable")) {
                                allUserIds.add(userId);
                            }
                        }
                    }
                }
            }
            delList = ListUtil.removeAll(preList, afterList);
            addList = ListUtil.removeAll(afterList, preList);
            addParamList = wrapAddParamList(addList);
            save2DB(delList, addParamList);
            busiAfterSave(roleId, allUserIds, delList, addList, afterList);
        } catch (Exception e) {
            logger.error("RoleAssignUserPlugin.saveUserOrg error", e);
            showFailTips(e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * 保存到数据库
     */
    private void save2DB(List<PermUserRole> delList, List<Object[]> addParamList) {
        // Deletes and inserts share one required transaction; any failure marks it for rollback,
        // so a failed save leaves the stored rows as they were.
        try (TXHandle txHandle = TX.required()) {
            try {
                // Deletion is by distinct fid, split into batches by SqlUtil.syncDel using the
                // configured batch size.
                Set<String> delFidSet = delList.stream().map(PermUserRole::getFid).collect(Collectors.toSet());
                if (!CollectionUtils.isEmpty(delFidSet)) {
                    SqlUtil.syncDel(new ArrayList<>(delFidSet), "delete from t_perm_userrole", "fid",
                        PermHelperConst.SQL_INSERT_BATCH_NUM, DBRoute.base);
                }
                if (!CollectionUtils.isEmpty(addParamList)) {
                    String sql = "insert into t_perm_userrole(fid,forgid,fuserid,froleid, fisincludesuborg, fsource, fbizroleid, fdimtype,fstarttime, fendtime)" +
                        " values (?,?,?,?,?,?,?,?,?,?)";
                    // Splits inserts into size / constant + 1 chunks; for instance 12000 rows with
                    // a constant of 5000 give 12000/5000 + 1 = 3 chunks, each run as one batch
                    // execute.
                    int m = addParamList.size() / PermHelperConst.SQL_INSERT_BATCH_NUM_5000 + 1;
                    List<List<Object[]>> mainListAvg = ListUtil.averageAssign(addParamList, m);
                    for (int i = 0; i < mainListAvg.size(); i++) {
                        int finalI = i;
                        DB.executeBatch(DBRoute.base, sql, mainListAvg.get(finalI));
                    }
                }
            } catch (Exception e2) {
                txHandle.markRollback();
                logger.error("RoleAssignUserPlugin.save2DB error", e2);
                throw new KDBizException(new ErrorCode("0", e2.getMessage()));
            }
        }
    }

    /**
     * 为新增记录分配fid并生成插入参数
     */
    private List<Object[]> wrapAddParamList(List<PermUserRole> addList) {
        // Gives each new PermUserRole a fresh fid and turns it into insert parameters. Returns an
        // empty list for no rows, so save2DB skips the insert.
        if (CollectionUtils.isEmpty(addList)) {
            return new ArrayList<>(1);
        }
        int size = addList.size();
        List<Future> futureList = new ArrayList<>(1);
        // Chunks by the plain batch constant: size / constant + 1 chunks, each handled by its own
        // pool task.
        int m = size / PermHelperConst.SQL_INSERT_BATCH_NUM + 1;
        List<List<PermUserRole>> listAvg = ListUtil.averageAssign(addList, m);
        for (int i = 0; i < listAvg.size(); i++) {
            int finalI = i;
            Future future = pool.submit(new Callable<List<Object[]>>() {
                @Override
                public List<Object[]> call() throws Exception {
                    try {
                        List<PermUserRole> avgList = listAvg.get(finalI);
                        int avgSize = avgList.size();
                        List<Object[]> paramList = new ArrayList<>(avgSize);
                        // Each task asks DB.genStringIds for exactly as many ids as its chunk
                        // holds and writes them onto the shared PermUserRole objects.
                        String[] newFids = DB.genStringIds("t_perm_userrole", avgSize);
                        for (int j = 0; j < avgSize; j++) {
                            PermUserRole pur = avgList.get(j);
                            pur.setFid(newFids[j]);
                            // Parameter order follows the insert statement: fid, dimension id,
                            // user, role, include flag, then the fixed source and business role
                            // values, dimension entity and the two dates.
                            paramList.add(new Object[]{newFids[j], pur.getForgid(), pur.getFuserid(), pur.getFroleid(), pur.getFisincludesuborg(), "2", 0,
                                curCtrlTypeEntNum, pur.getFstarttime(), pur.getFendtime()});
                        }
                        return paramList;
                    } catch (Exception e) {
                        logger.error("RoleAssignUserPlugin.wrapAddParamList.call error.", e);
                        throw new KDBizException(new ErrorCode("0", e.getMessage()));
                    }
                }
            });
            futureList.add(future);
        }
        if (CollectionUtils.isEmpty(futureList)) {
            return new ArrayList<>(1);
        }
        // Futures are read in submission order, so the combined list keeps chunk order; any
        // failing task aborts the whole save as a KDBizException.
        List<Object[]> paramList = new ArrayList<>(futureList.size());
        for (Object future : futureList) {
            try {
                Object obj = ((Future) future).get();
                paramList.addAll((List<Object[]>) obj);
            } catch (Exception e) {
                logger.error("RoleAssignUserPlugin.wrapAddParamList, for futureList error.", e);
                throw new KDBizException(new ErrorCode("0", e.getMessage()));
            }
        }
        return paramList;
    }

    /**
     * Prepares a new page: single-org dimensions lock the main list and organization buttons,
     * previous/next are hidden unless the page came from a list, and a role passed in the roleId
     * parameter is loaded.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        /**单据机构维度 隐藏组织列表按钮、设置默认组织列表为只读*/
        if (PermFormCommonUtil.isSingleOrg(curCtrlType)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{mainListName, "org_new", "org_del"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"imageap", "orguser_org"});
        }
        String customParam = (String) this.getView().getFormShowParameter().getCustomParam("FromList");
        if (StringUtils.isEmpty(customParam)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_previous", "bar_next"});
        }
        //设置组织编码和组织号码的可见性
        setDimFieldVisible();
        String roleId = (String) this.getView().getFormShowParameter().getCustomParam("roleId");
        if (StringUtils.isNotEmpty(roleId)) {
            this.getPageCache().put(RoleAssignUserPlugin.PGCACHE_CURPKVALUE, roleId);
            // 角色默认赋值
            this.getModel().setValue(ROLENUMBER, roleId);
            refreshThisForm2(roleId);
        }

        // 设置F7选择器用户过滤
        setUserEditFilter();
    }


    /**
     * After binding, the first main row is selected and clicked so the display grid shows its
     * children; the click's writes are not left as unsaved changes.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        int mainListSize = getModel().getEntryRowCount(mainListName);
        if (mainListSize > 0) {
            EntryGrid mainList = this.getControl(mainListName);
            mainList.selectRows(0);
            mainList.entryRowClick(0);
            getModel().setDataChanged(false);
        }
    }

    /**
     * 设置f7用户选择器过滤
     */
    private void setUserEditFilter() {
        // The user F7 always opens in org-base-admin mode.
        BasedataEdit userEdit = getControl("user");
        userEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent evt) {
                evt.getFormShowParameter().setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
            }
        });
    }

    private void setOrgEditFilter(){
        OrgEdit orgEdit = getControl("org_number");
        orgEdit.setIsOrgBaseAdmin(true);
    }

    /**
     * 按角色加载分配数据到页面
     */
    private void refreshThisForm2(String pRoleId) {
        // Reloads the role's assignments into the grids. Child and display rows are deleted before
        // main rows, then the data are grouped by user or by dimension-object key depending on the
        // layout.
        IDataModel dataModel = getModel();
        if (StringUtils.isEmpty(pRoleId)) {
            return;
        }
        int listRowCount = dataModel.getEntryRowCount(mainListName);
        int listSubRowCount = dataModel.getEntryRowCount(subListName);
        if (listSubRowCount != 0) {
            /**子页面中先删除后新建*/
            dataModel.deleteEntryData(subListName);
            dataModel.deleteEntryData(subListName + "_visiable");
        }
        if (listRowCount != 0) {
            dataModel.deleteEntryData(mainListName);
        }
        if (dimObjInLeft) {
            Map<String, List<PermUserRole>> orgUserMap = OrgUserHelper.getOrgUserMapByRoleAndDim(pRoleId, curCtrlTypeEntNum);
            // No stored rows: only the single-org default row may be created.
            if (CollectionUtils.isEmpty(orgUserMap)) {
                handleSingleOrg();
                return;
            }
            handleOrgUser(orgUserMap);
        } else {
            Map<Long, List<PermUserRole>> userOrgMap = OrgUserHelper.getUserOrgMapByRoleAndDim(pRoleId, curCtrlTypeEntNum);
            if (CollectionUtils.isEmpty(userOrgMap)) {
                handleSingleOrg();
                return;
            }
            handleUserOrg(userOrgMap);
        }
    }

    /**
     * 处理用户-组织模式，查询数据展示到页面上
     *
     * @param userOrgMap
     */
    private void handleUserOrg(Map<Long, List<PermUserRole>> userOrgMap) {
        // Fills one user row per map entry, and under each user one dimension row per stored
        // assignment, building the baseline list at the same time.
        List<PermUserRole> userRoleList;
        IDataModel dataModel = getModel();
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        DynamicObject role = (DynamicObject) this.getModel().getValue("role_number");
        String roleId = (String) role.getPkValue();
        int size = userOrgMap.size();
        List<PermUserRole> preList = new ArrayList<>(size);
        PermUserRole ur = null;
        //批量新建行
        dataModel.batchCreateNewEntryRow("userlist", size);
        int userIndex = 0;
        for (Map.Entry<Long, List<PermUserRole>> map : userOrgMap.entrySet()) {
            Long userId = map.getKey();
            userRoleList = map.getValue();
            dataModel.setValue("user_id_temp", userId, userIndex);
            dataModel.setValue("user", userId, userIndex);
            // The user row must be current so the batch-created orglist rows below become its
            // children.
            dataModel.setEntryCurrentRowIndex(USERLIST, userIndex);

            // A user with no assignments keeps an empty row and adds nothing to the baseline.
            if (CollectionUtils.isEmpty(userRoleList)) {
                userIndex++;
                continue;
            }

            // beginInit/endInit wrap the bulk fill so child rows are created without the change
            // events of a normal edit.
            getModel().beginInit();
            TableValueSetter vs = new TableValueSetter();

            for (PermUserRole permUserRole : userRoleList) {
                String fid = permUserRole.getFid();
                Long orgId = permUserRole.getForgid();
                vs.addField("org_id_temp", new Object[]{orgId});
                ur = new PermUserRole();
                ur.setFid(fid);
                ur.setFuserid(userId);
                ur.setForgid(orgId);
                ur.setFroleid(roleId);
                String includeSub = permUserRole.getFisincludesuborg();
                ur.setFisincludesuborg(includeSub);
                ur.setFdimtype(curCtrlTypeEntNum);
                // Organization dimensions fill the number and include flag; other dimensions fill
                // the entity type and dimension id instead.
                if (isOrgDimType) {
                    vs.addField("org_number", new Object[]{orgId});
                    vs.addField("org_includesuborg", new Object[]{includeSub});
                } else {
                    vs.addField("dimentitynum", new Object[]{curCtrlTypeEntNum});
                    vs.addField("dim_num", new Object[]{orgId});
                }
                if (enableValidateTime) {
                    Date fstarttime = permUserRole.getFstarttime();
                    Date fendtime = permUserRole.getFendtime();
                    ur.setFstarttime(fstarttime);
                    ur.setFendtime(fendtime);
                    vs.addField("starttime", new Object[]{fstarttime});
                    vs.addField("endtime", new Object[]{fendtime});
                }
                // Baseline rows carry the stored fid, so a save can match unchanged rows.
                preList.add(ur);
            }
            ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow("orglist", vs);
            getModel().endInit();
            userIndex++;
        }
        // The baseline is cached only after all rows are built; saves read it from PRE_LIST.
        getView().updateView("orglist");
        // 展示的时候缓存至内存中
        getPageCache().putBigObject(PRE_LIST, SerializationUtils.toJsonString(preList));
    }

    /**
     * 处理组织-用户模式，查询数据展示到页面上
     *
     * @param orgUserMap
     */
    private void handleOrgUser(Map<String, List<PermUserRole>> orgUserMap) {
        IDataModel dataModel = getModel();
        // Keys are "dimensionId_includeFlag"; the filter and map keep the part before the first
        // "_", collecting the distinct ids for one name lookup.
        Set<Long> collect = orgUserMap.keySet().stream().filter(x -> {
            String[] sp = x.split("_", 2);
            if (null != sp && sp.length > 0) {
                return true;
            }
            return false;
        }).map(y -> {
            String[] sp = y.split("_", 2);
            if (null != sp && sp.length > 0) {
                return Long.valueOf(sp[0]);
            }
            return 0L;
        }).collect(Collectors.toSet());

        Map<Long, String> dimNameMap = IsoDimHelper.getDimNameMap(new ArrayList<>(collect), curCtrlTypeEntNum);

        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        DynamicObject role = (DynamicObject) this.getModel().getValue("role_number");
        String roleId = (String) role.getPkValue();
        int size = orgUserMap.size();
        List<PermUserRole> preList = new ArrayList<>(size);
        PermUserRole ur = null;
        dataModel.batchCreateNewEntryRow("orglist", size);

        int orgIndex = 0;
        for (Map.Entry<String, List<PermUserRole>> map : orgUserMap.entrySet()) {
            String key = map.getKey();
            List<PermUserRole> value = map.getValue();
            // Splits at the first "_" only: "10_1" gives id 10 and flag "1", and "10_" gives an
            // empty flag, which becomes "0".
            String[] split = key.split("_", 2);
            Long orgId = Long.valueOf(split[0]);
            String includeSub = StringUtils.isEmpty(split[1]) ? "0" : split[1];
            dataModel.setValue("org_id_temp", orgId, orgIndex);
            if (isOrgDimType) {
                dataModel.setValue("org_number", orgId, orgIndex);
                dataModel.setValue("org_includesuborg", !("0".equals(includeSub)), orgIndex);
            } else {
                dataModel.setValue("dimentitynum", curCtrlTypeEntNum, orgIndex);
                dataModel.setValue("dim_num", orgId, orgIndex);

                String dimName = dimNameMap.get(orgId);
                dataModel.setValue("dim_name", dimName, orgIndex);
            }

            // The dimension row is made current so the user rows created below become its
            // children.
            dataModel.setEntryCurrentRowIndex(ORGLIST, orgIndex);

            // Keeps only the entry's rows whose dimension id and include flag both match the key.
            List<PermUserRole> userRoleList = value.stream().filter(x -> x.getForgid().equals(orgId) && x.getFisincludesuborg().equals(includeSub)).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(userRoleList)) {
                orgIndex++;
                continue;
            }

            getModel().beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField("user_id_temp");
            vs.addField("user");
            if (enableValidateTime) {
                vs.addField("starttime");
                vs.addField("endtime");
            }

            for (PermUserRole permUserRole : userRoleList) {
                String fid = permUserRole.getFid();
                Long userId = permUserRole.getFuserid();
                if (enableValidateTime) {
                    // With validity time on, dates come from the first row for the same dimension
                    // object and user in this list.
                    Optional<PermUserRole> first = userRoleList.stream().filter(x -> x.getForgid().equals(orgId) && x.getFuserid().equals(userId)).findFirst();
                    if (first.isPresent()) {
                        PermUserRole pur = first.get();
                        Date fstarttime = pur.getFstarttime();
                        Date fendtime = pur.getFendtime();

                        ur = new PermUserRole(fid, orgId, userId, roleId, includeSub, curCtrlTypeEntNum, fstarttime, fendtime);
                        preList.add(ur);
                        // Row values follow the order of addField calls: user_id_temp, user, then
                        // dates when enabled.
                        vs.addRow(new Object[]{userId, userId, fstarttime, fendtime});
                    } else {
                        ur = new PermUserRole(fid, orgId, userId, roleId, includeSub, curCtrlTypeEntNum, null, null);
                        preList.add(ur);
                        vs.addRow(new Object[]{userId, userId, null, null});
                    }
                } else {
                    ur = new PermUserRole(fid, orgId, userId, roleId, includeSub, curCtrlTypeEntNum, null, null);
                    preList.add(ur);
                    vs.addRow(new Object[]{userId, userId});
                }
            }
            ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow("userlist", vs);
            getModel().endInit();
            orgIndex++;
        }
        getView().updateView("userlist");
        // 展示的时候缓存至内存中
        getPageCache().putBigObject(PRE_LIST, SerializationUtils.toJsonString(preList));
    }

    /**
     * 单组织维度且无分配数据时，默认添加根组织
     */
    private void handleSingleOrg() {
        // Single-org dimensions in the dimension-on-left layout get one root-organization row
        // without include flag when the role has no assignments; the other layout adds the root
        // under each user elsewhere.
        IDataModel dataModel = getModel();
        if (PermFormCommonUtil.isSingleOrg(curCtrlType)) {
            if (dimObjInLeft) {
                int newRowIndex = dataModel.createNewEntryRow(mainListName);
                Long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
                dataModel.setValue("org_id_temp", rootOrgId, newRowIndex);
                dataModel.setValue("org_number", rootOrgId, newRowIndex);
                dataModel.setValue("org_includesuborg", false, newRowIndex);
                dataModel.setEntryCurrentRowIndex(mainListName, newRowIndex);
            }
        }
    }

    /**
     * For user and org
     */
    private void refreshThisForm(String pRoleId) {
        // Older flat loader: reads the role's rows as one list and groups them through mainMap,
        // which maps a main id to its row index, so repeated main ids reuse one row.
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        IDataModel dataModel = getModel();
        if (StringUtils.isEmpty(pRoleId)) {
            return;
        }
        int listRowCount = dataModel.getEntryRowCount(mainListName);
        int listSubRowCount = dataModel.getEntryRowCount(subListName);
        if (listSubRowCount != 0) {
            /**子页面中先删除后新建*/
            dataModel.deleteEntryData(subListName);
            dataModel.deleteEntryData(subListName + "_visiable");
        }
        if (listRowCount != 0) {
            dataModel.deleteEntryData(mainListName);
        }
        List<PermUserRole> userRoleList = OrgUserHelper.getByRoleAndDim(pRoleId, curCtrlTypeEntNum);
        Map<Object, Integer> mainMap = new HashMap<>();
        Date startTime = null;
        Date endTime = null;
        int mainRowIndex = -1;
        Boolean includeSubOrg = false;
        if (CollectionUtils.isEmpty(userRoleList)) {
            if (PermFormCommonUtil.isSingleOrg(curCtrlType)) {
                if (dimObjInLeft) {
                    int newRowIndex = dataModel.createNewEntryRow(mainListName);
                    Long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
                    dataModel.setValue("org_id_temp", rootOrgId, newRowIndex);
                    dataModel.setValue("org_number", rootOrgId, newRowIndex);
                    dataModel.setValue("org_includesuborg", false, newRowIndex);
                    dataModel.setEntryCurrentRowIndex(mainListName, newRowIndex);
                }
            }
            return;
        }
        int size = userRoleList.size();
        for (int i = 0; i < size; i++) {
            PermUserRole permUserRole = userRoleList.get(i);
            Long fuserid = permUserRole.getFuserid();
            Long forgid = permUserRole.getForgid();
            Object mainObj;
            Object subObj;
            if (dimObjInLeft) {
                mainObj = forgid;
                subObj = fuserid;
            } else {
                mainObj = fuserid;
                subObj = forgid;
            }
            if (enableValidateTime) {
                startTime = permUserRole.getFstarttime();
                endTime = permUserRole.getFendtime();
            }
            // Records missing either id are skipped.
            if (mainObj == null || subObj == null) {
                continue;
            }
            String fisincludesuborg = permUserRole.getFisincludesuborg();
            // Include flag: empty or "0" means false, anything else true.
            includeSubOrg = StringUtils.isEmpty(fisincludesuborg) || "0".equals(fisincludesuborg) ? false : true;
            Integer entryRowIndex = mainMap.get(mainObj);
            if (entryRowIndex != null) {
                mainRowIndex = (int) entryRowIndex;
            } else {
                if (entryRowIndex == null) {
                    mainRowIndex = dataModel.createNewEntryRow(mainListName);
                    mainMap.put(mainObj, mainRowIndex);
                    if (dimObjInLeft) {
                        dataModel.setValue("org_id_temp", mainObj, mainRowIndex);
                        if (isOrgDimType) {
                            dataModel.setValue("org_number", mainObj, mainRowIndex);
                            dataModel.setValue("org_includesuborg", includeSubOrg, mainRowIndex);
                        } else {
                            dataModel.setValue("dimentitynum", curCtrlTypeEntNum, mainRowIndex);
                            dataModel.setValue("dim_num", mainObj, mainRowIndex);
                            DynamicObject dObjFromCache = BusinessDataServiceHelper.loadSingleFromCache(mainObj, curCtrlTypeEntNum);
                            // For a non-organization dimension that is not in the cache, the rest
                            // of this record is skipped; the main row and its map entry remain, so
                            // later records for that id still get child rows.
                            if (dObjFromCache == null) {
                                continue;
                            }
                            IDataEntityType dataEntityType = dObjFromCache.getDataEntityType();
                            if (dataEntityType instanceof BasedataEntityType) {
                                BasedataEntityType bet = (BasedataEntityType) dataEntityType;
                                String dimObjName = dObjFromCache.getString(bet.getNameProperty());
                                this.getModel().setValue("dim_name", dimObjName, mainRowIndex);
                            }
                        }
                    } else {
                        dataModel.setValue("user_id_temp", mainObj, mainRowIndex);
                        dataModel.setValue("user", mainObj, mainRowIndex);
                    }
                }
            }
            /**为子列表创建行索引*/
            dataModel.setEntryCurrentRowIndex(mainListName, mainRowIndex);
            /**创建子行*/
            int subRowIndex = dataModel.createNewEntryRow(subListName);
            if (dimObjInLeft) {
                dataModel.setValue("user_id_temp", subObj, subRowIndex);
                dataModel.setValue("user", subObj, subRowIndex);
                if (enableValidateTime) {
                    dataModel.setValue("starttime", startTime, subRowIndex);
                    dataModel.setValue("endtime", endTime, subRowIndex);
                }
            } else {
                dataModel.setValue("org_id_temp", subObj, subRowIndex);
                if (isOrgDimType) {
                    dataModel.setValue("org_number", subObj, subRowIndex);
                    dataModel.setValue("org_includesuborg", includeSubOrg, subRowIndex);
                } else {
                    dataModel.setValue("dimentitynum", curCtrlTypeEntNum, subRowIndex);
                    dataModel.setValue("dim_num", subObj, subRowIndex);
                }
                if (enableValidateTime) {
                    dataModel.setValue("starttime", startTime, subRowIndex);
                    dataModel.setValue("endtime", endTime, subRowIndex);
                }
            }
        }

        // Shows the first main row's children and clears the dirty flag that the fill set.
        EntryGrid eg = this.getControl(mainListName);
        int entryRowCount = getModel().getEntryRowCount(mainListName);
        if (entryRowCount > 0) {
            eg.selectRows(0);
            eg.entryRowClick(0);
        }
        getModel().setDataChanged(false);
    }

    /**
     * Stores the entry row count before the standard delete-entry operations, so afterDoOperation
     * can tell whether rows were really removed.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String opKey = null;
        if (e.getSource() instanceof FormOperate) {
            opKey = ((FormOperate) e.getSource()).getOperateKey();
            if (opKey.equals("org_deleteentry")) {
                cacheRowCountBeforeDel(ORGLIST, "pgCache_orgRowCount_beforeDel");
            } else if (opKey.equals("user_deleteentry")) {
                cacheRowCountBeforeDel(USERLIST, "pgCache_userRowCount_beforeDel");
            }
        }
    }

    private void cacheRowCountBeforeDel(String listName, String cacheName) {
        int rowCount = getModel().getEntryRowCount(listName);
        // Nothing is stored for an empty list, and compareRowCountForDel then does nothing.
        if (rowCount > 0) {
            this.getPageCache().put(cacheName, String.valueOf(rowCount));
        }
    }

    /**
     * After main rows are deleted, the display grid is cleared and row 0 is clicked so it shows
     * the new first row.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        if (opKey.equals("user_deleteentry")) {
            if (!dimObjInLeft) {
                getModel().deleteEntryData(ORGLISTVISIABLE);
                EntryGrid eg = this.getControl(mainListName);
                eg.entryRowClick(0);
            }
            compareRowCountForDel("pgCache_userRowCount_beforeDel", USERLIST);
        } else if (opKey.equals("org_deleteentry")) {
            if (dimObjInLeft) {
                getModel().deleteEntryData(USERLISTVISIABLE);
                EntryGrid eg = this.getControl(mainListName);
                eg.entryRowClick(0);
            }
            compareRowCountForDel("pgCache_orgRowCount_beforeDel", ORGLIST);
        }
    }

    /**
     * 比较删除前后的Row数量
     *
     * @param cacheName
     * @param listName
     */
    private void compareRowCountForDel(String cacheName, String listName) {
        // A changed row count sets the custom dirty flag that ifDataChanged checks alongside the
        // model's flag; the stored count is always removed.
        String rowCountBeforeDel = this.getPageCache().get(cacheName);
        if (StringUtils.isNotEmpty(rowCountBeforeDel)) {
            int listCount = getModel().getEntryRowCount(listName);
            if (listCount != Integer.parseInt(rowCountBeforeDel)) {
                this.getPageCache().put("pgCache_custom_dataChanged", "true");
            }
            this.getPageCache().remove(cacheName);
        }
    }

    /**
     * 选中子列表中的某行
     *
     * @param subListName
     * @param subListRowIndex
     */
    private void selectSubList(String subListName, int subListRowIndex) {
        // Makes a child-list row current in the model and selects it in the grid so both agree.
        this.getModel().setEntryCurrentRowIndex(subListName, subListRowIndex);
        EntryGrid eg = this.getControl(subListName);
        eg.selectRows(subListRowIndex);
    }

    /**
     * 打开指定角色的编辑页面
     */
    public boolean showForm(String roleId) {
        // Switches the page to another role by replacing the first page-id segment ("R1-abc"
        // becomes "R2-abc"). If a view with that id exists, its tab is activated and false is
        // returned; otherwise the current page reopens for the new role and true is returned.
        FormShowParameter param = this.getView().getFormShowParameter();
        String pageId = this.getView().getPageId();
        String[] pageIdSplit = pageId.split("-");
        String oldRoleId = pageIdSplit[0];
        pageIdSplit[0] = roleId;
        String newPageId = String.join("-", pageIdSplit);
        IFormView newFv = getView().getView(newPageId);
        if (newFv != null) {
            Tab tab = this.getView().getParentView().getParentView().getControl("_submaintab_");
            if (tab != null) {
                tab.activeTab(newPageId);
                this.getView().sendFormAction(this.getView().getParentView().getParentView());
            }
            return false;
        }
        param.getOpenStyle().setShowType(ShowType.InCurrentForm);
        param.setCustomParam("roleId", roleId);
        param.setPageId(newPageId);
        StringBuilder sbErrorInfo = new StringBuilder();
        // 切换角色编辑前先将之前的解锁掉
        if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
            MutexHelper.release("perm_role", OPERKEY_DONOTHING_ROLEASSIGNUSER, oldRoleId);
        }
        if (MutexHelper.require("perm_role", roleId, OPERKEY_DONOTHING_ROLEASSIGNUSER, true, sbErrorInfo)) {
            this.getView().setStatus(OperationStatus.EDIT);
        } else {
            this.getView().setStatus(OperationStatus.VIEW);
        }
        this.getView().showForm(param);
        return true;
    }

    /**
     * Reacts to role changes and to date edits in the display grids, which are copied back to the
     * child entries.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        curFormName = this.getModel().getDataEntityType().getName();
        String propName = e.getProperty().getName();
        if (propName.equals(ROLENUMBER)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            // A null old value is the first assignment of the role, made in afterCreateNewData; it
            // must not reopen the page.
            if (oldValue == null) {
                return;
            }
            //如果是取消了角色，那么替换回原角色，不影响数据状态
            if (newValue == null || newValue instanceof String && StringUtils.isEmpty((String) newValue)) {
                this.getModel().setValue(propName, oldValue);
                this.getModel().setDataChanged(false);
                return;
            }
            String roleId = ((DynamicObject) newValue).getString("id");
            // false means the target role's page already exists and was activated, so this page
            // closes; the flag is reset so beforeClosed does not prompt.
            if (!showForm(roleId)) {
                //目标角色页面已打开，则关闭本页面
                this.getModel().setDataChanged(false);
                this.getView().close();
            }
        } else if (dimObjInLeft && propName.equals("starttime_visiable")) {
            EntryGrid eg = this.getControl(ORGLIST);
            int[] rowIndexs = eg.getSelectRows();
            // With one organization selected, the display rows correspond by index to its user
            // children, so the date is copied to the same row index.
            if (rowIndexs.length == 1) {
                eg = this.getControl(USERLISTVISIABLE);
                int focusRow = eg.getEntryState().getFocusRow();
                Date startTime = (Date) this.getModel().getValue("starttime_visiable", focusRow);
                this.getModel().setValue("starttime", startTime, focusRow);
            } else {
                EntryGrid userEg = this.getControl(USERLISTVISIABLE);
                int focusRow = userEg.getEntryState().getFocusRow();
                Date startTime = (Date) this.getModel().getValue("starttime_visiable", focusRow);
                Object userId = this.getModel().getValue("user_id_temp_visiable", focusRow);
                // With several organizations selected, each one is made current and the date goes
                // to its first child whose user id matches the edited display row; organizations
                // without that user are unchanged.
                for (int curRow : rowIndexs) {
                    this.getModel().setEntryCurrentRowIndex(ORGLIST, curRow);
                    DynamicObjectCollection userCol = getModel().getEntryEntity(USERLIST);
                    int focusUserRow = 0;
                    for (DynamicObject user : userCol) {
                        if (user.get("user_id_temp").equals(userId)) {
                            this.getModel().setValue("starttime", startTime, focusUserRow);
                            break;
                        }
                        focusUserRow++;
                    }
                }
            }
        } else if (dimObjInLeft && propName.equals("endtime_visiable")) {
            EntryGrid eg = this.getControl(ORGLIST);
            int[] rowIndexs = eg.getSelectRows();
            if (rowIndexs.length == 1) {
                eg = this.getControl(USERLISTVISIABLE);
                int focusRow = eg.getEntryState().getFocusRow();
                Date endTime = (Date) this.getModel().getValue("endtime_visiable", focusRow);
                this.getModel().setValue("endtime", endTime, focusRow);
            } else {
                EntryGrid userEg = this.getControl(USERLISTVISIABLE);
                int focusRow = userEg.getEntryState().getFocusRow();
                Date endTime = (Date) this.getModel().getValue("endtime_visiable", focusRow);
                Object userId = this.getModel().getValue("user_id_temp_visiable", focusRow);
                for (int curRow : rowIndexs) {
                    this.getModel().setEntryCurrentRowIndex(ORGLIST, curRow);
                    DynamicObjectCollection userCol = getModel().getEntryEntity(USERLIST);
                    int focusUserRow = 0;
                    for (DynamicObject user : userCol) {
                        if (user.get("user_id_temp").equals(userId)) {
                            this.getModel().setValue("endtime", endTime, focusUserRow);
                            break;
                        }
                        focusUserRow++;
                    }
                }
            }
        } else if (!dimObjInLeft && propName.equals("starttime_visiable")) {
            EntryGrid eg = this.getControl(USERLIST);
            int[] rowIndexs = eg.getSelectRows();
            if (rowIndexs.length == 1) {
                eg = this.getControl(ORGLISTVISIABLE);
                int focusRow = eg.getEntryState().getFocusRow();
                Date startTime = (Date) this.getModel().getValue("starttime_visiable", focusRow);
                this.getModel().setValue("starttime", startTime, focusRow);
            } else {
                EntryGrid userEg = this.getControl(ORGLISTVISIABLE);
                int focusRow = userEg.getEntryState().getFocusRow();
                Date startTime = (Date) this.getModel().getValue("starttime_visiable", focusRow);
                Object orgId = this.getModel().getValue("org_id_temp_visiable", focusRow);
                for (int curRow : rowIndexs) {
                    this.getModel().setEntryCurrentRowIndex(USERLIST, curRow);
                    DynamicObjectCollection orgCol = getModel().getEntryEntity(ORGLIST);
                    int focusUserRow = 0;
                    for (DynamicObject org : orgCol) {
                        if (org.get("org_id_temp").equals(orgId)) {
                            this.getModel().setValue("starttime", startTime, focusUserRow);
                            break;
                        }
                        focusUserRow++;
                    }
                }
            }
        } else if (!dimObjInLeft && propName.equals("endtime_visiable")) {
            EntryGrid eg = this.getControl(USERLIST);
            int[] rowIndexs = eg.getSelectRows();
            if (rowIndexs.length == 1) {
                eg = this.getControl(ORGLISTVISIABLE);
                int focusRow = eg.getEntryState().getFocusRow();
                Date endTime = (Date) this.getModel().getValue("endtime_visiable", focusRow);
                this.getModel().setValue("endtime", endTime, focusRow);
            } else {
                EntryGrid userEg = this.getControl(ORGLISTVISIABLE);
                int focusRow = userEg.getEntryState().getFocusRow();
                Date endTime = (Date) this.getModel().getValue("endtime_visiable", focusRow);
                Object orgId = this.getModel().getValue("org_id_temp_visiable", focusRow);
                for (int curRow : rowIndexs) {
                    this.getModel().setEntryCurrentRowIndex(USERLIST, curRow);
                    DynamicObjectCollection orgCol = getModel().getEntryEntity(ORGLIST);
                    int focusUserRow = 0;
                    for (DynamicObject org : orgCol) {
                        if (org.get("org_id_temp").equals(orgId)) {
                            this.getModel().setValue("endtime", endTime, focusUserRow);
                            break;
                        }
                        focusUserRow++;
                    }
                }
            }
        }
    }


    /**
     * Adds picked dimension objects to the hidden entries. User-on-left adds them under each
     * selected user; dimension-on-left adds them as main rows. New organization rows start without
     * the include flag; other dimensions take the picker's name.
     */
    private void fillDimObjList(Map<Object, String> dimObjInfos) {
        EntryGrid eg = this.getControl(USERLIST);
        int[] rowIndexs = eg.getSelectRows();
        IDataModel dataModel = getModel();
        curFormName = dataModel.getDataEntityType().getName();
        if (!dimObjInLeft) {
            // Rejects the addition when objects times selected users exceeds the configured limit.
            checkSupport(dimObjInfos.size(), rowIndexs.length);

            for (int index = 0; index < rowIndexs.length; index++) {
                Map<Object, String> tempDimObjInfos = new HashMap<>(dimObjInfos);

                this.getModel().setEntryCurrentRowIndex(USERLIST, rowIndexs[index]);
                DynamicObjectCollection dimObjs = dataModel.getEntryEntity(ORGLIST);
                // Only with several users selected are objects already under a user skipped; a
                // single selection relies on the picker's exclusion filter.
                if (rowIndexs.length > 1) {
                    for (DynamicObject row : dimObjs) {
                        Object curDimObjId = row.get("org_id_temp");
                        tempDimObjInfos.remove(curDimObjId);
                    }
                }
                if (CollectionUtils.isEmpty(tempDimObjInfos) || CollectionUtils.isEmpty(tempDimObjInfos.entrySet())) {
                    continue;
                }
                this.getModel().beginInit();

                TableValueSetter vs = new TableValueSetter();
                vs.addField("dimentitynum");
                vs.addField("org_id_temp");
                vs.addField(dimFieldKey);
                if (isOrgDimType) {
                    vs.addField("org_includesuborg");
                } else {
                    vs.addField("dim_name");
                }
                for (Map.Entry<Object, String> entry : tempDimObjInfos.entrySet()) {
                    Object selDimObjId = entry.getKey();
                    if (isOrgDimType) {
                        vs.addRow(new Object[]{curCtrlTypeEntNum, selDimObjId, selDimObjId, false});
                    } else {
                        vs.addRow(new Object[]{curCtrlTypeEntNum, selDimObjId, selDimObjId, entry.getValue()});
                    }
                }
                ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow(ORGLIST, vs);
                this.getModel().endInit();
                this.getView().updateView(ORGLIST);
            }
        } else {
            DynamicObjectCollection dimObjs = dataModel.getEntryEntity(ORGLIST);
            // Dimension-on-left: drops picked ids already present, comparing as strings, so Long
            // and String keys still match.
            Set<Map.Entry<Object, String>> collect = dimObjInfos.entrySet().stream().filter(entry -> {
                if (CollectionUtils.isEmpty(dimObjs)) {
                    return true;
                }
                Object selDimObjId = entry.getKey();
                Optional<DynamicObject> first = dimObjs.stream().filter(row -> {
                    String strDimObjId = row.getString("org_id_temp");
                    if (strDimObjId.equals(String.valueOf(selDimObjId))) {
                        return true;
                    }
                    return false;
                }).findFirst();
                if (first.isPresent()) {
                    return false;
                } else {
                    return true;
                }
            }).collect(Collectors.toSet());

            this.getModel().beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField("dimentitynum");
            vs.addField("org_id_temp");
            vs.addField(dimFieldKey);
            if (isOrgDimType) {
                vs.addField("org_includesuborg");
            } else {
                vs.addField("dim_name");
            }
            for (Map.Entry<Object, String> entry : collect) {
                Object selDimObjId = entry.getKey();
                if (isOrgDimType) {
                    vs.addRow(new Object[]{curCtrlTypeEntNum, selDimObjId, selDimObjId, false});
                } else {
                    vs.addRow(new Object[]{curCtrlTypeEntNum, selDimObjId, selDimObjId, entry.getValue()});
                }
            }
            ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow(ORGLIST, vs);
            this.getModel().endInit();
            this.getView().updateView(ORGLIST);

            // Selects and clicks the last organization row, which is the last added one when any
            // were added.
            EntryGrid mainList = this.getControl(mainListName);
            int orgCount = dataModel.getEntryRowCount(ORGLIST);
            int curIndex = orgCount - 1;
            mainList.selectRows(curIndex);
            mainList.entryRowClick(curIndex);
        }
    }

    /**
     * Adds picked users: under each selected organization in the dimension-on-left layout, or as
     * new main rows in the other.
     */
    private void fillUserList(Set<Object> selUserIds) {
        EntryGrid eg = this.getControl(ORGLIST);
        int[] rowIndexs = eg.getSelectRows();
        curFormName = getModel().getDataEntityType().getName();
        IDataModel dataModel = getModel();
        if (dimObjInLeft) {
            checkSupport(rowIndexs.length, selUserIds.size());

            for (int curRow : rowIndexs) {
                Set<Object> tempSelUserIds = new HashSet<>(selUserIds);

                this.getModel().setEntryCurrentRowIndex(ORGLIST, curRow);
                DynamicObjectCollection userCol = getModel().getEntryEntity(USERLIST);
                // Existing users are skipped only when several organizations are selected; a
                // single selection relies on the picker's exclusion filter.
                if (rowIndexs.length > 1) {
                    //排除已经存在的数据 (仅在选中List都已有包含数据)
                    for (DynamicObject row : userCol) {
                        Object curUserId = row.get("user_id_temp");
                        tempSelUserIds.remove(curUserId);
                    }
                }
                if (!CollectionUtils.isEmpty(tempSelUserIds)) {
                    dataModel.beginInit();

                    TableValueSetter vs = new TableValueSetter();
                    vs.addField("user_id_temp");
                    vs.addField("user");
                    for (Object selUserId : tempSelUserIds) {
                        vs.addRow(new Object[]{selUserId, selUserId});
                    }
                    ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow(USERLIST, vs);
                    dataModel.endInit();
                }
            }
            this.getView().updateView(USERLIST);
        } else {
            DynamicObjectCollection userCol = getModel().getEntryEntity(USERLIST);
            EntryGrid mainList = this.getControl(mainListName);
            // User-on-left: keeps picked ids not already listed, comparing as strings.
            Set<Object> collect = selUserIds.stream().filter(selUserId -> {
                if (CollectionUtils.isEmpty(userCol)) {
                    return true;
                }
                Optional<DynamicObject> first = userCol.stream().filter(row -> {
                    String strUserId = row.getString("user_id_temp");
                    if (strUserId.equals(String.valueOf(selUserId))) {
                        return true;
                    }
                    return false;
                }).findFirst();
                if (first.isPresent()) {
                    return false;
                } else {
                    return true;
                }
            }).collect(Collectors.toSet());

            Long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
            // New rows are appended after the existing ones, so values are written from the old
            // size onward.
            int curIndex = userCol.size();
            this.getModel().batchCreateNewEntryRow(USERLIST, collect.size());
            boolean isSingleOrg = PermFormCommonUtil.isSingleOrg(curCtrlType);
            for (Object selUserId : collect) {
                this.getModel().setValue("user_id_temp", selUserId, curIndex);
                this.getModel().setValue("user", selUserId, curIndex);
                // For single-org dimensions each new user gets the root organization without
                // include flag, both in its hidden children and in the display grid.
                if (isSingleOrg) {
                    dataModel.setEntryCurrentRowIndex(USERLIST, curIndex);
                    dataModel.deleteEntryData(ORGLISTVISIABLE);
                    int newRowIndexVis = dataModel.createNewEntryRow(ORGLISTVISIABLE);
                    int newRowIndex = dataModel.createNewEntryRow(ORGLIST);
                    dataModel.setValue("org_id_temp_visiable", rootOrgId, newRowIndexVis);
                    dataModel.setValue("org_id_temp", rootOrgId, newRowIndex);
                    dataModel.setValue("org_includesuborg", false, newRowIndex);
                    dataModel.setValue("includesuborg_visiable", false, newRowIndexVis);
                    dataModel.setValue(dimVisibleFieldKey, rootOrgId, newRowIndexVis);
                }
                curIndex++;
            }

            // The last new row is selected and clicked; with nothing added, this targets the last
            // existing row.
            int lastIndex = curIndex - 1;
            mainList.selectRows(lastIndex);
            mainList.entryRowClick(lastIndex);
        }
    }

    /**
     * 分配数量检验 分配上限，不仅应该是后台保存时校验，针对页面上生成左右组数上亿数据情况，要在前台就提示以免出现性能问题
     *
     * @param orgCount
     * @param userCount
     */
    private void checkSupport(int orgCount, int userCount) {
        // Computes organizations times users, the number of rows the addition would create, and
        // throws KDBizException when it exceeds AssignPermConst.MAXCOUNT_USERROLE. BigDecimal
        // avoids int overflow; for example 2000 × 3000 = 6,000,000 is compared exactly. A zero
        // count passes.
        if (0 == orgCount || 0 == userCount) {
            return;
        }
        BigDecimal count = new BigDecimal(String.valueOf(orgCount)).multiply(new BigDecimal(String.valueOf(userCount)));
        if (count.compareTo(new BigDecimal(String.valueOf(AssignPermConst.MAXCOUNT_USERROLE))) > 0) {
            String format = ResManager.loadKDString("当前角色分配的组织用户将产生的较大数据量(%s行数据，超过预设上限%s行)，考虑性能问题，不允许继续添加。建议只分配根组织并勾选包含下级以减少分配量。",
                    "MAXCOUNT_USERROLE_DESC", SYSTEM_TYPE, new Object[0]);
            throw new KDBizException(String.format(format, count, AssignPermConst.MAXCOUNT_USERROLE));
        }
    }

    /**
     * Gatekeeper before the form opens: a special-user flag skips all checks, a caller-supplied
     * message cancels with that text, and otherwise the user must hold a specific permission on
     * perm_role.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        //特殊用户打开时不做校验
        String showFormSpecial = (String) e.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
        if ("true".equals(showFormSpecial)) {
            return;
        }

        String unableShowInfo = (String) e.getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
        if (StringUtils.isNotEmpty(unableShowInfo)) {
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
            return;
        }

        // 校验通用角色“分配”操作的功能权限
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), "83bfebc8000037ac",
                "perm_role", "80513208000000ac")) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("您没有“通用角色”的“分配”操作的功能权限。",
                    "RoleAssignUserPlugin_35", SYSTEM_TYPE, new Object[0]));
            return;
        }
    }

    /**
     * Rebuilds the display grid from the hidden children of the given main row.
     */
    public void showDataFromSubEntry(int curEntryRow) {
        curFormName = getModel().getDataEntityType().getName();
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        // Dimension-on-left: the organization is made current and each child user is copied; dates
        // are copied only when validity-time checking is on, and rows without a user object are
        // skipped.
        if (dimObjInLeft) {
            getModel().setEntryCurrentRowIndex(ORGLIST, curEntryRow);
            int userListRowCount = getModel().getEntryRowCount(USERLIST);
            if (userListRowCount <= 0) {
                return;
            }
            DynamicObjectCollection userList = getModel().getEntryEntity(USERLIST);
            if (null == userList || userList.isEmpty()) {
                return;
            }
            getModel().deleteEntryData(USERLISTVISIABLE);

            this.getModel().beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField("starttime_visiable");
            vs.addField("endtime_visiable");
            vs.addField("user_id_temp_visiable");
            vs.addField("user_visiable");
            for (DynamicObject user : userList) {
                Date startTime = enableValidateTime ? user.getDate("starttime") : null;
                Date endTime = enableValidateTime ? user.getDate("endtime") : null;
                Long innerKey = user.getLong("user_id_temp");
                Object uu = user.get("user");
                if (null == uu) {
                    continue;
                }
                vs.addRow(new Object[]{startTime, endTime, innerKey, ((DynamicObject) uu).get("id")});
            }
            ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow(USERLISTVISIABLE, vs);
            getModel().endInit();
            this.getView().updateView(USERLISTVISIABLE);
        } else {
            getModel().setEntryCurrentRowIndex(USERLIST, curEntryRow);
            DynamicObjectCollection orgList = getModel().getEntryEntity(ORGLIST);
            int orgListRowCount = orgList.size();
            // A user without dimension objects shows nothing, except for single-org dimensions,
            // where the root organization is added to both the hidden children and the display.
            if (orgListRowCount <= 0) {
                if (PermFormCommonUtil.isSingleOrg(curCtrlType)) {
                    Long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
                    getModel().deleteEntryData(ORGLISTVISIABLE);
                    int newRowIndexVis = getModel().createNewEntryRow(ORGLISTVISIABLE);
                    int newRowIndex = getModel().createNewEntryRow(ORGLIST);
                    getModel().setValue("org_id_temp_visiable", rootOrgId, newRowIndexVis);
                    getModel().setValue("org_id_temp", rootOrgId, newRowIndex);
                    getModel().setValue("org_includesuborg", false, newRowIndex);
                    getModel().setValue("includesuborg_visiable", false, newRowIndexVis);
                    getModel().setValue(dimVisibleFieldKey, rootOrgId, newRowIndexVis);
                }
                return;
            }
            if (CollectionUtils.isEmpty(orgList)) {
                return;
            }
            getModel().deleteEntryData(ORGLISTVISIABLE);
            Set<Long> collect = orgList.stream().map(x -> {
                return x.getLong("org_id_temp");
            }).collect(Collectors.toSet());

            // Dimension names are fetched in one call for all distinct ids and taken from the map
            // per row.
            Map<Long, String> dimNameMap = IsoDimHelper.getDimNameMap(new ArrayList<>(collect), curCtrlTypeEntNum);


            this.getModel().beginInit();

            TableValueSetter vs = new TableValueSetter();
            for (int index = 0; index < orgListRowCount; index++) {
                DynamicObject dynamicObject = orgList.get(index);
                Long innerKey = dynamicObject.getLong("org_id_temp");
                vs.addField("org_id_temp_visiable", new Object[]{innerKey});
                if (isOrgDimType) {
                    boolean includeSubOrg = dynamicObject.getBoolean("org_includesuborg");
                    vs.addField("includesuborg_visiable", new Object[]{includeSubOrg});
                } else {
                    vs.addField("dimentitynum_visible", new Object[]{curCtrlTypeEntNum});
                }
                vs.addField(dimVisibleFieldKey, new Object[]{innerKey});
                if (enableValidateTime) {
                    Date startTime = dynamicObject.getDate("starttime");
                    Date endTime = dynamicObject.getDate("endtime");
                    vs.addField("starttime_visiable", new Object[]{startTime});
                    vs.addField("endtime_visiable", new Object[]{endTime});
                }
                vs.addField("dim_name_visible", new Object[]{dimNameMap.get(innerKey)});
            }
            ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow(ORGLISTVISIABLE, vs);
            getModel().endInit();
            this.getView().updateView(ORGLISTVISIABLE);
        }
    }

    /**
     * 展示右下用的数据
     *
     * @param dimObjInfos
     * @param curFormName
     */
    private void showNewData(Map<Object, String> dimObjInfos, String curFormName) {
        // Fills the display grid with only the just-picked ids; used while several main rows are
        // selected, when no single row's children can be shown.
        IDataModel dataModel = getModel();
        if (dimObjInLeft) {
            dataModel.deleteEntryData(USERLISTVISIABLE);
            dataModel.beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField("user_id_temp_visiable");
            vs.addField("user_visiable");
            for (Object selUserId : dimObjInfos.keySet()) {
                vs.addRow(new Object[]{selUserId, selUserId});
            }
            ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow(USERLISTVISIABLE, vs);
            dataModel.endInit();
            this.getView().updateView(USERLISTVISIABLE);
        } else {
            dataModel.deleteEntryData(ORGLISTVISIABLE);
            dataModel.beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField("org_id_temp_visiable");
            if (isOrgDimType) {
                vs.addField("includesuborg_visiable");
            } else {
                vs.addField("dimentitynum_visible");
                vs.addField("dim_name_visible");
            }
            vs.addField(dimVisibleFieldKey);
            for (Map.Entry<Object, String> entry : dimObjInfos.entrySet()) {
                if (isOrgDimType) {
                    vs.addRow(new Object[]{entry.getKey(), false, entry.getKey()});
                } else {
                    vs.addRow(new Object[]{entry.getKey(), curCtrlTypeEntNum, entry.getValue(), entry.getKey()});
                }
            }
            ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow(ORGLISTVISIABLE, vs);
            dataModel.endInit();
            this.getView().updateView(ORGLISTVISIABLE);
        }
    }

    /**
     * Removes the ids of the given display rows from the children of every selected main row; the
     * ids are read from the display grid first, because those rows are deleted afterwards by the
     * caller.
     */
    public void deleteSubEntry(String subEntryName, int[] forDelArray) {
        EntryGrid eg = this.getControl(mainListName);
        int[] selectRows = eg.getSelectRows();
        List<Long> forDelId = new ArrayList<>();
        int curIndex;
        if (subEntryName.equals(USERLIST)) {
            for (int index = 0; index < forDelArray.length; index++) {
                Long userId = (Long) this.getModel().getValue("user_id_temp_visiable", forDelArray[index]);
                forDelId.add(userId);
            }
            for (curIndex = 0; curIndex < selectRows.length; curIndex++) {
                this.getModel().setEntryCurrentRowIndex(mainListName, selectRows[curIndex]);
                DynamicObjectCollection userCol = getModel().getEntryEntity(USERLIST);
                List<Integer> delIndexList = new ArrayList<>();
                // Indexes are gathered from the child list by position, so they point at this
                // row's children before any deletion.
                for (DynamicObject row : userCol) {
                    Long curUserId = row.getLong("user_id_temp");
                    if (forDelId.contains(curUserId)) {
                        delIndexList.add(userCol.indexOf(row));
                    }
                }
                int[] delIndexArr = null;
                if (delIndexList != null && delIndexList.size() > 0) {
                    delIndexArr = new int[delIndexList.size()];
                    for (int i = 0; i < delIndexList.size(); i++) {
                        delIndexArr[i] = delIndexList.get(i);
                    }
                    this.getModel().deleteEntryRows(USERLIST, delIndexArr);
                }
            }
        } else if (subEntryName.equals(ORGLIST)) {
            for (int index = 0; index < forDelArray.length; index++) {
                Long dimObjId = (Long) this.getModel().getValue("org_id_temp_visiable", forDelArray[index]);
                forDelId.add(dimObjId);
            }
            for (curIndex = 0; curIndex < selectRows.length; curIndex++) {
                this.getModel().setEntryCurrentRowIndex(mainListName, selectRows[curIndex]);
                DynamicObjectCollection orgCol = getModel().getEntryEntity(ORGLIST);
                List<Integer> delIndexList = new ArrayList<>();
                for (DynamicObject row : orgCol) {
                    Long curOrgId = row.getLong("org_id_temp");
                    if (forDelId.contains(curOrgId)) {
                        delIndexList.add(orgCol.indexOf(row));
                    }
                }
                int[] delIndexArr = null;
                if (delIndexList != null && delIndexList.size() > 0) {
                    delIndexArr = new int[delIndexList.size()];
                    for (int i = 0; i < delIndexList.size(); i++) {
                        delIndexArr[i] = delIndexList.get(i);
                    }
                    this.getModel().deleteEntryRows(ORGLIST, delIndexArr);
                }
            }
        }
    }

    /**
     * Resolves the isolation dimension: page cache first, then the edit parameter, then the plain
     * parameter, and DIM_ORG when neither is given. For a comma list only the first value is used
     * (logged as an error), mapped through getSuitableDimType; the result is cached.
     */
    private String getCtrlType() {
        String ctrlType = this.getPageCache().get("FormShowParam_dimension");
        if (StringUtils.isNotEmpty(ctrlType)) {
            return ctrlType;
        }
        ctrlType = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension_edit");
        if (StringUtils.isEmpty(ctrlType)) {
            ctrlType = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
        }
        if (StringUtils.isEmpty(ctrlType)) {
            ctrlType = "DIM_ORG";
        } else {
            String[] ctrlTyps = ctrlType.split(",");
            if (ctrlTyps.length > 1) {
                logger.error("其他体系传参不合约定，没有编辑状态，且隔离维度为多个");
            }
            ctrlType = ctrlTyps[0];
            String[] suitableDimType = PermCommonUtil.getSuitableDimType(ctrlType);
            ctrlType = suitableDimType[0];
        }
        this.getPageCache().put("FormShowParam_dimension", ctrlType);
        return ctrlType;
    }

    /**
     * Entity number of the dimension: page cache, then show parameter, then a perm_ctrltype lookup
     * by curCtrlType, so curCtrlType must be set first. A missing control type record makes the
     * lookup return null.
     */
    private String getCtrlTypeEntityNum() {
        String ctrlTypeEntNum = this.getPageCache().get("FormShowParam_CtrlType_EntityNum");
        if (StringUtils.isNotEmpty(ctrlTypeEntNum)) {
            return ctrlTypeEntNum;
        }
        ctrlTypeEntNum = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_CtrlType_EntityNum");
        if (StringUtils.isNotEmpty(ctrlTypeEntNum)) {
            this.getPageCache().put("FormShowParam_CtrlType_EntityNum", ctrlTypeEntNum);
            return ctrlTypeEntNum;
        }
        DynamicObject curCtrlTypeObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype", "bizobjectid.id", new QFilter[]{new QFilter("number", "=", curCtrlType)});
        ctrlTypeEntNum = curCtrlTypeObj.getString("bizobjectid.id");
        this.getPageCache().put("FormShowParam_CtrlType_EntityNum", ctrlTypeEntNum);
        return ctrlTypeEntNum;
    }

    /**
     * Localized control-type name found the same way, looked up by curCtrlTypeEntNum; it is used
     * in messages and picker captions.
     */
    private String getCtrlTypeName() {
        String ctrlTypeName = this.getPageCache().get("FormShowParam_CtrlType_Name");
        if (StringUtils.isNotEmpty(ctrlTypeName)) {
            return ctrlTypeName;
        }
        ctrlTypeName = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_CtrlType_Name");
        if (StringUtils.isNotEmpty(ctrlTypeName)) {
            this.getPageCache().put("FormShowParam_CtrlType_Name", ctrlTypeName);
            return ctrlTypeName;
        }
        DynamicObject curCtryTypeObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype", "name", new QFilter[]{new QFilter("bizobjectid", "=", curCtrlTypeEntNum)});
        ctrlTypeName = curCtryTypeObj.getLocaleString("name").getLocaleValue();
        this.getPageCache().put("FormShowParam_CtrlType_Name", ctrlTypeName);
        return ctrlTypeName;
    }

    /**
     * Organization dimensions use org_number; every other dimension uses dim_num.
     */
    private String getDimFieldKey() {
        String dimObjFieldKey = null;
        if ("DIM_ORG".equals(curCtrlType)) {
            dimObjFieldKey = "org_number";
        } else {
            dimObjFieldKey = "dim_num";
        }
        return dimObjFieldKey;
    }

    private String getDimVisibleFieldKey() {
        String dimObjFieldKey = null;
        if ("DIM_ORG".equals(curCtrlType)) {
            dimObjFieldKey = "org_number_visiable";
        } else {
            dimObjFieldKey = "dim_num_visible";
        }
        return dimObjFieldKey;
    }

    /**
     * Returns the display name of the current dimension entity; the argument does not affect the
     * result.
     */
    private String getDimEntityName(String dimFieldKey) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(curCtrlTypeEntNum);
        return dataEntityType.getDisplayName().getLocaleValue();
    }

    /**
     * 根据隔离维度隐藏不需要的字段
     */
    private void setDimFieldVisible() {
        // Shows organization columns or generic dimension columns, in the child grid for
        // dimension-on-left or in the display grid for user-on-left.
        boolean showOrg = "DIM_ORG".equals(curCtrlType);
        if (dimObjInLeft) {
            this.getView().setVisible(showOrg, new String[]{"org_number"});
            this.getView().setVisible(showOrg, new String[]{"org_name"});
            this.getView().setVisible(showOrg, new String[]{"org_includesuborg"});
            this.getView().setVisible(!showOrg, new String[]{"dim_name"});
            this.getView().setVisible(!showOrg, new String[]{"dim_num"});
        } else {
            this.getView().setVisible(showOrg, new String[]{"org_number_visiable"});
            this.getView().setVisible(showOrg, new String[]{"org_name_visiable"});
            this.getView().setVisible(showOrg, new String[]{"includesuborg_visiable"});
            this.getView().setVisible(!showOrg, new String[]{"dim_num_visible"});
            this.getView().setVisible(!showOrg, new String[]{"dim_name_visible"});
        }
    }

    /**
     * Adds the picked objects, then refreshes the display: with several users selected it shows
     * the picks, otherwise it reselects and re-clicks the focus user and rebuilds its display
     * directly.
     */
    private void showDimObjList(Map<Object, String> dimObjInfos) {
        fillDimObjList(dimObjInfos);
        if (!dimObjInLeft) {
            EntryGrid userList = this.getControl(USERLIST);
            int focusRow = userList.getEntryState().getFocusRow();
            int[] selectedRows = userList.getEntryState().getSelectedRows();
            if (selectedRows.length > 1) {
                showNewData(dimObjInfos, curFormName);
            } else {
                userList.selectRows(focusRow);
                userList.entryRowClick(focusRow);
                showDataFromSubEntry(focusRow);
            }

        }
    }

    /**
     * 组织模式下如果没有选择组织则默认选择当前单据机构
     */
    private void setDefualtOrgByGalaxyMode() {
        // Only in galaxy mode with org-manage mode 1, and only on the perm_roleorguser form, is an
        // organization row with the fixed id created and selected when none exists.
        if ((!RunModeServiceHelper.isGalaxyMode()) || OrgUnitServiceHelper.getOrgmanageMode() != 1) {
            return;
        }
        if (!"perm_roleorguser".equals(curFormName)) {
            return;
        }
        int orgs = this.getModel().getEntryRowCount(ORGLIST);
        if (orgs < 1) {
            int newIndex = this.getModel().createNewEntryRow(ORGLIST);
            this.getModel().setValue("org_number", 100000L, newIndex);
            selectSubList(ORGLIST, newIndex);
        }
    }

    /***
     * 操作日志差异性加工函数
     * @param oldUserRoleData
     * @param newUserRoleData
     */
    private String calcDiff(List<Map<String, Object>> oldUserRoleData,
                            List<Map<String, Object>> newUserRoleData) {
        // Summarizes two assignment lists for a log text. A pair counts as deleted when its (user,
        // dimension) pair is missing from the new list, and as added in the reverse case; null or
        // 0 ids are ignored. Counts are distinct ids, so old {(u1,o1),(u1,o2)} and new {(u1,o1)}
        // give one deleted user u1 and one deleted dimension o2.
        int delUserCount = 0;
        int delDimObjCount = 0;
        int newUserCount = 0;
        int newDimObjCount = 0;
        String delUserInfo = "";
        String delDimObjInfo = "";
        String newUserInfo = "";
        String newDimObjInfo = "";

        Set<Long> delUserIds = new HashSet<>();
        Set<Long> delDimObjIds = new HashSet<>();
        Set<Long> newUserIds = new HashSet<>();
        Set<Long> newDimObjIds = new HashSet<>();
        for (Map<String, Object> oldObj : oldUserRoleData) {
            Long oldUserId = (Long) oldObj.get("fuserid");
            Long oldDimObjId = (Long) oldObj.get("forgid");
            if (oldUserId != null && !oldUserId.equals(0l) && oldDimObjId != null && !oldDimObjId.equals(0l)) {
                boolean ifFound = false;
                for (Map<String, Object> newObj : newUserRoleData) {
                    Long newUserId = (Long) newObj.get("fuserid");
                    Long newDimObjId = (Long) newObj.get("forgid");
                    if (newUserId == null || newUserId.equals(0l) || newDimObjId == null ||
                            newDimObjId.equals(0l)) {
                        continue;
                    }
                    if (oldUserId.equals(newUserId) && oldDimObjId.equals(newDimObjId)) {
                        ifFound = true;
                        break;
                    }
                }
                if (!ifFound) {
                    delUserIds.add(oldUserId);
                    delDimObjIds.add(oldDimObjId);
                }
            }
        }
        for (Map<String, Object> newObj : newUserRoleData) {
            Long newUserId = (Long) newObj.get("fuserid");
            Long newDimObjId = (Long) newObj.get("forgid");
            if (newUserId != null && !newUserId.equals(0l) && newDimObjId != null &&
                    !newDimObjId.equals(0l)) {
                boolean ifFound = false;
                for (Map<String, Object> oldObj : oldUserRoleData) {
                    Long oldUserId = (Long) oldObj.get("fuserid");
                    Long oldDimObjId = (Long) oldObj.get("forgid");
                    if (oldUserId != null && !oldUserId.equals(0l) && oldDimObjId != null && !oldDimObjId.equals(0l)) {
                        if (oldUserId.equals(newUserId) && oldDimObjId.equals(newDimObjId)) {
                            ifFound = true;
                            break;
                        }
                    }
                }
                if (!ifFound) {
                    newUserIds.add(newUserId);
                    newDimObjIds.add(newDimObjId);
                }
            }
        }
        delUserCount = delUserIds.size();
        delDimObjCount = delDimObjIds.size();
        newUserCount = newUserIds.size();
        newDimObjCount = newDimObjIds.size();

        // Names are loaded only for non-empty id sets; a null map becomes an empty string in
        // getChangeInfo.
        Map<Object, DynamicObject> delUserMap = null;
        if (delUserCount > 0) {
            delUserMap = BusinessDataServiceHelper.loadFromCache(delUserIds.toArray(new Long[delUserCount]), "bos_user");
        }
        Map<Object, DynamicObject> delDimObjMap = null;
        if (delDimObjCount > 0) {
            delDimObjMap = BusinessDataServiceHelper.loadFromCache(delDimObjIds.toArray(new Long[delDimObjCount]), this.curCtrlTypeEntNum);
        }
        Map<Object, DynamicObject> newUserMap = null;
        if (newUserCount > 0) {
            newUserMap = BusinessDataServiceHelper.loadFromCache(newUserIds.toArray(new Long[newUserCount]), "bos_user");
        }
        Map<Object, DynamicObject> newDimObjMap = null;
        if (newDimObjCount > 0) {
            newDimObjMap = BusinessDataServiceHelper.loadFromCache(newDimObjIds.toArray(new Long[newDimObjCount]), this.curCtrlTypeEntNum);
        }
        delUserInfo = getChangeInfo(delUserMap);
        delDimObjInfo = getChangeInfo(delDimObjMap);
        newUserInfo = getChangeInfo(newUserMap);
        newDimObjInfo = getChangeInfo(newDimObjMap);

        // The resolved format string is filled with the twelve values in order: counts first, then
        // the name lists, with the control-type name before each dimension part.
        return ResManager.loadResFormat(ResManager.loadKDString("删除用户：%s个；删除%s：%s个；新增用户：%s个；新增%s：%s个；删除用户：[%s]；删除%s：[%s]；新增用户：[%s]；新增%s：[%s]",
                "RoleAssignUserPlugin_34", "bos-permission-formplugin", new Object[0]),
                "RoleAssignUserPlugin_26", SubSystemType.BASE, new Object[]{delUserCount, this.ctrlTypeName, delDimObjCount,
                        newUserCount, this.ctrlTypeName, newDimObjCount, delUserInfo, this.ctrlTypeName,
                        delDimObjInfo, newUserInfo, this.ctrlTypeName, newDimObjInfo});
    }

    /***
     * 操作日志差异性加工函数
     * @param map
     * @return 用户/组织名称集合
     */
    private String getChangeInfo(Map<Object, DynamicObject> map) {
        // Joins users by name and other objects by number, comma-separated with no trailing comma;
        // a null map gives "".
        if (map == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (DynamicObject obj : map.values()) {
            if (obj.getDataEntityType().getName().equals("bos_user")) {
                sb.append(obj.getString("name"));
            } else {
                sb.append(obj.getString("number"));
            }
            if (i < (map.size() - 1)) {
                sb.append(',');
            }
            i++;
        }
        return sb.toString();
    }

    /**
     * 根据roleid获取角色分配用户组织
     *
     * @param roleId
     * @return
     */
    private List<Map<String, Object>> loadUserRoleInfo(String roleId) {
        // Reads (user, dimension) pairs of the role for the current dimension entity only, in the
        // map shape calcDiff expects.
        final List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(8);
        String sql = "select fuserid, forgid from t_perm_userrole where froleid = ? and fdimtype = ? ";
        Object[] params = new Object[]{roleId, curCtrlTypeEntNum};
        DB.query(DBRoute.base, sql, params, new ResultSetHandler<Void>() {
            public Void handle(ResultSet rs) throws Exception {
                Map<String, Object> map = null;
                while (rs.next()) {
                    map = new HashMap<>();
                    map.put("fuserid", rs.getLong("fuserid"));
                    map.put("forgid", rs.getLong("forgid"));
                    list.add(map);
                }
                return null;
            }
        });
        return list;
    }

    /**
     * 过滤掉维度对象已不存在的记录
     *
     * @param arrUserRole
     */
    private DynamicObject[] filterOrgId(DynamicObject[] arrUserRole) {
        // Drops records whose org_id no longer exists in the dimension entity or fails the cached
        // custom dimension filter; order is kept. For org ids [1, 2, 3] where only 1 and 3 load,
        // records 1 and 3 are returned.
        if (arrUserRole == null || arrUserRole.length == 0) {
            return new DynamicObject[0];
        }
        int arrUserRoleLength = arrUserRole.length;
        List<DynamicObject> newList = new ArrayList<>(arrUserRoleLength);
        Set<Long> tempIdList = new HashSet<>(arrUserRoleLength);
        for (int i = 0; i < arrUserRoleLength; i++) {
            DynamicObject tempDObj = arrUserRole[i];
            newList.add(tempDObj);
            String orgId = tempDObj.getString("org_id");
            tempIdList.add(Long.parseLong(orgId));
        }

        List<QFilter> filterList = new ArrayList<>();
        filterList.add(new QFilter("id", "in", tempIdList));
        String dimObjQFilterCache = this.getPageCache().get("CustomQFilter_DimObjIds");
        if (StringUtils.isNotEmpty(dimObjQFilterCache)) {
            QFilter dimObjQFilter = QFilter.fromSerializedString(dimObjQFilterCache);
            filterList.add(dimObjQFilter);
        }
        // One load fetches all existing ids for the collected ids plus any cached custom filter;
        // matching below compares ids as strings.
        DynamicObject[] existArray = BusinessDataServiceHelper.load(this.curCtrlTypeEntNum, "id", filterList.toArray(new QFilter[filterList.size()]));
        List<DynamicObject> existIds = new ArrayList<>(existArray.length);
        for (DynamicObject existObj : existArray) {
            existIds.add(existObj);
        }

        Iterator<DynamicObject> iterator = newList.iterator();
        while (iterator.hasNext()) {
            DynamicObject curObj = iterator.next();
            String curId = curObj.getString("org_id");

            boolean ifFound = false;
            Iterator<DynamicObject> iterator2 = existIds.iterator();
            while (iterator2.hasNext()) {
                DynamicObject existObj = iterator2.next();
                String existId = existObj.getString("id");
                if (curId.equals(existId)) {
                    ifFound = true;
                    break;
                }
            }
            if (!ifFound) {
                iterator.remove();
            }
        }

        return newList.toArray(new DynamicObject[0]);
    }
}
