/*
 * Runs a dialog where the user picks a create org, a control type and a control strategy, and
 * returns those choices to the parent form. Choosing a control type rebuilds the strategy
 * drop-down: "D" offers strategies 1 to 4 and "S" offers 5 and 6. When new data is created, the
 * create-org field is filtered using the "orgId" and "createOrgIds" custom parameters. The filter
 * covers the chosen org if it is a control unit, and otherwise allows nothing. The OK button
 * returns the three values as a map and closes the dialog, but only after checkData passes.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;

public class BdCtrlStrtgyCreateOrgEditPlugin extends AbstractFormPlugin {

    private static final String CTRLTYPE = "ctrltype";

    private static final String CTRLSTRATEGY = "ctrlstrategy";

    private static final String BOS_BD_FORMPLUGIN = "bos-bd-formplugin";

    private static final String CREATEORG = "createorg";

    /**
     * This entry-level org-id path is both the field the org-view query selects and the key used
     * to read each result row.
     */
    private static final String ENTRYENTITY_ORGID_ID = "entryentity.forgid.id";

    @Override
    public void initialize() {
        super.initialize();
        // Without this registration, click would never receive the OK button.
        this.addClickListeners("btnok");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (e.getProperty().getName().equals(CTRLTYPE)) {
            // Only the first change-set entry is read. When the value is cleared to null, the
            // current strategy items stay as they are.
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            if (newValue == null) {
                return;
            }
            ComboEdit ctrlstrategy = this.getControl(CTRLSTRATEGY);
            List<ComboItem> comboItems = new ArrayList<>();
            // Any value other than "D" or "S" leaves the list empty, so the strategy combo is
            // cleared of all items.
            if (newValue.equals("D")) {// 数据
                comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("按管控单元逐级分配",
                        "BdCtrlStrtgyCreateOrgEditPlugin_0", BOS_BD_FORMPLUGIN, new Object[0])), "1"));
                comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("按管控单元自由分配",
                        "BdCtrlStrtgyCreateOrgEditPlugin_1", BOS_BD_FORMPLUGIN, new Object[0])), "2"));
                comboItems.add(new ComboItem(new LocaleString(
                        ResManager.loadKDString("按组织逐级分配", "BdCtrlStrtgyCreateOrgEditPlugin_2", BOS_BD_FORMPLUGIN, new Object[0])),
                        "3"));
                comboItems.add(new ComboItem(new LocaleString(
                        ResManager.loadKDString("按组织自由分配", "BdCtrlStrtgyCreateOrgEditPlugin_3", BOS_BD_FORMPLUGIN, new Object[0])),
                        "4"));
            } else if (newValue.equals("S")) { // 基础
                comboItems.add(
                        new ComboItem(new LocaleString(ResManager.loadKDString("全局共享", "BdCtrlStrtgyCreateOrgEditPlugin_4",
                                BOS_BD_FORMPLUGIN, new Object[0])), "5"));
                comboItems.add(new ComboItem(new LocaleString(
                        ResManager.loadKDString("管控单位共享", "BdCtrlStrtgyCreateOrgEditPlugin_5", BOS_BD_FORMPLUGIN, new Object[0])),
                        "6"));
            }
            ctrlstrategy.setComboItems(comboItems);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initCreateOrgFilter();
    }

    /**
     * 初始化创建组织过滤值
     */
    private void initCreateOrgFilter() {
        // The caller must pass both custom parameters. createOrgIds is split on commas as is, so
        // "1,2" becomes ["1", "2"], and a null value would throw when split.
        String orgId = (String) this.getView().getFormShowParameter().getCustomParam("orgId");
        String createOrgIds = (String) this.getView().getFormShowParameter().getCustomParam("createOrgIds");
        List<String> createOrgList = Arrays.asList(createOrgIds.split(","));
        BasedataEdit orgEdit = this.getControl(CREATEORG);
        // A query on the org ID decides the filter: a control unit gets a subtree filter, and any
        // other org gets an empty "in" list, which matches no org.
        DynamicObject selectedOrg =
                QueryServiceHelper.queryOne("bos_org", "id, fiscontrolunit", new QFilter[] {new QFilter("id", "=", orgId)});
        if (selectedOrg.getBoolean("fiscontrolunit")) {
            createFilterIsCtrlUnit(orgId, createOrgList, orgEdit, selectedOrg);
        } else {
            orgEdit.setQFilter(new QFilter("id", "in", new ArrayList<>()));
        }
    }

    /**
     * 管控单元
     */
    private void createFilterIsCtrlUnit(String orgId, List<String> createOrgList, BasedataEdit orgEdit,
                                        DynamicObject selectedOrg) {
        // Builds the create-org filter for a control unit. It finds the direct non-control-unit
        // children of orgId in tree type "01", leaves out any child already in createOrgList,
        // expands each remaining child through OrgServiceHelper.getAllSubordinateOrgs, and adds
        // the selected org itself.
        ORM orm = ORM.create();
        // 查找直接下级组织
        List<Long> directSubOrgIds = new ArrayList<>();
        QFilter treeTypeFilter = new QFilter("ftreetype", "=", "01");// 查询组织架构
        QFilter controlUnitFilter = new QFilter("entryentity.forgid.fiscontrolunit", "=", "0");// 查询非管控单元
        QFilter parentFilter = new QFilter("entryentity.fparentid.id", "=", orgId);
        // 查询组织结构
        try (DataSet ds = orm.queryDataSet(OrgServiceHelper.class.getName(), "bos_orgviewdata", ENTRYENTITY_ORGID_ID,
                new QFilter[] {treeTypeFilter, controlUnitFilter, parentFilter})) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                // The exclusion compares the row ID as a string against the split parameter
                // strings, so the two must have the same text form.
                if (row.getLong(ENTRYENTITY_ORGID_ID) != null
                        && !createOrgList.contains(row.getString(ENTRYENTITY_ORGID_ID))) {
                    directSubOrgIds.add(row.getLong(ENTRYENTITY_ORGID_ID));
                }
            }
        }

        // 递归查找下级组织和本身
        List<Long> allSubOrgIds = new ArrayList<>();
        for (long directOrgId : directSubOrgIds) {
            List<Long> subOrgIds = OrgServiceHelper.getAllSubordinateOrgs(directOrgId, true);
            allSubOrgIds.addAll(subOrgIds);
        }
        // The selected org is always included, so it can still be picked when no child qualifies.
        // Example: org 10 has children 11 (already listed) and 12, so the filter is the subtree of
        // 12 plus 10.
        allSubOrgIds.add(selectedOrg.getLong("id"));

        orgEdit.setQFilter(new QFilter("id", "in", allSubOrgIds));
    }

    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        // Because && short-circuits, checkData runs only for the OK button.
        if ("btnok".equalsIgnoreCase(btn.getKey()) && checkData()) {
            returnRowDataToParent();
        }

    }

    /**
     * 数据回传到父界面
     */
    private void returnRowDataToParent() {
        // The map keys are the same strings as the field keys, so the parent reads createorg (as a
        // primary key), ctrltype and ctrlstrategy.
        Map<String, Object> map = new HashMap<>();
        DynamicObject createorg = (DynamicObject) this.getModel().getValue(CREATEORG);
        map.put(CREATEORG, createorg.getPkValue());
        map.put(CTRLTYPE, this.getModel().getValue(CTRLTYPE));
        map.put(CTRLSTRATEGY, this.getModel().getValue(CTRLSTRATEGY));
        this.getView().returnDataToParent(map);
        this.getView().close();
    }

    /**
     * 校验数据
     */
    private boolean checkData() {
        // The checks run in order and each failure returns at once, so only one tip shows per
        // click. ctrltype is not checked here.
        if (this.getModel().getValue(CREATEORG) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("创建组织不能为空",
                    "BdCtrlStrtgyCreateOrgEditPlugin_6", BOS_BD_FORMPLUGIN, new Object[0]));
            return false;
        }
        if (this.getModel().getValue(CTRLSTRATEGY) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("控制策略不能为空",
                    "BdCtrlStrtgyCreateOrgEditPlugin_7", BOS_BD_FORMPLUGIN, new Object[0]));
            return false;
        }
        return true;
    }
}
