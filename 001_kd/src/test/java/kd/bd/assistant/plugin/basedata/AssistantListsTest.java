/*
 * Drives the assistant-data lists and tree lists: address categories, bank branches, financial
 * institutions, administrative divisions and their levels, scanning units and controlled assistant
 * data. Each test seeds rows with sql(), opens a list by form id or by a ListShowParameter, then
 * clicks tree nodes and toolbar items, selects rows and invokes operations, and reads the effect
 * back with one(), list rows or shown forms. The setup inserts country 1000001, which the
 * division, level and bank rows refer to. Where an operation asks for a confirm,
 * AbstractFormView.answerConfirm must come after that operation to run what it held back. The
 * level-lock test uses two latches so that a second thread holds the save lock while the save
 * runs.
 */
package kd.bd.assistant.plugin.basedata;

import static kd.bd.assistant.AssistantData.sql;
import static kd.bd.assistant.AssistantData.one;
import kd.bd.assistant.AssistantData;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.AbstractFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.host.BankBranchServer;
import kd.bos.host.Forms;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListView;

/** Lists and tree lists of the assistant data: the address-category tree, the bank-branch online update, the resource import. */
class AssistantListsTest {

    @BeforeEach
    void reset() {
        AssistantData.resetAsUser1();
        // Country 1000001 exists for every test; division, level and bank rows below point their
        // country at it.
        sql("INSERT INTO t_bd_country (fid, fnumber, fname) VALUES (1000001, 'CN', 'China')");
    }

    @Test
    void addressCategoryTreeFiltersTheAddressBook() {
        // Category C2 is a child of C1; address A1 is in category 1 and A2 in category 2, so each
        // node click can be told apart by the address it lists.
        sql("INSERT INTO t_bd_addresscategory (fid, fnumber, fname, fparentid) VALUES (1, 'C1', 'Customers', 0)",
            "INSERT INTO t_bd_addresscategory (fid, fnumber, fname, fparentid) VALUES (2, 'C2', 'VIP', 1)",
            "INSERT INTO t_bd_address (fid, fnumber, fname, fgroupid) VALUES (10, 'A1', 'Shop', 1)",
            "INSERT INTO t_bd_address (fid, fnumber, fname, fgroupid) VALUES (11, 'A2', 'Depot', 2)");
        ListView list = Forms.openList("bd_address", null);
        TreeView tree = list.getControl("treeview");
        // Expanding the root "0" with no parent loads category 1; it gets a non-null children list
        // because category 2 hangs under it.
        tree.queryTreeNodeChildren(null, "0");
        assertEquals("Customers", tree.getNodes().get("1").getText());
        assertTrue(tree.getNodes().get("1").getChildren() != null);
        tree.queryTreeNodeChildren("0", "1");
        assertEquals("VIP", tree.getNodes().get("2").getText());
        // Clicking node 2 filters the bill list to the addresses of that category: only Depot,
        // never Shop from category 1.
        tree.treeNodeClick("1", "2");
        kd.bos.list.BillList bill = list.getControl("billlistap");
        assertEquals(1, bill.getListModel().getQueryResult().getCollection().size());
        assertEquals("Depot", bill.getListModel().getQueryResult().getCollection().get(0).getString("name"));
    }

    @Test
    void onlineUpdateDownloadsTheBranchListAfterTheConfirm() {
        // Division 11's full name joins the download row's province and city with an underscore,
        // and 11 is the city id expected after the update.
        sql("INSERT INTO t_bd_admindivision (fid, fnumber, fname, fcountryid, flevel, fenable) VALUES (10, '44', 'Guangdong', 1000001, 1, '1')",
            "INSERT INTO t_bd_admindivision (fid, fnumber, fname, fcountryid, flevel, fenable, fparentid, ffullname) VALUES (11, '4401', 'Guangzhou', 1000001, 2, '1', 10, '广东省_广州市')",
            "INSERT INTO t_host_bebank_download VALUES ('102581000013', 'ICBC', '广东省', '广州市', '', 'ICBC Guangzhou Branch', 'Road 1')");
        BankBranchServer.start();
        ListView list = Forms.openList("bd_bebank", null);
        assertTrue(list.invokeOperation("update").isSuccess());
        // The update only asks for a confirm: nothing is written to t_bd_bebank until it is
        // answered.
        assertEquals(0L, Long.parseLong(one("SELECT COUNT(*) FROM t_bd_bebank")));
        // Answering Yes runs the held download, which writes the branch with its city resolved to
        // division 11.
        AbstractFormView.answerConfirm(MessageBoxResult.Yes);
        assertEquals("11", one("SELECT fcityid FROM t_bd_bebank WHERE funionnumber = '102581000013'"));
    }

    @Test
    void resourceImportListReturnsTheImportedInstitutions() {
        // The code rule for bd_finorginfo has a constant FI entry and a sequence entry four long,
        // starting at 1 with step 1 and joined by '-', which the test expects to yield FI-0001 for
        // the first institution.
        sql("INSERT INTO t_cr_coderule (fid, fnumber, fname, fbizobjectid, fenable, fisnonbreak) VALUES ('1001', 'CR-FI', 'Institutions', 'bd_finorginfo', '1', '1')",
            "INSERT INTO t_cr_coderuleentry (fentryid, fid, fseq, fattributetype, fformat) VALUES (1, '1001', 1, '1', 'FI')",
            "INSERT INTO t_cr_coderuleentry (fentryid, fid, fseq, fattributetype, flength, finitial, fstep, faddchar, faddstyle, fissplitsign, fsplitsign) VALUES (2, '1001', 2, '16', 4, 1, 1, '0', '1', '1', '-')",
            "INSERT INTO t_bd_finorgtype (fid, fnumber, fname, ftype) VALUES (40, 'BANK', 'Banks', '0')",
            "INSERT INTO t_bd_bebank (fid, fnumber, fname, funionnumber, fcountryid) VALUES (50, '999100000001', 'Local Bank', '999100000001', 1000001)");
        // The import list is opened as a lookup under this form, with the resin parameter set to
        // true.
        AbstractFormView parent = Forms.open("bd_finorgresin", null, null);
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bd_finorgresin");
        p.setLookUp(true);
        p.setCustomParam("resin", "true");
        ListView list = Forms.openList(p, parent);
        // In import mode the OK button is hidden; the import runs through btn_resin instead.
        assertTrue(list.getHidden().contains("btnok"));
        list.select(50L);
        list.click("btn_resin");
        // One institution row is created from bank 50, the list closes, and the generated number
        // appears in one of its messages.
        assertEquals("1", one("SELECT COUNT(*) FROM t_bd_finorg WHERE fbebankid = 50"));
        assertTrue(list.isClosed());
        assertEquals("FI-0001", one("SELECT fnumber FROM t_bd_finorg WHERE fbebankid = 50"));
        assertTrue(list.getMessages().stream().anyMatch(m -> m.contains("FI-0001")));
    }

    @Test
    void divisionTreeGoesFromCountriesToDivisionsAndFiltersTheList() {
        // The parameter row turns preset data off for bd_admindivision.
        sql("INSERT INTO t_bas_sysparameter (fid, fsubsystem, fappid, fdata) VALUES ('p1', 'bd_admindivision', 'billparameter', '{\"isusepresetdata\":false}')",
            // the form's design-time row (the list's client callback checks the update permission on it)
            "INSERT INTO t_meta_formdesign (fid, fnumber, fbizappid) VALUES ('bd_admindivision', 'bd_admindivision', 'basedata')",
            "INSERT INTO t_bd_admindivision (fid, fnumber, fname, fcountryid, flevel, fparentid, flongnumber, fisleaf) VALUES (10, '44', 'Guangdong', 1000001, 1, 0, '44', '0')",
            "INSERT INTO t_bd_admindivision (fid, fnumber, fname, fcountryid, flevel, fparentid, flongnumber, fissystem) VALUES (11, '4401', 'Guangzhou', 1000001, 2, 10, '44.4401', '1')",
            "INSERT INTO t_bd_admindivision (fid, fnumber, fname, fcountryid, flevel, fparentid, flongnumber) VALUES (12, '11', 'Beijing', 1000001, 1, 0, '11')");
        ListView list = Forms.openList("bd_admindivisionlist", null);
        TreeView tree = list.getControl("treeview");
        assertEquals("China", tree.getNodes().get("1000001").getText());
        // Expands country 1000001, passing the tree's root id as its parent, so its level-1
        // divisions appear.
        tree.queryTreeNodeChildren("8609760E-EF83-4775-A9FF-CCDEC7C0B689", "1000001");
        assertEquals("Guangdong", tree.getNodes().get("10").getText());
        tree.treeNodeClick("1000001", "10");
        // Clicking Guangdong filters the list: of the three seeded divisions, two rows remain.
        assertEquals(2, list.getRows().size());
        // the delete of the preset 4401 with Beijing deletes Beijing; the plugin's refusal of 4401 is shown with the result
        list.select(11L, 12L);
        assertTrue(list.invokeOperation("delete").toString().contains("4401：该数据为厂商预置数据，不允许删除。"));
        // LISTAGG ordered by fid gives "10,11": only Beijing (12) is gone, and the preset 4401
        // (11) stays.
        assertEquals("10,11", one("SELECT LISTAGG(fid, ',') WITHIN GROUP (ORDER BY fid) FROM t_bd_admindivision"));
    }

    @Test
    void aNewDivisionFromTheTreeListIsSavedUnderItsParent() {
        // Level 31 is level 1 and level 32 level 2 of country 1000001; Guangdong sits at level 1
        // with level row 31.
        sql("INSERT INTO t_bas_sysparameter (fid, fsubsystem, fappid, fdata) VALUES ('p1', 'bd_admindivision', 'billparameter', '{\"isusepresetdata\":false}')",
            "INSERT INTO t_meta_formdesign (fid, fnumber, fbizappid) VALUES ('bd_admindivision', 'bd_admindivision', 'basedata')",
            "INSERT INTO t_bd_admindivisionlevel (fid, fnumber, fname, flevel, fcountryid) VALUES (31, 'L1', 'Province', 1, 1000001), (32, 'L2', 'City', 2, 1000001)",
            "INSERT INTO t_bd_admindivision (fid, fnumber, fname, fcountryid, flevel, flongnumber, fbasedatafieldid) VALUES (21, '44', 'Guangdong', 1000001, 1, '44', 31)");
        ListView list = Forms.openList("bd_admindivisionlist", null);
        TreeView tree = list.getControl("treeview");
        // With no node clicked, new opens no form and only shows the message asking for a country
        // or region.
        list.itemClick("toolbarap", "tblnew");
        assertTrue(list.getShownForms().isEmpty() && list.getMessages().toString().contains("请选择具体的国家或地区进行新增操作。"));
        tree.treeNodeClick("1000001", "21");
        for (String number : new String[] {"4401", "4402"}) {
            list.itemClick("toolbarap", "tblnew");
            // Each new adds a shown form, so the latest one is taken from the end of the list.
            AbstractFormView form = list.getShownForms().get(list.getShownForms().size() - 1);
            form.getModel().setValue("number", number);
            form.getModel().setValue("name", "Guangzhou");
            // the second of the name under the same parent is refused: the first, new base data, is enabled
            assertEquals("4401".equals(number), form.invokeOperation("save").isSuccess());
        }
        // The only row besides 21 is 4401: parent 21, level 2 (one below Guangdong), level row 32
        // (the country's level-2 row), enabled, status A and not system; a second row would mean
        // 4402 was saved.
        assertEquals("21|2|32|1|A|0", one("SELECT fparentid || '|' || flevel || '|' || fbasedatafieldid || '|' || fenable || '|' || fstatus || '|' || fissystem FROM t_bd_admindivision WHERE fid <> 21"));
    }

    @Test
    void scanningUnitListShowsTheUsersOfItsFirstUnit() {
        // Users 5 and 6 are in department 100; unit 41 holds entry 411 (user 6, seq 1) and entry
        // 412 (user 5, seq 2).
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename) VALUES (5, 'ann', 'Ann'), (6, 'bob', 'Bob')",
            "INSERT INTO t_sec_userposition (fentryid, fid, fseq, fdptid) VALUES (1, 5, 1, 100), (2, 6, 1, 100)",
            "INSERT INTO t_bd_sscunit (fid, fnumber, fname) VALUES (41, 'U1', 'Unit')",
            "INSERT INTO t_bd_sscunitentry (fentryid, fid, fseq, fuserid) VALUES (411, 41, 1, 6), (412, 41, 2, 5)");
        ListView list = Forms.openList("bd_taskscanunit", null);
        assertEquals(2, list.getModel().getEntryRowCount("entryentity"));
        // The first card is entry 412, Ann's, not the seq-1 entry.
        assertEquals(412L, list.getModel().getValue("entryid", 0));
        // modify (form Modify) shows the selected unit's users, new and delete (the entity's New, Delete) the first unit's again
        sql("INSERT INTO t_bd_sscunit (fid, fnumber, fname) VALUES (42, 'U2', 'Unit 2')", "INSERT INTO t_bd_sscunitentry (fentryid, fid, fseq, fuserid) VALUES (421, 42, 1, 5)");
        // Refreshes so the new unit 42 is in the list before it is selected.
        list.refresh();
        list.select(42L);
        list.invokeOperation("modify");
        assertEquals(1, list.getModel().getEntryRowCount("entryentity"));
        list.invokeOperation("new");
        assertEquals(2, list.getModel().getEntryRowCount("entryentity"));
        list.select(42L);
        list.invokeOperation("modify");
        assertEquals(1, list.getModel().getEntryRowCount("entryentity"));
        list.invokeOperation("delete");
        assertEquals(2, list.getModel().getEntryRowCount("entryentity"));
        // the clicked user card's (Ann's, the first) delete image, confirmed: its user leaves the unit
        ((EntryGrid) list.getControl("entryentity")).entryRowClick(0);
        list.click("imageap");
        AbstractFormView.answerConfirm(MessageBoxResult.Yes);
        // Entry 412 is deleted and 411 stays.
        assertEquals("411", one("SELECT LISTAGG(fentryid, ',') FROM t_bd_sscunitentry"));
        // A filter search with empty filter maps leaves no cards in the entry.
        list.filterSearch(new java.util.HashMap<>(), new java.util.HashMap<>());
        assertEquals(0, list.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void divisionLevelsAreSavedAndListedByCountry() {
        sql("INSERT INTO t_bd_country (fid, fnumber, fname) VALUES (1000002, 'FR', 'France')",
            "INSERT INTO t_bd_admindivisionlevel (fid, fnumber, fname, flevel, fcountryid) VALUES (1, 'L1', 'Province', 1, 1000001)",
            "INSERT INTO t_bd_admindivisionlevel (fid, fnumber, fname, flevel, fcountryid) VALUES (2, 'R1', 'Region', 1, 1000002)");
        kd.bos.dataentity.entity.DynamicObject level = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bd_admindivisionlevel");
        level.set("number", "L2");
        level.set("name", "City");
        level.set("level", 2);
        level.set("country", 1000001L);
        // The new China level L2 is saved by an operation call, not through a form, before the
        // list opens.
        assertTrue(kd.bos.servicehelper.operation.OperationServiceHelper.executeOperate("save", "bd_admindivisionlevel",
                new kd.bos.dataentity.entity.DynamicObject[] {level}, null).isSuccess());
        ListView list = Forms.openList("bd_admindivisionlevellist", null);
        TreeView tree = list.getControl("treeview");
        // Expanding the root loads every country, France among them.
        tree.queryTreeNodeChildren("", "8609760E-EF83-4775-A9FF-CCDEC7C0B689");
        assertEquals("France", tree.getNodes().get("1000002").getText());
        // Clicking China lists L1 and the new L2, both with country 1000001; France's R1 is not
        // among them.
        tree.treeNodeClick("8609760E-EF83-4775-A9FF-CCDEC7C0B689", "1000001");
        assertEquals(2, list.getRows().size());
        assertTrue(list.getRows().stream().allMatch(r -> Long.valueOf(1000001L).equals(r.getDynamicObject("country").getPkValue())));
        // the root lists the audited levels: a new level is one (its status column's default C)
        tree.treeNodeClick("", "8609760E-EF83-4775-A9FF-CCDEC7C0B689");
        assertEquals(3, list.getRows().size());
    }

    @Test
    void aLevelWhoseCountryAndLevelAnotherSaveHoldsIsRefusedAndNotSaved() throws Exception {
        // held signals that the other thread has the lock; done tells it to release the lock.
        java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        Thread other = new Thread(() -> {
            // The lock key ends with country id 1000001 and level 2, the same pair the save below
            // uses.
            kd.bos.dlock.DLock lock = kd.bos.dlock.DLock.create("bos/adminDivisionLevel/save10000012");
            lock.tryLock();
            held.countDown();
            try {
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            lock.unlock();
        });
        other.start();
        // Waits until the lock is held, so the save cannot run before it and succeed.
        held.await();
        kd.bos.dataentity.entity.DynamicObject level = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bd_admindivisionlevel");
        level.set("number", "L2");
        level.set("name", "City");
        level.set("level", 2);
        level.set("country", 1000001L);
        kd.bos.entity.operate.result.OperationResult result = kd.bos.servicehelper.operation.OperationServiceHelper.executeOperate("save", "bd_admindivisionlevel",
                new kd.bos.dataentity.entity.DynamicObject[] {level}, null);
        // Lets the other thread unlock only after the save returned, and joins it so the lock is
        // released before the asserts.
        done.countDown();
        other.join();
        assertTrue(!result.isSuccess());
        // The result's message is also the failure text, so a wrong refusal shows what was
        // returned.
        assertTrue(String.valueOf(result.getMessage()).contains("行政区划级次已存在"), String.valueOf(result.getMessage()));
        // The refused save leaves no level row at all.
        assertEquals("0", one("SELECT COUNT(*) FROM t_bd_admindivisionlevel"));
    }

    @Test
    void theControlledAssistantDataListShowsTheDataOfTheClickedCloudAndType() {
        // its plugin clicks the root it reloads: the click does not read the root's children again
        assertEquals("tree [myroot 全部]", ((TreeView) Forms.openList("bd_ctrlassistdatalist", null).getControl("treeview")).describe());
        // Types 11 and 12 are in clouds C1 and C2; data 21 is type 11 of org 100000, 22 is type
        // 12, and 23 is type 11 but created by org 102.
        sql("INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100000, 'R', 'Root'), (102, 'B', 'Branch')",
            "INSERT INTO t_meta_bizcloud (fid, fnumber, fname) VALUES ('C1', 'c1', 'Cloud'), ('C2', 'c2', 'Other')",
            "INSERT INTO t_bd_ctrlassistdatatype (fid, fnumber, fname, flongnumber, fbizcloudid) VALUES (11, 'T1', 'Type', 'T1', 'C1'), (12, 'T2', 'Other', 'T2', 'C2')",
            "INSERT INTO t_bd_ctrlassistdata (fid, fnumber, fname, fdatatypeid, fcreateorgid) VALUES (21, 'D1', 'One', 11, 100000), (22, 'D2', 'Two', 12, 100000), (23, 'D4', 'Other org', 11, 102)");
        // the panel's create org (default: the acting org) narrows the rows
        ListView list = Forms.openList("bd_ctrlassistdatalist", null);
        TreeView tree = list.getControl("treeview");
        tree.treeNodeClick("myroot", "cloud_C1");
        // Cloud C1 lists only 21: 22 belongs to cloud C2, and 23 is created by another org.
        assertEquals(1, list.getRows().size());
        tree.treeNodeClick("cloud_C1", "11");
        assertEquals(21L, list.getRows().get(0).getLong("id"));
        // New on the list after type 11 was clicked opens a form whose saved row takes type 11.
        list.itemClick("toolbarap", "tblnew");
        AbstractFormView form = list.getShownForms().get(0);
        form.getModel().setValue("number", "D3");
        assertTrue(form.invokeOperation("save").isSuccess());
        assertEquals("11", one("SELECT fdatatypeid FROM t_bd_ctrlassistdata WHERE fnumber = 'D3'"));
    }

    @Test
    void institutionListAsksForTheBankCategoryANewBankLacks() {
        // Type 5 is a bank type; the bank is saved without a bank category.
        sql("INSERT INTO t_bd_finorgtype (fid, fnumber, fname, ftype) VALUES (5, 'T1', 'Bank', '0')");
        AbstractFormView form = Forms.open("bd_finorginfo", null, null);
        form.getModel().setValue("number", "B1");
        form.getModel().setValue("name", "Bank one");
        form.getModel().setValue("finorgtype", 5L);
        assertTrue(form.invokeOperation("save").isSuccess());
        // Opening the institution list reports the one bank lacking its category.
        assertTrue(Forms.openList("bd_finorginfolist", null).getMessages().toString().contains("1条合作金融机构没有维护“银行类别”"));
    }

    @Test
    void baseCurrencyListNewItemOpensTheFormOnTheClickedOrg() {
        // Org 100 is seeded with its status and enable columns set before the base-currency list
        // opens.
        sql("INSERT INTO t_org_org (fid, fnumber, fname, fstatus, fenable) VALUES (100, 'G', 'Group', 'C', '1')");
        ListView list = Forms.openList("bd_accountingsys_baselist", null);
        ((TreeView) list.getControl("treeview")).treeNodeClick(null, "100");
        // New opens the form with its base org set to the clicked node, 100.
        list.itemClick("toolbarap", "tblnew");
        assertEquals(100L, list.getShownForms().get(0).getModel().getValue("baseacctorg_id"));
    }

    @Test
    void finOrgDeleteIsRefusedForAParentAndTheResourceImportKeepsThePickedBanks() {
        // Institution 501 is the parent of 502; bank 701 is for the import form.
        sql("INSERT INTO t_bd_finorg (fid, fnumber, fname, fparentid) VALUES (501, 'F1', 'Head', 0), (502, 'F2', 'Branch', 501)",
            "INSERT INTO t_bd_bebank (fid, fnumber, fname) VALUES (701, 'B1', 'Bank one')");
        ListView orgs = Forms.openList("bd_finorg", null);
        orgs.select(501L);
        // Deleting a parent is refused with a message; its child can then be deleted, leaving only
        // 501.
        assertTrue(!orgs.invokeOperation("delete").isSuccess() && orgs.getMessages().toString().contains("存在下级"));
        orgs.select(502L);
        assertTrue(orgs.invokeOperation("delete").isSuccess());
        assertEquals("501", one("SELECT fid FROM t_bd_finorg"));
        ListView infos = Forms.openList("bd_finorginfolist", null);
        // The refresh leaves no bank-category entry in the page cache.
        infos.itemClick("toolbarap", "tblrefresh");
        assertEquals(null, infos.getPageCache().get("KEY_BANKCATE"));
        AbstractFormView form = Forms.open("bd_finorgresin", null, null);
        // Opening the import form shows a bank list as its first shown form; picking 701 and OK
        // writes it into the form's resin entry.
        ListView banks = (ListView) form.getShownForms().get(0);
        banks.select(701L);
        banks.click("btnok");
        assertEquals(701L, ((kd.bos.dataentity.entity.DynamicObjectCollection) form.getModel().getValue("resin")).get(0).getLong("fbasedataid_id"));
    }

    @Test
    void divisionSearchFocusesTheMatchAndTheLevelRefreshReadsTheCountriesAgain() {
        sql("INSERT INTO t_bas_sysparameter (fid, fsubsystem, fappid, fdata) VALUES ('p1', 'bd_admindivision', 'billparameter', '{\"isusepresetdata\":false}')",
            "INSERT INTO t_meta_formdesign (fid, fnumber, fbizappid) VALUES ('bd_admindivision', 'bd_admindivision', 'basedata')",
            "INSERT INTO t_bd_admindivision (fid, fnumber, fname, fcountryid, flevel, fparentid, flongnumber, fisleaf, fenable) VALUES (10, '44', 'Guangdong', 1000001, 1, 0, '44', '1', '1')");
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bd_admindivisionlist");
        // The country is passed as a string custom parameter.
        p.setCustomParam("countryId", "1000001");
        ListView list = Forms.openList(p, null);
        ((kd.bos.form.control.Search) list.getControl("searchap")).search("Guang");
        // The search moves the tree's focus to the matching division 10.
        assertEquals("10", ((TreeView) list.getControl("treeview")).getTreeState().getFocusNodeId());
        // After hide, viewnow opens bd_predata_guide as the latest shown form.
        list.click("hide");
        list.click("viewnow");
        assertEquals("bd_predata_guide", list.getShownForms().get(list.getShownForms().size() - 1).getFormShowParameter().getFormId());
        ListView levels = Forms.openList("bd_admindivisionlevellist", null);
        // Portugal is inserted after the levels list opened, so it appears only once refresh reads
        // the countries again.
        sql("INSERT INTO t_bd_country (fid, fnumber, fname) VALUES (1000002, 'PT', 'Portugal')");
        levels.itemClick("toolbarap", "refresh");
        assertTrue(((TreeView) levels.getControl("treeview")).getNodes().containsKey("1000002"));
    }
}
