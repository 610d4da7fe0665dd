// Stand-in for the platform: the editor of an org (F7) field.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
    /** The org function (business unit type) the choices must have. */
    private String orgFunc;

    public String getOrgFunc() { return orgFunc; }
    public void setOrgFunc(String orgFunc) { this.orgFunc = orgFunc; }

    /** Whether the choices are limited to the orgs the acting administrator manages (the F7 list's isOrgBaseAdmin). */
    private boolean isOrgBaseAdmin;

    public boolean isOrgBaseAdmin() { return isOrgBaseAdmin; }
    public void setIsOrgBaseAdmin(boolean isOrgBaseAdmin) { this.isOrgBaseAdmin = isOrgBaseAdmin; }
}
