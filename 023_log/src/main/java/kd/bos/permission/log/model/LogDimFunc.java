/*
 * Holds one function-permission record tied to a dimension, and turns a before and an after set of
 * such records into stored difference rows. logCompareMutiThread collects the dimension ids of
 * both lists and filters each side by them. It submits diffAndSave tasks to the static pool and
 * then waits on every future. Each task calls logCompare, which tags records DEL or ADD, and
 * inserts the tagged records into t_perm_log_diff_dimfunc on the log route. Records are built with
 * the constructor followed by setDim, and equals decides which records on the two sides count as
 * the same.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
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
 * Extends DataChangeType, which supplies the change type and its description; logCompare sets both
 * and diffAndSave writes them to fdatachange_type and fdatachange_type_desc.
 */
public class LogDimFunc extends DataChangeType implements Serializable {
    private static final long serialVersionUID = 329906770577674420L;

    private static final Log log = LogFactory.getLog(LogDimFunc.class);
    /**
     * Static, so every call of logCompareMutiThread in the JVM shares this pool, and each task
     * submitted to it ends in a database insert.
     */
    public static final ThreadPool pool  = ThreadPools.newCachedThreadPool("Permission_LogDimFunc_Pool", 16,  320);

    /********【主键】********/
    private Long id;
    /**
     * The batch insert takes fperm_logid from the fid argument and the row key from freshly
     * generated ids, not from this field or id.
     */
    private Long permLogId;
    /********【公共字段】********/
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

    /*******【个性化字段】*******/
    /**
     * 功能id
     */
    private String permItemId;
    /**
     * 功能名称
     */
    private String permItemName;

    /**
     * 维度id
     */
    private Long dimId;
    /**
     * 维度number
     */
    private String dimNumber;
    /**
     * 维度名称
     */
    private String dimName;
    /**
     * 是否包含下级组织
     */
    private String includesuborg;

    /**
     * 是否包含下级组织描述
     */
    private String includesuborgDesc;

    /**
     * Part of equals and hashCode, so two records with the same dimId but a different dimType
     * count as distinct; written to fdimtype.
     */
    private String dimType;

    /********【描述字段】********/

    /**
     * 操作描述
     */
    private String opDesc;

    public LogDimFunc () {

    }

    /**
     * Fills only the common and function fields; the dimension fields stay null until setDim runs,
     * so records compared before that match each other on null dimId, includesuborg and dimType.
     */
    public LogDimFunc (String cloudId, String cloudName, String appId, String appName, String entityId,
                       String entityName, String permItemId, String permItemName) {
        this.cloudId = cloudId;
        this.cloudName = cloudName;
        this.appId = appId;
        this.appName = appName;
        this.entityId = entityId;
        this.entityName = entityName;
        this.permItemId = permItemId;
        this.permItemName = permItemName;
    }

    /**
     * Sets all six dimension fields together; dimId, includesuborg and dimType feed equals and
     * hashCode, so calling this on a record already held in a hash-based collection changes its
     * hash.
     */
    public void setDim(Long dimId, String dimNumber, String dimName,
                       String includesuborg, String includesuborgDesc, String dimType) {
        this.dimId = dimId;
        this.dimNumber = dimNumber;
        this.dimName = dimName;
        this.includesuborg = includesuborg;
        this.includesuborgDesc = includesuborgDesc;
        this.dimType = dimType;
    }

    /**
     * 比较函数，并把结果保存db
     * 多线程实现
     */
    public static void logCompareMutiThread(Long fid, List<LogDimFunc> preList, List<LogDimFunc> afterList) {
        try {
            // Union of the ids from both sides, so a dimension that appears only before or only
            // after is still part of the comparison.
            Set<Long> dimIdSet = preList.stream().map(LogDimFunc::getDimId).collect(Collectors.toSet());
            Set<Long> afterDimIdSet = afterList.stream().map(LogDimFunc::getDimId).collect(Collectors.toSet());
            dimIdSet.addAll(afterDimIdSet);

            Iterator<Long> iterator = dimIdSet.iterator();
            int i = 0, oneThreadDeal = 1;
            List<Long> list = new ArrayList<>(oneThreadDeal);
            // Keeps one future per submitted task, so the caller can block until all inserts have
            // been handed over before returning.
            List<Future> futureList = new ArrayList<>(dimIdSet.size());
            while (iterator.hasNext()) {
                Long dimId = iterator.next();
                list.add(dimId);
                if (i % oneThreadDeal != 0) {
                    List<Long> oneThreadList = list;
                    List<LogDimFunc> oneThreadPreList = preList.stream().filter(x -> oneThreadList.contains(x.getDimId())).collect(Collectors.toList());
                    List<LogDimFunc> oneThreadAfterList = afterList.stream().filter(x -> oneThreadList.contains(x.getDimId())).collect(Collectors.toList());

                    futureList.add(pool.submit(diffAndSave(fid, oneThreadPreList, oneThreadAfterList)));
                    list.clear();
                }
                i++;
            }

            // 处理剩余的维度
            if (!CollectionUtils.isEmpty(list)) {
                List<Long> oneThreadList = list;
                // Membership in the collected id list selects, from each side, only the records of
                // those dimensions, keeping their original order.
                List<LogDimFunc> oneThreadPreList = preList.stream().filter(x -> oneThreadList.contains(x.getDimId())).collect(Collectors.toList());
                List<LogDimFunc> oneThreadAfterList = afterList.stream().filter(x -> oneThreadList.contains(x.getDimId())).collect(Collectors.toList());

                futureList.add(pool.submit(diffAndSave(fid, oneThreadPreList, oneThreadAfterList)));
            }

            // Waits on every future in submission order; a task failure is logged and rethrown as
            // a KDBizException carrying the cause's message, which the outer catch logs and wraps
            // again before it reaches the caller.
            futureList.stream().forEach(future -> {
                try {
                    future.get();
                } catch (Exception e) {
                    log.error("LogDimFunc.logCompareMutiThread --> error, fid:{}, preList:{}, afterList:{}",
                            fid, preList, afterList, e);
                    throw new KDBizException(new ErrorCode("0", e.getMessage()));
                }
            });

        } catch (Exception e) {
            log.error("LogDimFunc.logCompareMutiThread --> error, fid:{}, preList:{}, afterList:{}",
                    fid, preList, afterList, e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * Only builds the task; nothing is compared or written until the pool runs it, and fid is the
     * permission-log id written into fperm_logid of every row.
     */
    private static Callable<Object> diffAndSave(Long fid, List<LogDimFunc> preList, List<LogDimFunc> afterList) {
        return new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                try {
                    List<LogDimFunc> diffList = logCompare(preList, afterList);
                    // With no differences, no ids are generated and no insert is issued.
                    if (CollectionUtils.isEmpty(diffList)) return null;

                    StringBuilder sb = new StringBuilder();
                    sb.append("insert into ").append("t_perm_log_diff_dimfunc");
                    sb.append("(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_name, fentity_id, fentity_name, fperm_item_id, fperm_item_name, fdim_id, fdim_number, fdim_name, finclude_suborg, finclude_suborg_desc, fdimtype, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
                    // Twenty placeholders, one per column listed above, in the same order as the
                    // parameter array built in the loop.
                    sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                    int size = diffList.size();
                    // One generated id per difference row, used as that row's fid key.
                    long[] ids = ID.genLongIds(size);
                    List<Object[]> paramList = new ArrayList<>(size);
                    // Taken once, so every row written by one task shares the same fcreate_time.
                    LocalDateTime curTime = LocalDateTime.now();
                    Object[] obj = null;

                    for (int i = 0; i < size; i++) {
                        LogDimFunc one = diffList.get(i);
                        String cloudId = LogStrUtil.nullAbleStr(one.getCloudId());
                        String cloudName = LogStrUtil.nullAbleStr(one.getCloudName());
                        String appId = LogStrUtil.nullAbleStr(one.getAppId());
                        String appName = LogStrUtil.nullAbleStr(one.getAppName());
                        String entityId = LogStrUtil.nullAbleStr(one.getEntityId());
                        String entityName = LogStrUtil.nullAbleStr(one.getEntityName());
                        String permItemId = LogStrUtil.nullAbleStr(one.getPermItemId());
                        String permItemName = LogStrUtil.nullAbleStr(one.getPermItemName());

                        String dimNumber = LogStrUtil.nullAbleStr(one.getDimNumber());
                        String dimName = LogStrUtil.nullAbleStr(one.getDimName());
                        String includesuborg = LogStrUtil.nullAbleStr(one.getIncludesuborg());
                        String includesuborgDesc = LogStrUtil.nullAbleStr(one.getIncludesuborgDesc());
                        String dimType = LogStrUtil.nullAbleStr(one.getDimType());

                        String opDesc = LogStrUtil.nullAbleStr(one.getOpDesc()) ;

                        // dimId is passed as it is while the strings go through
                        // LogStrUtil.nullAbleStr; getDataChangeType is not null here because
                        // logCompare sets it on every record it returns.
                        obj = new Object[] {
                                ids[i], fid, cloudId, cloudName, appId, appName, entityId, entityName, permItemId, permItemName,
                                one.getDimId(), dimNumber, dimName, includesuborg, includesuborgDesc, dimType, opDesc, curTime,
                                one.getDataChangeType().getType(), one.getDataChangeTypeDesc()
                        };
                        paramList.add(obj);
                    }

                    // Rows go out in batches bounded by PermHelperConst.SQL_INSERT_BATCH_NUM_5000
                    // and are routed to the log database.
                    SqlUtil.asyncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log);
                } catch (Exception ex) {
                    // Throwing here makes the task's future fail, which logCompareMutiThread
                    // surfaces when it calls get.
                    log.error("LogDimFunc.diffAndSave --> error, preList:{}, afterList:{}", preList, afterList, ex);
                    throw new KDBizException(new ErrorCode("0", ex.getMessage()));
                }

                return null;
            }
        };
    }

    /**
     * 比较函数
     */
    public static List<LogDimFunc> logCompare(List<LogDimFunc> preList, List<LogDimFunc> afterList) {
        // Removed-side and added-side records come from ListUtil.removeAll applied in both
        // directions; the records it returns are the objects tagged and then written below.
        List<LogDimFunc> delList = ListUtil.removeAll(preList, afterList);
        List<LogDimFunc> addList = ListUtil.removeAll(afterList, preList);

        // Each removed-side record gets the DEL type, the delete label plus the
        // function-permission label as opDesc, and the delete label as change description;
        // diffAndSave reads exactly these values into fop_desc and the change-type columns.
        delList.stream().forEach(x -> {
            x.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getFuncPerm());
            x.setDataChangeType(EnumsDataChangeType.DEL);
            x.setDataChangeTypeDesc(ConstantsHelper.getDel());
        });
        // Same tagging for the added side, using the ADD type and the add label.
        addList.stream().forEach(x -> {
            x.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getFuncPerm());
            x.setDataChangeType(EnumsDataChangeType.ADD);
            x.setDataChangeTypeDesc(ConstantsHelper.getAdd());
        });

        // Deletions come first in the result, then additions; an empty result makes diffAndSave
        // skip the insert.
        delList.addAll(addList);
        return delList;
    }

    /**
     * Compares only cloudId, appId, entityId, permItemId, dimId, includesuborg and dimType. Names,
     * dimNumber, includesuborgDesc, opDesc, id, permLogId and the inherited change fields are
     * ignored, so two records that differ only in a display name are equal. Comparing getClass
     * means a subclass instance never equals a plain LogDimFunc.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LogDimFunc that = (LogDimFunc) o;
        return Objects.equals(cloudId, that.cloudId) && Objects
                .equals(appId, that.appId) && Objects
                .equals(entityId, that.entityId) && Objects.equals(permItemId, that.permItemId) && Objects
                .equals(dimId, that.dimId) && Objects.equals(includesuborg, that.includesuborg) && Objects
                .equals(dimType, that.dimType);
    }

    /**
     * Hashes the same seven fields that equals compares, so equal records always share a hash, as
     * hash sets and maps require.
     */
    @Override
    public int hashCode() {
        return Objects.hash(cloudId, appId, entityId, permItemId, dimId, includesuborg, dimType);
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

    /**
     * logCompare sets this to the add or delete label followed by the function-permission label,
     * and it is written as fop_desc.
     */
    public void setOpDesc(String opDesc) {
        this.opDesc = opDesc;
    }

}
