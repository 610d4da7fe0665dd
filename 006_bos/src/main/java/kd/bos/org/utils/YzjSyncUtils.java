/*
 * Keeps local organization data and Yunzhijia departments in step, in both directions. Outgoing
 * calls (add, delete, move, rename, reorder) first check that the service's sync mode is
 * SYNCMODE_TO_CLOUDHUB and otherwise do nothing, and they read each entry's outcome from the
 * YzjOrgParam objects after the service call returns. Adding keeps only organizations whose duty
 * number is "01", binds departments Yunzhijia already has, and pushes the rest; deleting tries
 * stored Yunzhijia ids first and falls back to full names for what is left. Incoming data goes the
 * other way: addOrgUnit creates bos_org rows and writes their ids back onto the OrgUnit objects,
 * addAdminOrgStructure and updateAdminOrgStructure build or refresh bos_org_structure rows from
 * them, and updateOrgParentIsLeaf then recomputes the parents' leaf and summary flags.
 */
package kd.bos.org.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgEntity;
import kd.bos.org.model.OrgStructureEntity;
import kd.bos.org.model.OrgUnit;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.yzj.interfaces.IYzjOrgService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.org.YzjOrgParam;
import kd.bos.yzj.service.YzjServiceFactory;

public class YzjSyncUtils
{
  private static final Log log = LogFactory.getLog(YzjSyncUtils.class);

  /**
   * 添加未导入云之家的组织信息传入组织实体对象，并更新组织实体是否导入云之家的字段。
   */
  public static boolean addYzjOrg(List<OrgEntity> orgList)
  {
    // An empty list succeeds without asking the factory for a service; otherwise the default org
    // service is fetched and the overload does the work, so callers also get true when sync is
    // off.
    if (Utils.isListEmpty(orgList)) {
      return true;
    }
    IYzjOrgService yzjService = YzjServiceFactory.getOrgService();
    return addYzjOrg(yzjService, orgList);
  }

  /**
   * Returns true when there is nothing to push, when sync mode is not SYNCMODE_TO_CLOUDHUB, or
   * when every pushed entry succeeded. Returns false when a matching Yunzhijia department is
   * already bound locally or the add reports a failure. Results are also written onto the
   * OrgEntity objects (imported flag, Yunzhijia id, success, message), so callers read the list
   * after the call.
   */
  public static boolean addYzjOrg(IYzjOrgService yzjService, List<OrgEntity> orgList)
  {
    if ((Utils.isListEmpty(orgList)) || (yzjService == null)) {
      return true;
    }
    YzjConfig yzjConfig = yzjService.getConfig();
    // only sync mode 3 pushes changes to Yunzhijia
    if (YzjConfig.SYNCMODE_TO_CLOUDHUB != yzjConfig.getSyncMode()) {
      return true;
    }
    boolean isAddSuccess = true;
    int count = orgList.size();
    List<YzjOrgParam> yzjOrgList = new ArrayList<>(count);
    // Holds the full names already queued, so a second entity with the same full name is skipped
    // and only the first one is sent.
    List<String> sameOrgList = new ArrayList<>(count);
    for (OrgEntity orgEntity : orgList) {
      // Entities without a duty, or whose duty number is not "01", are not sent.
      if ((orgEntity.getDuty() == null) || 
        (!("01".equals(orgEntity.getDuty().getNumber()))))
      {
        continue;
      }
      OrgStructureEntity orgStru = orgEntity.getOrgViewStru();
      String fullname = orgStru.getFullname();
      if (sameOrgList.contains(fullname))
      {
        continue;
      }
      sameOrgList.add(fullname);

      YzjOrgParam org = new YzjOrgParam();
      org.setFullname(fullname);
      // The sort code is sent as its decimal text; for example, 120 becomes "120".
      org.setSortCode(Long.toString(orgStru.getSortCode()));
      yzjOrgList.add(org);
    }
    if (yzjOrgList.isEmpty()) {
      return true;
    }

    String rootOrgName = yzjService.getRootOrgName();
    // The lookup must run before the add. It binds entities to departments that already exist and
    // removes those from yzjOrgList, so only new departments reach yzjService.add. A false here
    // means some match is already bound to a local organization, and nothing is added.
    if (!(queryYzjExistsOrg(yzjService, orgList, yzjOrgList, rootOrgName))) {
      return false;
    }
    // Every requested department already existed in Yunzhijia.
    if (yzjOrgList.isEmpty()) {
      return true;
    }

    // The outcome is read back from these same YzjOrgParam objects afterwards, through isSuccess,
    // getMsg and getYzjOrgId.
    yzjService.add(yzjOrgList);
    isAddSuccess = isAddYzjOrgSuccess(yzjOrgList, orgList);
    return isAddSuccess;
  }

  /**
   * Copies each add result onto the first OrgEntity whose view-structure full name equals the
   * entry's full name; entries with a blank full name are ignored. A success marks the entity
   * imported with the returned Yunzhijia id. A failure stores the M00123 message and makes the
   * method return false.
   */
  private static boolean isAddYzjOrgSuccess(List<YzjOrgParam> yzjOrgList, List<OrgEntity> orgList)
  {
    String fullname;
    boolean isAddSuccess = true;
    for (YzjOrgParam orgModel : yzjOrgList) {
      fullname = orgModel.getFullname();
      if (StringUtils.isBlank(fullname))
      {
        continue;
      }

      for (OrgEntity orgEntity : orgList) {
        OrgStructureEntity orgStruct = orgEntity.getOrgViewStru();
        if (!(fullname.equals(orgStruct.getFullname())))
        {
          continue;
        }
        if (orgModel.isSuccess()) {
          orgEntity.setYzjImorted(true);
          orgEntity.setYzjOrgId(orgModel.getYzjOrgId());
        } else {
          isAddSuccess = false;
          String msg = OrgMessage.getMessage("M00123", orgModel.getMsg());
          orgEntity.setMsg(msg);
        }
        orgEntity.setSuccess(isAddSuccess);

        // Only the first matching entity is updated, which fits the de-duplication by full name
        // done before the add.
        break;
      }
    }
    return isAddSuccess;
  }

  /**
   * Asks Yunzhijia for the requested departments, using the same first argument, 1, that
   * getDelYzjOrgIdByFullname passes, then checks which returned ids are already bound locally.
   * Each returned department is compared with every entity and is then removed from yzjOrgList, so
   * the caller's list shrinks in place.
   */
  private static boolean queryYzjExistsOrg(IYzjOrgService yzjService, List<OrgEntity> orgList, List<YzjOrgParam> yzjOrgList, String rootOrgName)
  {
    List<Map<String, Object>> orgMapList = yzjService.get(1, yzjOrgList);
    if (Utils.isListEmpty(orgMapList)) {
      return true;
    }

    List<String> yzjOrgIds = new ArrayList<>(orgMapList.size());
    for (Map<String, Object> orgMap : orgMapList) {
      // A missing id becomes the text "null" through String.valueOf instead of throwing.
      String yzjOrgId = String.valueOf(orgMap.get("id"));
      yzjOrgIds.add(yzjOrgId);
    }
    Map<String, String> existsOrgMap = queryExsitsYzjOrg(yzjOrgIds);

    boolean isSuccess = true;
    // The Java literal is two backslash characters. An entity whose full name is exactly this
    // matches a department that has no parent id.
    String rootPath = "\\\\";
    for (Map<String, Object> orgMap : orgMapList) {
      for (OrgEntity orgEntity : orgList) {
        // isSuccess can only turn false. One bound match makes the whole lookup fail, but the
        // remaining entities and departments are still processed and removed.
        if (!findYzjExistsOrg(orgEntity, rootPath, orgMap, rootOrgName, existsOrgMap)) {
          isSuccess = false;
        }
      }
      removeExsitsYzjOrg(yzjOrgList, orgMap, rootPath);
    }
    return isSuccess;
  }

  /**
   * Decides whether one Yunzhijia department and one entity are the same organization and, if so,
   * binds them. Returns false only when they match and the Yunzhijia id already belongs to a local
   * structure in view "01"; in that case the entity gets the M00126 message and is not marked
   * imported.
   */
  private static boolean findYzjExistsOrg(OrgEntity orgEntity, String rootPath, Map<String, Object> orgMap, String rootOrgName, Map<String, String> existsOrgMap)
  {
    boolean isSuccess = true;
    String yzjOrgId = String.valueOf(orgMap.get("id"));
    String department = String.valueOf(orgMap.get("department"));
    OrgStructureEntity orgStru = orgEntity.getOrgViewStru();
    String paramFullname = orgStru.getFullname();
    boolean isSameOrg = false;
    // A local fullname equal to the root path matches a returned record with a blank parent id; otherwise the Yunzhijia
    // department path has its backslashes turned into underscores and is prefixed with the root
    // name, e.g. root "R" and department "A\B" give "R_A\_B" only if the path holds one separator,
    // here "R_A_B".
    if (rootPath.equals(paramFullname)) {
      // The null check comes first because String.valueOf(null) yields "null", which isBlank does
      // not treat as blank.
      if (orgMap.get("parentId") == null || StringUtils.isBlank(String.valueOf(orgMap.get("parentId")))) {
        isSameOrg = true;
      }
    }
    else {
      // A missing department becomes "null" here, which gives a name such as "R_null" that matches
      // no real entity.
      String fullname = department.replace("\\", "_");
      fullname = rootOrgName + "_" + fullname;
      if (fullname.equals(paramFullname)) {
        isSameOrg = true;
      }
    }

    if (isSameOrg) {
      // already bound to a local organization
      if (existsOrgMap.containsKey(yzjOrgId))
      {
        // The conflicting Yunzhijia id is stored on the entity even though the entity is not
        // marked imported.
        orgEntity.setYzjOrgId(yzjOrgId);
        orgEntity.setYzjImorted(false);
        orgEntity.setSuccess(false);
        String msg = OrgMessage.getMessage("M00126");
        orgEntity.setMsg(msg);
        return false;
      }
      orgEntity.setYzjImorted(true);
      orgEntity.setYzjOrgId(yzjOrgId);
      orgEntity.setSuccess(true);
    }

    return isSuccess;
  }

  /**
   * Removes at most one queued entry per Yunzhijia department: the root entry when the department
   * has a blank parent id, otherwise the entry whose department path equals the returned
   * department. Removal goes through the iterator so the list can shrink while it is walked.
   */
  private static void removeExsitsYzjOrg(List<YzjOrgParam> yzjOrgList, Map<String, Object> orgMap, String rootPath)
  {
    String department = String.valueOf(orgMap.get("department"));
    // A missing parentId becomes the text "null" here, which isBlank does not treat as blank.
    String yzjParentOrgId = String.valueOf(orgMap.get("parentId"));
    Iterator<YzjOrgParam> iterator = yzjOrgList.iterator();
    while (iterator.hasNext()) {
      YzjOrgParam yzjOrgParam = iterator.next();
      String orgPath = yzjOrgParam.getDepartment();

      if ((rootPath.equals(orgPath)) && 
        (StringUtils.isBlank(yzjParentOrgId))) {
        iterator.remove();
        break;
      }

      if (department.equals(orgPath)) {
        iterator.remove();
        break;
      }
    }
  }

  /**
   * Maps each Yunzhijia id already stored on a structure in view "01" to that structure's full
   * name; an empty map means none of the ids is bound. If several rows share an id, the last one
   * read wins.
   */
  private static Map<String, String> queryExsitsYzjOrg(List<String> yzjOrgIds) {
    Map<String, String> existsOrgMap = new HashMap<>();
    String selectFields = "id,yzjorgid,fullname";
    QFilter viewFilter = OrgViewUtils.getOrgViewFilter("01");
    QFilter yzjidFilter = new QFilter("yzjorgid", "in", yzjOrgIds);
    QFilter[] filters = { viewFilter, yzjidFilter };
    DynamicObjectCollection orgCol = QueryServiceHelper.query(
      "bos_org_structure", 
      selectFields, 
      filters);

    if (Utils.isListEmpty(orgCol)) {
      return existsOrgMap;
    }

    for (DynamicObject orgObj : orgCol) {
      existsOrgMap.put(orgObj.getString("yzjorgid"), orgObj
        .getString("fullname"));
    }

    return existsOrgMap;
  }

  /**
   * Unlike the overload below, an empty id list returns false here.
   */
  public static boolean delYzjOrg(List<Long> orgIds, List<String> errorMsg)
  {
    if (Utils.isListEmpty(orgIds)) {
      return false;
    }

    IYzjOrgService yzjService = YzjServiceFactory.getOrgService();
    return delYzjOrg(yzjService, orgIds, errorMsg);
  }

  /**
   * Returns true when nothing needs deleting or sync mode is not SYNCMODE_TO_CLOUDHUB. Failure
   * texts are appended to errorMsg when errorMsg is not null.
   */
  public static boolean delYzjOrg(IYzjOrgService yzjService, List<Long> orgIds, List<String> errorMsg)
  {
    if ((Utils.isListEmpty(orgIds)) || (yzjService == null)) {
      return true;
    }
    YzjConfig yzjConfig = yzjService.getConfig();
    if (YzjConfig.SYNCMODE_TO_CLOUDHUB != yzjConfig.getSyncMode()) {
      return true;
    }
    log.info("根据组织ID删除云之家组织：" + orgIds);
    // Works on a copy, so the removals done in delYzjOrgById leave the caller's list unchanged.
    List<Long> tempOrgIds = new ArrayList<>(orgIds);
    boolean result = delYzjOrgById(yzjService, tempOrgIds, errorMsg);
    // organizations not found by id are deleted by full name
    if (!(tempOrgIds.isEmpty())) {
      // When the full-name pass runs, its result replaces the by-id result.
      result = delYzjOrgByFullname(yzjService, tempOrgIds, errorMsg);
    }
    return result;
  }

  /**
   * Deletes, by stored Yunzhijia id, the organizations that Yunzhijia confirms it has, and removes
   * their ids from orgIds so the full-name pass skips them. Organizations with no usable Yunzhijia
   * id, or whose id Yunzhijia does not return, stay in orgIds. Stops at the first failed entry and
   * reports only its M00124 message.
   */
  private static boolean delYzjOrgById(IYzjOrgService yzjService, List<Long> orgIds, List<String> errorMsg)
  {
    Map<Long, String> yzjorgIdMap = OrgViewUtils.getOrgYzjId(orgIds);
    // With no stored ids at all, orgIds is left whole and every organization goes on to the
    // full-name pass.
    if (yzjorgIdMap.isEmpty()) {
      return true;
    }

    List<YzjOrgParam> orgModelList = getDelYzjOrgByIdParam(yzjorgIdMap);
    List<YzjOrgParam> existsList = new ArrayList<>(yzjorgIdMap.size());
    List<Long> deletedOrgIds = new ArrayList<>();
    getDelOrgYzjId(yzjService, orgModelList, existsList, deletedOrgIds);
    // Removal happens before the delete call, so an entry that then fails to delete is not retried
    // by full name.
    orgIds.removeAll(deletedOrgIds);
    if (existsList.isEmpty()) {
      return true;
    }
    // Only entries found in Yunzhijia are sent, and every entry's status decides the result.
    yzjService.deleteById(existsList);

    for (YzjOrgParam orgModel : existsList) {
      if (orgModel.isSuccess()) {
        continue;
      }

      if (errorMsg != null) {
        String msg = OrgMessage.getMessage("M00124", orgModel.getMsg());
        errorMsg.add(msg);
      }
      return false;
    }
    return true;
  }

  /**
   * Fills existsList and deletedOrgIds with the parameters whose Yunzhijia id appears among the
   * records returned by yzjService.get with first argument 0. A parameter is added once per
   * matching record, so a repeated id in the reply adds it twice.
   */
  private static void getDelOrgYzjId(IYzjOrgService yzjService, List<YzjOrgParam> orgModelList, List<YzjOrgParam> existsList, List<Long> deletedOrgIds)
  {
    List<Map<String, Object>> yzjOrgList = yzjService.get(0, orgModelList);
    if (Utils.isListEmpty(yzjOrgList)) {
      return;
    }

    for (YzjOrgParam yzjOrgParam : orgModelList) {
      String yzjOrgId = yzjOrgParam.getYzjOrgId();
      for (Map<String, Object> yzjOrgMap : yzjOrgList)
      {
        if (!(yzjOrgId.equals(String.valueOf(yzjOrgMap.get("id")))))
        {
          continue;
        }
        existsList.add(yzjOrgParam);
        deletedOrgIds.add(Long.valueOf(yzjOrgParam.getId()));
      }
    }
  }

  /**
   * Builds one delete parameter for each organization whose Yunzhijia id is non-blank and not "0".
   * The others are only logged; because they never reach deletedOrgIds, they are left for the
   * full-name pass.
   */
  private static List<YzjOrgParam> getDelYzjOrgByIdParam(Map<Long, String> yzjorgIdMap)
  {
    List<YzjOrgParam> orgModelList = new ArrayList<>(yzjorgIdMap.size());

    for (Map.Entry<Long, String> entry : yzjorgIdMap.entrySet()) {
      long orgId = entry.getKey().longValue();
      String yzjOrgId = entry.getValue();

      if ((StringUtils.isNotBlank(yzjOrgId)) && (!("0".equals(yzjOrgId))))
      {
        YzjOrgParam orgModel = new YzjOrgParam();
        orgModel.setId(orgId);
        orgModel.setYzjOrgId(yzjOrgId);
        orgModelList.add(orgModel);
      }
      else log.info(orgId + "：组织的云之家ID未设置：" + yzjOrgId);

    }

    return orgModelList;
  }

  /**
   * Fallback for organizations not deleted by id. A null or empty full-name lookup counts as a
   * failure with the M00127 message, whereas in the by-id pass having nothing to delete counts as
   * success.
   */
  private static boolean delYzjOrgByFullname(IYzjOrgService yzjService, List<Long> orgIds, List<String> errorMsg)
  {
    log.info("根据组织长名称删除云之家组织：" + orgIds);
    Map<Long, String> fullNameMap = OrgViewUtils.getOrgYzjFullname(orgIds);
    if ((fullNameMap == null) || (fullNameMap.isEmpty())) {
      if (errorMsg != null) {
        String msg = OrgMessage.getMessage("M00127");
        errorMsg.add(msg);
      }
      return false;
    }
    log.info("根据组织长名称删除云之家组织：" + fullNameMap);
    List<YzjOrgParam> orgModelList = getDelYzjOrgByFullnameParam(fullNameMap);
    List<YzjOrgParam> existsList = new ArrayList<>();
    getDelYzjOrgIdByFullname(yzjService, orgModelList, existsList);
    if (existsList.isEmpty()) {
      return true;
    }

    // These parameters carry only the local id and the full name, with no Yunzhijia id, and they
    // go to delete rather than deleteById.
    yzjService.delete(existsList);

    // Every parameter passed to delete decides the result.
    for (YzjOrgParam orgModel : existsList) {
      if (orgModel.isSuccess()) {
        continue;
      }

      if (errorMsg != null) {
        String msg = OrgMessage.getMessage("M00124", orgModel.getMsg());
        errorMsg.add(msg);
      }
      return false;
    }
    return true;
  }

  /**
   * Keeps the parameters whose getDepartment value equals the department text of some record from
   * yzjService.get with first argument 1. As in the by-id search, a repeated match adds a
   * parameter more than once.
   */
  private static void getDelYzjOrgIdByFullname(IYzjOrgService yzjService, List<YzjOrgParam> orgModelList, List<YzjOrgParam> existsList)
  {
    List<Map<String, Object>> yzjOrgList = yzjService.get(1, orgModelList);
    if (Utils.isListEmpty(yzjOrgList)) {
      return;
    }

    for (YzjOrgParam yzjOrgParam : orgModelList) {
      String yzjFullname = yzjOrgParam.getDepartment();

      for (Map<String, Object> yzjOrgMap : yzjOrgList) {
        if (yzjFullname.equals(String.valueOf(yzjOrgMap.get("department")))) {
          existsList.add(yzjOrgParam);
        }
      }
    }
  }

  /**
   * Blank full names are dropped, so those organizations are neither deleted nor reported.
   */
  private static List<YzjOrgParam> getDelYzjOrgByFullnameParam(Map<Long, String> fullNameMap)
  {
    List<YzjOrgParam> orgModelList = new ArrayList<>(fullNameMap.size());
    for (Map.Entry<Long, String> entry : fullNameMap.entrySet()) {
      String yzjFullname = entry.getValue();

      if (StringUtils.isNotBlank(yzjFullname)) {
        YzjOrgParam orgModel = new YzjOrgParam();
        orgModel.setId(entry.getKey().longValue());
        orgModel.setFullname(yzjFullname);
        orgModelList.add(orgModel);
      }
    }
    return orgModelList;
  }

  /**
   * Any message returned by the move is discarded.
   */
  public static void moveYzjOrg(String yzjOrgId, String yzjParentId)
  {
    IYzjOrgService yzjService = YzjServiceFactory.getOrgService();
    moveYzjOrg(yzjService, yzjOrgId, yzjParentId);
  }

  /**
   * Returns "" when the service is missing, sync is off, or the move left no message. Otherwise
   * the service's message is returned as is, not wrapped the way the rename message is.
   */
  public static String moveYzjOrg(IYzjOrgService yzjService, String yzjOrgId, String yzjParentId)
  {
    if ((yzjService == null) || (YzjConfig.SYNCMODE_TO_CLOUDHUB != yzjService.getConfig().getSyncMode())) {
      return "";
    }
    YzjOrgParam orgModel = new YzjOrgParam();
    orgModel.setYzjOrgId(yzjOrgId);
    orgModel.setMoveToYzjOrgId(yzjParentId);

    List<YzjOrgParam> yzjOrgList = new ArrayList<>(1);
    yzjOrgList.add(orgModel);
    yzjService.move(yzjOrgList);
    String result = orgModel.getMsg();
    if (StringUtils.isBlank(result)) {
      return "";
    }
    return result;
  }

  public static String updateYzjOrgName(String yzjOrgId, String orgName)
  {
    IYzjOrgService yzjService = YzjServiceFactory.getOrgService();
    return updateYzjOrgName(yzjService, yzjOrgId, orgName);
  }

  /**
   * A blank Yunzhijia id returns the M00128 message without calling the service. A non-blank
   * message from updateNameById is wrapped in M00125; "" means success or sync off.
   */
  public static String updateYzjOrgName(IYzjOrgService yzjService, String yzjOrgId, String orgName)
  {
    if ((yzjService == null) || (YzjConfig.SYNCMODE_TO_CLOUDHUB != yzjService.getConfig().getSyncMode())) {
      return "";
    }
    if (StringUtils.isBlank(yzjOrgId)) {
      return OrgMessage.getMessage("M00128");
    }
    List<YzjOrgParam> yzjOrgList = new ArrayList<>(1);
    YzjOrgParam orgModel = new YzjOrgParam();
    orgModel.setYzjOrgId(yzjOrgId);
    orgModel.setName(orgName);
    yzjOrgList.add(orgModel);
    yzjService.updateNameById(yzjOrgList);
    String result = orgModel.getMsg();
    if (StringUtils.isBlank(result)) {
      return "";
    }
    return OrgMessage.getMessage("M00125", result);
  }

  public static void updateOrgSortCode(String yzjOrgId, long sortCode)
  {
    IYzjOrgService yzjService = YzjServiceFactory.getOrgService();
    updateOrgSortCode(yzjService, yzjOrgId, sortCode);
  }

  /**
   * Pushes the sort code as the department weight. The outcome recorded on the parameter is never
   * read, so callers get no failure signal.
   */
  public static void updateOrgSortCode(IYzjOrgService yzjService, String yzjOrgId, long sortCode)
  {
    if ((yzjService == null) || (YzjConfig.SYNCMODE_TO_CLOUDHUB != yzjService.getConfig().getSyncMode()))
    {
      return;
    }
    List<YzjOrgParam> yzjOrgList = new ArrayList<>(1);
    YzjOrgParam yzjOrg = new YzjOrgParam();
    yzjOrg.setYzjOrgId(yzjOrgId);
    yzjOrg.setSortCode(Long.toString(sortCode));
    yzjOrgList.add(yzjOrg);
    yzjService.updateWeightById(yzjOrgList);
  }

  /**
   * Creates one bos_org row per unit, each as an administrative organization imported from
   * Yunzhijia, and writes the new ids back onto the units. Ids come from one batch call sized to
   * the list, so the index walk over orgIdArr stays in range.
   */
  public static boolean addOrgUnit(List<OrgUnit> lstOrgUnits)
  {
    if (Utils.isListEmpty(lstOrgUnits)) {
      log.info("组织新增失败：组织信息不能为空。");
      return false;
    }

    int count = lstOrgUnits.size();
    List<DynamicObject> lstDoc = new ArrayList<>(count);
    Map<Integer, Long> patternMap = OrgUtils.getOrgPatternMap();
    int index = 0;
    ORM orm = ORM.create();
    long[] orgIdArr = orm.genLongIds("bos_org", count);

    for (OrgUnit dt : lstOrgUnits) {
      dt.getFyzjorgid();
      DynamicObject doTmp = BusinessDataServiceHelper.newDynamicObject("bos_org");
      String name = dt.getName();
      // Fills the object from the organization name using the pattern map, then copies the
      // resulting fisaccounting flag onto the unit, where addAdminOrgStructure reads it.
      OrgUtils.matchOrgPattern(patternMap, name, doTmp);
      dt.setAccounting(doTmp.getBoolean("fisaccounting"));

      long id = orgIdArr[(index++)];
      doTmp.set("id", Long.valueOf(id));
      // id and masterid share the generated value, as they do in genOrgStructure.
      doTmp.set("masterid", Long.valueOf(id));
      doTmp.set("name", name);
      doTmp.set("number", dt.getNumber());
      doTmp.set("fcomment", dt.getFcomment());
      doTmp.set("enable", dt.getEnable().toString());
      doTmp.set("status", dt.getStatus().toString());
      doTmp.set("fyzjorgid", dt.getFyzjorgid());
      doTmp.set("fyzjimorted", Boolean.TRUE);
      doTmp.set("fisadministrative", Boolean.TRUE);
      doTmp.set("fispurchase", Boolean.FALSE);
      doTmp.set("fissale", Boolean.FALSE);
      doTmp.set("fisproduce", Boolean.FALSE);
      doTmp.set("fisinventory", Boolean.FALSE);

      OrgViewUtils.genCommonField(doTmp, false);
      lstDoc.add(doTmp);
    }

    if (lstDoc.isEmpty()) {
      return false;
    }
    DynamicObject[] orgUnits = lstDoc.toArray(new DynamicObject[lstDoc.size()]);
    Object[] insertedOrgUnits = SaveServiceHelper.save(orgUnits);

    // write the generated ids back to the units, matched by Yunzhijia id
    for (Object orgObj : insertedOrgUnits) {
      DynamicObject org = (DynamicObject)orgObj;
      for (OrgUnit dt : lstOrgUnits) {
        String yzjOrgId = dt.getFyzjorgid();
        // nullToEmpty turns a missing Yunzhijia id into an empty string before the comparison.
        // Units that share a Yunzhijia id each receive the id of the last matching saved row.
        if (Utils.nullToEmpty(yzjOrgId).toString().equals(
          org.getString("fyzjorgid"))) {
          dt.setId(org.getLong("id"));
        }
      }
    }

    return true;
  }

  /**
   * Writes two or three bos_org_structure rows per unit: one in view 1, a copy with its view set
   * to 10 when the unit is marked accounting, and one in view 15. It reads the unit id and
   * accounting flag that addOrgUnit writes back, so units are expected to pass through addOrgUnit
   * first. All rows are saved in one call, and the method returns true without checking the save
   * result.
   */
  public static boolean addAdminOrgStructure(List<OrgUnit> orgStructureList)
  {
    if (Utils.isListEmpty(orgStructureList)) {
      log.info("组织结构新增失败：组织信息不能为空。");
      return false;
    }

    List<DynamicObject> addOrgList = new ArrayList<>(orgStructureList.size());

    for (OrgUnit orgUnit : orgStructureList)
    {
      addOrgList.add(genOrgStructure(1L, orgUnit));
      if (orgUnit.isAccounting()) {
        DynamicObject adminOrg = genOrgStructure(1L, orgUnit);
        // The copy is generated with its own id; only its view is then changed.
        adminOrg.set("view", Integer.valueOf(10));
        addOrgList.add(adminOrg);
      }
      addOrgList.add(genOrgStructure(15L, orgUnit));
    }
    SaveServiceHelper.save(addOrgList.toArray(new DynamicObject[addOrgList.size()]));
    return true;
  }

  /**
   * Builds an unsaved structure row for one unit in the given view, with the full name set to the
   * unit name. Each call takes a fresh id from ORM, so rows for the same unit never share an id.
   */
  private static DynamicObject genOrgStructure(long viewId, OrgUnit orgUnit)
  {
    DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org_structure");

    String number = orgUnit.getNumber();
    String name = orgUnit.getName();
    long id = ORM.create().genLongId("bos_org_structure");
    org.set("id", Long.valueOf(id));
    org.set("masterid", Long.valueOf(id));
    org.set("number", number);
    org.set("name", name);
    org.set("fullname", name);

    String yzjParentorgId = orgUnit.getParentYzjOrgid();
    org.set("yzjparentorgid", yzjParentorgId);
    long parentId = orgUnit.getParentId();
    // no local parent but a Yunzhijia parent: attach to the root organization
    if ((orgUnit.getParentId() == 0L) && (StringUtils.isNotBlank(yzjParentorgId)))
    {
      parentId = 100000L;
    }
    // Otherwise the local parent id is kept, including 0 when the Yunzhijia parent is blank as
    // well.
    org.set("parent", Long.valueOf(parentId));
    org.set("sortcode", orgUnit.getSortCode());

    org.set("org", orgUnit.getId());
    org.set("view", Long.valueOf(viewId));
    org.set("yzjorgid", orgUnit.getFyzjorgid());

    org.set("isfreeze", Integer.valueOf(0));
    org.set("sealuptime", "");
    // Every new row starts as a leaf; updateOrgParentIsLeaf later clears this for rows that turn
    // out to have children.
    org.set("isleaf", Boolean.TRUE);

    OrgViewUtils.genCommonField(org, true);
    return org;
  }

  /**
   * Refreshes existing structures in view "01" whose stored Yunzhijia id is a key of updateOrgMap,
   * copying the unit's Yunzhijia ids and sort code and resetting the freeze, leaf, control-unit
   * and summary flags. Returns false only for empty input or when no row is found. Every loaded
   * row is saved, changed or not.
   */
  public static boolean updateAdminOrgStructure(Map<String, OrgUnit> updateOrgMap, List<String> yzjOrgIdList)
  {
    if ((updateOrgMap == null) || (updateOrgMap.size() == 0) || 
      (Utils.isListEmpty(yzjOrgIdList))) {
      log.info("组织结构新增失败：组织信息不能为空。");
      return false;
    }

    String selectProperties = "id,org,parent,yzjorgid,yzjparentorgid,sortcode,isfreeze,isleaf,isctrlunit,isstatsum";
    QFilter viewFilter = OrgViewUtils.getOrgViewFilter("01");
    QFilter orgFilter = new QFilter("yzjorgid", "in", yzjOrgIdList);
    QFilter[] filters = { viewFilter, orgFilter };
    DynamicObject[] orgArr = BusinessDataServiceHelper.load(
      "bos_org_structure", 
      selectProperties, 
      filters);
    if ((orgArr == null) || (orgArr.length == 0)) {
      return false;
    }

    for (DynamicObject org : orgArr) {
      String yzjOrgId = org.getString("yzjorgid");
      OrgUnit orgUnit = updateOrgMap.get(yzjOrgId);
      if (orgUnit != null) {
        // The lookup key is the stored Yunzhijia id, so setting yzjorgid from the unit can rebind
        // the row to a different id.
        org.set("yzjorgid", orgUnit.getFyzjorgid());

        org.set("yzjparentorgid", orgUnit.getParentYzjOrgid());
        org.set("sortcode", orgUnit.getSortCode());
        org.set("isfreeze", Boolean.FALSE);

        org.set("isleaf", Boolean.TRUE);
        org.set("isctrlunit", Boolean.FALSE);
        org.set("isstatsum", Boolean.FALSE);
      }
    }
    SaveServiceHelper.save(orgArr);
    return true;
  }

  /**
   * Same as the overload below but with no view restriction, so rows in all views are updated.
   */
  public static void updateOrgParentIsLeaf(List<String> yzjParentOrgIds)
  {
    updateOrgParentIsLeaf(yzjParentOrgIds, null);
  }

  /**
   * Recomputes the leaf flags of the structures whose Yunzhijia id is in the list. It first groups
   * by view the child rows that point at those ids, then checks each parent row against the group
   * for its own view, so a parent is a non-leaf only in views where it has children. Child rows
   * must already carry their yzjparentorgid, so this runs after the structure rows are written.
   */
  public static void updateOrgParentIsLeaf(List<String> yzjParentOrgIds, String orgViewNumber)
  {
    if (Utils.isListEmpty(yzjParentOrgIds)) {
      return;
    }
    QFilter viewFilter = null;
    if (StringUtils.isNotBlank(orgViewNumber)) {
      viewFilter = new QFilter("view.number", "=", orgViewNumber);
    }
    String selectFields = "id,view,yzjorgid,yzjparentorgid";
    QFilter parentFilter = new QFilter("yzjparentorgid", "in", 
      yzjParentOrgIds);
    if (viewFilter != null) {
      // and() combines the filters so that both conditions must hold.
      parentFilter = parentFilter.and(viewFilter);
    }

    QFilter[] filters = { parentFilter };
    DynamicObjectCollection orgCol = QueryServiceHelper.query(
      "bos_org_structure", 
      selectFields, 
      filters);

    Map<Long, List<String>> parentOrgMap = new HashMap<>();
    getUpdateOrgParentIsLeafParentMap(orgCol, parentOrgMap);

    String selectProperties = "id,view,org,yzjorgid,isleaf,isctrlunit,isstatsum";
    QFilter orgFilter = new QFilter("yzjorgid", "in", yzjParentOrgIds);
    if (viewFilter != null) {
      orgFilter = orgFilter.and(viewFilter);
    }
    filters = new QFilter[] { orgFilter };
    // Loads full objects rather than running a query, because they are changed and saved back.
    DynamicObject[] orgArr = BusinessDataServiceHelper.load(
      "bos_org_structure", 
      selectProperties, 
      filters);
    if ((orgArr == null) || (orgArr.length == 0)) {
      return;
    }
    for (DynamicObject org : orgArr) {
      genUpdateOrgParentIsLeafObj(org, parentOrgMap);
    }
    SaveServiceHelper.save(orgArr);
  }

  private static void getUpdateOrgParentIsLeafParentMap(DynamicObjectCollection orgCol, Map<Long, List<String>> parentOrgMap)
  {
    if ((orgCol == null) || (orgCol.isEmpty())) {
      return;
    }
    // Duplicate parent ids are kept; they do not change the result of the contains check that
    // later reads this list.
    for (DynamicObject org : orgCol) {
      String yzjParentOrgId = org.getString("yzjparentorgid");
      long viewId = org.getLong("view");
      List<String> parentList = parentOrgMap.get(Long.valueOf(viewId));
      if (parentList != null) {
        parentList.add(yzjParentOrgId);
      }
      else
      {
        List<String> yzjParentOrgIdList = new ArrayList<>(1);
        yzjParentOrgIdList.add(yzjParentOrgId);
        parentOrgMap.put(Long.valueOf(viewId), yzjParentOrgIdList);
      }
    }
  }

  /**
   * Example: parent "P" in view 1 with a child in view 1 becomes a non-leaf control and summary
   * unit. The same parent in view 15, where only other parents have children, becomes a leaf with
   * summary off. A view with no children of any listed parent has no map entry, and its row is
   * saved as loaded.
   */
  private static void genUpdateOrgParentIsLeafObj(DynamicObject org, Map<Long, List<String>> parentOrgMap)
  {
    DynamicObject viewEntity = org.getDynamicObject("view");
    if (viewEntity == null) {
      return;
    }
    long viewId = viewEntity.getLong("id");
    String yzjOrgId = org.getString("yzjorgid");
    List<String> yzjParentOrgIdList = parentOrgMap.get(Long.valueOf(viewId));
    if (yzjParentOrgIdList == null) {
      return;
    }
    if (yzjParentOrgIdList.contains(yzjOrgId)) {
      org.set("isleaf", Boolean.FALSE);
      org.set("isctrlunit", Boolean.TRUE);
      org.set("isstatsum", Boolean.TRUE);
    } else {
      org.set("isleaf", Boolean.TRUE);

      // Control-unit is cleared only for views whose tree type is "16"; in any other view, a row
      // that already has the flag keeps it when it becomes a leaf.
      if ("16".equals(viewEntity.getString("treetype"))) {
        org.set("isctrlunit", Boolean.FALSE);
      }
      org.set("isstatsum", Boolean.FALSE);
    }
  }
}
