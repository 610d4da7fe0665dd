// Stand-in for the platform: an apply condition of a code rule: a property and the value it must hold.
package kd.bos.coderule.api;

import java.io.Serializable;

public class ConditionEntryInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String property;
    private String propertyValue;

    public String getProperty() { return property; }
    public void setProperty(String property) { this.property = property; }
    public String getPropertyValue() { return propertyValue; }
    public void setPropertyValue(String propertyValue) { this.propertyValue = propertyValue; }
}
