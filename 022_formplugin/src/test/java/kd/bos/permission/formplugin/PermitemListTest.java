/*
 * Selects one of two seeded permission items in the perm_permitem list and runs its generate-SQL
 * button. The script is reached through the openUrl action the list records, read from the temp
 * file cache, and checked for a delete and an insert of the selected item and its zh_CN name, with
 * nothing of the other item.
 */
package kd.bos.permission.formplugin;

import static kd.bos.permission.formplugin.AdminTestData.sql;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.host.Forms;
import kd.bos.list.ListView;

/** The permission-item list perm_permitem (PermitemListPlugin): the selected items exported as preset SQL. */
class PermitemListTest {

    @BeforeEach
    void seed() {
        AdminTestData.seed();
        sql("INSERT INTO t_perm_permitem (fid, fnumber, fname, fdescription, fbizappid, finheritmode, fgroup) VALUES ('47150e89000000ac', 'view', 'View', 'Look at it', 'app1', '1', 'g1'),"
                + " ('4715a0df000000ac', 'edit', 'Edit', null, null, '1', 'g1')");
        sql("INSERT INTO t_perm_permitem_l (fpkid, fid, flocaleid, fname) VALUES ('p1', '47150e89000000ac', 'zh_CN', 'View'), ('p2', '4715a0df000000ac', 'zh_CN', 'Edit')");
    }

    @Test
    void theSelectedItemsAreExportedAsDeleteAndInsertStatements() throws IOException {
        ListView list = Forms.openList("perm_permitem", null);
        list.select("47150e89000000ac");
        list.itemClick("toolbarap", "baritem_generatesql");

        // The first action starting with "openUrl " holds the url after its 8 characters, and
        // orElseThrow fails the test when no url was opened.
        String url = list.getActions().stream().filter(a -> a.startsWith("openUrl ")).findFirst().orElseThrow().substring(8);
        String script;
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(script.contains("DELETE FROM T_PERM_PERMITEM WHERE FID = '47150e89000000ac';"), script);
        // The insert lists id, number, inherit mode and group, then a quoted 'null', the
        // description and the app.
        assertTrue(script.contains("VALUES ('47150e89000000ac', 'view', '1', 'g1', 'null', 'Look at it', 'app1');"), script);
        assertTrue(script.contains("'zh_CN', 'View');"), script);
        // The unselected item's id must not appear anywhere in the script.
        assertTrue(!script.contains("4715a0df000000ac"), script);
    }
}
