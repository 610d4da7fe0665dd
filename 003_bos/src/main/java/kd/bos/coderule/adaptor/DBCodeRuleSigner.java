/*
 * Allocates serial numbers from a stored maximum under a distributed lock named "bas/coderule/"
 * plus rule id and sort item. It reads the current maximum from CodeRuleCache and falls back to
 * T_CR_MaxSerial, inserting a zero row when none exists. It then adds the step, writes the new
 * maximum to the cache, re-reads the cache up to two more times to confirm it, and only then
 * updates the table. signerNumber handles one number and may just read; signerNumbers reserves a
 * block for batches and always consumes. Both build the same key, so they share the lock and the
 * cache entry.
 */
package kd.bos.coderule.adaptor;

import java.math.BigDecimal;
import java.sql.ResultSet;

import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.constant.CodeRuleConstant;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.coderule.util.CodeRuleInfoBuilder;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DBCodeRuleSigner extends AbstractCodeRuleSigner implements CodeRuleConstant {
    
    /**
     * This static logger hides the inherited instance field of the same name within this class.
     */
    private static final Log logger = LogFactory.getLog(DBCodeRuleSigner.class);
    /**
     * 
     * 基于数据库取最大号
     */
    @Override
    public long signerNumber(CodeRuleInfo codeRuleInfo, CodeRuleEntryInfo codeRuleEntry, String sortItem,
            boolean isReadNumber) {

        // 基于当前编码规则构建唯一键
        String codeRuleID = codeRuleInfo.getId();
        String codeRuleName = codeRuleInfo.getName();
        // The key is the rule id followed by the sort item; a null sort item appends "null".
        String key = (codeRuleID + sortItem).intern();
        
        // 以/结尾时去除锁键中的/
        String dLockKey = key;
        // replace removes every "/" in the key, not only the trailing one: "R1a/b/" becomes
        // "R1ab". The cache key keeps its slashes.
        if (dLockKey.endsWith("/")) {
            dLockKey = dLockKey.replace("/", "").intern();
        }
        
        // The explicit unlock in the finally block runs before try-with-resources closes the lock.
        try (DLock dl = DLock.create("bas/coderule/" + dLockKey)) {
            dl.lock();
            try {
                logger.info("CodeRuleServiceImp: 编码规则 " + codeRuleName + " (" + codeRuleID + ") 获得锁 "
                    + "bas/coderule/" + dLockKey);
                long maxNumber = 0L;
                String maxSerialNumber = CodeRuleCache.getMaxSerialNumber(key);

                logger.info("CodeRuleServiceImp.getMaxSerialNumber 当前缓存最大号:(" + maxSerialNumber + "), codeRuleID=("
                    + codeRuleID + ")");
                // A blank cache entry or the "DATA_LOADED" marker means no usable cached maximum,
                // so the table is read instead.
                if (StringUtils.isBlank(maxSerialNumber) || "DATA_LOADED".equals(maxSerialNumber)) {
                    maxNumber = getMaxNumber(codeRuleInfo.getId(), sortItem);
                } else {
                    // A non-numeric cache value throws NumberFormatException, which
                    // getSerialNumber wraps in a KDException.
                    maxNumber = Long.parseLong(maxSerialNumber);
                }

                // 最大号小于初始号时回退一个步长，使自增后的第一个号为初始号
                if (maxNumber < codeRuleEntry.getInitial()) {
                    // Example: initial 100, step 5, stored max 0 gives 95 here and 100 after the
                    // increment below.
                    maxNumber = codeRuleEntry.getInitial() - codeRuleEntry.getStep();
                }

                // 自增
                maxNumber += codeRuleEntry.getStep();

                String serialNumber = String.valueOf(maxNumber);
                // In read mode the stepped number is returned without touching the cache or the
                // table, so the next consumer gets the same number.
                if (!isReadNumber) {
                    logger.info(String.format(
                        "CodeRuleServiceImp 编码规则 (%s, %s, %s) 消耗了流水号 (%s)",
                        codeRuleID, codeRuleName, sortItem, serialNumber));
                    
                    CodeRuleCache.updateMaxSerialNumber(key, serialNumber);
                    // The cache is re-read to check that the write actually took effect.
                    maxSerialNumber = CodeRuleCache.getMaxSerialNumber(key);
                    String errorInfo =
                        String.format(ResManager.loadKDString(
                            "本次比对发现:编码规则 (%s, %s)的最大号缓存没有更新成功。 newNum:%s, oldNum:%s",
                            "DBCodeRuleSigner_0", "bos-mservice-coderule"),
                            codeRuleID, codeRuleName, serialNumber, maxSerialNumber);
                    // The loop logs at most three errors, sleeping 500 ms and re-reading after the
                    // first two, so it waits about one second in total. An interrupt is only
                    // logged and the loop continues.
                    int loopCount = 0;
                    while (!serialNumber.equals(maxSerialNumber)) {
                        loopCount++;
                        logger.error(errorInfo);
                        if (loopCount > 2) {
                            break;
                        }

                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            logger.error(e);
                        }

                        maxSerialNumber = CodeRuleCache.getMaxSerialNumber(key);
                    }

                    // On a persistent mismatch the exception is thrown before updateMaxNumber, so
                    // T_CR_MaxSerial is left unchanged.
                    if (!serialNumber.equals(maxSerialNumber)) {
                        logger.error(errorInfo);
                        throw new KDException(
                            new ErrorCode("ErrCode_CodeRule", errorInfo));
                    }

                    logger.info(String.format(
                        "CodeRuleServiceImp 编码规则最大号缓存更新成功 (%s, %s, %s), 最大号 (%s)", codeRuleID,
                        codeRuleName, sortItem, serialNumber));
                    // The table is written only after the cache has been confirmed to hold the new
                    // maximum.
                    updateMaxNumber(codeRuleInfo.getId(), maxNumber, sortItem);
                }
                // The raw number is returned; the finally block releases the lock on every path.
                return maxNumber;
                
            } finally {
                logger.info("CodeRuleServiceImp: 编码规则: " + codeRuleName + " (" + codeRuleID + ") 释放锁："
                    + "bas/coderule/" + dLockKey);
                dl.unlock();
            }
        }
        
    }
    
    /**
     * 基于sortitem，从最大号表中取出当前最大号
     * <p>
     * 如果最大号表中没有记录，那么基于sortitem，插入一条记录到数据库中
     */
    private long getMaxNumber(final String ruleId, String sortItem) {
        // This is also where the first row for a new rule and sort item is created.
        SqlParameter[] params = new SqlParameter[2];
        params[0] = new SqlParameter(":FCodeRuleID", java.sql.Types.VARCHAR, ruleId);
        
        // 分组项的值为空时，数据库中以空格" "存储
        if (StringUtils.isBlank(sortItem)) {
            // A blank sort item is stored as a single space in T_CR_MaxSerial.
            sortItem = " ";
        }
        
        params[1] = new SqlParameter(":FSortItemValue", java.sql.Types.VARCHAR, sortItem);
        String sql = "SELECT FMaxSerial FROM T_CR_MaxSerial WHERE FCodeRuleID = ? and FSortItemValue = ?";
        // 从T_CR_MaxSerial中查询最大号
        String fnummax = DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<String>() {
            
            @Override
            public String handle(ResultSet rs) throws Exception {
                
                // Only the first matching row is read; no row yields null, which triggers the
                // insert below.
                if (rs.next()) {
                    return rs.getString(1);
                }
                return null;
            }
            
        });
        
        // 没有最大号时插入初始记录
        if (fnummax != null) {
            // longValue drops any fraction and keeps only the low 64 bits of a larger value.
            BigDecimal max = new BigDecimal(fnummax);
            logger.info(String.format("CodeRuleServiceImp: 编码规则（%s, %s）从最大号表获取到最大号 %s,", ruleId,
                sortItem, max));
            return max.longValue();
        }
        // The new row starts at 0. The caller then raises it to initial minus step, so the first
        // number issued equals the initial value.
        int initMaxNumber = 0;
        DynamicObject dynaObj = CodeRuleInfoBuilder.buildCodeRuleMaxSerial(ruleId, sortItem, initMaxNumber);
        SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("bos_coderule_maxserial"),
            new DynamicObject[] {dynaObj});
        logger.info(String.format("CodeRuleServiceImp: 编码规则（%s, %s）第一次插入最大号表",
            ruleId, sortItem));
        return initMaxNumber;
    }
    
    /**
     * 
     * 更新最新最大号
     */
    private void updateMaxNumber(final String ruleId, long maxNumber, String sortItem) {
        
        // A row count below 1 is only logged as Fail; no exception is thrown, and the caller still
        // returns the number.
        BigDecimal max = new BigDecimal(maxNumber);
        SqlParameter[] updateParam = new SqlParameter[3];
        updateParam[0] = new SqlParameter(":FMaxSerial", java.sql.Types.NUMERIC, max);
        updateParam[1] = new SqlParameter(":FCodeRuleID", java.sql.Types.VARCHAR, ruleId);
        if (StringUtils.isBlank(sortItem)) {
            sortItem = " ";
        }
        updateParam[2] = new SqlParameter(":FSortItemValue", java.sql.Types.VARCHAR, sortItem);
        
        String strSQL =
            "update T_CR_MaxSerial set FMaxSerial = ? where FCodeRuleID = ? and FSortItemValue = ? ";
        int count = DB.update(DBRoute.basedata, strSQL, updateParam);
        if (count >= 1) {
            logger.info("CodeRuleServiceImp.updateMaxNumber Sucess:ruleId=(" + ruleId + "),maxNumber=("
                + maxNumber + "),sortItem=(" + sortItem + ")");
        } else {
            logger.info("CodeRuleServiceImp.updateMaxNumber Fail:ruleId=(" + ruleId + "),maxNumber=("
                + maxNumber + "),sortItem=(" + sortItem + ")");
        }
    }

    @Override
    public void signerNumbers(CodeRuleInfo codeRuleInfo, CodeRuleEntryInfo codeRuleEntry, String sortItem,
            String[] serialNumbers, int start) {
        // 基于当前编码规则构建唯一键
        String codeRuleID = codeRuleInfo.getId();
        String codeRuleName = codeRuleInfo.getName();
        // With this empty segment id the key matches the one signerNumber builds, so both methods
        // use the same lock and cache entry.
        String seqSegmentEntryID = "";
        String key = (codeRuleID + seqSegmentEntryID + sortItem).intern();
        
        // 以/结尾时去除锁键中的/
        String dLockKey = key;
        if (dLockKey.endsWith("/")) {
            dLockKey = dLockKey.replace("/", "").intern();
        }
        try (DLock dl = DLock.create("bas/coderule/" + dLockKey)) {
            dl.lock();
            try {
                long maxNumber = 0L;
                String maxSerialNumber = CodeRuleCache.getMaxSerialNumber(key);
                if (StringUtils.isBlank(maxSerialNumber) || "DATA_LOADED".equals(maxSerialNumber)) {
                    maxNumber = getMaxNumber(codeRuleInfo.getId(), sortItem);
                } else {
                    maxNumber = Long.parseLong(maxSerialNumber);
                }
                if (maxNumber < codeRuleEntry.getInitial()) {
                    maxNumber = codeRuleEntry.getInitial() - codeRuleEntry.getStep();
                }
                // Example: max 10, step 2, start 1, length 4 fills slots 1–3 with "12", "14" and
                // "16", and the next line sets max to 10 + 2×3 = 16.
                for (int i = start; i < serialNumbers.length; i ++) {
                    serialNumbers[i] = String.valueOf(maxNumber + codeRuleEntry.getStep() * (i + 1 - start));
                }
                maxNumber += codeRuleEntry.getStep() * (serialNumbers.length - start);
                String strMaxNum = String.valueOf(maxNumber);
                
                // The batch is always consumed; there is no read-only mode here. The cache is then
                // checked with the same retry loop as signerNumber.
                CodeRuleCache.updateMaxSerialNumber(key, strMaxNum);
                maxSerialNumber = CodeRuleCache.getMaxSerialNumber(key);
                
                String errorInfo = String.format(ResManager.loadKDString( " 本次比对发现:更新编码规则 %s(%s) 最大号缓存没有成功。newNum:%s, oldNum:%s", "DBCodeRuleSigner_1",
                    "bos-mservice-coderule"), codeRuleName, codeRuleID, strMaxNum, maxSerialNumber);
                int loopCount = 0;
                
                while (!strMaxNum.equals(maxSerialNumber)) {
                    ++loopCount;
                    logger.error(errorInfo);
                    // 多次比对仍失败，直接跳出
                    if (loopCount > 2){
                        break;
                    }
                    
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        logger.error(e);
                    }
                    maxSerialNumber = CodeRuleCache.getMaxSerialNumber(key);
                }
                
                if (!strMaxNum.equals(maxSerialNumber)) {
                    // The error code here is empty, unlike the ErrCode_CodeRule used in
                    // signerNumber.
                    throw new KDException(new ErrorCode("", errorInfo));
                }
                
                logger.info(String.format("CodeRuleServiceImp: 编码规则最大号缓存更新成功 (%s, %s, %s), 最大号 (%s)", 
                        codeRuleID, codeRuleName, sortItem, strMaxNum));
                // The table is updated only after the cache matches; an exception above skips this
                // step.
                updateMaxNumber(codeRuleInfo.getId(), maxNumber, sortItem);
            } finally {
                dl.unlock();
            }
        }
        
    }
 
}
