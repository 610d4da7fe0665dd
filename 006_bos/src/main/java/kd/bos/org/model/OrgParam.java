/*
 * Gathers all the inputs for an org service call. It holds the org's basic data, parent, function
 * code, pattern, Yzj link, processing switches, operation type, company details and properties. It
 * also holds a per-view map of parents and properties keyed by view code. The outcome is written
 * back into success and msg on the same object. Every boolean switch is false and every ID is 0
 * until set.
 */
package kd.bos.org.model;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * 组织服务的参数：组织的基本信息、职能与各视图中的上级，以及处理结果
 */
public class OrgParam implements Serializable {
    /**
     * Fixed version ID for Java serialization.
     */
    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    private String fullname;
    private String description;
    /**
     * 上级组织ID
     */
    private long parentId;
    /**
     * 职能（视图编码）
     */
    private String duty;
    /**
     * 组织形态ID
     */
    private long orgPatternId;
    /**
     * 组织形态编码
     */
    private String orgPatternNumber;
    /**
     * 指定的组织ID
     */
    private long customOrgId;
    /**
     * 云之家组织ID
     */
    private String yzjOrgId;
    /**
     * 是否同步云之家
     */
    private boolean yzjSync;
    /**
     * 是否管控单元
     */
    private boolean controlUnit;
    /**
     * 是否自动移动下级组织
     */
    private boolean autoMoveSubOrg;
    /**
     * 是否处理封存的组织
     */
    private boolean handleFrozenOrg;
    /**
     * 操作类型
     */
    private OperationType operationType;
    /**
     * 公司信息
     */
    private CompanyParam company;
    /**
     * 组织属性
     */
    private Map<String, Object> propertyMap;
    /**
     * 各职能（视图）的上级与属性，以视图编码为key
     */
    private TreeMap<String, OrgDutyView> multiViewMap;
    /**
     * Starts true, so the org counts as succeeded unless setSuccess(false) is called.
     */
    private boolean success = true;
    private String msg;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns 0 when no parent has been set.
     */
    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public String getDuty() {
        return duty;
    }

    public void setDuty(String duty) {
        this.duty = duty;
    }

    public long getOrgPatternId() {
        return orgPatternId;
    }

    public void setOrgPatternId(long orgPatternId) {
        this.orgPatternId = orgPatternId;
    }

    public String getOrgPatternNumber() {
        return orgPatternNumber;
    }

    public void setOrgPatternNumber(String orgPatternNumber) {
        this.orgPatternNumber = orgPatternNumber;
    }

    /**
     * Returns 0 when never set, because the field is a primitive long.
     */
    public long getCustomOrgId() {
        return customOrgId;
    }

    public void setCustomOrgId(long customOrgId) {
        this.customOrgId = customOrgId;
    }

    public String getYzjOrgId() {
        return yzjOrgId;
    }

    public void setYzjOrgId(String yzjOrgId) {
        this.yzjOrgId = yzjOrgId;
    }

    public boolean isYzjSync() {
        return yzjSync;
    }

    public void setYzjSync(boolean yzjSync) {
        this.yzjSync = yzjSync;
    }

    public boolean isControlUnit() {
        return controlUnit;
    }

    public void setControlUnit(boolean controlUnit) {
        this.controlUnit = controlUnit;
    }

    public boolean isAutoMoveSubOrg() {
        return autoMoveSubOrg;
    }

    public void setAutoMoveSubOrg(boolean autoMoveSubOrg) {
        this.autoMoveSubOrg = autoMoveSubOrg;
    }

    public boolean isHandleFrozenOrg() {
        return handleFrozenOrg;
    }

    public void setHandleFrozenOrg(boolean handleFrozenOrg) {
        this.handleFrozenOrg = handleFrozenOrg;
    }

    /**
     * Returns null until an operation type has been set.
     */
    public OperationType getOperationType() {
        return operationType;
    }

    public void setOperationType(OperationType operationType) {
        this.operationType = operationType;
    }

    /**
     * Returns null when no company details have been attached.
     */
    public CompanyParam getCompany() {
        return company;
    }

    public void setCompany(CompanyParam company) {
        this.company = company;
    }

    /**
     * Returns the stored map itself, or null if none was set.
     */
    public Map<String, Object> getPropertyMap() {
        return propertyMap;
    }

    public void setPropertyMap(Map<String, Object> propertyMap) {
        this.propertyMap = propertyMap;
    }

    /**
     * A TreeMap keeps views ordered by their code. Because the code is a string, the ordering is
     * textual: "01" comes before "02", but "10" comes before "9".
     */
    public TreeMap<String, OrgDutyView> getMultiViewMap() {
        return multiViewMap;
    }

    /**
     * Takes a TreeMap rather than a Map, so callers must supply a sorted map; the reference is
     * stored without a copy.
     */
    public void setMultiViewMap(TreeMap<String, OrgDutyView> multiViewMap) {
        this.multiViewMap = multiViewMap;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
