// Stand-in for the platform: the way a form opens.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.Default;

    public ShowType getShowType() { return showType; }
    public void setShowType(ShowType showType) { this.showType = showType; }

    private String targetKey;

    private StyleCss inlineStyleCss;

    public String getTargetKey() { return targetKey; }

    public void setTargetKey(String targetKey) { this.targetKey = targetKey; }

    public StyleCss getInlineStyleCss() { return inlineStyleCss; }

    public void setInlineStyleCss(StyleCss inlineStyleCss) { this.inlineStyleCss = inlineStyleCss; }
}
