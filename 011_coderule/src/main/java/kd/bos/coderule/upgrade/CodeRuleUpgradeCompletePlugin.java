/*
 * Shows the outcome of a code-rule upgrade. It reads the "msg_data" map passed as a custom
 * parameter, puts its "msg" text on a label and shows either the success or the failure image
 * according to its "status". On a button whose operation key is "close", it closes the parent
 * form. It then refreshes the grandparent list by replaying a click on the focused node of its
 * subsystem tree.
 */
package kd.bos.coderule.upgrade;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;

public class CodeRuleUpgradeCompletePlugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject evt) {
		addClickListeners("confirm");
	}
	
	
	
	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object msgData = formShowParameter.getCustomParam("msg_data");
		// If the parameter is missing or is not a Map, the label keeps its designed text.
		if(msgData instanceof Map){
			Map<String, String> msgDataMap = (Map<String, String>) msgData;
			String msg = msgDataMap.get("msg");
			
			Label label = (Label) this.getControl("labelap");
			label.setText(msg);
		}
	}



	@Override
	public void afterBindData(EventObject e) {
		
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object msgData = formShowParameter.getCustomParam("msg_data");
		if(msgData instanceof Map){
			Map<String, String> msgDataMap = (Map<String, String>) msgData;
			String status = msgDataMap.get("status");
			
			// Only the exact string "true" counts as success; a missing or different status shows
			// the failure image.
			if(String.valueOf(true).equals(status)){
				this.getView().setVisible(Boolean.TRUE, "image_sucess");
				this.getView().setVisible(Boolean.FALSE, "image_fail");
			}else{
				this.getView().setVisible(Boolean.FALSE, "image_sucess");
				this.getView().setVisible(Boolean.TRUE, "image_fail");
			}
		}
	}



	@Override
	public void click(EventObject evt) {
		Button btn = (Button) evt.getSource();
		String operationKey = btn.getOperationKey();
		if("close".equals(operationKey)){
			IFormView parentView = this.getView().getParentView();
			// Without a parent view there is nothing to close or refresh, so the handler stops
			// here.
			if(parentView==null){
				return;
			}
			// The parent is closed first and its actions sent; only then is the list behind it
			// refreshed.
			parentView.close();
			this.getView().sendFormAction(parentView);
			
			//点击关闭按钮，切换列表，同时刷系统树
			IFormView grandParentView = parentView.getParentView();
			if(grandParentView==null){
				return;
			}
			BillList billList = (BillList) grandParentView.getControl("billlistap");
			// The grandparent is cast to ListView, so this path expects a list form that has
			// "billlistap" and "subsystemtree" controls.
			simulateTreeNodeClick(billList,(TreeView)((ListView)grandParentView).getControl("subsystemtree"));
			this.getView().sendFormAction(grandParentView);
		}	
	}
	
	/**
	 * 模拟单击系统树上点击事件
	 */
	protected void simulateTreeNodeClick(BillList billList, TreeView systemTree) {
		// With no focused node the list simply reloads its data; otherwise clicking the focused
		// node again, by its parent id and id, reloads the list for that node.
		Map<String, Object> focusNode = systemTree.getTreeState().getFocusNode();
		if (focusNode == null) {
			billList.refreshData();
			return;
		}
		systemTree.treeNodeClick(focusNode.get("parentid").toString(), focusNode.get("id").toString());
	}
}
