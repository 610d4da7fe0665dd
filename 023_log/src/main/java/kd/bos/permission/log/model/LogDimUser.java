/*
 * Diffs two snapshots of user-to-dimension assignment records and saves the changes as log rows.
 * logCompareMutiThread collects every dimId from both lists and splits the ids into groups of two.
 * For each group it submits a diffAndSave task to the shared pool, passing only the records of
 * those dims, and then waits on every task. Each task calls logCompare, which marks records as
 * deletions or additions, and batch-inserts the result into t_perm_log_diff_dimuser over
 * DBRoute.log. equals and hashCode compare only dimId, includesuborg, dimType and userId.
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

public class LogDimUser extends DataChangeType implements Serializable {

    private static final long serialVersionUID = -5924920080790916053L;

    private static final Log log = LogFactory.getLog(LogDimUser.class);

    /**
     * Static, so every logCompareMutiThread call in the process submits its diffAndSave tasks to
     * this one pool.
     */
    public static final ThreadPool pool = ThreadPools.newCachedThreadPool("Permission_LogDimUser_Pool", 16, 10 * 32);

    /**
     * Not written by diffAndSave: each inserted row gets a freshly generated id from ID.genLongIds
     * instead.
     */
    private Long id;

    /**
     * diffAndSave writes its fid argument into the fperm_logid column, not this field.
     */
    private Long permLogId;

    /** dimId - 维度id */
    private Long dimId;

    /** dimNumber - 权限维度编码 */
    private String dimNumber;

    /** dimName - 权限维度名称 */
    private String dimName;

    /** includesuborg - 是否启用下级 */
    private String includesuborg;

    /** includesuborgDesc - 是否启用下级描述 */
    private String includesuborgDesc;

    /** dimType - 维度类型 */
    private String dimType;

    /** userId - 用户id */
    private Long userId;

    /** trueName - 用户姓名 */
    private String trueName;

    /** userNumber - 用户编码 */
    private String userNumber;

    /** userName - 用户账号 */
    private String userName;

    /** phone - 用户手机 */
    private String phone;

    /** email - 用户邮箱 */
    private String email;

    /** 操作描述 */
    private String opDesc;

    public LogDimUser() {

    }

    /**
     * Blocks until every submitted task has finished or one fails. Any failure, including a null
     * list failing in stream(), is logged and rethrown as KDBizException with code "0". Records
     * are routed to tasks only by dimId, so all records of one dim are always diffed inside the
     * same task.
     */
    public static void logCompareMutiThread(Long fid, List<LogDimUser> preList, List<LogDimUser> afterList) {
        try {
            Set<Long> dimIdSet = preList.stream().map(LogDimUser::getDimId).collect(Collectors.toSet());
            Set<Long> afterDimIdSet = afterList.stream().map(LogDimUser::getDimId).collect(Collectors.toSet());
            // Takes the union so that a dim present in only one snapshot (all of its users added,
            // or all removed) still gets a task.
            dimIdSet.addAll(afterDimIdSet);
            Iterator<Long> iterator = dimIdSet.iterator();
            int i = 0;
            int oneThreadDeal = 2; // 单线程处理的维度数
            List<Long> list = new ArrayList(oneThreadDeal);
            // Sized for one future per pair plus a tail, e.g. 5 dim ids give 5 / 2 + 1 = 3.
            List<Future> futureList = new ArrayList<>(dimIdSet.size() / oneThreadDeal + 1);
            while (iterator.hasNext()) {
                Long dimId = iterator.next();
                list.add(dimId);
                // A group is submitted on every odd i, which is when list holds two ids. Trace for
                // ids d0..d4: i=0 keeps [d0]; i=1 submits [d0,d1]; i=2 keeps [d2]; i=3 submits
                // [d2,d3]; d4 is left for the tail.
                if (i % oneThreadDeal != 0) {
                    // list每满足oneThreadDeal个元素，使用一个线程处理
                    List<Long> oneThreadList = list;
                    // 处理指定维度id集合
                    List<LogDimUser> oneThreadPreList = preList
                            .stream()
                            .filter(x -> oneThreadList.contains(x.getDimId()))
                            .collect(Collectors.toList());
                    List<LogDimUser> oneThreadAfterList = afterList
                            .stream()
                            .filter(x -> oneThreadList.contains(x.getDimId()))
                            .collect(Collectors.toList());
                    // diffAndSave only builds the Callable; the comparison and insert run later on
                    // a pool thread.
                    futureList.add(pool.submit(diffAndSave(fid, oneThreadPreList, oneThreadAfterList)));
                    list.clear();
                }
                i++;
            }
            // 处理尾巴数据
            if (!CollectionUtils.isEmpty(list)) {
                List<Long> oneThreadList = list;
                List<LogDimUser> oneThreadPreList = preList
                        .stream()
                        .filter(x -> oneThreadList.contains(x.getDimId()))
                        .collect(Collectors.toList());
                List<LogDimUser> oneThreadAfterList = afterList
                        .stream()
                        .filter(x -> oneThreadList.contains(x.getDimId()))
                        .collect(Collectors.toList());
                futureList.add(pool.submit(diffAndSave(fid, oneThreadPreList, oneThreadAfterList)));
            }
            // Waits in submission order. A task failure comes out of get wrapped by the Future. It
            // is logged and rethrown from the lambda, which stops waiting on later futures; the
            // outer catch then logs it again and wraps it in another KDBizException.
            futureList.stream().forEach(future -> {
                try {
                    future.get();
                } catch (Exception ex) {
                    log.error("LogDimUser.logCompareMutiThread --> error, fid:{}, preList:{}, afterList:{}", fid, preList, afterList, ex);
                    throw new KDBizException(new ErrorCode("0", ex.getMessage()));
                }
            });
        } catch (Exception e) {
            log.error("LogDimUser.logCompareMutiThread --> error, fid:{}, preList:{}, afterList:{}", fid, preList, afterList, e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * Returns a deferred task that always yields null. Failures surface through its Future as a
     * KDBizException.
     */
    private static Callable<Object> diffAndSave(Long fid, List<LogDimUser> preList, List<LogDimUser> afterList) {
        return new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                try {
                    List<LogDimUser> diffList = logCompare(preList, afterList);
                    // No changes in this group means no insert and no ids generated.
                    if (CollectionUtils.isEmpty(diffList)) {
                        return null;
                    }
                    StringBuilder sb = new StringBuilder();
                    sb.append("insert into ").append("t_perm_log_diff_dimuser");
                    // Column order must match the Object[] built below: fuser_name receives
                    // trueName and fuser_username receives userName.
                    sb.append("(fid, fperm_logid, fdim_id, fdim_number, fdim_name, finclude_suborg, finclude_suborg_desc, fdimtype, fuser_id, fuser_name, fuser_number, fuser_username, fphone, femail, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
                    sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                    int size = diffList.size();
                    // One id per diff row; row i takes ids[i].
                    long[] ids = ID.genLongIds(size);
                    List<Object[]> paramList = new ArrayList(size);
                    // Captured once, so every row inserted by this task shares the same
                    // fcreate_time.
                    LocalDateTime curTime = LocalDateTime.now();
                    Object[] obj = null;
                    for (int i = 0; i < size; i++) {
                        LogDimUser one = diffList.get(i);
                        // Each string field goes through LogStrUtil.nullAbleStr before being bound
                        // as a parameter.
                        String dimNumber = LogStrUtil.nullAbleStr(one.getDimNumber());
                        String dimName = LogStrUtil.nullAbleStr(one.getDimName());
                        String includesuborg = LogStrUtil.nullAbleStr(one.getIncludesuborg());
                        String includesuborgDesc = LogStrUtil.nullAbleStr(one.getIncludesuborgDesc());
                        String dimType = LogStrUtil.nullAbleStr(one.getDimType());
                        String trueName = LogStrUtil.nullAbleStr(one.getTrueName());
                        String userNumber = LogStrUtil.nullAbleStr(one.getUserNumber());
                        String userName = LogStrUtil.nullAbleStr(one.getUserName());
                        String phone = LogStrUtil.nullAbleStr(one.getPhone());
                        String email = LogStrUtil.nullAbleStr(one.getEmail());
                        String opDesc = LogStrUtil.nullAbleStr(one.getOpDesc());
                        obj = new Object[]{
                                ids[i],
                                fid,
                                one.getDimId(),
                                dimNumber,
                                dimName,
                                includesuborg,
                                includesuborgDesc,
                                dimType,
                                one.getUserId(),
                                trueName,
                                userNumber,
                                userName,
                                phone,
                                email,
                                opDesc,
                                curTime,
                                one.getDataChangeType().getType(),
                                one.getDataChangeTypeDesc(),
                        };
                        paramList.add(obj);
                    }
                    // Rows are sent in batches of PermHelperConst.SQL_INSERT_BATCH_NUM_5000 to the
                    // log database route.
                    SqlUtil.asyncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log);
                } catch (Exception ex) {
                    // Logged here with this group's lists only; the caller logs again with the
                    // full lists when it reads the Future.
                    log.error("LogDimUser.diffAndSave --> error, preList:{}, afterList:{}", preList, afterList, ex);
                    throw new KDBizException(new ErrorCode("0", ex.getMessage()));
                }
                return null;
            }
        };
    }

    /**
     * Each record returned by ListUtil.removeAll(preList, afterList) is marked as a deletion, and
     * each one from removeAll(afterList, preList) as an addition. The method sets opDesc, the
     * change type and its description on each, and returns the deletions followed by the
     * additions.
     */
    public static List<LogDimUser> logCompare(List<LogDimUser> preList, List<LogDimUser> afterList) {
        List<LogDimUser> delList = ListUtil.removeAll(preList, afterList);
        List<LogDimUser> addList = ListUtil.removeAll(afterList, preList);
        delList.stream().forEach(x -> {
            // opDesc is the delete label followed by the org-user label; additions below use the
            // add label in the same way.
            x.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getOrgUser());
            x.setDataChangeType(EnumsDataChangeType.DEL);
            x.setDataChangeTypeDesc(ConstantsHelper.getDel());
        });

        addList.stream().forEach(x -> {
            x.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getOrgUser());
            x.setDataChangeType(EnumsDataChangeType.ADD);
            x.setDataChangeTypeDesc(ConstantsHelper.getAdd());
        });
        delList.addAll(addList);
        return delList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LogDimUser that = (LogDimUser) o;
        // Only these four fields decide equality. Name, number, account, phone, email, opDesc, id
        // and change type are ignored. The getClass check means an instance of a subclass never
        // equals a LogDimUser.
        return Objects.equals(dimId, that.dimId) && Objects.equals(includesuborg, that.includesuborg) && Objects.equals(dimType, that.dimType) && Objects.equals(userId, that.userId);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields as equals, so equal records always share a hash code.
        return Objects.hash(dimId, includesuborg, dimType, userId);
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

    /**
     * logCompareMutiThread groups records by this value to decide which task handles them.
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

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getTrueName() {
        return trueName;
    }

    public void setTrueName(String trueName) {
        this.trueName = trueName;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(String userNumber) {
        this.userNumber = userNumber;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getOpDesc() {
        return opDesc;
    }

    public void setOpDesc(String opDesc) {
        this.opDesc = opDesc;
    }
}
