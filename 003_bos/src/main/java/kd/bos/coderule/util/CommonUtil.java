package kd.bos.coderule.util;

import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * Helpers shared by the code-rule service and screens: readable sort items, property values and
 * the EAN-13 check digit.
 */
public class CommonUtil {

	private static final String SORT_ITEM_SPLIT = "_split_";

	/**
	 * \d matches only ASCII digits here, so full-width digits fail.
	 */
	private static final Pattern TWELVE_DIGITS = Pattern.compile("^\\d{12}$");

	/**
	 * A sort item as people read it: the group values joined by "," instead of the internal
	 * "_split_" marker; the marker stored for "no sort item" (or a blank value) reads as "".
	 */
	public static String convertSortItem(String sortItem) {
		// Example: "A_split_B" reads "A,B". "_split_" alone reads "".
		if (StringUtils.isBlank(sortItem) || SORT_ITEM_SPLIT.equals(sortItem)) {
			return "";
		}
		return sortItem.replace(SORT_ITEM_SPLIT, ",");
	}

	/**
	 * The value of a property of the object, never null: a missing property or value gives "".
	 */
	public static Object getDynamicObjProperties(DynamicObject dynamicObject, String property) {
		if (dynamicObject == null || !dynamicObject.containsProperty(property)) {
			return "";
		}
		Object value = dynamicObject.get(property);
		// A stored null also becomes "", so callers cannot tell it apart from a missing property.
		return value == null ? "" : value;
	}

	/**
	 * Only exactly 12 ASCII digits pass: the length getCheckNumber expects before it appends the
	 * check digit.
	 */
	public static boolean validateNumLen(String number) {
		return number != null && TWELVE_DIGITS.matcher(number).matches();
	}

	/**
	 * The EAN-13 check digit of a 12-digit number: digits in odd positions from the right weigh 3,
	 * the others 1, and the digit brings the sum up to a multiple of 10.
	 */
	public static int getCheckNumber(String number) {
		if (!validateNumLen(number)) {
			throw new KDBizException(new ErrorCode("ErrCode_CodeRule", ResManager.loadKDString(
					"“EAN13校验码”前12位必须为数字，请重新设置编码规则。", "CommonUtil_0", "bos-mservice-coderule")));
		}
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			// i counts from the rightmost digit, so i = 0 is the last digit and weighs 3.
			int digit = number.charAt(number.length() - 1 - i) - '0';
			sum += (i % 2 == 0) ? digit * 3 : digit;
		}
		// The outer % 10 turns a sum ending in 0 into check digit 0 rather than 10. Example:
		// 400638133393 sums to 89, giving 1.
		return (10 - sum % 10) % 10;
	}
}
