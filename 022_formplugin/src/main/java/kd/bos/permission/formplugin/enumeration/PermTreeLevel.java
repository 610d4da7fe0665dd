/*
 * Describes the up to five levels of the permission item tree, from root at intLevel 0 to
 * permission item at intLevel 4, each linked to the level below through nextLevel. Both lookups
 * scan values() linearly and return null when nothing matches.
 */
package kd.bos.permission.formplugin.enumeration;

/**
 * 权限项页面 权限树节点级别 枚举<br>
 * 代表着树最多分层5层
 */
public enum PermTreeLevel {
    /**
     * Constants are declared deepest first because each constructor takes the next level as an
     * argument, and a constant can only refer to one already declared; FIFTH, the last level, has
     * no next level.
     */
    FIFTH("FIFTH", "permItem", null, 4),
    FOURTH("FOURTH", "entityType", FIFTH, 3),
    THIRD("THIRD", "app", FOURTH, 2),
    SECOND("SECOND", "cloud", THIRD, 1),
    FIRST("FIRST", "root", SECOND, 0),
    ;


    private String suffix;
    private String description;
    private int intLevel;
    private PermTreeLevel nextLevel;

    PermTreeLevel(String suffix, String description, PermTreeLevel nextLevel, int intLevel) {
        this.suffix = suffix;
        this.nextLevel = nextLevel;
        this.description = description;
        this.intLevel = intLevel;
    }

    public String getSuffix() {
        return suffix;
    }

    public String getDescription() {
        return description;
    }

    public PermTreeLevel getNextLevel() {
        return nextLevel;
    }

    public int getIntLevel() {
        return intLevel;
    }

    public static PermTreeLevel findPermTreeLevel(String suffix) {
        for (PermTreeLevel one : values()) {
            // The match is exact and case-sensitive, and a null argument finds nothing because
            // equals(null) is false; "THIRD" gives THIRD, while "third" gives null.
            if (one.getSuffix().equals(suffix)) {
                return one;
            }
        }
        return null;
    }

    public static PermTreeLevel findPermTreeLevel(int intLevel) {
        for (PermTreeLevel one : values()) {
            if (one.getIntLevel() == intLevel) {
                return one;
            }
        }
        return null;
    }
}
