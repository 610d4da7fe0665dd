package kd.bos.coderule.service.cache;

import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * The shared cache of the code rules, in types: the rules of each entity, the max serial and
 * serial of each rule and sort item, and the break-number queue of each rule and sort item. Keys of
 * the serial types start with the rule id, so a rule's entries can be cleared by prefix.
 */
public class CodeRuleCacheMrg {

	private static final String REGION = "coderule";

	private static final String TYPE_ENTITY_CODERULES = "coderule_entitycoderules";

	private static final String TYPE_MAX_SERIAL_NUMBER = "coderule_maxserialnumber";

	private static final String TYPE_SERIAL_NUMBER = "coderule_serialnumber";

	private static final String TYPE_BREAK_NUMBER = "coderule_breaknumber";

	static DistributeSessionlessCache getCache() {
		// All types share the "coderule" region and differ only by type.
		return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
	}

	public static String getType4EntityCodeRules() {
		return TYPE_ENTITY_CODERULES;
	}

	public static String getType4MaxSerialNumber() {
		return TYPE_MAX_SERIAL_NUMBER;
	}

	public static String getType4SerialNumber() {
		return TYPE_SERIAL_NUMBER;
	}

	public static String getType4BreakNumber() {
		return TYPE_BREAK_NUMBER;
	}

	public static void clearCache(String type, String key) {
		getCache().remove(type, key);
	}

	/** Removes every key of the type that starts with the prefix. */
	public static void clearCacheWithPrefix(String type, String prefix) {
		List<String> keys = new ArrayList<>();
		// Keys are listed and removed in two steps. A key added in between is kept.
		for (String key : getCache().<Object>getAll(type).keySet()) {
			// A null prefix matches every key, so the whole type is cleared.
			if (prefix == null || key.startsWith(prefix)) {
				keys.add(key);
			}
		}
		getCache().remove(type, keys.toArray(new String[0]));
	}
}
