/*
 * Describes one common role attached to a business role in a permission change log, and turns old
 * and new role lists into DEL, ADD and UPDATE entries. Entries are equal only when both roleNumber
 * and enable match, so a role whose enable flag flipped appears on both the removed and the added
 * side. logCompare then pairs those by roleNumber into a single UPDATE. Operation text comes from
 * ConstantsHelper strings and the change type fields from DataChangeType.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.model.DataChangeType;
import kd.bos.permission.cache.util.ListUtil;

public class LogCommonRole extends DataChangeType implements Serializable {

    private static final long serialVersionUID = -1663381310428719908L;

    public LogCommonRole() {

    }

    public LogCommonRole(String roleId, String roleNumber, String roleName, String enable, String enableDesc) {
        this.roleId = roleId;
        this.roleNumber = roleNumber;
        this.roleName = roleName;
        this.enable = enable;
        this.enableDesc = enableDesc;
    }

    /**
     * 角色的主键
     */
    private String roleId;

    /**
     * 角色编码
     */
    private String roleNumber;

    /**
     * 角色的名称
     */
    private String roleName;

    /**
     * 是否启用
     */
    private String enable;

    /**
     * enable的描述
     */
    private String enableDesc;

    /**
     * 变更体现的操作描述
     */
    private String opDesc;

    /**
     * Example: the old list holds role R01 with enable "1" and the new list holds R01 with enable
     * "0". equals sees them as different, and when they land on the two sides they merge into one
     * UPDATE built from the new entry, whose opDesc is the disable text plus the common-role text.
     * The result lists updates first, then leftover deletions, then leftover additions.
     */
    public static List<LogCommonRole> logCompare(List<LogCommonRole> preList, List<LogCommonRole> afterList) {
        // 找出更新的
        List<LogCommonRole> delList_ = ListUtil.removeAll(preList, afterList);
        // Copy-on-write lists are used because entries are removed from delList and addList while
        // delList is being streamed; their iterators read a snapshot, so those removals raise no
        // ConcurrentModificationException.
        CopyOnWriteArrayList<LogCommonRole> delList = new CopyOnWriteArrayList<>(delList_);
        List<LogCommonRole> addList_ = ListUtil.removeAll(afterList, preList);
        CopyOnWriteArrayList<LogCommonRole> addList = new CopyOnWriteArrayList<>(addList_);

        List<LogCommonRole> finalList = new ArrayList<>(8);
        delList.stream().forEach(x -> {
            Optional<LogCommonRole> first =
                addList.stream().filter(y -> y.getRoleNumber().equals(x.getRoleNumber())).findFirst();
            if (first.isPresent()) {
                LogCommonRole updateOne = first.get();
                String enable = updateOne.getEnable();
                // The after-state entry is kept and its enable picks the text: "1" gives the
                // enable text, "0" the disable text, and any other value leaves opDesc as it was.
                if ("1".equals(enable)) {
                    updateOne.setOpDesc(ConstantsHelper.getEnable() + ConstantsHelper.getCommonRole());
                } else if ("0".equals(enable)) {
                    updateOne.setOpDesc(ConstantsHelper.getDisable() + ConstantsHelper.getCommonRole());
                }

                updateOne.setDataChangeType(EnumsDataChangeType.UPDATE);
                updateOne.setDataChangeTypeDesc(ConstantsHelper.getUpdate());
                finalList.add(updateOne);

                // Removing both halves keeps a paired role from also being reported as a plain
                // deletion or addition below.
                delList.remove(x);
                addList.remove(updateOne);
            }
        });

        delList.stream().forEach(x -> {
            x.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getCommonRole());
            x.setDataChangeType(EnumsDataChangeType.DEL);
            x.setDataChangeTypeDesc(ConstantsHelper.getDel());
        });
        addList.stream().forEach(x -> {
            x.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getCommonRole());
            x.setDataChangeType(EnumsDataChangeType.ADD);
            x.setDataChangeTypeDesc(ConstantsHelper.getAdd());
        });

        finalList.addAll(delList);
        finalList.addAll(addList);
        return finalList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LogCommonRole that = (LogCommonRole)o;
        // roleId, roleName and enableDesc are ignored, so entries differing only in those count as
        // equal.
        return Objects.equals(roleNumber, that.roleNumber) && Objects.equals(enable, that.enable);
    }

    @Override
    public int hashCode() {
        return Objects.hash(roleNumber, enable);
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

    public String getEnable() {
        return enable;
    }

    public String getEnableDesc() {
        return enableDesc;
    }

    public void setEnableDesc(String enableDesc) {
        this.enableDesc = enableDesc;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getOpDesc() {
        return opDesc;
    }

    public void setOpDesc(String opDesc) {
        this.opDesc = opDesc;
    }
}
