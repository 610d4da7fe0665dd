/*
 * Drives an organization tree-and-list page: the left tree loads lazily one node at a time through
 * OrgUnitServiceHelper, and the right list is filtered to the clicked node and its subordinates.
 * The function type and view scheme number are settled once in initialize and kept in the page
 * cache, and nearly every query below reads them from there. Filters contributed by basedata
 * controllers are built once into a field and reused for tree and list queries. Edit and sort
 * forms open with close callbacks whose results decide whether a node is renamed in place,
 * reloaded, or the list refreshed. Export rows are reordered by structure long number.
 */
package kd.bos.orgview;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.base.BasedataHelper;
import kd.bos.base.IBasedataController;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.msg.BaseMessageUtils;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.org.controller.filter.OrgFilterCacheKey;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.org.model.OrgTreeSearchParam;
import kd.bos.org.utils.GalaOrBSLicenseJudgeUtils;
import kd.bos.org.utils.OrgBillListCommon;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.org.utils.Utils;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncImplUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 组织树视图
 */
public class OrgViewTreeListPlugin extends StandardTreeListPlugin {
	/**
	 * Records the incoming custom params and filters on the first request, and the scheme params
	 * after initialization.
	 */
	public static final Log log = LogFactory.getLog(OrgViewTreeListPlugin.class);

	/**
	 * Key used both as a form custom param and as a page cache entry for the organization function
	 * type; getOrgViewType reads it back from the page cache.
	 */
	public final static String ORG_FUNC_ID = "orgFuncId";
	/**
	 * Key for the view scheme number, stored in both the form params and the page cache so it is
	 * still available on later requests of the same page.
	 */
	public final static String ORG_VIEW_SCHEME_NUMBER = "orgViewSchemeNumber";
	public final static String KEY_ORGF7_TITLE = ".orgF7Title";
	protected final static String KEY_ORG_VIEW_PROPERTY_NAME = ".orgViewPropertyName";

	/**
	 * Set by filterContainerSearchClick when fast filters are present; while true,
	 * buildTreeListFilter adds no node filter, so the search result is not narrowed to the focused
	 * tree node.
	 */
	private boolean isSearchClick = false;
	/**
	 * Page cache key holding the JSON of the node that had focus before refreshNode loaded a
	 * different node; expendTreeNode reads it to put the focus back.
	 */
	private final static String CACHE_OLD_FOCUSNODE = "oldFocusNode";
	/**
	 * F7 styles 0 and 3 are the only ones for which refreshNode appends the caller's list filters
	 * to the tree query.
	 */
	private final static int F7_STYLE_DEFAULT = 0;
	private final static int F7_STYLE_CONTROLLED = 3;
	/**
	 * Compared with the list entity alias to tell whether list rows are org structure rows rather
	 * than organization rows.
	 */
	private final static String TABLE_T_ORG_STRUCTURE = "t_org_structure";
	/**
	 * Controller filters built by buildBaseDataControllerFilter; null means not built yet, after
	 * which tree and list calls reuse the same list.
	 */
	private List<QFilter> controllerFilters = null;
	/**
	 * Created on first use by getDistributeCache.
	 */
	private DistributeSessionlessCache cache;

	/**
	 * Marks the first request with a page cache entry and logs the incoming params only then,
	 * resolves the view scheme, and only afterwards hands over to the parent initialization so
	 * that later handlers find the scheme in the page cache.
	 */
	@Override
	public void initialize() {
		// Null only until the first request of this page stores the marker below.
		String firstTimeLoad = this.getPageCache().get("first_time_load");
		FormShowParameter formShowParameter = this.getView().getFormShowParameter(); // 界面参数
		if (firstTimeLoad == null) {
			log.info("【组织查询】初始化参数：" + formShowParameter.getCustomParams());
			log.info("【组织查询】业务设置的初始化过滤条件：" + ((ListShowParameter)formShowParameter).getListFilterParameter().getQFilters());
			// Any stored value makes later requests take the else branch and pass FALSE as the
			// first-load param.
			this.getPageCache().put("first_time_load", "");
			formShowParameter.setCustomParam("first_time_load", Boolean.TRUE);
		} else {
			formShowParameter.setCustomParam("first_time_load", Boolean.FALSE);
		}

		// The hook runs before resolution so subclasses can adjust the show parameters that
		// OrgBillListCommon reads.
		beforeInitializeOrgView();
		initializeOrgView();

		((TreeListModel) this.getTreeModel()).setGobackToRoot(false);

		super.initialize();
	}

	/**
	 * Replaces the default tree build with a root-only build; children are fetched when a node is
	 * expanded, in refreshNode.
	 */
	@Override
	public void initializeTree(EventObject e) {
		initRootNode();
	}

	/**
	 * Returns early when both the type and the number are already in the page cache, so resolution
	 * happens once per page. Otherwise OrgBillListCommon fills the custom params, with
	 * getDefaultViewType as fallback, and the setters copy the results into the page cache.
	 */
	public void initializeOrgView() {
		if (StringUtils.isNotBlank(getOrgViewType()) && StringUtils.isNotBlank(getOrgViewNumber())) {
			return;
		}

		final FormShowParameter formShowParameter = this.getView().getFormShowParameter(); // 界面参数
		//传参方案及必要参数，修改参数数组
		OrgBillListCommon.initializeOrgView(formShowParameter, getDefaultViewType());
		setOrgViewType((String) formShowParameter.getCustomParam(ORG_FUNC_ID));
		setOrgViewNumber((String) formShowParameter.getCustomParam(ORG_VIEW_SCHEME_NUMBER));
		log.info("组织树视图方案参数初始化后表单参数：" + formShowParameter.getCustomParams());
	}

	/**
	 * 在获取视图方案前做些准备操作
	 */
	protected void beforeInitializeOrgView() {
		// Default hook only logs; subclasses override it to prepare params before the scheme is
		// resolved.
		log.debug("使用默认视图方案加载方式。");
	}

	/**
	 * 默认的组织职能类型编码
	 *
	 * @return
	 */
	protected String getDefaultViewType() {
		// Function type used by initializeOrgView when the caller supplies none; subclasses
		// override it for other organization views.
		return "15";
	}

	/**
	 * When GalaOrBSLicenseJudgeUtils.isGalaxyLicense is true the include-children box starts
	 * checked, so lists show the whole subtree; then the show-disabled toggle's visibility is set
	 * from the resolved function type.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		if (GalaOrBSLicenseJudgeUtils.isGalaxyLicense()) {
			this.getModel().setValue("chkincludechild", Boolean.TRUE);
		}
		showDisabledOrg((ListShowParameter) this.getView().getFormShowParameter(), getOrgViewType());// 显示/隐藏禁用组织
	}

	/**
	 * Always cancels the framework's tree filter and adds its own node filter instead; in search
	 * state it adds nothing, so fast-filter results cover the whole tree.
	 */
	public void buildTreeListFilter(BuildTreeListFilterEvent e) {
		e.setCancel(true);
		if (isSearchClick) { // 是否是查询状态
			return;
		}

		// A blank node id or the placeholder root "0" yields null, leaving the list unfiltered.
		QFilter subOrgFilter = getBuildTreeListFilter(e.getNodeId().toString());
		if (subOrgFilter != null) {
			e.addQFilter(subOrgFilter);
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		// Refreshed on every bind so later list and controller queries see the current
		// include-disabled choice.
		this.getView().getFormShowParameter().setCustomParam("isshowdisabled", OrgBillListCommon.isIncludeFreeze(getModel()));
	}

	/**
	 * Loads the children of an expanding node. The query carries the node id, the scheme, freeze
	 * marking, the include-disabled choice, the controller filters, the addTreeNodeFilter hook
	 * and, for F7 styles 0 and 3, the caller's list filters.
	 */
	public void refreshNode(RefreshNodeEvent e) {
		String nodeId = e.getNodeId().toString(); // 节点id
		Map<String, Object> focusNodeMap = getTreeListView().getTreeView().getTreeState().getFocusNode();
		// Saving the old focus lets expendTreeNode restore it after the expansion moves focus;
		// otherwise any stale saved focus is cleared.
		if (focusNodeMap != null && !nodeId.equals(focusNodeMap.get("id"))) {// 当前点击节点非当前焦点节点，把当前焦点节点缓存
			getPageCache().put(CACHE_OLD_FOCUSNODE, SerializationUtils.toJsonString(focusNodeMap));
		} else {
			getPageCache().remove(CACHE_OLD_FOCUSNODE);
		}
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter(); // 界面参数
		OrgTreeParam param = new OrgTreeParam();
		// 树节点的id等于组织id
		param.setId(Long.parseLong(nodeId));
		String orgViewNumber = getOrgViewNumber();
		param.setOrgViewNumber(orgViewNumber);
		param.setMarkFreeze(true); // 显示禁用标识
		param.setIncludeFreeze(OrgBillListCommon.isIncludeFreeze(getModel()));// 是否包含停用
		// Uses the tree variant, so the scheme's organization entity type supplies the controllers
		// the first time the filters are built.
		buildBaseDataControllerTreeFilter(param.getCustomFilterList()); // 添加控制策略
		QFilter otherFilter = addTreeNodeFilter(); // 添加其他过滤
		if (otherFilter != null) {
			param.getCustomFilterList().add(otherFilter);
		}
		// 默认或按控制策略的 F7 样式时，带上从界面传进来的过滤条件
		if (F7_STYLE_DEFAULT == listShowParameter.getF7Style() || F7_STYLE_CONTROLLED == listShowParameter.getF7Style()) {
			param.getCustomFilterList().addAll(listShowParameter.getListFilterParameter().getQFilters());
		}

		// The returned nodes become the children shown under the expanded node.
		e.setChildNodes(OrgUnitServiceHelper.getTreeChildren(param));
	}

	/**
	 * Builds "this organization OR its subordinates". The property paths depend on the list key:
	 * with "id" the structure fields are reached through the structure reference, otherwise parent
	 * and longnumber are read directly. For org 100 with long number "A!B": including children
	 * gives key = 100 OR longnumber like "A!B!%"; otherwise key = 100 OR parent = 100.
	 */
	private QFilter getBuildTreeListFilter(String nodeId) {
		if (StringUtils.isBlank(nodeId) || "0".equals(nodeId)) {
			return null;
		}
		long orgId = Long.parseLong(nodeId);

		String listPKPropertyName = getListPKPropertyName();
		QFilter currentOrgFilter = new QFilter(listPKPropertyName, "=", orgId);
		QFilter subOrgFilter;

		String parentFilterPro;
		String longNumberFilterPro;
		if ("id".equals(listPKPropertyName)) {
			parentFilterPro = "structure.viewparent";
			longNumberFilterPro = "structure.longnumber";
		} else {
			parentFilterPro = "parent";
			longNumberFilterPro = "longnumber";
		}

		// 如果包含下级
		if (isIncludeGrand()) {
			// 根据上面id过滤查询长编码
			String orgViewNumber = getOrgViewNumber();
			QFilter viewFilter = new QFilter("view.number", "=", orgViewNumber); // 方案过滤
			QFilter orgFilter = new QFilter("org", "=", orgId);
			QFilter[] filters = new QFilter[] { viewFilter, orgFilter };
			// Reads the organization's structure row in this scheme from the cache; without one
			// the method returns null and no node filter is added.
			DynamicObject structObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", "longnumber", filters);

			if (structObj == null) {
				return null;
			}

			// 查询下级组织过滤
			String longNumberFilter = structObj.getString("longnumber") + "!" + "%";
			subOrgFilter = QFilter.like(longNumberFilterPro, longNumberFilter);
		} else {
			// 查下级直属
			subOrgFilter = new QFilter(parentFilterPro, "=", orgId);
		}

		// 当前组织或下级组织
		currentOrgFilter = currentOrgFilter.or(subOrgFilter);
		return currentOrgFilter;
	}

	/**
	 * 设置是否显示禁用组织挂件的可见性
	 *
	 * @param listShowParameter 界面参数
	 * @param orgFuncId         组织职能类型
	 */
	public void showDisabledOrg(ListShowParameter listShowParameter, String orgFuncId) {
		if ("01".equals(orgFuncId) && (listShowParameter.isF7ClickByFilter() || !isOrgF7())) {
			this.getView().setVisible(Boolean.TRUE, "isshowdisabled");
		} else {
			this.getView().setVisible(Boolean.FALSE, "isshowdisabled");
		}
	}

	/**
	 * 构建树行过滤条件，带上基础资料插件的过滤条件
	 *
	 * @param qFilters
	 */
	public void buildBaseDataControllerTreeFilter(List<QFilter> qFilters) {
		// false makes getBillListEntityType pick the organization entity by function type instead
		// of the list's own entity.
		buildBaseDataControllerFilter(qFilters, false);
	}

	/**
	 * 构建列表行过滤条件，带上基础资料插件的过滤条件
	 *
	 * @param qFilters
	 */
	public void buildBaseDataControllerListFilter(List<QFilter> qFilters) {
		// true lets a non-lookup list use its own basedata entity type for the controllers.
		buildBaseDataControllerFilter(qFilters, true);
	}

	/**
	 * 构建过滤条件，带上基础资料插件的过滤条件
	 *
	 * @param qFilters
	 * @param isAddListFilter 是否构建列表控制策略过滤条件
	 */
	public void buildBaseDataControllerFilter(List<QFilter> qFilters, boolean isAddListFilter) {
		// Filters are rebuilt when none exist yet, and on every call when the list is on the
		// structure table; otherwise the first result is reused, so whichever of tree or list
		// builds it first decides the filters both use. Each controller of the chosen entity type
		// adds conditions to one shared event, reading the scheme values written into the show
		// parameters.
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();

		EntityType dataEntityType = ((IListView) this.getView()).getListModel().getDataEntityType();
		if (this.controllerFilters == null || TABLE_T_ORG_STRUCTURE.equalsIgnoreCase(dataEntityType.getAlias())) {
			String orgViewType = getOrgViewType();

			listShowParameter.setCustomParam(ORG_FUNC_ID, orgViewType);
			listShowParameter.setCustomParam(ORG_VIEW_SCHEME_NUMBER, getOrgViewNumber());
			// isshowdisabled 有可能没有字段
			if (this.getModel().getDataEntityType().getProperty("isshowdisabled") != null) {
				listShowParameter.setCustomParam("isshowdisabled", this.getModel().getValue("isshowdisabled"));
			}

			final BaseDataCustomControllerEvent event = new BaseDataCustomControllerEvent(this, listShowParameter);
			// 执行插件构建过滤条件
			final BasedataEntityType entityType = getBillListEntityType(orgViewType, isAddListFilter, dataEntityType);// 组织基础资料实体类型
			final List<IBasedataController> controllers = BasedataHelper.createPlugin(entityType.getBasedataControllersProp());
			for (IBasedataController controller : controllers) {
				controller.buildBaseDataCoreFilter(event);
			}
			this.controllerFilters = event.getQfilters();
		}

		// A null or empty controller result leaves the caller's list unchanged.
		if (!CollectionUtils.isEmpty(this.controllerFilters)) {
			qFilters.addAll(this.controllerFilters);
		}
	}

	/**
	 * For list filters outside lookup mode the list entity itself is used, which the cast requires
	 * to be a basedata entity type; otherwise "01" selects bos_adminorg and any other type selects
	 * bos_org.
	 */
	private BasedataEntityType getBillListEntityType(String orgViewType, boolean isAddListFilter, EntityType dataEntityType) {
		// 构建列表控制策略过滤条件
		BasedataEntityType entityType = null;
		if (isAddListFilter && !isOrgF7()) {
			entityType = (BasedataEntityType) dataEntityType;// 直接用列表对象（基础资料类型）
		}

		if (entityType == null) {
			if ("01".equals(orgViewType)) {
				// 按行政组织模型查询
				entityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType("bos_adminorg");
			} else {
				// 按组织模型查询
				entityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType("bos_org");
			}
		}

		return entityType;
	}

	/**
	 * The root comes from the service, optionally starting at a caller-supplied rootId; when the
	 * service finds none, a placeholder root with id "0" and a localized "all" caption is used,
	 * which getBuildTreeListFilter treats as no filter. The root is then made the current node.
	 */
	public TreeNode initRootNode() {
		log.info(String.format("组织职能查询的参数：[职能类型]%s[视图方案]%s", getOrgViewType(), getOrgViewNumber()));

		Object rootId = this.getView().getFormShowParameter().getCustomParam("rootId");
		OrgTreeParam param = new OrgTreeParam();
		if (StringUtils.isNotBlank(rootId)) {
			// rootId is parsed as a long, so a non-numeric value throws NumberFormatException.
			param.setId(Long.parseLong(rootId.toString()));
		}
		param.setOrgViewNumber(getOrgViewNumber());
		TreeNode root = OrgUnitServiceHelper.getTreeRootNodeById(param);
		if (root == null) {
			root = new TreeNode("", "0", ResManager.loadKDString("全部", "OrgViewTreeListPlugin_0", "bos-org-formplugin", new Object[0]));
		}
		root.setChildren(new ArrayList<>(0)); // 子节点在展开时再加载
		this.getTreeModel().setRoot(root);

		// 设置当前节点
		rootId = root.getId();
		this.getTreeModel().setCurrentNodeId(rootId);

		return root;
	}

	/**
	 * 获取当前用户所有负责管理的组织
	 *
	 * @return
	 */
	public List<Long> getAdminChargeOrgs() {
		// Callers treat a null result as permission over every organization and otherwise test
		// membership by comparing ids as text.
		return OrgBillListCommon.getPermOrgs(this.getView(), getOrgViewNumber(), this.getView().getFormShowParameter().getCustomParams(), isOrgF7());
	}

	/**
	 * Works on the cached model tree; a node not found there is ignored. An unopened node is
	 * marked opened and the root is written back so the flag persists in the model, then any focus
	 * saved by refreshNode is restored.
	 */
	public void expendTreeNode(TreeNodeEvent e) {
		String nodeId = (String) e.getNodeId(); // 节点id
		final TreeNode rootNode = this.getTreeModel().getRoot();
		final TreeNode curNode = OrgTreeUtils.getNode(rootNode, nodeId);
		if (curNode == null) {
			return;
		}
		if (!curNode.getIsOpened()) {
			curNode.setIsOpened(true);
			getTreeModel().setRoot(rootNode);
			e.setExpandedNode(curNode);
		}
		// 如果有临时焦点树节点的老数据的话，把老的焦点树节点设置回去。
		String oldFocusNodeCache = getPageCache().get(CACHE_OLD_FOCUSNODE);
		if (StringUtils.isNotBlank(oldFocusNodeCache)) {
			Map<String, Object> focusNodeMap = (Map<String, Object>) SerializationUtils.fromJsonString(oldFocusNodeCache, Map.class);
			// Rebuilds a node from the saved parentid, id and text entries; String.valueOf turns
			// an absent entry into the text "null".
			getTreeListView().getTreeView().focusNode(new TreeNode(String.valueOf(focusNodeMap.get("parentid")), String.valueOf(focusNodeMap.get("id")), String.valueOf(focusNodeMap.get("text"))));
		}
	}

	/**
	 * Drops the cached search parent ids so a later search starts fresh, then asks the tree to
	 * load the clicked node's children.
	 */
	public void treeNodeClick(TreeNodeEvent e) {
		OrgTreeUtils.removeSearchTreeNodeCache(this.getPageCache(), "_parentIdCacheKey");
		// 查询点击节点的下级
		treeListView.getTreeView().queryTreeNodeChildren(String.valueOf(e.getParentNodeId()), String.valueOf(e.getNodeId()));
	}

	@Override
	public void filterContainerSearchClick(final FilterContainerSearchClickArgs args) {
		// Only a non-empty fast filter switches on search state; the row-click cache is cleared on
		// every search.
		super.filterContainerSearchClick(args);
		if (!CollectionUtils.isEmpty(args.getFastQFilters())) {
			isSearchClick = true;
		}
		// 查询后删除取消行点击的缓存对象
		OrgTreeUtils.removeListRowClickCache(this.getPageCache());
	}


	/**
	 * Looks the node up in the tree model held by this page.
	 */
	public TreeNode getNode(final Object nodeId) {
		return OrgTreeUtils.getNode(nodeId, this.getTreeModel());
	}

	/**
	 * Defaults to true when the checkbox has no value; otherwise only text parsing to "true",
	 * case-insensitively, keeps it true.
	 */
	private boolean isIncludeGrand() {
		boolean isIncludeGrand = true; // 默认也是查询下级
		Object includeChild = getModel().getValue("chkincludechild");
		if (includeChild != null) {
			isIncludeGrand = Boolean.parseBoolean(includeChild.toString());
		}
		return isIncludeGrand;
	}

	/**
	 * Runs inside a loading mask. Toggling include-children re-clicks the current node, so the
	 * list is rebuilt with the new filter; toggling show-disabled focuses and clicks the root so
	 * the list reloads from the top. Other properties do nothing here.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		final String proName = e.getProperty().getName();
		BaseMessageUtils.showLoading(this.getView(), () -> {
			final TreeView treeView = treeListView.getTreeView();
			if ("chkincludechild".equals(proName)) {
				final Object currentNodeId = getTreeModel().getCurrentNodeId();
				if (StringUtils.isNotBlank(currentNodeId)) {
					treeView.treeNodeClick("", currentNodeId.toString());
				}
			} else if ("isshowdisabled".equals(proName)) {
				// 勾选是否显示禁用，请求后台的list加载数据
				final TreeNode rootNode = this.getTreeModel().getRoot();
				treeView.focusNode(rootNode);
				treeView.treeNodeClick("", rootNode.getId());
			}
		});
	}

	/**
	 * With the default hook returning false the framework handling is cancelled and the clicked
	 * row's edit form opens through clickRow.
	 */
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// 默认的点击事件
		if(isUseDefaultClickEvent()) {
			super.billListHyperLinkClick(args);
		}
		else {
			args.setCancel(true);
			clickRow(args.getHyperLinkClickEvent().getRowIndex());
		}
	}

	/**
	 * Cancels the framework row click and moves the tree to the row's organization: if that
	 * organization already has focus its ancestors are expanded, otherwise the lazy tree is
	 * searched by id. If afterwards no focused node exists in the model tree, focus falls back to
	 * the root.
	 */
	public void listRowClick(ListRowClickEvent evt) {
		evt.setCancel(true);

		// OrgTreeUtils uses the page cache to decide whether this click is handled; false ends the
		// method with the click already cancelled.
		if(!OrgTreeUtils.focusTreeNodeAfterListRowClick(evt, this.getPageCache())) {
			return;
		}

        ListSelectedRow row = evt.getCurrentListSelectedRow();
        String rowPkId = row.getPrimaryKeyValue().toString(); // 列表行主键
        String orgId = this.getCurrentListSelectedOrg(rowPkId); // 组织id

        final String focusNodeId = treeListView.getTreeView().getTreeState().getFocusNodeId();
        if (orgId.equals(focusNodeId)) { // 已经是选中组织，展开上级
            final List<String> loopController = new ArrayList<>();
            OrgTreeUtils.expandParentNode(treeListView.getTreeView(), treeListView.getTreeModel(), orgId, loopController);
        } else {
            OrgTreeSearchParam searchParam = new OrgTreeSearchParam(orgId, (ListView) this.getView(),
					this.getOrgViewNumber());// 传入查询的组织
			searchParam.setSearchById(true);
			OrgTreeUtils.searchFromLazyOrgTree(searchParam);
        }
		// 要在加载完数据后判定是否聚焦根节点
		final Object currentFocusNodeId = treeListView.getTreeView().getTreeState().getFocusNodeId();
		boolean isFocusRootNode = false;
		final TreeNode rootNode = this.getTreeModel().getRoot();
		if (StringUtils.isBlank(currentFocusNodeId)) {
			isFocusRootNode = true;
		} else {
			final TreeNode currentNode = OrgTreeUtils.getNode(rootNode, currentFocusNodeId);
			if (currentNode == null) {
				isFocusRootNode = true;
			}
		}
		if (isFocusRootNode) {
			treeListView.getTreeView().focusNode(rootNode);
		}
	}

	/**
	 * 获取列表行组织id
	 */
	public String getCurrentListSelectedOrg(String rowPkId) {
		return rowPkId;
	}

	/**
	 * 是否使用树默认点击列表的事件，而不是自计算做筛选
	 *
	 * @return
	 */
	public boolean isUseDefaultClickEvent() {
		// false routes hyperlink clicks to clickRow instead of the framework handler.
		return false;
	}

	/**
	 * 单击整行打开表单
	 *
	 * @param rowIndex 行号
	 */
	private void clickRow(int rowIndex) {
		// Only selected rows are searched; if the clicked row is not among them, nothing opens.
		// The first row whose key equals the index opens in edit mode.
		final BillList billList = (BillList)this.getControl("billlistap");
		final ListSelectedRowCollection col = billList.getSelectedRows();
		if (Utils.isListEmpty(col)) {
			return;
		}
		for (ListSelectedRow listRow : col) {
			if (rowIndex == listRow.getRowKey()) {
				showOrgEditForm(listRow.getPrimaryKeyValue());// 直接编辑
				break;
			}
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		// 重新删除控制策略的缓存对象
		final OrgFilterCacheKey keyObj = new OrgFilterCacheKey(getOrgViewNumber());
		this.getPageCache().remove(keyObj.getKey());
		switch (evt.getItemKey().toLowerCase()) {
			case "tblsort":
				operationPreCheck(evt, "tblsort");
				if (!evt.isCancel()) {
					evt.setCancel(isSortAble());
				}
				break;
			default:
				break;
		}
	}

	protected Long getSortViewId() {
		// Default null; showOrgSortForm passes it on and treats 1 as the administrative
		// organization view for the caption.
		return null;
	}

	/**
	 * 组织树按钮操作前，的权限预校验
	 *
	 * @param evt
	 * @param btnKey 当有多个按钮使用时，使用该key区分是那个按钮
	 */
	protected void operationPreCheck(BeforeItemClickEvent evt, String btnKey) {
		// The user id from the request context must parse as a long; holding the specific
		// permission returns at once, otherwise a tip is shown and the click is cancelled.
		long userId = Long.parseLong(RequestContext.get().getUserId()); // 当前登录用户id
		if (PermissionServiceHelper.hasSpecificPerm(userId, "83bfebc8000037ac", "bos_org", "18WM2K7A2SO=")) {
			return;
		}

		final String msg = BaseMessage.getMessage("M00065", ResManager.loadKDString("业务单元", "OrgViewTreeListPlugin_4", "bos-org-formplugin"), ResManager.loadKDString("排序", "OrgViewTreeListPlugin_1", "bos-org-formplugin"));
		this.getView().showTipNotification(msg);
		evt.setCancel(true);
	}

	/**
	 * 判定是否不可排序，排序方案需为“排序码”
	 *
	 * @return true 表示不能排序
	 */
	private boolean isSortAble() {
		// true means sorting is blocked. A sort scheme other than "sortcode" shows a confirm
		// dialog whose callback id is tblsort, handled in confirmCallBack. Otherwise sorting is
		// blocked when no node has focus or the focused node reports isParent false; a missing
		// isParent entry allows it.
		if (!"sortcode".equals(OrgUnitServiceHelper.getOrgSortSchema())) {
			// 添加提示，去设置排序方案
			final ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("tblsort", this);
			final Map<Integer, String> btnNameMaps = new HashMap<>();
			btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "OrgViewTreeListPlugin_2", "bos-org-formplugin"));
			btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("去修改参数", "OrgViewTreeListPlugin_3", "bos-org-formplugin"));
			final MessageBoxOptions options = MessageBoxOptions.OKCancel;
			this.getView().showConfirm(OrgMessage.getMessage("M00047"), "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
			return true;
		}
		boolean isAble = false; // 是否可以排序
		final Map<String, Object> focMap = treeListView.getTreeView().getTreeState().getFocusNode();
		if (focMap == null) {
			isAble = true; // 不能排序
			this.getView().showTipNotification(OrgMessage.getMessage("M00048"));
		} else {
			Object isParent = focMap.get("isParent");
			if (isParent != null && !(Boolean) isParent) {
				isAble = true; // 不能排序
				this.getView().showTipNotification(OrgMessage.getMessage("M00048"));
			}
		}

		return isAble;
	}

	/**
	 * 点击
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		// tblsort opens the sort form; other items are left to the parent.
		super.itemClick(evt);
		switch (evt.getItemKey().toLowerCase()) {
			case "tblsort":
				showOrgSortForm(); // 排序
				break;
			default:
				break;
		}
	}

	private void showOrgSortForm() {
		// Opens bos_org_sort as a modal form only when the focused node is an organization the
		// user may manage; the caption depends on getSortViewId, and the close callback id
		// bos_org_sort lets closedCallBack re-click the focus after a save.
		final FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bos_org_sort");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

		final String parentNodeId = treeListView.getTreeView().getTreeState().getFocusNodeId();
		// Returns the node id when it is manageable and an empty string otherwise, which stops the
		// form with a tip.
		final String parentOrgId = getParentOrgId(formShowParameter, parentNodeId);
		if (StringUtils.isBlank(parentOrgId)) {
			this.getView().showTipNotification(OrgMessage.getMessage("M00049")); // 未选择组织
			return;
		}

		final Long sortViewId = getSortViewId();
		formShowParameter.setCustomParam("view", sortViewId);
		if (sortViewId != null && sortViewId.longValue() == 1) {// 1 为行政组织视图
			formShowParameter.setCaption(ResManager.loadKDString("行政组织排序", "OrgViewTreeListPlugin_5", "bos-org-formplugin"));
		} else {
			formShowParameter.setCaption(ResManager.loadKDString("业务单元排序", "OrgViewTreeListPlugin_6", "bos-org-formplugin"));
		}

		formShowParameter.setCustomParam("parent", parentNodeId);
		formShowParameter.setCloseCallBack(genClosedCallBack(this, "bos_org_sort"));// 排序窗口关闭事件
		this.getView().showForm(formShowParameter);
	}

	/**
	 * 询问是否进入参数修改界面
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		// Only a Yes on the tblsort dialog opens the system parameter page; any other result or
		// callback id does nothing more.
		super.confirmCallBack(event);
		if (event.getResult() != MessageBoxResult.Yes) {
			return;
		}

		final String callBackId = event.getCallBackId();
		// 排序参数，进入参数设置界面
		if ("tblsort".equals(callBackId)) {
			boolean jumpAddPage = false;
			YzjSyncImplUtils.openSysParameterPage(this.getView(), jumpAddPage);
		}
	}

	private String getParentOrgId(FormShowParameter formShowParameter, String parentNodeId) {
		// A blank node id gives an empty string; a null manageable list means every organization
		// is allowed; otherwise the node id is returned only when some manageable id has the same
		// text, else an empty string.
		if (StringUtils.isBlank(parentNodeId)) {
			return "";
		}
		final List<Long> chargeOrgList = getAdminChargeOrgs();
		if (chargeOrgList == null) { // 可管理所有组织
			formShowParameter.setCustomParam("parent", parentNodeId);
			return parentNodeId;
		}

		String parentOrgId = "";
		final int max = chargeOrgList.size();
		for (int i = 0; i < max; i++) {
			Object orgId = chargeOrgList.get(i);
			if (parentNodeId.equals(orgId.toString())) {
				parentOrgId = parentNodeId;
				break;
			}
		}
		return parentOrgId;
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		// Every form opened from the list gets the ADDNEW callback id, which closedCallBack does
		// not distinguish from others, and the control-strategy cache is dropped so it is rebuilt
		// on return.
		super.beforeShowBill(e);
		// 设置新增/修改关闭事件
		e.getParameter().setCloseCallBack(genClosedCallBack(this, OperationStatus.ADDNEW.name()));

		// 重新删除控制策略的缓存对象
		OrgFilterCacheKey keyObj = new OrgFilterCacheKey(getOrgViewNumber());
		getPageCache().remove(keyObj.getKey());
	}

	/**
	 * 打开新增/修改组织单据页面
	 *
	 * @param rowPkId 行主键，新增时为null
	 */
	public void showOrgEditForm(Object rowPkId) {
		// A null key opens the add-new form, any other key the edit form; both pass through
		// addEditShowFormParameter before showing.
		final String orgViewNumber = getOrgViewNumber();

		// 重新删除控制策略的缓存对象
		OrgFilterCacheKey keyObj = new OrgFilterCacheKey(orgViewNumber);
		getPageCache().remove(keyObj.getKey());

		BaseShowParameter formShowParameter = null;
		if (rowPkId == null) {
			formShowParameter = getAddNewShowFormParameter();
		} else {
			formShowParameter = getEditShowFormParameter(rowPkId);
		}

		// 附加额外的参数
		addEditShowFormParameter(formShowParameter);

		// 打开表单
		this.getView().showForm(formShowParameter);
	}

	private BaseShowParameter getAddNewShowFormParameter() {
		// The new organization's parent is preset to the focused node only when that node is
		// manageable, or when every organization is; otherwise no parent is set.
		final BaseShowParameter formShowParameter = new BaseShowParameter();
		formShowParameter.setBillStatus(BillOperationStatus.ADDNEW); // 新增状态
		formShowParameter.setCloseCallBack(this.genClosedCallBack(this, OperationStatus.ADDNEW.name()));// 新增关闭事件

		final String parentId = treeListView.getTreeView().getTreeState().getFocusNodeId();
		if (StringUtils.isBlank(parentId)) {
			return formShowParameter;
		}
		final List<Long> chargeOrgList = getAdminChargeOrgs();
		if (chargeOrgList == null) { // 可管理所有组织
			formShowParameter.setCustomParam("parent", parentId);
			return formShowParameter;
		}

		final int max = chargeOrgList.size();
		for (int i = 0; i < max; i++) {
			Object orgId = chargeOrgList.get(i);
			if (parentId.equals(orgId.toString())) {
				formShowParameter.setCustomParam("parent", parentId);// 可管理的焦点组织设为上级
				break;
			}
		}
		return formShowParameter;
	}

	private BaseShowParameter getEditShowFormParameter(Object rowPkId) {
		// On a structure-table list the row key is a structure id; otherwise it is an organization
		// id, narrowed to the current scheme. When no structure row matches, the form opens
		// without a key or parent params.
		BaseShowParameter formShowParameter = new BaseShowParameter();
		formShowParameter.setBillStatus(BillOperationStatus.EDIT); // 编辑状态
		formShowParameter.setCloseCallBack(this.genClosedCallBack(this, OperationStatus.EDIT.name()));// 编辑关闭事件

		QFilter filter = null;
		EntityType dataEntityType = ((IListView) this.getView()).getListModel().getDataEntityType();
		if (dataEntityType != null && TABLE_T_ORG_STRUCTURE.equalsIgnoreCase(dataEntityType.getAlias())) {
			filter = new QFilter("id", "=", rowPkId);
		} else {
			filter = new QFilter("org", "=", rowPkId);
			final QFilter viewFilter = new QFilter("view.number", "=", getOrgViewNumber()); // 方案过滤
			filter = filter.and(viewFilter);
		}
		DynamicObject adminOrg = QueryServiceHelper.queryOne("bos_org_structure", "id,org,parent,isleaf,isfreeze", new QFilter[] { filter });
		if (adminOrg != null) {
			formShowParameter.setCustomParam("parent", adminOrg.get("parent"));
			formShowParameter.setCustomParam("isleaf", adminOrg.get("isleaf"));
			formShowParameter.setCustomParam("isfreeze", adminOrg.get("isfreeze"));
			formShowParameter.setPkId(adminOrg.get("org"));
		}
		return formShowParameter;
	}

	/**
	 * 添加额外的修改/新增界面参数
	 *
	 * @param parameter
	 */
	public void addEditShowFormParameter(BaseShowParameter parameter) {
		// Base check only rejects null; subclasses extend it to add their own params.
		if (parameter == null) {
			throw new KDBizException(BaseMessage.getMessage("M00014")); // 表单参数不能为空！
		}
	}

	public CloseCallBack genClosedCallBack(IFormPlugin plugin, String actionId) {
		// The action id is what closedCallBack compares to route the result.
		return new CloseCallBack(plugin, actionId);
	}

	/**
	 * 子界面关闭后刷新树节点和列表
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// A sort form result refreshes the focus only when it returned "save". Other forms must
		// return a Map, and an operation of "tblclose" means nothing changed, so no refresh is
		// made.
		final String actionId = e.getActionId();
		Object returnData = e.getReturnData();

		// 排序回调函数
		if ("bos_org_sort".equals(actionId)) {
			if ("save".equals(returnData)) {
				// 排序成功后重新刷新焦点节点
				final TreeView treeView = treeListView.getTreeView();
				treeView.treeNodeClick("", treeView.getTreeState().getFocusNodeId());
			}
			return;
		}
		if (!(returnData instanceof Map)) {
			return;
		}

		// 刷新树节点
		Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
		Object operation = returnDataMap.get("operation");
		if ("tblclose".equals(operation)) {
			return;
		}
		refreshTreeNodeAndView(returnDataMap);
	}

	private void refreshTreeNodeAndView(Map<String, Object> returnDataMap) {
		// 刷新树节点
		final TreeView treeView = this.getTreeListView().getTreeView();
		final TreeNode rootNode = this.getTreeModel().getRoot();
		if ("bos_org_viewschema_ou".equals(returnDataMap.get("view"))) {
			treeView.focusNode(rootNode);
			return;
		}
		final TreeNode treeNode = (TreeNode) returnDataMap.get("TreeNode");

		if(treeNode == null) {
			return;
		}
		if (StringUtils.isBlank(treeNode.getParentid())) {// 如果是根节点更新根节点
			updateRootNodeAfterEdit(treeNode);
			return;
		}

		// 编辑的是当前焦点节点时，只更新节点名称并刷新列表
		final Map<String, Object> focusNodeMap = treeView.getTreeState().getFocusNode();
		if (focusNodeMap != null) {
			final String focusNodeId = focusNodeMap.get("id").toString();
			final String focusParentId = focusNodeMap.get("parentid").toString();
			// Both id and parent must match; a changed parent falls through to the
			// delete-and-search path.
			if (treeNode.getId().equals(focusNodeId) && treeNode.getParentid().equals(focusParentId)) {
				// 更新下树节点
				final TreeNode oldTreeNode = OrgTreeUtils.getNode(rootNode, treeNode.getId());
				if (null != oldTreeNode) {
					oldTreeNode.setText(treeNode.getText());
					treeView.updateNode(oldTreeNode);
					final TreeNode focusNode = new TreeNode(focusParentId, focusNodeId, focusNodeMap.get("text").toString());
					treeView.focusNode(focusNode);
					this.getTreeModel().setRoot(rootNode);
				}

				refreshBillList();
				return;
			}
		}

		// Removed from both the view and the model tree so the search reloads it instead of
		// finding a stale copy.
		treeView.deleteNode(treeNode.getId());
		this.getTreeListView().getTreeModel().getRoot().deleteChildNode(treeNode.getId());

		// Clearing the cached search text stops the search from being treated as a repeat of the
		// last one.
		OrgTreeUtils.removeSearchTreeNodeCache(this.getPageCache(), "_oldSearchText"); // 删除缓存的搜索对象

		// 按组织 id 重新定位并点击树节点
		OrgTreeSearchParam searchParam = new OrgTreeSearchParam(treeNode.getId(), (ListView) this.getView(),
				this.getOrgViewNumber());// 传入查询的组织
		searchParam.setSearchById(true);
		searchParam.setClickNode(true);
		OrgTreeUtils.searchFromLazyOrgTree(searchParam);
	}

	private void updateRootNodeAfterEdit(TreeNode treeNode) {
		// Renames the root, writes the model back, refocuses the root and reloads only the bill
		// list.
		final TreeView treeView = this.getTreeListView().getTreeView();
		final TreeNode rootNode = this.getTreeModel().getRoot();
		rootNode.setText(treeNode.getText());
		treeView.updateNode(rootNode);
		treeView.focusNode(rootNode);
		this.getTreeModel().setRoot(rootNode);

		refreshBillList();
	}

	public void refreshListView() {
		((IListView) this.getView()).refresh();
	}

	public void refreshBillList() {
		BillList billList = (BillList)this.getControl("billlistap");
		billList.refresh();
	}

	/**
	 * 获取选中的行政组织id
	 */
	public List<Long> getOrgIdsOfSelectedRows() {
		// Treats selected list keys as structure row ids and maps them to organization ids in the
		// current scheme.
		List<Long> ids = getSelectedPks();

		// 查询组织的id
		ids = getOrgIdsOfSelectedRows(ids);
		return ids;
	}

	public List<Long> getSelectedPks() {
		// Each key is parsed from its text form, so a non-numeric key throws
		// NumberFormatException; no selection gives an empty list.
		BillList billList = (BillList)this.getControl("billlistap");
		ListSelectedRowCollection listSelect = billList.getSelectedRows();
		if(Utils.isListEmpty(listSelect)) {
			return new ArrayList<>(0);
		}

		List<Long> ids = new ArrayList<>(listSelect.size());
		for (ListSelectedRow row : listSelect) {
			ids.add(Long.valueOf(String.valueOf(row.getPrimaryKeyValue())));
		}

		return ids;
	}

	/**
	 * 获取选中的行政组织id
	 */
	public List<Long> getOrgIdsOfSelectedRows(List<Long> ids) {
		// Structure rows without an organization are skipped, and the result follows the map's
		// iteration order, not the selection order.
		if (ids.isEmpty()) {
			return new ArrayList<>();
		}
		// 查询组织的id
		QFilter viewFilter = new QFilter("view.number", "=", getOrgViewNumber()); // 方案过滤
		if (Utils.isListNotEmpty(ids)) {
			viewFilter = viewFilter.and(new QFilter("id", "in", ids));
		}

		QFilter[] filters = new QFilter[] { viewFilter };
		String selectProperties = "org";
		Map<Object, DynamicObject> structureObjMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure", selectProperties, filters);
		if (CollectionUtils.isEmpty(structureObjMap)) {
			return new ArrayList<>();
		}

		List<Long> orgIds = new ArrayList<>(structureObjMap.size());
		for (DynamicObject org : structureObjMap.values()) {
			DynamicObject orgEntity = org.getDynamicObject("org");
			if (orgEntity != null) {
				orgIds.add(Long.valueOf(orgEntity.getLong("id")));
			}
		}

		return orgIds;
	}

	/**
	 * 获取选中的行政组织id 与组织树结构表 id 值
	 */
	public Map<Long,Long> getSelectedRowsMap(List<Long> ids) {
		// Maps organization id to structure row id; if two rows share an organization, the later
		// one in iteration overwrites the earlier.
		if (ids.isEmpty()) {
			return new HashMap<>();
		}
		// 查询组织的id
		QFilter viewFilter = new QFilter("view.number", "=", getOrgViewNumber()); // 方案过滤
		if (Utils.isListNotEmpty(ids)) {
			viewFilter = viewFilter.and(new QFilter("id", "in", ids));
		}

		QFilter[] filters = new QFilter[] { viewFilter };
		String selectProperties = "id,org";
		Map<Object, DynamicObject> structureObjMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure", selectProperties, filters);
		if (CollectionUtils.isEmpty(structureObjMap)) {
			return new HashMap<>();
		}

		Map<Long,Long> pkMap = new HashMap<>(structureObjMap.size());
		for (DynamicObject structObj : structureObjMap.values()) {
			DynamicObject orgEntity = structObj.getDynamicObject("org");
			if (orgEntity != null) {
				pkMap.put(orgEntity.getLong("id"),structObj.getLong("id"));
			}
		}

		return pkMap;
	}

	/**
	 * 是否选择了数据，多选或单选
	 *
	 * @param isOnlyOne 是否只允许选择一条数据
	 * @return 选择则返回true，否则false，并进行界面提示
	 */
	public boolean isSelectedRow(boolean isOnlyOne) {
		// Shows a tip and returns false for an empty selection, or for more than one row when only
		// one is allowed.
		BillList billList = (BillList)this.getControl("billlistap");
		ListSelectedRowCollection listSelect = billList.getSelectedRows();
		if(Utils.isListEmpty(listSelect)) {
			this.getView().showTipNotification(BaseMessage.getMessage("M00020")); // 未选中数据！
			return false;
		}

		if(isOnlyOne && listSelect.size() > 1) {
			this.getView().showTipNotification(BaseMessage.getMessage("M00026")); // 只能选择一条数据！
			return false;
		}
		return true;
	}

	public void search(SearchEnterEvent evt) {
		// Blank text is ignored; otherwise the lazy tree is searched by text and the found node is
		// clicked.
		if(StringUtils.isBlank(evt.getText()))
			return;
		OrgTreeSearchParam searchParam = new OrgTreeSearchParam(evt.getText(), (ListView)this.getView(),
				this.getOrgViewNumber());// 传入查询的组织
		searchParam.setClickNode(true);
		OrgTreeUtils.searchFromLazyOrgTree(searchParam);
	}

	public void afterQueryOfExport(AfterQueryOfExportEvent e) {
		// Empty exports are left as they are; otherwise the custom order flag keeps the rows in
		// the order built below.
		DynamicObject[] queryValues = e.getQueryValues();
		if (queryValues == null || queryValues.length == 0) {
			return;
		}
		e.setCustomOrder(true);
		e.setQueryValues(getOrgStructureData(queryValues));
	}

	private DynamicObject[] getOrgStructureData(DynamicObject[] queryValues) {
		// Rows are keyed by organization id and the property names come from the first row's type.
		// Structure rows for those organizations in the scheme are loaded sorted by longnumber and
		// drive the output order, so orgs 5 ("A!C") and 7 ("A!B") come out 7 then 5; organizations
		// without a structure row are dropped.
		int count = queryValues.length;
		Map<Long, DynamicObject> orgObjMap = new HashMap<>(count);
		List<Long> orgIds = new ArrayList<>(count);
		List<String> proNameList = null;
		for (DynamicObject orgObj : queryValues) {
			long orgId = orgObj.getLong("id");
			orgIds.add(orgId);
			orgObjMap.put(orgId, orgObj);

			if (proNameList == null) {
				DataEntityPropertyCollection properties = orgObj.getDataEntityType().getProperties();
				proNameList = new ArrayList<>(properties.size());
				for (IDataEntityProperty property : properties) {
					proNameList.add(property.getName());
				}
			}
		}
		if (proNameList == null) {
			// Reached only when queryValues is empty, which afterQueryOfExport already returns
			// for.
			return new DynamicObject[0];
		}

		// 查询 orgbizfunction 字段值
		String orgBizNumber = getExportOrgBizParam("number", true);
		if (StringUtils.isBlank(orgBizNumber)) {
			orgBizNumber = this.getOrgViewType();
		}
		QFilter viewFilter = new QFilter("view.number", "=", orgBizNumber); // 方案过滤
		QFilter orgFilter = new QFilter("org", "in", orgIds);
		QFilter[] filters = new QFilter[] { viewFilter, orgFilter };
		String selectFields = "view,org,parent,longnumber";
		Map<Object, DynamicObject> structObjMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure", selectFields, filters, "longnumber");
		if (CollectionUtils.isEmpty(structObjMap)) {
			return new DynamicObject[0];
		}

		// Export columns are filled from the structure row only when the export row type has these
		// properties.
		boolean addOrgBiz = proNameList.contains("orgbizfunction");
		boolean addParent = proNameList.contains("parent");
		List<DynamicObject> resultValues = new ArrayList<>(structObjMap.size());
		for (DynamicObject structObj : structObjMap.values()) {
			DynamicObject orgObj = structObj.getDynamicObject("org");
			if (orgObj == null) {
				continue;
			}
			long orgId = orgObj.getLong("id");
			DynamicObject exportOrgObj = orgObjMap.get(orgId);
			if (exportOrgObj == null) {
				continue;
			}
			resultValues.add(exportOrgObj);

			if (addOrgBiz) {// 特殊字段值设置
				DynamicObject viewObj = structObj.getDynamicObject("view");
				if (viewObj != null) {
					exportOrgObj.set("orgbizfunction", viewObj.get("treetypeid"));
				}
			}
			if (addParent) {
				exportOrgObj.set("parent", structObj.get("parent"));
			}
		}

		return resultValues.toArray(new DynamicObject[resultValues.size()]);
	}

	protected DistributeSessionlessCache getDistributeCache() {
		// Created on first call and reused for later calls from the same plugin instance.
		if (cache == null) {
			cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("OrgUnitTreeListPlugin");
		}
		return cache;
	}

	protected String getExportOrgBizParamListKey() {
		// Prefixing with the page id keeps each page's export parameter queue separate.
		return this.getView().getPageId() + "exportOrgBizParamList";
	}

	protected String getExportOrgBizParam(String key, boolean removeNode) {
		// The cached JSON list acts as a queue: the head entry is read and, with removeNode,
		// popped and the shorter list written back, or the key deleted once empty. Nothing cached
		// or an empty list returns an empty string.
		String exportOrgBizParamListKey = getExportOrgBizParamListKey();
		String exportOrgBizParamListCache = (String) getDistributeCache().get(exportOrgBizParamListKey);
		if (StringUtils.isNotBlank(exportOrgBizParamListCache)) {
			List<Map<String, Object>> exportOrgBizParamList = (List<Map<String, Object>>) SerializationUtils.fromJsonString(exportOrgBizParamListCache, List.class);
			if (!CollectionUtils.isEmpty(exportOrgBizParamList)) {
				Map<String, Object> exportOrgBizParam;
				if (removeNode) {// 删除当前这个节点并重刷缓存
					exportOrgBizParam = exportOrgBizParamList.remove(0);
					if (exportOrgBizParamList.isEmpty()) {
						getDistributeCache().remove(exportOrgBizParamListKey);
					} else {
						getDistributeCache().put(exportOrgBizParamListKey, SerializationUtils.toJsonString(exportOrgBizParamList));
					}
				} else {
					exportOrgBizParam = exportOrgBizParamList.get(0);
				}
				return String.valueOf(exportOrgBizParam.get(key));
			}
		}

		return "";
	}

	/**
	 * 刷新树并展开树
	 *
	 * @param orgIds 组织 id
	 * @param deleteNode 是否从树上删除节点（不显示禁用时）
	 * @param markTag 节点名称上的标记
	 */
	protected void refreshTreeAfterDoOperation(List<Object> orgIds, boolean deleteNode, String markTag) {
		// Updates the tree after an operation on the given organizations. If none is on the loaded
		// tree, the focus or root is re-clicked instead. When deleteNode is set and disabled
		// organizations are hidden, the nodes are removed and the parent of the first found node
		// is clicked; otherwise the nodes are updated, refocused and the list reloaded.
		if (orgIds.isEmpty()) {
			return;
		}

		TreeView tv = (TreeView) this.getControl("treeview");
		TreeNode rootNode = this.getTreeModel().getRoot();
		List<TreeNode> allChildren = new ArrayList<>(); // 所有要更新的节点
		TreeNode focusNode = getRefreshTreeFocusNode(orgIds, deleteNode, allChildren, markTag);

		// 树上找不到处理的节点时，重新点击当前焦点节点或根节点
		if (focusNode == null) {
			String focusNodeId = tv.getTreeState().getFocusNodeId();
			if (StringUtils.isBlank(focusNodeId)) { // 使用根节点焦点
				tv.treeNodeClick("", rootNode.getId());
			} else {
				tv.treeNodeClick("", focusNodeId);
			}
			return;
		}

		boolean isIncludeDisable = false;// 默认不包含停用禁用
		if (this.getModel().getProperty("isshowdisabled") != null) { // isshowdisabled 有可能没有字段
			// The field may be absent, in which case disabled organizations count as hidden.
			isIncludeDisable = Boolean.parseBoolean(this.getModel().getValue("isshowdisabled").toString());
		}
		boolean isDeleteFrozenTreeNode = deleteNode && !isIncludeDisable;
		deleteNodeForRefreshTree(allChildren, isDeleteFrozenTreeNode);
		this.getTreeModel().setRoot(rootNode);
		if (isDeleteFrozenTreeNode) { // 如果是删除，则点击父节点加载
			tv.treeNodeClick("", focusNode.getParentid()); // 取旧焦点节点的父节点
		} else {
			tv.updateNodes(allChildren);// 批量更新树节点
			// 设置焦点到当前节点
			tv.focusNode(focusNode);
			// 刷新列表
			refreshList();
		}

		// 重新删除控制策略的缓存对象
		OrgFilterCacheKey keyObj = new OrgFilterCacheKey("01");
		this.getPageCache().remove(keyObj.getKey());
	}

	private void deleteNodeForRefreshTree(List<TreeNode> allChildren, boolean isDeleteFrozenTreeNode) {
		// Removes each collected node from both the model tree and the view, but only when the
		// flag is true; otherwise nothing changes.
		TreeView tv = (TreeView) this.getControl("treeview");
		TreeNode rootNode = this.getTreeModel().getRoot();
		for (TreeNode treeNode : allChildren) {
			String nodeId = treeNode.getId();
			if (isDeleteFrozenTreeNode) {
				rootNode.deleteChildNode(nodeId);
				tv.deleteNode(nodeId);
			}
		}
	}

	/**
	 * 刷新列表，要先清除选项
	 */
	private void refreshList() {
		// Clearing the selection first keeps rows selected before the operation from staying
		// selected after the reload.
		BillList billList = (BillList)this.getControl("billlistap");
		billList.clearSelection();
		refreshListView();
	}

	/**
	 *
	 * @param orgIds 要更新的组织 id，可多个组织
	 * @param isFreeze 是否是禁用操作
	 * @param allChildren 收集要更新的节点
	 * @param markTag 节点名称上的标记
	 * @return 第一个在树上找到的节点作为焦点节点
	 */
	private TreeNode getRefreshTreeFocusNode(List<Object> orgIds, boolean isFreeze, List<TreeNode> allChildren, String markTag) {
		// The first organization, in list order, found on the loaded tree becomes the focus; every
		// found node and its collected subtree go into allChildren.
		TreeNode focusNode = null;
		TreeNode rootNode = this.getTreeModel().getRoot();
		for (Object orgId : orgIds) {
			TreeNode treeNode = OrgTreeUtils.getNode(rootNode, orgId);
			if (treeNode != null) {
				if (focusNode == null) {
					focusNode = treeNode;
				}
				findAllChildren(treeNode, allChildren, isFreeze, markTag);
			}
		}
		return focusNode;
	}

	private void findAllChildren(TreeNode treeNode, List<TreeNode> allChildren, boolean deleteNode, String markTag) {
		// For a freeze, markTag is appended unless the text already ends with it, so "Sales"
		// becomes "Sales[X]" once; otherwise the text before the last markTag is kept. Only on
		// freeze does it recurse into the node's loaded children.
		String orgName = treeNode.getText();
		if (StringUtils.isNotBlank(markTag)) {
			if (deleteNode) {
				if (!orgName.endsWith(markTag)) {
					treeNode.setText(orgName + markTag);
				}
			} else {
				treeNode.setText(StringUtils.substringBeforeLast(orgName, markTag));
			}
		}
		allChildren.add(treeNode);

		if (deleteNode) { // 只有删除时才连同下级一起处理，否则只更新当前节点
			final List<TreeNode> children = treeNode.getChildren();
			if (Utils.isListEmpty(children)) {
				return;
			}
			for (TreeNode node : children) {
				findAllChildren(node, allChildren, deleteNode, markTag);
			}
		}
	}

	/*
	 * 以下方法 获得、设置组织职能类型、视图方案
	 */
	protected String getOrgViewType() {
		// Null until initializeOrgView has stored a value for this page.
		return getPageCache().get(ORG_FUNC_ID);
	}

	protected void setOrgViewType(String orgViewType) {
		// Writes both the form custom param and the page cache; readers use the page cache.
		this.getView().getFormShowParameter().setCustomParam(ORG_FUNC_ID, orgViewType);
		this.getPageCache().put(ORG_FUNC_ID, orgViewType);
	}

	protected String getOrgViewNumber() {
		return this.getPageCache().get(ORG_VIEW_SCHEME_NUMBER);
	}

	protected void setOrgViewNumber(String orgViewNumber) {
		this.getView().getFormShowParameter().setCustomParam(ORG_VIEW_SCHEME_NUMBER, orgViewNumber);
		this.getPageCache().put(ORG_VIEW_SCHEME_NUMBER, orgViewNumber);
	}

	private boolean isOrgF7() {
		// Lookup mode means the list is open as an F7 selector.
		return ((ListShowParameter) this.getView().getFormShowParameter()).isLookUp();
	}

	/**
	 * 追加树节点过滤条件，返回null 表示不需要过滤
	 *
	 * @return
	 */
	public QFilter addTreeNodeFilter() {
		// Hook for refreshNode; a non-null filter is added to every child-node query.
		return null;
	}
	
	/**
	 * 添加列表数据过滤，返回null 表示不需要过滤
	 * @return
	 */
	public QFilter addBillListFilters() {
		return null;
	}

	/**
	 * 返回列表 PK 字段
	 *
	 * @return
	 */
	public String getListPKPropertyName() {
		// "id" makes getBuildTreeListFilter use the structure.viewparent and structure.longnumber
		// paths; any other value uses parent and longnumber directly.
		return "id";
	}
	
}
