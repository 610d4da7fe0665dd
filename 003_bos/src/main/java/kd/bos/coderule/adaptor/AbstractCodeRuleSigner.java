/*
 * Hands out serial numbers for a code rule. When the rule is non-break, it first reuses numbers
 * from the break-number table T_CR_IntermitNO, and only then asks the subclass's signerNumber or
 * signerNumbers for fresh ones. getBreakNumber runs inside a SyncHandler keyed by rule and sort
 * item: it reads the smallest stored serial and, unless the caller is only reading, deletes it in
 * a new transaction. Both public getters pass raw numbers through CodeRuleSerialNumUtil.addChar
 * before returning them. The reset, updateStep, clean and growup hooks do nothing here, and
 * isUseDB reports true.
 */
package kd.bos.coderule.adaptor;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.handler.SyncHandler;
import kd.bos.coderule.util.CodeRuleSerialNumUtil;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.collections4.CollectionUtils;

public abstract class AbstractCodeRuleSigner implements CodeRuleSigner {
    
    Log logger = LogFactory.getLog(AbstractCodeRuleSigner.class);
    
    /**
     * 取号
     */
    @Override
    public String getSerialNumber(CodeRuleInfo codeRuleInfo, final CodeRuleEntryInfo codeRuleEntry, String sortItem,
            boolean isReadNumber) {
        
        // 验证断号
        if (codeRuleInfo.getIsNonBreak()) {
            // isReadNumber is passed through, so a read-only call peeks at the smallest break
            // number without deleting it, and repeated reads return the same value.
            String serialNumber = getBreakNumber(codeRuleInfo, sortItem, isReadNumber);
            if (StringUtils.isNotBlank(serialNumber)) {
                final String breakNum =
                    CodeRuleSerialNumUtil.addChar(codeRuleEntry, serialNumber, codeRuleInfo.getName());
                logger.info("CodeRuleServiceImp: 获得断号：" + breakNum);
                return breakNum;
            }
        }
        
        long number = 0;
        // Any exception from the subclass, including a KDException, is wrapped in a new
        // KDException carrying the original message.
        try {
            number = signerNumber(codeRuleInfo, codeRuleEntry, sortItem, isReadNumber);
        } catch (Exception e) {
            ErrorCode errorCode = new ErrorCode("getSerialNumber error", e.getMessage());
            throw new KDException(e, errorCode);
        }
        
        return buildSerialNumber(codeRuleInfo, codeRuleEntry, number);
    }
    
    private String buildSerialNumber(CodeRuleInfo codeRuleInfo, final CodeRuleEntryInfo codeRuleEntry, long number) {
        // The long is turned into a plain decimal string before formatting, e.g. 42 becomes "42",
        // and addChar then applies the entry's formatting.
        return CodeRuleSerialNumUtil.addChar(codeRuleEntry, "" + number, codeRuleInfo.getName());
    }
    
    /**
     * 获取断号
     */
    protected String getBreakNumber(CodeRuleInfo codeRuleInfo, final String sortItem, final boolean isReadNumber) {
        logger.info(String.format("CodeRuleServiceImp.getBreakNumber(): codeRuleInfo(%s, %s), sortItem:%s, isReadNumber:%s",
            codeRuleInfo.getId(), codeRuleInfo.getName(), sortItem, String.valueOf(isReadNumber)));

        // A StringBuilder is used because the anonymous SyncHandler can only capture effectively
        // final locals; it carries the number out of syncProcess.
        final StringBuilder breakNumber = new StringBuilder();
        // 编码规则: 同步处理, 取内部锁
        new SyncHandler(CodeRuleSerialNumUtil.getDLockKey(codeRuleInfo, sortItem), codeRuleInfo.getName(), 
                codeRuleInfo.getId()) {
            // The read and the delete both happen inside this one syncProcess call under the lock
            // from getDLockKey, rather than as two separately locked steps.
            @Override
            protected void syncProcess() {
                breakNumber.append(getMinBreakNumber(codeRuleInfo, sortItem));
                if (StringUtils.isBlank(breakNumber.toString())) {
                    logger.info("CodeRuleServiceImp.getBreakNumber()：没有合适的断号");
                }
                
                // The number is only deleted when one was found and the caller is consuming it,
                // not merely reading it.
                if (StringUtils.isNotBlank(breakNumber) && !isReadNumber) {
                    deleteBreakNumber(codeRuleInfo, breakNumber.toString(), sortItem);
                }
                
            }
        }.process();
        logger.info("CodeRuleServiceImp.getBreakNumber()：获取断号" + breakNumber);
        return breakNumber.toString();
    }
    
    /**
     * 从断号表中取最小的流水号
     */
    private String getMinBreakNumber(final CodeRuleInfo codeRuleInfo, final String sortItem) {
        
        // A blank sort item is stored as "_split_" in the break table, unlike the single space
        // that DBCodeRuleSigner uses in T_CR_MaxSerial.
        String sortItemTemp = sortItem;
        if (StringUtils.isBlank(sortItem)) {
            sortItemTemp = "_split_";
        }
        
        SqlParameter[] params = new SqlParameter[2];
        params[0] = new SqlParameter(":FCodeRuleID", java.sql.Types.VARCHAR, codeRuleInfo.getId());
        params[1] = new SqlParameter(":FSortItemValue", java.sql.Types.VARCHAR, sortItemTemp);
        // Ordering by FSerial with TOP 1 yields the smallest break number for this rule and sort
        // item.
        String sql =
            "SELECT TOP 1 FSerial FROM T_CR_IntermitNO WHERE FCodeRuleID = ? and FSortItemValue = ? order by FSerial";
        @SuppressWarnings("unchecked")
        List<String> ruleList = DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<List<String>>() {
            
            @Override
            public List<String> handle(ResultSet rs) throws Exception {
                // The list holds at most one element; an empty result makes the method return "",
                // which callers treat as no break number available.
                List<String> result = new ArrayList<>(1);
                if (rs.next()) {
                    result.add(rs.getString(1));
                }
                return result;
            }
        });
        
        if (CollectionUtils.isNotEmpty(ruleList)) {
            return ruleList.get(0);
        }
        return "";
    }
    
    private void deleteBreakNumber(final CodeRuleInfo codeRuleInfo, final String breakNumber, final String sortItem) {
        // A break number that is not numeric throws NumberFormatException here, before any delete
        // is attempted.
        BigDecimal serialNumber = new BigDecimal(breakNumber);
        String sortItemTemp = sortItem;
        if (StringUtils.isBlank(sortItem)) {
            sortItemTemp = "_split_";
        }
        
        String sql = "delete from T_CR_IntermitNO where FCodeRuleID = ? and FSortItemValue = ? and FSerial = ?";
        SqlParameter[] params = new SqlParameter[3];
        params[0] = new SqlParameter(":FCodeRuleID", java.sql.Types.VARCHAR, codeRuleInfo.getId());
        params[1] = new SqlParameter(":FSortItemValue", java.sql.Types.VARCHAR, sortItemTemp);
        params[2] = new SqlParameter(":FSerial", java.sql.Types.NUMERIC, serialNumber);

        // The delete runs in its own new transaction. A failure is logged and rolled back but not
        // rethrown, so the caller still receives the number.
        try (TXHandle h = TX.requiresNew()) {
            try {
                DB.execute(DBRoute.basedata, sql, params);
            } catch (Exception e1) {
                logger.error(String.format("删除断号发生异常， codeRuleId: %s, Serial:%s, sortItemVaule: %s",
                    codeRuleInfo.getId(), serialNumber, sortItemTemp), e1);
                h.markRollback();
            }
        }
    }

    @Override
    public String[] getBatchSerialNumber(CodeRuleInfo codeRuleInfo, final CodeRuleEntryInfo codeRuleEntry, String sortItem,
            int count) {
        // Slots are filled first from break numbers, then by signerNumbers; a negative count fails
        // here with NegativeArraySizeException.
        String[] serialNumbers = new String[count];
        int index = 0;
        // 断号不足时，剩余的号由signerNumbers从index开始补足
        breakNumbers: if (codeRuleInfo.getIsNonBreak()) {
            // Each pass takes and deletes one break number. The labeled breaks leave the whole if,
            // skipping the return below, so signerNumbers fills slots from index on. For example,
            // with count 5 and two break numbers, slots 0–1 hold break numbers and slots 2–4 are
            // filled by signerNumbers.
            do {
                if (index >= count) {
                    break breakNumbers;
                }
                String breakNum = getBreakNumber(codeRuleInfo, sortItem, false);
                if (StringUtils.isBlank(breakNum)) {
                    break breakNumbers;
                }
                String num = CodeRuleSerialNumUtil.addChar(codeRuleEntry, breakNum, codeRuleInfo.getName());
                serialNumbers[index++] = num;
            } while (index < count);
            // Reached only when break numbers covered every slot.
            return serialNumbers;
        }
        try {
            signerNumbers(codeRuleInfo, codeRuleEntry, sortItem, serialNumbers, index);
        } catch (Exception e) {
            ErrorCode errorCode = new ErrorCode("getSerialNumber error", e.getMessage());
            throw new KDException(e, errorCode);
        }
        // Slots from index on are formatted here, so signerNumbers must return raw numeric strings.
        for (int i = index; i < count; i++) {
            serialNumbers[i] = CodeRuleSerialNumUtil.addChar(codeRuleEntry, serialNumbers[i], codeRuleInfo.getName());
        }
        return serialNumbers;
    }

    /**
     * Implementations must fill serialNumbers[start] through the last slot with unformatted
     * numbers, because the caller formats them afterwards.
     */
    protected abstract void signerNumbers(CodeRuleInfo codeRuleInfo, CodeRuleEntryInfo codeRuleEntry, String sortItem,
            String[] serialNumbers, int start);

    /**
     * 无需重置
     */
    public void reset(String codeRuleId, String sortItemValues, long defaultNum) {
    }
    
    /**
     * Nothing to update in this base class.
     */
    public void updateStep(String codeRuleId, String sortItemValues, int step) {
        
    }
    
    /**
     * Nothing to clean in this base class.
     */
    public void clean(String codeRuleId, String sortItemValue) {
        
    }
    
    /**
     * Always reports database use here.
     */
    public boolean isUseDB() {
        return true;
    }

    /**
     * No-op in this base class.
     */
    @Override
    public void growup(String codeRuleId) {
    }
}
