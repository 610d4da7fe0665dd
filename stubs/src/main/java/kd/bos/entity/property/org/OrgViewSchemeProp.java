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
}
