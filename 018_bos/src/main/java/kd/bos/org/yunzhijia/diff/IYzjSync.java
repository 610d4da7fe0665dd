/*
 * Contract for one run that aligns Yunzhijia with ERP organisation data: createReport records the
 * differences and sync applies them. YzjSyncImpl.execute chains the two, and each method reports
 * success as true.
 */
package kd.bos.org.yunzhijia.diff;

/**
 * The flag constants repeat the names and string values of those in IYzjDataDiff, so a flag
 * written through one matches the other.
 */
public interface IYzjSync {

    /**
     * 不在ERP差异标识KEY
     * 当做标识使用
     */
    final String NOT_IN_ERP = "NOT_IN_ERP";
    /**
     * 不在云之家差异标识KEY
     */
    final String NOT_IN_YZJ = "NOT_IN_YZJ";
    /**
     * 名称差异标识
     */
    final String DIFF_NAME = "DIFF_NAME";

    /**
     * 仅仅名称差异
     */
    final String ONLY_DIFF_NAME = "ONLY_DIFF_NAME";

    /**
     * 云之家ID差异
     */
    final String DIFF_YZJ_ID = "DIFF_YZJ_ID";

    /**
     * 机构ERP层级差异
     */
    final String DIFF_LEVEL = "DIFF_LEVEL";

    /**
     * 权重差异KEY
     */
    final String DIFF_WEIGHTS = "DIFF_WEIGHTS";


    /**
     * 属性差异KEY
     */
    final String DIFF_PROPERTY = "DIFF_PROPERTY";

    /**
     * 人员头像链接
     */
    final String DIFF_PHOTO_URL = "DIFF_PHOTO_URL";

    /**
     * 执行
     * true 成功
     * false 失败
     */
    boolean execute();

    /**
     * 生成云之家与ERP组织架构差异报告
     */
    boolean createReport();

    /**
     * 按照差异报告，将云之家与ERP组织架构同步
     */
    boolean sync();
}
