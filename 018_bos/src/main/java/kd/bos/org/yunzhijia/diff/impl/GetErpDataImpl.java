/*
 * Builds the combined ERP data map: it asks the organisation source and then the user source for
 * their maps and merges both into one HashMap.
 */
package kd.bos.org.yunzhijia.diff.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.org.yunzhijia.diff.IGetBizData;
import kd.bos.org.yunzhijia.diff.IGetErpData;
import kd.bos.org.yunzhijia.diff.impl.org.GetErpOrgDataImpl;
import kd.bos.org.yunzhijia.diff.impl.user.GetErpUserDataImpl;

public class GetErpDataImpl implements IGetErpData {
    @Override
    public Map<String, Object> getBizData() {
        Map<String, Object> data = new HashMap<>();
        // 获取ERP组织、用户数据
        IGetBizData getErpOrgData = new GetErpOrgDataImpl();
        Map<String, Object> orgData = getErpOrgData.getBizData();
        // A null or empty result is skipped, so the returned map then holds only the other
        // source's entries, or none.
        if (orgData != null && orgData.size() > 0) {
            data.putAll(orgData);
        }
        IGetBizData getUserData = new GetErpUserDataImpl();
        Map<String, Object> userData = getUserData.getBizData();
        // Merged after the organisation data, so on a shared key the user entry overwrites the
        // organisation entry.
        if (userData != null && userData.size() > 0) {
            data.putAll(userData);
        }
        return data;
    }
}
