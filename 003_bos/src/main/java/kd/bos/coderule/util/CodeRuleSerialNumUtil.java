/*
 * Recovers the serial-number segment from a generated code by rebuilding the text that a code
 * rule's entries produce before and after its sequence entry, then cutting that text off by
 * length. getSerialNumberWithoutSplitSign calls getValueStrings, which walks the rule entries in
 * order and fills each value through getDateEntry, getSystemDateEntry, getItemEntry and
 * formatString. It then passes the resulting prefix and suffix to getRecycleNumber, which checks
 * the remainder against the sequence entry. The same helpers also pad serial numbers, build
 * distributed-lock keys and read a bill's main organisation id. No mutable state is shared apart
 * from the back-reference that getValueStrings sets on each entry.
 */
package kd.bos.coderule.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CodeRuleSerialNumUtil {

	/* 编码类型： 文本,取日期项,取基础资料，随机，流水  作为字典  */
	private static final String TYPE_FIX_TEXT = "1";
	/**
	 * These codes are compared with CodeRuleEntryInfo.getAttributeType() in the switch and equals
	 * checks below.
	 */
	private static final String TYPE_DATE_FIELD = "2";
	private static final String TYPE_ITEM_FIELD = "8";
	private static final String TYPE_SYSTEM_TIME_FIELD = "9";
	private static final String TYPE_RANDOM_NUMBER = "10";
	private static final String TYPE_SEQ = "16";
	private static final String TYPE_LIST_FIELD = "64";
	private static final String CHECK_CODE = "128";

	/* 值方式： 截断 */
	private static final String ATT_USING_MODE_CUT = "4";

	/**
	 * Error code carried by every KDException thrown in this class.
	 */
	private static final String ERRCODE_CODERULE = "ErrCode_CodeRule";

	/**
	 * Prefix put in front of every key that getDLockKey returns.
	 */
	private static final String BAS_CODERULE = "bas/coderule/";

	private static final Log logger = LogFactory.getLog(CodeRuleSerialNumUtil.class);

	/**
	 * 如果编码的分隔符不可用，或者已经改为空了
	 * 
	 * @param codeRuleInfo
	 * @param dataInfo
	 * @param number
	 * @return
	 */
	public static CodeRuleNumberDTO getSerialNumberWithoutSplitSign(CodeRuleInfo codeRuleInfo, DynamicObject dataInfo,
			String number) {
		String serialNumber = "-1";

		// The array from getValueStrings always has three slots: the sort-item value, the text
		// before the sequence, and the text after it.
		String[] valueStrings = getValueStrings(codeRuleInfo, dataInfo, number);
		String sortItemValue = getStringFromArray(valueStrings, 0);
		String beforeSNNumber = getStringFromArray(valueStrings, 1);
		logger.info("CodeRuleServiceImp: beforeGetSerialNumber is: " + beforeSNNumber);
		String afterSNNumber = getStringFromArray(valueStrings, 2);
		logger.info("CodeRuleServiceImp: afterGetSerialNumber is: " + afterSNNumber);
		// getRecycleNumber returns "-1" whenever number does not fit the rule, and that value is
		// passed on unchanged in the DTO.
		serialNumber = getRecycleNumber(number, beforeSNNumber, afterSNNumber, codeRuleInfo);

		return new CodeRuleNumberDTO(serialNumber, sortItemValue);
	}

	/**
	 * Returns null instead of throwing when the index is past the end.
	 */
	private static String getStringFromArray(String[] valueStrings, int index) {
		if (index < valueStrings.length) {
			return valueStrings[index];
		}
		return null;
	}


	/**
	 * Strips the rebuilt prefix and suffix from number by length and returns what is left, or
	 * "-1". For example, with prefix "AB-", an empty suffix, number "AB-0005" and a sequence
	 * length of 4, substring(3) gives "0005", which parses as a long and has length 4, so "0005"
	 * is returned.
	 */
	public static String getRecycleNumber(String number, String beforeSNNumber, String afterSNNumber,
			CodeRuleInfo codeRuleInfo) {

		logger
				.info("CodeRuleServiceImp.getRecycleNumber(), number:" + number + ", beforeSNNumber: " + beforeSNNumber
						+ ", afterSNNumber: " + afterSNNumber + ", codeRuleInfo"
						+ (codeRuleInfo != null ? codeRuleInfo.getId() : null)
						+ ", codeRuleInfo" + (codeRuleInfo != null ? codeRuleInfo.getName() : null));

		String serialNumber = "-1";
		boolean dateIsBefore = false;
		boolean dateIsAfter = false;
		// Both values are the seq of the first matching entry, or -1 when the rule has none; only
		// type "2" entries count as dates, so system-time entries do not.
		int creIndex = getSerialNumberIndex(codeRuleInfo);
		int dateIndex = getDateIndex(codeRuleInfo);
	

		/** 特殊处理：当前为带日期的编码规则 **/
		if (creIndex > 0 && dateIndex >= 0) {

			try {
				// A sequence placed after the date sets dateIsBefore. Equal seq values set
				// dateIsAfter, so with both indexes valid exactly one flag is true.
				if (creIndex > dateIndex)
					dateIsBefore = true;
				else
					dateIsAfter = true;

				/** （流水号在日期之前，或者流水号在日期之后，判断方式不同） **/
				if (dateIsBefore || dateIsAfter) {

					String modelnumber = null;
					if (dateIsBefore) {

						// The code must be longer than the rebuilt prefix, otherwise no digits
						// could remain and "-1" is returned.
						if (number.length() <= beforeSNNumber.length())
							return serialNumber;
						modelnumber = number.substring(beforeSNNumber.length(), number.length());

					}
					if (dateIsAfter) {

						// When the date follows the sequence, the suffix holds the date, so the
						// length check is made against the suffix instead.
						if (number.length() <= afterSNNumber.length())
							return serialNumber;
						modelnumber = number.substring(number.length() - afterSNNumber.length(), number.length());

					}

					if (number.indexOf(modelnumber) < 0)
						return serialNumber;

				}

			} catch (StringIndexOutOfBoundsException strioobe) {
				// Any substring out of range during these checks is treated as a non-matching
				// code.
				return serialNumber;
			}

			beforeSNNumber = beforeSNNumber == null ? "" : beforeSNNumber;
			afterSNNumber = afterSNNumber == null ? "" : afterSNNumber;

		}

		/** 当前为普通的编码规则 **/
		else {
			// indexOf("") is 0, so an empty prefix or suffix always passes this presence check.
			beforeSNNumber = beforeSNNumber == null ? "" : beforeSNNumber;
			afterSNNumber = afterSNNumber == null ? "" : afterSNNumber;
			if (number.indexOf(beforeSNNumber) < 0 || number.indexOf(afterSNNumber) < 0)
				return serialNumber;

		}

		/** 消除number,beforeSNNumber,afterSNNumber中转义符"\"的影响 **/

		if (number.indexOf('\\') != -1) {
			// replaceAll takes a regex, so "\\\\" matches a single literal backslash; all three
			// strings are cleaned so the lengths used for cutting stay consistent.
			number = number.replaceAll("\\\\", "");
		}
		if (beforeSNNumber.indexOf('\\') != -1) {
			beforeSNNumber = beforeSNNumber.replaceAll("\\\\", "");
		}
		if (afterSNNumber.indexOf('\\') != -1) {
			afterSNNumber = afterSNNumber.replaceAll("\\\\", "");
		}

		// Also reached when a date exists but the sequence's seq is 0, because the dated branch
		// above needs creIndex > 0.
		if (!dateIsBefore && !dateIsAfter) {
			/** 若没有日期规则 **/
			logger.info("CodeRuleServiceImp: else beforeSNNumber is:" + beforeSNNumber);
			// Cuts by length only: the prefix is dropped from the front, then the suffix length
			// from the back.
			number = number.substring(beforeSNNumber.length());
			logger.info("CodeRuleServiceImp: else number is: " + number + " else afterSNNumber is:" + afterSNNumber);
			number = number.substring(0, number.length() - afterSNNumber.length());

		} else
			try {
				if (dateIsBefore) {
					logger.info("CodeRuleServiceImp: dateIsBefore: beforeSNNumber is:" + beforeSNNumber + " number is:"
							+ number);
					// Dated rule with the date before the sequence: drop the prefix, then the
					// suffix only when it is non-empty.
					number = number.substring(beforeSNNumber.length(), number.length());
					if (afterSNNumber != null && afterSNNumber.length() > 0) {
						logger.info("CodeRuleServiceImp: number is:" + number + " afterSNNumber is:" + afterSNNumber);
						number = number.substring(0, number.length() - afterSNNumber.length());
					}
				}
				if (dateIsAfter) {
					logger.info("CodeRuleServiceImp: dateIsAfter: number is:" + number + " afterSNNumber is:"
							+ afterSNNumber);
					// Dated rule with the date after the sequence: drop the suffix length from the
					// back first, then the prefix length from the front.
					number = number.substring(0, number.length() - afterSNNumber.length());
					if (beforeSNNumber != null && beforeSNNumber.length() > 0) {
						logger.info("CodeRuleServiceImp: number is:" + number + " beforeSNNumber is:"
								+ beforeSNNumber);
						number = number.substring(beforeSNNumber.length());
					}

				}

			} catch (StringIndexOutOfBoundsException strioobe) {
				return serialNumber;
			}
		String tempstr = "";

		// Every sequence entry is checked against the same remainder, which must parse as a long
		// and match that entry's length; "005" or "00A5" against a length of 4 gives "-1".
		for (int i = 0; i < codeRuleInfo.getRuleEntry().size(); i++) {
			/** 流水长度校验，如给定流水号长度不符合规则，则返回-1 */
			if (TYPE_SEQ.equals(((CodeRuleEntryInfo) codeRuleInfo.getRuleEntry().get(i)).getAttributeType())) {
				int length = ((CodeRuleEntryInfo) codeRuleInfo.getRuleEntry().get(i)).getLength();
				try {
					Long.parseLong(number);
				} catch (NumberFormatException e) {
					logger.info("getRecycleNumber.NumberFormatException:number -> " + number);
					return "-1";
				}

				if (length != number.length()) {
					logger.info("[CodeRuleUtil.getRecycleNumber] 不符合编码规则, 当前流水号为:" + number);
					return "-1";
				}
			}
		}
		// tempstr is still empty here, so number passes through unchanged.
		tempstr = tempstr + number;
		number = tempstr;
		serialNumber = number;

		return serialNumber;
	}

	private static int getSerialNumberIndex(CodeRuleInfo codeRuleInfo) {
		int index = -1;
		for (CodeRuleEntryInfo entry : codeRuleInfo.getRuleEntry()) {
			if (TYPE_SEQ.equals(entry.getAttributeType())) {
				index = entry.getSeq();
				break;
			}
		}

		return index;

	}

	private static int getDateIndex(CodeRuleInfo codeRuleInfo) {
		int index = -1;
		for (CodeRuleEntryInfo entry : codeRuleInfo.getRuleEntry()) {
			if (TYPE_DATE_FIELD.equals(entry.getAttributeType())) {
				index = entry.getSeq();
				break;
			}
		}

		return index;

	}

	/**
	 * 获取编码组成的值，包括分隔符
	 * 
	 * @param codeRuleInfo
	 * @param dataInfo
	 * @param number
	 * @return
	 */
	private static String[] getValueStrings(CodeRuleInfo codeRuleInfo, DynamicObject dataInfo, String number) {
		// Collects the values of sort-item entries, joined by "_split_", to build the first
		// returned slot.
		StringBuilder sortValue = new StringBuilder();

		StringBuilder sbCodeRuleBefore = new StringBuilder();
		StringBuilder sbCodeRuleAfter = new StringBuilder();

		// Flips to false at the first sequence entry, so later values go to the suffix instead of
		// the prefix.
		boolean before = true;
		// 编码中的字符串
		String entryValue = "";
		for (CodeRuleEntryInfo codeRuleEntry : codeRuleInfo.getRuleEntry()) {
			boolean isVisable = codeRuleEntry.getVisable();
			// Side effect: every entry gets a back-reference to this rule before its value is
			// computed.
			codeRuleEntry.setCodeRuleInfo(codeRuleInfo);
			// 仅仅在可见时取分隔符
			if (isVisable) {
				// The separator is appended before the entry's own value. A sequence entry's
				// separator therefore still lands in the prefix, because before only turns false
				// inside the switch below.
				if (before) {
					if (codeRuleEntry.getIsSplitSign()) {
						sbCodeRuleBefore.append(codeRuleEntry.getSplitSign());

					}

				} else {
					if (codeRuleEntry.getIsSplitSign()) {
						sbCodeRuleAfter.append(codeRuleEntry.getSplitSign());

					}

				}
			}

			entryValue = "";
			// List-field, random-number and unknown types leave entryValue empty, so they add
			// nothing to the prefix or suffix.
			switch (codeRuleEntry.getAttributeType()) {
			case TYPE_FIX_TEXT:
				entryValue = codeRuleEntry.getFormat();
				break;
			case TYPE_SYSTEM_TIME_FIELD:
				entryValue = getSystemDateEntry(codeRuleEntry);
				break;
			case TYPE_SEQ:
				// 流水号不在这里取
				entryValue = "";
				before = false;
				break;
			case TYPE_DATE_FIELD:
				entryValue = getDateEntry(codeRuleEntry, dataInfo);
				break;
			case TYPE_ITEM_FIELD:
				entryValue = getItemEntry(codeRuleEntry, dataInfo);
				break;
			case CHECK_CODE:
				// 校验位
				entryValue = number.substring(number.length() - 1);
				break;
			case TYPE_LIST_FIELD:
			default:
				break;
			}

			entryValue = formatString(codeRuleEntry, entryValue);
			// Sequence entries never contribute to the sort value. Invisible entries still
			// contribute when they are marked as sort items.
			if (!TYPE_SEQ.equals(codeRuleEntry.getAttributeType())) {
				if (codeRuleEntry.getIsSortItem()) {
					sortValue.append(entryValue);
					sortValue.append("_split_");

				}

			}

			// Only visible entries are counted in the prefix and suffix, matching what appears in
			// the printed code.
			if (isVisable) {
				if (before) {
					sbCodeRuleBefore.append(entryValue);
				} else {
					sbCodeRuleAfter.append(entryValue);
				}
			}
		}

		String sortValueItem = sortValue.toString();
		// For example, sort values "X" and "Y" give "X_split_Y_split_", which is trimmed to
		// "X_split_Y".
		if (sortValueItem.endsWith("_split_")) {
			sortValueItem = sortValueItem.substring(0, sortValueItem.lastIndexOf("_split_"));

		}

		String[] values = { sortValueItem,
				sbCodeRuleBefore.toString() == null ? "" : sbCodeRuleBefore.toString(),
				sbCodeRuleAfter.toString() == null ? "" : sbCodeRuleAfter.toString() };
		return values;
	}

	/**
	 * @Title:getDateEntry
	 * @Description:获取日期基础资料的信息
	 * @param codeRuleEntry
	 * @param dataInfo
	 * @return
	 */
	public static String getDateEntry(CodeRuleEntryInfo codeRuleEntry, DynamicObject dataInfo) {
		// getDate returns epoch milliseconds as text, or null. Long.valueOf(null) throws, so a
		// missing or non-date field falls through to today's date. An invalid pattern throws from
		// the constructor, outside the try.
		String dateTimeFormat = codeRuleEntry.getFormat();
		SimpleDateFormat formatter = new SimpleDateFormat(dateTimeFormat);
		try {
			String date = getDate(codeRuleEntry, dataInfo);
			return formatter.format(Long.valueOf(date));
		} catch (Exception e) {
			logger.info("[编码规则]传入的业务日期有误, 检查是否正确传入. " + e.getMessage());
		}

		return formatter.format(new Date());
	}

	/**
	 * 获取当前时间格式化后的字符串
	 * 
	 * @param codeRuleEntry
	 * @return
	 */
	public static String getSystemDateEntry(CodeRuleEntryInfo codeRuleEntry) {
		// Uses the entry's format pattern on the current time; no document field is read.
		String dateTimeFormat = codeRuleEntry.getFormat();
		SimpleDateFormat formatter = new SimpleDateFormat(dateTimeFormat);
		return formatter.format(new Date());
	}

	/**
	 * length 长度
	 * 
	 * @return
	 */
	public static String getRandomNumber(int length) {
		// Any failure, such as a length above 32 or below 0, is wrapped in a KDException carrying
		// ERRCODE_CODERULE.
		try {
			return getSimpleRandomString(length);
		} catch (Exception e) {
			logger.info("[CodeRuleUtil][getRandomNumber]随机码生成异常");
			throw new KDException(new ErrorCode(ERRCODE_CODERULE, e.getMessage()));
		}
	}

	/**
	 * 生成随机的字符串
	 * @param length
	 * @return
	 */
	private static String getSimpleRandomString(int length) {
		// A UUID without hyphens has 32 hexadecimal characters, so the result is made only of 0-9
		// and A-F.
		String str = UUID.randomUUID().toString().replaceAll("-", "");
		str = str.substring(0, length).toUpperCase();
		return str;
	}

	/**
	 * 获取业务单据上日期字段上面的时间
	 * 
	 * @param codeRuleEntry
	 * @param dataInfo
	 * @return
	 */
	private static String getDate(CodeRuleEntryInfo codeRuleEntry, DynamicObject dataInfo) {
		// The value "a.b" reads field b from the object in field a; only the first two parts are
		// used.
		String propertyName = codeRuleEntry.getValueAtribute();

		if (propertyName.contains(".")) {
			// 基础资料
			String basedataName = codeRuleEntry.getValueAtribute().split("\\.")[0];

			// 获取基础资料
			DynamicObject baseDataInfo = null;
			Object baseDataInfoObj = getAttributeObject(dataInfo, basedataName);
			if (baseDataInfoObj instanceof DynamicObject) {
				baseDataInfo = (DynamicObject) baseDataInfoObj;
			} else {
				return null;
			}

			String baseDataString = null;
			// 基础资料内日期字段
			String subBasedataName = codeRuleEntry.getValueAtribute().split("\\.")[1];

			// For "name" this returns localized text rather than milliseconds. getDateEntry then
			// formats it only if it parses as a long; otherwise it falls back to the current date.
			if ("name".equals(subBasedataName)) {
				// 基础资料名称
				ILocaleString name = (ILocaleString) baseDataInfo.get(subBasedataName);
				baseDataString = name.get(Lang.get().toString());
			} else {

				/* 从基础数据的其他属性中获取日期字段的值 */
				Object subBaseDataInfoObj = getAttributeObject(baseDataInfo, subBasedataName);
				if (subBaseDataInfoObj instanceof Date) {
					baseDataString = String.valueOf(((Date) subBaseDataInfoObj).getTime());
				} else {
					logger.info("CodeRuleUtil[subBaseDataInfoObj]基础资料类型为空,或获取到的不是日期对象");
					return null;
				}
			}
			return baseDataString;
		} else {
			// 从单据中获取日期字段的值
			Object baseDataObj = getAttributeObject(dataInfo, propertyName);
			// A plain field name reads the date directly from the document. A null or non-Date
			// value gives null, which getDateEntry replaces with today.
			if (baseDataObj instanceof Date) {
				return String.valueOf(((Date) baseDataObj).getTime());
			} else {
				logger.info("CodeRuleUtil[baseDataObj]基础资料类型为空,或获取到的不是日期对象");
				return null;
			}
		}
	}


	/**
	 * @Title:getItemEntry
	 * @Description:matNumber.number
	 * @return
	 */
	public static String getItemEntry(CodeRuleEntryInfo codeRuleEntry, DynamicObject dataInfo) {

		// A null document always yields an empty segment.
		if (dataInfo == null) {
			return "";
		}

		String baseDataString = null;
		String valueAttribute = codeRuleEntry.getValueAtribute();

		try {
			// One part reads a field of the document, two parts read a field of a referenced
			// object, and more parts throw. That exception is caught below, so the result is "".
			String[] arrAttributeKey = valueAttribute.split("\\.");

			if (arrAttributeKey.length == 1) {
				// 获取单据字段 支持非基础资料类型
				String basedataName = valueAttribute;
				Object attributeObject = getAttributeObject(dataInfo, basedataName);
				if (attributeObject != null) {
					if (attributeObject instanceof ILocaleString) {
						// 多语言
						ILocaleString name = (ILocaleString) attributeObject;
						baseDataString = name.get(Lang.get().toString());
					} else if (attributeObject instanceof Date) {
						// 时间
						Date date = (Date) attributeObject;
						// Dates become eight digits in year, month, day order.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
						baseDataString = sdf.format(date);
					} else {
						// 这里数量、文本，数值，都当成是LongText处理
						baseDataString = attributeObject.toString();
					}
				}
			} else if (arrAttributeKey.length == 2) {
				// 可以看到基础资料和基础资料中的第二级属性
				// 基础资料
				String basedataName = valueAttribute.split("\\.")[0];
				// 获取基础资料
				DynamicObject baseDataInfo = null;
				Object attributeObject = getAttributeObject(dataInfo, basedataName);
				
				Object pkId = null;

				// An unset reference gives an empty segment before any lookup is made.
				if (attributeObject == null) {
					return "";
				}
				if (attributeObject instanceof DynamicObject) {
					baseDataInfo = (DynamicObject) attributeObject;
				} else {
					// A value that is not a DynamicObject is treated as the referenced record's
					// primary key.
					pkId = attributeObject;
				}

				// 基础资料内字段
				String subBasedataName = valueAttribute.split("\\.")[1];

				Object subAttributeObject = null;
				if (baseDataInfo != null) {
					subAttributeObject = getAttributeObject(baseDataInfo, subBasedataName);
				} else {
					// 如果不是基础资料类型，可以查出，基础资料的编号信息等，动态把基础资料主属性值查出来，再取对应的基础资料第二级属性值
					IDataEntityProperty iDataEntityProperty = dataInfo.getDataEntityType().getProperties()
							.get(basedataName);
					// The referenced entity comes from the BasedataProp, and loadSingle fetches
					// only the requested sub-field for that key.
					if (iDataEntityProperty instanceof BasedataProp) {
						String entityNum = ((BasedataProp) iDataEntityProperty).getBaseEntityId();
						DynamicObject dot = BusinessDataServiceHelper.loadSingle(pkId, entityNum,
								subBasedataName);
						subAttributeObject = dot.get(subBasedataName);
					} else {
						return "";
					}
				}
				if (subAttributeObject != null) {
					if (subAttributeObject instanceof ILocaleString) {
						// 多语言
						ILocaleString name = (ILocaleString) subAttributeObject;
						baseDataString = name.get(Lang.get().toString());
					} else if (subAttributeObject instanceof Date) {
						// 时间
						Date date = (Date) subAttributeObject;
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
						baseDataString = sdf.format(date);
					} else {
						baseDataString = subAttributeObject.toString();
					}
				}

			} else {
				throw new KDException(
						new ErrorCode(ERRCODE_CODERULE, ResManager.loadKDString("判断逻辑存在问题...",
								"CodeRuleSerialNumUtil_0", "bos-mservice-coderule", new Object[0])));
			}

		} catch (Exception e) {
			// Every exception in this method, including the one thrown for three or more parts, is
			// only logged, so the caller gets "".
			logger.info("getItemEntry 发生异常:", e);
		}

		if (baseDataString == null) {
			return "";
		}
		return baseDataString;
	}

	/**
	 * Pads or truncates an entry value, but only for types outside the pass-through list and only
	 * in attUsingMode "4". Here addstyle true pads on the right, the opposite of addChar. For
	 * length 5, value "AB" and fill "xy", true gives "ABxyx" and false gives "xxyAB".
	 */
	public static String formatString(CodeRuleEntryInfo codeRuleEntry, String initStr) {
		// 不需要格式化的部分:
		if (TYPE_FIX_TEXT.equals(codeRuleEntry.getAttributeType()) || TYPE_DATE_FIELD
				.equals(codeRuleEntry.getAttributeType()) || TYPE_SEQ.equals(codeRuleEntry.getAttributeType())
				|| CHECK_CODE.equals(codeRuleEntry.getAttributeType()) || TYPE_SYSTEM_TIME_FIELD
						.equals(codeRuleEntry.getAttributeType())
				|| TYPE_RANDOM_NUMBER.equals(codeRuleEntry.getAttributeType())) {
			return initStr;
		}

		// 如果不是截取,不需要自动填充,不需要格式化
		if (!ATT_USING_MODE_CUT.equals(codeRuleEntry.getAttUsingMode())) {
			return initStr;
		}

		// Blank or whitespace-only input is padded starting from an empty string.
		if (StringUtils.isBlank(initStr)) {
			initStr = "";
		}

		// 先填充截取-----------------------------------------------------------------------------

		// 首先判断是否需要填充字符
		if ((codeRuleEntry.getLength() > 0) && (codeRuleEntry.getLength() > initStr.length())) {
			if (codeRuleEntry.getAddchar() != null
					&& (codeRuleEntry.getAddchar().length() > 0)) {
				// 要填充字符的长度
				int fillNumber = codeRuleEntry.getLength() - initStr.length();

				// Whole copies of the fill string are added first, then a leading slice covers the
				// remainder; for a fill of 3 with "xy", that is one "xy" plus "x".
				if (codeRuleEntry.getAddstyle()) {
					int fillSignLength = codeRuleEntry.getAddchar().length();
					//避免使用+进行字符串拼接(因为底层会自动调用StringBuilder,所以在循环中使用会导致效率很低)
					StringBuilder sbInitStr = new StringBuilder(initStr);
					for (int i = 0; i < fillNumber / fillSignLength; i++) {
						sbInitStr.append(codeRuleEntry.getAddchar());
					}
					initStr = sbInitStr.toString();
					if (fillNumber % fillSignLength > 0) {
						initStr += codeRuleEntry.getAddchar().substring(0, fillNumber % fillSignLength);
					}						
				} else {
					int fillSignLength = codeRuleEntry.getAddchar().length();
					int fillCount = fillNumber / fillSignLength;
					//避免使用+进行字符串拼接
					StringBuilder sbInitStr = new StringBuilder(fillCount);
					for (int i = 0; i < fillCount; i++) {
						sbInitStr.append(codeRuleEntry.getAddchar());
					}
					initStr = sbInitStr.append(initStr).toString();

					if (fillNumber % fillSignLength > 0) {
						initStr = codeRuleEntry.getAddchar().substring(0, fillNumber % fillSignLength)
								+ initStr;
					}
				}
			}
		} else if ((codeRuleEntry.getLength() > 0)
				&& (codeRuleEntry.getLength() < initStr.length())) {
			// Truncation also requires a non-empty fill string. For length 4 and "ABCDEF",
			// cutstyle true keeps "ABCD" and false keeps "CDEF".
			if (codeRuleEntry.getAddchar() != null) {
				if (codeRuleEntry.getAddchar().length() > 0) {
					if (codeRuleEntry.getCutstyle()) {
						initStr = initStr.substring(0, codeRuleEntry.getLength());
					} else {
						initStr = initStr.substring(initStr.length() - codeRuleEntry.getLength(),
								initStr.length());
					}
				}
			}
		}
		return initStr;
	}

	/** 获取单据的属性值
	 * @param dataInfo  单据信息
	 * @param basedataFieldKey 单据中的字段
	 * @return
	 */
	public static Object getAttributeObject(DynamicObject dataInfo, String basedataFieldKey) {
		// A null object yields null rather than throwing.
		if(dataInfo == null){
			return null;
		}
		String entityNum = dataInfo.getDataEntityType().getName();
		Object attribute = null;
		// When the object's type has no such property, the record is reloaded by its primary key
		// and type name, selecting only that key; otherwise the value is read directly.
		if(dataInfo.getDataEntityType().getProperties().get(basedataFieldKey) == null){
			// 非该单据的单据体中的属性,需要先查出对应的单据体,再返回某个属性
			//使用pk，构建基础单据，查找entityNum中的relationKey
			DynamicObject dot = BusinessDataServiceHelper.loadSingle(dataInfo.getPkValue(), entityNum,basedataFieldKey);
			attribute = dot.get(basedataFieldKey);
		}else if(dataInfo.get(basedataFieldKey) != null){
			attribute = dataInfo.get(basedataFieldKey);
		}
		return attribute;		
	}

	/***
	 * 按规则长度用填充字符补齐流水号，长度超出时抛出异常
	 * 
	 * @param codeRuleEntry
	 * @param serialNumber   原始流水号
	 * @param name   编码规则名称
	 */
	public static String addChar(CodeRuleEntryInfo codeRuleEntry, final String serialNumber,
			String name) {

		// addChar pads a serial number to the entry length; a negative gap means the number
		// exceeds the length, so this throws the exhausted-sequence error. With length 5, "12" and
		// addstyle true, the result is "00012".
		int addLength = codeRuleEntry.getLength() - serialNumber.length();
		if (addLength < 0) {
			throw new KDException(
					new ErrorCode(ERRCODE_CODERULE, String.format(
							ResManager.loadKDString("当前规则 %s 的顺序号已经用完，请重新定义规则!",
									"CodeRuleSerialNumUtil_1", "bos-mservice-coderule",
									new Object[0]),
							name)));
		}
		if (addLength == 0) {
			return serialNumber;
		}

		// A blank fill string falls back to "0". A multi-character fill is appended whole for each
		// missing position, so the result reaches the exact length only when the fill is one
		// character.
		String addChar = codeRuleEntry.getAddchar().trim().length() == 0 ? "0"
				: codeRuleEntry.getAddchar();
		StringBuilder sb = new StringBuilder();
		if (codeRuleEntry.getAddstyle()) {
			for (int i = 0; i < addLength; i++) {
				sb.append(addChar);
			}
			sb.append(serialNumber);
		} else {
			sb.append(serialNumber);
			for (int i = 0; i < addLength; i++) {
				sb.append(addChar);
			}
		}

		return sb.toString();

	}

	/**
	 * 锁键由编码规则id，seqSegmentEntryId和sortItem构成
	 * 
	 * @param codeRuleInfo
	 * @param sortItemValue
	 * @return
	 */
	public static String getDLockKey(CodeRuleInfo codeRuleInfo, String sortItemValue) {
		// seqSegmentEntryID is always empty, so the key is the rule id followed by the sort value;
		// for example "R1" and "A_split_B" give "bas/coderule/R1A_split_B".
		String codeRuleID = codeRuleInfo.getId();

		String seqSegmentEntryID = "";

		String key = (codeRuleID + seqSegmentEntryID + sortItemValue).intern();
		String dLockKey = key;
		if (dLockKey.endsWith("/")) {
			// Triggered by a trailing "/", but replace removes every "/" in the key, not just the
			// last one.
			dLockKey = dLockKey.replace("/", "").intern();
		}
		dLockKey = BAS_CODERULE + dLockKey;
		return dLockKey;
	}


	/**
	 * 去除排序项末尾的split
	 * @param sortItem
	 * @return
	 */
	public static String fillSortItem(String sortItem) {
		// Only a trailing "_split_" is removed: "A_split_" becomes "A", while "A_split_B" is left
		// as is.
		String newSortItem = sortItem;
		if (sortItem.endsWith("_split_")) {
			newSortItem = sortItem.substring(0, sortItem.lastIndexOf("_split_"));
		}
		return newSortItem;
	}

	/**
	 * @Title:getMainOrgId
	 * @Description:获取主业务组织
	 * @param obj
	 * @return
	 */
	public static String getMainOrgId(DynamicObject obj) {
		// Returns null unless the object is a bill with a main-org property holding a
		// DynamicObject or a Long. Exceptions while reading it are logged and also give null.
		String orgId = null;
		IDataEntityType dataEntityType = obj.getDataEntityType();
		if (dataEntityType instanceof BillEntityType) {
			String mainOrg = ((BillEntityType) dataEntityType).getMainOrg();
			if (mainOrg == null) {
				return orgId;
			}
			try {
				Object orgObj = obj.get(mainOrg);
				if (orgObj != null) {
					if (orgObj instanceof DynamicObject) {
						orgId = String.valueOf(((DynamicObject) orgObj).getPkValue());
					} else if (orgObj instanceof Long) {
						// ID
                          orgId = String.valueOf(orgObj);

					}

				} else {
					// 主业务组织为空
				}
			} catch (Exception e) {
				// 错误
				logger.info(e.getMessage());
			}

		} else {
			// 非单据对象不能取业务主组织
		}
		return orgId;
	}

	public void testJUnit() {

	}

}
