/*
 * Synchronizes incoming license content maps into lic_license records and their per-group detail
 * rows, then reconciles user license group rows and legal-person assignments against the new
 * totals. saveOrUpdateLicInfo drives everything: for each map it caches an expiry time, collects
 * module names, then takes the private-cloud path (load by product instance code, update or
 * insert) or the public-cloud path (update a matching license, or insert a new one and recount
 * users). The update helpers remove the group numbers they handle from a shared set, so
 * saveLicDetail adds rows only for numbers left over. Groups whose users no longer fit are
 * collected as ids in the caller's result map, which analysisExceptionLicense turns into a
 * message. After all maps come the temporary-license cache flag, the legal-person usage check,
 * clearing of feature group apps and, on a change to version 4.0, the user group data migration.
 */
package kd.bos.license;

import com.alibaba.fastjson.JSONObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.service.util.LicenseServiceUtil;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Holds no state besides the caller's result map, which carries the exception group ids and the
 * message out of the run.
 */
public class LicenseUpdateService {

    /**
     * Loads the detail entry rows with their counts and nested group apps, so the update paths can
     * change existing rows in place instead of rebuilding the license.
     */
    private static final String SELECT_LICENSE_FIELDS = "softwarename,prodinstcode,productno,type,activedate,expdate,industry,productversion,prodid,lic_licensedetail.group,lic_licensedetail.totalcount,lic_licensedetail.assignedcount,lic_licensedetail.remaincount,licensegroupapps,licensegroupapps.bizapp";
    /**
     * group.number is the key used to bucket user rows by group; syncstatus is read and rewritten
     * when a group's users are marked synced or in error.
     */
    private static final String SELECT_USER_LIC_FIELDS = "user,group.number,syncstatus";
    /**
     * Value of regUsers that marks a temporary license; for such licenses assigned counts are
     * taken from synced user rows rather than from the groupCount argument.
     */
    private static final String MCTEMPORARYLICENSE = "MCTEMPORARYLICENSE";

    private static final String PROP_REMAINCOUNT = "remaincount";

    private static final String PROP_ASSIGNEDCOUNT = "assignedcount";

    private static final String PROP_TOTALCOUNT = "totalcount";

    private static final String PROP_GROUP = "group";

    private static final String PROP_EXPDATE = "expdate";

    private static final String PROP_PROD = "prodid";

    private static final String PROP_BIZAPP = "bizapp";

    private static final String ENTITY_USER_LIC_GROUP = "lic_userlicensegroup";

    private static final String ENTITY_LICENSE = "lic_license";

    private static final String ENTITY_LICENSE_DETAIL = "lic_licensedetail";

    private static final String ENTITY_LICENSE_GROUP_APPS = "licensegroupapps";

    private static final String PROP_NUMBER = "number";

    private static final String PROP_SYNC_STATUS = "syncstatus";

    private static final Log logger = LogFactory.getLog(LicenseUpdateService.class);

    /**
     * Caller-owned map: exceptionGroupIds (a Set of group ids as strings) gathers failing groups
     * during the run, exceptionGroupMsg receives the text built from them.
     */
    private Map<String, Object> result;

    /**
     * Seeds both keys before any update runs, since every path that flags a group casts the stored
     * set and adds to it.
     */
    public LicenseUpdateService(Map<String, Object> result) {
        result.put("exceptionGroupMsg", "");
        result.put("exceptionGroupIds", new HashSet<>(16));
        this.result = result;
    }

    /**
     * licGroupInfo maps group number to group id, groupAll maps number to licensed total,
     * groupCount maps number to assigned count and groupModules maps number to module numbers;
     * returns one product instance code per processed map, plus one for each further license
     * matched in the public-cloud loop.
     */
    public List<String> saveOrUpdateLicInfo(List<Map<String, Object>> contentMaps,
                                            Map<String, Long> licGroupInfo,
                                            Map<String, Object> groupAll,
                                            Map<String, Integer> groupCount,
                                            Map<String, Set<String>> groupModules) throws ParseException {
        List<String> productInstCodes = new ArrayList<>(contentMaps.size());
        boolean isTemporaryLicense = true;
        // All licenses are loaded with no filter; they supply the stored version and, in public
        // cloud, the candidates matched by product instance code.
        DynamicObject[] licenses = BusinessDataServiceHelper.load(ENTITY_LICENSE, SELECT_LICENSE_FIELDS, null);
        String srcVer = "";
        String desVer = "";
        // srcVer ends as the version of the last loaded license, or stays empty when there are
        // none.
        if (licenses != null && licenses.length > 0) {
            for (DynamicObject licenseObj : licenses) {
                // 转换前的版本
                srcVer = licenseObj.getString("productversion");
            }
        }
        for (Map<String, Object> contentMap : contentMaps) {
            // A createDate that fails to parse throws here and stops the remaining maps; maps
            // processed earlier are already saved.
            putLicExpireTimeCache(contentMap);
            // desVer ends as the last non-null productVersion among the maps.
            Object versionObj = contentMap.get("productVersion");
            if (versionObj != null) {
                // 转换后的版本
                desVer = versionObj.toString();
            }
            // Stays true only while every map carries the temporary marker; one ordinary map makes
            // the whole batch non-temporary, and an empty list leaves it true.
            isTemporaryLicense = isTemporaryLicense && MCTEMPORARYLICENSE.equals(contentMap.get("regUsers"));
            String productInstanceID = contentMap.get("productInstanceID").toString();
            Object moduleDetails = contentMap.get("moduleDetails");

            // moduleDetails is a JSON array; each element's moduleName becomes a group number, so
            // [{"moduleName":"A"},{"moduleName":"B"},{}] yields {A, B}.
            List<Map<String, Object>> moduleList = (List<Map<String, Object>>) JSONObject
                    .parseObject(moduleDetails.toString(), List.class);

            // This set is handed to the update helpers, which remove numbers already present on
            // the license; only what remains becomes new detail rows.
            Set<String> licenseDetail = new HashSet<>(moduleList.size());
            for (Map<String, Object> moduleInfo : moduleList) {
                if (moduleInfo != null && moduleInfo.get("moduleName") != null) {
                    String moduleName = moduleInfo.get("moduleName").toString();
                    licenseDetail.add(moduleName);
                }
            }

            // Any tenant type string other than a case-insensitive "true" is treated as private
            // cloud.
            if (!Boolean.parseBoolean(LicenseServiceHelper.getPubTenantType())) {
                productInstCodes.add(updatePrivateCloudLic(contentMap, licGroupInfo, groupAll, groupCount,
                        licenseDetail, groupModules).toString());
            } else {
                // With no license stored yet, the new one is inserted with the supplied counts and
                // no user rows are recounted.
                if (licenses == null || licenses.length == 0) {
                    insertLicense(contentMap, licGroupInfo, groupAll, groupCount, licenseDetail, groupModules);
                    productInstCodes.add(productInstanceID);
                    continue;
                }
                boolean isFound = false;
                // The loop does not stop at the first match, so every license with the same code
                // is updated and listed.
                for (DynamicObject license : licenses) {
                    String prodInstCode = license.getString("prodinstcode");
                    if (null != productInstanceID && productInstanceID.equals(prodInstCode)) {
                        updatePubCloudLic(contentMap, licGroupInfo, groupAll, license, licenseDetail, groupModules);
                        productInstCodes.add(productInstanceID);
                        isFound = true;
                    }
                }
                // No stored license has this code: the product was exchanged, so a new license is
                // inserted and existing user assignments are checked against it.
                if (!isFound) {
                    pubCloudExchangeLicenseProduct(contentMap, licGroupInfo, groupAll, groupCount, licenseDetail, groupModules);
                    productInstCodes.add(productInstanceID);
                }
            }
        }
        // One flag is cached for the whole batch, after all maps are processed.
        updateTempLicCache(isTemporaryLicense);

        // 是否启用法人组织分配，根据法人的分配和使用信息，更新分配的信息
        if (LicenseServiceUtil.isEnableLegalPersonAssign()) {
            // Errors in this block are logged and swallowed, so the license data saved above stays
            // in place.
            try {
                Set<String> exceptionData = new HashSet<>(16);

                //用来存放法人使用许可信息
                Map<String, Integer> usedMap = new HashMap<>();
                // Counts synced rows (status '1') per legal person and group; three rows for org
                // 100 and group 7 give the key "100_7" with value 3.
                String sql = "SELECT FORGID ORGID, FGROUPID GROUPID, count(1) ucount FROM T_LIC_USERLICENSEGROUP ulg WHERE FSYNCSTATUS = '1' GROUP BY FORGID, FGROUPID";
                DB.query(DBRoute.base, sql,
                        k -> {
                            while (k.next()) {
                                Long legalPersonId = k.getLong("ORGID");
                                Long groupId = k.getLong("GROUPID");
                                Integer count = k.getInt("ucount");
                                usedMap.put(legalPersonId + "_" + groupId, count);
                            }
                            return true;
                        });

                DynamicObject[] legalPersonAssign = BusinessDataServiceHelper
                        .load("lic_legalassign", "group, org, assignednum, usednum", null);

                if ((legalPersonAssign != null) && (legalPersonAssign.length > 0)) {
                    for (DynamicObject dynamicObject : legalPersonAssign) {
                        Long groupId = dynamicObject.getLong("group_id");
                        Long legalPersonId = dynamicObject.getLong("org_id");
                        int assignedNum = dynamicObject.getInt("assignednum");

                        String key = legalPersonId + "_" + groupId;

                        Integer usedNum = usedMap.get(key);

                        // The used count is stored only when it is within the assigned number;
                        // when it exceeds it (assigned 2, used 3) or no synced rows exist for the
                        // pair, usednum becomes 0 and the pair is flagged.
                        if ((usedNum != null) && (assignedNum >= usedNum)) {
                            dynamicObject.set("usednum", usedNum);
                        } else {
                            dynamicObject.set("usednum", 0);
                            exceptionData.add(key);
                        }

                        // Removing matched keys leaves in usedMap only pairs that have users but
                        // no assignment record; those are flagged as well below.
                        usedMap.remove(key);
                    }

                    SaveServiceHelper.save(legalPersonAssign);
                }

                exceptionData.addAll(usedMap.keySet());
                if (!exceptionData.isEmpty()) {
                    List<Object[]> param = new ArrayList<>(16);

                    for (String str : exceptionData) {
                        // The key is split back into org id and group id, in the order it was
                        // built.
                        String[] split = str.split("_");
                        Object[] sqlParam = new Object[] { Long.valueOf(split[0]), Long.valueOf(split[1]) };
                        param.add(sqlParam);
                    }

                    if (!param.isEmpty()) {
                        // Every user row of each flagged pair gets status '3', in one batch.
                        sql = "UPDATE T_LIC_USERLICENSEGROUP SET FSYNCSTATUS = '3' WHERE FORGID = ? AND FGROUPID = ?";
                        DB.executeBatch(DBRoute.base, sql, param);
                    }
                }
            } catch (Exception e) {
                logger.error("LicenseUpdateService.saveOrUpdateLicInfo() update t_lic_legalassign error.", e);
            }
        }

        // 清除功能分组（406除外）内的应用数据
        clearFeatureGroupApps();

        // 版本升级到4.0时，升级分组数据
        if (desVer.equals("4.0") && !srcVer.equals(desVer)) {
            updateUserLicenseData4V4();
        }

        return productInstCodes;
    }

    /**
     * Removes group app rows under detail entries whose group has type '2', except group 406; it
     * runs after the license saves, so rows rebuilt in this sync for those groups are removed too.
     * Failure is only logged.
     */
    private void clearFeatureGroupApps() {
        String sql = "DELETE FROM T_LIC_LICENSEGROUPAPPS WHERE FENTRYID IN " +
                "(SELECT FENTRYID FROM T_LIC_LICENSEDETAIL WHERE FGROUPID IN " +
                "(SELECT FID FROM T_LIC_GROUP WHERE FTYPE = '2' AND FID <> 406)) ";
        try {
            DB.execute(DBRoute.base, sql);
        } catch (Exception e) {
            logger.error("LicenseUpdateService.clearFeatureGroupApps() error", e);
        }
    }

    /**
     * A backup failure is logged but does not stop the migration that follows. The remapping
     * updates set status '2' on moved rows and must run before the final delete, because remapping
     * can give a user two rows in one target group, for example rows in groups 4 and 5 both
     * becoming 401.
     */
    private void updateUserLicenseData4V4() {
        LicenseServiceHelper.addLog("同步许可", "执行4.0许可数据升级");
        try {
            // The backup table is emptied first, so it holds only the snapshot of this run.
            String sql = "DELETE FROM T_LIC_USERLICENSEGROUPBAK";
            DB.execute(DBRoute.base, sql);
            sql = "INSERT INTO T_LIC_USERLICENSEGROUPBAK(FID, FUSERID, FGROUPID, FSYNCSTATUS, FORGID) " +
                    "SELECT FID, FUSERID, FGROUPID, FSYNCSTATUS, FORGID FROM T_LIC_USERLICENSEGROUP ";
            DB.execute(DBRoute.base, sql);
        } catch (Exception e) {
            logger.error("LicenseUpdateService.updateUserLicenseData4V4() error", e);
            LicenseServiceHelper.addLog("同步许可", "执行4.0许可数据升级前的数据备份异常，请检查用户许可分组数据。");
        }
        try {
            String sql = "UPDATE T_LIC_USERLICENSEGROUP SET FGROUPID = 13, FSYNCSTATUS = '2' WHERE FGROUPID = 40 ";
            DB.execute(DBRoute.base, sql);

            sql = "UPDATE T_LIC_USERLICENSEGROUP SET FGROUPID = 401, FSYNCSTATUS = '2' WHERE FGROUPID IN(4, 5, 23, 104, 89, 25, 111, 116) ";
            DB.execute(DBRoute.base, sql);

            sql = "UPDATE T_LIC_USERLICENSEGROUP SET FGROUPID = 406, FSYNCSTATUS = '2' WHERE FGROUPID IN(34, 87, 88) ";
            DB.execute(DBRoute.base, sql);

            // FUSERTYPE is a comma-separated list; the four patterns match a '3' that stands
            // alone, first, last or in the middle, without matching values such as '13' or '31'.
            sql = "UPDATE T_LIC_USERLICENSEGROUP SET FGROUPID = 412, FSYNCSTATUS = '2' WHERE FGROUPID = 9 " +
                    "AND FUSERID IN (SELECT FID FROM T_SEC_USER WHERE (FUSERTYPE = '3' ) " +
                    "OR (FUSERTYPE LIKE '3,%') OR (FUSERTYPE LIKE '%,3') OR (FUSERTYPE LIKE '%,3,%')) ";
            DB.execute(DBRoute.base, sql);

            // Keeps the row with the lowest FID for each user and group; the derived table T lets
            // the delete read from the same table it deletes from, which some databases refuse in
            // a direct subquery.
            sql = "DELETE FROM T_LIC_USERLICENSEGROUP WHERE FID NOT IN " +
                    "(SELECT FID FROM (SELECT MIN(FID) FID FROM T_LIC_USERLICENSEGROUP GROUP BY FUSERID, FGROUPID)T) ";
            DB.execute(DBRoute.base, sql);
        } catch (Exception e) {
            logger.error("LicenseUpdateService.updateUserLicenseData4V4() error", e);
            LicenseServiceHelper.addLog("同步许可", "执行4.0许可数据升级异常，请检查用户许可分组数据。");
        }
    }

    /**
     * A cache write failure is only logged and does not affect the saved licenses.
     */
    private void updateTempLicCache(boolean isTemporaryLicense) {
        try {
            String type4isTemporaryLicense = LicenseCacheMrg.getType4isTemporaryLicense();
            LicenseCacheMrg.putCache(type4isTemporaryLicense, "isTemLic", isTemporaryLicense ? "1" : "0");
        } catch (Exception e) {
            logger.error("更新临时许可缓存标记异常", e);
        }
    }

    /**
     * Inserts the new license first, then matches each of its detail rows to the users already
     * assigned to that group number. Groups with more users than the new total get status 3 and
     * their id flagged; the rest get recounted detail figures and status 1. The license is saved
     * again, then groups with users but no detail row are flagged too.
     */
    private void pubCloudExchangeLicenseProduct(Map<String, Object> contentMap,
                                                Map<String, Long> licGroupInfo,
                                                Map<String, Object> groupAll,
                                                Map<String, Integer> groupCount,
                                                Set<String> licenseGroupDetail,
                                                Map<String, Set<String>> groupModules) throws ParseException {
        DynamicObject license = insertLicense(contentMap, licGroupInfo, groupAll, groupCount, licenseGroupDetail, groupModules);
        // Loaded after the insert; keyed by group number, holding every user license group row.
        Map<String, List<DynamicObject>> userLicGroupMap = getUserLicGroupFromDB();

        // 只保存变更状态之后的
        List<DynamicObject> needUpdateSynStatusGroupList = new ArrayList<>(10);
        DynamicObjectCollection dynamicObjectCollection = license.getDynamicObjectCollection(ENTITY_LICENSE_DETAIL);
        for (DynamicObject licenseDetail : dynamicObjectCollection) {
            // Detail rows of a fresh insert carry the group as a raw id, so the number is found by
            // reverse lookup; rows whose id is unknown are skipped.
            String number = getLicenseGroupNumberById(licGroupInfo, licenseDetail.get(PROP_GROUP));
            if (null == number) {
                continue;
            }
            // Removing the bucket leaves in the map only groups that have no row on the new
            // license, which updateUserLicenseSynStatus flags afterwards.
            List<DynamicObject> userLicenseGroups = userLicGroupMap.remove(number);
            if (CollectionUtils.isEmpty(userLicenseGroups)) {
                continue;
            }
            int assignedCount = userLicenseGroups.size();
            int newTotal = licenseDetail.getInt(PROP_TOTALCOUNT);
            // With total 5 and 7 assigned users, all 7 rows get status 3 and the detail keeps the
            // figures written by insertLicense.
            if (assignedCount > newTotal) { // 设置异常分组
                setUserLicGroupSynStatus(userLicenseGroups, needUpdateSynStatusGroupList, 3);
                Set<String> groupIds = (HashSet<String>) result.get("exceptionGroupIds");
                Object id = licGroupInfo.get(number);
                if (null != id) {
                    groupIds.add(id.toString());
                }
                continue;
            }
            // With total 10 and 4 users, assigned becomes 4 and remaining 6.
            licenseDetail.set(PROP_ASSIGNEDCOUNT, assignedCount);
            licenseDetail.set(PROP_REMAINCOUNT, newTotal - assignedCount);
            setUserLicGroupSynStatus(userLicenseGroups, needUpdateSynStatusGroupList, 1);
        }

        // 保存变更的许可明细
        SaveServiceHelper.save(license.getDataEntityType(), new DynamicObject[]{license});
        updateUserLicenseSynStatus(licGroupInfo, userLicGroupMap, needUpdateSynStatusGroupList);
        analysisExceptionLicense();
    }

    /**
     * Linear search of licGroupInfo for the entry whose id equals the group, given as a raw Long
     * or as a loaded group object; Long.equals matches only a Long, so other types, or a group
     * that is neither, return null.
     */
    private String getLicenseGroupNumberById(Map<String, Long> licGroupInfo, Object group) {
        Object groupId = null;
        if (group instanceof Long) {
            groupId = group;
        } else if (group instanceof DynamicObject) {
            groupId = ((DynamicObject) group).get("id");
        }
        Set<Map.Entry<String, Long>> entries = licGroupInfo.entrySet();
        for (Map.Entry<String, Long> entry : entries) {
            if (entry.getValue().equals(groupId)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Every group still in the map has no row on the license: its users get status 3 and its id is
     * flagged when licGroupInfo knows the number. All changed rows, including those passed in, are
     * then saved in one call.
     */
    private void updateUserLicenseSynStatus(Map<String, Long> licGroupInfo,
                                            Map<String, List<DynamicObject>> userLicGroupMap,
                                            List<DynamicObject> updateList) {
        if (!userLicGroupMap.isEmpty()) {
            for (Map.Entry<String, List<DynamicObject>> entry : userLicGroupMap.entrySet()) {
                String key = entry.getKey();
                List<DynamicObject> value = entry.getValue();
                if (CollectionUtils.isEmpty(value)) {
                    continue;
                }
                setUserLicGroupSynStatus(value, updateList, 3);
                Set<String> groupIds = (HashSet<String>) result.get("exceptionGroupIds");
                Long groupId = licGroupInfo.get(key);
                if (null != groupId) {
                    groupIds.add(groupId.toString());
                }
            }
        }
        if (CollectionUtils.isNotEmpty(updateList)) {
            SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Looks up the license by this map's product instance code and updates the first one found, or
     * inserts a new one; returns the code object for the caller's list.
     */
    private Object updatePrivateCloudLic(Map<String, Object> contentMap,
                                         Map<String, Long> licGroupInfo,
                                         Map<String, Object> groupAll,
                                         Map<String, Integer> groupCount,
                                         Set<String> licenseGroupDetail,
                                         Map<String, Set<String>> groupModules) throws ParseException {
        Object productInstanceID = contentMap.get("productInstanceID");
        QFilter productInsFilter = new QFilter("prodinstcode", "=", productInstanceID);

        DynamicObject[] licenses = BusinessDataServiceHelper.load(ENTITY_LICENSE, SELECT_LICENSE_FIELDS, productInsFilter.toArray());
        if (licenses == null || licenses.length == 0) {
            insertLicense(contentMap, licGroupInfo, groupAll, groupCount, licenseGroupDetail, groupModules);
        } else {
            DynamicObject license = licenses[0];
            setLicenseProperties(license, contentMap);
            // Unlike the batch flag, this decides per map whether counts come from synced user
            // rows.
            boolean isTemporaryLicense = MCTEMPORARYLICENSE.equals(contentMap.get("regUsers"));
            // Existing rows must be updated first because that step removes their numbers from
            // licenseGroupDetail; saveLicDetail then adds only the new numbers and saves the
            // license.
            updateLicAllotNumInfo(licGroupInfo, groupAll, groupCount, license, isTemporaryLicense, licenseGroupDetail, groupModules);
            saveLicDetail(groupAll, licGroupInfo, groupCount, license, isTemporaryLicense, licenseGroupDetail, groupModules);
        }
        return productInstanceID;
    }

    /**
     * Updates a matched public-cloud license: rows for groups absent from the new totals are
     * dropped and their users flagged, kept rows are recounted against their assigned users, and
     * group numbers not yet on the license are added by saveLicDetail.
     */
    private void updatePubCloudLic(Map<String, Object> contentMap,
                                   Map<String, Long> licGroupInfo,
                                   Map<String, Object> groupAll,
                                   DynamicObject license,
                                   Set<String> licenseGroupDetail,
                                   Map<String, Set<String>> groupModules) throws ParseException {
        setLicenseProperties(license, contentMap);

        // Application records of type '0' are merged into the fixed entries from initailizeRel,
        // giving each app number its set of ids.
        DynamicObject[] bizapps = BusinessDataServiceHelper.load("bos_devportal_bizapp", "id, number",
                new QFilter("type", "=", "0").toArray());

        Map<String, Set<String>> appNum2PK = new HashMap<>(bizapps.length);

        initailizeRel(appNum2PK);

        for (DynamicObject bizapp : bizapps) {
            String appNum = bizapp.getString("number");
            String appId = bizapp.getPkValue().toString();
            appNum2PK.computeIfAbsent(appNum, k -> new HashSet<>(2)).add(appId);
        }

        // 分组编码-用户分组明细
        Map<String, List<DynamicObject>> userLicGroupMap = getUserLicGroupFromDB();

        // 只保存变更状态之后的
        List<DynamicObject> needUpdateSynStatusGroupList = new ArrayList<>(10);

        DynamicObjectCollection dynamicObjectCollection = license.getDynamicObjectCollection(ENTITY_LICENSE_DETAIL);
        Iterator<DynamicObject> iterator = dynamicObjectCollection.iterator();
        while (iterator.hasNext()) {
            DynamicObject licenseDetail = iterator.next();
            // Detail rows without a group are left on the license unchanged.
            DynamicObject group = licenseDetail.getDynamicObject(PROP_GROUP);
            if (null == group) {
                continue;
            }
            String number = group.getString(PROP_NUMBER);
            // Removing the number stops saveLicDetail from adding a second row for this group.
            licenseGroupDetail.remove(number);
            // The bucket is taken out of the map; groups whose users have no row on this license
            // are not touched in this path.
            List<DynamicObject> dynamicObjects = userLicGroupMap.remove(number);
            // The group is not in the new totals: its row is removed from the license, its users
            // get status 3 and its id is flagged.
            if (Objects.isNull(groupAll.get(number))) { // 该分组在许可中不存在，将用户分组状态改为异常
                iterator.remove();
                setUserLicGroupSynStatus(dynamicObjects, needUpdateSynStatusGroupList, 3);
                Set<String> groupIds = (HashSet<String>) result.get("exceptionGroupIds");
                groupIds.add(group.getPkValue().toString());
                continue;
            }
            // Groups that licGroupInfo does not know are kept as they are.
            Long currGroupId = licGroupInfo.get(number);
            if (Objects.isNull(currGroupId)) {
                continue;
            }
            updatePubCloudLicDetail(groupAll, needUpdateSynStatusGroupList, licenseDetail, number,
                    dynamicObjects, currGroupId.toString(), groupModules, appNum2PK);
        }

        if (CollectionUtils.isNotEmpty(needUpdateSynStatusGroupList)) {
            SaveServiceHelper.save(needUpdateSynStatusGroupList.toArray(new DynamicObject[0]));
        }

        // 保存新的分组许可
        boolean isTemporaryLicense = MCTEMPORARYLICENSE.equals(contentMap.get("regUsers"));

        // An empty groupCount means new rows start with 0 assigned, unless the license is
        // temporary and counts come from synced user rows.
        saveLicDetail(groupAll, licGroupInfo, Collections.emptyMap(), license, isTemporaryLicense, licenseGroupDetail, groupModules);
        analysisExceptionLicense();
    }

    /**
     * Recounts one kept detail row from the new total and the users assigned to its group, then
     * rebuilds the row's app list from the group's modules.
     */
    private void updatePubCloudLicDetail(Map<String, Object> groupAll,
                                         List<DynamicObject> needUpdateSynStatusGroupList,
                                         DynamicObject licenseDetail, String number,
                                         List<DynamicObject> userLicGroups, String currGroupId,
                                         Map<String, Set<String>> groupModules, Map<String, Set<String>> appNum2PK) {
        Object synCount = groupAll.get(number);
        if (Objects.isNull(synCount)) {
            // 该分组在许可中不存在，将用户分组状态改为异常
            setUserLicGroupSynStatus(userLicGroups, needUpdateSynStatusGroupList, 3);
            licenseDetail.set(PROP_TOTALCOUNT, 0);
            licenseDetail.set(PROP_ASSIGNEDCOUNT, 0);
            licenseDetail.set(PROP_REMAINCOUNT, 0);
            Set<String> groupIds = (HashSet<String>) result.get("exceptionGroupIds");
            groupIds.add(currGroupId);
            return;
        }
        int assignedCount = CollectionUtils.isNotEmpty(userLicGroups) ? userLicGroups.size() : 0;
        // Totals are stored as objects and parsed here; a non-numeric value throws
        // NumberFormatException.
        int newTotal = Integer.parseInt(synCount.toString());
        // With total 3 and 5 users, the row gets total 3 with assigned and remaining 0, and all 5
        // users get status 3.
        if (assignedCount > newTotal) {
            // 许可中少于已分配数，将用户分组状态改为异常
            setUserLicGroupSynStatus(userLicGroups, needUpdateSynStatusGroupList, 3);
            licenseDetail.set(PROP_TOTALCOUNT, newTotal);
            licenseDetail.set(PROP_ASSIGNEDCOUNT, 0);
            licenseDetail.set(PROP_REMAINCOUNT, 0);
            Set<String> groupIds = (HashSet<String>) result.get("exceptionGroupIds");
            groupIds.add(currGroupId);
            return;
        }
        // With total 5 and 2 users, the users get status 1 and the row gets assigned 2, remaining
        // 3.
        setUserLicGroupSynStatus(userLicGroups, needUpdateSynStatusGroupList, 1);
        licenseDetail.set(PROP_TOTALCOUNT, newTotal);
        licenseDetail.set(PROP_ASSIGNEDCOUNT, assignedCount);
        licenseDetail.set(PROP_REMAINCOUNT, newTotal - assignedCount);

        DynamicObjectCollection licGroupApps = licenseDetail.getDynamicObjectCollection(ENTITY_LICENSE_GROUP_APPS);
        DynamicObjectType licGroupAppsType = licGroupApps.getDynamicObjectType();
        // The app list is cleared and rebuilt, so apps of modules that left the group disappear.
        licGroupApps.clear();

        Set<String> modules = groupModules.get(number);
        for (String module : modules) {
            // Module numbers are lowercased to match app numbers; module "DPA" finds the two fixed
            // ids under "dpa".
            Set<String> appIds = appNum2PK.get(module.toLowerCase());
            if (appIds == null || appIds.isEmpty()) {
                continue;
            }
            for (String appId : appIds) {
                DynamicObject licGroupAppObj = new DynamicObject(licGroupAppsType);
                licGroupAppObj.set(PROP_BIZAPP, appId);
                licGroupApps.add(licGroupAppObj);
            }
        }
    }

    /**
     * Only rows whose status differs from the target are changed and appended, so updateList holds
     * just changed rows and a repeat call adds nothing twice; returns whether any row changed,
     * false for a null or empty list.
     */
    private boolean setUserLicGroupSynStatus(List<DynamicObject> userLicGroups,
                                             List<DynamicObject> updateList, int targetStatus) {
        if (CollectionUtils.isEmpty(userLicGroups)) {
            return false;
        }
        boolean needResetAssignedCountNum = false;
        for (DynamicObject userLicGroup : userLicGroups) {
            if (targetStatus != userLicGroup.getInt(PROP_SYNC_STATUS)) { // 状态有变更，才进行保存，最终只保存状态变化的数据
                needResetAssignedCountNum = true;
                userLicGroup.set(PROP_SYNC_STATUS, targetStatus);
                updateList.add(userLicGroup);
            }
        }
        return needResetAssignedCountNum;
    }

    /**
     * Loads every user license group row and buckets it by group number; rows without a number
     * collect under a null key.
     */
    private Map<String, List<DynamicObject>> getUserLicGroupFromDB() {
        DynamicObject[] userLicGroups = BusinessDataServiceHelper
                .load(ENTITY_USER_LIC_GROUP, SELECT_USER_LIC_FIELDS, null);
        Map<String, List<DynamicObject>> userLicGroupMap = new HashMap<>(16);
        if (userLicGroups != null && userLicGroups.length > 0) {
            for (DynamicObject userLicGroup : userLicGroups) {
                String number = userLicGroup.getString("group.number");
                List<DynamicObject> dynamicObjects = userLicGroupMap.computeIfAbsent(number, k -> new ArrayList<>(0));
                dynamicObjects.add(userLicGroup);
            }
        }
        return userLicGroupMap;
    }

    /**
     * Cuts createDate to its day, adds three months and caches the result as epoch milliseconds;
     * Calendar clamps the day, so a 31st moves to the last day of a shorter target month. Each map
     * overwrites the value, so the last map wins.
     */
    private void putLicExpireTimeCache(Map<String, Object> contentMap) throws ParseException {
        // 缓存许可创建日期三个月后的时间
        Object createDate = contentMap.get("createDate");
        Date create = parseObject2Date(createDate);
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(create);
        calendar.add(Calendar.MONTH, 3);
        String isCtrlAmount = LicenseCacheMrg.getType4IsCtrlAmount();
        LicenseCacheMrg.putCache(isCtrlAmount, "temtime", String.valueOf(calendar.getTime().getTime()));
    }

    /**
     * Builds a new license from the map, lets saveLicDetail add one detail row per module group
     * number and save it, and returns the saved object for further recounting.
     */
    private DynamicObject insertLicense(Map<String, Object> contentMap,
                                        Map<String, Long> licGroupInfo,
                                        Map<String, Object> groupAll,
                                        Map<String, Integer> groupCount,
                                        Set<String> licenseDetail,
                                        Map<String, Set<String>> groupModules) throws ParseException {
        DynamicObjectType licenseType = EntityMetadataCache.getDataEntityType(ENTITY_LICENSE);
        DynamicObject license = new DynamicObject(licenseType);
        Object createDate = contentMap.get("createDate");
        license.set("activedate", parseObject2Date(createDate));
        license.set("prodinstcode", contentMap.get("productInstanceID"));
        license.set("product", contentMap.get("productID"));
        license.set("softwarecode", contentMap.get("softwareCode"));
        setLicenseProperties(license, contentMap);
        Object regUsers = contentMap.get("regUsers");
        boolean isTemporaryLicense = MCTEMPORARYLICENSE.equals(regUsers);

        saveLicDetail(groupAll, licGroupInfo, groupCount, license, isTemporaryLicense, licenseDetail, groupModules);
        return license;
    }

    /**
     * Copies the map's header fields onto the license; the expiry is the last second of
     * expireDate's day in the default time zone, with milliseconds 0 because parseObject2Date
     * returns midnight.
     */
    private void setLicenseProperties(DynamicObject license, Map<String, Object> contentMap) throws ParseException {
        Object expireDate = contentMap.get("expireDate");
        Date expdate = parseObject2Date(expireDate);
        Calendar cal = Calendar.getInstance();
        cal.setTime(expdate);
        // 到期日取当天最后一秒
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        license.set(PROP_EXPDATE, cal.getTime());
        license.set("industry", contentMap.get("industry"));
        license.set("productversion", contentMap.get("productVersion"));
        license.set("productno", contentMap.get("userName"));
        Object softWareName = contentMap.get("softwareName");
        boolean isTemporaryLicense = MCTEMPORARYLICENSE.equals(contentMap.get("regUsers"));
        // A temporary license always takes this fixed software name, whatever the map holds.
        if (isTemporaryLicense) {
            softWareName = "kingdee eas nextcloud V1.0";
        }
        if (softWareName != null) {
            license.set("softwarename", softWareName);

            // The product is linked only when exactly one product record has this number; none or
            // several leave prodid as it was.
            QFilter filter = new QFilter("prodnumber", "=", softWareName.toString());
            DynamicObject[] prods = BusinessDataServiceHelper
                    .load("lic_isvprod", "", filter.toArray());
            if (prods != null && prods.length == 1) {
                license.set(PROP_PROD, prods[0].getPkValue());
            }
        }
        // "true" in any case gives type 2, any other value type 1; a missing value leaves the type
        // unchanged.
        Object trial = contentMap.get("trial");
        if (trial != null) {
            boolean isTrial = Boolean.parseBoolean(trial.toString());
            license.set("type", isTrial ? 2 : 1);
        }
    }

    /**
     * Recounts the existing detail rows of a private-cloud license: rows whose group appears in
     * both groupAll and groupCount get new totals and rebuilt app lists, the others are zeroed and
     * removed. Every number it visits leaves licenseGroupDetail, so removed groups are not added
     * back.
     */
    private void updateLicAllotNumInfo(Map<String, Long> licGroupInfo,
                                       Map<String, Object> groupAll,
                                       Map<String, Integer> groupCount,
                                       DynamicObject license,
                                       boolean isTemporaryLicense,
                                       Set<String> licenseGroupDetail,
                                       Map<String, Set<String>> groupModules) {
        DynamicObjectCollection dynamicObjectCollection = license.getDynamicObjectCollection(ENTITY_LICENSE_DETAIL);
        Map<String, Integer> licToCountMap = new HashMap<>(16);
        // For a temporary license, assigned counts of existing groups come from their synced user
        // rows.
        if (isTemporaryLicense && CollectionUtils.isNotEmpty(dynamicObjectCollection)) {
            Set<String> numbers = new HashSet<>(dynamicObjectCollection.size());
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                DynamicObject group = dynamicObject.getDynamicObject("group");
                numbers.add(group.getString("number"));
            }
            licToCountMap = getAssignCountByNumbers(numbers);
        }

        DynamicObject[] bizapps = BusinessDataServiceHelper.load("bos_devportal_bizapp", "id, number",
                new QFilter("type", "=", "0").toArray());

        Map<String, Set<String>> appNum2PK = new HashMap<>(bizapps.length);

        initailizeRel(appNum2PK);

        for (DynamicObject bizapp : bizapps) {
            String appNum = bizapp.getString("number");
            String appId = bizapp.getPkValue().toString();
            appNum2PK.computeIfAbsent(appNum, k -> new HashSet<>()).add(appId);
        }

        for (Iterator<DynamicObject> iterator = dynamicObjectCollection.iterator(); iterator.hasNext(); ) {
            DynamicObject dynamicObject = iterator.next();
            DynamicObject group = dynamicObject.getDynamicObject("group");
            if (group == null) {
                continue;
            }
            String number = group.getString("number");
            if (groupAll.get(number) != null && groupCount.get(number) != null) {
                // Total 10 with 4 assigned gives remaining 6; for a temporary license with 2
                // synced users, assigned 2 and remaining 8.
                Integer sum = Integer.parseInt(groupAll.get(number).toString());
                dynamicObject.set(PROP_TOTALCOUNT, sum);
                Integer count = Integer.parseInt(groupCount.get(number).toString());
                if (isTemporaryLicense) {
                    count = licToCountMap.get(number);
                }
                dynamicObject.set(PROP_ASSIGNEDCOUNT, count);
                dynamicObject.set(PROP_REMAINCOUNT, sum - count);

                DynamicObjectCollection licGroupApps = dynamicObject.getDynamicObjectCollection(ENTITY_LICENSE_GROUP_APPS);
                DynamicObjectType licGroupAppsType = licGroupApps.getDynamicObjectType();
                licGroupApps.clear();

                Set<String> modules = groupModules.get(number);
                for (String module : modules) {
                    Set<String> appIds = appNum2PK.get(module.toLowerCase());
                    if (appIds == null || appIds.isEmpty()) {
                        continue;
                    }

                    for (String appId : appIds) {
                        DynamicObject licGroupAppObj = new DynamicObject(licGroupAppsType);

                        licGroupAppObj.set(PROP_BIZAPP, appId);

                        licGroupApps.add(licGroupAppObj);
                    }
                }
            } else {
                dynamicObject.set(PROP_TOTALCOUNT, 0);
                dynamicObject.set(PROP_ASSIGNEDCOUNT, 0);
                dynamicObject.set(PROP_REMAINCOUNT, 0);
                iterator.remove();
            }
            licenseGroupDetail.remove(number);
        }
    }

    /**
     * Adds a detail row for each number left in licenseGroupDetail, taking the total from groupAll
     * and assigned from groupCount (each 0 when absent) or, for a temporary license, from synced
     * user rows, then saves the whole license. Numbers without a known group id, or with id 0, are
     * logged and skipped.
     */
    private void saveLicDetail(Map<String, Object> groupAll,
                               Map<String, Long> licGroupInfo,
                               Map<String, Integer> groupCount,
                               DynamicObject license,
                               boolean isTemporaryLicense,
                               Set<String> licenseGroupDetail,
                               Map<String, Set<String>> groupModules) {
        DynamicObjectCollection dynamicObjectCollection = license.getDynamicObjectCollection(ENTITY_LICENSE_DETAIL);
        DynamicObjectType licenseDetailType = dynamicObjectCollection.getDynamicObjectType();
        Map<String, Integer> licToCountMap = new HashMap<>(16);
        if (isTemporaryLicense && CollectionUtils.isNotEmpty(licenseGroupDetail)) {
            licToCountMap = getAssignCountByNumbers(licenseGroupDetail);
        }

        DynamicObject[] bizapps = BusinessDataServiceHelper.load("bos_devportal_bizapp", "id, number",
                new QFilter("type", "=", "0").toArray());

        Map<String, Set<String>> appNum2PK = new HashMap<>(bizapps.length);

        initailizeRel(appNum2PK);

        for (DynamicObject bizapp : bizapps) {
            String appNum = bizapp.getString("number");
            String appId = bizapp.getPkValue().toString();
            appNum2PK.computeIfAbsent(appNum, k -> new HashSet<>()).add(appId);
        }

        for (String number : licenseGroupDetail) {
            DynamicObject dynamicObject = new DynamicObject(licenseDetailType);

            int sum = 0;
            if (groupAll.containsKey(number)) {
                sum = Integer.parseInt(groupAll.get(number).toString());
            }

            int count = 0;
            if (groupCount.containsKey(number)) {
                count = Integer.parseInt(groupCount.get(number).toString());
            }

            if (isTemporaryLicense) {
                count = licToCountMap.get(number);
            }

            Long groupId = licGroupInfo.get(number);
            // Such a number gets no row and the loop moves on; the log entry is the only trace.
            if (groupId == null || licGroupInfo.get(number).equals(0L)) {

                LicenseServiceHelper.addLog("更新许可", "当前程序无法识别分组编码为 " + number + " 的分组，请管理员确认程序版本是否可用。");
                continue;

            }

            dynamicObject.set(PROP_GROUP, licGroupInfo.get(number));
            dynamicObject.set(PROP_TOTALCOUNT, sum);
            dynamicObject.set(PROP_ASSIGNEDCOUNT, count);
            // Total 5 with 2 assigned gives remaining 3.
            dynamicObject.set(PROP_REMAINCOUNT, sum - count);

            DynamicObjectCollection licGroupApps = dynamicObject.getDynamicObjectCollection(ENTITY_LICENSE_GROUP_APPS);
            DynamicObjectType licGroupAppsType = licGroupApps.getDynamicObjectType();

            Set<String> modules = groupModules.get(number);
            for (String module : modules) {
                Set<String> appIds = appNum2PK.get(module.toLowerCase());
                if (appIds == null || appIds.isEmpty()) {
                    continue;
                }

                for (String appId : appIds) {
                    DynamicObject licGroupAppObj = new DynamicObject(licGroupAppsType);

                    licGroupAppObj.set(PROP_BIZAPP, appId);

                    licGroupApps.add(licGroupAppObj);
                }
            }

            // The row is attached only after its app list is filled, and is saved with the license
            // below.
            dynamicObjectCollection.add(dynamicObject);
        }

        // Inserts a new license or updates an existing one, together with all detail rows and
        // group apps.
        SaveServiceHelper.save(license.getDataEntityType(), new DynamicObject[]{license});
    }

    /**
     * Expects "yyyy-MM-dd HH:mm:ss"; formatting to the date alone and parsing back drops the time,
     * giving local midnight. A null input throws NullPointerException, a malformed one
     * ParseException.
     */
    private Date parseObject2Date(Object createDate) throws ParseException {
        DateFormat returnFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date parse = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(createDate.toString());
        String returnStr = returnFormat.format(parse);
        return returnFormat.parse(returnStr);
    }

    /**
     * Counts synced (status '1') user rows per group number and fills 0 for every requested number
     * with none, so {A, B} with three rows in A gives {A: 3, B: 0}.
     */
    private Map<String, Integer> getAssignCountByNumbers(Collection<String> numbers) {
        Map<String, Integer> licToCountMap = new HashMap<>(numbers.size());

        QFilter filter = new QFilter("group.number", "in", numbers);
        filter.and(PROP_SYNC_STATUS, "=", "1");
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper
                .load("lic_userlicensegroup", SELECT_USER_LIC_FIELDS, filter.toArray());
        if (null != dynamicObjects && dynamicObjects.length > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                String number = dynamicObject.getString("group.number");
                licToCountMap.merge(number, 1, Integer::sum);
            }
        }
        for (String number : numbers) {
            licToCountMap.putIfAbsent(number, 0);
        }
        return licToCountMap;
    }

    /**
     * 用户许可异常分析：存在不一致的许可分组，获取提示
     * 主要场景：公有云同步许可
     */
    private void analysisExceptionLicense() {
        // Builds the message from the flagged ids and removes the id set from result; does nothing
        // when no ids were flagged.
        Set<String> groupIds = (HashSet<String>) result.get("exceptionGroupIds");
        if (CollectionUtils.isEmpty(groupIds)) {
            return;
        }
        StringBuilder exceptionGroupMsg = new StringBuilder(ResManager.loadKDString("同步许可部分分组异常，异常分组为：",
                "LicenseUpdateService_1", "bos-license-business"));
        for (String groupId : groupIds) {
            // Each id becomes its group name, or "id = " plus the id when the name is blank; ids
            // {7, 9} with a name only for 7 give "Name7，id = 9" after the prefix.
            String name = (String) LicenseGroupUtil.getLicenseGroup(groupId).get(groupId);
            if (StringUtils.isNotBlank(name)) {
                exceptionGroupMsg.append(name).append('，');
            } else {
                exceptionGroupMsg.append("id = ").append(groupId).append('，');
            }
        }
        // Drops the trailing separator; the set is non-empty here, so at least one was appended.
        exceptionGroupMsg.deleteCharAt(exceptionGroupMsg.length() - 1);
        // The StringBuilder itself is stored, not a String.
        result.put("exceptionGroupMsg", exceptionGroupMsg);
        result.remove("exceptionGroupIds");
    }

    /**
     * Seeds fixed app ids for five app numbers before the loaded application records are merged
     * in; "tra" and "exp" share one id.
     */
    private void initailizeRel(Map<String, Set<String>> appNum2PK) {
        appNum2PK.computeIfAbsent("dpa", k -> new HashSet<>(2)).add("/DNNXFNQ/6+7");
        appNum2PK.computeIfAbsent("dpa", k -> new HashSet<>(2)).add("1B271=KVT02J");
        appNum2PK.computeIfAbsent("bbc", k -> new HashSet<>(2)).add("/8HYXKDQ8721");
        appNum2PK.computeIfAbsent("bbc", k -> new HashSet<>(2)).add("164F3RJSFW2T");
        appNum2PK.computeIfAbsent("mdr", k -> new HashSet<>(2)).add("/DNOGZ05TVKI");
        appNum2PK.computeIfAbsent("mdr", k -> new HashSet<>(2)).add("1LOHNSTC1WIG");
        appNum2PK.computeIfAbsent("tra", k -> new HashSet<>(2)).add("/J5TH+OKHVUA");
        appNum2PK.computeIfAbsent("exp", k -> new HashSet<>(2)).add("/J5TH+OKHVUA");
    }
}
