package kd.bos.coderule;

import kd.bos.dataentity.resource.ResManager;

/**
 * The system objects a code-rule segment can take a value from besides the bill's own fields: the
 * city of the org and the operator. A key with a "." below one of them is a property of it.
 */
public enum CodeRuleSysBizObject {

	ORGCITY("orgcity", "组织所在城市"),

	OPERATOR("operator", "操作员");

	private final String key;

	private final String value;

	CodeRuleSysBizObject(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	/** The name shown for the object. */
	public String getValue() {
		return ResManager.loadKDString(value, "CodeRuleSysBizObject_" + name(), "bos-coderule-formplugin");
	}
}
