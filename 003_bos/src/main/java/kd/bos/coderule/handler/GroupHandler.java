package kd.bos.coderule.handler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.domain.GroupHandlerDataEntity;
import kd.bos.coderule.service.CodeRuleServiceImp;

/**
 * Sorts the objects of a batch into groups of the same rule and sort item, in the order each group
 * first appears, and calls groupProcess once per group. An object no rule applies to is left out.
 * With a rule given, every object uses it.
 */
public abstract class GroupHandler {

	private final CodeRuleServiceImp codeRuleService;

	private final String entityId;

	private final List<GroupHandlerDataEntity> dataEntities;

	private final CodeRuleInfo codeRuleInfo;

	public GroupHandler(CodeRuleServiceImp codeRuleService, String entityId, List<GroupHandlerDataEntity> dataEntities) {
		this(codeRuleService, entityId, dataEntities, null);
	}

	public GroupHandler(CodeRuleServiceImp codeRuleService, String entityId, List<GroupHandlerDataEntity> dataEntities,
			CodeRuleInfo codeRuleInfo) {
		this.codeRuleService = codeRuleService;
		this.entityId = entityId;
		this.dataEntities = dataEntities;
		this.codeRuleInfo = codeRuleInfo;
	}

	public void process() {
		Map<String, CodeRuleInfo> rules = new LinkedHashMap<>();
		Map<String, String> sortItems = new LinkedHashMap<>();
		Map<String, List<GroupHandlerDataEntity>> groups = new LinkedHashMap<>();
		for (GroupHandlerDataEntity dataEntity : dataEntities) {
			CodeRuleInfo rule = codeRuleInfo != null ? codeRuleInfo
					: codeRuleService.getCodeRuleByEntityID(entityId, dataEntity.getDynamicObject(), null);
			if (rule == null) {
				continue;
			}
			String sortItem = codeRuleService.getSortItem(rule, dataEntity.getDynamicObject());
			String groupKey = rule.getId() + "\u0000" + sortItem;
			rules.putIfAbsent(groupKey, rule);
			sortItems.putIfAbsent(groupKey, sortItem);
			groups.computeIfAbsent(groupKey, k -> new ArrayList<>()).add(dataEntity);
		}
		for (Map.Entry<String, List<GroupHandlerDataEntity>> group : groups.entrySet()) {
			groupProcess(rules.get(group.getKey()), sortItems.get(group.getKey()), group.getValue());
		}
	}

	protected abstract void groupProcess(CodeRuleInfo codeRuleInfo, String sortItem, List<GroupHandlerDataEntity> dataEntities);
}
