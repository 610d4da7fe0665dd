/*
 * Supplies the internationalisation service: time zones for users and organisations, per-user
 * date, time, number and currency formats, enabled languages, unit conversion, and validation and
 * storage of addresses and address formats. Time zones are read through InteCacheMrgNew, and saves
 * update the stored record and then the caches. Each format getter follows the same chain: the
 * user's inte_formatcfg record, then either its custom values or its referenced plan, and
 * otherwise the default plan, which getDefaultProgramme creates if none exists. Address commits
 * validate first and save only when the shared error map stays empty. Address-format commits save
 * a header plus three batch inserts in one transaction. The static fields list and fieldLength map
 * drive both address validation and address saving.
 */
package kd.bos.inte.service;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.format.CurrencyFormat;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.format.IFormat;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.inte.api.RoundingInfo;
import kd.bos.inte.api.Unit;
import kd.bos.inte.api.address.AddressCommitResult;
import kd.bos.inte.api.address.AddressConfigInfo;
import kd.bos.inte.api.address.AddressFieldEnum;
import kd.bos.inte.api.address.AddressFieldLengthEnum;
import kd.bos.inte.service.cache.InteCache;
import kd.bos.inte.service.cache.InteCacheMrg;
import kd.bos.inte.service.cache.InteCacheMrgNew;
import kd.bos.inte.service.convert.UnitConvert;
import kd.bos.inte.service.utils.FormatUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 国际化服务
 */
public class InteServiceImpl implements IInteService {
    /**
     * Of the time zone entity ids, this class loads and saves only the user and org ones directly;
     * the system and business-org zones are read through the cache manager.
     */
    public static final String ENTITY_ID_SYS_TIMEZONE = "inte_systimezone";

    public static final String ENTITY_ID_USER_TIMEZONE = "inte_usertimezone";

    public static final String ENTITY_ID_ORG_TIMEZONE = "inte_orgtimezone";

    public static final String ENTITY_ID_BIZ_ORG_TIMEZONE = "inte_bizorgtimezone";

    /**
     * Format plan entity; getDefaultProgramme looks here for the row flagged isdefault, and
     * selectProgrammeById loads a row by id.
     */
    public static final String ENTITY_ID_INTE_PROGRAMME = "inte_programme";

    /**
     * Per-user format setting entity; each user's row either holds custom values (iscustom) or
     * points at a plan.
     */
    public static final String ENTITY_ID_INTE_FORMATCFG = "inte_formatcfg";
    
    /**
     * Per-user language entity, read by getUserLang; a user with no row gets a fixed simplified
     * Chinese fallback.
     */
    private static final String ENTITY_ID_INTE_USERLANG = "inte_userlang";

    public static final Long ROOT_ORG_ID = 100000L;

    public static final String ORG_FUNCTION_ORG = "15";

    /**
     * Keys of the outer maps returned by getUserFormat, getUserFormFormat and getFormat; each
     * format key holds a nested string map.
     */
    public static final String TIMEZONE = "timezone";

    public static final String TIME_FORMAT = "timeFormat";

    public static final String DATE_FORMAT = "dateFormat";

    public static final String NUMBER_FORMAT = "numberFormat";

    public static final String CURRENCY_FORMAT = "currencyFormat";

    public static final String LOCALE = "locale";

    /**
     * Keys inside the nested number and currency maps; getUserFormFormat removes negativeFormat,
     * currPosFormat and demoCurrency and replaces them with explicit prefix and suffix entries.
     */
    public static final String NEGATIVE_FORMAT = "negativeFormat";
    public static final String NUM_SEPARATOR = "numSeparator";
    public static final String CURR_POS_FORMAT = "currPosFormat";
    public static final String DEMO_CURRENCY = "demoCurrency";
    public static final String NUMBER = "number";
    /**
     * Boolean flag on the format setting that selects custom values over the plan's defaults.
     */
    public static final String ISCUSTOM = "iscustom";

    /**
     * Resource application id passed to every ResManager lookup in this class.
     */
    public static final String BOS_MSERVICE_INT = "bos-mservice-int";

    /**
     * Key asked from FormatUtils for the plan's am/pm text, which is split on "/" so "AM/PM"
     * yields am "AM" and pm "PM".
     */
    public static final String AM_PM = "AM_PM";

    public static final String ZERO_SHOW = "zeroShow";

    public static final String DECIMAL_POINT = "decimalPoint";

    // 地址字段
    private static final String STREET1 = "street1";
    private static final String STREET2 = "street2";
    private static final String HOUSENUM = "housenum";
    private static final String HOUSENUM2 = "housenum2";
    private static final String BUILDING = "building";
    private static final String FLOOR = "floor";
    private static final String ROOMNUM = "roomnum";
    private static final String POBOX = "pobox";
    private static final String ADDRESS1 = "address1";
    private static final String ADDRESS2 = "address2";
    private static final String ADDRESS3 = "address3";
    private static final String ADDRESS4 = "address4";
    private static final String ADDRESS5 = "address5";
    private static final String POSTCODE1 = "postcode1";
    private static final String POSTCODE2 = "postcode2";
    private static final String POSTCODE3 = "postcode3";
    private static final String POSTCODEEXT = "postcodeext";
    private static final String DETAIL = "detail";
    private static final String PREFIX = "prefix";
    private static final String SUFFIX = "suffix";
    private static final String DEFINE_TAG = "defineTag";

    /**
     * Ordered names of the free-text address fields; saveAddressInfo copies exactly these keys
     * from the input map, and checkAddressConfigParams checks each for visibility, requiredness
     * and length. The 15 passed to the constructor is only an initial capacity; 18 names are added
     * below.
     */
    private static final List<String> fields = new ArrayList(15);

    /**
     * Maximum lengths in characters. There is an entry for every name in fields, plus prefix,
     * suffix and defineTag, so the length lookup in checkAddressConfigParams always finds a limit.
     */
    private static final Map<String, Long> fieldLength = new HashMap(16);

    private static final String FID = "id";
    private static final String LEVEL = "level";
    private static final String PARENT = "parent";
    private static final String NAME = "name";
    private static final String MASTERID = "masterid";
    private static final String IS_CONTAIN_ADMIN = "iscontainadmin";
    private static final String IS_DEFAULT = "isdefault";
    private static final String ADMINLEVEL = "adminlevel";
    private static final String COUNTRY = "country";
    private static final String SOURCE = "source";
    private static final String CONFIG_ID = "configid";
    private static final String FROM_FORM = "fromForm";

    /**
     * Serves both as the cts_address column that stores the country and as the preconfig number of
     * the country row; buildStructSql skips it, and getFieldFormatValue uses it to pick the
     * country name.
     */
    private static final String COUNTRY_ID = "countryid";

    private static final String TYPE = "type";
    private static final String COLUMNNAME = "columnname";
    private static final String DESCRIPTION = "description";
    private static final String CREATOR_ID = "creatorid";
    private static final String CREATE_TIME = "createtime";
    private static final String FORMAT_REPLACE_ATTR = "formatreplaceattr";
    private static final String FORMAT_PRECONFIG_ID = "formatpreconfigid";
    private static final String ADMINDIVISION = "admindivision";

    /**
     * Prefix of the per-level division columns on cts_address; saveAddressInfo appends the level,
     * so level 2 writes admindivisionid2.
     */
    private static final String ADMINDIVISION_ID = "admindivisionid";

    /**
     * Key in the submitted address map that holds the address-format id; it is required by
     * checkMustInputParams.
     */
    private static final String ADDRESS_CONFIG_ID = "addressConfigId";


    /**
     * Column names on the address-format structure and format entries, read when checking and
     * composing an address.
     */
    private static final String STRUCT_ISSHOW = "structisshow";
    private static final String FORMATPREFIX = "formatprefix";
    private static final String FORMATSUFFIX = "formatsuffix";
    private static final String CONTAINBLANK = "containblank";
    private static final String FORMATISINCLUDE = "formatisinclude";
    private static final String FORMATISNEWLINE = "formatisnewline";
    private static final String STRUCT_ISREQUIRED = "structisrequired";
    private static final String STRUCT_ENTRY_ENTITY = "structentryentity";
    private static final String FORMAT_ENTRY_ENTITY = "formatentryentity";
    private static final String STRUCT_PRECONFIGID = "structpreconfigid";

    /**
     * cts_addressconfig is the address-format header, cts_addresspreconfig is the ordered list of
     * field definitions it refers to, and cts_address is the address record itself.
     */
    private static final String CTS_ADDRESS_CONFIG = "cts_addressconfig";
    private static final String CTS_ADDRESS_PRECONFIG = "cts_addresspreconfig";
    private static final String CTS_ADDRESS = "cts_address";

    private static final String BD_COUNTRY = "bd_country";
    private static final String BD_ADMINDIVISION = "bd_admindivision";

    static {
        // The order of this list is the order in which saveAddressInfo copies the fields and
        // checkAddressConfigParams checks them.
        fields.add(STREET1);
        fields.add(STREET2);
        fields.add(HOUSENUM);
        fields.add(HOUSENUM2);
        fields.add(BUILDING);
        fields.add(FLOOR);
        fields.add(ROOMNUM);
        fields.add(POSTCODE1);
        fields.add(POSTCODE2);
        fields.add(POSTCODE3);
        fields.add(POSTCODEEXT);
        fields.add(POBOX);
        fields.add(ADDRESS1);
        fields.add(ADDRESS2);
        fields.add(ADDRESS3);
        fields.add(ADDRESS4);
        fields.add(ADDRESS5);
        fields.add(DETAIL);

        // Each limit is compared against String.length() of the submitted value; for example, a
        // floor of 11 characters exceeds its limit of 10 and is rejected.
        fieldLength.put(ADDRESS1,255L);
        fieldLength.put(ADDRESS2,255L);
        fieldLength.put(ADDRESS3,255L);
        fieldLength.put(ADDRESS4,255L);
        fieldLength.put(ADDRESS5,255L);
        fieldLength.put(POBOX,30L);
        fieldLength.put(STREET1,50L);
        fieldLength.put(STREET2,50L);
        fieldLength.put(HOUSENUM,50L);
        fieldLength.put(HOUSENUM2,50L);
        fieldLength.put(BUILDING,30L);
        fieldLength.put(ROOMNUM,30L);
        fieldLength.put(FLOOR,10L);
        fieldLength.put(POSTCODE1,10L);
        fieldLength.put(POSTCODE2,10L);
        fieldLength.put(POSTCODE3,10L);
        fieldLength.put(POSTCODEEXT,10L);
        fieldLength.put(PREFIX,30L);
        fieldLength.put(SUFFIX,30L);
        fieldLength.put(DETAIL,500L);
        fieldLength.put(DEFINE_TAG,50L);

    }

    /**
     * Each time zone getter creates a fresh InteCacheMrgNew and delegates to it; no cache manager
     * instance is kept on this service.
     */
    @Override
    public DynamicObject getSysTimezone() {
            return new InteCacheMrgNew().getSystemTimezone();
    }

    @Override
    public DynamicObject getUserTimezone(Long userID, String clientType) {
        // Only the exact string "mobile" selects the mobile zone; any other client type, including
        // null, reads the PC zone.
        if ("mobile".equals(clientType))
            return new InteCacheMrgNew().getMobUserTimeZone(userID);
        return new InteCacheMrgNew().getPCUserTimeZone(userID);
    }

    @Override
    public DynamicObject getUserTimezone(Long userID) {
        // The current request's client is normalised so the two-argument overload receives only
        // "mobile" or "web".
        String clientType = RequestContext.get().getClient();
        if (!"mobile".equals(clientType))
            clientType = "web";
        return getUserTimezone(userID, clientType);
    }

    @Override
    public DynamicObject getOrgTimezone(Long orgID) {
        return new InteCacheMrgNew().getOrgTimezone(orgID);
    }

    @Override
    public DynamicObject getBizOrgTimezone(Long orgID) {
        return new InteCacheMrgNew().getBizOrgTimezone(orgID);
    }

    /**
     * Creates the user's time zone row if none exists, otherwise updates the first row found. The
     * mobile or PC column is chosen by the client type, and then both caches are refreshed.
     */
    @Override
    public void saveUserTimezone(Long userID, DynamicObject timezone, String clientType) {
        QFilter userFilter = new QFilter("user", "=", userID);
        QFilter[] filters = {userFilter};
        DynamicObject[] userTimezone = BusinessDataServiceHelper.load(ENTITY_ID_USER_TIMEZONE,
                "timezone,mobiletimezone", filters);
        // No row for this user yet, so a new one is built from the entity metadata with only the
        // user and the chosen column set.
        if (userTimezone == null || userTimezone.length == 0) {
            DynamicObject dynamicObject =
                    new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY_ID_USER_TIMEZONE));
            dynamicObject.set("user", userID);
            if (StringUtils.equals(clientType, "mobile"))
                dynamicObject.set("mobiletimezone", timezone);
            else
                dynamicObject.set("timezone", timezone);
            BusinessDataServiceHelper.save(dynamicObject.getDataEntityType(), new Object[] {dynamicObject});
        } else {
            // If several rows match the user, only the first loaded one is changed.
            DynamicObject timezoneObj = userTimezone[0];
            if (StringUtils.equals(clientType, "mobile"))
                timezoneObj.set("mobiletimezone", timezone);
            else
                timezoneObj.set("timezone", timezone);
            BusinessDataServiceHelper.save(timezoneObj.getDataEntityType(), new Object[] {timezoneObj});
        }
        // Both caches are updated after the save, so a read through InteCacheMrgNew returns the
        // new zone. The cast on the next line needs a non-null zone whose primary key is a Long.
        InteCache.updateUserTimezoneCache(userID, timezone);
        new InteCacheMrgNew().setUserTimezone(userID, (Long) timezone.getPkValue(), clientType);
    }

    @Override
    public void saveUserTimezone(Long userID, DynamicObject timezone) {
        // Unlike getUserTimezone(Long), the client type is passed on unnormalised; anything other
        // than "mobile" still writes the PC column.
        String clientType = RequestContext.get().getClient();
        saveUserTimezone(userID, timezone, clientType);
    }

    /**
     * 根据useID，查询用户时区表记录
     * @param useID
     */
    @Override
    public DynamicObject getTimeZone(Long useID) {
        // 查询用户时区id
        String selectFields = "id, user, timezone, mobiletimezone";
        // Returns the raw user time zone row with both the PC and mobile columns, or whatever
        // loadSingle yields when the user has none.
        QFilter userIdFilter = new QFilter("user", "=", useID);
        QFilter[] filters = {userIdFilter};
        return BusinessDataServiceHelper.loadSingle(ENTITY_ID_USER_TIMEZONE, selectFields, filters);
    }

    /**
     * Builds the four format sections through the public getters; each getter reads the user's
     * format setting again on its own.
     */
    @Override
    public Map<String, Object> getUserFormat(Long userID) {
        Map<String, Object> userFormat = new HashMap<>();
        // 日期
        String dateFormat = this.getDateFormat(userID);

        // 时间
        Map<String, String> timeFormat = this.getTimeFormat(userID);

        // 数字
        Map<String, String> numberFormat = this.getNumberFormat(userID, 0);

        // 货币
        Map<String, String> currencyFormat = this.getCurrencyFormat(userID);

        // 放入map中
        userFormat.put(TIME_FORMAT, timeFormat);
        userFormat.put(DATE_FORMAT, dateFormat);
        userFormat.put(NUMBER_FORMAT, numberFormat);
        userFormat.put(CURRENCY_FORMAT, currencyFormat);
        // The locale is the code of the user's plan, or of the default plan, as resolved by
        // getLocaleStr.
        userFormat.put(LOCALE, this.getLocaleStr(userID));

        return userFormat;
    }

    /**
     * Same sections as getUserFormat, but the number and currency maps are rewritten into explicit
     * prefix, suffix and separator entries derived by the framework formatters.
     */
    @Override
    public Map<String, Object> getUserFormFormat(Long userID) {
        Map<String, Object> userFormat = new HashMap<>();
        // 日期
        String dateFormat = this.getDateFormat(userID);

        // 时间
        Map<String, String> timeFormat = this.getTimeFormat(userID);

        // 数字
        Map<String, String> numberFormat = this.getNumberFormat(userID, 0);

        // 货币
        Map<String, String> currencyFormat = this.getCurrencyFormat(userID);

        // 放入map中
        userFormat.put(TIME_FORMAT, timeFormat);
        userFormat.put(DATE_FORMAT, dateFormat);
        userFormat.put(NUMBER_FORMAT, numberFormat);
        userFormat.put(CURRENCY_FORMAT, currencyFormat);
        // A JSON round trip turns the map into a FormatObject, the input type the Number and
        // Currency formatters expect.
        String fmt = SerializationUtils.toJsonString(userFormat);
        FormatObject fo = SerializationUtils.fromJsonString(fmt, FormatObject.class);
        // The formatter built from the settings supplies the negative prefix and suffix, which
        // replace the raw negativeFormat entry.
        if (!numberFormat.isEmpty()) {
            IFormat nif = FormatFactory.get(FormatTypes.Number);
            DecimalFormat format = (DecimalFormat)nif.getFormat(fo);
            numberFormat.remove(NEGATIVE_FORMAT);
            numberFormat.put("negSuffix", format.getNegativeSuffix());
            numberFormat.put("negPrefix", format.getNegativePrefix());
            String numSep = numberFormat.get(NUM_SEPARATOR);
            // A stored separator of "b" is sent as a single space; any other value is passed
            // through unchanged.
            numberFormat.put(NUM_SEPARATOR, "b".equals(numSep) ? " " : numSep);
        }
        if (!currencyFormat.isEmpty()) {
            IFormat cif = FormatFactory.get(FormatTypes.Currency);
            CurrencyFormat cf = (CurrencyFormat)cif;
            // Each array holds the currency symbol text placed before the number at index 0 and
            // after it at index 1, for positive and negative amounts respectively.
            String[] positive = cf.getSymbolPositive(fo.getCurrencyFormat());
            String[] negtive = cf.getSymbolNegtive(fo.getCurrencyFormat());

            currencyFormat.remove(CURR_POS_FORMAT);
            currencyFormat.remove(NEGATIVE_FORMAT);
            currencyFormat.remove(DEMO_CURRENCY);
            currencyFormat.put("posPrefix", positive[0]);
            currencyFormat.put("posSuffix", positive[1]);
            currencyFormat.put("negPrefix", negtive[0]);
            currencyFormat.put("negSuffix", negtive[1]);
            // The separator copied into the currency map comes from the number map, already
            // converted above, so both sections share it; it is null if the number map was empty.
            String numSep = numberFormat.get(NUM_SEPARATOR);
            currencyFormat.put(NUM_SEPARATOR, "b".equals(numSep) ? " " : numSep);
        }
        // These are the same map instances already stored, re-put after being modified in place.
        userFormat.put(NUMBER_FORMAT, numberFormat);
        userFormat.put(CURRENCY_FORMAT, currencyFormat);
        userFormat.put(LOCALE, this.getLocaleStr(userID));
        return userFormat;
    }

    /**
     * 取得用户默认的locale
     * 
     * @param userId
     *            用户Id
     * @return locale
     */
    private String getLocaleStr(Long userId) {
        // Reads the user's plan code from the cached format settings. Users without a setting get
        // the default plan's number, which getDefaultProgramme guarantees exists.
        String number = "";
        // Same entity id as ENTITY_ID_INTE_FORMATCFG.
        final String INTEFORMATCFG = "inte_formatcfg";
        // 查询缓存
        DynamicObject[] userFormatSettings = BusinessDataServiceHelper
            .loadFromCache(INTEFORMATCFG, "plan.number",
                new QFilter[] {new QFilter("user", "=", userId)})
            .values().toArray(new DynamicObject[0]);
        // 存在用户设置则取其方案编码，否则取默认方案
        if (null != userFormatSettings && userFormatSettings.length > 0) {
            // If the cache holds several settings for the user, the first value in map iteration
            // order is used.
            number = (String)userFormatSettings[0].get("plan.number");
        } else {
            DynamicObject programme = this.getDefaultProgramme();
            number = (String)programme.get(NUMBER);
        }
        return number;
    }

    /**
     * Stores the org's zone by id, creating the row when missing. A null timezone writes null into
     * the column, and the caches are then updated or cleared to match.
     */
    @Override
    public void saveOrgTimezone(Long orgID, DynamicObject timezone) {
        DynamicObject[] orgZone = BusinessDataServiceHelper.load(ENTITY_ID_ORG_TIMEZONE, "org,timezone",
                new QFilter[] {new QFilter("org", "=", orgID)});
        DynamicObject newOrgZone = null;
        // The loaded array is assumed non-null here; an empty result means the org has no zone row
        // yet.
        if (orgZone.length == 0) {
            newOrgZone = BusinessDataServiceHelper.newDynamicObject(ENTITY_ID_ORG_TIMEZONE);
            newOrgZone.set("org", orgID);
            if (timezone != null) {
                newOrgZone.set("timezone", timezone.get("id"));
            } else {
                newOrgZone.set("timezone", null);
            }
            DynamicObject[] forSaveArr = new DynamicObject[] {newOrgZone};
            SaveServiceHelper.save(forSaveArr);
        } else {
            if (timezone != null) {
                orgZone[0].set("timezone", timezone.get("id"));
            } else if (timezone == null) {
                orgZone[0].set("timezone", null);
            }
            DynamicObject[] forSaveArr = new DynamicObject[] {orgZone[0]};
            SaveServiceHelper.save(forSaveArr);
        }
        // Both caches follow the saved zone; a null timezone clears the org's entry in the first
        // and stores no zone in the second, so the system zone applies again.
        if (orgID != null && timezone != null)
            InteCache.updateOrgTimezoneCache(orgID, timezone);
        else if (orgID != null)
            InteCacheMrg.clearCache(InteCacheMrg.getType4OrgTimeZone(), orgID.toString());

        // Passing null here records that the org has no zone of its own.
        if (orgID != null)
            new InteCacheMrgNew().setOrgTimezone(orgID, timezone != null ? (Long) timezone.getPkValue() : null);
    }

    /**
     * Resolves the date pattern in three steps: the custom dateformat when iscustom is set, the
     * referenced plan's default DATE entry, or the default plan's entry when the user has no
     * setting.
     */
    @Override
    public String getDateFormat(Long userId) {
        String dateFormat = "";
        DynamicObject intesetting = this.getIntFormatcfg(userId);
        if (intesetting != null) {
            boolean isCustom = intesetting.getBoolean(ISCUSTOM);
            if (isCustom) {
                // 如果设置了自定义，直接取其值
                dateFormat = intesetting.getString("dateformat");
            } else {
                // 查询方案引用的key
                DynamicObject plan = intesetting.getDynamicObject("plan");
                if (null != plan) {
                    // 取方案对应的默认日期格式
                    dateFormat = FormatUtils.getDefaultInfoFromPlan(plan, "DATE");
                }
            }
        } else {
            // getDefaultProgramme saves a default plan when none exists, so this branch always has
            // a plan to read.
            DynamicObject defaultInteset = this.getDefaultProgramme();
            if (defaultInteset != null) {
                // 用默认的配置
                dateFormat = FormatUtils.getDefaultInfoFromPlan(defaultInteset, "DATE");
            }
        }
        // Lowercase m becomes uppercase M so the pattern reads as months in Java date formatting;
        // for example, "yyyy-mm-dd" becomes "yyyy-MM-dd".
        if (dateFormat.contains("m")) {
            dateFormat = dateFormat.replace('m', 'M');
        }
        return dateFormat;
    }

    /**
     * 获取国际化设置实体的数据
     * 
     * @param userId
     *            用户Id
     * @return DynamicObject
     */
    public DynamicObject getIntFormatcfg(Long userId) {
        // 查询字段
        String selectProperties = String.join(",", "id", ISCUSTOM, "plan.timeformat", "timeformat",
                "pmsign", "amsign", "plan.pmsign ", "plan.amsign", "plan.dateformat", "dateformat",
                " plan.id", "decimalpoint", "plan.decimalpoint ", "negativeformat",
                "plan.negativeformat", "numseparator", "plan.numseparator", "numgroupformat ",
                "plan.numgroupformat", "ZeroShow", "plan.zeroShow", "currnegformat",
                "plan.currnegformat", "CurrPosFormat", "plan.CurrPosFormat", "CnyShowPrefix",
                "plan.CnyShowPrefix", "democurrency", "plan.democurrency");
        // The selected properties cover both the user's own columns and the plan.* columns, so
        // callers can read either without another query.
        QFilter userFilter = new QFilter("user", "=", userId);
        QFilter[] filters = {userFilter};
        // 查询缓存
        Map<Object, DynamicObject> inteFormatcfgCollection =
                BusinessDataServiceHelper.loadFromCache(ENTITY_ID_INTE_FORMATCFG, selectProperties, filters);
        // 存在即返回，否则返回null
        if (inteFormatcfgCollection != null && inteFormatcfgCollection.size() != 0) {
            // Returns the first non-null setting from the cached result. Null means the user has
            // none, and every caller then falls back to the default plan.
            for (DynamicObject intesetting : inteFormatcfgCollection.values()) {
                if (intesetting != null) {
                    return intesetting;
                }
            }
        }
        return null;
    }

    /**
     * 获取默认的国际化方案，如不存在，则创建
     */
    public DynamicObject getDefaultProgramme() {
        // Looks up the plan flagged isdefault from the cache. When none exists, it builds and
        // saves a simplified Chinese plan with fixed date, time, number and currency settings, so
        // later calls find that saved row.
        QFilter[] filters = new QFilter("isdefault", "=", true).toArray();
        DynamicObject defaultInteset =
                BusinessDataServiceHelper.loadSingleFromCache(ENTITY_ID_INTE_PROGRAMME, filters);
        if (defaultInteset == null) {
            defaultInteset = BusinessDataServiceHelper.newDynamicObject(ENTITY_ID_INTE_PROGRAMME);
            // The am and pm labels are localised resource strings; the other values are fixed
            // literals.
            defaultInteset.set("PMSIGN",
                    ResManager.loadKDString("下午", "InteServiceImpl_0", BOS_MSERVICE_INT, new Object[0]));
            defaultInteset.set("ZEROSHOW", "1");
            defaultInteset.set("NEGATIVEFORMAT", "-,");
            defaultInteset.set("AMSIGN",
                    ResManager.loadKDString("上午", "InteServiceImpl_1", BOS_MSERVICE_INT, new Object[0]));
            defaultInteset.set("DATEFORMAT", "yyyy-M-d");
            defaultInteset.set("CURRSIGN", "¥");
            defaultInteset.set("NUMBER", "zh-CN");
            defaultInteset.set("CURRPOSFORMAT", "¥,");
            defaultInteset.set("DECIMALPOINT", ".");
            defaultInteset.set("NUMGROUPFORMAT", "123,456,789");
            defaultInteset.set("NUMSEPARATOR", ",");
            defaultInteset.set("CURRNEGFORMAT", "¥-,");
            defaultInteset.set("ISDEFAULT", "1");
            defaultInteset.set("TIMEFORMAT", "HH:mm:ss");
            defaultInteset.set("name", ResManager.loadKDString("中文（中国）", "InteServiceImpl_2",
                    BOS_MSERVICE_INT, new Object[0]));
            defaultInteset.set("cnyshowprefix", "1");
            defaultInteset.set("democurrency", "1");
            // The new plan is returned after saving, so the first caller gets it without
            // reloading.
            SaveServiceHelper.save(new DynamicObject[] {defaultInteset});
        }
        return defaultInteset;
    }

    /**
     * 取得用户默认的时间格式
     * 
     * @param userId
     *            用户Id
     * @return 时间
     */
    @Override
    public Map<String, String> getTimeFormat(Long userId) {
        // Fills the time format with its am and pm labels using the same custom, plan and default
        // order as getDateFormat.
        Map<String, String> timeFormats = new HashMap<>();
        String timeFormat = "";
        String amsign = "";
        String pmsign = "";
        DynamicObject intesetting = this.getIntFormatcfg(userId);
        if (intesetting != null) {
            boolean isCustom = intesetting.getBoolean(ISCUSTOM);
            // Custom settings supply the am and pm labels directly instead of splitting the
            // combined AM_PM text.
            if (isCustom) {
                // 如果设置了就去自定义的，否则走原来的逻辑。
                timeFormat = intesetting.getString(TIME_FORMAT);
                amsign = intesetting.getString("amsign");
                pmsign = intesetting.getString("pmsign");
            } else {
                // 查询方案引用的key
                DynamicObject plan = intesetting.getDynamicObject("plan");
                if (null != plan) {
                    timeFormat = FormatUtils.getDefaultInfoFromPlan(plan, "TIME");
                    String amPmFormat = FormatUtils.getDefaultInfoFromPlan(plan,
                            AM_PM);
                    // The plan's AM_PM value must contain "/", since index 1 of the split is read;
                    // "上午/下午" gives am "上午" and pm "下午".
                    amsign = amPmFormat.split("/")[0];
                    pmsign = amPmFormat.split("/")[1];
                }
            }
        } else {
            DynamicObject defaultInteset = this.getDefaultProgramme();
            if (defaultInteset != null) {
                // 用默认的配置
                timeFormat = FormatUtils.getDefaultInfoFromPlan(defaultInteset, "TIME");
                String amPmFormat =
                        FormatUtils.getDefaultInfoFromPlan(defaultInteset, AM_PM);
                amsign = amPmFormat.split("/")[0];
                pmsign = amPmFormat.split("/")[1];
            }
        }
        // packTimeFormat leaves the map empty when the pattern and both labels are all empty.
        packTimeFormat(timeFormats, timeFormat, amsign, pmsign);
        return timeFormats;
    }

    /**
     * 取得用户默认的数字格式
     * 
     * @param userId
     *            用户Id
     * @return 数字格式
     */
    @Override
    public Map<String, String> getNumberFormat(Long userId, int precision) {
        // Resolves the number format with the same custom, plan and default chain; custom values
        // are copied by updateNumberFormat, and plan values are filled by FormatUtils.
        Map<String, String> numberFormat = new HashMap<>();
        DynamicObject intesetting = this.getIntFormatcfg(userId);
        if (intesetting != null) {
            boolean isCustom = intesetting.getBoolean(ISCUSTOM);
            if (isCustom) {
                // 如果设置了就去自定义的
                updateNumberFormat(intesetting, numberFormat);
            } else {
                // 查询方案引用的key
                DynamicObject plan = intesetting.getDynamicObject("plan");
                if (null != plan) {
                    FormatUtils.updateNumberFormatByPlanDefaultInfo(plan, numberFormat);
                }
            }
        } else {
            // 用默认的配置
            DynamicObject defaultInteset = this.getDefaultProgramme();
            if (defaultInteset != null) {
                FormatUtils.updateNumberFormatByPlanDefaultInfo(defaultInteset, numberFormat);
            }
        }
        return numberFormat;
    }

    /**
     * 获取自定义数字格式
     * 
     * @param inteset
     * @param numberFormat
     */
    private void updateNumberFormat(DynamicObject inteset, Map<String, String> numberFormat) {
        // Copies the custom grouping pattern with its digits turned into '#', then the separator,
        // decimal point, negative format and zero display exactly as stored.
        String numgroupformat = inteset.getString("numgroupformat");
        // 如果为空，直接不传了
        if (StringUtils.isNotEmpty(numgroupformat)) {
            // For example, "123,456,789" becomes "###,###,###", a pattern form the front end can
            // apply to any number.
            numgroupformat = this.transformation(numgroupformat);
            numberFormat.put("numGroupFormat", numgroupformat);
        }
        if (null != numberFormat) {
            String numseparator = inteset.getString("numseparator");
            String decimalpoint = inteset.getString("decimalpoint");
            String negativeformat = inteset.getString("negativeformat");
            String zeroShow = inteset.getString(ZERO_SHOW);
            if (null != numberFormat) {
                numberFormat.put(NUM_SEPARATOR, numseparator);
                numberFormat.put(DECIMAL_POINT, decimalpoint);
                numberFormat.put(NEGATIVE_FORMAT, negativeformat);
                numberFormat.put(ZERO_SHOW, zeroShow);
            }
        }
    }

    /**
     * Maps each character on its own: a digit, '+' or '-' becomes '#', and anything else is kept.
     * For example, "1,234.56" becomes "#,###.##".
     */
    private String transformation(String numberFormat) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < numberFormat.length(); i++) {
            char s = numberFormat.charAt(i);
            // The regex is applied to a one-character string, so it matches exactly one digit or a
            // lone sign.
            Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");
            boolean res = pattern.matcher(String.valueOf(s)).matches();
            if (res) {
                result.append('#');
            } else {
                result.append(String.valueOf(s));
            }
        }
        return result.toString();
    }

    /**
     * 判断某个字串是否为数字
     * 
     * @param lastChar
     * @return
     */
    protected boolean isNumber(String lastChar) {
        // Matches an optional leading sign followed only by digits, so "-12" and "007" match but
        // "1.5" does not.
        Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");
        return pattern.matcher(lastChar).matches();
    }

    /**
     * 取得用户默认的货币格式
     * 
     * @param userId
     *            用户Id
     * @return 货币格式
     */
    @Override
    public Map<String, String> getCurrencyFormat(Long userId) {
        // Resolves the currency format with the same chain as the number format; custom values go
        // through updateCurrencyFormat.
        Map<String, String> currencyFormat = new HashMap<>();
        DynamicObject intesetting = this.getIntFormatcfg(userId);
        if (intesetting != null) {
            boolean isCustom = intesetting.getBoolean("isCustom");
            if (isCustom) {
                // 如果设置了就去自定义的
                this.updateCurrencyFormat(intesetting, currencyFormat);
            } else {
                DynamicObject plan = intesetting.getDynamicObject("plan");
                // 查询方案引用的key
                if (plan != null) {
                    FormatUtils.updateCurrencyFormatByPlanDefaultInfo(plan, currencyFormat);
                }
            }
        } else {
            // 用默认的配置
            DynamicObject defaultInteset = this.getDefaultProgramme();
            if (defaultInteset != null) {
                FormatUtils.updateCurrencyFormatByPlanDefaultInfo(defaultInteset, currencyFormat);
            }
        }
        return currencyFormat;
    }

    /**
     * 取得预设格式
     *
     * @param formatId 预设格式Id
     * @return 预设格式
     */
    @Override
    public Map<String, Object> getFormat(Long formatId) {
        // An id of 0 selects the default plan, creating it if needed; any other id is loaded from
        // the cache, and an unknown id yields an empty, unmodifiable map.
        DynamicObject programme = 0L == formatId ? getDefaultProgramme() : selectProgrammeById(formatId);
        if (null == programme) {
            return Collections.emptyMap();
        }
        Long planId = programme.getLong(FID);
        String planNumber = programme.getString(NUMBER);
        // FormatUtils returns lists of patterns per kind; only the first DATE, TIME and AM_PM
        // entry is used.
        Map<String, List<String>> formatMap = FormatUtils.getFormatByPlanIdAnNumber(planId, planNumber);
        String dateFormat = formatMap.get("DATE").get(0);
        if (dateFormat.contains("m")) {
            dateFormat = dateFormat.replace('m', 'M');
        }

        Map<String, String> timeFormatMap = new HashMap<>(3);
        String timeFormat = formatMap.get("TIME").get(0);
        // The first AM_PM entry must contain "/" so that both halves exist.
        String am = formatMap.get(AM_PM).get(0).split("/")[0];
        String pm = formatMap.get(AM_PM).get(0).split("/")[1];
        packTimeFormat(timeFormatMap, timeFormat, am, pm);

        Map<String, String> numberFormat = new HashMap<>(8);
        FormatUtils.updateNumberFormatByPlanDefaultInfo(programme, numberFormat);

        Map<String, String> currencyFormat = new HashMap<>(8);
        FormatUtils.updateCurrencyFormatByPlanDefaultInfo(programme, currencyFormat);

        // The plan must reference a demo currency, because its primary key is read without a null
        // check.
        DynamicObject demoCurrency = programme.getDynamicObject(DEMO_CURRENCY);
        currencyFormat.put(DEMO_CURRENCY, demoCurrency.getPkValue().toString());

        Map<String, Object> result = new HashMap<>(4);
        result.put("dateFormat", dateFormat);
        result.put(TIME_FORMAT, timeFormatMap);
        result.put(NUMBER_FORMAT, numberFormat);
        result.put(CURRENCY_FORMAT, currencyFormat);
        // The locale is the plan's number, matching what getLocaleStr returns for users on this
        // plan.
        result.put(LOCALE, planNumber);
        return result;
    }

    /**
     * Puts the time pattern and labels into the map only when at least one is non-empty. Uppercase
     * M becomes lowercase m so the pattern reads as minutes; for example, "HH:MM:ss" becomes
     * "HH:mm:ss".
     */
    private void packTimeFormat(Map<String, String> timeFormatMap, String timeFormat, String am, String pm) {
        if (StringUtils.isNotEmpty(timeFormat) || StringUtils.isNotEmpty(am) || StringUtils.isNotEmpty(pm)) {
            // The time pattern must be non-null whenever this block runs, because contains is
            // called on it.
            if (timeFormat.contains("M")) {
                timeFormat = timeFormat.replace('M', 'm');
            }
            timeFormatMap.put(TIME_FORMAT, timeFormat);
            timeFormatMap.put("am", am);
            timeFormatMap.put("pm", pm);
        }
    }

    private DynamicObject selectProgrammeById(Long formatId) {
        QFilter filter = new QFilter("id", "=", formatId);
        // Only these plan columns are loaded; getFormat and FormatUtils read nothing outside this
        // list.
        String selectField = "number,name,dateformat,timeformat,pmsign,amsign,numgroupformat,zeroshow,decimalpoint,numseparator,negativeformat,"
                + "currposformat,democurrency,currnegformat,cnyshowprefix,isdefault";
        return BusinessDataServiceHelper.loadSingleFromCache(ENTITY_ID_INTE_PROGRAMME, selectField, filter.toArray());
    }

    /**
     * 获取用户自定义的货币格式
     *
     * @param inteset
     * @param currencyFormat
     */
    private void updateCurrencyFormat(DynamicObject inteset, Map<String, String> currencyFormat) {
        // Mirrors updateNumberFormat, and adds the positive and negative currency patterns
        // normalised by FormatUtils.formatAllRmbSign, the symbol display flag and the demo
        // currency.
        String numgroupformat = inteset.getString("numgroupformat");
        if (StringUtils.isNotEmpty(numgroupformat)) {
            numgroupformat = this.transformation(numgroupformat);
            currencyFormat.put("numGroupFormat", numgroupformat);
        }
        if (null != currencyFormat) {
            String numseparator = inteset.getString("numseparator");
            String decimalPoint = inteset.getString(DECIMAL_POINT);
            String currPosFormat = FormatUtils
                .formatAllRmbSign(inteset.getString(CURR_POS_FORMAT));
            String negativeformat = FormatUtils
                .formatAllRmbSign(inteset.getString("currnegformat"));
            String zeroShow = inteset.getString(ZERO_SHOW);
            // 是否显示币制符;
            String cnyShowPrefix = inteset.getString("cnyShowPrefix");
            // The demo currency is copied as getString returns it, whereas getFormat stores the
            // referenced currency's primary key.
            String demoCurrency = inteset.getString(DEMO_CURRENCY);
            currencyFormat.put(NUM_SEPARATOR, numseparator);
            currencyFormat.put(DECIMAL_POINT, decimalPoint);
            currencyFormat.put(NEGATIVE_FORMAT, negativeformat);
            currencyFormat.put(CURR_POS_FORMAT, currPosFormat);
            currencyFormat.put(ZERO_SHOW, zeroShow);
            currencyFormat.put("cnyShowPrefix", cnyShowPrefix);
            currencyFormat.put(DEMO_CURRENCY, demoCurrency);
        }
    }

    /**
     * 获取已启用语言列表
     *
     * @return 已启用的语言列表
     */
    public List<EnabledLang> getEnabledLang() {
        // Delegates to the cache manager; getMultiLangEnabledLang and getLocalLangForPrint use its
        // overload that takes an argument.
        return new InteCacheMrgNew().getEnabledLang();
    }

    /**
     * 获取已启用多语语言列表
     *
     * @return 已启用多语语言列表
     */
    @Override
    public List<EnabledLang> getMultiLangEnabledLang() {
        return new InteCacheMrgNew().getEnabledLang(2);
    }


    /**
     * 获取用户语言
     *
     * @param userID
     * @return
     */
    @Override
    public EnabledLang getUserLang(Long userID) {
        // Users without a saved language get a fixed simplified Chinese entry; otherwise the name,
        // id and code come from the referenced language record. Only the fallback sets langCode.
        EnabledLang userLang = new EnabledLang();
        QFilter filter = new QFilter("user", "=", userID);
        DynamicObject userLangDO = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_ID_INTE_USERLANG, filter.toArray());
        if (null == userLangDO) {//数据库未保存则取默认中文简体
            userLang.setNumber("zh_CN");
            userLang.setName("简体中文");
            userLang.setLangCode("CN");
            userLang.setId("328738425610159104");
        } else {//取出语言代码
            // The saved row must reference a language, because its fields are read without a null
            // check.
            DynamicObject lang = userLangDO.getDynamicObject("lang");
            userLang.setName(lang.getString("name"));
            userLang.setId(lang.getPkValue().toString());//语言id
            String number = lang.getString("number");
            userLang.setNumber(number);//语言代码
        }
        return userLang;
    }

    /**
     * 计量单位转换
     *
     * @param bd 原数字
     * @param convertUnit DTO类包含转换前后的单位信息等
     * @param roundingInfo DTO类包含转换时的舍入信息(位数和舍入模式)等
     * @return 根据入参转换后的数据
     */
    @Override
    public String unitConvert(String bd, Unit convertUnit, RoundingInfo roundingInfo) {
        // Conversion and rounding are done entirely by UnitConvert on the string form of the
        // number.
        return UnitConvert.unitConvert(bd, convertUnit, roundingInfo);
    }

    /**
     * 计量单位转换
     *
     * @param bd 原数字
     * @param convertUnit DTO类包含转换前后的单位信息等
     * @param roundingInfo DTO类包含转换时的舍入信息(位数和舍入模式)等
     * @return 根据入参转换后的数据
     */
    @Override
    public String unitConvert(BigDecimal bd, Unit convertUnit, RoundingInfo roundingInfo) {
        // toPlainString avoids exponent notation, so new BigDecimal("1E+3") is passed as "1000";
        // bd must be non-null.
        String bdStr = bd.toPlainString();
        return UnitConvert.unitConvert(bdStr, convertUnit, roundingInfo);
    }

    @Override
    public List<EnabledLang> getLocalLangForPrint(String type) {
        // Type "1", in any letter case, starts the list with the multi-language enabled languages.
        // The Local Reporting entry is appended only when an enabled inte_language row numbered LR
        // exists, so the result can be empty.
        List<EnabledLang> enabledLangList = new ArrayList<>();
        EnabledLang localPrintLang = new EnabledLang();
        localPrintLang.setNumber("LR");
        localPrintLang.setLangCode("LR");
        localPrintLang.setName("Local Reporting");
        localPrintLang.setIsDefault(Boolean.FALSE);
        if(type != null && type.equalsIgnoreCase("1")) {
            List<EnabledLang> _enabledLangList = new InteCacheMrgNew().getEnabledLang(2);
            enabledLangList.addAll(_enabledLangList);
        }
        QFilter[] filters = new QFilter[2];
        filters[0] = new QFilter("number", "=", "LR");
        filters[1] = new QFilter("enable", "=", "1");
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("inte_language", "name", filters, "number");
        if(dynamicObjects.length >= 1) {
            enabledLangList.add(localPrintLang);
        }
        return enabledLangList;
    }

    /**
     * 校验并保存用户提交的地址信息。
     * 调用前检查参数，必填参数不能为空，长度不能超出限制
     * 参数说明：地址必传参数：country（国家），fromForm（来源：地址所在表单的id），addressConfigId（地址格式id）
     * 保存位置：cts_address实体
     * 地址是否完整的依据是addressConfig中的是否显示和是否必填信息
     * 创建地址：创建地址的同时，根据地址格式，生成地址的整合信息，保存在name字段中。
     * @param addressInfo
     * @return
     */
    @Override
    public AddressCommitResult commitAddressInfo(Map<String, Object> addressInfo) {
        // 校验必填项是否存在
        AddressCommitResult addressCommitResult = this.checkMustInputParams(addressInfo);
        // This map is the same object the later checks add to, because checkAddressConfigParams
        // returns the result it was given.
        Map<String, String> errorMsg = addressCommitResult.getErrorMsg();
        // The config-level check runs only when the required inputs passed, since it loads the
        // config by the submitted id.
        if (errorMsg.size() == 0) {
            // 校验必填项通过（国家，地址配置对应关系，行政区划），则检查其他输入字段是否有效，以及长度校验
            addressCommitResult = this.checkAddressConfigParams(addressInfo.get(ADDRESS_CONFIG_ID).toString(), addressInfo, addressCommitResult);
        }
         // 检验完成后，没有校验错误。放行保存，返回保存结果。出现错误，封装错误信息，并返回。
        if (errorMsg.size() != 0) {
            // On any error nothing is saved, and the result carries every collected message keyed
            // by field.
            addressCommitResult.setSuccess(Boolean.FALSE);
            return addressCommitResult;
        }else {
            // The generated address id is returned on the result after the save.
            Long id =  this.saveAddressInfo(addressInfo);
            addressCommitResult.setId(id);
        }
        return addressCommitResult;
    }


    /**
     * 校验并保存用户提交的地址格式信息。
     * 调用前检查参数，必填参数不能为空，长度不能超出限制
     *  保存顺序：主表属性(cts_addressconfig)->国家->明细表属性（structentryentity）->格式属性(formatentryentity)
     *  存储方式：主表通过addressConfig对象保存，分录直接使用sql批量保存
     * @param addressConfigInfo
     * @return
     */
    @Override
    public AddressCommitResult commitAddressConfig(AddressConfigInfo addressConfigInfo) {
        // Validation normalises flags on the submitted struct and format objects in place; any
        // error returns before anything is built or saved.
        AddressCommitResult result = this.checkAddressConfigInfo(addressConfigInfo);
        int size = result.getErrorMsg().size();
        if (size != 0) {
            return result;
        }
        // Keys come in preconfig fseq order, limited to the division levels up to the configured
        // level; both entry builders iterate this order.
        LinkedHashMap<String, Object> numberMappingId = this.fieldNumberMappingId(addressConfigInfo);
        // The ordered field numbers decide which entry rows are written and their sequence
        // numbers.
        List<String> dbNumbers = numberMappingId.entrySet().stream().map(enrty -> enrty.getKey()).collect(Collectors.toList());
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(CTS_ADDRESS_CONFIG);
        // The header id is generated before saving so the country, structure and format rows can
        // reference it in the same transaction.
        long fid = DB.genGlobalLongId();
        dynamicObject.set(FID, fid);
        ILocaleString addressName = addressConfigInfo.getAddressName();
        dynamicObject.set(NAME, addressName);
        String addressNumber = addressConfigInfo.getAddressNumber();
        dynamicObject.set("number", addressNumber);
        Boolean admindivison = addressConfigInfo.getAdmindivison();
        dynamicObject.set(IS_CONTAIN_ADMIN, admindivison);
        Boolean defaultFormat = addressConfigInfo.getDefaultFormat();
        dynamicObject.set(IS_DEFAULT, defaultFormat);
        // The level is stored as the header's admin level; fieldNumberMappingId has already used
        // it to limit the division fields.
        dynamicObject.set(ADMINLEVEL, addressConfigInfo.getLevel());

        // All three statements and their parameter rows are built outside the transaction,
        // including the id generation and replacement-attribute lookups they need.
        List<Object> countrySql = buildCountrySql(addressConfigInfo, fid);
        List<Object> structSql = buildStructSql(addressConfigInfo, dbNumbers, numberMappingId, fid);
        List<Object> formatSql = buildFormatSql(addressConfigInfo, dbNumbers, numberMappingId, fid);
        // 保存操作
        try (TXHandle txHandle = TX.required("addressconfig")) {
            // The header save and the three batch inserts share the "addressconfig" transaction;
            // any exception marks it for rollback and returns a generic service error under the
            // key "error".
            try {
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                DB.executeBatch(DBRoute.basedata, countrySql.get(0).toString(), (List) countrySql.get(1));
                DB.executeBatch(DBRoute.basedata, structSql.get(0).toString(), (List) structSql.get(1));
                DB.executeBatch(DBRoute.basedata, formatSql.get(0).toString(), (List) formatSql.get(1));
            } catch (Exception e) {
                txHandle.markRollback();
                result.setSuccess(Boolean.FALSE);
                String msg = ResManager.loadResFormat("服务异常", "InteServiceImpl_10", BOS_MSERVICE_INT, new Object[0]);
                result.getErrorMsg().put("error",msg);
                return result;
            }
        }
        // Success sets the new header id and the success flag; the failure path above returns
        // before this.
        result.setId(fid);
        result.setSuccess(Boolean.TRUE);
        return result;
    }


    /**
     * 提前构建出配置号和预配置id的对应关系
     *
     * @param addressConfigInfo
     * @return 有序的map
     */
    private LinkedHashMap<String, Object> fieldNumberMappingId(AddressConfigInfo addressConfigInfo) {
        // Maps each preconfig number to its primary key in fseq order. Division numbers end in
        // their level digit and are kept only up to the configured level; for example, with level
        // 3, admindivision1 to admindivision3 are kept and admindivision4 is dropped.
        LinkedHashMap<String, Object> numberMappingId = new LinkedHashMap<>(64);
        int level = addressConfigInfo.getLevel();
        DynamicObject[] preFields = BusinessDataServiceHelper.load(CTS_ADDRESS_PRECONFIG, "number", null, "fseq");
        for (DynamicObject preField : preFields) {
            String number = preField.getString("number");
            if (!number.contains("admindivision")) {
                numberMappingId.put(preField.getString("number"), preField.getPkValue());
            } else {
                // The last character of a division number must be a digit, or parseInt throws.
                if (Integer.parseInt(number.substring(number.length() - 1)) <= level) {
                    numberMappingId.put(preField.getString("number"), preField.getPkValue());
                }
            }
        }
        return numberMappingId;
    }

    /**
     * Returns a two-element list: the insert statement, then one parameter row per country, each
     * with a fresh primary key and the header id.
     */
    private List<Object> buildCountrySql(AddressConfigInfo addressConfigInfo, Long fid) {
        List<Object> sqlParams = new ArrayList<>(10);
        List<Object[]> params = new ArrayList<>(10);
        List<Long> countryIds = addressConfigInfo.getCountryIds();
        String sql = "INSERT INTO t_cts_addrconfigcountry(fpkid,fid,fbasedataid) values";
        StringBuilder stringBuilder = new StringBuilder(sql);
        // The statement holds a single value tuple; executeBatch runs it once per parameter row.
        stringBuilder.append("( ?,?,? )");
        for ( int i = 0; i< countryIds.size() ;i++ ) {
            Object[] param = new Object[3];
            param[0] = DB.genGlobalLongId();
            param[1] = fid;
            param[2]= countryIds.get(i);
            params.add(param);
        }
        String s= stringBuilder.toString();
        sqlParams.add(s);
        sqlParams.add(params);
        return sqlParams;
    }

    /**
     * Builds one structure row per preconfig field except countryid. Fields the caller described
     * take its flags and length; the others get defaults. Sequence numbers run from 1 in preconfig
     * order.
     */
    private List<Object> buildStructSql(AddressConfigInfo addressConfigInfo, List<String> dbNumbers, LinkedHashMap<String, Object> numberMappingId, Long fid) {
        List<Object> sqlParams = new ArrayList<>(10);
        List<Object> params = new ArrayList<>(10);
        List<AddressConfigInfo.AddressConfigStruct> addressConfigStructs = addressConfigInfo.getAddressConfigStructs();
        // Entries are keyed by the lowercased field enum name to match the preconfig numbers; two
        // entries for the same field make toMap throw IllegalStateException.
        Map<String, AddressConfigInfo.AddressConfigStruct> structsMap = addressConfigStructs.stream().collect(Collectors.toMap(struct -> struct.getFieldNumber().toString().toLowerCase(), Function.identity()));
        String sql = "INSERT INTO t_cts_addrconfigstruct(fid,fentryid,fseq,fisshow,fisrequired,fisnewline,flengthspec,fpreconfigid) VALUES";
        Set<String> sourceNumbers = structsMap.keySet();
        StringBuilder stringBuilder = new StringBuilder(sql);
        int size = 0;
        stringBuilder.append("( ?,?,?,?,?,?,?,? )");
        for (String number : dbNumbers) {
            // The country has no structure row, so it is skipped before a parameter row is created
            // and adds no sequence number.
            if (number.equals("countryid") ) {
                continue;
            }
            Object[] param = new Object[8];
            params.add(param);
            //缺省值补全
            if (!sourceNumbers.contains(number)) {
                // Default for an undescribed field: hidden, not required, no new line, short
                // length, linked to its preconfig id. For example, if only street1 is described
                // and the order is admindivision1 then street1, admindivision1 gets seq 1 with
                // defaults and street1 gets seq 2.
                param[0]= fid;
                param[1] =DB.genGlobalLongId();
                param[2] = ++size;
                param[3] = '0';
                param[4] = '0';
                param[5] = '0';
                param[6] = AddressFieldLengthEnum.SHORTFIELD.desc();
                param[7] = numberMappingId.get(number);
                continue;
            }
            AddressConfigInfo.AddressConfigStruct addressConfigStruct = structsMap.get(number);
            String fieldNumber = addressConfigStruct.getFieldNumber().toString().toLowerCase();
            numberMappingId.get(fieldNumber);
            // Described field: the flags are already 0 or 1 from checkAddressConfigInfo, and the
            // length is stored as the enum's desc() text.
            param[0] = fid;
            param[1] = DB.genGlobalLongId();
            param[2] = ++size;
            param[3] = addressConfigStruct.getShow();
            param[4] = addressConfigStruct.getMustInput();
            param[5] = addressConfigStruct.getNewLine();
            param[6] = addressConfigStruct.getFieldLength().desc();
            param[7] = numberMappingId.get(addressConfigStruct.getFieldNumber().toString().toLowerCase());
        }
        String s = stringBuilder.toString();
        sqlParams.add(s);
        sqlParams.add(params);
        return sqlParams;
    }

    /**
     * Builds one format row for every preconfig field, including countryid. Described fields use
     * the caller's settings and replacement attribute; undescribed fields are excluded from the
     * composed name.
     */
    private List<Object> buildFormatSql(AddressConfigInfo addressConfigInfo, List<String> dbNumbers, LinkedHashMap<String, Object> numberMappingId, Long fid) {
        List<Object> sqlParams = new ArrayList<>(10);
        List<Object> params = new ArrayList<>(10);
        List<AddressConfigInfo.AddressConfigFormat> addressConfigFormats = addressConfigInfo.getAddressConfigFormats();
        // Keyed like the structure map; a duplicate field number throws IllegalStateException.
        Map<String, AddressConfigInfo.AddressConfigFormat> formatMap = addressConfigFormats.stream().collect(Collectors.toMap(format -> format.getFieldNumber().toString().toLowerCase(), Function.identity()));
        String sql = "INSERT INTO t_cts_addrconfigformat(fid,fentryid,fseq,fisinclude,fisnewline,fcontainblank,fprefix,fsuffix,freplaceattr,fpreconfigid) VALUES";
        Set<String> sourceNumbers = formatMap.keySet();
        int size = 0;
        StringBuilder stringBuilder = new StringBuilder(sql);
        stringBuilder.append("( ?,?,?,?,?,?,?,?,?,? )");
        for (String no : dbNumbers) {
            Object[] param = new Object[10];
            params.add(param);
            //缺省补全
            if (!sourceNumbers.contains(no)) {
                // Undescribed field: not included, no new line, no blank, single-space prefix and
                // suffix, and replacement attribute 0.
                Object o = numberMappingId.get(no);
                param[0] = fid;
                param[1] = DB.genGlobalLongId();
                param[2] = ++size;
                param[3] = '0';
                param[4] = '0';
                param[5] = '0';
                param[6] = ' ';
                param[7] = ' ';
                param[8] =0;
                param[9] = o;
                continue;
            }
            AddressConfigInfo.AddressConfigFormat addressConfigFormat = formatMap.get(no);
            String fieldNumber = addressConfigFormat.getFieldNumber().toString().toLowerCase();
            param[0] = fid;
            param[1] = DB.genGlobalLongId();
            param[2] = ++size;
            param[3] = addressConfigFormat.getInclude();
            param[4] = addressConfigFormat.getNewLine();
            param[5] = addressConfigFormat.getContainblank();
            param[6] = addressConfigFormat.getPrefix();
            param[7] = addressConfigFormat.getSuffix();
            // Each described format must carry a replacement attribute; its number is resolved to
            // a cts_address_attr primary key with one query per format, and 0 is stored when no
            // such attribute exists.
            String number = addressConfigFormat.getAddressAttrReplace().getNumber();
            DynamicObject attr = BusinessDataServiceHelper.loadSingle("cts_address_attr", "", new QFilter("number", "=", number).toArray());
            if (attr != null) {
                param[8] = attr.getPkValue();
            }else{
                param[8] = 0;
            }
            param[9] = numberMappingId.get(fieldNumber);
        }
        String s = stringBuilder.toString();
        sqlParams.add(s);
        sqlParams.add(params);
        return sqlParams;
    }


    /**
     * 校验地址格式信息。
     * 规则：
     * -1. 名称不为空
     * -2. 国家存在；设为默认格式时，国家下不能已存在默认格式
     * -3. 行政级次为数字
     * -4. 结构和格式的字段编码不能为空
     * -5. 自定义标签、前缀、后缀长度确认
     *
     * @param addressConfigInfo
     * @return
     */
    private AddressCommitResult checkAddressConfigInfo(AddressConfigInfo addressConfigInfo) {
        // Collects errors into the result's map without stopping, except at the first null field
        // number in each list. It also normalises every struct and format flag to 0 or 1, mutating
        // the caller's objects.
        AddressCommitResult result = new AddressCommitResult();
        Map<String, String> errorMsg = result.getErrorMsg();
        ILocaleString addressName = addressConfigInfo.getAddressName();
        // A missing name is reported under the key "addressNumber".
        if (addressName == null) {
            String msg = ResManager.loadResFormat("不能为空", "InteServiceImpl_11", BOS_MSERVICE_INT, new Object[0]);
            errorMsg.put("addressNumber", msg);
        }
        List<Long> countryIds = addressConfigInfo.getCountryIds();
        // Every country id must exist. When the new format is marked default, a country that
        // already has a default format also adds an error; repeated errors of one kind overwrite
        // one another under the same key.
        for (int i = 0; i < countryIds.size(); i++) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(countryIds.get(i), BD_COUNTRY);
            if (dynamicObject == null) {
                String msg = ResManager.loadResFormat("国家不存在", "InteServiceImpl_14", BOS_MSERVICE_INT, new Object[0]);
                errorMsg.put(COUNTRY_ID, "【" + countryIds.get(i) + "】" + msg);
            } else {
                // getDefaultFormat is unboxed in the if below, so it must be non-null.
                Boolean defaultFormat = addressConfigInfo.getDefaultFormat();
                DynamicObject[] countries = null;
                if (defaultFormat) {
                    QFilter qFilter = new QFilter(IS_DEFAULT, "=", defaultFormat);
                    qFilter.and(COUNTRY, "=", countryIds.get(i));
                    countries = BusinessDataServiceHelper.load(CTS_ADDRESS_CONFIG, "", qFilter.toArray());
                }
                if (countries != null && countries.length != 0) {
                    String msg = ResManager.loadResFormat("国家下已经存在默认地址格式", "InteServiceImpl_18", BOS_MSERVICE_INT, new Object[0]);
                    errorMsg.put("defaultFormat", msg);
                }
            }
        }
        int level = addressConfigInfo.getLevel();
        // The regex is tested on the decimal text of an int, so only a negative level fails; for
        // example, -1 fails and 9 passes.
        if (!Pattern.compile("^[0-9]*$").matcher(level + "").find()) {
            String msg = ResManager.loadResFormat("行政级次为1-6级", "InteServiceImpl_16", BOS_MSERVICE_INT, new Object[0]);
            errorMsg.put(LEVEL, msg);
        }

        List<AddressConfigInfo.AddressConfigStruct> addressConfigStructs = addressConfigInfo.getAddressConfigStructs();
        for (int i =0 ; i< addressConfigStructs.size();i++) {
            AddressConfigInfo.AddressConfigStruct addressConfigStruct = addressConfigStructs.get(i);
            // Any non-zero flag becomes 1, so 5 is stored as 1 and 0 stays 0.
            addressConfigStruct.setMustInput(addressConfigStruct.getMustInput() == 0 ? 0:1);
            addressConfigStruct.setNewLine(addressConfigStruct.getNewLine() == 0 ? 0:1);
            addressConfigStruct.setShow(addressConfigStruct.getShow() ==0?0:1);
            AddressFieldEnum fieldNumber = addressConfigStruct.getFieldNumber();
            // The loop stops at the first null field number, so later struct entries are neither
            // normalised nor checked.
            if (fieldNumber == null) {
                String msg = ResManager.loadResFormat("不能为空", "InteServiceImpl_11", BOS_MSERVICE_INT, new Object[0]);
                errorMsg.put("fieldNumber", msg);
                break;
            }
            String defineTag = addressConfigStruct.getDefineTag();
            if (!StringUtils.isEmpty(defineTag)) {
                // A custom tag longer than 50 characters is rejected.
                if (defineTag.length() > fieldLength.get(DEFINE_TAG)) {
                    String msg = ResManager.loadResFormat("超长", "InteServiceImpl_13", BOS_MSERVICE_INT, new Object[0]);
                    errorMsg.put(DEFINE_TAG, msg);
                }
            }
        }
        List<AddressConfigInfo.AddressConfigFormat> addressConfigFormats = addressConfigInfo.getAddressConfigFormats();

        for (int i =0;i< addressConfigFormats.size();i++) {
            AddressConfigInfo.AddressConfigFormat addressConfigFormat = addressConfigFormats.get(i);
            // Same normalisation as the struct flags; prefix and suffix may each be at most 30
            // characters.
            addressConfigFormat.setContainblank(addressConfigFormat.getContainblank()==0?0:1);
            addressConfigFormat.setInclude(addressConfigFormat.getInclude() ==0 ?0:1);
            addressConfigFormat.setNewLine(addressConfigFormat.getNewLine()==0?0:1);
            String prefix = addressConfigFormat.getPrefix();
            if (StringUtils.isNotEmpty(prefix)) {
                if (prefix.length() > fieldLength.get(PREFIX)) {
                    String msg = ResManager.loadResFormat("超长", "InteServiceImpl_13", BOS_MSERVICE_INT, new Object[0]);
                    errorMsg.put(PREFIX, msg);
                }
            }
            String suffix = addressConfigFormat.getSuffix();
            if (StringUtils.isNotEmpty(suffix)) {
                if (suffix.length() > fieldLength.get(SUFFIX)) {
                    String msg = ResManager.loadResFormat("超长", "InteServiceImpl_13", BOS_MSERVICE_INT, new Object[0]);
                    errorMsg.put(SUFFIX, msg);
                }
            }
            // The null field number check comes after the prefix and suffix checks, so those are
            // still checked for the entry that stops the loop.
            AddressFieldEnum fieldNumber = addressConfigFormat.getFieldNumber();
            if (fieldNumber == null) {
                String msg = ResManager.loadResFormat("不能为空", "InteServiceImpl_11", BOS_MSERVICE_INT, new Object[0]);
                errorMsg.put("fieldNumber", msg);
                break;
            }
        }
        return result;
    }

    /**
     * 保存地址信息，并返回id，生成合并字符串
     *
     * @param addressInfo
     * @return
     */
    private Long saveAddressInfo(Map<String, Object> addressInfo) {
        // Builds and saves one cts_address row: ids, source, country, config, creator and time,
        // the free-text fields, the number, the composed display name and one division id per
        // level.
        DynamicObject address = BusinessDataServiceHelper.newDynamicObject(CTS_ADDRESS);
        Object country = addressInfo.get(COUNTRY);
        Object addressConfigId = addressInfo.get(ADDRESS_CONFIG_ID);
        Object fromForm = addressInfo.get(FROM_FORM);

        // The new id is used as both the primary key and the master id.
        long id = DB.genGlobalLongId();
        address.set(FID, id);
        address.set(MASTERID, id);
        address.set(SOURCE,fromForm);
        address.set(COUNTRY_ID, country);
        address.set("configid",addressConfigId);
        // The creator is the user of the current request.
        address.set(CREATOR_ID, RequestContext.get().getUserId());
        address.set(CREATE_TIME,new Date());

        // Keys missing from the input map are set to null on the record.
        for (int i = 0; i < fields.size() ;i++) {
            String fieldName = fields.get(i);
            address.set(fieldName,addressInfo.get(fieldName));
        }
        // A caller-supplied number is kept; otherwise the code rule for cts_address generates one
        // from a fresh empty object.
        Object number = addressInfo.get("number");
        if (number == null) {
            number = CodeRuleServiceHelper.getNumber(CTS_ADDRESS, BusinessDataServiceHelper.newDynamicObject(CTS_ADDRESS),null);
        }
        address.set("number", number);
        Object admindivision = addressInfo.get(ADMINDIVISION);
        // The division chain is resolved twice: once here for the per-level id columns, and again
        // inside the call on the next line to compose the name.
        Map<Integer, DynamicObject> adminDivisions = levelMapAdminDivision(admindivision);
        address.set(NAME, createAddressName(addressInfo, addressConfigId, country, this.levelMapAdminDivision(admindivision)));
        // Each level found sets its own column; for example, a chain of levels 1 to 3 sets
        // admindivisionid1, admindivisionid2 and admindivisionid3.
        for (Map.Entry<Integer, DynamicObject> entry: adminDivisions.entrySet()) {
            address.set( ADMINDIVISION_ID + entry.getKey(),entry.getValue().getPkValue());
        }
        SaveServiceHelper.save(new DynamicObject[]{address});
        return id;
    }


    /**
     * Composes the address text from the config's format entries in their stored order, keeping
     * only entries marked for inclusion. Each included entry contributes prefix, value, suffix,
     * then an optional space and an optional CRLF. For example, value "Main St" with suffix ","
     * and blank set gives "Main St, ".
     */
    private String createAddressName(Map<String, Object> addressInfo, Object addressConfigId, Object countryId, Map<Integer , DynamicObject> admindivisions) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(addressConfigId,CTS_ADDRESS_CONFIG);
        // The config id is assumed to load a record, because its format entries are read without a
        // null check.
        DynamicObjectCollection formatEntries = dynamicObject.getDynamicObjectCollection(FORMAT_ENTRY_ENTITY);
        StringBuilder builder = new StringBuilder();
        for (DynamicObject formatEntry: formatEntries) {
            Boolean isInclude = formatEntry.getBoolean(FORMATISINCLUDE);
            if (isInclude) {
                String formatprefix = formatEntry.getString(FORMATPREFIX);
                String formatsuffix = formatEntry.getString(FORMATSUFFIX);
                boolean containblank = formatEntry.getBoolean(CONTAINBLANK);
                String fieldValue = getFieldFormatValue(addressInfo, countryId, admindivisions, formatEntry);
                boolean formatisnewline = formatEntry.getBoolean(FORMATISNEWLINE);
                builder.append(formatprefix).append(fieldValue).append(formatsuffix).append(containblank?" ": "").append(formatisnewline?"\r\n":"");
         }
        }
        return builder.toString();
    }

    /**
     * Finds one entry's text. With a replacement attribute, its column is read from the country,
     * or from the division at the level given by the last digit of the entry's preconfig number.
     * Without one, the preconfig number picks the country name, a division name, or the raw
     * submitted value.
     */
    private String getFieldFormatValue(Map<String, Object> addressInfo, Object countryId, Map<Integer, DynamicObject> admindivisons, DynamicObject formatEntry) {
        String name = "";
        DynamicObject dynamicObject = null;
        dynamicObject = formatEntry.getDynamicObject(FORMAT_REPLACE_ATTR);
        if (dynamicObject != null) {
            String type =  dynamicObject.getString(TYPE);
            String columnname = dynamicObject.getString("columnname");
            // The country is loaded first and replaced by the division record unless the
            // attribute's type is "country".
            dynamicObject = BusinessDataServiceHelper.loadSingle(countryId,BD_COUNTRY);
            if (!type.equals("country")) {
                DynamicObject formatpreconfigid = formatEntry.getDynamicObject(FORMAT_PRECONFIG_ID);
                // For example, a preconfig number of admindivision2 selects the level-2 division
                // from the resolved chain.
                String number = formatpreconfigid.getString("number");
                String substring = number.substring(number.length() - 1);
                dynamicObject = admindivisons.get(Integer.parseInt(substring));
            }
            if (columnname.equals(NAME)||columnname.equals(DESCRIPTION)) {
                name = dynamicObject.getLocaleString(columnname).getLocaleValue();
            }
            name = dynamicObject.getString(columnname);
        }
        // This fallback serves entries without a replacement attribute.
        if (dynamicObject == null) {
            String number = formatEntry.getDynamicObject(FORMAT_PRECONFIG_ID).getString("number");
            // The country row uses the localised country name rather than any submitted text.
            if (number.equals(COUNTRY_ID)) {
                DynamicObject country = BusinessDataServiceHelper.loadSingle(countryId,BD_COUNTRY);
                name = country.getLocaleString("name").getLocaleValue();
            } else if (number.contains("admindivision")) {
                dynamicObject = admindivisons.get(Integer.valueOf(number.substring(number.length() - 1)));
                name = dynamicObject.getLocaleString(NAME).getLocaleValue();
            }else{
                // Any other field takes the submitted value's text, or an empty string when none
                // was given.
                name = addressInfo.get(number) == null ?"": addressInfo.get(number).toString();
            }
        }
        return name;
    }

    /**
     * 校验必填参数，判空
     * @param addressInfo
     * @return
     */
    private AddressCommitResult checkMustInputParams(Map<String, Object> addressInfo) {
        // The config id, source form and country must all be present; otherwise a single "empty"
        // error is recorded and nothing is looked up. When they are present, the country, the
        // config-country link and the optional division are each checked, and their errors
        // accumulate.
        AddressCommitResult addressCommitResult = new AddressCommitResult();
        Map<String, String> errorMsg = addressCommitResult.getErrorMsg();
        Object country = addressInfo.get(COUNTRY);
        Object source = addressInfo.get(FROM_FORM);
        Object admindivison = addressInfo.get(ADMINDIVISION);
        Object addressConfigId = addressInfo.get(ADDRESS_CONFIG_ID);
        if (addressConfigId != null && source != null && country != null) {
            //查询国家表
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(country, BD_COUNTRY);
            if (dynamicObject == null) {
                String msg = ResManager.loadResFormat("国家不存在", "InteServiceImpl_14", BOS_MSERVICE_INT, new Object[0]);
                errorMsg.put(COUNTRY,"【"+ country +"】"+msg);
            }
            //查询国家与地址配置表中对应关系
            String sql = "SELECT fid FROM t_cts_addrconfigcountry WHERE fid = ? AND fbasedataid = ? ";
            // The handler records the mismatch error itself when no link row with a positive fid
            // is read.
            DB.query(DBRoute.basedata, sql, new Object[]{addressConfigId, country}, rs -> {
                while (rs.next()) {
                    long fid = rs.getLong("fid");
                    if (fid > 0) return true;
                }
                String msg = ResManager.loadResFormat("不对应", "InteServiceImpl_17", BOS_MSERVICE_INT, new Object[0]);
                errorMsg.put(ADDRESS_CONFIG_ID, "【"+addressConfigId + "】 country【"+country+"】"+msg);
                return false;
            });
            if (admindivison != null) {
                //行政区划非必填，传入时检查是否存在且属于该国家
                QFilter filter = new QFilter(FID, "=", admindivison);
                // A division is accepted only if a bd_admindivision row has that id and belongs to
                // the submitted country.
                filter.and(COUNTRY,"=",country);
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(BD_ADMINDIVISION, "", filter.toArray());
                if (dynamicObjects == null || dynamicObjects.length == 0) {
                    String msg = ResManager.loadResFormat("国家下不存在对应的行政区划", "InteServiceImpl_15", BOS_MSERVICE_INT, new Object[0]);
                    errorMsg.put(ADMINDIVISION,"【" + country + "】"+msg+"【" + admindivison + "】");
                }
            }
        } else {
            String msg = ResManager.loadResFormat("不能为空", "InteServiceImpl_11", BOS_MSERVICE_INT, new Object[0]);
            errorMsg.put("empty", "formForm,country,addressConfigId "+msg);
        }
        return addressCommitResult;
    }

    /**
     * Checks the submitted fields against the config's structure entries. A required division
     * level demands a division; each free-text field then gets at most one error: missing while
     * required, present while hidden, or too long.
     */
    private AddressCommitResult checkAddressConfigParams(String addressConfigId, Map<String, Object> addressInfo, AddressCommitResult addressCommitResult) {
        // The id has already been shown to be linked to the country, but the record is still used
        // without a null check.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(addressConfigId, CTS_ADDRESS_CONFIG);
        DynamicObjectCollection structEntries = dynamicObject.getDynamicObjectCollection(STRUCT_ENTRY_ENTITY);
        Map<String, Boolean> fieldShowMap = new HashMap<>(16);
        Map<String, Boolean> fieldRequiredMap = new HashMap<>(16);
        // 暂用来装载行政区划信息,以及是否必选
        LinkedHashMap<String, Boolean> adminHashMap = new LinkedHashMap<>();
        // Show and required flags are keyed by the entry's preconfig number, which matches the
        // names in fields and the division numbers.
        for (DynamicObject entry :structEntries) {
            Boolean structisshow = entry.getBoolean(STRUCT_ISSHOW);
            Boolean structisrequired = entry.getBoolean(STRUCT_ISREQUIRED);
            String number = entry.getDynamicObject(STRUCT_PRECONFIGID).getString("number");
            if (number.contains("admindivision")) {
                adminHashMap.put(number,structisrequired);
            }
            fieldShowMap.put(number,structisshow);
            fieldRequiredMap.put(number,structisrequired);
        }
        Map<String, String> errorMsg = addressCommitResult.getErrorMsg();
        // 判空 行政区划
        Collection<Boolean> values = adminHashMap.values();
        // Only the lowest division is submitted, so one required division level is enough to make
        // the division itself mandatory.
        if (values.contains(Boolean.TRUE)&& addressInfo.get(ADMINDIVISION)==null) {
            String msg = ResManager.loadResFormat("不能为空", "InteServiceImpl_11", BOS_MSERVICE_INT, new Object[0]);
            errorMsg.put(ADMINDIVISION, msg);
        }
        // 其它
        for (int i = 0; i < fields.size() ;i++) {
            // Every name in fields needs a structure entry in the config, because show and require
            // are unboxed below.
            String field = fields.get(i);
            Boolean show = fieldShowMap.get(field);
            Boolean require = fieldRequiredMap.get(field);
            Object value = addressInfo.get(field);
            // Whitespace-only text counts as missing for a shown, required field.
            if (show && require) {
                if (value ==null || StringUtils.isBlank(value.toString())) {
                    String msg = ResManager.loadResFormat("不能为空", "InteServiceImpl_11", BOS_MSERVICE_INT, new Object[0]);
                    errorMsg.put(field,msg);
                    continue;
                }
            }
            // A hidden field must not be sent at all; even an empty string is rejected.
            if (!show) {
                if (value != null) {
                    String msg = ResManager.loadResFormat("需要为空", "InteServiceImpl_12", BOS_MSERVICE_INT, new Object[0]);
                    errorMsg.put(field,msg);
                    continue;
                }
            }
            // Length is checked only for values that passed the earlier checks; for example, a
            // floor of "12345678901" fails with its field name before the message.
            if (value != null ) {
                int length = value.toString().length();
                if (length > fieldLength.get(field)) {
                    String msg = ResManager.loadResFormat("超长", "InteServiceImpl_13", BOS_MSERVICE_INT, new Object[0]);
                    errorMsg.put(field,field+msg);
                    continue;
                }
            }
        }
        return addressCommitResult;
    }

    /**
     * 将admindivision对象及其所有父级按级次放到map中.
     * @param admindivision
     * @return
     */
    private Map<Integer, DynamicObject> levelMapAdminDivision(Object admindivision) {
        // Walks from the given division up through its parents, keying each record by its level;
        // for example, district level 3, city level 2 and province level 1 give keys 1, 2 and 3.
        // Null input returns an empty map.
        Map<Integer, DynamicObject> adminDivisions = new HashMap<>(16);
        if (admindivision == null) {
            return adminDivisions;
        }
        // The starting division must load; its level and parent are read without a null check.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(admindivision, BD_ADMINDIVISION);
            int level = dynamicObject.getInt(LEVEL);
            adminDivisions.put(level,dynamicObject);
            DynamicObject parentObject = dynamicObject.getDynamicObject(PARENT);
            Object parent = parentObject == null ? null : parentObject.getPkValue();
            // The walk stops at a record with no parent or at a parent id that does not load; if
            // two records share a level, the one higher in the chain replaces the other.
            while ( parent != null ) {
                dynamicObject = BusinessDataServiceHelper.loadSingle(parent,BD_ADMINDIVISION);
                if (dynamicObject == null) {
                    break;
                }
                level = dynamicObject.getInt(LEVEL);
                adminDivisions.put(level,dynamicObject);
                parent = dynamicObject.getDynamicObject(PARENT);
                if (parent != null) {
                    parent = ((DynamicObject) parent).getPkValue();
                }
            }
        return adminDivisions;
    }

}
