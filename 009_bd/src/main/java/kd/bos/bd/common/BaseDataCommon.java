/*
 * Holds the shared constants for base-data use relations and computes nothing. They cover entity
 * and field identifiers, control-strategy codes "1" to "7", the pieces used to build SQL IN
 * clauses, the batch size, a cache lock key, the suffix of the use-relation table, a submit flag
 * and an upgrade status value. Other classes read them directly, so changing a value changes the
 * table names, SQL text and batch boundaries they produce.
 */
package kd.bos.bd.common;

/**
 * BATCH_MAX (1000) is both the threshold and the chunk size for pooled serialization and
 * deserialization in the engines. SQL_PARAM_SEPARATOR and SQL_PARAM_PLACEHOLDER join to "?,?,?"
 * for three ids. BASE_DATA_USE_REL_TABLE_SUFFIX is appended to an entity's table alias, turning
 * "t_bd_material" into "t_bd_material_m".
 */
public class BaseDataCommon {
    /**
     * bd_basedataview
     */
    public static final String ENTITY_BASE_DATA_VIEW = "bd_basedataview";
    /**
     * bd_bddefctrlstrtgy
     */
    public static final String ENTITY_BD_CTRL_STRATEGY = "bd_bddefctrlstrtgy";
    /**
     * createorg
     */
    public static final String FIELD_CREATE_ORG = "createorg";
    /**
     * adminorg
     */
    public static final String FIELD_ADMIN_ORG = "adminorg";
    /**
     * ctrlstrategy
     */
    public static final String FIELD_CTRL_STRATEGY = "ctrlstrategy";
    /**
     * useorg
     */
    public static final String FIELD_USE_ORG = "useorg";
    /**
     * bitindex
     */
    public static final String FIELD_BIT_INDEX = "bitindex";
    /**
     * srcindex
     */
    public static final String FIELD_BIT_SRC_INDEX = "srcindex";
    /**
     * sourcedata
     */
    public static final String FIELD_BIT_SOURCE = "sourcedata";
    /**
     * id
     */
    public static final String FIELD_ID = "id";
    /**
     * name
     */
    public static final String FIELD_NAME = "name";
    /**
     * number
     */
    public static final String FIELD_NUMBER = "number";
    /**
     * masterid
     */
    public static final String FIELD_MASTER_ID = "masterid";
    /**
     * upgradestatus
     */
    public static final String FIELD_UPDATE_STATUS = "upgradestatus";

    /**
     * CU分配
     */
    public static final String CTRL_STRATEGY_CU_ASSIGN = "1";
    /**
     * CU自由分配
     */
    public static final String CTRL_STRATEGY_CU_FREE_ASSIGN = "2";
    /**
     * ou分配
     */
    public static final String CTRL_STRATEGY_OU_ASSIGN = "3";
    /**
     * OU自由分配
     */
    public static final String CTRL_STRATEGY_OU_FREE_ASSIGN = "4";
    /**
     * 全局共享
     */
    public static final String CTRL_STRATEGY_GLOBAL_SHARE = "5";
    /**
     * 集团共享
     */
    public static final String CTRL_STRATEGY_CU_SHARE = "6";
    /**
     * 私有
     */
    public static final String CTRL_STRATEGY_PRIVATE = "7";

    /**
     * sql语句条件的参数的分割符
     */
    public static final char SQL_PARAM_SEPARATOR = ',';
    /**
     * sql语句的参数占位符
     */
    public static final String SQL_PARAM_PLACEHOLDER = "?";

    /**
     * 批量处理最大数量
     */
    public static final Integer BATCH_MAX = 1000;

    /**
     * 基础资料缓存更新互斥锁key
     */
    public static final String BIT_CACHE_UPDATE_LOCK_KEY = "bd_cache_update";

    /**
     * 使用关系位图关系表表名后缀标识
     */
    public static final String BASE_DATA_USE_REL_TABLE_SUFFIX = "_m";

    /**
     * 带新增数据提交的标识
     */
    public static final String SUBMIT_WITH_NEW_DATA = "new_submit";

    /**
     * 升级状态 是（升级）
     */
    public static final String UPDATE_STATUS_UPDATE = "2";

}
