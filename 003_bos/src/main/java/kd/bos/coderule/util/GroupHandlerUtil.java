package kd.bos.coderule.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.coderule.domain.GroupHandlerDataEntity;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Wraps objects with their row index for grouping by rule and sort item, and unwraps them again.
 */
public class GroupHandlerUtil {

	/** One wrapper per object, numbered by its position; null or empty input gives an empty list. */
	public static List<GroupHandlerDataEntity> convertToGroupHandlerDataEntitys(List<DynamicObject> dynamicObjects) {
		List<GroupHandlerDataEntity> dataEntities = new ArrayList<>();
		if (dynamicObjects == null) {
			return dataEntities;
		}
		for (int i = 0; i < dynamicObjects.size(); i++) {
			// The row index is the position in this list, so it only holds for this list's order.
			dataEntities.add(new GroupHandlerDataEntity(i, dynamicObjects.get(i)));
		}
		return dataEntities;
	}

	/**
	 * There is no null check here, so a null list throws, unlike convertToGroupHandlerDataEntitys.
	 */
	public static List<DynamicObject> convertToDynamicObjects(List<GroupHandlerDataEntity> dataEntities) {
		List<DynamicObject> dynamicObjects = new ArrayList<>(dataEntities.size());
		for (GroupHandlerDataEntity dataEntity : dataEntities) {
			// Order follows the wrappers as given, not their row indexes.
			dynamicObjects.add(dataEntity.getDynamicObject());
		}
		return dynamicObjects;
	}
}
