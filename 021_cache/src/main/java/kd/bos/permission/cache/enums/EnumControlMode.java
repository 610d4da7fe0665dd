/*
 * Maps the stored control-mode codes "10" and "20" to their enum constants, and offers a lookup
 * that turns a code string back into its constant.
 */
package kd.bos.permission.cache.enums;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 功能控制方式
 */
public enum  EnumControlMode {
    /**
     * 禁止查看
     */
    FORBID_VIEW("10"),
    /**
     * 禁止编辑
     */
    FORBID_EDIT("20");

    private String controlMode;

    EnumControlMode(String controlMode){
        this.controlMode = controlMode;
    }

    /**
     * Scans values() in order; returns null for a null or empty code and for any code that matches
     * neither constant, so callers must check for null.
     */
    public static EnumControlMode getEnum(String controlMode){
        if(StringUtils.isEmpty(controlMode)){
            return null;
        }
        for(EnumControlMode one : EnumControlMode.values()){
            if(one.getControlMode().equals(controlMode)){
                return one;
            }
        }
        return null;
    }

    public String getControlMode(){
        return this.controlMode;
    }
}
