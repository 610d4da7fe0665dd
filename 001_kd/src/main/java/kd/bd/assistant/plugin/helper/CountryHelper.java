/*
 * Recognizes the mainland China country by its number, compared without regard to case, and builds
 * the query filter that selects it.
 */
package kd.bd.assistant.plugin.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 国家地区帮助类: 中国大陆的国家地区编码为 CN.
 */
public class CountryHelper {

    /** 中国大陆的国家地区编码 */
    public static final String CHINA_NUMBER = "CN";

    private CountryHelper() {
    }

    /** 国家地区是否是中国大陆 */
    public static boolean isChina(DynamicObject country) {
        // A null record is not China, and a record whose number is null also yields false, because
        // equalsIgnoreCase returns false for null.
        return country != null && isChina(country.getString("number"));
    }

    /** 国家地区编码是否是中国大陆的编码 */
    public static boolean isChina(String countryNumber) {
        return CHINA_NUMBER.equalsIgnoreCase(countryNumber);
    }

    /** 取中国大陆国家地区的过滤条件 */
    public static QFilter getChinaFilter() {
        return new QFilter("number", "=", CHINA_NUMBER);
    }
}
