// Stand-in for the platform: the way a form opens.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.Default;

    public ShowType getShowType() { return showType; }
    public void setShowType(ShowType showType) { this.showType = showType; }
}
