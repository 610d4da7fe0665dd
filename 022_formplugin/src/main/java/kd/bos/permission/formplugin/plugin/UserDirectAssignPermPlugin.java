/*
 * Runs the form where an administrator grants permissions straight to one user, per dimension
 * object (organizations or another control type) listed in the left "orglist" entry. Creating the
 * form sets the target user and then defers the heavy loading to an asynchronous client callback.
 * That loading fills the list and selects a row, and each row click rebuilds the function, field
 * and data permission trees for that object. Edits are staged in the page cache, keyed by
 * dimension-object ID: tree node maps, a field permission map, and either the old "dataPermCache"
 * or the new "dataRuleCache". They reach the database only when the save toolbar item runs save(),
 * which validates and then writes function, field and data permissions in that order before
 * clearing caches and reloading the list. The inherited hasEnableOldDataRule flag, read in
 * initialVariable, decides which data-permission path every step takes.
 */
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
import kd.bos.form.control.TreeView;
import java.util.Set;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.log.helper.PermDirectLogHelper;
import java.util.HashSet;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.permission.log.enums.EnumPermBusiType;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import java.util.Date;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import java.text.SimpleDateFormat;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.lang.Lang;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.DataPermissionCache;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.FieldPermissionCache;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.cache.query.ChoiceFieldPageCustomQuery;
import kd.bos.permission.cache.util.DataRuleInfoSerializeUtil;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.model.AssignDataRulesInfo;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesDimAssignInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.service.ServiceFactory;
import java.sql.ResultSet;
import java.sql.SQLException;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.QueryEntityType;
import kd.bos.permission.model.DataRuleInfo.BdPropsDataRule;
import kd.bos.permission.model.DataRuleInfo.PermItemsDataRule;
import kd.bos.permission.model.DataRulesInfo.DataRulesEntryInfo;
import kd.bos.permission.service.PermissionServiceImpl;

/**
 * Inherits the tree views, tree utilities, permPageCacheUtil and many field and data permission
 * helpers from AssignPermPlugin. Implements TreeNodeQueryListener so that it can load children of
 * the new-style data rule tree lazily through queryTreeNodeChildren.
 */
public class UserDirectAssignPermPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {

    /**
     * Page cache key for a JSON set of dimension-object ID strings whose stored permissions were
     * loaded into the trees on this page. saveFuncPerm replaces stored rows only for the IDs in
     * this set. Elsewhere the code writes the same literal key rather than this constant.
     */
    public static final String PGCACHE_HASLOAD_ORGIDS = "pageCache_HasLoadOrgIds";
    /**  分配维度的  F7字段样式  **/
    private static final String PGCACHE_ORG_F7STYLE = "cache_org_f7style";
    /**
     * Public key constant. The close check in this class reads the literal
     * "pgCache_custom_dataChanged" instead.
     */
    public static final String PGCACHE_DATA_CHANGED = "pageCache_Data_Changed";
    /**
     * Entity number of the user-permission master table, the same one that loadFuncPermDimObjInfo
     * and saveFuncPerm query by literal.
     */
    public static final String BIZOBJID="perm_userperm";
    /**
     * Marker stored in "dataRuleCache" in place of rule JSON when an entity's data rule was looked
     * up and found empty. saveDataRule turns it into a cancel request, and
     * dataRulePageCacheClearEmptyFlag strips it after a successful save.
     */
    private static final String PGCACHE_DATARULE_FLAG_EMPTYDATA = "flag_EmptyData";
    /**
     * Marker stored in "dataRuleCache" when the user cleared every data rule row of an entity.
     * Saving treats it like the empty marker and sends a cancel request for that entity.
     */
    private static final String PGCACHE_DATARULE_FLAG_DELDATA = "flag_DeleteData";
    /**
     * Prefix of the cache key that beforePropertyChanged uses to remember the unchanged state
     * before "show_datarulesetup" is toggled.
     */
    private static final String PGCACHE_HASSET_PREFIX = "pgcache_hasset_prefix";

    /**
     * Resource project name passed to ResManager.loadKDString for every localized message in this
     * class.
     */
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";
    private static final String VALUE_FALSE = "false";
    private static final String VALUE_TRUE = "true";
    /**
     * Property key constant. This class reads no custom permission tree setting through it.
     */
    private static final String ENABLECUSTOMPERMTREE = "enablecustompermtree";
    private static final String PGCACHE_HASINIT_CUSTOMTREE = "PGCache_hasInitialCustomPermTree";
    /**
     * Operation key under which the edit mutex on the target user is taken and released.
     */
    private static final String DIRECT_ASSIGN = "directassign";
    /**
     * Control type number, for example "DIM_ORG". It is resolved by getCtrlType in initialVariable
     * and used in every query filter on "dimtype".
     */
    private String curCtrlType = null;
    /**
     * Display name of the control type, used as the picker caption and in validation messages.
     */
    private String curCtrlTypeName = null;
    /**
     * Entity number of the dimension objects, such as the organization entity. Pickers, existence
     * checks and data rule requests use it as the dimension type.
     */
    private String curCtrlTypeEntNum = null;
    /**
     * Entry field key that holds the dimension object in the left list: "org_number" for
     * organization and consolidation model types, "dim_num" otherwise.
     */
    private String curCtrlTypeFieldKey = null;
    /**
     * True when the control type is "DIM_ORG" or "bos_org". Organization lists then get an enable
     * filter, and the picker gets the admin-org custom parameters.
     */
    private boolean isOrgDimType = true;
    /**
     * Client callback name that sendActionReFresh registers and clientCallBack matches to start
     * loading permission data.
     */
    private static final String AFTERCREATENEW = "afterCreateNew";
    private static final Log logger = LogFactory.getLog(UserDirectAssignPermPlugin.class);

    /**
     * 表单数据新增事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The page cache values and the user field are set first, because the deferred loading in
        // clientCallBack reads the user from the model. Heavy work is queued on the client so that
        // the page can render behind a loading mask before it runs.
        loadSomeInfoToPageCache();
        loadBaseInfo();
        sendActionReFresh(AFTERCREATENEW);
        // Visibility follows isOrgDimType and the control type, which initialVariable set before
        // this event.
        setDimVisible();
        setFieldPermOrDataRuleVisible();
        // The size warning runs on every new form, before any permission data is loaded.
        notifyTooMuchAssignPerm();
    }

    /**
     * Asks the client to call back at once, asynchronously, with the given name, and shows the
     * loading mask meanwhile. clientCallBack hides the mask once the named work is done.
     */
    private void sendActionReFresh(String afterCreateNewOrLoad) {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("name", afterCreateNewOrLoad);
        param.put("duration", 0);
        param.put("async", true);
        // "addClientCallBack" is a client action; the parameters name the callback, set a zero
        // delay and mark it asynchronous.
        proxy.addAction("addClientCallBack", param);
        this.getView().showLoading(
            new LocaleString("zh_CN", ResManager.loadKDString("权限信息加载中...", "UserDirectAssignPermPlugin_20", SYSTEM_TYPE, new Object[0])));
    }

    /**
     * 客户端回调事件
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // Any callback with a name hides the loading mask, but only the name from
        // afterCreateNewData triggers the permission load.
        super.clientCallBack(e);
        String eName = e.getName();
        if (StringUtils.isEmpty(eName)) {
            return;
        }

        if (AFTERCREATENEW.equals(eName)) {
            loadPermInfo();
            // getCurSelDimObjId returns -1 when no row is focused, so loadSetupInfo receives "-1"
            // if the user has no dimension objects yet.
            String withAllLowLevel = getCurSelDimObjId().toString();
            loadSetupInfo(withAllLowLevel);
        }
        this.getView().hideLoading();
    }

    // 分配权限超出40万行提示
    private void notifyTooMuchAssignPerm() {
        // Counts the directly assigned permission rows of the target user: the "paramUserId" form
        // parameter, or else the current user. It warns when the count passes 400000; for example,
        // 450000 rows shows a message with 450000 and 400000 filled in.
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String strUserId = (String)fsp.getCustomParam("paramUserId");
        if (StringUtils.isEmpty(strUserId)) {
            strUserId = RequestContext.get().getUserId();
        }

        // Long.valueOf throws on a non-numeric ID, so the form parameter must carry a plain
        // number.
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

    /**
     * First applies the two hide flags passed by the opening form, then sets the two data tabs
     * from hasEnableOldDataRule. The last two calls decide the final visibility of
     * "tabpage_dataperm" and "tabpage_datarules".
     */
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

        // Old-style data permissions use the filter-grid tab; new-style data rules use the rule
        // tab. Exactly one of the two ends up visible.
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
        // The "has set" entries in the page cache act as a once-per-object guard. The first call
        // for an ID loads stored field permissions into the field permission cache, and later
        // calls skip the database.
        String fieldPermCacheHasSet = this.permPageCacheUtil.get(getPageCacheSetFieldPermKey(dimObjId));
        if (StringUtils.isEmpty(fieldPermCacheHasSet)) {
            // These are the "entity@appId" keys of every field rule stored for the user, used to
            // read all those entities' field rows at once.
            List<String> fieldEntityNums = getFieldPermInfoFromDataSetUp(dimObjId);
            Long orgId = null;
            // An empty ID leaves orgId null, so getFieldPermInfoFromData filters with org equal to
            // null.
            if (StringUtils.isNotEmpty(dimObjId)) {
                orgId = Long.valueOf(dimObjId);
            }
            Map<String, Map<String, List<Map<String, String>>>>  fieldPermInfoFromData = getFieldPermInfoFromData(
                null, fieldEntityNums, orgId
            );
            setFieldPermInfoToCache(fieldPermInfoFromData);
            // The stored list doubles as the guard value; even an empty list serializes to a
            // non-empty JSON string, so the query is not repeated.
            this.permPageCacheUtil.put(getPageCacheSetFieldPermKey(dimObjId), SerializationUtils.toJsonString(fieldEntityNums));
        }

        // Only old-style data permissions record their entity list here; new-style rules are read
        // per entity when the rule tree node is clicked.
        if (hasEnableOldDataRule) {
            String dataPermCacheHasSet = this.permPageCacheUtil.get(getPageCacheSetDataPermKey(dimObjId));
            if (StringUtils.isEmpty(dataPermCacheHasSet)) {
                List<String> dataEntityNums = getDataPermInfoFromDataSetUp(dimObjId);
                this.permPageCacheUtil.put(getPageCacheSetDataPermKey(dimObjId), SerializationUtils.toJsonString(dataEntityNums));
            }
        }
    }

    /**
     * Returns "entity@appId" keys of the field rules stored for the target user under the current
     * control type, limited to one dimension object when an ID is given. The list may contain
     * duplicates when several field rows share an entity.
     */
    private List<String> getFieldPermInfoFromDataSetUp(String dimObjId) {
        Long userId = ((DynamicObject)this.getModel().getValue("user")).getLong("id");
        List<String> tempEntityKeys = new ArrayList();
        StringBuilder sbSelFields = new StringBuilder("fieldperm.fieldrule.entitytype").append(",").append("fieldperm.fieldrule.bizapp");

        QFilter[] qFilter = null;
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

        // QueryServiceHelper returns plain rows, so the dotted paths come back as flat column
        // names and are read with getString.
        DynamicObjectCollection fieldRule = QueryServiceHelper.query("perm_userfieldperm", sbSelFields.toString(), qFilter);

        if ((fieldRule != null) && (!fieldRule.isEmpty())) {
            for (DynamicObject dynamicObject : fieldRule) {
                String tempEntityNum = dynamicObject.getString("fieldperm.fieldrule.entitytype");
                String tempAppId = dynamicObject.getString("fieldperm.fieldrule.bizapp");
                // Rows missing either the entity or the app are skipped, because a key needs both
                // halves.
                if (!StringUtils.isEmpty(tempEntityNum) && !StringUtils.isEmpty(tempAppId)) {
                    String tempEntityKey = tempEntityNum + "@" + tempAppId;
                    tempEntityKeys.add(tempEntityKey);
                }
            }
        }

        return tempEntityKeys;
    }

    /**
     * Returns "entity@appId" keys of the old-style data permission scheme linked to the user,
     * optionally for one dimension object. It returns null rather than an empty list when there is
     * no link, no scheme or no entity row.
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
        // Loads the link rows between user and data permission scheme, selecting only the scheme
        // reference.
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
        // Loads the referenced schemes with their entity rows. Only the first loaded scheme's rows
        // are read below.
        DynamicObject[] arrDataPerm = BusinessDataServiceHelper.load(
            "perm_dataperm", sbSelDataPermFields.toString(), new QFilter[]{new QFilter("id", "in", dataPermIds)}
        );

        if (arrDataPerm == null || arrDataPerm.length == 0 || arrDataPerm[0] == null) {
            return null;
        }
        DynamicObject dataPerm = arrDataPerm[0];
        DynamicObjectCollection dataPermEntry = dataPerm.getDynamicObjectCollection("entitytypelist");
        if ((dataPermEntry == null) || (dataPermEntry.isEmpty())) {
            return null;
        }
        for (DynamicObject dataPermEntryRow : dataPermEntry) {
            String tempEntityNum = dataPermEntryRow.getString("entitytype.id");
            String tempAppId = dataPermEntryRow.getString("bizapp.id");
            // For example, entity "ent" in app "app1" gives the key "ent@app1".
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
        // Selects the first dimension-object row after binding so that the grid shows a selection
        // when the list is not empty.
        super.afterBindData(e);
        EntryGrid eg = (EntryGrid)this.getControl("orglist");
        int entryCount = getModel().getEntryRowCount("orglist");
        if (entryCount > 0) {
            eg.selectRows(0);
        }
    }

    /**
     * A close counts as changed when the framework asks for a change check and the model is dirty,
     * or when a list delete set the custom changed flag. In that case the close is cancelled and a
     * Yes/No confirm with callback "continue_close" is shown, and confirmCallBack finishes the
     * close. Otherwise the edit mutex is released when the form was opened in EDIT status.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        IDataModel model = this.getModel();
        // The custom flag is needed because deleting list rows is tracked in the page cache, not
        // only in the model.
        boolean ifChanged = (e.isCheckDataChange()) && (model.getDataChanged())
            || (permPageCacheUtil.get("pgCache_custom_dataChanged") != null);
        if (ifChanged) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close", this);
            getView().showConfirm(
                ResManager.loadKDString("数据已经改变，是否继续退出？", "UserDirectAssignPermPlugin_0", SYSTEM_TYPE, new Object[0]),
                    MessageBoxOptions.YesNo, confirmCallBacks);
            // Cancelling here keeps the page open until the confirm answer arrives.
            e.setCancel(true);
        }
        DynamicObject user = (DynamicObject) this.getModel().getValue("user");
        // When a confirm was shown, the mutex stays held; confirmCallBack releases it if the user
        // chooses Yes.
        if (user != null && !ifChanged) {
            Long userId = user.getLong("id");
            // The edit lock on the user is released when the status is EDIT and the close was not
            // cancelled above.
            if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                MutexHelper.release("bos_usergroup_user", DIRECT_ASSIGN, String.valueOf(userId));
            }
        }
    }

    /**
     * Takes the target user from the "paramUserId" form parameter, falling back to the logged-in
     * user. Setting the ID on the basedata field loads the full user object that later code reads
     * with getValue("user").
     */
    @Override
    protected void loadBaseInfo() {

        FormShowParameter fsp = getView().getFormShowParameter();
        String strUserId = (String)fsp.getCustomParam("paramUserId");
        if (StringUtils.isEmpty(strUserId)) {
            strUserId = RequestContext.get().getUserId();
        }
        // The old value is null at this point, so propertyChanged ignores this change and does not
        // take the user-switch path.
        this.getModel().setValue("user", Long.valueOf(Long.parseLong(strUserId)));
    }


    /**
     * 初始化 左边树 右边分录
     */
    @Override
    protected void loadPermInfo() {
        // Loads the user's dimension objects, fills the left list and selects the first row. The
        // row click listener then builds the trees. It is called from the client callback and
        // again after a user switch.
        Long userId = ((DynamicObject)this.getModel().getValue("user")).getLong("id");
        DynamicObject[] funcPermDimObjInfo = loadFuncPermDimObjInfo(userId);

        // A single-organization control type locks the list, since only one object can exist.
        boolean isSingleOrg = PermFormCommonUtil.isSingleOrg(this.curCtrlType);
        if (isSingleOrg) {
            getView().setEnable(false, new String[]{getLeftEntryControlKey(), "choose_org", "delete_org"});
            getView().setVisible(false, new String[]{"choose_org", "delete_org"});
        }
        // The new-style data rule tree is built before the list row is selected, so the row click
        // handler can refresh the rule list against a focused root.
        initialDataRuleTree();
        if ((funcPermDimObjInfo != null) && (funcPermDimObjInfo.length > 0)) {

            fillDimObjList(funcPermDimObjInfo);
            // Selecting row 0 fires entryRowClick, which loads the function, field and data trees
            // for that object.
            selectDimObjListRow(0);
        } else {
            // 单组织且未分配过权限时，默认添加根组织行
            if (isSingleOrg) {
                Long orgId = OrgUnitServiceHelper.getRootOrgId();
                IDataModel model = this.getModel();
                int newRowIndex = model.createNewEntryRow("orglist");
                model.setValue("org_id", orgId, newRowIndex);
                model.setValue("dimentitynum", this.curCtrlTypeEntNum, newRowIndex);
                model.setValue(this.curCtrlTypeFieldKey, orgId, newRowIndex);

                DynamicObject dimObj = (DynamicObject)model.getValue(this.curCtrlTypeFieldKey, newRowIndex);
                model.setValue("dim_name", dimObj.getString("name"), newRowIndex);
                model.setValue("org_include_sub_org", Boolean.valueOf(false), newRowIndex);
            }
            // With no rows this call returns at once, because selectDimObjListRow checks the row
            // count.
            selectDimObjListRow(0);
        }
        //组织管理模式扩展
        if (OrgUnitServiceHelper.getOrgmanageMode() == 1) {
            getView().setVisible(false, new String[]{"flexpanelap2"});
            getView().setVisible(false, new String[]{"flexpanelap8"});
            setDefualtOrg();
        }
        // The add button of the old filter grid stays hidden until an entity node is clicked in
        // refreshFilterGridByTreeNodeClick.
        PermFormCommonUtil.setFilterGridAddBtnVisible(this.getView(), "filtergrid_dataperm", false);
    }

    /** 如果数据权限订阅新规则， 默认会初始化Tree */
    private void initialDataRuleTree() {
        // Old-style data permissions do not use this tree. For new rules the tree is rebuilt from
        // the root, and a simulated click on the root runs the data rule tree click listener.
        if (!this.hasEnableOldDataRule) {
            dataRuleTreeView.deleteAllNodes();
            TreeNode rootNode = dataRuleTreeUtil.initTree(true, AllFuncPermTreeUtil.getDataRuleRootNodeName());
            dataRuleTreeView.focusNode(rootNode);
            dataRuleTreeView.treeNodeClick("", rootNode.getId());
        }
    }

    /**
     * Ignores an index past the end; for example, with 3 rows, index 3 gives 4 > 3 and nothing
     * happens. Otherwise it selects and focuses the row and fires entryRowClick so that the row
     * listener reloads the trees.
     */
    private void selectDimObjListRow(int rowIndex) {
        EntryGrid eg = (EntryGrid)this.getControl(getLeftEntryControlKey());
        int entryCount = getModel().getEntryRowCount(getLeftEntryControlKey());
        if (entryCount == 0 || rowIndex + 1 > entryCount) {
            return;
        }

        eg.selectRows(rowIndex);
        eg.getEntryState().selectRow(rowIndex);
        eg.getEntryState().setFocusRow(rowIndex);
        eg.entryRowClick(rowIndex);
    }

    /**
     * Writes rows 0 to n-1 after a batch create, so it expects an empty list, as in loadPermInfo
     * and refreshDimObjList. Setting the dimension field key to the ID loads the basedata object
     * whose name is copied into "dim_name".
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
            // The include-sub-organization flag comes from the stored permission row, not from a
            // default.
            model.setValue("org_include_sub_org", curDimObjInfo.get("includesuborg"), i);
        }
    }

    /**
     * Records the target user ID for the all-function tree utility, then shows the tree. The tree
     * is built once per page and reused from the cache.
     */
    protected void initialAllFuncPermTree() {
        Long userId = ((DynamicObject)this.getModel().getValue("user")).getLong("id");
        if (userId != null) {
            this.permPageCacheUtil.put("to_be_assigned_user_id", String.valueOf(userId));
        }
        this.showAllFuncPermTreeView();
    }

    /**
     * Reads the user's stored function permission rows under the current control type, excluding
     * rows whose entry source is "3". When the form was opened with specific dimension-object IDs,
     * only those are read. Rows whose dimension object no longer exists are dropped by
     * filterDimObjId.
     */
    private DynamicObject[] loadFuncPermDimObjInfo(Long userId) {
        StringBuilder sbSeletedField = new StringBuilder().append("id").append(", ").append("org").append(", ").append("includesuborg");
        DynamicObject[] arrUserPermObj = null;
        List<String> dimObjStrIds = getDimObjIdsFromFsp();
        // An empty parameter list maps to an empty ID list, which selects the unrestricted filter
        // below.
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

        arrUserPermObj = filterDimObjId(arrUserPermObj);

        return arrUserPermObj;
    }

    /**
     * Keeps permission rows whose "org_id" still exists in the dimension entity. For example, rows
     * for objects 1, 2 and 3 with only 1 and 3 existing returns the rows for 1 and 3. Each
     * existing ID is consumed by its first match, so a second row for the same object is dropped
     * as well.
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
        // One query checks every referenced ID, instead of one query per row.
        DynamicObject[] existArray = BusinessDataServiceHelper.load(this.curCtrlTypeEntNum, "id", new QFilter[]{
            new QFilter("id", "in", tempIdList)});
        List<DynamicObject> existList = new ArrayList(existArray.length);
        for (DynamicObject existObj : existArray) {
            existList.add(existObj);
        }

        for (Iterator<DynamicObject> iterator = newList.iterator(); iterator.hasNext();) {
            DynamicObject curObj = iterator.next();
            String curId = curObj.getString("org_id");
            boolean ifFound = false;
            for (Iterator<DynamicObject> iterator2 = existList.iterator(); iterator2.hasNext();) {
                DynamicObject existObj = iterator2.next();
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
        return newList.toArray(new DynamicObject[0]);
    }

    /**
     * Empties the trees when no list row is selected. The cache flag lets the multi-select branch
     * of the row click rebuild the all-function tree afterwards.
     */
    private void clearFourTree() {
        this.allFuncPermTreeView.deleteAllNodes();
        this.funcPermTreeView.deleteAllNodes();
        this.fieldPermTreeView.deleteAllNodes();
        if (this.hasEnableOldDataRule) {
            this.dataPermTreeView.deleteAllNodes();
        } else {
            // For new-style rules the data rule tree is reset to its root instead of being left
            // empty.
            this.dataRuleTreeUtil.initTree(true, AllFuncPermTreeUtil.getDataRuleRootNodeName());;
        }
        this.permPageCacheUtil.put("PGCache_TempRemove_AllFuncPermTree", "true");
    }

    /**
     * Leaves each assigned tree with a bare root node, which is what batch mode shows while
     * several rows are selected.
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


    // 根据当前选中的维度对象构建权限树工具类；返回null时，表示未选中维度对象，无需处理
    private UserFuncPermTreeUtil initialUserFuncPermTreeUtil(String appNum, String permDimType){
        UserFuncPermTreeUtil userFuncPermTreeUtil = null;
        List<Long> dimObjIds = this.getCurSelDimObjIds();
        Long curDimObjId = this.getCurSelDimObjId();
        // No selected rows means no utility; every listener that uses userFuncPermTreeUtil checks
        // for null first.
        if (dimObjIds != null && dimObjIds.size() > 0) {
            userFuncPermTreeUtil = new UserFuncPermTreeUtil(this.allFuncPermTreeView, new TreeView[]{this.funcPermTreeView, this.fieldPermTreeView, this.dataPermTreeView}, dimObjIds, appNum, permDimType, curDimObjId);
            userFuncPermTreeUtil.initListener();
        }
        return userFuncPermTreeUtil;
    }

    //当前控制类型

    @Override
    protected void addListener() {
        // Wires every control on the page. The anonymous listeners read the shared fields
        // userFuncPermTreeUtil, curCtrlType and the tree views, so initialVariable must run before
        // them.
        super.addListener();

        //用户F7的查询过滤
        final BasedataEdit userF7 = this.getControl("user");
        userF7.addBeforeF7SelectListener(evt -> {
            // User ID 1 is always excluded from the user picker.
            QFilter qFilter = new QFilter("id", "!=", 1L);
            userF7.setQFilter(qFilter);
            evt.getFormShowParameter().setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
            // 控制范围过滤
            if (evt.getFormShowParameter() instanceof ListShowParameter) {
                // A serialized filter in the page cache wins over a plain ID list; each branch
                // returns after setting its filter.
                List<QFilter> qList = new ArrayList<>();
                String userQFilterCache =  this.permPageCacheUtil.get("CustomQFilter_UserIds");
                if (StringUtils.isNotEmpty(userQFilterCache)) {
                    QFilter userQFilter = QFilter.fromSerializedString(userQFilterCache);
                    qList.add(userQFilter);
                    ((ListShowParameter) evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList, null));
                    return;
                }
                String customUserIds = this.permPageCacheUtil.get("CustomFilter_UserIds");
                if (StringUtils.isNotEmpty(customUserIds)) {
                    List<String> strUserIdList = SerializationUtils.fromJsonString(customUserIds, List.class);
                    List<Long> userIdList = new ArrayList<>(strUserIdList.size());
                    // The JSON list may hold numbers or strings, so each element goes through
                    // toString before parsing.
                    for (Object strUserId : strUserIdList) {
                        userIdList.add(Long.parseLong(strUserId.toString()));
                    }
                    qList.add(new QFilter("id", "in", userIdList));
                    ((ListShowParameter) evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList, null));
                    return;
                }
            }
        });

        /**************** 功能权限树 **************/
        allFuncPermTreeUtil.initListener();

        /**************** 已分配功能权限树工具栏 **************/
        final Button btnAddNode = this.getControl("btn_addnode");
        // Copies the node selected in the all-function tree into the assigned tree. In batch mode
        // the same nodes are also pushed into the caches of the loaded dimension objects.
        btnAddNode.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                if (userFuncPermTreeUtil == null) {
                    return;
                }
                //判断左侧全部功能树是否有选中项
                List<String> selNodeIds = allFuncPermTreeView.getTreeState().getSelectedNodeId();
                if (CollectionUtils.isEmpty(selNodeIds)) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择功能权限树。", "UserDirectAssignPermPlugin_14", "bos-permission-formplugin", new Object[0]));
                    return;
                }

                Long userId = ((DynamicObject) getModel().getValue("user")).getLong("id");
                try {
                    // A business error from the utility is shown as a message, and the change flag
                    // is still recorded below.
                    userFuncPermTreeUtil.addFuncPermNode(null);
                } catch (KDBizException e) {
                    getView().showMessage(e.getMessage());
                }
                // Marks the page dirty so that closing asks for confirmation.
                recordDataChangeFlag();

                // 如果批量赋权，则同步右侧的已赋权权限集合
                if (ifBatchAddPermMode()) {
                    // The loaded-ID set tells the utility which objects have trees in the cache to
                    // update.
                    Set<String> hasLoadedOrgIds = SerializationUtils
                            .fromJsonString(permPageCacheUtil.get("pageCache_HasLoadOrgIds"), Set.class);
                    try {
                        userFuncPermTreeUtil.batchAddOrgsPermCache(userId, hasLoadedOrgIds);
                    } catch (KDBizException e) {
                        // 异常就清空改变的树
                        userFuncPermTreeUtil.clearAllTreeNode(funcPermTreeView, fieldPermTreeView, dataPermTreeView);
                        getView().showMessage(e.getMessage());
                    }
                    // The set is written back after the call, whether or not it succeeded.
                    permPageCacheUtil.put("pageCache_HasLoadOrgIds", SerializationUtils.toJsonString(hasLoadedOrgIds));
                }
            }

        });
        final Button btnDelNode = this.getControl("btn_delnode");
        // Removes checked nodes from the assigned function tree. It works only with one list row
        // selected, because the button is disabled in batch mode.
        btnDelNode.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                if (userFuncPermTreeUtil == null) {
                    return;
                }
                //判断勾选项
                List<Map<String, Object>> checkedList = funcPermTreeView.getTreeState().getCheckedNodes();
                if (CollectionUtils.isEmpty(checkedList)) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择已分配权限树。", "UserDirectAssignPermPlugin_15", "bos-permission-formplugin", new Object[0]));
                    return;
                }
                userFuncPermTreeUtil.removeFuncPermNode(checkedList);
                recordDataChangeFlag();
            }
        });

        /**************** 待分配控制范围 **************/
        final EntryGrid orgList = this.getControl("orglist");
        // Rebuilds all permission views for the newly selected rows. Zero rows clears the trees,
        // one row loads that object's stored permissions, and several rows switch to batch-add
        // mode with bare trees. Field and data rule lists are refreshed afterwards for the focused
        // object.
        orgList.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                Object source = evt.getSource();
                if (!(source instanceof EntryGrid)) {
                    return;
                }
                EntryGrid eg = (EntryGrid) source;

                // Resetting "fieldshowsetup" inside beginInit/endInit avoids the property-changed
                // handler. The dirty flag is then restored, so a row click alone never marks the
                // page as changed.
                boolean flagOld = getModel().getDataChanged();
                //页面切回字段树刷新
                getModel().beginInit();
                getModel().setValue("fieldshowsetup", Boolean.FALSE);
                getModel().endInit();
                getView().updateView("fieldshowsetup");
                if (!flagOld) { // 原来的是没订制，只改数据是没影响
                    boolean flagNew = getModel().getDataChanged();
                    if (flagNew != flagOld) {   // 说明改变了，就置回原来的flag
                        setDataChanged(false);
                    }
                }
                //老数据权限规则
                if (hasEnableOldDataRule) {
                    //页面切回数据权限树刷新
                    getModel().setValue("datashowsetup", Boolean.FALSE);
                    getView().updateView("datashowsetup");
                    // The previous node's status must be recorded before the focus-node key is
                    // removed, or its edits would be lost.
                    recordPreviousDataPerm();
                    permPageCacheUtil.remove("pagecache_dataperm_previous_focusNode");
                    clearDataPermFilterGrid();
                }
                Long userId = ((DynamicObject) getModel().getValue("user")).getLong("id");
                int[] rows = eg.getSelectRows();
                if (rows == null) {
                    return;
                }
                //清空权限树
                if (rows.length == 0) {
                    clearFourTree();
                    getView().setEnable(false, "btn_addnode");
                    getView().setEnable(false, "btn_delnode");
                } else if (rows.length == 1) {
                    //初始化全部功能权限树
                    initialAllFuncPermTree();
                    //已分配只有在单选的情况下才可以点击
                    getView().setEnable(true, "btn_delnode");
                    getView().setEnable(true, "btn_addnode");

                    //获取控制范围左边列表行记录
                    int curRowIndex = evt.getRow();
                    String strDimObjId = (String)getModel().getValue("org_id", curRowIndex);
                    //控制对象ID
                    List<Long> dimObjIds = new ArrayList<>();
                    if (StringUtils.isEmpty(strDimObjId)) {
                        return;
                    }
                    Long dimObjId = Long.parseLong(strDimObjId);
                    dimObjIds.add(dimObjId);

                    String appNum = permPageCacheUtil.get("FormShowParam_appNum");
                    // A new utility is built for each single-row click, replacing the shared field
                    // that the toolbar and search listeners use.
                    userFuncPermTreeUtil = new UserFuncPermTreeUtil(allFuncPermTreeView,
                            new TreeView[]{funcPermTreeView, fieldPermTreeView, dataPermTreeView},
                            dimObjIds, appNum, curCtrlType, dimObjId);

                    //清除功能权限树
                    funcPermTreeView.deleteAllNodes();
                    if (null != fieldPermTreeView) {
                        fieldPermTreeView.deleteAllNodes();
                    }
                    if (hasEnableOldDataRule) {
                        //清除老的数据规则
                        if (null != dataPermTreeView) {
                            dataPermTreeView.deleteAllNodes();
                        }
                    }

                    //根据用户ID加载用户已有权限到权限树
                    userFuncPermTreeUtil.loadUserPermFromDB(userId, dimObjId, false);

                    // 记录已加载的控制对象
                    recordLoadedDimObjId(dimObjIds.get(0));
                } else if (rows.length > 1) {
                    //多选时，允许已分配权限树的添加
                    getView().setEnable(true, "btn_addnode");
                    getView().setEnable(false, "btn_delnode");

                    //全选复原
                    if (permPageCacheUtil.get("PGCache_TempRemove_AllFuncPermTree") != null) {
                        initialAllFuncPermTree();
                        permPageCacheUtil.remove("PGCache_TempRemove_AllFuncPermTree");
                    }
                    //清空三个权限树
                    clearThreePermTree();
                }
                // Clearing the field permission list can set the dirty flag, so it is captured
                // first and restored afterwards.
                boolean dataChanged = getModel().getDataChanged();
                //清空字段过滤设置的表格
                clearAllEntryRow("list_fieldperm");
                if(!dataChanged) {
                    //此处是由于清空字段过滤设置的表格这一动作影响了dataChanged的状态，所以需要还原回来
                    getModel().setDataChanged(false);
                }

                //刷新数据规则列表
                refreshDataRuleList();

                // loadSetupInfo uses the focused row, which may differ from the event row after a
                // multi-select.
                loadSetupInfo(getCurSelDimObjId().toString());
            }
        });


        /**************** 主工具栏 **************/
        final Toolbar mainToolBar = this.getControl("tbmain");
        // Handles only the save item. When permission logging is on, images of the user's direct
        // permissions are taken before and after save() and written as one log record.
        mainToolBar.addItemClickListener(new ItemClickListener() {
            @Override
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                if ("baritem_save".equals(itemKey)) {
                    DynamicObject user = (DynamicObject) getModel().getValue("user");
                    Long userId = user.getLong("id");
                    String langStr = RequestContext.get().getLang().name();
                    String preData = "";
                    // The before image must be read from the database before save() changes it.
                    if (PermCommonUtil.isEnablePermLog()) {
                        preData = PermDirectLogHelper.userDirectSaveImage(userId, langStr, false);    // 前镜像
                    }
                    save();
                    if (PermCommonUtil.isEnablePermLog()) {
                        String afterData = PermDirectLogHelper.userDirectSaveImage(userId, langStr, true);    // 后镜像
                        String userName = user.getString("name");
                        String userNumber = user.getString("number");
                        String opbtn = ConstantsHelper.getSave();
                        userDirectSave2PermLog(itemKey, opbtn, String.valueOf(userId), userNumber, userName, preData, afterData);
                    }
                }
            }
        });

        // Opens a multi-select list of dimension objects, excluding those already in the list. The
        // closed callback uses the entity number as its action ID, which closedCallBack matches.
        final Toolbar orgToolBar = this.getControl("toolbar_org");
        orgToolBar.addItemClickListener(new ItemClickListener() {

            @Override
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                int dimObjListCount = getModel().getEntryRowCount("orglist");

                //选择组织
                if ("choose_org".equals(itemKey)) {
                    //收集已添加的控制对象ID
                    Long[] arrDimObjId = new Long[dimObjListCount];

                    DynamicObjectCollection entryEntity = getModel().getEntryEntity("orglist");
                    for (int i = 0; i < arrDimObjId.length; i++) {
                        String strDimObjId = entryEntity.get(i).getString("org_id");
                        if (StringUtils.isNotEmpty(strDimObjId)) {
                            Long dimObjId = Long.parseLong(strDimObjId);
                            arrDimObjId[i] = dimObjId;
                        }
                    }
                    String leftEntryEntityNum = getLeftEntryEntityNum();
                    ListShowParameter lsp = ShowFormHelper.createShowListForm(leftEntryEntityNum, true);
                    if (isOrgDimType) {
                        //授权控制类型为组织，设置option参数/isOrgBaseAdmin/showAdminOrgViewType为true
                        final String noAdminChargeOrgFilterParam = permPageCacheUtil.get("NoAdminChargeOrgFilter");
                        if (StringUtils.isEmpty(noAdminChargeOrgFilterParam)) {
                            lsp.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
                            lsp.setCustomParam("showAdminOrgViewType", Boolean.TRUE);
                        }
                    }
                    lsp.setCloseCallBack(new CloseCallBack(UserDirectAssignPermPlugin.this, leftEntryEntityNum));

                    //获取过滤
                    List<QFilter> rangeFilterList = getLeftEntryFilter();
                    if (rangeFilterList != null && rangeFilterList.size() > 0) {
                        lsp.setListFilterParameter(new ListFilterParameter(rangeFilterList, null));
                    }

                    lsp.setHasRight(true);
                    lsp.setCaption(curCtrlTypeName);

                    String orgF7Style = permPageCacheUtil.get("cache_org_f7style");
                    if (StringUtils.isNotEmpty(orgF7Style)) {
                        lsp.setFormId(orgF7Style);
                    }
                    //设置列表默认过滤,已添加的组织不再被根据过滤
                    List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
                    qFilters.add(new QFilter("id", "not in", arrDimObjId));
                    lsp.setListFilterParameter(new ListFilterParameter(qFilters, null));

                    getView().showForm(lsp);
                }
            }
        });

        /*========================== 字段权限 ===========================*/
        // 字段权限树节点点击添加监听器
        fieldPermTreeView.addTreeNodeClickListener(new TreeNodeClickListener() {
            // Each click reloads the field permission list for the clicked entity under the
            // focused dimension object. The cache key names that object's field tree.
            @Override
            public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
                Long dimObjId = getCurSelDimObjId();
                String cacheKeyFieldTree = new StringBuilder("tree_fieldperm").append('$').append(dimObjId).toString();
                refreshFieldPermList(dimObjId, cacheKeyFieldTree);
            }
        });

        /*========================== 数据权限 ===========================*/

        if (hasEnableOldDataRule) {
            dataPermTreeView.addTreeNodeClickListener(new TreeNodeClickListener() {

                @Override
                public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
                    // 刷新列表
                    refreshFilterGridByTreeNodeClick();
                }
            });
            // 搜索
            final Search dataPermSearch = this.getControl("datapermsearchap");
            dataPermSearch.addEnterListener(k -> {
                String text = k.getText();
                // The flag read here is "fieldshowsetup", even though this box searches the data
                // permission tree.
                Boolean hasBeenSet = (Boolean) getModel().getValue("fieldshowsetup");
                // An empty search restores the whole tree for the focused object.
                if (StringUtils.isEmpty(text)) {
                    refreshPermTreeView(getCurSelDimObjId().toString(), dataPermTreeView, hasBeenSet);
                    return;
                }

                if (userFuncPermTreeUtil != null) {
                    userFuncPermTreeUtil.searchPermTreeWithTreeView(text, dataPermTreeView);
                }
            });
        } else {
            // 数据权限树节点加载监听
            dataRuleTreeView.addTreeNodeQueryListener(this);
        }

        // 字段权限页签：选择字段
        Tab tab = this.getControl("tabap");
        tab.addItemClickListener(new ItemClickListener() {

            @Override
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                String operationKey = evt.getOperationKey();
                // Only the choose-field button on the field permission tab opens the picker, which
                // is tied to the focused object's field tree.
                if ("tabpage_fieldperm".equals(itemKey)) {
                    if ("baritem_choosefield".equals(operationKey)) {
                        Long dimObjId = getCurSelDimObjId();
                        String cacheKey = new StringBuilder("tree_fieldperm").append('$').append(dimObjId).toString();
                        showFieldForm(cacheKey);
                    }
                }
            }
        });

        // 数据权限规则
        final Tab dataRuleTab = this.getControl("tab_datarule");
        dataRuleTab.addItemClickListener(new ItemClickListener() {

            @Override
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                String operationKey = evt.getOperationKey();
                // Only the add button on the basedata rule tab opens the basedata field picker.
                if ("tabpage_bddatarule".equals(itemKey) && "add_bddatarule".equals(operationKey)) {
                    showDataRuleBdFieldF7();
                    return;
                }
            }
        });

        // 树搜索
        final Search search = this.getControl("searchap");
        // A blank text rebuilds the all-function tree and leaves search mode. Other text filters
        // the tree and sets the "isSearchMode" cache flag.
        search.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent se) {
                String searchText = se.getText();
                if (StringUtils.isBlank(searchText)) {
                    initialAllFuncPermTree();
                    permPageCacheUtil.remove("isSearchMode");
                    return;
                }
                permPageCacheUtil.put("isSearchMode", "true");
                allFuncPermTreeUtil.searchAllFuncPermTreeByText(searchText, null);
            }
        });

        // 树搜索 已分配功能权限树
        final Search userFuncPermSearch = this.getControl("userfuncpermsearchap");
        userFuncPermSearch.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent se) {
                // Without a selected object there is no utility, so the user gets an error
                // notification instead.
                if (userFuncPermTreeUtil == null) {
                    getView().showErrorNotification(ResManager.loadKDString("当前已分配树没有内容。", "UserDirectAssignPermPlugin_17", "bos-permission-formplugin", new Object[0]));
                    return;
                }

                String searchText = se.getText();
                // An empty search rebuilds the tree from the cached parent map and refreshes the
                // control.
                if (StringUtils.isEmpty(searchText)) {
                    userFuncPermTreeUtil.refreshTreeByParentMap();
                    permPageCacheUtil.remove("isUserFuncPermTreeSearchMode");
                    getView().updateView("tree_funcperm");
                    return;
                }

                permPageCacheUtil.put("isUserFuncPermTreeSearchMode", "true");
                userFuncPermTreeUtil.searchUserFuncPermTreeByText(searchText);
            }
        });

        // 搜索数据权限规则
        final Search dataruleSearch = this.getControl("datarulesearchap");
        // An empty text restores the full rule tree. Other text filters it, focuses the returned
        // root and refreshes the rule lists.
        dataruleSearch.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent se) {
                String searchText = se.getText();
                if (StringUtils.isEmpty(searchText)) {
                    // 还原数据规则树
                    initialDataRuleTree();
                    return;
                }

                // The filter app list starts empty and is handed to the tree utility's search.
                List<String> filterAppIds = new ArrayList<>(10);
                final TreeNode rootNode = dataRuleTreeUtil.searchAllFuncPermTreeByText(searchText, filterAppIds);
                dataRuleTreeView.focusNode(rootNode);
                refreshDataRuleList();
            }
        });

        // 字段权限搜索
        final Search fieldPermSearch = this.getControl("fieldpermsearchap");
        // Same pattern as the data permission search, applied to the field permission tree.
        fieldPermSearch.addEnterListener(k -> {
            String text = k.getText();
            Boolean hasBeenSet = (Boolean) getModel().getValue("fieldshowsetup");
            if (StringUtils.isEmpty(text)) {
                refreshPermTreeView(getCurSelDimObjId().toString(), fieldPermTreeView, hasBeenSet);
                return;
            }

            if (userFuncPermTreeUtil != null) {
                userFuncPermTreeUtil.searchPermTreeWithTreeView(text, fieldPermTreeView);
            }
        });

        // 数据权限规则
        dataRuleTreeView.addTreeNodeClickListener(new TreeNodeClickListener() {

            // Every node click reloads the rule rows for the focused entity, and
            // refreshDataRuleList returns at once in old-style mode.
            @Override
            public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
                refreshDataRuleList();
            }
        });
    }





	/**
	 * Builds one permission log record holding the save item, the target user and the before and
	 * after images, and hands it to the basedata log helper. Any exception is only logged, so a
	 * logging failure never undoes a save that already happened.
	 */
	private void userDirectSave2PermLog(String op, String opbtn, String opItemId, String opItemNumber,
			String opItemName, String preData, String afterData) {

		try {
			String appId = getView().getFormShowParameter().getAppId();
			// The cloud ID comes from the metadata of the app the form was opened in.
			String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
			String formNum = this.getModel().getDataEntityType().getName();

			Map<String, Object> map = new HashMap<>();
			map.put("number", PermLogUtil.getPermLogFnumber());
			map.put("busi_from", kd.bos.permission.log.helper.ConstantsHelper.getUserDirectSaveBusifrom());
			map.put("busi_type", EnumPermBusiType.USERDIRECT_SAVE.getBusiType());
			map.put("cloud_id", cloudId);
			map.put("app_id", BizAppServiceHelp.getAppIdByFormNum(formNum));
			map.put("form_identity", formNum);
			map.put("op", op);
			map.put("opbtn", opbtn);
			map.put("interface_method",
					"kd.bos.permission.formplugin.plugin.UserDirectAssignPermPlugin.userDirectSave2PermLog");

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
			// Logs the user number so that a failed log entry can be traced to a user.
			logger.error("UserDirectAssignPermPlugin.userDirectSave2PermLog error, opItemNumber:{}", opItemNumber, e);
		}
	}

	/**
	 * Adds picker filters and quick-add parameters to the data rule entry fields. Each handler
	 * reads the entity focused in the "tree_datarule" tree and does nothing when none is focused.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		BasedataEdit permItemBdEdit = (BasedataEdit) this.getControl("permitem");
		// Offers only permission items of the focused entity that no rule row already uses. For
		// example, items {A, B, C} with a row for B gives the filter id in {A, C}. The filter is
		// set only when at least one item remains.
		permItemBdEdit.addBeforeF7SelectListener(evt -> {
			String[] entityInfo = getFocusEntityInfo("tree_datarule");
			if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
				return;
			}
			// 先克隆，避免修改引用里的值
			Set<String> clonePermItems = new HashSet<>(EntityMetadataCache.getPermissionItems(entityInfo[1]));
			int entryCount = this.getModel().getEntryRowCount("entryentity_datarule");
			for (int i = 0; i < entryCount; i++) {
				DynamicObject permItemObj = (DynamicObject) this.getModel().getValue("permitem", i);
				if (permItemObj == null) {
					continue;
				}
				// Primary keys are compared as strings because the permission item set holds
				// string IDs.
				clonePermItems.remove(permItemObj.getPkValue().toString());
			}
			if (!CollectionUtils.isEmpty(clonePermItems)) {
				List<QFilter> qList = new ArrayList<>();
				QFilter q = new QFilter("id", "in", clonePermItems);
				qList.add(q);
				((ListShowParameter) evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList, null));
			}
		});

		BasedataEdit dataRuleBdEdit = (BasedataEdit) this.getControl("datarule");
		// Restricts the rule picker to detail rules defined on the focused entity.
		dataRuleBdEdit.addBeforeF7SelectListener(evt -> {
			String[] entityInfo = getFocusEntityInfo("tree_datarule");
			if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
				return;
			}
			List<QFilter> qList = new ArrayList<>();
			QFilter q1 = new QFilter("isdetail", "=", "1");
			qList.add(q1);
			QFilter q3 = new QFilter("entity", "=", entityInfo[1]);
			qList.add(q3);
			((ListShowParameter) evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList, null));
		});
		// Quick-adding a rule passes the focused entity to the new rule form through the
		// "DataRule_treeSelected" parameter.
		dataRuleBdEdit.addBeforeQuickAddNewListener(beforeQuickAddNewEvent -> {
			String[] entityInfo = getFocusEntityInfo("tree_datarule");
			if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
				return;
			}
			String entityNum = entityInfo[1];
			beforeQuickAddNewEvent.getShowParameter().getCustomParams().put("DataRule_treeSelected", entityNum);
		});

		BasedataEdit bdEntEdit = (BasedataEdit) this.getControl("bdentity");
		// Builds the set of basedata entity numbers referenced by basedata fields of the focused
		// entity, and limits the picker to those.
		bdEntEdit.addBeforeF7SelectListener(evt -> {
			String[] entityInfo = getFocusEntityInfo("tree_datarule");
			if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
				return;
			}

			Set<String> bdPropKeys = new HashSet<>();
			MainEntityType entityTypeInfo = EntityMetadataCache.getDataEntityType(entityInfo[1]);
			Map<String, IDataEntityProperty> allFields = entityTypeInfo.getAllFields();
			for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
				IDataEntityProperty idep = entry.getValue();
				if (idep instanceof BasedataProp) {
					String bdPropEntNum = ((BasedataProp) idep).getBaseEntityId();
					bdPropKeys.add(bdPropEntNum);
				}
			}
			List<QFilter> qList = new ArrayList<>();
			QFilter q1 = new QFilter("number", "in", bdPropKeys);
			qList.add(q1);
			((ListShowParameter) evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList, null));

		});

		BasedataEdit bdDataRuleEdit = (BasedataEdit) this.getControl("bddatarule");
		// Rules for a basedata row must target that row's basedata entity; a row with no entity
		// leaves the picker unfiltered.
		bdDataRuleEdit.addBeforeF7SelectListener(evt -> {

			int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity_bddatarule");
			DynamicObject bdObj = (DynamicObject) this.getModel().getValue("bdentity", rowIndex);
			if (bdObj == null) {
				return;
			}
			String bdPropEntNum = bdObj.getPkValue().toString();

			List<QFilter> qList = new ArrayList<>();
			QFilter q1 = new QFilter("entity", "=", bdPropEntNum);
			QFilter q2 = new QFilter("isdetail", "=", "1");
			qList.add(q1);
			qList.add(q2);
			((ListShowParameter) evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList, null));
		});
		// Quick add passes the row's basedata entity rather than the tree entity.
		bdDataRuleEdit.addBeforeQuickAddNewListener(beforeQuickAddNewEvent -> {
			int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity_bddatarule");
			DynamicObject bdObj = (DynamicObject) this.getModel().getValue("bdentity", rowIndex);
			if (bdObj == null) {
				return;
			}
			String bdPropEntNum = bdObj.getPkValue().toString();
			beforeQuickAddNewEvent.getShowParameter().getCustomParams().put("DataRule_treeSelected", bdPropEntNum);
		});

	}

	/**
	 * 拼装左侧分录的过滤条件，所有的过滤条件关系，默认都是and
	 */
	protected List<QFilter> getLeftEntryFilter() {
		// Builds the filter list for the dimension-object picker, in this priority order: a cached
		// serialized filter, a cached ID list (organization key first, then the generic one), IDs
		// from the form parameters, and for the organization entity the admin range. It returns
		// null when none applies.
		QFilter enableFilter = null;
		if (isOrgDimType) {
			// Disabled objects are hidden only for organization-type dimensions.
			enableFilter = new QFilter("enable", "=", Boolean.TRUE);
		}
		// 先看缓存里面有没有，有的话直接返回缓存中的信息即可
		String dimObjQFilterCache = permPageCacheUtil.get("CustomQFilter_DimObjIds");
		if (StringUtils.isNotEmpty(dimObjQFilterCache)) {
			List<QFilter> filterList = new ArrayList<>();
			QFilter dimObjQFilter = QFilter.fromSerializedString(dimObjQFilterCache);
			if (enableFilter != null) {
				filterList.add(enableFilter);
			}
			filterList.add(dimObjQFilter);
			return filterList;
		}
		// 获取组织当前缓存里面的信息，拼装filter，如果有选中的组织，则只显示选中的组织
		String customDimObjIds = permPageCacheUtil.get("CustomFilter_OrgIds");
		if (StringUtils.isEmpty(customDimObjIds)) {
			customDimObjIds = permPageCacheUtil.get("CustomFilter_DimObjIds");
		}
		if (StringUtils.isNotEmpty(customDimObjIds)) {
			List<String> strDimObjIdList = SerializationUtils.fromJsonString(customDimObjIds, List.class);
			List<Long> dimObjIdList = new ArrayList<Long>(strDimObjIdList.size());
			for (Object strDimObjId : strDimObjIdList) {
				dimObjIdList.add(Long.parseLong(strDimObjId.toString()));
			}

			List<QFilter> filterList = new ArrayList<>();
			if (enableFilter != null) {
				filterList.add(enableFilter);
			}
			// An empty ID list falls through to the next source instead of returning an empty
			// filter.
			if (dimObjIdList != null && dimObjIdList.size() > 0) {
				filterList.add(new QFilter("id", "in", dimObjIdList));
				return filterList;
			}
		}

		// 获取选中的filtersp中携带的查找范围的信息
		List<String> filterDimObjStrIds = getDimObjIdsFromFsp();
		List<QFilter> filterList = new ArrayList<>();
		if (!CollectionUtils.isEmpty(filterDimObjStrIds)) {
			if (enableFilter != null) {
				filterList.add(enableFilter);
			}
			List<Long> filterDimObjIds = filterDimObjStrIds.stream().map(Long::valueOf).collect(Collectors.toList());
			filterList.add(new QFilter("id", "in", filterDimObjIds));
			return filterList;
		}
		// 如果都没有，且是组织，则需要拼上查找用户管理范围的信息
		if (curCtrlTypeEntNum.equals("bos_org")) {
			return getOrgRangeByAdmin();
		}
		return null;
	}

	/**
	 * The range is just "enable = true"; it is kept as a separate protected method so that
	 * subclasses can override it.
	 */
	protected List<QFilter> getOrgRangeByAdmin() {
		List<QFilter> filterList = new ArrayList<>();

		// 默认是添加enable=1
		QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
		filterList.add(enableFilter);

		return filterList;
	}

	/**
	 * 移除一个已经加载过的组织
	 *
	 * @param orgId
	 */
	@SuppressWarnings("unchecked")
	private void removeLoadedOrgId(Long orgId) {
		// Removes one ID from the loaded set, starting from an empty set when the cache entry is
		// missing. IDs are stored as strings, so the Long is converted before removal.
		Set<String> strOrgIds = null;
		String cacheStr = permPageCacheUtil.get("pageCache_HasLoadOrgIds");
		if (StringUtils.isEmpty(cacheStr)) {
			strOrgIds = new HashSet<>();
		} else {
			strOrgIds = SerializationUtils.fromJsonString(cacheStr, Set.class);
		}
		strOrgIds.remove(String.valueOf(orgId));
		permPageCacheUtil.put("pageCache_HasLoadOrgIds", SerializationUtils.toJsonString(strOrgIds));
	}

	/**
	 * 记录当前已经加载过的组织的ID
	 *
	 * @param dimObjId
	 */
	@SuppressWarnings("unchecked")
	private void recordLoadedDimObjId(Long dimObjId) {
		// Adds one ID to the loaded set; the set ignores repeats, so clicking a row twice stores
		// it once.
		Set<String> strDimObjIds = null;
		String cacheStr = permPageCacheUtil.get("pageCache_HasLoadOrgIds");
		if (StringUtils.isEmpty(cacheStr)) {
			strDimObjIds = new HashSet<>();
		} else {
			strDimObjIds = SerializationUtils.fromJsonString(cacheStr, Set.class);
		}
		strDimObjIds.add(String.valueOf(dimObjId));
		permPageCacheUtil.put("pageCache_HasLoadOrgIds", SerializationUtils.toJsonString(strDimObjIds));
	}

	/**
	 * 刷新右侧权限信息
	 */
	protected void refreshFilterGridByTreeNodeClick() {

		// Runs when an old data permission node is clicked. The grid's add button shows only for
		// entity nodes. It reloads the filter grid and remembers the node as "dimObjId$nodeId",
		// for example "100$node" for object 100. A new node first saves the previous node's
		// settings through recordPreviousDataPerm.
		String focusNodeId = dataPermTreeView.getTreeState().getFocusNodeId();
		// 选中的不是业务对象节点时，隐藏数据权限过滤单的新增按钮
		if (focusNodeId.contains(AllFuncPermTreeUtil.NODESUFFIX_FIRST) || focusNodeId.contains("#cloud")
				|| focusNodeId.contains("#app")) {
			PermFormCommonUtil.setFilterGridAddBtnVisible(getView(), "filtergrid_dataperm", false);
			this.getView().showTipNotification(ResManager.loadKDString("请先选择业务对象节点。",
					"UserDirectAssignPermPlugin_1", "bos-permission-formplugin", new Object[] {}), 2000);
		} else {
			PermFormCommonUtil.setFilterGridAddBtnVisible(getView(), "filtergrid_dataperm", true);
		}

		Long dimObjId = getCurSelDimObjId();

		// 此处需要根据组织和业务对象id绑定
		String previousFocusNodeId = permPageCacheUtil.get("pagecache_dataperm_previous_focusNode");
		String newFocusNodeId = new StringBuilder().append(dimObjId).append('$').append(focusNodeId).toString();
		// 与上次选中的节点相同时只刷新
		if (newFocusNodeId != null && newFocusNodeId.equals(previousFocusNodeId)) {
			refreshFilterGrid();
			return;
		}
		// 记录之前的权限
		recordPreviousDataPerm();
		// 加载当前的权限
		refreshFilterGrid();

		String realFocusNodeId = null;
		if (dimObjId != null) {
			realFocusNodeId = new StringBuilder().append(dimObjId).append('$').append(focusNodeId).toString();
		} else {
			realFocusNodeId = focusNodeId;
		}
		// Stored with the object ID so that recordPreviousDataPerm can tell which object the node
		// belonged to.
		permPageCacheUtil.put("pagecache_dataperm_previous_focusNode", realFocusNodeId);
		recorePreviousDimObjId();
	}

	/**
	 * 记录上一个组织ID
	 *
	 */
	private void recorePreviousDimObjId() {
		// Stores the focused object ID beside the previous node, so that edits are credited to the
		// right object after the user moves to another row.
		Long dimObjId = getCurSelDimObjId();
		String strDimObjId = String.valueOf(dimObjId);
		permPageCacheUtil.put("pagecache_dataperm_previous_orgId", strDimObjId);
	}

	/**
	 * 获取当前选中的组织
	 */
	private Long getCurSelDimObjId() {
		// Returns the ID in the focused "orglist" row, or -1 when no row is focused or the row has
		// no ID; it does not return null.
		Long dimObjId = null;

		int focusRow = this.getModel().getEntryCurrentRowIndex("orglist");
		// 如果没有选中任何东西
		if (focusRow == -1) {
			return -1L;
		}
		String strDimObjId = (String) this.getModel().getValue("org_id", focusRow);
		if (StringUtils.isNotEmpty(strDimObjId)) {
			dimObjId = Long.parseLong(strDimObjId);
			return dimObjId;
		}
		return -1L;
	}

	/**
	 * 获取当前选中组织所在的行号
	 */
	private int getDimObjListFocusRowIndex() {
		return this.getModel().getEntryCurrentRowIndex("orglist");
	}

	/**
	 * 获取当前所有选中的组织，有可能是多选，如果有针对所有组织的，则返回-1
	 */
	private List<Long> getCurSelDimObjIds() {
		// Returns the IDs of all selected rows in selection order, with -1 for rows without an ID.
		// The single entry -1 that the grid reports for "no selection" gives an empty list.
		EntryGrid eg = (EntryGrid) this.getControl("orglist");
		int[] rows = eg.getSelectRows();
		if (rows == null || rows.length == 0) {
			return new ArrayList<Long>();
		}
		int rowsLength = rows.length;
		if (1 == rowsLength && -1 == rows[0]) {
			return new ArrayList<Long>();
		}
		List<Long> dimObjIds = new ArrayList<Long>(rowsLength);
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("orglist");
		for (int i = 0; i < rowsLength; i++) {
			String strDimObjId = entryEntity.get(rows[i]).getString("org_id");
			Long dimObjId = null;
			if (StringUtils.isNotEmpty(strDimObjId)) {
				dimObjId = Long.parseLong(strDimObjId);
			} else {
				dimObjId = -1L;
			}
			dimObjIds.add(dimObjId);
		}
		return dimObjIds;
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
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
		// The check is on the logged-in user, not on the target user.
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		if (!PermissionServiceHelper.isAdminUser(userId.longValue()) && !PermFormCommonUtil.isAdminPartnerUser(userId)) {
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("当前用户不是管理员，不能使用管理员功能。",
					"UserDirectAssignPermPlugin_12", "bos-permission-formplugin", new Object[] {}));
			return;
		}
	}

	/**
	 * Records that the page was clean just before "show_datarulesetup" changes. propertyChanged
	 * then resets the dirty flag, because toggling the filter alone is not an edit.
	 */
	@Override
	public void beforePropertyChanged(PropertyChangedArgs e) {
		super.beforePropertyChanged(e);
		String propKey = e.getProperty().getName();
		if ("show_datarulesetup".equals(propKey)) {
			boolean dataChanged = this.getModel().getDataChanged();
			// Once the page is dirty nothing is written, so an earlier "false" in the cache stays
			// as it was.
			if (!dataChanged) { // 当数据没有改变的时候会记录，一旦数据改变之后就不会记录了，这样到时候弹窗的时候就不会再记录了
				permPageCacheUtil.put("pgcache_hasset_prefix_" + propKey, String.valueOf(dataChanged));
			}
		} else if ("fieldshowsetup".equals(propKey)) {

		}
	}




    /**
     * Dispatches on the changed property. The show-setup checkboxes rebuild trees, "shownum"
     * rebuilds all trees with numbers, "user" switches the target user, and rule entry fields copy
     * complete rows into "dataRuleCache".
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first change-set entry is read; the handled fields change one value at a time.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex =e.getChangeSet()[0].getRowIndex();
        if("fieldshowsetup".equals(propName)){
            //可编辑项变更事件
            //选中的组织
            Long curSelDimObjId = getCurSelDimObjId();
            if(null != fieldPermTreeView) {
                refreshPermTreeView(curSelDimObjId.toString(), fieldPermTreeView, (Boolean)newValue);
            }

        }else if("datashowsetup".equals(propName)){
            //可编辑项变更事件
            //选中的组织
            Long curDimObjId = getCurSelDimObjId();
            if(null != dataPermTreeView) {
                refreshPermTreeView(curDimObjId.toString(), dataPermTreeView, (Boolean)newValue);
            }
        }else if("shownum".equals(propName)) {
            // The show-number choice is stored in the page cache, where the tree utilities read it
            // when they build nodes.
            boolean isShowNum = (Boolean)getModel().getValue("shownum");
            permPageCacheUtil.put("isShowNum", String.valueOf(isShowNum));
            allFuncPermTreeView.deleteAllNodes();
            funcPermTreeView.deleteAllNodes();
            dataRuleTreeUtil.initTree(true, AllFuncPermTreeUtil.getDataRuleRootNodeName());
            initialAllFuncPermTree();
            Long userId = (Long)getModel().getValue("user_id");
            EntryGrid eg = this.getControl("orglist");
            int[] selectRows = eg.getSelectRows();
            // Reloads the first selected row's permissions after the trees were emptied.
            if(selectRows.length != 0) {
                String strDimObjId = (String)this.getModel().getValue("org_id", selectRows[0]);
                userFuncPermTreeUtil.loadUserPermFromDB(userId, Long.parseLong(strDimObjId), false);
            }
        }else if ("user".equals(propName)) {
            // A null old value means the field is being filled for the first time, as loadBaseInfo
            // does, so no switch happens.
            if (oldValue == null) {
                //旧值为空时不处理
                return;
            }
            if (newValue == null || (newValue instanceof String && StringUtils.isEmpty((String)newValue))) {
                //切换成空用户，重设新值为上次比对的oldValue
                this.getModel().setValue(propName, oldValue);
                getModel().setDataChanged(false);
            } else {
                //切换用户：切换为普通用户时成功切换；切新用户为用户1时停在当前页面。
                boolean canSwitchToAnotherUser = false;
                Long newUserId = ((DynamicObject) newValue).getLong("id");
                // Switching to user ID 1 is refused by restoring the old value; when both old and
                // new are ID 1 nothing is done.
                if (newUserId.equals(1L)) {
                    //新用户为用户1
                    if (oldValue != null) {
                        Long oldUserId = ((DynamicObject) oldValue).getLong("id");
                        if (oldUserId.equals(1L)) {
                            //newVal = oldValue = admin， 已点击用户为管理员用户
                            return;
                        }
                    }
                    //新用户为用户1，重设新值
                    this.getModel().setValue(propName, oldValue);
                } else {
                    //切换为普通用户
                    canSwitchToAnotherUser = true;
                }

                if (canSwitchToAnotherUser) {
                    FormShowParameter param = this.getView().getFormShowParameter();
                    String pageId = this.getView().getPageId();
                    // The page ID is split on "|", and its third part holds the user ID. For
                    // example, "a|b|123" with new user 456 becomes "a|b|456".
                    String[] pageIdSplit = pageId.split("\\|");
                    //旧的pageId避免打开新界面后无法切回旧的pageId，旧双tab无法显示
                    String oldUserId = pageIdSplit[2];

                    pageIdSplit[2] = String.valueOf(newUserId);
                    String newPageId = String.join("|", pageIdSplit);
                    IFormView newFv = getView().getView(newPageId);
                    // When a page for the new user is already open, this page restores its old
                    // user, closes and activates that tab in the main tab control two levels up.
                    if (newFv != null) {
                        //newPageId的页面已被打开，切换即可
                        Tab tab = this.getView().getParentView().getParentView().getControl("_submaintab_");
                        if (tab != null) {
                            // Restoring the old user before closing keeps this page's identity
                            // consistent with its page ID.
                            getModel().setValue("user", oldUserId);
                            getModel().setDataChanged(false);
                            this.getView().close();

                            tab.activeTab(newPageId);

                            this.getView().sendFormAction(this.getView().getParentView().getParentView());
                        }
                    } else {
                        //newPageId的页面未被打开，则复用当前页面showform展示新用户界面
                        param.getOpenStyle().setShowType(ShowType.InCurrentForm);
                        param.setPageId(newPageId);
                        StringBuilder sbErrorInfo = new StringBuilder();
                        //释放前任用户的互斥锁
                        if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                            MutexHelper.release("bos_usergroup_user", "directassign", oldUserId);
                        }
                        if (MutexHelper.require("bos_usergroup_user", newUserId, "directassign", true, sbErrorInfo)) {
                            //获取互斥
                            this.getView().setStatus(OperationStatus.EDIT);
                        } else {
                            //没有获取到互斥锁，只读显示
                            this.getView().setStatus(OperationStatus.VIEW);
                        }
                        param.setCustomParam("paramUserId", String.valueOf(newUserId));
                        this.getView().showForm(param);
                        // Page cache and lists are cleared before reloading so that nothing from
                        // the previous user leaks into the new one.
                        clearAll();
                        this.loadSomeInfoToPageCache();
                        this.loadPermInfo();
                        setDataChanged(false);

                    }
                }
            }
        }else if ("show_datarulesetup".equals(propName)) {
            //点击数据规则
            if (this.dataRuleTreeView != null) {
                // Rebuilds the rule tree, either with all entities or only with those that have
                // rules, and clears the search box so that no stale text remains.
                refreshDataRuleTreeView(null, (Boolean)newValue);
            }
            Search dataruleSearch = (Search) this.getControl("datarulesearchap");
            dataruleSearch.setSearchKey("");
            String dataChanged = permPageCacheUtil.get("pgcache_hasset_prefix_show_datarulesetup");
            // "false" was stored by beforePropertyChanged when the page was clean, so the dirty
            // flag set by this toggle is reset.
            if ("false".equals(dataChanged)) {
                this.setDataChanged(false);
            }
        } else if("permitem".equals(propName)){
            Object otherValue = getModel().getValue("datarule",rowIndex);
            // A rule row is cached only once both its permission item and its rule are filled.
            if(otherValue == null) return;
            setDataRulePageCacheByView("entryentity_datarule");
        } else if("datarule".equals(propName)){
            Object otherValue = getModel().getValue("permitem",rowIndex);
            if(otherValue == null) return;
            setDataRulePageCacheByView("entryentity_datarule");
        } else if("bdpropkey".equals(propName) || "bdpropname".equals(propName) ){
            Object otherValue = getModel().getValue("bddatarule",rowIndex);
            if(otherValue == null) return;
            setDataRulePageCacheByView("entryentity_bddatarule");
        } else if("bddatarule".equals(propName)){
            Object otherValue = getModel().getValue("bdentity",rowIndex);
            if(otherValue == null) return;
            setDataRulePageCacheByView("entryentity_bddatarule");
        }
    }

    /**
     * Builds the all-function tree once per page and stores it as JSON, so other rows reuse it
     * instead of rebuilding. It returns the cached JSON as it was before the call, which is empty
     * on the first build.
     */
    private String showAllFuncPermTreeView() {
        String allFuncTreeCache = permPageCacheUtil.get("PGCache_hasInitialAllFuncPermTree");
        TreeNode allFuncTree;
        if (StringUtils.isEmpty(allFuncTreeCache)) {
            allFuncTree = this.allFuncPermTreeUtil.initTree(false);
            //将初始完成的全功能权限树存入缓存，供其他组织条目使用。
            String json = SerializationUtils.toJsonString(allFuncTree);
            permPageCacheUtil.put("PGCache_hasInitialAllFuncPermTree", json);
        } else {
            allFuncTree = SerializationUtils.fromJsonString(allFuncTreeCache, TreeNode.class);
        }
        showTreeView("tree_allfunctionperm", allFuncTree);
        return allFuncTreeCache;
    }

    /**
     * Resets the page before a user switch: the list, field rows, filter grid, the trees and every
     * custom page cache entry.
     */
    private void clearAll() {
        //清除左边分录
        clearDimObjList();
        //清除字段权限页签数据
        this.getModel().deleteEntryData("list_fieldperm");

        //清除数据规则页签信息
        clearDataPermFilterGrid();

        allFuncPermTreeView.deleteAllNodes();

        funcPermTreeView.deleteAllNodes();

        fieldPermTreeView.deleteAllNodes();

        dataRuleTreeUtil.initTree(true, AllFuncPermTreeUtil.getDataRuleRootNodeName());

        clearDataPermFilterGrid();

        // Removing all custom cache entries also drops the loaded-ID set and the control-type
        // values, which is why propertyChanged reloads page-cache info afterwards.
        clearAllPageCache();
    }

    private void clearAllPageCache() {
        permPageCacheUtil.removeAllCustomCache();
    }

    /**
     * Runs before the listeners are added and resolves the control type first, because the entity
     * number, field key, tree utilities and combo setup all depend on it. It also makes sure the
     * loaded-ID cache holds at least an empty set, which saveFuncPerm and ifLoadedDimObjId read
     * without a null check.
     */
    @Override
    protected void initialVariable() {
        super.initialVariable();
        // Tell the base class which keys to read entity and permission item IDs from in this
        // form's rows.
        entityIdKey = "entitytype.id";
        permItemIdKey="permitem.id";
        String appNum = permPageCacheUtil.get("FormShowParam_appNum");
        this.curCtrlType = getCtrlType();
        this.curCtrlTypeName = getCtrlTypeName();
        this.curCtrlTypeEntNum = getCtrlTypeEntityNum(this.curCtrlType);
        this.curCtrlTypeFieldKey = getCtrlTypeFieldKey(this.curCtrlType);
        //  判断是否是组织维度
        this.isOrgDimType = "DIM_ORG".equals(this.curCtrlType) || "bos_org".equals(this.curCtrlType);
        this.allFuncPermTreeUtil = new AllFuncPermTreeUtil(allFuncPermTreeView, appNum, this.curCtrlType);
        // Returns null unless rows are selected. At first load none are, so the utility is created
        // later by the row click.
        this.userFuncPermTreeUtil = initialUserFuncPermTreeUtil(appNum,this.curCtrlType);
        this.dataRuleTreeUtil = new AllFuncPermTreeUtil(dataRuleTreeView, appNum, this.curCtrlType, false);

        Set<String> strDimObjIds = null;
        // 判断缓存中是否存在pageCache_HasLoadOrgIds
        String cacheStr = permPageCacheUtil.get("pageCache_HasLoadOrgIds");
        if (StringUtils.isEmpty(cacheStr)) {
            strDimObjIds = new HashSet<>();
            permPageCacheUtil.put("pageCache_HasLoadOrgIds", SerializationUtils.toJsonString(strDimObjIds));
        }
        // The dimension type combo offers exactly one item, the current control type's entity, and
        // selects it.
        ItemClassTypeEdit icte = this.getControl("dimentitynum");
        List<ComboItem> cboList = new ArrayList<>();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(this.curCtrlTypeEntNum);
        LocaleString displayName = mainEntityType.getDisplayName();
        ComboItem cbi = new ComboItem(displayName, this.curCtrlTypeEntNum);
        cboList.add(cbi);
        icte.setComboItems(cboList);
        icte.selectedStore(cbi);
        //修改表单标识
        ItemClassTypeProp ictp = (ItemClassTypeProp)this.getModel().getProperty("dimentitynum");
        // Retargets the item-class property to the control type entity, so the "dim_num" field
        // shows objects of that type.
        ictp.setItemType(mainEntityType);

        ItemClassEdit ice = this.getControl("dim_num");
        if (mainEntityType instanceof BasedataEntityType) {
            ice.setDisplayProp(((BasedataEntityType)mainEntityType).getNumberProperty());
        }

        // Read last, after the tree utilities exist; every later step checks this flag.
        hasEnableOldDataRule = PermCommonUtil.hasEnableOldDataRule();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        if(callBackId.equals("continue_close") && e.getResult() == MessageBoxResult.Yes){//点击关闭，并确定丢弃已加载数据
            DynamicObject user = (DynamicObject) this.getModel().getValue("user");
            if (user != null && this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                MutexHelper.release("bos_usergroup_user", DIRECT_ASSIGN, String.valueOf(user.getLong("id")));
            }
            PermFormCommonUtil.closeClientForm(getView());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (getLeftEntryEntityNum().equals(actionId)) {
            if (e.getReturnData() instanceof ListSelectedRowCollection) {
                //节点行被选中并确认后，选中的 ID, ID对应的Name
                //将返回的数据填入至单据体中。
                ListSelectedRowCollection col = (ListSelectedRowCollection) e.getReturnData();
                Map<Long, String> dimObjInfos = new HashMap<>();
                for (ListSelectedRow row : col) {
                    // Primary keys of dimension objects are Long values.
                    Long dimObjId = (Long) row.getPrimaryKeyValue();
                    String name = row.getName();
                    dimObjInfos.put(dimObjId, name);
                }
                fillLeftEntry(dimObjInfos);
                EntryGrid eg = (EntryGrid) getControl(getLeftEntryControlKey());
                int focusRow = eg.getEntryState().getFocusRow();
                if (focusRow == -1) {
                    //当前未选中任何行，选中第0行
                    selectDimObjListRow(0);
                } else {
                    selectDimObjListRow(focusRow);
                }
            }
        } else if ("CallBackId_bdPropKey".equals(actionId)) {
            this.refreshDataRulePropKeyByF7(e);
        }

    }

    /**
     * Accepts either a prepared result map or a row collection from the field picker, and turns
     * the collection into the same map shape. Each chosen basedata field not already in the
     * basedata rule entry gets a new row with key, name and entity, and an empty rule.
     */
    private void refreshDataRulePropKeyByF7(final ClosedCallBackEvent e) {
        Object retData = e.getReturnData();
        if (retData == null)
            return;
        Map<String, Object> map = null;
        if (retData instanceof Map) {
            map = (Map) retData;
            if (CollectionUtils.isEmpty(map)) {
                return;
            }
        } else if (retData instanceof ListSelectedRowCollection) {
            map = new HashMap<>();
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) retData;
            Set<String> ids = new HashSet<>();
            Map<String, String> fieldKeyEntNumMap = new HashMap<>();
            Map<String, String> propInfo = new HashMap<>();
            for (ListSelectedRow listSelectedRow : returnData) {
                // Row IDs have the form "field||name" with an optional "||entity". For example,
                // "org||Org||ent1" gives field "org", name "Org" and entity "ent1".
                final String id2Name = listSelectedRow.getPrimaryKeyValue().toString();
                final int index = id2Name.indexOf("||");
                final String fieldNum = id2Name.substring(0, index);
                String fieldName = id2Name.substring(index + 2);
                final int index2 = fieldName.indexOf("||");
                // Without a third part no entity is recorded, and the new row's "bdentity" is then
                // set to null.
                if (index2 != -1) {
                    final String fieldEntNum = fieldName.substring(index2 + 2);
                    fieldName = fieldName.substring(0, index2);
                    fieldKeyEntNumMap.put(fieldNum, fieldEntNum);
                }
                ids.add(fieldNum);
                propInfo.put(fieldNum, fieldName);
            }
            map.put("returnDataResult", "returnDataSave");
            map.put("returnDataSelectedFieldIdArray", ids);
            map.put("returnDataSelectedFieldInfo", propInfo);
            map.put("returnData_SelectedFieldEntInfo", fieldKeyEntNumMap);
        } else {
            return;
        }

        String returnDataResult = (String) map.get("returnDataResult");
        if ("returnDataCancel".equals(returnDataResult)) {
            //点击了取消按钮
            return;
        }
        if ("returnDataSave".equals(returnDataResult)) {
            //点击了保存按钮
            //返回结果对象:returnData 结果:bdpropkey名称集合(Set<String>)
            Set<String> selBdPropKeys = (Set<String>) map.get("returnDataSelectedFieldIdArray");
            Map<String, String> propInfo = (Map<String, String>) map.get("returnDataSelectedFieldInfo");
            Map<String, String> fieldKeyEntNumMap = (Map<String, String>) map.get("returnData_SelectedFieldEntInfo");
            if (CollectionUtils.isEmpty(propInfo)) {
                return;
            }

            DynamicObjectCollection bdRuleEntry = this.getModel().getEntryEntity("entryentity_bddatarule");

            for (String selBdPropKey : selBdPropKeys) {
                String selBdPropName = propInfo.get(selBdPropKey);
                String propEntNum = fieldKeyEntNumMap.get(selBdPropKey);
                // （相同基础资料字段，只允许一行）
                boolean ifFound = false;
                // The entry is re-read on each pass so that rows added earlier in the loop count
                // as duplicates.
                bdRuleEntry = this.getModel().getEntryEntity("entryentity_bddatarule");
                for (int i = 0; i < bdRuleEntry.size(); i++) {
                    DynamicObject row = bdRuleEntry.get(i);
                    String oldBdPropKey = row.getString("bdpropkey");
                    if (oldBdPropKey.equals(selBdPropKey)) {
                        ifFound = true;
                        break;
                    }
                }
                if (!ifFound) {
                    // beginInit suppresses property-changed events, so these half-filled rows are
                    // not copied into the rule cache until a rule is picked.
                    this.getModel().beginInit();
                    int curIndex = this.getModel().createNewEntryRow("entryentity_bddatarule");
                    this.getModel().setValue("bdpropkey", selBdPropKey, curIndex);
                    this.getModel().setValue("bdpropname", selBdPropName, curIndex);
                    this.getModel().setValue("bdentity", propEntNum, curIndex);
                    this.getModel().setValue("bddatarule", null, curIndex);
                    this.getModel().endInit();
                }

            }
            this.getView().updateView("entryentity_bddatarule");
        }

    }

    /**
     * Entry control key of the left list; it is protected so that subclasses can point to another
     * list.
     */
    protected String getLeftEntryControlKey() {
        return "orglist";
    }

    /**
     * The picker and the closed callback both use the control type's entity number.
     */
    protected String getLeftEntryEntityNum() {
        return this.curCtrlTypeEntNum;
    }

    /**
     * Hook for subclasses; the default fills the list with the map overload.
     */
    protected void fillLeftEntry(Map<Long, String> selDimObjInfos) {
        fillDimObjList(selDimObjInfos);
    }

    /**
     * Appends one row per chosen object with the include-sub flag false, in a single batch. Init
     * mode suppresses change events during the append, and the final updateView sends the rows to
     * the client.
     */
    private void fillDimObjList(Map<Long, String> selDimObjInfos) {
        this.getModel().beginInit();
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("org_id");
        vs.addField("dimentitynum");
        vs.addField(this.curCtrlTypeFieldKey);
        vs.addField("dim_name");
        vs.addField("org_include_sub_org");
        for(Map.Entry<Long, String> entry : selDimObjInfos.entrySet()) {
            Long selDimObjId = entry.getKey();
            // Values follow the field order added above; the object ID goes both into "org_id" and
            // into the dimension field.
            vs.addRow(new Object[] {selDimObjId, this.curCtrlTypeEntNum, selDimObjId, entry.getValue(), Boolean.FALSE});
        }
        ((AbstractFormDataModel)getModel()).batchCreateNewEntryRow("orglist", vs);
        this.getModel().endInit();
        this.getView().updateView("orglist");

    }

    @Override
    protected boolean validateBeforeSave() {
        Long userId = ((DynamicObject)getModel().getValue("user")).getLong("id");
        Long adminId = Long.parseLong(RequestContext.get().getUserId());
        if (adminId.equals(userId)) {
            getView().showErrorNotification(ResManager.loadKDString("\u4e0d\u5141\u8bb8\u7ed9\u81ea\u5df1\u6388\u6743\u3002", "UserDirectAssignPermPlugin_2", "bos-permission-formplugin", new Object[0]));
            return false;
        }

        int dimObjListSize = getModel().getEntryEntity("orglist").size();
        if (dimObjListSize == 0) {
            // With no rows, a user who never had permissions under this type gets an error naming
            // the control type.
            boolean existUserPermConfig = queryUserPermByUser(userId);
            if (!existUserPermConfig) {
                //当前用户未设置过组织权限的情况
                getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9", "UserDirectAssignPermPlugin_3", "bos-permission-formplugin", new Object[0]) + "\u201d" + this.curCtrlTypeName + "\u201c\u3002");
                return false;
            }
        }

        String[] strDimObjIds = this.getAllDimObjIdsList().toArray(new String[0]);
        for (int i = 0; i < strDimObjIds.length; i++) {
            String strDimObjId = strDimObjIds[i];
            // Row i of the ID list and row i of the model are the same entry row, because both
            // come from "orglist" in order.
            DynamicObject dimObj = (DynamicObject) getModel().getValue(this.curCtrlTypeFieldKey, i);
            if (dimObj == null) {
                getView().showErrorNotification(String.format(ResManager.loadKDString("\u7b2c%s\u884c\u7684%s\u4e3a\u7a7a\u3002", "UserDirectAssignPermPlugin_4", "bos-permission-formplugin", new Object[0]),i + 1, this.curCtrlTypeName));
                return false;
            }
            String dimObjName = dimObj.getString("name");

            if (StringUtils.isNotEmpty(strDimObjId)) {
                Long dimObjId = Long.parseLong(strDimObjId);
                String cacheKey = new StringBuilder("nodeMap").append('$').append(dimObjId).toString();
                // The node map in the page cache holds the function nodes chosen for this object
                // in this session.
                Map<String, List<String>> nodeMap = UserFuncPermTreeUtil.getTreeCacheNodeMap(permPageCacheUtil, cacheKey, null);
                if (nodeMap == null || nodeMap.size() == 0) {
                    //缓存中无功能权限设置时，查询库中是否已有用户权限设置
                    boolean ifExists = false;
                    // ID 0 checks whether any stored permission exists for the user, rather than
                    // one for object 0.
                    if (dimObjId.longValue() == 0L) {
                        ifExists = queryUserPermByUser(userId);
                    } else {
                        //判断是否有用户权限设置
                        ifExists = queryUserPermByUserAndDimObj(userId, dimObjId);
                    }
                    if (!ifExists) {
                        getView().showErrorNotification(String.format(ResManager.loadKDString("\u5217\u8868\u7b2c%s\u884c\u7684\u201c%s\u201d\u672a\u5206\u914d\u529f\u80fd\u6743\u9650\u3002", "UserDirectAssignPermPlugin_5", "bos-permission-formplugin", new Object[0]),String.valueOf(i+1), dimObjName));
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * True when the user has any function permission row under the current control type.
     */
    private boolean queryUserPermByUser(Long userId) {
        QFilter[] arrQf = new QFilter[] { new QFilter("user", "=", userId), new QFilter("dimtype", "=", this.curCtrlType) };
        return queryUserPerm(arrQf);
    }


    /**
     * 查询是否有用户权限设置
     */
    private boolean queryUserPerm(QFilter[] arrQf) {
        // Existence check on the user-permission master table only.
        return QueryServiceHelper.exists("perm_userperm", arrQf);
    }

    /**
     * True when the user has a function permission row for this dimension object under the current
     * control type.
     */
    private boolean queryUserPermByUserAndDimObj(Long userId, Long dimObjId) {
        QFilter[] arrQf = new QFilter[] { new QFilter("user", "=", userId),
                new QFilter("org", "=", dimObjId), new QFilter("dimtype", "=", this.curCtrlType) };
        return queryUserPerm(arrQf);
    }




	/**
	 * Saves one dimension object's field permissions from the cache map. Entity keys that are no
	 * longer in that object's field tree are pruned first, and an empty result saves nothing. The
	 * user-field link row is loaded or created, and the inherited saveFieldPermObj builds the
	 * scheme and collects the IDs to delete.
	 */
	protected void saveFieldPermByEntityCache(Long dimObjId, Object includeSubOrg, Long userId, Map<String, List<Map<String, String>>> cacheMap, String cacheKey) {
		List<String> allEntityKeyList = getAllEntityKey(cacheKey);
		if (cacheMap != null) {
			Set<String> entityKeyCacheSet = cacheMap.keySet();
			if (!entityKeyCacheSet.isEmpty()) {
				Iterator<String> iterator = entityKeyCacheSet.iterator();
				while (iterator.hasNext()) {
					String entityKey = iterator.next();
					// Removing through the key-set iterator also removes the entry from cacheMap,
					// which the caller owns.
					if (!allEntityKeyList.contains(entityKey)) {
						// 实体列表不包含该实体，将其移除
						iterator.remove();
					}
				}
			}

			if (cacheMap.size() == 0) {
				return;
			}

			StringBuilder sbUserFieldPermField = new StringBuilder("user").append(", ").append("fieldperm").append(", ").append("includesuborg");
			QFilter[] userFieldPermQFilter = {new QFilter("user", "=", userId), new QFilter("org", "=", dimObjId), new QFilter("dimtype", "=", curCtrlType)};
			DynamicObject[] arrUserFieldPermObj = BusinessDataServiceHelper
					.load("perm_userfieldperm", sbUserFieldPermField.toString(), userFieldPermQFilter);
			DynamicObject userFieldPermObj = null;
			// The first loaded link row is reused; a new one is created only when none exists.
			if (arrUserFieldPermObj != null && arrUserFieldPermObj.length != 0) {
				userFieldPermObj = arrUserFieldPermObj[0];
			} else {
				userFieldPermObj = BusinessDataServiceHelper.newDynamicObject("perm_userfieldperm");
				userFieldPermObj.set("user", userId);
				userFieldPermObj.set("org", dimObjId);
				userFieldPermObj.set("dimtype", curCtrlType);

			}
			// The include-sub value from the list overwrites the stored one on every save.
			userFieldPermObj.set("includesuborg", includeSubOrg);
			// 待删除的数据
			List<String> forDelFieldPermObj = new ArrayList<>();
			List<String> forDelUserFieldPermObj = new ArrayList<>();
			DynamicObject fieldPermObj = saveFieldPermObj(userFieldPermObj, cacheMap, forDelFieldPermObj, forDelUserFieldPermObj, "fieldperm", "fieldperm.id");
			// Deletes and saves run in one transaction. Any exception marks it for rollback and is
			// logged and rethrown to the caller.
			try (TXHandle h = TX.required()) {
				try {
					if (forDelFieldPermObj.size() > 0) {
						// Deletions run before the saves in the same transaction, so a failed save
						// also rolls back the deletions.
						DeleteServiceHelper.delete(fieldPermObj.getDataEntityType(), forDelFieldPermObj.toArray());
					}
					SaveServiceHelper.save(new DynamicObject[]{fieldPermObj});

					if (forDelUserFieldPermObj != null && forDelUserFieldPermObj.size() > 0) {
						DeleteServiceHelper.delete(userFieldPermObj.getDataEntityType(), forDelUserFieldPermObj.toArray());
					}
					SaveServiceHelper.save(new DynamicObject[]{userFieldPermObj});

				} catch (Exception e) {
					logger.error("UserDirectAssignPermPlugin.saveFieldPermByEntityCache error", e);
					h.markRollback();
					throw new KDBizException(e.getMessage());
				}
			}
		}
	}

	@Override
	protected void saveFieldPerm(String userId) {
		Map<String, Map<String, List<Map<String, String>>>> fieldPermCache = getFieldPermInfoFromCache();
		Map<String, Object> allDimObjIds = getAllDimObjIds();
		for (Map.Entry<String, Object> dimObjInfo : allDimObjIds.entrySet()) {
			Map<String, List<Map<String, String>>> entityCache = fieldPermCache.get(dimObjInfo.getKey());
			if (entityCache == null) {
				entityCache = new HashMap<>();
				continue;
			}
			String cacheKey = new StringBuilder("tree_fieldperm").append('$').append(dimObjInfo.getKey()).toString();
			saveFieldPermByEntityCache(Long.parseLong(dimObjInfo.getKey()), dimObjInfo.getValue(), Long.parseLong(userId), entityCache, cacheKey);
		}
	}

	/**
	 * Maps each list ID to its include-sub flag; a repeated ID keeps the value of its last row.
	 */
	private Map<String, Object> getAllDimObjIds() {
		int count = this.getModel().getEntryRowCount("orglist");
		Map<String, Object> result = new HashMap<>(count);
		for (int i = 0; i < count; ++i) {
			String dimObjId = (String) this.getModel().getValue("org_id", i);
			Object includeSubOrg = this.getModel().getValue("org_include_sub_org", i);
			result.put(dimObjId, includeSubOrg);
		}
		return result;
	}

	/**
	 * Keeps list order and repeats, so index i matches model row i.
	 */
	private List<String> getAllDimObjIdsList() {
		int count = this.getModel().getEntryRowCount("orglist");
		List<String> result = new ArrayList<>(count);
		for (int i = 0; i < count; ++i) {
			String dimObjId = (String) this.getModel().getValue("org_id", i);
			result.add(dimObjId);
		}
		return result;

	}

	/**
	 * Saves old-style data permission schemes. It first deletes schemes and links for removed
	 * objects and flushes the current node into the cache. Then it applies each cached node status
	 * per object: "1" inserts a scheme row, "2" deletes one, "3" updates one, and each applied
	 * status is reset to "0". Finally it writes the collected objects, notifies forms whose rights
	 * changed, and stores the updated cache back.
	 */
	protected void saveDataPerm(List<Long> forDelDimObjIds) {
		Long userId = ((DynamicObject) getModel().getValue("user")).getLong("id");
		Set<String> influenceForm = new HashSet<>(16);
		if (!CollectionUtils.isEmpty(forDelDimObjIds)) {
			// Scheme IDs linked to removed objects are collected so that their schemes can be
			// deleted before the links.
			DynamicObjectCollection userDataPermDoc = QueryServiceHelper.query("perm_userdataperm", "dataperm", new QFilter[]{
					new QFilter("user", "=", userId),
					new QFilter("org", "in", forDelDimObjIds),
					new QFilter("dimtype", "=", curCtrlType)
			});
			List<String> dataPermIds = new ArrayList<>();

			if (userDataPermDoc != null && userDataPermDoc.size() > 0) {
				for (DynamicObject userUserPermDObj : userDataPermDoc) {
					String dataPermId = userUserPermDObj.getString("dataperm");
					dataPermIds.add(dataPermId);
				}
			}

			if (dataPermIds != null && dataPermIds.size() > 0) {
				DynamicObject[] deleteDataPerm = BusinessDataServiceHelper.load("perm_dataperm",
						"entitytypelist.entitytype, entitytypelist.bizapp",
						new QFilter[]{new QFilter("id", "in", dataPermIds)});

				for (DynamicObject dataPerm : deleteDataPerm) {
					String entityNum = dataPerm.getString("entitytypelist.entitytype");
					String bizAppId = dataPerm.getString("entitytypelist.bizapp");
					// Affected forms are recorded as "appId|entity", the format split again for
					// the change notice.
					influenceForm.add(bizAppId + '|' + entityNum);
				}
				// 删除数据权限方案实体
				DeleteServiceHelper.delete("perm_dataperm", new QFilter[]{
						new QFilter("id", "in", dataPermIds)});
			}
			// 删除用户方案关联实体
			DeleteServiceHelper.delete("perm_userdataperm", new QFilter[]{new QFilter("user", "=", userId),
					new QFilter("org", "in", forDelDimObjIds),
					new QFilter("dimtype", "=", curCtrlType)
			});

		}

		// 记录之前的数据权限配置
		recordPreviousDataPerm();

		// The cache was just updated by recordPreviousDataPerm, so the focused node's edits are
		// included.
		Map<String, Map<String, Object>> allDimObjDataPermCache = this.loadAllDimObjDataPermFromPageCache();
		StringBuilder sbSelFields = new StringBuilder().append("dataperm").append(", ").append("org").append(", ").append("dimtype");
		DynamicObject[] arrUserDataPerm = BusinessDataServiceHelper
				.load("perm_userdataperm", sbSelFields.toString(),
						new QFilter[]{new QFilter("user", "=", userId)});
		// Maps object ID to linked scheme ID across all the user's links; a later link for the
		// same object replaces an earlier one.
		Map<String, String> dimObjMapFromDB = new HashMap<>();
		if (arrUserDataPerm != null && arrUserDataPerm.length > 0) {
			for (int i = 0; i < arrUserDataPerm.length; ++i) {
				DynamicObject userDataPerm = arrUserDataPerm[i];
				if (userDataPerm != null) {
					String dataPermId = userDataPerm.getString("dataperm");
					String strDimObjId = String.valueOf(userDataPerm.getLong("org"));
					dimObjMapFromDB.put(strDimObjId, dataPermId);
				}
			}
		}

		StringBuilder sbSelDataPermFields = new StringBuilder("entitytypelist.entitytype").append(", ").append("entitytypelist.bizapp").append(", ").append("entitytypelist.rule").append(", ").append("id");
		DynamicObject[] arrDataPerm = BusinessDataServiceHelper
				.load("perm_dataperm", sbSelDataPermFields.toString(),
						new QFilter[]{new QFilter("id", "in", dimObjMapFromDB.values())});
		Map<String, DynamicObject> dataPermFromDB = new HashMap<>(arrDataPerm.length);
		for (DynamicObject curDataPerm : arrDataPerm) {
			String dataPermId = curDataPerm.getString("id");
			dataPermFromDB.put(dataPermId, curDataPerm);
		}

		// 用于保存用户方案关联中间实体
		Set<DynamicObject> forInsertObjDataPermDObjs = new HashSet<>();
		// 用于删除用户方案关联中间实体
		Set<String> forDelObjDataPermDObjs = new HashSet<>();
		// 用于删除数据权限方案
		Set<String> forDelDataPermIds = new HashSet<>();
		// 用于保存方案实体行实体、方案实体
		Set<DynamicObject> forInsertDataPermDObjs = new HashSet<>();
		// 用于保存方案实体
		Set<DynamicObject> forUpdateDataPermDObjs = new HashSet<>();

		// 用于延迟删除已经删除的组织及业务实体对应的缓存
		List<String> forDelDimObjCache = new ArrayList<>();
		List<String> forDelEntityCache = new ArrayList<>();
		ORM orm = ORM.create();

		// The first pass counts objects still in the list that have no scheme yet, so that all new
		// IDs can be generated in one call. For example, three cached objects, one removed from
		// the list and one without a scheme, gives a count of 1.
		int emptyDataPermDObjCount = 0;
		for (Map.Entry<String, Map<String, Object>> entry : allDimObjDataPermCache.entrySet()) {
			String strDimObjId = entry.getKey();
			// 保存方案，判断之前的组织是否被删掉
			if (!this.checkIfExistInDimObjEntryGrid(strDimObjId)) {
				continue;
			}

			DynamicObject dataPermDObj = null;
			if (dimObjMapFromDB.get(strDimObjId) != null) {
				dataPermDObj = dataPermFromDB.get(dimObjMapFromDB.get(strDimObjId));
			}
			if (dataPermDObj == null) {
				emptyDataPermDObjCount++;
			}
		}
		String[] emptyDataPermIds = orm.genStringIds("perm_dataperm", emptyDataPermDObjCount);
		int emptyDataPermIdsIndex = 0;
		// The second pass applies the same skip test as the first, so the index into the generated
		// IDs never passes the counted size.
		for (Map.Entry<String, Map<String, Object>> entry : allDimObjDataPermCache.entrySet()) {
			String strDimObjId = entry.getKey();
			// 保存方案，判断之前的组织是否被删掉
			if (!this.checkIfExistInDimObjEntryGrid(strDimObjId)) {
				forDelDimObjCache.add(strDimObjId);
				continue;
			}

			Map<String, Object> entityCacheMap = entry.getValue();

			DynamicObject dataPermDObj = null;
			if (dimObjMapFromDB.get(strDimObjId) != null) {
				dataPermDObj = dataPermFromDB.get(dimObjMapFromDB.get(strDimObjId));
			}
			boolean dataPermDObjIfNull = false;
			if (dataPermDObj == null) {
				dataPermDObjIfNull = true;
				dataPermDObj = BusinessDataServiceHelper.newDynamicObject("perm_dataperm");
				// The generated ID also serves as the scheme number.
				String dataPermId = emptyDataPermIds[emptyDataPermIdsIndex++];
				dataPermDObj.set("id", dataPermId);
				dataPermDObj.set("number", dataPermId);
				dataPermDObj.set("status", "C");
				dataPermDObj.set("enable", "1");
				dataPermDObj.set("creator", RequestContext.get().getUserId());
				dataPermDObj.set("createtime", new Date());
			}

			Iterator<String> treeNodeKeySetIter = entityCacheMap.keySet().iterator();
			while (treeNodeKeySetIter.hasNext()) {
				String curNodeId = treeNodeKeySetIter.next();
				String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(curNodeId);
				String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(curNodeId);
				String cacheKey = new StringBuilder("nodeMap").append('$').append(strDimObjId).toString();
				// Nodes that are no longer in the object's function node map are queued and
				// dropped from the cache after the pass.
				if (!this.checkIfExistInDataPermTree(cacheKey, curNodeId)) {
					// 保存方案，判断之前选中的业务实体是否已经被删掉
					forDelEntityCache.add(curNodeId);
					continue;
				}

				// Each cached value is [filter JSON, status]; other shapes are ignored.
				String[] dataPermArr = getStrArrFromDataPermissionMap(entityCacheMap, curNodeId);
				if (dataPermArr != null && dataPermArr.length == 2) {
					if (!"0".equals(dataPermArr[1])) {
						if ("1".equals(dataPermArr[1])) {
							// 添加行实体
							this.insertDataPermEntryRow(appId, entityNum, dataPermArr[0], dataPermDObj, forInsertDataPermDObjs);
						} else if ("2".equals(dataPermArr[1])) {
							// 删除行实体
							this.deleteDataPermEntryRow(appId, entityNum, dataPermDObj, forUpdateDataPermDObjs, forDelDataPermIds);
						} else if ("3".equals(dataPermArr[1])) {
							// 更新行实体
							this.updateDataPermEntryRow(appId, entityNum, dataPermArr[0], dataPermDObj, forUpdateDataPermDObjs);
						}

						// 受影响的表单：BizAppId|entityNum
						influenceForm.add(appId + '|' + entityNum);
						// 状态修改为无修改
						entityCacheMap.put(curNodeId, new String[]{dataPermArr[0], "0"});
					}
				}
			}
			// A new scheme needs a link row so that the user and object point to it.
			if (dataPermDObjIfNull) {
				this.insertObjDataPerm(dataPermDObj, forInsertObjDataPermDObjs, strDimObjId);
			}

			if (!forDelDataPermIds.isEmpty()) {
				// Link rows pointing at a scheme queued for deletion are queued too; the scan
				// stops at the first match.
				for (DynamicObject userDataPerm : arrUserDataPerm) {
					String dataPermId = userDataPerm.getString("dataperm");
					String userDataPermId = userDataPerm.getString("id");
					if (forDelDataPermIds.contains(dataPermId)) {
						forDelObjDataPermDObjs.add(userDataPermId);
						break;
					}
				}
			}

			// The removed-node list is shared across objects, so keys found stale for one object
			// are removed from every later object's map too.
			for (String forDelNodeKey : forDelEntityCache) {
				entityCacheMap.remove(forDelNodeKey);
			}

			allDimObjDataPermCache.put(strDimObjId, entityCacheMap);
		}
		for (String forDelDimObjId : forDelDimObjCache) {
			allDimObjDataPermCache.remove(forDelDimObjId);
		}
		// 删除数据权限方案
		if (!CollectionUtils.isEmpty(forDelDataPermIds)) {
			IDataEntityType idet = EntityMetadataCache.getDataEntityType("perm_dataperm");
			DeleteServiceHelper.delete(idet, forDelDataPermIds.toArray(new String[0]));
		}

		boolean needClearDynamicCache = false;
		boolean hasSavedInInsert = false;
		// Inserted schemes are saved first. The update set is saved only when nothing was saved in
		// the insert step.
		if (!CollectionUtils.isEmpty(forInsertDataPermDObjs)) {
			// 保存方案实体
			SaveServiceHelper.save(forInsertDataPermDObjs.toArray(new DynamicObject[0]));
			hasSavedInInsert = true;
			needClearDynamicCache = true;
		}

		if (!CollectionUtils.isEmpty(forUpdateDataPermDObjs) && !hasSavedInInsert) {
			// 保存方案实体
			SaveServiceHelper.save(forUpdateDataPermDObjs.toArray(new DynamicObject[0]));
			needClearDynamicCache = true;
		}

		if (!CollectionUtils.isEmpty(forDelObjDataPermDObjs)) {
			// 删除用户方案关联实体
			IDataEntityType idet = EntityMetadataCache.getDataEntityType("perm_userdataperm");
			DeleteServiceHelper.delete(idet, forDelObjDataPermDObjs.toArray(new String[0]));
			needClearDynamicCache = true;
		}

		if (!CollectionUtils.isEmpty(forInsertObjDataPermDObjs)) {
			// 保存用户方案关联实体
			SaveServiceHelper.save(forInsertObjDataPermDObjs.toArray(new DynamicObject[0]));
			needClearDynamicCache = true;
		}

		// The form data-rights notice goes out only when the change notice is enabled and
		// something changed. A failure is logged and does not stop the save.
		if (PermCommonUtil.isEnableAuthorityChangeNotice() && (needClearDynamicCache || !CollectionUtils.isEmpty(influenceForm))) {
			try {
				List<Map<String, String>> influenceBizEntityInfo = new ArrayList<>(influenceForm.size());
				for (String info : influenceForm) {
					// Splits "appId|entity" into a one-entry map of app ID to entity.
					String[] infoArr = info.split("\\|");
					Map<String, String> infoMap = new HashMap<>(1);
					infoMap.put(infoArr[0], infoArr[1]);
					influenceBizEntityInfo.add(infoMap);
				}
				List<Long> userIds = new ArrayList<>(10);
				userIds.add(userId);
				FormConfigFactory.cancelShowFormDataRights(userIds, influenceBizEntityInfo);
				logger.info("[clearDynamicCache]用户直接授权旧数据规则变动清除领域缓存");
			} catch (Exception e) {
				logger.error("[clearDynamicCache]调用cancelShowFormDataRights异常", e);
			}
		}

		// The cache is stored with statuses reset and stale entries removed, so it matches what
		// was just written.
		permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(allDimObjDataPermCache));
	}

	/**
	 * 添加用户方案关联实体
	 *
	 * @param dataPermDObj        数据权限方案实体
	 * @param forInsertObjDataPermObj 用户方案关联实体
	 * @param strDimObjId         授权组织
	 */
	protected void insertObjDataPerm(DynamicObject dataPermDObj, Set<DynamicObject> forInsertObjDataPermObj, String strDimObjId) {
		// Builds a link row tying the target user and the object to the scheme under the current
		// control type. The row is only collected here; saveDataPerm saves it.
		Long userId = ((DynamicObject) (this.getModel().getValue("user"))).getLong("id");
		String dataPermId = dataPermDObj.getString("id");
		DynamicObject objDataPerm = BusinessDataServiceHelper.newDynamicObject("perm_userdataperm");
		objDataPerm.set("dataperm", dataPermId);
		objDataPerm.set("user", userId);
		objDataPerm.set("org", Long.parseLong(strDimObjId));
		objDataPerm.set("dimtype", curCtrlType);
		forInsertObjDataPermObj.add(objDataPerm);
	}

	/**
	 * Returns the include-sub flag of the first list row with this ID, or false when the ID is
	 * null or not listed.
	 */
	private Boolean getIsIncludeSub(Long dimObjId) {
		if (dimObjId == null) {
			return Boolean.FALSE;
		}

		DynamicObjectCollection dimObjColFromUI = this.getModel().getEntryEntity("orglist");
		for (int i = 0; i < dimObjColFromUI.size(); ++i) {
			DynamicObject row = dimObjColFromUI.get(i);
			// Rows are expected to carry an ID; parseLong throws on an empty one.
			Long dimObjIdFromView = Long.parseLong(row.getString("org_id"));
			if (dimObjIdFromView != null) {
				if (dimObjId.equals(dimObjIdFromView)) {
					return row.getBoolean("org_include_sub_org");
				}
			}
		}

		return Boolean.FALSE;
	}





    /**
     * 保存数据规则
     */
    protected boolean saveDataRule(Long userId) {
        // Saves new-style data rules from "dataRuleCache". Objects deleted from the list are first
        // cancelled through the permission service. Then each object's entries become either
        // increment requests (rule JSON) or cancel requests (empty or delete markers). Increments
        // are sent before cancels in one transaction. It returns false on any service failure or
        // bad rule JSON, and true when there was nothing to save.
        String allDataRuleJsonStr = permPageCacheUtil.get("dataRuleCache");
        if (StringUtils.isEmpty(allDataRuleJsonStr)) {
            logger.info("UserDirectAssignPermPlugin: 未找到需要保存的数据规则。");
            return true;
        }
        // 首先处理删除
        String delDimObjIdListJsonStr = permPageCacheUtil.get("PGCache_dataRuleCache_deleteDimObjId");
        if (StringUtils.isNotEmpty(delDimObjIdListJsonStr)) {
            // The deletion set was filled by beforeDoOperation when list rows were deleted.
            Set<String> strDelDimObjIdList = SerializationUtils.fromJsonString(delDimObjIdListJsonStr, Set.class);
            Set<Long> delDimObjIdList = strDelDimObjIdList.stream().map(Long::valueOf).collect(Collectors.toSet());
            if (delDimObjIdList != null && !delDimObjIdList.isEmpty()) {
                // 删除权限提交到后台处理
                AssignDataRulesInfo assignDataRulesInfo = new AssignDataRulesInfo();
                List<DataRulesDimAssignInfo> assignInfoList = new ArrayList<>(8);
                assignDataRulesInfo.setAssignInfoList(assignInfoList);
                // 构造删除需要的复合参数
                for (Long delDimObjId : delDimObjIdList) {
                    DataRulesDimAssignInfo drdai = new DataRulesDimAssignInfo();
                    Map<Long, Boolean> dimObjInfo = new HashMap<>();
                    // A cancel needs only the object ID; the include-sub flag is sent as false.
                    dimObjInfo.put(delDimObjId, Boolean.FALSE);
                    drdai.setDimObjInfo(dimObjInfo);
                    drdai.setDimType(this.curCtrlTypeEntNum);
                    drdai.setDimTypeNum(this.curCtrlType);
                    assignInfoList.add(drdai);
                }
                // 删除各维度对象数据规则
                StringBuilder cancelDimObjProcessInfo = new StringBuilder();
                // The cancel result text is filled into the builder and logged on failure, and the
                // remaining steps are then skipped.
                boolean assignResult = ServiceFactory.getService(PermissionService.class).userAssignDataRules(userId, assignDataRulesInfo,
                        AssignModEnum.ASSIGNMODE_CANCEL.getCode(), cancelDimObjProcessInfo);
                if (!assignResult) {
                    logger.error("数据规则保存失败:" + cancelDimObjProcessInfo);
                    return false;
                }
                // 删除完成后，从缓存中移除
                permPageCacheUtil.remove("PGCache_dataRuleCache_deleteDimObjId");
            }
        }
        // 然后处理更新
        Map<String, Map<String, String>> allDataRuleMap = SerializationUtils.fromJsonString(allDataRuleJsonStr, Map.class);
        if (CollectionUtils.isEmpty(allDataRuleMap)) {
            logger.info("UserDirectAssignPermPlugin: 未找到需要保存的数据规则。");
            return true;
        }
        // One time stamp is shared by every rule set built in this save.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmSS");
        final String dateStr = sdf.format(new Date());
        List<AssignDataRulesInfo> forUpdateAssignDataRulesInfoList = new ArrayList<>();
        List<AssignDataRulesInfo> forDeleteAssignDataRulesInfoList = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> entry : allDataRuleMap.entrySet()) {
            String strDimObjId = entry.getKey();
            Long dimObjId = Long.valueOf(strDimObjId);
            if (dimObjId == null) continue;
            AssignDataRulesInfo forUpdateAssignDataRulesInfo = new AssignDataRulesInfo();
            List<DataRulesDimAssignInfo> forUpdateAssignInfoList = new ArrayList<>();
            forUpdateAssignDataRulesInfo.setAssignInfoList(forUpdateAssignInfoList);
            AssignDataRulesInfo forDelAssignDataRulesInfo = new AssignDataRulesInfo();
            List<DataRulesDimAssignInfo> forDelAssignInfoList = new ArrayList<>();
            forDelAssignDataRulesInfo.setAssignInfoList(forDelAssignInfoList);
            // 是否包含下级组织
            Boolean isIncludeSub = getIsIncludeSub(dimObjId);

            // 先准备好用于更新实体数据规则部分
            // 准备实体数据规则顶层结构
            DataRulesDimAssignInfo forUpdateDrdai = new DataRulesDimAssignInfo();
            DataRulesInfo forUpdateDataRulesInfo = new DataRulesInfo();
            // 最上层数据规则组件，设置编号及显示名
            final String dataRulesInfoNum = String.join("_", String.valueOf(userId), strDimObjId, dateStr);
            ILocaleString dataRuleInfoName = new LocaleString();
            dataRuleInfoName.put(Lang.get().name(), dataRulesInfoNum);
            forUpdateDataRulesInfo.setNumber(dataRulesInfoNum);
            forUpdateDataRulesInfo.setName(dataRuleInfoName);
            forUpdateDataRulesInfo.setEntryInfos(new ArrayList<>());
            forUpdateDrdai.setDataRulesInfo(forUpdateDataRulesInfo);
            forUpdateDrdai.setDimType(this.curCtrlTypeEntNum);
            forUpdateDrdai.setDimTypeNum(this.curCtrlType);
            // The same object map, carrying the include-sub flag from the list, goes into both
            // requests.
            Map<Long, Boolean> dimObjInfo = new HashMap<>();
            dimObjInfo.put(dimObjId, isIncludeSub);
            forUpdateDrdai.setDimObjInfo(dimObjInfo);

            // 再准备好用于删除实体数据规则部分
            DataRulesDimAssignInfo forDelDrdai = new DataRulesDimAssignInfo();
            DataRulesInfo forDelDataRulesInfo = new DataRulesInfo();
            forDelDataRulesInfo.setNumber(dataRulesInfoNum);
            forDelDataRulesInfo.setName(dataRuleInfoName);
            forDelDataRulesInfo.setEntryInfos(new ArrayList<>());
            forDelDrdai.setDataRulesInfo(forDelDataRulesInfo);
            forDelDrdai.setDimType(this.curCtrlTypeEntNum);
            forDelDrdai.setDimTypeNum(this.curCtrlType);
            forDelDrdai.setDimObjInfo(dimObjInfo);

            // 准备数据规则详情
            Map<String, String> dimObjDataRuleInfo = entry.getValue();
            for (Map.Entry<String, String> subEntry : dimObjDataRuleInfo.entrySet()) {
                String entityKey = subEntry.getKey();
                String entDataRuleInfo = subEntry.getValue();
                if (StringUtils.isEmpty(entityKey) || StringUtils.isEmpty(entDataRuleInfo)) continue;
                // Keys have the form "entity@app"; for example, "ent@app1" gives entity "ent" and
                // app "app1".
                String entityNum = entityKey.substring(0, entityKey.indexOf('@'));
                String appId = entityKey.substring(entityKey.indexOf('@') + 1);
                // Both markers mean the entity should have no rule, so each becomes a cancel entry
                // with only the app and entity.
                if ("flag_EmptyData".equals(entDataRuleInfo) || "flag_DeleteData".equals(entDataRuleInfo)) {
                    // 清空或删除
                    List<DataRulesInfo.DataRulesEntryInfo> entryInfos = forDelDataRulesInfo.getEntryInfos();
                    DataRulesInfo.DataRulesEntryInfo forDelDrei = new DataRulesInfo.DataRulesEntryInfo();
                    forDelDrei.setAppId(appId);
                    forDelDrei.setEntityNum(entityNum);
                    entryInfos.add(forDelDrei);
                    continue;
                }
                // 更新或新增
                List<DataRulesInfo.DataRulesEntryInfo> entryInfos = forUpdateDataRulesInfo.getEntryInfos();
                DataRuleInfo dataRuleInfoFromJson;
                try {
                    // A rule that fails to parse, or parses to null, stops the whole save before
                    // anything is sent.
                    dataRuleInfoFromJson = DataRuleInfoSerializeUtil.fromJsonStr(entDataRuleInfo);
                    if (dataRuleInfoFromJson == null) return false;
                } catch (Exception e) {
                    logger.error("UserDirectAssignPermPlugin:数据规则方案有问题, 未保存数据规则！", e);
                    return false;
                }
                DataRulesInfo.DataRulesEntryInfo drei = new DataRulesInfo.DataRulesEntryInfo();
                drei.setAppId(appId);
                drei.setEntityNum(entityNum);
                drei.setDataRule(dataRuleInfoFromJson);
                entryInfos.add(drei);
            }
            // 过滤无效的更新数据规则
            DataRulesInfo dataRulesInfo = forUpdateDrdai.getDataRulesInfo();
            List<DataRulesInfo.DataRulesEntryInfo> forUpdateEntryInfos = dataRulesInfo.getEntryInfos();
            // Objects with no update entries send no increment request, and likewise for cancels
            // below.
            if (forUpdateEntryInfos != null && !forUpdateEntryInfos.isEmpty()) {
                forUpdateAssignInfoList.add(forUpdateDrdai);
                forUpdateAssignDataRulesInfoList.add(forUpdateAssignDataRulesInfo);
            }
            // 过滤无效的删除数据规则
            List<DataRulesInfo.DataRulesEntryInfo> forDelEntryInfos = forDelDrdai.getDataRulesInfo().getEntryInfos();
            if (forDelEntryInfos != null && !forDelEntryInfos.isEmpty()) {
                forDelAssignInfoList.add(forDelDrdai);
                forDeleteAssignDataRulesInfoList.add(forDelAssignDataRulesInfo);
            }
        }

        // Updates are sent before cancels, inside one transaction. Any exception marks the
        // transaction for rollback and is rethrown to the caller. A false service result
        // returns false at once, so the remaining requests are never sent.
        try (TXHandle h = TX.required()) {
            try {
                // 先处理更新数据规则
                if (!forUpdateAssignDataRulesInfoList.isEmpty()) {
                    for (AssignDataRulesInfo assignDataRulesInfo : forUpdateAssignDataRulesInfoList) {
                        StringBuilder sbProcessInfo = new StringBuilder();
                        boolean result = ServiceFactory.getService(PermissionService.class).userAssignDataRules(userId, assignDataRulesInfo,
                                AssignModEnum.ASSIGNMODE_INCREMENT.getCode(), sbProcessInfo);
                        // A failed increment returns false inside the transaction without marking
                        // rollback.
                        if (!result) {
                            logger.error(new StringBuilder("数据规则保存失败：").append(sbProcessInfo).toString());
                            return false;
                        }
                    }
                }
                // 然后处理删除数据规则
                if (!forDeleteAssignDataRulesInfoList.isEmpty()) {
                    for (AssignDataRulesInfo assignDataRulesInfo : forDeleteAssignDataRulesInfoList) {
                        StringBuilder sbProcessInfo = new StringBuilder();
                        boolean result = ServiceFactory.getService(PermissionService.class).userAssignDataRules(userId, assignDataRulesInfo,
                                AssignModEnum.ASSIGNMODE_CANCEL.getCode(), sbProcessInfo);
                        if (!result) {
                            logger.error(new StringBuilder("数据规则保存失败：").append(sbProcessInfo).toString());
                            return false;
                        }
                    }
                }

                // 自动失效机制，如果检测到有更新才调用刷新接口
                if (PermCommonUtil.isEnableAuthorityChangeNotice() && (!forUpdateAssignDataRulesInfoList.isEmpty() || !forDeleteAssignDataRulesInfoList.isEmpty())) {
                    try {
                        List<Long> userIds = new ArrayList<>(10);
                        userIds.add(userId);
                        FormConfigFactory.cancelShowFormDataRights(userIds);
                        logger.info("[clearDynamicCache]用户直接授权数据规则变动清除领域缓存");
                    } catch (Exception e) {
                        logger.error("[clearDynamicCache]调用cancelShowFormDataRights异常", e);
                    }
                }
            } catch (Exception e) {
                logger.error("数据规则保存失败", e);
                h.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
        return true;
    }



    /**
     * 判断是否存在维度对象授权分录中
     */
    protected boolean checkIfExistInDimObjEntryGrid(String strDimObjId) {
        // Plain string match against the current list IDs.
        String[] allDimObjIds = getAllDimObjIdsList().toArray(new String[0]);
        for (String temp : allDimObjIds) {
            if (temp.equals(strDimObjId)) return true;
        }
        return false;
    }



    /**
     * 重新加载功能权限数据
     */
    protected void reloadCache(String id, List<Long> forDelDimObjIds) {
        // Clears the user's cached apps, menus, login organizations and dimension objects, then
        // clears the field, data permission and data rule caches for everyone. The second argument
        // is not read.
        Long userId = Long.parseLong(id);
        UserAppCache.removeCache(userId);
        UserMenuCache.removeCache(userId);
        // 移除登陆组织缓存
        UserHasPermOrgCache.clearUserLoginOrgs(userId);
        UserHasPermDimObjCache.removeCache(userId);
        // 清理字段权限缓存
        FieldPermissionCache.removeAllCache();
        // 清理数据权限缓存
        DataPermissionCache.removeAllCache();
        // 清理字段、脱敏缓存
        DataRuleCache.removeAllCache();
        CacheMrg.clearCache(CacheMrg.getType4UserDirectFunPermService());
    }


    /**
     * 刷新缓存的字段权限数据
     */
    private void refreshFieldPermList(Long dimObjId, String cacheKey) {
        // Fills the field permission list for the entity focused in the given tree. The page cache
        // is tried first; when it has no entry for this object and entity, the stored rows are
        // read and cached. The dirty flag is restored afterwards, because filling the list is not
        // a user edit.
        String[] entityInfo = getFocusEntityInfo(cacheKey);
        if (entityInfo == null || entityInfo.length == 0) return;
        String appId = entityInfo[0];
        String entityNum = entityInfo[1];
        // Keys use "entity@app" order, matching the field permission cache and
        // getFieldPermInfoFromDataSetUp.
        String entityKey = entityNum + '@' + appId;
        boolean dataChanged = getModel().getDataChanged();
        clearAllEntryRow("list_fieldperm");
        if (entityKey != null) {
            // 从已缓存的信息中获取字段权限
            Map<String, Map<String, List<Map<String, String>>>> fieldPermCache = getFieldPermInfoFromCache();
            if (CollectionUtils.isEmpty(fieldPermCache) || fieldPermCache.get(String.valueOf(dimObjId)) == null || fieldPermCache.get(String.valueOf(dimObjId)).get(entityKey) == null) {
                // 从数据中获取字段权限
                fieldPermCache = getFieldPermInfoFromData(fieldPermCache, entityKey, dimObjId);
                // 将字段权限信息缓存到会话缓存中
                setFieldPermInfoToCache(fieldPermCache);
            }
            Map<String, List<Map<String, String>>> entityCache = fieldPermCache.get(String.valueOf(dimObjId));
            // 填充字段权限分录
            fillFieldPermListByInfo(entityKey, entityCache);
        }
        if (!dataChanged) {
            // 重新获取控件值之后不认为数据发生了改变，故重置之
            this.setDataChanged(false);
        }
    }

    /**
     * 从数据中获取字段权限
     *
     * @param entityKey 指定的实体编码
     */
    private Map<String, Map<String, List<Map<String, String>>>> getFieldPermInfoFromData(Map<String, Map<String, List<Map<String, String>>>> fieldPermCache,
                                                                                         String entityKey, Long dimObjId) {
        // Wraps a single key into a list; an empty key returns the cache unchanged.
        if (StringUtils.isNotEmpty(entityKey)) {
            List<String> entityKeys = new ArrayList<>(1);
            entityKeys.add(entityKey);
            return getFieldPermInfoFromData(fieldPermCache, entityKeys, dimObjId);
        } else {
            return fieldPermCache;
        }
    }

    /**
     * 从数据中获取字段权限
     *
     * @param entityKeys 指定的实体编码列表
     */
    private Map<String, Map<String, List<Map<String, String>>>> getFieldPermInfoFromData(Map<String, Map<String, List<Map<String, String>>>> fieldPermCache,
                                                                                         List<String> entityKeys, Long dimObjId) {
        // Reads all field rules of the user for one object at once and hands the matching rows to
        // each requested entity key. Each row becomes a map of field number, name, row condition
        // and two flags: "10" blocks query and edit, "20" blocks edit only, "0" or null blocks
        // neither, and any other value leaves both flags null. The cache passed in is filled and
        // returned, or a new one is created.
        if (CollectionUtils.isEmpty(entityKeys)) return fieldPermCache;
        if (fieldPermCache == null) fieldPermCache = new HashMap<>();
        Long userId = ((DynamicObject) getModel().getValue("user")).getLong("id");
        final String selFields = new StringBuilder("fieldperm.fieldrule.fieldname").append(',').append("fieldperm.fieldrule.entitytype").append(',')
                .append("fieldperm.fieldrule.bizapp").append(',').append("fieldperm.fieldrule.rowcondition").toString();
        QFilter[] qFilter = new QFilter[]{new QFilter("user", "=", userId), new QFilter("org", "=", dimObjId), new QFilter("dimtype", "=", this.curCtrlType)};
        DynamicObjectCollection fieldRule = QueryServiceHelper.query("perm_userfieldperm", selFields, qFilter);
        if (fieldRule == null || fieldRule.size() == 0) return fieldPermCache;
        for (String entityKey : entityKeys) {
            String entityNum = entityKey.substring(0, entityKey.indexOf('@'));
            String appId = entityKey.substring(entityKey.indexOf('@') + 1);
            // Keys whose entity part is empty or the text "null" are skipped.
            if (StringUtils.isEmpty(entityNum) || "null".equals(entityNum)) continue;
            MainEntityType met;
            try {
                met = EntityMetadataCache.getDataEntityType(entityNum);
            } catch (Exception e) {
                // An entity whose metadata cannot be loaded is logged and skipped, so one broken
                // entity does not stop the others.
                logger.info(ResManager.loadKDString("请注意：%s 的元数据信息可能有问题，此处暂且跳过不处理", "UserDirectAssignPermPlugin_19", "bos-permission-formplugin", new Object[]{entityNum}));
                continue;
            }
            // Field display names are resolved from the parsed property list of the entity.
            List<Map<String, String>> fieldInfoList = (new ChoiceFieldPageCustomQuery()).parseProperty(met);
            // 从缓存中取对应的实体字段权限
            Map<String, List<Map<String, String>>> entityMap = fieldPermCache.get(String.valueOf(dimObjId));
            if (entityMap == null) {
                entityMap = new HashMap<String, List<Map<String, String>>>();
                fieldPermCache.put(String.valueOf(dimObjId), entityMap);
            }
            // The list is created on first use, so an entity with no matching rows still gets an
            // empty entry. That empty entry tells refreshFieldPermList the entity was already
            // read.
            List<Map<String, String>> fieldPermInfoList = entityMap.computeIfAbsent(entityKey, k -> new ArrayList<>());
            // 逐行比对找出对应的字段权限数据
            for (Iterator<DynamicObject> fieldRowIterator = fieldRule.iterator(); fieldRowIterator.hasNext();) {
                DynamicObject fieldRow = fieldRowIterator.next();
                String tempEntityNum = fieldRow.getString("fieldperm.fieldrule.entitytype");
                String tempAppId = fieldRow.getString("fieldperm.fieldrule.bizapp");
                // 由于此处已经遍历过一遍数据，故命中之后就清除出去，缩小循环范围
                if (entityNum.equals(tempEntityNum) && appId.equals(tempAppId)) {
                    String fieldNum = fieldRow.getString("fieldperm.fieldrule.fieldname");
                    String fieldName = findFieldName(fieldInfoList, fieldNum);
                    String rowCondition = fieldRow.getString("fieldperm.fieldrule.rowcondition");
                    String notAllowQuery = null;
                    String notAllowEdit = null;
                    if ("10".equals(rowCondition)) {
                        notAllowQuery = "true";
                        notAllowEdit = "true";
                    } else if ("20".equals(rowCondition)) {
                        notAllowQuery = "false";
                        notAllowEdit = "true";
                    } else if ("0".equals(rowCondition)) {
                        notAllowQuery = "false";
                        notAllowEdit = "false";
                    } else if (rowCondition == null) {
                        notAllowQuery = "false";
                        notAllowEdit = "false";
                    }
                    Map<String, String> fieldInfoMap = new HashMap<>();
                    fieldInfoMap.put("fieldperm_fieldnum", fieldNum);
                    fieldInfoMap.put("fieldperm_fieldname", fieldName);
                    fieldInfoMap.put("fieldperm_rowcondition", rowCondition);
                    fieldInfoMap.put("fieldperm_not_allow_query", notAllowQuery);
                    fieldInfoMap.put("fieldperm_not_allow_edit", notAllowEdit);
                    fieldPermInfoList.add(fieldInfoMap);
                    // Matched rows are removed from the result so that later keys scan fewer rows;
                    // a second identical key therefore finds none.
                    fieldRowIterator.remove();
                }
            }
        }
        return fieldPermCache;
    }

    @Override
    protected void fillFieldPermListBySelField(Map<String, Object> map) {
        Long dimObjId = getCurSelDimObjId();
        // 从会话缓存中取到字段控制信息
        Map<String, Map<String, List<Map<String, String>>>> fieldPermCache = getFieldPermInfoFromCache();
        Map<String, List<Map<String, String>>> dimObjMap = fieldPermCache.get(String.valueOf(dimObjId));
        if (dimObjMap == null) {
            dimObjMap = new HashMap<>();
        }
        // 拼接cacheKey
        String cacheKey = new StringBuilder("tree_fieldperm").append('$').append(dimObjId).toString();
        map.put("orgId", dimObjId);
        fillFieldPermListByEntityCache(map, cacheKey, dimObjMap);
        // 将更新后的字段权限信息存入会话缓存
        fieldPermCache.put(String.valueOf(dimObjId), dimObjMap);
        setFieldPermInfoToCache(fieldPermCache);
    }


    /**
     * 删除页面缓存中当前维度对象下所选字段的字段权限清单
     * forDelFields 删除涉及的字段清单
     */
    protected void delFieldPermListBySelField(List<String> forDelFields) {
        // 当前选中的维度对象ID
        Long dimObjId = getCurSelDimObjId();
        // 页面缓存中的字段权限清单，按维度对象ID分组
        Map<String, Map<String, List<Map<String, String>>>> fieldPermCache = getFieldPermInfoFromCache();
        // Removes the given field numbers from the focused object's cache, then writes the whole
        // cache back.
        Map<String, List<Map<String, String>>> dimObjMap = fieldPermCache.get(String.valueOf(dimObjId));
        if (dimObjMap == null) {
            dimObjMap = new HashMap<>();
        }

        // 把字段权限缓存中的字段权限清单删除
        String cacheKey = new StringBuilder("tree_fieldperm").append('$').append(dimObjId).toString();
        delFieldPermListByEntityCache(forDelFields, dimObjId, cacheKey, dimObjMap);
        fieldPermCache.put(String.valueOf(dimObjId), dimObjMap);
        // 回写到缓存
        setFieldPermInfoToCache(fieldPermCache);
    }

    /**
     * 修改页面缓存中当前维度对象的字段权限清单
     * appId 应用ID
     * entityNum 实体编号
     * fieldNum 字段全名
     * entryFieldKey 被修改的分录字段标识
     * value 修改后的值
     */
    @Override
    protected void modifyFieldPermCache(String appId, String entityNum, String fieldNum, String entryFieldKey,
            Object value) {
        // 当前选中的维度对象ID
        Long dimObjId = getCurSelDimObjId();
        // 页面缓存中的字段权限清单
        Map<String, Map<String, List<Map<String, String>>>> fieldPermCache = getFieldPermInfoFromCache();
        // Changes one column of one field in the focused object's cache. The entity key is built
        // as "entity@app", the same format the cache uses.
        Map<String, List<Map<String, String>>> dimObjMap = fieldPermCache.get(String.valueOf(dimObjId));
        if (dimObjMap == null) {
            dimObjMap = new HashMap<>();
        }
        // 实体标识：实体编号@应用ID
        String entityKey = entityNum + "@" + appId;
        modifyFieldPermCacheByEntity(dimObjMap, entityKey, fieldNum, entryFieldKey, value);
        // 回写缓存到页面
        fieldPermCache.put(String.valueOf(dimObjId), dimObjMap);
        setFieldPermInfoToCache(fieldPermCache);
    }

    /**
     * 检查并更新之前选中的数据权限实体节点在页面缓存里的状态
     */
    @Override
    protected void recordPreviousDataPerm() {

        // Only for old-style data permissions: when the previously focused node was an entity
        // node, its current grid settings are saved into "dataPermCache". This is done under the
        // object that was selected then, or under the current one if none was recorded.
        if (!hasEnableOldDataRule) {
            return;
        }

        // 获取缓存中之前的数据权限focusnodeId
        String previousFocusNodeId = permPageCacheUtil.get("pagecache_dataperm_previous_focusNode");
        // 获取缓存中之前选中的维度对象ID
        String previousSelDimObjId = permPageCacheUtil.get("pagecache_dataperm_previous_orgId");
        // 之前选中的是实体节点时才处理
        if (previousFocusNodeId != null && previousFocusNodeId.contains("#entity")) {

            String dataPermCache = permPageCacheUtil.get("dataPermCache");
            if (StringUtils.isEmpty(dataPermCache)) {
                return;
            }
            // The cache is nested as object ID, then node ID, then [filter JSON, status].
            Map<String, Map<String, Object>> ruleMap = SerializationUtils.fromJsonString(dataPermCache, Map.class);
            // 当前选中的维度对象ID
            Long dimObjId = getCurSelDimObjId();
            String strDimObjId = String.valueOf(dimObjId);
            // 之前的维度对象ID为空时，以当前ID为准
            if (StringUtils.isEmpty(previousSelDimObjId)) {
                previousSelDimObjId = strDimObjId;
            }
            Map<String, Object> dimObjRuleMap = ruleMap.get(previousSelDimObjId);
            if (dimObjRuleMap == null) {

                dimObjRuleMap = new HashMap<>();
            }
            // 记录之前选中的维度对象ID
            dimObjRuleMap.put("orgId", new String[] {previousSelDimObjId});

            checkAndUpdateDataPermStatus(previousFocusNodeId, dimObjRuleMap);
        }
    }

    /**
     * 将数据权限缓存到页面缓存里
     * dataPermJson 数据权限对应的过滤参数
     * dataStatus 数据权限状态
     * dimObjId 非空时按该维度对象ID记录，否则按当前选中的维度对象ID记录
     */
    @Override
    protected void recordDataPermToCache(String focusNodeId, String dataPermJson, String dataStatus, String dimObjId) {
        // 页面缓存中的数据权限规则
        String jsonRuleMap = permPageCacheUtil.get("dataPermCache");

        // Reads the nested cache and stores [filter JSON, status] for the node. An explicit object
        // ID wins over the focused one. It relies on "dataPermCache" existing, as
        // initializeDataPermCache ensures in old-style mode.
        Map<String, Map<String, String[]>> ruleMap = SerializationUtils.fromJsonString(jsonRuleMap, Map.class);
        // 当前选中的维度对象ID
        String strDimObjId = String.valueOf(getCurSelDimObjId());
        Map<String, String[]> dimObjRuleMap = null;
        if (StringUtils.isNotEmpty(dimObjId)) {

            dimObjRuleMap = ruleMap.get(dimObjId);
        } else {
            dimObjRuleMap = ruleMap.get(strDimObjId);
        }
        if (dimObjRuleMap == null) {
            dimObjRuleMap = new HashMap<>();
        }
        // 取真实的节点ID
        String realFocusNodeId = getRealPreviousFoucusNodeId(focusNodeId);
        // 记录节点的数据权限规则参数和状态
        dimObjRuleMap.put(realFocusNodeId, new String[] {dataPermJson, dataStatus});
        // 优先按传入的维度对象ID记录
        if (StringUtils.isNotEmpty(dimObjId)) {
            ruleMap.put(dimObjId, dimObjRuleMap);
        } else {
            ruleMap.put(strDimObjId, dimObjRuleMap);
        }

        permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(ruleMap));
    }

    /**
     * 加载当前维度对象下全部实体的数据权限页面缓存
     */
    @Override
    protected Map<String, Object> loadAllEntityDataPermFromPageCache() {
        // 全部维度对象的数据权限缓存
        Map<String, Map<String, Object>> ruleMap = loadAllDimObjDataPermFromPageCache();
        // 当前选中的维度对象ID
        Long dimObjId = getCurSelDimObjId();
        // Returns the focused object's node map, or null when the cache or the object's entry is
        // missing.
        String strDimObjId = String.valueOf(dimObjId);
        Map<String, Object> dimObjRuleMap = null;
        if (ruleMap != null) {
            dimObjRuleMap = ruleMap.get(strDimObjId);
        }
        return dimObjRuleMap;
    }

    /**
     * Returns null when "dataPermCache" has never been written.
     */
    protected Map<String, Map<String, Object>> loadAllDimObjDataPermFromPageCache() {
        String jsonRuleMap = permPageCacheUtil.get("dataPermCache");
        Map<String, Map<String, Object>> ruleMap = null;
        if (StringUtils.isNotEmpty(jsonRuleMap)) {
            ruleMap = SerializationUtils.fromJsonString(jsonRuleMap, Map.class);
        }
        return ruleMap;
    }

    /**
     * 从数据库中读取当前用户在当前维度对象上该节点实体的数据权限规则参数
     */
    @Override
    protected String loadDataPermFromDb(String focusNodeId) {

        // 当前用户ID
        Long userId = ((DynamicObject)getModel().getValue("user")).getLong("id");
        // 当前选中的维度对象ID
        Long dimObjId = getCurSelDimObjId();

        // 节点ID为空时不处理
        if (StringUtils.isEmpty(focusNodeId)) {
            return null;
        }

        // 从节点ID中取出实体编号和应用ID
        String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(focusNodeId);
        String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(focusNodeId);
        // Reads the old-style filter stored for the focused node's entity under the focused
        // object. It returns null for an empty node ID or when the user has no scheme link for
        // that object. This lookup does not filter on the control type.
        String entityKey = entityNum + "@" + appId;

        StringBuilder sbSelFields = new StringBuilder("dataperm");
        // 读取当前用户在该维度对象上分配的数据权限
        DynamicObject[] arrUserDataPerm =
            BusinessDataServiceHelper.load("perm_userdataperm", sbSelFields.toString(),
                new QFilter[] {new QFilter("user", "=", userId),
                    new QFilter("org", "=", dimObjId)});
        // 如果未分配任何数据权限，则返回null
        if (arrUserDataPerm == null || arrUserDataPerm.length == 0 || arrUserDataPerm[0] == null) {
            return null;
        }
        List<String> dataPermIds = new ArrayList<>(arrUserDataPerm.length);
        for (DynamicObject userDataPerm : arrUserDataPerm) {
            String dataPermId = userDataPerm.getString("dataperm");
            dataPermIds.add(dataPermId);
        }
        // 按数据权限ID和实体标识读取数据权限规则参数
        return queryDataPermDetailById(dataPermIds, entityKey);
    }

    /**
     * 初始化数据权限页面缓存
     */
    @Override
    protected void initializeDataPermCache() {

        // Only in old-style mode: makes sure "dataPermCache" holds at least an empty map so that
        // later reads can deserialize it.
        if (!hasEnableOldDataRule) {
            return;
        }
        // 页面缓存中的数据权限规则
        String jsonRuleMap = permPageCacheUtil.get("dataPermCache");
        Map<String, Map<String, String[]>> ruleMap = null;
        // 如果尚未缓存数据权限参数，则初始化该缓存
        if (StringUtils.isEmpty(jsonRuleMap)) {
            ruleMap = new HashMap<>();
            permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(ruleMap));
            return;
        }
        // 否则就用已经记录的数据权限规则参数
        ruleMap = (Map<String, Map<String, String[]>>)SerializationUtils.fromJsonString(jsonRuleMap, Map.class);
        if (ruleMap == null) {
            // 需要在缓存中初始化规则参数
            ruleMap = new HashMap<>();
            permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(ruleMap));
        }
    }

    /**
     * 保存用户在各维度对象上的功能权限
     * forDelDimObjIds 收集需要删除权限的维度对象ID
     */
    protected void saveFuncPerm(String strUserId, List<Long> forDelDimObjIds) {
        // Saves function permissions for every list row, inside one transaction that is closed in
        // finally. Stored rows are replaced only for objects loaded on this page. Objects that
        // were removed from the list, or that were loaded and left with nothing checked, are added
        // to forDelDimObjIds. Their master rows and field permissions are then deleted, and the
        // later data-permission steps read that list.
        if (StringUtils.isEmpty(strUserId)) {
            return;
        }
        Long userId = Long.parseLong(strUserId);
        // 保持事务的一致性
        TXHandle h = TX.required();
        try {
            // 读取当前应用的编号
            String appNum = permPageCacheUtil.get("FormShowParam_appNum");
            Map<String, Set<String>> appEntityTempMap = new HashMap<>();
            DynamicObject[] funcPermDimObjInfo = loadFuncPermDimObjInfo(userId);
            DynamicObjectCollection dimObjColFromUI = this.getModel().getEntryEntity("orglist");
            // 已有权限但界面上已移除的维度对象，记为待删除
            if (funcPermDimObjInfo != null && funcPermDimObjInfo.length > 0) {
                // A stored object that is missing from the list is marked for deletion.
                for (int i = 0, len = funcPermDimObjInfo.length; i < len; i++) {
                    DynamicObject curDimObjInfo = funcPermDimObjInfo[i];
                    Long curDimObjId = Long.parseLong(curDimObjInfo.getString("org_id"));
                    boolean ifFound = false;
                    for (int j = 0; j < dimObjColFromUI.size(); j++) {
                        DynamicObject row = dimObjColFromUI.get(j);
                        Long dimObjIdFromView = Long.parseLong(row.getString("org_id"));
                        if (curDimObjId.equals(dimObjIdFromView)) {
                            ifFound = true;
                            break;
                        }
                    }
                    if (!ifFound) {
                        forDelDimObjIds.add(curDimObjId);
                    }
                }
            }
            // For "DIM_ORG" the filter also matches blank or null dimension types on stored rows.
            QFilter dimTypeFilter = getDimTypeFilter(curCtrlType);
            // 页面已加载过的维度对象ID
            Set<String> hasLoadedDimObjIdsStr =
                (Set<String>)SerializationUtils.fromJsonString(permPageCacheUtil.get("pageCache_HasLoadOrgIds"),
                    Set.class);
            Set<Long> hasLoadedDimObjIds;
            if (hasLoadedDimObjIdsStr != null) {
                hasLoadedDimObjIds = hasLoadedDimObjIdsStr.stream().map(Long::valueOf).collect(Collectors.toSet());
            } else {
                hasLoadedDimObjIds = new HashSet<>();
            }
            // Master row IDs on loaded objects; their non-role detail rows are deleted below.
            List<String> userPermIDs = new ArrayList<>();
            // 当前用户在已加载维度对象上的功能权限ID
            DynamicObject[] userPerms =
                BusinessDataServiceHelper.load("perm_userperm", "id",
                    new QFilter[] {new QFilter("user", "=", userId),
                        new QFilter("org", "in", hasLoadedDimObjIds), dimTypeFilter});
            if (userPerms != null && userPerms.length > 0) {
                for (int i = 0; i < userPerms.length; i++) {
                    userPermIDs.add(userPerms[i].getString("id"));
                }
            }
            // The SQL finds the user's master rows under this dimension type that have no detail
            // row with source "3". It also maps object ID to master ID so that a recreated row can
            // keep its ID.
            String sql;
            Map<String, String> dimObjPermIdMap = new HashMap<>();
            // 查询不含业务角色来源明细的功能权限
            StringBuilder sbSql = new StringBuilder()
                .append("SELECT up.FID AS ID, up.FORGID AS ORGID FROM t_perm_userperm up ")
                .append("where up.fuserid = ? ");
            // 按维度类型过滤
            if ("DIM_ORG".equals(curCtrlType) || "bos_org".equals(curCtrlType)) {
                // Organization dimensions also match the alternate type name and blank or null
                // stored types.
                sbSql.append("AND (up.FDIMTYPE in('").append("DIM_ORG")
                    .append("','").append("bos_org").append("') ").append(" or up.FDIMTYPE is null ")
                    .append("or up.FDIMTYPE = ' ') ");
            } else if ("DIM_BCM_MODEL".equals(curCtrlType)
                || "bcm_model".equals(curCtrlType)) {
                sbSql.append("AND up.FDIMTYPE in('").append("DIM_BCM_MODEL")
                    .append("','").append("bcm_model").append("') ");
            } else {
                sbSql.append("AND (up.FDIMTYPE in('").append(curCtrlType).append("')) ");
            }
            sbSql.append("AND not EXISTS (SELECT up.FID FROM t_perm_userpermdetail upd WHERE up.fid = upd.fid and upd.FSOURCE ='3')");
            sql = sbSql.toString();
            Object[] params = new Object[] {userId};
            List<String> hasNoBizRoleUserPermIDs = DB.query(DBRoute.permission, sql, params, new ResultSetHandler<List<String>>() {

                @Override
                public List<String> handle(ResultSet rs) throws SQLException {
                    List<String> IDList = new ArrayList<>(100);
                    while (rs.next()) {
                        String id = rs.getString("ID");
                        IDList.add(id);
                        String dimObjId = rs.getString("ORGID");
                        dimObjPermIdMap.put(dimObjId, id);
                    }
                    return IDList;
                }
            });
            // Masters without role details are deleted whole below, so they are removed from the
            // detail-delete list.
            if (!CollectionUtils.isEmpty(hasNoBizRoleUserPermIDs)) {
                Iterator<String> iterator = userPermIDs.iterator();
                while (iterator.hasNext()) {
                    String id = iterator.next();
                    if (hasNoBizRoleUserPermIDs.contains(id)) {
                        iterator.remove();
                    }
                }
            }
            // 删除非业务角色来源的功能权限明细
            if (userPermIDs != null && userPermIDs.size() > 0) {
                // Builds the IN list from IDs read from the database; for example, IDs 7 and 8
                // give "('7','8')".
                StringBuilder idStr = new StringBuilder("(");
                for (String id : userPermIDs) {
                    idStr.append('\'').append(id).append("',");
                }
                idStr.deleteCharAt(idStr.length() - 1);
                idStr.append(')');
                sql = new StringBuilder().append("DELETE FROM t_perm_userpermdetail ")
                    .append("WHERE FSOURCE <> '3' AND FID IN ").append(idStr).toString();
                // Only details with a source other than "3" are deleted, so role-sourced rows stay
                // under the remaining masters.
                DB.execute(DBRoute.basedata, sql);
            }
            // Deletes whole masters that have no role details, but only on loaded objects.
            if (hasNoBizRoleUserPermIDs != null && hasNoBizRoleUserPermIDs.size() > 0) {
                // 这里还需要删除主表
                DeleteServiceHelper.delete("perm_userperm", new QFilter[] {
                    new QFilter("id", "in", hasNoBizRoleUserPermIDs), new QFilter("org", "in", hasLoadedDimObjIds),
                    new QFilter("dimtype", "=", curCtrlType)});
            }
            Map<DynamicObject, Integer> userPermObjsForSave = new HashMap<>();

            for (int i = 0; i < dimObjColFromUI.size(); i++) {
                DynamicObject row = dimObjColFromUI.get(i);
                // 界面上的维度对象ID
                Long curDimObjId = Long.parseLong(row.getString("org_id"));
                List<Long> dimObjIds = new ArrayList<>();
                dimObjIds.add(curDimObjId);
                // 取界面上该维度对象已勾选的功能权限
                UserFuncPermTreeUtil util = new UserFuncPermTreeUtil(allFuncPermTreeView,
                    new TreeView[] {funcPermTreeView, fieldPermTreeView, dataPermTreeView}, dimObjIds, appNum,
                    curCtrlType, curDimObjId);
                // A fresh utility per row reads that object's checked permissions from the page
                // cache, not from the visible tree.
                List<Map<String, String>> userPermInfoList = util.getCurPermData();
                if (userPermInfoList.size() > 0) {
                    String id;
                    DynamicObject userPermObj = null;
                    // 读取已有的功能权限
                    StringBuilder selField = new StringBuilder().append("id").append(',').append("user").append(',')
                        .append("org").append(',').append("includesuborg").append(',').append("dimtype").append(',')
                        .append("entryentity").append(',').append("bizapp").append(',').append("entitytype").append(',')
                        .append("permitem").append(',').append("controlmode").append(',').append("source");
                    // Loads the master that remains, if any, so that new details are added beside
                    // its role-sourced rows.
                    userPermObj = BusinessDataServiceHelper.loadSingle("perm_userperm", selField.toString(),
                        new QFilter[] {new QFilter("user", "=", userId), new QFilter("org", "=", curDimObjId),
                            dimTypeFilter});
                    Long dUserId = 0L;
                    Long dDimId = 0L;
                    String dDimType = "";
                    Boolean dInclude = Boolean.FALSE;
                    // 没有时新建
                    if (userPermObj == null) {
                        userPermObj = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
                        // 沿用已有的功能权限ID
                        id = dimObjPermIdMap.get(curDimObjId.toString());
                        if (StringUtils.isNotEmpty(id)) {
                            userPermObj.set("id", id);
                        }
                        userPermObj.set("user", userId);
                        userPermObj.set("org", curDimObjId);
                        userPermObj.set("dimtype", curCtrlType);
                        dUserId = userId;
                        dDimId = curDimObjId;
                        dDimType = curCtrlType;
                    } else {
                        // An existing master supplies user, object and type for the detail
                        // columns.
                        dUserId = userPermObj.getLong("user_id");
                        dDimId = userPermObj.getLong("org_id");
                        dDimType = userPermObj.getString("dimtype");
                    }
                    // 包含下级取界面上的设置
                    boolean includeSubOrgFromUI = row.getBoolean("org_include_sub_org");
                    dInclude = includeSubOrgFromUI;
                    userPermObj.set("includesuborg", includeSubOrgFromUI);
                    DynamicObjectCollection userPermEntry = userPermObj.getDynamicObjectCollection("entryentity");
                    // 把功能权限清单写入分录
                    for (Map<String, String> data : userPermInfoList) {
                        DynamicObject newRow = new DynamicObject(userPermEntry.getDynamicObjectType());
                        String appId = data.get("appId");
                        String entityNum = data.get("entityNumber");
                        newRow.set("bizapp", appId);
                        newRow.set("entitytype", entityNum);
                        newRow.set("permitem", data.get("permItemId"));
                        // Every detail written here has source "1" and control mode "10".
                        newRow.set("controlmode", "10");
                        newRow.set("source", "1");
                        newRow.set("userfield", dUserId);
                        newRow.set("dim_id", dDimId);
                        // Organization-type dimensions are stored as "bos_org" in the detail rows.
                        newRow.set("dim_type",
                            IsoDimHelper.checkOrgDim(dDimType) ? "bos_org" : dDimType);
                        // "1" when the include-sub flag is set, otherwise "0".
                        newRow.set("includesub", null != dInclude && !Boolean.FALSE.equals(dInclude) ? "1" : "0");
                        userPermEntry.add(newRow);
                        // Collects app and entity pairs for the license grouping step at the end.
                        appEntityTempMap.computeIfAbsent(appId, k -> new HashSet<>()).add(entityNum);
                    }
                    userPermObjsForSave.put(userPermObj, userPermInfoList.size());
                } else {
                    // 该维度对象上没有任何权限时，已加载过的记为待删除
                    boolean ifLoaded = ifLoadedDimObjId(curDimObjId);
                    // Unloaded objects keep their stored permissions, because their trees were
                    // never shown and so nothing was unchecked.
                    if (ifLoaded) {
                        forDelDimObjIds.add(curDimObjId);
                    }
                }
            }
            for (DynamicObject userPermObj : userPermObjsForSave.keySet()) {
                SaveServiceHelper.save(userPermObj.getDataEntityType(), new Object[] {userPermObj});
            }
            // Deletes remaining masters without role details on objects marked for deletion.
            if (hasNoBizRoleUserPermIDs != null && hasNoBizRoleUserPermIDs.size() > 0) {
                // 这里还需要删除主表
                DeleteServiceHelper.delete("perm_userperm", new QFilter[] {
                    new QFilter("id", "in", hasNoBizRoleUserPermIDs), new QFilter("org", "in", forDelDimObjIds),
                    new QFilter("dimtype", "=", curCtrlType)});
            }
            // 读取该用户在待删除维度对象上分配的字段权限
            DynamicObjectCollection userFieldPermDoc =
                QueryServiceHelper.query("perm_userfieldperm", "fieldperm.id", new QFilter[] {
                    new QFilter("user", "=", userId), new QFilter("org", "in", forDelDimObjIds),
                    new QFilter("dimtype", "=", curCtrlType)});
            List<String> fieldPermIds = new ArrayList<>();
            if (userFieldPermDoc != null && userFieldPermDoc.size() > 0) {
                for (DynamicObject userFieldPermDObj : userFieldPermDoc) {
                    String fieldPermId = userFieldPermDObj.getString("fieldperm.id");
                    fieldPermIds.add(fieldPermId);
                }
            }
            // 删除主表数据
            if (fieldPermIds != null && fieldPermIds.size() > 0) {
                // Field permission schemes on deleted objects are removed before their user links.
                DeleteServiceHelper.delete("perm_fieldperm",
                    new QFilter[] {new QFilter("id", "in", fieldPermIds)});
            }
            // 删除该用户在待删除维度对象上分配的字段权限的映射
            DeleteServiceHelper.delete("perm_userfieldperm", new QFilter[] {
                new QFilter("user", "=", userId), new QFilter("org", "in", forDelDimObjIds),
                new QFilter("dimtype", "=", curCtrlType)});
            // 按应用和业务对象为用户分配许可分组
            if (appEntityTempMap != null && appEntityTempMap.size() > 0) {
                Map<String, List<String>> appEntityMap = new HashMap<>(appEntityTempMap.size());
                for (Map.Entry<String, Set<String>> entry : appEntityTempMap.entrySet()) {
                    appEntityMap.put(entry.getKey(), new ArrayList<>(entry.getValue()));
                }
                // Registers the user into license groups for each app and its entities that were
                // saved.
                LicenseServiceHelper.addUserLicGroupByBizAppAndBizObj(userId, appEntityMap);
            }
        } catch (Exception e) {
            // Any failure rolls back every delete and save above and is rethrown as a business
            // error.
            logger.error("保存异常", e);
            h.markRollback();
            throw new KDBizException(e.getMessage());
        } finally {
            h.close();
        }
        // This runs only when no exception was thrown above.
        notifyTooMuchAssignPerm();
        // 清理待删除维度对象的页面缓存
        clearDimObjPageCache(forDelDimObjIds);
    }

    /**
     * Builds the filter on "dimtype"; for "DIM_ORG" it also matches a single space or null.
     */
    private QFilter getDimTypeFilter(String permDimType) {
        QFilter dimTypeFilter = null;
        // 组织维度兼容维度类型为空格或空值的数据
        QFilter orgDimTypeFilter = new QFilter("dimtype", "=", "DIM_ORG")
            .or(new QFilter("dimtype", "=", " "))
            .or(new QFilter("dimtype", "is null", null));
        if ("DIM_ORG".equals(permDimType)) {
            dimTypeFilter = orgDimTypeFilter;
        } else {
            dimTypeFilter = new QFilter("dimtype", "=", permDimType);
        }
        return dimTypeFilter;
    }

    /**
     * True when the ID appears in the loaded set; it relies on initialVariable having stored at
     * least an empty set.
     */
    private boolean ifLoadedDimObjId(Long pDimObjId) {
        Set<String> hasLoadedIds =
            (Set<String>)SerializationUtils.fromJsonString(permPageCacheUtil.get("pageCache_HasLoadOrgIds"),
                Set.class);
        boolean hasLoaded = false;
        for (String hasLoadedOrgId : hasLoadedIds) {
            if (pDimObjId.equals(Long.valueOf(hasLoadedOrgId))) {
                hasLoaded = true;
                break;
            }
        }
        return hasLoaded;
    }


	// 当前的体系
	
	// 是否是默认的组织维度
	
	
	
	/**
	 * 清除待删除维度对象对应的功能权限、字段权限、数据权限树的页面缓存
	 * @param forDelDimObjIds 待删除的维度对象id
	 */
	private void clearDimObjPageCache(List<Long> forDelDimObjIds) {
		// Removes the function, field and data tree caches of each deleted object; null and 0 IDs
		// are skipped.
		for (int i = 0; i < forDelDimObjIds.size(); i++) {
			Long delDimObjId = forDelDimObjIds.get(i);
			if (delDimObjId != null && delDimObjId.longValue() != 0L) {
				String cacheKeyFuncPerm = new StringBuilder("tree_funcperm").append('$').append(delDimObjId).toString();
				String cacheKeyFieldPerm = new StringBuilder("tree_fieldperm").append('$').append(delDimObjId)
						.toString();
				String cacheKeyDataPerm = new StringBuilder("tree_dataperm").append('$').append(delDimObjId).toString();
				permPageCacheUtil.remove(cacheKeyFuncPerm);
				permPageCacheUtil.remove(cacheKeyFieldPerm);
				permPageCacheUtil.remove(cacheKeyDataPerm);
			}
		}
	}
	
	
	/**
	 * 维度分录是否选中了多行（批量授权模式）
	 * @return
	 */
	private boolean ifBatchAddPermMode() {
		// More than one selected row means add-node actions apply to every selected object.
		EntryGrid eg = this.getControl("orglist");
		int[] rows = eg.getSelectRows();
		if (rows != null && rows.length > 1) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * 删除该用户在已不存在的组织上的权限记录
	 */
	private void deleteNotExistOrgRecord() {
		// Deletes the user's organization-type master rows for organizations that no longer exist.
		// For example, rows for organizations 1, 2 and 3 with only 1 and 3 existing deletes the
		// row for 2.
		Long userId = ((DynamicObject) this.getModel().getValue("user")).getLong("id");
		DynamicObjectCollection hasPermOrgCol = QueryServiceHelper.query("perm_userperm", "org",
		                new QFilter[] {new QFilter("dimtype", "=", "DIM_ORG"), new QFilter("user", "=", userId) });
		if (hasPermOrgCol == null || hasPermOrgCol.size() == 0) {
			return;
		}
		List<Long> hasPermOrgIds = new ArrayList<Long>();
		for (DynamicObject dObj : hasPermOrgCol) {
			hasPermOrgIds.add(Long.valueOf(dObj.getLong("org")));
		}
		if (hasPermOrgIds == null || hasPermOrgIds.size() == 0) {
			return;
		}
		DynamicObjectCollection existOrgCol = QueryServiceHelper.query("bos_org", "id",
		                new QFilter[] {new QFilter("id", "in", hasPermOrgIds) });
		// 剔除仍然存在的组织，剩下的即为已不存在的组织
		Iterator<Long> iter = hasPermOrgIds.iterator();
		while (iter.hasNext()) {
			Long hasPermOrgId = iter.next();
			Iterator<DynamicObject> iter2 = existOrgCol.iterator();
			while (iter2.hasNext()) {
				DynamicObject existOrgDObj = iter2.next();
				// A match removes the ID from both lists, so the IDs left at the end are the
				// missing organizations.
				if (Long.valueOf(existOrgDObj.getLong("id")).equals(hasPermOrgId)) {
					iter2.remove();
					iter.remove();
				}
			}
		}
		if (hasPermOrgIds != null && hasPermOrgIds.size() != 0) {
			DeleteServiceHelper.delete("perm_userperm",
			                new QFilter[] {new QFilter("dimtype", "=", "DIM_ORG"), new QFilter("user", "=", userId),
			                                new QFilter("org", "in", hasPermOrgIds) });
		}
	}
	
	
	/**
	 * 保存方法
	 * 1、校验
	 * 2、保存该用户的功能权限，字段权限，数据权限
	 * 3、刷新权限管理界面缓存，左侧单据对象分录
	 * 4、记录日志
	 * 5、页面更新成功提示
	 */
	@Override
	protected void save() {
		
		// 保存前校验
		if (!validateBeforeSave()) {
			return;
		}
		
		// Save order: validate, drop rows for missing organizations, then function, field and data
		// permissions, clear caches, notify, reload the list, log and mark clean. Function
		// permissions run first because they fill forDelDimObjIds, which the data-permission step
		// and the list reload read.
		deleteNotExistOrgRecord();
		
		DynamicObject user = (DynamicObject) this.getModel().getValue("user");
		String id = String.valueOf(user.getLong("id"));
		if (StringUtils.isEmpty(id)) {
			this.getView().showErrorNotification(ResManager.loadKDString("保存失败:当前用户不存在","UserDirectAssignPermPlugin_19",
		                "bos-permission-formplugin", new Object[0]));
			return;
		}
		String userName = user.getString("name");
		
		if (StringUtils.isNotEmpty(id)) {
			
			List<Long> forDelDimObjIds = new ArrayList<Long>();
			
			// 保存功能权限
			saveFuncPerm(id, forDelDimObjIds);
			
			// 保存 字段权限
			saveFieldPerm(id);
			
			// 保存数据权限
			if (hasEnableOldDataRule) {
				// Old mode receives the deletion list; new mode reads its own deletion set from
				// the page cache.
				saveDataPerm(forDelDimObjIds);
			} else {
				boolean saveResult = saveDataRule(Long.valueOf(id));
				// Markers are removed only after a successful rule save, so a failed save can be
				// retried with the same requests.
				if (saveResult) {
					dataRulePageCacheClearEmptyFlag();
				}
			}
			
			// 重新设置页面缓存
			reloadCache(id, forDelDimObjIds);
			
			// 权限变更通知
			if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
				try {
					// Menu rights of the target user are dropped from the client caches after a
					// save.
					List<Long> userIds = new ArrayList<Long>(10);
					userIds.add(Long.parseLong(id));
					//增加菜单权限变更通知
					FormConfigFactory.cancelShowFormRights(userIds);
					logger.info("[clearDynamicCache]用户直接授权功能权限保存清除领域缓存");
				} catch (Exception e) {
					logger.error("[clearDynamicCache]调用cancelShowFormRights异常", e);
				}
			}
			
			
			// 刷新左侧维度对象分录
			refreshDimObjList(forDelDimObjIds);
			
			//记录日志
			PermFormCommonUtil.addLog( ResManager.loadKDString("直接授权","UserDirectAssignPermPlugin_18",
	                "bos-permission-formplugin", new Object[0]),
			// 对用户：用户名(id = 用户id) 直接授权成功
			                "对用户：" + userName + "(id = " + id + ") " + ResManager
			                                .loadKDString("直接授权成功","UserDirectAssignPermPlugin_7",
			                                                "bos-permission-formplugin", new Object[0]),
			                "perm_userperm");
			
			//成功提示语
			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","UserDirectAssignPermPlugin_8","bos-permission-formplugin", new Object[0]));
			// 清除数据改动标识
			permPageCacheUtil.remove("pgCache_custom_dataChanged");
			// Clearing both flags lets the page close without the confirm prompt.
			this.setDataChanged(false);
		}
	}

    /**
     * 保存成功后，从页面的数据规则缓存中去掉 flag_EmptyData、flag_DeleteData 标志位，
     * 并移除已没有数据规则的维度对象。
     */
    private void dataRulePageCacheClearEmptyFlag(){

        // 获取所有的数据规则相关的缓存。
        String allDataRuleJsonStr = permPageCacheUtil.get("dataRuleCache");
        // Removes the empty and delete markers from "dataRuleCache" after a successful save, and
        // drops objects left with no entries. For example, {"100": {"ent@app1": marker}} becomes
        // an empty map. The cache is written back only when something changed.
        if(StringUtils.isEmpty(allDataRuleJsonStr)){

            return;
        }

        Map<String, Map<String,String>> allDataRuleMap = SerializationUtils.fromJsonString(allDataRuleJsonStr, Map.class);
        if(CollectionUtils.isEmpty(allDataRuleMap)){

            return;
        }

        // 是否有所变更
        boolean hasChanged = false;

        Iterator<Map.Entry<String, Map<String,String>>> iterator = allDataRuleMap.entrySet().iterator();
        while(iterator.hasNext()){

            Map.Entry<String, Map<String,String>> entry = iterator.next();
            String strDimObjId = entry.getKey();
            Long dimObjId = Long.valueOf(strDimObjId);
            if(dimObjId == null){
                continue;
            }

            Map<String,String> dimObjDataRuleInfo = entry.getValue();
            Iterator<Map.Entry<String, String>> iterator2 = dimObjDataRuleInfo.entrySet().iterator();
            while(iterator2.hasNext()){

                Map.Entry<String, String> subEntry = iterator2.next();
                String entityKey = subEntry.getKey();
                String entDataRuleInfo = subEntry.getValue();
                if(StringUtils.isEmpty(entityKey)){
                    continue;
                }

                if(StringUtils.isEmpty(entDataRuleInfo)){
                    continue;
                }


                if ("flag_EmptyData".equals(entDataRuleInfo) || "flag_DeleteData".equals(entDataRuleInfo)) {
                    iterator2.remove();
                    hasChanged = true;
                }
            }

            if(dimObjDataRuleInfo.size() == 0){
                iterator.remove();
                hasChanged = true;
            }
        }

        if(hasChanged){

            permPageCacheUtil.put("dataRuleCache",SerializationUtils.toJsonString(allDataRuleMap));
        }
    }


	/**
	 * 刷新权限管理界面缓存，左侧单据对象分录
	 * @param forDelIds 待删除的维度对象id
	 */
	private void refreshDimObjList(List<Long> forDelIds) {
		// 被操作对象
		Long selId = getCurSelDimObjId();
		// 优先获取表单焦点行号
		int oldFocusRowIndex = getDimObjListFocusRowIndex();
		
		// 查询用户有功能权限的维度对象
		Long userId = ((DynamicObject) this.getModel().getValue("user")).getLong("id");
		// Reloads the list from the database after a save. The selected object is selected again
		// unless it was deleted, in which case row 0 is selected. A row click is fired only when
		// the row index moved, so the trees are not reloaded when the position is unchanged.
		DynamicObject[] funcPermDimObjInfo = loadFuncPermDimObjInfo(userId);
		// 刷新权限分配界面缓存，左侧单据对象分录
		clearDimObjList();
		if (funcPermDimObjInfo != null && funcPermDimObjInfo.length > 0) {
			
			fillDimObjList(funcPermDimObjInfo);
		}
		if (forDelIds.contains(selId)) {
			selectDimObjListRow(0);
		} else {
			// 重新定位并选中原来的行
			int newRowIndex = findDimObjIdInDimList(selId);
			EntryGrid eg = this.getControl("orglist");
			eg.selectRows(newRowIndex);
			eg.getEntryState().selectRow(newRowIndex);
			eg.getEntryState().setFocusRow(newRowIndex);
			if (newRowIndex != oldFocusRowIndex) {
				eg.entryRowClick(newRowIndex);
			}
		}
	}
	
	
	/**
	 * 清空维度分录界面数据
	 */
	private void clearDimObjList() {
		// Deletes every left list row from the model.
		this.getModel().deleteEntryData("orglist");
	}
	
	
	/**
	 * 查找维度id是否在目前的表单关联维度分录中 
	 * @param pDimObjId 
	 * @return 找到则返回行号（UI），否则返回-1
	 */
	private int findDimObjIdInDimList(Long pDimObjId) {
		// Returns the first row whose "org_id" equals the ID, or -1; rows without an ID are
		// skipped.
		int count = this.getModel().getEntryRowCount("orglist");
		for (int i = 0; i < count; i++) {
			String strId = (String) this.getModel().getValue("org_id", i);
			if (StringUtils.isNotEmpty(strId)) {
				Long curId = Long.parseLong(strId);
				if (pDimObjId.equals(curId)) {
					return i;
				}
			}
		}
		return -1;
	}
	
	
	/**
	 * Before the list delete it records the row count and queues the selected IDs for new-rule
	 * cancellation. It also drops their function node maps and their data rule cache entries.
	 * Before a field row delete it stores the selected field numbers, because the selection is
	 * gone once the rows are removed.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		String opKey = null;
		Object source = e.getSource();
		if (!(source instanceof FormOperate)) {
			return;
		}
		opKey = ((FormOperate) source).getOperateKey();
		if ("deleteentry".equals(opKey)) {
			int rowCount = this.getModel().getEntryRowCount("orglist");
			if (rowCount <= 0) {
				// With no rows there is nothing to record; the operation is left to continue.
				e.setCancel(false);
				return;
			}
			// 记录删除前的行数
			permPageCacheUtil.put("pgCache_orgRowCount_beforeDel", String.valueOf(rowCount));
			// 获取选中的数据
			List<Long> curSelIds = getCurSelDimObjIds();
			if (curSelIds == null || curSelIds.isEmpty()) {
				return;
			}
			Set<String> delDimObjIdList = null;
			String delDimObjIdsJson = permPageCacheUtil.get("PGCache_dataRuleCache_deleteDimObjId");
			if (StringUtils.isNotEmpty(delDimObjIdsJson)) {
				delDimObjIdList = SerializationUtils.fromJsonString(delDimObjIdsJson, Set.class);
			} else {
				delDimObjIdList = new HashSet<String>();
			}
			// IDs are stored as strings so that the set matches what saveDataRule parses back.
			Set<String> strCurSelDimObjIds = curSelIds.stream().map(String::valueOf).collect(Collectors.toSet());
			delDimObjIdList.addAll(strCurSelDimObjIds);
			
			// 获取数据规则的信息
			String allDataRuleJsonStr = this.permPageCacheUtil.get("dataRuleCache");
			Map<String,Map<String,String>> dataRuleCacheMap = null;
			if(StringUtils.isNotEmpty(allDataRuleJsonStr)){
				dataRuleCacheMap = SerializationUtils.fromJsonString(allDataRuleJsonStr,Map.class);
			}
			
			for (Long selId : curSelIds) {
				permPageCacheUtil.remove("nodeMap$" + selId);
				permPageCacheUtil.remove("parentMap$" + selId);
				
				if(dataRuleCacheMap != null){
					dataRuleCacheMap.remove(String.valueOf(selId));
				}
			}
			
			// 放入待删除的数据中
			this.permPageCacheUtil.put("PGCache_dataRuleCache_deleteDimObjId", SerializationUtils.toJsonString(delDimObjIdList));
			
			// 保存更新后的所有的数据规则的信息
			this.permPageCacheUtil.put("dataRuleCache",SerializationUtils.toJsonString(dataRuleCacheMap));
			
		} else if ("deletefieldentry".equals(opKey)) {
			EntryGrid eg = this.getControl("list_fieldperm");
			int[] selRows = eg.getSelectRows();
			if (selRows == null || selRows.length == 0) {
				e.setCancel(false);
				return;
			}
			int selRowsLength = selRows.length;
			List<String> forDelFields = new ArrayList<String>(selRowsLength);
			for (int i = 0; i < selRowsLength; i++) {
				forDelFields.add((String) this.getModel().getValue("fieldperm_fieldnum", selRows[i]));
			}
			this.permPageCacheUtil.put("pageCache_temp_delField", SerializationUtils.toJsonString(forDelFields));
		}
	}
	
	
	/**
	 * After a list delete, a changed row count marks the page dirty through the custom flag. Every
	 * tree and list is cleared and row 0 is selected again when rows remain. After a field delete,
	 * the stored field numbers are removed from the cache. After rule row deletes, the remaining
	 * rows are copied into the rule cache.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String opKey = e.getOperateKey();
		if ("deleteentry".equals(opKey)) {
			boolean ifSelectRow = false;
			String rowCountBeforeDel = permPageCacheUtil.get("pgCache_orgRowCount_beforeDel");
			if (StringUtils.isNotEmpty(rowCountBeforeDel)) {
				int listCount = this.getModel().getEntryRowCount("orglist");
				// Comparing with the count stored before the delete tells whether rows were
				// actually removed.
				if (listCount != Integer.parseInt(rowCountBeforeDel)) {
					permPageCacheUtil.put("pgCache_custom_dataChanged", "true");
					if (listCount > 0) {
						ifSelectRow = true;
					}
				}
				permPageCacheUtil.remove("pgCache_orgRowCount_beforeDel");
			}
			
			this.allFuncPermTreeView.deleteAllNodes();
			this.funcPermTreeView.deleteAllNodes();
			this.fieldPermTreeView.deleteAllNodes();
			this.dataRuleTreeUtil.initTree(true,AllFuncPermTreeUtil.getDataRuleRootNodeName());
			this.getModel().deleteEntryData("list_fieldperm");

			// 清空数据权限过滤分录
			clearDataPermFilterGrid();
			if (ifSelectRow) {
				EntryGrid eg = this.getControl("orglist");
				// Clicking row 0 reloads the trees for it.
				eg.selectRows(0);
				eg.entryRowClick(0);
			}
		} else if ("deletefieldentry".equals(opKey)) {
			String delFieldsCache = permPageCacheUtil.get("pageCache_temp_delField");
			if(StringUtils.isEmpty(delFieldsCache)){
				return;
			}
			List<String> forDelFields = SerializationUtils.fromJsonString(delFieldsCache, List.class);
			delFieldPermListBySelField(forDelFields);
			
			this.permPageCacheUtil.remove("pageCache_temp_delField");
		} else if ("deleteentry_datarule".equals(opKey)) {
			
			setDataRulePageCacheByView("entryentity_datarule");
			
		} else if ("deleteentry_bddatarule".equals(opKey)) {
			
			setDataRulePageCacheByView("entryentity_bddatarule");
			
		}
	}
	
	
	/**
	 * 选择数据权限中的基础资料的属性
	 */
	private void showDataRuleBdFieldF7() {
		// 获取选中的树节点
		String[] entityInfo = this.getFocusEntityInfo("tree_datarule");
		// Opens the field picker for the entity focused in the rule tree, or shows an error when
		// none is focused. Fields already in the basedata rule entry are passed as pre-selected
		// rows with IDs "key||name", the format that refreshDataRulePropKeyByF7 parses back.
		if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
			this.getView().showErrorNotification(ResManager
			// 请先选择业务对象节点。
                            .loadKDString("请先选择业务对象节点。","UserDirectAssignPermPlugin_1",
                                            "bos-permission-formplugin", new Object[0]));
			return;
		}
		String entityNum = entityInfo[1];
		// 基础资料分录中含有的字段
		Set<String> idSet = new HashSet<String>();
		
		// 已经选中的基础资料分录中的字段，传给选择页面
		int listRowCount = this.getModel().getEntryRowCount("entryentity_bddatarule");
		String id = null;
		String name = null;
		ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
		for (int index = 0; index < listRowCount; index++) {
			id = (String) this.getModel().getValue("bdpropkey",index);
			name = (String) this.getModel().getValue("bdpropname",index);
			ListSelectedRow listSelectedRow = new ListSelectedRow(id + "||" + name, Boolean.FALSE);
			listSelectedRow.setNumber(id);
			listSelectedRow.setName(name);
			listSelectedRowCollection.add(listSelectedRow);
			if (StringUtils.isNotEmpty(id)) {
				idSet.add(id);
			}
		}
		ListShowParameter fsp = ShowFormHelper.createShowListForm("perm_choosefieldpage", true, 0,
                        true);
		fsp.setCloseCallBack(new CloseCallBack(this, "CallBackId_bdPropKey"));
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		
		// 传递参数给下一个表单
		fsp.setCustomParam("param_ifShowBaseDataProp", "true");
		fsp.setCustomParam("paramEntityName", entityNum);
		fsp.setCustomParam("paramAllReadySelectedPropertyNameSet", idSet);
		// 设置列表单据类型的表单为显示标题
		fsp.setShowTitle(true);
		fsp.setHasRight(true);
		this.getView().showForm(fsp);
	}
	
	
	/**
	 * 获取当前的控制体系
	 * @return
	 */
	private String getCtrlType() {
		// Resolves the control type once per page and caches it. The edit parameter wins over the
		// plain one, and the default is "DIM_ORG". For a comma list only the first type is kept
		// and an error is logged; for example, "A,B" uses "A". It is then mapped through
		// PermCommonUtil.getSuitableDimType.
		String dimType = permPageCacheUtil.get("FormShowParam_dimension");
		if (StringUtils.isNotEmpty(dimType)) {
			return dimType;
		}
		dimType = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension_edit");
		
		if (StringUtils.isEmpty(dimType)) {
			dimType = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
		}
		if (StringUtils.isEmpty(dimType)) {
			dimType = "DIM_ORG";
		} else {
			String[] dimTypes = dimType.split(",");
			if (dimTypes.length > 1) {
				logger.error("其他体系传参不合约定，没有编辑状态，且隔离维度为多个");
			}
			dimType = dimTypes[0];
			String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
			dimType = suitableDimType[0];
		}
		
		permPageCacheUtil.put("FormShowParam_dimension", dimType);
		
		return dimType;
	}
	
	
	/**
	 * 获取控制类型名称
	 * @return
	 */
	private String getCtrlTypeName() {
		// Uses the cached name, then the form parameter, then the name of the control type record
		// whose number matches curCtrlType, and caches whatever it finds.
		String ctrlTypeName = permPageCacheUtil.get("FormShowParam_CtrlType_Name");
		if (StringUtils.isNotEmpty(ctrlTypeName)) {
			return ctrlTypeName;
		}
		
		ctrlTypeName = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_CtrlType_Name");
		
		if (StringUtils.isNotEmpty(ctrlTypeName)) {
			permPageCacheUtil.put("FormShowParam_CtrlType_Name", ctrlTypeName);
			return ctrlTypeName;
		}
		
		DynamicObject curCtrlTypeObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype", "name",
		                new QFilter[] {new QFilter("number", "=", curCtrlType) });
		
		ctrlTypeName = curCtrlTypeObj.getLocaleString("name").getLocaleValue();
		permPageCacheUtil.put("FormShowParam_CtrlType_Name", ctrlTypeName);
		return ctrlTypeName;
	}
	
	
	/**
	 * Organization and consolidation model types show the organization columns; other types show
	 * the generic number and name columns.
	 */
	private void setDimVisible() {
		boolean ifNeedSetVisible = isOrgDimType || "DIM_BCM_MODEL".equals(curCtrlType) || "bcm_model".equals(curCtrlType);
		getView().setVisible(ifNeedSetVisible, new String[] {"org_number", "org_name", "org_include_sub_org" });
		getView().setVisible(!ifNeedSetVisible, new String[] {"dim_num", "dim_name" });
	}
	
	
	private void setDefualtOrg() {
		// When the list is empty it adds one row with the fixed ID below and an empty name, and
		// selects it.
		int orgSize = this.getModel().getEntryRowCount("orglist");
		if (orgSize < 1) {
			Long orgId = 100000L;
			Map<Long, String> orgInfo = new HashMap<Long, String>();
			orgInfo.put(orgId, "");
			fillDimObjList(orgInfo);
			selectDimObjListRow(0);
		}
	}
	
	/**
	 * 获取维度对应的界面的键名称
	 * @param ctrlType
	 * @return
	 */
	private String getCtrlTypeFieldKey(String ctrlType) {
		// Only the exact numbers "DIM_ORG" and "DIM_BCM_MODEL" use "org_number"; every other type
		// uses "dim_num".
		String dimObjFieldKey = null;
		if ("DIM_ORG".equals(ctrlType) || "DIM_BCM_MODEL".equals(ctrlType)) {
			dimObjFieldKey = "org_number";
		} else {
			dimObjFieldKey = "dim_num";
		}

		return dimObjFieldKey;
	}

    /**
     * Sets the has-rule filter before each lazy child load, so that expanding a node honours the
     * current "show_datarulesetup" value.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent e) {

        setDataRuleTreeUtilFilterInfo();

        this.dataRuleTreeUtil.queryTreeNodeChildren(e);
    }

    private TreeNode initialDataRuleTreeUtil(){

        // Resets the rule tree to its root.
        this.dataRuleTreeUtil.initTree(true,AllFuncPermTreeUtil.getDataRuleRootNodeName());

        return null;
    }


	/**
	 * When only entities with rules are to be shown, the "entity@app" keys are split into entity
	 * and app sets and passed to the tree utility as filters. Otherwise both filters are set to
	 * empty sets.
	 */
	private void setDataRuleTreeUtilFilterInfo(){
		boolean ifShowHasSetDataRule = (boolean) this.getModel().getValue("show_datarulesetup");
		
		Set<String> filterAppIds = new HashSet<String>(16);
		Set<String> filterEntityNums = new HashSet<String>(16);
	
		if(ifShowHasSetDataRule){
			Set<String> hasSetDataRuleEntKeys = getHasSetDataRuleEntKeys();
			for(String entKey : hasSetDataRuleEntKeys){
				if(StringUtils.isEmpty(entKey)){
					continue;
				}
				String[] entKeyArr = entKey.split("@");
				if(ArrayUtils.isEmpty(entKeyArr)){
					continue;
				}
				filterEntityNums.add(entKeyArr[0]);
				filterAppIds.add(entKeyArr[1]);
			}
		}
		
		dataRuleTreeUtil.setFilterAppIds(filterAppIds);
		dataRuleTreeUtil.setFilterEntNums(filterEntityNums);
	}
	
	/**
	 * Returns the "entity@app" keys that have rules for the user, cached per page after the first
	 * read. The first read queries the rules of the object selected at that time; the cache key
	 * does not include the object ID.
	 */
	private Set<String> getHasSetDataRuleEntKeys(){
		Set<String> hasSetDataRuleEntKeys = new HashSet<>();
		String hasSetEntKeysCache = permPageCacheUtil.get("pageCache_DataRule_hasSetEntKeys");
		if(StringUtils.isEmpty(hasSetEntKeysCache)){
			Long userId = ((DynamicObject) this.getModel().getValue("user")).getLong("id");
			if(userId != null) {
				Long curSelDimObjId = this.getCurSelDimObjId();
				PermissionServiceImpl psi = new PermissionServiceImpl();
				
				DataRulesInfo queryUserDataRulesInfo = psi.queryUserDataRules(userId, curSelDimObjId,this.curCtrlTypeEntNum);
				if(queryUserDataRulesInfo !=null){
					List<DataRulesEntryInfo> entryInfos = queryUserDataRulesInfo.getEntryInfos();
					if(entryInfos != null && !entryInfos.isEmpty()){
						for(DataRulesEntryInfo drei : entryInfos){
							if(drei == null){
								continue;
							}
							String appId = drei.getAppId();
							String entityNum = drei.getEntityNum();
							String entityKey = entityNum + "@" + appId;
							hasSetDataRuleEntKeys.add(entityKey);
						}
					}
				}
			}
			
			permPageCacheUtil.put("pageCache_DataRule_hasSetEntKeys", SerializationUtils.toJsonString(hasSetDataRuleEntKeys));
		}else{
			hasSetDataRuleEntKeys = (Set<String>)(SerializationUtils.fromJsonString(hasSetEntKeysCache,Set.class));
		}
		
		return hasSetDataRuleEntKeys;
	}

    /**
     * Empties both rule lists and the tree, then rebuilds it. With the filter on, only a root with
     * cloud nodes for entities that have rules is built, or a bare root when none have rules. With
     * the filter off, the full tree is built.
     */
    private void refreshDataRuleTreeView(String orgId, boolean showHasSet) {

        this.clearAllEntryRow("entryentity_datarule");
        this.clearAllEntryRow("entryentity_bddatarule");

        dataRuleTreeView.deleteAllNodes();

        if (showHasSet) {
            TreeNode rootNode = allFuncPermTreeUtil.createRootNode(AllFuncPermTreeUtil.getDataRuleRootNodeName());

            setDataRuleTreeUtilFilterInfo();
            Set<String> filterEntNums = dataRuleTreeUtil.getFilterEntNums();
            if(filterEntNums != null && filterEntNums.isEmpty()){
            	rootNode.setChildren(null);
            	
                dataRuleTreeView.addNode(rootNode);
                return;
            }

            dataRuleTreeUtil.addCloudNode(rootNode, null, true);
            dataRuleTreeView.expand(rootNode.getId());
        } else {
            initialDataRuleTreeUtil();
        }

    }
	
	/**
	 * In new-rule mode, reloads both rule lists for the focused entity and object. It reads the
	 * page cache first; a marker there means the rules were cleared, so the lists stay empty.
	 * Otherwise the stored rules are read and cached, as JSON or as the empty marker. The rule
	 * tabs hide while no entity node is focused, and the dirty flag is restored because loading is
	 * not an edit.
	 */
	private void refreshDataRuleList(){
		if (this.hasEnableOldDataRule) {
			return;
		}
		boolean dataChanged = this.getModel().getDataChanged();
		
		this.clearAllEntryRow("entryentity_datarule");
		this.clearAllEntryRow("entryentity_bddatarule");
		
		String[] entityInfo = this.getFocusEntityInfo("tree_datarule");
		Long curSelDimObjId = this.getCurSelDimObjId();
		if((entityInfo == null)|| (entityInfo.length ==0) || (entityInfo[1] == null)){
			this.getView().setVisible(Boolean.FALSE, new String[] { "tabpage_bddatarule", "tabpage_datarule" });
			return ;
		}
		this.getView().setVisible(Boolean.TRUE, new String[] { "tabpage_bddatarule", "tabpage_datarule" });
		
		String appId = entityInfo[0];
		String entityNum = entityInfo[1];
		String entityKey = entityNum+"@"+appId;
		
		StringBuilder hasLoadedFlag = new StringBuilder();
		DataRuleInfo dataRuleInfoFromCache = this.getDataRuleInfoFromCache(entityKey, curSelDimObjId,hasLoadedFlag);
		
		if("flag_EmptyData".equals(hasLoadedFlag.toString()) || "flag_DeleteData".equals(hasLoadedFlag.toString())){
			return ;
		}else{
			if(dataRuleInfoFromCache == null){
				DataRuleInfo dataRuleInfoFromData = this.getDataRuleInfoFromData(entityKey, curSelDimObjId);
				if(dataRuleInfoFromData == null){
					// Caching the empty marker stops the next click on the same entity from
					// querying the service again.
					this.setDataRuleInfoToCache(entityKey, curSelDimObjId, null, true, Boolean.FALSE);
				}else{
					this.setDataRuleInfoToCache(entityKey, curSelDimObjId, dataRuleInfoFromData, false, Boolean.FALSE);
					dataRuleInfoFromCache = dataRuleInfoFromData;
				}
			}
		}
		
		this.fillDataRuleListByInfo(dataRuleInfoFromCache);

		this.getView().updateView("entryentity_datarule");
		this.getView().updateView("entryentity_bddatarule");
		
        if (!dataChanged) {
			this.setDataChanged(false);
		}
	}
	
	/**
	 * Returns the parsed rule for the entity under the object, or null. A cached marker is
	 * reported by appending it to hasLoadedFlag. When the cache is missing or holds "null", it is
	 * created as an empty map.
	 */
	private DataRuleInfo getDataRuleInfoFromCache(String entKey,Long dimObjId,StringBuilder hasLoadedFlag){
		String allDataRuleJsonStr = permPageCacheUtil.get("dataRuleCache");
		if((!StringUtils.isEmpty(allDataRuleJsonStr)) && (!"null".equals(allDataRuleJsonStr))){
			Map<String,Map<String,String>> oneDimObjDataRuleMap =(Map<String,Map<String,String>>) SerializationUtils.fromJsonString(allDataRuleJsonStr,Map.class);
			if(oneDimObjDataRuleMap == null){
				return null;
			}
			Map<String, String> entDataRuleMap = oneDimObjDataRuleMap.get(String.valueOf(dimObjId));
			if(entDataRuleMap == null){
				return null;
			}
			String entDataRuleJsonStr = entDataRuleMap.get(entKey);
			if(StringUtils.isEmpty(entDataRuleJsonStr)){
				return null;
			}
			
			// Entities cached as empty or deleted report their marker through hasLoadedFlag
			if("flag_EmptyData".equals(entDataRuleJsonStr) || "flag_DeleteData".equals(entDataRuleJsonStr)){
				hasLoadedFlag.append(entDataRuleJsonStr);
				return null;
			}else{
				try{
					return DataRuleInfoSerializeUtil.fromJsonStr(entDataRuleJsonStr);
				}catch(Exception e){
					// Unparseable JSON is logged and treated as having no cached rule.
					logger.error("发现数据规则的方案内容存在问题：",e);
					return null;
				}
			}
		}else{
			Map<String,String> allDataRuleMap = new HashMap<String, String>();
			String allDataRuleMapJsonStr = SerializationUtils.toJsonString(allDataRuleMap);
			
			permPageCacheUtil.put("dataRuleCache", allDataRuleMapJsonStr);
		}
		return null;
	}

	/**
	 * Asks the permission service for all of the user's rule assignments. It takes the first
	 * assignment with the same dimension type number that covers the object, and returns that
	 * assignment's rule for the entity, or null.
	 */
	private DataRuleInfo getDataRuleInfoFromData(String entityKey,Long curSelDimObjId) {
		Long userId = ((DynamicObject) this.getModel().getValue("user")).getLong("id");
		
		String entityNum = entityKey.substring(0, entityKey.indexOf('@'));
		String appId = entityKey.substring(entityKey.indexOf('@') + 1);

		PermissionServiceImpl psi = new PermissionServiceImpl();
		AssignDataRulesInfo assignDataRules = psi.queryUserDataRules(userId);
		
		if(assignDataRules == null){
			return null;
		}
		
		List<DataRulesDimAssignInfo> assignInfoList = assignDataRules.getAssignInfoList();
		if((assignInfoList == null)|| (assignInfoList.isEmpty())){
			return null;
		}
		
		
        for (DataRulesDimAssignInfo drdai : assignInfoList) {
        	if(drdai == null){
        		continue;
        	}
        	drdai.getDataRulesInfo();
        	
        	String tempDimTypeNum = drdai.getDimTypeNum();
        	Map<Long, Boolean> dimObjInfo = drdai.getDimObjInfo();
        	if(!(curCtrlType.equals(tempDimTypeNum) && dimObjInfo.get(curSelDimObjId) != null)){
        		continue;
        	}
        	
        	DataRulesInfo tempDri = drdai.getDataRulesInfo();
        	if(tempDri == null){
        		continue;
        	}
        	List<DataRulesEntryInfo> entryInfos = tempDri.getEntryInfos();
    		if(entryInfos == null || entryInfos.isEmpty()){
    			continue;
    		}
    		for(DataRulesEntryInfo drei : entryInfos){
    			if(drei == null){
    				continue;
    			}
    			
    			if(entityNum.equals(drei.getEntityNum()) && appId.equals(drei.getAppId())){
    				return drei.getDataRule();
    			}
    		}
        }
        return null;
        
	}
	
	/**
	 * Rewrites "dataRuleCache", creating an empty map when none exists.
	 */
	private void setAllDataRuleInfoToCacheFromDB(){
		String allDataRuleJsonStr = permPageCacheUtil.get("dataRuleCache");
		Map<String,String> dataRuleMap = null;
		if(StringUtils.isEmpty(allDataRuleJsonStr)){
			dataRuleMap = new HashMap<String, String>();
		}else{
			dataRuleMap = (Map<String,String>) SerializationUtils.fromJsonString(allDataRuleJsonStr,Map.class);
		}
		
		Long userId = ((DynamicObject) this.getModel().getValue("user")).getLong("id");
		
		permPageCacheUtil.put("dataRuleCache", SerializationUtils.toJsonString(dataRuleMap));
	}
	
	/**
	 * Stores one entity's state under the object, in this priority: delete marker, empty marker,
	 * then rule JSON. A rule with neither permission item nor basedata entries is stored as the
	 * delete marker. The has-rule key set is updated to match, so the "show only set" filter
	 * follows the edits.
	 */
	private void setDataRuleInfoToCache(String entityKey, Long curSelDimObjId, DataRuleInfo dataRuleInfo,
			boolean emptyDataFlag, Boolean deleteDataFlag) {
		String allDataRuleJsonStr = permPageCacheUtil.get("dataRuleCache");
		Set<String> hasSetDataRuleEntKeys = getHasSetDataRuleEntKeys();
		Map<String, Map<String, String>> allDataRuleMap = null;
		if (StringUtils.isEmpty(allDataRuleJsonStr)) {
			allDataRuleMap = new HashMap<>();
		} else {
			allDataRuleMap = (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(allDataRuleJsonStr,
					Map.class);
		}
		String jsonStr = "";
		if (deleteDataFlag != null && deleteDataFlag) {
			allDataRuleMap.computeIfAbsent(String.valueOf(curSelDimObjId), k -> new HashMap<String, String>())
					.put(entityKey, "flag_DeleteData");
			hasSetDataRuleEntKeys.remove(entityKey);
		} else if (emptyDataFlag) {
			allDataRuleMap.computeIfAbsent(String.valueOf(curSelDimObjId), k -> new HashMap<String, String>())
					.put(entityKey, "flag_EmptyData");
			hasSetDataRuleEntKeys.remove(entityKey);
		} else {
			jsonStr = DataRuleInfoSerializeUtil.toJsonStr(dataRuleInfo);
			if (CollectionUtils.isEmpty(dataRuleInfo.getBdPropsDataRule())
					&& CollectionUtils.isEmpty(dataRuleInfo.getPermItemsDataRule())) {
				hasSetDataRuleEntKeys.remove(entityKey);
				jsonStr = "flag_DeleteData";
			} else {
				hasSetDataRuleEntKeys.add(entityKey);
			}
			String strDimObjIdIntoCache = "";
			strDimObjIdIntoCache = String.valueOf(curSelDimObjId);
			allDataRuleMap.computeIfAbsent(strDimObjIdIntoCache, k -> new HashMap<String, String>())
					.put(entityKey, jsonStr);
		}
		permPageCacheUtil.put("dataRuleCache", SerializationUtils.toJsonString(allDataRuleMap));
		setHasSetEntKeysInfoToCache(hasSetDataRuleEntKeys);
	}
	
	/**
	 * Writes the has-rule keys back under the same cache key getHasSetDataRuleEntKeys reads.
	 */
	private void setHasSetEntKeysInfoToCache( Set<String> hasSetDataRuleEntKeys){
		permPageCacheUtil.put("pageCache_DataRule_hasSetEntKeys", SerializationUtils.toJsonString(hasSetDataRuleEntKeys));
	}
	
	/**
	 * Creates permission item rows and basedata field rows from a rule in init mode, so no change
	 * events fire. Field names come from the entity's fields or, for keys like "sub.field", from
	 * the joined entity "sub" of a query entity.
	 */
	private void fillDataRuleListByInfo(DataRuleInfo entDataRuleInfo){
		if(entDataRuleInfo == null){
			return ;
		}
		
		this.getModel().beginInit();
		
		List<PermItemsDataRule> permItemsDataRule = entDataRuleInfo.getPermItemsDataRule();
		if(!CollectionUtils.isEmpty(permItemsDataRule)){
			for(PermItemsDataRule pidr : permItemsDataRule){
				String permItemId = pidr.getPermItemId();
				if(StringUtils.isEmpty(permItemId)){
					continue;
				}
				
				DataRuleInfo dri = pidr.getDataRule();
				if(dri == null){
					continue;
				}
				// Rule references without an ID are skipped, because the row stores only the ID.
				Long dataRuleId = dri.getId();
				if(dataRuleId == null){
					continue;
				}
				
				int newIndex = this.getModel().createNewEntryRow("entryentity_datarule");
				this.getModel().setValue("permitem", permItemId, newIndex);
				this.getModel().setValue("datarule", dataRuleId, newIndex);
			}
		}
		
		List<BdPropsDataRule> bdPropsDataRule = entDataRuleInfo.getBdPropsDataRule();
		if(!CollectionUtils.isEmpty(bdPropsDataRule)){
			String entityNum = entDataRuleInfo.getEntityNum();
			MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
			
			Map<String, IDataEntityProperty> allFields = met.getAllFields();
			Map<String,Map<String,IDataEntityProperty>> subEntFieldsInfo = new HashMap<>();
			if(met instanceof QueryEntityType){
				QueryEntityType qet = (QueryEntityType)met;
				List<MainEntityType> subEntTypeList = qet.getAllJoinEntityType();
				for(MainEntityType subMet : subEntTypeList){
					String subEntNum = subMet.getName();
					Map<String, IDataEntityProperty> allSubEntFields = subMet.getAllFields();
					subEntFieldsInfo.put(subEntNum, allSubEntFields);
				}
			}
			
			for(BdPropsDataRule bpdr:bdPropsDataRule){
				String propEntNum = bpdr.getPropEntNum();
				if(StringUtils.isEmpty(propEntNum)){
					continue;
				}
				
				String propKey = bpdr.getPropKey();
				if(StringUtils.isEmpty(propKey)){
					continue;
				}
				
				DataRuleInfo dri = bpdr.getDataRule();
				if(dri == null){
					continue;
				}
				Long dataRuleId = dri.getId();
				
				int newIndex = this.getModel().createNewEntryRow("entryentity_bddatarule");
				this.getModel().setValue("bdpropkey", propKey, newIndex);
				
				String bdPropName = "";
				IDataEntityProperty idep = allFields.get(propKey);
				if(idep != null){
					bdPropName = idep.getDisplayName().getLocaleValue();
				}else{
					// A key not found directly is split on "."; for example, "a.b" looks up field
					// "b" in joined entity "a".
					String[] propKeys = propKey.split("\\.");
					if(propKeys == null || (propKeys.length < 2)){
						continue;
					}
					Map<String, IDataEntityProperty> subEntFieldInfo = subEntFieldsInfo.get(propKeys[0]);
					if(subEntFieldInfo == null){
						continue;
					}
					IDataEntityProperty subFieldIdep = subEntFieldInfo.get(propKeys[1]);
					if(subFieldIdep == null){
						continue;
					}
					bdPropName = subFieldIdep.getDisplayName().getLocaleValue();
				}
				this.getModel().setValue("bdpropname", bdPropName, newIndex);
				this.getModel().setValue("bdentity", propEntNum, newIndex);
				this.getModel().setValue("bddatarule", dataRuleId, newIndex);
			}
		}
		
		this.getModel().endInit();
	}
	
	/**
	 * Rebuilds the cached rule of the focused entity and object from the visible rows of one
	 * entry. The other entry's part is kept from the cache. A new rule shell numbered
	 * "userId_dimObjId_entityKey_stamp" is created when none is cached. Rows missing a field are
	 * skipped. The result is stored as a rule, or as the delete marker when both parts end up
	 * empty.
	 */
	private void setDataRulePageCacheByView(String entryEntityKey){
		String[] entityInfo = this.getFocusEntityInfo("tree_datarule");
		if((entityInfo == null)|| (entityInfo.length ==0)){
			return ;
		}
		String appId = entityInfo[0];
		String entityNum = entityInfo[1];
		String entityKey = entityNum + "@" + appId;
		
		Long curSelDimObjId = this.getCurSelDimObjId();
		StringBuilder hasLoadedFlag = new StringBuilder();
		DataRuleInfo dataRuleInfoFromCache = this.getDataRuleInfoFromCache(entityKey, curSelDimObjId, hasLoadedFlag);
		
		Long userId = ((DynamicObject) this.getModel().getValue("user")).getLong("id");
		
		if(dataRuleInfoFromCache == null){
			dataRuleInfoFromCache = new DataRuleInfo();
			
			dataRuleInfoFromCache.setAppId(appId);
			dataRuleInfoFromCache.setDetail(false);
			dataRuleInfoFromCache.setEnable(Boolean.TRUE);
			dataRuleInfoFromCache.setEntityNum(entityNum);
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmSS");
	        String dateStr = sdf.format(new Date());
	        
	        String dataRuleNum = String.join("_",String.valueOf(userId),String.valueOf(curSelDimObjId),entityKey,dateStr);
	        dataRuleInfoFromCache.setNumber(dataRuleNum);
	        
	        LocaleString lsName = new LocaleString();
	        lsName.put(Lang.get().name(), dataRuleNum);
	        
	        dataRuleInfoFromCache.setName(lsName);
		}

		List<PermItemsDataRule> pidrListFromCache = dataRuleInfoFromCache.getPermItemsDataRule();
		int pidrListFromCacheCount = pidrListFromCache.size();
		
		List<BdPropsDataRule> bpdrListFromCache = dataRuleInfoFromCache.getBdPropsDataRule();
		int bpdrListFromCacheCount = bpdrListFromCache.size();
		
		boolean ifSetDetailDataRule = false;
		if(entryEntityKey.equals("entryentity_datarule")){
			int permItemDataRuleCount = this.getModel().getEntryRowCount("entryentity_datarule");
			if(permItemDataRuleCount == 0){
				// An empty entry clears the cached part only when the cache had rows, so that an
				// untouched empty list does not count as a change.
				if(pidrListFromCacheCount != 0 ){
					pidrListFromCache.clear();
					ifSetDetailDataRule = true;
				}
			}else{
				// The cached part is replaced, not merged, so deleted rows disappear from the
				// rule.
				pidrListFromCache.clear();
				for(int i =0;i<permItemDataRuleCount;i++){
					DynamicObject permItemDObj = (DynamicObject) this.getModel().getValue("permitem", i);
					if(permItemDObj == null){
						continue;
					}
					DynamicObject dataRuleDObj = (DynamicObject) this.getModel().getValue("datarule", i);
					if(dataRuleDObj == null){
						continue;
					}
					
					PermItemsDataRule pidr = new PermItemsDataRule();
					// Only the IDs are kept; the rule is sent as an ID reference to the permission
					// service.
					pidr.setPermItemId((String) permItemDObj.getPkValue());
					DataRuleInfo dri = new DataRuleInfo();
					dri.setId((Long) dataRuleDObj.getPkValue());
					pidr.setDataRule(dri);
					
					pidrListFromCache.add(pidr);
					ifSetDetailDataRule = true;
				}
			}
		}else if(entryEntityKey.equals("entryentity_bddatarule")){
			int bdpdrCount = this.getModel().getEntryRowCount("entryentity_bddatarule");
			if(bdpdrCount == 0){
				if(bpdrListFromCacheCount != 0){
					bpdrListFromCache.clear();
					ifSetDetailDataRule = true;
				}
			}else{
				bpdrListFromCache.clear();
				for(int i =0;i<bdpdrCount;i++){
					DynamicObject bdEntDObj = (DynamicObject) this.getModel().getValue("bdentity", i);
					if(bdEntDObj == null){
						continue;
					}
					String bdPropKey = (String) this.getModel().getValue("bdpropkey", i);
					if(StringUtils.isEmpty(bdPropKey)){
						continue;
					}
					DynamicObject dataRuleDObj = (DynamicObject) this.getModel().getValue("bddatarule", i);
					if(dataRuleDObj == null){
						continue;
					}
					
					BdPropsDataRule bpdr = new BdPropsDataRule();
					bpdr.setPropKey(bdPropKey);
					bpdr.setPropEntNum((String) bdEntDObj.getPkValue());
					
					DataRuleInfo dri = new DataRuleInfo();
					dri.setId((Long) dataRuleDObj.getPkValue());
					bpdr.setDataRule(dri);
					
					bpdrListFromCache.add(bpdr);
					ifSetDetailDataRule = true;
				}
			}
		}
		
		// Any rebuilt part stores the whole rule; setDataRuleInfoToCache turns a rule with both
		// parts empty into the delete marker.
		if(ifSetDetailDataRule){
			
			this.setDataRuleInfoToCache(entityKey, curSelDimObjId, dataRuleInfoFromCache,false, null);
			
		}else if(CollectionUtils.isEmpty(pidrListFromCache) && CollectionUtils.isEmpty(bpdrListFromCache)){
			
			// Reached when nothing was rebuilt and both parts are empty, which stores the delete
			// marker for the entity.
			this.setDataRuleInfoToCache(entityKey, curSelDimObjId, null,true, Boolean.TRUE);
		}
	}

}
