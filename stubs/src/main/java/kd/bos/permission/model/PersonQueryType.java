// Stand-in for the platform: the kinds of person query, each known by its value.
package kd.bos.permission.model;

public enum PersonQueryType {
    ALL(0),
    ALL_INCLUDE_DISABLE(1),
    ALL_OF_ORG(2),
    ALL_OF_ORG_INCLUDE_SUB(3),
    ALL_OF_EQUATIVE(4),
    ALL_OF_SUBORDINATE(5),
    MANAGER_OF_SUPERIOR(6),
    MANAGER_OF_INDIRECT_SUPERIOR(7),
    MANAGER_OF_ORG(8),
    ALL_OF_INDIRECT_SUBORDINATE(9);

    private final int value;

    PersonQueryType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
