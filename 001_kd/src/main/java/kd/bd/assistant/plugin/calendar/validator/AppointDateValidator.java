/*
 * For each data entity in the batch, validate walks the date entry rows in order and numbers them
 * from 1. For every row, checkProperty rejects a null date, or a date already recorded for an
 * earlier row of the same entity. The first failure throws a KDBizException whose localized
 * message names the offending rows, so nothing after that point in the batch is checked.
 */
package kd.bd.assistant.plugin.calendar.validator;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bd.assistant.plugin.calendar.constant.HolidayConst;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

/**
 * Checks the date entry of each data entity: it must have at least one row, and each row
 * needs a distinct, non-null date.
 */
public class AppointDateValidator extends AbstractValidator {

	/**
	 * 分录标识
	 */
	private static final String ENTRY_ENTITY = "entryentity";

	/**
	 * 日期属性
	 */
	private static final String DATE = "date";

	@Override
	public void validate() {

		// Every data entity in the batch is inspected.
		for (int i = 0; i < dataEntities.length; i++) {
			DynamicObject dynamicObject = dataEntities[i].getDataEntity();

			DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);

			// A loaded entry with no rows is rejected before any row is examined.
			if (collection.isEmpty()) {
				throw new KDBizException(ResManager.loadKDString("请选择日期。", "AppointDateValidator_0",
						HolidayConst.PROJECT_NAME, new Object[0]));
			}

			// Row numbers reported in messages start at 1.
			int index = 1;
			// Maps each date to the first row that used it. It is built anew for each entity, so
			// the same date in two different entities passes.
			Map<Date, Integer> countryIndexMap = new HashMap<>(10);

			for (DynamicObject object : collection) {
				Date date = object.getDate(DATE);
				checkProperty(index++, date, countryIndexMap);
			}
		}
	}

	private void checkProperty(int index, Date date, Map<Date, Integer> countryIndexMap) {

		if (date == null) {
			throw new KDBizException(
					ResManager.loadKDString("第", "AppointHolidayValidator_1", HolidayConst.PROJECT_NAME, new Object[0])
							+ index
							+ ResManager.loadKDString("行: 日期不能为空！", "AppointHolidayValidator_2",
									HolidayConst.PROJECT_NAME, new Object[0]));
		}

		// Dates match through Date.equals, which compares exact millisecond values. Example: rows
		// 2 and 5 holding the same date produce 第 + "2、5" + 行: 日期不能相同！.
		if (null != countryIndexMap.get(date)) {
			throw new KDBizException(
					ResManager.loadKDString("第", "AppointHolidayValidator_1", HolidayConst.PROJECT_NAME, new Object[0])
							+ countryIndexMap.get(date) + "、" + index
							+ ResManager.loadKDString("行: 日期不能相同！", "AppointHolidayValidator_3",
									HolidayConst.PROJECT_NAME, new Object[0]));
		}

		// Recorded only after both checks pass, so the map keeps the earliest row for each date.
		countryIndexMap.put(date, index);
	}

}
