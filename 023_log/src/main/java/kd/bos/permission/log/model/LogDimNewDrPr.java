/*
 * Computes and stores the change log of data rules bound to base-data properties within dimension
 * grants, diffing a before list and an after list into added, deleted and replaced rules.
 * logCompareMutiThread splits both lists by dimension id and runs one diffAndSave task per
 * dimension on the shared static pool, then waits for all of them. Each task calls logCompare,
 * which tags rows in place and fills the before and after rule fields, then batches the rows into
 * an insert on the log route. equals includes the rule id while the update pairing in logCompare
 * leaves it out, and that difference is what turns a changed rule into one UPDATE row.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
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
 * describetion: 维度数据规则(属性)变更Diff: a data rule bound to a base-data property in a user's direct grant.
 */
public class LogDimNewDrPr extends DataChangeType implements Serializable {

    private static final long serialVersionUID = 2978054312266813409L;

    private static final Log log = LogFactory.getLog(LogDimNewDrPr.class);
    /**
     * 线程池，多线程比较，日志批量插线程池
     */
    public static final ThreadPool pool = ThreadPools.newCachedThreadPool("Permission_LogDimNewDrPr_Pool", 16, 320);

    /**
     * Not written by diffAndSave, which generates a fresh id for each inserted row.
     */
    private Long id;

    /**
     * 关联操作日志主表
     */
    private Long permLogId;

    /**
     * 云id
     */
    private String cloudId;

    /**
     * 云名称
     */
    private String cloudName;

    /**
     * 应用编码
     */
    private String appId;

    /**
     * 应用名称
     */
    private String appName;

    /**
     * 实体编码
     */
    private String entityId;

    /**
     * 实体名称
     */
    private String entityName;

    /**
     * 属性标识
     */
    private String propKey;

    /**
     * 属性名称
     */
    private String propName;

    /**
     * 属性所属实体
     */
    private String propEntNum;

    /**
     * 属性所属实体名称
     */
    private String propEntName;

    /**
     * 数据规则id
     */
    private Long dataRuleId;

    /**
     * 数据规则名称
     */
    private String dataRuleName;

    /**
     * 变更前dataRuleId
     */
    private Long preDataRuleId;

    /**
     * Set only by logCompare: the removed row's rule name for UPDATE and DEL, and a single space
     * for ADD.
     */
    private String preDataRuleName;

    /**
     * 变更后dataRuleId
     */
    private Long afterDataRuleId;

    /**
     * Set only by logCompare: the added row's rule name for UPDATE and ADD, and a single space for
     * DEL.
     */
    private String afterDataRuleName;

    /**
     * Grouping key for the per-dimension tasks, and part of both equals and the update pairing.
     */
    private Long dimId;

    /**
     * Neither compared nor used for pairing; for an UPDATE the value comes from the added row.
     */
    private String dimNumber;

    private String dimName;

    /**
     * Part of both equals and the update pairing, so the same rule with a different value here is
     * one delete plus one add.
     */
    private String includesuborg;

    private String includesuborgDesc;

    /**
     * Part of both equals and the update pairing.
     */
    private String dimType;

    /**
     * Set by logCompare by joining the change-type text with the data-rule text.
     */
    private String opDesc;

    /**
     * Leaves every field null, including the keys that equals compares.
     */
    public LogDimNewDrPr() {
    }

    /**
     * Leaves the dimension fields and the before and after rule fields null; the dimension fields
     * must be set through their setters before comparing, as they take part in equals, the update
     * pairing and the per-dimension split.
     */
    public LogDimNewDrPr(String cloudId, String cloudName, String appId, String appName, String entityId, String entityName, String propKey, String propName, String propEntNum, String propEntName, Long dataRuleId, String dataRuleName) {
        this.cloudId = cloudId;
        this.cloudName = cloudName;
        this.appId = appId;
        this.appName = appName;
        this.entityId = entityId;
        this.entityName = entityName;
        this.propKey = propKey;
        this.propName = propName;
        this.propEntNum = propEntNum;
        this.propEntName = propEntName;
        this.dataRuleId = dataRuleId;
        this.dataRuleName = dataRuleName;
    }

    /**
     * 比较函数，并把结果保存db
     * 多线程实现: one task per dimension, each comparing that dimension's rows of both lists.
     */
    public static void logCompareMutiThread(Long fid, List<LogDimNewDrPr> preList, List<LogDimNewDrPr> afterList) {
        try {
            // Takes the union of dimension ids from both lists; because the update pairing also
            // matches on dimId, splitting by dimension never separates a removed row from the
            // added row it would pair with.
            Set<Long> dimIdSet = preList.stream().map(LogDimNewDrPr::getDimId).collect(Collectors.toSet());
            dimIdSet.addAll(afterList.stream().map(LogDimNewDrPr::getDimId).collect(Collectors.toSet()));
            List<Future<Object>> futureList = new ArrayList<>(dimIdSet.size());
            for (Long dimId : dimIdSet) {
                // Builds the before and after slices of one dimension; a dimension that appears on
                // only one side gets an empty list for the other.
                List<LogDimNewDrPr> oneThreadPreList = preList.stream().filter(x -> Objects.equals(dimId, x.getDimId())).collect(Collectors.toList());
                List<LogDimNewDrPr> oneThreadAfterList = afterList.stream().filter(x -> Objects.equals(dimId, x.getDimId())).collect(Collectors.toList());
                // Submits right away, so the tasks for different dimensions may run concurrently
                // on the shared pool.
                futureList.add(pool.submit(diffAndSave(fid, oneThreadPreList, oneThreadAfterList)));
            }
            // Blocks until every task finishes; the first failure ends the wait and the remaining
            // tasks are not cancelled here.
            for (Future<Object> future : futureList) {
                future.get();
            }
        } catch (Exception e) {
            // Logs both full lists and rethrows as KDBizException with code "0".
            log.error("LogDimNewDrPr.logCompareMutiThread --> error, fid:{}, preList:{}, afterList:{}", fid, preList, afterList, e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * Builds a task that diffs one slice of rows and writes the changed rows to t_perm_log_diff_dimnewdrp.
     */
    private static Callable<Object> diffAndSave(Long fid, List<LogDimNewDrPr> preList, List<LogDimNewDrPr> afterList) {
        // Runs on a pool thread over the slice of one dimension captured when the task was built.
        return () -> {
            try {
                List<LogDimNewDrPr> diffList = logCompare(preList, afterList);
                // When nothing changed, no ids are generated and no insert is issued.
                if (CollectionUtils.isEmpty(diffList)) return null;

                StringBuilder sb = new StringBuilder();
                // Twenty-six columns and twenty-six placeholders; the Object[] below must keep the
                // same order.
                sb.append("insert into ").append("t_perm_log_diff_dimnewdrp");
                sb.append("(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_name, fentity_id, fentity_name, fprop_key, fprop_name, fprop_entnum, fprop_entname, fdim_id, fdim_number, fdim_name, finclude_suborg, finclude_suborg_desc, fdimtype, fpre_data_ruleid, fpre_data_rulename, fafter_data_ruleid, fafter_data_rulename, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
                sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                int size = diffList.size();
                // Takes one id per diff row in one call; ids[i] fills the fid column, and the fid
                // argument fills fperm_logid.
                long[] ids = ID.genLongIds(size);
                List<Object[]> paramList = new ArrayList<>(size);
                // All rows of this task share one creation time.
                LocalDateTime curTime = LocalDateTime.now();
                for (int i = 0; i < size; i++) {
                    LogDimNewDrPr one = diffList.get(i);
                    String cloudId = LogStrUtil.nullAbleStr(one.getCloudId());
                    String cloudName = LogStrUtil.nullAbleStr(one.getCloudName());
                    String appId = LogStrUtil.nullAbleStr(one.getAppId());
                    String appName = LogStrUtil.nullAbleStr(one.getAppName());
                    String entityId = LogStrUtil.nullAbleStr(one.getEntityId());
                    String entityName = LogStrUtil.nullAbleStr(one.getEntityName());
                    String propKey = LogStrUtil.nullAbleStr(one.getPropKey());
                    String propName = LogStrUtil.nullAbleStr(one.getPropName());
                    String propEntNum = LogStrUtil.nullAbleStr(one.getPropEntNum());
                    String propEntName = LogStrUtil.nullAbleStr(one.getPropEntName());
                    String dimNumber = LogStrUtil.nullAbleStr(one.getDimNumber());
                    String dimName = LogStrUtil.nullAbleStr(one.getDimName());
                    String includesuborg = LogStrUtil.nullAbleStr(one.getIncludesuborg());
                    String includesuborgDesc = LogStrUtil.nullAbleStr(one.getIncludesuborgDesc());
                    String dimType = LogStrUtil.nullAbleStr(one.getDimType());
                    // The rule names come from logCompare and can still be null for an UPDATE or
                    // DEL whose source row had no dataRuleName, which is why they also pass
                    // through nullAbleStr.
                    String preDataRuleName = LogStrUtil.nullAbleStr(one.getPreDataRuleName());
                    String afterDataRuleName = LogStrUtil.nullAbleStr(one.getAfterDataRuleName());
                    String opDesc = LogStrUtil.nullAbleStr(one.getOpDesc());
                    // The before and after rule ids are bound as raw Longs; 0L marks the side that
                    // has no rule.
                    Object[] obj = new Object[]{ids[i], fid, cloudId, cloudName, appId, appName, entityId, entityName,
                            propKey, propName, propEntNum, propEntName, one.getDimId(), dimNumber, dimName, includesuborg,
                            includesuborgDesc, dimType, one.getPreDataRuleId(), preDataRuleName, one.getAfterDataRuleId(),
                            afterDataRuleName, opDesc, curTime, one.getDataChangeType().getType(), one.getDataChangeTypeDesc()};
                    paramList.add(obj);
                }
                // Hands the rows to SqlUtil.asyncInsert with the batch constant on the log route.
                SqlUtil.asyncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log);
            } catch (Exception ex) {
                // Rethrows so that future.get in logCompareMutiThread sees the failure.
                log.error("LogDimNewDrPr.diffAndSave --> error, preList:{}, afterList:{}", preList, afterList, ex);
                throw new KDBizException(new ErrorCode("0", ex.getMessage()));
            }
            return null;
        };
    }

    /**
     * Rows only before become DEL, rows only after become ADD; a removed and an added row of the
     * same property (cloud, app, entity, property key and its entity, dimension) merge into one
     * UPDATE carrying the rule before and after. Output order is updates, deletes, adds.
     */
    public static List<LogDimNewDrPr> logCompare(List<LogDimNewDrPr> preList, List<LogDimNewDrPr> afterList) {
        // CopyOnWriteArrayList lets the loop below remove from delList and addList while a stream
        // walks delList: the stream iterates a snapshot, so removals raise no
        // ConcurrentModificationException and each removed row is still visited once.
        CopyOnWriteArrayList<LogDimNewDrPr> delList = new CopyOnWriteArrayList<>(ListUtil.removeAll(preList, afterList));
        CopyOnWriteArrayList<LogDimNewDrPr> addList = new CopyOnWriteArrayList<>(ListUtil.removeAll(afterList, preList));
        // Collects the UPDATE rows, which therefore come first in the result.
        List<LogDimNewDrPr> finalList = new ArrayList<>(8);
        delList.stream().forEach(x -> {
            // Matches on every equals field except dataRuleId, so a paired couple is the same
            // property on the same dimension with its rule replaced. Example: rule 101 before and
            // rule 202 after on one property of dimension 5 become one UPDATE with pre 101 and
            // after 202.
            Optional<LogDimNewDrPr> first = addList.stream().filter(y ->
                    Objects.equals(y.getCloudId(), x.getCloudId())
                            && Objects.equals(y.getAppId(), x.getAppId())
                            && Objects.equals(y.getEntityId(), x.getEntityId())
                            && Objects.equals(y.getPropKey(), x.getPropKey())
                            && Objects.equals(y.getPropEntNum(), x.getPropEntNum())
                            && Objects.equals(y.getDimType(), x.getDimType())
                            && Objects.equals(y.getDimId(), x.getDimId())
                            && Objects.equals(y.getIncludesuborg(), x.getIncludesuborg())).findFirst();
            if (first.isPresent()) {
                // The added row is the one kept as the UPDATE row, so names such as propName and
                // entityName come from the after state, and the removed row is dropped.
                LogDimNewDrPr updateOne = first.get();
                updateOne.setPreDataRuleId(x.getDataRuleId());
                updateOne.setPreDataRuleName(x.getDataRuleName());
                updateOne.setAfterDataRuleId(updateOne.getDataRuleId());
                updateOne.setAfterDataRuleName(updateOne.getDataRuleName());
                updateOne.setDataChangeType(EnumsDataChangeType.UPDATE);
                updateOne.setDataChangeTypeDesc(ConstantsHelper.getUpdate());
                updateOne.setOpDesc(ConstantsHelper.getUpdate() + ConstantsHelper.getDataRule());
                finalList.add(updateOne);
                // Removing both rows keeps them out of the DEL and ADD passes; taking the row out
                // of addList also stops a later removed row from pairing with it, because each
                // iteration opens a fresh stream on addList.
                delList.remove(x);
                addList.remove(updateOne);
            }
        });
        // This new stream sees delList after the removals, so it tags only removed rows that found
        // no partner.
        delList.stream().forEach(x -> {
            x.setPreDataRuleId(x.getDataRuleId());
            x.setPreDataRuleName(x.getDataRuleName());
            // 0L and a single space mark the missing after side and are written as they are to
            // fafter_data_ruleid and fafter_data_rulename.
            x.setAfterDataRuleId(0L);
            x.setAfterDataRuleName(" ");
            x.setDataChangeType(EnumsDataChangeType.DEL);
            x.setDataChangeTypeDesc(ConstantsHelper.getDel());
            x.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getDataRule());
        });
        addList.stream().forEach(x -> {
            // The same markers fill the missing before side of an added row.
            x.setPreDataRuleId(0L);
            x.setPreDataRuleName(" ");
            x.setAfterDataRuleId(x.getDataRuleId());
            x.setAfterDataRuleName(x.getDataRuleName());
            x.setDataChangeType(EnumsDataChangeType.ADD);
            x.setDataChangeTypeDesc(ConstantsHelper.getAdd());
            x.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getDataRule());
        });
        // Final order is updates, then deletes, then adds.
        finalList.addAll(delList);
        finalList.addAll(addList);
        return finalList;
    }

    /**
     * Unlike the update pairing, this includes dataRuleId, so the same property with another rule
     * is a different row; that is what brings a rule change to logCompare as one removed and one
     * added row. Names, dimNumber, opDesc and the before and after rule fields are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LogDimNewDrPr that = (LogDimNewDrPr) o;
        return Objects.equals(cloudId, that.cloudId) &&
                Objects.equals(appId, that.appId) &&
                Objects.equals(entityId, that.entityId) &&
                Objects.equals(propKey, that.propKey) &&
                Objects.equals(propEntNum, that.propEntNum) &&
                Objects.equals(dataRuleId, that.dataRuleId) &&
                Objects.equals(dimId, that.dimId) &&
                Objects.equals(includesuborg, that.includesuborg) &&
                Objects.equals(dimType, that.dimType);
    }

    @Override
    public int hashCode() {
        // Hashes the same nine fields that equals compares, so the two stay consistent.
        return Objects.hash(cloudId, appId, entityId, propKey, propEntNum, dataRuleId, dimId, includesuborg, dimType);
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

    public String getPropKey() {
        return propKey;
    }

    public void setPropKey(String propKey) {
        this.propKey = propKey;
    }

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    public String getPropEntNum() {
        return propEntNum;
    }

    public void setPropEntNum(String propEntNum) {
        this.propEntNum = propEntNum;
    }

    public String getPropEntName() {
        return propEntName;
    }

    public void setPropEntName(String propEntName) {
        this.propEntName = propEntName;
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

    /**
     * Grouping key in logCompareMutiThread.
     */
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

    /**
     * Null until logCompare tags the row; diffAndSave writes it to fop_desc.
     */
    public String getOpDesc() {
        return opDesc;
    }

    public void setOpDesc(String opDesc) {
        this.opDesc = opDesc;
    }
}
