// Stand-in for the platform: the kinds of database a route can reach.
package kd.bos.db;

public enum DBType {
    MySQL, Oracle, PostgreSQL, SQLServer, H2
}
