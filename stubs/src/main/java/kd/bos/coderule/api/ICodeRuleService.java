// Stand-in for the platform: the code-rule service contract; the registered implementation is the project's CodeRuleServiceImp.
package kd.bos.coderule.api;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {
    CodeRuleInfo getCodeRuleByEntityID(String entityId);

    CodeRuleInfo getCodeRule(String entityId, DynamicObject dataInfo, String orgID);

    List<CodeRuleInfo> getAllCodeRuleByEntity(String entityID);

    List<CodeRuleInfo> getAllCodeRuleByAppId(List<String> appIds);

    String getNumber(String entityId, DynamicObject dataInfo, String orgId);

    String getNumber(CodeRuleInfo codeRuleInfo, DynamicObject dataInfo);

    String readNumber(String entityId, DynamicObject dataInfo, String orgId);

    String readNumber(CodeRuleInfo codeRuleInfo, DynamicObject dataInfo);

    String[] getBatchNumber(String entityId, DynamicObject dataInfo, String orgID, int count);

    List<String> getNumbers(String entityId, List<DynamicObject> dynamicObjects);

    void injectNumbers(String entityId, List<DynamicObject> dynamicObjects);

    boolean recycleNumber(String entityId, DynamicObject dataInfo, String orgID, String number);

    boolean[] recycleBatchNumber(String entityId, DynamicObject[] dataInfo, String orgID, String[] number);

    boolean autoRecycleNumber(String ruleID);

    boolean deleteBreakNumbers(String entityID, Map<String, Object> dataInfo, Long orgID, List<String> numbers);

    boolean isExist(String entityId, DynamicObject dataInfo, String orgID);

    boolean isAddView(String entityId, DynamicObject dataInfo, String orgID);

    boolean isModifiable(String entityId, DynamicObject dataInfo, String orgID);

    boolean isUseIntermitNumber(String entityId, DynamicObject dataInfo, String orgID);

    boolean checkNumber(String entityID, DynamicObject dataInfo, Long orgID, String number);

    void updateMaxserialNumbers(List<DynamicObject> unGenerateDynamicObjs, String billNoFldKey);

    List<CoderuleFile> exportCodeRuleByEntityID(List<String> entityIDList);

    List<CoderuleFile> exportCodeRuleByAppID(List<String> appIDList);

    List<CoderuleFile> exportCodeRuleByCoderuleID(List<String> coderuleIDList);
}
