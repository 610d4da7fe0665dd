/*
 * Produces a copy of a code rule object whose name carries a localized prefix, so the copy can be
 * saved as a separate rule while the source object keeps its name.
 */
package kd.bos.coderule.util;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public class CodeRuleFastUtil {

	/**
	 * 克隆 bos_coderule DynamicObject
	 * */
	public static DynamicObject cloneCodeRuleObj(DynamicObject coderuleObj) {
		return (DynamicObject) new CloneUtils(true, false).clone(coderuleObj);
	}

	/**
	 * 重命名，添加高性能前缀
	 * */
	public static void addFastTag(DynamicObject coderuleObj) {
		// The prefix comes from the resource key CodeRuleFastUtil_0 and is prepended with no
		// check, so calling this twice on one object prefixes the name twice.
		coderuleObj.set("name", ResManager.loadKDString("【高性能】", "CodeRuleFastUtil_0", "bos-coderule-formplugin", new Object[0])
				+ coderuleObj.getString("name"));
	}

	/**
	 * 克隆规则 重命名，添加高性能前缀
	 */
	public static DynamicObject getCloneAndAddFastTag(DynamicObject coderuleObj) {
		// Cloning happens before tagging so only the copy is renamed and the caller's object is
		// left as it was.
		DynamicObject dynamicObject = cloneCodeRuleObj(coderuleObj);
		addFastTag(dynamicObject);
		return dynamicObject;
	}
}
