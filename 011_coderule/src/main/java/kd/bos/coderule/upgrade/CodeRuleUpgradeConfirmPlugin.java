/*
 * Drives the confirm step of a code-rule upgrade. afterCreateNewData copies each map in the
 * "coderule_listdata" custom parameter into a row of entryentity and records in the page cache
 * whether any row can be upgraded. The "nextstep" operation is cancelled in both of its branches:
 * it either tips that nothing can be upgraded or asks for confirmation. On Yes, confirmCallBack
 * runs the upgrade under a loading mask and opens the result form with a success or failure
 * message. The ids to upgrade are read again from the same custom parameter, not from the entry
 * rows.
 */
package kd.bos.coderule.upgrade;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.coderule.adaptor.CodeRuleSignerFactory;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class CodeRuleUpgradeConfirmPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object listdata = formShowParameter.getCustomParam("coderule_listdata");
		if(listdata instanceof List){
			List<Object> listdataObj = (List<Object>) listdata;
			
			// Stays false for an empty list, or when no map has "isUpgrade" equal to "true";
			// elements that are not maps are skipped and add no row.
			boolean haveUpgradeData = false;
			
			for(Object dataObj:listdataObj){
				if(dataObj instanceof Map){
					Map<String, String> mapData = (Map<String, String>) dataObj;
					String coderuleName = mapData.get("coderule_name");
					String bizobjectName = mapData.get("bizobject_name");
					String enable = mapData.get("enable");
					String nonbreak = mapData.get("nonbreak");
					String isSerialnumber = mapData.get("is_serialnumber");
					String upgradeStatus = mapData.get("upgrade_status");
					String fastStatus = mapData.get("fast_status");
					
					// Every map gets its own new row, and all seven display values are written by
					// that row index.
					int rowIndex = this.getModel().createNewEntryRow("entryentity");
					getModel().setValue("coderule_name", coderuleName,rowIndex);
					getModel().setValue("bizobject_name", bizobjectName,rowIndex);
					getModel().setValue("enable", enable,rowIndex);
					getModel().setValue("nonbreak", nonbreak,rowIndex);
					getModel().setValue("is_serialnumber", isSerialnumber,rowIndex);
					getModel().setValue("upgrade_status", upgradeStatus,rowIndex);
					getModel().setValue("fast_status", fastStatus,rowIndex);
					
					String isUpgrade = mapData.get("isUpgrade");
					if(String.valueOf(true).equals(isUpgrade)){
						haveUpgradeData = true;
					}
				}
			}
			
			// The flag is stored as a string so that beforeDoOperation can read it in a later
			// event; if the parameter was not a List, nothing is stored.
			getPageCache().put("haveUpgradeData", String.valueOf(haveUpgradeData));
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		
		FormOperate operate = (FormOperate) args.getSource();
		if ("nextstep".equals(operate.getOperateKey())) {
			String haveUpgradeData = getPageCache().get("haveUpgradeData");
			// A missing cache entry, for example when no list was passed, is treated the same as
			// having no upgradable rule.
			if(!String.valueOf(true).equals(haveUpgradeData)){
				getView().showTipNotification(ResManager.loadKDString(
						"列表中没有可升级的编码规则。",
						"CodeRuleUpgradeConfirmPlugin_0",
						"bos-coderule-formplugin"));
				args.setCancel(true);
				return;
			}
			
			String updateTips = ResManager.loadKDString(
					"编码规则升级暂时不可回退，请确认是否升级。\r\n\r\n",
					"CodeRuleUpgradeConfirmPlugin_8",
					"bos-coderule-formplugin")
					+ ResManager.loadKDString("编码规则升级过程中相应的编码服务会短暂不可用，升级完成就会恢复。",
							"CodeRuleUpgradeConfirmPlugin_9",
							"bos-coderule-formplugin");
			// Only the Cancel and Yes captions are remapped; Yes is the result that
			// confirmCallBack checks for.
			Map<Integer, String> btnNamesMaps = new HashMap<Integer, String>(2);
			btnNamesMaps.put(MessageBoxResult.Cancel.getValue(), ResManager
					.loadKDString("取消", "CodeRuleUpgradeConfirmPlugin_3",
							"bos-coderule-formplugin"));
			btnNamesMaps.put(MessageBoxResult.Yes.getValue(), ResManager
					.loadKDString("下一步", "CodeRuleUpgradeConfirmPlugin_4",
							"bos-coderule-formplugin"));
			ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(
					"nextstep_comfirm", this);
			getView().showConfirm(updateTips, getModel().getChangeDesc(),
					MessageBoxOptions.OKCancel, ConfirmTypes.Save,
					confirmCallBackListener, btnNamesMaps);
			// The operation itself never runs; the real work waits for the user's answer in
			// confirmCallBack.
			args.setCancel(true);
		}
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		String callBackId = event.getCallBackId();
		if (callBackId.equals("nextstep_comfirm")
				&& event.getResult().equals(MessageBoxResult.Yes)) {

			// Any exception from upgrade is caught, the mask is hidden and the failure form is
			// shown instead; ids after the failing one are not processed.
			try {
				getView().showLoading(
						new LocaleString(ResManager.loadKDString("编码规则升级中",
								"CodeRuleUpgradeConfirmPlugin_5",
								"bos-coderule-formplugin")));
				
				//编码规则升级
				upgrade();
				
				getView().hideLoading();
				
				//进入升级成功页面
				showFormForUpgradeComplete(true,
						ResManager.loadKDString(
								"编码规则升级成功，请到相应业务板块体验新的编码效果。",
								"CodeRuleUpgradeConfirmPlugin_10",
								"bos-coderule-formplugin"));
			} catch (Exception e) {
				getView().hideLoading();

				showFormForUpgradeComplete(false, ResManager.loadKDString(
						"编码规则升级失败，请稍后再次尝试。",
						"CodeRuleUpgradeConfirmPlugin_11",
						"bos-coderule-formplugin"));
			}
		}
	}
	
	/**
	 * Calls growup once per id, in list order, on a new fast signer instance each time.
	 */
	public void upgrade(){
		List<String> codeRuleIds = getUpgradeCodeRuleId();
		for(String codeRuleId:codeRuleIds){
			CodeRuleSignerFactory.newInstanceFast().growup(codeRuleId);
		}
	}
	
	/**
	 * 显示升级后的结果页面
	 * @param status 成功true失败false
	 * @param msg	界面显示的文本
	 */
	public void showFormForUpgradeComplete(boolean status,String msg){
		// The result form opens modally in view status, with the "msg_data" map that
		// CodeRuleUpgradeCompletePlugin reads.
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bos_coderule_upgrade_ok");
		param.setCustomParam("msg_data", buildMsgData(status,msg));
		
		//显示样式
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setStatus(OperationStatus.VIEW);
		
		this.getView().showForm(param);
	}
	
	private Map<String, String> buildMsgData(boolean status, String msg) {

		// Example: status true and message m give {"status":"true","msg":m}.
		Map<String, String> map = new HashMap<String, String>(2);

		map.put("status", String.valueOf(status));
		map.put("msg", msg);

		return map;
	}
	
	
	/**
	 * 查询可升级编码规则的id
	 */
	private List<String> getUpgradeCodeRuleId(){
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object listdata = formShowParameter.getCustomParam("coderule_listdata");
		if(listdata instanceof List){
			List<Object> listdataObj = (List<Object>) listdata;
			List<String> list = new ArrayList<String>(listdataObj.size());
			for(Object dataObj:listdataObj){
				if(dataObj instanceof Map){
					Map<String, String> mapData = (Map<String, String>) dataObj;
					String coderuleId = mapData.get("coderule_id");
					// This reads the lower-case key "isupgrade", while the cache flag above uses
					// "isUpgrade"; only entries whose value is exactly "true" add their id.
					String isupgradeStr = mapData.get("isupgrade");
					
					if(String.valueOf(true).equals(isupgradeStr)){
						list.add(coderuleId);
					}
				}
			}
			return list;
		}
		
		// When the parameter is missing or is not a List, an empty list is returned, so upgrade
		// does nothing.
		return new ArrayList<String>(1);
	}
}
