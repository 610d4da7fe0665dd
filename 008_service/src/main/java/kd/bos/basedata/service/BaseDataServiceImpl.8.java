package kd.bos.basedata.service;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.IBaseDataService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Maintains base data usage registrations when orgs are added or their control units change, for
 * entities on the older model that keep assignments in "<alias>UseReg" tables. Entities for which
 * BaseDataCommonService.isNewModel is true are skipped, or handed to that service. Per-entity
 * failures are logged and never thrown, so one bad entity does not stop the rest.
 */
public class BaseDataServiceImpl extends AbstractBaseDataService implements IBaseDataService {
    private static Log logger = LogFactory.getLog(BaseDataServiceImpl.class);

    /**
     * Gives a newly added org the shared data of its control unit, once for every org function
     * that applies to it. The function number is parsed with Long.valueOf, so a non-numeric number
     * throws out of this method.
     */
    public void orgAddnewHandler(Long orgId) {
        DynamicObject orgInfo = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        String selectFields = "id,fnumber number,fname name,ffieldname,propertyname";
        QFilter[] filters = null;
        // Null filters load every org function row.
        DynamicObjectCollection orgBizCol = QueryServiceHelper.query("bos_org_biz", selectFields, filters);
        if (orgBizCol != null && orgBizCol.size() != 0) {
            for (DynamicObject orgBiz : orgBizCol) {
                String orgType = orgBiz.getString("number");
                String propertyname = orgBiz.getString("propertyname");
                // A blank property name means the function applies to every org; otherwise the
                // org's boolean flag of that name decides.
                if ((propertyname == null || StringUtils.isEmpty(propertyname.trim())) || orgInfo.getBoolean(propertyname)) {
                    selectFields = "id,basedata.id entityID,ctrlview.treetype";
                    QFilter orgTypeFilter = new QFilter("ctrlview.treetype", "=", orgType);
                    filters = new QFilter[]{orgTypeFilter};
                    DynamicObjectCollection baseDataTypeCol = QueryServiceHelper.query("bd_basedataview", selectFields, filters);
                    if (baseDataTypeCol != null && baseDataTypeCol.size() != 0) {
                        // The control unit depends only on the function and the org, so it is
                        // looked up once and reused for all entities of that function.
                        Long ctrlOrgId = OrgServiceHelper.getCtrlUnitByOrgId(Long.valueOf(orgType), orgId);

                        for (DynamicObject baseDataType : baseDataTypeCol) {
                            String entityID = baseDataType.getString("entityID");
                            if (!BaseDataCommonService.isNewModel(entityID)) {
                                DBRoute dbRoute = null;
                                MainEntityType entityType = null;

                                // Entities whose metadata or route cannot be resolved are logged
                                // and skipped.
                                try {
                                    entityType = EntityMetadataCache.getDataEntityType(entityID);
                                    String dbRouteKey = entityType.getDBRouteKey();
                                    dbRoute = DBRoute.of(dbRouteKey);
                                } catch (Exception ex) {
                                    logger.info("获取对象报错" + ex);
                                    continue;
                                }

                                String baseDataTableName = entityType.getAlias();
                                String dataBaseUsingTableName = baseDataTableName + "UseReg";
                                // Copies the control unit's shared assignments (strategy 1 or 2) to the new org
                                StringBuilder insertSql = new StringBuilder();
                                insertSql.append(" insert into ").append(dataBaseUsingTableName);
                                insertSql.append(" (FUseOrgID,FDataID,FCreateOrgID,FAdminOrgID,FCtrlStrategy)");
                                insertSql.append(" select ? FUseOrgID,FDataID,FCreateOrgID,FAdminOrgID,FCtrlStrategy ");
                                insertSql.append(" from ").append(dataBaseUsingTableName).append(" p ");
                                insertSql.append(" where FUseOrgID = ? ");
                                insertSql.append(" and (FCtrlStrategy = '").append("1").append('\'');
                                insertSql.append("  or FCtrlStrategy = '").append("2").append("')");
                                // The not-exists guard makes reruns harmless, since data already
                                // registered for the new org is not inserted twice.
                                insertSql.append(" and not exists(SELECT FDataID from ").append(dataBaseUsingTableName).append(" c ");
                                insertSql.append("   where c.FUseOrgID = ? and c.FDataID = p.FDataID) ");
                                // Values follow placeholder order: new org as FUseOrgID, control
                                // unit in the source filter, new org again in the not-exists
                                // check.
                                Object[] params = new Object[]{orgId, ctrlOrgId, orgId};

                                // A failed insert is logged and the loop moves on to the next
                                // entity.
                                try (TXHandle h = TX.beginRequired()) {
                                    DB.execute(dbRoute, insertSql.toString(), params);
                                } catch (Exception ex) {
                                    logger.info("新增数据应用关系报错" + ex);
                                }
                            }
                        }
                    }
                }
            }

            // Returning here means the empty-list message is logged only when no org function rows
            // exist.
            return;
        } else {
            logger.info("异常，组织职能列表为空。");
        }

    }

    /**
     * Batch form of the handler above for one org view. Null arguments are logged and ignored. An
     * empty org list yields empty batches.
     */
    public void orgAddnewHandler(Long orgViewId, List<Long> orgs) {
        if (orgViewId == null) {
            logger.info("BaseDataServiceImpl.orgAddnewHandler:orgViewId is null");
        } else if (orgs == null) {
            logger.info("BaseDataServiceImpl.orgAddnewHandler:orgs is null");
        } else {
            String selectFields = "id,basedata.id entityID,ctrlview.treetype";
            QFilter orgViewFilter = new QFilter("ctrlview.id", "=", orgViewId);
            QFilter[] filters = new QFilter[]{orgViewFilter};
            DynamicObjectCollection baseDataCol = QueryServiceHelper.query("bd_basedataview", selectFields, filters);
            if (baseDataCol != null && baseDataCol.size() != 0) {
                // The key is fixed, so every call across all org views competes for one lock. A
                // call that fails tryLock does nothing and logs nothing.
                String lockKey = "bos/orgAddnewHandler/add";
                DLock lock = DLock.create(lockKey);

                try {
                    if (lock.tryLock()) {
                        for (DynamicObject baseData : baseDataCol) {
                            String entityID = baseData.getString("entityID");
                            if (!BaseDataCommonService.isNewModel(entityID)) {
                                DBRoute dbRoute = null;
                                MainEntityType entityType = null;

                                try {
                                    entityType = EntityMetadataCache.getDataEntityType(entityID);
                                    String dbRouteKey = entityType.getDBRouteKey();
                                    dbRoute = DBRoute.of(dbRouteKey);
                                } catch (Exception ex) {
                                    logger.info("获取对象报错" + ex);
                                    continue;
                                }

                                String baseDataTableName = entityType.getAlias();
                                String dataBaseUsingTableName = baseDataTableName + "UseReg";
                                List<Object[]> paramsList = new ArrayList<>(8);
                                // Copies the control unit's shared assignments (strategy 1 or 2) to each new org
                                StringBuilder insertSql = new StringBuilder();
                                insertSql.append(" insert into ").append(dataBaseUsingTableName);
                                insertSql.append(" (FUseOrgID,FDataID,FCreateOrgID,FAdminOrgID,FCtrlStrategy)");
                                insertSql.append(" select ? FUseOrgID,FDataID,FCreateOrgID,FAdminOrgID,FCtrlStrategy ");
                                insertSql.append(" from ").append(dataBaseUsingTableName).append(" p ");
                                insertSql.append(" where FUseOrgID = ? ");
                                insertSql.append(" and (FCtrlStrategy = '").append("1").append('\'');
                                insertSql.append("  or FCtrlStrategy = '").append("2").append("')");
                                insertSql.append(" and not exists(SELECT FDataID from ").append(dataBaseUsingTableName).append(" c ");
                                insertSql.append("   where c.FUseOrgID = ? and c.FDataID = p.FDataID) ");
                                BaseDataCtrlCacheMrg.getType4BaseDataFilter();

                                // Each org gets its own control unit and one parameter row, so the
                                // batch runs the insert once per org.
                                for (Long orgId : orgs) {
                                    Long ctrlOrgId = OrgServiceHelper.getCtrlUnitByOrgId(orgViewId, orgId);
                                    Object[] params = new Object[]{orgId, ctrlOrgId, orgId};
                                    paramsList.add(params);
                                }

                                // An insert failure is logged and the next entity is processed. A
                                // failure outside these inner catches, such as a control unit
                                // lookup, ends the whole loop at the outer catch.
                                try (TXHandle h = TX.beginRequired()) {
                                    DB.executeBatch(dbRoute, insertSql.toString(), paramsList);
                                } catch (Exception ex) {
                                    logger.info("新增数据应用关系报错" + ex);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.info("orgAddnewHandler Exception:" + e.getMessage());
                } finally {
                    lock.unlock();
                }
            }

        }
    }

    /**
     * After control units are set for orgs in a view, removes data those orgs and their
     * subordinates had only inherited. An empty list is logged like a null one. Both IDs must be
     * numeric strings, or Long parsing throws to the caller.
     */
    public void afterSetCtrlUintHandle(String orgViewId, List<String> orgs) {
        if (orgViewId == null) {
            logger.error("BaseDataServiceImpl.afterSetCtrlUintHandle:orgViewId is null");
        } else if (orgs != null && orgs.size() != 0) {
            String selectFields = "id,basedata.id entityID,ctrlview.treetype";
            QFilter orgViewFilter = new QFilter("ctrlview.id", "=", Long.valueOf(orgViewId));
            QFilter[] filters = new QFilter[]{orgViewFilter};
            DynamicObjectCollection baseDataCol = QueryServiceHelper.query("bd_basedataview", selectFields, filters);
            if (baseDataCol != null && baseDataCol.size() != 0) {
                List<Long> orgIds = new ArrayList<>(orgs.size());

                for (String orgId : orgs) {
                    orgIds.add(Long.parseLong(orgId));
                }

                // All deletions and cache clearing use this expanded list, not just the orgs
                // passed in.
                List<Long> subordinateOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf(orgViewId), orgIds, true);

                for (DynamicObject baseData : baseDataCol) {
                    String entityID = baseData.getString("entityID");
                    if (BaseDataCommonService.isNewModel(entityID)) {
                        (new BaseDataCommonService()).afterSetCtrlUintHandle(entityID, orgs);
                    } else {
                        DBRoute dbRoute = null;
                        MainEntityType entityType = null;

                        try {
                            entityType = EntityMetadataCache.getDataEntityType(entityID);
                            String dbRouteKey = entityType.getDBRouteKey();
                            dbRoute = DBRoute.of(dbRouteKey);
                        } catch (Exception ex) {
                            logger.error("获取对象报错" + ex);
                            continue;
                        }

                        try {
                            String baseDataTableName = entityType.getAlias();
                            if (StringUtils.isEmpty(baseDataTableName)) {
                                logger.info("基础资料" + entityType + ",表名为空");
                            } else {
                                String dataBaseUseReg = baseDataTableName + "UseReg";
                                String bsaeData_U = baseDataTableName + "_U";
                                StringBuilder orgIdsSbd = new StringBuilder();
                                subordinateOrgList.stream().forEach((str) -> {
                                    orgIdsSbd.append(str).append(",");
                                });
                                // Drops the trailing comma. With no subordinate orgs this throws;
                                // the catch at the entity level logs it and the cache is still
                                // cleared.
                                orgIdsSbd.deleteCharAt(orgIdsSbd.length() - 1);
                                StringBuilder queryAssignDataSql = new StringBuilder();
                                queryAssignDataSql.append("select fdataid,fuseorgid,fcreateorgid,fctrlstrategy,fisassign from ").append(dataBaseUseReg).append(" where fuseorgid in (");
                                queryAssignDataSql.append(orgIdsSbd).append(")");
                                List<Object[]> dataIds = (List) DB.query(dbRoute, queryAssignDataSql.toString(), null, new ResultSetHandler<List<Object[]>>() {
                                    @Override
                                    public List<Object[]> handle(ResultSet rs) throws SQLException {
                                        List<Object[]> dataIds = new ArrayList<>(16);

                                        while (rs.next()) {
                                            Long dataId = rs.getLong(1);
                                            Long useOrgId = rs.getLong(2);
                                            Long createOrgId = rs.getLong(3);
                                            String ctrlstrategy = rs.getString(4);
                                            String fisassign = rs.getString(5);
                                            // Keeps only inherited, non-assigned rows of shared or private strategies
                                            if (!createOrgId.equals(useOrgId) && ("1".equals(ctrlstrategy) || "2".equals(ctrlstrategy) || "7".equals(ctrlstrategy)) && "0".equals(fisassign)) {
                                                // Pair order matches the fdataid and fuseorgid
                                                // placeholders of both batch deletes. For example,
                                                // dataId 5 with useOrg 20 and createOrg 10, strategy
                                                // "2" and fisassign "0" is kept as {5, 20}.
                                                dataIds.add(new Object[]{dataId, useOrgId});
                                            }
                                        }

                                        return dataIds;
                                    }
                                });
                                StringBuilder dataIdsSbd = new StringBuilder();
                                if (!CollectionUtils.isEmpty(dataIds)) {
                                    dataIds.stream().forEach((str) -> {
                                        dataIdsSbd.append(str).append(",");
                                    });
                                    dataIdsSbd.deleteCharAt(dataIdsSbd.length() - 1);
                                }

                                StringBuilder delete_USql = new StringBuilder();
                                delete_USql.append("delete ").append(bsaeData_U).append(" where fdataid = ? ");
                                delete_USql.append(" and fuseorgid =? ");
                                String selectProperties = "id";
                                // Private data uses strategy "7". Its _U rows for these orgs are
                                // removed by ID list, whether or not the rows were inherited.
                                QFilter[] privateDataFilters = new QFilter[]{new QFilter("ctrlstrategy", "=", "7")};
                                Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(entityID, selectProperties, privateDataFilters);
                                StringBuilder privateDataIdsSbd = new StringBuilder();
                                if (!CollectionUtils.isEmpty(map.keySet())) {
                                    map.keySet().stream().forEach((str) -> {
                                        privateDataIdsSbd.append(str).append(",");
                                    });
                                    privateDataIdsSbd.deleteCharAt(privateDataIdsSbd.length() - 1);
                                }

                                StringBuilder deletePrivateUseRegSql = new StringBuilder();
                                deletePrivateUseRegSql.append("delete ").append(bsaeData_U).append(" where fuseorgid in (");
                                deletePrivateUseRegSql.append(orgIdsSbd);
                                deletePrivateUseRegSql.append(") and fdataid in (").append(privateDataIdsSbd).append(")");
                                StringBuilder deleteUseRegSql = new StringBuilder();
                                deleteUseRegSql.append("delete ").append(dataBaseUseReg).append(" where fdataid = ? ");
                                deleteUseRegSql.append(" and fuseorgid = ? ");

                                try {
                                    // All deletes for this entity run in one transaction handle,
                                    // so a failure closes it before any later step runs.
                                    TXHandle h = TX.requiresNew();
                                    Throwable txError = null;

                                    try {
                                        if (!CollectionUtils.isEmpty(dataIds)) {
                                            List<Object[]> params = new ArrayList<>(1000);

                                            for (Object[] tempDataIds : dataIds) {
                                                params.add(tempDataIds);
                                                // Deletes run in chunks of 1000. With 2500 pairs,
                                                // two full chunks run here and the last 500 are
                                                // flushed below.
                                                if (params.size() == 1000) {
                                                    // The same pairs are removed from the _U table
                                                    // first, then from the UseReg table.
                                                    DB.executeBatch(dbRoute, delete_USql.toString(), params);
                                                    DB.executeBatch(dbRoute, deleteUseRegSql.toString(), params);
                                                    params.clear();
                                                }
                                            }

                                            if (!CollectionUtils.isEmpty(params)) {
                                                DB.executeBatch(dbRoute, delete_USql.toString(), params);
                                                DB.executeBatch(dbRoute, deleteUseRegSql.toString(), params);
                                                params.clear();
                                            }
                                        }

                                        // Only run when private IDs exist, so the in-list is never
                                        // empty.
                                        if (!CollectionUtils.isEmpty(map.keySet())) {
                                            DB.execute(dbRoute, deletePrivateUseRegSql.toString());
                                        }
                                    } catch (Throwable ex) {
                                        txError = ex;
                                        throw ex;
                                    } finally {
                                        if (h != null) {
                                            if (txError != null) {
                                                // A close failure is attached as suppressed so the
                                                // original error stays the one reported.
                                                try {
                                                    h.close();
                                                } catch (Throwable closeError) {
                                                    txError.addSuppressed(closeError);
                                                }
                                            } else {
                                                h.close();
                                            }
                                        }

                                    }
                                } catch (Exception e) {
                                    logger.error("删除分配数据报错" + e);
                                }
                            }
                        } catch (Exception e) {
                            logger.error("处理异常entityID:" + entityID + e);
                        }

                        // Runs after success or a logged failure, so cached filters for every
                        // affected org are always dropped.
                        BaseDataCtrlCache.clearBaseDataFilter(entityID, new HashSet<>(subordinateOrgList));
                    }
                }

            }
        } else {
            logger.error("BaseDataServiceImpl.afterSetCtrlUintHandle:orgs is null");
        }
    }

    /**
     * Sets "org" to the manage org when one is found. Null input and a null result leave the
     * object unchanged.
     */
    public void handleManageOrg(DynamicObject dataInfo) {
        if (dataInfo != null) {
            Long manageOrg = this.getManageOrg(dataInfo);
            if (manageOrg != null) {
                dataInfo.set("org", manageOrg);
            }

        }
    }

    /**
     * Resolves the master record and returns its control strategy row for the entity and creating
     * org. It returns null when the master cannot be resolved or when zero or several rows match.
     */
    public DynamicObject getCtrlStrtgy(DynamicObject dataObj) {
        DynamicObject bdctrlstrtgy = null;
        DynamicObject dataInfo = dataObj;
        Object masterid = dataInfo.get("masterid");
        dataInfo = getDataInfo(dataInfo, masterid);
        if (dataInfo == null) {
            return null;
        } else {
            String entityID = dataInfo.getDataEntityType().getName();
            Long orgID = getBaseDataCreateOrgId(dataInfo);
            ORM orm = ORM.create();
            String selectFields = "id,basedataview.id, basedataview.ctrlview.id,cu.id, entryentity.id, entryentity.ctrltype, entryentity.ctrlstrategy, entryentity.managestrategy";
            QFilter basedataFilter = new QFilter("basedataview.basedata", "=", entityID);
            QFilter createorgFilter = new QFilter("entryentity.createorg", "=", orgID);
            QFilter[] filters = new QFilter[]{basedataFilter, createorgFilter};
            List<DynamicObject> list = orm.query("bd_bdctrlstrtgy", selectFields, filters);
            if (list != null && list.size() == 1) {
                bdctrlstrtgy = list.get(0);
            }

            return bdctrlstrtgy;
        }
    }

    /**
     * Returns the master record when masterid points to a different record, and otherwise returns
     * the input itself. masterid may be a Long ID, where 0 counts as none, or a DynamicObject. A
     * null from the cache load makes getCtrlStrtgy return null.
     */
    private DynamicObject getDataInfo(DynamicObject dataInfo, Object masterid) {
        if (dataInfo.getPkValue() != null && masterid != null) {
            if (!(masterid instanceof Long) || (Long) masterid == 0L) {
                if (masterid instanceof DynamicObject && !dataInfo.getPkValue().equals(((DynamicObject) masterid).getPkValue())) {
                    return BusinessDataServiceHelper.loadSingleFromCache(((DynamicObject) masterid).getPkValue(), dataInfo.getDataEntityType().getName());
                }
            } else if (!dataInfo.getPkValue().equals(masterid)) {
                return BusinessDataServiceHelper.loadSingleFromCache(masterid, dataInfo.getDataEntityType().getName());
            }
        }

        return dataInfo;
    }

    /**
     * Picks one org to query under for the current user. It returns -1 when there is no permission
     * result or no permitted orgs, and the user's main org for all-org permission or when that org
     * is permitted. Otherwise it returns the first permitted org in list order.
     */
    private long getQueryOrg(String entityID, String appid) {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appid, entityID, "47156aff000000ac");
        if (result == null) {
            return -1L;
        } else {
            long userOrgId = UserServiceHelper.getUserMainOrgId(Long.parseLong(RequestContext.get().getUserId()));
            List<Long> hasPermOrgs = result.getHasPermOrgs();
            if (result.hasAllOrgPerm()) {
                return userOrgId;
            } else if (hasPermOrgs == null || hasPermOrgs.isEmpty()) {
                return -1L;
            } else if (hasPermOrgs.contains(userOrgId)) {
                return userOrgId;
            } else {
                return hasPermOrgs.get(0).longValue();
            }
        }
    }

}
