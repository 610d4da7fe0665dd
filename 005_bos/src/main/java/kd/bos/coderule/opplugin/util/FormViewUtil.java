/*
 * Sets or clears the hint text that a form field shows when it is empty, in both its normal and
 * its locked state. Each method wraps one property in an item map and sends it to the view's
 * updateControlMetadata for the given field key. The set methods use a localized text loaded by
 * resource key, while the clear methods use an empty string.
 */
package kd.bos.coderule.opplugin.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

public class FormViewUtil {

  public static void updateEmptyTips(IFormView formView, String billNoField) {
    Map<String, Object> controlMap = new HashMap<>();
    Map<String, Object> itemMap = new HashMap<>();
    // The tip property must sit under the item key of the control map; the inner map is filled
    // after it is put, which works because the map reference is shared.
    controlMap.put("item", itemMap);
    itemMap.put("emptytip", new LocaleString(
        ResManager.loadKDString("系统自动生成", "FormViewUtil_0",
            "bos-coderule-opplugin", new Object[0])));
    formView.updateControlMetadata(billNoField, controlMap);
  }

  public static void updateLockEmptyTips(IFormView formView, String billNoField) {
    Map<String, Object> controlMap = new HashMap<>();
    Map<String, Object> itemMap = new HashMap<>();
    controlMap.put("item", itemMap);
    itemMap.put("lockedemptytip", new LocaleString(
        ResManager.loadKDString("系统自动生成", "FormViewUtil_0",
            "bos-coderule-opplugin", new Object[0])));
    formView.updateControlMetadata(billNoField, controlMap);
  }

  public static void clearEmptyTips(IFormView formView, String billNoField) {
    Map<String, Object> controlMap = new HashMap<>();
    Map<String, Object> itemMap = new HashMap<>();
    controlMap.put("item", itemMap);
    itemMap.put("emptytip", "");
    formView.updateControlMetadata(billNoField, controlMap);
  }

  public static void clearLockEmptyTips(IFormView formView, String billNoField) {
    Map<String, Object> controlMap = new HashMap<>();
    Map<String, Object> itemMap = new HashMap<>();
    controlMap.put("item", itemMap);
    itemMap.put("lockedemptytip", "");
    formView.updateControlMetadata(billNoField, controlMap);
  }

}
