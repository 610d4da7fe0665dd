package kd.bos.permission.cache.constant;

/**
 * Values are Integer objects, not int. Compare them with equals or unbox them, because == on
 * Integer values above 127 can be false.
 */
public interface PermHelperConst {

    Integer CONST_100 = 100;

    /**
     * SQL 插入语句时, values语句中 最多一次批量插入多少条数据
     */
    Integer SQL_INSERT_BATCH_NUM = 1000;

    /**
     * SQL 插入语句时, values语句中 最多一次批量插入多少条数据
     */
    Integer SQL_INSERT_BATCH_NUM_5000 = 5000;

    /**
     * SQL 查询语句时, in语句中 最多一次批量查询多少个值
     */
    Integer SQL_IN_QUERY_NUM = 200;
}
