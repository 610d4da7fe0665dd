package kd.bos.bd;

import static kd.bos.bd.BdTestData.BRANCH;
import static kd.bos.bd.BdTestData.ENTITY;
import static kd.bos.bd.BdTestData.GROUP;
import static kd.bos.bd.BdTestData.USD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.bd.service.BaseDataAssignService;
import kd.bos.bd.service.BaseDataCustomService;
import kd.bos.bd.validator.BaseDataCancelAssignValidator;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The cancel-assign check a form runs before cancelling (its view opened for the group, the org picked in a list). */
class BaseDataCancelAssignValidatorTest {

    /** The list form of the currencies, for the permission check. */
    private static AbstractFormView view() {
        // The form design row lets the permission check find the bd_currency form.
        BdTestData.sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname) VALUES ('bd_currency', 'bd_currency', 'Currency')");
        FormShowParameter parameter = new FormShowParameter();
        // The view is opened for GROUP, the creator.
        parameter.setCustomParam("useOrgId", GROUP);
        return new AbstractFormView(null, null, parameter);
    }

    /**
     * One picked org row, as the org list hands it over.
     */
    private static ListSelectedRowCollection orgs(long orgId, String name) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        ListSelectedRow row = new ListSelectedRow(orgId);
        row.setName(name);
        rows.add(row);
        return rows;
    }

    @Test
    void assignedDataCanBeCancelledInTheOrg() throws Exception {
        BdTestData.seed("2", "1");
        new BaseDataAssignService(ENTITY).batchAssign(List.of(USD), List.of(BRANCH));
        AbstractFormView view = view();
        BaseDataCancelAssignValidator validator = new BaseDataCancelAssignValidator(view);

        // Passes for a row assigned to BRANCH and not customised there.
        assertTrue(validator.validate(Map.of(String.valueOf(USD), "USD"), orgs(BRANCH, "Branch"), ENTITY, "1"));
        validator.showCancelTipNotification();

        // The cancel data maps each org to the data ids taken back from it.
        assertEquals(Map.of(BRANCH, Set.of(USD)), validator.getCancelData());
        // The first tip on the view reports success.
        assertTrue(view.getMessages().get(0).contains("操作成功"));
    }

    @Test
    void dataCustomisedInTheOrgIsNotCancelled() throws Exception {
        BdTestData.seed("2", "1");
        new BaseDataAssignService(ENTITY).batchAssign(List.of(USD), List.of(BRANCH));
        DynamicObject source = BusinessDataServiceHelper.load(new Object[] {USD}, EntityMetadataCache.getDataEntityType(ENTITY))[0];
        DynamicObject copy = (DynamicObject) new CloneUtils(true, true).clone(source);
        copy.set("createorg", BRANCH);
        List<DynamicObject[]> pairs = new ArrayList<>();
        pairs.add(new DynamicObject[] {source, copy});
        // BRANCH now has its own copy of USD.
        new BaseDataCustomService().batchCustomBaseData(ENTITY, BRANCH, pairs);
        AbstractFormView view = view();
        BaseDataCancelAssignValidator validator = new BaseDataCancelAssignValidator(view);

        validator.validate(Map.of(String.valueOf(USD), "USD"), orgs(BRANCH, "Branch"), ENTITY, "1");
        validator.showCancelTipNotification();

        // Customised data maps the data id to its orgs, the reverse of the cancel map, and is kept
        // out of the cancel data.
        assertEquals(Map.of(USD, Set.of(BRANCH)), validator.getCustomData());
        assertEquals(Map.of(), validator.getCancelData());
        // The first tip names the customised data.
        assertTrue(view.getMessages().get(0).contains("个性化"));
    }
}
