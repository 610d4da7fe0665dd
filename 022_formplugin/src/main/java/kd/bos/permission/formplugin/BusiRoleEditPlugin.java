/*
 * Drives the edit form for a business role: it resolves the control type from the page cache or
 * the form's custom parameters, fills the dimension-object and common-role entries, and keeps two
 * pairs of function-permission trees, one pair for granted and one for forbidden permissions. Each
 * pair is built lazily the first time its tab is selected, and a page-cache flag records that, so
 * a save rewrites the bizroleperm or bizroledisperm entries only when that flag is set and
 * otherwise leaves the stored rows alone. On save, beforeDoOperation validates and takes snapshots
 * of the related organisations and common roles; afterDoOperation saves the role in a transaction,
 * clears permission caches, writes a permission log and, when change notices are enabled, compares
 * those snapshots to revoke cached form rights of the assigned users. A child-page counter in the
 * parent view's page cache goes up when the assign-user tab opens and down when this form closes.
 */
package kd.bos.permission.formplugin;

import java.util.ArrayList;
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
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.DataPermissionCache;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.FieldPermissionCache;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.formplugin.util.UserFuncPermTreeUtil;
import kd.bos.permission.log.enums.EnumPermBusiType;
import kd.bos.permission.log.helper.ConstantsHelper;
import kd.bos.permission.log.helper.PermBusiRoleLogHelper;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.model.LogCommonRole;
import kd.bos.permission.log.model.LogDimRange;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public class BusiRoleEditPlugin extends AbstractBillPlugIn{

    /**
     * Control keys of the four tree views: the two catalogue trees list every function permission
     * (grant tab and forbid tab), and the other two hold the permissions picked for this role on
     * each tab.
     */
    public static final String ALLFUNCPERM_TREE = "allfuncpermtree";
    public static final String ALLFUNCPERMTREEFORDIS = "allfuncpermtreeforbiden";
    public static final String ROLEFUNCPERMTREEFORADD = "userfuncpermtree";
    public static final String ROLDFUNCPERMTREEFORDIS = "userfuncpermtreeforbiden";

    public static final String MAINTOOLBAR = "tbmain";
    public static final String SAVE = "baritem_save";
    public static final String ASSIGNUSER = "baritem_assignuser";

    /**
     * Tab keys; the two PGKEY values are page-cache keys whose presence means that tab's trees
     * were already loaded in this page.
     */
    public static final String TAB = "tabcontrol";
    public static final String TAB_COMMONROLE = "tabpage_commonrole";
    public static final String TAB_PERMIMPL = "tabpage_permimpl";
    public static final String PGKEY_PERMIMPL_FIRST = "PGKEY_tabpage_permimpl_first";
    public static final String TAB_PERMDISABLE = "tabpage_permdisable";
    public static final String PGKEY_PERMDISABLE_FIRST = "PGKEY_tabpage_permdisable_first";

    /**
     * Table names passed to loadBizRolePermFromDB to choose between the role's granted and
     * forbidden permission rows.
     */
    public static final String T_PERM_BIZROLEPERM = "T_PERM_BizRolePerm";
    public static final String T_PERM_BIZROLEDISPERM = "T_PERM_BizRoleDisPerm";

    /**
     * Name of the client callback that sendActionReFresh queues after a load in edit or view
     * status; clientCallBack matches it to finish loading.
     */
    private static final String AFTERLOAD = "afterLoad";

    public static final String TOOLBAR_ROLE = "toolbar_role";
    public static final String ADDROLE = "add_role";
    public static final String DELROLE = "del_role";

    public static final String TOOLBAR_ORG = "toolbar_org";
    public static final String ADDORG = "add_org";
    public static final String DELORG = "del_org";

    public static final String ADDFUNCPERM = "addfuncperm";
    public static final String DELFUNCPERM = "delfuncperm";

    public static final String ADDFUNCPERMFORBID = "addfuncpermforbid";
    public static final String DELFUNCPERMFORBID = "delfuncpermforbid";

    public static final String ROLEF7 = "rolef7";
    public static final String ORGF7 = "orgf7";

    /**
     * Model field toggled by recordDataChangeFlag, so that adding or removing tree nodes, which
     * touches no other model field, still changes a model value.
     */
    public static final String ISDATACHANGE = "datachangeflag";

    public static final String DIM_ID = "org_id";

    /**
     * Advanced panel around the org entry; changeOrgTableTitle sets its caption to the control
     * type's display name.
     */
    private static final String ADVPNL_ORG = "advconap4";
    private static final String PROP_ROLE_VISIBLE = "role_visible";
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";
    private static final String SUFFIX_VISIBLE = "_visible";
    private static final String PROP_ISENABLE_VISIBLE = "isenable_visible";
    /**
     * Page-cache key holding the parent view's page id; together with the role id it forms the
     * page id of the assign-user tab.
     */
    private static final String PARENT_VIEW_PAGEID = "parentViewPageId";
    /**
     * Counter kept in the parent view's page cache: raised when an assign-user tab is opened here
     * and lowered in beforeClosed, in both cases only when the key already exists.
     */
    private static final String CHILD_PAGE_COUNT = "bizrole_childPageCount";

    /**
     * Tree controls looked up again in initialVariable on every request; the four util objects
     * below wrap them and own the node operations.
     */
    private TreeView allFuncPermTree;
    private TreeView roleFuncPermTree;
    private TreeView allFuncPermTreeForbid;
    private TreeView roldFuncPermTreeForbid;
    private AllFuncPermTreeUtil allFuncPermTreeUtil = null;
    private UserFuncPermTreeUtil funcPermTreeUtil = null;
    private AllFuncPermTreeUtil disAllFuncPermTreeUtil = null;
    private UserFuncPermTreeUtil disFuncPermTreeUtil = null;

    public static final String BIZROLEASSIGNUSER = "perm_bizroleassignuser";

    private static Log logger = LogFactory.getLog(BusiRoleEditPlugin.class);

    /**
     * Close-callback id of the dimension list opened from the org toolbar; closedCallBack turns
     * the rows it returns into org_entry rows.
     */
    public static final String ACTION_DIMOBJ_HELP = "closeCallBack_dimObj_Help";
    public static final String PROP_DIMOBJ_NAME = "dim_name";
    public static final String PROP_DIM_ENTITYNUM="dimentitynum";
    public static final String PROP_DIM_NUM_ID = "dim_num_id";
    public static final String BIZOBJID = "perm_busirole";


    /**
     * Control-type values resolved in initialVariable; isOrgCtrlType is true only for the DIM_ORG
     * number and decides the dimension field key, the visibility of the include-subordinates
     * column and the charge-org flag on the dimension list.
     */
    private String curCtrlType = null;
    private String curCtrlTypeEntNum = null;

    private String ctrlTypeName = null;
    private String dimFieldKey = null;
    private boolean isOrgCtrlType = true;

    /**
     * 权限日志用到的参数
     */
    private EnumPermBusiType enumBusiType = null;
    /**
     * Together with enumBusiType, filled by beforeDoOperation for the save operation and read
     * afterwards by ready2PermLog and saveBizRole to build the log entry and the before/after
     * comparison.
     */
    private String busiFrom = "";
    private String preData = "";
    private List<LogDimRange> preOrgList = null;
    private List<LogCommonRole> preCommonRoleList = null;

    /**
     * Order matters here: initialVariable must run first because addListener calls into the util
     * objects it creates and setDimTypeEdit reads curCtrlTypeEntNum.
     */
    @Override
    public void initialize() {
        super.initialize();
        initialVariable();
        addListener();
        setDimTypeEdit();
        // Hides the title panel when the opener passed fromSwitchBizRole as true.
        if (Boolean.TRUE == this.getView().getFormShowParameter().getCustomParam("fromSwitchBizRole")) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"titleapanel"});
        }
    }



    /**
     * Both role pickers exclude roles already in role_entry, and both dimension pickers exclude
     * objects already in org_entry, so the same entry row cannot be picked twice through them.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        MulBasedataEdit roleHelp = (MulBasedataEdit) this.getView().getControl("rolef7");
        roleHelp.addBeforeF7SelectListener(evt -> BusiRoleEditPlugin.this.beforRoleF7Select(evt));
        BasedataEdit commonRoleF7 = (BasedataEdit) this.getView().getControl("role_visible");
        commonRoleF7.addBeforeF7SelectListener(evt -> BusiRoleEditPlugin.this.beforRoleF7Select(evt));
        MulBasedataEdit orgHelp = (MulBasedataEdit) this.getView().getControl("orgf7");
        orgHelp.addBeforeF7SelectListener(c -> {
            beforeOrgF7Select(c);
        });
        BasedataEdit dimNumHelp = (BasedataEdit) this.getView().getControl("dim_num");
        dimNumHelp.addBeforeF7SelectListener(c -> {
            beforeOrgF7Select(c);
        });

        // An empty search clears the catalogue tree and rebuilds it in full; any other text
        // filters it through the util's text search.
        Search allFuncPermSearch = (Search) this.getControl("allfuncsearchap");
        allFuncPermSearch.addEnterListener(k ->{
            String text= k.getText();
            if(StringUtils.isEmpty(text)){
                allFuncPermTree.deleteAllNodes();
                allFuncPermTreeUtil.initTree(true);
            }else{
                allFuncPermTreeUtil.searchAllFuncPermTreeByText(text,new ArrayList<>(1));
            }
        });
        Search disAllFuncPermSearch = (Search) this.getControl("disallfuncsearchap");
        disAllFuncPermSearch.addEnterListener(k ->{
            String text= k.getText();
            if(StringUtils.isEmpty(text)){
                allFuncPermTreeForbid.deleteAllNodes();
                disAllFuncPermTreeUtil.initTree(true);
            }else{
                disAllFuncPermTreeUtil.searchAllFuncPermTreeByText(text,new ArrayList<>(1));
            }
        });

        // For the role's own tree an empty search clears it and reloads the stored rows of this
        // role from the granted-permission table; otherwise the search runs on the role tree view.
        Search userFuncPermSearch = (Search) this.getControl("userfuncsearchap");
        userFuncPermSearch.addEnterListener(k ->{
            String text= k.getText();
            if(StringUtils.isEmpty(text)){
                roleFuncPermTree.deleteAllNodes();
                String bizRoleId = this.getModel().getDataEntity().getPkValue().toString();
                funcPermTreeUtil.loadBizRolePermFromDB(bizRoleId,T_PERM_BIZROLEPERM);
            }else{
                funcPermTreeUtil.searchPermTreeWithTreeView(text,roleFuncPermTree);
            }
        });
        // Same as the granted-tree search above, but against the forbidden tree and the
        // forbidden-permission table.
        Search disFuncPermSearch = (Search) this.getControl("disuserfuncsearchap");
        disFuncPermSearch.addEnterListener(k ->{
            String text= k.getText();
            if(StringUtils.isEmpty(text)){
                roldFuncPermTreeForbid.deleteAllNodes();
                String bizRoleId = this.getModel().getDataEntity().getPkValue().toString();
                disFuncPermTreeUtil.loadBizRolePermFromDB(bizRoleId,T_PERM_BIZROLEDISPERM);
            }else{
                disFuncPermTreeUtil.searchPermTreeWithTreeView(text,roldFuncPermTreeForbid);
            }
        });
    }

    /**
     * Collects dim_num_id of every org_entry row into an id not-in filter; with rows 101 and 102
     * the picker gets id not in [101, 102], and with no rows the list is empty.
     */
    private void beforeOrgF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        List<Long> orgIdList = new ArrayList<>(10);
        EntryGrid eg = (EntryGrid) this.getView().getControl("org_entry");
        EntryData ed = eg.getEntryData();
        DynamicObject[] orgs = ed.getDataEntitys();
        for(DynamicObject org:orgs){
            orgIdList.add(org.getLong(PROP_DIM_NUM_ID));
        }
        beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id","not in",orgIdList));
    }

    /**
     * Adds an id not-in filter for roles already in role_entry, copies this form's custom
     * parameters to the picker, then narrows it by a cached serialized QFilter or, failing that,
     * by a cached JSON list of role ids; the first source found wins.
     */
    private void beforRoleF7Select(BeforeF7SelectEvent evt) {
        List<Object> roleIdList = new ArrayList<>(10);
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("role_entry");
        EntryData entryData = entryGrid.getEntryData();
        DynamicObject[] roles = entryData.getDataEntitys();
        for(DynamicObject role:roles){
            roleIdList.add(role.get("role_visible_id"));
        }
        // Passing the custom parameters on lets the role list see the same opener parameters as
        // this form.
        evt.getFormShowParameter().setCustomParams(this.getView().getFormShowParameter().getCustomParams());
        evt.getCustomQFilters().add(new QFilter("id","not in",roleIdList));

        List<QFilter> filterList=new ArrayList<>();

        String roleQFilterCache = this.getPageCache().get("CustomQFilter_RoleIds");
        if(StringUtils.isNotEmpty(roleQFilterCache)) {
            // A serialized filter in the cache takes precedence and returns before the id-list key
            // is read.
            QFilter roleQFilter = QFilter.fromSerializedString(roleQFilterCache);
            filterList.add(roleQFilter);
            ((ListShowParameter) evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(filterList, null));
            return;
        }

        String customRoleIds = this.getPageCache().get("CustomFilter_RoleIds");
        if(StringUtils.isNotEmpty(customRoleIds)) {
            // The id list is JSON; an empty list adds nothing, leaving only the not-in filter on
            // existing roles.
            List<String> strRoleIdList = SerializationUtils.fromJsonString(customRoleIds, List.class);
            if (!CollectionUtils.isEmpty(strRoleIdList)) {
                filterList.add(new QFilter("id", "in", strRoleIdList));
                ((ListShowParameter) evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(filterList, null));
                return;
            }
        }
    }

    /**
     * Looks up the display name in three places in turn: page cache, custom parameter, then the
     * perm_ctrltype row whose bizobjectid equals curCtrlTypeEntNum; whatever is found is cached
     * for later requests.
     */
    private String getCtrlTypeName() {
        String ctrlTypeName = this.getPageCache().get("FormShowParam_CtrlType_Name");
        if(StringUtils.isNotEmpty(ctrlTypeName)){
            return ctrlTypeName;
        }
        ctrlTypeName = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_CtrlType_Name");
        if(StringUtils.isNotEmpty(ctrlTypeName)){
            this.getPageCache().put("FormShowParam_CtrlType_Name",ctrlTypeName);
            return ctrlTypeName;
        }
        DynamicObject curCtryTypeObj = BusinessDataServiceHelper
                .loadSingleFromCache("perm_ctrltype",
                        "name",new QFilter[]{new QFilter("bizobjectid","=",curCtrlTypeEntNum)});
        ctrlTypeName = curCtryTypeObj.getLocaleString("name").getLocaleValue();
        this.getPageCache().put("FormShowParam_CtrlType_Name",ctrlTypeName);
        return ctrlTypeName;
    }

    /**
     * Wires every control of the form; it runs in initialize, after the util objects exist,
     * because the first four calls go through them.
     */
    private void addListener(){
        allFuncPermTreeUtil.initListener();
        funcPermTreeUtil.initListener();
        disAllFuncPermTreeUtil.initListener();
        disFuncPermTreeUtil.initListener();
        // Registers the plugin itself for item clicks on the org toolbar, in addition to the
        // anonymous listener added further down.
        this.addItemClickListeners(new String[] {"toolbar_org"});
        Toolbar mainToolBar = (Toolbar)this.getControl(MAINTOOLBAR);
        mainToolBar.addItemClickListener(new ItemClickListener() {
            @Override
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                if(ASSIGNUSER.equals(itemKey)){
                    showAssignUserForm();
                }
            }
        });

        // Clearing rolef7 inside the init bracket before clicking the picker means the next
        // selection starts empty, so propertyChanged receives only the newly chosen roles.
        Tab tab = (Tab)this.getControl(TAB);
        tab.addItemClickListener(new ItemClickListener() {
            @Override
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                String operationKey = evt.getOperationKey();
                if(TAB_COMMONROLE.equals(itemKey) && ADDROLE.equals(operationKey)){
                    BusiRoleEditPlugin.this.getModel().beginInit();
                    BusiRoleEditPlugin.this.getModel().setValue(ROLEF7,null);
                    BusiRoleEditPlugin.this.getModel().endInit();
                    ((MulBasedataEdit)BusiRoleEditPlugin.this.getView().getControl(ROLEF7)).click();
                }
            }
        });
        // Lazy loading per tab: the first selection builds the catalogue tree and loads the role's
        // stored rows, then sets the PGKEY flag to no, which both stops later reloads and tells
        // setBizRolePerm or setBizRoleDisPerm that the tree holds the current data.
        tab.addTabSelectListener(new TabSelectListener() {
            @Override
            public void tabSelected(TabSelectEvent tabSelectEvent) {
                String tabKey = tabSelectEvent.getTabKey();
                String bizRoleId = BusiRoleEditPlugin.this.getModel().getDataEntity().getPkValue().toString();
                if(TAB_PERMIMPL.equals(tabKey)){
                    String tab_permimpl_first = BusiRoleEditPlugin.this.getPageCache().get(PGKEY_PERMIMPL_FIRST);
                    if(StringUtils.isEmpty(tab_permimpl_first)) {
                        BusiRoleEditPlugin.this.allFuncPermTreeUtil.initTree(true);
                        BusiRoleEditPlugin.this.funcPermTreeUtil.loadBizRolePermFromDB(bizRoleId,T_PERM_BIZROLEPERM);
                        BusiRoleEditPlugin.this.getPageCache().put(PGKEY_PERMIMPL_FIRST,"no");
                    }
                } else if(TAB_PERMDISABLE.equals(tabKey)){
                    String tab_permdisable_first = BusiRoleEditPlugin.this.getPageCache().get(PGKEY_PERMDISABLE_FIRST);
                    if(StringUtils.isEmpty(tab_permdisable_first)){
                        BusiRoleEditPlugin.this.disAllFuncPermTreeUtil.initTree(true);
                        BusiRoleEditPlugin.this.disFuncPermTreeUtil.loadBizRolePermFromDB(bizRoleId,T_PERM_BIZROLEDISPERM);
                        BusiRoleEditPlugin.this.getPageCache().put(PGKEY_PERMDISABLE_FIRST,"no");
                    }
                }
            }
        });
        Toolbar orgToolbar = (Toolbar)this.getControl(TOOLBAR_ORG);
        orgToolbar.addItemClickListener(new ItemClickListener() {
            @Override
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                if(ADDORG.equals(itemKey)){
                    // Opens a multi-select list of the control-type entity with a close callback
                    // that closedCallBack handles.
                    ListShowParameter lsp = ShowFormHelper.createShowListForm(
                            curCtrlTypeEntNum, true, 0);
                    lsp.setCloseCallBack(new CloseCallBack(BusiRoleEditPlugin.this, ACTION_DIMOBJ_HELP));
                    List<QFilter> rangeFilterList = BusiRoleEditPlugin.this.getCtrlTypeFilter();
                    if(rangeFilterList != null && rangeFilterList.size() >0){
                        lsp.setListFilterParameter(new ListFilterParameter(rangeFilterList, null));
                    }
                    EntryGrid eg = (EntryGrid) BusiRoleEditPlugin.this.getView().getControl("org_entry");
                    EntryData ed = eg.getEntryData();
                    DynamicObject[] dims = ed.getDataEntitys();
                    List<Object> dimIdList = new ArrayList<>(8);
                    for (DynamicObject dim : dims) {
                        dimIdList.add(dim.get(PROP_DIM_NUM_ID));
                    }
                    // Appends the exclusion of dimension objects already in org_entry to whatever
                    // filters the list parameter already holds, then sets the list back.
                    List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
                    qFilters.add(new QFilter("id","not in",dimIdList));
                    lsp.setListFilterParameter(new ListFilterParameter(qFilters,null));
                    // For the organisation control type the list is also told to add its
                    // charge-org filter.
                    if(isOrgCtrlType){
                        lsp.setCustomParam("isAddChargeOrgFilter", Boolean.TRUE);
                    }
                    // Uses the control type's display name as the list caption.
                    lsp.setCaption(ctrlTypeName);
                    BusiRoleEditPlugin.this.getView().showForm(lsp);
                }
            }
        });
        // Adding needs a selected node in the catalogue tree; removing, below, needs checked nodes
        // in the role tree, and each shows the same tip when nothing is chosen.
        Button addFuncPerm = (Button)this.getControl(ADDFUNCPERM);
        addFuncPerm.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                List<Map<String, Object>> selectedNodes = allFuncPermTree.getTreeState()
                        .getSelectedNodes();

                if (selectedNodes.isEmpty()) {
                    BusiRoleEditPlugin.this.getView().showTipNotification(ResManager
                            .loadKDString("请先选中节点。", "BusiRoleEditPlugin_0", SYSTEM_TYPE, new Object[0]));
                    return;
                }
                // The flag is toggled before the tree change so the model registers a change even
                // though the tree itself is not a model field.
                recordDataChangeFlag();
                funcPermTreeUtil.addFuncPermNode(null);
            }
        });
        Button delFuncPerm = (Button)this.getControl(DELFUNCPERM);
        delFuncPerm.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                List<Map<String, Object>> checkedNodes = roleFuncPermTree.getTreeState()
                        .getCheckedNodes();

                if (checkedNodes.isEmpty()) {
                    BusiRoleEditPlugin.this.getView().showTipNotification(ResManager
                            .loadKDString("请先选中节点。", "BusiRoleEditPlugin_0", SYSTEM_TYPE, new Object[0]));
                    return;
                }
                recordDataChangeFlag();
                funcPermTreeUtil.removeFuncPermNode(checkedNodes);
            }
        });
        // Forbidden-permission counterparts of the two buttons above, working on the forbid pair
        // of trees.
        Button addFuncPermForbid = (Button)this.getControl(ADDFUNCPERMFORBID);
        addFuncPermForbid.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                List<Map<String, Object>> selectedNodes = allFuncPermTreeForbid.getTreeState()
                        .getSelectedNodes();
                if (selectedNodes.isEmpty()) {
                    BusiRoleEditPlugin.this.getView().showTipNotification(ResManager
                            .loadKDString("请先选中节点。", "BusiRoleEditPlugin_0", SYSTEM_TYPE, new Object[0]));
                    return;
                }
                recordDataChangeFlag();
                disFuncPermTreeUtil.addFuncPermNode(null);
            }
        });
        Button delFuncPermForbid = (Button)this.getControl(DELFUNCPERMFORBID);
        delFuncPermForbid.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                List<Map<String,Object>> checkedNodes = roldFuncPermTreeForbid.getTreeState().getCheckedNodes();
                if (checkedNodes.isEmpty()) {
                    BusiRoleEditPlugin.this.getView().showTipNotification(ResManager
                            .loadKDString("请先选中节点。", "BusiRoleEditPlugin_0", SYSTEM_TYPE, new Object[0]));
                    return;
                }
                recordDataChangeFlag();
                disFuncPermTreeUtil.removeFuncPermNode(checkedNodes);
            }
        });

        // Single and double clicks on the isenable cell of a common-role row both warn when that
        // role's own enable flag is off; the cell value is not changed here.
        EntryGrid commonRole = (EntryGrid) this.getControl("role_entry");
        commonRole.addCellClickListener(new CellClickListener() {
            @Override
            public void cellDoubleClick(CellClickEvent e) {
                String fieldKey = e.getFieldKey();
                if ("isenable".equals(fieldKey)) {
                    int row =e.getRow();
                    DynamicObject role = (DynamicObject)getModel().getValue("role", row);
                    boolean isEnable = role.getBoolean("enable");
                    if (!isEnable) {
                        getView().showTipNotification(ResManager.loadKDString("该通用角色已禁用。","BusiRoleEditPlugin_1", SYSTEM_TYPE, new Object[0]));
                    }
                }
            }

            @Override
            public void cellClick(CellClickEvent e) {
                String fieldKey = e.getFieldKey();
                if ("isenable".equals(fieldKey)) {
                    int row = e.getRow();
                    DynamicObject role = (DynamicObject)getModel().getValue("role", row);
                    boolean isEnable = role.getBoolean("enable");
                    if (!isEnable) { // 禁用
                        getView().showTipNotification(ResManager.loadKDString("该通用角色已禁用。","BusiRoleEditPlugin_1", SYSTEM_TYPE, new Object[0]));
                    }
                }
            }
        });

        // A second before-F7 handler on orgf7, next to the one from registerListener: it sets the
        // caption and replaces the list filter with the range filter, while the not-in filter
        // travels in the custom QFilters.
        MulBasedataEdit orgF7 = (MulBasedataEdit) this.getView().getControl("orgf7");
        orgF7.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent e) {
                e.getFormShowParameter().setCaption(ctrlTypeName);
                List<QFilter> rangeFilterList = BusiRoleEditPlugin.this.getCtrlTypeFilter();
                if(!CollectionUtils.isEmpty(rangeFilterList)){
                    ((ListShowParameter)e.getFormShowParameter()).setListFilterParameter(
                            new ListFilterParameter(rangeFilterList,null));
                }
            }
        });
    }

    /**
     * For save, a failed validate cancels the operation; the pre-save snapshots are then taken for
     * the log and for the change-notice comparison.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOp = (FormOperate) args.getSource();
        String operateKey = formOp.getOperateKey();
        if(operateKey.equals("save") && !validate()) {
            args.setCancel(true);
        }

        if (operateKey.equals("save")) {
            Long bizRoleId = (Long)getModel().getDataEntity().getPkValue();
            String langStr = RequestContext.get().getLang().name();
            if (PermCommonUtil.isEnablePermLog()) {
                // A null or 0 primary key means the role has not been saved yet, so the log type
                // is add-save; any other key gives modify-save, e.g. key 0 gives
                // BUSI_ROLE_ADD_SAVE.
                enumBusiType = (null != bizRoleId && 0 != bizRoleId) ? EnumPermBusiType.BUSI_ROLE_MODIFY_SAVE : EnumPermBusiType.BUSI_ROLE_ADD_SAVE;
                busiFrom = (null != bizRoleId && 0 != bizRoleId) ? ConstantsHelper.getBusiRoleModifySaveBusifrom() : ConstantsHelper.getBusiRoleAddSaveBusifrom();
                preData = PermBusiRoleLogHelper.busiRoleEventImage(bizRoleId, langStr, false);
            }

            // 保存前的关联组织和通用角色，用于保存后比较差异
            preOrgList = PermBusiRoleLogHelper.getOrgDiffList(bizRoleId, langStr);
            preCommonRoleList = PermBusiRoleLogHelper.getCommonRoleList(bizRoleId, langStr);
        }
    }

    /**
     * After deleterole the tree visibility is recomputed from the remaining role rows; after a
     * successful save the role is persisted, logged, and the model marked as unchanged.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();

        if(operateKey.equals("deleterole")) {
            setFuncPermTreeVisiable();
            return;
        }

        if(operateKey.equals("save")){
            if(evt.getOperationResult().isSuccess()){
                // Takes the first saved primary key, as this form saves a single role.
                String bizRoleId = evt.getOperationResult().getSuccessPkIds().get(0).toString();
                saveBizRole(bizRoleId); // 保存业务角色

                String opbtn = kd.bos.permission.cache.helper.ConstantsHelper.getSave();

                ready2PermLog(operateKey, bizRoleId, opbtn);

                // Resetting the flag after the extra save work means the form no longer counts as
                // modified once the save has succeeded.
                getModel().setDataChanged(false);
            }
        }
    }

    /**
     * Builds the after-image with the flag true, against the before-image taken in
     * beforeDoOperation with the flag false, and logs both only when the permission log is
     * enabled.
     */
    private void ready2PermLog(String opKey, String bizRoleId, String opbtn) {
        if (PermCommonUtil.isEnablePermLog()) {
            String langStr = RequestContext.get().getLang().name();
            String afterData = PermBusiRoleLogHelper.busiRoleEventImage(Long.valueOf(bizRoleId), langStr, true);
            String roleNumber = getModel().getDataEntity().getString("number");
            String roleName = getModel().getDataEntity().getString("name");
            busiRoleEvent2PermLog(opKey, opbtn, bizRoleId, roleNumber, roleName, preData, afterData, busiFrom, enumBusiType);
        }
    }

    /**
     * Builds one log row of field/value pairs, wraps it in a one-element list and submits it as a
     * PERM type entry; any exception is logged and swallowed, so a logging failure never fails the
     * save.
     */
    private void busiRoleEvent2PermLog(String op, String opbtn, String opItemId, String opItemNumber, String opItemName,
                                       String preData, String afterData, String busiFrom, EnumPermBusiType enumBusiType) {

        try {
            String appId = this.getView().getFormShowParameter().getAppId();
            String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
            String formNum = this.getModel().getDataEntityType().getName();

            Map<String, Object> map = new HashMap<String, Object>();
            map.put("number", PermLogUtil.getPermLogFnumber());
            map.put("busi_from", busiFrom);
            map.put("busi_type", enumBusiType.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", BizAppServiceHelp.getAppIdByFormNum(formNum));
            map.put("form_identity", formNum);
            map.put("op", op); // 界面的操作标识
            map.put("opbtn", opbtn); // 按钮id
            map.put("interface_method", "kd.bos.permission.formplugin.BusiRoleEditPlugin.busiRoleEvent2PermLog");
            map.put("op_item_id", opItemId); // 操作项ID
            map.put("op_item_number", opItemNumber); // 操作项number
            map.put("op_item_name", opItemName); // 操作项name

            map.put("pre_data", preData); //修改前快照
            map.put("after_data", afterData);// 修改后快照

            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            list.add(map);

            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);

        } catch (Exception e) {
            logger.error("BusiRoleEditPlugin.busiRoleEvent2PermLog error, opItemNumber:{}", opItemNumber, e);
        }
    }

    /**
     * Caches the admin's charge apps as JSON only when that list is non-empty, and copies the app
     * number from the custom parameters only when the cache does not already hold it.
     */
    private void loadSomeInfoToPageCache(){
        Long adminUserId = Long.valueOf(RequestContext.get().getUserId());
        List<String> adminChargeApps = PermissionServiceHelper.getAdminChargeApps(adminUserId);
        if (adminChargeApps != null && !adminChargeApps.isEmpty()) {
            this.getPageCache()
                    .put("pageCache_adminChargeApp", SerializationUtils.toJsonString(adminChargeApps));
        }
        String filterAppNumCache = this.getPageCache().get("FormShowParam_appNum");
        if(StringUtils.isEmpty(filterAppNumCache)){
            this.getPageCache().put("FormShowParam_appNum",
                    (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_appNum"));
        }
    }

    /**
     * For edit and view the heavier loading is pushed into a client callback, so the organisations
     * and trees are filled on the next round trip, in clientCallBack.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        this.loadSomeInfoToPageCache();

        // 单组织,隐藏组织相关字段
        boolean isSingleOrg = PermFormCommonUtil.isSingleOrg(curCtrlType);
        // With a single organisation the org entry and its add and delete buttons are disabled and
        // hidden.
        if(isSingleOrg){
            this.getView().setEnable(Boolean.FALSE, new String[] {"org_entry", ADDORG, DELORG});
            this.getView().setVisible(Boolean.FALSE, new String[] { ADVPNL_ORG, ADDORG, DELORG});
        }

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if(OperationStatus.EDIT.equals(status) | OperationStatus.VIEW.equals(status)){
            this.sendActionReFresh(AFTERLOAD);
        }
        setParentViewIdToCache();
        //trigger propertyChanged时，datachanged被设置为true，这里重置一下
        this.getModel().setDataChanged(false);
        changeOrgTableTitle();
    }

    /**
     * New-record setup: import skips all view work; in ADDNEW status the user type defaults to 1,
     * and for a single organisation one org row is created with the root org.
     */
    public void afterCreateNewData(EventObject e) {

        // 导入时不做界面初始化
        if (((IBillModel) getView().getModel()).isFromImport()) {
            return;
        }

        this.loadSomeInfoToPageCache();

        // 单组织,隐藏组织相关字段
        boolean isSingleOrg = PermFormCommonUtil.isSingleOrg(curCtrlType);
        if(isSingleOrg){
            this.getView().setEnable(Boolean.FALSE, new String[] {"org_entry", ADDORG, DELORG});
            this.getView().setVisible(Boolean.FALSE, new String[] { ADVPNL_ORG, ADDORG, DELORG});
        }

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if(OperationStatus.ADDNEW.equals(status)){
            this.getModel().setValue("usertype", "1");
            this.getView().updateView("usertype");
            if(isSingleOrg){
                // Example: under DIM_ORG, dimFieldKey is org_visible, so the new row gets the
                // control-type entity number, the root org id in org_visible and
                // include-subordinates false.
                int rowIndex = this.getModel().createNewEntryRow("org_entry");
                Long orgId = OrgUnitServiceHelper.getRootOrgId();
                this.getModel().setValue(PROP_DIM_ENTITYNUM, this.curCtrlTypeEntNum, rowIndex);
                this.getModel().setValue(this.dimFieldKey, orgId,rowIndex);
                this.getModel().setValue("isincludesuborg_visible", Boolean.FALSE,rowIndex);
            }
        }
        // The role trees get their root nodes here directly, since a new record has no stored
        // permissions to load.
        iniBizRoleFuncPermTree();
        setFuncPermTreeVisiable();

        setParentViewIdToCache();
        changeOrgTableTitle();
    }

    /**
     * Sets the code and name column headers, and captions the org panel with the control type
     * entity's display name, replaced by the localized word for organisation when the entity is
     * bos_org.
     */
    private void changeOrgTableTitle() {
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("org_entry");
        entryGrid.setColumnProperty("dim_num", "header", new LocaleString(ResManager.loadKDString("编码","BusiRoleEditPlugin_2", SYSTEM_TYPE, new Object[0])));
        entryGrid.setColumnProperty(PROP_DIMOBJ_NAME, "header", new LocaleString(ResManager.loadKDString("名称","BusiRoleEditPlugin_3", SYSTEM_TYPE, new Object[0])));
        String curCtrlTypeName = EntityMetadataCache.getDataEntityType(curCtrlTypeEntNum).getDisplayName().getLocaleValue();
        Map<String, Object> captionInfo = new HashMap<>(1);
        if ("bos_org".equals(curCtrlTypeEntNum)) {
            curCtrlTypeName = ResManager.loadKDString("组织","BusiRoleEditPlugin_4", SYSTEM_TYPE, new Object[0]);
        }
        captionInfo.put("text", new LocaleString(curCtrlTypeName));
        this.getView().updateControlMetadata(ADVPNL_ORG, captionInfo);
    }

    /**
     * Queues an asynchronous addClientCallBack action with zero delay; the client answers with the
     * given name, which clientCallBack checks.
     */
    private void sendActionReFresh(String afterCreateNewOrLoad) {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String,Object> param = new HashMap<>();
        param.put("name", afterCreateNewOrLoad);
        param.put("duration", 0);
        param.put("async", Boolean.TRUE);
        proxy.addAction("addClientCallBack", param);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        String eName = e.getName();
        if(StringUtils.isEmpty(eName)){
            return;
        }
        // Fills dimension names, adds the tree root nodes and sets tree visibility once the loaded
        // data is on the client.
        if(AFTERLOAD.equals(eName)){
            String bizRoleId = this.getModel().getDataEntity().getPkValue().toString();
            this.loadBizRoleOrg(bizRoleId); // 初始化关联组织
            iniBizRoleFuncPermTree();
            setFuncPermTreeVisiable();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // 设置"包含下级"属性是否可见
        setDimVisible();
        super.afterBindData(e);
    }

    /**
     * 展示分配用户
     */
    private void showAssignUserForm(){

        // An unsaved role, with a null or 0 key, cannot have users assigned, so an error is shown
        // and nothing opens.
        Object bizroleId = this.getModel().getDataEntity().getPkValue();
        boolean isNEW = null == bizroleId || 0L == (Long) bizroleId;
        if(isNEW){
            this.getView().showErrorNotification(ResManager.loadKDString("必须先保存当前编辑的“业务角色”，才能进行“分配用户”。"
                    ,"BusiRoleEditPlugin_5", SYSTEM_TYPE, new Object[0]));
            return;
        }
        Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
        param.put("id", bizroleId);

        FormShowParameter fsp = new FormShowParameter();
        IFormView fv = null;

        String parentViewPageId = this.getPageCache().get(PARENT_VIEW_PAGEID);
        // Example: role 123 under parent page P gives page id 123-assignUser-P, the same id
        // beforeClosed builds to find the tab.
        String newPageId =  bizroleId + "-assignUser-" + parentViewPageId;
        fsp.setPageId(newPageId);
        fv = this.getView().getView(newPageId);
        // When that page already exists it is brought forward through the main tab of the parent
        // view, or of the grandparent when the parent has no such tab, instead of opening a second
        // copy.
        if(fv != null){
            //下面尝试找到主表单,否则找不到tab控件,不能跳转到已打开的表单
            Tab tab = (Tab)this.getView().getParentView().getControl("_submaintab_");
            if(tab != null){
                tab.activeTab(newPageId);
                this.getView().sendFormAction(this.getView().getParentView());
            }else{
                logger.info("parentView的tab控件为null,再取上一层的View的Tab");
                tab = (Tab)this.getView().getParentView().getParentView().getControl("_submaintab_");
                if(tab != null){
                    tab.activeTab(newPageId);
                    this.getView().sendFormAction(this.getView().getParentView().getParentView());
                }
            }

            return;
        }
        fsp.setFormId(BIZROLEASSIGNUSER);
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setCustomParams(param);
        fsp.setStatus(this.getView().getFormShowParameter().getStatus());

        // 直接设置缓存子页面数量
        String childPageCount = this.getView().getParentView().getPageCache().get(CHILD_PAGE_COUNT);
        // The counter is only raised when the parent already keeps one; a missing key stays
        // missing.
        if(childPageCount != null){
            int count = Integer.parseInt(childPageCount) + 1;
            this.getView().getParentView().getPageCache().put(CHILD_PAGE_COUNT, String.valueOf(count));
        }

        this.getView().showForm(fsp);
    }

    /**
     * The resolution order is fixed: the control type number first, then its entity number
     * (queried by that number), then the name (queried by the entity number), then isOrgCtrlType
     * and the dimension field key that depends on it.
     */
    private void initialVariable(){
        String filterAppNumCache = this.getPageCache().get("FormShowParam_appNum");
        if(StringUtils.isEmpty(filterAppNumCache)){
            this.getPageCache().put("FormShowParam_appNum",
                    (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_appNum"));
        }
        allFuncPermTree = (TreeView)this.getControl(ALLFUNCPERM_TREE);
        roleFuncPermTree = (TreeView)this.getControl(ROLEFUNCPERMTREEFORADD);
        allFuncPermTreeForbid = (TreeView)this.getControl(ALLFUNCPERMTREEFORDIS);
        roldFuncPermTreeForbid = (TreeView)this.getControl(ROLDFUNCPERMTREEFORDIS);
        this.curCtrlType = getCtrlType();
        this.curCtrlTypeEntNum = getCtrlTypeEntityNum();
        this.ctrlTypeName = getCtrlTypeName();
        this.isOrgCtrlType = "DIM_ORG".equals(curCtrlType);
        this.dimFieldKey = getDimFieldKey(curCtrlTypeEntNum);
        this.initUserTypeMulCombo(); // 初始化“适用用户类型”下拉框数据
        allFuncPermTreeUtil = new AllFuncPermTreeUtil(allFuncPermTree,null,curCtrlType);
        disAllFuncPermTreeUtil = new AllFuncPermTreeUtil(allFuncPermTreeForbid,null,curCtrlType);
        // The granted util links the catalogue tree to the role tree and carries the control type;
        // the forbidden util links the forbid pair and is built with a trailing false.
        funcPermTreeUtil = new UserFuncPermTreeUtil(allFuncPermTree,
                new TreeView[]{roleFuncPermTree},new ArrayList<>(1), null, curCtrlType,null);
        disFuncPermTreeUtil = new UserFuncPermTreeUtil(allFuncPermTreeForbid,
                new TreeView[]{roldFuncPermTreeForbid},new ArrayList<>(1),null,null,null, false);

    }

    /**
     * Loads enabled user types, preset ones first and then by number, into the usertype combo with
     * each id as both item id and value; the page-cache flag stops this from running again, and an
     * empty query returns without setting it.
     */
    private void initUserTypeMulCombo(){
        String initUserTypeMulCombo = this.getPageCache().get("initUserTypeMulCombo");
        if(StringUtils.isEmpty(initUserTypeMulCombo)){
            //加载用户类型:启用
            QFilter enableFilter = new QFilter("enable", "=", true);
            QFilter[] filters = new QFilter[]{enableFilter};
            DynamicObjectCollection typeList = QueryServiceHelper.query("bos_usertype",
                    "id,name", filters, "ispreset desc,number");
            if(typeList == null || typeList.size() == 0){
                return;
            }
            ComboEdit userTypeField = (ComboEdit) this.getControl("usertype");
            List<ComboItem> propertyItems = new ArrayList<>(typeList.size());
            for(DynamicObject obj : typeList){
                ComboItem comboItem = new ComboItem();
                comboItem.setId(obj.getString("id"));
                comboItem.setValue(obj.getString("id"));
                comboItem.setCaption(new LocaleString(obj.getString("name")));
                propertyItems.add(comboItem);
            }
            userTypeField.setComboItems(propertyItems);
            this.getPageCache().put("initUserTypeMulCombo","done");
        }
    }

    /**
     * Adds a fresh root node to both role trees, from which their permission nodes hang.
     */
    private void iniBizRoleFuncPermTree(){
        TreeNode rootNode = UserFuncPermTreeUtil.createRootNode();
        roleFuncPermTree.addNode(rootNode);

        TreeNode forBidRootNode = UserFuncPermTreeUtil.createRootNode();
        roldFuncPermTreeForbid.addNode(forBidRootNode);
    }

    /**
     * Copies each row's dim_num into dim_name, pushes the rows to the entry cache and view, then
     * resets the changed flag so this display-only copy does not mark the form modified.
     */
    private void loadBizRoleOrg(String bizRoleId) {
        DynamicObjectCollection orgEntry = this.getModel().getEntryEntity("org_entry");
        for(DynamicObject orgRowObj : orgEntry){
            orgRowObj.set(PROP_DIMOBJ_NAME, orgRowObj.get("dim_num"));
        }
        this.getModel().updateEntryCache(orgEntry);
        this.getView().updateView("org_entry");
        this.getModel().setDataChanged(false);
    }

    /**
     * Checks in order, stopping at the first failure with its own message: user type set, between
     * 1 and 5 non-empty types, at least one common role and at least one organisation.
     */
    private boolean validate(){

        Object value = this.getModel().getValue("usertype");
        if(value == null){
            this.getView().showErrorNotification(ResManager.loadKDString("“适用用户类型”字段请至少选中一种。"
                    ,"BusiRoleEditPlugin_6", SYSTEM_TYPE, new Object[0]));
            return false;
        }
        // Usertype is a comma-separated id string; empty pieces are skipped, so ,1,2, splits into
        // an empty piece plus 1 and 2 and counts as 2, while six ids fail at the sixth.
        String[] types = value.toString().split(",");
        if (types != null) {
            int count = 0;
            for (String type : types) {
                if (StringUtils.isEmpty(type)) {
                    continue;
                }
                ++count;
                if (count > 5) {
                    this.getView().showErrorNotification(ResManager.loadKDString("“适用用户类型”长度过长，建议勾选不超过5项。"
                            ,"BusiRoleEditPlugin_7", SYSTEM_TYPE, new Object[0]));
                    return false;
                }
            }
            if (count <= 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("“适用用户类型”请至少选中一种。"
                        ,"BusiRoleEditPlugin_8", SYSTEM_TYPE, new Object[0]));
                return false;
            }
        }

        int roleCount = this.getModel().getEntryRowCount("role_entry");
        if(roleCount == 0){
            this.getView().showErrorNotification(ResManager.loadKDString("请配置“通用角色”。"
                    ,"BusiRoleEditPlugin_9", SYSTEM_TYPE, new Object[0]));
            return false;
        }
        int orgCount = this.getModel().getEntryRowCount("org_entry");
        if(orgCount == 0){
            this.getView().showErrorNotification(ResManager.loadKDString("请配置“组织”。"
                    ,"BusiRoleEditPlugin_10", SYSTEM_TYPE, new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Saves the role inside one required transaction; any exception marks it for rollback, shows
     * an error, logs the failure and returns false, and only a successful save reaches the
     * change-notice work after the block.
     */
    private boolean saveBizRole(String bizRoleId) {
        List<Long> assignedUserIdList = new ArrayList<>(10);
        try(TXHandle txHandle = TX.required()){
            try{
                DynamicObject bizRole = null;
                List<Object[]> assignedUserList = new ArrayList<>();
                // A role without id gets creation defaults, status C and enabled; an existing one
                // is reloaded with its assigned users and gets modifier fields.
                if(StringUtils.isEmpty(bizRoleId)){
                    bizRole = BusinessDataServiceHelper.newDynamicObject("perm_busirole");
                    bizRole.set("status", "C");
                    bizRole.set("enable", "1"); //业务角色新增，默认是启用状态
                    bizRole.set("creator", RequestContext.get().getUserId());
                    bizRole.set("createtime", TimeServiceHelper.now());
                }else{
                    bizRole = BusinessDataServiceHelper.loadSingle(bizRoleId, "perm_busirole");
                    assignedUserList = getAssignedUserList(Long.parseLong(bizRoleId));
                    bizRole.set("modifier", RequestContext.get().getUserId());
                    bizRole.set("modifytime", TimeServiceHelper.now());
                }
                // Header fields come from the form model, while the permission entries come from
                // the trees, and only for tabs that were loaded.
                bizRole.set("number", getModel().getValue("number"));
                bizRole.set("name", getModel().getValue("name"));
                bizRole.set("usertype", getModel().getValue("usertype"));
                bizRole.set("description", getModel().getValue("description"));
                setBizRolePerm(bizRole);
                setBizRoleDisPerm(bizRole);
                SaveServiceHelper.save(bizRole.getDataEntityType(), new Object[] { bizRole });
                // When users are assigned, their ids are collected and license groups are added
                // for the apps and entities the role covers, when any are found.
                if (assignedUserList != null && !assignedUserList.isEmpty()) {
                    for (Object[] user : assignedUserList)
                        assignedUserIdList.add((Long) user[0]);
                    Map<String, List<String>> appEntityMap = PermCommonUtil.getAppEntityByBizRole((Long) (Long)bizRole.getPkValue());
                    if (appEntityMap != null && appEntityMap.size() > 0)
                        LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(assignedUserIdList, appEntityMap);
                }
                //清除相关的缓存
                clearRelatedCache();
                PermFormCommonUtil.addLog(ResManager.loadKDString("业务角色保存","BusiRoleEditPlugin_11", SYSTEM_TYPE, new Object[0]),
                    "业务角色:"+bizRole.getString("name") + "(id = "
                            + bizRole.getString("id") + ", number = "
                            + bizRole.getString("number") + ")相关权限配置保存成功", "perm_busirole");
            }catch(Exception e){
                txHandle.markRollback();
                logger.error(e.getMessage(),e);
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败。"
                        ,"BusiRoleEditPlugin_12", SYSTEM_TYPE, new Object[0]));
                PermFormCommonUtil.addLog(ResManager.loadKDString("保存","BusiRoleEditPlugin_13", SYSTEM_TYPE, new Object[0]),
                    ResManager.loadKDString("业务角色保存失败","BusiRoleEditPlugin_14", SYSTEM_TYPE, new Object[0]), "perm_busirole");
                return false;
            }
        }

        // With change notices on, assigned users lose their cached login orgs and form rights;
        // data rights are then revoked only for app entities whose data rules could be touched by
        // the organisation or common-role changes.
        if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
            try {
                if (CollectionUtils.isEmpty(assignedUserIdList)) {
                    return true;
                }

                UserHasPermOrgCache.clearUserLoginOrgs(assignedUserIdList);

                // 取消已分配用户的表单显示权限
                FormConfigFactory.cancelShowFormRights(assignedUserIdList);

                String langStr = RequestContext.get().getLang().name();
                Long bizRoleIdL = Long.parseLong(bizRoleId);

                // 比较保存前后的关联组织和通用角色差异
                List<LogDimRange> afterOrgList = PermBusiRoleLogHelper.getOrgDiffList(bizRoleIdL, langStr);
                List<LogCommonRole> afterCommonRoleList = PermBusiRoleLogHelper.getCommonRoleList(bizRoleIdL, langStr);
                List<LogDimRange> diffOrg = LogDimRange.logCompare(preOrgList, afterOrgList);
                List<LogCommonRole> diffCommonRole = LogCommonRole.logCompare(preCommonRoleList, afterCommonRoleList);

                // No change in either organisations or common roles ends here, after the form
                // rights were already cancelled above.
                if (CollectionUtils.isEmpty(diffOrg) && CollectionUtils.isEmpty(diffCommonRole)) {
                    return true;
                }

                    //先将appEntity合并成一个set集合
                    Set<String> newDRAppEntityAllSet = new HashSet<>(16);
                    // diffCommonRole 为空，表示只有组织变化，取全部通用角色
                    if (!CollectionUtils.isEmpty(diffCommonRole)) {
                        // Only common-role rows marked as updated, or whose enable value is
                        // anything but 0, contribute their data-rule app entities.
                        for (LogCommonRole logCommonRole : diffCommonRole) {
                            // 差异行是"修改"，或者是启用的，才加入该集合
                            if (EnumsDataChangeType.UPDATE.equals(logCommonRole.getDataChangeType()) || !"0".equals(logCommonRole.getEnable())) {
                                LogNewDataRuleWrapper newDataRule = PermRoleLogHelper.getNewDataRule(logCommonRole.getRoleId(), langStr);
                                Set<String> newDRAppEntitySet = newDataRule.getNewDRAppEntitySet();
                                newDRAppEntityAllSet.addAll(newDRAppEntitySet);
                            }
                        }
                    } else {
                        // With only the organisations changed, every enabled role in the
                        // after-save list contributes.
                        for (LogCommonRole logCommonRole : afterCommonRoleList) {
                            // 启用的才加入该集合
                            if (!"0".equals(logCommonRole.getEnable())) {
                                LogNewDataRuleWrapper newDataRule = PermRoleLogHelper.getNewDataRule(logCommonRole.getRoleId(), langStr);
                                Set<String> newDRAppEntitySet = newDataRule.getNewDRAppEntitySet();
                                newDRAppEntityAllSet.addAll(newDRAppEntitySet);
                            }
                        }
                    }

                    if (!CollectionUtils.isEmpty(newDRAppEntityAllSet)) {
                        List<Map<String, String>> newDRAppEntityList = newDRAppEntityAllSet.stream()
                                .map(x -> {
                                    // Each entry is split at the first vertical bar into a
                                    // one-entry map; for example A|B|C gives key A with value B|C.
                                    String[] split = x.split("\\|", 2);
                                    Map<String, String> map1 = new HashMap(2);
                                    map1.put(split[0], split[1]);
                                    return map1;
                                }).collect(Collectors.toList());
                        FormConfigFactory.cancelShowFormDataRights(assignedUserIdList, newDRAppEntityList);
                    }


            } catch (Exception e2) {
                logger.error("[cancelShowFormRights]", e2);
            }
        }

        return true;
    }

    /**
     * Returns null for a null id or when no user rows exist; otherwise one {userId, starttime,
     * endtime} array per row whose user is set, of which saveBizRole uses only the id.
     */
    private List<Object[]> getAssignedUserList(Long bizRoleId){
        if(bizRoleId == null){
            return null;
        }
        List<Object[]> userIdList = new ArrayList<>();
        DynamicObject[] userBizRoles = BusinessDataServiceHelper.load("perm_userbizrole", "user,starttime,endtime",
                new QFilter[]{new QFilter("bizrole", "=", bizRoleId)});
        if(userBizRoles == null || userBizRoles.length == 0){
            return null;
        }
        for (int i = 0; i < userBizRoles.length; i++) {
            DynamicObject  user = userBizRoles[i].getDynamicObject("user");
            if(user != null){
                Date startTime = userBizRoles[i].getDate("starttime");
                Date endTime = userBizRoles[i].getDate("endtime");
                userIdList.add(new Object[]{user.getLong("id"),startTime,endTime});
            }
        }
        return userIdList;
    }

    /**
     * Skips when the forbid tab was never opened, keeping the stored rows; otherwise it clears the
     * entry and rebuilds one row per tree item from permItemId, entityNumber and appId, so an
     * emptied tree saves no rows.
     */
    private void setBizRoleDisPerm(DynamicObject bizRole) {
        String pgkey_permdisable_first = this.getPageCache().get(PGKEY_PERMDISABLE_FIRST);
        if(StringUtils.isEmpty(pgkey_permdisable_first)){
            return;
        }

        DynamicObjectCollection bizRoleDisPerm = bizRole.getDynamicObjectCollection("bizroledisperm");
        bizRoleDisPerm.clear();
        List<Map<String, String>> disPermData = disFuncPermTreeUtil.getCurPermData();
        if(disPermData != null && disPermData.size() > 0) {
            DynamicObjectType entryType = bizRoleDisPerm.getDynamicObjectType();
            for (int index = 0; index < disPermData.size(); index++) {
                DynamicObject disPerm = new DynamicObject(entryType);
                disPerm.set("permitemforbid", disPermData.get(index).get("permItemId"));
                disPerm.set("entitytypeforbid", disPermData.get(index).get("entityNumber"));
                disPerm.set("bizappforbid", disPermData.get(index).get("appId"));
                bizRoleDisPerm.add(disPerm);
            }
        }

    }

    /**
     * Granted-permission counterpart of setBizRoleDisPerm, writing permitem, entitytype and bizapp
     * from the same three keys of the current tree data.
     */
    private void setBizRolePerm(DynamicObject bizRole){

        // 如果当前权限配置还没加载，则直接取原数据
        String pgkey_permimpl_first = this.getPageCache().get(PGKEY_PERMIMPL_FIRST);
        if(StringUtils.isEmpty(pgkey_permimpl_first)){
            return;
        }

        DynamicObjectCollection bizRolePerm = bizRole.getDynamicObjectCollection("bizroleperm");
        bizRolePerm.clear();
        List<Map<String, String>> permData = funcPermTreeUtil.getCurPermData();
        if(permData != null && permData.size() > 0) {
            DynamicObjectType entryType = bizRolePerm.getDynamicObjectType();
            for (int index = 0; index < permData.size(); index++) {
                DynamicObject perm = new DynamicObject(entryType);
                perm.set("permitem", permData.get(index).get("permItemId"));
                perm.set("entitytype", permData.get(index).get("entityNumber"));
                perm.set("bizapp", permData.get(index).get("appId"));
                bizRolePerm.add(perm);
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        DynamicObjectCollection doc = null;
        // Only the first change in the set is read, which covers a single-field edit.
        Object newValue = e.getChangeSet()[0].getNewValue();
        String propName = e.getProperty().getName();

        if(newValue instanceof DynamicObjectCollection){
            doc = (DynamicObjectCollection) newValue;

            // An emptied multi-select returns right here, before the dim_num and isenable checks
            // below run.
            if(doc.isEmpty()){
                return;
            }

            int docSize = doc.size();
            if (ROLEF7.equals(propName)){

                // Selected role ids come from fbasedataid_id of each multi-basedata row and become
                // new role_entry rows.
                List<String> roleIds = new ArrayList<>( docSize );
                for(int index = 0; index < docSize; index ++){
                    DynamicObject curObj = doc.get(index); // 基础资料
                    roleIds.add(curObj.get("fbasedataid_id").toString());
                }
                fillRoleList(roleIds);
            }else if(ORGF7.equals(propName)){

                // Picked dimension objects are keyed by primary key, so a repeated key keeps one
                // entry, the later name overwriting the earlier one.
                Map<Object, String> dimObjInfos = new HashMap<>(docSize);
                for (int index = 0; index < docSize; index ++){
                    DynamicObject curObj = doc.get(index); // 基础资料
                    String pkValue = curObj.get("fbasedataid_id").toString();
                    String dimObjName = curObj.getDynamicObject("fbasedataid").getString("name");
                    dimObjInfos.put(pkValue,dimObjName);
                }

                fillDimObjList(dimObjInfos);
            }
        }

        // A chosen dimension object writes its id into dim_name on the current org row; clearing
        // the field does nothing.
        if("dim_num".equals(propName)) {
            DynamicObject curObj = (DynamicObject) newValue;
            if (curObj == null) {
                    return;
            }
            int curRowIndex = this.getModel().getEntryCurrentRowIndex("org_entry");
            this.getModel().setValue(PROP_DIMOBJ_NAME, curObj.getString("id"), curRowIndex);
        }

        // Switching a role row on is undone, with an error, when its common role is itself
        // disabled; the row is taken from the grid's focus row.
        if(PROP_ISENABLE_VISIBLE.equals(propName)) {
            if (newValue.equals(Boolean.TRUE)) {
                EntryGrid eg = (EntryGrid) this.getControl("role_entry");
                int focusRow =eg.getEntryState().getFocusRow();
                DynamicObject role = (DynamicObject)getModel().getValue(PROP_ROLE_VISIBLE, focusRow);
                boolean isEnable = role.getBoolean("enable");
                if (!isEnable) { // 通用角色禁用
                    this.getModel().setValue(PROP_ISENABLE_VISIBLE, Boolean.FALSE, focusRow);
                    this.getView().updateView("role_entry");
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("启用失败，该“通用角色”已禁用。"
                                    ,"BizRoleEditPlugin_32", SYSTEM_TYPE, new Object[0]));
                }
            }
        }
    }

    /**
     * All four trees are shown only while role_entry has at least one row and are hidden
     * otherwise.
     */
    private void setFuncPermTreeVisiable(){
        if (this.getModel().getEntryRowCount("role_entry") > 0){
            this.getView().setVisible(Boolean.TRUE,
                    new String[]{ALLFUNCPERM_TREE, ROLEFUNCPERMTREEFORADD, ALLFUNCPERMTREEFORDIS,ROLDFUNCPERMTREEFORDIS});
        } else {
            this.getView().setVisible(Boolean.FALSE,
                    new String[]{ALLFUNCPERM_TREE, ROLEFUNCPERMTREEFORADD, ALLFUNCPERMTREEFORDIS,ROLDFUNCPERMTREEFORDIS});
        }
    }

    /**
     * Creates one role_entry row per id, setting only role_visible, in a single batch inside the
     * init bracket, then refreshes the grid and the tree visibility.
     */
    private void fillRoleList(List<String> selRoleIds) {
        if(selRoleIds != null && selRoleIds.size() > 0) {
            this.getModel().beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField(PROP_ROLE_VISIBLE);
            for (String selRoleId : selRoleIds) {
                vs.addRow(new Object[] {selRoleId});
            }
            ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow("role_entry", vs);
            this.getModel().endInit();
            this.getView().updateView("role_entry");
            setFuncPermTreeVisiable();
        }
    }

    /**
     * Creates one org_entry row per map entry with the control-type entity number and the key in
     * both dim_num and dim_name; e.g. {101 → X} gives the row (entity number, 101, 101).
     */
    private void fillDimObjList(Map<Object, String> dimObjInfos){
        if (CollectionUtils.isEmpty(dimObjInfos)){
            return;
        }
        this.getModel().beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField(PROP_DIM_ENTITYNUM);
        vs.addField("dim_num");
        vs.addField(PROP_DIMOBJ_NAME);
        for (Map.Entry<Object,String> entry:dimObjInfos.entrySet()) {
            vs.addRow(new Object[] {curCtrlTypeEntNum,entry.getKey(),entry.getKey()});
        }
        ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow("org_entry", vs);
        this.getModel().endInit();
        this.getView().updateView("org_entry");
    }

    /**
     * Inverts the flag on each call, so every call changes the value whatever it was before.
     */
    protected void recordDataChangeFlag(){
        Boolean ifDataChanged = (Boolean)this.getModel().getValue(ISDATACHANGE);
        this.getModel().setValue(ISDATACHANGE, !ifDataChanged);
    }

    /**
     * Clears role, permission, user, menu, dimension and rule caches, since a business-role save
     * can affect all of them.
     */
    private void clearRelatedCache() {

        CacheMrg.clearCache(CacheMrg.getType4Role());
        CacheMrg.clearCache(CacheMrg.getType4RolePerm());
        CacheMrg.clearCache(CacheMrg.getType4UserPerm());
        CacheMrg.clearCache(CacheMrg.getType4UserRole());
        CacheMrg.clearCache(CacheMrg.getType4DisFunPerm());
        CacheMrg.clearCache(CacheMrg.getType4UserApp());
        CacheMrg.clearCache(CacheMrg.getType4UserMenu());
        CacheMrg.clearCache(CacheMrg.getHasPermDimObjs());
        FieldPermissionCache.removeAllCache();
        DataPermissionCache.removeAllCache();
        DataRuleCache.removeAllCache();
        CacheMrg.clearCache(CacheMrg.getType4BizRoleFunPermService());
    }

    private void setDimVisible() {
        // 只有组织控制类型才显示"包含下级"
        this.getView().setVisible(isOrgCtrlType, new String[] {"isincludesuborg_visible"});
    }

    /**
     * Returns org_visible for the organisation control type and dim_num otherwise, based only on
     * isOrgCtrlType, which must be set before this call.
     */
    private String getDimFieldKey(String dimType) {
        String dimObjFieldKey = null;
        if(isOrgCtrlType){
            dimObjFieldKey = "org_visible";
        }else{
            dimObjFieldKey = "dim_num";
        }
        return dimObjFieldKey;
    }



    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();

        if (ACTION_DIMOBJ_HELP.equals(actionId)) {
            Object returnData = e.getReturnData();
            // Anything other than a selected-row collection, such as a closed list with no
            // selection, adds nothing.
            if(!(returnData instanceof ListSelectedRowCollection)){return;}
            Map<Object, String> dimObjInfos = new HashMap<>();
            ListSelectedRowCollection lsrc = (ListSelectedRowCollection) returnData;
            for (ListSelectedRow listSelectedRow : lsrc) {
                Object pkValue = listSelectedRow.getPrimaryKeyValue();
                String dimObjName = listSelectedRow.getName();
                dimObjInfos.put(pkValue,dimObjName);
            }
            fillDimObjList(dimObjInfos);
        }
    }

    private void setDimTypeEdit() {
        // 设置"维度类型"的数据范围
        final ItemClassTypeEdit icte = (ItemClassTypeEdit) this.getControl(PROP_DIM_ENTITYNUM);
        // The dimension type combo gets a single item, the control-type entity, and selects it;
        // the dimension property is then tied to that entity type.
        List<ComboItem> cboList = new ArrayList<>();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(this.curCtrlTypeEntNum);
        LocaleString displayName = mainEntityType.getDisplayName();
        final ComboItem cbi = new ComboItem(displayName, this.curCtrlTypeEntNum);
        cboList.add(cbi);
        icte.setComboItems(cboList);
        icte.selectedStore(cbi);
        // 设置"维度"的实体类型
        ItemClassTypeProp ictp = (ItemClassTypeProp) this.getModel().getProperty(PROP_DIM_ENTITYNUM);
        ictp.setItemType(mainEntityType);
        ItemClassEdit ice = (ItemClassEdit) this.getControl("dim_num");
        // Basedata entities show their number property in the dimension field.
        if (mainEntityType instanceof BasedataEntityType) {
            ice.setDisplayProp(((BasedataEntityType) mainEntityType).getNumberProperty());
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String bizroleId = this.getModel().getDataEntity().getPkValue().toString();
        String parentViewPageId = this.getPageCache().get(PARENT_VIEW_PAGEID);
        String assignUserPageId = bizroleId + "-assignUser-" + parentViewPageId;
        IFormView view = this.getView();
        IFormView assignUserFv = view.getView(assignUserPageId);
        // In edit status the form cannot close while its assign-user tab, found by the same page
        // id showAssignUserForm builds, is still open.
        boolean isEdit = this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT);
        if (isEdit && (assignUserFv != null)) {
            this.getView().showMessage(ResManager.loadKDString("已打开“分配用户”页签，请先关闭后再进行操作"
                    ,"BusiRoleEditPlugin_16", SYSTEM_TYPE, new Object[0]));
            e.setCancel(true);
            return;
        }

        //更新上一层页面的子页面数量缓存
        IFormView parentView = view.getParentView();
        if(null == parentView){
            return;
        }
        IPageCache pageCache = parentView.getPageCache();
        if(null == pageCache){
            return;
        }
        String childPageCount = pageCache.get(CHILD_PAGE_COUNT);
        if(StringUtils.isEmpty(childPageCount)){
            return;
        }
        int count = Integer.parseInt(childPageCount) - 1;
        pageCache.put(CHILD_PAGE_COUNT, String.valueOf(count));
    }

    /**
     * A cached value wins; otherwise the custom parameter is treated as a bizobjectid and mapped
     * to its perm_ctrltype number, kept as given when no row matches, and an absent parameter
     * defaults to DIM_ORG.
     */
    private String getCtrlType() {
        String ctrlType = this.getPageCache().get("FormShowParam_dimension");
        if(StringUtils.isNotEmpty(ctrlType)){
            return ctrlType;
        }
        ctrlType = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
        if(StringUtils.isEmpty(ctrlType)){
            ctrlType = "DIM_ORG";
        }else{
            DynamicObject curCtryTypeObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype",
                    "number", new QFilter[]{new QFilter("bizobjectid","=",ctrlType)});
            if(curCtryTypeObj != null) {
                ctrlType = curCtryTypeObj.getString("number");
            }
        }
        this.getPageCache().put("FormShowParam_dimension", ctrlType);
        return ctrlType;
    }

    /**
     * Cache first, then the custom parameter, then the bizobjectid of the perm_ctrltype row whose
     * number is curCtrlType; the result is cached.
     */
    private String getCtrlTypeEntityNum() {
        String ctrlTypeEntNum = this.getPageCache().get("FormShowParam_CtrlType_EntityNum");
        if(StringUtils.isNotEmpty(ctrlTypeEntNum)){
            return ctrlTypeEntNum;
        }
        ctrlTypeEntNum = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_CtrlType_EntityNum");
        if(StringUtils.isNotEmpty(ctrlTypeEntNum)){
            this.getPageCache().put("FormShowParam_CtrlType_EntityNum",ctrlTypeEntNum);
            return ctrlTypeEntNum;
        }
        DynamicObject curCtrlTypeObj = BusinessDataServiceHelper
                .loadSingleFromCache("perm_ctrltype",
                        "bizobjectid.id",new QFilter[]{new QFilter("number","=",this.curCtrlType)});
        ctrlTypeEntNum = curCtrlTypeObj.getString("bizobjectid.id");
        this.getPageCache().put("FormShowParam_CtrlType_EntityNum",ctrlTypeEntNum);
        return ctrlTypeEntNum;
    }

    /**
     * 获取维度类型的查询过滤条件
     * @return
     */
    private List<QFilter> getCtrlTypeFilter() {
        // Returns the range filter for dimension pickers from the first source found: a cached
        // serialized QFilter, a cached JSON id list, then the comma-separated ids in the form
        // parameters; null when none gives ids.
        String dimObjQFilterCache = this.getPageCache().get("CustomQFilter_DimObjIds");
        if(StringUtils.isNotEmpty(dimObjQFilterCache)){
            List<QFilter> filterList=new ArrayList<>();
            QFilter dimObjQFilter = QFilter.fromSerializedString(dimObjQFilterCache);
            if(dimObjQFilter != null){
                filterList.add(dimObjQFilter);
                return filterList;
            }
        }

        String customDimObjIds = this.getPageCache().get("CustomFilter_DimObjIds");
        if(StringUtils.isNotEmpty(customDimObjIds)){
            // Each JSON element is parsed to a long through its string form, so both numeric and
            // string ids become an id in filter.
            List<String> strDimObjIdList =SerializationUtils.fromJsonString(customDimObjIds, List.class);
            int strDimObjIdListSize = strDimObjIdList.size();
            List<Long> dimObjIdList=new ArrayList<>( strDimObjIdListSize);
            for(Object strDimObjId:strDimObjIdList){
                dimObjIdList.add(Long.parseLong(strDimObjId.toString()));
            }
            List<QFilter> filterList=new ArrayList<>();
            filterList.add(new QFilter("id","in", dimObjIdList));
            return filterList;
        }

        // Example: a parameter of 1,2,,3 gives ids [1, 2, 3] and a single id in filter.
        List<Long> filterDimObjIds = getDimObjIdsFromFsp();
        List<QFilter> filterList=new ArrayList<>();
        if(filterDimObjIds != null && !filterDimObjIds.isEmpty()){
            filterList.add(new QFilter("id","in", filterDimObjIds));
            return filterList;
        }

        return null;
    }

    /**
     * Saves the parent page id so showAssignUserForm and beforeClosed can rebuild the assign-user
     * page id later.
     */
    private void setParentViewIdToCache(){
        String parentViewPageId = this.getView().getParentView().getPageId();
        this.getPageCache().put(PARENT_VIEW_PAGEID, parentViewPageId);
    }

    /**
     * Splits the parameter on commas, skipping empty pieces and trimming the rest; a piece that is
     * not a number makes Long.valueOf throw NumberFormatException.
     */
    private List<Long> getDimObjIdsFromFsp(){
        List<Long> resultList = new ArrayList<>();
        String dimObjIds = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimensionObjIds");
        if(StringUtils.isNotEmpty(dimObjIds)) {
            String[] arrDimObjId = dimObjIds.split(",");
            for (String dimObjId : arrDimObjId) {
                if(StringUtils.isEmpty(dimObjId)){continue;}
                dimObjId = dimObjId.trim();
                resultList.add(Long.valueOf(dimObjId));
            }
        }

        return resultList;
    }
}
