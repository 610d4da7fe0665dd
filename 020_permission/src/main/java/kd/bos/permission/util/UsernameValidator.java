/*
 * Validates a username after the base class's blank check. The value is rejected if it contains a
 * space or if its length falls outside 1 to 32, and each failure throws a KDBizException whose
 * message the base class stores. No prepare step is overridden, so the value is checked exactly as
 * given.
 */
package kd.bos.permission.util;

import kd.bos.base.utils.msg.UserMessage;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class UsernameValidator extends BaseDataValidator {

    /* 长度至少为1，至多为32 */
    public static final int MIN_LENGTH = 1;
    public static final int MAX_LENGTH = 32;

    public UsernameValidator(String username, boolean blankAble) {
        super(username, ResManager.loadKDString("“用户名”", "UsernameValidator_0", "bos-mservice-permission-api"), blankAble);
    }

    @Override
    public void check() {
        // 用户名不能有空格
        verifySpace();

        // 长度须在规定范围内
        verifyLength();

    }

    private void verifySpace() {
        if (checkObj.indexOf(' ') > -1) {
            throw new KDBizException(UserMessage.getMessage("M00010"));
        }
    }

    private void verifyLength() {
        int length = getStrLength();
        if (length < MIN_LENGTH || length > MAX_LENGTH) {
            throw new KDBizException(UserMessage.getMessage("M00011", new Object[] {MIN_LENGTH, MAX_LENGTH}));
        }
    }

    private int getStrLength() {
        // 中文按1算
        return checkObj.length();
    }

}
