/*
 * Copies business-role assignments from one user to another. It reads both users' perm_userbizrole
 * rows and left-joins the source rows to the target rows on role and validity period. Each source
 * row with no match becomes a new record for the target user, and all of these are saved in one
 * call.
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

/*
* 复制权限到用户之业务角色
*
*/
public class UserBizRoleDuplicator{
    public static void copy(Long sourceUserId,Long targetUserId){
        String algoKey = "UserBizRoleDuplicator";
        QFilter[] qFilters = {new QFilter("user.id", "=", sourceUserId)};
        ORM orm = ORM.create();
        DataSet sourceDS = orm.queryDataSet(algoKey, "perm_userbizrole", //主体实体标识 源用户
            "user.id,bizrole.id,starttime,endtime",//所需字段
            qFilters);
        qFilters = new QFilter[] {new QFilter("user.id", "=", targetUserId)};
        DataSet targetDS = orm.queryDataSet(algoKey, "perm_userbizrole", //主体实体标识 目标用户
            "user.id,bizrole.id,starttime,endtime",//所需字段
            qFilters);
        // The left join keeps every source row. "targetuser" is filled only when the target
        // already holds the same role with the same start and end time, so a role the target holds
        // for a different period is still copied.
        DataSet preCopyDS = sourceDS.join(targetDS,JoinType.LEFT).on("bizrole.id","bizrole.id").on("starttime","starttime").on("endtime","endtime").
                select(new String[]{"bizrole.id","starttime","endtime"},new String[]{"user.id as targetuser"}).finish();
        List<DynamicObject> copyList =  new ArrayList<>(8);
        for(Row row: preCopyDS){
            // An empty targetuser marks an assignment the target lacks. Matched rows are skipped,
            // so running the copy again adds no duplicates.
            if(StringUtils.isEmpty(row.getString("targetuser"))){
                DynamicObject userbizrole = BusinessDataServiceHelper.newDynamicObject("perm_userbizrole");
                userbizrole.set("user", targetUserId);
                userbizrole.set("bizrole",row.get("bizrole.id"));
                userbizrole.set("starttime",row.get("starttime"));
                userbizrole.set("endtime",row.get("endtime"));
                copyList.add(userbizrole);
            }
        }
        SaveServiceHelper.save(copyList.toArray(new DynamicObject[0]));
    }
}
