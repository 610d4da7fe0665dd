/*
 * Controls the per-row layout of the code-rule segment card entry: which child fields of a row are
 * shown, which are cleared and which get defaults. The choice depends on the row's attribute type
 * and, for item or list rows, on the chosen value-taking mode. rebuildEntryForChoseAttribute runs
 * three steps in a fixed order. recoverEntry shows every field and blanks values, formatEntry
 * hides what the type does not use, and initDefaultValueFormEntry writes defaults; for item and
 * list rows it also fills the mode combo and then calls formatEntryFullValue. All methods share
 * the form plugin and data model given to the constructor, while initComboEditForSplitsign and
 * validateSerialBasis work apart from that flow.
 */
package kd.bos.coderule.newedit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

public class EntryUtil {

    /**
     * Keys of the card entry and of its child fields, each used both as a child name for
     * CardEntry.setChildVisible and as a field name for reading or writing the row value;
     * ATTUSINGMODE, for example, is hidden as a child and also read from the data model.
     */
    public static final String ENTRYENTITY = "entryentity";
    public static final String FIXVAL = "fixval";
    public static final String FORMAT = "format";
    public static final String ATTUSINGMODE = "attusingmode";
    public static final String LENGTH = "length";
    public static final String VALUEATRIBUTESHOW = "valueatributeshow";
    public static final String ADDCHAR = "addchar";
    public static final String ADDSTYLE = "addstyle";
    public static final String CUTSTYLE = "cutstyle";
    public static final String INITIAL = "initial";
    public static final String CHECKCODE = "checkcode";
    public static final String ISNONBREAK = "isnonbreak";
    public static final String SERIALBASIS = "serialbasis";

    /**
     * Supplies the entry and combo controls and the view used to enable or disable a row's length;
     * the data model is read directly and also handed to every FieldUtil created here.
     */
    private AbstractFormPlugin formPlugin;
    private IDataModel dataModel;

    public EntryUtil(AbstractFormPlugin formPlugin, IDataModel dataModel) {
        this.formPlugin = formPlugin;
        this.dataModel = dataModel;
    }

    /**
     * 切换属性类型时,恢复分录可见状态,重新设置分录visible值
     */
    public void rebuildEntryForChoseAttribute(int rowIndex, String attributetype) {


        //初始化entry管理
        recoverEntry(rowIndex, false);

        //格式化FormView上的Visable
        formatEntry(rowIndex, attributetype);

        //设置entry默认值
        initDefaultValueFormEntry(rowIndex, attributetype, false);
    }


    /**
     * 恢复分录当前行的可见性并清空取值
     */
    private void recoverEntry(int rowIndex, boolean isCreateNewData) {
        //将分录全部设置为可见
        CardEntry formView = formPlugin.getControl(ENTRYENTITY);
        // Every field is shown again because formatEntry only ever hides, so without this a field
        // hidden for the row's previous type would stay hidden after the type changes; serialbasis
        // and splitsignentry are not touched here.
        formView.setChildVisible(true, rowIndex, FIXVAL);
        formView.setChildVisible(true, rowIndex, FORMAT);
        formView.setChildVisible(true, rowIndex, ATTUSINGMODE);
        formView.setChildVisible(true, rowIndex, LENGTH);
        formView.setChildVisible(true, rowIndex, VALUEATRIBUTESHOW);
        formView.setChildVisible(true, rowIndex, ADDCHAR);
        formView.setChildVisible(true, rowIndex, ADDSTYLE);
        formView.setChildVisible(true, rowIndex, CUTSTYLE);
        formView.setChildVisible(true, rowIndex, "step");
        formView.setChildVisible(true, rowIndex, INITIAL);
        formView.setChildVisible(true, rowIndex, CHECKCODE);
        formView.setChildVisible(true, rowIndex, ISNONBREAK);

        // From rebuildEntryForChoseAttribute the flag is false; it is only passed on to FieldUtil,
        // which performs the writes.
        FieldUtil fieldUtil = new FieldUtil(formPlugin, dataModel, isCreateNewData);
        //清空分录中的值
        fieldUtil.setFieldValue(FIXVAL, "", rowIndex);
        fieldUtil.setFieldValue(FORMAT, "", rowIndex);
        fieldUtil.setFieldValue(ATTUSINGMODE, "", rowIndex);
        fieldUtil.setFieldValue(LENGTH, "", rowIndex);
        // valueatribute gets no visibility call above; only its value is reset.
        fieldUtil.setFieldValue("valueatribute", "", rowIndex);
        fieldUtil.setFieldValue(VALUEATRIBUTESHOW, "", rowIndex);
        fieldUtil.setFieldValue(ADDCHAR, "", rowIndex);

        // addstyle, cutstyle and checkcode are shown above, but this method leaves their values
        // unchanged.
        fieldUtil.setFieldValue("step", "", rowIndex);
        fieldUtil.setFieldValue(INITIAL, "", rowIndex);
        fieldUtil.setFieldValue(ISNONBREAK, "", rowIndex);

    }

    /**
     * 将现有的rowIndex行entryentity中的分录进行排版
     */
    public void formatEntry(int rowIndex, String attributetype) {
        //属性类型
        CodeRuleEntryTypeEnum typeEnum = CodeRuleEntryTypeEnum.getEnums(attributetype);

        // The switch only hides fields and never shows one, so it relies on recoverEntry having
        // reset the row first; a type without a case falls to default and leaves visibility as it
        // is.
        CardEntry formView = formPlugin.getControl(ENTRYENTITY);

        //根据类型来显示不同分录
        switch (typeEnum) {
            // Fixed text: of the twelve fields shown by recoverEntry, only fixval stays visible.
            case TYPE_FIX_TEXT:
                formView.setChildVisible(Boolean.FALSE, rowIndex, FORMAT);
                formView.setChildVisible(Boolean.FALSE, rowIndex, ATTUSINGMODE);
                formView.setChildVisible(Boolean.FALSE, rowIndex, LENGTH);
                formView.setChildVisible(Boolean.FALSE, rowIndex, VALUEATRIBUTESHOW);
                formView.setChildVisible(Boolean.FALSE, rowIndex, ADDCHAR);
                formView.setChildVisible(Boolean.FALSE, rowIndex, ADDSTYLE);
                formView.setChildVisible(Boolean.FALSE, rowIndex, CUTSTYLE);
                formView.setChildVisible(Boolean.FALSE, rowIndex, "step");
                formView.setChildVisible(Boolean.FALSE, rowIndex, INITIAL);
                formView.setChildVisible(Boolean.FALSE, rowIndex, CHECKCODE);
                formView.setChildVisible(Boolean.FALSE, rowIndex, ISNONBREAK);
                break;
            // System time: only format stays visible.
            case TYPE_SYSTEM_TIME_FIELD:
                formView.setChildVisible(Boolean.FALSE, rowIndex, FIXVAL);
                formView.setChildVisible(Boolean.FALSE, rowIndex, ATTUSINGMODE);
                formView.setChildVisible(Boolean.FALSE, rowIndex, LENGTH);
                formView.setChildVisible(Boolean.FALSE, rowIndex, VALUEATRIBUTESHOW);
                formView.setChildVisible(Boolean.FALSE, rowIndex, ADDCHAR);
                formView.setChildVisible(Boolean.FALSE, rowIndex, ADDSTYLE);
                formView.setChildVisible(Boolean.FALSE, rowIndex, CUTSTYLE);
                formView.setChildVisible(Boolean.FALSE, rowIndex, "step");
                formView.setChildVisible(Boolean.FALSE, rowIndex, INITIAL);
                formView.setChildVisible(Boolean.FALSE, rowIndex, CHECKCODE);
                formView.setChildVisible(Boolean.FALSE, rowIndex, ISNONBREAK);
                break;
            // Date field: format and valueatributeshow stay visible.
            case TYPE_DATE_FIELD:
                formView.setChildVisible(Boolean.FALSE, rowIndex, FIXVAL);
                formView.setChildVisible(Boolean.FALSE, rowIndex, ATTUSINGMODE);
                formView.setChildVisible(Boolean.FALSE, rowIndex, LENGTH);
                formView.setChildVisible(Boolean.FALSE, rowIndex, ADDCHAR);
                formView.setChildVisible(Boolean.FALSE, rowIndex, ADDSTYLE);
                formView.setChildVisible(Boolean.FALSE, rowIndex, CUTSTYLE);
                formView.setChildVisible(Boolean.FALSE, rowIndex, "step");
                formView.setChildVisible(Boolean.FALSE, rowIndex, INITIAL);
                formView.setChildVisible(Boolean.FALSE, rowIndex, CHECKCODE);
                formView.setChildVisible(Boolean.FALSE, rowIndex, ISNONBREAK);
                break;
            // Item and list rows share one layout in which attusingmode, length,
            // valueatributeshow, addchar, addstyle and cutstyle stay visible; formatEntryFullValue
            // later narrows these by the chosen mode.
            case TYPE_ITEM_FIELD:
            case TYPE_LIST_FIELD:
                formView.setChildVisible(Boolean.FALSE, rowIndex, FIXVAL);
                formView.setChildVisible(Boolean.FALSE, rowIndex, FORMAT);
                formView.setChildVisible(Boolean.FALSE, rowIndex, "step");
                formView.setChildVisible(Boolean.FALSE, rowIndex, INITIAL);
                formView.setChildVisible(Boolean.FALSE, rowIndex, CHECKCODE);
                formView.setChildVisible(Boolean.FALSE, rowIndex, ISNONBREAK);
                break;
            // Random number: only length stays visible; initDefaultValueFormEntry then sets it to
            // 8 and disables it.
            case TYPE_RANDOM_NUMBER:
                formView.setChildVisible(Boolean.FALSE, rowIndex, FORMAT);
                formView.setChildVisible(Boolean.FALSE, rowIndex, FIXVAL);
                formView.setChildVisible(Boolean.FALSE, rowIndex, ATTUSINGMODE);
                formView.setChildVisible(Boolean.FALSE, rowIndex, VALUEATRIBUTESHOW);
                formView.setChildVisible(Boolean.FALSE, rowIndex, ADDCHAR);
                formView.setChildVisible(Boolean.FALSE, rowIndex, ADDSTYLE);
                formView.setChildVisible(Boolean.FALSE, rowIndex, CUTSTYLE);
                formView.setChildVisible(Boolean.FALSE, rowIndex, "step");
                formView.setChildVisible(Boolean.FALSE, rowIndex, INITIAL);
                formView.setChildVisible(Boolean.FALSE, rowIndex, CHECKCODE);
                formView.setChildVisible(Boolean.FALSE, rowIndex, ISNONBREAK);
                break;
            // Sequence: length, step, initial and isnonbreak stay visible.
            case TYPE_SEQ:
                formView.setChildVisible(Boolean.FALSE, rowIndex, FIXVAL);
                formView.setChildVisible(Boolean.FALSE, rowIndex, FORMAT);
                formView.setChildVisible(Boolean.FALSE, rowIndex, ATTUSINGMODE);
                formView.setChildVisible(Boolean.FALSE, rowIndex, VALUEATRIBUTESHOW);
                formView.setChildVisible(Boolean.FALSE, rowIndex, ADDCHAR);
                formView.setChildVisible(Boolean.FALSE, rowIndex, ADDSTYLE);
                formView.setChildVisible(Boolean.FALSE, rowIndex, CUTSTYLE);
                formView.setChildVisible(Boolean.FALSE, rowIndex, CHECKCODE);
                break;
            // Check code: only checkcode stays visible.
            case CHECK_CODE:
                formView.setChildVisible(Boolean.FALSE, rowIndex, FIXVAL);
                formView.setChildVisible(Boolean.FALSE, rowIndex, FORMAT);
                formView.setChildVisible(Boolean.FALSE, rowIndex, ATTUSINGMODE);
                formView.setChildVisible(Boolean.FALSE, rowIndex, LENGTH);
                formView.setChildVisible(Boolean.FALSE, rowIndex, VALUEATRIBUTESHOW);
                formView.setChildVisible(Boolean.FALSE, rowIndex, ADDCHAR);
                formView.setChildVisible(Boolean.FALSE, rowIndex, ADDSTYLE);
                formView.setChildVisible(Boolean.FALSE, rowIndex, CUTSTYLE);
                formView.setChildVisible(Boolean.FALSE, rowIndex, "step");
                formView.setChildVisible(Boolean.FALSE, rowIndex, INITIAL);
                formView.setChildVisible(Boolean.FALSE, rowIndex, ISNONBREAK);
                break;
            default:
                break;
        }
        //初始化隐藏分隔符
        if (rowIndex == 0) {
            // Only row 0 hides splitsignentry, and other rows keep their current visibility. The
            // length enable that follows runs for every type and row, so a row switched away from
            // random number gets an editable length again.
            formView.setChildVisible(Boolean.FALSE, rowIndex, "splitsignentry");
        }
        //恢复长度可编辑
        formPlugin.getView().setEnable(Boolean.TRUE, rowIndex, LENGTH);
    }

    /**
     * 根据取值方式动态改变entry中属性字段的显示
     */
    public void formatEntryFullValue(int rowIndex) {
        CardEntry formView = formPlugin.getControl(ENTRYENTITY);
        // attusingmode must hold integer text. An empty value, as recoverEntry leaves it, or a
        // null one, read as the text "null", makes parseInt throw NumberFormatException, which is
        // why initDefaultValueFormEntry writes "3" before calling here.
        int attusingmode = Integer.parseInt(String.valueOf(this.dataModel.getValue(ATTUSINGMODE, rowIndex)));
        //根据取值方式来显示不同分录
        if (attusingmode == 3) {//完整取值
            // Mode 3, captioned as full value in setAttUsingmode, hides length as well as addchar,
            // addstyle and cutstyle.
            formView.setChildVisible(Boolean.FALSE, rowIndex, LENGTH);
            formView.setChildVisible(Boolean.FALSE, rowIndex, ADDCHAR);
            formView.setChildVisible(Boolean.FALSE, rowIndex, ADDSTYLE);
            formView.setChildVisible(Boolean.FALSE, rowIndex, CUTSTYLE);
        } else if (attusingmode == 1 || attusingmode == 2) {
            // Modes 1 and 2 hide addchar, addstyle and cutstyle but leave length's visibility
            // unchanged, so a length hidden earlier under mode 3 stays hidden.
            formView.setChildVisible(Boolean.FALSE, rowIndex, ADDCHAR);
            formView.setChildVisible(Boolean.FALSE, rowIndex, ADDSTYLE);
            formView.setChildVisible(Boolean.FALSE, rowIndex, CUTSTYLE);
        } else {
            // Any other value, such as "4" (attribute truncation in setAttUsingmode), shows all
            // four fields, which restores what mode 3 hid when the user switches from 3 to 4.
            formView.setChildVisible(Boolean.TRUE, rowIndex, LENGTH);
            formView.setChildVisible(Boolean.TRUE, rowIndex, ADDCHAR);
            formView.setChildVisible(Boolean.TRUE, rowIndex, ADDSTYLE);
            formView.setChildVisible(Boolean.TRUE, rowIndex, CUTSTYLE);
        }
    }

    /**
     * 根据属性类型 初始化一些默认的值
     */
    public void initDefaultValueFormEntry(int rowIndex, String attributetype, boolean isCreateNewData) {
        // The flag goes only to FieldUtil; rebuildEntryForChoseAttribute passes false.
        FieldUtil fieldUtil = new FieldUtil(formPlugin, dataModel, isCreateNewData);
        //设置默认初始化值、长度、步长和流水依据
        fieldUtil.setFieldValueWithDefault(INITIAL, rowIndex);
        // These four defaults are written for every type before the switch; the default values
        // themselves come from FieldUtil.
        fieldUtil.setFieldValueWithDefault(LENGTH, rowIndex);
        fieldUtil.setFieldValueWithDefault("step", rowIndex);
        fieldUtil.setFieldValueWithDefault("serialbasis", rowIndex);
        // Type-specific values are written after the common defaults, so they win: a random-number
        // row first gets the default length and then 8.
        CodeRuleEntryTypeEnum typeEnum = CodeRuleEntryTypeEnum.getEnums(attributetype);
        switch (typeEnum) {
            // Item and list rows both pass the list-field type string, which setAttUsingmode
            // treats the same way. It stores mode 3 before formatEntryFullValue parses it; in the
            // rebuild flow the reverse order would parse the value recoverEntry blanked.
            case TYPE_ITEM_FIELD:
            case TYPE_LIST_FIELD: {
                //设置属性取值方式的默认值
                setAttUsingmode(CodeRuleEntryTypeEnum.TYPE_LIST_FIELD.getTypeStr(), rowIndex, isCreateNewData);
                //更新长度分录的可见性
                formatEntryFullValue(rowIndex);
                break;
            }
            // In rebuildEntryForChoseAttribute this runs after formatEntry, so formatEntry's
            // enable of length does not undo this disable.
            case TYPE_RANDOM_NUMBER: {
                //随机数的长度为8
                fieldUtil.setFieldValue(LENGTH, "8", rowIndex);
                //随机数长度不可编辑
                formPlugin.getView().setEnable(Boolean.FALSE, rowIndex, LENGTH);
                break;
            }
            // Among the types with a case, sequence is the only one that keeps isnonbreak visible,
            // and the only one that gets a default for it here.
            case TYPE_SEQ:
                fieldUtil.setFieldValueWithDefault(ISNONBREAK, rowIndex);
                break;
            default:
                break;
        }
    }

    /**
     * 根据字段属性类型，设置相应的值
     *
     * @param modeStr  属性类型 枚举类:CodeRuleEntryTypeEnum
     * @param entryNum 分录号
     */
    private void setAttUsingmode(String modeStr, int entryNum, boolean isCreateNewData) {

        // The combo items are set on the control itself, with no row index, after the row value is
        // written.
        ComboEdit propertyField = formPlugin.getControl(ATTUSINGMODE);
        List<ComboItem> propertyItems = new ArrayList<>();
        CodeRuleEntryTypeEnum typeEnum = CodeRuleEntryTypeEnum.getEnums(modeStr);
        // For any type other than list or item, the list stays empty, the combo is given no items
        // and no row value is written.
        if (typeEnum == CodeRuleEntryTypeEnum.TYPE_LIST_FIELD || typeEnum == CodeRuleEntryTypeEnum.TYPE_ITEM_FIELD) {
            //列表字段或项目字段
            ComboItem comboItem1 = new ComboItem();
            comboItem1.setCaption(new LocaleString(ResManager.loadKDString("完整取值", "EntryUtil_0", "bos-coderule-formplugin", new Object[0])));
            // Stored values are text. formatEntryFullValue matches "3" as full value, and "4"
            // falls to its show-all branch.
            comboItem1.setValue("3");
            ComboItem comboItem2 = new ComboItem();
            comboItem2.setCaption(new LocaleString(ResManager.loadKDString("属性截断", "EntryUtil_1", "bos-coderule-formplugin", new Object[0])));
            comboItem2.setValue("4");
            propertyItems.add(comboItem1);
            propertyItems.add(comboItem2);
            FieldUtil fieldUtil = new FieldUtil(formPlugin, dataModel, isCreateNewData);
            // The default selection is full value, which makes formatEntryFullValue hide length.
            fieldUtil.setFieldValue(ATTUSINGMODE, "3", entryNum);
        }
        propertyField.setComboItems(propertyItems);
    }

    /**
     * Fills the combo named by fieldKey with separator choices from two parallel lists paired by
     * index, eleven entries each. The loop runs over the caption list, so both lists must stay the
     * same length. Only the first caption is localized, and its stored value is a fixed marker
     * text, not the caption.
     */
    public void initComboEditForSplitsign(String fieldKey) {
        ComboEdit propertyField = formPlugin.getControl(fieldKey);
        List<String> splitKeys = Arrays.asList(ResManager.loadKDString("空", "EntryUtil_2",
                "devbase-bos-coderule-formplugin", new Object[0]), "-", "@", "#", "$", "%", "^", "&", "*", "[", "]");
        List<String> splitValues = Arrays.asList("[SPECIAL_EMPTY_VALUE]", "-", "@", "#", "$", "%", "^", "&", "*", "[", "]");
        List<ComboItem> propertyItems = new ArrayList<>(splitKeys.size());
        for (int i = 0; i < splitKeys.size(); i++) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(splitKeys.get(i)));
            comboItem.setValue(splitValues.get(i));
            propertyItems.add(comboItem);
        }
        propertyField.setComboItems(propertyItems);
    }

    /**
     * Three passes over the rows. The first finds whether any row is a sequence, the second shows
     * or hides serialbasis on every row to match, and the third hides it again on sequence,
     * fixed-text, check-code and random-number rows. With rows [date, seq], the date row shows it
     * and the seq row does not; with no seq row, every row hides it; with zero rows, nothing is
     * done.
     */
    public void validateSerialBasis() {
        int rowCount = this.dataModel.getEntryRowCount(ENTRYENTITY);
        if (rowCount != 0) {
            boolean haveSerial = false;
            for (int i = 0; i < rowCount; i++) {
                // A null type is read as the text "null" and matches no type, so such a row does
                // not count as a sequence.
                String attributetype = String.valueOf(this.dataModel.getValue("attributetype", i));
                if (CodeRuleEntryTypeEnum.TYPE_SEQ.getTypeStr().equals(attributetype)) {
                    haveSerial = true;
                    break;
                }
            }
            CardEntry formView = formPlugin.getControl(ENTRYENTITY);
            for (int j = 0; j < rowCount; j++) {
                formView.setChildVisible(haveSerial, j, SERIALBASIS);
            }

            // Must run after the loop above, which may have just shown the field on these rows.
            for (int j = 0; j < rowCount; j++) {
                String attributetype = String.valueOf(this.dataModel.getValue("attributetype", j));
                if ((CodeRuleEntryTypeEnum.TYPE_SEQ.getTypeStr().equals(attributetype)) || (CodeRuleEntryTypeEnum.TYPE_FIX_TEXT.getTypeStr().equals(attributetype)) || (CodeRuleEntryTypeEnum.CHECK_CODE.getTypeStr().equals(attributetype)) || (CodeRuleEntryTypeEnum.TYPE_RANDOM_NUMBER.getTypeStr().equals(attributetype))) {
                    formView.setChildVisible(false, j, SERIALBASIS);
                }
            }
        }
    }

}
