/*
 * Works out which dimension objects (organizations by default) a user may act on for one app,
 * entity and permission item, and caches each answer in the region named by
 * CacheMrg.getHasPermDimObjs(). The public getAllHasPermDimObjs fills in a missing dimension type,
 * org view and app id. It then either answers from the user's selected business role directly, or
 * reads the cache and, on a miss, calls loadIntoCache, which runs loadAllHasPermDimObjs and stores
 * the serialized result. The cache key begins with the user id, so removeCache can clear one
 * user's entries by prefix. getUserHasPermDimObjs and getUserOrgs give a separate, uncached view
 * of the user's objects that is not tied to any permission item.
 */
package kd.bos.permission.cache;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermDimObjResultImpl;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * All members are static; apart from the logger, the only shared state is the external cache
 * region reached through CacheMrg.
 */
public class UserHasPermDimObjCache
{
  private static final Log log = LogFactory.getLog(UserHasPermDimObjCache.class);

  /**
   * Stores with the default expiry from CacheMrg; loadIntoCache takes this path when the remaining
   * expiry it computed is null or zero.
   */
  public static void putCache(String preKey, Map<String, String> hasPermDimObjsMap)
  {
    putCache(preKey, hasPermDimObjsMap, Integer.valueOf(CacheMrg.getExpireTime()));
  }

  public static void putCache(String preKey, Map<String, String> hasPermDimObjsMap, Integer expireTime)
  {
    // The map is stored as a JSON string, so getCache must parse it back; preKey is the full
    // composite key built in loadIntoCache.
    CacheMrg.putCache(CacheMrg.getHasPermDimObjs(), String.valueOf(preKey), SerializationUtils.toJsonString(hasPermDimObjsMap), expireTime.intValue());
  }

  @Deprecated
  public static Map<String, String> getCache(Long userId, String dimTypeId, String appId, String entityNum, String permItemId)
  {
    // Logs on every call, then delegates with the fixed org view id "15" in place of a caller's
    // choice.
    log.info("[UserHasPermDimObjCache][getCache][Deprecated]调用该废弃方法可能会获得错误验权结果");
    return getCache(userId, dimTypeId, "15", appId, entityNum, permItemId);
  }

  public static Map<String, String> getCache(Long userId, String dimTypeId, String orgViewId, String appId, String entityNum, String permItemId) {
    // The key is the six parts joined by underscores, e.g. user 1001, DIM_ORG, view v1, app a,
    // entity e, item i gives 1001_DIM_ORG_v1_a_e_i; it must match the key built in loadIntoCache
    // exactly or every lookup misses.
    String hasPermMapStr = CacheMrg.getCache(CacheMrg.getHasPermDimObjs(), String.valueOf(userId) + "_" + dimTypeId + "_" + orgViewId + "_" + appId + "_" + entityNum + "_" + permItemId);
    if (StringUtils.isNotEmpty(hasPermMapStr)) {
      // The parsed map holds dimTypeId mapped to a result serialized by
      // HasPermDimObjResultImpl.toSerializeStr; null is returned on a miss, on an empty string or
      // when parsing yields null, and callers treat null as a reason to load again.
      Map hasPermDimObjsMap = SerializationUtils.fromJsonString(hasPermMapStr, Map.class);
      if (hasPermDimObjsMap != null) {
        return hasPermDimObjsMap;
      }
    }
    return null;
  }

  public static void removeCache(Long userId)
  {
    // Relies on every key starting with the user id, so one prefix clear drops all dimension,
    // view, app, entity and item combinations for that user.
    CacheMrg.clearCacheByPrekey(CacheMrg.getHasPermDimObjs(), String.valueOf(userId));
  }

  public static void removeAllCache() {
    CacheMrg.clearCache(CacheMrg.getHasPermDimObjs());
  }

  public static void removeCache(Long[] arrUserIds)
  {
    // Null or empty input does nothing.
    if ((arrUserIds == null) || (arrUserIds.length == 0)) {
      return;
    }

    String[] strUserId = new String[arrUserIds.length];
    for (int i = 0; i < arrUserIds.length; i++) {
      strUserId[i] = String.valueOf(arrUserIds[i]);
    }
    String hasPermDimObjsType = CacheMrg.getHasPermDimObjs();
    // Up to 50 users are cleared one prefix at a time; from 51 upward the whole region is dropped
    // instead, e.g. 51 ids clear every user's entries.
    if (strUserId.length <= 50) {
      for (int i = 0; i < strUserId.length; i++)
        CacheMrg.clearCacheByPrekey(hasPermDimObjsType, strUserId[i]);
    }
    else
    {
      CacheMrg.clearCache(hasPermDimObjsType);
    }
  }

  public static void removeCache(List<Long> userIds)
  {
    // Delegates to the array form, so the 50-user threshold applies here too.
    Long[] arrUserIds = userIds.toArray(new Long[0]);
    removeCache(arrUserIds);
  }

  /**
   * Builds the uncached answer as a two-element array: the result, and the remaining cache
   * lifetime from UserAppPermService, or null in that slot for super users and admins. Grants come
   * from direct user permissions, enabled roles that carry this permission item, and business
   * roles; denials come from disabled-function rows and business-role denials. Both sides are
   * expanded with subordinates for the org dimension, denials are subtracted, and the list may be
   * filtered by org duty.
   */
  private static Object[] loadAllHasPermDimObjs(Long userId, String dimTypeId, String orgViewId, String appId, String entityNum, String permItemId)
  {
    // A missing user, entity or item yields null, which loadIntoCache turns into an empty map.
    if ((userId == null) || (StringUtils.isEmpty(entityNum)) || (StringUtils.isEmpty(permItemId))) {
      return null;
    }
    HasPermDimObjResult hasPermDimObjResult = null;
    List<Long> dimObjIdList;
    // Super users and admin users get full permission with an empty list; the null second slot
    // makes loadIntoCache use the default expiry.
    if ((SuperUserCache.isSuperUser(userId)) || (PermissionServiceHelper.isAdminUser(userId.longValue(), "10")))
    {
      dimObjIdList = new ArrayList();
      hasPermDimObjResult = new HasPermDimObjResultImpl(true, dimObjIdList);
      return new Object[] { hasPermDimObjResult, null };
    }
    // Element 0 is matched against fdimtype in the user permission table, element 1 against role
    // and disabled-function rows; both are used in the perm_userrole filter.
    String[] dimTypeInfo = PermCommonUtil.getSuitableDimType(dimTypeId);
    String dimTypeNum = dimTypeInfo[0]; String dimEntNum = dimTypeInfo[1];

    Map userPermDimObjMaps = new HashMap();

    StringBuilder userPermSql = new StringBuilder();
    // Direct grants: rows for this user and dimension whose permission set holds a detail line for
    // the app, entity and item.
    userPermSql.append("select forgid, fisincludesuborg ").append(" from t_perm_userperm ").append(" where fid in ( ").append(" select distinct fid from t_perm_userpermdetail where fentryid in ( ").append(" select a.fentryid ").append(" from t_perm_userpermdetail a ").append(" where a.fbizappid=? AND a.fentitytypeid=? AND a.fpermitemid=? ").append(" ) ").append(" ) ").append(" and fuserid=? and fdimtype=? ");

    Object[] userPermParam = { appId, entityNum, permItemId, userId, dimTypeNum };

    DataSet userPermDs = DB.queryDataSet(UserHasPermDimObjCache.class.getName(), DBRoute.permission, userPermSql.toString(), userPermParam);

    // If the same object appears twice, the later row's include-sub flag overwrites the earlier
    // one.
    Throwable userPermError = null; try { Iterator rowIterator = userPermDs.iterator();
      while ((rowIterator != null) && (rowIterator.hasNext())) {
        Row data = (Row)rowIterator.next();
        Long dimObjId = data.getLong("forgid");
        boolean includeSubDimObj = data.getBoolean("fisincludesuborg");
        userPermDimObjMaps.put(dimObjId, Boolean.valueOf(includeSubDimObj));
      } }
    catch (Throwable ex)
    {
      userPermError = ex; throw ex;
    } finally {
      // Closes the data set whether or not reading failed; a close failure after a read failure is
      // attached as suppressed so the original exception still propagates.
      if (userPermDs != null) if (userPermError != null) try { userPermDs.close(); } catch (Throwable closeEx) { userPermError.addSuppressed(closeEx); } else { userPermDs.close(); }

    }
    Map userRoleDimObjMaps = new HashMap();

    Set roleIds = new HashSet();
    StringBuilder userRoleSql = new StringBuilder();
    // Only enabled roles of the user in this dimension are taken; the filter by permission item
    // follows.
    userRoleSql.append("select distinct ur.froleid from t_perm_userrole ur ").append("join t_perm_role r on ur.froleid=r.fid ").append(" where ur.fuserid = ? and ur.fdimtype = ? and r.fenable = '1' ");
    Object[] userRoleParam = { userId, dimEntNum };
    DataSet userRoleDs = DB.queryDataSet(UserHasPermDimObjCache.class.getName(), DBRoute.permission, userRoleSql.toString(), userRoleParam);

    Throwable userRoleError = null; try { Iterator rowIterator = userRoleDs.iterator();
      while ((rowIterator != null) && (rowIterator.hasNext())) {
        Row data = (Row)rowIterator.next();
        String roleId = data.getString("froleid");
        roleIds.add(roleId);
      } }
    catch (Throwable ex)
    {
      userRoleError = ex; throw ex;
    } finally {
      if (userRoleDs != null) if (userRoleError != null) try { userRoleDs.close(); } catch (Throwable closeEx) { userRoleError.addSuppressed(closeEx); } else { userRoleDs.close(); }

    }
    // Starts at the default end time and is lowered below to the nearest future start or end time
    // among valid role assignments.
    Date closestTime = PermCommonUtil.getDefaultEndTime();

    if (!CollectionUtils.isEmpty(roleIds)) {
      // Narrows roleIds to roles whose role permission covers this app, entity and item; the set
      // is cleared and refilled, so an empty query result skips role grants entirely.
      DataSet roleIdDs = QueryServiceHelper.queryDataSet(UserHasPermDimObjCache.class.getName(), "perm_roleperm", "roleid", new QFilter[] { new QFilter("roleid", "in", roleIds), new QFilter("roleperm.bizapp", "=", appId), new QFilter("roleperm.entity", "=", entityNum), new QFilter("roleperm.permitem", "=", permItemId) }, null);

       Throwable roleIdError = null; try { roleIds.clear();
        Iterator rowIterator = roleIdDs.iterator();
        while ((rowIterator != null) && (rowIterator.hasNext())) {
          Row data = (Row)rowIterator.next();
          String roleId = data.getString("roleid");
          roleIds.add(roleId);
        } }
      catch (Throwable ex)
      {
        roleIdError = ex; throw ex;
      } finally {
        if (roleIdDs != null) if (roleIdError != null) try { roleIdDs.close(); } catch (Throwable closeEx) { roleIdError.addSuppressed(closeEx); } else { roleIdDs.close(); }

      }
      if (!CollectionUtils.isEmpty(roleIds))
      {
        // Reads the user's assignments of the remaining roles for either dimension string, with
        // org, sub flag and validity period.
        DataSet userRoleTimeDs = QueryServiceHelper.queryDataSet(UserHasPermDimObjCache.class.getName(), "perm_userrole", "org,includesuborg, starttime, endtime", new QFilter[] { new QFilter("dimtype", "in", Arrays.asList(dimTypeInfo)), new QFilter("role", "in", roleIds), new QFilter("user", "=", userId) }, null);

        Throwable userRoleTimeError = null; try { Iterator rowIterator = userRoleTimeDs.iterator();
          // Read once per query rather than once per row.
          boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
          while ((rowIterator != null) && (rowIterator.hasNext())) {
            Row data = (Row)rowIterator.next();
            if (enableValidateTime) {
              Date now = new Date();
              Date startTime = data.getDate("starttime");
              Date endTime = data.getDate("endtime");
              // With time validation on, rows outside their start and end window are skipped, e.g.
              // an assignment that ended yesterday contributes nothing.
              if (!PermCommonUtil.isInValidateTime(now, startTime, endTime)) {
                continue;
              }

              if ((endTime != null) && (endTime.before(closestTime)) && (endTime.after(now))) {
                closestTime = endTime;
              }

              if ((startTime != null) && (startTime.before(closestTime)) && (startTime.after(now))) {
                closestTime = startTime;
              }

            }

            Long dimObjId = data.getLong("org");
            boolean includeSubDimObj = data.getBoolean("includesuborg");
            // an entry that already includes sub objects is never downgraded
            if ((userRoleDimObjMaps.get(dimObjId) == null) || (!((Boolean)userRoleDimObjMaps.get(dimObjId)).equals(Boolean.TRUE)))
              userRoleDimObjMaps.put(dimObjId, Boolean.valueOf(includeSubDimObj));
          }
        }
        catch (Throwable ex)
        {
          userRoleTimeError = ex; throw ex;
        } finally {
          if (userRoleTimeDs != null) if (userRoleTimeError != null) try { userRoleTimeDs.close(); } catch (Throwable closeEx) { userRoleTimeError.addSuppressed(closeEx); } else { userRoleTimeDs.close(); }

        }
      }
    }

    // Remaining lifetime of this user's app cache; returned in the second slot and used as the
    // expiry when nonzero.
    int remainExpireTime = UserAppPermService.getAppCacheExp(userId);

    List disFunDimObjs = new ArrayList();
    Map directDisablePermDimObjMaps = new HashMap();
    StringBuilder disFunSql = new StringBuilder();
    // Directly disabled function permissions for this user, dimension and item; these are later
    // removed from the granted set.
    disFunSql.append("SELECT forgid, fisincludesuborg ").append("from t_perm_disfunperm where fuserid = ? and fdimtype = ? ").append(" and fbizappid = ? and fentitytypeid = ? and fpermitemid = ? ");
    Object[] disFunParam = { userId, dimEntNum, appId, entityNum, permItemId };
    DataSet disFunDs = DB.queryDataSet(UserHasPermDimObjCache.class.getName(), DBRoute.permission, disFunSql.toString(), disFunParam);

     Throwable disFunError = null; try { Iterator rowIterator = disFunDs.iterator();
      while ((rowIterator != null) && (rowIterator.hasNext())) {
        Row data = (Row)rowIterator.next();
        Long dimObjId = data.getLong("forgid");
        Boolean isIncludeSub = data.getBoolean("fisincludesuborg");
        disFunDimObjs.add(dimObjId);
        directDisablePermDimObjMaps.put(dimObjId, isIncludeSub);
      } }
    catch (Throwable ex)
    {
      disFunError = ex; throw ex;
    } finally {
      if (disFunDs != null) if (disFunError != null) try { disFunDs.close(); } catch (Throwable closeEx) { disFunError.addSuppressed(closeEx); } else { disFunDs.close(); }

    }
    // Union of all grants, plus the subset whose flag asks for subordinates.
    Set allHasPermDimObjIdSet = new HashSet(100);
    Set includeSubDimObjSet = new HashSet(100);

    // Values in both role maps come from Boolean.valueOf of primitive flags, so unboxing them here
    // never meets null.
    Iterator entryIterator = userPermDimObjMaps.entrySet().iterator(); while (entryIterator.hasNext()) { Map.Entry entry = (Map.Entry)entryIterator.next();
      Long orgId = (Long)entry.getKey();
      Boolean includeSub = (Boolean)entry.getValue();
      allHasPermDimObjIdSet.add(orgId);
      if (includeSub.booleanValue()) includeSubDimObjSet.add(orgId);
    }

    entryIterator = userRoleDimObjMaps.entrySet().iterator(); while (entryIterator.hasNext()) { Map.Entry entry = (Map.Entry)entryIterator.next();
      Long dimObjId = (Long)entry.getKey();
      Boolean includeSub = (Boolean)entry.getValue();
      allHasPermDimObjIdSet.add(dimObjId);
      if (includeSub.booleanValue()) includeSubDimObjSet.add(dimObjId);
    }

    // Business-role grants are merged the same way; a null or empty map adds nothing.
    Map userBizRoleDimObjMaps = BizRoleFunPermService.getHasPermOrgs(userId, appId, entityNum, permItemId);
    if ((userBizRoleDimObjMaps != null) && (!userBizRoleDimObjMaps.isEmpty())) {
      entryIterator = userBizRoleDimObjMaps.entrySet().iterator(); while (entryIterator.hasNext()) { Map.Entry entry = (Map.Entry)entryIterator.next();
        Long dimObjId = (Long)entry.getKey();
        Boolean includeSub = (Boolean)entry.getValue();
        allHasPermDimObjIdSet.add(dimObjId);
        if (includeSub.booleanValue()) includeSubDimObjSet.add(dimObjId);
      }

    }

    Set allHasDisPermDimObjIdSet = new HashSet(100);
    Set includeSubDisDimObjSet = new HashSet(100);
    // The sub flag is looked up in the map filled alongside the list; a missing or false flag
    // denies only the object itself.
    entryIterator = disFunDimObjs.iterator(); while (entryIterator.hasNext()) { Long disFunDimObjId = (Long)entryIterator.next();
      allHasDisPermDimObjIdSet.add(disFunDimObjId);
      Boolean isIncludeSub = (Boolean)directDisablePermDimObjMaps.get(disFunDimObjId);
      if ((isIncludeSub != null) && (isIncludeSub.booleanValue())) {
        includeSubDisDimObjSet.add(disFunDimObjId);
      }
    }

    // Business-role denials join the denied set the same way.
    Map bizRoleDisDimObjMaps = BizRoleFunPermService.getHasDisPermOrgs(userId, appId, entityNum, permItemId);
    if ((bizRoleDisDimObjMaps != null) && (!bizRoleDisDimObjMaps.isEmpty())) {
      entryIterator = bizRoleDisDimObjMaps.entrySet().iterator(); while (entryIterator.hasNext()) { Map.Entry entry = (Map.Entry)entryIterator.next();
        allHasDisPermDimObjIdSet.add((Long)entry.getKey());
        if (((Boolean)entry.getValue()).booleanValue()) {
          includeSubDisDimObjSet.add((Long)entry.getKey());
        }

      }

    }

    List includeSubDimObjList = new ArrayList(includeSubDimObjSet);
    // Subordinates are expanded only when the dimension entity is bos_org, using the resolved org
    // view; other dimensions keep just the listed ids.
    if ((!CollectionUtils.isEmpty(includeSubDimObjList)) && (dimEntNum.equals("bos_org"))) {
      List allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewId, includeSubDimObjList, false);
      allHasPermDimObjIdSet.addAll(allSubordinateOrgs);
    }

    List includeSubDisDimObjList = new ArrayList(includeSubDisDimObjSet);
    if ((!CollectionUtils.isEmpty(includeSubDisDimObjList)) && (dimEntNum.equals("bos_org"))) {
      // Denials expand too, so denying a parent together with its subs removes the whole branch.
      List allDisSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewId, includeSubDisDimObjList, false);
      allHasDisPermDimObjIdSet.addAll(allDisSubordinateOrgs);
    }

    // A denial wins over any grant: granting org 1 with subs {1,2,3} and denying 2 alone leaves
    // {1,3}.
    allHasPermDimObjIdSet.removeAll(allHasDisPermDimObjIdSet);

    List allPermDimObjIdList = new ArrayList(allHasPermDimObjIdSet);
    // For DIM_ORG, bos_org and DIM_NULL the list is passed through filterOrgDuty for the org view;
    // this list is what a partial result returns.
    if (("DIM_ORG".equals(dimTypeId)) || ("bos_org".equals(dimTypeId)) || ("DIM_NULL".equals(dimTypeId))) {
      allPermDimObjIdList = OrgUnitServiceHelper.filterOrgDuty(allPermDimObjIdList, orgViewId);
    }

    // The size compared with the entity count is taken from the set, before the duty filter.
    int allHasPermDimObjIdSize = allHasPermDimObjIdSet.size();

    // holding every object of the dimension counts as full permission
    if (allHasPermDimObjIdSize > 100) {
      // Counts all rows of the dimension entity with no filter; only more than 100 granted ids
      // trigger this query, e.g. 150 granted ids against 150 rows gives full permission.
      int count = ORM.create().count(UserHasPermDimObjCache.class.getName(), dimEntNum, null);
      if (count == allHasPermDimObjIdSize) {
        hasPermDimObjResult = new HasPermDimObjResultImpl(true, new ArrayList());
        return new Object[] { hasPermDimObjResult, Integer.valueOf(remainExpireTime) };
      }
    }

    // Otherwise the result lists explicit ids and is not flagged as full permission.
    hasPermDimObjResult = new HasPermDimObjResultImpl(false, allPermDimObjIdList);
    return new Object[] { hasPermDimObjResult, Integer.valueOf(remainExpireTime) };
  }

  @Deprecated
  public static Map<String, HasPermDimObjResult> loadIntoCache(Long userId, String dimTypeId, String appId, String entityNum, String permItemId)
  {
    // Logs on every call and uses the same fixed org view id as the deprecated getCache.
    log.info("[UserHasPermDimObjCache][loadIntoCache][Deprecated]调用该废弃方法可能会获得错误验权结果");
    return loadIntoCache(userId, dimTypeId, "15", appId, entityNum, permItemId);
  }

  /**
   * Computes, stores and returns the result for one key; the returned map has a single entry keyed
   * by dimTypeId, or is empty when the inputs were missing.
   */
  public static Map<String, HasPermDimObjResult> loadIntoCache(Long userId, String dimTypeId, String orgViewId, String appId, String entityNum, String permItemId)
  {
    Map result = new HashMap(5);
    Map<String, String> map = new HashMap();
    Object[] allHasPermInfos = loadAllHasPermDimObjs(userId, dimTypeId, orgViewId, appId, entityNum, permItemId);
    if ((allHasPermInfos == null) || (allHasPermInfos.length == 0) || (allHasPermInfos[0] == null)) {
      return result;
    }
    HasPermDimObjResult allHasPermDimObjs = (HasPermDimObjResult)allHasPermInfos[0];
    Integer remainExpireTime = (Integer)allHasPermInfos[1];
    // Stored in HasPermDimObjResultImpl's own serialized form inside a JSON map, matching what
    // getAllHasPermDimObjs parses on a cache hit.
    map.put(dimTypeId, ((HasPermDimObjResultImpl)allHasPermDimObjs).toSerializeStr());
    String key = String.valueOf(userId) + "_" + dimTypeId + "_" + orgViewId + "_" + appId + "_" + entityNum + "_" + permItemId;
    // Null or zero remaining time falls back to the default expiry; super users and admins always
    // take this branch.
    if ((remainExpireTime == null) || (remainExpireTime.intValue() == 0))
      putCache(key, map);
    else {
      putCache(key, map, remainExpireTime);
    }
    // Returns a deserialized copy of what was stored, so a fresh load and a later cache hit build
    // their results the same way.
    for (Map.Entry entry : map.entrySet()) {
      HasPermDimObjResult r = HasPermDimObjResultImpl.fromSerializeStr((String)entry.getValue());
      result.put((String)entry.getKey(), r);
    }
    return result;
  }

  public static HasPermDimObjResult getAllHasPermDimObjs(Long userId, String dimTypeId, String appId, String entityNum, String permItemId)
  {
    // A null org view id is replaced by the entity's permission org view scheme in the full
    // overload.
    return getAllHasPermDimObjs(userId, dimTypeId, null, appId, entityNum, permItemId);
  }

  /**
   * Answers from the user's selected business role alone, without the cache. The role must hold no
   * disabled row for the item and must grant it directly or through an enabled composed role whose
   * permission detail covers the app, entity and item; only then are the role's orgs returned.
   */
  private static HasPermDimObjResult getAllHasPermDimObjsBySingleBizRole(Long userId, String appId, String entityNum, String permItemId) {
    if ((SuperUserCache.isSuperUser(userId)) || (PermissionServiceHelper.isAdminUser(userId.longValue(), "10"))) {
      List dimObjIdList = new ArrayList();
      HasPermDimObjResult hasPermDimObjResult = new HasPermDimObjResultImpl(true, dimObjIdList);
      return hasPermDimObjResult;
    }
    String bizRoleId = UserBizRoleCache.getSelBizRole(userId);
    boolean isDisPerm;
    // An empty selected role id means no permission at all.
    if (bizRoleId.equals(""))
      return new HasPermDimObjResultImpl(false, new ArrayList());
    StringBuilder sql = new StringBuilder();
    sql.append("select a.fid from t_perm_bizroledisperm a ")
      .append("where a.fid = ? ")
      .append("and a.fbizappid = ? ")
      .append("and a.fentitytypeid = ? ")
      .append("and a.fpermitemid = ? ");
    Object[] filters = { Long.valueOf(bizRoleId), appId, entityNum, permItemId };
    // ResultSet::next turns the query into an existence test: true when at least one row matches.
    isDisPerm = DB.query(DBRoute.permission, sql.toString(), filters, ResultSet::next).booleanValue();
    // A disabled row overrides any grant, so it is checked first.
    if (isDisPerm) {
      return new HasPermDimObjResultImpl(false, new ArrayList());
    }
    sql.setLength(0);
    sql.append("select a.fid from t_perm_bizroleperm a ")
      .append("where a.fid =? ")
      .append("and a.fbizappid = ? ")
      .append("and a.fentitytypeid = ? ")
      .append("and a.fpermitemid = ? ");
    // Reuses the same parameters; the direct grant table is tried before composed roles.
    boolean isPerm = DB.query(DBRoute.permission, sql.toString(), filters, ResultSet::next).booleanValue();
    if (!isPerm) {
      sql.setLength(0);
      sql.append("select a.froleid from t_perm_bizrolecomrole a ")
        .append("join t_perm_role b on a.froleid=b.fid ")
        .append("join t_perm_roleperm c on b.fid=c.froleid ")
        .append("join t_perm_rolepermdetial d on c.fid=d.fid ")
        .append("where a.fid =? ")
        .append("and a.fenable = '1' ")
        .append("and b.fenable = '1' ")
        .append("and d.fbizappid = ? ")
        .append("and d.fentitytypeid = ? ")
        .append("and d.fpermitemid = ? ");
      isPerm = DB.query(DBRoute.permission, sql.toString(), filters, ResultSet::next).booleanValue();
      if (!isPerm) {
        return new HasPermDimObjResultImpl(false, new ArrayList());
      }
    }
    sql.setLength(0);
    // Orgs of the business role, only while that role is enabled; each id maps to its sub flag
    // string.
    sql.append("select a.forgid,a.fisincludesuborg from t_perm_bizroleorg a ")
      .append("join t_perm_bizrole b on a.fid=b.fid ")
      .append("where a.fid= ? ")
      .append("and b.fenable = '1' ");

    filters = new Object[] { Long.valueOf(bizRoleId) };
    Map orgMap = DB.query(DBRoute.permission, sql.toString(), filters, rs -> {
      Map ids = new HashMap(16);
      while (rs.next()) {
        Long id = rs.getLong(1);
        String isIncludeSubOrg = rs.getString(2);
        ids.put(id, isIncludeSubOrg);
      }
      return ids;
    });
    List userOrgs = new ArrayList();
    List orgIncludeSub = new ArrayList();
    // A flag of "1" marks a parent to expand; the parent id is not added by this loop, only the
    // ids getChildOrgId returns for it. Other orgs are added as they are.
    for (Iterator orgIterator = orgMap.entrySet().iterator(); orgIterator.hasNext(); ) { Map.Entry org = (Map.Entry)orgIterator.next();
      if (((String)org.getValue()).equals("1"))
        orgIncludeSub.add((Long)org.getKey());
      else {
        userOrgs.add((Long)org.getKey());
      }
    }
    for (Iterator parentIterator = orgIncludeSub.iterator(); parentIterator.hasNext(); ) { Long parentId = (Long)parentIterator.next();
      // The org view here is the fixed literal 15, not the orgViewId resolved by the caller.
      List childOrg = OrgViewServiceHelper.getChildOrgId(15L, parentId, true);
      userOrgs.addAll(childOrg);
    }
    return new HasPermDimObjResultImpl(false, userOrgs);
  }

  public static HasPermDimObjResult getAllHasPermDimObjs(Long userId, String appId, String entityNum, String permItemId)
  {
    // An empty dimension type makes the full overload take the dimension from the entity's
    // permission control type.
    return getAllHasPermDimObjs(userId, "", appId, entityNum, permItemId);
  }

  /**
   * Lists the objects the user holds in a dimension regardless of app, entity or permission item,
   * and reads no cache. Grants come from direct user permissions for either dimension string, from
   * enabled role assignments and from business roles; no disabled permissions are subtracted. With
   * single business role mode on, only that role's orgs are returned.
   */
  public static HasPermDimObjResult getUserHasPermDimObjs(long userId, String dimType)
  {
    HasPermDimObjResult result = null;
    if ((SuperUserCache.isSuperUser(userId)) || (PermissionServiceHelper.isAdminUser(userId, "10"))) {
      result = new HasPermDimObjResultImpl(true, new ArrayList());
      return result;
    }
    if (PermCommonUtil.isEnableSingleBizRole()) {
      List userOrgs = getUserOrgsBySingleBizRole(userId);
      return new HasPermDimObjResultImpl(false, userOrgs);
    }
    // Filled by the anonymous handlers below as they read rows; the set drops duplicate ids, while
    // the list may repeat them.
    final Set allDimObjs = new HashSet();
    final List includeSubDimObjs = new ArrayList();
    String[] dimTypeInfo = PermCommonUtil.getSuitableDimType(dimType);
    String sql = "select distinct FORGID, FISINCLUDESUBORG from T_PERM_USERPERM where FUSERID = ? and (FDIMTYPE = ? OR FDIMTYPE = ?) ";
    SqlParameter[] params = new SqlParameter[3];
    // Type codes -5 and 12 are java.sql.Types BIGINT and VARCHAR.
    params[0] = new SqlParameter(":FUSERID", -5, Long.valueOf(userId));
    params[1] = new SqlParameter(":FDIMTYPE1", 12, dimTypeInfo[0]);
    params[2] = new SqlParameter(":FDIMTYPE2", 12, dimTypeInfo[1]);
    DB.query(DBRoute.permission, sql, params, new ResultSetHandler()
    {
      public String handle(ResultSet rs)
        throws SQLException
      {
        while (rs.next()) {
          Long orgId = Long.valueOf(rs.getLong("FORGID"));
          allDimObjs.add(orgId);
          if ("1".equals(rs.getString("FISINCLUDESUBORG"))) {
            includeSubDimObjs.add(orgId);
          }
        }
        return null;
      }
    });
    sql = "select distinct ur.FORGID, ur.FISINCLUDESUBORG ";
    boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
    // Validity columns are selected only when time checks are on, since the handler reads them
    // only then.
    if (enableValidateTime) {
      sql = sql + ", ur.FSTARTTIME, ur.FENDTIME ";
    }
    sql = sql + " from T_PERM_USERROLE ur " + " JOIN T_PERM_ROLE r ON (ur.FROLEID = r.FID and r.FENABLE = '1') " + " where ur.FUSERID = ? and ur.FDIMTYPE = ? ";

    Object[] param = { Long.valueOf(userId), dimTypeInfo[1] };
    DB.query(DBRoute.permission, sql, param, new ResultSetHandler()
    {
      public Void handle(ResultSet rs) throws SQLException
      {
        while (rs.next()) {
          if (enableValidateTime) {
            Date startTime = rs.getDate("FSTARTTIME");
            Date endTime = rs.getDate("FENDTIME");
            // This overload of isInValidateTime takes no explicit current time, unlike the one in
            // loadAllHasPermDimObjs.
            if (!PermCommonUtil.isInValidateTime(startTime, endTime)) {
              continue;
            }

          }

          Long orgId = Long.valueOf(rs.getLong("FORGID"));
          allDimObjs.add(orgId);
          if ("1".equals(rs.getString("FISINCLUDESUBORG"))) {
            includeSubDimObjs.add(orgId);
          }
        }
        return null;
      }
    });
    // Business-role grants arrive as object id mapped to the include-sub flag.
    Map<Long, Boolean> bizRolepermDimObjMap = BizRoleFunPermService.getUserHasPermDimObjs(userId, dimType);
    bizRolepermDimObjMap.forEach((k, v) -> {
      allDimObjs.add(k);
      if (v.booleanValue()) {
        includeSubDimObjs.add(k);
      }
    });
    // Subordinates are added only for org dimension types; getSubDimObjs returns an empty list
    // otherwise.
    if (!includeSubDimObjs.isEmpty()) {
      allDimObjs.addAll(getSubDimObjs(dimType, allDimObjs, includeSubDimObjs));
    }
    result = new HasPermDimObjResultImpl(false, new ArrayList(allDimObjs));
    return result;
  }

  /**
   * Orgs of the selected business role, expanded like getAllHasPermDimObjsBySingleBizRole but with
   * no permission item check; an empty role id gives an empty list.
   */
  private static List<Long> getUserOrgsBySingleBizRole(long userId) {
    String bizRoleId = UserBizRoleCache.getSelBizRole(userId);
    if (StringUtils.isEmpty(bizRoleId)) {
      return new ArrayList();
    }
    StringBuilder sql = new StringBuilder();
    sql.append("select a.forgid,a.fisincludesuborg from t_perm_bizroleorg a ")
      .append("join t_perm_bizrole b on a.fid=b.fid ")
      .append("where a.fid= ? ")
      .append("and b.fenable = '1' ");

    Object[] filters = { StringUtils.isEmpty(bizRoleId) ? Long.valueOf(0L) : Long.valueOf(Long.parseLong(bizRoleId)) };
    Map orgMap = DB.query(DBRoute.permission, sql.toString(), filters, rs -> {
      Map ids = new HashMap(16);
      while (rs.next()) {
        Long id = rs.getLong(1);
        String isIncludeSubOrg = rs.getString(2);
        ids.put(id, isIncludeSubOrg);
      }
      return ids;
    });
    List userOrgs = new ArrayList();
    List orgIncludeSub = new ArrayList();
    for (Iterator orgIterator = orgMap.entrySet().iterator(); orgIterator.hasNext(); ) { Map.Entry org = (Map.Entry)orgIterator.next();
      if (((String)org.getValue()).equals("1"))
        orgIncludeSub.add((Long)org.getKey());
      else {
        userOrgs.add((Long)org.getKey());
      }
    }
    for (Iterator parentIterator = orgIncludeSub.iterator(); parentIterator.hasNext(); ) { Long parentId = (Long)parentIterator.next();
      List childOrg = OrgViewServiceHelper.getChildOrgId(15L, parentId, true);
      userOrgs.addAll(childOrg);
    }
    return userOrgs;
  }

  /**
   * Expands only for bos_org and DIM_ORG, with the fixed view id "15"; any other dimension yields
   * no subordinates.
   */
  private static List<Long> getSubDimObjs(String dimType, Set<Long> allDimObjs, List<Long> includeSubDimObjs) {
    if (("bos_org".equals(dimType)) || ("DIM_ORG".equals(dimType))) {
      return OrgUnitServiceHelper.getAllSubordinateOrgs("15", includeSubDimObjs, false);
    }
    return new ArrayList();
  }

  public static List<Long> getUserOrgs(long userId)
  {
    // Full permission is turned into the complete org id list, so callers always get explicit ids.
    HasPermDimObjResult userHasPermDimObjs = getUserHasPermDimObjs(userId, "DIM_ORG");
    if (userHasPermDimObjs.hasAllDimObjPerm()) {
      return PermCommonUtil.getAllOrgIds();
    }
    return userHasPermDimObjs.getHasPermDimObjs();
  }

  /**
   * Main lookup: returns null when user, entity or item is missing, and an empty partial result
   * for an invalid permission item.
   */
  public static HasPermDimObjResult getAllHasPermDimObjs(Long userId, String dimTypeId, String orgViewId, String appId, String entityNum, String permItemId)
  {
    if ((userId == null) || (StringUtils.isEmpty(entityNum)) || (StringUtils.isEmpty(permItemId)))
      return null;
    boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);
    if (!validPermItemId) {
      return new HasPermDimObjResultImpl(false, new ArrayList());
    }

    // Defaults are resolved before the cache key is built, so callers passing empty values and
    // callers passing the resolved values share one entry.
    if (StringUtils.isEmpty(dimTypeId))
      dimTypeId = EntityMetadataCache.getPermissionControlType(entityNum).getDimension();
    if (StringUtils.isEmpty(orgViewId)) {
      orgViewId = PermCommonUtil.getPermOrgViewScheme(entityNum);
    }
    // The app id is normalized by getCheckPermAppId for this entity before both the key and the
    // queries use it.
    appId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
    // Single business role mode bypasses the cache entirely.
    if (PermCommonUtil.isEnableSingleBizRole()) {
      return getAllHasPermDimObjsBySingleBizRole(userId, appId, entityNum, permItemId);
    }
    Map cache = getCache(userId, dimTypeId, orgViewId, appId, entityNum, permItemId);
    // A cached map without an entry for this dimension type counts as a miss and is reloaded.
    if ((cache != null) && (cache.get(dimTypeId) != null))
      return HasPermDimObjResultImpl.fromSerializeStr((String)cache.get(dimTypeId));
    Map map = loadIntoCache(userId, dimTypeId, orgViewId, appId, entityNum, permItemId);
    return (HasPermDimObjResult)map.get(dimTypeId);
  }
}
