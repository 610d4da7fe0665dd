package kd.bos.coderule.domain;

import java.util.List;

/**
 * The SQL statements exported for one rule, with the rule and its entity.
 */
public class CodeRuleSqlExportDTO {

	private final List<String> codeRuleSqls;

	private final String codeRuleId;

	private final String entityId;

	public CodeRuleSqlExportDTO(List<String> codeRuleSqls, String codeRuleId, String entityId) {
		// The list is stored as passed, not copied, so later changes the caller makes to it show
		// through getCodeRuleSqls.
		this.codeRuleSqls = codeRuleSqls;
		this.codeRuleId = codeRuleId;
		this.entityId = entityId;
	}

	public List<String> getCodeRuleSqls() {
		return codeRuleSqls;
	}

	public String getCodeRuleId() {
		return codeRuleId;
	}

	public String getEntityId() {
		return entityId;
	}
}
