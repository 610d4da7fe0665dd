/*
 * Applies a sync task's pending org report rows to the local admin org (bos_adminorg) and org
 * structure (bos_org_structure) tables. sync gathers the ids of the task's org reports with status
 * "0", and syncByReportId loads them. If there is a single "add rootOrg" report, that report alone
 * creates the root and the run stops. Otherwise each report's entries are sorted into add,
 * unfreeze, freeze, move, id, name and sort buckets, and the buckets are applied in a fixed order
 * inside one transaction, after which the reports are saved and the org caches cleared. taskId,
 * userId and exeTime are fixed in the constructor and stamped on the rows these methods build or
 * edit.
 */
package kd.bos.org.yunzhijia.diff.impl.org;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.history.OrgHistoryUtils;
import kd.bos.org.manager.CacheManager;
import kd.bos.org.model.OrgParam;
import kd.bos.org.utils.OrgUtils;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.org.utils.Utils;
import kd.bos.org.utils.YzjSyncUtils;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncCache;
import kd.bos.org.yunzhijia.model.SyncContextParam;
import kd.bos.org.yunzhijia.model.SyncInnerObject;
import kd.bos.org.yunzhijia.model.SyncOutterObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.model.YzjConfig;

/**
 * @Description 同步云之家组织到组织表
 */
public class OrgSyncOperation {

    private static final Log log = LogFactory.getLog(OrgSyncOperation.class);

    // 任务id
    private long taskId;

    // 当前登录用户
    private String userId = "100";

    // 当前时间
    private Date exeTime = null;

    /**
     * Null until syncByReportId loads it. isAddRootOrg and the classification loop read its ignore
     * list afterwards, so neither can run before that load.
     */
    private YzjConfig yzjConfig;

    /**
     * The field default for userId is always replaced here by the request's user id. exeTime is
     * taken once, so every creation or modification time written in one run is the same instant.
     */
    public OrgSyncOperation(SyncContextParam contextParam){
        this.taskId = contextParam.getTaskId();

        RequestContext context = RequestContext.get();
        this.userId = context.getUserId();

        this.exeTime = new Date();
    }

    /**
     * 同步组织
     * @return
     */
    public boolean sync(){
        // Only reports of this task, of data type "org", with status "0" are picked up. The run
        // writes 1 on success, 4 when an operation is ignored and 0 when a freeze fails, so
        // reports that succeeded or were ignored are not processed again.
        QFilter taskFilter = new QFilter("task","=",taskId);
        QFilter typeFilter = new QFilter("datatype","=","org");
        QFilter statusFilter = new QFilter("status","=",Integer.toString(0));
        QFilter[] filters = new QFilter[]{taskFilter,typeFilter,statusFilter};

        // Only ids are read here; the full reports, with their entries, are loaded again in
        // syncByReportId.
        DynamicObjectCollection reportCol = QueryServiceHelper.query("bos_yzj_syncreport","id",filters);

        // Nothing is pending, so the run counts as successful.
        if(Utils.isListEmpty(reportCol)){
            log.debug("无同步数据");
            return true;
        }

        List<Long> reportIds = new ArrayList<>(reportCol.size());
        for(DynamicObject report : reportCol){
            reportIds.add(report.getLong("id"));
        }
        return this.syncByReportId(reportIds);
    }
    /**
     * The task, type and status filters are applied again on top of the given ids, so ids that
     * belong to another task or have already been processed drop out and the method returns true.
     */
    public boolean syncByReportId(List<Long> reportIds){
        if(Utils.isListEmpty(reportIds)){
            return true;
        }

        YzjSyncCache.updateTaskProgress(ResManager.loadKDString("正在更新组织信息到当前系统，请稍等...","OrgSyncOperation_0","bos-org-formplugin"));

        // 同步结果
        String selectFields = "id,syncobject,yzjdataid,erpdataid,entryentity.yzjvalue,entryentity.erpvalue,status,modifier,modifytime,entryentity.operation,entryentity.property,entryentity.description";
        QFilter idFilter = new QFilter("id","in",reportIds);
        QFilter taskFilter = new QFilter("task","=",taskId);
        QFilter typeFilter = new QFilter("datatype","=","org");
        QFilter statusFilter = new QFilter("status","=",Integer.toString(0));

        QFilter[] filters = new QFilter[]{idFilter,taskFilter,typeFilter,statusFilter};
        // The reports are loaded as editable objects because their status, description and
        // modifier fields are changed below and then saved.
        DynamicObject[] reportArr = BusinessDataServiceHelper.load("bos_yzj_syncreport",selectFields,filters);
        if(reportArr == null || reportArr.length ==0){
            log.debug("无同步数据");
            return true;
        }
        //获取云之家配置参数
        this.yzjConfig = YzjConfigServiceHelper.getConfig();
        // A first transaction covers only the root case. When isAddRootOrg handles it, the report
        // is already saved inside this transaction and the method returns without building any
        // buckets.
        try(TXHandle h = TX.required()){
            try{
                if(this.isAddRootOrg(reportArr)){
                    return true;
                }
            }catch(Exception e){
                // Any failure rolls back the root creation and the report save, then surfaces as a
                // business exception carrying the cause's message.
                h.markRollback();
                log.info("同步根组织时发生异常："+e.getMessage(),e);
                //抛出异常页面弹框提示客户
                throw new KDBizException(ResManager.loadKDString("同步根组织时发生异常：","OrgSyncOperation_1","bos-org-formplugin") + e.getMessage());
            }
        }

        // 同步ID映射表
        Map<Long,String> idMap = new HashMap<>();
        // 同步名称映射表
        Map<Long,String> nameMap = new HashMap<>();
        // 同步排序码映射表
        Map<String,String> sortMap = new HashMap<>();

        // 操作列表
        SyncOutterObject addList = new SyncOutterObject();    // 新增组织
        // The Inner buckets are keyed by local org id; the Outter buckets are keyed by the cloud
        // id string, because new orgs have no local id yet and moves and sort updates look rows up
        // by cloud id.
        SyncInnerObject unFreezeList = new SyncInnerObject();    // 解封组织
        SyncInnerObject freezeList = new SyncInnerObject();    // 封存组织
        SyncOutterObject moveList = new SyncOutterObject();     // 上级组织调动
        SyncInnerObject updateIdList = new SyncInnerObject();   // 公开码更新
        SyncInnerObject updateNameList = new SyncInnerObject();   // 名称更新
        SyncOutterObject updateSortList = new SyncOutterObject();  // 排序码更新

        // Collects the local ids of reports that carry an erpdataid; it feeds the "after" backup
        // once all buckets have been applied.
        List<Long> orgIds = new ArrayList<>(reportArr.length);
        String exeUserId = RequestContext.get().getUserId();

        //获取企业定制，是否需要将云之家上的新增、编辑、冻结、解封等操作，忽略
        List<String> orgIgnoreOperations = yzjConfig.getOrgIgnoreOperations();

        // 按操作分类同步数据
        for(DynamicObject report : reportArr){
            // 先默认覆盖成功,如有失败则覆盖掉
            report.set("status",1);

            // A report without erpdataid, such as one for a new org, keeps erpDataId at 0 and gets
            // no idMap entry.
            String yzjDataId = report.getString("yzjdataid");
            long erpDataId = 0;

            if(StringUtils.isNotBlank(report.get("erpdataid"))){
                erpDataId = report.getLong("erpdataid");
                // idMap links a local org id to the report's cloud id; unFreeze and updateId write
                // these values back as the org's cloud id.
                idMap.put(erpDataId,yzjDataId);
                orgIds.add(erpDataId);
            }

            // Each entry routes the whole report into a bucket, so a report with several entries
            // can reach several buckets; each bucket map keeps one report per key.
            DynamicObjectCollection entryentityCol = report.getDynamicObjectCollection("entryentity");
            for(DynamicObject entryObj : entryentityCol){
                String operation = entryObj.getString("operation");
                switch (operation){
                    //新增组织
                    case "add" :
                        //根据企业定制参数，判断是否需要同步该操作的记录
                        if(orgIgnoreOperations.contains("add")){
                            //忽略同步
                            report.set("status",4);
                            // Status 4 marks the report as ignored by configuration, and the
                            // entry's description records why.
                            entryObj.set("description", OrgMessage.getMessage("M00056"));
                            break;
                        }

                        // The cloud id goes into the add list; the report is kept so the add step
                        // can find it by that id.
                        addList.getOutterList().add(yzjDataId);
                        addList.getOutterMap().put(yzjDataId,report);
                        break;
                    case "unfreeze" :
                        //根据企业定制参数，判断是否需要同步该操作的记录
                        if(orgIgnoreOperations.contains("unfreeze")){
                            //忽略同步
                            report.set("status",4);
                            entryObj.set("description", OrgMessage.getMessage("M00059"));
                            break;
                        }

                        // Unfreeze is keyed by local id, because it reuses updateId, which loads
                        // rows by org id.
                        unFreezeList.getInnerList().add(erpDataId);
                        unFreezeList.getInnerMap().put(erpDataId,report);
                        break;
                    case "freeze" :
                        //根据企业定制参数，判断是否需要同步该操作的记录
                        if(orgIgnoreOperations.contains("freeze")){
                            //忽略同步
                            report.set("status",4);
                            entryObj.set("description", OrgMessage.getMessage("M00058"));
                            break;
                        }

                        freezeList.getInnerList().add(erpDataId);
                        freezeList.getInnerMap().put(erpDataId,report);
                        break;
                    case "move" :
                        //根据企业定制参数，判断是否需要同步该操作的记录
                        if(orgIgnoreOperations.contains("move")){
                            //忽略同步
                            report.set("status",4);
                            entryObj.set("description", OrgMessage.getMessage("M00060"));
                            break;
                        }

                        // Move is keyed by cloud id; the move step reads the new parent from the
                        // cloud-side backup rows.
                        moveList.getOutterList().add(yzjDataId);
                        moveList.getOutterMap().put(yzjDataId,report);
                        break;
                    // Every operation other than add, unfreeze, freeze and move is treated as an
                    // edit and dispatched by the changed property.
                    default :
                        //编辑操作，存在都是更新操作的情况
                        //根据企业定制参数，判断是否需要同步该操作的记录
                        if(orgIgnoreOperations.contains("edit")){
                            //忽略同步
                            report.set("status",4);
                            entryObj.set("description", OrgMessage.getMessage("M00057"));
                            break;
                        }

                        //更新操作中，对应字段进行更新
                        String property = entryObj.getString("property");
                        // A full name change goes to the move step, which copies fullname, level
                        // and parent from the cloud-side row.
                        if("fullname".equals(property)){
                            moveList.getOutterList().add(yzjDataId);
                            moveList.getOutterMap().put(yzjDataId,report);
                        }else if("id".equals(property) || "yzjorgid".equals(property) || "rootId".equals(property)){
                            updateIdList.getInnerList().add(erpDataId);
                            updateIdList.getInnerMap().put(erpDataId,report);
                        }else if("name".equals(property) || "rootName".equals(property)){
                            updateNameList.getInnerList().add(erpDataId);
                            updateNameList.getInnerMap().put(erpDataId,report);
                            // The new name is taken from the entry's cloud-side value and keyed by
                            // local id for OrgViewUtils.updateOrgName.
                            nameMap.put(erpDataId,entryObj.getString("yzjvalue"));
                        }else if("sortcode".equals(property)){
                            updateSortList.getOutterList().add(yzjDataId);
                            updateSortList.getOutterMap().put(yzjDataId,report);
                            // The new sort code is keyed by cloud id, matching the yzjorgid lookup
                            // in updateSort.
                            sortMap.put(yzjDataId, entryObj.getString("yzjvalue"));
                        }
                }
            }

            // Every loaded report is stamped with the executing user and the run time, whatever
            // bucket it went to.
            report.set("modifier",exeUserId);
            report.set("modifytime",exeTime);
        }
        //开启新事务，执行同步保存操作
        try(TXHandle h1 = TX.required()){
            try{
                add(addList);
                unFreeze(unFreezeList,idMap);
                updateId(updateIdList,idMap);
                updateName(updateNameList,nameMap);
                updateSort(updateSortList,sortMap);
                move(moveList);
                freeze(freezeList);

                // The save persists the statuses from the loop and any 0 statuses written back by
                // a failed freeze.
                SaveServiceHelper.save(reportArr);

                // The org, admin org and org structure caches are removed after the writes, so
                // later reads do not return rows from before the sync.
                CacheManager.removeCache("bos_org");
                CacheManager.removeCache("bos_adminorg");
                CacheManager.removeCache("bos_org_structure");

                // Takes an "after" snapshot of the orgs named by the reports, to go with the
                // backup the task keeps.
                OrgSyncBackup.saveErpDataById(taskId,"after",orgIds);
                // 清理权限缓存数据，防止对用户数据权限造成影响
                PermissionServiceHelper.clearAllCache();
            }catch(Exception e1){
                log.info("同步云之家人员信息到苍穹发生异常："+e1.getMessage(),e1);
                // On any failure the whole batch is rolled back, report statuses included, and the
                // error is raised again as a business message.
                h1.markRollback();
                //抛出异常页面弹框提示客户
                throw new KDBizException(BaseMessage.getMessage("M00061", e1.getMessage()));
            }
        }
        return true;
    }

    /**
     * 添加根组织
     */
    private boolean isAddRootOrg(DynamicObject[] reportArr){
        // The root case applies only when exactly one report is loaded and its first entry is an
        // add of property "rootOrg". In every other case, including a report with no entries, the
        // method returns false.
        if(reportArr.length == 1){
            DynamicObject reportObj = reportArr[0];
            DynamicObjectCollection proCol = reportObj.getDynamicObjectCollection("entryentity");
            if(Utils.isListEmpty(proCol)){
                return false;
            }

            DynamicObject proEntity = proCol.get(0);
            if("add".equals(proEntity.getString("operation")) && "rootOrg".equals(proEntity.getString("property"))){
                //处理策略是否要忽略add操作
                List<String> orgIgnoreOperations = yzjConfig.getOrgIgnoreOperations();
                // If the configuration ignores adds, no root is created, but the report is still
                // saved with status 4 and the method returns true.
                if(orgIgnoreOperations.contains("add")){
                    //忽略同步
                    reportObj.set("status",4);
                    proEntity.set("description", OrgMessage.getMessage("M00056"));
                } else {
                    //未忽略新增操作，创建根组织
                    OrgParam orgParam = new OrgParam();
                    orgParam.setName(reportObj.getString("syncobject"));
                    orgParam.setYzjOrgId(reportObj.getString("yzjdataid"));
                    OrgUnitServiceHelper.addRoot(orgParam);

                    reportObj.set("status",1);
                    reportObj.set("modifier",userId);
                    reportObj.set("modifytime",exeTime);
                }

                // The report is saved in both branches, inside the caller's transaction.
                SaveServiceHelper.save(reportArr);
                return true;
            }
        }
        return false;
    }

    /**
     * 新增云之家新增组织
     * @param addObj
     */
    private boolean add(SyncOutterObject addObj){
        // Creates the new orgs with their structure rows, level by level, so that parents always
        // exist before their children are linked.
        List<String> yzjDataIds = addObj.getOutterList();
        if(Utils.isListEmpty(yzjDataIds)){
            return true;
        }

        YzjSyncCache.updateTaskProgress(ResManager.loadKDString("正在执行新增云之家组织到当前系统的操作，请稍等...","OrgSyncOperation_2","bos-org-formplugin"));

        // 云之家组织信息(按层级顺序分类)
        TreeMap<Integer,Map<String,DynamicObject>> orgLevelMap = new TreeMap<>();
        // 父节点id
        List<String> parentIds = new ArrayList<>(yzjDataIds.size());
        // 查询云之家组织对象(层级从小到大)
        int count = this.getYzjOrgDataById(yzjDataIds,orgLevelMap,parentIds);
        // When no cloud-side rows are found for the ids, nothing is written and the step returns
        // false.
        if(count == 0){
            log.info("查询云之家组织信息失败");
            return false;
        }

        // 更新内部组织映射表
        Map<String,Long> orgIdMap = new HashMap<>(count);
        // 更新内部组织长编码映射表
        Map<String,String> longnumberMap = new HashMap<>(count);
        // 根据父节点查询组织映射表
        this.getErpOrgDataById(parentIds,orgIdMap,longnumberMap);

        // If no code rule service is registered, the implementation class is created by name
        // instead.
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        if (codeRuleService == null) {
            codeRuleService = (ICodeRuleService)TypesContainer.createInstance("kd.bos.coderule.service.CodeRuleServiceImp");
        }
        // orgList collects new bos_adminorg rows and adminOrgList collects the matching
        // bos_org_structure rows; entries at the same position belong to the same org.
        List<DynamicObject> orgList = new ArrayList<>(count);              // 行政组织
        List<DynamicObject> adminOrgList = new ArrayList<>(count);    // 组织单元
        int index = 0;
        DynamicObject orgObj = BusinessDataServiceHelper.newDynamicObject("bos_adminorg");
        List<Long> orgIds = new ArrayList<>(count);
        // 匹配组织pattern
        Map<Integer,Long> patternMap = OrgUtils.getOrgPatternMap();
        // Numbers for all count orgs are requested in one batch; orgObj is a blank admin org used
        // as the code rule's template.
        String[] orgNumbers = codeRuleService.getBatchNumber("bos_adminorg", orgObj, "", count);
        int numberIndex = 0;
        String number = "";
        // Ids are reserved as one batch of count, and one id is taken for each cloud row.
        long[] orgIdArr = ORM.create().genLongIds("bos_adminorg",count);
        int idIndex = 0;
        // Levels are visited in ascending order, and each new org is registered in orgIdMap and
        // longnumberMap. Example: new A at level 2 under an existing R with longnumber "01", then
        // new B at level 3 under A. A gets "01!numA", and B then finds A and gets "01!numA!numB".
        for(Map.Entry<Integer,Map<String,DynamicObject>> levelEntry : orgLevelMap.entrySet()){
            Map<String,DynamicObject> orgMap = levelEntry.getValue();
            for(Map.Entry<String,DynamicObject> entry : orgMap.entrySet()){
                DynamicObject yzjOrg = entry.getValue();
                String yzjOrgId = yzjOrg.getString("yzjorgid");

                // If the code rule returns fewer numbers than needed, the number becomes the
                // current milliseconds followed by a running counter, for example the millisecond
                // value with "0" appended, then with "1".
                if (orgNumbers != null && orgNumbers.length > numberIndex) {
                    number = orgNumbers[numberIndex++];
                } else {
                    number = String.valueOf(System.currentTimeMillis()) + index++;
                }

                // 更新组织对应编码
                yzjOrg.set("number",number);
                // 组织id
                long orgId = orgIdArr[idIndex++];
                // 生成行政组织对象
                DynamicObject orgUnitObj = this.genOrg(yzjOrg,orgId);
                // 匹配自定义pattern
                OrgUtils.matchOrgPattern(patternMap, orgUnitObj.getString("name"), orgUnitObj);

                // The org's id and cloud id are registered before genOrgStructure is called,
                // because genOrgStructure reads orgIdMap for the row's own org field.
                orgIds.add(orgId);
                orgIdMap.put(yzjOrgId,orgId);
                // 生成组织单元
                DynamicObject adminOrg = this.genOrgStructure(yzjOrg, orgIdMap, longnumberMap, 1);
                // With no known parent, neither row is saved and the mapping is removed, so
                // children in deeper levels find no parent and are skipped as well.
                if(adminOrg == null){
                    orgIdMap.remove(yzjOrgId);
                    continue;
                }

                orgList.add(orgUnitObj);
                adminOrgList.add(adminOrg);

                // The new longnumber is recorded so children in later levels can build their paths
                // from it.
                longnumberMap.put(yzjOrgId,adminOrg.getString("longnumber"));
            }
        }

        // Admin org rows are saved before the structure rows that refer to them.
        SaveServiceHelper.save(orgList.toArray(new DynamicObject[orgList.size()]));
        SaveServiceHelper.save(adminOrgList.toArray(new DynamicObject[adminOrgList.size()]));

        // The parents of the new orgs get their leaf flags recomputed, since every new structure
        // row is created as a leaf.
        YzjSyncUtils.updateOrgParentIsLeaf(parentIds);

        // Records an "after" snapshot of the new orgs, and the two calls after it record org and
        // structure history for them.
        OrgSyncBackup.saveErpDataById(taskId,"after",orgIds);


        OrgHistoryUtils.saveOrgHistory(orgIds);
        OrgHistoryUtils.saveOrgStructureHistory(orgIds);

        return true;
    }

    /**
     * 根据云之家id,查询组织单元信息
     * @param yzjOrgIds
     * @param orgIdMap
     * @param longnumberMap
     */
    private void getErpOrgDataById(List<String> yzjOrgIds,Map<String,Long> orgIdMap,Map<String,String> longnumberMap){

        // 查询行政组织视图
        String selectFields = "id,org,yzjorgid,longnumber,isfreeze";
        // Only structure rows in view "01" are read, ordered by level.
        QFilter viewFilter = OrgViewUtils.getOrgViewFilter("01");
        QFilter idFilter = new QFilter("yzjorgid","in",yzjOrgIds);

        QFilter[] filters = new QFilter[]{viewFilter,idFilter};
        DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org_structure",selectFields,filters,"level");

        if(Utils.isListEmpty(orgCol)){
            return;
        }

        for(DynamicObject org : orgCol){
            String yzjOrgId = org.getString("yzjorgid");
            // When several rows share a cloud id, a frozen row never replaces one already stored,
            // while a row that is not frozen does. If an active row is present, it wins over
            // frozen ones.
            if(orgIdMap.containsKey(yzjOrgId) && org.getBoolean("isfreeze")){
                continue;
            }
            orgIdMap.put(yzjOrgId,org.getLong("org"));
            longnumberMap.put(yzjOrgId, org.getString("longnumber"));
        }
    }

    /**
     * 根据云之家ID，查询云之家组织关系表
     * @param yzjDataIds
     * @param orgLevelMap
     * @return
     */
    private int getYzjOrgDataById(List<String> yzjDataIds,TreeMap<Integer,Map<String,DynamicObject>> orgLevelMap, List<String> parentIds){
        // Groups the cloud-side rows into one map per level. A level's map is created on its first
        // row and put back into the TreeMap after each row is added.
        DynamicObjectCollection yzjOrgCol = this.getYzjOrgDataById(yzjDataIds);
        if(Utils.isListEmpty(yzjOrgCol)){
            return 0;
        }

        for(DynamicObject org : yzjOrgCol){
            int level = org.getInt("level");
            Map<String,DynamicObject> orgMap = orgLevelMap.get(level);
            if(orgMap == null){
                orgMap = new HashMap<>();
            }

            orgMap.put(org.getString("yzjorgid"),org);
            orgLevelMap.put(level, orgMap);
            // Parent ids are collected as they appear, repeats included; they are used both for
            // the parent lookup and for the leaf update.
            parentIds.add(org.getString("yzjparentorgid"));

        }
        // The total number of rows returned, not the number of levels.
        return yzjOrgCol.size();
    }
    /**
     * A flat variant for move, which needs no level grouping; when nothing is found, orgMap and
     * parentIds are left empty.
     */
    private void getYzjOrgDataById(List<String> yzjDataIds,Map<String,DynamicObject> orgMap, List<String> parentIds){
        DynamicObjectCollection yzjOrgCol = this.getYzjOrgDataById(yzjDataIds);
        if(Utils.isListEmpty(yzjOrgCol)){
            return;
        }

        for(DynamicObject org : yzjOrgCol){
            orgMap.put(org.getString("yzjorgid"),org);
            parentIds.add(org.getString("yzjparentorgid"));

        }
    }
    /**
     * Reads this task's cloud-side snapshot rows from the backup table whose parent backup type is
     * "cloud-hub", ordered by level.
     */
    private DynamicObjectCollection getYzjOrgDataById(List<String> yzjDataIds){
        String selectFields = this.getOrgStructureFields();
        QFilter taskFilter = new QFilter("org.task","=",taskId);
        QFilter idFilter = new QFilter("yzjorgid","in",yzjDataIds);
        QFilter backTypeFilter = new QFilter("org.backuptype","=","cloud-hub");

        QFilter[] filters = new QFilter[]{taskFilter,idFilter,backTypeFilter};
        return QueryServiceHelper.query("bos_yzj_orgstructure",selectFields,filters,"level");
    }

    /**
     * 查询字段
     * @return
     */
    private String getOrgStructureFields(){
        // One field list is shared by both structure tables; org.name and org.number are given the
        // aliases name and number.
        StringBuilder selectFields = new StringBuilder();
        selectFields.append("id,org,org.name name,org.number number,parent");
        selectFields.append(",yzjorgid,yzjparentorgid,longnumber,fullname,level,sortcode");
        selectFields.append(",isfreeze,sealuptime,modifier,modifytime");
        return selectFields.toString();
    }

    /**
     * 生成行政组织参数对象
     * @param yzjOrg
     * @param id
     * @return
     */
    private DynamicObject genOrg(DynamicObject yzjOrg,long id){
        // The id is used as masterid too. Precondition: add has already written the generated
        // number into yzjOrg, and genOrg copies it from there.
        DynamicObject orgObj = BusinessDataServiceHelper.newDynamicObject("bos_adminorg");
        orgObj.set("id", id);
        orgObj.set("masterid",id);
        orgObj.set("number",yzjOrg.get("number"));
        orgObj.set("name",yzjOrg.get("name"));
        orgObj.set("fyzjorgid",yzjOrg.get("yzjorgid"));
        orgObj.set("fyzjimorted", true);
        orgObj.set("creator",userId);
        orgObj.set("createtime",exeTime);
        orgObj.set("enable",1);
        orgObj.set("status","C");
        orgObj.set("fisadministrative",1);

        return orgObj;
    }

    /**
     * 生成组织单元参数对象
     * @param yzjOrg
     * @param orgIdMap
     * @param longnumberMap
     * @param viewId
     * @return
     */
    private DynamicObject genOrgStructure(DynamicObject yzjOrg,Map<String,Long> orgIdMap,Map<String,String> longnumberMap,long viewId){
        // Returns null when the parent's cloud id is not yet mapped to a local org. The caller
        // treats that as "skip this org".
        String yzjParentOrgId = yzjOrg.getString("yzjparentorgid");
        if(!orgIdMap.containsKey(yzjParentOrgId)){
            return null;
        }

        long parentId = orgIdMap.get(yzjParentOrgId);
        DynamicObject orgStructure = BusinessDataServiceHelper.newDynamicObject("bos_org_structure");
        // The structure row gets its own id, generated one at a time, separate from the org id
        // batch.
        long id = ORM.create().genLongId("bos_org_structure");
        orgStructure.set("id", id);
        orgStructure.set("masterid", id);
        // 云之家ID
        String yzjOrgId = yzjOrg.getString("yzjorgid");
        orgStructure.set("yzjorgid", yzjOrgId);
        // The org link comes from orgIdMap, so the caller must register the new org's id under its
        // cloud id before this call.
        orgStructure.set("org", orgIdMap.get(yzjOrgId));
        orgStructure.set("yzjparentorgid", yzjParentOrgId);
        orgStructure.set("parent", parentId);
        // 层级
        orgStructure.set("level", yzjOrg.get("level"));
        // 长编码
        String longnumber = longnumberMap.get(yzjParentOrgId)+"!"+yzjOrg.getString("number");
        orgStructure.set("longnumber",longnumber);
        //全称
        orgStructure.set("fullname",yzjOrg.get("fullname"));
        // 排序码
        orgStructure.set("sortcode",yzjOrg.get("sortcode"));
        orgStructure.set("creator", userId);
        orgStructure.set("createtime", exeTime);
        orgStructure.set("enable",1);
        // New rows start unfrozen and as leaves; add corrects the parents' leaf flags afterwards.
        orgStructure.set("isfreeze",0);
        orgStructure.set("isleaf",1);
        orgStructure.set("status","C");
        orgStructure.set("view", viewId);
        orgStructure.set("isctrlunit", true);
        return orgStructure;
    }

    /**
     * 解冻云之家组织
     * @param unFreezeObj
     * @param idMap
     * @return
     */
    private boolean unFreeze(SyncInnerObject unFreezeObj,Map<Long,String> idMap){
        // Unfreeze is done by updateId. Its structure step clears isfreeze and sealuptime and
        // writes the cloud id again from idMap.
        return this.updateId(unFreezeObj, idMap);
    }

    /**
     * 封存云之家组织
     * @param innerObj
     */
    private boolean freeze(SyncInnerObject innerObj){
        // Builds one OrgParam per org marked as a sync call. After OrgUnitServiceHelper.freeze
        // runs, each param is read for success and message.
        List<Long> orgIds = innerObj.getInnerList();
        if(Utils.isListEmpty(orgIds)){
            return true;
        }
        YzjSyncCache.updateTaskProgress(ResManager.loadKDString("正在执行封存当前系统的行政组织的操作，请稍等...","OrgSyncOperation_3","bos-org-formplugin"));

        List<OrgParam> orgParamList = new ArrayList<>(orgIds.size());
        for(long orgId : orgIds){
            OrgParam orgParam = new OrgParam();
            orgParam.setId(orgId);
            orgParam.setYzjSync(true);
            orgParamList.add(orgParam);
        }
        Map<Long,DynamicObject> reportMap = innerObj.getInnerMap();
        OrgUnitServiceHelper.freeze(orgParamList);

        for(OrgParam orgParam : orgParamList){
            if(!orgParam.isSuccess()){
                // 封存不成功，则覆盖同步失败，用冻结失败信息覆盖描述信息
                DynamicObject report = reportMap.get(orgParam.getId());
                report.set("status",0);

                DynamicObjectCollection reportEntryCol = report.getDynamicObjectCollection("entryentity");
                if(Utils.isListEmpty(reportEntryCol)){
                    continue;
                }

                DynamicObject reportEntryObj = reportEntryCol.get(0);
                reportEntryObj.set("description",orgParam.getMsg());
            }
        }

        // History is recorded for all requested orgs, failed ones included.
        OrgHistoryUtils.saveOrgHistory(orgIds);
        OrgHistoryUtils.saveOrgStructureHistory(orgIds);
        return true;
    }

    /**
     * 组织调动
     * @param outterObj
     */
    private boolean move(SyncOutterObject outterObj){
        // 云之家ID(组织)
        List<String> yzjDataIds = outterObj.getOutterList();
        // Re-parents orgs to the parent that the cloud-side snapshot gives, then rebuilds the
        // paths of their descendants.
        if(Utils.isListEmpty(yzjDataIds)){
            return true;
        }

        YzjSyncCache.updateTaskProgress(ResManager.loadKDString("正在执行更新当前系统行政组织“上级组织”的操作，请稍等...","OrgSyncOperation_4","bos-org-formplugin"));
        int count = yzjDataIds.size();
        // 云之家组织信息
        Map<String,DynamicObject> orgMap = new HashMap<>(count);
        // 父节点id
        List<String> parentIds = new ArrayList<>(count);
        this.getYzjOrgDataById(yzjDataIds,orgMap,parentIds);

        // No cloud-side rows for these ids means there is nothing to move; the step returns false
        // without writing.
        if(orgMap.isEmpty()){
            log.info("查询云之家组织信息失败");
            return false;
        }

        String selectFields = this.getOrgStructureFields();
        QFilter idFilter = new QFilter("yzjorgid","in",yzjDataIds);
        QFilter viewFilter = OrgViewUtils.getOrgViewFilter("01");
        QFilter[] filters = new QFilter[]{idFilter,viewFilter};
        // Local structure rows of the moved orgs are loaded in view "01", sorted by longnumber.
        DynamicObject[] erpOrgArr = BusinessDataServiceHelper.load("bos_org_structure",selectFields,filters,"longnumber");
        if(erpOrgArr == null || erpOrgArr.length ==0){
            return true;
        }

        // 更新内部组织映射集合
        Map<String,DynamicObject> parentOrgMap = this.getErpOrgById(parentIds);
        List<Long> orgIds = new ArrayList<>(erpOrgArr.length);
        List<String> longNumberList = new ArrayList<>(erpOrgArr.length);
        for(DynamicObject org : erpOrgArr){
            // The old longnumber is kept before it changes, so moveSubOrg can find the descendants
            // under the old path.
            longNumberList.add(org.getString("longnumber"));
            String yzjOrgId = org.getString("yzjorgid");
            // The old parent's cloud id is added too, so both the old and the new parent get their
            // leaf flags recomputed.
            parentIds.add(org.getString("yzjparentorgid"));
            DynamicObject yzjOrg = orgMap.get(yzjOrgId);
            if(yzjOrg == null){
                continue;
            }

            String yzjParentId = yzjOrg.getString("yzjparentorgid");
            DynamicObject parentStrucObj = parentOrgMap.get(yzjParentId);
            // If the new parent has no local structure row, the org is left unchanged.
            if(parentStrucObj == null){
                continue;
            }

            org.set("yzjparentorgid",yzjParentId);
            org.set("fullname",yzjOrg.get("fullname"));
            org.set("level", yzjOrg.get("level"));

            DynamicObject parentOrg = parentStrucObj.getDynamicObject("org");
            if(parentOrg != null) {
                org.set("parent", parentOrg.getLong("id"));
            }

            DynamicObject orgEntity = org.getDynamicObject("org");
            if(orgEntity != null) {
                // The path is rebuilt under the new parent, for example parent "01!02" with number
                // "05" gives "01!02!05".
                String longnumber = parentStrucObj.getString("longnumber") + "!" + orgEntity.getString("number");
                org.set("longnumber", longnumber);
                orgIds.add(orgEntity.getLong("id"));
            }
            org.set("modifier",userId);
            org.set("modifytime", exeTime);
            // The moved row is registered under its own cloud id, so its children find its new
            // path in moveSubOrg.
            parentOrgMap.put(yzjOrgId, org);
        }

        SaveServiceHelper.save(erpOrgArr);

        // 更新叶子节点
        YzjSyncUtils.updateOrgParentIsLeaf(parentIds,"01");
        // 更新子节点
        this.moveSubOrg(longNumberList,parentOrgMap);

        OrgHistoryUtils.saveOrgHistory(orgIds);
        OrgHistoryUtils.saveOrgStructureHistory(orgIds);
        return true;
    }

    /**
     * 根据云之家ID，查询组织单元信息
     * @param yzjorgIds
     * @return
     */
    private Map<String,DynamicObject> getErpOrgById(List<String> yzjorgIds){
        // 查询组织单元视图
        String selectFields = this.getOrgStructureFields();
        QFilter viewFilter = OrgViewUtils.getOrgViewFilter("01");
        QFilter idFilter = new QFilter("yzjorgid","in",yzjorgIds);
        QFilter[] filters = new QFilter[]{viewFilter,idFilter};
        // Returns an empty map when no row matches. Otherwise it applies the same rule as
        // getErpOrgDataById, so active rows are preferred over frozen ones with the same cloud id.
        DynamicObject[] orgArr = BusinessDataServiceHelper.load("bos_org_structure",selectFields,filters,"level");
        if(orgArr == null || orgArr.length ==0){
            return new HashMap<>(0);
        }

        Map<String,DynamicObject> orgMap = new HashMap<>(orgArr.length);
        for(DynamicObject org : orgArr){
            String yzjOrgId = org.getString("yzjorgid");
            if(orgMap.containsKey(yzjOrgId) && org.getBoolean("isfreeze")){
                continue;
            }
            orgMap.put(yzjOrgId,org);
        }

        return orgMap;
    }

    /**
     * 更新子项组织单元
     * @param longNumberList
     * @param parentOrgMap
     */
    private boolean moveSubOrg(List<String> longNumberList,Map<String,DynamicObject> parentOrgMap){
        String selectFields = this.getOrgStructureFields();
        QFilter viewFilter = OrgViewUtils.getOrgViewFilter("01");
        // The filter is built from the moved orgs' old longnumbers collected in move.
        QFilter subFilter = OrgViewUtils.genSoleLongNumberFilter(longNumberList,false);
        QFilter[] filters = new QFilter[]{viewFilter,subFilter};
        DynamicObject[] orgArr = BusinessDataServiceHelper.load("bos_org_structure",selectFields,filters,"level");
        if(orgArr == null || orgArr.length ==0){
            return true;
        }
        // The rows are ordered by level, and each updated row is registered in parentOrgMap under
        // its own cloud id, so deeper descendants are rebuilt on their parent's new data.
        for(DynamicObject org : orgArr){
            // A row whose parent has not been registered keeps its current parent, level and path.
            String yzjParentId = org.getString("yzjparentorgid");
            DynamicObject parentStrucObj = parentOrgMap.get(yzjParentId);
            if(parentStrucObj == null){
                continue;
            }

            DynamicObject parentOrg = parentStrucObj.getDynamicObject("org");
            org.set("parent", parentOrg.getLong("id"));
            // The level is one more than the parent's, for example 3 becomes 4.
            org.set("level",parentStrucObj.getInt("level")+1);

            DynamicObject orgEntity = org.getDynamicObject("org");
            if(orgEntity != null){
                String longnumber = parentStrucObj.getString("longnumber")+"!"+orgEntity.getString("number");
                org.set("longnumber",longnumber);

                // The full name joins the parent's full name and this org's name with "_", for
                // example "Group_Sales" and "East" give "Group_Sales_East".
                String fullname = parentStrucObj.getString("fullname") + "_" + orgEntity.getString("name");
                org.set("fullname", fullname);
            }

            org.set("modifier", userId);
            org.set("modifytime", exeTime);
            parentOrgMap.put(org.getString("yzjorgid"), org);
        }
        SaveServiceHelper.save(orgArr);
        return true;
    }

    /**
     * 组织公开码更新
     * @param innerObj
     */
    private boolean updateId(SyncInnerObject innerObj,Map<Long,String> idMap){
        // 组织id集合
        List<Long> orgIds = innerObj.getInnerList();
        // Rewrites the cloud id on both the admin org and the structure rows. unFreeze uses it as
        // well.
        if(Utils.isListEmpty(orgIds)){
            return true;
        }
        YzjSyncCache.updateTaskProgress(ResManager.loadKDString("正在执行更新当前系统行政组织公开码的操作，请稍等...","OrgSyncOperation_5","bos-org-formplugin"));

        this.updateOrgId(orgIds,idMap);

        this.updateStructureId(orgIds,idMap);

        OrgHistoryUtils.saveOrgHistory(orgIds);
        OrgHistoryUtils.saveOrgStructureHistory(orgIds);
        return true;
    }

    /**
     * 更新行政组织公开码
     * @param orgIds
     * @param idMap
     */
    private void updateOrgId(List<Long> orgIds,Map<Long,String> idMap){
        String selectProperties = "id,fyzjorgid,fyzjimorted,modifier,modifytime";
        QFilter[] filters = new QFilter[]{new QFilter("id","in",orgIds)};

        DynamicObject[] orgArr = BusinessDataServiceHelper.load("bos_adminorg",selectProperties,filters);
        if(orgArr == null || orgArr.length <= 0){
            return;
        }

        for(DynamicObject org : orgArr){
            // The cloud id comes from idMap by local id, and the org is marked as imported.
            org.set("fyzjorgid", idMap.get(org.getLong("id")));
            org.set("fyzjimorted", true);
            org.set("modifier",userId);
            org.set("modifytime",exeTime);
        }

        SaveServiceHelper.save(orgArr);
    }

    /**
     * 更新组织单元公开码
     * @param orgIds
     * @param idMap
     */
    private void updateStructureId(List<Long> orgIds,Map<Long,String> idMap){
        String selectProperties = this.getOrgStructureFields();
        // 组织下级 (上级组织更新 )
        QFilter orgFilter = new QFilter("org","in",orgIds);
        orgFilter = orgFilter.or(new QFilter("parent","in",orgIds));

        QFilter viewFilter = OrgViewUtils.getOrgViewFilter("01");
        QFilter[] filters = new QFilter[]{orgFilter,viewFilter};
        DynamicObject[] orgArr = BusinessDataServiceHelper.load("bos_org_structure",selectProperties,filters,"level");
        if(orgArr == null || orgArr.length == 0){
            return;
        }

        for(DynamicObject org : orgArr){
            DynamicObject orgEntity = org.getDynamicObject("org");
            if(orgEntity == null){
                continue;
            }

            long orgId = orgEntity.getLong("id");
            // The org's own row gets the new cloud id, is unfrozen and has its seal-up time
            // cleared. A child row only has its parent cloud id pointed at the parent's new value.
            if(orgIds.contains(orgId)){
                String yzjOrgId = idMap.get(orgId);
                org.set("yzjorgid", yzjOrgId);
                org.set("isfreeze",false);
                org.set("sealuptime","");
                org.set("modifier", userId);
                org.set("modifytime", exeTime);
            }else{
                DynamicObject parentEntity = org.getDynamicObject("parent");
                if(parentEntity == null){
                    continue;
                }
                org.set("yzjparentorgid", idMap.get(parentEntity.getLong("id")));
            }
        }

        SaveServiceHelper.save(orgArr);
    }

    /**
     * 更新组织名称
     * @param innerObj
     */
    private boolean updateName(SyncInnerObject innerObj,Map<Long,String> orgNameMap){
        // 组织id集合
        List<Long> orgIds = innerObj.getInnerList();
        if(Utils.isListEmpty(orgIds)){
            return true;
        }
        YzjSyncCache.updateTaskProgress(ResManager.loadKDString("正在执行更新当前系统行政组织“名称”的操作，请稍等...","OrgSyncOperation_6","bos-org-formplugin"));

        // Both the rename and the lookup key use local org id; the new name comes from nameMap.
        OrgViewUtils.updateOrgName(orgIds,orgNameMap);

        OrgHistoryUtils.saveOrgHistory(orgIds);
        OrgHistoryUtils.saveOrgStructureHistory(orgIds);
        return true;
    }

    /**
     * 更新组织排序码
     * @param outterObj
     */
    private boolean updateSort(SyncOutterObject outterObj,Map<String,String> sortMap){
        // 云之家ID(组织)
        List<String> yzjDataIds = outterObj.getOutterList();
        if(Utils.isListEmpty(yzjDataIds)){
            return true;
        }
        YzjSyncCache.updateTaskProgress(ResManager.loadKDString("正在执行更新当前系统行政组织“排序码”的操作，请稍等...","OrgSyncOperation_7","bos-org-formplugin"));

        List<Long> orgIds = new ArrayList<>();
        String selectProperties = "id,org,yzjorgid,sortcode,modifier,modifytime";
        // Structure rows are found by cloud id in view "01", and the new sort code comes from
        // sortMap under the same key.
        QFilter orgFilter = new QFilter("yzjorgid","in",yzjDataIds);
        QFilter viewFilter = OrgViewUtils.getOrgViewFilter("01");
        QFilter[] filters = new QFilter[]{orgFilter,viewFilter};

        DynamicObject[] orgArr = BusinessDataServiceHelper.load("bos_org_structure",selectProperties,filters);
        if(orgArr == null || orgArr.length <= 0){
            return true;
        }

        for(DynamicObject org : orgArr){
            DynamicObject orgEntity = org.getDynamicObject("org");
            // A row without a linked org keeps its sort code and is left out of the history list.
            if(orgEntity == null){
                continue;
            }

            org.set("sortcode",sortMap.get(org.getString("yzjorgid")));
            org.set("modifier",userId);
            org.set("modifytime",exeTime);
            orgIds.add(orgEntity.getLong("id"));
        }

        SaveServiceHelper.save(orgArr);

        OrgHistoryUtils.saveOrgHistory(orgIds);
        OrgHistoryUtils.saveOrgStructureHistory(orgIds);
        return true;
    }
}
