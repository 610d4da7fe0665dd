/*
 * Computes the differences between the before and after role-dimension entries of one permission
 * log and writes each difference as a row of t_perm_log_diff_dimrole. logCompareMutiThread groups
 * the entries by dimId, two ids per group, submits each group to this class's shared pool as a
 * diffAndSave callable, and then waits on the futures. diffAndSave runs logCompare on its group
 * and batch-inserts the resulting rows with generated ids and one timestamp per task. logCompare
 * marks entries only as deletions or additions and never merges them into updates. equals and
 * hashCode compare roleNumber, dimId, includesuborg and dimType.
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
 * @Description 权限日志：角色维度，多线程对比并保存差异
 */
public class LogDimRole extends DataChangeType implements Serializable {
    private static final long serialVersionUID = -7040775850282392236L;
    private static final Log log = LogFactory.getLog(LogDimRole.class);
    /**
     * Static, so every call of logCompareMutiThread in the process shares this one pool for its
     * diffAndSave tasks.
     */
    public static final ThreadPool pool = ThreadPools.newCachedThreadPool("Permission_LogDimRole_Pool", 16, 320);

    private String roleId;
    private String roleNumber;
    private String roleName;
    private Long dimId;
    private String dimNumber;
    private String dimName;
    private String includesuborg;
    private String includesuborgDesc;
    private String dimType;
    private String opDesc;

    public LogDimRole() {

    }

    public LogDimRole(String roleId, String roleNumber, String roleName, Long dimId, String dimNumber, String dimName, String includesuborg, String includesuborgDesc, String dimType) {
        this.roleId = roleId;
        this.roleNumber = roleNumber;
        this.roleName = roleName;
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
    public static void logCompareMutiThread(Long fid, List<LogDimRole> preList, List<LogDimRole> afterList) {
        try {
            // Only dimId drives the split, so all role entries on one dimId, whatever their role,
            // go to the same task. A dimId present in only one list still gets a task. When both
            // lists are empty, no task is submitted.
            Set<Long> dimIdSet = preList.stream().map(LogDimRole::getDimId).collect(Collectors.toSet());
            Set<Long> afterDimIdSet = afterList.stream().map(LogDimRole::getDimId).collect(Collectors.toSet());
            dimIdSet.addAll(afterDimIdSet);

            // Ids per task. Grouping whole dimIds keeps each role's before and after entries for a
            // dimId in the same logCompare call, so they are compared against each other.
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
                    List<LogDimRole> oneThreadPreList = preList.stream().filter(x -> oneThreadList.contains(x.getDimId())).collect(Collectors.toList());
                    List<LogDimRole> oneThreadAfterList = afterList.stream().filter(x -> oneThreadList.contains(x.getDimId())).collect(Collectors.toList());
                    futureList.add(pool.submit(diffAndSave(fid, oneThreadPreList, oneThreadAfterList)));
                    list.clear();
                }
                i++;
            }

            // Reached when the number of distinct dimIds is odd: with five ids, the fifth one is
            // sent here alone.
            if (!CollectionUtils.isEmpty(list)) {
                List<Long> oneThreadList = list;
                List<LogDimRole> oneThreadPreList = preList.stream().filter(x -> oneThreadList.contains(x.getDimId())).collect(Collectors.toList());
                List<LogDimRole> oneThreadAfterList = afterList.stream().filter(x -> oneThreadList.contains(x.getDimId())).collect(Collectors.toList());
                futureList.add(pool.submit(diffAndSave(fid, oneThreadPreList, oneThreadAfterList)));
            }

            // Blocks on each task so that the method returns only after every task has passed its
            // rows to SqlUtil.asyncInsert. forEach stops at the first failed get, and the outer
            // catch wraps that KDBizException again with the same message.
            futureList.stream().forEach(future -> {
                try {
                    future.get();
                } catch (Exception e1) {
                    log.error("LogDimRole.logCompareMutiThread --> error, fid:{}, preList:{}, afterList:{}", fid, preList, afterList, e1);
                    throw new KDBizException(new ErrorCode("0", e1.getMessage()));
                }
            });
        } catch (Exception e) {
            log.error("LogDimRole.logCompareMutiThread --> error, fid:{}, preList:{}, afterList:{}", fid, preList, afterList, e);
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
    private static Callable<Object> diffAndSave(Long fid, List<LogDimRole> preList, List<LogDimRole> afterList){
        // Returns a task so the diff and the insert run on a pool thread. A failure is logged and
        // rethrown as KDBizException, which future.get reports to the waiting caller.
        return new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                try {
                    List<LogDimRole> diffList = logCompare(preList, afterList);
                    // When this group has no differences, no statement is built and no ids are
                    // generated.
                    if (CollectionUtils.isEmpty(diffList)) {
                        return null;
                    }
                    StringBuilder sb = new StringBuilder();
                    sb.append("insert into ").append("t_perm_log_diff_dimrole");
                    // Fourteen columns. The role is recorded by number and name, and roleId is not
                    // written.
                    sb.append("(fid, fperm_logid, frole_number, frole_name, fdim_id, fdim_number, fdim_name, finclude_suborg, finclude_suborg_desc, fdimtype, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
                    sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

                    int size = diffList.size();
                    // One generated id per diff row, used as the row's fid in the same index order
                    // as diffList.
                    long[] ids = ID.genLongIds(size);
                    List<Object[]> paramList = new ArrayList<>(size);
                    // Read once, so every row of this task shares the same fcreate_time.
                    LocalDateTime curTime = LocalDateTime.now();
                    Object[] obj = null;
                    for (int i=0; i<size; i++) {
                        LogDimRole one = diffList.get(i);
                        String roleNumber = LogStrUtil.nullAbleStr(one.getRoleNumber());
                        String roleName = LogStrUtil.nullAbleStr(one.getRoleName());
                        Long dimId = one.getDimId();
                        String dimNumber = LogStrUtil.nullAbleStr(one.getDimNumber());
                        String dimName = LogStrUtil.nullAbleStr(one.getDimName());
                        String includesuborg = LogStrUtil.nullAbleStr(one.getIncludesuborg());
                        String includesuborgDesc = LogStrUtil.nullAbleStr(one.getIncludesuborgDesc());
                        String dimType = LogStrUtil.nullAbleStr(one.getDimType());
                        String opDesc = LogStrUtil.nullAbleStr(one.getOpDesc());

                        // The values follow the insert's column order: the generated id, the log
                        // id fid, the role and dimension fields, then the change type code and
                        // description set by logCompare.
                        obj = new Object[]{ids[i], fid, roleNumber, roleName, dimId, dimNumber, dimName,
                                includesuborg, includesuborgDesc, dimType, opDesc, curTime, one.getDataChangeType().getType(), one.getDataChangeTypeDesc()};
                        paramList.add(obj);
                    }
                    // Passes all rows, with the batch-size constant, to the log database route.
                    SqlUtil.asyncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log);
                    return null;
                } catch (Exception e) {
                    log.error("LogDimRole.diffAndSave --> error, preList:{}, afterList:{}", preList, afterList, e);
                    throw new KDBizException(new ErrorCode("0", e.getMessage()));
                }
            }
        };
    }

    /**
     * @Description 对比修改前后集合，返回删除、新增的差异数据
     * @Param preList 预处理集合（修改前）
     * @Param afterList 后处理集合（修改后）
     */
    public static List<LogDimRole> logCompare(List<LogDimRole> preList, List<LogDimRole> afterList) {
        // Entries that removeAll keeps from preList against afterList are treated as deletions.
        // Entries it keeps from afterList against preList are treated as additions.
        List<LogDimRole> delList = ListUtil.removeAll(preList, afterList);
        List<LogDimRole> addList = ListUtil.removeAll(afterList, preList);

        // Nothing is paired here. If role R on dimId 10 changes includesuborg from "0" to "1", the
        // old entry is logged as a DEL and the new entry as an ADD.
        delList.stream().forEach(x->{
            x.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getCommonRole());
            x.setDataChangeType(EnumsDataChangeType.DEL);
            x.setDataChangeTypeDesc(ConstantsHelper.getDel());
        });
        addList.stream().forEach(x->{
            x.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getCommonRole());
            x.setDataChangeType(EnumsDataChangeType.ADD);
            x.setDataChangeTypeDesc(ConstantsHelper.getAdd());
        });
        // Appends the additions to the deletion list and returns that list, so deletions come
        // first, then additions.
        delList.addAll(addList);
        return delList;
    }

    /**
     * Compares roleNumber, dimId, includesuborg and dimType, and hashCode uses the same four
     * fields. roleId, the names and the descriptions play no part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LogDimRole that = (LogDimRole) o;
        return Objects.equals(roleNumber, that.roleNumber) &&
                Objects.equals(dimId, that.dimId) &&
                Objects.equals(includesuborg, that.includesuborg) &&
                Objects.equals(dimType, that.dimType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(roleNumber, dimId, includesuborg, dimType);
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleNumber() {
        return roleNumber;
    }

    public void setRoleNumber(String roleNumber) {
        this.roleNumber = roleNumber;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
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
