/*
 * Shared names for the code rule module: the localized message for an invalid EAN13 check-code
 * rule, entity and table identifiers, field keys, the cache key prefix, and the random number
 * length. Classes such as FastCodeRuleSigner implement this interface so they can use these names
 * without qualification.
 */
package kd.bos.coderule.constant;

import kd.bos.dataentity.resource.ResManager;

public interface CodeRuleConstant {

	/**
	 * Loads the localized text, under key CodeRuleConstant_0 in the bos-mservice-coderule
	 * resources, stating that the 12 digits before an EAN13 check code must be numeric.
	 */
	static String getCODELENGTHERROR(){
	    return ResManager.loadKDString("“EAN13校验码”前面12位必须为数字，请重新设置编码规则。","CodeRuleConstant_0","bos-mservice-coderule",new Object[0]);
	}
	
	/**
	 * 缓存发号业务对象
	 */
	String BAS_CODERULE = "bas/coderule/";
	
	/**
	 * 异常描述key
	 */
	String ERRCODE_CODERULE = "ErrCode_CodeRule";

    /**
     * 编码规则流水号实体
     */
    String ENTITYID_CODERULE_MAXSERIAL = "bos_coderule_maxserial";
    /**
     * 编码规则ID，无论是实体还是缓存都是这个字段
     */
    String CODE_RULE_ID = "codeRuleID";
    /**
     * 编码规则单号对照表的值字段,无论是实体还是缓存都是这个字段
     */
    String SORTITEMVALUE = "sortitemvalue";

    /**
     * 发号器实际Key值，基础字段固定值
     */
    String BILLNO_KEY = "billno";

    /**
     * 虚拟ID
     */
    String VIRTUAL_ID = "virtual_id";

    /**
     * 编码规则表
     */
    String TABLE_CODERULE = "t_cr_coderule";

    String SERIAL = "serial";// 序号

    /**
     * 编码规则断号实体
     */
    String CODERULE_ENTITY_INTERMITNO = "bos_coderule_intermitno";
    /**
     * 编码规则特殊的分割符，用于编码规则生成序列号
     */
    String CODERULE_SPECIAL_SPLIT_FOR_SERIAL_NUMBER = "CODERULE_SPECIAL_SPLIT_FOR_SERIAL_NUMBER";

    /**
     * 随机数长度
     */
    int RANDOM_NUMBER_LENGTH = 8;

    /**
     * 校验重复
     */
    String ERRCODE_CODERULE_VALIDATE_NUMBER = "ERRCODE_CODERULE_VALIDATE_NUMBER";

}
