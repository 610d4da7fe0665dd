/*
 * Finds the IDs of permission-log entries whose affected users or changed forms match search
 * keywords by prefix. getLogIdSet handles each keyword with one affected-user lookup plus eleven
 * form lookups, one for each per-table diff log table. Each lookup runs as a callable on the
 * class's pool, and the IDs are merged into one set, so duplicates across tables and keywords
 * collapse. The two query methods both read from the log route, and both return an empty set on
 * error instead of throwing.
 */
package kd.bos.permission.log.helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.log.callable.GetLogIdByAffectUserCallable;
import kd.bos.permission.log.callable.GetLogIdByPermChangeFormCallable;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class LogQueryHelper
{
    private static Log log = LogFactory.getLog(LogQueryHelper.class);

    // region LogQueryHelper线程池
    public static final ThreadPool pool = ThreadPools.newCachedThreadPool("Permission_LogQueryHelper_Pool", 8, 240);
    // endregion

    public static Set<Long> getLogIdSetByAffectUser(String kw)
    {
        try
        {
            StringBuilder sb = new StringBuilder("select fperm_logid from ");
            sb.append("t_perm_log_user");
            // A row matches when either name column starts with the keyword.
            sb.append(" where fname like ? or fuser_name like ?");

            // Both placeholders get the same prefix pattern, so "zh" matches names beginning with
            // "zh"; a null keyword becomes the literal pattern "null%".
            Object[] params = { kw + "%", kw + "%" };
            return DB.query(DBRoute.log, sb.toString(), params, new ResultSetHandler<Set<Long>>()
            {
                @Override
                public Set<Long> handle(ResultSet rs) throws SQLException
                {
                    Set<Long> set = new HashSet<>(8);

                    while (rs.next())
                    {
                        set.add(rs.getLong("fperm_logid"));
                    }

                    return set;
                }
            });
        }
        catch (Exception e)
        {
            log.error("LogAffectUserHelper.getLogIdSetByAffectUser error, kw:{}", kw, e);
            // Returning an empty set means callers cannot tell a failed query apart from a search
            // with no matches.
            return new HashSet<>(1);
        }
    }

    public static Set<Long> getLogIdSetByForm(String kw, String tableName)
    {
        try
        {
            StringBuilder sb = new StringBuilder("select fperm_logid from ");
            // The table name is concatenated into the SQL text rather than bound, so only the
            // keyword is passed as a parameter.
            sb.append(tableName);
            sb.append(" where fentity_name like ?");

            Object[] params = { kw + "%" };
            return DB.query(DBRoute.log, sb.toString(), params, new ResultSetHandler<Set<Long>>()
            {
                @Override
                public Set<Long> handle(ResultSet rs) throws SQLException
                {
                    Set<Long> set = new HashSet<>(8);

                    while (rs.next())
                    {
                        set.add(rs.getLong("fperm_logid"));
                    }

                    return set;
                }
            });
        }
        catch (Exception e)
        {
            log.error("LogAffectUserHelper.getLogIdSetByForm error, kw:{}", kw, e);
            return new HashSet<>(1);
        }
    }

    public static Set<Long> getLogIdSet(List<String> searchkwList)
    {
        try
        {
            // A null or empty keyword list returns an empty set without touching the pool.
            if (CollectionUtils.isEmpty(searchkwList))
            {
                log.info("LogAffectUserHelper.getLogIdSet searchkwList is empty, searchkwList:{}", searchkwList);
                return new HashSet<>(1);
            }

            Set<Long> set = new HashSet<>(8);
            for (String kw : searchkwList)
            {
                // 搜索影响人员
                Future<Set<Long>> logIdsSetByAffectUser = pool.submit(new GetLogIdByAffectUserCallable(kw));
                // get() is called right after each submit, so the lookups for a keyword run one
                // after another on pool threads rather than side by side.
                set.addAll(logIdsSetByAffectUser.get());

                // 搜索单据
                Future<Set<Long>> funcPerm = pool.submit(new GetLogIdByPermChangeFormCallable(kw, "t_perm_log_diff_funcperm"));
                set.addAll(funcPerm.get());

                Future<Set<Long>> filePerm = pool.submit(new GetLogIdByPermChangeFormCallable(kw, "t_perm_log_diff_fieldperm"));
                set.addAll(filePerm.get());

                Future<Set<Long>> newDr = pool.submit(new GetLogIdByPermChangeFormCallable(kw, "t_perm_log_diff_newdr"));
                set.addAll(newDr.get());

                Future<Set<Long>> newDrProp = pool.submit(new GetLogIdByPermChangeFormCallable(kw, "t_perm_log_diff_newdrprop"));
                set.addAll(newDrProp.get());

                Future<Set<Long>> bcPerm = pool.submit(new GetLogIdByPermChangeFormCallable(kw, "t_perm_log_diff_bcperm"));
                set.addAll(bcPerm.get());

                Future<Set<Long>> disPerm = pool.submit(new GetLogIdByPermChangeFormCallable(kw, "t_perm_log_diff_disperm"));
                set.addAll(disPerm.get());

                Future<Set<Long>> dimFunc = pool.submit(new GetLogIdByPermChangeFormCallable(kw, "t_perm_log_diff_dimfunc"));
                set.addAll(dimFunc.get());

                Future<Set<Long>> dimField = pool.submit(new GetLogIdByPermChangeFormCallable(kw, "t_perm_log_diff_dimfield"));
                set.addAll(dimField.get());

                Future<Set<Long>> dimNewDr = pool.submit(new GetLogIdByPermChangeFormCallable(kw, "t_perm_log_diff_dimnewdr"));
                set.addAll(dimNewDr.get());

                Future<Set<Long>> dimNewDrProp = pool.submit(new GetLogIdByPermChangeFormCallable(kw, "t_perm_log_diff_dimnewdrp"));
                set.addAll(dimNewDrProp.get());

                Future<Set<Long>> dimDis = pool.submit(new GetLogIdByPermChangeFormCallable(kw, "t_perm_log_diff_dimdis"));
                set.addAll(dimDis.get());
            }

            return set;
        }
        catch (Exception e)
        {
            // A failure in any single lookup discards every ID already collected and returns an
            // empty set.
            log.error("LogAffectUserHelper.getLogIdSet error, searchkwList:{}", searchkwList, e);
            return new HashSet<>(1);
        }
    }
}
