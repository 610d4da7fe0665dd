// Stand-in for the platform: a field showing a property of a base data field.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class BasedataPropField extends Field<Object> {
    private String refBaseFieldId;
    private String refDisplayProp;

    public String getRefBaseFieldId() { return refBaseFieldId; }
    public void setRefBaseFieldId(String refBaseFieldId) { this.refBaseFieldId = refBaseFieldId; }
    public String getRefDisplayProp() { return refDisplayProp; }
    public void setRefDisplayProp(String refDisplayProp) { this.refDisplayProp = refDisplayProp; }
}
