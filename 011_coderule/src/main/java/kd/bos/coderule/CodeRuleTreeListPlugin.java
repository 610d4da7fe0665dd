/*
 * Drives the code-rule list page, where a subsystem tree ("subsystemtree") chooses what the bill
 * list ("billlistap") shows. Toolbar clicks arrive in beforeItemClick. It first checks the row
 * selection, then reads the selected primary keys into an id array and dispatches on the item key
 * to permission checks, forms, enable or disable, cache clearing and log queries. Deleting takes
 * two steps: the delete button only asks for confirmation, and confirmCallBack does the work once
 * the user answers Yes. That work clears caches and the dependent intermitno and maxserial data
 * before it removes the rules. After enable, disable or refresh, the list is reloaded by replaying
 * a click on the tree's focused node, and the custom list data provider adds a prefix to the names
 * of rules whose cached info is marked fast.
 */
package kd.bos.coderule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.adaptor.CodeRuleSigner;
import kd.bos.coderule.adaptor.CodeRuleSignerFactory;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.coderule.service.cache.CodeRuleCacheMrg;
import kd.bos.coderule.util.AppLogUtil;
import kd.bos.coderule.util.CodeRuleUtils;
import kd.bos.coderule.util.CommonUtil;
import kd.bos.coderule.util.PermUtil;
import kd.bos.coderule.util.TreeListUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.log.api.AppLogInfo;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The tree and list controls are looked up by key inside each handler rather than held in fields,
 * so every handler reads the selection as it stands when the event fires.
 */
public class CodeRuleTreeListPlugin extends AbstractCodeRuleTreeListPlugin
{
    /**
     * 编码规则-编辑form标识
     */
    private static final String FORMNUM_CODERULE_EDIT = "bos_coderule_edit";
    /**
     * Form id of the intermitno detection tool, which afterDoOperation opens after a successful
     * interno_check operation and passes the selected rule ids as one comma-joined string.
     */
    private static final String INTERMITNO_UTIL = "bos_intermitno_util";

    /**
     * Only delegates to the superclass; no extra listeners are added here.
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
    }

    @SuppressWarnings("WeakerAccess")
    public void listRowDoubleClick(final ListRowClickEvent evt) {
        evt.setCancel(true);
        Map<String, Object> params = new HashMap<>();
        BillList billList = this.getControl("billlistap");
        String id = (String)billList.getFocusRowPkId();
        params.put("id", id);
        TreeListUtil.showForm(getView(), FORMNUM_CODERULE_EDIT, params, null, ShowType.MainNewTabPage, null);
    }

    /**
     * 工具栏事件
     * 
     * @param beforeitemclickevent {@link BeforeItemClickEvent} 
     */
    @Override
    public void beforeItemClick(final BeforeItemClickEvent beforeitemclickevent) {
        // 得到单击按钮standard key
        final String itemkey = beforeitemclickevent.getItemKey();

        final BillList billList = this.getView().getControl("billlistap");
        final ListSelectedRowCollection rows = billList.getSelectedRows();
        TreeView systeTtree = this.getControl("subsystemtree");
        systeTtree.getTreeState().getFocusNode();

        // Every button except add, refresh and exit needs a selection. With nothing selected, the
        // handler returns early for each such key but shows the tip only for the keys listed
        // below. So btn_enable or btn_copy with no selection does nothing visible.
        if ((!"btn_add".equals(itemkey)) && (!"btn_reflesh".equals(itemkey)) && (!"btn_exit".equals(itemkey))
                && (rows.size() == 0)) {
            if (("btn_delete".equals(itemkey)) || ("btn_org".equals(itemkey))
                    || ("baritem_clearcache".equals(itemkey)) || ("log".equals(itemkey))
                    || "maxserial".equals(itemkey) || "intermitno".equals(itemkey)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                        "CodeRuleTreeListPlugin_24", "bos-coderule-formplugin", new Object[0]));
            }
            return;
        }
        // Org, sequence segment, enable and copy act on ids[0] only, so they refuse more than one
        // selected row here. Disable is not in this list and handles several ids.
        if (((("btn_org".equals(itemkey)) || ("btn_seqsegment".equals(itemkey)) || ("btn_enable".equals(itemkey))) || ("btn_copy".equals(itemkey)))
                && (rows.size() > 1)) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一条编码规则。",
                    "CodeRuleTreeListPlugin_25", "bos-coderule-formplugin", new Object[0]));
            return;
        }

        // Collects the selected primary keys in selection order; the cast expects string keys.
        Map<String, Object> params = new HashMap<>();
        String[] ids = new String[rows.size()];
        int i = 0;
        for (ListSelectedRow row : rows) {
            ids[(i++)] = ((String)row.getPrimaryKeyValue());
        }

        // The key is lowercased before matching, so the lowercase case labels also match
        // mixed-case item keys.
        switch (itemkey.toLowerCase()) {
            case "btn_reflesh":
                // Cancelling stops the default button handling, and the list is then reloaded
                // through the tree's focused node.
                beforeitemclickevent.setCancel(true);
                simulateTreeNodeClick(billList, systeTtree);
                break;
            case "btn_add":
                // Each action checks its own permission against the current user id parsed as a
                // long; on failure only an error notification is shown and nothing else runs.
                if (!PermUtil.validateForSave(Long.parseLong(RequestContext.get().getUserId()))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限!",
                            "CodeRuleTreeListPlugin_26", "bos-coderule-formplugin", new Object[0]));
                    return;
                }
                openAddWindow();

                break;
            case "btn_delete":
                if (!PermUtil.validateForDelete(Long.parseLong(RequestContext.get().getUserId()))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限!",
                            "CodeRuleTreeListPlugin_26", "bos-coderule-formplugin", new Object[0]));
                    return;
                }
                // Only asks for confirmation, with the row count placed inside the message. The
                // deletion itself runs in confirmCallBack under the callback id "delete_comfirm",
                // which must be spelled the same in both places.
                this.getView().showConfirm(ResManager.loadKDString("删除选中的",
                        "CodeRuleTreeListPlugin_2", "devbase-bos-coderule-formplugin", new Object[0]) + rows.size()
                        + ResManager.loadKDString("条记录后将无法恢复\r\n确定要删除该记录吗？",
                                "CodeRuleTreeListPlugin_3", "devbase-bos-coderule-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete_comfirm", this));
                break;
            case "btn_enable":
                if (!PermUtil.validateForEnable(Long.parseLong(RequestContext.get().getUserId()))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限!",
                            "CodeRuleTreeListPlugin_26", "bos-coderule-formplugin", new Object[0]));
                    return;
                }
                beforeitemclickevent.setCancel(true);
                // enable uses only ids[0], which the single-selection check above makes the only
                // id.
                this.enable(ids);
                /* 模拟树节点的点击事件，目的刷新下面的列表 */
                simulateTreeNodeClick(billList, systeTtree);
                break;
            case "btn_disable":
                if (!PermUtil.validateForDisable(Long.parseLong(RequestContext.get().getUserId()))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限!",
                            "CodeRuleTreeListPlugin_26", "bos-coderule-formplugin", new Object[0]));
                    return;
                }
                beforeitemclickevent.setCancel(true);
                this.disable(ids);
                /* 模拟树节点的点击事件，目的刷新下面的列表 */
                simulateTreeNodeClick(billList, systeTtree);
                break;
            case "baritem_clearcache":
                // Clears the cached rule data for every selected id, however many there are.
                this.clearCache(ids);
                break;
            case "btn_org":
                // Opens the organisation form for the one selected rule as a modal dialog in view
                // status.
                params.put("codeRuleId", ids[0]);
                TreeListUtil.showForm(this.getView(), "bos_coderule_org", params, null, ShowType.Modal,
                        OperationStatus.VIEW);

                break;
            case "btn_seqsegment":
                // Loads the full rule to read the number of its linked business object. The
                // sequence segment form receives that number as dynamicObjectType, together with
                // the rule id.
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(ids[0], "bos_coderule");
                // 获取业务对象id，业务对象number查询序时簿
                final DynamicObject bizobject = (DynamicObject)obj.get("bizObjectId");

                params.put("dynamicObjectType", bizobject.getString("number"));
                params.put("coderuleId", ids[0]);

                this.showSeqsegmentForm("bos_coderuleseqsegment", params, null, ShowType.Modal, ids[0]);
                break;
            case "btn_copy":
                String id = ids[0];
                params.put("id", id);
                params.put("iscopy", "true");
                // The copy opens the edit form with iscopy set; its close callback id "refresh"
                // makes closedCallBack reload the list when that tab closes.
                CloseCallBack closeCallBack = new CloseCallBack(this, "refresh");
                TreeListUtil.showForm(this.getView(), FORMNUM_CODERULE_EDIT, params, closeCallBack,
                        ShowType.MainNewTabPage, null);
                break;
            case "maxserial":
                // checkSelected accepts exactly one id; otherwise it shows its own tip and the
                // click is cancelled here.
                if (checkSelected(ids)) {
                    QFilter qFilter = new QFilter("coderuleid", "=", ids[0]);
                    // For a page id P and rule id R the union id is P + "maxserial" + R; the
                    // intermitno case builds the same shape with its own action name.
                    String unionId = this.getView().getPageId() + "maxserial" + ids[0];
                    CodeRuleUtils.openBillFormListSingle(this, "bos_coderule_maxserial",
                            Collections.singletonList(qFilter), unionId, null,
                            ResManager.loadKDString("最大号列表", "CodeRuleTreeListPlugin_44",
                                    "bos-coderule-formplugin", new Object[0]));
                } else {
                    beforeitemclickevent.setCancel(true);
                }
                break;
            case "intermitno":
                if (checkSelected(ids)) {
                    QFilter qFilter = new QFilter("coderuleid", "=", ids[0]);
                    // Unlike the maxserial list, the intermitno list also receives the rule id as
                    // a custom parameter besides the filter.
                    Map<String, Object> customParams = new HashMap<>(1);
                    customParams.put("coderuleid", ids[0]);
                    String unionId = this.getView().getPageId() + "intermitno" + ids[0];
                    CodeRuleUtils.openBillFormListSingle(this, "bos_coderule_intermitno",
                            Collections.singletonList(qFilter), unionId, customParams,
                            ResManager.loadKDString("断号列表", "CodeRuleTreeListPlugin_45",
                            "bos-coderule-formplugin", new Object[0]));

                }
                else {
                    beforeitemclickevent.setCancel(true);
                }
                break;
            case "log":
                if (checkSelected(ids)) {
                    // Matches operation logs whose name fits a localized prefix pattern and whose
                    // description contains the localized rule-id text formatted with the selected
                    // id, wrapped in % wildcards for a contains match.
                    QFilter qFilter = new QFilter("opnamee", "like",
                            ResManager.loadKDString("[编码规则]%", "CodeRuleTreeListPlugin_27",
                                    "bos-coderule-formplugin", new Object[0])).and(new QFilter("opdescriptione",
                                            "like",
                                            "%"
                                                    + String.format(
                                                            ResManager.loadKDString("编码规则ID:%s",
                                                                    "CodeRuleTreeListPlugin_28",
                                                                    "bos-coderule-formplugin", new Object[0]),
                                                            ids[0])
                                                    + "%"));

                    CodeRuleUtils.openBillFormList(this, "bos_log_operation",
                            Arrays.asList(qFilter.toArray()));
                } else {
                    beforeitemclickevent.setCancel(true);
                }
                break;
            case "growup":
                if (checkSelected(ids)) {
                    String codeRuleId = ids[0];
                    // Upgrades the selected rule through the signer from newInstanceFast and
                    // reports success. No break follows, so control runs into the empty default
                    // branch.
                    CodeRuleSignerFactory.newInstanceFast().growup(codeRuleId);
                    this.getView().showSuccessNotification(ResManager.loadKDString("编码规则升级高性能成功。",
                            "CodeRuleTreeListPlugin_29", "bos-coderule-formplugin", new Object[0]));
                } else {
                    beforeitemclickevent.setCancel(true);
                }
            default:
        }
    }

    /**
     * Reloads the list the same way a user click on the tree would, so the list keeps the tree's
     * filter. A focused node must carry both parentid and id, because toString is called on each.
     */
    protected void simulateTreeNodeClick(final BillList billList, final TreeView systeTtree) {
        final Map<String, Object> focusNode = systeTtree.getTreeState().getFocusNode();
        if (focusNode == null) {
            /* 没有焦点节点时直接刷新列表 */
            billList.refreshData();
            return;
        }
        /* 有节点的模拟树节点的点击加载列表数据 */
        systeTtree.treeNodeClick(focusNode.get("parentid").toString(), focusNode.get("id").toString());
    }

    /**
     * 校验断号检测工具, 需要选择正确的编码规则; 是否进行了选择校验
     * 
     * @return ture:校验异常; 校验成功返回false
     */
    private boolean checkIntermitNoDetectUtil(String[] ids) {
        // Loads each rule one at a time. A rule fails when its enable value is 0 or isnonbreak is
        // false. The failing names are gathered, but only whether the list is empty is used, and
        // one tip covers all failures.
        List<String> strs = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "bos_coderule");
            if ((obj.getInt("enable") == 0) || !obj.getBoolean("isnonbreak")) {
                strs.add(obj.getString("name"));
            }
        }
        // Returns false, meaning no problem, when every rule passed; an empty ids array also
        // returns false.
        if (strs.isEmpty()) {
            return false;
        }
        this.getView().showTipNotification(ResManager.loadKDString(
            "“断号补偿”为“启用”，且“使用状态”为“可用”的编码规则，才允许“断号检测”。",
                "CodeRuleTreeListPlugin_46", "bos-coderule-formplugin", new Object[0]));
        return true;
    }

    /**
     * Opens the edit form from a hyperlink. Users without update permission always get view
     * status. Other users get edit status only while the rule is disabled, so enabled rules open
     * read-only for them as well.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        args.setCancel(true);
        BillList billList = (BillList)this.getControl("billlistap");
        Map<String, Object> params = new HashMap<>();
        params.put("id", billList.getFocusRowPkId());

        // Without update permission the enable lookup below is skipped entirely.
        if (!PermUtil.validateForUpdate(Long.parseLong(RequestContext.get().getUserId()))) {
            TreeListUtil.showForm(getView(), FORMNUM_CODERULE_EDIT, params, null, ShowType.MainNewTabPage,
                    OperationStatus.VIEW);
            return;
        }

        Object primaryKeyValue = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        // Reads the current enable flag from the database rather than from the list row, by
        // querying the list's entity for that one id.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
            billList.getEntityType().getName(), "enable",
            new QFilter("id", "=", primaryKeyValue.toString()).toArray());
        boolean enable = dynamicObjects.get(0).getBoolean("enable");

        if (enable) {
            TreeListUtil.showForm(getView(), FORMNUM_CODERULE_EDIT, params, null, ShowType.MainNewTabPage,
                    OperationStatus.VIEW);
        } else {
            TreeListUtil.showForm(getView(), FORMNUM_CODERULE_EDIT, params, null, ShowType.MainNewTabPage,
                    OperationStatus.EDIT);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evet) {
        // Handles two operation keys after the framework has run them. donothing only clears the
        // selection. A successful interno_check checks every selected rule first, and a single
        // failing rule keeps the tool closed for the whole selection.
        String operateKey = evet.getOperateKey();
        // 清除列表选中行
        if ("donothing".equals(operateKey)) {
            BillList billList = getView().getControl("billlistap");
            billList.clearSelection();
        }

        // 断号检测：操作成功后校验选中的编码规则并打开断号检测工具
        if ("interno_check".equals(operateKey) && evet.getOperationResult().isSuccess()) {
            BillList billList = getView().getControl("billlistap");
            ListSelectedRowCollection rows = billList.getSelectedRows();
            Map<String, Object> params = new HashMap<>();
            String[] ids = new String[rows.size()];
            int i = 0;
            for (ListSelectedRow row : rows) {
                ids[(i++)] = ((String)row.getPrimaryKeyValue());
            }
            if (this.checkIntermitNoDetectUtil(ids)) {
                return;
            }
            // Ids travel as one comma-joined string, so selected ids A and B become "A,B".
            params.put("selectedCodeRuleIds", StringUtils.join(ids, ","));
            CodeRuleUtils.showForm(this, INTERMITNO_UTIL,
                    ResManager.loadKDString("断号检测", "CodeRuleTreeListPlugin_9", "bos-coderule-formplugin",
                            new Object[0]),
                    params, null);
        }
    }

    /**
     * @param formId 要打开的表单的id
     * @param customParam 要传给打开表单的自定义参数
     * @param closeCallBack 关闭回调, 为空时不设置
     * @param showType 打开表单的方式 如模态框，新页签等
     * @param coderuleId 选中的编码规则id
     */
    private void showSeqsegmentForm(final String formId, final Map<String, Object> customParam,
            final CloseCallBack closeCallBack, final ShowType showType, final String coderuleId) {
        // The show parameters are built here directly so that a primary key and a status can be
        // set on them, which TreeListUtil.showForm does not take.
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        if (customParam != null) {
            param.setCustomParams(customParam);
        }
        // Looks up an existing segment record for the rule. If one exists, the form opens on the
        // first match in edit status; otherwise neither key nor status is set.
        DynamicObject[] coderuleSeqsegment = BusinessDataServiceHelper.load("bos_coderuleseqsegment", "id,",
            new QFilter[]{new QFilter("coderuleid", "=", coderuleId)});
        // 如果收单规则存在，就跳转到收单规则中
        if (coderuleSeqsegment != null && coderuleSeqsegment.length > 0) {
            param.setPkId(coderuleSeqsegment[0].get("id"));
            param.setStatus(OperationStatus.EDIT);
        }

        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(param);
    }

    /**
     * 根据id删除编码规则，并提示删除成功
     */
    private void delete(final String[] ids) {
        // Deletes the rules through the entity's metadata and reports success. confirmCallBack
        // clears the caches and the dependent intermitno and maxserial data before it calls this.
        final MainEntityType type = EntityMetadataCache.getDataEntityType("bos_coderule");
        DeleteServiceHelper.delete(type, ids);
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                "CodeRuleTreeListPlugin_31", "bos-coderule-formplugin", new Object[0]));
    }

    private void enable(final String[] ids) {
        // Only the first id is used. The load filters on that id, so the joined id string used for
        // logging holds just that one id.
        final String codeRuleId = ids[0];
        final String enable_status = "1";
        QFilter curRuleFiler = new QFilter("id", "=", codeRuleId);
        QFilter[] qFilter = new QFilter[]{curRuleFiler};
        final DynamicObject[] col =
            BusinessDataServiceHelper.load("bos_coderule", "id, bizobjectid, enable,name", qFilter);
        // A rule deleted since the list was loaded stops here with an error notice and no log
        // entry.
        if (col == null || col.length == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前数据已不存在。",
                    "CodeRuleTreeListPlugin_32", "bos-coderule-formplugin", new Object[0]));
            return;
        }
        final DynamicObject coderule = col[0];
        final String coderuleIds =
            Arrays.stream(col).map(x -> x.getString("id")).collect(Collectors.joining("、"));
        // The stored enable value is compared with the string "1". A rule that is already enabled
        // is refused, and that refusal is also written to the application log.
        if (enable_status.equals(coderule.get("enable"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据未禁用，不能启用。",
                    "CodeRuleTreeListPlugin_12", "bos-coderule-formplugin", new Object[0]));
            AppLogUtil.insertAppLog(coderule, coderuleIds,
                CommonUtil.getDynamicObjProperties(coderule, "name").toString(),
                    ResManager.loadKDString("启用规则", "CodeRuleTreeListPlugin_33",
                            "bos-coderule-formplugin", new Object[0]),
                    ResManager.loadKDString("数据未禁用，不能启用", "CodeRuleTreeListPlugin_35",
                            "bos-coderule-formplugin", new Object[0]));
            return;
        }
        final DynamicObject bizobject = coderule.getDynamicObject("bizobjectid");
        final String bizObjectId = bizobject.getString("id");
        // A non-blank message from isDuplicateCodeRule, called with the business object id and
        // this rule id, stops the enable before any update and is shown as is.
        String msg = CodeRuleUtils.isDuplicateCodeRule(bizObjectId, codeRuleId, null, null);
        if (StringUtils.isNotBlank(msg)) {
            this.getView().showErrorNotification(msg);
            return;
        }

        // Enable is a direct SQL update inside a required transaction; a failure marks rollback
        // and is rethrown, so the success message and log below do not run.
        final String sql =
            String.format("update %s set fenable = '1' where fid = ? ", "t_cr_coderule");
        // close in finally runs on both paths; on failure markRollback is called before it.
        TXHandle h = TX.required();
        try {
            DB.update(DBRoute.basedata, sql, new Object[]{codeRuleId});
        }
        catch (Exception e) {
            h.markRollback();
            throw new RuntimeException(e);
        }
        finally {
            h.close();
        }

        final LocaleString msgLocale = new LocaleString(ResManager.loadKDString("启用成功。",
                "CodeRuleTreeListPlugin_36", "bos-coderule-formplugin", new Object[0]));
        this.getView().showSuccessNotification(msgLocale.getLocaleValue());

        // The success log records the operation under the rule's name and the joined id string,
        // the same shape the refusal log above uses.
        AppLogUtil.insertAppLog(coderule, coderuleIds,
            CommonUtil.getDynamicObjProperties(coderule, "name").toString(),
                ResManager.loadKDString("启用规则", "CodeRuleTreeListPlugin_33", "bos-coderule-formplugin",
                        new Object[0]),
                ResManager.loadKDString("启用成功", "CodeRuleTreeListPlugin_13", "bos-coderule-formplugin",
                        new Object[0]));
        // The entity cache entry is removed here under the business object id, while disable
        // removes it under the business object number. The three numbering caches are then cleared
        // by prefix with the rule id.
        final DynamicObjectType type = CodeRuleUtils.getDynamicObjectType();
        final DataEntityCacheManager cacheManager = new DataEntityCacheManager(type);
        // 清理数据实体缓存
        cacheManager.removeByPrimaryKey(new Object[]{bizObjectId});
        // 同步清理流水号、断号缓存
        CodeRuleCacheMrg.clearCacheWithPrefix(CodeRuleCacheMrg.getType4BreakNumber(), codeRuleId);
        CodeRuleCacheMrg.clearCacheWithPrefix(CodeRuleCacheMrg.getType4SerialNumber(), codeRuleId);
        CodeRuleCacheMrg.clearCacheWithPrefix(CodeRuleCacheMrg.getType4MaxSerialNumber(), codeRuleId);
    }

    /**
     * 清理缓存
     */
    private void clearCache(String[] ids) {
        CodeRuleUtils.clearCache(ids);
        this.getView().showSuccessNotification(ResManager.loadKDString("清理编码规则缓存成功。",
                "CodeRuleTreeListPlugin_37", "bos-coderule-formplugin", new Object[0]));
    }

    /**
     * Disables each selected rule that is currently enabled and clears its caches. It then saves
     * the whole loaded array in one call, including rules that were already disabled and left
     * unchanged.
     */
    private void disable(final String[] ids) {
        int updatedCount = 0;
        final String selectFields = "id,enable,bizobjectid,name";
        QFilter[] filters = {new QFilter("id", "in", ids)};
        DynamicObject[] ruleArr = BusinessDataServiceHelper.load("bos_coderule", selectFields, filters);

        StringBuilder sbMsg = new StringBuilder();
        for (DynamicObject rule : ruleArr) {
            // Rules that are already disabled are skipped and not counted.
            if (rule.getBoolean("enable")) {
                updatedCount++;
                rule.set("enable", 0);
                // 获取规则所关联的业务对象的编号
                DynamicObject bizObject = rule.getDynamicObject("bizobjectid");
                // Cache removal is skipped when the rule has no business object, but the rule is
                // still disabled and counted.
                if(bizObject!=null){
                    // 从缓存中清理此DO
                    DynamicObjectType doType = CodeRuleUtils.getDynamicObjectType();
                    DataEntityCacheManager cacheManager = new DataEntityCacheManager(doType);
                    cacheManager.removeByPrimaryKey(new Object[] {bizObject.getString("number")});
                    // 同步清理流水号、断号缓存
                    CodeRuleCacheMrg.clearCacheWithPrefix(CodeRuleCacheMrg.getType4BreakNumber(),rule.getString("id"));
                    CodeRuleCacheMrg.clearCacheWithPrefix(CodeRuleCacheMrg.getType4SerialNumber(),rule.getString("id"));
                    CodeRuleCacheMrg.clearCacheWithPrefix(CodeRuleCacheMrg.getType4MaxSerialNumber(),rule.getString("id"));
                }
                if (sbMsg.length() > 0) {
                    sbMsg.append(',');
                }
                sbMsg.append(rule.getString("name"));
            }
        }
        SaveServiceHelper.save(ruleArr);

        String opDescStatus;
        // Success needs every selected id to be updated. With 3 selected and 2 of them enabled,
        // updatedCount is 2: both are still saved as disabled, but the error message is shown and
        // logged.
        if ((updatedCount == 0) || (ids.length != updatedCount)) {
            final LocaleString msgLocale = new LocaleString(ResManager.loadKDString("数据已经禁用，不能禁用。",
                    "CodeRuleTreeListPlugin_19", "bos-coderule-formplugin", new Object[0]));
            this.getView().showErrorNotification(msgLocale.getLocaleValue());
            opDescStatus = ResManager.loadKDString("数据已禁用, 不能禁用", "CodeRuleTreeListPlugin_39",
                    "bos-coderule-formplugin", new Object[0]);
        } else {
            LocaleString msgLocale = new LocaleString(ResManager.loadKDString("禁用成功。",
                    "CodeRuleTreeListPlugin_38", "bos-coderule-formplugin", new Object[0]));
            this.getView().showSuccessNotification(msgLocale.getLocaleValue());
            opDescStatus = ResManager.loadKDString("禁用成功", "CodeRuleTreeListPlugin_18",
                    "bos-coderule-formplugin", new Object[0]);
        }

        // One log entry covers all loaded rules, using the first rule's name and every id joined
        // with "、"; an empty load writes no log.
        if ((ruleArr != null) && (ruleArr.length > 0)) {
            String coderuleIds =
                Arrays.stream(ruleArr).map(x -> x.getString("id")).collect(Collectors.joining("、"));

            AppLogUtil.insertAppLog(ruleArr[0], coderuleIds,
                CommonUtil.getDynamicObjProperties(ruleArr[0], "name").toString(),
                    ResManager.loadKDString("禁用规则", "CodeRuleTreeListPlugin_40", "bos-coderule-formplugin",
                            new Object[0]),
                    opDescStatus);
        }
    }

    /**
     * Creating a rule needs a business-object node focused in the tree. Node ids have the form
     * prefix_split_objectId, and only prefix "3" qualifies. For a node id "3_split_X" the form
     * receives objId "X" and opens in add-new status with the "refresh" close callback.
     */
    private void openAddWindow() {
        TreeView systeTtree = this.getControl("subsystemtree");
        final Map<String, Object> map = systeTtree.getTreeState().getFocusNode();
        if ((map == null) || ((map.get("id") != null)
                && (!"3".equals(String.valueOf(map.get("id")).split("_split_")[0])))) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务对象。",
                    "CodeRuleTreeListPlugin_41", "bos-coderule-formplugin", new Object[0]));
        } else {
            final String objId = String.valueOf(map.get("id")).split("_split_")[1];
            Map<String, Object> params = new HashMap<>();
            params.put("objId", objId);
            CloseCallBack closeCallBack = new CloseCallBack(this, "refresh");
            TreeListUtil.showForm(this.getView(), FORMNUM_CODERULE_EDIT, params, closeCallBack,
                    ShowType.MainNewTabPage, OperationStatus.ADDNEW);
        }
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent e) {
        // The "refresh" action id comes from the copy and add flows; other close actions are
        // ignored.
        if ("refresh".equals(e.getActionId())) {
            /* 刷新列表 */
            BillList billList = this.getView().getControl("billlistap");
            billList.refresh();
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent mbce) {
        // The superclass handles its own callbacks first; this override acts only on a Yes answer
        // to the delete prompt.
        super.confirmCallBack(mbce);
        final String callBackId = mbce.getCallBackId();
        if ((callBackId.equals("delete_comfirm")) && (mbce.getResult().equals(MessageBoxResult.Yes))) {
            final BillList billList = this.getView().getControl("billlistap");
            // The ids are read again from the current selection, because only the callback id
            // travels through the prompt.
            final ListSelectedRowCollection rows = billList.getSelectedRows();
            String[] ids = new String[rows.size()];
            int i = 0;
            for (final ListSelectedRow row : rows) {
                ids[(i++)] = ((String)row.getPrimaryKeyValue());
            }
            final String selectFields = "id,bizobjectid,name";
            QFilter[] filters = {new QFilter("id", "in", ids)};
            DynamicObjectCollection bizCol =
                QueryServiceHelper.query("bos_coderule", selectFields, filters);
            // If none of the selected rules still exist, nothing is deleted or logged.
            if ((bizCol == null) || (bizCol.size() == 0)) {
                return;
            }
            final String type = CodeRuleCacheMrg.getType4EntityCodeRules();
            String ruleNames = "";
            StringBuilder sbRuleNames = new StringBuilder();
            for (DynamicObject biz : bizCol) {
                // For each rule, the entity-code-rule cache is cleared under its business object
                // id, and the break-number and serial-number caches are cleared by the rule id
                // prefix.
                CodeRuleCacheMrg.clearCache(type, biz.getString("bizobjectid"));
                CodeRuleCacheMrg.clearCacheWithPrefix(CodeRuleCacheMrg.getType4BreakNumber(),
                        biz.getString("id"));
                CodeRuleCacheMrg.clearCacheWithPrefix(CodeRuleCacheMrg.getType4SerialNumber(),
                        biz.getString("id"));

                if (sbRuleNames.length() > 0) {
                    sbRuleNames.append(',');
                }
                sbRuleNames.append(biz.getString("name"));
            }
            ruleNames = sbRuleNames.toString();

            // 删除断号及最大号数据
            final QFilter coderuleFilter = new QFilter("coderuleid", "in", ids);
            filters = new QFilter[]{coderuleFilter};
            DeleteServiceHelper.delete("bos_coderule_intermitno", filters);
            deleteMaxserial(filters, ids);

            this.delete(ids);
            // The log description joins the localized delete text, the comma-separated rule names
            // and the localized success text, and is handed to CodeRuleUtils.waitLog.
            AppLogInfo appLogInfo = new AppLogInfo();

            appLogInfo.setOpName(ResManager.loadKDString("删除", "CodeRuleTreeListPlugin_22",
                    "bos-coderule-formplugin", new Object[0]));
            appLogInfo.setOpDescription(ResManager.loadKDString("删除", "CodeRuleTreeListPlugin_22",
                    "bos-coderule-formplugin", new Object[0]) + ruleNames
                    + ResManager.loadKDString("成功", "CodeRuleTreeListPlugin_15", "bos-coderule-formplugin",
                            new Object[0]));
            CodeRuleUtils.waitLog(appLogInfo);
            // 清空选中行
            billList.clearSelection();
            // 主动刷新下列表
            billList.refresh();
        }
    }

    /**
     * 删除最大号, 非DB模式下同时清理签号器中的数据
     * 
     * @param filters 最大号的删除条件
     * @param ids 编码规则id
     */
    public void deleteMaxserial(QFilter[] filters, String[] ids) {
        // An empty id array returns before the database delete, so the filters are never applied.
        if (ids.length == 0) {
            return;
        }
        CodeRuleSigner codeRuleSigner;
        for (String id : ids) {
            // A signer is created for each rule. For signers not in DB mode, each stored
            // sortitemvalue is cleaned from the signer before the rows are deleted below, because
            // once deleted those values can no longer be loaded.
            codeRuleSigner = CodeRuleSignerFactory.newInstance(id);
            if (!codeRuleSigner.isUseDB()) {
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_coderule_maxserial",
                    "sortitemvalue", new QFilter("coderuleid", "=", id).toArray());
                for (DynamicObject dynamicObject : dynamicObjects) {
                    codeRuleSigner.clean(id, dynamicObject.getString("sortitemvalue"));
                }
            }
        }
        // The rows for all ids are deleted in one call using the caller's filters, which
        // confirmCallBack builds from the same coderuleid list.
        DeleteServiceHelper.delete("bos_coderule_maxserial", filters);
    }

    @Override
    public void filterContainerSearchClick(final FilterContainerSearchClickArgs args) {
        // Only delegates to the superclass.
        super.filterContainerSearchClick(args);
    }

    /**
     * ids是否为空, 是否只能选中一行
     */
    private boolean checkSelected(final String[] ids) {
        // Returns true only for exactly one id; a null or empty array and multiple ids each show
        // their own tip and return false.
        if (ArrayUtils.isEmpty(ids)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "CodeRuleTreeListPlugin_24", "bos-coderule-formplugin", new Object[0]));
            return false;
        }
        if (ids.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一行。",
                    "CodeRuleTreeListPlugin_42", "bos-coderule-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Replaces the list's data provider, so every fetched page passes through
        // MyListDataProvider.getData.
        args.setListDataProvider(new MyListDataProvider());
    }

    /**
     * Wraps the standard provider to decorate rule names after each page is fetched, without
     * changing which rows are returned.
     */
    private static class MyListDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            final DynamicObjectCollection rows = super.getData(start, limit);
            // An empty page returns before any cache reload.
            if (rows.isEmpty()) {
                return rows;
            }
            List<String> codeRuleIds = rows.stream().map(row -> (String)row.getPkValue())
                    .collect(Collectors.toList());
            String[] codeRuleIdArr = new String[codeRuleIds.size()];
            codeRuleIds.toArray(codeRuleIdArr);
            // Reloads the rule info for the whole page in one call keyed by rule id. Each row
            // whose info is fast then gets the localized prefix CodeRuleTreeListPlugin_43 in front
            // of its name; the rows are returned, not saved.
            Map<String, CodeRuleInfo> codeRuleInfoMap = CodeRuleCache.reloadCodeRuleByIds(codeRuleIdArr);
            for (DynamicObject row : rows) {
                String coderuleid = (String)row.getPkValue();
                CodeRuleInfo codeRuleInfo = codeRuleInfoMap.get(coderuleid);
                if (codeRuleInfo.isFast()) {
                    row.set("name", ResManager.loadKDString("【高性能】", "CodeRuleTreeListPlugin_43",
                            "bos-coderule-formplugin", new Object[0]) + row.getString("name"));
                }
            }
            return rows;
        }
    }
}
