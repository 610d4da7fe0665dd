// Stand-in for the platform: ParentBasedataProp.
package kd.bos.entity.property;

/** The parent of a tree base data (a row of its own entity): the group field of its tree list. */
public class ParentBasedataProp extends GroupProp {
    public ParentBasedataProp() {
    }

    public ParentBasedataProp(String name, String column, boolean persisted, String baseEntityId) {
        super(name, column, persisted, baseEntityId);
    }

    /** The separator of the levels in the long number. */
    private String longNumberDLM = ".";

    public String getLongNumberDLM() { return longNumberDLM; }
    public void setLongNumberDLM(String longNumberDLM) { this.longNumberDLM = longNumberDLM; }

    private boolean showTreeNow = true;

    public boolean isShowTreeNow() { return showTreeNow; }
    public void setShowTreeNow(boolean showTreeNow) { this.showTreeNow = showTreeNow; }
}
