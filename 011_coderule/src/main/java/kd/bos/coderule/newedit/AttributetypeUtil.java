package kd.bos.coderule.newedit;

import java.util.ArrayList;
import java.util.List;

import kd.bos.coderule.CodeRuleSysBizObject;
import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The segment types a rule's segments can take: the options of the type combo (the serial and the
 * check code only where the rule's options allow them), the checks on a type change, and the name
 * shown for a segment's attribute.
 */
public class AttributetypeUtil {

    private static final String ATTRIBUTETYPE = "attributetype";

    private static final String ENTRYENTITY = "entryentity";

    private final AbstractFormPlugin formPlugin;

    private final IDataModel dataModel;

    public AttributetypeUtil(AbstractFormPlugin formPlugin, IDataModel dataModel) {
        this.formPlugin = formPlugin;
        this.dataModel = dataModel;
    }

    /** Fills the type combo with every segment type. */
    public void init() {
        setComboItems(true, true);
    }

    /** Fills the type combo for the rule: the serial only with isserialnumber, the check code only with ischeckcode. */
    public void rebuild(DynamicObject codeRule) {
        setComboItems(codeRule.getBoolean("isserialnumber"), codeRule.getBoolean("ischeckcode"));
    }

    private void setComboItems(boolean serial, boolean checkCode) {
        ComboEdit combo = formPlugin.getControl(ATTRIBUTETYPE);
        if (combo == null) {
            return;
        }
        List<ComboItem> items = new ArrayList<>();
        items.add(item(CodeRuleEntryTypeEnum.TYPE_FIX_TEXT, "常量"));
        items.add(item(CodeRuleEntryTypeEnum.TYPE_DATE_FIELD, "日期字段"));
        items.add(item(CodeRuleEntryTypeEnum.TYPE_ITEM_FIELD, "基础资料字段"));
        items.add(item(CodeRuleEntryTypeEnum.TYPE_SYSTEM_TIME_FIELD, "系统日期"));
        items.add(item(CodeRuleEntryTypeEnum.TYPE_RANDOM_NUMBER, "随机码"));
        items.add(item(CodeRuleEntryTypeEnum.TYPE_LIST_FIELD, "文本字段"));
        if (serial) {
            items.add(item(CodeRuleEntryTypeEnum.TYPE_SEQ, "流水号"));
        }
        if (checkCode) {
            items.add(item(CodeRuleEntryTypeEnum.CHECK_CODE, "校验码"));
        }
        combo.setComboItems(items);
    }

    private static ComboItem item(CodeRuleEntryTypeEnum type, String caption) {
        ComboItem item = new ComboItem();
        item.setCaption(new LocaleString(ResManager.loadKDString(caption, "AttributetypeUtil_" + type.name(), "bos-coderule-formplugin")));
        item.setValue(type.getTypeStr());
        return item;
    }

    /**
     * Whether the row may take the type: a rule has at most one serial and one check code, and the
     * check code is its last segment. A refusal is shown as a tip.
     */
    public boolean validateAttributetypes(PropertyChangedArgs e, String proName, int row, int rowCount, CodeRuleEntryTypeEnum typeEnum) {
        if (typeEnum == null) {
            return false;
        }
        if (typeEnum == CodeRuleEntryTypeEnum.TYPE_SEQ || typeEnum == CodeRuleEntryTypeEnum.CHECK_CODE) {
            for (int i = 0; i < dataModel.getEntryRowCount(ENTRYENTITY); i++) {
                if (i != row && typeEnum.getTypeStr().equals(String.valueOf(dataModel.getValue(proName, i)))) {
                    formPlugin.getView().showTipNotification(typeEnum == CodeRuleEntryTypeEnum.TYPE_SEQ
                            ? ResManager.loadKDString("编码规则只能有一个流水号。", "AttributetypeUtil_0", "bos-coderule-formplugin")
                            : ResManager.loadKDString("编码规则只能有一个校验码。", "AttributetypeUtil_1", "bos-coderule-formplugin"));
                    return false;
                }
            }
        }
        if (typeEnum == CodeRuleEntryTypeEnum.CHECK_CODE && row != rowCount - 1) {
            formPlugin.getView().showTipNotification(
                    ResManager.loadKDString("校验码只能是最后一个编码段。", "AttributetypeUtil_2", "bos-coderule-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * The name shown for a segment's attribute ("field" or "basedata.field") of the entity: the
     * names of the system objects, else the properties' display names (their own names when they
     * have none), joined by ".".
     */
    public String getAttrNameById(int attributetype, String entityNumber, String valueAtribute) {
        if (valueAtribute == null) {
            return "";
        }
        for (CodeRuleSysBizObject sys : CodeRuleSysBizObject.values()) {
            if (sys.getKey().equals(valueAtribute)) {
                return sys.getValue();
            }
        }
        StringBuilder name = new StringBuilder();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityNumber);
        for (String part : valueAtribute.split("\\.")) {
            DynamicProperty property = type == null ? null : type.getProperty(part);
            if (name.length() > 0) {
                name.append('.');
            }
            name.append(property == null || property.getDisplayName() == null ? part
                    : property.getDisplayName().getLocaleValue());
            type = property instanceof BasedataProp ? EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId()) : null;
        }
        return name.toString();
    }
}
