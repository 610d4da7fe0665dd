/*
 * Prepares organization records for saving, covering both import and form saves, by turning each
 * record's business functions into add, update and delete OrgParam entries for the base save
 * plugin. It first loads enabled, visible functions into bizNumberProMap, a map from function
 * number to boolean property name. One pass over the records then collects ids of stored records,
 * the function given on each imported row, and a per-function cache of view parent ids. Old copies
 * of stored records are loaded in batches. Each record is then treated as an update when it is
 * both from the database and found among the old copies; otherwise it is treated as an add.
 */
package kd.bos.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.utils.BaseBatchHandler;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.org.model.OrgParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgBillOperPlugin extends OrgSaveOperationPlugin {

    /**
     * Function number to boolean property name, filled by getOrgBizInfo. Entries with a blank
     * property name are skipped by every reader.
     */
    private Map<String, String> bizNumberProMap = new HashMap<String, String>(32);

    /**
     *支持导入，需要同时处理15和16的职能
     * @see kd.bos.org.OrgSaveOperationPlugin#prepareTransactionData(kd.bos.dataentity.entity.DynamicObject[])
     */
    @Override
    public void prepareTransactionData(DynamicObject[] orgObjArr) {
        // Must run first: both the scan and the add/update builders read bizNumberProMap.
        this.getOrgBizInfo();
        List<Long> orgIds = new ArrayList<Long>(orgObjArr.length);
        Map<String, String> importOrgNumberBizMap = new HashMap<String, String>(orgObjArr.length);
        Map<String, Map<String, Long>> bizParentIdMap = new HashMap<String, Map<String, Long>>(32);
        // Returns the type of the first stored record, or null if none is stored; in that case
        // orgIds stays empty and the batch load does nothing.
        DynamicObjectType orgEntryType = this.getDynamicObjectTypeAndPrepareData(orgObjArr,
            orgIds, importOrgNumberBizMap, bizParentIdMap);
        Map<Object, DynamicObject> oldOrgObjMap = new HashMap<Object, DynamicObject>(orgObjArr.length);
        // 批量获取
        BaseBatchHandler.handle(orgIds,
            list -> this.getOldOrgDynamicObject(orgEntryType, list, oldOrgObjMap));
        for (DynamicObject orgObj : orgObjArr) {
            Object orgObjPkValue = orgObj.getPkValue();
            DynamicObject oldOrgObj = oldOrgObjMap.get(orgObjPkValue);
            // A stored record whose old copy was not found in the cache is handled as a new one.
            boolean isUpdate = orgObj.getDataEntityState().getFromDatabase() && oldOrgObj != null;
            // Null for rows without an orgbizfunction value; that null selects the non-import
            // paths below.
            String importBizNumber = importOrgNumberBizMap.get(orgObj.getString("number"));
            if (isUpdate) {
                this.prepareUpdateParam(orgObj, importBizNumber, bizParentIdMap, oldOrgObj);
            } else {
                this.prepareAddParam(orgObj, importBizNumber, bizParentIdMap);
            }
        }
    }

    private DynamicObjectType getDynamicObjectTypeAndPrepareData(DynamicObject[] orgObjArr,
        List<Long> orgIds, Map<String, String> importOrgNumberBizMap,
        Map<String, Map<String, Long>> bizParentIdMap) {
        DynamicObjectType orgEntryType = null;
        for (DynamicObject orgObj : orgObjArr) {
            // Only records already in the database need old copies for comparison.
            if (orgObj.getDataEntityState().getFromDatabase()) {
                orgIds.add(orgObj.getLong("id"));
                if (orgEntryType == null) {
                    orgEntryType = orgObj.getDynamicObjectType();
                }
            }

            // Only imported rows carry an orgbizfunction object; other rows skip the parent cache
            // and the import map.
            DynamicObject orgBizObj = orgObj.getDynamicObject("orgbizfunction");
            if (orgBizObj != null) {
                String bizNumber = orgBizObj.getString("fnumber");
                DynamicObject parentObj = orgObj.getDynamicObject("parent");
                if (parentObj != null) {
                    long parentId = parentObj.getLong("id");
                    String parentNumber = parentObj.getString("number");
                    // Cache of view parent ids keyed by function number, then by parent number.
                    // For example, two rows with the same function and parent: the first misses
                    // and calls getParentIdBySelfOrOrgUnitView, and the second reuses the stored
                    // id.
                    Map<String, Long> parentIdMap = bizParentIdMap.get(bizNumber);
                    Long viewParentId = null;
                    if (parentIdMap == null) {
                        parentIdMap = new HashMap<String, Long>(orgObjArr.length);
                        bizParentIdMap.put(bizNumber, parentIdMap);
                    } else {
                        viewParentId = parentIdMap.get(parentNumber);
                    }
                    if (viewParentId == null) {
                        viewParentId = OrgUnitServiceHelper.getParentIdBySelfOrOrgUnitView(parentId, bizNumber);
                    }
                    parentIdMap.put(parentNumber, viewParentId);
                }
                // Keyed by org number, so if two rows share a number, the later row's function
                // wins.
                importOrgNumberBizMap.put(orgObj.getString("number"), bizNumber);
                String bizProName = bizNumberProMap.get(bizNumber);
                if (StringUtils.isNotBlank(bizProName)) {
                    // Marks the imported function's boolean property on the record, so the record
                    // itself shows that it has that function.
                    orgObj.set(bizProName, Boolean.TRUE);
                }
            }
        }
        return orgEntryType;
    }

    private void prepareAddParam(DynamicObject orgObj, String importBizNumber,
        Map<String, Map<String, Long>> bizParentIdMap) {
        // Every new record always gets views for "15" and "16", then either the one imported
        // function or every function whose property is true.
        OrgParam addDutyParam = this.genOrgParam(orgObj);
        this.getAddDutyParamMap().put(orgObj.getString("number"), addDutyParam);
        DynamicObject parentObj = orgObj.getDynamicObject("parent");
        this.addMultiViewParam(addDutyParam,
            this.getViewParentId("15", parentObj, bizParentIdMap),
            "15");
        this.addMultiViewParam(addDutyParam,
            this.getViewParentId("16", parentObj, bizParentIdMap),
            "16");
        if (StringUtils.isNotBlank(importBizNumber)) {
            // "15" and "16" are skipped here because they were added just above.
            if (!"15".equals(importBizNumber)
                && !"16".equals(importBizNumber)) {
                this.addMultiViewParam(addDutyParam,
                    this.getViewParentId(importBizNumber, parentObj, bizParentIdMap), importBizNumber);
            }
        } else {
            for (Map.Entry<String, String> bizEntry : bizNumberProMap.entrySet()) {
                String bizProName = bizEntry.getValue();
                if (StringUtils.isNotBlank(bizProName) && orgObj.getBoolean(bizProName)) {
                    String bizNumber = bizEntry.getKey();
                    this.addMultiViewParam(addDutyParam, this.getViewParentId(bizNumber, parentObj, bizParentIdMap), bizNumber);
                }
            }
        }
    }

    private void prepareUpdateParam(DynamicObject orgObj, String importBizNumber,
        Map<String, Map<String, Long>> bizParentIdMap, DynamicObject oldOrgObj) {
        // An update always registers updateParam. Add and delete entries are built only on the
        // non-import path.
        OrgParam updateParam = this.genOrgParam(orgObj);
        this.getUpdateParamList().add(updateParam);
        if (StringUtils.isBlank(importBizNumber)) {
            this.prepareUpdateParam(updateParam, orgObj, bizParentIdMap, oldOrgObj);
        } else {
            this.prepareUpdateParamForImport(updateParam, orgObj, importBizNumber, bizParentIdMap);
        }
    }

    private void prepareUpdateParam(OrgParam updateParam, DynamicObject orgObj,
        Map<String, Map<String, Long>> bizParentIdMap, DynamicObject oldOrgObj) {
        // Both params are created lazily and shared across functions, so one org gets at most one
        // add entry and one delete entry, each possibly holding several views. Example: old has A
        // true and B false, new has A false and B true; then B goes into the add entry and A into
        // the delete entry. Functions whose flag is unchanged produce nothing.
        OrgParam deleteDutyParam = null;
        OrgParam addDutyParam = null;
        DynamicObject parentObj = orgObj.getDynamicObject("parent");
        // The "15" view is always put on the update param, whatever the flags.
        this.addMultiViewParam(updateParam,
            this.getViewParentId("15", parentObj, bizParentIdMap),
            "15");
        for (Map.Entry<String, String> bizEntry : bizNumberProMap.entrySet()) {
            String bizProName = bizEntry.getValue();
            if (StringUtils.isBlank(bizProName)) {
                continue;
            }
            String bizNumber = bizEntry.getKey();
            if (!oldOrgObj.getBoolean(bizProName) && orgObj.getBoolean(bizProName)) {
                if (addDutyParam == null) {
                    addDutyParam = this.genOrgParam(orgObj);
                }
                this.addMultiViewParam(addDutyParam,
                    this.getViewParentId(bizNumber, parentObj, bizParentIdMap), bizNumber);
                this.getAddDutyParamMap().put(orgObj.getString("number"), addDutyParam);
                continue;
            }
            if (oldOrgObj.getBoolean(bizProName) && !orgObj.getBoolean(bizProName)) {
                if (deleteDutyParam == null) {
                    deleteDutyParam = this.genOrgParam(orgObj);
                }
                this.addMultiViewParam(deleteDutyParam,
                    this.getViewParentId(bizNumber, parentObj, bizParentIdMap), bizNumber);
                this.getDeleteDutyParamMap().put(orgObj.getString("number"), deleteDutyParam);
            }
        }
    }

    /**
     * An import update only refreshes the view of the imported function; no flags are compared and
     * nothing is deleted.
     */
    private void prepareUpdateParamForImport(OrgParam updateParam, DynamicObject orgObj,
        String bizNumber, Map<String, Map<String, Long>> bizParentIdMap) {
        this.addMultiViewParam(updateParam,
            this.getViewParentId(bizNumber, orgObj.getDynamicObject("parent"), bizParentIdMap),
            bizNumber);
    }

    /**
     * Resolves the parent id for one function's view. With no parent it returns 0. For "01" and
     * "15" it returns the parent's own id. Otherwise it looks up the cache filled during the scan,
     * then falls back to the service.
     */
    private long getViewParentId(String bizNumber, DynamicObject parentObj,
        Map<String, Map<String, Long>> bizParentIdMap) {
        long parentId = 0;
        if (parentObj == null) {
            return parentId;
        }
        parentId = parentObj.getLong("id");
        if ("01".equals(bizNumber)
            || "15".equals(bizNumber)) {
            // 01、15职能直接使用上级ID
            return parentId;
        }
        Map<String, Long> parentIdMap = bizParentIdMap.get(bizNumber);
        if (parentIdMap != null) {
            Long viewParentId = parentIdMap.get(parentObj.getString("number"));
            if (viewParentId != null) {
                return viewParentId;
            }
        }
        return OrgUnitServiceHelper.getParentIdBySelfOrOrgUnitView(parentId, bizNumber);
    }

    private void getOldOrgDynamicObject(DynamicObjectType orgEntryType, List<Long> orgIds,
        Map<Object, DynamicObject> oldOrgObjMap) {
        // Returns early so the cache is never queried with an empty id array.
        if (orgIds.isEmpty()) {
            return;
        }
        // Results from each batch are merged into the shared oldOrgObjMap, which
        // prepareTransactionData reads by primary key.
        Map<Object, DynamicObject> orgObjMap = BusinessDataServiceHelper.loadFromCache(
            orgIds.toArray(new Long[orgIds.size()]), orgEntryType);
        if (orgObjMap != null && !orgObjMap.isEmpty()) {
            oldOrgObjMap.putAll(orgObjMap);
        }
    }

    /**
     * Reads only the "fnumber" and "propertyname" columns of "bos_org_biz" rows where both enable
     * and visiable are true. If nothing is found, the map is left as it is.
     */
    private void getOrgBizInfo() {
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter visiableFilter = new QFilter("visiable", "=", Boolean.TRUE);
        QFilter[] filters = new QFilter[] { enableFilter, visiableFilter };
        Map<Object, DynamicObject> bizObjMap = BusinessDataServiceHelper.loadFromCache(
            "bos_org_biz", "fnumber,propertyname", filters);
        if (bizObjMap == null || bizObjMap.isEmpty()) {
            return;
        }
        for (DynamicObject bizObj : bizObjMap.values()) {
            String proName = bizObj.getString("propertyname");
            String number = bizObj.getString("fnumber");
            bizNumberProMap.put(number, proName);
        }
    }
}
