/*
 * Carries the arguments of a query for delegation relations between organizations: the
 * organization id, the view type on each side and the direction to look in. It is a Serializable
 * value bag with its version id fixed at 1, and every getter returns exactly what its setter
 * stored.
 */
package kd.bos.org.model;

import java.io.Serializable;

/**
 * 组织之间的委托关系查询参数
 */
public class OrgRelationParam implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The organization whose relations are queried; a primitive, so an unset id reads as 0.
     */
    private long orgId;
    /**
     * 委托方视图类型
     */
    private String fromViewType;
    /**
     * 受托方视图类型
     */
    private String toViewType;
    /**
     * 查询方向：fromorg 或 toorg
     */
    private String directViewType;

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getFromViewType() {
        return fromViewType;
    }

    public void setFromViewType(String fromViewType) {
        this.fromViewType = fromViewType;
    }

    public String getToViewType() {
        return toViewType;
    }

    public void setToViewType(String toViewType) {
        this.toViewType = toViewType;
    }

    public String getDirectViewType() {
        return directViewType;
    }

    public void setDirectViewType(String directViewType) {
        this.directViewType = directViewType;
    }
}
