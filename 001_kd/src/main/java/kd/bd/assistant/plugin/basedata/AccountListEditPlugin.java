/*
 * Drives a form with an account-type tree and two buttons. When new data is created, the tree gets
 * a single root node with localized text. The new button opens bd_accounttype as a modal form,
 * passing on the caller's context and the first checked tree node. When that form closes with
 * return data under action "new", the tree is emptied and rebuilt. initialize registers this
 * plugin for both the button clicks and the tree node clicks.
 */
package kd.bd.assistant.plugin.basedata;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AccountListEditPlugin extends AbstractFormPlugin implements TreeNodeClickListener {
    private static final String TREEACCOUNTTYPE = "treeaccounttype";

    @Override
    public void initialize() {
        // Registers button clicks, which click then routes by lower-cased key.
        this.addClickListeners("btnnewacounttype", "btndelacounttype");
        TreeView tree = (TreeView) this.getView().getControl(TREEACCOUNTTYPE);
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Called for new data, so every new form starts with the root node.
        this.initTreeNode();
    }

    private void initTreeNode() {
        String accountTable =  ResManager.loadKDString("科目表","AccountListEditPlugin_0","bos-bd-formplugin");
        String sql = "select t.fid as fid from T_BD_EXRATE t where t.FORGCURID=? and t.FCURID = ? and t.FFOREIGNEXCID = ? and t.FEFFECTDATE = ?";
        String sql1 = "select fid,fname from T_bd_accountTable ";
        // The handler returns the fid of the first account-table row, or 0 when there are no rows;
        // a SQLException is wrapped in a KDException with the SQL error code.
        Integer accountTableID = DB.query(DBRoute.basedata, sql1, new SqlParameter[0], new ResultSetHandler<Integer>() {
            @Override
            public Integer handle(ResultSet rs) {
                int accountTableID = 0;

                try {
                    if (rs.next()) {
                        accountTableID = rs.getInt("fid");
                    }

                    return accountTableID;
                } catch (SQLException e) {
                    throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format("Error:%s", e.getMessage())});
                }
            }
        });
        // The root node has an empty parent id, id "0" and the localized account-table text.
        TreeNode treeNode = new TreeNode("", "0", accountTable);
        TreeView tree = (TreeView) this.getView().getControl(TREEACCOUNTTYPE);
        tree.addNode(treeNode);
    }

    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        // The key is lower-cased before the switch, so buttons match regardless of the case of
        // their keys.
        switch(btn.getKey().toLowerCase()) {
            case "btnnewacounttype":
                this.addOperation();
                break;
            case "btndelacounttype":
                break;
        }

    }

    private void addOperation() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bd_accounttype");//这里是要新增科目类型的标识
        // The caller's "context" and "metaType" custom parameters are passed to the new form, with
        // context stored under the key "MetaContext".
        List<List<Map<String, Object>>> context = (List)this.getView().getFormShowParameter().getCustomParams().get("context");
        parameter.setCustomParam("MetaContext", context);
        parameter.setCustomParam("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
        TreeView treeView = (TreeView)this.getView().getControl(TREEACCOUNTTYPE);
        // Uses checked nodes, not the focused node; only the first checked id is sent, and with
        // none checked a message appears and no form opens.
        List<String> selNodeIds = treeView.getTreeState().getCheckedNodeIds();
        if (selNodeIds != null && selNodeIds.size() != 0) {
            parameter.setCustomParam("selectId", selNodeIds.get(0));
            // The action id "new" is what closedCallBack matches to decide whether to rebuild the
            // tree.
            parameter.setCloseCallBack(new CloseCallBack(this, "new"));
            this.getView().showForm(parameter);
        } else {
            this.getView().showMessage( ResManager.loadKDString( "请先选择结点","AccountListEditPlugin_1", "bos-bd-formplugin")  );
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // A form closed without return data leaves the tree as it is.
        if (e.getReturnData() == null) {
            return;
        }

        if (e.getActionId().equals("new")) {
            ((TreeView) this.getView().getControl(TREEACCOUNTTYPE)).deleteAllNodes();
            this.initTreeNode();
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        Container container = (Container) this.getView().getControl("cardflexpanelap");
        List<Control> items = container.getItems();

        for (Control con : items) {
            con.getView().setReturnData("fdafd");
        }
    }
}
