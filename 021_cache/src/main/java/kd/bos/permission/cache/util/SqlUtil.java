/*
 * Runs large batched INSERT and DELETE statements, splitting the input into groups and executing
 * each group either in the caller's thread or on a shared pool. The group count is the input size
 * divided by the batch or IN size, plus one, and ListUtil.averageAssign is asked for that many
 * groups. The variants differ in transactions and error reporting: syncInsert wraps all groups in
 * one transaction and throws, and asyncInsertThrowE gives each group its own transaction and
 * rethrows a failure. asyncInsert and asyncDel only log failures. A null batch size falls back to
 * the PermHelperConst defaults.
 */
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/** 
* Sql工具类
*/
public class SqlUtil {

	private static Log log = LogFactory.getLog(SqlUtil.class);

	/**
	 * 复用线程池
	 */
	public static final ThreadPool pool = ThreadPools.newCachedThreadPool("Permission_SqlUtil_Pool", 16, 320);

	/**
	 * insert 大数据操作
	 *
	 * @param paramList 参数
	 * @param sql       sql语句
	 * @param batchNum  sql语句一批处理多少条
	 */
	public static void syncInsert(List<Object[]> paramList, String sql, Integer batchNum, DBRoute dbRoute) {
		if (CollectionUtils.isEmpty(paramList) || StringUtils.isEmpty(sql)) {
			return;
		}
		// For 2500 rows and batchNum 1000 this gives 2500/1000+1 = 3 groups; a batchNum of 0
		// throws ArithmeticException.
		batchNum = (null == batchNum) ? PermHelperConst.SQL_INSERT_BATCH_NUM : batchNum;
		int batchCount = (paramList.size() / batchNum) + 1;
		List<List<Object[]>> listAvg = ListUtil.averageAssign(paramList, batchCount);
		// All groups share one transaction, so any failure rolls back every group. The error is
		// logged and rethrown to the caller.
		try (TXHandle txHandle = TX.required()) {
			try {
				for (int i = 0; i < listAvg.size(); i++) {
					DB.executeBatch(dbRoute, sql, listAvg.get(i));
				}
			} catch (Exception e) {
				log.error("SqlUtil.syncInsert tx error.", e);
				// The exception is logged with its stack, but only its message reaches the caller
				// in the KDBizException.
				txHandle.markRollback();
				throw new KDBizException(new ErrorCode("0", e.getMessage()));
			}
		}
	}

	/**
	 * insert 大数据操作 异步多线程处理
	 *
	 * @param paramList 参数
	 * @param sql       sql语句
	 * @param batchNum  sql语句一批处理多少条
	 */
	public static void asyncInsert(List<Object[]> paramList, String sql, Integer batchNum, DBRoute dbRoute) {
		// No empty-input check here: a null list or a zero batch size fails inside this try and is
		// only logged.
		try {
			batchNum = (null == batchNum) ? PermHelperConst.SQL_INSERT_BATCH_NUM : batchNum;
			int batchCount = (paramList.size() / batchNum) + 1;
			// 使用同步工具类
			CountDownLatch countDownLatch = new CountDownLatch(batchCount);
			List<List<Object[]>> listAvg = ListUtil.averageAssign(paramList, batchCount);
			// 根据参数批量执行
			for (int i = 0; i < listAvg.size(); i++) {
				int finalI = i;
				pool.submit(new Callable<Void>() {

					@Override
					public Void call() throws Exception {
						// Each group runs in its own transaction on a pool thread, so a failed
						// group rolls back alone while the others commit.
						try (TXHandle txHandle = TX.required()) {
							try {
								DB.executeBatch(dbRoute, sql, listAvg.get(finalI));
							} catch (Exception e) {
								log.error("SqlUtil.asyncInsert tx error.", e);
								txHandle.markRollback();
							}
						} finally {
							if (null != countDownLatch) {
								// Counting down once the batch is committed (or rolled back) releases
								// the waiter even when the batch fails.
								countDownLatch.countDown();
							}
						}
						return null;
					}
				});
			}

			// Blocks until every task has counted down; an interrupt or any other error is logged,
			// not thrown, so callers never learn of failures.
			countDownLatch.await();
		} catch (Exception e) {
			log.error("SqlUtil.asyncInsert error.", e);
		}
	}


	/**
	 * insert 大数据操作 异步多线程处理 有异常往上跑
	 *
	 * @param paramList 参数
	 * @param sql       sql语句
	 * @param batchNum  sql语句一批处理多少条
	 */
	public static void asyncInsertThrowE(List<Object[]> paramList, String sql, Integer batchNum, DBRoute dbRoute) {
		batchNum = (null == batchNum) ? PermHelperConst.SQL_INSERT_BATCH_NUM : batchNum;
		int batchCount = (paramList.size() / batchNum) + 1;
		List<List<Object[]>> listAvg = ListUtil.averageAssign(paramList, batchCount);
		int size = listAvg.size();
		// Futures are kept in submission order so results can be checked after all tasks are
		// queued.
		List<Future> futureList = new ArrayList<>(size);
		// 根据参数批量执行
		for (int i = 0; i < size; i++) {
			int finalI = i;
			Future<Void> future = pool.submit(new Callable<Void>() {

				@Override
				public Void call() throws Exception {
					try (TXHandle txHandle = TX.required()) {
						try {
							DB.executeBatch(dbRoute, sql, listAvg.get(finalI));
						} catch (Exception e) {
							log.error("SqlUtil.asyncInsertThrowE tx error.", e);
							txHandle.markRollback();
							// Throwing makes this task's future fail, and get below reports it
							// wrapped in an ExecutionException.
							throw new KDBizException(new ErrorCode("0", e.getMessage()));
						}
					}
					return null;
				}
			});
			futureList.add(future);
		}

		// Futures are waited on in order, and the first failure is rethrown at once, leaving later
		// tasks running unwaited; groups that already committed stay committed.
		for (Future future : futureList) {
			try {
				future.get();
			} catch (Exception e) {
				log.error("SqlUtil.asyncInsertThrowE, for futureList error.", e);
				throw new KDBizException(new ErrorCode("0", e.getMessage()));
			}
		}
	}

	/**
	 * 同步执行del操作 批量删除，将会根据inNum生成n个sql语句
	 *
	 * @param idList        删除 id集合
	 * @param sql           例如 delete from  xxx
	 * @param whereIdColumn 例如 id
	 * @param inNum         每个in语句包含的id数
	 */
	public static void syncDel(List<String> idList, String sql, String whereIdColumn, Integer inNum, DBRoute dbRoute) {
		// Nothing runs for an empty id list, a blank sql or a blank column name.
		if (CollectionUtils.isEmpty(idList) || StringUtils.isEmpty(sql) || StringUtils.isEmpty(whereIdColumn)) {
			return;
		}
		inNum = (null == inNum) ? PermHelperConst.SQL_IN_QUERY_NUM : inNum;
		int batchCount = (idList.size() / inNum) + 1;
		List<List<String>> listAvg = ListUtil.averageAssign(idList, batchCount);
		// No transaction is opened here, and the first failing statement stops the remaining
		// groups.
		try {
			for (int i = 0; i < listAvg.size(); i++) {
				List<String> ids = listAvg.get(i);
				// 空分组按空字符串id处理
				Object[] params = ids.isEmpty() ? new Object[] {""} : ids.toArray();
				String placeholders = String.join(",", Collections.nCopies(params.length, "?"));
				// 组装sql
				StringBuilder sb = new StringBuilder(sql);
				sb.append(" where ").append(whereIdColumn).append(" in(").append(placeholders).append(")");
				DB.execute(dbRoute, sb.toString(), params);
			}
		} catch (Exception e) {
			log.error("SqlUtil.syncDel error.", e);
			throw new KDBizException(new ErrorCode("0", e.getMessage()));
		}
	}

	/**
	 * 同步执行del操作 批量删除 - in语句 无'',且为长整形参数
	 *
	 * @param idList        删除 id集合
	 * @param sql           例如 delete from  xxx
	 * @param whereIdColumn 例如 id
	 * @param inNum         每个in语句包含的id数
	 */
	public static void syncDelLong(List<Long> idList, String sql, String whereIdColumn, Integer inNum, DBRoute dbRoute) {
		if (CollectionUtils.isEmpty(idList) || StringUtils.isEmpty(sql) || StringUtils.isEmpty(whereIdColumn)) {
			return;
		}
		inNum = (null == inNum) ? PermHelperConst.SQL_IN_QUERY_NUM : inNum;
		int batchCount = (idList.size() / inNum) + 1;
		List<List<Long>> listAvg = ListUtil.averageAssign(idList, batchCount);
		try {
			for (int i = 0; i < listAvg.size(); i++) {
				// Ids are written as decimal text straight into the statement, so [1, 2] gives "
				// where id in(1,2)" with no bound parameters.
				List<String> idsList = listAvg.get(i).stream().map(String::valueOf).collect(Collectors.toList());
				String idsStr = String.join(",", idsList);
				// 组装sql
				StringBuilder sb = new StringBuilder(sql);
				sb.append(" where ").append(whereIdColumn).append(" in(").append(idsStr).append(")");
				DB.execute(dbRoute, sb.toString());
			}
		} catch (Exception e) {
			log.error("SqlUtil.syncDel error. ", e);
			throw new KDBizException(new ErrorCode("0", e.getMessage()));
		}
	}

	/**
	 * 异步执行del操作 批量删除。将会根据inNum生成n个sql语句
	 *
	 * @param idList        删除 id集合
	 * @param sql           例如 delete from  xxx
	 * @param whereIdColumn 例如 id
	 * @param inNum         每个in语句包含的id数
	 */
	public static void asyncDel(List<String> idList, String sql, String whereIdColumn, Integer inNum, DBRoute dbRoute) {
		if (CollectionUtils.isEmpty(idList) || StringUtils.isEmpty(sql) || StringUtils.isEmpty(whereIdColumn)) {
			return;
		}
		try {
			inNum = (null == inNum) ? PermHelperConst.SQL_IN_QUERY_NUM : inNum;
			int batchCount = (idList.size() / inNum) + 1;
			CountDownLatch countDownLatch = new CountDownLatch(batchCount);
			List<List<String>> listAvg = ListUtil.averageAssign(idList, batchCount);
			for (int i = 0; i < listAvg.size(); i++) {
				int finalI = i;
				pool.submit(new Callable<Void>() {

					@Override
					public Void call() throws Exception {
						// As in asyncInsert, each group deletes in its own transaction and
						// failures are only logged, while the finally block below still counts the
						// latch down.
						try (TXHandle txHandle = TX.required()) {
							try {
								List<String> ids = listAvg.get(finalI);
								// 空分组按空字符串id处理
								Object[] params = ids.isEmpty() ? new Object[] {""} : ids.toArray();
								String placeholders = String.join(",", Collections.nCopies(params.length, "?"));
								// 组装sql
								StringBuilder sb = new StringBuilder(sql);
								sb.append(" where ").append(whereIdColumn).append(" in(").append(placeholders).append(")");
								DB.execute(dbRoute, sb.toString(), params);
							} catch (Exception e) {
								log.error("SqlUtil.asyncDel tx error.", e);
								txHandle.markRollback();
							} finally {
								if (null != countDownLatch) {
									countDownLatch.countDown();
								}
							}
						}
						return null;
					}
				});
			}
			// Interrupts and setup errors are logged and swallowed.
			countDownLatch.await();
		} catch (Exception e) {
			log.error("SqlUtil.asyncDel error.", e);
		}
	}

}
