/*
 * Maps a raw property value to the text shown in a difference report, checking null, then Date,
 * then blank text, before consulting the singleton's code maps.
 */
package kd.bos.org.yunzhijia.diff.impl.user;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.org.yunzhijia.model.UserCompareRuleSingleton;

/**
 * 人员同步的工具方法
 */
public class UserSyncUtils {

    /**
     * 差异报告里展示的属性值：性别、状态、负责人按编码显示名称，日期按年月日，其余原样
     *
     * @param srcField 云之家字段名
     * @param value 属性值
     */
    public static String getDiffProShowValue(String srcField, Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            // A new formatter is built on each call, so no SimpleDateFormat instance is shared
            // between threads.
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        String strValue = value.toString();
        if (StringUtils.isBlank(strValue)) {
            return strValue;
        }
        UserCompareRuleSingleton rules = UserCompareRuleSingleton.getInstance();
        String showValue = null;
        if ("gender".equals(srcField)) {
            showValue = rules.getGenderMap().get(strValue);
        } else if ("status".equals(srcField)) {
            showValue = rules.getStatusMap().get(strValue);
        } else if ("orgUserType".equals(srcField)) {
            showValue = rules.getChargeMap().get(strValue);
        }
        // A code absent from its map, or any field other than the three, falls back to the raw
        // text: status "3" with no entry shows "3".
        return showValue == null ? strValue : showValue;
    }
}
