/*
 * Edit form for an admin group record. On a new record it fills scheme, type and parent from
 * custom parameters passed by the opening view, and after a load it locks the number field. After
 * a successful save it rebuilds the parent view's "treeview", focuses and clicks the saved node,
 * pushes the parent's changes and closes itself. preOpenForm decides whether the form may open:
 * the special-user flag skips every check, a non-empty unavailability message cancels with that
 * message, and otherwise PermCommonUtil's admin check applies.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 管理员组 编辑界面事件控制
 */
public class AdminGroupEditPlugin extends AbstractFormPlugin implements IBillPlugin {
    private static final Log logger = LogFactory.getLog(AdminGroupEditPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        setDefaultValue();
    }

    /**
     * Each field is filled only while the model still holds null, so values already present are
     * kept. Parameters arrive as strings and go through Long.parseLong, so a missing or
     * non-numeric parameter throws NumberFormatException; for example "adminScheme" = "12" sets
     * adminscheme to 12L.
     */
    private void setDefaultValue() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        IDataModel model = this.getModel();
        Long originAdminScheme = (Long) model.getValue("adminscheme");
        Integer originAdminType = (Integer) model.getValue("admintype");
        Long originParent = (Long) model.getValue("parent");

        if (originAdminScheme == null) {
            Long adminScheme = Long.parseLong((String) formShowParameter.getCustomParam(
                    "adminScheme"));
            model.setValue("adminscheme", adminScheme);
        }

        if (originAdminType == null) {
            Long adminType = Long.parseLong((String) formShowParameter.getCustomParam(
                    "adminType"));
            model.setValue("admintype", adminType);
        }

        if (originParent == null) {
            Long parent = Long.parseLong(
                    (String) formShowParameter.getCustomParam("focusNodeToBeParent"));
            model.setValue("parent", parent);
        }


    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Only the "save" operation gets follow-up handling; every other operation key falls
        // through with nothing done.
        String operateKey = e.getOperateKey();
        IFormView parentView = this.getView().getParentView();
        if ("save".equals(operateKey)) {
            if (e.getOperationResult().isSuccess()) {
                List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
                // The tree refresh runs only with a parent view and at least one saved primary
                // key, and only the first key is used.
                if (parentView != null && !CollectionUtils.isEmpty(successPkIds)) {
                    // Only id, parent and level are loaded, which are the fields needed to rebuild
                    // this group's tree node id.
                    DynamicObject updateGroup = BusinessDataServiceHelper.loadSingleFromCache(successPkIds.get(0),
                            "perm_admingroup", "id,parent,level");
                    // 提示
                    parentView.showSuccessNotification(
                            ResManager.loadKDString("管理员组保存成功。", "AdminGroupEditPlugin_0",
                                    "bos-permission-formplugin", new Object[0]));
                    // 重新加载管理员组树
                    TreeView treeview = (TreeView) parentView.getControl("treeview");
                    // If rebuilding the tree fails, the error is shown and logged and the method
                    // returns before focusing or closing, so this edit form stays open.
                    try {
                        AdminGroupService.initAdminGroupTree(treeview, parentView.getPageCache());
                    } catch (Exception ex) {
                        parentView.showErrorNotification(ex.getMessage());
                        logger.error("[AdminGroupEditPlugin]重新加载管理员组树异常：", ex);
                        return;
                    }
                    long level = updateGroup.getLong("level");
                    Long id = updateGroup.getLong("id");
                    Long parentId = updateGroup.getLong("parent.id");
                    TreeNode node = new TreeNode();
                    // Tree node ids take the form "<id>_<level>"; group 100 at level 2 with parent
                    // 50 gives node "100_2" under parent node "50_1".
                    node.setId(id + "_" + level);
                    // A level 1 group hangs directly under the fixed root node id instead of a
                    // parent group node.
                    if (level == 1L) {
                        node.setParentid("8609760E-EF83-4775-A9FF-CCDEC7C0B689");// 设置根节点
                        treeview.focusNode(node);
                        treeview.treeNodeClick("8609760E-EF83-4775-A9FF-CCDEC7C0B689", node.getId());
                    } else {
                        node.setParentid(parentId + "_" + (level - 1L));
                        treeview.focusNode(node);
                        treeview.treeNodeClick(parentId + "_" + (level - 1L), node.getId());
                    }
                    // The parent view's actions are sent on with this request, and the changed
                    // flag is cleared so the model does not report unsaved data as the view
                    // closes.
                    this.getView().sendFormAction(parentView);
                    getModel().setDataChanged(false);
                    this.getView().close();
                }
            } else {// 保存失败给提示
                // On a failed save the operation result's message is shown on the parent view.
                parentView.showErrorNotification(e.getOperationResult().getMessage());
            }
        }
    }

    /**
     * Runs once record data is loaded and makes the "number" field read-only.
     */
    public void afterLoadData(EventObject e) {
        this.getView().setEnable(Boolean.FALSE, new String[]{"number"});
    }

    // 提前校验权限
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // These keys match the ones the demo user list plugins set, so a form opened from those
        // lists skips the checks below.
        String showFormSpecial = (String) e.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
        if ("true".equals(showFormSpecial)) {
            return;
        }
        String unableShowInfo = (String) e.getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
        if (StringUtils.isNotEmpty(unableShowInfo)) {
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
            return;
        }
        PermCommonUtil.showMesIfUserIsNotAdmin(e);
    }
}
