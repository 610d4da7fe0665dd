package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.list.JoinProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.DataRuleResult;
import kd.bos.permission.api.DataRuleSingleResult;
import kd.bos.permission.cache.model.CustomPermServInfo;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.model.AssignDataRulesInfo;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRuleInfo.BdPropsDataRule;
import kd.bos.permission.model.DataRuleInfo.PermItemsDataRule;
import kd.bos.permission.model.DataRulesDimAssignInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.DataRulesInfo.DataRulesEntryInfo;
import kd.bos.permission.model.OverAllDataRuleInfo;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * <pre>
 * 数据规则相关的缓存类
 * </pre>
 */
public class DataRuleCache {
	private static Log logger = LogFactory.getLog(DataRuleCache.class);

	// 包含下级标识
    public static final String VALUE_INCLUDESUB = "includeSub";

    /**
     * <pre>
     * 数据规则的适用范围 ： 实体
     * </pre>
     */
    public static final String DATARULE_APPLYSCOPE_ENT = "1";

    /**
     * <pre>
     * 数据规则的适用范围： 应用
     * </pre>
     */
    public static final String DATARULE_APPLYSCOPE_APP = "2";

    /**
     * <pre>
     * 数据规则的适用范围： 云
     * </pre>
     */
    public static final String DATARULE_APPLYSCOPE_CLOUD = "3";

    /**
     * <pre>
     * 数据规则的适用范围： 全局
     * @deprecated 废弃
     * </pre>
     */
    @Deprecated
    public static final String DATARULE_APPLYSCOPE_OVERALL = "4";

    /**
     * Resource project key passed to the ResManager.loadKDString calls in this class, so each
     * localized message is looked up under this module.
     */
    private static final String SYSTEM_TYPE = "bos-permission-cache";

    // 缓存方法名
    public static final String METHOD_GET_DATA_RULE = "getDataRule";
    /**
     * Entry-collection name shared by three entity types: permission-item rows on perm_datarule,
     * application/entity/rule rows on perm_datarules, and dimension rows on perm_userdatarules.
     */
    private static final String ENTRYENTITY = "entryentity";

    // 用户数据规则分录上的维度字段名
    private static final String DIMTYPENUM = "dimtypenum";
    /**
     * Dimension type on a perm_userdatarules entry row; the user assignment methods filter records
     * on it together with the dimension object.
     */
    private static final String DIMTYPE = "dimtype";
    private static final String DIMOBJ = "dimobj";
    /**
     * The "_id" form reads the raw key of the dimobj reference, which userAssignDataRules compares
     * with the Long keys of the dimension-object map.
     */
    private static final String DIMOBJ_ID = DIMOBJ + "_id";
    /**
     * Include-sub flag on the dimension row; it is written from the Boolean values of
     * DataRulesDimAssignInfo.getDimObjInfo().
     */
    private static final String ISINCLUDESUB = "isincludesub";

    /**
     * Used both as the method name sent to a custom service and as the first part of the cache
     * keys built for base-data property rules.
     */
    public static final String METHOD_GETDATARULEFORBDPROP = "getDataRuleForBdProp";

    /**
     * <pre>
     * 调用业务应用（
     * </pre>
     */
    private static String getMessage1() {
        // Opening fragment of the custom-service failure message; callers append the application
        // number, the closing fragment and the exception message.
        return ResManager.loadKDString("调用业务应用（", "DataRuleCache_47", SYSTEM_TYPE,
            new Object[] {});
    }

    /**
     * <pre>
     * 转换后的数据规则（新）
     * </pre>
     */
    private static String getMessage2() {
        return ResManager.loadKDString("转换后的数据规则（新）:", "DataRuleCache_40", SYSTEM_TYPE, new Object[] {});
    }

    // 数据规则日志的格式后缀
    private static final String MESSAGE_3 = " %s [userId:%s, appId:%s, entityNum:%s, permItemId:%s]";

    /**
     * <pre>
     *     当前表单%s同时存在以下情况导致查不出数据：
     *        1、开启了“强制使用数据规则”的参数；
     *        2、某个“全局管控维度”的属性没有配置全局规则；
     *        3、不存在具体表单上配置的数据规则。
     * </pre>
     */
	private static String getInfoNoResult() {
		// Joins four localized fragments into one String.format template whose single %s takes the
		// form identifier.
		return ResManager.loadKDString("当前表单 %s 同时存在以下情况导致查不出数据：", "DataRuleCache_41", SYSTEM_TYPE, new Object[] {})
				+ ResManager.loadKDString("1、开启了“强制使用数据规则”的参数； ", "DataRuleCache_42", SYSTEM_TYPE, new Object[] {})
				+ ResManager.loadKDString("2、某个“全局管控维度”的属性没有配置全局规则；", "DataRuleCache_43", SYSTEM_TYPE, new Object[] {})
				+ ResManager.loadKDString("3、不存在具体表单上配置的数据规则。", "DataRuleCache_44", SYSTEM_TYPE, new Object[] {});
	}

    /**
     * <pre>
     * 创建一个数据规则方案
     * </pre>
     * 
     * @param dataRuleInfo
     *            数据规则方案。
     * @return boolean true: 创建成功。 false: 创建失败。
     */
    public static boolean newDataRule(DataRuleInfo dataRuleInfo) {
        // Passes an empty assign mode, so a clash on number or name fails instead of replacing;
        // the reason text is dropped because no StringBuilder reaches the caller.
        return newDataRule(dataRuleInfo, "", null);
    }

    /**
     * <pre>
     * 创建一个数据规则方案
     * </pre>
     * 
     * @param assignMode
     *            AssignModEnum中的指定值。
     * @return boolean true: 创建成功。 false: 创建失败。
     */
    public static boolean newDataRule(DataRuleInfo dataRuleInfo, String assignMode) {
        // Failure text is discarded here; use the four-argument form to read why creation was
        // refused.
        return newDataRule(dataRuleInfo, assignMode, null);
    }

    /**
     * <pre>
     * 创建一个数据规则方案
     * </pre>
     * 
     * @param processInfo
     *            过程信息。
     * @return boolean true: 创建成功。 false: 创建失败。
     */
    public static boolean newDataRule(DataRuleInfo dataRuleInfo, StringBuilder processInfo) {
        // Empty assign mode: an existing scheme with the same number or name makes this call fail
        // rather than being replaced.
        return newDataRule(dataRuleInfo, "", processInfo);
    }

    /**
     * <pre>
     * 创建一个数据规则方案
     * </pre>
     * 
     * @param assignMode
     *            AssignModEnum中的指定值。
     * @param processInfo
     *            过程信息。
     * @return boolean true: 创建成功。 false: 创建失败。
     */
	public static boolean newDataRule(DataRuleInfo dataRuleInfo, String assignMode, StringBuilder processInfo) {
		// Checks run in a fixed order (null info, preset id, required fields, detail/non-detail
		// shape, uniqueness) and each one appends a single message and returns before anything is
		// written. A null processInfo is replaced by a local builder, so those messages are then
		// lost.
		if (processInfo == null) {
			processInfo = new StringBuilder();
		}
		if (dataRuleInfo == null) {
			processInfo.append(ResManager.loadKDString("dataRuleInfo不能为空", "DataRuleCache_0", SYSTEM_TYPE, new Object[] {}));
			return false;
		}
		// On success the generated primary key is written back into dataRuleInfo, so passing the
		// same object to this method a second time stops here; use modifyDataRule for stored
		// schemes.
		if (dataRuleInfo.getId() != null) {
			processInfo.append(ResManager.loadKDString("dataRuleInfo的ID不应该预设值，不应传入已经存在的数据规则方案对象。", "DataRuleCache_52", SYSTEM_TYPE,
					new Object[] {}));
			return false;
		}
		String number = dataRuleInfo.getNumber();
		ILocaleString name = dataRuleInfo.getName();
		String appId = dataRuleInfo.getAppId();
		String entNum = dataRuleInfo.getEntityNum();
		// The application id is not required; a null appId is stored as the bizapp value
		// unchanged.
		if (number == null || name == null || entNum == null) {
			processInfo.append(ResManager.loadKDString("请检查必录属性： 编码，名称, 实体标识不能为空。", "DataRuleCache_53", SYSTEM_TYPE, new Object[] {}));
			return false;
		}
		// 规则 模板.
		FilterCondition rule = dataRuleInfo.getRule();
		// A detail scheme carries its own FilterCondition; a non-detail scheme carries no
		// condition of its own and only points at saved schemes per permission item and per
		// base-data property.
		boolean isDetail = dataRuleInfo.isDetail();
		List<PermItemsDataRule> permItemsDataRuleList = dataRuleInfo.getPermItemsDataRule();
		List<BdPropsDataRule> bdPropsDataRuleList = dataRuleInfo.getBdPropsDataRule();
		// 数据校验
		if (isDetail) {
			// 如果是明细方案，则不能存在 权限项的规则和基础资料属性的规则。
			if (!CollectionUtils.isEmpty(permItemsDataRuleList) || !CollectionUtils.isEmpty(bdPropsDataRuleList)) {
				processInfo.append(
						ResManager.loadKDString("isdetail为true时，不能配置权限项的规则，或者基础资料属性的规则。除非为false。", "DataRuleCache_3", SYSTEM_TYPE, new Object[] {}));
				return false;
			}
			// 新建明细数据规则方案，要求配置有效的 rule。
			if (rule == null) {
				processInfo.append(ResManager.loadKDString("明细方案的规则（rule）不能为空。", "DataRuleCache_54", SYSTEM_TYPE, new Object[] {}));
				return false;
			}
		}
		// A non-detail scheme with neither kind of row would reference no rule at all, so at least
		// one list must be non-empty.
		if (!isDetail) {
			// 如果不是明细，则 至少要有一项 规则。
			if (CollectionUtils.isEmpty(permItemsDataRuleList) && CollectionUtils.isEmpty(bdPropsDataRuleList)) {
				processInfo.append(ResManager.loadKDString("isdetail为false时，权限项的规则和基础资料属性的规则配置不能都为空。除非为true。", "DataRuleCache_5", SYSTEM_TYPE,
						new Object[] {}));
				return false;
			}
			// 校验权限项
			if (!CollectionUtils.isEmpty(permItemsDataRuleList)) {
				// Only the nested scheme's id is stored in the row, so every referenced scheme
				// must already be saved and have an id.
				for (PermItemsDataRule pidr : permItemsDataRuleList) {
					String permItemId = pidr.getPermItemId();
					if (StringUtils.isEmpty(permItemId)) {
						processInfo.append(ResManager.loadKDString("权限项ID不能为空。", "DataRuleCache_55", SYSTEM_TYPE, new Object[] {}));
						return false;
					}
					DataRuleInfo dataRule = pidr.getDataRule();
					if (dataRule == null || dataRule.getId() == null) {
						processInfo.append(ResManager.loadKDString("权限项的数据规则不能为空。必须已保存。", "DataRuleCache_56", SYSTEM_TYPE, new Object[] {}));
						return false;
					}
				}
			}
			// 校验基础资料属性
			if (!CollectionUtils.isEmpty(bdPropsDataRuleList)) {
				// Property rows are keyed by the property identifier; an empty key would never
				// match in loadDataRuleForBdProp.
				for (BdPropsDataRule bpdr : bdPropsDataRuleList) {
					String bdPropKey = bpdr.getPropKey();
					if (StringUtils.isEmpty(bdPropKey)) {
						processInfo.append(ResManager.loadKDString("基础资料属性的标识不能为空。", "DataRuleCache_57", SYSTEM_TYPE, new Object[] {}));
						return false;
					}
					DataRuleInfo dataRule = bpdr.getDataRule();
					if (dataRule == null || dataRule.getId() == null) {
						processInfo.append(ResManager.loadKDString("基础资料属性的数据规则不能为空。", "DataRuleCache_58", SYSTEM_TYPE, new Object[] {}));
						return false;
					}
				}
			}
		}
		/* 编码或名称的唯一性检测 */
		String lsName = name.getLocaleValue();
		QFilter numberOrNameUniqueFilter =
				new QFilter("number", "=", number).or(new QFilter("name", "=", lsName));
		boolean existDataRule =
				QueryServiceHelper.exists("perm_datarule", new QFilter[] {numberOrNameUniqueFilter});
		// Replace mode deletes every existing scheme that clashes on number or name before saving
		// the new one. Example: number R1 already stored, mode replace, so the old R1 is deleted
		// and the new R1 is saved; any other mode returns false.
		if (existDataRule && AssignModEnum.ASSIGNMODE_REPLACE.getCode().equals(assignMode)) {
			DeleteServiceHelper.delete("perm_datarule", new QFilter[] {numberOrNameUniqueFilter});
		}
		if (existDataRule && !AssignModEnum.ASSIGNMODE_REPLACE.getCode().equals(assignMode)) {
			// 已存在相同的编码或名称，请修改。
			processInfo.append(ResManager.loadKDString("已存在相同的编码或名称，请修改。", "DataRuleCache_59", SYSTEM_TYPE, new Object[] {}));
			return false;
		}
		/* 保存 */
		Long curUserId = Long.valueOf(RequestContext.get().getUserId());
		DynamicObject dataRuleObj = BusinessDataServiceHelper.newDynamicObject("perm_datarule");
		dataRuleObj.set("number", number);
		dataRuleObj.set("name", name);
		dataRuleObj.set("bizapp", appId);
		dataRuleObj.set("entity", entNum);
		dataRuleObj.set("description", dataRuleInfo.getDescription());
		dataRuleObj.set("isdetail", isDetail);
		// The rule is stored as JSON text: the condition's own filter string when present,
		// otherwise the whole FilterCondition serialized; queryDataRule reads it back with
		// fromJsonString into a FilterCondition.
		if (rule != null) {
			String filterJson = rule.getFilter();
			if (StringUtils.isEmpty(filterJson)) {
				filterJson = SerializationUtils.toJsonString(rule);
			}
			dataRuleObj.set("rule", filterJson);
		}
		// 设置默认值
		dataRuleObj.set("enable", "1");
		dataRuleObj.set("status", "C");
		dataRuleObj.set("creator", curUserId);
		dataRuleObj.set("createtime", new Date());
		if (!isDetail) {
			// 权限项规则
			if (!CollectionUtils.isEmpty(permItemsDataRuleList)) {
				// Each permission item row stores the item id and the nested scheme's id, which
				// the checks above guaranteed to be non-null.
				DynamicObjectCollection permItemsDataRuleDoc = dataRuleObj.getDynamicObjectCollection(ENTRYENTITY);
				DynamicObjectType rowType = permItemsDataRuleDoc.getDynamicObjectType();
				for (PermItemsDataRule pidr : permItemsDataRuleList) {
					DynamicObject permItemsDataRuleRow = new DynamicObject(rowType);
					permItemsDataRuleRow.set("permitem", pidr.getPermItemId());
					permItemsDataRuleRow.set("datarule", pidr.getDataRule().getId());
					permItemsDataRuleDoc.add(permItemsDataRuleRow);
				}
			}
			// 基础资料属性
			if (!CollectionUtils.isEmpty(bdPropsDataRuleList)) {
				// Property rows keep the base-data entity, the property key and the nested scheme
				// id.
				DynamicObjectCollection bdPropDataRuleDoc =
						dataRuleObj.getDynamicObjectCollection("entryentity_prop");
				DynamicObjectType rowType = bdPropDataRuleDoc.getDynamicObjectType();
				for (BdPropsDataRule bpdr : bdPropsDataRuleList) {
					DynamicObject bdPropDataRuleRow = new DynamicObject(rowType);
					bdPropDataRuleRow.set("propent", bpdr.getPropEntNum());
					bdPropDataRuleRow.set("propkey", bpdr.getPropKey());
					bdPropDataRuleRow.set("propdatarule", bpdr.getDataRule().getId());
					bdPropDataRuleDoc.add(bdPropDataRuleRow);
				}
			}
		}
		// 保存
		SaveServiceHelper.save(new DynamicObject[] {dataRuleObj});
		dataRuleInfo.setId((Long)dataRuleObj.getPkValue());
		return true;
	}

    /**
     * <pre>
     * 删除数据规则方案。
     * 注意：如果某个数据规则已被角色或用户引用，则无法删除该数据规则。
     *       如果提交的过滤条件为空，则不执行删除操作。
     *       如果所有的数据规则信息都未找到，返回 false。
     * </pre>
     * 
     * @param qfilters
     *            删除条件。
     * @param processInfo
     *            过程信息。
     * @return boolean true: 删除成功。 false: 删除失败。
     */
	public static boolean delDataRule(QFilter[] qfilters, StringBuilder processInfo) {
		// A null processInfo is replaced locally, so in that case the caller cannot read the
		// reason for a false result.
		if (processInfo == null) {
			processInfo = new StringBuilder();
		}
		// With no filters the method stops here, so no unconditioned delete can reach the delete
		// call below.
		if (qfilters == null || qfilters.length == 0) {
			processInfo.append(ResManager.loadKDString("过滤条件不能为空。", "DataRuleCache_45", SYSTEM_TYPE, new Object[] {}));
			return false;
		}
		List<Object> dataRuleIds = new ArrayList<>(8);
		// Collects the ids of matching schemes first, skipping rows with a null id, so the
		// reference checks can use a single IN list.
		try (DataSet ds = QueryServiceHelper.queryDataSet(DataRuleCache.class.getName() + ".delDataRule",
				"perm_datarule", "id", qfilters, null)) {
			while (ds.hasNext()) {
				Row row = ds.next();
				Long dataRuleId = row.getLong("id");
				if (dataRuleId == null) {
					continue;
				}
				dataRuleIds.add(row.getLong("id"));
			}
		}
		if (CollectionUtils.isEmpty(dataRuleIds)) {
			// 查无数据，未删除任何数据。
			processInfo.append(ResManager.loadKDString("查无数据，未删除任何数据。", "DataRuleCache_60", SYSTEM_TYPE, new Object[] {}));
			return false;
		}
		// Counts role collections whose entry rows point at any collected scheme; appendIn expands
		// the id list into an IN clause. A single reference blocks the whole delete, even when the
		// other schemes are unreferenced.
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("SELECT COUNT (A.FDATARULESID) FROM T_PERM_ROLEDATARULES A INNER JOIN T_PERM_DATARULES_ENTRY C ON A.FDATARULESID = C.FID WHERE", new Object[0]);
		sqlBuilder.appendIn("C.FDATARULEID",dataRuleIds);
		Long countRuleID = 0L;
		try (DataSet ds = DB.queryDataSet(DataRuleCache.class.getName() + ".delDataRule_queryRoleDataRules",
				DBRoute.permission, sqlBuilder)) {
			if (ds.hasNext()) {
				Row row = ds.next();
				countRuleID=row.getLong(0);
			}
		}

		// Example: three matching schemes and one role collection entry pointing at one of them
		// gives a count of 1, so nothing is deleted and false is returned.
		boolean existsInRoleDataRule = countRuleID>0;
		if (existsInRoleDataRule) {
			// 全部或部分待删除数据规则方案已被某些角色引用，不能删除。
			processInfo.append(
					ResManager.loadKDString("全部或部分待删除数据规则方中已被某些角色引用，不能删除。", "DataRuleCache_62", SYSTEM_TYPE, new Object[] {}));
			return false;
		}
		// Same check against user collections; it runs only after the role check found no
		// reference.
		SqlBuilder userSqlBuilder = new SqlBuilder();
		userSqlBuilder.append("SELECT COUNT (A.FDATARULESID) FROM T_PERM_USERDATARULES A INNER JOIN T_PERM_DATARULES_ENTRY C ON A.FDATARULESID = C.FID WHERE", new Object[0]);
		userSqlBuilder.appendIn("C.FDATARULEID",dataRuleIds);
		Long countUserRuleID = 0L;
		try (DataSet userds = DB.queryDataSet(DataRuleCache.class.getName() + ".delDataRule_queryUserDataRules",
				DBRoute.permission, userSqlBuilder)) {
			if (userds.hasNext()) {
				Row row = userds.next();
				countUserRuleID=row.getLong(0);
			}
		}
		boolean existsInUserDataRule = countUserRuleID>0;
		if (existsInUserDataRule) {
			// 全部或部分待删除数据规则方案已被某些用户引用，不能删除。
			processInfo.append(
					ResManager.loadKDString("全部或部分待删除数据规则方案已被某些用户引用，不能删除。", "DataRuleCache_61", SYSTEM_TYPE, new Object[] {}));
			return false;
		}
		// The delete uses the caller's original filters rather than the collected ids; a count of
		// 0 is reported as no data found.
		int count = DeleteServiceHelper.delete("perm_datarule", qfilters);
		if (count == 0) {
			// 查无数据，未删除任何数据。
			processInfo.append(ResManager.loadKDString("查无数据，未删除任何数据。", "DataRuleCache_60", SYSTEM_TYPE, new Object[] {}));
			return false;
		}
		processInfo.append(ResManager.loadKDString("删除成功。", "DataRuleCache_63", SYSTEM_TYPE, new Object[] {}));
		return true;
	}

    /**
     * <pre>
     * 修改数据规则方案
     * </pre>
     * 
     * @param oldDataRuleId
     *            ：数据库中已存在的数据规则方案的ID。
     * @param newDataRuleInfo
     *            ：需要修改成的新数据规则方案对象。
     * @return boolean true: 修改成功。 false: 修改失败。
     */
    public static boolean modifyDataRule(Long oldDataRuleId, DataRuleInfo newDataRuleInfo) {
        return modifyDataRule(oldDataRuleId, newDataRuleInfo, null);
    }

    /**
     * <pre>
     * 修改数据规则方案
     * </pre>
     * 
     * @param oldDataRuleId
     *            ：数据库中已存在的数据规则方案的ID。
     * @param newDataRuleInfo
     *            ：需要修改成的新数据规则方案对象。
     * @param processInfo
     *            过程信息。
     * @return boolean true: 修改成功。 false: 修改失败。
     */
	public static boolean modifyDataRule(Long oldDataRuleId, DataRuleInfo newDataRuleInfo, StringBuilder processInfo) {
		// A null processInfo is replaced locally, so failure text is then not visible to the
		// caller.
		if (processInfo == null) {
			processInfo = new StringBuilder();
		}
		if (oldDataRuleId == null || newDataRuleInfo == null) {
			processInfo.append(ResManager.loadKDString("待查数据规则 或 新修改的规则内容不能为空。", "DataRuleCache_64", SYSTEM_TYPE, new Object[] {}));
			return false;
		}
		DynamicObject oldDataRule = null;
		// A load failure is logged with its stack trace and reported as a missing scheme; the
		// method returns without changing anything.
		try {
			oldDataRule = BusinessDataServiceHelper.loadSingle(oldDataRuleId, "perm_datarule");
		} catch (Exception e) {
			// 待更新的数据规则方案不存在。
			String errorInfo = ResManager.loadKDString("待更新的数据规则方案不存在。", "DataRuleCache_65", SYSTEM_TYPE, new Object[] {});
			logger.error(errorInfo, e);
			processInfo.append(errorInfo);
			return false;
		}
		// The detail flag of the stored scheme is never changed by this method; only a stored
		// detail scheme paired with a non-detail new one is refused, and a detail new info skips
		// all row checks.
		boolean isDetailRule4New = newDataRuleInfo.isDetail();
		boolean isDetailRule4Old = oldDataRule.getBoolean("isdetail");
		List<PermItemsDataRule> newPermItemsDataRuleList = newDataRuleInfo.getPermItemsDataRule();
		List<BdPropsDataRule> newBdPropsDataRuleList = newDataRuleInfo.getBdPropsDataRule();
		// 数据校验
		if (!isDetailRule4New) {
			if (isDetailRule4Old) {
				// 待修改的数据规则是明细规则，和预期修改的非明细规则情况不一致，不允许修改。
				processInfo.append(ResManager.loadKDString("待修改的数据规则是明细规则，和预期修改的非明细规则情况不一致，不允许修改。", "DataRuleCache_66",
						SYSTEM_TYPE, new Object[] {}));
				return false;
			}
			// 是非明细规则时，校验入参数据，实体入参是权限项数据规则时，要求权限项对象和数据规则对象不能为空，
			// 并且数据规则必须为明细规则。实体入参是基础资料属性时，要求资料标识，业务对象标识和数据规则必须有效，并且数据规则必须为明细规则。
			if (!CollectionUtils.isEmpty(newPermItemsDataRuleList)) {// 校验权限项规则
				for (PermItemsDataRule permItemRowNew : newPermItemsDataRuleList) {
					String permItemIdNew = permItemRowNew.getPermItemId();
					if (StringUtils.isEmpty(permItemIdNew)) {
						// newDataRuleInfo预期修改的权限项ID为空，可能数据有问题，请调整
						processInfo.append(ResManager.loadKDString("newDataRuleInfo预期修改的权限项ID为空，可能数据有问题，请调整", "DataRuleCache_19",
								SYSTEM_TYPE, new Object[] {}));
						return false;
					}
					DataRuleInfo dri = permItemRowNew.getDataRule();
					if (dri == null) {
						// newDataRuleInfo预期修改的权限项规则为空，请调整
						processInfo.append(ResManager.loadKDString("newDataRuleInfo预期修改的权限项规则为空，请调整", "DataRuleCache_20",
								SYSTEM_TYPE, new Object[] {}));
						return false;
					}
					if (!dri.isDetail()) {
						// newDataRuleInfo预期修改的权限项规则不是明细方案，可能数据有问题，请调整
						processInfo.append(
								ResManager.loadKDString("newDataRuleInfo预期修改的权限项规则不是明细方案，可能数据有问题，请调整", "DataRuleCache_21",
										SYSTEM_TYPE, new Object[] {}));
						return false;
					}
				}
			}
			if (!CollectionUtils.isEmpty(newBdPropsDataRuleList)) { // 校验基础资料属性规则
				for (BdPropsDataRule bdPropRuleRow : newBdPropsDataRuleList) {
					String propKey = bdPropRuleRow.getPropKey();
					String propEntNum = bdPropRuleRow.getPropEntNum();
					if (StringUtils.isEmpty(propKey)) {
						// newDataRuleInfo预期修改的基础资料属性标识为空，可能数据有问题，请调整
						processInfo.append(ResManager.loadKDString("newDataRuleInfo预期修改的基础资料属性标识为空，可能数据有问题，请调整",
								"DataRuleCache_22", SYSTEM_TYPE, new Object[] {}));
						return false;
					}
					// The base-data entity is required here but not in newDataRule; it is copied
					// into rows that this method adds.
					if (StringUtils.isEmpty(propEntNum)) {// 基础资料对应业务对象
						// newDataRuleInfo预期修改的基础资料对应业务对象为空，可能数据有问题，请调整
						processInfo.append(ResManager.loadKDString("newDataRuleInfo预期修改的基础资料对应业务对象为空，可能数据有问题，请调整",
								"DataRuleCache_23", SYSTEM_TYPE, new Object[] {}));
						return false;
					}
					DataRuleInfo dri = bdPropRuleRow.getDataRule();
					if (dri == null) {
						// newDataRuleInfo预期修改的基础资料属性的规则为空，请调整
						processInfo.append(ResManager.loadKDString("newDataRuleInfo预期修改的基础资料属性的规则为空，请调整", "DataRuleCache_24",
								SYSTEM_TYPE, new Object[] {}));
						return false;
					}
					if (!dri.isDetail()) {
						// newDataRuleInfo预期修改的基础资料属性的规则不是明细方案，可能数据有问题，请调整
						processInfo.append(
								ResManager.loadKDString("newDataRuleInfo预期修改的基础资料属性的规则不是明细方案，可能数据有问题，请调整",
										"DataRuleCache_25", SYSTEM_TYPE, new Object[] {}));
						return false;
					}
				}
			}
		}
		/** 开始修改规则【方案】 */
		String appId = newDataRuleInfo.getAppId();
		if (StringUtils.isNotEmpty(appId)) {
			oldDataRule.set("bizapp", appId);
		}
		String desp = newDataRuleInfo.getDescription();
		if (StringUtils.isNotEmpty(desp)) {
			oldDataRule.set("description", desp);
		}
		ILocaleString name = newDataRuleInfo.getName();
		if (name != null) {
			oldDataRule.set("name", name);
		}
		String number = newDataRuleInfo.getNumber();
		if (StringUtils.isNotEmpty(number)) {
			oldDataRule.set("number", number);
		}
		// Same JSON rule format as newDataRule: the filter string if present, otherwise the
		// serialized condition.
		FilterCondition fc = newDataRuleInfo.getRule();
		if (fc != null) {
			String filterJson = fc.getFilter();
			if (StringUtils.isEmpty(filterJson)) {
				filterJson = SerializationUtils.toJsonString(fc);
			}
			oldDataRule.set("rule", filterJson);
		}
		// isEnable is a nullable Boolean, so null leaves enable unchanged while true or false
		// become "1" or "0".
		Boolean enable = newDataRuleInfo.isEnable();
		if (enable != null) {
			if (enable) {
				oldDataRule.set("enable", "1");
			} else {
				oldDataRule.set("enable", "0");
			}
		}
		// Entry rows are reconciled only for non-detail schemes; for detail schemes any stored
		// rows are left as they are.
		if (!isDetailRule4New) {
			// 非明细方案的权限项规则
			if (!CollectionUtils.isEmpty(newPermItemsDataRuleList)) {
				// 和DB已存在的明细实体的行相比
				DynamicObjectCollection oldPermItemRuleDoc = oldDataRule.getDynamicObjectCollection(ENTRYENTITY);
				// 修改前保存要删除的行分录
				List<DynamicObject> forDelPermItemRowOld = new ArrayList<>(8);
				for (DynamicObject permItemRowOld : oldPermItemRuleDoc) {
					String permItemIdOld = permItemRowOld.getString("permitem.id");
					Long dataRuleId = permItemRowOld.getLong("datarule_id");
					// Rows with no permission item or with a null or 0 rule id are skipped: they
					// are neither marked as matched nor scheduled for removal, so they stay in the
					// collection.
					if (StringUtils.isEmpty(permItemIdOld) || dataRuleId == null || dataRuleId == 0) {
						continue;
					}
					boolean oldfoundInNew = false;
					for (PermItemsDataRule permItemRowNew : newPermItemsDataRuleList) {
						String permItemIdNew = permItemRowNew.getPermItemId();
						DataRuleInfo driNew = permItemRowNew.getDataRule();
						if (permItemIdOld.equals(permItemIdNew) && dataRuleId.equals(driNew.getId())) {
							// 已经存在的行，则更新
							permItemRowOld.set("datarule", driNew.getId());
							oldfoundInNew = true;
							break;
						}
					}
					if (!oldfoundInNew) {
						// 需要删除的对象
						forDelPermItemRowOld.add(permItemRowOld);
					}
				}
				// Second pass: new rows with no stored counterpart; it reads the collection before
				// any removal, which is why removal is deferred until both passes finish.
				List<PermItemsDataRule> forAddPermItemRow = new ArrayList<>(8);
				for (PermItemsDataRule permItemRowNew : newPermItemsDataRuleList) {
					String permItemIdNew = permItemRowNew.getPermItemId();
					Long dataRuleId = permItemRowNew.getDataRule().getId();
					boolean newFoundInOld = false;
					for (DynamicObject permItemRowOld : oldPermItemRuleDoc) {
						String permItemIdOld = permItemRowOld.getString("permitem.id");
						Long dataRuleIdOld = permItemRowOld.getLong("datarule_id");
						if (StringUtils.isEmpty(permItemIdOld) || dataRuleIdOld == null || dataRuleIdOld == 0) {
							continue;
						}
						if (permItemIdOld.equals(permItemIdNew) && dataRuleIdOld.equals(dataRuleId)) {
							newFoundInOld = true;
							break;
						}
					}
					if (!newFoundInOld) {
						forAddPermItemRow.add(permItemRowNew);
					}
				}
				// 执行修改
				if (!CollectionUtils.isEmpty(forDelPermItemRowOld)) {
					// Removal happens only after both passes so that neither pass iterates a
					// collection that is being changed.
					oldPermItemRuleDoc.removeAll(forDelPermItemRowOld);
				}
				if (!CollectionUtils.isEmpty(forAddPermItemRow)) {
					for (PermItemsDataRule permItemsDataRule : forAddPermItemRow) {
						DynamicObject permItemNewRow = new DynamicObject(oldPermItemRuleDoc.getDynamicObjectType());
						permItemNewRow.set("permitem",
								permItemsDataRule.getPermItemId());
						permItemNewRow.set("datarule",
								permItemsDataRule.getDataRule().getId());
						oldPermItemRuleDoc.add(permItemNewRow);
					}
				}
			} else {
				// 新的非明细的权限项变更为空，则 已存在DB的规则中该分录项清空
				DynamicObjectCollection oldPermItemRuleDoc = oldDataRule.getDynamicObjectCollection(ENTRYENTITY);
				if (!CollectionUtils.isEmpty(oldPermItemRuleDoc)) {
					oldPermItemRuleDoc.clear();
				}
			}
			// 非明细方案基础资料属性规则
			if (!CollectionUtils.isEmpty(newBdPropsDataRuleList)) {
				// Property rows are matched on property key plus nested scheme id; the base-data
				// entity is not compared, so a row differing only in propent counts as unchanged.
				DynamicObjectCollection oldPropDoc =
						oldDataRule.getDynamicObjectCollection("entryentity_prop");
				List<DynamicObject> forDelRow = new ArrayList<>(8);
				for (DynamicObject oldPropRow : oldPropDoc) {
					String propKeyOld = oldPropRow.getString("propkey");
					Long dataRuleId = oldPropRow.getLong("propdatarule_id");
					if (StringUtils.isEmpty(propKeyOld) || dataRuleId == null || dataRuleId == 0) {
						continue;
					}
					boolean oldfoundInNew = false;
					for (BdPropsDataRule bdPropsRuleNew : newBdPropsDataRuleList) {
						String propKeyNew = bdPropsRuleNew.getPropKey();
						DataRuleInfo dri = bdPropsRuleNew.getDataRule();
						if (propKeyOld.equals(propKeyNew) && dataRuleId.equals(dri.getId())) {
							// 已经存在的行，则更新
							oldPropRow.set("propdatarule", dri.getId());
							oldfoundInNew = true;
							break;
						}
					}
					if (!oldfoundInNew) {
						// 需要删除
						forDelRow.add(oldPropRow);
					}
				}
				List<BdPropsDataRule> forAddRow = new ArrayList<>(8);
				for (BdPropsDataRule newRow : newBdPropsDataRuleList) {
					String propKeyNew = newRow.getPropKey();
					Long ruleIdNew = newRow.getDataRule().getId();
					boolean newFoundInOld = false;
					for (DynamicObject oldRow : oldPropDoc) {
						String propKeyOld = oldRow.getString("propkey");
						Long dataRuleId = oldRow.getLong("propdatarule_id");
						if (StringUtils.isEmpty(propKeyOld) || dataRuleId == null || dataRuleId == 0) {
							continue;
						}
						if (propKeyOld.equals(propKeyNew) && dataRuleId.equals(ruleIdNew)) {
							newFoundInOld = true;
							break;
						}
					}
					if (!newFoundInOld) {
						forAddRow.add(newRow);
					}
				}
				// 执行修改
				if (!CollectionUtils.isEmpty(forDelRow)) {
					oldPropDoc.removeAll(forDelRow);
				}
				if (!CollectionUtils.isEmpty(forAddRow)) {
					for (BdPropsDataRule newRow : forAddRow) {
						DynamicObject propRuleNewRow = new DynamicObject(oldPropDoc.getDynamicObjectType());
						propRuleNewRow.set("propkey", newRow.getPropKey());
						propRuleNewRow.set("propent", newRow.getPropEntNum());
						propRuleNewRow.set("propdatarule",
								newRow.getDataRule().getId());
						oldPropDoc.add(propRuleNewRow);
					}
				}
			} else {
				// An empty new property list likewise removes every stored property row.
				DynamicObjectCollection oldPropDoc =
						oldDataRule.getDynamicObjectCollection("entryentity_prop");
				if (!CollectionUtils.isEmpty(oldPropDoc)) {
					oldPropDoc.clear();
				}
			}
		}
		// 修改修改时间。
		oldDataRule.set("modifytime", new Date());
		SaveServiceHelper.save(new DynamicObject[] {oldDataRule});
		// The id of the loaded scheme is written back into newDataRuleInfo, so the caller's object
		// now refers to the stored scheme.
		newDataRuleInfo.setId((Long)oldDataRule.getPkValue());
		return true;
	}

    /**
     * <pre>
     * 根据条件查询数据规则。只返回已启用的数据规则。
     * </pre>
     * 
     * @param qfilters
     *            筛选条件
     * @return DataRuleInfo[] 数据规则列表。
     */
    public static DataRuleInfo[] queryDataRule(QFilter[] qfilters) {
        // Passes null, so the queryDataRule(QFilter[], StringBuilder) overload makes its own
        // builder and any failure message is lost.
        return queryDataRule(qfilters, null);
    }

    /**
     * <pre>
     * 根据条件查询数据规则。
     * </pre>
     * 
     * @param qfilters
     *            筛选条件
     * @param processInfo
     *            过程信息。
     * @return DataRuleInfo[] 数据规则列表。
     */
    public static DataRuleInfo[] queryDataRule(QFilter[] qfilters, StringBuilder processInfo) {
        if (processInfo == null) {
            processInfo = new StringBuilder();
        }
        // Empty filters return an empty array rather than null, so callers can index the result
        // after a length check.
        if (qfilters == null || qfilters.length == 0) {
            processInfo.append(ResManager.loadKDString("过滤条件不能为空。", "DataRuleCache_45", SYSTEM_TYPE, new Object[] {}));
            return new DataRuleInfo[0];
        }
        // 加载必要属性。
        String selProps = new StringBuilder().append("bizapp").append(',').append("description")
            .append(',').append("entity").append(',').append("isdetail").append(',')
            .append("rule").append(',').append("datarule").append(',')
            .append("permitem").append(',')
            .append("propkey").append(',')
            .append("propent").append(',')
            .append("propdatarule").toString();
        // Arrays.asList is fixed-size, so it is copied into an ArrayList before the enabled-only
        // filter is added; the caller's array is not modified.
        List<QFilter> qFilterLists = new ArrayList<>(Arrays.asList(qfilters));
        qFilterLists.add(new QFilter("enable", "=", "1")); // 增加筛选已启用的规则
        DynamicObject[] loadArr = BusinessDataServiceHelper.load("perm_datarule", selProps,
            qFilterLists.toArray(new QFilter[qFilterLists.size()]));
        if (loadArr == null || loadArr.length == 0) {
            // 查无数据。
            processInfo.append(ResManager.loadKDString("查无数据。", "DataRuleCache_67", SYSTEM_TYPE, new Object[] {}));
            return new DataRuleInfo[0];
        }
        List<DataRuleInfo> result = new ArrayList<>(loadArr.length);
        // Each loaded scheme becomes a DataRuleInfo: detail schemes get their parsed rule,
        // non-detail schemes get their nested rule lists.
        for (DynamicObject loadDataRuleObj : loadArr) {
            DataRuleInfo dri = new DataRuleInfo();
            String appId = loadDataRuleObj.getString("bizapp.id");
            if (StringUtils.isNotEmpty(appId)) {
                dri.setAppId(appId);
            }
            dri.setDescription(loadDataRuleObj.getString("description"));
            boolean isDetail = loadDataRuleObj.getBoolean("isdetail");
            dri.setDetail(loadDataRuleObj.getBoolean("isdetail"));
            String entityNum = loadDataRuleObj.getString("entity.id");
            if (StringUtils.isNotEmpty(entityNum)) {
                dri.setEntityNum(entityNum);
            }
            dri.setId((Long)loadDataRuleObj.getPkValue());
            dri.setName(loadDataRuleObj.getLocaleString("name"));
            dri.setNumber(loadDataRuleObj.getString("number"));
            // A detail scheme with empty rule text is returned without a rule.
            if (isDetail) {
                String ruleJson = loadDataRuleObj.getString("rule");
                if (StringUtils.isNotEmpty(ruleJson)) {
                    FilterCondition filterCondition = SerializationUtils
                        .fromJsonString(loadDataRuleObj.getString("rule"), FilterCondition.class);
                    dri.setRule(filterCondition);
                }
            } else {
                // 权限项的规则
                DynamicObjectCollection permItemsDataRule = loadDataRuleObj.getDynamicObjectCollection(ENTRYENTITY);
                if (!CollectionUtils.isEmpty(permItemsDataRule)) {
                    List<PermItemsDataRule> permItemsDataRuleList = new ArrayList<>(permItemsDataRule.size());
                    // For each permission item row the nested scheme must be a detail scheme; a
                    // disabled nested scheme or one with empty rule text is dropped, since the row
                    // is added only inside the rule branch.
                    for (DynamicObject row : permItemsDataRule) {
                        PermItemsDataRule pidr = new DataRuleInfo.PermItemsDataRule();
                        DynamicObject permItemObj = row.getDynamicObject("permitem");
                        if (permItemObj != null) {
                            pidr.setPermItemId((String)(permItemObj.getPkValue()));
                        }
                        DynamicObject permItemDataRuleObj = row.getDynamicObject("datarule");
                        DataRuleInfo permItemDataRuleInfo = new DataRuleInfo();
                        if (permItemDataRuleObj != null) {
                            boolean permItemDataRuleIsDetail = permItemDataRuleObj.getBoolean("isdetail");
                            if (!permItemDataRuleIsDetail) {
                                // 发现权限项分配的方案不是明细方案，可能数据有问题需要修复。
                                processInfo.append(
									ResManager.loadKDString("发现权限项分配的方案不是明细方案，可能数据有问题需要修复。", "DataRuleCache_46", SYSTEM_TYPE,
											new Object[] {}));
                                // A single non-detail nested scheme discards the whole result,
                                // including schemes already built for earlier rows.
                                return new DataRuleInfo[0];
                            } else {
                                boolean enableDataRule = permItemDataRuleObj.getBoolean("enable");
                                if (!enableDataRule) {
                                    continue;
                                }
                                permItemDataRuleInfo.setDetail(permItemDataRuleIsDetail);
                                permItemDataRuleInfo.setNumber(permItemDataRuleObj.getString("number"));
                                // The nested scheme's id is read from its loaded "id" field, while
                                // the outer scheme uses getPkValue.
                                permItemDataRuleInfo.setId(permItemDataRuleObj.getLong("id"));
                                permItemDataRuleInfo.setName(permItemDataRuleObj.getLocaleString("name"));
                                permItemDataRuleInfo.setAppId(
									permItemDataRuleObj.getString("bizapp.id"));
                                permItemDataRuleInfo.setDescription(
									permItemDataRuleObj.getString("description"));
                                permItemDataRuleInfo.setEntityNum(
                                    permItemDataRuleObj.getString("entity.id"));
                                permItemDataRuleInfo.setEnable(enableDataRule);
                                String ruleJson = permItemDataRuleObj.getString("rule");
                                if (StringUtils.isNotEmpty(ruleJson)) {
                                    FilterCondition filterCondition = SerializationUtils
                                        .fromJsonString(ruleJson, FilterCondition.class);
                                    permItemDataRuleInfo.setRule(filterCondition);
                                    pidr.setDataRule(permItemDataRuleInfo);
                                    permItemsDataRuleList.add(pidr);
                                }
                            }
                        }
                    }
                    // The list is set even when every row was dropped, so callers may receive an
                    // empty list instead of null.
                    dri.setPermItemsDataRule(permItemsDataRuleList);
                }
                // 基础资料的规则
                DynamicObjectCollection bdPropsDataRule =
                    loadDataRuleObj.getDynamicObjectCollection("entryentity_prop");
                if (!CollectionUtils.isEmpty(bdPropsDataRule)) {
                    List<BdPropsDataRule> bdPropsDataRuleList = new ArrayList<>(bdPropsDataRule.size());
                    // Same handling as the permission item rows; propent.id gives the base-data
                    // entity key.
                    for (DynamicObject row : bdPropsDataRule) {
                        BdPropsDataRule bpdr = new DataRuleInfo.BdPropsDataRule();
                        bpdr.setPropKey(row.getString("propkey"));
                        bpdr.setPropEntNum(row.getString("propent.id"));
                        DynamicObject bdpropsDataRuleObj = row.getDynamicObject("propdatarule");
                        DataRuleInfo bdPropsDataRuleInfo = new DataRuleInfo();
                        if (bdpropsDataRuleObj != null) {
                            boolean bdPropsDataRuleIsDetail = bdpropsDataRuleObj.getBoolean("isdetail");
                            if (!bdPropsDataRuleIsDetail) {
                                // 发现基础资料属性的方案不是明细方案，可能数据有问题需要修复。
								processInfo.append(ResManager.loadKDString(
										"发现基础资料属性的方案不是明细方案，可能数据有问题需要修复。",
										"DataRuleCache_68", SYSTEM_TYPE, new Object[] {}));
                                // As above, one non-detail property scheme empties the entire
                                // result.
                                return new DataRuleInfo[0];
                            } else {
                                boolean enableDataRule = bdpropsDataRuleObj.getBoolean("enable");
                                if (!enableDataRule) {
                                    continue;
                                }
                                // The flag is set to true directly because the branch has just
                                // checked isdetail.
                                bdPropsDataRuleInfo.setDetail(true);
                                bdPropsDataRuleInfo.setNumber(bdpropsDataRuleObj.getString("number"));
                                bdPropsDataRuleInfo.setId(bdpropsDataRuleObj.getLong("id"));
                                bdPropsDataRuleInfo
                                    .setName(bdpropsDataRuleObj.getLocaleString("name"));
                                bdPropsDataRuleInfo.setAppId(
									bdpropsDataRuleObj.getString("bizapp.id"));
                                bdPropsDataRuleInfo
                                    .setDescription(bdpropsDataRuleObj.getString("description"));
                                bdPropsDataRuleInfo.setEntityNum(
                                    bdpropsDataRuleObj.getString("entity.id"));
                                bdPropsDataRuleInfo.setEnable(enableDataRule);
                                String ruleJson = bdpropsDataRuleObj.getString("rule");
                                if (StringUtils.isNotEmpty(ruleJson)) {
                                    FilterCondition filterCondition = SerializationUtils
                                        .fromJsonString(ruleJson, FilterCondition.class);
                                    bdPropsDataRuleInfo.setRule(filterCondition);
                                    bpdr.setDataRule(bdPropsDataRuleInfo);
                                    bdPropsDataRuleList.add(bpdr);
                                }
                            }
                        }
                    }
                    dri.setBdPropsDataRule(bdPropsDataRuleList);
                }
            }
            result.add(dri);
        }
        // Disabled outer schemes never reach this list because of the enabled-only filter added
        // above.
        return result.toArray(new DataRuleInfo[result.size()]);
    }

    /**
     * <pre>
     * 根据用户ID查询数据规则。
     * </pre>
     * 
     * @param userId
     *            用户ID
     * @return DataRulesInfo的数据规则集合形式。
     */
    @Deprecated
    public static DataRulesInfo queryUserDatatRules(Long userId) {
        // Reads one assignment record for the user; with several records loadSingle decides which
        // one is used.
        DynamicObject userDataRulesObj = BusinessDataServiceHelper.loadSingle("perm_userdatarules",
            "datarules",
            new QFilter[] {new QFilter("user", "=", userId)});
        if (userDataRulesObj == null) {
            return null;
        }
        // Null is returned both when the user has no record and when its collection reference is
        // empty.
        DynamicObject dataRulesObj = userDataRulesObj.getDynamicObject("datarules");
        if (dataRulesObj == null) {
            return null;
        }
        /* 重新加载下 entity */
        dataRulesObj = BusinessDataServiceHelper.loadSingle(dataRulesObj.getPkValue(),
            "perm_datarules",
            "id,bizapp,entity,datarule,modifier,modifytime,creator,createtime,number,name");
        // 集合
        DynamicObjectCollection entryDoc = dataRulesObj.getDynamicObjectCollection(ENTRYENTITY);
        if (CollectionUtils.isEmpty(entryDoc)) {
            return null;
        }
        DataRulesInfo dri = new DataRulesInfo();
        dri.setId((Long)dataRulesObj.getPkValue());
        dri.setNumber(dataRulesObj.getString("number"));
        dri.setName(dataRulesObj.getLocaleString("name"));
        List<DataRulesEntryInfo> entryInfos = new ArrayList<>(8);
        // Entries with a null or 0 rule id are skipped; the others are each fetched with a
        // separate queryDataRule call, and a disabled or missing rule leaves the entry in the list
        // without a DataRule.
        for (DynamicObject rowObj : entryDoc) {
            DataRulesEntryInfo drei = new DataRulesEntryInfo();
            drei.setAppId(rowObj.getString("bizapp.id"));
            drei.setEntityNum(rowObj.getString("entity.id"));
            Long dataRuleId = rowObj.getLong("datarule.id");
			if (dataRuleId == null || dataRuleId == 0) {
				continue;
			}
            DataRuleInfo[] queryDataRule = queryDataRule(
                new QFilter[] {new QFilter("id", "=", dataRuleId)});
            if (queryDataRule != null && queryDataRule.length > 0) {
                drei.setDataRule(queryDataRule[0]);
            }
            entryInfos.add(drei);
        }
        dri.setEntryInfos(entryInfos);
		return dri;
	}

	/**
	 * <pre>
	 * 查询用户配置的数据规则。即赋予用户的所有数据规则。
	 * </pre>
	 * 
	 * @param userId
	 *            用户ID
	 * @param pAppId
	 *            筛选条件： 业务应用ID。 为空或null 不筛选。
	 * @param pEntityNum
	 *            筛选条件： 实体标识。 为空或null 不筛选。
	 * @return DataRulesInfo的数据规则集合形式。
	 */
	public static AssignDataRulesInfo queryUserDataRules(Long userId, String pAppId, String pEntityNum) {
		// Every assignment record of the user is loaded, one per dimension object, together with
		// the fields of its dimension rows.
		DynamicObject[] arrUserDataRulesObj = BusinessDataServiceHelper.load("perm_userdatarules",
				"datarules" + ", "
				+ ENTRYENTITY + '.' + DIMTYPENUM
				+ ", " 
				+ ENTRYENTITY + '.' + DIMTYPE
				+ ", " 
				+ ENTRYENTITY + '.' + DIMOBJ
				+ ", " + ENTRYENTITY + '.'
				+ ISINCLUDESUB + " ",
				new QFilter[] {
				new QFilter("user", "=", userId) });
		if (arrUserDataRulesObj == null || arrUserDataRulesObj.length == 0) {
			return null;
		}
		AssignDataRulesInfo adri = new AssignDataRulesInfo();
		List<DataRulesDimAssignInfo> assignInfoList = adri.getAssignInfoList();
		List<Long> forQueryDataRulesObjIds = new ArrayList<>(8);
		// First pass: one DataRulesDimAssignInfo per usable record, holding only the collection id
		// plus dimension data; records with no collection reference or id are skipped.
		for (DynamicObject userDataRulesObj : arrUserDataRulesObj) {
			// "用户数据规则分配实体"不存在。理论上不会发生的事情。
			if (userDataRulesObj == null) {
				continue;
			}
			DynamicObject dataRulesObj = userDataRulesObj.getDynamicObject("datarules");
			// 引用的"数据规则实体"对象不存在，当作周边数据问题处理。
			if (dataRulesObj == null) {
				continue;
			}
			Long dataRulesObjId = (Long) dataRulesObj.getPkValue();
			if (dataRulesObjId == null) {
				// "数据规则方案" 理论上是不会发生的问题。
				continue;
			}
			// 收集需要批量查询的数据规则的ID。
			forQueryDataRulesObjIds.add(dataRulesObjId);
			DataRulesDimAssignInfo drdai = new DataRulesDimAssignInfo();
			assignInfoList.add(drdai);
			DataRulesInfo drsi = new DataRulesInfo();
			drdai.setDataRulesInfo(drsi);
			drsi.setId(dataRulesObjId);
			DynamicObjectCollection dimObjCol = userDataRulesObj.getDynamicObjectCollection(ENTRYENTITY);
			if (dimObjCol == null || dimObjCol.size() == 0) {
				continue;
			}
			// Only the first dimension row is read, matching userAssignDataRules, which writes one
			// dimension row per record.
			String dimTypeNumFromDB = dimObjCol.get(0).getString(DIMTYPENUM);
			String dimTypeFromDB = dimObjCol.get(0).getString(DIMTYPE);
			Long dimObjIdFromDB = dimObjCol.get(0).getLong(DIMOBJ_ID);
			Boolean isIncludeSubFromDB = dimObjCol.get(0).getBoolean(ISINCLUDESUB);
			// The map holds a single dimension object with its include-sub flag, e.g. {1001=true}.
			Map<Long, Boolean> dimObjInfo = new HashMap<Long, Boolean>(8);
			dimObjInfo.put(dimObjIdFromDB, isIncludeSubFromDB);
			drdai.setDimObjInfo(dimObjInfo);
			drdai.setDimType(dimTypeFromDB);
			drdai.setDimTypeNum(dimTypeNumFromDB);
		}
		// 根据ID 批量加载"数据规则实体"
		DynamicObject[] arrDataRulesObj = BusinessDataServiceHelper.load("perm_datarules",
				"id,bizapp,entity,datarule,modifier,modifytime,creator,createtime,number,name",
				new QFilter[] { new QFilter("id", "in", forQueryDataRulesObjIds) });
		// 给每个用户分配的数据规则赋值
		for (DynamicObject dataRulesObj : arrDataRulesObj) {
			// 查找该数据规则集合对应的分配信息。
			DataRulesDimAssignInfo drdai = null;
			// Linear search pairs each loaded collection with its assignment info; if two records
			// share a collection id, only the first one found is filled in.
			for (DataRulesDimAssignInfo tempDrdai : assignInfoList) {
				Long dataRulesObjId = (Long) dataRulesObj.getPkValue();
				if (dataRulesObjId.equals(tempDrdai.getDataRulesInfo().getId())) {
					drdai = tempDrdai;
					break;
				}
			}
			if (drdai == null) {
				continue;
			}
			// 集合
			DynamicObjectCollection entryDoc = dataRulesObj
					.getDynamicObjectCollection(ENTRYENTITY);
			// A collection without entries leaves its info holding just the id set in the first
			// pass.
			if (CollectionUtils.isEmpty(entryDoc)) {
				continue;
			}
			DataRulesInfo dri = drdai.getDataRulesInfo();
			String number = dataRulesObj.getString("number");
			dri.setId((Long) dataRulesObj.getPkValue());
			dri.setNumber(number);
			dri.setName(dataRulesObj.getLocaleString("name"));
			List<DataRulesEntryInfo> entryInfos = new ArrayList<>(8);
			for (DynamicObject rowObj : entryDoc) {
				DataRulesEntryInfo drei = new DataRulesEntryInfo();
				String appId = rowObj.getString("bizapp.id");
				String entityNum = rowObj.getString("entity.id");
				// Each filter applies only when non-empty. Example: pAppId "" and pEntityNum
				// "bill" keep every entry whose entity is "bill" in any application.
				if ((StringUtils.isNotEmpty(pAppId) && !pAppId.equals(appId)) || (StringUtils.isNotEmpty(pEntityNum)
						&& !pEntityNum.equals(entityNum))) {
					continue;
				}
				drei.setAppId(appId);
				drei.setEntityNum(entityNum);
				// The app and entity are set before this check, but an entry with no rule id is
				// skipped and never added to the list.
				Long dataRuleId = rowObj.getLong("datarule.id");
				if (dataRuleId == null || dataRuleId == 0) {
					continue;
				}
				// One queryDataRule call per entry; a disabled rule leaves the entry without a
				// DataRule but still listed.
				DataRuleInfo[] queryDataRule = queryDataRule(
						new QFilter[] { new QFilter("id", "=",
								dataRuleId) });
				if (queryDataRule != null && queryDataRule.length > 0) {
					drei.setDataRule(queryDataRule[0]);
				}
				entryInfos.add(drei);
			}
			dri.setEntryInfos(entryInfos);
		}
		return adri;
	}

	/**
	 * <pre>
	 * 查询用户配置的数据规则。即赋予用户的所有数据规则。
	 * </pre>
	 * 
	 * @param userId
	 *            用户ID
	 * @return 用户ID【userId】的用户分配规则集合。
	 */
	public static AssignDataRulesInfo queryUserDataRules(Long userId) {
		// Empty strings disable both the application and entity filters, so every entry of every
		// assignment is returned.
		return queryUserDataRules(userId, "", "");
	}
    /**
     * queryUserDataRules 带维度的赋予规则
     * @param userId
     * @param dimObjId
     * @param dimType
     */
    public static DataRulesInfo queryUserDataRules(Long userId, Long dimObjId, String dimType){
        // Delegates with isIncludeSub set to false.
        return queryUserDataRules( userId,  dimObjId,  dimType,false);
    }
    public static DataRulesInfo queryUserDataRules(Long userId, Long dimObjId, String dimType,boolean isIncludeSub) {
        // Records are matched on user, dimension type and dimension object through their entry
        // rows.
        DynamicObject[] arrUserDataRulesObj = BusinessDataServiceHelper.load("perm_userdatarules",
            "datarules" + ", "
                + ENTRYENTITY + '.' + DIMTYPENUM
                + ", "
                + ENTRYENTITY + '.' + DIMTYPE
                + ", "
                + ENTRYENTITY + '.' + DIMOBJ
                + ", " + ENTRYENTITY + '.'
                + ISINCLUDESUB + " ",
            new QFilter[] {
                new QFilter("user", "=", userId),
                new QFilter(ENTRYENTITY + '.' + DIMTYPE, "=", dimType),
                new QFilter(ENTRYENTITY + '.' + DIMOBJ, "=", dimObjId)
            });
        DataRulesInfo drsi = null;
        if (ArrayUtils.isEmpty(arrUserDataRulesObj)) {
            return null;
        }
        // setId runs once per usable record, so after the loop the id is that of the last one; it
        // is replaced below by the first loaded collection.
        drsi = new DataRulesInfo();
        List<Long> forQueryDataRulesObjIds = new ArrayList<>(8);
        for (DynamicObject userDataRulesObj : arrUserDataRulesObj) {
            // "用户数据规则分配实体"不存在。理论上不会发生的事情。
            if (userDataRulesObj == null) {
                continue;
            }
            DynamicObject dataRulesObj = userDataRulesObj.getDynamicObject("datarules");
            // 引用的"数据规则实体"对象不存在，当作周边数据问题处理。
            if (dataRulesObj == null) {
                continue;
            }
            Long dataRulesObjId = (Long)dataRulesObj.getPkValue();
            if (dataRulesObjId == null) {
                // "数据规则方案" 理论上不会发生的问题。
                continue;
            }
            // 收集需要批量查询的数据规则的ID。
            forQueryDataRulesObjIds.add(dataRulesObjId);
            drsi.setId(dataRulesObjId);
        }
        // 根据ID 批量加载"数据规则实体"
        DynamicObject[] arrDataRulesObj = BusinessDataServiceHelper.load("perm_datarules",
            "id,bizapp,entity,datarule,modifier,modifytime,creator,createtime,number,name",
            new QFilter[] {new QFilter("id", "in", forQueryDataRulesObjIds)});

        // When no collection loads, the object returned carries only the id set in the loop above
        // and no entries.
        if (ArrayUtils.isEmpty(arrDataRulesObj)) {
            return drsi;
        }
        // 给用户的数据规则赋值
        DynamicObject dataRulesObj = arrDataRulesObj[0];
        // 集合
        DynamicObjectCollection entryDoc = dataRulesObj.getDynamicObjectCollection(ENTRYENTITY);
        // A collection without entries gives null here, unlike the no-collection case above, which
        // returns the partly filled object.
        if (CollectionUtils.isEmpty(entryDoc)) {
            return null;
        }

        drsi.setId((Long)dataRulesObj.getPkValue());
        drsi.setNumber(dataRulesObj.getString("number"));
        drsi.setName(dataRulesObj.getLocaleString("name"));

        List<DataRulesEntryInfo> entryInfos = new ArrayList<>(8);
        // 收集数据规则ID，批量查询
        List<Long> forQueryDataRuleInfoIds = new ArrayList<>(8);
        for(DynamicObject rowObj : entryDoc){
            Long dataRuleId = rowObj.getLong("datarule.id");
            if (dataRuleId == null || dataRuleId == 0) {
                continue;
            }
            forQueryDataRuleInfoIds.add(dataRuleId);
        }
        DataRuleInfo[] queryDataRuleInfos = queryDataRule(  new QFilter[] {new QFilter("id", "in", forQueryDataRuleInfoIds)});
        // queryDataRule returns only enabled schemes, so if every referenced rule is disabled or
        // missing the whole result is null.
        if (ArrayUtils.isEmpty(queryDataRuleInfos)) {
            return null;
        }
        // Index the loaded rules by id so each entry finds its rule without another query.
        Map<Long, DataRuleInfo> dataRuleIdAndInfoMap = new HashMap<>(8);
        for(int i=0; i<queryDataRuleInfos.length;i++){
            if (queryDataRuleInfos[i] == null) {
                continue;
            }
            Long dataRuleId = queryDataRuleInfos[i].getId();
            if (dataRuleId == null || dataRuleId == 0) {
                continue;
            }
            dataRuleIdAndInfoMap.put(dataRuleId, queryDataRuleInfos[i]);
        }
        // Entries whose rule was not returned are still listed, without a DataRule; entries with
        // no rule id are left out.
        for (DynamicObject rowObj : entryDoc) {
            DataRulesEntryInfo drei = new DataRulesEntryInfo();
            String appId = rowObj.getString("bizapp.id");
            String entityNum = rowObj.getString("entity.id");
            drei.setAppId(appId);
            drei.setEntityNum(entityNum);
            Long dataRuleId = rowObj.getLong("datarule.id");
            if (dataRuleId == null || dataRuleId == 0) {
                continue;
            }
            DataRuleInfo dataRuleInfo = dataRuleIdAndInfoMap.get(dataRuleId);
            if(dataRuleInfo!=null){
                drei.setDataRule(dataRuleInfo);
            }
            entryInfos.add(drei);
        }
        drsi.setEntryInfos(entryInfos);
        return drsi;
    }


    /**
     * <pre>
     * 根据角色Id查询数据规则。
     * </pre>
     * 
     * @param roleId
     *            角色ID。
     * @return 角色roleId配置的完整的数据规则集合形式。 null: 表示找不到。
     */
    @Deprecated
    public static DataRulesInfo queryRoleDatatRules(String roleId) {
        return queryCommonRoleDataRules(roleId);
    }

    /**
     * <pre>
     * 根据普通角色Id查询数据规则。
     * </pre>
     * 
     * @param pComRoleId
     *            角色ID。
     * @return 角色配置的完整的数据规则集合形式。 null: 表示找不到。
     */
    public static DataRulesInfo queryCommonRoleDataRules(String pComRoleId) {
        // Resolves one role's collection into a DataRulesInfo; the loaders below call it once per
        // role, and it queries each entry's rule separately.
        DynamicObject roleDataRulesObj = BusinessDataServiceHelper.loadSingle("perm_roledatarules",
            "datarules",
            new QFilter[] {new QFilter("role", "=", pComRoleId)});
        // Null means the role has no record, the record has no collection, or the collection has
        // no entries.
        if (roleDataRulesObj == null) {
            return null;
        }
        DynamicObject dataRulesObj = roleDataRulesObj.getDynamicObject("datarules");
        if (dataRulesObj == null) {
            return null;
        }
        /* 重新加载下 entity */
        dataRulesObj = BusinessDataServiceHelper.loadSingle(dataRulesObj.getPkValue(),
            "perm_datarules",
            "id,bizapp,entity,datarule,modifier,modifytime,creator,createtime,number,name");
        // 集合
        DynamicObjectCollection entryDoc = dataRulesObj.getDynamicObjectCollection(ENTRYENTITY);
        if (CollectionUtils.isEmpty(entryDoc)) {
            return null;
        }
        DataRulesInfo dataRulesInfo = new DataRulesInfo();
        dataRulesInfo.setId((Long)dataRulesObj.getPkValue());
        dataRulesInfo.setNumber(dataRulesObj.getString("number"));
        dataRulesInfo.setName(dataRulesObj.getLocaleString("name"));
        List<DataRulesEntryInfo> entryInfos = new ArrayList<>(8);
        for (DynamicObject rowObj : entryDoc) {
            DataRulesEntryInfo drei = new DataRulesEntryInfo();
            // The "_id" forms read the stored keys without loading the referenced objects.
            drei.setAppId(rowObj.getString("bizapp_id"));
            drei.setEntityNum(rowObj.getString("entity_id"));
            Long dataRuleId = rowObj.getLong("datarule_id");
            StringBuilder processInfo = new StringBuilder();
            // The process text of each lookup is discarded; an entry whose rule is disabled or
            // missing is kept without a DataRule, which the loaders then skip.
            DataRuleInfo[] queryDataRule = queryDataRule(
                new QFilter[] {new QFilter("id", "=", dataRuleId)}, processInfo);
            if (ArrayUtils.isNotEmpty(queryDataRule)) {
                drei.setDataRule(queryDataRule[0]);
            }
            entryInfos.add(drei);
        }
        dataRulesInfo.setEntryInfos(entryInfos);
        return dataRulesInfo;
    }

    /**
     * <pre>
     * 用户数据规则分配（已废弃，始终返回 false）。
     * </pre>
     * 
     * @deprecated 废弃
     */
    @Deprecated
    public static boolean userAssignDataRules(Long userId, DataRulesInfo dataRulesInfo, String assignMode) {
        return userAssignDataRules(userId, dataRulesInfo, assignMode, null);
    }

    /**
     * <pre>
     * 用户数据规则分配（已废弃，始终返回 false）。
     * @deprecated 废弃
     * </pre>
     */
    @Deprecated
    public static boolean userAssignDataRules(Long userId, DataRulesInfo dataRulesInfo, String assignMode,
        StringBuilder processInfo) {
        return false;
    }

    /**
     * <pre>
     * 按维度对象分配用户数据规则。
     * 每个维度对象（dimObjInfo 的每一项）对应用户的一条分配记录（perm_userdatarules，维度在分录中），
     * 记录指向它自己的数据规则集合（perm_datarules）。
     * 增量：同一应用同一实体的分录改用新规则，否则新增分录；替换：先清空已有分录。
     * 取消：dataRulesInfo 为空时删除该维度对象的分配，否则移除相同应用+实体的分录，分录都移除后删除分配。
     * </pre>
     * 
     * @return true 执行成功。 false 执行失败（原因见 processInfo）。
     */
    public static boolean userAssignDataRules(Long userId, AssignDataRulesInfo assignDataRulesInfo, String assignMode,
        StringBuilder processInfo) {
        // A null processInfo is replaced locally, so failure reasons are then not visible to the
        // caller.
        if (processInfo == null) {
            processInfo = new StringBuilder();
        }
        if (userId == null) {
            processInfo.append(ResManager.loadKDString("userId不能为空。", "DataRuleCache_89", SYSTEM_TYPE, new Object[] {}));
            return false;
        }
        if (assignDataRulesInfo == null || CollectionUtils.isEmpty(assignDataRulesInfo.getAssignInfoList())) {
            processInfo.append(ResManager.loadKDString("assignDataRulesInfo的分配信息不能为空。", "DataRuleCache_90", SYSTEM_TYPE,
                new Object[] {}));
            return false;
        }
        // Every mode except cancel counts as assignment, including null or unknown codes; only
        // replace differs further below, by clearing existing entries.
        boolean isAdd = !AssignModEnum.ASSIGNMODE_CANCEL.getCode().equals(assignMode);
        /* 校验 */
        for (DataRulesDimAssignInfo drdai : assignDataRulesInfo.getAssignInfoList()) {
            if (drdai == null || drdai.getDimObjInfo() == null || drdai.getDimObjInfo().isEmpty()) {
                processInfo.append(ResManager.loadKDString("分配数据规则时，维度对象（dimObjInfo）不能为空。", "DataRuleCache_91", SYSTEM_TYPE,
                    new Object[] {}));
                return false;
            }
            DataRulesInfo dataRulesInfo = drdai.getDataRulesInfo();
            if (isAdd) {
                if (dataRulesInfo == null) {
                    processInfo.append(ResManager.loadKDString("分配数据规则时，dataRulesInfo不能为空。", "DataRuleCache_70", SYSTEM_TYPE,
                        new Object[] {}));
                    return false;
                }
                // An assignment needs at least one entry because every entry is written as an
                // application/entity/rule row.
                if (CollectionUtils.isEmpty(dataRulesInfo.getEntryInfos())) {
                    processInfo.append(ResManager.loadKDString("分配数据规则时，dataRulesInfo的分录entryInfos不能都为空。",
                        "DataRuleCache_71", SYSTEM_TYPE, new Object[] {}));
                    return false;
                }
                for (DataRulesEntryInfo drei : dataRulesInfo.getEntryInfos()) {
                    DataRuleInfo dri = drei.getDataRule();
                    if (dri == null) {
                        processInfo.append(ResManager.loadKDString("分配数据规则时，发现全部或部分实体的数据规则信息（DataRuleInfo）为空。",
                            "DataRuleCache_72", SYSTEM_TYPE, new Object[] {}));
                        return false;
                    }
                    // Collections must reference non-detail schemes, which hold the
                    // per-permission-item rows that the loaders read.
                    if (dri.isDetail()) {
                        processInfo.append(
                            ResManager.loadKDString("分配数据规则时，发现全部或部分实体的数据规则信息（DataRuleInfo）是明细方案，应为非明细，请调整。",
                                "DataRuleCache_73", SYSTEM_TYPE, new Object[] {}));
                        return false;
                    }
                }
            } else if (dataRulesInfo != null && CollectionUtils.isEmpty(dataRulesInfo.getEntryInfos())) {
                processInfo.append(ResManager.loadKDString("取消分配数据规则时，如果指定了dataRulesInfo，分录entryInfos不能为空。",
                    "DataRuleCache_74", SYSTEM_TYPE, new Object[] {}));
                return false;
            }
        }
        Date now = new Date();
        Long curUserId = Long.valueOf(RequestContext.get().getUserId());
        // Each key of the dimension-object map is handled on its own; its Boolean value is the
        // include-sub flag.
        for (DataRulesDimAssignInfo drdai : assignDataRulesInfo.getAssignInfoList()) {
            DataRulesInfo dataRulesInfo = drdai.getDataRulesInfo();
            for (Map.Entry<Long, Boolean> dimObj : drdai.getDimObjInfo().entrySet()) {
                Long dimObjId = dimObj.getKey();
                // Finds this user's record for one dimension type and dimension object; null means
                // none exists yet.
                DynamicObject userDataRulesObj = BusinessDataServiceHelper.loadSingle("perm_userdatarules",
                    "id,user,datarules," + ENTRYENTITY + '.' + DIMTYPENUM + ','
                        + ENTRYENTITY + '.' + DIMTYPE + ',' + ENTRYENTITY + '.' + DIMOBJ + ',' + ENTRYENTITY + '.' + ISINCLUDESUB,
                    new QFilter[] {new QFilter("user", "=", userId),
                        new QFilter(ENTRYENTITY + '.' + DIMTYPE, "=", drdai.getDimType()),
                        new QFilter(ENTRYENTITY + '.' + DIMOBJ, "=", dimObjId)});
                DynamicObject dataRulesObj = null;
                // The collection is loaded again by key with its entry fields listed, so
                // entryentity rows carry bizapp, entity and datarule.
                if (userDataRulesObj != null && userDataRulesObj.getDynamicObject("datarules") != null) {
                    dataRulesObj = BusinessDataServiceHelper.loadSingle(
                        userDataRulesObj.getDynamicObject("datarules").getPkValue(), "perm_datarules",
                        "id,bizapp,entity,datarule,modifier,modifytime,creator,createtime,number,name");
                }
                if (!isAdd) {
                    /* 取消分配 */
                    if (userDataRulesObj == null) {
                        // 找不到需要删除的记录，当作成功。
                        processInfo.append(ResManager.loadKDString("找不到需要删除的记录。", "DataRuleCache_75", SYSTEM_TYPE, new Object[] {}));
                        // A missing record counts as success for this dimension object; the
                        // message is still appended.
                        continue;
                    }
                    DynamicObjectCollection entDoc = dataRulesObj == null ? null : dataRulesObj.getDynamicObjectCollection(ENTRYENTITY);
                    // Objects.equals also matches rows where both sides are null, so entries
                    // without an application or entity can cancel such rows.
                    if (dataRulesInfo != null && entDoc != null) {
                        // 移除与本次取消的 业务应用+实体编码 相同的分录
                        Iterator<DynamicObject> iter = entDoc.iterator();
                        while (iter.hasNext()) {
                            DynamicObject entRow = iter.next();
                            for (DataRulesEntryInfo dataRulesEntryInfo : dataRulesInfo.getEntryInfos()) {
                                if (Objects.equals(entRow.getString("bizapp.id"), dataRulesEntryInfo.getAppId())
                                    && Objects.equals(entRow.getString("entity.id"), dataRulesEntryInfo.getEntityNum())) {
                                    iter.remove();
                                    break;
                                }
                            }
                        }
                    }
                    // The record and its collection are deleted when the whole assignment is
                    // cancelled or when no entries remain; otherwise only the collection is saved
                    // with its reduced entries.
                    if (dataRulesInfo == null || CollectionUtils.isEmpty(entDoc)) {
                        // 该维度对象的数据规则全部取消：删除分配及其数据规则集合
                        DeleteServiceHelper.delete("perm_userdatarules",
                            new QFilter[] {new QFilter("id", "=", userDataRulesObj.getPkValue())});
                        if (dataRulesObj != null) {
                            DeleteServiceHelper.delete("perm_datarules",
                                new QFilter[] {new QFilter("id", "=", dataRulesObj.getPkValue())});
                        }
                    } else {
                        dataRulesObj.set("modifier", curUserId);
                        dataRulesObj.set("modifytime", now);
                        SaveServiceHelper.save(new DynamicObject[] {dataRulesObj});
                    }
                    continue;
                }
                /* 分配：新建或找到该维度对象的分配记录 */
                if (userDataRulesObj == null) {
                    userDataRulesObj = BusinessDataServiceHelper.newDynamicObject("perm_userdatarules");
                    userDataRulesObj.set("user", userId);
                    DynamicObjectCollection dimDoc = userDataRulesObj.getDynamicObjectCollection(ENTRYENTITY);
                    DynamicObject dimRow = new DynamicObject(dimDoc.getDynamicObjectType());
                    dimRow.set(DIMTYPENUM, drdai.getDimTypeNum());
                    dimRow.set(DIMTYPE, drdai.getDimType());
                    dimRow.set(DIMOBJ, dimObjId);
                    dimDoc.add(dimRow);
                }
                // The include-sub flag is written to the matching dimension row of new and
                // existing records alike; Boolean.TRUE.equals turns a null value into false.
                for (DynamicObject dimRow : userDataRulesObj.getDynamicObjectCollection(ENTRYENTITY)) {
                    if (dimObjId.equals(dimRow.getLong(DIMOBJ_ID))) {
                        dimRow.set(ISINCLUDESUB, Boolean.TRUE.equals(dimObj.getValue()));
                    }
                }
                if (dataRulesObj == null) {
                    dataRulesObj = BusinessDataServiceHelper.newDynamicObject("perm_datarules");
                    dataRulesObj.set("creator", curUserId);
                    dataRulesObj.set("createtime", now);
                } else {
                    dataRulesObj.set("modifier", curUserId);
                    dataRulesObj.set("modifytime", now);
                }
                DynamicObjectCollection entDoc = dataRulesObj.getDynamicObjectCollection(ENTRYENTITY);
                if (AssignModEnum.ASSIGNMODE_REPLACE.getCode().equals(assignMode)) {
                    // 替换：直接替换掉已存在的分录
                    entDoc.clear();
                }
                // An entry whose scheme has no id creates a scheme, and newDataRule writes the new
                // id back into it; an entry with an id overwrites that stored scheme through
                // modifyDataRule.
                for (DataRulesEntryInfo drei : dataRulesInfo.getEntryInfos()) {
                    DataRuleInfo dri = drei.getDataRule();
                    Long dataRuleId = dri.getId();
                    if (dataRuleId == null) { // 新增数据规则方案
                        StringBuilder newDataRuleProcessInfo = new StringBuilder();
                        if (!newDataRule(dri, newDataRuleProcessInfo)) {
                            processInfo.append(newDataRuleProcessInfo);
                            // Dimension objects handled earlier in this call are already saved
                            // when a later scheme failure returns false here.
                            return false;
                        }
                        dataRuleId = dri.getId();
                    } else { // 修改数据规则方案
                        StringBuilder modifyDataRuleProcessInfo = new StringBuilder();
                        if (!modifyDataRule(dataRuleId, dri, modifyDataRuleProcessInfo)) {
                            processInfo.append(modifyDataRuleProcessInfo);
                            return false;
                        }
                    }
                    // 一个维度对象下同一应用同一实体只有一条分录
                    boolean newFindInOld = false;
                    for (DynamicObject rowObj : entDoc) {
                        if (Objects.equals(rowObj.getString("bizapp.id"), drei.getAppId())
                            && Objects.equals(rowObj.getString("entity.id"), drei.getEntityNum())) {
                            rowObj.set("datarule", dataRuleId);
                            newFindInOld = true;
                            break;
                        }
                    }
                    if (!newFindInOld) {
                        DynamicObject rowObj = new DynamicObject(entDoc.getDynamicObjectType());
                        rowObj.set("bizapp", drei.getAppId());
                        rowObj.set("entity", drei.getEntityNum());
                        rowObj.set("datarule", dataRuleId);
                        entDoc.add(rowObj);
                    }
                }
                /* 赋予编码、名称 */
                if (StringUtils.isNotEmpty(dataRulesInfo.getNumber())) {
                    dataRulesObj.set("number", dataRulesInfo.getNumber());
                }
                if (dataRulesInfo.getName() != null) {
                    dataRulesObj.set("name", dataRulesInfo.getName());
                }
                /* 保存数据规则集合，再保存用户数据规则分配 */
                SaveServiceHelper.save(new DynamicObject[] {dataRulesObj});
                userDataRulesObj.set("datarules", dataRulesObj.getPkValue());
                SaveServiceHelper.save(new DynamicObject[] {userDataRulesObj});
            }
        }
        return true;
    }

    /**
     * <pre>
     * 角色数据规则分配
     * </pre>
     * 
     * @param roleId
     *            角色id。
     * @param dataRulesInfo
     *            数据规则方案包括：多实体。 注意： 取消分配时如果数据规则集合为空，则表示删除该角色已配置的数据规则集合。 增量或替换模式，如果赋予的方案的分录为空,
     *            则返回 false。
     * @return true 执行成功。 flase 执行失败。
     */

	public static boolean roleAssignDataRules(String roleId, DataRulesInfo dataRulesInfo, String assignMode,
			StringBuilder processInfo) {
		// A null processInfo is replaced locally, so failure reasons are then not visible to the
		// caller.
		if (processInfo == null) {
			processInfo = new StringBuilder();
		}
		if (roleId == null) {
			processInfo.append(ResManager.loadKDString("roleId不能为空。", "DataRuleCache_83", SYSTEM_TYPE, new Object[] {}));
			return false;
		}
		// Every mode except cancel counts as assignment; below, only replace and increment change
		// entries, so another code changes just the number and name.
		boolean isAdd = true;
		if (AssignModEnum.ASSIGNMODE_CANCEL.getCode().equals(assignMode)) {
			isAdd = false;
		}
		if (isAdd) {
			if (dataRulesInfo == null) {
				processInfo.append(ResManager.loadKDString("分配数据规则时，dataRulesInfo不能为空。", "DataRuleCache_70", SYSTEM_TYPE,
						new Object[] {}));
				return false;
			}
			List<DataRulesEntryInfo> entryInfos = dataRulesInfo.getEntryInfos();
			if (CollectionUtils.isEmpty(entryInfos)) {
				processInfo.append(ResManager.loadKDString("分配数据规则时，dataRulesInfo的分录entryInfos不能都为空。",
						"DataRuleCache_71", SYSTEM_TYPE, new Object[] {}));
				return false;
			}
			/************************************************************************
			 * 校验 DataRuleInfo
			 ************************************************************************/
			for (DataRulesEntryInfo drei : entryInfos) {
				DataRuleInfo dri = drei.getDataRule();
				if (dri == null) {
					processInfo.append(ResManager.loadKDString("分配数据规则时，发现全部或部分实体的数据规则信息（DataRuleInfo）为空。",
							"DataRuleCache_72", SYSTEM_TYPE, new Object[] {}));
					return false;
				}
				if (dri.isDetail()) {
					processInfo.append(
							ResManager.loadKDString("分配数据规则时，发现全部或部分实体的数据规则信息（DataRuleInfo）是明细方案，应为非明细，请调整。",
									"DataRuleCache_73", SYSTEM_TYPE, new Object[] {}));
					return false;
				}
			}
		} else if (dataRulesInfo != null) {
			List<DataRulesEntryInfo> entryInfos = dataRulesInfo.getEntryInfos();
			if (CollectionUtils.isEmpty(entryInfos)) {
				processInfo.append(ResManager.loadKDString("取消分配数据规则时，如果指定了dataRulesInfo，分录entryInfos不能为空。",
						"DataRuleCache_74", SYSTEM_TYPE, new Object[] {}));
				return false;
			}
		}
		/************************************************************************
		 * 校验 结束
		 ************************************************************************/
		Date now = new Date(); // 共用的时间
		// A role has at most one record read here; loadSingle returns it or null.
		DynamicObject roleDataRuleObj = BusinessDataServiceHelper.loadSingle("perm_roledatarules",
				"id,datarules,role,modifier,modifytime,createtime,creator",
				new QFilter[] { new QFilter("role", "=", roleId) });
		// The id of the operator performing the assignment, not of a user receiving rules.
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		if (!isAdd) {
			if (roleDataRuleObj == null) {
				// 找不到需要删除的记录。
				processInfo.append(ResManager.loadKDString("找不到需要删除的记录。", "DataRuleCache_75", SYSTEM_TYPE, new Object[] {}));
				// Cancelling an assignment that does not exist reports success with a message.
				return true;
			}
			DynamicObject dataRulesObj = roleDataRuleObj.getDynamicObject("datarules");
			/* 重新加载下 entity */
			dataRulesObj = BusinessDataServiceHelper.loadSingle(dataRulesObj.getPkValue(),
					"perm_datarules",
					"id,bizapp,entity,datarule,modifier,modifytime,creator,createtime,number,name");
			// A record whose collection can no longer be loaded is deleted and counted as success.
			if (dataRulesObj == null) {
				DeleteServiceHelper.delete("perm_roledatarules",
						new QFilter[] { new QFilter("role", "=", roleId) });
				processInfo.append(
						ResManager.loadKDString("发现数据规则集合的引用不存在，可能已被删除。", "DataRuleCache_76", SYSTEM_TYPE, new Object[] {}));
				return true;
			}
			DynamicObjectCollection entDoc = dataRulesObj.getDynamicObjectCollection(ENTRYENTITY);
			// A collection that already has no entries is deleted before the mode-specific
			// handling below.
			if (CollectionUtils.isEmpty(entDoc)) {
				DeleteServiceHelper.delete("perm_datarules",
						new QFilter[] { new QFilter("id", "=", dataRulesObj.getPkValue()) });
			}
			// Only the role record is deleted here; the collection itself is removed above only
			// when it already had no entries.
			if (dataRulesInfo == null) {
				// 角色下所有的数据规则清空。
				DeleteServiceHelper.delete("perm_roledatarules",
						new QFilter[] { new QFilter("role", "=", roleId) });
				processInfo.append(ResManager.loadKDString("角色下所有数据规则清空成功。", "DataRuleCache_84", SYSTEM_TYPE, new Object[] {}));
				return true;
			} else {
				/* 需要删除的数据规则*/
				// 移除与本次取消的 业务应用+实体编码 相同的分录
				List<DataRulesEntryInfo> entryInfos = dataRulesInfo.getEntryInfos();
				// Rows without an application or entity are removed as soon as they are reached,
				// whatever the requested entries; rows matching a requested application and entity
				// are removed too.
				Iterator<DynamicObject> iter = entDoc.iterator();
				while (iter.hasNext()) {
					DynamicObject entRow = iter.next();
					for (DataRulesEntryInfo dataRulesEntryInfo : entryInfos) {
						String appId1 = entRow.getString("bizapp.id");
						String entityNum1 = entRow.getString("entity.id");
						if (StringUtils.isEmpty(appId1) || StringUtils.isEmpty(entityNum1)) {
							//这个是脏数据，理论上要清除的。
							iter.remove();
							break;
						}
						String appId2 = dataRulesEntryInfo.getAppId();
						String entityNum2 = dataRulesEntryInfo.getEntityNum();
						if (appId1.equals(appId2) && entityNum1.equals(entityNum2)) {
							iter.remove();
							break;
						}
					}
				}
				/* 执行保存*/
				try (TXHandle txHandle = TX.required()) {
					try {
						// When every row was removed, both the collection and the role record go;
						// otherwise only the trimmed collection is saved.
						if (CollectionUtils.isEmpty(entDoc)) {
							DeleteServiceHelper.delete("perm_datarules", new QFilter[] {
									new QFilter("id", "=", dataRulesObj.getPkValue()) });
							DeleteServiceHelper.delete("perm_roledatarules", new QFilter[] {
									new QFilter("role", "=", roleId) });
						} else {
							SaveServiceHelper.save(new DynamicObject[] { dataRulesObj });
						}
					} catch (Exception e) {
						logger.error("角色数据规则保存发生异常：", e);
						txHandle.markRollback();
						return false;
					}
				}
			}
		} else {
			DynamicObject dataRulesObj = null;
			/********************************************************************** 1、角色还没有数据规则分配记录时，新建。
			 **********************************************************************/
			if (roleDataRuleObj == null) {
				roleDataRuleObj = BusinessDataServiceHelper.newDynamicObject("perm_roledatarules");
				roleDataRuleObj.set("role", roleId);
				dataRulesObj = BusinessDataServiceHelper
						.newDynamicObject("perm_datarules");
				DynamicObjectCollection entDoc = dataRulesObj
						.getDynamicObjectCollection(ENTRYENTITY);
				DynamicObjectType rowType = entDoc.getDynamicObjectType();
				List<DataRulesEntryInfo> entryInfos = dataRulesInfo.getEntryInfos();
				for (DataRulesEntryInfo drei : entryInfos) {
					DynamicObject rowObj = new DynamicObject(rowType);
					rowObj.set("bizapp", drei.getAppId());
					rowObj.set("entity", drei.getEntityNum());
					DataRuleInfo dri = drei.getDataRule();
					if (dri == null) {
						continue;
					}
					Long dataRuleId = dri.getId();
					// A scheme without an id is created and its new id read back; a scheme with an
					// id is overwritten with the supplied content.
					if (dataRuleId == null) { // 新增数据规则
                        StringBuilder newDataRuleProcessInfo = new StringBuilder();
						// A creation or update failure stops the assignment and is reported
						// through processInfo, in every mode.
						if (!newDataRule(dri, newDataRuleProcessInfo)) {
							processInfo.append(newDataRuleProcessInfo);
							return false;
						}
						dataRuleId = dri.getId();
					} else { // 修改数据规则
                        StringBuilder modifyDataRuleProcessInfo = new StringBuilder();
                        if (!modifyDataRule(dataRuleId, dri, modifyDataRuleProcessInfo)) {
                            processInfo.append(modifyDataRuleProcessInfo);
                            return false;
                        }
                    }
					rowObj.set("datarule", dataRuleId);
					entDoc.add(rowObj);
				}
				dataRulesObj.set("creator", userId);
				dataRulesObj.set("createtime", now);
				// New collections are stored enabled with status "C", like new schemes in
				// newDataRule.
				dataRulesObj.set("status", "C");
				dataRulesObj.set("enable", "1");
				roleDataRuleObj.set("creator", userId);
				roleDataRuleObj.set("createtime", now);
			} else {
				/********************************************************************** 2、重新赋值   替换/增量 
				 **********************************************************************/
				dataRulesObj = roleDataRuleObj.getDynamicObject("datarules");
				/* 重新加载下 entity */
				dataRulesObj = BusinessDataServiceHelper.loadSingle(dataRulesObj.getPkValue(),
						"perm_datarules",
						"id,bizapp,entity,datarule,modifier,modifytime,creator,createtime,number,name");
				DynamicObjectCollection entDoc = dataRulesObj
						.getDynamicObjectCollection(ENTRYENTITY);
				DynamicObjectType rowType = entDoc.getDynamicObjectType();
				List<DataRulesEntryInfo> entryInfos = dataRulesInfo.getEntryInfos();
				// Replace discards all existing rows and writes one row per supplied entry.
				if (AssignModEnum.ASSIGNMODE_REPLACE.getCode().equals(assignMode)) {
					/****************
					 * 替换
					 ***************/
					// 表示直接替换掉已存在的角色数据规则
					entDoc.clear();
					for (DataRulesEntryInfo drei : entryInfos) {
						DynamicObject rowObj = new DynamicObject(rowType);
						rowObj.set("bizapp", drei.getAppId());
						rowObj.set("entity", drei.getEntityNum());
						DataRuleInfo dri = drei.getDataRule();
						if (dri == null) {
							continue;
						}
						Long dataRuleId = dri.getId();
						if (dataRuleId == null) { // 新增数据规则
                            StringBuilder newDataRuleProcessInfo = new StringBuilder();
                            if (!newDataRule(dri, newDataRuleProcessInfo)) {
                                processInfo.append(newDataRuleProcessInfo);
                                return false;
                            }
							dataRuleId = dri.getId();
						} else { // 修改数据规则
                            StringBuilder modifyDataRuleProcessInfo = new StringBuilder();
							if (!modifyDataRule(dataRuleId, dri, modifyDataRuleProcessInfo)) {
								processInfo.append(modifyDataRuleProcessInfo);
								return false;
							}
                        }
						rowObj.set("datarule", dataRuleId);
						entDoc.add(rowObj);
					}
				} else if (AssignModEnum.ASSIGNMODE_INCREMENT.getCode().equals(assignMode)) {
					/****************
					 * 增量 一个角色下同一应用同一实体没有第二条的
					 ***************/
					for (DataRulesEntryInfo drei : entryInfos) {
						String appIdNew = drei.getAppId();
						String entNumNew = drei.getEntityNum();
						DataRuleInfo dri = drei.getDataRule();
						if (dri == null) {
							continue;
						}
						Long dataRuleId = dri.getId();
						if (dataRuleId == null) { // 1、新增数据规则方案
                            StringBuilder newDataRuleProcessInfo = new StringBuilder();
							boolean newDataRule = newDataRule(dri, newDataRuleProcessInfo);
							if (!newDataRule) {
								// 创建数据规则方案失败。
								processInfo.append(newDataRuleProcessInfo);
								return false;
							}
							dataRuleId = dri.getId();
						} else { // 2、修改数据规则方案
                            StringBuilder modifyDataRuleProcessInfo = new StringBuilder();
							boolean modifyDataRule = modifyDataRule(dataRuleId, dri, modifyDataRuleProcessInfo);
							if (!modifyDataRule) {
								// 修改数据规则方案失败。
								processInfo.append(modifyDataRuleProcessInfo);
								return false;
							}
						}
						boolean newFindInOld = false;
						for (DynamicObject rowObj : entDoc) {
							String appIdOld = rowObj.getString("bizapp.id");
							String entNumOld = rowObj.getString("entity.id");
							if (StringUtils.isEmpty(appIdOld) || StringUtils.isEmpty(entNumOld)) {
								continue;
							}
							if (appIdOld.equals(appIdNew) && entNumOld.equals(entNumNew)) {
								rowObj.set("datarule", dataRuleId);
								newFindInOld = true;
								break;
							}
						}
						if (!newFindInOld) {
							// 已有分录中没有相同的业务应用和实体编码，则新增分录
							DynamicObject rowObj = new DynamicObject(rowType);
							rowObj.set("bizapp", drei.getAppId());
							rowObj.set("entity", drei.getEntityNum());
							rowObj.set("datarule", dataRuleId);
							entDoc.add(rowObj);
						}
					}
					dataRulesObj.set("modifier", userId);
					dataRulesObj.set("modifytime", now);
				}
				// The role record is stamped as modified in every mode that reaches here,
				// including modes that changed no entries.
				roleDataRuleObj.set("modifier", userId);
				roleDataRuleObj.set("modifytime", now);
			}
			/********************************************************************** 3、赋予编码、名称
			 **********************************************************************/
			String number = dataRulesInfo.getNumber();
			if (StringUtils.isNotEmpty(number)) {
				dataRulesObj.set("number", number);
			}
			ILocaleString name = dataRulesInfo.getName();
			if (name != null) {
				dataRulesObj.set("name", name);
			}
			/********************************************************************** 4、保存数据规则集合
			 **********************************************************************/
			SaveServiceHelper.save(new DynamicObject[] { dataRulesObj });
			/********************************************************************** 5、保存角色数据规则
			 **********************************************************************/
			roleDataRuleObj.set("datarules", dataRulesObj.getPkValue());
			SaveServiceHelper.save(new DynamicObject[] { roleDataRuleObj });
		}
		return true;
	}

    /**
     * <pre>
     * 根据用户ID获取某个应用，某个单据的数据规则。
     * </pre>
     * 
     * @param userId
     * @param appId
     * @param entityNum
     * @param permItemId 权限项ID，可以为null
     * @param customParam 自定义扩展的入参
     * @return QFilter，可能为null。过滤条件中的key和value就是某字段，字段对应的值。
     * 
     */
    public static QFilter getDataRule(long userId, String appId, String entityNum, String permItemId, Map<String, Object> customParam) {
        // 自定义扩展数据规则接口
        CustomPermServInfo customServInfo = CustomPermServInfo.getCustPermServInfo(appId, customParam);
        // When a custom service is registered for the application, its filter either replaces the
        // platform result (skipPlatformImp) or is joined to it; without one, only the platform
        // result is used.
        if (customServInfo != null) {
            String servFactory = customServInfo.getServiceFactory();
            String servName = customServInfo.getServiceName();
            String appNum = customServInfo.getAppNum();
            boolean skipPlatformImp = customServInfo.isSkipPlatformImp();
            boolean isAnd = customServInfo.isAnd();
            String servAppNum = customServInfo.getServAppNum();
            Object customResult = null;
            try {
                // The lookup is inside the try, so a lookup failure is logged below and the
                // platform result is returned.
                DispatchService service = ServiceLookup.lookup(DispatchService.class, servAppNum);
                customResult = service.invoke(servFactory, servName, METHOD_GET_DATA_RULE,
                    new Object[] {userId, appId, entityNum, permItemId, customParam});
                // A result that is not a QFilter throws a ClassCastException, which is caught
                // below and falls back to the platform result.
                QFilter customQFilter = (QFilter)customResult;
                if (skipPlatformImp) {
                    return customQFilter;
                }
                QFilter standardResult = getDataRule(userId, appId, entityNum, permItemId);
                // Null means no restriction from that side, so the other side is returned alone
                // instead of being combined with null.
                if (standardResult == null) {
                    return customQFilter;
                } else if (customQFilter == null) {
                    return standardResult;
                }
                QFilter finalQFilter = null;
                // Example: platform org in (1,2) and custom creator = 5 give both conditions under
                // AND, or either one under OR.
                if (isAnd) {
                    finalQFilter = standardResult.and(customQFilter);
                } else {
                    finalQFilter = standardResult.or(customQFilter);
                }
                return finalQFilter;
			} catch (Exception e) {
				// 调用业务应用（{}）的自定义扩展数据规则(getDataRule)失败，请检查注册的服务是否正确。
				String errorMsg = getMessage1() + appNum
						+ ResManager.loadKDString("）的自定义扩展数据规则(getDataRule)失败，请检查注册的服务是否正确。", "DataRuleCache_85",
								SYSTEM_TYPE, new Object[] {})
						+ e.getMessage();
				// Only the message is logged, without the stack trace.
				logger.error(errorMsg);
			}
        }
		return getDataRule(userId, appId, entityNum, permItemId); // 没有自定义扩展规则。
    }

    /**
     * <pre>
     * 根据用户ID获取某个应用，某个单据的数据规则。
     * </pre>
     * 
     * @param userId
     * @param appId
     * @param entityNum
     * @return QFilter，可能为null。过滤条件中的key和value就是某字段，字段对应的值。
     * 
     */
    public static QFilter getDataRule(long userId, String appId, String entityNum, String permItemId) {
        // 参数合法性校验
        if (userId == 0 || StringUtils.isEmpty(entityNum)) {
            // A zero user id or empty entity returns null, which callers treat as no data rule.
            return null;
        }
        String type = CacheMrg.getType4DataRuleObj();
        // 补齐appId
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // 校验正确的appId
        String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
        // ************************************
        String key = buildCacheKey(METHOD_GET_DATA_RULE, userId, checkPermAppId, entityNum, permItemId);
        QFilter resultFilter = null;
        // ************************************
        // 缓存规则
        DataRuleResult drr = null;
        // A key never filled means load; a filled key holds either a serialized DataRuleResult or
        // the marker written by CacheMrg.loaded, which leaves drr null.
        String value = CacheMrg.getCache(type, key);
        boolean needLoad = false;
        if (CacheMrg.isLoaded(value)) {
            if (CacheMrg.isData(value)) {
                drr = SerializationUtils.fromJsonString(value, DataRuleResult.class);
            }
        } else {
            needLoad = true;
        }
        if (needLoad) {
            // A load that finds nothing stores the marker, so later calls skip the load until the
            // cache is cleared.
            drr = loadDataRule(userId, checkPermAppId, entityNum, permItemId);
            if (drr == null) {
                CacheMrg.loaded(type, key);
                return null; //说明没有规则
            }
            CacheMrg.putCache(type, key, SerializationUtils.toJsonString(drr));
        }
        // 管控维度是否变化，兼容之前开闭的管控
        boolean isNeedDimCtrlNow = StringUtils.isNotEmpty(PermCommonUtil.getCheckPermDimObjFieldKey(entityNum));
        if (drr != null && drr.isNeedDimCtrl() != isNeedDimCtrlNow) {
            // 管控维度变化了，需要重新加载并刷新缓存
            drr = loadDataRule(userId, checkPermAppId, entityNum, permItemId);
            if (drr == null) {
                CacheMrg.loaded(type, key);
                return null; //说明没有规则
            }
            CacheMrg.putCache(type, key, SerializationUtils.toJsonString(drr));
        }
        /***************************************
        * 转QFilter
        ***************************************/
        resultFilter = PermCommonUtil.convertDataRuleResultToQFilter(drr,userId, appId, entityNum);
		if (resultFilter != null) {
			String filterInfo = String.format(
					ResManager.loadKDString("原始的数据规则（新）:", "DataRuleCache_39", SYSTEM_TYPE, new Object[] {}) + MESSAGE_3,
					resultFilter.toCurrentString(), userId, appId, entityNum, permItemId);
			logger.info(filterInfo);
			// The converted filter is adjusted for the entity by convertQFilter; both forms are
			// logged with the user, app, entity and permission item.
			resultFilter = PermCommonUtil.convertQFilter(entityNum, resultFilter);
			String filterInfoAfter = String.format(getMessage2() + MESSAGE_3, resultFilter.toCurrentString(), userId,
					appId, entityNum, permItemId);
			logger.info(filterInfoAfter);
		}
        return resultFilter;
    }

    /**
     * <pre>
     * 构建DataRuleCache缓存的key
     * </pre>
     * 
     * @param method
     * @param userId
     * @param appId
     * @param entityNum
     * @return key
     */
    public static String buildCacheKey(String method, long userId, String appId, String entityNum, String permItemId) {
        // Example: ("getDataRule", 7, "app1", "bill", null) gives "getDataRule_7_app1_bill_null";
        // removeCache must build the same string to clear an entry.
        return String.format("%s_%s_%s_%s_%s", method, String.valueOf(userId), appId, entityNum, permItemId);
    }
    /**
     * The key ends with the list's own string form, e.g. "[1, 2]", "[]" for an empty list, or
     * "null" when the list is null.
     */
    private static String buildCacheKey(String method, long userId, String appId, String entityNum, String permItemId, List<Long> dimObjIds) {
        String dimObjIdsInfo = "";
        if (dimObjIds != null && !dimObjIds.isEmpty()) {
            dimObjIdsInfo = Arrays.toString(dimObjIds.toArray());
        } else {
            dimObjIdsInfo = "null";
        }
        return String.format("%s_%s_%s_%s_%s_%s", method, String.valueOf(userId), appId, entityNum, permItemId, dimObjIds);
    }


    /**
     * <pre>
     * 构建带属性标识、维度Id集合及标记的缓存key
     * </pre>
     */
    public static String buildCacheKey(String method, long userId, String appId, String entityNum, String propKey, String permItemId, List<Long>  dimObjIds, boolean booleanValue) {
        // 这个key是用户加所有维度Id加标识
        String dimObjIdsInfo = "";
        // A null or empty list both become "null", so those two calls share a cache entry.
        // Example: ids [3,4] and flag true give "..._propKey_item_[3, 4]_true".
        if (dimObjIds != null && !dimObjIds.isEmpty()) {
            dimObjIdsInfo = Arrays.toString(dimObjIds.toArray());
        } else {
            dimObjIdsInfo = "null";
        }
        return String.format("%s_%s_%s_%s_%s_%s_%s_%s", method, String.valueOf(userId), appId, entityNum, propKey, permItemId, dimObjIdsInfo, booleanValue);
    }
    /**
     * Entities with a dimension field key load per-role results tagged with dimension objects;
     * others load results without dimension tags.
     */
    private static DataRuleResult loadDataRule(long userId, String checkPermAppId, String entityNum, String permItemId) {
        DataRuleResult result = null;
        // 未指定权限项时使用默认权限项
        if (StringUtils.isEmpty(permItemId)) {
            // A null or empty permission item is replaced before the load so that the lookups
            // compare against a real id.
            permItemId = "47150e89000000ac";
        }
        // 单据有管控维度时按维度加载
        String checkPermDimObjFieldKey = PermCommonUtil.getCheckPermDimObjFieldKey(entityNum);
        if (StringUtils.isNotEmpty(checkPermDimObjFieldKey)) {
            result = loadDataRuleWithDim(userId, checkPermAppId, entityNum, permItemId);
        } else {
            result = loadDataRuleWithoutDim(userId, checkPermAppId, entityNum, permItemId);
        }
        return result;
    }

    /**
     * Collects at most one rule per role for the entity and permission item, each tagged with that
     * role's dimension-object/include-sub map, and appends user data permissions when the item is
     * the default one.
     */
    private static DataRuleResult loadDataRuleWithDim(long userId, String checkPermAppId, String entityNum,
        String permItemId) {
        DataRuleResult userDataPermResult = null;
        // User data permissions are added only for the default permission item.
        if (permItemId.equals("47150e89000000ac")) {
            userDataPermResult = DataPermissionCache.loadUserDataPermWithDimObj(userId, checkPermAppId, entityNum);
        }
		Set<String> roleIds = UserRoleCache.getRolesByUserId(Long.valueOf(userId));
		if (CollectionUtils.isEmpty(roleIds)) {
			// With no roles, the user result alone is returned, which may be null.
			return userDataPermResult;
		}
        // 角色分配的维度及是否包含下级信息
        Map<String, Map<Long, Boolean>> roleDimObjAssignMapSimple = UserRoleCache.getRoleDimObjAssignMapSimple(userId);
        DataRuleResult drr = new DataRuleResult();
        drr.setNeedDimCtrl(true);
        List<DataRuleSingleResult> singleResultList = drr.getSingleResultList();
        for (String roleId : roleIds) {
            DataRulesInfo queryRoleDataRules = queryCommonRoleDataRules(roleId);
			if (queryRoleDataRules == null) {
				continue;
			}
            List<DataRulesEntryInfo> entryInfos = queryRoleDataRules.getEntryInfos();
			if (CollectionUtils.isEmpty(entryInfos)) {
				continue;
			}
            for (DataRulesEntryInfo drei : entryInfos) {
                if (drei == null) {
					continue;
				}
                // Only entries for the resolved application and the requested entity are
                // considered.
                if (checkPermAppId.equals(drei.getAppId()) && entityNum.equals(drei.getEntityNum())) {
                    DataRuleInfo dataRule = drei.getDataRule();
					if (dataRule == null) {
						continue;
					}
                    List<PermItemsDataRule> pidrList = dataRule.getPermItemsDataRule();
					if (CollectionUtils.isEmpty(pidrList)) {
						continue;
					}
                    boolean foundPermItem = false;
                    for (PermItemsDataRule pidr : pidrList) {
                        if (pidr == null) {
							continue;
						}
                        if (permItemId.equals(pidr.getPermItemId())) {
                            Map<Long, Boolean> dimObjInfo = roleDimObjAssignMapSimple.get(roleId);
                            DataRuleSingleResult drsr = new DataRuleSingleResult();
                            drsr.setDimObjIncludeSubInfo(dimObjInfo);
                            FilterCondition fc = pidr.getDataRule().getRule();
                            // A rule whose filter text and serialized form are both empty is
                            // skipped and the search for this role goes on.
                            String filterJson = fc.getFilter();
							if (StringUtils.isEmpty(filterJson)) {
								filterJson = SerializationUtils.toJsonString(fc);
								if (StringUtils.isEmpty(filterJson)) {
									continue;
								}
							}
                            drsr.setFilterJson(filterJson);
                            singleResultList.add(drsr);
                            foundPermItem = true;
                            break;
                        }
                    }
                    // After the first hit, the rest of this role's entries are skipped, so a role
                    // contributes at most one single result.
                    if (foundPermItem) {
						break;
					}
                }
            }
        }
        // Null is returned only when there is no user result and no role rule; a user result with
        // empty role results still yields drr.
        if (userDataPermResult != null) {
			List<DataRuleSingleResult> userDataPermSingleResultList = userDataPermResult.getSingleResultList();
			if (!CollectionUtils.isEmpty(userDataPermSingleResultList)) {
				drr.getSingleResultList().addAll(userDataPermSingleResultList);
			}
		} else if (singleResultList.isEmpty()) {
			return null;
		}
        return drr;
    }
        private static DataRuleResult loadDataRuleWithoutDim(long userId, String checkPermAppId, String entityNum,
            String permItemId) {
                // Passes no dimension objects, so roles are not narrowed by dimension.
                return loadDataRuleWithoutDim(userId, checkPermAppId, entityNum, permItemId, null);
            }

    /**
     * Unlike the dimension version, every matching permission item row of every matching entry of
     * every role contributes one single result, and none is tagged with dimension objects.
     */
    private static DataRuleResult loadDataRuleWithoutDim(long userId, String checkPermAppId, String entityNum, String permItemId, List<Long> dimObjIds) {
        // 未指定权限项时使用默认权限项
        if (StringUtils.isEmpty(permItemId)) {
            // The default id is substituted here too, because getDataRuleWithoutDim also calls
            // this overload directly.
            permItemId = "47150e89000000ac";
        }
        DataRuleResult drr = new DataRuleResult();
        drr.setNeedDimCtrl(false);
        DataRuleResult userDataPermResult = null;
        if (permItemId.equals("47150e89000000ac")) {
            userDataPermResult = DataPermissionCache.loadUserDataPermWithoutDimObj(userId, checkPermAppId, entityNum, dimObjIds);
        }
		// The dimension type derived from the entity, together with dimObjIds, decides which of
		// the user's roles apply.
		String dimTypeEntType = PermCommonUtil.getDimTypeByEntityNum(entityNum);
		Set<String> roleIds = UserRoleCache.getRolesByUserId(Long.valueOf(userId), dimObjIds, dimTypeEntType);
		if (CollectionUtils.isEmpty(roleIds)) {
			// With no roles the user result is returned alone; with roles an empty drr can be
			// returned instead of null.
			return userDataPermResult;
		}
		List<FilterCondition> filterCondsFromRole = new ArrayList<FilterCondition>(8);
        for (String roleId : roleIds) {
            DataRulesInfo queryRoleDataRules = queryCommonRoleDataRules(roleId);
			if (queryRoleDataRules == null) {
				continue;
			}
            List<DataRulesEntryInfo> entryInfos = queryRoleDataRules.getEntryInfos();
			if (CollectionUtils.isEmpty(entryInfos)) {
				continue;
			}
            for (DataRulesEntryInfo drei : entryInfos) {
                if (drei == null) {
					continue;
				}
                if (checkPermAppId.equals(drei.getAppId()) && entityNum.equals(drei.getEntityNum())) {
                    DataRuleInfo dataRule = drei.getDataRule();
					if (dataRule == null) {
						continue;
					}
                    List<PermItemsDataRule> pidrList = dataRule.getPermItemsDataRule();
					if (CollectionUtils.isEmpty(pidrList)) {
						continue;
					}
                    for (PermItemsDataRule pidr : pidrList) {
                        if (pidr == null) {
							continue;
						}
                        if (permItemId.equals(pidr.getPermItemId())) {
                            FilterCondition fc = pidr.getDataRule().getRule();
                            filterCondsFromRole.add(fc);
                        }
                    }
                }
            }
        }
        // Null conditions and conditions whose filter text and serialized form are both empty are
        // skipped.
        for (FilterCondition fc : filterCondsFromRole) {
            DataRuleSingleResult drsr = new DataRuleSingleResult();
			if (fc == null) {
				continue;
			}
            String filterJson = fc.getFilter();
			if (StringUtils.isEmpty(filterJson)) {
				filterJson = SerializationUtils.toJsonString(fc);
				if (StringUtils.isEmpty(filterJson)) {
					continue;
				}
			}
            drsr.setFilterJson(filterJson);
            drr.getSingleResultList().add(drsr);
        }
        // User data permission rows are appended after the role rows.
        if (userDataPermResult != null) {
			drr.getSingleResultList().addAll(userDataPermResult.getSingleResultList());
        }
        return drr;
    }
    /**
     * <pre>
     * 清理某个数据规则的缓存
     * </pre>
     * 
     * @param userId
     * @param appId
     * @param entityNum
     * 
     */
    public static void removeCache(long userId, String appId, String entityNum, String permItemId) {
        // The key uses appId exactly as passed, while getDataRule keys on the resolved application
        // id, so an entry is cleared only when the caller passes that same id.
        String type = CacheMrg.getType4DataRuleObj();
        String key = buildCacheKey(METHOD_GET_DATA_RULE, userId, appId, entityNum, permItemId);
        CacheMrg.clearCache(type, key);
        String custType = CacheMrg.getType4CustomDataRule();
        // The same key is also cleared from the custom-rule cache type.
        CacheMrg.clearCache(custType, key);
    }

    /**
     * <pre>
     * 清除所有数据规则缓存
     * </pre>
     */
    public static void removeAllCache() {
        // Clears the three cache types in full; needed after assignments change because keyed
        // entries are otherwise kept.
        CacheMrg.clearCache(CacheMrg.getType4DataRuleObj());
        CacheMrg.clearCache(CacheMrg.getType4DataRule());
        CacheMrg.clearCache(CacheMrg.getType4CustomDataRule());
    }

    public static void removeCacheForBdProp(long userId, String appId, String entityNum, String propKey) {
        String type = CacheMrg.getType4DataRuleObj();
        // A five-part key with propKey in the last position is cleared from the data-rule object
        // cache and the custom cache.
        String key = buildCacheKey( "getDataRuleForBdProp", userId, appId, entityNum, propKey);
        CacheMrg.clearCache(type, key);
        String custType = CacheMrg.getType4CustomDataRule();
        CacheMrg.clearCache(custType, key);
    }

	/**
	 * <pre>
	 * 根据用户ID获取某个应用，某个单据的基础资料（字段）数据规则。
	 * </pre>
	 * 
	 * @param userId
	 * @param appId
	 * @param entityNum
	 * @param propKey
	 * @param dimObjIds 要同时查询的维度Id集合
	 * @param needLoadBdEntTypeDataRule 是否叠加基础资料实体自身的数据规则
	 * @return QFilter，可能为null。过滤条件中的key和value就是某字段，字段对应的值。
	 * 
	 */
	public static QFilter getDataRuleForBdProp(long userId, String appId, String entityNum, String propKey, String permItemId,
			List<Long> dimObjIds, boolean needLoadBdEntTypeDataRule, Map<String, Object> customParam) {
		// A null map is replaced so the custom service always receives a map.
		if (customParam == null) {
			customParam = new HashMap<>(8);
		}
		CustomPermServInfo customServInfo = CustomPermServInfo.getCustPermServInfo(appId, customParam);
		if (customServInfo != null) {
			String servFactory = customServInfo.getServiceFactory();
			String servName = customServInfo.getServiceName();
			String appNum = customServInfo.getAppNum();
			boolean skipPlatformImp = customServInfo.isSkipPlatformImp();
			boolean isAnd = customServInfo.isAnd();
			String servAppNum = customServInfo.getServAppNum();
			Object customResult = null;
			// The lookup is outside the try here, so a lookup failure propagates to the caller
			// instead of falling back.
			DispatchService service = ServiceLookup.lookup(DispatchService.class, servAppNum);
			try {
				// With dimension objects, the signature that includes them is tried first and, on
				// any exception, retried with the argument list that omits dimObjIds.
				if (dimObjIds != null && !dimObjIds.isEmpty()) {
					try {
						customResult = service.invoke(servFactory, servName,
								METHOD_GETDATARULEFORBDPROP,
								new Object[] { userId, appId, entityNum, propKey, permItemId, dimObjIds, customParam });
					} catch (Exception e) {
						logger.error(e);
						customResult = service.invoke(servFactory, servName,
								METHOD_GETDATARULEFORBDPROP,
								new Object[] { userId, appId, entityNum, propKey, permItemId, customParam });
					}
				} else {
					customResult = service.invoke(servFactory, servName,
							METHOD_GETDATARULEFORBDPROP,
							new Object[] { userId, appId, entityNum, propKey, permItemId, customParam });
				}
				// A non-QFilter result throws a ClassCastException, caught below so the platform
				// result is returned instead.
				QFilter customQFilter = (QFilter) customResult;
				if (skipPlatformImp) {
					return customQFilter;
				}
				QFilter standardResult = getDataRuleForBdProp(userId, appId, entityNum, propKey, permItemId, dimObjIds,
						needLoadBdEntTypeDataRule);
				// Null means no restriction from that side, so the other side is returned alone.
				if (standardResult == null) {
					return customQFilter;
				} else if (customQFilter == null) {
					return standardResult;
				}

				QFilter finalQFilter = null;
				if (isAnd) {
					finalQFilter = standardResult.and(customQFilter);
				} else {
					finalQFilter = standardResult.or(customQFilter);
				}
				return finalQFilter;
			} catch (Exception e) {
				// 调用业务应用（{}）的自定义扩展数据规则(getDataRuleForBdProp)失败，请检查注册的服务是否正确。
				String errorMsg = getMessage1() + appNum
						+ ResManager.loadKDString("）的自定义扩展数据规则(getDataRuleForBdProp)失败，请检查注册的服务是否正确。",
								"DataRuleCache_86", SYSTEM_TYPE, new Object[] {})
						+ e.getMessage();
				// Only the message is logged, without the stack trace.
				logger.error(errorMsg);
			}
		}
		return getDataRuleForBdProp(userId, appId, entityNum, propKey, permItemId, dimObjIds,
				needLoadBdEntTypeDataRule); // 没有扩展。
	}
	
    public static QFilter getDataRuleForBdProp(long userId, String appId, String entityNum, String propKey, String permItemId,
        List<Long> dimObjIds, boolean needLoadBdEntTypeDataRule) {

        // 参数合法性校验
        if (userId == 0 || StringUtils.isEmpty(appId) || StringUtils.isEmpty(entityNum)
            || StringUtils.isEmpty(propKey)) {
            return null;
        }

        // 是否执行老的规则
        boolean hasEnableOldDataRule = PermCommonUtil.hasEnableOldDataRule();
        if (hasEnableOldDataRule) {
            return null;
        }

        // 判断是否是基础资料
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNum);
        // On an ordinary entity only base-data properties get through; a query entity passes
        // through whatever the property is, since the property may come from a joined entity.
        IDataEntityProperty property = entityType.findProperty(propKey);
        if (!(entityType instanceof QueryEntityType) && !(property instanceof BasedataProp)) {
            // 非查询实体上的非基础资料属性没有基础资料相关的数据规则
            return null;
        }

        String type = CacheMrg.getType4DataRuleObj();
        // The key includes the property, permission item, dimension objects and the entity-rule
        // flag, so each combination is cached on its own.
        String key = buildCacheKey( METHOD_GETDATARULEFORBDPROP, userId, appId, entityNum, propKey, permItemId, dimObjIds, needLoadBdEntTypeDataRule);
        // ************************************
        // 缓存规则
        DataRuleResult drr = null;
        String value = CacheMrg.getCache(type, key);
        boolean needLoad = false;
        if (CacheMrg.isLoaded(value)) {
            if (CacheMrg.isData(value)) {
                drr = SerializationUtils.fromJsonString(value, DataRuleResult.class);
            }
        } else {
            needLoad = true;
        }
        // ************************************

        if (needLoad) {
            // A null load stores the marker but does not return, so the base-data entity's own
            // rule can still apply below.
            drr = loadDataRuleForBdProp(userId, appId, entityNum, propKey, dimObjIds);
            if (drr == null) {
                CacheMrg.loaded(type, key);
            } else {
                CacheMrg.putCache(type, key, SerializationUtils.toJsonString(drr));
            }
        }

        /* 1、基础资料对应的数据规则*/
        QFilter bdDataRuleFilter = null;
        String bdPropEntNum = null;
        if (drr != null) {
            // The property is resolved again to find its base-data entity. Example: "org.name" on
            // an ordinary entity uses "org"; on a query entity where "org" is a join, the joined
            // entity named "org" supplies property "name".
            String[] arrPropKeys = propKey.split("\\.");
            String firstKey =  arrPropKeys[0];
            String secKey = "";
            if (arrPropKeys.length > 1) {
                secKey = arrPropKeys[1];
            }
            MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
            IDataEntityProperty idep = null;
            if (met instanceof QueryEntityType) {// 查询实体，属性可能来自关联实体
                if (propKey.contains(".")) {
                    idep = met.getAllFields().get(firstKey);
                    if (idep instanceof JoinProperty) {
                        QueryEntityType qet = (QueryEntityType) met;
                        List<MainEntityType> allSubEntTypes = qet.getAllJoinEntityType();
                        for (MainEntityType subEntType : allSubEntTypes) {
                            if (firstKey.equals(subEntType.getName())) {
                                idep = (IDataEntityProperty)subEntType.getProperty(secKey);
                                if (idep != null) {
                                    break;
                                }
                            }
                        }
                    } else {
                        idep = met.getAllFields().get(firstKey);
                    }
                } else {
                    idep = met.getAllFields().get(propKey);
                }
            } else {
                // For ordinary entities only the first segment is kept; propKey itself is changed,
                // and the later log lines show the shortened key.
                if (propKey.contains(".")) {// 多层字段只取第一层
                    propKey = propKey.substring(0, propKey.indexOf('.'));
                }
                idep = met.getAllFields().get(propKey);
            }
            if (idep != null) {
                // The property's base entity is the entity whose rules drr is converted against.
                bdPropEntNum = ((BasedataProp)idep).getBaseEntityId();
                /*2、将 DataRuleResult 转为 QFilter */
                bdDataRuleFilter = PermCommonUtil.convertDataRuleResultToQFilter(drr, userId, appId, bdPropEntNum);
            }
        }

        QFilter viewDataRuleFilter = null;// 基础资料 实体的数据规则
        // 需要时叠加基础资料实体自身的数据规则
        if (needLoadBdEntTypeDataRule) {
            // The base-data entity's own rule uses the default permission item and the same
            // dimension objects.
            viewDataRuleFilter = getDataRuleWithoutDim(userId, appId, bdPropEntNum, "47150e89000000ac", dimObjIds);
        }

        // 合并  一个是实体对象的。  一个是基础资料字段对应的
        QFilter resultFilter = null;
        // 实体数据规则存在的话，需要要合并两者
        if (viewDataRuleFilter != null) {
            resultFilter = viewDataRuleFilter.and(bdDataRuleFilter);
        } else {
            resultFilter = bdDataRuleFilter;
        }
        /***************************************
        * 特殊处理
        ***************************************/
        if (resultFilter != null) {
			String filterInfo = String.format(
					ResManager.loadKDString("原始的数据规则（新）:", "DataRuleCache_39", SYSTEM_TYPE, new Object[] {}) + " %s [userId:%s, appId:%s, entityNum:%s, propKey:%s]",
					resultFilter.toCurrentString(), userId, appId, entityNum, propKey);
			logger.info(filterInfo);
            // The map receives the converted rule rows but is not read after this call.
            Map<String, QFilter> convertRuleRowMap =new HashMap<>(8);
            resultFilter = PermCommonUtil.convertQFilter(entityNum,resultFilter, convertRuleRowMap);
			String filterInfoAfter = String.format(getMessage2()
					+ " %s [userId:%s, appId:%s, entityNum:%s, propKey:%s]", resultFilter.toCurrentString(),
					userId, appId, entityNum, propKey);
			logger.info(filterInfoAfter);
        }
        return resultFilter;
    }
    /**
     * Builds the property rule from the user's roles narrowed by dimension objects, matching rows
     * on the property key in three forms.
     */
    private static DataRuleResult loadDataRuleForBdProp(long userId, String appId, String entityNum, String propKey, List<Long> dimensionIds) {
        DataRuleResult result = null;

        if (StringUtils.isEmpty(entityNum) || StringUtils.isEmpty(propKey) ||
            propKey.startsWith("\\.") || propKey.endsWith("\\.")) {
            return result;
        }

        /* 1、轮询角色，查找角色上的基础资料字段对应的数据规则。 */
		String dimTypeEntType = PermCommonUtil.getDimTypeByEntityNum(entityNum);
		// With no applicable roles, null is returned at once.
		Set<String> roleIds = UserRoleCache.getRolesByUserId(Long.valueOf(userId), dimensionIds, dimTypeEntType);
		if (CollectionUtils.isEmpty(roleIds)) {
			return null;
		}
        // This resolution mirrors the one in getDataRuleForBdProp; the two must stay in step so
        // that load and conversion find the same property.
        String[] arrPropKeys = propKey.split("\\.");
        String firstKey =  arrPropKeys[0];
        String secKey = "";
        if (arrPropKeys.length > 1) {
            secKey = arrPropKeys[1];
        }
        MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
        IDataEntityProperty idep = null;
        if (met instanceof QueryEntityType) {// 查询实体，属性可能来自关联实体
            if (propKey.contains(".")) {
                idep = met.getAllFields().get(firstKey);
                if (idep instanceof JoinProperty) {
                    QueryEntityType qet = (QueryEntityType) met;
                    List<MainEntityType> allSubEntTypes = qet.getAllJoinEntityType();
                    for (MainEntityType subEntType : allSubEntTypes) {
                        if (firstKey.equals(subEntType.getName())) {
                            idep = (IDataEntityProperty) subEntType.getProperty(secKey);
                            if (idep != null) {
                                break;
                            }
                        }
                    }
                } else {
                    idep = met.getAllFields().get(firstKey);
                }
            } else {
                idep = met.getAllFields().get(propKey);
            }
        } else {
            if (propKey.contains(".")) {// 多层字段只取第一层
                propKey = propKey.substring(0, propKey.indexOf('.'));
            }
            idep = met.getAllFields().get(propKey);
        }

        // An unresolved or non-base-data property is logged and yields null, which the caller
        // caches as the no-rule marker.
        if (idep == null) {
            logger.error("DataRuleCache: entityNum:" + entityNum + ", propKey:" + propKey + ", 找不到对应的业务对象。");
            return null;
        }
        if (!(idep instanceof BasedataProp)) {
            // 非基础资料字段，不存在基础资料对应的数据规则。
            logger.error("DataRuleCache: entityNum:" + entityNum + ", propKey:" + propKey + " 不是基础资料属性，可能数据有问题，请注意检查。");
            return null;
        }

        List<FilterCondition> filterConds = new ArrayList<>(8);
        // Results for base-data properties are never tagged with dimension objects.
        DataRuleResult drr = new DataRuleResult();//基础资料下不使用管控维度
        drr.setNeedDimCtrl(false);
        List<DataRuleSingleResult> singleResultList = drr.getSingleResultList();
        for (String roleId : roleIds) {
            DataRulesInfo queryCommonRoleDataRules = queryCommonRoleDataRules(roleId);
			if (queryCommonRoleDataRules == null) {
				continue;
			}
            List<DataRulesEntryInfo> entryInfos = queryCommonRoleDataRules.getEntryInfos();
			if (CollectionUtils.isEmpty(entryInfos)) {
				continue;
			}
            for (DataRulesEntryInfo drei : entryInfos) {
                if (drei == null) {
					continue;
				}
                // The app id is compared as passed; it is not resolved to the checked application
                // first as in the entity loaders.
                if (appId.equals(drei.getAppId()) && entityNum.equals(drei.getEntityNum())) {
                    DataRuleInfo dataRule = drei.getDataRule();
					if (dataRule == null) {
						continue;
					}
                    List<BdPropsDataRule> bpdrList = dataRule.getBdPropsDataRule();
					if (CollectionUtils.isEmpty(bpdrList)) {
						continue;
					}
                    for (BdPropsDataRule bpdr : bpdrList) {
                        if (bpdr == null) {
							continue;
						}
                        // A row matches on the first segment, the first two segments or the full
                        // key. Example: "org.name.x" matches row keys "org", "org.name" or
                        // "org.name.x"; only the first matching row of each entry counts.
                        if (firstKey.equals(bpdr.getPropKey())
                            || ( firstKey + "." +secKey).equals(bpdr.getPropKey())
                            || propKey.equals(bpdr.getPropKey())) {//兼容
                            FilterCondition fc = bpdr.getDataRule().getRule();
							if (fc != null) {
								filterConds.add(fc);
							}
                            break;
                        }
                    }
                }
            }
        }
        for (FilterCondition fc : filterConds) {
            DataRuleSingleResult drsr = new DataRuleSingleResult();
			if (fc == null) {
				continue;
			}
            String filterJson = fc.getFilter();
			if (StringUtils.isEmpty(filterJson)) {
				filterJson = SerializationUtils.toJsonString(fc);
				if (StringUtils.isEmpty(filterJson)) {
					continue;
				}
			}
            drsr.setFilterJson(filterJson);
            singleResultList.add(drsr);
        }
        // Null when no usable condition was found, so the caller caches the no-rule marker.
        if (singleResultList.isEmpty()) {
            return null;
        } else {
            return drr;
        }
    }
    
    // ======================================================================
    // 不带管控维度机制
    // ======================================================================
    /**
     * <pre>
     * 根据用户ID获取某个应用，某个单据的数据规则。
     * </pre>
     * 
     * @param userId
     * @param appId
     * @param entityNum
     * @param permItemId 权限项ID。为空时使用默认权限项
     * @param dimObjIds : 需要管控的维度
     * @return QFilter，可能为null。过滤条件中的key和value就是某字段，字段对应的值。
     * 
     */
    public static QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId, List<Long> dimObjIds) {
        // 参数合法性校验
        if (userId == 0 || StringUtils.isEmpty(entityNum)) {
            // Zero user or empty entity returns null, meaning no rule.
            return null;
        }
        if (StringUtils.isEmpty(permItemId)) {
            // The default item is substituted before the key is built, so null and the default id
            // share a cache entry here.
            permItemId = "47150e89000000ac";
        }
        String type = CacheMrg.getType4DataRuleObj();
        // 补齐appId
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // 校验正确的appId
        String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
        // The key includes the dimension-object list, so each list is cached on its own.
        String key = buildCacheKey( "getDataRuleWithoutDim", userId, checkPermAppId, entityNum, permItemId, dimObjIds);
        QFilter resultFilter = null;
        // ************************************
        // 缓存规则
        DataRuleResult drr = null;
        String value = CacheMrg.getCache(type, key);
        boolean needLoad = false;
        if (CacheMrg.isLoaded(value)) {
            if (CacheMrg.isData(value)) {
                drr = SerializationUtils.fromJsonString(value, DataRuleResult.class);
            }
        } else {
            needLoad = true;
        }
        if (needLoad) {
            drr = loadDataRuleWithoutDim(userId, checkPermAppId, entityNum, permItemId, dimObjIds);
            if (drr == null) {
                // Unlike getDataRule there is no later check of the dimension-control flag; the
                // cached result is used as stored.
                CacheMrg.loaded(type, key);
                return null; //说明没有规则
            }
            CacheMrg.putCache(type, key, SerializationUtils.toJsonString(drr));
        }
        /***************************************
        * 转QFilter
        ***************************************/
        resultFilter = PermCommonUtil.convertDataRuleResultToQFilter(drr,userId, appId, entityNum);
		if (resultFilter != null) {
			String filterInfo = String.format(
					ResManager.loadKDString("原始的数据规则（新）:", "DataRuleCache_39", SYSTEM_TYPE, new Object[] {}) + MESSAGE_3,
					resultFilter.toCurrentString(), userId, appId, entityNum, permItemId);
			logger.info(filterInfo);
			resultFilter = PermCommonUtil.convertQFilter(entityNum, resultFilter);
			String filterInfoAfter = String.format(getMessage2() + MESSAGE_3, resultFilter.toCurrentString(), userId,
					appId, entityNum, permItemId);
			logger.info(filterInfoAfter);
		}
        return resultFilter;
    }

    /**
     * <pre>
     * 根据用户ID获取某个应用，某个单据的数据规则，支持自定义扩展。
     * </pre>
     * 
     * @param userId
     * @param appId
     * @param entityNum
     * @param permItemId 权限项ID。为空时使用默认权限项
     * @param dimObjIds 需要管控的维度
     * @return QFilter，可能为null。过滤条件中的key和value就是某字段，字段对应的值。
     * 
     */
    public static QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId,
        List<Long> dimObjIds, Map<String, Object> customParam) {
        // Same replace-or-combine handling as getDataRule, calling the service method
        // getDataRuleWithoutDim with the dimension objects.
        CustomPermServInfo customServInfo = CustomPermServInfo.getCustPermServInfo(appId, customParam);
        if (customServInfo != null) {
            String servFactory = customServInfo.getServiceFactory();
            String servName = customServInfo.getServiceName();
            String appNum = customServInfo.getAppNum();
            boolean skipPlatformImp = customServInfo.isSkipPlatformImp();
            boolean isAnd = customServInfo.isAnd();
            String servAppNum = customServInfo.getServAppNum();
            Object customResult = null;
            // The lookup is outside the try, so its failure propagates instead of falling back.
            DispatchService service = ServiceLookup.lookup(DispatchService.class, servAppNum);
            try {
                customResult = service.invoke(servFactory, servName,
                    "getDataRuleWithoutDim",
                    new Object[] {userId, appId, entityNum, permItemId, dimObjIds, customParam});
                QFilter customQFilter = (QFilter)customResult;
                if (skipPlatformImp) {
                    return customQFilter;
                }
                // The platform result is combined with the custom one only when both are non-null.
                QFilter standardResult = getDataRuleWithoutDim(userId, appId, entityNum, permItemId, dimObjIds);
                if (standardResult == null) {
                    return customQFilter;
                } else if (customQFilter == null) {
                    return standardResult;
                }
                QFilter finalQFilter = null;
                if (isAnd) {
                    finalQFilter = standardResult.and(customQFilter);
                } else {
                    finalQFilter = standardResult.or(customQFilter);
                }
                return finalQFilter;
			} catch (Exception e) {
				// 调用业务应用（{}）的自定义扩展数据规则(getDataRule)失败，请检查注册的服务是否正确。
				String errorMsg = getMessage1() + appNum
						+ ResManager.loadKDString("）的自定义扩展数据规则(getDataRule)失败，请检查注册的服务是否正确。", "DataRuleCache_85",
								SYSTEM_TYPE, new Object[] {})
						+ e.getMessage();
				logger.error(errorMsg);
			}
        }
        // 没有自定义扩展规则。
        return getDataRuleWithoutDim(userId, appId, entityNum, permItemId, dimObjIds);
    }
    // ======================================================================
    // 不带管控维度机制 结束
    // ======================================================================

    // ======================================================================
    // 通用的matchDataRule系列
    // ======================================================================
    /*
     * 根据传入的主键，返回每个主键是否满足数据规则。
     * 主键为空时返回null。
     * */
    public static Map<Object, Boolean> matchDataRule(long userId, String appId, String entityNum, String permItemId,
            Object[] pkIds, Map<String, Object> customParam) {

            // Null or empty keys return null rather than an empty map.
            if (pkIds == null || pkIds.length == 0) {
            return null ;
        }
        // 转换成qFilter
        QFilter[] idsFilter = {new QFilter("id", "in", Arrays.asList(pkIds))};
        return matchDataRule(userId, appId, entityNum, permItemId, idsFilter, customParam);
    }


    // 同上，单个主键
    public static Boolean matchDataRule(long userId, String appId, String entityNum, String permItemId,
        Object pkId, Map<String, Object> customParam) {
        // A key that matches no row gives an empty map from matchDataRuleInBatch, so this method
        // returns true for it.
        Map<Object, Boolean> matchDataRuleMap = matchDataRule(userId, appId, entityNum, permItemId, new Object[]{pkId}, customParam);
        if (matchDataRuleMap != null && matchDataRuleMap.size() != 0) {
            // 只有一条，则获取第一条的匹配结果即可。
            return matchDataRuleMap.values().iterator().next();
        }
        // 没有结果时默认放行
        return true;
    }

    /**
     * <pre>
     * 按过滤条件匹配数据规则，支持自定义扩展。
     * </pre>
     * 
     * @return Map<Object,Boolean>，Boolean字段有权限时为true，否则为false
     */
    public static Map<Object, Boolean> matchDataRule(long userId, String appId, String entityNum, String permItemId,
        QFilter[] qFilters, Map<String, Object> customParam) {
        // A registered service can replace the per-key result (skipPlatformImp) or be merged with
        // the platform map key by key.
        CustomPermServInfo customServInfo = CustomPermServInfo.getCustPermServInfo(appId, customParam);
        // 自定义扩展数据规则接口
        if (customServInfo != null) {
            String servFactory = customServInfo.getServiceFactory();
            String servName = customServInfo.getServiceName();
            String appNum = customServInfo.getAppNum();
            boolean skipPlatformImp = customServInfo.isSkipPlatformImp();
            boolean isAnd = customServInfo.isAnd();
            String servAppNum = customServInfo.getServAppNum();
            Object customResult = null;
            DispatchService service = ServiceLookup.lookup(DispatchService.class, servAppNum);
            try {
                customResult = service.invoke(servFactory, servName, "matchDataRule",
                    new Object[] {userId, appId, entityNum, permItemId, qFilters, customParam});
                Map<Object, Boolean> customResultMap = (Map<Object, Boolean>)customResult;
                // A null or empty custom map is replaced by an empty map so the merge below can
                // write into it.
                if (CollectionUtils.isEmpty(customResultMap)) {
                    customResultMap = new HashMap<>(8);
                }
                if (skipPlatformImp) {
                    // 跳过平台本身的逻辑处理
                    return customResultMap;
                }
                Map<Object, Boolean> standardResult =
                    matchDataRuleInBatch(userId, appId, entityNum, permItemId, qFilters);
                if (CollectionUtils.isEmpty(standardResult)) {
                    return customResultMap;
                } else if (CollectionUtils.isEmpty(customResultMap)) {
                    return standardResult;
                }
                // Keys present in both maps are combined with AND or OR; keys only in the platform
                // map are kept; keys only in the custom map are added by putAll. Example: platform
                // {1:true,2:false}, custom {2:true,3:false}, AND gives {1:true,2:false,3:false}.
                for (Map.Entry<Object, Boolean> entry : standardResult.entrySet()) {
                    Object key = entry.getKey();
                    Boolean value = entry.getValue();
                    if (value == null) {
                        value = false;
                    }
                    Boolean customResultValue = customResultMap.get(key);
                    // 自定义结果中没有该主键
                    if (customResultValue == null) {
                        continue;
                    }
                    Boolean newValue = null;
                    if (isAnd) {
                        newValue = value && customResultValue;
                    } else {
                        newValue = value || customResultValue;
                    }
                    customResultMap.put(key, newValue);
                    standardResult.put(key, newValue);
                }
                standardResult.putAll(customResultMap);
                return standardResult;
            } catch (Exception e) {
				// 调用业务应用（{}）的自定义扩展数据规则(matchDataRule)失败，请检查注册的服务是否正确。
				String errorMsg = getMessage1() + appNum
						+ ResManager.loadKDString("）的自定义扩展数据规则(matchDataRule)失败，请检查注册的服务是否正确。",
								"DataRuleCache_87", SYSTEM_TYPE, new Object[] {})
						+ e.getMessage();
				// On failure only the message is logged and the platform result is computed again
				// without the custom part.
				logger.error(errorMsg);
            }
        }
        return matchDataRuleInBatch(userId, appId, entityNum, permItemId, qFilters);
    }

    // 根据传入的 qfilter，返回每行数据是否满足数据规则（true则有权限，false则没有权限）
    public static Map<Object, Boolean> matchDataRuleInBatch(long userId, String appId, String entityNum, String permItemId, QFilter[] qFilters) {
        // No dimension objects, so the rule comes from getDataRule.
        return matchDataRuleInBatch(userId, appId, entityNum, permItemId, qFilters, null);
    }

    public static Map<Object, Boolean> matchDataRuleInBatch(long userId, String appId, String entityNum, String permItemId, QFilter[] qFilters, List<Long> dimObjIds) {
        // The map is keyed by primary key; true means the row passes the data rule.
        Map<Object, Boolean> resultMap = new HashMap<>(8); // 返回结果。
        // 参数合法性校验
        if (userId == 0 || StringUtils.isEmpty(entityNum)) {
            return resultMap;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        // An entity without a table alias returns an empty map.
        String tableNameInDB = dataEntityType.getAlias();
        if (StringUtils.isEmpty(tableNameInDB)){
            return resultMap;
        }
        // 如果qFilter为空，直接返回
        if (ArrayUtils.isEmpty(qFilters)) {
            return resultMap;
        }

        // 原始条件下就查不到数据，直接返回空结果
        boolean orgnlExists = QueryServiceHelper.exists(entityNum, qFilters);
        if (!orgnlExists) {
            return resultMap;
        }
        // 如果id = 'xx' 或 id in []，先全部置为false，后面如果有满足的再更新。
        for (QFilter qf : qFilters) {
            if (qf == null ) {
                continue;
            }
            String qfPropKey = qf.getProperty();
            String qfComp = qf.getCP();
            Object qfValue = qf.getValue();
            if ("id".equals(qfPropKey)) {
                // 表示就放一条
                if ("=".equals(qfComp)) {
                    resultMap.put(qfValue, false);
                }
                if ("in".equals(qfComp)) {
                    if (qfValue instanceof Collection) {
                        for (Object qfValueEle : ((Collection<?>) qfValue)) {
                            resultMap.put(qfValueEle, false);
                        }
                    }
                }
            }
        }
        // With the older mechanism enabled, every row is permitted: ids from plain id = filters
        // are marked true directly, otherwise the matching rows are queried and marked true.
        boolean hasEnableOldDataRule = PermCommonUtil.hasEnableOldDataRule();
        boolean foundExistNotIdFilter = false;
        if (hasEnableOldDataRule) {
            // 启用旧数据规则时，满足条件的数据全部视为有权限
            List<Object> idsInFilter = new ArrayList<>(8);
            for (QFilter q : qFilters) {
                if (!q.getProperty().equals("id") || !q.getCP().equals("=")) {
                    foundExistNotIdFilter = true;
                    break;
                }
                idsInFilter.add(q.getValue());
            }
            if (foundExistNotIdFilter) {
                DynamicObjectCollection query = QueryServiceHelper.query(entityNum, "id", qFilters);
                for (DynamicObject doc : query) {
                    resultMap.put(doc.get("id"), true);
                }
            } else {
                for (Object pkId : idsInFilter) {
                    resultMap.put(pkId, true);
                }
            }
            return resultMap;
        }
        if (StringUtils.isEmpty(permItemId)) {
            permItemId = "47150e89000000ac";
        }
        // 获取当前数据行。
        Set<Object> idsInCurDataRows = new HashSet<>(8);
        DynamicObjectCollection curDataRows = QueryServiceHelper.query(entityNum, "id", qFilters);
        for (DynamicObject doc : curDataRows) {
            idsInCurDataRows.add(doc.get("id"));
        }
        // 补齐当前数据行的主键。
        for (QFilter qf : qFilters) {
            if (qf == null) {
                continue;
            }
            String qfPropKey = qf.getProperty();
            String qfComp = qf.getCP();
            Object qfValue = qf.getValue();
            if ("id".equals(qfPropKey)) {
                // 如果是直接=的情况，表示就放一条
                if ("=".equals(qfComp)) {
                    idsInCurDataRows.add(qfValue);
                }
                if ("in".equals(qfComp) && qfValue instanceof Collection) {
                    idsInCurDataRows.addAll((Collection<?>)qfValue);
                }
            }
        }

        // 获取权限对象过滤器
        QFilter dataRuleFilter = null;
        // A dimension-object list selects the rule without dimension control; otherwise the
        // standard rule with its cache is used.
        if(dimObjIds != null && !dimObjIds.isEmpty()){
            dataRuleFilter = getDataRuleWithoutDim(userId, appId, entityNum, permItemId,  dimObjIds);
        } else {
            dataRuleFilter = getDataRule(userId, appId, entityNum, permItemId);
        }
        // 分别塞入每行对应的单据，匹配成功的单据，返回true，否则返回false。
        if (dataRuleFilter != null) {
            // 有数据规则
            List<QFilter> qList = new ArrayList<>(Arrays.asList(qFilters));
            qList.add(dataRuleFilter);
            qFilters = qList.toArray(new QFilter[qList.size()]);
            List<Object> idsInFilter = new ArrayList<>(8);
            DynamicObjectCollection filterDataRows = QueryServiceHelper.query(entityNum, "id", qFilters);
            for (DynamicObject doc : filterDataRows) {
                idsInFilter.add(doc.get("id"));
            }
            // 剩下的即为无权限的数据。
            idsInCurDataRows.removeAll(idsInFilter);
            for (Object notMatchRowPkId : idsInCurDataRows) {
                resultMap.put(notMatchRowPkId, false);
            }
            for (Object curFilterRowPkId : filterDataRows) {
                if (curFilterRowPkId == null) {
                    continue;
                }
                // 把新过滤后的有权限的数据行也塞入map.
                resultMap.put(((DynamicObject)curFilterRowPkId).get("id"), true);
            }
        } else {
            // No rule means every candidate is permitted.
            for (Object curDataRowPkId : idsInCurDataRows) {
                resultMap.put(curDataRowPkId, true);
            }
        }
        return resultMap;
    }
    /*
     * 该方法不走自定义扩展
     * */

    public static boolean matchDataRule(long userId, String appId, String entityNum, String permItemId, QFilter[] qFilters){
        // The older mechanism permits everything, and so does the check before any argument is
        // validated.
        boolean hasEnableOldDataRule = PermCommonUtil.hasEnableOldDataRule();
        if(hasEnableOldDataRule){
                return true;
            }
        // 参数合法性校验
        if (userId == 0 || StringUtils.isEmpty(entityNum)) {
            // Only a zero user or empty entity gives false; missing alias, empty filters or no
            // matching rows all give true.
            return false;
        }
        String tableNameInDB = EntityMetadataCache.getDataEntityType(entityNum).getAlias();
        if (StringUtils.isEmpty(tableNameInDB)){
            return true;
        }
        // 如果qFilter为空，直接返回
        if (ArrayUtils.isEmpty(qFilters)) {
            return true;
        }
        boolean orgnlExists = QueryServiceHelper.exists(entityNum, qFilters);
        if (!orgnlExists) {
            // 原始条件下就查不到数据，直接返回true
            return true;
        }
        if (StringUtils.isEmpty(permItemId)) {
            permItemId = "47150e89000000ac";
        }

        // 获取权限对象过滤器
        QFilter dataRuleFilter = getDataRule(userId, appId, entityNum, permItemId);
        // True when at least one row matching the filters also passes the rule, so with several
        // matching rows one permitted row is enough.
        if (dataRuleFilter != null) {
            // 有数据规则，叠加后判断是否存在数据
            List<QFilter> qList = new ArrayList<>(Arrays.asList(qFilters));
            qList.add(dataRuleFilter);
            qFilters = qList.toArray(new QFilter[qList.size()]);
            // 注意：只调exists方法，避免加载大量数据。
            return QueryServiceHelper.exists(entityNum, qFilters);
        } else {
            // 没有数据规则，默认都放行
            return true;
        }
    }

    // ======================================================================
    public static Map<Object, Boolean> matchDataRuleWithoutDim(Long userId, String appId, String entityNum,
        String permItemId, QFilter[] qFilters, List<Long> dimObjIds) {
        // An empty map is passed so CustomPermServInfo always receives a map.
        Map<String, Object> customParam = new HashMap<>(16);
        return matchDataRuleWithoutDim(userId, appId, entityNum, permItemId, qFilters, dimObjIds, customParam);
    }

    /**
     * <pre>
     * 判断某个用户在某些单据下的权限是否满足。
     * </pre>
     * 
     * @param userId
     * @param appId
     * @param entityNum
     * @param permItemId
     * @param qFilters
     * @param dimObjIds
     * @param customParam
     * @return Map<Object,Boolean>，Boolean字段有权限时为true，否则为false
     * 
     */
    public static Map<Object, Boolean> matchDataRuleWithoutDim(Long userId, String appId, String entityNum,
        String permItemId, QFilter[] qFilters, List<Long> dimObjIds, Map<String, Object> customParam) {
        // Same merge as matchDataRule, but the service is called without the dimension objects,
        // while the platform side uses them.
        CustomPermServInfo customServInfo = CustomPermServInfo.getCustPermServInfo(appId, customParam);
        // 自定义扩展数据规则接口
        if (customServInfo != null) {
            String servFactory = customServInfo.getServiceFactory();
            String servName = customServInfo.getServiceName();
            String appNum = customServInfo.getAppNum();
            boolean skipPlatformImp = customServInfo.isSkipPlatformImp();
            boolean isAnd = customServInfo.isAnd();
            String servAppNum = customServInfo.getServAppNum();
            Object customResult = null;
            DispatchService service = ServiceLookup.lookup(DispatchService.class, servAppNum);
            try {
                customResult = service.invoke(servFactory, servName,
                    "matchDataRuleWithoutDim",
                    new Object[] {userId, appId, entityNum, permItemId, qFilters, customParam});
                // Unlike matchDataRule, a null custom map is not replaced, so with skipPlatformImp
                // the caller may receive null.
                Map<Object, Boolean> customResultMap = (Map<Object, Boolean>)customResult;
                if (skipPlatformImp) {
                    // 如果是跳过平台本身的逻辑处理，则跳过
                    return customResultMap;
                }
                Map<Object, Boolean> standardResult =
                    matchDataRuleInBatch(userId.longValue(), appId, entityNum, permItemId, qFilters, dimObjIds);
                if (CollectionUtils.isEmpty(standardResult)) {
                    return customResultMap;
                } else if (CollectionUtils.isEmpty(customResultMap)) {
                    return standardResult;
                }
                // Keys in both maps are combined with AND or OR; keys only in the custom map are
                // added by putAll.
                for (Map.Entry<Object, Boolean> entry : standardResult.entrySet()) {
                    Object key = entry.getKey();
                    Boolean value = entry.getValue();
                    if (value == null) {
                        value = false;
                    }
                    Boolean customResultValue = customResultMap.get(key);
                    // 自定义结果中没有该主键
                    if (customResultValue == null) {
                        continue;
                    }
                    Boolean newValue = null;
                    if (isAnd) {
                        newValue = value && customResultValue;
                    } else {
                        newValue = value || customResultValue;
                    }
                    // 存入最终的
                    customResultMap.put(key, newValue);
                    // 更新当前standardResult 中的值。
                    standardResult.put(key, newValue);
                }
                // 合并自定义结果中多出的主键。
                standardResult.putAll(customResultMap);
                return standardResult;
            } catch (Exception e) {
				// 调用业务应用（{}）的自定义扩展数据规则(matchDataRule)失败，请检查注册服务信息是否正确。
				String errorMsg = getMessage1() + appNum
						+ ResManager.loadKDString("）的自定义扩展数据规则(matchDataRule)失败，请检查注册服务信息是否正确。",
								"DataRuleCache_88", SYSTEM_TYPE, new Object[] {})
						+ e.getMessage();
				logger.error(errorMsg);
            }
        }
        // Without a custom service, or after a logged failure, only the platform result with
        // dimension objects is returned.
        return matchDataRuleInBatch(userId.longValue(), appId, entityNum, permItemId, qFilters, dimObjIds);
    }
    // ======================================================================

    /**
     * <pre>
     * 全局规则转移（已废弃，始终返回 false）。
     * </pre>
     * 
     * @deprecated 废弃
     */
    @Deprecated
    public static boolean userOverAllDataRulesMoveToHis() {
        return userOverAllDataRulesMoveToHis(null);
    }

    /**
     * <pre>
     * 全局规则转移（已废弃，始终返回 false）。
     * @deprecated 废弃
     * </pre>
     */
    @Deprecated
    public static boolean userOverAllDataRulesMoveToHis(Long userId) {
        return userOverAllDataRulesMoveToHis(userId, null);
    }

    /**
     * <pre>
     * 全局规则转移（已废弃，始终返回 false）。
     * @deprecated 废弃
     * </pre>
     */
	@Deprecated
	public static boolean userOverAllDataRulesMoveToHis(Long userId, List<DynamicObject> forMoveToHisList) {
		return false;
	}

	/**
	 * <pre>
	 * 批量分配全局数据权限（已废弃，始终返回 false）。
	 * @deprecated 废弃
	 * </pre>
	 */
	@Deprecated
	public static boolean userAssignOverAllDataRules(Long userId, List<OverAllDataRuleInfo> ovrallDataRuleList,
			String assignMode, StringBuilder processInfo) {
		return false;
	}

	/**
	 * <pre>
	 * 已废弃，始终返回空字符串。
	 * @deprecated 废弃
	 * </pre>
	 */
	@Deprecated
	public static String getUserOverAllDataRulesJson(Long userId, String pDimensiontype) {
		return "";
	}

	/**
	 * <pre>
	 * 已废弃，始终返回空Map。
	 * @deprecated 废弃
	 * </pre>
	 */
	@Deprecated
	public static Map<String, QFilter> getUserOverAllDataRules(Long userId) {
		return new HashMap<>();
	}

	/**
	 * <pre>
	 * 已废弃，始终返回 null。
	 * @deprecated 废弃
	 * </pre>
	 */
	@Deprecated
	public static Object[] getUserOverAllDataRulesInfo(Long userId) {
		return null;
	}

	/**
	 * <pre>
	 * 已废弃，始终返回 false。
	 * @deprecated 废弃
	 * </pre>
	 */
	@Deprecated
	public static boolean hasConfigSomeOverAllDataRule(Long userId, String entityNum) {
		return false;
	}

	/**
	 * <pre>
	 * 已废弃，始终返回 false。
	 * @deprecated 废弃
	 * </pre>
	 */
	@Deprecated
	public static boolean isOvrAllDataRuleMandatoryConfig(Long userId, String entityNum) {
		return false;
	}

	/**
	 * <pre>
	 * 已废弃，始终返回 null。
	 * @deprecated 废弃
	 * </pre>
	 */
	@Deprecated
	public static QFilter getUserOverAllDataRules(Long userId, String dimensionId) {
		return null;
	}
    /**
     * 已废弃，始终返回 null。
     *
     * @deprecated 废弃
     */

    @Deprecated
    public static QFilter getUserOverAllDataRules(Long userId, String billEntityNum, String dimensionId,
        String pPropKey) {
        return null;
    }

    /**
     * 已废弃，始终返回 null。
     *
     * @deprecated 废弃
     */
    @Deprecated
    public static QFilter getUserOverAllDataRules(Long userId, String billEntityNum, String dimensionId,
    String pPropKey,QFilter userOverAllDataRules){
        return null;
    }

    /***
     * 已废弃，始终返回 null。
     *
     * @deprecated 废弃
     */
	@Deprecated
	public static QFilter getUserOverAllDataRulesFilter(Long userId, String billEntityNum) {
		return null;
	}
}
