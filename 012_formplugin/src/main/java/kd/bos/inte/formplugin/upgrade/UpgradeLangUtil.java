/*
 * Repairs the enabled-language table inside one transaction. It selects rows whose fabbrcode is
 * empty, a single space or null, looks up each row's code in t_int_language by the same fid, and
 * writes back any non-blank code it finds. The enabled-language cache is cleared afterwards
 * whether or not the repair succeeded. The method returns true only when no exception occurred.
 */
package kd.bos.inte.formplugin.upgrade;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.inte.service.cache.InteCacheMrgNew;

public class UpgradeLangUtil {

	/**
	 * 开启语言界面增加简码字段，同时更新t_int_enabledlanguagenew中fabbrcode字段为空的数据，保证功能正常
	 * 
	 * @param pProcessInfo 出错信息
	 * @param log 升级日志
	 * @return 是否升级成功
	 */
	public static boolean upgrade(StringBuilder pProcessInfo, final StringBuilder log) {
		boolean isSuccess = false;// 是否升级成功
		// A null argument is replaced by a local builder so the append in the catch block cannot
		// fail; the caller then never sees the error text.
		if (pProcessInfo == null) {
			pProcessInfo = new StringBuilder();
		}
		// 增加事务控制,避免升级过程中执行出现异常，导致升级缺少字段
		try (TXHandle h = TX.required()) {
			// 执行升级代码
			try {
				// sql语句
				String selectMissAbbrCodeSql = "select fid from t_int_enabledlanguagenew where fabbrcode = '' or fabbrcode = ' ' or fabbrcode is null";
				String selectAbbrCodeSql = "select fabbrcode from t_int_language where fid = ?";
				String updateAbbrCodeSql = "update t_int_enabledlanguagenew set fabbrcode = ? where fid = ?";

				// The list is final so the anonymous handler can add to it.
				final List<Long> idList = new ArrayList<Long>();
				// 查询在开启语言中缺失简码的语言id
				DB.query(DBRoute.base, selectMissAbbrCodeSql, null, new ResultSetHandler<Void>() {

					@Override
					public Void handle(ResultSet rs) throws SQLException {
						while (rs.next()) {
							idList.add(rs.getLong("fid"));
						}
						return null;
					}
				});

				// The "(id,id)" text is built only for the log. For ids 11 and 12 the loop yields
				// "(11,12,", and deleteCharAt drops the trailing comma to give "(11,12)".
				if (idList.size() > 0) {// 更新缺失的简码
					StringBuilder sb = new StringBuilder();
					sb.append('(');
					for (Long id : idList) {
						sb.append(id).append(',');
					}
					sb.deleteCharAt(sb.length() - 1);
					sb.append(')');

					log.append("update t_int_enabledlanguagenew fabbrcode where fid in ").append(sb).append("\r\n");

					for (final Long id : idList) {
						String abbrCode = DB.query(DBRoute.base, selectAbbrCodeSql, new Object[] { id }, new ResultSetHandler<String>() {

							@Override
							public String handle(ResultSet rs) throws SQLException {

								// If several language rows match, the last one wins; if none
								// match, null is returned.
								String abbrLangCode = null;
								while (rs.next()) {
									abbrLangCode = rs.getString(1);
								}

								return abbrLangCode;
							}

						});

						// Only non-blank codes are written, so rows without a usable source code
						// stay empty and are picked up again on the next run.
						if (abbrCode != null && !"".equals(abbrCode) && !" ".equals(abbrCode)) {
							DB.execute(DBRoute.base, updateAbbrCodeSql, new Object[] { abbrCode, id });
						}
					}

				} else {
					log.append("not update t_int_enabledlanguagenew fabbrcode").append("\r\n");
				}
				isSuccess = true;// 升级成功
			} catch (Exception ex) {
				// 回滚升级操作
				h.markRollback();
				pProcessInfo.append(ex.getMessage());
			} finally {
				// 清理缓存
				InteCacheMrgNew inteCacheMrgNew = new InteCacheMrgNew();
				// Runs on both success and failure, so the cache never serves stale codes after a
				// repair attempt.
				inteCacheMrgNew.clearEnabledLangCache();
			}
		}
		return isSuccess;
	}
}
