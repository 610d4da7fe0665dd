/*
 * Records which administrative organisations were added to or removed from a permission scope,
 * treating organisations as the same when their ids match. logCompareMutiThread merges the ids
 * from the before and after lists, splits them into groups of two, and submits one diffAndSave
 * task per group to the shared pool. Each task runs logCompare on its slice to tag removed entries
 * DEL and new ones ADD, then writes them in batches to t_perm_log_diff_admorg under the given log
 * id. The caller blocks until every task has finished, and any failure surfaces as a
 * KDBizException.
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
 * @description：行政组织权限日志类。
 * 随着行政组织的增加、删除而对其进行记录日志。
 */
public class LogAdmOrg extends DataChangeType implements Serializable {

    private static final long serialVersionUID = -8808088624227733107L;
    private static final Log log = LogFactory.getLog(LogAdmOrg.class);
    /**
     * Pool shared by every call of logCompareMutiThread; each pair of organisation ids becomes one
     * task on it.
     */
    public static final ThreadPool pool = ThreadPools.newCachedThreadPool("Permission_LogAdmOrg_Pool", 16, 320);

    /**
     * 行政组织pk
     */
    private Long admOrgId;

    /**
     * 行政组织编码
     */
    private String admOrgNumber;

    /**
     * 行政组织名称
     */
    private String admOrgName;

    /**
     * 操作描述
     */
    private String opDesc;

    public LogAdmOrg() {

    }

    public LogAdmOrg(Long admOrgId, String admOrgNumber, String admOrgName) {
        this.admOrgId = admOrgId;
        this.admOrgNumber = admOrgNumber;
        this.admOrgName = admOrgName;
    }

    /**
     * 多线程执行业务ID变化对比，每个线程处理两个行政组织
     * 这里没有对字段进行比较，只有业务主键发生变化的才记录日志
     *
     * @param fid       日志主表id
     * @param preList   行政组织变更前
     * @param afterList 行政组织变更后
     */
    public static void logCompareMutiThread(Long fid, List<LogAdmOrg> preList, List<LogAdmOrg> afterList) {
        try {
            // The ids from both sides are merged so that an id present on only one side still gets
            // a task. Because this is a Set, an id that appears several times yields a single
            // entry.
            Set<Long> orgIdSet = preList.stream().map(LogAdmOrg::getAdmOrgId).collect(Collectors.toSet());
            Set<Long> afterOrgIdSet = afterList.stream().map(LogAdmOrg::getAdmOrgId).collect(Collectors.toSet());
            orgIdSet.addAll(afterOrgIdSet);
            Iterator<Long> iterator = orgIdSet.iterator();
            int i = 0;
            int oneThreadDeal = 2;
            List<Long> list = new ArrayList<>(oneThreadDeal);
            // Sized for the number of tasks. For example, with 5 ids there are 5/2+1 = 3 slots:
            // two pairs plus one leftover.
            List<Future> futureList = new ArrayList<>(orgIdSet.size() / oneThreadDeal + 1);
            while (iterator.hasNext()) {
                Long dimId = iterator.next();
                list.add(dimId);
                // A task is cut on every odd i, after the second id of each pair. For example, i=0
                // adds a, i=1 adds b and submits [a,b], and i=2 adds c and keeps it waiting.
                if (i % oneThreadDeal != 0) {
                    List<Long> oneThreadList = list;
                    // Both slices are collected eagerly here, before list.clear() below, so
                    // clearing and refilling the shared buffer cannot change what the submitted
                    // task works on.
                    List<LogAdmOrg> oneThreadPreList = preList.stream().filter(x -> oneThreadList.contains(x.getAdmOrgId())).collect(Collectors.toList());
                    List<LogAdmOrg> oneThreadAfterList = afterList.stream().filter(x -> oneThreadList.contains(x.getAdmOrgId())).collect(Collectors.toList());
                    futureList.add(pool.submit(diffAndSave(fid, oneThreadPreList, oneThreadAfterList)));
                    list.clear();
                }
                i++;
            }
            // An odd id count leaves one id in the buffer, which gets its own task; for example,
            // ids {a,b,c} end with [c]. An even count leaves the buffer empty, so no extra task is
            // submitted.
            if (!CollectionUtils.isEmpty(list)) {
                List<Long> oneThreadList = list;
                List<LogAdmOrg> oneThreadPreList = preList.stream().filter(x -> oneThreadList.contains(x.getAdmOrgId())).collect(Collectors.toList());
                List<LogAdmOrg> oneThreadAfterList = afterList.stream().filter(x -> oneThreadList.contains(x.getAdmOrgId())).collect(Collectors.toList());
                futureList.add(pool.submit(diffAndSave(fid, oneThreadPreList, oneThreadAfterList)));
            }
            // Waits for the tasks in submission order. The first failure is logged and thrown as
            // KDBizException; that throw is inside the outer try, so it is caught, logged again
            // and rewrapped there.
            futureList.stream().forEach(future -> {
                try {
                    future.get();
                } catch (Exception e) {
                    log.error("LogAdmOrg.logCompareMutiThread --> error, fid:{}, preList:{}, afterList:{}", fid, preList, afterList, e);
                    throw new KDBizException(new ErrorCode("0", e.getMessage()));
                }
            });
        } catch (Exception e) {
            log.error("LogAdmOrg.logCompareMutiThread --> error, fid:{}, preList:{}, afterList:{}", fid, preList, afterList, e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * Builds the task for one slice; fid links every inserted row to the parent log record. Every
     * path returns null, since the caller only waits on the Future.
     */
    private static Callable<Object> diffAndSave(Long fid, List<LogAdmOrg> preList, List<LogAdmOrg> afterList) {
        return new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                try {
                    List<LogAdmOrg> diffList = logCompare(preList, afterList);
                    // A slice with no added or removed organisations inserts nothing.
                    if (CollectionUtils.isEmpty(diffList)) {
                        return null;
                    }
                    StringBuilder sb = new StringBuilder();
                    sb.append("insert into ").append("t_perm_log_diff_admorg");
                    sb.append("(fid, fperm_logid, fadmorg_id, fadmorg_number, fadmorg_name, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
                    sb.append(" values(?,?,?,?,?,?,?,?,?)");
                    int size = diffList.size();
                    // One generated primary key per diff row, indexed in step with diffList.
                    long[] ids = ID.genLongIds(size);
                    List<Object[]> paramList = new ArrayList<>(size);
                    // Taken once, so every row of this slice shares the same creation time.
                    LocalDateTime curTime = LocalDateTime.now();
                    Object[] obj = null;
                    for (int i = 0; i < size; i++) {
                        LogAdmOrg one = diffList.get(i);
                        // Number, name and description pass through LogStrUtil.nullAbleStr before
                        // being bound as parameters.
                        String admOrgNumber = LogStrUtil.nullAbleStr(one.getAdmOrgNumber());
                        String admOrgName = LogStrUtil.nullAbleStr(one.getAdmOrgName());
                        String opDesc = LogStrUtil.nullAbleStr(one.getOpDesc());
                        // Values follow the column order of the insert: id, log id, org id,
                        // number, name, description, time, change-type code and change-type text.
                        obj = new Object[]{ids[i], fid, one.getAdmOrgId(), admOrgNumber, admOrgName, opDesc, curTime,
                                one.getDataChangeType().getType(), one.getDataChangeTypeDesc()};
                        paramList.add(obj);
                    }
                    // Rows go to the log database route, batched by
                    // PermHelperConst.SQL_INSERT_BATCH_NUM_5000.
                    SqlUtil.asyncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log);
                } catch (Exception ex) {
                    log.error("LogAdmOrg.diffAndSave --> error, fid:{}, preList:{}, afterList:{}", fid, preList, afterList, ex);
                    throw new KDBizException(new ErrorCode("0", ex.getMessage()));
                }
                return null;
            }
        };
    }

    /**
     * 只对行政组织的增删进行日志刻画和记录
     *
     * @param preList   行政组织变更前
     * @param afterList 行政组织变更后
     */
    public static List<LogAdmOrg> logCompare(List<LogAdmOrg> preList, List<LogAdmOrg> afterList) {
        // Entries in preList that are missing from afterList are deletions. Swapping the arguments
        // gives the additions.
        List<LogAdmOrg> delList = ListUtil.removeAll(preList, afterList);
        List<LogAdmOrg> addList = ListUtil.removeAll(afterList, preList);
        delList.stream().forEach(x -> {
            x.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getGoverOrgRange());
            x.setDataChangeType(EnumsDataChangeType.DEL);
            x.setDataChangeTypeDesc(ConstantsHelper.getDel());
        });
        addList.stream().forEach(x -> {
            x.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getGoverOrgRange());
            x.setDataChangeType(EnumsDataChangeType.ADD);
            x.setDataChangeTypeDesc(ConstantsHelper.getAdd());
        });
        // Deletions come first, then additions; an empty result means nothing was added or
        // removed.
        delList.addAll(addList);
        return delList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LogAdmOrg logAdmOrg = (LogAdmOrg) o;
        // Identity is the organisation id alone, so two entries that differ only in number or name
        // are equal and hash alike.
        return Objects.equals(admOrgId, logAdmOrg.admOrgId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(admOrgId);
    }

    public Long getAdmOrgId() {
        return admOrgId;
    }

    public void setAdmOrgId(Long admOrgId) {
        this.admOrgId = admOrgId;
    }

    public String getAdmOrgNumber() {
        return admOrgNumber;
    }

    public void setAdmOrgNumber(String admOrgNumber) {
        this.admOrgNumber = admOrgNumber;
    }

    public String getAdmOrgName() {
        return admOrgName;
    }

    public void setAdmOrgName(String admOrgName) {
        this.admOrgName = admOrgName;
    }

    public String getOpDesc() {
        return opDesc;
    }

    public void setOpDesc(String opDesc) {
        this.opDesc = opDesc;
    }
}
