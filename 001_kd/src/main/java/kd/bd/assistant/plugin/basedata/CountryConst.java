/*
 * Holds only static string constants for country base data: the resource group that the plugins'
 * loadKDString calls use, the bd_country entity and its field keys, save and delete operation
 * keys, enable, disable and update-log button keys, and two preset-data log entity names. The
 * class is final, so it cannot be extended. Because these values must match the keys used in form
 * metadata, changing one means changing every place that uses it.
 */
package kd.bd.assistant.plugin.basedata;

/**
 * 国家常量
 */
public final class CountryConst {
    /**
     * 基础资料插件
     */
    public static final String BOS_BD_FORMPLUGIN = "bos-bd-formplugin";
    /**
     * 国家基础资料
     */
    public static final String COUNTRY_ENTITY = "bd_country";
    /**
     * ID
     */
    public static final String ID = "id";
    /**
     * 编码
     */
    public static final String NUMBER = "number";
    /**
     * 名称
     */
    public static final String NAME = "name";
    /**
     * 全称
     */
    public static final String FULL_NAME = "fullname";
    /**
     * 两位国家码
     */
    public static final String TWO_COUNTRY_CODE = "twocountrycode";
    /**
     * 三位国家码
     */
    public static final String THREE_COUNTRY_CODE = "threecountrycode";
    /**
     * 数字码
     */
    public static final String NUMERIC_CODE = "numericcode";
    /**
     * 简写
     */
    public static final String SIMPLE_SPELL = "simplespell";
    /**
     * 描述
     */
    public static final String DESCRIPTION = "description";
    /**
     * 格式方案
     */
    public static final String FORMAT_PLAN_ID = "formatplanid";
    /**
     * 区位码
     */
    public static final String AREA_CODE = "areacode";
    /**
     * LOGO
     */
    public static final String LOGO = "logo";
    /**
     * 是否系统预置
     */
    public static final String IS_SYSTEM = "issystem";
    /**
     * 是否启用
     */
    public static final String ENABLE = "enable";
    /**
     * 状态
     */
    public static final String STATUS = "status";
    /**
     * 保存按钮
     */
    public static final String SAVE = "save";
    /**
     * 删除按钮
     */
    public static final String DELETE = "delete";

    /**
     * The only constant here without its own description. The text "isusepresetdata" is the key
     * the constant's BILL_PARAM prefix ties to a bill parameter.
     */
    public static final String BILL_PARAM_IS_USE_PRESET_DATA = "isusepresetdata";

    // 按钮
    /**
     * 启用按钮
     */
    public static final String BTN_ENABLE_NOTIFY = "btn_enable_notify";
    /**
     * 禁用按钮
     */
    public static final String BTN_DISABLE_NOTIFY = "btn_disable_notify";
    /**
     * 更新日志按钮
     */
    public static final String BTN_UPDATE_LOG = "btn_update_log";
    /**
     * 预置版本更新日志
     */
    public static final String PRESET_VERSION_LOG_ENTITY = "bd_preset_version_log";
    /**
     * 国家（地区）预置版本数据更新日志
     */
    public static final String COUNTRY_PRE_DATA_LOG = "bd_country_predata_log";
}
