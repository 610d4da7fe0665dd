/*
 * Fills in the permission-control-type reference (`dimtypeid`) on every role that has business
 * permissions. It first reads two maps outside any transaction: control-type code to id, and role
 * id to one entity type drawn from that role's permission details. Inside one transaction it then
 * resolves each entity's permission dimension, falling back to `DIM_ORG`, and saves all built role
 * objects in a single update. Status text and the updated role ids are appended to the caller's
 * builder. The method returns false only when loading the data or the batch save throws; roles
 * skipped one by one still allow true.
 */
package kd.bos.permission.cache.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class UpgradeRoleDimTypeUtil {

    private static final Log logger = LogFactory.getLog(UpgradeRoleDimTypeUtil.class);

    /**
     * A null builder is replaced by a local one, so messages are still built but the caller cannot
     * see them.
     */
    public static boolean upgrade(StringBuilder processInfo) {

        if (processInfo == null) {
            processInfo = new StringBuilder();
        }

        // 权限控制类型编码 -> 权限控制类型id
        Map<String, String> ctrlTypeMap = null;
        // 实体元数据
        MainEntityType mainEntityType = null;
        // 角色id -> 角色业务权限中的实体类型
        Map<String, String> roleDimType = null;

        try {
            // 查询权限控制类型
            String ctrlTypeSql = " SELECT FID,FNUMBER,FBIZOBJECTID FROM T_PERM_CTRLTYPE ";
            // Keyed by `FNUMBER`, so the dimension strings produced later, such as `DIM_ORG`, can
            // be turned into ids; if a code repeats, the last row read wins.
            ctrlTypeMap = DB.query(DBRoute.permission, ctrlTypeSql, new ResultSetHandler<Map<String, String>>() {
                @Override
                public Map<String, String> handle(ResultSet rs) throws SQLException {
                    Map<String, String> map = new HashMap<String, String>(16);
                    while (rs.next()) {
                        map.put(rs.getString("FNUMBER"), rs.getString("FID"));
                    }
                    return map;
                }
            });

            // 要更新的实体元数据
            mainEntityType = EntityMetadataCache.getDataEntityType("perm_role");

            // 查询每个角色的主键id及其业务权限中最小的实体类型
            String roleDimTypeSql = " SELECT a.FID, MIN(c.fentitytypeid) AS fentitytypeid "
                    + "FROM t_perm_role a "
                    + " LEFT JOIN T_PERM_ROLEPERM b ON a.FID = b.FROLEID "
                    + " LEFT JOIN T_PERM_ROLEPERMDETIAL c ON b.FID = c.FID "
                    + "GROUP BY a.FID ";
            // The `LEFT JOIN`s keep roles that have no permission rows, with a null entity type,
            // and those roles are skipped in the loop. `MIN` on the string column picks one entity
            // per role; for example, a role with entities `bd_b` and `bd_a` gets `bd_a`.
            roleDimType = DB.query(DBRoute.permission, roleDimTypeSql, new ResultSetHandler<Map<String, String>>() {
                @Override
                public Map<String, String> handle(ResultSet rs) throws SQLException {
                    Map<String, String> map = new HashMap<String, String>(16);
                    while (rs.next()) {
                        map.put(rs.getString("FID"), rs.getString("fentitytypeid"));
                    }
                    return map;
                }
            });
        } catch (Exception ex) {
            // Any failure in the control-type query, metadata lookup or role query ends the method
            // here, before any write.
            logger.error("补充角色的权限控制类型获取待处理数据异常：", ex);
            processInfo.append(ResManager.loadKDString("补充角色的权限控制类型获取待处理数据异常",
                    "UpgradeRoleDimTypeUtil_0", "bos-permission-cache"));
            return false;
        }


        // True here means there was nothing to do, not that an update ran.
        if (CollectionUtils.isEmpty(roleDimType)) {
            processInfo.append(ResManager.loadKDString("没有已分配权限的角色",
                    "UpgradeRoleDimTypeUtil_1", "bos-permission-cache"));
            return true;
        }

        // One transaction covers the whole batch, so a failure while building or saving rolls back
        // every role's update together; the method then returns false.
        try (TXHandle txHandle = TX.required()) {
            try {
                List<DynamicObject> updateList = new ArrayList<DynamicObject>(30);
                processInfo.append(ResManager.loadKDString("角色权限控制类型升级执行结果，已更新角色id :",
                        "UpgradeRoleDimTypeUtil_2", "bos-permission-cache"));

                for (Map.Entry<String, String> entry : roleDimType.entrySet()) {
                    String roleId = entry.getKey();
                    String entityNum = entry.getValue();
                    String dataDimension = null;
                    try {
                        // Roles whose only entity type is null or empty get no update and no id in
                        // the output.
                        if (StringUtils.isNotEmpty(entityNum)) {
                            PermissionControlType permCtrlType = EntityMetadataCache.getPermissionControlType(entityNum);
                            dataDimension = permCtrlType.getDimension();
                        } else {
                            continue;
                        }
                    } catch (Exception dimEx) {
                        // A role whose entity has no resolvable control type is logged and
                        // skipped; the remaining roles are still processed.
                        logger.error("补充角色的权限控制类型 获取表单：(" + entityNum + ") 信息失败", dimEx);
                        continue;
                    }
                    DynamicObject dynamicObject = new DynamicObject(mainEntityType, roleId);
                    // Both an empty dimension and `DIM_NULL` fall back to the organisation
                    // dimension.
                    if (StringUtils.isEmpty(dataDimension) || "DIM_NULL".equals(dataDimension)) {
                        dataDimension = "DIM_ORG";
                    }

                    dynamicObject.set("id", roleId);
                    // If the dimension code is not among the queried control types, the map lookup
                    // yields null, and `dimtypeid` is set to null.
                    dynamicObject.set("dimtypeid", ctrlTypeMap.get(dataDimension));
                    updateList.add(dynamicObject);
                    // Each id is followed by a comma, including the last one.
                    processInfo.append(roleId).append(',');
                }

                if (!CollectionUtils.isEmpty(updateList)) {
                    SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
                    return true;
                } else {
                    processInfo.append(ResManager.loadKDString("没有需要补充权限控制类型的角色",
                            "UpgradeRoleDimTypeUtil_3", "bos-permission-cache"));
                    return true;
                }
            } catch (Exception updateEx) {
                logger.error("补充角色的权限控制类型异常：", updateEx);
                // 出错时回滚事务
                txHandle.markRollback();
                return false;
            }
        }
    }


}
