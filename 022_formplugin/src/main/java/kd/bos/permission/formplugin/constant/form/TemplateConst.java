package kd.bos.permission.formplugin.constant.form;

/**
 * 模板标识常量（基础资料、单据、组织）
 */
public interface TemplateConst {

    // 基础资料-基础模式
    public static final String TEMPLATE_BOS_BASETPL = "bos_basetpl";
    // 基础资料-单据模式
    public static final String TEMPLATE_BOS_BILLTPL = "bos_billtpl";
    // 组织模版
    public static final String TEMPLATE_BOS_BILLORGTPL = "bos_billorgtpl";
}
