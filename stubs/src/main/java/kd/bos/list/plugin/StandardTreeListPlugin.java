// Stand-in for the platform: the standard tree list — by default the tree shows the entity's rows under their parent.
package kd.bos.list.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.host.Orm;
import kd.bos.list.ListView;
import kd.bos.orm.query.QFilter;

public class StandardTreeListPlugin extends AbstractTreeListPlugin {

    /** The node event whose children this plugin reads once every plugin has had it (the tree filters they add then apply). */
    private RefreshNodeEvent toRead;

    /** The children of a node: the rows whose parent is the node (the root: rows with no parent), read in readChildren. */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        ListView view = (ListView) getView();
        if (view.getDef().model.getProperty("parent") == null || e.getChildNodes() != null) {
            return;
        }
        toRead = e;
    }

    /** After every plugin's refreshNode: the rows under the node the tree's filters let through, unless a plugin gave the children. */
    public void readChildren(RefreshNodeEvent e) {
        ListView view = (ListView) getView();
        if (toRead != e || e.getChildNodes() != null) {
            return;
        }
        toRead = null;
        String nodeId = String.valueOf(e.getNodeId());
        if (!ROOT_ID.equals(nodeId) && !nodeId.matches("-?\\d+")) {
            // not a row of the entity: a node a plugin made
            return;
        }
        QFilter f = ROOT_ID.equals(nodeId) ? new QFilter("parent", "is null", null)
                : new QFilter("parent", "=", kd.bos.host.Values.coerce(nodeId, "long"));
        List<TreeNode> nodes = new ArrayList<>();
        List<QFilter> filters = new ArrayList<>(List.of(f));
        if (getTreeModel() != null && getTreeModel().getTreeFilter() != null) {
            getTreeModel().getTreeFilter().stream().filter(java.util.Objects::nonNull).forEach(filters::add);
        }
        for (DynamicObject o : Orm.query(view.getDef().model, filters.toArray(new QFilter[0]), "id")) {
            TreeNode n = new TreeNode(nodeId, String.valueOf(o.getPkValue()),
                    o.containsProperty("name") ? String.valueOf(o.get("name")) : String.valueOf(o.getPkValue()));
            n.setChildren(new ArrayList<TreeNode>());
            nodes.add(n);
        }
        e.setChildNodes(nodes);
    }

    /** The form of a group node of the tree (add or edit), opened modally. */
    protected kd.bos.bill.BillShowParameter createFormShowParameter(String entityId, String nodeId, String operationKey) {
        kd.bos.bill.BillShowParameter parameter = new kd.bos.bill.BillShowParameter();
        parameter.setFormId(entityId);
        parameter.setCustomParam("id", nodeId);
        parameter.setCustomParam("operationKey", operationKey);
        parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        return parameter;
    }

    /** The current group node and every group below it, as ids of the group entity. */
    private java.util.List<Object> currentGroupIds() {
        java.util.List<Object> ids = new java.util.ArrayList<>();
        TreeNode node = getTreeModel().getRoot().getTreeNode(String.valueOf(getTreeModel().getCurrentNodeId()), 99);
        java.util.Deque<TreeNode> todo = new java.util.ArrayDeque<>();
        if (node != null) {
            todo.add(node);
        }
        while (!todo.isEmpty()) {
            TreeNode n = todo.poll();
            if (!ROOT_ID.equals(n.getId()) && !n.getId().equals(getTreeModel().getRoot().getId())) {
                ids.add(kd.bos.host.Values.coerce(n.getId(), "long"));
            }
            if (n.getChildren() != null) {
                todo.addAll(n.getChildren());
            }
        }
        return ids;
    }

    /** Runs an operation of the group entity on the current group and every group below it. */
    private void operateGroups(String operationKey) {
        kd.bos.entity.property.GroupProp group = getTreeModel().getGroupProp();
        if (group == null) {
            return;
        }
        java.util.List<Object> ids = currentGroupIds();
        DynamicObject[] groups = kd.bos.servicehelper.BusinessDataServiceHelper.load(group.getBaseEntityId(), "id",
                new QFilter[] {new QFilter("id", "in", ids)});
        kd.bos.entity.operate.result.OperationResult result = kd.bos.servicehelper.operation.OperationServiceHelper.executeOperate(
                operationKey, group.getBaseEntityId(), groups, kd.bos.dataentity.OperateOption.create());
        if (result.isSuccess()) {
            getView().showSuccessNotification(operationKey + ": " + groups.length);
            getTreeModel().refreshNode(getTreeModel().getCurrentNodeId());
        } else {
            getView().showErrorNotification(String.valueOf(result));
        }
    }

    protected void disable(kd.bos.form.events.MessageBoxClosedEvent e) {
        if (e.getResult() == kd.bos.form.MessageBoxResult.Yes) {
            operateGroups("disable");
        }
    }

    protected void enable(kd.bos.form.events.MessageBoxClosedEvent e) {
        if (e.getResult() == kd.bos.form.MessageBoxResult.Yes) {
            operateGroups("enable");
        }
    }

    protected void delete(kd.bos.form.events.MessageBoxClosedEvent e) {
        if (e.getResult() == kd.bos.form.MessageBoxResult.Yes) {
            operateGroups("delete");
        }
    }
}
