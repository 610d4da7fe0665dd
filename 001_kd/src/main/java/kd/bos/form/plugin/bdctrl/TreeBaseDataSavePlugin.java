/*
 * Before a tree basedata save, the plugin rewires each record's parent so that it points at a
 * parent usable by the record's use organization. For each record with a parent, the parent is
 * reloaded and replaced by a different record with the same number, if one is visible to the use
 * organization. When that parent is a leaf without control strategy 5, it is swapped for a record
 * of the same master created by the use organization. Failing that, it is given the use
 * organization and passed to handleModify, provided its create organization differs. With strategy
 * 6 on the old model, a clone also goes to saveBaseDataExc for subordinate organizations.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 基础资料 - 保存插件
 *
 */
public class TreeBaseDataSavePlugin extends AbstractOperationServicePlugIn {
    private static final String USEORG = "useorg";
    private static final String PARENT = "parent";
    private static final String CREATEORG = "createorg";


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        List<ExtendedDataEntity> objs = e.getValidExtDataEntities();
        if (CollectionUtils.isEmpty(objs)) {
            return;
        }
        //是否新模型
        boolean isNewModel = BaseDataCommonService.isNewModel(objs.get(0).getDataEntity().getDynamicObjectType().getName());
        Iterator<ExtendedDataEntity> iter = objs.iterator();
        ExtendedDataEntity entity = null;
        DynamicObject obj = null;
        DynamicObject createorg = null;
        DynamicObject useorg = null;
        DynamicObject parent = null;
        // These are reused across iterations: parentId is reset for each record, but useOrgId and
        // createOrgId keep the previous record's value when a field holds neither a DynamicObject
        // nor a Long.
        Long createOrgId = 0L;
        Long useOrgId = 0L;
        Long parentId = 0L;
        while (iter.hasNext()) {
            entity = iter.next();
            obj = entity.getDataEntity();
            parentId = 0L;
            // The field may hold a loaded object or a bare ID, and either way yields a Long.
            if (obj.get(USEORG) instanceof DynamicObject) {
                useorg = obj.getDynamicObject(USEORG);
                useOrgId = (Long) useorg.getPkValue();
            } else if (obj.get(USEORG) instanceof Long) {
                useOrgId = (Long) obj.get(USEORG);
            }


            //如果没有上级，直接跳过，免得影响效率
            if (obj.get(TreeBaseDataSavePlugin.PARENT) instanceof DynamicObject) {
                parent = obj.getDynamicObject(TreeBaseDataSavePlugin.PARENT);
                parentId = (Long) parent.getPkValue();
            } else if (obj.get(TreeBaseDataSavePlugin.PARENT) instanceof Long) {
                parentId = (Long) obj.get(TreeBaseDataSavePlugin.PARENT);
            }
            // A parent ID of 0 means the record has no parent, so it is left untouched.
            if (parentId != 0) {
                //重新获取一下父级，获取实时数据
                parent = BusinessDataServiceHelper.loadSingle(parentId, obj.getDynamicObjectType());
                String entityNumber = obj.getDataEntityType().getName();
                QFilter qfilter1 = BaseDataServiceHelper.getBaseDataFilter(entityNumber, useOrgId);
                if (null != obj.get("parent")) {
                    // The number to match comes from the record's own parent object if it holds
                    // one, otherwise from the reloaded parent.
                    DynamicObject oldparent = obj.get("parent") instanceof DynamicObject ? (DynamicObject) obj.get("parent") : parent;
                    //如果能通过编码找到一个新的parent则，新的parent为准
                    String number = oldparent.getString("number");
                    QFilter qfilter2 = new QFilter("number", "=", number);
                    QFilter[] qfilters = {qfilter1, qfilter2};
                    // Finds a record with the same number within the use organization's basedata
                    // filter; if its key differs, it replaces the parent both locally and on the
                    // saved record.
                    DynamicObject newParentt=BusinessDataServiceHelper.loadSingleFromCache(entityNumber, qfilters);
                    if(null!=newParentt&&!oldparent.getPkValue().equals(newParentt.getPkValue())){
                        parent=newParentt;

                        obj.set("parent",newParentt);
                    }

                }

                // Parents that are not leaves are left as they are, with no copy or swap.
                boolean isleaf = parent.getBoolean("isleaf");
                //上级不是叶子节点时跳过
                if (!isleaf) {
                    continue;
                }
                String entityName = obj.getDynamicObjectType().getName();
                String ctrlstrategy = parent.getString("ctrlstrategy");
                //控制策略为5时不复制
                if ("5".equals(ctrlstrategy)) {
                    continue;
                }
                boolean hasCustomParentInfo = false;
                // Searches for another record of the same master created by the use organization;
                // if one is found, it becomes the record's parent and no copy is made.
                QFilter masterIDFilter = new QFilter("masterid", "=", parent.get("masterid"));
                QFilter IDFilter = new QFilter("id", "!=", parentId);
                QFilter createorgFilter = new QFilter("createorg", "=", useOrgId);
                QFilter[] filters = {masterIDFilter, createorgFilter, IDFilter};

                DynamicObject customParentInfo = BusinessDataServiceHelper.loadSingleFromCache(entityName, filters);
                if (customParentInfo != null) {
                    hasCustomParentInfo = true;
                    parent = customParentInfo;

                }
                if (hasCustomParentInfo) {
                    obj.set(TreeBaseDataSavePlugin.PARENT, parent);
                    continue;
                }

                // From here on, the loaded parent object itself is changed in memory, taking the
                // record's use organization.
                parent.set(TreeBaseDataSavePlugin.USEORG, useOrgId);
                //现在和上级组织不同了。现在要对上级进行复制了。
                if (parent.get(TreeBaseDataSavePlugin.CREATEORG) instanceof DynamicObject) {
                    createorg = parent.getDynamicObject(TreeBaseDataSavePlugin.CREATEORG);
                    createOrgId = (Long) createorg.getPkValue();
                } else if (parent.get(TreeBaseDataSavePlugin.CREATEORG) instanceof Long) {
                    createOrgId = (Long) parent.get(TreeBaseDataSavePlugin.CREATEORG);
                }
                // Copying proceeds only for a nonzero create organization that differs from the
                // use organization: create org 1 with use org 2 proceeds, while create org 2 with
                // use org 2 does not.
                if (createOrgId != 0 && !createOrgId.equals(useOrgId)) {
                    // The deep clone is taken before handleModify is called on the parent, and its
                    // id is set back to the original parent ID; saveBaseDataExc receives it with
                    // the create organization.
                    CloneUtils cloneUtils = new CloneUtils(true, true);
                    DynamicObject oldParent = (DynamicObject) cloneUtils.clone(parent);
                    //保持ID不变
                    oldParent.set("id", parentId);
                    BaseDataServiceHelper.handleModify(parent);
                    //父级指向当前编辑的组织的上级基础资料
                    obj.set(TreeBaseDataSavePlugin.PARENT, parent);
                    //控制策略为6且不是新模型时，向下级组织复制
                    if ("6".equals(ctrlstrategy)&&!isNewModel) {
                        List<Long> orgIds = new ArrayList<>();
                        orgIds.add(useOrgId);
                        String ctrlStgyView = BaseDataServiceHelper.getCtrlStgyViewSchema(obj.getDataEntityType().toString());
                        List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf(Long.parseLong(ctrlStgyView)), orgIds, false);
                        //下级组织需要继续复制存储
                        if (subOrgIds != null && subOrgIds.size() > 0) {
                            BaseDataServiceHelper.saveBaseDataExc(oldParent, parentId, createOrgId, subOrgIds);
                        }

                    }
                }
            }
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        final TreeBaseDataSaveValidator validator = new TreeBaseDataSaveValidator();
        final String entityKey = this.billEntityType.getName();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }


}
