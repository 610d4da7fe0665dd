/*
 * Resolves the special data-permission rule that applies to a user for one app, entity and
 * operation. It returns the rule either as a DataRule or as a QFilter built from it.
 * queryOperationRule first checks a distributed cache entry keyed by user, app, entity and
 * operation; on a miss it takes a distributed lock, checks again, and loadOperationRule reads the
 * rule tables. The loaded rule's condition JSON, object id, rule id and localized name are cached
 * as one joined string, or the key is marked loaded when nothing matches. Exception lists are
 * checked on every hit and load, and for QFilter results the department-type conditions are
 * rewritten into org id lists and their fields validated before conversion.
 */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.OrgProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.DataRule;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Holds only static members; apart from the logger, the only state shared between calls is the
 * CacheMrg entries under the type returned by getType4OperationRuleObj.
 */
public class OperationRuleObjCache
{
  /**
   * 日志信息
   */
  private static final Log logger = LogFactory.getLog(OperationRuleObjCache.class);

  /**
   * 切分字符串
   */
  private static final String SPLIT_STR = "_split_";

  /**
   * 清除所有特殊数据权限相关的缓存
   */
  public static void removeAllCache()
  {
    // Drops every entry of this cache type, not just one key; reloadOperationRuleFromCache calls
    // it when an entry does not split into enough parts.
    CacheMrg.clearCache(CacheMrg.getType4OperationRuleObj());
  }

  /**
   * 返回值：
   * 1、returnQFilter = true，则返回QFilter
   * 2、returnQFilter = false，则返回DataRule
   */
  public static Object queryOperationRule(
      Long userId, String appId, String entityNum, String operationKey, StringBuilder sbNotMatchTips, boolean returnQFilter)
  {

    // returnQFilter selects the result type: true yields a QFilter, which is the 1 = 1 filter for
    // an excepted user; false yields a DataRule, or null when the user is excepted or no rule is
    // configured. When sbNotMatchTips is given, it ends up holding the matched rule's name.
    logger.info("[queryOperationRule]成功调用接口 入参userId = " + userId + ", appId = " + appId + ", entityNum = " + entityNum
        + ", operationKey = " + operationKey + ", returnQFilter = " + returnQFilter);

    //用户id为空，默认为当前用户
    if (userId == null)
    {
      userId = Long.parseLong(RequestContext.get().getUserId());
    }

    //清空规则名称提示
    if (sbNotMatchTips != null)
    {
      // Cleared first because the helpers only append the rule name, so a reused builder would
      // otherwise still hold the name from an earlier call.
      sbNotMatchTips.setLength(0);
    }

    // For example, user 100, app "a", entity "e" and operation "save" give the key "100_a_e_save",
    // which also names the lock below.
    String cacheKey = String.format("%s_%s_%s_%s", userId, appId, entityNum, operationKey);
    String type4OperationRuleObj = CacheMrg.getType4OperationRuleObj();
    String cache = CacheMrg.getCache(type4OperationRuleObj, cacheKey);
    Object resultFilter = null;
    // Double-checked locking: only a miss takes the distributed lock for this key, so concurrent
    // callers for the same key wait while one of them loads and then read again.
    if (CacheMrg.isNotLoaded(cache))
    {
      DLock dl = DLock.create("queryOperationRule_" + cacheKey);
      dl.fastMode();
      dl.lock();
      try
      {
        //进锁后重新判断一次缓存
        cache = CacheMrg.getCache(type4OperationRuleObj, cacheKey);
        // Another lock holder may have filled the entry while this caller waited, so the entry is
        // read again inside the lock before going to the database.
        if (!CacheMrg.isNotLoaded(cache))
        {
          logger.info("[queryOperationRule]读取缓存成功 type = " + type4OperationRuleObj + ", key = " + cacheKey + ", value = " + cache);
          resultFilter = reloadOperationRuleFromCache(cache, userId, appId, entityNum, operationKey, sbNotMatchTips, returnQFilter);
        }
        else
        {
          // In DataRule mode the result is returned from inside the try; the finally block still
          // releases the lock.
          resultFilter = loadOperationRule(userId, appId, entityNum, operationKey, sbNotMatchTips, returnQFilter);
          //DataRule直接返回
          if (!returnQFilter)
          {
            return resultFilter;
          }
        }
      } finally
      {
        // Unlocking in finally keeps an exception from loading or from field validation from
        // leaving the key locked for other callers.
        dl.unlock();
      }
    }
    else
    {
      logger.info("[queryOperationRule]读取缓存成功 type = " + type4OperationRuleObj + ", key = " + cacheKey + ", value = " + cache);
      resultFilter = reloadOperationRuleFromCache(cache, userId, appId, entityNum, operationKey, sbNotMatchTips, returnQFilter);
    }
    //DataRule直接返回
    if (!returnQFilter)
    {
      return resultFilter;
    }

    // From here resultFilter is a QFilter or null, since DataRule mode has already returned on
    // every path above.
    if (resultFilter != null)
    {
      String originalFilterInfo = ResManager.loadKDString("原始特殊数据权限", "OperationRuleObjCache_0", "bos-permission-cache", new Object[0]);
      logger.info(originalFilterInfo + logMessage(userId, appId, entityNum, operationKey, resultFilter.toString()));
    }
    // The rule's QFilter is passed through PermCommonUtil.convertQFilter with the entity number,
    // and both the raw and the converted forms are logged for comparison.
    resultFilter = PermCommonUtil.convertQFilter(entityNum, (QFilter) resultFilter);
    if (resultFilter != null)
    {
      String processedFilterInfo = ResManager.loadKDString("处理后的特殊数据权限", "OperationRuleObjCache_1", "bos-permission-cache", new Object[0]);
      logger.info(processedFilterInfo + logMessage(userId, appId, entityNum, operationKey, resultFilter.toString()));
    }
    return resultFilter;
  }

  /*
   * 缓存有数据直接返回
   * returnQFilter--是否返回QFilter，如果为false则返回DataRule
   */
  private static Object reloadOperationRuleFromCache(String cache, Long userId, String appId, String entityNum, String operationKey,
                                                     StringBuilder sbNotMatchTips, boolean returnQFilter)
  {
    //数据为null的情况下会产生缓存数据为:PERM_DATA_LOADED
    if (CacheMrg.isData(cache))
    {
      // A data entry has the parts joined by SPLIT_STR in the order loadOpRuleAndPutInCache writes
      // them: condition JSON, rule object id, rule id, then the JSON of the localized name map.
      String[] arrSplitCache = cache.split(SPLIT_STR);
      if (arrSplitCache.length > 2)
      {
        String opRuleJson = arrSplitCache[0];
        String opRuleObjId = arrSplitCache[1];
        String opRuleId = arrSplitCache[2];
        //规则名称返回当前多语言版
        String opRuleNameJson = arrSplitCache[3];

        // 通过JSON反序列化恢复对象
        @SuppressWarnings("unchecked")
        Map<String, String> opRuleNameMap = SerializationUtils.fromJsonString(opRuleNameJson, Map.class);
        // The map is keyed by the enum name of the request language; the lookup falls back to the
        // "GLang" entry and then to "zh_CN".
        String opRuleName = opRuleNameMap.get(RequestContext.get().getLang().name());
        if (StringUtils.isEmpty(opRuleName))
        {
          opRuleName = opRuleNameMap.get("GLang");
          if (StringUtils.isEmpty(opRuleName))
          {
            opRuleName = opRuleNameMap.get("zh_CN");
          }
        }
        if (sbNotMatchTips != null)
        {
          sbNotMatchTips.append(opRuleName);
        }

        //用户在数据规则的例外中时，返回null或QFilter 1 = 1
        boolean isExcept = isExceptOrNot(userId.toString(), opRuleObjId);
        if (isExcept)
        {
          if (!returnQFilter)
          {
            return null;
          }
          else
          {
            return new QFilter("1", "=", 1);
          }
        }

        // The DataRule carries the stored condition JSON unchanged; the department rewriting and
        // field checks happen only on the QFilter path.
        if (!returnQFilter)
        {
          DataRule dataRule = new DataRule();
          dataRule.setId(opRuleId);
          dataRule.setName(opRuleName);
          dataRule.setFilterConditionJson(opRuleJson);
          return dataRule;
        }
        else
        {
          //将负责部门、所在部门类比较条件替换为具体的组织id
          FilterCondition fc = replaceDirectorChargeOrg(userId, appId, entityNum, operationKey, opRuleJson);
          return changeIntoQFilter(entityNum, fc, appId, opRuleName);
        }
      }
      else
      {
        // When the entry splits into too few parts, the whole cache type is cleared and the rule
        // is loaded again from the database.
        removeAllCache();
        return loadOperationRule(userId, appId, entityNum, operationKey, sbNotMatchTips, returnQFilter);
      }
    }
    // Reached for the loaded marker that is stored when no rule matched, so such a key returns
    // null without querying again.
    return null;
  }

  /**
   * Builds the bracketed context suffix appended to the filter log lines in queryOperationRule.
   */
  private static String logMessage(Long userId, String appId, String entityNum, String operationKey, String resultFilter)
  {
    return String.format("[appId:%s, entityNum:%s, operationKey:%s, userId:%s]: %s ", appId, entityNum, operationKey, userId, resultFilter);
  }

  /**
   * Runs on a cache miss while the key's lock is held. Reads the enabled rule object for the
   * entity, app and operation key, joined to its rule and to that rule's name row for the request
   * locale; the lambda's return value becomes this method's result.
   */
  private static Object loadOperationRule(Long userId, String appId, String entityNum, String operationKey,
                                          StringBuilder sbNotMatchTips, boolean returnQFilter)
  {
    Object resultFilter = null;
    String type4OperationRuleObj = CacheMrg.getType4OperationRuleObj();

    // 查询特殊数据权限规则对应的id
    StringBuilder queryOperationIdSqlBuffer = new StringBuilder();
    //规则名称显示当前多语言版本的
    String localeId = RequestContext.get().getLang().toString();

    // The LEFT JOIN keeps rules that have no name row for this locale; rulename is then null and
    // rulename_def is used instead. The locale id is placed into the SQL text, while the other
    // three values are bound as parameters in params order: entity, app, operation.
    queryOperationIdSqlBuffer.append("SELECT opro.fid opruleobjid, opr.fid ruleid, opr.fname rulename_def,oprl.fname rulename ")
        .append("FROM t_perm_operationruleobj opro ").append("INNER JOIN t_perm_operationrule opr ")
        .append("ON opro.foperationruleid = opr.fid ").append("LEFT JOIN t_perm_operationrule_l oprl ")
        .append("ON (opr.fid = oprl.fid AND oprl.flocaleid = '").append(localeId).append("')")
        .append("WHERE opro.fentitytypeid = ? ").append("AND opro.fbizappid   = ? ").append("AND opr.foperationkey = ? ")
        .append("AND opro.fobjenabled = '1' ");

    Object[] params = new Object[]{entityNum, appId, operationKey};

    resultFilter = DB.query(DBRoute.basedata, queryOperationIdSqlBuffer.toString(), params,resultSet -> {

      String cacheKey = String.format("%s_%s_%s_%s", userId, appId, entityNum, operationKey);
      // Only the first matching row is used; any further enabled rule objects for the same key are
      // not read.
      if (resultSet.next())
      {
        String opRuleId = resultSet.getString("ruleid");
        String opRuleName = resultSet.getString("rulename");
        opRuleName = (opRuleName == null) ? resultSet.getString("rulename_def") : opRuleName;
        String opRuleObjId = resultSet.getString("opruleobjid");
        //用户在数据规则的例外中时，返回null或QFilter 1 = 1
        boolean isExcept = isExceptOrNot(userId.toString(), opRuleObjId);
        // For an excepted user nothing is written to the cache, so the next call for this key
        // misses again and repeats the query.
        if (isExcept)
        {
          if (!returnQFilter)
          {
            logger.info("[queryOperationRule]读取数据库配置成功病满足例外设置，返回null");
            return null;
          }
          else
          {
            logger.info("[queryOperationRule]读取数据库配置成功病满足例外设置，返回QFilter 1 = 1");
            return new QFilter("1", "=", 1);
          }
        }
        // Writes the cache entry and appends the rule name to sbNotMatchTips. Returns the bare
        // condition JSON used below, or null when the rule record could not be loaded.
        String opRuleJson = loadOpRuleAndPutInCache(cacheKey, opRuleId, opRuleObjId, sbNotMatchTips);
        if (!returnQFilter)
        {
          DataRule dataRule = new DataRule();
          dataRule.setId(opRuleId);
          dataRule.setName(opRuleName);
          dataRule.setFilterConditionJson(opRuleJson);
          return dataRule;
        }
        else
        {
          //将负责部门、所在部门类比较条件替换为具体的组织id
          FilterCondition fc = replaceDirectorChargeOrg(userId, appId, entityNum, operationKey, opRuleJson);
          return changeIntoQFilter(entityNum, fc, appId, opRuleName);
        }
      }
      logger.info("[queryOperationRule]读取数据库配置成功但没有相关配置，并设置缓存 type = " + type4OperationRuleObj + ", key = " + cacheKey
          + ", value = PERM_DATA_LOADED");
      // Stores the loaded marker so later calls get a hit that reloadOperationRuleFromCache turns
      // into null instead of querying again.
      CacheMrg.loaded(type4OperationRuleObj, cacheKey);
      return null;
    });
    return resultFilter;
  }

  /**
   * Loads the rule record by id and caches its condition JSON together with the rule object id,
   * rule id and serialized localized name, so a later hit can rebuild either result type without
   * the database.
   */
  private static String loadOpRuleAndPutInCache(String cacheKey, String opRuleId, String opRuleObjId, StringBuilder sbNotMatchTips)
  {
    String type4OperationRuleObj = CacheMrg.getType4OperationRuleObj();
    // 根据规则Id获取规则字符串
    DynamicObject[] opRuleObjs = BusinessDataServiceHelper.load("perm_operationrule", "id,name, rule",
        new QFilter[]{new QFilter("id", "=", opRuleId)});
    //若没找到对应规则，设置缓存为已加载，值为PERM_DATA_LOADED
    if (ArrayUtils.isEmpty(opRuleObjs))
    {
      // A rule object that points at a rule record which cannot be loaded is cached as loaded, the
      // same as having no rule at all.
      CacheMrg.loaded(type4OperationRuleObj, cacheKey);
      return null;
    }
    //找到对应规则，则将相应规则Json字符串设置到缓存中去
    DynamicObject row = opRuleObjs[0];
    String opRuleStr = row.getString("rule");
    //规则名称显示当前多语言版本的
    ILocaleString lsOpRuleName = row.getLocaleString("name");
    String opRuleName = row.getString("name");
    opRuleStr = PermCommonUtil.replaceBackSlach(opRuleStr);
    // When the caller passed no builder, a local one is used so the append below always has a
    // target; its content is then simply dropped.
    if (sbNotMatchTips == null)
    {
      sbNotMatchTips = new StringBuilder();
    }
    sbNotMatchTips.append(opRuleName);
    // Taken before the join below, because the caller needs the bare condition JSON while the
    // cache stores the joined string.
    String opRuleJson = opRuleStr;
    // The name is serialized from the ILocaleString so reloadOperationRuleFromCache can pick a
    // language later.
    opRuleStr = opRuleStr + SPLIT_STR + opRuleObjId + SPLIT_STR + opRuleId + SPLIT_STR + SerializationUtils.toJsonString(lsOpRuleName);

    logger.info("[queryOperationRule]读取数据库配置成功并设置缓存 type = " + type4OperationRuleObj + ", key = " + cacheKey + ", value = "
        + opRuleStr);

    CacheMrg.putCache(type4OperationRuleObj, cacheKey, opRuleStr);
    return opRuleJson;
  }

  /**
   * Serializes the possibly rewritten condition back to JSON and validates each row's field
   * against the entity metadata. Only then is the JSON converted into a QFilter, so a missing
   * field stops the conversion with a KDBizException.
   */
  private static QFilter changeIntoQFilter(String entityNum, FilterCondition fc, String appId, String opRuleName)
  {
    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
    // 将过滤条件序列化为JSON字符串
    String opRuleStr = SerializationUtils.toJsonString(fc);
    logger.info("[changeIntoQFilter]基础获取特殊数据权限配置信息： entityNum = '" + entityNum + "', FilterCondition = " + opRuleStr);
    // 校验过滤条件字段是否存在，再转换为QFilter
    checkFormEntityFieldsExists(dataEntityType, fc, appId, opRuleName);
    return PermCommonUtil.getQFilterFromFilterGridJsonStr(dataEntityType, opRuleStr);
  }

  /**
   * 具体校验逻辑：仅判断字段是否存在，非存在则提示
   *
   * @param dataType   实体元数据
   * @param fc         过滤条件实体对象
   * @param appId      应用id，用于提示
   * @param opRuleName 数据规则名称，用于提示
   */
  private static void checkFormEntityFieldsExists(MainEntityType dataType, FilterCondition fc, String appId, String opRuleName)
  {
    // Rows that point at the same related entity reuse its metadata through this map for the whole
    // call; the map starts with the main entity under its own name.
    List<SimpleFilterRow> filterRows = fc.getFilterRow();
    //跨子实体时加速
    Iterator filterRowIterator = filterRows.iterator();
    Map<String, MainEntityType> cachedDataTypes = new HashMap<>();
    cachedDataTypes.put(dataType.getName(), dataType);
    while (filterRowIterator.hasNext())
    {
      SimpleFilterRow simpleFilterRow = (SimpleFilterRow) filterRowIterator.next();
      checkFormEntityFieldExists(dataType, simpleFilterRow.getFieldName(), String.valueOf(simpleFilterRow.getCompareType()),
          simpleFilterRow.getEntityNumber(), cachedDataTypes, appId, opRuleName);
    }
  }

  /**
   * 具体校验逻辑：仅判断字段是否存在，非存在则提示
   */
  private static void checkFormEntityFieldExists(MainEntityType dataType, String fieldName, String compare, String entityNumber,
                                                 Map<String, MainEntityType> cachedDataTypes, String appId, String opRuleName)
  {
    // Rows without a field name or compare type are skipped rather than reported.
    if (kd.bos.dataentity.utils.StringUtils.isBlank(fieldName) || kd.bos.dataentity.utils.StringUtils.isBlank(compare))
    {
      return;
    }
    // The main entity is tried first through a FilterObject; a field found there needs no further
    // check.
    FilterObject filterObject = new FilterObject(dataType, true);
    FilterField filterField = FilterBuilder.getFilterField(filterObject, fieldName);
    if (null != filterField)
    {
      return;
    }
    MainEntityType fieldEntityType = dataType;
    // When the row names another entity, that entity's metadata is loaded once and kept in
    // cachedDataTypes; otherwise the main entity is searched again directly.
    if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(entityNumber))
    {
      if (null == cachedDataTypes.get(entityNumber))
      {
        fieldEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        cachedDataTypes.put(entityNumber, fieldEntityType);
      }
      else
      {
        fieldEntityType = cachedDataTypes.get(entityNumber);
      }
    }
    filterField = FilterBuilder.getFilterField(fieldEntityType, fieldName);
    if (null == filterField)
    {
      // The message names the app, the main entity's display name and the rule, so the rule
      // holding the missing field can be found and edited.
      String appName = AppMetadataCache.getAppInfo(appId).getName().getLocaleValue();
      String entityName = dataType.getDisplayName().getLocaleValue();
      throw new KDBizException(
          ResManager.loadKDString("特殊数据权限规则验证失败，原因：条件规则字段不存在或被删除。规则路径：%s - %s - %s。请重新调整。",
          "OperationRuleObjCache_2", "bos-permission-cache", new Object[]{appName, entityName, opRuleName}));
    }
  }

  /*
   * 返回是否在例外名单中，如果在则返回true，不在则返回false
   * @param strUserId 用户id
   * @param opRuleObjId 数据规则对象id
   */
  private static boolean isExceptOrNot(String strUserId, String opRuleObjId)
  {
    // 获得例外字符
    List<String> exceptUserIds = getExceptUser(opRuleObjId);
    List<String> exceptUserGroupIds = getExceptUserGroup(opRuleObjId);
    List<String> exceptRoleIds = getExceptRole(opRuleObjId);
    String jsonExceptUserIds = SerializationUtils.toJsonString(exceptUserIds);
    String jsonExceptUserGroupIds = SerializationUtils.toJsonString(exceptUserGroupIds);
    String jsonExceptRoleIds = SerializationUtils.toJsonString(exceptRoleIds);
    // Index 0 holds the user ids, 1 the user group ids and 2 the role ids, each as JSON that the
    // checks below parse back. The checks short-circuit, so group and role membership are only
    // looked up when the user is not listed directly.
    String[] cacheArr = {jsonExceptUserIds, jsonExceptUserGroupIds, jsonExceptRoleIds};
    // 判断当前用户是否在例外用户、例外用户组或例外角色中
    return (isExceptUser(strUserId, cacheArr) || isInExceptUserGroup(strUserId, cacheArr) || isInExceptRole(strUserId, cacheArr));

  }

  /*
   * 获取用户例外
   */
  private static List<String> getExceptUser(String opRuleObjId)
  {
    // Collects the user ids listed as exceptions on an enabled rule object, skipping rows whose
    // user reference is null; the list is empty when there are none.
    List<String> exceptUserIds = new ArrayList<String>(10);
    ORM orm = ORM.create();
    String selectFields = "id, user.id";
    QFilter opRuleObjIdFilter = new QFilter("operationruleobj.id", "=", opRuleObjId);
    QFilter objenabledFilter = new QFilter("operationruleobj.objenabled", "=", "1");
    QFilter[] filters = new QFilter[]{opRuleObjIdFilter, objenabledFilter};
    List<DynamicObject> list = orm.query("perm_exceptuser", selectFields, filters);
    if (list == null || list.size() == 0)
    {
      return exceptUserIds;
    }
    DynamicObject user = null;
    for (DynamicObject exceptuser : list)
    {
      user = exceptuser.getDynamicObject("user");
      if (user != null)
        exceptUserIds.add(String.valueOf(user.getPkValue()));

    }
    return exceptUserIds;
  }
  /*
   * 获取用户组例外
   * @param opRuleObjId
   * @return List<String>
   */
  private static List<String> getExceptUserGroup(String opRuleObjId)
  {
    // Uses the same filter as getExceptUser, but reads the flat usergroup.id column through
    // QueryServiceHelper.
    List<String> exceptIds = new ArrayList<>(10);
    String selectFields = "id, usergroup.id";
    QFilter opRuleObjIdFilter = new QFilter("operationruleobj.id", "=", opRuleObjId);
    QFilter objenabledFilter = new QFilter("operationruleobj.objenabled", "=", "1");
    QFilter[] filters = new QFilter[]{opRuleObjIdFilter, objenabledFilter};
    DynamicObjectCollection queryResult = QueryServiceHelper.query("perm_exceptusrgrp", selectFields, filters);
    if (CollectionUtils.isEmpty(queryResult))
    {
      return exceptIds;
    }
    for (DynamicObject dObj : queryResult)
    {
      exceptIds.add(dObj.getString("usergroup.id"));
    }

    return exceptIds;
  }
  /*
   * 获取角色例外
   * @param opRuleObjId
   * @return List<String>
   */
  private static List<String> getExceptRole(String opRuleObjId)
  {
    // List<String>：roleid1,roleid2
    List<String> exceptIds = new ArrayList<>(10);
    // Same pattern as getExceptUserGroup, for the roles listed as exceptions.
    String selectFields = "id, role.id";
    QFilter opRuleObjIdFilter = new QFilter("operationruleobj.id", "=", opRuleObjId);
    QFilter objenabledFilter = new QFilter("operationruleobj.objenabled", "=", "1");
    QFilter[] filters = new QFilter[]{opRuleObjIdFilter, objenabledFilter};
    DynamicObjectCollection queryResult = QueryServiceHelper.query("perm_exceptrole", selectFields, filters);
    if (CollectionUtils.isEmpty(queryResult))
    {
      return exceptIds;
    }
    for (DynamicObject dObj : queryResult)
    {
      exceptIds.add(dObj.getString("role.id"));
    }

    return exceptIds;
  }

  /*
   * 将FilterCondition中负责部门、所在部门类的比较条件替换为“包含”具体组织id
   * @param userId 当前用户id
   * @param appId 应用id
   * @param entityNum 实体id
   * @param operationKey 操作标识
   * @param operationRuleJson 操作规则
   * @return FilterCondition
   */
  private static FilterCondition replaceDirectorChargeOrg(Long userId, String appId, String entityNum, String operationKey, String operationRuleJson)
  {
    // The four compare codes below mark the department-type rows this method rewrites into
    // compType_include; every other row is left as it is.
    String compType_MyChargeDept = "106";
    String compType_MyChargeDeptAndSub = "109";
    String compType_MyDept = "112";
    String compType_MyDeptAndSub = "113";
    String compType_include = "111";

    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
    Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
    FilterCondition fc = SerializationUtils.fromJsonString(operationRuleJson, FilterCondition.class);
    List<SimpleFilterRow> filterList = fc.getFilterRow();

    Set<Long> orgIdSet = new HashSet<>();
    for (Iterator<SimpleFilterRow> iterator = filterList.iterator(); iterator.hasNext(); )
    {
      SimpleFilterRow sfr = iterator.next();
      String compType = sfr.getCompareType();
      // 解决类似baseProperty.basePropertyB的FieldName找不到的问题
      String fieldKey = sfr.getFieldName();
      // For a field such as "org.name" the lookup key becomes "org", the property that holds the
      // reference.
      int dotIndex = fieldKey.lastIndexOf('.');
      if (dotIndex > 0)
      {
        fieldKey = fieldKey.substring(0, dotIndex);
      }

      DynamicProperty property = (DynamicProperty) allFields.get(fieldKey);
      if (!compType_MyChargeDept.equals(compType) && !compType_MyChargeDeptAndSub.equals(compType) && !compType_MyDept.equals(compType)
          && !compType_MyDeptAndSub.equals(compType))
      {
        continue;
      }
      // One set is reused across rows and cleared here, so ids from an earlier row do not carry
      // over into this one.
      orgIdSet.clear();
      List<Long> orgIds = new ArrayList<>();
      if (compType_MyChargeDept.equals(compType))
      {
        // Only the compType_MyChargeDept code requires the field to be an OrgProp; on any other
        // field that row keeps its original condition.
        if (!(property instanceof OrgProp))
        {
          continue;
        }
        // 负责部门
        orgIds = kd.bos.servicehelper.user.UserServiceHelper.getInchargeOrgs(userId, false);
      }
      if (compType_MyChargeDeptAndSub.equals(compType))
      {
        // 负责部门及下级
        orgIds = kd.bos.servicehelper.user.UserServiceHelper.getInchargeOrgs(userId, true);
      }
      if (compType_MyDept.equals(compType))
      {
        // 工作部门
        orgIds = kd.bos.servicehelper.user.UserServiceHelper.getOrgsUserJoin(userId);
      }
      if (compType_MyDeptAndSub.equals(compType))
      {
        // 工作部门
        orgIds = kd.bos.servicehelper.user.UserServiceHelper.getOrgsUserJoin(userId);
        // 下级部门
        orgIds = kd.bos.servicehelper.org.OrgServiceHelper.getAllSubordinateOrgs(orgIds, true);
      }
      // 指派负责人
      List<Long> assignChargeOrgIds = getDirectorChargeOrgs(appId, entityNum, operationKey, userId);
      // Orgs the user is assigned through the director setup are added for all four codes; only
      // the compType_MyChargeDeptAndSub code also extends them with their subordinates.
      if (compType_MyChargeDeptAndSub.equals(compType))
      {
        // 指派负责人
        assignChargeOrgIds = kd.bos.servicehelper.org.OrgServiceHelper.getAllSubordinateOrgs(assignChargeOrgIds, true);
      }
      orgIds.addAll(assignChargeOrgIds);
      // The set removes duplicates: for example, org 5 found both as a charge org and as an
      // assigned org yields a single value.
      orgIdSet.addAll(orgIds);

      List<FilterValue> valueList = new ArrayList<>();
      if (orgIdSet != null && orgIdSet.size() > 0)
      {
        for (Long orgId : orgIdSet)
        {
          FilterValue fv = new FilterValue();
          fv.setId(Uuid16.create().toString());
          fv.setValue(String.valueOf(orgId));
          valueList.add(fv);
        }
      }
      else
      {
        // When no org id was found, a single value "-1" is written instead of leaving the value
        // list empty.
        FilterValue fv = new FilterValue();
        fv.setId(Uuid16.create().toString());
        fv.setValue(String.valueOf("-1"));
        valueList.add(fv);
      }
      sfr.setValue(valueList);
      // From here the row compares as include against the computed ids, whatever its compare code
      // was before.
      sfr.setCompareType(compType_include);

      // 将fieldName中的“基础资料.x.y.name”中的name换成id
      String fieldName = sfr.getFieldName();
      // The field is retargeted to the reference's id, e.g. "org.name" becomes "org.id", because
      // the values now hold org ids.
      if (fieldName.contains("."))
      {
        fieldName = fieldName.substring(0, fieldName.lastIndexOf('.')) + ".id";
        sfr.setFieldName(fieldName);
      }

    }
    return fc;
  }

  /*
   * 判断是否在例外名单中
   */
  private static boolean isExceptUser(String strUserId, String[] cacheArr)
  {
    // Parses the user list from index 0 and compares the user id as a string.
    if (ArrayUtils.isEmpty(cacheArr))
    {
      return false;
    }

    String userListStr = cacheArr[0];

    List<String> exceptUserIds = SerializationUtils.fromJsonString(userListStr, List.class);
    return exceptUserIds.contains(strUserId);
  }

  /*
   * 判断用户是否在例外名单某一组中
   * @param strUserId 用户id
   * @param cacheArr 例外用户、用户组、角色id的JSON数组
   * @return boolean
   */
  private static boolean isInExceptUserGroup(String strUserId, String[] cacheArr)
  {
    // Group ids are converted to Long, skipping empty entries. Then bos_usergroupstaff is searched
    // for a row that links this user to any of those groups; any hit means the user is excepted.
    if (cacheArr != null)
    {
      String userGroupListStr = cacheArr[1];
      List<String> exceptUserGroupIds = SerializationUtils.fromJsonString(userGroupListStr, List.class);
      if (CollectionUtils.isEmpty(exceptUserGroupIds))
      {
        return false;
      }

      List<Long> exceptUsrGrpLongIds = new ArrayList<>(exceptUserGroupIds.size());
      for (String strGrpId : exceptUserGroupIds)
      {
        if (StringUtils.isNotEmpty(strGrpId))
        {
          exceptUsrGrpLongIds.add(Long.valueOf(strGrpId));
        }
      }

      Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bos_usergroupstaff",
          new QFilter[]{new QFilter("usergroup", "in", exceptUsrGrpLongIds), new QFilter("user", "=", Long.valueOf(strUserId))});
      return !map.isEmpty();
    }
    return false;
  }

  /*
   * 判断用户是否在例外名单某一角色中
   *
   * @param strUserId 用户id
   *
   * @param cacheArr 例外用户、用户组、角色id的JSON数组
   *
   * @return boolean
   */
  private static boolean isInExceptRole(String strUserId, String[] cacheArr)
  {
    // Role ids stay strings in the in filter; any perm_userrole row that links this user to one of
    // those roles means the user is excepted.
    if (cacheArr != null)
    {
      String roleListStr = cacheArr[2];
      List<String> exceptRoleIds = SerializationUtils.fromJsonString(roleListStr, List.class);
      if (CollectionUtils.isEmpty(exceptRoleIds))
      {
        return false;
      }
      Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache("perm_userrole", "1",
          new QFilter[]{new QFilter("role", "in", exceptRoleIds), new QFilter("user", "=", Long.valueOf(strUserId))});
      return (result != null && result.isEmpty() == false);
    }
    return false;
  }

  /**
   * 查询指派负责人的负责组织
   */
  private static List<Long> getDirectorChargeOrgs(String appId, String entityNum, String operateKey, Long userID)
  {

    // Collects the org ids the user is assigned to as director for this entity and operation on
    // enabled rule objects, first within the given app. Only when the app has none does it repeat
    // the search across all apps; the result is empty when neither search finds any.
    List<Long> inchargeOrgs = new ArrayList<>(20);
    String selectFields = "id, org.id";

    QFilter entityFilter = new QFilter("operationruleobj.entitytype.id", "=", entityNum);
    QFilter operateTypeFilter = new QFilter("operationruleobj.operationrule.operation_key", "=", operateKey);
    QFilter objenabledFilter = new QFilter("operationruleobj.objenabled", "=", "1");
    QFilter directorFilter = new QFilter("director.id", "=", userID);
    QFilter appFilter = new QFilter("operationruleobj.bizapp.id", "=", appId);
    QFilter[] filters = new QFilter[]{entityFilter, operateTypeFilter, objenabledFilter, directorFilter, appFilter};
    Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("perm_director", selectFields, filters);

    Collection<DynamicObject> dObjs = loadFromCache.values();
    if (CollectionUtils.isEmpty(dObjs))
    {
      // 若没有查到用户在该应用下的配置信息，则根据人员和op标识、实体标识，查询可查询到的OrgId
      QFilter[] filters2 = new QFilter[]{entityFilter, operateTypeFilter, objenabledFilter, directorFilter};
      loadFromCache = BusinessDataServiceHelper.loadFromCache("perm_director", selectFields, filters2);
      dObjs = loadFromCache.values();
      if (CollectionUtils.isEmpty(dObjs))
      {
        return inchargeOrgs;
      }

      // 若在其他应用配置有此人员得负责部门信息，则将查询结果汇总过去
      for (DynamicObject director : dObjs)
      {
        Long orgId = director.getLong("org_id");
        inchargeOrgs.add(orgId);
      }
      return inchargeOrgs;
    }

    // 若在当前应用下查询到Org信息，则将查询到的信息放入list中
    for (DynamicObject director : dObjs)
    {
      Long orgId = director.getLong("org_id");
      inchargeOrgs.add(orgId);
    }
    return inchargeOrgs;
  }

}
