/*
 * Turns user group ids into member user ids from t_sec_usergroupstaff. getUserListBySet splits a
 * large id set into batches and submits one GetUserIdsByGroupIds task per batch to a shared cached
 * thread pool. It then merges every future's result into one set. getUserIdsByGroupIds runs the
 * single query for one batch of ids.
 */
package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.callable.GetUserIdsByGroupIds;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * @Description: 人员组人员关联信息获取
 */
public class UserGroupHelper {

	private static Log logger = LogFactory.getLog(UserGroupHelper.class);

	/**
	 * Static pool shared by every call in the process, so concurrent callers compete for the same
	 * threads.
	 */
	public static final ThreadPool pool = ThreadPools
			.newCachedThreadPool("Perm_UserGroupHelper_Pool", 10, 50);

	/**
	 * 根据groupId集合获取userId集合（分批并发查询）
	 *
	 * @param userGroupIdSet
	 * @return
	 */
	public static Set<Long> getUserListBySet(Set<Long> userGroupIdSet) {
		Set<Long> set = null;

		if (CollectionUtils.isEmpty(userGroupIdSet)) {
			return new HashSet<>(1);
		}

		try {
			
			int size = userGroupIdSet.size();
			// Integer division plus one, so a set of exactly SQL_IN_QUERY_NUM ids gives m = 2 and
			// any smaller set gives m = 1.
			int m = size / PermHelperConst.SQL_IN_QUERY_NUM + 1;
			List<Future<List<Long>>> futureList = new ArrayList<>(m);
			
			List<Long> userGroupdIdList = new ArrayList<> (userGroupIdSet);
			List<List<Long>> listAvg = ListUtil.averageAssign(userGroupdIdList, m);
			
			for (int i = 0; i < listAvg.size(); i++) {
				List<Long> userGroupdIds = listAvg.get(i);
				Future<List<Long>> oneList = pool
						.submit(new GetUserIdsByGroupIds(new HashSet<> (userGroupdIds)));
				futureList.add(oneList);
			}
			
			set = new HashSet<>(size);
			for (Future<List<Long>> listFuture : futureList) {
				// get blocks on each batch in turn; if any batch fails, the catch discards the
				// partial result and returns an empty set.
				set.addAll(listFuture.get());
			}
			
			return set;
			
		} catch (Exception e) {
			logger.error("UserGroupHelper.getUserListBySet error", e);
			return new HashSet<>(1);
		}
	}

	/**
	 * 根据groupId集合获取userId集合
	 *
	 * @param userGroupdIdSet
	 * @return
	 */
	public static List<Long> getUserIdsByGroupIds(Set<Long> userGroupdIdSet) {
		if (CollectionUtils.isEmpty(userGroupdIdSet)) {
			return new ArrayList<>(1);
		}

		List<String> userGroupIdList = userGroupdIdSet.stream()
				.map(String::valueOf).collect(Collectors.toList());
		// The ids are written into the IN list as numbers, so the query passes null parameters.
		String userGroupIdStr = String.join(",", userGroupIdList);

		StringBuilder sb = new StringBuilder();
		sb.append("select a.fuserid");
		sb.append(" from t_sec_usergroupstaff a");
		sb.append(" where a.fusergroupid in (").append(userGroupIdStr)
				.append(")");

		return DB.query(DBRoute.base,
				sb.toString(), null, new ResultSetHandler<List<Long>>() {
					@Override
					public List<Long> handle(ResultSet rs) throws Exception {
						// A list, not a set, so a user in several of the groups appears once per
						// group.
						List<Long> innerList = new ArrayList<>(userGroupdIdSet.size());
						while (rs.next()) {
							innerList.add(rs.getLong("fuserid"));
						}
						return innerList;
					}
				});

	}	
}
