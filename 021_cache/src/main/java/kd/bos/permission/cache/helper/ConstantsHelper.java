/*
 * Supplies localised display texts for permission screens. Each getter calls
 * ResManager.loadKDString with a default Chinese text, a resource key and the bos-permission-cache
 * project, so the text is resolved at call time rather than held in constants. getControlModelDesc
 * ties these texts to the control-mode codes, turning "10" and "20" into the forbid-view and
 * forbid-edit labels.
 */
package kd.bos.permission.cache.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 常量助手类
 * 
 */
public class ConstantsHelper {

	/**
	 * Confirm-button text under key SURE; an empty argument array means the text has no
	 * placeholders to fill.
	 */
	public static String getSureDesc(){
		  return ResManager.loadKDString("确定", "SURE", "bos-permission-cache", new Object[0]);
	}

	/**
	 * Has-right text, paired with getNoRightDesc for showing whether a permission is granted.
	 */
	public static String getHasRightDesc(){
		return ResManager.loadKDString("有权", "HAS_RIGHT_DESC", "bos-permission-cache", new Object[0]);
	}

	public static String getNoRightDesc(){
		return ResManager.loadKDString("无权", "NO_RIGHT_DESC", "bos-permission-cache", new Object[0]);
	}


    /**
     * Texts for add, delete and modify, under keys ADD, DEL and UPDATE.
     */
    public static String getAdd(){
        return ResManager.loadKDString("新增", "ADD", "bos-permission-cache", new Object[0]);
    }

    public static String getDel(){
        return ResManager.loadKDString("删除", "DEL", "bos-permission-cache", new Object[0]);
    }

    public static String getUpdate(){
        return ResManager.loadKDString("修改", "UPDATE", "bos-permission-cache", new Object[0]);
    }

    /**
     * Enable and disable texts, keys ENABLE and DISABLE.
     */
    public static String getEnable(){
        return ResManager.loadKDString("启用", "ENABLE", "bos-permission-cache", new Object[0]);
    }

    public static String getDisable(){
        return ResManager.loadKDString("禁用", "DISABLE", "bos-permission-cache", new Object[0]);
    }

	/**
	 * Include and not-include texts, keys INCLUDE and NOT_INCLUDE.
	 */
	public static String getInclude(){
		return ResManager.loadKDString("包含", "INCLUDE", "bos-permission-cache", new Object[0]);
	}

    public static String getNotInclude(){
        return ResManager.loadKDString("不包含", "NOT_INCLUDE", "bos-permission-cache", new Object[0]);
    }

    /**
     * Names of the permission kinds: function permission, field permission and scheme (key
     * DATA_RULE).
     */
    public static String getFuncPerm(){
        return ResManager.loadKDString("功能权限", "FUNC_PERM", "bos-permission-cache", new Object[0]);
    }

    public static String getFieldPerm(){
        return ResManager.loadKDString("字段权限", "FIELD_PERM", "bos-permission-cache", new Object[0]);
    }

    public static String getDataRule(){
        return ResManager.loadKDString("方案", "DATA_RULE", "bos-permission-cache", new Object[0]);
    }

    /**
     * Role type names: common role and business role.
     */
    public static String getCommonRole(){
        return ResManager.loadKDString("通用角色", "COMMON_ROLE", "bos-permission-cache", new Object[0]);
    }

    public static String getBusiRole(){
        return ResManager.loadKDString("业务角色", "BUSI_ROLE", "bos-permission-cache", new Object[0]);
    }

    /**
     * Supplementary-permission and forbidden-permission texts, keys BC_PERM and FORBID_PERM.
     */
    public static String getBcPerm(){
        return ResManager.loadKDString("补充权限", "BC_PERM", "bos-permission-cache", new Object[0]);
    }

    public static String getForbidPerm(){
        return ResManager.loadKDString("禁用权限", "FORBID_PERM", "bos-permission-cache", new Object[0]);
    }

    /**
     * Organisation range, organisation user, user and organisation labels.
     */
    public static String getOrgRange(){
        return ResManager.loadKDString("组织范围", "ORG_RANGE", "bos-permission-cache", new Object[0]);
    }

    public static String getOrgUser(){
        return ResManager.loadKDString("组织用户", "ORG_USER", "bos-permission-cache", new Object[0]);
    }

    public static String getUser(){
        return ResManager.loadKDString("用户", "USER", "bos-permission-cache", new Object[0]);
    }

    public static String getOrg(){
        return ResManager.loadKDString("组织", "ORG", "bos-permission-cache", new Object[0]);
    }

    /**
     * Texts for the copy actions: copy assigned common roles, copy assigned business roles, copy
     * forbidden permissions and copy directly granted permissions.
     */
    public static String getCopyCommonRole(){
        return ResManager.loadKDString("复制已分配通用角色", "COPY_COMMON_ROLE", "bos-permission-cache", new Object[0]);
    }

    public static String getCopyBusiRole(){
        return ResManager.loadKDString("复制已分配业务角色", "COPY_BUSI_ROLE", "bos-permission-cache", new Object[0]);
    }

    public static String getCopyForbidPerm(){
        return ResManager.loadKDString("复制禁用权限", "COPY_FORBID_PERM", "bos-permission-cache", new Object[0]);
    }

    public static String getCopyDirectPerm(){
        return ResManager.loadKDString("复制直接授权权限", "COPY_DIRECT_PERM", "bos-permission-cache", new Object[0]);
    }

    /**
     * Management-scope labels: business unit scope, administrative organisation scope, users added
     * outside that scope, and application scope.
     */
    public static String getBusiUnitRange(){
        return ResManager.loadKDString("业务单元管辖范围", "BUSI_UNIT_RANGE", "bos-permission-cache", new Object[0]);
    }

    public static String getGoverOrgRange(){
        return ResManager.loadKDString("行政组织管辖范围", "GOVER_ORG_RANGE", "bos-permission-cache", new Object[0]);
    }

    public static String getGoverOrgRangeAddUser(){
        return ResManager.loadKDString("行政组织管辖范围外用户", "GOVER_ORG_RANGE_ADDUSER", "bos-permission-cache", new Object[0]);
    }

    public static String getAppRange(){
        return ResManager.loadKDString("应用管辖范围", "APP_RANGE", "bos-permission-cache", new Object[0]);
    }

    /**
     * Forbid-view text; the resource key is FORBIG_VIEW, and it is looked up exactly as written
     * here.
     */
    public static String getForbidView(){
        return ResManager.loadKDString("禁止查看", "FORBIG_VIEW", "bos-permission-cache", new Object[0]);
    }

    /**
     * Forbid-edit text under key FORBIG_EDIT, used by getControlModelDesc for code "20".
     */
    public static String getForbidEdit(){
        return ResManager.loadKDString("禁止编辑", "FORBIG_EDIT", "bos-permission-cache", new Object[0]);
    }

    /**
     * Designated-supervisor text, key DIRECTOR.
     */
    public static String getDirector(){
        return ResManager.loadKDString("指定主管", "DIRECTOR", "bos-permission-cache", new Object[0]);
    }

    /**
     * Exception-user, exception-user-group and exception-common-role labels.
     */
    public static String getExUsr(){
        return ResManager.loadKDString("例外用户", "EXUSR", "bos-permission-cache", new Object[0]);
    }

    public static String getExUsrGrp(){
        return ResManager.loadKDString("例外用户组", "EXUSRGRP", "bos-permission-cache", new Object[0]);
    }

    public static String getExRole(){
        return ResManager.loadKDString("例外通用角色", "EXROLE", "bos-permission-cache", new Object[0]);
    }

    /**
     * Save and save-and-new button texts.
     */
    public static String getSave(){
        return ResManager.loadKDString("保存", "SAVE", "bos-permission-cache", new Object[0]);
    }

    public static String getSaveAndAdd(){
        return ResManager.loadKDString("保存并新增", "SAVEANDADD", "bos-permission-cache", new Object[0]);
    }

    /**
     * Clear-permission action text, key CLEARPERM.
     */
    public static String getClearPerm(){
        return ResManager.loadKDString("清除权限", "CLEARPERM", "bos-permission-cache", new Object[0]);
    }

	/**
	 * Group label, key FZ.
	 */
	public static String getFz(){
		return ResManager.loadKDString("分组", "FZ", "bos-permission-cache", new Object[0]);
	}


    /**
     * Returns the empty string, never null, for a null, empty or unknown code. For example, "20"
     * gives the forbid-edit text and "30" gives "". The codes match those in EnumControlMode.
     */
    public static String getControlModelDesc(String controlMode){
        if(StringUtils.isEmpty(controlMode)){
            return "";
        }
        // A switch on a String compares with equals, so the code must match exactly, with no
        // padding or extra spaces.
        switch (controlMode){
            case "10": return getForbidView();
            case "20": return getForbidEdit();
            default: break;
        }
        return "";
    }
}
