/*
 * Adds a mandatory use-organization filter to a mobile base-data list and keeps the list query, F7
 * lookups and data provider bound to the chosen organization. mobFilterSortInit inserts the column
 * and seeds its default, mobFilterSortSearchClick records the user's choice, setFilter turns the
 * cached choice into query filters, and beforeCreateListDataProvider hands the organization to the
 * provider. These steps share state through the page cache keys createOrg, verifyOrg and
 * customfilter, and through the fields allUseOrg and qfilter. initialize must run first, because
 * in single-organization mode the licence mode it stores makes setFilter and mobFilterSortInit
 * skip all organization handling.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.provider.BaseDataListProvider;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.MobFilterSortInitArgs;
import kd.bos.form.events.MobFilterSortSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.license.api.ILicenseService;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobF7SelectedList;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class BaseDataMobListPlugin extends AbstractMobListPlugin{

    // 许可模式
    private int modelType = 0;
    // 起始机构模式
    private static final int ORG_MANAGE_MODE_SINGLE = 1;

    /**
     * 使用组织名称Key
     */
    private static final String USEORG_FILEDNAME = "useorg.name";
    /**
     * 使用组织Key
     */
    private static final String USEORG_FILEID = "useorg.id";
    
    /**
     * Page cache key that holds the current use organization id as a string. mobFilterSortInit and
     * beforeCreateListDataProvider read it to pick the default organization.
     */
    private static final String PRO_CREATEORG = "createOrg";
    
    /**
     * Page cache key that is always written together with createOrg, with the same value, each
     * time the organization is set.
     */
    private static final String VERIFYORG = "verifyOrg";

    private static final String BASEDATALISTPLUGIN_0 = "BaseDataListPlugin_0";
    
    private static final String USEORG = "useorg";

    private static final String VIEWID = "view.id";

    private static final String ISCTRLUNIT = "isctrlunit";

    private static final String CUSTOMFILTER = "customfilter";

    private static final String FIELDNAME = "FieldName";

    private static final String VALUE = "Value";

    private static final String ORGVIEWSCHEMENUMBER = "orgViewSchemeNumber";

    /**
     * Permission item id passed to every permission lookup in this class, both the
     * permitted-organization queries and the data rule.
     */
    private static final String QUERY_PERM = "47150e89000000ac";

    private static final String ORG_ENTITY = "bos_org";

    /**
     * Organization structure entity, queried for the ids of organizations that are control units
     * under a given view.
     */
    private static final String ENTITYID_ORG_STRUCTURE = "bos_org_structure";

    /**
     * 可见范围使用组织集合
     */
    private DynamicObjectCollection allUseOrg = null;
    /**
     * 过滤条件
     */
    private Map<String, List<Map<String, List<Object>>>> filterValues = null;
    /**
     * 切换组织后更新数据的条件
     */
    private List<Map<String, List<Object>>> customfilter = null;
    /**
     * 定义默认使用组织
     */
    private QFilter qfilter;

    /**
     * Calls addListSelectedListener on the "selected" mobile control only when the form has that
     * control, so forms without it are left untouched.
     */
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        MobF7SelectedList selectlist = (MobF7SelectedList) this.getControl("selected");
        if (selectlist != null) {
            selectlist.addListSelectedListener(null);
        }
    }

    /**
     * Reads the licence mode once per plugin instance. In single-organization mode both
     * organization cache keys get the context org id, so beforeCreateListDataProvider later finds
     * createOrg set and uses the login organization.
     */
    public void initialize(){
        ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
        this.modelType = licenseService.getModeType();
        if (this.modelType == ORG_MANAGE_MODE_SINGLE) {// 起始机构模式使用当前上下文的业务组织
            Long orgId = RequestContext.get().getOrgId();
            getPageCache().put(PRO_CREATEORG, String.valueOf(orgId));
            getPageCache().put(VERIFYORG,String.valueOf(orgId));
        }
    }

    /**
     * Narrows the F7 picker of the use-organization id field to control units under the entity's
     * control view. These are further limited to organizations the user may query, unless the user
     * holds permission on all of them. Any other field goes straight to the base handler.
     */
    @Override
    public void mobFilterSortBeforeF7Select(BeforeFilterF7SelectEvent args){
        if(USEORG_FILEID.equals(args.getFieldName())){
            //使用者权限过滤
            long userId = RequestContext.get().getCurrUserId();
            String appid = getAppId();
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appid, this.getEntityNumber(), QUERY_PERM);
            if (result == null) {
                return;
            }
            // This first idsFilter targets the org field of the organization structure and joins
            // the structure query only when the user lacks all-organization permission. It is
            // later rebound to an id filter over the collected ids.
            QFilter idsFilter = new QFilter("org", "in", result.getHasPermOrgs());

            List<QFilter> filterList = new ArrayList<>();
            /**
             *  组织在指定视图下（传递方式、默认显示当前使用组织 两种方式下的视图id），(有查询权限)的控制单元下
             */
            String entityType = ((AbstractListView) this.getView()).getEntityTypeId();

            DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityType);//新增过滤视图
            List<Long> viewOrgIds = new ArrayList<>();
            String view = "";
            if (null == ctrlview) {//向下兼容时，没有的话获取默认视图（标准普通生产型） view id 16
                view = "16";
            } else {
                view = ctrlview.getString("id");//新增过滤视图
                // The view number reaches the picker through custom params only when a control
                // view exists; the fallback view sends nothing.
                args.getCustomParams().put(ORGVIEWSCHEMENUMBER, ctrlview.getString("number"));
            }
            QFilter viewFilter = new QFilter(VIEWID,"=",Long.valueOf(view));//标准普通生产型
            QFilter ctrlUnitFilter = new QFilter(ISCTRLUNIT,"=",Boolean.TRUE);//控制单元


            // With all-organization permission the permission list is left out, so every control
            // unit in the view qualifies.
            QFilter[] qfilters = null;
            if (result.hasAllOrgPerm()) {
                qfilters = new QFilter[]{viewFilter, ctrlUnitFilter};
            } else {
                qfilters = new QFilter[]{viewFilter, ctrlUnitFilter, idsFilter};
            }
            ORM orm = ORM.create();
            // Collects the non-null org ids in query order. The contains check keeps each id only
            // once, even when several structure rows share it.
            try (DataSet ds = orm.queryDataSet(BaseDataListPlugin.class.getName(),
                    ENTITYID_ORG_STRUCTURE, "org.id", qfilters)) {
                Iterator<Row> iter = ds.iterator();
                while (iter.hasNext()) {
                    Row row = iter.next();
                    if (row.getLong("org.id") != null && !viewOrgIds.contains(row.getLong("org.id"))) {
                        viewOrgIds.add(row.getLong("org.id"));
                    }
                }
            }

            // Rebinds idsFilter to the id field, so the custom filter handed to the picker matches
            // organizations by their own id.
            idsFilter = new QFilter("id","in",viewOrgIds);
            filterList.add(idsFilter);

            IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entityType);
            if(baseDataCtrlPlugin!=null){
                QFilter extendOrgQfilter = baseDataCtrlPlugin.getExtendOrgQFilter();
                if(extendOrgQfilter!=null){
                    filterList.add(extendOrgQfilter);
                    // The extension filter from the entity's control plugin goes straight into the
                    // picker's filters, next to the id filter added below.
                    args.getQfilters().add(extendOrgQfilter);
                }
            }

            args.addCustomQFilter(idsFilter);
        }
        super.mobFilterSortBeforeF7Select(args);
    }



    //组织切换后，重新赋值更新缓存值
    @Override
    public void mobFilterSortSearchClick(MobFilterSortSearchClickArgs args){
        // Stores the submitted filter values in filterValues and caches their custom-filter part
        // as JSON for setFilter. It then copies the first use-organization value into createOrg
        // and verifyOrg. When no custom filter list is submitted, nothing is cached and the base
        // handler is not called.
        filterValues =  args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customFiterList = filterValues
                .get("customfilter");
        if (customFiterList == null) {
            return;
        }
        // Serialization happens before the loop, so the cached JSON keeps the use-organization
        // entry even though the loop removes it from the live list that the base handler receives.
        String customfilterSer = SerializationUtils.toJsonString(customFiterList);
        getPageCache().remove("customfilter");
        getPageCache().put("customfilter",customfilterSer);
        String orgId = null;
        for(Iterator<Map<String, List<Object>>> iterator = customFiterList.iterator();iterator.hasNext();){
            Map<String, List<Object>> customFiter = iterator.next();
            List<Object> fieldNames = customFiter.get("FieldName");
            if (fieldNames == null || fieldNames.size() == 0) {
                continue;
            }
            // Matches either the name form or the id form of the field; entries with an empty
            // Value list are skipped and the search goes on. Example: [{FieldName:[useorg.id],
            // Value:[100]}] stores "100" in both keys and leaves the live list empty.
            if (USEORG_FILEDNAME.equals(fieldNames.get(0)) || USEORG_FILEID.equals(fieldNames.get(0))) {
                List<Object> orgIds = customFiter.get("Value");
                if (orgIds == null || orgIds.size() == 0) {
                    continue;
                }
                orgId = String.valueOf(orgIds.get(0));
                iterator.remove();
                getPageCache().put(PRO_CREATEORG,String.valueOf(orgId));
                getPageCache().put(VERIFYORG,String.valueOf(orgId));
                // Only the first matching entry that has a value is used.
                break;
            }
        }
        super.mobFilterSortSearchClick(args);
    }

    /**
     * Rebuilds the list query from the cached custom filter. The use-organization entry becomes a
     * base-data filter that replaces any useorg.id filter, and the user's data rule for that
     * organization is appended. Returns without touching the filters in single-organization mode,
     * or when no custom filter has been cached yet.
     */
    @Override
    public void setFilter(SetFilterEvent event){
        if (modelType == ORG_MANAGE_MODE_SINGLE) {// 起始机构模式下，不需要设置过滤条件
            return;
        }

        String customFilterSer = getPageCache().get(CUSTOMFILTER);
        if(customFilterSer == null){
            return;
        }

        boolean isNewModel = BaseDataCommonService.isNewModel(this.getEntityNumber());
        
        boolean isBaseDataListProvider = isBaseDataListProvider(event);

        // Holds at most one id. setFilterAppend fills it when the organization value is a Long or
        // a numeric string, and it scopes the data rule below.
        List<Long> orgIds = new ArrayList<>(1);
        customfilter =  (List<Map<String, List<Object>>>) SerializationUtils.fromJsonString(customFilterSer, ArrayList.class);
        // The loop stops at the first use-organization entry. All three branches build qfilter the
        // same way. Only a new-model entity whose list already uses BaseDataListProvider also
        // pushes the org id into that provider. If no entry names the use organization, qfilter
        // keeps the value set by an earlier call, or stays null.
        for(Map<String, List<Object>> customFilter : customfilter){
            List<Object> fieldNames = customFilter.get(FIELDNAME);
            if(CollectionUtils.isEmpty(fieldNames)){
                continue;
            }
            boolean includeUseOrgId = USEORG_FILEDNAME.equals(fieldNames.get(0)) || USEORG_FILEID.equals(fieldNames.get(0));
            if(!isNewModel && includeUseOrgId){//旧模式
                setFilterAppend(customFilter,orgIds);
                break;
            }
            if(!isBaseDataListProvider && isNewModel && includeUseOrgId){// 明确新模式，且界面无制定数据提供器
                setFilterAppend(customFilter,orgIds);
                break;
            }
            if (isNewModel && includeUseOrgId) {// 新模式
                setFilterAppend(customFilter,orgIds);
                List<Object> orgFilterIds = customFilter.get("Value");
                if (!CollectionUtils.isEmpty(orgFilterIds)) {
                    Object orgId = orgFilterIds.get(0);
                    // The id is parsed from the value's toString, so a non-numeric value throws
                    // NumberFormatException here.
                    if (StringUtils.isNotBlank(orgId)) {
                        setProviderOrgId(Long.valueOf(orgId.toString()));
                    }
                }
                break;
            }
        }
        
        List<QFilter> filters = event.getQFilters();
        // Any useorg.id filter already on the event is dropped, so the organization restriction
        // comes only from qfilter. The removal happens even when qfilter is null.
        filters.removeIf(filter->filter.getProperty().equals(USEORG_FILEID));
        if(qfilter!=null){
            filters.add(qfilter);
            event.setQFilters(filters);
        }

        long userId = RequestContext.get().getCurrUserId();
        String appId = this.getView().getFormShowParameter().getAppId();
        PermissionService permissionService= ServiceFactory.getService(PermissionService.class);
        // The data rule is requested for the orgIds collected above; that list is empty when the
        // organization value was blank.
        QFilter dataPermissionFilter = permissionService.getDataRuleWithoutDim(userId,appId,this.getEntityNumber(),QUERY_PERM,orgIds);
        if(dataPermissionFilter!=null){
        	filters.add(dataPermissionFilter);
        }

        super.setFilter(event);
    }

    /**
     * 是否使用默认的基础资料列表数据提供器
     * @return
     */
    private boolean isBaseDataListProvider(SetFilterEvent event) {
    	// Walks from the event source to the list model to the provider; a missing source or model
    	// counts as not using BaseDataListProvider.
    	BillList billList = (BillList) event.getSource();
        if (null == billList) {
            return false;
        }
        IListModel listModel = billList.getListModel();
        if (null == listModel) {
            return false;
        }
        IListDataProvider provider = listModel.getProvider();
        return provider instanceof BaseDataListProvider;
	}

	/**
	 * Turns the first Value of one custom-filter entry into qfilter. Example: Value ["100"] takes
	 * the String branch, parses 100, asks BaseDataServiceHelper for the entity's base-data filter
	 * for organization 100, and adds 100 to orgIds. Value [100L] takes the Long branch with the
	 * same result. A value of any other type leaves both qfilter and orgIds unchanged.
	 */
	private void setFilterAppend(Map<String, List<Object>> customFiter, List<Long> orgIds) {
        List<Object> orgFilterIds = customFiter.get(VALUE);
        //orgFilterIds若为空，赋一个id的值
        //在org字段上 “=”id=-1，查不到数据
        if(orgFilterIds == null || orgFilterIds.size() == 0 || orgFilterIds.get(0) == null || StringUtils.isBlank(orgFilterIds.get(0))){
            qfilter = new QFilter("id","=",-1L);
            return;
        }
        if (orgFilterIds.get(0) != null && orgFilterIds.get(0) instanceof Long ) {
            qfilter = BaseDataServiceHelper.getBaseDataFilter(this.getEntityNumber(),(Long)orgFilterIds.get(0));
            orgIds.add((Long)orgFilterIds.get(0));
        } else if (orgFilterIds.get(0) != null && orgFilterIds.get(0) instanceof String) {
            qfilter = BaseDataServiceHelper.getBaseDataFilter(this.getEntityNumber(),Long.valueOf((String)orgFilterIds.get(0)));
            orgIds.add(Long.valueOf((String)orgFilterIds.get(0)));
        }
    }

    /**
     * Puts the use-organization column first in the mobile filter panel and seeds its default
     * value. Nothing is added in single-organization mode, on lookup lists, or when the column is
     * already in the list.
     */
    @Override
    public void mobFilterSortInit(MobFilterSortInitArgs args){
        super.mobFilterSortInit(args);
        
        if (modelType == ORG_MANAGE_MODE_SINGLE) {// 起始机构模式下，不需要添加使用组织过滤栏位
            return;
        }

        List<FilterColumn> filterColumnList = args.getMobFilterSortInitEvent().getFilterColumns();
        LocaleString orgPropertyName = this.getBizOrgName();
        // 判断当前界面是否查询参照
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // 参照界面不需要添加使用组织过滤栏位
        if(listShowParameter.isLookUp()){
            return;
        }

        String entityType = ((AbstractListView) this.getView()).getEntityTypeId();
        //如果存在使用组织，默认在第一位展示
        FilterColumn  orgColumn = args.getMobFilterSortInitEvent().getFilterColumn(USEORG_FILEDNAME);
        // When the event has no useorg.name column, a mandatory, non-entity column is built,
        // captioned with the entity's organization label.
        if(orgColumn == null){
            orgColumn = new CommonFilterColumn();
            orgColumn.setCaption(orgPropertyName);
            orgColumn.setFieldName(USEORG_FILEDNAME);
            ((CommonFilterColumn) orgColumn).setMustInput(true);
            orgColumn.setEntityField(false);
        }
        if(filterColumnList.contains(orgColumn)){
            return;
        }
        // allUseOrg is fetched once per plugin instance. It is shared with
        // beforeCreateListDataProvider, and whichever method runs first fills it.
        if(allUseOrg == null){
            allUseOrg = getAllUseOrg(entityType);
        }
        // getDefaultUseOrg returns null when no organization qualifies; if createOrg is also
        // blank, the column default is then null.
        String defaultOrg = getDefaultUseOrg(allUseOrg);
        orgColumn.setType("enum");
        // A non-blank createOrg, set by initialization or an earlier search, wins over the
        // computed default.
        String createOrg = getPageCache().get(PRO_CREATEORG);
        if(StringUtils.isBlank(createOrg)){
            orgColumn.setDefaultValue(defaultOrg);
        }else{
            orgColumn.setDefaultValue(createOrg);
        }
        filterColumnList.add(0,orgColumn);
        //设置过滤条件默认值
        if(filterValues==null){
            filterValues = new HashMap<>();
            filterValues.put("fastfilter",new ArrayList<Map<String, List<Object>>>());
            filterValues.put("customfilter",new ArrayList<Map<String, List<Object>>>());
            // Every column contributes a FieldName entry, but only the org column and columns with
            // default values get a Value, and entries without a Value are dropped. Example:
            // columns useorg.name, status with default A, and number with no default, plus default
            // org 10, give
            // [{FieldName:[useorg.name],Value:["10"]},{FieldName:[status],Value:[A]}].
            for (FilterColumn filterColumn : filterColumnList) {
                Map<String,List<Object>> customFiter = new HashMap<>();
                List<Object> fieldName = new ArrayList<>();
                fieldName.add(filterColumn.getFieldName());
                customFiter.put("FieldName",fieldName);
                if(USEORG_FILEDNAME.equals(filterColumn.getFieldName())){
                    List<Object> value = new ArrayList<>();
                    // The org value also refreshes both cache keys, so createOrg holds the default
                    // even when it was computed from allUseOrg.
                    if(StringUtils.isBlank(createOrg)){
                        value.add(defaultOrg);
                        getPageCache().put(PRO_CREATEORG,defaultOrg);
                        getPageCache().put(VERIFYORG,defaultOrg);
                    }else{
                        value.add(createOrg);
                        getPageCache().put(PRO_CREATEORG,createOrg);
                        getPageCache().put(VERIFYORG,createOrg);
                    }
                    customFiter.put("Value",value);
                }else{
                    if(filterColumn.getDefaultValues()!=null && filterColumn.getDefaultValues().size()>0){
                        customFiter.put("Value",filterColumn.getDefaultValues());
                    }
                }
                if(customFiter.get("Value")!=null){
                    filterValues.get("customfilter").add(customFiter);
                }
            }
            // 初始化filter值给页面缓存
            customfilter = filterValues.get("customfilter");
            String customfilterSer = SerializationUtils.toJsonString(customfilter);
            getPageCache().put(CUSTOMFILTER,customfilterSer);
        }
    }

    /**
     * Builds the caption for the organization column. Lookup lists always get the generic
     * localized label. Other lists get the display name of the entity's useorg property, or the
     * same label when the entity has no such property.
     */
    private LocaleString getBizOrgName(){
        LocaleString orgPropertyName = null;
        // 判断当前界面是否查询参照
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // 参照界面不需要添加使用组织过滤栏位
        if(listShowParameter.isLookUp()){
            return new LocaleString(ResManager.loadKDString("业务组织", BASEDATALISTPLUGIN_0,
                    "BaseDataListPlugin_20", new Object[0]));
        }
        String entityType = ((AbstractListView) this.getView()).getEntityTypeId();
        entityType = FormMetadataCache.getFormConfig(entityType).getEntityTypeId();//移动页面返回的entity是特殊entity，需要转换成普通的
        if ( !StringUtils.isEmpty(entityType) ) {
            BasedataProp orgProp = null;
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityType);
            orgProp = (BasedataProp) dt.getProperties().get(USEORG);
            if (orgProp != null) {
                orgPropertyName = orgProp.getDisplayName();
            }
        }
        // 如果未设置业务组织（相同正文实体栏位使用名称），则默认为“业务组织”
        if (orgPropertyName == null) {
            orgPropertyName = new LocaleString(ResManager.loadKDString("业务组织", BASEDATALISTPLUGIN_0,
                    "BaseDataListPlugin_20", new Object[0]));
        }
        return orgPropertyName;
    }

    /**
     * 获取正文字段control type 才是基础资料情况下，可见范围组织字段的可选值组织集合
     * @param entityType
     * @return
     */
    private DynamicObjectCollection getAllUseOrg(String entityType){
        // Looks up the user's permitted organizations for this entity and app, then narrows them
        // through the three-argument overload. With no permission result the collection is empty.
        long userId = RequestContext.get().getCurrUserId();
        String appid = getAppId();
        String entityNumber = this.getEntityNumber();
        //查找使用者或者授权组织权限
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appid,
                entityNumber, QUERY_PERM);
        if (result == null) {
            return new DynamicObjectCollection();
        }
        return getAllUseOrg(entityType, entityNumber, result);
    }

    /**
     * 按权限组织、组织视图及控制单元查询可选的使用组织集合
     * @param entityType
     * @param entityNumber
     * @param result
     * @return
     */
    private DynamicObjectCollection getAllUseOrg(String entityType, String entityNumber, HasPermOrgResult result) {
        //支持基础资料使用、授权组织功能
        String useOrgFunc = BaseDataServiceHelper.getUseOrgFunc(entityNumber);
        // Builds the candidate use organizations: enabled control units under the entity's control
        // view (or view 16). These are restricted to permitted organizations unless the user holds
        // all of them, then filtered by the use-organization function flag and any extension
        // filter. The result is read from bos_org as id and name, sorted by id.
        QFilter[] filters = null;
        //查找使用者或者授权组织权限
        QFilter idsFilter = new QFilter("org" , "in" , result.getHasPermOrgs());
        List<QFilter> filterList = new ArrayList<>();
        //启用使用组织功能
        if (!StringUtils.isEmpty(useOrgFunc)) {
            // When the entity names a use-organization function, the organization's property for
            // that function must be true; a function that maps to no property adds no filter.
            String orgFuncPro = OrgServiceHelper.getOrgBizPro(useOrgFunc);
            if (StringUtils.isNotEmpty(orgFuncPro)) {
                QFilter orgFuncFilter = new QFilter(orgFuncPro,"=",Boolean.TRUE);
                filterList.add(orgFuncFilter);
            }
        }

        /**
         *  组织在指定视图下（传递方式、默认显示当前使用组织 两种方式下的视图id），(有查询权限)的控制单元下
         */
        DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityType);
        List<Long> viewOrgIds = new ArrayList<>();
        Long view = 0L;
        if (null == ctrlview) {//向下兼容时，没有的话获取默认视图（标准普通生产型） view id 16
            view = 16L;
        } else {
            view = ctrlview.getLong("id");
        }
        QFilter viewFilter = new QFilter(VIEWID,"=",view);//标准普通生产型
        QFilter ctrlUnitFilter = new QFilter(ISCTRLUNIT,"=",Boolean.TRUE);//控制单元
        QFilter enableFilter = new QFilter("enable","=",Boolean.TRUE);


        QFilter[] qfilters = null;
        if (result.hasAllOrgPerm()) {
            qfilters = new QFilter[]{viewFilter, ctrlUnitFilter ,enableFilter};
        } else {
            qfilters = new QFilter[]{viewFilter, ctrlUnitFilter ,enableFilter, idsFilter};
        }
        ORM orm = ORM.create();
        // Same distinct-id collection as in mobFilterSortBeforeF7Select, plus the enable filter,
        // so disabled structure rows are excluded.
        try (DataSet ds = orm.queryDataSet(BaseDataListPlugin.class.getName(),
                ENTITYID_ORG_STRUCTURE, "org.id", qfilters)) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                if (row.getLong("org.id") != null && !viewOrgIds.contains(row.getLong("org.id"))) {
                    viewOrgIds.add(row.getLong("org.id"));
                }
            }
        }

        // The org ids found under the view become an id filter on bos_org, combined in the final
        // query with the function filter above and any extension filter.
        idsFilter = new QFilter("id","in",viewOrgIds);
        filterList.add(idsFilter);


        getAllUseOrgAppend(filterList,entityType);
        filters = filterList.toArray(new QFilter[0]);
        return QueryServiceHelper.query(ORG_ENTITY, "id,name", filters, "id");
    }

    /**
     * 获取允许被追加的组织过滤条件
     * @param filterList
     * @param entityType
     */
    private void getAllUseOrgAppend(List<QFilter> filterList,String entityType) {
        // Appends the control plugin's extension organization filter when the entity has a control
        // plugin that supplies one; otherwise the list is left as it is.
        IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entityType);
        if(baseDataCtrlPlugin!=null){
            QFilter extendOrgQfilter = baseDataCtrlPlugin.getExtendOrgQFilter();
            if(extendOrgQfilter!=null){
                filterList.add(extendOrgQfilter);
            }
        }
    }

    /**
     * 获取当前数据实体所属业务应用ID
     * @return
     */
    private String getAppId() {
    	// Resolves the form's app number to an app id through AppMetadataCache, falling back to
    	// the entity's own app id if that lookup throws. A blank app number yields null.
    	MainEntityType met = EntityMetadataCache.getDataEntityType(this.getEntityNumber());
    	String appNumber = this.getView().getFormShowParameter().getAppId();
    	String appid = null;
    	if(!StringUtils.isBlank(appNumber)){
    		try {
    			appid = AppMetadataCache.getAppInfo(appNumber).getId();
			}catch(Exception ex) {
				appid = met.getAppId();
			}
    	}
    	return appid;
	}

    /**
     * 获取默认使用组织ID，如果当前组织是可选范围一个，取当前组织，如果不是取第一个
     * 1>取当前登陆组织
     * 2>登陆组织不在可选范围内，取第一个
     */
    private String getDefaultUseOrg(DynamicObjectCollection col){
        // Picks the login organization when it is among the candidates, otherwise the first
        // candidate. Example: ids [10, 20, 30] with login org 20 give "20"; login org 99 gives
        // "10"; an empty collection gives null.
        String defaultUseOrg = null;
        if (!col.isEmpty()) {
            defaultUseOrg = String.valueOf(col.get(0).get("id"));
        }
        long longinOrg = RequestContext.get().getOrgId();
        for (DynamicObject obj : col) {
            if (longinOrg == obj.getLong("id")) {
                defaultUseOrg = String.valueOf(longinOrg);
            }
        }
        return defaultUseOrg;
    }

    /**
     * Maps the mobile view's entity type id, through its form config, to the ordinary entity
     * number used for metadata and permission calls.
     */
    private String getEntityNumber() {
        String entity = ((AbstractListView) this.getView()).getEntityTypeId();
        entity = FormMetadataCache.getFormConfig(entity).getEntityTypeId();//移动页面返回的entity是特殊entity，需要转换成普通的
        return entity;
    }

    /**
     * For new-model base-data entities, binds the list data provider to one organization. Lookup
     * lists use the lookup's useOrgId; other lists use createOrg from the page cache, or else the
     * default from the permitted organizations. An existing provider must be a
     * BaseDataListProvider, since it is cast and only gets its org id updated; otherwise a new one
     * is created for the entity.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        String entity = ((AbstractListView) this.getView()).getBillFormId();
        if (StringUtils.isBlank(entity))  {//无单据标识时不处理
            return;
        }
        entity = FormMetadataCache.getFormConfig(entity).getEntityTypeId();//移动页面返回的entity是特殊entity，需要转换成普通的
        if (!StringUtils.isBlank(entity) && BaseDataCommonService.isNewModel(entity)) {
            //参照列表使用前端传入的组织(useOrgId)
            String orgId;
            ListShowParameter parameter = (ListShowParameter)this.getView().getFormShowParameter();
            if(parameter.isLookUp()){
                orgId = String.valueOf(parameter.getUseOrgId());
            }else{
                orgId = getPageCache().get(PRO_CREATEORG);
                if(StringUtils.isBlank(orgId)){
                    if(allUseOrg == null){
                        allUseOrg = getHasPermOrgCollection(entity);
                    }
                    orgId = getDefaultUseOrg(allUseOrg);
                }
            }

            BaseDataListProvider provider = (BaseDataListProvider) args.getListDataProvider();
            // A blank org id passes null to the provider instead of being parsed.
            Long bizOrgId = StringUtils.isNotBlank(orgId) ? Long.valueOf(orgId) : null;
            if (null == provider) {
                args.setListDataProvider(new BaseDataListProvider(entity, bizOrgId, this.getView()));
            } else {
                provider.setOrgId(bizOrgId);
            }
        }
    }

	
	/**
	 * 获取拥有权限的组织集合
	 * @param entity 元数据entity
	 * @return
	 */
	private DynamicObjectCollection getHasPermOrgCollection(String entity) {
		// Same permission lookup as getAllUseOrg(String), but for the given entity, which serves
		// as both the view entity and the entity number.
		long userId = RequestContext.get().getCurrUserId();
		MainEntityType met = EntityMetadataCache.getDataEntityType(entity);
		String appId = null;
		String appNumber = this.getView().getFormShowParameter().getAppId();
		if(!StringUtils.isBlank(appNumber)) {
	    	try {
	    		appId = AppMetadataCache.getAppInfo(appNumber).getId();
			}catch(Exception ex) {
				appId = met.getAppId();
			}
		}
		HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appId, entity, QUERY_PERM);
		if(result == null) {
			return new DynamicObjectCollection();
		}
		return getAllUseOrg(entity, entity, result);
	}
	
	/**
	 * 更新BD的组织对象的ID
	 * @param orgId
	 */
	private void setProviderOrgId(Long orgId) {
		// Updates the org id on the provider behind the "billlistap" list control. Does nothing
		// when that control or its model is missing, or when the provider is not a
		// BaseDataListProvider.
		BillList billList = (BillList)this.getControl("billlistap");
        if (null == billList) {
            return;
        }
        IListModel listModel = billList.getListModel();
        if (null == listModel) {
            return;
        }
        IListDataProvider provider = listModel.getProvider();
        if(provider instanceof BaseDataListProvider) {
        	BaseDataListProvider p = (BaseDataListProvider) provider;
        	p.setOrgId(orgId);
        }
	}

}
