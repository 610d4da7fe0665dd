/*
 * Runs a tree-plus-list page for controlled assistant data. The tree shows business-cloud nodes
 * with the data-type groups of the currently chosen creating organization nested beneath them, and
 * the list shows bd_ctrlassistdata records filtered by the selected node. The page-cache key
 * "createOrg" is the shared state: filterContainerInit seeds it, filterContainerSearchClick
 * replaces it, and tree building, group queries, permission checks and deletes all read it. Group
 * add, edit and import forms close through refreshNodeCallback, which sets "isManualRefresh" and
 * asks the tree model to refresh, landing in refreshNode, which rebuilds the whole tree from the
 * database. Node ids starting with "cloud_" are cloud nodes, "myroot" is the root, and any other
 * id is a group primary key.
 */
package kd.bd.assistant.plugin.bdctrl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 受控辅助资料树形列表-按创建组织隔离
 *
 */
public class BdCtrlAssistTreeListEditPlugin extends StandardTreeListPlugin  {
    /**
     * Together with PREFIX_CLOUD, marks tree node ids that are not group keys; beforeShowBill
     * drops a parent group whose id starts with either prefix.
     */
    private static final String PREFIX_APP = "app_";
    //组别分组字段
    private static final String GROUP_FIELD_FID = "datatype";
    private static final String PREFIX_CLOUD = "cloud_";
	//组织
	private static final String CREATEORG_FILEDNAME = "createorg.id";
	//组织名称
	private static final String CREATEORG_NAME_FILEDNAME = "createorg.name";
    //组织参数
    private static final String CREATEORG = "createOrg";
    //树形控件
    private static final String TREEVIEW = "treeview";
    //刷新树节点回调标识
    private static final String REFRESHNODE_CALLBACK = "refreshNodeCallback";


	/**
	 * Handles the tree toolbar's new, edit and delete buttons for group nodes. Each branch checks
	 * the user's permission on bd_ctrlassistdata for the cached createOrg before doing anything
	 * else. createOrg is parsed with Long.parseLong, so filterContainerInit must already have
	 * stored a numeric organization id in the page cache.
	 */
	public void treeToolbarClick(EventObject e) {
		ITreeModel treeModel = getTreeModel();
		Control ctl = (Control) e.getSource();
        GroupProp prop = getTreeModel().getGroupProp();
		String entityId = prop.getBaseEntityId();
        // The form opened for add and edit is the group entity bd_ctrlassistdatatype, whatever
        // base entity the group property names.
        entityId = "bd_ctrlassistdatatype";
		String currentNodeId = (String) treeModel.getCurrentNodeId();
		String userId = RequestContext.get().getUserId();
        String createOrg = this.getPageCache().get("createOrg");
        MainEntityType met = EntityMetadataCache.getDataEntityType("bd_ctrlassistdata");
        String appNumber = this.getView().getFormShowParameter().getAppId();
        String appid = null;
        // Resolves the application id from the page's app number. If that lookup throws, it falls
        // back to the entity's own app id. With no app number, appid stays null and is passed to
        // the permission check as null.
        if (!StringUtils.isBlank(appNumber)) {
            try {
                appid = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                appid = met.getAppId();
            }
        }
		if (ctl.getKey().equals("btnnew")) {
			// New is refused under a non-root, non-cloud group that already holds data records,
			// because records may only hang on groups without children. All three buttons are then
			// disabled, matching the state treeNodeClick sets for such a node.
			if (!this.isTopNodeId(currentNodeId) && !currentNodeId.contains("cloud_") && this.isExistData(currentNodeId)){
                this.setBarItemEnable(false, true);
                return;
            }
            // Permission counts as granted only when the check returns exactly 1. It is evaluated
            // in the DIM_ORG dimension against the cached creating organization.
            boolean hasRight = PermissionServiceHelper.checkPermission(Long.parseLong(userId), "DIM_ORG", Long.parseLong(createOrg), appid, "bd_ctrlassistdata", "47156aff000000ac") == 1;
            if (!hasRight){
                this.getView().showErrorNotification(ResManager.loadKDString("没有当前组织下的新增操作权限，禁止操作", "BdCtrlAssistTreeListEditPlugin_0", "bos-bd-formplugin", new Object[0]));
                return;
            }
			this.addGroupNode(entityId, currentNodeId, createOrg);
		} else if (ctl.getKey().equals("btnedit")) {
            boolean hasRight = PermissionServiceHelper.checkPermission(Long.parseLong(userId), "DIM_ORG", Long.parseLong(createOrg), appid, "bd_ctrlassistdata", "4715a0df000000ac") == 1;
            if (!hasRight){
                this.getView().showErrorNotification(ResManager.loadKDString("没有当前组织下的修改操作权限，禁止操作", "BdCtrlAssistTreeListEditPlugin_1", "bos-bd-formplugin", new Object[0]));
                return;
            }
			// The root test comes before the blank test, so a blank node id reaches the "select a
			// valid group" tip.
			if (this.getTreeModel().getRoot().getId().equals(currentNodeId)) {
				this.getView().showTipNotification(ResManager.loadKDString("不允许编辑根节点", "BdCtrlAssistTreeListEditPlugin_2", "bos-bd-formplugin", new Object[0]));
				return;
			}
			if (StringUtils.isBlank(currentNodeId)) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择有效的分组节点", "BdCtrlAssistTreeListEditPlugin_3", "bos-bd-formplugin", new Object[0]));
				return;
			}
            // Editing is refused when the group property's isNeedRefreshTree is false. Otherwise
            // the tree could not be refreshed through refreshNodeCallback after the form closes.
            if (!prop.isNeedRefreshTree()) {
                this.getView().showTipNotification(ResManager.loadKDString("禁用刷新情况不允许修改节点", "BdCtrlAssistTreeListEditPlugin_4", "bos-bd-formplugin", new Object[0]));
                return;
            }
			this.editGroupNode(entityId, currentNodeId, createOrg);
		} else if (ctl.getKey().equals("btndel")) {
            boolean hasRight = PermissionServiceHelper.checkPermission(Long.parseLong(userId), "DIM_ORG", Long.parseLong(createOrg), appid, "bd_ctrlassistdata", "4715e1f1000000ac") == 1;
            if (!hasRight){
                this.getView().showErrorNotification(ResManager.loadKDString("没有当前组织下的删除操作权限，禁止操作", "BdCtrlAssistTreeListEditPlugin_5", "bos-bd-formplugin", new Object[0]));
                return;
            }
			if (this.getTreeModel().getRoot().getId().equals(currentNodeId)) {
				this.getView().showTipNotification(ResManager.loadKDString("不允许删除根节点", "BdCtrlAssistTreeListEditPlugin_6", "bos-bd-formplugin", new Object[0]));
				return;
			}
            // Cloud nodes are not group records, so they cannot be deleted here.
            if (currentNodeId.contains("cloud_")) {
                this.getView().showTipNotification(ResManager.loadKDString("不允许删除云节点", "BdCtrlAssistTreeListEditPlugin_7", "bos-bd-formplugin", new Object[0]));
                return;
            }
			if (StringUtils.isBlank(currentNodeId)) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择有效的分组节点", "BdCtrlAssistTreeListEditPlugin_3", "bos-bd-formplugin", new Object[0]));
				return;
			}
            if (!prop.isNeedRefreshTree()) {
                this.getView().showTipNotification(ResManager.loadKDString("禁用刷新情况不允许删除节点", "BdCtrlAssistTreeListEditPlugin_8", "bos-bd-formplugin", new Object[0]));
                return;
            }
            // Gathers the node and all its descendants in the current organization. Deletion is
            // refused if any bd_ctrlassistdata record points at any of them, not just at the node
            // itself.
            List<String> groups = this.queryGroupsByGroupId(currentNodeId);
            boolean isExist = QueryServiceHelper.exists("bd_ctrlassistdata", new QFilter[]{new QFilter("datatype", "in", groups)});
            if(isExist){
                this.getView().showTipNotification(ResManager.loadKDString("存在受控辅助资料不允许删除", "BdCtrlAssistTreeListEditPlugin_9", "bos-bd-formplugin", new Object[0]));
                return;
            }
			// The node id is stored in the page cache because confirmCallBack reads it back from
			// there once the user answers the dialog.
			this.getPageCache().put("currentNodeId", currentNodeId);
            TreeView tv = (TreeView)this.getView().getControl("treeview");
            Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
            // The confirmation text names the focused tree node, so this step relies on the tree
            // having a focus node.
            String text = focusNode.get("text").toString();
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("group_bar_del", this);
			String strs = String.format(ResManager.loadKDString("您确认删除类别%s及其下级？ ", "BdCtrlAssistTreeListEditPlugin_10", "bos-bd-formplugin", new Object[0]), text);
			this.getView().showConfirm(strs, MessageBoxOptions.YesNo, confirmCallBacks);
		}
	}

	/**
	 * 新增组别节点
	 */
	private void addGroupNode(String entityId, String currentNodeId, String createOrg) {
		// Opens the group form in add mode with the current creating organization, so the new
		// group is created for the organization the tree is showing.
		BillShowParameter formShowParameter = this.createFormShowParameter(entityId, currentNodeId, "group_bar_add");
		formShowParameter.setCustomParam("operate", "addnew");
		formShowParameter.setCustomParam("createOrg", createOrg);
		// For a non-root node, the first ParentBasedataProp of the group entity names the parent
		// field. The map {key: that field name, value: current node id} is sent as custom
		// parameter datatype_id. For the root, no parent is passed, so the new group starts at the
		// top level.
		if (!currentNodeId.equals(this.getTreeModel().getRoot().getId())) {
			BasedataEntityType basedataEntityType = (BasedataEntityType)EntityMetadataCache.getDataEntityType(entityId);
			if (basedataEntityType != null) {
				Map<String, Object> parentInfo = new HashMap();
				Iterator iterator = basedataEntityType.getProperties().iterator();

				while(iterator.hasNext()) {
					IDataEntityProperty pro = (IDataEntityProperty)iterator.next();
					if (pro instanceof ParentBasedataProp) {
						parentInfo.put("key", pro.getName());
						parentInfo.put("value", currentNodeId);
						formShowParameter.setCustomParam("datatype_id", parentInfo);
						break;
					}
				}
			}
		}
		// When the form closes, closedCallBack receives refreshNodeCallback and refreshes the tree
		// so the new group appears.
		CloseCallBack callBack = new CloseCallBack(this,"refreshNodeCallback");
		formShowParameter.setCloseCallBack(callBack);
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Mirrors addGroupNode, but opens the existing group record in EDIT status. Its primary key is
	 * the tree model's current node id, which is the node passed in by treeToolbarClick.
	 */
	private void editGroupNode(String entityId, String currentNodeId, String createOrg) {
		BillShowParameter formShowParameter = this.createFormShowParameter(entityId, currentNodeId, "group_bar_edit");
		formShowParameter.setPkId(getTreeModel().getCurrentNodeId());
		formShowParameter.setCustomParam("createOrg", createOrg);
		formShowParameter.setStatus(OperationStatus.EDIT);
		formShowParameter.setCustomParam("operate", "edit");
		if (!currentNodeId.equals(this.getTreeModel().getRoot().getId())) {
			BasedataEntityType basedataEntityType = (BasedataEntityType)EntityMetadataCache.getDataEntityType(entityId);
			if (basedataEntityType != null) {
				Map<String, Object> parentInfo = new HashMap();
				Iterator iterator = basedataEntityType.getProperties().iterator();

				while(iterator.hasNext()) {
					IDataEntityProperty pro = (IDataEntityProperty)iterator.next();
					if (pro instanceof ParentBasedataProp) {
						parentInfo.put("key", pro.getName());
						parentInfo.put("value", currentNodeId);
						formShowParameter.setCustomParam("datatype_id", parentInfo);
						break;
					}
				}
			}
		}
		CloseCallBack callBack = new CloseCallBack(this,"refreshNodeCallback");
		formShowParameter.setCloseCallBack(callBack);
		this.getView().showForm(formShowParameter);
	}

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filters = e.getQFilters();
        Iterator<QFilter> it = filters.iterator();

        while(it.hasNext()) {
            QFilter filter = it.next();
            if (filter.getProperty().equals("parent")) {
                filter.__setProperty("datatype");
            }
        }
        e.setOrderBy("datatype.number");
    }

	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		String nodeId = e.getNodeId().toString();
        BillList billList = (BillList)this.getView().getControl("billlistap");
        billList.setClearSelection(true);
		if (this.isTopNodeId(nodeId)) {
			this.setBarItemEnable(false, true);
			return;
		}  else if(nodeId.contains("cloud_")){
            this.setBarItemEnable(true, false);
            return;
		}else if (this.isExistData(nodeId)) {
			this.setBarItemEnable(false, false);
            return;
		} else {
			this.setBarItemEnable(true, true);
		}
	}

	/**
	 *判断当前类别下是否存在受控辅助资料数据
	 */
	private boolean isExistData(String nodeId) {
		// Looks only at records whose datatype is this exact node, not at records under its
		// descendants; delete uses the subtree query instead.
		return QueryServiceHelper.exists("bd_ctrlassistdata", new QFilter[]{new QFilter("datatype", "=", nodeId)});
	}

    /**
     * 判断是否是末级节点
     */
    private boolean isReafNodeId(Object nodeId) {
        // An id with no matching group row counts as not a leaf, so beforeItemClick blocks adding
        // records under it.
        DynamicObject queryOne = QueryServiceHelper.queryOne("bd_ctrlassistdatatype", "isleaf", new QFilter[]{new QFilter("id", "=", nodeId)});
        if(queryOne == null){
            return false;
        }
        return queryOne.getBoolean("isleaf");
    }

	@Override
	public void refreshNode(RefreshNodeEvent e) {
        TreeView tv = (TreeView)this.getView().getControl("treeview");
		Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
		String parentid = "";
		String id = "";
		String text = "";
		TreeNode root = new TreeNode("", "myroot", ResManager.loadKDString("全部", "BdCtrlAssistTreeListEditPlugin_11", "bos-bd-formplugin", new Object[0]));
		root.setIsOpened(true);
		this.buildTree(root);
        // closedCallBack sets this flag after a group form or import closes. The flag is cleared
        // here and the rebuilt root replaces the model's root, so the model sees added or changed
        // groups.
        String isManualRefresh = this.getPageCache().get("isManualRefresh");
        if("1".equals(isManualRefresh)) {
            getPageCache().put("isManualRefresh",null);
            getTreeModel().setRoot(root);
        }
		if (focusNode != null) {
			// Concatenating with "" turns the focus node's map values into strings. The display
			// text is looked up in the freshly built tree, so a renamed group shows its new name.
			parentid = parentid + focusNode.get("parentid");
			id = id + focusNode.get("id");
			text = text + this.getTreeNodeName(root, id);
		} else {
			parentid = "";
			id = "myroot";
			text = ResManager.loadKDString("全部", "BdCtrlAssistTreeListEditPlugin_11", "bos-bd-formplugin", new Object[0]);
		}
		TreeNode treeNode = new TreeNode(parentid, id, text);
		// For a refresh of the root: if the root itself has focus, the view's tree is cleared and
		// replaced by the rebuilt root, which is clicked and focused. Otherwise the focused node
		// is clicked, focused and expanded. In both cases the root's rebuilt children are
		// returned.
		if ("myroot".equals(e.getNodeId().toString())) {
            if( id.equals(e.getNodeId().toString()) ) {
                tv.deleteAllNodes();
                tv.addNode(root);
                tv.treeNodeClick(parentid, root.getId());
                tv.focusNode(root);
                getTreeModel().setRoot(root);
            }else{
                tv.treeNodeClick(parentid, id);
                tv.focusNode(treeNode);
                tv.expand(id);
            }
			List<TreeNode> childNodes = this.getChildren(root, e.getNodeId());
			e.setChildNodes(childNodes);
		} else {
			// For any other node, treeNode carries the focused node's id and text but receives the
			// requested node's children before updateNode. A missing node yields an empty list, so
			// the event always receives a list.
			List<TreeNode> childNodes = this.getChildren(root, e.getNodeId());
			if (childNodes != null && childNodes.size() > 0) {
				treeNode.addChildren(childNodes);
			}
			if(childNodes== null){
			    childNodes = new ArrayList<TreeNode>();
			}
			e.setChildNodes(childNodes);
			tv.updateNode(treeNode);
			tv.treeNodeClick(parentid, id);
			tv.focusNode(treeNode);
		}
	}

    @Override
    public void initializeTree(EventObject e) {
        // After the base initialization, installs the "myroot" root and disables the group
        // buttons.
        super.initializeTree(e);
        this.initTree();
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent evt) {
        BillShowParameter billShowParameter = evt.getParameter();
        Map<String, Object> parentInfo = (Map<String, Object>)billShowParameter.getCustomParam("tree_parent_id");
        String key = "value";
        String groupId = parentInfo == null ? null : (String)parentInfo.get(key);
        if (null != parentInfo && parentInfo.containsKey("key") && StringUtils.isNotBlank(groupId) && (groupId.startsWith(PREFIX_CLOUD) || groupId.startsWith(PREFIX_APP))) {
            billShowParameter.setCustomParam("tree_parent_id", (String)null);
        }
    }

    /**
     * Builds the list filter for the selected tree node in place of the default. A cloud node
     * selects records in every group of that cloud. The root adds no filter and just clears and
     * refreshes the list. A group node selects records in the group and its same-organization
     * descendants. The event is cancelled in every branch.
     */
    public void buildTreeListFilter(BuildTreeListFilterEvent evt) {
        String nodeId = String.valueOf(evt.getNodeId());
        QFilter qfilter = null;
        FilterParameter filterParameter = new FilterParameter();
        if (nodeId.contains("cloud_")) {
            // For example, "cloud_A1" splits into "cloud" and "A1", and "A1" is used as the cloud
            // id.
            String[] realNodeId = nodeId.split("_");
            List<String> groups = this.queryGroupsByApp(realNodeId[1]);
            qfilter = new QFilter("datatype", "in", groups.toArray());
            filterParameter.setFilter(qfilter);
            evt.addQFilter(qfilter);
        } else if("myroot".equals(nodeId)){
            BillList billList = (BillList)this.getView().getControl("billlistap");
            billList.setClearSelection(true);
            billList.refresh();
        } else {
            List<String> groups = this.queryGroupsByGroupId(evt.getNodeId());
            qfilter = new QFilter("datatype", "in", groups.toArray());
            filterParameter.setFilter(qfilter);
            evt.addQFilter(qfilter);
        }
        evt.setCancel(true);
    }

    /**
     * 根据组别父ID查询子类ID
     */
    private List<String> queryGroupsByGroupId(Object id){
        // Returns null, not an empty list, when no id is given.
        if(id == null){
            return null;
        }
        String createOrg = getPageCache().get(CREATEORG);
        List<String> list = new ArrayList<>();
        DynamicObject queryOne = QueryServiceHelper.queryOne("bd_ctrlassistdatatype", "longnumber,isleaf", new QFilter[]{new QFilter("id", "=", id)});
        // A leaf group returns just its own id, with neither the organization filter nor the SQL
        // query.
        if(queryOne.getBoolean("isleaf")) {
            list.add(id.toString());
            return list;
        }
        String longnumber = queryOne.getString("longnumber");
        // Collects the node and all its descendants in the current organization by long-number
        // prefix. For example, long number "01.02" matches itself and the pattern "01.02.%",
        // which matches "01.02.03". Type 12 is VARCHAR and -5 is BIGINT in java.sql.Types.
        String sql = "select fid from t_bd_ctrlassistdatatype where (flongnumber = ? or flongnumber like  ?) and fcreateorgid = ?";
        SqlParameter[] params = new SqlParameter[3];
        params[0] = new SqlParameter(":flongnumber",12, longnumber);
        params[1] = new SqlParameter(":flongnumber",12, longnumber+".%");
        // The parameters bind positionally to the three placeholders. The creating organization
        // comes from the page cache and must parse as a long.
        params[2] = new SqlParameter(":fcreateorgid",-5, Long.parseLong(createOrg));
        // The result-set handler fills the list created above and returns it as the query's
        // result.
        return DB.query(DBRoute.basedata, sql,params,rs->{
            while(rs.next()) {
                list.add(rs.getString(1));
            }
            return list;});
    }

    @Override
    public void afterBindData(EventObject e) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String callBackId = e.getActionId();
        if(REFRESHNODE_CALLBACK.equals(callBackId)){
            this.getPageCache().put("isManualRefresh", "1");
            Object currentNodeId = getTreeModel().getCurrentNodeId();
            this.treeListView.getTreeModel().refreshNode(currentNodeId);
        }
    }

    /**
     * Returns ids of all groups whose business cloud matches, with no creating-organization
     * condition.
     */
    private List<String> queryGroupsByApp(String bizAppId){
        String sql = "select fid from t_bd_ctrlassistdatatype where fbizcloudid = ?";
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":fbizcloudid",12, bizAppId);
        return DB.query(DBRoute.basedata, sql,params,rs->{List<String> list = new ArrayList(16);
            while(rs.next()) {
                list.add(rs.getString(1));
            }
            return list;});
    }

    /**
     * 初始化树
     */
    private void initTree() {
        // Installs "myroot" ("All") as the open root and makes it the current node. All group
        // buttons start disabled, matching the root state in treeNodeClick.
        TreeNode root = new TreeNode();
        root.setId("myroot");
        root.setText(ResManager.loadKDString("全部", "BdCtrlAssistTreeListEditPlugin_11", "bos-bd-formplugin", new Object[0]));
        root.setParentid("");
        root.setIsOpened(true);
        this.getTreeModel().setRoot(root);
        this.getTreeModel().setCurrentNodeId(root.getId());
        this.setBarItemEnable(false, true);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemkey = evt.getItemKey();
        if("tblnew".equals(itemkey)){
            Object currentNodeId = this.getTreeModel().getCurrentNodeId();
            String nodeId = currentNodeId.toString();
            if(this.isTopNodeId(nodeId) || nodeId.contains("cloud_") || !isReafNodeId(currentNodeId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("只有最末级分组才允许新增数据", "BdCtrlAssistTreeListEditPlugin_12", "bos-bd-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
        } else if("tblrefresh".equals(itemkey)){
            Object currentNodeId = this.getTreeModel().getCurrentNodeId();
            this.treeListView.getTreeModel().refreshNode(currentNodeId);
            evt.setCancel(true);
            return;
        } else if("tbldel".equals(itemkey)) {
            BillList billList = (BillList)this.getView().getControl("billlistap");
            ListSelectedRowCollection rows = billList.getSelectedRows();
            if (rows.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择数据", "BdCtrlAssistTreeListEditPlugin_13", "bos-bd-formplugin", new Object[0]));
                return;
            }
            List<Long> ids = new ArrayList<>(rows.size());
            for (ListSelectedRow row : rows) {
                // Primary keys of the selected rows are cast to Long for the ispreset query.
                ids.add((Long) row.getPrimaryKeyValue());
            }
            DynamicObjectCollection query = QueryServiceHelper.query("bd_ctrlassistdata", "ispreset", new QFilter[]{new QFilter("id", "in", ids)});
            for (DynamicObject ctrlassistdata : query) {
                boolean ispreset = ctrlassistdata.getBoolean("ispreset");
                if(ispreset) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前所选受控辅助资料存在预制数据不允许删除", "BdCtrlAssistTreeListEditPlugin_14", "bos-bd-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * Turns the flat cloud and group lists into a tree. Cloud nodes hang directly under root. Each
     * group is attached to the node whose id equals its parentid: a parent group, or "cloud_" plus
     * its cloud id for top-level groups. A group whose parent is not in the map is left out. For
     * example, group 7 with parent 3 goes under node "3", and a top-level group of cloud B goes
     * under "cloud_B".
     */
    private void buildTree(TreeNode root) {
        List<TreeNode> cloudNodes = this.getCloudNodes();
        List<TreeNode> groupNodes = this.getGroupNodes("");
        root.addChildren(cloudNodes);
        List<TreeNode> tmpList = new ArrayList();
        tmpList.addAll(cloudNodes);
        tmpList.addAll(groupNodes);
        Map<String, TreeNode> idMap = new HashMap();
        tmpList.forEach((node) -> {
            idMap.put(node.getId(), node);
        });
        tmpList.forEach((node) -> {
            if (idMap.containsKey(node.getParentid())) {
                TreeNode treeNode = idMap.get(node.getParentid());
                treeNode.addChild(node);
            }
        });
    }

    /**
     * Depth-first search from curNode for nodeId. Returns the found node's own child list, which
     * may be null, or null when the id is absent.
     */
    private List<TreeNode> getChildren(TreeNode curNode, Object nodeId) {
        if (curNode == null) {
            return null;
        } else if (Objects.equals(nodeId, curNode.getId())) {
            return curNode.getChildren();
        } else {
            if (curNode.getChildren() != null) {
                for (TreeNode node : curNode.getChildren()) {
                    List<TreeNode> children = this.getChildren(node, nodeId);
                    if (children != null) {
                        return children;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Same depth-first search as getChildren, returning the node's text, or null when no node has
     * the id.
     */
    private String getTreeNodeName(TreeNode curNode, Object nodeId) {
        if (curNode == null) {
            return null;
        } else if (Objects.equals(nodeId, curNode.getId())) {
            return curNode.getText();
        } else {
            if (curNode.getChildren() != null) {
                for (TreeNode node : curNode.getChildren()) {
                    String name = this.getTreeNodeName(node, nodeId);
                    if (name != null) {
                        return name;
                    }
                }
            }

            return null;
        }
    }

    /**
     * With isSetAll, all three buttons get the same state. Otherwise new gets enable and edit and
     * delete get the opposite. For example, (true, false) enables only new, while (false, false)
     * enables only edit and delete.
     */
    private void setBarItemEnable(boolean enable, boolean isSetAll) {
        if (isSetAll) {
            this.getView().setEnable(enable, new String[]{"btnnew", "btnedit", "btndel"});
        } else {
            this.getView().setEnable(enable, new String[]{"btnnew"});
            this.getView().setEnable(!enable, new String[]{"btnedit", "btndel"});
        }
    }

    private boolean isTopNodeId(String currNodeId) {
        // Compares against the tree model's current root id, which is "myroot" after initTree.
        return currNodeId.equals(this.getTreeModel().getRoot().getId());
    }

    /**
     * Loads every business cloud in sequence order as a node with id "cloud_" plus the cloud id
     * and parentid "0". The focus node is read beforehand so that the focused cloud, or the cloud
     * of a focused top-level group, is built already opened.
     */
    private List<TreeNode> getCloudNodes() {
        List<TreeNode> cloudNode = new ArrayList();
        Map<String, Object> focusNode = null;
        TreeView tv = (TreeView)this.getView().getControl("treeview");
        if (tv != null) {
            focusNode = tv.getTreeState().getFocusNode();
        }

        String parentid = null;
        String id = null;
        if (focusNode != null) {
            parentid = (String)focusNode.get("parentid");
            id = (String)focusNode.get("id");
        }
        String fields = "id, number, name";
        String orderby = "sequence asc";
        QFilter[] filters = new QFilter[0];
        DataSet ds = ORM.create().queryDataSet("bos_devportal_bizcloud", "bos_devportal_bizcloud", fields, filters, orderby);

        try {
            Iterator rows = ds.iterator();

            while(rows.hasNext()) {
                Row row = (Row)rows.next();
                TreeNode node = new TreeNode();
                String nodeID = "cloud_" + row.getString("id");
                node.setText(row.getString("name"));
                node.setParentid("0");
                node.setId(nodeID);
                node.setData("cloud");
                if (nodeID.equals(id) || nodeID.equals(parentid)) {
                    node.setIsOpened(true);
                }
                cloudNode.add(node);
            }
        } finally {
            // Closed in finally so the DataSet is released even if building a node throws.
            ds.close();
        }

        return cloudNode;
    }

    /**
     * 获取组别节点
     */
    private List<TreeNode> getGroupNodes(String cloudId) {
            // Loads the groups of the cached creating organization. With no organization cached,
            // the filters stay null and groups of all organizations are loaded. A parent of 0 or
            // less marks a top-level group, whose parentid becomes "cloud_" plus its cloud id, so
            // buildTree hangs it under its cloud.
            List<TreeNode> groupNodes = new ArrayList();
            Long createOrgId = 0L;
            String createOrg = getPageCache().get(CREATEORG);
            QFilter[] filters = null;
            if(StringUtils.isNotBlank(createOrg)){
                createOrgId = Long.parseLong(createOrg);
                filters = new QFilter[]{new QFilter("createorg","=",createOrgId)};
            }

            String fields = "id, number, name, parent, bizcloudid";
            DataSet ds = ORM.create().queryDataSet("bd_ctrlassistdatatype", "bd_ctrlassistdatatype", fields, filters);

            try {
                Iterator rows = ds.iterator();

                while(rows.hasNext()) {
                    Row row = (Row)rows.next();
                    TreeNode node = new TreeNode();
                    String nodeId = row.getString("id");
                    node.setText(row.getString("name"));
                    node.setId(nodeId);
                    node.setData("datatype");
                    String bizCloudId = row.getString("bizcloudid");
                    long parentId = row.getLong("parent");
                    if (parentId > 0L) {
                        node.setParentid(String.valueOf(parentId));
                    } else {
                        node.setParentid("cloud_" + bizCloudId);
                    }
                    groupNodes.add(node);
                }
            } finally {
                ds.close();
            }
            return groupNodes;
        }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumnList) {
            if(CREATEORG_NAME_FILEDNAME.equals(filterColumn.getFieldName())) {
                // A createorg.name column with no default value ends processing here; no
                // organization is cached and super is not called.
                if(filterColumn.getDefaultValues().size() <= 0){
                    return;
                }
                long userId = Long.parseLong(RequestContext.get().getUserId());
                MainEntityType met = EntityMetadataCache.getDataEntityType("bd_ctrlassistdata");
                String appNumber = this.getView().getFormShowParameter().getAppId();
                String appid = null;
                if (!StringUtils.isBlank(appNumber)) {
                    try {
                        appid = AppMetadataCache.getAppInfo(appNumber).getId();
                    } catch (Exception ex) {
                        appid = met.getAppId();
                    }
                }
                HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appid, "bd_ctrlassistdata", "47156aff000000ac");
                String createOrg = getPageCache().get(CREATEORG);
                String defaultOrg = filterColumn.getDefaultValues().get(0).toString();
                if(createOrg != null){
                    defaultOrg = createOrg;
                }
                // When the user is limited to certain organizations, the dropdown is rebuilt with
                // only the permitted ones, ordered by id, and the chosen default is set. With
                // all-organization permission, the dropdown is left unchanged.
                if (!result.hasAllOrgPerm()){
                    List<Long> hasPermOrgs = result.getHasPermOrgs();
                    if(StringUtils.isBlank(createOrg)) {
                        long longinOrg = RequestContext.get().getOrgId();
                        if (hasPermOrgs.contains(longinOrg)) {
                            defaultOrg = String.valueOf(longinOrg);
                        } else if (hasPermOrgs.size() > 0) {
                            defaultOrg = hasPermOrgs.get(0).toString();
                        }
                    }
                    // 重新设置组织下拉列表项
                    List<ComboItem> combos = new ArrayList<>();
                    if (hasPermOrgs != null && !hasPermOrgs.isEmpty()) {
                        DynamicObjectCollection col = QueryServiceHelper.query("bos_org","id,name",new QFilter[] {new QFilter("id", "in", hasPermOrgs)}, "id");
                        for (DynamicObject org : col) {
                            if (org == null) {
                                continue;
                            }
                            ComboItem item = new ComboItem();
                            item.setCaption(new LocaleString(org.getString("name")));
                            item.setValue(String.valueOf(org.get("id")));
                            combos.add(item);
                        }
                    }
                    ((CommonFilterColumn)filterColumn).setComboItems(combos);
                    filterColumn.setDefaultValue(defaultOrg);
                }
                // On first load, the chosen organization is cached and the current node is
                // refreshed, so the tree is rebuilt for that organization.
                if (createOrg == null){
                    this.getPageCache().put(CREATEORG, defaultOrg);
                    Object currentNodeId = this.getTreeModel().getCurrentNodeId();
                    this.treeListView.getTreeModel().refreshNode(currentNodeId);
                }
                return;
            }
        }
        super.filterContainerInit(args);
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args){
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customFiterList = filterValues.get("customfilter");
        if (customFiterList == null) {
            return;
        }
        String orgId = null;
        for (Map<String, List<Object>> customFiter : customFiterList) {
            List<Object> fieldNames = customFiter.get("FieldName");
            if(fieldNames == null || fieldNames.size() == 0 || !CREATEORG_FILEDNAME.equals(fieldNames.get(0))){
                continue;
            }
            List<Object> orgIds = customFiter.get("Value");
            if(orgIds == null || orgIds.size() == 0){
                continue;
            }
            orgId = String.valueOf(orgIds.get(0));
            String createOrg = this.getPageCache().get(CREATEORG);
            if(orgId.equals(createOrg)){
                return;
            }
            // Keys are prefixed with the page id; for example, page "p1" gives "p1_searchNodes".
            // They are removed so no state stored under them carries over to the new
            // organization's tree.
            String searchNodesCacheKey = this.getView().getPageId() + "_searchNodes";
            String matchNodesCacheKey = this.getView().getPageId() + "_matchNodes";
            String oldSearchTextCacheKey = this.getView().getPageId() + "_oldSearchText";
            String searchIndexCacheKey = this.getView().getPageId() + "_searchIndex";
            this.getPageCache().remove(searchNodesCacheKey);
            this.getPageCache().remove(matchNodesCacheKey);
            this.getPageCache().remove(oldSearchTextCacheKey);
            this.getPageCache().remove(searchIndexCacheKey);
            TreeView tv = (TreeView)this.getView().getControl("treeview");
            TreeNode root = new TreeNode("", "myroot", ResManager.loadKDString("全部", "BdCtrlAssistTreeListEditPlugin_11", "bos-bd-formplugin", new Object[0]));
            tv.focusNode(root);
            this.treeListView.getTreeModel().setRoot(root);
            this.getPageCache().remove(CREATEORG);
            this.getPageCache().put(CREATEORG, String.valueOf(orgId));
            this.treeListView.getTreeModel().refreshNode(this.getTreeModel().getRoot().getId());
            break;
        }
        super.filterContainerSearchClick(args);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Item keys are lower-cased before matching, so "ImportGroupData" is also handled here.
        super.itemClick(evt);
        String itemkey = evt.getItemKey();
        switch (itemkey.toLowerCase()) {
            case "importgroupdata":
                String userId = RequestContext.get().getUserId();
                String createOrg = this.getPageCache().get("createOrg");
                MainEntityType met = EntityMetadataCache.getDataEntityType("bd_ctrlassistdata");
                String appNumber = this.getView().getFormShowParameter().getAppId();
                String appid = null;
                if (!StringUtils.isBlank(appNumber)) {
                    try {
                        appid = AppMetadataCache.getAppInfo(appNumber).getId();
                    } catch (Exception ex) {
                        appid = met.getAppId();
                    }
                }
                // Import requires its own permission item for the cached creating organization.
                boolean hasRight = PermissionServiceHelper.checkPermission(Long.parseLong(userId), "DIM_ORG", Long.parseLong(createOrg), appid, "bd_ctrlassistdata", "4730fc9f000003ae") == 1;
                if (!hasRight) {
                    this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限!", "BdCtrlAssistTreeListEditPlugin_15", "bos-bd-formplugin", new Object[0]));
                    return;
                }
                // Opens bos_importstart modally, targeting the group entity with operation
                // importgroupdata. The entity's display name is shown in the request language. Its
                // close callback is refreshNodeCallback, so imported groups show up through
                // closedCallBack.
                FormShowParameter paramGroups = new FormShowParameter();
                paramGroups.getOpenStyle().setShowType(ShowType.Modal);
                paramGroups.setFormId("bos_importstart");
                Map<String, Object> customParam = new HashMap();
                customParam.put("BillFormId", "bd_ctrlassistdatatype");
                LocaleString displayName = BusinessDataServiceHelper.newDynamicObject("bd_ctrlassistdatatype").getDataEntityType().getDisplayName();
                customParam.put("OperateKey", "importgroupdata");
                customParam.put("BillFormName", displayName.get(RequestContext.get().getLang().name()));
                customParam.put("ServiceAppId", "basedata");
                paramGroups.setCustomParams(customParam);
                CloseCallBack materialGroupCallback = new CloseCallBack(this, "refreshNodeCallback");
                paramGroups.setCloseCallBack(materialGroupCallback);
                this.getView().showForm(paramGroups);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        if("group_bar_del".equals(callBackId)){
            if(e.getResult() == MessageBoxResult.Yes){
                //删除
                String currentNodeId = this.getPageCache().get("currentNodeId");
                if(currentNodeId == null)
                    return;
                String createOrg = this.getPageCache().get(CREATEORG);
                DynamicObject queryOne = QueryServiceHelper.queryOne("bd_ctrlassistdatatype", "longnumber,parent,bizcloudid,ispreset", new QFilter[]{new QFilter("id", "=", currentNodeId)});
                boolean ispreset = queryOne.getBoolean("ispreset");
                if(ispreset) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前类别是预制数据不允许删除", "BdCtrlAssistTreeListEditPlugin_16", "bos-bd-formplugin", new Object[0]));
                    return;
                }
                String longnumber = queryOne.getString("longnumber");
                // Matches the node and its descendants by long number, limited to the current
                // organization. For example, "01.02" deletes "01.02" and "01.02.03" but not
                // "01.020", because the pattern "01.02.%" requires the dot.
                QFilter[] filters = {new QFilter("longnumber", "=", longnumber).or(new QFilter("longnumber", "like", longnumber+".%")), new QFilter("createorg", "=", createOrg)};
                int delete = DeleteServiceHelper.delete("bd_ctrlassistdatatype", filters);
                if(delete > 0) {
                    Object object = queryOne.get("parent");
                    // A null or "0" parent means a top-level group, so there is no parent whose
                    // leaf flag needs updating.
                    if(object != null && (!"0".equals(object.toString()))){
                        boolean isExist = QueryServiceHelper.exists("bd_ctrlassistdatatype", new QFilter[]{new QFilter("parent", "=", object)});
                        // Only when no group still names this parent is it flipped back to a leaf,
                        // so new records may be added under it again.
                        if(!isExist) {
                            DynamicObject parent = BusinessDataServiceHelper.loadSingle(object, "bd_ctrlassistdatatype", "id, isleaf");
                            parent.set("isleaf", ("1"));
                            SaveServiceHelper.save(new DynamicObject[]{parent});
                        }
                    }
                    TreeView tv = (TreeView)this.getView().getControl("treeview");
                    Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
                    // The parent id comes from the focus node, which is the group the user chose
                    // to delete, so the refresh targets the level it was removed from.
                    String parentid = focusNode.get("parentid").toString();
                    TreeNode parenNode = this.getTreeModel().getRoot().getTreeNode(parentid, 10);
                    tv.focusNode(parenNode);
                    this.treeListView.getTreeModel().refreshNode(parentid);
                }
            }
        }else if ("disablebyall".equals(e.getCallBackId())) {
            this.disable(e);
        } else if ("enablebyall".equals(e.getCallBackId())) {
            this.enable(e);
        } else if ("delbyall".equals(e.getCallBackId())) {
            this.delete(e);
        }
    }
}
