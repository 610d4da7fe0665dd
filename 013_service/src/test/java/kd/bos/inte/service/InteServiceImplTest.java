/*
 * Checks the internationalisation service against fixture rows: time zones per user and client,
 * per org and per business org; display formats from a default programme or a user's custom row;
 * enabled, multi-language and print languages; unit conversion; and address commits checked
 * against an address config. Every test starts from the reset below, so the system zone row naming
 * zone 11 is the fallback each lookup can land on.
 */
package kd.bos.inte.service;

import static kd.bos.inte.service.InteTestData.sql;
import static kd.bos.inte.service.InteTestData.timezone;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.inte.api.RoundingInfo;
import kd.bos.inte.api.Unit;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class InteServiceImplTest {

    /**
     * Each call asks the factory again; no service instance is held in a field between tests.
     */
    private static IInteService service() {
        return ServiceFactory.getService(IInteService.class);
    }

    @BeforeEach
    void reset() {
        // The order matters: the reset clears earlier rows, then zones 11 and 12 must exist before
        // the system-zone row that references id 11 is inserted.
        InteTestData.reset();
        timezone(11, "GMT+8", 8);
        timezone(12, "GMT-5", -5);
        sql("INSERT INTO t_int_systimezone (fid, ftimezoneid) VALUES (1, 11)");
    }

    @Test
    void userTimezoneIsSavedPerClientAndFallsBack() {
        DynamicObject zone = BusinessDataServiceHelper.loadSingle(12L, "inte_timezone");
        // Only the "web" client gets a zone here, so the next two asserts show what the other
        // client and another user get with nothing saved.
        service().saveUserTimezone(1001L, zone, "web");
        assertEquals(12L, service().getUserTimezone(1001L, "web").getPkValue());
        assertEquals(12L, service().getUserTimezone(1001L, "mobile").getPkValue(), "mobile falls back to the web zone");
        // User 1002 has no saved zone for any client, so the lookup ends at the system zone 11
        // seeded in reset.
        assertEquals(11L, service().getUserTimezone(1002L, "web").getPkValue(), "no zone: the system zone");
        // getTimeZone wraps the zone in an object whose "timezone" property holds it; for 1001
        // that is the web zone 12.
        assertEquals(12L, service().getTimeZone(1001L).getDynamicObject("timezone").getPkValue());
        // Once mobile has its own row it wins over the web fallback, while the web entry keeps 12,
        // so entries are stored per client.
        service().saveUserTimezone(1001L, BusinessDataServiceHelper.loadSingle(11L, "inte_timezone"), "mobile");
        assertEquals(11L, service().getUserTimezone(1001L, "mobile").getPkValue());
        assertEquals(12L, service().getUserTimezone(1001L, "web").getPkValue());
    }

    @Test
    void aClearedOrgTimezoneFallsBackToTheSystemZone() {
        service().saveOrgTimezone(500L, BusinessDataServiceHelper.loadSingle(12L, "inte_timezone"));
        assertEquals(12L, service().getOrgTimezone(500L).getPkValue());
        // Saving null clears the org's zone; the getter then yields the system zone 11, not null.
        service().saveOrgTimezone(500L, null);
        assertEquals(11L, service().getOrgTimezone(500L).getPkValue());
    }

    @Test
    void orgAndBusinessOrgTimezones() {
        service().saveOrgTimezone(500L, BusinessDataServiceHelper.loadSingle(12L, "inte_timezone"));
        assertEquals(12L, service().getOrgTimezone(500L).getPkValue());
        // Org 501 never had a zone saved, so it gets the system zone.
        assertEquals(11L, service().getOrgTimezone(501L).getPkValue());
        // Business-org zones come from their own table, written here by SQL rather than through
        // saveOrgTimezone.
        sql("INSERT INTO t_int_bizorgtimezone (fid, forgid, ftimezoneid) VALUES (1, 600, 12)");
        assertEquals(12L, service().getBizOrgTimezone(600L).getPkValue());
    }

    @Test
    void userFormatFollowsTheDefaultProgramme() {
        // Programme 900 from the fixture supplies every value asserted below, since user 1001 has
        // no custom format row.
        InteTestData.defaultProgramme(900);
        Map<String, Object> f = service().getUserFormat(1001L);
        assertEquals("yyyy-MM-dd", f.get("dateFormat"));
        Map<?, ?> time = (Map<?, ?>) f.get("timeFormat");
        assertEquals("HH:mm:ss", time.get("timeFormat"));
        assertEquals("PM", time.get("pm"));
        Map<?, ?> number = (Map<?, ?>) f.get("numberFormat");
        assertEquals("###,###,###", number.get("numGroupFormat"));
        assertEquals(".", number.get("decimalPoint"));
        Map<?, ?> currency = (Map<?, ?>) f.get("currencyFormat");
        assertEquals("¥,", currency.get("currPosFormat"));
        assertEquals("7", currency.get("demoCurrency"));
        // The ternary yields null when "currencyFormat" is not a Map, so a wrong shape fails the
        // assertion instead of throwing ClassCastException.
        assertEquals("7", service().getFormat(0L).get("currencyFormat") instanceof Map
                ? ((Map<?, ?>) service().getFormat(0L).get("currencyFormat")).get("demoCurrency") : null);
    }

    @Test
    void customUserFormatWinsAndIsSentReadyToUse() {
        InteTestData.defaultProgramme(900);
        // The custom row (fiscustom '1', plan 900) stores raw patterns that the service rewrites,
        // e.g. the group format "1,2345,6789" comes back as "#,####,####": each digit becomes '#'
        // and the commas stay.
        sql("INSERT INTO t_int_formatcfg (fid, fuserid, fplanid, fiscustom, fdateformat, ftimeformat, famsign, fpmsign, fnumgroupformat,"
                + " fdecimalpoint, fnumseparator, fzeroshow, fnegativeformat, fcurrposformat, fcurrnegformat, fcnyshowprefix)"
                + " VALUES (1, 1001, 900, '1', 'yyyy/m/d', 'HH:MM', 'am', 'pm', '1,2345,6789', ',', 'b', '0', '(,)', ',¥', '¥-,', '2')");
        Map<String, Object> f = service().getUserFormat(1001L);
        assertEquals("yyyy/M/d", f.get("dateFormat"), "m is a month in dates");
        assertEquals("HH:mm", ((Map<?, ?>) f.get("timeFormat")).get("timeFormat"), "M is a minute in times");
        assertEquals("#,####,####", ((Map<?, ?>) f.get("numberFormat")).get("numGroupFormat"));
        assertEquals(",¥", ((Map<?, ?>) f.get("currencyFormat")).get("currPosFormat"));
        // The form variant splits patterns into prefix and suffix at the comma: negative format
        // "(,)" gives "(" and ")", currency ",¥" gives "" and "¥", and "¥-," gives the prefix
        // "¥-".
        Map<String, Object> form = service().getUserFormFormat(1001L);
        Map<?, ?> number = (Map<?, ?>) form.get("numberFormat");
        assertEquals("(", number.get("negPrefix"));
        assertEquals(")", number.get("negSuffix"));
        assertEquals(" ", number.get("numSeparator"), "b stands for a space");
        Map<?, ?> currency = (Map<?, ?>) form.get("currencyFormat");
        assertEquals("", currency.get("posPrefix"));
        assertEquals("¥", currency.get("posSuffix"));
        assertEquals("¥-", currency.get("negPrefix"));
    }

    @Test
    void defaultProgrammeIsCreatedWhenMissing() {
        // Only global formats and a CNY currency exist, no programme; the first format lookup
        // creates one, and the count of exactly one shows a single programme is made.
        InteTestData.globalFormats();
        sql("INSERT INTO t_bd_currency (fid, fnumber, fname, fsign) VALUES (1, 'CNY', 'Yuan', '¥')");
        assertEquals("zh-CN", service().getUserFormat(1001L).get("locale"));
        assertEquals(1, BusinessDataServiceHelper.load("inte_programme", "id", null).length);
    }

    @Test
    void enabledLanguagesKeepOneDefault() {
        // Both en_US and zh_CN are flagged default; ja_JP is enabled only for multi-language use.
        sql("INSERT INTO t_int_enabledlanguagenew (fid, fnumber, fname, fisdefault, fenabledlang, fenabledmultilang) VALUES"
                + " (1, 'en_US', 'E', '1', '1', '1'), (2, 'zh_CN', 'C', '1', '1', '1'), (3, 'ja_JP', 'J', '0', '0', '1')");
        sql("INSERT INTO t_int_language (fid, fnumber, fname, fabbrcode, fenable, fstatus) VALUES"
                + " (1, 'en_US', 'English', 'EN', '1', 'C'), (2, 'zh_CN', 'Chinese', 'ZH', '1', 'C')");
        List<EnabledLang> langs = service().getEnabledLang();
        // ja_JP is left out because its fenabledlang is '0'; the name "English" and code "EN" come
        // from t_int_language, not the 'E' stored in the enabled row.
        assertEquals(2, langs.size());
        assertEquals("English", langs.get(0).getName());
        assertEquals("EN", langs.get(0).getLangCode());
        assertFalse(langs.get(0).getIsDefault(), "zh_CN wins when several are default");
        assertTrue(langs.get(1).getIsDefault());
        List<EnabledLang> multi = service().getMultiLangEnabledLang();
        // The multi-language list counts all three rows, including ja_JP.
        assertEquals(3, multi.size());
    }

    @Test
    void noEnabledLanguageGivesChineseUncached() {
        // With no enabled rows the list starts with zh_CN; the next call, after a row is added,
        // sees en_US, so the empty-table answer is not kept.
        assertEquals("zh_CN", service().getEnabledLang().get(0).getNumber());
        sql("INSERT INTO t_int_enabledlanguagenew (fid, fnumber, fname, fisdefault, fenabledlang, fenabledmultilang) VALUES (1, 'en_US', 'E', '0', '1', '1')");
        List<EnabledLang> langs = service().getEnabledLang();
        assertEquals("en_US", langs.get(0).getNumber());
        assertTrue(langs.get(0).getIsDefault(), "the only language becomes the default");
    }

    @Test
    void userLanguageAndPrintLanguages() {
        // With no user-language row the user's language is zh_CN.
        assertEquals("zh_CN", service().getUserLang(1001L).getNumber());
        sql("INSERT INTO t_int_language (fid, fnumber, fname, fabbrcode, fenable, fstatus) VALUES (5, 'en_US', 'English', 'EN', '1', 'C'), (6, 'LR', 'Local', 'LR', '1', 'C')");
        // The user-language row points at language id 5, en_US, inserted just above.
        sql("INSERT INTO t_int_userlang (fid, fuserid, flangid) VALUES (1, 1001, 5)");
        assertEquals("en_US", service().getUserLang(1001L).getNumber());
        // Only "LR" is returned for print with argument "0", though en_US is also enabled and
        // present.
        List<EnabledLang> print = service().getLocalLangForPrint("0");
        assertEquals(1, print.size());
        assertEquals("LR", print.get(0).getNumber());
    }

    @Test
    void unitConversionUsesTheFactorsAndRounding() {
        Unit dozenToPiece = new Unit(new BigDecimal(12), BigDecimal.ONE, BigDecimal.ONE, BigDecimal.ONE);
        // With factors (12, 1, 1, 1), 2.5 becomes 2.5 × 12 = 30, and two places HALF_UP give
        // "30.00", so the string keeps the scale.
        assertEquals("30.00", service().unitConvert("2.5", dozenToPiece, new RoundingInfo(2, RoundingMode.HALF_UP)));
        Unit pieceToDozen = new Unit(BigDecimal.ONE, BigDecimal.ONE, new BigDecimal(12), BigDecimal.ONE);
        // With factors (1, 1, 12, 1), 1E+3 becomes 1000 / 12 = 83.33…, cut to 0 places with DOWN
        // to "83" and printed without exponent notation.
        assertEquals("83", service().unitConvert(new BigDecimal("1E+3"), pieceToDozen, new RoundingInfo(0, RoundingMode.DOWN)));
    }

    @Test
    void addressInfoIsCheckedAgainstItsConfig() {
        // The fixture creates an address config through the service and returns its id, which the
        // address must name.
        long config = AddressFixture.config(service());
        Map<String, Object> address = new HashMap<>();
        address.put("country", 86L);
        address.put("fromForm", "bd_customer");
        address.put("addressConfigId", config);
        address.put("admindivision", 1002L);
        address.put("street1", "Keji Road 1");
        kd.bos.inte.api.address.AddressCommitResult ok = service().commitAddressInfo(address);
        assertTrue(ok.getSuccess(), String.valueOf(ok.getErrorMsg()));
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(ok.getId(), "cts_address");
        assertEquals("China Guangdong SZ No. Keji Road 1 ", saved.getString("name"));
        // Only division 1002 is sent; the saved record also holds 1001 at level 1, filled in by
        // the service.
        assertEquals(1002L, saved.getLong("admindivisionid2"));
        assertEquals(1001L, saved.getLong("admindivisionid1"));

        address.remove("street1");
        address.put("pobox", "123");
        // Without street1 and with pobox set, the commit fails with exactly two errors.
        kd.bos.inte.api.address.AddressCommitResult bad = service().commitAddressInfo(address);
        assertFalse(bad.getSuccess());
        assertEquals(2, bad.getErrorMsg().size(), "street1 is required and pobox is hidden: " + bad.getErrorMsg());
        address.put("country", 99L);
        // Country 99 does not match the config, which puts an error under "addressConfigId"; the
        // other errors may still be present.
        assertFalse(service().commitAddressInfo(address).getErrorMsg().get("addressConfigId") == null, "config and country must match");
    }

    @Test
    void addressConfigRules() {
        AddressFixture.config(service());
        kd.bos.inte.api.address.AddressConfigInfo second = AddressFixture.info(true);
        // info(true) asks for another default format alongside the fixture's config, which yields
        // exactly one error.
        kd.bos.inte.api.address.AddressCommitResult dup = service().commitAddressConfig(second);
        assertEquals(1, dup.getErrorMsg().size(), "a second default format for the country: " + dup.getErrorMsg());
        kd.bos.inte.api.address.AddressConfigInfo noCountry = AddressFixture.info(false);
        noCountry.setCountryIds(List.of(99L));
        // An unknown country id is reported under "countryid" with the id in the message.
        assertTrue(service().commitAddressConfig(noCountry).getErrorMsg().get("countryid").contains("99"));
    }
}
