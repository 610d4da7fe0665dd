/*
 * Converts the comma-separated type value of business partner user records to and from sorted
 * sets. It also decides whether a record's partner is internal and merges types per user across
 * all of that user's partner user records. getUserType passes getUserTypeSet's result to
 * parseUserTypeToString, and the save validator uses it to rewrite a row's type.
 */
package kd.bos.permission.opplugin;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeSet;

import kd.bos.base.utils.user.UserUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 商务人员辅助方法类
 */
public class BizPartnerUserUtils {

    public static final String TYPE = "type";
    public static final String USER_TYPE_SEPARATOR = ",";
    public static final String USER = "user";
    public static final String USER_TYPE = "usertype";
    public static final String USER_TYPES = "usertypes";
    public static final String ENTITY_BIZPARTNER_USER = "bos_bizpartneruser";

    /**
     * 内部商务伙伴管理时，type的用户字典项为"1"，系统中对应为 "职员"。
     * 即，当人员出现在内部商务伙伴人员中时，一定是职员，内部的
     */
    public static final String USER_TYPE_STAFF_ID = "1";
    
    /**
     * Both overloads return the normalized string, with blank entries dropped, duplicates removed
     * and ids sorted.
     */
    public static String getUserType(DynamicObject partnerUser){ return parseUserTypeToString(getUserTypeSet(partnerUser));}
    public static String getUserType(DynamicObject partnerUser, boolean isInternalPartner, boolean isInternalUserType){ return parseUserTypeToString(getUserTypeSet(partnerUser, isInternalPartner,isInternalUserType));}

    /**
     * 获取商务伙伴人员上的类型
     * @return 排序后的类型集合
     */
    public static TreeSet<String> getUserTypeSet(DynamicObject partnerUser){
        // Derives both flags from the record itself: whether its partner is internal and whether
        // its user has type id 1.
        Long staffTypeId = 1L;
        return getUserTypeSet(partnerUser,isInternalPartner(partnerUser), UserUtils.checkUserType(partnerUser.getDynamicObject(USER),staffTypeId));
    }

    /**
     * A null record gives an empty set. The TreeSet sorts ids as strings, so "10" comes before
     * "2". Staff id "1" is added only when both flags are true, e.g. type "3,2" gives {1,2,3}.
     */
    public static TreeSet<String> getUserTypeSet(DynamicObject partnerUser, boolean isInternalPartner, boolean isInternalUserType){
        if(partnerUser == null){
            return new TreeSet<>();
        }
        TreeSet<String> orderTypeSet = new TreeSet<>();
        String userType = partnerUser.getString(BizPartnerUserUtils.TYPE);
        if(userType != null){
            String[] types = userType.split(BizPartnerUserUtils.USER_TYPE_SEPARATOR);
            for (String type : types) {
                if(StringUtils.isNotBlank(type)){
                    orderTypeSet.add(type);
                }
            }
        }
        if(isInternalPartner && isInternalUserType){
            orderTypeSet.add(USER_TYPE_STAFF_ID);
        }
        return orderTypeSet;
    }

    public static String parseUserTypeToString(TreeSet<String> userTypeSet){
        // Null or empty input yields "", not null; otherwise, for example, {10,2} joins to "10,2".
        if(userTypeSet == null || userTypeSet.isEmpty()){
            return "";
        }
        StringJoiner userTypeSj = new StringJoiner(BizPartnerUserUtils.USER_TYPE_SEPARATOR);
        for (String type : userTypeSet) {
            userTypeSj.add(type);
        }
        return userTypeSj.toString();
    }

    /**
     * 判断商务人员所属的商务伙伴是否为内部商务伙伴
     * @param partnerUser  正在新建、编辑的商务人员
     * @return true是内部商务伙伴
     */
    public static boolean isInternalPartner(DynamicObject partnerUser) {
        if (partnerUser == null) {
            return false;
        }
        DynamicObject bizpartner = partnerUser.getDynamicObject("bizpartner");
        if (bizpartner == null) {
            return false;
        }
        // 商务伙伴上取不到内部公司字段时，从缓存重新加载商务伙伴
        try {
            // A partner is internal when its internal_company reference is set. If reading that
            // property throws, the partner is reloaded from cache as bd_bizpartner by its pk, and
            // a missing result counts as not internal.
            return bizpartner.getDynamicObject("internal_company") != null;
        } catch (Exception e) {
            DynamicObject bizPartnerObj = BusinessDataServiceHelper.loadSingleFromCache(bizpartner.getPkValue(), "bd_bizpartner");
            return bizPartnerObj != null && bizPartnerObj.getDynamicObject("internal_company") != null;
        }
    }

    /**
     * 批量获取用户的其它商务人员类型
     * @param userIds 用户id
     * @return 用户id:"用户类型set"
     */
    public static Map<Long, TreeSet<String>> getOtherBizPartnerUserType(Collection<Long> userIds) {
        // Null or empty ids, or no matching records, give an empty map. Every user found gets an
        // entry even when all their usertype values are blank, so an empty set differs from an
        // absent key. Types are merged, e.g. "2,3" and "3,4" give {2,3,4}.
        if(userIds == null || userIds.isEmpty()){
            return new HashMap<>(0);
        }
        QFilter userFilter = new QFilter(BizPartnerUserUtils.USER, "in", userIds);
        QFilter[] filters = new QFilter[]{userFilter};
        // A single query reads the usertype field, not type, for all the given users.
        DynamicObjectCollection partnerUserObjCol = QueryServiceHelper.query(BizPartnerUserUtils.ENTITY_BIZPARTNER_USER, BizPartnerUserUtils.USER + "," + BizPartnerUserUtils.USER_TYPE, filters);
        if (CollectionUtils.isEmpty(partnerUserObjCol)) {
            return new HashMap<>(0);
        }
        Map<Long, TreeSet<String>> userTypeMap = new HashMap<>(partnerUserObjCol.size());
        for (DynamicObject partnerUserObj : partnerUserObjCol) {
            long userId = partnerUserObj.getLong(BizPartnerUserUtils.USER);
            TreeSet<String> userTypeSet = userTypeMap.get(userId);
            if (userTypeSet == null){
                userTypeSet = new TreeSet<>();
                userTypeMap.put(userId, userTypeSet);
            }
            String userTypeStr = partnerUserObj.getString(BizPartnerUserUtils.USER_TYPE);
            if (StringUtils.isBlank(userTypeStr)) {
                continue;
            }
            String[] userTypeArr = userTypeStr.split(BizPartnerUserUtils.USER_TYPE_SEPARATOR);
            for (String userType : userTypeArr) {
                if(StringUtils.isNotBlank(userType)){
                    userTypeSet.add(userType);
                }
            }
        }
        return userTypeMap;
    }
}
