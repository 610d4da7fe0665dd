/*
 * Immutable tree node naming an organization and its parent by text ids and names; the four values
 * are fixed by the constructor and only read back afterwards.
 */
package kd.bos.org.model;

/**
 * 组织树的一个节点：组织及其上级（ID与名称，以文本表示，根节点的上级ID为“0”）
 */
public class OrgTreeModel {
    private String orgId;
    private String orgName;
    private String parentOrgId;
    private String parentOrgName;

    /**
     * Arguments are stored as given, with no null checks, in the order own id, own name, parent
     * id, parent name.
     */
    public OrgTreeModel(String orgId, String orgName, String parentOrgId, String parentOrgName) {
        this.orgId = orgId;
        this.orgName = orgName;
        this.parentOrgId = parentOrgId;
        this.parentOrgName = parentOrgName;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getParentOrgId() {
        return parentOrgId;
    }

    public String getParentOrgName() {
        return parentOrgName;
    }
}
