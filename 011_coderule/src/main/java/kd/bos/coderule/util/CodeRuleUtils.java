/*
 * Static helpers for the code rule entity. isDuplicateCodeRule finds other enabled rules on the
 * same business object with overlapping organizations and the same condition; it loads missing
 * inputs through genOrgSet and genPropertyMap and builds its query through
 * genDuplicateCodeRuleFilters. Other helpers check whether a rule has issued serial numbers,
 * resolve attribute display names, build partial entity types, and clear a rule's caches before
 * writing an operation log through waitLog. The rest open list and form views from a form plugin.
 * No state is kept between calls; context comes from RequestContext and the service helpers.
 */
package kd.bos.coderule.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.service.cache.CodeRuleCacheMrg;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;

public class CodeRuleUtils {
	/**
	 * Returns the number of the business object bound to the rule, or an empty string when the id
	 * is blank or no rule row is found.
	 */
	public static String queryBizObjectById(String codeRuleId) {
		if(StringUtils.isBlank(codeRuleId))return "";
		ORM orm = ORM.create();
		QFilter codeRuleFiler = new QFilter("id", "=", codeRuleId);
		QFilter[] crFilter = { codeRuleFiler };
		// The dotted field bizobjectid.number reads the number through the base-data reference, so
		// a second query is not needed.
		DynamicObject bizObj = orm.queryOne("bos_coderule", "id, bizobjectid.number", crFilter);
		if (bizObj == null)
			return "";
		return bizObj.getString("bizobjectid.number");
	}

	/**
	 * Returns null when no conflicting rule exists, otherwise a localized message. Passing null
	 * for orgSet or conditionMap makes it reload those values from the stored rule, while callers
	 * can pass edited, unsaved values instead.
	 */
	public static String isDuplicateCodeRule(String bizObjectId, String codeRuleId, Set<String> orgSet,
			Map<String, Object> conditionMap) {

		if (StringUtils.isBlank(bizObjectId) || StringUtils.isBlank(codeRuleId))
			return null;

		if (orgSet == null)
			orgSet = genOrgSet(codeRuleId);

		if (conditionMap == null)
			conditionMap = genPropertyMap(codeRuleId);

		QFilter[] qFilter = genDuplicateCodeRuleFilters(bizObjectId, codeRuleId, orgSet, conditionMap);

		StringBuilder select_fileds = new StringBuilder();
		select_fileds.append(" id");
		select_fileds.append(", name");
		select_fileds.append(", orgentry.orgid org");
		select_fileds.append(", orgentry.orgid.number number");
		// The org entry is flattened into rows, so a matching rule with three organizations
		// returns three rows, one per organization.
		DynamicObjectCollection col = QueryServiceHelper.query(CodeRuleUtils.class.getName(), "bos_coderule",
				select_fileds.toString(), qFilter, null);

		if (col == null)
			return null;

		int codeRuleCount = col.size();

		if (codeRuleCount == 0)
			return null;

		List<String> duplicateOrgList = new ArrayList<String>();

		String codeRuleName = "";
		// The message uses the name from the last row read, so with several conflicting rules only
		// one name is shown.
		for (DynamicObject obj : col) {
			codeRuleName = obj.getString("name");
			String number = obj.getString("number");
			// Rows without an organization number add nothing to the list. When all matched rules
			// lack organizations the list stays empty and the message without an organization list
			// is chosen.
			if(StringUtils.isNotBlank(number))
				duplicateOrgList.add(obj.getString("number"));
		}

		String msg = null;

		// 当前规则未选择组织
		if (duplicateOrgList.size() == 0) {
			msg = String.format(ResManager.loadKDString("已存在相同受控组织或适用条件的编码规则[%s]，请修改受控组织或者适用条件。", "CodeRuleUtils_3", "bos-coderule-formplugin", new Object[0]),
					codeRuleName);
		} else {
			msg = String.format(ResManager.loadKDString("下列组织已存在相同受控组织或适用条件的编码规则[%s]，请修改受控组织或者适用条件：[%s]。", "CodeRuleUtils_4", "bos-coderule-formplugin", new Object[0]),
					codeRuleName, String.join("，", duplicateOrgList));
		}
		return msg;
	}

	/**
	 * Collects the rule's organization ids as strings; returns an empty set when the rule has no
	 * rows.
	 */
	private static Set<String> genOrgSet(String codeRuleId) {
		QFilter curRuleFiler = new QFilter("id", "=", codeRuleId);
		QFilter[] qFilter = { curRuleFiler };

		DynamicObjectCollection col = QueryServiceHelper.query(CodeRuleUtils.class.getName(), "bos_coderule",
				"id, orgentry.orgid org", qFilter, null);

		Set<String> orgSet = new HashSet<>();
		if (col == null || col.size() == 0)
			return orgSet;

		for (DynamicObject obj : col) {
			String org = obj.getString("org");
			// Rows with a null or "0" organization are skipped, so a rule with no org entries
			// yields an empty set.
			if (org == null || "0".equals(org))
				continue;
			orgSet.add(org);
		}

		return orgSet;
	}

	/**
	 * When no row is found, both keys are put with null values. When a row is found but either
	 * field is blank, the map stays empty. get returns null for both keys either way, so
	 * genDuplicateCodeRuleFilters treats both cases as a rule without a condition. Only the single
	 * row from queryOne is read.
	 */
	private static Map<String, Object> genPropertyMap(String codeRuleId) {
		QFilter curRuleFiler = new QFilter("id", "=", codeRuleId);
		QFilter[] qFilter = { curRuleFiler };

		DynamicObject obj = QueryServiceHelper.queryOne("bos_coderule",
				"id, conditionentry.property property, conditionentry.propertyvalue propertyvalue", qFilter);

		Map<String, Object> conditionMap = new HashMap<>();

		if (obj == null) {
			conditionMap.put("property", null);
			conditionMap.put("propertyvalue", null);
			return conditionMap;
		}
		if (StringUtils.isNotBlank(obj.getString("property")) && StringUtils.isNotBlank(obj.getString("propertyvalue"))) {
			conditionMap.put("property", obj.getString("property"));
			conditionMap.put("propertyvalue", obj.getString("propertyvalue"));
		}
		return conditionMap;
	}

	/**
	 * Builds six filters that another rule must meet to count as a duplicate: organization,
	 * condition property, condition value, enabled, not this rule, and same business object.
	 */
	private static QFilter[] genDuplicateCodeRuleFilters(String bizObjectId, String codeRuleId, Set<String> orgSet,
			Map<String, Object> conditionMap) {

		String propertyOrgentryOrgid = "orgentry.orgid";
		QFilter orgFiler = new QFilter(propertyOrgentryOrgid, "in", orgSet);
		// With no organizations, only rules without an org entry match. Otherwise the string ids
		// are converted to Long, for example {"100","200"} becomes in (100, 200); a non-numeric id
		// makes Long.valueOf throw.
		if (orgSet.size() == 0) {
			orgFiler = QFilter.isNull(propertyOrgentryOrgid);
		} else {
			Set<Long> orgs = orgSet.stream().map(Long::valueOf).collect(Collectors.toSet());
			orgFiler = new QFilter(propertyOrgentryOrgid, "in", orgs);
		}

		Object property = conditionMap.get("property");
		QFilter pFiler = null;
		// A null property means the other rule must have no condition entry at all, not merely a
		// different one.
		if (property == null) {
			pFiler = QFilter.isNull("conditionentry.id");
		} else {
			pFiler = new QFilter("conditionentry.property", "=", (String) property);
		}

		Object propertyValue = conditionMap.get("propertyvalue");
		QFilter pvFiler = null;
		if (propertyValue == null) {
			pvFiler = QFilter.isNull("conditionentry.propertyvalue");
		} else {
			pvFiler = new QFilter("conditionentry.propertyvalue", "=", (String) propertyValue);
		}

		// The enabled flag is compared as the character '1', so disabled rules never conflict.
		QFilter enableFiler = new QFilter("enable", "=", Character.valueOf('1'));
		// Excluding the rule's own id stops a saved rule from matching itself when it is edited.
		QFilter curRuleFiler = new QFilter("id", "!=", codeRuleId);
		QFilter bizFiler = new QFilter("bizobjectid", "=", bizObjectId);

		return new QFilter[] { orgFiler, pFiler, pvFiler, enableFiler, curRuleFiler, bizFiler };
	}

	/**
	 * A rule counts as used once any bos_coderule_maxserial row references it; algoKey is passed
	 * through as the query's key. A blank id is never used.
	 */
	public static boolean isCodeRuleUsed(String algoKey, String codeRuleId) {
		if (StringUtils.isBlank(codeRuleId))
			return false;

		DynamicObjectCollection list = QueryServiceHelper.query(algoKey, "bos_coderule_maxserial", "id",
				new QFilter[] { new QFilter("coderuleid", "=", codeRuleId) }, null);

		return list != null && list.size() > 0;
	}

	/**
	 * @param attrId
	 *            属性
	 * @return 返回业务表中对应属性的name值
	 */
	public static String getNameByBizObjectId(String bizobjectId, String attrId) {
		// Display names are picked from locale maps using the current request's language name.
		String langName = RequestContext.get().getLang().name();
		DynamicObjectType dt = EntityMetadataCache.getDataEntityType(bizobjectId);
		// An empty instance is created only to reach the entity type's property collection.
		DynamicObject dynaObj = new DynamicObject(dt);
		DataEntityPropertyCollection entitySet = dynaObj.getDataEntityType().getProperties();
		// A path like "customer.name" is split into two parts: the first part is matched,
		// case-insensitively, against complex properties of the business entity, and the second
		// against the properties of the entity it references. Parts after the second are ignored.
		if (attrId.contains(".")) {
			// 基础字段

			String firstName = attrId.split("\\.")[0];
			String secondName = attrId.split("\\.")[1];

			String attrName = "";
			List<IComplexProperty> complexFileds = entitySet.getComplexProperties(false);
			for (IComplexProperty property : complexFileds) {
				if (property.getName().equalsIgnoreCase(firstName)) {
					// Any complex property whose name matches is cast to BasedataProp, so a
					// matching property of another complex kind throws here.
					BasedataProp prop = (BasedataProp) property;
					attrName += prop.getDisplayName() + ".";

					// 第二层级

					DynamicObjectType secDt = EntityMetadataCache.getDataEntityType(prop.getBaseEntityId());
					DynamicObject secDynaObj = new DynamicObject(secDt);
					DataEntityPropertyCollection secEntitySet = secDynaObj.getDataEntityType().getProperties();

					for (IDataEntityProperty simpleProperty : secEntitySet) {
						if (simpleProperty.getName().equalsIgnoreCase(secondName)) {
							DynamicProperty secProp = (DynamicProperty) simpleProperty;
							// The result is the first property's display name, a dot, then the
							// second property's display name in the current language.
							return attrName + secProp.getDisplayName().get(langName);
						}
					}
				}
			}

		} else {
			// A path without a dot is matched only among simple properties of the business entity.
			List<ISimpleProperty> simpleFileds = entitySet.getSimpleProperties(true);
			for (ISimpleProperty property : simpleFileds) {
				if (property.getName().equalsIgnoreCase(attrId)) {
					DynamicProperty prop = (DynamicProperty) property;
					return prop.getDisplayName().get(langName);
				}
			}
		}

		// Reached when no property matches, including when the first part matches but the second
		// does not.
		return "";
	}

	/**
	 * Builds a bos_coderule type holding only the listed fields. clearCache uses this type to find
	 * the rule's entity cache.
	 */
	public static DynamicObjectType getDynamicObjectType() {
		String selectProperties = "id, splitsign, appmode, isupdaterecover,"
				+ "orgentry.id, orgentry.orgid, orgentry.isincludesuborg,"
				+ " conditionentry.id, conditionentry.property, conditionentry.propertyvalue,"
				+ " ruleentry.id, ruleentry.seq,"
				+ "ruleentry.attributeType,ruleentry.valueAtribute,ruleentry.attusingmode,ruleentry.length,"
				+ "ruleentry.cutstyle,ruleentry.format,ruleentry.addchar,ruleentry.addstyle,"
				+ "ruleentry.initial,ruleentry.step,ruleentry.isSortItem,ruleentry.issplit,"
				+"sign,ruleentry.issplitsign,ruleentry.splitsignentry,ruleentry.isvisable";

		// Each comma-separated piece is trimmed, so spaces next to the commas do not change the
		// field names.
		String[] properties = selectProperties.split(",");
		Set<String> select = new HashSet<String>(properties.length);
		for (String prop : properties) {
			select.add(prop.trim());
		}
		return EntityMetadataCache.getSubDataEntityType("bos_coderule", select);
	}

	/**
	 * Same splitting and trimming as getDynamicObjectType, for any entity and field list.
	 */
	public static DynamicObjectType getSubEntityType(String entityName, String selectProperties) {
		String[] properties = selectProperties.split(",");
		Set<String> select = new HashSet<String>(properties.length);
		for (String prop : properties) {
			select.add(prop.trim());
		}
		return EntityMetadataCache.getSubDataEntityType(entityName, select);
	}

	/**
	 * Fills the caller's log object in place with the current user, organization, time, client
	 * type and IP from RequestContext, then submits it.
	 */
	public static void waitLog(AppLogInfo appLogInfo) {
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		appLogInfo.setUserID(userId);

		appLogInfo.setOrgID(RequestContext.get().getOrgId());

		appLogInfo.setOpTime(new Date());
		// The business app id and business object are fixed, so every log written here is filed
		// under the code rule object.
		appLogInfo.setBizAppID("83bfebc8000037ac");
		appLogInfo.setBizObjID("bos_coderule");

		appLogInfo.setClientType(RequestContext.get().getClient());
		appLogInfo.setClientIP(RequestContext.get().getLoginIP());

		LogServiceHelper.addLog(appLogInfo);
	}

	/**
	 * Loads the given rules; for each one bound to a business object, it drops the entity cache
	 * entry and the break number, serial number and max serial number caches for that rule.
	 */
	public static void clearCache(String[] codeRuleIds) {
		String selectFields = "id,enable,bizobjectid,name";
		DynamicObject[] ruleArr = BusinessDataServiceHelper.load("bos_coderule", selectFields,
				new QFilter[] { new QFilter("id", "in", codeRuleIds) });
		StringBuilder ruleNames = new StringBuilder();
		// Rules without a business object are skipped entirely, so none of their caches are
		// cleared and their names are not logged.
		for (DynamicObject rule : ruleArr) {
			DynamicObject bizObject = rule.getDynamicObject("bizobjectid");
			if (bizObject != null) {
				DynamicObjectType dObjType = getDynamicObjectType();
				DataEntityCacheManager cacheManager = new DataEntityCacheManager(dObjType);
				// The entity cache entry is keyed by the business object's number, not by the rule
				// id.
				cacheManager.removeByPrimaryKey(new Object[] { bizObject.getString("number") });

				// Each cache type is cleared by the rule id as a prefix, so every entry whose key
				// starts with that id is removed.
				CodeRuleCacheMrg.clearCacheWithPrefix(CodeRuleCacheMrg.getType4BreakNumber(), rule.getString("id"));
				CodeRuleCacheMrg.clearCacheWithPrefix(CodeRuleCacheMrg.getType4SerialNumber(), rule.getString("id"));
				CodeRuleCacheMrg.clearCacheWithPrefix(CodeRuleCacheMrg.getType4MaxSerialNumber(), rule.getString("id"));
				ruleNames.append(rule.getString("name")).append(',');
			}
		}

		// A log is written even when no rule qualified, with an empty description. Otherwise the
		// description lists the rule names, each followed by a comma.
		AppLogInfo appLogInfo = new AppLogInfo();
		appLogInfo.setOpName(ResManager.loadKDString("清理编码规则缓存", "CodeRuleUtils_2", "bos-coderule-formplugin", new Object[0]));
		appLogInfo.setOpDescription(ruleNames.toString());
		CodeRuleUtils.waitLog(appLogInfo);
	}

	/**
	 * Copies sortitemvalue into sortitemvalue1, turning the value "_split_" into an empty string.
	 * A null or empty value leaves sortitemvalue1 unchanged; a non-String value fails the cast.
	 */
	public static void bindSortItem(IDataModel model) {
		Object sortItemObj = model.getValue("sortitemvalue");
		if (kd.bos.util.StringUtils.isNotEmpty((String) sortItemObj)) {
			String sortItem = (String) sortItemObj;
			if ("_split_".equals(sortItem)) {
				sortItem = "";
			}
			model.setValue("sortitemvalue1", sortItem);
		}
	}

	/**
	 * Opens at most one list per unionId. If a view with that page id is already open, its tab is
	 * activated instead of opening a second list.
	 */
	public static void openBillFormListSingle(AbstractFormPlugin form, String entity, List<QFilter> filters,
			String unionId, Map<String, Object> customParams) {
		ListShowParameter param = new ListShowParameter();
		param.setPageId(unionId);

		// The tab container is looked up first on the parent view and then on the grandparent; if
		// neither has it, nothing is activated or opened.
		IFormView iFormView = form.getView().getView(unionId);
		// 如果当前打开标签页已经存在,则激活该页签。
		if (iFormView != null) {
			Tab tab = (Tab) form.getView().getParentView().getControl("_submaintab_");
			if (tab != null) {
				tab.activeTab(unionId);
				form.getView().sendFormAction(form.getView().getParentView());
			} else {
				tab = (Tab) form.getView().getParentView().getParentView().getControl("_submaintab_");
				if (tab != null) {
					tab.activeTab(unionId);
					form.getView().sendFormAction(form.getView().getParentView().getParentView());
				}
			}
		} else {
			// Custom parameters are applied only when opening a new list, not when an existing tab
			// is reused.
			if (customParams != null)
				param.setCustomParams(customParams);

			param.setBillFormId(entity);
			param.setFormId("bos_list");
			param.getListFilterParameter().setQFilters(filters);

			param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			form.getView().showForm(param);
		}

	}

	/**
	 * Same reuse-or-open flow as the overload above, with a caption set on a newly opened list.
	 */
	public static void openBillFormListSingle(AbstractFormPlugin form, String entity, List<QFilter> filters,
			String unionId, Map<String, Object> customParams, String caption) {
		ListShowParameter param = new ListShowParameter();
		param.setPageId(unionId);

		IFormView iFormView = form.getView().getView(unionId);
		// 如果当前打开标签页已经存在,则激活该页签。
		if (iFormView != null) {
			Tab tab = (Tab) form.getView().getParentView().getControl("_submaintab_");
			if (tab != null) {
				tab.activeTab(unionId);
				form.getView().sendFormAction(form.getView().getParentView());
			} else {
				tab = (Tab) form.getView().getParentView().getParentView().getControl("_submaintab_");
				if (tab != null) {
					tab.activeTab(unionId);
					form.getView().sendFormAction(form.getView().getParentView().getParentView());
				}
			}
		} else {
			if (customParams != null)
				param.setCustomParams(customParams);

			param.setBillFormId(entity);
			param.setCaption(caption);
			param.setFormId("bos_list");
			param.getListFilterParameter().setQFilters(filters);

			param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			form.getView().showForm(param);
		}
	}

	/**
	 * Opens a new list tab each time, with no check for an existing page.
	 */
	public static void openBillFormList(AbstractFormPlugin form, String entity, List<QFilter> filters) {

		ListShowParameter param = new ListShowParameter();

		param.setBillFormId(entity);
		param.setFormId("bos_list");
		param.getListFilterParameter().setQFilters(filters);

		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		form.getView().showForm(param);
	}

	public static void openBillFormList(AbstractFormPlugin form, String entity, List<QFilter> filters,
			Map<String, Object> customParams) {

		ListShowParameter param = new ListShowParameter();

		// Unlike openBillFormListSingle, customParams are set even when null.
		param.setCustomParams(customParams);
		param.setBillFormId(entity);
		param.setFormId("bos_list");
		param.getListFilterParameter().setQFilters(filters);

		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		form.getView().showForm(param);
	}

	/**
	 * Shows only the records whose ids are in pks, ordered by creation date descending, with the
	 * rows in selectPks preselected and the title hidden.
	 */
	public static void openBillFormListByPks(AbstractFormPlugin form, String entity, List<Object> pks,
			List<Object> selectPks) {
		QFilter qFilter = new QFilter("id", "in", pks.toArray(new Object[pks.size()]));
		ListShowParameter param = new ListShowParameter();

		param.setBillFormId(entity);
		param.setFormId("bos_list");
		param.setShowTitle(false);
		param.getListFilterParameter().setFilter(qFilter);

		// 打开标签页，而不是列表
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);

		// 默认按照创建时间倒序排列
		param.getListFilterParameter().setOrderBy("createdate desc");

		// Preselection uses the same id values as the filter, so a selected id missing from pks
		// has no visible row to select.
		param.setSelectedRows(selectPks.toArray(new Object[] {}));
		form.getView().showForm(param);
	}

	/**
	 * Collects each object's primary key and opens the list with nothing preselected.
	 */
	public static void openBillFormListByDynamicObject(AbstractFormPlugin form, String entity,
			List<DynamicObject> dynamicObjects) {
		List<Object> pks = new ArrayList<Object>(dynamicObjects.size());
		for (DynamicObject dynamicObject : dynamicObjects) {
			pks.add(dynamicObject.getPkValue());
		}
		openBillFormListByPks(form, entity, pks, new ArrayList<Object>());
	}

	/**
	 * Opens the form as a modal dialog with the given parameters and caption. A close callback to
	 * the calling plugin is registered only when a callback id is given.
	 */
	public static void showForm(AbstractFormPlugin form, String entity, String caption, Map<String, Object> params,
			String callback) {
		FormShowParameter p = new FormShowParameter();
		p.setFormId(entity);
		p.setCustomParams(params);
		p.setCaption(caption);
		if (callback != null) {
			p.setCloseCallBack(new CloseCallBack(form, callback));
		}
		p.getOpenStyle().setShowType(ShowType.Modal);
		form.getView().showForm(p);
	}
}
