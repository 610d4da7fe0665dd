// Stand-in for the platform: MuliLangTextProp.
package kd.bos.entity.property;

/** A multi-language text field: the current language's text in its column, every language's in the entity's _l table. */
public class MuliLangTextProp extends TextProp {

    public MuliLangTextProp() {
        this(null, null, false);
    }

    public MuliLangTextProp(String name, String column, boolean persisted) {
        super(name, Kind.LOCALE, column, persisted);
    }
}
