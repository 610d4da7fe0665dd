// Stand-in for the platform: the facade of the base-data control service; each call reaches the service registered for IBaseDataService.
package kd.bos.servicehelper.basedata;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;

public class BaseDataServiceHelper {

    private static IBaseDataService service() {
        return ServiceFactory.getService(IBaseDataService.class);
    }

    public static DynamicObject getCtrlview(String entityID) {
        return service().getCtrlview(entityID);
    }

    public static Boolean checkBaseDataCtrl(String entityID) {
        return service().checkBaseDataCtrl(entityID);
    }

    public static IBaseDataCtrlPlugin getBaseDataCtrlPlugin(String entityType) {
        return service().getBaseDataCtrlPlugin(entityType);
    }

    public static Boolean isNoneCustomEntity(String entityNumber) {
        return service().isNoneCustomEntity(entityNumber);
    }

    public static QFilter getBaseDataFilter(String entityID, Long orgID) {
        return service().getBaseDataFilter(entityID, orgID);
    }

    public static void refreshBaseDataUseRange(String entityID, List<Long> orgIDList) {
        service().refreshBaseDataUseRange(entityID, orgIDList);
    }

    public static List<Long> getCreateOrgList(String entity, String appid) {
        return service().getCreateOrgList(entity, appid);
    }

    public static List<Long> getCreateOrgList(String entity) {
        return service().getCreateOrgList(entity);
    }

    public static List<Long> getBdCtrlOrgs(String entity) {
        return service().getBdCtrlOrgs(entity);
    }

    public static String getBdCtrlStrgy(String entity, String createOrg) {
        return service().getBdCtrlStrgy(entity, createOrg);
    }

    public static Map<String, String> getBdCtrlStrgyBatch(String entity, List<Long> createOrgs) {
        return service().getBdCtrlStrgyBatch(entity, createOrgs);
    }

    public static String getUseOrgFunc(String entity) {
        return service().getUseOrgFunc(entity);
    }

    public static String getCtrlStgyViewSchema(String entity) {
        return service().getCtrlStgyViewSchema(entity);
    }

    public static List<Long> getAssignDesOrgs(Long srcOrgID, String ctrlType, Long orgViewID) {
        return service().getAssignDesOrgs(srcOrgID, ctrlType, orgViewID);
    }

    public static Map<Long, Map<Long, String>> batchAssign(String entityID, Long assignOrgID, List<Long> dataIDs, List<Long> orgIDs) {
        return service().batchAssign(entityID, assignOrgID, dataIDs, orgIDs);
    }

    /** Assigns from the org and returns, per data id, the orgs it could not be assigned to and why. */
    public static Map<Long, Map<Long, String>> batchAssignWithDetail(String entityID, Long assignOrgID, List<Long> dataIDs, List<Long> orgIDs) {
        return service().batchAssign(entityID, assignOrgID, dataIDs, orgIDs);
    }

    /** Assigns and returns, per data id, the orgs it could not be assigned to and why. */
    public static Map<Long, Map<Long, String>> batchAssignWithDetail(String entityID, List<Long> dataIDs, List<Long> orgIDs) {
        return service().batchAssign(entityID, dataIDs, orgIDs);
    }

    public static void baseDataAddnewHandler(DynamicObject[] objs) {
        service().baseDataAddnewHandler(objs);
    }

    public static void baseDataSubmitHandler(DynamicObject[] objs) {
        service().baseDataSubmitHandler(objs);
    }

    public static void baseDataAuditHandler(DynamicObject[] objs) {
        service().baseDataAuditHandler(objs);
    }

    public static void baseDataDeleteHandler(DynamicObject[] objs) {
        service().baseDataDeleteHandler(objs);
    }

    public static void baseDataOrgChangeHandler(DynamicObject dataInfo) {
        service().baseDataOrgChangeHandler(dataInfo);
    }

    public static void baseDataCtrlChangeHandler(DynamicObject dataInfo) {
        service().baseDataCtrlChangeHandler(dataInfo);
    }

    public static void baseDataCtrlChangeHandler(List<DynamicObject> dataList) {
        service().baseDataCtrlChangeHandler(dataList);
    }

    public static boolean handleEnable(String entityID, DynamicObject[] objs) {
        return service().handleEnable(entityID, objs);
    }

    public static void handleDisable(String entityID, DynamicObject[] objs) {
        service().handleDisable(entityID, objs);
    }

    public static boolean handleModify(DynamicObject dataInfo) {
        return service().handleModify(dataInfo);
    }

    public static void clearCache(DynamicObject[] datas) {
        service().clearCache(datas);
    }

    public static void saveBaseDataExc(DynamicObject dataInfo, Long dataPk, Long createOrgID, List<Long> orgList) {
        service().saveBaseDataExc(dataInfo, dataPk, createOrgID, orgList);
    }

    @SuppressWarnings("rawtypes")
    public static Boolean chectDuplicate(String entityType, Long orgID, List numberList) {
        return service().chectDuplicate(entityType, orgID, numberList);
    }

    public static void orgAddnewHandler(Long orgId) {
        service().orgAddnewHandler(orgId);
    }

    public static void orgAddnewHandler(Long orgViewId, List<Long> orgs) {
        service().orgAddnewHandler(orgViewId, orgs);
    }

    public static void afterSetCtrlUintHandle(String orgViewId, List<String> orgs) {
        service().afterSetCtrlUintHandle(orgViewId, orgs);
    }
}
