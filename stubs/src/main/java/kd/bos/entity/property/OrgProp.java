// Stand-in for the platform: OrgProp.
package kd.bos.entity.property;

/** A reference to an org. */
public class OrgProp extends BasedataProp {
    public OrgProp() {
        this(null, null, false, null);
    }

    public OrgProp(String name, String column, boolean persisted, String baseEntityId) {
        super(name, column, persisted, baseEntityId);
    }

    private String orgFunc;
    private kd.bos.entity.property.org.OrgViewSchemeProp orgViewScheme;

    /** The org function (business unit type) the property stands for, or null. */
    public String getOrgFunc() { return orgFunc; }
    public void setOrgFunc(String orgFunc) { this.orgFunc = orgFunc; }

    /** The org view scheme the property is read through, or null. */
    public kd.bos.entity.property.org.OrgViewSchemeProp getOrgViewScheme() { return orgViewScheme; }
    public void setOrgViewScheme(kd.bos.entity.property.org.OrgViewSchemeProp orgViewScheme) { this.orgViewScheme = orgViewScheme; }
}
