/*
 * Tests imports of administrative divisions and of division levels, run as user 1 with China and
 * its level-1 and level-2 division levels seeded. A division row names its upper level by a type
 * and a number. The stored level, country and parent are read back with SQL. A level row may
 * repeat a level number only across countries, and a clash fails just the rows of that country.
 */
package kd.bd.assistant.plugin.basedata;

import static kd.bd.assistant.AssistantData.sql;
import static kd.bd.assistant.AssistantData.one;
import kd.bd.assistant.AssistantData;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Imports;

/** The division import: the upper-level type and number give each row its level, parent and country. */
class AdminDivisionImportTest {

    @BeforeEach
    void reset() {
        AssistantData.resetAsUser1();
        sql("INSERT INTO t_bd_country (fid, fnumber, fname) VALUES (1000001, 'CN', 'China')",
                "INSERT INTO t_bd_admindivisionlevel (fid, fnumber, fname, flevel, fcountryid) VALUES (1, 'CN-1', 'Province', 1, 1000001)",
                "INSERT INTO t_bd_admindivisionlevel (fid, fnumber, fname, flevel, fcountryid) VALUES (2, 'CN-2', 'City', 2, 1000001)");
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> rows(String json) {
        // fastjson parses each element as a raw Map. The double cast through Object turns the list
        // into the typed rows that the import takes.
        return (List<Map<String, Object>>) (Object) JSON.parseArray(json, Map.class);
    }

    @Test
    void upperLevelColumnsPlaceTheRows() {
        // Upper-level type "A" with number "CN" stores 44 at level 1 in China with parent 0, so it
        // becomes a top division.
        Imports.run("bd_admindivision", "new", rows("[{\"number\": \"44\", \"name\": {\"zh_CN\": \"Guangdong\"}, \"upleveltype\": \"A\", \"uplevelnum\": \"CN\", \"enable\": \"1\", \"status\": \"C\"}]"));
        assertEquals("1|1000001|0", one("SELECT flevel || '|' || fcountryid || '|' || fparentid FROM t_bd_admindivision WHERE fnumber = '44'"));
        // Two rows in one batch: 4401 names division 44 with type "B", and 4402 names the same
        // number with type "A".
        List<Map<String, Object>> result = Imports.run("bd_admindivision", "new", rows("[{\"number\": \"4401\", \"name\": {\"zh_CN\": \"Guangzhou\"}, \"upleveltype\": \"B\", \"uplevelnum\": \"44\", \"enable\": \"1\", \"status\": \"C\"}, "
                + "{\"number\": \"4402\", \"name\": {\"zh_CN\": \"Shenzhen\"}, \"upleveltype\": \"A\", \"uplevelnum\": \"44\", \"enable\": \"1\", \"status\": \"C\"}]"));
        // a city under the province; an upper-level number of the wrong type is refused
        assertEquals("2|1000001", one("SELECT d.flevel || '|' || d.fcountryid FROM t_bd_admindivision d JOIN t_bd_admindivision p ON p.fid = d.fparentid WHERE d.fnumber = '4401' AND p.fnumber = '44'"));
        // One row of the batch is refused: 4402, whose type does not fit number 44.
        assertEquals(1, result.get(0).get("failed"));
        // Division 44 is no longer a leaf once 4401 is saved under it.
        assertEquals("0", one("SELECT fisleaf FROM t_bd_admindivision WHERE fnumber = '44'"));
    }

    @Test
    void aLevelRepeatedInOneCountryFailsOnlyThatCountrysRows() {
        sql("INSERT INTO t_bd_country (fid, fnumber, fname) VALUES (1000002, 'PT', 'Portugal')",
                "INSERT INTO t_bd_admindivisionlevel (fid, fnumber, fname, flevel, fcountryid) VALUES (3, 'PT-1', 'Distrito', 1, 1000002), (4, 'PT-2', 'Concelho', 2, 1000002)");
        // Three level-3 rows: two for China and one for Portugal.
        List<Map<String, Object>> result = Imports.run("bd_admindivisionlevel", "new", rows("[{\"number\": \"CN-3\", \"name\": {\"zh_CN\": \"County\"}, \"country\": {\"number\": \"CN\"}, \"level\": \"3\"}, "
                + "{\"number\": \"CN-3b\", \"name\": {\"zh_CN\": \"District\"}, \"country\": {\"number\": \"CN\"}, \"level\": \"3\"}, "
                + "{\"number\": \"PT-3\", \"name\": {\"zh_CN\": \"Freguesia\"}, \"country\": {\"number\": \"PT\"}, \"level\": \"3\"}]"));
        // Both China rows are refused because the level repeats within China.
        assertEquals(2, result.get(0).get("failed"));
        // Portugal's one row of that level is saved
        assertEquals("3|1000002", one("SELECT flevel || '|' || fcountryid FROM t_bd_admindivisionlevel WHERE fnumber = 'PT-3'"));
    }
}
