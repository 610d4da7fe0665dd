/*
 * Finds the enabled bank category for a bank branch in two passes over one load of all enabled
 * categories. First it compares the first three characters of the union number with each
 * category's type code. Failing that, it takes the longest category name that the branch name
 * contains.
 */
package kd.bd.assistant.plugin.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 银行类别帮助类
 */
public class BankCateHelper {

    /** 联行号前三位为银行类别编码 */
    private static final int TYPE_CODE_LENGTH = 3;

    private BankCateHelper() {
    }

    /**
     * 匹配银行类别: 先按联行号前三位匹配银行类别编码, 再按行名包含银行类别名称匹配 (取名称最长的一个); 匹配不到返回 null.
     * @param name 行名
     * @param unionNumber 联行号
     * @return 可用的银行类别设置, 或 null
     */
    public static DynamicObject findBankCate(String name, String unionNumber) {
        DynamicObject[] bankCates = BusinessDataServiceHelper.load("bd_bankcgsetting", "id,number,name,type_code,logo",
                new QFilter[] {new QFilter("enable", "=", "1")});
        // A null union number, or one shorter than three characters, skips the code match and goes
        // straight to the name match.
        if (unionNumber != null && unionNumber.length() >= TYPE_CODE_LENGTH) {
            String typeCode = unionNumber.substring(0, TYPE_CODE_LENGTH);
            for (DynamicObject bankCate : bankCates) {
                if (typeCode.equals(bankCate.getString("type_code"))) {
                    return bankCate;
                }
            }
        }
        DynamicObject matched = null;
        if (name != null) {
            for (DynamicObject bankCate : bankCates) {
                String cateName = bankCate.getString("name");
                // Empty names are skipped because every string contains the empty string. The
                // strict > keeps the first of several equally long matches. Example: for a branch
                // name containing both "X Bank" and "X Bank North", both names match and the
                // longer "X Bank North" wins. The earlier match's name is never null here, because
                // it passed this same check.
                if (cateName != null && !cateName.isEmpty() && name.contains(cateName)
                        && (matched == null || cateName.length() > matched.getString("name").length())) {
                    matched = bankCate;
                }
            }
        }
        return matched;
    }
}
