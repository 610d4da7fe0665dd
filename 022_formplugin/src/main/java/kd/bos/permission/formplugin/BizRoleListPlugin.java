/*
 * List plugin for business roles. It limits the list to roles of the current control dimension and
 * the current user's user types, opens role edit pages and assign-user pages as new tabs, and
 * clears a deleted role's related permission rows. initialize must run first: it resolves the
 * control type, then the dimension entity number, which may depend on that type, and setFilter
 * reads the second value. A page-cache counter of open child tabs is seeded with "0" in initialize
 * and incremented when a child tab is opened, and beforeClosed refuses to close the list while the
 * counter is not "0".
 */
package kd.bos.permission.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.enumeration.OperationTypeEnum;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 业务角色列表插件
 */
public class BizRoleListPlugin extends AbstractListPlugin implements RowClickEventListener {
    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    // 日志
    private static Log logger = LogFactory.getLog(BizRoleListPlugin.class);
    // 实体
    public static final String FORM_BIZROLE = "perm_bizrole";
    public static final String BIZROLEASSIGNUSER = "perm_bizroleassignuser";

    /**
     * Custom show parameter that may name a form to use instead of the default role edit form.
     */
    public static final String FSP_BIZROLE_EDIT_FORMNUM = "formShowParm_BizRoleEditFormNum";

    // 控制类型
    private String curCtrlType = "";
    /**
     * Dimension entity id resolved in initialize; setFilter compares bizroleorg.dimtype against
     * it.
     */
    private String curCtrlTypeEntNum = "";
    // 按钮标识

    public static final String BTN_NEW = "tblnew";
    public static final String BTN_ASSIGNUSER = "tblassignuser";

    public static final String CLOSECALLBACK_EDIT = "closeEditForm";

    public static final String BILLLIST = "billlistap";

    /**
     * Page-cache key of the open child tab count, stored as a decimal string.
     */
    private static final String CHILD_PAGE_COUNT = "bizrole_childPageCount";


    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // Copies the list's own custom parameters into the edit form's parameters, so the edit
        // page sees the same dimension settings; keys already present are overwritten by the
        // list's values.
        Map<String, Object> customParams = e.getParameter().getCustomParams();
        Map<String, Object> originalCustParams = this.getView().getFormShowParameter().getCustomParams();
        customParams.putAll(originalCustParams);

        String customBizRoleEditFormNum = getBizRoleEditFormNum();
        // An empty or missing custom form number keeps the form id chosen by the platform.
        if (StringUtils.isNotEmpty(customBizRoleEditFormNum)) {
            e.getParameter().setFormId(customBizRoleEditFormNum);
        }

        String pkValue = String.valueOf(this.getFocusRowPkId());
        // The page id joins the list page id and the focused row key, e.g. list page "abc" and row
        // 100 give "abc_perm_bizrole_100". When a view with that id is already open, the counter
        // is left unchanged, so reopening the same role is not counted twice.
        String pageId = this.getView().getPageId() + "_perm_bizrole_" + pkValue;
        IFormView iFormView = this.getView().getView(pageId);
        if (iFormView == null) {
            String childPageCount = this.getPageCache().get(CHILD_PAGE_COUNT);
            // parseInt relies on initialize having stored "0" under this key.
            int count = Integer.parseInt(childPageCount) + 1;
            this.getPageCache().put(CHILD_PAGE_COUNT, String.valueOf(count));
        }

    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter fsp = e.getFormShowParameter();

        // 为特殊用户显示时不作验证
        String showFormSpecial = (String) fsp.getCustomParam("FormShowParam_ShowForSpecialUser");
        // Only the exact string "true" skips every check below.
        if ("true".equals(showFormSpecial)) {
            return;
        }

        // 有不可显示的提示信息时取消打开
        String unableShowInfo = (String) fsp.getCustomParam("formShowParm_show_unableInfo");
        // A non-empty message from the opener cancels opening and shows that message.
        if (StringUtils.isNotEmpty(unableShowInfo)) {
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
            return;
        }
        // The cast assumes this form is always opened with a ListShowParameter.
        ListShowParameter lsp = (ListShowParameter) fsp;

        // 选单框时不作验证
        if (!lsp.isLookUp()) {
            PermCommonUtil.showMesIfUserIsNotAdmin(e);
        }

    }


    @Override
    public void initialize() {
        super.initialize();
        // Seeded only when absent, so an existing count in the page cache is not reset.
        if (this.getPageCache().get(CHILD_PAGE_COUNT) == null) {
            this.getPageCache().put(CHILD_PAGE_COUNT, "0");
        }
        // Order matters: getCtrlTypeEntityNum may look up the dimension by curCtrlType, so
        // curCtrlType must be set first.
        this.curCtrlType = this.getCtrlType();
        this.curCtrlTypeEntNum = getCtrlTypeEntityNum();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // Only the assign-user button is handled here; other items are left to the superclass
            // handling called above.
            case BTN_ASSIGNUSER:
                showBizRoleAssignUser();
                break;
            default:
                break;
        }
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String childPageCount = this.getPageCache().get(CHILD_PAGE_COUNT);
        // Cancels closing and tells the user to close the open edit or assign-user tabs while the
        // count is not "0".
        if (!childPageCount.equals("0")) {
            this.getView().showMessage(ResManager.loadKDString("当前存在未关闭的“业务角色”编辑页签或“分配用户”页签，请先关闭",
                    "BizRoleListPlugin_5", SYSTEM_TYPE));
            e.setCancel(true);
            return;
        }
    }

    /**
     * 显示业务角色分配用户页面
     */
    private void showBizRoleAssignUser() {
        BillList billList = this.getControl(BILLLIST);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // 验证是否有选择业务角色
        if (selectedRows == null || selectedRows.isEmpty()) {
            return;
        }
        if (selectedRows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一个业务角色。", "BizRoleListPlugin_1", SYSTEM_TYPE));
            return;
        }
        Map<String, Object> param = new HashMap<String, Object>();
        // The cast assumes the list's primary key is a Long.
        Long bizroleId = (Long) selectedRows.get(0).getPrimaryKeyValue();
        param.put("id", bizroleId);
        param.put("FromList", "true");
        // The close callback id makes closedCallBack refresh the list when the assign-user page
        // closes.
        this.showForm(BIZROLEASSIGNUSER, param, new CloseCallBack(this, CLOSECALLBACK_EDIT));
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Refreshes the list only for this callback id, so changes made in the closed page appear.
        if (e.getActionId().equals(CLOSECALLBACK_EDIT)) {
            BillList billList = this.getControl(BILLLIST);
            billList.refresh();
        }
    }

    /**
     * Opens formId as a main new tab for the role in params, or activates its tab if already open.
     * params must contain "id"; a null map opens nothing.
     */
    private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack) {
        if (params == null) {
            return;
        }

        FormShowParameter fsp = new FormShowParameter();

        IFormView fv = null;
        String bizRoleId = params.get("id").toString();
        // For example, role 100 from list page "abc" gives page id "100-assignUser-abc", so each
        // role has at most one such tab per list.
        String newPageId = bizRoleId + "-" + "assignUser" + "-" + this.getView().getPageId();
        fsp.setPageId(newPageId);
        fv = this.getView().getView(newPageId);
        // An already open page is brought forward through the "_submaintab_" tab of the parent
        // view, or of the grandparent if the parent has none, and the action is sent to that view.
        // The lock and the counter are not touched on this path.
        if (fv != null) {
            Tab tab = this.getView().getParentView().getControl("_submaintab_");
            if (tab != null) {
                tab.activeTab(newPageId);
                this.getView().sendFormAction(this.getView().getParentView());
            } else {
                tab = this.getView().getParentView().getParentView().getControl("_submaintab_");
                if (tab != null) {
                    tab.activeTab(newPageId);
                    this.getView().sendFormAction(this.getView().getParentView().getParentView());
                }
            }
            return;
        }

        StringBuilder sbErrorInfo = new StringBuilder();
        // Tries to take an exclusive lock on the role for the assign-user operation; failure fills
        // sbErrorInfo, which is shown, and the page then opens read-only.
        boolean require = MutexHelper.require(FORM_BIZROLE, bizRoleId, "donothing_bizroleassignuser", sbErrorInfo);
        // 加独占锁，如果被锁，就是“查看”状态
        if (!require) {
            this.getView().showMessage(sbErrorInfo.toString());
            fsp.setStatus(OperationStatus.VIEW);
        } else {
            fsp.setStatus(OperationStatus.EDIT);
        }

        // The counter is raised only for a newly opened page, matching the check in beforeClosed.
        String childPageCount = this.getPageCache().get(CHILD_PAGE_COUNT);
        int count = Integer.parseInt(childPageCount) + 1;
        this.getPageCache().put(CHILD_PAGE_COUNT, String.valueOf(count));
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        fsp.setFormId(formId);
        // The list's parameters go in first and params second, so "id" and "FromList" win over
        // same-named list parameters.
        fsp.getCustomParams().putAll(this.getView().getFormShowParameter().getCustomParams());
        fsp.getCustomParams().putAll(params);
        if (closeCallBack != null) {
            fsp.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(fsp);

    }

    /**
     * 设置过滤器
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // The result is the dimension filter alone, or that filter ANDed with an OR of user-type
        // LIKE filters.
        QFilter resultFilter = null;
        // 只显示纬度类型为当前维度类型的信息
        QFilter dimTypeFilter = new QFilter("bizroleorg.dimtype", "=", this.curCtrlTypeEntNum);
        // Role ids of the current dimension are loaded from the cache first, then turned into an
        // "id in" filter on the next line.
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(FORM_BIZROLE,
                new QFilter[]{dimTypeFilter});
        dimTypeFilter = new QFilter("id", "in", objectDynamicObjectMap.keySet());
        // 只显示用户类型为当前用户的信息
        String curUserType = RequestContext.get().getUserType();
        List<String> userTypeList = new ArrayList<>();
        if (StringUtils.isNotEmpty(curUserType)) {
            // The user type is a comma-separated string; empty items and the item "7" are dropped,
            // and the rest are trimmed.
            String[] userTypes = curUserType.split(",");
            for (String userType : userTypes) {
                // 这里去掉用户类型为7的
                if (StringUtils.isEmpty(userType) || "7".equals(userType)) {
                    continue;
                }

                userType = userType.trim();

                userTypeList.add(userType);
            }
        }
        // With no user types left, only the dimension filter applies.
        if (userTypeList == null || userTypeList.isEmpty()) {
            resultFilter = dimTypeFilter;
        } else {
            QFilter userTypeFilter = null;
            for (String userType : userTypeList) {
                // Each type is matched anywhere in usertype: types "1,2" give usertype like '%1%'
                // or usertype like '%2%'.
                String userTypeValue = '%' + userType + '%';
                if (userTypeFilter == null) {
                    userTypeFilter = new QFilter("usertype", "like", userTypeValue);
                    continue;
                }
                userTypeFilter = userTypeFilter.or(new QFilter("usertype", "like", userTypeValue));
            }

            resultFilter = dimTypeFilter.and(userTypeFilter);
        }

        e.getQFilters().add(resultFilter);
    }

    /**
     * 得到控制类型
     *
     * @return 控制类型
     */
    private String getCtrlType() {
        // A value already in the page cache wins, so the lookup below runs at most once per page.
        String ctrlType = this.getPageCache().get("FormShowParam_dimension");
        if (StringUtils.isNotEmpty(ctrlType)) {
            return ctrlType;
        }

        ctrlType = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
        if (StringUtils.isEmpty(ctrlType)) {
            // 如果没有传递过来，那到此，赋固定值
            ctrlType = "DIM_ORG";
        } else {
            // The parameter is treated as a business object id and mapped to the control type
            // number; if no row matches, the raw parameter value is kept.
            DynamicObject curCtryTypeObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype",
                    "number", new QFilter[]{new QFilter("bizobjectid", "=", ctrlType)});
            if (curCtryTypeObj != null) {
                ctrlType = curCtryTypeObj.getString("number");
            }
        }

        this.getPageCache().put("FormShowParam_dimension", ctrlType);
        return ctrlType;
    }

    /**
     * 得到维度实体编码
     *
     * @return 维度实体编码
     */
    private String getCtrlTypeEntityNum() {
        // Resolution order: page cache, then the show parameter, then a lookup of perm_ctrltype by
        // number; each found value is cached for later calls.
        String ctrlTypeEntNum = this.getPageCache().get("FormShowParam_CtrlType_EntityNum");
        if (StringUtils.isNotEmpty(ctrlTypeEntNum)) {
            return ctrlTypeEntNum;
        }

        // PageCache中没有时，从显示参数获取
        ctrlTypeEntNum = (String) this.getView().getFormShowParameter()
                .getCustomParam("FormShowParam_CtrlType_EntityNum");
        if (StringUtils.isNotEmpty(ctrlTypeEntNum)) {
            this.getPageCache().put("FormShowParam_CtrlType_EntityNum", ctrlTypeEntNum);
            return ctrlTypeEntNum;
        }

        // 通过参数获取不到时，按编码获取
        DynamicObject curCtrlTypeObj = BusinessDataServiceHelper.loadSingleFromCache(
                "perm_ctrltype", "bizobjectid.id",
                new QFilter[]{new QFilter("number", "=", this.curCtrlType)});
        // Reads the id of the control type's business object as the dimension entity number.
        ctrlTypeEntNum = curCtrlTypeObj.getString("bizobjectid.id");
        this.getPageCache().put("FormShowParam_CtrlType_EntityNum", ctrlTypeEntNum);
        return ctrlTypeEntNum;
    }

    /**
     * Returns the custom edit form number, or null when it is missing or empty.
     */
    private String getBizRoleEditFormNum() {
        String bizRoleEditFormNum = (String) this.getView().getFormShowParameter()
                .getCustomParam(FSP_BIZROLE_EDIT_FORMNUM);
        if (StringUtils.isNotEmpty(bizRoleEditFormNum)) {
            return bizRoleEditFormNum;
        }
        return null;
    }




    /**
     * 删除按钮执行操作后，也删除业务角色相关的关联信息
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only the delete operation triggers cleanup, and only for keys the operation reports as
        // deleted.
        if (OperationTypeEnum.DELETE.getType().equals(operateKey)) {
            List<Object> successPkIds = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
            if (!CollectionUtils.isEmpty(successPkIds)) {
                for (Object successPkId : successPkIds) {
                    // The cast assumes the keys are Long values.
                    Long bizRoleId = (Long) successPkId;
                    this.deleteBizRoleRelation(bizRoleId);
                }
            }
        }
    }

    /**
     * Runs eight DELETE statements on the permission route, one after another. The first five
     * remove the role's own rows and its user assignments; the last three remove only user rows
     * whose FSOURCE is '3' for this role. An exception skips the remaining statements and is
     * logged, not rethrown.
     */
    private void deleteBizRoleRelation(Long bizRoleId) {
        boolean result = true;
        StringBuilder processInfo = new StringBuilder();
        // The message joins a prefix, the role id and a suffix, then success or failure text is
        // added below.
        processInfo.append(ResManager.loadKDString("业务角色(id = ", "BizRoleListPlugin_6", SYSTEM_TYPE));
        processInfo.append(bizRoleId);
        processInfo.append(ResManager.loadKDString(")关联信息--", "BizRoleListPlugin_7", SYSTEM_TYPE));
        try {
            String bizRolePermSql = "DELETE FROM T_PERM_BIZROLEPERM WHERE FID = " + bizRoleId;
            DB.execute(DBRoute.permission, bizRolePermSql, null);
            String bizRoleDisPermSql = "DELETE FROM T_PERM_BIZROLEDISPERM WHERE FID = " + bizRoleId;
            DB.execute(DBRoute.permission, bizRoleDisPermSql, null);
            String bizRoleOrgSql = "DELETE FROM T_PERM_BIZROLEORG WHERE FID = " + bizRoleId;
            DB.execute(DBRoute.permission, bizRoleOrgSql, null);
            String bizRoleComRoleSql = "DELETE FROM T_PERM_BIZROLECOMROLE WHERE FID = " + bizRoleId;
            DB.execute(DBRoute.permission, bizRoleComRoleSql, null);
            String userBizRoleSql = "DELETE FROM T_PERM_USERBIZROLE WHERE FBIZROLEID = " + bizRoleId;
            DB.execute(DBRoute.permission, userBizRoleSql, null);
            String userRoleSql = "DELETE FROM T_PERM_USERROLE WHERE FSOURCE = '3' AND FBIZROLEID = " + bizRoleId;
            DB.execute(DBRoute.permission, userRoleSql, null);
            String userPermSql = "DELETE FROM T_PERM_USERPERMDETAIL WHERE FSOURCE = '3' AND FBIZROLEID = " + bizRoleId;
            DB.execute(DBRoute.permission, userPermSql, null);
            String userDisPermSql = "DELETE FROM T_PERM_DISFUNPERM WHERE FSOURCE = '3' AND FBIZROLEID = " + bizRoleId;
            DB.execute(DBRoute.permission, userDisPermSql, null);
        } catch (Exception e) {
            result = false;
            logger.error("[deleteBizRoleRelation]删除业务角色：id =" + bizRoleId + "关联信息异常:" + e.getMessage());
        }

        if (result) {
            processInfo.append(ResManager.loadKDString("删除成功", "BizRoleListPlugin_8", SYSTEM_TYPE));
        } else {
            processInfo.append(ResManager.loadKDString("删除失败", "BizRoleListPlugin_9", SYSTEM_TYPE));
        }
        // An operation log entry is written whether the cleanup succeeded or failed.
        PermFormCommonUtil.addLog(ResManager.loadKDString("删除业务角色相关信息", "BizRoleListPlugin_10", SYSTEM_TYPE),
                processInfo.toString(), FORM_BIZROLE);

    }

}
