// Stand-in for the platform: a text with one value per language.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();

    void setLocaleValue(String value);

    default String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    default String getLocaleValue_en() {
        return get("en_US");
    }

    /** The text in the default language (zh_CN), or null. */
    default String getDefaultItem() {
        return get("zh_CN");
    }
}
