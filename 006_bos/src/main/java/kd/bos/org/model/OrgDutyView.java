/*
 * Places an org within one function view: the view's duty, the org's parent in that view, and the
 * org's properties there.
 */
package kd.bos.org.model;

import java.io.Serializable;
import java.util.Map;

/**
 * 组织在一个职能（视图）中的上级与属性
 */
public class OrgDutyView implements Serializable {
    /**
     * Fixed version ID for Java serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 职能
     */
    private OrgDuty duty;
    /**
     * 该视图中的上级组织ID
     */
    private long parentId;
    /**
     * 该视图中的组织属性
     */
    private Map<String, Object> propertyMap;

    public OrgDuty getDuty() {
        return duty;
    }

    public void setDuty(OrgDuty duty) {
        this.duty = duty;
    }

    /**
     * Returns 0 when no parent has been set, because the field is a primitive long.
     */
    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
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
}
