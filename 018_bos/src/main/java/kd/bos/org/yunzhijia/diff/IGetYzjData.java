/*
 * Extends the business-data contract with the map keys a Yunzhijia data source uses. There are
 * timing and error-code entries, and one key for each data set: organisations, organisation
 * admins, users, part-time jobs, direct superiors, suppliers, supplier charge persons and supplier
 * contacts.
 */
package kd.bos.org.yunzhijia.diff;

/**
 * ERROR has the same "error" value that the base contract names for failures;
 * GetYzjDataImpl.getErrorDataMap builds a map of that shape.
 */
public interface IGetYzjData extends IGetBizData {
    /**
     * 执行耗时KEY
     */
    final String EXECUTE_TIME = "executeTime";

    /**
     * 错误标识KEY
     */
    final String ERROR_CODE = "errorCode";

    /**
     * 成功标识错误码
     */
    final String ERROR_CODE_NO_DATA = "90000";

    /**
     * 错误标识KEY
     */
    final String ERROR = "error";

    /**
     * 云之家组织KEY
     */
    final String KEY_YZJ_ORG = "yzj_org";

    /**
     * 云之家组织管理员
     */
    final String KEY_YZJ_ORG_ADMIN = "yzj_orgadmin";


    /**
     * 云之家用户KEY
     */
    final String KEY_YZJ_USER = "yzj_user";


    /**
     * 云之家用户兼职
     */
    final String KEY_YZJ_USER_PART_JOB = "yzj_userpartjob";


    /**
     * 云之家用户上下级（直接上下级）
     */
    final String KEY_YZJ_USER_SUPERIOR = "yzj_superior";


    /**
     * 云之家供应商
     */
    final String KEY_YZJ_SUPPLIER = "yzj_supplier";

    /**
     * 云之家供应商负责人
     */
    final String KEY_YZJ_SUPPLIER_CHARGE = "yzj_supplier_charge";


    /**
     * 云之家供应商联系人
     */
    final String KEY_YZJ_SUPPLIER_CONTACT = "yzj_supplier_contact";
}
