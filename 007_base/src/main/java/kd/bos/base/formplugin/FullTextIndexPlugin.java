/*
 * Fills the ffieldname text field with the fields to index for the entity chosen in fentitynumber.
 * Choosing an entity prefills the field: basedata gets its number and name properties joined by
 * commas, bills get their bill-number property, and any other type gets an empty string. Clicking
 * the field's button opens the ide_listfieldid picker modally for that entity, offering only text,
 * localetext and textarea fields. closedCallBack then writes the picked value back into the field.
 */
package kd.bos.base.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FullTextIndexPlugin extends AbstractFormPlugin implements ICloseCallBack {

  private static final String FFIELDNAME = "ffieldname";
  private static final String FENTITYNUMBER = "fentitynumber";
  /**
   * Serves as the picker form id and also as the callback action id that closedCallBack matches.
   */
  private static final String IDE_LISTFIELDID = "ide_listfieldid";

  @Override
  public void registerListener(EventObject e) {
    TextEdit fieldnameedit = (TextEdit) getControl(FFIELDNAME);

    // Without this listener the field's button would never reach click.
    fieldnameedit.addButtonClickListener(this);

    super.registerListener(e);
  }

  @Override
  public void click(EventObject evt) {
    final String key = ((Control) evt.getSource()).getKey();
    if (FFIELDNAME.equalsIgnoreCase(key.toLowerCase())) {
      // showForm reads dentityid from the selected entity, so it cannot run until an entity is
      // chosen.
      if (getModel().getValue(FENTITYNUMBER) == null) {
        getView()
            .showMessage(
                ResManager.loadKDString(
                    "请先选择实体对象",
                    "FullTextIndexPlugin_0",
                    "bos-designer-plugin",
                    new Object[0]));

        return;
      }

      showForm();
    }
  }

  @Override
  public void propertyChanged(final kd.bos.entity.datamodel.events.PropertyChangedArgs args) {
    // Only the entity field triggers a refill; clearing it returns early and leaves ffieldname as
    // it was.
    if (args.getProperty().getName().equalsIgnoreCase(FENTITYNUMBER)) {
      if (getModel().getValue(FENTITYNUMBER) == null) {
        return;
      }

      MainEntityType mainEntityType =
          EntityMetadataCache.getDataEntityTypeById(
              ((DynamicObject) getModel().getValue(FENTITYNUMBER)).getString("dentityid"));
      // Basedata is tested before bills; any other entity type clears the field.
      if (mainEntityType instanceof BasedataEntityType) {
        changeIsBaseData(mainEntityType);
      } else if (mainEntityType instanceof BillEntityType) {
        changeIsBill(mainEntityType);
      } else {
        getModel().setValue(FFIELDNAME, "");
      }
    }
  }

  private void changeIsBill(final MainEntityType mainEntityType) {
    BillEntityType billEntityType = (BillEntityType) mainEntityType;
    // An empty bill number clears the field instead of keeping a value left from an earlier
    // entity.
    if (StringUtils.isNotEmpty(billEntityType.getBillNo())) {
      getModel().setValue(FFIELDNAME, billEntityType.getBillNo());
    } else {
      getModel().setValue(FFIELDNAME, "");
    }
  }

  private void changeIsBaseData(final MainEntityType mainEntityType) {
    List<String> fieldList = new ArrayList<>();
    BasedataEntityType basedataEntityType = (BasedataEntityType) mainEntityType;
    if (StringUtils.isNotEmpty(basedataEntityType.getNumberProperty())) {
      fieldList.add(basedataEntityType.getNumberProperty());
    }

    if (StringUtils.isNotEmpty(basedataEntityType.getNameProperty())) {
      fieldList.add(basedataEntityType.getNameProperty());
    }

    // Empty properties are skipped, so number "number" and name "name" give "number,name", and a
    // type with only a name property gives just that name.
    getModel().setValue(FFIELDNAME, (String) StringUtils.join(fieldList.toArray(), ','));
  }

  private void showForm() {
    final DynamicObject entityObject = (DynamicObject) getModel().getValue(FENTITYNUMBER);
    final String entityId = entityObject.getString("dentityid");
    FormShowParameter parameter = new FormShowParameter();
    parameter.setFormId(IDE_LISTFIELDID);
    parameter.setCaption(
        ResManager.loadKDString(
            "选择索引字段",
            "FullTextIndexPlugin_1",
            "bos-designer-plugin",
            new Object[0]));
    parameter.getOpenStyle().setShowType(ShowType.Modal);
    CloseCallBack closeCallBack = new CloseCallBack(this, IDE_LISTFIELDID);
    parameter.setCloseCallBack(closeCallBack);
    parameter.setCustomParam("entityId", entityId);
    parameter.setCustomParam("isMulti", true);
    parameter.setCustomParam("isNeedSeq", false);
    parameter.setCustomParam("isNeedBaseData", false);
    // Sends the current ffieldname value to the picker under checkedFields.
    parameter.setCustomParam("checkedFields", getModel().getValue("ffieldname"));
    java.util.List<String> fieldTypes = new ArrayList<String>();
    fieldTypes.add("text");
    fieldTypes.add("localetext");
    fieldTypes.add("textarea");
    parameter.setCustomParam("fieldTypes", fieldTypes);

    getView().showForm(parameter);
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent e) {
    if (IDE_LISTFIELDID.equals(e.getActionId())) {
      // A null return means the picker closed without data, and the field keeps its value.
      List<Map<String, Object>> fieldList = (List<Map<String, Object>>) e.getReturnData();
      if (fieldList == null) {
        return;
      }

      // Only the "value" entry of the first returned map is stored.
      getModel().setValue(FFIELDNAME, fieldList.get(0).get("value"));
    }
  }
}
