/*
 * Declares the contract for serial-number signers: formatted single and batch numbers for a code
 * rule entry and sort item, a raw numeric signerNumber, and hooks for resetting, stepping,
 * cleaning and growing the stored maximum.
 */
package kd.bos.coderule.adaptor;

import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;

public interface CodeRuleSigner {
    
    public String getSerialNumber(final CodeRuleInfo codeRuleInfo,
            final CodeRuleEntryInfo codeRuleEntry, final String sortItem, final boolean isReadNumber);
    
    public String[] getBatchSerialNumber(final CodeRuleInfo codeRuleInfo,
            final CodeRuleEntryInfo codeRuleEntry, final String sortItem, int count);
    
    /**
     * In AbstractCodeRuleSigner this raw value is what getSerialNumber formats, and isReadNumber
     * decides whether the number is consumed.
     */
    public long signerNumber(final CodeRuleInfo codeRuleInfo, final CodeRuleEntryInfo codeRuleEntry, final String sortItem,
            final boolean isReadNumber);
    
    public void reset(final String codeRuleId, final String sortItemValues, final long defaultNum);

    public void updateStep(String codeRuleId, String sortItemValues, int step);
    
    /**
     * 清理最大号
     * 
     * @param codeRuleId
     * @param sortItemValue 分组的值，如@1的值，如果不是分组，则传null或者是""
     */
    public void clean(String codeRuleId, String sortItemValue);

    /**
     * 是否会使用数据库
     */
    public boolean isUseDB();

    void growup(String fid);
}
