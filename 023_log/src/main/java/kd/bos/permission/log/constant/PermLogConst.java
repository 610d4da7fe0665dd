/*
 * Shared string constants for permission-log code: entity names, data-source and field keys, sort
 * clauses, tree node id parts, map keys for log items, and the physical table names of the log
 * header, archive and per-category diff detail tables. As interface fields they are implicitly
 * public, static and final, so they are read by static reference or by implementing the interface,
 * never through an instance.
 */
package kd.bos.permission.log.constant;

public interface PermLogConst {
    String SUCCESS = "success";

    /**
     * Entity names, without the "t_" prefix that the physical table names further down carry, e.g.
     * "perm_log" here against T_PERM_LOG "t_perm_log".
     */
    String ENTITY_PERM_LOG = "perm_log";

    String ENTITY_PERM_LOG_ARCHIVE = "perm_log_archive";

    String ENTITY_PERM_LOG_SETTING = "perm_log_setting";

    /**
     * Data-source keys; like every constant here they are matched as exact strings, so a changed
     * value must also change wherever that name is declared.
     */
    String CLOUD_APP_DS = "cloudAppDS";

    String ENTITY_DS = "entityDS";

    String PERM_ITEM_DS = "permItemDS";

    /**
     * Field keys; their prefixes (app_, rolepd_, cloudl_, entd_, permitem_, permiteml_) group the
     * columns, and four of them reappear in the sort clauses below.
     */
    String FIELD_APP_ID = "app_id";

    String FIELD_ROLEPD_ENTNUM = "rolepd_entnum";

    String FIELD_ROLEPD_PERMITEMID = "rolepd_permitemid";

    String FIELD_CLOUDL_ID = "cloudl_id";

    String FIELD_CLOUDL_NAME = "cloudl_name";

    String FIELD_APP_NUM = "app_num";

    String FIELD_APP_INDUSTRY = "app_industry";

    String FIELD_ENTD_NUM = "entd_num";

    String FIELD_ENTD_ID = "entd_id";

    String FIELD_PERMITEML_ID = "permiteml_id";

    String FIELD_PERMITEM_NUM = "permitem_num";

    String FIELD_PERMITEML_NAME = "permiteml_name";

    /**
     * Each sort clause is a field key from above followed by " asc", e.g. FIELD_CLOUDL_ID
     * "cloudl_id" gives "cloudl_id asc"; the clauses are separate literals, so renaming a field
     * key means updating its clause by hand.
     */
    String ORDER_BY_CLOUDL_ID_ASC = "cloudl_id asc";

    String ORDER_BY_ENTD_NUM_ASC = "entd_num asc";

    String ORDER_BY_APP_ID_ASC = "app_id asc";

    String ORDER_BY_PERMITEML_ID_ASC = "permiteml_id asc";

    /**
     * Root node id; it uses the same "#" separator that begins each node suffix below.
     */
    String ID_ROOTNODE = "root#FIRST";

    /**
     * Node suffixes, each beginning with "#" like the root id, one for each of four levels: cloud,
     * app, entity and permission item.
     */
    String NODESUFFIX_CLOUD = "#cloud";

    String NODESUFFIX_APP = "#app";

    String NODESUFFIX_ENTITY = "#entity";

    String NODESUFFIX_PERMITEM = "#permItem";

    /**
     * Map keys for log item attributes; all are camelCase except OPERATION_DESC, whose value
     * "op_desc" is snake_case, so lookups should go through the constant rather than a retyped
     * spelling.
     */
    String EVENT_ID = "eventId";
    String NUMBER = "number";
    String TYPE = "type";
    String TYPE_NUM = "typeNum";
    String ITEM_NUMBER = "itemNumber";
    String ITEM_NAME = "itemName";
    String OPERATION_TIME = "operTime";
    String OPERATION_DESC = "op_desc";


    ///////////////////////////////////以下为权限变更日志明细表名称///////////////////////////////////
    /**
     * 操作日志头
     */
    String T_PERM_LOG = "t_perm_log";

    /**
     * 操作日志归档头
     */
    String T_PERM_LOG_ARCHIVE = "t_perm_log_archive";

    /**
     * 操作日志归档执行人
     */
    String T_PERM_LOG_USER = "t_perm_log_user";

    /**
     * 功能权限 差量值
     */
    String T_PERM_LOG_DIFF_FUNCPERM = "t_perm_log_diff_funcperm";

    /**
     * 字段权限 差量值
     */
    String T_PERM_LOG_DIFF_FIELDPERM = "t_perm_log_diff_fieldperm";

    /**
     * 数据规则-新 差量值
     */
    String T_PERM_LOG_DIFF_NEWDR = "t_perm_log_diff_newdr";

    /**
     * 数据规则-扩展属性 差量值
     */
    String T_PERM_LOG_DIFF_NEWDRPROP = "t_perm_log_diff_newdrprop";

    /**
     * 维度值分配 用户 差量值
     */
    String T_PERM_LOG_DIFF_DIMUSER = "t_perm_log_diff_dimuser";

    /**
     * 通用角色 差量值
     */
    String T_PERM_LOG_DIFF_COMMROLE = "t_perm_log_diff_commrole";

    /**
     * 业务权限组 差量值
     */
    String T_PERM_LOG_DIFF_BUSIROLE = "t_perm_log_diff_busirole";

    /**
     * 业务对象权限 差量值
     */
    String T_PERM_LOG_DIFF_BCPERM = "t_perm_log_diff_bcperm";

    /**
     * 权限方案-分配 差量值
     */
    String T_PERM_LOG_DIFF_DISPERM = "t_perm_log_diff_disperm";

    /**
     * 维度值 差量值
     */
    String T_PERM_LOG_DIFF_DIMRANGE = "t_perm_log_diff_dimrange";

    /**
     * 用户 差量值
     */
    String T_PERM_LOG_DIFF_USER = "t_perm_log_diff_user";

    /**
     * 维度 差量值
     */
    String T_PERM_LOG_DIFF_DIMROLE = "t_perm_log_diff_dimrole";

    /**
     * 功能权限控制 差量值
     */
    String T_PERM_LOG_DIFF_DIMFUNC = "t_perm_log_diff_dimfunc";

    /**
     * 字段权限控制 差量值
     */
    String T_PERM_LOG_DIFF_DIMFIELD = "t_perm_log_diff_dimfield";

    /**
     * 数据规则-新 差量值
     */
    String T_PERM_LOG_DIFF_DIMNEWDR = "t_perm_log_diff_dimnewdr";

    /**
     * 数据规则-维度属性 差量值
     */
    String T_PERM_LOG_DIFF_DIMNEWDRP = "t_perm_log_diff_dimnewdrp";

    /**
     * 权限方案-数据方案 差量值
     */
    String T_PERM_LOG_DIFF_DIMDIS = "t_perm_log_diff_dimdis";

    /**
     * 功能权限交叉复制 目标用户 差量值
     */
    String T_PERM_LOG_COPYTARUSER = "t_perm_log_copytaruser";

    /**
     * 业务单元 差量值
     */
    String T_PERM_LOG_DIFF_BUSIUNIT = "t_perm_log_diff_busiunit";

    /**
     * 管理员组 差量值
     */
    String T_PERM_LOG_DIFF_ADMORG = "t_perm_log_diff_admorg";

    /**
     * 管理员组用户 差量值
     */
    String T_PERM_LOG_DIFF_ADMORGUSR = "t_perm_log_diff_admorgusr";

    /**
     * 操作角色 差量值
     */
    String T_PERM_LOG_DIFF_APP = "t_perm_log_diff_app";

    /**
     * 操作角色-页面实体-操作项 差量值
     */
    String T_PERM_LOG_DIFF_OPRINFO = "t_perm_log_diff_oprinfo";

    /**
     * 操作角色-直接添加 差量值
     */
    String T_PERM_LOG_DIFF_OPRDIRECT = "t_perm_log_diff_oprdirect";

    /**
     * 操作角色-排除-用户 差量值
     */
    String T_PERM_LOG_DIFF_OPREXUSR = "t_perm_log_diff_oprexusr";

    /**
     * 操作角色-排除-用户组 差量值
     */
    String T_PERM_LOG_DIFF_OPREXUSGR = "t_perm_log_diff_oprexusgr";

    /**
     * 操作角色-排除-角色 差量值
     */
    String T_PERM_LOG_DIFF_OPREXROLE = "t_perm_log_diff_oprexrole";

    /**
     * 数据角色 差量值
     */
    String T_PERM_LOG_DIFF_DRINFO = "t_perm_log_diff_drinfo";
    ///////////////////////////////////以上为权限变更日志明细表名称///////////////////////////////////

}
