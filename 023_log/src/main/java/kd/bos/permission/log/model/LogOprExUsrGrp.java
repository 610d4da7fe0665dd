/*
 * Describes a user group in a log record and compares two snapshots of groups. logCompare treats
 * entries only in the before list as deleted and entries only in the after list as added. It marks
 * each with a change type, the add or delete text, and an opDesc that joins that text with the
 * ExUsrGrp text from ConstantsHelper.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.model.DataChangeType;
import kd.bos.permission.cache.util.ListUtil;

public class LogOprExUsrGrp extends DataChangeType implements Serializable {
    private static final long serialVersionUID = -6998735913296434253L;

    /**
     * 用户组id
     */
    private Long usrGrpId;
    /**
     * 用户组编码
     */
    private String usrGrpNumber;
    /**
     * 用户组名称
     */
    private String usrGrpName;
    /**
     * 用户组描述
     */
    private String usrGrpDesc;

    /**
     * Left null until logCompare sets it to the add or delete text followed by the ExUsrGrp text.
     */
    private String opDesc;

    public LogOprExUsrGrp() {
    }

    public LogOprExUsrGrp(Long usrGrpId, String usrGrpNumber, String usrGrpName, String usrGrpDesc) {
        this.usrGrpId = usrGrpId;
        this.usrGrpNumber = usrGrpNumber;
        this.usrGrpName = usrGrpName;
        this.usrGrpDesc = usrGrpDesc;
    }

    /**
     * The result lists deleted groups first, then added ones. There is no UPDATE step, so a group
     * is only ever marked as deleted or as added.
     */
    public static List<LogOprExUsrGrp> logCompare(List<LogOprExUsrGrp> preList, List<LogOprExUsrGrp> afterList) {
        //删除
        List<LogOprExUsrGrp> delList = ListUtil.removeAll(preList, afterList);
        //新增
        List<LogOprExUsrGrp> addList = ListUtil.removeAll(afterList, preList);
        delList.stream().forEach(x->{
            x.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getExUsrGrp());
            x.setDataChangeType(EnumsDataChangeType.DEL);
            x.setDataChangeTypeDesc(ConstantsHelper.getDel());
        });
        addList.stream().forEach(x->{
            x.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getExUsrGrp());
            x.setDataChangeType(EnumsDataChangeType.ADD);
            x.setDataChangeTypeDesc(ConstantsHelper.getAdd());
        });
        // Additions go after deletions in the list ListUtil.removeAll returned, and that same list
        // is the result.
        delList.addAll(addList);
        return delList;
    }

    /**
     * Equality depends on usrGrpId alone, a Long compared by value through Objects.equals, so two
     * null ids count as equal. hashCode uses the same single field, keeping equal groups in the
     * same hash bucket.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LogOprExUsrGrp that = (LogOprExUsrGrp) o;
        return Objects.equals(usrGrpId, that.usrGrpId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(usrGrpId);
    }

    public Long getUsrGrpId() {
        return usrGrpId;
    }

    public void setUsrGrpId(Long usrGrpId) {
        this.usrGrpId = usrGrpId;
    }

    public String getUsrGrpNumber() {
        return usrGrpNumber;
    }

    public void setUsrGrpNumber(String usrGrpNumber) {
        this.usrGrpNumber = usrGrpNumber;
    }

    public String getUsrGrpName() {
        return usrGrpName;
    }

    public void setUsrGrpName(String usrGrpName) {
        this.usrGrpName = usrGrpName;
    }

    public String getUsrGrpDesc() {
        return usrGrpDesc;
    }

    public void setUsrGrpDesc(String usrGrpDesc) {
        this.usrGrpDesc = usrGrpDesc;
    }

    public String getOpDesc() {
        return opDesc;
    }

    public void setOpDesc(String opDesc) {
        this.opDesc = opDesc;
    }
}
