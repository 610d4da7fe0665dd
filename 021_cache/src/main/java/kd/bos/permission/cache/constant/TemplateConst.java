/*
 * Numbers of the common base, bill and bill-with-organization templates, as plain strings.
 */
package kd.bos.permission.cache.constant;

public interface TemplateConst {

    // 通用基础模板
    String TEMPLATE_BOS_BASETPL = "bos_basetpl";
    // 通用单据模板
    String TEMPLATE_BOS_BILLTPL = "bos_billtpl";
    // 通用单据组织模板
    String TEMPLATE_BOS_BILLORGTPL = "bos_billorgtpl";
}
