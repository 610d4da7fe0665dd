/*
 * Keeps a model flag in step with the tree focus and opens the add-new form for duties from a tree
 * list. A click on the root (no parent) sets ispreset to false, and a click on any other node sets
 * it from whether that node's id is a preset bos_org_dutygroup, looked up once and then read from
 * the page cache. The tblnew button opens bos_org_duty modally in add-new mode, passing the
 * focused group, and its close callback clears and refreshes the bill list.
 */
package kd.bos.org.duty;

import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgDutyListPlugin extends AbstractTreeListPlugin {


    public void treeNodeClick(TreeNodeEvent e) {
        if (StringUtils.isBlank(e.getParentNodeId())) {
            this.getModel().setValue("ispreset", Boolean.FALSE);
        } else {
            this.getModel().setValue("ispreset",this.isPreset(String.valueOf(e.getNodeId())));
        }
    }

    /**
     * The cache key is the node id and the value is "true" or "false", so a stored "false" is
     * non-blank and skips the query. Only a missing entry triggers the exists check on id plus
     * ispreset = true, whose result is then stored.
     */
    private boolean isPreset(String nodeId) {
        String presetValue = this.getPageCache().get(nodeId);
        boolean isPreset = false;

        if(StringUtils.isBlank(presetValue) ) {
            QFilter idFilter = new QFilter("id", QCP.equals	,nodeId);
            QFilter isPresetFilter = new QFilter("ispreset", QCP.equals, Boolean.TRUE);

            QFilter[] qFilters = {idFilter,isPresetFilter};

            isPreset = QueryServiceHelper.exists("bos_org_dutygroup", qFilters);

            this.getPageCache().put(nodeId, Boolean.toString(isPreset));
        } else {
            isPreset = Boolean.parseBoolean(presetValue);
        }
        return isPreset;

    }

    public void itemClick(ItemClickEvent evt) {
        if ("tblnew".equals(evt.getItemKey())) {
            Object groupId = null;
            TreeView treeView = (TreeView)this.getControl("treeview");
            if (treeView != null) {
                Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
                // Only a non-root node, one with a non-blank parentid, supplies a group. With no
                // tree, no focus, or the root focused, groupId stays null and the form opens with
                // a null group parameter.
                if (focusNode != null && StringUtils.isNotBlank(focusNode.get("parentid"))) {
                    groupId = focusNode.get("id");
                }
            }
            this.showForm(groupId);
        }
    }

    private void showForm(Object groupId) {
        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.setFormId("bos_org_duty");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
        formShowParameter.setCustomParam("group", groupId);
        // The action id set here is the one closedCallBack compares against to know the add-new
        // dialog has closed.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, BillOperationStatus.ADDNEW.toString()));
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Refreshing after the modal closes shows any duty added there, and clearing the selection
        // first drops rows picked before the dialog opened.
        if (BillOperationStatus.ADDNEW.toString().equals(evt.getActionId())) {
            BillList billList = (BillList)this.getControl("billlistap");
            billList.clearSelection();
            billList.refresh();
        }

    }
}
