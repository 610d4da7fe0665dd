/*
 * Before a form operation runs, records the bill-number field's current value and a true skip flag
 * as operation variables.
 */
package kd.bos.form.plugin;

import kd.bos.form.operate.FormOperate;

/**
 * 编码规则表单插件：执行操作时，将编码字段的当前值与跳过编码校验标记写入操作选项
 */
public class CodeRulePlugin extends AbstractCodeRulePlugin {

    /**
     * 处理操作，记录编码字段的值与跳过编码校验标记
     */
    @Override
    protected void tagForOperation(FormOperate operate) {
        operate.getOption().setVariableValue(getSkipbillnovalidatorValue(), (String) this.getModel().getValue(getBillNoField()));
        // The flag is stored as the text true.
        operate.getOption().setVariableValue(getSkipbillnovalidator(), String.valueOf(Boolean.TRUE));
    }

}
