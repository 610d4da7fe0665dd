/*
 * Backs the data-rule edit form. The chosen entity's metadata supplies the filter grid's columns.
 * On save, the grid's condition is serialized as JSON into the rule field. After a successful
 * save, enable or disable, the plugin clears data-rule caches, tells affected users their rights
 * changed and writes a permission log. afterCreateNewData preselects the entity from show
 * parameters, and afterBindData and propertyChanged rebuild the grid. beforeDoOperation stores the
 * log's "before" image in instance fields, which afterDoOperation reads when it builds the "after"
 * image, so the two must run in that order within one operation.
 */
package kd.bos.permission.formplugin.plugin;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.enums.EnumPermBusiType;
import kd.bos.permission.log.helper.ConstantsHelper;
import kd.bos.permission.log.helper.DrLogHelper;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.StringUtils;

public class DataRuleEditPlugin extends AbstractBasePlugIn {

    private static final Log logger = LogFactory.getLog(DataRuleEditPlugin.class);

    private static final String FILTERGRID_KEY = "filtergridap";
    private static final String PROP_ENTITY = "entity";
    private static final String PROP_RULE = "rule";

    /**
     * These three fields carry log context from beforeDoOperation to afterDoOperation. They are
     * only set while permission logging is enabled, and they keep their values between operations
     * on the same form.
     */
    private EnumPermBusiType enumBusiType = null;
    private String busiFrom = "";
    private String preData = "";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // The entity is always locked after load, so an existing rule cannot switch entities;
        // afterCreateNewData may unlock it for new records.
        this.getView().setEnable(false, PROP_ENTITY);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // In VIEW status the grid's add button is hidden; in EDIT and ADDNEW it is shown. Any
        // other status leaves it untouched.
        if (status.equals(OperationStatus.VIEW)) {
            PermFormCommonUtil.setFilterGridAddBtnVisible(this.getView(), FILTERGRID_KEY, false);
        } else if (status.equals(OperationStatus.EDIT)) {
            PermFormCommonUtil.setFilterGridAddBtnVisible(this.getView(), FILTERGRID_KEY, true);
        } else if (status.equals(OperationStatus.ADDNEW)) {
            PermFormCommonUtil.setFilterGridAddBtnVisible(this.getView(), FILTERGRID_KEY, true);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        refreshFilterGrid();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //处理上次聚焦实体
        String prevFocusEntNum = (String) this.getView().getFormShowParameter().getCustomParam("formShowCustomParam_entityNum");
        String prevFocusEntAppId = (String) this.getView().getFormShowParameter().getCustomParam("formShowCustomParam_appId");
        // A previously focused entity passed by the caller takes priority, and its app id is
        // copied into bizapp along with it.
        if(StringUtils.isNotEmpty(prevFocusEntNum)){
            this.getModel().setValue(PROP_ENTITY,prevFocusEntNum);
            this.getModel().setValue("bizapp",prevFocusEntAppId);
            this.getView().setEnable(false, PROP_ENTITY);
        }else{
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // String.valueOf turns an absent parameter into the text "null", which is why the
            // checks below compare against that literal.
            String entityNum = String.valueOf(customParams.get("DataRule_entityNum"));
            String treeSelected = String.valueOf(customParams.get("DataRule_treeSelected"));
            if (entityNum != null && !entityNum.equals("null")) {
                this.getModel().setValue(PROP_ENTITY, entityNum);
                this.getView().setEnable(false, PROP_ENTITY);
            } else if (treeSelected != null && !treeSelected.equals("null")) {
                this.getModel().setValue(PROP_ENTITY, treeSelected);
                this.getView().setEnable(false, PROP_ENTITY);
            } else {
                // With no entity supplied, the user must pick one, so the field stays editable and
                // the add button stays hidden until propertyChanged sees a non-null entity.
                this.getView().setEnable(true, PROP_ENTITY);
                PermFormCommonUtil.setFilterGridAddBtnVisible(this.getView(), FILTERGRID_KEY, false);
            }
        }
    }

    /**
     * Resets the grid by setting an empty condition and then null before pushing the control to
     * the client. The current entity's columns are left in place.
     */
    protected void clearDataPermFilterGrid() {
        FilterGrid filterGrid = this.getView().getControl(this.FILTERGRID_KEY);
        FilterCondition filterCondition = new FilterCondition();
        filterGrid.SetValue(filterCondition);
        filterCondition = null;
        filterGrid.SetValue(filterCondition);
        this.getView().updateView(FILTERGRID_KEY);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change row's new value is read; it decides whether the add button is
        // shown.
        Object newValue = e.getChangeSet()[0].getNewValue();
        String propName = e.getProperty().getName();
        if (PROP_ENTITY.equals(propName)) {
            // Old conditions are cleared first so they cannot carry over to the new entity's
            // columns. If the new entity is null, refreshFilterGrid returns at once and the add
            // button is hidden.
            clearDataPermFilterGrid();
            refreshFilterGrid();
            if (newValue != null) {
                PermFormCommonUtil.setFilterGridAddBtnVisible(this.getView(), FILTERGRID_KEY, true);
            } else {
                PermFormCommonUtil.setFilterGridAddBtnVisible(this.getView(), FILTERGRID_KEY, false);
            }
        }
    }

    /**
     * 刷新当前实体字段重新设置筛选字段
     */
    private void refreshFilterGrid() {
        // Without an entity there are no columns to load, so the grid is left as it is.
        DynamicObject entityObj = (DynamicObject) getModel().getValue(PROP_ENTITY);
        if (entityObj == null) {
            return;
        }
        // The entity field holds a base-data object whose primary key is the entity number that
        // the metadata cache is keyed by.
        String entityNum = (String) ((DynamicObject) getModel().getValue(PROP_ENTITY)).getPkValue();
        String ruleStr = (String) getModel().getValue(PROP_RULE);

        FilterGrid filterGrid = this.getView().getControl(FILTERGRID_KEY);
        filterGrid.setEntityNumber(entityNum);
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNum);
        List<Map<String, Object>> filterColumns = entityTypeUtil.getFilterColumns(entityType);
        PermCommonUtil.removeExtraColumn(filterColumns, entityType);
        filterGrid.setFilterColumns(filterColumns);
        // A stored rule is JSON of a FilterCondition, so deserializing it restores the saved rows
        // on top of the columns set above.
        if (StringUtils.isNotEmpty(ruleStr)) {
            FilterCondition fc = SerializationUtils.fromJsonString(ruleStr, FilterCondition.class);
            filterGrid.SetValue(fc);
        }
        this.getView().updateView(FILTERGRID_KEY);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // Operations whose source is not an AbstractOperate get no validation or log capture here.
        if (!(e.getSource() instanceof AbstractOperate)) {
            return;
        }
        AbstractOperate op = (AbstractOperate) e.getSource();
        String operateKey = op.getOperateKey();
        DynamicObject entityObj = (DynamicObject) getModel().getValue(PROP_ENTITY);
        String entityNum = entityObj == null ? null : (String) entityObj.getPkValue();
        if ("save".equals(operateKey)) {
            FilterGrid filterGrid = this.getView().getControl(FILTERGRID_KEY);
            FilterCondition fc = filterGrid.getFilterGridState().getFilterCondition();
            boolean canSave = false;
            // A condition with no filter rows counts as empty. The save is then cancelled with a
            // message, and rule keeps its previous value.
            if (fc != null && !CollectionUtils.isEmpty(fc.getFilterRow())) {
                String ruleStr = SerializationUtils.toJsonString(fc);
                if (StringUtils.isNotEmpty(ruleStr)) {
                    getModel().setValue(PROP_RULE, ruleStr);
                    canSave = true;
                }
            }
            if (!canSave) {
                e.setCancel(true);
                String errorInfo = ResManager.loadKDString("请配置规则。","DataRuleEditPlugin_0", "bos-permission-formplugin");
                e.setCancelMessage(errorInfo);
                this.getView().showErrorNotification(errorInfo);
                return;
            }
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNum);
            PermCommonUtil.getQFilterFromFilterCondition(entityType, fc);
            if (PermCommonUtil.isEnablePermLog()) {
                // A null or zero primary key means the record has not been saved yet. For example,
                // a new rule with id 0 gives DR_ADD_SAVE, and an existing id gives DR_MODIFY_SAVE.
                // The "before" image is taken with flag false, while ready2PermLog later uses
                // true.
                Long dataRuleId = (Long) getModel().getDataEntity().getPkValue();
                String langStr = RequestContext.get().getLang().name();
                enumBusiType = (null != dataRuleId && 0 != dataRuleId) ? EnumPermBusiType.DR_MODIFY_SAVE : EnumPermBusiType.DR_ADD_SAVE;
                busiFrom = (null != dataRuleId && 0 != dataRuleId) ? ConstantsHelper.getDrModifySaveBusifrom() : ConstantsHelper.getDrAddSaveBusifrom();
                preData = DrLogHelper.drEventImage(dataRuleId, langStr, false, entityNum);
            }
        } else if ("disable".equals(operateKey) || "enable".equals(operateKey)) {
            if (PermCommonUtil.isEnablePermLog()) {
                Long dataRuleId = (Long) getModel().getDataEntity().getPkValue();
                String langStr = RequestContext.get().getLang().name();
                // Enable and disable share one path and differ only in log type and busi_from.
                enumBusiType = "disable".equals(operateKey)
                        ? EnumPermBusiType.DR_DISABLE : EnumPermBusiType.DR_ENABLE;
                busiFrom = "disable".equals(operateKey)
                        ? ConstantsHelper.getDrDisableBusifrom() : ConstantsHelper.getDrEnableBusifrom();
                preData = DrLogHelper.drEventImage(dataRuleId, langStr, false, entityNum);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (!(e.getSource() instanceof AbstractOperate)) {
            return;
        }
        AbstractOperate op = (AbstractOperate) e.getSource();
        String operateKey = op.getOperateKey();
        // Nothing runs on failure. On success, the first successful primary key is taken as the
        // rule id; the cast to long unboxes it.
        if (e.getOperationResult().isSuccess()) {
            long dataRuleId = (long) e.getOperationResult().getSuccessPkIds().get(0);
            if ("save".equals(operateKey)) {
                this.getView().setEnable(false, PROP_ENTITY);
                // Every data-rule cache entry is dropped, not just this rule's, so the next
                // permission check reloads rules.
                DataRuleCache.removeAllCache();
                if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
                    try {
                        // Save counts only roles reached through an enabled rule. Enable and
                        // disable pass false, so the role lookup does not depend on the flag the
                        // operation has just changed.
                        List<Long> influencedUser = getInfluencedUser(dataRuleId,true);
                        FormConfigFactory.cancelShowFormDataRights(influencedUser);
                    } catch (Exception exception) {
                        logger.error("[clearDynamicCache]清除领域缓存异常",exception);
                    }
                }
                DynamicObject entityObj = (DynamicObject) getModel().getValue(PROP_ENTITY);
                // With no entity, the method returns before restoring the grid and before writing
                // the log.
                if (entityObj == null) {
                    return;
                }
                String ruleStr = (String) getModel().getValue(PROP_RULE);
                FilterGrid filterGrid = this.getView().getControl(FILTERGRID_KEY);
                // The saved rule JSON is applied to the grid again so the control matches what was
                // stored.
                if (StringUtils.isNotEmpty(ruleStr)) {
                    FilterCondition fc = SerializationUtils.fromJsonString(ruleStr, FilterCondition.class);
                    filterGrid.SetValue(fc);
                }
                String opbtn = kd.bos.permission.cache.helper.ConstantsHelper.getSave();
                ready2PermLog(operateKey, dataRuleId, opbtn);
                this.getView().updateView(FILTERGRID_KEY);
            } else if ("disable".equals(operateKey) || "enable".equals(operateKey)) {
                DataRuleCache.removeAllCache();
                if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
                    try {
                        List<Long> influencedUser = getInfluencedUser(dataRuleId,false);
                        FormConfigFactory.cancelShowFormDataRights(influencedUser);
                    } catch (Exception exception) {
                        logger.error("[clearDynamicCache]清除领域缓存异常",exception);
                    }
                }
                String opbtn = "disable".equals(operateKey)
                        ? kd.bos.permission.cache.helper.ConstantsHelper.getDisable()
                        : kd.bos.permission.cache.helper.ConstantsHelper.getEnable();
                ready2PermLog(operateKey, dataRuleId, opbtn);
            }
        }
    }


    /**
     * Builds the "after" image with flag true and logs it together with the preData stored by
     * beforeDoOperation. It reads the entity's key without a null check, so callers must have an
     * entity set. The rule's display name comes from the localized name field.
     */
    private void ready2PermLog(String operateKey, long dataRuleId, String opbtn) {
        if (PermCommonUtil.isEnablePermLog()) {
            String drName = ((ILocaleString) getModel().getValue("name")).getLocaleValue();
            String langStr = RequestContext.get().getLang().name();
            String entityNum = (String) ((DynamicObject) getModel().getValue(PROP_ENTITY)).getPkValue();
            String afterData = DrLogHelper.drEventImage(dataRuleId, langStr, true, entityNum);
            drEvent2PermLog(operateKey, opbtn, String.valueOf(dataRuleId), drName, preData, afterData,
                    busiFrom, enumBusiType);
        }
    }

    /**
     * Writes one PERM-type business log entry holding a single record map. cloud_id comes from the
     * form's show-parameter app, and app_id comes from the form number. Any exception is logged
     * with the rule id and name and is not rethrown, so logging never fails the operation.
     */
    private void drEvent2PermLog(String op, String opbtn, String opItemId, String opItemName,
                                 String preData, String afterData, String busiFrom, EnumPermBusiType enumBusiType) {
        try {
            String appId = this.getView().getFormShowParameter().getAppId();
            String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
            String formNum = this.getModel().getDataEntityType().getName();

            Map<String, Object> map = new HashMap<>();
            map.put("number", PermLogUtil.getPermLogFnumber());
            map.put("busi_from", busiFrom);
            map.put("busi_type", enumBusiType.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", BizAppServiceHelp.getAppIdByFormNum(formNum));
            map.put("form_identity", formNum);
            map.put("op", op);
            map.put("opbtn", opbtn);
            map.put("interface_method", "kd.bos.permission.formplugin.plugin.DataRuleEditPlugin.drEvent2PermLog");
            map.put("op_item_id", opItemId);
            map.put("op_item_name", opItemName);
            map.put("pre_data", preData);
            map.put("after_data", afterData);

            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);

            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            logger.error("DataRuleEditPlugin.drEvent2PermLog error, opItemId:{}, opItemName:{}", opItemId, opItemName, e);
        }
    }


    /**
     * 通过数据规则获取影响的用户
     * @param dataRuleId 数据规则id
     * @param userEnableProperty 是否只统计启用的规则
     * @return 影响用户列表
     */
    private List<Long> getInfluencedUser(Long dataRuleId, boolean userEnableProperty) {
        // Finds the roles that can use this rule in two ways: through bill-level rule entries
        // (t_perm_datarule_entry) and through property-level entries (t_perm_datarule_prop), both
        // joined from role data rules. UNION removes duplicate role ids across the two, and both
        // placeholders are bound to the same rule id.
        StringBuilder sql = new StringBuilder();
        // 单据级所有可以使用此规则的角色
        sql.append("(select distinct a.froleid from t_perm_roledatarules a ")
                .append("inner join t_perm_datarules_entry b on a.fdatarulesid = b.fid ")
                .append("inner join t_perm_datarule_entry c on b.fdataruleid = c.fid ")
                .append("inner join t_perm_datarule d on c.fdataruleid = d.fid ")
                .append("where d.fid = ? ");

        // The enable filter is added inside each parenthesized subquery, before its closing
        // bracket, so it applies to that branch only.
        if (userEnableProperty) {
            sql.append("and d.fenable = '1') union ");
        } else {
            sql.append(") union ");
        }

        // 属性级所有可以使用此规则的角色
        sql.append("(select distinct a.froleid from t_perm_roledatarules a ")
                .append("inner join t_perm_datarules_entry b on a.fdatarulesid = b.fid ")
                .append("inner join t_perm_datarule_prop c on b.fdataruleid = c.fid ")
                .append("inner join t_perm_datarule d on c.fdataruleid = d.fid ")
                .append("where d.fid = ? ");

        if (userEnableProperty) {
            sql.append("and d.fenable = '1')");
        } else {
            sql.append(") ");
        }

        // Role ids are read as strings from the first column of the permission database.
        List<String> roleIds = DB.query(DBRoute.permission, sql.toString(), new Object[]{dataRuleId, dataRuleId}, new ResultSetHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws Exception {
                List<String> result = new ArrayList<>(10);
                while (rs.next()) {
                    String roleId = rs.getString(1);
                    result.add(roleId);
                }
                return result;
            }
        });
        List<Long> userIds;
        // With no roles, an empty list is returned without asking PermCommonUtil to map roles to
        // users.
        if (CollectionUtils.isEmpty(roleIds)) {
            userIds = new ArrayList<>(10);
        } else {
            userIds = PermCommonUtil.getInfluencedUserByRole(roleIds);
        }
        return userIds;
    }

}
