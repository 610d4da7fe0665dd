// Stand-in for the platform: a column of a list's filter panel — its field and default values.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterColumn {
    private String fieldName;
    private final List<Object> defaultValues = new ArrayList<>();

    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public List<Object> getDefaultValues() { return defaultValues; }

    private kd.bos.dataentity.entity.LocaleString caption;
    private String type;
    private boolean entityField = true;

    public kd.bos.dataentity.entity.LocaleString getCaption() { return caption; }
    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) { this.caption = caption; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    /** Whether the column is a field of the list's entity. */
    public boolean isEntityField() { return entityField; }
    public void setEntityField(boolean entityField) { this.entityField = entityField; }

    public void setDefaultValue(String defaultValue) {
        defaultValues.clear();
        if (defaultValue != null) {
            defaultValues.add(defaultValue);
        }
    }
}
