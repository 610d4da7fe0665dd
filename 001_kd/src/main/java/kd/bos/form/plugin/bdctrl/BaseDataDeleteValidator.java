/*
 * Blocks deleting base data unless the org passed in the "createOrg" option is the record's
 * creating org, the record has no personalized copies and it is not assigned to other orgs. A
 * first pass over the records collects their ids and the ids of records that are their own master.
 * Two batch queries then fill result sets, and a second pass adds an error message to each record
 * that fails a check. With no org id in the option, nothing is checked.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataDeleteValidator extends AbstractValidator {

    /**
     * Appended to the entity's table alias to name its use-registration table, so alias T_X gives
     * T_XUseReg.
     */
    public static final String baseDataUseRegSuffix = "UseReg";
    public static final String MASTERID = "masterid";

    private static final Log log = LogFactory.getLog(BaseDataDeleteValidator.class);
    @Override
    public Set<String> preparePropertys() {
        // createOrg is loaded so the creating-org comparison below has its data.
        Set<String> set = super.preparePropertys();
        set.add("createOrg");
        return set;
    }

    @Override
    public void validate() {
        String useOrgIDStr = null;
        try{
            // The call can throw when the variable is absent; the exception is only logged, and
            // the check below then skips validation.
            useOrgIDStr = getOption().getVariableValue("createOrg");
        }catch (Exception e) {
            log.info(e.getMessage());
        }
        if (StringUtils.isEmpty(useOrgIDStr)) {
            return;
        }

        Long useOrgID = Long.parseLong(useOrgIDStr);

        DynamicObject baseData = null;
        DynamicObject createorg = null;
        String baseDataTableName = null;

        // masterIdSet holds ids of records that are their own master; dataIdSet holds every record
        // id.
        Set<Long> masterIdSet = new HashSet<Long>(dataEntities.length);
        Set<Long> dataIdSet = new HashSet<Long>(dataEntities.length);

        // 个性化数据Id
        Set<Long> personalChkRes = new HashSet<Long>(8);
        // 组织分配校验
        Set<Long> assignChkRes = new HashSet<Long>(8);

        Long masterId = 0L;
        Long dataId = 0L;

        for (ExtendedDataEntity dynamicObject : dataEntities) {
            // The table alias is taken from the first record only and used for the whole batch.
            if (baseDataTableName == null) {
                baseData = dynamicObject.getDataEntity();
                baseDataTableName = baseData.getDataEntityType().getAlias();
            }
            baseData = dynamicObject.getDataEntity();

            dataId = (Long) baseData.getPkValue();

            if (baseData.get(MASTERID) instanceof DynamicObject) {
                DynamicObject masterObj = baseData.getDynamicObject(MASTERID);
                masterId = (Long) masterObj.getPkValue();
            } else if (baseData.get(MASTERID) instanceof Long) {
                masterId = (Long) baseData.get(MASTERID);
            }

            // 主数据
            if (masterId.equals(dataId)) {
                masterIdSet.add(masterId);
            }
            // 数据Id集合
            dataIdSet.add(dataId);
        }

        // Records in the material table skip the personalization check.
        if (!"t_bd_material".equalsIgnoreCase(baseDataTableName)) {
            // 个性化校验
            personalDataCheck(baseData, masterIdSet, personalChkRes);
        }

        // 组织分配校验
        assignCheck(baseData, dataIdSet, assignChkRes, baseDataTableName);
        for (ExtendedDataEntity dynamicObject : dataEntities) {
            baseData = dynamicObject.getDataEntity();
            createorg = baseData.getDynamicObject("createorg");

            // Records without a creating org get no error messages from any check.
            if (createorg != null) {
                // 基础资料创建组织校验
                if (!useOrgID.equals(createorg.getPkValue())) {
                    this.addErrorMessage(dynamicObject, ResManager
                            .loadKDString("当前业务组织不是基础数据的创建组织，不允许删除。",
                                    "BaseDataDeleteValidator_0", "bos-form-business", new Object[0]));
                }

                // 个性化校验
                if (personalChkRes.contains(baseData.getPkValue())) {
                    this.addErrorMessage(dynamicObject, ResManager.loadKDString("当前数据存在个性化数据，不允许删除。",
                            "BaseDataDeleteValidator_1", "bos-form-business", new Object[0]));
                }
                // 组织分配
                if (assignChkRes.contains(baseData.getPkValue())) {
                    this.addErrorMessage(dynamicObject, ResManager.loadKDString("当前数据已被分配，不允许删除。",
                            "BaseDataDeleteValidator_2", "bos-bd-formplugin", new Object[0]));
                }
            }
        }
    }

    /*
     *  基础资料个性化数据校验
     */
    private void personalDataCheck(DynamicObject baseData, Set<Long> masterIdSet, Set<Long> personalChkRes) {

        // Loads records of the same type whose masterid is in the set; the second filter, with its
        // value taken as the id field, keeps only rows whose masterid differs from their own id.
        Map<Object, DynamicObject> map = BusinessDataServiceHelper
                .loadFromCache(baseData.getDynamicObjectType(),
                        new QFilter[]{new QFilter(MASTERID, "in", masterIdSet),
                                new QFilter(MASTERID, "!=", "id", true)});

        Long masterId = 0L;
        // 存在个性化数据
        for (DynamicObject obj : map.values()) {

            if (obj.get(MASTERID) instanceof DynamicObject) {
                DynamicObject masterObj = obj.getDynamicObject(MASTERID);
                masterId = (Long) masterObj.getPkValue();
            } else if (obj.get(MASTERID) instanceof Long) {
                masterId = (Long) obj.get(MASTERID);
            }

            // The copy's masterid is recorded, so it is the master record that gets the error.
            personalChkRes.add(masterId);
        }
    }

    /*
     * 组织分配校验：查询使用登记表中已分配的数据
     */
    private void assignCheck(DynamicObject baseData, Set<Long> dataIdSet, Set<Long> assignChkRes, String baseDataTableName) {

        // Falls back to the entity's own alias when the caller passed none.
        if (baseDataTableName == null) {
            baseDataTableName = baseData.getDataEntityType().getAlias();
        }

        String dataTableUseName = baseDataTableName + baseDataUseRegSuffix;
        String dbRouteKey = baseData.getDataEntityType().getDBRouteKey();
        // The query runs on the database route of the entity's type.
        DBRoute dbRoute = DBRoute.of(dbRouteKey);

        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT  mu.fdataid");
        sb.append(" from ").append(dataTableUseName).append(" mu ");
        sb.append(" where mu.fdataid in (");
        // One placeholder per id; three ids give "( ?, ?, ?)", bound in the order
        // dataIdSet.toArray returns.
        for (int i=0;i<dataIdSet.size();i++) {
            sb.append(" ?");
            if (i != dataIdSet.size()-1) {
                sb.append(",");
            }
        }
        sb.append(")");
        // Only rows flagged as assigned count.
        sb.append(" and mu.FisAssign = '1' ");

        // 已经被分配的数据
        Set<Long> result = DB.query(dbRoute, sb.toString(), dataIdSet.toArray(), res -> {
            Set<Long> set = new HashSet<Long>(8);
            while (res.next()) {
                // Each returned data id is assigned, and its record is rejected below.
                set.add(res.getLong(1));
            }
            return set;
        });

        assignChkRes.addAll(result);
    }


}
