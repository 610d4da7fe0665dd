/*
 * Backs the business-role list: it narrows the rows to roles whose user types match the current
 * user, opens the edit form or an "assign user" tab for a role, and clears a role's permission
 * links after it is deleted. `initialize` seeds a counter of open child pages in the page cache.
 * `beforeShowBill` and `showForm` increment it when they open a new child page. `beforeClosed`
 * reads it to stop the list closing while the count is not "0". The control dimension is resolved
 * before its entity number, because the second lookup depends on the first.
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
public class BusiRoleListPlugin extends AbstractListPlugin implements RowClickEventListener {
    /**
     * Resource project key passed to every `ResManager.loadKDString` call in this class, so all
     * messages resolve from one resource set.
     */
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";
    //日志对象
    private static Log logger = LogFactory.getLog(BusiRoleListPlugin.class);
    //业务角色分配用户
    public static final String BIZROLEASSIGNUSER = "perm_bizroleassignuser";
    /**
     * Custom-parameter key: if the list's own show parameter carries a form number under this key,
     * `beforeShowBill` opens that form instead of the default edit form.
     */
    public static final String FSP_BIZROLE_EDIT_FORMNUM = "formShowParm_BizRoleEditFormNum";
    //按钮：新增
    public static final String BTN_NEW = "tblnew";
    //按钮：分配用户
    public static final String BTN_ASSIGNUSER = "tblassignuser";
    /**
     * Action id attached to the assign-user close callback; `closedCallBack` refreshes the list
     * only when this id comes back.
     */
    public static final String CLOSECALLBACK_EDIT = "closeEditForm";
    /**
     * Key of the list control that supplies the selected rows and is refreshed after the
     * assign-user tab closes.
     */
    public static final String BILLLIST = "billlistap";
    //当前的操作控制维度
    private String curCtrlType = "";
    //当前控制维度对应的实体编码
    private String curCtrlTypeEntNum = "";
    //当前界面存在子界面数量
    private static final String CHILD_PAGE_COUNT = "bizrole_childPageCount";
    //控制维度
    public static final String PROP_DIM_ENTITYNUM = "dimentitynum";

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Runs when a row's edit form is about to open. It forwards this list's context to the
        // child, optionally swaps the form id, and counts the child page if no page is already
        // open under the derived id.
        super.beforeShowBill(e);
        //获得自定义参数
        Map<String, Object> customParams = e.getParameter().getCustomParams();
        Map<String, Object> originalCustParams = this.getView().getFormShowParameter().getCustomParams();
        // The list's own custom parameters are copied last, so they override any same-named
        // entries already in the edit form's parameters.
        customParams.putAll(originalCustParams);
        //获取用户自定义的业务角色编辑界面
        String customBizRoleEditFormNum = this.getBizRoleEditFormNum();
        if (StringUtils.isNotEmpty(customBizRoleEditFormNum)) {
            e.getParameter().setFormId(customBizRoleEditFormNum);
        }
        //子界面id=父界面id + _perm_busirole_ + 行id
        String pkValue = String.valueOf(this.getFocusRowPkId());
        // Example: list page id "p1" and focus row 1001 give "p1_perm_busirole_1001".
        String pageId = this.getView().getPageId() + "_perm_busirole_" + pkValue;
        //业务角色编辑界面未打开时，增加子界面数量
        IFormView iFormView = this.getView().getView(pageId);
        // Counting only when no view exists under that id means reopening an already open role
        // does not inflate the counter. `parseInt` relies on `initialize` having stored "0" first.
        if (iFormView == null) {
            String childPageCount = this.getPageCache().get(CHILD_PAGE_COUNT);
            int count = Integer.parseInt(childPageCount) + 1;
            this.getPageCache().put(CHILD_PAGE_COUNT, String.valueOf(count));
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {

        // Has three exits. A special-user flag of exactly "true" skips every check; a non-empty
        // unavailable-message cancels the opening and shows that text; otherwise the admin check
        // runs.
        super.preOpenForm(e);
        FormShowParameter fsp = e.getFormShowParameter();
        //特殊用户查询是否显示功能
        String showFormSpecial = (String) fsp.getCustomParam("FormShowParam_ShowForSpecialUser");
        if ("true".equals(showFormSpecial)) {
            return;
        }
        //判断界面显示的不可用信息，参数中传递，若此信息不为空，则不显示此界面，直接返回提示信息
        String unableShowInfo = (String) fsp.getCustomParam("formShowParm_show_unableInfo");
        if (StringUtils.isNotEmpty(unableShowInfo)) {
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
            return;
        }
        //查询用户是否是管理员，若不是管理员，则显示权限管理员信息，调用公用处理类进行处理
        ListShowParameter lsp = (ListShowParameter) fsp;
        // Lookup (selection) mode skips the admin check, so the list can still serve as a picker.
        if (!lsp.isLookUp()) {
            PermCommonUtil.showMesIfUserIsNotAdmin(e);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        //初始化打开的界面数量
        if (this.getPageCache().get(CHILD_PAGE_COUNT) == null) {
            this.getPageCache().put(CHILD_PAGE_COUNT, "0");
        }
        //当前操作对象
        this.curCtrlType = this.getCtrlType();
        //当前操作实体
        this.curCtrlTypeEntNum = this.getCtrlTypeEntityNum();

    }

    /**
     * 按钮点击事件，对不同的按钮实现相应的处理
     *
     * @param evt 按钮点击事件对象
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only the assign-user button is handled here; every other item, including `BTN_NEW`,
        // falls through to the no-op default and is left to the base list plugin.
        switch (itemKey) {
            case BTN_ASSIGNUSER:
                //处理分配用户事件
                showBizRoleAssignUser();
                break;
            default:
        }
    }

    /**
     * 关闭界面事件，如果有未关闭的子界面，则阻止关闭
     *
     * @param e 事件对象
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        //如果是业务角色切换，不需要进行如下事件处理
        String source = e.getSource().toString();
        // A close whose source text contains "switchbizrole" proceeds without checking open child
        // pages.
        if (source.contains("switchbizrole")) {
            return;
        }

        String childPageCount = this.getPageCache().get(CHILD_PAGE_COUNT);
        // The counter is kept as a string, so any value other than "0" cancels the close and shows
        // the message.
        if (!childPageCount.equals("0")) {
            //您当前有未关闭的界面，不允许关闭
            this.getView().showMessage(ResManager.loadKDString("当前存在未关闭的“业务角色”编辑页签或“分配用户”页签，请先关闭", "BusiRoleListPlugin_0", SYSTEM_TYPE, new Object[0]));
            e.setCancel(true);
            return;
        }
    }

    /**
     * 分配用户，只能选择一个角色进行
     */
    private void showBizRoleAssignUser() {
        BillList billList = this.getControl(BILLLIST);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // No selection returns silently; more than one row shows a tip and opens nothing.
        if (selectedRows == null || selectedRows.isEmpty()) {
            return;
        }
        //只能选择一行业务角色
        if (selectedRows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一个业务角色。", "BusiRoleListPlugin_1", SYSTEM_TYPE, new Object[0]));
            return;
        }
        Map<String, Object> param = new HashMap<>();
        //区分是从列表界面打开的还是从分录列表打开的
        Long bizroleId = (Long) selectedRows.get(0).getPrimaryKeyValue();
        param.put("id", bizroleId);
        param.put("FromList", "true");
        this.showForm(BIZROLEASSIGNUSER, param, new CloseCallBack(this, CLOSECALLBACK_EDIT));
    }

    /**
     * 关闭分配用户界面时，刷新业务角色列表
     *
     * @param e 事件对象
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // `closedCallBack` ignores every other action id.
        if (e.getActionId().equals(CLOSECALLBACK_EDIT)) {
            BillList billList = this.getControl(BILLLIST);
            billList.refresh();
        }
    }

    /**
     * 界面参数大全
     * id：正在操作的业务角色
     * (“分配用户”从列表界面打开的需要加上参数“FromList”=“true”)
     * (“分配用户”从分录列表打开的需要加上参数“FromList”=“false”)
     *
     * @param formId        打开子界面的ID
     * @param params        参数
     * @param closeCallBack 关闭回调
     */
    private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack) {
        // A null map returns without showing anything. The map must contain "id", or `toString`
        // below throws `NullPointerException`.
        if (params == null) {
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        IFormView fv = null;
        //以业务角色ID组合出新的PAGEID
        String bizRoleId = params.get("id").toString();
        // Example: role 1001 on list page "p1" gives "1001-assignUser-p1", so each role gets one
        // assign-user tab per list page.
        String newPageId = bizRoleId + "-assignUser-" + this.getView().getPageId();
        fsp.setPageId(newPageId);
        fv = this.getView().getView(newPageId);
        //如果找到页面Id，原已显示过界面，不重新显示，只激活该页签
        if (fv != null) {
            //激活新的pageId页签
            Tab tab = getView().getParentView().getControl("_submaintab_");
            // The tab container is looked up on the parent view first, then on the grandparent.
            // `sendFormAction` pushes the activation to whichever view owns it. If neither view
            // has the tab, the method simply returns.
            if (tab != null) {
                tab.activeTab(newPageId);
                getView().sendFormAction(this.getView().getParentView());
            } else {
                //如果找不到子页签，则尝试找父页签
                tab = getView().getParentView().getParentView().getControl("_submaintab_");
                if (tab != null) {
                    //如果找到父页签才去操作
                    tab.activeTab(newPageId);
                    getView().sendFormAction(this.getView().getParentView().getParentView());
                }
            }
            return;
        } else {
            //互斥操作
            StringBuilder sbErrorInfo = new StringBuilder();
            // Takes the mutex for this role under the assign-user operation. On failure
            // `sbErrorInfo` holds the reason, which is shown, and the tab still opens but
            // read-only (`VIEW`) instead of being refused.
            boolean require = MutexHelper.require("perm_busirole", bizRoleId, "donothing_bizroleassignuser", sbErrorInfo);
            if (!require) {
                //设置查看状态
                this.getView().showMessage(sbErrorInfo.toString());
                fsp.setStatus(OperationStatus.VIEW);
            } else {
                //设置编辑状态
                fsp.setStatus(OperationStatus.EDIT);
            }

            //增加界面数量
            String childPageCount = this.getPageCache().get(CHILD_PAGE_COUNT);
            // The counter grows only on this new-tab path; activating an existing tab does not
            // count again.
            int count = Integer.parseInt(childPageCount) + 1;
            this.getPageCache().put(CHILD_PAGE_COUNT, String.valueOf(count));
        }
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setFormId(formId);
        //当前自定义参数传递
        fsp.getCustomParams().putAll(this.getView().getFormShowParameter().getCustomParams());
        //显示的参数传递
        fsp.getCustomParams().putAll(params);
        if (closeCallBack != null) {
            //关闭的回调
            fsp.setCloseCallBack(closeCallBack);
        }

        this.getView().showForm(fsp);
    }

    /**
     * 业务角色界面过滤，按当前用户的用户类型筛选业务角色
     *
     * @param e 事件对象
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        QFilter resultFilter = null;
        // The user type is a comma-separated string. Example: "1,7,3" yields "1" and "3".
        String curUserType = RequestContext.get().getUserType();
        List<String> userTypeList = new ArrayList<>();
        if (StringUtils.isNotEmpty(curUserType)) {
            String[] userTypes = curUserType.split(",");
            for (String userType : userTypes) {
                if (StringUtils.isEmpty(userType)) {
                    continue;
                }
                //跳过用户类型7
                if ("7".equals(userType)) {
                    continue;
                }
                userType = userType.trim();
                userTypeList.add(userType);
            }
        }
        if (userTypeList != null && !userTypeList.isEmpty()) {
            QFilter userTypeFilter = null;
            for (String userType : userTypeList) {
                //这里需要使用括号
                if (userTypeFilter == null) {
                    // The four conditions find the type in a comma-separated `usertype` column: in
                    // the middle (",3,"), alone ("3"), last (",3") or first ("3,"). Each type's
                    // group is OR-ed onto the previous ones, so a role shows if any of the user's
                    // types matches. Example: stored "1,3" matches type 3 through the trailing
                    // pattern.
                    userTypeFilter = new QFilter("usertype", "like", "%," + userType + ",%")
                            .or(new QFilter("usertype", "=", userType))
                            .or(new QFilter("usertype", "like", "%," + userType))
                            .or(new QFilter("usertype", "like", userType + ",%"));
                } else {
                    userTypeFilter = userTypeFilter.or(new QFilter("usertype", "like", "%," + userType + ",%"))
                            .or(new QFilter("usertype", "=", userType))
                            .or(new QFilter("usertype", "like", "%," + userType))
                            .or(new QFilter("usertype", "like", userType + ",%"));
                }
            }
            resultFilter = userTypeFilter;
        }
        //增加返回
        e.getQFilters().add(resultFilter);
    }

    /**
     * 获得当前操作维度
     * @return 返回当前操作维度，默认为DIM_ORG
     */
    private String getCtrlType() {
        //先从缓存中获得当前选择的是什么控制维度
        String ctrlType = this.getPageCache().get("FormShowParam_dimension");
        // A cached value wins, so the database lookup below runs at most once per page.
        if (StringUtils.isNotEmpty(ctrlType)) {
            return ctrlType;
        }
        //通过参数传递控制维度值bizobjectid
        ctrlType = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
        //如果不曾设置控制维度，则默认按组织进行设置
        if (StringUtils.isEmpty(ctrlType)) {
            ctrlType = "DIM_ORG";
        } else {
            DynamicObject curCtryTypeObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype",
                    "number",
                    new QFilter[]{new QFilter("bizobjectid", "=", ctrlType)});
            if (curCtryTypeObj != null) {
                ctrlType = curCtryTypeObj.getString("number");
            }
        }
        // The result is cached under the same key name as the custom parameter.
        this.getPageCache().put("FormShowParam_dimension", ctrlType);
        return ctrlType;
    }

    /**
     * 获取当前控制维度 对应的实体编码
     *
     * @return 控制维度对应的实体编码（即打开被授权的实体，即控制维度实体）
     */
    private String getCtrlTypeEntityNum() {

        // Resolution order: page cache, then the custom parameter, then a lookup of
        // `perm_ctrltype` by the number in `curCtrlType`. This last step is why `initialize` sets
        // `curCtrlType` first.
        String ctrlTypeEntNum = this.getPageCache().get("FormShowParam_CtrlType_EntityNum");
        if (StringUtils.isNotEmpty(ctrlTypeEntNum)) {
            return ctrlTypeEntNum;
        }
        ctrlTypeEntNum = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_CtrlType_EntityNum");
        if (StringUtils.isNotEmpty(ctrlTypeEntNum)) {
            this.getPageCache().put("FormShowParam_CtrlType_EntityNum", ctrlTypeEntNum);
            return ctrlTypeEntNum;
        }

        //根据控制维度编码 找出实体编码
        DynamicObject curCtrlTypeObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype",
                "bizobjectid.id",
                new QFilter[]{new QFilter("number", "=", this.curCtrlType)});
        // Assumes a matching control-type record exists; a missing one makes `curCtrlTypeObj` null
        // and `getString` throws.
        ctrlTypeEntNum = curCtrlTypeObj.getString("bizobjectid.id");
        this.getPageCache().put("FormShowParam_CtrlType_EntityNum", ctrlTypeEntNum);

        return ctrlTypeEntNum;
    }

    /**
     * 获得业务角色编辑界面，看看用户是否修改
     *
     * @return 业务角色的编辑页面
     */
    private String getBizRoleEditFormNum() {
        String bizRoleEditFormNum = (String) this.getView().getFormShowParameter().getCustomParam(FSP_BIZROLE_EDIT_FORMNUM);
        // Returning null for an empty value makes `beforeShowBill` keep the default form id.
        if (StringUtils.isNotEmpty(bizRoleEditFormNum)) {
            return bizRoleEditFormNum;
        }

        //未定制时返回空，使用系统默认的编辑界面
        return null;
    }

    /**
     * 删除操作成功后，清理业务角色的关联信息
     * @param afterDoOperationEventArgs 操作后事件对象
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only delete operations are handled, and only the ids reported as successful, so rows
        // whose deletion failed keep their links. Each id is cast to `Long`.
        if (OperationTypeEnum.DELETE.getType().equals(operateKey)) {
            List<Object> successPkIds = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
            if (!CollectionUtils.isEmpty(successPkIds)) {
                for (Object successPkId : successPkIds) {
                    Long bizRoleId = (Long) successPkId;
                    this.deleteBizRoleRelation(bizRoleId);
                }
            }

        }
    }

    /**
     * Runs eight DELETE statements on the permission route. The first four clear the role's own
     * tables by `FID`; the rest clear user-side rows by `FBIZROLEID`.
     */
    private void deleteBizRoleRelation(Long bizRoleId) {
        boolean result = true;
        StringBuilder processInfo = new StringBuilder();
        processInfo.append(ResManager.loadKDString("业务角色(id = ",
                "BusiRoleListPlugin_2",
                SYSTEM_TYPE, new Object[0]))
                .append(bizRoleId)
                .append(ResManager.loadKDString(")关联信息--",
                        "BusiRoleListPlugin_3",
                        SYSTEM_TYPE, new Object[0]));
        try {
            //删除关联的功能操作权限
            String bizRolePermSql = "DELETE FROM T_PERM_BIZROLEPERM WHERE FID = " + bizRoleId;
            DB.execute(DBRoute.permission, bizRolePermSql, null);
            //删除关联的功能上下文
            String bizRoleDisPermSql = "DELETE FROM T_PERM_BIZROLEDISPERM WHERE FID = " + bizRoleId;
            DB.execute(DBRoute.permission, bizRoleDisPermSql, null);
            //删除关联的组织
            String bizRoleOrgSql = "DELETE FROM T_PERM_BIZROLEORG WHERE FID = " + bizRoleId;
            DB.execute(DBRoute.permission, bizRoleOrgSql, null);
            //删除关联的权限结构角色
            String bizRoleComRoleSql = "DELETE FROM T_PERM_BIZROLECOMROLE WHERE FID = " + bizRoleId;
            DB.execute(DBRoute.permission, bizRoleComRoleSql, null);


            //删除关联的用户，源于角色的授权同步删除
            String userBizRoleSql = "DELETE FROM T_PERM_USERBIZROLE WHERE FBIZROLEID = " + bizRoleId;
            DB.execute(DBRoute.permission, userBizRoleSql, null);

            //删除业务角色同步给用户授予的角色
            String userRoleSql = "DELETE FROM T_PERM_USERROLE WHERE FSOURCE = '3' AND FBIZROLEID = " + bizRoleId;
            DB.execute(DBRoute.permission, userRoleSql, null);


            //删除业务角色同步给用户的功能操作授权
            String userPermSql = "DELETE FROM T_PERM_USERPERMDETAIL WHERE FSOURCE = '3' AND FBIZROLEID = " + bizRoleId;
            DB.execute(DBRoute.permission, userPermSql, null);

            //删除业务角色同步给用户授予的功能上下文
            String userDisPermSql = "DELETE FROM T_PERM_DISFUNPERM WHERE FSOURCE = '3' AND FBIZROLEID = " + bizRoleId;
            DB.execute(DBRoute.permission, userDisPermSql, null);
        } catch (Exception e) {
            // An exception at any statement skips the remaining ones, logs the message with the
            // role id, and makes the log entry report failure.
            result = false;
            logger.error("[deleteBizRoleRelation]删除业务角色：id =" + bizRoleId + "关联信息异常:" + e.getMessage());
        }
        if(result){
            processInfo.append(ResManager.loadKDString("删除成功", "BusiRoleListPlugin_4", SYSTEM_TYPE, new Object[0]));
        }else{
            processInfo.append(ResManager.loadKDString("删除失败", "BusiRoleListPlugin_5", SYSTEM_TYPE, new Object[0]));
        }
        // Writes one operation log per role under `perm_busirole`, such as "business role (id =
        // 1001) related info -- deleted successfully".
        PermFormCommonUtil.addLog(ResManager.loadKDString("删除业务角色相关信息","BusiRoleListPlugin_6",
                SYSTEM_TYPE, new Object[0])
                , processInfo.toString()
                , "perm_busirole");

    }



}
