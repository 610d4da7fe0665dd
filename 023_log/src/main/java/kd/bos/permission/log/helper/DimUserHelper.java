/*
 * Loads every user-role assignment row for one role and turns each into a LogDimUser filled with
 * org and user details. getByRoleId reads the rows into one shared list, then loads the org map
 * and the user map in one batch each, using the distinct org IDs and user IDs. It then submits one
 * pool task per distinct org ID, and each task fills in its own rows in place. Each row has a
 * single org ID, so no two tasks write to the same object; the maps are only read. Results are
 * joined in the iteration order of the org ID set, so the output is grouped by org, not kept in
 * query order.
 */
package kd.bos.permission.log.helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.OrgHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.Org;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.log.model.LogDimUser;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

public class DimUserHelper
{
    private static Log log = LogFactory.getLog(DimUserHelper.class);

    // region DimUserHelper线程池
    public static final ThreadPool pool = ThreadPools.newCachedThreadPool("Permission_DimUserHelper_Pool", 32, 500);
    // endregion

    /**
     * 根据角色Id获取对应的维度人员集合<br/>
     * 查询t_perm_userrole表中该角色的分配记录, 并补充组织信息和用户信息
     */
    public static List<LogDimUser> getByRoleId(String roleId, String langStr)
    {
        // Each row is one assignment of the role, giving a dimension type, an include-sub-org
        // flag, a user and an org.
        StringBuilder sql = new StringBuilder("select fdimtype, fisincludesuborg, fuserid, forgid");
        sql.append(" from t_perm_userrole");
        sql.append(" where froleid = ? ");

        Object[] params = { roleId };

        List<LogDimUser> list = new ArrayList<>(8);
        DB.query(DBRoute.basedata, sql.toString(), params, new ResultSetHandler<Void>()
        {
            @Override
            public Void handle(ResultSet rs) throws SQLException
            {
                LogDimUser one = null;
                while (rs.next())
                {
                    one = new LogDimUser();
                    // The forgid value becomes the dim ID, which later keys both the org lookup
                    // and the grouping of rows into tasks.
                    one.setDimId(rs.getLong("forgid"));

                    String fisincludesuborg = rs.getString("fisincludesuborg");
                    one.setIncludesuborg(fisincludesuborg);
                    // An empty or null flag gives an empty description, "1" gives the include
                    // text, and any other value (for example "0") gives the not-include text.
                    String fisincludesuborgDesc = StringUtils.isEmpty(fisincludesuborg) ? "" :
                        "1".equals(fisincludesuborg) ? ConstantsHelper.getInclude() : ConstantsHelper.getNotInclude();
                    one.setIncludesuborgDesc(fisincludesuborgDesc);

                    one.setDimType(rs.getString("fdimtype"));
                    one.setUserId(rs.getLong("fuserid"));

                    list.add(one);
                }
                return null;
            }
        });

        // When the role has no assignments, a fresh empty list is returned and the org lookup,
        // user lookup and pool work are all skipped.
        if (CollectionUtils.isEmpty(list))
            return new ArrayList<>(1);

        // region 根据组织ID查询组织信息, 按照组织分批处理
        Set<Long> dimIdSet = list.stream().map(LogDimUser::getDimId).collect(Collectors.toSet());
        // The set removes duplicates before the batch lookup, so rows for orgs 10, 10 and 20 query
        // only two IDs.
        Map<Long, Org> orgMap = OrgHelper.getOrgMap(new ArrayList<>(dimIdSet));
        // endregion

        // region 根据用户ID查询用户信息
        Set<Long> userIdSet = list.stream().map(LogDimUser::getUserId).collect(Collectors.toSet());
        Map<Long, User> userInfoMap = UserHelper.getUserInfoMapByIds(userIdSet, langStr);
        // endregion

        // region 多线程处理组织和人员信息
        int size = dimIdSet.size();
        List<Future> futureList = new ArrayList<>(size);
        for (Long dId : dimIdSet)
        {
            Future<List<LogDimUser>> future = pool.submit(new Callable<List<LogDimUser>>()
            {
                @Override
                public List<LogDimUser> call() throws Exception
                {
                    try
                    {
                        // Each task scans the whole list, so the total filtering work is the
                        // number of rows times the number of distinct orgs.
                        List<LogDimUser> collect = list.stream().filter(x -> x.getDimId().equals(dId)).collect(Collectors.toList());
                        collect.stream().forEach(x ->
                        {
                            // 设置组织信息
                            Org orgDo = orgMap.get(x.getDimId());
                            // A missing org leaves the dim number and name unset rather than
                            // failing; a missing user is handled the same way below.
                            if (null != orgDo)
                            {
                                x.setDimNumber(orgDo.getOrgNumber());
                                x.setDimName(orgDo.getOrgName());
                            }

                            // 设置用户信息
                            User user = userInfoMap.get(x.getUserId());
                            if (null != user)
                            {
                                x.setTrueName(user.getFtruename());
                                x.setUserNumber(user.getFnumber());
                                x.setUserName(user.getFusername());
                                x.setPhone(user.getFphone());
                                x.setEmail(user.getFemail());
                            }
                        });

                        return collect;
                    }
                    catch (Exception e)
                    {
                        log.error("DimUserHelper.getByRoleId error.", e);
                        // Any error inside a task is logged here and surfaces to the collector
                        // below through future.get().
                        throw new KDBizException(new ErrorCode("0", e.getMessage()));
                    }
                }
            });
            futureList.add(future);
        }
        // endregion

        // region 多线程处理结果收集
        List<LogDimUser> resultList = new ArrayList<>(list.size());
        for (Future future : futureList)
        {
            try
            {
                // get() blocks until that org's task finishes, so the method returns only after
                // every task is done or one has failed.
                Object o1 = future.get();
                resultList.addAll((List<LogDimUser>) o1);
            }
            catch (Exception e)
            {
                log.error("DimUserHelper.getByRoleId, for futureList error.", e);
                // The first failed future aborts collection, and results already gathered from
                // earlier futures are discarded.
                throw new KDBizException(new ErrorCode("0", e.getMessage()));
            }
        }
        // endregion

        return resultList;
    }
}
