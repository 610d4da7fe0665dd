/*
 * Copies a user's direct permission details to another user with plain SQL. Two pooled tasks load
 * each user's t_perm_userpermdetail rows into maps. Each key joins dimension, dimension type,
 * include-sub flag, app, entity type and permission item, and each value is the row's main-table
 * id. Source keys missing from the target become insert parameters, and t_perm_userperm main rows
 * are shared per target user, dimension, type and flag, so an existing or just-created main id is
 * reused for later details. Ids are generated up front by two more pooled tasks, and the inserts
 * run as parallel batches inside a required transaction that is marked for rollback on failure.
 */
package kd.bos.permission.duplicator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

public class UserDirectPermDuplicator {

	private static Log logger = LogFactory.getLog(UserDirectPermDuplicator.class);

	/**
	 * Shared by copy and asyncInsert for the reads, the id generation and the insert batches, so
	 * all of these tasks compete for the same threads.
	 */
	public static final ThreadPool pool = ThreadPools.newCachedThreadPool("Permission_UserDirectPermDuplicatorPool", 30, 500);

	/**
	 * Separator between the six fields of a detail key. copy splits keys on it with a limit of 6,
	 * so the last field keeps any separator text it may contain.
	 */
	private static final String SPLITSTR="@QX@";

	/**
	 * Every exception is caught and logged rather than thrown, so the caller cannot tell from this
	 * method whether anything was copied.
	 */
	public static void copy(Long sourceUserId,Long targetUserId){
		try{
			Map<String,String> sourcePermDetailMap=new HashMap<>(1);
			Map<String,String> targetPermDetailMap=new HashMap<>(1);
			try {
				StringBuilder sql=new StringBuilder("select fid, fisincludesub, fdimtype, fdimid, fpermitemid, fentitytypeid, fbizappid");
				sql.append(" from t_perm_userpermdetail");
				sql.append(" where fuserid = ?");

				// Both users are read in parallel with the same statement; only the bound user id
				// differs.
				Future<Map<String,String>> sourcePermDetailMapF=pool.submit(new SelectPermDetailTask(sourceUserId,sql.toString()));
				Future<Map<String,String>> targetPermDetailMapF=pool.submit(new SelectPermDetailTask(targetUserId,sql.toString()));
				// If either query fails, the error is logged and nothing is copied.
				sourcePermDetailMap = sourcePermDetailMapF.get();
				targetPermDetailMap = targetPermDetailMapF.get();
			} catch (Exception e){
				logger.error("UserDirectPermDuplicator.copy select error.",e);
				return;
			}

			Set<String> sourceKeySet = sourcePermDetailMap.keySet();
			Set<String> targetKeySet = targetPermDetailMap.keySet();
			//多少条需要复制到目标用户的权限明细。决定ID数组长度
			long detailCountL = sourceKeySet.stream().filter(x -> !targetKeySet.contains(x)).count();
			int detailCount = (int) detailCountL;
			if(0 == detailCount){
				return;
			}
			//多少条主表权限。重复的主业务组织，在主表只生成一条。决定ID数组长度
			long mainCountL = sourcePermDetailMap.values().stream().filter(x -> StringUtils.isNotEmpty(x)).distinct().count();
			int mainCount = (int)mainCountL;
			if(0 == mainCount){
				return;
			}

			List<Object[]> mainParamList = new ArrayList<>(mainCount);
			List<Object[]> detailParamList = new ArrayList<>(detailCount);
			// The outer try closes the transaction handle. The inner catch marks it for rollback
			// when id generation, parameter building or asyncInsert throws.
			try (TXHandle h = TX.required()) {
			try{
				Future<String[]> mainPksF = pool.submit(new GenPkTask("t_perm_userperm",mainCount));
				Future<String[]> detailPksF = pool.submit(new GenPkTask("t_perm_userpermdetail",detailCount));
				// The ids are taken in order through mainIndex and detailIndex below. Each
				// inserted detail takes one detail id, and only a newly created main row takes a
				// main id.
				String[] mainIds = mainPksF.get();
				String[] detailIds = detailPksF.get();

				Map<String,String> targetUserOrgMap=new HashMap<>(mainCount);
				int mainIndex=0;
				int detailIndex=0;
				// Seeds the cache with the target's existing main ids, keyed by target user,
				// dimension, type and include-sub flag. putIfAbsent keeps the first id it meets
				// when several details share one main row.
				for(Map.Entry<String,String> targetEntry:targetPermDetailMap.entrySet()){
					String[] tSplit = targetEntry.getKey().split(SPLITSTR,6);
					targetUserOrgMap.putIfAbsent(targetUserId+"_"+tSplit[0]+"_"+tSplit[1]+"_"+tSplit[2],targetEntry.getValue());
				}
				String mainTSql="insert into t_perm_userperm (fid, fuserid, forgid, fisincludesuborg, fdimtype) values(?,?,?,?,?)";
				String detailSql="insert into t_perm_userpermdetail (fid, fentryid, fseq, fcontrolmode, fpermitemid, fentitytypeid, fbizappid , fsource, fuserid, fdimid, fisincludesub, fdimtype) values(?,?,0,'10', ?, ?, ? ,'1', ?, ?, ?, ?)";
				for(Map.Entry<String,String> sourceMap:sourcePermDetailMap.entrySet()){
					String sourceKey = sourceMap.getKey();
					// The fields come back in the order SelectPermDetailTask built the key:
					// dimension id, dimension type, include-sub flag, app, entity type, permission
					// item.
					String[] split = sourceKey.split(SPLITSTR,6);
					Long orgId =  Long.parseLong(split[0]);
					String dimType = split[1];
					String includeSubOrg = split[2];
					String bizapp = split[3];
					String entitytype = split[4];
					String permitem = split[5];
					String targetUserOrgMapKey = targetUserId+"_"+orgId+"_"+dimType+"_"+includeSubOrg;
					String targetValue = targetPermDetailMap.get(sourceKey);
					// A null or empty main id means the target lacks this exact detail, so it must
					// be inserted.
					if(StringUtils.isEmpty(targetValue)){
						String fid = targetUserOrgMap.get(targetUserOrgMapKey);
						// Example: the first missing detail for key u_100_T_1 creates main id M. A
						// later missing detail with the same key finds M here and adds only a
						// detail row.
						if(StringUtils.isEmpty(fid)){
							//目标用户从未有过复制的组织,插入主表与明细表
							String userPermId = mainIds[mainIndex++];
							// When checkOrgDim accepts the type, the main row stores "DIM_ORG" and
							// the detail row stores "bos_org"; any other type is written unchanged
							// to both.
							mainParamList.add(new Object[]{userPermId,targetUserId,orgId,includeSubOrg,IsoDimHelper.checkOrgDim(dimType) ? "DIM_ORG":dimType});//主表
							detailParamList.add(new Object[]{userPermId,detailIds[detailIndex++],permitem,entitytype,bizapp,targetUserId,orgId,includeSubOrg,IsoDimHelper.checkOrgDim(dimType) ? "bos_org":dimType});//明细表

							targetUserOrgMap.put(targetUserOrgMapKey,userPermId);//缓存，避免复制重名主表
						}else{
							//目标用户有过复制的组织，插入明细表
							detailParamList.add(new Object[]{fid,detailIds[detailIndex++],permitem,entitytype,bizapp,targetUserId,orgId,includeSubOrg,IsoDimHelper.checkOrgDim(dimType) ? "bos_org":dimType});//明细表
						}
					}else{
						//目标用户权限，存在；保证目标用户组织缓存map Key and Value 一致
						String fid = targetUserOrgMap.get(targetUserOrgMapKey);
						if(StringUtils.isEmpty(fid)){
							targetUserOrgMap.put(targetUserOrgMapKey,targetValue);
						}
					}
				}
				// Runs only after all parameters are built. A failure in any batch surfaces here
				// as an exception, which leads to the rollback below.
				asyncInsert(mainParamList,detailParamList,mainTSql,detailSql);
			}catch(Exception e2){
				logger.error("UserDirectPermDuplicator.copy insert tx error.",e2);
				h.markRollback();
			}
		  }
		}catch(Exception e1){
			logger.error("UserDirectPermDuplicator.copy insert error.",e1);
		}
	}

	/**
	 * Splits each list into size/5000+1 parts (e.g. 12,000 detail rows give 3 parts) and runs
	 * every part as its own batch on the pool. Main and detail parts run concurrently, with no
	 * order between them. Each task counts down the latch in finally, so the await also waits for
	 * failed parts.
	 */
	private static void asyncInsert(List<Object[]> mainParamList,
									List<Object[]> detailParamList,
									String mainTSql,
									String detailSql) throws InterruptedException {
		int m = (mainParamList.size()/5000)+1;
		int n = (detailParamList.size()/5000)+1;
		final CountDownLatch countDownLatch = new CountDownLatch(m + n);

		List<Future<Void>> futures = new ArrayList<>(m + n);
		// averageAssign spreads the rows over m parts. Each task reads its own part by index,
		// which is why finalI is captured.
		List<List<Object[]>> mainListAvg = ListUtil.averageAssign(mainParamList, m);
		for (int i = 0; i < mainListAvg.size(); i++) {
			final int finalI = i;
			futures.add(pool.submit(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					try{
						DB.executeBatch(DBRoute.basedata, mainTSql, mainListAvg.get(finalI));
					}catch(Exception e){
						logger.error("UserDirectPermDuplicator.asyncInsert main error.",e);
						// This exception is rethrown to the caller once all batches finish.
						throw new KDBizException(new ErrorCode("0", "UserDirectPermDuplicator.asyncInsert main error."));
					}finally {
						if (null != countDownLatch) {
							countDownLatch.countDown();
						}
					}
					return null;
				}
			}));
		}

		List<List<Object[]>> detailListAvg = ListUtil.averageAssign(detailParamList, n);
		for (int i = 0; i < detailListAvg.size(); i++) {
			final int finalI = i;
			futures.add(pool.submit(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					try{
						DB.executeBatch(DBRoute.basedata, detailSql, detailListAvg.get(finalI));
					}catch(Exception e){
						logger.error("UserDirectPermDuplicator.asyncInsert detail error.",e);
						throw new KDBizException(new ErrorCode("0", "UserDirectPermDuplicator.asyncInsert detail error."));
					}finally {
						if (null != countDownLatch) {
							countDownLatch.countDown();
						}
					}
					return null;
				}
			}));
		}
		countDownLatch.await();
		// Futures are checked only after every part has finished, so no batch is still running
		// when the first failure is rethrown as a KDBizException.
		for (Future<Void> future : futures) {
			try {
				future.get();
			} catch (ExecutionException e) {
				throw new KDBizException(new ErrorCode("0", "UserDirectPermDuplicator.asyncInsert error."));
			}
		}
	}

	/**
	 * Pooled task that returns count string ids for the given table from DB.genStringIds. A
	 * failure is logged and rethrown as a KDBizException, which copy receives through get and
	 * handles in its catch.
	 */
	private static class GenPkTask implements Callable {

		private String tableName;

		private Integer count;

		public GenPkTask(String tableName, Integer count) {
			this.tableName = tableName;
			this.count = count;
		}

		@Override
		public Object call() throws Exception {
			try{
				String[] ids = DB.genStringIds(tableName,count);
				return ids;
			}catch(Exception e){
				logger.error("UserDirectPermDuplicator.GenPkTask error.",e);
				throw new KDBizException(new ErrorCode("0", "UserDirectPermDuplicator.GenPkTask error."));
			}
		}
	}

	/**
	 * Pooled task that runs the given select with the user id bound and returns a map from
	 * composite detail key to fid. If two rows share a key, the row read last wins.
	 */
	private static class SelectPermDetailTask implements Callable {

		private Long userId;

		private String sql;

		public SelectPermDetailTask(Long userId, String sql) {
			this.userId = userId;
			this.sql = sql;
		}

		@Override
		public Object call() throws Exception {
			try{
				return DB.query(DBRoute.basedata, sql,new Object[]{userId},new ResultSetHandler<Map<String,String>>(){
					@Override
					public Map<String,String> handle(ResultSet rs) throws SQLException {
						Map<String,String> map=new HashMap<>(64);
						while(rs.next()) {
							String fid = rs.getString("fid");
							// getLong returns 0 for a null column, so the first key field is
							// always numeric and the Long.parseLong in copy can read it.
							Long fdimid = rs.getLong("fdimid");
							String fdimtype = rs.getString("fdimtype");
							String fisincludesub = rs.getString("fisincludesub");
							String fbizappid = rs.getString("fbizappid");
							String fentitytypeid = rs.getString("fentitytypeid");
							String fpermitemid = rs.getString("fpermitemid");
							StringBuilder sb = new StringBuilder();
							sb.append(fdimid).append(SPLITSTR)
									.append(fdimtype).append(SPLITSTR)
									.append(fisincludesub).append(SPLITSTR)
									.append(fbizappid).append(SPLITSTR)
									.append(fentitytypeid).append(SPLITSTR)
									.append(fpermitemid);
							// Example: a row with dimension 100, type T, flag 1, app a, entity e
							// and item i gives the key 100@QX@T@QX@1@QX@a@QX@e@QX@i, mapped to
							// that row's fid.
							map.put(sb.toString(),fid);
						}
						return map;
					}
				});
			}catch(Exception e){
				logger.error("UserDirectPermDuplicator.SelectPermDetailTask error.",e);
				throw new KDBizException(new ErrorCode("0", "UserDirectPermDuplicator.SelectPermDetailTask error."));
			}
		}
	}
}
