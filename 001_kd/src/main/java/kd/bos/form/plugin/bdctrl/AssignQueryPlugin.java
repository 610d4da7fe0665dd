/*
 * Lists the organizations that one or more base-data records are assigned to, and cancels the
 * assignments the user selects. On open, afterCreateNewData sets the name column header and calls
 * reflesh, which fills the "entryentity" grid. For records on the new storage model it uses the
 * AssignQueryService bitmap query; otherwise it queries the entity's UseReg table directly.
 * Clicking "btnunassign" runs either cancelAssignOnNewModel or cancelAssign, chosen by the same
 * isNewModel test. Both paths then reload the grid through reflesh and show a single summary
 * message. All inputs come from the form show parameters (entityNumber, ids, useOrgId,
 * ctrlstrategy) and from a page-cache flag that marks tree-type data.
 */
package kd.bos.form.plugin.bdctrl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.bd.service.AssignQueryService;
import kd.bos.bd.service.BaseDataAssignService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.validator.BaseDataCancelAssignValidator;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

import org.roaringbitmap.RoaringBitmap;

public class AssignQueryPlugin
  extends AbstractFormPlugin
{
  /**
   * Suffixes appended to the entity table alias to name its side tables: UseReg is the
   * use-registration table, while Exc and _U are the two further tables cleared on unassign.
   * cancelAssign and reflesh build these same names from matching literals.
   */
  public static final String BASEDATAUSEREGSUFFIX = "UseReg";
  public static final String BASEDATAEXCSUFFIX = "Exc";
  public static final String BASEDATAUSERANGESUFFIX = "_U";
  /**
   * Entity that getDirectSubOrgIdsMap queries to find parent/child links between organizations
   * inside the control view.
   */
  public static final String ENTITYID_ORG_STRUCTURE = "bos_org_structure";
  /**
   * 取消分配权限id
   */
  public static final String UNASSIGN_PERM = "80513209000000ac";
  /**
   * 国际化所需的包名
   */
  public static final String BOS_BD_FORMPLUGIN = "bos-bd-formplugin";
  /**
   * 表体标识
   */
  public static final String ENTRYENTITY = "entryentity";
  /**
   * 编码
   */
  public static final String NUMBER = "number";
  /**
   * 字段名称-被分配数据id
   */
  public static final String DATAID = "dataid";
  /**
   * 字段名称-使用组织id
   */
  public static final String USEORGID = "useorgid";
  /**
   * 字段名称-主资料id
   */
  public static final String MASTERID = "masterid";
  /**
   * 字段名称-创建组织id
   */
  public static final String CREATEORG = "createorg";
  /**
   * 组织id属性
   */
  public static final String ORGID = "org.id";
  /**
   * parent.id属性
   */
  private static final String ORGPARENTID = "parent.id";
  /**
   * 当前基础资料标识
   */
  public static final String ENTITY_NUMBER = "entityNumber";
  private static final String NAME = "name";
  /**
   * 基础资料是否是树形结构，1是
   */
  private static final String ISTREETYPEBASEDATA = "isTreeTypeBaseData";
  private static final Log log = LogFactory.getLog(AssignQueryPlugin.class);
  /**
   * Same row cap that reflesh writes as the literal 10000 in its SELECT top clause and uses to
   * size its buffers.
   */
  private static final int ENRTYSIZE = 10000;
  /**
   * Fixed pool of three worker threads held in a static field, so it is shared by every instance
   * of this plugin. cancelAssign submits its three table deletions here so they run at the same
   * time. Unassign requests from several open forms therefore queue on the same three threads.
   */
  private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("AssignQueryPlugin.ThreadPools", 3);

  @Override
  public void initialize()
  {
    super.initialize();
    // Registers the unassign button so that its clicks reach click below; without this the button
    // produces no event for this plugin.
    addClickListeners(new String[] { "btnunassign" });
  }

  @Override
  public void click(EventObject evt)
  {
    super.click(evt);
    Control control = (Control)evt.getSource();
    if (control.getKey().equals("btnunassign"))
    {
      String entity = (String)getView().getFormShowParameter().getCustomParam("entityNumber");
      // reflesh applies the same isNewModel test, so a cancellation and the grid reload after it
      // always work on one storage model.
      if (BaseDataCommonService.isNewModel(entity)) {
        cancelAssignOnNewModel(entity);
      } else {
        cancelAssign();
      }
    }
  }

  /**
   * Old-model unassign of the selected grid rows. It first checks the permission and the
   * selection, then walks each (dataid, org) pair. A pair is skipped for personalised data,
   * rejected when a subordinate org still holds a controlled assignment, or added to params
   * together with any cascading pairs. The params pairs are then deleted from three tables and the
   * control cache is cleared. Finally the grid reloads and one summary message is chosen.
   */
  private void cancelAssign()
  {
    // Counts pairs rejected because a subordinate org still holds the assignment; the count is
    // shown in the AssignQueryPlugin_5 message.
    int n = 0;

    String entity = (String)getView().getFormShowParameter().getCustomParam("entityNumber");
    // The useOrgId show parameter is required here; both the permission check and the filter in
    // getIsNotCuDataUseRegMap depend on it.
    String useOrgId = getView().getFormShowParameter().getCustomParam("useOrgId").toString();
    String dataTableName = ORM.create().getDataEntityType(entity).getAlias();
    String dataTableUseName = dataTableName + "UseReg";

    String appId = getView().getFormShowParameter().getAppId();
    // A result of 0 is treated as lacking the unassign permission in useOrgId, and the method
    // stops before reading any rows or changing data.
    if (PermissionServiceHelper.checkPermission(Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), Long.valueOf(
      Long.parseLong(useOrgId)), appId, entity, "80513209000000ac") == 0)
    {
      getView().showTipNotification(
        ResManager.loadKDString("该用户没有取消分配权限。", "AssignQueryPlugin_0", "bos-bd-formplugin", new Object[0]));
      return;
    }

    EntryGrid billList = (EntryGrid)getControl("entryentity");
    int[] col = billList.getSelectRows();
    // With no row selected nothing is deleted and the grid is not refreshed.
    if (col.length == 0) {
      getView().showTipNotification(
        ResManager.loadKDString("请选择要取消分配的数据。", "AssignQueryPlugin_1", "bos-bd-formplugin", new Object[0]));
      return;
    }

    String baseDataTableName = ORM.create().getDataEntityType(entity).getAlias();
    // Each Object[2] holds (dataId, useOrgId) in the order of the two placeholders in the delete
    // statements, and the same list is bound to all three tables.
    List<Object[]> params = new ArrayList(10);

    Set<Long> orgs = new HashSet(16);
    // dataids maps each record id (as a string) to the set of use orgs selected for it. datas maps
    // a record id to its number, and useOrgs maps an org id to its display name; both are used
    // only to build messages.
    Map<String, Set<Long>> dataids = new HashMap(16);
    Map<String, Object> datas = new HashMap(16);
    Map<String, Object> useOrgs = new HashMap(16);

    // Holds one entry per selected row, including duplicate pairs and rows with null ids, exactly
    // as the control plugin receives them.
    List<Long[]> unAssignDatas = new ArrayList(col.length);

    fillData(col, unAssignDatas, dataids, datas, orgs, useOrgs, billList);

    // Runs after fillData so the plugin sees every selected pair. Each pair it rejects is removed
    // from dataids, so it gets no delete and appears only in the checkResult message.
    List<Long[]> checkResult = bizUnassignVerify(dataids, unAssignDatas, entity);

    Set<Long> dataIds = new HashSet(dataids.size());
    // Converts the string keys back to Long values for the IN filter.
    dataids.keySet().stream().forEach(dataid -> dataIds.add(Long.valueOf(dataid)));

    Map<Object, DynamicObject> dynamicObjects = BusinessDataServiceHelper.loadFromCache(entity, "masterid", new QFilter[] {new QFilter("id", "in", dataIds) });

    Set<Long> masteridSet = new HashSet(dataids.size());
    // masterid can come back either as a referenced DynamicObject or as a raw Long, so both forms
    // are read; any other form leaves 0 in the set.
    for (DynamicObject dynamicObject : dynamicObjects.values()) {
      if (dynamicObject != null) {
        Long masterId = Long.valueOf(0L);
        if ((dynamicObject.get("masterid") instanceof DynamicObject)) {
          DynamicObject masterObj = dynamicObject.getDynamicObject("masterid");
          masterId = (Long)masterObj.getPkValue();
        } else if ((dynamicObject.get("masterid") instanceof Long)) {
          masterId = (Long)dynamicObject.get("masterid");
        }
        masteridSet.add(masterId);
      }
    }

    // Reloads every record whose masterid is in the collected set, adding createorg and
    // ctrlstrategy for the personalised-data check. The selected records are always among them,
    // because their own master ids are in the set, which is why the loop below can look each one
    // up in this reassigned map.
    dynamicObjects = BusinessDataServiceHelper.loadFromCache(entity, "masterid,createorg,ctrlstrategy", new QFilter[] {
      new QFilter("masterid", "in", masteridSet) });
    // Maps a master id to the ids of all records that share it; for example, master 100 with
    // records 100 and 205 gives {100: [100, 205]}.
    Map<Long, List<Long>> masteridMap = new HashMap(dataids.size());
    for (DynamicObject dynamicObject : dynamicObjects.values()) {
      if (dynamicObject != null) {
        Long masterId = Long.valueOf(0L);
        if ((dynamicObject.get("masterid") instanceof DynamicObject)) {
          DynamicObject masterObj = dynamicObject.getDynamicObject("masterid");
          masterId = (Long)masterObj.getPkValue();
        } else if ((dynamicObject.get("masterid") instanceof Long)) {
          masterId = (Long)dynamicObject.get("masterid");
        }

        List<Long> ids;
        if (masteridMap.containsKey(masterId)) {
          ids = masteridMap.get(masterId);
        } else
          ids = new ArrayList();
        ids.add((Long)dynamicObject.getPkValue());
        masteridMap.put(masterId, ids);
      }
    }

    // The control view defines which org is the parent of which; without it nothing is deleted and
    // the grid is not reloaded.
    DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entity);

    if (null == ctrlview) {
      getView().showErrorNotification(
        ResManager.loadKDString("基础资料未配置组织视图", "AssignQueryPlugin_11", "bos-bd-formplugin", new Object[0]));
      return;
    }

    // message collects one failure line per pair blocked by a subordinate org. personalDataNum and
    // personalDataOrg keep only the most recent personalised hit, which is what the warning
    // reports.
    String message = "";
    int personalDataCount = 0;
    String personalDataNum = "";
    String personalDataOrg = "";

    // The route comes from the entity, so all deletes and use-registration queries go to the
    // entity's own database.
    String dbRouteKey = ORM.create().getDataEntityType(entity).getDBRouteKey();
    DBRoute dbRoute = DBRoute.of(dbRouteKey);

    // Maps each selected org to its direct children in the control view; an org with no children
    // maps to an empty list.
    Map<Long, List<Long>> directSubOrgIdsMap = getDirectSubOrgIdsMap(dataids, ctrlview);

    // Maps each record to the orgs, among the selected orgs and their direct children, where it is
    // assigned with FisAssign '1' and fctrlstrategy '1'.
    Map<Long, List<Long>> dataUseRegMap = getDataUseRegMap(dataids, directSubOrgIdsMap, dbRoute, dataTableUseName, dataTableName);

    // Maps each record to the direct-child orgs where its use-registration row has FisAssign '0',
    // leaving out useOrgId itself.
    Map<Long, List<Long>> isNotCuDataUseRegMap = getIsNotCuDataUseRegMap(dataids, directSubOrgIdsMap, dbRoute, dataTableUseName, dataTableName, useOrgId);

    for (Map.Entry<String, Set<Long>> entry : dataids.entrySet())
    {
      String dataId = entry.getKey();
      Long masterId = Long.valueOf(0L);

      Set<Long> dataOrgs = entry.getValue();
      for (Long orgId : dataOrgs)
      {
        Object[] param = new Object[2];

        // The personalised-data check runs only when isNoneCustomEntity returns false; otherwise
        // every pair goes straight to the subordinate-org checks.
        if (!BaseDataServiceHelper.isNoneCustomEntity(entity))
        {
          DynamicObject dynamicObject = dynamicObjects.get(Long.valueOf(dataId));
          if (dynamicObject != null) {
            if ((dynamicObject.get("masterid") instanceof DynamicObject)) {
              DynamicObject masterObj = dynamicObject.getDynamicObject("masterid");
              masterId = (Long)masterObj.getPkValue();
            } else if ((dynamicObject.get("masterid") instanceof Long)) {
              masterId = (Long)dynamicObject.get("masterid");
            }
          }

          // 检查该数据在当前组织（或其下级组织）是否存在个性化数据
          boolean isExist = false;
          // Walks every record that shares this master. The master record itself never counts,
          // because of the masterId comparison in both branches.
          List<Long> ids = masteridMap.get(masterId);
          Long createorgId = null;
          for (Long id : ids) {
            DynamicObject curObj = dynamicObjects.get(id);
            createorgId = curObj.getLong("createorg.id");
            List<Long> currentOrg = new ArrayList(1);
            currentOrg.addAll(dataOrgs);
            Object ctrlstrategy = curObj.get("ctrlstrategy");
            // A sibling whose ctrlstrategy is not "1" counts as personalised only when it was
            // created by this exact org. With "1", it counts when its create org is among the
            // subordinates returned for all orgs selected for this record.
            if (!"1".equals(ctrlstrategy))
            {
              if ((!masterId.equals(id)) && (orgId.equals(createorgId))) {
                isExist = true;
                personalDataNum = String.valueOf(datas.get(dataId));
                personalDataOrg = String.valueOf(useOrgs.get(String.valueOf(orgId)));
              }
            }
            else if (!masterId.equals(id))
            {
              List<Long> subOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf(Long.parseLong(ctrlview.getPkValue().toString())), currentOrg, true);

              if (subOrgs.contains(createorgId))
              {
                isExist = true;
                String createOrgName = String.valueOf(curObj.get("createorg.name"));
                personalDataNum = String.valueOf(curObj.get("number"));
                personalDataOrg = createOrgName;
                // Only this branch stops the scan. In the other branch later hits overwrite the
                // number and org that will be reported.
                break;
              }
            }
          }

          // A personalised hit skips every delete for this pair. Any positive count later replaces
          // all other messages with the personalised-data warning.
          if (isExist) {
            personalDataCount++;
            continue;
          }
        }

        List<Long> directSubOrgIds = directSubOrgIdsMap.get(orgId);

        // When the org has no direct children, only its own pair is deleted and no cascade is
        // needed.
        if (CollectionUtils.isEmpty(directSubOrgIds))
        {
          param[0] = Long.valueOf(dataId);
          param[1] = orgId;
          params.add(param);
        }
        else {
          // Lists descendant orgs that still hold a controlled assignment and are not selected for
          // this record. Example: org A has child B, and record 7 is assigned to B under strategy
          // 1. If B is not selected, the result is [B] and the pair fails; if B is selected too, B
          // is excluded and the pair proceeds.
          List<Long> subOrgHaveNoCancel = getSubOrgHaveNoCancel(dataOrgs, Long.valueOf(dataId), directSubOrgIdsMap, dataUseRegMap, orgId);

          if (subOrgHaveNoCancel.size() > 0) {
            message = message + datas.get(dataId) + ResManager.loadKDString("：取消分配失败，请先在下级组织取消分配。\r\n", "AssignQueryPlugin_9", "bos-bd-formplugin", new Object[0]);
            n++;
          }
          else {
            param[0] = Long.valueOf(dataId);
            param[1] = orgId;
            params.add(param);

            // Direct-child rows with FisAssign '0' are deleted along with the parent's pair. Orgs
            // already in the selection are skipped because their own iteration adds their pair.
            List<Long> isNotCuOrgIds = getIsNotCuOrgIds(Long.valueOf(dataId), directSubOrgIds, isNotCuDataUseRegMap);
            for (Long isNotCuOrgId : isNotCuOrgIds) {
              if (!dataOrgs.contains(isNotCuOrgId)) {
                param = new Object[2];
                param[0] = Long.valueOf(dataId);
                param[1] = isNotCuOrgId;
                params.add(param);
              }
            }

            // For a record that is not its own master, the org's pair is added for every record
            // under the same master, including the selected record again. Example: master 100 with
            // records [100, 205]; selecting 205 in org 9 adds (100, 9) and (205, 9). A duplicate
            // pair only repeats a delete.
            if (!Long.valueOf(dataId).equals(masterId))
            {
              List<Object[]> tempParams = getUseRegByMasterId(orgId, masterId, masteridMap);
              if (!CollectionUtils.isEmpty(tempParams)) {
                params.addAll(tempParams);
              }
            }
          }
        }
      }
    }

    // Deletes and cache clearing happen only when at least one pair survived the checks.
    if (params.size() > 0) {
      // The three deletes run in parallel on the shared pool. They only read params, which is not
      // changed after this point.
      Future<Boolean> deleteUseReg = threadPool.submit(() -> {
        deleteUseReg(dataTableUseName, dbRoute, params);
        return Boolean.TRUE;
      });

      Future<Boolean> deleteExc = threadPool.submit(() -> {
        deleteExc(baseDataTableName, dbRoute, params);
        return Boolean.TRUE;
      });

      Future<Boolean> deleteUseRange = threadPool.submit(() -> {
        deleteUseRange(baseDataTableName, dbRoute, params);
        return Boolean.TRUE;
      });
      try {
        // The get calls block until each deletion finishes, so the cache clear and reflesh below
        // see the deleted rows. The tasks catch their own exceptions and return TRUE, so this
        // catch only sees interruption or execution errors from the pool.
        if ((deleteUseReg.get().booleanValue()) && (deleteExc.get().booleanValue()) && (deleteUseRange
          .get().booleanValue())) {}
      }
      catch (Exception e)
      {
        log.error(e.getMessage());
      }

      String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
      String entityID = ORM.create().getDataEntityType(entity).getName();

      // Builds one cache key per org as entity name plus org id; for example, entity bd_x and org
      // 9 give "bd_x9". orgs was filled by fillData, so it also holds orgs whose pairs were later
      // skipped or rejected.
      String[] keys = new String[orgs.size()];
      Iterator<Long> iter = orgs.iterator();
      int i = 0;
      while (iter.hasNext()) {
        keys[i] = (entityID + iter.next().toString());
        i++;
      }
      BaseDataCtrlCacheMrg.clearCache(type, keys);
    }
    // The grid is cleared and then rebuilt from storage, so it shows the state after the
    // deletions.
    getModel().deleteEntryData("entryentity");
    reflesh();

    // Message precedence: a personalised hit comes first, then any control-plugin rejection, then
    // subordinate-org failures, and only when none of these occurred the success tip.
    if (personalDataCount <= 0)
    {
      if (StringUtils.isEmpty(message)) {
        // checkResult.get(0)[0] is the first rejected record id; its number from datas names the
        // example record in the "X and N records failed" tip.
        if (checkResult.size() > 0) {
          getView().showTipNotification(
            String.format(
              ResManager.loadKDString("%s等%s条数据取消分配失败。", "AssignQueryPlugin_3", "bos-bd-formplugin", new Object[0]), new Object[] {datas
              .get(String.valueOf(checkResult.get(0)[0])), Integer.valueOf(checkResult.size()) }));
        }
        else
        {
          getView().showSuccessNotification(
            ResManager.loadKDString("操作成功。", "AssignQueryPlugin_4", "bos-bd-formplugin", new Object[0]));
        }
      }
      else {
        if (checkResult.size() > 0) {
          getView().showTipNotification(
            String.format(
              ResManager.loadKDString("%s等%s条数据取消分配失败。", "AssignQueryPlugin_3", "bos-bd-formplugin", new Object[0]), new Object[] {datas
              .get(String.valueOf(checkResult.get(0)[0])), Integer.valueOf(checkResult.size()) }));
        }
        else
        {
          getView().showMessage(
            String.format(
            ResManager.loadKDString("存在%s条取消分配失败数据。", "AssignQueryPlugin_5", "bos-bd-formplugin", new Object[0]), new Object[] {Integer.valueOf(n) }), message, MessageTypes.Default);
        }
      }
    }
    else {
      getView().showTipNotification(String.format(ResManager.loadKDString("%s：在组织“%s”中存在个性化数据，请先删除个性化数据再取消分配。", "AssignQueryPlugin_10", "bos-bd-formplugin", new Object[0]), new Object[] {personalDataNum, personalDataOrg }));
    }
  }

  /**
   * Pairs orgId with every record under masterId. It returns an empty list when the master has no
   * entry in masteridMap.
   */
  private List<Object[]> getUseRegByMasterId(Long orgId, Long masterId, Map<Long, List<Long>> masteridMap)
  {
    List<Object[]> params = new ArrayList(16);

    List<Long> dataIds = masteridMap.get(masterId);
    if (!CollectionUtils.isEmpty(dataIds)) {
      for (Long dataId : dataIds) {
        Object[] param = new Object[2];
        param[0] = dataId;
        param[1] = orgId;

        params.add(param);
      }
    }
    return params;
  }

  /**
   * Batch-deletes the (fdataid, fuseorgid) pairs from the alias + "_U" table. Errors are only
   * logged, so a failure here does not stop the other two tables or the cache clear.
   */
  private void deleteUseRange(String baseDataTableName, DBRoute dbRoute, List<Object[]> params)
  {
    try {
      String bsaeDataUseRangeTableName = baseDataTableName + "_U";
      String deleteUseRangeSql = "delete from " + bsaeDataUseRangeTableName + " where fdataid = ? and fuseorgid = ?";

      DB.executeBatch(dbRoute, deleteUseRangeSql, params);
    }
    catch (Exception e)
    {
      log.error(e.getMessage());
    }
  }

  /**
   * Same batch delete against the alias + "Exc" table, with errors logged and not rethrown.
   */
  private void deleteExc(String baseDataTableName, DBRoute dbRoute, List<Object[]> params)
  {
    try
    {
      String bsaeDataExcTableName = baseDataTableName + "Exc";

      String deleteExcSql = "delete from " + bsaeDataExcTableName + " where fdataid = ? and fuseorgid = ?";

      DB.executeBatch(dbRoute, deleteExcSql, params);
    }
    catch (Exception e)
    {
      log.error(e.getMessage());
    }
  }

  /**
   * Same batch delete against the UseReg table whose name cancelAssign built, with errors logged
   * and not rethrown.
   */
  private void deleteUseReg(String dataTableUseName, DBRoute dbRoute, List<Object[]> params)
  {
    try
    {
      String deleteUseRegSql = "delete from " + dataTableUseName + " where fdataid = ? and fuseorgid = ?";

      DB.executeBatch(dbRoute, deleteUseRegSql, params);
    }
    catch (Exception e)
    {
      log.error(e.getMessage());
    }
  }

  /**
   * Queries direct children of the selected orgs, not the orgs themselves, for use-registration
   * rows with FisAssign '0'. The join keeps only rows whose record exists in the main table. The
   * createOrgId argument receives useOrgId from cancelAssign, and matching rows are dropped. With
   * no children at all it returns an empty map without querying.
   */
  private Map<Long, List<Long>> getIsNotCuDataUseRegMap(Map<String, Set<Long>> dataids, final Map<Long, List<Long>> directSubOrgIdsMap, DBRoute dbRoute, String dataTableUseName, String dataTableName, final String createOrgId)
  {
    StringBuilder dataIdStr = new StringBuilder();
    final Set<Long> directSubOrgIds = new HashSet(16);

    for (Map.Entry<String, Set<Long>> entry : dataids.entrySet())
    {
      String dataId = entry.getKey();
      // Each id is followed by a comma; the substring calls below remove the last comma before the
      // IN lists are closed.
      dataIdStr.append(dataId).append(',');

      Set<Long> dataOrgs = entry.getValue();
      for (Long orgId : dataOrgs) {
        // getDirectSubOrgIdsMap gives every org in dataids a key with a list, possibly empty, so
        // addAll always receives a list.
        directSubOrgIds.addAll(directSubOrgIdsMap.get(orgId));
      }
    }

    if (directSubOrgIds.size() == 0) {
      return new HashMap(1);
    }

    StringBuilder orgIdStr = new StringBuilder();
    for (Long id : directSubOrgIds) {
      orgIdStr.append(id).append(',');
    }

    StringBuilder sql = new StringBuilder();
    sql.append(" SELECT  mu.fdataid,mu.fuseorgid uoid");
    sql.append(" from  ").append(dataTableUseName).append(" mu ");
    sql.append(" INNER JOIN  ").append(dataTableName).append(" m on m.fid = mu.fdataid ");
    sql.append(" where mu.fdataid in ( ").append(dataIdStr.substring(0, dataIdStr.length() - 1));
    sql.append(" ) and mu.fuseorgid in (").append(orgIdStr.substring(0, orgIdStr.length() - 1));

    sql.append(") and mu.FisAssign = '0' ");

    Map<Long, List<Long>> dataUseRegMap = (Map)DB.query(dbRoute, sql.toString(), null, new ResultSetHandler()
    {
      @Override
      public Map<Long, List<Long>> handle(ResultSet rs)
        throws SQLException
      {
        Map<Long, List<Long>> dataUseRegMap = new HashMap(directSubOrgIds.size());
        while (rs.next())
        {
          Long dataId = Long.valueOf(rs.getLong(1));
          Long useOrgId = Long.valueOf(rs.getLong(2));

          List<Long> orgIdList = dataUseRegMap.get(dataId);
          if (null == orgIdList) {
            orgIdList = new ArrayList(16);
          }
          // The comparison is made on the string form of the id, because the excluded org id
          // arrives as a string.
          if (!createOrgId.equals(String.valueOf(useOrgId))) {
            orgIdList.add(useOrgId);
          }
          // A record whose only row was excluded still gets an entry, holding an empty list.
          dataUseRegMap.put(dataId, orgIdList);
        }
        return dataUseRegMap;
      }
    });
    return dataUseRegMap;
  }

  private List<Long> getIsNotCuOrgIds(Long dataId, List<Long> directSubOrgIds, Map<Long, List<Long>> isNotCuDataUseRegMap)
  {
    List<Long> isNotCuOrgIds = new ArrayList(16);

    List<Long> useOrgIds = isNotCuDataUseRegMap.get(dataId);

    if ((null != useOrgIds) && (useOrgIds.size() > 0)) {
      for (Long useOrgId : useOrgIds) {
        if (directSubOrgIds.contains(useOrgId)) {
          isNotCuOrgIds.add(useOrgId);
        }
      }
    }
    return isNotCuOrgIds;
  }

  /**
   * Like getIsNotCuDataUseRegMap, but it covers both the selected orgs and their direct children,
   * and keeps only rows with FisAssign '1' and fctrlstrategy '1'. cancelAssign reads these as
   * assignments that block unassigning a parent.
   */
  private Map<Long, List<Long>> getDataUseRegMap(Map<String, Set<Long>> dataids, final Map<Long, List<Long>> directSubOrgIdsMap, DBRoute dbRoute, String dataTableUseName, String dataTableName)
  {
    StringBuilder dataIdStr = new StringBuilder();
    final Set<Long> directSubOrgIds = new HashSet(16);

    for (Map.Entry<String, Set<Long>> entry : dataids.entrySet())
    {
      String dataId = entry.getKey();

      dataIdStr.append(dataId).append(',');

      Set<Long> dataOrgs = entry.getValue();
      directSubOrgIds.addAll(dataOrgs);
      for (Long orgId : dataOrgs) {
        directSubOrgIds.addAll(directSubOrgIdsMap.get(orgId));
      }
    }

    if (directSubOrgIds.size() == 0) {
      return new HashMap(1);
    }

    StringBuilder orgIdStr = new StringBuilder();
    for (Long id : directSubOrgIds) {
      orgIdStr.append(id).append(',');
    }

    StringBuilder sql = new StringBuilder();
    sql.append(" SELECT  mu.fdataid,mu.fuseorgid uoid");
    sql.append("  from ").append(dataTableUseName).append(" mu ");
    sql.append("  INNER JOIN ").append(dataTableName).append(" m on m.fid = mu.fdataid ");
    sql.append(" where mu.fdataid in ( ").append(dataIdStr.substring(0, dataIdStr.length() - 1));
    sql.append(" ) and mu.fuseorgid in (");
    sql.append(orgIdStr.substring(0, orgIdStr.length() - 1));

    sql.append(") and mu.FisAssign = '1' and mu.fctrlstrategy = '1' ");

    Map<Long, List<Long>> dataUseRegMap = (Map)DB.query(dbRoute, sql.toString(), null, new ResultSetHandler()
    {
      @Override
      public Map<Long, List<Long>> handle(ResultSet rs)
        throws SQLException
      {
        Map<Long, List<Long>> dataUseRegMap = new HashMap(directSubOrgIds.size());
        while (rs.next())
        {
          Long dataId = Long.valueOf(rs.getLong(1));
          Long useOrgId = Long.valueOf(rs.getLong(2));
          List<Long> orgIdList = dataUseRegMap.get(dataId);
          if (null == orgIdList) {
            orgIdList = new ArrayList(16);
          }
          orgIdList.add(useOrgId);
          dataUseRegMap.put(dataId, orgIdList);
        }
        return dataUseRegMap;
      }
    });
    return dataUseRegMap;
  }

  /**
   * Intersects the record's controlled assignments with the descendants of currentSelectOrgId,
   * minus the orgs selected for this same record. Example: descendants {3, 4}, assignments [3, 4,
   * 8], selection {1, 4} gives [3].
   */
  private List<Long> getSubOrgHaveNoCancel(Set<Long> dataOrgs, Long dataId, Map<Long, List<Long>> directSubOrgIdsMap, Map<Long, List<Long>> dataUseRegMap, Long currentSelectOrgId)
  {
    List<Long> orgIds = new ArrayList(16);

    List<Long> useOrgList = dataUseRegMap.get(dataId);

    Set<Long> directAndInDirectSubOrgs = getDirectAndInDirectSubOrgs(directSubOrgIdsMap, currentSelectOrgId);
    if ((null != useOrgList) && (useOrgList.size() > 0)) {
      for (Long useOrgId : useOrgList) {
        if ((directAndInDirectSubOrgs.contains(useOrgId)) && (!dataOrgs.contains(useOrgId))) {
          orgIds.add(useOrgId);
        }
      }
    }
    return orgIds;
  }

  /**
   * Recurses through directSubOrgIdsMap. It only descends into orgs whose own list is non-empty,
   * and only selected orgs are keys, so depth is bounded by the selection. currentSelectOrgId must
   * be a key; cancelAssign calls this only after finding its list non-empty.
   */
  private Set<Long> getDirectAndInDirectSubOrgs(Map<Long, List<Long>> directSubOrgIdsMap, Long currentSelectOrgId)
  {
    Set<Long> directAndInDirectSubOrgs = new HashSet(directSubOrgIdsMap.size());
    List<Long> directSubOrgIds = directSubOrgIdsMap.get(currentSelectOrgId);
    directAndInDirectSubOrgs.addAll(directSubOrgIds);
    for (Long inDirectSubOrgId : directSubOrgIds) {
      List<Long> inDirectSubOrgIds = directSubOrgIdsMap.get(inDirectSubOrgId);
      if (!CollectionUtils.isEmpty(inDirectSubOrgIds)) {

        Set<Long> inDirectSubOrgSet = getDirectAndInDirectSubOrgs(directSubOrgIdsMap, inDirectSubOrgId);
        directAndInDirectSubOrgs.addAll(inDirectSubOrgSet);
      }
    }
    return directAndInDirectSubOrgs;
  }

  private Map<Long, List<Long>> getDirectSubOrgIdsMap(Map<String, Set<Long>> dataids, DynamicObject ctrlview)
  {
    ORM ormOV = ORM.create();

    // Every org in every record is given an empty list before the query fills them, so orgs
    // without children still have a key.
    Map<Long, List<Long>> directSubOrgIdsMap = new HashMap(16);
    Set<Long> orgIds = new HashSet(16);
    for (Map.Entry<String, Set<Long>> entry : dataids.entrySet())
    {
      Set<Long> dataOrgs = entry.getValue();
      orgIds.addAll(dataOrgs);

      for (Long orgId : orgIds) {
        directSubOrgIdsMap.put(orgId, new ArrayList(16));
      }
    }

    QFilter f1 = new QFilter("view.id", "=", ctrlview.getPkValue());
    // Limits rows to children of the seeded orgs, so get on the parent id below always finds a
    // list. Example: orgs {1, 2} with rows (3, 1) and (4, 1) give {1: [3, 4], 2: []}.
    QFilter f2 = new QFilter("parent.id", "in", orgIds);
    // try-with-resources closes the DataSet even if reading a row fails.
    try (DataSet ds = ormOV.queryDataSet(AssignQueryPlugin.class.getName(), "bos_org_structure", "org.id,parent.id", new QFilter[] { f1, f2 }))
    {
      Iterator<Row> iter = ds.iterator();

      while (iter.hasNext()) {
        Row row = iter.next();
        Long orgId = row.getLong("org.id");
        Long orgParentId = row.getLong("parent.id");
        if ((null != orgId) && (null != orgParentId)) {
          List<Long> tempList = directSubOrgIdsMap.get(orgParentId);
          tempList.add(orgId);
          directSubOrgIdsMap.put(orgParentId, tempList);
        }
      }
    }
    return directSubOrgIdsMap;
  }

  /**
   * Reads each selected row index from the model. dataid and useorgid must hold Long values or
   * null, because of the casts. Every row goes into unAssignDatas, but a repeated pair is stored
   * only once in dataids. datas keeps the number from the first row seen for a record.
   */
  private void fillData(int[] col, List<Long[]> unAssignDatas, Map<String, Set<Long>> dataids, Map<String, Object> datas, Set<Long> orgs, Map<String, Object> useOrgs, EntryGrid billList)
  {
    IDataModel model = getModel();
    Object number;
    for (int i : col) {
      Long[] unAssignData = new Long[2];
      number = model.getValue("number", i);
      Object useOrg = model.getValue("useorg", i);
      Object dataid = model.getValue("dataid", i);
      Object orgId = model.getValue("useorgid", i);
      unAssignData[0] = ((Long)dataid);
      unAssignData[1] = ((Long)orgId);
      unAssignDatas.add(unAssignData);

      if (dataid != null) {
        // A record is registered even when its org is null, so it can appear in dataids with an
        // empty org set.
        if (!dataids.containsKey(dataid.toString())) {
          dataids.put(dataid.toString(), new HashSet());
          datas.put(dataid.toString(), number);
        }
        if (orgId != null) {
          orgs.add(Long.valueOf(orgId.toString()));
          Set<Long> dataOrgs = dataids.get(String.valueOf(dataid));
          if (null == dataOrgs) {
            dataOrgs = new HashSet();
          }
          if (!dataOrgs.contains(Long.valueOf(orgId.toString()))) {
            dataOrgs.add(Long.valueOf(orgId.toString()));
            useOrgs.put(orgId.toString(), useOrg);
            dataids.put(dataid.toString(), dataOrgs);
          }
        }
      }
    }
  }

  /**
   *  业务取消分配校验
   */
  private List<Long[]> bizUnassignVerify(Map<String, Set<Long>> dataids, List<Long[]> unAssignDatas, String entity)
  {
    // Entities without a control plugin get an empty list, so nothing is blocked. Otherwise each
    // returned (dataid, orgid) pair is removed from that record's org set so no delete is made for
    // it, and the list is returned for the summary message.
    IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entity);

    List<Long[]> checkResult = new ArrayList();
    if (baseDataCtrlPlugin != null) {
      checkResult = baseDataCtrlPlugin.unAssignCheck(unAssignDatas);

      Long curDataId = Long.valueOf(0L);
      for (int i = 0; i < checkResult.size(); i++) {
        curDataId = checkResult.get(i)[0];
        if (dataids.containsKey(curDataId.toString())) {
          Set<Long> dataOrgs = dataids.get(curDataId.toString());
          dataOrgs.remove(checkResult.get(i)[1]);
        }
      }
    }

    return checkResult;
  }

  @Override
  public void afterCreateNewData(EventObject e)
  {
    super.afterCreateNewData(e);
    String entityNumber = (String)getView().getFormShowParameter().getCustomParam("entityNumber");

    IDataEntityType dataEntityType = ORM.create().getDataEntityType(entityNumber);

    // The cast assumes the entity is base data, and getProperty returns null when there is no
    // fullname property.
    BasedataEntityType basedataEntityType = (BasedataEntityType)dataEntityType;

    DynamicProperty property = basedataEntityType.getProperty("fullname");
    EntryGrid entryGrid = (EntryGrid)getControl("entryentity");
    String fieldName = null;
    if (null != property) {
      // Sets the flag that isTreeTypeData reads. It is set before reflesh runs, because reflesh
      // chooses between fullname and name from it.
      getPageCache().put(getView().getPageId() + "isTreeTypeBaseData", "1");

      fieldName = ResManager.loadKDString("长名称", "AssignQueryPlugin_7", "bos-bd-formplugin", new Object[0]);
    }
    else {
      fieldName = ResManager.loadKDString("名称", "AssignQueryPlugin_8", "bos-bd-formplugin", new Object[0]);
    }

    entryGrid.setColumnProperty("name", "header", new LocaleString(fieldName));

    // Fills the grid once the header is set.
    reflesh();
  }

  /**
   * Old-model query. It loads up to 10000 UseReg rows for the ids with fisassign '1', drops rows
   * whose use org is the record's create org, and fills the grid with names, numbers and localized
   * org names. The ctrlstrategy of the first record decides the org restriction.
   */
  private void reflesh() {
    String entity = (String)getView().getFormShowParameter().getCustomParam("entityNumber");
    if (BaseDataCommonService.isNewModel(entity)) {
      assignQueryInNewModel();
      return;
    }

    List<Object> ids = (List)getView().getFormShowParameter().getCustomParam("ids");
    String dataTableName = ORM.create().getDataEntityType(entity).getAlias();
    String dataTableUseName = dataTableName + "UseReg";

    String useOrgId = getView().getFormShowParameter().getCustomParam("useOrgId").toString();

    // Only the first id is loaded. Its entity type, createorg and ctrlstrategy stand for every id
    // in the list.
    DynamicObject data = BusinessDataServiceHelper.loadSingle(ids.get(0), entity, "id, org, createorg,masterid,ctrlstrategy");

    boolean isMaterialInfo = false;
    IDataEntityType dataEntityType = data.getDataEntityType();
    if ((dataEntityType instanceof BasedataEntityType)) {
      BasedataEntityType basedataEntityType = (BasedataEntityType)dataEntityType;
      // When masteridType equals 2, names and numbers come from the master record instead of the
      // record itself.
      if (2 == basedataEntityType.getMasteridType()) {
        isMaterialInfo = true;
      }
    }

    DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entity);
    if (null == ctrlview) {
      getView().showErrorNotification(
        ResManager.loadKDString("基础资料未配置组织视图", "AssignQueryPlugin_11", "bos-bd-formplugin", new Object[0]));
      return;
    }

    Long viewId = Long.valueOf(Long.parseLong(ctrlview.getPkValue().toString()));
    List<Long> paramList = new ArrayList(1);
    paramList.add(Long.valueOf(useOrgId));
    // Collects the orgs returned for useOrgId within the control view; they bound both the assign
    // org and the use org in the non-"2" branch.
    List<Long> assignOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, paramList, true);

    // Holds the same org ids as values for the appendIn calls below, which bind them as
    // parameters.
    List<Object> cuAssignParmList = new ArrayList(ids.size());

    StringBuilder assignOrgSbd = new StringBuilder();
    for (Object id : assignOrgIds) {
      assignOrgSbd.append('?').append(',');
      cuAssignParmList.add(id);
    }

    // Builds the language tag, e.g. "zh_CN", used as flocaleid in the localized name tables.
    String lang = RequestContext.get().getLang().getLocale().getLanguage() + "_" + RequestContext.get().getLang().getLocale().getCountry();

    SqlBuilder sqlsbd = new SqlBuilder();

    sqlsbd.append("SELECT top ", new Object[0]).append("10000", new Object[0]);

    sqlsbd.append(" mu.fdataid fdataid, mu.fcreateorgid coid, mu.fuseorgid uoid, mu.fadminorgid aoid ", new Object[0]);

    sqlsbd.append(" from ", new Object[0]).append(dataTableUseName, new Object[0]).append(" mu ", new Object[0]);

    sqlsbd.append(" where ", new Object[0]);

    sqlsbd.appendIn("mu.fdataid", ids);

    String ctrlstategy = data.getString("ctrlstrategy");

    // Under ctrlstrategy "2", only rows assigned by useOrgId itself are listed. Otherwise both the
    // assigning org and the using org must lie in the collected org set.
    if ("2".equals(ctrlstategy)) {
      sqlsbd.append(" and mu.fassignorgid = ", new Object[0]);
      sqlsbd.append(useOrgId, new Object[0]);
    } else {
      sqlsbd.appendIn(" and mu.fassignorgid", cuAssignParmList);
      sqlsbd.appendIn(" and mu.fuseorgid", cuAssignParmList);
    }

    sqlsbd.append(" and mu.fisassign ='1'", new Object[0]);

    String dbRouteKey = ORM.create().getDataEntityType(entity).getDBRouteKey();
    DBRoute dbRoute = DBRoute.of(dbRouteKey);

    Set<String> oidSet = new HashSet();

    List<Map<String, String>> result = (List)DB.query(dbRoute, sqlsbd, new ResultSetHandler()
    {
      @Override
      public List<Map<String, String>> handle(ResultSet rs)
        throws SQLException
      {
        List<Map<String, String>> list = new ArrayList(10);
        Long createOrg = Long.valueOf(0L);
        // createorg is read in either form; if it is absent, 0 remains and no row is skipped.
        if ((data.get("createorg") instanceof DynamicObject)) {
          DynamicObject createorg = data.getDynamicObject("createorg");
          createOrg = (Long)createorg.getPkValue();
        } else if ((data.get("createorg") instanceof Long)) {
          createOrg = (Long)data.get("createorg");
        }

        // 跳过创建组织自身的使用记录
        while (rs.next()) {
          if (rs.getLong("uoid") != createOrg.longValue()) {
            Map<String, String> map = new HashMap(16);
            // Collects create, admin and use org ids so all org names can be fetched in one query.
            oidSet.add(rs.getString("coid"));
            oidSet.add(rs.getString("aoid"));
            oidSet.add(rs.getString("uoid"));

            map.put("createorgid", rs.getString("coid"));
            map.put("adminorgid", rs.getString("aoid"));
            map.put("useorgid", rs.getString("uoid"));
            map.put("dataid", rs.getString("fdataid"));
            list.add(map);
          }
        }
        return list;
      }
    });
    String selectProperties = null;
    if (isTreeTypeData()) {
      selectProperties = "id,number,fullname";
    } else {
      selectProperties = "id,number,name";
    }
    if (isMaterialInfo) {
      selectProperties = selectProperties + ",masterid";
    }

    // A record appears once per use org, so ids can repeat; the IN filter accepts the repeats.
    List<Long> dataIds = new ArrayList(10000);
    for (Map<String, String> map : result) {
      dataIds.add(Long.valueOf(map.get("dataid")));
    }

    QFilter filter = new QFilter("id", "in", dataIds);

    QFilter[] filters = { filter };

    // The grid keeps the order of result, not this number order, because rows are filled by index
    // from result.
    DynamicObject[] datas = BusinessDataServiceHelper.load(entity, selectProperties, filters, "number asc");

    Map<String, DynamicObject> dataMap = new HashMap(10000);
    Set<Object> materialInfoIdSet = new HashSet(datas.length);
    Map<String, String> idMapper = new HashMap();
    Map<String, String> numberMap = new HashMap(16);
    for (DynamicObject obj : datas) {
      String dataid = obj.get("id").toString();

      dataMap.put(dataid, obj);

      // For these entities, idMapper links each record to its master id, which keys the names
      // returned by getMaterialInfoNameNumber.
      if (isMaterialInfo) {
        String number = ((DynamicObject)obj.get("masterid")).getString("number");
        numberMap.put(dataid, number);
        String masterid = ((DynamicObject)obj.get("masterid")).getPkValue().toString();
        idMapper.put(dataid, masterid);
        materialInfoIdSet.add(masterid);
      }
    }

    Map<String, String> nameMap = null;
    if (isMaterialInfo) {
      nameMap = getMaterialInfoNameNumber(dataTableName, materialInfoIdSet, data);
    }
    Map<String, String> orgNameMap = new HashMap(16);
    Map<String, String> orgNameCNMap = new HashMap(16);
    if (oidSet.size() > 0) {
      StringBuilder orgIdsSet = new StringBuilder();
      for (String orgid : oidSet) {
        if (orgIdsSet.length() > 0) {
          orgIdsSet.append(',');
        }
        orgIdsSet.append(orgid);
      }

      // The org ids are joined with commas into the IN list, and the language tag is quoted
      // inline.
      String orgNameSql = "select fid, fname from t_org_org_l where flocaleid = '" + lang + "' and fid in (" + orgIdsSet + ")";

      orgNameMap = (Map)DB.query(DBRoute.basedata, orgNameSql, null, new ResultSetHandler()
      {
        @Override
        public Map<String, String> handle(ResultSet rs)
          throws SQLException
        {
          Map<String, String> map = new HashMap(16);
          String orgId = null;
          String orgName = null;
          while (rs.next()) {
            orgId = rs.getString("fid");
            orgName = rs.getString("fname");
            map.put(orgId, orgName);
          }
          return map;
        }
      });
      // Only for en_US is a second zh_CN lookup run; each org falls back to it below when its
      // English name is missing.
      if (lang.equals("en_US")) {
        orgNameSql = "select fid, fname from t_org_org_l where flocaleid = 'zh_CN' and fid in (" + orgIdsSet + ")";

        orgNameCNMap = (Map)DB.query(DBRoute.basedata, orgNameSql, null, new ResultSetHandler()
        {
          @Override
          public Map<String, String> handle(ResultSet rs)
            throws SQLException
          {
            Map<String, String> map = new HashMap(16);
            String orgId = null;
            String orgName = null;
            while (rs.next()) {
              orgId = rs.getString("fid");
              orgName = rs.getString("fname");
              map.put(orgId, orgName);
            }
            return map;
          }
        });
      }
    }

    IDataModel model = getModel();
    model.deleteEntryData("entryentity");
    // When result is empty the grid stays cleared and updateView is not called.
    if (!CollectionUtils.isEmpty(result)) {
      // Exactly result.size() rows are created, so row i of doc matches entry i of result.
      model.batchCreateNewEntryRow("entryentity", result.size());

      DynamicObjectCollection doc = model.getEntryEntity("entryentity");

      Object name = null;
      Object number = null;
      for (int i = 0; i < result.size(); i++) {
        Map<String, String> map = result.get(i);
        String dataid = map.get("dataid");

        if (isMaterialInfo) {
          name = nameMap.get(idMapper.get(dataid));
          number = numberMap.get(dataid);
        }
        else {
          if (isTreeTypeData()) {
            name = dataMap.get(dataid).get("fullname");
          }
          else {
            name = dataMap.get(dataid).get("name");
          }
          number = dataMap.get(dataid).get("number");
        }

        doc.get(i).set("name", name);
        doc.get(i).set("number", number);

        // Prefers the name in the current language and falls back to the zh_CN name. For languages
        // other than en_US the fallback map is empty, so a missing name stays null.
        String adminOrgName = null == orgNameMap.get(map.get("adminorgid")) ? orgNameCNMap.get(map.get("adminorgid")) : orgNameMap.get(map.get("adminorgid"));

        String useOrgName = null == orgNameMap.get(map.get("useorgid")) ? orgNameCNMap.get(map.get("useorgid")) : orgNameMap.get(map.get("useorgid"));

        String createOrgName = null == orgNameMap.get(map.get("createorgid")) ? orgNameCNMap.get(map.get("createorgid")) : orgNameMap.get(map.get("createorgid"));

        String useorgid = map.get("useorgid");

        doc.get(i).set("createorg", createOrgName);
        doc.get(i).set("adminorg", adminOrgName);
        doc.get(i).set("useorg", useOrgName);

        doc.get(i).set("useorgid", useorgid);
        doc.get(i).set("dataid", dataid);
      }
      // Writes the filled rows back to the model cache before the grid is redrawn on the client.
      getModel().updateEntryCache(doc);

      getView().updateView("entryentity");
    }
  }

  /**
   * Returns master id → name from the master entity's localized table, querying only when ids are
   * given; an empty set yields an empty map.
   */
  private Map<String, String> getMaterialInfoNameNumber(String dataTableName, Set<Object> oidSet, DynamicObject data) {
    Map<String, String> nameMap = new HashMap(16);

    Map<String, String> nameCNMap = new HashMap(16);

    String lang = RequestContext.get().getLang().getLocale().getLanguage() + "_" + RequestContext.get().getLang().getLocale().getCountry();

    String dataTableLName = dataTableName + "_l";
    String originalDataTableName = data.getDynamicObject("masterid").getDataEntityType().getAlias();
    // The localized table name comes from the alias of the master entity referenced by data's
    // masterid.
    dataTableLName = originalDataTableName + "_l";
    if (oidSet.size() > 0) {
      StringBuilder orgIdsSet = new StringBuilder();
      for (Object orgid : oidSet) {
        if (orgIdsSet.length() > 0) {
          orgIdsSet.append(',');
        }
        orgIdsSet.append(orgid);
      }

      String orgNameSql = "select fid,fname from " + dataTableLName + " where flocaleid = '" + lang + "' and fid in (" + orgIdsSet + ")";

      nameMap = (Map)DB.query(DBRoute.basedata, orgNameSql, null, new ResultSetHandler()
      {
        @Override
        public Map<String, String> handle(ResultSet rs)
          throws SQLException
        {
          Map<String, String> map = new HashMap(16);
          String orgId = null;
          String name = null;
          while (rs.next()) {
            orgId = rs.getString("fid");
            name = rs.getString("fname");
            map.put(orgId, name);
          }
          return map;
        }
      });
      if (lang.equals("en_US")) {
        orgNameSql = "select fid, fname from " + dataTableLName + " where flocaleid = 'zh_CN' " + "and fid in (" + orgIdsSet + ")";

        nameCNMap = (Map)DB.query(DBRoute.basedata, orgNameSql, null, new ResultSetHandler()
        {
          @Override
          public Map<String, String> handle(ResultSet rs)
            throws SQLException
          {
            Map<String, String> map = new HashMap(16);
            String orgId = null;
            String name = null;
            while (rs.next()) {
              orgId = rs.getString("fid");
              name = rs.getString("fname");
              map.put(orgId, name);
            }
            return map;
          }
        });
        // 英文名称为空时使用中文名称
        for (Map.Entry<String, String> entry : nameMap.entrySet()) {
          String dataid = entry.getKey();
          String name = entry.getValue();
          // Only keys already in nameMap are revisited. A put on an existing key does not change
          // the map's structure, so the iteration does not fail with
          // ConcurrentModificationException.
          if (null == name) {
            nameMap.put(dataid, nameCNMap.get(dataid));
          }
        }
      }
    }
    return nameMap;
  }

  /**
   * Returns true only when afterCreateNewData stored "1" under this page's key; a missing entry
   * gives false.
   */
  private boolean isTreeTypeData()
  {
    String isTreetypeBaseData = getPageCache().get(getView().getPageId() + "isTreeTypeBaseData");
    return "1".equals(isTreetypeBaseData);
  }

  /**
   * Builds the grid from an org id → data ids map, loading at most 10000 records and appending
   * rows per org. It stops once the grid passes 15000 rows.
   */
  @Deprecated
  private void assignQueryInNewModelOnIdType()
  {
    Object useOrgId = getView().getFormShowParameter().getCustomParam("useOrgId");
    Object ctrlStrategy = getView().getFormShowParameter().getCustomParam("ctrlstrategy");
    if ((null == useOrgId) || (null == ctrlStrategy)) {
      return;
    }
    try {
      List<Long> ids = (List)getView().getFormShowParameter().getCustomParam("ids");
      String entity = (String)getView().getFormShowParameter().getCustomParam("entityNumber");
      AssignQueryService queryService = new AssignQueryService();
      Map<Long, List<Long>> assignData = queryService.assignQueryByData(entity, ids, Long.valueOf(useOrgId.toString()), ctrlStrategy.toString());
      if (assignData.isEmpty()) {
        getModel().deleteEntryData("entryentity");
        return;
      }
      boolean isTreeType = isTreeTypeData();
      String selectProperties = isTreeType ? "id,number,fullname,createorg,org" : "id,number,name,createorg,org";
      QFilter[] filters = { new QFilter("id", "in", ids) };
      DynamicObject[] dataArr = BusinessDataServiceHelper.load(entity, selectProperties, filters, "number asc", 10000);

      Set<Long> orgIds = new HashSet(assignData.keySet());

      boolean isMaterialInfo = isMaterialInfo(entity);
      Locale locale = RequestContext.get().getLang().getLocale();
      String lang = locale.getLanguage() + "_" + locale.getCountry();
      Map<String, DynamicObject> dataMap = new HashMap(16);
      Map<String, String> materialInfoNumber = new HashMap(16);
      Map<String, String> materialInfoName = new HashMap(16);
      for (DynamicObject baseData : dataArr) {
        String dataId = baseData.getString("id");
        dataMap.put(dataId, baseData);
        // Create and admin orgs join the use orgs so that one getOrgNameMap call resolves every
        // name shown in a row.
        orgIds.add(getOrgIdFromDynamicObject("createorg", baseData));
        orgIds.add(getOrgIdFromDynamicObject("org", baseData));

        if (isMaterialInfo) {
          DynamicObject mainData = baseData.getDynamicObject("masterid");
          String number = mainData.getString("number");
          materialInfoNumber.put(dataId, number);
          // The English name is used only for en_US and only when it is not blank; otherwise the
          // zh_CN name is shown.
          String name = mainData.getLocaleString("name").getLocaleValue_zh_CN();
          String enName = mainData.getLocaleString("name").getLocaleValue_en();
          if (("en_US".equals(lang)) && (StringUtils.isNotBlank(enName))) {
            materialInfoName.put(dataId, enName);
          }
          else {
            materialInfoName.put(dataId, name);
          }
        }
      }
      Map<String, String> orgNameMap = getOrgNameMap(orgIds);
      IDataModel model = getModel();
      model.deleteEntryData("entryentity");
      EntryProp entryProp = (EntryProp)model.getDataEntityType().getProperty("entryentity");
      EntryType entryType = (EntryType)entryProp.getItemType();
      DynamicObjectCollection doc = model.getEntryEntity("entryentity");

      for (Map.Entry<Long, List<Long>> entry : assignData.entrySet()) {
        Long orgId = entry.getKey();
        List<Long> dataIds = entry.getValue();
        for (Long dataId : dataIds) {
          DynamicObject baseData = dataMap.get(dataId.toString());
          DynamicObject dynamicObject = new DynamicObject(entryType);

          if (isMaterialInfo) {
            dynamicObject.set("name", materialInfoName.get(dataId.toString()));
            dynamicObject.set("number", materialInfoNumber.get(dataId.toString()));
          }
          else {
            if (isTreeType) {
              dynamicObject.set("name", baseData.get("fullname"));
            }
            else {
              dynamicObject.set("name", baseData.get("name"));
            }
            dynamicObject.set("number", baseData.get("number"));
          }

          long createOrgId = getOrgIdFromDynamicObject("createorg", baseData).longValue();

          long adminOrgId = getOrgIdFromDynamicObject("org", baseData).longValue();
          dynamicObject.set("dataid", dataId);
          dynamicObject.set("useorgid", orgId);
          dynamicObject.set("createorg", orgNameMap.get(Long.toString(createOrgId)));
          dynamicObject.set("adminorg", orgNameMap.get(Long.toString(adminOrgId)));
          dynamicObject.set("useorg", orgNameMap.get(orgId.toString()));

          doc.add(dynamicObject);
        }
        // The check runs after each org's whole batch, so the grid can exceed 15000. For example,
        // 14990 rows plus an org with 30 rows gives 15020 before stopping.
        if (doc.size() > 15000) {
          break;
        }
      }

      getModel().updateEntryCache(doc);
      getView().updateView("entryentity");
    } catch (Exception e) {
      log.error("按数据查询异常", e);
    }
  }

  /**
   * New-model query. The service returns org id → RoaringBitmap of bitindex values. Loaded records
   * are keyed by their bitindex, so each set bit maps back to one record, and bits without a
   * loaded record are skipped. Rows follow the map's org order and ascending bitindex within each
   * org.
   */
  private void assignQueryInNewModel()
  {
    Object useOrgId = getView().getFormShowParameter().getCustomParam("useOrgId");
    Object ctrlStrategy = getView().getFormShowParameter().getCustomParam("ctrlstrategy");
    if ((null == useOrgId) || (null == ctrlStrategy)) {
      return;
    }
    try {
      List<Long> ids = (List)getView().getFormShowParameter().getCustomParam("ids");
      String entity = (String)getView().getFormShowParameter().getCustomParam("entityNumber");
      AssignQueryService queryService = new AssignQueryService();
      Map<Long, RoaringBitmap> bitmap = queryService.assignQueryByData(entity, ctrlStrategy.toString(), ids, Long.valueOf(useOrgId.toString()));

      if (bitmap.isEmpty()) {
        getModel().deleteEntryData("entryentity");
        return;
      }
      boolean isTreeType = isTreeTypeData();
      String selectProperties = isTreeType ? "id,number,fullname,createorg,org,bitindex" : "id,number,name,createorg,org,bitindex";
      if (isMaterialInfo(entity)) {
        // masterid is loaded only when the master supplies the name and number.
        selectProperties = selectProperties + ",masterid";
      }
      QFilter[] filters = { new QFilter("id", "in", ids) };
      DynamicObject[] dataArr = BusinessDataServiceHelper.load(entity, selectProperties, filters, "number asc");

      Set<Long> orgIds = new HashSet(bitmap.keySet());

      boolean isMaterialInfo = isMaterialInfo(entity);
      Locale locale = RequestContext.get().getLang().getLocale();
      String lang = locale.getLanguage() + "_" + locale.getCountry();
      Map<String, DynamicObject> dataMap = new HashMap(16);
      Map<String, String> materialInfoNumber = new HashMap(16);
      Map<String, String> materialInfoName = new HashMap(16);
      for (DynamicObject baseData : dataArr) {
        String index = baseData.getString("bitindex");
        // Keyed by bitindex rather than id, because the bitmaps hold bitindex values.
        dataMap.put(index, baseData);
        orgIds.add(getOrgIdFromDynamicObject("createorg", baseData));
        orgIds.add(getOrgIdFromDynamicObject("org", baseData));

        if (isMaterialInfo) {
          DynamicObject mainData = baseData.getDynamicObject("masterid");
          String number = mainData.getString("number");
          String dataId = baseData.getString("id");
          materialInfoNumber.put(dataId, number);
          String name = mainData.getLocaleString("name").getLocaleValue_zh_CN();
          String enName = mainData.getLocaleString("name").getLocaleValue_en();
          if (("en_US".equals(lang)) && (StringUtils.isNotBlank(enName))) {
            materialInfoName.put(dataId, enName);
          }
          else {
            materialInfoName.put(dataId, name);
          }
        }
      }
      Map<String, String> orgNameMap = getOrgNameMap(orgIds);
      IDataModel model = getModel();
      model.deleteEntryData("entryentity");

      EntryProp entryProp = (EntryProp)model.getDataEntityType().getProperty("entryentity");
      EntryType entryType = (EntryType)entryProp.getItemType();
      DynamicObjectCollection doc = model.getEntryEntity("entryentity");

      for (Map.Entry<Long, RoaringBitmap> entry : bitmap.entrySet()) {
        Long orgId = entry.getKey();
        // toArray returns the set bits in ascending order.
        int[] indexes = entry.getValue().toArray();
        for (int index : indexes) {
          DynamicObject baseData = dataMap.get(String.valueOf(index));
          if (null != baseData) {
            String dataId = baseData.getString("id");

            DynamicObject dynamicObject = new DynamicObject(entryType);

            if (isMaterialInfo) {
              dynamicObject.set("name", materialInfoName.get(dataId));
              dynamicObject.set("number", materialInfoNumber.get(dataId));
            }
            else {
              if (isTreeType) {
                dynamicObject.set("name", baseData.get("fullname"));
              }
              else {
                dynamicObject.set("name", baseData.get("name"));
              }
              dynamicObject.set("number", baseData.get("number"));
            }
            dynamicObject.set("dataid", dataId);
            dynamicObject.set("useorgid", orgId);

            long createOrgId = getOrgIdFromDynamicObject("createorg", baseData).longValue();

            dynamicObject.set("createorg", orgNameMap.get(Long.toString(createOrgId)));

            long adminOrgId = getOrgIdFromDynamicObject("org", baseData).longValue();

            dynamicObject.set("adminorg", orgNameMap.get(Long.toString(adminOrgId)));
            dynamicObject.set("useorg", orgNameMap.get(orgId.toString()));

            doc.add(dynamicObject);
          }
        }
        // The same 15000-row stop as the by-id variant, applied after each org.
        if (doc.size() > 15000) {
          break;
        }
      }
      getModel().updateEntryCache(doc);
      getView().updateView("entryentity");
    } catch (Exception e) {
      log.error("按数据查询异常", e);
    }
  }

  /**
   * Returns 0 when the property is null, the primary key when it holds a referenced object, and
   * otherwise parses its text, e.g. "123" → 123. An id of 0 simply finds no org name later.
   */
  private Long getOrgIdFromDynamicObject(String property, DynamicObject data) {
    final Object object = data.get(property);
    if (null == object) {
      return Long.valueOf(0L);
    }

    if ((object instanceof DynamicObject)) {
      return (Long)((DynamicObject)object).getPkValue();
    }

    return Long.valueOf(object.toString());
  }

  /**
   * Binds each org id to a "?" placeholder in the set's iteration order, with i keeping params
   * aligned. For example, {5, 8} gives "?,?" and [5, 8]. For en_US, orgs missing from the English
   * result take their zh_CN name.
   */
  private Map<String, String> getOrgNameMap(Set<Long> orgIds)
  {
    int i = 0;
    List<String> placeholders = new ArrayList(orgIds.size());
    Object[] params = new Object[orgIds.size()];
    for (final Long orgId : orgIds) {
      params[i] = orgId;
      placeholders.add("?");
      i++;
    }

    String idCondition = String.join(String.valueOf(','), placeholders);
    Locale locale = RequestContext.get().getLang().getLocale();
    String lang = locale.getLanguage() + "_" + locale.getCountry();
    Map<String, String> orgName = getDataName("t_org_org_l", lang, idCondition, params);

    if ("en_US".equals(lang)) {
      Map<String, String> cnName = getDataName("t_org_org_l", "zh_CN", idCondition, params);
      for (Map.Entry<String, String> entry : cnName.entrySet()) {
        final String orgId = entry.getKey();
        if (!orgName.containsKey(orgId)) {
          orgName.put(orgId, entry.getValue());
        }
      }
    }
    return orgName;
  }

  /**
   * Table and language are formatted into the SQL, while the ids are bound as parameters. Keys are
   * fid read as strings, so callers look names up with the string form of the id.
   */
  private Map<String, String> getDataName(String table, String lang, String idCondition, Object[] params) {
    String sql = String.format("select fid, fname from %s where flocaleid = '%s' and fid in (%s)", new Object[] { table, lang, idCondition });

    return (Map)DB.query(DBRoute.basedata, sql, params, rs -> {
      Map<String, String> map = new HashMap(16);
      while (rs.next()) {
        String id = rs.getString("fid");
        String name = rs.getString("fname");
        map.put(id, name);
      }
      return map;
    });
  }

  /**
   * 是否物料信息
   */
  private boolean isMaterialInfo(String entity) {
    IDataEntityType dataEntityType = ORM.create().getDataEntityType(entity);

    if ((dataEntityType instanceof BasedataEntityType)) {
      BasedataEntityType basedataEntityType = (BasedataEntityType)dataEntityType;
      // Same masteridType test that reflesh applies to its loaded record; a type that is not base
      // data gives false.
      return 2 == basedataEntityType.getMasteridType();
    }
    return false;
  }

  /**
   * 取消分配
   */
  private void cancelAssignOnNewModel(String entity) {
    DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
    if (null == ctrlView) {
      getView().showErrorNotification(
        ResManager.loadKDString("基础资料未配置组织视图", "AssignQueryPlugin_11", "bos-bd-formplugin", new Object[0]));
      return;
    }
    // The validator is built on this view. A false result returns with no refresh and no further
    // message from this method.
    BaseDataCancelAssignValidator validator = new BaseDataCancelAssignValidator(getView());
    boolean validate;
    try {
      validate = validator.validate(entity);
      if (!validate) {
        return;
      }
      Map<Long, Set<Long>> cancelData = validator.getCancelData();
      BaseDataAssignService service = new BaseDataAssignService(entity);
      // getCancelData supplies record id → orgs to cancel; any exception here or during validation
      // shows a failure tip and skips the grid refresh.
      service.cancelAssign(cancelData);
    } catch (Exception e) {
      log.error("取消分配是失败", e);
      getView().showErrorNotification(
        ResManager.loadKDString("取消分配失败。", "AssignQueryPlugin_12", "bos-bd-formplugin", new Object[0]));
      return;
    }
    // The grid is rebuilt before the messages, so it already shows the state after cancellation.
    getModel().deleteEntryData("entryentity");
    reflesh();

    Map<Long, String> dataNumberMap = validator.getDataNumberMap();
    Map<Long, Set<Long>> customData = validator.getCustomData();
    // Personalised data wins over every other outcome, just as in cancelAssign.
    if (!CollectionUtils.isEmpty(customData)) {
      showCustomTipNotification(validator, dataNumberMap, customData);
      return;
    }
    Map<Long, Set<Long>> assignData = validator.getAssignData();
    List<Long[]> checkResult = validator.getBusinessCheckResult();
    if (CollectionUtils.isEmpty(assignData)) {
      if (CollectionUtils.isEmpty(checkResult)) {
        getView().showSuccessNotification(
          ResManager.loadKDString("操作成功", "AssignQueryPlugin_4", "bos-bd-formplugin", new Object[0]));
      }
      else {
        getView().showTipNotification(
          String.format(ResManager.loadKDString("%s等%s条数据取消分配失败。", "AssignQueryPlugin_3", "bos-bd-formplugin", new Object[0]),new Object[] { dataNumberMap.get(checkResult.get(0)[0]), checkResult.size() }));
      }
      return;
    }
    // A business-check rejection is reported instead of the subordinate-org list when both exist.
    if (!CollectionUtils.isEmpty(checkResult)) {
      getView().showTipNotification(String.format(ResManager.loadKDString("%s等%s条数据取消分配失败。", "AssignQueryPlugin_3", "bos-bd-formplugin", new Object[0]), new Object[] { dataNumberMap.get(
        checkResult.get(0)[0]), checkResult.size() }));
      return;
    }

    StringJoiner joiner = new StringJoiner("");
    int failCount = 0;
    for (Map.Entry<Long, Set<Long>> entry : assignData.entrySet()) {
      Long dataId = entry.getKey();
      Set<Long> orgIds = entry.getValue();
      // failCount adds up the org sets, so {7: [3, 4], 9: [5]} gives 3 while listing two records.
      failCount += orgIds.size();
      // The joiner has an empty delimiter; each failure text ends in \r\n, which separates the
      // lines.
      joiner.add(dataNumberMap.get(dataId));

      joiner.add(ResManager.loadKDString("：取消分配失败，请先在下级组织取消分配。\r\n",
        "AssignQueryPlugin_9", "bos-bd-formplugin", new Object[0]));
    }

    getView().showMessage(
      String.format(ResManager.loadKDString("存在%s条取消分配失败数据。", "AssignQueryPlugin_5", "bos-bd-formplugin", new Object[0]), new Object[] { Integer.valueOf(failCount) }),
      joiner.toString(),
      MessageTypes.Default);
  }

  /**
   * 提示个性化
   */
  private void showCustomTipNotification(BaseDataCancelAssignValidator validator, Map<Long, String> dataNumberMap, Map<Long, Set<Long>> customData) {
    // Builds one line per (record, org) pair, taking the org name from the validator's map and the
    // record number from dataNumberMap.
    StringJoiner joiner = new StringJoiner("");
    for (Map.Entry<Long, Set<Long>> entry : customData.entrySet()) {
      String personalDataNum = dataNumberMap.get(entry.getKey());
      Set<Long> values = entry.getValue();
      String personalDataOrg;
      for (Long value : values) {
        personalDataOrg = validator.getOrgNameMap().get(value);
        String msg = String.format(ResManager.loadKDString("%s：在组织“%s”或者其下级组织中存在个性化数据，请先删除个性化数据再取消分配。\r\n", "AssignQueryPlugin_11", "bos-bd-formplugin", new Object[0]),
          personalDataNum, personalDataOrg);
        joiner.add(msg);
      }
    }
    getView()
      .showMessage(ResManager.loadKDString("存在个性化数据", "AssignQueryPlugin_12", "bos-bd-formplugin", new Object[0]),
        joiner.toString(),
        MessageTypes.Default);
  }
}
