/*
 * Chooses a signer implementation: FastCodeRuleSigner when the rule reports isFast, and
 * DBCodeRuleSigner otherwise, including when no rule is given.
 */
package kd.bos.coderule.adaptor;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.cache.CodeRuleCache;

public class CodeRuleSignerFactory {
    
    public static CodeRuleSigner newInstanceFast() {
        return new FastCodeRuleSigner();
    }
    
    public static CodeRuleSigner newInstanceDB() {
        return new DBCodeRuleSigner();
    }

    public static CodeRuleSigner newInstance(String codeRuleId) {
        // The rule is reloaded from CodeRuleCache by id; a null result falls through to the
        // database signer below.
        CodeRuleInfo codeRuleInfo = CodeRuleCache.reloadCodeRuleById(codeRuleId);
        return newInstance(codeRuleInfo);
    }

    public static CodeRuleSigner newInstance(final CodeRuleInfo codeRuleInfo) {
        if (codeRuleInfo == null) {
            return new DBCodeRuleSigner();
        } else if (codeRuleInfo.isFast()) {
            return new FastCodeRuleSigner();
        } else {
            return new DBCodeRuleSigner();
        }
    }
}
