/*
 * Copies a parent organisation's administrators to a newly created organisation once its first
 * save succeeds. afterBindData records in the page cache whether the form opened on a new record,
 * and afterDoOperation reacts only to a successful save of such a record. updateParentOrg finds
 * the parent through getParentId and then, depending on PermCommonUtil.hasEnableOldAdmin, either
 * saves perm_admingroupbizunit records for the parent's admin groups or inserts rows into
 * t_perm_adminbizentry with batched SQL.
 */
package kd.bos.permission.formplugin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 新增组织保存后，自动将父组织的管理员分配给此新增组织。
 */
public class Org2AdministratorPlugin extends AbstractFormPlugin {

	@Deprecated
	public static final String Org_structure = "bos_org_structure";
	private static final String IS_NEW = "isNew";

	@Override
	public void afterBindData(EventObject e) {
		// The flag is set only on the first binding, so a rebind after the save still sees the
		// state decided when the form opened.
		if (getPageCache().get(IS_NEW) == null) { // 新增时为0
			getPageCache().put(IS_NEW,
					"0".equals(getModel().getDataEntity().getPkValue().toString()) ? "new" : "edit");
		}
	}
	
	@Override
	public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
		// A null result counts as success; only an explicit failure stops the copy.
		if (afterDoOperationEventArgs.getOperationResult() != null && !afterDoOperationEventArgs.getOperationResult().isSuccess()){
			return;
		}
		if (afterDoOperationEventArgs.getOperateKey().equalsIgnoreCase("save")
				&& "new".equals(getPageCache().get(IS_NEW))) {
			updateParentOrg();
			// Switching to edit makes later saves from the same page skip the copy, so
			// administrators are copied once.
			getPageCache().put(IS_NEW, "edit");
		}
	}

	private void updateParentOrg() {
		long pkid = Long.valueOf((Long) getModel().getDataEntity().getPkValue()).longValue();
		// 获取父组织
		long iParentOrgId = this.getParentId(pkid);
		// getParentId returns 0 when no structure row matches, and then nothing is copied.
		if (iParentOrgId == 0L) {
			return;
		}
		//非老权限模式
		if (!PermCommonUtil.hasEnableOldAdmin()) {
			//取出父组织对应的管理员组
			String sql = " SELECT fusergroupid FROM t_perm_admingroupbizunit WHERE forgid = " + iParentOrgId;
			@SuppressWarnings("unchecked")
			Set<Long> adminGroupIds = DB.query(DBRoute.permission, sql, new ResultSetHandler<Set<Long>>() {
				@Override
				public Set<Long> handle(ResultSet rs) throws Exception {
					Set<Long> adminGroupIds = new HashSet<Long>(16);
					while(rs.next()){
						adminGroupIds.add(rs.getLong("fusergroupid"));
					}
					return adminGroupIds;
				}
			});
			// When the parent has no admin groups, nothing is saved.
			if (CollectionUtils.isEmpty(adminGroupIds)) {
				return;
			}
			//逐个管理员组，组装数据保存
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("perm_admingroupbizunit");
			List<DynamicObject> saveList = new ArrayList<DynamicObject>(10);
			// One record per admin group links that group to the new org; e.g. groups {7, 9} give
			// records (7, new org) and (9, new org).
			for (Long adminGroupId : adminGroupIds) {
				DynamicObject dynamicObject = new DynamicObject(dataEntityType);
				dynamicObject.set("usergroup", adminGroupId);
				dynamicObject.set("org", pkid);
				saveList.add(dynamicObject);
			}
			SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
		} else { //老权限模式
			// 先查询出父组织对应的管理员id
			String querySql = "select distinct fid from t_perm_adminbizentry where fbizorgid = ?";
			// distinct keeps an admin with several entry rows for the parent from being copied
			// more than once.
			@SuppressWarnings("unchecked")
			List<String> resultAdminIds = DB.query(DBRoute.permission, querySql, new Object[] { Long.valueOf(iParentOrgId) }, new ResultSetHandler<List<String>>() {
				@Override
				public List<String> handle(ResultSet rs) throws SQLException {
					List<String> resultIds = new ArrayList<String>(100);
					while (rs.next()) {
						String adminId = rs.getString(1);
						// Blank ids are dropped, so the list can be shorter than the number of
						// rows read.
						if (StringUtils.isNotBlank(adminId)) {
							resultIds.add(rs.getString(1));
						}
					}
					return resultIds;
				}
			});
			if (CollectionUtils.isEmpty(resultAdminIds)) {
				return;
			}
			// 将父组织的管理员批量插入到新增组织
			int forUpdateAdminIdCount = resultAdminIds.size();
			// One new entry id is generated per admin, so newEntryIds[i] pairs with
			// resultAdminIds.get(i); e.g. admins [a, b] get ids [n1, n2] and rows (a, n1, org) and
			// (b, n2, org).
			long[] newEntryIds = DB.genLongIds("t_perm_adminbizentry", forUpdateAdminIdCount);
			List<Object[]> paramList = new ArrayList<Object[]>(forUpdateAdminIdCount);
			String insertSql = "insert into t_perm_adminbizentry(fid,fentryid,fbizorgid) VALUES(?, ?, ?)";
			for (int i = 0; i < newEntryIds.length; i++) {
				paramList.add(new Object[] { resultAdminIds.get(i), newEntryIds[i], Long.valueOf(pkid) });
			}
			// All rows are inserted in one batch on the permission route.
			DB.executeBatch(DBRoute.permission, insertSql, paramList);
		}
	}

	/** 根据组织获取父组织 */
	private long getParentId(long pkid) {
		long lParentId = 0;
		long bizID = 15;
		ORM orm = ORM.create();
		// The three filters together select the new org's row in view 15, restricted to rows whose
		// view is marked default.
		QFilter filter = new QFilter("org", "=", pkid);
		QFilter filter2 = null;
		filter2 = new QFilter("view", "=", bizID);

		QFilter filter3 = new QFilter("view.isdefault", "=", "1");
		QFilter[] filters = null;
		String selSql = "id,parent";
		filters = new QFilter[] { filter, filter2, filter3 };
		@SuppressWarnings("deprecation")
		List<DynamicObject> dcs = (List<DynamicObject>) orm.query(Org_structure, selSql, filters);
		// Only the first matching row is read; with no match the result stays 0.
		if (dcs != null && dcs.size() > 0) {
			DynamicObject dyO = dcs.get(0);
			lParentId = dyO.getLong("parent");
		}
		return lParentId;
	}
}
