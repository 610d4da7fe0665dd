/*
 * Keeps the code-segment rows of the edit form consistent and rebuilds the preview example after
 * each change. It works on the shared IDataModel's entryentity rows. Row layout is handed to
 * EntryUtil, type checks to AttributetypeUtil, and single-field writes to FieldUtil. Adding,
 * deleting or retyping a row is followed by renumbering the segment labels and recomputing the
 * example string, which is written to the example field. PageChangePlugin calls into it from
 * property-change and dialog-close events.
 */
package kd.bos.coderule.newedit;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.coderule.enums.SerialBasisEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

public class PageChangeEntryPlugin {

    /**
     * Key of the entry whose rows are the code segments.
     */
    public static final String ENTRYENTITY = "entryentity";

    public static final String SPLITSIGNENTRY = "splitsignentry";

    public static final String FORMAT = "format";

    private AbstractFormPlugin formPlugin;

    private IDataModel dataModel;

    private AttributetypeUtil attributetypeUtil;

    private EntryUtil entryUtil;

    /**
     * Both helpers are built on the same form plugin and model as this object, so every write
     * lands in the same entry rows.
     */
    public PageChangeEntryPlugin(AbstractFormPlugin formPlugin, IDataModel dataModel) {
        this.formPlugin = formPlugin;
        this.dataModel = dataModel;
        attributetypeUtil = new AttributetypeUtil(formPlugin, dataModel);
        entryUtil = new EntryUtil(formPlugin, dataModel);
    }

    /**
     * 根据是否流水号来改变下拉菜单中的选项
     */
    public void rebuildChoseByAttributetype(DynamicObject dynamicObject){
        String attributeType = "attributetype";
        int rowCount = dataModel.getEntryRowCount(ENTRYENTITY);

        for(int row=0; row<rowCount; row++){

            Object attributetypeValue = dataModel.getValue(attributeType, row);

            // A row falls back to fixed text in two cases: it is a sequence segment while the
            // rule's isserialnumber flag is off, or it is a check-code segment while ischeckcode
            // is off. For example, with isserialnumber false, a TYPE_SEQ row is rebuilt and its
            // attributetype is set to TYPE_FIX_TEXT.
            boolean validateBySeq = !dynamicObject.getBoolean("isserialnumber")
                    && attributetypeValue.toString().equals(CodeRuleEntryTypeEnum.TYPE_SEQ.getTypeStr());
            boolean validateByCode = !dynamicObject.getBoolean("ischeckcode")
                    && attributetypeValue.toString().equals(CodeRuleEntryTypeEnum.CHECK_CODE.getTypeStr());

            if(validateBySeq || validateByCode){
                // The row layout is rebuilt for fixed text first, and the attributetype value is
                // written after it.
                entryUtil.rebuildEntryForChoseAttribute(row, CodeRuleEntryTypeEnum.TYPE_FIX_TEXT.getTypeStr());
                new FieldUtil(formPlugin, dataModel).setFieldValue(attributeType, CodeRuleEntryTypeEnum.TYPE_FIX_TEXT.getTypeStr(), row);
            }
        }
    }

    /**
     * 分录中的编码段类型发生改变时重构编码段以展示不同的分录
     */
    public void changeByAttributetype(PropertyChangedArgs e, String proName) {
        // The current row is taken as the changed one. The new value is the first change-set
        // entry, parsed as an int, so a non-numeric value throws NumberFormatException.
        int row = dataModel.getEntryCurrentRowIndex(ENTRYENTITY);
        int rowCount = dataModel.getEntryRowCount(ENTRYENTITY);
        int attributetype = Integer.parseInt(String.valueOf(e.getChangeSet()[0].getNewValue()));
        CodeRuleEntryTypeEnum typeEnum = CodeRuleEntryTypeEnum.getEnums("" + attributetype);
        // On a failed check, validateFormChangeAttributetype has already put the old type back in
        // the row, so nothing more is done.
        if (!validateFormChangeAttributetype(e, proName, row, rowCount, typeEnum)) {
            return;
        }
        // Choosing a check-code segment writes the same special separator marker into
        // splitsignentry on every row, not only the current one.
        if(typeEnum==CodeRuleEntryTypeEnum.CHECK_CODE){
            for (int i = 0; i < rowCount; i++) {
                new FieldUtil(formPlugin, dataModel).setFieldValue(SPLITSIGNENTRY, "[SPECIAL_EMPTY_VALUE]", i);
            }
        }
        entryUtil.rebuildEntryForChoseAttribute(row, typeEnum.getTypeStr());
    }

    /**
     * 验证更改分录类型是否可选
     */
    private boolean validateFormChangeAttributetype(PropertyChangedArgs e, String proName, int row, int rowCount,
            CodeRuleEntryTypeEnum typeEnum) {
        boolean b = attributetypeUtil.validateAttributetypes(e, proName, row, rowCount, typeEnum);
        if (!b) {
            // A rejected change writes the change set's old value back into the same field and
            // row.
            new FieldUtil(formPlugin, dataModel).setFieldValue(proName, e.getChangeSet()[0].getOldValue().toString(), row);
        }
        return b;
    }

    /**
     * 新增编码段时的初始设置
     *
     */
    public void addEntry() {
        int rowCount = dataModel.getEntryRowCount(ENTRYENTITY);
        // The entry is capped at 20 segments. At 20 or more rows a tip is shown and no row is
        // created.
        if (rowCount >= 20) {
            formPlugin.getView().showTipNotification(
                    ResManager.loadKDString("编码段数量超过上限值, 无法继续新增。", "PageChangeEntryPlugin_4", "bos-coderule-formplugin"));
            return;
        }
        // The new row is laid out as fixed text. Serial basis is then rechecked across rows, and
        // the labels and example are refreshed to include the new row.
        int row = dataModel.createNewEntryRow(ENTRYENTITY);
        entryUtil.formatEntry(row, CodeRuleEntryTypeEnum.TYPE_FIX_TEXT.getTypeStr());
        entryUtil.validateSerialBasis();
        rebuildCodeRuleSeq();
        rebuildSimCode();
    }

    /**
     * 删除编码段时将后面的编码段名称向前移动
     *
     */
    public void delEntry() {
        int[] selectRows = ((EntryGrid)formPlugin.getView().getControl(ENTRYENTITY)).getSelectRows();
        if (selectRows.length == 0) {
            formPlugin.getView().showTipNotification(
                    ResManager.loadKDString("请选中分录再点击删除按钮。", "PageChangeEntryPlugin_5", "bos-coderule-formplugin"));
            return;
        }
        // 从后往前删除, 避免删除后行号前移导致删错行
        int[] sortedRows = selectRows.clone();
        // The copy is sorted ascending so the backward loop removes the largest index first. For
        // example, a selection of {3,1} becomes [1,3], and row 3 goes before row 1.
        Arrays.sort(sortedRows);
        for (int i = sortedRows.length - 1; i >= 0; i--) {
            dataModel.deleteEntryRow(ENTRYENTITY, sortedRows[i]);
        }
        // 设置分录中的分隔符不可见
        CardEntry formView = (CardEntry) formPlugin.getControl(ENTRYENTITY);
        // Only the splitsignentry child of row 0 is hidden, which after deletion is whichever
        // segment now comes first.
        formView.setChildVisible(false, 0, SPLITSIGNENTRY);
        rebuildCodeRuleSeq();
        rebuildSimCode();
    }

    /**
     * 设置编码段为第几编码段
     */
    public void rebuildCodeRuleSeq() {
        // Every row's labelapnum is rewritten from its position, so labels run without gaps after
        // inserts or deletes. Row i gets i + 1 passed through NumberUtil.toChinese, placed between
        // the two resource strings.
        int rowCount = dataModel.getEntryRowCount(ENTRYENTITY);
        if (rowCount > 0) {
            for (int i = 0; i < rowCount; i++) {
                dataModel.setValue("labelapnum",
                        ResManager.loadKDString("编码", "PageChangeEntryPlugin_2", "devbase-bos-coderule-formplugin")
                                + NumberUtil.toChinese("" + (i + 1))
                                + ResManager.loadKDString("段", "PageChangeEntryPlugin_3", "devbase-bos-coderule-formplugin"),
                        i);
            }
        }
    }

    /**
     * 计算并展示编码示例
     */
    public void rebuildSimCode() {
        // The example is rebuilt from scratch on each call by walking the rows in order.
        int rowCount = dataModel.getEntryRowCount(ENTRYENTITY);
        StringBuilder simCode = new StringBuilder();
        for (int row = 0; row < rowCount; row++) {
            Object serialbasisObj = dataModel.getValue("serialbasis", row);
            // Rows whose serial basis equals IS_BASIS_BUT_UNSHOW add nothing to the example, not
            // even a separator.
            if (SerialBasisEnum.IS_BASIS_BUT_UNSHOW.getType() == Integer.parseInt(serialbasisObj.toString())) {
                continue;
            }
            String attributetype = String.valueOf(dataModel.getValue("attributetype", row));
            CodeRuleEntryTypeEnum typeEnum = CodeRuleEntryTypeEnum.getEnums(attributetype);
            // 拼接分隔符
            if (row != 0 && simCode.length() > 0) {
                String splitsignentry = dataModel.getValue("splitsignentry", row).toString().trim();
                simCode.append(SplitsignUtil.convertSpecialToEmpty(splitsignentry));
            }
            switch (typeEnum) {
                case TYPE_FIX_TEXT:
                    simCode.append(dataModel.getValue("fixval", row));
                    break;
                case TYPE_SYSTEM_TIME_FIELD:
                    String systemDataFormat = String.valueOf(dataModel.getValue(FORMAT, row));
                    // System time applies the row's format pattern to the current moment, so the
                    // example follows the clock. A pattern SimpleDateFormat rejects throws
                    // IllegalArgumentException.
                    SimpleDateFormat systemDataSdf = new SimpleDateFormat(systemDataFormat);
                    simCode.append(systemDataSdf.format(new Date()));
                    break;
                case TYPE_DATE_FIELD:
                    String format = String.valueOf(dataModel.getValue(FORMAT, row));
                    SimpleDateFormat sdf = new SimpleDateFormat(format);

                    // A date field adds the current date in the row's pattern only when both the
                    // display text and the format are non-blank. Otherwise the segment contributes
                    // nothing.
                    if (!StringUtils.isBlank(dataModel.getValue("valueatributeshow", row).toString())
                            && !StringUtils.isBlank(dataModel.getValue(FORMAT, row).toString())) {
                        Date parse = new Date();
                        simCode.append(sdf.format(parse));
                    }
                    break;
                case TYPE_ITEM_FIELD:
                case TYPE_LIST_FIELD:
                    String attrVal = String.valueOf(dataModel.getValue("valueatributeshow", row));
                    simCode.append(attrVal);
                    break;
                case TYPE_RANDOM_NUMBER:
                    // Random numbers are shown as one X per unit of length; length 4 gives XXXX.
                    Object lengthObj = dataModel.getValue("length", row);
                    for (int j = 0; j < Integer.parseInt(lengthObj.toString()); j++) {
                        simCode.append('X');
                    }
                    break;
                case TYPE_SEQ:
                    int length = Integer.parseInt(String.valueOf(dataModel.getValue("length", row)));
                    String initial = String.valueOf(dataModel.getValue("initial", row));
                    // A sequence is zero-padded on the left to length, and an initial value longer
                    // than length is replaced by 1. Length 4 with initial 12 gives 0012; length 2
                    // with initial 123 gives 01.
                    if (initial.length() > length) {
                        initial = "1";
                    }
                    for (int j = 0; j < length - initial.length(); j++) {
                        simCode.append('0');
                    }
                    simCode.append(initial);
                    break;
                case CHECK_CODE:
                    simCode.append(dataModel.getValue("checkcode", row));
                    break;
                default:
                    break;
            }
        }
        // The result goes to the header example field, not to a row.
        dataModel.setValue("example", simCode.toString());
    }
}
