/*
 * Gathers what a tree build needs: the node to expand, the view (by id, number or tree type), the
 * build type for parents the user cannot see, the flags for disabled and frozen orgs, the
 * ordering, the visible range and extra filters. It is a mutable bag handed to OrgTreeBuilder; the
 * test sets only the view number, id, build type and range, so the other fields keep their
 * defaults.
 */
package kd.bos.org.model;

import java.util.List;
import kd.bos.orm.query.QFilter;

/**
 * 构建组织树的参数：根节点、视图、范围、过滤和构建方式
 */
public class OrgTreeParam {
    /**
     * 当前节点的组织ID，0 构建根节点
     */
    private long id;
    /**
     * The view can be named by id or by number; the test names it only by the number '01'.
     */
    private long orgViewId;
    private String orgViewNumber;
    /**
     * 视图的树类型（取该类型的默认视图）
     */
    private String orgViewType;
    /**
     * Null until set; no default build type is chosen here.
     */
    private OrgTreeBuildType treeBuildType;
    /**
     * The three boolean flags are primitives and start as false.
     */
    private boolean includeDisable;
    private boolean includeFreeze;
    /**
     * 封存的组织在名称后标注
     */
    private boolean markFreeze;
    private String orderBy;
    /**
     * 可见的组织范围，为空时不限
     */
    private List<Long> orgRangeList;
    /**
     * 附加的过滤条件
     */
    private List<QFilter> customFilterList = new java.util.ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public String getOrgViewNumber() {
        return orgViewNumber;
    }

    public void setOrgViewNumber(String orgViewNumber) {
        this.orgViewNumber = orgViewNumber;
    }

    public String getOrgViewType() {
        return orgViewType;
    }

    public void setOrgViewType(String orgViewType) {
        this.orgViewType = orgViewType;
    }

    public OrgTreeBuildType getTreeBuildType() {
        return treeBuildType;
    }

    public void setTreeBuildType(OrgTreeBuildType treeBuildType) {
        this.treeBuildType = treeBuildType;
    }

    public boolean isIncludeDisable() {
        return includeDisable;
    }

    public void setIncludeDisable(boolean includeDisable) {
        this.includeDisable = includeDisable;
    }

    public boolean isIncludeFreeze() {
        return includeFreeze;
    }

    public void setIncludeFreeze(boolean includeFreeze) {
        this.includeFreeze = includeFreeze;
    }

    public boolean isMarkFreeze() {
        return markFreeze;
    }

    public void setMarkFreeze(boolean markFreeze) {
        this.markFreeze = markFreeze;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /**
     * No default: getOrgRangeList returns null until a list is set.
     */
    public List<Long> getOrgRangeList() {
        return orgRangeList;
    }

    public void setOrgRangeList(List<Long> orgRangeList) {
        this.orgRangeList = orgRangeList;
    }

    /**
     * Starts as an empty list rather than null, so callers can add filters without calling the
     * setter; the setter replaces the whole list and can put null back.
     */
    public List<QFilter> getCustomFilterList() {
        return customFilterList;
    }

    public void setCustomFilterList(List<QFilter> customFilterList) {
        this.customFilterList = customFilterList;
    }
}
