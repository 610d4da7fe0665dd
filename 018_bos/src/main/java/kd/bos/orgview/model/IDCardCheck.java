/*
 * Holds two static identity-card checks whose bodies ignore their input: isDate always returns
 * false and IDCardValidate always returns an empty string.
 */
package kd.bos.orgview.model;

/**
 * 该工具已被废弃.
 * 
 * 身份证校验核心类
 * @deprecated
 */
@Deprecated
public class IDCardCheck {
    
    public static boolean isDate(String strDate){
        return false;
    }
    
    public static String IDCardValidate(String IDStr){
        return "";
    }
}
