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

    public void setDefaultValue(String defaultValue) {
        defaultValues.clear();
        if (defaultValue != null) {
            defaultValues.add(defaultValue);
        }
    }
}
