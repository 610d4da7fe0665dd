// Stand-in for the platform: a menu of an app (t_meta_appmenu).
package kd.bos.entity.devportal;

public class AppMenuElement {
    private String id;
    private String name;
    private String parentId;
    private String formNumber;
    private int seq;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    public String getFormNumber() { return formNumber; }
    public void setFormNumber(String formNumber) { this.formNumber = formNumber; }
    public int getSeq() { return seq; }

    private String parameter;
    private String visible = "1";

    /** The form the menu opens (its form number here). */
    public String getFormId() { return formNumber; }
    public String getFormName() { return name; }
    /** The menu's parameter JSON. */
    public String getParameter() { return parameter; }
    public void setParameter(String parameter) { this.parameter = parameter; }
    /** "1" shown, "0" hidden. */
    public String getVisible() { return visible; }
    public void setVisible(String visible) { this.visible = visible; }
    public void setSeq(int seq) { this.seq = seq; }
}
