// Stand-in for the platform: a multi-language value — its text per language and the current language's text.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }

    public String getItem(String language) { return get(language); }

    public void setItem(String language, String value) { put(language, value); }
}
