package kd.bos.basedata.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.IBaseDataService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Base data service that keeps the per-organization tables of a base data entity, named after the
 * entity alias plus "UseReg" and "Exc". Each entity uses its own DB route.
 */
public class BaseDataServiceImpl extends AbstractBaseDataService implements IBaseDataService
{
  private static Log logger = LogFactory.getLog(BaseDataServiceImpl.class);
 
  /**
   * 复制档案-》业务组织-》创建组织的关系信息到新档案数据
   * 
   * @param entityID
   * @param createOrgId
   * @param oldPK
   * @param newPK
   * @param useOrgIDList
   */
  private void copyBaseDataUseReg(String entityID,Long createOrgId,Long oldPK,Long newPK,List<Long> useOrgIDList)
  {
      BillEntityType dt = (BillEntityType)EntityMetadataCache.getDataEntityType(entityID);
      String dbRouteKey = dt.getDBRouteKey();
      DBRoute dbRoute = DBRoute.of(dbRouteKey);
      String baseDataTableName = dt.getAlias();
      //档案数据使用关系表名
      String baseDataUseRegTableName = baseDataTableName + "UseReg";
      StringBuilder orgParamFormat = new StringBuilder();
      // One "?," per org ID, with the last comma trimmed at line 64. This means useOrgIDList must
      // not be empty, or the substring gets a negative length and throws.
      useOrgIDList.stream().forEach(useOrgId -> orgParamFormat.append("?,"));
      StringBuilder copySql = new StringBuilder();
      copySql.append(" insert into ").append(baseDataUseRegTableName).append("(FUSEORGID, FDATAID, FCREATEORGID,FADMINORGID,FCTRLSTRATEGY, FISASSIGN, FASSIGNORGID) ");
      copySql.append(" select FUSEORGID, ? FDATAID, ? FCREATEORGID, ? FADMINORGID,FCTRLSTRATEGY, FISASSIGN, FASSIGNORGID ");
      copySql.append(" from ").append(baseDataUseRegTableName).append(" where FDATAID = ? and FUSEORGID in(").append(orgParamFormat.substring(0, orgParamFormat.length()-1)).append("); ");
      // Parameter order must match the placeholders: new PK, create org for FCREATEORGID, create
      // org again for FADMINORGID, old PK, then the org IDs. For 3 orgs the list holds 7 values
      // and the IN clause is "?,?,?".
      List<Long> params = new ArrayList<Long>(useOrgIDList.size() +2);
      params.add(newPK);
      params.add(createOrgId);
      params.add(createOrgId);
      params.add(oldPK);
      params.addAll(useOrgIDList);
      DB.execute(dbRoute,copySql.toString(),params.toArray(new Object[0]));
  }


  /**
   * 删除档案使用组织记录
   * 
   * @param entityID
   * @param dataIds
   * @param createOrgID
   * @param useOrgIds
   */
  private void deleteBaseDataUseReg(String entityID,List<Long> dataIds,Long createOrgID,Set<Long> useOrgIds)
  {
    // With no data or no orgs the IN clauses would be empty, so nothing is queried or deleted.
    if(CollectionUtils.isEmpty(dataIds) || CollectionUtils.isEmpty(useOrgIds)){
      return;
    }
    // Copying into a set drops duplicate org IDs, so each org gets one placeholder.
    Set<Long> useOrgSet = new HashSet<Long>(useOrgIds);
    BillEntityType dt = (BillEntityType)EntityMetadataCache.getDataEntityType(entityID);
    String baseDataTableName = dt.getAlias();
    String baseDataUseRegTableName = baseDataTableName + "UseReg";//数据使用关系表名
    String baseDataUseExcTableName = baseDataTableName + "Exc";//数据使用排除表名
    String dbRouteKey = dt.getDBRouteKey();
    DBRoute dbRoute = DBRoute.of(dbRouteKey);
    StringBuilder param = new StringBuilder();
    useOrgSet.stream().forEach(useOrgId -> param.append("?,"));
    // Use orgs come first, then data IDs, in the same order as the two IN clauses below.
    List<Long> useRegSQLParams = new ArrayList<Long>(useOrgSet.size() + dataIds.size());
    useRegSQLParams.addAll(useOrgSet);
    useRegSQLParams.addAll(dataIds);
    StringBuilder useRegQuery = new StringBuilder();
    //查询基础资料已分配组织信息 
    useRegQuery.append(" select fdataid,fuseorgid,fcreateorgid from ");
    useRegQuery.append(baseDataUseRegTableName);
    useRegQuery.append("  where fuseorgid in (");
    useRegQuery.append(param.substring(0, param.length()-1));
    useRegQuery.append(")");
    useRegQuery.append("  and fdataid in(  ");
    for(int i = 0;i<dataIds.size();i++){
      if (i > 0) {
        useRegQuery.append(',');
      }
      useRegQuery.append('?');
    }
    useRegQuery.append(" ) ");
    // Each entry is a (dataid, useorgid) pair found in the UseReg table. The same pairs are then
    // deleted from both UseReg and Exc.
    List<Object[]> deleteParamsList = new ArrayList<Object[]>(useOrgSet.size());
    
    try (DataSet ds = DB.queryDataSet(AbstractBaseDataService.class.getName(), dbRoute,useRegQuery.toString(),useRegSQLParams.toArray())){
      for (Iterator<Row> iter = ds.iterator();iter.hasNext();){
        Row row = iter.next(); 
        //数据ID
        Long dataid = row.getLong("fdataid");
        // Rows without a data ID are skipped and add no delete pair.
        if(dataid==null){
          continue;
        }
        //分配组织ID
        Long useOrgId = row.getLong("fuseorgid");
        Object[] tempParm = new Object[] {dataid,useOrgId};
        deleteParamsList.add(tempParm);
      }
      // Both batch deletes run only when at least one matching row was found.
      if(!CollectionUtils.isEmpty(deleteParamsList)){
        String deleteUseRegSql = "delete from " + baseDataUseRegTableName + " where fdataid = ? and fuseorgid = ?;";
        DB.executeBatch(dbRoute, deleteUseRegSql, deleteParamsList);
        // 删除排除组织
        String deleteExcSql = "delete from "+baseDataUseExcTableName+" where fdataid = ? and fuseorgid = ?;";
        DB.executeBatch(dbRoute, deleteExcSql, deleteParamsList);
      }
    } 
  }
  /**
   * 获取档案上级下所有组织的排除组织信息
   * 
   * @param newDataInfo
   * @param subordinateOrgList
   * @param ctrlViewId
   */
  private Set<Long> getExcedOrgIds(DynamicObject newDataInfo,List<Long> subordinateOrgList,Long ctrlViewId){
    Set<Long> excedOrgIds = new HashSet<Long>(subordinateOrgList.size());
    if(CollectionUtils.isEmpty(subordinateOrgList)){
      return excedOrgIds;
    }
    String baseDataTableName = newDataInfo.getDataEntityType().getAlias();
    String bsaeDataUseRegTableName = baseDataTableName + "UseReg";
    String dbRouteKey = newDataInfo.getDataEntityType().getDBRouteKey();
    DBRoute dbRoute = DBRoute.of(dbRouteKey);
    // Matches every data row that shares this master ID, not only the current PK.
    Long masterid = newDataInfo.getLong("masterid");
    // 查询所有的排除组织
    StringBuilder excSql = new StringBuilder();
    excSql.append(" select u.fcreateorgid,u.fuseorgid from  ");
    excSql.append(bsaeDataUseRegTableName).append(" u ");
    excSql.append("inner join ").append(baseDataTableName).append(" t ");
    excSql.append("on t.fid = u.fdataid ");
    excSql.append(" where t.fmasterid = ? ");
    // Keeps only rows where an org uses data it created itself, limited to the given subordinate
    // orgs.
    excSql.append(" and u.fcreateorgid = u.fuseorgid ");
    excSql.append(" and u.fcreateorgid in( ");
    for(int i = 0;i<subordinateOrgList.size();i++){
      if (i > 0) {
        excSql.append(',');
      }
      excSql.append('?');
    }
    excSql.append(" ) ");
    List<Long> paramList = new ArrayList<Long>(subordinateOrgList.size()+1);
    paramList.add(masterid);
    paramList.addAll(subordinateOrgList);
    try (DataSet ds = DB.queryDataSet(AbstractBaseDataService.class.getName(), dbRoute,excSql.toString(),paramList.toArray())){
      for (Iterator<Row> iter = ds.iterator();iter.hasNext();){
        Row row = iter.next(); 
        Long createorgid = row.getLong("fcreateorgid");
        if(null!=createorgid){
          excedOrgIds.add(createorgid);
        }
      }
    } 
    // Replaces the matched create orgs with their subordinate orgs in the control view. The set
    // returned is that expanded list, not the raw query result.
    if(!CollectionUtils.isEmpty(excedOrgIds)){
      List<Long> useorgList = new ArrayList<Long>();
      useorgList.addAll(excedOrgIds);
      List<Long> excSubordinateOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(ctrlViewId, useorgList, true);
      excedOrgIds.clear();
      excedOrgIds.addAll(excSubordinateOrgIds);
    }
    return excedOrgIds;
  }
  
  
  private static void deleteBaseDataUseReg(DynamicObject dataInfo, Long orgId) {
    DBRoute dbRoute = null;

    String dbRouteKey = dataInfo.getDataEntityType().getDBRouteKey();
    dbRoute = DBRoute.of(dbRouteKey);
    String baseDataTableName = dataInfo.getDataEntityType().getAlias();
    //档案数据使用关系表名
    String bsaeDataUseRegTableName = baseDataTableName + "UseReg";
    // Parameter order is org ID, then data PK, to match the placeholders.
    String deleteSql = "delete from " + bsaeDataUseRegTableName + " where fuseorgid = ? and FDataID = ? ";
    List<Object[]> paramsList = new ArrayList<Object[]>();
    Object[] params = null;
    params = new Object[] {orgId, dataInfo.getPkValue()};
    paramsList.add(params);

    // Joins the current transaction or starts one. The handle is always closed in finally.
    TXHandle h = TX.beginRequired();
    try {
      DB.executeBatch(dbRoute, deleteSql, paramsList);
    } finally {
      h.close();
    }
  }
  
  /**
   * 保存档案-》非业务组织-》排除组织信息
   * 
   * @param entityID
   * @param dataIds
   * @param createOrgID
   * @param orgIds
   */
  @Override
  public void saveBaseDataExc(String entityID, List<Long> dataIds,Long createOrgID, List<Long> orgIds)
  {
      if(CollectionUtils.isEmpty(dataIds) || CollectionUtils.isEmpty(orgIds)){
        return;
      }
      // Duplicate org IDs are dropped so each org is handled once.
      Set<Long> useOrgSet = new HashSet<Long>(orgIds);
      BillEntityType dt = (BillEntityType)EntityMetadataCache.getDataEntityType(entityID);
      String baseDataTableName = dt.getAlias();
      String bsaeDataExcTableName = baseDataTableName + "Exc";
      String dbRouteKey = dt.getDBRouteKey();
      DBRoute dbRoute = DBRoute.of(dbRouteKey);
      // Column order of each row below: use org, data ID, create org.
      String insertSql = "insert into " + bsaeDataExcTableName + "(fuseorgid, FDataID, FCreateOrgID) values(?, ?, ?)";
      TXHandle h = TX.beginRequired();
      try {
          //组织ID，dataID
          List<Object[]> paramsList = new ArrayList<Object[]>(useOrgSet.size());
          StringBuilder excQuery = new StringBuilder();
          StringBuilder param = new StringBuilder();
          useOrgSet.stream().forEach(useOrgId -> param.append("?,"));
          excQuery.append(" select fdataid,fuseorgid from ");
          excQuery.append(bsaeDataExcTableName);
          excQuery.append("  where fuseorgid in (");
          excQuery.append(param.substring(0, param.length()-1));
          excQuery.append(")");
          Set<Long> savedDataIds = new HashSet<Long>(dataIds.size());
          Set<Long> needSaveDataIds = new HashSet<Long>(dataIds.size());
          // Existing Exc rows for the given orgs, keyed by use org. The query is not limited to
          // dataIds, so it can also return rows of other data.
          Map<Long,List<Long>> allUsereg=new HashMap<Long,List<Long>>(useOrgSet.size());
         
          try (DataSet ds = DB.queryDataSet(AbstractBaseDataService.class.getName(), dbRoute,excQuery.toString(),useOrgSet.toArray())){
            for (Iterator<Row> iter = ds.iterator();iter.hasNext();){
              Row row = iter.next(); 
              //数据ID
              if(row.getLong("fdataid")==null){
                continue;
              }
              //分配组织ID
              Long useOrgId = row.getLong("fuseorgid");
              List<Long> tempDataIds = allUsereg.get(useOrgId);
              if(null == tempDataIds){
                tempDataIds = new ArrayList<Long>(16);
              }
              Long dataid = row.getLong("fdataid");
              tempDataIds.add(dataid);
              allUsereg.put(useOrgId,tempDataIds);
            }
          }
          // For each org, only data IDs without an Exc row are inserted. Example: orgs {A},
          // dataIds [1,2], existing A→[2] gives a single insert (A,1,createOrgID). Both working
          // sets are cleared so results do not carry over to the next org.
          for(Long useOrgID:useOrgSet){
            List<Long> tempDataIds = allUsereg.get(useOrgID);
            if(!CollectionUtils.isEmpty(tempDataIds)){
              savedDataIds.addAll(tempDataIds);
            }
            needSaveDataIds.addAll(dataIds);
            needSaveDataIds.removeAll(savedDataIds);
            for(Long dataId : needSaveDataIds){
              Object[] params = {useOrgID, dataId, createOrgID};
              paramsList.add(params);
            }
            savedDataIds.clear();
            needSaveDataIds.clear();
          }
          if (!paramsList.isEmpty()) {
            DB.executeBatch(dbRoute, insertSql, paramsList);
          }
      } catch (Exception e) {
          logger.error(ResManager.loadKDString("批量保存基础数据个性化排除表失败", "AbstractBaseDataService_1", "bos-mservice-bd", new Object[0]), e);
          h.markRollback();

        } finally {
          h.close();
        }
  }
  
  /**
   * 保存档案-》非业务组织-》排除组织信息
   * 
   * @param dataInfo
   * @param dataPk
   * @param createOrgID
   * @param orgList
   */
  @Override
  public void saveBaseDataExc(final DynamicObject dataInfo, final Long dataPk, final Long createOrgID, final List<Long> orgList)
  {
    String entityID = dataInfo.getDataEntityType().getName();
    // New-model entities return here and write no Exc rows.
    if(BaseDataCommonService.isNewModel(entityID)){
      return;
    }
    List<Long> dataIds =  new ArrayList<Long>(1);
    // The entity's own PK value is used as the data ID.
    dataIds.add((Long) dataInfo.getPkValue());
    saveBaseDataExc(entityID, dataIds, createOrgID, orgList);
  }
  
  /**
   * ctrlType "1" gives child control units of the source org, "2" all control units in the view,
   * "3" all child orgs, and "4" all orgs in the view, with the source org excluded. Any other
   * value gives an empty list.
   */
  @Override
  public List<Long> getAssignDesOrgs(Long srcOrgID, String ctrlType, Long orgViewID){
    List<Long> desOrgs = new ArrayList<Long>();
    QFilter orgViewFilter = null;
    QFilter parentFilter = null;
    QFilter isCUFilter = null;
    QFilter orgFilter = null;
    QFilter[] filters = null;

    switch (ctrlType){
    case "1":
      orgViewFilter = new QFilter("view", "=", orgViewID);
      parentFilter = new QFilter("parent", "=", srcOrgID);
      isCUFilter = new QFilter("isctrlunit", "=", Boolean.TRUE);
      filters = new QFilter[] {orgViewFilter, parentFilter, isCUFilter};
      desOrgs = queryDesOrgs(filters);
      break;
    case "2":
      orgViewFilter = new QFilter("view", "=", orgViewID);
      isCUFilter = new QFilter("isctrlunit", "=", Boolean.TRUE);
      orgFilter = new QFilter("org", "!=", srcOrgID);
      filters = new QFilter[] {orgViewFilter, isCUFilter, orgFilter};
      desOrgs = queryDesOrgs(filters);
      break;
    case "3":
      orgViewFilter = new QFilter("view", "=", orgViewID);
      parentFilter = new QFilter("parent", "=", srcOrgID);
      filters = new QFilter[] {orgViewFilter, parentFilter};
      desOrgs = queryDesOrgs(filters);
      break;
    case "4":
      orgViewFilter = new QFilter("view", "=", orgViewID);
      orgFilter = new QFilter("org", "!=", srcOrgID);
      filters = new QFilter[] {orgViewFilter, orgFilter};
      desOrgs = queryDesOrgs(filters);
      break;
    }
    // A Long argument picks List.remove(Object), which removes the first occurrence of the source
    // org ID, not an index.
    desOrgs.remove(srcOrgID);
    return desOrgs;
  }

  private static List<Long> queryDesOrgs(QFilter[] filters)
  {
    List<Long> desOrgs = new ArrayList<Long>();
    String selectFields = "id,org.id";
    // Returns the org IDs of matching org structure rows, or an empty list when nothing matches.
    DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org_structure", selectFields, filters);
    if ((orgs == null) || (orgs.size() == 0)) {
      return desOrgs;
    }
    for (DynamicObject org : orgs) {
      desOrgs.add(Long.valueOf(org.getLong("org.id")));
    }
    return desOrgs;
  }

  public List<Long> getCreateOrgList(String entity,String appid)
  {
    List<Long> createOrgs = new ArrayList<Long>();

    // The request user ID must be numeric, or Long.parseLong throws.
    long userId = Long.parseLong(RequestContext.get().getUserId());
    HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appid, entity, "47156aff000000ac");
    // Without a permission result the user gets no create orgs.
    if (result == null) {
      return createOrgs;
    }
    List<Long> hasPermOrgs = new ArrayList<Long>();
     DynamicObject ctrlview = getCtrlview(entity);
    if (result.hasAllOrgPerm()){
      // With permission on all orgs, the orgs of the entity's control view are used. View 16 is
      // used when the entity has none.
      if (ctrlview == null) {
        hasPermOrgs = OrgUnitServiceHelper.getAllOrgByViewId(Long.valueOf(16L), false);
      } else
        hasPermOrgs = OrgUnitServiceHelper.getAllOrgByViewId((Long)ctrlview.getPkValue(), false);
    }
    else
    {
      hasPermOrgs = result.getHasPermOrgs();
    }

    List<Long> bdCtrlOrgs = getBdCtrlOrgs(entity);
    // With no control strategy create orgs, every permitted org is returned unfiltered.
    if (bdCtrlOrgs.isEmpty()) {
      return hasPermOrgs;
    }

    // Keeps the permitted orgs that are also strategy create orgs. A duplicate in bdCtrlOrgs adds
    // the org twice.
    for (Long hasPermOrgId : hasPermOrgs) { long hasPermOrg = hasPermOrgId;

      for (Long bdCtrlOrgId : bdCtrlOrgs) { long bdCtrlOrg = bdCtrlOrgId;
        if (hasPermOrg == bdCtrlOrg) {
          createOrgs.add(Long.valueOf(hasPermOrg));
        }
      }
    }

    return createOrgs;
  }

  public List<Long> getCreateOrgList(String entity)
  {
    List<Long> createOrgs = new ArrayList<Long>();

    long userId = Long.parseLong(RequestContext.get().getUserId());

    // Same as the overload above, with no app ID. View 16 is always used when the user has
    // permission on all orgs.
    HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, null, entity, "47156aff000000ac");
    if (result == null) {
      return createOrgs;
    }
    List<Long> hasPermOrgs = new ArrayList<Long>();
    if (result.hasAllOrgPerm())
      hasPermOrgs = OrgUnitServiceHelper.getAllOrgByViewId(Long.valueOf(16L), false);
    else {
      hasPermOrgs = result.getHasPermOrgs();
    }

    List<Long> bdCtrlOrgs = getBdCtrlOrgs(entity);
    if (bdCtrlOrgs.isEmpty()) {
      return hasPermOrgs;
    }

    for (Long hasPermOrgId : hasPermOrgs) { long hasPermOrg = hasPermOrgId;

      for (Long bdCtrlOrgId : bdCtrlOrgs) { long bdCtrlOrg = bdCtrlOrgId;
        if (hasPermOrg == bdCtrlOrg) {
          createOrgs.add(Long.valueOf(hasPermOrg));
        }
      }
    }

    return createOrgs;
  }

  public List<Long> getBdCtrlOrgs(String entity)
  {
    List<Long> bdCtrlOrgs = new ArrayList<Long>();

    ORM.create();

    String selectPro = "id, entryentity.id, entryentity.createorg";
    // Loaded from cache, filtered to strategies whose base data view targets this entity.
    Map<Object, DynamicObject> ctrlstrtgyMap = BusinessDataServiceHelper.loadFromCache("bd_bdctrlstrtgy", selectPro, new QFilter[] { new QFilter("basedataview.basedata", "=", entity) });
    if ((ctrlstrtgyMap == null) || (ctrlstrtgyMap.size() == 0)) {
      return bdCtrlOrgs;
    }

    for (DynamicObject ctrlstrtgy : ctrlstrtgyMap.values()) { 
      DynamicObjectCollection col = ctrlstrtgy.getDynamicObjectCollection("entryentity");
      for (DynamicObject detail : col) { 
        // Entries without a create org are skipped. The list is not deduplicated across
        // strategies.
        if (detail.getDynamicObject("createorg") == null) continue;
        long org = (Long)detail.getDynamicObject("createorg").getPkValue();
        bdCtrlOrgs.add(Long.valueOf(org));
      }
    }

    return bdCtrlOrgs;
  }
}
