/*
 * Copies personal role assignments, the perm_userrole rows whose source is "2", from one user to
 * another. It reads both users' rows and left-joins the source rows to the target rows on role,
 * validity period, org, include-sub flag and dimension type. Each unmatched source row is saved as
 * a new target record, also marked with source "2".
 */
package kd.bos.permission.duplicator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 *《批量复制权限到用户之个人角色》
 *  人员个人角色授权表
 */
public class UserRoleDuplicator {

	public static void copy(Long sourceUserId,Long targetUserId){
		String startTime = "starttime";
		String endTime = "endtime";
		String algoKey = "UserRoleDuplicator";
		// Both queries filter on source "2", so assignments from other sources are neither copied
		// nor counted as already held by the target.
		QFilter[] qFilters = {new QFilter("user.id", "=", sourceUserId).and(new QFilter("source","=","2"))};
		ORM orm = ORM.create();
		DataSet sourceDS = orm.queryDataSet(algoKey, "perm_userrole", //人员个人角色授权表
									"user.id,role.id,org.id,includesuborg,dimtype,starttime,endtime",//所需字段
									qFilters);
		qFilters = new QFilter[] {new QFilter("user.id", "=", targetUserId).and(new QFilter("source","=","2"))};
		DataSet targetDS = orm.queryDataSet(algoKey, "perm_userrole", //人员个人角色授权表
				"user.id,role.id,org.id,includesuborg,dimtype,starttime,endtime",//所需字段
				qFilters);
		// A source row counts as held only when all six fields match. For example, the same role
		// on a different org is still copied.
		DataSet preCopyDS = sourceDS.join(targetDS,JoinType.LEFT).on("role.id","role.id").on(startTime,startTime).on(endTime,endTime).on("org.id","org.id").on("includesuborg","includesuborg").on("dimtype","dimtype").
				select(new String[]{"role.id",startTime,endTime,"org.id","includesuborg","dimtype"},new String[]{"user.id as targetuser"}).finish();
		List<DynamicObject> copyList =  new ArrayList<>(8);
		for(Row row: preCopyDS){
			// targetuser is empty only for source rows the join left unmatched; matched rows are
			// skipped, so rerunning the copy adds no duplicates.
			if(StringUtils.isEmpty(row.getString("targetuser"))){
				DynamicObject userRole = BusinessDataServiceHelper.newDynamicObject("perm_userrole");
				userRole.set("user", targetUserId);
				userRole.set("role",row.get("role.id"));
				userRole.set("org",row.get("org.id"));
				userRole.set(startTime,row.get(startTime));
				userRole.set(endTime,row.get(endTime));
				userRole.set("includesuborg",row.get("includesuborg"));
				userRole.set("dimtype",row.get("dimtype"));
				userRole.set("source","2");//用户
				copyList.add(userRole);
			}
		}
		SaveServiceHelper.save(copyList.toArray(new DynamicObject[0]));
	}
}
