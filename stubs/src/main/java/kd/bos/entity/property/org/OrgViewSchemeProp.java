// Stand-in for the platform: the org view scheme an org property is read through.
package kd.bos.entity.property.org;

public class OrgViewSchemeProp {
    private final String number;

    public OrgViewSchemeProp(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
    /** The id of the view scheme with this number (bos_org_viewschema); the number itself when no scheme has it. */
    public String getId() {
        Long id = kd.bos.db.DB.query(kd.bos.db.DBRoute.base, "SELECT fid FROM t_org_viewschema WHERE fnumber = ?",
                new Object[] {number}, rs -> rs.next() ? rs.getLong(1) : null);
        return id == null ? number : String.valueOf(id);
    }
}
