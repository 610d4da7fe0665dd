/*
 * Checks the parameters of the organisation API calls (add, update, delete, enable, disable,
 * freeze, unfreeze, add or remove duty views, save a view schema) and turns operation results into
 * OrgApiResult objects. Most checks write a failure message onto the OrgParam through
 * OrgMsgManager.generateFailMsg and return false, so callers look at the boolean or at
 * orgParam.isSuccess(). The public entry points run their checks in a fixed order, and they share
 * data through a caller-supplied contextMap under the keys "org", "parent", "orgstructure" and
 * "addnew". parseParamToEntity must run first, because later checks read the propertyMap and
 * multiViewMap it fills. isDutyValid must run before isParentValid, which reads the resolved
 * OrgDuty when building a message.
 */
package kd.bos.org.service.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.TextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.CompanyParam;
import kd.bos.org.model.OrgApiResult;
import kd.bos.org.model.OrgDuty;
import kd.bos.org.model.OrgDutyView;
import kd.bos.org.model.OrgParam;
import kd.bos.org.model.ViewSchemaParam;
import kd.bos.org.utils.OrgUtils;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Holds no state apart from the logger. Every method is static and works only on its arguments and
 * on data it loads through the service helpers.
 */
public class OrgParamValidator {
    private static final Log log = LogFactory.getLog(OrgParamValidator.class);

    /**
     * Returns true when Utils.isListEmpty reports the list as empty. It only logs at debug level
     * and records no fail message, because there is no OrgParam to record it on.
     */
    public static boolean isOrgParamEmpty(List<OrgParam> paramList) {
        if (Utils.isListEmpty(paramList)) {
            log.debug("参数不能为空。");
            return true;
        }
        return false;
    }

    /**
     * A null param can't carry a fail message, so the only trace of this failure is the debug log.
     */
    public static boolean isOrgParamEmpty(OrgParam orgParam) {
        if (orgParam == null) {
            log.debug("参数不能为空。");
            return true;
        }
        return false;
    }

    /**
     * Copies the scalar fields of the param into its propertyMap under entity property names, so
     * that genOtherInsertOrgPro can later copy them onto the org entity. Blank strings and a
     * non-positive pattern id are left out, so those properties are not overwritten on the entity.
     * The method also builds a one-entry multiViewMap from the single duty and parentId when the
     * caller gave no map. It currently always returns true.
     */
    public static boolean parseParamToEntity(OrgParam orgParam) {
        Map<String, Object> orgPropertyMap = orgParam.getPropertyMap();
        if (orgPropertyMap == null) {
            // The new map is stored back on the param, so later steps read the same instance.
            orgPropertyMap = new HashMap<>(32);
            orgParam.setPropertyMap(orgPropertyMap);
        }

        // id and customOrgId are put even when they are 0. genOtherInsertOrgPro skips both names,
        // so they never reach the entity through this map.
        orgPropertyMap.put("id", orgParam.getId());
        //bos_org自定义主键
        orgPropertyMap.put("customOrgId", orgParam.getCustomOrgId());

        String number = orgParam.getNumber();
        if(StringUtils.isNotBlank(number)){
            orgPropertyMap.put("number", number);
        }

        String name = orgParam.getName();
        if(StringUtils.isNotBlank(name)){
            orgPropertyMap.put("name", name);
        }

        // A pattern id of 0 or less counts as not given. isPatternValid then resolves the pattern
        // by number, or applies the default on add.
        long orgPatternId = orgParam.getOrgPatternId();
        if(orgPatternId > 0){
            orgPropertyMap.put("orgpattern", orgPatternId);
        }

        String description = orgParam.getDescription();
        if(StringUtils.isNotBlank(description)){
            orgPropertyMap.put("fcomment", description);
        }

        //合法主体信息。
        CompanyParam company = orgParam.getCompany();
        // Each company field is put as returned, including nulls. A present CompanyParam therefore
        // sets every one of these properties that the entity type defines, and it clears the ones
        // whose getter returns null.
        if(company != null){
            orgPropertyMap.put("faddress", company.getAddress());
            orgPropertyMap.put("bankaccount", company.getBankAccount());
            orgPropertyMap.put("fbizscope", company.getBizScope());
            orgPropertyMap.put("businessterm", company.getBusinessTerm());
            orgPropertyMap.put("depositbank", company.getDepositBank());
            orgPropertyMap.put("establishmentdate", company.getEstablishmentDate());
            orgPropertyMap.put("ffirmname", company.getName());
            orgPropertyMap.put("phone", company.getPhone());
            orgPropertyMap.put("registeredcapital", company.getRegisteredCapital());
            orgPropertyMap.put("frepresentative", company.getRepresentative());
            orgPropertyMap.put("ftaxregnum", company.getTaxRegNum());
            orgPropertyMap.put("ffirmtype", company.getType());
            orgPropertyMap.put("uniformsocialcreditcode", company.getUniformSocialCreditCode());

        }

        // Only a null map is replaced; an existing map, even an empty one, is kept. Example: duty
        // "15" with parentId 100 gives {"15": view with parentId 100}. A blank duty leaves the new
        // map empty, which isDutyValid rejects on add but accepts on update.
        TreeMap<String, OrgDutyView> multiViewMap = orgParam.getMultiViewMap();
        if (multiViewMap == null) {
            multiViewMap = new TreeMap<>();
            String duty = orgParam.getDuty();
            if (StringUtils.isNotBlank(duty)) {
                OrgDutyView orgDutyView = new OrgDutyView();
                orgDutyView.setParentId(orgParam.getParentId());
                multiViewMap.put(duty, orgDutyView);
            }
            orgParam.setMultiViewMap(multiViewMap);
        }
        return true;
    }

    /**
     * Runs the add checks in order: name, custom id, parse, duties, pattern, parents, full name
     * and number. It then builds the entity and stores it under contextMap "org". Each step relies
     * on what the earlier ones filled in, for example the OrgDuty objects and the resolved pattern
     * id.
     */
    public static boolean isAddParamValid(OrgParam orgParam, Map<String, Object> contextMap) {
        if (StringUtils.isBlank(orgParam.getName())) {
            OrgMsgManager.generateFailMsg(orgParam, BaseMessage.getMessage("M00004"));
            return false;
        }

        // The custom id is checked before parsing, so a taken id fails before any map is built.
        if (!isCustomOrgIdValid(orgParam)) {
            return false;
        }

        // 参数转为实体属性列表。
        if (!parseParamToEntity(orgParam)) {
            return false;
        }

        if (!isDutyValid(orgParam, true)) {
            return false;
        }

        if (!isPatternValid(orgParam, true)) {
            return false;
        }

        // isParentValid returns null both when it fails and when no view has a parent. Success is
        // therefore read from the param, and a null map means every requested view is a root.
        TreeMap<String, DynamicObject> parentObjMap = isParentValid(orgParam, contextMap, true);
        if (!orgParam.isSuccess()) {
            return false;
        }

        if (!isFullnameValid(orgParam, parentObjMap, true)) {
            return false;
        }

        // Number generation for a blank number happens inside this check, so the number is set
        // before genInsertOrgObject copies it onto the entity.
        if (!isNumberValid(orgParam, parentObjMap, true)) {
            return false;
        }

        // genInsertOrgObject may return an existing org found by full name instead of a new one.
        // It also puts "addnew" into contextMap so the caller can tell which case applies.
        DynamicObject orgObj = genInsertOrgObject(orgParam, contextMap, parentObjMap);
        contextMap.put("org", orgObj);
        return true;
    }

    /**
     * Resolves each requested duty key against bos_org_viewschema by number and attaches an
     * OrgDuty built from the schema and its tree type. On add, an empty view map fails. On update,
     * an empty map means no views are being changed, so the check passes.
     */
    private static boolean isDutyValid(OrgParam orgParam, boolean isAddnew) {
        TreeMap<String, OrgDutyView> multiViewMap = orgParam.getMultiViewMap();
        if (multiViewMap == null || multiViewMap.isEmpty()) {
            if (isAddnew) {
                OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00002"));
                return false;
            } else {
                return true;
            }
        }

        // Matched numbers are removed from this list as schemas load, so anything left is a duty
        // with no schema.
        List<String> dutyList = new ArrayList<>(multiViewMap.size());
        for (Entry<String, OrgDutyView> viewEntry : multiViewMap.entrySet()) {
            dutyList.add(viewEntry.getKey());
        }

        String selectFields = "id,number,name,treetypeid";
        QFilter numberFilter = new QFilter("number", "in", dutyList);
        QFilter[] filters = new QFilter[] {numberFilter};
        Map<Object, DynamicObject> viewSchemaMap =
                BusinessDataServiceHelper.loadFromCache("bos_org_viewschema", selectFields, filters);
        // Fails when none of the requested numbers exists at all. Partial matches are caught after
        // the loop.
        if (viewSchemaMap == null || viewSchemaMap.isEmpty()) {
            OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00015"));
            return false;
        } else {
            for (DynamicObject viewSchemaObj : viewSchemaMap.values()) {
                String duty = viewSchemaObj.getString("number");
                DynamicObject bizObj = viewSchemaObj.getDynamicObject("treetypeid");
                // A schema record fails here only when it has neither a treetypeid nor a number.
                if (bizObj == null && StringUtils.isBlank(duty)) {
                    OrgMsgManager.generateFailMsg(orgParam, duty + "：" + OrgMessage.getMessage("M00016"));
                    return false;
                }

                // Marks this duty as found, so it is not reported by the leftover check below.
                dutyList.remove(duty);
                OrgDuty orgDuty = new OrgDuty();
                orgDuty.setId(viewSchemaObj.getLong("id"));
                orgDuty.setNumber(duty);
                orgDuty.setName(viewSchemaObj.getString("name"));
                // Tree type details are filled only when the schema links a tree type. Otherwise
                // the OrgDuty carries just the id, number and name.
                if (bizObj != null) {
                    orgDuty.setTreeType(bizObj.getString("fnumber"));
                    orgDuty.setCategory(bizObj.getString("category"));
                    orgDuty.setVisiable(bizObj.getBoolean("visiable"));
                    orgDuty.setPropertyName(bizObj.getString("propertyname"));
                    orgDuty.setFieldName(bizObj.getString("ffieldname"));
                }

                // The number came from the "in" filter over the map keys, so the lookup finds the
                // caller's OrgDutyView, and the OrgDuty set on it is what
                // isParentValidWithoutOtherRootOrg later reads.
                OrgDutyView dutyView = multiViewMap.get(duty);
                dutyView.setDuty(orgDuty);
            }

            // Reports only the first unknown duty. Example: requesting {"15","99"} when only "15"
            // exists gives a message beginning "99：".
            if (!dutyList.isEmpty()) {
                OrgMsgManager.generateFailMsg(orgParam, dutyList.get(0) + "：" + OrgMessage.getMessage("M00016"));
                return false;
            }
        }
        return true;
    }

    // 根据参数生成待新建组织对象。
    // 如果组织已经存在，则返回已经存在组织对象。
    private static DynamicObject genInsertOrgObject(OrgParam orgParam, Map<String, Object> contextMap,
            TreeMap<String, DynamicObject> parentObjMap) {
        // The entity type depends on the requested views: duty "01" creates a bos_adminorg object,
        // and any other set creates a bos_org object. The existing-org load below uses the same
        // type.
        DynamicObject orgObj = null;
        TreeMap<String, OrgDutyView> multiViewMap = orgParam.getMultiViewMap();
        if (multiViewMap.containsKey("01")) {
            orgObj = BusinessDataServiceHelper.newDynamicObject("bos_adminorg");
        } else {
            orgObj = BusinessDataServiceHelper.newDynamicObject("bos_org");
        }

        boolean isAddnewOrgUnit = true;
        // Reuse is tried only when neither "15" nor "01" is requested. It computes the full name
        // the new org would get under its parent and, if an org unit already has that full name,
        // loads that org instead of creating one.
        if (!multiViewMap.containsKey("15") && !multiViewMap.containsKey("01")) {
            String fullname = "";
            DynamicObject parentObj = null;
            // Prefers the parent in view "15", otherwise the first view in key order. That entry
            // may be null for a root view, in which case the bare name is used.
            if (parentObjMap != null) {
                parentObj = parentObjMap.get("15");
                if (parentObj == null) {
                    parentObj = parentObjMap.values().iterator().next();
                }
            }
            if (parentObj == null) {
                fullname = orgParam.getName();
            } else {
                // Example: a parent with full name "Group_East" and name "Sales" give
                // "Group_East_Sales", the same joining rule that isFullnameValid checks.
                fullname = parentObj.getString("fullname") + "_" + orgParam.getName();
            }

            DynamicObject orgUnitStrucObj = OrgManagerUtils.getOrgUnitByFullname(fullname);
            if (orgUnitStrucObj != null) {
                DynamicObject[] orgUnitArr =
                        BusinessDataServiceHelper.load(new Object[] {orgUnitStrucObj.get("org")}, orgObj.getDynamicObjectType());
                // An empty load result leaves the new object in place and keeps isAddnewOrgUnit
                // true.
                if (orgUnitArr != null && orgUnitArr.length != 0) {
                    orgObj = orgUnitArr[0];
                    isAddnewOrgUnit = false;
                }
            }
        }

        // When "addnew" is false, the returned object is the stored org. Its id, master id,
        // number, name and pattern are kept, while the propertyMap values and the common fields
        // are still applied.
        contextMap.put("addnew", isAddnewOrgUnit);
        if (isAddnewOrgUnit) {
            // A non-zero custom id becomes both id and masterid. isCustomOrgIdValid has already
            // checked that no bos_org row uses it. Otherwise a new id is generated for bos_org.
            long id = orgParam.getCustomOrgId();
            if (id == 0L) {
                id = ORM.create().genLongId("bos_org");
            }
            orgObj.set("id", id);
            orgObj.set("masterid", id);
            orgObj.set("number", orgParam.getNumber());
            orgObj.set("name", orgParam.getName());
            // Uses the pattern id resolved by isPatternValid, which includes one found by number
            // or the add default. The propertyMap holds a pattern id only when the caller passed
            // one directly.
            orgObj.set("orgpattern", orgParam.getOrgPatternId());
        }

        // Writes the generated or reused id back, so later steps and the caller see the id the org
        // will be saved under.
        orgParam.setId(orgObj.getLong("id"));
        genOtherInsertOrgPro(orgParam, orgObj);
        // Runs after the propertyMap copy, so the common fields set here are not overwritten by
        // caller values.
        OrgManagerUtils.genCommonField(orgObj, isAddnewOrgUnit);
        return orgObj;
    }

    // 生成其它可写DB的新增组织属性。
    private static void genOtherInsertOrgPro(OrgParam orgParam, DynamicObject orgObj) {
        // Copies the remaining propertyMap entries onto the org object. The keys id, masterid,
        // number, name and customOrgId are skipped because genInsertOrgObject handles them itself.
        Map<String, Object> orgPropertyMap = orgParam.getPropertyMap();
        if (CollectionUtils.isEmpty(orgPropertyMap)) {
            return;
        }

        Set<String> propertiesNameSet = new HashSet<>(orgPropertyMap.size());
        for (String propertyKey : orgPropertyMap.keySet()) {
            if ("id".equals(propertyKey) || "masterid".equals(propertyKey)
                    || "number".equals(propertyKey) || "name".equals(propertyKey)
                    || "customOrgId".equals(propertyKey)) {
                continue;
            }
            propertiesNameSet.add(propertyKey);
        }

        // Loops over the entity's own properties rather than the map keys, so a map key that names
        // no property of this entity type is ignored instead of being passed to set.
        if (!propertiesNameSet.isEmpty()) {
            DataEntityPropertyCollection orgProperties = orgObj.getDataEntityType().getProperties();
            for (IDataEntityProperty orgPro : orgProperties) {
                String propertyKey = orgPro.getName();
                if (propertiesNameSet.contains(propertyKey)) {
                    orgObj.set(propertyKey, orgPropertyMap.get(propertyKey));
                }
            }
        }
    }

    /**
     * Convenience form that parses the param first and has no batch map, so the root check sees
     * only this org.
     */
    public static boolean isUpdateParamValid(OrgParam orgParam, Map<String, Object> contextMap) {
        return isUpdateParamValid(orgParam, contextMap, true, new HashMap(0));
    }

    // 判断修改参数是否有效。
    public static boolean isUpdateParamValid(OrgParam orgParam, Map<String, Object> contextMap,
            boolean parseParam, Map<Long, OrgParam> allOrgParamMap) {
        // 参数转为实体属性列表。
        if (parseParam && !parseParamToEntity(orgParam)) {
            return false;
        }

        // Loads the org into contextMap "org", which the freeze check and the number and name
        // backfill below read. parseParam false lets a caller that has already parsed skip that
        // step. allOrgParamMap holds the other params of the same batch keyed by id.
        if (!isOrgIdValid(orgParam, contextMap)) {
            return false;
        }

        // On update, a missing pattern passes and no default is set, unlike the add path.
        if (!isPatternValid(orgParam, false)) {
            return false;
        }

        if (!isDutyValid(orgParam, false)) {
            return false;
        }

        DynamicObject orgObj = (DynamicObject)contextMap.get("org");
        // Only a request that includes view "01" is checked. Any frozen "01" structure row of this
        // org blocks the update, and the message uses the stored name.
        if (orgParam.getMultiViewMap().containsKey("01")) {
            // 修改行政组织，如果行政组织冻结了，则不允许修改。
            QFilter freezeFilter = new QFilter("isfreeze", "=", Boolean.TRUE);
            QFilter viewFilter = new QFilter("view.number", "=", "01");
            QFilter orgFilter = new QFilter("org", "=", orgParam.getId());
            QFilter[] qFilters = new QFilter[] {freezeFilter, viewFilter, orgFilter};
            if (QueryServiceHelper.exists("bos_org_structure", qFilters)) {
                OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00087", new Object[] {orgObj.getString("name")}));
                return false;
            }
        }

        // The batch map lets the root check accept this org as a new root when the current root is
        // being given a parent in the same batch.
        TreeMap<String, DynamicObject> parentObjMap =
                isParentValid(orgParam, contextMap, false, allOrgParamMap);
        if (!orgParam.isSuccess()) {
            return false;
        }

        if (!isFullnameValid(orgParam, parentObjMap, false)) {
            return false;
        }

        if (!isNumberValid(orgParam, parentObjMap, false)) {
            return false;
        }

        // 补齐待更新的属性，该属性值为原值。
        if (StringUtils.isBlank(orgParam.getNumber())) {
            // This runs after isNumberValid, which returns early on a blank number in update mode,
            // so the stored number copied here is not checked again.
            orgParam.setNumber(orgObj.getString("number"));
        }

        if (StringUtils.isBlank(orgParam.getName())) {
            orgParam.setName(orgObj.getString("name"));
        }

        return true;
    }

    /**
     * A null param returns false without a message because there is nothing to record it on.
     */
    public static boolean isDeleteParamValid(OrgParam orgParam) {
        if (orgParam == null) {
            return false;
        }

        if (orgParam.getId() != 0L) {
            OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00088"));
            return false;
        }

        // 参数转为实体属性列表。
        if (!parseParamToEntity(orgParam)) {
            return false;
        }

        // 判断组织ID是否有效。
        Map<String, Object> contextMap = new HashMap<>(1);
        if (!isOrgIdValid(orgParam, contextMap)) {
            return false;
        }

        // 行政组织不允许删除。
        DynamicObject orgObj = (DynamicObject)contextMap.get("org");
        // An org flagged fisadministrative can't be deleted here at all, whatever views it has.
        if (orgObj.getBoolean("fisadministrative")) {
            OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00089"));
            return false;
        }

        // 判断组织是否为叶子节点，如果不是叶子节点，则不能删除。
        if (!isLeafOrg(orgParam)) {
            // A leaf check that fails has already written its message onto the param.
            return false;
        }

        return true;
    }

    // 判断是否为叶子组织。
    private static boolean isLeafOrg(OrgParam orgParam) {
        // Any bos_org_structure row whose parent is this org, in any view, counts as a child. An
        // org that is a leaf in one view but has children in another is therefore not deletable.
        QFilter parentFilter = new QFilter("parent", "=", orgParam.getId());
        QFilter[] filters = new QFilter[] {parentFilter};
        if (QueryServiceHelper.exists("bos_org_structure", filters)) {
            OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00131"));
            return false;
        }
        return true;
    }

    /**
     * Sets the duty to "15" on the caller's param as a side effect. Then the org must exist, must
     * still be enabled, and OrgUtils.isDisableValid must return a blank message.
     */
    public static boolean isDisableParamValid(OrgParam orgParam) {
        orgParam.setDuty("15");

        // 判断主组织是否已经存在。如果存在，获取组织对象。
        Map<String, Object> contextMap = new HashMap<>(1);
        if (!OrgParamValidator.isOrgIdValid(orgParam, contextMap)) {
            return false;
        }

        DynamicObject orgObj = (DynamicObject)contextMap.get("org");
        if (!orgObj.getBoolean("enable")) {
            OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00090"));
            return false;
        }

        // A non-blank string from OrgUtils.isDisableValid is the reason for refusing, and it
        // becomes the fail message as is.
        String disableMsg = OrgUtils.isDisableValid(orgParam.getId());
        if (StringUtils.isNotBlank(disableMsg)) {
            OrgMsgManager.generateFailMsg(orgParam, disableMsg);
            return false;
        }
        return true;
    }

    /**
     * Mirrors the disable check: it forces duty "15" on the param and fails when the stored org is
     * already enabled.
     */
    public static boolean isEnableParamValid(OrgParam orgParam) {
        orgParam.setDuty("15");

        // 判断主组织是否已经存在。如果存在，获取组织对象。
        Map<String, Object> contextMap = new HashMap<>(1);
        if (!OrgParamValidator.isOrgIdValid(orgParam, contextMap)) {
            return false;
        }

        DynamicObject orgObj = (DynamicObject)contextMap.get("org");
        if (orgObj.getBoolean("enable")) {
            OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00091"));
            return false;
        }
        return true;
    }

    /**
     * The duty defaults to "01" only when blank, so a caller-chosen duty survives. The null
     * contextMap makes isOrgIdValid only confirm that the org exists.
     */
    public static boolean isFreezeParamValid(OrgParam orgParam) {
        if (StringUtils.isBlank(orgParam.getDuty())) {
            orgParam.setDuty("01");
        }

        if (!isOrgIdValid(orgParam, null)) {
            return false;
        }

        // The freeze rules live in OrgFreezeCheckerExecutor; this method only turns its message
        // into a failure.
        if (!isFreezeAble(orgParam)) {
            return false;
        }

        return true;
    }

    /**
     * Unlike freeze, this passes a contextMap, because isUnFreezeAble reads the stored number and
     * name from "org".
     */
    public static boolean isUnFreezeParamValid(OrgParam orgParam) {
        if (StringUtils.isBlank(orgParam.getDuty())) {
            orgParam.setDuty("01");
        }

        Map<String, Object> contextMap = new HashMap<>(1);
        if (!isOrgIdValid(orgParam, contextMap)) {
            return false;
        }

        // 上级已冻结或存在同名组织时，不允许解冻。
        if (!isUnFreezeAble(orgParam, contextMap)) {
            return false;
        }

        return true;
    }

    // 判断是否允许冻结操作。
    private static boolean isFreezeAble(OrgParam orgParam) {
        // The checker returns a message string, and a blank string means freezing is allowed.
        AbstractOrgCheckerExecutor checker = new OrgFreezeCheckerExecutor(orgParam.getId());
        String msg = checker.check();
        if (StringUtils.isNotBlank(msg)) {
            OrgMsgManager.generateFailMsg(orgParam, msg);
            return false;
        }
        return true;
    }

    // 判断是否允许解冻操作
    private static boolean isUnFreezeAble(OrgParam orgParam, Map<String, Object> contextMap) {
        // Works only on the org's view "01" structure row. It needs that row, the row must be
        // frozen, its parent's "01" row must not be frozen, and no unfrozen sibling under the same
        // parent may have the same org name.
        long orgId = orgParam.getId();
        String selectFields = "parent,isfreeze,longnumber,fullname";
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter viewFilter = new QFilter("view.number", "=", "01");
        QFilter[] filters = new QFilter[] {orgFilter, viewFilter};
        DynamicObject structrueObj = QueryServiceHelper.queryOne("bos_org_structure", selectFields, filters);
        // No "01" row means the org has no place in that view, so there is nothing to unfreeze.
        if (structrueObj == null) {
            OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00076", new Object[] {orgId}));
            return false;
        }

        DynamicObject orgObj = (DynamicObject)contextMap.get("org");
        String orgNumber = orgObj.getString("number");
        String orgName = orgObj.getString("name");

        // 反冻结，必须是冻结的组织才可以进行反冻结操作
        if (!structrueObj.getBoolean("isfreeze")) {
            OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00093", new Object[] {orgNumber}));
            return false;
        }

        // The parent id is read from the structure row, so the checks below use the position the
        // org held when it was frozen.
        long oldParentId = structrueObj.getLong("parent");
        // 如果上级组织是冻结的，则不允许反冻结此子组织了。
        orgFilter = new QFilter("org", "=", oldParentId);
        // The org filter is rebuilt for the parent while viewFilter is reused, so the
        // frozen-parent test stays within view "01".
        QFilter freezeFilter = new QFilter("isfreeze", "=", Boolean.TRUE);
        QFilter[] qFilters = new QFilter[] {orgFilter, freezeFilter, viewFilter};
        if (QueryServiceHelper.exists("bos_org_structure", qFilters)) {
            OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00094", new Object[] {orgNumber}));
            return false;
        }

        // 判断是否存在标准名称和上级相同的组织，如果存在，不允许反冻结。
        // 组织标准名称=“上级组织名称_组织名称” ;
        QFilter idFilter = new QFilter("org.id", "!=", orgParam.getId());
        // Builds one AND chain: another org, view "01", the same parent and the same org name.
        // fullNameDuplicateCheck adds isfreeze = false, so only active siblings count. Example: a
        // frozen "Sales" under parent 200 can't be unfrozen while an active "Sales" exists under
        // 200.
        idFilter = idFilter.and(viewFilter);

        QFilter parentFilter = new QFilter("parent", "=", oldParentId);
        idFilter = idFilter.and(parentFilter);

        QFilter nameFilter = new QFilter("org.name", "=", orgName);
        idFilter = idFilter.and(nameFilter);

        return fullNameDuplicateCheck(orgParam, orgNumber, orgName, idFilter);
    }

    /**
     * An id of 0 fails at once. Otherwise the org is loaded through the bos_adminorg entity type
     * whatever duty is requested, and a missing record fails with the id in the message.
     */
    public static boolean isOrgIdValid(OrgParam orgParam, Map<String, Object> contextMap) {
        long orgId = orgParam.getId();
        if (orgId == 0L) {
            OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00002"));
            return false;
        }

        MainEntityType orgType = EntityMetadataCache.getDataEntityType("bos_adminorg");
        DynamicObject[] orgObjArr = BusinessDataServiceHelper.load(new Object[] {orgId}, orgType);
        if (orgObjArr == null || orgObjArr.length == 0) {
            OrgMsgManager.generateFailMsg(orgParam, BaseMessage.getMessage("M00058", new Object[] {orgId}));
            return false;
        }

        // A null contextMap turns this into a pure existence check.
        if (contextMap != null) {
            DynamicObject orgObj = orgObjArr[0];
            contextMap.put("org", orgObj);
        }
        return true;
    }

    /**
     * A custom id of 0 means none was given. A non-zero one must not already exist in bos_org, so
     * the insert can use it as both id and masterid.
     */
    public static boolean isCustomOrgIdValid(OrgParam orgParam){
        long customOrgId = orgParam.getCustomOrgId();
        if(customOrgId != 0L){
            // 自定义组织ID。需要判断是否有效。
            if(QueryServiceHelper.exists("bos_org", customOrgId)){
                OrgMsgManager.generateFailMsg(orgParam, customOrgId + "：" + BaseMessage.getMessage("M00018"));
                return false;
            }
        }
        return true;
    }

    // 设置组织编码，并判断编码是否符合要求。
    private static boolean isNumberValid(OrgParam orgParam, TreeMap<String, DynamicObject> parentObjMap,
            boolean isAddNew) {
        // A blank number on add is generated by OrgManagerUtils.getOrgNumber, with a flag telling
        // whether the duty is "01", and is then accepted without further checks. A blank number on
        // update means it is not being changed. A given number must be unused, well formed and
        // short enough as a long number.
        String number = orgParam.getNumber();
        if(StringUtils.isBlank(number)){
            if (isAddNew) {
                // orgParam.getNumber() is blank here, so the helper always receives a blank number
                // plus the "01" flag.
                number = OrgManagerUtils.getOrgNumber(orgParam.getNumber(), "01".equals(orgParam.getDuty()));
                orgParam.setNumber(number);
            }
            return true;
        }

        // Passes the org id along with the number; on add the id is still 0 at this point.
        String msg = OrgViewUtils.isOrgNumberExists(orgParam.getId(), number);
        if (StringUtils.isNotBlank(msg)) {
            OrgMsgManager.generateFailMsg(orgParam, (number + "：" + msg));
            return false;
        }

        if (StringUtils.isNotBlank(number)) {
            String msg1 = OrgViewUtils.isOrgNumberValid(number);
            if (StringUtils.isNotBlank(msg1)) {
                OrgMsgManager.generateFailMsg(orgParam, msg1);
                return false;
            }
        }
        // The length check runs last, so it is reached only by numbers that are already unique and
        // well formed.
        return isLongNumberValid(orgParam, parentObjMap);
    }

    // 判断组织长编码长度，不允许超过数据库最大长度。
    public static boolean isLongNumberValid(OrgParam orgParam, Map<String, DynamicObject> parentObjMap){
        // For each view, the long number is the parent's long number plus "!" plus this number, or
        // the number alone for a root, and it must fit the longnumber column of bos_org_structure.
        // Example: parent "G!E" and number "S01" give "G!E!S01", 7 characters.
        String number = orgParam.getNumber();
        if(StringUtils.isBlank(number)){
            return true;
        }

        // With no parent map there is no prefix to add, so the length is not checked.
        if(CollectionUtils.isEmpty(parentObjMap)){
            return true;
        }

        // When the column is not a TextProp, the maximum is 0, so any non-empty long number fails.
        int longnumberMaxLen = getStructureProMaxLenth("longnumber");
        for(Entry<String, DynamicObject> dutyEntry : parentObjMap.entrySet()){
            DynamicObject parentObj = dutyEntry.getValue();
            String longNumber = "";
            if (parentObj == null) {
                longNumber = number;
            }else{
                longNumber = parentObj.getString("longnumber") + "!" + number;
            }

            if(longNumber.length() > longnumberMaxLen){
                OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00137", new Object[] {longnumberMaxLen}));
                return false;
            }
        }
        return true;
    }

    // 根据父组织和当前组织名称，生成标准名称并判断是否有效。
    public static boolean isFullnameValid(OrgParam orgParam, Map<String, DynamicObject> parentObjMap, boolean isAddNew) {
        // Validates the name, then builds the full name for each requested view (parent full name
        // + "_" + name, or the bare name for a root). Each full name must fit the fullname column
        // and must not already exist as an unfrozen row in that view.
        String name = orgParam.getName();
        if (StringUtils.isBlank(name) && isAddNew) {
            OrgMsgManager.generateFailMsg(orgParam, BaseMessage.getMessage("M00004"));
            return false;
        }

        // On update a blank name skips the name format check.
        if(StringUtils.isNotBlank(name)){
            String msg = OrgViewUtils.isOrgNameValid(name);
            if (StringUtils.isNotBlank(msg)) {
                OrgMsgManager.generateFailMsg(orgParam, msg);
                return false;
            }
        }

        // A null map means isParentValid failed or found no parents, so only the name checks
        // apply.
        if (parentObjMap == null) {
            return true;
        }

        QFilter filter = null;
        // Example: {"15": parent with full name "Group", "10": null} and name "Sales" give the
        // filter (view 15 AND fullname "Group_Sales") OR (view 10 AND fullname "Sales").
        int fullNameMaxLen = getStructureProMaxLenth("fullname");
        for (Entry<String, DynamicObject> dutyEntry : parentObjMap.entrySet()) {
            QFilter viewFilter;
            DynamicObject parentObj = dutyEntry.getValue();
            viewFilter = new QFilter("view.number", "=", dutyEntry.getKey());
            String fullname = "";
            if (parentObj == null) {
                fullname = name;
                QFilter fullnameFilter = new QFilter("fullname", "=", fullname);
                viewFilter = viewFilter.and(fullnameFilter);
            } else {
                fullname = parentObj.getString("fullname") + "_" + name;
                QFilter fullnameFilter = new QFilter("fullname", "=", fullname);
                viewFilter = viewFilter.and(fullnameFilter);
            }

            // A too-long full name in any view stops the check before the database is queried.
            if(fullname.length() > fullNameMaxLen){
                OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00138", new Object[] {fullNameMaxLen}));
                return false;
            }

            if (filter == null) {
                filter = viewFilter;
            } else {
                filter = filter.or(viewFilter);
            }
        }

        // filter stays null only when the map has no entries.
        if (filter == null) {
            return true;
        }

        // 修改需要排除自身。
        if (!isAddNew) {
            // On update the org's own rows would match its unchanged full name, so they are
            // excluded.
            QFilter orgFilter = new QFilter("org", "!=", orgParam.getId());
            filter = filter.and(orgFilter);
        }

        return fullNameDuplicateCheck(orgParam, name, filter);
    }

    // 根据条件过滤判断组织标准名称是否重复。如果重复，返回错误消息。
    public static boolean fullNameDuplicateCheck(OrgParam orgParam, String name, QFilter filter) {
        // Passes an empty number, so the message subject falls back to orgParam's number and then
        // to the name.
        return fullNameDuplicateCheck(orgParam, "", name, filter);
    }

    public static boolean fullNameDuplicateCheck(OrgParam orgParam, String number, String name, QFilter filter) {
        // Returns true without querying when handleFrozenOrg is set on the param.
        if (orgParam == null || orgParam.isHandleFrozenOrg()) {
            return true;
        }

        // Frozen rows never count as duplicates, so a frozen org doesn't block reuse of its full
        // name.
        QFilter freezeFilter = new QFilter("isfreeze", "=", Boolean.FALSE);
        QFilter[] filters = new QFilter[] {filter, freezeFilter};
        // Only one row is fetched (limit 1) because the first match is enough to fail.
        String selectFields = "view.treetypeid.fname,view.isdefault isdefault,view.name view";
        try (DataSet ds =
                QueryServiceHelper.queryDataSet("OrgParamValidator.fullNameDuplicateCheck", "bos_org_structure", selectFields, filters, null, 1)) {

            if (ds.hasNext()) {
                Row row = ds.next();
                String viewName;
                // A default view is named by its tree type's name; any other view is named by its
                // own name.
                if (row.getBoolean("isdefault")) {
                    viewName = row.getString("view.treetypeid.fname");
                } else {
                    viewName = row.getString("view");
                }

                // The subject in the message is orgParam's number when set, otherwise the number
                // argument, otherwise the name.
                String subject = name;
                if (StringUtils.isNotBlank(orgParam.getNumber())) {
                    subject = orgParam.getNumber();
                } else if (StringUtils.isNotBlank(number)) {
                    subject = number;
                }
                OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00139", new Object[] {subject, viewName}));
                return false;
            }
            return true;
        }
    }

    // 根据视图和父ID，判断组织信息是否有重复。
    public static boolean fullNameDuplicateCheck(OrgParam orgParam, DynamicObject orgObj, String viewNumber, long parentId) {
        // Compares the org's name in each language with the names of other unfrozen orgs under
        // parentId in viewNumber. The first sibling that matches in any language fails the check,
        // and the message names that view and language.
        if (orgParam == null || orgParam.isHandleFrozenOrg()) {
            return true;
        }

        // With no name value there is nothing to compare, so the check passes.
        OrmLocaleValue nameLocaleValue = (OrmLocaleValue)orgObj.get("name");
        if (nameLocaleValue == null) {
            return true;
        }

        // 过滤条件从组织结构表出发
        QFilter freezeFilter = new QFilter("isfreeze", "=", Boolean.FALSE);
        // Both conditions are ANDed onto the freeze filter, so the load returns only unfrozen rows
        // in this view under this parent.
        QFilter viewFilter = new QFilter("view.number", "=", viewNumber);
        freezeFilter = freezeFilter.and(viewFilter);

        QFilter parentFilter = new QFilter("parent", "=", parentId);
        freezeFilter = freezeFilter.and(parentFilter);

        QFilter[] filters = new QFilter[] {freezeFilter};
        String selectFields = "org,view";
        // Loads only org and view; the org's name and the view's flags are read through these
        // references.
        DynamicObject[] structObjArr = BusinessDataServiceHelper.load("bos_org_structure", selectFields, filters);
        if (structObjArr == null || structObjArr.length == 0) {
            return true;
        }

        // Used to skip the org's own row, which also sits under this parent when it is already
        // saved.
        long orgId = orgObj.getLong("id");
        // 获取当前语言的名称
        String currentLang = RequestContext.get().getLang().name();
        // Holds this org's name in the request's current language, which is compared first.
        String currentLocaleName = nameLocaleValue.get(currentLang);
        // Copies the other language values into a TreeMap so they are compared in key order. GLang
        // and the current language are removed, since the current one is compared separately.
        TreeMap<String, String> nameTreeMap = new TreeMap<>(nameLocaleValue);
        nameTreeMap.remove("GLang");
        nameTreeMap.remove(currentLang);

        for (DynamicObject structObj : structObjArr) {
            DynamicObject rowOrgObj = structObj.getDynamicObject("org");
            DynamicObject rowViewObj = structObj.getDynamicObject("view");
            if (rowOrgObj == null || rowViewObj == null) {
                continue;
            }

            // rowOrgId is a boxed Long compared with a primitive long, so the comparison unboxes
            // and compares the values.
            Long rowOrgId = rowOrgObj.getLong("id");
            if (rowOrgId == orgId) {
                continue;
            }

            OrmLocaleValue rowName = (OrmLocaleValue)rowOrgObj.get("name");
            if (rowName == null) {
                continue;
            }

            boolean isSameName = false;
            String language = "";
            // 比较各语言名称是否相同
            if (currentLocaleName != null && currentLocaleName.equals(rowName.get(currentLang))) {
                // Example: the current name "Sales" equals the sibling's current name "Sales", so
                // the check fails and reports the current language without looking at the others.
                isSameName = true;
                language = getLanguageName(currentLang);
            } else {
                // Reached only when the current-language names differ. Example: a sibling whose
                // name in another language equals this org's name in that language still counts as
                // a duplicate.
                for (Entry<String, String> nameEntry : nameTreeMap.entrySet()) {
                    // Blank values in this org's other languages never match, so an untranslated
                    // name can't cause a false duplicate.
                    if (StringUtils.isNotBlank(nameEntry.getValue()) && nameEntry.getValue().equals(rowName.get(nameEntry.getKey()))) {
                        isSameName = true;
                        language = getLanguageName(nameEntry.getKey());
                        break;
                    }
                }
            }

            // 同名，需要提示。
            if (isSameName) {
                // The tree type's name is used only for a default view that has a tree type; every
                // other case falls back to the view's own name.
                String viewName = null;
                if (rowViewObj.getBoolean("isdefault")) {
                    DynamicObject bizObj = rowViewObj.getDynamicObject("treetypeid");
                    if (bizObj != null) {
                        viewName = bizObj.getString("fname");
                    }
                }
                if (viewName == null) {
                    viewName = rowViewObj.getString("name");
                }

                OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00144", new Object[] {viewName, language}));
                return false;
            }
        }
        return true;
    }

    /**
     * Looks in inte_enabledlanguage first, then inte_language, and returns "" when neither has the
     * number, so callers always get a string.
     */
    public static String getLanguageName(String key) {
        QFilter[] filters = new QFilter[] {new QFilter("number", "=", key)};
        DynamicObject languageObj = BusinessDataServiceHelper.loadSingleFromCache("inte_enabledlanguage", "name", filters);
        String language;
        if (languageObj == null) {
            languageObj = BusinessDataServiceHelper.loadSingleFromCache("inte_language", "name", filters);
            language = languageObj == null ? "" : languageObj.getString("name");
        } else {
            language = languageObj.getString("name");
        }
        return language;
    }

    // 获取组织信息表指定属性的最大长度。
    private static int getStructureProMaxLenth(String proName){
        // Reads the column length from the cached entity metadata instead of a fixed value.
        MainEntityType structEntityType = EntityMetadataCache.getDataEntityType("bos_org_structure");
        DynamicProperty property = structEntityType.getProperty(proName);
        // A property that is missing or not a TextProp gives 0, so the length checks then reject
        // any non-empty value.
        if(property instanceof TextProp){
            TextProp textProp = (TextProp)property;
            return textProp.getMaxLenth();
        }
        return 0;
    }

    /**
     * A positive pattern id takes priority over the pattern number, and the number is trimmed.
     * When neither is given, add sets the default pattern and update keeps the current one. A
     * given pattern must exist and be enabled, and its stored id and number are written back on
     * the param.
     */
    private static boolean isPatternValid(OrgParam param, boolean isAddNew) {
        long patternId = param.getOrgPatternId();
        QFilter filter = null;
        if (patternId <= 0L) {
            String patternNumber = param.getOrgPatternNumber();
            if (StringUtils.isNotBlank(patternNumber)) {
                filter = new QFilter("number", "=", patternNumber.trim());
            }
        } else {
            filter = new QFilter("id", "=", patternId);
        }

        if (filter == null) {
            if (isAddNew) {
                // 未指定组织形态时，使用默认组织形态。
                param.setOrgPatternId(4L);
            }
            return true;
        }

        String selectProperties = "id,number";
        // A pattern that exists but is disabled is treated the same as one that doesn't exist.
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter[] qFilters = new QFilter[] {filter, enableFilter};
        DynamicObject patternObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_pattern", selectProperties, qFilters);
        if (patternObj == null) {
            OrgMsgManager.generateFailMsg(param, OrgMessage.getMessage("M00019"));
            return false;
        }

        // Writing the stored id back means a pattern chosen by number reaches genInsertOrgObject
        // as an id.
        long dbOrgPatternId = patternObj.getLong("id");
        param.setOrgPatternId(dbOrgPatternId);
        param.setOrgPatternNumber(patternObj.getString("number"));
        return true;
    }

    // 父组织必须在组织表中存在且没有冻结
    public static TreeMap<String, DynamicObject> isParentValid(OrgParam orgParam, Map<String, Object> contextMap,
            boolean isAddNew) {
        // Convenience form with no batch map, so the root check considers only this org.
        return isParentValid(orgParam, contextMap, isAddNew, new HashMap(0));
    }

    /**
     * Returns a map from every requested view to its parent structure row, with null for root
     * views, and stores it under contextMap "parent". It returns null both on failure (a message
     * is written) and when no view has a parent (no message). On update it first loads the org's
     * stored rows, and uses them to reject moving the org under its own descendant.
     */
    public static TreeMap<String, DynamicObject> isParentValid(OrgParam orgParam, Map<String, Object> contextMap,
            boolean isAddNew, Map<Long, OrgParam> allOrgParamMap) {
        TreeMap<String, DynamicObject> oldOrgViewMap = null;

        // getOldOrgStructureMap also puts the stored rows under contextMap "orgstructure" for the
        // caller.
        if (!isAddNew) {
            oldOrgViewMap = getOldOrgStructureMap(orgParam, contextMap);
        }

        TreeMap<String, OrgDutyView> multiViewMap = orgParam.getMultiViewMap();
        // Returns null without a message, which on update means no view is changing.
        if (multiViewMap == null || multiViewMap.isEmpty()) {
            return null;
        }

        long orgId = orgParam.getId();
        QFilter filter = null;
        List<String> viewList = new ArrayList<>(multiViewMap.size());
        TreeMap<String, DynamicObject> viewParentMap = new TreeMap<>();
        for (Entry<String, OrgDutyView> entry : multiViewMap.entrySet()) {
            String duty = entry.getKey();
            // Putting null first keeps root views in the result, and the full-name and long-number
            // checks read null as "no prefix".
            viewParentMap.put(duty, null);
            OrgDutyView orgDutyView = entry.getValue();

            long parentId = orgDutyView.getParentId();
            if (parentId == 0L) {
                // A root request goes through isParentValidWithoutOtherRootOrg, which may fail or,
                // on update, replace the 0 with the stored parent.
                if (!isParentValidWithoutOtherRootOrg(orgParam, isAddNew, duty, allOrgParamMap)) {
                    return null;
                }
                // Read again because the root check may have set the stored parent on this view.
                parentId = orgDutyView.getParentId();
            } else {
                // 父组织ID的值可能与ID相等，不可以等。
                if (100000L == orgId) {
                    if ("15".equals(duty)) {
                        OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00097"));
                        return null;
                    } else if ("01".equals(duty)) {
                        OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00098"));
                        return null;
                    }
                }

                // An org can't be its own parent in any view.
                if (orgId == parentId) {
                    OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00011"));
                    return null;
                }
            }

            // A parent still 0 here marks a root view. It adds nothing to the filter and keeps its
            // null entry.
            if (parentId == 0L) {
                continue;
            }

            // Each view with a parent adds (org = parent AND view = duty), ORed together, so one
            // load fetches every parent in its own view.
            QFilter orgViewFilter = new QFilter("org", "=", parentId);
            viewList.add(duty);
            QFilter viewFilter = new QFilter("view.number", "=", duty);
            orgViewFilter = orgViewFilter.and(viewFilter);

            if (filter == null) {
                filter = orgViewFilter;
            } else {
                filter = filter.or(orgViewFilter);
            }
        }

        if (filter == null) {
            return null;
        }

        String selectFields = OrgManagerUtils.getOrgStrucSelectFields();
        QFilter[] filters = new QFilter[] {filter};
        // Fails only when no parent row exists at all; partly missing parents are caught by the
        // leftover check.
        DynamicObject[] parentObjArr = BusinessDataServiceHelper.load("bos_org_structure", selectFields, filters);
        if(parentObjArr == null || parentObjArr.length == 0){
            OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00010"));
            return null;
        }

        // Structure rows that lack an org or view reference are skipped, so they are never removed
        // from viewList.
        for(DynamicObject parentObj : parentObjArr){

            DynamicObject orgObj = parentObj.getDynamicObject("org");
            if (orgObj == null) {
                continue;
            }

            DynamicObject viewObj = parentObj.getDynamicObject("view");
            if (viewObj == null) {
                continue;
            }

            String viewNumber = viewObj.getString("number");

            // 如果父组织是冻结状态，不允许保存。
            if (!checkParentFreezeStatus(orgParam, orgObj, parentObj)) {
                return null;
            }

            // 视图类型为14时，父组织必须是控制单元。
            if ("14".equals(viewObj.getString("treetype")) && !parentObj.getBoolean("isctrlunit")) {
                // In a view whose tree type is "14", the parent must have isctrlunit set.
                OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00101", new Object[] {orgObj.getString("number")}));
                return null;
            }

            if (oldOrgViewMap != null) {
                DynamicObject oldOrgObj = oldOrgViewMap.get(viewNumber);
                // 设置新的上级，判断上级组织的长编码中是否包含自身的长编码。
                if (oldOrgObj != null) {
                    String parentLongnumber = parentObj.getString("longnumber");
                    String oldLongnumber = oldOrgObj.getString("longnumber");
                    // Rejects a cycle. Example: the org's old long number "G!E" and a new parent
                    // long number "G!E!S" match the "G!E!" prefix. The trailing "!" keeps a
                    // sibling such as "G!E2" from matching.
                    if (StringUtils.isNotBlank(oldLongnumber) && parentLongnumber.startsWith(oldLongnumber + "!")) {
                        OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00012"));
                        return null;
                    }
                }
            }
            // Removing the view marks its parent as found; remove takes out the first matching
            // string.
            viewList.remove(viewNumber);
            viewParentMap.put(viewNumber, parentObj);
        }

        // A leftover view means the given parent has no structure row in that view, for example a
        // parent that exists only in another view.
        if (!viewList.isEmpty()) {
            OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00092", new Object[] {viewList.get(0)}));
            return null;
        }

        // Only the success path stores "parent", so callers must not read it after a failure.
        contextMap.put("parent", viewParentMap);
        return viewParentMap;
    }

    // 判断冻结状态是否有效。
    private static boolean checkParentFreezeStatus(OrgParam orgParam, DynamicObject orgObj, DynamicObject parentObj) {
        // handleFrozenOrg on the param lets frozen parents through.
        if (orgParam.isHandleFrozenOrg()) {
            return true;
        }

        if (parentObj.getBoolean("isfreeze")) {
            OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00094", new Object[] {orgObj.getString("number")}));
            return false;
        }
        return true;
    }

    // 如果父ID为空，且当前没有其它根节点，则返回正确并以当前组织作为根节点。
    // 如果父ID为空，且已存在其它根节点，则返回错误。
    private static boolean isParentValidWithoutOtherRootOrg(OrgParam orgParam, boolean isAddNew, String duty,
            Map<Long, OrgParam> allOrgParamMap) {
        // Queries the rows in this view that are either roots (parent 0) or this org's own row. It
        // records the root org and the org's stored parent, and backfills a blank number or name
        // from the stored row. A second root is refused on add; on update the org keeps its stored
        // parent.
        long orgId = orgParam.getId();
        OrgDutyView orgDutyView = orgParam.getMultiViewMap().get(duty);

        QFilter viewFilter = new QFilter("view.number", "=", duty);
        QFilter parentFilter = new QFilter("parent", "=", 0L);
        QFilter orgFilter = new QFilter("org", "=", orgId);
        // The OR brings in the org's own row even when it is not a root, so dbParentId can be
        // read.
        parentFilter = parentFilter.or(orgFilter);

        // 存在其它根节点，如果当前是新增，不允许操作。如果是修改，则设置原来的父组织为所属。
        QFilter[] filters = new QFilter[] {viewFilter, parentFilter};
        try (DataSet ds = QueryServiceHelper.queryDataSet("OrgParamValidator.isParentValid", "bos_org_structure",
            "org,parent,org.number number,org.name name", filters, "")) {

            String rootOrgName = "";
            long rootOrgId = 0L;
            long tempParentId;
            long tempOrgId;
            long dbParentId = 0L;
            boolean isCurrentOrgStructureExists = false;
            for (Row row : ds) {
                tempParentId = row.getLong("parent");
                tempOrgId = row.getLong("org");

                // 根节点组织 。
                if (tempParentId == 0L) {
                    // If several roots exist in the view, the last one read wins.
                    rootOrgName = row.getString("name");
                    rootOrgId = tempOrgId;
                }

                // 当前组织信息是否存在。
                if (orgId == tempOrgId) {
                    // Finding the org's own row confirms it already has a place in this view, and
                    // dbParentId keeps its current parent.
                    isCurrentOrgStructureExists = true;
                    dbParentId = tempParentId;
                    // The number and name are filled only when blank, so caller-supplied values
                    // win.
                    if (StringUtils.isBlank(orgParam.getNumber())) {
                        orgParam.setNumber(row.getString("number"));
                    }

                    if (StringUtils.isBlank(orgParam.getName())) {
                        orgParam.setName(row.getString("name"));
                    }
                }
            }

            // A saved org must already sit in the view; a new org with id 0 skips this test. The
            // message reads the duty name resolved by isDutyValid.
            if (!isCurrentOrgStructureExists && orgId != 0L) {
                OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00102", new Object[] {orgId, orgDutyView.getDuty().getName()}));
                return false;
            }

            if (orgDutyView.getParentId() != 0L) {
                return true;
            }

            // A conflict exists when any root is found. Example: the batch moves root A under B
            // and makes B the root; A's param in allOrgParamMap has a non-zero parent in this
            // view, so B is not treated as a second root.
            boolean hasDuplicateRootOrg = rootOrgId != 0L;
            if (rootOrgId != orgId) {
                OrgParam oldRootParam = allOrgParamMap.get(rootOrgId);
                if (oldRootParam != null) {
                    TreeMap<String, OrgDutyView> oldRootViewMap = oldRootParam.getMultiViewMap();
                    if (oldRootViewMap != null) {
                        OrgDutyView oldRootView = oldRootViewMap.get(duty);
                        if (oldRootView != null && oldRootView.getParentId() != 0L) {
                            hasDuplicateRootOrg = false;
                        }
                    }
                }
            }

            if (!hasDuplicateRootOrg) {
                return true;
            }

            // On update the org is not failed; it keeps its stored parent. For an org that is
            // itself the current root, that parent is 0.
            if (!isAddNew) {
                orgDutyView.setParentId(dbParentId);
                return true;
            }

            // Only a new org is refused when another root exists.
            OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00021"));
            return false;
        }
    }

    // 获取组织（旧）已经存在的组织视图。
    private static TreeMap<String, DynamicObject> getOldOrgStructureMap(OrgParam orgParam,
            Map<String, Object> contextMap) {
        // Keys the org's stored structure rows by view number. It returns null when the org has
        // none, skips rows without a view, and publishes the map as contextMap "orgstructure".
        String selectFields = OrgManagerUtils.getOrgStrucSelectFields();
        QFilter orgFilter = new QFilter("org", "=", orgParam.getId());
        QFilter[] filters = new QFilter[] {orgFilter};
        DynamicObject[] strucObjArr = BusinessDataServiceHelper.load("bos_org_structure", selectFields, filters);
        if (strucObjArr == null || strucObjArr.length == 0) {
            return null;
        }

        TreeMap<String, DynamicObject> viewParentMap = new TreeMap<>();
        for (DynamicObject strucObjObj : strucObjArr) {
            DynamicObject viewObj = strucObjObj.getDynamicObject("view");
            if (viewObj == null) {
                continue;
            }
            String viewNumber = viewObj.getString("number");
            viewParentMap.put(viewNumber, strucObjObj);
        }

        contextMap.put("orgstructure", viewParentMap);
        return viewParentMap;
    }

    // 为已经存在的组织新增角色视图，即视图可以是多个。
    public static boolean isAddDutyParamValid(OrgParam orgParam, Map<String, Object> contextMap) {
        // 参数转为实体属性列表。
        if (!parseParamToEntity(orgParam)) {
            // Parsing only builds the maps, so an add-duty request can give duty and parentId
            // without its own multiViewMap.
            return false;
        }

        if (!isOrgIdValid(orgParam, contextMap)) {
            return false;
        }

        // The stored number and name replace the caller's values, so the full-name and long-number
        // checks below use the org's real values.
        DynamicObject orgObj = (DynamicObject)contextMap.get("org");
        orgParam.setNumber(orgObj.getString("number"));
        orgParam.setName(orgObj.getString("name"));
        TreeMap<String, OrgDutyView> multiViewMap = orgParam.getMultiViewMap();
        if (multiViewMap == null || multiViewMap.isEmpty()) {
            OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00002"));
            return false;
        }

        // Splits the requested views into roots (parent 0) and views with a parent. The latter are
        // ORed into one filter for isParentDutyValid. A blank view key fails the whole request.
        List<String> dutyList = new ArrayList<>(multiViewMap.size());
        List<String> rootDutyList = new ArrayList<>();
        QFilter checkParentFilter = null;
        long orgId = orgParam.getId();
        for (Entry<String, OrgDutyView> dutyEntry : multiViewMap.entrySet()) {
            String duty = dutyEntry.getKey();
            if(StringUtils.isBlank(duty)){
                OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00002"));
                return false;
            }

            dutyList.add(duty);

            OrgDutyView orgDutyView = dutyEntry.getValue();
            long parentId = orgDutyView.getParentId();
            if (parentId == 0L) {
                rootDutyList.add(duty);
                continue;
            }

            // The self-parent test is done here because this path does not go through
            // isParentValid.
            if (orgId == parentId) {
                OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00011"));
                return false;
            }

            QFilter viewFilter = new QFilter("view.number", "=", duty);
            QFilter orgFilter = new QFilter("org", "=", parentId);
            orgFilter = orgFilter.and(viewFilter);
            if (checkParentFilter == null) {
                checkParentFilter = orgFilter;
            } else {
                checkParentFilter = checkParentFilter.or(orgFilter);
            }
        }

        // Checks run from cheapest to most involved: manage mode, default views, root uniqueness,
        // parents, then name and long-number limits.
        if (!isAddDutyFitOrgManageMode(orgParam, dutyList)) {
            return false;
        }

        if (!isOrgHasDefaultViewSchema(orgParam, dutyList)) {
            return false;
        }

        // 根组织已经存在，则不允许为根组织。
        if (!rootDutyList.isEmpty()) {

            // Any existing root row in a requested root view blocks the request, and the message
            // names that view.
            QFilter viewFilter = new QFilter("view.number", "in", rootDutyList);
            QFilter parentFilter = new QFilter("parent", "=", 0);
            QFilter[] qFilters = new QFilter[] {viewFilter, parentFilter};
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("OrgParamValidator.isAddDutyParamValid.rootduty",
                "bos_org_structure", "view.name name", qFilters, "", 1)) {
                if (dataSet.hasNext()) {
                    OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00132", new Object[] {dataSet.next().getString("name")}));
                    return false;
                }
            }
        }

        // On success, isParentDutyValid stores only the views with a parent under contextMap
        // "parent"; root views are absent rather than null.
        if (!isParentDutyValid(orgParam, checkParentFilter, contextMap)) {
            return false;
        }

        // 判断标准名称、长编码是否合法。
        @SuppressWarnings("unchecked")
        TreeMap<String, DynamicObject> parentObjMap = (TreeMap<String, DynamicObject>)contextMap.get("parent");
        // When every requested view is a root, the map is null, so only the name is checked and
        // isLongNumberValid returns true.
        if (!isFullnameValid(orgParam, parentObjMap, true)) {
            return false;
        }

        if(!isLongNumberValid(orgParam, parentObjMap)){
            return false;
        }
        return true;
    }

    /**
     * For each requested view, the org must already have a default view of that view's tree type.
     * Tree type "16" is exempt, as is a tree type whose number is also among the requested views.
     * Example: adding view "20" of tree type "10" to an org with no default "10" view fails, and
     * the message names the org, view "20" and view "10".
     */
    private static boolean isOrgHasDefaultViewSchema(OrgParam orgParam, List<String> dutyList) {
        if (dutyList.isEmpty()) {
            OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00002"));
            return false;
        }

        // A null filter loads every view schema from the cache, because names of unrequested views
        // are needed for the message.
        QFilter[] filters = null;
        Map<Object, DynamicObject> objectDynamicObjectMap =
                BusinessDataServiceHelper.loadFromCache("bos_org_viewschema", filters);
        if (objectDynamicObjectMap == null || objectDynamicObjectMap.isEmpty()) {
            OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00016"));
            return false;
        }

        // Both maps are sized for all schemas because every schema's name is recorded, not just
        // the requested ones.
        int viewCount = objectDynamicObjectMap.size();
        Map<String, String> treetypeMap = new HashMap<>(viewCount);
        Map<String, String> viewNameMap = new HashMap<>(viewCount);
        List<String> treetypeList = new ArrayList<>(dutyList.size());
        for (DynamicObject viewSchemaObj : objectDynamicObjectMap.values()) {
            String viewNumber = viewSchemaObj.getString("number");
            viewNameMap.put(viewNumber, viewSchemaObj.getString("name"));

            String treetype = viewSchemaObj.getString("treetype");
            // 类型为16的视图不需要判断。
            if ("16".equals(treetype)) {
                continue;
            }

            // Schemas that are not being added are recorded only for their names.
            if (!dutyList.contains(viewNumber)) {
                continue;
            }

            // 本次同时添加了该类型的默认视图，不需要判断。
            if (dutyList.contains(treetype)) {
                continue;
            }

            // treetypeMap remembers which requested view needs each tree type, for the failure
            // message.
            treetypeMap.put(treetype, viewNumber);
            treetypeList.add(treetype);
        }

        if (treetypeList.isEmpty()) {
            return true;
        }

        // 组织必须已经存在对应类型的默认视图，否则不允许保存。
        QFilter treetypeFilter = new QFilter("view.treetype", "in", treetypeList);
        // Only default rows of this org count, so a non-default view of the same tree type does
        // not satisfy the rule.
        QFilter defaultFilter = new QFilter("view.isdefault", "=", Boolean.TRUE);
        QFilter orgFilter = new QFilter("org", "=", orgParam.getId());
        filters = new QFilter[] {treetypeFilter, defaultFilter, orgFilter};
        String selectFields = "id,view";
        Map<Object, DynamicObject> structureMap =
                BusinessDataServiceHelper.loadFromCache("bos_org_structure", selectFields, filters);
        // Each tree type found among the org's default views is struck off; what remains is
        // missing.
        if (!CollectionUtils.isEmpty(structureMap)) {
            for (DynamicObject structureObj : structureMap.values()) {
                DynamicObject viewObj = structureObj.getDynamicObject("view");
                if (viewObj != null) {
                    treetypeList.remove(viewObj.getString("treetype"));
                }
            }
        }

        // Only the first missing tree type is reported. Its default view's name is looked up by
        // using the tree type as a view number.
        if (!treetypeList.isEmpty()) {
            String treetype = treetypeList.get(0);
            String viewNumber = treetypeMap.get(treetype);
            String viewName = viewNameMap.get(viewNumber);
            OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00103", new Object[] {orgParam.getName(), viewName, viewNameMap.get(treetype)}));
            return false;
        }

        return true;
    }

    /**
     * A null filter means every requested view is a root. Nothing is checked then, and "parent" is
     * not put.
     */
    private static boolean isParentDutyValid(OrgParam orgParam, QFilter checkParentFilter,
            Map<String, Object> contextMap) {

        if (checkParentFilter == null) {
            return true;
        }

        // 上级组织在对应视图中必须存在且未冻结。
        String selectFields = OrgManagerUtils.getOrgStrucSelectFields();
        // Loads all parent rows in one query built from the ORed (org, view) pairs.
        QFilter[] filters = new QFilter[] {checkParentFilter};
        // Fails only when none of the parents is found.
        DynamicObject[] parentObjArr = BusinessDataServiceHelper.load("bos_org_structure", selectFields, filters);
        if(parentObjArr == null || parentObjArr.length == 0){
            OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00010"));
            return false;
        }

        TreeMap<String, DynamicObject> parentObjMap = new TreeMap<>();
        for(DynamicObject parentObj : parentObjArr){
            // 不允许上级组织冻结。
            if(parentObj.getBoolean("isfreeze")){
                // Unlike checkParentFreezeStatus, this check has no handleFrozenOrg bypass.
                OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00009"));
                return false;
            }

            DynamicObject viewObj = parentObj.getDynamicObject("view");
            String viewNumber = viewObj.getString("number");
            // 视图编码为14时，父组织必须是控制单元。
            if ("14".equals(viewNumber) && !parentObj.getBoolean("isctrlunit")) {
                // Here the rule is keyed on the view number "14", whereas isParentValid keys it on
                // the tree type.
                OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00104"));
                return false;
            }

            // Keyed by view number, which is the form isFullnameValid and isLongNumberValid
            // expect.
            parentObjMap.put(viewNumber, parentObj);
        }
        contextMap.put("parent", parentObjMap);
        return true;
    }

    // 管理模式为1时，如果其它启用的组织已经存在新增的视图，则不允许新增。
    public static boolean isAddDutyFitOrgManageMode(OrgParam orgParam, List<String> dutyList) {
        // Views "01" and "15" are exempt. For any other requested view, and only under manage mode
        // 1, no other enabled org may already be in that view. The first conflicting view found
        // (rows ordered by level) is reported.
        long orgId = orgParam.getId();
        // Works on a copy, because the caller reuses dutyList after this check.
        List<String> checkDutyList = new ArrayList<>(dutyList);
        checkDutyList.remove("01");
        checkDutyList.remove("15");
        if (checkDutyList.isEmpty()) {
            return true;
        }

        // Any manage mode other than 1 skips the database query.
        int orgManageMode = OrgUnitServiceHelper.getOrgmanageMode();
        if (1 != orgManageMode) {
            return true;
        }

        QFilter enableFilter = new QFilter("org.enable", "=", Boolean.TRUE);
        QFilter viewFilter = new QFilter("view.number", "in", checkDutyList);
        enableFilter = enableFilter.and(viewFilter);

        QFilter orgFilter = new QFilter("org", "!=", orgId);
        // Excludes this org, so views it already has don't count as a conflict.
        QFilter[] qFilters = new QFilter[] {enableFilter, orgFilter};
        String selectFields = "org.name org,view.name view";
        try(DataSet ds = QueryServiceHelper.queryDataSet("kd.bos.org.service.common.OrgParamValidator.isAddDutyFitOrgManageMode",
            "bos_org_structure", selectFields, qFilters, "level", 1)){

            if (ds.hasNext()) {
                Row row = ds.next();
                OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00105", new Object[] {row.getString("view")}));
                return false;
            }
            return true;
        }
    }

    // 删除角色时参数校验。
    public static boolean isDeleteDutyParamValid(OrgParam orgParam, Map<String, Object> contextMap) {
        // 参数转为实体属性列表。
        if (!parseParamToEntity(orgParam)) {
            return false;
        }

        // Loads the org into contextMap "org"; its number and name are then copied onto the param
        // for the messages below.
        if (!isOrgIdValid(orgParam, contextMap)) {
            return false;
        }

        // Checks the removal of views from a saved org: blank keys fail, "01" can't be removed
        // from an org whose isbizorg is false, and OrgDutyCheckerExecutor must return no message.
        // The org's structure rows must then exist, default-view and view-"15" rules must hold,
        // and the rows to remove are stored under contextMap "orgstructure".
        DynamicObject orgObj = (DynamicObject)contextMap.get("org");
        orgParam.setNumber(orgObj.getString("number"));
        orgParam.setName(orgObj.getString("name"));

        TreeMap<String, OrgDutyView> multiViewMap = orgParam.getMultiViewMap();
        if (multiViewMap == null || multiViewMap.isEmpty()) {
            OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00002"));
            return false;
        }

        List<String> dutyList = new ArrayList<>(multiViewMap.size());
        boolean isIncludeOrgUnit = false;
        for (String duty : multiViewMap.keySet()) {
            if (StringUtils.isBlank(duty)) {
                OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00002"));
                return false;
            }
            dutyList.add(duty);

            // 如果视图是行政组织，且不是业务组织，则不允许删除。
            if (!orgObj.getBoolean("isbizorg") && "01".equals(duty)) {
                OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00089"));
                return false;
            }

            // Removing view "15" triggers the extra rules after the loop.
            if ("15".equals(duty)) {
                isIncludeOrgUnit = true;
            }
        }

        long orgId = orgParam.getId();
        // The checker returns a message string, and a blank one means these views may be removed.
        AbstractOrgCheckerExecutor dutyChecker = new OrgDutyCheckerExecutor(orgId, dutyList);
        String errorMsg = dutyChecker.check();
        if (StringUtils.isNotBlank(errorMsg)) {
            OrgMsgManager.generateFailMsg(orgParam, orgParam.getName() + "：" + errorMsg);
            return false;
        }

        // 判断视图和组织是否关联在组织结构表。如果未关联，则提示无法删除，缺少组织结构信息。
        String selectProperties = "id,view,org,parent,yzjorgid,yzjparentorgid,longnumber,fullname,level,isleaf";
        // All of the org's structure rows are loaded, not just the requested ones, because the
        // rules depend on the views that remain.
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter[] filters = new QFilter[] {orgFilter};
        DynamicObject[] orgStructureObjArr =
                BusinessDataServiceHelper.load("bos_org_structure", selectProperties, filters);
        if (orgStructureObjArr == null || orgStructureObjArr.length == 0) {
            OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00106"));
            return false;
        }

        TreeMap<String, Object> orgStructureMap = new TreeMap<>();
        // 是否还存在其它视图
        boolean hasOtherDuty = false;
        // Read once from the stored org, and used by both the remaining-view test and the view
        // "15" rule.
        boolean isAdminOrg = orgObj.getBoolean("fisadministrative");
        Set<String> deletedTreetypeSet = new HashSet<>();
        // dutyList is consumed in the loop as rows match, so an untouched copy of the full request
        // is kept for isNoOtherBizView.
        List<String> tempDutyList = new ArrayList<>(dutyList);
        // Maps each tree type to all of the org's views of that type, so isNoOtherBizView can see
        // what survives the removal.
        Map<String, List<String>> treetypeMap = new HashMap<>();
        Map<String, String> viewNameMap = new HashMap<>();
        for (DynamicObject orgStructureObj : orgStructureObjArr) {
            DynamicObject viewObj = orgStructureObj.getDynamicObject("view");
            if (viewObj == null) {
                OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00106"));
                return false;
            }

            String viewNumber = viewObj.getString("number");
            String treetype = viewObj.getString("treetype");

            List<String> viewNumberList = treetypeMap.get(treetype);
            if (viewNumberList == null) {
                viewNumberList = new ArrayList<>();
                treetypeMap.put(treetype, viewNumberList);
            }
            viewNumberList.add(viewNumber);
            if (dutyList.contains(viewNumber)) {
                // 记录被删除的默认视图所属类型。
                if (viewObj.getBoolean("isdefault")) {
                    // Only default views record their tree type, so removing a non-default view
                    // never triggers the same-type rule.
                    deletedTreetypeSet.add(treetype);
                    viewNameMap.put(treetype, viewObj.getString("name"));
                }
                // Rows for the requested views are what the caller will delete, keyed by view
                // number.
                orgStructureMap.put(viewNumber, orgStructureObj);
                dutyList.remove(viewNumber);
                continue;
            }

            // Reached only for views that stay. When "15" is being removed from an org not flagged
            // fisadministrative, any remaining view other than "15" and "16" blocks it.
            if (isIncludeOrgUnit && !isAdminOrg && !"15".equals(viewNumber) && !"16".equals(viewNumber)) {
                hasOtherDuty = true;
            }
        }

        // Runs before the view "15" rules, so a same-type conflict is reported first.
        if (!isNoOtherBizView(orgParam, tempDutyList, deletedTreetypeSet, treetypeMap, viewNameMap)) {
            return false;
        }

        // hasOtherDuty can only be true for an org not flagged fisadministrative. Removing "15"
        // from such an org therefore always fails, with one of the two messages, and passes only
        // for an org flagged fisadministrative.
        if (isIncludeOrgUnit) {
            if (hasOtherDuty) {
                // 删除视图15时，如果还存在其它视图，提示不允许删除。
                OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00107"));
                return false;
            }

            // 非行政组织不允许删除视图15。
            if (!isAdminOrg) {
                OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00108"));
                return false;
            }
        }
        // Only requested views that have stored rows appear in this map.
        contextMap.put("orgstructure", orgStructureMap);
        return true;
    }

    // 删除默认视图时，同类型下不能还存在其它未删除的视图。
    private static boolean isNoOtherBizView(OrgParam orgParam, List<String> dutyList, Set<String> deletedTreetypeSet,
            Map<String, List<String>> treetypeMap, Map<String, String> viewNameMap) {

        // Nothing to check when no default view is being removed.
        if (deletedTreetypeSet.isEmpty()) {
            return true;
        }

        // Tree types "01" and "16" are exempt from the same-type rule. The caller's set is changed
        // in place.
        deletedTreetypeSet.remove("01");
        deletedTreetypeSet.remove("16");
        for (String treetype : deletedTreetypeSet) {
            List<String> viewList = treetypeMap.get(treetype);
            // Strips the views removed in this request. Example: an org with views "10" (default)
            // and "11" of tree type "10" fails when only "10" is removed, naming "11", and passes
            // when both are removed.
            viewList.removeAll(dutyList);
            if (!viewList.isEmpty()) {
                String viewNumber = viewList.get(0);
                OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00109", new Object[] {orgParam.getName(),
                        viewNameMap.get(treetype), getViewSchemaNameByNumber(viewNumber)}));
                return false;
            }
        }
        return true;
    }

    // 根据编码获取视图方案名称
    private static String getViewSchemaNameByNumber(String number) {
        // Falls back to the number itself when no schema has it, so messages always have some
        // text.
        QFilter numberFilter = new QFilter("number", "=", number);
        QFilter[] filters = new QFilter[] {numberFilter};
        DynamicObject schemaObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_viewschema", "name", filters);
        if (schemaObj == null) {
            return number;
        }
        return schemaObj.getString("name");
    }

    /**
     * Starts from a successful result and adds errors. A custom id is checked only when creating
     * (id 0), and must not already exist in bos_org_viewschema. The view type is checked only
     * while the result is still successful.
     */
    public static OrgApiResult checkSaveViewSchemaParam(ViewSchemaParam param) {
        OrgApiResult result = new OrgApiResult(true);
        if (param == null) {
            result.setSuccess(false);
            result.setErrorMsg(BaseMessage.getMessage("M00014"));
            return result;
        }

        // 如果自定义ID，则判断ID是否存在。
        long id = param.getId();
        long customId = param.getCustomId();
        // An id of 0 means a new schema; a custom id on an existing schema is not checked.
        if (id == 0L && customId != 0) {
            // 自定义ID。
            if (QueryServiceHelper.exists("bos_org_viewschema", Long.valueOf(customId))) {
                genErrorMsg(result, customId + "：" + BaseMessage.getMessage("M00018"));
            }
        }

        // The view type check runs only if the custom id check passed, so at most one error
        // message is set.
        if(result.isSuccess()){
            checkViewTypeValid(param, result);
        }
        return result;
    }

    private static void checkViewTypeValid(ViewSchemaParam param, OrgApiResult result) {
        String viewType = param.getViewType();
        // A blank view type is an error only when creating; on update it is accepted.
        if (StringUtils.isBlank(viewType)) {
            if (param.getId() == 0L) {
                genErrorMsg(result, OrgMessage.getMessage("M00001"));
            }
            return;
        }

        // A non-blank view type must exist as an fnumber in bos_org_biz.
        QFilter numberFilter = new QFilter("fnumber", "=", viewType);
        QFilter[] filters = new QFilter[] {numberFilter};
        if (!QueryServiceHelper.exists("bos_org_biz", filters)) {
            genErrorMsg(result, OrgMessage.getMessage("M00022", new Object[] {viewType}));
        }
    }

    /**
     * A null result becomes the generic failure message. Data of type OperationResult is unpacked;
     * any other data makes the ApiResult's own message the error.
     */
    public static void genApiResult(ApiResult executeResult, OrgApiResult result) {
        if (executeResult == null) {
            genErrorMsg(result, BaseMessage.getMessage("M00059"));
            return;
        }

        Object data = executeResult.getData();
        if (data instanceof OperationResult) {
            genOperationResult((OperationResult)data, result);
        } else {
            genErrorMsg(result, executeResult.getMessage());
        }
    }

    /**
     * Sets success first, then records only the first successful pk as both the top-level id and a
     * successful entry. Each pk string must parse as a long. The failure details are added only
     * when the operation reports failure.
     */
    public static void genOperationResult(OperationResult executeResult, OrgApiResult result) {
        if (executeResult == null) {
            genErrorMsg(result, BaseMessage.getMessage("M00059"));
            return;
        }

        result.setSuccess(true);
        OrgApiResult eachResult = null;
        List<Object> ids = executeResult.getSuccessPkIds();
        List<String> pkStringList = new ArrayList<>();
        // Later successful pks are not added to the result list.
        if (Utils.isListNotEmpty(ids)) {
            String pk = String.valueOf(ids.get(0));
            pkStringList.add(pk);
            eachResult = new OrgApiResult(true);
            eachResult.setId(Long.parseLong(pk));
            result.getResultList().add(eachResult);
            result.setId(Long.parseLong(pk));
        }

        // The success pk list lets the failure step skip the entry already reported as a success.
        if (!executeResult.isSuccess()) {
            genOperationFailResult(executeResult, result, pkStringList, eachResult);
        }
    }

    /**
     * With no error infos, the operation message, or the generic message when that is blank,
     * becomes the error. Otherwise each info whose pk is not the success pk becomes a failed entry
     * with its message, or its title when the message is blank.
     */
    private static void genOperationFailResult(OperationResult executeResult, OrgApiResult result,
            List<String> pkStringList, OrgApiResult eachResult) {
        String errorMsg = executeResult.getMessage();
        List<IOperateInfo> errorInfoList = executeResult.getAllErrorOrValidateInfo();
        if (Utils.isListEmpty(errorInfoList)) {
            genErrorMsg(result, StringUtils.isBlank(errorMsg) ? BaseMessage.getMessage("M00059") : errorMsg);
        } else {
            for (IOperateInfo info : errorInfoList) {
                String pk = String.valueOf(info.getPkValue());
                // Skips the pk already recorded as a success in genOperationResult.
                if (pkStringList.contains(pk)) {
                    continue;
                }
                eachResult = new OrgApiResult();
                eachResult.setId(Long.parseLong(pk));
                errorMsg = info.getMessage();
                if (StringUtils.isBlank(errorMsg)) {
                    errorMsg = info.getTitle();
                }
                genErrorMsg(eachResult, errorMsg);
                result.getResultList().add(eachResult);
                // Each call overwrites the top-level message, so the result ends with the last
                // info's message.
                genErrorMsg(result, errorMsg);
            }
        }
    }

    /**
     * Replaces any earlier message instead of appending, so callers that call it repeatedly keep
     * only the last one.
     */
    public static void genErrorMsg(OrgApiResult result, String errorMsg) {
        result.setSuccess(false);
        result.setErrorMsg(errorMsg);
    }
}
