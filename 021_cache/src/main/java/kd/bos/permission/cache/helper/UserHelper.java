/*
 * Loads user records from the base database route by id: basic profile rows with a name localized
 * for a given locale, or position rows with a department and a localized position title. Each
 * query builds an IN list from the id set and binds the locale as its single parameter. When the
 * localized row is missing or blank, the query falls back to the base-table text. getUserListBySet
 * splits a large id set into chunks, runs getUserInfoByIds for each chunk on the shared pool
 * through GetUserByIds, and joins the results. Every method returns an empty, mutable collection
 * for a null or empty id set.
 */
package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.callable.GetUserByIds;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

public class UserHelper {

	private static Log logger = LogFactory.getLog(UserHelper.class);

	/**
	 * Shared by all calls to getUserListBySet; each id chunk runs here as one GetUserByIds task,
	 * so concurrent callers compete for the same threads.
	 */
	public static final ThreadPool pool = ThreadPools.newCachedThreadPool("Perm_UserHelper_Pool", 10, 50);


	/**
	 * Users come back in chunk order, not in the set's order. If any chunk fails or the wait is
	 * interrupted, the error is logged and an empty list is returned rather than a partial one.
	 */
	public static List<User> getUserListBySet(Set<Long> userIdSet,String langStr) {
		if (CollectionUtils.isEmpty(userIdSet)) {
			return new ArrayList<User>(1);
		}

		List<User> list = null;
		try {
			int size = userIdSet.size();
			// The count is the number of whole multiples of SQL_IN_QUERY_NUM plus one. For
			// example, with SQL_IN_QUERY_NUM 1000, 2500 ids give m = 3, and 2000 ids also give 3.
			int m = size / PermHelperConst.SQL_IN_QUERY_NUM + 1;
			// The latch starts at m and each GetUserByIds counts it down once when it ends, so
			// await returns only after m tasks have counted down, matching the m sublists the
			// split is asked for.
			CountDownLatch countwnLatch = new CountDownLatch(m);
			List<Future<List<User>>> futureList = new ArrayList<>(m);

			List<Long> userIdList = new ArrayList<>(userIdSet);

			//多线程查询
			List<List<Long>> listAvg = ListUtil.averageAssign(userIdList, m);
			for (int i = 0; i < listAvg.size(); i++) {
				List<Long> userIds = listAvg.get(i);
				// Each chunk is copied into a new HashSet because getUserInfoByIds takes a Set;
				// the Future holds that chunk's result.
				Future<List<User>> oneList = pool.submit(new GetUserByIds(new HashSet<>(userIds), countwnLatch,langStr));
				futureList.add(oneList);
			}
			countwnLatch.await();

			list = new ArrayList<>(size);
			for (Future<List<User>> listFuture : futureList) {
				// get rethrows a task failure as an ExecutionException, which the catch below
				// turns into an empty result.
				list.addAll(listFuture.get());
			}
		} catch (Exception e) {
			logger.error("UserHelper.getUserListBySet error", e);
			return new ArrayList<User>(1);
		}

		return list;
	}


	/**
	 * Returns one User per matching t_sec_user row; ids with no row are absent. The name is the
	 * localized one from t_sec_user_l for langStr unless that value is null or empty.
	 */
	public static List<User> getUserInfoByIds(Set<Long> userIdSet,String langStr) {
		if (CollectionUtils.isEmpty(userIdSet)) {
			return new ArrayList<User>(1);
		}

		// The ids are Longs, so the joined text holds only digits, minus signs and commas; for
		// example, {5, 12} becomes "5,12".
		List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
		String userIdStr = String.join(",", userIdList);
		StringBuilder sb = new StringBuilder();
		sb.append("select a.fid, a.ftruename aTruename,  b.ftruename bTruename,  a.fnumber , a.fphone , a.femail , c.fusername");
		sb.append(" from t_sec_user a");
		sb.append(" left join t_sec_user_l b on b.fid=a.fid and b.flocaleid=?");
		sb.append(" left join t_sec_user_u c on c.fid=a.fid");
		sb.append(" where a.fid in (").append(userIdStr).append(")");

		Object[] params = new Object[] { langStr };
		return DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<List<User>>() {
			@Override
			public List<User> handle(ResultSet rs) throws Exception {
				List<User> innerList = new ArrayList<User>(userIdList.size());

				User user = null;
				while (rs.next()) {
					Long fid = rs.getLong("fid");
					String aTruename = rs.getString("aTruename");
					String bTruename = rs.getString("bTruename");
					String fnumber = rs.getString("fnumber");
					String fphone = rs.getString("fphone");
					String femail = rs.getString("femail");
					String fusername = rs.getString("fusername");

					// Unlike the map variant, a localized name made only of spaces is kept here
					// rather than replaced by the base name.
					user = new User(fid, StringUtils.isEmpty(bTruename)?aTruename:bTruename, fnumber, fphone, femail, fusername);
					innerList.add(user);
				}
				return innerList;
			}
		});
	}

	/**
	 * Works like getUserInfoByIds but keys the result by id and adds gender, avatar and the lock
	 * flag. A user with no t_sec_user_u row gets a null username and lock flag.
	 */
	public static Map<Long, User> getUserInfoMapByIds(Set<Long> userIdSet,String langStr) {
		if (CollectionUtils.isEmpty(userIdSet)) {
			return new HashMap<Long, User>(1);
		}

		List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
		String userIdStr = String.join(",", userIdList);
		StringBuilder sb = new StringBuilder();
		sb.append("select a.fid, a.ftruename aTruename,  b.ftruename bTruename, a.fnumber , a.fphone , a.femail , c.fusername, a.fgender, a.favatar, c.fislocked");
		sb.append(" from t_sec_user a");
		sb.append(" left join t_sec_user_l b on b.fid=a.fid and b.flocaleid=?");
		sb.append(" left join t_sec_user_u c on c.fid=a.fid");
		sb.append(" where a.fid in (").append(userIdStr).append(")");

		Object[] params = new Object[] { langStr };
		return DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<Map<Long, User>>() {
			@Override
			public Map<Long, User> handle(ResultSet rs) throws Exception {
				Map<Long, User> map = new HashMap<Long, User>(userIdList.size());

				User user = null;
				while (rs.next()) {
					Long fid = rs.getLong("fid");
					String aTruename = rs.getString("aTruename");
					String bTruename = rs.getString("bTruename");
					String fnumber = rs.getString("fnumber");
					String fphone = rs.getString("fphone");
					String femail = rs.getString("femail");
					String fusername = rs.getString("fusername");
					String fgender = rs.getString("fgender");
					String favatar = rs.getString("favatar");
					String fislocked = rs.getString("fislocked");

					// The base name is used when the localized name is null, empty or only
					// whitespace; for example, "  " falls back to aTruename.
					user = new User(fid, (StringUtils.isEmpty(bTruename) || StringUtils.isEmpty(bTruename.trim()))?aTruename:bTruename, fnumber, fphone, femail, fusername);
					user.setFgender(fgender);
					user.setFavatar(favatar);

					user.setFislocked(fislocked);
					map.put(fid, user);
				}
				return map;
			}
		});
	}

	/**
	 * The map keeps one entry per id. If a user has several position rows, the last one the result
	 * set returns wins, and since the query has no ORDER BY, which position that is is not fixed.
	 */
	public static Map<Long, User> getUserPositionInfoMapByIds(Set<Long> userIdSet,String langStr) {
		if (CollectionUtils.isEmpty(userIdSet)) {
			return new HashMap<Long, User>(1);
		}

		List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
		String userIdStr = String.join(",", userIdList);
		StringBuilder sb = new StringBuilder();
		sb.append("select a.fid, a.fdptid, a.fposition aposition, b.fposition bposition, a.fentryid positionEntryId, a.fispartjob");
		sb.append(" from t_sec_userposition a ");
		sb.append(" left join t_sec_userposition_l b on a.fentryid = b.fentryid and b.flocaleid=?");
		sb.append(" where a.fid in (").append(userIdStr).append(")");

		Object[] params = new Object[] { langStr };
		return DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<Map<Long, User>>()  {
			@Override
            public Map<Long, User> handle(ResultSet rs) throws Exception {
				Map<Long, User> map = new HashMap<Long, User>(userIdList.size());

				User user = null;
				while (rs.next()) {
					Long fid = rs.getLong("fid");
					// getLong returns 0 for a SQL NULL, so a position row without a department
					// yields fdptid 0, not null.
					Long fdptid = rs.getLong("fdptid");
					String aposition = rs.getString("aposition");
					String bposition = rs.getString("bposition");

					user = new User(fid, fdptid, ((StringUtils.isEmpty(bposition) || StringUtils.isEmpty(bposition.trim())) ? aposition : bposition));
					
					Long positionEntryId = rs.getLong("positionEntryId");
					user.setPositionEntryId(positionEntryId);
					
					String fispartjob = rs.getString("fispartjob");
					user.setFispartjob(fispartjob);

					map.put(fid, user);
				}
				return map;
			}
		});
	}


	/**
	 * Uses the same query and mapping as getUserPositionInfoMapByIds, limited to rows whose
	 * fispartjob is '0' or whose fdptid is null. The same last-row-wins rule applies per user id.
	 */
	public static Map<Long, User> getUPIFullJobMapByIds(Set<Long> userIdSet,String langStr) {
		if (CollectionUtils.isEmpty(userIdSet)) {
			return new HashMap<Long, User>(1);
		}

		List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
		String userIdStr = String.join(",", userIdList);
		StringBuilder sb = new StringBuilder();
		sb.append("select a.fid, a.fdptid, a.fposition aposition, b.fposition bposition, a.fentryid positionEntryId, a.fispartjob");
		sb.append(" from t_sec_userposition a ");
		sb.append(" left join t_sec_userposition_l b on a.fentryid = b.fentryid and b.flocaleid=?");
		sb.append(" where a.fid in (").append(userIdStr).append(")");
		sb.append(" and (a.fispartjob = '0' or a.fdptid is null)");

		Object[] params = new Object[] { langStr };
		return DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<Map<Long, User>>()  {
			@Override
			public Map<Long, User> handle(ResultSet rs) throws Exception {
				Map<Long, User> map = new HashMap<Long, User>(userIdList.size());

				User user = null;
				while (rs.next()) {
					Long fid = rs.getLong("fid");
					Long fdptid = rs.getLong("fdptid");
					String aposition = rs.getString("aposition");
					String bposition = rs.getString("bposition");

					user = new User(fid, fdptid, ((StringUtils.isEmpty(bposition) || StringUtils.isEmpty(bposition.trim())) ? aposition : bposition));

					Long positionEntryId = rs.getLong("positionEntryId");
					user.setPositionEntryId(positionEntryId);

					String fispartjob = rs.getString("fispartjob");
					user.setFispartjob(fispartjob);

					map.put(fid, user);
				}
				return map;
			}
		});
	}
}
