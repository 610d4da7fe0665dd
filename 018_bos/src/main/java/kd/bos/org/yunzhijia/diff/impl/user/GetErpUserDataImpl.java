/*
 * Reads every user and every user position from the current system, with no filter, and reshapes
 * them into plain maps and UserDeptPos lists for the user comparison. The user loop fills an
 * id-to-open-id map that the position loop depends on, because position rows carry only the user
 * id, so the two queries must run in this order.
 */
package kd.bos.org.yunzhijia.diff.impl.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.org.yunzhijia.diff.IGetErpData;
import kd.bos.org.yunzhijia.model.UserDeptPos;
import kd.bos.org.yunzhijia.model.UserJobPropertyEnum;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Produces the ERP side of the user comparison: the users under "erp_user" (keyed by the fields
 * of the user compare rules, plus "openId"), and under "erp_user_org" their main and part-time
 * jobs, each a map from open id to the user's jobs.
 */
public class GetErpUserDataImpl implements IGetErpData {

    @Override
    public Map<String, Object> getBizData() {
        Map<String, Object> data = new HashMap<>(2);
        // Each name here is both a queried field and the key it is copied under, so adding a field
        // adds that key to every user map.
        String selectFields = "id,name,number,phone,email,useropenid,fuid,gender,birthday,picturefield,eid,tid,enable,createtime";
        DynamicObjectCollection userCol = QueryServiceHelper.query(ENTITY_USER, selectFields, null);
        List<Map<String, Object>> userList = new ArrayList<>(userCol.size());
        // Filled by the user loop and read by the position loop to turn a position's user id into
        // the open id that keys the job maps.
        Map<Long, String> openIdMap = new HashMap<>(userCol.size());
        for (DynamicObject user : userCol) {
            Map<String, Object> userMap = new HashMap<>();
            for (String field : selectFields.split(",")) {
                userMap.put(field, user.get(field));
            }
            userMap.put("openId", user.get("useropenid"));
            userList.add(userMap);
            openIdMap.put(user.getLong("id"), user.getString("useropenid"));
        }
        data.put(KEY_ERP_USER, userList);

        Map<String, List<UserDeptPos>> mainJobMap = new HashMap<>(userCol.size());
        Map<String, List<UserDeptPos>> partJobMap = new HashMap<>();
        // The aliases after each path (userid, orgid, yzjorgid and so on) are the names read back
        // below; renaming one means renaming its getter argument too.
        String posFields = "user.id userid,user.name username,org.id orgid,org.name orgname,org.fyzjorgid yzjorgid,position,isincharge,ispartjob";
        DynamicObjectCollection posCol = QueryServiceHelper.query("bos_userposition", posFields, null);
        for (DynamicObject pos : posCol) {
            long userId = pos.getLong("userid");
            // A position whose user is absent from the user query, or has no open id, gets null
            // here, and String.valueOf then files it under the key "null".
            String openId = openIdMap.get(userId);
            boolean isPartJob = pos.getBoolean("ispartjob");
            UserDeptPos udp = new UserDeptPos(userId, pos.getString("username"), openId, pos.getString("yzjorgid"),
                pos.getLong("orgid"), pos.getString("orgname"), pos.getBoolean("isincharge"), isPartJob,
                pos.getString("position"));
            (isPartJob ? partJobMap : mainJobMap).computeIfAbsent(String.valueOf(openId), k -> new ArrayList<>()).add(udp);
        }
        Map<String, Map<String, List<UserDeptPos>>> userOrgMap = new HashMap<>(2);
        userOrgMap.put(UserJobPropertyEnum.MAIN_JOB.getKey(), mainJobMap);
        userOrgMap.put(UserJobPropertyEnum.PART_JOB.getKey(), partJobMap);
        data.put(KEY_ERP_USER_ORG, userOrgMap);
        return data;
    }
}
