/*
 * Guards a tree list of bos_bizpartneruser records whose left tree shows partners, so that users
 * act only through allowed paths. Initialization hides the tree's group buttons and adds an
 * enabled-only filter to the tree. Toolbar clicks are checked first: a new-record click on one
 * fixed node id is cancelled, and so is a delete click when the selection holds the focused
 * partner's admin record. Disable and delete operations are cancelled with a confirm box in one
 * more case: when any selected enabled admin's partner still has other enabled non-admin users.
 * Searches keep the chosen partner id in the page cache under "bizPartner", and the user filter
 * picker is limited to external users.
 */
package kd.bos.permission.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeBuildTreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 
 * <p>商务伙伴用户Plugin
 *
 */
public class BizPartnerUserListPlugin extends AbstractTreeListPlugin {
    
    /**
     * Both click checks catch exceptions and only log them here, so a check that throws leaves the
     * click uncancelled.
     */
    private static Log logger = LogFactory.getLog(BizPartnerUserListPlugin.class);

    public static final String BTN_NEW = "tblnew";

    public static final String BTN_DEL = "tbldel";

    public static final String PNL_TREEBTNLIST = "flexpanel_treebtn";

    private static final String BTN_NEWGROUP = "btnnew";

    private static final String BTN_EDITGROUP = "btnedit";

    private static final String BTN_DELGROUP = "btndel";

    /**
     * Matched against the first FieldName entry of each custom filter when a search is clicked.
     */
    private static final String BIZ_PARTNER_FILEDNAME = "bizpartner.id";

    private static final String KEY_BIZ_PARTNER = "bizpartner";

    private static final String KEY_IS_ADMIN = "isadmin";

    private static final String KEY_ID = "id";

    private static final String KEY_ENABLE = "enable";

    /**
     * Used as the string "1" for enable and isadmin; deleteValidate compares isadmin with Boolean
     * true, and the non-admin query uses Boolean.FALSE.
     */
    private static final String YES = "1";

    private static final String OPERATE_DISABLE = "disable";

    private static final String OPERATE_DELETE = "delete";

    private static final String PARTNER_ENTITY = "bos_bizpartneruser";

    /**
     * bizpartner must be loaded because the admin lookup reads each record's partner id from it.
     */
    private static final String SELECT_FIELD = "id,bizpartner,enable,isadmin";
    
    //系统类型
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    @Override
    public void initialize() {
        super.initialize();
        // 设置左树的按钮隐藏掉
        this.getView().setVisible(Boolean.FALSE, new String[]{BTN_NEWGROUP, BTN_EDITGROUP, BTN_DELGROUP});

        //默认只显示启用的商务伙伴
        ITreeListView treeListView = this.getTreeListView();
        // The tree filter is applied only when both the tree view and its model exist. The
        // existing filter list is extended and set back, so earlier filters stay and enable = "1"
        // is added on top.
        if (treeListView != null) {
            TreeListModel treeModel = (TreeListModel) treeListView.getTreeModel();
            if (treeModel != null) {
                List<QFilter> treeFilter = treeModel.getTreeFilter();
                treeFilter.add(new QFilter(KEY_ENABLE, QCP.equals, YES));
                treeModel.setTreeFilter(treeFilter);
            }
        }
    }

    @Override
    public void beforeBuildTreeNode(BeforeBuildTreeNodeEvent e) {
        super.beforeBuildTreeNode(e);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        if (BTN_NEW.equals(evt.getItemKey())) {
            try {
                TreeView tv = this.getControl("treeview");
                if (null != tv) {
                    String focusNodeId = tv.getTreeState().getFocusNodeId();
                    // Only a focus on this exact node id cancels the new click, with a two-second
                    // tip to pick a partner; any other node, or no tree control, lets it through.
                    if ("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(focusNodeId)) {
                        evt.setCancel(true);
                        getView().showTipNotification(ResManager.loadKDString("请选择商务伙伴。", "BizPartnerUserListPlugin_0",
                            SYSTEM_TYPE), 2000);
                    }
                }
            } catch (Exception e) {
                //捕获异常
                logger.error(e);
            }

        } else if (BTN_DEL.equals(evt.getItemKey())) {
            // Delete clicks are vetted against the focused partner's admin record before any
            // operation starts.
            deleteValidate(evt);
        }
    }

    /***
     * 管理员用户不能删除
     */
    private void deleteValidate(BeforeItemClickEvent evt){
        try {
            TreeView tv = this.getControl("treeview");
            String focusNodeId = tv.getTreeState().getFocusNodeId();
            QFilter adminFilter = new QFilter(KEY_IS_ADMIN, QCP.equals, true);
            // The focused tree node id is used directly as the partner id. The empty field list
            // loads a single record matching both filters.
            QFilter bizpartnerFilter = new QFilter(KEY_BIZ_PARTNER, QCP.equals, focusNodeId);
            QFilter[] qfilters = new QFilter[]{adminFilter, bizpartnerFilter};
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(PARTNER_ENTITY, "", qfilters);
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            Object[] values = selectedRows.getPrimaryKeyValues();
            Object pkValue = dynamicObject.getPkValue();
            // One selected key equal to the admin pk is enough to cancel; for example, with
            // selection [101, 205] and admin pk 205, the second element cancels and the loop
            // returns.
            for (Object object : values) {
                if (pkValue.equals(object)){
                    evt.setCancel(true);
                    getView().showTipNotification(ResManager.loadKDString("管理员用户不能删除。", "BizPartnerUserListPlugin_1",
                        SYSTEM_TYPE), 2000);
                    return;
                }
            }
        }catch (Exception e){
            // Any failure in the lookup is only logged, and the delete click then proceeds.
            logger.error(e);
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        Map<String, List<Map<String, List<Object>>>> filterValues =
            args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customFiterList = filterValues.get("customfilter");
        if (customFiterList == null) {
            return;
        }
        // Cleared before scanning, so a search without a partner filter leaves no earlier id
        // behind.
        this.getPageCache().remove("bizPartner");
        // Only the first custom filter whose first FieldName is bizpartner.id and whose Value list
        // is non-empty counts. Its first value is stored as text; for example, Value [123, 456]
        // stores "123".
        for (Map<String, List<Object>> customFiter : customFiterList) {
            List<Object> fieldNames = customFiter.get("FieldName");
            if (CollectionUtils.isEmpty(fieldNames)
                || !BIZ_PARTNER_FILEDNAME.equals(fieldNames.get(0))) {
                continue;
            }
            List<Object> bizPartnerIds = customFiter.get("Value");
            if (!CollectionUtils.isEmpty(bizPartnerIds)) {
                this.getPageCache().put("bizPartner", String.valueOf(bizPartnerIds.get(0)));
                break;
            }
        }
        // Base search handling runs whether or not a partner id was found. It is skipped only when
        // there is no customfilter entry at all.
        super.filterContainerSearchClick(args);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) (args.getSource());
        final String operateKey = operate.getOperateKey();
        // The helper's queries run only for disable and delete, because the operate key is tested
        // first.
        if ((OPERATE_DISABLE.equals(operateKey) || OPERATE_DELETE.equals(operateKey))
            && haveOtherNotAdminPartnerUser(args)) {
            String tip;
            if (OPERATE_DISABLE.equals(operateKey)) {
                tip = ResManager.loadKDString("所选的禁用记录中包含管理员用户，请重新设置管理员用户后再禁用。", "BizPartnerUserListPlugin_2",
                    SYSTEM_TYPE);
            } else {
                tip = ResManager.loadKDString("所选的用户中包含管理员账户，请重新设置管理员用户后再执行删除操作。", "BizPartnerUserListPlugin_3",
                    SYSTEM_TYPE);
            }
            // The reply goes back to this plugin under the operate key as callback id. The
            // operation is cancelled at once, whatever the user answers.
            this.getView().showConfirm(tip, MessageBoxOptions.OK,
                new ConfirmCallBackListener(operateKey, this));
            args.setCancel(true);
        }
    }

    /**
     * 判断所选的启用管理员用户所属商务伙伴下是否还有其他启用的非管理员用户
     */
    private boolean haveOtherNotAdminPartnerUser(BeforeDoOperationEventArgs args) {
        // 查询已选中的商务伙伴用户数据,筛选出管理员用户
        Object[] pks = args.getListSelectedData().getPrimaryKeyValues();
        // Narrows the selection to records that are admin and enabled. If none match, the method
        // returns false and the operation goes ahead.
        QFilter filter = new QFilter(KEY_ID, QCP.in, pks);
        filter.and(KEY_IS_ADMIN, QCP.equals, YES);
        filter.and(KEY_ENABLE, QCP.equals, YES);
        DynamicObject[] selectPartnerUsers =
            BusinessDataServiceHelper.load(PARTNER_ENTITY, SELECT_FIELD, filter.toArray());
        if (CollectionUtils.isEmpty(Arrays.asList(selectPartnerUsers))) {
            return false;
        }
        // 根据所有已选中的管理员查询所有非管理员商务伙伴用户
        List<Long> adminPartnerUserIds = new ArrayList<Long>(selectPartnerUsers.length);
        // Despite the list's name, it holds the partner id of each selected admin, not the user
        // id.
        for (DynamicObject partnerUser : selectPartnerUsers) {
            adminPartnerUserIds.add(partnerUser.getDynamicObject(KEY_BIZ_PARTNER).getLong(KEY_ID));
        }
        // Looks for enabled non-admin users of those partners that are outside the selection. For
        // example, if admin A of partner 7 is selected and enabled non-admin B of partner 7 is
        // not, the result is true; if B is selected too, not_in drops it and the result is false.
        QFilter notAdminFilter = new QFilter(KEY_ENABLE, QCP.equals, YES);
        notAdminFilter.and(KEY_ID, QCP.not_in, pks);
        notAdminFilter.and(KEY_IS_ADMIN, QCP.equals, Boolean.FALSE);
        notAdminFilter.and(KEY_BIZ_PARTNER, QCP.in, adminPartnerUserIds);
        DynamicObject[] notAdminPartnerUsers =
            BusinessDataServiceHelper.load(PARTNER_ENTITY, SELECT_FIELD, notAdminFilter.toArray());
        return !CollectionUtils.isEmpty(Arrays.asList(notAdminPartnerUsers));
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Only the user.name filter picker is changed. A params map is created when none exists,
        // so both flags are always set for that field.
        if ("user.name".equals(args.getFieldName())) {
            Map<String, Object> customParams = args.getCustomParams();
            if (customParams == null) {
                customParams = new HashMap<String, Object>();
                args.setCustomParams(customParams);
            }
            customParams.put("isOnlyShowExternalUser", Boolean.TRUE);
            customParams.put("externalUserType", "all"); //显示公布外部用户和仅本企业外部用户
        }
    }

}
