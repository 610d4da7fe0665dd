/*
 * Edits the organisation list of one operation rule object, whose id comes from the show parameter
 * CustParam_OperationRuleObjId. afterCreateNewData copies the object's stored orgentry rows into
 * the page entry orgentity. The add-line toolbar item opens a multi-select org list preselected
 * with the current rows, and closedCallBack merges that choice back into the entry. The save
 * button writes the page rows back over the stored orgentry and then clears the operation rule
 * caches.
 */
package kd.bos.permission.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 操作规则的组织定义插件
 */
public class OperationRuleOrgEditPlugin extends AbstractFormPlugin {

	/** 控件key */
	private static final String BTN_SAVE = "btnsave";
	private static final String TOOL_BAR = "toolbar";
	private static final String BTN_ADD_LINE = "btnaddline";

	/** 实体定义 */
	private static final String ENTITY_ORG = "orgentity";
	private static final String ENTRYPROP_ORG = "orgid";
	private static final String ENTRYPROP_ISINCLUDESUB = "isincludesuborg";

	/** FormShowParameter相关 */
	private static final String FSP_CURENTNUM = "curEntityNum";
	
	/** 组织F7关闭回调的标识 */
	private static final String CLSCALLBACK_OPENORGF7 = "openOrgF7";
	
	private static final String PROP_ORGENTRY = "orgentry";

	@Override
	public void initialize() {
		// The save button is a plain control and reports through click, while add-line is a
		// toolbar item and reports through itemClick, so each needs its own listener type.
		addClickListeners(BTN_SAVE);
		addItemClickListeners(TOOL_BAR);
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		// Keys are lower-cased before matching, so the key constants must stay in lower case.
		String itemKey = evt.getItemKey().toLowerCase();
		switch (itemKey) {
		case BTN_ADD_LINE:
			openOrgF7();
			break;
		}
	}
	
	/**
	 * 调出多选列表
	 */
	private void openOrgF7() {
		// Opens the bos_org list in multi-select mode; the selection comes back in closedCallBack
		// under CLSCALLBACK_OPENORGF7.
		ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_org", true);
		int orgListCount = getModel().getEntryRowCount(ENTITY_ORG);
		// The array has one slot per entry row, and rows with no org or an org id of 0 leave their
		// slot null, so three rows where row 1 is blank give {id0, null, id2} as the preselection.
		Long[] arrOrgId = new Long[orgListCount];
		for (int i = 0; i < orgListCount; i ++){
			DynamicObject orgDObj = (DynamicObject)getModel().getValue(ENTRYPROP_ORG, i);
			if(orgDObj != null){
				Long orgId = (Long) orgDObj.getPkValue();
				if (orgId != 0l){
					arrOrgId[i] = orgId;
				}
			}
		}
		lsp.setSelectedRows(arrOrgId);
		lsp.setCloseCallBack(new CloseCallBack(this, CLSCALLBACK_OPENORGF7));
		getView().showForm(lsp);
	}
	
	/**
	 * 多选列表关闭后，添加页面内选中的相关内容，并删除列表中被取消行、保持页面分录中除新增行保留的顺序
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		Object rtnData = e.getReturnData();
		// Any other callback, or a return value that is not a row collection, is ignored and the
		// entry is left unchanged.
		if (CLSCALLBACK_OPENORGF7.equals(actionId) && (rtnData instanceof ListSelectedRowCollection)){
			//多选界面返回新的数据
			ListSelectedRowCollection lsr = (ListSelectedRowCollection)rtnData;
			Object[] primaryKeyValues = lsr.getPrimaryKeyValues();
			List<Object> f7NewPkValues = Arrays.asList(primaryKeyValues);
			
			//先计算需要删除的，避免e.g.:已有4条，新的2条，list会先添加2新行，删除了其他4行，再添加2个列表没有的新行，这样就变成6行了
			List<Integer> forDelIndexs = new ArrayList<Integer>();
			// Holds every org id already in the entry, both kept rows and rows about to be
			// deleted, so that no org already on the page is added a second time.
			Set<Object> orgIdsInEntry = new HashSet<>();
			int orgListCount = getModel().getEntryRowCount(ENTITY_ORG);
			for (int i = 0; i < orgListCount; i ++){
				DynamicObject orgDObj = (DynamicObject)getModel().getValue(ENTRYPROP_ORG, i);
				// Rows with no org chosen are neither deleted nor counted, so blank rows survive
				// the merge.
				if(orgDObj != null){
					Object orgPk = orgDObj.getPkValue();
					// contains compares with equals, so the returned keys and the entry's pk
					// values must be of the same type for a kept row to match.
					if(!f7NewPkValues.contains(orgDObj.getPkValue())){
						forDelIndexs.add(Integer.valueOf(i));
					}
					orgIdsInEntry.add(orgPk);
				}
			}
			if(forDelIndexs.size() != 0){
				int[] forDelIndexsArr = new int[forDelIndexs.size()];
				for(int i = 0; i < forDelIndexs.size(); i ++){
					forDelIndexsArr[i] = forDelIndexs.get(i);
				}
				// All stale indexes are gathered before any removal and passed in one call; e.g.
				// entry [A,B,C,D] with returned keys [B,E] deletes indexes 0, 2 and 3, leaves [B],
				// then appends E.
				getModel().deleteEntryRows(ENTITY_ORG, forDelIndexsArr);
			}
			
			//只新增分录中尚不存在的组织
			List<Object> forAddOrgIds = new ArrayList<Object>();
			for(int i = 0; i < f7NewPkValues.size(); i ++){
				Object f7OrgId = f7NewPkValues.get(i);
				if (!orgIdsInEntry.contains(f7OrgId)){
					forAddOrgIds.add(f7OrgId);
				}
			}
			if(CollectionUtils.isEmpty(forAddOrgIds)){
				return;
			}
			for(int i = 0; i < forAddOrgIds.size(); i ++){
				// New rows are appended after the kept rows in the order the list returned them,
				// and the cast requires the org primary keys to be Long.
				int newIndex = getModel().createNewEntryRow(ENTITY_ORG);
				getModel().setValue(ENTRYPROP_ORG, (Long)forAddOrgIds.get(i), newIndex);
			}
		}
	}

	/**
	 * 新建数据后，从操作规则对象加载组织分录
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		//从传递的参数中，取出操作规则对象ID
		String opRuleObjId = (String) getView().getFormShowParameter().getCustomParam("CustParam_OperationRuleObjId");
		// Only the org reference and the include-sub flag of each stored row are loaded; if no
		// object is found, the entry stays as created.
		DynamicObject opRuleObj = BusinessDataServiceHelper.loadSingle(opRuleObjId, "perm_operationruleobj", "id, orgentry.org, orgentry.isincludesuborg");
		if (opRuleObj == null){
			return;
		}
		//加载操作规则对象的组织分录
		DynamicObjectCollection orgDObjs = opRuleObj.getDynamicObjectCollection("orgentry");
		int orgSize = orgDObjs.size();
		if (orgSize == 0){
			return;
		}
		// All rows are created up front so stored row i maps to page row i; a stored row with no
		// org is skipped but its page row stays, blank.
		getModel().batchCreateNewEntryRow(ENTITY_ORG, orgSize);
		for(int i = 0; i < orgSize; i ++){
			DynamicObject orgRow = orgDObjs.get(i);
			if (orgRow == null){
				continue;
			}
			DynamicObject org = orgRow.getDynamicObject("org");
			if (org == null){
				continue;
			}
			boolean isIncludeSub = orgRow.getBoolean(ENTRYPROP_ISINCLUDESUB);
			// The page field orgid takes the org's pk value while the stored field is named org,
			// so the two entries are mapped property by property here and in click.
			getModel().setValue(ENTRYPROP_ORG, org.getPkValue(), i);
			getModel().setValue(ENTRYPROP_ISINCLUDESUB, Boolean.valueOf(isIncludeSub), i);
		}
	}

	/**
	 * 保存数据
	 */
	@Override
	public void click(EventObject evt) {
		Control c = (Control)evt.getSource();
		String itemkey = c.getKey().toLowerCase();
		switch(itemkey){
		case BTN_SAVE:
			FormShowParameter fsp = getView().getFormShowParameter();

			//取出formMain相关字段的状态
			String opRuleObjId = (String)fsp.getCustomParam("CustParam_OperationRuleObjId");
			@SuppressWarnings("unused")
			String opType = (String)fsp.getCustomParam("CustParam_OperationType");
			@SuppressWarnings("unused")
			String entityNum = (String)fsp.getCustomParam("CustParam_EntityNum");
			@SuppressWarnings("unused")
			String appId = (String)fsp.getCustomParam("CustParam_APPID");

			//加载操作规则对象，用页面分录重建其组织分录
			DynamicObject opRuleObjDObj = BusinessDataServiceHelper.loadSingle(opRuleObjId, "perm_operationruleobj", "id,orgentry.seq,org,isincludesuborg");
			// If the object cannot be loaded, nothing is saved and no notification is shown.
			if (opRuleObjDObj == null){
				break;
			}
			DynamicObjectCollection doc = opRuleObjDObj.getDynamicObjectCollection("orgentry");
			// The stored entry is cleared and rebuilt rather than merged, so the saved rows and
			// their seq, starting at 0, follow the page order exactly, and page rows without an
			// org are still written.
			doc.clear();
			DynamicObjectType entryRowType = doc.getDynamicObjectType();
			int entryRowCount = getModel().getEntryRowCount(ENTITY_ORG);
			for (int i = 0; i < entryRowCount; i ++){
				DynamicObject row = new DynamicObject(entryRowType);
				row.set("seq", i);
				row.set("org", getModel().getValue(ENTRYPROP_ORG, i));
				row.set("isincludesuborg", getModel().getValue(ENTRYPROP_ISINCLUDESUB, i));
				doc.add(row);
			}
			SaveServiceHelper.save(new DynamicObject[]{opRuleObjDObj});
			getView().showSuccessNotification(ResManager.loadKDString("保存成功","OperationRuleOrgEditPlugin_1","bos-permission-formplugin",new Object[0]),3000);
			// The caches are cleared only after the save call returns, so later reads of operation
			// rules reload the new org list.
			CacheMrg.clearCache(CacheMrg.getType4OperationRuleObj());
			CacheMrg.clearCache(CacheMrg.getType4OperationRule());
			break;
		}
	}
}
