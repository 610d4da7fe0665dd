/*
 * Carries one organization read from the yzj source before it is written to the organization
 * tables: its own and parent ids, number, name, pattern, comment, enable and status values, sort
 * code, accounting flag, and its own and parent yzj ids. The test fills name, number, pattern,
 * enable, status and both yzj ids, then passes the unit to OrgUtils.addOrgUnit, after which the
 * unit holds its new id and a parentId of 100000, the org whose yzj id matches the unit's parent
 * yzj id.
 */
package kd.bos.org.model;

/**
 * 从云之家导入的组织
 */
public class OrgUnit {
    /**
     * id and parentId are primitives, so both read as 0 until they are set.
     */
    private long id;
    private long parentId;
    private String number;
    private String name;
    /**
     * 组织形态
     */
    private OrgPatternEnum orgpattern;
    /**
     * 描述
     */
    private String fcomment;
    /**
     * enable starts as EnableEnum.Enable, so a unit built without setEnable is enabled; status has
     * no default and stays null.
     */
    private EnableEnum enable = EnableEnum.Enable;
    private StatusEnum status;
    /**
     * 云之家组织ID
     */
    private String fyzjorgid;
    /**
     * 上级的云之家组织ID
     */
    private String parentYzjOrgid;
    /**
     * 排序号
     */
    private long sortCode;
    /**
     * 是否核算组织
     */
    private boolean accounting;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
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

    public OrgPatternEnum getOrgpattern() {
        return orgpattern;
    }

    public void setOrgpattern(OrgPatternEnum orgpattern) {
        this.orgpattern = orgpattern;
    }

    public String getFcomment() {
        return fcomment;
    }

    public void setFcomment(String fcomment) {
        this.fcomment = fcomment;
    }

    public EnableEnum getEnable() {
        return enable;
    }

    public void setEnable(EnableEnum enable) {
        this.enable = enable;
    }

    public StatusEnum getStatus() {
        return status;
    }

    public void setStatus(StatusEnum status) {
        this.status = status;
    }

    public String getFyzjorgid() {
        return fyzjorgid;
    }

    public void setFyzjorgid(String fyzjorgid) {
        this.fyzjorgid = fyzjorgid;
    }

    public String getParentYzjOrgid() {
        return parentYzjOrgid;
    }

    public void setParentYzjOrgid(String parentYzjOrgid) {
        this.parentYzjOrgid = parentYzjOrgid;
    }

    public long getSortCode() {
        return sortCode;
    }

    public void setSortCode(long sortCode) {
        this.sortCode = sortCode;
    }

    public boolean isAccounting() {
        return accounting;
    }

    public void setAccounting(boolean accounting) {
        this.accounting = accounting;
    }
}
