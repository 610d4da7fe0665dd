/*
 * Exercises the working-hours, working-time and working-plan forms, each test starting from
 * AssistantData.resetAsUser1. Values go in through the form models or the console, operations are
 * invoked, and the stored rows are read back with SQL. The checks cover durations and the summary
 * text of hour ranges, the seven-day cycle a cycle mode yields, day numbers after rows are added
 * or deleted, and the plan's holiday rows on save and reopen.
 */
package kd.bd.assistant.plugin.calendar;

import static kd.bd.assistant.AssistantData.one;
import static kd.bd.assistant.AssistantData.sql;
import kd.bd.assistant.AssistantData;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.form.AbstractFormView;
import kd.bos.host.Forms;
import kd.bos.permission.cache.PermTestData;

/** Working hours, working time (a week cycle of days) and working plans, edited on their forms. */
class WorkingTimeTest {

    @BeforeEach
    void reset() {
        AssistantData.resetAsUser1();
    }

    @Test
    void hoursSumUpTheirRangesAndTheWeekHasItsRestDays() {
        AbstractFormView hours = Forms.open("bd_workinghours", null, null);
        hours.getModel().setValue("number", "H1");
        hours.getModel().createNewEntryRow("entryentity");
        // Times are seconds since midnight: 22 * 3600 is 22:00 and 6 * 3600 is 06:00, both on row
        // 0.
        hours.getModel().setValue("starttime", 22 * 3600, 0);
        hours.getModel().setValue("endtime", 6 * 3600, 0);
        // a range over midnight lasts to the next morning
        assertEquals(0, new BigDecimal("8").compareTo((BigDecimal) hours.getModel().getValue("duration", 0)));
        hours.invokeOperation("save");
        // The saved summary holds the range as HH:mm-HH:mm text.
        assertEquals("22:00-06:00", one("SELECT fhourssummary FROM t_bd_workinghours"));

        AbstractFormView time = Forms.open("bd_workingtime", null, null);
        time.getModel().setValue("number", "T1");
        // Cycle mode "A" gives seven day rows on save, and the row with the highest fseq has date
        // type "3".
        time.getModel().setValue("cyclemode", "A");
        time.invokeOperation("save");
        assertEquals("7", one("SELECT COUNT(*) FROM t_bd_workingtime_e"));
        assertEquals("3", one("SELECT fdatetype FROM t_bd_workingtime_e WHERE fseq = (SELECT MAX(fseq) FROM t_bd_workingtime_e)"));
    }

    @Test
    void aCellEditedFromTheConsoleWorksOutItsOwnRowsDuration() {
        sql("INSERT INTO t_bd_workinghours (fid, fnumber, fname) VALUES (11, 'H1', 'Day')");
        // Both rows start with -1 times and a zero duration. Only row 0 is edited through the
        // console below.
        sql("INSERT INTO t_bd_workinghours_e (fentryid, fid, fseq, fstarttime, fendtime, fduration) VALUES (111, 11, 1, -1, -1, 0), (112, 11, 2, -1, -1, 0)");
        // 28800 and 43200 seconds are 08:00 and 12:00, so row 0 gets 4.00 hours while row 1 keeps
        // 0.00. LISTAGG joins them in fseq order.
        PermTestData.console("open bd_workinghours 11", "set starttime#0 28800", "set endtime#0 43200", "op save");
        assertEquals("4.00,0.00", one("SELECT LISTAGG(fduration, ',') WITHIN GROUP (ORDER BY fseq) FROM t_bd_workinghours_e"));
    }

    @Test
    void anAddedDayIsNumberedAndTakesThePickedHours() {
        sql("INSERT INTO t_bd_workinghours (fid, fnumber, fname) VALUES (7, 'H1', 'Day shift')");
        AbstractFormView time = Forms.open("bd_workingtime", null, null);
        // Two clicks on btnadd give two rows, and the second row (index 1) carries day "2", so
        // days are numbered in row order.
        time.itemClick("advcontoolbarap", "btnadd");
        time.itemClick("advcontoolbarap", "btnadd");
        assertEquals("2", time.getModel().getValue("day", 1));
        // the new day has no date type yet: the pick is not copied to other days
        ((kd.bos.form.field.BasedataEdit) time.getControl("hours")).click();
        kd.bos.list.ListView f7 = (kd.bos.list.ListView) time.getShownForms().get(0);
        f7.select(7L);
        f7.click("btnok");
        assertEquals(7L, ((kd.bos.dataentity.entity.DynamicObject) time.getModel().getValue("hours", 1)).getPkValue());
    }

    @Test
    void aDeletedDayLeavesTheDaysNumberedInOrder() {
        AbstractFormView time = Forms.open("bd_workingtime", null, null);
        time.getModel().setValue("number", "T1");
        time.getModel().setValue("cyclemode", "A");
        ((kd.bos.form.control.EntryGrid) time.getControl("entryentity")).entryRowClick(1);
        time.itemClick("advcontoolbarap", "btndel");
        time.invokeOperation("save");
        assertEquals("1,2,3,4,5,6", one("SELECT LISTAGG(fday, ',') WITHIN GROUP (ORDER BY fseq) FROM t_bd_workingtime_e"));
    }

    @Test
    void aPlanCannotListTheSameHolidayTwice() {
        // Public holiday 7, which both holiday rows below point at.
        sql("INSERT INTO t_bd_publicholiday (fid, fnumber, fname, ftype, fholiday) VALUES (7, 'NY', 'New year', 1, '1月1日')");
        AbstractFormView plan = Forms.open("bd_workingplan", null, null);
        plan.getModel().createNewEntryRow("entryentity2");
        plan.getModel().createNewEntryRow("entryentity2");
        plan.getModel().setValue("holiday1", 7L, 0);
        plan.getModel().setValue("holiday1", 7L, 1);
        // The same holiday on two rows makes the save throw KDBizException, and no plan row is
        // written.
        assertThrows(KDBizException.class, () -> plan.invokeOperation("save"));
        assertEquals("0", one("SELECT COUNT(*) FROM t_bd_workingplan"));
    }

    @Test
    void aReopenedPlanShowsItsWorkingTimesDaysOnceAndSavesBlankHolidayRows() {
        // Working time 21 has two day rows. Plan 800 points at it and has no holiday rows yet.
        sql("INSERT INTO t_bd_workingtime (fid, fnumber, fname, fcyclemode) VALUES (21, 'WT1', 'Office', 'A')",
            "INSERT INTO t_bd_workingtime_e (fentryid, fid, fseq, fday, fdatetype, fhoursid) VALUES (211, 21, 1, '1', '1', 0), (212, 21, 2, '2', '3', 0)",
            "INSERT INTO t_bd_workingplan (fid, fnumber, fname, fworkingtimeid) VALUES (800, 'WP0', 'Plan zero', 21)");
        AbstractFormView plan = Forms.open("bd_workingplan", 800L, null);
        // On opening, the plan lists the working time's two days, each once.
        assertEquals(2, plan.getModel().getEntryRowCount("entryentity"));
        // two holiday rows added on the form and left blank are no repeated holiday
        plan.invokeOperation("newentry2");
        plan.invokeOperation("newentry2");
        assertTrue(plan.invokeOperation("save").isSuccess());
        // Opening the plan again after the save still gives two day rows, not a second copy of
        // them.
        assertEquals(2, Forms.open("bd_workingplan", 800L, null).getModel().getEntryRowCount("entryentity"));
        assertEquals("2", one("SELECT COUNT(*) FROM t_bd_workingplan_h WHERE fid = 800"));
    }
}
