/*
 * Drives an organization tree list whose toolbar opens a quick-add modal, a view schema
 * maintenance tab, or a duty-type picker for export. Close callbacks keyed by BAR_ORGUNIT or
 * EXPORT_DATA route the results back. A quick-add that reports a change refreshes the tree from
 * its root. Picked duty types are cached in the distributed cache as JSON, the exportlist
 * operation then runs once per type, and each file name is extended with the type name. Bill forms
 * open in a new tab, with the current node as default parent only when it lies within the
 * administrator's charge range.
 */
package kd.bos.orgview.orgunit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orgview.OrgViewTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;

public class OrgUnitTreeListPlugin extends OrgViewTreeListPlugin {
	private static final String BAR_ORGUNIT = "bar_orgunit";
	private static final String EXPORT_DATA = "exportdata";
	/**
	 * Localized suffix passed to the tree refresh after enable and disable operations.
	 */
	private String DISABLE_LABEL = ResManager.loadKDString("（禁用）", "OrgUnitTreeListPlugin_2",
			"bos-org-formplugin", new Object[0]);

	@Override
	public void initializeOrgView() {
		// Sets both the view type and the number to "15", and puts the isOrgBaseAdmin flag on the
		// list's own show parameter.
		this.setOrgViewType("15");
		setOrgViewNumber("15");
		this.getView().getFormShowParameter().setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		// Close clicks return before the parent handler runs and without cancelling the event.
		if ("tblclose".equalsIgnoreCase(evt.getItemKey().toLowerCase())) {
			return;
		}
		super.beforeItemClick(evt);
		// Keys are lower-cased before matching, so the constants here must be lower case. Each
		// handled key cancels the event after opening its form.
		switch (evt.getItemKey().toLowerCase()) {
		case BAR_ORGUNIT:
			showOrgUnitEdit();
			evt.setCancel(true);
			break;
		case "tblmaintain":
			this.maintainOrgView();
			evt.setCancel(true);
			break;
		case EXPORT_DATA:
			showExportOrgBizForm();
			evt.setCancel(true);
			break;
		default:
			break;
		}
	}

	/**
	 * 编辑表单在新页签中打开，表单使用列表配置的单据表单
	 *
	 * @param para
	 */
	@Override
	public void addEditShowFormParameter(BaseShowParameter para) {
		if(para == null){
			return;
		}
		para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// The cast assumes this list was opened with a ListShowParameter. Its bill form id becomes
		// the edit form's id.
		ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
		para.setFormId(listShowParameter.getBillFormId());
	}

	/**
	 * 设置单据表单的自定义参数，有权限时以当前节点作为默认上级
	 *
	 * @param args
	 */
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent args) {
		BillShowParameter formShowParameter = args.getParameter();
		// These flags are set before the parent handler runs, so it receives a parameter that
		// already carries them.
		formShowParameter.setCustomParam("isOpenNewTab", Boolean.TRUE);
		formShowParameter.setCustomParam("addorguit", Boolean.TRUE);
		formShowParameter.setCustomParam("forgviewid", 16L);

		// The current node id becomes the parent only when addDefaultParent allows it. Otherwise
		// the bill opens with no preset parent.
		Object curNodeId = treeListView.getTreeModel().getCurrentNodeId();
		if(addDefaultParent(curNodeId)){
			formShowParameter.setCustomParam("parent", curNodeId);
		}

		super.beforeShowBill(args);
	}

	/**
	 * 当前节点在管理范围内，才添加默认上级节点
	 * @param curNodeId
	 * @return
	 */
	private boolean addDefaultParent(Object curNodeId){
		if (StringUtils.isBlank(curNodeId)) {
			return false;
		}
		List<Long> chargeOrgList = this.getAdminChargeOrgs();
		// A null charge list means the range is unlimited. An empty list matches nothing and
		// returns false.
		if(chargeOrgList == null){//管理范围不受限时直接添加
			return true;
		}

		boolean isAddAble = false;
		int max = chargeOrgList.size();
		for(int i=0; i<max; i++){
			Object orgId = chargeOrgList.get(i);
			// Matching compares string forms: a node id of "100" matches a charge org of 100L, but
			// a node id that is not a String never equals the org id's text.
			if(curNodeId.equals(orgId.toString())){
				isAddAble = true;
				break;
			}
		}
		return isAddAble;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String actionId = event.getActionId();
		if (BAR_ORGUNIT.equals(actionId)) {
			Object returnData = event.getReturnData();
			if (returnData == null) {
				return;
			}
			Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
			// Only the presence of the ischanged key matters, not its value. Clicking the root
			// node then reloads the tree from the top.
			if (!returnDataMap.containsKey("ischanged")) {
				return;
			}
			treeListView.getTreeView().treeNodeClick("", getTreeModel().getRoot().getId());
		} else if (EXPORT_DATA.equals(actionId)) {
			// The picker's return data is taken as the selected rows. A null or empty selection
			// makes exportByOrgBiz return without exporting.
			ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) event.getReturnData();
			exportByOrgBiz(selectedRows);
		}
	}

	/**
	 * 快速新增
	 */
	private void showOrgUnitEdit() {
		BillShowParameter billShowParameter = new BillShowParameter();
		billShowParameter.setFormId("bos_org_viewschema_ou");
		// The form opens modally with BAR_ORGUNIT as its callback action, so closedCallBack can
		// refresh the tree when the form closes.
		billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		billShowParameter.setCaption(
				ResManager.loadKDString("快速新增", "OrgUnitTreeListPlugin_0", "bos-org-formplugin", new Object[0]));
		billShowParameter.setCloseCallBack(new CloseCallBack(this, BAR_ORGUNIT));

		this.getView().showForm(billShowParameter);
	}

	private void maintainOrgView(){
		BillShowParameter billShowParameter = new BillShowParameter();
		billShowParameter.setFormId("bos_org_viewschema_biz");
		billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// No close callback is registered, so nothing is refreshed when this tab closes.
		this.getView().showForm(billShowParameter);
	}

	private void showExportOrgBizForm() {

		ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_org_biz", true);
		listShowParameter.setCaption(
				ResManager.loadKDString("请选择要引出的职能类型", "OrgUnitTreeListPlugin_1", "bos-org-formplugin", new Object[0]));
		// 设置过滤条件
		List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
		// Only duty types that are enabled, visible and of category "1" are offered. The list
		// closes back into closedCallBack with the EXPORT_DATA action.
		QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
		qFilters.add(enableFilter);
		QFilter visiableFilter = new QFilter("visiable", "=", Boolean.TRUE);
		qFilters.add(visiableFilter);
		QFilter categoryFilter = new QFilter("category", "=", "1");
		qFilters.add(categoryFilter);

		listShowParameter.setCloseCallBack(new CloseCallBack(this, EXPORT_DATA));
		this.getView().showForm(listShowParameter);
	}

	private void exportByOrgBiz(ListSelectedRowCollection selectedRows) {
		if (CollectionUtils.isEmpty(selectedRows)) {
			return;
		}
		// Each selected row becomes a map of its primary key, number and name, kept in selection
		// order. For example, two selected types give a JSON array of two objects.
		List<Map<String, Object>> exportOrgBizParamList = new ArrayList<Map<String, Object>>(selectedRows.size());
		for (ListSelectedRow row : selectedRows) {
			Map<String, Object> orgBizMap = new HashMap<String, Object>(3);
			orgBizMap.put("id", row.getPrimaryKeyValue());
			orgBizMap.put("number", row.getNumber());
			orgBizMap.put("name", row.getName());
			exportOrgBizParamList.add(orgBizMap);
		}
		// The whole list is cached before any export runs, so export handlers such as
		// beforeExportFile can read the duty type parameters through the inherited cache key.
		this.getDistributeCache().put(this.getExportOrgBizParamListKey(), SerializationUtils.toJsonString(exportOrgBizParamList));
		// 每个选中的职能类型引出一次
		for (ListSelectedRow ignored : selectedRows) {
			// The loop variable is unused and only sets the count: three selected types trigger
			// the exportlist operation three times.
			this.getView().invokeOperation("exportlist");
		}
	}

	/**
	 * 引出文件名追加职能类型名称
	 * 
	 * @param e
	 */
	public void beforeExportFile(BeforeExportFileEvent e) {
		String fileName = e.getFileName();
		// A file named "orgs" with the duty type name "Sales" becomes "orgs_Sales". A blank name
		// keeps the original file name.
		String orgBizName = getExportOrgBizParam("name", false);
		if (StringUtils.isNotBlank(orgBizName)) {
			fileName = fileName + "_" + orgBizName;
		}
		e.setFileName(fileName);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		OperationResult operationResult = args.getOperationResult();
		// A missing result skips the refresh. Otherwise enable passes false and disable passes
		// true, together with the disabled label and only the successful primary keys.
		if(operationResult == null){
			return;
		}
		List<Object> successPkIds = operationResult.getSuccessPkIds();
		if("enable".equals(args.getOperateKey())){
			this.refreshTreeAfterDoOperation(successPkIds, false,DISABLE_LABEL);
		}else if("disable".equals(args.getOperateKey())){
			this.refreshTreeAfterDoOperation(successPkIds, true,DISABLE_LABEL);
		}
	}
}
