// Stand-in for the platform: a time format setting (pattern and the am/pm signs).
package kd.bos.entity.format;

public class TimeFormatObject {
    private String timeFormat;
    private String am;
    private String pm;

    public String getTimeFormat() {
        return timeFormat;
    }

    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }

    public String getAm() {
        return am;
    }

    public void setAm(String am) {
        this.am = am;
    }

    public String getPm() {
        return pm;
    }

    public void setPm(String pm) {
        this.pm = pm;
    }
}
