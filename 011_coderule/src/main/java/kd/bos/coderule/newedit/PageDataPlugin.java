/*
 * Checks and stores a code-rule definition edited on a form. checkData reads the header fields and
 * segment rows from the data model, appends the first problem it finds to a StringBuilder and
 * returns false. save writes the rule: saveData inserts a new bos_coderule record or updates the
 * stored one, and in both paths the segment rows are written afterwards through
 * PageDataEntryPlugin. The page cache supplies the base object and flags the form does not show,
 * the model supplies the edited values, and the form plugin's view shows the notifications. save
 * never calls checkData, so the segment rules are enforced only when a caller runs checkData
 * first.
 */
package kd.bos.coderule.newedit;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.coderule.util.AppLogUtil;
import kd.bos.coderule.util.CodeRuleUtils;
import kd.bos.coderule.util.CommonUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PageDataPlugin {
    /**
     * Keys into the form's data model: FIXVAL, ADDCHAR, ATTRIBUTETYPE, FORMAT, LENGTH and
     * ISNONBREAK are read per row of ENTRYENTITY, while BIZOBJECTID, SPLITSIGN, APPMODE,
     * ISADDVIEW, ISMODIFIABLE and ISUNIQUE are read as header values.
     */
    public static final String ENABLE = "enable";
    public static final String ENTRYENTITY = "entryentity";
    //编码设置entryentity各字段
    public static final String FIXVAL = "fixval";
    public static final String ADDCHAR = "addchar";
    public static final String ATTRIBUTETYPE = "attributetype";
    public static final String FORMAT = "format";
    public static final String LENGTH = "length";
    public static final String NUMBER = "number";
    public static final String BIZOBJECTID = "bizobjectid";
    public static final String SPLITSIGN = "splitsign";
    public static final String APPMODE = "appmode";
    public static final String ISADDVIEW = "isaddview";  //适应新增态
    public static final String ISMODIFIABLE = "ismodifiable";
    public static final String ISUNIQUE = "isunique"; //是否唯一性
    public static final String ISNONBREAK = "isnonbreak"; //流水号连续

    /**
     * Source of the view used for notifications, of the page-cached rule object and of the appmode
     * control looked up in convertAppModeValue.
     */
    private AbstractFormPlugin formPlugin;
    private IDataModel dataModel;
    private PageDataEntryPlugin pageDataEntryPlugin;

    /**
     * The entry helper is built on the same data model, so it writes exactly the rows that
     * checkData validated.
     */
    public PageDataPlugin(AbstractFormPlugin formPlugin, IDataModel dataModel) {
        super();
        this.formPlugin = formPlugin;
        this.dataModel = dataModel;
        pageDataEntryPlugin = new PageDataEntryPlugin(dataModel);
    }

    /**
     * Saves the rule shown on the form, unless an existing enabled rule would clash with another
     * rule on the same business object; bizobject supplies the id used for that clash check.
     */
    public void save(String codeRuleId, DynamicObject bizobject) {
        ILocaleString ruleName = (ILocaleString) dataModel.getValue("name");
        // Only an existing rule (non-blank id other than "0") whose cached copy is enabled gets
        // the clash check; a new or disabled rule goes straight to saveData.
        if (StringUtils.isNotBlank(codeRuleId) && !"0".equals(codeRuleId)) {
            boolean enable = PageCacheUtil.getDynamicObjectFromPageCache(formPlugin).getBoolean("enable");
            if (enable) {
                String str = CodeRuleUtils.isDuplicateCodeRule(bizobject.getString("id"), codeRuleId, null, null
                );
                // A non-blank message from isDuplicateCodeRule means a conflicting rule exists; it
                // is shown and nothing is written.
                if (StringUtils.isNotBlank(str)) {
                    formPlugin.getView().showErrorNotification(str);
                    return;
                }
            }
        }
        // The id returned by saveData is written back so the next save takes the update path, and
        // the dirty flag is cleared so the form no longer counts as changed.
        String id = saveData();
        dataModel.setValue("id", id);
        dataModel.setDataChanged(false);
    }

    /**
     * Returns true only when every check passes; on failure, errMsg gets one message and the
     * method returns at once. The checks run in this order: at least one segment, name, name
     * uniqueness, number, then each row in order, then a last rule across rows.
     */
    public boolean checkData(StringBuilder errMsg) {
        int rowCount = dataModel.getEntryRowCount(ENTRYENTITY);
        if (rowCount == 0) {
            errMsg.append(
                    ResManager.loadKDString("至少需要一条编码规则分段。",
                            "PageDataPlugin_27", "bos-coderule-formplugin"));
            return false;
        }
        ILocaleString ruleName = (ILocaleString) dataModel.getValue("name");
        // A name counts as missing when its locale value is null, the literal text "null", or only
        // whitespace.
        if (ruleName.getLocaleValue() == null ||
                "null".equals(ruleName.getLocaleValue()) || ruleName.getLocaleValue().trim().length() == 0) {
            errMsg.append(
                    ResManager.loadKDString(
                            "“规则名称”不能为空。",
                            "PageDataPlugin_28",
                            "bos-coderule-formplugin"));
            return false;
        }

        // The helper returns true when it found a problem, the reverse of checkData's own return
        // value.
        if (checkCodeRuleName(errMsg, ruleName)) {
            return false;
        }

        // 校验规则编码
        if (checkCodeRuleNumber(errMsg)) {
            return false;
        }

        // seqTypeNum and randomTypeNum feed the final rule that a sequence or random segment must
        // exist. isNumber becomes false when a fixed text is not all digits or a date format has a
        // character other than a letter or digit. numLen sums the known lengths of earlier
        // segments and becomes -1 once a length cannot be known.
        int seqTypeNum = 0;
        int randomTypeNum = 0;
        boolean isNumber = true;
        int numLen = 0;
        String splitCountStr = "";

        for (int row = 0; row < rowCount; row++) {
            int entryNum = row;
            // splitCountStr is the 1-based segment number, converted by NumberUtil.toChinese, and
            // is used only inside error messages.
            splitCountStr = NumberUtil.toChinese(String.valueOf(entryNum + 1));
            String fixval = (String) dataModel.getValue(FIXVAL, entryNum);
            String addchar = (String) dataModel.getValue(ADDCHAR, entryNum);
            // The "!" character is refused in the set value and in the padding symbol of every
            // segment, before any type-specific check runs.
            if (StringUtils.isNotBlank(fixval) && fixval.contains("!")) {
                errMsg
                        .append(ResManager.loadKDString("“编码", "PageDataPlugin_29", "bos-coderule-formplugin")).append(splitCountStr)
                        .append(ResManager.loadKDString("段”的“设置值”不可包含符号“!”", "PageDataPlugin_30", "bos-coderule-formplugin"));
                return false;
            }
            if (StringUtils.isNotBlank(addchar) && addchar.contains("!")) {
                errMsg
                        .append(ResManager.loadKDString("“编码", "PageDataPlugin_29", "bos-coderule-formplugin")).append(splitCountStr)
                        .append(ResManager.loadKDString("段”的“补位符号”不可包含符号“!”", "PageDataPlugin_31", "bos-coderule-formplugin"));
                return false;
            }
            // String.valueOf makes a null attribute type the text "null" rather than throwing
            // here.
            String attributetype = String.valueOf(dataModel.getValue(ATTRIBUTETYPE, entryNum));
            CodeRuleEntryTypeEnum typeEnum = CodeRuleEntryTypeEnum.getEnums(attributetype);
            switch (typeEnum) {
                case TYPE_FIX_TEXT:
                    if (isEmpty(dataModel.getValue(FIXVAL, entryNum))) {
                        errMsg
                                .append(ResManager.loadKDString("“编码", "PageDataPlugin_29", "bos-coderule-formplugin"))
                                .append(splitCountStr)
                                .append(ResManager.loadKDString("段”的“设置值”不能为空。", "PageDataPlugin_32", "bos-coderule-formplugin"));
                        return false;
                    }
                    // Once isNumber is false it is not re-tested, so a single non-digit fixed text
                    // such as "A1" keeps it false for the rest of the loop.
                    if (isNumber) {
                        isNumber = validationNum(dataModel.getValue(FIXVAL, entryNum).toString());
                    }
                    // Fixed text adds its own length, for example "01" adds 2 to numLen, unless an
                    // earlier segment already set numLen to -1.
                    if (numLen >= 0) {
                        numLen += dataModel.getValue(FIXVAL, entryNum).toString().length();
                    }
                    break;
                case TYPE_RANDOM_NUMBER:
                    randomTypeNum++;
                    break;
                case TYPE_SYSTEM_TIME_FIELD:
                    if (isEmpty(dataModel.getValue(FORMAT, entryNum))) {
                        errMsg
                                .append(ResManager.loadKDString("“编码", "PageDataPlugin_29", "bos-coderule-formplugin"))
                                .append(splitCountStr)
                                .append(ResManager.loadKDString("段”的“显示格式”不能为空。", "PageDataPlugin_33", "bos-coderule-formplugin"));
                        return false;
                    }
                    // A system-time format made only of letters and digits, such as "yyyyMMdd",
                    // adds its 8 characters to numLen. A format with any other character, such as
                    // "yyyy-MM", sets isNumber to false and numLen to -1, and the break leaves the
                    // switch for this row.
                    if (numLen != -1) {
                        String dateStr = dataModel.getValue(FORMAT, entryNum).toString();
                        if (!validationDateNum(dateStr)) {
                            isNumber = false;
                            numLen = -1;
                            break;
                        }
                        numLen += dateStr.length();
                    }
                    break;
                case TYPE_DATE_FIELD:
                    if (isEmpty(dataModel.getValue(FORMAT, entryNum))) {
                        errMsg
                                .append(ResManager.loadKDString("“编码", "PageDataPlugin_29", "bos-coderule-formplugin"))
                                .append(splitCountStr)
                                .append(ResManager.loadKDString("段”的“显示格式”不能为空。", "PageDataPlugin_33", "bos-coderule-formplugin"));
                        return false;
                    }
                    // A date-field segment also needs a value source, unlike a system-time
                    // segment.
                    if (isEmpty(dataModel.getValue("valueatributeshow", entryNum))) {
                        errMsg
                                .append(ResManager.loadKDString("“编码", "PageDataPlugin_29", "bos-coderule-formplugin"))
                                .append(splitCountStr)
                                .append(ResManager.loadKDString("段”的“编码来源”不能为空。", "PageDataPlugin_34", "bos-coderule-formplugin"));
                        return false;
                    }
                    if (numLen != -1) {
                        // Same length rule as for the system-time case: letters and digits only
                        // add to numLen, anything else marks the code as non-numeric and of
                        // unknown length.
                        String dateStr = dataModel.getValue(FORMAT, entryNum).toString();
                        if (!validationDateNum(dateStr)) {
                            isNumber = false;
                            numLen = -1;
                            break;
                        }
                        numLen += dateStr.length();
                    }
                    break;
                case TYPE_ITEM_FIELD:
                case TYPE_LIST_FIELD:
                    // Item and list field segments must name the source they take their value
                    // from.
                    if (isEmpty(dataModel.getValue("valueatributeshow", entryNum))) {
                        errMsg
                                .append(ResManager.loadKDString("“编码", "PageDataPlugin_29", "bos-coderule-formplugin"))
                                .append(splitCountStr)
                                .append(ResManager.loadKDString("段”的“编码来源”不能为空。", "PageDataPlugin_34", "bos-coderule-formplugin"));
                        return false;
                    }

                    // Padding, cutting and length are required only in using mode 4. addchar,
                    // addstyle and cutstyle fail only when they are present but blank, so a null
                    // value passes; a length of 0 always fails.
                    int attusingmode = Integer.parseInt(String.valueOf(dataModel.getValue("attusingmode", entryNum)));
                    if (attusingmode == 4) {
                        if (null != dataModel.getValue(ADDCHAR, entryNum)) {
                            if (isEmpty(dataModel.getValue(ADDCHAR, entryNum))) {
                                errMsg
                                        .append(ResManager.loadKDString("“编码", "PageDataPlugin_29", "bos-coderule-formplugin"))
                                        .append(splitCountStr)
                                        .append(ResManager.loadKDString("段”的“补位符号”不能为空。", "PageDataPlugin_35", "bos-coderule-formplugin"));
                                return false;
                            }
                        }
                        if (null != dataModel.getValue("addstyle", entryNum)) {
                            if (isEmpty(dataModel.getValue("addstyle", entryNum))) {
                                errMsg
                                        .append(ResManager.loadKDString("“编码", "PageDataPlugin_29", "bos-coderule-formplugin"))
                                        .append(splitCountStr)
                                        .append(ResManager.loadKDString("段”的“补位栏”不能为空。", "PageDataPlugin_36", "bos-coderule-formplugin"));
                                return false;
                            }
                        }
                        if (null != dataModel.getValue("cutstyle", entryNum)) {
                            if (isEmpty(dataModel.getValue("cutstyle", entryNum))) {
                                errMsg
                                        .append(ResManager.loadKDString("“编码", "PageDataPlugin_29", "bos-coderule-formplugin"))
                                        .append(splitCountStr)
                                        .append(ResManager.loadKDString("段”的“截去栏”不能为空。", "PageDataPlugin_37", "bos-coderule-formplugin"));
                                return false;
                            }
                        }
                        if (Integer.parseInt(dataModel.getValue(LENGTH, entryNum).toString()) == 0) {
                            errMsg
                                    .append(ResManager.loadKDString("“编码", "PageDataPlugin_29", "bos-coderule-formplugin"))
                                    .append(splitCountStr)
                                    .append(ResManager.loadKDString("段”的“长度”不能为空。", "PageDataPlugin_38", "bos-coderule-formplugin"));
                            return false;
                        }
                    }

                    // The text of an item or list value has no fixed length, so numLen becomes -1
                    // and the check-code length limit below no longer applies. isNumber is left
                    // unchanged.
                    numLen = -1;
                    break;
                case TYPE_SEQ:
                    seqTypeNum++;
                    // Step, initial value and length of a sequence are numbers, and 0 in any of
                    // them counts as not filled in.
                    if (Integer.parseInt(dataModel.getValue("step", entryNum).toString()) == 0) {
                        errMsg
                                .append(ResManager.loadKDString("“编码", "PageDataPlugin_29", "bos-coderule-formplugin"))
                                .append(splitCountStr)
                                .append(ResManager.loadKDString("段”的“步长”不能为空。", "PageDataPlugin_39", "bos-coderule-formplugin"));
                        return false;
                    }
                    if (Integer.parseInt(dataModel.getValue("initial", entryNum).toString()) == 0) {
                        errMsg
                                .append(ResManager.loadKDString("“编码", "PageDataPlugin_29", "bos-coderule-formplugin"))
                                .append(splitCountStr)
                                .append(ResManager.loadKDString("段”的“起始值”不能为空。", "PageDataPlugin_40", "bos-coderule-formplugin"));
                        return false;
                    }
                    if (Integer.parseInt(dataModel.getValue(LENGTH, entryNum).toString()) == 0) {
                        errMsg
                                .append(ResManager.loadKDString("“编码", "PageDataPlugin_29", "bos-coderule-formplugin"))
                                .append(splitCountStr)
                                .append(ResManager.loadKDString("段”的“长度”不能为空。", "PageDataPlugin_38", "bos-coderule-formplugin"));
                        return false;
                    }
                    // The digits of the start value must fit in the length: initial 100 with
                    // length 2 gives 3 > 2 and fails, while initial 1 with length 3 passes.
                    if (dataModel.getValue("initial", entryNum).toString().length() >
                            Integer.parseInt(dataModel.getValue(LENGTH, entryNum).toString())) {
                        errMsg
                                .append(ResManager.loadKDString("“编码", "PageDataPlugin_29", "bos-coderule-formplugin"))
                                .append(splitCountStr)
                                .append(ResManager.loadKDString("段”的“起始值”位数要小于等于“长度”。", "PageDataPlugin_41", "bos-coderule-formplugin"));
                        return false;
                    }
                    // A sequence adds its declared length, not its start value's length, to
                    // numLen.
                    if (numLen >= 0) {
                        numLen += Integer.parseInt(dataModel.getValue(LENGTH, entryNum).toString());
                    }
                    break;
                case CHECK_CODE:
                    // A check code must be the last row, so the rows before it have already set
                    // isNumber and numLen when the checks below read them.
                    if (row + 1 < rowCount) {
                        errMsg.append(
                                ResManager.loadKDString(
                                        "“校验码”只能被设置为最后一段。",
                                        "PageDataPlugin_42",
                                        "bos-coderule-formplugin"));
                        return false;
                    }
                    // The separator of every row after the first is checked, after conversion by
                    // SplitsignUtil.convertSpecialToEmpty; row 0 is skipped.
                    for (int j = 1; j < rowCount; j++) {
                        String isSplitSign = dataModel.getValue("splitsignentry", j).toString();
                        isSplitSign = SplitsignUtil.convertSpecialToEmpty(isSplitSign);
                        if (StringUtils.isNotBlank(isSplitSign)) {
                            errMsg.append(
                                    ResManager.loadKDString(
                                            "此规则定义了“校验码”，请去掉“段间分隔符”。",
                                            "PageDataPlugin_43",
                                            "bos-coderule-formplugin"));
                            return false;
                        }
                    }
                    // This test fires when an earlier fixed text or date segment is not made only
                    // of digits.
                    if (!isNumber) {
                        errMsg.append(
                                ResManager.loadKDString(
                                        "本规则定义了“校验码”，编码中不能存在除数字以外的其他字符。",
                                        "PageDataPlugin_44",
                                        "bos-coderule-formplugin"));
                        return false;
                    }
                    // Example: fixed "01" (2) + "yyyyMMdd" (8) + sequence length 3 gives numLen
                    // 13, which passes, and a fourth digit would fail. A numLen of -1 always
                    // passes this test.
                    if (numLen > 13) {
                        errMsg.append(
                                ResManager.loadKDString(
                                        "编码长度不符合“校验码”长度要求(“校验码”前有12位)。",
                                        "PageDataPlugin_45",
                                        "bos-coderule-formplugin"));
                        return false;
                    }
                    break;
                default:
                    break;
            }
        }
        // Checked only after all rows: a rule made only of fixed, date, field or check-code
        // segments is refused.
        if (randomTypeNum == 0 && seqTypeNum == 0) {
            errMsg.append(ResManager.loadKDString("规则中必须包含一段“随机码”或者“流水号”类型的编码段。", "PageDataPlugin_46", "bos-coderule-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Looks for another bos_coderule record with the same locale name value and returns true if
     * one exists.
     */
    private boolean checkCodeRuleName(StringBuilder errMsg, ILocaleString ruleName) {
        QFilter[] qFilter = new QFilter[2];
        qFilter[0] = new QFilter("name", "=", ruleName.getLocaleValue());

        String codeRuleId = (String) dataModel.getValue("id");
        // For an existing rule its own id is excluded, so re-saving without a rename does not
        // match itself; for a new rule the second filter slot stays null.
        if (StringUtils.isNotBlank(codeRuleId)) {  // 非新增状态
            qFilter[1] = new QFilter("id", "!=", codeRuleId);
        }
        DynamicObject[] dot = BusinessDataServiceHelper.load("bos_coderule", "id,name", qFilter);
        if (null != dot && dot.length > 0) {
            errMsg.append(
                    ResManager.loadKDString("“规则名称”不能重复。",
                            "PageDataPlugin_47",
                            "bos-coderule-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * Returns true on a problem: a blank number, or another bos_coderule record that already uses
     * it.
     */
    private boolean checkCodeRuleNumber(StringBuilder errMsg) {
        QFilter[] qFilter = new QFilter[2];
        Object numberObj = dataModel.getValue("number");
        // Concatenating with "" turns a non-String number value into text before the blank test
        // and the filter.
        if (numberObj == null || StringUtils.isBlank("" + numberObj)) {
            errMsg.append(
                    ResManager.loadKDString("“规则编码”不能为空。",
                            "PageDataPlugin_48",
                            "bos-coderule-formplugin"));
            return true;
        }
        qFilter[0] = new QFilter("number", "=", "" + numberObj);

        String codeRuleId = (String) dataModel.getValue("id");
        if (StringUtils.isNotBlank(codeRuleId)) {  // 非新增状态
            qFilter[1] = new QFilter("id", "!=", codeRuleId);
        }
        DynamicObject[] dot = BusinessDataServiceHelper.load("bos_coderule", "id,number", qFilter);
        if (null != dot && dot.length > 0) {
            errMsg.append(
                    ResManager.loadKDString("“规则编码”不能重复。",
                            "PageDataPlugin_49",
                            "bos-coderule-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * Accepts one or more ASCII letters or digits and nothing else, so "yyyyMMdd" passes and
     * "yyyy/MM" or "" fails.
     */
    private boolean validationDateNum(String dateStr) {
        String str = "^[A-Za-z0-9]+$";
        Pattern p = Pattern.compile(str);
        Matcher m = p.matcher(dateStr);
        return m.matches();
    }

    /**
     * The star allows an empty string, so "" passes as well as "0123"; any other character, such
     * as "A01", fails.
     */
    private boolean validationNum(String substring) {
        String str = "^[0-9]*$";
        Pattern p = Pattern.compile(str);
        Matcher m = p.matcher(substring);
        return m.matches();
    }

    /**
     * Anything whose string form is blank after trimming counts as empty; a number 0 becomes "0"
     * and is not empty.
     */
    private boolean isEmpty(Object obj) {
        return obj == null || String.valueOf(obj).trim().length() == 0;
    }

    /**
     * A blank model id means the rule was never stored: the insert path returns a newly generated
     * id, while the update path keeps the given one.
     */
    private String saveData() {
        String id = (String) dataModel.getValue("id");
        if (id == null || id.trim().length() == 0) {
            id = saveDataForInsert();
        } else {
            saveDataForUpdate(id);
        }
        return id;
    }

    private String saveDataForInsert() {
        DynamicObject dynamicObject = PageCacheUtil.getDynamicObjectFromPageCache(formPlugin);
        // The cached object is cloned and the clone is what gets saved, so the page cache itself
        // is not modified here.
        dynamicObject = (DynamicObject) new CloneUtils(false, true).clone(dynamicObject);
        // the segments are the form's, written by saveCodeRuleEntry; a copied rule's own rows are not kept
        dynamicObject.getDynamicObjectCollection("ruleentry").clear();

        // Header values come straight from the form. ctrlmode "1" and status "C" are fixed for
        // every new rule.
        dynamicObject.set("bizobjectid", dataModel.getValue(BIZOBJECTID));
        dynamicObject.set("name", dataModel.getValue("name"));
        dynamicObject.set("splitsign", SplitsignUtil.convertSpecialToEmpty(dataModel.getValue(SPLITSIGN).toString()));
        dynamicObject.set("appmode", dataModel.getValue(APPMODE));
        dynamicObject.set("ctrlmode", "1");
        dynamicObject.set("status", "C");
        dynamicObject.set("creator", RequestContext.get().getUserId());
        dynamicObject.set("modifier", RequestContext.get().getUserId());
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("modifytime", new Date());
        // A new rule starts disabled and is enabled further down only if no clashing rule is
        // found.
        dynamicObject.set("enable", 0);
        dynamicObject.set("number", dataModel.getValue("number"));
        dynamicObject.set("isaddview", dataModel.getValue(ISADDVIEW));
        dynamicObject.set("ismodifiable", dataModel.getValue(ISMODIFIABLE));
        dynamicObject.set("isunique", dataModel.getValue(ISUNIQUE));

        // The continuity flag is taken from the first sequence row only; with no sequence row it
        // stays false.
        boolean isnonbreak = false; // 默认是不连续
        int rowCount = dataModel.getEntryRowCount(ENTRYENTITY);
        if (rowCount != 0) {
            for (int row = 0; row < rowCount; row++) {
                Object attributetype = dataModel.getValue(ATTRIBUTETYPE, row);
                if (attributetype.toString().equalsIgnoreCase(CodeRuleEntryTypeEnum.TYPE_SEQ.getTypeStr())) {
                    isnonbreak = (boolean) dataModel.getValue(ISNONBREAK, row);
                    break;
                }
            }
        }
        dynamicObject.set("isnonbreak", isnonbreak);

        // The same generated string is used both as id and as masterid.
        String genStringId = DBServiceHelper.genStringId();
        dynamicObject.set("id", genStringId);
        dynamicObject.set("masterid", genStringId);
        // Runs after the form flags are set, so when appmode is 1, 2 or 3 its values for
        // isaddview, ismodifiable and isnonbreak win.
        convertAppModeValue(dataModel, dynamicObject);
        // The header is saved before the segments so that saveCodeRuleEntry writes rows for a rule
        // that is already stored under this id.
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        pageDataEntryPlugin.saveCodeRuleEntry(dynamicObject);

        String id = dynamicObject.getString("id");

        DynamicObject bizobject = dynamicObject.getDynamicObject(BIZOBJECTID);
        boolean isSuccess = true;
        // The clash check runs only when a business object is set. If it finds no clash, the rule
        // is switched to enabled and saved a second time; otherwise the rule stays disabled and
        // the user gets a tip instead of the success message.
        if (bizobject != null) {
            String msg = CodeRuleUtils.isDuplicateCodeRule(bizobject.getString("id"), id, null, null
            );
            if (StringUtils.isBlank(msg)) {
                dynamicObject.set("enable", 1);
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            } else {
                formPlugin.getView().showTipNotification(
                        ResManager.loadKDString("已存在相同适用条件的编码规则，当前编码规则保存为禁用状态。", "PageDataPlugin_50", "bos-coderule-formplugin"));
                isSuccess = false;
            }
        }
        if (isSuccess) {
            formPlugin.getView().showSuccessNotification(
                    ResManager.loadKDString(
                            "保存成功。",
                            "PageDataPlugin_51",
                            "bos-coderule-formplugin"),
                    1000);
        }
        return id;
    }

    /**
     * Sets the three behaviour flags on dynamicObject from the appmode value, but only when the
     * form has an appmode control. Values 1, 2 and 3 give isaddview/ismodifiable/isnonbreak of
     * 0/0/1, 1/0/0 and 1/1/0; any other or blank value leaves the flags as they were.
     */
    private void convertAppModeValue(IDataModel dataModel, DynamicObject dynamicObject) {
        Control control = formPlugin.getControl(APPMODE);
        if (control == null) {
            return;
        }
        Object appmodeObj = dataModel.getValue(APPMODE);
        if (appmodeObj != null) {
            String appmode = appmodeObj.toString();
            if (StringUtils.isNotBlank(appmode)) {
                if ("1".equals(appmode)) {
                    dynamicObject.set("isaddview", 0);
                    dynamicObject.set("ismodifiable", 0);
                    dynamicObject.set("isnonbreak", 1);
                } else if ("2".equals(appmode)) {
                    dynamicObject.set("isaddview", 1);
                    dynamicObject.set("ismodifiable", 0);
                    dynamicObject.set("isnonbreak", 0);
                } else if ("3".equals(appmode)) {
                    dynamicObject.set("isaddview", 1);
                    dynamicObject.set("ismodifiable", 1);
                    dynamicObject.set("isnonbreak", 0);
                }
            }
        }
    }

    /**
     * Loads the stored record by id and copies the edited header values onto it. Flags the form
     * does not edit come from the page-cached object. The segment rows are then deleted and
     * written again from the form.
     */
    private void saveDataForUpdate(String id) {
        DynamicObject dynamicObject = PageCacheUtil.getDynamicObjectFromPageCache(formPlugin);
        // The stored record, not the cached one, is the object saved, so fields that are not set
        // below keep their stored values.
        DynamicObject updateCoderule = BusinessDataServiceHelper.loadSingle(id, "bos_coderule");
        updateCoderule.set(BIZOBJECTID, dataModel.getValue(BIZOBJECTID));
        updateCoderule.set("name", dataModel.getValue("name"));
        updateCoderule.set("number", dataModel.getValue("number"));
        updateCoderule.set(SPLITSIGN, SplitsignUtil.convertSpecialToEmpty(dataModel.getValue(SPLITSIGN).toString()));
        updateCoderule.set(APPMODE, dataModel.getValue(APPMODE));
        updateCoderule.set("modifier", RequestContext.get().getUserId());
        updateCoderule.set("modifytime", new Date());
        updateCoderule.set("isaddview", dataModel.getValue(ISADDVIEW));
        updateCoderule.set("ismodifiable", dataModel.getValue(ISMODIFIABLE));
        updateCoderule.set("isunique", dataModel.getValue(ISUNIQUE));

        boolean isnonbreak = false; // 默认是不连续
        int rowCount = dataModel.getEntryRowCount(ENTRYENTITY);
        if (rowCount != 0) {
            for (int row = 0; row < rowCount; row++) {
                Object attributetype = dataModel.getValue(ATTRIBUTETYPE, row);
                if (attributetype.toString().equalsIgnoreCase(CodeRuleEntryTypeEnum.TYPE_SEQ.getTypeStr())) {
                    isnonbreak = (boolean) dataModel.getValue(ISNONBREAK, row);
                    break;
                }
            }
        }
        updateCoderule.set("isnonbreak", isnonbreak);


        // These switches are copied from the page-cached rule, not from the form fields.
        updateCoderule.set("isserialnumber", dynamicObject.getBoolean("isserialnumber"));
        updateCoderule.set("islog", dynamicObject.getBoolean("islog"));
        updateCoderule.set("isapporg", dynamicObject.getBoolean("isapporg"));
        updateCoderule.set("isappcondition", dynamicObject.getBoolean("isappcondition"));
        updateCoderule.set("isupdaterecover", dynamicObject.getBoolean("isupdaterecover"));
        updateCoderule.set("ischeckcode", dynamicObject.getBoolean("ischeckcode"));
        // Called after the form flags and isnonbreak are set, so a known appmode value overrides
        // them, as on insert.
        convertAppModeValue(dataModel, updateCoderule);
        //高性能标识进行还原
        boolean isfast = dynamicObject.getBoolean("isfast");
        if (isfast) {
            Object name = dataModel.getValue("name");
            String nameStr = name.toString();
            if (nameStr.indexOf(ResManager.loadKDString("【高性能】", "PageDataPlugin_52", "bos-coderule-formplugin")) != -1) {
                nameStr = nameStr.replaceAll(ResManager.loadKDString("【高性能】", "PageDataPlugin_52", "bos-coderule-formplugin"), "");
            }
            updateCoderule.set("name", nameStr);
        }

        // The header is saved first. deleteEntryById then removes all old segment rows for this
        // id, and saveCodeRuleEntry writes the current ones, so the stored rows match the form.
        SaveServiceHelper.save(updateCoderule.getDataEntityType(), new DynamicObject[]{updateCoderule});
        deleteEntryById(id);
        pageDataEntryPlugin.saveCodeRuleEntry(updateCoderule);
        formPlugin.getView().showSuccessNotification(
                ResManager.loadKDString("保存成功。", "PageDataPlugin_51", "bos-coderule-formplugin"),
                1000);
        // An application log entry is written with the cached object, the rule id, the saved name
        // and a localized "edit rule" action text.
        AppLogUtil.insertAppLog(dynamicObject, id,
                CommonUtil
                        .getDynamicObjProperties(updateCoderule, "name").toString(),
                ResManager.loadKDString("编辑规则", "PageDataPlugin_53", "bos-coderule-formplugin"), "");
    }

    /**
     * 对某规则按照主键Id删除T_CR_CODERULEENTRY表数据
     */
    private void deleteEntryById(String coderuleId) {
        // The delete runs in its own new transaction, which commits or rolls back on its own,
        // apart from any transaction the caller holds. A failure is caught and the transaction is
        // marked for rollback, but the exception is not passed on, so saveDataForUpdate goes on to
        // write the entries anyway.
        try (TXHandle h = TX.requiresNew()) {
            try {
                String sql = "delete from t_cr_coderuleentry where fid = ?";
                DB.execute(DBRoute.basedata, sql, new Object[]{coderuleId});
            } catch (Exception e) {
                // 设置“回滚标记”只对当前事务有效
                h.markRollback();
            }
        }
    }

}
