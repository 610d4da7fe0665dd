/*
 * Describes one business unit in a permission change log and turns an old and a new unit list into
 * tagged change entries. logCompare takes what ListUtil.removeAll yields in each direction. It
 * marks the entries from the old side as deletions and those from the new side as additions, and
 * gives each matching operation text. Equality, used wherever these entries are compared, rests on
 * busiUnitId alone.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.model.DataChangeType;
import kd.bos.permission.cache.util.ListUtil;

public class LogBusiUnit extends DataChangeType implements Serializable {

    private static final long serialVersionUID = -8808088624227733107L;

    public LogBusiUnit() {

    }

    public LogBusiUnit(Long busiUnitId, String busiUnitNumber, String busiUnitName) {
        this.busiUnitId = busiUnitId;
        this.busiUnitNumber = busiUnitNumber;
        this.busiUnitName = busiUnitName;
    }

    /**
     * 业务单元的主键
     */
    private Long busiUnitId;

    /**
     * 业务单元编码
     */
    private String busiUnitNumber;

    /**
     * 业务单元名称
     */
    private String busiUnitName;

    /**
     * 变更体现的操作描述
     */
    private String opDesc;

    /**
     * There is no update case: a unit whose number or name changed but whose id stayed the same is
     * still equal to its old form under equals.
     */
    public static List<LogBusiUnit> logCompare(List<LogBusiUnit> preList, List<LogBusiUnit> afterList) {
        List<LogBusiUnit> delList = ListUtil.removeAll(preList, afterList);
        List<LogBusiUnit> addList = ListUtil.removeAll(afterList, preList);

        // Each deleted entry gets an opDesc of the delete text followed by the business-unit-range
        // text, plus the DEL type and its description; the additions below mirror this with the
        // add text and ADD.
        delList.stream().forEach(x -> {
            x.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getBusiUnitRange());
            x.setDataChangeType(EnumsDataChangeType.DEL);
            x.setDataChangeTypeDesc(ConstantsHelper.getDel());
        });
        addList.stream().forEach(x -> {
            x.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getBusiUnitRange());
            x.setDataChangeType(EnumsDataChangeType.ADD);
            x.setDataChangeTypeDesc(ConstantsHelper.getAdd());
        });

        // The returned list is the one removeAll gave for the old side, extended in place with the
        // additions, so deletions always precede additions.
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
        LogBusiUnit that = (LogBusiUnit)o;
        return Objects.equals(busiUnitId, that.busiUnitId);
    }

    /**
     * Hashes the same single field equals compares, keeping hash-based collections consistent; a
     * null busiUnitId still hashes without error.
     */
    @Override
    public int hashCode() {
        return Objects.hash(busiUnitId);
    }

    public Long getBusiUnitId() {
        return busiUnitId;
    }

    public void setBusiUnitId(Long busiUnitId) {
        this.busiUnitId = busiUnitId;
    }

    public String getBusiUnitNumber() {
        return busiUnitNumber;
    }

    public void setBusiUnitNumber(String busiUnitNumber) {
        this.busiUnitNumber = busiUnitNumber;
    }

    public String getBusiUnitName() {
        return busiUnitName;
    }

    public void setBusiUnitName(String busiUnitName) {
        this.busiUnitName = busiUnitName;
    }

    public String getOpDesc() {
        return opDesc;
    }

    public void setOpDesc(String opDesc) {
        this.opDesc = opDesc;
    }
}
