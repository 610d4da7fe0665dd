/*
 * Maintains basedata control strategies on one form: a grid of basedata views, each pairing a
 * basedata entity with a control view, an organization tree built for the selected view, and
 * per-organization strategy rows whose sub-rows hold field-level share and update flags. Row
 * clicks, tree clicks and field edits load and reset these parts in turn, while hidden sel_* model
 * fields carry the current basedata, view and organization between events. Edits to stored views
 * and strategy rows are queued as comma-separated id strings in the page cache. Saving writes the
 * views first, so new views get ids, then the strategy record for the selected view and
 * organization.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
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
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Acts as the listener for toolbar item clicks, the two strategy-row buttons, row clicks on the
 * basedata grid, and tree node clicks and child queries; initialize wires all of them to the
 * control keys declared below.
 */
public class BdCtrlStrtgyDynmcFormPlugin
	extends AbstractFormPlugin
	implements RowClickEventListener, TreeNodeClickListener, TreeNodeQueryListener, IConfirmCallBack {

	public static final String PROP_ID = "id";
	
	public static final String PROP_NUMBER = "number";
	public static final String PROP_NAME = "name";
	public static final String PROP_SEQ = "seq";
	
	public static final String PROP_BASEDATA = "basedata";
	/**
	 * Property keys ending in "_Id", like this one and PROP_CTRLVIEW_ID, are left out of the field
	 * list that loadProp builds.
	 */
	public static final String PROP_BASEDATA_ID = "basedata_Id";
	public static final String PROP_CTRLVIEW = "ctrlview";
	public static final String PROP_CTRLVIEW_ID = "ctrlview_Id";
	/**
	 * Grid column holding the stored basedata view id as a string; an empty value or "0" marks a
	 * row not yet saved, which checkUnSaved and saveBasedataView treat as new.
	 */
	public static final String PROP_BDVIEW_ID = "bdview_id";
	
	public static final String PROP_CREATEORG = "createorg";
	public static final String PROP_CREATEORG_ID = "createorg_Id";
	public static final String PROP_CTRLTYPE = "ctrltype";
	public static final String PROP_CTRLSTRATEGY = "ctrlstrategy";
	public static final String PROP_MANAGESTRATEGY = "managestrategy";
	
	public static final String PROP_BASEDATAVIEW = "basedataview";
	public static final String PROP_CU = "cu";
	public static final String PROP_CREATOR = "creator";
	public static final String PROP_CREATETIME = "createtime";
	public static final String PROP_MODIFYTIME = "modifytime";
	public static final String PROP_MODIFIER = "modifier";
	
	public static final String PROP_FIELDNUMBER = "fieldnumber";
	public static final String PROP_FIELDNAME = "fieldname";
	public static final String PROP_ISALLOWSHARE = "isallowshare";
	public static final String PROP_ISALLOWUPDATE = "isallowupdate";

	/**
	 * Hidden columns on strategy rows and their sub-rows holding the stored entry ids as Long;
	 * null or 0 marks a row not yet saved, and the update path uses these ids to match model rows
	 * to stored rows.
	 */
	public static final String PROP_ORGSTRTGY_ID = "orgstrtgy_id";
	public static final String PROP_FIELDSTRTGY_ID = "fieldstrtgy_id";
	public static final String PROP_ENTRYID = "id";
	
	/**
	 * Hidden header fields recording the current selection: the basedata entity key, the control
	 * view id, and the clicked tree node with its parent. Together they decide which strategy
	 * record is loaded and which one is saved.
	 */
	public static final String PROP_SEL_BASEDATANAME = "sel_basedataname";
	public static final String PROP_SEL_CTRLVIEWID = "sel_ctrlviewid";
	public static final String PROP_SEL_TREENODE = "sel_treenodeid";
	public static final String PROP_SEL_PARENTTREENODE = "sel_treenode_parentid";

	public static final String ENTITY_BASEDATAVIEW = "bd_basedataview";
	public static final String ENTITY_BDCTRLSTRTGY = "bd_bdctrlstrtgy";
	
	public static final String ENTITY_ORG_STRUCTURE = "bos_org_structure";
	public static final String ENTITY_ENTITYFORM = "bos_entityform";
	
	public static final String ENTRY_BASEDATA = "entry_basedata"; // 基础数据视图列表界面
	public static final String ENTRY_ORGSTRTGY = "entryentity"; // 管理组织的分录
	public static final String SUBENTRY_FIELDSTRTGY = "subentry_fieldstrtgy"; // 已选字段视图列表
	
	public static final String CTRL_BAR_NEW = "bar_new";
	public static final String CTRL_BAR_DELETE = "bar_delete";
	public static final String CTRL_BAR_SAVE = "bar_save";
	public static final String CTRL_BAR_REFRESH = "bar_refresh";
	public static final String CTRL_BAR_CLOSE = "bar_close";
	public static final String CTRL_TREEVIEW_CTRLVIEW = "treeview_ctrlview";
	public static final String PANEL_BDCTRLSTRTGY = "splitpanelap3";
	
	public static final String TOOLBAR_MAIN = "tbmain";
	public static final String TOOLBAR_BDVIEW = "advcontoolbar_bdview";
	public static final String TOOLBAR_ORGSTRTGY = "advcontoolbar_orgstrtgy";
	
	public static final String BTN_ORGSTRTGY_NEWROW = "orgstrtgy_newrow";
	public static final String BTN_ORGSTRTGY_DELROW = "orgstrtgy_delrow";
	
	/**
	 * Page cache keys. The for* keys hold comma-separated id lists that persist between requests
	 * until a save clears them; PAGECACHE_BDPROPLIST holds "fieldkey:label" pairs joined by
	 * commas.
	 */
	public static final String PGCACHE_HAS_SHOW_BDCTRLSTRTGY = "hasShowBdCtrlStrtgy";
	public static final String PGCACHE_FOR_DEL_BDVIEW_ROWS = "forDelBdViewRows";
	public static final String PGCACHE_FOR_UPDATE_BDVIEW_ROWS = "forUpdateBdViewRows";
	public static final String PGCACHE_FOR_DEL_BDSTRTGY_ORGSTRTY_ROWS = "forDel_BdStrtgy_OrgStrtgy_Rows";
	public static final String PGCACHE_TEMP_SELBDNAME = "tempSelBdName";
	public static final String PGCACHE_TEMP_SELCTRLVIEWID = "tempSelCtrlViewId";
	public static final String PAGECACHE_BDPROPLIST = "baseDataPropListCache";
	public static final String CALLBACKID_BEFORECLOSED = "beforeClosed";
	
	/**
	 * Passed through doSave to the checks: only SAVETYPE_SAVE shows the success notice, and
	 * SAVETYPE_BEFORE_ENTRYROWCLICK suppresses the duplicate-basedata message.
	 */
	public static final String SAVETYPE_BEFORE_ADD_BDVIEW = "SaveType_Before_Add_Bdview";
	public static final String SAVETYPE_BEFORE_CLOSE = "SaveType_Before_Close";
	public static final String SAVETYPE_BEFORE_TREENODECLICK = "SaveType_Before_TreeNodeClick";
	public static final String SAVETYPE_BEFORE_ENTRYROWCLICK = "SaveType_Before_EntryRowClick";
	public static final String SAVETYPE_SAVE = "SaveType_Save";
	
	public static final String CLSCLBKID_DELORGSTRTGYENTRY = "closeCallBackId_delOrgStrtgyEntry";
	public static final String PAGEID_BDCTRLSTRTGY = "bdCtrlStrtgyPageId";
	
	public static final String OP_NEW = "new";
	public static final String OP_SAVE = "save";
	public static final String OP_CLOSE = "close";
	public static final String OP_NEWENTRY_BDVIEW = "newentry_bdview";
	public static final String OP_ORGSTRTGY_DELENTRY = "deleteentry_orgstrtgy";
	public static final String OPTYPE_NEWENTRY = "newentry";
	
	public static final String BOS_FORM_BUSINESS = "bos-form-business";
	
	/**
	 * Keys of the node maps built by getTreeData and getChildNodesInfo; the isleaf value is
	 * compared against the string "false".
	 */
	public static final String PARENTID = "parentid";
	public static final String ISLEAF = "isleaf";
	public static final String FALSE = "false";
	
	/**
	 * Registers the listeners that route toolbar clicks to itemClick, basedata grid row clicks to
	 * entryRowClick, and tree events to treeNodeClick and queryTreeNodeChildren.
	 */
	public void initialize() {
		super.initialize();
		addItemClickListeners(TOOLBAR_MAIN);
		addClickListeners(BTN_ORGSTRTGY_DELROW,BTN_ORGSTRTGY_NEWROW);
		EntryGrid eg = this.getControl(ENTRY_BASEDATA);
		eg.addRowClickListener(this);
		TreeView treev = this.getControl(CTRL_TREEVIEW_CTRLVIEW);
		treev.addTreeNodeClickListener(this);
		treev.addTreeNodeQueryListener(this);
	}

	/**
	 * Removes the selected strategy rows from the grid and queues the stored ids of those that
	 * were persisted, so prepareForUpdate can drop them from the record on the next save. It runs
	 * from closedCallBack when the confirming form returns "ok".
	 */
	@SuppressWarnings("unchecked")
	private void deleteBdStrtgyFromView(){
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		final IDataModel model = this.getView().getService(IDataModel.class);		
		// Indices come from the client grid state; with no row selected the user gets a prompt and
		// nothing changes.
		int [] rowIndexs = proxy.getEntryState(ENTRY_ORGSTRTGY).getSelectedRows();
		
		if(rowIndexs.length > 0){
			ArrayList listCanDelete = new ArrayList();
			StringBuilder sbIds = new StringBuilder();
			// Every selected row is removed from the grid; only rows with a non-zero stored id add
			// that id to the queue. Example: selecting rows 0 and 2 with ids null and 11 deletes
			// both rows and queues "11".
			for(int i = 0; i < rowIndexs.length; i++){
				Long entryId = (Long) model.getEntryRowEntity(ENTRY_ORGSTRTGY, rowIndexs[i])
					.get(PROP_ORGSTRTGY_ID);
				if(entryId == null || entryId.longValue() == 0){
					listCanDelete.add(rowIndexs[i]);
				}else{
					listCanDelete.add(rowIndexs[i]);
					sbIds.append(entryId).append(",");
				}
			}
			
			// Drops the trailing comma left by the loop, so "11,12," becomes "11,12".
			String arrIds = sbIds.toString();
			if(arrIds.length() > 0){
				arrIds = arrIds.substring(0, arrIds.length() - 1);
			}
			
			String forDeleteRows = this.getPageCache().get(PGCACHE_FOR_DEL_BDSTRTGY_ORGSTRTY_ROWS);
			// The queued ids accumulate, e.g. "11,12" plus "13" gives "11,12,13". If no row had a
			// stored id, the queue is kept as it was.
			if(forDeleteRows != null && !forDeleteRows.trim().equals("")){
				arrIds = arrIds.length() > 0 ? forDeleteRows + "," + arrIds : forDeleteRows;
			}
			
			this.getPageCache().put(PGCACHE_FOR_DEL_BDSTRTGY_ORGSTRTY_ROWS, arrIds);
			
			if(listCanDelete.size() != 0){
				int[] canDelete = new int[listCanDelete.size()];
				for(int i = 0; i < listCanDelete.size(); i++){
					canDelete[i] = ((Integer)listCanDelete.get(i)).intValue();
				}
				// Rows are deleted only after all their ids were read, since deleting earlier
				// would shift the indices still being read.
				model.deleteEntryRows(ENTRY_ORGSTRTGY, canDelete);
			}
		}else{
			this.getView().showMessage(ResManager.loadKDString("请选中待删除行",
					"BdCtrlStrtgyDynmcFormPlugin_0",BOS_FORM_BUSINESS,new Object[0]));
		}
	}
	
	/**
	 * Runs when a form opened with the delete-strategy action id closes; the deletion goes ahead
	 * only when that form returns the string "ok".
	 */
	public void closedCallBack(ClosedCallBackEvent e) {
		String actionId = e.getActionId();
		if(actionId.equals(CLSCLBKID_DELORGSTRTGYENTRY) && "ok".equals(e.getReturnData())){
			deleteBdStrtgyFromView();
		}
	}

	/**
	 * Empties the strategy grid and its sub-rows in the model, walking backwards so that deleting
	 * a row does not shift the indices still to be visited.
	 */
	private void clearBdCtrlStrtgy(){
		IDataModel model = this.getModel();
		int entrySize = model.getEntryRowCount(ENTRY_ORGSTRTGY);
		for(int i = entrySize - 1;i >= 0; i--){
			// The sub-entry grid addresses the sub-rows of the current strategy row, so each row
			// is made current before its sub-rows are deleted by index.
			model.setEntryCurrentRowIndex(ENTRY_ORGSTRTGY, i);
			DynamicObject entryRow = model.getEntryRowEntity(ENTRY_ORGSTRTGY, i);
			DynamicObjectCollection subDoc = entryRow.getDynamicObjectCollection(SUBENTRY_FIELDSTRTGY);
			int subEntrySize = subDoc.size();
			for(int j = subEntrySize - 1; j >= 0; j--){
				model.deleteEntryRow(SUBENTRY_FIELDSTRTGY, j);
			}
			model.deleteEntryRow(ENTRY_ORGSTRTGY, i);
		}
	}

	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if(itemKey.equals(CTRL_BAR_SAVE)){
			doSave(SAVETYPE_SAVE);
		}else if(itemKey.equals(CTRL_BAR_DELETE)){
			deleteBdViewFromView();
		}else if(itemKey.equals(CTRL_BAR_REFRESH)){
			loadBdView();
			clearAll();
			EntryGrid eg = this.getControl(ENTRY_BASEDATA);
			int[] selectedRows = eg.getEntryState().getSelectedRows();
			if(selectedRows != null && selectedRows.length > 0){
				eg.entryRowClick(selectedRows[0]);
			}
		}
	}
	
	/**
	 * Reports whether anything would be lost by leaving the current selection: a view row without
	 * a stored id, queued view updates or deletions, a strategy row or sub-row without a stored
	 * id, or queued strategy deletions. It returns true at the first hit and false only when none
	 * is found.
	 */
	@SuppressWarnings("unchecked")
	private boolean checkUnSaved(){
		IDataModel dm = this.getModel();
		int entryRowCount = dm.getEntryRowCount(ENTRY_BASEDATA);
		String id;
		if(entryRowCount != 0){
			for(int i = 0; i < entryRowCount; i++){
				id = (String) dm.getValue(PROP_BDVIEW_ID, i);
				if(StringUtils.isEmpty(id) || id.trim().equals("0")){
					return true;
				}
			}
		}
		
		// 检查是否要更新了基础数据视图列表
		String forUpdateBdViewRows = this.getPageCache().get(PGCACHE_FOR_UPDATE_BDVIEW_ROWS);
		if(StringUtils.isNotEmpty(forUpdateBdViewRows)){
			return true;
		}
		
		// 检查是否要删除了基础数据视图列表
		String forDeleteBdViewRows = this.getPageCache().get(PGCACHE_FOR_DEL_BDVIEW_ROWS);
		if(StringUtils.isNotEmpty(forDeleteBdViewRows)){
			return true;
		}
						
		// 检查是否有未保存的相关信息
		int dmEntryRowCount = dm.getEntryRowCount(ENTRY_ORGSTRTGY);
		for(int i = 0; i < dmEntryRowCount; i++){
			Object dmEntryId = dm.getValue(PROP_ORGSTRTGY_ID, i);
			if(dmEntryId == null || ((Long)dmEntryId).longValue() == 0){
				return true;
			}
			
			// Sub-row counts and values are read for the current strategy row, so each row is made
			// current in turn; the current row is left at the last one visited.
			dm.setEntryCurrentRowIndex(ENTRY_ORGSTRTGY, i);
			int subEntrySize = dm.getEntryRowCount(SUBENTRY_FIELDSTRTGY);
			for(int j = 0; j < subEntrySize; j++){
				Long dmSubEntryId = (Long) dm.getValue(PROP_FIELDSTRTGY_ID, j);
				if(dmSubEntryId == null || dmSubEntryId.longValue() == 0){
					return true;
				}
			}
		}
		
		String forDeleteBdStrtgyRows = this.getPageCache().get(PGCACHE_FOR_DEL_BDSTRTGY_ORGSTRTY_ROWS);
		if(StringUtils.isNotEmpty(forDeleteBdStrtgyRows)){
			return true;
		}		
		return false;
	}

	/**
	 * Handles the save-before-close prompt: Yes saves and closes only when the save succeeds, so a
	 * failed check keeps the form open; No closes without saving; any other answer leaves the form
	 * as it is.
	 */
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
		String callBackId = mbce.getCallBackId();
		if(callBackId.equals(CALLBACKID_BEFORECLOSED)){
			if (mbce.getResult().equals(MessageBoxResult.Yes)) {
				boolean saveStatus = doSave(SAVETYPE_BEFORE_CLOSE);
				if(saveStatus){
					this.getView().invokeOperation(OP_CLOSE);
				}
			}else if(mbce.getResult().equals(MessageBoxResult.No)){
				this.getView().invokeOperation(OP_CLOSE);
			}
		}
	}
	
	/**
	 * Rebuilds the basedata grid from every stored basedata view: all existing grid rows are
	 * deleted first, then one row per record is created and filled with its id, basedata and
	 * control view id.
	 */
	@SuppressWarnings("unchecked")
	private void loadBdView(){
		IDataModel model = this.getModel();
		int entryCount = model.getEntryRowCount(ENTRY_BASEDATA);
		if(entryCount != 0){
			int[] arrForDelRowIndice = new int[entryCount];
			for(int i=0; i < arrForDelRowIndice.length; i++){
				arrForDelRowIndice[i] = i;
			}
			model.deleteEntryRows(ENTRY_BASEDATA, arrForDelRowIndice);
		}
		
		ORM orm = ORM.create();
		DynamicObjectCollection entryBdview = 
					orm.query(ENTITY_BASEDATAVIEW, null);
		if(entryBdview != null){
			int bdViewEntrySize = entryBdview.size();
			if(bdViewEntrySize != 0){
				// Rows are created in one batch and then filled by index, so stored record i lands
				// in grid row i.
				model.batchCreateNewEntryRow(ENTRY_BASEDATA, bdViewEntrySize);
				for(int i = 0; i < bdViewEntrySize; i++){
					DynamicObject row = entryBdview.get(i);
					model.setValue(PROP_BDVIEW_ID, row.get(PROP_ID), i);
					model.setValue(PROP_BASEDATA, row.get(PROP_BASEDATA), i);
					// The control view is set by its Long id; each stored view must reference a
					// control view for this cast and lookup to succeed.
					Long ctrlViewId = (Long) ((DynamicObject)row.get(PROP_CTRLVIEW)).get(PROP_ID);
					model.setValue(PROP_CTRLVIEW, ctrlViewId, i);
				}
			}
		}
	}
	
	/**
	 * Saves in a fixed order: views first, because saveBdCtrlStrtgy finds the selected view's id
	 * in the grid only once that view is stored. If the view save fails its checks, the strategy
	 * is not saved and false is returned.
	 */
	private boolean doSave(String saveType) {
		boolean saveBdViewStatus = saveBasedataView(saveType);
		if(saveBdViewStatus){
			saveBdCtrlStrtgy();
			if(saveType.equals(SAVETYPE_SAVE)){
				this.getView().showSuccessNotification(
						ResManager.loadKDString("保存成功",
								"BdCtrlStrtgyDynmcFormPlugin_1",BOS_FORM_BUSINESS,new Object[0]),
								Integer.valueOf(2000));
			}
			// Sends the ids written back into the model during the save to the client.
			this.getView().updateView();
			return true;
		}
		return false;
	}
	
	/**
	 * After a strategy load, selects and clicks the first strategy row so its sub-rows are shown;
	 * with zero or one row nothing is done.
	 */
	private void focusEntryFirstRow(){
		int entrySize = this.getModel().getEntryRowCount(ENTRY_ORGSTRTGY);
		if(entrySize > 1){
			EntryGrid eg = 
					(EntryGrid) this.getView().getControl(ENTRY_ORGSTRTGY);
			eg.selectRows(0);
			eg.entryRowClick(0);
		}
	}
	
	/**
	 * Fills the basedata grid when the form data is created. Clearing the update queue afterwards
	 * means the freshly loaded rows start with nothing pending to save.
	 */
	public void afterCreateNewData(EventObject e){
		super.afterCreateNewData(e);
		loadBdView();
		this.getPageCache().put(PGCACHE_FOR_UPDATE_BDVIEW_ROWS, null);
	}
	
	/**
	 * Saves the strategy rows shown in the grid as the record of the selected view and
	 * organization, inserting it when none is stored yet and updating it otherwise.
	 */
	private void saveBdCtrlStrtgy(){
		String selBdName = (String) this.getModel().getValue(PROP_SEL_BASEDATANAME);
		String selCtrlViewId = (String) this.getModel().getValue(PROP_SEL_CTRLVIEWID);
		String selTreeNode = (String) this.getModel().getValue(PROP_SEL_TREENODE);
		IDataModel dm = this.getModel();
		String selBdIdViewId = null;
		// The selection key joins the basedata key and control view id with an underscore, e.g.
		// "abc" and "1001" give "abc_1001", the same form findBdViewId builds for each grid row.
		if(StringUtils.isNotEmpty(selBdName) && StringUtils.isNotEmpty(selCtrlViewId)){
			selBdIdViewId = selBdName + "_" + selCtrlViewId;
		}
		if(StringUtils.isNotEmpty(selBdIdViewId)){
			String bdViewId = this.findBdViewId(selBdIdViewId);
			// The strategy is saved only when the selected basedata row already has a persisted
			// view id and an organization node is selected. With no strategy rows and no stored
			// record the method returns before touching the database; a stored record then has
			// its rows cleared.
			if(StringUtils.isNotEmpty(bdViewId) && StringUtils.isNotEmpty(selTreeNode)){
				MainEntityType met = EntityMetadataCache.getDataEntityType(ENTITY_BDCTRLSTRTGY);
				int dmEntryRowCount = dm.getEntryRowCount(ENTRY_ORGSTRTGY);
				if(dmEntryRowCount == 0 && this.ifExistBdCtrlStrtgy(bdViewId, Long.parseLong(selTreeNode)) == null){
					return;
				}
				
				// The stored record is queried again here; the earlier query only decides the
				// early return.
				DynamicObject entity = this.ifExistBdCtrlStrtgy(bdViewId, Long.parseLong(selTreeNode));
				boolean needInsert = false;
				// A new record takes the current user as both creator and modifier; on an update
				// only the modifier and modify time change.
				String creator = RequestContext.get().getUserId();
				Date curDate = TimeServiceHelper.getCurrentUserTime();
				if(entity == null){
					entity = new DynamicObject(met);
					entity.set(PROP_BASEDATAVIEW, bdViewId);
					entity.set(PROP_CU, selTreeNode);
					entity.set(PROP_CREATOR, creator);
					entity.set(PROP_CREATETIME, curDate);
					needInsert = true;
				}
				entity.set(PROP_MODIFIER, creator);
				entity.set(PROP_MODIFYTIME, curDate);
				
				// Child rows are filled before the write, and the generated entry ids are written
				// back into the model, so a later save updates these rows instead of adding them
				// again.
				this.setBdCtrlStrtgyEntryValue(entity, needInsert);
				ORM orm = ORM.create();
				if(needInsert){
					orm.insert(entity);
				}else{
					orm.update(entity);
				}
			}
		}
	}
	
	/**
	 * For a new record, copies each model strategy row into the record with fresh ids through
	 * addEntryToEntity.
	 */
	@SuppressWarnings("unchecked")
	private void prepareForInsert(DynamicObject entity){
		IDataModel dm = this.getModel();
		
		ORM orm = ORM.create();
		DynamicObjectCollection dmEntry = dm.getEntryEntity(ENTRY_ORGSTRTGY);
		int dmEntryRowCount = dm.getEntryRowCount(ENTRY_ORGSTRTGY);
		DynamicObjectCollection entityEntry = entity.getDynamicObjectCollection(ENTRY_ORGSTRTGY);
		for(int i = 0; i < dmEntryRowCount; i++){
			DynamicObject dmEntryRow = dmEntry.get(i);
			addEntryToEntity(orm, entityEntry, dmEntryRow, dm, i);
		}
	}
	
	/**
	 * Builds a stored strategy row from model row i, giving it and each of its sub-rows a new long
	 * id from the ORM and writing those ids into the model's hidden id columns. After this,
	 * checkUnSaved no longer sees the row as new.
	 */
	@SuppressWarnings("unchecked")
	private void addEntryToEntity(
			ORM orm, DynamicObjectCollection entityEntry,
			DynamicObject dmEntryRow, IDataModel dm, int i){
		DynamicObject entityEntryRow = 
				new DynamicObject(entityEntry.getDynamicCollectionItemPropertyType());
		
		// The entry type is addressed by its path from the main entity,
		// "bd_bdctrlstrtgy.entryentity"; the sub-entry path below adds ".subentry_fieldstrtgy".
		final IDataEntityType detEntry = orm.getDataEntityType(ENTITY_BDCTRLSTRTGY + "." + ENTRY_ORGSTRTGY);
		Long entryId = orm.genLongId(detEntry);
		entityEntryRow.set(PROP_ID, entryId);
		dm.setValue(PROP_ORGSTRTGY_ID, entryId, i);
		entityEntryRow.set(PROP_CREATEORG, dmEntryRow.get(PROP_CREATEORG));
		entityEntryRow.set(PROP_MANAGESTRATEGY, dmEntryRow.get(PROP_MANAGESTRATEGY));
		entityEntryRow.set(PROP_CTRLTYPE, dmEntryRow.get(PROP_CTRLTYPE));
		entityEntryRow.set(PROP_CTRLSTRATEGY, dmEntryRow.get(PROP_CTRLSTRATEGY));
		
		DynamicObjectCollection entitySubEntry = entityEntryRow.getDynamicObjectCollection(SUBENTRY_FIELDSTRTGY);
		DynamicObjectCollection dmSubEntry = dmEntryRow.getDynamicObjectCollection(SUBENTRY_FIELDSTRTGY);
		for(int j = 0; j < dmSubEntry.size(); j++){
			DynamicObject dmSubEntryRow = dmSubEntry.get(j);
			
			DynamicObject entitySubEntryRow =
					new DynamicObject(entitySubEntry.getDynamicCollectionItemPropertyType());
			final IDataEntityType detSubEntry = orm.getDataEntityType(ENTITY_BDCTRLSTRTGY + "." + ENTRY_ORGSTRTGY + "." + SUBENTRY_FIELDSTRTGY);
			Long subEntryId = orm.genLongId(detSubEntry);
			entitySubEntryRow.set(PROP_ID, subEntryId);
			
			// The sub-entry id column belongs to the current strategy row, so row i is made
			// current before writing the id of sub-row j.
			dm.setEntryCurrentRowIndex(ENTRY_ORGSTRTGY, i);
			dm.setValue(PROP_FIELDSTRTGY_ID, subEntryId, j);
			
			entitySubEntryRow.set(PROP_FIELDNUMBER, dmSubEntryRow.get(PROP_FIELDNUMBER));
			entitySubEntryRow.set(PROP_FIELDNAME, dmSubEntryRow.get(PROP_FIELDNAME));
			entitySubEntryRow.set(PROP_ISALLOWSHARE, dmSubEntryRow.get(PROP_ISALLOWSHARE));
			entitySubEntryRow.set(PROP_ISALLOWUPDATE, dmSubEntryRow.get(PROP_ISALLOWUPDATE));
			
			entitySubEntry.add(entitySubEntryRow);
		}
		entityEntry.add(entityEntryRow);
	}
	
	/**
	 * Finds the stored strategy row whose id equals the model row's id and copies the four
	 * strategy fields onto it; when no stored row matches, nothing changes. Sub-rows are then
	 * merged into that stored row.
	 */
	@SuppressWarnings("unchecked")
	private void updateEntryToEntity(
			ORM orm, DynamicObjectCollection entityEntry,
			DynamicObject dmEntryRow, IDataModel dm, int index){
		int entryCount = entityEntry.size();
		DynamicObject entityEntryRow;
		Long entityEntryID;
		Long dmEntityEntryId;
		for(int i = 0; i < entryCount; i++){
			entityEntryRow = entityEntry.get(i);
			entityEntryID = (Long)entityEntryRow.get(PROP_ID);
			// Read through String.valueOf and parsed, so a Long or its string form both work; the
			// caller passes only rows with a non-zero id, so a value is present.
			dmEntityEntryId = 
				Long.parseLong(String.valueOf(dm.getValue(PROP_ORGSTRTGY_ID, index)));
			if(entityEntryID.equals(dmEntityEntryId)){
				entityEntryRow.set(PROP_CREATEORG, dmEntryRow.get(PROP_CREATEORG));
				entityEntryRow.set(PROP_MANAGESTRATEGY, dmEntryRow.get(PROP_MANAGESTRATEGY));
				entityEntryRow.set(PROP_CTRLTYPE, dmEntryRow.get(PROP_CTRLTYPE));
				entityEntryRow.set(PROP_CTRLSTRATEGY, dmEntryRow.get(PROP_CTRLSTRATEGY));
				
				DynamicObjectCollection entitySubEntry = entityEntryRow.getDynamicObjectCollection(SUBENTRY_FIELDSTRTGY);
				int subEntryCount = entitySubEntry.size();
				DynamicObjectCollection dmSubEntry = dmEntryRow.getDynamicObjectCollection(SUBENTRY_FIELDSTRTGY);
				for(int j = 0; j < dmSubEntry.size(); j++){
					DynamicObject dmSubEntryRow = dmSubEntry.get(j);
					
					// Model sub-rows with a null or zero id are added with new ids. Other sub-rows
					// are matched by id.
					dm.setEntryCurrentRowIndex(ENTRY_ORGSTRTGY, index);
					Object dmSubId = dm.getValue(PROP_FIELDSTRTGY_ID, j);
					if(dmSubId == null || ((Long)dmSubId).longValue() == 0){
						DynamicObject newSubEntryRow =
								new DynamicObject(entitySubEntry.getDynamicCollectionItemPropertyType());
						final IDataEntityType detSubEntry = orm.getDataEntityType(ENTITY_BDCTRLSTRTGY + "." + ENTRY_ORGSTRTGY + "." + SUBENTRY_FIELDSTRTGY);
						Long subEntryId = orm.genLongId(detSubEntry);
						newSubEntryRow.set(PROP_ID, subEntryId);
						dm.setValue(PROP_FIELDSTRTGY_ID, subEntryId, j);
						newSubEntryRow.set(PROP_FIELDNUMBER, dmSubEntryRow.get(PROP_FIELDNUMBER));
						newSubEntryRow.set(PROP_FIELDNAME, dmSubEntryRow.get(PROP_FIELDNAME));
						newSubEntryRow.set(PROP_ISALLOWSHARE, dmSubEntryRow.get(PROP_ISALLOWSHARE));
						newSubEntryRow.set(PROP_ISALLOWUPDATE, dmSubEntryRow.get(PROP_ISALLOWUPDATE));
						entitySubEntry.add(newSubEntryRow);
						continue;
					}
					// Stored sub-rows with no matching model sub-row are kept unchanged; only
					// matched ones are overwritten.
					for(int k = 0; k < subEntryCount; k++){
						DynamicObject entitySubEntryRow = entitySubEntry.get(k);
						Long entitySubEntryID = entitySubEntryRow.getLong(PROP_ID);
						dm.setEntryCurrentRowIndex(ENTRY_ORGSTRTGY, index);
						Long dmEntitySubEntryId = 
							Long.parseLong(String.valueOf(dm.getValue(PROP_FIELDSTRTGY_ID, j)));
						
						if(entitySubEntryID.equals(dmEntitySubEntryId)){
							entitySubEntryRow.set(PROP_FIELDNUMBER, dmSubEntryRow.get(PROP_FIELDNUMBER));
							entitySubEntryRow.set(PROP_FIELDNAME, dmSubEntryRow.get(PROP_FIELDNAME));
							entitySubEntryRow.set(PROP_ISALLOWSHARE, dmSubEntryRow.get(PROP_ISALLOWSHARE));
							entitySubEntryRow.set(PROP_ISALLOWUPDATE, dmSubEntryRow.get(PROP_ISALLOWUPDATE));
							break;
						}
					}
				}
				// Entry ids are unique, so the search stops at the first matching stored row.
				break;
			}
		}
	}
	
	/**
	 * Chooses the copy path: a new record gets every grid row added, while an existing record is
	 * merged with the grid.
	 */
	private void setBdCtrlStrtgyEntryValue(DynamicObject entity, boolean needInsert){
		if(needInsert){
			prepareForInsert(entity);			
		}else{
			prepareForUpdate(entity);			
		}
	}
	
	/**
	 * Merges the model's strategy rows into the stored record: rows without an id are added, rows
	 * with one are updated in place, then queued deleted ids are removed. With an empty grid the
	 * record is left with no rows and the deletion queue is cleared.
	 */
	@SuppressWarnings("unchecked")
	private void prepareForUpdate(DynamicObject entity){
		IDataModel dm = this.getModel();
		ORM orm = ORM.create();
		
		DynamicObjectCollection dmEntry = 
					dm.getEntryEntity(ENTRY_ORGSTRTGY);
		int dmEntryRowCount = dm.getEntryRowCount(ENTRY_ORGSTRTGY);
		DynamicObjectCollection entityEntry = entity.getDynamicObjectCollection(ENTRY_ORGSTRTGY);
		if(dmEntryRowCount != 0){
			for(int i = 0; i < dmEntryRowCount; i++){
				DynamicObject dmEntryRow = dmEntry.get(i);
				Object entryId = dm.getValue(PROP_ORGSTRTGY_ID, i);
				if(entryId == null || ((Long)entryId).longValue() == 0){
					addEntryToEntity(orm, entityEntry, dmEntryRow, dm, i);
				}else{
					updateEntryToEntity(orm, entityEntry, dmEntryRow, dm, i);
				}
			}
			
			String forDeleteRows = 
					this.getPageCache().get(PGCACHE_FOR_DEL_BDSTRTGY_ORGSTRTY_ROWS);
			if(StringUtils.isNotEmpty(forDeleteRows)){
				// Example: a queue of "11,12" removes the stored rows with ids 11 and 12, and
				// since deleteBdCtrlStrtgy returns true the queue is then emptied.
				String[] arrDelEntryIds = forDeleteRows.split(",");
				boolean delBdCtrlStrtgyStatus = deleteBdCtrlStrtgy(entity, arrDelEntryIds);
				if(delBdCtrlStrtgyStatus){
					this.getPageCache().put(PGCACHE_FOR_DEL_BDSTRTGY_ORGSTRTY_ROWS, null);
				}
			}
		}else{
			clearEntryEntity(entityEntry);
			this.getPageCache().put(PGCACHE_FOR_DEL_BDSTRTGY_ORGSTRTY_ROWS, null);
		}
	}

	private void deleteFromEntity(DynamicObjectCollection entityEntry, DynamicObject dmRow){
		Long orgStrtgy_id = (Long) dmRow.get(PROP_ORGSTRTGY_ID);
		if(orgStrtgy_id == null || orgStrtgy_id.longValue() == 0){
			return;
		}else{
			for(DynamicObject entityEntryRow: entityEntry){
				Long entryId = (Long) entityEntryRow.get(PROP_ID);
				if(entryId.equals(orgStrtgy_id)){
					entityEntry.remove(entityEntryRow);
					break;
				}
			}
		}
	}

	private DynamicObject findEntryRow(DynamicObjectCollection entityEntry, Object orgStrtgy_id){
		DynamicObject ret = null;
		Long id = (Long)orgStrtgy_id;
		
		return ret;
	}
	
	/**
	 * Removes every stored strategy row and its sub-rows, walking from the end so removals do not
	 * shift the indices still to be visited.
	 */
	private void clearEntryEntity(DynamicObjectCollection entityEntry){
		int entityEntrySize = entityEntry.size();
		for(int i = entityEntrySize - 1; i >= 0; i--){
			DynamicObject entryRow = entityEntry.get(i);
			DynamicObjectCollection entitySubEntry = entryRow.getDynamicObjectCollection(SUBENTRY_FIELDSTRTGY); 
			int subEntrySize = entitySubEntry.size();
			for(int j = subEntrySize - 1; j >= 0; j--){
				entitySubEntry.remove(j);
			}
			entityEntry.remove(i);
		}
	}
	
	/**
	 * Checks exact membership in the comma-separated update queue, e.g. "a,b" contains "b" but not
	 * "ab"; an empty queue gives false.
	 */
	private boolean isInBdViewUpdateCache(String id){
		String forUpdateRows = this.getPageCache().get(PGCACHE_FOR_UPDATE_BDVIEW_ROWS);
		if(StringUtils.isNotEmpty(forUpdateRows)){
			String[] arrUpdateRows = forUpdateRows.split(",");
			for(int i = 0; i < arrUpdateRows.length; i++){
				if(id.equals(arrUpdateRows[i])){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Persists the basedata grid: new rows are inserted with generated ids, rows queued as changed
	 * are reloaded, overwritten and saved, and queued deleted views are removed along with their
	 * strategy records. The integrity and uniqueness checks run before anything is written, and a
	 * failure returns false. With an empty grid only the deletion step can do work.
	 */
	@SuppressWarnings("unchecked")
	private boolean saveBasedataView(String saveType){
		ORM orm = ORM.create();
		// Remembers the grid row of each new object so the generated id can be written back to
		// that row after the save.
		HashMap<DynamicObject, Integer> insertMap = new HashMap<DynamicObject, Integer>();
		ArrayList<DynamicObject> insertList = new ArrayList<DynamicObject>();
		ArrayList<DynamicObject> updateList = new ArrayList<DynamicObject>();
		MainEntityType met = EntityMetadataCache.getDataEntityType(ENTITY_BASEDATAVIEW);	
		int entryRowCount = this.getModel().getEntryRowCount(ENTRY_BASEDATA);
		DynamicObjectCollection entry = this.getModel().getEntryEntity(ENTRY_BASEDATA);
		if(entryRowCount != 0){
			// 检查信息的完整性
			if(!this.checkDataIntegrity(saveType)){				
				return false;
			}
			
			for(int i = 0; i < entryRowCount; i++){
				DynamicObject row = entry.get(i);
				String id = (String) row.get(PROP_BDVIEW_ID);
				DynamicObject dObj = null;
				// 新增数据
				if(StringUtils.isEmpty(id) || id.trim().equals("0")){
					dObj = new DynamicObject(met);				
					insertList.add(dObj);
					insertMap.put(dObj, i);
				// 更新数据
				}else{
					// Stored rows are rewritten only when their id is in the update queue; other
					// stored rows are skipped, as is a queued id whose record is no longer found.
					if(isInBdViewUpdateCache(id)){
						dObj = orm.getById(ENTITY_BASEDATAVIEW, id);
						if(dObj != null){
							updateList.add(dObj);
						}
					}
				}
				
				if(dObj != null){
					// 集合中包含指定对象
					if(insertList.contains(dObj)){
						// 为基础数据视图实体对象赋id值
						String uuid16 = Uuid16.create().toString();
						// New views get their id from Uuid16, which is why view ids are handled as
						// strings throughout this form.
						dObj.set(PROP_ID, uuid16);
					}
					
					dObj.set(PROP_BASEDATA, row.get(PROP_BASEDATA));
					dObj.set(PROP_CTRLVIEW, row.get(PROP_CTRLVIEW));
				}
			}
			
			// Uniqueness is checked after the objects are filled but before any save, so a
			// duplicate basedata stops the whole save.
			if(!checkBaseDataUniqueness(saveType)){
				return false;
			}
		}
		if(insertList.size() != 0){
			// 批量保存
			DynamicObject[] arrInsertDobj = new DynamicObject[insertList.size()];
			arrInsertDobj = insertList.toArray(arrInsertDobj);
			SaveServiceHelper.save(arrInsertDobj);
			
			// Writes each new id back into its grid row, e.g. the object created for row 3 sets
			// row 3's view id, so a later save treats that row as stored.
			for(DynamicObject insertedDObj : arrInsertDobj){		
				Integer rowIndex = insertMap.get(insertedDObj);
				getModel().setValue(PROP_BDVIEW_ID, insertedDObj.get(PROP_ID), rowIndex.intValue());
			}
		}
		
		String forDeleteRows = this.getPageCache().get(PGCACHE_FOR_DEL_BDVIEW_ROWS);
		if(StringUtils.isNotEmpty(forDeleteRows)){			
			String[] arrDelRowIds = forDeleteRows.split(",");
			// Strategy records that point to the deleted views are removed first, then the views
			// themselves; the queue is cleared only after both calls.
			boolean delBdCtrlStrtgyStatus = deleteBdCtrlStrtgyByBdViewId(arrDelRowIds);
			if(delBdCtrlStrtgyStatus){
				final MainEntityType bdViewType = EntityMetadataCache.getDataEntityType(ENTITY_BASEDATAVIEW);
				DeleteServiceHelper.delete(bdViewType, arrDelRowIds);
				
				this.getPageCache().put(PGCACHE_FOR_DEL_BDVIEW_ROWS, null);
			}
		}
		
		if(updateList.size() != 0){
			// 批量保存
			DynamicObject[] arrUpdateDobj = new DynamicObject[updateList.size()];
			arrUpdateDobj = updateList.toArray(arrUpdateDobj);
			SaveServiceHelper.save(arrUpdateDobj);

			this.getPageCache().put(PGCACHE_FOR_UPDATE_BDVIEW_ROWS, null);
		}	
		return true;
	}
		
	/**
	 * Finds every strategy record whose basedataview is among the given ids and deletes them by
	 * primary key; it returns true once the delete call has returned.
	 */
	@SuppressWarnings("unchecked")
	private boolean deleteBdCtrlStrtgyByBdViewId(String[] arrId){
		MainEntityType bdCtrlStrtgyType = 
				EntityMetadataCache.getDataEntityType(ENTITY_BDCTRLSTRTGY);
		DynamicObjectCollection doc =
				QueryServiceHelper.query(
					this.getClass().getName(), ENTITY_BDCTRLSTRTGY, 
					PROP_ID, new QFilter[]{new QFilter(PROP_BASEDATAVIEW, "in", arrId)}, null);
		Long arrBdCtrlStrtgyId[] = new Long[doc.size()];
		for(int i = 0; i < doc.size(); i++){
			arrBdCtrlStrtgyId[i] = doc.get(i).getLong(PROP_ID);
		}
		DeleteServiceHelper.delete(bdCtrlStrtgyType, arrBdCtrlStrtgyId);
		return true;
	}
	
	/**
	 * Removes from the record each strategy row whose id appears in arrId, walking backwards so
	 * removals do not shift unvisited rows. Every id string must parse as a long.
	 */
	@SuppressWarnings("unchecked")
	private boolean deleteBdCtrlStrtgy(DynamicObject entity, String[] arrId){
		
		DynamicObjectCollection doc = entity.getDynamicObjectCollection(ENTRY_ORGSTRTGY);
		int entrySize = doc.size();
		for(int i = entrySize - 1; i >= 0; i--){
			DynamicObject entry = doc.get(i);
			Long entryId = (Long) entry.get(PROP_ID);
			
			for(int j = 0; j < arrId.length; j++){
				Long id = Long.parseLong(arrId[j]);
				if(entryId.equals(id)){
					doc.remove(i);
					break;
				}
			}
		}
		return true;
	}
	
	/**
	 * Returns false at the first grid row whose basedata was already used by an earlier row,
	 * showing that row's seq in a message unless called before a row click. Scanning stops at the
	 * first row with no basedata, so rows after it are not compared. Example: rows 1 and 3 use the
	 * same entity, so row 3 is reported.
	 */
	@SuppressWarnings("unchecked")
	private boolean checkBaseDataUniqueness(String saveType){
		DynamicObjectCollection entry = this.getModel().getEntryEntity(ENTRY_BASEDATA);
		
		HashMap<String, String> map = new HashMap<String, String>();
		for(DynamicObject row: entry){
			if(row.get(PROP_BASEDATA) == null){
				break;
			}
			
			String id = ((DynamicObject)row.get(PROP_BASEDATA)).get(PROP_ID).toString();
			Object seq = row.get(PROP_SEQ);
			if(map.get(id) != null){
				if(!saveType.equals(SAVETYPE_BEFORE_ENTRYROWCLICK)){
					this.getView().showMessage(ResManager.loadKDString("第",
							"BdCtrlStrtgyDynmcFormPlugin_2",BOS_FORM_BUSINESS,new Object[0]) + seq + ResManager.loadKDString("行的“基础数据”重复了",
									"BdCtrlStrtgyDynmcFormPlugin_3",BOS_FORM_BUSINESS,new Object[0]));
				}
				return false;
			}
			map.put(id, id);
		}
		return true;
	}
	
	/**
	 * Fails at the first grid row missing its basedata or control view. The message is shown only
	 * when that row's seq differs from the first selected index plus one, so the row being edited
	 * (seq 2 at index 1) raises no prompt; with no selection nothing is shown, but false is still
	 * returned.
	 */
	@SuppressWarnings("unchecked")
	private boolean checkDataIntegrity(String saveType){
		DynamicObjectCollection entry = this.getModel().getEntryEntity(ENTRY_BASEDATA);		
		for(DynamicObject row: entry){
			Object basedata = (Object) row.get(PROP_BASEDATA);
			Object ctrlview = (Object) row.get(PROP_CTRLVIEW);
			// seq is cast to Integer here; checkBaseDataUniqueness reads it only as an Object for
			// its message.
			Integer seq = (Integer) row.get(PROP_SEQ);
			if(basedata == null || ctrlview == null){
				EntryGrid eg = (EntryGrid) this.getControl(ENTRY_BASEDATA);
				eg.getEntryState().getFocusField();
				int[]arrFocusRows = eg.getEntryState().getSelectedRows();
				if(arrFocusRows != null && arrFocusRows.length != 0){
					if(arrFocusRows[0] + 1 != seq){
						this.getView().showMessage(ResManager.loadKDString("第",
								"BdCtrlStrtgyDynmcFormPlugin_2",BOS_FORM_BUSINESS,new Object[0]) + seq + ResManager.loadKDString("行:信息维护不完整",
										"BdCtrlStrtgyDynmcFormPlugin_4",BOS_FORM_BUSINESS,new Object[0]));
					}
				}
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Follows the same pattern as the strategy deletion, for the basedata grid: all selected rows
	 * leave the grid and the ids of stored views are queued for saveBasedataView. Afterwards the
	 * tree, strategy grid and selection are reset, and a click is replayed on the first
	 * still-selected row.
	 */
	@SuppressWarnings("unchecked")
	private void deleteBdViewFromView(){
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		final IDataModel model = this.getView().getService(IDataModel.class);		
		int [] rowIndexs = proxy.getEntryState(ENTRY_BASEDATA).getSelectedRows();
		
		if(rowIndexs.length > 0){
			ArrayList listCanDelete = new ArrayList();
			StringBuilder sbIds = new StringBuilder();
			for(int i = 0; i < rowIndexs.length; i++){
				String id = model.getEntryRowEntity(ENTRY_BASEDATA, rowIndexs[i]).get(PROP_BDVIEW_ID).toString();
				if(id == null || id.equals("0")){
					listCanDelete.add(rowIndexs[i]);
				}else{
					listCanDelete.add(rowIndexs[i]);
					sbIds.append(id).append(",");
				}
			}

			String arrIds = sbIds.toString();
			if(arrIds.length() > 0){
				arrIds = arrIds.substring(0, arrIds.length() - 1);
			}
			
			String forDeleteRows = this.getPageCache().get(PGCACHE_FOR_DEL_BDVIEW_ROWS);
			if(forDeleteRows != null && !forDeleteRows.trim().equals("")){
				arrIds = forDeleteRows + "," + arrIds;
			}
			
			this.getPageCache().put(PGCACHE_FOR_DEL_BDVIEW_ROWS, arrIds);
			
			if(listCanDelete.size() != 0){
				int[] canDelete = new int[listCanDelete.size()];
				for(int i = 0; i < listCanDelete.size(); i++){
					canDelete[i] = ((Integer)listCanDelete.get(i)).intValue();
				}
				model.deleteEntryRows(ENTRY_BASEDATA, canDelete);
			}
			clearAll();
			EntryGrid eg = this.getControl(ENTRY_BASEDATA);
			int[] selectedRows = eg.getEntryState().getSelectedRows();
			if(selectedRows != null && selectedRows.length > 0){
				eg.entryRowClick(selectedRows[0]);
			}
		}else{
			this.getView().showMessage(ResManager.loadKDString("请选中待删除行",
					"BdCtrlStrtgyDynmcFormPlugin_0",BOS_FORM_BUSINESS,new Object[0]));
		}
	}
	
	/**
	 * Queues a stored view id to be rewritten on the next save; unsaved rows (empty or "0") are
	 * skipped, since insertion already covers them.
	 */
	private void recordBdViewUpdate(String bdViewId){
		if(StringUtils.isEmpty(bdViewId) || bdViewId.trim().equals("0")){
			return;
		}
		// 记录需要更新的基础数据视图信息
		String forUpdateRows = this.getPageCache().get(PGCACHE_FOR_UPDATE_BDVIEW_ROWS);
		if(StringUtils.isNotEmpty(forUpdateRows)){
			// The test is String.contains on the whole queue, e.g. a queue of "a1,b2" with id "b2"
			// returns early without adding it again.
			if(forUpdateRows.contains(bdViewId)){
				return;
			}else{
				forUpdateRows = forUpdateRows + "," + bdViewId;
			}
		}else{
			forUpdateRows = bdViewId;
		}
		this.getPageCache().put(PGCACHE_FOR_UPDATE_BDVIEW_ROWS, forUpdateRows);
	}
	
	/**
	 * Reacts to edits by field name, reading only the first entry of the change set.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		ChangeData changeData = e.getChangeSet()[0];
		// A new control view rebuilds the tree for that view and marks the row's stored view, if
		// it has one, for rewrite on the next save.
		if(propName.equals(PROP_CTRLVIEW)){
			DynamicObject ctrlView = (DynamicObject) changeData.getNewValue();
			
			// A cleared control view field gives a null id, and nothing below is done.
			Long ctrlViewId = ctrlView == null ? null : ctrlView.getLong(PROP_ID); 
			String strCtrlViewId = "";
			
			if(ctrlViewId != null){
				strCtrlViewId = ctrlViewId.toString();
				this.getModel().setValue(PROP_SEL_CTRLVIEWID, strCtrlViewId);
				
				// 根据新选定的控制视图初始化树
				List<Map<String, String>> rootNodeList = getTreeData(ctrlViewId);
				initTree(rootNodeList);
				
				String bdViewId = (String) changeData.getDataEntity().get(PROP_BDVIEW_ID);
				recordBdViewUpdate(bdViewId);
			}
		}else if(propName.equals(PROP_BASEDATA)){
			// The basedata's primary key is its entity key string; it becomes the selected
			// basedata name that loadBaseDataProp later reads as an entity type.
			DynamicObject baseData = (DynamicObject) changeData.getNewValue();
			String bdName = baseData == null ? null : (String)baseData.getPkValue();
			this.getModel().setValue(PROP_SEL_BASEDATANAME, bdName);
			
			String bdViewId = (String) changeData.getDataEntity().get(PROP_BDVIEW_ID);
			recordBdViewUpdate(bdViewId);
			// An empty save type lets the duplicate message show right away.
			checkBaseDataUniqueness("");
		}else if(propName.equals(PROP_CREATEORG)){
			// Choosing a creating organization fills the selected strategy row's sub-rows with the
			// basedata's visible fields, but only once a basedata is selected.
			String baseDataName = (String) this.getModel().getValue(PROP_SEL_BASEDATANAME);
			if(StringUtils.isEmpty(baseDataName)){
				return;
			}
			
			loadBaseDataProp(baseDataName);
			initialSubEntry();	
		}else if(propName.equals(PROP_CTRLTYPE)){ // 更新管理策略和控制模式
			String newValue = (String) e.getChangeSet()[0].getNewValue();
			if(newValue.equals("D")){
				ComboEdit mngStrtgy = this.getControl(PROP_MANAGESTRATEGY);
				mngStrtgy.setEntryKey(ENTRY_ORGSTRTGY);
				int curRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ORGSTRTGY);
				mngStrtgy.setEnable("",false,curRowIndex);
			}else if(newValue.equals("S")){
				ComboEdit mngStrtgy = this.getControl(PROP_MANAGESTRATEGY);
				mngStrtgy.setEntryKey(ENTRY_ORGSTRTGY);
				int curRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ORGSTRTGY);
				mngStrtgy.setEnable("",false,curRowIndex);
			}else if(newValue.equals("I")){
				e.getChangeSet()[0].getDataEntity().set("ctrlmode", "7");
				e.getChangeSet()[0].getDataEntity().set(PROP_MANAGESTRATEGY, "2");
				ComboEdit mngStrtgy = this.getControl(PROP_MANAGESTRATEGY);
				mngStrtgy.setEntryKey(ENTRY_ORGSTRTGY);
				int curRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ORGSTRTGY);
				mngStrtgy.setEnable("",true,curRowIndex);
			}
		}
	}
	
	public void afterDoOperation(AfterDoOperationEventArgs adoe){
		super.afterDoOperation(adoe);
	}
	
	private void clearTree(){
		TreeView treev = this.getControl(CTRL_TREEVIEW_CTRLVIEW);
		treev.deleteAllNodes();
	}
	
	/**
	 * Finds the grid row whose basedata key and control view id form cacheStr and returns its
	 * stored view id. It returns "" when cacheStr is null, no row matches, or the matching row is
	 * not yet saved. Each row scanned before the match must have both basedata and control view
	 * set.
	 */
	@SuppressWarnings("unchecked")
	private String findBdViewId(String cacheStr){
		if(cacheStr == null){
			return "";
		}
		DynamicObjectCollection entryList = this.getModel().getEntryEntity(ENTRY_BASEDATA);
		int entryCount = this.getModel().getEntryRowCount(ENTRY_BASEDATA);
		
		for(int i = 0; i < entryCount; i++){
			DynamicObject row = entryList.get(i);
			
			String bdId = (String) ((DynamicObject)(row.get(PROP_BASEDATA))).get(PROP_ID);
			String viewId = ((Long)(((DynamicObject)(row.get(PROP_CTRLVIEW))).get(PROP_ID))).toString();
			if(cacheStr.equals(bdId + "_" + viewId)){
				String strBdviewId = (String) row.get(PROP_BDVIEW_ID);
				if(StringUtils.isEmpty(strBdviewId)){
					return "";
				}
				
				return (String) row.get(PROP_BDVIEW_ID);
			}
		}
		return "";
	}
	
	@SuppressWarnings("unchecked")
	private int findBdViewIndex(String cacheStr){
		DynamicObjectCollection entryList = this.getModel().getEntryEntity(ENTRY_BASEDATA);
		int entryCount = this.getModel().getEntryRowCount(ENTRY_BASEDATA);
		
		for(int i = 0; i < entryCount; i++){
			DynamicObject row = entryList.get(i);
			
			String bdId = (String) ((DynamicObject)(row.get(PROP_BASEDATA))).get(PROP_ID);
			String viewId = ((Long)(((DynamicObject)(row.get(PROP_CTRLVIEW))).get(PROP_ID))).toString();
			if(cacheStr.equals(bdId + "_" + viewId)){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Switches the tree and strategy grid to the clicked view row. Clicking the row that is
	 * already selected (same basedata and view key) returns early, so the loaded strategy stays. A
	 * row with basedata but no view clears the tree and selection; a row without basedata clears
	 * everything.
	 */
	@SuppressWarnings("unchecked")
	public void entryRowClick(RowClickEvent rce) {
		// The result is not used; the call only shows the incomplete-row message for a row other
		// than the selected one.
		checkDataIntegrity("");
		int curRowIndex = rce.getRow();
		if(curRowIndex == -1){
			return;
		}
		
		Object baseData = this.getModel().getValue(PROP_BASEDATA, curRowIndex);
		Object crtlView = this.getModel().getValue(PROP_CTRLVIEW, curRowIndex);
		
		String preSelBdName = (String) this.getModel().getValue(PROP_SEL_BASEDATANAME);
		String preSelCtrlViewId = (String) this.getModel().getValue(PROP_SEL_CTRLVIEWID);
		// Built before the new values are set, so it holds the previous selection; with nothing
		// selected it reads "null_null".
		String preSelBdIdViewId = preSelBdName + "_" + preSelCtrlViewId;
		
		if(baseData != null){
			String bdName = (String) ((DynamicObject)baseData).get(PROP_ID);
			this.getModel().setValue(PROP_SEL_BASEDATANAME, bdName);
			if(crtlView != null){
				Long viewId = (Long) ((DynamicObject)crtlView).get(PROP_ID);
				this.getModel().setValue(PROP_SEL_CTRLVIEWID, viewId);
				String curBdIdViewId = bdName + "_" + viewId;
				if(curBdIdViewId.equals(preSelBdIdViewId)){
					return;
				}
				// 根据新选定的控制视图初始化树
				List<Map<String, String>> rootNodeList = getTreeData(viewId);
				initTree(rootNodeList);
				clearBdCtrlStrtgy();
				// The organization selection is reset together with the tree, so saving a strategy
				// afterwards needs a new node click.
				this.getModel().setValue(PROP_SEL_TREENODE, null);
				this.getModel().setValue(PROP_SEL_PARENTTREENODE, null);
			}else{
				clearTree();
				clearBdCtrlStrtgy();
				this.getModel().setValue(PROP_SEL_TREENODE, null);
				this.getModel().setValue(PROP_SEL_PARENTTREENODE, null);
				this.getModel().setValue(PROP_SEL_CTRLVIEWID, null);
			}
		}else{
			clearAll();
		}
	}
	
	private void customBeforeEntryRowClick(RowClickEvent rce){
		String selBaseDataName = (String) this.getModel().getValue(PROP_SEL_BASEDATANAME);
		String selCtrlViewId = (String) this.getModel().getValue(PROP_SEL_CTRLVIEWID);
		
		if(!StringUtils.isEmpty(selBaseDataName) && !StringUtils.isEmpty(selCtrlViewId)){
			if(checkUnSaved()){
				boolean saveStatus = doSave(SAVETYPE_BEFORE_ENTRYROWCLICK);
				if(saveStatus){
					return;
				}
			}
		}
	}
	
	/**
	 * Resets the tree, the strategy grid and all four selection fields, leaving the basedata grid
	 * untouched.
	 */
	private void clearAll(){
		clearTree();
		clearBdCtrlStrtgy();
		this.getModel().setValue(PROP_SEL_BASEDATANAME, null);
		this.getModel().setValue(PROP_SEL_CTRLVIEWID, null);
		this.getModel().setValue(PROP_SEL_TREENODE, null);
		this.getModel().setValue(PROP_SEL_PARENTTREENODE, null);
	}
	
	public void entryRowDoubleClick(RowClickEvent rce) {
		// 双击事件
	}

	// 根据控制视图id获取树的数据
	private List<Map<String, String>> getTreeData(Long viewId){
		// Builds the first tree level for a control view: it collects the organizations whose
		// structure row has parent 0, plus 0 itself, then loads the structure rows of those
		// organizations within the given view.
		ORM orm = ORM.create();
		Set<Long>orgSet = new HashSet<Long>();
		orgSet.add(0L);
		
		DataSet ds = null;
		try{
			int rootId = 0;
			QFilter qf = new QFilter("entryentity.fparentid", "=", rootId);
			QFilter[] filters = new QFilter[]{qf};
			// The DataSet is closed in finally, so its query resources are released even if
			// reading a row throws.
			ds =  orm.queryDataSet(this.getClass().getName(), ENTITY_ORG_STRUCTURE, "org", filters);
			for(Row row: ds){
				orgSet.add(row.getLong(0));
			}			
		}finally{
			if(ds != null){
				ds.close();
			}
		}
		
		QFilter[] filters = new QFilter[]{
			new QFilter("org", "in", orgSet),
			new QFilter("view", "=", viewId)
		};
		List<DynamicObject> list = orm.query(ENTITY_ORG_STRUCTURE, filters);
		List<Map<String, String>> nodeList = new ArrayList<Map<String, String>>();
		for (DynamicObject entity : list) {
			Map<String, String> nodeInfo = new HashMap<String, String>();
			// Ids are read with getLong and turned into strings. initTree compares the parent id
			// against the literal "0", so this string form is what it depends on.
			nodeInfo.put("id", String.valueOf(entity.getLong("org.id")));
			nodeInfo.put("name", entity.getString("org.name"));
			nodeInfo.put("number", entity.getString("org.number"));
			nodeInfo.put(PARENTID, String.valueOf(entity.getLong("parent.id")));
			nodeInfo.put(ISLEAF, entity.getString(ISLEAF));
			nodeList.add(nodeInfo);
		}
		return nodeList;
	}
	
	// 测试方法
	private void initTree_test(List<Map<String, String>> pNodeList){	
		TreeNode rootNode = new TreeNode();

		rootNode.setParentid("");
		rootNode.setId("1");
		rootNode.setText("root");
		rootNode.setIsOpened(true);
		
		TreeNode childNode = new TreeNode();
		rootNode.addChild(childNode);
		childNode.setChildren(new ArrayList<TreeNode>());
		childNode.setIsOpened(false);
		childNode.addChildren(new ArrayList<TreeNode>());
		
		rootNode.addChild(childNode);		
		
		TreeView tv = this.getControl(CTRL_TREEVIEW_CTRLVIEW);
		tv.addNode(rootNode);
	}
	
	/**
	 * Turns the flat node list into one root with children: the first node whose parent is "0"
	 * becomes the root, and each other node is attached directly to that root node object. Nodes
	 * not marked as leaf get an empty child list and a closed state; their children are loaded by
	 * queryTreeNodeChildren.
	 */
	private void initTree(List<Map<String, String>> pNodeList){
		clearTree();
		if(pNodeList == null || pNodeList.size() == 0){
			return;
		}
		
		Iterator<Map<String, String>> iter = pNodeList.iterator();
		TreeNode rootNode = new TreeNode();
		String rootId = null;
		
		// 设置根节点
		while(iter.hasNext()){
			Map<String, String> map = iter.next();
			rootId = map.get("id");
			if(map.get(PARENTID).equals("0")){
				rootNode.setParentid("");
				rootNode.setId(rootId);
				rootNode.setText(map.get("name"));
				rootNode.setIsOpened(true);
				break;
			}
		}
		
		// 设置根节点的子节点
		Iterator<Map<String, String>> iter2 = pNodeList.iterator();
		while(iter2.hasNext()){
			TreeNode childNode = new TreeNode();
			Map<String, String> map = iter2.next();
			if(!map.get(PARENTID).equals("0")){
				childNode.setParentid(map.get(PARENTID));
				childNode.setId(map.get("id"));
				childNode.setText(map.get("name"));
				String isLeaf = map.get(ISLEAF);
				if(isLeaf == null || isLeaf.equals(FALSE)){
					childNode.addChildren(new ArrayList<TreeNode>());
					childNode.setIsOpened(false);	
				}
				rootNode.addChild(childNode);
			}
		}
		
		TreeView tv = this.getControl(CTRL_TREEVIEW_CTRLVIEW);
		tv.addNode(rootNode);
	}
	
	private void customBeforeTreeNodeClick(){
		String strOrgId = 
				(String) this.getModel().getValue(PROP_SEL_TREENODE);
		String strParentOrgId = 
				(String) this.getModel().getValue(PROP_SEL_PARENTTREENODE);
		
		if(StringUtils.isEmpty(strOrgId)){
			return;
		}
		if(checkUnSaved()){
			boolean saveStatus = doSave(SAVETYPE_BEFORE_TREENODECLICK);
			if(saveStatus){
				return;
			}
			TreeView tv = this.getControl(CTRL_TREEVIEW_CTRLVIEW);
			tv.focusNode(new TreeNode(strParentOrgId, strOrgId, ""));
		}
	}

	/**
	 * Records the clicked organization and its parent, then loads that organization's strategy for
	 * the selected view. Without a selected basedata and view, the grid is cleared and the user is
	 * told to choose a row; a view not yet saved just clears the grid.
	 */
	public void treeNodeClick(TreeNodeEvent tne) {
		// The node id must be a numeric string; it passes through Long, so "007" would be stored
		// as "7".
		Long orgId = Long.parseLong((String)tne.getNodeId());
		this.getModel().setValue(PROP_SEL_TREENODE, orgId.toString());
		String parentNodeId = (String)tne.getParentNodeId();
		this.getModel().setValue(PROP_SEL_PARENTTREENODE, parentNodeId);
		
		String selBdName = (String) this.getModel().getValue(PROP_SEL_BASEDATANAME);
		String selCtrlViewId = (String) this.getModel().getValue(PROP_SEL_CTRLVIEWID);
		String selBdIdViewId = selBdName + "_" + selCtrlViewId;
		if(StringUtils.isEmpty(selBdName) || StringUtils.isEmpty(selCtrlViewId)){
			clearBdCtrlStrtgy();
			this.getView().showMessage(ResManager.loadKDString("请先选择左侧基础数据列表中的一行！",
					"BdCtrlStrtgyDynmcFormPlugin_5",BOS_FORM_BUSINESS,new Object[0]));
			return;
		}
		
		String bdViewId = this.findBdViewId(selBdIdViewId);
		if(StringUtils.isEmpty(bdViewId)){
			clearBdCtrlStrtgy();
			return;
		}
		loadBdCtrlStrtgy(bdViewId, orgId);
		
		focusEntryFirstRow();
	}
	
	/**
	 * Returns the stored strategy record for a view and organization pair, or null when there is
	 * none.
	 */
	private DynamicObject ifExistBdCtrlStrtgy(String bdViewId, Long orgId){
		ORM orm = ORM.create();
		QFilter[] qf = new QFilter[]{
				new QFilter(PROP_BASEDATAVIEW, "=", bdViewId), 
				new QFilter(PROP_CU, "=", orgId)};
		return orm.queryOne(ENTITY_BDCTRLSTRTGY, qf);
	}
	
	/**
	 * The grid is cleared even when nothing is stored, so a node without a record shows an empty
	 * strategy grid; the return value tells whether a record was loaded.
	 */
	private boolean loadBdCtrlStrtgy(String bdViewId, Long orgId){
        DynamicObject entity = ifExistBdCtrlStrtgy(bdViewId, orgId);
		clearBdCtrlStrtgy();
		if(entity != null){
			loadBdCtrlStrtgyData(entity);
			return true;
		}
		return false;
	}

	public void treeNodeDoubleClick(TreeNodeEvent tne) {
		// 双击事件
	}
	
	/**
	 * Appends "key:label," entries for the properties of a basedata entity, recursing into entry
	 * collections. Nested fields prefix key and label with the entry path, e.g. field qty in entry
	 * items gives "items.qty:Items.Quantity". The id, *_Id, MultiLanguageText and seq fields, and
	 * fields not visible on the form, are skipped, and only a skipped field returns false.
	 */
	@SuppressWarnings("unchecked")
	private boolean loadProp(IDataEntityProperty pIdep,
			String pLangTag, StringBuilder pSbBdProp, int pIndex, 
			int pDepcCount, String pPrefixId, 
			String pPrefixName, HashMap<String, String> mapCtrlVisible){
	
		if(pIdep instanceof EntryProp){
			EntryProp ep = (EntryProp) pIdep;
			String entryId = ep.getName();
			String entryName = ep.getDisplayName().get(pLangTag);
			if(entryName == null || entryName.trim().equals("")){
				entryName = entryId;
			}
		
			DynamicObjectType dot = ep.getDynamicCollectionItemPropertyType();
			DataEntityPropertyCollection depc = dot.getProperties();
			int depcCount = depc.size();
			
			// The prefix parameters are reassigned locally, so the extended path reaches only this
			// entry's own children.
			if(pPrefixId != null  && !pPrefixId.trim().equals("")){
				pPrefixId = pPrefixId + "." + entryId;
			}else{
				pPrefixId = entryId;
			}
			if(pPrefixName != null  && !pPrefixName.trim().equals("")){
				pPrefixName = pPrefixName + "." + entryName;
			}else{
				pPrefixName = entryName;
			}
			for(int j = 0; j < depc.size(); j++){
				IDataEntityProperty idep = (IDataEntityProperty)depc.get(j);
				loadProp(idep, pLangTag, pSbBdProp, j, 
						depcCount, pPrefixId, pPrefixName, mapCtrlVisible);
			}
		}else{
			DynamicProperty dp = (DynamicProperty)pIdep;
			String propId = dp.getName();
			if(propId != null){
				if(propId.equals(PROP_ID)){
					return false;
				}else if(propId.endsWith("_Id")){
					return false;
				}else if(propId.equals("MultiLanguageText")){
					return false;
				}else if(propId.equals(PROP_SEQ)){
					return false;
				}else if(!mapCtrlVisible.containsKey(propId)){
					return false;
				}
			}
			
			String displayName = "";
			if(dp.getDisplayName() != null){
				displayName = dp.getDisplayName().get(pLangTag);
			}
			if(displayName == null || displayName.trim().equals("")){
				displayName = propId;
			}
			
			if(pPrefixId != null  && !pPrefixId.trim().equals("")){
				propId = pPrefixId + "." + propId;
			}
			if(pPrefixName != null  && !pPrefixName.trim().equals("")){
				displayName = pPrefixName + "." + displayName;
			}
			
			pSbBdProp.append(propId).append(":").append(displayName).append(",");
		}
		return true;
	}
	
	/**
	 * Builds the field list of a basedata entity and caches it as comma-separated "key:label"
	 * pairs for initialSubEntry. The language tag is rewritten with underscores, e.g. "zh-CN"
	 * becomes "zh_CN", before it is used to read display names.
	 */
	@SuppressWarnings("unchecked")
	private void loadBaseDataProp(String baseDataName){
		MainEntityType met = EntityMetadataCache.getDataEntityType(baseDataName);
		
		String baseDataId = queryBaseDataIdByName(baseDataName);
		DataEntityPropertyCollection depc = met.getProperties();
		StringBuilder sbBdProp = new StringBuilder();
		String langTag = RequestContext.get().getLang().getLangTag();
		langTag = langTag.replaceAll("-", "_");
		
		IDataEntityProperty idep;
		int depcCount = depc.size();
		String prefixId = "";
		String prefixName = "";
		HashMap<String, String> mapCtrlVisible = new HashMap<String, String>();
		this.loadFormMetaData(mapCtrlVisible, baseDataId);
		for(int i = 0; i < depcCount; i++){
			idep = (IDataEntityProperty)depc.get(i);
			this.loadProp(idep, langTag, sbBdProp, i, depcCount, prefixId, prefixName, mapCtrlVisible);
		}
		
		String strBdProp = sbBdProp.toString();
		// Drops the trailing comma appended after the last entry.
		if(strBdProp.endsWith(",")){
			strBdProp = strBdProp.substring(0, strBdProp.length() - 1);
		}
		this.getPageCache().put(PAGECACHE_BDPROPLIST, strBdProp);
	}
	
	/**
	 * Finds the id of the entity form whose number equals the basedata name; a form with that
	 * number must exist for the lookup to return a record.
	 */
	@SuppressWarnings("unchecked")
	private String queryBaseDataIdByName(String baseDataName){
		ORM orm = ORM.create();
		DynamicObject dyObj = orm.queryOne(ENTITY_ENTITYFORM, "id", 
						new QFilter[]{new QFilter("number", "=", baseDataName)});
		return (String)dyObj.get(PROP_ID);
	}
	
	/**
	 * Reads the form layout and records each control that is neither a container nor a button and
	 * whose visible setting contains "view", keyed by control key.
	 */
	@SuppressWarnings("unchecked")
	private void loadFormMetaData(HashMap<String, String> mapCtrlVisible, String formId){
		MetadataReader reader = new MetadataReader(false);
        FormMetadata fmd = reader.readMeta(formId, MetaCategory.Form);    //读取一个表单的自描述结构
        List<ControlAp<?>> listCtrlAp = fmd.getItems();
        for(ControlAp<?> ctrlAp: listCtrlAp){
        	  if(ctrlAp instanceof ContainerAp || ctrlAp instanceof ButtonAp){
        		  continue;
        	  }else{
        		  String ctrlKey = ctrlAp.getKey();
        		  String ctrlVisible = ctrlAp.getVisible();
        		  if(!ctrlVisible.contains("view")){
        			  continue;
        		  }
        		  mapCtrlVisible.put(ctrlKey, ctrlVisible);
        	  }
        }
	}
	
	/**
	 * Fills the sub-rows of the single selected strategy row from the cached field list, and only
	 * if that row has no sub-rows yet; each field becomes a row with isallowshare "1" and
	 * isallowupdate "2". With zero or several rows selected, or an empty cache, nothing is done.
	 */
	@SuppressWarnings("unchecked")
	private void initialSubEntry(){
		String strBdProp = this.getPageCache().get(PAGECACHE_BDPROPLIST);
		if(StringUtils.isEmpty(strBdProp)){
			return;
		}
		String[] arrFields = strBdProp.split(",");
		
		EntryGrid eg = (EntryGrid) this.getView().getControl(ENTRY_ORGSTRTGY);
		int[] selRows = eg.getEntryState().getSelectedRows();
		if(selRows.length != 1){
			return;
		}
		
		DynamicObjectCollection entryList = this.getModel().getEntryEntity(ENTRY_ORGSTRTGY);
		DynamicObject entryRow = entryList.get(selRows[0]);
		
		// 判断子分录是否已经被初始化
		DynamicObjectCollection subEntryList = (DynamicObjectCollection) entryRow.get(SUBENTRY_FIELDSTRTGY);
		if(subEntryList.size() == 0){
			String[] arrFieldMap; 
			this.getModel().setEntryCurrentRowIndex(ENTRY_ORGSTRTGY, selRows[0]);
			int fieldsCount = arrFields.length;
			for(int j = 0; j < fieldsCount; j++){
				// Entries that do not split into exactly two parts are skipped, e.g. a label
				// containing ":" yields three parts.
				arrFieldMap = arrFields[j].split(":");
				if(arrFieldMap != null && arrFieldMap.length == 2){
					int rowIndex = this.getModel().createNewEntryRow(SUBENTRY_FIELDSTRTGY);
					this.getModel().setValue(PROP_FIELDNUMBER, arrFieldMap[0], rowIndex);
					this.getModel().setValue(PROP_FIELDNAME, arrFieldMap[1], rowIndex);
					this.getModel().setValue(PROP_ISALLOWSHARE, "1", rowIndex);
					this.getModel().setValue(PROP_ISALLOWUPDATE, "2", rowIndex);
				}
			}
			if(fieldsCount != 0){
				EntryGrid subEntry = 
						(EntryGrid) this.getView().getControl(SUBENTRY_FIELDSTRTGY);
				subEntry.selectRows(0);
			}
		}
	}

	/**
	 * Copies a stored strategy record into the model grids by index; the caller clears the grid
	 * first, so stored row i becomes model row i.
	 */
	@SuppressWarnings("unchecked")
	public void loadBdCtrlStrtgyData(DynamicObject entity){
		IDataModel dm = this.getModel();
		DynamicObjectCollection docOrgStrtgy =
				entity.getDynamicObjectCollection(ENTRY_ORGSTRTGY);
		int entrySize = docOrgStrtgy.size();
		if(entrySize != 0){
			dm.batchCreateNewEntryRow(ENTRY_ORGSTRTGY, entrySize);
			for(int i = 0; i < entrySize; i++){
				DynamicObject entryRow = 
						docOrgStrtgy.get(i);
				dm.setValue(PROP_ORGSTRTGY_ID, entryRow.get(PROP_ID), i);
				dm.setValue(PROP_CREATEORG, entryRow.get(PROP_CREATEORG), i);
				dm.setValue(PROP_MANAGESTRATEGY, entryRow.get(PROP_MANAGESTRATEGY), i);
				dm.setValue(PROP_CTRLTYPE, entryRow.get(PROP_CTRLTYPE), i);
				dm.setValue(PROP_CTRLSTRATEGY, entryRow.get(PROP_CTRLSTRATEGY), i);
				
				DynamicObjectCollection docFieldStrtgy =
						entryRow.getDynamicObjectCollection(SUBENTRY_FIELDSTRTGY);
				int subEntrySize = docFieldStrtgy.size();
				if(subEntrySize != 0){
					// Sub-rows are created for the current strategy row only when it has none yet,
					// then filled by index j.
					dm.setEntryCurrentRowIndex(ENTRY_ORGSTRTGY, i);
					DynamicObject rowEntry = dm.getEntryEntity(ENTRY_ORGSTRTGY).get(i);
					DynamicObjectCollection dmSubEntry = rowEntry.getDynamicObjectCollection(SUBENTRY_FIELDSTRTGY);
					if(dmSubEntry.size() == 0){
						dm.batchCreateNewEntryRow(SUBENTRY_FIELDSTRTGY, subEntrySize);
					}
					for(int j = 0; j < subEntrySize; j++){
						DynamicObject subEntryRow = 
								docFieldStrtgy.get(j);
						dm.setValue(PROP_FIELDSTRTGY_ID, subEntryRow.get(PROP_ID), j);
						dm.setValue(PROP_FIELDNUMBER, subEntryRow.get(PROP_FIELDNUMBER), j);
						dm.setValue(PROP_FIELDNAME, subEntryRow.get(PROP_FIELDNAME), j);
						dm.setValue(PROP_ISALLOWSHARE, subEntryRow.get(PROP_ISALLOWSHARE), j);
						dm.setValue(PROP_ISALLOWUPDATE, subEntryRow.get(PROP_ISALLOWUPDATE), j);
					}
				}
			}
		}
	}
	
	private void restoreSelectedStatus(){
		EntryGrid eg = this.getControl(ENTRY_BASEDATA);
		
		String selBaseDataName = (String) this.getModel().getValue(PROP_SEL_BASEDATANAME);
		String selCtrlViewId = (String) this.getModel().getValue(PROP_SEL_CTRLVIEWID);
		String selBdIdViewId = selBaseDataName + "_" + selCtrlViewId;
		
		int rowIndex = findBdViewIndex(selBdIdViewId);
		if(rowIndex != -1){
			eg.getEntryState().setFocusRow(rowIndex);
			this.getView().updateView();
		}
	}
	
	private void recordSelectedStatus(){
		String strSelBdName = 
				(String) this.getModel().getValue(PROP_SEL_BASEDATANAME);
		String strSelCtrlViewId = 
				(String) this.getModel().getValue(PROP_SEL_CTRLVIEWID);
		this.getPageCache().put(PGCACHE_TEMP_SELBDNAME, strSelBdName);
		this.getPageCache().put(PGCACHE_TEMP_SELCTRLVIEWID, strSelCtrlViewId);
	}
	
	private void showFormInContainer(){
		String hasShowBdCtrlStrtgy = this.getPageCache().get(PGCACHE_HAS_SHOW_BDCTRLSTRTGY);
		
		if(hasShowBdCtrlStrtgy == null || hasShowBdCtrlStrtgy.equals("false")){				
			BaseShowParameter param = new BaseShowParameter();
			param.getOpenStyle().setTargetKey(PANEL_BDCTRLSTRTGY);
			param.getOpenStyle().setShowType(ShowType.InContainer); 
			param.setFormId(ENTITY_BDCTRLSTRTGY);
			this.getView().showForm(param);
			this.getPageCache().put(PGCACHE_HAS_SHOW_BDCTRLSTRTGY, "true");
			
			String bdCtrlStrtgyPageId = param.getPageId();
			this.getPageCache().put(PAGEID_BDCTRLSTRTGY, bdCtrlStrtgyPageId);
		}
	}
		
	private void invokeChildOp(String opName){
		String pageId = this.getPageCache().get(PAGEID_BDCTRLSTRTGY);
		IFormView childView = this.getView().getView(pageId);
		childView.invokeOperation(opName);
		this.getView().sendFormAction(childView);
	}
	
	/**
	 * Reloads the embedded strategy form whose page id is cached under PAGEID_BDCTRLSTRTGY: a
	 * non-null id switches an add-new form to view status and loads that record, otherwise new
	 * data is created. beginInit and endInit wrap the load, and sendFormAction passes the child
	 * view's updates back through this view.
	 */
	public void loadBdCtrlStrtgyDataTemp(Long fid){
		String pageId = this.getPageCache().get(PAGEID_BDCTRLSTRTGY);
		IFormView childView = this.getView().getView(pageId);
		BillShowParameter billShowParameter = (BillShowParameter)childView.getFormShowParameter();
		IBillModel model = (IBillModel)childView.getService(IDataModel.class);
		if (fid != null && billShowParameter.getStatus() == OperationStatus.ADDNEW) {
			billShowParameter.setStatus(OperationStatus.VIEW);
		}
		model.beginInit();
		if (billShowParameter.getStatus() == OperationStatus.ADDNEW) {
			model.createNewData();
		}
		else {
			model.setPKValue(fid);
			model.load(fid);
		}
		model.endInit();
		childView.updateView();
		this.getView().sendFormAction(childView);
	}
	
	/**
	 * Loads the children of an expanded node for the currently selected control view and adds them
	 * under that node.
	 */
	public void queryTreeNodeChildren(TreeNodeEvent e){
		String parentNodeid = String.valueOf(e.getNodeId());
		// The selected view id must be set here, since getChildNodesInfo parses it with
		// Long.valueOf.
		String viewId = (String) this.getModel().getValue(PROP_SEL_CTRLVIEWID);
		List<Map<String, Object>> childNodeList = getChildNodesInfo(parentNodeid, viewId);
		initChildNode(e, parentNodeid, childNodeList);
	}
	
	/**
	 * Adds one tree node per child row under parentid; non-leaf children get an empty child list
	 * and a closed state, in the same way initTree sets them.
	 */
	private void initChildNode(TreeNodeEvent e , String parentid, List<Map<String, Object>> nodeList){
		if(nodeList == null || nodeList.size() == 0){
			return;
		}
		
		Iterator<Map<String, Object>> iter = nodeList.iterator();
		while(iter.hasNext()){
			Map<String, Object> map = iter.next();
			TreeNode node = new TreeNode();
			node.setParentid(parentid);
			node.setId(map.get("id").toString());
			node.setText(map.get("name").toString());
			String isLeaf = (String) map.get(ISLEAF);
			if(isLeaf == null || isLeaf.equals(FALSE)){
				node.addChildren(new ArrayList<TreeNode>());
				node.setIsOpened(false);	
			}
			TreeView tv = this.getControl(CTRL_TREEVIEW_CTRLVIEW);
			tv.addNode(node);
		}
	}
	
	/**
	 * Queries the structure rows whose parent is the given organization within the view. Ids stay
	 * Long here, unlike getTreeData, and initChildNode turns them into strings with toString.
	 */
	private List<Map<String, Object>> getChildNodesInfo(String parentNodeId, String pViewId){
		ORM orm = ORM.create();
		
		QFilter[] filters = new QFilter[]{
			new QFilter("parent", "=", Long.parseLong(parentNodeId)),
			new QFilter("view", "=", Long.valueOf(pViewId))
		};
		List<DynamicObject> ds = orm.query(ENTITY_ORG_STRUCTURE, filters);
		List<Map<String, Object>> nodeList = new ArrayList<Map<String, Object>>();
		for (DynamicObject entity : ds) {
			Map<String, Object> nodeInfo = new HashMap<String, Object>();
			nodeInfo.put("id", entity.getLong("org.id"));
			nodeInfo.put("name", entity.getString("org.name"));
			nodeInfo.put("number", entity.getString("org.number"));
			nodeInfo.put(PARENTID, entity.getLong("parent.id"));
			nodeInfo.put(ISLEAF, entity.getString(ISLEAF));
			nodeList.add(nodeInfo);
		}
		
		return nodeList;
	}
	
}
