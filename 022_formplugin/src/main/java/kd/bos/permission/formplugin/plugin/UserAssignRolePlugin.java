/*
 * Lets an administrator assign general roles to one user for each object of a control dimension
 * (organizations or another base-data type) and keep that user's disabled function permissions per
 * object. Setup runs in initialize: initialVariable resolves the control type and its entity
 * number from the page cache, then form parameters, then a perm_ctrltype lookup, and addListener
 * wires every grid, toolbar, tree and search box. afterCreateNewData sets the user and refreshForm
 * regroups the stored relations into list_org rows, each with a nested list_role sub-entry;
 * clicking an org row copies its roles into list_role_batch and loads that org's
 * disabled-permission tree. Saving validates the grid, rewrites role relations and disabled
 * permissions in transactions, then drops the permission caches. State needed across events lives
 * in the page cache under string keys, such as the set of loaded org ids and per-org node maps.
 */
package kd.bos.permission.formplugin.plugin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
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
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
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
import kd.bos.permission.cache.OperationRuleObjCache;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.formplugin.util.PermPageCacheUtil;
import kd.bos.permission.formplugin.util.UserFuncPermTreeUtil;
import kd.bos.permission.log.helper.PermDirectLogHelper;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.model.LogDimRole;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.log.model.LogOldDataRule;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

public class UserAssignRolePlugin extends AbstractFormPlugin{

    public static final ThreadPool pool = ThreadPools.newCachedThreadPool("Permission_UserAssignRolePlugin_Pool", 8, 240);

	/**
	 * Role field matched with LIKE patterns in the role picker filter; a role can hold several
	 * comma-separated types in it.
	 */
	private static final String PROP_ROLETYPE = "roletype";


	/**
	 * Resource project passed to each ResManager lookup in this class.
	 */
	private static final String SYSTEM_TYPE = "bos-permission-formplugin";
    private static Log logger = LogFactory.getLog(UserAssignRolePlugin.class);
    
    private TreeView allFuncPermTreeView = null;
    private TreeView disablePermTreeView = null;
    /**
     * Builds and searches the full function-permission tree shown in tree_allperm; created in
     * initialVariable and needed by addListener.
     */
    private AllFuncPermTreeUtil allFuncPermTreeUtil = null;
    /**
     * Tracks disabled permissions for the selected org or orgs; null when no org row was selected
     * at initialize, and replaced whenever one org is loaded or a batch add runs, so each use
     * checks for null.
     */
    private UserFuncPermTreeUtil disFuncPermTreeUtil = null;

    //pageCache keys
    private static final String PGCACHE_HASINIT_ALLFUNCTREE = "PGCache_hasInitialAllFuncPermTree";
    /**
     * Page-cache key for a JSON set of org ids, stored as strings, whose disabled permissions were
     * loaded or edited on this page; saveDisablePerm deletes an org's stored rows for an empty
     * tree only when the org is in this set.
     */
    public static final String PGCACHE_HASLOAD_ORGIDS = "pageCache_HasLoadOrgIds";

    /**
     * Entity used to build the role relation objects written by saveUserRoleRel.
     */
    public static final String BIZOBJID = "perm_userrole";

    public static final String PGCACHE_NODEMAP = "nodeMap";
    public static final String PGCACHE_PARENTMAP = "parentMap";

    public static final String DELIMITER = "$";
    /**
     * Per-org page-cache keys are the prefix plus the org id, for example nodeMap$100 and
     * parentMap$100 for org 100; beforeDoOperation removes both when that org row is deleted.
     */
    public static final String PGCACHE_NODEMAP_PREFIX = PGCACHE_NODEMAP + DELIMITER;
    public static final String PGCACHE_PARENTMAP_PREFIX = PGCACHE_PARENTMAP + DELIMITER;
    
    /**
     * These four are recomputed by initialVariable on each initialize from cached values, so later
     * handlers can read them without another lookup.
     */
    private String curCtrlType = "";
    private String curCtrlTypeEntityNum = "";
    private String curCtrlTypeName = null;
    /**
     * True only when the control entity is bos_org; it switches visible columns, adds the enabled
     * filter and decides whether include-sub flags are saved.
     */
    private boolean isOrgDimType = true;
    
    /**
     * Wraps the page cache; it must be created first in initialVariable because every other setup
     * step reads or writes it.
     */
    protected PermPageCacheUtil permPageCacheUtil = null;

    /**
     * Optional form id that replaces the list form opened by the org add button.
     */
    private static final String PGCACHE_ORG_F7STYLE = "cache_org_f7style";
    private static final String TABPAGE_DISABLE = "tabpage_disable";
    
    /**
     * Relation field that refers to the dimension object; ITEMCLASS_ID reads its id and
     * ITEMCLASSTYPEFIELD holds the dimension entity number.
     */
    private static final String ITEMCLASS = "itemclass";

    private static final String ITEMCLASS_ID = "itemclass_id";
    
    private static final String ITEMCLASSTYPEFIELD = "itemclasstypefield";
    
    /**
     * Dimension roles of the user captured right before save; clearDomainCache compares it with
     * the state after save to find which roles changed.
     */
    private List<LogDimRole> preDimRole = null;

	/**
	 * initialVariable has to run before addListener, since the listeners use allFuncPermTreeUtil
	 * and permPageCacheUtil that it creates.
	 */
	@Override
	public void initialize() {
		super.initialize();
		initialVariable();
		addListener();
        // Without validity-period support the batch start and end columns are hidden, and the save
        // and copy paths skip those fields too.
        if (!PermCommonUtil.isEnableValidateTime()){
            getView().setVisible(Boolean.FALSE,"starttime_batch","endtime_batch");
        }
	}
	
	/**
	 * Marks the first org row as selected in the grid after binding, when any rows exist.
	 */
	@Override
	public void afterBindData(EventObject e) {
        super.afterBindData(e);

        EntryGrid orgList = this.getControl("list_org");
        int orgCount = this.getModel().getEntryRowCount("list_org");
        if(orgCount > 0){
            orgList.selectRows(0);
        }
	}

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        // After org rows are deleted the batch role grid is emptied and a click on row 0 is fired,
        // so the trees and batch grid show a remaining org instead of the deleted one.
        if (opKey.equals("deleteentry_org")){
            //如果删除了机构，那么仅仅清空通用角色分录
            this.getModel().deleteEntryData("list_role_batch");
            EntryGrid eg = this.getControl("list_org");
            eg.entryRowClick(0);
            //判断删除前的分录数量和删除后的分录数量是否一致，如果不一致，则设置缓存标识，说明用户删除过记录
            String rowCountBeforeDel = this.permPageCacheUtil.get("pgCache_orgRowCount_beforeDel");
            if (StringUtils.isNotEmpty(rowCountBeforeDel)) {
                int listCount = this.getModel().getEntryRowCount("list_org");
                if (listCount != Integer.parseInt(rowCountBeforeDel)){
                    this.permPageCacheUtil.put("pgCache_custom_datachanged", "true");
                }
                this.permPageCacheUtil.remove("pgCache_orgRowCount_beforeDel");
            }
        }
    }

    /**
     * Resolves the app number and control type, builds the two tree helpers, seeds the loaded-org
     * set and limits the dimension type combo to the current entity.
     */
    protected void initialVariable(){
    	permPageCacheUtil = new PermPageCacheUtil(getPageCache());
        // The app number from the form parameter is copied into the page cache only once; later
        // initializations read the cached value.
        String filterAppNumCache = permPageCacheUtil.get("FormShowParam_appNum");
        if (StringUtils.isEmpty(filterAppNumCache)){
            permPageCacheUtil.put("FormShowParam_appNum",(String)getView().getFormShowParameter().getCustomParam("FormShowParam_appNum"));
        }

    	allFuncPermTreeView = this.getControl("tree_allperm");
        disablePermTreeView = this.getControl("tree_disfunperm");

        String appNum = this.permPageCacheUtil.get("FormShowParam_appNum");
        // getCtrlTypeEntityNum needs the control type and getCtrlTypeName looks up by the entity
        // number, so these three calls must keep this order.
        this.curCtrlType = getCtrlType();
        this.curCtrlTypeEntityNum = this.getCtrlTypeEntityNum(curCtrlType);
        this.curCtrlTypeName = this.getCtrlTypeName();
        this.isOrgDimType = "bos_org".equals(curCtrlTypeEntityNum);

        this.allFuncPermTreeUtil = new AllFuncPermTreeUtil(this.allFuncPermTreeView, appNum, this.curCtrlType);
        // Null when no org row is selected at this point; every handler that uses
        // disFuncPermTreeUtil checks for null first.
        this.disFuncPermTreeUtil = this.initialUserFuncPermTreeUtil(appNum, this.curCtrlType);

        Set<String> strOrgIds = null;
        String cacheStr = permPageCacheUtil.get(PGCACHE_HASLOAD_ORGIDS);
        // An empty JSON set is stored once so ifLoadedOrgId and the batch add handler can
        // deserialize it without a null check.
        if(StringUtils.isEmpty(cacheStr)){
            strOrgIds = new HashSet<>();
            this.permPageCacheUtil.put(PGCACHE_HASLOAD_ORGIDS, SerializationUtils.toJsonString(strOrgIds));
        }

        // The dimension type combo gets exactly one item, the current entity's display name, and
        // it is preselected so dim_num can only refer to objects of that entity.
        ItemClassTypeEdit icte = this.getControl("dimentitynum");
        List<ComboItem> cboList = new ArrayList<>();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(this.curCtrlTypeEntityNum);
        LocaleString displayName = mainEntityType.getDisplayName();
        ComboItem cbi = new ComboItem(displayName, this.curCtrlTypeEntityNum);
        cboList.add(cbi);
        icte.setComboItems(cboList);
        icte.selectedStore(cbi);

        ItemClassTypeProp ictp = (ItemClassTypeProp) this.getModel().getProperty("dimentitynum");
        ictp.setItemType(mainEntityType);

        ItemClassEdit ice = this.getControl("dim_num");
        // For base-data entities the dim_num field displays the entity's number property.
        if(mainEntityType instanceof BasedataEntityType){
            ice.setDisplayProp(((BasedataEntityType) mainEntityType).getNumberProperty());
        }
    }

    /**
     * Builds a disabled-permission helper for all selected org rows, with -1 as its current org
     * id, and registers its listeners; returns null when no row is selected.
     */
    private UserFuncPermTreeUtil initialUserFuncPermTreeUtil(String appNum, String permDimType){
        UserFuncPermTreeUtil userFuncPermTreeUtil = null;
        List<Long> orgIds = this.getCurSelOrgIds();//根据当前选中的机构来构建禁用权限树工具
        if (orgIds != null && orgIds.size() > 0){
            userFuncPermTreeUtil = new UserFuncPermTreeUtil(this.allFuncPermTreeView, new TreeView[]{this.disablePermTreeView}, orgIds, appNum, permDimType, -1L);
            userFuncPermTreeUtil.initListener();
        }
        return userFuncPermTreeUtil;
    }

    /**
     * Maps the selected list_org rows to their dim_identity values as Long; a blank identity
     * becomes -1 and a failure reading the entry logs and yields an empty list. For example
     * selected rows {0, 2} holding "100" and "" give [100, -1].
     */
    private List<Long> getCurSelOrgIds(){
        EntryGrid eg = this.getControl("list_org");
        int[] rows = eg.getSelectRows();
        if (rows == null || rows.length == 0){
            return new ArrayList<>();
        }
        int rowsLength = rows.length;
        List<Long> orgIds = new ArrayList<>(rowsLength);

        DynamicObjectCollection dimEntry =  null;
        try {
            dimEntry = this.getModel().getEntryEntity("list_org");

        }catch (Exception e){
        	logger.error(e);
            return new ArrayList<>();
        }

        for (int i = 0; i < rowsLength; i++){
            String strOrgId = dimEntry.get(rows[i]).getString("dim_identity");
            Long orgId = null;
            if(StringUtils.isNotEmpty(strOrgId)){
                orgId = Long.parseLong(strOrgId);
            }else {
                orgId = -1L;
            }
            orgIds.add(orgId);
        }

        return orgIds;
    }

    /**
     * Builds the range filter for the dimension picker by trying sources in turn: a serialized
     * QFilter in the page cache, the CustomFilter_DimObjIds id list (looked at only while
     * CustomFilter_OrgIds is empty), the FormShowParam_dimensionObjIds parameter, then
     * getOrgRangeByAdmin for bos_org. The first source that yields a filter wins, joined with the
     * enabled filter for organizations.
     */
    protected List<QFilter> getLeftEntryFilter(){
        QFilter enableFilter = null;
        if (this.isOrgDimType) {
            //组织维度只取启用的组织
            enableFilter = new QFilter("enable", "=", true);
        }

        // A serialized filter in the page cache takes priority over every id list below.
        String dimObjQFilterCache = this.permPageCacheUtil.get("CustomQFilter_DimObjIds");
        if (StringUtils.isNotEmpty(dimObjQFilterCache)) {
            List<QFilter> filterList = new ArrayList<>();
            QFilter dimObjQFilter = QFilter.fromSerializedString(dimObjQFilterCache);
            if (enableFilter != null) {
                filterList.add(enableFilter);
            }
            filterList.add(dimObjQFilter);
            return filterList;
        }

        String customDimObjIds = this.permPageCacheUtil.get("CustomFilter_OrgIds");

        if (StringUtils.isEmpty(customDimObjIds)){
            customDimObjIds = this.permPageCacheUtil.get("CustomFilter_DimObjIds");
            if (StringUtils.isNotEmpty(customDimObjIds)){
                // Cached ids are JSON strings, each parsed to Long; for example ["12","34"]
                // becomes an IN filter on 12 and 34.
                @SuppressWarnings("unchecked")
				List<String> strDimObjIdList = SerializationUtils.fromJsonString(customDimObjIds, List.class);
                int strDimObjIdListSize = strDimObjIdList.size();
                List<Long> dimObjIdList = new ArrayList<>(strDimObjIdListSize);
                for (Object strDimObjId : strDimObjIdList) {
                    dimObjIdList.add(Long.parseLong(strDimObjId.toString()));
                }

                List<QFilter> filterList = new ArrayList<>();
                if (enableFilter != null) {
                    filterList.add(enableFilter);
                }
                // An empty cached list falls through to the form parameter rather than producing
                // an empty IN filter.
                if(dimObjIdList != null && dimObjIdList.size() > 0){
                    filterList.add(new QFilter("id", "in", dimObjIdList));
                    return filterList;
                }
            }
        }

        // 表单参数 FormShowParam_dimensionObjIds 限定的维度范围
        List<String> filterDimObjIds = getDimObjIdsFromFsp();
        List<QFilter> filterList = new ArrayList<>();
        // Ids from the form parameter stay strings in the IN filter.
        if(filterDimObjIds != null && !filterDimObjIds.isEmpty()){
            if (enableFilter != null) {
                filterList.add(enableFilter);
            }
            filterList.add(new QFilter("id", "in", filterDimObjIds));
            return filterList;
        }

        // With no configured range, organizations use getOrgRangeByAdmin, which returns no filter
        // here unless a subclass overrides it; other dimensions get no range filter at all.
        if(this.curCtrlTypeEntityNum.equals("bos_org")){
            return this.getOrgRangeByAdmin();
        }
        return new ArrayList<>();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        String actionId = e.getActionId();
        // Only returns from the picker opened by the org add button are handled; that picker used
        // the entity number as its action id.
        if (this.curCtrlTypeEntityNum.equals(actionId) && e.getReturnData() instanceof ListSelectedRowCollection){
            ListSelectedRowCollection col = (ListSelectedRowCollection) e.getReturnData();
            Map<Long,String> dimObjIds = new HashMap<>();
            // Keys may come back as Long or as strings, so both become Long, for example "123"
            // gives 123; the map collapses a repeated id to one entry with its display name.
            col.stream().forEach(row -> {
                Long dimObjId = null;
                //有可能这里的ID是数值型的，也有可能是字符串型的
                Object primaryKeyValue = row.getPrimaryKeyValue();
                if (primaryKeyValue instanceof Long){
                    dimObjId = (Long)row.getPrimaryKeyValue();
                }else {
                    dimObjId = Long.parseLong(primaryKeyValue.toString());
                }
                String name = row.getName();
                dimObjIds.put(dimObjId,name);
            });
            this.fillLeftEntry(dimObjIds);
            //此分录控件没有某一行自动选中的功能，这里手动选中一行
            EntryGrid eg = this.getControl(this.getLeftEntryControlKey());
            //有焦点行则选中焦点行，否则默认选中第一行
            int focusRow = eg.getEntryState().getFocusRow();
            // A focus row of -1 means no row has focus, so the first row is selected instead;
            // selectOrgListRow also fires the row click.
            if(focusRow == -1){
                this.selectOrgListRow(0);
            }else {
                this.selectOrgListRow(focusRow);
            }
        }

    }

    /**
     * Returns a new array in descending order, for example [2, 0, 5] gives [5, 2, 0]; the argument
     * itself is left sorted ascending. Deleting rows in this order keeps each later index valid.
     */
    public int[] sortInt(int[] arrays){
    	Arrays.sort(arrays);
    	int[] arr = new int[arrays.length];
    	for (int i = arrays.length - 1; i >= 0; i--) {
    		arr[arrays.length-1-i] = arrays[i];
		}
    	return arr;
    }
    
    /**
     * Hook for subclasses that fill the left grid differently; here it adds one row per picked
     * object.
     */
    protected void fillLeftEntry(Map<Long, String> selDimObjInfos){
        fillDimEntryList(selDimObjInfos);
    }

    /**
     * Key of the left dimension grid; refreshForm and closedCallBack read it through this hook.
     */
    protected String getLeftEntryControlKey(){
        return "list_org";
    }

	/**
	 * Wires every control event of the form; listeners below capture fields such as
	 * permPageCacheUtil, so initialVariable must already have run.
	 */
	public void addListener() {
		
		// Registers the full tree's own listeners, which rely on the tree view resolved in
		// initialVariable.
		this.allFuncPermTreeUtil.initListener();

        this.addClickListeners(new String[]{"btn_add_disable", "btn_remove_disable"});
        this.addItemClickListeners(new String[]{"toolbar_org", "tab_assign_roleperm"});

        //给单据上的用户设置过滤条件，不可选择机器人用户
        BasedataEdit userEdit = this.getControl("user");
        // The user picker is limited by the first source found: a serialized QFilter in the page
        // cache, an id list under CustomFilter_UserIds, or otherwise the exclusion of robot users.
        // The first two replace the list filter and return early, so robots are excluded only in
        // the last case.
        userEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent evt) {
            	evt.getFormShowParameter().setCustomParam("isOrgBaseAdmin", true);
                if(evt.getFormShowParameter() instanceof ListShowParameter){
                    List<QFilter> qList = new ArrayList<>();
                    String userQFilterCache = permPageCacheUtil.get("CustomQFilter_UserIds");
                    if (StringUtils.isNotEmpty(userQFilterCache)){
                        QFilter userQFilter = QFilter.fromSerializedString(userQFilterCache);
                        qList.add(userQFilter);
                        ((ListShowParameter)(ListShowParameter)evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList,null));
                        return;
                    }

                    String customUserIds = getPageCache().get("CustomFilter_UserIds");
                    if (StringUtils.isNotEmpty(customUserIds)){
                        @SuppressWarnings("unchecked")
						List<String> strUserIdList = SerializationUtils.fromJsonString(customUserIds, List.class);
                        int strUserIdListSize = strUserIdList.size();
                        List<Long> userIdList = new ArrayList<>(strUserIdListSize);
                        for (Object strUserId : strUserIdList) {
                            userIdList.add(Long.parseLong(strUserId.toString()));
                        }
                        qList.add(new QFilter("id", "in", userIdList));
                        ((ListShowParameter)(ListShowParameter)evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList,null));
                        return;
                    }

                    //获取所有的机器人用户
                    List<Long> robotIds = PermCommonUtil.getRobotIds();
                    // Robot users are excluded here because save refuses general roles for them.
                    evt.getCustomQFilters().add(new QFilter("id", "not in", robotIds));
                }
            }
        });

        //allPermTree上方的检索按钮事件
        Search search = this.getControl("searchap");
        search.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent see) {
                String searchText = see.getText();
                // Empty text rebuilds the full tree from the cached copy and leaves search mode;
                // any other text marks search mode in the page cache and filters the tree by that
                // text.
                if (StringUtils.isEmpty(searchText)){
                    //如果关键字为空，那么刷新整颗树即可。
                    initialAllFuncPermTree(true);
                    permPageCacheUtil.remove("isSearchMode");//移除搜索模式的缓存
                    return;
                }
                //标记搜索模式
                permPageCacheUtil.put("isSearchMode","true");
                allFuncPermTreeUtil.searchAllFuncPermTreeByText(searchText,null);
            }
        });


        Toolbar toolbarMain = this.getControl("toolbarap");
        
        //工具栏(保存)
        toolbarMain.addItemClickListener(new ItemClickListener() {
            @Override
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                // The user's dimension roles are captured before save() so clearDomainCache can
                // compare them with the state after save.
                if(itemKey.equals("baritem_save")){
                	DynamicObject user = (DynamicObject) UserAssignRolePlugin.this.getModel().getValue("user");
                	Long userId = user.getLong("id");
                    String langStr = RequestContext.get().getLang().name();
					String preData = "";
					if (PermCommonUtil.isEnablePermLog()){
						preData = PermDirectLogHelper.userAssignRoleSaveImage(userId, langStr, false);
					}
                	// preDimRole must be set before save runs, since clearDomainCache reads it at
                	// the end of save.
                	preDimRole = PermDirectLogHelper.getDimRoleList(userId,langStr);
                	UserAssignRolePlugin.this.save();

                    if (PermCommonUtil.isEnablePermLog()){
                    	 PermDirectLogHelper.userAssignRoleSaveImage(userId, langStr, true);
                    	 user.getString("name");
                    	 user.getString("number");
                    	 ConstantsHelper.getSave();
                    }
                }
            }
        });

        //组织分录工具栏(添加)
        Toolbar orgToolBar = this.getControl("toolbar_org");
        orgToolBar.addItemClickListener(new ItemClickListener() {

			@Override
			public void itemClick(ItemClickEvent evt) {
				String itemKey = evt.getItemKey();
				if (itemKey.equals("baritem_org_add")){

					// Ids already in the grid go into a NOT IN filter so the picker offers only
					// new objects; rows with a blank identity leave null slots in the array.
					int entryListCount = getModel().getEntryRowCount("list_org");
					Long[] arrDimObjId = new Long[entryListCount];
                    DynamicObjectCollection entryEntity = getModel().getEntryEntity("list_org");
                    for (int i = 0; i < arrDimObjId.length; i++) {
						String strDimObjId = entryEntity.get(i).getString("dim_identity");
						if (StringUtils.isNotEmpty(strDimObjId)){
							Long dimObjId = Long.parseLong(strDimObjId);
							arrDimObjId[i] = dimObjId;
						}
					}

                    //根据当前控制维度打开对应单据的列表
					ListShowParameter lsp = ShowFormHelper.createShowListForm(curCtrlTypeEntityNum,true);
                    // Each path of getLeftEntryFilter shown here builds a new list, so the filters
                    // appended below do not leak into later calls.
                    List<QFilter> rangeFilterList = getLeftEntryFilter();
                    // For organizations the picker gets admin-view parameters and an extra enabled
                    // filter.
                    if(isOrgDimType){
                        lsp.setCustomParam("isOrgBaseAdmin", true);
                        lsp.setCustomParam("isAddChargeOrgFilter", true);
                        lsp.setCustomParam("showAdminOrgViewType", true);
                        rangeFilterList.add(new QFilter("enable", "=", true));//只展示启用的机构
                    }

                    // The action id equals the entity number, which closedCallBack checks before
                    // it fills the grid.
                    lsp.setCloseCallBack(new CloseCallBack(UserAssignRolePlugin.this, curCtrlTypeEntityNum));
                    //设置标题
                    lsp.setCaption(curCtrlTypeName);
                    lsp.setListFilterParameter(new ListFilterParameter(rangeFilterList, null));
                    lsp.setHasRight(true);
					// The NOT IN filter joins the range filters in the same list, and the
					// parameter is set again so both apply.
					List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
					qFilters.add(new QFilter("id", "not in", arrDimObjId));
                    lsp.setListFilterParameter(new ListFilterParameter(qFilters, null));

                    // A form id cached under PGCACHE_ORG_F7STYLE replaces the default list form.
                    String orgF7Style = permPageCacheUtil.get(PGCACHE_ORG_F7STYLE);
                    if (StringUtils.isNotEmpty(orgF7Style)){
                        lsp.setFormId(orgF7Style);
                    }
                    getView().showForm(lsp);
				}
			}

		});
        
        //角色分录工具栏(添加，删除)
        Tab tab = this.getControl("tab_assign_roleperm");
        tab.addItemClickListener(new ItemClickListener() {
            @Override
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                String operationKey = evt.getOperationKey();
                // Only the batch role tab is handled: its add button opens the role picker and its
                // delete button removes roles.
                if("tabpage_assign_role_batch".equals(itemKey)){
	                if ("baritem_role_add_batch".equals(operationKey)) {
	                    roleHelp("list_role_batch", "role_identity_batch", "help_role_batch");
	                } else if ("baritem_role_delete_batch".equals(operationKey)) {//删除通用角色时，同时删除当前选中组织下的同一角色
	                    EntryGrid eg = (EntryGrid) UserAssignRolePlugin.this.getControl("list_role_batch");
	                    int[] selectCounts = eg.getEntryState().getSelectedRows();
	                    if (selectCounts == null || selectCounts.length == 0) {
	                        UserAssignRolePlugin.this.getView().showTipNotification(ResManager.loadKDString("请选中一行后再进行操作。","UserAssignRolePlugin_16", SYSTEM_TYPE));
	                        return;
	                    }
	                    //由于删除行后数量会减小可能会引发问题，先做一下排序，再删除
	                    selectCounts = sortInt(selectCounts);
	                    // Indexes arrive highest first, so deleting one row does not shift the
	                    // rows still to delete; selected rows [1, 3] delete row 3, then row 1.
	                    for (int selectCount : selectCounts) {
	                        // The role id is read before its row is deleted, because the loop
	                        // needs it to find matching rows in list_role.
	                        String roleBatId = (String) UserAssignRolePlugin.this.getModel().getValue("role_identity_batch", selectCount);
	                        int roleCount = UserAssignRolePlugin.this.getModel().getEntryRowCount("list_role_batch");
	                        // With the batch grid already empty there is nothing left to delete.
	                        if (roleCount == 0)
	                            continue;
	                        UserAssignRolePlugin.this.getModel().deleteEntryRow("list_role_batch", selectCount);
                            EntryGrid orgs = (EntryGrid) UserAssignRolePlugin.this.getControl("list_org");
	                        int[] selectOrgs = orgs.getEntryState().getSelectedRows();
	                        // Zero or several selected orgs skip the list_role cleanup, since it
	                        // is unclear which org the role belongs to.
	                        if (selectOrgs.length <= 0 || selectOrgs.length > 1)
	                            continue;
                            DynamicObjectCollection orgDcs = UserAssignRolePlugin.this.getModel().getDataEntity().getDynamicObjectCollection("list_org");
	                        DynamicObjectCollection roles = orgDcs.get(selectOrgs[0]).getDynamicObjectCollection("list_role");
	                        // Making the selected org the current row lets getValue and
	                        // deleteEntryRow on list_role address that org's sub-entry; the loop
	                        // runs backwards so deletions do not shift unchecked rows.
	                        UserAssignRolePlugin.this.getModel().setEntryCurrentRowIndex("list_org", selectOrgs[0]);
	                        for (int j = roles.size() - 1; j >= 0; j--) {
	                            String roleId = (String) UserAssignRolePlugin.this.getModel().getValue("role_identity", j);
	                            if (roleBatId.equals(roleId)) {
	                                UserAssignRolePlugin.this.getModel().deleteEntryRow("list_role", j);
	                            }
	                        }
	                    }
	                }
				}

            }


			// Opens the multi-select role picker for the selected orgs, excluding roles already in
			// the batch grid; with no org selected it shows an error and stops.
			private void roleHelp(String listId, String fieldRoleKey, String helpFieldKey) {
                EntryGrid eg = UserAssignRolePlugin.this.getControl("list_org");
                int[] selIndexs = eg.getEntryState().getSelectedRows();
                if (selIndexs == null || (selIndexs != null && selIndexs.length == 0)) {
                	UserAssignRolePlugin.this.getView().showErrorNotification(ResManager.loadKDString("当前未选择“组织”。","UserAssignRolePlugin_22", SYSTEM_TYPE));
                    return;
                }
                // The role ids already in list_role_batch feed the NOT IN filter added in the
                // listener below.
                Set<String> rowIdSet = PermFormCommonUtil.getAllListIdSet(UserAssignRolePlugin.this.getModel(),
                        listId, fieldRoleKey);
                // The helper field is cleared inside beginInit and endInit so the reset is kept
                // out of the help_role_batch handling in propertyChanged.
                UserAssignRolePlugin.this.getModel().beginInit();//先将F7值清空
                UserAssignRolePlugin.this.getModel().setValue(helpFieldKey, null);
                UserAssignRolePlugin.this.getModel().endInit();
                final MulBasedataEdit f7 = UserAssignRolePlugin.this.getView().getControl(helpFieldKey);
                f7.addBeforeF7SelectListener(new BeforeF7SelectListener() {

                    @Override
                    public void beforeF7Select(BeforeF7SelectEvent e) {
                        // This form's custom parameters are handed to the role list, which is how
                        // FormShowParam_FilterRoleType reaches the check further down.
                        e.getFormShowParameter().setCustomParams(UserAssignRolePlugin.this.getView().getFormShowParameter().getCustomParams());
                        e.getCustomQFilters().add(new QFilter("id", "not in", rowIdSet));

                        // Enabled roles are always required; on top of that the first available
                        // limit applies: a serialized role QFilter, a cached role id list, or
                        // role-type patterns from the form parameter.
                        List<QFilter> filterList = new ArrayList<>();
                        QFilter enableFilter = new QFilter("enable", "=", true);
                        filterList.add(enableFilter);
                        ((ListShowParameter) e.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(filterList, null));

                        //优先使用缓存中配置的角色过滤条件
                        String roleQFilterCache = permPageCacheUtil.get("CustomQFilter_RoleIds");
                        // A serialized role filter takes priority and ends the method.
                        if (StringUtils.isNotEmpty(roleQFilterCache)){
                            QFilter roleQFilter = QFilter.fromSerializedString(roleQFilterCache);
                            filterList.add(roleQFilter);
                            ((ListShowParameter) e.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(filterList, null));
                            return;
                        }

                        String customRoleIds = permPageCacheUtil.get("CustomFilter_RoleIds");
                        if (StringUtils.isNotEmpty(customRoleIds)){
                            @SuppressWarnings("unchecked")
							List<String> strRoleIdList = SerializationUtils.fromJsonString(customRoleIds, List.class);
                            // A non-empty id list limits roles to those ids; an empty one falls
                            // through to the role-type check.
                            if (!CollectionUtils.isEmpty(strRoleIdList)){
                                filterList.add(new QFilter("id", "in", strRoleIdList));
                                ((ListShowParameter) e.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(filterList, null));
                                return;
                            }
                        }
                        
                        String filterRoleTypes = (String) e.getFormShowParameter().getCustomParam("FormShowParam_FilterRoleType");
                        List<QFilter> roleTypeQFilters = new ArrayList<>();
                        roleTypeQFilters.add(enableFilter);
                        if (StringUtils.isNotEmpty(filterRoleTypes)){
                        	// The parameter may list several types separated by commas; empty
                        	// tokens are skipped.
                        	String[] arrFilterRoleType = filterRoleTypes.split(",");
                        	QFilter roleTypeQFilter = null;
                        	//角色类型字段可能是逗号分隔的多个值
                        	for (int i = 0; i < arrFilterRoleType.length; i++) {
                        		if(StringUtils.isEmpty(arrFilterRoleType[i])) {
                        			continue;
                        		}
                        		// Four LIKE patterns match the type alone, first, last or in the
                        		// middle of a comma list; for type 3 they are 3, 3,%, %,3 and
                        		// %,3,%. Types are ORed together, so a role with any listed type
                        		// passes.
                        		QFilter temp = new QFilter(PROP_ROLETYPE, "like", arrFilterRoleType[i]).or(new QFilter(PROP_ROLETYPE, "like", arrFilterRoleType[i]+",%"))
                        							.or(new QFilter(PROP_ROLETYPE, "like", "%,"+arrFilterRoleType[i]))
                        							.or(new QFilter(PROP_ROLETYPE, "like", "%,"+arrFilterRoleType[i]+",%"));
                        		if(roleTypeQFilter == null) {
                        			roleTypeQFilter = temp;
                        		}else {
                        			roleTypeQFilter = roleTypeQFilter.or(temp);
                        		}
                        	}
                        	// The role-type filter list starts with the enabled filter, so enabled
                        	// roles stay required alongside the types.
                        	roleTypeQFilters.add(roleTypeQFilter);
                        	((ListShowParameter) e.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(roleTypeQFilters, null));
                        }
                    }
                });
                // Clicking the field programmatically opens the picker; the listener above shapes
                // its filters first.
                f7.click();// showform
            }
        });

        //组织分录上行号
        EntryGrid orgList = this.getControl("list_org");
        // Every row click on the org grid goes through wrapEntryRowClickFunc, which subclasses may
        // override.
        orgList.addRowClickListener(new RowClickEventListener() {

			@Override
			public void entryRowClick(RowClickEvent evt) {
				wrapEntryRowClickFunc(evt);
			}
   
        });
        
        Button btnAddDisable = this.getControl("btn_add_disable");
        btnAddDisable.addClickListener(new ClickListener() {

            @Override
            public void click(EventObject event) {
            	// Nothing happens until a helper exists, which needs at least one selected org.
            	if(disFuncPermTreeUtil != null){
                    int[] rows = orgList.getSelectRows();
                    // With several orgs selected, the permission nodes picked on the full tree are
                    // merged into each selected org's cached node and parent maps, and each org is
                    // marked loaded so saveDisablePerm writes it.
                    if(null != rows && rows.length > 1){
                        //批量禁用：将选中的权限点添加到每个选中机构的禁用树缓存中
                        disFuncPermTreeUtil.addFuncPermNode(null);

                        // Deserializes the loaded-org set seeded in initialVariable; ids added
                        // below are saved back after the loop.
                        Set<String> hasLoadedOrgIds = SerializationUtils.fromJsonString(permPageCacheUtil.get(PGCACHE_HASLOAD_ORGIDS), Set.class);

                        int[] indexs = orgList.getSelectRows();
                        List<String> orgIds = new ArrayList<>(8);
                        for(int curRowIndex : indexs){
                            String strOrgId = (String) getModel().getValue("dim_identity", curRowIndex);//组织
                            if(!StringUtils.isEmpty(strOrgId)){
                                orgIds.add(strOrgId);
                            }
                        }

                        // Ids come from dim_identity of the selected rows; blank identities are
                        // skipped.
                        String appNum = permPageCacheUtil.get("FormShowParam_appNum");
                        Map<String, List<String>> batchAddNodeMap = new HashMap<>(1);
                        Map<String, String> batchAddParentMap = new HashMap<>(1);
                        for (int i = 0; i < orgIds.size(); i++) {
                            String strCurOrgId = orgIds.get(i);
                            List<String> oneOrgIds = new ArrayList<>(8);
                            oneOrgIds.add(strCurOrgId);
                            //转换为长整型
                            List<Long> orgIdList = oneOrgIds.stream().map(k -> Long.valueOf(k)).collect(Collectors.toList());
                            // A helper is rebuilt for each org in turn and the field keeps the
                            // last one, so after the loop disFuncPermTreeUtil refers to the last
                            // selected org.
                            disFuncPermTreeUtil = new UserFuncPermTreeUtil(allFuncPermTreeView, new TreeView[]{disablePermTreeView}, orgIdList, appNum, curCtrlTypeEntityNum, -1L);
                            // The added nodes are computed only from the first org's helper, and
                            // those same maps are merged into every selected org.
                            if(i == 0){
                                disFuncPermTreeUtil.addFuncPermNode(null);
                                batchAddNodeMap = disFuncPermTreeUtil.getAddNodeMap();
                                batchAddParentMap = disFuncPermTreeUtil.getAddParentMap();
                            }

                            // For org 100 the keys are nodeMap$100 and parentMap$100.
                            String curNodeMapPgKey = PGCACHE_NODEMAP_PREFIX + orgIds.get(i);
                            String curParentMapPgKey = PGCACHE_PARENTMAP_PREFIX + orgIds.get(i);

                            Map<String, List<String>> curNodeMap = UserFuncPermTreeUtil.getTreeCacheNodeMap(permPageCacheUtil, curNodeMapPgKey, null);
                            Map<String, String> curParentMap = UserFuncPermTreeUtil.getTreeCacheParentMap(permPageCacheUtil, curParentMapPgKey, null);

                            // putAll merges the new nodes while keeping nodes already cached for
                            // that org; an existing key is replaced by the batch value.
                            curNodeMap.putAll(batchAddNodeMap);
                            curParentMap.putAll(batchAddParentMap);

                            permPageCacheUtil.put(curNodeMapPgKey, SerializationUtils.toJsonString(curNodeMap));
                            permPageCacheUtil.put(curParentMapPgKey, SerializationUtils.toJsonString(curParentMap));
                            hasLoadedOrgIds.add(strCurOrgId);
                        }
                        // The set is written back once, after every selected org has been added.
                        permPageCacheUtil.put(PGCACHE_HASLOAD_ORGIDS, SerializationUtils.toJsonString(hasLoadedOrgIds));
                    }else{
                        //单个机构：将全部功能权限树上选中的权限点添加到禁用树中
                        disFuncPermTreeUtil.addFuncPermNode(null);
                    }
                }
            }
        });

        Search disFunPermSearch = this.getControl("disfunpermsearchap");
        disFunPermSearch.addEnterListener(k -> {
            String text = k.getText();
            int[] selectRows = orgList.getSelectRows();
            // Search on the disabled tree needs exactly one selected org.
            if (selectRows.length != 1) {//未选择单个机构时，禁用树只保留根节点
                disablePermTreeView.deleteAllNodes();
                disablePermTreeView.addNode(UserFuncPermTreeUtil.createRootNode());
                return;
            }
            // Empty text rebuilds the helper for the single selected org and reloads its disabled
            // permissions from the database for the current user.
            if (StringUtils.isEmpty(text)) {
                //如果关键字为空，那么重新加载树
                Long userId=((DynamicObject)getModel().getValue("user")).getLong("id");
                String appNum = permPageCacheUtil.get("FormShowParam_appNum");
                int index = selectRows[0];
                // The selected row's dim_identity string is the org id, for example "100" gives
                // 100.
                Long curorgId = Long.valueOf((String)this.getModel().getValue("dim_identity", index));
                List<Long> org = new ArrayList<>(1);
                org.add(curorgId);
                disFuncPermTreeUtil = new UserFuncPermTreeUtil(allFuncPermTreeView, new TreeView[]{disablePermTreeView}, org, appNum, curCtrlTypeEntityNum, curorgId);
                disFuncPermTreeUtil.loadUserDisPermFromDB(userId, curorgId);
                return;
            }
            
            // Non-empty text filters the disabled tree through the current helper, if one exists.
            if (disFuncPermTreeUtil != null) {//如果关键字不为空,进行实际搜索
                disFuncPermTreeUtil.searchPermTreeWithTreeView(text, disablePermTreeView);
            }
        });

        Button btnRemoveDisable = this.getControl("btn_remove_disable");
        btnRemoveDisable.addClickListener(new ClickListener() {
			
			@Override
			public void click(EventObject event) {
				if (disFuncPermTreeUtil != null){
                    // The checked nodes of the disabled tree are the ones removed from it.
                    List<Map<String, Object>> checkedList = disablePermTreeView.getTreeState().getCheckedNodes();

                    disFuncPermTreeUtil.removeFuncPermNode(checkedList);
				}
			}
		});
		
        Tab assignTab = this.getControl("tab_assign_roleperm");
        assignTab.addTabSelectListener(new TabSelectListener() {
			
			@Override
			public void tabSelected(TabSelectEvent tabSelectEvent) {
                String tabKey = tabSelectEvent.getTabKey();
                // Switching to the disabled tab loads trees for the selected orgs; rows with a
                // blank identity are skipped.
                if (TABPAGE_DISABLE.equals(tabKey)){

                    Long userId=((DynamicObject)getModel().getValue("user")).getLong("id");

                    List<Long> orgIds = new ArrayList<>(8);
                    int[] rows = orgList.getSelectRows();
                    if(null != rows && rows.length > 0){
                        int[] indexs = orgList.getSelectRows();
                        for(int curRowIndex : indexs){
                            String strOrgId = (String) getModel().getValue("dim_identity", curRowIndex);//组织
                            if(!StringUtils.isEmpty(strOrgId)){
                                orgIds.add(Long.valueOf(strOrgId));
                            }
                        }
                    }
                    doWithDisPermTab(userId, orgIds);
                }

            }
		});

    }//addListener

    /**
     * Acts only while the disabled tab is current. No org leaves the trees untouched, since
     * initialAllFuncPermTree(false) does nothing; one org shows the full tree and builds a helper
     * from that org's stored disabled permissions; several orgs show only the full tree.
     */
    private void doWithDisPermTab(Long userId, List<Long> orgList){
        Tab assignTab = this.getControl("tab_assign_roleperm");
        String currentTab = assignTab.getCurrentTab();
        if(TABPAGE_DISABLE.equals(currentTab)){
            int rowCount = CollectionUtils.isEmpty(orgList) ? 0 : orgList.size();
            if(0 == rowCount){
                this.initialAllFuncPermTree(false);
            }else if(1 == rowCount){
                //重新加载全部功能权限树，并从数据库加载当前机构的禁用权限
                Long curorgId = orgList.get(0);
                this.initialAllFuncPermTree(true);
                String appNum = permPageCacheUtil.get("FormShowParam_appNum");
                // The helper is replaced here, so later add, remove and search actions refer to
                // this org.
                disFuncPermTreeUtil = new UserFuncPermTreeUtil(allFuncPermTreeView, new TreeView[]{disablePermTreeView}, orgList, appNum, curCtrlTypeEntityNum, curorgId);
                disFuncPermTreeUtil.loadUserDisPermFromDB(userId, curorgId);
            }else if(rowCount > 1){
                this.initialAllFuncPermTree(true);
            }
        }
    }

    /**
     * Keeps the trees, batch grid and disable buttons in line with how many org rows are selected.
     */
    protected void wrapEntryRowClickFunc(RowClickEvent evt){
        Object source = evt.getSource();
        EntryGrid eg = null;
        if(source instanceof EntryGrid){
            eg = (EntryGrid) source;
        }else {
            return;
        }

        // Without a user there is nothing to load.
        Object user = this.getModel().getValue("user");
        if (null == user){
            return;
        }
        Long userId=((DynamicObject)user).getLong("id");

        int[] rows = eg.getSelectRows();
        if (rows == null){
            return;//避免字段修改后，自动触发entryGridClick事件带来的问题
        }
        // The batch grid is emptied before repopulating so roles of a previously clicked org do
        // not remain.
        clearBatchEntryGrid();

        int rowLen = rows.length;
        // No selection clears both trees and disables both disable-permission buttons.
        if(rowLen == 0){
            this.clearTwoTree();
            this.getView().setEnable(Boolean.FALSE, new String[]{"btn_add_disable"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"btn_remove_disable"});
        } else if(rows.length == 1){
            // With one row selected, the clicked row's org id drives the disabled tree and is
            // recorded as loaded, so saveDisablePerm may delete its stored rows if its tree
            // becomes empty.
            int curRowIndex = evt.getRow();
            String strOrgId = (String) getModel().getValue("dim_identity", curRowIndex);//组织
            if(StringUtils.isEmpty(strOrgId)){
              return;
            }
            List<Long> orgIds = new ArrayList<>();
            Long orgId = Long.parseLong(strOrgId);
            orgIds.add(orgId);
            this.doWithDisPermTab(userId, orgIds);
            this.recordLoadedOrgId(orgIds.get(0));
            // Copying roles into the batch grid changes the model, so the change flag is saved
            // first and restored afterwards; otherwise a plain click would trigger the close
            // confirmation.
            boolean dataChanged = getModel().getDataChanged();
            this.copyToBatFromSubEntry(rows[0]);
            //恢复复制前的数据变更标识
            this.getModel().setDataChanged(dataChanged);
            this.getView().setEnable(Boolean.TRUE, "btn_add_disable");
            this.getView().setEnable(Boolean.TRUE, "btn_remove_disable");

        } else if (rows.length > 1) {
        	this.getView().setEnable(Boolean.TRUE, "btn_add_disable");
        	this.getView().setEnable(Boolean.FALSE, "btn_remove_disable");
        	this.clearTwoTree();
        	this.disablePermTreeView.addNode(UserFuncPermTreeUtil.createRootNode());
        	this.initialAllFuncPermTree(true);
        }
    }

    /**
     * Hook run before each row click; here it empties the batch role grid.
     */
    protected void clearBatchEntryGrid() {
        this.getModel().deleteEntryData("list_role_batch");//切换机构时，清空通用角色
    }

    /**
     * Range filters for the org picker when no other range applies; returns none here and is meant
     * for subclasses.
     */
    protected List<QFilter> getOrgRangeByAdmin() {
        List<QFilter> filterList = new ArrayList<>();
        //过滤机构范围，由子类按需扩展
        return filterList;
    }

    /**
     * Does nothing when show is false. Otherwise the full tree is built once and its JSON kept in
     * the page cache; later calls deserialize that copy, so a filtered search result on screen is
     * replaced by the complete tree.
     */
    private void initialAllFuncPermTree(boolean show){

        if(show){
            String allFuncTreeCache = permPageCacheUtil.get(PGCACHE_HASINIT_ALLFUNCTREE);

            TreeNode allFuncTree = null;
            if(allFuncTreeCache == null){
            	allFuncTree = allFuncPermTreeUtil.initTree(false);
                String json = SerializationUtils.toJsonString(allFuncTree);
                permPageCacheUtil.put(PGCACHE_HASINIT_ALLFUNCTREE, json);
            } else {
            	allFuncTree = SerializationUtils.fromJsonString(allFuncTreeCache, TreeNode.class);
            }
            this.showTreeView("tree_allperm", allFuncTree);
        }
    }

    private TreeView showTreeView(String treeKey, TreeNode tn){
        TreeView tv = this.getControl(treeKey);
        // All nodes are removed before the root is added so nodes from an earlier tree or search
        // do not remain.
        tv.deleteAllNodes();//先清空树
        tv.addNode(tn);
        tv.expand(tn.getId());
        return tv;
    }

    /**
     * Empties both tree views; callers add roots again when needed.
     */
    private void clearTwoTree(){
        this.allFuncPermTreeView.deleteAllNodes();
        this.disablePermTreeView.deleteAllNodes();
    }

    /**
     * Returns the cached node id to name map, or stores and returns a new empty one; changes to
     * the returned map are not written back here.
     */
    private final Map<String, String> getNodeIdAndNameMap(){
        Map<String, String> map = null;
        String nodeIdAndNameMap = this.permPageCacheUtil.get("nodeIdAndNameMap");
        if(StringUtils.isEmpty(nodeIdAndNameMap)){
            map = new HashMap<>();
            this.permPageCacheUtil.put("nodeIdAndNameMap", SerializationUtils.toJsonString(map));
        }else{
        	map = SerializationUtils.fromJsonString(nodeIdAndNameMap, Map.class);
        }
        return map;
    }
    
    /**
     * Writes the disabled permissions shown on this page for the user and current dimension: for
     * each org with entries, stored rows are replaced; for orgs removed from the grid, or emptied
     * after being loaded, stored rows are deleted.
     */
    private void saveDisablePerm(Long userId){
        // A null or zero id means no user, so nothing is written.
        if (userId == null || userId == 0)
            return;

        // forTempDelDimObjIds gathers orgs whose rows are rewritten; forDelDimObjIds gathers orgs
        // whose rows are only deleted.
        List<Long> forTempDelDimObjIds = new ArrayList<>();
        List<Long> forDelDimObjIds = new ArrayList<>();

        //加载当前用户已有禁用权限的机构，界面上已不存在的机构需要删除
        String appNum = this.permPageCacheUtil.get("FormShowParam_appNum");
        // Orgs that hold stored rows but are gone from list_org are marked for deletion; stored
        // {100, 200} with grid {100} marks 200.
        List<Long> dimObjIds = this.loadDisPermDimObjInfo(userId);
        DynamicObjectCollection dimObjsFromUI = this.getModel().getEntryEntity("list_org");
        int dimObjsFromUISize = dimObjsFromUI.size();
        if (dimObjIds != null && dimObjIds.size() > 0){
            for (int i = 0; i < dimObjIds.size(); i++) {
                Long curDimObjId = dimObjIds.get(i);
                boolean ifFound = false;
                for (int j = 0; j < dimObjsFromUISize; j++) {
                    DynamicObject row = dimObjsFromUI.get(j);
                    Long dimObjIdFromView = Long.parseLong(row.getString("dim_identity"));
                    if (curDimObjId.equals(dimObjIdFromView)) {
                        ifFound = true;
                        break;
                    }
                }

                if (!ifFound){
                    forDelDimObjIds.add(curDimObjId);//以界面为准
                }

            }
        }

        List<DynamicObject> forSaveObjs = new ArrayList<>(dimObjsFromUISize);

        Map<String, String> nodeIdAndNameMap = this.getNodeIdAndNameMap();

        // Each grid org's disabled permissions are read from page-cache tree data and turned into
        // perm_disfunperm objects with source 2 and the row's include-sub flag.
        for (int i = 0; i < dimObjsFromUISize; i++) {
            DynamicObject row = dimObjsFromUI.get(i);
            Long curDimObjId = Long.parseLong(row.getString("dim_identity"));
            Object includeSubOrg = row.get("org_include_sub");

            Set<String> tempDimObjIds = new HashSet<>();
            tempDimObjIds.add(curDimObjId.toString());
            //取当前机构在界面上的禁用权限数据
            UserFuncPermTreeUtil util = new UserFuncPermTreeUtil(this.allFuncPermTreeView, new TreeView[]{this.disablePermTreeView}, tempDimObjIds, appNum, this.curCtrlTypeEntityNum, -1L, true, new Object[]{permPageCacheUtil, nodeIdAndNameMap});
            List<Map<String, String>> disPermInfoList = util.getCurPermData();
            // An org with any entries has its stored rows deleted and then reinserted from these
            // objects.
            if (disPermInfoList.size() > 0) {
                for (Map<String, String> data : disPermInfoList) {
                    DynamicObject disPermObj = BusinessDataServiceHelper.newDynamicObject("perm_disfunperm");
                    disPermObj.set("user", userId);
                    disPermObj.set("org", curDimObjId);
                    disPermObj.set("bizapp", data.get("appId"));
                    disPermObj.set("entitytype", data.get("entityNumber"));
                    disPermObj.set("permitem", data.get("permItemId"));
                    disPermObj.set("dimtype", curCtrlTypeEntityNum);
                    disPermObj.set("source","2");
                    disPermObj.set("includesuborg", includeSubOrg);
                    forSaveObjs.add(disPermObj);
                }
                forTempDelDimObjIds.add(curDimObjId);
            } else {
                //如果当前机构的禁用权限都被清空了，需要删除表中的数据
                boolean ifLoaded = this.ifLoadedOrgId(curDimObjId);
                if (ifLoaded){
                    forDelDimObjIds.add(curDimObjId);
                }
            }
        }

        // One delete covers orgs to rewrite and orgs to clear; with neither, the database is not
        // touched.
        forTempDelDimObjIds.addAll(forDelDimObjIds);
        if (forTempDelDimObjIds.isEmpty()) {
            return;
        }

        //在事务中先删除旧数据，再批量插入
        try (TXHandle h = TX.required()){
            try {
	        List<String> forTempDelDimObjIdList = forTempDelDimObjIds.stream().map(String::valueOf).collect(Collectors.toList());
	        
	        // The id list is joined into the SQL text rather than bound. forTempDelDimObjIds holds
	        // every org that has rows to write plus every org whose rows must go, so stale rows
	        // are cleared before the insert. The list is not empty here.
	        DB.execute(DBRoute.permission,
                    "delete from t_perm_disfunperm where fuserid = ? and forgid in(" + String.join(",", forTempDelDimObjIdList) +
	            ") and fdimtype = ? ", new Object[] { userId, curCtrlTypeEntityNum });
            
            // With nothing to insert the method returns here, after the delete has run.
            int size=forSaveObjs.size();
            if (0!=size) {
                List<Object[]> paramList = new ArrayList<>(size);
                // One string id is generated per row ahead of the insert and used in order.
                String[] ids = DB.genStringIds("t_perm_disfunperm", size);
                int index=0;
                for (DynamicObject objs : forSaveObjs) {
                    // The parameter order follows the insert's placeholders: app, permission item,
                    // entity type, org, user, include-sub, dimension type, source, then the id.
                    paramList.add(new Object[]{objs.get("bizapp"),
                            objs.get("permitem"),
                            objs.get("entitytype"),
                            objs.get("org"),
                            objs.get("user"),
                            objs.get("includesuborg"),
                            objs.get("dimtype"),
                            objs.get("source"),
                            ids[index++]
                    });
                }
                // fbizroleid and ffrom are fixed to 0 and fentryid to a single space, since these
                // rows come from direct assignment rather than a role.
                String sql = "insert into t_perm_disfunperm(fbizroleid,fbizappid,fpermitemid,fentitytypeid,forgid,fuserid,fisincludesuborg,fdimtype,fsource,ffrom,fentryid,fid) values (0,?,?,?,?,?,?,?,?,0,' ',?)";
                SqlUtil.asyncInsertThrowE(paramList, sql, null, DBRoute.basedata);
            } else {
                return;
            }
            } catch (Exception e) {
            	logger.error("UserAssignRolePlugin.saveDisablePerm tx error",e);
            	h.markRollback();
            	throw new KDBizException(e.getMessage());
            }
        }
        //清除已删除机构的禁用权限树页面缓存
        this.clearOrgPageCache(forDelDimObjIds);
    }

    /**
     * Removes the cached disabled tree of each deleted org under keys such as
     * tree_disfunperm$bos_org$100; null or zero ids are skipped.
     */
    private void clearOrgPageCache(List<Long> forDelOrgIds){
        for (int i = 0; i < forDelOrgIds.size(); i++) {
            Long delOrgId = forDelOrgIds.get(i);
            if (delOrgId == null || delOrgId == 0)
                continue;
            String cacheKeyFuncPerm = new StringBuilder("tree_disfunperm").append(DELIMITER).append(this.curCtrlTypeEntityNum).append(DELIMITER).append(delOrgId).toString();
            permPageCacheUtil.remove(cacheKeyFuncPerm);
        }
    }

    /**
     * Compares numerically by parsing each cached string, so the stored "100" matches 100.
     */
    private boolean ifLoadedOrgId(Long pOrgId) {
        Set<String> hasLoadedOrgIds = SerializationUtils.fromJsonString(permPageCacheUtil.get(PGCACHE_HASLOAD_ORGIDS), Set.class);
        boolean hasLoaded = false;
        for (String hasLoadedOrgId : hasLoadedOrgIds) {
            if (pOrgId.equals(Long.valueOf(hasLoadedOrgId))) {
                hasLoaded = true;
                break;
            }
        }
        return hasLoaded;
    }

    /**
     * Distinct org ids that already hold disabled permissions for this user under the current
     * dimension entity.
     */
    private List<Long> loadDisPermDimObjInfo(Long userId) {
        String sql = "select distinct FORGID from T_PERM_DISFUNPERM where FUSERID = ? and FDIMTYPE = ?";
        Object[] param = {userId, this.curCtrlTypeEntityNum};
        return DB.query(DBRoute.basedata, sql, param, new ResultSetHandler<List<Long>>() {
            @Override
            public List<Long> handle(ResultSet rs) throws SQLException {
                List<Long> list = new ArrayList<>(100);
                while (rs.next()) {
                    Long dimObjId = rs.getLong("FORGID");
                    list.add(dimObjId);
                }
                return list;
            }
        });
    }

    /**
     * Replaces all of the user's role relations for the current dimension with what list_org and
     * its list_role sub-entries show, reusing stored relation ids when user, object and role
     * match. Appends each row's object id to forReloadDimObjId. Returns false, after rollback, for
     * an invalid validity period or any failure.
     */
    protected boolean saveUserRoleRel(Long userId, List<Long> forReloadDimObjId, DynamicObject[] userRoleCollection){

        // An empty snapshot is reloaded from the database so stored ids can still be reused.
        if (userRoleCollection == null || userRoleCollection.length == 0){
            userRoleCollection = this.loadUserRoleInfo(userId);
        }
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();


        //记录已有的用户角色关系ID，保存时沿用原ID
        int userRoleCollectionLength = userRoleCollection.length;
        Map<String, String> userRoleMap = new HashMap<>(userRoleCollectionLength);
        for (int i = 0; i < userRoleCollectionLength; i++) {
            DynamicObject userRoleDObj = userRoleCollection[i];
            String userRoleId = userRoleDObj.getString("id");
            Long dimObjId = userRoleDObj.getLong(ITEMCLASS_ID);//组织
            String roleId = userRoleDObj.getString("role.id");
            // The key joins user, object and role, for example 5_100_7_ for user 5, org 100 and
            // role 7; the same format is built for each grid row below.
            String combineId = String.valueOf(userId) +
                    '_' + String.valueOf(dimObjId) +
                    '_' + roleId + '_';
            userRoleMap.put(combineId,userRoleId);
        }


        //先删除此用户在当前维度下的所有通用角色，再根据界面数据重新保存
        Set<String> roleIdSet = new HashSet<>();
        
        try (TXHandle h = TX.required()){
            try {
        	StringBuilder sql = new StringBuilder();
            // Every relation of the user under this dimension is deleted first, so roles removed
            // on screen disappear after the save.
            sql.append("delete from t_perm_userrole where fuserid = ? and fdimtype = ? ");
            DB.execute(DBRoute.permission,sql.toString(), new Object[]{userId, this.curCtrlTypeEntityNum});

            //循环所有机构分录，再遍历机构下的通用角色分录
            int entryRowCount = this.getModel().getEntryRowCount("list_org");
            List<DynamicObject> forSaveObjArr = new ArrayList<>();
            for (int i = 0; i < entryRowCount; i++) {
                // Making row i current is what makes the list_role reads below return that org's
                // roles.
                this.getModel().setEntryCurrentRowIndex("list_org", i);
                String strDimObjId = (String) this.getModel().getValue("dim_identity", i);
                forReloadDimObjId.add(Long.parseLong(strDimObjId));//此记录用于重新刷新组织下面数据的缓存
                Boolean includeSubOrg = (Boolean) this.getModel().getValue("org_include_sub", i);

                int subRoleCount = this.getModel().getEntryRowCount("list_role");
                for (int j = 0; j < subRoleCount; j++) {
                    String roleId = (String) this.getModel().getValue("role_identity", j);
                    roleIdSet.add(roleId);
                    String newCombineId = String.valueOf(userId) +
                            '_' + String.valueOf(strDimObjId) +
                            '_' + roleId + '_';
                    // A match with a stored key reuses its id, so an unchanged assignment keeps
                    // its primary key after the delete and save.
                    String oldUserRoleId = userRoleMap.get(newCombineId);

                    DynamicObject userRoleNewObj = BusinessDataServiceHelper.newDynamicObject(BIZOBJID);
                    forSaveObjArr.add(userRoleNewObj);
                    if (StringUtils.isNotEmpty(oldUserRoleId)){
                        userRoleNewObj.set("id", oldUserRoleId);
                    }

                    userRoleNewObj.set("org", Long.parseLong(strDimObjId));
                    userRoleNewObj.set("role", roleId);
                    userRoleNewObj.set("user", userId);
                    userRoleNewObj.set("dimtype", this.curCtrlTypeEntityNum);

                    if(enableValidateTime){
                        Date startTime = (Date)this.getModel().getValue("starttime", j);
                        Date endTime = (Date)this.getModel().getValue("endtime", j);
                        // A start after its end aborts the whole save; the earlier delete is
                        // rolled back and false returned.
                        if(null != startTime && null != endTime && startTime.after(endTime)){
                            getView().showErrorNotification(ResManager.loadKDString("存在不合法的权限分配有效期。",
                                    "UserAssignRolePlugin_18", SYSTEM_TYPE));
                            h.markRollback();
                            return false;
                        }
                        userRoleNewObj.set("starttime", startTime);
                        userRoleNewObj.set("endtime", endTime);
                    }

                    // The include-sub flag is saved only for organizations.
                    if(this.isOrgDimType){
                        userRoleNewObj.set("includesuborg", includeSubOrg);
                    }
                    userRoleNewObj.set("source", "2");

                }
            }

            // All relations are saved in one call, using the entity type of the first object.
            if(forSaveObjArr != null && forSaveObjArr.size() > 0) {
                SaveServiceHelper.save(forSaveObjArr.get(0).getDataEntityType(), forSaveObjArr.toArray());
            }
            } catch (Exception e1) {
            	logger.error("UserAssignRolePlugin.saveUserRoleRel tx error",e1);
            	h.markRollback();
                return false;
            }
        }

        //按角色涉及的应用和实体同步用户许可分组
        Map<String, List<String>> appEntityMap = PermissionServiceHelper.getAppEntityByRoleSet(roleIdSet);
        // License groups are updated after the transaction from the apps and entities of all roles
        // saved.
        LicenseServiceHelper.addUserLicGroupByBizAppAndBizObj(userId, appEntityMap);
        return true;
    }

    /**
     * Adds the id as a string, so 100 is stored as "100", the form ifLoadedOrgId parses back.
     */
    protected void recordLoadedOrgId(Long orgId) {
        Set<String> strOrgIds = null;
        String cacheStr = permPageCacheUtil.get(PGCACHE_HASLOAD_ORGIDS);
        if (StringUtils.isEmpty(cacheStr)) {
            strOrgIds = new HashSet<>();
        } else {
            strOrgIds = SerializationUtils.fromJsonString(cacheStr, Set.class);
        }
        strOrgIds.add(String.valueOf(orgId));
        this.permPageCacheUtil.put(PGCACHE_HASLOAD_ORGIDS, SerializationUtils.toJsonString(strOrgIds));
    }

    /**
     * Runs a full save: robot check, validation, role relations, disabled permissions, then cache
     * clearing; success is shown only if the role relations were saved.
     */
    private void save() {

        //获取所有的机器人用户
        List<Long> robotIds = PermCommonUtil.getRobotIds();
        //获取单据用户信息
        DynamicObject user = (DynamicObject) this.getModel().getValue("user");
        Long userId = (Long)user.getPkValue();
        String userName = user.getString("name");

        // The relation snapshot is loaded once and shared by validate and saveUserRoleRel.
        DynamicObject[] userRoleCollection = this.loadUserRoleInfo(userId);

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("list_org");
        // A robot user with any org rows is refused; with an empty grid the save continues.
        if(robotIds.contains(userId) && entryEntity.size() > 0){
            this.getView().showErrorNotification(ResManager.loadKDString("“机器人用户”不可通过“通用角色”进行授权。","RoleAssignUserPlugin_48", SYSTEM_TYPE));
            return;
        }
        boolean validateResult = this.validate(userId, userRoleCollection);
        if(!validateResult){
            return;
        }
        List<Long> forReloadOrgId = new ArrayList<Long>();
        boolean result = false;
        // Role relations are saved first; disabled permissions are saved even when that returned
        // false.
        result = this.saveUserRoleRel(userId, forReloadOrgId, userRoleCollection);

        try {
            //save into disfunperm from ui processed
            this.saveDisablePerm(userId);
        } finally {
            // Caches are cleared in finally, so they are dropped even if saving disabled
            // permissions throws.
            this.reloadCache(userId, forReloadOrgId);

            clearDomainCache(userId);	//清理领域模型缓存
        }

        // The change flags are reset only on success, so a failed save still prompts on close.
        if (result) {
            this.getModel().setDataChanged(false);
            this.permPageCacheUtil.remove("pgCache_custom_datachanged");
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "UserAssignRolePlugin_4", SYSTEM_TYPE));
        }
    }

    /**
     * Runs only when authority change notices are enabled: the user's form rights are dropped,
     * then roles that differ before and after save are collected and data rights are dropped for
     * each app and entity those roles' data rules touch. Failures are logged, not rethrown.
     */
    private void clearDomainCache(Long userId) {
    	if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
            try {
                List<Long> userIds = new ArrayList<>(10);
                userIds.add(userId);
                FormConfigFactory.cancelShowFormRights(userIds);

                String langStr = RequestContext.get().getLang().name();
                // 对比保存前后的维度角色，找出变化的角色
                List<LogDimRole> afterDimRole = PermDirectLogHelper.getDimRoleList(userId,langStr);
                // Changed roles are found by comparing the snapshot from before save with the
                // current list.
                List<LogDimRole> diffDimRole = LogDimRole.logCompare(preDimRole,afterDimRole);
                if(!CollectionUtils.isEmpty(diffDimRole)) {
                	Set<String> appEntityAllSet = new HashSet<>(16);
                	Set<String> roleIds  = diffDimRole.stream().map(x->x.getRoleId()).collect(Collectors.toSet());
                	// The old or the new data rule model supplies the app and entity pairs,
                	// depending on which is enabled.
                	if(PermCommonUtil.hasEnableOldDataRule()) {
                		for(String roleId : roleIds ) {
                			// 获取角色的旧数据规则
                			List<LogOldDataRule> oldDataRuleList = PermRoleLogHelper.getOldDataRuleList(roleId, langStr);
                			// Pairs are stored as appId|entityId strings so the set removes
                			// repeats across roles.
                			for(LogOldDataRule oldDataRule : oldDataRuleList) {
                				appEntityAllSet.add(oldDataRule.getAppId() + "|" + oldDataRule.getEntityId());
                			}
                		}
                	}else {
                		for(String roleId : roleIds ) {
                			LogNewDataRuleWrapper newDataRule = PermRoleLogHelper.getNewDataRule(roleId,langStr);
                			appEntityAllSet.addAll(newDataRule.getNewDRAppEntitySet());
                		}
                	}
                    
                    if(!CollectionUtils.isEmpty(appEntityAllSet)) {
                        List<Map<String, String>> appEntityAllList = appEntityAllSet.stream().map(x -> {
                            // Splitting at the first bar turns a string a|b into a one-entry map
                            // from a to b.
                            String[] split = x.split("\\|",2);
                            Map<String,String> map = new HashMap<>(2);
                            map.put(split[0],split[1]);
                            return map;
                        }).collect(Collectors.toList());
                        FormConfigFactory.cancelShowFormDataRights(userIds,appEntityAllList);
                    }

                }
            }catch (Exception e){
                logger.error("[clearDynamicCache]清除领域缓存异常",e);
            }
        }
    }

    /**
     * Joins each value's number with commas, for example numbers A and B give A,B; a null map
     * gives an empty string.
     */
    private String getChangeInfo(Map<Object, DynamicObject> map) {
        if (map == null) return "";
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (DynamicObject obj : map.values()) {
            sb.append(obj.getString("number"));
            if (i < map.size() - 1) {
                sb.append(',');
            }
            i++;
        }
        return sb.toString();
    }

    protected void reloadCache(Long userId, List<Long> orgIds) {
        // Caches for this user are removed one by one, while field, data, data rule and operation
        // rule caches are cleared for all users.
        UserAppCache.removeCache(userId);
        UserMenuCache.removeCache(userId);
        UserHasPermOrgCache.clearUserLoginOrgs(userId);
        UserHasPermDimObjCache.removeCache(userId);
        FieldPermissionCache.removeAllCache();
        DataPermissionCache.removeAllCache();
        DataRuleCache.removeAllCache();
        OperationRuleObjCache.removeAllCache();

        // The direct and general-role function permission service caches are cleared by type.
        CacheMrg.clearCache(CacheMrg.getType4UserDirectFunPermService());
        CacheMrg.clearCache(CacheMrg.getType4CommRoleFunPermService());
    }

    /**
     * Rejects the save when the operator edits their own roles, when an object appears twice, when
     * an object has no role, or when a role repeats within one object; each failure shows its
     * message and returns false.
     */
    private boolean validate(Long userId, DynamicObject[] userRoleCollection){
        Long adminId = Long.parseLong(RequestContext.get().getUserId());//用户id
        if(adminId.equals(userId)){
            this.getView().showErrorNotification(ResManager.loadKDString("不允许给自己授权。", "UserAssignRolePlugin_5", SYSTEM_TYPE));
            return false;
        }

        DynamicObjectCollection dimObjCollection = this.getModel().getEntryEntity("list_org");
        // With an empty grid and no stored relations there is nothing to save, so success is shown
        // but false stops the save.
        if(dimObjCollection.size() == 0 && (userRoleCollection == null || userRoleCollection.length == 0 || userRoleCollection[0] == null)){
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "UserAssignRolePlugin_4", SYSTEM_TYPE));
            return false;
        }

        String dimObjFieldKey = "";
        String dimName = "";
        // Organizations are read through org_number with a fixed label; other dimensions use
        // dim_num and the entity's display name.
        if(this.isOrgDimType){
            dimObjFieldKey = "org_number";
            dimName = ResManager.loadKDString("组织", "UserAssignRolePlugin_7", SYSTEM_TYPE);
        }else{
            dimObjFieldKey = "dim_num";
            dimName = this.getDimEntityName();
        }


        int dimObjCollectionSize = dimObjCollection.size();
        Set<Long> checkDuplicateOrg = new HashSet<>(dimObjCollectionSize);
        for (int i = 0; i < dimObjCollectionSize; i++) {
            DynamicObject dimObj = dimObjCollection.get(i);
            // Duplicates are detected by the object's id in the dimension field, so two rows for
            // the same object fail even if other fields differ.
            Long dimObjId = dimObj.getLong(dimObjFieldKey + ".id");

            String dimObjName = "";
            DynamicObject dimFieldObj = dimObj.getDynamicObject(dimObjFieldKey);
            if(dimFieldObj == null){
                dimObjName = "null";
            }else{
                dimObjName = dimFieldObj.getString("name");
            }

            if (checkDuplicateOrg.contains(dimObjId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("存在重复的", "UserAssignRolePlugin_8", SYSTEM_TYPE) + dimName + "。");
                return false;
            } else {
                checkDuplicateOrg.add(dimObjId);
            }
            DynamicObjectCollection roles = dimObj.getDynamicObjectCollection("list_role");
            if(roles.isEmpty()) {
                // Row numbers in the message start at 1, so index 0 is reported as row 1.
                String info = ResManager.loadResFormat("第%1行的 %2 未选择角色。",
                        "UserAssignRolePlugin_9", SYSTEM_TYPE, String.valueOf(i + 1), dimObjName);
                this.getView().showErrorNotification(info);
                return false;
            }
            int rolesSize = roles.size();

            Set<String> checkDuplicateRole = new HashSet<>(rolesSize);
            for (int j = 0; j < rolesSize; j++) {
                DynamicObject user = roles.get(j);
                // Role duplicates are compared by role id within one object; the same role under
                // different objects is allowed.
                String roleId = user.getString("role_number.id");
                if (checkDuplicateRole.contains(roleId)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s 存在重复的角色。", "UserAssignRolePlugin_12", SYSTEM_TYPE), dimObjName));
                    return false;
                } else {
                    checkDuplicateRole.add(roleId);
                }
            }
        }
        
        return true;
    }

    private void clearAllPageCache(){
        this.permPageCacheUtil.removeAllCustomCache();
    }

    private void clearEntry(String entryKey){
        this.getModel().deleteEntryData(entryKey);
    }

    /**
     * Empties both grids and the full tree and removes all custom page-cache entries;
     * changeUserByValue calls it before reloading for another user.
     */
    protected void clearAll(){
        this.clearEntry("list_org");
        this.clearEntry("list_role_batch");
        this.getView().updateView("list_role_batch");

        this.allFuncPermTreeView.deleteAllNodes();
        clearAllPageCache();
    }
    
    @Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		Object newValue = e.getChangeSet()[0].getNewValue();
		Object oldValue = e.getChangeSet()[0].getOldValue();
		String propName = e.getProperty().getName();
		// Clearing the user restores the old value without marking a change; a first assignment,
		// with no old value, is ignored; only a real change switches user.
		if(propName.equals("user")){
			if (newValue == null && oldValue != null) {
				getModel().setValue(e.getProperty().getName(), oldValue);
				getModel().setDataChanged(false);
				return;
			} else if (oldValue == null) {
				return;
		    }

			//走到这里时，就是正常的用户切换状态
            this.changeUserByValue(newValue, oldValue);

		}else if(propName.equals("help_role_batch")){//选中了新的通用角色，需要填充通用角色分录
			// Picked roles are added to list_role of each selected org, then all picked roles are
			// appended to the batch grid.
			if (newValue instanceof DynamicObjectCollection){
                DynamicObjectCollection doc = (DynamicObjectCollection) newValue;
                int docSize = doc.size();
                List<String> roleIds = new ArrayList<>(docSize);
                for (int i = 0; i < docSize; i++) {
                    // Each multi-select entry holds its role id under fbasedataid_Id.
                    roleIds.add(doc.get(i).getString("fbasedataid_Id"));
                }
            	EntryGrid eg = (EntryGrid)getControl("list_org");
            	int[] rowIndexs = eg.getSelectRows();
                for (int curRow : rowIndexs) {
                    // A fresh copy per org, so removing roles the org already has does not affect
                    // the next org.
                    List<Object> tempSelRoleIds = new LinkedList<>(roleIds);
					// Selecting with curRow focused switches list_role to that org before rows are
					// added.
					eg.selectRows(rowIndexs,curRow);
					//选中多个机构时，跳过机构下已有的角色
					if (rowIndexs.length > 1) {
						// With several orgs, roles the org already has are skipped; with one, the
						// picker already excluded the batch roles, which mirror that org's roles.
						DynamicObjectCollection roleCol = getModel().getEntryEntity("list_role");
						for(DynamicObject row : roleCol) {
							Object roleId = row.get("role_identity");
							tempSelRoleIds.remove(roleId);
						}
					}
					for(Object selRoleId : tempSelRoleIds ) {
						int curIndex = getModel().createNewEntryRow("list_role");
						getModel().setValue("role_identity", selRoleId, curIndex);
						getModel().setValue("role_number", selRoleId, curIndex);
					}
				}
                
				//批量分录将所有选中的角色填进去
				for(Object selRoleId : roleIds) {
					int curIndex = getModel().createNewEntryRow("list_role_batch");
					getModel().setValue("role_identity_batch", selRoleId, curIndex);
					getModel().setValue("role_number_batch", selRoleId, curIndex);
				}
			}
		}else if(propName.equals("starttime_batch")) {
			EntryGrid eg = (EntryGrid)getControl("list_org");
			int[] rowIndexs = eg.getSelectRows();
			// With one org, the batch row at the focus index is copied to the same index in
			// list_role; copyToBatFromSubEntry built the batch grid row for row from that org, so
			// the indexes match.
			if (rowIndexs.length == 1) {
				//选择单个机构的情况，直接同步到同一行
				eg = (EntryGrid)getControl("list_role_batch");
				int focusRow = eg.getEntryState().getFocusRow();
				Date startTime = (Date) getModel().getValue("starttime_batch",focusRow);
				getModel().setValue("starttime",startTime, focusRow);
			}else {
				// With several orgs, the role is looked up by id in each org's sub-entry and its
				// start time set on the first match.
				EntryGrid roleEg = (EntryGrid)getControl("list_role_batch");
				int focusRow = roleEg.getEntryState().getFocusRow();
				Date startTime = (Date)getModel().getValue("starttime_batch",focusRow);
				Object roleId = getModel().getValue("role_identity_batch", focusRow);
				for (int curRow : rowIndexs) {
					eg.selectRows(rowIndexs,curRow);
					//在每个机构的角色分录中找到同一角色并同步时间
					DynamicObjectCollection roleCol = getModel().getEntryEntity("list_role");
					// Counts position within list_role so the match's row index can be passed to
					// setValue.
					int focusRoleRow = 0;
					for(DynamicObject role : roleCol) {
						if (role.get("role_identity").equals(roleId)) {
                            getModel().setValue("starttime", startTime, focusRoleRow);
							break;
						}
						focusRoleRow++;
					}
				}
			}
		}else if(propName.equals("endtime_batch")) {
			EntryGrid eg = (EntryGrid)getControl("list_org");
			int[] rowIndexs = eg.getSelectRows();
			// Same as the start time case: one org copies by index, several orgs match by role id.
			if (rowIndexs.length == 1) {
				eg = (EntryGrid)getControl("list_role_batch");
				int focusRow = eg.getEntryState().getFocusRow();
				Date endTime = (Date)getModel().getValue("endtime_batch",focusRow);
				getModel().setValue("endtime",endTime,focusRow);
			}else {
				EntryGrid roleEg = (EntryGrid)getControl("list_role_batch");
				int focusRow = roleEg.getEntryState().getFocusRow();
				Date endTime = (Date)getModel().getValue("endtime_batch",focusRow);
				Object roleId = getModel().getValue("role_identity_batch", focusRow);
				for (int curRow : rowIndexs) {
					eg.selectRows(rowIndexs,curRow);
					//在每个机构的角色分录中找到同一角色并同步时间
					DynamicObjectCollection roleCol = getModel().getEntryEntity("list_role");
					int focusRoleRow = 0;
					for(DynamicObject role : roleCol) {
						if (role.get("role_identity").equals(roleId)) {
                            getModel().setValue("endtime", endTime, focusRoleRow);
							break;
						}
						focusRoleRow++;
					}
				}
			}
        }
	}

    protected void changeUserByValue(Object newValue, Object oldValue){
        if(newValue != null){
            boolean canSwitchToAnotherUser = false;
            Long newUserId=((DynamicObject)newValue).getLong("id");
            // User id 1 cannot be chosen here: the old value is put back, unless the old user is
            // also 1, in which case nothing changes.
            if (newUserId.equals(1L)) {
                if (oldValue != null) {
                    Long oldUserId = ((DynamicObject)oldValue).getLong("id");
                    if (oldUserId.equals(1L)) {
                        return;
                    }
                }
                getModel().setValue("user", oldValue);
            }else{
                canSwitchToAnotherUser = true;
            }

            if(canSwitchToAnotherUser){
                FormShowParameter param = getView().getFormShowParameter();
                String pageId = getView().getPageId();
                // The page id is split on bars and its third part replaced by the new user id;
                // a|b|5|c for user 5 becomes a|b|9|c for user 9.
                String[] pageIdSplit = pageId.split("\\|");
                String oldUserId = pageIdSplit[2];//此参数代表当前的用户编号信息
                pageIdSplit[2] = String.valueOf(newUserId);
                String newPageId = String.join("|", pageIdSplit);
                IFormView newFv = getView().getView(newPageId);
                // If a page for the new user is already open, this page resets its user, closes
                // and activates that tab.
                if (newFv != null){
                    //目标用户的页面已经打开，切换到该页面

                    Tab tab = (Tab)getView().getParentView().getParentView().getControl("_submaintab_");
                    if (tab != null) {
                    	this.getModel().setValue("user",oldUserId);//值设回原来的，避免弹出不必要的界面修改提示
                    	this.getModel().setDataChanged(false);
                        this.getView().close();//先关闭当前PAGEID所标识的界面
                        tab.activeTab(newPageId);//再激活当前PAGEID所标识的界面

                        getView().sendFormAction(getView().getParentView().getParentView());
                    }

                } else {
                    //在当前页面以新用户重新打开，并重新加载数据
                    param.getOpenStyle().setShowType(ShowType.InCurrentForm);
                    // Otherwise the form is shown again in place under the new page id.
                    param.setPageId(newPageId);

                    StringBuilder sbErrorInfo = new StringBuilder();
                    //如果当前的状态是编辑状态，那么需要释放互斥
                    if(this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)){
                        // In edit mode the old user's assignment lock is released before the new
                        // one is requested.
                        MutexHelper.release("bos_usergroup_user", "assignrole", oldUserId);
                    }
                    // If the new user's lock is held elsewhere the form opens in view mode.
                    if(MutexHelper.require("bos_usergroup_user", newUserId, "assignrole", true, sbErrorInfo)) {
                        this.getView().setStatus(OperationStatus.EDIT);
                    } else {
                        this.getView().setStatus(OperationStatus.VIEW);
                    }

                    param.setCustomParam("paramUserId", String.valueOf(newUserId));
                    this.getView().showForm(param);

                    // Grids, tree and page cache are cleared before reloading so nothing from the
                    // previous user remains.
                    this.clearAll();
                    this.reloadAllInfo();
                    this.getModel().setDataChanged(false);
                }
            }
        } else {
            if (oldValue != null) {
                getModel().setValue("user", oldValue);
            }
        }
    }

    /**
     * Keeps only relations whose object still exists in the current dimension entity; existence is
     * checked with one load of all referenced ids, and an empty input yields an empty array.
     */
    private DynamicObject[] filterOrgId(DynamicObject[] arrUserRole) {
        if(arrUserRole == null || arrUserRole.length == 0)
            return new DynamicObject[0];

        int arrUserRoleLength = arrUserRole.length;
        List<DynamicObject> newList = new ArrayList<>(arrUserRoleLength);
        Set<Long> tempIdList = new HashSet<>(arrUserRoleLength);
        for (int i = 0; i < arrUserRoleLength; i++){
            DynamicObject tempDObj = arrUserRole[i];
            newList.add(tempDObj);
            String orgId = tempDObj.getString("itemclass");//组织
            tempIdList.add(Long.parseLong(orgId));
        }

        DynamicObject[] existArray = BusinessDataServiceHelper.load(this.curCtrlTypeEntityNum, "id", new QFilter[] { new QFilter("id", "in", tempIdList) });
        List<DynamicObject> existIds = new ArrayList<>(existArray.length);
        for (DynamicObject existObj : existArray) {
            existIds.add(existObj);
        }

        Iterator<DynamicObject> iterator = newList.iterator();
        while (iterator.hasNext()){
            DynamicObject curObj = iterator.next();
            String curId = curObj.getString("org_id");

            boolean ifFound = false;
            Iterator<DynamicObject> iterator2 = existIds.iterator();
            while (iterator2.hasNext()){
                DynamicObject existObj = iterator2.next();
                String existId = existObj.getString("id");
                if (curId.equals(existId)){
                    ifFound = true;
                    break;
                }
            }
            if (!ifFound){
                iterator.remove();
            }

        }

        return newList.toArray(new DynamicObject[0]);
    }
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
        IDataModel model = getModel();
        // Either a model change or the custom change flag set after row deletion triggers a
        // confirmation; the close is cancelled and confirmCallBack finishes it.
        boolean ifChanged = (e.isCheckDataChange() && model.getDataChanged()) ||
			                 this.permPageCacheUtil.get("pgCache_custom_datachanged") != null ;

		if(ifChanged) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close", this);
            getView().showConfirm(ResManager.loadKDString("数据已经改变，是否继续退出？", "UserAssignRolePlugin_13", SYSTEM_TYPE), MessageBoxOptions.YesNo, confirmCallBacks);
            e.setCancel(true);
            return;
		}
         
        // The edit lock is released only when the close was not cancelled for confirmation.
        DynamicObject user = (DynamicObject) this.getModel().getValue("user");
        Long userId = user.getLong("id");
        if(this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)){
            MutexHelper.release("bos_usergroup_user", "assignrole", String.valueOf(userId));
        }
	}

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String opKey = null;
        if(e.getSource() instanceof FormOperate){
            opKey = ((FormOperate)e.getSource()).getOperateKey();
            // Before org rows are deleted, the row count is stored for afterDoOperation, and the
            // cached node and parent maps of each selected org are removed.
            if (opKey.equals("deleteentry_org")){
                //记录删除前的分录数，删除后据此判断是否删除了记录
                int rowCount = this.getModel().getEntryRowCount("list_org");
                // With no rows nothing is stored, and afterDoOperation then leaves the change flag
                // unset.
                if (rowCount > 0){
                    this.permPageCacheUtil.put("pgCache_orgRowCount_beforeDel", String.valueOf(rowCount));
                }
                //清除被删除机构的节点缓存
                List<Long> curSelOrgIds = this.getCurSelOrgIds();
                // For org 100 this removes nodeMap$100 and parentMap$100.
                for (Long selOrgId : curSelOrgIds) {
                    permPageCacheUtil.remove(PGCACHE_NODEMAP_PREFIX + selOrgId);
                    permPageCacheUtil.remove(PGCACHE_PARENTMAP_PREFIX + selOrgId);
                }
            }
        }
    }

    /**
     * Adds one list_org row per picked object in a single batch; both the identity and the
     * dimension field get the object id, and for organizations include-sub starts false.
     */
    private void fillDimEntryList(Map<Long, String> selDimObjInfos){
        //用于在机构分录上填充选中的机构信息
        String dimFieldKey = this.getDimFieldKey(this.curCtrlTypeEntityNum);
        // The fields are filled in init mode and the grid is refreshed once at the end.
        this.getModel().beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("dim_identity");//机构
        vs.addField("dimentitynum");//维度选择字段
        vs.addField("dim_name");
        vs.addField(dimFieldKey);
        // Organizations carry an extra include-sub column, so their rows have five values instead
        // of four.
        if("org_number".equals(dimFieldKey)){
            vs.addField("org_include_sub");
        }

        for (Map.Entry<Long, String> entry: selDimObjInfos.entrySet()){
            Long selDimObjId = entry.getKey();
            if("org_number".equals(dimFieldKey)){
                // Row values must follow the field order added above.
                vs.addRow(new Object[]{selDimObjId, this.curCtrlTypeEntityNum, entry.getValue(), selDimObjId, false});
            }else {
                vs.addRow(new Object[]{selDimObjId, this.curCtrlTypeEntityNum, entry.getValue(), selDimObjId});
            }
        }
        ((AbstractFormDataModel)getModel()).batchCreateNewEntryRow("list_org", vs);
        this.getModel().endInit();
        this.getView().updateView("list_org");
    }

    /**
     * Copies the roles of one org row into the batch grid; the batch rows are created in one step,
     * so index i of both grids names the same role, which the time handlers in propertyChanged
     * rely on.
     */
    public void copyToBatFromSubEntry(int curEntryRow) {
        this.getModel().setEntryCurrentRowIndex("list_org", curEntryRow);
        int rowCountListRole = this.getModel().getEntryRowCount("list_role");
        // An org without roles leaves the batch grid empty.
        if (rowCountListRole == 0) return;
        this.getModel().batchCreateNewEntryRow("list_role_batch", rowCountListRole);
        for (int index = 0; index < rowCountListRole; index++) {
            String roleIdentity = (String)this.getModel().getValue("role_identity",index);
            DynamicObject role = (DynamicObject) this.getModel().getValue("role_number",index);
            // A row with no role is skipped, leaving its batch row blank.
            if (role == null) continue;
            if (PermCommonUtil.isEnableValidateTime()){
                Date startTime = (Date)this.getModel().getValue("starttime",index);
                Date endTime = (Date)this.getModel().getValue("endtime",index);
                this.getModel().setValue("starttime_batch",startTime,index);
                this.getModel().setValue("endtime_batch",endTime,index);
            }
            this.getModel().setValue("role_identity_batch",roleIdentity,index);
            this.getModel().setValue("role_number_batch",role.get("id"),index);
        }
    }
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

        // The apps the operator is in charge of are cached before the user is set.
        this.loadSomeInfoToPageCache();//将管理员负责的应用加载到页面缓存中

        FormShowParameter fsp = this.getView().getFormShowParameter();
        // The user comes from paramUserId, set when switching users, or otherwise is the operator.
        String strUserId = (String)fsp.getCustomParam("paramUserId");//在创建单据时，直接赋上用户的值
        if (StringUtils.isEmpty(strUserId)){
            strUserId = RequestContext.get().getUserId();
        }

        // With no old value, propertyChanged returns without treating this as a user switch.
        this.getModel().setValue("user", Long.parseLong(strUserId));
    	
        // Columns are set before loading so the rows appear under the right dimension.
        this.setDimVisible();//根据控制维度不同，显示不同维度的机构
        this.reloadAllInfo();
	}

    /**
     * Caches the operator's charged apps as JSON; nothing is stored when the list is null or
     * empty.
     */
    protected void loadSomeInfoToPageCache(){
        //管理员用户
        Long adminUserId = Long.valueOf(RequestContext.get().getUserId());
        List<String> adminChargeApps = PermissionServiceHelper.getAdminChargeApps(adminUserId);
        if(adminChargeApps == null || adminChargeApps.isEmpty()){
            return;
        }
        this.permPageCacheUtil.put("pageCache_adminChargeApp", SerializationUtils.toJsonString(adminChargeApps));
    }
	
    private void setDimVisible(){
        //当前控制维度是组织时显示组织列，否则显示其他维度列
        this.getView().setVisible(this.isOrgDimType, new String[]{"org_number", "org_name", "org_include_sub"});//组织列
        // Exactly one of the two column groups is visible, according to isOrgDimType.
        this.getView().setVisible(!this.isOrgDimType, new String[]{"dim_num", "dim_name"});//其他维度列
    }

    /**
     * Ignores indexes beyond the grid, such as 3 when there are 3 rows; otherwise selects and
     * focuses the row and fires its click so the trees and batch grid load.
     */
    private void selectOrgListRow(int rowIndex){//0为第一行
        EntryGrid eg = this.getControl("list_org");
        int entryCount = this.getModel().getEntryRowCount("list_org");
        if (entryCount == 0 || rowIndex + 1 > entryCount){
            return;
        }

        eg.selectRows(rowIndex);
        eg.getEntryState().selectRow(rowIndex);
        eg.getEntryState().setFocusRow(rowIndex);
        eg.entryRowClick(rowIndex);
    }

    /**
     * Rebuilds the grids and then selects the first row, because the grid does not select a row on
     * its own.
     */
    protected void reloadAllInfo(){
        refreshForm();

        this.selectOrgListRow(0);//此分录控件没有某一行自动选中的功能，这里手动选中第一行
    }

    /**
     * Rebuilds list_org from the stored relations: one row per object, with its roles and optional
     * validity times in list_role.
     */
    protected final void refreshForm(){

        long userId = 0;

        userId = (Long)((DynamicObject)this.getModel().getValue("user")).getPkValue();

        DynamicObject[] userRoleCollection = this.loadUserRoleInfo(userId);
        // A single-org control type locks the grid and hides the two panels.
        boolean isSingleOrg = PermFormCommonUtil.isSingleOrg(curCtrlType);
        if(isSingleOrg){
            this.getView().setEnable(Boolean.FALSE, new String[]{this.getLeftEntryControlKey(), "baritem_org_add", "baritem_org_delete"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap", "flexpanelap2"});
        }

        int userRoleColLength = userRoleCollection.length;
        // With no stored relations, a single-org type gets one row for the root org, with
        // include-sub false for organizations; otherwise the grid is left as it is.
        if (userRoleColLength == 0){
            if(isSingleOrg) {//单组织且没有数据时，补一行根组织
                int rowIndex = this.getModel().createNewEntryRow("list_org");
                Long orgId = OrgUnitServiceHelper.getRootOrgId();
                this.getModel().setValue("dim_identity", orgId, rowIndex);
                if (this.isOrgDimType) {
                    this.getModel().setValue("org_number", orgId, rowIndex);
                    this.getModel().setValue("org_include_sub", false, rowIndex);

                }
                this.getModel().setEntryCurrentRowIndex("list_org", rowIndex);
            }
            return;
        }

        //按维度对象归集角色信息
        Map<Long, Boolean> orgInfoMap = new HashMap<>(userRoleColLength);
        // orgInfoMap keeps, per object, the include-sub flag of the last relation read for it.
        Map<Long, List<List<Object>>> orgRoleMap = new HashMap<>(userRoleColLength);
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        for (int i = 0; i < userRoleColLength; i++) {
            Long dimObjId = userRoleCollection[i].getLong(ITEMCLASS_ID);
            String roleId = userRoleCollection[i].getString("role.id");
            Boolean includeSub = userRoleCollection[i].getBoolean("includesuborg");
            orgInfoMap.put(dimObjId, includeSub);

            if (enableValidateTime) {
                Date startTime = userRoleCollection[i].getDate("starttime");
                Date endTime = userRoleCollection[i].getDate("endtime");
                // Each role becomes [roleId, start, end] with validity periods on, or [roleId]
                // without.
                orgRoleMap.computeIfAbsent(dimObjId, k -> new ArrayList<>()).add(Arrays.asList(roleId, startTime, endTime));
            } else {
                List<Object> list = new ArrayList<>();
                list.add(roleId);
                orgRoleMap.computeIfAbsent(dimObjId, k -> new ArrayList<>()).add(list);
            }
        }

        // All existing org rows are deleted at once before the grouped rows are created.
        this.getModel().deleteEntryData("list_org");//一次性删除所有的机构分录
        for (Map.Entry<Long, List<List<Object>>> entry : orgRoleMap.entrySet()){
            Long dimObjId = entry.getKey();
            Boolean includeSub = orgInfoMap.get(dimObjId);
            List<List<Object>> roleInfos = entry.getValue();

            int rowIndex = this.getModel().createNewEntryRow("list_org");
            this.getModel().setValue("dim_identity", dimObjId, rowIndex);
            if (this.isOrgDimType) {
                this.getModel().setValue("org_number", dimObjId, rowIndex);
                this.getModel().setValue("org_include_sub", includeSub, rowIndex);
            } else {
                this.getModel().setValue("dimentitynum", this.curCtrlTypeEntityNum, rowIndex);//控制维度
                this.getModel().setValue("dim_num", dimObjId, rowIndex);//维度
                // If the dimension object has been deleted, dObjFromCache is null and no name is
                // set.
                DynamicObject dObjFromCache = BusinessDataServiceHelper.loadSingleFromCache(dimObjId, this.curCtrlTypeEntityNum);
                // The dimension's name is set only when the object loads and its type is base
                // data.
                IDataEntityType dataEntityType = dObjFromCache == null ? null : dObjFromCache.getDataEntityType();
                if(dataEntityType instanceof BasedataEntityType){
                    BasedataEntityType bet = (BasedataEntityType)dataEntityType;
                    String dimObjName = dObjFromCache.getString(bet.getNameProperty());//维度名称
                    this.getModel().setValue("dim_name", dimObjName, rowIndex);//维度名称
                }
            }
            this.getModel().setEntryCurrentRowIndex("list_org", rowIndex);//设置当前行，以便填写其下的通用角色


            //填充权限内容
            for (List<Object> roleInfo : roleInfos){
                // Role rows go into the sub-entry of the current org row set just above.
                int subRowIndex = this.getModel().createNewEntryRow("list_role");
                this.getModel().setValue("role_identity", roleInfo.get(0), subRowIndex);
                this.getModel().setValue("role_number", roleInfo.get(0), subRowIndex);

                if (enableValidateTime) {
                    this.getModel().setValue("starttime", roleInfo.get(1), subRowIndex);
                    this.getModel().setValue("endtime", roleInfo.get(2), subRowIndex);
                }
            }
        }
        this.getView().updateView("list_role");
    }

    /**
     * Loads the user's relations for the current dimension from perm_userrole_multype; validity
     * fields are selected only when enabled, matching what refreshForm and saveUserRoleRel read.
     */
    private DynamicObject[] loadUserRoleInfo(Long userId){
        QFilter[] arrQf = new QFilter[]{
                new QFilter("user", "=", userId),
                new QFilter(ITEMCLASSTYPEFIELD, "=", this.curCtrlTypeEntityNum)
        };

        //启用有效期时，一并查询有效期字段
        StringBuilder sbSelectedField = new StringBuilder("id")
                .append(',').append(ITEMCLASS)
                .append(',').append(ITEMCLASSTYPEFIELD)
                .append(',').append("role.id")
                .append(',').append("includesuborg");
        // The selected field list must include every field read from these objects later.
        if(PermCommonUtil.isEnableValidateTime()){
            sbSelectedField.append(',').append("starttime").append(',').append("endtime");
        }
        String selectedField = sbSelectedField.toString();

        DynamicObject[] userRoleCollection = BusinessDataServiceHelper.load("perm_userrole_multype",
                selectedField, arrQf);
        userRoleCollection = Arrays.stream(userRoleCollection).filter(tempDObj -> {
            //过滤掉组织已不存在的脏数据
            DynamicObject itemclass = tempDObj.getDynamicObject(ITEMCLASS);
            String dimType = tempDObj.getString(ITEMCLASSTYPEFIELD);
            if(null == itemclass && "bos_org".endsWith(dimType)){
                return false;
            }
            return true;
        }).toArray(DynamicObject[]::new);
        return userRoleCollection;
    }

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		String callBackId =  e.getCallBackId();
		if(callBackId.equals("continue_close")){
			if(e.getResult() == MessageBoxResult.Yes){
                // The form is closed on the client side without beforeClosed, so the lock is released here.
                DynamicObject user = (DynamicObject) this.getModel().getValue("user");
                // The user and edit status are checked before releasing, since the user can be
                // empty.
                if (user != null && this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                    MutexHelper.release("bos_usergroup_user", "assignrole", String.valueOf(user.getLong("id")));
                }
                PermFormCommonUtil.closeClientForm(this.getView());
            }
       }
	}

	/**
	 * 非管理员用户不允许打开此界面
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		// A special-user flag skips every check; a provided unable message cancels with that text;
		// otherwise only admin users or admin partner users may open the form.
		String showFormSpecial = (String)e.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
		if("true".equals(showFormSpecial))return;//针对特例不做拦截处理
        String unableShowInfo = (String)e.getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
        if(StringUtils.isNotEmpty(unableShowInfo)){
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
            return;
        }

        Long userId = Long.valueOf(RequestContext.get().getUserId());
		//判断当前用户是否是管理员或管理员伙伴用户
		boolean isAdminUser = PermissionServiceHelper.isAdminUser(userId);
		// Admin users and admin partner users pass; anyone else gets the cancel message.
		if (isAdminUser || PermFormCommonUtil.isAdminPartnerUser(userId))
			return;
		e.setCancel(true);
		e.setCancelMessage(ResManager.loadKDString("你不是管理员,无权限进行此操作","UserAssignRolePlugin_14", SYSTEM_TYPE));
	}
	
	//获取当前控制维度的字段KEY
	private String getDimFieldKey(String dimType){
		String dimObjFieldKey = null;
		// Organizations use org_number; every other dimension uses dim_num.
		if("bos_org".equals(dimType)){
			dimObjFieldKey = "org_number";
		}else{
			dimObjFieldKey = "dim_num";
		}
		return dimObjFieldKey;
	}
	
	//获取当前控制维度单据的名称
	private String getDimEntityName() {
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(this.curCtrlTypeEntityNum);
        // Returns the current entity's display name in the current locale, used in the duplicate
        // message.
        return dataEntityType.getDisplayName().getLocaleValue();
	}

    /**
     * Reads object ids from the form parameter: splits on commas, drops empty tokens and trims the
     * rest, so "12,,34" gives [12, 34].
     */
    public List<String> getDimObjIdsFromFsp(){
        List<String> resultList = new ArrayList<>();
        String dimObjIds = (String)this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimensionObjIds");
        if (StringUtils.isNotEmpty(dimObjIds)){
            String[] arrDimObjId = dimObjIds.split(",");
            for (String dimObjId : arrDimObjId) {
                if(!StringUtils.isEmpty(dimObjId)){
                    dimObjId = dimObjId.trim();
                    resultList.add(dimObjId);
                }
            }
        }
        return resultList;
    }

    private String getCtrlTypeName(){
        // Lookup order is page cache, then form parameter, then the name of the perm_ctrltype
        // record whose bizobjectid is the current entity; the value found is cached.
        String ctrlTypeName = this.permPageCacheUtil.get("FormShowParam_CtrlType_Name");
        if (StringUtils.isNotEmpty(ctrlTypeName)){
            return ctrlTypeName;
        }
        ctrlTypeName = (String)this.getView().getFormShowParameter().getCustomParam("FormShowParam_CtrlType_Name");
        if (StringUtils.isNotEmpty(ctrlTypeName)){
        	permPageCacheUtil.put("FormShowParam_CtrlType_Name",ctrlTypeName);
        	return ctrlTypeName;
        }


        DynamicObject curCtryTypeObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype", "name", new QFilter[]{new QFilter("bizobjectid", "=", this.curCtrlTypeEntityNum)});
        ctrlTypeName = curCtryTypeObj.getLocaleString("name").getLocaleValue();
        permPageCacheUtil.put("FormShowParam_CtrlType_Name",ctrlTypeName);
        return ctrlTypeName;
    }

    private String getCtrlType(){
        // Lookup order is page cache, the edit parameter, the entry parameter, then the default
        // DIM_ORG; the result is cached.
        String dimType = this.permPageCacheUtil.get("FormShowParam_dimension");
        if (StringUtils.isNotEmpty(dimType)) {
            return dimType;
        }
        dimType = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension_edit");//优先获取联动过来的DIM_TYPE
        if (StringUtils.isEmpty(dimType)) {
            dimType = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");//其次获取入口参数的的DIM_TYPE
        }
        if (StringUtils.isEmpty(dimType)) {
            dimType = "DIM_ORG";
        } else {
            // Only the first of several comma-separated types is used, for example A,B keeps A,
            // and it is mapped through getSuitableDimType.
            String[] dimTypes = dimType.split(",");
            if (dimTypes.length > 1) {
                logger.error("其他体系传参不合约定，没有编辑状态，且隔离维度为多个");
            }
            dimType = dimTypes[0];
            String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
            dimType = suitableDimType[0];
        }
        permPageCacheUtil.put("FormShowParam_dimension",dimType);
        return dimType;
    }

    private String getCtrlTypeEntityNum(String curCtrlType){

        // Lookup order is page cache, form parameter, then the bizobjectid of the perm_ctrltype
        // record numbered with the control type; the value found is cached.
        String ctrlTypeEntNum = this.permPageCacheUtil.get("FormShowParam_CtrlType_EntityNum");
        if (StringUtils.isNotEmpty(ctrlTypeEntNum)){
            return ctrlTypeEntNum;
        }

        ctrlTypeEntNum = (String)this.getView().getFormShowParameter().getCustomParam("FormShowParam_CtrlType_EntityNum");
        if (StringUtils.isNotEmpty(ctrlTypeEntNum)){
        	this.permPageCacheUtil.put("FormShowParam_CtrlType_EntityNum",ctrlTypeEntNum);
        	return ctrlTypeEntNum;
        }

        DynamicObject curCtrlTypeObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype", "bizobjectid.id", new QFilter[]{new QFilter("number", "=", curCtrlType)});
        ctrlTypeEntNum = curCtrlTypeObj.getString("bizobjectid.id");
        this.permPageCacheUtil.put("FormShowParam_CtrlType_EntityNum",ctrlTypeEntNum);
        return ctrlTypeEntNum;
    }

}
