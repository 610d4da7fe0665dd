// Stand-in for the platform: the licence service contract that LicenseServiceHelper reaches.
package kd.bos.license.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.license.api.bean.CloudUserInfo;

public interface ILicenseService {
    LicenseCheckResult checkUserInGroup(Long userID, Long groupID);
    Long getGroupByHomeCard(String cardID);
    Long getGroupByAppCard(String cardID);
    Long getGroupByMenu(String menuID);
    void addLog(RegisterUserLog regUserLog);
    LicenseCheckResult checkByAppAndBizObj(String bizAppID, String bizObjID, Long userID);
    LicenseCheckResult checkPerformGroup(String groupNumber);
    LicenseCheckResult checkUserInBOSRunTimeGroup(Long userID);
    Map<String, String> getProductInfo();
    List<Map<String, String>> getProductInfos();
    boolean isCosmic();
    LicenseCheckResult checkGroup(String groupNumber);
    LicenseCheckResult checkMutiOrgQuery(String bizAppID, String bizObjID, Long userID);
    boolean checkEntityMaxData(String entityId);
    void deleteUserLic(Set<Long> userIDs);
    void addUsers2LicGroupDif(Set<Long> userIDs);
    List<Long> addUserListByGroupNum(String groupNumber, List<Long> userIds);
    List<Long> addUserListByGroupId(Object groupId, List<Long> userIds);
    List<Long> addUserListByGroupId(Object groupId, List<Long> userIds, Long legalPersonID);
    List<CloudUserInfo> getCloudUserInfo();
    Map<String, Object> syncUserGroup();
    Map<String, Object> syncUserGroup(Set<Long> userIds);
    Map<String, Object> getActiveCode(String phone);
    boolean verifyCloudCode(String phone, String vcode);
    Map<String, Object> validateLicDate();
    String getUploadRegUserProgress();
    void updateUploadRegUserProgress(boolean inSync, int hasSyncNum, int syncTotal, boolean isUpdateSuccess,
            boolean isDownloadSuccess, boolean inUpdate, boolean inDownload);
    void setUploadRegUserMsg(String downloadMsg, String updateMsg);
    void reLoadLicenseCache();
    Map<String, Object> addUsersLicGroupByBizAppAndBizObj(List<Long> userIds, Map<String, List<String>> bizAppAndObjInfo);
    Map<String, Object> addUserLicGroupByBizAppAndBizObj(Long userId, Map<String, List<String>> bizAppAndObjInfo);
    boolean removeUserLicGroupById(Long userId, Set<Long> groupId);
    boolean removeUserLicGroupByNum(Long userId, Set<String> groupNum);
    boolean clearUserLicGroup(Long userId);
    void deleteUserLicGroup(Set<Long> userID, Boolean deleteSyncGroup);
    boolean isTemporaryLicense();
    int getTotalNumber(Object groupId);
    int getTotalNumberNoUpdateCache(Object groupId);
    String checkAppInLicenseCtrl(String appId);
    LicenseCheckResult checkLicenseRight(Long userId, String bizAppId, String entityTypeId);
    int getModeType();
    Map<Long, String> getHasBoughtLicGroup();
    Set<String> getHasBoughtBizApp();
    Set<String> getAvailableApps();
    int getRemainNumber(Object groupId);
    String getLicenseType();
    Set<String> getLicenseModules();
    LicenseCheckResult checkLicenseModules(String bizAppId);
    void addAssignLog(LicenseAssignLog licenseAssignLog);
    void addAssignLogs(List<LicenseAssignLog> licenseAssignLogs);
    String encrypt(String plaintext);
    String decrypt(String ciphertext);
    String getProductVersion();
    String getPubTenantType();
}
