/*
 * Copies a user's special function authorizations (perm_disfunperm) to another user in three
 * steps. queryUserPerm loads each user's rows under source- or target-prefixed column aliases.
 * doCompare left-joins the two datasets and keeps the source rows that have no matching target
 * row. updateTargetUserPerm then inserts those rows for the target with generated ids. doCompare
 * joins on the aliases queryUserPerm assigns, so its first argument must come from queryUserPerm
 * with true and its second from queryUserPerm with false. The map keys named by the *KEY constants
 * carry each row from doCompare to updateTargetUserPerm.
 */
package kd.bos.permission.duplicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.SqlUtil;

/**
 * 批量复制权限到用户 - 特殊授权（功能）类处理类
 */
public class UserDisFunPermDuplicator {
    private static Log logger = LogFactory.getLog(UserDisFunPermDuplicator.class);

    // 差异记录键
    protected static final String ORGIDKEY = "orgIdKey";
    protected static final String PERMITEMIDKEY = "permItemIdKey";
    protected static final String ENTITYTYPEIDKEY = "entityTypeIdKey";
    protected static final String DIMTYPEKEY = "dimTypeKey";
    protected static final String SOURCEKEY = "sourceKey";
    protected static final String APPIDKEY = "appIdKey";

    // 源用户特殊授权标识别名
    protected static final String SOURCEUSERDISFUNPERMIDALIAS = "sourceUserDisFunPermId";
    protected static final String SOURCEORGIDALIAS = "sourceOrgId";
    protected static final String SOURCEPERMITEMIDALIAS = "sourcePermItemId";
    protected static final String SOURCEENTITYTYPEIDALIAS = "sourceEntityTypeId";
    protected static final String SOURCEDIMTYPEALIAS = "sourceDimType";
    protected static final String SOURCEPERMSRCALIAS = "sourcePermSrc";
    protected static final String SOURCEAPPIDALIAS = "sourceAppId";

    // 目标用户特殊授权标识别名
    protected static final String TARGETUSERDISFUNPERMIDALIAS = "targetUserDisFunPermId";
    protected static final String TARGETORGIDALIAS = "targetOrgId";
    protected static final String TARGETPERMITEMIDALIAS = "targetPermItemId";
    protected static final String TARGETENTITYTYPEIDALIAS = "targetEntityTypeId";
    protected static final String TARGETDIMTYPEALIAS = "targetDimType";
    protected static final String TARGETPERMSRCALIAS = "targetPermSrc";
    protected static final String TARGETAPPIDALIAS = "targetAppId";

    /**
     * Returns one map per source authorization that the target lacks, keyed by the *KEY constants.
     * A pair matches only when org, app, entity type, permission item and dimension type are all
     * equal. The source field is not compared, so a target row that differs only in source still
     * counts as present. Both derived datasets are closed by try-with-resources.
     */
    public static List<Map> doCompare(DataSet sourceUserPermDataSet, DataSet targetUserPermDataSet) {
        try (DataSet differenceDataSet = sourceUserPermDataSet
                .join(targetUserPermDataSet, JoinType.LEFT)
                .on(SOURCEORGIDALIAS, TARGETORGIDALIAS)
                .on(SOURCEAPPIDALIAS, TARGETAPPIDALIAS)
                .on(SOURCEENTITYTYPEIDALIAS, TARGETENTITYTYPEIDALIAS)
                .on(SOURCEPERMITEMIDALIAS, TARGETPERMITEMIDALIAS)
                .on(SOURCEDIMTYPEALIAS, TARGETDIMTYPEALIAS).select(new String[]{SOURCEORGIDALIAS, SOURCEPERMITEMIDALIAS, SOURCEENTITYTYPEIDALIAS, SOURCEDIMTYPEALIAS, SOURCEPERMSRCALIAS, SOURCEAPPIDALIAS}, new String[]{TARGETUSERDISFUNPERMIDALIAS})
                .finish();
             DataSet filteredDifferenceDataSet = differenceDataSet.filter(String.format("%s == null", TARGETUSERDISFUNPERMIDALIAS))) {
            // Only rows whose joined target id is null remain, i.e. source rows the left join
            // could not pair. Example: source rows for orgs 1 and 2 against a target with only org
            // 1 leave the org 2 row.
            Iterator<Row> filteredDifferenceIterator = filteredDifferenceDataSet.iterator();
            List<Map> insertList = new ArrayList<>();
            while (filteredDifferenceIterator.hasNext()) {
                Row filteredDifferenceRow = filteredDifferenceIterator.next();
                Map<String, Object> differenceMap = new HashMap<>();
                Long sourceOrgId = filteredDifferenceRow.getLong(SOURCEORGIDALIAS);
                String sourceEntityTypeId = filteredDifferenceRow.getString(SOURCEENTITYTYPEIDALIAS);
                String sourcePermItemId = filteredDifferenceRow.getString(SOURCEPERMITEMIDALIAS);
                String sourceDimType = filteredDifferenceRow.getString(SOURCEDIMTYPEALIAS);
                String sourcePermSrc = filteredDifferenceRow.getString(SOURCEPERMSRCALIAS);
                String sourceAppId = filteredDifferenceRow.getString(SOURCEAPPIDALIAS);

                // The source row's own source value is stored under SOURCEKEY and later written to
                // fsource, so the target keeps the source user's value.
                differenceMap.put(ORGIDKEY, sourceOrgId);
                differenceMap.put(ENTITYTYPEIDKEY, sourceEntityTypeId);
                differenceMap.put(PERMITEMIDKEY, sourcePermItemId);
                differenceMap.put(DIMTYPEKEY, sourceDimType);
                differenceMap.put(SOURCEKEY, sourcePermSrc);
                differenceMap.put(APPIDKEY, sourceAppId);

                insertList.add(differenceMap);
            }
            return insertList;
        }
    }

    /**
     * 查询指定用户的特殊授权（功能）
     *
     * @param userId     用户标识
     * @param sourceUser true-源用户，false-目标用户
     * @return df
     */
    public static DataSet queryUserPerm(long userId, boolean sourceUser) {
        DataSet df = null;
        // Each alias pair picks either the source- or the target-prefixed name, so the two users'
        // datasets can be joined without column names clashing.
        String userDisFunPermId = sourceUser ? SOURCEUSERDISFUNPERMIDALIAS : TARGETUSERDISFUNPERMIDALIAS;
        String orgIdAlias = sourceUser ? SOURCEORGIDALIAS : TARGETORGIDALIAS;
        String permItemIdAlias = sourceUser ? SOURCEPERMITEMIDALIAS : TARGETPERMITEMIDALIAS;
        String entityTypeIdAlias = sourceUser ? SOURCEENTITYTYPEIDALIAS : TARGETENTITYTYPEIDALIAS;
        String dimTypeAlias = sourceUser ? SOURCEDIMTYPEALIAS : TARGETDIMTYPEALIAS;
        String permSrcAlias = sourceUser ? SOURCEPERMSRCALIAS : TARGETPERMSRCALIAS;
        String appIdAlias = sourceUser ? SOURCEAPPIDALIAS : TARGETAPPIDALIAS;

        StringBuilder userDisFunPermSelectFieldBuffer = new StringBuilder();
        // With sourceUser true, the field list begins "id sourceUserDisFunPermId, org.id
        // sourceOrgId, permitem.id sourcePermItemId".
        userDisFunPermSelectFieldBuffer.append("id").append(' ').append((userDisFunPermId)).append(", ").append("org.id").append(' ').append(orgIdAlias).append(", ").append("permitem.id").append(' ').append(permItemIdAlias).append(", ").append("entitytype.id").append(' ').append(entityTypeIdAlias).append(", ").append("dimtype").append(' ').append(dimTypeAlias).append(", ").append("source").append(' ').append(permSrcAlias).append(", ").append("bizapp.id").append(' ').append(appIdAlias);

        QFilter userFilter = new QFilter("user.id", "=", userId);
        ORM orm = ORM.create();
        // The class name serves as the algo key for the query. The returned DataSet is not closed
        // here, so the caller must close it.
        df = orm.queryDataSet(UserDisFunPermDuplicator.class.getName(), "perm_disfunperm", userDisFunPermSelectFieldBuffer.toString(), new QFilter[]{userFilter});
        return df;
    }

    /**
     * 更新目标用户特殊授权（功能）标识集合
     *
     * @param differenceDataSet 源用户与目标用户标识集合差异
     * @param targetUserId      目标用户标识
     */
    public static void updateTargetUserPerm(List<Map> differenceDataSet, Long targetUserId) {
        // An empty list returns before any ids are generated.
        if (CollectionUtils.isEmpty(differenceDataSet)) {
            return;
        }
        // 批量差异插入
        // 生成主键
        int size = differenceDataSet.size();
        // 构造参数列表
        List<Object[]> paramList = new ArrayList<>(size);
        // One id is generated per difference row, and the loop takes them in list order through
        // index.
        String[] ids = DB.genStringIds("t_perm_disfunperm", size);
        int index = 0;
        for (Map<String, Object> differenceMap : differenceDataSet) {
            // The parameter order follows the insert's placeholders: id, user, org, item, entity
            // type, app, source, dimension type. ffrom is fixed to '1' in the SQL itself.
            paramList.add(new Object[]{ids[index++], targetUserId, differenceMap.get(ORGIDKEY), differenceMap.get(PERMITEMIDKEY), differenceMap.get(ENTITYTYPEIDKEY), differenceMap.get(APPIDKEY), differenceMap.get(SOURCEKEY), differenceMap.get(DIMTYPEKEY)});
        }
        // 构造sql
        String sql = "insert into t_perm_disfunperm(fid, fuserid, forgid, fpermitemid, fentitytypeid, ffrom, fbizappid, fsource, fdimtype) values (?,?,?,?,?,'1',?,?,?)";
        // 构造批量操作
        SqlUtil.asyncInsert(paramList, sql, 5000, DBRoute.basedata);
    }
}
