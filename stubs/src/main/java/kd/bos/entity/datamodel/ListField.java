// Stand-in for the platform: a field a list shows.
package kd.bos.entity.datamodel;

public class ListField {
    private final String fieldName;

    public ListField(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() { return fieldName; }
}
