/*
 * Runs a form for editing the control strategies of base-data entities. A tree under a root node
 * lists clouds, and expanding a cloud lazily adds the entities whose default-strategy rows point
 * at apps deployed in that cloud. Clicking an entity loads its header values and a grid with one
 * managing org and strategy value per row. Unsaved edits are tracked by an IS_MODIFY flag in the
 * page cache, so switching entity, searching, adding or closing first asks whether to save. Org
 * picks and field rules come back through closedCallBack, and the pending rule text per org number
 * stays in the page cache until saveAllData writes the default strategy, the view and per-org
 * strategy rows in one new transaction and clears the control caches.
 */
package kd.bos.form.plugin.bdctrl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.bd.service.BaseDataBitMapUpgradeService;
import kd.bos.bd.service.BaseDataRepairService;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;

/**
 * Form plugin that handles the tree, toolbar, grid hyperlink, F7 and confirm callbacks. Its state
 * between requests lives in the page cache: the modified and confirmed flags, cloud ids, org id
 * lists, search progress and pending field rules keyed by org number.
 */
public class BDCtrlStrategeFormPlugin extends AbstractFormPlugin
		implements RowClickEventListener, TreeNodeClickListener, TreeNodeQueryListener, IConfirmCallBack, BeforeF7SelectListener {

	private static final String CONFIRM_SWITCH = "confirm_switch";
	/**
	 * Page-cache key set to YES once the user agrees to close without saving, so the second close
	 * request is not cancelled again by beforeClosed.
	 */
	private static final String IS_CONFIRM = "is_confirm";
	/**
	 * Page-cache key holding YES or NO; isModify treats any value other than YES, including a
	 * missing key, as unmodified.
	 */
	private static final String IS_MODIFY = "isModify";
	private static final String CONFIRM_UPDATE = "confirmUpdate";
	private static final String CONFIRM_ADDNEW = "confirmaddnew";
	/**
	 * Confirm callback ids that route the answer in confirmCallBack; any other callback id is
	 * treated there as a tree node id to switch to.
	 */
	private static final String CONFIRM_DELETE = "comfirmdelete";
	private static final String CONFIRM_MODVIEW = "comfirmmodview";
	private static final String NO = "0";
	private static final String YES = "1";
	/**
	 * Page-cache key for a comma-terminated list of org ids, for example "1,2,", currently held in
	 * the grid; deleteAllCacheORG uses it to remove per-org page-cache entries when switching
	 * entity.
	 */
	private static final String CACHE_ALL_ORG = "all_org";
	/**
	 * Page-cache key for a comma-led list of org ids, for example ",1,2", loaded from the database
	 * for the current entity; saveAllData deletes the strategies of ids in this list that are no
	 * longer in the grid.
	 */
	private static final String CACHE_ALL_LODED_ORG = "all_loded_org";
	private static final String ENTITY_CTRLSTGYFIELDCFG = "bd_ctrlstgyfieldcfg";

	private static Log logger = LogFactory.getLog(BDCtrlStrategeFormPlugin.class);
	/**
	 * Action id of the field-rule dialog callback, handled by the first branch of closedCallBack.
	 */
	private static final String SELECTFIELD_RULE = "selectfieldRule";

	// 基础资料的控制策略明细
	private static final String GRID_ENTRYID = "gridentryid";
	/**
	 * Key under which getControlStrategeByViewId stores the detail entry id in each CommonObject
	 * it returns.
	 */
	private static final String FENTRY_ID = "fentryId";

	private static final String TREENAME = "treeview";
	private static final String ADVCONTOOLBARAP = "advcontoolbarap";
	private static final String TOOLBARAP = "toolbarap";
	private static final String LASTFOCUSNODEACHE = "lastfocusnode";

	private static final String BUTTION_NEW = "advconbaritemnew";
	private static final String BUTTION_DEL = "advconbaritemdel";
	private static final String BUTTON_SAVE = "bu_save";
	private static final String BUTTON_EXITE = "bt_exit";
	private static final String BUTTON_ADDNEW = "bt_addnew";
	private static final String BUTTON_DELETE = "bt_delete";
	private static final String BUTTON_DATA_CHECK = "bt_datacheck";
	private static final String BUTTON_DATA_REPAIR = "bt_datarepair";
	private static final String BUTTON_UPGRADE = "bt_upgrade";

	private static final String ENTITY_CLOUD = "bos_devportal_bizcloud";
	private static final String ENTITY_APP = "bos_devportal_bizapp";
	private static final String ENTITY_BDDEFCTRLSTRTGY = "bd_bddefctrlstrtgy";
	private static final String ENTITY_BDBASEDATAVIEW = "bd_basedataview";
	// 基础资料的控制策略
	public static final String ENTITY_BDCTRLSTRTGY = "bd_bdctrlstrtgy";

	// 表单的实体
	public static final String BDCTRSTRATEGE_FORMCARD = "bd_bdctrstratege_formcard";
	public static final String ENTITYID_ORG_STRUCTURE = "bos_org_structure";
	public static final String ENTITY_ORG = "bos_org";

	// 基础资料的控制策略明细
	public static final String ENTITY_DETAIL = "entryentity";
	public static final String ENTITY_RULE = "subentry_fieldstrtgy";
	// 字段控制规则
	public static final String ENTITTY_FIELD_RULE = "bd_ctrl_stratege_detail";

	private static final String MAIN_BASE_DATA = "basedata";// 基础资料
	private static final String MAIN_APP = "appsystem";// 应用系统
	private static final String MAIN_TYPE = "basetype";// 资料类型
	private static final String MAIN_CONTROL_VIEW = "controlview";// 控制视图
	private static final String MAIN_DEFAULT_STRATEGE = "defaultstratege";// 默认管控策略
	private static final String MAIN_UPGRADE_STATUS = "upgradestatus";// 升级状态

	private static final String MAIN_LIST = "entryentity";// 管理组织列表
	private static final String GRID_FIELD_RULE = "fieldrule";// 字段规则
	private static final String GRID_CONTROL_STRATEGE = "controlstratege";// 控制策略
	private static final String GRID_MANAGE_ORG = "manageorg";// 管理组织

	/**
	 * Caption of the tree root node, loaded as a localized string when the plugin is created.
	 */
	private String ROOT_NAME = ResManager.loadKDString("全部", "BDCtrlStrategeFormPlugin_0", "bos-bd-formplugin", new Object[0]);
	/**
	 * Id of the root node; cloud nodes use it as their parent id, and treeNodeClick disables
	 * editing when it is clicked.
	 */
	private static final String ROOT_ID = "-1";
	/**
	 * Page-cache key for the JSON list of cloud node ids written by loadAllCloudTree;
	 * isCloudTreeNode reads it to tell cloud nodes from entity nodes.
	 */
	private static String DATA_CLOUD = "DATA_CLOUD";
	private static final String DATA_BASE_DATA = "DATA_BASE_DATA";

	public static final String CTRL_TREEVIEW_CTRLVIEW = "treeview";
	public static final String OP_CLOSE = "close";
	/**
	 * 设置规则字段的显示文本
	 */
	private String OPERATION_NAME = ResManager.loadKDString("设置规则", "BDCtrlStrategeFormPlugin_1", "bos-bd-formplugin", new Object[0]);
	// 表属性
	public static final String PROP_BASEDATAVIEW = "basedataview";
	private static final String PROP_CU = "cu";
	private static final String PROP_CREATOR = "creator";
	private static final String PROP_CREATETIME = "createtime";
	private static final String PROP_ID = "id";
	private static final String PROP_CREATE_ORG = "createorg";
	private static final String PROP_MANAGE_STRATEGE = "managestrategy";
	private static final String PROP_CTRLTYPE = "ctrltype";
	private static final String PROP_CTRL_STRATEGE = "ctrlstrategy";

	// 基础资料字段控制明细表属性
	private static final String PROP_FIELDNUMBER = "fieldnumber";
	private static final String PROP_FIELDNAME = "fieldname";
	private static final String PROP_ISALLOWSHARE = "isallowshare";
	private static final String PROP_ISALLOWUPDATE = "isallowupdate";
	private static final String PROP_SEQ = "seq";
	
	// 基础资料实体

	private static final String BD_BDDEFCTRLSTRTGY = "bd_bddefctrlstrtgy";
	public static final String CACHE_KEY_SEARCH_NODES = "_searchNodes";
	public static final String CACHE_KEY_OLD_SEARCH_TEXT = "_oldSearchText";
	public static final String NUMBER = "number";
	/**
	 * Parameter name used for each app id placeholder in the IN lists built by searchTreeNode and
	 * the cloud queries.
	 */
	public static final String FAPPID = ":FAPPID";
	public static final String OLDVIEW = "oldView";
	public static final String BASEDATAID = "basedataid";
	public static final String CTRLVIEW = "ctrlview";
	public static final String PLUGIN = "plugin";
	public static final String DATATYPE = "datatype";
	public static final String DEFAULTCTRLSTRATEGY = "defaultctrlstrategy";
	
	public static final String UPGRADE_STATUS = "upgradestatus";
	public static final String TREETYPE = "treetype";

	/**
	 * Result of the modify mutex request made in treeNodeClick; switchBaseDataById reads it
	 * afterwards to decide whether the check, repair and upgrade buttons are enabled.
	 */
	boolean isMutexLocked = false;
	/**
	 * Action id of the add-new form callback; closedCallBack rebuilds the tree and selects the
	 * returned entity.
	 */
	private static final String REFLESH = "reflesh";

	/**
	 * Returns the localized message shown when a grid row or edit has no control strategy
	 * selected.
	 */
	public String getPleaseSelectCtrl() {
		return ResManager.loadKDString("请至少配置一项控制策略。", "BDCtrlStrategeFormPlugin_6", "bos-bd-formplugin", new Object[0]);
	}

	public String getSelectBasedataFirst() {
		return ResManager.loadKDString("请先选择左边的基础数据。", "BDCtrlStrategeFormPlugin_3", "bos-bd-formplugin", new Object[0]);
	}
	/**
	 * Registers the toolbar item listeners, the lazy-load and click listeners of the tree, the
	 * grid hyperlink handler and, through addListener, the search and control view F7 listeners.
	 */
	@Override
	public void initialize() {
		super.initialize();
		addItemClickListeners(new String[] {ADVCONTOOLBARAP,TOOLBARAP});

		TreeView systeTtree = (TreeView) this.getControl(TREENAME);
		systeTtree.addTreeNodeQueryListener(this);
		systeTtree.addTreeNodeClickListener(this);

		EntryGrid mainList = (EntryGrid) this.getControl("entryentity");
		mainList.addHyperClickListener(new HyperLinkClickListener() {
			@Override
			public void hyperLinkClick(HyperLinkClickEvent evt) {
				int rowIndex = evt.getRowIndex();
				Object orgObject = getModel().getValue(MAIN_CONTROL_VIEW);
				String fieldName = evt.getFieldName();
				if (orgObject == null) {
					getView().showTipNotification(ResManager.loadKDString("请先选择“控制视图”。", "BDCtrlStrategeFormPlugin_2",
							"bos-bd-formplugin", new Object[0]));
					return;
				}
				Object baseObject = getModel().getValue(MAIN_BASE_DATA);
				if (baseObject == null) {
					getView().showTipNotification(ResManager.loadKDString(getSelectBasedataFirst(),
							"BDCtrlStrategeFormPlugin_3", "bos-bd-formplugin", new Object[0]));
					return;
				}
				// The hyperlink opens the field-rule dialog for the row, but it requires a control
				// view and a selected base data first.
				if (GRID_FIELD_RULE.equals(fieldName)) {
					Object detail = getModel().getValue(GRID_ENTRYID, rowIndex);
					Object orgId = getModel().getValue(GRID_MANAGE_ORG, rowIndex);
					Object baseId = getModel().getValue(MAIN_BASE_DATA);
					// Rows added by the org F7 get a null entry id in handleOrgSelectRows, so they
					// cannot open the dialog until the grid is reloaded from saved data by
					// loadControlStrategeRows.
					if (detail != null) {
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("fentryid", detail);
						params.put("FBASEID", ((DynamicObject) baseId).get(NUMBER));
						params.put("FOrgId", ((DynamicObject) orgId).get(NUMBER));
						// Pending rule text that the dialog returned earlier for this org is
						// cached under the org number; passing it as FOLDDATA lets the dialog show
						// unsaved rules again.
						if (getPageCache().get((String) ((DynamicObject) orgId).get(NUMBER)) != null) {
							params.put("FOLDDATA", getPageCache().get((String) ((DynamicObject) orgId).get(NUMBER)));
						}

						// The dialog's result comes back to closedCallBack under SELECTFIELD_RULE.
						CloseCallBack closeCallBack = new CloseCallBack(BDCtrlStrategeFormPlugin.this,
								SELECTFIELD_RULE);
						showForm(ENTITTY_FIELD_RULE, params, closeCallBack, ShowType.Modal);
					}
				}
			}
		});
		addListener();
	}

	/**
	 * 给控件添加监听事件
	 */
	private void addListener() {
		// Wires the search box and two before-F7 listeners onto the control view field.
		Search search = (Search) this.getControl("searchap");
		TreeView systeTtree = (TreeView) this.getControl(TREENAME);
		// Captured once at registration; a blank search with unsaved edits uses this id as the
		// confirm callback id, and confirmCallBack then saves or discards and switches to that
		// node.
		String nodeId = systeTtree.getTreeState().getFocusNodeId();
		search.addEnterListener(new SearchEnterListener() {
			@Override
			public void search(SearchEnterEvent see) {
				String searchText = see.getText();
				// A blank search resets the tree instead of searching, after asking to save when
				// edits are pending.
				if (StringUtils.isBlank(searchText)) {
					boolean isChanged = isModify();
					if (isChanged) {
						showConfirmForm(nodeId, ResManager.loadKDString("存在未保存的基础数据管控策略，是否保存？",
								"BDCtrlStrategeFormPlugin_4", "bos-bd-formplugin", new Object[0]));
						return;
					} else {
						// Clearing the header fires propertyChanged, which can set the modified
						// flag, so the flag read before the reset is written back afterwards.
						String flag = getPageCache().get(IS_MODIFY);
						systeTtree.deleteAllNodes();
						loadAllCloudTree();
						cleanAllValue();
						cleanAllEntry();
						getPageCache().put(IS_MODIFY, flag);
						return;
					}
				}
				searchAllCloudTreeByText(searchText, systeTtree);
			}
		});

		// Clears the "flag" marker before the user opens the control view F7, so that a
		// user-chosen view goes through the confirmation in checkControlViewChanged; code paths
		// that set the view themselves put the marker back first.
		BasedataEdit controlview = (BasedataEdit) getControl(MAIN_CONTROL_VIEW);
		controlview.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			getPageCache().put("flag", null);
		});

		// Registers this plugin's beforeF7Select, which filters control views by the org function
		// of the entity's createorg field.
		BasedataEdit ctrlview = (BasedataEdit) this.getControl(MAIN_CONTROL_VIEW);
		ctrlview.addBeforeF7SelectListener(this);
	}

	/**
	 * 遍历整个树并查询
	 * 
	 * @param searchText
	 * @param systeTtree
	 */
	public void searchAllCloudTreeByText(String searchText, TreeView systeTtree) {
		// Steps through search hits one per Enter press. New text runs searchTreeNode and caches
		// the hits as JSON under a page-id-prefixed key. Repeating the same text takes the next
		// cached hit. Example: text matching three entities focuses hit one and caches two, then
		// hit two, then hit three with an empty cache, and a fourth Enter shows the completion
		// tip. Later repeats of that text keep showing the tip until the text changes.
		List<TreeNode> treeNodes = new ArrayList<TreeNode>();
		IPageCache pageCache = this.getView().getService(IPageCache.class);
		String searchNodesCacheKey = this.getView().getPageId() + CACHE_KEY_SEARCH_NODES;
		String oldSearchTextCacheKey = this.getView().getPageId() + CACHE_KEY_OLD_SEARCH_TEXT;
		String oldSearchText = pageCache.get(oldSearchTextCacheKey);
		pageCache.put(oldSearchTextCacheKey, searchText);
		// Same text as last time: continue from the cached remaining hits rather than querying
		// again.
		if (searchText.equals(oldSearchText)) {
			String searchNodesCache = pageCache.get(searchNodesCacheKey);
			if (StringUtils.isNotBlank(searchNodesCache)) {
				treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
			}
			// No hits left: clear the cache and tell the user the search has finished.
			if (treeNodes == null || treeNodes.isEmpty()) {
				pageCache.put(searchNodesCacheKey, "");
				this.getView().showTipNotification(ResManager.loadKDString("已完成搜索。", "BDCtrlStrategeFormPlugin_5",
						"bos-bd-formplugin", new Object[0]));
				return;
			}
		} else {
			// A null result from searchTreeNode serializes as well; the check below then stops
			// without focusing anything.
			treeNodes = searchTreeNode(searchText, treeNodes);
			pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
		}
		if (treeNodes == null || treeNodes.isEmpty()) {
			return;
		}
		// 获得第一个搜索结果的节点
		TreeNode node = treeNodes.get(0);
		// The first hit's parent is its cloud node, whose children have to be loaded before the
		// hit can be focused.
		String parentId = node.getParentid();
		String nodeId = node.getId();
		// 展开父节点并选中第一个搜索结果
		TreeNode checkNode = new TreeNode(parentId, nodeId, node.getText());
		// Loads the cloud's entity nodes, then focuses and clicks the hit so treeNodeClick loads
		// that entity into the form.
		systeTtree.queryTreeNodeChildren("", parentId);
		systeTtree.focusNode(checkNode);
		systeTtree.treeNodeClick(parentId, nodeId);
		// 查询完成之后，需要更新缓存中的搜索树，删除已经搜索过的节点
		treeNodes.remove(0);
		pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
	}

	/**
	 * Finds entities by name in three queries: entity names in the current locale matching %text%
	 * (number to name), default-strategy rows of those numbers (number to app id), and apps with
	 * deploy status '2' among those (app id to cloud id). It returns nodes parented to the cloud.
	 * It returns null when the first or second query finds nothing, and entities whose app has no
	 * cloud in the third result are dropped.
	 */
	private List<TreeNode> searchTreeNode(String searchText, List<TreeNode> treeNodes) {
		// 按名称模糊查询实体
		String localeId = RequestContext.get().getLang().name();
		String edsql = "select ed.fnumber,edl.fname from t_meta_entitydesign ed "
				+ " left join t_meta_entitydesign_l edl on edl.fid = ed.fid "
				+ " where edl.FLOCALEID = ? and edl.fname like ? ";
		// Type code 12 is the JDBC VARCHAR code; the name pattern wraps the text in % on both
		// sides for a contains match.
		SqlParameter[] params = new SqlParameter[2];
		params[0] = new SqlParameter(":FLOCALEID", 12, localeId);
		params[1] = new SqlParameter(":fname", 12, "%" + searchText + "%");
		Map<String, String> entiyMap = DB.query(DBRoute.meta, edsql, params, new ResultSetHandler<Map<String, String>>() {
			@Override
			public Map<String, String> handle(ResultSet rs) throws SQLException {
				Map<String, String> entiyMap = new HashMap<String, String>(16);
				Map entity = null;
				while (rs.next()) {
					String number = rs.getString(1);
					String name = rs.getString(2);
					entiyMap.put(number, name);
				}
				return entiyMap;
			}
		});
		// No entity name matched, so there is nothing to place in the tree.
		if (entiyMap == null || entiyMap.size() == 0) {
			return null;
		}
		// Builds one ? per entity number so the placeholder count matches the params array length,
		// for example three numbers give "?,?,?".
		StringBuffer paramsStr = new StringBuffer();
		params = new SqlParameter[entiyMap.size()];
		int i = 0;
		for (String entity : entiyMap.keySet()) {
			if (i > 0) {
				paramsStr.append(",");
			}
			paramsStr.append("?");
			params[i] = new SqlParameter(":FBASEDATAID", 12, entity);
			i++;
		}
		// 查询这些实体对应的应用系统
		String dcssql = "select bct.FBASEDATAID, bct.FAPPSYSTEMID from T_BD_DefaultCtrlStrategy bct "
				+ " where bct.FBASEDATAID in(" + paramsStr + ") ";
		// If an entity number occurs in several default-strategy rows, the later row's app id wins
		// in this map.
		Map<String, String> bdAppMap = DB.query(DBRoute.basedata, dcssql, params,
				new ResultSetHandler<Map<String, String>>() {
					@Override
					public Map handle(ResultSet rs) throws SQLException {
						Map<String, String> bdAppMap = new HashMap<>(16);
						while (rs.next()) {
							String entity = rs.getString(1);
							String app = rs.getString(2);
							bdAppMap.put(entity, app);
						}
						return bdAppMap;
					}
				});
		// None of the matched entities has a default control strategy.
		if (bdAppMap == null || bdAppMap.size() == 0) {
			return null;
		}
		// A set removes duplicate app ids so the next IN list has one placeholder per distinct
		// app.
		Set<String> appSet = new HashSet<>(bdAppMap.size());
		appSet.addAll(bdAppMap.values());
		// 查询对应的应用系统是否发布上云
		paramsStr = new StringBuffer();
		params = new SqlParameter[appSet.size()];
		i = 0;
		for (String app : appSet) {
			if (i > 0) {
				paramsStr.append(",");
			}
			paramsStr.append("?");
			params[i] = new SqlParameter(FAPPID, 12, app);
			i++;
		}
		// Only apps with deploy status '2' are kept, so entities of other apps get no cloud and
		// are skipped below.
		String appSql = "select app.fid,app.fbizcloudid from t_meta_bizapp app "
				+ " where app.FDEPLOYSTATUS = '2' "
				+ " AND app.fid in(" + paramsStr + ")";
		Map<String, String> appCloudMap = DB.query(DBRoute.meta, appSql, params,
				new ResultSetHandler<Map<String, String>>() {
					@Override
					public Map<String, String> handle(ResultSet rs) throws SQLException {
						Map<String, String> appCloudMap = new HashMap<>(16);
						while (rs.next()) {
							String appID = rs.getString(1);
							String cloudID = rs.getString(2);
							appCloudMap.put(appID, cloudID);
						}
						return appCloudMap;
					}
				});
		// Iteration order of the HashMap decides which hit comes first in the search sequence.
		treeNodes = new ArrayList<>(32);
		String appID = null;
		String cloudID = null;
		String entityName = null;
		TreeNode treeNode = null;
		for (Map.Entry<String, String> entry : bdAppMap.entrySet()) {
			appID = entry.getValue();
			cloudID = appCloudMap.get(appID);
			// An entity whose app is missing from appCloudMap has no node to attach to.
			if (StringUtils.isEmpty(cloudID)) {
				continue;
			}
			entityName = entiyMap.get(entry.getKey());
			treeNode = new TreeNode(cloudID, entry.getKey(), entityName);
			treeNodes.add(treeNode);
		}
		return treeNodes;
	}

	/**
	 * Opens a plain form with optional custom params and close callback; the field-rule dialog is
	 * opened through it.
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

	/**
	 * Handles three kinds of returned dialog: the field-rule dialog, the add-new default strategy
	 * form, and the org F7 list, whose action id is the base data's primary key.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		// Field-rule dialog closed: it requires a selected base data before storing the result.
		if (SELECTFIELD_RULE.equals(actionId)) {
			Object baseObject = getModel().getValue(MAIN_BASE_DATA);
			if (baseObject == null) {
				getView().showTipNotification(ResManager.loadKDString(getSelectBasedataFirst(),
						"BDCtrlStrategeFormPlugin_3", "bos-bd-formplugin", new Object[0]));
				return;
			}
			// The returned map names the current org under "currentOrg" and holds the rule text
			// under that same key. The text is cached under that key and read back later by org
			// number in saveAllData and the hyperlink, so the dialog's key has to match the org
			// number.
			if (e.getReturnData() != null) {
				Map<String, String> returnValue = (HashMap) e.getReturnData();
				String orgId = returnValue.get("currentOrg");
				String ruleDefine = returnValue.get(orgId);
				getPageCache().put(orgId, ruleDefine);
				setModifyTrue();
			}
		} else if (REFLESH.equals(actionId)) {
			// The form may close without returning a map, in which case the tree is left as it is.
			Object returnData = e.getReturnData();
			if (returnData instanceof Map) {
				TreeView tree = this.getView().getControl(TREENAME);
				tree.deleteAllNodes();
				loadAllCloudTree();
				Map<String, String> data = (Map<String, String>) returnData;
				String entityType = data.get("entityType");
				String clould = data.get("clould");
				tree.queryTreeNodeChildren("", clould);
				tree.focusNode(new TreeNode(clould, entityType, ""));
				tree.treeNodeClick(clould, entityType);
			}
		} else {

			// Any other action id is taken as an org F7 result; handleOrgSelect checks that the id
			// matches the current base data.
			Object baseObject = getModel().getValue(MAIN_BASE_DATA);
			if (baseObject == null) {
				getView().showTipNotification(ResManager.loadKDString(getSelectBasedataFirst(),
						"BDCtrlStrategeFormPlugin_3", "bos-bd-formplugin", new Object[0]));
				return;
			}
			handleOrgSelect(e, baseObject, actionId);
		}
	}

	/**
	 * Validates the control strategy and control view edits, then marks the page modified unless a
	 * cloud node is selected in the tree.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		// 新值
		Object newValue = e.getChangeSet()[0].getNewValue();
		Object oldValue = e.getChangeSet()[0].getOldValue();
		// 验证控制策略
		if (GRID_CONTROL_STRATEGE.equals(propName)) {
			checkControlStrategeValue(newValue);
		}
		// 验证控制视图
		if (MAIN_CONTROL_VIEW.equals(propName)) {
			checkControlViewChanged(newValue, oldValue);
		}
		// Uses the first selected node; with no selection the modified flag is not touched.
		TreeView treeView = (TreeView) this.getView().getControl(TREENAME);
		List<String> nodeIds = treeView.getTreeState().getSelectedNodeId();
		if (!CollectionUtils.isEmpty(nodeIds)) {
			boolean isCloud = isCloudTreeNode(nodeIds.get(0));
			if (!isCloud) {
				setModifyTrue();
			}
		}
	}

	/**
	 * 验证控制策略
	 * @param newValue
	 */
	private void checkControlStrategeValue(Object newValue) {
		// The strategy combo value is comma-separated, so a value holding only commas such as ","
		// also counts as empty: removing the commas leaves "" and the tip is shown.
		if (null == newValue || StringUtils.isEmpty(newValue.toString())) {
			getView().showTipNotification(getPleaseSelectCtrl());
		} else {
			String newValueStr = newValue.toString();
			newValueStr = newValueStr.replace(",", "").trim();
			if (StringUtils.isEmpty(newValueStr)) {
				getView().showTipNotification(ResManager.loadKDString(getPleaseSelectCtrl(),
						"BDCtrlStrategeFormPlugin_6", "bos-bd-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * 验证控制视图
	 * @param newValue
	 */
	private void checkControlViewChanged(Object newValue, Object oldValue) {
		// Asks before a user-chosen control view replaces a different one while the grid has rows,
		// because the rules depend on the view.
		String flag = getPageCache().get("flag");
		int rowCount;
		// A non-blank "flag" means the view was set by code, for example by switchBaseDataById or
		// cleanAllValue, and no confirmation is wanted.
		if (StringUtils.isBlank(flag)) {
			if (null == newValue || null == oldValue) {
				return;
			}

			if (newValue instanceof DynamicObject && oldValue instanceof DynamicObject) {
				String newValueId = ((DynamicObject) newValue).getString(PROP_ID);
				String oldValueId = ((DynamicObject) oldValue).getString(PROP_ID);
				if (!newValueId.equals(oldValueId)) {
					rowCount = getModel().getEntryRowCount(MAIN_LIST);
					// Example: view A to view B with two grid rows stores A's id in OLDVIEW and
					// shows the CONFIRM_MODVIEW prompt; confirmModifyView then clears the grid or
					// puts A back.
					if (rowCount >= 1) {// 实体中存在管理组织
						getPageCache().put(OLDVIEW, oldValueId);
						ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRM_MODVIEW, this);
						this.getView().showConfirm(ResManager.loadKDString("修改“控制视图”，将清空控制规则，请确认？","BDCtrlStrategeFormPlugin_7", "bos-bd-formplugin", new Object[0]),
								MessageBoxOptions.YesNo, confirmCallBacks);
					}
				}
			}
		}
	}
	/**
	 * 处理组织结构的选择
	 * @param e
	 * @param baseObject
	 * @param actionId
	 */
	private void handleOrgSelect(ClosedCallBackEvent e, Object baseObject, String actionId) {
		// Handles only a list selection whose action id equals the current base data's primary
		// key, the id orgF7Select put on the callback.
		if (baseObject != null && actionId.equals(String.valueOf(((DynamicObject)baseObject).getPkValue())) && e.getReturnData() instanceof ListSelectedRowCollection) {
			handleOrgSelectRows(e);
		}
	}
	
	/**
	 * Reconciles the grid with the orgs picked in the F7: rows whose org was deselected or is
	 * empty are deleted, kept orgs are collected, and new orgs are appended with the default
	 * strategy. Example: a grid with orgs A and B and a pick of B and C deletes A, keeps B and
	 * adds C.
	 */
	private void handleOrgSelectRows(ClosedCallBackEvent e) {
		ListSelectedRowCollection col = (ListSelectedRowCollection) e.getReturnData();
		List<Long> orgIds = new ArrayList<>(col.size());
		List<String> orgIdsToCache = new ArrayList<>(col.size());
		for (ListSelectedRow row : col) {
			Long orgId = (Long) row.getPrimaryKeyValue();
			orgIds.add(orgId);
			orgIdsToCache.add(String.valueOf(orgId));
		}
		// addCacheORG sets the modified flag when the pick contains org ids not cached before.
		addCacheORG(orgIdsToCache);// 将选择的组织保存到缓存

		// 检查是否有控制视图中不包含的组织
		ArrayList<Long> currentCtrlStra = new ArrayList<>();// 现有控制策略
		// 删除原先存在但是被移除的管理组织
		boolean isDelete = true;
		// The scan restarts after each deletion because deleting a row shifts the indices of the
		// rows after it; it ends after a full pass with no deletion.
		while (isDelete) {
			isDelete = false;
			int rowNumber = getModel().getEntryRowCount(MAIN_LIST);
			for (int i = 0; i < rowNumber; i++) {
				DynamicObject currentRecord = (DynamicObject) getModel().getValue(GRID_MANAGE_ORG, i);
				if (currentRecord == null || currentRecord.getPkValue() == null) {
					getModel().deleteEntryRow(MAIN_LIST, i);
					setModifyTrue();
					isDelete = true;
					break;
				}
				Long oldOrgId = (Long) currentRecord.getPkValue();
				// isExistOldOrg returns false for a null list, so that case deletes the row too.
				if (!isExistOldOrg(orgIds, oldOrgId)) {
					getModel().deleteEntryRow(MAIN_LIST, i);
					setModifyTrue();
					isDelete = true;
					break;
				}
				if (!currentCtrlStra.contains(oldOrgId)) {
					currentCtrlStra.add(oldOrgId);
				}
			}
		}

		// 加上选中项

		// 默认控制策略
		String defaultStratege = (String) getModel().getValue(MAIN_DEFAULT_STRATEGE);

		// 基础数据
		Object baseId = getModel().getValue(MAIN_BASE_DATA);
		// strateList holds the saved strategies of this entity's view; it is only passed to
		// getEntryId below.
		boolean baseInsert = false;
		List<CommonObject> strateList = null;
		if (baseId != null) {
			DynamicObject baseData = (DynamicObject) baseId;
			CommonObject baseviewObject = getBaseDateViewID((String) baseData.get(NUMBER));
			if (baseviewObject != null) {
				strateList = getControlStrategeByViewId(baseviewObject.getId());
			}
		}
		// 判断基础数据是否变动过字段规则
		String selectProperties = "id";
		String nodeId = e.getActionId();
		QFilter[] filters = new QFilter[] { new QFilter("basedata", "=", nodeId) };
		DynamicObject[] dots = BusinessDataServiceHelper.load(ENTITY_CTRLSTGYFIELDCFG,
				selectProperties, filters);
		// Entities with no bd_ctrlstgyfieldcfg row get the "ln" property of the field-rule column
		// turned off.
		if (null == dots || (dots != null && dots.length == 0)) {
			EntryGrid entry = (EntryGrid) this.getView().getControl(MAIN_LIST);
			entry.setColumnProperty(GRID_FIELD_RULE, "ln", Boolean.FALSE);
		}
		// 增加新选中的组织
		for (Long orgid : orgIds) {
			// Orgs already in the grid are skipped, so picking an existing org does not duplicate
			// its row.
			if (!currentCtrlStra.contains(orgid)) {
				int currentRow;
				String entryId = getEntryId(strateList);
				// The new row is the last one, so row count minus one is its index; the field rule
				// caption, a null entry id, the default strategy and the org are set there.
				currentRow = getModel().createNewEntryRow(MAIN_LIST);
				currentRow = getModel().getEntryRowCount(MAIN_LIST);
				getModel().setValue(GRID_FIELD_RULE, OPERATION_NAME, currentRow - 1);
				getModel().setValue(GRID_ENTRYID, null, currentRow - 1);
				getModel().setValue(GRID_CONTROL_STRATEGE, defaultStratege, currentRow - 1);
				getModel().setValue(GRID_MANAGE_ORG, orgid, currentRow - 1);
			}
		}
	}
	
	/**
	 * Returns the FENTRY_ID of the first strategy that has one, or null for a null or empty list
	 * or when none has an id.
	 */
	private String getEntryId(List<CommonObject> strateList) {
		String entryId = null;

		if (strateList != null && strateList.size() > 0) {
			for (int m = 0; m < strateList.size(); m++) {
				CommonObject strategeObject = strateList.get(m);
				if (strategeObject.getObject(FENTRY_ID) != null) {
					entryId = (String) strategeObject.getObject(FENTRY_ID);
					return entryId;
				}
			}
		} else {
			return entryId;
		}
		return entryId;
	}

	/**
	 * 判断原先的管理组织是否依然存在，不存在的需要删除
	 * @param orgIds
	 * @param oldOrgId
	 * @return
	 */
	private boolean isExistOldOrg(List<Long> orgIds, Long oldOrgId) {
		// Membership test for the reconcile loop in handleOrgSelectRows; a null list counts as not
		// containing the org.
		boolean returnValue = false;
		if (orgIds != null && orgIds.contains(oldOrgId)) {
			returnValue = true;
		}

		return returnValue;
	}


	/**
	 * Hides the add-new button when the user lacks the specific permission on this form's app, and
	 * disables save, delete, check, repair and upgrade until treeNodeClick enables them for an
	 * entity node.
	 */
	@Override
	public void afterBindData(EventObject e) {
		long userId  = Long.parseLong(RequestContext.get().getUserId());
		String appId=this.getView().getFormShowParameter().getAppId();
		// With no app id in the show parameter, the app is looked up by this form's number.
		String bizAppId=StringUtils.isBlank(appId)? BizAppServiceHelp.getAppIdByFormNum(BDCTRSTRATEGE_FORMCARD):AppMetadataCache.getAppInfo(appId).getId();
		if(!PermissionServiceHelper.hasSpecificPerm(userId, bizAppId, "bd_bdctrstratege_formcard", "47156aff000000ac")){
			getView().setVisible(false, new String[]{BUTTON_ADDNEW});		}
		getView().setEnable(Boolean.FALSE, new String[] { BUTTON_SAVE, BUTTON_DELETE,BUTTON_DATA_CHECK,BUTTON_DATA_REPAIR,BUTTON_UPGRADE});
	}

	/**
	 * Dispatches toolbar buttons; setting rules, deleting rows and deleting the record check for
	 * an admin user first.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemkey = evt.getItemKey();
		Object orgObject = getModel().getValue(MAIN_CONTROL_VIEW);

		int rowNumber = getModel().getEntryRowCount(MAIN_LIST);
		switch (itemkey) {
			case BUTTION_NEW :// 设置规则只对管理员权限
				if (!PermissionServiceHelper
						.isAdminUser(Long.parseLong(RequestContext.get().getUserId()))) {
					this.getView().showTipNotification(ResManager.loadKDString("管理员才可以设置控制规则。",
							"BDCtrlStrategeFormPlugin_8", "bos-bd-formplugin", new Object[0]));
					return;
				}
				// Opens the managing-org F7; the picked orgs come back through closedCallBack and
				// handleOrgSelectRows.
				orgF7Select(orgObject, rowNumber);
				break;
			case BUTTION_DEL ://删除
				// 验证是否为管理员
				if (!PermissionServiceHelper
						.isAdminUser(Long.parseLong(RequestContext.get().getUserId()))) {
					this.getView().showTipNotification(ResManager.loadKDString("管理员才可以设置控制规则。",
							"BDCtrlStrategeFormPlugin_8", "bos-bd-formplugin", new Object[0]));
					return;
				}
				// Removed rows are dropped from the database on the next save, through the
				// loaded-org list that saveAllData compares against.
				deleteControlStratege(evt);
				setModifyTrue();
				break;
			case BUTTON_SAVE :// 保存
				saveAllData();
				break;
			case BUTTON_EXITE :// 关闭
				closePage();
				break;
			case BUTTON_DATA_CHECK :// 数据校验
				dataCheck();
				break;
			case BUTTON_DATA_REPAIR :// 数据修复
				dataRepair();
				break;
			case BUTTON_UPGRADE :// 模型升级
				// upgrade ends by reloading the entity through switchBaseDataById, which can set
				// the modified flag, so the flag is reset here.
				upgrade();
				setModifyfalse();
				break;
			case BUTTON_DELETE :// 删除当前记录
				if (!PermissionServiceHelper
						.isAdminUser(Long.parseLong(RequestContext.get().getUserId()))) {// 验证是否为管理员
					this.getView().showTipNotification(ResManager.loadKDString("管理员才可以设置管控策略。",
							"BDCtrlStrategeFormPlugin_17", "bos-bd-formplugin", new Object[0]));
					return;
				}
				// The delete happens in confirmCallBack under CONFIRM_DELETE once the user answers
				// Yes.
				showConfirmForm(CONFIRM_DELETE, ResManager.loadKDString("删除当前记录后，将无法恢复，确认要删除当前记录吗？",
						"BDCtrlStrategeFormPlugin_9", "bos-bd-formplugin", new Object[0]));
				break;
			case BUTTON_ADDNEW :// 新增基础数据
				// 先验证是否需要保存
				boolean isChanged = isModify();// true: 修改过且没有保存
				// With unsaved edits the add-new form opens from confirmAddNew after the save
				// question; otherwise it opens at once.
				if (isChanged) {// 说明修改过但是没有保存
					showConfirmForm(CONFIRM_ADDNEW, ResManager.loadKDString("存在未保存的基础数据管控策略，是否保存？",
							"BDCtrlStrategeFormPlugin_4", "bos-bd-formplugin", new Object[0]));
					return;
				}
				showAddBdViewForm();
				break;
			// Repairs leaf data of a tree-shaped base data; the entity counts as tree-shaped when
			// its type has a "fullname" property, and otherwise a tip is shown.
			case "btn_fixleaf"://修复叶子
				BaseDataRepairService baseDataRepairService = new BaseDataRepairService();
				Object baseId = getModel().getValue(MAIN_BASE_DATA);
				if(baseId==null) {
					getView().showTipNotification(ResManager.loadKDString("请先选择一个树形基础资料","BDCtrlStrategeFormPlugin_31", "bos-bd-formplugin",new Object[0]));
					return;
				}
				DynamicObject baseData = (DynamicObject) baseId;
				String entityType = baseData.getString(NUMBER);

				IDataEntityType dataEntityType = ORM.create().getDataEntityType(entityType);
				BasedataEntityType basedataEntityType = (BasedataEntityType) dataEntityType;
				DynamicProperty property = basedataEntityType.getProperty("fullname");
				if(null!=property) {
					baseDataRepairService.fixTreeBasedataLeaf(entityType);
					getView().showSuccessNotification(ResManager.loadKDString("操作成功","BDCtrlStrategeFormPlugin_33", "bos-bd-formplugin",new Object[0]));
				}else {
					getView().showTipNotification(ResManager.loadKDString("只能处理树形基础资料","BDCtrlStrategeFormPlugin_32", "bos-bd-formplugin",new Object[0]));
				}
				break;
			default :
				break;
		}
	}
	
	/**
	 * Runs the repair service for the selected entity number and reports success or failure; it
	 * does nothing when no base data is selected.
	 */
	private void dataRepair() {
		Object baseId = getModel().getValue(MAIN_BASE_DATA);
		if (baseId == null) {//未选择基础资料
			return;
		}
		DynamicObject baseData = (DynamicObject) baseId;
		String entityType = baseData.getString(NUMBER);
		BaseDataRepairService baseDataRepairService = new BaseDataRepairService();
		boolean dataRepairResult = baseDataRepairService.dataRepair(entityType);
		if(dataRepairResult) {
			getView().showSuccessNotification(ResManager.loadKDString("数据修复成功。","BDCtrlStrategeFormPlugin_30", "bos-bd-formplugin",new Object[0]));
		}else {
			getView().showErrorNotification(ResManager.loadKDString("数据修复失败。","BDCtrlStrategeFormPlugin_29", "bos-bd-formplugin",new Object[0]));
		}
	}

	/**
	 * Runs both checks; a duplicate use-range result is reported in preference to missing data,
	 * and success is shown only when both checks pass.
	 */
	private void dataCheck() {
		Object baseId = getModel().getValue(MAIN_BASE_DATA);
		if (baseId == null) {//未选择基础资料
			return;
		}
		DynamicObject baseData = (DynamicObject) baseId;
		String entityType = baseData.getString(NUMBER);
		
		BaseDataRepairService baseDataRepairService = new BaseDataRepairService();
		boolean hasDuplicateData = baseDataRepairService.checkHasDuplicateData(entityType);
		boolean isLackingOfData = baseDataRepairService.checkIsLackingOfData(entityType);

		// Example: duplicates and missing data at once show only the duplicate error.
		if(hasDuplicateData) {
			getView().showErrorNotification(ResManager.loadKDString("数据校验失败：存在重复的使用范围数据。","BDCtrlStrategeFormPlugin_27", "bos-bd-formplugin",new Object[0]));
		}else if(isLackingOfData) {
			getView().showErrorNotification(ResManager.loadKDString("数据校验失败：缺少使用范围数据。","BDCtrlStrategeFormPlugin_34", "bos-bd-formplugin",new Object[0]));
		}else {
			getView().showSuccessNotification(ResManager.loadKDString("数据校验成功：不存在重复的使用范围数据。","BDCtrlStrategeFormPlugin_28", "bos-bd-formplugin",new Object[0]));
		}
	}

	/**
	 * Upgrades the entity's model only when the duplicate and missing-data checks both pass, in
	 * that order, showing the first failure and stopping there.
	 */
	private void upgrade() {
		Object baseId = getModel().getValue(MAIN_BASE_DATA);
		if (baseId == null) {//未选择基础资料
			return;
		}
		DynamicObject baseData = (DynamicObject) baseId;
		String entityType = baseData.getString(NUMBER);
		
		BaseDataRepairService baseDataRepairService = new BaseDataRepairService();
		// The duplicate check runs first, so with both problems only the duplicate message
		// appears.
		boolean hasDuplicateData = baseDataRepairService.checkHasDuplicateData(entityType);
		if(hasDuplicateData) {
			getView().showErrorNotification(ResManager.loadKDString("模型升级失败。存在重复的使用范围数据，请先修复。","BDCtrlStrategeFormPlugin_26", "bos-bd-formplugin",new Object[0]));
			return;
		}
		
		boolean isLackingOfData = baseDataRepairService.checkIsLackingOfData(entityType);
		if(isLackingOfData) {
			getView().showErrorNotification( ResManager.loadKDString("模型升级失败。缺少使用范围数据，请先修复。","BDCtrlStrategeFormPlugin_34", "bos-bd-formplugin",new Object[0]));
			return;
		}
		
		// The bitmap upgrade service runs on the entity number after both checks pass.
		BaseDataBitMapUpgradeService baseDataBitMapUpgradeService = new BaseDataBitMapUpgradeService();
		//模型升级
		baseDataBitMapUpgradeService.handleBitMapUpgrade(entityType);
		
		// Reloads the header and grid so the new upgrade status and button states show.
		switchBaseDataById(entityType);//刷新
		
		//提示升级成功
		getView().showSuccessNotification(ResManager.loadKDString("模型升级成功。","BDCtrlStrategeFormPlugin_25", "bos-bd-formplugin",new Object[0]));
	}

	/**
	 * 显示基础数据视图新增表单
	 */
	private void showAddBdViewForm() {
		// Opens the default-strategy form for a new entry; the REFLESH callback then rebuilds the
		// tree and selects the new entity.
		CloseCallBack closeCallBack = new CloseCallBack(this, REFLESH);
		String formId = BD_BDDEFCTRLSTRTGY;
		showBaseForm(formId, null, closeCallBack, ShowType.Modal, null);
	}

	/**
	 * 打开列表或者表单的公共方法
	 * @param formId
	 * @param params
	 * @param closeCallBack
	 * @param showType
	 * @param pkId
	 */
	private void showBaseForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack,
			ShowType showType, String pkId) {
		// Opens a form through BaseShowParameter; a non-blank pkId opens that record in edit
		// status, and a blank or null one leaves the form in its default status.
		BaseShowParameter param = new BaseShowParameter();
		param.getOpenStyle().setShowType(showType);
		param.setFormId(formId);

		if (params != null) {
			param.setCustomParams(params);
		}
		if (pkId != null && pkId.trim().length() > 0) {
			param.setPkId(pkId);
			param.setStatus(OperationStatus.EDIT);
		}
		if (closeCallBack != null) {
			param.setCloseCallBack(closeCallBack);
		}

		this.getView().showForm(param);
	}

	/**
	 * Closes directly unless there are unsaved edits that the user has not yet agreed to drop.
	 */
	private void closePage() {
		boolean isChanged = isModify();
		if(isChanged && (!isConfirm())) {
			showConfirmForm(CONFIRM_UPDATE);
		}else {
			this.getView().close();
		}
	
	}

	/**
	 * A close with unsaved edits is cancelled and the exit prompt shown; after a Yes, IS_CONFIRM
	 * is set, so the close() issued from confirmCallBack passes through here.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		this.getModel();
		boolean isChanged = isModify();
		if(isChanged && (!isConfirm())) {
				showConfirmForm(CONFIRM_UPDATE);
				e.setCancel(true);
		}
	}

	/**
	 * 显示提示窗体
	 * @param actionId
	 */
	private void showConfirmForm(String actionId) {
		// Shows the prompt with the default message about leaving with changed data.
		showConfirmForm(actionId,
				ResManager.loadKDString("数据已经改变，是否继续退出？", "BDCtrlStrategeFormPlugin_10", "bos-bd-formplugin", new Object[0]));
	}
	/**
	 * 显示提示窗体
	 * @param actionId
	 * @param message
	 */
	private void showConfirmForm(String actionId, String message) {
		// Yes/No prompt whose answer reaches confirmCallBack with actionId as the callback id.
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(actionId, this);
		this.getView().showConfirm(message, MessageBoxOptions.YesNo, confirmCallBacks);
	}

	/**
	 * Routes prompt answers by callback id. Ids other than the four named ones are entity node ids
	 * from treeNodeClick or the search box.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		String callBackId = e.getCallBackId();
		if (CONFIRM_UPDATE.equals(callBackId)) {// 是否继续退出
			// Yes: remember the confirmation first so beforeClosed lets the close pass.
			if (e.getResult() == MessageBoxResult.Yes) {
				/** 设置是否确认过状态 */
				setConfirmTrue();
				this.getView().close();
			}
		} else if (callBackId.equals(CONFIRM_DELETE)) {// 确认是否删除基础数据试图
			if (e.getResult().equals(MessageBoxResult.Yes)) {
				deleteBdViewFromView();
			}
		} else if (CONFIRM_ADDNEW.equals(callBackId)) {// 确认是否保存并开启新增基础数据视图表单
			confirmAddNew(e);
		} else if (CONFIRM_MODVIEW.equals(callBackId)) {// 选择控制视图并且需要修改的弹窗
			confirmModifyView(e);
		} else {
			// Save question on switching entity: Yes saves first, and with either answer the form
			// switches to the chosen entity and resets the modified flag.
			if (e.getResult() == MessageBoxResult.Yes) {
				saveAllData();
			}
			switchBaseDataById(callBackId);
			setCtrlStrategy(callBackId);
			setModifyfalse();
		}
	}

	/**
	 * 确认是否保存并且开启新增基础数据视图表单
	 * @param e
	 */
	private void confirmAddNew(MessageBoxClosedEvent e) {
		// Yes saves before opening the add-new form; No opens it and leaves the unsaved edits
		// unsaved.
		if (e.getResult() == MessageBoxResult.Yes) {
			saveAllData();
		}
		showAddBdViewForm();
	}

	/**
	 * 选择控制视图并需要修改的弹窗
	 * @param e
	 */
	private void confirmModifyView(MessageBoxClosedEvent e) {
		// Yes clears the grid and its pending rules for the new view. No puts the old view id
		// back, setting "flag" first so restoring it does not prompt again.
		if (e.getResult() == MessageBoxResult.Yes) {
			cleanAllEntry();
		} else {
			// OLDVIEW was stored by checkControlViewChanged or switchBaseDataById.
			String oldValueStr = getPageCache().get(OLDVIEW);
			getPageCache().put("flag", "flag");
			getModel().setValue(MAIN_CONTROL_VIEW, oldValueStr);
		}
	}

	/**
	 * 删除当前选中的基础数据管控策略
	 */
	private void deleteBdViewFromView() {
		// Deletes the focused entity's default strategy with its view and per-org strategies,
		// refusing system entries and cloud nodes.
		TreeView systeTtree = (TreeView) this.getControl(TREENAME);
		Map<String, Object> fcousNode = systeTtree.getTreeState().getFocusNode();
		if (null == fcousNode || fcousNode.isEmpty()) {
			return;
		}
		Object nodeId = fcousNode.get("id");
		if (nodeId == null || StringUtils.isEmpty(nodeId.toString())) {
			return;
		}
		DynamicObjectCollection baseDataDels = QueryServiceHelper.query(ENTITY_BDDEFCTRLSTRTGY,
				"id,issystem", new QFilter[]{new QFilter(BASEDATAID, "=", nodeId)});
		// No default-strategy row has this node id as basedataid.
		if ((baseDataDels == null || baseDataDels.size() == 0)) {
			this.getView().showErrorNotification(ResManager.loadKDString("未查询到需要删除的数据。",
					"BDCtrlStrategeFormPlugin_11", "bos-bd-formplugin", new Object[0]));
			return;
		}
		if (baseDataDels.size() > 0) {
			// Only the first matching row's issystem flag is checked.
			boolean issystem = baseDataDels.get(0).getBoolean("issystem");
			if (issystem) {
				this.getView().showErrorNotification(ResManager.loadKDString("预置数据不能删除。",
						"BDCtrlStrategeFormPlugin_12", "bos-bd-formplugin", new Object[0]));
				return;
			}
		}

		// 点击的是应用系统
		boolean isCloud = isCloudTreeNode(nodeId.toString());
		// Cloud ids are kept in DATA_CLOUD; a cloud node has no strategy of its own to delete.
		if (isCloud) {// 点击的是应用系统
			this.getView().showErrorNotification(ResManager.loadKDString("请选择业务对象。",
					"BDCtrlStrategeFormPlugin_13", "bos-bd-formplugin", new Object[0]));
			return;
		} 
		
		deleteBdViewData(baseDataDels, nodeId, systeTtree);
	}

	/**
	 * Deletes in child-to-parent order inside a new transaction: the view's org strategies, then
	 * the view, then the default-strategy row. It then clears the control caches and resets the
	 * tree and form. On failure it marks rollback, logs and shows an error without rethrowing.
	 */
	private void deleteBdViewData(DynamicObjectCollection baseDataDels, Object nodeId, TreeView systeTtree) {
		// The inner try handles the failure so the error message is shown while the handle still
		// closes the transaction.
		try (TXHandle h = TX.requiresNew()) {
			try {
				Object baseDataDelId = baseDataDels.get(0).get("id");
				Object baseDataViewId = null;
				
				List<Object> bdctrlstrtgyIds = new ArrayList<Object>();
				DynamicObject[] baseDataViews = BusinessDataServiceHelper.load(
					ENTITY_BDBASEDATAVIEW, "id",
					new QFilter[]{new QFilter("basedata", "=", nodeId)});
				
				if(baseDataViews!=null && baseDataViews.length>0) {
					baseDataViewId = baseDataViews[0].getPkValue();
					DynamicObject[] bdctrlstrtgys = BusinessDataServiceHelper.load(
							ENTITY_BDCTRLSTRTGY, "id",
							new QFilter[]{new QFilter("basedataview", "=", baseDataViewId)});
					if(bdctrlstrtgys!=null && bdctrlstrtgys.length>0) {
						for(DynamicObject bdctrlstrtgy:bdctrlstrtgys){
							bdctrlstrtgyIds.add(bdctrlstrtgy.getPkValue());
						}
					}
				}
				// Strategies are found through the view, so with no view none are deleted.
				if(bdctrlstrtgyIds.size()>0) {
					MainEntityType bdctrlstrtgyType = EntityMetadataCache.getDataEntityType(ENTITY_BDCTRLSTRTGY);
					DeleteServiceHelper.delete(bdctrlstrtgyType, bdctrlstrtgyIds.toArray());
				}
				// The view is deleted after the strategies that reference it.
				if(baseDataViewId!=null && StringUtils.isNotEmpty(baseDataViewId.toString())) {
					MainEntityType baseDataViewType = EntityMetadataCache.getDataEntityType(ENTITY_BDBASEDATAVIEW);
					DeleteServiceHelper.delete(baseDataViewType, new Object[]{baseDataViewId});
				}
				// The default-strategy row goes last.
				if(baseDataDelId!=null && StringUtils.isNotEmpty(baseDataDelId.toString())) {
					MainEntityType baseDataDelType = EntityMetadataCache.getDataEntityType(ENTITY_BDDEFCTRLSTRTGY);
					DeleteServiceHelper.delete(baseDataDelType, new Object[]{baseDataDelId});
				}
				
				// 清除管控缓存
				BaseDataCtrlCacheMrg.getType4CtrlStrgy();
				// Clears the local control cache and the use-range cache entries prefixed with
				// this entity number, so later reads pick up the deletion.
				BaseDataCtrlCacheMrg.getLocalCtrlCache().clear();
				BaseDataCtrlCache.clearWithPrefixBaseDataUseRange(nodeId.toString());
				// The tree is rebuilt, because the deleted entity may have been the last one of
				// its app.
				systeTtree.deleteAllNodes();
				loadAllCloudTree();
				cleanAllValue();// 清空表头内容
				cleanAllEntry();// 清空明细内容
				setModifyfalse();
				this.getView().showSuccessNotification(
						ResManager.loadKDString("删除成功。",
								"BDCtrlStrategeFormPlugin_14", "bos-bd-formplugin", new Object[0]));
			}catch(Exception e) {
				// A failing markRollback is only logged, so the original error is still logged and
				// reported.
				try {
					h.markRollback();
				} catch (Exception ex) {
					logger.error(ex.getMessage());
				}
				logger.error(e);
				getView().showErrMessage(ResManager.loadKDString("删除数据错误。",
						"BDCtrlStrategeFormPlugin_15", "bos-bd-formplugin", new Object[0]), "");
			}
		}
	}

	/**
	 * 清空表单内容
	 */
	private void cleanAllValue() {
		// Empties the header fields; "flag" is set just before the control view is cleared so
		// checkControlViewChanged does not prompt.
		getModel().setValue(MAIN_BASE_DATA, null);// 基础数据
		getModel().setValue(MAIN_APP, null);// 应用系统
		// Set here because the confirmation check reads it when the control view changes on the
		// next line.
		getPageCache().put("flag", "flag");
		getModel().setValue(MAIN_CONTROL_VIEW, null);// 控制视图
		getModel().setValue(MAIN_TYPE, "");// 资料类型
		getModel().setValue(MAIN_DEFAULT_STRATEGE, "");// 默认管控策略
		getModel().setValue(MAIN_UPGRADE_STATUS, "");// 升级状态
	}

	/**
	 * 保存所有数据
	 */
	private void saveAllData() {
		// Saves the header and grid in one new transaction; any exception marks rollback, is
		// logged and rethrown.
		try (TXHandle h = TX.requiresNew()) {
			try {
				// 基础资料
				Object mainType = getModel().getValue(MAIN_TYPE);
				Object controlView = getModel().getValue(MAIN_CONTROL_VIEW);
				Object stratege = getModel().getValue(MAIN_DEFAULT_STRATEGE);
				Object appSystem = getModel().getValue(MAIN_APP);
				int rowNumber = getModel().getEntryRowCount(MAIN_LIST);

				// 保存基础数据验证
				if (!saveAllDataVerify(mainType, controlView, stratege, appSystem, rowNumber)) {
					// A failed check has already shown its tip; nothing is written.
					return;
				}

				// 验证通过之后存储数据
				Object baseId = getModel().getValue(MAIN_BASE_DATA);
				// Without a base data nothing is saved and no message is shown.
				if (baseId != null) {
					DynamicObject baseData = (DynamicObject) baseId;
					// 存储基础数据,基础数据管控策略
					saveBaseData(mainType, controlView, stratege, appSystem, baseData);
					DynamicObject baseView = saveBaseView(controlView, baseData);

					String creator = RequestContext.get().getUserId();
					Date curDate = TimeServiceHelper.now();
					List<String> orgList = new ArrayList<String>(16);// 本次保存的管理组织
					// 如果控制组织数为0，主动删掉缓存
					if (rowNumber <= 0) {
						// An empty grid still clears the caches for this entity, so the removal of
						// its last orgs takes effect.
						BaseDataCtrlCacheMrg.getLocalCtrlCache().clear();
						BaseDataCtrlCache.clearWithPrefixBaseDataUseRange(baseData.get(NUMBER).toString());
					}
					DynamicObjectCollection doc = getModel().getEntryEntity(MAIN_LIST);
					// Existing strategies are loaded only for the view and the orgs now in the
					// grid, and each row is matched to one by cu_id below.
					List<Long> orgIds=new ArrayList<Long>(doc.size());
					for(DynamicObject obj:doc){
						orgIds.add((Long) ((DynamicObject)obj.get(GRID_MANAGE_ORG)).getPkValue());
					}
					// Both filters must hold: strategies of this view and of an org in the grid.
					QFilter[] qFilters = new QFilter[] { new QFilter("basedataview", "=", baseView.getString("id")),new QFilter(PROP_CU, "in", orgIds) };
					Map<Object,DynamicObject> bdCtrlStrtgys= BusinessDataServiceHelper.loadFromCache(
							ENTITY_BDCTRLSTRTGY,
							qFilters);
					List<String> orgNumberList = new ArrayList<String>(16);// 注意ORG的number对应关系
					DynamicObject[] controlStrategeArr= new DynamicObject[rowNumber];
					for (int controlIndex = 0; controlIndex < rowNumber; controlIndex++) {
						// 保存所有
						DynamicObject orgDYObject = doc.get(controlIndex);
						// Property index 3 of the entry row is read as the managing org here and
						// in cleanAllEntry.
						Long orgId = (Long) ((DynamicObject) orgDYObject.get(3)).getPkValue();
						orgList.add(String.valueOf(orgId));
						String orgNumber = ((DynamicObject) orgDYObject.get(3)).get(NUMBER).toString();
						orgNumberList.add(orgNumber);

						// 获取baseviewid和orgId保存到bd_bdctrlstrtgy
						DynamicObject controlStratege=null;
						// If several loaded strategies carry the same org, the last one in the map
						// wins.
						Collection<DynamicObject> bdCtrlStrtgyObjs = bdCtrlStrtgys.values();
						for(DynamicObject bdCtrlStrtgyObj:bdCtrlStrtgyObjs){
							if(orgId.equals(bdCtrlStrtgyObj.get("cu_id"))){
								controlStratege=bdCtrlStrtgyObj;
							}
						}
						// An org without a saved strategy gets a new one tied to this view, with
						// creator and create time.
						if(controlStratege==null){
							controlStratege=BusinessDataServiceHelper.newDynamicObject(ENTITY_BDCTRLSTRTGY);
							controlStratege.set(PROP_BASEDATAVIEW, baseView.getString("id"));
							controlStratege.set(PROP_CU, orgId);
							controlStratege.set(PROP_CREATOR, creator);
							controlStratege.set(PROP_CREATETIME, curDate);
						}
						DynamicObjectCollection detailList=controlStratege.getDynamicObjectCollection(ENTITY_DETAIL);
						DynamicObject detailStratege=null;
						String ctrlStrategeObject = (String) getModel().getValue(GRID_CONTROL_STRATEGE,controlIndex);
						// The first detail row of an existing strategy is reused; a new one gets
						// the org as createorg, management strategy 2 and control type "S".
						if (detailList != null && detailList.size()>0) {
							detailStratege = detailList.get(0);
						} else {
							detailStratege = new DynamicObject(detailList!=null?detailList.getDynamicObjectType():null);
							detailStratege.set(PROP_CREATE_ORG, orgId);
							detailStratege.set(PROP_MANAGE_STRATEGE, 2);
							detailStratege.set(PROP_CTRLTYPE, "S");
							if(detailList!=null) {
								detailList.add(detailStratege);
							}else {
								logger.error("detailList == null");
								throw new KDException(BosErrorCode.systemError);
							}
						}
						// The grid's strategy value overwrites the detail's value whether the
						// detail is new or reused.
						detailStratege.set(PROP_CTRL_STRATEGE, ctrlStrategeObject);
						DynamicObjectCollection ruleList = detailStratege.getDynamicObjectCollection(
								ENTITY_RULE);
						// With existing rules, the pending text updates matching fields in place
						// and appends the others; without it the saved rules stay unchanged.
						if (ruleList != null && ruleList.size()>0) {
							String lastRule = getPageCache().get(orgNumber);
							if (StringUtils.isNotEmpty(lastRule)) {
								// Pending text holds entries split by ";", each made of three "-"
								// parts with the value after ":". Example: "f:name-s:true-u:false"
								// yields field number "name", share "1" and update "0".
								String[] fieldArray = lastRule.split(";");

								for (int i = 0; i < fieldArray.length; i++) {
									String field[] = fieldArray[i].split("-");
									String numberValue = field[0].split(":")[1];
									String number = field[0].split(":")[0];
									String allowShare = field[1].split(":")[1];
									String allowUpdate = field[2].split(":")[1];

									DynamicObject filedRule = null;
									boolean needAdd=true;
									// Matches by field number, so an entry that repeats a saved
									// field updates it rather than adding a duplicate.
									for (int ruleIndex = 0; ruleIndex < ruleList.size(); ruleIndex++) {
										DynamicObject rule = ruleList.get(ruleIndex);
										if (numberValue.equals(rule.get(PROP_FIELDNUMBER))) {
											filedRule = rule;
											needAdd=false;
											break;
										}
									}
									if (filedRule == null) {
										filedRule = new DynamicObject(ruleList.getDynamicObjectType());
									}
									// The sequence follows the position in the pending text,
									// starting at 1.
									filedRule.set(PROP_SEQ, i + 1);
									filedRule.set(PROP_FIELDNUMBER, numberValue);
									filedRule.set(PROP_ISALLOWSHARE, Boolean.parseBoolean(allowShare) ? "1" : "0");
									filedRule.set(PROP_ISALLOWUPDATE, Boolean.parseBoolean(allowUpdate) ? "1" : "0");
									if(needAdd){
										ruleList.add(filedRule);
									}
								}
							}
						}else{
							// No saved rules: every parsed entry is appended as a new rule.
							String lastRule = getPageCache().get(orgNumber);
							if (StringUtils.isNotEmpty(lastRule)) {
								String[] fieldArray = lastRule.split(";");
								for (int i = 0; i < fieldArray.length; i++) {
									String field[] = fieldArray[i].split("-");
									String numberValue = field[0].split(":")[1];
									String allowShare = field[1].split(":")[1];
									String allowUpdate = field[2].split(":")[1];
									DynamicObject filedRule = new DynamicObject(ruleList.getDynamicObjectType());
									filedRule.set(PROP_SEQ, i + 1);
									filedRule.set(PROP_FIELDNUMBER, numberValue);
									filedRule.set(PROP_ISALLOWSHARE, Boolean.parseBoolean(allowShare) ? "1" : "0");
									filedRule.set(PROP_ISALLOWUPDATE, Boolean.parseBoolean(allowUpdate) ? "1" : "0");
									ruleList.add(filedRule);
								}
							}
						}
						// Strategies are saved in one batch after the loop.
						controlStrategeArr[controlIndex]=controlStratege;
	
					}
					// 批量保存后清除缓存
					SaveServiceHelper.save(controlStrategeArr);
					// 清除基础数据管控缓存
					BaseDataCtrlCacheMrg.getLocalCtrlCache().clear();
					// Clears the caches again after writing so readers see the new strategies.
					BaseDataCtrlCache.clearWithPrefixBaseDataUseRange(baseData.get(NUMBER).toString());
					// 删除选中前加载过但是删除的
					List<String> allLoadedOrg = getAllLodedCacheOrg();
					// Orgs loaded from the database but missing from the grid have their
					// strategies for this view deleted. Example: loaded ",A,B" with grid rows B
					// and C deletes A's strategy; the empty element before the leading comma is
					// skipped.
					if (allLoadedOrg != null && allLoadedOrg.size() > 0) {
						List<Long> oldOrgs=new ArrayList<Long>(allLoadedOrg.size());
						for (int i = 0; i < allLoadedOrg.size(); i++) {
							String oldOrg = allLoadedOrg.get(i);
							if (StringUtils.isNotEmpty(oldOrg)) {
								// The ids are compared as trimmed strings with the org ids
								// collected from the grid in this save.
								boolean isNeedDelete = true;
								if (orgList != null) {
									for (int j = 0; j < orgList.size(); j++) {
										if (oldOrg.trim().equals(orgList.get(j))) {
											isNeedDelete = false;
											break;
										}
									}
								}
								if (isNeedDelete) {
									oldOrgs.add(Long.valueOf(oldOrg));
								}
							}
						}
						// The delete is limited to this view, so the same org's strategies for
						// other entities are kept.
						QFilter[] qf = new QFilter[] { new QFilter("basedataview", "=", baseView.getString("id")),new QFilter(PROP_CU, "in", oldOrgs)};
						DeleteServiceHelper.delete(ENTITY_BDCTRLSTRTGY, qf);

					}
					// 提示操作成功
					getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
							"BDCtrlStrategeFormPlugin_16", "bos-bd-formplugin", new Object[0]), 2000);
					// Pending rule text for the saved orgs is removed, so a later save does not
					// apply the same rules again.
					setModifyfalse();
					if (orgNumberList.size() > 0) {
						getPageCache().batchRemove(orgNumberList);
					}// 清空pagecache缓存中的前一次设置规则，保证数据别重复保存
				}
			}catch(Exception e) {
				try {
					h.markRollback();
				} catch (Exception ex) {
					logger.error(ex.getMessage());
				}
				logger.error(e);
				throw e;
			}
		}
	}

	/**
	 * Checks in order that the user is an admin, the data type, control view, default strategy and
	 * app system are present, and every grid row has a non-empty strategy; the first failure shows
	 * a tip and returns false.
	 */
	private boolean saveAllDataVerify(Object mainType, Object controlView, Object stratege, Object appSystem,
			int rowNumber) {
		if (!PermissionServiceHelper
				.isAdminUser(Long.parseLong(RequestContext.get().getUserId()))) {// 验证是否为管理员
			this.getView().showTipNotification(ResManager.loadKDString("管理员才可以设置管控策略。",
					"BDCtrlStrategeFormPlugin_17", "bos-bd-formplugin", new Object[0]));
			return false;
		}

		// The data type and default strategy are cast to String, so they must be string values.
		if (mainType == null || StringUtils.isEmpty((String) mainType)) {// 验证资料类型是否为空
			this.getView().showTipNotification(ResManager.loadKDString("资料类型不能为空。",
					"BDCtrlStrategeFormPlugin_18", "bos-bd-formplugin", new Object[0]));
			return false;
		}

		if (controlView == null) {// 验证控制视图是否为空
			this.getView().showTipNotification(ResManager.loadKDString("“控制视图”不能为空。",
					"BDCtrlStrategeFormPlugin_19", "bos-bd-formplugin", new Object[0]));
			return false;
		}

		if (stratege == null || StringUtils.isEmpty((String) stratege)) {// 验证默认控制策略
			this.getView().showTipNotification(ResManager.loadKDString("默认控制策略不能为空。",
					"BDCtrlStrategeFormPlugin_20", "bos-bd-formplugin", new Object[0]));
			return false;
		}

		if (appSystem == null) {// 验证应用系统
			this.getView().showTipNotification(ResManager.loadKDString("应用系统不能为空。",
					"BDCtrlStrategeFormPlugin_21", "bos-bd-formplugin", new Object[0]));
			return false;
		}

		// 检查是否有空控制策略
		DynamicObjectCollection doc = getModel().getEntryEntity(MAIN_LIST);
		// As in checkControlStrategeValue, a value made only of commas counts as empty.
		for (int controlIndex = 0; controlIndex < rowNumber; controlIndex++) {
			String ctrlStratege = (String) doc.get(controlIndex).get(GRID_CONTROL_STRATEGE);

			if (null == ctrlStratege || StringUtils.isEmpty(ctrlStratege)) {
				this.getView().showTipNotification(ResManager.loadKDString(getPleaseSelectCtrl(),
						"BDCtrlStrategeFormPlugin_6", "bos-bd-formplugin", new Object[0]));
				return false;
			} else {
				ctrlStratege = ctrlStratege.replace(",", "").trim();
				if (StringUtils.isEmpty(ctrlStratege)) {
					this.getView().showTipNotification(ResManager.loadKDString(getPleaseSelectCtrl(),
							"BDCtrlStrategeFormPlugin_6", "bos-bd-formplugin", new Object[0]));
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Updates the control view of the entity's basedataview row, or creates the row when there is
	 * none, and returns it; saveAllData takes the view id from it.
	 */
	private DynamicObject saveBaseView(Object controlView, DynamicObject baseData) {
		// 查询基础数据视图
		DynamicObject baseView = BusinessDataServiceHelper.loadSingle("bd_basedataview",
				"basedata,ctrlview", new QFilter[]{new QFilter("basedata", "=", baseData.get(NUMBER))});
		
		// The control view is the only field updated on an existing row.
		if (baseView != null) {// 如果基础数据视图存在
			baseView.set(CTRLVIEW, controlView);
		} else {
			// 新增一条
			baseView = BusinessDataServiceHelper.newDynamicObject("bd_basedataview");
			baseView.set("basedata", baseData.get(NUMBER));
			baseView.set(CTRLVIEW, controlView);
		}
		SaveServiceHelper.save(new DynamicObject[] { baseView });
		return baseView;
	}

	/**
	 * Upserts the entity's default-strategy row, then puts or removes its plugin in the control
	 * plugin cache under the entity number.
	 */
	private DynamicObject saveBaseData(Object mainType, Object controlView, Object stratege, Object appSystem,
			DynamicObject baseData) {
		// 插件
		Object plugin = getModel().getValue(PLUGIN);
		// 保存基础数据管控策略，先查询获取该实体
		DynamicObject defaultStratege = BusinessDataServiceHelper.loadSingle(
				BD_BDDEFCTRLSTRTGY,
				"basedataid,appsystem,datatype,defaultctrlstrategy,ctrlview,plugin",
				new QFilter[]{new QFilter(BASEDATAID, "=", baseData.get(NUMBER))});
		// Existing rows keep their app system; it is set only on creation, together with default
		// management strategy "1".
		if (defaultStratege != null) {
			defaultStratege.set(DATATYPE, mainType);
			defaultStratege.set(CTRLVIEW, controlView);
			defaultStratege.set(DEFAULTCTRLSTRATEGY, stratege);
		} else {
			defaultStratege = BusinessDataServiceHelper.newDynamicObject(BD_BDDEFCTRLSTRTGY);
			defaultStratege.set(BASEDATAID, baseData.get(NUMBER));
			defaultStratege.set("appsystem", appSystem);
			defaultStratege.set(DATATYPE, mainType);
			defaultStratege.set(CTRLVIEW, controlView);
			defaultStratege.set(DEFAULTCTRLSTRATEGY, stratege);
			defaultStratege.set("defaultmanagestrategy", "1");
			int i =1;
		}
		// The plugin is written in both cases, so clearing it in the form clears it on save.
		defaultStratege.set(PLUGIN, plugin);
		SaveServiceHelper.save(new DynamicObject[] { defaultStratege });
		// 放到缓存的Map里
		String type =BaseDataCtrlCacheMrg.getType4BaseDataCtrlPlugin();
		// A blank plugin removes the entity's cache entry, so a stale plugin is not used after
		// saving.
		if (StringUtils.isNotBlank(plugin)) {
			BaseDataCtrlCacheMrg.putCache(type, baseData.getString(NUMBER),
					plugin.toString());
		} else {
			BaseDataCtrlCacheMrg.clearCache(type, baseData.getString(NUMBER));
		}

		return defaultStratege;
	}

	/**
	 * Loads the strategy of one view and org from the cache.
	 */
	private DynamicObject getBdCtrlStrtgy(String bdViewId, Long orgId) {
		QFilter[] qf = new QFilter[] { new QFilter("basedataview", "=", bdViewId),
				new QFilter(PROP_CU, "=", orgId) };
		return BusinessDataServiceHelper.loadSingleFromCache(ENTITY_BDCTRLSTRTGY, qf);
	}

	/**
	 * 删除选中的管理组织行
	 * @param evt
	 */
	private void deleteControlStratege(ItemClickEvent evt) {
		// Removes the grid rows selected in the entry grid, or shows a message when none are
		// selected.
		EntryGrid entryGrid = this.getControl(MAIN_LIST);
		int[] indexs = entryGrid.getEntryState().getSelectedRows();
		if (indexs.length > 0) {
			getModel().deleteEntryRows(MAIN_LIST, indexs);
		} else {
			this.getView().showMessage(ResManager.loadKDString("请选中待删除行。",
					"BDCtrlStrategeFormPlugin_22", "bos-bd-formplugin", new Object[0]));
		}
	}

	/**
	 * 设置已确认退出
	 */
	private void setConfirmTrue() {
		// Read by isConfirm; set just before the confirmed close.
		String flag = YES;
		getPageCache().put(IS_CONFIRM, flag);
	}

	/**
	 * 是否已确认退出
	 * @return
	 */
	private boolean isConfirm() {
		// True only when IS_CONFIRM holds YES.
		boolean isConfirm = false;
		String flag = getPageCache().get(IS_CONFIRM);
		if (YES.equals(flag)) {
			isConfirm = true;
		}
		return isConfirm;
	}

	/**
	 * 设置页面是否有改变状态
	 */
	private void setModifyTrue() {
		// Marks unsaved edits; the save, close, add-new and switch prompts read this.
		String flag = YES;
		getPageCache().put(IS_MODIFY, flag);
	}

	/**
	 * 恢复页面未改变状态
	 */
	private void setModifyfalse() {
		// Called after a save, delete, upgrade or reload so the loaded state counts as clean.
		String flag = NO;
		getPageCache().put(IS_MODIFY, flag);
	}

	/**
	 * True only when IS_MODIFY holds YES; a missing key counts as unmodified.
	 */
	private boolean isModify() {
		boolean isModify = false;
		String flag = getPageCache().get(IS_MODIFY);
		if (YES.equals(flag)) {
			isModify = true;
		}
		return isModify;
	}

	/**
	 * 页面有任何改变标记（数据实体变化以及窗体被修改标记）都应该主动提醒是否保存
	 * @return
	 */
	private boolean isPageChange() {
		// Combines the model's own changed flag with IS_MODIFY.
		boolean isChange = false;
		if (getModel().getDataChanged() || isModify()) {
			isChange = true;
		}
		return isChange;
	}

	/**
	 * 选择管理组织F7选择
	 * @param orgObject
	 * @param rowNumber
	 */
	private void orgF7Select(Object orgObject, int rowNumber) {

		// Opens the org list F7 with the grid's current orgs preselected, limited to orgs of the
		// control view that the user administers. It requires a control view, a base data and a
		// default strategy first.
		if (orgObject == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择“控制视图”。",
					"BDCtrlStrategeFormPlugin_2", "bos-bd-formplugin", new Object[0]));
			return;
		}

		Object baseObject = getModel().getValue(MAIN_BASE_DATA);

		if (baseObject == null) {
			this.getView().showTipNotification(ResManager.loadKDString(getSelectBasedataFirst(),
					"BDCtrlStrategeFormPlugin_3", "bos-bd-formplugin", new Object[0]));
			return;
		}

		// Required because handleOrgSelectRows fills new rows with the default strategy.
		Object stratege = getModel().getValue(MAIN_DEFAULT_STRATEGE);
		if (stratege == null || StringUtils.isEmpty((String) stratege)) {
			this.getView().showTipNotification(ResManager.loadKDString("默认控制策略不能为空。",
					"BDCtrlStrategeFormPlugin_20", "bos-bd-formplugin", new Object[0]));
			return;
		}

		// Array length equals the row count; rows without an org leave a null slot.
		Long[] orgList = new Long[rowNumber];
		for (int i = 0; i < orgList.length; i++) {
			DynamicObject orgDYObject = (DynamicObject) getModel().getValue(GRID_MANAGE_ORG, i);
			if(orgDYObject==null||orgDYObject.getPkValue()==null) {
				continue;
			}
			String strOrgId = String.valueOf(orgDYObject.getPkValue());
			if (StringUtils.isNotEmpty(strOrgId)) {
				Long orgId = Long.valueOf(strOrgId);
				orgList[i] = orgId;
			}
		}
		// Multi-select org list; the current orgs are passed as its selected rows.
		ListShowParameter lsp = ShowFormHelper.createShowListForm(ENTITY_ORG, true);
		lsp.setSelectedRows(orgList);

		List<Long> viewOrgIds = new ArrayList<>();
		// Custom param read by the org list form.
		lsp.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);//F7列表只显示组织管理员管辖的业务组织
		
		Object ctrlview = getModel().getValue(MAIN_CONTROL_VIEW);
		if(null==ctrlview){
			return;
		}
		// Fills viewOrgIds with the view's org-structure orgs that the user administers.
		addAdminOrgIds(ctrlview, viewOrgIds);
		
		// The id filter is added to the list's existing filters, or set as the filter when there
		// are none.
		QFilter idsFilter = new QFilter("id", "in", viewOrgIds);
		ListFilterParameter listFilter = lsp.getListFilterParameter();
		List<QFilter> filters = listFilter.getQFilters();
		if (null != filters) {
			filters.add(idsFilter);
		} else {
			listFilter.setFilter(idsFilter);
		}
		// The control view's treetype and number go to the list as the org function and view
		// scheme number.
		lsp.setCustomParam("orgFuncId",((DynamicObject)orgObject).getString(TREETYPE));
		lsp.setCustomParam("orgViewSchemeNumber",((DynamicObject)orgObject).getString(NUMBER));
		// The callback id is the base data key so closedCallBack can route the result to
		// handleOrgSelect.
		lsp.setCloseCallBack(new CloseCallBack(this, String.valueOf(((DynamicObject)baseObject).getPkValue())));
		this.getView().showForm(lsp);

	}

	/**
	 * Adds to viewOrgIds the orgs of the control view's org structure that are also among the orgs
	 * the user administers for that view number.
	 */
	private void addAdminOrgIds(Object ctrlview, List<Long> viewOrgIds) {
		Object ctrlviewId = ((DynamicObject)ctrlview).getPkValue();
		Object ctrlviewNum = ((DynamicObject)ctrlview).get(NUMBER);
		QFilter f2 = new QFilter("view.id", "=", ctrlviewId); 
		QFilter f3 = new QFilter("isctrlunit", "=", Boolean.TRUE); 
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		// Admin-charged orgs for the view number; with none the method returns and the list stays
		// empty.
		HasPermOrgResult adminOrgRes = PermissionServiceHelper.getAdminChargeOrg(userId,String.valueOf(ctrlviewNum), true);
		List<Long> adminOrgs = adminOrgRes.getHasPermOrgs();
		if(null == adminOrgs || adminOrgs.size() <= 0){
			return;
		}
		QFilter orgfilter = new QFilter("org", "in", adminOrgs);
		DynamicObject[] viewOrgs;
		// The isctrlunit filter is added only when the view id is "16".
		if("16".equals(ctrlviewId.toString())){
			viewOrgs = BusinessDataServiceHelper.load(ENTITYID_ORG_STRUCTURE,"org", new QFilter[]{f2,f3,orgfilter});
		}else{
			viewOrgs = BusinessDataServiceHelper.load(ENTITYID_ORG_STRUCTURE,"org", new QFilter[]{f2,orgfilter});
		}
		
		if(null != viewOrgs && viewOrgs.length >0){
			for(DynamicObject viewOrg : viewOrgs){
				// Structure rows without an org are skipped.
				if(null != viewOrg.getDynamicObject("org")){
					viewOrgIds.add((Long)viewOrg.getDynamicObject("org").getPkValue());
				}
			}
		}
	}

	/**
	 * 控制视图F7按创建组织的组织职能过滤
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent args) {
		// Narrows the control view F7 to views whose treetype equals the org function of the
		// entity's createorg field, or "16" when that function is empty. Without a base data the
		// F7 is cancelled with a tip.
		DynamicObject basedata =  (DynamicObject)getModel().getValue(MAIN_BASE_DATA);
		if (null == basedata) {
			getView().showTipNotification(ResManager.loadKDString("请先选择基础资料。", "BDCtrlStrategeFormPlugin_23", "bos-bd-formplugin", new Object[0]));
			args.setCancel(true);
		} else {
			String entityName = basedata.getString(NUMBER);
			Map<String, IDataEntityProperty> map = EntityMetadataCache.getDataEntityType(entityName).getAllFields();
			// Entities without a createorg field get no extra filter.
			OrgProp pro = (OrgProp) map.get(PROP_CREATE_ORG);
			if(pro != null){
				String orgFunc = pro.getOrgFunc();
				ListShowParameter listShowParameter = (ListShowParameter) args.getFormShowParameter();
				listShowParameter.setCaption(ResManager.loadKDString("控制视图", "BDCtrlStrategeFormPlugin_24",
						"bos-bd-formplugin", new Object[0]));
				// An empty org function falls back to treetype "16".
				if(StringUtils.isEmpty(orgFunc)){
					listShowParameter.getListFilterParameter().getQFilters().add(new QFilter(TREETYPE, "=", "16"));
					return;
				}
				listShowParameter.getListFilterParameter().getQFilters().add(new QFilter(TREETYPE, "=", orgFunc));
			}
		}
	}

	/**
	 * Builds the cloud tree when the form's data is created.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		loadAllCloudTree();
	}

	/**
	 * 加载整棵树，根节点为"全部",显示所有的应用系统
	 */
	private void loadAllCloudTree() {
		// Builds the root with one child per cloud returned by getBizCloud and stores the cloud
		// ids in DATA_CLOUD, which isCloudTreeNode depends on.
		List<Map<String, String>> bizCloudNodeList = getBizCloud();
		TreeNode rootNode = createRootNode();
		if (bizCloudNodeList != null && bizCloudNodeList.size() > 0) {
			List<String> cloudDataList = new ArrayList<>(16);
			for (int i = 0; i < bizCloudNodeList.size(); i++) {
				Map<String, String> cloud = bizCloudNodeList.get(i);
				TreeNode treeNode = new TreeNode();
				String cid = cloud.get(PROP_ID);
				treeNode.setId(cid);
				treeNode.setText(cloud.get("name"));
				// An empty children list is given to each cloud node so it is added without
				// entities, which queryTreeNodeChildren then loads on expansion.
				treeNode.addChildren(new ArrayList<TreeNode>());
				treeNode.setParentid(ROOT_ID);
				rootNode.addChild(treeNode);
				cloudDataList.add(cid);
			}
			// Written only when clouds were found; with none, DATA_CLOUD keeps any earlier value.
			getPageCache().put(DATA_CLOUD, SerializationUtils.toJsonString(cloudDataList));
		}
		TreeView tv = (TreeView) this.getControl(TREENAME);
		tv.addNode(rootNode);
		// Expands the root so the cloud nodes show.
		tv.expand(ROOT_ID);
	}

	/**
	 * Returns visible clouds in the current locale that have a visible app with deploy status '2'
	 * among the apps used by default-strategy rows, minus blacklisted clouds.
	 */
	private List<Map<String, String>> getBizCloud() {
		// 从T_BD_DefaultCtrlStrategy中直接查询应用系统
		String dcssql = "select FAPPSYSTEMID from T_BD_DefaultCtrlStrategy ";
		// Collects the distinct app ids referenced by default-strategy rows.
		Set<String> appSet = DB.query(DBRoute.basedata, dcssql, null, new ResultSetHandler<Set<String>>() {
			@Override
			public Set<String> handle(ResultSet rs) throws SQLException {
				Set<String> appSet = new HashSet<>(32);
				while (rs.next()) {
					String app = rs.getString(1);
					appSet.add(app);
				}
				return appSet;
			}
		});
		StringBuffer paramsStr = new StringBuffer();
		// One placeholder per app id, matching the params array.
		SqlParameter[] params = new SqlParameter[appSet.size()];
		int i = 0;
		// 从所有的应用系统中，根据应用系统查询云、过滤云
		for (String app : appSet) {
			if (i > 0) {
				paramsStr.append(",");
			}
			paramsStr.append("?");
			params[i] = new SqlParameter(FAPPID, 12, app);
			i++;
		}
		// 查询云黑名单，过滤掉这种云
		Map<String, String> cloudBlackListMap = RunModeServiceHelper.getCloudBlacklist();
		String localeId = RequestContext.get().getLang().name();
		// 查询云的时候,根据应用系统,排除不正常的云
		String cloudSql = "select c.fid, cl.fname "
				+ " from t_meta_bizcloud c "
				+ " inner join t_meta_bizcloud_l cl on c.fid = cl.fid and cl.FLOCALEID = '" + localeId + "' "
				+ " where c.fvisible = '1' "
				+ " and exists ( "
				+ " select 1 from t_meta_bizapp a "
				+ " where a.fbizcloudid = c.fid "
				+ " and a.FDEPLOYSTATUS = '2' and a.fvisible = '1' "
				+ " AND a.fid in(" + paramsStr + ") "
				+ ") ";
		// Each result row becomes a map with "id" and "name", the keys loadAllCloudTree reads.
		return DB.query(DBRoute.meta, cloudSql, params,
				new ResultSetHandler<List<Map<String, String>>>() {
					@Override
					public List<Map<String, String>> handle(ResultSet rs) throws SQLException {
						List<Map<String, String>> result = new ArrayList<>(16);
						while (rs.next()) {
							Map<String, String> bizCloudMap = new HashMap<>();
							bizCloudMap.put(PROP_ID, rs.getString(1));
							bizCloudMap.put("name", rs.getString(2));
							// Checked against the blacklist map's keys, so a blacklisted cloud is
							// not added.
							if (!cloudBlackListMap.containsKey(rs.getString(1))) {
								result.add(bizCloudMap);
							}
						}
						return result;
					}
				});
	}

	/**
	 * Enables editing for entity nodes and disables it for clouds and the root. For a non-cloud
	 * node with a default-strategy row it takes the modify mutex on that row, then switches the
	 * form to the entity or first asks to save pending edits. Nodes without a row, such as the
	 * root, stop after the button change.
	 */
	public void treeNodeClick(TreeNodeEvent tne) {
		String nodeId = getNodeId(tne);
		if (StringUtils.isEmpty(nodeId)) {
			return;
		}

		boolean isCloud = isCloudTreeNode(nodeId);
		// The root id is not in DATA_CLOUD, so it is checked separately here.
		if (isCloud || ROOT_ID.equals(nodeId)) {// 如果点击的是云或根节点
			// 禁用按钮
			getView().setEnable(Boolean.FALSE, new String[] { BUTTON_SAVE, BUTTON_DELETE, MAIN_CONTROL_VIEW,
					MAIN_DEFAULT_STRATEGE, PLUGIN, BUTTON_DATA_CHECK, BUTTON_DATA_REPAIR, BUTTON_UPGRADE});
		} else {
			// 启用按钮
			getView().setEnable(Boolean.TRUE, new String[] { BUTTON_SAVE, BUTTON_DELETE, MAIN_CONTROL_VIEW,
					MAIN_DEFAULT_STRATEGE, PLUGIN, BUTTON_DATA_CHECK, BUTTON_DATA_REPAIR, BUTTON_UPGRADE});
		}
		// The root also passes this check, but finds no default-strategy row and returns.
		if (!isCloud) {// 如果是叶子节点
			StringBuilder errMsg = new StringBuilder();
			DynamicObject[] defctrlstrtgy = BusinessDataServiceHelper.load("bd_bddefctrlstrtgy","id",
					new QFilter[]{new QFilter("basedataid", "=", nodeId)});
			if(defctrlstrtgy==null || defctrlstrtgy.length==0) {
				return;
			}
			// The mutex on the default-strategy row keeps two users from editing the same entity's
			// strategy; the result is kept in isMutexLocked for switchBaseDataById.
			isMutexLocked = MutexHelper.require(this.getView(),
					"bd_bddefctrlstrtgy", defctrlstrtgy[0].getPkValue(), "modify", errMsg);
			// Without the lock the entity is shown read-only: the editing controls are disabled
			// and the field-rule column's "ln" property is turned off.
			if(!isMutexLocked) {
				getView().showTipNotification(errMsg.toString());
				this.getView().setEnable(Boolean.FALSE, new String[] {"advconap","advconap1", "bt_addnew", "bu_save","bt_delete","fieldsetpanelap",BUTTON_DATA_CHECK,BUTTON_DATA_REPAIR,BUTTON_UPGRADE});
				
				EntryGrid entry = (EntryGrid) this.getView().getControl(MAIN_LIST);
				entry.setColumnProperty(GRID_FIELD_RULE, "ln", Boolean.FALSE);
			}else {
				this.getView().setEnable(true, new String[] {"advconap","advconap1", "bt_addnew", "bu_save","bt_delete","fieldsetpanelap",BUTTON_DATA_CHECK,BUTTON_DATA_REPAIR,BUTTON_UPGRADE});
				
				EntryGrid entry = (EntryGrid) this.getView().getControl(MAIN_LIST);
				entry.setColumnProperty(GRID_FIELD_RULE, "ln", Boolean.TRUE);
			}
			
			// The lock is requested before the save question, so it is held even if the switch
			// waits for the answer.
			boolean isChanged = isModify(); // true: 修改过且没有保存
			if (isChanged) {// 说明修改过但是没有保存
				showConfirmForm(nodeId, ResManager.loadKDString("存在未保存的基础数据管控策略，是否保存？",
						"BDCtrlStrategeFormPlugin_4", "bos-bd-formplugin", new Object[0]));
				return;
			}
			// Loads the entity and its combo items, then clears the modified flag that loading
			// sets through addCacheORG.
			switchBaseDataById(nodeId);// 设置当前基础控制策略
			setCtrlStrategy(nodeId);// 设置管控策略
			setModifyfalse();
		}

	}

	/**
	 * 设置管控策略
	 * @param nodeId
	 */
	@SuppressWarnings("unchecked")
	private void setCtrlStrategy(String nodeId) {
		// Reads the entity's runtime metadata and, when it has a combo field keyed "ctrlstrategy",
		// copies that field's items into the default strategy and grid strategy combos; otherwise
		// the combos stay as they were.
		MetadataReader reader = new MetadataReader();
		String formId = reader.loadIdByNumber(nodeId, MetaCategory.Form);
		EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(formId,
				MetaCategory.Entity);
		List<EntityItem<?>> items = entityMetadata.getItems();
		ComboField comboField = null;
		// The last "ctrlstrategy" combo found wins.
		for (EntityItem item : items) {
			if ("ctrlstrategy".equals(item.getKey()) && item instanceof ComboField) {
				comboField = (ComboField) item;
				comboField.getItems();
			}
		}
		// Both combos get the same item list, so the grid values match the default strategy's
		// options.
		if (null != comboField) {
			ComboEdit defaultstratege = (ComboEdit) getControl(MAIN_DEFAULT_STRATEGE);
			ComboEdit controlstratege = (ComboEdit) getControl(GRID_CONTROL_STRATEGE);
			ComboItem comboItem = new ComboItem();
			List<ComboItem> comboItems = new ArrayList<>(comboField.getItems().size());
			for (kd.bos.metadata.entity.commonfield.ComboItem item : comboField.getItems()) {
				LocaleString localeString = item.getCaption();
				String imageKey = item.getImageKey();
				String value = item.getValue();
				boolean itemVisible = item.isItemVisible();

				comboItem = new ComboItem(imageKey, localeString, value, itemVisible);
				comboItems.add(comboItem);
			}
			defaultstratege.setComboItems(comboItems);
			controlstratege.setComboItems(comboItems);
		}
	}

	/**
	 * 切换当前基础数据并加载其管控策略
	 * @param nodeId
	 */
	private void switchBaseDataById(String nodeId) {
		// 因为是重新加载，需要删除缓存中的Org
		deleteAllCacheORG();
		// Clears both org id lists and the page-cache entries of the previous entity's orgs before
		// loading another.
		deleteAllLodedCacheORG();
		
		// Loads the entity's default-strategy row by basedataid.
		DynamicObjectCollection col = QueryServiceHelper.query(ENTITY_BDDEFCTRLSTRTGY,
				"basedataid,appsystem,datatype,defaultctrlstrategy,ctrlview,plugin,upgradestatus",
				new QFilter[]{new QFilter(BASEDATAID, "=", nodeId)});
		// With no row or more than one, the header comes from the entity design row, with its app
		// id as app system, and the view, type, strategy and grid are cleared.
		if (col == null || col.size() != 1) {
			CommonObject commonObject = getBaseDataById(nodeId);
			if (commonObject != null) {
				getModel().setValue(MAIN_BASE_DATA, commonObject.getId());
				getModel().setValue(MAIN_APP, commonObject.getName());
				// "flag" stops the view clearing from prompting.
				getPageCache().put("flag", "flag");
				getModel().setValue(MAIN_CONTROL_VIEW, null);
				getModel().setValue(MAIN_TYPE, "");
				getModel().setValue(MAIN_DEFAULT_STRATEGE, "");
				cleanAllEntry();// 清空明细内容
			}
			return;
		}
		// Exactly one row: it fills the header, with "flag" set before the control view and
		// OLDVIEW recording the view for a later revert.
		DynamicObject dObject = col.get(0);
		getModel().setValue(MAIN_BASE_DATA, dObject.get(BASEDATAID));
		getModel().setValue(MAIN_APP, dObject.get("appsystem"));
		getModel().setValue(MAIN_TYPE, dObject.get(DATATYPE));
		getPageCache().put("flag", "flag");
		getModel().setValue(MAIN_CONTROL_VIEW, dObject.get(CTRLVIEW));
		// The control view is read with toString, so this path expects it to be set.
		getPageCache().put(OLDVIEW, dObject.get(CTRLVIEW).toString());
		getModel().setValue(MAIN_DEFAULT_STRATEGE, dObject.get(DEFAULTCTRLSTRATEGY));
		getModel().setValue(MAIN_UPGRADE_STATUS, dObject.get(UPGRADE_STATUS));// 升级状态
		getModel().setValue(PLUGIN, dObject.get(PLUGIN));
		
		// Check, repair and upgrade are enabled only when the upgrade status is not "2" and the
		// mutex was obtained in treeNodeClick.
		if(!"2".equals(dObject.get(UPGRADE_STATUS)) && this.isMutexLocked) {//需要升级且已获得锁
			this.getView().setEnable(Boolean.TRUE, new String[] { BUTTON_DATA_CHECK,BUTTON_DATA_REPAIR,BUTTON_UPGRADE});
		}else {
			this.getView().setEnable(Boolean.FALSE, new String[] { BUTTON_DATA_CHECK,BUTTON_DATA_REPAIR,BUTTON_UPGRADE});
		}

		CommonObject baseviewObject = getBaseDateViewID(nodeId);

		// The grid is cleared before the saved rows are loaded, so rows of the previous entity do
		// not remain.
		cleanAllEntry();
		if (baseviewObject != null) {
			// 初始化控制策略明细
			loadControlStrategeRows(nodeId, baseviewObject);
		}
	}

	/**
	 * 初始化控制策略明细
	 * @param nodeId
	 * @param baseviewObject
	 */
	private void loadControlStrategeRows(String nodeId, CommonObject baseviewObject) {
		// 判断基础数据是否变动过字段规则
		String selectProperties = "id";
		// As in handleOrgSelectRows, entities without a bd_ctrlstgyfieldcfg row get the field-rule
		// column's "ln" property turned off.
		QFilter[] filters = new QFilter[] { new QFilter("basedata", "=", nodeId) };
		DynamicObject[] dots = BusinessDataServiceHelper.load(ENTITY_CTRLSTGYFIELDCFG,
				selectProperties, filters);
		if (null == dots || (dots != null && dots.length == 0)) {
			EntryGrid entry = (EntryGrid) this.getView().getControl(MAIN_LIST);
			entry.setColumnProperty(GRID_FIELD_RULE, "ln", Boolean.FALSE);
		}
		// One strategy per org detail; see getControlStrategeByViewId.
		List<CommonObject> strateList = getControlStrategeByViewId(baseviewObject.getId());
		if (strateList != null && strateList.size() > 0) {
			List<String> orgIdsToCache = new ArrayList<String>(strateList.size());// 添加到缓存
			// Rows are built from the grid's entry type and added directly to the entry
			// collection.
			EntryProp entryProp = (EntryProp) getModel().getDataEntityType().getProperties().get(MAIN_LIST);
			DynamicObjectCollection rows = getModel().getEntryEntity(MAIN_LIST);
			EntryType entryType = (EntryType) entryProp.getItemType();

			for (int i = 0; i < strateList.size(); i++) {
				CommonObject strategeObject = strateList.get(i);
				// Each row gets the rule caption, the detail entry id that enables the rule
				// dialog, the strategy value and the org id.
				DynamicObject row = new DynamicObject(entryType);
				row.set(GRID_FIELD_RULE, OPERATION_NAME);// 设置规则
				row.set(GRID_ENTRYID, strategeObject.getObject(FENTRY_ID));// 设置明细控制策略的id
				row.set(GRID_CONTROL_STRATEGE, strategeObject.getName());// 设置控制策略
				// The org is set through its id property, so no org object is loaded here.
				row.set("manageorg_id", strategeObject.getId());// 设置管理组织
				rows.add(row);
				orgIdsToCache.add(strategeObject.getId());
			}
			// updateEntryCache and updateView publish the directly added rows to the model cache
			// and the client.
			getModel().updateEntryCache(rows);
			getView().updateView(MAIN_LIST);
			// 记录已加载的组织
			addCacheORG(orgIdsToCache);
			// 用于之后删除
			addLoadedOrg(orgIdsToCache);
		}
	}

	/**
	 * 清空管理组织明细及其字段规则缓存
	 */
	private void cleanAllEntry() {
		// 先清理fielprule缓存
		DynamicObjectCollection doc = getModel().getEntryEntity(MAIN_LIST);
		// Removes each row's pending rule text, keyed by org number, before the entry data is
		// deleted.
		List<String> ruleList = new ArrayList<String>(doc.size());
		for (DynamicObject entryEntity : doc) {
			// 删除缓存之前先把指定pagecache内的信息删除
			ruleList.add(((DynamicObject) entryEntity.get(3)).get(NUMBER).toString());
		}
		if (ruleList.size() > 0) {
			getPageCache().batchRemove(ruleList);
		}
		// Deleting the rows after the cache cleanup keeps the org numbers readable for the loop
		// above.
		getModel().deleteEntryData(MAIN_LIST);
	}

	/**
	 * Lazy load: expanding a cloud adds its entity nodes; other nodes are ignored.
	 */
	public void queryTreeNodeChildren(TreeNodeEvent tne) {
		String nodeId = getNodeId(tne);
		if (StringUtils.isEmpty(nodeId)) {
			return;
		}
		// Entities are added only under cloud nodes; an entity node has no children to load.
		boolean isCloud = isCloudTreeNode(nodeId);
		TreeView tv = (TreeView) this.getControl(TREENAME);
		List<CommonObject> baseList = null;
		if (isCloud) {
			baseList = getBaseDataByCloud(nodeId);
			if (baseList != null && baseList.size() > 0) {
				for (CommonObject object : baseList) {
					TreeNode treeNode = new TreeNode();
					treeNode.setParentid(nodeId);
					treeNode.setText(object.getName());
					treeNode.setId(object.getId());
					tv.addNode(treeNode);
				}
				// Expanded only when at least one entity was added.
				tv.expand(nodeId);
			}
		}
	}

	/**
	 * 云->基础数据
	 * @param nodeId
	 * @return
	 */
	private List<CommonObject> getBaseDataByCloud(String nodeId) {
		// Resolves a cloud to its entities: apps deployed with status '2' in the cloud, then
		// entity numbers of default-strategy rows for those apps, then their names. Returns null
		// when a step finds nothing.
		List<CommonObject> baseList = null;
		// 查询出当前云中已部署的应用系统
		String appSql = "select app.fid from t_meta_bizapp app where app.FDEPLOYSTATUS = '2' and app.fbizcloudid = ?";
		SqlParameter[] params = new SqlParameter[1];
		params[0] = new SqlParameter(":fbizcloudid", 12, nodeId);
		Set<String> appSet = DB.query(DBRoute.meta, appSql, params, new ResultSetHandler<Set<String>>() {
			@Override
			public Set<String> handle(ResultSet rs) throws SQLException {
				Set<String> appSet = new HashSet<>(32);
				while (rs.next()) {
					appSet.add(rs.getString(1));
				}
				return appSet;
			}
		});
		// A cloud without deployed apps has no entities to list.
		if (appSet == null || appSet.size() == 0) {
			return baseList;
		}
		StringBuffer paramsStr = new StringBuffer();
		params = new SqlParameter[appSet.size()];
		int i = 0;
		for (String app : appSet) {
			if (i > 0) {
				paramsStr.append(",");
			}
			paramsStr.append("?");
			params[i] = new SqlParameter(FAPPID, 12, app);
			i++;
		}
		// 在基础数据管控策略中获取该应用系统下的基础数据
		String entityNumberSql = " select bct.FBASEDATAID from T_BD_DefaultCtrlStrategy bct "
				+ " where bct.FAPPSYSTEMID in (" + paramsStr + ") ";
		// A set keeps each entity number once even if several rows carry it.
		Set<String> entityNumberSet = DB.query(DBRoute.basedata, entityNumberSql, params,
				new ResultSetHandler<Set<String>>() {
					@Override
					public Set<String> handle(ResultSet rs) throws SQLException {
						Set<String> entityNumberSet = new HashSet<>(32);
						while (rs.next()) {
							entityNumberSet.add(rs.getString(1));
						}
						return entityNumberSet;
					}
				});
		// No default strategy uses these apps.
		if (entityNumberSet == null || entityNumberSet.size() == 0) {
			return baseList;
		}
		baseList = getBaseDataByEntityNumbers(entityNumberSet);
		return baseList;
	}

	/**
	 * 为树形控件中的节点准备数据，每个实体都封装成一个commonObject
	 * @param entityNumberSet
	 * @return
	 */
	private List<CommonObject> getBaseDataByEntityNumbers(Set<String> entityNumberSet) {
		// Looks up entity names in the current locale and returns id = number, name = name pairs;
		// entities with a blank number or no name in that locale are dropped.
		StringBuilder paramsStr = new StringBuilder();
		SqlParameter[] params = new SqlParameter[entityNumberSet.size()];
		int i = 0;
		for (String entity : entityNumberSet) {
			if (i > 0) {
				paramsStr.append(",");
			}
			paramsStr.append("?");
			params[i] = new SqlParameter(":FNumber", 12, entity);
			i++;
		}
		// The locale sits in the join condition, so entities without a name row in this locale
		// still join and are then dropped for a blank name.
		String localeId = RequestContext.get().getLang().name();
		String entitySql = "select ed.fnumber,edl.fname from t_meta_entitydesign ed "
				+ "left join t_meta_entitydesign_l edl on edl.fid = ed.fid and edl.FLOCALEID = '" + localeId + "'"
				+ "where ed.fnumber in (" + paramsStr + ") ";
		return DB.query(DBRoute.meta, entitySql, params, new ResultSetHandler<List<CommonObject>>() {
			@Override
			public List<CommonObject> handle(ResultSet rs) throws SQLException {
				List<CommonObject> result = new ArrayList<>(32);
				while (rs.next()) {
					CommonObject cObject = new CommonObject();
					cObject.setId(rs.getString("fnumber"));
					cObject.setName(rs.getString("fname"));
					// Both fields must be non-blank for the entity to appear in the tree.
					if(StringUtils.isNotBlank(rs.getString("fnumber")) && StringUtils.isNotBlank(rs.getString("fname"))) {
						result.add(cObject);
					}
				}
				return result;
			}
		});
	}

	/**
	 * Returns the event's node id as a String, or null when the event has none.
	 */
	private String getNodeId(TreeNodeEvent tne) {
		String nodeId = null;
		if (tne.getNodeId() != null) {
			nodeId = (String) tne.getNodeId();
		}
		return nodeId;
	}

	/**
	 * Reads the entity design row by number; the result's id is the number and its name holds the
	 * app id, which switchBaseDataById puts into the app field. Returns null when no row matches.
	 */
	private CommonObject getBaseDataById(String nodeId) {
		String sql = "select a.fnumber, a.fbizappid from t_meta_entitydesign a where a.fnumber=? ";
		String[] filters = { nodeId };
		CommonObject commonObject;
		commonObject = DB.query(DBRoute.meta, sql, filters, new ResultSetHandler<CommonObject>() {
			@Override
			public CommonObject handle(ResultSet rs) throws SQLException {
				CommonObject cObject = null;
				if (rs.next()) {
					cObject = new CommonObject();
					cObject.setId(rs.getString("fnumber"));
					// The name slot carries the app id, not a display name.
					cObject.setName(rs.getString("fbizappid"));
				}
				return cObject;
			}
		});
		return commonObject;
	}

	/**
	 * 查询基础数据视图
	 * @param dataNumber
	 * @return
	 */
	private CommonObject getBaseDateViewID(String dataNumber) {
		// Finds the basedataview row of an entity number: id is the view row id, name is the
		// control view id. Only the first row is used, and null means no view.
		String sql = "select a.fid,a.FCTRLVIEW from t_bd_basedataview a "
				+ " where a.FBASEDATAID=? ";
		String[] filters = { dataNumber };
		CommonObject commonObject;
		commonObject = DB.query(DBRoute.basedata, sql, filters, new ResultSetHandler<CommonObject>() {
			@Override
			public CommonObject handle(ResultSet rs) throws SQLException {
				CommonObject cObject = null;
				// The first row decides when several views exist.
				if (rs.next()) {
					cObject = new CommonObject();
					cObject.setId(rs.getString("fid"));
					cObject.setName(rs.getString("FCTRLVIEW"));
				}
				return cObject;
			}
		});
		return commonObject;
	}

	/**
	 * Lists the view's strategies joined to their details where the detail's create org equals the
	 * strategy's org: id is the org id, name the strategy value, FENTRY_ID the detail entry id.
	 */
	private List<CommonObject> getControlStrategeByViewId(String bdbaseviewId) {
		String sql = "select  a.fcuid ,l.FCtrlStrategy ,l.FENTRYID from  T_BD_CtrlStrategyDetail l ,t_bd_ctrlstrategy a "
				+ "where a.fid=l.fid and a.fcuid=l.FCREATEORGID and  a.FBASEDATAVIEWID=?";
		String[] filters = { bdbaseviewId };
		return DB.query(DBRoute.basedata, sql, filters,
				new ResultSetHandler<List<CommonObject>>() {
					@Override
					public List<CommonObject> handle(ResultSet rs) throws SQLException {
						List<CommonObject> strategeList = new ArrayList<>(16);
						while (rs.next()) {
							CommonObject cObject = new CommonObject();
							// Name slot holds the strategy value, which loadControlStrategeRows
							// puts into the grid's strategy column.
							cObject.setId(rs.getString("fcuid"));
							cObject.setName(rs.getString("FCtrlStrategy"));
							cObject.putObject(FENTRY_ID, rs.getString("FENTRYID"));
							strategeList.add(cObject);
						}
						return strategeList;
					}
				});
	}

	/**
	 * True when the id appears in the DATA_CLOUD list; false when that list was never written.
	 */
	private boolean isCloudTreeNode(String nodeId) {
		boolean isCloud = false;
		List cloudList = null;
		if (getPageCache().get(DATA_CLOUD) != null) {
			cloudList = SerializationUtils.fromJsonStringToList(getPageCache().get(DATA_CLOUD), String.class);
		}
		if (cloudList != null) {
			List<String> idList = cloudList;
			for (String cloudId : idList) {
				if (cloudId.equals(nodeId)) {
					isCloud = true;
					break;
				}
			}
		}
		return isCloud;
	}

	/**
	 * 将已加载的组织保存到缓存
	 * @param orgIds
	 */
	private void addLoadedOrg(List<String> orgIds) {
		// Merges the given org ids into CACHE_ALL_LODED_ORG as a set, written with a comma before
		// each id; an empty or null input changes nothing.
		if (CollectionUtils.isEmpty(orgIds)) {
			return;
		}
		String allOrg = getPageCache().get(CACHE_ALL_LODED_ORG);
		Set<String> orgSet = new HashSet<>(orgIds.size());
		if (StringUtils.isNotEmpty(allOrg)) {
			String[] orgArray = allOrg.split(",");
			for (String orgId : orgArray) {
				if (StringUtils.isNotEmpty(orgId)) {
					orgSet.add(orgId);
				}
			}
		}
		orgSet.addAll(orgIds);
		StringBuilder sb = new StringBuilder();
		// Example: cached ",1,2" plus [2,3] becomes ",1,2,3" in set order; the leading empty
		// element is skipped by readers.
		orgSet.stream().forEach(orgId -> sb.append(",").append(orgId));
		getPageCache().put(CACHE_ALL_LODED_ORG, sb.toString());
	}

	/**
	 * Called on switch so the deletion check in saveAllData compares only against orgs of the
	 * entity now shown.
	 */
	private void deleteAllLodedCacheORG() {
		getPageCache().remove(CACHE_ALL_LODED_ORG);
	}

	/**
	 * 从缓存中获取已加载数据
	 * @return List<String>
	 */
	private List<String> getAllLodedCacheOrg() {
		// Splits the cached list on commas, leading empty element included; returns null when
		// nothing is cached.
		List<String> returnList = null;
		String allOrg = getPageCache().get(CACHE_ALL_LODED_ORG);
		if (StringUtils.isNotEmpty(allOrg)) {
			// 返回不为空
			returnList = new ArrayList<>(32);
			// The leading comma produces an empty first element, which saveAllData skips.
			String[] orgArray = allOrg.split(",");
			for (int i = 0; i < orgArray.length; i++) {
				returnList.add(orgArray[i]);
			}
		}
		return returnList;
	}

	/**
	 * Merges org ids into CACHE_ALL_ORG, written with a comma after each id, and sets the modified
	 * flag when the merge adds a new id.
	 */
	private void addCacheORG(List<String> orgIds) {
		if (CollectionUtils.isEmpty(orgIds)) {
			return;
		}
		String allOrg = getPageCache().get(CACHE_ALL_ORG);
		Set<String> orgSet = new HashSet<>(orgIds.size());
		if (StringUtils.isNotEmpty(allOrg)) {
			String[] orgArray = allOrg.split(",");
			for (String orgId : orgArray) {
				if (StringUtils.isNotEmpty(orgId)) {
					orgSet.add(orgId);
				}
			}
		}
		// Compares the set size before and after the merge to see whether a new org was added.
		int sizeBefore = orgSet.size();
		orgSet.addAll(orgIds);
		StringBuilder sb = new StringBuilder();
		// Example: cached "1,2," plus [2,3] grows from 2 to 3 ids, so the page is marked modified
		// and "1,2,3," is stored in set order.
		orgSet.stream().forEach(orgId -> sb.append(orgId).append(","));
		int sizeAfter = orgSet.size();
		if (sizeBefore != sizeAfter) {
			setModifyTrue();
		}
		getPageCache().put(CACHE_ALL_ORG, sb.toString());
	}

	private void deleteAllCacheORG() {
		// 删除控制规则
		String allOrg = getPageCache().get(CACHE_ALL_ORG);
		// Removes the page-cache entry keyed by each listed org id, then the list itself.
		if (StringUtils.isNotEmpty(allOrg)) {
			String[] orgArray = allOrg.split(",");
			List<String> orgList = new ArrayList<String>(orgArray.length);
			for (int i = 0; i < orgArray.length; i++) {
				if (StringUtils.isNotEmpty(orgArray[i])) {
					orgList.add(orgArray[i]);
				}
			}
			if (orgList.size() > 0) {
				getPageCache().batchRemove(orgList);
			}
		}
		// The list key is removed even when it was empty or missing.
		getPageCache().remove(CACHE_ALL_ORG);
	}

	/**
	 * Root of the cloud tree, with id ROOT_ID and an empty parent id; cloud nodes hang under it.
	 */
	public TreeNode createRootNode() {
		return new TreeNode("", ROOT_ID, ROOT_NAME, true);
	}
}
