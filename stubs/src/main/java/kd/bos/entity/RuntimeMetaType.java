// Stand-in for the platform: the kinds of runtime metadata rows (t_meta_entity.ftype).
package kd.bos.entity;

public enum RuntimeMetaType {
    Entity(1),
    PermissionControlType(20);

    private final int value;

    RuntimeMetaType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
