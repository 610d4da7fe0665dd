/*
 * Maps each permission business type string to the fully qualified class name of its diff handler
 * and to its detail form name. Static lookups scan values() in declaration order and match the
 * type string exactly, returning null or an empty string when nothing matches, while
 * checkNeedCountAffectUser singles out four of the operation-role types. Several types share one
 * handler and form, e.g. all five common role save, delete, enable and disable types use
 * CommonRoleLogDiffHandler and "perm_log_role".
 */
package kd.bos.permission.log.enums;

import kd.bos.dataentity.utils.StringUtils;

public enum  EnumPermBusiType {

    /**
     * Constructor arguments are busiType, diffHandler and detailForm, in that order; the busiType
     * values are all distinct, which getEnum and getDetailForm rely on because they return the
     * first match.
     */
    COMMON_ROLE_ADD_SAVE("common_role_add_save", "kd.bos.permission.log.handler.CommonRoleLogDiffHandler", "perm_log_role"),
    COMMON_ROLE_MODIFY_SAVE("common_role_modify_save", "kd.bos.permission.log.handler.CommonRoleLogDiffHandler", "perm_log_role"),
    COMMON_ROLE_DEL("common_role_del", "kd.bos.permission.log.handler.CommonRoleLogDiffHandler", "perm_log_role"),
    COMMON_ROLE_ENABLE("common_role_enable", "kd.bos.permission.log.handler.CommonRoleLogDiffHandler", "perm_log_role"),
    COMMON_ROLE_DISABLE("common_role_disable", "kd.bos.permission.log.handler.CommonRoleLogDiffHandler", "perm_log_role"),
    /**
     * The two assignment types use different handlers but write to the same detail form
     * "perm_log_diff_dimuser".
     */
    COMMON_ROLE_ASSIGNORGUSER("common_role_assignorguser", "kd.bos.permission.log.handler.CommonRoleAssignOrgUserLogDiffHandler", "perm_log_diff_dimuser"),
    COMMON_ROLE_ASSIGNUSERORG("common_role_assignuserorg", "kd.bos.permission.log.handler.CommonRoleAssignUserOrgLogDiffHandler", "perm_log_diff_dimuser"),

    /**
     * These busiType strings begin "busirole_role_" whereas BUSI_ROLE_ASSIGNUSER uses
     * "busi_role_"; lookups compare exactly, so senders must use these spellings.
     */
    BUSI_ROLE_ADD_SAVE("busirole_role_add_save", "kd.bos.permission.log.handler.BusiRoleLogDiffHandler", "perm_log_busirole"),
    BUSI_ROLE_MODIFY_SAVE("busirole_role_modify_save", "kd.bos.permission.log.handler.BusiRoleLogDiffHandler", "perm_log_busirole"),
    BUSI_ROLE_DEL("busirole_role_del", "kd.bos.permission.log.handler.BusiRoleLogDiffHandler", "perm_log_busirole"),
    BUSI_ROLE_ENABLE("busirole_role_enable", "kd.bos.permission.log.handler.BusiRoleLogDiffHandler", "perm_log_busirole"),
    BUSI_ROLE_DISABLE("busirole_role_disable", "kd.bos.permission.log.handler.BusiRoleLogDiffHandler", "perm_log_busirole"),
    BUSI_ROLE_ASSIGNUSER("busi_role_assignuser", "kd.bos.permission.log.handler.BusiRoleAssignUserLogDiffHandler", "perm_log_diff_bizuser"),

    USERDIRECT_SAVE("userdirect_save", "kd.bos.permission.log.handler.UserDirectSaveLogDiffHandler", "perm_log_user_direct"),
    USERASSIGNROLE_SAVE("userassignrole_save", "kd.bos.permission.log.handler.UserAssignRoleSaveLogDiffHandler", "perm_log_user_commonrole"),
    USERASSIGNBUSIROLE_SAVE("userassignbusirole_save", "kd.bos.permission.log.handler.UserAssignBusiRoleSaveLogDiffHandler", "perm_log_user_bizrole"),
    USERCOPYPERM_SAVE("usercopyperm_save", "kd.bos.permission.log.handler.UserCopyPermSaveLogHandler", "perm_log_user_copytaruser"),
    USERCLEARPERM_SAVE("userclearperm_save", "kd.bos.permission.log.handler.UserClearPermSaveLogHandler", "perm_log_user_clearperm"),

    ADMINGROUPPERM_SAVE("admingroupperm_save", "kd.bos.permission.log.handler.AdminGroupPermSaveLogDiffHandler", "perm_log_admin"),
    ADMIN_ADD("admin_add", "kd.bos.permission.log.handler.AdminLogDiffHandler", "perm_log_admin"),
    ADMIN_DEL("admin_del", "kd.bos.permission.log.handler.AdminLogDiffHandler", "perm_log_admin"),

    OPR_ADD_SAVE("opr_add_save", "kd.bos.permission.log.handler.OprLogDiffHandler", "perm_log_operationrole"),
    OPR_MODIFY_SAVE("opr_modify_save", "kd.bos.permission.log.handler.OprLogDiffHandler", "perm_log_operationrole"),
    OPR_DEL("opr_del", "kd.bos.permission.log.handler.OprLogDiffHandler", "perm_log_operationrole"),
    OPR_ENABLE("opr_enable", "kd.bos.permission.log.handler.OprLogDiffHandler", "perm_log_operationrole"),
    OPR_DISABLE("opr_disable", "kd.bos.permission.log.handler.OprLogDiffHandler", "perm_log_operationrole"),
    OPR_DIRECTOR("opr_director", "kd.bos.permission.log.handler.OprLogDiffHandler", "perm_log_operationrole"),
    OPR_EXUSR("opr_exusr", "kd.bos.permission.log.handler.OprLogDiffHandler", "perm_log_operationrole"),
    OPR_EXUSRGRP("opr_exusrgrp", "kd.bos.permission.log.handler.OprLogDiffHandler", "perm_log_operationrole"),
    OPR_EXROLE("opr_exrole", "kd.bos.permission.log.handler.OprLogDiffHandler", "perm_log_operationrole"),

    DR_ADD_SAVE("dr_add_save", "kd.bos.permission.log.handler.DrLogDiffHandler", "perm_log_diff_dr"),
    DR_MODIFY_SAVE("dr_modify_save", "kd.bos.permission.log.handler.DrLogDiffHandler", "perm_log_diff_dr"),
    DR_DEL("dr_del", "kd.bos.permission.log.handler.DrLogDiffHandler", "perm_log_diff_dr"),
    DR_ENABLE("dr_enable", "kd.bos.permission.log.handler.DrLogDiffHandler", "perm_log_diff_dr"),
    DR_DISABLE("dr_disable", "kd.bos.permission.log.handler.DrLogDiffHandler", "perm_log_diff_dr"),


    /**
     * The lone semicolon ends the constant list; new types go above it, each with a busiType not
     * used by another.
     */
    ;


    private String busiType;
    /**
     * Stored as a class name string only; nothing in this enum loads it or checks that the class
     * exists.
     */
    private String diffHandler;
    private String detailForm;

    EnumPermBusiType(String busiType, String diffHandler, String detailForm) {
        this.busiType = busiType;
        this.diffHandler = diffHandler;
        this.detailForm = detailForm;
    }

    /**
     * Returns null for an empty argument or one matching no constant; the match is case-sensitive,
     * so "DR_DEL" finds nothing while "dr_del" gives DR_DEL.
     */
    public static EnumPermBusiType getEnum(String busiType) {
        if (StringUtils.isEmpty(busiType)) {
            return null;
        }
        for (EnumPermBusiType one : values()) {
            if (one.getBusiType().equals(busiType)) {
                return one;
            }
        }
        return null;
    }

    /**
     * Same scan as getEnum but yields the detail form, e.g. "usercopyperm_save" gives
     * "perm_log_user_copytaruser"; empty or unknown input gives an empty string, not null.
     */
    public static String getDetailForm(String busiType) {
        if (StringUtils.isEmpty(busiType)) {
            return "";
        }
        for (EnumPermBusiType one : values()) {
            if (one.getBusiType().equals(busiType)) {
                return one.getDetailForm();
            }
        }
        return "";
    }

    /**
     * True only for OPR_DIRECTOR, OPR_EXUSR, OPR_EXUSRGRP and OPR_EXROLE; null and every other
     * constant, e.g. OPR_ADD_SAVE, give false.
     */
    public static boolean checkNeedCountAffectUser(EnumPermBusiType enumBusiType) {
        if (null == enumBusiType) {
            return false;
        }
        if (OPR_DIRECTOR != enumBusiType
                && OPR_EXUSR != enumBusiType
                && OPR_EXUSRGRP != enumBusiType
                && OPR_EXROLE != enumBusiType) {
            return false;
        }
        return true;
    }

    public String getBusiType() {
        return busiType;
    }

    public String getDiffHandler() {
        return diffHandler;
    }

    public String getDetailForm() {
        return detailForm;
    }
}
