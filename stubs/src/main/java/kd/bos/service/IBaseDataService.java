// Stand-in for the platform: the base-data control service contract that BaseDataServiceHelper reaches (registered to the project's BaseDataServiceImpl).
package kd.bos.service;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.property.GroupProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;

@SuppressWarnings("rawtypes")
public interface IBaseDataService {

    IOperationResult deleteFormGroup(Object[] ids, GroupProp prop);

    boolean treeNodeUpdate(Object currentId, Object newParentId, GroupProp prop);

    DynamicObject getWorkCalendar(Long orgId);

    DynamicObject getWorkCalendar(Long orgId, Date startDate, Date endDate);

    String getVerifyOrgPropertyName(String entityType, String operationKey);

    QFilter getBaseDataCreaterOrgFilter(String entityID, Long orgID);

    QFilter getBaseDataIdInFilter(String entityID, Long orgID);

    QFilter getBaseDataFilter(String entityID, Long orgID);

    void refreshBaseDataUseRange(String entityID, List<Long> orgIDList);

    void baseDataSubmitHandler(DynamicObject[] datas);

    void baseDataAuditHandler(DynamicObject[] datas);

    QFilter getBaseDataProFilter(String entityID, Long orgID, String property);

    DynamicObjectCollection getAllUseOrg(String entityType);

    Map<Long, Map<Long, String>> batchAssign(String entityID, List<Long> dataIDs, List<Long> orgIDs);

    Map<Long, Map<Long, String>> batchAssign(String entityID, Long assignOrgID, List<Long> dataIDs, List<Long> orgIDs);

    List<Object[]> getUnInsertExcHistory(String entityID, List<Long> uesOrgIDs);

    void fixExcTable(String entityID, List<Long> orgIDs);

    void batchUnAssign(String entityID, Long[] dataIDs, Long[] orgIDs);

    void handleDisable(String entityID, DynamicObject[] objs);

    boolean handleEnable(String entityID, DynamicObject[] objs);

    List<Long> getAssignUseOrgSet(DynamicObject dataInfo, Long orgID, Long createorgId);

    void baseDataAssignHandler(DynamicObject dataInfo, Long orgID, Long createorgId);

    void baseDataAddnewHandler(DynamicObject dataInfo, Long createOrgID);

    void baseDataAddnewHandler(DynamicObject[] objs);

    void baseDataOrgChangeHandler(DynamicObject dataInfo);

    void baseDataSubmitHandler(DynamicObject dataInfo, Long createOrgID);

    void baseDataAuditHandler(DynamicObject dataInfo, Long createOrgID);

    void baseDataCtrlChangeHandler(List<DynamicObject> dataList);

    void baseDataCtrlChangeHandler(DynamicObject dataInfo);

    void clearCache(DynamicObject dataInfo);

    void clearCache(DynamicObject[] datas);

    DynamicObject getDefaultCtrlStrtgy(String entityID);

    Boolean checkBaseDataCtrl(String entityID);

    DynamicObject getCtrlview(String entityID);

    void baseDataDeleteHandler(DynamicObject[] dataInfos);

    void baseDataDeleteHandler(DynamicObject dataInfo, Long orgID);

    void orgAddnewHandler(Long orgId);

    void orgAddnewHandler(Long orgViewId, List<Long> orgs);

    void afterSetCtrlUintHandle(String orgViewId, List<String> orgs);

    void handleManageOrg(DynamicObject dataInfo);

    DynamicObject getCtrlStrtgy(DynamicObject dataObj);

    boolean handleModify(DynamicObject dataInfo);

    void saveBaseDataExc(String entityID, List<Long> dataIds, Long createOrgID, List<Long> orgIds);

    void saveBaseDataExc(DynamicObject dataInfo, Long dataPk, Long createOrgID, List<Long> orgList);

    List<Long> getAssignDesOrgs(Long srcOrgID, String ctrlType, Long orgViewID);

    List<Long> getCreateOrgList(String entity, String appid);

    List<Long> getCreateOrgList(String entity);

    List<Long> getBdCtrlOrgs(String entity);

    String getBdCtrlStrgy(String entity, String createOrg);

    String getUseOrgFunc(String entity);

    String getCtrlStgyViewSchema(String entity);

    Boolean chectDuplicate(String entityType, Map<String, String> chectProperties, Long orgID, Long dataID);

    Boolean chectDuplicate(String entityType, Long orgID, List numberList);

    boolean isAlreadyAssign(String entity, Object pkId, Long useOrgId);

    boolean isHasAssignData(String entityNumber, Object dataID);

    List<Long> checkHasAssignData(String entityNumber, List<Long> dataIDs);

    DynamicObject getBaseData(String entityID, Long orgID, String number, String selectFields);

    DynamicObjectCollection queryBaseData(String entityID, Long orgID, QFilter filter, String selectFields);

    Map<Object, DynamicObject> queryBaseDataFromCache(String entityID, Long orgID, QFilter filter, String selectFields);

    IBaseDataCtrlPlugin getBaseDataCtrlPlugin(String entityType);

    Boolean isNoneCustomEntity(String entityNumber);

    Map<Long, String> batchModifyVerify(String entityID, Long orgID, List<DynamicObject> dataList);

    Map<Long, String> batchHandleModify(String entityID, Long orgID, List<DynamicObject[]> dataList);

    void clearBaseDataFilterCache(String entityType, Long orgID);

    void managePermChange(String entityNumber, List<Long> ids, Long orgId);

    Map<String, String> getBdCtrlStrgyBatch(String entity, List<Long> createOrgs);
}
