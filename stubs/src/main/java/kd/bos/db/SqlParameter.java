// Stand-in for the platform: a named, typed SQL parameter (java.sql.Types); the host binds its value by position.
package kd.bos.db;

public class SqlParameter extends kd.bos.dataentity.SqlParameter {
    public SqlParameter(String name, int dbType, Object value) {
        super(name, dbType, value);
    }
}
