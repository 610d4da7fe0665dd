/*
 * Drives the work calendar screens against a seeded database, and each test reads the outcome back
 * with SQL. Before each test the host is reset and the default request context becomes user 1 at
 * org 100. The main test opens the page, answers its confirmation, fills in the calendar editor
 * the page shows and saves it, which writes one entry per remaining day of the year. It then marks
 * a day on the page's grid and moves on to the next year. The other two tests check the mark
 * dialog on its own and a save that is refused for conflicting rest options.
 */
package kd.bd.assistant.plugin.calendar;

import static kd.bd.assistant.AssistantData.sql;
import static kd.bd.assistant.AssistantData.one;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.AbstractFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.WorkCalendar;
import kd.bos.host.Forms;
import kd.bos.host.Host;

/** The work calendar: opened from the calendar page for the focused org, generated from its rest days, then days marked on the page. */
class WorkCalendarTest {

    @BeforeEach
    void reset() {
        // The host is reset before anything is seeded. The context is copied, changed and set as
        // the default, so every form opened later reads user 1 and org 100.
        Host.reset();
        RequestContext ctx = RequestContext.get().copy();
        ctx.setUserId("1");
        ctx.setOrgId(100L);
        RequestContext.setDefault(ctx);
        // One administrative view schema with a single root node for org 100 (parent 0, level 1,
        // leaf), so the context's org has a place in the org tree.
        sql("INSERT INTO t_org_viewschema (fid, fnumber, fname, ftreetype, fisdefault) VALUES (1, '01', 'Administrative', '01', '1')",
                "INSERT INTO t_org_org (fid, fnumber, fname, fisadministrative) VALUES (100, 'G', 'Group', '1')",
                "INSERT INTO t_org_structure (fid, forgid, fviewid, fparentid, flongnumber, ffullname, flevel, fisleaf, fsortcode) VALUES (101, 100, 1, 0, 'G', 'Group', 1, '1', 1)");
        // the calendar form itself, whose function permissions the page checks
        sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname) VALUES ('F1', 'bd_workcalendar', 'Work calendar')");
    }

    @Test
    void calendarIsGeneratedAndADayMarked() {
        AbstractFormView page = Forms.open("bd_workcalendar_main", null, null);
        // This Yes answers the confirmation raised while the page opens. The editor is then the
        // last form the page has shown, which the next line takes.
        AbstractFormView.answerConfirm(MessageBoxResult.Yes);
        AbstractFormView calendar = page.getShownForms().get(page.getShownForms().size() - 1);
        // The calendar runs to December of the current year, so the number of entries checked
        // below depends on the day the test runs.
        calendar.getModel().setValue("expiringyearto", String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)));
        calendar.getModel().setValue("expiringmonthto", "12");
        calendar.getModel().setValue("issatrest", true);
        calendar.getModel().setValue("issunrest", true);
        // The hours give a morning of 8 to 12 and an afternoon of 13 to 17.
        calendar.getModel().setValue("hourofbegintimeam", 8);
        calendar.getModel().setValue("hourofendtimeam", 12);
        calendar.getModel().setValue("hourofbegintimepm", 13);
        calendar.getModel().setValue("hourofendtimepm", 17);
        assertEquals("success", calendar.invokeOperation("save").isSuccess() ? "success" : "failed");
        // every day from today to the end of the year, weekends as rest days ("4")
        java.util.Calendar day = java.util.Calendar.getInstance();
        // This counts the days left in the year, today included. For example, on day 360 of a
        // 365-day year, 365 - 360 + 1 = 6 entries.
        int days = day.getActualMaximum(java.util.Calendar.DAY_OF_YEAR) - day.get(java.util.Calendar.DAY_OF_YEAR) + 1;
        assertEquals(String.valueOf(days), one("SELECT COUNT(*) FROM t_bd_workcalendarentry"));
        // Days of week 1 and 7 are the weekend. A MIN of "4" there and a MAX of "1" on the other
        // days mean every weekend entry is at least "4" and every weekday entry at most "1".
        assertEquals("4", one("SELECT MIN(fdatetype) FROM t_bd_workcalendarentry WHERE DAY_OF_WEEK(fworkdate) IN (1, 7)"));
        assertEquals("1", one("SELECT MAX(fdatetype) FROM t_bd_workcalendarentry WHERE DAY_OF_WEEK(fworkdate) NOT IN (1, 7)"));
        // The generated calendar belongs to org 100 and is stored with fisindividuation '0'.
        assertEquals("100", one("SELECT forgid FROM t_bd_workcalendar WHERE fisindividuation = '0'"));
        // back on the page, the user marks the last day of the year a holiday ("3"): kept in the org's own calendar
        calendar.close();
        // The year is taken from today, so the marked date always lies inside the range generated
        // above.
        String last = day.get(java.util.Calendar.YEAR) + "-12-31";
        ((WorkCalendar) page.getControl("workcalendarap")).mark(java.util.Collections.singletonList(last), "3");
        page.click("workcalendarap");
        assertEquals("3", one("SELECT e.fdatetype FROM t_bd_workcalendarentry e JOIN t_bd_workcalendar w ON w.fid = e.fid WHERE w.fisindividuation = '1' AND w.forgid = 100"));
        // the page's next year: copied from this one once the user agrees
        page.click("nextyear");
        AbstractFormView.answerConfirm(MessageBoxResult.Yes);
        // The next year must be complete: 366 entries in a leap year and 365 otherwise, worked out
        // with GregorianCalendar.isLeapYear.
        int next = day.get(java.util.Calendar.YEAR) + 1;
        assertEquals(String.valueOf(new java.util.GregorianCalendar().isLeapYear(next) ? 366 : 365),
                one("SELECT COUNT(*) FROM t_bd_workcalendarentry WHERE YEAR(fworkdate) = " + next));
    }

    @Test
    void theMarkDialogGivesTheDaysThePickedType() {
        // Entry 11 of calendar 1 starts as type "1". The dialog receives its id as a string
        // through the entityIds custom parameter.
        sql("INSERT INTO t_bd_workcalendarentry (fentryid, fid, fseq, fdatetype) VALUES (11, 1, 1, '1')");
        kd.bos.form.FormShowParameter param = new kd.bos.form.FormShowParameter();
        param.setFormId("bd_workcalendar_mark");
        param.setCustomParam("entityIds", "11");
        AbstractFormView mark = Forms.open(param, null);
        mark.getModel().setValue("datetype", "3");
        mark.click("btn_ok");
        // There is only one entry row, so the unfiltered query reads exactly the row the dialog
        // changed.
        assertEquals("3", one("SELECT fdatetype FROM t_bd_workcalendarentry"));
    }

    @Test
    void aDayCannotBeBothARestDayAndAHalfDay() {
        AbstractFormView page = Forms.open("bd_workcalendar_main", null, null);
        AbstractFormView.answerConfirm(MessageBoxResult.Yes);
        AbstractFormView calendar = page.getShownForms().get(page.getShownForms().size() - 1);
        // Saturday is ticked both as a fixed rest day and as a half workday. The save writes no
        // calendar and adds the message, prefixed with "error: ", to the form's messages.
        calendar.getModel().setValue("issatrest", true);
        calendar.getModel().setValue("ishalfsatrest", true);
        calendar.invokeOperation("save");
        assertEquals("0", one("SELECT COUNT(*) FROM t_bd_workcalendar"));
        assertTrue(calendar.getMessages().contains("error: 固定休息日和半天工作日不能勾选同一天。"));
    }
}
