/*
 * Backs a card form for maintaining base data control strategies. A left list pairs a base data
 * entity with a control view, a tree shows the control-unit organizations of the selected view,
 * and a grid holds per-organization strategies whose sub-grid carries per-field share and update
 * switches. Clicking a list row builds the tree, clicking a tree node loads the stored strategy
 * for that view and organization, and clicking a strategy row loads its field rows from the
 * database or fills defaults from the entity's visible fields. Pending deletes and updates are
 * kept as comma-separated id lists in the page cache, and an "ismodify" flag there makes row and
 * node switches offer to save first. Saving writes the views before the strategy record, so new
 * list rows have ids when the strategy is matched to its view.
 */
package kd.bos.form.plugin.bdctrl;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Form plugin that handles toolbar items, label clicks, row clicks on both grids, tree node clicks
 * and child-node queries, confirm boxes, close callbacks and organization F7 selection. Besides
 * isLoadingData, the state shared between events lives in the page cache or in the sel_* fields of
 * the form model.
 */
public class BdCtrlStrtgyCardFormPlugin extends AbstractFormPlugin implements RowClickEventListener, TreeNodeClickListener, TreeNodeQueryListener, IConfirmCallBack,
		BeforeF7SelectListener {
	/**
	 * Property keys of the form model and its entities; id and name also serve as keys of the node
	 * maps built by getTreeData and getChildNodesInfo and read by initTree and initChildNode.
	 */
	public static final String PROP_ID = "id";//主键
	public static final String PROP_NUMBER = "number";//编码
	public static final String PROP_NAME = "name";//名称
	public static final String PROP_SEQ = "seq";//序号
	public static final String PROP_BASEDATA = "basedata";//基础数据
	public static final String PROP_BASEDATA_ID = "basedata_Id";//基础数据_【主键】
	public static final String PROP_CTRLVIEW = "ctrlview";//管控视图
	public static final String PROP_BDVIEW_ID = "bdview_id";//【基础数据视图】主键
	public static final String PROP_CREATEORG = "createorg";//创建组织
	/**
	 * Read with getLong to collect the organization ids of every strategy row when preselecting
	 * the org list or rebuilding the createorgs multi-select after a delete.
	 */
	public static final String PROP_CREATEORG_ID = "createorg_Id";//创建组织_【主键】
	public static final String PROP_CTRLSTRATEGY = "ctrlstrategy";//控制策略
	public static final String PROP_MANAGESTRATEGY = "managestrategy";//管理方式

	public static final String PROP_BASEDATAVIEW = "basedataview";//【基础数据视图】
	public static final String PROP_CU = "cu";//管控单元

	public static final String PROP_CREATOR = "creator";//创建人
	public static final String PROP_CREATETIME = "createtime";//创建时间
	public static final String PROP_MODIFYTIME = "modifytime";//修改时间
	public static final String PROP_MODIFIER = "modifier";//修改人



	public static final String PROP_FIELDNUMBER = "fieldnumber";//[表格页签]【基础数据字段管控策略明细】字段编码
	public static final String PROP_FIELDNAME = "fieldname";//表格页签]【基础数据字段管控策略明细】字段名称
	public static final String PROP_ISALLOWSHARE = "isallowshare";//[表格页签]【基础数据字段管控策略明细】允许共享
	public static final String PROP_ISALLOWUPDATE = "isallowupdate";//[表格页签]【基础数据字段管控策略明细】允许修改
	public static final String PROP_ORGSTRTGY_ID = "orgstrtgy_id";//【组织策略】 主键
	public static final String PROP_FIELDSTRTGY_ID = "fieldstrtgy_id";//[表格页签] 【基础数据字段管控策略明细】 主键
	/**
	 * Same text as PROP_ID; a strategy row is addressed as orgstrtgy_id in the grid and as id on
	 * the saved entity, and loadBdCtrlStrtgyData copies one into the other.
	 */
	public static final String PROP_ENTRYID = "id";//[表格页签]【组织策略】子实体主键

	public static final String PROP_DATATYPE = "datatype";//基础数据视图数据类型

	/**
	 * The sel_* model fields hold the current selection: the base data entity number chosen in the
	 * list, its control view id, and the clicked tree node with its parent. The first two joined
	 * as number_viewId locate the list row, and sel_treenodeid becomes the cu of the strategy
	 * record.
	 */
	public static final String PROP_SEL_BASEDATANAME = "sel_basedataname";//基础数据视图选中的基础数据name
	public static final String PROP_SEL_CTRLVIEWID = "sel_ctrlviewid";//基础数据视图选中的基础数据视图id
	/**
	 * These two keys double as page-cache keys: treeNodeClick stores the clicked node there before
	 * any save prompt so confirmCallBack can replay the click afterwards.
	 */
	public static final String PROP_SEL_TREENODE = "sel_treenodeid";//树选中的节点Id
	public static final String PROP_SEL_PARENTTREENODE = "sel_treenode_parentid";//树选中的节点的父节点Id

	public static final String ENTITY_BASEDATAVIEW = "bd_basedataview";//基础数据视图
	public static final String ENTITY_BDCTRLSTRTGY = "bd_bdctrlstrtgy";//基础数据控制策略主表
	public static final String ENTITY_ORG_STRUCTURE = "bos_org_structure";//业务组织架构
	public static final String ENTITY_ENTITYFORM = "bos_entitymeta";//基础数据表单（基础数据配置表单）

	public static final String ENTRY_BASEDATA = "entry_basedata";//列表：基础数据
	public static final String ENTRY_ORGSTRTGY = "entryentity";//主表页签：组织策略

	/**
	 * Child grid of each org strategy row; reading or writing it through the model always acts on
	 * the org strategy row made current with setEntryCurrentRowIndex.
	 */
	public static final String SUBENTRY_FIELDSTRTGY = "subentry_fieldstrtgy";//表格页签：字段管控策略（给“组织策略”页签添加的子表）


	public static final String CTRL_BAR_NEW = "bar_new";// 按钮： 新增视图
	public static final String CTRL_BAR_DELETE = "bar_delete";// 按钮： 删除视图
	public static final String CTRL_BAR_SAVE = "bar_save";// 按钮： 保存
	public static final String CTRL_BAR_REFRESH = "bar_refresh";//按钮： 刷新
	public static final String CTRL_BAR_CLOSE = "bar_close";//按钮： 关闭
	public static final String CTRL_TREEVIEW_CTRLVIEW = "treeview_ctrlview";//树形结构



	public static final String PANEL_BDCTRLSTRTGY = "splitpanelap3";//分割容器
	public static final String TOOLBAR_MAIN = "tbmain";
	public static final String TOOLBAR_BDVIEW = "advcontoolbar_bdview";//工具栏：基础数据
	public static final String TOOLBAR_ORGSTRTGY = "toolbar_orgstrtgy";//工具栏：组织策略
	public static final String TOOLBAR_BASEDATA = "toolbar_basedata";
	public static final String BTN_ORGSTRTGY_NEWROW = "orgstrtgy_newrow";//按钮： 组织策略（新增一行）
	public static final String BTN_ORGSTRTGY_DELROW = "orgstrtgy_delrow";//按钮： 组织策略（删除一行）
	public static final String BTN_BASEDATA_NEWROW = "basedata_newrow";
	public static final String BTN_BASEDATA_DELROW = "basedata_delrow";


	//pageCache
	public static final String PGCACHE_HAS_SHOW_BDCTRLSTRTGY = "hasShowBdCtrlStrtgy";
	/**
	 * Pending-change lists stored as comma-separated ids, for example "101,205". Deleted view ids
	 * and updated view ids are applied by saveBasedataView, and deleted strategy entry ids are
	 * dropped from the entity by prepareForUpdate; each list is set to null once applied, and any
	 * non-empty list makes checkUnSaved report unsaved data.
	 */
	public static final String PGCACHE_FOR_DEL_BDVIEW_ROWS = "forDelBdViewRows";//批量删除基础数据视图
	public static final String PGCACHE_FOR_UPDATE_BDVIEW_ROWS = "forUpdateBdViewRows";//批量修改基础数据视图
	public static final String PGCACHE_FOR_DEL_BDSTRTGY_ORGSTRTY_ROWS = "forDel_BdStrtgy_OrgStrtgy_Rows";//批量删除组织策略
	public static final String PGCACHE_TEMP_SELBDNAME = "tempSelBdName";//临时基础数据名称
	public static final String PGCACHE_TEMP_SELCTRLVIEWID = "tempSelCtrlViewId";//临时管控视图的ID
	//不加前缀 pageCache
	public static final String PAGECACHE_BDPROPLIST = "baseDataPropListCache";//缓存基础数据属性匹配Map

	// callback id
	public static final String CALLBACKID_BEFORECLOSED = "beforeClosed";//点击关闭时执行的回调事件
	/**
	 * Confirm ids of the save prompts raised when switching list rows or tree nodes;
	 * confirmCallBack saves on Yes and then replays the interrupted click.
	 */
	public static final String CALLBACKID_ISDOSAVE_ENTRY = "isSave_entry";//行切换，保存回调事件
	public static final String CALLBACKID_ISDOSAVE_TREE = "isSave_tree";//节点切换，保存回调事件

	//保存类型
	public static final String SAVETYPE_BEFORE_ADD_BDVIEW = "SaveType_Before_Add_Bdview";//新增【基础数据视图】之前
	/**
	 * doSave is called with SAVETYPE_SAVE everywhere in this class; the type also reaches
	 * checkDataIntegrity and checkBaseDataUniqueness, and the latter suppresses its duplicate
	 * message for SAVETYPE_BEFORE_ENTRYROWCLICK.
	 */
	public static final String SAVETYPE_BEFORE_CLOSE = "SaveType_Before_Close";//点击【关闭】之前保存
	public static final String SAVETYPE_BEFORE_TREENODECLICK = "SaveType_Before_TreeNodeClick";//生态树某一节点之前保存
	public static final String SAVETYPE_BEFORE_ENTRYROWCLICK = "SaveType_Before_EntryRowClick";//某基础数据选择视图之前保存
	public static final String SAVETYPE_SAVE = "SaveType_Save";//点击【保存】按钮策略

	/**
	 * Action id handled in closedCallBack: when the closed form returns "ok", the selected
	 * strategy rows are queued for deletion.
	 */
	public static final String CLSCLBKID_DELORGSTRTGYENTRY = "closeCallBackId_delOrgStrtgyEntry";//删除组织策略的回调ID
	public static final String CLSCLBKID_ADDBDVIEW = "closeCallBackId_addBdView";//新增基础数据视图

	/**
	 * Page-cache key holding the page id of a child view; loadBdCtrlStrtgyDataTemp looks that view
	 * up through it.
	 */
	public static final String PAGEID_BDCTRLSTRTGY = "bdCtrlStrtgyPageId";//bd_bdctrlstrtgy表单PageID

	public static final String OP_NEW = "new";//操作： 新增
	public static final String OP_SAVE = "save";//操作： 保存
	public static final String OP_CLOSE = "close";//操作： 关闭
	public static final String OP_NEWENTRY_BDVIEW = "newentry_bdview";//操作：【基础数据视图】新增页签
	public static final String OP_ORGSTRTGY_DELENTRY = "deleteentry_orgstrtgy";//操作：删除【组织策略】页签
	/**
	 * Compared with the operation type rather than the operation key, so beforeDoOperation and
	 * afterDoOperation react to any operation of type newentry on this form.
	 */
	public static final String OPTYPE_NEWENTRY = "newentry";

	public static final String LABEL_ADD_BDVIEW = "label_add_bdview";//label hyperlinkap
	public static final String LABEL_ADD_BDVIEW2 = "label_add_bdview2";//label flexpanelap

	public static final String FROM_NEWBDVIEW = "bd_bdctrlstrtgy_newbdview";//新增基础数据视图表单
	public static final String BD_BDCTRLSTRTGY_CREATEORG_VIEW = "bd_bdctrlstrtgy_createorg";//创建组织选择表单
	/**
	 * Close action id whose returned map carries the createorg and ctrlstrategy values for one new
	 * strategy row.
	 */
	public static final String BD_BDCTRLSTRTGY_CREATEORG_VIEWCLOSE = "bd_bdctrlstrtgy_createorg_close";//创建组织

	/**
	 * Page-cache key for the last clicked row of the base data list, stored as text;
	 * deleteBdViewFromView deletes that row, and the entry save prompt replays a click on it.
	 */
	public static final String CUR_ENTRYROW_INDEX = "cur_entryRow_index";

	/**
	 * Holds "true" after a save that selected the first of several strategy rows; while true, both
	 * delete paths act on row 0 instead of the grid selection. Row clicks and a completed row
	 * delete reset it to "false".
	 */
	public static final String PGCACHE_AFTERSAVE = "after_save_cache";

	public static final String MASTERID = "masterid";

	public static final String STATUS = "status";

	public static final String DISABLER = "disabler";

	public static final String DISABLEDATE = "disabledate";

	/**
	 * When true, propertyChanged ignores changes to the share, update and createorgs fields, so
	 * values written while loading stored data do not set the modified flag or append strategy
	 * rows. It is set before entryRowClick fills sub rows and before createorgs is written during
	 * loading.
	 */
	private boolean isLoadingData = false;

	/**
	 * Multi-select of creating organizations that mirrors the orgs in the strategy grid; a change
	 * to it outside loading appends a strategy row for each newly chosen org.
	 */
	public static final String CREATEORGS = "createorgs";  //多选创建组织

	public static final String BOS_FORM_BUSINESS = "bos-form-business";
	public static final String BDCTRLSTRTGYCARDFORMPLUGIN_6 = "BdCtrlStrtgyCardFormPlugin_6";
	public static final String DELETE_COMFIRM = "delete_comfirm";
	public static final String BOS_ORG = "bos_org";
	public static final String BDCTRLSTRTGYCARDFORMPLUGIN_10 = "BdCtrlStrtgyCardFormPlugin_10";
	/**
	 * Page-cache key of the modified flag written by setModifyFlag; "1" means unsaved edits and
	 * makes row and tree switches prompt, "0" means none.
	 */
	public static final String ISMODIFY = "ismodify";
	public static final String BDCTRLSTRTGYCARDFORMPLUGIN_13 = "BdCtrlStrtgyCardFormPlugin_13";
	public static final String PARENT = "parent";
	public static final String ISFREEZE = "isfreeze";
	public static final String ISCTRLUNIT = "isctrlunit";
	public static final String ORGID = "org.id";
	public static final String PARENTID = "parentid";
	public static final String ISLEAF = "isleaf";

	// 基础数据制定过滤字段
	private static final Map<String, List<String>> filterMap = new HashMap<>();
	/**
	 * Repeated keys in these arrays do no harm, since the lists are only searched with contains.
	 */
	private final static String[] materialField = {"measureunitid", "basedatapropfield", "numerator", "denominator", "desmuid",
			"converttype", "appscen", "modifier", "masterid", "creator", "status", "createtime", "modifytime", "org", PROP_CREATEORG,
			DISABLER, DISABLEDATE, PROP_CREATETIME,
			PROP_MODIFYTIME};
	private final static String[] customerField = {"bizpartnerid", "masterid", "bizpartner", "adminorg", STATUS, "enable", "creator",
			"modifier", "customer_status", "ctrlstrategy", "org", PROP_CREATETIME, PROP_MODIFYTIME, PROP_CREATEORG,
			DISABLER, DISABLEDATE, PROP_CREATETIME,
			PROP_MODIFYTIME, "createrfield", "createdatefield", "modifierfield", "modifydatefield"};
	private final static String[] supplierField = {"bizpartnerid", "masterid", "bizpartner", "adminorg", STATUS, "enable", "creator",
			"modifier", "supplier_status", "ctrlstrategy", "org", PROP_CREATETIME, PROP_MODIFYTIME, PROP_CREATEORG,
			DISABLER, DISABLEDATE};

	static {
		// Filled once when the class loads; the map is read by initialSubEntry and never changed
		// afterwards.
		filterMap.put("bd_material", Arrays.asList(materialField));
		filterMap.put("bd_customer", Arrays.asList(customerField));
		filterMap.put("bd_supplier", Arrays.asList(supplierField));
	}

	public BdCtrlStrtgyCardFormPlugin() {
	}

	/*
	 * 初始化事件（overwrite）
	 */
	public void initialize() {
		// Registers every listener this plugin relies on; the row, tree and F7 events below reach
		// their handlers only through these registrations.
		super.initialize();

		//初始化Listener
		addItemClickListeners(new String[] { TOOLBAR_MAIN, TOOLBAR_ORGSTRTGY, TOOLBAR_BASEDATA });
		addClickListeners(new String[] { LABEL_ADD_BDVIEW, LABEL_ADD_BDVIEW2 });

		// Both grids send row clicks to entryRowClick, which tells them apart by control key.
		EntryGrid ce = (EntryGrid) this.getControl(ENTRY_BASEDATA);
		ce.addRowClickListener(this);

		EntryGrid eg = (EntryGrid) this.getControl(ENTRY_ORGSTRTGY);
		eg.addRowClickListener(this);
		// 获取 多选-创建组织 控件

		MulBasedataEdit orgsEdit = (MulBasedataEdit) this.getControl(CREATEORGS);
		OrgEdit orgEdit = (OrgEdit) this.getControl(PROP_CREATEORG);
		// The multi-select and the per-row organization field both open the organization selector
		// through beforeF7Select.
		orgsEdit.addBeforeF7SelectListener(this);
		orgEdit.addBeforeF7SelectListener(this);

		//添加树形监听器
		TreeView treev = (TreeView) this.getControl(CTRL_TREEVIEW_CTRLVIEW);
		treev.addTreeNodeClickListener(this);
		// The query listener lets nodes that initTree and initChildNode add with an empty child
		// list load their children when expanded.
		treev.addTreeNodeQueryListener(this); //树形查询

	}

	/*
	 * 初始化控制策略（主子列表-控制策略，管理方式：用户手动录入，）
	 */
	private void initCtrlstrategy() {
		// Configures the ctrlstrategy column of the strategy grid through two client calls: one
		// sets its pid property to ctrltype, the other its st property to the six options built
		// below.
		IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
		clientViewProxy.invokeControlMethod(ENTRY_ORGSTRTGY, "setColEditorProp", new Object[] { "ctrlstrategy", "pid", "ctrltype" });
		List<Object> items = new ArrayList<>();
		// Each option is value, localized label, empty image key and a parent value; values 1 to 4
		// carry D and values 5 and 6 carry S.
		List<Object> item = builItem("1", ResManager.loadKDString("按管控单元逐级分配", "BdCtrlStrtgyCardFormPlugin_0", BOS_FORM_BUSINESS),
				"", "D");
		items.add(item);
		item = builItem("2", ResManager.loadKDString("按管控单元自由分配", "BdCtrlStrtgyCardFormPlugin_1", BOS_FORM_BUSINESS), "", "D");
		items.add(item);
		item = builItem("3", ResManager.loadKDString("按组织逐级分配", "BdCtrlStrtgyCardFormPlugin_2", BOS_FORM_BUSINESS), "", "D");
		items.add(item);
		item = builItem("4", ResManager.loadKDString("按组织自由分配", "BdCtrlStrtgyCardFormPlugin_3", BOS_FORM_BUSINESS), "", "D");
		items.add(item);
		item = builItem("5", ResManager.loadKDString("全局共享", "BdCtrlStrtgyCardFormPlugin_4", BOS_FORM_BUSINESS), "", "S");
		items.add(item);
		item = builItem("6", ResManager.loadKDString("管控范围内共享", "BdCtrlStrtgyCardFormPlugin_5", BOS_FORM_BUSINESS), "", "S");
		items.add(item);
		clientViewProxy.invokeControlMethod(ENTRY_ORGSTRTGY, "setColEditorProp", new Object[] { "ctrlstrategy", "st", items });
	}

	private List<Object> builItem(String value, String displayValue, String imageKey,
			String parentValues) {
		// Builds one option as a four-element list in the fixed order value, LocaleString label,
		// image key, parent value, the order in which the st list is sent to the client.
		List<Object> item = new ArrayList<>();
		item.add(value);
		item.add(new LocaleString(displayValue));
		item.add(imageKey);
		item.add(parentValues);
		return item;
	}

	public void beforeClick(ClickEvent evt) {
		evt.getSource();
	}

	/**
	 * 点击提示点击新增基础资料
	 */
	@Override
	public void click(EventObject evt) {
		// Both add labels open the same dialog as the base data new-row button.
		super.click(evt);
		Control c = (Control) evt.getSource();
		String key = c.getKey();
		if (key.equals(LABEL_ADD_BDVIEW) || key.equals(LABEL_ADD_BDVIEW2)) {
			this.showAddBdViewForm();
		}
	}

	/**
	 * 展示新增基础资料页面
	 */
	private void showAddBdViewForm() {
		// Opens the add-view dialog modally and passes the entity numbers already in the list as
		// the custom parameter entitys. Example: rows for bd_material and bd_customer give
		// "bd_material,bd_customer,", with a trailing comma left in.
		FormShowParameter param = new FormShowParameter();
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId(FROM_NEWBDVIEW);
		//获取基础数据列表中已存在的基础数据实体，以防重复定义，多选
		DynamicObjectCollection col = this.getModel().getEntryEntity(ENTRY_BASEDATA);
		StringBuilder entityList = new StringBuilder();
		for (DynamicObject basedata : col) {
			// Rows whose base data is not chosen yet add nothing to the list.
			if (basedata.get(PROP_BASEDATA) == null) {
				continue;
			}
			String entityNumber = ((DynamicObject) basedata.get(PROP_BASEDATA)).getString(PROP_NUMBER);
			entityList.append(entityNumber).append(",");
		}
		Map<String, Object> customParams = new HashMap<>();
		customParams.put("entitys", entityList.toString());
		param.setCustomParams(customParams);
		this.getView().showForm(param);
	}

	private void deleteBdStrtgyFromView() {
		// Does not remove grid rows; it collects the saved ids of the rows to be deleted and
		// appends them to the pending strategy-delete list, which prepareForUpdate applies at the
		// next save. Example: a list "101" and selected rows with ids 205 and 0 give "205," from
		// the helper, "205" after trimming and "101,205" after merging.
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		IDataModel model = this.getView().getService(IDataModel.class);
		int[] rowIndexs = proxy.getEntryState(ENTRY_ORGSTRTGY).getSelectedRows();

		String afterSave = this.getPageCache().get(PGCACHE_AFTERSAVE);
		// Right after a save that selected the first row, row 0 is taken as the target whatever
		// the grid selection says.
		if ("true".equals(afterSave)) {
			rowIndexs = new int[] { 0 };
		}
		if (rowIndexs != null && rowIndexs.length != 0 || "true".equals(afterSave)) {
			ArrayList<Integer> listCanDelete = new ArrayList<>(10);
			StringBuilder sbIds = new StringBuilder();
			deleteBdStrtgyFromView_1(rowIndexs, listCanDelete, sbIds, model);
			String arrIds = sbIds.toString();
			// Drops the trailing comma the helper leaves after the last id.
			if (arrIds.length() > 0) {
				arrIds = arrIds.substring(0, arrIds.length() - 1);
			}
			String forDeleteRows = this.getPageCache().get(PGCACHE_FOR_DEL_BDSTRTGY_ORGSTRTY_ROWS);
			// Existing queued ids are kept in front; when no new id was collected the old list is
			// stored back unchanged.
			if ((forDeleteRows != null) && !forDeleteRows.trim().equals("")) {
				arrIds = arrIds.length() > 0 ? forDeleteRows + "," + arrIds : forDeleteRows;
			}
			this.getPageCache().put(PGCACHE_FOR_DEL_BDSTRTGY_ORGSTRTY_ROWS, arrIds);
		} else {
			this.getView().showMessage(
					ResManager.loadKDString("请选中待删除行", "BdCtrlStrtgyCardFormPlugin_6", BOS_FORM_BUSINESS));
		}
	}

	private void deleteBdStrtgyFromView_1(int[] rowIndexs, ArrayList<Integer> listCanDelete,
			StringBuilder sbIds, IDataModel model) {
		for (int i = 0; i < rowIndexs.length; ++i) {
			DynamicObject ctrlStrgy = model.getEntryRowEntity(ENTRY_ORGSTRTGY, rowIndexs[i]);

			if (ctrlStrgy == null) {
				listCanDelete.add(Integer.valueOf(rowIndexs[i]));
			} else {
				Long entryId = (Long) ctrlStrgy.getLong(PROP_ORGSTRTGY_ID);
				if ((entryId == null) || (entryId == 0L)) {
					listCanDelete.add(Integer.valueOf(rowIndexs[i]));
				} else {
					listCanDelete.add(Integer.valueOf(rowIndexs[i]));
					sbIds.append(entryId).append(",");
				}
			}
		}
	}

	/**
	 * 回调
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Routes three close callbacks by action id: the delete dialog, the create-organization
		// dialog and the organization list opened by itemClickOrgstrtgyNewrow.
		String actionId = e.getActionId();
		// 删除组织策略的回调
		if (actionId.equals(CLSCLBKID_DELORGSTRTGYENTRY)) {
			// 回调关闭时
			if ("ok".equals(e.getReturnData())) {
				this.deleteBdStrtgyFromView();
			}
			// 创建组织选择表单关闭的回调
		} else if (actionId.equals(BD_BDCTRLSTRTGY_CREATEORG_VIEWCLOSE)) {
			// A dialog closed without a result leaves the grid unchanged.
			if (e.getReturnData() == null)
				return;
			Map<String, Object> map = (Map<String, Object>) e.getReturnData();
			// The new row is the last one, so its index is the row count minus one; with three
			// rows before the call the values go to index 3.
			this.getModel().createNewEntryRow(ENTRY_ORGSTRTGY);
			int entrySize = this.getModel().getEntryRowCount(ENTRY_ORGSTRTGY);
			this.getModel().setValue(PROP_CREATEORG, map.get(PROP_CREATEORG), entrySize - 1);
			this.getModel().setValue(PROP_CTRLSTRATEGY, map.get(PROP_CTRLSTRATEGY), entrySize - 1);
			// 选择创建组织的回调
		} else if (actionId.equals("selectCreateOrg")) {
			ListSelectedRowCollection col = (ListSelectedRowCollection) e.getReturnData();
			if (col == null) {
				return;
			}
			// One slot per selected list row, filled in selection order with the organization
			// primary keys.
			Object[] createOrgs = new Object[col.size()];
			int index = 0;
			for (ListSelectedRow row : col) {
				createOrgs[index] = row.getPrimaryKeyValue();
				index++;
			}
			// Writing the multi-select raises propertyChanged, which appends a strategy row for
			// each org not yet in the grid.
			this.getModel().setValue(CREATEORGS, createOrgs);
		}
	}

	/*
	 * 清除界面上的基础数据管控策略（Clear all fields in 基础数据管控）
	 */
	private void clearBdCtrlStrtgy() {
		// Empties the strategy grid and every sub-grid inside beginInit and endInit, which hold
		// back change events until the end, then pushes the emptied grids to the client.
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

		int entrySize = model.getEntryRowCount(ENTRY_ORGSTRTGY);
		model.beginInit();
		// Rows are removed from the last to the first so the indexes still to visit stay valid.
		for (int i = entrySize - 1; i >= 0; --i) {
			// Making row i current first is required, because deleting sub rows acts on the
			// current strategy row.
			model.setEntryCurrentRowIndex(BdCtrlStrtgyCardFormPlugin.ENTRY_ORGSTRTGY, i);
			DynamicObject entryRow = model.getEntryRowEntity(BdCtrlStrtgyCardFormPlugin.ENTRY_ORGSTRTGY, i);
			DynamicObjectCollection subDoc = entryRow.getDynamicObjectCollection(SUBENTRY_FIELDSTRTGY);

			int subEntrySize = subDoc.size();
			for (int j = subEntrySize - 1; j >= 0; --j) {
				model.deleteEntryRow(SUBENTRY_FIELDSTRTGY, j);
			}

			model.deleteEntryRow(BdCtrlStrtgyCardFormPlugin.ENTRY_ORGSTRTGY, i);
		}
		model.endInit();
		this.getView().updateView();
	}



	/*
	 * 各按钮的事件： 1>保存，删除所选的行；2>工具栏上（保存，刷新，关闭）（overwrite）
	 */
	public void itemClick(ItemClickEvent evt) {
		// Dispatches toolbar items of the main, strategy and base data toolbars by item key.
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if (itemKey.equals(CTRL_BAR_SAVE)) {//保存事件
			// A save runs only when every strategy row has an organization and a non-blank control
			// strategy.
			boolean validate = validateBeforeSave();
			if (validate) {
				doSave(SAVETYPE_SAVE);
			}
		} else if (itemKey.equals(CTRL_BAR_DELETE)) {//基础数据视图上的删除操作

			// The view delete button and the base data delete-row button share this confirm id, so
			// both end in deleteBdViewFromView.
			this.getView().showConfirm(ResManager.loadKDString("删除当前记录后，将无法恢复，确认要删除当前记录吗？",
					"BdCtrlStrtgyCardFormPlugin_7", BOS_FORM_BUSINESS),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE_COMFIRM, this));
		} else if (itemKey.equals(CTRL_BAR_REFRESH)) {//刷新
			// Reloads the list, clears the tree and strategy grid, then replays a click on the
			// first selected list row so the tree is rebuilt for it.
			this.loadBdView();
			this.clearAll();
			EntryGrid eg = (EntryGrid) this.getControl(ENTRY_BASEDATA);
			int[] selectedRows = eg.getEntryState().getSelectedRows();
			if ((selectedRows != null) && (selectedRows.length > 0)) {
				eg.entryRowClick(selectedRows[0]);
			}
		} else if (itemKey.equals(BTN_ORGSTRTGY_NEWROW)) {//组织策略（新增一行）
			itemClickOrgstrtgyNewrow();
		} else if (itemKey.equals(BTN_ORGSTRTGY_DELROW)) {//组织策略（删除一行）
			itemClickOrgstrtgyDeleterow();
		} else if (itemKey.equals(CTRL_BAR_CLOSE)) {//关闭事件
			// Asks to save first when checkUnSaved finds pending work; otherwise closes straight
			// away.
			boolean needSaveNotice = checkUnSaved();//未保存
			if (needSaveNotice) {
				this.getView().showConfirm(
						ResManager.loadKDString(" 存在未保存的基础数据管控策略，是否保存？", "BdCtrlStrtgyCardFormPlugin_10",
								BOS_FORM_BUSINESS),
						MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALLBACKID_BEFORECLOSED, this));
			} else {//已保存
				this.getView().invokeOperation(OP_CLOSE);
			}
		} else if (itemKey.equals(BTN_BASEDATA_NEWROW)) {
			this.showAddBdViewForm();
		} else if (itemKey.equals(BTN_BASEDATA_DELROW)) {
			this.getView().showConfirm(ResManager.loadKDString("删除当前记录后，将无法恢复，确认要删除当前记录吗？",
					"BdCtrlStrtgyCardFormPlugin_7", BOS_FORM_BUSINESS),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE_COMFIRM, this));
		}
	}

	/*
	 * 点击组织策略（删除一行）
	 */
	private void itemClickOrgstrtgyDeleterow() {
		// Marks the form modified before anything else, so a later row or node switch prompts even
		// when no row ends up removed.
		this.setModifyFlag("1");
		EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_ORGSTRTGY);
		int[] indexs = entryGrid.getEntryState().getSelectedRows();

		String isAfterSave = this.getPageCache().get(PGCACHE_AFTERSAVE);
		// Right after a save that selected the first row, row 0 is deleted whatever the grid
		// selection says.
		if ("true".equals(isAfterSave)) {
			indexs = new int[] { 0 };
		}
		if (indexs.length > 0) {
			// Must run before deleteEntryRows, because it reads the stored ids from the rows that
			// are about to go.
			this.deleteBdStrtgyFromView();
			this.getModel().deleteEntryRows(ENTRY_ORGSTRTGY, indexs);
			this.getView().updateView();
			this.getPageCache().put(PGCACHE_AFTERSAVE, "false");

			//获取当前数据行中所有创建组织
			DynamicObjectCollection col = this.getModel().getEntryEntity(ENTRY_ORGSTRTGY);
			// 对全局变量赋值
			Long[] createOrgIds = new Long[col.size()];
			int index = 0;
			for (DynamicObject obj : col) {
				createOrgIds[index] = obj.getLong(PROP_CREATEORG_ID);
				index++;
			}
			this.getModel().setValue(CREATEORGS, createOrgIds);
			// Clears the grid selection, since the selected indexes no longer point at the rows
			// they did.
			entryGrid.clearEntryState();
		} else {
			this.getView().showMessage(
					ResManager.loadKDString("请选中待删除行", "BdCtrlStrtgyCardFormPlugin_6", BOS_FORM_BUSINESS));
		}
	}

	/*
	 * 点击组织策略（新增一行）：展示新增一行时的选择页面
	 */
	private void itemClickOrgstrtgyNewrow() {
		// Requires a selected tree node, whose id is also the fallback preselection.
		String orgId = (String) this.getModel().getValue(PROP_SEL_TREENODE);

		if ((orgId == null) || (orgId.trim().equals(""))) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择管控单元!",
					"BdCtrlStrtgyCardFormPlugin_8", BOS_FORM_BUSINESS));
		} else {

			MulBasedataEdit orgsEdit = (MulBasedataEdit) this.getControl(CREATEORGS);

			// Opens the organization list in multi-select mode with the selector parameter used
			// for business organizations.
			ListShowParameter lsp = ShowFormHelper.createShowListForm(BOS_ORG, true, 2);

			//默认选中行数据
			DynamicObjectCollection col = this.getModel().getEntryEntity(ENTRY_ORGSTRTGY);
			Long[] createOrgIds = new Long[col.size()];
			int index = 0;
			for (DynamicObject obj : col) {
				createOrgIds[index] = obj.getLong(PROP_CREATEORG_ID);
				index++;
			}
			// With no strategy rows the array is empty rather than null, and the current tree node
			// is preselected instead.
			if (createOrgIds == null || createOrgIds.length == 0) {
				createOrgIds = new Long[] { Long.valueOf(orgId) };
			}
			lsp.setSelectedRows(createOrgIds);
			// 业务组织
			lsp.setCustomParam("isOrgBaseAdmin", true);
			lsp.setShowFilter(false);
			lsp.setCaption(ResManager.loadKDString("业务组织", "BdCtrlStrtgyCardFormPlugin_9", BOS_FORM_BUSINESS));

			// 关闭回调
			lsp.setCloseCallBack(new CloseCallBack(this, "selectCreateOrg"));

			// 过滤创建组织
			List<String> selectFields = new ArrayList<>();
			selectFields.add("name");
			selectFields.add("number");
			// Reuses the filters of the createorgs field, which treeNodeClick sets to the current
			// node and its subordinate organizations.
			lsp.setListFilterParameter(new ListFilterParameter(selectFields, orgsEdit.getQFilters(), ""));
			this.getView().showForm(lsp);
		}
	}

	/*
	 * 点击各按钮之前的事件()
	 */
	public void beforeItemClick(ItemClickEvent evt) {
		// Handles the new-row, new-view and close items before their click handlers run.
		String itemKey = evt.getItemKey();
		if (itemKey.equals(BTN_ORGSTRTGY_NEWROW)) {
			String selTreeNode = (String) this.getModel().getValue(BdCtrlStrtgyCardFormPlugin.PROP_SEL_TREENODE);
			// Without a selected tree node a message is shown and handling stops here.
			if (StringUtils.isEmpty(selTreeNode)) {
				this.getView()
						.showMessage(ResManager.loadKDString("请先选择管控视图中的一个组织",
								"BdCtrlStrtgyCardFormPlugin_11", BdCtrlStrtgyCardFormPlugin.BOS_FORM_BUSINESS));
				return;
			}
		} else if (itemKey.equals(CTRL_BAR_NEW)) {
			// Runs the new-entry operation on the view list and then clears the tree, strategy
			// grid and all selection fields.
			this.getView().invokeOperation(OP_NEWENTRY_BDVIEW);
			clearAll();
		} else if (itemKey.equals(CTRL_BAR_CLOSE)) {
			boolean needSaveNotice = checkUnSaved();//未保存
			if (needSaveNotice) {
				this.getView().showConfirm(
						ResManager.loadKDString("存在未保存的基础数据管控策略，是否保存？ ",
								"BdCtrlStrtgyCardFormPlugin_10", BdCtrlStrtgyCardFormPlugin.BOS_FORM_BUSINESS),
						MessageBoxOptions.YesNo,
						new ConfirmCallBackListener(CALLBACKID_BEFORECLOSED, this));
			} else {//已保存
				this.getView().invokeOperation(OP_CLOSE);
			}
		}
	}

	/*
	 * 检查管控策略是否已保存（UnSaved） 1>左视图是否有信息未填写完整;2>右视图是否有信息未填写完整
	 */
	private boolean checkUnSaved() {
		// Reports unsaved work when any of these holds: a list row without a saved view id, a
		// pending view update or delete, a strategy row or field row without a saved id, or a
		// pending strategy delete. The checks return at the first hit.
		IDataModel dm = this.getModel();

		//首先判断点击“+”添加数据行后未保存的数量
		int entryRowCount = dm.getEntryRowCount(ENTRY_BASEDATA); //基础数据列表总数量
		if (entryRowCount != 0) {
			for (int i = 0; i < entryRowCount; ++i) {
				String id = (String) dm.getValue("bdview_id", i);//当前遍历的行 基础数据视图ID
				// An empty id or the text "0" marks a list row added but not yet saved.
				if (StringUtils.isEmpty(id) || id.trim().equals("0")) {//主键id
					return true;
				}
			}
		}
		//然后更新数据行数量
		//如果UpdateCache中有缓存数据，说明有已更新的基础数据但未保存的数据
		String forUpdateBdViewRows = getPageCache().get(PGCACHE_FOR_UPDATE_BDVIEW_ROWS);
		if (StringUtils.isNotEmpty(forUpdateBdViewRows)) {
			return true;
		}
		//最后删除数据行数量
		String forDeleteBdViewRows = this.getPageCache().get(PGCACHE_FOR_DEL_BDVIEW_ROWS);
		if (StringUtils.isNotEmpty(forDeleteBdViewRows)) {
			return true;
		}

		int dmEntryRowCount = dm.getEntryRowCount(ENTRY_ORGSTRTGY);//“组织策略”页签行数
		if (dmEntryRowCount != 0) {
			for (int i = 0; i < dmEntryRowCount; ++i) {
				Object dmEntryId = dm.getValue("orgstrtgy_id", i);//组织页签[主键]

				// A null or zero entry id marks a strategy row added since the last save.
				if ((dmEntryId == null) || ((Long) dmEntryId == 0L)) {
					return true;
				}
				// Makes row i current so the sub-grid count and values below belong to that row.
				dm.setEntryCurrentRowIndex(ENTRY_ORGSTRTGY, i);

				int subEntrySize = dm.getEntryRowCount(SUBENTRY_FIELDSTRTGY);//基础数据字段管控策略明细字段数量
				for (int j = 0; j < subEntrySize; ++j) {
					Long dmSubEntryId = (Long) dm.getValue("fieldstrtgy_id", j);
					if ((dmSubEntryId == null) || (dmSubEntryId == 0L)) {
						return true;
					}
				}
			}

		}

		String forDeleteBdStrtgyRows = this.getPageCache().get(PGCACHE_FOR_DEL_BDSTRTGY_ORGSTRTY_ROWS);

		// 所有校验通过：数据已保存
		return StringUtils.isNotEmpty(forDeleteBdStrtgyRows);
	}

	/*
	 * 消息框回调： beforeClosed(关闭前) isSave_entry(保存基础数据行) isSave_tree(保存“组织”树形结构)
	 */
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		// Routes confirm boxes by callback id: the close prompt, the delete confirmation and the
		// two save prompts raised by row and node switches.
		super.confirmCallBack(mbce);
		String callBackId = mbce.getCallBackId();
		switch (callBackId) {
			case CALLBACKID_BEFORECLOSED: {
				confirmCallBackBeforeClosed(mbce);
				break;
			}
			//删除确认
			case DELETE_COMFIRM: {
				// The row is removed only when the result is Yes.
				if (mbce.getResult().equals(MessageBoxResult.Yes)) {
					deleteBdViewFromView();
				}
				break;
			}
			case CALLBACKID_ISDOSAVE_TREE: //树形结构切换回调
			case CALLBACKID_ISDOSAVE_ENTRY: //列表（基础数据）切换回调
			{
				if (mbce.getResult().equals(MessageBoxResult.Yes)) {
					//如果选择“Yes”：保存当前数据
					boolean validate = validateBeforeSave();
					if (validate) {
						this.doSave(SAVETYPE_SAVE);
					}
				}
				// Cleared on both Yes and No so the replayed click below runs fully instead of
				// prompting again.
				this.getPageCache().put("ismodify", "0");
				if (callBackId.equals(CALLBACKID_ISDOSAVE_ENTRY)) {
					EntryGrid entry = (EntryGrid) this.getControl(BdCtrlStrtgyCardFormPlugin.ENTRY_BASEDATA);
					// Replays the list row click that was interrupted, using the index
					// entryRowClick stored before prompting.
					int curRow = Integer.parseInt(this.getPageCache().get(BdCtrlStrtgyCardFormPlugin.CUR_ENTRYROW_INDEX));
					//触发点击行的相关操作
					entry.entryRowClick(curRow);
				} else {
					TreeView tv = (TreeView) this.getControl(CTRL_TREEVIEW_CTRLVIEW);
					// Replays the tree click with the node and parent ids that treeNodeClick
					// stored before prompting.
					tv.treeNodeClick(this.getPageCache().get(PROP_SEL_PARENTTREENODE),
							this.getPageCache().get(PROP_SEL_TREENODE));
				}
				break;
			}
		}
	}

	private void confirmCallBackBeforeClosed(MessageBoxClosedEvent mbce) {
		// On Yes, saves when validation passes and closes either way; on No, closes without
		// saving; any other result leaves the form open.
		if (mbce.getResult().equals(MessageBoxResult.Yes)) {
			boolean validate = validateBeforeSave();
			if (validate) {
				this.doSave(SAVETYPE_SAVE);
			}
			this.getView().invokeOperation(OP_CLOSE);
		} else if (mbce.getResult().equals(MessageBoxResult.No)) {
			this.getView().invokeOperation(OP_CLOSE);
		}
	}

	//初始化基础数据视图列表
	private void loadBdView() {
		// Rebuilds the base data list from every stored view record: removes all rows, creates one
		// row per record and fills each through loadBdView_1. A missing or empty query result
		// leaves the list empty.
		IDataModel model = this.getModel();

		//获取列表总数
		int entryCount = model.getEntryRowCount(ENTRY_BASEDATA);
		//删除整个列表（从第一行删除到最后一行）
		if (entryCount != 0) {
			// Indexes 0 to n-1, so the single call removes every row.
			int[] arrForDelRowIndice = new int[entryCount];
			for (int i = 0; i < arrForDelRowIndice.length; ++i) {
				arrForDelRowIndice[i] = i;
			}
			model.deleteEntryRows(ENTRY_BASEDATA, arrForDelRowIndice);
		}

		ORM orm = ORM.create();
		DynamicObjectCollection entryBdview = orm.query(ENTITY_BASEDATAVIEW, null);

		if (entryBdview == null)
			return;

		int bdViewEntrySize = entryBdview.size();

		if (bdViewEntrySize == 0)
			return;

		// Rows are created in one batch first, so the helper can address each by its index in the
		// query result.
		model.batchCreateNewEntryRow(ENTRY_BASEDATA, bdViewEntrySize);
		for (int i = 0; i < bdViewEntrySize; ++i) {
			loadBdView_1(i, entryBdview, model, orm);
		}
	}

	private void loadBdView_1(int i, DynamicObjectCollection entryBdview, IDataModel model, ORM orm) {
		// Fills list row i from view record i. Each row can cost three lookups: the entity's
		// application, the application's name and the default strategy's data type.
		DynamicObject row = entryBdview.get(i);
		// Written before the base data and control view, so the change handler for those fields
		// sees a saved id and records the row as updated; afterCreateNewData clears that list
		// after loading.
		model.setValue(PROP_BDVIEW_ID, row.get("id"), i);

		//填充基础数据到DataModel中
		DynamicObject baseData = (DynamicObject) row.get(PROP_BASEDATA);
		if (baseData != null) {
			model.setValue(PROP_BASEDATA, baseData.get("id"), i);
			// Resolves the application name shown in the appsys column through the entity's
			// bizappid; a missing entity or application leaves the column empty.
			DynamicObject bizObj = orm.queryOne("bos_entityobject", "id,bizappid", new QFilter[] { new QFilter("id", "=", baseData.getPkValue()) });
			if (bizObj != null) {
				String bizappid = bizObj.getString("bizappid");
				DynamicObject bizapp = orm.queryOne("bos_devportal_bizapp", "id,name", new QFilter[] { new QFilter("id", "=", bizappid) });
				if (bizapp != null) {
					model.setValue("appsys", bizapp.getString("name"), i);
				}
			}

		}

		//填充管控视图到DataModel中
		DynamicObject ctrlView = (DynamicObject) row.get(PROP_CTRLVIEW);
		if (ctrlView != null) {
			model.setValue(PROP_CTRLVIEW, ctrlView.get("id"), i);
		}

		// 数据类型取值
		if (baseData != null) {
			// Data type comes from the default strategy of the same base data; without one the
			// column stays empty.
			DynamicObject obj = BusinessDataServiceHelper.loadSingle("bd_bddefctrlstrtgy", PROP_DATATYPE,
					new QFilter[] { new QFilter("basedataid", "=", baseData.getPkValue()) });
			if (obj != null) {
				model.setValue(PROP_DATATYPE, obj.get(PROP_DATATYPE),i);
			}
		}
	}

	/*
	 * 保存逻辑（saveBasedataView和saveBdCtrlStrtgy）
	 */
	private boolean doSave(String saveType) {
		// Saves the views first; only if that succeeds is the flag cleared and the strategy saved,
		// because saveBdCtrlStrtgy needs the view ids that this step writes into new rows. On
		// failure nothing else is saved and false is returned.
		boolean saveBdViewStatus = this.saveBasedataView(saveType);
		if (saveBdViewStatus) {
			setModifyFlag("0");
			this.saveBdCtrlStrtgy();
			if (saveType.equals(SAVETYPE_SAVE)) {
				// The success notice, shown for 2000 milliseconds, appears only for SAVETYPE_SAVE.
				this.getView().showSuccessNotification(
						ResManager.loadKDString("保存成功", "BdCtrlStrtgyCardFormPlugin_12", BOS_FORM_BUSINESS),
						Integer.valueOf(2000));
			}
			focusEntryFirstRow();
			this.getView().updateView();
			return true;
		}
		return false;
	}

	/**
	 * 保存后默认焦点在第一行
	 */
	private void focusEntryFirstRow() {
		// With two or more strategy rows, selects and clicks row 0 so its fields are shown, and
		// sets the after-save flag that makes the delete paths target row 0. With one row or none
		// nothing happens.
		int entrySize = this.getModel().getEntryRowCount(BdCtrlStrtgyCardFormPlugin.ENTRY_ORGSTRTGY);

		if (entrySize > 1) {
			EntryGrid eg = (EntryGrid) this.getView().getControl(BdCtrlStrtgyCardFormPlugin.ENTRY_ORGSTRTGY);
			eg.selectRows(0);
			eg.entryRowClick(0);
			getPageCache().put(BdCtrlStrtgyCardFormPlugin.PGCACHE_AFTERSAVE, "true");
		}
	}

	/*
	 * 取消组织级，基础数据级选中行状态
	 */
	private void clearEntryStatus() {
		// Clears row selection in the strategy grid only.
		EntryGrid eg = (EntryGrid) this.getView().getControl(BdCtrlStrtgyCardFormPlugin.ENTRY_ORGSTRTGY);
		eg.clearEntryState();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Loads the view list for a new form, then clears the pending view-update list that
		// loading filled through the change handler.
		super.afterCreateNewData(e);
		loadBdView();
		getPageCache().put(PGCACHE_FOR_UPDATE_BDVIEW_ROWS, null);
	}

	/*
	 * 保存当前选中的基础数据视图及管控单元下的基础数据管控策略
	 */
	private void saveBdCtrlStrtgy() {
		// Saves the strategy of the current view and tree node. Example: base data bd_material and
		// view 15 give bd_material_15, and findBdViewId returns that row's view id; with either
		// selection empty, or no saved id on the row, nothing is saved.
		String selBdName = (String) this.getModel().getValue(BdCtrlStrtgyCardFormPlugin.PROP_SEL_BASEDATANAME);
		String selCtrlViewId = (String) this.getModel().getValue(BdCtrlStrtgyCardFormPlugin.PROP_SEL_CTRLVIEWID);
		String selBdIdViewId = null;

		if ((StringUtils.isNotEmpty(selBdName)) && (StringUtils.isNotEmpty(selCtrlViewId))) {
			selBdIdViewId = selBdName + '_' + selCtrlViewId;
		}

		if (StringUtils.isNotEmpty(selBdIdViewId)) {
			String bdViewId = findBdViewId(selBdIdViewId);
			if (StringUtils.isNotEmpty(bdViewId)) {
				saveBdCtrlStrtgy_1(bdViewId, selBdName);
			}
		}
	}

	private void saveBdCtrlStrtgy_1(String bdViewId, String selBdName) {
		// Loads the record for this view and control unit or starts a new one, fills its rows from
		// the grid, inserts or updates it, then refreshes the control strategy cache.
		String selTreeNode = (String) this.getModel().getValue(BdCtrlStrtgyCardFormPlugin.PROP_SEL_TREENODE);
		if (StringUtils.isNotEmpty(selTreeNode)) {
			// The tree node id is the control unit id.
			DynamicObject entity = ifExistBdCtrlStrtgy(bdViewId, Long.valueOf(selTreeNode));
			boolean needInsert = false;
			String creator = RequestContext.get().getUserId();
			Date curDate = TimeServiceHelper.getCurrentUserTime();
			if (entity == null) {
				// Creator and create time are set only on a new record; modifier and modify time
				// are set on every save.
				entity = BusinessDataServiceHelper.newDynamicObject(BdCtrlStrtgyCardFormPlugin.ENTITY_BDCTRLSTRTGY);
				entity.set(PROP_BASEDATAVIEW, bdViewId);
				entity.set(PROP_CU, selTreeNode);
				entity.set(PROP_CREATOR, creator);
				entity.set(PROP_CREATETIME, curDate);
				needInsert = true;
			}
			entity.set(PROP_MODIFIER, creator);
			entity.set(PROP_MODIFYTIME, curDate);
			// New records get every grid row as a new entry; existing ones merge grid rows by id
			// and drop the queued deletes.
			setBdCtrlStrtgyEntryValue(entity, needInsert);
			ORM orm = ORM.create();
			if (needInsert) {
				orm.insert(entity);
			} else {
				orm.update(entity);
			}

			DynamicObjectCollection entryentityCol = entity.getDynamicObjectCollection(ENTRY_ORGSTRTGY);
			// Pushes each entry's control strategy into the shared cache under the base data
			// number and organization key, for example bd_customer_100 for organization 100.
			for (DynamicObject entryentity : entryentityCol) {
				DynamicObject createorg = entryentity.getDynamicObject(PROP_CREATEORG);
				String ctrlstrategy = entryentity.getString(PROP_CTRLSTRATEGY);
				String key = selBdName + "_" + createorg.getPkValue();
				BaseDataCtrlCache.updateCrtlStrgyCache(key, ctrlstrategy);
			}
		}
	}

	/**
	 * 生态树中选择组织，保存数据前为实体准备数据
	 */
	private void prepareForInsert(DynamicObject entity) {
		// ======Prepare: UI control and utils======
		IDataModel dm = this.getModel();
		ORM orm = ORM.create();
		// ======Phase I: Entry====================
		DynamicObjectCollection dmEntry = dm.getEntryEntity(ENTRY_ORGSTRTGY);
		int dmEntryRowCount = dm.getEntryRowCount(ENTRY_ORGSTRTGY);
		DynamicObjectCollection entityEntry = entity.getDynamicObjectCollection(ENTRY_ORGSTRTGY);

		for (int i = 0; i < dmEntryRowCount; ++i) {
			DynamicObject dmEntryRow = dmEntry.get(i);
			addEntryToEntity(orm, entityEntry, dmEntryRow, dm, i);
		}
	}

	private void addEntryToEntity(ORM orm, DynamicObjectCollection entityEntry,
			DynamicObject dmEntryRow, IDataModel dm, int i) {
		DynamicObject entityEntryRow = new DynamicObject(entityEntry.getDynamicObjectType());
		IDataEntityType detEntry = orm.getDataEntityType("bd_bdctrlstrtgy.entryentity");
		Long entryId = orm.genLongId(detEntry);
		entityEntryRow.set("id", entryId);
		// Without this write-back the next save would add the row a second time.
		dm.setValue("orgstrtgy_id", entryId, i);
		// The entry sequence is the grid index, so entries keep the grid order.
		entityEntryRow.set("seq", Integer.valueOf(i));
		entityEntryRow.set(PROP_CREATEORG, dmEntryRow.get(PROP_CREATEORG));
		entityEntryRow.set(PROP_MANAGESTRATEGY, dmEntryRow.get(PROP_MANAGESTRATEGY));
		entityEntryRow.set(PROP_CTRLSTRATEGY, dmEntryRow.get(PROP_CTRLSTRATEGY));

		DynamicObjectCollection entitySubEntry = entityEntryRow
				.getDynamicObjectCollection(SUBENTRY_FIELDSTRTGY);
		DynamicObjectCollection dmSubEntry = dmEntryRow
				.getDynamicObjectCollection(SUBENTRY_FIELDSTRTGY);

		for (int j = 0; j < dmSubEntry.size(); ++j) {
			DynamicObject dmSubEntryRow = dmSubEntry.get(j);
			DynamicObject entitySubEntryRow = new DynamicObject(entitySubEntry.getDynamicObjectType());
			IDataEntityType detSubEntry = orm.getDataEntityType(
					"bd_bdctrlstrtgy.entryentity.subentry_fieldstrtgy");
			Long subEntryId = orm.genLongId(detSubEntry);
			entitySubEntryRow.set("id", subEntryId);
			// Makes row i current so the sub-row id lands in row i's sub-grid at index j.
			dm.setEntryCurrentRowIndex(ENTRY_ORGSTRTGY, i);
			dm.setValue(BdCtrlStrtgyCardFormPlugin.PROP_FIELDSTRTGY_ID, subEntryId, j);
			entitySubEntryRow.set(PROP_SEQ, Integer.valueOf(j));
			entitySubEntryRow.set(PROP_FIELDNUMBER, dmSubEntryRow.get(PROP_FIELDNUMBER));
			entitySubEntryRow.set(PROP_FIELDNAME, dmSubEntryRow.get(PROP_FIELDNAME));
			// The checkbox values are stored as "1" for true and "0" for false.
			entitySubEntryRow.set(PROP_ISALLOWSHARE, ((Boolean) dmSubEntryRow.get(PROP_ISALLOWSHARE)).booleanValue() ? "1" : "0");
			entitySubEntryRow.set(PROP_ISALLOWUPDATE, ((Boolean) dmSubEntryRow.get(PROP_ISALLOWUPDATE)).booleanValue() ? "1" : "0");
			entitySubEntry.add(entitySubEntryRow);
		}
		entityEntry.add(entityEntryRow);
	}

	/**
	 * Finds the entity row whose id equals this grid row's orgstrtgy_id. Its fields and the
	 * matching sub-rows are then overwritten. Sub-rows in the grid with a null or zero id are added
	 * with new ids.
	 */
	private void updateEntryToEntity(ORM orm, DynamicObjectCollection entityEntry,
			DynamicObject dmEntryRow, IDataModel dm, int i) {
		int entryCount = entityEntry.size();
		Long entityEntryID;
		Long dmEntityEntryId;
		for (int i1 = 0; i1 < entryCount; ++i1) {
			DynamicObject entityEntryRow = entityEntry.get(i1);
			entityEntryID = (Long) entityEntryRow.get("id");
			// The grid row's stored id, compared against each entity entry until one matches; with
			// no match, the grid row changes nothing in the entity.
			dmEntityEntryId = Long.valueOf(String.valueOf(dm.getValue("orgstrtgy_id", i)));

			//当前行即为数据库中某已存在行
			if (entityEntryID.equals(dmEntityEntryId)) {
				entityEntryRow.set(PROP_SEQ, Integer.valueOf(i));
				entityEntryRow.set(PROP_CREATEORG, dmEntryRow.get(PROP_CREATEORG));
				entityEntryRow.set(PROP_MANAGESTRATEGY, dmEntryRow.get(PROP_MANAGESTRATEGY));
				entityEntryRow.set(PROP_CTRLSTRATEGY, dmEntryRow.get(PROP_CTRLSTRATEGY));

				DynamicObjectCollection entitySubEntry = entityEntryRow
						.getDynamicObjectCollection(SUBENTRY_FIELDSTRTGY);
				int subEntryCount = entitySubEntry.size();
				DynamicObjectCollection dmSubEntry = dmEntryRow
						.getDynamicObjectCollection(SUBENTRY_FIELDSTRTGY);
				int j = 0;
				while (j < dmSubEntry.size()) {
					DynamicObject dmSubEntryRow = dmSubEntry.get(j);
					dm.setEntryCurrentRowIndex(ENTRY_ORGSTRTGY, i);
					Object dmSubId = dm.getValue(BdCtrlStrtgyCardFormPlugin.PROP_FIELDSTRTGY_ID, j);
					// A sub row with no saved id is appended to the entity with a new id, which is
					// also written back into the grid.
					if ((dmSubId == null) || (((Long) dmSubId).longValue() == 0L)) {
						DynamicObject newSubEntryRow = new DynamicObject(entitySubEntry.getDynamicObjectType());
						Long subEntryId = orm.genLongId(orm.getDataEntityType("bd_bdctrlstrtgy.entryentity.subentry_fieldstrtgy"));
						newSubEntryRow.set("id", subEntryId);
						dm.setValue(BdCtrlStrtgyCardFormPlugin.PROP_FIELDSTRTGY_ID, subEntryId, j);
						newSubEntryRow.set(PROP_SEQ, Integer.valueOf(j));
						newSubEntryRow.set(PROP_FIELDNUMBER, dmSubEntryRow.get(PROP_FIELDNUMBER));
						newSubEntryRow.set(PROP_FIELDNAME, dmSubEntryRow.get(PROP_FIELDNAME));
						newSubEntryRow.set(PROP_ISALLOWSHARE, ((Boolean) dmSubEntryRow.get(PROP_ISALLOWSHARE)).booleanValue() ? "1" : "0");
						newSubEntryRow.set(PROP_ISALLOWUPDATE, ((Boolean) dmSubEntryRow.get(PROP_ISALLOWUPDATE)).booleanValue() ? "1" : "0");
						entitySubEntry.add(newSubEntryRow);
						++j;
						continue;
					}

					// A saved sub row updates the entity sub row with the same id; entity sub rows
					// with no counterpart in the grid are left as they are.
					for (int i2 = 0; i2 < subEntryCount; ++i2) {
						DynamicObject entitySubEntryRow = entitySubEntry.get(i2);
						Long entitySubEntryID = entitySubEntryRow.getLong("id");
						dm.setEntryCurrentRowIndex(ENTRY_ORGSTRTGY, i);
						Long dmEntitySubEntryId = Long.valueOf(String.valueOf(dm.getValue(BdCtrlStrtgyCardFormPlugin.PROP_FIELDSTRTGY_ID, j)));

						if (entitySubEntryID.equals(dmEntitySubEntryId)) {
							entitySubEntryRow.set(PROP_FIELDNUMBER, dmSubEntryRow.get(PROP_FIELDNUMBER));
							entitySubEntryRow.set(PROP_FIELDNAME, dmSubEntryRow.get(PROP_FIELDNAME));
							entitySubEntryRow.set(PROP_ISALLOWSHARE,
									((Boolean) dmSubEntryRow.get(PROP_ISALLOWSHARE)).booleanValue() ? "1" : "0");
							entitySubEntryRow.set(PROP_ISALLOWUPDATE,
									((Boolean) dmSubEntryRow.get(PROP_ISALLOWUPDATE)).booleanValue() ? "1" : "0");
							break;
						}
					}
					++j;
				}
				// Stops after the matching entry, since entry ids are unique.
				break;
			} else
				continue;
		}
	}

	private void setBdCtrlStrtgyEntryValue(DynamicObject entity, boolean needInsert) {
		// Chooses the filling path: a new record receives every grid row, an existing one is
		// merged.
		if (needInsert) {
			prepareForInsert(entity);
		} else {
			prepareForUpdate(entity);
		}
	}

	/**
	 * 修改实体数据之前，进行数据准备
	 */
	private void prepareForUpdate(DynamicObject entity) {
		// ======Prepare: UI control and utils======
		IDataModel dm = this.getModel();
		ORM orm = ORM.create();
		DynamicObjectCollection dmEntry = dm.getEntryEntity(ENTRY_ORGSTRTGY);
		int dmEntryRowCount = dm.getEntryRowCount(ENTRY_ORGSTRTGY);
		DynamicObjectCollection entityEntry = entity.getDynamicObjectCollection(ENTRY_ORGSTRTGY);
		if (dmEntryRowCount != 0) {
			for (int i = 0; i < dmEntryRowCount; ++i) {
				DynamicObject dmEntryRow = dmEntry.get(i);
				Object entryId = dm.getValue("orgstrtgy_id", i);
				// A null or zero id marks a row added since the last save.
				if ((entryId == null) || (((Long) entryId).longValue() == 0L)) {
					addEntryToEntity(orm, entityEntry, dmEntryRow, dm, i);
				} else {
					updateEntryToEntity(orm, entityEntry, dmEntryRow, dm, i);
				}
			}
			String forDeleteRows = this.getPageCache().get(BdCtrlStrtgyCardFormPlugin.PGCACHE_FOR_DEL_BDSTRTGY_ORGSTRTY_ROWS);
			if (StringUtils.isNotEmpty(forDeleteRows)) {
				String[] arrDelEntryIds = forDeleteRows.split(",");
				// Queued entry ids are removed from the entity here; the database change happens
				// when the caller updates the record.
				boolean delBdCtrlStrtgyStatus = this.deleteBdCtrlStrtgy(entity, arrDelEntryIds);
				if (delBdCtrlStrtgyStatus) {
					this.getPageCache().put(BdCtrlStrtgyCardFormPlugin.PGCACHE_FOR_DEL_BDSTRTGY_ORGSTRTY_ROWS, null);
				}
			}
		} else {
			// No strategy rows in the grid means the saved record keeps no entries either.
			clearEntryEntity(entityEntry);
		}
	}

	private void clearEntryEntity(DynamicObjectCollection entityEntry) {
		// Removes every entry and its sub rows, walking from the end so the remaining indexes stay
		// valid.
		int entityEntrySize = entityEntry.size();
		DynamicObject entryRow;
		DynamicObjectCollection entitySubEntry;
		int subEntrySize;
		for (int i = entityEntrySize - 1; i >= 0; --i) {
			entryRow = entityEntry.get(i);
			entitySubEntry = entryRow.getDynamicObjectCollection(BdCtrlStrtgyCardFormPlugin.SUBENTRY_FIELDSTRTGY);
			subEntrySize = entitySubEntry.size();
			for (int j = subEntrySize - 1; j >= 0; --j) {
				entitySubEntry.remove(j);
			}
			entityEntry.remove(i);
		}
	}

	private boolean isInBdViewUpdateCache(String id) {
		// Checks whether an id is a whole item of the pending update list. Example: with "11,22",
		// the id "22" matches while "2" does not.
		String forUpdateRows = this.getPageCache().get(BdCtrlStrtgyCardFormPlugin.PGCACHE_FOR_UPDATE_BDVIEW_ROWS);
		if (StringUtils.isNotEmpty(forUpdateRows)) {
			String[] arrUpdateRows = forUpdateRows.split(",");

			for (int i = 0; i < arrUpdateRows.length; ++i) {
				if (id.equals(arrUpdateRows[i])) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 点击保存基础数据列表，保存数据
	 */
	private boolean saveBasedataView(String saveType) {
		// Writes the base data list to storage and returns false only when a check stops the save.
		// New rows are inserted and get their ids written back, rows in the update list are
		// reloaded and resaved, and queued view deletes remove the views together with their
		// strategies.
		HashMap<DynamicObject, Integer> insertMap = new HashMap<>();
		ArrayList<DynamicObject> insertList = new ArrayList<>();
		ArrayList<DynamicObject> updateList = new ArrayList<>();

		MainEntityType met = EntityMetadataCache.getDataEntityType("bd_basedataview");
		int entryRowCount = getModel().getEntryRowCount("entry_basedata");
		DynamicObjectCollection entry = this.getModel().getEntryEntity(ENTRY_BASEDATA);

		if (entryRowCount != 0) {
			//校验数据完整性
			if (!checkDataIntegrity(saveType)) {
				return false;
			}

			for (int i = 0; i < entryRowCount; ++i) {
				DynamicObject row = entry.get(i);
				String id = (String) row.get(PROP_BDVIEW_ID);

				DynamicObject dObj = null;
				DynamicObject baseData = (DynamicObject) row.get(PROP_BASEDATA);
				if (baseData != null) {
					// A new row whose base data already has a stored view is skipped, so it is not
					// inserted and its view id stays empty.
					if (StringUtils.isEmpty(id) || id.trim().equals("0")) {//新增行
						dObj = new DynamicObject(met);
						DynamicObject[] view = BusinessDataServiceHelper.load("bd_basedataview", "id",
								new QFilter[] { new QFilter(PROP_BASEDATA, "=", baseData.get("id")) });
						if ((view != null) && (view.length > 0)) {
							continue;
						}
						insertList.add(dObj);
						// Remembers the grid index so the generated id can be written back into
						// the right row after saving.
						insertMap.put(dObj, Integer.valueOf(i));
					} else if (isInBdViewUpdateCache(id)) {//更新列表数据完整性
						dObj = BusinessDataServiceHelper.loadSingle(id, met);//从DB中回显基础数据实体
						if (dObj != null) {
							updateList.add(dObj);
						}
					}
					if (dObj != null) {
						// Only objects created above get a new string id; objects loaded from
						// storage keep theirs.
						if (insertList.contains(dObj)) {
							ORM orm = ORM.create();
							String newId = orm.genStringId(met);//处理MainEntityType类型全局唯一ID
							dObj.set("id", newId);
						}

						dObj.set(PROP_BASEDATA, baseData.get("id"));
						dObj.set(PROP_CTRLVIEW, row.get(PROP_CTRLVIEW));
					}
				}
			}
			// Checked after the loop but before any write, so a duplicate leaves storage
			// unchanged.
			if (!checkBaseDataUniqueness(saveType)) {
				return false;
			}

		}

		if (insertList.size() != 0) {
			DynamicObject[] arrInsertDobj = new DynamicObject[insertList.size()];
			arrInsertDobj = insertList.toArray(arrInsertDobj);

			SaveServiceHelper.save(arrInsertDobj);

			// Writes each generated view id back into its grid row, which is how findBdViewId can
			// then locate the row.
			for (DynamicObject insertedDObj : arrInsertDobj) {
				Integer rowIndex = insertMap.get(insertedDObj);
				getModel().setValue(PROP_BDVIEW_ID, insertedDObj.get("id"), rowIndex.intValue());
			}

		}

		String forDeleteRows = this.getPageCache().get(BdCtrlStrtgyCardFormPlugin.PGCACHE_FOR_DEL_BDVIEW_ROWS);
		if (StringUtils.isNotEmpty(forDeleteRows)) {
			String[] arrDelRowIds = forDeleteRows.split(",");
			// Strategies that reference the deleted views are removed first, then the views, and
			// the queue is cleared.
			boolean delBdCtrlStrtgyStatus = deleteBdCtrlStrtgyByBdViewId(arrDelRowIds);
			if (delBdCtrlStrtgyStatus) {
				MainEntityType bdViewType = EntityMetadataCache.getDataEntityType(ENTITY_BASEDATAVIEW);
				DeleteServiceHelper.delete(bdViewType, arrDelRowIds);
				this.getPageCache().put(BdCtrlStrtgyCardFormPlugin.PGCACHE_FOR_DEL_BDVIEW_ROWS, null);
			}
		}
		if (updateList.size() != 0) {
			DynamicObject[] arrUpdateDobj = new DynamicObject[updateList.size()];
			arrUpdateDobj = updateList.toArray(arrUpdateDobj);

			SaveServiceHelper.save(arrUpdateDobj);

			this.getPageCache().put(BdCtrlStrtgyCardFormPlugin.PGCACHE_FOR_UPDATE_BDVIEW_ROWS, null);
		}
		// Also true when the list is empty and nothing was written.
		return true;
	}

	/**
	 * 按基础数据视图ID删除基础数据管控策略
	 */
	private boolean deleteBdCtrlStrtgyByBdViewId(String[] arrId) {
		// Deletes every strategy record that references one of the given view ids, looking up
		// their ids first; it returns true without checking the outcome.
		MainEntityType bdCtrlStrtgyType = EntityMetadataCache.getDataEntityType("bd_bdctrlstrtgy");
		DynamicObjectCollection doc = QueryServiceHelper.query(this.getClass().getName(), "bd_bdctrlstrtgy","id", new QFilter[] { new QFilter("basedataview", "in", arrId) }, null);
		Long[] arrBdCtrlStrtgyId = new Long[doc.size()];
		for (int i = 0; i < doc.size(); ++i) {
			arrBdCtrlStrtgyId[i] = doc.get(i).getLong("id");
		}
		DeleteServiceHelper.delete(bdCtrlStrtgyType, arrBdCtrlStrtgyId);
		return true;
	}

	private boolean deleteBdCtrlStrtgy(DynamicObject entity, String[] arrId) {
		// Removes from the in-memory record each entry whose id is in the list, walking from the
		// end. Example: with the list 101 and 205, both entries go and the rest stay.
		DynamicObjectCollection doc = entity.getDynamicObjectCollection(ENTRY_ORGSTRTGY);
		int entrySize = doc.size();
		for (int i = entrySize - 1; i >= 0; --i) {
			DynamicObject entry = doc.get(i);
			Long entryId = (Long) entry.get(PROP_ID);
			for (int j = 0; j < arrId.length; ++j) {
				Long id = Long.valueOf(arrId[j]);
				if (entryId.equals(id)) {
					doc.remove(i);
					break;
				}
			}
		}
		return true;
	}

	/**
	 * 验证基础数据是否有重复
	 */
	private boolean checkBaseDataUniqueness(String saveType) {
		// Returns false at the first base data that appears twice in the list, naming the later
		// row's sequence. Example: bd_material, bd_customer, bd_material gives a message for row
		// 3. Scanning stops at the first row without base data.
		DynamicObjectCollection entry = this.getModel().getEntryEntity(ENTRY_BASEDATA);
		HashMap<String, String> map = new HashMap<>();
		for (DynamicObject row : entry) {
			if (row.get(PROP_BASEDATA) == null) {
				break;
			}
			String id = ((DynamicObject) row.get(PROP_BASEDATA)).get("id").toString();
			Integer seq = (Integer) row.get(PROP_SEQ);
			if (map.get(id) != null) {
				// Row-switch saves stay silent about duplicates; every other caller shows the
				// message.
				if (!saveType.equals(BdCtrlStrtgyCardFormPlugin.SAVETYPE_BEFORE_ENTRYROWCLICK)) {
					this.getView()
							.showMessage(
									ResManager.loadKDString("第", "BdCtrlStrtgyCardFormPlugin_13", BdCtrlStrtgyCardFormPlugin.BOS_FORM_BUSINESS)
											+ seq + ResManager.loadKDString("行的“基础数据”重复了",
											"BdCtrlStrtgyCardFormPlugin_14",
											BOS_FORM_BUSINESS));
				}
				return false;
			}
			map.put(id, id);
		}
		return true;
	}

	private boolean checkDataIntegrity(String saveType) {
		// Returns false at the first row that lacks base data or a control view. The message
		// naming that row appears only when a row is selected and it is a different one: with row
		// index 2 selected, an incomplete row with sequence 3 stays silent.
		DynamicObjectCollection entry = this.getModel().getEntryEntity(BdCtrlStrtgyCardFormPlugin.ENTRY_BASEDATA);
		for (DynamicObject row : entry) {
			Object baseData = row.get(BdCtrlStrtgyCardFormPlugin.PROP_BASEDATA);
			Object ctrlView = row.get(BdCtrlStrtgyCardFormPlugin.PROP_CTRLVIEW);
			Integer seq = (Integer) row.get(BdCtrlStrtgyCardFormPlugin.PROP_SEQ);
			if ((baseData == null) || (ctrlView == null)) {
				EntryGrid eg = (EntryGrid) this.getControl(BdCtrlStrtgyCardFormPlugin.ENTRY_BASEDATA);
				int[] arrFocusRows = eg.getEntryState().getSelectedRows();
				if ((arrFocusRows != null) && (arrFocusRows.length != 0) && (arrFocusRows[0] + 1 != seq.intValue())) {
					this.getView().showMessage(ResManager.loadKDString("第", "BdCtrlStrtgyCardFormPlugin_13",
							BdCtrlStrtgyCardFormPlugin.BOS_FORM_BUSINESS) + seq + ResManager.loadKDString("行:信息维护不完整",
							"BdCtrlStrtgyCardFormPlugin_15", BOS_FORM_BUSINESS));
				}
				return false;
			}
		}

		return true;
	}

	/*
	 * 删除表单视图的数据
	 */
	private void deleteBdViewFromView() {
		// Removes the last clicked list row and, when it was saved, queues its view id for
		// deletion at the next save. Then clears the tree and strategy grid and replays a click on
		// whatever row is still selected.
		String curIndex = this.getPageCache().get(BdCtrlStrtgyCardFormPlugin.CUR_ENTRYROW_INDEX);
		if (curIndex == null) {
			this.getView().showMessage(
					ResManager.loadKDString("请选中待删除行 ", "BdCtrlStrtgyCardFormPlugin_6", BOS_FORM_BUSINESS));
		} else {
			IDataModel model = this.getView().getService(IDataModel.class);
			// The target is the single row recorded by entryRowClick, not the grid selection.
			int[] rowIndexs = { Integer.parseInt(curIndex) };
			if (rowIndexs.length > 0) {
				ArrayList<Integer> listCanDelete = new ArrayList<>();
				StringBuilder sbIds = new StringBuilder();

				for (int i = 0; i < rowIndexs.length; ++i) {
					String id = model.getEntryRowEntity(BdCtrlStrtgyCardFormPlugin.ENTRY_BASEDATA, rowIndexs[i]).get(BdCtrlStrtgyCardFormPlugin.PROP_BDVIEW_ID).toString();
					// An id of "0" marks an unsaved row, which is removed without queuing
					// anything.
					if ((id == null) || (!id.equals("0"))) {
						listCanDelete.add(Integer.valueOf(rowIndexs[i]));
						sbIds.append(id).append(",");
					} else {
						listCanDelete.add(Integer.valueOf(rowIndexs[i]));
					}
				}
				String arrIds = sbIds.toString();
				if (arrIds.length() > 0) {
					arrIds = arrIds.substring(0, arrIds.length() - 1);
				}
				//删除行，加入缓存中
				String forDeleteRows = this.getPageCache().get(BdCtrlStrtgyCardFormPlugin.PGCACHE_FOR_DEL_BDVIEW_ROWS);
				if ((forDeleteRows != null) && (!forDeleteRows.trim().equals("")))
					arrIds = forDeleteRows + "," + arrIds;
				this.getPageCache().put(BdCtrlStrtgyCardFormPlugin.PGCACHE_FOR_DEL_BDVIEW_ROWS, arrIds);
				if (listCanDelete.size() != 0) {
					int[] canDelete = new int[listCanDelete.size()];
					for (int i = 0; i < listCanDelete.size(); ++i) {
						canDelete[i] = listCanDelete.get(i).intValue();
					}
					model.deleteEntryRows(BdCtrlStrtgyCardFormPlugin.ENTRY_BASEDATA, canDelete);
				}
				clearAll();
				EntryGrid eg = (EntryGrid) this.getControl(BdCtrlStrtgyCardFormPlugin.ENTRY_BASEDATA);
				int[] selectedRows = eg.getEntryState().getSelectedRows();
				if ((selectedRows != null) && (selectedRows.length > 0)) {
					eg.entryRowClick(selectedRows[0]);
				}
			}
		}
	}

	/*
	 * 记录被更新的基础数据
	 */
	private void recordBdViewUpdate(String bdViewId) {
		// Records a saved view row as changed. Empty ids and "0" are ignored, since new rows are
		// inserted anyway, and the append is skipped when the id text already appears anywhere in
		// the list.
		if ((StringUtils.isEmpty(bdViewId)) || (bdViewId.trim().equals("0"))) {
			return;
		}

		String forUpdateRows = this.getPageCache().get(BdCtrlStrtgyCardFormPlugin.PGCACHE_FOR_UPDATE_BDVIEW_ROWS);
		if (StringUtils.isNotEmpty(forUpdateRows)) //此ID已经记录
		{
			if (forUpdateRows.contains(bdViewId)) {
				return;
			}
			forUpdateRows = forUpdateRows + "," + bdViewId;
		} else {
			forUpdateRows = bdViewId;
		}
		this.getPageCache().put(BdCtrlStrtgyCardFormPlugin.PGCACHE_FOR_UPDATE_BDVIEW_ROWS, forUpdateRows);
	}

	/*
	 * Field变化时key为ctrlview视图变化（相关联的字段变化：管控组织、控制策略）
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		// Reacts to changes of the control view, base data, share and update switches and the
		// createorgs multi-select. Only the first entry of the change set is read.
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		ChangeData changeData = e.getChangeSet()[0];
		if (propName.equals(BdCtrlStrtgyCardFormPlugin.PROP_CTRLVIEW)) {
			DynamicObject ctrlView = (DynamicObject) changeData.getNewValue();
			Long ctrlViewId = ctrlView == null ? null : ctrlView.getLong("id");
			String strCtrlViewId = "";
			if (ctrlViewId != null) {
				strCtrlViewId = ctrlViewId.toString();
				getModel().setValue(BdCtrlStrtgyCardFormPlugin.PROP_SEL_CTRLVIEWID, strCtrlViewId);
				// The id of the list row being edited; "0" marks a new row, which
				// recordBdViewUpdate ignores.
				String bdViewId = (String) changeData.getDataEntity().get(BdCtrlStrtgyCardFormPlugin.PROP_BDVIEW_ID);// bdviewId为0表示新增的基础数据视图
				recordBdViewUpdate(bdViewId);
			}
		} else if (propName.equals(BdCtrlStrtgyCardFormPlugin.PROP_BASEDATA)) {
			DynamicObject baseData = (DynamicObject) changeData.getNewValue();
			// The base data's primary key is its entity number, which later serves as the metadata
			// key and the filterMap key.
			String bdName = baseData == null ? null : (String) baseData.getPkValue();
			getModel().setValue(BdCtrlStrtgyCardFormPlugin.PROP_SEL_BASEDATANAME, bdName);
			String bdViewId = (String) changeData.getDataEntity().get(BdCtrlStrtgyCardFormPlugin.PROP_BDVIEW_ID);
			recordBdViewUpdate(bdViewId);
			// Called with an empty save type so a duplicate is reported at once.
			checkBaseDataUniqueness("");
		} else if (!isLoadingData && BdCtrlStrtgyCardFormPlugin.PROP_ISALLOWSHARE.equals(propName)) {
			Boolean isAllowShare = (Boolean) changeData.getNewValue();
			// Turning sharing off also turns updating off on the selected field row; the write
			// re-enters this method with false, which does nothing further.
			if (!isAllowShare.booleanValue()) {
				SubEntryGrid subEntryGrid = (SubEntryGrid) this.getControl(BdCtrlStrtgyCardFormPlugin.SUBENTRY_FIELDSTRTGY);
				int selectedIndex = subEntryGrid.getSelectRows()[0];
				this.getModel().setValue(BdCtrlStrtgyCardFormPlugin.PROP_ISALLOWUPDATE, Boolean.FALSE, selectedIndex);
			}
			setModifyFlag("1");
		} else if (!isLoadingData && BdCtrlStrtgyCardFormPlugin.PROP_ISALLOWUPDATE.equals(propName)) {
			Boolean isAllowUpdate = (Boolean) changeData.getNewValue();
			// Turning updating on also turns sharing on, so updating is never allowed without
			// sharing; the write re-enters with true, which does nothing further.
			if (isAllowUpdate.booleanValue()) {
				SubEntryGrid subEntryGrid = (SubEntryGrid) this.getControl(BdCtrlStrtgyCardFormPlugin.SUBENTRY_FIELDSTRTGY);
				int selectedIndex = subEntryGrid.getSelectRows()[0];
				this.getModel().setValue(PROP_ISALLOWSHARE, Boolean.TRUE, selectedIndex);
			}
			setModifyFlag("1");
			//创建组织字段变化事件
		}else if (!isLoadingData && CREATEORGS.equals(propName)) {
			setModifyFlag("1");

			DynamicObjectCollection selOrgs = (DynamicObjectCollection) changeData.getNewValue();
			// 获取当前行数据
			DynamicObjectCollection curOrgs = this.getModel().getEntryEntity(ENTRY_ORGSTRTGY);
			List<Long> orgIds = new ArrayList<>();
			// Organization ids already present in the grid, used to avoid adding a second row for
			// the same org.
			for (DynamicObject curOrg: curOrgs) {
				orgIds.add(curOrg.getDynamicObject(PROP_CREATEORG).getLong("id"));
			}

			AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
			TableValueSetter vs = new TableValueSetter(new String[0]);
			vs.addField(PROP_CREATEORG, new Object[0]);

			// Only newly selected organizations get a row; removing an org from the multi-select
			// does not delete its row.
			for (DynamicObject createOrg: selOrgs) {
				// 取id与当前选择组织行数据的id比较，如果存在则抛弃，不存在则新增一行
				Long createOrgId = createOrg.getDynamicObject("fbasedataid").getLong("id");
				if (!orgIds.contains(createOrgId)) {
					vs.addRow(new Object[]{createOrgId});
				}
			}
			model.batchCreateNewEntryRow(ENTRY_ORGSTRTGY, vs);
			// Builds the field list if not cached, then gives default field rows to strategy rows
			// that have none.
			loadBaseDataProp((String) this.getModel().getValue(PROP_SEL_BASEDATANAME));
			initialSubEntry((String) this.getModel().getValue(PROP_SEL_BASEDATANAME));
		}
	}

	/*
	 * 新增行前校验当前组织是否为管控单元
	 */
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Before a new-entry operation, cancels it when the focused tree organization is not a
		// control unit; before a delete-entry operation, queues the ids of the rows about to go.
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		//非管控单元不能新增控制规则
		if (operate.getType().equals(BdCtrlStrtgyCardFormPlugin.OPTYPE_NEWENTRY)) { //"newentry"
			TreeView tv = (TreeView) this.getControl(BdCtrlStrtgyCardFormPlugin.CTRL_TREEVIEW_CTRLVIEW);
			if (tv.getTreeState().getFocusNode() == null) {
				return;
			}
			String orgId = (String) tv.getTreeState().getFocusNode().get("id");

			DynamicObject selectedOrg = QueryServiceHelper.queryOne(BdCtrlStrtgyCardFormPlugin.BOS_ORG, "fiscontrolunit", new QFilter[] { new QFilter("id", "=", orgId) });
			if (!selectedOrg.getBoolean("fiscontrolunit")) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("当前组织非管控单元，不能新增控制规则!", "BdCtrlStrtgyCardFormPlugin_16", BdCtrlStrtgyCardFormPlugin.BOS_FORM_BUSINESS));
				args.cancel = true;
			}
		} else if (operate.getType().equals("deleteentry")) {
			// Runs before the rows are removed, while their ids can still be read.
			deleteBdStrtgyFromView();
		}
	}

	/*
	 * 新增行时，管理方式默认为 1
	 */
	public void afterDoOperation(AfterDoOperationEventArgs adoe) {
		// After a new entry the last row is the new one, and it gets management strategy 1; after
		// a delete-entry operation the view is redrawn.
		super.afterDoOperation(adoe);
		FormOperate operate = (FormOperate) adoe.getSource();
		if (operate.getType().equals(OPTYPE_NEWENTRY)) {
			int rowCount = this.getModel().getEntryRowCount(ENTRY_ORGSTRTGY);
			//初始化默认的管理方式
			this.getModel().setValue(PROP_MANAGESTRATEGY, Integer.valueOf(1), rowCount - 1);
		} else if (operate.getType().equals("deleteentry")) {
			this.getView().updateView();
		}
	}

	/*
	 * Clear tree view
	 */
	private void clearTree() {
		// Removes every node, leaving an empty tree.
		TreeView treev = (TreeView) this.getControl(BdCtrlStrtgyCardFormPlugin.CTRL_TREEVIEW_CTRLVIEW);
		treev.deleteAllNodes();
	}

	/*
	 * parameters passed -E.g.,: bdname + viewId
	 */
	private String findBdViewId(String cacheStr) {
		// Finds the list row whose base data id and view id joined by "_" equal the given key, for
		// example bd_material_15, and returns its view id. Returns null when no row matches or the
		// matching row has no id.
		if (cacheStr == null) {
			return null;
		}
		DynamicObjectCollection entryList = this.getModel().getEntryEntity(ENTRY_BASEDATA);

		int entryCount = this.getModel().getEntryRowCount(ENTRY_BASEDATA);
		for (int i = 0; i < entryCount; ++i) {
			DynamicObject row = entryList.get(i);
			String bdId = (String) ((DynamicObject) row.get(PROP_BASEDATA)).get("id");
			String viewId = ((Long) ((DynamicObject) row.get(PROP_CTRLVIEW)).get("id")).toString();

			if (cacheStr.equals(bdId + "_" + viewId)) {
				String strBdviewId = (String) row.get(PROP_BDVIEW_ID);
				if (StringUtils.isEmpty(strBdviewId)) {
					return null;
				}
				return (String) row.get(PROP_BDVIEW_ID);
			}
		}
		return null;
	}

	/*
	 * Entry row selected:
	 * "entry_basedata"(基础视图列表中某一行的修改) / “entryentity”(组织管控列表中某一行的修改 包含基础数据字段增改)
	 */
	public void entryRowClick(RowClickEvent rce) {
		// Handles row clicks of both grids. On the list it switches the tree to the row's view,
		// prompting first if edits are unsaved; on the strategy grid it loads the field rows of
		// the clicked row.
		EntryGrid ge = (EntryGrid) rce.getSource();
		int curRowIndex = rce.getRow();
		this.getPageCache().put(BdCtrlStrtgyCardFormPlugin.PGCACHE_AFTERSAVE, "false");
		if (ge.getKey().equals(BdCtrlStrtgyCardFormPlugin.ENTRY_BASEDATA)) { //此方法对应“基础视图列表”修改
			// Stored before any prompt, so the confirm callback and the delete button can find
			// this row.
			this.getPageCache().put(BdCtrlStrtgyCardFormPlugin.CUR_ENTRYROW_INDEX, Integer.toString(curRowIndex));
			String isModify = this.getPageCache().get("ismodify");
			// With unsaved edits the user is asked first; the confirm callback replays this click
			// once answered.
			if ((isModify != null) && ("1".equals(isModify))) {
				this.getView().showConfirm(
						ResManager.loadKDString("存在未保存的基础数据管控策略，是否保存？", "BdCtrlStrtgyCardFormPlugin_10", BOS_FORM_BUSINESS),
						MessageBoxOptions.YesNo,
						new ConfirmCallBackListener(CALLBACKID_ISDOSAVE_ENTRY, this));
				return;
			}
			// Called with an empty save type; its result is not used here.
			checkDataIntegrity("");
			if (curRowIndex == -1) { //index 传递值为“-1”
				return;
			}

			Object baseData = this.getModel().getValue(PROP_BASEDATA, curRowIndex);
			Object crtlView = this.getModel().getValue(PROP_CTRLVIEW, curRowIndex);
			String preSelBdName = (String) getModel().getValue(PROP_SEL_BASEDATANAME);
			String preSelCtrlViewId = (String) getModel().getValue(PROP_SEL_CTRLVIEWID);
			// When nothing was selected before, this yields "null_null", which never matches a
			// real row.
			String preSelBdIdViewId = preSelBdName + '_' + preSelCtrlViewId;
			String curBdIdViewId;
			if (baseData != null) {
				String bdName = (String) ((DynamicObject) baseData).get("id");
				getModel().setValue(PROP_SEL_BASEDATANAME, bdName);
				if (crtlView != null) {
					Long viewId = (Long) ((DynamicObject) crtlView).get("id");
					getModel().setValue(PROP_SEL_CTRLVIEWID, viewId);
					curBdIdViewId = bdName + '_' + viewId;
					String refreshTree = this.getPageCache().get("refreshTree");
					// Clicking the pair already shown does nothing unless the refreshTree
					// page-cache entry is set.
					if ((curBdIdViewId.equals(preSelBdIdViewId)) && (StringUtils.isEmpty(refreshTree))) {
						return;
					}

					// The tree data is read before the strategy grid and the node selection are
					// cleared and the tree rebuilt; initTree then clicks the root node, which
					// loads its strategy.
					List<Map<String, String>> rootNodeList = getTreeData(viewId);
					clearBdCtrlStrtgy();
					getModel().setValue(PROP_SEL_TREENODE, null);
					getModel().setValue(PROP_SEL_PARENTTREENODE, null);
					initTree(rootNodeList);
					this.getPageCache().remove("refreshTree");
				} else {
					// A row without a control view clears the tree and strategy grid and the view
					// and node selection.
					clearTree();
					clearBdCtrlStrtgy();
					getModel().setValue(PROP_SEL_TREENODE, null);
					getModel().setValue(PROP_SEL_PARENTTREENODE, null);
					getModel().setValue(PROP_SEL_CTRLVIEWID, null);
				}
			} else {
				// A row without base data clears everything, including the base data selection.
				clearAll();
			}

		} else if (ge.getKey().equals(ENTRY_ORGSTRTGY)) { //此方法对应“组织管控列表”修改
			int[] selRows = ge.getSelectRows();
			// Without a selected row there is nothing to load.
			if (selRows.length == 0)
				return;
			IDataModel dm = this.getModel();
			Long orgstrtgyId = (Long) this.getModel().getValue("orgstrtgy_id", curRowIndex);
			String basedataName = (String) dm.getValue(PROP_SEL_BASEDATANAME);

			// Makes sure the fieldKey:name list of the selected base data is cached before it is
			// parsed.
			loadBaseDataProp(basedataName);
			String srtProList = this.getPageCache().get(basedataName + PAGECACHE_BDPROPLIST);
			Map<String, String> proMap = new HashMap<>(16);
			// Turns the cached list into a key-to-name map. Example: "name:Name,number:Code" gives
			// name to Name and number to Code.
			String[] kvs = srtProList.split(",");
			for (String kv : kvs) {
				proMap.put(kv.split(":")[0], kv.split(":")[1]);
			}

			// Reads the stored field rows of this strategy row in sequence order. An unsaved row
			// has id 0 and finds none, which leads to default rows.
			String sql = "select fdetailId,ffieldnumber,fisallowshare,fisallowupdate from T_BD_CtrlStgyFieldDtl where fentryid = "
					+ orgstrtgyId
					+ " order by fseq asc";
			List<Map<String, Object>> docFieldStrtgy = DB.query(DBRoute.basedata, sql, null,
					new ResultSetHandler<List<Map<String, Object>>>() {
						public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
							List<Map<String, Object>> result = new ArrayList<>(16);

							while (rs.next()) {
								Map<String, Object> map = new HashMap<>();
								map.put("fieldstrtgy_id", rs.getObject("fdetailId"));
								map.put("fieldnumber", rs.getObject("ffieldnumber"));
								map.put("isallowshare", rs.getObject("fisallowshare"));
								map.put("isallowupdate", rs.getObject("fisallowupdate"));

								result.add(map);
							}
							return result;
						}
					});

			if ((docFieldStrtgy != null) && (!docFieldStrtgy.isEmpty())) {
				int subEntrySize = docFieldStrtgy.size();
				if (subEntrySize != 0) {
					isLoadingData = true;
					// Creates sub rows only when the sub-grid is empty; otherwise the first rows
					// are overwritten in place.
					if (dm.getEntryRowCount(SUBENTRY_FIELDSTRTGY) == 0) {
						dm.batchCreateNewEntryRow(SUBENTRY_FIELDSTRTGY, subEntrySize);
					}
					for (int j = 0; j < subEntrySize; ++j) {
						Map<String, Object> subEntryRow = docFieldStrtgy.get(j);
						dm.setValue(BdCtrlStrtgyCardFormPlugin.PROP_FIELDSTRTGY_ID, subEntryRow.get("fieldstrtgy_id"), j);
						dm.setValue(PROP_FIELDNUMBER, subEntryRow.get("fieldnumber"), j);
						// The field name comes from the current metadata map, not from storage; an
						// unknown key yields a null name.
						dm.setValue(PROP_FIELDNAME, proMap.get(subEntryRow.get("fieldnumber")), j);
						dm.setValue(PROP_ISALLOWSHARE, subEntryRow.get("isallowshare"), j);
						dm.setValue(PROP_ISALLOWUPDATE, subEntryRow.get("isallowupdate"), j);
					}
				}
			} else {
				// With no stored field rows, default rows are built from the entity's visible
				// fields.
				initialSubEntry(basedataName);
			}
			// For bd_material both switch columns are made read-only; for any other base data they
			// are made editable.
			if ("bd_material".equals(basedataName)) {
				FieldEdit fe1 = (FieldEdit) this.getControl(PROP_ISALLOWSHARE);
				fe1.setEnable("", false, -1);
				FieldEdit fe2 = (FieldEdit) this.getControl(PROP_ISALLOWUPDATE);
				fe2.setEnable("", false, -1);
			} else {
				FieldEdit fe1 = (FieldEdit) this.getControl(PROP_ISALLOWSHARE);
				fe1.setEnable("", true, -1);
				FieldEdit fe2 = (FieldEdit) this.getControl(PROP_ISALLOWUPDATE);
				fe2.setEnable("", true, -1);
			}
		}
	}

	/**
	 * clear all
	 */
	private void clearAll() {
		// Clears the tree, the strategy grid and all four selection fields.
		clearTree();
		clearBdCtrlStrtgy();
		getModel().setValue(PROP_SEL_BASEDATANAME, null);
		getModel().setValue(PROP_SEL_CTRLVIEWID, null);
		getModel().setValue(PROP_SEL_TREENODE, null);
		getModel().setValue(PROP_SEL_PARENTTREENODE, null);
	}

	public void entryRowDoubleClick(RowClickEvent rce) {
	}

	/**
	 * 获取视图拼接树形结构数据
	 */
	private List<Map<String, String>> getTreeData(Long viewId) {
		// Builds the first two tree levels of a control view: first the ids of unfrozen level-one
		// organizations whose parent is 0, then every unfrozen control unit whose parent is 0 or
		// one of those ids. Example: root A gives the set {0, A}, and the second query returns A
		// itself if it is a control unit, plus A's control-unit children.
		ORM orm = ORM.create();
		//检索出视图id为 viewID、父节点为0、未冻结的一级组织
		Set<Long> orgSet = new HashSet<>();
		// Parent 0 is included so root organizations are returned along with their children.
		orgSet.add(0L);
		DataSet ds = null;
		try {
			int rootId = 0;
			QFilter parentQFilter = new QFilter("parent", "=", Integer.valueOf(rootId));
			QFilter viewQFilter = new QFilter("view", "=", viewId);
			QFilter isfreezeQFilter = new QFilter(ISFREEZE, "=", Boolean.FALSE);
			QFilter levelQFilter = new QFilter("level", "=", 1);
			QFilter[] filters = { viewQFilter, parentQFilter, isfreezeQFilter, levelQFilter };
			// Closed in finally so the data set is released even when reading fails.
			ds = orm.queryDataSet(this.getClass().getName(), ENTITY_ORG_STRUCTURE, "org",filters);
			for (Row row : ds) {
				orgSet.add(row.getLong(0));
			}
		} finally {
			if (ds != null)
				ds.close();
		}

		QFilter[] filters2 = { new QFilter("parent", "in", orgSet), new QFilter("view", "=", viewId),
				new QFilter(ISFREEZE, "=", Boolean.FALSE), new QFilter(ISCTRLUNIT, "=", Boolean.TRUE)};
		DynamicObjectCollection list = QueryServiceHelper.query(ENTITY_ORG_STRUCTURE,
				"org.id,org.name,org.number,parent.id,isleaf", filters2);
		// 转化为Map ArrayList
		List<Map<String, String>> nodeList = new ArrayList<>();
		for (DynamicObject entity : list) {
			Map<String, String> nodeInfo = new HashMap<>();
			nodeInfo.put("id", String.valueOf(entity.getLong("org.id")));
			nodeInfo.put("name", entity.getString("org.name"));
			nodeInfo.put("number", entity.getString("org.number"));
			// The parent id is read with getLong and sent as text. initTree treats the value "0" as
			// the root.
			nodeInfo.put(PARENTID, String.valueOf(entity.getLong("parent.id")));
			nodeInfo.put(ISLEAF, entity.getString(ISLEAF));
			nodeList.add(nodeInfo);
		}
		return nodeList;
	}

	/*
	 * 初始化树列表（初始化父组织和相关子组织）（）
	 */
	private void initTree(List<Map<String, String>> pNodeList) {
		// Rebuilds the tree from getTreeData's nodes: the first node whose parent id is "0"
		// becomes the opened root, and every other node is attached directly under it. It then
		// clicks and focuses the root so its strategy loads.
		clearTree();
		if ((pNodeList == null) || (pNodeList.size() == 0)) {
			return;
		}

		Iterator<Map<String, String>> iter = pNodeList.iterator();
		TreeNode rootNode = new TreeNode();
		String rootId = null;

		while (iter.hasNext()) {
			Map<String, String> map = iter.next();
			// Updated on every pass, so without a "0" parent it ends holding the last id read.
			rootId = map.get(PROP_ID);
			if (map.get(PARENTID).equals("0")) {
				rootNode.setParentid("");
				rootNode.setId(rootId);
				rootNode.setText(map.get(PROP_NAME));
				rootNode.setIsOpened(true);
				break;
			}
		}

		Iterator<Map<String, String>> iter2 = pNodeList.iterator();
		while (iter2.hasNext()) {
			TreeNode childNode = new TreeNode();
			Map<String, String> map = iter2.next();
			// Every non-root node is added under the root node object; its own parent id is still
			// copied onto it.
			if (!map.get(PARENTID).equals("0")) {
				childNode.setParentid(map.get(PARENTID));
				childNode.setId(map.get(PROP_ID));
				childNode.setText(map.get(PROP_NAME));

				String selCtrlViewId = (String) this.getModel().getValue(PROP_SEL_CTRLVIEWID);
				List<Map<String, Object>> childNodeList = getChildNodesInfo(map.get(PROP_ID), selCtrlViewId);
				if ((childNodeList != null) && (!childNodeList.isEmpty())) {
					// A node with children of its own gets an empty child list and starts closed,
					// so the client shows it as expandable and asks queryTreeNodeChildren when it
					// is opened.
					childNode.addChildren(new ArrayList<>());
					childNode.setIsOpened(false);
				}

				rootNode.addChild(childNode);
			}
		}
		TreeView tv = (TreeView) this.getControl(CTRL_TREEVIEW_CTRLVIEW);
		tv.addNode(rootNode);

		// Clicking the root runs treeNodeClick, which loads the root's strategy.
		tv.treeNodeClick("", rootId);
		tv.focusNode(rootNode);
	}

	/*
	 * 点击树节点，加载该管控单元的基础数据管控策略
	 */
	public void treeNodeClick(TreeNodeEvent tne) {
		// Loads the strategy of the clicked control unit for the selected view, then limits both
		// organization fields to that unit and all its subordinates. Nodes without an id are
		// ignored.
		if (StringUtils.isEmpty((String) tne.getNodeId())) {
			return;
		}

		Long orgId = Long.valueOf((String) tne.getNodeId());
		String parentNodeId = (String) tne.getParentNodeId();
		// Stored before any prompt so the save confirmation can replay this click.
		this.getPageCache().put(BdCtrlStrtgyCardFormPlugin.PROP_SEL_TREENODE, orgId.toString());
		this.getPageCache().put(BdCtrlStrtgyCardFormPlugin.PROP_SEL_PARENTTREENODE, parentNodeId);
		String isModify = this.getPageCache().get("ismodify");
		// With unsaved edits the user is asked first and the model selection is left unchanged
		// until the replay.
		if ((isModify != null) && ("1".equals(isModify))) {//"ismodify"：存在未保存的修改
			this.getView().showConfirm(
					ResManager.loadKDString("存在未保存的基础数据管控策略，是否保存？", "BdCtrlStrtgyCardFormPlugin_10", BOS_FORM_BUSINESS),
					MessageBoxOptions.YesNo,
					new ConfirmCallBackListener(CALLBACKID_ISDOSAVE_TREE, this));
			return;
		}
		this.getModel().setValue(PROP_SEL_TREENODE, orgId.toString());
		getModel().setValue(PROP_SEL_PARENTTREENODE, parentNodeId);
		String selBdName = (String) this.getModel().getValue(PROP_SEL_BASEDATANAME);
		String selCtrlViewId = (String) this.getModel().getValue(PROP_SEL_CTRLVIEWID);
		String selBdIdViewId = selBdName + '_' + selCtrlViewId;

		// Both a base data and a control view must be selected; otherwise the grid is emptied and
		// the user is asked to pick a list row.
		if ((StringUtils.isEmpty(selBdName)) || (StringUtils.isEmpty(selCtrlViewId))) {
			clearBdCtrlStrtgy();
			this.getView().showMessage(ResManager.loadKDString("请先选择左侧基础数据列表中的一行！",
					"BdCtrlStrtgyCardFormPlugin_17", BOS_FORM_BUSINESS));
			return;
		}

		// The grid is emptied before loading, so a list row that was never saved leaves it empty.
		String bdViewId = findBdViewId(selBdIdViewId);
		clearBdCtrlStrtgy();

		if (!StringUtils.isEmpty(bdViewId)) {
			loadBdCtrlStrtgy(bdViewId, orgId);
		}

		this.getView().updateView();


		// 设置行所选的创建组织  与mulcreateorg 过滤条件一致
		EntryGrid billList = (EntryGrid) this.getControl(ENTRY_ORGSTRTGY);
		List<FieldEdit> fields = billList.getFieldEdits();
		ORM ormOV = ORM.create();
		// Only the createorg column of the strategy grid gets the filter below, shared with the
		// multi-select.
		for (FieldEdit field : fields) {
			if (field.getFieldKey().equals(PROP_CREATEORG)) {
				OrgEdit orgEdit = (OrgEdit) field;
				MulBasedataEdit orgsEdit = (MulBasedataEdit) this.getControl(CREATEORGS);

				// 当前节点
				DynamicObject selectedOrg = QueryServiceHelper.queryOne(BdCtrlStrtgyCardFormPlugin.BOS_ORG,
						"id, fiscontrolunit", new QFilter[] { new QFilter("id", "=", orgId) });
				// 获取直接子组织

				List<Long> directSubOrgIds = new ArrayList<>();
				// An organization counts as unfrozen when its flag is "0" or not set.
				QFilter freezeFilter = new QFilter(ISFREEZE, "=", "0");
				QFilter freezeFilter1 = new QFilter(ISFREEZE, "is null", (Object) null);
				freezeFilter.or(freezeFilter1);
				QFilter viewFilter = new QFilter("view", "=", this.getModel().getValue("sel_ctrlviewid"));
				QFilter fparentId = new QFilter("parent", "=", orgId);
				QFilter controlunit = new QFilter(ISCTRLUNIT, "=", "0");
				// Direct children in the same view that are not control units are the starting
				// points for the subordinate search.
				DataSet ds = ormOV.queryDataSet(OrgUnitServiceHelper.class.getName(), ENTITY_ORG_STRUCTURE, "org.id",
						new QFilter[] { viewFilter, fparentId, freezeFilter, controlunit });
				// Keeps the first failure so a failure while closing is attached to it as
				// suppressed instead of replacing it.
				Throwable e = null;
				try {
					Iterator<Row> iter = ds.iterator();
					while (iter.hasNext()) {
						Row row = iter.next();
						if (row.getLong("org.id") != null) {
							directSubOrgIds.add(row.getLong("org.id"));
						}
					}
				} catch (Throwable e1) {
					e = e1;
					throw e1;
				} finally {
					if (ds != null) {
						if (e != null) {
							try {
								ds.close();
							} catch (Throwable e1) {
								e.addSuppressed(e1);
							}
						} else {
							ds.close();
						}
					}
				}
				// 获取所有下级组织
				List<Long> allSubOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf(selCtrlViewId), directSubOrgIds,
						true);
				// The clicked organization itself is added so it can be chosen as well as its
				// subordinates.
				allSubOrgIds.add(Long.valueOf(selectedOrg.getLong("id")));

				//过滤当前节点及当前节点所有下级
				orgEdit.setQFilter(new QFilter("id", "in", allSubOrgIds));

				// The multi-select gets the same filter, which itemClickOrgstrtgyNewrow later
				// reuses for the organization list.
				orgsEdit.setQFilter(new QFilter("id", "in", allSubOrgIds));
			}
		}
	}

	/*
	 * 查询指定基础数据视图及管控单元下的基础数据管控策略
	 */
	private DynamicObject ifExistBdCtrlStrtgy(String bdViewId, Long orgId) {
		// Finds the strategy record for one view and control unit; the pair identifies at most one
		// record as queried here, and null means none is stored.
		ORM orm = ORM.create();
		QFilter[] qf = { new QFilter(PROP_BASEDATAVIEW, "=", bdViewId), new QFilter(PROP_CU, "=", orgId) };
		return orm.queryOne(BdCtrlStrtgyCardFormPlugin.ENTITY_BDCTRLSTRTGY, qf);
	}

	private boolean loadBdCtrlStrtgy(String bdViewId, Long orgId) {
		// Fills the grid from the stored record and returns true, or returns false and clears the
		// multi-select when there is none.
		DynamicObject entity = ifExistBdCtrlStrtgy(bdViewId, orgId);
		if (entity != null) {
			loadBdCtrlStrtgyData(entity);
			return true;
		}
		// Set before clearing the multi-select so propertyChanged ignores that change.
		isLoadingData = true;
		this.getModel().setValue(CREATEORGS, new Object[0]);
		return false;
	}

	public void treeNodeDoubleClick(TreeNodeEvent tne) {
	}

	/*
	 * 递归加载实体属性
	 */
	private boolean loadProp(IDataEntityProperty pIdep, String pLangTag, StringBuilder pSbBdProp,
			int pIndex, int pDepcCount, String pPrefixId, String pPrefixName,
			HashMap<String, String> mapCtrlVisible) {
		if (pIdep instanceof EntryProp) {
			EntryProp ep = (EntryProp) pIdep;
			String entryId = ep.getName();
			// Display names are looked up with the request language tag, and a missing name falls
			// back to the key.
			String entryName = ep.getDisplayName().get(pLangTag);
			if ((entryName == null) || (entryName.trim().equals(""))) {
				entryName = entryId;
			}
			DynamicObjectType dot = ep.getDynamicCollectionItemPropertyType();
			DataEntityPropertyCollection depc = dot.getProperties();
			int depcCount = depc.size();

			// The prefix only grows inside this call, so sibling fields start from the same prefix
			// the entry had.
			if ((pPrefixId == null) || (pPrefixId.trim().equals(""))) {
				pPrefixId = entryId;
			} else {
				pPrefixId = pPrefixId + "." + entryId;
			}
			if ((pPrefixName == null) || (pPrefixName.trim().equals(""))) {
				pPrefixName = entryName;
			} else {
				pPrefixName = pPrefixName + "." + entryName;
			}

			for (int j = 0; j < depc.size(); ++j) {
				IDataEntityProperty idep = (IDataEntityProperty) depc.get(j);
				loadProp(idep, pLangTag, pSbBdProp, j, depcCount, pPrefixId, pPrefixName, mapCtrlVisible);
			}
		} else {
			DynamicProperty dp = (DynamicProperty) pIdep;
			String propId = dp.getName();

			if (propId != null) {
				if (propId.equals("id"))
					return false;
				if (propId.endsWith("_Id"))
					return false;
				if (propId.equals("MultiLanguageText"))
					return false;
				if (propId.equals(PROP_SEQ))
					return false;
				// The visibility check uses the bare field key, not the dotted path.
				if (!mapCtrlVisible.containsKey(propId)) {
					return false;
				}
			}
			String displayName = "";
			if (dp.getDisplayName() != null) {
				displayName = dp.getDisplayName().get(pLangTag);
			}
			if ((displayName == null) || (displayName.trim().equals(""))) {
				displayName = propId;
			}

			if ((pPrefixId == null) || (pPrefixId.trim().equals(""))) {
				pPrefixId = propId;
			} else {
				pPrefixId = pPrefixId + "." + propId;
			}
			if ((pPrefixName == null) || (pPrefixName.trim().equals(""))) {
				pPrefixName = displayName;
			} else {
				pPrefixName = pPrefixName + "." + displayName;
			}

			pSbBdProp.append(pPrefixId).append(":").append(pPrefixName).append(",");
		}
		return true;
	}

	private void loadBaseDataProp(String baseDataName) {
		// Builds and caches the field list of a base data entity once per page. An empty result is
		// cached as empty, so it is rebuilt on the next call.
		String cache = this.getPageCache().get(baseDataName + PAGECACHE_BDPROPLIST);
		if ((cache == null) || (cache.trim().length() == 0)) {
			MainEntityType met = EntityMetadataCache
					.getDataEntityType(baseDataName);

			String baseDataId = queryBaseDataIdByName(baseDataName);

			DataEntityPropertyCollection depc = met.getProperties();
			StringBuilder sbBdProp = new StringBuilder();
			String langTag = RequestContext.get().getLang().getLangTag();
			// The request language tag is written with underscores, for example zh-CN becomes
			// zh_CN, before it is used to look up display names.
			langTag = langTag.replaceAll("-", "_");
			int depcCount = depc.size();
			String prefixId = "";
			String prefixName = "";
			HashMap<String, String> mapCtrlVisible = new HashMap<>();
			// Collects the keys of controls shown in the entity's form, which loadProp uses to
			// skip fields with no visible control.
			loadFormMetaData(mapCtrlVisible, baseDataId);

			for (int i = 0; i < depcCount; ++i) {
				IDataEntityProperty idep = (IDataEntityProperty) depc.get(i);
				loadProp(idep, langTag, sbBdProp, i, depcCount, prefixId, prefixName, mapCtrlVisible);
			}

			String strBdProp = sbBdProp.toString();
			if (strBdProp.endsWith(",")) {
				strBdProp = strBdProp.substring(0, strBdProp.length() - 1);
			}
			// The trailing comma is removed before storing, so splitting on commas yields only
			// pairs.
			this.getPageCache().put(baseDataName + PAGECACHE_BDPROPLIST, strBdProp);
		}
	}

	private String queryBaseDataIdByName(String baseDataName) {
		// Looks up the metadata record by entity number; its id is the form id that
		// loadFormMetaData reads.
		ORM orm = ORM.create();
		DynamicObject dyObj = orm.queryOne("bos_entitymeta", "id", new QFilter[] { new QFilter(PROP_NUMBER, "=", baseDataName) });
		return (String) dyObj.get("id");
	}

	private void loadFormMetaData(HashMap<String, String> mapCtrlVisible, String formId) {
		// Adds to the map the key of each control, other than containers and buttons, whose
		// visible setting contains view.
		MetadataReader reader = new MetadataReader(false);
		FormMetadata fmd = reader.readMeta(formId, MetaCategory.Form);

		List<ControlAp<?>> listCtrlAp = fmd.getItems();
		Iterator<ControlAp<?>> iterator = listCtrlAp.iterator();
		while (iterator.hasNext()) {
			ControlAp<?> ctrlAp = (ControlAp<?>) iterator.next();

			if (((ctrlAp instanceof ContainerAp)) || ((ctrlAp instanceof ButtonAp))) {
				continue;
			}
			String ctrlKey = ctrlAp.getKey();
			String ctrlVisible = ctrlAp.getVisible();
			if (!ctrlVisible.contains("view")) {
				continue;
			}
			mapCtrlVisible.put(ctrlKey, ctrlVisible);
		}
	}

	private void initialSubEntry(String basedataName) {
		// Gives every strategy row that has no field rows one default row per cached field not
		// filtered for this base data, with share "1" and update "0". It does nothing when no list
		// is cached or the grid selection is not exactly one row.
		String strBdProp = this.getPageCache().get(basedataName + PAGECACHE_BDPROPLIST);

		if (StringUtils.isEmpty(strBdProp))
			return;
		String[] arrFields = strBdProp.split(",");
		EntryGrid eg = (EntryGrid) this.getView().getControl(BdCtrlStrtgyCardFormPlugin.ENTRY_ORGSTRTGY);
		int[] selRows = eg.getEntryState().getSelectedRows();
		if (selRows.length != 1)
			return;
		DynamicObjectCollection entryList = this.getModel().getEntryEntity(BdCtrlStrtgyCardFormPlugin.ENTRY_ORGSTRTGY);
		int index = 0;
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// beginInit holds back change events while the rows are added, so the switch handlers in
		// propertyChanged do not run.
		model.beginInit();
		List<String> filterField = filterMap.get(basedataName);
		for (DynamicObject entryRow : entryList) {
			DynamicObjectCollection subEntryList = (DynamicObjectCollection) entryRow.get(BdCtrlStrtgyCardFormPlugin.SUBENTRY_FIELDSTRTGY);
			if (subEntryList.size() == 0) {
				TableValueSetter vs = new TableValueSetter(new String[0]);

				vs.addField(PROP_FIELDNUMBER, new Object[0]);
				vs.addField(PROP_FIELDNAME, new Object[0]);
				vs.addField(PROP_ISALLOWSHARE, new Object[0]);
				vs.addField(PROP_ISALLOWUPDATE, new Object[0]);

				// Makes row index current so the batch below fills that row's sub-grid.
				this.getModel().setEntryCurrentRowIndex(BdCtrlStrtgyCardFormPlugin.ENTRY_ORGSTRTGY, index);
				int fieldsCount = arrFields.length;
				for (int j = 0; j < fieldsCount; ++j) {
					String[] arrFieldMap = arrFields[j].split(":");
					// 过滤该基础数据指定的字段
					if (filterField == null || !filterField.contains(arrFieldMap[0])) {
						// Pairs that do not split into exactly a key and a name are left out.
						if ((arrFieldMap != null) && (arrFieldMap.length == 2)) {
							// "1" and "0" are the codes addEntryToEntity writes for true and
							// false.
							vs.addRow(new Object[] { arrFieldMap[0], arrFieldMap[1], "1", "0" });
						}
					}
				}
				model.batchCreateNewEntryRow(SUBENTRY_FIELDSTRTGY, vs);
			}
			++index;
		}
		model.endInit();
		this.getView().updateView(SUBENTRY_FIELDSTRTGY);
	}

	/*
	 * Load bd ctrl (子表) strategy data Set entry value
	 */
	public void loadBdCtrlStrtgyData(DynamicObject entity) {
		// Fills the strategy grid from a stored record, selects and clicks row 0 so its field rows
		// load, then sets the multi-select to the records' organizations without triggering row
		// creation. The modified flag is reset, since the loaded values match storage.
		IDataModel dm = this.getModel();
		DynamicObjectCollection docOrgStrtgy = entity.getDynamicObjectCollection(BdCtrlStrtgyCardFormPlugin.ENTRY_ORGSTRTGY);

		int entrySize = docOrgStrtgy.size();
		Object[] set = new Object[entrySize];
		if (entrySize != 0) {
			dm.batchCreateNewEntryRow(BdCtrlStrtgyCardFormPlugin.ENTRY_ORGSTRTGY, entrySize);
			for (int i = 0; i < entrySize; ++i) {
				DynamicObject entryRow = docOrgStrtgy.get(i);
				DynamicObject createOrg = (DynamicObject) entryRow.get(BdCtrlStrtgyCardFormPlugin.PROP_CREATEORG);
				dm.setValue(PROP_ORGSTRTGY_ID, entryRow.get(PROP_ID), i);
				dm.setValue(PROP_CREATEORG, entryRow.get(PROP_CREATEORG), i);
				dm.setValue(PROP_MANAGESTRATEGY, entryRow.get(PROP_MANAGESTRATEGY), i);
				dm.setValue(PROP_CTRLSTRATEGY, entryRow.get(PROP_CTRLSTRATEGY), i);
				// Collects organization keys in row order for the multi-select written below.
				set[i] = createOrg.getPkValue();
			}

			EntryGrid eg = (EntryGrid) this.getControl(BdCtrlStrtgyCardFormPlugin.ENTRY_ORGSTRTGY);
			// Selecting and clicking row 0 loads its field rows through entryRowClick.
			eg.selectRows(0);
			eg.entryRowClick(0);
		}
		// 创建组织
		isLoadingData = true;
		// isLoadingData is set just above, so this write does not append rows for organizations
		// already in the grid.
		this.getModel().setValue(CREATEORGS, set);
		this.getPageCache().put("ismodify", "0");

	}

	public void loadBdCtrlStrtgyDataTemp(Long fid) {
		// Reloads the child view whose page id is cached. A given record id switches an add-new
		// view to view mode and loads that record; otherwise a new data set is created. The form
		// action is then sent to the client.
		String pageId = this.getPageCache().get(BdCtrlStrtgyCardFormPlugin.PAGEID_BDCTRLSTRTGY);
		IFormView childView = this.getView().getView(pageId);
		BillShowParameter billShowParameter = (BillShowParameter) childView.getFormShowParameter();
		IBillModel model = (IBillModel) childView.getService(IDataModel.class);
		if ((fid != null) && (billShowParameter.getStatus() == OperationStatus.ADDNEW)) {
			billShowParameter.setStatus(OperationStatus.VIEW);
		}
		model.beginInit();
		if (billShowParameter.getStatus() == OperationStatus.ADDNEW) {
			model.createNewData();
		} else {
			model.setPKValue(fid);
			model.load(fid);
		}
		model.endInit();
		childView.updateView();
		this.getView().sendFormAction(childView);
	}

	public void queryTreeNodeChildren(TreeNodeEvent e) {
		// Called when a tree node is expanded: reads the node's control-unit children in the
		// selected view and adds them under it.
		String parentNodeid = String.valueOf(e.getNodeId());
		String viewId = (String) this.getModel().getValue(PROP_SEL_CTRLVIEWID);
		List<Map<String, Object>> childNodeList = getChildNodesInfo(parentNodeid, viewId);
		initChildNode(e, parentNodeid, childNodeList);
	}

	private void initChildNode(TreeNodeEvent e, String parentid, List<Map<String, Object>> nodeList) {
		// Adds one node per child. Each child costs a further query to see whether it has children
		// of its own, and those that do get an empty child list so they can be expanded later.
		if ((nodeList == null) || (nodeList.size() == 0))
			return;
		Iterator<Map<String, Object>> iter = nodeList.iterator();

		while (iter.hasNext()) {
			Map<String, Object> map = iter.next();

			TreeNode node = new TreeNode();
			node.setParentid(parentid);
			node.setId(map.get(PROP_ID).toString());
			node.setText(map.get(PROP_NAME).toString());

			String selCtrlViewId = (String) this.getModel().getValue(PROP_SEL_CTRLVIEWID);
			List<Map<String, Object>> childNodeList = getChildNodesInfo(map.get(PROP_ID).toString(), selCtrlViewId);
			if ((childNodeList != null) && (!childNodeList.isEmpty())) {
				node.addChildren(new ArrayList<>());
				node.setIsOpened(false);
			}
			TreeView tv = (TreeView) this.getControl(CTRL_TREEVIEW_CTRLVIEW);
			tv.addNode(node);
		}
	}

	private List<Map<String, Object>> getChildNodesInfo(String parentNodeId, String pViewId) {
		// Reads the control-unit organizations directly under one parent in one view and returns
		// maps of their id, name, number, parent id and leaf flag, with ids kept as Long.
		ORM orm = ORM.create();
		QFilter[] filters = { new QFilter("parent", "=", Long.valueOf(parentNodeId)),
				new QFilter("view", "=", Long.valueOf(pViewId)),
				new QFilter(ISCTRLUNIT, "=", Integer.valueOf(1)) };
		// Both ids are parsed with Long.valueOf, so they must hold decimal numbers.
		List<DynamicObject> ds = orm.query(ENTITY_ORG_STRUCTURE, filters);

		List<Map<String, Object>> nodeList = new ArrayList<>();
		for (DynamicObject entity : ds) {
			Map<String, Object> nodeInfo = new HashMap<>();
			nodeInfo.put(PROP_ID, entity.getLong("org.id"));
			nodeInfo.put(PROP_NAME, entity.getString("org.name"));
			nodeInfo.put(PROP_NUMBER, entity.getString("org.number"));
			nodeInfo.put(PARENTID, entity.getLong("parent.id"));
			nodeInfo.put(ISLEAF, entity.getString(ISLEAF));
			nodeList.add(nodeInfo);
		}
		return nodeList;
	}

	/**
	 * 验证 创建组织、控制策略不能为空
	 */
	private boolean validateBeforeSave(){
		// Checks strategy rows in order and stops at the first one missing an organization or a
		// control strategy, showing a tip with its 1-based row number.
		boolean result = true;
		DynamicObjectCollection entry = this.getModel().getEntryEntity(ENTRY_ORGSTRTGY);
		int i = 1;
		for (DynamicObject obj: entry) {
			if (obj.get(PROP_CREATEORG) == null) {
				result = false;
				this.getView().showTipNotification(ResManager.loadKDString("第",
						"BdCtrlStrtgyCardFormPlugin_13", BOS_FORM_BUSINESS) + i + ResManager.loadKDString("行创建组织不能为空！",
						"BdCtrlStrtgyCardFormPlugin_18", BOS_FORM_BUSINESS));
				break;
			}
			if (obj.get(PROP_CTRLSTRATEGY) == null) {
				result = false;
				this.getView().showTipNotification(ResManager.loadKDString("第",
						"BdCtrlStrtgyCardFormPlugin_13", BOS_FORM_BUSINESS) + i + ResManager.loadKDString("行控制策略不能为空！",
						"BdCtrlStrtgyCardFormPlugin_19", BOS_FORM_BUSINESS));
				break;
			}
			Object ctrlstrategy = obj.get(PROP_CTRLSTRATEGY);
			// A multi-value strategy is text split on commas; it counts as empty when every part
			// is blank. Example: ",," fails, while ",3," passes.
			String[] ctrlstrategys = ctrlstrategy.toString().split(",");
			// 验证控制策略是否为空
			boolean isEmpty = true;
			for (String string : ctrlstrategys) {
				if(!kd.bos.dataentity.utils.StringUtils.isBlank(string)) {
					isEmpty = false;
				}
			}
			if(isEmpty) {
				result = false;
				this.getView().showTipNotification(ResManager.loadKDString("第",
						"BdCtrlStrtgyCardFormPlugin_13", BOS_FORM_BUSINESS) + i + ResManager.loadKDString("行控制策略不能为空！",
						"BdCtrlStrtgyCardFormPlugin_19", BOS_FORM_BUSINESS));
				break;
			}
			i++;
		}
		return result;
	}

	private void setModifyFlag(String flag) {
		// Writes the modified flag that entryRowClick and treeNodeClick check; "1" makes them
		// prompt before switching.
		getPageCache().put("ismodify", flag);
	}

	// 创建组织选择
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		// Sets the selector parameter on both organization fields before the selection form opens.
		FormShowParameter param = event.getFormShowParameter();
		// 业务组织
		param.setCustomParam("isOrgBaseAdmin",true);
	}

}
