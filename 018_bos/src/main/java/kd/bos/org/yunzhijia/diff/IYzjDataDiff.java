/*
 * Functional contract that compares an ERP data map with a Yunzhijia data map. It also supplies
 * string flags for each kind of difference: missing on either side, name, Yunzhijia id, level,
 * weight, property and photo URL.
 */
package kd.bos.org.yunzhijia.diff;

import java.util.Map;

@FunctionalInterface
public interface IYzjDataDiff {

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
     * 人员头像链接差异KEY
     */
    final String DIFF_PHOTO_URL = "DIFF_PHOTO_URL";

    /**
     * Returns nothing, so an implementation can only record the differences it finds through side
     * effects.
     */
    void doDiff(Map<String, Object> erpData, Map<String, Object> yzjData);
}
