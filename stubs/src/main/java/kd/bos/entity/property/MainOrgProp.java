// Stand-in for the platform: the main org reference of an entity, with the org function it stands for.
package kd.bos.entity.property;

public class MainOrgProp extends OrgProp {
    private String orgFunc;

    public MainOrgProp(String name, String column, boolean persisted, String baseEntityId) {
        super(name, column, persisted, baseEntityId);
    }

    public String getOrgFunc() { return orgFunc; }
    public void setOrgFunc(String orgFunc) { this.orgFunc = orgFunc; }
}
