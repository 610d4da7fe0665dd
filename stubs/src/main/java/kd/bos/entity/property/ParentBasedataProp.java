// Stand-in for the platform: ParentBasedataProp.
package kd.bos.entity.property;

public class ParentBasedataProp extends BasedataProp {
    /** The separator of the levels in the long number. */
    private String longNumberDLM = ".";

    public String getLongNumberDLM() { return longNumberDLM; }
    public void setLongNumberDLM(String longNumberDLM) { this.longNumberDLM = longNumberDLM; }

    private boolean showTreeNow = true;

    public boolean isShowTreeNow() { return showTreeNow; }
    public void setShowTreeNow(boolean showTreeNow) { this.showTreeNow = showTreeNow; }
}
