/*
 * Validates a tree basedata save by asking the entity's basedata control plugin whether leaf
 * parents may receive children. Records are grouped by parent ID, and all parents are loaded from
 * cache in one call. Only the leaf parents are sent to checkBeforeAddSubData. Each ID the plugin
 * returns with a message puts a formatted error on every record under that parent. When no record
 * has a parent, or the entity has no control plugin, no check is made.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;

public class TreeBaseDataSaveValidator extends AbstractValidator {
    private static final String PARENT = "parent";

    @Override
    public void validate() {
        String entityName = null;

        DynamicObject baseData = null;
        DynamicObject parent = null;
        Long parentId = 0L;
        // Keyed by parent ID. Each parent maps to every entity that names it, so an error for that
        // parent lands on all of them.
        Map<Long, List<ExtendedDataEntity>> parentDataMap = new HashMap<>(this.dataEntities.length);
        for (ExtendedDataEntity dynamicObject : this.dataEntities) {
            baseData = dynamicObject.getDataEntity();
            parentId = 0L;
            if (baseData.get(PARENT) instanceof DynamicObject) {
                parent = baseData.getDynamicObject(PARENT);
                parentId = (Long) parent.getPkValue();
            } else if (baseData.get(PARENT) instanceof Long) {
                parentId = (Long) baseData.get(PARENT);
            }
            if (parentId != 0) {
                parentDataMap.computeIfAbsent(parentId, k -> new ArrayList<>()).add(dynamicObject);
            }
            //实体名只取一次
            if (StringUtils.isEmpty(entityName)) {
                entityName = baseData.getDynamicObjectType().getName();
            }

        }
        if (parentDataMap.size() == 0) {
            return;
        }

        IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entityName);
        //如果没有,即返回
        if (baseDataCtrlPlugin == null) {
            return;
        }

        // Parents that are not leaves, or that the cache does not return, are never sent to the
        // check.
        List<Long> dataIds = new ArrayList<>(1);
        //一次性加载所有上级
        Map<Object, DynamicObject> parents = BusinessDataServiceHelper.loadFromCache(parentDataMap.keySet().toArray(new Object[0]), entityName);
        for (DynamicObject data : parents.values()) {
            boolean isleaf = data.getBoolean("isleaf");
            //只有叶子节点才会进这个校验
            if (isleaf) {
                dataIds.add((Long) data.getPkValue());
            }
        }
        // The result maps a parent ID to a failure reason; a null or empty map means every parent
        // passed.
        Map<Long, String> checkResult = baseDataCtrlPlugin.checkBeforeAddSubData(entityName, dataIds);

        if (checkResult != null && checkResult.size() > 0) {
            for (Map.Entry<Long, String> entry : checkResult.entrySet()) {
                Long pid = entry.getKey();
                String result = entry.getValue();
                String errorMsg = String.format(ResManager.loadKDString("保存失败，原因：上级校验失败。%s", "TreeBaseDataSaveValidator_0", "bos-bd-formplugin", new Object[0]), result);
                // Every record grouped under the returned parent ID gets the same message, so
                // parent 7 shared by three records yields three errors.
                for (ExtendedDataEntity dynamicObject : parentDataMap.get(pid)) {
                    this.addErrorMessage(dynamicObject, errorMsg);
                }
            }
        }


    }

}
