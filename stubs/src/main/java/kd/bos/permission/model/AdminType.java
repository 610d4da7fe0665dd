// Stand-in for the platform: an admin type, known by its id (its text form); two named ones, the rest by value.
package kd.bos.permission.model;

import java.io.Serializable;

public final class AdminType implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final AdminType NotAdmin = new AdminType("0");
    public static final AdminType Administrator = new AdminType("1");

    private final String value;

    private AdminType(String value) {
        this.value = value;
    }

    /** The admin type with this id; the named ones for their ids, null for none. */
    public static AdminType getAdminType(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        String v = value.trim();
        if (NotAdmin.value.equals(v)) {
            return NotAdmin;
        }
        if (Administrator.value.equals(v)) {
            return Administrator;
        }
        return new AdminType(v);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AdminType && value.equals(((AdminType) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
