// Stand-in for the platform: the work-calendar control — the year and day types it shows, and the days the user marks (with a day type).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WorkCalendar extends Control {
    private int year;
    private List<Map<String, String>> workDataList = new ArrayList<>();
    private List<String> dateList = new ArrayList<>();
    private String dateType;
    private boolean dataSent;

    public int getYear() { return year; }
    public void setYear(int year) { this.year = year; }
    public List<Map<String, String>> getWorkDataList() { return workDataList; }
    public void setWorkDataList(List<Map<String, String>> workDataList) { this.workDataList = workDataList; }

    /** Sends the year and days to the client. */
    public void setData() { dataSent = true; }

    /** The days the user marked, and the type chosen for them. */
    public List<String> getDateList() { return dateList; }
    public String getDateType() { return dateType; }

    /** The user marks days with a day type (the client's selection). */
    public void mark(List<String> dates, String type) {
        this.dateList = new ArrayList<>(dates);
        this.dateType = type;
    }

    /** The marked days' new type goes back to the client's calendar. */
    public void setDateTypeCallBack(List<String> dates, String type) {
        for (Map<String, String> day : workDataList) {
            // the day's type under the key its data carries (the load service writes "dateType")
            if (!java.util.Collections.disjoint(day.values(), dates)) {
                day.put(day.containsKey("dateType") ? "dateType" : "datetype", type);
            }
        }
    }

    @Override
    public String describe() {
        return dataSent ? "calendar " + year + " (" + workDataList.size() + " days)" : null;
    }
}
