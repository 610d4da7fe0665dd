/*
 * Helpers for the permission report forms: they read which entities carry function permissions,
 * write operation logs, and attach filters to F7 pickers for clouds, apps and business objects.
 * The picker helpers register BeforeF7Select listeners that add filters built from the form
 * model's cloud or app selection and from the standard blacklists in PermFormCommonUtil.
 * setAppFilter narrows apps by the selected clouds through getAllAppsByCloudList, and
 * setBizObjectFilter narrows objects by the selected apps through getAllBizObjByAppListIncludeExt.
 * Selected rows are read by property index 2 to get their ids.
 */
package kd.bos.permission.formplugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.query.UserPermissionFormRpt;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;

public class PermQueryReportUtil {

    public static Set<String> getRightEntityId() {
        final String algoKeyPrefix = "PermQueryReportUtil.getRightEntityId.";
        DataSet funcPermDS = null;
        try {
            // DISTINCT returns each entity type id once, and the inner join keeps only
            // function-permission rows whose permission item exists in t_perm_permitem.
            funcPermDS = DB.queryDataSet(algoKeyPrefix + "funcPermDS", DBRoute.permission,
                    " SELECT DISTINCT(funcperm.fentitytypeid) hasperm_entid "
                            + "FROM t_perm_functionperm funcperm "
                            + " INNER JOIN t_perm_permitem permitem ON permitem.FID = funcperm.FPERMITEMID ");
            Map<String, String> ifControlMap = new HashMap<>();
            // The map is handed to isControlPerm and then read by entity id; only an entry whose
            // value is the string "false" excludes an entity, so an id with no entry is kept.
            PermCommonUtil.isControlPerm(ifControlMap);
            Set<String> rightEntityIdList = new HashSet<>( 5000 );
            while (funcPermDS.hasNext()) {
                final Row row = funcPermDS.next();
                String rightEntityId = row.getString("hasperm_entid");
                if ("false".equals(ifControlMap.get(rightEntityId))) {
                    continue;
                }
                rightEntityIdList.add(rightEntityId);
            }
            return rightEntityIdList;
        } finally {
            // Closing in finally releases the data set whether the loop ends normally or throws.
            PermCommonUtil.closeDataSet(funcPermDS);
        }
    }

    /**
     * Answers whether the entity's metadata marks function permission as controlled; any exception
     * while reading metadata is logged with the entity id and yields false instead of propagating.
     */
    private static boolean ifCtr (String entityId) {
        try {
            PermissionControlType permControl = EntityMetadataCache.getPermissionControlType(entityId);
            boolean isCtrlFunction = permControl.isControlFunction();
            if (isCtrlFunction) {
                return true;
            }else {
                return false;
            }
        }catch (Exception e) {
            Log logger = LogFactory.getLog(UserPermissionFormRpt.class);
            logger.error(String.format("权限管理-权限报表-打开业务对象列表-读取元数据 %s 的信息时报错！", entityId));
            return false;
        }
    }

    public static void writeLog(final String bizAppId, final String entityId, final String opName, final String opDesc)
    {
        // User, org, client type and IP come from the current RequestContext and the time from
        // TimeServiceHelper; the caller supplies only the app, object and operation text.
        final AppLogInfo appLogInfo = new AppLogInfo();
        // The context user id is a string parsed to long, so a non-numeric value throws
        // NumberFormatException before any log is written.
        final long userId = Long.parseLong(RequestContext.get().getUserId());
        appLogInfo.setUserID(userId);
        appLogInfo.setOrgID(RequestContext.get().getOrgId());
        appLogInfo.setOpTime(TimeServiceHelper.now());
        appLogInfo.setBizAppID(bizAppId);
        appLogInfo.setBizObjID(entityId);
        appLogInfo.setOpName(opName);
        appLogInfo.setOpDescription(opDesc);
        appLogInfo.setClientType(RequestContext.get().getClient());
        appLogInfo.setClientIP(RequestContext.get().getLoginIP());
        LogServiceHelper.addLog(appLogInfo);
    }

    /**
     * 给标品黑名单云准备一个过滤方法
     * @param cloudF7
     */
    public static void setCloudFilterForStdBlackList(BasedataEdit cloudF7){
        List<String> filterCloudIds = PermFormCommonUtil.getCloudIdsFromStdBlackList();
        // With an empty blacklist no listener is registered, so the cloud picker is left
        // unfiltered.
        if(CollectionUtils.isEmpty(filterCloudIds)){
            return;
        }
        // The blacklist fetched here is the list captured by the listener; it is not re-read each
        // time the picker opens.
        cloudF7.addBeforeF7SelectListener((BeforeF7SelectEvent listener) -> {
            ListShowParameter params = (ListShowParameter) listener.getFormShowParameter();
            List<QFilter> filters = params.getListFilterParameter().getQFilters();
            filters.add(new QFilter("id", "not in", filterCloudIds));
        });
    }

    /**
     * 业务对象F7组件，准备一种过滤方法，按应用限定
     * @param objectTypeCtrl
     * @param dataModel
     * @param appKey
     */
    public static void setBizObjectFilter(BasedataEdit objectTypeCtrl, IDataModel dataModel, String appKey)
    {
        // Unlike the cloud filter, this listener reads the app selection and the blacklists on
        // every picker open, so it follows the user's latest choice.
        objectTypeCtrl.addBeforeF7SelectListener((BeforeF7SelectEvent listener)->{
            ListShowParameter params = (ListShowParameter) listener.getFormShowParameter();
            List<QFilter> filters = params.getListFilterParameter().getQFilters();
            DynamicObjectCollection appList = (DynamicObjectCollection)dataModel.getValue(appKey);
            // With apps selected, objects are limited to those apps, including objects linked in
            // t_perm_bizobjapp; with none selected, only objects of blacklisted apps are excluded.
            if(!CollectionUtils.isEmpty(appList)) {
                List<Object> allbizObjByApps = getAllBizObjByAppListIncludeExt(appList);
                filters.add(new QFilter("id", "in", allbizObjByApps));
            }else {
                List<String> appIdsFromStdBlackList = PermFormCommonUtil.getAppIdsFromStdBlackList();
                if(!CollectionUtils.isEmpty(appIdsFromStdBlackList)){
                    filters.add(new QFilter("bizappid", "not in", appIdsFromStdBlackList));
                }
            }
            /* 排除标品黑名单中的表单 */
            List<String> formNumsFromStdBlackList = PermFormCommonUtil.getFormNumsFromStdBlackList();
            if(!CollectionUtils.isEmpty(formNumsFromStdBlackList)){
                // This form exclusion is added after either branch, on top of the app-based
                // filter.
                filters.add(new QFilter("id", "not in", formNumsFromStdBlackList));
            }
        });
    }

    /**
     * 应用F7组件，准备一种过滤方法：按云限定
     * @param appF7
     * @param dataModel
     * @param cloudKey
     */
    public static void setAppFilter(BasedataEdit appF7, IDataModel dataModel, String cloudKey)
    {
        appF7.addBeforeF7SelectListener((BeforeF7SelectEvent listener)->{
            ListShowParameter params = (ListShowParameter) listener.getFormShowParameter();
            List<QFilter> filters = params.getListFilterParameter().getQFilters();
            DynamicObjectCollection cloudList = (DynamicObjectCollection)dataModel.getValue(cloudKey);
            // Selected clouds limit the picker to deployed, visible apps of those clouds; with no
            // selection, apps in blacklisted clouds are excluded instead.
            if(!CollectionUtils.isEmpty(cloudList)) {
                List<Object> allAppsByCloud = getAllAppsByCloudList(cloudList);
                // An empty lookup result adds no id filter here, leaving the remaining filters to
                // decide.
                if (!CollectionUtils.isEmpty(allAppsByCloud)) {
                    filters.add(new QFilter("id", "in", allAppsByCloud));
                }
            }else {
                List<String> cloudIdsFromStdBlackLists = PermFormCommonUtil.getCloudIdsFromStdBlackList();
                if(!CollectionUtils.isEmpty(cloudIdsFromStdBlackLists)) {
                    filters.add(new QFilter("bizcloud", "not in", cloudIdsFromStdBlackLists));
                }
            }

            // 只保留类型为 0 的应用
            filters.add(new QFilter("type", "=", "0"));
            // Blacklisted app ids are excluded whichever branch ran above.
            List<String> appIdsFromStdBlackList = PermFormCommonUtil.getAppIdsFromStdBlackList();
            if(!CollectionUtils.isEmpty(appIdsFromStdBlackList)) {
                filters.add(new QFilter("id", "not in", appIdsFromStdBlackList));
            }
        });
    }

    /**
     * 输入云数组，返回：【含有所有的 已发布+可见 的应用】的list
     * @param cloudList
     * @return
     */
    public static List<Object> getAllAppsByCloudList(DynamicObjectCollection cloudList)
    {
        List<Object> appIdList = new ArrayList<>();
        List<Object> cloudIdList = new ArrayList<>();
        for (DynamicObject dynamicObject : cloudList) {
            // Property index 2 of each selected row is taken as the cloud id and matched against
            // the id of bos_devportal_bizcloud; rows that match nothing are skipped.
            String number = (String) dynamicObject.get(2);

            QFilter numberFilter = new QFilter("id", "=", number);
            DynamicObject cloud = QueryServiceHelper.queryOne("bos_devportal_bizcloud", "id",
                    new QFilter[]{ numberFilter });
            if (cloud != null) {
                cloudIdList.add(cloud.get( "id" ));
            }
        }
        QFilter cloudfilter = new QFilter("bizcloud_id", "in", cloudIdList);
        QFilter statusfilter = new QFilter("deploystatus", "=", "2");
        QFilter visiblefilter = new QFilter("visible", "=", '1');

        QFilter[] filters = null;
        // If no selected cloud resolved, the cloud condition is dropped and every deployed (status
        // "2"), visible app is returned rather than an empty list.
        if ( cloudIdList.size() > 0 ) {
            filters = new QFilter[]{ cloudfilter, statusfilter, visiblefilter };
        } else {
            filters = new QFilter[]{ statusfilter, visiblefilter };
        }
        DynamicObjectCollection lst = QueryServiceHelper.query("bos_devportal_bizapp", "id", filters);
        for (DynamicObject dynamicObject : lst) {
            appIdList.add(dynamicObject.get("id"));
        }
        return appIdList;
    }

    /**
     * 输入应用数组，返回：【含有所有应用关联的业务对象】的list
     * @param appList
     * @return
     */
    public static List<Object> getAllBizObjByAppList(DynamicObjectCollection appList)
    {
        List<Object> appIdList = new ArrayList<>();
        List<Object> resultList = new ArrayList<>();
        for (DynamicObject dynamicObject : appList) {
            // Index 2 of each selected row is taken as the app id and collected as is, then
            // matched against bizappid_id of bos_entityobject.
            appIdList.add(dynamicObject.get(2));
        }
        QFilter[] filters = { new QFilter("bizappid_id", "in", appIdList)};
        DynamicObjectCollection entities = QueryServiceHelper.query("bos_entityobject", "id", filters);
        for (DynamicObject entity : entities) {
            resultList.add(entity.get("id"));
        }
        return resultList;
    }

    /**
     * Collects business object ids for the selected apps from two sources: links in
     * t_perm_bizobjapp, and bos_entityobject rows belonging to the selected apps or to deployed
     * apps whose masterid is a selected app. Both go into one list without de-duplication, so an
     * id can appear twice.
     */
    public static List<Object> getAllBizObjByAppListIncludeExt(DynamicObjectCollection appList)
    {
        List<Object> appIdList = new ArrayList<>(8);
        for (DynamicObject dynamicObject : appList) {
            appIdList.add(dynamicObject.get(2));
        }

        // An empty selection returns at once, before any placeholder list or query is built.
        if (appIdList.isEmpty()) {
            return new ArrayList<>();
        }

        // One placeholder per app, e.g. three ids give "(?,?,?)" once the trailing comma is
        // deleted; the values are bound as strings through sqlParams rather than written into the
        // SQL.
        StringBuilder appParam = new StringBuilder("(");
        Object[] sqlParams = new Object[appIdList.size()];
        int paramIndex = 0;
        for (Object appId : appIdList) {
            appParam.append('?').append(',');
            sqlParams[paramIndex++] = String.valueOf(appId);
        }
        appParam.deleteCharAt(appParam.length() - 1);
        appParam.append(')');

        String param = appParam.toString();
        String sql = "select fbizobjid from t_perm_bizobjapp where fbizappid in " + param;

        ArrayList<Object> resultList = DB.query(DBRoute.permission, sql, sqlParams, resultSet -> {
            final ArrayList<Object> result  = new ArrayList<>();
            while (resultSet.next()) {
                result.add( resultSet.getObject("fbizobjid" ));
            }
            return result;
        });

        // Deployed apps (status "2") whose masterid is a selected id are appended to appIdList, so
        // their objects are also returned.
        QFilter qFilter = new QFilter("masterid", "in", appIdList ).and(new QFilter("deploystatus", "=", "2"));
        DynamicObject[] bizapps = BusinessDataServiceHelper
                .load("bos_devportal_bizapp", "id", 
                        new QFilter[]{ qFilter });
        for (DynamicObject app : bizapps) {
            appIdList.add(app.get("id"));
        }
        QFilter[] filters = { new QFilter("bizappid_id", "in", appIdList)};
        DynamicObjectCollection entities = QueryServiceHelper.query("bos_entityobject", "id", filters);
        for (DynamicObject entity : entities) {
            // Ids from bos_entityobject are added as strings, while the SQL rows keep whatever
            // type getObject returned.
            resultList.add(entity.getString("id"));
        }
        return resultList;
    }
}
