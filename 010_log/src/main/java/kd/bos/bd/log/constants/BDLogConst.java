/*
 * Holds the fixed strings of the basic-data log module: the resource project name for localized
 * texts, a config key, table names, platform entity numbers, a select field list, and the keys
 * under which each log entry map stores its fields.
 */
package kd.bos.bd.log.constants;

/**
 * 基础资料日志常量
 */
public interface BDLogConst {

    /**
     * Passed as the project argument to every ResManager.loadKDString call in BDLogConsumer, so
     * fallback texts resolve against this service's resources.
     */
    String SYSTEM_TYPE_BOS_MSERVICE_BDLOG = "bos-mservice-bdlog";

    String CONFIG_KEY = "esloginfo";

    String T_BDLOG_INDEX = "t_bdlog_index";

    String T_BDLOG_FAILMSG = "t_bdlog_failmsg";

    String T_PERM_LOG_DIFF_FAILMSG = "t_perm_log_diff_failmsg";

    String T_BDLOG_SETTING = "t_bdlog_setting";

    String ENTITY_BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";

    String ENTITY_BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";

    String ENTITY_BOS_OBJECTTYPE = "bos_objecttype";

    /**
     * The field list for cache lookups of clouds, apps, forms and orgs; only the name column is
     * read back.
     */
    String SELECT_P = "id,name";

    String SELECT_P_NAME = "name";

    String ENTITY_BOS_USER = "bos_user";

    String FILED_USERNAME = "username";

    String ENTITY_BOS_ORG = "bos_org";

    String FID = "id";

    String FNUMBER = "number";

    String FBUSI_FROM = "busi_from";

    String FBUSI_TYPE = "busi_type";

    String FCLOUD_ID = "cloud_id";

    String FCLOUD_NAME = "cloud_name";

    String FAPP_ID = "app_id";

    String FAPP_NAME = "app_name";

    /**
     * Key of the form identity in each log entry map.
     */
    String FFORM_IDENTITY = "form_identity";

    String FFORM_NAME = "form_name";

    String FOP = "op";

    String FOPBTN = "opbtn";

    String FINTERFACE_METHOD = "interface_method";

    String FOP_ITEM_ID = "op_item_id";

    String FOP_ITEM_NUMBER = "op_item_number";

    String FOP_ITEM_NAME = "op_item_name";

    String FPRE_DATA = "pre_data";

    String FAFTER_DATA = "after_data";

    String FOPER_ID = "oper_id";

    String FOPER_NAME = "oper_name";

    String FOPER_NUMBER = "oper_number";

    String FOPER_USERNAME = "oper_username";

    String FOPER_ORG_ID = "oper_org_id";

    String FOPER_ORG_NAME = "oper_org_name";

    String FOPER_TIME = "oper_time";

    String FOP_DESC = "op_desc";

    String FCLIENT_TYPE = "client_type";

    String FCLIENT_IP = "client_ip";

    String FCLIENT_NAME = "client_name";

    String FCREATE_TIME = "create_time";

    String FMODIFY_TIME = "modify_time";
}
