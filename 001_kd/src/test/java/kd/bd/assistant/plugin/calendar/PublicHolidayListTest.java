/*
 * Exercises the public-holiday list and its three type-specific forms through headless views,
 * reading results back with DB and AssistantData.one. A new holiday goes from the list to the type
 * dialog to the typed form, and the list shows the row after that form closes. The number link
 * picks the form from the stored type, and each typed form keeps its schedule as the fholiday
 * text.
 */
package kd.bd.assistant.plugin.calendar;

import kd.bd.assistant.AssistantData;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.AbstractFormView;
import kd.bos.host.Forms;

/** The public-holiday list: a new holiday opens the type dialog, then the form of the chosen type. */
class PublicHolidayListTest {

    @BeforeEach
    void reset() {
        AssistantData.resetAsUser1();
        // the holiday form itself, whose function permissions the list checks
        DB.execute(DBRoute.basedata, "INSERT INTO t_meta_formdesign (fid, fnumber, fname) VALUES ('F2', 'public_holiday', 'Public holidays')");
    }

    @Test
    void aNewHolidayOpensTheFormOfTheChosenType() {
        AbstractFormView list = Forms.openList("bd_publicholiday", null);
        list.itemClick("toolbarap", "tblnew");
        AbstractFormView dialog = list.getShownForms().get(list.getShownForms().size() - 1);
        assertEquals("holiday_type", dialog.getFormShowParameter().getFormId());
        // Ok without a choice keeps the dialog open with the choose-holiday tip; radio value "2"
        // then leads to the appointed-day form.
        dialog.click("btnok");
        assertTrue(dialog.getMessages().contains("tip: 请选择假期。"));
        dialog.getModel().setValue("radiogroupfield", "2");
        dialog.click("btnok");
        AbstractFormView shown = list.getShownForms().get(list.getShownForms().size() - 1);
        assertEquals("public_holiday_appointday", shown.getFormShowParameter().getFormId());
        // saved, then closed: the list (refreshed) shows it as a holiday of that type
        shown.getModel().setValue("number", "H1");
        // btnadd creates the entry row at index 0 that the date is then set on.
        shown.itemClick("advcontoolbarap", "btnadd");
        shown.getModel().setValue("date", new java.util.Date(), 0);
        assertTrue(shown.invokeOperation("save").isSuccess());
        shown.close();
        assertEquals(1, ((kd.bos.list.ListView) list).getRows().size());
        // The list row's type is 2, the same value the radio group was given.
        assertEquals(2, ((kd.bos.list.ListView) list).getRows().get(0).getInt("type"));
    }

    @Test
    void theNumberLinkOpensTheHolidayInTheFormOfItsType() {
        // Types 3, 1 and 2 on ids 801 to 803 map in order to the fixed-week, fixed-date and
        // appointed-day forms; only H3 carries a day list.
        DB.execute(DBRoute.basedata, "INSERT INTO t_bd_publicholiday (fid, fnumber, ftype, fholiday) VALUES (801, 'H1', 3, NULL), "
                + "(802, 'H2', 1, NULL), (803, 'H3', 2, '2026-02-17,2026-02-18')");
        kd.bos.list.ListView list = Forms.openList("bd_publicholiday", null);
        String[] forms = {"public_holiday_fixedweek", "public_holiday_fixeddate", "public_holiday_appointday"};
        for (int i = 0; i < forms.length; i++) {
            list.hyperLinkClick("number", 801L + i);
            // Closed forms stay in getShownForms, so index i is the form the i-th link opened; for
            // i = 2 that is 803 in the appointed-day form.
            AbstractFormView shown = list.getShownForms().get(i);
            assertEquals(forms[i], shown.getFormShowParameter().getFormId());
            assertEquals("H" + (i + 1), shown.getModel().getValue("number"));
            shown.close();
        }
        // the appointed days: the holiday's days as its entry rows
        assertEquals(2, list.getShownForms().get(2).getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void aFixedWeekHolidayKeepsItsMonthWeekAndDayWhenReopenedAndSaved() {
        AbstractFormView form = Forms.open("public_holiday_fixedweek", null, null);
        form.getModel().setValue("number", "W1");
        // Month, week of month and day of week are set to "9", "1" and "1".
        form.getModel().setValue("month", "9");
        form.getModel().setValue("weekofmonth", "1");
        form.getModel().setValue("dayofweek", "1");
        assertTrue(form.invokeOperation("save").isSuccess());
        kd.bos.list.ListView list = Forms.openList("bd_publicholiday", null);
        // W1 is the only stored holiday, so row 0's key opens it.
        list.hyperLinkClick("number", list.getRows().get(0).getPkValue());
        AbstractFormView shown = list.getShownForms().get(0);
        shown.getModel().setValue("name", "Harvest festival");
        assertTrue(shown.invokeOperation("save").isSuccess());
        // Changing only the name and saving again keeps the holiday text composed from month 9,
        // week 1 and day 1.
        assertEquals("9月第1个1", AssistantData.one("SELECT fholiday FROM t_bd_publicholiday WHERE fnumber = 'W1'"));
    }

    @Test
    void appointedDaysAreAddedDistinctAndKeptAsTheHolidayText() throws Exception {
        AbstractFormView form = Forms.open("public_holiday_appointday", null, null);
        form.itemClick("advcontoolbarap", "btnadd");
        form.itemClick("advcontoolbarap", "btnadd");
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd");
        form.getModel().setValue("date", day.parse("2026-02-17"), 0);
        form.getModel().setValue("date", day.parse("2026-02-17"), 1);
        // Two rows on the same day make the save fail; after row 1 is moved to the next day, the
        // days are stored comma-joined in row order.
        assertTrue(!form.invokeOperation("save").isSuccess());
        form.getModel().setValue("date", day.parse("2026-02-18"), 1);
        assertTrue(form.invokeOperation("save").isSuccess());
        assertEquals("2026-02-17,2026-02-18", AssistantData.one("SELECT fholiday FROM t_bd_publicholiday WHERE ftype = 2"));
    }
}
