/*
 * Backs the Yunzhijia sync task list: its toolbar starts a difference report, a sync or an openid
 * check, and its rows open report forms. beforeItemClick stops the three task buttons when the
 * configured sync mode is not SYNCMODE_FROM_CLOUDHUB and offers to open the parameter page.
 * itemClick shows the progress form if YzjSyncCache says a task is running, otherwise it asks for
 * confirmation. confirmCallBack then starts progress in the cache, shows the progress form and
 * runs the task on a pool thread before refreshing the list. Report and search forms open in new
 * main tabs, and isOpenedTab reuses a tab already open under the same page id.
 */
package kd.bos.org.yunzhijia.diff.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.org.yunzhijia.diff.impl.YzjSyncTaskAction;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncCache;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncImplUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.model.YzjConfig;

public class YzjSyncTaskListPlugin extends AbstractListPlugin implements ListRowClickListener {

	private static final String BTN_CHECKOPENID = "btn_checkopenid";

	private static final String BTN_INITCONFIG = "btn_initconfig";
	/**
	 * Project key passed to ResManager for every localized caption in this class.
	 */
	private static final String SYSTEM_TYPE = "bos-org-formplugin";

	@Override
	public void initialize() {
		super.initialize();

		// Without this registration on "toolbarap", beforeItemClick and itemClick would not
		// receive the toolbar buttons.
		this.addClickListeners("toolbarap");
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		// sync actions require sync mode 2; otherwise offer to edit the parameters
		if (("btn_report".equals(itemKey) || "btn_sync".equals(itemKey) || BTN_CHECKOPENID.equals(itemKey))
				&& (YzjConfig.SYNCMODE_FROM_CLOUDHUB != YzjConfigServiceHelper.getParameterConfig().getSyncMode())) {
			// Cancelling here keeps itemClick from running, so no confirmation or task follows.
			evt.setCancel(true);
			// The "btn_config_edit" callback id makes confirmCallBack open the parameter page on
			// Yes instead of starting a task.
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("btn_config_edit", this);
			// Keyed by MessageBoxResult value, this map relabels the Cancel and Yes buttons of the
			// confirm box.
			Map<Integer, String> btnNameMaps = new HashMap<>();
			btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
					ResManager.loadKDString("取消", "YzjSyncTaskListPlugin_0", SYSTEM_TYPE, new Object[0]));
			btnNameMaps.put(MessageBoxResult.Yes.getValue(),
					ResManager.loadKDString("去修改参数", "YzjSyncTaskListPlugin_1", SYSTEM_TYPE, new Object[0]));

			MessageBoxOptions options = MessageBoxOptions.OKCancel;
			getView().showConfirm(BaseMessage.getMessage("M00055"), "", options, ConfirmTypes.Save, confirmCallBacks,
					btnNameMaps);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		// These are the same three keys beforeItemClick gates; other buttons still work while a
		// task runs.
		boolean checkTaskRunning = ("btn_report".equals(itemKey) || "btn_sync".equals(itemKey)
				|| BTN_CHECKOPENID.equals(itemKey));
		// The running flag lives in YzjSyncCache, not in this view, so a task started elsewhere
		// also blocks a second start here.
		if (checkTaskRunning && YzjSyncCache.isTaskRunning()) {
			YzjSyncImplUtils.showProgressForm(this.getView(), this);
			return;
		}

		if ("btn_report".equals(itemKey)) {
			String confirmMsg = BaseMessage.getMessage("M00056");
			// The callback id equals the button key; confirmCallBack passes it on to runSyncTask,
			// which chooses the task settings from it.
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("btn_report", this);
			getView().showConfirm(confirmMsg, MessageBoxOptions.YesNo, confirmCallBacks);
		} else if ("btn_sync".equals(itemKey)) {
			String confirmMsg = BaseMessage.getMessage("M00057");
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("btn_sync", this);
			getView().showConfirm(confirmMsg, MessageBoxOptions.YesNo, confirmCallBacks);
		} else if ("btn_search".equals(itemKey)) {
			showSearchForm();
		} else if (BTN_CHECKOPENID.equals(itemKey)) {
			// The openid check shows the same confirmation message as the report button but keeps
			// its own callback id.
			String confirmMsg = BaseMessage.getMessage("M00056");
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(BTN_CHECKOPENID, this);
			getView().showConfirm(confirmMsg, MessageBoxOptions.YesNo, confirmCallBacks);
		} else if (BTN_INITCONFIG.equals(itemKey)) {
			showConfigForm();
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String operateKey = args.getOperateKey();
		if ("removerunningcache".equals(operateKey)) {
			// Status and progress are removed together, so the cache is not left half reset.
			YzjSyncCache.removeTaskStatus();
			YzjSyncCache.removeTaskProgress();
			this.getView().showSuccessNotification(BaseMessage.getMessage("M00052"));
		}
	}

	private void showConfigForm() {
		YzjSyncImplUtils.openSysParameterPage(this.getView(), false);
	}

	private void showSearchForm() {
		// The key "bos_yzj_syncreport|btn_search" is fixed, so a second click on search activates
		// the open tab instead of opening another.
		String formId = "bos_yzj_syncreport";
		ListShowParameter para = new ListShowParameter();
		String key = new StringBuilder().append(formId).append("|").append("btn_search").toString();
		boolean isOpened = isOpenedTab(para, key);
		if (isOpened) {
			return;
		}
		para.setBillFormId(formId);
		para.getOpenStyle().setShowType(ShowType.MainNewTabPage);

		// The list form id comes from the report form's list metadata, while the bill form id
		// stays bos_yzj_syncreport.
		FormConfig formConfig = FormMetadataCache.getListFormConfig(formId);
		para.setFormId(formConfig.getListFormId());

		para.setShowTitle(false);
		para.setHasRight(true);
		para.setCaption(ResManager.loadKDString("云之家差异对比历史报告", "YzjSyncTaskListPlugin_2", SYSTEM_TYPE, new Object[0]));
		getView().showForm(para);
	}

	// activates an already opened tab for the given key instead of opening it again
	private boolean isOpenedTab(ListShowParameter para, Object key) {
		// The page id is set on para even when false is returned, so the new form gets the id a
		// later call will look for; e.g. page id "P1" with the search key gives
		// "P1|bos_yzj_syncreport|btn_search".
		String pageId = this.getView().getPageId();
		String newPageId = pageId + "|" + key;
		para.setPageId(newPageId);
		IFormView iformView = this.getView().getView(newPageId);
		// A tab is reused only when that view exists and the parent has a "_submaintab_" tab
		// control; otherwise the caller opens a new form.
		if ((iformView != null) && (this.getView().getParentView() != null)) {
			Tab tab = (Tab) this.getView().getParentView().getControl("_submaintab_");
			if (tab != null) {
				tab.activeTab(newPageId);
				// Sends the tab switch to the parent view so the client shows the activated tab.
				getView().sendFormAction(getView().getParentView());
				return true;
			}
		}
		return false;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {

		// Any answer other than Yes does nothing, so a cancelled confirmation starts no task.
		if (event.getResult() != MessageBoxResult.Yes) {
			return;
		}

		String callBackId = event.getCallBackId();
		if ("btn_config_edit".equals(callBackId)) {
			YzjSyncImplUtils.openSysParameterPage(this.getView(), false);
			return;
		}

		// Progress is started and the progress form shown before the task is submitted, so the
		// form has an entry to poll from its first tick.
		YzjSyncCache.startTaskProgress();
		YzjSyncImplUtils.showProgressForm(this.getView(), this);

		// The task runs off the request thread with the request context, so this callback returns
		// at once; the list is refreshed after the task ends.
		ThreadPools.executeOnceIncludeRequestContext("YzjSyncTask_Manual_Compare_" + callBackId, new Runnable() {
			@Override
			public void run() {
				runSyncTask(callBackId);
				refreshBillList();
			}
		});
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		// Refreshing when the progress form closes makes rows written by the finished task
		// visible.
		if ("bos_yzj_syncprogress".equals(evt.getActionId())) {
			refreshBillList();
		}
	}

	private void refreshBillList() {
		BillList billList = (BillList) this.getControl("billlistap");
		billList.refresh();
	}

	private void runSyncTask(String callBackId) {
		// Result stays empty when the callback id matches none of the three; a non-blank result is
		// shown as an error notification.
		String result = "";
		YzjConfig yzjConfig = YzjConfigServiceHelper.getConfig();
		// Report and sync both use start model 1 and differ only in autoSync; the openid check
		// uses model 2 without autoSync.
		if ("btn_report".equals(callBackId)) {
			yzjConfig.setStartModel(1);
			yzjConfig.setAutoSync(Boolean.valueOf(false));
			result = YzjSyncTaskAction.start(yzjConfig);
		} else if ("btn_sync".equals(callBackId)) {
			yzjConfig.setStartModel(1);
			yzjConfig.setAutoSync(Boolean.valueOf(true));
			result = YzjSyncTaskAction.start(yzjConfig);
		} else if (BTN_CHECKOPENID.equals(callBackId)) {
			yzjConfig.setStartModel(2);
			yzjConfig.setAutoSync(Boolean.valueOf(false));
			result = YzjSyncTaskAction.start(yzjConfig);
		}
		if (StringUtils.isNotBlank(result))
			this.getView().showErrorNotification(result);
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs evt) {
		// Cancels the default link handling so the task's report form opens instead.
		evt.setCancel(true);
		showReportForm();
	}

	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
		evt.setCancel(true);
		showReportForm();
	}

	private void showReportForm() {
		BillList billList = (BillList) this.getControl("billlistap");
		ListSelectedRow currentSelectedRow = billList.getCurrentSelectedRowInfo();
		// With no current row nothing opens.
		if (currentSelectedRow == null) {
			return;
		}
		Object pk = currentSelectedRow.getPrimaryKeyValue();

		ListShowParameter formShowParameter = new ListShowParameter();
		// The primary key is the tab key, so each task's report gets its own tab and is reused
		// when opened again.
		boolean isOpened = isOpenedTab(formShowParameter, pk.toString());
		if (isOpened) {
			return;
		}

		String selectFields = "id,name,islatest,unsynccount";
		DynamicObject taskObj = BusinessDataServiceHelper.loadSingleFromCache(pk, "bos_yzj_synctask", selectFields);
		if (taskObj != null) {
			boolean isLatest = taskObj.getBoolean("islatest");
			if (isLatest) {

				// For the latest task a running sync shows progress instead of a report that may
				// still be changing.
				if (YzjSyncCache.isTaskRunning()) {
					YzjSyncImplUtils.showProgressForm(this.getView(), this);
					return;
				}
			} else {
				// Older tasks get the history caption; the latest keeps the form's default
				// caption.
				formShowParameter.setCaption(
						ResManager.loadKDString("云之家差异对比历史报告", "YzjSyncTaskListPlugin_2", SYSTEM_TYPE, new Object[0]));
			}
			int unSyncCount = taskObj.getInt("unsynccount");
			String name = taskObj.getString("name");

			// These parameters carry the task to the report form; if the task is not found, the
			// form opens without them.
			formShowParameter.setCustomParam("task", pk);
			formShowParameter.setCustomParam("islatest", Boolean.valueOf(isLatest));
			formShowParameter.setCustomParam("unsynccount", Integer.valueOf(unSyncCount));
			formShowParameter.setCustomParam("name", name);
		}

		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setBillFormId("bos_yzj_syncreport");
		getView().showForm(formShowParameter);
	}
}
