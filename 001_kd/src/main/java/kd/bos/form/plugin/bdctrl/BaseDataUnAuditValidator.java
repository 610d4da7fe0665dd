/*
 * Validates un-audit of base data. Each entity whose creating org differs from a non-zero
 * createOrg option gets an error, and each entity the base-data service reports as already
 * assigned gets another. Entities are mapped by primary key so the assignment results, which come
 * back as ids, can be attached to the right entity.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.basedata.service.BaseDataServiceImpl;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;

/**
 * 反审核校验器，校验创建组织及是否分配，若分配阻止反审核
 */
public class BaseDataUnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        DynamicObject baseData = null;
        String entity = null;
        long dataid = 0L;
        // Only the first entity is used to find the entity type name, and the whole batch is
        // checked against that type.
        baseData = this.dataEntities[0].getDataEntity();
        if (baseData == null) {
            return;
        }
        entity = baseData.getDataEntityType().getName();
        if (entity == null) {
            return;
        }
        List<Long> dataIDs = new ArrayList(dataEntities.length);
        Map<Long,ExtendedDataEntity> dataMap=new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dynamicObject : this.dataEntities) {
            dataid = (Long) dynamicObject.getBillPkId();
            dataIDs.add(dataid);
            dataMap.put(dataid,dynamicObject);
            if(dynamicObject.getDataEntity().getDynamicObject("createorg")!=null){
                // The createOrg option defaults to "0", which turns this check off. The ids are
                // compared as strings: option "100" passes for createorg id 100 and fails for 200.
                String useorg = this.getOption().getVariableValue("createOrg", "0");
                String createOrg = dynamicObject.getDataEntity().getDynamicObject("createorg").getPkValue().toString();
                if(!"0".equals(useorg)&&!createOrg.equals(useorg)){
                    this.addErrorMessage(dynamicObject, ResManager.loadKDString("当前组织不是基础数据的创建组织，反审核失败。","BaseDataUnAuditValidator_1", "bos-bd-formplugin", new Object[0]));
                }
            }
        }
        BaseDataServiceImpl baseDataServiceImpl = new BaseDataServiceImpl();
        // All ids are sent in one call. The result goes into a set so each assigned entity gets at
        // most one assignment error.
        List<Long> hasAssigDataIds = baseDataServiceImpl.checkHasAssignData(entity, dataIDs);
        ExtendedDataEntity dynamicObject=null;
        if (!CollectionUtils.isEmpty(hasAssigDataIds)) {
            Set<Long> hasAssigDataIdSet = new HashSet(hasAssigDataIds);
            for (Long hasAssigDataId:hasAssigDataIdSet) {
                dynamicObject=dataMap.get(hasAssigDataId);
                this.addErrorMessage(dynamicObject, ResManager.loadKDString("数据已经分配，请先取消分配再反审核。","BaseDataUnAuditValidator_0", "bos-bd-formplugin", new Object[0]));
            }
        }
    }
}
