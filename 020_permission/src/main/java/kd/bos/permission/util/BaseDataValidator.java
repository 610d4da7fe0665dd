/*
 * Validates one string as soon as the object is built and keeps a single error message, which
 * getErrorMsg returns as null when the value passed. A blank value skips all checks and only
 * records "cannot be empty" when blanks are not allowed. Any other value runs the prepare hook and
 * then the check hook, and a KDBizException thrown by either becomes the stored message.
 */
package kd.bos.permission.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BaseDataValidator {

    private static final Log log = LogFactory.getLog(BaseDataValidator.class);

    protected String checkObj;
    protected String checkObjName;

    protected String errorMsg;

    public BaseDataValidator(String checkObj, String checkObjName, boolean blankAble) {
        this.checkObj = checkObj;
        this.checkObjName = checkObjName;
        if (StringUtils.isBlank(checkObj)) {
            // 校验对象为空时, 不再做后续校验处理
            if (!blankAble) {
                String msg = checkObjName + ResManager.loadKDString("不能为空。", "BaseDataValidator_0", "bos-mservice-permission");
                addErrorMsg(msg);
            }
        } else {
            // The hooks run inside this superclass constructor, so fields a subclass assigns in
            // its own initializers or constructor are still unset while prepare and check execute.
            validate();
        }
    }

    private final void validate() {
        try {
            prepare();
            check();
        } catch (KDBizException e) {
            addErrorMsg(e.getMessage());
        }
    }

    public final void addErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void prepare() {
        log.debug("默认数据准备处理。");
    }

    public void check() {
        log.debug("默认校验规则。");
    }
}
