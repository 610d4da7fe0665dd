/*
 * Shared work calendar constants: the entity name and the date type codes stored in dateType, from
 * workday to rest day.
 */
package kd.bd.assistant.plugin.basedata;

import java.text.SimpleDateFormat;

public class WorkCalendarUtil {

	public final SimpleDateFormat SDF = new SimpleDateFormat("yyy-MM-dd");
	
	public static final String WORKCALENDAR_ENTITY = "bd_workcalendar";

	public static final String WORK_DAY = "1";

	public static final String HALF_REST_DAY = "2";

	public static final String HOLIDAY = "3";

	public static final String REST_DAY = "4";

}
