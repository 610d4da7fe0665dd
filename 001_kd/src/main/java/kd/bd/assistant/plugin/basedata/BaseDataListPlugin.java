/*
 * Extends a base-data list page so that rows are narrowed to one chosen use organization, and
 * checks selected rows before assign and transfer-of-management actions. filterContainerInit adds
 * a mandatory use-org column listing the organizations the user may view, and seeds the page cache
 * keys "customfilter" (JSON) and "createOrg". filterContainerSearchClick rewrites both keys from
 * the user's search, and setFilter reads the cached JSON to swap any use-org condition for the
 * base-data filter of that org plus a data-permission filter. checkAssignDatas and the
 * "tblassign_search" button read "createOrg", so one of those two events must have stored it
 * first. Closing the transfer form refreshes the list.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class BaseDataListPlugin extends AbstractListPlugin implements BeforeFilterF7SelectListener{
	
	/**
	 * 基础资料中查看按钮权限点
	 * */
	private static final String QUERY_PERM = "47150e89000000ac";
	
	
	/**
	 * Organization entity used for the F7 lookup, the use-org option list and the control-unit
	 * check.
	 */
	private static final String ORG_ENTITY="bos_org";
	
	/** 过滤条件 */
	private QFilter qfilter;
	
	/**
	 * Property path compared against filter column names and existing QFilter properties to find
	 * the use-org condition.
	 */
	private static final String USEORG_FILEDNAME = "useorg.id";
	
	// 业务单元
	private String useOrgId = null;
	/**
	 * Stays null until the first filterContainerInit that adds the column, so the cache seeding
	 * there runs once; a search click replaces it with the search's filter values.
	 */
	private Map<String,List<Map<String, List<Object>>>> filterValues = null;
	
	private List<Map<String, List<Object>>> customfilter = null;
	/**
	 *	数据转让权限
	 */
	private static final String ORGPERM_CHANGE = "4730fc9f000000ac";
	
	/**
	 * Action id given to the transfer form's CloseCallBack and matched in closedCallBack to
	 * refresh the list.
	 */
	private static final String ORGPERM_CHANGE_CALLBACK = "permChangeCallBack";
	/**
	 * 按管控单元逐级分配
	 */
	public static final String ctrlstrategy_cu_assign = "1";
	/**
	 * 按管控单元自由分配
	 */
	public static final String ctrlstrategy_cu_free_assign = "2";
	/**
	 * 按组织逐级分配
	 */
	public static final String ctrlstrategy_ou_assign = "3";
	/**
	 * 按组织自由分配
	 */
	public static final String ctrlstrategy_ou_free_assign = "4";
	/**
	 * 全局共享
	 */
	public static final String ctrlstrategy_global_share = "5";
	/**
	 * 集团共享
	 */
	public static final String ctrlstrategy_cu_share = "6";
	/**
	 * 私有
	 */
	public static final String ctrlstrategy_private = "7";
	
	
	/**
	 * 重写初始化方法，给toolbar按钮及过滤容器 添加监听事件
	 */
	@Override
	public void initialize() {
		// Toolbar clicks reach itemClick, and the container's F7 lookups reach beforeF7Select
		// through this listener.
		addItemClickListeners(new String[]{"toolbarap"});
		FilterContainer fc =(FilterContainer)this.getControl("filtercontainerap");
		fc.addBeforeF7SelectListener(this);//过滤框F7监听事件
	}
	
	/**
	 * toolbar按钮点击事件
	 */
	@Override
    public void itemClick(ItemClickEvent evt) {
        String itemkey = evt.getItemKey();
		if (!("orgpermchange".equals(itemkey)  ||  "tblassign".equals(itemkey) || "tblassign_search".equals(itemkey))) {
			return;
		}
        String entityName = getEntityNumber();
		BillList billList = (BillList) getView().getControl("billlistap");
		ListSelectedRowCollection rows = billList.getSelectedRows();
        Map<String, Object> params = new HashMap<>();
        // The selection is checked before any query, so an empty list never reaches the validation
        // helpers.
        if(rows.size() == 0){
        	this.getView().showTipNotification(ResManager.loadKDString("请选择数据", "BaseDataListPlugin_0", "bos-bd-formplugin", new Object[0]));
			return;
        }
        List<Long> ids = new ArrayList<>(rows.size());
		for (ListSelectedRow row : rows) {
			// Primary keys are cast straight to Long; the lists here assume numeric ids.
			ids.add((Long) row.getPrimaryKeyValue());
		}
        switch (itemkey.toLowerCase()) {
            case "orgpermchange" :
				// The checker has already shown its own tip on failure, so the method just stops
				// here.
				if (!checkOrgPermChangeDatas(ids)) {
					return;
				}
				// Only the first record's org is loaded; checkOrgPermChangeDatas has ensured every
				// selected row shares that org, so it stands for all of them.
				DynamicObject data = BusinessDataServiceHelper.loadSingle(ids.get(0), entityName, "org");
				DynamicObject org = data.getDynamicObject("org");
				params.put("ids", ids);
				params.put("org", org.getPkValue());
				params.put("objecttype", entityName);
                // When this modal closes, closedCallBack sees ORGPERM_CHANGE_CALLBACK and
                // refreshes the list.
                CloseCallBack callBack = new CloseCallBack(this, ORGPERM_CHANGE_CALLBACK);
                showForm("orgpermchangepage", params, callBack, ShowType.Modal);
                break;
			case "tblassign_search" :
				if (!checkAssignDatas(ids)) {
					return;
				}
				params.put("ids", ids);
                // The cached "createOrg" is the use org from the latest init or search, passed to
                // the query form as a number.
                params.put("useOrgId", Long.parseLong(this.getPageCache().get("createOrg")));
                params.put("entityNumber", getEntityNumber());
				showForm("bd_assign_query", params, null, ShowType.Modal);
				break;
            default :
                break;
        }
    }
	
	/**
	 * 分配操作前校验所选数据
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Only the "assign" operation is checked; every other operation passes through untouched.
		FormOperate operate = (FormOperate) args.getSource();
		if ("assign".equalsIgnoreCase(operate.getOperateKey())) {
			BillList billList = (BillList) getView().getControl("billlistap");
			ListSelectedRowCollection rows = billList.getSelectedRows();
			List<Long> ids = new ArrayList<>(rows.size());
			for (ListSelectedRow row : rows) {
				ids.add((Long) row.getPrimaryKeyValue());
			}
			// Cancelling blocks the operation when any rule in checkAssignDatas fails, for example
			// a selected row whose status is not "C".
			args.cancel = !checkAssignDatas(ids);
		}
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		List<FilterColumn> filterColumnList= args.getFilterContainerInitEvent().getCommonFilterColumns();
		ListShowParameter listShowParameter =(ListShowParameter)getView().getFormShowParameter();
		// In lookup mode the page returns before adding the column or seeding the cache, so
		// setFilter finds no "customfilter" key and adds nothing.
		if(listShowParameter.isLookUp()){
			return;
		}
		CommonFilterColumn orgColumn= new CommonFilterColumn();
		orgColumn.setCaption(new LocaleString(ResManager.loadKDString("业务单元", "BaseDataListPlugin_1", "bos-bd-formplugin", new Object[0])));
		orgColumn.setFieldName(USEORG_FILEDNAME);
		// Marked as required input, which keeps the org column from being left empty in the filter
		// panel.
		orgColumn.setMustInput(true);
		if(filterColumnList.contains(orgColumn)){
			return;
		}
		
		//业务单元过滤项的下拉选项
		List<ComboItem> combos = new ArrayList<>();
		DynamicObjectCollection col = getAllUseOrg();
		// getDefaultUseOrg runs the same org query again and takes its first row, or null when the
		// user has no permitted org.
		String defaultOrg = getDefaultUseOrg();
		for(DynamicObject org:col){
			// Null rows are skipped so that every option carries an org name and id.
			if(org == null){
				continue;
			}
			ComboItem item = new ComboItem();
			item.setCaption(new LocaleString(org.getString("name")));
			item.setValue(String.valueOf(org.getPkValue()));
			combos.add(item);
		}
		orgColumn.setComboItems(combos);
		orgColumn.setType("enum");
		// A search from earlier in this page wins over the first permitted org.
		orgColumn.setDefaultValue(useOrgId==null?defaultOrg:useOrgId);
		filterColumnList.add(orgColumn);
		if(filterValues == null){
			filterValues = new HashMap<>();
			filterValues.put("fastfilter", new ArrayList<>());
			filterValues.put("customfilter", new ArrayList<>());
			// One cache entry is built per column: the use-org column always gets defaultOrg,
			// other columns only if they have default values, and columns with no value are
			// dropped; e.g. a column without defaults adds nothing.
			for (FilterColumn filterColumn : filterColumnList) {
				Map<String, List<Object>> customFiter = new HashMap<>();
				List<Object> fieldName = new ArrayList<>();
				fieldName.add(filterColumn.getFieldName());
				customFiter.put("FieldName", fieldName);
				if(USEORG_FILEDNAME.equals(filterColumn.getFieldName())){
					List<Object> value = new ArrayList<>();
					value.add(defaultOrg);
					customFiter.put("Value", value);
				}else if(filterColumn.getDefaultValues() !=null && filterColumn.getDefaultValues().size()>0){
					customFiter.put("Value", filterColumn.getDefaultValues());
				}
				if(customFiter.get("Value")!=null){
					filterValues.get("customfilter").add(customFiter);
				}
			}
			customfilter = filterValues.get("customfilter");
			String customfilterSer = SerializationUtils.toJsonString(customfilter);
			this.getPageCache().put("customfilter", customfilterSer);
			// Stored so the assign check and the assign query form know the current use org before
			// any search is made.
			this.getPageCache().put("createOrg", defaultOrg);
		}
	}

	/**
	 * 设置过滤条件
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		//过滤条件中增加业务单元过滤项
		List<Long> orgIds=new ArrayList<>(1);
		String customfilterSer = this.getPageCache().get("customfilter");
		// With no cached JSON (lookup mode or column not added), the event is passed on with no
		// change, not even to the base handler.
		if (customfilterSer == null) {
			return;
		}
		// The cached entries come back from JSON, so values may now be Strings or Longs; both are
		// handled below.
		customfilter = (List<Map<String, List<Object>>>) SerializationUtils.fromJsonString(customfilterSer, ArrayList.class);
		for (Map<String, List<Object>> customFiter:customfilter){
		    List<Object> fieldNames = customFiter.get("FieldName");
            if(fieldNames == null || fieldNames.size() == 0
                    || !USEORG_FILEDNAME.equals(fieldNames.get(0))){
                continue;
            }
            List<Object> orgFilterIds = customFiter.get("Value");
            //如果业务单元为空，则不允许查询出任何数据
            if(orgFilterIds == null || orgFilterIds.size() == 0 || orgFilterIds.get(0) == null || StringUtils.isBlank(orgFilterIds.get(0))){
                qfilter = new QFilter("id", "=", (long)-1);
            } else {
                // Only Long or String values are converted; any other type leaves qfilter as it
                // was from an earlier call.
                if(orgFilterIds.get(0)!=null && orgFilterIds.get(0) instanceof Long){
                    qfilter = BaseDataServiceHelper.getBaseDataFilter(getEntityNumber(), (Long)orgFilterIds.get(0));
                    orgIds.add((Long)orgFilterIds.get(0));
                } else if(orgFilterIds.get(0)!=null && orgFilterIds.get(0) instanceof String){
                    // Example: Value ["100001"] becomes 100001L, which is used both to build the
                    // base-data filter and to scope the permission lookup.
                    qfilter = BaseDataServiceHelper.getBaseDataFilter(getEntityNumber(), Long.valueOf((String)orgFilterIds.get(0)));
                    orgIds.add(Long.valueOf((String)orgFilterIds.get(0)));
                }
            }
            // Only the first use-org entry counts; the loop stops after it.
            break;
		    
		}
		
		List<QFilter> filters=e.getQFilters();
		
		//移除已有的业务单元过滤条件
		Iterator<QFilter> it = filters.iterator();  
		while(it.hasNext()){
			QFilter filter = it.next();
			// Any use-org condition already in the event is removed, so only the base-data filter
			// built above remains for that field.
			if (filter.getProperty().equals(USEORG_FILEDNAME)) {  
	            it.remove();  
	        } 
		 }  
		
		if(qfilter!=null){
			filters.add(qfilter);
			e.setQFilters(filters);
		}
		
		long userId = Long.parseLong(RequestContext.get().getUserId());
		String appId = this.getView().getFormShowParameter().getAppId();
		// orgIds holds the parsed org id or stays empty when no usable value was found; a null
		// result adds no permission condition.
		QFilter dataPermissionFilter = PermissionServiceHelper.getDataPermission(userId, appId, getEntityNumber(), orgIds);
		if (dataPermissionFilter != null) {
			filters.add(dataPermissionFilter);
		}
		
		super.setFilter(e);
	}

	@Override 
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		filterValues = args.getSearchClickEvent().getFilterValues();
		// Without a customfilter section the cache keeps its earlier values and the base handler
		// is not called.
		List<Map<String, List<Object>>> customFiterList = filterValues.get("customfilter");
		if(customFiterList == null) {
			return;
		}
		String customfilterSer = SerializationUtils.toJsonString(customFiterList);
		// The cache is rewritten before the use-org entry is removed below, so the cached JSON
		// still holds it for setFilter.
		this.getPageCache().remove("customfilter");
		this.getPageCache().put("customfilter", customfilterSer);
		String orgId = null;
		// "createOrg" is cleared first, so a search without an org value leaves it unset rather
		// than stale.
		this.getPageCache().remove("createOrg");
		Iterator<Map<String, List<Object>>> iterator = customFiterList.iterator();
		while(iterator.hasNext()) {
			Map<String, List<Object>> customFiter = iterator.next();
			List<Object> fieldNames = customFiter.get("FieldName");
		    if(fieldNames == null || fieldNames.size() == 0
		            || !USEORG_FILEDNAME.equals(fieldNames.get(0))){
		        continue;
		    }
		    List<Object> orgIds = customFiter.get("Value");
		    if(orgIds == null || orgIds.size() ==0) {
		    	continue;
		    }
		    // The first value is turned into a String whatever its type; e.g. 100001L becomes
		    // "100001".
		    orgId = String.valueOf(orgIds.get(0));
		    useOrgId = orgId;
		    // Removed from the event's own filter values before the base handler runs, so the use
		    // org reaches setFilter only through the cached JSON.
		    iterator.remove();
		    this.getPageCache().put("createOrg", String.valueOf(orgId));
            break;
		}
		super.filterContainerSearchClick(args);
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);		
	}
	
	/**
	 * 获取实体名
	 * @return
	 */
	private String getEntityNumber() {
		ListShowParameter listShowParameter =(ListShowParameter)this.getView().getFormShowParameter();
		// The entity number is the bill form id of the list, which every query and permission call
		// here relies on.
		return listShowParameter.getBillFormId();
	}
	
	/**
	 * 获取默认业务单元
	 * @return
	 */
	private String getDefaultUseOrg() {
		String defaultUseOrg = null;
		DynamicObjectCollection col = getAllUseOrg();
		if(!col.isEmpty()){
			defaultUseOrg = String.valueOf(col.get(0).getPkValue());
		}
		return defaultUseOrg;
	}
	
	/**
	 * Null params or a null callback are just not set, so callers may pass either as null.
	 */
	private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType) {
		FormShowParameter param = new FormShowParameter();
		param.getOpenStyle().setShowType(showType);
		param.setFormId(formId);
		if (params != null) {
			param.setCustomParams(params);
		}
		if (closeCallBack != null) {
			param.setCloseCallBack(closeCallBack);
		}
		this.getView().showForm(param);
	}
	
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
	}
	
	private boolean checkAssignDatas(List<Long> ids) {
		// The first returned row sets the baseline org and strategy; every row must be status "C"
		// and match both, and the first mismatch shows its tip and stops.
		String selectFields = "id, ctrlstrategy, status, org";
		DynamicObjectCollection dyCol = QueryServiceHelper.query(getEntityNumber(), selectFields, new QFilter[] {new QFilter("id", "in", ids)});
		if (dyCol.size() == 0) {
			// No matching rows returns false without a tip.
			return false;
		}
		long orgId = dyCol.get(0).getLong("org");
		String ctrlstrategy = dyCol.get(0).getString("ctrlstrategy");
		for (int i = 0; i < dyCol.size(); i++) {
			if (!"C".equalsIgnoreCase(dyCol.get(i).getString("status"))) {
				this.getView().showTipNotification(ResManager.loadKDString("未审核的数据不能被分配", "BaseDataListPlugin_2", "bos-bd-formplugin", new Object[0]));
				return false;
			}
			if (orgId != dyCol.get(i).getLong("org")) {
				this.getView().showTipNotification(ResManager.loadKDString("管理组织相同的数据才能被批量分配", "BaseDataListPlugin_3", "bos-bd-formplugin", new Object[0]));
				return false;
			}
			if (!ctrlstrategy.equals(dyCol.get(i).getString("ctrlstrategy"))) {
				this.getView().showTipNotification(ResManager.loadKDString("控制策略相同的数据才能被批量分配", "BaseDataListPlugin_4", "bos-bd-formplugin", new Object[0]));
				return false;
			}
		}
		// Only strategies 1 to 4 pass; 5, 6 and 7 are rejected with a tip.
		if (!(ctrlstrategy_cu_assign.equals(ctrlstrategy) || ctrlstrategy_cu_free_assign.equals(ctrlstrategy) || ctrlstrategy_ou_assign.equals(ctrlstrategy) || ctrlstrategy_ou_free_assign.equals(ctrlstrategy))) {
			this.getView().showTipNotification(ResManager.loadKDString("控制策略为分配类型的数据才能被分配", "BaseDataListPlugin_5", "bos-bd-formplugin", new Object[0]));
			return false;
		}
		// 使用组织是管控单元限制
		String createOrg = this.getPageCache().get("createOrg");
		ORM orm = ORM.create();
		// The use org comes from the cached "createOrg", i.e. the org chosen in the filter, not
		// the rows' own org.
		DynamicObject useOrg = orm.getById(ORG_ENTITY, Long.parseLong(createOrg));
		// Returns true unless the strategy is 1 or 2 and the use org is not a control unit; e.g.
		// strategy "3" always passes here, while "2" with a plain org falls through to the tip.
		if (!((ctrlstrategy_cu_free_assign.equals(ctrlstrategy) || ctrlstrategy_cu_assign.equals(ctrlstrategy)) && !useOrg.getBoolean("fiscontrolunit"))) {
			return true;
		}
		String ctrlstrategyName = null;
		if (ctrlstrategy_cu_free_assign.equals(ctrlstrategy)) {
			ctrlstrategyName = ResManager.loadKDString("按管控单元自由分配", "BaseDataListPlugin_6", "bos-bd-formplugin", new Object[0]);
		} else {
			ctrlstrategyName = ResManager.loadKDString("按管控单元逐级分配", "BaseDataListPlugin_7", "bos-bd-formplugin", new Object[0]);
		}
		// The tip is assembled from localized pieces with the org name and the strategy name in
		// between.
		this.getView().showTipNotification(ResManager.loadKDString("使用组织", "BaseDataListPlugin_8", "bos-bd-formplugin", new Object[0]) + useOrg.getString("name") + ResManager.loadKDString("不是管控单元，不能分配控制策略为", "BaseDataListPlugin_9", "bos-bd-formplugin", new Object[0]) + ctrlstrategyName + ResManager.loadKDString("的基础数据", "BaseDataListPlugin_10", "bos-bd-formplugin", new Object[0]));
		return false;
	}

	private boolean checkOrgPermChangeDatas(List<Long> ids) {
		String selectFields = "id, ctrlstrategy, org";
		DynamicObjectCollection dyCol = QueryServiceHelper.query(getEntityNumber(), selectFields, new QFilter[] {new QFilter("id", "in", ids)});
		// As in checkAssignDatas, no rows gives false with no tip; there is no status check for
		// transfers.
		if (dyCol.size() == 0) {
			return false;
		}
		long orgId = dyCol.get(0).getLong("org");
		String ctrlstrategy = dyCol.get(0).getString("ctrlstrategy");
		for (int i = 0; i < dyCol.size(); i++) {
			if (orgId != dyCol.get(i).getLong("org")) {
				this.getView().showTipNotification(ResManager.loadKDString("管理组织相同的数据才能转让管理权", "BaseDataListPlugin_11", "bos-bd-formplugin", new Object[0]));
				return false;
			}
			if (!ctrlstrategy.equals(dyCol.get(i).getString("ctrlstrategy"))) {
				this.getView().showTipNotification(ResManager.loadKDString("控制策略相同的数据才能转让管理权", "BaseDataListPlugin_12", "bos-bd-formplugin", new Object[0]));
				return false;
			}
		}
		long userId = Long.parseLong(RequestContext.get().getUserId());
		// Function permission is checked against the shared org of the selection; a result of 0
		// means no permission and stops the transfer.
		int res = PermissionServiceHelper.checkFunctionPermission(userId, orgId, getEntityNumber(), ORGPERM_CHANGE);
		if (res == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("该用户没有管理权转让权限！", "BaseDataListPlugin_13", "bos-bd-formplugin", new Object[0]));
			return false;
		}
		return true;
	}
	
	@Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String callBackId = closedCallBackEvent.getActionId();
        if(callBackId.equals(ORGPERM_CHANGE_CALLBACK) ){
        	BillList billList = (BillList) this.getControl("billlistap");
        	// 刷新列表
			billList.refresh();
        }
    }

	@Override
	public void beforeF7Select(BeforeFilterF7SelectEvent event) {
		// 过滤权限范围内的组织
		long userId = Long.parseLong(RequestContext.get().getUserId());
		List<Long> hasPermOrgs = PermissionServiceHelper.getAllPermissionOrgs(userId, getEntityNumber(), QUERY_PERM);
		// Any F7 lookup in the filter container is switched to the org entity and limited to the
		// orgs the user holds the view permission for.
		event.setRefEntityId(ORG_ENTITY);
		event.setRefPropKey("bos_org.id");
		List<QFilter> qfList =new ArrayList<>();
		QFilter qf = new QFilter("id", "in", hasPermOrgs);
		qfList.add(qf);
		event.setQfilters(qfList);
	}
	
	private DynamicObjectCollection getAllUseOrg(){
		long userId = Long.parseLong(RequestContext.get().getUserId());
		List<Long> hasPermOrgs = PermissionServiceHelper.getAllPermissionOrgs(userId, getEntityNumber(), QUERY_PERM);
		// 按权限范围及使用组织职能过滤组织
		String useOrgFunc = BaseDataServiceHelper.getUseOrgFunc(this.getEntityNumber());
		QFilter[] filters = null;
		QFilter idsFilter = new QFilter("id", "in", hasPermOrgs);
		// If the entity has no use-org function, only the permission list limits the orgs.
		if(useOrgFunc == null) {
		      filters = new QFilter[]{idsFilter};
		   }else {
	         String orgFuncPro = OrgServiceHelper.getOrgBizPro(useOrgFunc);
	         // The org must also have the business property of that function set to true, e.g.
	         // both conditions are applied together.
	         QFilter orgFuncFilter = new QFilter(orgFuncPro, "=", Boolean.TRUE);
	         filters = new QFilter[]{idsFilter, orgFuncFilter};
	    }
	    ORM orm = ORM.create();
		// Only id and name are read; callers use the id as option value and default and the name
		// as caption.
		return orm.query(ORG_ENTITY,"id,name",filters);
	}
}
