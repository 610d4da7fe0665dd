/*
 * Lists the six kinds of job change with int keys 1 to 6: main department, main position and main
 * in-charge, then the same three for a part-time job. getKey returns the number, and getValue
 * returns the label in the current language.
 */
package kd.bos.org.yunzhijia.model;

import kd.bos.base.utils.msg.MultiLangEnumBridge;

public enum UserJobChangeType {
    /** 1：主职部门；2：主职职位; 3: 主职负责人;4：兼职部门；5：兼职职位；6：兼职负责人 */

    //@formatter:off
    MAIN_ORG(1, new MultiLangEnumBridge("主职部门", "UserJobChangeType_0", "bos-org-formplugin")),
    MAIN_JOB(2, new MultiLangEnumBridge("主职职位", "UserJobChangeType_1", "bos-org-formplugin")),
    MAIN_ADMIN(3, new MultiLangEnumBridge("主职负责人", "UserJobChangeType_2", "bos-org-formplugin")),
   
    PART_ORG(4, new MultiLangEnumBridge("兼职部门", "UserJobChangeType_3", "bos-org-formplugin")),
    PART_JOB(5, new MultiLangEnumBridge( "兼职职位", "UserJobChangeType_4", "bos-org-formplugin")),
    PART_ADMIN(6, new MultiLangEnumBridge("兼职负责人", "UserJobChangeType_5", "bos-org-formplugin"));
    //@formatter:on

    private int key;
    private MultiLangEnumBridge bridge;

    private UserJobChangeType(int key, MultiLangEnumBridge bridge) {
        this.key = key;
        this.bridge = bridge;
    }

    /**
     * Each part-time kind's key is the matching main kind's key plus 3; for example, MAIN_JOB is 2
     * and PART_JOB is 5.
     */
    public int getKey() {
        return key;
    }

    public String getValue() {
        return bridge.loadKDString();
    }
}
