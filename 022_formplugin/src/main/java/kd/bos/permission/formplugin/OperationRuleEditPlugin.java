/*
 * Backs the edit form for one operation data rule (a perm_operationrule record that pairs an
 * operation with a filter condition). It reads custom parameters from the opening form: the rule
 * id, the business object tree node id, the public and preset flags, and the node type. From these
 * it loads the stored rule and fills the model and the "rule" filter grid. When a new data packet
 * is created, afterCreateNewData first gives the grid its columns and then fills the fields;
 * afterBindData then restores the saved condition and hides buttons the user has no permission
 * for. Toolbar clicks drive save, save-and-new, delete (through a confirm box) and opening the
 * object range form. The button on the operation field opens a chooser, and its result comes back
 * through closedCallBack.
 */
package kd.bos.permission.formplugin;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/*
 *  操作数据规则-插件
 *
 */
public class OperationRuleEditPlugin extends AbstractFormPlugin {
    /**
     * Used only in getEntityTypeAndName, to log entities whose metadata cannot be loaded.
     */
    private static final Log logger                    = LogFactory.getLog(OperationRuleEditPlugin.class);

    private static final String PROP_OPERATION_KEY     = "operation_key";
    /**
     * Resource project passed to every ResManager.loadKDString call in this class, so the message
     * keys are looked up under it.
     */
    private static final String SYSTEM_TYPE            = "bos-permission-formplugin";

	/** 操作数据规则分配-Entity-------------*/
	private static final String PERM_OPERATIONRULEASSIGN_ENTITY			    = "perm_operationruleassign";
	/**
	 * Enabled flag on the rule record: save always writes true to it, and validateForDel reads it
	 * to block deleting non-public rules.
	 */
	private static final String ENABLE					    									= "enabled";
    /**
     * Column read from t_perm_operationruleobj rows when checking which entities still reference a
     * public rule.
     */
    private static final String PROP_ENTITYTYPEID                                               = "fentitytypeid";
	
    /**
     * Listeners are attached here, once per plugin instance, so they exist before any data event
     * or toolbar click.
     */
    @Override
    public void initialize() {
        super.initialize();
        addListener();
    }

    /**
     * Id of the rule being edited, as passed by the opener; addNew also sets it to a freshly
     * generated id, so a new record can arrive with an id that has no stored row yet.
     */
    private String getOperationRuleId() {
        return (String) this.getView().getFormShowParameter().getCustomParam("paramOperationRuleId");
    }

    /**
     * Tree node id of the business object; only values ending in "#entity" are turned into an
     * entity and an app in initializeData.
     */
    private String getBizObject() {
        return (String) this.getView().getFormShowParameter().getCustomParam("paramBizObjectId");
    }

    private String getNodeType() {
        return (String) this.getView().getFormShowParameter().getCustomParam("nodeType");
    }

    /**
     * Turns the node id into a form number through AllFuncPermTreeUtil, then maps that form number
     * to its entity type id through the form config.
     */
    private String getEntityNumFromNodeId(String pNodeId) {
        String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(pNodeId);
        entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
        return entityNum;
    }

    /**
     * Takes the text between the first '@' and the first '#', e.g. "x@y#entity" gives "y"; with no
     * '@' it starts at index 0, and with no '#' substring throws.
     */
    private String getAppIdFromNodeId(String pNodeId) {
        return pNodeId.substring(pNodeId.indexOf('@') + 1, pNodeId.indexOf('#'));
    }

    /**
     * Only the strings "1" and "true" count as public; null or any other value gives false. The
     * parameter key must match the opener's spelling exactly.
     */
    private boolean getIsPublic() {
        String ispublic = (String) this.getView().getFormShowParameter().getCustomParam("paramIspulic");
        return "1".equals(ispublic) || "true".equals(ispublic);
    }

    /**
     * Defaults to "false" when the parameter is absent or empty; callers compare against "true",
     * so "1" is not treated as preset here.
     */
    private String getPreset() {
        String isPreset = (String) this.getView().getFormShowParameter().getCustomParam("paramIspreset");
        if (StringUtils.isEmpty(isPreset)) {
            isPreset = "false";
        }

        return isPreset;
    }

    /**
     * Callers treat a null result as "no stored rule", which covers both a missing id and an id
     * with no row yet.
     */
    private DynamicObject getOperationRuleData() {
        String operationRuleId = getOperationRuleId();
        if (StringUtils.isEmpty(operationRuleId)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache("perm_operationrule",
                new QFilter[] { new QFilter("id", "=", operationRuleId) });
    }

    /**
     * Runs from afterBindData, after setFilterColumn has given the grid its entity and columns, so
     * the deserialized condition can be matched to those columns.
     */
    private void initializeFilterCondition() {

        DynamicObject operationRule = getOperationRuleData();
        if (operationRule == null) {
            return;
        }

        // 初始化FilterGrid
        String ruleJson = operationRule.getString("rule");
        ruleJson = PermCommonUtil.replaceBackSlach(ruleJson);
        FilterCondition filterCondition = SerializationUtils.fromJsonString(ruleJson, FilterCondition.class);
        FilterGrid filterGrid = (FilterGrid) this.getControl("rule");
        // updateView refreshes the "rule" control so the client shows the loaded condition.
        filterGrid.SetValue(filterCondition);
        this.getView().updateView("rule");
    }

    /**
     * Visibility blocks run in order and later ones can undo earlier ones. For example, with
     * preset true and nodeType "#entity", the preset block hides btn_applyorg, but the next block
     * shows it again. validatePerm later hides more buttons based on the user's rights.
     */
    private void initializeData() {

        String strIsPreset = this.getPreset();
        boolean isPublic = getIsPublic();
        String bizObjectId = getBizObject();
        String nodeType = getNodeType();
        boolean isPreset = strIsPreset.equals("true");
        // 公共数据 不可选择业务对象
        if (isPublic) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "bizobject" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "bizapp" });
            // Stored in the model because validateForDel reads ispublic back from there, not from
            // the show parameter.
            this.getModel().setValue("ispublic", isPublic);
        }
        // 预置数据 不可选择业务对象 不可保存 不可新建 不可删除
        if (isPreset) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "bizobject" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "bizapp" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "btn_delete" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "btn_save" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "btn_saveandnew" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "btn_applyorg" });
            PermFormCommonUtil.setFilterGridAddBtnVisible(getView(), "rule", false);
            this.getView().setEnable(Boolean.FALSE, new String[] { "name" });
            this.getView().setEnable(Boolean.FALSE, new String[] { "operation" });
            this.getView().setEnable(Boolean.FALSE, new String[] { "rule" });
            // save copies ispreset to the record and validateForDel refuses deletion when it is
            // true, both reading it from the model.
            this.getModel().setValue("ispreset", isPreset);
        }
        // 设置菜单“对象范围”按钮显示
        if ("#entity".equals(nodeType)) {
            this.getView().setVisible(Boolean.TRUE, new String[] { "btn_applyorg" });
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] { "btn_applyorg" });
        }
        // 公共数据 打开自节点 不可删除 不可保存
        if (isPublic && "#entity".equals(nodeType)) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "btn_delete" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "btn_save" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "btn_saveandnew" });
            PermFormCommonUtil.setFilterGridAddBtnVisible(getView(), "rule", false);
            this.getView().setEnable(Boolean.FALSE, new String[] { "name" });
            this.getView().setEnable(Boolean.FALSE, new String[] { "operation" });
            this.getView().setEnable(Boolean.FALSE, new String[] { "rule" });
        }

        //业务对象
        String entityNum = null;
        String appId = null;
        // Any other node id, or none, leaves both values null, so bizobject and bizapp are cleared
        // and save stores no entity or app.
        if (null != bizObjectId && bizObjectId.endsWith("#entity")) {
            entityNum = getEntityNumFromNodeId(bizObjectId);
            appId = getAppIdFromNodeId(bizObjectId);
        }
        this.getModel().setValue("bizobject", entityNum);
        this.getModel().setValue("bizapp", appId);

        // For a new record with no stored row, only the visibility rules and the business object
        // fields above take effect.
        DynamicObject operationRule = getOperationRuleData();
        if (operationRule == null) {
            return;
        }

        String operationRuleId = getOperationRuleId();
        ILocaleString operationRuleName = operationRule.getLocaleString("name");
        String operationType = operationRule.getString("operation_type");
        String operationKey = operationRule.getString("operation_key");

        // The display name comes from the operation type map first. When the rule has an operation
        // key and the key map is non-null, the key's name replaces it; e.g. type "t" with key "k"
        // shows keyMap.get("k").
        Map<String, String> operationInfoMap = PermFormCommonUtil.getOperationTypeInfoMap(entityNum);
        Map<String, String> operationKeyMap = PermFormCommonUtil.getOperationInfoMap(entityNum);
        String operationName = operationInfoMap.get(operationType);
        if ((StringUtils.isNotEmpty(operationKey)) && (operationKeyMap != null)) {
            operationName = operationKeyMap.get(operationKey);
        }

        IDataModel iDataModel = this.getModel();
        iDataModel.setValue("operationrule_id", operationRuleId);
        iDataModel.setValue("name", operationRuleName);
        iDataModel.setValue("operation_type", operationType);
        iDataModel.setValue("operation", operationName);
        iDataModel.setValue("operation_key", operationKey);
    }

    private void addListener() {
        TextEdit operation = ((TextEdit) this.getControl("operation"));
        // The operation text field is filled only through this button and the chooser's close
        // callback, not by typing.
        operation.addButtonClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                OperationRuleEditPlugin.this.showChoiceOperationPage();
            }
        });

        final Toolbar toolbar = (Toolbar) getControl("toolbarap");
        toolbar.addItemClickListener(new ItemClickListener() {
            @Override
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                switch (itemKey) {
                    case "btn_saveandnew":
                        // A new page opens only when save returns true, and save returns false
                        // only when validateForSave fails.
                        if (OperationRuleEditPlugin.this.save()) {
                            addNew();
                        }
                        break;

                    case "btn_save":
                        OperationRuleEditPlugin.this.save();
                        break;
                    case "btn_delete":
                        // Deleting is split in two: this shows the confirm box, and
                        // confirmCallBack runs delete when it comes back with the "del" id.
                        ifDel();
                        break;
                    case "btn_applyorg":
                        showApplyOrg();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    //打开对象范围。
    private void showApplyOrg() {
    	// The object range form opens only when the opener passed a Boolean true under
    	// paramIsEnable; null or false shows a tip instead.
    	Object customParam = this.getView().getFormShowParameter().getCustomParam("paramIsEnable");
    	if(customParam!= null&&((Boolean)customParam)) {
	        String operationRuleObjId = (String)this.getView().getFormShowParameter().getCustomParam("paramOpRuleObjId");
	    	FormShowParameter fsp= new FormShowParameter();
	    	fsp.setFormId("perm_opruleobjorg_edit");
	    	fsp.getOpenStyle().setShowType(ShowType.Modal);
	    	fsp.setCloseCallBack(new CloseCallBack(this,"perm_opruleobjorg_edit"));
	    	// The rule object id comes straight from the opener's parameters and is handed to the
	    	// object range form unchanged.
	    	fsp.setCustomParam("CustParam_OperationRuleObjId", operationRuleObjId);
	    	this.getView().showForm(fsp);
    	}
    	else {
    		this.getView().showTipNotification(ResManager.loadKDString("请先启用当前参数。", "OperationRuleEditPlugin_7",SYSTEM_TYPE, new Object[0]),2000);
    	}
    }

    private void ifDel() {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("del", this);
        this.getView().showConfirm(
                ResManager.loadKDString("删除当前记录后，将无法恢复，确认要删除当前记录吗？", "OperationRuleEditPlugin_0",SYSTEM_TYPE, new Object[0]),
                MessageBoxOptions.OKCancel, confirmCallBacks);
    }

    /**
     * Only a Yes result on the "del" callback id starts deletion; other confirm results fall
     * through after the superclass handling.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if ((e.getResult() == MessageBoxResult.Yes) && (e.getCallBackId().equals("del"))) {
            delete();
        }
    }

    /**
     * Returns false when validation blocks the delete. Otherwise the rule objects are deleted
     * first, then the rule, within one transaction. The caches are cleared inside it, the view is
     * closed, and the method returns true.
     */
    private boolean delete() {
        if (!validateForDel()) {
            return false;
        }

        String opRuleId = (String) this.getModel().getValue("operationrule_id");

        try (TXHandle h = TX.required()) {
            try {
                // Rule objects are removed before the rule they point to, so no
                // perm_operationruleobj row is left referring to a deleted rule id.
                DeleteServiceHelper.delete("perm_operationruleobj",
                        new QFilter[] { new QFilter("operationrule", "=", opRuleId) });
                DeleteServiceHelper.delete("perm_operationrule",
                        new QFilter[] { new QFilter("id", "=", opRuleId) });
                // Both caches are cleared because the rule and its rule objects were removed
                // together, and cached copies of either would be stale.
                CacheMrg.clearCache(CacheMrg.getType4OperationRule());
                CacheMrg.clearCache(CacheMrg.getType4OperationRuleObj());
            } catch (Exception e) {
                h.markRollback();
            }
        }
        
        this.getView().close();
        return true;
    }

    /**
     * Returns false only when validateForSave fails. Otherwise it builds a new record or loads the
     * stored one, writes every field from the model and the grid, and saves it. It then writes the
     * resulting id back into the model and clears both caches.
     */
    private boolean save() {
        if (!validateForSave()) {
            return false;
        }

        String opRuleId = (String) this.getModel().getValue("operationrule_id");
        ILocaleString opRuleName = (ILocaleString) this.getModel().getValue("name");
        String opType = (String) this.getModel().getValue("operation_type");
        String operationKey = (String) this.getModel().getValue("operation_key");
        Boolean isPreset = (Boolean) this.getModel().getValue("ispreset");

        DynamicObject entityType = (DynamicObject) this.getModel().getValue("bizobject");
        DynamicObject bizApp = (DynamicObject) this.getModel().getValue("bizapp");
        // The public flag is stored as the string "1" or "0", not as a Boolean.
        String isPublic = getIsPublic() ? "1" : "0";

        String entityTypeNumber = null;
        String bizAppId = null;
        // bizapp is read only when a business object is set; initializeData fills both from the
        // same node id, so they are set together.
        if (entityType != null) {
            entityTypeNumber = entityType.getString("number");
            bizAppId = bizApp.getString("id");
        }

        // 过滤条件
        FilterGrid filterGrid = (FilterGrid) getView().getControl("rule");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        String filterConditionJson = SerializationUtils.toJsonString(filterCondition);
        DynamicObject dynamicObject = null;

        // bos_billorgtpl is the same fallback entity that setFilterColumn uses for the grid
        // columns when there is no business object or the rule is public.
        if (StringUtils.isNotEmpty(entityTypeNumber)) {
            PermCommonUtil.getQFilterFromEntNumFilterCondition(entityTypeNumber, filterCondition);
        } else {
            PermCommonUtil.getQFilterFromEntNumFilterCondition("bos_billorgtpl", filterCondition);
        }

        // An empty operationrule_id means a record not yet saved from this page. The opener's id
        // (for example one generated by addNew) is used when present; otherwise the id is left to
        // the save.
        if (StringUtils.isEmpty(opRuleId)) {
            String ruleId = getOperationRuleId();
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("perm_operationrule");
            if ((ruleId != null) && (ruleId.length() != 0)) {
                dynamicObject.set("id", ruleId);
            }
        } else {
            dynamicObject = BusinessDataServiceHelper.loadSingle(opRuleId, "perm_operationrule");
        }

        dynamicObject.set("name", opRuleName);
        dynamicObject.set("operation_type", opType);
        dynamicObject.set("operation_key", operationKey);
        dynamicObject.set("rule", filterConditionJson);
        // Every save marks the rule enabled, so a rule saved here counts as enabled in
        // validateForDel's non-public branch.
        dynamicObject.set(ENABLE, true);
        dynamicObject.set("entitytype", entityTypeNumber);
        dynamicObject.set("bizapp", bizAppId);
        dynamicObject.set("ispublic", isPublic);
        dynamicObject.set("ispreset", isPreset);

        SaveServiceHelper.save(dynamicObject.getDataEntityType(), new Object[] { dynamicObject });

        // Writing the id back makes the next save on this page load and update this record instead
        // of creating another.
        opRuleId = dynamicObject.getString("id");
        this.getModel().setValue("operationrule_id", opRuleId);
        CacheMrg.clearCache(CacheMrg.getType4OperationRule());
        CacheMrg.clearCache(CacheMrg.getType4OperationRuleObj());
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "OperationRuleEditPlugin_8",SYSTEM_TYPE, new Object[0]),2000);

        return true;
    }

    /**
     * Reopens the same form in the current window as a new record. It reuses the current show
     * parameter with a pre-generated rule id and ADDNEW status. For example, id "123" under a
     * parent page "p9" gives page id "123-op-p9", so each new record gets its own page.
     */
    private void addNew() {
        FormShowParameter param = this.getView().getFormShowParameter();
        String ruleId = ORM.create().genStringId("perm_operationrule");
        String newPageId = ruleId + "-op-" + this.getView().getParentView().getPageId();

        param.getOpenStyle().setShowType(ShowType.InCurrentForm);

        param.setCustomParam("paramOperationRuleId", ruleId);
        param.setPageId(newPageId);
        param.setStatus(OperationStatus.ADDNEW);
        this.getView().showForm(param);
    }

    private void clearEditData() {

        IDataModel iDataModel = this.getModel();
        iDataModel.setValue("operationrule_id", StringUtils.getEmpty());
        iDataModel.setValue("name", StringUtils.getEmpty());
        iDataModel.setValue("operation_type", StringUtils.getEmpty());
        iDataModel.setValue("operation", StringUtils.getEmpty());

        clearFilterGridData("rule");

    }

    private void clearFilterGridData(String widgetId) {
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(widgetId);
        if (filterGrid != null) {
            FilterCondition fc = new FilterCondition();
            filterGrid.SetValue(fc);
            fc = null;
            filterGrid.SetValue(fc);
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        setFilterColumn();
        initializeData();
    }

    /**
     * Chooses the entity whose fields the condition grid offers. Public rules and rules with no
     * business object use bos_billorgtpl. Node ids containing '#' are first resolved to an entity
     * type id, and every value then passes through the form config to its entity type id.
     * removeExtraColumn prunes the column list before it is handed to the grid.
     */
    private void setFilterColumn() {
        String bizObjectId = getBizObject();
        boolean isPublic = getIsPublic();
        FilterGrid filterGrid = (FilterGrid) this.getControl("rule");
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        // 公共 无须考虑业务对象
        if (isPublic) {
            bizObjectId = "bos_billorgtpl";
        } else if (StringUtils.isEmpty(bizObjectId)) {
            bizObjectId = "bos_billorgtpl";
        }

        if (bizObjectId != null && bizObjectId.contains("#")) {
            bizObjectId = getEntityNumFromNodeId(bizObjectId);
        }
        // Plain form numbers with no '#' are mapped to their entity type id here; node ids were
        // already mapped once in getEntityNumFromNodeId.
        bizObjectId = FormMetadataCache.getFormConfig(bizObjectId).getEntityTypeId();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(bizObjectId);
        List<Map<String, Object>> filterColumns = entityTypeUtil.getFilterColumns(entityType);
        filterGrid.setEntityNumber(entityType.getName());
        PermCommonUtil.removeExtraColumn(filterColumns, entityType);
        filterGrid.setFilterColumns(filterColumns);//设置字段范围
    }

    /**
     * Runs after the model is bound, so the condition restored here and the buttons hidden by
     * validatePerm override what initializeData set.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initializeFilterCondition();
        validatePerm();
    }

    /**
     * Checks three specific permission items on perm_operationruleassign for the current user in
     * the show parameter's app. It only hides buttons and never shows them, so it narrows what
     * initializeData left visible.
     */
    private void validatePerm() {
        // Any status other than EDIT, such as ADDNEW from addNew, is treated as a new record and
        // checked against the create permission.
        boolean isEdit = OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus());
        boolean hasNewPerm = PermissionServiceHelper.hasSpecificPerm(
                Long.parseLong(RequestContext.get().getUserId()),
                this.getView().getFormShowParameter().getAppId(),
                PERM_OPERATIONRULEASSIGN_ENTITY,
                "47156aff000000ac");

        boolean hasModifyPerm = PermissionServiceHelper.hasSpecificPerm(
                Long.parseLong(RequestContext.get().getUserId()),
                this.getView().getFormShowParameter().getAppId(),
                PERM_OPERATIONRULEASSIGN_ENTITY,
                "4715a0df000000ac");

        boolean hasDeletePerm = PermissionServiceHelper.hasSpecificPerm(
                Long.parseLong(RequestContext.get().getUserId()),
                this.getView().getFormShowParameter().getAppId(),
                PERM_OPERATIONRULEASSIGN_ENTITY,
                "4715e1f1000000ac");

        // Example: a page opened in EDIT status by a user without the modify permission loses both
        // save buttons, while delete still depends on the delete permission.
        if (isEdit && !hasModifyPerm) { // 修改态，无操作规则修改权限，则不显示保存按钮
            this.getView().setVisible(Boolean.FALSE, new String[] { "btn_save" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "btn_saveandnew" });
        }
        if (!isEdit && !hasNewPerm) { // 新增态，无操作规则新增权限，则不显示保存按钮
            this.getView().setVisible(Boolean.FALSE, new String[] { "btn_save" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "btn_saveandnew" });
        }
        if (!hasDeletePerm) { // 无操作规则删除权限，则不显示删除按钮
            this.getView().setVisible(Boolean.FALSE, new String[] { "btn_delete" });

        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        if ("perm_choiceoperationpage".equals(actionId)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();

            if (returnData == null) {
                return;
            }

            String result = (String) returnData.get("returnDataResult");
            if ("returnDataCancel".equals(result)) { // 已取消
                return;
            }

            @SuppressWarnings("unchecked")
            Map<String, String> operationInfo = (Map<String, String>) returnData.get("returnDataSelectedOperationInfo");
            String operationKey = operationInfo.get("infoOperationKey");
            String operationType = operationInfo.get("infoOperationType");
            String operationName = operationInfo.get("infoOperationName");

            IDataModel iDataModel = this.getModel();
            // All three fields are written together: save stores operation_type and operation_key,
            // and validateForSave requires operation_type to be non-empty.
            iDataModel.setValue("operation", operationName);
            iDataModel.setValue("operation_type", operationType);
            iDataModel.setValue("operation_key", operationKey);
        }
    }

    /**
     * For a public rule opened under a node type other than AllFuncPermTreeUtil.NODESUFFIX_FIRST,
     * the button does nothing. Otherwise the chooser opens modally with the same business object
     * node id this form received.
     */
    private void showChoiceOperationPage() {

        boolean isPublic = getIsPublic();
        String nodeType = getNodeType();
        // 公共数据规则，以及不是在模型节点上新建
        if (isPublic && !AllFuncPermTreeUtil.NODESUFFIX_FIRST.equals(nodeType)) {
            return;
        }

        Map<String, Object> param = new HashMap<>();
        param.put("formId", "perm_choiceoperationpage");
        FormShowParameter fsp = FormShowParameter.createFormShowParameter(param);
        fsp.setCloseCallBack(new CloseCallBack(this, "perm_choiceoperationpage"));
        fsp.getOpenStyle().setShowType(ShowType.Modal);

        fsp.setCustomParam("paramBizObjectId", this.getBizObject());
        this.getView().showForm(fsp);
    }

    // 删除前校验：新建、预置、被表单引用或启用状态的数据不允许删除.
    private boolean validateForDel() {

        String opRuleId = (String) this.getModel().getValue("operationrule_id");
        boolean isPreset = (Boolean) this.getModel().getValue("ispreset");
        if (StringUtils.isEmpty(opRuleId)) {
        	this.getView().showTipNotification(ResManager.loadKDString("删除失败，新建数据不允许删除。", "OperationRuleEditPlugin_2",SYSTEM_TYPE, new Object[0]));
            return false;
        }

        if (isPreset) {
        	this.getView().showTipNotification(ResManager.loadKDString("删除失败，系统预置数据不允许删除。", "OperationRuleEditPlugin_14",SYSTEM_TYPE, new Object[0]));
            return false;
        }

        // A public rule is blocked when enabled rule-object rows reference it for entities that
        // still exist in metadata. Looking them up also deletes the rule-object rows of entities
        // that no longer exist.
        boolean isPublic = (Boolean) this.getModel().getValue("ispublic");
        if (isPublic) {
            StringBuilder sql = new StringBuilder();
            sql.append("select  fentitytypeid from t_perm_operationruleobj where fobjenabled = '1' and foperationruleid = ?");
            List<String> entities = DB.query(DBRoute.permission, sql.toString(), new Object[] { opRuleId }, new ResultSetHandler<List<String>>() {
                @Override
                public List<String> handle(ResultSet rs) throws Exception {
                    List<String> result = new ArrayList<>(8);
                    while (rs.next()) {
                        String fentitytypeid = rs.getString(PROP_ENTITYTYPEID);
                        result.add(fentitytypeid);
                    }
                    return result;
                }
            });

            List<String> existEntities = getExistEntities(entities);
            // Deletion is allowed when no enabled rows reference the rule or none of the
            // referenced entities still exist.
            if (CollectionUtils.isEmpty(entities) || CollectionUtils.isEmpty(existEntities)) {
                return true;
            }
            int count = existEntities.size();
            // With more than three existing entities, only the first three are named and the total
            // is shown; e.g. 5 existing entities give three names and the count 5.
            if (count > 3) {
                List<String> idArray = existEntities.subList(0, 3);
                String entityTypeAndName = getEntityTypeAndName(idArray);
                this.getView().showTipNotification(ResManager.loadKDString("删除失败，该数据被”%s“等%s个表单引用。", "OperationRuleEditPlugin_15", SYSTEM_TYPE, new Object[] {entityTypeAndName, count}));
                return false;
            } else {
                String entityTypeAndName = getEntityTypeAndName(entities);
                this.getView().showTipNotification(ResManager.loadKDString("删除失败，该数据被表单“%s”引用。", "OperationRuleEditPlugin_14", SYSTEM_TYPE, new Object[] {entityTypeAndName}));
                return false;
            }
        } else {
            // A non-public rule is blocked only while its stored enabled flag is true; a missing
            // stored row lets deletion proceed.
            boolean enabled = false;
            DynamicObject operationRuleData = getOperationRuleData();
            if (operationRuleData != null) {
                enabled = (Boolean) operationRuleData.get(ENABLE);
            }

            if (enabled) {
            	this.getView().showTipNotification(ResManager.loadKDString("删除失败，“启用”状态的数据不允许删除。", "OperationRuleEditPlugin_17",SYSTEM_TYPE, new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * 获取实体的名字+类型
     *
     * @param entityTypeIds
     * @return 实体名称（实体编码）字符串
     */
    private String getEntityTypeAndName(List<String> entityTypeIds) {
        if (CollectionUtils.isEmpty(entityTypeIds)) {
            return "";
        }

        StringBuilder entityInfo = new StringBuilder();
        int size = entityTypeIds.size();
        boolean isFirstTime = true;
        for (int j = 0; j < size; j++) {
            String entityTypeId = entityTypeIds.get(j);
            String localEntityName = "";
            try {
                localEntityName = EntityMetadataCache.getDataEntityType(entityTypeId).getDisplayName().getLocaleValue();
            } catch (Exception e) {
                logger.error(e.getLocalizedMessage(), e);
                continue;
            }
            if (!isFirstTime) {
                entityInfo.append('，');
            } else {
                isFirstTime = false;
            }
            entityInfo.append(localEntityName).append('（').append(entityTypeId).append('）');
        }
        return entityInfo.toString();
    }

    /**
     * 获取存在的实体
     *
     * @param entityNums
     * @return 存在的实体编码集合
     */
    private List<String> getExistEntities(List<String> entityNums) {
        if (CollectionUtils.isEmpty(entityNums)) {
            return null;
        }

        StringBuilder sql = new StringBuilder();
        sql.append("select fnumber from t_meta_entitydesign where fnumber in ").append(arrayToSql(entityNums));
        List<String> existEntities = DB.query(DBRoute.meta, sql.toString(), new ResultSetHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws Exception {
                List<String> result = new ArrayList<>(8);
                while (rs.next()) {
                    String entityNum = rs.getString("fnumber");
                    result.add(entityNum);
                }
                return result;
            }
        });

        // 删除操作权限规则授权记录，单据对象
        if (entityNums.size() > existEntities.size()) {
            if (!CollectionUtils.isEmpty(existEntities)) {
                entityNums.removeAll(existEntities);
            }
            StringBuilder operationDelSql = new StringBuilder();
            operationDelSql.append("DELETE FROM t_perm_operationruleobj WHERE fentitytypeid in ").append(arrayToSql(entityNums));
            DB.execute(DBRoute.permission, operationDelSql.toString());
        }
        return existEntities;
    }

    /**
     * 将list列表转换成sql语句字符串
     *
     * @param array
     * @return sql语句字符串
     */
    private String arrayToSql(List<String> array) {
        if (CollectionUtils.isEmpty(array)) {
            return null;
        }
        StringBuilder sqlArray = new StringBuilder();
        boolean isFiest = true;
        for (String entityNum : array) {
            if (isFiest) {
                sqlArray.append("( ").append('\'').append(entityNum).append('\'');
                isFiest = false;
            } else {
                sqlArray.append(',').append('\'').append(entityNum).append('\'');
            }
        }
        sqlArray.append(" )");
        return sqlArray.toString();
    }

    /**
     * 保存压单。检查是否与库中已存在的名称重复
     */
    private boolean validateForSave() {

        String operationRuleId = (String) this.getModel().getValue("operationrule_id");
        boolean ifNewOpRule = StringUtils.isEmpty(operationRuleId);
        ILocaleString operationRuleName = (ILocaleString) this.getModel().getValue("name");
        String operationRuleOperationType = (String) this.getModel().getValue("operation_type");

        // FilterGrid
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl("rule");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        // A grid with no condition is treated the same as one with no rows, so both fail the
        // filter check below.
        List<SimpleFilterRow> simpleFilterRows = filterCondition == null ? null : filterCondition.getFilterRow();

        String errorMsg = null;
        // 名字不能为空
        if (operationRuleName == null || operationRuleName.isEmpty()) {
            errorMsg = ResManager.loadKDString("请输入名称。", "OperationRuleEditPlugin_9",SYSTEM_TYPE, new Object[0]);
        }
        // 操作不能为空
        else if (StringUtils.isEmpty(operationRuleOperationType)) {
            errorMsg = ResManager.loadKDString("请选择一个操作。", "OperationRuleEditPlugin_10",SYSTEM_TYPE, new Object[0]);
        }
        // 过滤条件不能为空
        else if (simpleFilterRows == null || simpleFilterRows.isEmpty()) {
            errorMsg = ResManager.loadKDString("请选择一个过滤条件。", "OperationRuleEditPlugin_11",SYSTEM_TYPE, new Object[0]);
        }
        // 名称不存在于库中
        else {
            StringBuilder sql =new StringBuilder();
            List<Object> params = new ArrayList<>();
            sql.append("select fname from t_perm_operationrule_l where fname in (");
            int i = 0;
            // One placeholder is added per locale value, and the comma is skipped after the last;
            // e.g. two locale names give "in (?,?)".
            for (String DataRuleId : operationRuleName.values()) {
                sql.append('?');
                params.add(DataRuleId);
                if (i != (operationRuleName.size() - 1)) {
                    sql.append(',');
                }
                i = i + 1;
            }
            sql.append(" ) ");

            // When updating, the rule's own row is excluded so keeping its current name does not
            // count as a duplicate.
            if (!ifNewOpRule) { // 更新的时候 排除当前记录.
                sql.append(" and fid != ?");
                params.add(operationRuleId);
            }

            List<String> existsNames = DB.query(DBRoute.permission, sql.toString(), params.toArray(), new ResultSetHandler<ArrayList<String>>() {
                @Override
                public ArrayList<String> handle(ResultSet rs) throws Exception {
                    ArrayList<String> resultList = new ArrayList<String>();
                    while (rs.next()) {
                        String fname = rs.getString("fname");
                        resultList.add(fname);
                    }
                    return resultList;
                }
            });

            if (!CollectionUtils.isEmpty(existsNames)) {
                // The duplicate names are listed by stripping the brackets from the list's text
                // form, e.g. [A, B] becomes "A, B".
                errorMsg = ResManager.loadKDString("名称“%s”已存在。", "OperationRuleEditPlugin_13", SYSTEM_TYPE, new Object[] {existsNames.toString().replaceAll("\\[", "").replaceAll("\\]", "")});
            }
        }

        if (StringUtils.isNotEmpty(errorMsg)) {
            this.getView().showErrorNotification(errorMsg);
            return false;
        }
        return true;

    }

}
