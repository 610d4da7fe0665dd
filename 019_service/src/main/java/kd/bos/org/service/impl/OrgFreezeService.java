/*
 * Freezes or unfreezes a batch of organizations in one or more organization views, recording each
 * failure on the matching OrgParam through OrgMsgManager instead of throwing. freeze() or
 * unFreeze() sets the shared freeze flag and then calls freezeOrUnFreeze, which groups the params
 * by view number and hands each group to freezeOrUnFreezeByView. That method orders the requested
 * structure rows with OrgTreeOrder and processes each ordered entry together with its subtree.
 * Freezing runs the admin-view checker and an optional Yunzhijia delete, then saves the subtree
 * rows that are not yet frozen. Unfreezing validates the submitted rows, finds or creates
 * Yunzhijia organizations, then saves inside one transaction.
 */
package kd.bos.org.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgParam;
import kd.bos.org.service.common.AbstractOrgCheckerExecutor;
import kd.bos.org.service.common.OrgFreezeCheckerExecutor;
import kd.bos.org.service.common.OrgManagerUtils;
import kd.bos.org.service.common.OrgMsgManager;
import kd.bos.org.service.common.OrgParamValidator;
import kd.bos.org.utils.OrgTreeOrder;
import kd.bos.org.utils.Utils;
import kd.bos.org.utils.YzjSyncUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.yzj.interfaces.IYzjOrgService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.org.YzjOrgParam;
import kd.bos.yzj.service.YzjServiceFactory;

/**
 * 行政组织单元|业务单元：批量封存和解封组织
 * 
 */
public class OrgFreezeService {

    /**
     * Shared static logger that records the start and end of each batch.
     */
    private static final Log log = LogFactory.getLog(OrgFreezeService.class);
    /**
     * false解封，true封存
     */
    private boolean freeze;
    /**
     * Batch as handed to the constructor. Each OrgParam doubles as the result holder, since
     * failure messages are written back onto it.
     */
    private List<OrgParam> orgParamList;

    /**
     * The list is stored as given and may be null; freezeOrUnFreeze returns early when the
     * validator reports it empty.
     */
    public OrgFreezeService(List<OrgParam> orgParamList) {
        this.orgParamList = orgParamList;
    }

    /**
     * 批量封存组织
     */
    public void freeze() {
        log.info("开始批量封存组织");
        // The flag must be set before dispatch because freezeOrUnFreezeByView and save both read
        // it to choose between freezing and unfreezing.
        freeze = true;
        this.freezeOrUnFreeze();
        // The logged count is the size of the input list, not the number of organizations that
        // succeeded.
        log.info("结束批量封存组织：" + (orgParamList == null ? 0 : orgParamList.size()));
    }

    /**
     * 批量解封组织
     */
    public void unFreeze() {
        log.info("开始批量解封组织");
        // Resets the flag so that a service instance used earlier for freezing now takes the
        // unfreeze branches.
        freeze = false;
        this.freezeOrUnFreeze();
        log.info("结束批量解封组织：" + (orgParamList == null ? 0 : orgParamList.size()));
    }

    /**
     * 进行批量封存或解封，根据freeze变量区分操作类型
     */
    private void freezeOrUnFreeze(){
        // Nothing is processed and no messages are produced when the validator judges the list
        // empty.
        if(OrgParamValidator.isOrgParamEmpty(orgParamList)){
            return;
        }
        // key：视图编码，value：组织编码对应的数据
        int count = orgParamList.size();
        // Both maps are keyed by view number, so each view is processed separately with its own id
        // list and id-to-param lookup.
        Map<String, Map<Long, OrgParam>> orgViewParamMap = new HashMap<>(count);

        // key：视图编码，value：组织id列表
        Map<String, List<Long>> orgViewIdMap = new HashMap<>(count);

        // Groups every param with a non-zero id under its view number. The id-0 check comes first,
        // so such a param is never grouped.
        for (OrgParam orgParam : orgParamList) {
            // id等于0的数据无效，直接走失败流程
            if(orgParam.getId() == 0L){
                // An id of 0 fails at once with M00002 and takes no part in any query.
                OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00002"));
                continue;
            }

            String viewNumber = orgParam.getDuty();
            if(StringUtils.isBlank(viewNumber)){
                // A blank duty falls back to view "01". That is the only view for which
                // executeAdminOrgFreezeChecker runs its checker.
                viewNumber = "01";
            }
            Map<Long, OrgParam> orgParamMap = orgViewParamMap.get(viewNumber);
            List<Long> orgIds = orgViewIdMap.get(viewNumber);
            // Both per-view containers are created together, so orgIds is never null once
            // orgParamMap exists for a view.
            if(orgParamMap == null){
                orgParamMap = new HashMap<>();
                orgViewParamMap.put(viewNumber, orgParamMap);

                orgIds = new ArrayList<>();
                orgViewIdMap.put(viewNumber, orgIds);
            }
            long orgId = orgParam.getId();
            // With a duplicate id in the same view, the map keeps the last OrgParam while the list
            // holds the id twice. For example, ids [5, 5] give a map {5: second} and a list [5,
            // 5].
            orgParamMap.put(orgId, orgParam);
            orgIds.add(orgId);
        }

        for (Entry<String, Map<Long, OrgParam>> orgViewEntry : orgViewParamMap.entrySet()) {
            String viewNumber = orgViewEntry.getKey();
            Map<Long, OrgParam> orgParamMap = orgViewEntry.getValue();

            // Each view gets its own ordering, validation and save, so a failure in one view does
            // not stop the others.
            this.freezeOrUnFreezeByView(viewNumber, orgViewIdMap.get(viewNumber), orgParamMap);
        }
    }

    /**
     * 按照不同的视图进行组织的封存和解封操作
     */
    private void freezeOrUnFreezeByView(String viewNumber, List<Long> orgIds, Map<Long, OrgParam> orgParamMap) {
        // Guards against a view whose id list is empty before any query runs.
        if (CollectionUtils.isEmpty(orgIds)){
            return;
        }
        
        // genOrgOrderParam loads only the requested ids' structure rows in this view. OrgTreeOrder
        // is then built from them, and order() returns a map keyed by org id whose values carry
        // id, longnumber, fullname, sortcode and child data.
        OrgTreeOrder orgTreeOrder = new OrgTreeOrder(this.genOrgOrderParam(viewNumber, orgIds));
        Map<Object, Map<String, Object>> orgOrderMap = orgTreeOrder.order();

        // 对于不在组织长编码里面的直接返回处理失败
        for (Entry<Long, OrgParam> orgParamEntry : orgParamMap.entrySet()) {
            OrgParam orgParam = orgParamEntry.getValue();
            long orgId = orgParam.getId();

            // Any requested id that OrgTreeOrder does not know, for example one with no structure
            // row in this view, fails with M00058.
            if(!orgTreeOrder.getIds().contains(orgId)){
                OrgMsgManager.generateFailMsg(orgParam, BaseMessage.getMessage("M00058", orgId));
            }
        }

        // If no row was found, every param has already failed in the loop above, so there is
        // nothing left to save.
        if(orgOrderMap.isEmpty()){
            return;
        }

        // 改变组织视图的封存状态
        for (Entry<Object, Map<String, Object>> orgEntry : orgOrderMap.entrySet()) {
            // Keys are cast to Long because genOrgOrderParam stores each id as a long value.
            Long orgId = (Long)orgEntry.getKey();
            OrgParam orgParam = orgParamMap.get(orgId);

            // 如果在之前前期校验已处理为失败，则此处直接跳过
            if(orgParam == null){
                continue;
            }
            // A param already marked failed, for example by a subtree pass earlier in this loop,
            // is not processed again.
            if(!orgParam.isSuccess()){
                continue;
            }

            Map<String, Object> orgDataMap = orgEntry.getValue();
            // Each entry's data map carries its subtree, so freeze and unFreeze act on the
            // organization together with its descendants.
            if(freeze){
                this.freeze(viewNumber, orgDataMap, orgParamMap);
            }else{
                this.unFreeze(viewNumber, orgDataMap, orgParamMap);
            }
        }
    }

    /**
     * 1.校验之后再封存
     * 2.查询当前组织及其下级组织在该视图下的数据
     * 3.已封存的组织提示该组织已封存，其余的组织进行封存
     */
    private void freeze(String viewNumber, Map<String, Object> orgDataMap, Map<Long, OrgParam> orgParamMap) {
        // On the admin view a failed check or Yunzhijia delete has already written failures for
        // the whole subtree, so the freeze stops here.
        if(!this.executeAdminOrgFreezeChecker(viewNumber, orgDataMap, orgParamMap)){
            return;
        }

        // Loads the root row and all descendant rows in this view, whether or not the descendants
        // were submitted.
        DynamicObject[] orgStructureArr = this.queryAllFreezeOrg(viewNumber, orgDataMap);
        if(orgStructureArr == null || orgStructureArr.length == 0){
            return;
        }

        List<DynamicObject> orgStructObjList = new ArrayList<>(orgStructureArr.length);
        Long orgId;
        for (DynamicObject structObj : orgStructureArr) {
            // Already frozen rows fail with M00077, carrying the organization number. Descendants
            // that were not in the batch have no entry in orgParamMap.
            if(structObj.getBoolean("isfreeze")){
                DynamicObject orgObj = structObj.getDynamicObject("org");
                if(orgObj != null){
                    orgId = orgObj.getLong("id");
                    OrgMsgManager.generateFailMsg(orgParamMap.get(orgId), OrgMessage.getMessage("M00077", orgObj.getString("number")));
                }
            }else{
                orgStructObjList.add(structObj);
            }
        }
        // An empty Yunzhijia map is passed because freezing clears yzjorgid. With it, save clears
        // fyzjorgid on bos_org and skips the sub-organization update.
        this.save(viewNumber, orgStructObjList.toArray(new DynamicObject[orgStructObjList.size()]), orgParamMap, new HashMap<Long, String>());
    }

    /**
     * 保存组织视图数据的封存或解封状态，失败时回滚并为相应组织生成失败信息
     */
    private void save(String viewNumber, DynamicObject[] orgStructureArr,
            Map<Long, OrgParam> orgParamMap, Map<Long, String> orgYzjIdMap) {
        // Returns before reading the request context when there is nothing to save.
        if(orgStructureArr == null || orgStructureArr.length == 0){
            return;
        }

        // 设置封存时间
        Date nowTime = new Date();
        // 设置修改人
        String currentUserId = RequestContext.get().getUserId();

        // 保存的组织id列表，失败时用于生成失败信息
        List<Long> orgIds = new ArrayList<>(orgStructureArr.length);
        // orgId stays 0 for a row without org and is then left out of orgIds, so it gets no
        // history entry and no failure message.
        for (DynamicObject structObj : orgStructureArr) {
            DynamicObject orgObj = structObj.getDynamicObject("org");
            long orgId = 0L;
            if(orgObj != null){
                orgId = orgObj.getLong("id");
                orgIds.add(orgId);
            }
            // Freezing blanks yzjorgid and stamps sealuptime. Unfreezing restores yzjorgid from
            // the map, which gives null when the id is absent, and clears sealuptime.
            if(freeze){
                structObj.set("yzjorgid", "");
                structObj.set("isfreeze", true);
                structObj.set("sealuptime", nowTime);
            }else{
                // 解封时，将云之家组织id同步到对应组织上
                structObj.set("yzjorgid", orgYzjIdMap.get(orgId));
                // 解封
                structObj.set("isfreeze", false);
                // 解封，则清除封存时间
                structObj.set("sealuptime", null);
            }
            // All rows in the batch share one timestamp, nowTime, for both modifytime and
            // sealuptime.
            structObj.set("modifier", currentUserId);
            structObj.set("modifytime", nowTime);
        }

        // The structure save, the bos_org update, the child update and the history save run under
        // one required transaction. On any exception the catch marks it for rollback, so none of
        // the writes persist, and the exception is not rethrown.
        try (TXHandle h = TX.required()) {
            try {
                SaveServiceHelper.save(orgStructureArr);

                // 需要去更新 bos_org 表中的相应字段值
                updateYzjInfoOfOrg(orgIds, orgYzjIdMap);

                // 需要去更新 bos_org_structure 中下级组织的云之家上级组织id
                updateYzjInfoOfSubOrg(viewNumber, orgYzjIdMap);

                // 保存历史长编码
                OrgManagerUtils.saveHistory(viewNumber, orgIds);
            } catch (Exception e) {
                // A null exception message falls back to M00060. Otherwise the message is embedded
                // into M00061.
                String msg = e.getMessage();
                if(msg == null){
                    msg = BaseMessage.getMessage("M00060");
                }else{
                    msg = BaseMessage.getMessage("M00061", msg);
                }
                // Every organization in this save fails with the same message, whichever of the
                // steps threw.
                for (long failOrgId : orgIds) {
                    OrgMsgManager.generateFailMsg(orgParamMap.get(failOrgId), msg);
                }
                // Rollback is only marked here; the try-with-resources close of the handle ends
                // the transaction.
                h.markRollback();
            }
        }
    }

    /**
     * Builds a filter for this view that matches the root organization or any longnumber lying
     * below it.
     */
    private DynamicObject[] queryAllFreezeOrg(String viewNumber, Map<String, Object> orgDataMap) {
        // 当前的视图
        QFilter viewFilter = new QFilter("view.number", "=", viewNumber);

        // 当前的组织和它的子组织需要封存
        QFilter orgFilter = new QFilter("org", "=", orgDataMap.get("id"));
        // Appending "!" before the wildcard limits the match to true descendants. For example,
        // "A!B" matches "A!B!C" but not "A!BC".
        orgFilter = orgFilter.or(QFilter.like("longnumber",
                orgDataMap.get("longnumber") + "!" + "%"));

        QFilter[] filters = new QFilter[] {viewFilter, orgFilter};
        // Uses the shared structure field list, so the flags and stamps set later in save are
        // present on the loaded rows.
        return BusinessDataServiceHelper.load("bos_org_structure", this.getStructureFields(),
                                                                         filters);
    }

    /**
     * 更新 bos_org 中相应的云之家组织id
     * @param orgIds
     * @param orgYzjIdMap
     */
    private void updateYzjInfoOfOrg(List<Long> orgIds, Map<Long, String> orgYzjIdMap) {
        // The ids come from the structure rows being saved, so bos_org is updated for exactly
        // those organizations.
        QFilter idFilter = new QFilter("id", "in", orgIds);
        QFilter[] filters = new QFilter[] {idFilter};

        String selectFields = "id,fyzjorgid,fyzjimorted,modifier,modifytime";
        DynamicObject[] orgArr = BusinessDataServiceHelper.load("bos_org", selectFields, filters);

        // Returns without saving when none of the ids has a bos_org row.
        if(orgArr == null || orgArr.length == 0){
            return;
        }

        // 设置修改人
        String modifier = RequestContext.get().getUserId();
        // 设置修改时间
        Date modifyTime = new Date();

        long id;
        String yzjOrgId;
        // The map lookup decides both fields. Unfreezing with {5: "abc"} sets fyzjorgid "abc" and
        // fyzjimorted true on org 5. Freezing passes an empty map, so every org gets null and
        // false.
        for (DynamicObject org : orgArr) {
            id = org.getLong("id");
            yzjOrgId = orgYzjIdMap.get(id);

            org.set("fyzjorgid", yzjOrgId);
            org.set("fyzjimorted", StringUtils.isNotBlank(yzjOrgId));
            org.set("modifier", modifier);
            org.set("modifytime", modifyTime);
        }

        // Runs inside the caller's transaction, so a failure here rolls back the structure save as
        // well.
        SaveServiceHelper.save(orgArr);
    }

    /**
     * 更新下级组织的yzjparentorgid
     */
    private void updateYzjInfoOfSubOrg(String viewNumber, Map<Long, String> orgYzjIdMap) {
        // An empty map, which is always the case when freezing, means there are no Yunzhijia
        // parent ids to push down.
        int size = orgYzjIdMap.size();
        if(size == 0){
            return;
        }

        List<Long> orgIds = new ArrayList<>(size);
        // The keys are the organizations that received a Yunzhijia id during this unfreeze.
        for (Entry<Long, String> entry : orgYzjIdMap.entrySet()) {
            orgIds.add(entry.getKey());
        }

        QFilter viewFilter = new QFilter("view.number", "=", viewNumber);
        // Selects the direct children, in this view, of those organizations.
        QFilter parentFilter = new QFilter("parent", "in", orgIds);
        QFilter[] filters = new QFilter[] {viewFilter, parentFilter};

        DynamicObject[] structObjArr = BusinessDataServiceHelper.load("bos_org_structure", this.getStructureFields(), filters);
        if(structObjArr == null || structObjArr.length == 0){
            return;
        }

        // 设置修改人
        String modifier = RequestContext.get().getUserId();
        // 设置修改时间
        Date modifyTime = new Date();

        DynamicObject parentObj;
        String yzjOrgId;
        // Each child gets its parent's Yunzhijia id. It stays "" only when the parent reference is
        // null, which the parent filter normally excludes.
        for (DynamicObject structObj : structObjArr) {
            parentObj = structObj.getDynamicObject("parent");

            yzjOrgId = "";
            if(parentObj != null){
                yzjOrgId = orgYzjIdMap.get(parentObj.getLong("id"));
            }

            structObj.set("yzjparentorgid", yzjOrgId);
            structObj.set("modifier", modifier);
            structObj.set("modifytime", modifyTime);
        }
        // Saved in the caller's transaction together with the other updates.
        SaveServiceHelper.save(structObjArr);
    }

    /**
     * 加载待解封组织在该视图下的数据并保存解封状态
     */
    private void unFreeze(String viewNumber, List<Long> orgIds, Map<Long, OrgParam> orgParamMap, Map<Long, String> orgYzjIdMap) {
        // Skips the query when validation left no organization to unfreeze.
        if(orgIds.isEmpty()){
            return;
        }

        QFilter viewFilter = new QFilter("view.number", "=", viewNumber);
        // Only the listed ids are loaded, not their subtree. The list from
        // validOrgFilterForUnFreeze already holds each valid submitted descendant.
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        QFilter[] filters = new QFilter[] {viewFilter, orgFilter};

        DynamicObject[] orgStructureArr = BusinessDataServiceHelper.load("bos_org_structure", this.getStructureFields(), filters);
        // save also handles a null or empty result from the load.
        this.save(viewNumber, orgStructureArr, orgParamMap, orgYzjIdMap);
    }

    /**
     * 执行行政组织的检测器(若为业务组织的封存则不做校验)
     */
    private boolean executeAdminOrgFreezeChecker(String viewNumber, Map<String, Object> orgDataMap,
            Map<Long, OrgParam> orgParamMap) {
        // Only view "01" runs the checker and the Yunzhijia delete; every other view passes
        // straight through.
        if(!"01".equals(viewNumber)){
            return true;
        }

        // Collects the root id and then the descendant ids found in the data map. These ids serve
        // both the Yunzhijia delete and failure reporting.
        long orgId = (long)orgDataMap.get("id");
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(orgId);
        OrgTreeOrder.findChildrenId(orgDataMap, orgIds, true);

        // The checker is built with the root id only.
        AbstractOrgCheckerExecutor checker = new OrgFreezeCheckerExecutor(orgId);
        String msg = checker.check();
        // A blank message means the checker passed. Only then, and only if the root's param
        // requests Yunzhijia sync, are the subtree organizations deleted there.
        if(StringUtils.isBlank(msg)){
            // 校验通过，删除云之家中的组织
            OrgParam orgParam = orgParamMap.get(orgId);
            if (orgParam != null && orgParam.isYzjSync()) {
                List<String> errorMsg = new ArrayList<>(1);
                YzjSyncUtils.delYzjOrg(orgIds, errorMsg);
                if (!errorMsg.isEmpty()) {
                    // Only the first Yunzhijia error is kept and becomes the failure message.
                    msg = errorMsg.get(0);
                }
            }
        }
        if(StringUtils.isNotBlank(msg)){
            // A failure applies to the root and every descendant, including ones that were not
            // submitted.
            for (long failOrgId : orgIds) {
                OrgMsgManager.generateFailMsg(orgParamMap.get(failOrgId), msg);
            }
            return false;
        }
        return true;
    }

    /**
     * Builds the input rows for OrgTreeOrder from the cached structure rows of the requested ids
     * in this view.
     */
    private List<Map<String, Object>> genOrgOrderParam(String viewNumber, List<Long> orgIds) {
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        QFilter viewFilter = new QFilter("view.number", "=", viewNumber);
        QFilter[] filters = new QFilter[] {orgFilter, viewFilter};

        Map<Object, DynamicObject> structObjMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure", this.getStructureFields(), filters, "longnumber");
        if(structObjMap == null){
            // A null cache result yields an empty list, so every requested id then fails with
            // M00058.
            return new ArrayList<>(0);
        }

        int count = structObjMap.size();
        List<Map<String, Object>> orgOrderParams = new ArrayList<>(count);

        Map<String, Object> orderParam;
        for (Entry<Object, DynamicObject> structObjEntry : structObjMap.entrySet()) {
            DynamicObject structObj = structObjEntry.getValue();
            DynamicObject orgObj = structObj.getDynamicObject("org");

            // 校验org的有效性
            if(orgObj == null){
                // Rows without an org are dropped, so their ids also end up reported as not found.
                continue;
            }

            long orgId = orgObj.getLong("id");
            // A root organization without a parent is recorded with parentId 0.
            long parentId = 0L;
            DynamicObject parentObj = structObj.getDynamicObject("parent");
            if(parentObj != null){
                parentId = parentObj.getLong("id");
            }

            // These keys are what this class later reads back from the ordered maps: id,
            // longnumber, fullname and sortcode.
            orderParam = new HashMap<>();
            orderParam.put("id", orgId);
            orderParam.put("parentId", parentId);
            orderParam.put("longnumber", structObj.getString("longnumber"));
            orderParam.put("level", structObj.getInt("level"));
            orderParam.put("isleaf", structObj.getBoolean("isleaf"));
            orderParam.put("sortcode", structObj.get("sortcode"));
            orderParam.put("isfreeze", structObj.getBoolean("isfreeze"));
            orderParam.put("fullname", structObj.getString("fullname"));

            orgOrderParams.add(orderParam);
        }
        return orgOrderParams;
    }

    private String getStructureFields() {
        // Every structure load in this class uses this list, and it covers each field the class
        // reads or sets on structure rows.
        return "id,view,org,parent,longnumber,fullname,level,isleaf,yzjorgid,yzjparentorgid,isfreeze,sealuptime,sortcode,modifier,modifytime";
    }

    /**
     * Unfreezes one ordered entry together with its subtree. Validation fills a map from org id to
     * Yunzhijia org id, and save consumes that map.
     */
    private void unFreeze(String viewNumber, Map<String, Object> orgDataMap, Map<Long, OrgParam> orgParamMap) {

        // key=组织id，value=云之家组织id
        Map<Long, String> orgYzjIdMap = new HashMap<>();

        // Validation also writes the Yunzhijia ids into orgYzjIdMap as a side effect.
        List<Long> allOrgIds = this.validOrgFilterForUnFreeze(viewNumber, orgDataMap, orgParamMap, orgYzjIdMap);
        List<Long> validOrgIds = new ArrayList<>();
        OrgParam orgParam;
        // The validated list is filtered again because parent checks and the Yunzhijia step can
        // mark an organization failed after it was added. A null param cannot occur, since
        // validation only adds submitted ids.
        for (Long orgId : allOrgIds) {
            orgParam = orgParamMap.get(orgId);
            if(orgParam.isSuccess()){
                validOrgIds.add(orgId);
            }
        }

        // Only organizations still marked successful are loaded and saved.
        this.unFreeze(viewNumber, validOrgIds, orgParamMap, orgYzjIdMap);
    }

    /**
     * 校验有效性的组织
     * 1.当前组织的父组织如果在组织视图下存在封存的，则提示该组织或其父组织已封存
     */
    private List<Long> validOrgFilterForUnFreeze(String viewNumber, Map<String, Object> orgDataMap, Map<Long, OrgParam> orgParamMap,
            Map<Long, String> orgYzjIdMap) {
        // Starts from the root id and adds the descendant ids from the ordered data.
        long orgId = (long)orgDataMap.get("id");
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(orgId);
        OrgTreeOrder.findChildrenId(orgDataMap, orgIds, true);

        // 查询当前组织及下级组织在该视图下的数据
        QFilter viewFilter = new QFilter("view.number", "=", viewNumber);
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        QFilter[] filters = new QFilter[] {viewFilter, orgFilter};
        // Loads the structure rows for the whole collected set in this view, passing "longnumber"
        // as the fourth argument.
        DynamicObject[] structObjArr = BusinessDataServiceHelper.load("bos_org_structure", this.getStructureFields(), filters, "longnumber");
        int count = orgIds.size();
        // With no rows there is nothing to validate, and the Yunzhijia step is skipped too.
        if(structObjArr == null || structObjArr.length == 0){
            return new ArrayList<>(0);
        }

        // 所有父组织id列表
        Set<Long> parentIds = new HashSet<>(count);

        // 校验结果为合法的组织id列表
        List<Long> validOrgIds = new ArrayList<>(count);

        // 为检查封存组织的父组织做键值对的存放，即：父id-组织
        Map<Long, DynamicObject> parentIdMap = new HashMap<>(count);

        // 用于名称重复性校验(fullname+viewname)
        List<String> fullNameList = new ArrayList<>(count);

        // 加载组织集合，用于校验错误时的提示报错信息(校验下级组织的操作)
        Map<Long, DynamicObject> orgMap = this.getUnFreezeOrgMap(structObjArr);

        DynamicObject orgObj, parentObj;
        OrgParam orgParam;
        long parentId;
        // Each row is checked in turn: it must be submitted, still successful, currently frozen
        // and carry a unique full name.
        for (DynamicObject structObj : structObjArr) {
            // 得出组织
            orgObj = structObj.getDynamicObject("org");

            long validOrgId = orgObj.getLong("id");
            orgParam = orgParamMap.get(validOrgId);
            // 如果在前面的校验过程中，失败了，则不需要走下面的流程
            if(orgParam == null){
                continue;
            }
            if(!orgParam.isSuccess()){
                continue;
            }

            // 得出父组织
            parentId = 0L;
            parentObj = structObj.getDynamicObject("parent");
            if(parentObj != null){
                parentId = parentObj.getLong("id");
            }
            // Records the parent id against this organization for the later frozen-parent check.
            // With siblings 7 and 8 under parent 3, only the later one seen stays in the map.
            parentIdMap.put(parentId, orgObj);

            // 解封时，该组织必须是封存的数据
            if(!structObj.getBoolean("isfreeze")){
                OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00093", orgObj.getString("number")));
                continue;
            }

            // The check writes any failure into orgParam, which the next line reads back.
            this.fullNameDuplicateCheck(orgParam, fullNameList, viewNumber, structObj, orgObj, parentId);
            if(!orgParam.isSuccess()){
                // A name conflict fails this organization and all of its descendants as well.
                this.genUnFreezeErrorResultForSubOrg(orgParam, validOrgId, OrgTreeOrder.find(orgDataMap, validOrgId), orgParamMap, orgMap);
                continue;
            }

            // parentIds collects the parents of valid organizations, including 0 for a root
            // without a parent.
            parentIds.add(parentId);
            validOrgIds.add(validOrgId);
        }

        // 校验当前组织的父组织是否符合解封条件
        this.validateParentFreezeStatus(viewNumber, orgDataMap, orgParamMap, parentIds, validOrgIds, parentIdMap);

        // 在去批量解封前，将组织添加到云之家组织中
        this.addToYzjBeforeUnFreeze(orgDataMap, orgParamMap, orgYzjIdMap);

        // The returned list may still hold ids that the parent check or the Yunzhijia step marked
        // failed, so the caller filters it again.
        return validOrgIds;
    }

    /**
     * 当前组织校验失败时，为其下级组织生成失败信息
     */
    private void genUnFreezeErrorResultForSubOrg(OrgParam orgParam, long validOrgId, Map<String, Object> orgDataMap,
            Map<Long, OrgParam> orgParamMap, Map<Long, DynamicObject> orgMap) {
        List<Long> subOrgIds = new ArrayList<>();
        subOrgIds.add(validOrgId);
        // Collects the failed organization's subtree from the ordered data.
        OrgTreeOrder.findChildrenId(orgDataMap, subOrgIds, true);
        DynamicObject subOrgObj;
        OrgParam subOrgParam;
        for (Long subOrgId : subOrgIds) {
            // 排除自己
            if(validOrgId == subOrgId){
                continue;
            }
            subOrgObj = orgMap.get(subOrgId);
            subOrgParam = orgParamMap.get(subOrgId);
            // A descendant without a loaded structure row repeats the parent's failure message.
            // Otherwise it gets M00094 with its own number.
            if(subOrgObj == null){
                OrgMsgManager.generateFailMsg(subOrgParam, orgParam.getMsg());
            }else{
                OrgMsgManager.generateFailMsg(subOrgParam, OrgMessage.getMessage("M00094", subOrgObj.getString("number")));
            }
        }
    }

    /**
     * 查询所有的组织集合(key: 组织id，value: 组织)
     * @param structObjArr 组织数据集合
     */
    private Map<Long, DynamicObject> getUnFreezeOrgMap(DynamicObject[] structObjArr) {
        // The map is sized to the row count; each row contributes one org id and its org object.
        Map<Long, DynamicObject> orgMap = new HashMap<>(structObjArr.length);
        DynamicObject orgObj;
        for (DynamicObject structObj : structObjArr) {
            orgObj = structObj.getDynamicObject("org");
            orgMap.put(orgObj.getLong("id"), orgObj);
        }
        return orgMap;
    }

    /**
     * 校验当前组织的名称在该视图下是否重复
     * @param orgParam
     * @param fullNameList
     * @param viewNumber
     * @param structObj
     * @param orgObj
     * @param parentId
     */
    private void fullNameDuplicateCheck(OrgParam orgParam, List<String> fullNameList, String viewNumber, DynamicObject structObj,
            DynamicObject orgObj, long parentId) {
        String number = orgObj.getString("number");
        String fullName = structObj.getString("fullname");
        // A name already seen in this batch fails with M00139 and the view name. For example, two
        // submitted organizations both named "Sales": the second one fails.
        if(fullNameList.contains(fullName)){
            String viewName = "";
            // 定位视图
            DynamicObject viewObj = structObj.getDynamicObject("view");
            // The default view is named after its tree type; any other view uses its own name.
            if(viewObj.getBoolean("isdefault")){
                viewName = viewObj.getString("treetypeid.fname");
            }else{
                viewName = viewObj.getString("name");
            }
            OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00139", number, viewName));
        }else{
            // The name is recorded before the database check runs, so a later repeat within the
            // batch fails even if this one passed.
            fullNameList.add(fullName);

            // 校验名称+视图的重复性
            OrgParamValidator.fullNameDuplicateCheck(orgParam, orgObj, viewNumber, parentId);
        }
    }

    /**
     * 校验当前组织的父组织是否符合解封条件
     * 1.如果当前组织的父组织在组织视图下存在封存的，则提示该组织或其父组织已封存
     * @param viewNumber
     * @param orgDataMap 当前组织+下级组织集合
     * @param orgParamMap
     * @param parentIds 父组织id集合
     * @param validOrgIds 校验通过的组织id集合(已去除封存数据)
     */
    private void validateParentFreezeStatus(String viewNumber, Map<String, Object> orgDataMap,
            Map<Long, OrgParam> orgParamMap, Set<Long> parentIds, List<Long> validOrgIds, Map<Long, DynamicObject> orgParentMap){
        // Finds parents of the valid organizations that are themselves still frozen in this view.
        QFilter viewFilter = new QFilter("view.number", "=", viewNumber);
        QFilter freezeFilter = new QFilter("isfreeze", "=", true);
        QFilter orgFilter = new QFilter("org", "in", parentIds);
        QFilter[] filters = new QFilter[] {freezeFilter, viewFilter, orgFilter};

        DynamicObject[] structObjArr = BusinessDataServiceHelper.load("bos_org_structure", this.getStructureFields(), filters, "longnumber");
        if(structObjArr == null || structObjArr.length == 0){
            return;
        }

        DynamicObject orgObj;
        long checkParentId;
        for (DynamicObject structObj : structObjArr) {
            // 得出组织
            orgObj = structObj.getDynamicObject("org");

            checkParentId = orgObj.getLong("id");
            // A frozen parent that is being unfrozen in this same batch does not block its
            // children. For example, with parent 3 and child 7 both submitted, child 7 passes.
            if(validOrgIds.contains(checkParentId)){
                continue;
            }

            // 找出父组织已封存的组织并渲染提示信息
            DynamicObject checkOrgObj = orgParentMap.get(checkParentId);
            if(checkOrgObj == null){
                continue;
            }
            long checkOrgId = checkOrgObj.getLong("id");
            String checkOrgNumber = checkOrgObj.getString("number");

            Map<String, Object> subDataMap = OrgTreeOrder.find(orgDataMap, checkOrgId);
            // When the child has no ordered subtree data, only the child fails. Otherwise the
            // child and every descendant fail with M00094, which names the child's number.
            if(subDataMap.isEmpty()){
                OrgMsgManager.generateFailMsg(orgParamMap.get(checkOrgId), OrgMessage.getMessage("M00094", checkOrgNumber));
            }else{
                // 添加下级组织id
                List<Long> subOrgIds = new ArrayList<>();
                subOrgIds.add(checkOrgId);

                // 找出并添加所有的下级组织id
                OrgTreeOrder.findChildrenId(subDataMap, subOrgIds, true);

                // 添加组织错误信息
                for (Long subOrgId : subOrgIds) {
                    OrgMsgManager.generateFailMsg(orgParamMap.get(subOrgId), OrgMessage.getMessage("M00094", checkOrgNumber));
                }
            }
        }
    }

    /**
     * 批量解封前将要解封的组织数据添加到云之家组织中，云之家中已存在的组织不再添加
     *
     * @param orgDataMap
     * @param orgParamMap
     * @param orgYzjIdMap 传入一个空对象，用于返回获取到的云之家组织id
     */
    private void addToYzjBeforeUnFreeze(Map<String, Object> orgDataMap, Map<Long, OrgParam> orgParamMap,
            Map<Long, String> orgYzjIdMap) {
        // 云之家的相关操作
        IYzjOrgService yzjService = YzjServiceFactory.getOrgService();
        // The service's current config decides whether Yunzhijia organizations are created at all.
        YzjConfig yzjConfig = yzjService.getConfig();
        // 同步模式不为3时，不去云之家创建组织
        if(YzjConfig.SYNCMODE_TO_CLOUDHUB != yzjConfig.getSyncMode()){
            return;
        }

        // 取出当前组织和下级组织数据集合
        List<Map<String, Object>> orgDataList = new ArrayList<>();
        // The root and its descendants from the ordered data are the candidates for Yunzhijia.
        orgDataList.add(orgDataMap);
        OrgTreeOrder.findChildren(orgDataMap, orgDataList, true);

        int count = orgDataList.size();
        List<YzjOrgParam> yzjOrgParamList = new ArrayList<>(count);

        // key=组织完整名称，value=组织id
        Map<String, Long> fullnameIdMap = new HashMap<>(count);
        Long id;
        String fullName;
        YzjOrgParam orgModel;
        OrgParam orgParam;
        for (Map<String, Object> orgData : orgDataList) {
            id = (Long)orgData.get("id");
            orgParam = orgParamMap.get(id);
            // 如果在前面的校验中已处理为错误数据，则本次忽略掉
            if(orgParam == null || !orgParam.isSuccess()){
                continue;
            }

            fullName = (String)orgData.get("fullname");
            // An organization with a blank full name gets no Yunzhijia id, because matching the id
            // back relies on the full name.
            if(StringUtils.isBlank(fullName)){
                continue;
            }

            orgModel = new YzjOrgParam();

            // 云之家组织的fullname等于组织的fullname
            orgModel.setFullname(fullName);
            orgModel.setSortCode((String)orgData.get("sortcode"));
            yzjOrgParamList.add(orgModel);

            // Full name is the join key back to the org id. Names duplicated within the batch
            // already failed the duplicate check.
            fullnameIdMap.put(fullName, id);
        }

        // key=完整名称，value=云之家完整信息
        Map<String, YzjOrgParam> yzjMap = new HashMap<>(yzjOrgParamList.size());

        // 去查询云之家组织中是否存在提交的组织
        this.findOrgFromYzj(yzjService, yzjOrgParamList, yzjMap);

        // 如果还有剩余值，则表示剩余的组织没有在云之家中查到，需要添加到云之家系统中
        if(!yzjOrgParamList.isEmpty()){
            // After the lookup, the list holds only organizations that were not found, and the add
            // call fills in their Yunzhijia ids.
            yzjService.add(yzjOrgParamList);

            // 云之家组织id为0时视为无效，置为空
            for (YzjOrgParam yzjOrgParam : yzjOrgParamList) {
                // A returned id of "0" is stored as "", which leads updateYzjInfoOfOrg to set
                // fyzjimorted false.
                if("0".equals(yzjOrgParam.getYzjOrgId())){
                    yzjOrgParam.setYzjOrgId("");
                }
                // Newly created organizations join the found ones in yzjMap under their full name.
                yzjMap.put(yzjOrgParam.getFullname(), yzjOrgParam);
            }
        }

        // 回写云之家组织id列表
        String fullName_;
        // Copies each Yunzhijia id back to its org id through the full name. Organizations with no
        // entry get null when save reads the map.
        for (Entry<String, YzjOrgParam> yzjEntry : yzjMap.entrySet()) {
            fullName_ = yzjEntry.getKey();
            id = fullnameIdMap.get(fullName_);
            if(id != null){
                orgYzjIdMap.put(id, yzjEntry.getValue().getYzjOrgId());
            }
        }
    }

    /**
     * 查询云之家组织信息，key=完整名称，value=云之家完整信息
     *
     * @param yzjService
     * @param yzjOrgParamList
     * @param yzjMap
     */
    private void findOrgFromYzj(IYzjOrgService yzjService, List<YzjOrgParam> yzjOrgParamList,
            Map<String, YzjOrgParam> yzjMap) {
        // Queries Yunzhijia with the whole candidate list in a single call.
        List<Map<String, Object>> orgMapList = yzjService.get(1, yzjOrgParamList);
        if(Utils.isListEmpty(orgMapList)){
            return;
        }

        String yzjOrgId, department;
        Iterator<YzjOrgParam> iterator;
        YzjOrgParam orgModel;
        for (Map<String, Object> orgMap : orgMapList) {
            // String.valueOf turns a missing value into the text "null", which then matches no
            // department.
            yzjOrgId = String.valueOf(orgMap.get("id"));
            department = String.valueOf(orgMap.get("department"));

            iterator = yzjOrgParamList.iterator();
            while (iterator.hasNext()) {
                orgModel = iterator.next();

                // Each returned record is matched against the remaining candidates by department
                // value.
                if(department.equals(orgModel.getDepartment())) {
                    orgModel.setYzjOrgId(yzjOrgId);
                    yzjMap.put(orgModel.getFullname(), orgModel);

                    // 如果值在云之家存在了，则不需要提交给云之家进行创建
                    iterator.remove();
                    // Stops at the first match, so one returned record fills at most one
                    // candidate.
                    break;
                }
            }
        }
    }

}
