/*
 * Computes the differences between the before and after organisation range entries of one
 * permission log and writes each difference as a row of t_perm_log_diff_dimrange.
 * logCompareMutiThread groups the entries by dimId, two ids per group, submits each group to the
 * shared pool as a diffAndSave callable, and then waits on the futures. diffAndSave runs
 * logCompare on its group and batch-inserts the resulting rows with generated ids and one
 * timestamp per task. logCompare sets a change type on each record through the inherited
 * DataChangeType setters, and merges a deleted and an added entry with the same dimId and dimType
 * into one update. equals and hashCode compare only dimId, includesuborg and dimType.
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
 * @Description 权限日志：组织范围，多线程对比并保存差异
 */
public class LogDimRange extends DataChangeType implements Serializable {
    private static final long serialVersionUID = -7040775850282392236L;
    private static final Log log = LogFactory.getLog(LogDimRange.class);
    /**
     * Static, so every call of logCompareMutiThread in the process shares this one pool for its
     * diffAndSave tasks.
     */
    public static final ThreadPool pool = ThreadPools.newCachedThreadPool("Permission_LogDimRange_Pool", 16, 320);

    private Long dimId;
    private String dimNumber;
    private String dimName;
    private String includesuborg;
    private String includesuborgDesc;
    private String dimType;
    private String opDesc;

    public LogDimRange() {

    }

    public LogDimRange(Long dimId, String dimNumber, String dimName, String includesuborg, String includesuborgDesc, String dimType) {
        this.dimId = dimId;
        this.dimNumber = dimNumber;
        this.dimName = dimName;
        this.includesuborg = includesuborg;
        this.includesuborgDesc = includesuborgDesc;
        this.dimType = dimType;
    }

    /**
     * @Descrpiton 多线程对比
     *
     * 如果同一组织维度号码，一个对象修改多条，则拆分后会导致对比结果不准确，
     * 此处将预处理数据按照组织维度号进行拆分、多线程对比
     * @Param fid 权限日志id
     * @param preList 预处理集合（修改前）
     * @Param afterList 后处理集合（修改后）
     */
    public static void logCompareMutiThread(Long fid, List<LogDimRange> preList, List<LogDimRange> afterList) {
        try {
            // The union of dimIds from both lists decides the task split, so a dimId that appears
            // only before or only after still gets a task and its deletion or addition is logged.
            // When both lists are empty, the set is empty, no task is submitted and nothing is
            // written.
            Set<Long> dimIdSet = preList.stream().map(LogDimRange::getDimId).collect(Collectors.toSet());
            Set<Long> afterDimIdSet = afterList.stream().map(LogDimRange::getDimId).collect(Collectors.toSet());
            dimIdSet.addAll(afterDimIdSet);

            // Ids per task. All entries of one dimId always land in the same task, because
            // logCompare can pair a deleted entry with an added one only when both are in the
            // lists it receives.
            int oneThreadDeal = 2;
            List<Long> list = new ArrayList<>(oneThreadDeal);
            List<Future> futureList = new ArrayList<>(dimIdSet.size() / oneThreadDeal + 1);
            Iterator<Long> iterator = dimIdSet.iterator();
            int i = 0;
            while (iterator.hasNext()) {
                Long dimId = iterator.next();
                list.add(dimId);
                // Submits on every second id. With ids a, b and c, the check runs at i = 0 (no
                // submit), i = 1 (submit a and b) and i = 2 (no submit), which leaves c for the
                // block after the loop.
                if (i % oneThreadDeal != 0) {
                    List<Long> oneThreadList = list;
                    // Both filters read list itself but collect eagerly, so the clear below runs
                    // only after this task's sublists are built. Moving the clear earlier would
                    // hand the task empty lists.
                    List<LogDimRange> oneThreadPreList = preList.stream().filter(x -> oneThreadList.contains(x.getDimId())).collect(Collectors.toList());
                    List<LogDimRange> oneThreadAfterList = afterList.stream().filter(x -> oneThreadList.contains(x.getDimId())).collect(Collectors.toList());
                    futureList.add(pool.submit(diffAndSave(fid, oneThreadPreList, oneThreadAfterList)));
                    list.clear();
                }
                i++;
            }

            // Reached when the number of distinct dimIds is odd: with three ids, the third one is
            // sent here as a one-id task.
            if (!CollectionUtils.isEmpty(list)) {
                List<Long> oneThreadList = list;
                List<LogDimRange> oneThreadPreList = preList.stream().filter(x -> oneThreadList.contains(x.getDimId())).collect(Collectors.toList());
                List<LogDimRange> oneThreadAfterList = afterList.stream().filter(x -> oneThreadList.contains(x.getDimId())).collect(Collectors.toList());
                futureList.add(pool.submit(diffAndSave(fid, oneThreadPreList, oneThreadAfterList)));
            }

            // Blocks on each task so that the method returns only after every task has passed its
            // rows to SqlUtil.asyncInsert. forEach stops at the first failed get, and the outer
            // catch wraps that KDBizException again with the same message.
            futureList.stream().forEach(future -> {
                try {
                    future.get();
                } catch (Exception e1) {
                    log.error("LogDimRange.logCompareMutiThread --> error, fid:{}, preList:{}, afterList:{}", fid, preList, afterList, e1);
                    throw new KDBizException(new ErrorCode("0", e1.getMessage()));
                }
            });
        } catch (Exception e) {
            log.error("LogDimRange.logCompareMutiThread --> error, fid:{}, preList:{}, afterList:{}", fid, preList, afterList, e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * @Descrpiton 异步存储
     *
     * @Param fid 权限日志id
     * @Param preList 预处理集合（修改前）
     * @Param afterList 后处理集合（修改后）
     */
    private static Callable<Object> diffAndSave(Long fid, List<LogDimRange> preList, List<LogDimRange> afterList){
        // Returns a task instead of running the work now, so the diff and the insert happen on a
        // pool thread. A failure inside call is logged and rethrown as KDBizException, which
        // future.get reports to the waiting caller.
        return new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                try {
                    List<LogDimRange> diffList = logCompare(preList, afterList);
                    // When this group has no differences, no statement is built and no ids are
                    // generated.
                    if (CollectionUtils.isEmpty(diffList)) {
                        return null;
                    }
                    StringBuilder sb = new StringBuilder();
                    sb.append("insert into ").append("t_perm_log_diff_dimrange");
                    sb.append("(fid, fperm_logid, fdim_id, fdim_number, fdim_name, finclude_suborg, finclude_suborg_desc, fdimtype, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
                    sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?)");

                    int size = diffList.size();
                    // One generated id per diff row, used as the row's fid in the same index order
                    // as diffList.
                    long[] ids = ID.genLongIds(size);
                    List<Object[]> paramList = new ArrayList<>(size);
                    // Read once, so every row of this task carries the same fcreate_time.
                    LocalDateTime curTime = LocalDateTime.now();
                    Object[] obj = null;
                    for (int i=0; i<size; i++) {
                        LogDimRange one = diffList.get(i);
                        Long dimId = one.getDimId();
                        String dimNumber = LogStrUtil.nullAbleStr(one.getDimNumber());
                        String dimName = LogStrUtil.nullAbleStr(one.getDimName());
                        String includesuborg = LogStrUtil.nullAbleStr(one.getIncludesuborg());
                        String includesuborgDesc = LogStrUtil.nullAbleStr(one.getIncludesuborgDesc());
                        String dimType = LogStrUtil.nullAbleStr(one.getDimType());
                        String opDesc = LogStrUtil.nullAbleStr(one.getOpDesc());

                        // The values follow the insert's column order: the generated id, the log
                        // id fid, the entry fields, then the change type code and description set
                        // by logCompare.
                        obj = new Object[]{ids[i], fid, dimId, dimNumber, dimName, includesuborg, includesuborgDesc,
                                dimType, opDesc, curTime, one.getDataChangeType().getType(), one.getDataChangeTypeDesc()};
                        paramList.add(obj);
                    }
                    // Passes all rows, with the batch-size constant, to the log database route.
                    SqlUtil.asyncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log);
                    return null;
                } catch (Exception e) {
                    log.error("LogDimRange.diffAndSave --> error, preList:{}, afterList:{}", preList, afterList, e);
                    throw new KDBizException(new ErrorCode("0", e.getMessage()));
                }
            }
        };
    }

    /**
     * @Description 对比修改前后集合，返回删除、新增、更新的差异数据
     * @Param preList 预处理集合（修改前）
     * @Param afterList 后处理集合（修改后）
     */
    public static List<LogDimRange> logCompare(List<LogDimRange> preList, List<LogDimRange> afterList) {
        // Entries that removeAll keeps from preList against afterList are treated as deletions.
        // Entries it keeps from afterList against preList are treated as additions.
        List<LogDimRange> delList_ = ListUtil.removeAll(preList, afterList);
        // Copy-on-write copies let the loops below remove elements from delList and addList while
        // streaming over them. Each stream walks a snapshot, so the removals neither throw
        // ConcurrentModificationException nor change what the current stream visits.
        CopyOnWriteArrayList<LogDimRange> delList = new CopyOnWriteArrayList<>(delList_);

        List<LogDimRange> addList_ = ListUtil.removeAll(afterList, preList);
        CopyOnWriteArrayList<LogDimRange> addList = new CopyOnWriteArrayList<>(addList_);

        List<LogDimRange> finalList = new ArrayList<>(8);

        // 将删除的重叠数据（更新）从删除、新增的集合中移除，把删除、新增的动作更新为update，加入到最终集合
        delList.stream().forEach(x -> {
            // Pairs on dimType and dimId only. A range whose includesuborg changed, for example
            // dimId 10 with "0" before and "1" after, appears once in each list and is merged
            // here. Each search streams a fresh snapshot of addList, so an added entry already
            // taken for an update cannot be matched a second time.
            Optional<LogDimRange> first = addList.stream().filter(y -> y.getDimType().equals(x.getDimType())
                    && y.getDimId().equals(x.getDimId())).findFirst();
            if (first.isPresent()) {
                // The added entry becomes the update record, so the logged row shows the values
                // after the change. The matched deleted entry is dropped.
                LogDimRange updateOne = first.get();
                updateOne.setOpDesc(ConstantsHelper.getUpdate() + ConstantsHelper.getOrgRange());
                updateOne.setDataChangeType(EnumsDataChangeType.UPDATE);
                updateOne.setDataChangeTypeDesc(ConstantsHelper.getUpdate());
                finalList.add(updateOne);
                delList.remove(x);
                addList.remove(updateOne);
            }
        });

        // Entries that no pair claimed stay plain deletions or additions.
        delList.stream().forEach(x->{
            x.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getOrgRange());
            x.setDataChangeType(EnumsDataChangeType.DEL);
            x.setDataChangeTypeDesc(ConstantsHelper.getDel());
        });
        addList.stream().forEach(x->{
            x.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getOrgRange());
            x.setDataChangeType(EnumsDataChangeType.ADD);
            x.setDataChangeTypeDesc(ConstantsHelper.getAdd());
        });
        // The result lists updates first, then deletions, then additions.
        finalList.addAll(delList);
        finalList.addAll(addList);
        return finalList;
    }

    /**
     * Compares only dimId, includesuborg and dimType, and hashCode uses the same three fields.
     * dimNumber, dimName, the descriptions and the change-type fields set by logCompare play no
     * part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LogDimRange that = (LogDimRange) o;
        return Objects.equals(dimId, that.dimId) &&
                Objects.equals(includesuborg, that.includesuborg) &&
                Objects.equals(dimType, that.dimType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimId, includesuborg, dimType);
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
