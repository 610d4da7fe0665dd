/*
 * Describes one disabled function permission item scoped to a dimension, and computes and writes
 * the difference between its old and new sets to the t_perm_log_diff_dimdis log table.
 * logCompareMutiThread gathers every dimId from both lists. It gives each task only the old and
 * new entries whose ids that task covers, submits diffAndSave tasks to the shared static pool and
 * then waits on each future. Each task runs logCompare, which marks removed entries DEL and new
 * ones ADD, and turns them into rows inserted through SqlUtil.asyncInsert on the log route. Errors
 * at every stage are logged and rethrown as KDBizException.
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

public class LogDimDis extends DataChangeType implements Serializable {

    private static final long serialVersionUID = 329906770577674420L;

    private static final Log log = LogFactory.getLog(LogDimDis.class);

    /**
     * Static, so this one pool is shared by all calls of logCompareMutiThread.
     */
    public static final ThreadPool pool = ThreadPools.newCachedThreadPool("Permission_LogDimDis_Pool", 16, 320);

    public LogDimDis() {

    }

    public LogDimDis(String cloudId, String cloudName, String appId, String appName, String entityId, String entityName,
        String permItemId, String permItemName) {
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
     * 云主键
     */
    private String cloudId;

    /**
     * 云名称
     */
    private String cloudName;

    /**
     * 应用
     */
    private String appId;

    /**
     * 应用名称
     */
    private String appName;

    /**
     * 实体
     */
    private String entityId;

    /**
     * 实体名称
     */
    private String entityName;

    /**
     * 功能点
     */
    private String permItemId;

    /**
     * 功能点名称
     */
    private String permItemName;

    /**
     * 组织id
     */
    private Long dimId;

    /**
     * 组织编码
     */
    private String dimNumber;

    /**
     * 组织名称
     */
    private String dimName;

    /**
     * 包括子级
     */
    private String includesuborg;

    /**
     * 包括子级描述
     */
    private String includesuborgDesc;

    /**
     * 维度类型
     */
    private String dimType;

    /**
     * 变更体现的操作描述
     */
    private String opDesc;

    /**
     * Fills the six dimension fields in one call. The constructor sets only the cloud, app, entity
     * and permission item fields, so an entry built with it has no dimension until this is called.
     */
    public void setDim(Long dimId, String dimNumber, String dimName, String includesuborg, String includesuborgDesc,
        String dimType) {
        this.dimId = dimId;
        this.dimNumber = dimNumber;
        this.dimName = dimName;
        this.includesuborg = includesuborg;
        this.includesuborgDesc = includesuborgDesc;
        this.dimType = dimType;
    }

    /**
     * fid is passed unchanged to every task and lands in the fperm_logid column of each row
     * written. A null dimId from either list is kept as one more id, since the set and the
     * contains checks both accept null.
     */
    public static void logCompareMutiThread(Long fid, List<LogDimDis> preList, List<LogDimDis> afterList) {
        try {
            // Union of the dimension ids of both lists, so a dimension present only before or only
            // after is still covered.
            Set<Long> dimIdSet = preList.stream().map(LogDimDis::getDimId).collect(Collectors.toSet());
            Set<Long> afterDimIdSet = afterList.stream().map(LogDimDis::getDimId).collect(Collectors.toSet());
            dimIdSet.addAll(afterDimIdSet);

            Iterator<Long> iterator = dimIdSet.iterator();
            int i = 0;
            int oneThreadDeal = 1;

            List<Long> list = new ArrayList<>(oneThreadDeal);
            List<Future> futureList = new ArrayList<>(dimIdSet.size());
            while (iterator.hasNext()) {
                Long dimId = iterator.next();
                list.add(dimId);

                // 按维度分批，每批起一个线程处理
                if (i % oneThreadDeal != 0) {
                    // 多线程中的lambda要求外部标量必须是final或者是事实不变量
                    List<Long> oneThreadList = list;
                    List<LogDimDis> oneThreadPreList =
                        preList.stream().filter(x -> oneThreadList.contains(x.getDimId())).collect(Collectors.toList());
                    List<LogDimDis> oneThreadAfterList =
                        afterList.stream().filter(x -> oneThreadList.contains(x.getDimId())).collect(Collectors.toList());
                    futureList.add(pool.submit(diffAndSave(fid, oneThreadPreList, oneThreadAfterList)));

                    list.clear();
                }

                i++;
            }

            // Ids still held in list after the loop go to one final task here, so none is left
            // without a task.
            if (!CollectionUtils.isEmpty(list)) {
                // The filters run eagerly through collect, so the task receives finished lists of
                // the matching old and new entries.
                List<Long> oneThreadList = list;
                List<LogDimDis> oneThreadPreList =
                    preList.stream().filter(x -> oneThreadList.contains(x.getDimId())).collect(Collectors.toList());
                List<LogDimDis> oneThreadAfterList =
                    afterList.stream().filter(x -> oneThreadList.contains(x.getDimId())).collect(Collectors.toList());
                futureList.add(pool.submit(diffAndSave(fid, oneThreadPreList, oneThreadAfterList)));
            }

            // Futures are awaited in submission order, and the first failure ends the forEach, so
            // later futures are not awaited. The KDBizException thrown here is caught by the outer
            // catch below, logged again and wrapped in a new KDBizException carrying its message.
            futureList.stream().forEach(future -> {
                try {
                    future.get();
                } catch (Exception e1) {
                    log.error("LogDimDis.logCompareMutiThread --> error, fid:{}, preList:{}, afterList:{}", fid,
                        preList, afterList, e1);
                    throw new KDBizException(new ErrorCode("0", e1.getMessage()));
                }
            });

        } catch (Exception e) {
            log.error("LogDimDis.logCompareMutiThread --> error, preList:{}, afterList:{}", preList, afterList, e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * Builds the task for one set of dimensions; the work runs only when the pool calls call(),
     * and as every path returns null, the future reports only success or failure.
     */
    private static Callable<Object> diffAndSave(Long fid, List<LogDimDis> preList, List<LogDimDis> afterList) {
        return new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                try {
                    // An empty diff returns before ids are generated or SQL is built, so an
                    // unchanged set costs no database work.
                    List<LogDimDis> diffList = LogDimDis.logCompare(preList, afterList);

                    if (CollectionUtils.isEmpty(diffList)) {
                        // 无变更
                        return null;
                    }

                    StringBuilder sb = new StringBuilder();
                    sb.append("insert into ").append("t_perm_log_diff_dimdis");
                    // These twenty columns must stay in the same order as the values in the
                    // parameter array below; adding a column means changing the column list, the
                    // placeholder count and the array together.
                    sb.append(
                        "(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_name, fentity_id, fentity_name, "
                            + "fperm_item_id, fperm_item_name, fdim_id, fdim_number, fdim_name, finclude_suborg, "
                            + "finclude_suborg_desc, fdimtype, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
                    sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                    int size = diffList.size();
                    // One generated id per diff row, all fetched in a single call.
                    long[] ids = ID.genLongIds(size);
                    List<Object[]> paramList = new ArrayList<>(size);
                    // Read once, so every row of this task shares the same creation time.
                    LocalDateTime curTime = LocalDateTime.now();
                    Object[] obj = null;
                    for (int i = 0; i < size; i++) {
                        LogDimDis one = diffList.get(i);

                        // String fields pass through LogStrUtil.nullAbleStr before binding, while
                        // dimId is bound as the Long it is.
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
                        String opDesc = LogStrUtil.nullAbleStr(one.getOpDesc());

                        // Order follows the column list: ids[i] fills fid and the method's fid
                        // fills fperm_logid. Every entry logCompare returns had its data change
                        // type set, so getType() has a receiver.
                        obj = new Object[] {ids[i], fid, cloudId, cloudName, appId, appName, entityId, entityName,
                            permItemId, permItemName, one.getDimId(), dimNumber, dimName, includesuborg,
                            includesuborgDesc, dimType, opDesc, curTime, one.getDataChangeType().getType(),
                            one.getDataChangeTypeDesc()};
                        paramList.add(obj);
                    }

                    // Rows are handed over in batches sized by SQL_INSERT_BATCH_NUM_5000, on
                    // DBRoute.log.
                    SqlUtil.asyncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000,
                        DBRoute.log);
                } catch (Exception e) {
                    // A failure is logged with both input lists and rethrown as KDBizException,
                    // which the waiting caller receives from Future.get wrapped in an
                    // ExecutionException.
                    log.error("LogDimDis.diffAndSave --> error, preList:{}, afterList:{}", preList, afterList, e);
                    throw new KDBizException(new ErrorCode("0", e.getMessage()));
                }

                return null;
            }
        };
    }


    /**
     * Sets on each entry of the two lists removeAll returns the DEL or ADD type and an opDesc of
     * delete or add text plus function-permission text. There is no UPDATE case, so old and new
     * forms that differ under equals can only be reported as DEL and ADD.
     */
    public static List<LogDimDis> logCompare(List<LogDimDis> preList, List<LogDimDis> afterList) {
        List<LogDimDis> delList = ListUtil.removeAll(preList, afterList);
        List<LogDimDis> addList = ListUtil.removeAll(afterList, preList);

        delList.stream().forEach(x -> {
            x.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getFuncPerm());
            x.setDataChangeType(EnumsDataChangeType.DEL);
            x.setDataChangeTypeDesc(ConstantsHelper.getDel());
        });
        addList.stream().forEach(x -> {
            x.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getFuncPerm());
            x.setDataChangeType(EnumsDataChangeType.ADD);
            x.setDataChangeTypeDesc(ConstantsHelper.getAdd());
        });
        // Deletions come first, then additions, in the list removeAll returned for the old side.
        delList.addAll(addList);
        return delList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LogDimDis that = (LogDimDis)o;
        // Identity covers the cloud, app, entity, permission item and dimension ids plus
        // includesuborg and dimType. Names, dimNumber, includesuborgDesc and opDesc are left out,
        // so a rename alone does not make two entries differ.
        return Objects.equals(cloudId, that.cloudId) && Objects.equals(appId, that.appId)
            && Objects.equals(entityId, that.entityId) && Objects.equals(permItemId, that.permItemId)
            && Objects.equals(dimId, that.dimId) && Objects.equals(includesuborg, that.includesuborg)
            && Objects.equals(dimType, that.dimType);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the seven fields equals compares.
        return Objects.hash(cloudId, appId, entityId, permItemId, dimId, includesuborg, dimType);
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

    public void setOpDesc(String opDesc) {
        this.opDesc = opDesc;
    }
}
