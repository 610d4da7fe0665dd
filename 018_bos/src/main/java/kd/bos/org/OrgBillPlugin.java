/*
 * Drives the org edit form. After binding it caches the org manage mode, greys out and disables
 * business-property fields by that mode and the org id, shows and relabels the enabled preset
 * business fields, and toggles a tab page by the org pattern. Editing the pattern reapplies the
 * tab rule, and in manage mode 3 some pattern ids also set fisaccounting. Editing the name or
 * parent of an unsaved org looks for an existing structure row in view 1 and offers to load it.
 * Saving a new org first asks for confirmation; the confirm callback sets a page-cache flag and
 * reinvokes save, which beforeDoOperation then lets through once.
 */
package kd.bos.org;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.org.utils.OrgUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgBillPlugin extends OrgFormPlugin {
    /**
     * Tab page that hiddenCompanyPanel shows only for pattern types 1 and 2.
     */
    private static final String HIDENINFO_TABPAGEAP = "tabpageap";

    /**
     * Page-cache key whose value "1" tells beforeDoOperation that the user already confirmed
     * saving the new org; it is removed after any operation that goes through.
     */
    private static final String SAVE_ORGUNIT_CONFIRM_FLAG = "saveOrgUnitConfirmFlag";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 重新绑定数据时校验各业务的相应的状态
        DynamicObject orgObj = getModel().getDataEntity();
        lockOrgUnitBiz(orgObj);
        hiddenCompanyPanel(orgObj);

        // The binding steps above may call setValue, for example fisaccounting on a new org in
        // group mode, so the model is marked unchanged afterwards to keep those defaults from
        // counting as user edits.
        getView().getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String proName = e.getProperty().getName();
        if ("orgpattern".equals(proName)) {
            // Only the entity of the first change-set row is used.
            DynamicObject obj = e.getChangeSet()[0].getDataEntity();
            hiddenCompanyPanel(obj);
            DynamicObject patternObj = obj.getDynamicObject("orgpattern");
            if (patternObj != null) {
                long patternId = patternObj.getLong("id");
                String orgManageMode = getPageCache().get("orgmanagemode");
                // The mode is read from the page cache that lockOrgUnitBiz fills in afterBindData;
                // if nothing was cached yet the comparison fails and fisaccounting is left alone.
                // Pattern ids 7 and 1 are matched as literal values.
                if (Integer.toString(3).equals(orgManageMode) && (patternId == 7L || patternId == 1L)) {
                    getModel().setValue("fisaccounting", Boolean.TRUE);
                }
            }
        } else if (("name".equals(proName)) || ("parent".equals(proName))) {
            checkAdminOrgExists();
        }

    }

    /**
     * 校验是否存在行政组织？若存在则弹出提示框，询问是否需要载入已经存在的行政组织
     */
    private void checkAdminOrgExists() {
        DynamicObject orgObj = getModel().getDataEntity();
        // Only an unsaved org (id 0) is checked, and only once both a non-blank name and a parent
        // are set, so the query runs after whichever of the two fields is filled second.
        if (orgObj.getLong("id") != 0) {
            return;
        }

        String name = orgObj.getString("name");
        if (StringUtils.isBlank(name)) {
            return;
        }

        DynamicObject parentObj = orgObj.getDynamicObject("parent");
        if (parentObj == null) {
            return;
        }

        // Matches structure rows in view 1 whose org has exactly this name and whose parent is the
        // chosen parent.
        QFilter viewFilter = new QFilter("view", "=", 1L);
        QFilter nameFilter = new QFilter("org.name", "=", name);
        long parentId = parentObj.getLong("id");
        QFilter parentFilter = new QFilter("parent", "=", parentId);

        QFilter[] filters = {viewFilter, nameFilter, parentFilter};

        try (DataSet ds = QueryServiceHelper.queryDataSet("kd.bos.org.OrgBillPlugin.checkAdminOrgExists",
            "bos_org_structure", "org,org.number number", filters, "", 1);) {
            // Only the first matching row is used, even if several orgs match.
            if (ds.hasNext()) {
                Row row = ds.next();

                // Both ids are kept in the page cache because confirmCallBack runs on a later
                // request and reads them back from there.
                getPageCache().put("loadAdminParentOrgId", Long.toString(parentId));

                getPageCache().put("loadAdminOrgId", row.getString("org"));

                // 已存在编码为{0}的行政组织，是否需要加载已存在的行政组织？
                getView().showConfirm(OrgMessage.getMessage("M00028", row.getString("number")),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("loadAdminOrg"));

            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Any result other than Cancel goes on to the callback handling below.
        if (evt.getResult().getValue() == MessageBoxResult.Cancel.getValue()) {
            return;
        }
        String callBackId = evt.getCallBackId();
        if ("loadAdminOrg".equals(callBackId)) {
            ((IBillView)getView()).load(getPageCache().get("loadAdminOrgId"));

            // 进行加载行政组织数据操作时，上级组织不要带出
            getModel().setValue("parent", getPageCache().get("loadAdminParentOrgId"));

            // 加载行政组织后，编码、名称、上级组织不允许编辑
            getView().setEnable(Boolean.FALSE, new String[] {"number", "name", "parent"});
        } else if ("saveOrgUnitConfirm".equals(callBackId)) {
            // The flag is set before invokeOperation so that beforeDoOperation skips the confirm
            // on this second save.
            getPageCache().put(SAVE_ORGUNIT_CONFIRM_FLAG, "1");
            getView().invokeOperation("save");
        }
    }

    /**
     * 锁定业务属性标记字段
     *
     * @param orgObj
     */
    private void lockOrgUnitBiz(DynamicObject orgObj) {
        // Style map that sets the background colour bc to a light grey; the same map is applied to
        // every locked field.
        Map<String, Object> proMap = new HashMap<>(1);
        proMap.put("bc", "#F0F0F0");

        int orgManageMode = OrgUnitServiceHelper.getOrgmanageMode();
        // Cached as a string so that propertyChanged can compare it without another service call.
        getPageCache().put("orgmanagemode", Integer.toString(orgManageMode));

        Long orgID = (Long)orgObj.getPkValue();
        List<DynamicObject> lstSysBizs = OrgUtils.getAllOrgBizNameList();
        // 当前集团系统设置成单组织模式
        if (1 == orgManageMode) {
        	lockOrgUnitBizWhenSingleMode(orgID, lstSysBizs, proMap);
        } else {
        	lockOrgUnitBizWhenGroupMode(orgID, proMap);
        }
        // 显示全部预置岗位属性
        showPresetBiz(lstSysBizs, orgObj);
    }

    /**
     * 当前集团系统设置的是单组织模式，此时需要将相应字段置灰。
     * @param orgID	当前组织id
     * @param lstSysBizs	组织业务属性字段集合
     * @param proMap	字段样式集合
     */
    private void lockOrgUnitBizWhenSingleMode(long orgID, List<DynamicObject> lstSysBizs
    		, Map<String, Object> proMap) {

        // Org 100000 has only fisaccounting locked and keeps its other business properties
        // editable; any other org has every business property with a non-blank propertyname
        // locked.
        if (100000L == orgID) {
            // 单组织模式，默认新增的就是第一个主业务单元
            lockProperty("fisaccounting", proMap);
        } else {
            for (DynamicObject dyo : lstSysBizs) {
                String propertyName = dyo.getString("propertyname");
                if (StringUtils.isBlank(propertyName)) {
                    continue;
                }
                lockProperty(propertyName, proMap);
            }
        }
    }

    /**
     * 当前集团系统是多组织模式，此时根据组织id处理主业务单元标记字段。
     * @param orgID	当前组织id
     * @param proMap	字段样式集合
     */
    private void lockOrgUnitBizWhenGroupMode(long orgID, Map<String, Object> proMap) {
        if (100000L == orgID) { // 100000 隶属主组织，默认是主业务单元。
            lockProperty("fisaccounting", proMap);
        }
        // A new org (id 0) gets fisaccounting preset to true but the field stays editable, since
        // only org 100000 is locked in this mode.
        if (orgID == 0) {
            // 新建组织，默认是主业务单元
            getModel().setValue("fisaccounting", Boolean.TRUE);
        }
    }

    private void showPresetBiz(List<DynamicObject> lstSysBizs, DynamicObject orgObj) {
        // Both collections are filled by getShowPresetBiz before the visibility loop reads them.
        int count = lstSysBizs.size();
        Map<String, DynamicObject> visiableMap = new HashMap<>(count);
        List<String> oldDutyList = new ArrayList<>(count);

        getShowPresetBiz(lstSysBizs, orgObj, visiableMap, oldDutyList);

        // The business numbers of the properties already set on a saved org are stored as a JSON
        // list under treetype.
        getPageCache().put("treetype", SerializationUtils.toJsonString(oldDutyList));

        // 动态设置最多可用的岗位名称
        for (int i = 1; i <= 10; i++) {
            // 动态拼接预置岗位的名称
            String propertyname = "fispresetbiz" + i;
            DynamicObject bizObj = visiableMap.get(propertyname);
            if (bizObj == null) {
                getView().setVisible(Boolean.FALSE, new String[] {propertyname});
            } else {
                getView().setVisible(Boolean.TRUE, new String[] {propertyname});

                String bizName = bizObj.getString("fname");
                // 设置展开字段的label
                FieldEdit bizField = (FieldEdit)getControl(propertyname);
                bizField.setText(bizName);
                bizField.setCaption(new LocaleString(bizName));
            }

        }

    }

    private void getShowPresetBiz(List<DynamicObject> lstSysBizs, DynamicObject orgObj,
        Map<String, DynamicObject> visiableMap, List<String> oldDutyList) {
        // Every listed business with a non-blank propertyname gets its field relabelled if the
        // form has that control, whether or not the field is hidden later.
        for (DynamicObject bizObj : lstSysBizs) {

            // 获取业务字段
            String propertyname = bizObj.getString("propertyname");
            // 预置业务字段为空，则跳过。
            if (StringUtils.isBlank(propertyname)) {
                continue;
            }
            // 设置展开字段的label
            FieldEdit bizField = (FieldEdit)getControl(propertyname);
            if (bizField != null) {
                String bizName = bizObj.getString("fname");
                bizField.setText(bizName);
                bizField.setCaption(new LocaleString(bizName));
            }

            // 岗位启用且可见时才允许维护此岗位字段
            if (bizObj.getBoolean("enable") && bizObj.getBoolean("visiable")) {

                // 历史岗位属性：
                // 若属性值为true，则说明此时岗位属性已经录入了；
                // 若为新建组织，则肯定为空。
                if (orgObj.getBoolean(propertyname) && orgObj.getLong("id") != 0) {
                    String treeType = bizObj.getString("fnumber");
                    oldDutyList.add(treeType);
                }
                // Only preset fields go into the map, so an enabled and visible non-preset
                // business field keeps its current visibility.
                if (propertyname.startsWith("fispresetbiz")) {
                    // 预置岗位
                    visiableMap.put(propertyname, bizObj);
                }
            } else {
                // 隐藏该业务字段
                getView().setVisible(Boolean.FALSE, new String[] {propertyname});
            }
        }
    }

    /**
     * 设置属性的样式以及读写状态
     *
     * @param propertyName
     * @param proMap
     */
    private void lockProperty(String propertyName, Map<String, Object> proMap) {
        // Applies the grey style and then disables the field, both on the same property name.
        getView().updateControlMetadata(propertyName, proMap);
        getView().setEnable(Boolean.FALSE, new String[] {propertyName});
    }

    /**
     * 根据不同的组织形态显示不同Panel页面
     *
     * @param obj
     */
    private void hiddenCompanyPanel(DynamicObject obj) {
        DynamicObject patternObj = obj.getDynamicObject("orgpattern");
        // With no pattern chosen, the tab page is hidden.
        if (patternObj == null) {
            getView().setVisible(Boolean.FALSE, new String[] {HIDENINFO_TABPAGEAP});
            return;
        }

        String patterntype = patternObj.getString("patterntype");
        if (("1".equals(patterntype)) || ("2".equals(patterntype))) {
            getView().setVisible(Boolean.TRUE, new String[] {HIDENINFO_TABPAGEAP});
        } else {
            getView().setVisible(Boolean.FALSE, new String[] {HIDENINFO_TABPAGEAP});

            // The tab is switched to tabpageap1 so that the hidden page is not left as the active
            // one.
            Tab tab = (Tab)getControl("tabap");
            tab.activeTab("tabpageap1");

            // 部门形态，统一社会信用代码和税务登记号字段必须清空
            if (("3".equalsIgnoreCase(patterntype)) || ("4".equalsIgnoreCase(patterntype))) {
                getModel().setValue("uniformsocialcreditcode", "");
                getModel().setValue("ftaxregnum", "");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        boolean doOperation = true;
        // 新增保存时先弹出确认提示，确认后再执行保存
        Object source = args.getSource();
        // The confirm is shown only for a Save on an entity not loaded from the database, and only
        // while the flag is not yet "1". The operation is then cancelled and reissued from
        // confirmCallBack after the user confirms.
        if ((source instanceof Save) && (!getModel().getDataEntity().getDataEntityState().getFromDatabase())
            && (!"1".equals(getPageCache().get(SAVE_ORGUNIT_CONFIRM_FLAG)))) {
            getView().showConfirm(OrgMessage.getMessage("M00030"), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("saveOrgUnitConfirm"));
            args.setCancel(true);
            doOperation = false;
        }

        // super is called only when the operation goes ahead, and the flag is cleared so that the
        // next save of a new org asks again.
        if (doOperation) {
            super.beforeDoOperation(args);
            getPageCache().remove(SAVE_ORGUNIT_CONFIRM_FLAG);
        }
    }
}
