// Stand-in for the platform: the org service contract (IOrgService), implemented by the project's OrgService.
package kd.bos.org.api;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.org.model.OrgApiResult;
import kd.bos.org.model.OrgParam;
import kd.bos.org.model.OrgQueryType;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.org.model.ViewSchemaParam;
import kd.bos.orm.query.QFilter;

/** The org service: reached through OrgUnitServiceHelper, OrgServiceHelper and OrgViewServiceHelper. */
public interface IOrgService {

    List<DynamicObject> getAllData(String orgViewType, Long currentUserID, Long currentOrgID, QFilter[] filters);

    DynamicObject getTreeRootData(String orgViewType, Long currentUserID, Long currentOrgID, QFilter[] filters);

    List<DynamicObject> getChildrenData(String orgViewType, Long currentUserID, Long currentOrgID, QFilter[] filters, Long parentID);

    List<Long> getAuthorizedBizOrgIds(Long userID, String orgFunction, String entityID, String permissionItem, String appId, QFilter otherFilter, String orderBy, int top);

    DynamicObjectCollection getAuthorizedBizOrgs(Long userID, String orgFunction, String entityID, String permissionItem, String appId, QFilter otherFilter, String selectProperties, String orderBy, int top);

    DynamicObject getBizOrg(Long orgID, String orgFunction);

    String getBizOrgPropertyName(String orgFunction);

    QFilter getBizOrgFilter(String orgFunction);

    List<Long> getBizOrgIds(String orgFunction);

    List<Long> getBizOrgIds(String orgFunction, QFilter otherFilter, String orderBy, int top);

    DynamicObjectCollection getBizOrgs(String orgFunction, QFilter otherFilter, String selectProperties, String orderBy, int top);

    void add(List<OrgParam> paramList);

    void add(OrgParam orgParam);

    boolean updateOrgPermission(long parentId, long orgId, String orgViewType, boolean isAdd);

    void addByFullname(List<OrgParam> paramList);

    boolean isAddByFullnameParamValid(List<OrgParam> paramList, List<String> parentFullnameList, Map<Integer, List<OrgParam>> levelMap);

    Map<String,Long> getOrgFullnameIdMap(Map<String,Long> idMap, List<String> parentFullnameList, String orgViewType);

    void addRoot(OrgParam orgParam);

    void addDutyRoot(OrgParam orgParam);

    void update(List<OrgParam> paramList);

    void update(OrgParam orgParam);

    void delete(List<OrgParam> paramList);

    void disable(List<OrgParam> paramList);

    void enable(List<OrgParam> paramList);

    void freeze(List<OrgParam> paramList);

    void unFreeze(List<OrgParam> paramList);

    void addOrgUnitStructure(OrgParam orgParam);

    void addDuty(List<OrgParam> paramList);

    void deleteDuty(List<OrgParam> paramList);

    long getOrgViewIdByFormId(String orgViewType, String formNumber);

    void enableHR(List<OrgParam> paramList);

    void disableHR(List<OrgParam> paramList);

    long getRootOrgId();

    String getOrg(long orgId, long userId, OrgQueryType queryType, List<Long> resultList);

    void addOrUpdate(List<OrgParam> paramList);

    Map<String, Object> getTreeRootNodeMapById(OrgTreeParam param);

    List<Map<String, Object>> getTreeChildrenMap(OrgTreeParam param);

    List<Long> getAdminOrgRelation(List<Long> orgIds, boolean isReturnAdminOrg);

    List<Long> getAuthorizedAdminOrg();

    List<DynamicObject> getAuthorizedBizOrgUnits(Long orgId, String select, String keyword, String filter);

    List<DynamicObject> getAuthorizedBizOrgUnits(Long orgId, String select, String keyword, String filter, String filterTypeRelations);

    List<DynamicObject> getAuthorizedBizOrgUnits(Long orgId, String select, String keyword, String filter, boolean byOrgLongNumber);

    long getDefaultOrgRelation(OrgRelationParam param);

    void move(long viewId, long orgId, long oldParentId, long newParentId);

    List<Long> getAllOrg(String viewSchemaNumber);

    boolean isDistributedDepartment();

    boolean checkOrgFunction(Long orgID, String orgFunction);

    List<Long> filterOrgDuty(List<Long> orgIds, String orgViewNumber);

    List<Long> getOrgByLevel(String orgViewNumber, int level, boolean includeDisable, boolean includeFreeze);

    OrgApiResult saveOrgViewSchema(ViewSchemaParam param);

    OrgApiResult deleteOrgViewSchema(List<Long> idList);

    OrgApiResult enableOrgViewSchema(List<Long> idList, boolean enable);

    List<Long> getAllSuperiorOrgs(String orgFunction, long orgId);

    boolean isParentOrg(String viewNumber, long parentId, long orgId);

    String getOrgSortSchema();

    String getOrgSortFields();

    String getOrgStructureSortFields();

    List<Long> getAllOrgByViewId(long viewId, boolean isIncludeDisable);

    List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean isIncludeCurOrg);

    List<Long> getAllOrgByViewNumber(String viewSchemaNumber, boolean isIncludeDisable);

    List<Long> getAllSubordinateOrgs(String viewSchemaNumber, List<Long> orgIds, boolean isIncludeCurOrg);

    List<Long> getFromOrgs(String toOrgType, Long toOrgId, String fromOrgType, boolean isIncludeToOrgSelf);

    List<Long> getAllToOrg(String fromOrgType, String toOrgType, Long fromOrgId, boolean isIncludeFromOrgSelf);

    Long getToOrg(String fromOrgType, String toOrgType, Long fromOrgId, boolean isIncludeFromOrgSelf);

    Map<Long, Long> getDirectSuperiorOrg(String viewSchemaNumber, List<Long> orgIds);

    OrgApiResult disableDuty(List<OrgParam> orgParamList);

    OrgApiResult enableDuty(List<OrgParam> orgParamList);

    OrgApiResult batchSyncHRViewSchemaAndOrg(ViewSchemaParam viewSchemaParam, List<OrgParam> orgParamList);

    OrgApiResult batchSyncHROrg(List<OrgParam> orgParamList);

    long getParentIdBySelfOrOrgUnitView(long srcParentId, long viewId);

    long getParentIdBySelfOrOrgUnitView(long srcParentId, String viewNumber);

    String getOrgTreeNodeFormat();

    String formatOrgTreeNodeName(String number, String name);

    String formatOrgTreeNodeName(String number, String name, String format);

    List<Map<String, Object>> getCorporateOrg(boolean includeDisable);
}
