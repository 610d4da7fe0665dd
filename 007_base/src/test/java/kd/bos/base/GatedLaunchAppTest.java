/*
 * Tests the gray app strategy form gated_launch_user_app against a fresh management centre that
 * holds two app groups for the cluster: product cosmic maps app bos to v2, and product hr maps
 * hrmp to g1. Strategies are seeded as rows through app. The checks cover the products a new form
 * offers, the data pushed on save, disable, enable and delete, the form when the centre cannot be
 * reached, and the web API that deletes the strategies of one app group. Pushed strategies are
 * read back from McServer through strategy and users.
 */
package kd.bos.base;

import static kd.bos.base.BaseTestData.one;
import static kd.bos.base.BaseTestData.sql;
import static kd.bos.base.BaseTestData.strategy;
import static kd.bos.base.BaseTestData.users;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.AbstractFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Forms;
import kd.bos.host.McServer;
import kd.bos.host.Orm;
import kd.bos.host.Registry;
import kd.bos.instance.Instance;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class GatedLaunchAppTest {
    private final AbstractFormView home = new AbstractFormView(null, null, null);
    private McServer mc;

    @BeforeEach
    void reset() {
        mc = BaseTestData.reset();
        // The group map for a product gives app ids and their version, which the form copies into
        // appids and version.
        mc.putGrayAppGroup(Instance.getClusterName(), "cosmic", Map.of("bos", "v2"));
        mc.putGrayAppGroup(Instance.getClusterName(), "hr", Map.of("hrmp", "g1"));
    }

    /**
     * Every row gets appids bos, plus one user entry per id. The entry key id*100+u keeps entries
     * unique: strategy 1 with user 7 gets 107.
     */
    private static void app(long id, String prod, String version, boolean enable, long... users) {
        sql("INSERT INTO t_bas_gatedlaunchapp (fid, fprodnum, fversion, fappids, fenable) VALUES (?, ?, ?, ?, ?)",
                id, prod, version, "bos", enable ? "1" : "0");
        for (long u : users) {
            sql("INSERT INTO t_bas_gatedlaunchapp_user (fpkid, fid, fbasedataid) VALUES (?, ?, ?)", id * 100 + u, id, u);
        }
    }

    @Test
    void aNewStrategyOffersOnlyProductsWithoutOneAndFillsTheirApps() {
        // Product hr already has a strategy, so a new form offers only cosmic, selects it, and
        // fills v2 and bos from its group.
        app(1, "hr", "g1", true);
        AbstractFormView form = Forms.open("gated_launch_user_app", null, home);
        List<String> offered = ((ComboEdit) form.getControl("prodnum")).getComboItems().stream().map(ComboItem::getValue)
                .collect(Collectors.toList());
        assertEquals(List.of("cosmic"), offered);
        assertEquals("cosmic", form.getModel().getValue("prodnum"));
        assertEquals("v2", form.getModel().getValue("version"));
        assertEquals("bos", form.getModel().getValue("appids"));
        // The saved strategy 1 offers both products but disables the product field.
        AbstractFormView saved = Forms.open("gated_launch_user_app", 1L, home);
        assertEquals(2, ((ComboEdit) saved.getControl("prodnum")).getComboItems().size(), "a saved strategy lists every product");
        assertTrue(saved.getDisabled().contains("prodnum"), "its product cannot change");
    }

    @Test
    void savingPushesTheStrategyWithItsUsersAndAnEmptyVersionIsRefused() {
        AbstractFormView form = Forms.open("gated_launch_user_app", null, home);
        DynamicObject data = form.getModel().getDataEntity();
        // The entry row is built from the item type of the user property so that it fits the
        // collection.
        DynamicObject user = new DynamicObject(Orm.type("gated_launch_user_app").getProperty("user").getItemType());
        user.set("fbasedataid", 7L);
        data.getDynamicObjectCollection("user").add(user);
        OperationResult ok = form.invokeOperation("save");
        assertTrue(ok.isSuccess(), String.valueOf(ok));
        // User ids reach the centre as strings, and the app group as the version.
        assertEquals(List.of("7"), users(strategy(mc, "cosmic")));
        assertEquals("v2", strategy(mc, "cosmic").get("appGroup"));
        assertTrue(BusinessDataServiceHelper.load("gated_launch_user_app", "enable", null)[0].getBoolean("enable"), "a new strategy is enabled");

        // Saving with an empty version must fail, with an error that mentions the version.
        form.getModel().setValue("version", "");
        OperationResult refused = form.invokeOperation("save");
        assertFalse(refused.isSuccess());
        assertTrue(refused.getErrors().get(0).contains("版本"), refused.getErrors().toString());
    }

    @Test
    void disablingDropsTheUsersEnablingSendsThemAgainAndDeletingALoadsTheStrategyFirst() {
        app(1, "cosmic", "v2", true, 7, 8);
        DynamicObject[] loaded = BusinessDataServiceHelper.load("gated_launch_user_app", "id", null);
        // Disabling pushes the strategy with no users, and enabling sends both users again in
        // entry order.
        assertTrue(OperationServiceHelper.executeOperate("disable", "gated_launch_user_app", loaded, null).isSuccess());
        assertEquals(List.of(), users(strategy(mc, "cosmic")));
        loaded = BusinessDataServiceHelper.load("gated_launch_user_app", "id", null);
        assertTrue(OperationServiceHelper.executeOperate("enable", "gated_launch_user_app", loaded, null).isSuccess());
        assertEquals(List.of("7", "8"), users(strategy(mc, "cosmic")));

        // a list sends only the ids: the plugin loads the strategy before it is deleted
        DynamicObject idOnly = new DynamicObject(Orm.type("gated_launch_user_app"));
        idOnly.setPkValue(1L);
        // The centre's strategies are cleared so the delete push can be seen alone. The object
        // passed carries only an id, so the group v2 can only come from the strategy loaded before
        // deletion.
        mc.strategies().clear();
        assertTrue(OperationServiceHelper.executeOperate("delete", "gated_launch_user_app", new DynamicObject[] {idOnly}, null).isSuccess());
        assertEquals("v2", strategy(mc, "cosmic").get("appGroup"));
        assertEquals(List.of(), users(strategy(mc, "cosmic")));
        assertNull(one("SELECT fid FROM t_bas_gatedlaunchapp WHERE fid = 1"));
    }

    @Test
    void withoutTheManagementCentreNoProductIsOffered() {
        String url = System.getProperty("mc.server.url");
        // With this URL the app group lookup fails and no product is offered. The finally block
        // restores the URL for the later tests.
        System.setProperty("mc.server.url", url + "/nowhere");
        try {
            AbstractFormView form = Forms.open("gated_launch_user_app", null, home);
            assertEquals(0, ((ComboEdit) form.getControl("prodnum")).getComboItems().size(), "no app groups without the centre");
        } finally {
            System.setProperty("mc.server.url", url);
        }
    }

    @Test
    void theWebApiCleansOneAppGroup() {
        app(1, "cosmic", "v2", true);
        app(2, "hr", "g1", true);
        IBillWebApiPlugin api = (IBillWebApiPlugin) Registry.create(Registry.webApi("GatedLaunchAppApi"));
        // Both strategies list app bos, but only strategy 1 has version v2, so it is deleted while
        // strategy 2 (g1) stays.
        ApiResult ok = api.doCustomService(Map.of("appIds", "bos", "appGroup", "v2"));
        assertTrue(ok.isSuccess());
        assertNull(one("SELECT fid FROM t_bas_gatedlaunchapp WHERE fid = 1"));
        assertEquals("2", one("SELECT fid FROM t_bas_gatedlaunchapp WHERE fid = 2"));
        // Without appGroup the call fails, and its message names the missing key.
        ApiResult missing = api.doCustomService(Map.of("appIds", "bos"));
        assertFalse(missing.isSuccess());
        assertTrue(missing.getMessage().contains("appGroup"), missing.getMessage());
    }
}
