/*
 * Holds the string keys and fixed values for the administrative division plugins: entity and field
 * identifiers, button and operation keys, status codes, upper-level type codes, locale codes and
 * one bill parameter key. The class has only public static final fields and no methods, so every
 * value is a compile-time constant. Because these constants are inlined, changing one means
 * recompiling the code that reads it.
 */
package kd.bd.assistant.plugin.basedata;

/**
 * Some names differ from their values: ADMIN_DIVISION_LEVEL holds "basedatafield", and EN_US and
 * ZH_CN use an underscore ("en_US", "zh_CN"). ENABLE_VAL and DISABLE_VAL are the strings "1" and
 * "0", not numbers, so they compare only with string equality. UP_LEVEL_TYPE_COUNTRY "A" and
 * UP_LEVEL_TYPE_DIVISION "B" are the two upper-level type codes, for a country/region and a
 * division. FIRST_LEVEL is the int 1 and INITIAL_CAPACITY is the int 16. Two fields,
 * COUNTRY_ENTITY and ADMIN_DIVISION_ENTITY, are entity identifiers, while COUNTRY and PARENT are
 * field keys.
 */
public class AdminDivisionConst {

    /**
     * 插件包
     */
    public static final String BOS_BD_FORMPLUGIN = "bos-bd-formplugin";
    /**
     * 国家/地区标识
     */
    public static final String COUNTRY_ENTITY = "bd_country";

    /**
     * 行政区划层级标识
     */
    public static final String ADMIN_DIVISION_LEVEL_ENTITY = "bd_admindivisionlevel";
    /**
     * 行政区划标识
     */
    public static final String ADMIN_DIVISION_ENTITY = "bd_admindivision";

    /**
     * 上级数
     */
     public static final String UP_LEVEL_NUM = "uplevelnum";
    /**
     * 上级类型标识
     */
     public static final String UP_LEVEL_TYPE = "upleveltype";

    /**
     * 是否系统预置
     */
    public static final String IS_SYSTEM = "issystem";
    /**
     * 主键标识
     */
    public static final String ID = "id";

    /**
     * 编号标识
     */
    public static final String NUMBER = "number";

    /**
     * 名称标识
     */
    public static final String NAME = "name";

    /**
     * 行政区划层级标识
     */
    public static final String LEVEL = "level";

    /**
     * 是否城市标识
     */
    public static final String IS_CITY = "iscity";

    /**
     * 国家/地区标识
     */
    public static final String COUNTRY = "country";

    /**
     * 父级标识
     */
    public static final String PARENT = "parent";

    /**
     * 启用标识
     */
    public static final String ENABLE = "enable";

    /**
     * 行政区划层级标识
     */
    public static final String ADMIN_DIVISION_LEVEL = "basedatafield";

    /**
     * 导入字段标识
     */
    public static final String IMPORT_PROP = "importprop";

    /**
     * 状态标识
     */
    public static final String STATUS = "status";
    /**
     * 禁用人标识
     */
    public static final String DISABLER = "disabler";
    /**
     * 禁用日期标识
     */
    public static final String DISABLE_DATE = "disabledate";

    /**
     * 全称标识
     */
    public static final String FULL_NAME = "fullname";

    /**
     * 行政区划全路径标识
     */
    public static final String LONG_NUMBER = "longnumber";

    /**
     * 是最底层标识
     */
    public static final String IS_LEAF = "isleaf";

    /**
     * 全拼标识
     */
    public static final String FULL_SPELL = "fullspell";

    /**
     * 简拼标识
     */
    public static final String SIMPLE_SPELL = "simplespell";

    /**
     * 描述标识
     */
    public static final String DESCRIPTION = "description";

    /**
     * 城市编号标识
     */
    public static final String CITY_NUMBER = "citynumber";

    /**
     * 地区编码标识
     */
    public static final String AREA_CODE = "areacode";

    /**
     * 保存按钮标识
     */
    public static final String SAVE = "save";

    /**
     * 覆盖按钮标识
     */
    public static final String OVERRIDE = "override";

    /**
     * 新建按钮标识
     */
    public static final String NEW = "new";

    /**
     * 新增并覆盖旧数据按钮标识
     */
    public static final String OVERRIDENEW = "overridenew";

    /**
     * 删除按钮标识
     */
    public static final String DELETE = "delete";

    /**
     * 禁用按钮标识
     */
    public static final String DISABLE = "disable";

    /**
     * 导入类型标识
     */
    public static final String IMPORT_TYPE = "importtype";

    /**
     * 首层级
     */
    public static final int FIRST_LEVEL = 1;

    /**
     * 上级类型国家/地区标识
     */
     public static final String UP_LEVEL_TYPE_COUNTRY = "A";

    /**
     * 上级类型行政区划标识
     */
     public static final String UP_LEVEL_TYPE_DIVISION = "B";

    /**
     * 启用状态
     */
     public static final String ENABLE_VAL = "1";

    /**
     * 禁用状态
     */
     public static final String DISABLE_VAL = "0";

    /**
     * 初始容量
     */
     public static final int INITIAL_CAPACITY = 16;

    /**
     * en-US
     */
    public static final String EN_US = "en_US";

    /**
     * zh-CN
     */
    public static final String ZH_CN = "zh_CN";

    /**
     * 是否使用预置数据参数标识
     */
    public static final String BILL_PARAM_IS_USE_PRESET_DATA = "isusepresetdata";
}
