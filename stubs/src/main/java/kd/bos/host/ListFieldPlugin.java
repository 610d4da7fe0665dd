// Stand-in for the platform: the field picker (form ide_listfieldid) — offers the text fields of an entity and returns the ones checked.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ListFieldPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    /** fields: the entity's fields of the asked types (text: text, localetext: multi-language text); checked: as given. */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter p = getView().getFormShowParameter();
        List<String> types = p.getCustomParam("fieldTypes");
        List<String> fields = new ArrayList<>();
        for (DynamicProperty prop : EntityMetadataCache.getDataEntityTypeById(p.getCustomParam("entityId")).getProperties()) {
            boolean text = prop.getKind() == DynamicProperty.Kind.SIMPLE && prop instanceof kd.bos.entity.property.TextProp;
            boolean locale = prop.getKind() == DynamicProperty.Kind.LOCALE;
            if (types == null || text && (types.contains("text") || types.contains("textarea")) || locale && types.contains("localetext")) {
                fields.add(prop.getName());
            }
        }
        getModel().setValue("fields", String.join(",", fields));
        Object checked = p.getCustomParam("checkedFields");
        getModel().setValue("checkedfields", checked == null ? null : checked.toString());
    }

    /** OK returns the checked fields that the entity offers, as one value. */
    @Override
    public void click(EventObject evt) {
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        List<String> offered = List.of(String.valueOf(getModel().getValue("fields")).split(","));
        Object checked = getModel().getValue("checkedfields");
        List<String> chosen = new ArrayList<>();
        for (String f : checked == null ? new String[0] : checked.toString().split(",")) {
            if (!f.trim().isEmpty() && !offered.contains(f.trim())) {
                getView().showTipNotification("not a field to choose: " + f.trim());
                return;
            }
            if (!f.trim().isEmpty()) {
                chosen.add(f.trim());
            }
        }
        List<Map<String, Object>> data = Collections.singletonList(Collections.singletonMap("value", String.join(",", chosen)));
        getView().returnDataToParent(data);
        getView().close();
    }
}
