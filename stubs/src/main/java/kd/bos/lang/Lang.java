// Stand-in for the platform: the languages a request can carry.
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US, ja_JP, ko_KR, de_DE, fr_FR, es_ES, ru_RU, pt_BR, th_TH, vi_VN;

    /** The language of the current request. */
    public static Lang get() {
        Lang lang = kd.bos.context.RequestContext.get().getLang();
        return lang == null ? zh_CN : lang;
    }

    public static Lang from(String name) {
        for (Lang l : values()) {
            if (l.name().equalsIgnoreCase(name)) {
                return l;
            }
        }
        return zh_CN;
    }

    /** The language tag, such as zh-CN. */
    public String getLangTag() { return name().replace('_', '-'); }

    public java.util.Locale getLocale() { return java.util.Locale.forLanguageTag(name().replace('_', '-')); }
}
