/*
 * Lists organisation–duty relations under a two-level tree of enabled duty groups and their
 * enabled duties, and lets users link administrative organisations to the focused duty. Group
 * nodes get ids of the form group_<id> with parent "0", while duty nodes use the bare duty id with
 * the group node as parent; that prefix is how the filter, picker and child-loading code tell the
 * levels apart. Adding runs through beforeItemClick (check a duty is focused), itemClick (open the
 * organisation picker), then closedCallBack and addOrg (save one relation per picked organisation
 * and re-click the node). beforeShowBill blocks opening a relation whose record is gone or whose
 * organisation is frozen.
 */
package kd.bos.org.duty;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OrgDutyRelationListPlugin extends StandardTreeListPlugin {
    @Override
    public void afterBindData(EventObject e) {
        // Each toolbar button is hidden when the current user lacks the permission item checked
        // for it on bos_org_dutyrelation in this app: the first item governs tblnew, the second
        // tbldel.
        boolean hasNewPerm = PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                this.getView().getFormShowParameter().getAppId(), "bos_org_dutyrelation", "47156aff000000ac");
        if (!hasNewPerm) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"tblnew"});
        }
        boolean hasDelPerm = PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                this.getView().getFormShowParameter().getAppId(), "bos_org_dutyrelation", "4715e1f1000000ac");
        if (!hasDelPerm) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"tbldel"});
        }
    }

    public void refreshNode(RefreshNodeEvent e) {
        List<TreeNode> childNodes = null;
        String nodeId = e.getNodeId().toString();
        // Expanding the root loads the group level. Any other node goes to getOrgDuty, which
        // returns children only for group_ ids, so duty nodes stay leaves.
        if (this.getTreeModel().getRoot().getId().equals(nodeId)) {
            childNodes = getOrgDutyGroup();
        } else {
            childNodes = getOrgDuty(nodeId);
        }
        e.setChildNodes(childNodes);
    }

    public void expendTreeNode(TreeNodeEvent e) {
        String nodeId = (String)e.getNodeId();
        // Rebuilds the node through the tree model and marks it opened before handing it back as
        // the expanded node.
        TreeNode node = this.getTreeListView().getTreeModel().refreshNode(nodeId);
        node.setIsOpened(true);
        e.setExpandedNode(node);
    }

    public void treeNodeClick(TreeNodeEvent e) {
        String groupNodeId = e.getNodeId().toString();
        this.treeListView.getTreeView().queryTreeNodeChildren(e.getParentNodeId().toString(), groupNodeId);
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        e.setCancel(true);
        String nodeId = e.getNodeId().toString();
        // The root adds no filter, so every relation is listed; other nodes narrow the list by
        // group or by duty.
        if (!nodeId.equals(this.getTreeModel().getRoot().getId())) {
            e.addQFilter(getFilterByNodeId(nodeId));
        }
    }

    /**
     * Example: "group_42" has its six-character prefix cut to 42 and filters on orgduty.group =
     * 42, while "17" filters on orgduty = 17. Either way the remaining id must parse as a long.
     */
    private static QFilter getFilterByNodeId(String nodeId) {
        QFilter qFilter = null;
        String idSplit = "group_";
        if (nodeId.startsWith(idSplit)) {
            String groupId = nodeId.substring(idSplit.length());
            qFilter = new QFilter("orgduty.group", QCP.equals,Long.valueOf(groupId));
        } else {
            qFilter = new QFilter("orgduty", QCP.equals,Long.valueOf(nodeId));
        }
        return qFilter;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if ("tblnew".equals(evt.getItemKey())) {
            // A new relation needs a duty node in focus. No focus, a blank parentid (the root) or
            // parent "0" (a group node) each cancel the click with a tip, so itemClick only opens
            // the picker with a duty focused.
            boolean isNotSelectedDuty = false;
            Map<String,Object> focusNode = getFocusNode();
            if (focusNode == null) {
                isNotSelectedDuty = true;
            }else {
                 Object nodeParentId = focusNode.get("parentid");
                 if (StringUtils.isBlank(nodeParentId) || "0".equals(nodeParentId.toString())) {
                     isNotSelectedDuty = true;
                 }
            }
             if (isNotSelectedDuty) {
                 this.getView().showTipNotification(ResManager.loadKDString("请从左树的叶子节点中，选择业务属性。","OrgDutyRelationListPlugin_0", "bos-org-formplugin"));
                evt.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("tblnew".equals(evt.getItemKey())) {
            this.showOrgF7();
        }
    }

    private void showOrgF7() {
        // The action id bos_adminorg is what closedCallBack matches to route the picked rows to
        // addOrg.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_adminorg", true);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "bos_adminorg"));
        Map<String,Object> focusNode = getFocusNode();
        if (focusNode == null) {

            return;
        }
        Object nodeParentId = focusNode.get("parentid");
        // A focused duty's parentid is its group node id, e.g. "group_42", so cutting the prefix
        // gives group 42. Organisations already linked to any duty of that group are kept out of
        // the picker by a not_in filter on id.
        if (StringUtils.isNotBlank(nodeParentId)) {
             String selectFields = "org";
             String idSplit = "group_";
             String groupId = nodeParentId.toString().substring(idSplit.length());
             QFilter groupFilter = new QFilter("orgduty.group", QCP.equals,Long.valueOf(groupId));
             QFilter[] filters = {groupFilter};
             DynamicObjectCollection orgDutyCol = QueryServiceHelper.query("bos_org_dutyrelation", selectFields, filters);
             if(Utils.isListNotEmpty(orgDutyCol)){
                 List<Long> orgIds = new ArrayList<>(orgDutyCol.size());
                 for (DynamicObject orgDuty : orgDutyCol) {
                    orgIds.add(orgDuty.getLong("org"));
                 }
                 QFilter qFilter = new QFilter("id", QCP.not_in, orgIds);
                 listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
             }
        }

        this.getView().showForm(listShowParameter);
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if("bos_adminorg".equals(evt.getActionId())){
            // The return data is read as the picked rows; addOrg returns early when it is null or
            // empty.
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)evt.getReturnData();
            this.addOrg(selectedRows);
        }
    }

    private void addOrg(ListSelectedRowCollection selectedRows) {
        if (selectedRows == null || selectedRows.isEmpty()) {
            return;
        }

        Map<String,Object> focusNode = getFocusNode();
        if (focusNode == null) {
            return;
        }

        // The focused node is expected to still be the duty checked in beforeItemClick, and its id
        // becomes the orgduty of every new relation.
        Object orgDutyId = focusNode.get("id");
        DynamicObject[] dataEntities = new DynamicObject[selectedRows.size()];
        int index = 0;
        // Builds one new bos_org_dutyrelation per picked row, with org taken from the row's
        // primary key and common fields filled by genCommonField. All of them are saved in a
        // single save call.
        for (ListSelectedRow row : selectedRows) {
            DynamicObject orgDuty = BusinessDataServiceHelper.newDynamicObject("bos_org_dutyrelation");
            orgDuty.set("org",row.getPrimaryKeyValue());
            orgDuty.set("orgduty",orgDutyId);
            OrgViewUtils.genCommonField(orgDuty, true);
            dataEntities[index++] = orgDuty;
        }

         SaveServiceHelper.save(dataEntities);

        // Re-clicking the duty node under its group parent runs the node click again, so the list
        // shows the rows just saved.
        this.treeListView.getTreeView().treeNodeClick(String.valueOf(focusNode.get("parentid")), String.valueOf(orgDutyId));
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent beforeShowEvent) {
        super.beforeShowBill(beforeShowEvent);
        Object pkId = beforeShowEvent.getParameter().getPkId();
        // Loads only the org field of the relation being opened. An empty result means the record
        // no longer exists, so opening is cancelled with a refresh tip.
        QFilter idFilter = new QFilter("id", QCP.equals,pkId);
        QFilter[] filters = {idFilter};
        DynamicObject[] dutyObj = BusinessDataServiceHelper.load("bos_org_dutyrelation", "org", filters);
        if (dutyObj == null || dutyObj.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("数据已不存在，请刷新页面。","OrgDutyRelationListPlugin_1",
                    "bos-org-formplugin"));
            beforeShowEvent.setCancel(true);
        } else {
            DynamicObject orgObj = dutyObj[0].getDynamicObject("org");
            if (orgObj != null){
                // The organisation counts as frozen when a bos_org_structure row for it with view
                // 1 has isfreeze true, and then opening is cancelled with a tip. A relation with
                // no org skips this check.
                QFilter freezeFilter = new QFilter("isfreeze", QCP.equals, Boolean.TRUE);
                QFilter viewFilter = new QFilter("view", QCP.equals, 1L);
                QFilter orgFilter = new QFilter("org", QCP.equals, orgObj.get("id"));
                QFilter[] qFilters = {freezeFilter,viewFilter,orgFilter};
                boolean isFreezen = QueryServiceHelper.exists("bos_org_structure", qFilters);
                if (isFreezen) {
                    this.getView().showTipNotification(ResManager.loadKDString("部门已封存，不允许修改。","OrgDutyRelationListPlugin_2",
                            "bos-org-formplugin"));
                    beforeShowEvent.setCancel(true);
                }
            }
        }

    }

    /**
     * Returns null when no node is focused; every caller checks for this.
     */
    private  Map<String,Object> getFocusNode() {
        return this.treeListView.getTreeView().getTreeState().getFocusNode();
    }

    private List<TreeNode> getOrgDutyGroup() {
        // Only enabled groups are listed, and with none the root gets an empty child list. Each
        // group node starts closed with an empty child list, filled later through refreshNode.
        List<TreeNode> groupNodes = new ArrayList<>();

        String selectFields = "id,name";
        QFilter enableFilter = new QFilter("enable",QCP.equals ,Boolean.TRUE);
        QFilter[] filters = {enableFilter};
        DynamicObjectCollection orgDutyGroupCol = QueryServiceHelper.query("bos_org_dutygroup", selectFields, filters);
        if (Utils.isListEmpty(orgDutyGroupCol)) {
            return groupNodes;
        }
        String idSplit = "group_";
        for(DynamicObject group : orgDutyGroupCol) {
            TreeNode groupNode = new TreeNode();
            groupNode.setParentid("0");
            groupNode.setId(idSplit + group.getString("id"));
            groupNode.setText(group.getString("name"));
            groupNode.setChildren(new ArrayList<>());
            groupNode.setIsOpened(Boolean.FALSE);
            groupNodes.add(groupNode);
        }
        return groupNodes;
    }

    private List<TreeNode> getOrgDuty(String groupNodeId) {
        List<TreeNode> dutyNodes = new ArrayList<>();

        String selectFields = "id,name";

        // Blank ids and ids without the group_ prefix, such as a duty id, yield an empty list. For
        // "group_42" the enabled duties of group 42 become children whose parentid is "group_42",
        // which showOrgF7 and addOrg later read back.
        if(StringUtils.isBlank(groupNodeId)){
            return dutyNodes;
        }
        String idSplit = "group_";
        if(groupNodeId.startsWith(idSplit)) {
            String groupId = groupNodeId.substring(idSplit.length());
            QFilter groupFilter = new QFilter("group",QCP.equals, Long.valueOf(groupId));
            QFilter enableFilter = new QFilter("enable", QCP.equals, Boolean.TRUE);
            QFilter[] filters = {groupFilter,enableFilter};
            DynamicObjectCollection orgDutyCol = QueryServiceHelper.query("bos_org_duty", selectFields, filters);
            if (Utils.isListEmpty(orgDutyCol)) {
                return dutyNodes;
            }

            for (DynamicObject dutyObj : orgDutyCol) {
                TreeNode dutyNode = new TreeNode();
                dutyNode.setParentid(groupNodeId);
                dutyNode.setId(dutyObj.getString("id"));
                dutyNode.setText(dutyObj.getString("name"));
                dutyNodes.add(dutyNode);
            }
            return dutyNodes;
        }
        return dutyNodes;
    }
}
