/*
 * Supplies the localized labels written into permission logs: the log prefix, one "busifrom" label
 * per operation on common roles, business roles, user grants, administrators, special data
 * permissions and data-rule schemes, and three notes on how affected users are approximated.
 * getOprAffectUserDesc chooses among those notes, or none, from the app id and the business type.
 */
package kd.bos.permission.log.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.permission.log.enums.EnumPermBusiType;
import kd.bos.util.StringUtils;

public class ConstantsHelper {
    /**
     * Every getter here calls ResManager.loadKDString with Chinese default text, a resource key
     * and the bos-permission-log resource group; no value is kept in a field, so each call asks
     * ResManager again.
     */
    public static String getLogPrefix() {
        return ResManager.loadKDString("[权限日志]，", "LOG_PREFIX", "bos-permission-log");
    }

    /**
     * Common-role labels, one per operation: add, modify, delete, enable, disable, and the two
     * org-user assignment directions.
     */
    public static String getCommonRoleAddSaveBusifrom() {
        return ResManager.loadKDString("通用角色：新增", "COMMONROLE_ADD_SAVE_BUSIFROM", "bos-permission-log");
    }

    public static String getCommonRoleModifySaveBusifrom() {
        return ResManager.loadKDString("通用角色：修改", "COMMONROLE_MODIFY_SAVE_BUSIFROM", "bos-permission-log");
    }

    public static String getCommonRoleDelBusifrom() {
        return ResManager.loadKDString("通用角色：删除", "COMMONROLE_DEL_BUSIFROM", "bos-permission-log");
    }

    public static String getCommonRoleEnableBusifrom() {
        return ResManager.loadKDString("通用角色：启用", "COMMONROLE_ENABLE_BUSIFROM", "bos-permission-log");
    }

    public static String getCommonRoleDisableBusifrom() {
        return ResManager.loadKDString("通用角色：禁用", "COMMONROLE_DISABLE_BUSIFROM", "bos-permission-log");
    }

    public static String getCommonRoleAssignorguserBusifrom() {
        return ResManager.loadKDString("通用角色：分配组织用户关系", "COMMON_ROLE_ASSIGNORGUSER_BUSIFROM", "bos-permission-log");
    }

    public static String getCommonRoleAssignuserorgBusifrom() {
        return ResManager.loadKDString("通用角色：分配用户组织关系", "COMMON_ROLE_ASSIGNUSERORG_BUSIFROM", "bos-permission-log");
    }

    /**
     * Business-role labels follow the same pattern, but assignment here covers only the user
     * relationship.
     */
    public static String getBusiRoleAddSaveBusifrom() {
        return ResManager.loadKDString("业务角色：新增", "BUSIROLE_ADD_SAVE_BUSIFROM", "bos-permission-log");
    }

    public static String getBusiRoleModifySaveBusifrom() {
        return ResManager.loadKDString("业务角色：修改", "BUSIROLE_MODIFY_SAVE_BUSIFROM", "bos-permission-log");
    }

    public static String getBusiRoleDelBusifrom() {
        return ResManager.loadKDString("业务角色：删除", "BUSIROLE_DEL_BUSIFROM", "bos-permission-log");
    }

    public static String getBusiRoleEnableBusifrom() {
        return ResManager.loadKDString("业务角色：启用", "BUSIROLE_ENABLE_BUSIFROM", "bos-permission-log");
    }

    public static String getBusiRoleDisableBusifrom() {
        return ResManager.loadKDString("业务角色：禁用", "BUSIROLE_DISABLE_BUSIFROM", "bos-permission-log");
    }

    public static String getBusiRoleAssignuserBusifrom() {
        return ResManager.loadKDString("业务角色：分配用户关系", "BUSI_ROLE_ASSIGNUSER_BUSIFROM", "bos-permission-log");
    }

    /**
     * User-authorization labels: direct grant, assigning common or business roles, copying
     * permissions and clearing permissions.
     */
    public static String getUserDirectSaveBusifrom() {
        return ResManager.loadKDString("用户授权：直接授权", "USERDIRECT_SAVE_BUSIFROM", "bos-permission-log");
    }

    public static String getUserAssignRoleSaveBusifrom() {
        return ResManager.loadKDString("用户授权：分配通用角色", "USERASSIGNROLE_SAVE_BUSIFROM", "bos-permission-log");
    }

    public static String getUserAssignBusiRoleSaveBusifrom() {
        return ResManager.loadKDString("用户授权：分配业务角色", "USERASSIGNBUSIROLE_SAVE_BUSIFROM", "bos-permission-log");
    }

    public static String getUserCopyPermSaveBusifrom() {
        return ResManager.loadKDString("用户授权：复制权限", "USERCOPYPERM_SAVE_BUSIFROM", "bos-permission-log");
    }

    public static String getUserClearPermSaveBusifrom() {
        return ResManager.loadKDString("用户授权：清除权限", "USERCLEARPERM_SAVE_BUSIFROM", "bos-permission-log");
    }

    /**
     * Administrator labels: group grant, add and delete.
     */
    public static String getAdminGroupPermSaveBusifrom() {
        return ResManager.loadKDString("管理员：分组授权", "ADMINGROUPPERM_SAVE_BUSIFROM", "bos-permission-log");
    }

    public static String getAdminAddBusifrom() {
        return ResManager.loadKDString("管理员：新增", "ADMIN_ADD_BUSIFROM", "bos-permission-log");
    }

    public static String getAdminDelBusifrom() {
        return ResManager.loadKDString("管理员：删除", "ADMIN_DEL_BUSIFROM", "bos-permission-log");
    }

    /**
     * Special data-permission labels, ending with the three exception kinds: users, user groups
     * and common roles.
     */
    public static String getOprAddSaveBusifrom() {
        return ResManager.loadKDString("特殊数据权限：新增", "OPR_ADD_SAVE_BUSIFROM", "bos-permission-log");
    }

    public static String getOprModifySaveBusifrom() {
        return ResManager.loadKDString("特殊数据权限：修改", "OPR_MODIFY_SAVE_BUSIFROM", "bos-permission-log");
    }

    public static String getOprDelBusifrom() {
        return ResManager.loadKDString("特殊数据权限：删除", "OPR_DEL_BUSIFROM", "bos-permission-log");
    }

    public static String getOprEnableBusifrom() {
        return ResManager.loadKDString("特殊数据权限：启用", "OPR_ENABLE_BUSIFROM", "bos-permission-log");
    }

    public static String getOprDisableBusifrom() {
        return ResManager.loadKDString("特殊数据权限：禁用", "OPR_DISABLE_BUSIFROM", "bos-permission-log");
    }

    public static String getOprDirectorBusifrom() {
        return ResManager.loadKDString("特殊数据权限：指定主管", "OPR_DIRECTOR_BUSIFROM", "bos-permission-log");
    }

    public static String getOprExusrBusifrom() {
        return ResManager.loadKDString("特殊数据权限：例外用户", "OPR_EXUSR_BUSIFROM", "bos-permission-log");
    }

    public static String getOprExusrgrpBusifrom() {
        return ResManager.loadKDString("特殊数据权限：例外用户组", "OPR_EXUSRGRP_BUSIFROM", "bos-permission-log");
    }

    public static String getOprExroleBusifrom() {
        return ResManager.loadKDString("特殊数据权限：例外通用角色", "OPR_EXROLE_BUSIFROM", "bos-permission-log");
    }

    /**
     * The three opr*AffectUserDesc texts explain an approximation instead of a counted user list.
     * This one, for a global rule, puts the affected set at all available users across all apps at
     * operation time, minus exception users, exception user-group members and users linked to
     * exception common roles.
     */
    public static String oprGlobalAffectUserDesc() {
        return ResManager.loadKDString("该特殊数据权限规则为全局规则，为了性能考虑，实际本次操作影响的用户为：操作时刻，所有应用下，全部可用用户 - (例外用户+例外用户组用户+例外通用角色关联的用户)。", "OPR_GLOBAL_AFFECTUSER_DESC", "bos-permission-log");
    }

    /**
     * For an all-user app: all available users at operation time, minus the same three exception
     * sets.
     */
    public static String oprAllUserAffectUserDesc() {
        return ResManager.loadKDString("当前应用为全员应用，为了性能考虑，实际本次操作影响的用户为：操作时刻，全部可用用户 - (例外用户+例外用户组用户+例外通用角色关联的用户)。", "OPR_ALLUSER_AFFECTUSER_DESC", "bos-permission-log");
    }

    /**
     * For an app that is not all-user: users linked to the form through common roles, business
     * roles or direct grants, minus the same exception sets.
     */
    public static String oprNotAllUserAffectUserDesc() {
        return ResManager.loadKDString("当前应用为非全员应用，为了性能考虑，实际本次操作影响的用户为：操作时刻，该表单关联的通用角色、业务角色、直接授权关联的用户之和 - (例外用户+例外用户组用户+例外通用角色关联的用户)。", "OPR_NOT_ALLUSER_AFFECTUSER_DESC", "bos-permission-log");
    }

    /**
     * Data-rule scheme labels: add, modify, delete, enable and disable.
     */
    public static String getDrAddSaveBusifrom() {
        return ResManager.loadKDString("数据规则方案：新增", "DR_ADD_SAVE_BUSIFROM", "bos-permission-log");
    }

    public static String getDrModifySaveBusifrom() {
        return ResManager.loadKDString("数据规则方案：修改", "DR_MODIFY_SAVE_BUSIFROM", "bos-permission-log");
    }

    public static String getDrDelBusifrom() {
        return ResManager.loadKDString("数据规则方案：删除", "DR_DEL_BUSIFROM", "bos-permission-log");
    }

    public static String getDrEnableBusifrom() {
        return ResManager.loadKDString("数据规则方案：启用", "DR_ENABLE_BUSIFROM", "bos-permission-log");
    }

    public static String getDrDisableBusifrom() {
        return ResManager.loadKDString("数据规则方案：禁用", "DR_DISABLE_BUSIFROM", "bos-permission-log");
    }

    /**
     * Picks the affected-user note for a special data-permission log; the result is either an
     * empty string or one of the three opr*AffectUserDesc texts.
     */
    public static String getOprAffectUserDesc(String appId, EnumPermBusiType enumBusiType) {

        // 参数为空时，返回全局规则的影响用户说明
        if (null == enumBusiType || StringUtils.isEmpty(appId)) {
            return oprGlobalAffectUserDesc();

        } else {
            // With both arguments present, business types whose affected users are counted get an
            // empty string; only uncounted types need the approximation note.
            boolean needCountAffectUser = EnumPermBusiType.checkNeedCountAffectUser(enumBusiType);
            if (needCountAffectUser) {
                // 需统计影响用户时，不需要说明
                return "";

            } else {
                // Only this branch reads app metadata; for example, a non-empty appId whose
                // AppInfo reports an all-user app returns the all-user note, and any other app
                // gets the not-all-user note.
                AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
                boolean isAllUserApp = appInfo.isAllUserApp();
                if (isAllUserApp) {
                    return ConstantsHelper.oprAllUserAffectUserDesc();
                } else {
                    return ConstantsHelper.oprNotAllUserAffectUserDesc();
                }
            }
        }

    }
}
