/*
 * Enumerates the kinds of difference a comparison can report, pairing each with a fixed lowercase
 * key and a multilingual label. The constants fall into groups: a no-difference value, an error
 * value, the top-level categories (org, user, supplier), org-level kinds, user-level kinds,
 * supplier kinds, and generic attribute kinds such as phone, type and admin. getKey gives the
 * stable code. getValue resolves the label in the current language each time it is called, so no
 * label text is cached here.
 */
package kd.bos.org.yunzhijia.model;

import kd.bos.base.utils.msg.MultiLangEnumBridge;

public enum DifferenceType {
    //@formatter:off
    NOTHING("nothing", new MultiLangEnumBridge("无差异", "DifferenceType_0", "bos-org-formplugin")),

    // errors
    ERROR("error", new MultiLangEnumBridge("错误", "DifferenceType_1", "bos-org-formplugin")),
    // orgs
    ORG("org", new MultiLangEnumBridge("组织", "DifferenceType_2", "bos-org-formplugin")),
    /**
     * USER is the user category; the per-user kinds follow further down.
     */
    USER("user", new MultiLangEnumBridge("用户", "DifferenceType_3", "bos-org-formplugin")),
    // org
    ORG_ID("org_id", new MultiLangEnumBridge("组织ID", "DifferenceType_4", "bos-org-formplugin")),
    ORG_NAME("org_name", new MultiLangEnumBridge("组织名称", "DifferenceType_5", "bos-org-formplugin")),
    ORG_NEW("org_new", new MultiLangEnumBridge("组织缺失", "DifferenceType_6", "bos-org-formplugin")),
    ORG_FREEZE("org_freeze", new MultiLangEnumBridge("组织封存", "DifferenceType_7", "bos-org-formplugin")),
    ORG_STRUCTURE("org_structure", new MultiLangEnumBridge("组织结构", "DifferenceType_8", "bos-org-formplugin")),
    // user info
    USER_NEW("user_new", new MultiLangEnumBridge("人员缺失", "DifferenceType_9", "bos-org-formplugin")),
    USER_DISABLE("user_disable", new MultiLangEnumBridge("人员禁用", "DifferenceType_10", "bos-org-formplugin")),

    USER_INFO("user_info", new MultiLangEnumBridge("人员信息", "DifferenceType_11", "bos-org-formplugin")),
    USER_MAIN_ORG("user_main_org", new MultiLangEnumBridge("主职部门", "DifferenceType_12", "bos-org-formplugin")),
    USER_MAIN_POS("user_main_pos", new MultiLangEnumBridge("主职职位", "DifferenceType_13", "bos-org-formplugin")),
    USER_PART_ORG("user_part_org", new MultiLangEnumBridge("兼职部门", "DifferenceType_14", "bos-org-formplugin")),
    USER_PART_POS("user_part_pos", new MultiLangEnumBridge("兼职职位", "DifferenceType_15", "bos-org-formplugin")),

    /**
     * Setting and clearing an admin are separate kinds, not one changed value.
     */
    USER_ADMIN_NEW("user_admin_new", new MultiLangEnumBridge("设置负责人", "DifferenceType_16", "bos-org-formplugin")),
    USER_ADMIN_DEL("user_admin_del", new MultiLangEnumBridge("取消负责人", "DifferenceType_17", "bos-org-formplugin")),

    // suppliers
    SUPPLIER("supplier", new MultiLangEnumBridge("商务伙伴", "DifferenceType_18", "bos-org-formplugin")),
    // supplier info
    SUPPLIER_NEW("supplier_new", new MultiLangEnumBridge("商务伙伴缺失", "DifferenceType_19", "bos-org-formplugin")),

    SUPPLIER_INFO("supplier_info", new MultiLangEnumBridge("商务伙伴信息", "DifferenceType_20", "bos-org-formplugin")),
    SUPPLIER_CONTACT_NEW("supplier_contact_new", new MultiLangEnumBridge("商务伙伴用户缺失", "DifferenceType_21", "bos-org-formplugin")),
    SUPPLIER_CONTACT_INFO("supplier_contact_info", new MultiLangEnumBridge("商务伙伴用户信息", "DifferenceType_22", "bos-org-formplugin")),

    //各种类型
    PHONE("phone", new MultiLangEnumBridge("手机号码", "DifferenceType_23", "bos-org-formplugin")),
    TYPE("type", new MultiLangEnumBridge("类型", "DifferenceType_24", "bos-org-formplugin")),
    ADMIN("admin", new MultiLangEnumBridge("负责人", "DifferenceType_25", "bos-org-formplugin"));
    //@formatter:on

    private String key;
    private MultiLangEnumBridge bridge;

    /**
     * Nothing checks that keys are unique; each constant simply keeps its own key and bridge.
     */
    private DifferenceType(String key, MultiLangEnumBridge bridge) {
        this.key = key;
        this.bridge = bridge;
    }

    /**
     * Returns the fixed key, e.g. "user_main_org" for USER_MAIN_ORG. It stays the same whatever
     * the current language is.
     */
    public String getKey() {
        return key;
    }

    /**
     * Loads the label through the bridge on every call, so the text follows the current language
     * rather than the language in use when the enum was loaded.
     */
    public String getValue() {
        return bridge.loadKDString();
    }

}
