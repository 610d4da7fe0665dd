package kd.bos.org.model;

/**
 * 查询组织的方式
 */
public enum OrgQueryType {
    /**
     * 全部组织
     */
    ALL,
    /**
     * 全部组织，包括禁用的
     */
    ALL_INCLUDE_DISABLE,
    /**
     * 组织的全部上级
     */
    ALL_SUPERIOR_OF_ORG,
    /**
     * 人员所有任职部门的上级
     */
    SUPERIOR_OF_USER_ALL_JOB,
    /**
     * 人员主职部门的上级
     */
    SUPERIOR_OF_USER_MAIN_JOB,
    /**
     * 人员兼职部门的上级
     */
    SUPERIOR_OF_USER_PART_JOB
}
