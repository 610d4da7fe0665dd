/*
 * Builds, checks, recycles and exports document numbers from code rules. A rule is an ordered list
 * of entries: fixed text, system or field dates, field values, random digits, one serial segment
 * and an EAN-13 check digit. getNumber builds one number segment by segment and fetches the serial
 * from a CodeRuleSigner in its own transaction. The batch paths group objects by rule and sort
 * item through GroupHandler, build each number around a placeholder, then swap in serials fetched
 * in one call. Recycling and deleteBreakNumbers keep freed serials in bos_coderule_intermitno, and
 * the import paths raise the stored maximum serial per rule and sort item. Export turns each
 * enabled rule's rows in the t_cr_* tables into literal DELETE and INSERT statements.
 */
package kd.bos.coderule.service;

import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.coderule.adaptor.CodeRuleSigner;
import kd.bos.coderule.adaptor.CodeRuleSignerFactory;
import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.CoderuleFile;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.coderule.constant.CodeRuleConstant;
import kd.bos.coderule.domain.CodeRuleSqlExportDTO;
import kd.bos.coderule.domain.GroupHandlerDataEntity;
import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.coderule.handler.GroupHandler;
import kd.bos.coderule.handler.SyncHandler;
import kd.bos.coderule.handler.TraceHandler;
import kd.bos.coderule.handler.TransactionHandler;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.coderule.util.AppLogUtil;
import kd.bos.coderule.util.CodeRuleInfoBuilder;
import kd.bos.coderule.util.CodeRuleInfoUtil;
import kd.bos.coderule.util.CodeRuleNumberDTO;
import kd.bos.coderule.util.CodeRuleSerialNumUtil;
import kd.bos.coderule.util.CommonUtil;
import kd.bos.coderule.util.GroupHandlerUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections4.CollectionUtils;

public class CodeRuleServiceImp implements ICodeRuleService, CodeRuleConstant
{
    private static final Log logger = LogFactory.getLog(CodeRuleServiceImp.class);
    
    /**
     * Same entity name as the "bos_coderule_maxserial" literal used by the max-serial loads and
     * saves near the end of the class.
     */
    public static final String ENTITYID_CODERULE_MAXSERIAL = "bos_coderule_maxserial";

    /**
     * Loads the EAN-13 error text again on each call. getCheckNumber uses it when its input cannot
     * be parsed, and buildCompeteFromSeqNumAndSerialNum uses it when a batch number is not exactly
     * twelve digits.
     */
    private static String getCODELENGTHERROR()
    {
        return ResManager.loadKDString("“EAN13校验码”前12位必须为数字，请重新设置编码规则。", "CodeRuleServiceImp_9",
                "bos-mservice-coderule", new Object[0]);
    }

    /**
     * Passes null for both the data object and the org id, so the choice of rule rests only on how
     * getUserOrgId and getUsableCodeRuleId treat those nulls.
     */
    public CodeRuleInfo getCodeRuleByEntityID(String entityId)
    {
        DynamicObject dataInfo = null;
        return getCodeRuleByEntityID(entityId, dataInfo, null);
    }

    /**
     * Resolves the org first, then takes every cached rule for the entity, then lets
     * getUsableCodeRuleId pick one. It returns null when the cache has no rules for the entity or
     * when no rule applies. Every public query below (isExist, isAddView, getNumber,
     * recycleNumber, checkNumber) starts here, so a change in selection changes all of them.
     */
    public CodeRuleInfo getCodeRuleByEntityID(String entityId, DynamicObject dataInfo, String orgID)
    {
        // The org comes from the data object or the explicit org string. It is resolved before the
        // cache lookup because the chosen rule is stamped with it below.
        Long userOrgId = getUserOrgId(dataInfo, orgID);

        List<CodeRuleInfo> codeRuleList = CodeRuleCache.getAllCodeRuleByEntity(entityId);
        if ((codeRuleList == null) || (codeRuleList.isEmpty())) {
            return null;
        }
        CodeRuleInfo codeRuleInfo = getUsableCodeRuleId(codeRuleList, entityId, userOrgId, dataInfo);

        // Entity id and org id are written onto the rule object that getUsableCodeRuleId returned,
        // not onto a new object. Later logging and the serial signer read them from that same
        // object.
        if (codeRuleInfo != null) {
            codeRuleInfo.setEntityId(entityId);
            codeRuleInfo.setOrgId(userOrgId);
        }
        return codeRuleInfo;
    }

    /**
     * Consumes a serial. The rule is chosen from entityId, dataInfo and orgId and then passed to
     * the three-argument getNumber with isReadNumber false.
     */
    public String getNumber(String entityId, DynamicObject dataInfo, String orgId)
    {
        return getNumber(getCodeRuleByEntityID(entityId, dataInfo, orgId), dataInfo);
    }
    
    /**
     * Preview variant: same rule lookup as getNumber, but the rule is passed on with isReadNumber
     * true, so the signer is asked in read mode and random segments show a text placeholder.
     */
    public String readNumber(String entityId, DynamicObject dataInfo, String orgId) {
    	return readNumber(getCodeRuleByEntityID(entityId, dataInfo, orgId), dataInfo);
    }

    public String getNumber(CodeRuleInfo codeRuleInfo, DynamicObject dataInfo)
    {
        return getNumber(codeRuleInfo, dataInfo, false);
    }
    
    public String readNumber(CodeRuleInfo codeRuleInfo, DynamicObject dataInfo) {
        return getNumber(codeRuleInfo, dataInfo, true);
    }

    /**
     * Builds one number by walking the rule entries in order. Segments before the serial and
     * segments after it go into two builders, so the serial can be placed between them once it has
     * been fetched. For example, with entries fixed "AB", serial (split sign "-") and fixed "CD"
     * (split sign "-"), and a serial value of "0001", the result is "AB-0001-CD". It returns null
     * when either argument is null. Any failure while fetching the serial becomes a KDBizException
     * with code ERRCODE_CODERULE_VALIDATE_NUMBER.
     */
    public String getNumber(CodeRuleInfo codeRuleInfo, DynamicObject dataInfo, boolean isReadNumber)
    {
        if ((codeRuleInfo == null) || (dataInfo == null)) {
            return null;
        }
        // The span is opened in try-with-resources, so it is closed on every return and throw
        // below. The tags record the rule, entity, data key and mode for each call.
        try (TraceSpan span = Tracer.create("CodeRuleServiceImp", "getNumber")) {
            if ((codeRuleInfo != null) && (dataInfo != null)) {
                span.addTag("codeRuleInfo.id", codeRuleInfo.getId());
                span.addTag("codeRuleInfo.getEntityId", codeRuleInfo.getEntityId());
                span.addTag("dataInfo", dataInfo.getPkValue() == null ? "" : dataInfo.getPkValue().toString());
                span.addTag("isReadNumber", String.valueOf(isReadNumber));

                logger.info(String.format("CodeRuleServiceImp.getNumber(): codeRuleInfo(%s , %s) , codeRuleInfo.getEntityId: %s , dataInfo: %s , isReadNumber: %s", new Object[] { codeRuleInfo.getId(), codeRuleInfo.getName(), codeRuleInfo.getEntityId(), dataInfo.getPkValue() == null ? "" : dataInfo.getPkValue().toString(), String.valueOf(isReadNumber) }));
            }
            // Segments before the serial number go to beforeSeqNumber, the rest to afterSeqNumber
            StringBuilder beforeSeqNumber = new StringBuilder();
            StringBuilder afterSeqNumber = new StringBuilder();
            // number is the builder currently being appended to. It points at beforeSeqNumber
            // until the serial entry is met, and then it is switched to afterSeqNumber.
            StringBuilder number = beforeSeqNumber;
            StringBuilder sortItem = new StringBuilder();
            // The first entry never gets a split sign in front of it. Each later entry gets its
            // own split sign only when the sign is non-blank and the entry is visible.
            boolean isFirst = true;

            String entryValue = "";
            CodeRuleEntryInfo seqInfo = null;
            boolean hasCheckCode = false;
            boolean seqVisableFlag = true;
            for (CodeRuleEntryInfo codeRuleEntry : codeRuleInfo.getRuleEntry())
            {
                entryValue = "";
                boolean isVisable = codeRuleEntry.getVisable();
                if (isFirst) {
                    isFirst = false;
                } else if ((StringUtils.isNotBlank(codeRuleEntry.getSplitSign())) && (isVisable)) {
                    // When the serial entry itself carries a split sign, that sign is appended
                    // here before the switch, so it ends up at the tail of beforeSeqNumber. If the
                    // serial entry is invisible, its sign is dropped as well.
                    number.append(codeRuleEntry.getSplitSign());
                }
                CodeRuleEntryTypeEnum enums = CodeRuleEntryTypeEnum.getEnums(codeRuleEntry.getAttributeType());
                switch (enums)
                {
                case TYPE_FIX_TEXT:
                    entryValue = codeRuleEntry.getFormat();
                    break;
                case TYPE_SEQ:
                    // seqVisableFlag remembers only the visibility of the serial entry. An
                    // invisible serial is still fetched and consumed below, but it is left out of
                    // the final number.
                    seqVisableFlag = isVisable;
                    number = afterSeqNumber;
                    // Only one serial is fetched per number. If a rule had several TYPE_SEQ
                    // entries, the last one seen would win here, and every one of them would
                    // switch number to afterSeqNumber.
                    seqInfo = codeRuleEntry;
                    break;
                case TYPE_RANDOM_NUMBER:
                    // In read mode the random segment shows this localized placeholder text. Real
                    // random digits of RANDOM_NUMBER_LENGTH are drawn only when a number is
                    // actually generated.
                    entryValue = ResManager.loadKDString("随机码", "CodeRuleServiceImp_1", "devbase-bos-mservice-coderule", new Object[0]);

                    if (!isReadNumber)
                        entryValue = CodeRuleSerialNumUtil.getRandomNumber(RANDOM_NUMBER_LENGTH);
                    break;
                case TYPE_SYSTEM_TIME_FIELD:
                    entryValue = CodeRuleSerialNumUtil.getSystemDateEntry(codeRuleEntry);
                    break;
                case TYPE_DATE_FIELD:
                    entryValue = CodeRuleSerialNumUtil.getDateEntry(codeRuleEntry, dataInfo);
                    break;
                case TYPE_ITEM_FIELD:
                    entryValue = CodeRuleSerialNumUtil.getItemEntry(codeRuleEntry, dataInfo);
                    break;
                case CHECK_CODE:
                    // The check digit is not computed here. It needs the whole number, so it is
                    // appended after assembly.
                    hasCheckCode = true;
                    break;
                default:
                    break;
                }
                // formatString runs for every entry, including the serial and check-code entries,
                // whose entryValue is still "" at this point. A formatted value is appended only
                // when it is non-blank and the entry is visible.
                entryValue = CodeRuleSerialNumUtil.formatString(codeRuleEntry, entryValue);
                if ((StringUtils.isNotBlank(entryValue)) && (isVisable)) {
                    number.append(entryValue);
                }
                // Sort-item values are collected whether or not the entry is visible, so a hidden
                // field can still split the serial sequence. Each value is followed by "_split_".
                if (codeRuleEntry.getIsSortItem()) {
                    sortItem.append(entryValue);
                    sortItem.append("_split_");
                }
            }
            String seqValue = "";
            if (seqInfo != null) {
                // The serial is fetched inside a transaction opened with TX.requiresNew. On any
                // exception it is marked for rollback before the error is rethrown.
                try (TXHandle ts = TX.requiresNew()) {
                    try {
                        String sortValueItem = sortItem.toString();
                        // Drops the trailing separator. For example, sort values "A" and "B" give
                        // "A_split_B_split_", which becomes "A_split_B". With no sort items the
                        // value stays "".
                        if (sortValueItem.endsWith("_split_")) {
                            sortValueItem = sortValueItem.substring(0, sortValueItem.lastIndexOf("_split_"));
                        }

                        // The signer receives the sort value and the read flag. It returns the
                        // serial text already shaped by the serial entry's settings, which is
                        // appended as is.
                        seqValue = getCodeRuleSigner(codeRuleInfo).getSerialNumber(codeRuleInfo, seqInfo, sortValueItem, isReadNumber);

                        logger.info(String.format("CodeRuleServiceImp.getSerialNumber:serialNum=(%s), coderuleInfo=(%s,%s), sortItem = %s, isReadNumber = %s", new Object[] { seqValue, codeRuleInfo.getId(), codeRuleInfo.getName(), sortItem.toString(), String.valueOf(isReadNumber) }));
                    }
                    catch (Exception exception)
                    {
                        ts.markRollback();
                        String errorInfo = String.format(ResManager.loadKDString("业务对象：%s， 获取流水号时出现异常:%s", "CodeRuleServiceImp_2", "devbase-bos-mservice-coderule", new Object[0]), new Object[] { codeRuleInfo.getEntityId(), exception.getMessage() });

                        logger.info(errorInfo);
                        // Only the message of the original exception is kept in the new error
                        // code. The cause is not attached here, unlike in
                        // buildBatchNumberForSeqNumber.
                        throw new KDBizException(new ErrorCode("ERRCODE_CODERULE_VALIDATE_NUMBER", exception.getMessage()), new Object[0]);
                    }
                }
            }
            // The parts are joined as before-serial + serial + after-serial. seqValue stays ""
            // when the rule has no serial entry.
            StringBuilder finalNumber = new StringBuilder();
            finalNumber = finalNumber.append(beforeSeqNumber);
            if (seqVisableFlag) {
                finalNumber = finalNumber.append(seqValue);
            }
            finalNumber = finalNumber.append(afterSeqNumber);

            // With a check-code entry, the assembled number must pass CommonUtil.validateNumLen or
            // a KDBizException is thrown. Otherwise one check digit from CommonUtil.getCheckNumber
            // is appended, so "400638133393" would become "4006381333931".
            if (hasCheckCode) {
                if (!CommonUtil.validateNumLen(finalNumber.toString()))
                {
                    throw new KDBizException(new ErrorCode("ERRCODE_CODERULE_VALIDATE_NUMBER", CodeRuleConstant.getCODELENGTHERROR()), new Object[0]);
                }

                finalNumber.append(String.valueOf(CommonUtil.getCheckNumber(finalNumber.toString())));
            }
            String billNumber = finalNumber.toString();
            // The final number is also stored on the rule object, so callers holding the same
            // CodeRuleInfo can read it from there.
            codeRuleInfo.setNumber(billNumber);

            logger.info(String.format("CodeRuleServiceImp: 业务对象：%s , 生成最终编码: %s , isReadNumber = %s ", new Object[] { codeRuleInfo.getEntityId(), billNumber, String.valueOf(isReadNumber) }));

            return billNumber;
        }
    }

    /**
     * Every signer call in this class goes through this method: the single, batch and max-serial
     * paths. A subclass that overrides it changes all of them together.
     */
    protected CodeRuleSigner getCodeRuleSigner(CodeRuleInfo codeRuleInfo) {
        return CodeRuleSignerFactory.newInstance(codeRuleInfo);
    }

    /**
     * Accepts only strings of exactly twelve ASCII digits. "400638133393" passes, while an
     * eleven-digit string or one with a letter fails. The pattern is compiled again on every call.
     */
    private static boolean validateNumLen(String string)
    {
        String regex = "^\\d{12}$";

        Pattern pattern = Pattern.compile(regex);

        Matcher matcher = pattern.matcher(string);
        return matcher.matches();
    }

    // EAN-13 check digit for a 12-digit number
    public static int getCheckNumber(String num)
    {
        // Adds a trailing "0", so a 12-digit input becomes 13 characters. The loops then walk the
        // digits from right to left, and that padding digit falls into sum1 with weight 1, which
        // contributes nothing.
        num = num + "0";
        int numSect1 = 1;
        int numSect2 = 2;
        int length = num.length();
        int len = 6;
        int sum1;
        int sum2;
        int dec;
        int i;
        try {
            // numSect1 holds the last six characters: input digits 8 to 12 plus the padding 0.
            // numSect2 holds input digits 1 to 7. Both fit in an int.
            numSect1 = Integer.parseInt(num.substring(length - len, length));

            numSect2 = Integer.parseInt(num.substring(0, length - len));

            sum1 = 0;
            sum2 = 0;
            dec = 10;

            // i counts from the right end. Odd i adds to sum1 and even i adds to sum2, so input
            // digits 12, 10 and 8 go into sum2, and digits 11 and 9 go into sum1.
            for (i = 1; i <= len; i++) {
                if (i % 2 == 0)
                    sum2 += numSect1 % dec;
                else {
                    sum1 += numSect1 % dec;
                }
                numSect1 /= dec;
            }

            // Continues with string positions 7 to 13. Even positions add input digits 6, 4 and 2
            // to sum2, and odd positions add digits 7, 5, 3 and 1 to sum1. This loop assumes a
            // 13-character string, because numSect2 runs out of digits otherwise.
            for (int position = 7; position <= length; position++) {
                if (position % 2 == 0)
                    sum2 += numSect2 % dec;
                else
                    sum1 += numSect2 % dec;
                numSect2 /= dec;
            }
        } catch (Exception e) {
            // Input with non-digits, or input too short to cut into two parts, fails parsing or
            // substring and is reported with the EAN-13 length message.
            throw new KDBizException(new ErrorCode("ErrCode_CodeRule", getCODELENGTHERROR()), new Object[0]);
        }

        // Even positions from the left carry weight 3 and odd positions weight 1. For
        // "400638133393": sum1 = 4+0+3+1+3+9 = 20, sum2 = 0+6+8+3+3+3 = 23, and sum = 69+20 = 89.
        // The result is (10 - 9) % 10 = 1. The outer % 10 turns a sum that is a multiple of ten
        // into 0 rather than 10.
        int sum = sum2 * 3 + sum1;
        return (dec - sum % dec) % dec;
    }

    /**
     * Public hook that defers rule selection to CodeRuleInfoUtil. getCodeRuleByEntityID calls it
     * after the cache lookup.
     */
    public CodeRuleInfo getUsableCodeRuleId(List<CodeRuleInfo> codeRuleList, String entityId, Long orgID, DynamicObject dataInfo)
    {
        return CodeRuleInfoUtil.getUsableCodeRuleId(codeRuleList, entityId, orgID, dataInfo);
    }

    /**
     * Public hook that defers org resolution to CodeRuleInfoUtil. It is called before the rule
     * list is read.
     */
    public Long getUserOrgId(DynamicObject dataInfo, String orgID)
    {
        return CodeRuleInfoUtil.getUserOrgId(dataInfo, orgID);
    }

    /**
     * Returns count numbers for one data object. A count below 1, no matching rule, or a null
     * dataInfo yields an empty array rather than null.
     */
    public String[] getBatchNumber(String entityId, DynamicObject dataInfo, String orgID, int count)
    {
        if (count < 1) {
            return new String[0];
        }
        CodeRuleInfo codeRuleInfo = getCodeRuleByEntityID(entityId, dataInfo, orgID);
        if ((codeRuleInfo == null) || (dataInfo == null)) {
            return new String[0];
        }
        // The same object is added count times, so the batch path builds count numbers with count
        // serials for one shared set of field values.
        List<DynamicObject> dynamicObjects = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            dynamicObjects.add(dataInfo);
        }
        // The already chosen rule is passed on, so GroupHandler does not have to select it again
        // for each copy.
        List<String> numbers = getNumbers(entityId, dynamicObjects, codeRuleInfo);
        if (CollectionUtils.isEmpty(numbers)) {
            return new String[0];
        }
        return numbers.toArray(new String[numbers.size()]);
    }

    /**
     * Like getNumbers, but writes each generated number straight into the bill-number field of its
     * object and returns nothing. An empty or null conversion result skips all work.
     */
    public void injectNumbers(String entityId, List<DynamicObject> dynamicObjects)
    {
        List<GroupHandlerDataEntity> dataEntities = GroupHandlerUtil.convertToGroupHandlerDataEntitys(dynamicObjects);

        if (CollectionUtils.isNotEmpty(dataEntities)) {
            // GroupHandler splits the objects by rule and sort item and calls groupProcess once
            // per group. The serials of a group are fetched in a single batch.
            new GroupHandler(this, entityId, dataEntities)
            {
                protected void groupProcess(final CodeRuleInfo codeRuleInfo, final String sortItem, final List<GroupHandlerDataEntity> dataEntities)
                {
                    final List<DynamicObject> dynamicObjects = GroupHandlerUtil.convertToDynamicObjects(dataEntities);

                    new TraceHandler(codeRuleInfo, dynamicObjects)
                    {
                        public void traceProcess()
                        {
                            // numbers[i] is written to dataEntities.get(i), which relies on
                            // buildBatchNumber returning numbers in the order of the converted
                            // list it was given.
                            String[] numbers = CodeRuleServiceImp.this.buildBatchNumber(codeRuleInfo, sortItem, dynamicObjects);

                            for (int i = 0; i < dataEntities.size(); i++) {
                                DynamicObject dynamicObject = dataEntities.get(i).getDynamicObject();
                                // The cast needs each object's entity type to be a BillEntityType.
                                // getBillNo gives the name of the property that receives the
                                // number.
                                String billNo = ((BillEntityType)dynamicObject.getDataEntityType()).getBillNo();
                                dynamicObject.set(billNo, numbers[i]);
                            }
                        }
                    }
                    .process();
                }
            }
            .process();
        }
    }

    public List<String> getNumbers(String entityId, List<DynamicObject> dynamicObjects)
    {
        return getNumbers(entityId, dynamicObjects, null);
    }

    /**
     * Groups the objects by rule and sort item, builds the numbers of each group in one batch, and
     * stores them on the wrapper entities. It then reads them back sorted by ascending row index.
     * A null conversion result gives an empty list.
     */
    public List<String> getNumbers(String entityId, List<DynamicObject> dynamicObjects, final CodeRuleInfo codeRuleInfo)
    {
        List<GroupHandlerDataEntity> dataEntitys = GroupHandlerUtil.convertToGroupHandlerDataEntitys(dynamicObjects);

        if (CollectionUtils.isNotEmpty(dataEntitys)) {
            // When codeRuleInfo is non-null, it is handed to GroupHandler along with the data. The
            // two-argument overload passes null.
            new GroupHandler(this, entityId, dataEntitys, codeRuleInfo)
            {
                protected void groupProcess(final CodeRuleInfo codeRuleInfo, final String sortItem, final List<GroupHandlerDataEntity> dataEntities)
                {
                    final List<DynamicObject> dynamicObjects = GroupHandlerUtil.convertToDynamicObjects(dataEntities);
                    new TraceHandler(codeRuleInfo, dynamicObjects)
                    {
                        public void traceProcess()
                        {
                            String[] numbers = CodeRuleServiceImp.this.buildBatchNumber(codeRuleInfo, sortItem, dynamicObjects);
                            // The numbers are stored on the wrapper entities and not on the
                            // DynamicObjects, which stay unchanged in this path.
                            for (int i = 0; i < dataEntities.size(); i++)
                                dataEntities.get(i).setBillNo(numbers[i]);
                        }
                    }
                    .process();
                }
            }
            .process();
        }

        // Restore the original row order of the input objects
        return Optional.ofNullable(dataEntitys).map(Collection::stream).orElseGet(Stream::empty)
            .sorted((o1, o2) -> o1.getRowIndex() > o2.getRowIndex() ? 1 : -1)
            .map(GroupHandlerDataEntity::getBillNo)
            .collect(Collectors.toList());
    }

    /**
     * Runs three steps in order. First, every number is built with a placeholder where the serial
     * goes. Second, count serials are fetched in one signer call. Third, each placeholder is
     * replaced by its serial and a check digit is added when the rule has one. The output has one
     * string per input object, in input order.
     */
    private String[] buildBatchNumber(CodeRuleInfo codeRuleInfo, String sortItem, List<DynamicObject> dynamicObjects)
    {
        StringBuilder[] completeNumbers = new StringBuilder[dynamicObjects.size()];
        // Everything except the serial is built first, so that a failure in a field or date
        // segment happens before any serial is consumed.
        String[] serailNumbers = buildBatchNumberForSerialNumber(codeRuleInfo, dynamicObjects);

        String[] seqNumbers = buildBatchNumberForSeqNumber(codeRuleInfo, sortItem, dynamicObjects.size());

        buildCompeteFromSeqNumAndSerialNum(codeRuleInfo, dynamicObjects, completeNumbers, serailNumbers, seqNumbers);

        String[] completeNumberStrs = new String[completeNumbers.length];
        for (int i = 0; i < completeNumbers.length; i++) {
            completeNumberStrs[i] = completeNumbers[i].toString();
        }
        return completeNumberStrs;
    }

    // Builds each number with a placeholder where the serial number segment goes
    private String[] buildBatchNumberForSerialNumber(final CodeRuleInfo codeRuleInfo, List<DynamicObject> dynamicObjects)
    {
        StringBuilder[] serialNumbers = new StringBuilder[dynamicObjects.size()];
        for (int i = 0; i < dynamicObjects.size(); i++) {
            DynamicObject dataInfo = dynamicObjects.get(i);
            StringBuilder serialNumber = new StringBuilder();

            for (int j = 0; j < codeRuleInfo.getRuleEntry().size(); j++) {
                CodeRuleEntryInfo codeRuleEntry = (CodeRuleEntryInfo)codeRuleInfo.getRuleEntry().get(j);
                // Same split-sign rule as getNumber, keyed on the entry's index instead of a first
                // flag. The split sign of a serial entry comes before the placeholder, so it stays
                // in front of the serial after replacement.
                if ((j != 0) && (StringUtils.isNotBlank(codeRuleEntry.getSplitSign())) && (codeRuleEntry.getVisable())) {
                    serialNumber.append(codeRuleEntry.getSplitSign());
                }
                String entryValue = "";
                CodeRuleEntryTypeEnum enums = CodeRuleEntryTypeEnum.getEnums(codeRuleEntry.getAttributeType());
                switch (enums) {
                case TYPE_FIX_TEXT:
                    entryValue = codeRuleEntry.getFormat();
                    break;
                case TYPE_SEQ:
                    // The placeholder is appended only when the serial entry is visible. For a
                    // hidden serial the later replace finds nothing, so the serial is still
                    // consumed but does not appear in the number.
                    entryValue = "CODERULE_SPECIAL_SPLIT_FOR_SERIAL_NUMBER";
                    break;
                case TYPE_RANDOM_NUMBER:
                    // This batch path always draws real random digits. There is no read mode here.
                    entryValue = CodeRuleSerialNumUtil.getRandomNumber(RANDOM_NUMBER_LENGTH);
                    break;
                case TYPE_SYSTEM_TIME_FIELD:
                    entryValue = CodeRuleSerialNumUtil.getSystemDateEntry(codeRuleEntry);
                    break;
                case TYPE_DATE_FIELD:
                    entryValue = CodeRuleSerialNumUtil.getDateEntry(codeRuleEntry, dataInfo);
                    break;
                case TYPE_ITEM_FIELD:
                    entryValue = CodeRuleSerialNumUtil.getItemEntry(codeRuleEntry, dataInfo);
                    break;
                case CHECK_CODE:
                    // continue skips formatting and appending for the check-code entry. Its digit
                    // is added after the serials are placed.
                    continue;
                default:
                    break;
                }

                entryValue = CodeRuleSerialNumUtil.formatString(codeRuleEntry, entryValue);
                if ((StringUtils.isNotBlank(entryValue)) && (codeRuleEntry.getVisable())) {
                    serialNumber.append(entryValue);
                }
                // The builder is stored on every pass of the inner loop, so the array slot points
                // to the same builder that keeps growing.
                serialNumbers[i] = serialNumber;
            }
        }
        String[] result = new String[serialNumbers.length];
        for (int i = 0; i < serialNumbers.length; i++) {
            result[i] = serialNumbers[i].toString();
        }
        return result;
    }

    /**
     * Returns null when the rule has no serial entry. Otherwise it returns count formatted serials
     * fetched in one signer call inside a TransactionHandler.
     */
    private String[] buildBatchNumberForSeqNumber(final CodeRuleInfo codeRuleInfo, final String sortItem, final int count)
    {
        // The serial entry is the first entry whose attribute type string equals the TYPE_SEQ type
        // string.
        final Optional<CodeRuleEntryInfo> seqInfo = codeRuleInfo.getRuleEntry().stream().filter(x -> x.getAttributeType().equals(CodeRuleEntryTypeEnum.TYPE_SEQ.getTypeStr())).findFirst();
        if (!seqInfo.isPresent()) {
            return null;
        }
        final String[] seqNumbers = new String[count];
        new TransactionHandler(ResManager.loadKDString("批量获取流水号异常", "CodeRuleServiceImp_5", "devbase-bos-mservice-coderule", new Object[0]))
        {
            protected void transactionProcess()
            {
                // fillSortItem adjusts the group's sort item before it is handed to the signer.
                // The signer is expected to return at least count serials.
                String[] serialNumbers = CodeRuleServiceImp.this.getCodeRuleSigner(codeRuleInfo).getBatchSerialNumber(codeRuleInfo, seqInfo.get(), CodeRuleSerialNumUtil.fillSortItem(sortItem), count);
                for (int i = 0; i < count; i++) {
                    seqNumbers[i] = "";
                    // Each raw serial is formatted with the serial entry's settings, which is the
                    // formatting getNumber applies in its own flow.
                    String seqNumber = CodeRuleSerialNumUtil.formatString(seqInfo.get(), serialNumbers[i]);

                    seqNumbers[i] = (seqNumbers[i] + seqNumber);
                }
            }

            // Logs the entity and the message, then rethrows as a KDBizException that keeps the
            // original exception as its cause.
            protected void doError(Exception e)
            {
                String errorInfo = String.format(ResManager.loadKDString("业务对象：%s， 获取流水号时出现异常:%s", "CodeRuleServiceImp_2", "devbase-bos-mservice-coderule", new Object[0]), new Object[] { codeRuleInfo.getEntityId(), e.getMessage() });

                CodeRuleServiceImp.logger.info(errorInfo);
                throw new KDBizException(e, new ErrorCode("ERRCODE_CODERULE_VALIDATE_NUMBER", e.getMessage()), new Object[0]);
            }
        }
        .process();
        return seqNumbers;
    }

    /**
     * Fills completeNumbers in place: each built string with its placeholder replaced. When
     * seqNumbers is null or shorter than the list, the string is kept as built.
     */
    private void buildCompeteFromSeqNumAndSerialNum(final CodeRuleInfo codeRuleInfo, final List<DynamicObject> dynamicObjects, final StringBuilder[] completeNumbers, String[] serailNumbers, String[] seqNumbers)
    {
        for (int i = 0; i < dynamicObjects.size(); i++) {
            completeNumbers[i] = new StringBuilder();
            String completeNumber = serailNumbers[i];
            if ((seqNumbers != null) && (seqNumbers.length > i)) {
                // String.replace swaps every occurrence of the placeholder, although a rule with
                // one serial entry produces at most one.
                completeNumber = completeNumber.replace("CODERULE_SPECIAL_SPLIT_FOR_SERIAL_NUMBER", seqNumbers[i]);
            }
            completeNumbers[i].append(completeNumber);
        }

        // Check code is detected by the first entry of type CHECK_CODE. Every assembled number
        // must then be exactly twelve digits.
        Optional<CodeRuleEntryInfo> validateType = codeRuleInfo.getRuleEntry().stream().filter(x -> x.getAttributeType().equals(CodeRuleEntryTypeEnum.CHECK_CODE.getTypeStr())).findFirst();
        if (validateType.isPresent())
            for (StringBuilder completeNumber : completeNumbers)
                if (!validateNumLen(completeNumber.toString())) {
                    // The first invalid number aborts the whole batch. Numbers already given a
                    // check digit earlier in the loop are thrown away with it, while their serials
                    // have already been fetched.
                    throw new KDBizException(new ErrorCode("ERRCODE_CODERULE_VALIDATE_NUMBER", getCODELENGTHERROR()), new Object[0]);
                }
                else
                    completeNumber.append(getCheckNumber(completeNumber.toString()));
    }

    /**
     * Recycles each number with its own rule lookup and returns one flag per number. It returns an
     * empty array for a null or empty dataInfo. The loop runs number.length times and reads
     * dataInfo[i], so dataInfo must be at least as long as number.
     */
    public boolean[] recycleBatchNumber(String entityId, DynamicObject[] dataInfo, String orgID, String[] number)
    {
        if ((dataInfo == null) || (dataInfo.length == 0)) {
            return new boolean[0];
        }
        StringBuilder sbDataInfoIds = new StringBuilder();
        for (int i = 0; i < dataInfo.length; i++) {
            // Null entries are left out of the logged id list. A comma is added after each
            // non-null entry except at the last index.
            if (dataInfo[i] != null) {
                sbDataInfoIds.append((Object) dataInfo[i].getPkValue());
                if (i != dataInfo.length - 1) {
                    sbDataInfoIds.append(',');
                }
            }
        }
        logger.info(String.format("CodeRuleServiceImp.recycleBatchNumber(): entityId: %s, dataInfo: [%s], orgID: %s, number: %s ", new Object[] { entityId, sbDataInfoIds, orgID, Arrays.toString(number) }));

        int count = number.length;
        boolean[] results = new boolean[count];
        for (int i = 0; i < count; i++) {
            results[i] = recycleNumber(entityId, dataInfo[i], orgID, number[i]);
        }
        return results;
    }

    public boolean autoRecycleNumber(String ruleID)
    {
        // Always returns false; the rule id is not used.
        return false;
    }

    public boolean recycleNumber(String entityId, DynamicObject dataInfo, String orgID, String number)
    {
        logger.info(String.format("CodeRuleServiceImp.recycleNumber(): entityId: %s , dataInfo: %s ,  orgID: %s , number: %s ", new Object[] { entityId, dataInfo != null ? dataInfo.getPkValue() : null, orgID, number }));

        // A null rule from the lookup is passed on, and the next overload treats it as nothing to
        // recycle and returns true.
        CodeRuleInfo codeRuleInfo = getCodeRuleByEntityID(entityId, dataInfo, orgID);
        return recycleNumber(codeRuleInfo, dataInfo, number);
    }

    /**
     * Returns true for "nothing to do" cases: no rule, blank number, rule not set as non-break,
     * number not matching the rule, or no serial segment. Only a real recycle attempt can return
     * false. A null dataInfo is logged as an empty value.
     */
    public boolean recycleNumber(CodeRuleInfo codeRuleInfo, DynamicObject dataInfo, String number)
    {
        if (codeRuleInfo == null) {
            logger.info("CodeRuleServiceImp.recycleNumber(): 无合适编码规则，不回收编码");
            return true;
        }
        if (StringUtils.isBlank(number)) {
            logger.info("CodeRuleServiceImp.recycleNumber(): 传入的编号为空, 不做回收处理");
            return true;
        }
        logger.info(String.format("CodeRuleServiceImp.recycleNumber(): codeRuleInfo(%s , %s) , codeRuleInfo.getEntityId: %s , dataInfo: %s", new Object[] { codeRuleInfo.getId(), codeRuleInfo.getName(), codeRuleInfo.getEntityId(), dataInfo == null || dataInfo.getPkValue() == null ? "" : dataInfo.getPkValue().toString() }));

        if (!codeRuleInfo.getIsNonBreak()) {
            logger.info("CodeRuleServiceImp.recycleNumber(): 当前规则不是“不允许断号”的情况，不回收编码");
            return true;
        }
        // Splits the number against the rule's segments. The DTO also carries the sort-item value
        // that was found, which keys both the lock and the app log below.
        CodeRuleNumberDTO codeRuleNumberDTO = getSerialNumber(codeRuleInfo, dataInfo, number);
        if ("-1".equals(codeRuleNumberDTO.getSerialNumber())) {
            logger.info("CodeRuleServiceImp.recycleNumber(): 未能找到流水号，不回收编码");
            return true;
        }
        CodeRuleEntryInfo codeRuleEntryInfo = getCodeRuleEntityWithSerialNum(codeRuleInfo);
        if (codeRuleEntryInfo == null) {
            logger.info("CodeRuleServiceImp.recycleNumber():规则缺少流水号段,不继续回收");
            return true;
        }

        // A one-element array lets the anonymous handler class hand its result back, since it
        // cannot assign a local variable.
        final boolean[] resultArr = new boolean[1];

        new TransactionHandler(ResManager.loadKDString("回收编码发生异常", "CodeRuleServiceImp_7", "devbase-bos-mservice-coderule", new Object[0]))
        {
            protected void transactionProcess() {
                // The lock is taken inside the transaction, keyed by rule and sort item. Two
                // recycles for the same rule and sort value therefore run one after the other,
                // while different sort values do not block each other.
                new SyncHandler(CodeRuleSerialNumUtil.getDLockKey(codeRuleInfo, codeRuleNumberDTO.getSortItemValue()), codeRuleInfo.getName(), codeRuleInfo.getId())
                {
                    protected void syncProcess()
                    {
                        resultArr[0] = CodeRuleServiceImp.this.recycleNumber(codeRuleInfo, codeRuleNumberDTO, dataInfo);
                    }
                }
                .process();
            }
        }
        .process();

        // The app log is written after the transaction and records the result even when it is
        // false. Long.valueOf requires the parsed serial to be numeric. Without dataInfo it is
        // written against the rule's entity.
        AppLogUtil.insertAppLog(dataInfo == null ? codeRuleInfo.getEntityId() : dataInfo.getDataEntityType().getName(), codeRuleInfo.getId(), codeRuleInfo.getName(), ResManager.loadKDString("回收单据", "CodeRuleServiceImp_10", "bos-mservice-coderule", new Object[0]), 

            String.format(ResManager.loadKDString("依据:%s, 回收号:%s, 单据编号:%s, 状态:%s", "CodeRuleServiceImp_11", "bos-mservice-coderule", new Object[0]), 
                new Object[] { CommonUtil.convertSortItem(codeRuleNumberDTO.getSortItemValue()), 
                Long.valueOf(codeRuleNumberDTO.getSerialNumber()), number, Boolean.valueOf(resultArr[0]) }));

        return resultArr[0];
    }

    /**
     * Returns the first TYPE_SEQ entry of the rule, or null for a null rule or a rule without a
     * serial segment.
     */
    private CodeRuleEntryInfo getCodeRuleEntityWithSerialNum(CodeRuleInfo codeRuleInfo)
    {
        if (codeRuleInfo != null) {
            for (CodeRuleEntryInfo codeRuleEntryInfo : codeRuleInfo.getRuleEntry()) {
                if (CodeRuleEntryTypeEnum.TYPE_SEQ.getTypeStr().equals(codeRuleEntryInfo.getAttributeType())) {
                    return codeRuleEntryInfo;
                }
            }
        }
        return null;
    }

    /**
     * Passes "" as the segment entry id, so recycled serials are stored and looked up per rule and
     * sort value only.
     */
    private boolean recycleNumber(CodeRuleInfo codeRuleInfo, CodeRuleNumberDTO codeRuleNumberDTO, DynamicObject dynamicObject)
    {
        boolean result = false;
        String seqSegmentEntryID = "";

        result = saveIntermitNumber(codeRuleInfo, seqSegmentEntryID, codeRuleNumberDTO.getSortItemValue(), codeRuleNumberDTO.getSerialNumber(), dynamicObject).booleanValue();

        logger.info("CodeRuleServiceImp: 回收编码最终结果：" + result);
        return result;
    }

    /**
     * Returns false when the rule is null or when the same serial is already recorded. It returns
     * true only after a new row is saved. A blank sort value is stored as "_split_", the same
     * value queryIntermitNumber uses for blank input, so recycle and delete look up the same key.
     */
    protected Boolean saveIntermitNumber(CodeRuleInfo codeRuleInfo, String seqSegmentEntryID, String sortItemValue, String serialNumber, DynamicObject dynamicObject)
    {
        if (codeRuleInfo == null) {
            return Boolean.valueOf(false);
        }

        Boolean result = Boolean.valueOf(false);

        if (StringUtils.isBlank(sortItemValue)) {
            sortItemValue = "_split_";
        }
        // The existence check and the insert match on rule id, segment entry id, sort value and
        // serial, so recycling a number twice stores it once.
        Boolean checkResult = checkIntermitNumber(codeRuleInfo, seqSegmentEntryID, sortItemValue, serialNumber);
        logger.info(String.format("CodeRuleServiceImp.checkIntermitNumber(): codeRuleInfo.Id: %s , codeRuleInfo.name: %s , codeRuleInfo.getEntityId: %s , seqSegmentEntryID: %s , sortItemValue: %s, serialNumber:%s, checkResult: %s", new Object[] { codeRuleInfo.getId(), codeRuleInfo.getName(), codeRuleInfo.getEntityId(), seqSegmentEntryID, sortItemValue, serialNumber, checkResult }));

        // An app log entry is written before the insert, whatever the check result. Long.valueOf
        // here needs serialNumber to be numeric, or a NumberFormatException escapes.
        AppLogUtil.insertAppLog(dynamicObject == null ? codeRuleInfo.getEntityId() : dynamicObject.getDataEntityType().getName(), ResManager.loadKDString("保存断号", "CodeRuleServiceImp_12", "bos-mservice-coderule", new Object[0]), 
            String.format(ResManager.loadKDString("编码规则ID:%s, 编码规则名称:%s, 依据:%s, 回收号:%s, 回收判定:%s", "CodeRuleServiceImp_13", "bos-mservice-coderule", new Object[0]), new Object[] { codeRuleInfo.getId(), codeRuleInfo.getName(), CommonUtil.convertSortItem(sortItemValue), Long.valueOf(serialNumber), checkResult.booleanValue() ? ResManager.loadKDString("数据库中已存在相同断号无需插入", "CodeRuleServiceImp_14", "bos-mservice-coderule", new Object[0]) : ResManager.loadKDString("需要保存此断号", "CodeRuleServiceImp_15", "bos-mservice-coderule", new Object[0]) }));

        if (checkResult.booleanValue())
        {
            logger.info("CodeRuleServiceImp.checkIntermitNumber():断号已存在！");
            return result;
        }
        result = insertIntermitNumber(codeRuleInfo, seqSegmentEntryID, sortItemValue, serialNumber);
        logger.info(String.format("CodeRuleServiceImp.insertIntermitNumber(): codeRuleInfo.Id: %s , codeRuleInfo.name: %s , codeRuleInfo.getEntityId: %s , seqSegmentEntryID: %s , sortItemValue: %s, serialNumber:%s, result: %s", new Object[] { codeRuleInfo.getId(), codeRuleInfo.getName(), codeRuleInfo.getEntityId(), seqSegmentEntryID, sortItemValue, serialNumber, result }));

        return result;
    }

    private Boolean insertIntermitNumber(CodeRuleInfo codeRuleInfo, String seqSegmentEntryID, String sortItemValue, String serialNumber)
    {
        // The serial is stored as a number, so leading zeros are lost: "0007" is saved as 7.
        Long intermitNumber = Long.valueOf(serialNumber);
        DynamicObject dObj = BusinessDataServiceHelper.newDynamicObject("bos_coderule_intermitno");
        dObj.set("codeRuleID", codeRuleInfo.getId());
        dObj.set("seqSegmentEntryID", seqSegmentEntryID);
        dObj.set("sortitemvalue", sortItemValue);
        dObj.set("serial", intermitNumber);
        dObj.set("createdate", new Date());
        dObj.set("creater", RequestContext.get().getUserId());
        // A failure while saving propagates to the TransactionHandler in recycleNumber. The true
        // below is reached only after the save returns.
        SaveServiceHelper.save(new DynamicObject[] { dObj });

        return Boolean.valueOf(true);
    }

    protected Boolean checkIntermitNumber(CodeRuleInfo codeRuleInfo, String seqSegmentEntryID, String sortItemValue, String serialNumber)
    {
        // Checks for a row with the same rule id, segment entry id, sort value and numeric serial.
        return Boolean.valueOf(QueryServiceHelper.exists("bos_coderule_intermitno", new QFilter[] { new QFilter("codeRuleID", "=", codeRuleInfo.getId()), new QFilter("seqSegmentEntryID", "=", seqSegmentEntryID), new QFilter("sortitemvalue", "=", sortItemValue), new QFilter("serial", "=", Long.valueOf(serialNumber)) }));
    }

    protected CodeRuleNumberDTO getSerialNumber(CodeRuleInfo codeRuleInfo, DynamicObject dataInfo, String number)
    {
        // Splits a number into its serial and sort-item value using the rule's segments.
        // recycleNumber, deleteBreakNumbers and checkNumber call it, and all of them treat a
        // serial of "-1" as no match.
        return CodeRuleSerialNumUtil.getSerialNumberWithoutSplitSign(codeRuleInfo, dataInfo, number);
    }

    /**
     * True exactly when getCodeRuleByEntityID finds a rule for the entity, data and org.
     */
    public boolean isExist(String entityId, DynamicObject dataInfo, String orgID)
    {
        CodeRuleInfo codeRuleInfo = getCodeRuleByEntityID(entityId, dataInfo, orgID);
        if (codeRuleInfo == null) {
            return false;
        }
        return true;
    }

    /**
     * Without a rule the answer is false. Otherwise it is the rule's add-view flag.
     */
    public boolean isAddView(String entityId, DynamicObject dataInfo, String orgID)
    {
        CodeRuleInfo codeRuleInfo = getCodeRuleByEntityID(entityId, dataInfo, orgID);
        if (codeRuleInfo == null) {
            return false;
        }
        return codeRuleInfo.getIsAddView();
    }

    /**
     * Without a rule the number counts as editable, so the default here is true, unlike the
     * neighbouring checks.
     */
    public boolean isModifiable(String entityId, DynamicObject dataInfo, String orgID)
    {
        CodeRuleInfo codeRuleInfo = getCodeRuleByEntityID(entityId, dataInfo, orgID);
        if (codeRuleInfo == null) {
            return true;
        }
        return codeRuleInfo.getIsModifiable();
    }

    /**
     * Reports the rule's non-break flag, which is the same flag recycleNumber needs before it
     * stores anything. Without a rule the answer is false.
     */
    public boolean isUseIntermitNumber(String entityId, DynamicObject dataInfo, String orgID)
    {
        CodeRuleInfo codeRuleInfo = getCodeRuleByEntityID(entityId, dataInfo, orgID);
        if (codeRuleInfo == null) {
            return false;
        }
        return codeRuleInfo.getIsNonBreak();
    }

    public CodeRuleInfo getCodeRule(String entityId, DynamicObject dataInfo, String orgID)
    {
        return getCodeRuleByEntityID(entityId, dataInfo, orgID);
    }

    public List<CodeRuleInfo> getAllCodeRuleByEntity(String entityID)
    {
        return CodeRuleCache.getAllCodeRuleByEntity(entityID);
    }

    /**
     * Recomputes the sort-item value that getNumber would use for this data, without touching a
     * signer. It builds a full preview number alongside, because a check-code entry needs the
     * digits that come before it. The trailing "_split_" is removed, as in getNumber.
     */
    public String getSortItem(CodeRuleInfo codeRuleInfo, DynamicObject dataInfo)
    {
        StringBuilder number = new StringBuilder();
        StringBuilder sortItem = new StringBuilder();
        boolean isFirst = true;

        String entryValue = "";
        for (CodeRuleEntryInfo codeRuleEntry : codeRuleInfo.getRuleEntry()) {
            entryValue = "";
            boolean isVisable = codeRuleEntry.getVisable();
            if (isFirst) {
                isFirst = false;
            } else if ((StringUtils.isNotBlank(codeRuleEntry.getSplitSign())) && (isVisable)) {
                number.append(codeRuleEntry.getSplitSign());
            }
            CodeRuleEntryTypeEnum enums = CodeRuleEntryTypeEnum.getEnums(codeRuleEntry.getAttributeType());
            switch (enums) {
            case TYPE_FIX_TEXT:
                entryValue = codeRuleEntry.getFormat();
                break;
            case TYPE_RANDOM_NUMBER:
                // Random digits are drawn here too, so a random entry marked as a sort item gives
                // a different value on each call.
                entryValue = CodeRuleSerialNumUtil.getRandomNumber(RANDOM_NUMBER_LENGTH);
                break;
            case TYPE_SEQ:
                // The serial is rendered from "0" through addChar so that a check-code entry has a
                // full-length number to work on.
                String serialNumber = "0";
                entryValue = CodeRuleSerialNumUtil.addChar(codeRuleEntry, serialNumber, codeRuleInfo.getName());
                break;
            case TYPE_SYSTEM_TIME_FIELD:
                entryValue = CodeRuleSerialNumUtil.getSystemDateEntry(codeRuleEntry);
                break;
            case TYPE_DATE_FIELD:
                entryValue = CodeRuleSerialNumUtil.getDateEntry(codeRuleEntry, dataInfo);
                break;
            case TYPE_ITEM_FIELD:
                entryValue = CodeRuleSerialNumUtil.getItemEntry(codeRuleEntry, dataInfo);
                break;
            case CHECK_CODE:
                // The check digit is computed from the preview number so far. If that fails the
                // length check, the localized message text is returned in place of a sort item.
                boolean validateNumLenFlag = CommonUtil.validateNumLen(number.toString());
                if (validateNumLenFlag)
                    entryValue = String.valueOf(CommonUtil.getCheckNumber(number.toString()));
                else {
                    return ResManager.loadKDString("编码长度不对，不能生成校验码", "CodeRuleServiceImp_8", "bos-mservice-coderule", new Object[0]);
                }
                break;
            default:
                break;
            }

            entryValue = CodeRuleSerialNumUtil.formatString(codeRuleEntry, entryValue);
            if ((StringUtils.isNotBlank(entryValue)) && (isVisable)) {
                number.append(entryValue);
            }
            if (codeRuleEntry.getIsSortItem()) {
                sortItem.append(entryValue);
                sortItem.append("_split_");
            }
        }

        String sortValueItem = sortItem.toString();
        if (sortValueItem.endsWith("_split_")) {
            sortValueItem = sortValueItem.substring(0, sortValueItem.lastIndexOf("_split_"));
        }
        return sortValueItem;
    }

    /**
     * Exports every enabled rule (fenable = '1') whose business object id is in the list, one
     * CoderuleFile per rule. A null or empty list gives an empty list. A list with no matching
     * rules also gives an empty list.
     */
    public List<CoderuleFile> exportCodeRuleByEntityID(List<String> entityIDList)
    {
        if (CollectionUtils.isEmpty(entityIDList)) {
            return new ArrayList<>(1);
        }
        StringBuilder codeRuleSqlBuild = new StringBuilder();
        codeRuleSqlBuild.append("select ")
            .append("FID, FNUMBER, FBIZOBJECTID, FSPLITSIGN, FCTRLMODE, FAPPMODE, FEXAMPLE, FEXAMPLELENGTH, FENABLE, FSTATUS, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFYTIME, FMASTERID, FISUPDATERECOVER, FISNONBREAK, FISCHECKCODE, FISAPPCONDITION, FISAPPORG, FISLOG, FISSERIALNUMBER, FISUNIQUE, FISMODIFIABLE, FISADDVIEW ")
            .append("from t_cr_coderule ")
            .append("where fenable = '1' ")
            .append("and fbizobjectid in(");
        // One "?" and one parameter per entity id. Type 12 is java.sql.Types.VARCHAR. The trailing
        // comma is removed below before the list is closed.
        List<SqlParameter> inParams = new ArrayList<>(entityIDList.size());
        for (String entityId : entityIDList) {
            codeRuleSqlBuild.append('?').append(',');
            inParams.add(new SqlParameter(":fbizobjectid", 12, entityId));
        }
        codeRuleSqlBuild.deleteCharAt(codeRuleSqlBuild.length() - 1);
        codeRuleSqlBuild.append(')');
        // Keyed by rule id, so each rule becomes one file. HashMap gives no fixed order for the
        // exported files.
        final Map<String, CodeRuleSqlExportDTO> codeRuleSqlsMap = new HashMap<>(entityIDList.size());
        DB.query(DBRoute.basedata, codeRuleSqlBuild.toString(), inParams.toArray(new SqlParameter[0]), new ResultSetHandler<Object>()
        {
            public Object handle(ResultSet rs)
            {
                try {
                    while (rs.next()) {
                        List<String> codeRuleSqls = new ArrayList<>();
                        String codeRuleId = rs.getString("fid");
                        String entityId = rs.getString("fbizobjectid");
                        // The rule's own DELETE and INSERT start its statement list. The child
                        // tables are added later by exportCodeRuleSql, through buildCoderuleFiles.
                        CodeRuleServiceImp.this.appendSqlByEntity(codeRuleSqls, rs, "t_cr_coderule");

                        codeRuleSqlsMap.put(codeRuleId, new CodeRuleSqlExportDTO(codeRuleSqls, codeRuleId, entityId));
                    }
                    return null;
                } catch (Exception e) {
                    throw new KDException(e, BosErrorCode.sQL, new Object[] { String.format("Error:%s", new Object[] { e.getMessage() }) });
                }
            }
        });
        return buildCoderuleFiles(codeRuleSqlsMap);
    }

    /**
     * Appends the statements for the rule's child tables to the given list, in this order: names,
     * entries, app conditions, condition properties, their names, property values and their names.
     * It returns a file that holds the list. Each table contributes a DELETE ahead of its INSERTs,
     * so running the script replaces existing rows rather than adding to them.
     */
    protected CoderuleFile exportCodeRuleSql(String entityId, String codeRuleId, final List<String> codeRuleList)
    {
        CoderuleFile coderuleFile = new CoderuleFile();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String curDateFormat = sdf.format(new Date());
        String base64 = Base64.encodeBase64String(codeRuleId.getBytes(StandardCharsets.UTF_8));

        // The name is built as entity id, the first four Base64 characters of the UTF-8 rule id,
        // and a yyyyMMddHHmmss timestamp. For example, rule id "abc" encodes to "YWJj", giving
        // "demo_bill_YWJj_" followed by fourteen digits.
        coderuleFile.setFileName(entityId + "_" + (base64.length() > 4 ? base64.substring(0, 4) : base64) + "_" + curDateFormat);

        SqlParameter[] params = new SqlParameter[1];
        String codeRuleLSql = "select FPKID, FID, FLOCALEID, FNAME from t_cr_coderule_l where fid = ?";
        params = new SqlParameter[1];
        params[0] = new SqlParameter(":fbizobjectid", 12, codeRuleId);

        DB.query(DBRoute.basedata, codeRuleLSql, params, new ResultSetHandler<List<String>>()
        {
            public List<String> handle(ResultSet rs)
            {
                try
                {
                    int num = 0;
                    while (rs.next()) {
                        // num makes the DELETE for this rule's rows appear once, before the first
                        // row whose FID is non-blank. A table with no rows adds neither a DELETE
                        // nor an INSERT.
                        if ((num == 0) && (StringUtils.isNotBlank(rs.getString("FID")))) {
                            String codeRuleLDelStr = "DELETE from t_cr_coderule_l where fid = '" + codeRuleId + "';";
                            codeRuleList.add(codeRuleLDelStr);
                            num++;
                        }
                        CodeRuleServiceImp.this.appendSqlByEntity(codeRuleList, rs, "t_cr_coderule_l");
                    }
                    return null;
                } catch (SQLException e) {
                    throw new KDException(e, BosErrorCode.sQL, new Object[] { String.format("Error:%s", new Object[] { e.getMessage() }) });
                }

            }

        });
        // Reads every entry row of the rule. Numeric columns such as FSEQ and FLENGTH are written
        // without quotes by appendSqlByEntity.
        String codeRuleEntrySql = "select FENTRYID, FID, FSEQ, FATTRIBUTETYPE, FATTUSINGMODE, FVALUEATRIBUTE, FFORMAT, FSETTINGVALUE, FLENGTH, FINITIAL, FSTEP, FADDCHAR, FISSPLITSIGN, FADDSTYLE, FCUTSTYLE, FISSORTITEM, FSPLITSIGN, FISVISABLE from t_cr_coderuleentry where fid = ? ";

        params = new SqlParameter[1];
        params[0] = new SqlParameter(":fid", 12, codeRuleId);
        DB.query(DBRoute.basedata, codeRuleEntrySql, params, new ResultSetHandler<List<String>>()
        {
            public List<String> handle(ResultSet rs)
            {
                try {
                    int num = 0;
                    while (rs.next()) {
                        if ((num == 0) && (StringUtils.isNotBlank(rs.getString("FID")))) {
                            String codeRuleLDelStr = "DELETE from t_cr_coderuleentry where fid = '" + codeRuleId + "';";
                            codeRuleList.add(codeRuleLDelStr);
                            num++;
                        }
                        CodeRuleServiceImp.this.appendSqlByEntity(codeRuleList, rs, "t_cr_coderuleentry");
                    }
                    return null;
                } catch (SQLException e) {
                    throw new KDException(e, BosErrorCode.sQL, new Object[] { String.format("Error:%s", new Object[] { e.getMessage() }) });
                }

            }

        });
        // Condition rows link the rule to property ids (FPROPERTY) and value ids (FPROPERTYVALUE).
        // The four queries below use those links as subqueries.
        String appConditionSql = "select FENTRYID, FID, FSEQ, FPROPERTY, FPROPERTYVALUE from t_cr_appcondition where fid = ?";

        params = new SqlParameter[1];
        params[0] = new SqlParameter(":fid", 12, codeRuleId);
        DB.query(DBRoute.basedata, appConditionSql, params, new ResultSetHandler<List<String>>()
        {
            public List<String> handle(ResultSet rs)
            {
                try {
                    int num = 0;
                    while (rs.next()) {
                        if ((num == 0) && (StringUtils.isNotBlank(rs.getString("FID")))) {
                            String codeRuleLDelStr = "DELETE from t_cr_appcondition where fid = '" + codeRuleId + "';";
                            codeRuleList.add(codeRuleLDelStr);
                            num++;
                        }
                        CodeRuleServiceImp.this.appendSqlByEntity(codeRuleList, rs, "t_cr_appcondition");
                    }
                    return null;
                } catch (SQLException e) {
                    throw new KDException(e, BosErrorCode.sQL, new Object[] { String.format("Error:%s", new Object[] { e.getMessage() }) });
                }

            }

        });
        // Condition properties are found through the rule's condition rows, so one property can
        // belong to several rules. Each distinct FID gets its own DELETE.
        String appCondProSql = "select FID,FBIZOBJECTID,FNUMBER from t_cr_appcondpro WHERE fid in(select FPROPERTY from t_cr_appcondition where fid = ?)";

        params = new SqlParameter[1];
        params[0] = new SqlParameter(":fid", 12, codeRuleId);

        DB.query(DBRoute.basedata, appCondProSql, params, new ResultSetHandler<List<String>>()
        {
            public List<String> handle(ResultSet rs)
            {
                try {
                    Set<String> fids = new HashSet<>();
                    while (rs.next()) {
                        // Each FID gets a DELETE of its own, before its first row. The condition
                        // tables below do the same.
                        if (StringUtils.isNotBlank(rs.getString("FID")) && fids.add(rs.getString("FID"))) {
                            String codeRuleLDelStr = "DELETE from t_cr_appcondpro WHERE fid ='" + rs.getString("FID") + "';";
                            codeRuleList.add(codeRuleLDelStr);
                        }
                        CodeRuleServiceImp.this.appendSqlByEntity(codeRuleList, rs, "t_cr_appcondpro");
                    }
                    return null;
                } catch (SQLException e) {
                    throw new KDException(e, BosErrorCode.sQL, new Object[] { String.format("Error:%s", new Object[] { e.getMessage() }) });
                }

            }

        });
        String appCondproLSql = "select FPKID, FID, FLOCALEID, FNAME, FDESCRIPTION from t_cr_appcondpro_l WHERE fid in(select FPROPERTY from t_cr_appcondition where fid = ?)";

        params = new SqlParameter[1];
        params[0] = new SqlParameter(":fid", 12, codeRuleId);

        DB.query(DBRoute.basedata, appCondproLSql, params, new ResultSetHandler<List<String>>()
        {
            public List<String> handle(ResultSet rs)
            {
                try {
                    Set<String> fids = new HashSet<>();
                    while (rs.next()) {
                        if (StringUtils.isNotBlank(rs.getString("FID")) && fids.add(rs.getString("FID"))) {
                            String codeRuleLDelStr = "DELETE from t_cr_appcondpro_l WHERE fid = '" + rs.getString("FID") + "';";
                            codeRuleList.add(codeRuleLDelStr);
                        }
                        CodeRuleServiceImp.this.appendSqlByEntity(codeRuleList, rs, "t_cr_appcondpro_l");
                    }
                    return null;
                } catch (SQLException e) {
                    throw new KDException(e, BosErrorCode.sQL, new Object[] { String.format("Error:%s", new Object[] { e.getMessage() }) });
                }

            }

        });
        // Property values are selected through FPropertyValue of the rule's condition rows, not
        // through their property ids.
        String appCondProValueSql = "select FID, FAPPCONDPROID, FVALUE from t_cr_appcondprovalue WHERE fid in(select FPropertyValue from t_cr_appcondition where fid = ?)";

        params = new SqlParameter[1];
        params[0] = new SqlParameter(":fid", 12, codeRuleId);

        DB.query(DBRoute.basedata, appCondProValueSql, params, new ResultSetHandler<List<String>>()
        {
            public List<String> handle(ResultSet rs)
            {
                try {
                    Set<String> fids = new HashSet<>();
                    while (rs.next()) {
                        if (StringUtils.isNotBlank(rs.getString("FID")) && fids.add(rs.getString("FID"))) {
                            String codeRuleLDelStr = "DELETE from t_cr_appcondprovalue WHERE fid ='" + rs.getString("FID") + "';";
                            codeRuleList.add(codeRuleLDelStr);
                        }
                        CodeRuleServiceImp.this.appendSqlByEntity(codeRuleList, rs, "t_cr_appcondprovalue");
                    }
                    return null;
                } catch (SQLException e) {
                    throw new KDException(e, BosErrorCode.sQL, new Object[] { String.format("Error:%s", new Object[] { e.getMessage() }) });
                }

            }

        });
        String appCondProValueLSql = "select FPKID, FID, FLOCALEID, FNAME, FDESCRIPTION from t_cr_appcondprovalue_l WHERE fid in(select FPropertyValue from t_cr_appcondition where fid = ?)";

        params = new SqlParameter[1];
        params[0] = new SqlParameter(":fid", 12, codeRuleId);

        DB.query(DBRoute.basedata, appCondProValueLSql, params, new ResultSetHandler<List<String>>()
        {
            public List<String> handle(ResultSet rs)
            {
                try {
                    Set<String> fids = new HashSet<>();
                    while (rs.next()) {
                        if (StringUtils.isNotBlank(rs.getString("FID")) && fids.add(rs.getString("FID"))) {
                            String codeRuleLDelStr = "DELETE from t_cr_appcondprovalue_l WHERE fid ='" + rs.getString("FID") + "';";
                            codeRuleList.add(codeRuleLDelStr);
                        }
                        CodeRuleServiceImp.this.appendSqlByEntity(codeRuleList, rs, "t_cr_appcondprovalue_l");
                    }
                    return null;
                } catch (SQLException e) {
                    throw new KDException(e, BosErrorCode.sQL, new Object[] { String.format("Error:%s", new Object[] { e.getMessage() }) });
                }

            }

        });
        // The file gets the same list object that was passed in, now holding the rule statements
        // and all child-table statements.
        coderuleFile.setFileContent(codeRuleList);
        return coderuleFile;
    }

    /**
     * Builds literal SQL by string concatenation. Single quotes in values are doubled so that each
     * value stays one literal. Null or empty values become a single space. Unknown table names
     * add nothing.
     */
    protected List<String> appendSqlByEntity(List<String> entityStrs, ResultSet rs, String tableStr)
    throws SQLException
    {
        // Dispatches on the table name and appends the statements for the current result-set row.
        // Only the t_cr_coderule branch adds its own DELETE. For the child tables the callers add
        // one DELETE per rule or per FID. The same list is returned, so callers can chain on it.
        StringBuilder entityInsStr = new StringBuilder();
        String entityDelStr = "";
        StringBuilder entityLInsStr = new StringBuilder();
        if ("t_cr_coderule".equals(tableStr))
        {
            String codeRuleID = rs.getString("fid");
            // The rule id is put into the DELETE as read, without the quote doubling that the
            // INSERT values get.
            entityDelStr = " DELETE from t_cr_coderule where fid = '" + codeRuleID + "';";
            entityStrs.add(entityDelStr);

            entityInsStr.append(" INSERT INTO t_cr_coderule(FID, FNUMBER, FBIZOBJECTID, FSPLITSIGN, FCTRLMODE, FAPPMODE, FEXAMPLE, FEXAMPLELENGTH, FENABLE, FSTATUS, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFYTIME, FMASTERID, FISUPDATERECOVER, FISNONBREAK, FISCHECKCODE, FISAPPCONDITION, FISAPPORG, FISLOG, FISSERIALNUMBER, FISUNIQUE, FISMODIFIABLE, FISADDVIEW) VALUES ( '");

            entityInsStr.append(emptyStrToSpaceStr(codeRuleID)).append("','");
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FNUMBER"))).append("','");
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FBIZOBJECTID"))).append("','");
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FSPLITSIGN"))).append("','");
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FCTRLMODE"))).append("','");
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FAPPMODE"))).append("','");
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FEXAMPLE"))).append("','");
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FEXAMPLELENGTH"))).append("','");
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FENABLE"))).append("','");
            // From FSTATUS on the quote is closed without a new one, because FCREATORID and
            // FMODIFIERID are written as bare numbers.
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FSTATUS"))).append("', ");
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FCREATORID"))).append(',');
            // Timestamps are written as JDBC escape literals {ts'...'} with the fractional seconds
            // removed. For example, "2020-01-02 03:04:05.0" becomes {ts'2020-01-02 03:04:05'}. A
            // blank time is written as null.
            if (StringUtils.isNotBlank(rs.getString("FCREATETIME"))) {
                entityInsStr.append("{ts'").append(rs.getString("FCREATETIME").split("\\.")[0]).append("'},");
            } else {
                entityInsStr.append("null,");
            }
            // FMODIFIERID is appended as read, not through emptyStrToSpaceStr. A null value
            // therefore becomes the bare text null in the SQL.
            entityInsStr.append(rs.getString("FMODIFIERID")).append(',');
            if (StringUtils.isNotBlank(rs.getString("FMODIFYTIME"))) {
                entityInsStr.append("{ts'").append(rs.getString("FMODIFYTIME").split("\\.")[0]).append("'},'");
            } else {
                entityInsStr.append("null,'");
            }
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FMASTERID"))).append("','");
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FISUPDATERECOVER"))).append("','");
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FISNONBREAK"))).append("','");
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FISCHECKCODE"))).append("','");
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FISAPPCONDITION"))).append("','");
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FISAPPORG"))).append("','");
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FISLOG"))).append("','");
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FISSERIALNUMBER"))).append("','");
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FISUNIQUE"))).append("','");
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FISMODIFIABLE"))).append("','");
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FISADDVIEW"))).append("');");
            entityStrs.add(entityInsStr.toString());
        }
        else if ("t_cr_coderule_l".equals(tableStr))
        {
            String codeRuleID = rs.getString("fid");
            entityLInsStr.append("INSERT INTO t_cr_coderule_l(FPKID, FID, FLOCALEID, FNAME) VALUES ('").append(emptyStrToSpaceStr(rs.getString("FPKID"))).append("','").append(emptyStrToSpaceStr(codeRuleID)).append("','").append(emptyStrToSpaceStr(rs.getString("FLOCALEID"))).append("','").append(emptyStrToSpaceStr(rs.getString("FNAME"))).append("');");

            entityStrs.add(entityLInsStr.toString());
        }
        else if ("t_cr_coderuleentry".equals(tableStr))
        {
            String codeRuleID = rs.getString("fid");
            // FSEQ, FLENGTH, FINITIAL and FSTEP are written without quotes, so they must hold
            // numeric text. A null there becomes a single space by emptyStrToSpaceStr.
            entityLInsStr.append("INSERT t_cr_coderuleentry(FENTRYID, FID, FSEQ, FATTRIBUTETYPE, FATTUSINGMODE, FVALUEATRIBUTE, FFORMAT, FSETTINGVALUE, FLENGTH, FINITIAL, FSTEP, FADDCHAR, FISSPLITSIGN, FADDSTYLE, FCUTSTYLE, FISSORTITEM, FSPLITSIGN, FISVISABLE) VALUES ('").append(emptyStrToSpaceStr(rs.getString("FENTRYID"))).append("','").append(emptyStrToSpaceStr(codeRuleID)).append("',").append(emptyStrToSpaceStr(rs.getString("FSEQ"))).append(",'").append(emptyStrToSpaceStr(rs.getString("FATTRIBUTETYPE"))).append("','").append(emptyStrToSpaceStr(rs.getString("FATTUSINGMODE"))).append("','").append(emptyStrToSpaceStr(rs.getString("FVALUEATRIBUTE"))).append("','").append(emptyStrToSpaceStr(rs.getString("FFORMAT"))).append("','").append(emptyStrToSpaceStr(rs.getString("FSETTINGVALUE"))).append("',").append(emptyStrToSpaceStr(rs.getString("FLENGTH"))).append(',').append(emptyStrToSpaceStr(rs.getString("FINITIAL"))).append(',').append(emptyStrToSpaceStr(rs.getString("FSTEP"))).append(",'").append(emptyStrToSpaceStr(rs.getString("FADDCHAR"))).append("','").append(emptyStrToSpaceStr(rs.getString("FISSPLITSIGN"))).append("','").append(emptyStrToSpaceStr(rs.getString("FADDSTYLE"))).append("','").append(emptyStrToSpaceStr(rs.getString("FCUTSTYLE"))).append("','").append(emptyStrToSpaceStr(rs.getString("FISSORTITEM"))).append("','").append(emptyStrToSpaceStr(rs.getString("FSPLITSIGN"))).append("','").append(emptyStrToSpaceStr(rs.getString("FISVISABLE"))).append("');");

            entityStrs.add(entityLInsStr.toString());
        }
        else if ("t_cr_appcondition".equals(tableStr))
        {
            String codeRuleID = rs.getString("fid");
            entityLInsStr.append("INSERT INTO t_cr_appcondition(FENTRYID, FID, FSEQ, FPROPERTY, FPROPERTYVALUE) VALUES ('").append(emptyStrToSpaceStr(rs.getString("FENTRYID"))).append("','").append(emptyStrToSpaceStr(codeRuleID)).append("',").append(emptyStrToSpaceStr(rs.getString("FSEQ"))).append(",'").append(emptyStrToSpaceStr(rs.getString("FPROPERTY"))).append("','").append(emptyStrToSpaceStr(rs.getString("FPROPERTYVALUE"))).append("');");

            entityStrs.add(entityLInsStr.toString());
        }
        else if ("t_cr_appcondpro".equals(tableStr))
        {
            entityLInsStr.append("INSERT INTO t_cr_appcondpro(FID,FBIZOBJECTID,FNUMBER) VALUES ('").append(emptyStrToSpaceStr(rs.getString("FID"))).append("','").append(emptyStrToSpaceStr(rs.getString("FBIZOBJECTID"))).append("','").append(emptyStrToSpaceStr(rs.getString("FNUMBER"))).append("');");

            entityStrs.add(entityLInsStr.toString());
        }
        else if ("t_cr_appcondpro_l".equals(tableStr))
        {
            entityLInsStr.append("INSERT INTO t_cr_appcondpro_l(FPKID, FID, FLOCALEID, FNAME, FDESCRIPTION) VALUES ('").append(emptyStrToSpaceStr(rs.getString("FPKID"))).append("','").append(emptyStrToSpaceStr(rs.getString("FID"))).append("','").append(emptyStrToSpaceStr(rs.getString("FLOCALEID"))).append("','").append(emptyStrToSpaceStr(rs.getString("FNAME"))).append("','").append(emptyStrToSpaceStr(rs.getString("FDESCRIPTION"))).append("');");

            entityStrs.add(entityLInsStr.toString());
        }
        else if ("t_cr_appcondprovalue".equals(tableStr))
        {
            entityLInsStr.append("INSERT INTO t_cr_appcondprovalue(FID, FAPPCONDPROID, FVALUE) VALUES ('").append(emptyStrToSpaceStr(rs.getString("FID"))).append("','").append(emptyStrToSpaceStr(rs.getString("FAPPCONDPROID"))).append("','").append(emptyStrToSpaceStr(rs.getString("FVALUE"))).append("');");

            entityStrs.add(entityLInsStr.toString());
        }
        else if ("t_cr_appcondprovalue_l".equals(tableStr))
        {
            entityLInsStr.append("INSERT INTO t_cr_appcondprovalue_l(FPKID, FID, FLOCALEID, FNAME, FDESCRIPTION) VALUES ('").append(emptyStrToSpaceStr(rs.getString("FPKID"))).append("','").append(emptyStrToSpaceStr(rs.getString("FID"))).append("','").append(emptyStrToSpaceStr(rs.getString("FLOCALEID"))).append("','").append(emptyStrToSpaceStr(rs.getString("FNAME"))).append("','").append(emptyStrToSpaceStr(rs.getString("FDESCRIPTION"))).append("');");

            entityStrs.add(entityLInsStr.toString());
        }
        return entityStrs;
    }

    /**
     * Maps null or "" to " " and doubles single quotes, so "it's" becomes "it''s". Blank fields
     * are exported as a space and not as NULL.
     */
    private String emptyStrToSpaceStr(String str) {
        if ((str == null) || (str.equals(""))) {
            str = " ";
        }
        return str.replace("'", "''");
    }

    /**
     * Collects the numbers of bill and base form metadata that belong to the given apps, with one
     * load per app id. Blank numbers are skipped, and the set removes duplicates across apps, so
     * the returned order is not fixed.
     */
    private List<String> getEntityIDByAppId(List<String> appIDList)
    {
        Set<String> entityIDSet = new HashSet<>();
        String[] modeltypes = { "BillFormModel", "BaseFormModel" };

        for (String appID : appIDList) {
            DynamicObject[] entitys = BusinessDataServiceHelper.load("bos_formmeta", "id,number", new QFilter[] { new QFilter("bizappid", "=", appID), new QFilter("modeltype", "in", modeltypes) });

            if ((null != entitys) && (entitys.length > 0)) {
                for (DynamicObject entity : entitys) {
                    String number = entity.getString("number");
                    if (StringUtils.isNotBlank(number)) {
                        entityIDSet.add(entity.getString("number"));
                    }
                }
            }
        }
        return new ArrayList<>(entityIDSet);
    }

    /**
     * Wraps the single app id in a list and delegates to the list overload.
     */
    @Deprecated
    public List<CodeRuleInfo> getAllCodeRuleByAppId(String appID) {
        List<String> appIDList = new ArrayList<>();
        appIDList.add(appID);
        return getAllCodeRuleByAppId(appIDList);
    }

    /**
     * Concatenates the cached rules of every form in the apps. It relies on getAllCodeRuleByEntity
     * returning a collection for each entity.
     */
    public List<CodeRuleInfo> getAllCodeRuleByAppId(List<String> appIds)
    {
        List<String> entityIDList = getEntityIDByAppId(appIds);
        List<CodeRuleInfo> codeRuleList = new ArrayList<>();
        for (String entityID : entityIDList) {
            List<CodeRuleInfo> codeRules = getAllCodeRuleByEntity(entityID);
            codeRuleList.addAll(codeRules);
        }
        return codeRuleList;
    }

    /**
     * Same export as exportCodeRuleByEntityID, with the entity ids taken from the forms of the
     * apps.
     */
    public List<CoderuleFile> exportCodeRuleByAppID(List<String> appIDList)
    {
        List<String> entityIDList = getEntityIDByAppId(appIDList);
        return exportCodeRuleByEntityID(entityIDList);
    }

    /**
     * Same as exportCodeRuleByEntityID but filters on rule id. Disabled rules are left out even
     * when listed.
     */
    public List<CoderuleFile> exportCodeRuleByCoderuleID(List<String> coderuleIDList)
    {
        if (CollectionUtils.isEmpty(coderuleIDList)) {
            return new ArrayList<>(1);
        }
        StringBuilder codeRuleSqlBuild = new StringBuilder();
        codeRuleSqlBuild.append("select ")
            .append("FID, FNUMBER, FBIZOBJECTID, FSPLITSIGN, FCTRLMODE, FAPPMODE, FEXAMPLE, FEXAMPLELENGTH, FENABLE, FSTATUS, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFYTIME, FMASTERID, FISUPDATERECOVER, FISNONBREAK, FISCHECKCODE, FISAPPCONDITION, FISAPPORG, FISLOG, FISSERIALNUMBER, FISUNIQUE, FISMODIFIABLE, FISADDVIEW ")
            .append("from t_cr_coderule ")
            .append("where fenable = '1' ")
            .append("and fid in(");
        List<SqlParameter> inParams = new ArrayList<>(coderuleIDList.size());
        for (String codeRuleId : coderuleIDList) {
            codeRuleSqlBuild.append('?').append(',');
            inParams.add(new SqlParameter(":fid", 12, codeRuleId));
        }
        codeRuleSqlBuild.deleteCharAt(codeRuleSqlBuild.length() - 1);
        codeRuleSqlBuild.append(')');
        final Map<String, CodeRuleSqlExportDTO> codeRuleSqlsMap = new HashMap<>(coderuleIDList.size());
        DB.query(DBRoute.basedata, codeRuleSqlBuild.toString(), inParams.toArray(new SqlParameter[0]), new ResultSetHandler<Object>()
        {
            public Object handle(ResultSet rs)
            {
                try {
                    while (rs.next()) {
                        List<String> codeRuleSqls = new ArrayList<>();
                        String codeRuleId = rs.getString("fid");
                        String entityId = rs.getString("fbizobjectid");
                        CodeRuleServiceImp.this.appendSqlByEntity(codeRuleSqls, rs, "t_cr_coderule");
                        codeRuleSqlsMap.put(codeRuleId, new CodeRuleSqlExportDTO(codeRuleSqls, codeRuleId, entityId));
                    }
                    return null;
                } catch (SQLException e) {
                    throw new KDException(e, BosErrorCode.sQL, new Object[] { String.format("Error:%s", new Object[] { e.getMessage() }) });
                }

            }

        });
        return buildCoderuleFiles(codeRuleSqlsMap);
    }

    /**
     * Runs the child-table export for each rule in map order. Each call queries the database
     * again, so one file costs seven more queries.
     */
    private List<CoderuleFile> buildCoderuleFiles(Map<String, CodeRuleSqlExportDTO> codeRuleSqlsMap)
    {
        List<CoderuleFile> coderuleFiles = new ArrayList<>(codeRuleSqlsMap.size());
        for (Map.Entry<String, CodeRuleSqlExportDTO> entry : codeRuleSqlsMap.entrySet()) {
            CodeRuleSqlExportDTO codeRuleSqlExportDTO = entry.getValue();
            CoderuleFile coderuleFile = exportCodeRuleSql(codeRuleSqlExportDTO.getEntityId(), codeRuleSqlExportDTO.getCodeRuleId(), codeRuleSqlExportDTO.getCodeRuleSqls());
            coderuleFiles.add(coderuleFile);
        }
        return coderuleFiles;
    }

    /**
     * Deletes the stored break numbers for the given numbers and trims them from the cached queue
     * under the rule's DLock. It returns true only when at least one stored row was deleted. A
     * null orgID fails at toString below. The map keys must be property names of the entity,
     * because each one is set on a fresh instance.
     */
    public boolean deleteBreakNumbers(String entityID, Map<String, Object> dataInfo, Long orgID, List<String> numbers)
    {
        logger.info(String.format("CodeRuleServiceImp.deleteBreakNumbers(): entityID: %s , orgID: %s , numbers: %s ", new Object[] { entityID, orgID, numbers }));

        String seqSegmentEntryID = "";

        String sortItemValue = "";

        // The entity type is cast to BillEntityType, so entityID must name a bill entity.
        BillEntityType entityType = (BillEntityType)EntityMetadataCache.getDataEntityType(entityID);
        DynamicObject dataObj = (DynamicObject)entityType.createInstance();
        for (Map.Entry<String, Object> entry : dataInfo.entrySet()) {
            dataObj.set(entry.getKey(), entry.getValue());
        }

        CodeRuleInfo codeRuleInfo = getCodeRule(entityID, dataObj, orgID.toString());
        if (codeRuleInfo == null) {
            return false;
        }
        // The sort value comes from getSortItem on the rebuilt object, so every number in the list
        // is treated as having the same sort value.
        sortItemValue = getSortItem(codeRuleInfo, dataObj);
        // The key is rule id plus "" plus sort value. It serves both as the cache key and, with
        // slashes removed, as the lock key.
        final String key = (codeRuleInfo.getId() + seqSegmentEntryID + sortItemValue).intern();

        boolean result = false;
        List<String> ids = new ArrayList<>();
        List<String> intermitIds = new ArrayList<>();

        DynamicObjectType dt = EntityMetadataCache.getDataEntityType("bos_coderule_intermitno");

        String dLockKey = key;
        // Only when the key ends with "/" are all slashes removed, so "R1a/b/" becomes "R1ab". The
        // same step in updateMaxserialNumbersOnDistributeLock gives both methods the same lock
        // name.
        if (dLockKey.endsWith("/")) {
            dLockKey = dLockKey.replace("/", "").intern();
        }
        try (DLock dLock = DLock.create("bas/coderule/" + dLockKey)) {
            dLock.lock();
            boolean isRemoveCache = false;
            try
            {
                String breakNumberQueue = CodeRuleCache.getBreakNumberQueue(codeRuleInfo, seqSegmentEntryID, sortItemValue);
                // A blank queue, or the "DATA_LOADED" marker, means there are no listed numbers to
                // edit. isRemoveCache then leaves the queue text unchanged.
                if ((StringUtils.isBlank(breakNumberQueue)) || ("DATA_LOADED".equals(breakNumberQueue))) {
                    isRemoveCache = true;
                }
                for (String number : numbers) {
                    CodeRuleNumberDTO codeRuleNumberDTO = getSerialNumber(codeRuleInfo, dataObj, number);

                    // The first number that does not match the rule ends the call with true,
                    // before any deletion. The finally block still releases the lock.
                    if ("-1".equals(codeRuleNumberDTO.getSerialNumber()))
                    {
                        return true;
                    }
                    // Each call replaces ids with a new list, and the non-empty results are
                    // gathered into intermitIds for a single delete.
                    ids = queryIntermitNumber(codeRuleInfo, seqSegmentEntryID, sortItemValue, codeRuleNumberDTO.getSerialNumber());
                    if ((ids != null) && (!ids.isEmpty())) {
                        intermitIds.addAll(ids);
                    }
                    // Each parsed serial is removed from the cached queue text in turn. See
                    // buildBreakNumberQueue for the exact matching.
                    breakNumberQueue = buildBreakNumberQueue(isRemoveCache, breakNumberQueue, codeRuleNumberDTO);
                }

                // Deleting the rows and writing the cache share one transaction opened with
                // TX.requiresNew. An exception marks it for rollback and is not rethrown, so the
                // method returns the current value of result.
                try (TXHandle ts = TX.requiresNew()) {
                    try {
                        if ((intermitIds != null) && (intermitIds.size() > 0)) {
                            DeleteServiceHelper.delete(dt, intermitIds.toArray(new Object[0]));
                            result = true;
                        }
                        CodeRuleCache.updateeBreakNumberCache(key, breakNumberQueue);
                    }
                    catch (Exception exception)
                    {
                        ts.markRollback();
                    }
                }
                return result;
            }
            finally {
                dLock.unlock();
            }
        }
    }

    // Removes the given break number from the comma separated cached queue
    protected String buildBreakNumberQueue(boolean isRemoveCache, String breakNumberQueue, CodeRuleNumberDTO codeRuleNumberDTO) {
        // Removes one whole entry from a comma-separated list and nothing else. The serial is
        // parsed to a long first, so "0007" matches "7". "5" loses 5 and becomes "". "5,7,9" loses
        // 5 and becomes "7,9", loses 9 and becomes "5,7", and loses 7 and becomes "5,9". A number
        // that is not listed leaves the queue as it was. When isRemoveCache is true, the queue is
        // returned untouched.
        if (!isRemoveCache) {
            long breakNumber = Long.parseLong(codeRuleNumberDTO.getSerialNumber());
            if (breakNumberQueue.equals("" + breakNumber)) {
                breakNumberQueue = "";
            } else if (breakNumberQueue.startsWith(breakNumber + ",")) {
                breakNumberQueue = breakNumberQueue.substring((breakNumber + ",").length());
            }
            else if (breakNumberQueue.endsWith("," + breakNumber)) {
                breakNumberQueue = breakNumberQueue.substring(0, breakNumberQueue.length() - (breakNumber + ",").length());
            }
            else if (breakNumberQueue.indexOf("," + breakNumber + ",") > 0) {
                breakNumberQueue = breakNumberQueue.replace("," + breakNumber + ",", ",");
            }
        }
        return breakNumberQueue;
    }

    /**
     * Returns the ids of stored break numbers that match on rule, sort value and numeric serial.
     * Unlike checkIntermitNumber, it does not filter on seqSegmentEntryID. Blank sort values are
     * mapped to "_split_", as when they were saved.
     */
    protected List<String> queryIntermitNumber(CodeRuleInfo codeRuleInfo, String seqSegmentEntryID, String sortItemValue, String serialNumber)
    {
        List<String> ids = new ArrayList<>();
        if (StringUtils.isBlank(sortItemValue)) {
            sortItemValue = "_split_";
        }
        DynamicObject[] intermits = BusinessDataServiceHelper.load("bos_coderule_intermitno", "id", new QFilter[] { new QFilter("codeRuleID", "=", codeRuleInfo.getId()), 

            new QFilter("sortitemvalue", "=", sortItemValue), 

            new QFilter("serial", "=", Long.valueOf(serialNumber)) });
        if ((null != intermits) && (intermits.length > 0)) {
            for (DynamicObject intermit : intermits) {
                String id = intermit.getString("id");
                if (StringUtils.isNotBlank(id)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /**
     * True when a rule is found and the number can be split into a serial under it. Only the
     * format is checked, not whether the number was ever issued. A null orgID is passed on as a
     * null org string.
     */
    public boolean checkNumber(String entityID, DynamicObject dataInfo, Long orgID, String number)
    {
        boolean isMatch = false;
        CodeRuleInfo codeRuleInfo = getCodeRuleByEntityID(entityID, dataInfo, orgID == null ? null : orgID.toString());
        if (codeRuleInfo == null) {
            return isMatch;
        }

        CodeRuleNumberDTO codeRuleNumberDTO = getSerialNumber(codeRuleInfo, dataInfo, number);

        if ("-1".equals(codeRuleNumberDTO.getSerialNumber())) {
            return isMatch;
        }
        isMatch = true;
        return isMatch;
    }

    /**
     * Same check for a rule the caller already has. A blank number gives false without being
     * parsed.
     */
    public boolean checkNumber(DynamicObject dataInfo, String number, CodeRuleInfo codeRuleInfo) {
        boolean isMatch = false;
        if (codeRuleInfo == null) {
            return isMatch;
        }
        if (StringUtils.isBlank(number)) {
            return isMatch;
        }

        CodeRuleNumberDTO codeRuleNumberDTO = getSerialNumber(codeRuleInfo, dataInfo, number);
        if ("-1".equals(codeRuleNumberDTO.getSerialNumber())) {
            return isMatch;
        }
        isMatch = true;
        return isMatch;
    }

    /**
     * Raises the stored maximum serial for the numbers already present on imported objects.
     * Objects are grouped by rule and sort item first, and each group is handled by
     * updateMaxserialNumbersBySortitem.
     */
    public void updateMaxserialNumbers(List<DynamicObject> unGenerateDynamicObjs, final String billNoFldKey) {
        if (CollectionUtils.isEmpty(unGenerateDynamicObjs)) {
            return;
        }
        // The joined bill numbers are used only for the log line. Null field values are skipped.
        String billnoStrs = unGenerateDynamicObjs.stream().map(dynamicObject -> dynamicObject.get(billNoFldKey)).filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining(","));

        logger.info("[CodeRuleService]进入修改最大号场景,编号:[" + billnoStrs + "]");

        // The entity name is taken from the first object and used for all of them when
        // GroupHandler picks rules.
        String entityName = unGenerateDynamicObjs.get(0).getDataEntityType().getName();

        List<GroupHandlerDataEntity> dataEntitys = GroupHandlerUtil.convertToGroupHandlerDataEntitys(unGenerateDynamicObjs);

        new GroupHandler(this, entityName, dataEntitys)
        {
            protected void groupProcess(final CodeRuleInfo codeRuleInfo, final String sortItem, final List<GroupHandlerDataEntity> dataEntities)
            {
                final List<DynamicObject> dynamicObjects = GroupHandlerUtil.convertToDynamicObjects(dataEntities);
                new TraceHandler(codeRuleInfo, dynamicObjects)
                {
                    public void traceProcess()
                    {
                        CodeRuleServiceImp.logger.info("[CodeRuleService]分组进入最大号修改场景,编码规则:" + codeRuleInfo.getId() + ",依据:" + sortItem);
                        CodeRuleServiceImp.this.updateMaxserialNumbersBySortitem(dynamicObjects, codeRuleInfo, sortItem, billNoFldKey);
                    }
                }
                .process();
            }
        }
        .process();
    }

    /**
     * Finds the largest serial among the group's bill numbers and passes it to the DB or the fast
     * signer path. A rule without a serial segment, or a group where no number matches the rule,
     * changes nothing.
     */
    public void updateMaxserialNumbersBySortitem(final List<DynamicObject> dynamicObjects, final CodeRuleInfo codeRuleInfo, final String sortItem, final String billNoFldKey) {
        CodeRuleEntryInfo codeRuleEntryInfo = getCodeRuleEntityWithSerialNum(codeRuleInfo);
        if (codeRuleEntryInfo == null) {
            return;
        }
        // Integer.MIN_VALUE marks that no serial has been seen yet, so it can be told apart from a
        // real serial of 0.
        int maxNumber = Integer.MIN_VALUE;
        for (DynamicObject dynamicObject : dynamicObjects)
        {
            CodeRuleNumberDTO codeRuleNumberDTO = CodeRuleSerialNumUtil.getSerialNumberWithoutSplitSign(codeRuleInfo, dynamicObject, dynamicObject.getString(billNoFldKey));

            if ("-1".equals(codeRuleNumberDTO.getSerialNumber()))
                continue;
            String serialNumber = codeRuleNumberDTO.getSerialNumber();
            // Serials are parsed as int, so each must be numeric and fit in an int. For serials
            // "0003" and "0010", maxNumber ends as 10.
            maxNumber = Math.max(maxNumber, Integer.parseInt(serialNumber));
        }

        if (maxNumber != Integer.MIN_VALUE) {
            CodeRuleSigner codeRuleSigner = getCodeRuleSigner(codeRuleInfo);
            // either signer keeps a blank sort item as " " in the max-serial table (DBCodeRuleSigner)
            String tableSortItem = StringUtils.isBlank(sortItem) ? " " : sortItem;
            QFilter qFilter = new QFilter("coderuleid", "=", codeRuleInfo.getId()).and(new QFilter("sortitemvalue", "=", tableSortItem));

            // Signers that report isUseDB are updated under the DLock. For other signers, the
            // value the signer itself holds is read and reset.
            if (codeRuleSigner.isUseDB()) {
                updateMaxserialNumbersOnDistributeLock(codeRuleInfo, sortItem, maxNumber, qFilter);
            } else
                updateMaxserialOnFast(codeRuleSigner, codeRuleInfo, codeRuleEntryInfo, sortItem, maxNumber, qFilter);
        }
    }

    /**
     * Holds the same DLock name as deleteBreakNumbers for this rule and sort value while it reads
     * and maybe raises the max-serial row. The lock is released and logged in finally, even when
     * the update throws.
     */
    public void updateMaxserialNumbersOnDistributeLock(final CodeRuleInfo codeRuleInfo, final String sortItem, final int maxNumber, final QFilter qFilter)
    {
        String codeRuleID = codeRuleInfo.getId();
        String codeRuleName = codeRuleInfo.getName();
        String seqSegmentEntryID = "";
        // The lock key drops the slashes when it ends with "/". The cache key built below keeps
        // them, so the two can differ.
        String dLockKey = (codeRuleID + seqSegmentEntryID + sortItem).intern();
        if (dLockKey.endsWith("/")) {
            dLockKey = dLockKey.replace("/", "").intern();
        }

        final String key = (codeRuleID + seqSegmentEntryID + sortItem).intern();
        try (DLock dLock = DLock.create("bas/coderule/" + dLockKey)) {
            try {
                dLock.lock();
                // The row lookup and the raise both run while the lock is held, so two imports for
                // the same key cannot both read the old maximum.
                checkAndUpdateMaxserial(codeRuleInfo, sortItem, maxNumber, qFilter, key);
            }
            finally {
                logger.info(new StringBuilder().append("CodeRuleServiceImp: 编码规则: ").append(codeRuleName).append(" (").append(codeRuleID).append(") 释放锁：").append("bas/coderule/").append(dLockKey).toString());
                dLock.unlock();
            }
        }
    }

    /**
     * Only raises the maximum, never lowers it. With 12 stored, an import of 15 stores 15 and an
     * import of 10 changes nothing. With no row yet, a new row is created holding the imported
     * maximum.
     */
    public void checkAndUpdateMaxserial(final CodeRuleInfo codeRuleInfo, final String sortItem, final int maxNumber, QFilter qFilter, final String cacheKey) {
        final DynamicObject[] load = BusinessDataServiceHelper.load("bos_coderule_maxserial", "id, maxserial", qFilter.toArray());

        if ((load != null) && (load.length > 0)) {
            // When several rows match, only the first one loaded is compared and updated.
            final DynamicObject dynamicObject = load[0];
            int oldMaxserial = dynamicObject.getInt("maxserial");
            if (maxNumber > oldMaxserial)
            {
                final int finalMaxNumber = maxNumber;
                new TransactionHandler(ResManager.loadKDString("引入时修改最大号错误", "CodeRuleServiceImp_16", "bos-mservice-coderule", new Object[0]))
                {
                    protected void transactionProcess() {
                        // The cache is written before the row is saved, inside the same
                        // TransactionHandler, so a failed save surfaces through the handler's
                        // error handling.
                        CodeRuleCache.updateMaxSerialNumber(cacheKey, String.valueOf(finalMaxNumber));

                        dynamicObject.set("maxserial", Integer.valueOf(finalMaxNumber));
                        SaveServiceHelper.save(load);
                        CodeRuleServiceImp.logger.info("[CodeRuleService]修改编码规则最大号, 值变更为:" + finalMaxNumber);

                        AppLogUtil.insertAppLog(dynamicObject, codeRuleInfo.getId(), codeRuleInfo.getName(), ResManager.loadKDString("导入改变最大号表", "CodeRuleServiceImp_19", "bos-mservice-coderule", new Object[0]), 

                            String.format(ResManager.loadKDString("依据:%s, 原最大号:%s, 改变后的最大号:%s", "CodeRuleServiceImp_20", "bos-mservice-coderule", new Object[0]), 
                            new Object[] { CommonUtil.convertSortItem(sortItem), Integer.valueOf(oldMaxserial), 
                            Integer.valueOf(finalMaxNumber) }));
                    }
                }
                .process();
            }
        }
        else {
            final int finalMaxNumber = maxNumber;
            new TransactionHandler(ResManager.loadKDString("引入时修改最大号错误", "CodeRuleServiceImp_16", "bos-mservice-coderule", new Object[0]))
            {
                protected void transactionProcess() {
                    CodeRuleCache.updateMaxSerialNumber(cacheKey, String.valueOf(finalMaxNumber));

                    // A blank sort item is stored as " ", which matches the value the qFilter
                    // looked for, so a later import finds this row.
                    DynamicObject dynaObj = CodeRuleInfoBuilder.buildCodeRuleMaxSerial(codeRuleInfo.getId(), StringUtils.isBlank(sortItem) ? " " : sortItem, finalMaxNumber);
                    SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("bos_coderule_maxserial"), new DynamicObject[] { dynaObj });

                    CodeRuleServiceImp.logger.info("[CodeRuleService]新增编码规则最大号, 值为:" + finalMaxNumber);
                    AppLogUtil.insertAppLog(dynaObj, codeRuleInfo.getId(), codeRuleInfo.getName(), ResManager.loadKDString("导入新增最大号表", "CodeRuleServiceImp_17", "bos-mservice-coderule", new Object[0]), 
                        String.format(ResManager.loadKDString("依据:%s, 新增的最大号:%s", "CodeRuleServiceImp_18", "bos-mservice-coderule", new Object[0]), 
                        new Object[] { CommonUtil.convertSortItem(sortItem), Integer.valueOf(finalMaxNumber) }));
                }
            }
            .process();
        }
    }

    /**
     * Compares the maximum with the current value reported by the signer (signerNumber in read
     * mode) rather than with the table row. When the maximum is higher, it resets the signer to
     * the imported value.
     */
    protected void updateMaxserialOnFast(CodeRuleSigner codeRuleSigner, final CodeRuleInfo codeRuleInfo, CodeRuleEntryInfo codeRuleEntryInfo, final String sortItem, final int maxNumber, QFilter qFilter)
    {
        final DynamicObject dynamicObject;
        final DynamicObject[] load = BusinessDataServiceHelper.load("bos_coderule_maxserial", "id, maxserial", qFilter.toArray());

        if ((load != null) && (load.length > 0)) {
            dynamicObject = load[0];
            // The row only proves that the rule and sort value exist. The value compared is what
            // the signer reports, and the row's maxserial is not read.
            final long maxserial = codeRuleSigner.signerNumber(codeRuleInfo, codeRuleEntryInfo, sortItem, true);
            if (maxNumber > maxserial)
            {
                final int finalMaxNumber = maxNumber;
                new TransactionHandler(ResManager.loadKDString("引入时修改最大号错误", "CodeRuleServiceImp_16", "bos-mservice-coderule", new Object[0]))
                {
                    protected void transactionProcess() {
                        // Only the signer is reset in this branch. The loaded table row is not
                        // changed and is used only as the target of the app log.
                        codeRuleSigner.reset(codeRuleInfo.getId(), sortItem, finalMaxNumber);

                        CodeRuleServiceImp.logger.info("[CodeRuleService][高性能]修改编码规则最大号, 值变更为:" + finalMaxNumber);
                        AppLogUtil.insertAppLog(dynamicObject, codeRuleInfo.getId(), codeRuleInfo.getName(), ResManager.loadKDString("导入改变最大号表", "CodeRuleServiceImp_19", "bos-mservice-coderule", new Object[0]), 

                            String.format(ResManager.loadKDString("依据:%s, 原最大号:%s, 改变后的最大号:%s", "CodeRuleServiceImp_20", "bos-mservice-coderule", new Object[0]), 
                            new Object[] { CommonUtil.convertSortItem(sortItem), Long.valueOf(maxserial), 
                            Integer.valueOf(finalMaxNumber) }));
                    }
                }
                .process();
            }
        }
        else {
            final int finalMaxNumber = maxNumber;
            new TransactionHandler(ResManager.loadKDString("引入时修改最大号错误", "CodeRuleServiceImp_16", "bos-mservice-coderule", new Object[0]))
            {
                protected void transactionProcess() {
                    // For a rule and sort value seen for the first time, the signer is reset to
                    // the imported maximum. The new table row is saved with maxserial 0, so only
                    // the signer holds the imported value.
                    codeRuleSigner.reset(codeRuleInfo.getId(), sortItem, finalMaxNumber);

                    DynamicObject dynaObj = CodeRuleInfoBuilder.buildCodeRuleMaxSerial(codeRuleInfo.getId(), StringUtils.isBlank(sortItem) ? " " : sortItem, 0);
                    SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("bos_coderule_maxserial"), new DynamicObject[] { dynaObj });
                    CodeRuleServiceImp.logger.info("[CodeRuleService]新编码规则最大号, 值为:" + finalMaxNumber);
                    AppLogUtil.insertAppLog(dynaObj, codeRuleInfo.getId(), codeRuleInfo.getName(), ResManager.loadKDString("导入新增最大号表", "CodeRuleServiceImp_17", "bos-mservice-coderule", new Object[0]), 
                        String.format(ResManager.loadKDString("依据:%s, 新增的最大号:%s", "CodeRuleServiceImp_18", "bos-mservice-coderule", new Object[0]), 
                        new Object[] { CommonUtil.convertSortItem(sortItem), Integer.valueOf(finalMaxNumber) }));
                }
            }
            .process();
        }
    }

    public void testJUnit()
    {
    }
}
