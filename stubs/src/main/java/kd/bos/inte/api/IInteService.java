// Stand-in for the platform: the international-settings service contract.
package kd.bos.inte.api;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.inte.api.address.AddressCommitResult;
import kd.bos.inte.api.address.AddressConfigInfo;

public interface IInteService {
    DynamicObject getSysTimezone();

    DynamicObject getUserTimezone(Long userID, String clientType);

    DynamicObject getUserTimezone(Long userID);

    DynamicObject getOrgTimezone(Long orgID);

    DynamicObject getBizOrgTimezone(Long orgID);

    void saveUserTimezone(Long userID, DynamicObject timezone, String clientType);

    void saveUserTimezone(Long userID, DynamicObject timezone);

    DynamicObject getTimeZone(Long useID);

    Map<String, Object> getUserFormat(Long userID);

    Map<String, Object> getUserFormFormat(Long userID);

    void saveOrgTimezone(Long orgID, DynamicObject timezone);

    String getDateFormat(Long userId);

    Map<String, String> getTimeFormat(Long userId);

    Map<String, String> getNumberFormat(Long userId, int precision);

    Map<String, String> getCurrencyFormat(Long userId);

    Map<String, Object> getFormat(Long formatId);

    List<EnabledLang> getEnabledLang();

    List<EnabledLang> getMultiLangEnabledLang();

    EnabledLang getUserLang(Long userID);

    String unitConvert(String bd, Unit convertUnit, RoundingInfo roundingInfo);

    String unitConvert(BigDecimal bd, Unit convertUnit, RoundingInfo roundingInfo);

    List<EnabledLang> getLocalLangForPrint(String type);

    AddressCommitResult commitAddressInfo(Map<String, Object> addressInfo);

    AddressCommitResult commitAddressConfig(AddressConfigInfo addressConfigInfo);
}
