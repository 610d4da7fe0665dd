/*
 * Drives the user edit form: registers selector listeners, fills defaults for new records, keeps
 * derived fields in step as properties change, and tags operations started from this page.
 * propertyChanged dispatches by field name. Its handlers rebuild pinyin and login name from the
 * display name and copy the chosen type into the single usertype field. They mark other positions
 * part-time when one becomes full-time, look up the org structure for a position's department, and
 * clear the other defaults of the same contact type. Positions live in the "entryentity" entry and
 * contacts in "contactentity"; handlers read and write their rows by index through the model.
 */
package kd.bos.sec.user.plugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.UserEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.EntityOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.sec.user.utils.UserOperationUtils;

/**
 * beforeF7Select serves both the department and superior selectors; the user-type selector gets
 * its own lambda.
 */
public class UserEditPagePlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener {

    private static final String PROP_USER_CONTACT_TYPE = "contacttype";
    private static final String PROP_USER_CONTACT_ENTITY = "contactentity";
    private static final String PROP_ORG_STRUCTURE = "orgstructure";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("advcontoolbarap", "tbmain");
        OrgEdit orgEdit = (OrgEdit) this.getView().getControl("dpt");
        if (orgEdit != null) {
            // Marks the department field as org-base-admin and routes its selector through
            // beforeF7Select, which also sets the isOrgBaseAdmin list parameter.
            orgEdit.setIsOrgBaseAdmin(true);
            orgEdit.addBeforeF7SelectListener(this::beforeF7Select);
        }
        UserEdit user = (UserEdit) this.getControl("superior");
        if (user != null) {
            user.addBeforeF7SelectListener(this::beforeF7Select);
        }
        MulBasedataEdit userTypesEdit = (MulBasedataEdit) this.getControl("usertypes");
        // 屏蔽用户类型可多选
        if (userTypesEdit != null) {
            // The user-type field holds a collection, but its selector is switched to
            // single-select each time it opens.
            userTypesEdit.addBeforeF7SelectListener(event -> {
                ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
                formShowParameter.setMultiSelect(false);
            });
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 若传入了组织，则默认其任职的组织为所传的组织
        Object orgId = this.getView().getFormShowParameter().getCustomParam("orgId");

        // A blank orgId or "0" means no org was passed in. Otherwise the first position row is
        // created if missing, gets the department, and then gets its org structure filled.
        if (StringUtils.isNotBlank(orgId) && !"0".equals(orgId.toString())) {
            if (this.getModel().getEntryRowCount("entryentity") == 0) {
                this.getModel().createNewEntryRow("entryentity");
            }
            this.getModel().setValue("dpt", orgId, 0);
            positionOrgChanged(0);
        }
        // 初始化用户类型
        initUserType();
    }

    /**
     * Sets both the single usertype and the multi usertypes fields to id "1" so the two agree from
     * the start.
     */
    private void initUserType() {
        // 默认用户类型为 1
        String defaultType = "1";
        this.getModel().setValue("usertype", defaultType);

        Object[] userTypeIds = { defaultType };
        this.getModel().setValue("usertypes", userTypeIds);
    }

    /**
     * editAble runs first and the data-changed flag is cleared after it, so its setValue and the
     * binding itself do not mark a freshly opened record as modified.
     */
    @Override
    public void afterBindData(EventObject e) {
        // 设置控制字段
        editAble();
        // 屏蔽绑定数据时, 触发数据修改状态的风险点
        this.getModel().setDataChanged(false);
    }

    /**
     * The editable flag is true only for an enabled user with at least one selected type of
     * category "1". Example: an enabled user with category "2" and "1" types gives true; a
     * disabled user gives false whatever the types.
     */
    private void editAble() {
        DynamicObject userObj = this.getModel().getDataEntity();
        // 启用状态的用户，则判断其用户类型
        if (!userObj.getBoolean("enable")) {
            // 用户处于禁用状态
            this.getModel().setValue("editable", Boolean.FALSE);
            return;
        }

        Boolean editAble = Boolean.FALSE;
        DynamicObjectCollection rows = (DynamicObjectCollection) this.getModel().getValue("usertypes");
        if (rows != null) {
            for (DynamicObject row : rows) {
                DynamicObject userTypeObj = row.getDynamicObject("fbasedataid");
                if (userTypeObj != null && "1".equals(userTypeObj.getString("category"))) {
                    // 存在内部用户的情况下，可编辑修改
                    editAble = Boolean.TRUE;
                }
            }
        }
        // 启用状态的内部用户
        this.getModel().setValue("editable", editAble);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // 用户名称值改变，则编辑全拼、简拼、用户名称
        if ("name".equals(propName)) {
            nameChanged(e);
        }
        // 设置用户类型，默认类型
        else if ("usertypes".equals(propName)) {
            userTypeChanged(e);
        }
        // 兼职状态改变
        else if ("ispartjob".equals(propName)) {
            partJobChanged(e);
        }
        // 部门改变事件
        else if ("dpt".equals(propName)) {
            // Only the first change is used; its row index tells which position row's department
            // changed.
            ChangeData changeData = e.getChangeSet()[0];
            positionOrgChanged(changeData.getRowIndex());
        }
        // 默认联系方式
        else if ("isdefault".equals(propName) || PROP_USER_CONTACT_TYPE.equals(propName)) {
            defaultContactChanged(e);
        }
    }

    /**
     * 用户名称值改变，则编辑全拼、简拼、用户名称
     */
    private void nameChanged(PropertyChangedArgs e) {
        Object nameObj = this.getModel().getValue("name");
        // A blank name clears both pinyin fields but leaves the username as it is.
        if (StringUtils.isBlank(nameObj)) {
            this.getModel().setValue("fullpinyin", "");
            this.getModel().setValue("simplepinyin", "");
        } else {
            String name = nameObj.toString();
            String fullPinyin = UserOperationUtils.getFullSpellByName(name);
            // 记录原来的全拼，格式后的用户名，是否需要设置
            Object oldFullPinyin = this.getModel().getValue("fullpinyin");
            // 设置全拼数据
            this.getModel().setValue("fullpinyin", fullPinyin);

            // 用户名为空，或用户名仍为原全拼时重新生成
            Object username = this.getModel().getValue("username");
            // The old full pinyin is read before it is overwritten, so a username still equal to
            // it is regenerated. Example: username "zhangsan" equal to the old pinyin is replaced,
            // but a typed username "zs01" is kept.
            if (StringUtils.isBlank(username) || username.equals(oldFullPinyin)) {
                this.getModel().setValue("username", UserOperationUtils.getUserNameByFormatedFullPinyin(
                        this.getModel().getDataEntity().getLong("id"), fullPinyin, null));
            }
            // 设置简拼数据
            String simplePinyin = UserOperationUtils.getFirstSpellByName(name);
            this.getModel().setValue("simplepinyin", simplePinyin);
        }
    }

    /**
     * 设置用户类型，默认类型
     */
    private void userTypeChanged(PropertyChangedArgs e) {
        ChangeData data = e.getChangeSet()[0];
        Object newValue = data.getNewValue();
        if (newValue == null || !(newValue instanceof DynamicObjectCollection)) {
            return;
        }
        DynamicObjectCollection userTypeCol = (DynamicObjectCollection) newValue;
        // Each selected type overwrites usertype, so the last non-null row wins; the selector is
        // set to single-select.
        for (DynamicObject userTypeEditObj : userTypeCol) {
            DynamicObject userTypeObj = userTypeEditObj.getDynamicObject("fbasedataid");
            if (userTypeObj == null) {
                continue;
            }

            String userTypeId = userTypeObj.getPkValue().toString();
            this.getModel().setValue("usertype", userTypeId);

            // 用户类型为 6 时，删除任职和联系方式分录
            if ("6".equals(userTypeId)) {
                this.getModel().deleteEntryData("entryentity");
                this.getModel().deleteEntryData(PROP_USER_CONTACT_ENTITY);
            }
        }
    }

    private void partJobChanged(PropertyChangedArgs e) {
        // 当前行取消兼职时，其余任职都设为兼职
        Object newValue = e.getChangeSet()[0].getNewValue();
        // Non-Boolean values are ignored, and becoming part-time needs no cascade. A single
        // position row is also left alone.
        if (!(newValue instanceof Boolean)) {
            return;
        }
        boolean isPartJob = (boolean) newValue;
        if (isPartJob) {
            // 兼职的则无需处理全部非兼职的问题
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        int rowCount = entryEntity.size();
        if (rowCount == 1) {
            // 只有一个任职记录，无需处理
            return;
        }

        // The focused row is the one kept full-time, not the change-set row. Values set here are
        // true, so any re-entry into this handler returns at once.
        int curRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            if (curRowIndex != rowIndex) {
                this.getModel().setValue("ispartjob", true, rowIndex);
            }
        }
    }

    private void positionOrgChanged(int rowIndex) {
        // A negative row index means no entry row, so nothing is done.
        if (rowIndex < 0) {
            return;
        }
        Set<Long> orgIds = new HashSet<>(1);
        DynamicObject posObj = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        DynamicObject orgObj = posObj.getDynamicObject("dpt");
        // A cleared department also clears the row's org structure, but only when it still holds a
        // value.
        if (orgObj == null) {
            if (posObj.get(PROP_ORG_STRUCTURE) != null) {
                this.getModel().setValue(PROP_ORG_STRUCTURE, null, rowIndex);
            }
            return;
        }
        long orgId = orgObj.getLong("id");
        orgIds.add(orgId);
        if (orgIds.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> orgStrutMap = UserOperationUtils.getOrgStructure(orgIds);
        this.getModel().setValue(PROP_ORG_STRUCTURE, orgStrutMap.get(orgId), rowIndex);
    }

    /**
     * Fires for both isdefault and contacttype changes. For a type change the new value is a
     * DynamicObject, so the row's own isdefault flag decides. Then every other row with the same
     * contact type id loses its default. Example: phone rows 0 and 2 and an email row 1, all
     * default; ticking row 2 unsets only row 0.
     */
    private void defaultContactChanged(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        // A null new value, such as a cleared contact type, needs no change.
        if (newValue == null) {
            return;
        }
        int currentIndex = changeData.getRowIndex();
        DynamicObject contactObj = this.getModel().getEntryRowEntity(PROP_USER_CONTACT_ENTITY, currentIndex);
        if (newValue instanceof DynamicObject) {
            if (!contactObj.getBoolean("isdefault")) {
                return;
            }
        } else {
            if (!Boolean.parseBoolean(newValue.toString())) {
                return;
            }
        }
        DynamicObject contactTypeObj = contactObj.getDynamicObject(PROP_USER_CONTACT_TYPE);
        if (contactTypeObj == null) {
            return;
        }
        long contactyTypeId = contactTypeObj.getLong("id");

        int rowCount = this.getModel().getEntryRowCount(PROP_USER_CONTACT_ENTITY);
        for (int i = 0; i < rowCount; i++) {
            if (i == currentIndex) {
                continue;
            }
            // Rows are changed on the data objects rather than through the model, so the entry
            // view is refreshed explicitly after the loop.
            contactObj = this.getModel().getEntryRowEntity(PROP_USER_CONTACT_ENTITY, i);
            contactTypeObj = contactObj.getDynamicObject(PROP_USER_CONTACT_TYPE);
            if (contactTypeObj != null && contactyTypeId == contactTypeObj.getLong("id")) {
                contactObj.set("isdefault", false);
            }
        }
        this.getView().updateView(PROP_USER_CONTACT_ENTITY);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        Object source = args.getSource();
        if (source instanceof EntityOperate) {
            EntityOperate opService = (EntityOperate) source;
            OperateOption op = opService.getOption();

            // Marks the options of any entity operation started here with isFrom_bos_user_Page =
            // "1".
            op.setVariableValue("isFrom_bos_user_Page", "1");
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // After a save, phone, email, picture and the contact entry are refreshed on the view.
        if ("save".equalsIgnoreCase(args.getOperateKey())) {
            this.getView().updateView("phone");
            this.getView().updateView("email");
            this.getView().updateView("picturefield");
            this.getView().updateView("contactentity");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        // Org properties get the isOrgBaseAdmin list parameter. Any other property is treated as a
        // user: single-select, with the current value preselected by primary key.
        if (evt.getProperty() instanceof OrgProp) {
            listShowParameter.setCustomParam("isOrgBaseAdmin", true);
        } else {
            // 不是组织类型的都是人员类型
            // 设置单选
            listShowParameter.setMultiSelect(false);
            Object originalValue = evt.getOriginalValue();
            // 设置已选择数据
            if (originalValue != null) {
                DynamicObject superiorObj = (DynamicObject) originalValue;
                listShowParameter.setSelectedRows(new Object[] { superiorObj.getPkValue() });
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        String entityName = e.getEntryProp().getName();
        if ("entryentity".equals(entityName)) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            if (rowDataEntities == null || rowDataEntities.length == 0) {
                return;
            }
            // Only the first added row is considered.
            int rowIndex = rowDataEntities[0].getRowIndex();
            // 新增的任职，默认为兼职状态
            autoSetPartJobForNewPosition(rowIndex);
        }
    }

    private void autoSetPartJobForNewPosition(int rowIndex) {
        // The first row is never changed. A new row becomes part-time when any other row is
        // full-time. Example: row 0 full-time and new row 1 makes row 1 part-time; if row 0 is
        // part-time, row 1 stays as added.
        if (rowIndex == 0) {
            return;
        }
        // 若其他行已有非兼职任职，则将该行设为兼职
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        int index = 0;
        for (DynamicObject positionObj : entryEntity) {
            if (!positionObj.getBoolean("ispartjob") && index != rowIndex) {
                this.getModel().setValue("ispartjob", true, rowIndex);
                break;
            }
            index++;
        }
    }

}
