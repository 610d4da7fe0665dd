/*
 * Lists ordinary code rules in a tree list and starts the upgrade flow from them. With rows
 * selected, the "upgrade" toolbar item asks for confirmation. On Yes, confirmCallBack loads the
 * selected rules and opens the confirm form modally, passing one string map per rule under
 * "coderule_listdata". Each map holds the rule id, the upgrade flag under both "isupgrade" and
 * "isUpgrade", and the display texts that CodeRuleUpgradeConfirmPlugin copies into its entry rows.
 * Clicking a rule name opens the rule's edit form read-only in a new main tab.
 */
package kd.bos.coderule.upgrade;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.coderule.AbstractCodeRuleTreeListPlugin;
import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.coderule.util.TreeListUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class CodeRuleUpgradeTreeListPlugin extends AbstractCodeRuleTreeListPlugin {
	
	private static final String FORMNUM_CODERULE_EDIT = "bos_coderule_edit";

	@Override
	public void initialize() {
		super.initialize();
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}
	
	/**
	 * 仅显示普通类型的编码规则
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		// Only rules whose isfast field equals the character '0' are listed; the filter is added
		// to those already present.
		e.getQFilters().add(new QFilter("isfast","=",Character.valueOf('0'))); 
	}
	
	@Override
	public void beforeItemClick(BeforeItemClickEvent e) {
		String itemkey = e.getItemKey();
		// The key is lower-cased, so "Upgrade" also matches; an empty selection returns without a
		// message, and the flow stops there.
		if("upgrade".equals(itemkey.toLowerCase())) //编码规则升级
		{
			//检查选择的单据
			ListSelectedRowCollection rows = this.getSelectedRows();
			if(CollectionUtils.isEmpty(rows)){
				return ;
			}
			
			String updateTips = ResManager.loadKDString("编码规则升级暂时不可回退, 请确认是否升级。\r\n\r\n","CodeRuleUpgradeTreeListPlugin_0","bos-coderule-formplugin")
			+ResManager.loadKDString("编码规则升级可以优化编码性能, 为编码并发请求较高的用户提供更及时的自动编码体验。","CodeRuleUpgradeTreeListPlugin_10","bos-coderule-formplugin");
			
			Map<Integer, String> btnNamesMaps = new HashMap<Integer, String>(2);
			btnNamesMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消","CodeRuleUpgradeTreeListPlugin_2","bos-coderule-formplugin"));
			btnNamesMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("下一步","CodeRuleUpgradeTreeListPlugin_3","bos-coderule-formplugin"));
			
			ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("upgrade_comfirm", this);
			// Only the Yes result goes on, in confirmCallBack under the id "upgrade_comfirm".
			getView().showConfirm(updateTips, getModel().getChangeDesc(), MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBackListener,btnNamesMaps);
		}
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		String callBackId = event.getCallBackId();
		if(callBackId.equals("upgrade_comfirm") && event.getResult().equals(MessageBoxResult.Yes))
		{
			// 打开新页面，直接给出列表，等待用户操作
			FormShowParameter param = new FormShowParameter();
			param.setFormId("bos_coderule_upgrade_conf");
			// The list is built at callback time from the selection as it stands then, not as it
			// was when the button was clicked.
			param.setCustomParam("coderule_listdata", buildConfirmListData());
			
			//显示样式
			param.getOpenStyle().setShowType(ShowType.Modal);
			param.setStatus(OperationStatus.VIEW);
			
			this.getView().showForm(param);
		}		
	}
	
	/**
	 * 构建showform传入的数据
	 */
	private List<Map<String, String>> buildConfirmListData(){
		
		//检查选择的单据
		ListSelectedRowCollection rows = this.getSelectedRows();
		
		// The rules are loaded in full by primary key, so their ruleentry rows and the bizobjectid
		// reference can be read.
		DynamicObject[] coderules = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("bos_coderule"));
		
		List<Map<String, String>> maps = new ArrayList<Map<String, String>>();
		
		for(DynamicObject coderule : coderules){
			String codeRuleName = coderule.getString("name");
			
			Object bizobjectid = coderule.get("bizobjectid");
			// A rule without a business object is left out entirely, so the confirm form can show
			// fewer rows than were selected.
			if(bizobjectid != null){
				String bizObjectName = ((DynamicObject)bizobjectid).getString("name");
				
				boolean enable = coderule.getBoolean("enable");
				String enableStr = enable ? ResManager.loadKDString("可用", "CodeRuleUpgradeTreeListPlugin_4","bos-coderule-formplugin") : ResManager.loadKDString("禁用", "CodeRuleUpgradeTreeListPlugin_5","bos-coderule-formplugin");
				
				boolean isNonBreak = false;
				boolean isSerialNumber = false;
				
				// The first entry of the sequence type sets isSerialNumber and takes isnonbreak
				// from the header; a rule with no such entry shows nonbreak as off, whatever its
				// isnonbreak value.
				DynamicObjectCollection ruleentry = coderule.getDynamicObjectCollection("ruleentry");
				for(DynamicObject dynamicObject:ruleentry){
					String attributetype = dynamicObject.getString("attributetype");
					if(CodeRuleEntryTypeEnum.TYPE_SEQ.getTypeStr().equals(attributetype)){
						isSerialNumber = true;
						
						//主表获取业务不能中断属性
						isNonBreak = coderule.getBoolean("isnonbreak");
						break;
					}
				}
				boolean isFast = coderule.getBoolean("isfast");
				String fastStatus = isFast ? ResManager.loadKDString("是", "CodeRuleUpgradeTreeListPlugin_6","bos-coderule-formplugin") : ResManager.loadKDString("否", "CodeRuleUpgradeTreeListPlugin_7","bos-coderule-formplugin");
				
				String isNonBreakStr = isNonBreak ? ResManager.loadKDString("已开启", "CodeRuleUpgradeTreeListPlugin_8","bos-coderule-formplugin") : ResManager.loadKDString("未开启", "CodeRuleUpgradeTreeListPlugin_9","bos-coderule-formplugin");
				String isSerialNumberStr = isSerialNumber ? ResManager.loadKDString("是", "CodeRuleUpgradeTreeListPlugin_6","bos-coderule-formplugin") : ResManager.loadKDString("否", "CodeRuleUpgradeTreeListPlugin_7","bos-coderule-formplugin");
				
				// Example: a rule with a sequence entry and isfast false can be upgraded; a rule
				// that is already fast, or that has no sequence entry, cannot.
				boolean isUpgrade = isSerialNumber&&!isFast;
				String upgradeStatus = isUpgrade ? ResManager.loadKDString("是", "CodeRuleUpgradeTreeListPlugin_6","bos-coderule-formplugin") : ResManager.loadKDString("否", "CodeRuleUpgradeTreeListPlugin_7","bos-coderule-formplugin");
				
				
				Map<String, String> map = new HashMap<String, String>();
				map.put("coderule_id", coderule.getPkValue().toString());
				// The same flag is written under two keys because the confirm plugin reads
				// "isupgrade" to collect ids and "isUpgrade" to set its cache flag.
				map.put("isupgrade", String.valueOf(isUpgrade));
				
				//下面的属性用来给列表显示
				map.put("coderule_name", codeRuleName);
				map.put("bizobject_name", bizObjectName);
				map.put("enable", enableStr);
				map.put("nonbreak", isNonBreakStr);
				map.put("is_serialnumber", isSerialNumberStr);
				map.put("isUpgrade", String.valueOf(isUpgrade));
				map.put("upgrade_status", upgradeStatus);
				map.put("fast_status", fastStatus);
				
				maps.add(map);
			}
		}
		
		return maps;
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// 点击编码规则名称打开新界面进行查看，不可编辑
		args.setCancel(true);
		BillList billList = this.getControl("billlistap");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", billList.getFocusRowPkId());
		TreeListUtil.showForm(this.getView(), CodeRuleUpgradeTreeListPlugin.FORMNUM_CODERULE_EDIT, params, null,
				ShowType.MainNewTabPage, OperationStatus.VIEW);
		
	}
	

}
