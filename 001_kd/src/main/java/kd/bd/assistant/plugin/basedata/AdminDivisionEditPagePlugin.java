/*
 * Drives the edit form for administrative-division records. When a record is created from a tree
 * node, it fills in the country, parent and division level, and it limits the level and parent
 * pickers to the chosen country and to levels deeper than the parent. Before save it checks that
 * the level is exactly one below the parent (or is the first level when there is no parent) and
 * that the name is not a duplicate; after save it refreshes the parent view's tree and the leaf
 * flags through AdminDivisionService. The required flags on uplevelnum, upleveltype and name are
 * relaxed in beforeDoOperation and set back in afterDoOperation. During import, eight system
 * fields are made importable for a while, and a boolean field pairs the switch-on in
 * beforeImportData with the switch-off in afterImportData.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.FeatureOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UserProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.fieldtip.DeleteRule;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 行政区划编辑页
 */
public class AdminDivisionEditPagePlugin extends AbstractFormPlugin implements ClickListener {

    /**
     * Used only by afterDoOperation, which logs failures here instead of rethrowing them.
     */
    private static final Log LOGGER = LogFactory.getLog(AdminDivisionEditPagePlugin.class);

    /**
     * Serves the duplicate-name check, the system-record check, the next-level city flag and the
     * post-save updates of parent and children.
     */
    private final AdminDivisionService adminDivisionService = new AdminDivisionService();

    /**
     * True from the first beforeImportData until afterImportData, so later beforeImportData calls
     * do not add the importable feature value a second time.
     */
    private boolean isUpdateImportable = false;

    /**
     * 行政区划树初始根节点id
     */
    private static final String NODE_ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    /**
     * 判断是否在国家根节点下新增行政区划标记
     */
    private static final String IS_COUNTRY = "isCountry";//国家

    @Override
    public void initialize() {
        super.initialize();
        // Enables click handling on the level field; the addClickListeners override below only
        // delegates to the superclass.
        this.addClickListeners("basedatafield");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //父级行政区划
        BasedataEdit adF7 = (BasedataEdit) this.getControl("parent");
        // Before the parent picker opens, this form's custom params (such as id and isCountry when
        // they were passed) are copied into the picker's params. countryId is added only when a
        // country is already selected, so a picker opened with no country gets no countryId.
        adF7.addBeforeF7SelectListener(evt -> {
            //父级下拉字段，记录国家信息
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            evt.getFormShowParameter().getCustomParams().putAll(customParams);
            DynamicObject selectedCountry = (DynamicObject) this.getModel().getValue("country");
            if (selectedCountry == null) {
                return;
            }
            evt.getFormShowParameter().getCustomParams().put("countryId", selectedCountry.getPkValue());
        });

        //根据行政区划级次，设置行政区划级别关联行政区划级次基础资料，根据选择的国家进行数据过滤
        List<QFilter> filters = new ArrayList<>(2);
        // With no country selected yet, the level picker gets no filter here and the method stops.
        DynamicObject country = (DynamicObject) this.getModel().getValue("country");
        if (country == null) {
            return;
        }
        // The level picker is limited to the selected country and, when a parent exists, to levels
        // strictly greater than the parent's; for example, a parent at level 2 allows levels 3 and
        // deeper.
        filters.add(new QFilter("country", "=", Long.valueOf(country.getString("id"))));
        DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
        if (null != parent) {
            filters.add(new QFilter("level", ">", Long.valueOf(parent.getLong("level"))));
        }
        BasedataEdit levelEdit = (BasedataEdit) this.getControl("basedatafield");
        levelEdit.setQFilters(filters);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //锁定父级的行政区划
        this.getView().setEnable(Boolean.FALSE, "basedatafield");
        this.getView().setEnable(Boolean.FALSE, "parent");
        // 在初始化页面的时候需要获取当前焦点的节点，判断是否从国家级节点新增
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String id = (String) parameter.getCustomParam("id");
        Boolean isCountry = (Boolean) parameter.getCustomParam(IS_COUNTRY);
        // Both the node id and the isCountry flag must be passed; without either, the form stays
        // blank with those two fields locked.
        if (StringUtils.isEmpty(id) || isCountry == null) {
            return;
        }

        // The tree root id skips the prefill but still reaches setBaseDataFieldFilter, which
        // returns early for it.
        if (!NODE_ROOT_ID.equals(id)) {
            if (isCountry) {
                // 新增的是国家级下的数据
                baseOnCountryCreateAdminDivision(id);
            } else {
                // 新增的是除国家级下其他数据
                baseOnNotCountryCreateAdminDivision(id);
            }
        }
        //设置行政区划级次的过滤条件
        this.setBaseDataFieldFilter(id);
    }

    /**
     * Under a country node the node id is used as the country id. The first-level record of
     * bd_admindivisionlevel for that country supplies the country, the level record and the
     * numeric level, and the parent is cleared.
     */
    private void baseOnCountryCreateAdminDivision(String currentNodeId) {
        // 新增的是国家级下的数据
        QFilter qFilter = new QFilter("country.id", "=", Long.valueOf(currentNodeId)).and("level", "=", AdminDivisionConst.FIRST_LEVEL);
        DynamicObject adminDivisionLevel = BusinessDataServiceHelper.loadSingleFromCache("bd_admindivisionlevel",
                qFilter.toArray());
        this.getModel().setValue("country", adminDivisionLevel.getDynamicObject("country"));
        this.getModel().setValue("parent", null);
        this.getModel().setValue("basedatafield", adminDivisionLevel);
        this.getModel().setValue("level", Integer.valueOf(AdminDivisionConst.FIRST_LEVEL));
    }

    /**
     * Under a division node the node id is that division. The child's level record is the one for
     * the same country with the next level; for example, a parent whose level record has level "2"
     * looks up level 3. A missing division throws, while a missing country or level only shows a
     * notification and leaves the fields as they were.
     */
    private void baseOnNotCountryCreateAdminDivision(String currentNodeId) {
        // 新增的是除国家级下其他数据
        DynamicObject adminDivision = BusinessDataServiceHelper.loadSingle(currentNodeId, "bd_admindivision");
        if (adminDivision == null){
            throw new KDBizException(ResManager.loadKDString("程序发生异常， 请联系系统管理员进行修复。",
                    "AdminDivisionEditPagePlugin_2", "bos-bd-formplugin", new Object[0]));
        }
        String countryId = Optional.of(adminDivision)
                .map(item -> item.getDynamicObject("country"))
                .map(country -> country.getString("id"))
                .orElse(null);
        String currentLevel = adminDivision.getDynamicObject("basedatafield").getString("level");
        if (countryId == null){
            this.getView().showErrorNotification(ResManager.loadKDString("程序发生异常， 请联系系统管理员进行修复。",
                    "AdminDivisionEditPagePlugin_2", "bos-bd-formplugin", new Object[0]));
            return;
        }
        if (currentLevel == null){
            this.getView().showErrorNotification(ResManager.loadKDString("该数据无行政级次，请检查数据的正确性。",
                    "AdminDivisionEditPagePlugin_3", "bos-bd-formplugin", new Object[0]));
            return;
        }
        QFilter qFilter = new QFilter("country.id", "=", Long.valueOf(countryId));
        qFilter.and("level", "=", Integer.parseInt(currentLevel) + 1);
        DynamicObject adminDivisionLevel = BusinessDataServiceHelper.loadSingleFromCache("bd_admindivisionlevel",
                qFilter.toArray());
        // 带出上级所属国家
        this.getModel().setValue("country", adminDivision.getDynamicObject("country"));
        this.getModel().setValue("parent", adminDivision);
        this.getModel().setValue("basedatafield", adminDivisionLevel);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOp = (FormOperate) args.getSource();
        //保存操作
        String operateKey = formOp.getOperateKey();
        // Only the save operation is validated here; every other operation passes unchanged.
        if ("save".equals(operateKey)) {
            //设置【上级行政区划】和【行政区划级次】不是必填
            MainEntityType dataEntityType = this.getView().getModel().getDataEntityType();
            Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
            ((TextProp) allFields.get("uplevelnum")).setMustInput(false);
            ((ComboProp) allFields.get("upleveltype")).setMustInput(false);
            ((MuliLangTextProp) allFields.get("name")).setMustInput(true);

            // 判断是否允许新增
            Object parentObj = this.getModel().getValue("parent");
            DynamicObject parent = null;
            if (parentObj != null) {
                parent = (DynamicObject) parentObj;
            }

            DynamicObject adminDivisionLevel = (DynamicObject) this.getModel().getValue("basedatafield");
            int level = adminDivisionLevel.getInt("level");

            // 判断是否可以新增
            if (null == parent && AdminDivisionConst.FIRST_LEVEL != level) {
                args.cancel = true;
                this.getView().showErrorNotification(ResManager.loadKDString("国家下只能新增第1级的区划。",
                        "AdminDivisionEditPagePlugin_0", "bos-bd-formplugin", new Object[0]));
                return;
            }
            if (null != parent && level != (parent.getInt("level") + 1)) {
                args.cancel = true;
                this.getView().showErrorNotification(ResManager.loadKDString("不能跨级新增行政区划。",
                        "AdminDivisionEditPagePlugin_1", "bos-bd-formplugin", new Object[0]));
                return;
            }

            String number = (String) this.getModel().getValue("number");
            String name = ((OrmLocaleValue) this.getModel().getValue("name")).getLocaleValue();
            String parentNumber = null;
            if (parent != null) {
                parentNumber = parent.getString("number");
            }
            // 新增/修改
            String operateType = "new";
            if (OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus()) {
                operateType = "override";
            }

            String countryNumber = ((DynamicObject) this.getModel().getValue("country")).getString("number");
            // 判断名称是否重复
            if (adminDivisionService.isDuplicateNameInParent(number, level, name, parentNumber, countryNumber, null, operateType)) {
                args.cancel = true;
                FieldTip fieldTip = new FieldTip();
                fieldTip.setLevel(FieldTip.FieldTipsLevel.Error);
                fieldTip.setTip(ResManager.loadKDString("数据已存在", "AdminDivisionEditPagePlugin_4",
                        "bos-bd-formplugin", new Object[0]));
                fieldTip.setFieldKey("name");
                fieldTip.setSuccess(false);
                DeleteRule deleteRule = new DeleteRule();
                deleteRule.setFields(Collections.singletonList("name"));
                deleteRule.setAction("isChange");
                fieldTip.setDeleteRule(deleteRule);
                this.getView().showFieldTip(fieldTip);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // All post-operation work is wrapped, so any exception is only logged and is not shown to
        // the user.
        try {
            String operateKey = afterDoOperationEventArgs.getOperateKey();
            //设置【上级行政区划】、【行政区划级次】必填，名称非必填
            MainEntityType dataEntityType = this.getView().getModel().getDataEntityType();
            Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
            ((TextProp) allFields.get("uplevelnum")).setMustInput(true);
            ((ComboProp) allFields.get("upleveltype")).setMustInput(true);
            ((MuliLangTextProp) allFields.get("name")).setMustInput(false);

            OperationStatus operationStatus = this.getView()
                    .getFormShowParameter().getStatus();
            if ("save".equals(operateKey)) {
                //刷新树节点
                TreeView treeView = this.getView().getParentView().getControl("treeview");
                if (treeView != null) {
                    Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
                    TreeNode treeNode = new TreeNode("", "", "", true);
                    treeNode.setId((String) focusNode.get("id"));
                    treeNode.setText((String) focusNode.get("text"));
                    treeNode.setParentid((String) focusNode.get("parentid"));
                    treeView.updateNode(treeNode);
                    // 设置节点展开
                    treeNode.setChildren(new ArrayList<>());
                    this.getView().sendFormAction(this.getView().getParentView());
                }

                //更新上级的isLeaf字段
                DynamicObject entity = this.getView().getModel().getDataEntity();
                String number = entity.getString("number");
                DynamicObject parent = entity.getDynamicObject("parent");
                String parentNumber = null;
                if (parent != null) {
                    parentNumber = entity.getDynamicObject("parent").getString("number");
                }
                // The parent number is null for a record without a parent, and this is passed on
                // as is.
                this.adminDivisionService.updateParentIsLeaf(number, parentNumber);

                // Only saves of records opened for editing also update their child divisions.
                if (operationStatus == OperationStatus.EDIT) {
                    this.adminDivisionService.updateChildrenAdminDivision(number);
                }
                // Sent after every save so the client drops its cached city data.
                this.getView().executeClientCommand("clearCityDataCache", null);

            }
        } catch (Exception e) {
            LOGGER.error(String.format("保存操作后：%s", e.getMessage()), e);
        }

    }


    @Override
    public void beforeBindData(EventObject e) {
        TextEdit nameEdit = this.getView().getControl("name");
        FormShowParameter parameter = this.getView().getFormShowParameter();
        OperationStatus status = parameter.getStatus();
        // 锁定系统预设的所有字段
        if (OperationStatus.EDIT == status) {
            Object id = ((BaseShowParameter) ((BaseView) e.getSource()).getFormShowParameter()).getPkId();
            if (id != null) {
                boolean isSystemFromId = adminDivisionService.isSystemFromId(id.toString(), 0);
                if (isSystemFromId) {
                    this.getView().setEnable(Boolean.TRUE, new String[]{"iscity"});
                    this.getView().setEnable(Boolean.FALSE, "number", "name", "parent", "basedatafield", "fullspell",
                            "simplespell", "description", "citynumber", "areacode");
                }
            }

        }
        // Name is made required on the control for every status.
        nameEdit.setMustInput(true);
    }

    @Override
    public void afterBindData(EventObject e) {
        if (e.getSource() instanceof BaseView) {
            BaseView source = (BaseView) e.getSource();
            // For a new record with no primary key, the city flag comes from getNextLevelIsCity,
            // using the node id and isCountry flag the form was opened with.
            if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
                Object id = ((BaseShowParameter) ((BaseView) e.getSource()).getFormShowParameter()).getPkId();
                if (id == null) {
                    id = source.getFormShowParameter().getCustomParam("id");
                    // Without the country flag the city flag keeps its default value.
                    Boolean isCountry = (Boolean) source.getFormShowParameter().getCustomParam(IS_COUNTRY);
                    if (isCountry != null) {
                        String isCity = adminDivisionService.getNextLevelIsCity(id, isCountry);
                        this.getModel().setValue("iscity", isCity);
                    }
                }
            }
        }
        // Clears the changed flag, so the values set during creation and binding do not count as
        // user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void addClickListeners(String... keys) {
        super.addClickListeners(keys);
    }

    /**
     * The id "0" and the root id get no filters. For a country node the level picker is limited to
     * that country. For a division node the level picker is limited to the division's country and
     * to levels deeper than the division's, and the parent picker to the same country; for
     * example, a node at level 1 allows levels 2 and deeper.
     */
    private void setBaseDataFieldFilter(String id) {
        if ("0".equals(id)) {
            return;
        }
        if (NODE_ROOT_ID.equals(id)){
            return;
        }
        // The cast unboxes the flag; afterCreateNewData calls this only after checking that
        // isCountry is not null.
        boolean isCountry = (boolean) this.getView().getFormShowParameter().getCustomParam(IS_COUNTRY);
        BasedataEdit levelDataEdit = this.getView().getControl("basedatafield");
        if (isCountry) {
            levelDataEdit.setQFilter(new QFilter("country", "=", Long.valueOf(id)));
        } else {
            DynamicObject adminDivision = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "bd_admindivision");
            if (adminDivision != null) {
                DynamicObject country = (DynamicObject) adminDivision.get("country");
                DynamicObject adminDivLevel = (DynamicObject) adminDivision.get("basedatafield");
                String countryId = country.getString("id");
                Long level = adminDivLevel.getLong("level");
                QFilter countryFilter = new QFilter("country", "=", Long.valueOf(countryId));
                QFilter levelFilter = new QFilter("level", ">", level);
                List<QFilter> filters = new ArrayList<>(2);
                filters.add(countryFilter);
                filters.add(levelFilter);
                levelDataEdit.setQFilters(filters);

                BasedataEdit parent = (BasedataEdit) this.getControl("parent");
                parent.setQFilter(countryFilter);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // When the parent changes, the level filter is rebuilt: it always keeps the country and,
        // if a parent is set, adds levels greater than the new parent's. The chosen level is then
        // cleared, so a level picked for the old parent is not kept. A country must already be
        // selected, because its primary key is read without a check.
        if ("parent".equals(name)) {
            //根据行政区划级次设置行政区划级别关联行政区划级次基础资料
            List<QFilter> filters = new ArrayList<>();
            DynamicObject country = (DynamicObject) this.getModel().getValue("country");
            QFilter countryFilter = new QFilter("country", "=", country.getPkValue());
            filters.add(countryFilter);

            DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
            if (null != parent) {
                Long level = parent.getLong("level");
                QFilter levelFilter = new QFilter("level", ">", level);
                filters.add(levelFilter);
            }
            BasedataEdit levelDataEdit = this.getView().getControl("basedatafield");
            levelDataEdit.setQFilters(filters);

            this.getModel().setValue("basedatafield", null);
        }
    }

    /**
     * 在导入之前，重写特性，来设置固定的参数为可以导入的。
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        if (!isUpdateImportable){
            MainEntityType mainEntityType = ((BillModel) e.getSource()).getMainEntityType();
            // The importable flag value is added to the features of the fields below for the
            // length of the import.
            int openImportableVal = FeatureOption.Importable.getValue();
            handleImportFeatures(mainEntityType, openImportableVal);
            isUpdateImportable = true;
        }
        super.beforeImportData(e);
    }

    /**
     * Adds val to the features value of the parent, level, country, level record, full name, long
     * number, disabler and disable-date properties. beforeImportData passes the positive flag
     * value and afterImportData its negative, so the two calls together bring the values back to
     * where they were.
     */
    private void handleImportFeatures(MainEntityType mainEntityType, int val) {
        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
        ParentBasedataProp parentFieldProp = (ParentBasedataProp) allFields.get("parent");
        BasedataProp countryFieldProp = (BasedataProp) allFields.get("country");
        BasedataProp levelFieldProp = (BasedataProp) allFields.get("basedatafield");
        TextProp fullNameFieldProp = (TextProp) allFields.get("fullname");
        TextProp longNumberFieldProp = (TextProp) allFields.get("longnumber");
        UserProp disablerProp = (UserProp) allFields.get("disabler");
        DateTimeProp disableDateProp = (DateTimeProp) allFields.get("disabledate");
        IntegerProp levelProp = (IntegerProp) allFields.get("level");
        parentFieldProp.setFeatures(parentFieldProp.getFeatures() + val);
        levelProp.setFeatures(levelProp.getFeatures() + val);
        countryFieldProp.setFeatures(countryFieldProp.getFeatures() + val);
        levelFieldProp.setFeatures(levelFieldProp.getFeatures() + val);
        fullNameFieldProp.setFeatures(fullNameFieldProp.getFeatures() + val);
        longNumberFieldProp.setFeatures(longNumberFieldProp.getFeatures() + val);
        disablerProp.setFeatures(disablerProp.getFeatures() + val);
        disableDateProp.setFeatures(disableDateProp.getFeatures() + val);
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // The features are changed back only if beforeImportData changed them, and the flag is
        // then reset for the next import.
        if (isUpdateImportable){
            MainEntityType mainEntityType = ((BillModel) e.getSource()).getMainEntityType();
            int closeImportableVal = -FeatureOption.Importable.getValue();
            handleImportFeatures(mainEntityType, closeImportableVal);
            isUpdateImportable = false;
        }
    }


}
