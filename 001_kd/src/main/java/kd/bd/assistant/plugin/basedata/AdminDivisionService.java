/*
 * Checks, derives and updates administrative division records (entity bd_admindivision) for an
 * import and edit flow, reading countries, divisions and division levels through cached loads
 * keyed by number. Import rows are checked first: duplicate numbers and names within the batch, a
 * parent that is the row itself, a parent type that matches an existing record, and whether the
 * level depth is defined. Then the generate methods fill in level, parent, country, level
 * definition, city flag, long number and full name from the parent record. After a save,
 * updateParentIsLeaf and updateChildrenAdminDivision rewrite leaf flags and the data of the whole
 * subtree.
 */
package kd.bd.assistant.plugin.basedata;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.assistant.plugin.util.PermissionUtil;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 行政区划设计公用类
 */
public class AdminDivisionService {
	/**
	 * Permission item checked with PermissionUtil.hasRight before handlePreSetNotify looks up any
	 * preset version; without it the method returns 0.
	 */
	private static final String PERM_ITEM_UPDATE = "0+QWS0TKCRIL";	//更新基础数据权限点

	/**
	 * App id and entity or field keys used by handlePreSetNotify to find published preset versions
	 * and this user's ignored versions.
	 */
	private static final String APP_ID = "basedata";
	private static final String SOURCE = "source";
	private static final String BD_PREDATA_VERSION = "bd_predata_version";
	private static final String IS_UPDATE = "isupdate";
	private static final String CREATE_TIME = "createtime";
	private static final String USER_ID = "userid";
	private static final String BD_PRESET_VERSION_IGNORE = "bd_preset_version_ignore";
	private static final String PRESET_NOTIFY_FLEX_PANEL = "presetnotifyflexpanel";
	private static final String LATEST_ID = "latestId";

	private static final Log LOGGER = LogFactory.getLog(AdminDivisionService.class);

	/**
	 * Filter path to the number of a division's country, used when checking for the same name at
	 * the same level.
	 */
	private static final String COUNTRY_NUMBER = "country.number";

	
	/**
	 * 根据编码查询行政区划【是否系统字段】
	 *
	 * @param val
	 * @return
	 */
	public boolean isSystemFromNumber(String val, int no) {
		// Matches on the number field; pass a nonzero no, because no == 0 makes isSystem convert
		// the value to Long.
		return isSystem(val, "bd_admindivision", "number", "issystem", no);
	}

	/**
	 * 根据ID查询行政区划【是否系统字段】
	 *
	 * @param val
	 * @return
	 */
	public boolean isSystemFromId(String val, int no) {
		// Stays -1 when val is empty or not a valid long, so the lookup matches no record and the
		// result is false.
		long id = -1;
		try {
			if (StringUtils.isNotEmpty(val)) {
				id = Long.parseLong(val);
			}
		} catch (Exception e) {
			LOGGER.error("行政区划Id必须为Long类型： " + e.getMessage(), e);
		}
		// Passing no == 0 here makes isSystem parse the value as a Long again; the value is
		// already a long, so this holds.
		return isSystem(id, "bd_admindivision", "id", "issystem", no);
	}

	/**
	 * 查询行政区划【是否系统字段】
	 *
	 * @param val 匹配值
	 * @param entityName 实体标识
	 * @param type 匹配字段 获取的类型
	 * @param selectedProps 查询字段
	 * @return
	 */
	boolean isSystem(Object val, String entityName, String type, String selectedProps, int no) {
		// The plain filter keeps val as given; with no == 0 it is rebuilt as a Long, e.g. "123"
		// becomes 123L, which throws NumberFormatException for text that is not a number.
		QFilter qFilter = new QFilter(type, "=", val);
		if (no == 0) {
			qFilter = new QFilter(type, "=", Long.valueOf(val.toString()));
		}
		Map<Object, DynamicObject> dataMap = BusinessDataServiceHelper.loadFromCache(entityName, selectedProps, qFilter.toArray());
		// Reads the flag from the first cached record found; a null map or no match gives false.
		boolean result = Optional.ofNullable(dataMap).flatMap(item -> item.values().stream().findFirst()).map(dynamicObject ->
				dynamicObject.getBoolean(selectedProps)).orElseGet(() -> Boolean.FALSE);
		return result;
	}
	
	/**
	 * 重复数据校验
	 *
	 * @param rowdatas
	 * @return
	 */
	public Set<String> getDuplicateNameInParent(List<ImportBillData> rowdatas) {
		// Collects both numbers of every pair of rows that share a key, so each row in a conflict
		// can be rejected.
		Set<String> hasDuplicateNumbers = new HashSet<>(16);
		// Map中key为complex，value为第一次的number
		Map<String, String> duplicateName2Number = new HashMap<>(16);
		rowdatas.forEach(rowdata -> {
			String numberInExcel =  rowdata.getData().getString("number");
			String nameInExcel =  rowdata.getData().getString("name");
			String upLevelType =  rowdata.getData().getString("upleveltype");
			String upLevelNumber =  rowdata.getData().getString("uplevelnum");
			// String.join uses nameInExcel as the delimiter between upLevelType and upLevelNumber,
			// so the key depends on all three values.
			String compost = String.join(nameInExcel, upLevelType, upLevelNumber);
			// The first row with a key is only remembered; each later row with that key adds its
			// own number and the remembered one to the result.
			String number = duplicateName2Number.get(compost);
			if (number == null) {
				duplicateName2Number.put(compost, numberInExcel);
			} else {
				hasDuplicateNumbers.add(number);
				hasDuplicateNumbers.add(numberInExcel);
			}
		});
		return hasDuplicateNumbers;
	}

	/**
	 * 同级重名校验
	 *
	 * @param number
	 * @param name
	 * @param level
	 * @param parentNumber
	 * @param duplicateSet  重复行政区划集合
	 * @return
	 */
	public boolean isDuplicateNameInParent(String number, int level, String name, String parentNumber, String countryNumber, Set<String> duplicateSet, String operateType) {
		// A number already flagged as duplicated within the import batch counts as a duplicate
		// without querying the database.
		if (!CollectionUtils.isEmpty(duplicateSet) && duplicateSet.contains(number)) {
			return true;
		}
		// Looks for an enabled division with the same name, level and country; the parent number
		// is added only below the first level, because first-level divisions have no parent
		// division.
		QFilter qFilter = new QFilter("level", "=", level);
		qFilter.and(new QFilter("name", "=", name));
		qFilter.and(new QFilter(COUNTRY_NUMBER, "=", countryNumber));
		qFilter.and(new QFilter("enable", "=", "1"));
		if (level != AdminDivisionConst.FIRST_LEVEL) {
			qFilter.and(new QFilter("parent.number", "=", parentNumber));
		}
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bd_admindivision", qFilter.toArray());
		// For "new" any match is a conflict. For "override" and "enable" a match is a conflict
		// only when it is another record, e.g. a match numbered "1101" while saving "1101" gives
		// false. Other operation types always give false.
		if ("new".equals(operateType)) {
			if (dynamicObject != null) {
				return true;
			}
		} else if ("override".equals(operateType)) {
			return Optional.ofNullable(dynamicObject)
					.map(item -> item.getString("number"))
					.map(adminDivisionNumber -> !adminDivisionNumber.equals(number))
					.orElseGet(() -> Boolean.FALSE);
		} else if ("enable".equals(operateType)) {
			return Optional.ofNullable(dynamicObject)
					.map(item -> item.getString("number"))
					.map(num -> !number.equals(num))
					.orElse(Boolean.FALSE);
		}
		return false;
	}

	/**
	 * 重复num数据校验
	 * @param rowdatas
	 * @return
	 */
	public Set<String> getDuplicateNumbers(List<ImportBillData> rowdatas) {
		Set<String> hasDuplicateNumbers = new HashSet<>(16);
		// A number seen three times lands in the result only once, because the result is a set.
		return rowdatas.stream()
				// 如果add方法返回true，表示集合中没有该元素，返回false，表示集合中已有相同元素，即该元素重复
				.map(row -> row.getData().getString("number"))
				.filter(number -> !hasDuplicateNumbers.add(number))
				.collect(Collectors.toSet());
	}

	/**
	 * 上级为自身校验
	 *
	 * @param number
	 * @param parentNumber
	 * @param upLevelType
	 * @return
	 */
	public boolean isSelfAsParent(String number, String parentNumber, String upLevelType) {
		// Only an upper level of type "B" (a division) can equal the row itself; for type "A" the
		// parent number is a country number.
		boolean parentIsAdminDivision = "B".equals(upLevelType);
		if (StringUtils.isNotEmpty(number) && StringUtils.isNotEmpty(parentNumber) && parentIsAdminDivision) {
			return number.equals(parentNumber);
		}
		return false;
	}

	/**
	 * 上级或本级为自身下级校验
	 *
	 * @param number
	 * @param parentNumber
	 * @return
	 */
	public boolean isUpdateToCurrentChild(String number, String parentNumber) {
		boolean isTrue = false;
		// Both LIKE filters match substrings, so the split below compares whole number segments.
		// Example: number "11", parent "1101", long number "11.1101": index 0 < 1, so the new
		// parent sits under the node and the method returns true.
		QFilter qFilter = new QFilter("longnumber", "like", '%' + parentNumber + '%');
		qFilter.and("longnumber", "like", '%' + number + '%');
		Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataReader.loadFromCache("bd_admindivision", qFilter.toArray());
		if (objectDynamicObjectMap.size() > 0) {
			Set<String> dynamicObjectSet = objectDynamicObjectMap.values()
					.stream()
					.map(adminDivision -> adminDivision.getString("longnumber"))
					.collect(Collectors.toSet());
			for (String longNumber : dynamicObjectSet) {
				List<String> numbers = java.util.Arrays.asList(longNumber.split("\\."));
				if (numbers.contains(number) && numbers.contains(parentNumber)) {
					int currentNodeIndex = numbers.indexOf(number);
					int parentNodeIndex = numbers.indexOf(parentNumber);
					if (currentNodeIndex < parentNodeIndex) {
						isTrue = true;
						return isTrue;
					}
				}
			}
			return isTrue;
		}
		return isTrue;
	}

	/**
	 * 更新上级行政区划是否末级
	 *
	 * @param number
	 * @param parentNumber
	 * @return
	 */
	public void updateParentIsLeaf(String number, String parentNumber) {
		// Rechecks both the given division and its parent, so a move is reflected on the old or
		// new parent as well.
		if (number == null) {
			return;
		}
		List<String> numberList = new ArrayList<>(2);
		numberList.add(number);
		if (StringUtils.isNotEmpty(parentNumber)) {
			numberList.add(parentNumber);
		}
		QFilter qFilters = new QFilter("number", "in", numberList);
		Map<Object, DynamicObject> resultMap = BusinessDataReader.loadFromCache("bd_admindivision", qFilters.toArray());
		if (resultMap == null) {
			return;
		}
		// Sets isleaf to '0' when a leaf now has children and to '1' when a non-leaf has none;
		// records already correct are not saved. Each changed record is saved on its own.
		resultMap.forEach((o, dynamicObject) -> {
			String itemNumber = dynamicObject.getString("number");
			boolean isLeaf = dynamicObject.getBoolean("isleaf");
			boolean isNeedUpdate = false;
			// 是否末级 0否，1是
			char updateToLeaf = '0';
			if (hasChildren(itemNumber)) {
				if (isLeaf) {
					isNeedUpdate = true;
				}
			} else if (!isLeaf) {
				updateToLeaf = '1';
				isNeedUpdate = true;
			}
			if (isNeedUpdate) {
				dynamicObject.set("isleaf", updateToLeaf);
				updateAdminDivision(new DynamicObject[] {dynamicObject});
			}
		});
	}

	/**
	 * 更新行政区划
	 *
	 * @param dataEntities
	 */
	private void updateAdminDivision(DynamicObject[] dataEntities) {
		SaveServiceHelper.update(dataEntities);
	}

	/**
	 * 判断是否有下级行政区划
	 *
	 * @param number
	 * @return
	 */
	private boolean hasChildren(String number) {
		// Checks existence by the parent's number, not its id, so it works on the number stored at
		// the time of the call.
		QFilter qFilter = new QFilter("parent.number", "=", number);
		return QueryServiceHelper.exists("bd_admindivision", qFilter.toArray());
	}

	/**
	 * 更新下级行政区划
	 *
	 * @param number 行政区划业务编码
	 */
	public void updateChildrenAdminDivision(String number) {
		if (number == null) {
			return;
		}
		// The current node's saved long number, full name and level must already be correct,
		// because every child's values are derived from them.
		Set<DynamicObject> adminDivisionSet = loadAdminDivision(new String[]{number});
		if (adminDivisionSet.size() > 0) {
			DynamicObject currentNode = adminDivisionSet.stream().findFirst().get();
			QFilter childrenQFilters = new QFilter("parent.number", "=", number);
			Map<Object, DynamicObject> childrenMap = BusinessDataReader.loadFromCache("bd_admindivision", childrenQFilters.toArray());
			if (childrenMap == null || childrenMap.size() <= 0) {
				return;
			}
			DynamicObject[] adminDivisions = childrenMap.values().toArray(new DynamicObject[0]);
			QFilter levelQFilter = new QFilter("country.id", "=", currentNode.getDynamicObject("country").getLong("id"));
			Map<Object, DynamicObject> adminDivisionLevelMap = BusinessDataReader.loadFromCache("bd_admindivisionlevel", levelQFilter.toArray());
			// Level definitions of the node's country keyed by level number; if two share a level,
			// the one put last wins.
			Map<Integer, DynamicObject> level2AdminDivisionLevel = new HashMap<>(16);
			adminDivisionLevelMap.forEach((key, adminDivisionLevel) -> {
				DynamicObject object = level2AdminDivisionLevel.put(adminDivisionLevel.getInt("level"), adminDivisionLevel);
			});
			for (DynamicObject adminDivision : adminDivisions) {
				// Example: parent long number "11", full name "A" and level "1"; child "1101"
				// named "B" gets "11.1101", "A_B", level 2 and the country's level-2 definition,
				// or null if none is defined.
				adminDivision.set("longnumber", currentNode.getString("longnumber") + "." + adminDivision.getString("number"));
				adminDivision.set("fullname", currentNode.getString("fullname") + "_" + adminDivision.getString("name"));
				int childLevel = Integer.parseInt(Optional.ofNullable(currentNode.getString("level")).orElseGet(() -> "0")) + 1;
				adminDivision.set("level", String.valueOf(childLevel));
				adminDivision.set("basedatafield", level2AdminDivisionLevel.get(childLevel));
			}
			// Children are saved before recursing, so each grandchild builds on its parent's new
			// long number and full name; the recursion stops at nodes without children.
			updateAdminDivision(adminDivisions);
			for (DynamicObject adminDivision : adminDivisions) {
				String childNumber = adminDivision.getString("number");
				updateChildrenAdminDivision(childNumber);
			}
		}
	}

	/**
	 * 编码唯一性校验
	 *
	 * @param number
	 * @param duplicateNumberSet  重复编码集合
	 * @return
	 */
	public boolean isNumberUnique(String number, Set<String> duplicateNumberSet) {
		// A number repeated inside the import batch is never unique; otherwise it is unique only
		// when no stored division has it.
		if (!CollectionUtils.isEmpty(duplicateNumberSet) && duplicateNumberSet.contains(number)) {
			return false;
		}
		Set<DynamicObject> set = loadAdminDivision(new String[]{number});
		return set.size() <= 0;
	}

	/**
	 * 名称校验
	 *
	 * @return
	 */
	public boolean isNameExist(Map<String, String> nameMap) {
		boolean result = false;
		// True as soon as any language holds a non-empty name; a null or empty map, or only empty
		// values, gives false.
		if (!CollectionUtils.isEmpty(nameMap)) {
			List<String> langNameList = nameMap.values().stream().filter(StringUtils::isNotEmpty).collect(Collectors.toList());
			if (!CollectionUtils.isEmpty(langNameList)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * 上级及上级类型一致校验
	 *
	 * @param upLevelType
	 * @param upLevelNumber
	 * @return
	 */
	public boolean isUpLevelTypeMatchUpLevel(String upLevelType, String upLevelNumber) {
		boolean isMatch = false;
		// "A" means the upper level is a country and "B" a division; any other type never matches.
		if ("A".equals(upLevelType)) {
			if (loadCountry(new String[]{upLevelNumber}).size() > 0) {
				isMatch = true;
			}
		} else if ("B".equals(upLevelType)) {
			if (loadAdminDivision(new String[]{upLevelNumber}).size() > 0) {
				isMatch = true;
			}
		}
		return isMatch;
	}

	/**
	 * 行政区划级次生成
	 *
	 * @param upLevelType
	 * @param upLevelNumber
	 * @return
	 */
	public int generateLevel(String upLevelType, String upLevelNumber) {
		// "A" gives the first level; "B" gives the parent's level plus one, so a missing parent
		// gives 1; any other type gives 0.
		int level = 0;
		if ("A".equals(upLevelType)) {
			level = AdminDivisionConst.FIRST_LEVEL;
		} else if ("B".equals(upLevelType)) {
			Set<DynamicObject> adminDivisionSet = loadAdminDivision(new String[]{upLevelNumber});
			int upLevel = 0;
			if (adminDivisionSet.size() > 0) {
				upLevel = adminDivisionSet.stream().findFirst().get().getInt("level");
			}
			level = upLevel + 1;
		}
		return level;
	}

	/**
	 * 是否更新编码
	 *
	 * @param number 编码
	 * @param selectProps json串
	 * @return
	 */
	public boolean isUpdateNumber(String number, String selectProps) {
		boolean isUpdate = false;
		// The first character is dropped before splitting on commas into property keys. True only
		// when "number" is not among them and no division has this number yet.
		Set<String> keySet = Arrays.stream(selectProps.substring(1).split("\\,")).collect(Collectors.toSet());
		if (!keySet.contains("number")) {
			Set<DynamicObject> adminDivisionSet = loadAdminDivision(new String[]{number});
			if (adminDivisionSet.size() <= 0) {
				isUpdate = true;
			}
		}
		return isUpdate;
	}

	/**
	 * 校验当前行政区划的级次是否超过此类行政区划的最大级次
	 *
	 * @param number
	 * @param level
	 * @return
	 */
	public boolean isCountLevelEnough(String number, String countryNumber, int level) {
		int currentHasChildLevels = 0;
		int maxLevel = level;
		// Finds the deepest stored long number that contains this number as a whole segment and
		// counts the levels below it. Example: deepest "11.1101.110101" with number "1101" gives 3
		// - 1 - 1 = 1 child level.
		QFilter qFilter = new QFilter("longnumber", "like", '%' + number + '%');
		Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataReader.loadFromCache("bd_admindivision", qFilter.toArray());
		if (objectDynamicObjectMap.size() > 0) {
			Set<String> dynamicObjectSet = objectDynamicObjectMap.values()
					.stream()
					.map(adminDivision -> adminDivision.getString("longnumber"))
					.collect(Collectors.toSet());
			List<String> numberList = null;
			int maxLength = 0;
			for (String longNumber : dynamicObjectSet) {
				List<String> numbers = java.util.Arrays.asList(longNumber.split("\\."));
				if (numbers.contains(number)) {
					if (numbers.size() > maxLength) {
						maxLength = numbers.size();
						numberList = numbers;
					}
				}
			}
			if (numberList == null) {
				currentHasChildLevels = 0;
			} else {
				currentHasChildLevels = maxLength - numberList.indexOf(number) - 1;
			}
		}
		// The node's new level plus its subtree depth must have a level definition in the country;
		// otherwise the move is not enough for the country's levels.
		maxLevel += currentHasChildLevels;
		return generateDefaultAdminDivisionLevel(maxLevel, countryNumber) == null ? false : true;
	}

	/**
	 * 归属上级行政区划
	 *
	 * @param level
	 * @param upLevelNumber
	 * @return
	 */
	public JSONObject generateParent(int level, String upLevelNumber) {
		JSONObject upLevelJson = null;
		// First-level divisions hang directly under a country, so they get no parent reference
		// (null).
		if (level != AdminDivisionConst.FIRST_LEVEL) {
			upLevelJson = new JSONObject();
			upLevelJson.put("importprop", "number");
			upLevelJson.put("number", upLevelNumber);
		}
		return upLevelJson;
	}

	/**
	 * 默认所属国家
	 *
	 * @param level
	 * @param upLevelNumber
	 * @return
	 */
	public JSONObject generateDefaultCountry(int level, String upLevelNumber) {
		String countryNumber = null;
		// At the first level the upper-level number is the country number itself; deeper levels
		// inherit the parent division's country. A missing parent still returns the JSON, but with
		// a null number.
		if (level == AdminDivisionConst.FIRST_LEVEL) {
			countryNumber = upLevelNumber;
		} else {
			Set<DynamicObject> adminDivisionSet = loadAdminDivision(new String[]{upLevelNumber});
			if (adminDivisionSet.size() > 0) {
				countryNumber = adminDivisionSet.stream().findFirst().get().getDynamicObject("country").getString("number");
			}
		}
		JSONObject countryJson = new JSONObject();
		countryJson.put("importprop", "number");
		countryJson.put("number", countryNumber);
		return countryJson;
	}

	/**
	 * 默认区划层级，取所属国家下与级次对应的区划层级，不存在时返回null
	 *
	 * @param level
	 * @param countryNumber
	 * @return
	 */
	public JSONObject generateDefaultAdminDivisionLevel(int level, String countryNumber) {
		JSONObject currentLevelJson = new JSONObject();
		// Empty country, or no level definition matching the level, gives null; isCountLevelEnough
		// relies on that null.
		if (StringUtils.isNotEmpty(countryNumber)) {
			Set<DynamicObject> adminDivisionLevelSet = loadAdminDivisionLevel(countryNumber);
			String currentAdminDivisionLevelNumber = adminDivisionLevelSet.stream().filter(adminDivisionLevel ->adminDivisionLevel.getInt("level") == level)
					.findFirst().map(item -> item.getString("number")).orElse(null);
			if (StringUtils.isEmpty(currentAdminDivisionLevelNumber)) {
				return null;
			}
			currentLevelJson.put("importprop", "number");
			currentLevelJson.put("number", currentAdminDivisionLevelNumber);
			return currentLevelJson;
		}
		return null;
	}

	/**
	 * 是否城市生成，未指定时取区划层级的是否城市，默认为非城市
	 *
	 * @param adminDivisionLevelNumber
	 * @param isCity
	 * @return
	 */
	public String generateIsCity(String adminDivisionLevelNumber, Boolean isCity) {
		// 默认为非城市0
		String isCityVal = "0";
		// An explicit flag wins; otherwise the level definition's iscity is used, and "0" when the
		// definition is missing.
		if (isCity != null) {
			isCityVal = isCity ? "1" : "0";
		} else {
			Set<DynamicObject> adminDivisionLevelSet = loadAdminDivisionLevel(new String[]{adminDivisionLevelNumber});
			if (adminDivisionLevelSet.size() > 0) {
				isCityVal = adminDivisionLevelSet.stream()
						.findFirst()
						.map(item -> item.getString("iscity"))
						.orElse("0");
			}
		}
		return isCityVal;
	}

	/**
	 * 获取自行管理下一级的是否城市
	 * @param parentPk
	 * @param isCountry
	 * @return
	 */
	public String getNextLevelIsCity(Object parentPk, boolean isCountry) {
		// 默认为非城市0
		String isCity = "0";
		if (parentPk == null) {
			return isCity;
		}
		int nextLevel = 0;
		String countryNumber = null;
		// For a country, the next level is the first level; for a division it is its level plus
		// one. A missing division leaves level 0, which returns "0".
		if (isCountry) {
			nextLevel = AdminDivisionConst.FIRST_LEVEL;
			DynamicObjectType countryEntity = BusinessDataServiceHelper.newDynamicObject("bd_country").getDynamicObjectType();
			DynamicObject country = BusinessDataReader.loadSingle(parentPk, countryEntity);
			countryNumber = country.getString("number");
		} else {
			// Here parentPk must be the text of a long id; anything else throws
			// NumberFormatException.
			long id = Long.parseLong(parentPk.toString());
			DynamicObjectType adminDivisionType = BusinessDataServiceHelper.newDynamicObject("bd_admindivision").getDynamicObjectType();
			DynamicObject adminDivision = BusinessDataReader.loadSingle(id, adminDivisionType);
			nextLevel = Optional.ofNullable(adminDivision).map(adminDivisionItem -> adminDivision.getInt("level") + 1).orElseGet(() -> 0);
			countryNumber = Optional.ofNullable(adminDivision)
					.map(adminDivisionItem -> adminDivisionItem.getDynamicObject("country"))
					.map(country -> country.getString("number"))
					.orElseGet(() -> null);
		}
		if (nextLevel == 0) {
			return isCity;
		}
		// 获取下一级行政区划管理级次
		if (StringUtils.isNotEmpty(countryNumber)) {
			Set<DynamicObject> adminDivisionLevelSet = loadAdminDivisionLevel(countryNumber);
			int finalNextLevel = nextLevel;
			// Uses the country's level definition for the next level; no definition or an empty
			// value keeps the default "0".
			String currentIsCity = adminDivisionLevelSet.stream().filter(adminDivisionLevel ->adminDivisionLevel.getInt("level") == finalNextLevel)
					.findFirst().map(item -> item.getString("iscity")).orElse(null);
			if (StringUtils.isNotEmpty(currentIsCity)) {
				isCity = currentIsCity;
			}
		}
		return isCity;
	}

	/**
	 * 数据状态生成
	 *
	 * @param status
	 * @return
	 */
	public String generateDataStatus(String status) {
		// Empty status defaults to "C".
		if (StringUtils.isNotEmpty(status)) {
			return status;
		}
		return "C";
	}

	/**
	 * 有效生成
	 *
	 * @param enable
	 * @return
	 */
	public String generateEnable(String enable) {
		// Empty enable defaults to "1", i.e. enabled.
		if (StringUtils.isNotEmpty(enable)) {
			return enable;
		}
		return "1";
	}

	/**
	 * 长编码生成
	 *
	 * @param number
	 * @param parent
	 * @param level
	 * @return
	 */
	public String generateLongNumber(String number, JSONObject parent, int level) {
		String longNumber = null;
		// First-level divisions start the chain with their own number; deeper ones append
		// ".number" to the parent's long number, e.g. "11" plus "1101" gives "11.1101". A missing
		// parent gives null.
		if (level == AdminDivisionConst.FIRST_LEVEL) {
			longNumber = number;
		} else {
			String parentNumber = parent.getString("number");
			Set<DynamicObject> parentNodeSet = loadAdminDivision(new String[]{parentNumber});
			if (parentNodeSet.size() > 0) {
				String parentLongNumber = parentNodeSet.stream().findFirst().get().getString("longnumber");
				longNumber = parentLongNumber + "." + number;
			}
		}
		return longNumber;
	}

	/**
	 * 详细名称生成
	 *
	 * @param nameMap
	 * @param parent
	 * @param level
	 * @return
	 */
	public Map<String, String> generateFullName(Map<String, String> nameMap, JSONObject parent, int level) {
		Map<String, String> fullNameMap = new HashMap<>(16);
		// Prefers the name in the current language; if it is empty, the first non-empty name in
		// the map's iteration order is used, stored under its own language key.
		String langName = Lang.get().name();
		if (!CollectionUtils.isEmpty(nameMap)) {
			String nameStr = nameMap.get(langName);
			if (StringUtils.isEmpty(nameStr)) {
				nameStr = nameMap.values()
						.stream()
						.filter(StringUtils::isNotEmpty)
						.collect(Collectors.toList()).stream()
						.findFirst().orElseGet(() -> null);
				langName = nameMap.entrySet()
						.stream()
						.filter(entry -> StringUtils.isNotEmpty(entry.getValue()))
						.collect(Collectors.toList())
						.stream()
						.findFirst()
						.map(Map.Entry::getKey)
						.orElseGet(() -> Lang.get().name());
			}
			// Below the first level the parent's full name is prefixed with "_", mirroring
			// updateChildrenAdminDivision. A missing parent gives an empty map; a null or empty
			// nameMap gives null.
			if (level == AdminDivisionConst.FIRST_LEVEL) {
				fullNameMap.put(langName, nameStr);
			} else {
				String parentNumber = parent.getString("number");
				Set<DynamicObject> parentNodeSet = loadAdminDivision(new String[]{parentNumber});
				if (parentNodeSet.size() > 0) {
					String parentFullName = parentNodeSet.stream().findFirst().get().getString("fullname");
					String fullNameStr = parentFullName + "_" + nameStr;
					fullNameMap.put(langName, fullNameStr);
				}
			}
			return fullNameMap;
		}
		return null;
	}

	/**
	 * 导出字段赋值
	 * @param queryValues
	 * @return
	 */
	public DynamicObject[] getAfterExportQueryValues(DynamicObject[] queryValues) {
		// All exported numbers are loaded in one query instead of one query per row.
		List<String> adminDivisionNumberList = new ArrayList<>(16);
		for (DynamicObject queryValue : queryValues) {
			String number = queryValue.getString("number");
			adminDivisionNumberList.add(number);
		}
		Set<DynamicObject> adminDivisionSet = loadAdminDivision(adminDivisionNumberList.toArray(new String[0]));
		for (DynamicObject queryValue : queryValues) {
			int level = queryValue.getInt("level");
			String number = queryValue.getString("number");
			// First-level rows export their country as upper level with type "A"; others export
			// their parent division with type "B", the same types the import checks expect.
			if (level == AdminDivisionConst.FIRST_LEVEL) {
				adminDivisionSet.forEach(adminDivision -> {
					if (number.equals(adminDivision.getString("number"))) {
						String countryNumber = adminDivision.getDynamicObject("country").getString("number");
						queryValue.set("uplevelnum", countryNumber);
						queryValue.set("upleveltype", "A");
					}
				});
			} else {
				adminDivisionSet.forEach(adminDivision -> {
					if (number.equals(adminDivision.getString("number"))) {
						String parentNumber = adminDivision.getDynamicObject("parent").getString("number");
						queryValue.set("uplevelnum", parentNumber);
						queryValue.set("upleveltype", "B");
					}
				});
			}
		}
		return queryValues;
	}

	/**
	 * 不允许导入的字段
	 * @return
	 */
	public Set<String> getNotAllowedImportFieldSet() {
		// These fields are derived by the generate methods or set by the system, so they are not
		// taken from an import file.
		Set<String> notAllowedImportFieldSet = new HashSet<>(16);
		notAllowedImportFieldSet.add("parent");
		notAllowedImportFieldSet.add("country");
		notAllowedImportFieldSet.add("basedatafield");
		notAllowedImportFieldSet.add("fullname");
		notAllowedImportFieldSet.add("longnumber");
		notAllowedImportFieldSet.add("disabler");
		notAllowedImportFieldSet.add("disabledate");
		notAllowedImportFieldSet.add("level");
		return notAllowedImportFieldSet;
	}

	/**
	 * 查询国家
	 *
	 * @param numbers
	 * @return
	 */
	public Set<DynamicObject> loadCountry(String[] numbers) {
		// Each load helper copies the cached map's values into a new set and returns an empty set
		// when the map is null, so callers can check size() without null checks.
		QFilter qFilter = new QFilter("number", "in", numbers);
		Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataReader.loadFromCache("bd_country", qFilter.toArray());
		if (objectDynamicObjectMap != null) {
			return new HashSet<>(objectDynamicObjectMap.values());
		}
		return Collections.emptySet();
	}

	/**
	 * 查询行政区划
	 *
	 * @param numbers
	 * @return
	 */
	public Set<DynamicObject> loadAdminDivision(String[] numbers) {
		QFilter qFilter = new QFilter("number", "in", numbers);
		Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataReader.loadFromCache("bd_admindivision", qFilter.toArray());
		if (objectDynamicObjectMap != null) {
			return new HashSet<>(objectDynamicObjectMap.values());
		}
		return Collections.emptySet();
	}

	/**
	 * 查询行政区划级次
	 *
	 * @param numbers
	 * @return
	 */
	public Set<DynamicObject> loadAdminDivisionLevel(String[] numbers) {
		QFilter qFilter = new QFilter("number", "in", numbers);
		Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataReader.loadFromCache("bd_admindivisionlevel", qFilter.toArray());
		if (objectDynamicObjectMap != null) {
			return new HashSet<>(objectDynamicObjectMap.values());
		}
		return Collections.emptySet();
	}

	/**
	 * 查询行政区划级次
	 *
	 * @param countryNumber 国家代码
	 * @return
	 */
	public Set<DynamicObject> loadAdminDivisionLevel(String countryNumber) {
		// Loads every level definition of one country, used to look up a definition by its level
		// number.
		QFilter qFilter = new QFilter("country.number", "=", countryNumber);
		Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataReader.loadFromCache("bd_admindivisionlevel", qFilter.toArray());
		if (objectDynamicObjectMap != null) {
			return new HashSet<>(objectDynamicObjectMap.values());
		}
		return Collections.emptySet();
	}

	/**
	 * 清单预置数据通知
	 *
	 * @param entity 实体标识
	 * @return Long
	 */
	public static Long handlePreSetNotify(String entity) {
		// 0 means no notice; otherwise the id of the latest published preset version is returned.
		Long versionId = 0L;
		if (!PermissionUtil.hasRight(APP_ID, entity, PERM_ITEM_UPDATE)) {
			return versionId;
		}
		// 	获取已发布预置数据
		QFilter sourceFilter = new QFilter(SOURCE, "=", entity);
		// Only the newest preset version for this entity is read, ordered by creation time
		// descending.
		DynamicObject[] preDataVersionArray = BusinessDataServiceHelper.load(BD_PREDATA_VERSION, "id,createtime,isupdate", sourceFilter.toArray(), "createtime desc", 1);
		if (preDataVersionArray.length > 0) {
			Boolean isUsePresetData = (Boolean) SystemParamServiceHelper.getBillParameter(entity,"isusepresetdata");
			boolean isUpdate = preDataVersionArray[0].getBoolean(IS_UPDATE);
			// 启用预置数据
			if (isUsePresetData && !isUpdate) {
				Date latestVersion = preDataVersionArray[0].getDate(CREATE_TIME);
				Long latestId = (Long) preDataVersionArray[0].getPkValue();
				QFilter ignoreSourceFilter = new QFilter("presetverid" + "." + SOURCE, "=", entity);
				QFilter userFilter = new QFilter(USER_ID, "=", Long.valueOf(RequestContext.get().getUserId()));
				// 查询该登录用户最新的忽略版本
				DynamicObject[] userPreDataHandleArray = BusinessDataServiceHelper.load(BD_PRESET_VERSION_IGNORE, "userid,presetverid.createtime", ignoreSourceFilter.and(userFilter).toArray(), "presetverid.createtime desc", 1);
				// 没有忽略版本时,显示通知框
				if (userPreDataHandleArray.length == 0) {
					versionId = latestId;
				} else {
					Date latestIgnoreVersion = userPreDataHandleArray[0].getDate("presetverid.createtime");
					// 	已发布预置数据 > 已忽略预置数据,显示通知框
					if (latestVersion.after(latestIgnoreVersion)) {
						versionId = latestId;
					}
				}
			}
		}
		return versionId;
	}

	/**
	 * 通过ID修改状态
	 * @param adminDivisionIds
	 * @param status
	 */
	public void updateIsCityByIds(String[] adminDivisionIds, boolean status) {
		// Ids are trimmed before parsing, so " 123" is accepted; a value that is not a number
		// throws NumberFormatException before anything is loaded.
		List<Long> longIds = Arrays.stream(adminDivisionIds).map(id -> Long.parseLong(id.trim())).collect(Collectors.toList());
		DynamicObject[] dynamicObjects = BusinessDataReader.load(longIds.toArray(new Long[0]),
				EntityMetadataCache.getDataEntityType("bd_admindivision"), false);
		// All loaded records get the same flag and are saved in one call; a null or empty result
		// saves nothing.
		if (dynamicObjects != null && dynamicObjects.length > 0) {
			for (DynamicObject dy : dynamicObjects) {
				dy.set("iscity", status);
			}
			updateAdminDivision(dynamicObjects);
		}
	}

}
