/*
 * Names the properties of a user's job data, each with a string key and a multilingual label.
 * mainJob and partJob are the two job groups. Department, position and in-charge properties follow
 * for each group, plus a direct-superior property that exists only for the main job. getKey
 * returns the fixed key, and getValue loads the label again on each call.
 */
package kd.bos.org.yunzhijia.model;

import kd.bos.base.utils.msg.MultiLangEnumBridge;

public enum UserJobPropertyEnum {

    //@formatter:off
    MAIN_JOB("mainJob", new MultiLangEnumBridge("主职", "UserJobPropertyEnum_0", "bos-org-formplugin")),
    PART_JOB("partJob", new MultiLangEnumBridge("兼职", "UserJobPropertyEnum_1", "bos-org-formplugin")),

    // 主职数据
    MAIN_ORG("main_org", new MultiLangEnumBridge("主职部门", "UserJobPropertyEnum_2", "bos-org-formplugin")),
    MAIN_POSITION("main_position", new MultiLangEnumBridge("主职职位", "UserJobPropertyEnum_3", "bos-org-formplugin")),
    MAIN_ADMIN("main_admin", new MultiLangEnumBridge("主职负责人", "UserJobPropertyEnum_4", "bos-org-formplugin")),
    MAIN_SUPERIOR("main_superior", new MultiLangEnumBridge("直接上级", "UserJobPropertyEnum_5", "bos-org-formplugin")),

    // 兼职数据
    PART_ORG("part_org", new MultiLangEnumBridge("兼职部门", "UserJobPropertyEnum_6", "bos-org-formplugin")),
    PART_POSITION("part_position", new MultiLangEnumBridge("兼职职位", "UserJobPropertyEnum_7", "bos-org-formplugin")),
    PART_ADMIN("part_admin", new MultiLangEnumBridge("兼职负责人", "UserJobPropertyEnum_8", "bos-org-formplugin"));
    //@formatter:on

    private String key;
    private MultiLangEnumBridge bridge;

    private UserJobPropertyEnum(String key, MultiLangEnumBridge bridge) {
        this.key = key;
        this.bridge = bridge;
    }

    /**
     * Detail-property keys carry a main_ or part_ prefix, e.g. part_position, while the two group
     * keys use camel case instead.
     */
    public String getKey() {
        return key;
    }

    public String getValue() {
        return bridge.loadKDString();
    }
}
