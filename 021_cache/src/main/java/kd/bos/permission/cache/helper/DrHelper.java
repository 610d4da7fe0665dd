/*
 * Resolves data-permission rules against the permission tables on the base route. getDataRulesId
 * finds the ids in t_perm_datarules_entry whose rule id points at entry or prop rows of one data
 * rule. getUserIdList passes those ids to a second query that gathers users who hold them, either
 * through a role or directly. getDataRuleMap fetches the name and entity number for each requested
 * rule id. In every method, an anonymous ResultSetHandler turns the rows into the returned
 * collection.
 */
package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

/**
 * 方案助手类
 * 
 */
public class DrHelper {
    private static Log log = LogFactory.getLog(DrHelper.class);

    /**
    * 根据数据规则id获取方案id集合
    * @param dataRuleId 数据规则id
    * @return List<Long>
    */
    public static List<Long> getDataRulesId(Long dataRuleId) {
        // Null and zero both count as no rule and return an empty list without touching the
        // database.
        if(null == dataRuleId || 0L == dataRuleId){
            return new ArrayList<>(1);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("select fid from t_perm_datarules_entry where fdataruleid in (");
        sb.append(" select fid from t_perm_datarule_entry where fdataruleid = ? ");
        sb.append(")");
        // UNION removes duplicates, so an id reached through both the entry subquery and the prop
        // subquery is returned once.
        sb.append(" union ");
        sb.append("select fid from t_perm_datarules_entry where fdataruleid in (");
        sb.append(" select fid from t_perm_datarule_prop where fdataruleid = ? ");
        sb.append(")");
        //数据参数列表
        Object[] params = new Object[]{dataRuleId, dataRuleId};
        //返回的结果集合
        return DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<List<Long>>() {
            @Override
            public List<Long> handle(ResultSet rs) throws Exception {
                // The list is built inside the handler and returned through DB.query; no rows give
                // an empty list.
                List<Long> innerList = new ArrayList<>(8);
                while (rs.next()) {
                    innerList.add(rs.getLong("fid"));
                }
                return innerList;
            }
        });
    }
    /**
      * 根据数据规则id获取用户id集合
      * @param dataRuleId 数据规则id
      * @return  List<Long>
      */
    public static List<Long> getUserIdList(Long dataRuleId) {
        // Null or zero short-circuits the same way as in getDataRulesId, so no query runs.
        if(null == dataRuleId || 0L == dataRuleId){
            return new ArrayList<>(1);
        }
        //1.获取数据规则数据id集合
        List<Long> dataRulesIds = getDataRulesId(dataRuleId);
        if(CollectionUtils.isEmpty(dataRulesIds)){
            return new ArrayList<>(1);
        }
        //dataRulesIds转换为"1,2,3,4"格式
        List<String> dataRulesIdList = dataRulesIds.stream().map(String::valueOf).collect(Collectors.toList());
        // The ids are Longs, so joining them gives a plain numeric list such as 5,7,9, which is
        // inlined into both IN clauses instead of being bound. The emptiness check above ensures
        // the clause never becomes IN ().
        String dataRulesIdStr = String.join(",", dataRulesIdList);

        //2.获取数据规则对应用户id集合
        StringBuilder sb = new StringBuilder();
        sb.append("select distinct a.fuserid");
        sb.append(" from t_perm_userrole a");
        // Role path: a user holds a role, and that role carries the data rule set.
        sb.append(" inner join t_perm_roledatarules b on a.froleid = b.froleid");
        sb.append(" where b.fdatarulesid in (").append(dataRulesIdStr).append(")");
        // UNION merges role-granted and directly granted users and drops duplicates, so a user
        // reached both ways appears once.
        sb.append(" union ");
        sb.append("select distinct fuserid from  t_perm_userdatarules where fdatarulesid in (").append(dataRulesIdStr).append(")");
        //数据参数列表
        Object[] params = null;
        //返回的结果集合
        return DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<List<Long>>() {
            @Override
            public List<Long> handle(ResultSet rs) throws Exception {
                List<Long> innerList = new ArrayList<>(8);
                while (rs.next()) {
                    innerList.add(rs.getLong("fuserid"));
                }
                return innerList;
            }
        });
    }

    /**
     * 方案
     */
    public static Map<Long, Map<String, Object>> getDataRuleMap(List<Long> dataRuleIdList){
        // A null or empty list returns an empty map before building the IN clause, which would
        // otherwise be empty.
        if(CollectionUtils.isEmpty(dataRuleIdList)){
            return new HashMap<>(1);
        }
        List<String> dataRuleIds = dataRuleIdList.stream().map(String::valueOf).collect(Collectors.toList());
        String dataRuleIdsStr = String.join(",", dataRuleIds);

        StringBuilder sb = new StringBuilder();
        // Rule ids are Longs, so the joined text holds only digits, commas and minus signs.
        sb.append("select fid, fname, fentitynum from t_perm_datarule where fid in (").append(dataRuleIdsStr).append(")");
        //数据参数列表
        Object[] params = null;

        //返回的结果集合
        return DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<Map<Long, Map<String, Object>>>() {
            @Override
            public Map<Long, Map<String, Object>> handle(ResultSet rs) throws Exception {
                // Sized by the requested id count; ids with no matching row are absent from the
                // map rather than mapped to null.
                Map<Long, Map<String, Object>> resultMap = new HashMap<>(dataRuleIdList.size());
                Map<String, Object> map = null;
                while (rs.next()) {
                    Long fid = rs.getLong("fid");
                    String fname = rs.getString("fname");
                    String fentitynum = rs.getString("fentitynum");

                    // A fresh inner map per row keeps each rule's fname and fentitynum apart; a
                    // repeated fid would replace the earlier entry.
                    map = new HashMap<>(2);
                    map.put("fname", fname);
                    map.put("fentitynum", fentitynum);

                    resultMap.put(fid, map);
                }
                return resultMap;
            }
        });
    }





}
