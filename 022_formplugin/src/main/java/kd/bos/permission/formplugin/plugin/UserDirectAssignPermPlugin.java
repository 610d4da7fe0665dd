package kd.bos.permission.formplugin.plugin;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.formplugin.util.UserFuncPermTreeUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Form plugin for assigning permissions directly to one user, per control dimension. Heavy loading
 * runs after a client round trip so the loading mask can show first.
 */
public class UserDirectAssignPermPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {

    public static final String PGCACHE_HASLOAD_ORGIDS = "pageCache_HasLoadOrgIds";
    /**  分配维度的  F7字段样式  **/
    private static final String PGCACHE_ORG_F7STYLE = "cache_org_f7style";
    public static final String PGCACHE_DATA_CHANGED = "pageCache_Data_Changed";
    public static final String BIZOBJID="perm_userperm";
    private static final String PGCACHE_DATARULE_FLAG_EMPTYDATA = "flag_EmptyData";
    private static final String PGCACHE_DATARULE_FLAG_DELDATA = "flag_DeleteData";
    private static final String PGCACHE_HASSET_PREFIX = "pgcache_hasset_prefix";

    private static final String SYSTEM_TYPE = "bos-permission-formplugin";
    private static final String VALUE_FALSE = "false";
    private static final String VALUE_TRUE = "true";
    private static final String ENABLECUSTOMPERMTREE = "enablecustompermtree";
    private static final String PGCACHE_HASINIT_CUSTOMTREE = "PGCache_hasInitialCustomPermTree";
    private static final String DIRECT_ASSIGN = "directassign";
    private String curCtrlType = null;
    private String curCtrlTypeName = null;
    private String curCtrlTypeEntNum = null;
    private String curCtrlTypeFieldKey = null;
    private boolean isOrgDimType = true;
    private static final String AFTERCREATENEW = "afterCreateNew";
    private static final Log logger = LogFactory.getLog(UserDirectAssignPermPlugin.class);

    /**
     * 表单数据新增事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Order matters: loadBaseInfo must set "user" before the deferred callback, because
        // loadPermInfo and the setup loaders read it.
        loadSomeInfoToPageCache();
        loadBaseInfo();
        // Defers loadPermInfo and loadSetupInfo to clientCallBack; the mask shown here is hidden
        // there.
        sendActionReFresh(AFTERCREATENEW);
        setDimVisible();
        setFieldPermOrDataRuleVisible();
        notifyTooMuchAssignPerm();
    }

    /**
     * The name sent here must match the name tested in clientCallBack, or the permission data is
     * never loaded. Duration 0 with async true asks the client to call back at once without
     * blocking.
     */
    private void sendActionReFresh(String afterCreateNewOrLoad) {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("name", afterCreateNewOrLoad);
        param.put("duration", 0);
        param.put("async", true);
        proxy.addAction("addClientCallBack", param);
        this.getView().showLoading(
            new LocaleString("zh_CN", ResManager.loadKDString("权限信息加载中...", "UserDirectAssignPermPlugin_20", SYSTEM_TYPE, new Object[0])));
    }

    /**
     * 客户端回调事件
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        String eName = e.getName();
        // An empty name returns before hideLoading, so the mask stays up in that case.
        if (StringUtils.isEmpty(eName)) {
            return;
        }

        // Only the after-create callback loads data; any other named callback just hides the mask.
        if (AFTERCREATENEW.equals(eName)) {
            loadPermInfo();
            String withAllLowLevel = getCurSelDimObjId().toString();
            loadSetupInfo(withAllLowLevel);
        }
        this.getView().hideLoading();
    }

    // 分配权限超出40万行提示
    private void notifyTooMuchAssignPerm() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String strUserId = (String)fsp.getCustomParam("paramUserId");
        // Without "paramUserId" the current login user is used; a non-numeric id makes
        // Long.valueOf throw.
        if (StringUtils.isEmpty(strUserId)) {
            strUserId = RequestContext.get().getUserId();
        }

        Long userId = Long.valueOf(strUserId);
        int assignPermCount = PermCommonUtil.queryDirectAssignPermSize(userId);
        if (assignPermCount > 400000) {
            getView().showMessage(
                String.format(
                    ResManager.loadKDString(
                        "当前被授权用户分配了太多权限数据(%s行，超过预设上限%s行)，会有较差性能体验，建议删去此处分配，请换用角色授权或全功能用户",
                        "UserDirectAssignPermPlugin_16", SYSTEM_TYPE, new Object[0]
                    ),
                    assignPermCount, 400000
                )
            );
        }
    }

    private void setFieldPermOrDataRuleVisible() {
        String fsp_hide_fieldpermTab = (String)this.getView().getFormShowParameter().getCustomParam("FormShowParam_Hide_FieldPermTab");
        String fsp_hide_datapermTab = (String)this.getView().getFormShowParameter().getCustomParam("FormShowParam_Hide_DataPermTab");
        if  (VALUE_TRUE.equals(fsp_hide_fieldpermTab)) {
            getView().setVisible(false, new String[]{"tabpage_fieldperm"});
        }
        if (VALUE_TRUE.equals(fsp_hide_datapermTab)) {
            getView().setVisible(false, new String[]{"tabpage_dataperm"});
            getView().setVisible(false, new String[]{"tabpage_datarules"});
        }

        // This block always sets both data tabs, so it decides their final visibility after the
        // hide parameter above.
        if (this.hasEnableOldDataRule) {
            this.getView().setVisible(true, new String[]{"tabpage_dataperm"});
            this.getView().setVisible(false, new String[]{"tabpage_datarules"});
        } else {
            this.getView().setVisible(false, new String[]{"tabpage_dataperm"});
            this.getView().setVisible(true, new String[]{"tabpage_datarules"});
        }
    }

    /**
     * 载入已设定权限信息
     */
    private void loadSetupInfo(String dimObjId) {
        // The page cache, keyed per dimension object id, marks which entities already have field
        // permissions loaded. An empty value means not yet loaded for this id.
        String fieldPermCacheHasSet = (String)this.permPageCacheUtil.get(getPageCacheSetFieldPermKey(dimObjId));
        if (StringUtils.isEmpty(fieldPermCacheHasSet)) {
            List<String> fieldEntityNums = getFieldPermInfoFromDataSetUp(dimObjId);
            Long orgId = null;
            // An empty id leaves orgId null, so field permissions are read without an org
            // restriction.
            if (StringUtils.isNotEmpty(dimObjId)) {
                orgId = Long.valueOf(dimObjId);
            }
            Map<String, Map<String, List<Map<String, String>>>>  fieldPermInfoFromData = getFieldPermInfoFromData(
                null, fieldEntityNums, orgId
            );
            setFieldPermInfoToCache(fieldPermInfoFromData);
            // The marker is written after the cache is filled. An empty list still serializes to a
            // non-empty JSON value, so a dimension with no field rules is not queried again.
            this.permPageCacheUtil.put(getPageCacheSetFieldPermKey(dimObjId), SerializationUtils.toJsonString(fieldEntityNums));
        }

        if (hasEnableOldDataRule) {
            String dataPermCacheHasSet = (String)this.permPageCacheUtil.get(getPageCacheSetDataPermKey(dimObjId));
            if (StringUtils.isEmpty(dataPermCacheHasSet)) {
                List<String> dataEntityNums = getDataPermInfoFromDataSetUp(dimObjId);
                this.permPageCacheUtil.put(getPageCacheSetDataPermKey(dimObjId), SerializationUtils.toJsonString(dataEntityNums));
            }
        }
    }

    /**
     * Returns "entitytype@bizapp" keys for the user's field rules in the current dimension type.
     * Rows missing either part are skipped; duplicates are kept.
     */
    private List<String> getFieldPermInfoFromDataSetUp(String dimObjId) {
        Long userId = ((DynamicObject)this.getModel().getValue("user")).getLong("id");
        List<String> tempEntityKeys = new ArrayList();
        StringBuilder sbSelFields = new StringBuilder("fieldperm.fieldrule.entitytype").append(",").append("fieldperm.fieldrule.bizapp");

        QFilter[] qFilter = null;
        // With an empty id the filter drops the org condition and covers every org of the
        // dimension type.
        if (StringUtils.isNotEmpty(dimObjId)) {
            long dimObjeIdL = Long.parseLong(dimObjId);
            qFilter = new QFilter[]{
                new QFilter("user", "=", userId),
                new QFilter("org", "=", Long.valueOf(dimObjeIdL)),
                new QFilter("dimtype", "=", this.curCtrlType)};
        } else {
            qFilter = new QFilter[]{
                new QFilter("user", "=", userId), new QFilter("dimtype", "=", this.curCtrlType)};
        }

        DynamicObjectCollection fieldRule = QueryServiceHelper.query("perm_userfieldperm", sbSelFields.toString(), qFilter);

        if ((fieldRule != null) && (!fieldRule.isEmpty())) {
            for (DynamicObject dynamicObject : fieldRule) {
                String tempEntityNum = dynamicObject.getString("fieldperm.fieldrule.entitytype");
                String tempAppId = dynamicObject.getString("fieldperm.fieldrule.bizapp");
                if (!StringUtils.isEmpty(tempEntityNum) && !StringUtils.isEmpty(tempAppId)) {
                    String tempEntityKey = tempEntityNum + "@" + tempAppId;
                    tempEntityKeys.add(tempEntityKey);
                }
            }
        }

        return tempEntityKeys;
    }

    /**
     * Returns null, not an empty list, when the user has no data permission rows or none of them
     * resolve. Callers must allow for null.
     */
    private List<String> getDataPermInfoFromDataSetUp(String dimObjId) {
        Long userId = ((DynamicObject)this.getModel().getValue("user")).getLong("id");
        List<String> tempEntityKeys = new ArrayList();
        StringBuilder sbSelFields = new StringBuilder("dataperm");
        QFilter[] qFilter = null;
        if (StringUtils.isNotEmpty(dimObjId)) {
            long orgIdL = Long.parseLong(dimObjId);
            qFilter = new QFilter[]{
                new QFilter("user", "=", userId),
                new QFilter("org", "=", Long.valueOf(orgIdL)),
                new QFilter("dimtype", "=", this.curCtrlType)};
        } else {
            qFilter = new QFilter[]{
                new QFilter("user", "=", userId),
                new QFilter("dimtype", "=", this.curCtrlType)};
        }
        DynamicObject[] arrUserDataPerm = BusinessDataServiceHelper.load(
            "perm_userdataperm", sbSelFields.toString(), qFilter );

        if (arrUserDataPerm == null || arrUserDataPerm.length == 0 || arrUserDataPerm[0] == null) {
            return null;
        }

        List<String> dataPermIds = new ArrayList(arrUserDataPerm.length);
        for (DynamicObject userDataPerm : arrUserDataPerm) {
            String dataPermId = userDataPerm.getString("dataperm");
            dataPermIds.add(dataPermId);
        }

        StringBuilder sbSelDataPermFields = new StringBuilder("entitytypelist.entitytype").append(',').append("entitytypelist.bizapp");
        DynamicObject[] arrDataPerm = BusinessDataServiceHelper.load(
            "perm_dataperm", sbSelDataPermFields.toString(), new QFilter[]{new QFilter("id", "in", dataPermIds)}
        );

        if (arrDataPerm == null || arrDataPerm.length == 0 || arrDataPerm[0] == null) {
            return null;
        }
        // Only the first loaded data permission's entity list is used, even when several ids were
        // found.
        DynamicObject dataPerm = arrDataPerm[0];
        DynamicObjectCollection dataPermEntry = dataPerm.getDynamicObjectCollection("entitytypelist");
        if ((dataPermEntry == null) || (dataPermEntry.isEmpty())) {
            return null;
        }
        // Every entry row is added without the empty-part check used for field permissions.
        for (DynamicObject dataPermEntryRow : dataPermEntry) {
            String tempEntityNum = dataPermEntryRow.getString("entitytype.id");
            String tempAppId = dataPermEntryRow.getString("bizapp.id");
            String tempEntityKey = tempEntityNum + "@" + tempAppId;
            tempEntityKeys.add(tempEntityKey);
        }

        return tempEntityKeys;
    }

    /**
     * 绑定数据插件事件
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        EntryGrid eg = (EntryGrid)this.getControl("orglist");
        int entryCount = getModel().getEntryRowCount("orglist");
        // Selecting the first row when the list is not empty gives the right-hand side a current
        // dimension object.
        if (entryCount > 0) {
            eg.selectRows(0);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        IDataModel model = this.getModel();
        // && binds tighter than ||, so the custom change flag alone forces the confirm even when
        // the event does not ask for a change check.
        boolean ifChanged = (e.isCheckDataChange()) && (model.getDataChanged())
            || (permPageCacheUtil.get("pgCache_custom_dataChanged") != null);
        if (ifChanged) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close", this);
            getView().showConfirm(
                ResManager.loadKDString("数据已经改变，是否继续退出？", "UserDirectAssignPermPlugin_0", SYSTEM_TYPE, new Object[0]),
                    MessageBoxOptions.YesNo, confirmCallBacks);
            // Cancelling stops this close; the confirm answer decides whether to close again.
            e.setCancel(true);
        }
        DynamicObject user = (DynamicObject) this.getModel().getValue("user");
        if (user != null) {
            Long userId = user.getLong("id");
            // The edit lock on the user is released whenever the status is EDIT, including when
            // the close was just cancelled above.
            if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                MutexHelper.release("bos_usergroup_user", DIRECT_ASSIGN, String.valueOf(userId));
            }
        }
    }

    @Override
    protected void loadBaseInfo() {

        FormShowParameter fsp = getView().getFormShowParameter();
        String strUserId = (String)fsp.getCustomParam("paramUserId");
        if (StringUtils.isEmpty(strUserId)) {
            strUserId = RequestContext.get().getUserId();
        }
        // Same fallback as notifyTooMuchAssignPerm; setting the id lets the model resolve the
        // "user" object that the loaders read back.
        this.getModel().setValue("user", Long.valueOf(Long.parseLong(strUserId)));
    }


    /**
     * 初始化 左边树 右边分录
     */
    @Override
    protected void loadPermInfo() {
        Long userId = ((DynamicObject)this.getModel().getValue("user")).getLong("id");
        DynamicObject[] funcPermDimObjInfo = loadFuncPermDimObjInfo(userId);

        // For a single-org dimension the user cannot add or remove orgs, so the list and its
        // buttons are locked.
        boolean isSingleOrg = PermFormCommonUtil.isSingleOrg(this.curCtrlType);
        if (isSingleOrg) {
            getView().setEnable(false, new String[]{getLeftEntryControlKey(), "choose_org", "delete_org"});
            getView().setVisible(false, new String[]{"choose_org", "delete_org"});
        }
        // The data rule tree is built before a row is selected, because selecting a row fires the
        // row click.
        initialDataRuleTree();
        if ((funcPermDimObjInfo != null) && (funcPermDimObjInfo.length > 0)) {

            fillDimObjList(funcPermDimObjInfo);
            selectDimObjListRow(0);
        } else {
            // 单组织且未分配过权限时，默认添加根组织行
            if (isSingleOrg) {
                // With no assignments yet, a single-org dimension still gets one row for the root
                // org, without sub-orgs, so there is something to edit.
                Long orgId = OrgUnitServiceHelper.getRootOrgId();
                IDataModel model = this.getModel();
                int newRowIndex = model.createNewEntryRow("orglist");
                model.setValue("org_id", orgId, newRowIndex);
                model.setValue("dimentitynum", this.curCtrlTypeEntNum, newRowIndex);
                model.setValue(this.curCtrlTypeFieldKey, orgId, newRowIndex);

                // Reading the F7 field back gives the object resolved from the id just set, whose
                // name fills "dim_name".
                DynamicObject dimObj = (DynamicObject)model.getValue(this.curCtrlTypeFieldKey, newRowIndex);
                model.setValue("dim_name", dimObj.getString("name"), newRowIndex);
                model.setValue("org_include_sub_org", Boolean.valueOf(false), newRowIndex);
            }
            selectDimObjListRow(0);
        }
        //组织管理模式扩展
        if (OrgUnitServiceHelper.getOrgmanageMode() == 1) {
            getView().setVisible(false, new String[]{"flexpanelap2"});
            getView().setVisible(false, new String[]{"flexpanelap8"});
            setDefualtOrg();
        }
        PermFormCommonUtil.setFilterGridAddBtnVisible(this.getView(), "filtergrid_dataperm", false);
    }

    /** 如果数据权限订阅新规则， 默认会初始化Tree */
    private void initialDataRuleTree() {
        // Only the new data rule model uses this tree; under the old rule the data permission tree
        // is used instead.
        if (!this.hasEnableOldDataRule) {
            dataRuleTreeView.deleteAllNodes();
            TreeNode rootNode = dataRuleTreeUtil.initTree(true, AllFuncPermTreeUtil.getDataRuleRootNodeName());
            dataRuleTreeView.focusNode(rootNode);
            dataRuleTreeView.treeNodeClick("", rootNode.getId());
        }
    }

    private void selectDimObjListRow(int rowIndex) {
        EntryGrid eg = (EntryGrid)this.getControl(getLeftEntryControlKey());
        int entryCount = getModel().getEntryRowCount(getLeftEntryControlKey());
        // rowIndex must be below the row count: with one row, index 0 is selected and index 1 does
        // nothing.
        if (entryCount == 0 || rowIndex + 1 > entryCount) {
            return;
        }

        eg.selectRows(rowIndex);
        eg.getEntryState().selectRow(rowIndex);
        eg.getEntryState().setFocusRow(rowIndex);
        // Selection, state and focus are set before the click so the row click handlers see the
        // row as current.
        eg.entryRowClick(rowIndex);
    }

    /**
     * Row i is filled from funcPermInfo[i]. The same org id goes to "org_id" and to the dimension
     * F7 field.
     */
    private void fillDimObjList(DynamicObject[] funcPermInfo) {
        IDataModel model = getModel();
        model.batchCreateNewEntryRow("orglist", funcPermInfo.length);
        for (int i = 0; i < funcPermInfo.length; i++) {
            DynamicObject curDimObjInfo = funcPermInfo[i];
            model.setValue("org_id", curDimObjInfo.get("org_id"), i);
            model.setValue("dimentitynum", this.curCtrlTypeEntNum, i);
            model.setValue(this.curCtrlTypeFieldKey, curDimObjInfo.get("org_id"), i);

            DynamicObject dimObj = (DynamicObject)model.getValue(this.curCtrlTypeFieldKey, i);
            model.setValue("dim_name", dimObj.getString("name"), i);
            model.setValue("org_include_sub_org", curDimObjInfo.get("includesuborg"), i);
        }
    }

    protected void initialAllFuncPermTree() {
        Long userId = ((DynamicObject)this.getModel().getValue("user")).getLong("id");
        if (userId != null) {
            // The user id is put in the page cache before the all-function tree is shown, which
            // reads it from there.
            this.permPageCacheUtil.put("to_be_assigned_user_id", String.valueOf(userId));
        }
        this.showAllFuncPermTreeView();
    }

    /**
     * Loads the user's assignments for the current dimension type, excluding entries whose source
     * is "3". When the form passes dimension ids, only those orgs are loaded. Each passed id must
     * be numeric or Long.valueOf throws.
     */
    private DynamicObject[] loadFuncPermDimObjInfo(Long userId) {
        StringBuilder sbSeletedField = new StringBuilder().append("id").append(", ").append("org").append(", ").append("includesuborg");
        DynamicObject[] arrUserPermObj = null;
        List<String> dimObjStrIds = getDimObjIdsFromFsp();
        List<Long> dimObjIds = (List)dimObjStrIds.stream().map(Long::valueOf).collect(Collectors.toList());
        QFilter[] arrQFilter = null;
        if ((dimObjIds != null) && (dimObjIds.size() > 0)) {
            arrQFilter = new QFilter[]{
                new QFilter("user", "=", userId),
                new QFilter("dimtype", "=", this.curCtrlType),
                new QFilter("entryentity.source", "!=", "3"),
                new QFilter("org", "in", dimObjIds)};
        } else {
            arrQFilter = new QFilter[]{
                new QFilter("user", "=", userId),
                new QFilter("dimtype", "=", this.curCtrlType),
                new QFilter("entryentity.source", "!=", "3")
            };
        }
        arrUserPermObj = BusinessDataServiceHelper.load("perm_userperm", sbSeletedField.toString(), arrQFilter);

        // Assignments whose dimension object no longer exists are dropped.
        arrUserPermObj = filterDimObjId(arrUserPermObj);

        return arrUserPermObj;
    }

    /**
     * Keeps input order and never returns null. Each existing id matches at most once because it
     * is removed on match, so duplicates are dropped: two rows for org 100 with one existing 100
     * keep only the first row.
     */
    private DynamicObject[] filterDimObjId(DynamicObject[] arrUserPermObj) {
        if ((arrUserPermObj == null) || (arrUserPermObj.length == 0)) {
            return new DynamicObject[0];
        }
        int arrUserPermObjLength = arrUserPermObj.length;
        List<DynamicObject> newList = new ArrayList(arrUserPermObjLength);
        List<Long> tempIdList = new ArrayList(arrUserPermObjLength);
        for (int i = 0; i < arrUserPermObjLength; i++) {
            DynamicObject tempDObj = arrUserPermObj[i];
            newList.add(tempDObj);
            String dimObjId = tempDObj.getString("org_id");
            tempIdList.add(Long.valueOf(Long.parseLong(dimObjId)));
        }
        DynamicObject[] existArray = BusinessDataServiceHelper.load(this.curCtrlTypeEntNum, "id", new QFilter[]{
            new QFilter("id", "in", tempIdList)});
        List<DynamicObject> existList = new ArrayList(existArray.length);
        for (DynamicObject existObj : existArray) {
            existList.add(existObj);
        }

        for (Iterator<DynamicObject> iterator = newList.iterator(); iterator.hasNext();) {
            DynamicObject curObj = (DynamicObject)iterator.next();
            String curId = curObj.getString("org_id");
            boolean ifFound = false;
            for (Iterator<DynamicObject> iterator2 = existList.iterator(); iterator2.hasNext();) {
                DynamicObject existObj = (DynamicObject)iterator2.next();
                String existId = existObj.getString("id");
                if (curId.equals(existId)) {
                    iterator2.remove();
                    ifFound = true;
                    break;
                }
            }
            if (!ifFound) {
                iterator.remove();
            }
        }
        DynamicObject[] result = (DynamicObject[])newList.toArray(new DynamicObject[0]);
        return result;
    }

    /**
     * Clears all trees; under the new data rule the rule tree is rebuilt with its root rather than
     * emptied. The cache flag records that the all-function tree was removed.
     */
    private void clearFourTree() {
        this.allFuncPermTreeView.deleteAllNodes();
        this.funcPermTreeView.deleteAllNodes();
        this.fieldPermTreeView.deleteAllNodes();
        if (this.hasEnableOldDataRule) {
            this.dataPermTreeView.deleteAllNodes();
        } else {
            this.dataRuleTreeUtil.initTree(true, AllFuncPermTreeUtil.getDataRuleRootNodeName());;
        }
        this.permPageCacheUtil.put("PGCache_TempRemove_AllFuncPermTree", "true");
    }

    /**
     * Leaves each tree with a fresh root node rather than empty; the data permission tree is reset
     * only under the old data rule.
     */
    private void clearThreePermTree() {
        this.funcPermTreeView.deleteAllNodes();
        this.funcPermTreeView.addNode(UserFuncPermTreeUtil.createRootNode());
        this.fieldPermTreeView.deleteAllNodes();
        this.fieldPermTreeView.addNode(UserFuncPermTreeUtil.createRootNode());
        if (this.hasEnableOldDataRule) {
            this.dataPermTreeView.deleteAllNodes();
            this.dataPermTreeView.addNode(UserFuncPermTreeUtil.createRootNode());
        }
    }


}
