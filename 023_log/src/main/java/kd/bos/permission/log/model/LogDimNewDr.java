/*
 * Holds one data-rule assignment for a dimension of a permission item, and turns a before and
 * after snapshot of such assignments into diff rows in the log database. logCompareMutiThread
 * takes the union of dimension ids from both snapshots and splits it into pairs. For each pair it
 * submits a task to the shared pool, and that task works on both snapshots filtered down to those
 * ids. Each task runs logCompare, which marks entries as update, delete or add and fills their pre
 * and after rule fields, then writes one row per marked entry to t_perm_log_diff_dimnewdr. equals
 * and hashCode define the identity the diff works on, and the caller waits for every task, turning
 * any failure into a KDBizException.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.model.DataChangeType;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.log.util.LogStrUtil;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * describetion: 维度维权范围变更Diff
 */
public class LogDimNewDr extends DataChangeType implements Serializable {

    private static final long serialVersionUID = 6397744293909162343L;
    private static final Log log = LogFactory.getLog(LogDimNewDr.class);

    /**
     * 线程池，多线程比较，日志批量插线程池
     */
    public final static ThreadPool pool = ThreadPools.newCachedThreadPool(
            "Permission_LogDimNewDr_Pool",
            16,
            320);

    /**
     * Not read by the insert in diffAndSave, which generates a fresh id for each row with
     * ID.genLongIds.
     */
    private Long id;

    /**
     * 关联操作日志主表
     */
    private Long permLogId;

    /**
     * cloudId, appId, entityId and permItemId are part of equals and of the update pairing in
     * logCompare; the matching name fields are only copied into the log row.
     */
    private String cloudId;

    private String cloudName;

    private String appId;

    private String appName;

    private String entityId;

    private String entityName;

    private String permItemId;

    private String permItemName;

    /**
     * The rule this entry carries in its own snapshot. It is part of equals, so the same dimension
     * with another rule counts as a different entry, and logCompare copies it into the pre or
     * after fields.
     */
    private Long dataRuleId;

    private String dataRuleName;

    /**
     * 变更前dataRuleId
     */
    private Long preDataRuleId;

    /**
     * Set only by logCompare: the deleted side's rule name for updates and deletes, and a single
     * space for adds.
     */
    private String preDataRuleName;

    /**
     * 变更后dataRuleId
     */
    private Long afterDataRuleId;

    /**
     * Set by logCompare to the entry's own rule name for updates and adds, and to a single space
     * for deletes, whose after id is 0.
     */
    private String afterDataRuleName;

    /**
     * Grouping key for the batches in logCompareMutiThread and part of equals. The ten-argument
     * constructor does not set it, nor dimType or includesuborg, so callers must set them before
     * comparing.
     */
    private Long dimId;

    private String dimNumber;

    private String dimName;

    /**
     * Kept as a string and compared with String.equals during update pairing.
     */
    private String includesuborg;

    private String includesuborgDesc;

    private String dimType;

    /**
     * Built by logCompare as the change-type text followed by the data-rule text.
     */
    private String opDesc;

    public LogDimNewDr() {
    }

    /**
     * Fills the context and rule fields only; the dimension fields, the pre/after fields and the
     * change type stay null until set.
     */
    public LogDimNewDr(String cloudId, String cloudName, String appId, String appName, String entityId, String entityName,
                       String permItemId, String permItemName, Long dataRuleId, String dataRuleName) {
        this.cloudId = cloudId;
        this.cloudName = cloudName;
        this.appId = appId;
        this.appName = appName;
        this.entityId = entityId;
        this.entityName = entityName;
        this.permItemId = permItemId;
        this.permItemName = permItemName;
        this.dataRuleId = dataRuleId;
        this.dataRuleName = dataRuleName;
    }

    /**
     * 按维度分组，多线程比较变更前后数据并保存差异日志
     *
     * @param fid       操作日志id
     * @param preList   变更前数据
     * @param afterList 变更后数据
     */
    public static void logCompareMutiThread(Long fid, List<LogDimNewDr> preList, List<LogDimNewDr> afterList) {
        // Both lists must be non-null. Any exception, including one raised by a task, is logged
        // with both full lists and rethrown as a KDBizException carrying its message.
        try {
            // Taking the union means a dimension present in only one snapshot still gets a batch,
            // so its entries come out as pure adds or deletes.
            Set<Long> dimIdSet = preList.stream().map(LogDimNewDr::getDimId).collect(Collectors.toSet());
            Set<Long> afterDimIdSet = afterList.stream().map(LogDimNewDr::getDimId).collect(Collectors.toSet());
            dimIdSet.addAll(afterDimIdSet);
            // 每个线程处理2个迭代器元素
            Iterator<Long> iterator = dimIdSet.iterator();
            // i counts elements seen. A batch is submitted after each odd index, so with five ids
            // i=1 and i=3 submit the first and second pairs, and the fifth is left in list for the
            // tail step.
            int i = 0;
            int oneThreadDeal = 2;
            List<Long> list = new ArrayList<>(oneThreadDeal);
            List<Future> futureList = new ArrayList<>(dimIdSet.size() / oneThreadDeal + 1);

            while (iterator.hasNext()) {
                Long dimId = iterator.next();
                list.add(dimId);
                if (i % oneThreadDeal != 0) {
                    //每到2个元素一个线程
                    List<Long> oneThreadList = list;
                    // The filters run eagerly through collect, so clearing list afterwards does
                    // not alter the subsets already handed to the task.
                    List<LogDimNewDr> oneThreadPreList = preList.stream().filter(x -> oneThreadList.contains(x.getDimId())).collect(Collectors.toList());
                    List<LogDimNewDr> oneThreadAfterList = afterList.stream().filter(x -> oneThreadList.contains(x.getDimId())).collect(Collectors.toList());
                    // diffAndSave only builds the Callable here; the comparison and the insert run
                    // on a pool thread.
                    futureList.add(pool.submit(diffAndSave(fid, oneThreadPreList, oneThreadAfterList)));
                    //清空集合，为新一个线程做数据准备
                    list.clear();
                }
                i++;
            }
            // Handles an odd count. With an even count, list is empty after the loop and nothing
            // more is submitted.
            if (!CollectionUtils.isEmpty(list)) {
                //剩余元素一个线程
                List<Long> oneThreadList = list;
                List<LogDimNewDr> oneThreadPreList = preList.stream().filter(x -> oneThreadList.contains(x.getDimId())).collect(Collectors.toList());
                List<LogDimNewDr> oneThreadAfterList = afterList.stream().filter(x -> oneThreadList.contains(x.getDimId())).collect(Collectors.toList());
                futureList.add(pool.submit(diffAndSave(fid, oneThreadPreList, oneThreadAfterList)));
            }

            // Waits in submission order. The first failing get stops the wait while the remaining
            // tasks keep running in the pool, and its KDBizException is then caught, logged and
            // wrapped again by the outer catch.
            futureList.stream().forEach(future -> {
                try {
                    future.get();
                } catch (Exception e) {
                    log.error("LogDimNewDr.logCompareMutiThread --> error, fid:{}, preList:{}, afterList:{}", fid, preList, afterList, e);
                    throw new KDBizException(new ErrorCode("0", e.getMessage()));
                }
            });
        } catch (Exception e) {
            log.error("LogDimNewDr.logCompareMutiThread --> error, fid:{}, preList:{}, afterList:{}", fid, preList, afterList, e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    private static Callable<Object> diffAndSave(Long fid, List<LogDimNewDr> preList, List<LogDimNewDr> afterList) {
        return new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                try {
                    List<LogDimNewDr> diffList = logCompare(preList, afterList);
                    // A batch whose two snapshots match entry for entry writes nothing.
                    if (CollectionUtils.isEmpty(diffList)) {
                        return null;
                    }
                    StringBuilder sb = new StringBuilder();
                    sb.append("insert into ").append("t_perm_log_diff_dimnewdr");
                    sb.append("(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_name, fentity_id, fentity_name, " +
                            "fperm_item_id, fperm_item_name, fdim_id, fdim_number, fdim_name, finclude_suborg, finclude_suborg_desc, " +
                            "fdimtype, fpre_data_ruleid, fpre_data_rulename, fafter_data_ruleid, fafter_data_rulename, fop_desc, " +
                            "fcreate_time, fdatachange_type, fdatachange_type_desc)");
                    // 24 placeholders, one per column listed above; the values in obj must follow
                    // that column order.
                    sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                    int size = diffList.size();
                    long[] ids = ID.genLongIds(size);
                    List<Object[]> paramList = new ArrayList<>(size);
                    // Taken once so every row of this batch shares the same create time.
                    LocalDateTime curTime = LocalDateTime.now();
                    Object[] obj = null;
                    for (int i = 0; i < size; i++) {
                        LogDimNewDr one = diffList.get(i);
                        // String columns go through LogStrUtil.nullAbleStr, while dimId and the
                        // pre/after rule ids are passed unchanged.
                        String cloudId = LogStrUtil.nullAbleStr(one.getCloudId());
                        String cloudName = LogStrUtil.nullAbleStr(one.getCloudName());
                        String appId = LogStrUtil.nullAbleStr(one.getAppId());
                        String appName = LogStrUtil.nullAbleStr(one.getAppName());
                        String entityId = LogStrUtil.nullAbleStr(one.getEntityId());
                        String entityName = LogStrUtil.nullAbleStr(one.getEntityName());
                        String permItemId = LogStrUtil.nullAbleStr(one.getPermItemId());
                        String permItemName = LogStrUtil.nullAbleStr(one.getPermItemName());
                        Long dimId = one.getDimId();
                        String dimNumber = LogStrUtil.nullAbleStr(one.getDimNumber());
                        String dimName = LogStrUtil.nullAbleStr(one.getDimName());
                        String includesuborg = LogStrUtil.nullAbleStr(one.getIncludesuborg());
                        String includesuborgDesc = LogStrUtil.nullAbleStr(one.getIncludesuborgDesc());
                        String dimType = LogStrUtil.nullAbleStr(one.getDimType());
                        String preDataRuleName = LogStrUtil.nullAbleStr(one.getPreDataRuleName());
                        String afterDataRuleName = LogStrUtil.nullAbleStr(one.getAfterDataRuleName());
                        String opDesc = LogStrUtil.nullAbleStr(one.getOpDesc());
                        // The second value is the operation log id fid, not the entry's permLogId.
                        // The last two come from the change type set by logCompare, so
                        // getDataChangeType() must be non-null for every row.
                        obj = new Object[]{ids[i], fid, cloudId, cloudName, appId, appName, entityId, entityName,
                                permItemId, permItemName, dimId, dimNumber, dimName, includesuborg, includesuborgDesc,
                                dimType, one.getPreDataRuleId(), preDataRuleName, one.getAfterDataRuleId(), afterDataRuleName, opDesc,
                                curTime, one.getDataChangeType().getType(), one.getDataChangeTypeDesc()};
                        paramList.add(obj);
                    }
                    // Hands the rows, the SQL and the batch-size constant to SqlUtil.asyncInsert
                    // on the log DBRoute.
                    SqlUtil.asyncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log);
                } catch (Exception ex) {
                    // Rethrowing lets the failure reach future.get in logCompareMutiThread.
                    log.error("LogDimNewDr.diffAndSave --> error, preList:{}, afterList:{}", preList, afterList, ex);
                    throw new KDBizException(new ErrorCode("0", ex.getMessage()));
                }
                return null;
            }
        };
    }

    /**
     * Deleted and added entries that share every equals field except dataRuleId are merged into
     * one UPDATE, and the rest become DEL or ADD. The entries are changed in place and returned in
     * the order updates, deletes, adds. Example: before {dim 7, rule 10} and after {dim 7, rule
     * 20}, with the same cloud, app, entity, item, type and sub-org flag, give one UPDATE with pre
     * 10 and after 20. A before-only {dim 8, rule 5} gives a DEL with pre 5 and after 0.
     */
    public static List<LogDimNewDr> logCompare(List<LogDimNewDr> preList, List<LogDimNewDr> afterList) {
        // 之前有、之后没有的
        List<LogDimNewDr> delList_ = ListUtil.removeAll(preList, afterList);
        // Copy-on-write lists let the loop remove from delList and addList while streaming them.
        // Each stream reads a snapshot, so removal does not throw ConcurrentModificationException.
        // A removed add entry is not seen by later searches, so each add entry pairs at most once.
        CopyOnWriteArrayList<LogDimNewDr> delList = new CopyOnWriteArrayList<>(delList_);
        List<LogDimNewDr> addList_ = ListUtil.removeAll(afterList, preList);
        CopyOnWriteArrayList<LogDimNewDr> addList = new CopyOnWriteArrayList<>(addList_);
        List<LogDimNewDr> finalList = new ArrayList<>(8);
        delList.stream().forEach(x -> {
            // equals is called on the add-side value, so these seven fields must be non-null on
            // add-side entries.
            Optional<LogDimNewDr> first = addList.stream().filter(y ->
                    y.getCloudId().equals(x.getCloudId())
                            && y.getAppId().equals(x.getAppId())
                            && y.getEntityId().equals(x.getEntityId())
                            && y.getPermItemId().equals(x.getPermItemId())
                            && y.getDimType().equals(x.getDimType())
                            && y.getDimId().equals(x.getDimId())
                            && y.getIncludesuborg().equals(x.getIncludesuborg())
            ).findFirst();
            // 更新: 需要删除也需要add
            if (first.isPresent()) {
                // The add-side object becomes the update row: its pre values come from the deleted
                // entry and its after values from its own rule.
                LogDimNewDr updateOne = first.get();
                updateOne.setPreDataRuleId(x.getDataRuleId());
                updateOne.setPreDataRuleName(x.getDataRuleName());
                updateOne.setAfterDataRuleId(updateOne.getDataRuleId());
                updateOne.setAfterDataRuleName(updateOne.getDataRuleName());
                updateOne.setDataChangeType(EnumsDataChangeType.UPDATE);
                updateOne.setDataChangeTypeDesc(ConstantsHelper.getUpdate());
                updateOne.setOpDesc(ConstantsHelper.getUpdate() + ConstantsHelper.getDataRule());
                finalList.add(updateOne);
                // Removing both halves keeps the pair out of the DEL and ADD passes below.
                delList.remove(x);
                addList.remove(updateOne);
            }
        });
        // 只需要删除
        delList.stream().forEach(x -> {
            x.setPreDataRuleId(x.getDataRuleId());
            x.setPreDataRuleName(x.getDataRuleName());
            // 0 and a single space mark the missing after side of a delete; the ADD pass uses the
            // same markers for the missing pre side.
            x.setAfterDataRuleId(0L);
            x.setAfterDataRuleName(" ");
            x.setDataChangeType(EnumsDataChangeType.DEL);
            x.setDataChangeTypeDesc(ConstantsHelper.getDel());
            x.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getDataRule());
        });
        // 只需要新增
        addList.stream().forEach(x -> {
            x.setPreDataRuleId(0L);
            x.setPreDataRuleName(" ");
            x.setAfterDataRuleId(x.getDataRuleId());
            x.setAfterDataRuleName(x.getDataRuleName());
            x.setDataChangeType(EnumsDataChangeType.ADD);
            x.setDataChangeTypeDesc(ConstantsHelper.getAdd());
            x.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getDataRule());
        });
        finalList.addAll(delList);
        finalList.addAll(addList);
        return finalList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The getClass comparison means a subclass instance never equals a LogDimNewDr.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Names, numbers, descriptions, the pre/after fields and the change type are left out, so
        // entries from two snapshots match on identity and rule alone.
        LogDimNewDr that = (LogDimNewDr) o;
        // 业务逻辑规则
        return Objects.equals(cloudId, that.cloudId) &&
                Objects.equals(appId, that.appId) &&
                Objects.equals(entityId, that.entityId) &&
                Objects.equals(permItemId, that.permItemId) &&
                Objects.equals(dataRuleId, that.dataRuleId) &&
                Objects.equals(dimId, that.dimId) &&
                Objects.equals(includesuborg, that.includesuborg) &&
                Objects.equals(dimType, that.dimType);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields as equals, keeping the two consistent in hash-based
        // collections.
        return Objects.hash(cloudId, appId, entityId, permItemId, dataRuleId, dimId, includesuborg, dimType);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getPermLogId() {
        return permLogId;
    }

    public void setPermLogId(Long permLogId) {
        this.permLogId = permLogId;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getCloudName() {
        return cloudName;
    }

    public void setCloudName(String cloudName) {
        this.cloudName = cloudName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }

    public String getPermItemName() {
        return permItemName;
    }

    public void setPermItemName(String permItemName) {
        this.permItemName = permItemName;
    }

    public Long getDataRuleId() {
        return dataRuleId;
    }

    public void setDataRuleId(Long dataRuleId) {
        this.dataRuleId = dataRuleId;
    }

    public String getDataRuleName() {
        return dataRuleName;
    }

    public void setDataRuleName(String dataRuleName) {
        this.dataRuleName = dataRuleName;
    }

    public Long getPreDataRuleId() {
        return preDataRuleId;
    }

    public void setPreDataRuleId(Long preDataRuleId) {
        this.preDataRuleId = preDataRuleId;
    }

    public String getPreDataRuleName() {
        return preDataRuleName;
    }

    public void setPreDataRuleName(String preDataRuleName) {
        this.preDataRuleName = preDataRuleName;
    }

    public Long getAfterDataRuleId() {
        return afterDataRuleId;
    }

    public void setAfterDataRuleId(Long afterDataRuleId) {
        this.afterDataRuleId = afterDataRuleId;
    }

    public String getAfterDataRuleName() {
        return afterDataRuleName;
    }

    public void setAfterDataRuleName(String afterDataRuleName) {
        this.afterDataRuleName = afterDataRuleName;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public String getIncludesuborg() {
        return includesuborg;
    }

    public void setIncludesuborg(String includesuborg) {
        this.includesuborg = includesuborg;
    }

    public String getIncludesuborgDesc() {
        return includesuborgDesc;
    }

    public void setIncludesuborgDesc(String includesuborgDesc) {
        this.includesuborgDesc = includesuborgDesc;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public String getOpDesc() {
        return opDesc;
    }

    public void setOpDesc(String opDesc) {
        this.opDesc = opDesc;
    }
}
