/*
 * Normalizes a phone number and then validates it; afterwards getFormattedPhone returns the
 * normalized value. The base constructor first calls prepare. That step removes spaces, every plus
 * sign, a leading "86-" and one surplus dash. It then calls check, which tests the allowed
 * characters and then either the mobile-number rule or the area-code and number lengths. Each
 * failure throws a KDBizException carrying a UserMessage text, and the base class stores that text
 * as the error.
 */
package kd.bos.permission.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.base.utils.msg.UserMessage;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

public class PhoneValidator extends BaseDataValidator {

    public static final String AREA_CODE_CHINA = "86-";
    public static final String AREA_CODE_PLUS = "+";
    public static final String AREA_CODE_SPLIT = "-";
    public static final char AREA_CODE_SPLIT_CHAR = '-';

    /* 除去区号（-）后，长度不小于6位 */
    public static final int MIN_LENGTH = 6;

    /* 除去区号（-）后，长度不超过11位 */
    public static final int MAX_LENGTH = 11;

    public PhoneValidator(String checkObj, boolean blankAble) {
        super(checkObj, ResManager.loadKDString("“手机”", "PhoneValidator_0", "bos-mservice-permission"), blankAble);
    }

    @Override
    public void prepare() {
        // 格式化手机号
        format();
    }

    private void format() {
        if (StringUtils.isBlank(checkObj)) {
            // 预处理
            checkObj = "";
        }
        // 1、去空格
        checkObj = checkObj.replaceAll(" ", "");

        // 2、去加号
        checkObj = checkObj.replace(AREA_CODE_PLUS, "");

        // 3 去86-
        if (checkObj.startsWith(AREA_CODE_CHINA)) {
            checkObj = StringUtils.substringAfter(checkObj, AREA_CODE_CHINA);
        }

        // 4 去-
        int count = checkObj.length() - checkObj.replace(AREA_CODE_SPLIT, "").length();
        if (count > 1) {
            // A trailing dash is cut instead of the first one, so "12-345-" becomes "12-345".
            if (checkObj.endsWith(AREA_CODE_SPLIT)) {
                checkObj = StringUtils.substringBeforeLast(checkObj, AREA_CODE_SPLIT);
            } else {
                checkObj = checkObj.replaceFirst(AREA_CODE_SPLIT, "");
            }
        }
    }

    public String getFormattedPhone() {
        return checkObj;
    }

    @Override
    public void check() {
        // 手机号码字符校验
        verifyCharacter();
        // 手机号码格式校验
        verifyFormat();
    }

    private void verifyCharacter() {
        // The two lookaheads reject a dash at the start or end, and the body allows only digits
        // and dashes.
        String rule = "^(?!-)(?!.*?-$)[0-9-]+$"; // 手机号（座机）可由数字和短横线组成。
        Pattern pattern = Pattern.compile(rule);
        Matcher matcher = pattern.matcher(checkObj);
        if (!matcher.matches()) {
            throw new KDBizException(UserMessage.getMessage("M00006"));
        }
    }

    private void verifyFormat() {
        boolean isValid = true;

        if (checkObj.indexOf(AREA_CODE_SPLIT_CHAR) == -1) {
            // 不含区号，按手机号校验
            isValid = StringUtils.isPhoneNumberValid(checkObj);
        } else {
            // 校验成区号和手机号部分
            int codeNumber = StringUtils.substringBefore(checkObj, Character.toString(AREA_CODE_SPLIT_CHAR)).length();
            if (codeNumber > 4) {
                throw new KDBizException(UserMessage.getMessage("M00007"));
            }

            int phoneNumber = checkObj.length() - codeNumber - 1;
            if (phoneNumber < MIN_LENGTH || phoneNumber > MAX_LENGTH) {
                throw new KDBizException(UserMessage.getMessage("M00008", new Object[] {MIN_LENGTH, MAX_LENGTH}));
            }
        }

        if (!isValid) {
            throw new KDBizException(UserMessage.getMessage("M00009"));
        }
    }

}
