package kd.bos.org.model;

/**
 * 组织树的构建方式：无权限的上级组织如何处理
 */
public enum OrgTreeBuildType {
    /**
     * 填充直接的无权限上级组织，按真实的直接下级逐级构建
     */
    FILL_HIDDEN_PARENT_DIRECT,
    /**
     * 填充全部无权限的上级组织
     */
    FILL_HIDDEN_PARENT_ALL,
    /**
     * 跳过无权限的上级组织，有权限的下级直接挂在有权限的上级下
     */
    SKIP_HIDDEN_PARENT
}
