// Stand-in for the platform: the person service contract; the project's user service implements it and the host reaches it by its registration.
package kd.bos.permission.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.permission.model.PersonQueryParam;
import kd.bos.permission.model.PersonQueryType;
import kd.bos.permission.model.UserParam;

public interface IUserService {

    void add(List<UserParam> userList);

    void update(List<UserParam> userList);

    void delete(List<UserParam> userList);

    void enable(List<UserParam> userList);

    void disable(List<UserParam> userList);

    void enableHR(List<UserParam> userList);

    void disableHR(List<UserParam> userList);

    void updatePosition(List<UserParam> userList);

    List<Map<String, Object>> get(List<Long> userIds);

    List<Map<String, Object>> get(List<Long> userIds, String[] properties, String[] jobProperties);

    List<Map<String, Object>> getPosition(List<Long> userIds);

    @Deprecated
    String getPerson(long orgId, long userId, PersonQueryType queryType, List<Long> resultList);

    List<Long> getPerson(PersonQueryParam personQueryParam);

    Map<Long, Map<String, Object>> getSuperiorOrgLeaderInfo(long userId);

    long getUserMainOrgId(long userID);

    List<Long> getUserMainOrgIds(List<Long> userIds);

    List<Map<Long, Long>> getUserMainOrgId(List<Long> lstUserIds);

    void addOrUpdate(List<UserParam> userList);

    List<Long> getAllUserType(boolean includeDisable);

    String getUserDefaultPsw();

    Set<Long> getAllUsersOfOrg(int jobType, List<Long> orgIds, boolean includeSubOrg, boolean includeDisableUser);

    List<Map<String, Object>> getAllUserContactType();

    Map<Long, Map<String, List<String>>> getUserContact(List<Long> userIds);

    Map<Long, List<String>> getUserContact(String contactTypeNumber, List<Long> userIds);

    Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean isGetFullPath);

    Map<Long, Long> getCompanyByUserIds(List<Long> userIds);

    List<Long> getInchargeOrgs(long userId, boolean isIncludeSubOrg);

    Map<Long, Integer> getUserBaseTypeByIds(List<Long> userIds);

    List<Long> getBizPartnerByUserId(long userId);

    List<Long> getInChargeOfBizPartnerByUserId(long userId);
}
