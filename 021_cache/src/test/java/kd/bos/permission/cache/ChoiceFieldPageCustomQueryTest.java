/*
 * Checks that the field list built for a form's entity includes both its header fields and the
 * fields of its entries, and that a filter string narrows that list down. The one form design row
 * maps the number bos_user to a form, and both queries reach the engine's registered service by
 * name through PermTestData.call.
 */
package kd.bos.permission.cache;

import static kd.bos.permission.cache.PermTestData.call;
import static kd.bos.permission.cache.PermTestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ChoiceFieldPageCustomQueryTest {

    @BeforeEach
    void reset() {
        // Host.reset clears what earlier tests left behind, so it has to run before the form
        // design row is inserted or that row would be wiped.
        PermTestData.reset();
        sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname) VALUES ('fuser', 'bos_user', 'Users')");
    }

    @Test
    void fieldsOfTheFormsEntityAreListedAndFiltered() {
        @SuppressWarnings("unchecked")
        List<Map<String, String>> fields = (List<Map<String, String>>) call("ChoiceFieldPageCustomQuery", "executeQuery", "bos_user");
        // Collecting into a set makes the checks independent of the order and of any repeats in
        // the returned list.
        Set<String> ids = fields.stream().map(m -> m.get("field_id")).collect(Collectors.toSet());
        assertTrue(ids.contains("phone"));
        // the entry's fields come with the entry: the position's department
        assertTrue(ids.contains("dpt"));

        // parseProperty is handed the entity type itself rather than the form number, so the type
        // is fetched from the metadata cache first.
        kd.bos.entity.MainEntityType type = kd.bos.entity.EntityMetadataCache.getDataEntityType("bos_user");
        @SuppressWarnings("unchecked")
        List<Map<String, String>> filtered = (List<Map<String, String>>) call("ChoiceFieldPageCustomQuery", "parseProperty", type, null,
                new HashMap<String, Object>(), "fieldid = 'phone'");
        assertEquals(1, filtered.size());
        assertEquals("phone", filtered.get(0).get("field_id"));
    }
}
