/*
 * Prepares entity data for code rules: it finds an entity type's bill-number field and reloads a
 * saved object with only the fields that a code rule reads. getSimpleDynamicObject gathers field
 * keys through the two inject methods, which append to the caller's list. It then loads the object
 * by primary key against a reduced entity type built from those keys.
 */
package kd.bos.coderule.opplugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ConditionEntryInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class DynamicObjUtil {

  /**
   * Returns null for any entity type that is not a bill type, or whose bill-number name is blank.
   */
  public static String getNumField(MainEntityType entityType) {
    if (entityType instanceof BillEntityType) {
      String billNoName = ((BillEntityType) entityType).getBillNo();
      if (StringUtils.isNotBlank(billNoName)) {
        return billNoName;
      }
    }

    return null;
  }

  public static DynamicObject getSimpleDynamicObject(CodeRuleInfo codeRuleInfo,
      DynamicObject dynamicObject) {
    List<String> fieldKeys = new ArrayList<>(8);
    injectFieldFromConditionEntry(fieldKeys, codeRuleInfo.getConditionEntry());
    injectFieldFromCodeRuleEntry(fieldKeys, codeRuleInfo.getRuleEntry());
    //通过服务端加载实体的轻量级方式
    MainEntityType mainEntityType = (MainEntityType) EntityMetadataCache.getSubDataEntityType(
        dynamicObject.getDataEntityType().getName(), fieldKeys);
    // When nothing is loaded for the primary key, null is returned rather than the object that was
    // passed in.
    DynamicObject[] objs = BusinessDataServiceHelper.load(new Object[]{dynamicObject.getPkValue()},
        mainEntityType);
    if (objs != null && objs.length != 0) {
      return objs[0];
    }
    return null;
  }

  public static void injectFieldFromConditionEntry(List<String> fieldKeys,
      List<ConditionEntryInfo> conditionEntrys) {
    if (CollectionUtils.isNotEmpty(conditionEntrys)) {
      for (ConditionEntryInfo conditionEntry : conditionEntrys) {
        fieldKeys.add(conditionEntry.getProperty());
      }
    }
  }

  public static void injectFieldFromCodeRuleEntry(List<String> fieldKeys,
      List<CodeRuleEntryInfo> codeRuleEntrys) {
    if (CollectionUtils.isNotEmpty(codeRuleEntrys)) {
      for (CodeRuleEntryInfo codeRuleEntry : codeRuleEntrys) {
        if (StringUtils.isNotBlank(codeRuleEntry.getValueAtribute())) {
          // Only the first segment of a dotted path is kept, so a value attribute of org.number
          // adds org.
          fieldKeys.add(codeRuleEntry.getValueAtribute().split("\\.")[0]);
        }
      }
    }
  }


}
