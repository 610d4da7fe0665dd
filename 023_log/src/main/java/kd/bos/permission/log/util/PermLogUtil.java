/*
 * Produces numbers for perm_log records from the code rule configured for that entity, either as a
 * batch of count numbers or as one, each built against a fresh empty perm_log object.
 */
package kd.bos.permission.log.util;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * 按编码规则生成 perm_log 的编号
 */
public class PermLogUtil {

    /**
     * Returns the whole batch from one code rule call.
     */
    public static String[] getPermLogFnumbers(Integer count){
        return CodeRuleServiceHelper.getBatchNumber("perm_log", BusinessDataServiceHelper.newDynamicObject("perm_log"),null, count);

    }

    public static String getPermLogFnumber(){
        return CodeRuleServiceHelper.getNumber("perm_log", BusinessDataServiceHelper.newDynamicObject("perm_log"),null);
    }

}
