/*
 * Holds one function-permission entry (cloud, app, entity and permission item, each as an id and a
 * name) and diffs two snapshots of such entries. logCompare labels the records returned by
 * ListUtil.removeAll in each direction as deletions or additions and returns them in one list. It
 * follows the same pattern as the dimension-user logs but uses the function-permission label in
 * opDesc. equals and hashCode cover all eight descriptive fields.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.model.DataChangeType;
import kd.bos.permission.cache.util.ListUtil;

public class LogFuncPerm extends DataChangeType implements Serializable {

    private static final long serialVersionUID = 329906770577674420L;

    private Long id;

    private Long permLogId;

    /** cloudId - 云编码 */
    private String cloudId;

    /** cloudName - 云名称 */
    private String cloudName;

    /** appId - 应用编码 */
    private String appId;

    /** appName - 应用名称 */
    private String appName;

    /** entityId - 实体id */
    private String entityId;

    /** entityName - 实体名称 */
    private String entityName;

    /** permItemId - 权限点标识 */
    private String permItemId;

    /** permItemName - 操作名称 */
    private String permItemName;

    /** 操作描述 */
    private String opDesc;

    public LogFuncPerm() {

    }

    /**
     * Sets only the eight compared fields; id, permLogId, opDesc and the inherited change type are
     * left unset.
     */
    public LogFuncPerm(String cloudId, String cloudName, String appId, String appName, String entityId, String entityName, String permItemId, String permItemName) {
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
     * Records from removeAll(preList, afterList) become deletions and those from
     * removeAll(afterList, preList) become additions. Each gets opDesc, change type and
     * description set, and the returned list holds the deletions first, then the additions.
     */
    public static List<LogFuncPerm> logCompare(List<LogFuncPerm> preList, List<LogFuncPerm> afterList) {
        List<LogFuncPerm> delList = ListUtil.removeAll(preList, afterList);
        List<LogFuncPerm> addList = ListUtil.removeAll(afterList, preList);
        delList.stream().forEach(x -> {
            // opDesc is the delete label followed by the function-permission label, e.g. the
            // delete text plus the function-permission text.
            x.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getFuncPerm());
            x.setDataChangeType(EnumsDataChangeType.DEL);
            x.setDataChangeTypeDesc(ConstantsHelper.getDel());
        });
        addList.stream().forEach(x -> {
            x.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getFuncPerm());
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
        LogFuncPerm that = (LogFuncPerm) o;
        // Unlike LogDimUser, the name fields are compared too, so two entries with the same ids
        // but a different cloud, app, entity or item name are unequal. id, permLogId, opDesc and
        // the change type are ignored, and the getClass check excludes subclasses.
        return Objects.equals(cloudId, that.cloudId) && Objects.equals(cloudName, that.cloudName) && Objects.equals(appId, that.appId) && Objects.equals(appName, that.appName) && Objects.equals(entityId, that.entityId) && Objects.equals(entityName, that.entityName) && Objects.equals(permItemId, that.permItemId) && Objects.equals(permItemName, that.permItemName);
    }

    @Override
    public int hashCode() {
        // Uses the same eight fields as equals, so equal entries always hash alike.
        return Objects.hash(cloudId, cloudName, appId, appName, entityId, entityName, permItemId, permItemName);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Not filled in by logCompare or either constructor; it stays null unless a caller sets it.
     */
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

    public String getOpDesc() {
        return opDesc;
    }

    public void setOpDesc(String opDesc) {
        this.opDesc = opDesc;
    }
}
