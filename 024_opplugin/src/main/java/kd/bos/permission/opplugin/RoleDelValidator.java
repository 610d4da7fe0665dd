/*
 * Decides which general roles in a delete batch may not be deleted and attaches an error message
 * to each one. Entities with a non-empty bill primary key are collected into a map from id to
 * entity, and getRoleIds turns the ids into a quoted SQL list. Three queries then run on the
 * permission route: enabled roles, references from business roles, and assignments to users.
 * Enabled roles are reported and removed from the map, so the two reference checks only see the
 * remaining ids. A role that is not enabled can get both a business-role message and a user
 * message.
 */
package kd.bos.permission.opplugin;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.StringUtils;

public class RoleDelValidator extends AbstractValidator {

    /**
     * Resource system type passed to every ResManager.loadKDString call in this validator.
     */
    private static final String SYSTEM_TYPE = "bos-permission-opplugin";

	public void validate() {
		Map<String, ExtendedDataEntity> roleIdAndObjMap = new HashMap<>();
		// Entities with an empty id are skipped and get no message; if two entities share an id,
		// the later one replaces the earlier in the map.
		for(ExtendedDataEntity dynamicObject : dataEntities){
		    String billPkd = (String)dynamicObject.getBillPkId();
		    if(StringUtils.isEmpty(billPkd)){
		        continue;
            }
		    roleIdAndObjMap.put(billPkd, dynamicObject);
        }
        String roleIds = getRoleIds(roleIdAndObjMap);

        StringBuilder queryEnableRole = new StringBuilder();
        // Only rows with fenable = '1' come back, so the result holds just the enabled roles from
        // the batch.
        queryEnableRole.append("select fnumber,fid from t_perm_role where fid in (").append(roleIds).append(")").append(" AND fenable = '1' ");

        Map<String, String> queryEnableRoleResult = DB.query(DBRoute.permission, queryEnableRole.toString(), new ResultSetHandler<Map<String, String>>(){
            @Override
            public Map<String, String> handle(ResultSet rs) throws Exception {
                // Keyed by role number with fid as the value; only the fid is used below, to find
                // the entity.
                Map<String, String> numberAndIdMap = new HashMap<>(8);
                while (rs.next()) {
                    String roleNumber = rs.getString("fnumber");
                    String fid = rs.getString("fid");
                    numberAndIdMap.put(roleNumber, fid);
                }
                return numberAndIdMap;
            }
        });

        StringBuilder errorInfo = new StringBuilder();
        for (Map.Entry<String, String> row : queryEnableRoleResult.entrySet()) {
            String fid = row.getValue();
            // 清空 StringBuilder 对象
            errorInfo.delete(0, errorInfo.length());
            errorInfo.append(ResManager.loadKDString("删除失败，“启用”状态的通用角色不允许删除。","RoleDelValidator_3",SYSTEM_TYPE));
            // remove both returns the entity that receives the message and drops that role from
            // the map, so it skips the reference queries below.
            addErrorMessage(roleIdAndObjMap.remove(fid), errorInfo.toString());
        }
        // If every collected role was enabled, nothing is left to check and no further query runs.
        if(roleIdAndObjMap.size() <= 0){
            return;
        }
        // Rebuilt so the next two queries cover only the roles that are not enabled.
        roleIds = getRoleIds(roleIdAndObjMap);

        //查询角色被业务角色引用
        StringBuilder queryRolePermItemRoleGroup = new StringBuilder()
                .append("select brcr.froleid,tpb.fnumber ")
                .append("from T_PERM_BizRoleComRole brcr ")
                .append("left join t_perm_bizrole tpb on brcr.fid = tpb.fid ")
                .append("where brcr.froleid in(").append(roleIds).append(')');

        // Groups business-role numbers by referenced role id; because of the left join, fnumber is
        // null when no t_perm_bizrole row matches.
        Map<String, List<String>> rolePermItemRgResult = DB.query(DBRoute.permission, queryRolePermItemRoleGroup.toString(), new ResultSetHandler<Map<String, List<String>>>() {
            @Override
            public Map<String, List<String>> handle(ResultSet rs) throws Exception {
                Map<String, List<String>> map = new HashMap<>(8);
                while (rs.next()) {
                    String roleId = rs.getString("froleid");
                    String bizRoleFnumber = rs.getString("fnumber");
                    map.computeIfAbsent(roleId, k -> new ArrayList<>()).add(bizRoleFnumber);
                }
                return map;
            }
        });

        for (Map.Entry<String, List<String>> map : rolePermItemRgResult.entrySet()) {
            String key = map.getKey();
            List<String> value = map.getValue();
            // 清空 StringBuilder 对象
            errorInfo.delete(0, errorInfo.length());
            // The list's toString is stripped of brackets, so [BR01, BR02] is shown as "BR01,
            // BR02".
            errorInfo.append(ResManager.loadKDString("存在引用不能被删除。该通用角色被业务角色（编码：%s）所引用。","RoleDelValidator_0",SYSTEM_TYPE,value.toString().replaceAll("\\[","").replaceAll("\\]", "")));
            // get, not remove, keeps the role in the map, so it can also receive a user-assignment
            // message.
            addErrorMessage(roleIdAndObjMap.get(key), errorInfo.toString());
        }

        // The current request's language is used as flocaleid to pick each user's localized name.
        String localeId = RequestContext.get().getLang().toString();
        //查询通用角色是否被分配给用户
        StringBuilder queryRolePermItemUser = new StringBuilder()
                .append("select t.froleid,u.ftruename,ul.ftruename name_l ")
                .append("from t_perm_userrole t ")
                .append("inner join t_sec_user u on t.fuserid = u.fid ")
                .append("LEFT JOIN t_sec_user_l ul ")
                .append("ON (u.fid = ul.fid AND ul.flocaleid = '").append(localeId).append("')")
                .append("where froleid in(").append(roleIds).append(")");

        Map<String, Set<String>> rolePermItemUserResult = DB.query(DBRoute.permission, queryRolePermItemUser.toString(), new ResultSetHandler<Map<String, Set<String>>>() {
            @Override
            public Map<String, Set<String>> handle(ResultSet rs) throws Exception {
                Map<String, Set<String>> map = new HashMap<>(8);
                while (rs.next()) {
                    String roleId = rs.getString("froleid");
                    // Prefers the localized name and falls back to ftruename when it is empty; the
                    // set drops repeated names for the same role.
                    String ftruename = rs.getString("name_l");
                    if(StringUtils.isEmpty(ftruename)){
                        ftruename = rs.getString("ftruename");
                    }
                    map.computeIfAbsent(roleId, k -> new HashSet<>()).add(ftruename);
                }
                return map;
            }
        });

        for (Map.Entry<String, Set<String>> map : rolePermItemUserResult.entrySet()) {
            String key = map.getKey();
            Set<String> value = map.getValue();
            // 清空 StringBuilder 对象
            errorInfo.delete(0, errorInfo.length());
            // For more than three users, only three names are listed with the total count: five
            // users give "A,B,C" and 5. Which three are shown depends on the HashSet's iteration
            // order.
            if (value.size() > 3) {
                int count = value.size();
                Iterator<String> iterator = value.iterator();
                StringBuilder names = new StringBuilder();
                for(int i=0;i<3;i++){
                    names.append(iterator.next());
                    // No comma is added after the third name.
                    if(i != 2){
                        names.append(',');
                    }
                }
                errorInfo.append(ResManager.loadKDString("存在引用不能被删除。该通用角色已分配给“%s”等%s个用户。","RoleDelValidator_2",SYSTEM_TYPE,names.toString(),count));
            }else {
                // Three or fewer users: the whole set is shown without brackets, e.g. [A, B]
                // becomes "A, B".
                errorInfo.append(ResManager.loadKDString("存在引用不能被删除。该通用角色已分配给用户:“%s”。","RoleDelValidator_1",SYSTEM_TYPE,value.toString().replaceAll("\\[","").replaceAll("\\]", "")));
            }
            addErrorMessage(roleIdAndObjMap.get(key), errorInfo.toString());
        }
    }

    /**
     * Joins the map's keys as quoted SQL literals with each single quote doubled: ids 1 and o'k
     * give '1','o''k'. The counter i skips the comma after the last id. An empty map gives an
     * empty string.
     */
    private String getRoleIds(Map<String, ExtendedDataEntity> roleIdAndObjMap){
        StringBuilder roleIds = new StringBuilder();
        Set<String> roleIdSet = roleIdAndObjMap.keySet();
        int i = 0;
        for (String dataRuleId : roleIdSet) {
            roleIds.append('\'');
            // 转义单引号，防止拼接 SQL 被注入
            roleIds.append(dataRuleId.replace("'", "''"));
            roleIds.append('\'');
            if (i != roleIdSet.size() - 1) {
                roleIds.append(',');
            }
            i++;
        }
        return roleIds.toString();
    }
}
