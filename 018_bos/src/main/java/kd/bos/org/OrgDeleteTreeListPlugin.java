/*
 * Tree list for deleting orgs. The tree is rooted at the org service's default root and expands
 * children in view type 15, and clicking a node filters the list to that node's subordinate orgs
 * unless a filter search was just run. Deleting asks for confirmation and rejects orgs still
 * referenced by other entities. It then removes administrative orgs synced to the Yzj service
 * through that service, deletes the structure and org rows in a new transaction, and updates the
 * tree and the list.
 */
package kd.bos.org;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.org.biz.view.OrgViewSchemaRefrenceChecker;
import kd.bos.org.manager.OrgLeafUtils;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.yzj.interfaces.IYzjOrgService;
import kd.bos.yzj.model.org.YzjOrgParam;
import kd.bos.yzj.service.YzjServiceFactory;

/**
 * 组织树列表的删除插件
 */
public class OrgDeleteTreeListPlugin extends StandardTreeListPlugin {
    /**
     * Set by a filter search click and consumed by the next buildTreeListFilter, which then adds
     * no node filter and resets it, so the search result is not narrowed to the current node.
     */
    private boolean isSearchClick = false;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the toolbar so that beforeItemClick and itemClick receive bar_delete.
        addItemClickListeners(new String[] {"toolbarap"});
    }

    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);
        OrgTreeParam param = new OrgTreeParam();
        TreeNode root = OrgUnitServiceHelper.getTreeRootNodeById(param);
        // If no root is returned, the tree model is left unchanged.
        if (root != null) {
            getTreeModel().setRoot(root);
            getTreeModel().setCurrentNodeId(root.getId());
        }
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        String nodeId = e.getNodeId().toString();
        OrgTreeParam param = new OrgTreeParam();
        // The node id must parse as a long; a non-numeric id throws NumberFormatException.
        param.setId(Long.parseLong(nodeId));
        param.setOrgViewType("15");
        e.setChildNodes(OrgUnitServiceHelper.getTreeChildren(param));
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        String nodeId = e.getNodeId().toString();

        // 查询列表
        treeListView.getTreeView().queryTreeNodeChildren(e.getParentNodeId().toString(), nodeId);
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        isSearchClick = true;
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        e.setCancel(true);
        String nodeId = e.getNodeId().toString();
        // 根节点
        if ((StringUtils.isBlank(nodeId)) || (nodeId.equals(treeListView.getTreeModel().getRoot().getId()))) {
            return;
        }

        if (!isSearchClick) {
            // Limits the list to the orgs returned as subordinates of the clicked node in view 15.
            List<Long> orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(15L,
                Collections.singletonList(Long.valueOf(nodeId)), true);
            QFilter orgFilter = new QFilter("id", "in", orgIds);
            e.addQFilter(orgFilter);
        } else {
            // 设置为false
            isSearchClick = false;
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_delete":
                BillList biiiList = getControl("billlistap");

                ListSelectedRowCollection seletedRows = biiiList.getSelectedRows();
                // Cancelling the click here keeps an empty selection from reaching the delete
                // confirm.
                if (Utils.isListEmpty(seletedRows)) {
                    // 请选择一条或多条数据。
                    getView().showTipNotification(BaseMessage.getMessage("M00020"));
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_delete":
                // 删除前弹出确认提示
                getView().showConfirm(OrgMessage.getMessage("M00031"), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("delete"));
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        evt.getResult();
        if (!MessageBoxResult.Yes.equals(evt.getResult())) {
            return;
        }

        String callBackId = evt.getCallBackId();
        if (!"delete".equals(callBackId)) {
            return;
        }

        BillList biiiList = getControl("billlistap");

        ListSelectedRowCollection seletedRows = biiiList.getSelectedRows();

        // Each selected row's primary key is converted to a Long through its string form.
        List<Long> orgIds = new ArrayList<>(seletedRows.size());
        for (ListSelectedRow row : seletedRows) {
            orgIds.add(Long.valueOf(row.getPrimaryKeyValue().toString()));
        }

        // 检查所选的组织数据是否可以删除
        if (!isDeleteAble(orgIds)) {
            return;
        }

        // 检查已同步至云之家的数据，同步进行删除
        if (!deletedFromYzj(orgIds)) {
            return;
        }

        // 创建一个新的事务，执行删除操作
        try (TXHandle h = TX.requiresNew();) {
            try {
                delete(orgIds);
            } catch (Exception e) {
                // 将当前事务标记为要回滚
                h.markRollback();
                throw new KDBizException(ResManager.loadKDString("执行删除时出现异常：", "OrgDeleteTreeListPlugin_0",
                    "bos-org-formplugin") + e.getMessage());
            }
        }

        refresh(orgIds);
    }

    private boolean isDeleteAble(List<Long> orgIds) {
        // References from these entities do not block the delete; any other reference yields a
        // non-blank message, which is shown.
        Set<String> ignoreEntitySet = new HashSet<>();
        ignoreEntitySet.add("bos_org_history");
        ignoreEntitySet.add("bos_org_structure");
        ignoreEntitySet.add("bos_org_structure_history");
        ignoreEntitySet.add("bos_adminorg_structure");
        ignoreEntitySet.add("bos_maindataorg");
        ignoreEntitySet.add("bos_yzj_org");
        ignoreEntitySet.add("bos_yzj_user");

        String refErrorMsg = OrgViewSchemaRefrenceChecker.isRefrenced(orgIds, ignoreEntitySet, "bos_org");
        if (StringUtils.isNotBlank(refErrorMsg)) {
            getView().showTipNotification(refErrorMsg);
            return false;
        }
        return true;
    }

    private boolean deletedFromYzj(List<Long> orgIds) {
        List<YzjOrgParam> paramList = new ArrayList<>();
        // Only administrative orgs among the selected ids are queried for their Yzj org id.
        QFilter adminFilter = new QFilter("fisadministrative", "=", Boolean.TRUE);
        QFilter adminOrgFilter = new QFilter("id", "in", orgIds);

        QFilter[] adminOrgFilters = {adminFilter, adminOrgFilter};
        try (DataSet ds =
            QueryServiceHelper.queryDataSet("kd.bos.org.OrgDeleteTreeListPlugin.delete", "bos_org", "fyzjorgid", adminOrgFilters, null);) {
            // If no org matches, there is nothing to remove on the Yzj side.
            if (!ds.hasNext()) {
                return true;
            }

            for (Row row : ds) {
                YzjOrgParam param = new YzjOrgParam();

                String yzjOrgId = row.getString("fyzjorgid");
                // Orgs with a blank fyzjorgid are skipped, and nothing is sent for them.
                if (!StringUtils.isNotBlank(yzjOrgId)) {
                    continue;
                }
                param.setYzjOrgId(yzjOrgId);

                paramList.add(param);
            }
        }

        if (paramList.isEmpty()) {
            return true;
        }

        IYzjOrgService yzjService = YzjServiceFactory.getOrgService();

        // deleteById reports each entry's outcome through that param's isSuccess and getMsg, which
        // the loop below reads.
        yzjService.deleteById(paramList);

        for (YzjOrgParam orgParam : paramList) {
            // The first failed entry's message is shown and the local delete is not run.
            if (!orgParam.isSuccess()) {
                getView().showTipNotification(orgParam.getMsg());
                return false;
            }
        }

        return true;
    }

    private void delete(List<Long> orgIds) {
        // The parents are found before the structure and org rows are deleted, and their leaf
        // flags recomputed after it, so a parent whose last child is deleted becomes a leaf.
        Map<String, List<Long>> parentViewMap = OrgLeafUtils.getParentViewMapByOrgId(orgIds);

        // Structure rows, filtered by org, are removed before the org rows themselves, filtered by
        // id.
        QFilter orgStrucFilter = new QFilter("org", "in", orgIds);
        QFilter[] orgStrucFilters = {orgStrucFilter};
        DeleteServiceHelper.delete("bos_org_structure", orgStrucFilters);

        QFilter orgFilter = new QFilter("id", "in", orgIds);
        QFilter[] orgFilters = {orgFilter};
        DeleteServiceHelper.delete("bos_org", orgFilters);
        OrgLeafUtils.updateParentOrgLeaf(parentViewMap);
    }

    private void refresh(List<Long> orgIds) {
        TreeView treeView = treeListView.getTreeView();
        // The focus node is read before deleteNodes changes the tree.
        Map<String, Object> focusNodeMap = treeView.getTreeState().getFocusNode();

        List<String> deleteNodeList =
            orgIds.stream().map(orgId -> Long.toString(orgId)).collect(Collectors.toList());

        // 刷新树
        treeView.deleteNodes(deleteNodeList);

        if (focusNodeMap == null) {
            // 默认刷新根节点
            treeView.treeNodeClick("", getTreeModel().getRoot().getId());
        } else {
            String parentNodeId = focusNodeMap.get("parentid").toString();

            // Example: with a focus parent of 5 and deleted ids 7 and 8, the parent is not
            // deleted, so only the list is refreshed; a blank parent id also just refreshes the
            // list.
            if ((!StringUtils.isNotBlank(parentNodeId)) || (!deleteNodeList.contains(parentNodeId))) {
                BillList billList = getControl("billlistap");
                billList.refresh();

            } else {
                treeView.treeNodeClick("", parentNodeId);
            }
        }
    }
}
