/*
 * Stops the deletion of general role groups that still contain general roles. Group ids with a
 * non-empty bill primary key are mapped to their entities and joined into a quoted list. One query
 * on t_perm_role then finds which of those ids appear as an fgroupid. Each group found gets one
 * error message, and groups with no roles pass.
 */
package kd.bos.permission.opplugin;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;

public class RoleGroupDelValidator extends AbstractValidator {

    private static final String SYSTEM_TYPE = "bos-permission-opplugin";

    public void validate() {
        Map<String, ExtendedDataEntity> roleGroupIdAndObjMap = new HashMap<>();
        for(ExtendedDataEntity dynamicObject : dataEntities){
            String billPkd = (String)dynamicObject.getBillPkId();
            // Entities without an id are left out and so never receive a message.
            if(StringUtils.isEmpty(billPkd)){
                continue;
            }
            roleGroupIdAndObjMap.put(billPkd, dynamicObject);
        }

        StringBuilder roleGroupIds = new StringBuilder();
        Set<String> dataRuleIds = roleGroupIdAndObjMap.keySet();
        int i = 0;
        // Same quoting as RoleDelValidator.getRoleIds: each id is wrapped in quotes with inner
        // quotes doubled, and there is no comma after the last id.
        for (String dataRuleId : dataRuleIds) {
            roleGroupIds.append('\'');
            // 转义单引号，防止拼接 SQL 被注入
            roleGroupIds.append(dataRuleId.replace("'", "''"));
            roleGroupIds.append('\'');
            if (i != dataRuleIds.size() - 1) {
                roleGroupIds.append(',');
            }
            i++;
        }

        //查询角色分组下是否存在通用角色
        StringBuilder queryRolePermItemRoleGroup = new StringBuilder()
                .append("select distinct r.fgroupid ")
                .append("from t_perm_role r ")
                .append("where r.fgroupid in(").append(roleGroupIds).append(")");
        List<String> rolePermItemRgResultList = DB.query(DBRoute.permission, queryRolePermItemRoleGroup.toString(), new ResultSetHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws Exception {
                List<String> resultList = new ArrayList<>(1);
                while (rs.next()) {
                    String roleGroupId = rs.getString("fgroupid");
                    resultList.add(roleGroupId);
                }
                return resultList;
            }
        });

        if(!CollectionUtils.isEmpty(rolePermItemRgResultList)){
            for (Object rolegroupId : rolePermItemRgResultList) {
                String errorInfo = ResManager.loadKDString("当前“通用角色分组”下存在“通用角色”，不允许删除。","RoleGroupDelValidator_0",SYSTEM_TYPE);
                // The returned group id is looked up in the map to find the entity that carries
                // the error.
                addErrorMessage(roleGroupIdAndObjMap.get(rolegroupId), errorInfo);
            }
        }
    }

}
