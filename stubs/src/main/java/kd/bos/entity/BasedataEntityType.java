// Stand-in for the platform: BasedataEntityType.
package kd.bos.entity;

/** The type of a base data entity. */
public class BasedataEntityType extends BillEntityType {
    public BasedataEntityType(String name, String table) {
        super(name, table);
    }

    /** How the master id is kept (2: as for materials, one master for several entities); 1 otherwise. */
    private int masteridType = 1;

    public int getMasteridType() { return masteridType; }

    /** The classes of the base-data controllers registered for the entity (&lt;controller entity="…" class="…"/&gt;). */
    public java.util.List<String> getBasedataControllersProp() {
        return kd.bos.host.Registry.controllers(getName());
    }
    public void setMasteridType(int masteridType) { this.masteridType = masteridType; }

    /** The number and name fields its definition names (numberprop, nameprop), else null. */
    private String numberProperty, nameProperty;

    public void setNumberProperty(String numberProperty) { this.numberProperty = numberProperty; }
    public void setNameProperty(String nameProperty) { this.nameProperty = nameProperty; }

    /** The number property: the one its definition names, else "number" where the entity has it, else null. */
    public String getNumberProperty() {
        return numberProperty != null ? numberProperty : getProperty("number") == null ? null : "number";
    }

    /** The name property: the one its definition names, else "name" where the entity has it, else null. */
    public String getNameProperty() {
        return nameProperty != null ? nameProperty : getProperty("name") == null ? null : "name";
    }
}
