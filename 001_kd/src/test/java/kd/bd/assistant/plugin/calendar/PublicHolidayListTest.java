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
        dialog.click("btnok");
        assertTrue(dialog.getMessages().contains("tip: 请选择假期。"));
        dialog.getModel().setValue("radiogroupfield", "2");
        dialog.click("btnok");
        AbstractFormView shown = list.getShownForms().get(list.getShownForms().size() - 1);
        assertEquals("public_holiday_appointday", shown.getFormShowParameter().getFormId());
        // closing it refreshes the list (its holidays)
        DB.execute(DBRoute.basedata, "INSERT INTO t_bd_publicholiday (fid, fnumber) VALUES (1, 'H1')");
        shown.close();
        assertEquals(1, ((kd.bos.list.ListView) list).getRows().size());
    }

    @Test
    void theNumberLinkOpensTheHolidayInTheFormOfItsType() {
        DB.execute(DBRoute.basedata, "INSERT INTO t_bd_publicholiday (fid, fnumber, ftype) VALUES (801, 'H1', 3)");
        kd.bos.list.ListView list = Forms.openList("bd_publicholiday", null);
        list.hyperLinkClick("number", 801L);
        AbstractFormView shown = list.getShownForms().get(0);
        assertEquals("public_holiday_fixedweek", shown.getFormShowParameter().getFormId());
        assertEquals("H1", shown.getModel().getValue("number"));
    }

    @Test
    void appointedDaysAreAddedDistinctAndKeptAsTheHolidayText() throws Exception {
        AbstractFormView form = Forms.open("public_holiday_appointday", null, null);
        form.itemClick("advcontoolbarap", "btnadd");
        form.itemClick("advcontoolbarap", "btnadd");
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd");
        form.getModel().setValue("date", day.parse("2026-02-17"), 0);
        form.getModel().setValue("date", day.parse("2026-02-17"), 1);
        assertTrue(!form.invokeOperation("save").isSuccess());
        form.getModel().setValue("date", day.parse("2026-02-18"), 1);
        assertTrue(form.invokeOperation("save").isSuccess());
        assertEquals("2026-02-17,2026-02-18", AssistantData.one("SELECT fholiday FROM t_bd_holidayappoint"));
    }
}
