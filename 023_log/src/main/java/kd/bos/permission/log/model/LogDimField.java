/*
 * Computes and stores the change log of field permissions granted on dimensions, where each object
 * is one field permission on one dimension. logCompareMutiThread splits a before list and an after
 * list by dimension id and runs one diffAndSave task per dimension on the shared static pool, then
 * waits for all of them. Each task calls logCompare, which tags the differing rows in place as
 * deleted or added, and then batches those rows into an insert on the log database route. equals
 * and hashCode decide which rows count as the same permission, so they decide what the diff
 * reports.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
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
 * 维度字段权限变更Diff: one field permission granted to a user on one dimension.
 */
public class LogDimField extends DataChangeType implements Serializable {

    private static final long serialVersionUID = -1924386000713526845L;

    private static final Log log = LogFactory.getLog(LogDimField.class);
    /**
     * Shared cached pool named for this class; every logCompareMutiThread call submits its tasks here.
     */
    public static final ThreadPool pool  = ThreadPools.newCachedThreadPool("Permission_LogDimField_Pool", 16,  320);

    /**
     * Not used by diffAndSave; each inserted row gets a fresh id from ID.genLongIds instead.
     */
    private Long id;

    /**
     * Also not used by diffAndSave, which writes its fid argument into fperm_logid.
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
     * 字段标识
     */
    private String fieldName;

    /**
     * 字段名称
     */
    private String fieldComment;

    /**
     * 控制方式
     */
    private String controlMode;

    /**
     * 控制方式描述
     */
    private String controlModeDesc;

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
     * Part of equals and hashCode, so the same field on the same dimension id but with another
     * dimType is a different row.
     */
    private String dimType;

    /**
     * 操作描述
     */
    private String opDesc;

    /**
     * Leaves every field null, including the dimension keys that equals compares.
     */
    public LogDimField() {
    }

    /**
     * Sets only the field-permission part; dimId, includesuborg and dimType stay null until
     * setDim, so a row compared before setDim matches only other rows whose dimension keys are
     * also null.
     */
    public LogDimField(String cloudId, String cloudName, String appId, String appName, String entityId, String entityName, String fieldName, String fieldComment, String controlMode, String controlModeDesc) {
        this.cloudId = cloudId;
        this.cloudName = cloudName;
        this.appId = appId;
        this.appName = appName;
        this.entityId = entityId;
        this.entityName = entityName;
        this.fieldName = fieldName;
        this.fieldComment = fieldComment;
        this.controlMode = controlMode;
        this.controlModeDesc = controlModeDesc;
    }

    /**
     * Fills the whole dimension part in one call; the dimId set here is the key
     * logCompareMutiThread groups by.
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
     * 多线程实现: one task per dimension, each comparing that dimension's rows of both lists.
     */
    public static void logCompareMutiThread(Long fid, List<LogDimField> preList, List<LogDimField> afterList) {
        // Any failure from submitting or from waiting on a task lands in the catch below.
        try {
            // Takes the union of dimension ids from both lists, so a dimension present only before
            // or only after still gets a task; a null dimId forms its own group, since
            // Collectors.toSet builds a HashSet that accepts null and the filters compare with
            // Objects.equals.
            Set<Long> dimIdSet = preList.stream().map(LogDimField::getDimId).collect(Collectors.toSet());
            dimIdSet.addAll(afterList.stream().map(LogDimField::getDimId).collect(Collectors.toSet()));
            List<Future<Object>> futureList = new ArrayList<>(dimIdSet.size());
            // Splitting by dimension changes no result because dimId is part of equals, so rows of
            // different dimensions never match. Example: dimensions 1 and 2 before, 2 and 3 after
            // give three tasks, and the task for dimension 1 gets an empty after list.
            for (Long dimId : dimIdSet) {
                // Each filter scans the full list, so the splitting cost grows with the number of
                // dimensions times the list sizes.
                List<LogDimField> oneThreadPreList = preList.stream().filter(x -> Objects.equals(dimId, x.getDimId())).collect(Collectors.toList());
                List<LogDimField> oneThreadAfterList = afterList.stream().filter(x -> Objects.equals(dimId, x.getDimId())).collect(Collectors.toList());
                // diffAndSave only builds the Callable; the diff and the insert run when the pool
                // executes it.
                futureList.add(pool.submit(diffAndSave(fid, oneThreadPreList, oneThreadAfterList)));
            }
            // Waits on the tasks in submission order; a task failure comes out of get as an
            // ExecutionException, and the first one ends the wait, while later tasks are not
            // cancelled here.
            for (Future<Object> future : futureList) {
                future.get();
            }
        } catch (Exception e) {
            // Logs both full input lists, then rethrows as KDBizException with code "0"; for a
            // task failure the message is that of the ExecutionException.
            log.error("LogDimField.logCompareMutiThread --> error, fid:{}, preList:{}, afterList:{}", fid, preList, afterList, e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * Builds a task that diffs one slice of rows and writes the changed rows to t_perm_log_diff_dimfield.
     */
    private static Callable<Object> diffAndSave(Long fid, List<LogDimField> preList, List<LogDimField> afterList) {
        // Runs on a pool thread over the slice of rows for one dimension that was captured when
        // the task was built.
        return () -> {
            try {
                List<LogDimField> diffList = logCompare(preList, afterList);
                // When nothing differs, no ids are generated and no insert is issued.
                if (CollectionUtils.isEmpty(diffList)) return null;

                StringBuilder sb = new StringBuilder();
                // Twenty-two columns and twenty-two placeholders; any added column needs a
                // placeholder and an Object[] entry at the same position.
                sb.append("insert into ").append("t_perm_log_diff_dimfield");
                sb.append("(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_name, fentity_id, fentity_name, ffield_name, ffield_comment, fcontrol_mode, fcontrol_modedesc, fdim_id, fdim_number, fdim_name, finclude_suborg, finclude_suborg_desc, fdimtype, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
                sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                int size = diffList.size();
                // Takes one id per diff row in a single call; ids[i] becomes the fid column of row
                // i, while the method's fid argument goes to fperm_logid.
                long[] ids = ID.genLongIds(size);
                List<Object[]> paramList = new ArrayList<>(size);
                // Every row of this task shares one timestamp, while the task for each other
                // dimension takes its own.
                LocalDateTime curTime = LocalDateTime.now();
                for (int i = 0; i < size; i++) {
                    LogDimField one = diffList.get(i);
                    // String values pass through LogStrUtil.nullAbleStr before binding; dimId is
                    // bound as the raw Long.
                    String cloudId = LogStrUtil.nullAbleStr(one.getCloudId());
                    String cloudName = LogStrUtil.nullAbleStr(one.getCloudName());
                    String appId = LogStrUtil.nullAbleStr(one.getAppId());
                    String appName = LogStrUtil.nullAbleStr(one.getAppName());
                    String entityId = LogStrUtil.nullAbleStr(one.getEntityId());
                    String entityName = LogStrUtil.nullAbleStr(one.getEntityName());
                    String fieldName = LogStrUtil.nullAbleStr(one.getFieldName());
                    String fieldComment = LogStrUtil.nullAbleStr(one.getFieldComment());
                    String controlMode = LogStrUtil.nullAbleStr(one.getControlMode());
                    String controlModeDesc = LogStrUtil.nullAbleStr(one.getControlModeDesc());

                    String dimNumber = LogStrUtil.nullAbleStr(one.getDimNumber());
                    String dimName = LogStrUtil.nullAbleStr(one.getDimName());
                    String includesuborg = LogStrUtil.nullAbleStr(one.getIncludesuborg());
                    String includesuborgDesc = LogStrUtil.nullAbleStr(one.getIncludesuborgDesc());
                    String dimType = LogStrUtil.nullAbleStr(one.getDimType());

                    String opDesc = LogStrUtil.nullAbleStr(one.getOpDesc());

                    // Order follows the column list above; getDataChangeType() is set here because
                    // logCompare tags every row it returns.
                    Object[] obj = new Object[] {
                            ids[i], fid, cloudId, cloudName, appId, appName, entityId, entityName, fieldName, fieldComment,
                            controlMode, controlModeDesc, one.getDimId(), dimNumber, dimName, includesuborg, includesuborgDesc,
                            dimType, opDesc, curTime, one.getDataChangeType().getType(), one.getDataChangeTypeDesc()
                    };
                    paramList.add(obj);
                }
                // Hands all rows to SqlUtil.asyncInsert with the batch size constant
                // PermHelperConst.SQL_INSERT_BATCH_NUM_5000 on the log route.
                SqlUtil.asyncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log);
            } catch (Exception ex) {
                // Rethrows so that the failure reaches future.get in logCompareMutiThread and is
                // not lost on the pool thread.
                log.error("LogDimField.diffAndSave --> error, preList:{}, afterList:{}", preList, afterList, ex);
                throw new KDBizException(new ErrorCode("0", ex.getMessage()));
            }
            return null;
        };
    }

    /**
     * Returns the rows only in preList (DEL) followed by the rows only in afterList (ADD), each
     * tagged with its op description and change type. The returned rows are the input objects.
     */
    public static List<LogDimField> logCompare(List<LogDimField> preList, List<LogDimField> afterList) {
        // Which rows pair up as unchanged rests on equals and hashCode below; rows that differ
        // only in names or descriptions are not reported.
        List<LogDimField> delList = ListUtil.removeAll(preList, afterList);
        List<LogDimField> addList = ListUtil.removeAll(afterList, preList);
        // Mutates the input objects themselves, so the tagging stays on them after this call
        // returns.
        delList.stream().forEach(x -> {
            x.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getFieldPerm());
            x.setDataChangeType(EnumsDataChangeType.DEL);
            x.setDataChangeTypeDesc(ConstantsHelper.getDel());
        });
        addList.stream().forEach(x -> {
            x.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getFieldPerm());
            x.setDataChangeType(EnumsDataChangeType.ADD);
            x.setDataChangeTypeDesc(ConstantsHelper.getAdd());
        });
        // Reuses delList as the result, giving deletes first and then adds.
        delList.addAll(addList);
        return delList;
    }

    /**
     * Identity for diffing is cloudId, appId, entityId, fieldName, controlMode, dimId, includesuborg and dimType. Names, descriptions, dimNumber, id, permLogId and opDesc are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LogDimField that = (LogDimField) o;
        return Objects.equals(cloudId, that.cloudId) && Objects.equals(appId, that.appId) && Objects.equals(entityId, that.entityId) && Objects.equals(fieldName, that.fieldName) && Objects.equals(controlMode, that.controlMode) && Objects.equals(dimId, that.dimId) && Objects.equals(includesuborg, that.includesuborg) && Objects.equals(dimType, that.dimType);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, keeping the two consistent; changing one
        // needs the same change in the other.
        return Objects.hash(cloudId, appId, entityId, fieldName, controlMode, dimId, includesuborg, dimType);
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

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldComment() {
        return fieldComment;
    }

    public void setFieldComment(String fieldComment) {
        this.fieldComment = fieldComment;
    }

    public String getControlMode() {
        return controlMode;
    }

    public void setControlMode(String controlMode) {
        this.controlMode = controlMode;
    }

    public String getControlModeDesc() {
        return controlModeDesc;
    }

    public void setControlModeDesc(String controlModeDesc) {
        this.controlModeDesc = controlModeDesc;
    }

    /**
     * Grouping key in logCompareMutiThread and one of the equals fields.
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

    /**
     * Compared in equals, while includesuborgDesc is only written to the log.
     */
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
