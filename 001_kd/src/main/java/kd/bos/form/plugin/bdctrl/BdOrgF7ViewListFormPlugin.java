/*
 * Cancels the assignment of base data to the organizations picked in an organization selection
 * list when the OK button is clicked. The opening form passes the current organization id, the
 * base-data entity number, a map of data ids to numbers and the control strategy as custom
 * parameters. executeCancelAssign uses BaseDataCommonService.isNewModel on the entity to choose
 * between two paths: a validator plus BaseDataAssignService, or BaseDataCancelAssignService fed
 * with maps built here.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.service.BaseDataAssignService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.validator.BaseDataCancelAssignValidator;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.bdctrl.service.BaseDataCancelAssignService;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

/**
 * 取消分配（组织F7）
 *
 * @see AbstractListPlugin
 */
public class BdOrgF7ViewListFormPlugin extends AbstractListPlugin {

	private static final Log LOGGER = LogFactory.getLog(BdOrgF7ViewListFormPlugin.class);

	private static final String BTN_OK = "btnok";   // 确认按钮key

	private static final String PARAM_USE_ORG_ID = "useOrgId"; // 使用组织ID

	private static final String PARAM_BD_ENTITY = "entityNumber"; // 基础资料标识

	private static final String PARAM_CANCEL_DATA = "cancel_data"; // 取消分配数据

	private static final String PARAM_DATA_STRATEGY = "bd_ctrl_strategy"; // 控制策略

	@Override
	public void initialize() {
		super.initialize();
		// Registers the OK button so that its clicks reach click(); any other clicked control is
		// ignored there.
		this.addClickListeners(BTN_OK);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 设置过滤容器标题
		FilterContainer filterContainer = this.getControl("filtercontainerap");
		String title = ResManager.loadKDString("取消分配", "BdOrgF7ViewListFormPlugin_3", "bos-bd-formplugin");
		filterContainer.setTitle(new LocaleString(title));
		this.getView().updateView("filtercontainerap");

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();
		if (!(source instanceof Button)) {
			return;
		}
		Button btnOk = (Button) source;
		if (!BTN_OK.equals(btnOk.getKey())) {
			return;
		}

		BillList billList = getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();

		// 没有选择数据
		if (CollectionUtils.isEmpty(selectedRows)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择需要取消分配的组织。", "BdOrgF7ViewListFormPlugin_0", "bos-bd-formplugin"));

			return;
		}
		this.executeCancelAssign(selectedRows);
	}

	/**
	 * 执行取消分配操作
	 *
	 * @param orgRows 已选组织列表行数据
	 */
	private void executeCancelAssign(ListSelectedRowCollection orgRows) {
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		Long currentOrgId = Long.valueOf(showParameter.getCustomParam(PARAM_USE_ORG_ID).toString());
		if (1 == orgRows.size()) {
			ListSelectedRow org = orgRows.get(0);
			if (currentOrgId.equals(Long.valueOf(org.getPrimaryKeyValue().toString()))) {
				this.getView().showTipNotification(org.getNumber() + ResManager.loadKDString("：不可以取消自己的记录。", "BdOrgF7ViewListFormPlugin_2",
						"bos-bd-formplugin"));

				return;
			}
		}

		String entity = (String) showParameter.getCustomParam(PARAM_BD_ENTITY);
		Map<String, String> dataMap = (Map) showParameter.getCustomParam(PARAM_CANCEL_DATA);

		//结构化or非结构化基础资料
		if (BaseDataCommonService.isNewModel(entity)) {
			BaseDataCancelAssignValidator validator = new BaseDataCancelAssignValidator(getView());
			try {
				String strategy = (String) showParameter.getCustomParam(PARAM_DATA_STRATEGY);
				boolean validateRet = validator.validate(dataMap, orgRows, entity, strategy);
				if (!validateRet) {
					return;
				}
				Map<Long, Set<Long>> cancelData = validator.getCancelData();
				BaseDataAssignService service = new BaseDataAssignService(entity);
				service.cancelAssign(cancelData);
			}catch (Exception ex){
				LOGGER.error("取消分配是失败", ex);
				this.getView().showErrorNotification(ResManager.loadKDString("取消分配失败。", "BdOrgF7ViewListFormPlugin_1",
						"bos-bd-formplugin"));
			}
			validator.showCancelTipNotification();
		} else {

			// Legacy path: every data id is paired with every selected organization except the
			// current one. For example, data {d1:"A01"} with orgs [current, 5, 7] gives d1 -> {5,
			// 7}, a names map for orgs 5 and 7, and d1 -> "A01". The service uses these maps to
			// cancel and report by number and name.
			Map<String, String> dataId2NumberMap = new HashMap<>(dataMap.size());
			Map<String, Set<Long>> dataId2UseOrgIdMap = new HashMap<>(dataMap.size());

			Map<String, String> useOrgId2NameMap = new HashMap<>(orgRows.size());
			for (Map.Entry<String,String> entry : dataMap.entrySet()) {
				String dataId = entry.getKey();
				dataId2NumberMap.put(dataId, entry.getValue());
				for (ListSelectedRow org : orgRows) {
					String orgId = String.valueOf(org.getPrimaryKeyValue());
					if (currentOrgId.equals(Long.valueOf(orgId))) {
						continue;
					}
					useOrgId2NameMap.put(orgId, org.getName());
					dataId2UseOrgIdMap.computeIfAbsent(dataId,
							k -> new HashSet<>(orgRows.size())).add(Long.valueOf(orgId));
				}
			}

			BaseDataCancelAssignService service = new BaseDataCancelAssignService(this.getView(), dataId2UseOrgIdMap,
					useOrgId2NameMap, dataId2NumberMap);
			service.cancelAssign(entity, currentOrgId);
		}
	}
}
