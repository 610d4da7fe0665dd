/*
 * Collects the operations of a business object from its form and entity metadata. It keeps only
 * data operations and the view and modify types, and turns them into lookups keyed by operation
 * type or by operation key. Both map methods go through getOpInfoList and fall back to
 * "bos_billtpl" when no object id is given.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.form.FormMetadataCache;
import kd.bos.util.StringUtils;

/**
 * <p>操作 处理类</p>
 */
public class OperationHelper {

    /**
     * 获取操作类型的 Map，key:操作类型编码，value：操作类型名称
     *
     * @param bizObjectId 主实体编码，这里如果传空，就直接给个默认值
     * @return java.util.Map<java.lang.String, java.lang.String>
     */
    public static Map<String, String> getOperationTypeInfoMap(String bizObjectId) {

        // An empty or null object id is replaced by "bos_billtpl", so the metadata lookup below
        // always gets a number.
        if (StringUtils.isEmpty(bizObjectId)) {
            bizObjectId = "bos_billtpl";
        }

        List<Map<String, String>> operationInfoList = getOpInfoList(bizObjectId);

        Map<String, String> operationTypeInfoMap = new HashMap<>(operationInfoList.size());

        // Several operations can share one type. Later ones overwrite earlier ones, so each type
        // maps to the name of the last matching operation in list order.
        for (Map<String, String> operationInfo : operationInfoList) {
            String operationType = operationInfo.get("operation_type");
            String oneOperationName = operationInfo.get("operation_name");
            operationTypeInfoMap.put(operationType, oneOperationName);
        }

        return operationTypeInfoMap;
    }

    /**
     * 获取某个主实体所有操作信息 (包括了子实体)
     *
     * @param entityNum 实体主编码
     * @return 操作信息列表
     */
    public static List<Map<String, String>> getOpInfoList(String entityNum) {

        // 获取当前主实体下面对应类型为操作的所有内容
        entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();

        // The entity number was first swapped for the entity type id of its form config, so the
        // operations come from the underlying entity.
        List<Map<String, Object>> operationList = EntityMetadataCache.getDataEntityOperate(entityNum);

        List<Map<String, String>> result = new ArrayList<>(operationList.size());

        for (Map<String, Object> operationInfo : operationList) {
            Map operationNameMap = (Map) operationInfo.get("name");
            // The raw name map is serialised to JSON and read back as a LocaleString, which gives
            // a single display string via toString.
            LocaleString operationLocaleName = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(operationNameMap), LocaleString.class);
            String operationName = operationLocaleName.toString();

            String operationKey = (String) operationInfo.get("key");
            String operationType = (String) operationInfo.get("type");

            // An operation is kept if its type is an entity operation, or if its type is "view" or
            // "modify" in any letter case. All other operations are dropped.
            boolean entityOperation = OperationTypeCache.isEntityOperation(operationType);

            // 注意这里判断一下 entityOperation， operationType == view | modify（所属的业务类型），其他操作不考虑
            // 只考虑一下数据操作
            if (entityOperation || "view".equalsIgnoreCase(operationType) || "modify".equalsIgnoreCase(operationType)) {
                Map<String, String> oneOfResult = new HashMap<>();
                result.add(oneOfResult);

                // Each kept entry has three keys: "operation_code" holds the operation key, plus
                // "operation_name" and "operation_type". The two map methods read these keys.
                oneOfResult.put("operation_code", operationKey);
                oneOfResult.put("operation_name", operationName);
                oneOfResult.put("operation_type", operationType);
            }
        }

        return result;
    }

    /**
     * 获取操作信息的 Map，key:操作编码，value：操作名称
     *
     * @param bizObjectId 主实体编码，这里如果传空，就直接给个默认值
     * @return java.util.Map<java.lang.String, java.lang.String>
     */
    public static Map<String, String> getOperationInfoMap(String bizObjectId) {

        if (StringUtils.isEmpty(bizObjectId)) {
            bizObjectId = "bos_billtpl";
        }

        List<Map<String, String>> operationInfoList = getOpInfoList(bizObjectId);

        Map<String, String> operationInfoMap = new HashMap<>(operationInfoList.size());

        // This map is keyed by operation key, so unlike the type map, each kept operation normally
        // has its own entry.
        for (Map<String, String> operationInfo : operationInfoList) {
            String operationCode = operationInfo.get("operation_code");
            String oneOperationName = operationInfo.get("operation_name");
            operationInfoMap.put(operationCode, oneOperationName);
        }

        return operationInfoMap;
    }
}
