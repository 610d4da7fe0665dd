/*
 * Lists records of one base-data entity that the organization selected in a left-hand tree may use
 * but has not yet been assigned, and lets the user assign the selected rows to the selected
 * organizations. The entity number comes from a custom form parameter, and the tree is built from
 * that entity's control view. Tree clicks, searches and assignments all end in querydata, which
 * collects the candidate ids and turns them into an "id in" filter combined with any search text.
 * The filter is stored in the page cache under "idFilter", and setFilter adds it back whenever the
 * list reloads. Two lists exist, and a page-cache flag chooses the one shown for tree-shaped data.
 */
package kd.bos.form.plugin.bdctrl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.service.AssignQueryService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.query.impl.CountQuery;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 未分配查询
 */
public class UnassignQueryPlugin extends AbstractListPlugin implements TreeNodeQueryListener, SearchEnterListener, TreeNodeClickListener, SetFilterListener {
	public static final String TREEVIEW = "treeviewap"; // 树控件标识
	/**
	 * Both suffixes are appended to the entity's table alias in querydata to name the
	 * use-registration table and the exclusion table.
	 */
	public static final String BASEDATAUSEREGSUFFIX = "UseReg";
	public static final String BASEDATAEXCSUFFIX = "Exc";
	/**
	 * Key of the custom form parameter that holds the entity number; every handler below reads the
	 * entity from it.
	 */
	public static final String ENTITYNUMBER = "entityNumber";
	public static final String BILLLISTAP = "billlistap";
    public static final String FILEDLIST = "filedList";//搜索属性
    public static final String SEARCHFILED = "searchfiled";//搜索值
    /**
     * Resource project name passed to ResManager for several of the localized messages.
     */
    public static final String BOS_FORM_BUSINESS = "bos-form-business";

	public static final String STATUS = "status";
    /**
     * Suffix of a page-cache key, prefixed with the page id; the value "1" marks the entity as
     * tree-shaped, and isTreeTypeData reads it.
     */
    private static final String ISTREETYPEBASEDATA = "isTreeTypeBaseData"; 
    /**
     * List shown instead of billlistap when the entity is tree-shaped.
     */
    private static final String BILLLISTAP2 = "billlistap2";
    
	@Override
	public void afterCreateNewData(EventObject e) {
		String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(ENTITYNUMBER);
		DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityNumber);

		if (null == ctrlview) {
			return;
		}
		// Builds the tree first so that refresh can read the tree's selection state when it
		// chooses the organization to query.
		initCUAssignTree((Long) ctrlview.getPkValue());
		refresh();
	}

	@Override
	public void initialize(){
		super.initialize();
		BillList billList = (BillList) this.getControl(BILLLISTAP);
		String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(ENTITYNUMBER);
		billList.setBillFormId(entityNumber);
		//树形列表
		BillList billList2 = (BillList) this.getControl(BILLLISTAP2);
		billList2.setBillFormId(entityNumber);
		//初始化ListDataProvider
		initListDataProvider(entityNumber);
		//检查该基础资料是否是树形结构的基础资料
		IDataEntityType dataEntityType = ORM.create().getDataEntityType(entityNumber);
		BasedataEntityType basedataEntityType = (BasedataEntityType) dataEntityType;
		// A "fullname" property on the entity is the test for tree-shaped base data.
		DynamicProperty property = basedataEntityType.getProperty("fullname");
		if(null != property){
			getPageCache().put(this.getView().getPageId()+ISTREETYPEBASEDATA, "1");
			//树形基础资料
			this.getView().setVisible(true, BILLLISTAP2);
			this.getView().setVisible(false, BILLLISTAP);
			// Returning here means the column listener below is attached only to the flat list.
			return;
		}
		this.getView().setVisible(false, BILLLISTAP2);
		this.getView().setVisible(true, BILLLISTAP);
		billList.addCreateListColumnsListener(new CreateListColumnsListener() {
			@Override
			public void createListColumns(BeforeCreateListColumnsArgs beforeCreateListColumnsArgs) {
				IDataEntityType dataEntityType = ORM.create().getDataEntityType(entityNumber);
				if (dataEntityType instanceof BasedataEntityType) {

					BasedataEntityType basedataEntityType = (BasedataEntityType) dataEntityType;
					// Masterid type 2 sets visibility 0 on the name and number columns; any other
					// type does this to masterid.name and masterid.number instead.
					if (2 == basedataEntityType.getMasteridType()) {
						beforeCreateListColumnsArgs.getListColumn("name").setVisible(0);
						beforeCreateListColumnsArgs.getListColumn("number").setVisible(0);
					} else {
						beforeCreateListColumnsArgs.getListColumn("masterid.name").setVisible(0);
						beforeCreateListColumnsArgs.getListColumn("masterid.number").setVisible(0);
					}
				}
			}
		});
	}
	
	/**
	 * For new-model entities, gives both lists a ListDataProviderImpl so that page counts and
	 * total counts include the search filter; old-model entities keep the default provider.
	 */
	private void initListDataProvider(String entity) {
		//判断是否是基础数据新模型。
		boolean isNewModel = BaseDataCommonService.isNewModel(entity);
		if(!isNewModel) {
			return;
		}
		BillList billList2 = (BillList) this.getControl(BILLLISTAP2);
		if(billList2 != null) {
			billList2.addCreateListDataProviderListener(args->{
				IListDataProvider provider = args.getListDataProvider();
				// A provider that another listener already supplied is left in place.
				if(null == provider) {
					args.setListDataProvider(new ListDataProviderImpl());
				}
			});
		}
		BillList billList = (BillList) this.getControl(BILLLISTAP);
		if(billList != null) {
			billList.addCreateListDataProviderListener(args->{
				IListDataProvider provider = args.getListDataProvider();
				if(null == provider) {
					args.setListDataProvider(new ListDataProviderImpl());
				}
			});
		}
	}

	@Override
	public void registerListener(EventObject e){
		super.registerListener(e);
		BillList billList = null;
		if(isTreeTypeData()){
			billList = (BillList) this.getControl(BILLLISTAP2);
		}else{
			billList = (BillList) this.getControl(BILLLISTAP);
		}
		TreeView tvLeft = this.getControl(TREEVIEW);
		tvLeft.addTreeNodeQueryListener(this);
		tvLeft.addTreeNodeClickListener(this);
		
		this.addClickListeners("btn_assign", "btn_query");
		Search search = (Search) this.getControl("searchap");
		
		search.addEnterListener(this);
		billList.addSetFilterListener(this);
	}
	
	@Override
	public void search(SearchEnterEvent searchEnterEvent) {
		List<Map<String, Object>> searchFields = searchEnterEvent.getSearchFields();
		if (searchFields != null) {
			List<String> filedList = (List<String>) searchFields.get(0).get("fieldName");
			List<String> text = (List<String>) searchFields.get(0).get("value");
			String filelistStr = SerializationUtils.toJsonString(filedList);
			getPageCache().put(FILEDLIST, filelistStr);
			getPageCache().put(SEARCHFILED, text.get(0));
		} else {
			getPageCache().put(FILEDLIST, null);
			getPageCache().put(SEARCHFILED, null);
		}
		refresh();

	}
	
	/**
	 * Queries using the first selected tree node; with nothing selected it passes null, which
	 * querydata treats as organization id 0.
	 */
	private void refresh() {
		TreeView treeView = this.getView().getControl(TREEVIEW);
		List<String> orgIDs = treeView.getTreeState().getSelectedNodeId();
		String selectedOrg = null;
		if (orgIDs.size() > 0) {
			selectedOrg = orgIDs.get(0);
		}
		querydata(selectedOrg);
	}


	@Override
	public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
		String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(ENTITYNUMBER);
		DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityNumber);
		String nodeId = treeNodeEvent.getNodeId().toString();
		if (StringUtils.isBlank(nodeId)) {
			return;
		}
		TreeView tvLeft = this.getControl(TREEVIEW);
		OrgTreeParam param = new OrgTreeParam();
		param.setId(Long.parseLong(nodeId));
		param.setOrgViewId((Long) ctrlview.getPkValue());
		tvLeft.addNodes(OrgUnitServiceHelper.getTreeChildren(param));

	}

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if (control.getKey().equals("btn_assign")) {
            assign();
        }
    }

    /**
     * 初始化公司业务单元树
     */
    private void initCUAssignTree(Long orgViewId) {
        TreeView tvLeft = this.getControl(TREEVIEW);
        tvLeft.deleteAllNodes();
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewId(orgViewId);
        TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
        if (rootNode == null) {
            throw new KDBizException(ResManager.loadKDString("\u67e5\u8be2\u4e1a\u52a1\u5355\u5143\u6839\u7ec4\u7ec7\u5931\u8d25",
                    "UnassignQueryPlugin_0", "bos-org-formplugin", new Object[0]));
        }
        tvLeft.addNode(rootNode);
        tvLeft.focusNode(rootNode);
        tvLeft.queryTreeNodeChildren("", rootNode.getId());
    }

    /**
     * 将选中的数据分配给选中的组织
     */
    private void assign() {
        BillList billList = null;
        if(isTreeTypeData()){
            billList = (BillList) this.getControl(BILLLISTAP2);
        }else{
            billList = (BillList) this.getControl(BILLLISTAP);
        }
        ListSelectedRowCollection col = billList.getSelectedRows();
        if (col.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u5206\u914d\u7684\u6570\u636e",
                    "UnassignQueryPlugin_1", BOS_FORM_BUSINESS, new Object[0]));
            return;
        }
        String entity = (String) this.getView().getFormShowParameter().getCustomParam(ENTITYNUMBER);
        List<Long> dataIDs = new ArrayList<Long>();
        // Keeps each row's number by primary key so a short failure tip can name the first failed
        // record.
        Map<Long, String> numIDMap = new HashMap<Long, String>();
        for (ListSelectedRow row : col) {
            dataIDs.add((Long) row.getPrimaryKeyValue());
            numIDMap.put((Long) row.getPrimaryKeyValue(), row.getNumber());
        }
        TreeView treeView = this.getView().getControl(TREEVIEW);
        List<String> orgIDs = treeView.getTreeState().getSelectedNodeId();
        // A set removes duplicate organization ids before they are passed as a list.
        Set<Long> orgIds = new HashSet<Long>(8);
        boolean flag = false;
        for (String orgID : orgIDs) {
            orgIds.add(Long.valueOf(orgID));
        }
        
        Map<Long, Map<Long, String>> checkAssignRes = BaseDataServiceHelper.batchAssignWithDetail(entity, dataIDs, new ArrayList(orgIds));
        if (checkAssignRes != null && checkAssignRes.size() > 0) {
            noticeAfterAssignError(checkAssignRes, numIDMap);
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("\u64cd\u4f5c\u6210\u529f\u3002",
                    "AssignPlugin_2", BOS_FORM_BUSINESS, new Object[0]));
        }
        refresh();
    }
    
    /**
     * Builds one line per failed pair of record and organization, giving the entity display name,
     * the record number, the organization name and the error text. A record or organization not
     * found through the cache adds an empty string in its place.
     */
    private void noticeAfterAssignError(Map<Long, Map<Long, String>> checkAssignRes, Map<Long, String> numIDMap) {
        StringBuilder sbd = new StringBuilder();
        StringBuilder sbdErrorMsg = new StringBuilder();
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(ENTITYNUMBER);
        Map<Object, DynamicObject> orgsMap = new HashMap<>(16);
        Map<Object, DynamicObject> baseDatasMap = new HashMap<>(checkAssignRes.size());
        IDataEntityType dataEntityType = ORM.create().getDataEntityType(entityNumber);
        String extendName = dataEntityType.getDisplayName().toString();
        QFilter baseDataFilter = new QFilter("id", "in", checkAssignRes.keySet());
        QFilter[] baseDataFilters = {baseDataFilter};
        // Loads all failed records in one cached query, keyed by id, to read their numbers.
        baseDatasMap.putAll(BusinessDataServiceHelper.loadFromCache(entityNumber, baseDataFilters));
        for (Map.Entry<Long, Map<Long, String>> entry : checkAssignRes.entrySet()) {
            Map<Long, String> tempMap = entry.getValue();
            Long key = entry.getKey();
            QFilter filter = new QFilter("id", "in", tempMap.keySet());
            QFilter[] filters = {filter};
            // Organizations are loaded per failed record and collected in orgsMap, so one already
            // loaded stays available for later records.
            orgsMap.putAll(BusinessDataServiceHelper.loadFromCache("bos_org", filters));
            String baseDataNumber = null == baseDatasMap.get(key) ? "" : baseDatasMap.get(key).get("number").toString();
            for (Map.Entry<Long, String> tempEntry : tempMap.entrySet()) {
                Long orgKey = tempEntry.getKey();
                String errorMsg = tempEntry.getValue();
                String orgName = null == orgsMap.get(orgKey) ? "" : orgsMap.get(orgKey).getString("name");
                sbd.append(extendName).append("(")
                        .append(ResManager.loadKDString("\u7f16\u7801", "AssignPlugin_4", "bos-bd-formplugin", new Object[0]))
                        .append(baseDataNumber)
                        .append(ResManager.loadKDString(")\u5206\u914d(", "AssignPlugin_5", "bos-bd-formplugin", new Object[0]))
                        .append(orgName)
                        .append(ResManager.loadKDString(")\u5931\u8d25\uff1a", "AssignPlugin_6", "bos-bd-formplugin", new Object[0]))
                        .append(errorMsg)
                        .append("\n");
                sbdErrorMsg.append(errorMsg);
            }
        }
        String errorMsg = sbdErrorMsg.toString();
        // When every error text is empty, a short tip names the first failed record's number and
        // the count of failed records; for example, three failed records with blank messages
        // produce the first number and 3. Otherwise the full per-pair text is shown in a message
        // dialog.
        if (StringUtils.isEmpty(errorMsg)) {
            long firstData = checkAssignRes.keySet().iterator().next();
            this.getView().showTipNotification(numIDMap.get(firstData) +
                    ResManager.loadKDString("\u7b49", "AssignPlugin_7", BOS_FORM_BUSINESS, new Object[0]) +
                    checkAssignRes.size() +
                    ResManager.loadKDString("\u6761\u6570\u636e\u5206\u914d\u5931\u8d25", "AssignPlugin_8", BOS_FORM_BUSINESS, new Object[0]));
        } else {
            this.getView().showMessage(ResManager.loadKDString("\u5206\u914d\u5931\u8d25", "AssignPlugin_9", "bos-bd-formplugin", new Object[0]), sbd.toString(), MessageTypes.Default);
        }
    }
    
	/**
	 * Collects the ids of records the selected organization could use but has no use-registration
	 * for, and shows them in the active list. Old-model trace: audited records with ctrlstrategy 2
	 * give {1,2}; records created by the parent with ctrlstrategy 1 add {3}; the parent's
	 * use-registrations {4,5} minus its exclusions {5} add {4}. Removing the selected
	 * organization's own registrations {2} leaves {1,3,4}.
	 */
	private void querydata(String selectedOrg) {
		String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(ENTITYNUMBER);
		//针对新模型的基础资料做不同的查询
		if(!BaseDataCommonService.isNewModel(entityNumber)) {
			Set<Long> ids = new HashSet<>(16);
			DynamicObject[] freeCUDatas = BusinessDataServiceHelper.load(entityNumber, "id", new QFilter[] {
					new QFilter("ctrlstrategy", "=", "2"), new QFilter(STATUS, "=", "C") });
			for (DynamicObject data : freeCUDatas) {
				ids.add((Long) data.getPkValue());
			}
			String dataTableName = ORM.create().getDataEntityType(entityNumber).getAlias();
			String dataTableUseName = dataTableName + BASEDATAUSEREGSUFFIX;
			String dataTableExcName = dataTableName + BASEDATAEXCSUFFIX;
			String dbRouteKey = ORM.create().getDataEntityType(entityNumber).getDBRouteKey();
			DBRoute dbRoute = DBRoute.of(dbRouteKey);
			DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityNumber);
			// Finds the selected organization's parent in the control view's structure; a null
			// selection queries organization 0.
			DynamicObject parOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", "parent.id",
					new QFilter[] { new QFilter("view", "=", ctrlview.getPkValue()),
							new QFilter("org", "=", selectedOrg == null ? 0 : Long.parseLong(selectedOrg)) });
			
			
			
			// Without a parent row, only the ctrlstrategy 2 records remain as candidates.
			if (parOrg != null) {
				Long parentOrgId = parOrg.getLong("parent.id");
				DynamicObject[] CUDatas = BusinessDataServiceHelper.load(entityNumber, "id",
						new QFilter[] { new QFilter("ctrlstrategy", "=", "1"),
								new QFilter("createorg", "=", parentOrgId), new QFilter(STATUS, "=", "C") });
				for (DynamicObject data : CUDatas) {
					ids.add((Long) data.getPkValue());
				}
				//上级组织可分配数据
				String sql = "SELECT FDATAID FROM " + dataTableUseName + " WHERE FUSEORGID =" + parentOrgId + " AND FCTRLSTRATEGY = '1' ";
				List<Long> result = DB.query(dbRoute, sql, null, new ResultSetHandler<List<Long>>() {
					@Override
					public List<Long> handle(ResultSet rs) throws SQLException {
						List<Long> list = new ArrayList<>(16);
						while (rs.next()) {
							list.add(rs.getLong(1));
						}
						return list;
					}
				});
				//减去上级组织数据排除表excTable中
				if(result.size() > 0) {
					StringBuilder excTableSql = new StringBuilder();
					// The IN list gets one placeholder per id: three ids give "( ?,?,?)", bound to
					// parentOrgId followed by the ids in order.
					excTableSql.append(" SELECT FDATAID FROM ").append(dataTableExcName)
					.append(" WHERE FUSEORGID = ? AND FDATAID in ( ?");
					for(int i = 1; i < result.size(); i++) {
						excTableSql.append(",?");
					}
					excTableSql.append(")");
					List<Object> params = new ArrayList<>();
					params.add(parentOrgId);
					params.addAll(result);
					List<Long> excdatas = DB.query(dbRoute, excTableSql.toString(), params.toArray(), new ResultSetHandler<List<Long>>() {
						@Override
						public List<Long> handle(ResultSet rs) throws SQLException {
							List<Long> list = new ArrayList<>(16);
							while (rs.next()) {
								list.add(rs.getLong(1));
							}
							return list;
						}
					});
					//上级组织可分配数据减去上级组织数据排除表中的数据
					result.removeAll(excdatas);
					// Keeps only audited records among the parent's remaining registered data.
					DynamicObject[] assignCUDatas = BusinessDataServiceHelper.load(entityNumber, "id", new QFilter[] {
							new QFilter("id", "in", result), new QFilter(STATUS, "=", "C") });
					for (DynamicObject data : assignCUDatas) {
						ids.add((Long) data.getPkValue());
					}
				}
			}
			// Ids already registered for the selected organization are removed from the
			// candidates, which leaves only the unassigned ones.
			String sql = "SELECT FDATAID FROM " + dataTableUseName + " WHERE FUSEORGID = ?";
			Object[] useOrgParams = new Object[] { selectedOrg == null ? 0L : Long.parseLong(selectedOrg) };
			List<Long> result = DB.query(dbRoute, sql, useOrgParams, new ResultSetHandler<List<Long>>() {
				@Override
				public List<Long> handle(ResultSet rs) throws SQLException {
					List<Long> list = new ArrayList<>(16);
					while (rs.next()) {
						list.add(rs.getLong(1));
					}
					return list;
				}
			});
			ids.removeAll(result);

			BillList billList = null;
			if(isTreeTypeData()){
			    billList = (BillList) this.getControl(BILLLISTAP2);
            }else{
                billList = (BillList) this.getControl(BILLLISTAP);
            }
			// Clears earlier filters so that only the new id filter, with any search, restricts
			// the list.
			billList.getFilterParameter().getQFilters().clear();
			QFilter idFilter = new QFilter("id", "in", ids);
	        String filedlistStr = getPageCache().get(FILEDLIST);
	        String filedValue = getPageCache().get(SEARCHFILED);
	        // The same search logic as packSearchFilter: each cached field gets a LIKE on the
	        // value wrapped in %, the LIKEs are ORed, and the result is ANDed with the id filter.
	        if (null != filedlistStr && null != filedValue) {
	            List<String> filedList = null;
	            if (StringUtils.isNotBlank(filedlistStr)) {
	                filedList = SerializationUtils.fromJsonString(filedlistStr, List.class);
	            }
	            QFilter orFilter;
	            if (filedList != null) {
	                orFilter = new QFilter(filedList.get(0), "like", "%" + filedValue + "%");
	                for (int i = 1; i < filedList.size(); i++) {
	                    QFilter filter = new QFilter(filedList.get(i), "like", "%" + filedValue + "%");
	                    orFilter = QFilter.or(orFilter, filter);
	                }
	                idFilter = idFilter.and(orFilter);
	            }
	        }
	        //保存当前的过滤条件
            String idFilterStr = SerializationUtils.toJsonString(idFilter);
            // setFilter reads this entry back and adds it on every later reload of the list.
            getPageCache().put("idFilter", idFilterStr);
			// Rows from the previous organization may no longer be shown, so the selection is
			// cleared before reloading.
			billList.clearSelection();
			billList.getFilterParameter().getQFilters().add(idFilter);
			billList.refresh();
		}else {
		    // New-model data is queried through AssignQueryService; with no organization selected,
		    // 0 is used as the organization id, as in the old-model query.
		    queryDataOnNewModel(selectedOrg == null ? 0L : Long.valueOf(selectedOrg));
		}
	}

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Object nodeId = evt.getNodeId();
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(ENTITYNUMBER);
        long userId = Long.parseLong(RequestContext.get().getUserId());
        long orgId = Long.parseLong(nodeId.toString());
        //校验当前用户对所选组织是否有权限
        int count = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, null, entityNumber, "80513208000000ac");
        if (count == 0) {
            BillList billList = null;
            if(isTreeTypeData()){
                billList = (BillList) this.getControl(BILLLISTAP2);
            }else{
                billList = (BillList) this.getControl(BILLLISTAP);
            }
            billList.clearData();
            return;
        }
        querydata(String.valueOf(nodeId));
    }

 
	@Override
	public void setFilter(SetFilterEvent e) {
		//重新加载的时候给字段加上过滤条件
		String idFilterStr = getPageCache().get("idFilter");
		QFilter idFilter = SerializationUtils.fromJsonString(idFilterStr, QFilter.class);
		e.getQFilters().add(idFilter);
		super.setFilter(e);
	}

    /**
     * 判断是否是树形的基础资料
     */
	private boolean isTreeTypeData(){
		String isTreeTypeBaseData = getPageCache().get(getView().getPageId()+ISTREETYPEBASEDATA);
		return "1".equals(isTreeTypeBaseData);
    }
	/**
	 * 查询选中组织未分配的数据
	 */
	private void queryDataOnNewModel(Long selectedOrg) {
		String entity = (String) this.getView().getFormShowParameter().getCustomParam(ENTITYNUMBER);
		AssignQueryService service = new AssignQueryService();
		Collection<Long> dataIds = service.queryUnAssignData(entity,selectedOrg);
		//根据当前的基础资料类型选择对应的列表
		BillList billList = isTreeTypeData() ? (BillList) this.getControl(BILLLISTAP2): (BillList) this.getControl(BILLLISTAP);
		billList.getFilterParameter().getQFilters().clear();
		QFilter idFilter = new QFilter("id", "in", dataIds);
		idFilter = packSearchFilter(idFilter);
		String idFilterStr = SerializationUtils.toJsonString(idFilter);
		getPageCache().put("idFilter", idFilterStr);
		billList.clearSelection();
		billList.getFilterParameter().getQFilters().add(idFilter);
		billList.refresh();
	}
    /**
     * 设置搜索过滤条件
     */
	private QFilter packSearchFilter(QFilter idFilter) {
        String filedListStr = getPageCache().get(FILEDLIST);
        String filedValue = getPageCache().get(SEARCHFILED);
        if (null != filedListStr && null != filedValue) {
            List<String> filedList = null;
            if (StringUtils.isNotBlank(filedListStr)) {
                filedList = SerializationUtils.fromJsonString(filedListStr, List.class);
            }
            QFilter orFilter;
            if (filedList != null) {
                orFilter = new QFilter(filedList.get(0), "like", "%" + filedValue + "%");
                for (int i = 1; i < filedList.size(); i++) {
                    QFilter filter = new QFilter(filedList.get(i), "like", "%" + filedValue + "%");
                    orFilter = QFilter.or(orFilter, filter);
                }
                idFilter = idFilter.and(orFilter);
            }
            return idFilter;
        }
        return idFilter;
    }

    /**
     * Data provider used for new-model entities.
     */
    class ListDataProviderImpl extends ListDataProvider {
    	/**
    	 * 返回数据，并以当前页数据条数作为查询结果条数
    	 */
		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			// The query result's data count is set to the size of the page just fetched, not to a
			// total.
			DynamicObjectCollection collection = super.getData(start, limit);
			QueryResult queryResult = this.getQueryResult();
			queryResult.setDataCount(collection.size());
			queryResult.setCollection(collection);
			return collection;
		}

		@Override
		public int getRealCount() {
			QueryBuilder queryBuilder = getQueryBuilder();
			QFilter[] filters = queryBuilder.getFilters();
			if (null != filters && filters.length > 0) {
				filters[0] = UnassignQueryPlugin.this.packSearchFilter(filters[0]);
			}
			return CountQuery.getCount(queryBuilder);
		}
	}
}
