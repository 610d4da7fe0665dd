package kd.bos.coderule.service.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.util.CodeRuleInfoBuilder;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The code rules and serial state as the service reads them: the enabled rules of an entity
 * (cached once found), rules reloaded by id, and the cached max serials and break-number queues
 * keyed by rule id, segment entry id and sort item.
 */
public class CodeRuleCache {

	/**
	 * The fields reloadCodeRuleById loads. getAllCodeRuleByEntity loads whole objects instead.
	 */
	private static final String SELECT_FIELDS = "id,name,bizobjectid,splitsign,appmode,isaddview,ismodifiable,isnonbreak,isfast,isupdaterecover,enable,orgentry,conditionentry,ruleentry";

	/**
	 * The enabled rules of the entity. A found list is cached until the rules of the entity are
	 * saved again (the screens clear it); an entity without rules is looked up again next time.
	 */
	@SuppressWarnings("unchecked")
	public static List<CodeRuleInfo> getAllCodeRuleByEntity(String entityId) {
		String type = CodeRuleCacheMrg.getType4EntityCodeRules();
		Object cached = CodeRuleCacheMrg.getCache().get(type, entityId);
		// Anything other than a List in the cache counts as a miss.
		if (cached instanceof List) {
			// Returned as a new list, so adding to or removing from it leaves the cached list as
			// it is.
			return new ArrayList<>((List<CodeRuleInfo>) cached);
		}
		// the rule's entity is kept as the id of its object type, so the rules are found by that id
		List<Object> ids = DB.query(DBRoute.basedata, "SELECT fid FROM t_cr_coderule WHERE fbizobjectid = ? AND fenable = ? ORDER BY fnumber",
				new Object[] { entityId, "1" }, rs -> {
					List<Object> list = new ArrayList<>();
					while (rs.next()) {
						// Ids are read as strings, in rule-number order.
						list.add(rs.getString(1));
					}
					return list;
				});
		DynamicObject[] codeRules = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("bos_coderule"));
		List<CodeRuleInfo> codeRuleList = new ArrayList<>(codeRules.length);
		for (DynamicObject codeRule : codeRules) {
			codeRuleList.add(build(codeRule));
		}
		// An empty list is not cached, so an entity without rules goes to the database on every
		// call.
		if (!codeRuleList.isEmpty()) {
			// A copy is cached, so later changes to the returned list do not reach the cache.
			CodeRuleCacheMrg.getCache().put(type, entityId, new ArrayList<>(codeRuleList));
		}
		return codeRuleList;
	}

	/** The rule as stored now, or null; the cached rules of its entity are dropped. */
	public static CodeRuleInfo reloadCodeRuleById(String codeRuleId) {
		DynamicObject codeRule = BusinessDataServiceHelper.loadSingle(codeRuleId, "bos_coderule", SELECT_FIELDS);
		if (codeRule == null) {
			return null;
		}
		// This clears the same key getAllCodeRuleByEntity uses, the object-type id, so the next
		// read for that entity goes to the database.
		CodeRuleCacheMrg.clearCache(CodeRuleCacheMrg.getType4EntityCodeRules(), String.valueOf(codeRule.getRefId("bizobjectid")));
		return build(codeRule);
	}

	/** The rules as stored now, by id; ids with no rule are left out. */
	public static Map<String, CodeRuleInfo> reloadCodeRuleByIds(String[] codeRuleIds) {
		// A null array throws here. Duplicate ids collapse into one entry.
		Map<String, CodeRuleInfo> codeRuleInfoMap = new HashMap<>(codeRuleIds.length);
		for (String codeRuleId : codeRuleIds) {
			// Each id found also clears its entity's cached rules.
			CodeRuleInfo codeRuleInfo = reloadCodeRuleById(codeRuleId);
			if (codeRuleInfo != null) {
				codeRuleInfoMap.put(codeRuleId, codeRuleInfo);
			}
		}
		return codeRuleInfoMap;
	}

	private static CodeRuleInfo build(DynamicObject codeRule) {
		CodeRuleInfo codeRuleInfo = CodeRuleInfoBuilder.buildCodeRuleInfo(codeRule);
		// the entity the rule numbers: the id of its object type (a form number)
		codeRuleInfo.setEntityId(String.valueOf(codeRule.getRefId("bizobjectid")));
		return codeRuleInfo;
	}

	/** The cached max serial of the key (rule id and sort item), or null. */
	public static String getMaxSerialNumber(String key) {
		return CodeRuleCacheMrg.getCache().get(CodeRuleCacheMrg.getType4MaxSerialNumber(), key);
	}

	public static void updateMaxSerialNumber(String key, String maxSerialNumber) {
		CodeRuleCacheMrg.getCache().put(CodeRuleCacheMrg.getType4MaxSerialNumber(), key, maxSerialNumber);
	}

	/** The cached break numbers of the rule and sort item, comma separated, or "" when none are cached. */
	public static String getBreakNumberQueue(CodeRuleInfo codeRuleInfo, String seqSegmentEntryID, String sortItemValue) {
		String queue = CodeRuleCacheMrg.getCache().get(CodeRuleCacheMrg.getType4BreakNumber(),
				codeRuleInfo.getId() + seqSegmentEntryID + sortItemValue);
		// A missing queue reads as "", the same as an empty one.
		return queue == null ? "" : queue;
	}

	/**
	 * The key must be built as in getBreakNumberQueue (rule id + entry id + sort item), or reads
	 * will miss it.
	 */
	public static void updateeBreakNumberCache(String key, String breakNumberQueue) {
		CodeRuleCacheMrg.getCache().put(CodeRuleCacheMrg.getType4BreakNumber(), key, breakNumberQueue);
	}
}
