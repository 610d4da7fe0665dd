// Stand-in for the platform: DateRangeField.
package kd.bos.metadata.entity.commonfield;

public class DateRangeField extends Field {

    private String startDateFieldKey;

    private String endDateFieldKey;

    public String getStartDateFieldKey() { return startDateFieldKey; }

    public void setStartDateFieldKey(String key) { this.startDateFieldKey = key; }

    public String getEndDateFieldKey() { return endDateFieldKey; }

    public void setEndDateFieldKey(String key) { this.endDateFieldKey = key; }
}
