/*
 * Picks which code rule applies to a record from a list of candidates. getUsableCodeRuleId runs
 * three passes in turn: rules listing the given org, then rules listing an ancestor org with
 * sub-orgs included, then rules with no org rows at all. Each pass checks a rule's applicability
 * conditions by reading the named field from the record and comparing its text with the configured
 * value. A pass throws a business exception when that field is not on the form. getUserOrgId
 * resolves an org id from an explicit string, the record's main org or the logged-in org.
 */
package kd.bos.coderule.util;

import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ConditionEntryInfo;
import kd.bos.coderule.api.OrgEntryInfo;
import kd.bos.coderule.constant.CodeRuleConstant;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.org.OrgViewServiceHelper;

public class CodeRuleInfoUtil implements CodeRuleConstant {

	public static CodeRuleInfo getUsableCodeRuleId(List<CodeRuleInfo> codeRuleList, String entityId, Long orgID,
			DynamicObject dataInfo) {
		// The first pass that returns non-null wins, so an org-specific rule beats an inherited
		// one and both beat a general rule. Null comes back only when all three passes find
		// nothing.
		CodeRuleInfo codeRuleInfo = null;

		// 优先启用当前组织所属的编码规则
		codeRuleInfo = getCodeRuleByOrg(codeRuleList, orgID, dataInfo);
		if (codeRuleInfo != null) {
			return codeRuleInfo;
		}
		// 再启用上级组织所属的编码规则
		codeRuleInfo = getCodeRuleBySuperiorOrg(codeRuleList, orgID, dataInfo);
		if (codeRuleInfo != null) {
			return codeRuleInfo;
		}
		// 再启用通用的编码规则
		codeRuleInfo = getDefaultCodeRule(codeRuleList, dataInfo);
		return codeRuleInfo;
	}

	/**
	 * 获取组织ID：未传入时取单据主组织，主组织为空则取当前登录组织
	 * 
	 * @param dataInfo
	 * @param orgID
	 * @return
	 */
	public static Long getUserOrgId(DynamicObject dataInfo, String orgID) {
		// An explicit orgID has to parse as a long or Long.valueOf throws. When it is blank, the
		// record's type must be a BillEntityType and the main org is used; if that is missing or
		// 0, or there is no record, the org of the logged-in user is used.
		Long userOrgId = 0L;
		if (StringUtils.isBlank(orgID)) {
			// 获取主生效组织
			BillEntityType dt = dataInfo == null ? null : (BillEntityType) dataInfo.getDataEntityType();
			if (dt != null && dt.getMainOrgProperty() != null) {
				// The main org field may hold a loaded org object or a bare id, and both yield the
				// key. Any other value leaves the id at 0, so the login org is used.
				Object obj = dataInfo.get(dt.getMainOrgProperty());
				if (obj instanceof DynamicObject) {
					DynamicObject dynamicObject = (DynamicObject) obj;
					userOrgId = (Long) dynamicObject.getPkValue();
				} else if (obj instanceof Long) {
					userOrgId = (Long) obj;
				}
			}
			if (userOrgId == 0L) {
				userOrgId = RequestContext.get().getOrgId();
			}
		} else {
			userOrgId = Long.valueOf(orgID);
		}

		return userOrgId;
	}

	/**
	 * Considers only rules with no org rows. A rule with conditions is chosen when any one of its
	 * conditions matches, and a later matching rule replaces an earlier one. A rule without
	 * conditions is kept as the fallback, again the last such rule in the list. Example: rule A
	 * has a condition billtype equal to X and rule B has none; a record whose billtype text is X
	 * gets A, and one with Y gets B.
	 */
	public static CodeRuleInfo getDefaultCodeRule(List<CodeRuleInfo> codeRuleList, DynamicObject dataInfo) {
		CodeRuleInfo codeRuleInfo = null;
		CodeRuleInfo codeRuleInfoWithCondition = null;
		// 当前组织所属的规则
		List<OrgEntryInfo> orgEntry = null;
		List<ConditionEntryInfo> conditionEntry = null;
		String propertyName = null;
		// 查找合适的编码规则
		for (CodeRuleInfo codeRule : codeRuleList) {
			orgEntry = codeRule.getOrgEntry();
			conditionEntry = codeRule.getConditionEntry();
			// 设置了组织分录的不是通用规则，跳过
			if (orgEntry != null && !orgEntry.isEmpty()) {
				continue;
			}
			// 分为有条件的通用规则(系统允许存在多个通用的有适用条件的编码规则)和无条件的通用规则
			// 1.若有条件的通用规则可以找到，返回有条件的通用规则.2.若找不到，返回无条件的通用规则。
			if (conditionEntry != null && !conditionEntry.isEmpty()) {
				for (ConditionEntryInfo conditionEntryInfo : conditionEntry) {
					if (conditionEntryInfo == null) {
						continue;
					}
					propertyName = conditionEntryInfo.getProperty();
					// Only the part before the first dot is checked against the form's properties,
					// while the full dotted name is passed to dataInfo.get to read the value; the
					// other passes do the same.
					String[] propertyNames = propertyName.split("\\.");
					IDataEntityProperty dataEntityProperty = dataInfo.getDataEntityType().getProperties()
							.get(propertyNames[0]);
					if (dataEntityProperty == null) {
						throw new KDBizException(
								new ErrorCode("ERRCODE_CODERULE_VALIDATE_NUMBER",
										ResManager.loadKDString("编码规则配置错误: 未在表单上找到配置中相对应的 \"适用条件属性\" 的字段",
												"CodeRuleInfoUtil_0", "bos-mservice-coderule")),
								new Object[0]);
					}
					/**
					 * 如果适用条件没有设置值，单据上的值也为空，则认为匹配
					 */
					if (StringUtils.isBlank(conditionEntryInfo.getPropertyValue()) && (null == dataInfo.get(propertyName)
							|| StringUtils.isBlank(dataInfo.get(propertyName).toString()))) {
						// Only this pass treats blank as a match: an empty configured value
						// matches a null or blank record value. The other two passes require a
						// non-null value with equal text.
						codeRuleInfoWithCondition = codeRule;
					}
					// 不中断循环，后面符合条件的规则会覆盖前面的
					else if (null != dataInfo.get(propertyName)
							&& dataInfo.get(propertyName).toString().equals(conditionEntryInfo.getPropertyValue())) {
						codeRuleInfoWithCondition = codeRule;
					}
				}
			} else {
				codeRuleInfo = codeRule;
			}
		}

		// A conditional match outranks the unconditional fallback even when the fallback appears
		// later in the list.
		if (codeRuleInfoWithCondition != null) {
			return codeRuleInfoWithCondition;
		}

		return codeRuleInfo;
	}

	/**
	 * 根据当前组织生效的编码规则的条件属性，如果找不到适合的规则。匹配上级组织是否有匹配的编码规则
	 * 
	 * @param codeRuleList
	 * @param orgID
	 * @param dataInfo
	 * @return
	 */
	private static CodeRuleInfo getCodeRuleBySuperiorOrg(List<CodeRuleInfo> codeRuleList, Long orgID,
			DynamicObject dataInfo) {
		// Returns the first rule, in list order, that has an org row which includes sub-orgs and
		// lies above orgID in the org view for the entity's org function. The rule must also have
		// no conditions, or at least one condition that matches.
		CodeRuleInfo codeRuleInfo = null;
		// 包括上级组织的规则
		List<OrgEntryInfo> orgEntry = null;
		// 存放适用条件
		List<ConditionEntryInfo> conditionEntry = null;
		String propertyName = null;
		for (CodeRuleInfo codeRule : codeRuleList) {
			orgEntry = codeRule.getOrgEntry();
			conditionEntry = codeRule.getConditionEntry();
			if (orgEntry == null || orgEntry.isEmpty()) {
				continue;
			}

			for (OrgEntryInfo orgEntryInfo : orgEntry) {
				// A row naming orgID itself is skipped, since exact org matches belong to
				// getCodeRuleByOrg.
				if (orgEntryInfo.getOrgId().equals(orgID)) {
					continue;
				}

				// Rows without the include-sub-org flag are ignored in this pass, even when their
				// org is an ancestor of orgID.
				if (orgEntryInfo.getIsIncludeSubOrg()) {// 包括下级组织
					String bizobjectid = dataInfo.getDataEntityType().getName();
					// The org function comes from the record's own entity, so the ancestor test is
					// made within that function's org view.
					String orgFunction  = getOrgFuncId(bizobjectid);
					boolean isSuborg = isSubOrg(orgFunction, orgID, orgEntryInfo.getOrgId());
					if (isSuborg) {
						if (conditionEntry == null || conditionEntry.isEmpty()) {// 无条件
							codeRuleInfo = codeRule;
							return codeRuleInfo;
						} else {
							for (ConditionEntryInfo conditionEntryInfo : conditionEntry) {
								propertyName = conditionEntryInfo.getProperty();
								String[] propertyNames = propertyName.split("\\.");
								IDataEntityProperty dataEntityProperty = dataInfo.getDataEntityType().getProperties()
										.get(propertyNames[0]);
								if (dataEntityProperty == null) {
									throw new KDBizException(
											new ErrorCode("ERRCODE_CODERULE_VALIDATE_NUMBER",
													ResManager.loadKDString("编码规则配置错误: 未在表单上找到配置中相对应的 \"适用条件属性\" 的字段",
															"CodeRuleInfoUtil_0", "bos-mservice-coderule")),
											new Object[0]);
								}

								// Unlike the general pass, a null record value never matches here,
								// even when the configured value is blank.
								if (null != dataInfo.get(propertyName)
										&& dataInfo.get(propertyName).toString()
												.equals(conditionEntryInfo.getPropertyValue())) {
									codeRuleInfo = codeRule;
									return codeRuleInfo;
								}
							}
						}
					}
				}
			}
		}
		return codeRuleInfo;
	}

	/**
	 * 获取实体主组织属性上的功能属性
	 * 
	 * @param bizObject
	 * @return
	 */
	private static String getOrgFuncId(Object bizObject) {

		// The method falls back to function 15 whenever the entity name is blank, its metadata or
		// main org name is missing, the property is absent, or the property has no function set.
		final String DEFAULT_ORGFUNCID = "15";
		if (StringUtils.isBlank(bizObject)) {
			return DEFAULT_ORGFUNCID;
		}

		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(bizObject.toString());
		if (dataEntityType == null) {
			return DEFAULT_ORGFUNCID;
		}

		String mainOrg = dataEntityType.getMainOrg();
		if (StringUtils.isBlank(mainOrg)) {
			return DEFAULT_ORGFUNCID;
		}
		// The main org property is cast to MainOrgProp, so a main org of another property type
		// throws here.
		MainOrgProp org = (MainOrgProp) dataEntityType.getProperty(mainOrg);
		if (org == null) {
			return DEFAULT_ORGFUNCID;
		}

		String orgfuncid = org.getOrgFunc();
		return StringUtils.isBlank(orgfuncid) ? DEFAULT_ORGFUNCID : orgfuncid;
	}

	/**
	 * 获取当前组织适用的编码规则
	 * 
	 * @param codeRuleList
	 * @param orgID
	 * @param dataInfo
	 * @return
	 */
	private static CodeRuleInfo getCodeRuleByOrg(List<CodeRuleInfo> codeRuleList, Long orgID, DynamicObject dataInfo) {
		// Returns the first rule, in list order, that lists orgID and has either no conditions or
		// at least one condition whose record value text equals the configured value. A rule whose
		// conditions all fail lets the search move on to later org rows and rules.
		CodeRuleInfo codeRuleInfo = null;
		// 当前组织所属的规则
		List<OrgEntryInfo> orgEntry = null;
		List<ConditionEntryInfo> conditionEntry = null;
		String propertyName = null;
		// 查找合适的编码规则
		for (CodeRuleInfo codeRule : codeRuleList) {
			orgEntry = codeRule.getOrgEntry();
			conditionEntry = codeRule.getConditionEntry();
			if (orgEntry == null || orgEntry.isEmpty()) {
				continue;
			}
			for (OrgEntryInfo orgEntryInfo : orgEntry) {
				// Long.equals compares values, so boxed ids outside the small cache still match,
				// while a null orgID never does.
				if (!orgEntryInfo.getOrgId().equals(orgID)) {
					continue;
				}
				if (conditionEntry != null && !conditionEntry.isEmpty()) {
					for (ConditionEntryInfo conditionEntryInfo : conditionEntry) {
						propertyName = conditionEntryInfo.getProperty();
						String[] propertyNames = propertyName.split("\\.");
						IDataEntityProperty dataEntityProperty = dataInfo.getDataEntityType().getProperties()
								.get(propertyNames[0]);
						if (dataEntityProperty == null) {
							throw new KDBizException(
									new ErrorCode("ERRCODE_CODERULE_VALIDATE_NUMBER",
											ResManager.loadKDString("编码规则配置错误: 未在表单上找到配置中相对应的 \"适用条件属性\" 的字段",
													"CodeRuleInfoUtil_0", "bos-mservice-coderule")),
									new Object[0]);
						}
						if (null != dataInfo.get(propertyName)
								&& dataInfo.get(propertyName).toString().equals(conditionEntryInfo.getPropertyValue())) {
							codeRuleInfo = codeRule;
							return codeRuleInfo;
						}
					}
				} else {// 无条件
					codeRuleInfo = codeRule;
					return codeRuleInfo;
				}
			}
		}
		return codeRuleInfo;
	}

	/**
	 * 是否是下级组织
	 * 
	 * @param orgFunction
	 *            组织功能
	 * @param subOrgID
	 *            下级组织ID
	 * @param superiorOrgId
	 *            上级组织ID
	 * @return
	 */
	public static boolean isSubOrg(String orgFunction, Long subOrgID, Long superiorOrgId) {
		// Argument order matters here: the candidate sub-org comes before the superior org.
		return OrgViewServiceHelper.isSubOrg(orgFunction, subOrgID, superiorOrgId);
	}
}
