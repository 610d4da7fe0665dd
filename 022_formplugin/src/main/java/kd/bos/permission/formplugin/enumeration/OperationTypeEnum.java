/*
 * Pairs each operation type code with a caption. The caption is resolved once through
 * MultiLangEnumBridge.loadKDString when the enum constant is built, and is then kept as a plain
 * string that getDescription returns without reloading.
 */
package kd.bos.permission.formplugin.enumeration;

import kd.bos.permission.enums.MultiLangEnumBridge;

/**
 * 操作类型的枚举
 */
public enum OperationTypeEnum {
    DELETE("delete", new MultiLangEnumBridge("删除", "OperationTypeEnum_0", "bos-permission-formplugin")),
    ;
    private String type;
    private String description;

    OperationTypeEnum(String type, MultiLangEnumBridge bridge) {
        this.type = type;
        this.description = bridge.loadKDString();
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }
}
