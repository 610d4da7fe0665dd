// Stand-in for the platform: SqlParameter.
package kd.bos.dataentity;

/** A named, typed SQL parameter; the host binds its value by position. */
public class SqlParameter {
    private final String name;
    private final int dbType;
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.dbType = dbType;
        this.value = value;
    }

    public String getName() { return name; }
    public int getDbType() { return dbType; }
    public Object getValue() { return value; }
}
