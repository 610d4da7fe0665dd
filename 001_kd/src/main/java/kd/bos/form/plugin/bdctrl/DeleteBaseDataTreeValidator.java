/*
 * Checks a batch of tree-structured basedata rows before deletion and removes the rows that may
 * not be deleted by nulling them in dataEntities. Nothing is checked unless the "createOrg" option
 * holds an org id. Rows are first sorted so that deeper long numbers come first, so children are
 * judged before their parents. Each rejected row records its own long number and its parent's in a
 * fail set, and any later row whose long number is found inside a fail-set entry is rejected as
 * having undeleted children. A row is rejected when another entity references it, when its create
 * org is not the current org, or when it is assigned in the use-register table; disabled rows are
 * kept but still block their ancestors.
 */
package kd.bos.form.plugin.bdctrl;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DeleteBaseDataTreeValidator extends AbstractValidator {
    /**
     * Appended to the entity's table alias to form the name of the use-register table holding org
     * assignments.
     */
    public static final String BASEDATAUSEREGSUFFIX = "UseReg";
    public static final String LONGNUMBER = "longnumber";
    private static final Log log = LogFactory.getLog(DeleteBaseDataTreeValidator.class);

    /**
     * @see AbstractValidator#validate()
     */
    @Override
    public void validate() {
        if (dataEntities != null && dataEntities.length > 0) {
            // The entity type is taken from the first row only, so every row in the batch is
            // treated as that type.
            IDataEntityType type = dataEntities[0].getDataEntity().getDataEntityType();

            deleteValidate((BasedataEntityType)type);
        }
    }

    /**
     * 删除校验
     * @param entityType 实体类型
     */
    public void deleteValidate(BasedataEntityType entityType) {
        entityType.getNumberProperty();
        Set<String> failSet = new HashSet<>();
        BaseDataCheckRefrence check = new BaseDataCheckRefrence();
        String primaryKey = entityType.getPrimaryKey().getName();
        String useOrgIDStr = null;
        
        // A failure reading the option is only logged and then treated like a missing value, so
        // the method returns without rejecting any row.
        try {
            useOrgIDStr = getOption().getVariableValue("createOrg");
        } catch(Exception e) {
            log.error(e.getMessage());
        }
        if(StringUtils.isEmpty(useOrgIDStr)) {
            return;
        }
        // A value that is not numeric makes Long.parseLong throw NumberFormatException.
        Long useOrgID = Long.parseLong(useOrgIDStr);

        DynamicObject dynamicObject = null;
        DynamicObject createorg = null;
        // Sorting deepest first lets a failed child block its parent: for rows "01", "01.02" and
        // "01.02.03" the order becomes "01.02.03", "01.02", "01".
        quickSortInternally(this.dataEntities, 0, this.dataEntities.length - 1, entityType);
        String baseDataTableName = null;
        for (int i = 0; i < this.dataEntities.length; i++){//遍历待删除数据，层级深的在前
            dynamicObject = this.dataEntities[i].getDataEntity();
            String longNumber = dynamicObject.getString(LONGNUMBER);//长编码
            String parentLongNumber = dynamicObject.getString("parent.longnumber");
            boolean enable = dynamicObject.getBoolean("enable");
            boolean flag = false;
            
            // A substring test: if "01.02" failed, the fail set holds "01.02" and "01", and a
            // later row "01" matches and is rejected.
            for (String failNumber : failSet) {
                if (!StringUtils.isBlank(failNumber) && failNumber.contains(longNumber)) {
                    flag = true;
                    break;
                }
            }
            if (flag) {//判断当前选中子节点是否在失败集合中（n级下面找n+1级2，失败集合中有n级1就属于子节点）
                // Recording the blocked row's own number lets the rejection climb further, since
                // each ancestor's long number is contained in it.
                failSet.add(longNumber);
                addErrorMessage(dataEntities[i], ResManager
                    .loadKDString("子节点未能删除。", "DeleteBaseDataTreeValidator_0",
                        "bos-form-business", new Object[] {}));
                dataEntities[i] = null;
            } else {
                // 删除行是否存在其他实体引用
                addIgnoreRefEntityIds(check);
                BaseDataCheckRefrenceResult result = check.checkRef(entityType, dynamicObject.get(primaryKey));
                // A referenced row is nulled and marks itself and its parent as failed.
                if (result.getRefenceKey() != null) {
                    failSet.add(longNumber);
                    failSet.add(parentLongNumber);
                    dataEntities[i] = null;
                } else {
                    // A disabled row stays in the delete set, but its numbers still go into the
                    // fail set, so its ancestors are rejected.
                    if (!enable) {
                        failSet.add(longNumber);
                        failSet.add(parentLongNumber);
                    }
                    createorg = dynamicObject.getDynamicObject("createorg");
                    // Rows with no create org skip both the org check and the assignment check.
                    if(createorg != null) {
                        // Long.equals is used, so the create org's primary key must be a Long with
                        // the same value to pass.
                        if (!useOrgID.equals(createorg.getPkValue())) {
                            failSet.add(longNumber);
                            failSet.add(parentLongNumber);
                            addErrorMessage(dataEntities[i],
                                ResManager.loadKDString("当前业务组织不是基础数据的创建组织，不允许删除。", "DeleteBaseDataTreeValidator_1",
                                    "bos-form-business", new Object[] {}));
                            dataEntities[i] = null;
                            continue;
                        } else {
                            // The alias is read once from the first row that gets here and reused
                            // for the rest of the batch.
                            if(baseDataTableName == null) {
                                baseDataTableName = dynamicObject.getDataEntityType().getAlias();
                            }
                            String dataTableUseName = baseDataTableName +BASEDATAUSEREGSUFFIX;
                            String dbRouteKey = dynamicObject.getDataEntityType().getDBRouteKey();
                            DBRoute dbRoute = DBRoute.of(dbRouteKey);
                            Long dataId = (Long) dynamicObject.getPkValue();
                            // Any use-register row for this data id with FisAssign '1' means the
                            // data was assigned to an org, which blocks deletion.
                            String sql =
                                " SELECT  mu.fuseorgid uoid from " + dataTableUseName + " mu  where mu.fdataid = " + dataId + " and mu.FisAssign = '1' ";
                            List<String> AssignResult = DB.query(dbRoute, sql, null, new ResultSetHandler<List<String>>() {
                                @Override
                                public List<String> handle(ResultSet rs) throws Exception {
                                    List<String> list = new ArrayList<>(8);
                                    while(rs.next()) {
                                        list.add(rs.getString(1));
                                    }
                                    return list;
                                }

                            });
                            // When the data has been assigned to other orgs, an error is added,
                            // the row is nulled and its long number and parent's are put in failSet.
                            if(AssignResult != null && AssignResult.size() > 0) {
                                failSet.add(longNumber);
                                failSet.add(parentLongNumber);
                                addErrorMessage(dataEntities[i],
                                    ResManager.loadKDString("当前数据已被分配，不允许删除。", "DeleteBaseDataTreeValidator_2",
                                        "bos-bd-formplugin", new Object[] {}));
                                dataEntities[i] = null;
                            }
                        } // else
                    } // if createorg != null
                } // if refrenceKey != null
            } // if flag
        }// for
    }//deleteValidate

    /**
     * 快速排序
     */
    private void quickSortInternally(ExtendedDataEntity[] entities, int low, int high, BasedataEntityType entityType) {
        if(low >= high) {
            return;
        }
        int pivotIndex = partition(entities, low, high, entityType);
        quickSortInternally(entities, low, pivotIndex - 1, entityType);
        quickSortInternally(entities, pivotIndex + 1, high, entityType);
    }

    /**
     * 排序比较器，长编码层级更深的返回1
     */
    public int compare(ExtendedDataEntity entity1, ExtendedDataEntity entity2, BasedataEntityType entityType) {
        DynamicObject dynamicObject1 = entity1.getDataEntity();
        DynamicObject dynamicObject2 = entity2.getDataEntity();
        String longNumberDLM = ".";
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (property instanceof ParentBasedataProp) {
                longNumberDLM = ((ParentBasedataProp) property).getLongNumberDLM();
            }
        }

        if(dynamicObject1.getString(LONGNUMBER).split("\\" + longNumberDLM).length > dynamicObject2.getString(LONGNUMBER).split("\\" + longNumberDLM).length){
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * 快速排序分区
     */
    private int partition(ExtendedDataEntity[] entities, int low, int high, BasedataEntityType entityType) {
        // Uses the last element as pivot: rows deeper than the pivot are moved to the front, and
        // the pivot then lands at index i.
        ExtendedDataEntity pivot = entities[high];
        int i = low;
        for (int j = low; j < high; j++) {
            if (compare(entities[j], pivot, entityType) > 0) {
                // When i equals j the element is already in place, so i only advances and no
                // self-swap is made.
                if(i == j) {
                    i ++;
                } else {
                    ExtendedDataEntity tmp = entities[i];
                    entities[i++] = entities[j];
                    entities[j] = tmp;
                }
            }
        }
        ExtendedDataEntity tmp = entities[i];
        entities[i] = entities[high];
        entities[high] = tmp;
        return i;
    }

    /**
     * Reads the comma-separated "ignorerefentityids" and "checkrefentityids" options, skipping
     * blank pieces, and adds each id to the checker's ignore or check list; for example "a,,b"
     * adds "a" and "b".
     */
    private void addIgnoreRefEntityIds(BaseDataCheckRefrence checker) {
        RefObject<String> opValue = new RefObject<>();
        if ((getOption().tryGetVariableValue("ignorerefentityids", opValue))
            && (StringUtils.isNotBlank(opValue.getValue()))) {
            String[] entityIds = StringUtils.split(opValue.getValue(), ",");
            for (String entityId : entityIds) {
                if (StringUtils.isNotBlank(entityId)) {
                    checker.getIgnoreRefEntityIds().add(entityId);
                }
            }
        }

        // A fresh holder is used so a value left over from the first option cannot be read as the
        // second option.
        opValue = new RefObject<>();
        if ((getOption().tryGetVariableValue("checkrefentityids", opValue))
            && (StringUtils.isNotBlank(opValue.getValue()))) {
            String[] entityIds = StringUtils.split(opValue.getValue(), ",");
            for (String entityId : entityIds) {
                if (StringUtils.isNotBlank(entityId)) {
                    checker.getCheckRefEntityIds().add(entityId);
                }
            }
        }
    }

}
