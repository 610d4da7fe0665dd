/*
 * Records one permission item for the log, identified by cloud, app, entity and permission item
 * ids with their names, and compares two snapshots of such items. logCompare marks entries only in
 * the before list as deleted and entries only in the after list as added. It sets on each the
 * change type, the add or delete text, and an opDesc built from that text and the BcPerm text from
 * ConstantsHelper. Equality uses the four ids alone, so items with the same ids but different
 * names count as the same entry.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.model.DataChangeType;
import kd.bos.permission.cache.util.ListUtil;

public class LogPermBc extends DataChangeType implements Serializable {

    private static final long serialVersionUID = -3846634044987756150L;

    /**
     * 云id
     */
    private String cloudId;
    /**
     * 云name
     */
    private String cloudName;
    /**
     * 应用id
     */
    private String appId;
    /**
     * 应用name
     */
    private String appName;
    /**
     * 实体id
     */
    private String entityId;
    /**
     * 实体name
     */
    private String entityName;
    /**
     * 权限项id
     */
    private String permItemId;
    /**
     * 权限项name
     */
    private String permItemName;

    /**
     * Empty until logCompare joins the add or delete text with the BcPerm text.
     */
    private String opDesc;

    public LogPermBc() {
    }

    /**
     * Sets the four ids that equals compares and the four names it ignores; opDesc and the change
     * type stay unset.
     */
    public LogPermBc(String cloudId, String cloudName,
                     String appId, String appName,
                     String entityId, String entityName,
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
     * Returns deletions, then additions. Unlike LogNewDataRule it pairs nothing into an UPDATE.
     * The change fields are set on the entries ListUtil.removeAll returns, and no new entries are
     * built.
     */
    public static List<LogPermBc> logCompare(List<LogPermBc> preList, List<LogPermBc> afterList) {


        //删除
        List<LogPermBc> delList = ListUtil.removeAll(preList, afterList);
        //新增
        List<LogPermBc> addList = ListUtil.removeAll(afterList, preList);
        delList.stream().forEach(x->{
            x.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getBcPerm());
            x.setDataChangeType(EnumsDataChangeType.DEL);
            x.setDataChangeTypeDesc(ConstantsHelper.getDel());
        });
        addList.stream().forEach(x->{
            x.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getBcPerm());
            x.setDataChangeType(EnumsDataChangeType.ADD);
            x.setDataChangeTypeDesc(ConstantsHelper.getAdd());
        });
        // Appends the additions to the deletion list from ListUtil.removeAll and returns that
        // list.
        delList.addAll(addList);
        return delList;
    }

    /**
     * Example: items (c1, a1, e1, p1) named "x" and (c1, a1, e1, p1) named "y" are equal, while a
     * differing permItemId makes them unequal. The getClass check also keeps subclass instances
     * unequal to this class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LogPermBc that = (LogPermBc) o;
        return Objects.equals(cloudId, that.cloudId)
                && Objects.equals(appId, that.appId)
                && Objects.equals(entityId, that.entityId)
                && Objects.equals(permItemId, that.permItemId);
    }

    /**
     * Hashes the same four ids that equals compares, so equal items hash alike regardless of their
     * names.
     */
    @Override
    public int hashCode() {
        return Objects.hash(cloudId, appId, entityId, permItemId);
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
