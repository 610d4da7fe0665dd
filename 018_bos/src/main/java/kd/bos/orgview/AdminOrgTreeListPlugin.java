/*
 * Drives the administrative org tree list. It sets the org view type and view number to "01" and
 * opens the bos_adminorg form modally for new or edited entries. It also handles the freeze and
 * unfreeze toolbar buttons. A click on either button first passes beforeItemClick, where
 * operationPreCheck shows a tip and cancels the event when the user lacks that button's specific
 * permission. itemClick then calls freezeOrUnFreeze, which sends the selected orgs to
 * OrgUnitServiceHelper, reselects the rows that failed, refreshes the list and tree, and shows an
 * OperationResult. On export, rows are ordered by fullname and filled with orgpattern and comment
 * from their org.
 */
package kd.bos.orgview;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.list.BillList;
import kd.bos.org.model.OrgParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class AdminOrgTreeListPlugin extends OrgStructureTreeListPlugin {

    /**
     * Label text passed to the parent's tree refresh after a freeze or unfreeze; it is loaded
     * through ResManager, so it follows the user's language.
     */
    private String FREEZE_LABEL = ResManager.loadKDString("（封存）", "AdminOrgTreeListPlugin_0", "bos-org-formplugin");

    @Override
    public void initializeOrgView() {
        setOrgViewType("01");
        setOrgViewNumber("01");
        // Sets the isOrgBaseAdmin custom parameter to true on this view's show parameter, so later
        // reads of that parameter on this form find it set.
        getView().getFormShowParameter().setCustomParam("isOrgBaseAdmin", true);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin for clicks on the toolbarap toolbar, where the freeze, unfreeze
        // and new buttons handled below live.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void beforeItemClick(final BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Item keys are lower-cased before matching, so any casing of the key reaches the same
        // case. Only the two freeze keys get a permission check here; every other key gets just
        // the parent's handling.
        switch (evt.getItemKey().toLowerCase()) {
            case "tblfreeze":
                operationPreCheck(evt, "tblfreeze");
                break;
            case "tblunfreeze":
                operationPreCheck(evt, "tblunfreeze");
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // tblnew opens the edit form with a null argument instead of an existing org. The two
        // freeze keys share one method, switched by the boolean flag.
        switch (evt.getItemKey().toLowerCase()) {
            case "tblnew":
                showOrgEditForm(null);
                break;
            case "tblfreeze":
                freezeOrUnFreeze(true);
                break;
            case "tblunfreeze":
                freezeOrUnFreeze(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void addEditShowFormParameter(BaseShowParameter baseShowParameter) {
        // A null parameter is ignored; otherwise the edit form always opens modally on
        // bos_adminorg.
        if (baseShowParameter != null) {
            baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            baseShowParameter.setFormId("bos_adminorg");// 指定自己的单据
        }
    }

    // =======================组织封存=========================
    private boolean freezeOrUnFreeze(boolean isFreeze) {
        // Freezes (flag true) or unfreezes the selected orgs. It returns false and does nothing
        // when nothing is selected, and true otherwise. getSelectedRowsMap maps each org id to its
        // list row's primary key, so results reported per org id can be traced back to list rows.
        List<Long> ids = this.getSelectedPks();
        Map<Long, Long> selectedRowsMap = this.getSelectedRowsMap(ids);
        int count = selectedRowsMap.size();
        if (count == 0)
            return false;
        List<OrgParam> orgParamList = new ArrayList<>(count);
        OrgParam orgParam;
        for (Map.Entry<Long, Long> rowEntry : selectedRowsMap.entrySet()) {
            long orgId = rowEntry.getKey().longValue();
            orgParam = new OrgParam();
            orgParam.setId(orgId);
            // Each param carries duty "01" and the YzjSync flag. After the service call, the loop
            // below reads isSuccess and getMsg from these same objects.
            orgParam.setDuty("01");
            orgParam.setYzjSync(true);
            orgParamList.add(orgParam);
        }
        if (isFreeze) {
            OrgUnitServiceHelper.freeze(orgParamList);
        } else {
            OrgUnitServiceHelper.unFreeze(orgParamList);
        }
        // The current selection is cleared so that, after the operation, only failed rows are
        // selected again.
        final BillList billList = this.getControl("billlistap");
        billList.clearSelection();
        billList.getSelectedRows().clear();
        List<Object> orgIds = new ArrayList<>(count);
        ListSelectedRowCollection selectedFailRows = new ListSelectedRowCollection();
        //构造结果
        OperationResult operationResult = new OperationResult();
        operationResult.setBillCount(count);
        // Successful ids go to the result's success list and to the tree refresh. Each failure
        // becomes an error keyed by its list row's primary key and is queued for reselection.
        // Example: with 3 selected and 1 failing, the bill count is 3, there are two success ids,
        // one error and one reselected row.
        for (OrgParam orgIdParam : orgParamList) {
            if (orgIdParam.isSuccess()) {
                orgIds.add(orgIdParam.getId());
                operationResult.getSuccessPkIds().add(orgIdParam.getId());
            } else {
                Long rowPkId = selectedRowsMap.get(orgIdParam.getId());
                OperateErrorInfo errorInfo = new OperateErrorInfo(orgIdParam.getMsg(), ErrorLevel.Error, rowPkId);
                errorInfo.setMessage(orgIdParam.getMsg());
                operationResult.addErrorInfo(errorInfo);
                selectedFailRows.add(new ListSelectedRow(rowPkId));
            }
        }
        //定位经失败的数据
        billList.putSelectedRows(selectedFailRows);
        // The list is refreshed in full, but the tree is updated only for the org ids that
        // succeeded.
        billList.refresh();
        refreshTreeAfterFreezeOrUnFreeze(orgIds, isFreeze);
        //是否已经选择的都成功
        if (selectedFailRows.isEmpty()) {
            operationResult.setSuccess(true);
            if (isFreeze) {
                operationResult.setMessage(OrgMessage.getMessage("M00050"));
            } else {
                operationResult.setMessage(OrgMessage.getMessage("M00052"));
            }
        } else {
            operationResult.setSuccess(false);
        }
        this.getView().showOperationResult(operationResult);
        return true;
    }

    private void refreshTreeAfterFreezeOrUnFreeze(List<Object> orgIds, boolean isFreeze) {
        // Hands the successful ids, the freeze flag and FREEZE_LABEL to the parent's tree refresh.
        super.refreshTreeAfterDoOperation(orgIds, isFreeze, FREEZE_LABEL);
    }

    @Override
    public QFilter addTreeNodeFilter() {
        return super.addTreeNodeFilter();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    @Override
    public void beforeQueryOfExport(BeforeQueryOfExportEvent args) {
        // Export rows come out sorted by fullname.
        args.setOrderBys("fullname");
    }

    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent args) {
        // 导出时把组织上的信息补到导出数据中
        DynamicObject[] queryValues = args.getQueryValues();
        // When the query returned no rows there is nothing to fill; returning here also keeps
        // queryValues[0] below from failing.
        if (queryValues == null || queryValues.length == 0) {
            // 无需补齐
            return;
        }
        // Only the first row's entity type is inspected, and its property names decide for every
        // row whether orgpattern and comment are filled.
        DynamicObject orgStructTypeObj = queryValues[0];
        DataEntityPropertyCollection properties = orgStructTypeObj.getDataEntityType().getProperties();

        List<String> proNameList = new ArrayList<>(properties.size());
        for (IDataEntityProperty property : properties) {
            proNameList.add(property.getName());
        }
        boolean addPattern = proNameList.contains("orgpattern");
        boolean addComment = proNameList.contains("comment");
        for (DynamicObject orgStructObj : queryValues) {
            // Rows without an org reference are left unchanged. The comment value is read from the
            // org's fcomment field.
            DynamicObject orgObj = orgStructObj.getDynamicObject("org");
            if (orgObj != null) {
                if (addPattern) {
                    orgStructObj.set("orgpattern", orgObj.getDynamicObject("orgpattern"));
                }
                if (addComment) {
                    orgStructObj.set("comment", orgObj.get("fcomment"));
                }

            }
        }
    }

    @Override
    protected void operationPreCheck(BeforeItemClickEvent evt, String btnKey) {
        // The request context's user id is parsed as a long; a non-numeric id throws
        // NumberFormatException here.
        final long userId = Long.parseLong(RequestContext.get().getUserId());
        boolean hasSpecificPerm;
        // tblsort is checked first and returns at once. Each key tests its own permission item on
        // bos_adminorg, and a missing permission shows that key's tip message and cancels the
        // click.
        if ("tblsort".equals(btnKey)) {
            hasSpecificPerm = PermissionServiceHelper.hasSpecificPerm(userId, "83bfebc8000037ac", "bos_adminorg", "18WM2K7A2SO=");
            if (!hasSpecificPerm) {
                getView().showTipNotification(OrgMessage.getMessage("M00136"));
                evt.setCancel(true);
            }

            return;
        }

        if ("tblfreeze".equals(btnKey)) {
            hasSpecificPerm = PermissionServiceHelper.hasSpecificPerm(userId, "83bfebc8000037ac", "bos_adminorg", "17M0V0MVTR5U");
            if (!hasSpecificPerm) {
                getView().showTipNotification(OrgMessage.getMessage("M00134"));
                evt.setCancel(true);
            }
        } else if ("tblunfreeze".equals(btnKey)) {
            hasSpecificPerm = PermissionServiceHelper.hasSpecificPerm(userId, "83bfebc8000037ac", "bos_adminorg", "17M0Y3NLPC99");
            if (!hasSpecificPerm) {
                getView().showTipNotification(OrgMessage.getMessage("M00135"));
                evt.setCancel(true);
            }
        }
    }

    @Override
    protected Long getSortViewId() {
        // Always returns sort view id 1 for this list.
        return 1L;
    }
}
