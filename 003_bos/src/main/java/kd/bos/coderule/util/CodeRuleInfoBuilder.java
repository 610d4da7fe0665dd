/*
 * Converts stored code rule records into CodeRuleInfo objects and creates fresh max-serial
 * records. buildCodeRuleInfo first copies the header fields and flags. It then walks the org,
 * condition and rule-segment entry collections in stored order, appending one info object per row
 * to the lists the new CodeRuleInfo already holds.
 */
package kd.bos.coderule.util;

import java.util.Date;

import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ConditionEntryInfo;
import kd.bos.coderule.api.OrgEntryInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;

public class CodeRuleInfoBuilder {

	/**
	 * Creates a new bos_coderule_maxserial record for one rule and sort item value, carrying the
	 * given max serial, and returns it without saving it.
	 */
	public static DynamicObject buildCodeRuleMaxSerial(String ruleId,
			String sortItem, int maxserial) {

		DynamicObjectType dt = EntityMetadataCache
				.getDataEntityType("bos_coderule_maxserial");
		
		DynamicObject dynaObj = new DynamicObject(dt);
		dynaObj.set("codeRuleID", ruleId);
		// The sequence segment entry id is left as an empty string and the initial serial is zero.
		// The creation time and creator come from the clock and the current request user.
		dynaObj.set("seqsegmententryid", "");
		dynaObj.set("sortitemvalue", sortItem);
		dynaObj.set("maxserial", maxserial);
		dynaObj.set("initserial", 0);
		dynaObj.set("createdate", new Date());
		dynaObj.set("creater", RequestContext.get().getUserId());
		
		return dynaObj;
	}

	public static CodeRuleInfo buildCodeRuleInfo(DynamicObject codeRule) {
		CodeRuleInfo codeRuleInfo = new CodeRuleInfo();
		codeRuleInfo.setId(codeRule.getString("id"));
		codeRuleInfo.setName(codeRule.getString("name"));
		codeRuleInfo.setSplitSign(codeRule.getString("splitsign"));
		String appMode = codeRule.getString("appmode");
		codeRuleInfo.setAppMode(appMode);
		codeRuleInfo.setIsAddView(codeRule.getBoolean("isaddview"));
		codeRuleInfo.setIsModifiable(codeRule.getBoolean("ismodifiable"));
		codeRuleInfo.setIsNonBreak(codeRule.getBoolean("isnonbreak"));
		codeRuleInfo.setFast(codeRule.getBoolean("isfast"));
		codeRuleInfo.setUpdateRecover(codeRule.getBoolean("isupdaterecover"));

		DynamicObjectCollection orgentry = codeRule
				.getDynamicObjectCollection("orgentry");
		// A null or empty collection adds nothing, leaving the corresponding info list as
		// CodeRuleInfo created it; the same holds for the condition and rule entries below.
		if (orgentry != null && orgentry.size() > 0) {
			for (DynamicObject orgEntry : orgentry) {
				OrgEntryInfo orgEntryInfo = new OrgEntryInfo();
				// Each org row must reference an org whose primary key is a Long, or the cast
				// throws. A row with no org reference fails on getPkValue.
				orgEntryInfo.setOrgId((Long) orgEntry.getDynamicObject("orgid")
						.getPkValue());
				orgEntryInfo.setIsIncludeSubOrg(orgEntry
						.getBoolean("isincludesuborg"));
				codeRuleInfo.getOrgEntry().add(orgEntryInfo);
			}
		}

		DynamicObjectCollection conditionentry = codeRule
				.getDynamicObjectCollection("conditionentry");
		if (conditionentry != null && conditionentry.size() > 0) {
			for (DynamicObject conditionEntry : conditionentry) {
				ConditionEntryInfo conditionEntryInfo = new ConditionEntryInfo();
				// Stores the referenced property's number and the referenced value's value text,
				// so both references must be present on every condition row.
				conditionEntryInfo.setProperty(conditionEntry.getDynamicObject(
						"property").getString("number"));
				conditionEntryInfo.setPropertyValue(conditionEntry
						.getDynamicObject("propertyvalue").getString("value"));
				codeRuleInfo.getConditionEntry().add(conditionEntryInfo);
			}
		}

		DynamicObjectCollection ruleentry = codeRule
				.getDynamicObjectCollection("ruleentry");
		if (ruleentry != null && ruleentry.size() > 0) {
			for (DynamicObject ruleEntry : ruleentry) {
				CodeRuleEntryInfo codeRuleEntryInfo = new CodeRuleEntryInfo();
				// Segments are appended in collection order. The seq value is copied as stored and
				// is not recomputed from the position.
				codeRuleEntryInfo.setSeq(ruleEntry.getInt("seq"));
				codeRuleEntryInfo.setAttributeType(ruleEntry
						.getString("attributeType"));
				codeRuleEntryInfo.setValueAtribute(ruleEntry
						.getString("valueAtribute"));
				codeRuleEntryInfo.setAttUsingMode(ruleEntry
						.getString("attusingmode"));
				codeRuleEntryInfo.setLength(ruleEntry.getInt("length"));
				codeRuleEntryInfo.setCutstyle(ruleEntry.getBoolean("cutstyle"));
				codeRuleEntryInfo.setFormat(ruleEntry.getString("format"));
				codeRuleEntryInfo.setAddchar(ruleEntry.getString("addchar"));
				codeRuleEntryInfo.setAddstyle(ruleEntry.getBoolean("addstyle"));

				codeRuleEntryInfo.setInitial(ruleEntry.getLong("initial"));
				codeRuleEntryInfo.setStep(ruleEntry.getLong("step"));
				codeRuleEntryInfo.setIsSortItem(ruleEntry
						.getBoolean("isSortItem"));

				codeRuleEntryInfo.setIsSplitSign(ruleEntry
						.getBoolean("issplitsign"));
				codeRuleEntryInfo.setVisable(ruleEntry.getBoolean("isvisable"));
				// A blank separator, whether null, empty or whitespace, is stored as an empty
				// string. Any other value is copied unchanged.
				if (StringUtils
						.isBlank(ruleEntry.getString("splitsignentry"))) {
					codeRuleEntryInfo.setSplitSign("");
				} else {
					codeRuleEntryInfo.setSplitSign(ruleEntry
							.getString("splitsignentry"));
				}
				codeRuleInfo.getRuleEntry().add(codeRuleEntryInfo);
			}
		}
		return codeRuleInfo;
	}

}
