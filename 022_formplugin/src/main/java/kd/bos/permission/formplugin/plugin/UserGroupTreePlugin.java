/*
 * Assigns users to user groups picked from a tree and saves each assignment as a
 * bos_usergroupstaff row. afterBindData builds the tree. When exactly one id arrives in the
 * "userIds" custom parameter, it also lists that user's current groups in the entry grid. The add
 * button copies selected tree nodes into the grid, and the save button writes the grid's groups
 * for every passed user inside one transaction. For a single user the save replaces all existing
 * memberships, while for several users it only adds missing ones. After a successful save it
 * refreshes the parent list and tree, clears the operation rule cache and closes the form.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.OperationRuleObjCache;
import kd.bos.permission.service.UserGroupService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class UserGroupTreePlugin extends AbstractListPlugin {

    private static final String SYSTEM_TYPE = "bos-permission-formplugin";
    private static Log logger = LogFactory.getLog(UserGroupTreePlugin.class);
    private static final String USERGROUP_TREE = "usergrouptree";
    private static final String ROOTNODE_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    @Override
    public void initialize() {
        addClickListeners("btnsave", "btnadd");
    }

    @Override
    public void afterBindData(EventObject e) {
        // The tree is rebuilt on every bind before the grid is touched, so it is present even when
        // no id or several ids were passed.
        UserGroupService.initTree((TreeView) this.getView().getControl(USERGROUP_TREE), ROOTNODE_ID);
        String usersId = (String)this.getView().getFormShowParameter().getCustomParam("userIds");
        if (usersId == null) {
            return;
        }
        // Ids arrive comma-separated; with two or more, e.g. "1,2", the grid is left empty and a
        // later save only adds groups.
        String[] userIds = usersId.split(",");
        if (userIds.length > 1) {
            return;
        }
        DynamicObject col[] = BusinessDataServiceHelper.load("bos_usergroupstaff", "id, usergroup",
                new QFilter[]{new QFilter("user", "=", Long.valueOf(userIds[0]))});
        if(col.length == 0){
            return;
        }
        for(int i = 0; i < col.length; i++){
            // One entry row is created per stored membership, holding the group reference read
            // from the staff record.
            int row = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("usergroupnum", col[i].get("usergroup"), row);
        }
        this.getView().updateView("entryentity");
        // Resets the dirty flag so rows loaded from stored memberships do not count as user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control)evt.getSource();
        switch(c.getKey().toLowerCase()) {
            case "btnsave":
                save();
                break;
            case "btnadd":
                TreeView tree = (TreeView) this.getControl("usergrouptree");
                List<String> selectedNodeIdList = tree.getTreeState().getSelectedNodeId();
                if (selectedNodeIdList.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择树节点。",
                            "UserGroupTreePlugin_7", SYSTEM_TYPE, new Object[0]));
                    return;
                }
                // Selected nodes are unchecked once their ids have been read, clearing the visible
                // selection.
                tree.uncheckNodes(selectedNodeIdList);
                // The root node never becomes a row; if only the root was selected, nothing is
                // added.
                selectedNodeIdList.remove(ROOTNODE_ID);
                Set<String> selectNodeIdSet = new HashSet<>(8);
                for (String nodeId : selectedNodeIdList) {
                    // Only the part before the first "-" is used as the group id, so "123-4" and
                    // "123-5" collapse into one set entry "123".
                    selectNodeIdSet.add(nodeId.split("-")[0]);
                }
                EntryGrid entryEntity = (EntryGrid) this.getControl("entryentity");
                DynamicObject[] dataEntitys = entryEntity.getEntryData().getDataEntitys();
                for (DynamicObject dynamicObject : dataEntitys) {
                    // Drops groups already present in the grid, so repeated clicks never add the
                    // same group twice.
                    selectNodeIdSet.remove(dynamicObject.getString("usergroupnum_id"));
                }
                for (String nodeId : selectNodeIdSet) {
                    // Each remaining id is loaded as a full bos_usergroup object before it is
                    // placed in a new row.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(nodeId, "bos_usergroup");
                    int row = this.getModel().createNewEntryRow("entryentity");
                    this.getModel().setValue("usergroupnum", dynamicObject, row);
                }
                break;
            default:
                break;
        }
    }

    private void save() {
        // The same comma-separated "userIds" list read at bind time drives the save.
        String[] userIds = ((String)this.getView().getFormShowParameter().getCustomParam("userIds")).split(",");
        int userIdsLength = userIds.length;
        List<DynamicObject> relations = new ArrayList<>(userIdsLength);
        EntryGrid entryEntity = (EntryGrid)this.getControl("entryentity");
        DynamicObject[] dataEntitys = entryEntity.getEntryData().getDataEntitys();
        // Delete and insert share one transaction, so a failure rolls back the delete as well and
        // the old memberships remain.
        try(TXHandle tx = TX.required()){
            try {
                // With exactly one user the grid is that user's complete membership list, so all
                // of their existing rows are deleted first; with several users nothing is deleted.
                if (userIdsLength == 1) {
                    DeleteServiceHelper.delete("bos_usergroupstaff",
                            new QFilter[] { new QFilter("user", "=", Long.valueOf(userIds[0])) });
                }
                for (String userId : userIds) {
                    for (DynamicObject dynamicObject : dataEntitys) {
                        DynamicObject userGroup = dynamicObject.getDynamicObject("usergroupnum");
                        // Existing user/group pairs are skipped, e.g. for users "1,2" and one
                        // group that user 1 already has, only user 2 gets a new row.
                        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(
                                "bos_usergroupstaff",
                                new QFilter[] {
                                new QFilter("user", "=", Long.valueOf(userId))
                                        .and(new QFilter("usergroup", "=", userGroup.get("id"))) });
                        if (object == null) {
                            DynamicObject relation = BusinessDataServiceHelper
                                    .newDynamicObject("bos_usergroupstaff");
                            relation.set("user", userId);
                            relation.set("usergroup", userGroup);
                            relations.add(relation);
                        }
                    }
                }
                // All new relations are saved in one call after the loops; the array is empty when
                // every pair already exists.
                SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
            }catch (Exception ex){
                logger.error(ex.getMessage());
                // On failure the transaction is marked for rollback and the method returns,
                // leaving the form open and the parent unrefreshed.
                tx.markRollback();
                this.getView().showErrorNotification(String.valueOf(ex.getMessage()));
                return;
            }
        }
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            BillList billList = (BillList)parentView.getControl("billlistap");
            billList.clearSelection();
            billList.refresh();
            TreeView tv = (TreeView)parentView.getControl("treeview");
            // Re-clicking the focused node reloads the parent view for that node; the root is
            // skipped, and the id is cut at the first "-" as in the add handler.
            if (tv != null && tv.getTreeState().getFocusNode() != null) {
                Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
                if (focusNode != null && !ROOTNODE_ID.equals(focusNode.get("id"))) {
                    tv.treeNodeClick(focusNode.get("parentid").toString(), focusNode.get("id").toString().split("-")[0]);
                }
            }
        }
        // Runs after every successful save, so later reads rebuild the operation rule cache from
        // stored data.
        OperationRuleObjCache.removeAllCache();

        this.getView().getParentView().updateView();
        this.getView().getParentView().showSuccessNotification(
                ResManager.loadKDString("操作成功。", "UserGroupTreePlugin_6", SYSTEM_TYPE, new Object[0]));

        //调用刷新
        this.getView().sendFormAction(this.getView().getParentView());
        // Closing comes last, after the parent has been refreshed and notified.
        this.getView().close();
    }
}
