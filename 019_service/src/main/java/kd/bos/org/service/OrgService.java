/*
 * Manages organizations and where they sit in view trees. Each org is one bos_org row plus one
 * bos_org_structure row per view it belongs to, and each structure row carries parent, level,
 * longnumber (org numbers joined by "!") and fullname (names joined by "_"). Read methods build
 * QFilter arrays over these two entities and return ids, rows or maps. Write methods take OrgParam
 * objects and let OrgParamValidator fill a context map with the loaded "org", "parent" and
 * "orgstructure" objects. They then save inside TX.required() blocks, and on failure they record
 * it on the OrgParam and mark rollback instead of throwing. Moves and duty removals rewrite
 * longnumber, fullname and level across whole subtrees, and duty "01" changes may also register or
 * move the org in the Yzj org service.
 */
package kd.bos.org.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONObject;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.BaseBatchHandler;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.api.IOrgService;
import kd.bos.org.cache.OrgCache;
import kd.bos.org.history.OrgHistoryUtils;
import kd.bos.org.manager.CacheManager;
import kd.bos.org.manager.OrgLeafUtils;
import kd.bos.org.model.OrgApiResult;
import kd.bos.org.model.OrgDutyView;
import kd.bos.org.model.OrgParam;
import kd.bos.org.model.OrgQueryType;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.org.model.ViewSchemaParam;
import kd.bos.org.service.common.OrgManagerUtils;
import kd.bos.org.service.common.OrgMsgManager;
import kd.bos.org.service.common.OrgParamValidator;
import kd.bos.org.service.impl.OrgFreezeService;
import kd.bos.org.utils.OrgTreeBuilder;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.org.utils.OrgUtils;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.org.utils.Utils;
import kd.bos.org.utils.YzjSyncUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.yzj.interfaces.IYzjOrgService;
import kd.bos.yzj.model.org.YzjOrgParam;
import kd.bos.yzj.service.YzjServiceFactory;

/**
 * 组织接口实现
 */
public class OrgService implements IOrgService {
   private static final Log log = LogFactory.getLog(OrgService.class);
   public static final String org_entityID = "bos_org";// 组织实体ID
   public static final String entityID_org_structure = "bos_org_structure";// 组织视图实体ID，用于查询各视图树结构
   public static final String orgBiz_entityID = "bos_org_biz";// 主业务组织实体ID
   
   private static final String FILTER_PRO_ORG_ENABLE = "org.enable"; // 启用标识
   
   /**
    * Returns the "org" reference of every structure row whose view has the given tree type and is
    * a default view, narrowed by any caller filters, in the order the ORM query returns them.
    */
   @Override
   public List<DynamicObject> getAllData(String orgViewType, Long currentUserID, Long currentOrgID, QFilter[] filters) {
      List<DynamicObject> childrendDataList = new ArrayList<DynamicObject>();
      ORM orm = ORM.create();
      List<QFilter> filterList = new ArrayList<QFilter>();
      QFilter fftreetype = new QFilter("view.treetype", "=", orgViewType);
      filterList.add(fftreetype);
      
      QFilter fisdefault = new QFilter("view.isdefault", "=", "1");
      filterList.add(fisdefault);
      
      if(filters!=null && filters.length>0){
         for(QFilter filter: filters){
            filterList.add(filter);
         }
      }
      // orm.query takes a QFilter array, so the fixed filters and the caller's filters are copied
      // into one array; the fixed tree type and default-view filters always come first.
      QFilter[] allFilters = new QFilter[filterList.size()];
      for (int i = 0; i < filterList.size(); i++) {
         allFilters[i] = filterList.get(i);
      }
      List<DynamicObject> list = orm.query(entityID_org_structure, allFilters);
      if(list!=null){
         for (DynamicObject orgView : list) {
            childrendDataList.add(orgView.getDynamicObject("org"));
         }
      }
      return childrendDataList;
   }
   
   /**
    * Looks for structure rows with parent 0 in the default view of the tree type; a root is
    * returned only when exactly one such row matches, so zero matches or several top-level rows
    * both give null.
    */
   @Override
   public DynamicObject getTreeRootData(String orgViewType, Long currentUserID, Long currentOrgID, QFilter[] filters) {
      DynamicObject root = null;
      ORM orm = ORM.create();
      Long parentid = 0L;
      List<QFilter> filterList = new ArrayList<QFilter>();
      QFilter fftreetypefilter = new QFilter("view.treetype", "=", orgViewType);
      filterList.add(fftreetypefilter);
      
      QFilter ffparentid = new QFilter("parent", "=", parentid);
      filterList.add(ffparentid);
      
      QFilter fisdefault = new QFilter("view.isdefault", "=", "1");
      filterList.add(fisdefault);
      
      if (filters != null && filters.length > 0) {
         for (QFilter filter : filters) {
            filterList.add(filter);
         }
      }
      QFilter[] allFilters = new QFilter[filterList.size()];
      for (int i = 0; i < filterList.size(); i++) {
         allFilters[i] = filterList.get(i);
      }
      List<DynamicObject> list = orm.query(entityID_org_structure, allFilters);
      if (list != null) {
         if (list.size() == 1) {
            DynamicObject orgView = list.get(0);
            root = orgView.getDynamicObject("org");
         } 
      }
      return root;
   }

   /**
    * Same filter shape as getAllData plus parent = parentID, so only direct children of that
    * parent in the default view are returned, not deeper descendants.
    */
   @Override
   public List<DynamicObject> getChildrenData(String orgViewType, Long currentUserID, Long currentOrgID,
         QFilter[] filters, Long parentID) {
      List<DynamicObject> childrendDataList = new ArrayList<DynamicObject>();
      ORM orm = ORM.create();
      List<QFilter> filterList = new ArrayList<QFilter>();
      QFilter fftreetype = new QFilter("view.treetype", "=", orgViewType);
      filterList.add(fftreetype);
      
      QFilter ffparentid = new QFilter("parent", "=", parentID);
      filterList.add(ffparentid);
      
      QFilter fisdefault = new QFilter("view.isdefault", "=", "1");
      filterList.add(fisdefault);
      
      if(filters!=null && filters.length>0){
         for(QFilter filter: filters){
            filterList.add(filter);
         }
      }
      QFilter[] allFilters = new QFilter[filterList.size()];
      for (int i = 0; i < filterList.size(); i++) {
         allFilters[i] = filterList.get(i);
      }
      List<DynamicObject> list = orm.query(entityID_org_structure, allFilters);
      if(list!=null){
         for (DynamicObject orgView : list) {
            childrendDataList.add(orgView.getDynamicObject("org"));
         }
      }
      return childrendDataList;
   }
   
   /**
    * Asks getAuthorizedBizOrgDataSet for the "id" column only and copies the ids into a list. A
    * null DataSet (an all-user app where the user has no departments) gives an empty list, and
    * try-with-resources skips close for a null resource. The count is logged with every input for
    * tracing.
    */
   @Override
   public List<Long> getAuthorizedBizOrgIds(Long userID, String orgFunction, String entityID,
         String permissionItem, String appId, QFilter otherFilter, String orderBy, int top) {
      List<Long> orgIds = new ArrayList<>();
      
      try (DataSet dataSet = getAuthorizedBizOrgDataSet(userID, orgFunction, entityID, permissionItem, appId, otherFilter,
            "id", orderBy, top)) {
         if (dataSet != null) {
            for (Row row : dataSet) {
               orgIds.add(row.getLong("id"));
            }
         }
      }
      log.info(
            String.format(
                  "通过参数[userID：%s][orgFunction：%s][entityID：%s][permissionItem：%s][appId：%s][otherFilter：%s][orderBy：%s][top：%s]获取到的主业务组织数量为：[%s]",
                  userID, orgFunction, entityID, permissionItem, appId, otherFilter, orderBy, top,
                  orgIds.size()));
      return orgIds;
   }
   
   /**
    * Converts the permitted rows into a bos_org DynamicObjectCollection holding the selected
    * properties; a null DataSet gives an empty collection instead of null.
    */
   @Override
   public DynamicObjectCollection getAuthorizedBizOrgs(Long userID, String orgFunction, String entityID,
         String permissionItem, String appId, QFilter otherFilter, String selectProperties, String orderBy, int top) {
      
      try (DataSet dataSet = getAuthorizedBizOrgDataSet(userID, orgFunction, entityID, permissionItem, appId, otherFilter,
            selectProperties, orderBy, top)) {
         if (dataSet != null) {
            return ORMUtil.toDynamicObjectCollection(dataSet, org_entityID);
         } else {
            return new DynamicObjectCollection();
         }
      }
   }
   
   /**
    * Builds one combined filter: status "C", then otherFilter, then the permitted org range, then
    * the business-function flag property = "1". It runs the query with top as the row limit, where
    * -1 means no limit. Returns null when an all-user app gives the user no departments, and
    * callers treat null as no rows.
    */
   private DataSet getAuthorizedBizOrgDataSet(Long userID, String orgFunction, String entityID,
         String permissionItem, String appId, QFilter otherFilter, String selectProperties, String orderBy, int top) {

     // A blank appId is resolved from the form number in entityID, so callers can pass only the
     // entity.
     if (StringUtils.isEmpty(appId)) {
         appId = BizAppServiceHelp.getAppIdByFormNum(entityID);
     }
     // Unknown app ids and apps with no cached AppInfo throw KDBizException instead of returning
     // an empty result.
     String appNumber = AppMetadataCache.getAppNumberById(appId);
     if (kd.bos.dataentity.utils.StringUtils.isBlank(appNumber)) {
         throw new KDBizException(OrgMessage.getMessage("M00114", appId));
     }
     AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
     if (appInfo == null) {
         throw new KDBizException(OrgMessage.getMessage("M00115", appNumber));
     }
     
      // 组织状态为 C，且符合传递的过滤条件
      QFilter statusFilter = new QFilter("status", "=", "C");
      if (otherFilter != null) {
         statusFilter = statusFilter.and(otherFilter);
      }
      
      // For all-user apps the permission service is not consulted; the org range is the set of
      // departments the user belongs to.
      if (appInfo.isAllUserApp()) {
         List<Long> orgIds = UserServiceHelper.getAllDepartmentByUserId(userID);
         
         log.info("获取主业务组织权限步骤：全员应用的组织范围：" + orgIds);
         // No departments means nothing can match, so the query is skipped entirely.
         if (null == orgIds || orgIds.isEmpty()) {
            return null;
         }
         QFilter idFilter = new QFilter("id", "in", orgIds);
         statusFilter = statusFilter.and(idFilter);
      } else {
        // For other apps, permitted orgs come from the permission service; a user with permission
        // on all orgs gets no id restriction at all.
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userID, orgFunction,
               appId, entityID, permissionItem);
         // 有权限的组织 过滤条件
         if (hasPermOrgResult.hasAllOrgPerm()) {
            log.info("获取主业务组织权限步骤：获取有权限的组织范围：全部组织。");
         } else {
            QFilter idFilter = new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs());
            statusFilter = statusFilter.and(idFilter);
            log.info("获取主业务组织权限步骤：获取有权限的组织范围：" + hasPermOrgResult.getHasPermOrgs());
         }
      }
      // 主业务组织的标志属性值为1
      String propertyName = getBizOrgPropertyName(orgFunction);
      // A blank property name (functions "15" and "16", or a function with no bos_org_biz row)
      // adds no function restriction, so every permitted org with status C is returned.
      if (kd.bos.dataentity.utils.StringUtils.isNotBlank(propertyName)) {
         QFilter propertyFilter = new QFilter(propertyName, "=", "1");
         statusFilter = statusFilter.and(propertyFilter);
      }
      // With no select list, only "id" is read; getAuthorizedBizOrgIds depends on that column.
      if (kd.bos.dataentity.utils.StringUtils.isBlank(selectProperties)) {
         selectProperties = "id";
      }
      QFilter[] filters = new QFilter[] { statusFilter };
      DataSet dataSet = null;
      // The sentinel -1 picks the overload without a row limit; 0 or any positive value is passed
      // through as the limit.
      if (top == -1) {
         dataSet = QueryServiceHelper.queryDataSet(OrgService.class.getName() + ".getAuthorizedBizOrgDataSet", org_entityID, selectProperties,
               filters, orderBy);
      } else {
         dataSet = QueryServiceHelper.queryDataSet(OrgService.class.getName() + ".getAuthorizedBizOrgDataSet", org_entityID, selectProperties,
               filters, orderBy, top);
      }
      return dataSet;
   }

   /**
    * Returns the org only if it carries the flag property of the function. Org id 0, a blank
    * function, or a function without a property name short-circuit to null before any query. The
    * lookup goes through the business-data cache.
    */
   @Override
   public DynamicObject getBizOrg(Long orgID, String orgFunction) {
      if (orgID == 0L || kd.bos.dataentity.utils.StringUtils.isBlank(orgFunction)) {
         return null;
      }
      String propertyName = getBizOrgPropertyName(orgFunction);
      if (kd.bos.dataentity.utils.StringUtils.isBlank(propertyName)) {
         return null;
      }

      QFilter idFilter = new QFilter("id", "=", orgID);
      QFilter bizFilter = new QFilter(propertyName, "=", Boolean.TRUE);
      QFilter[] filters = new QFilter[] { idFilter, bizFilter };
      return BusinessDataServiceHelper.loadSingleFromCache(org_entityID, filters);
   }
   
   /**
    * Maps a business-function number to the bos_org boolean property that marks orgs having that
    * function. Functions "15" and "16" deliberately have no property. Lookups hit OrgCache first
    * and fall back to a bos_org_biz query on base-type rows.
    */
   @Override
   public String getBizOrgPropertyName(String orgFunction){
      if (kd.bos.dataentity.utils.StringUtils.isBlank(orgFunction)) {
         return "";
      }
      
      // 职能 15、16 不返回属性名
      if("15".equals(orgFunction) || "16".equals(orgFunction)){
         // Callers treat the empty string as no function flag, so views "15" and "16" never set or
         // filter a property on bos_org.
         return "";
      }
      
      // Blank from the cache counts as a miss, so the database is queried again whenever the
      // cached value is empty.
      String propertyname = OrgCache.getBizOrgPropertyName(orgFunction);
      if(kd.bos.dataentity.utils.StringUtils.isBlank(propertyname)){ // 缓存中不存在则查数据库
         QFilter defaultFilter = new QFilter("isbasetype", "=", "1");
         QFilter numberFilter = new QFilter("fnumber", "=", orgFunction);
         QFilter[] filters = new QFilter[] { defaultFilter ,numberFilter };
         String selectProperties = "propertyname";
         DynamicObject orgBizObj = BusinessDataServiceHelper.loadSingleFromCache(orgBiz_entityID, selectProperties, filters);
         if(orgBizObj != null){
            propertyname = orgBizObj.getString("propertyname");
         }
         // The lookup result is written back to OrgCache even when no bos_org_biz row matched, so
         // propertyname may be null at this point.
         OrgCache.updateBizOrgPropertyName(orgFunction, propertyname);
      }
      return propertyname;
   }
   
   /**
    * Lists every base-type business function with its property name aliased as "property";
    * saveRootOrg uses it to switch on every function flag for the root org.
    */
   private DynamicObjectCollection getOrgDutyList() {
      QFilter defaultFilter = new QFilter("isbasetype", "=", "1");
      QFilter[] filters = new QFilter[] { defaultFilter };
      return QueryServiceHelper.query(orgBiz_entityID, "id,fnumber,propertyname property", filters);
   }
   
   /**
    * Gives a "property = true" filter for the function, or null when the function is blank or has
    * no property name.
    */
   @Override
   public QFilter getBizOrgFilter(String orgFunction){
      if(kd.bos.dataentity.utils.StringUtils.isBlank(orgFunction)){
         return null;
      }
      String propertyname = getBizOrgPropertyName(orgFunction);
      if(kd.bos.dataentity.utils.StringUtils.isBlank(propertyname)){
         return null;
      }
      return new QFilter(propertyname, "=", Boolean.TRUE);
   }
   
   /**
    * Shorthand with no extra filter, no ordering and top -1, so every org carrying the function
    * flag is returned.
    */
   @Override
   public List<Long> getBizOrgIds(String orgFunction){
      return getBizOrgIds(orgFunction, null, "", -1);
   }
   
   /**
    * Same flow as getAuthorizedBizOrgIds but without any permission check: reads the ids of orgs
    * carrying the function flag, with an empty list when no DataSet comes back.
    */
   @Override
   public List<Long> getBizOrgIds(String orgFunction, QFilter otherFilter, String orderBy, int top) {
      try (DataSet dataSet = getBizOrgDataSet(orgFunction, otherFilter,
            "id", orderBy, top)) {
        if (dataSet == null) {
           return new ArrayList<>(0);
        }
        List<Long> orgIds = new ArrayList<>();
        for (Row row : dataSet) {
           orgIds.add(row.getLong("id"));
        }
        dataSet.close();
        return orgIds;
     }
   }
   
   /**
    * Returns the matching bos_org rows with the selected properties, or an empty collection when
    * no DataSet comes back.
    */
   @Override
   public DynamicObjectCollection getBizOrgs(String orgFunction, QFilter otherFilter, String selectProperties,
         String orderBy, int top) {
      try (DataSet dataSet = getBizOrgDataSet(orgFunction, otherFilter, selectProperties, orderBy, top)) {
         if (dataSet == null) {
            return new DynamicObjectCollection();
         }
         return ORMUtil.toDynamicObjectCollection(dataSet, org_entityID);
      }
   }
   
   /**
    * The function filter is always the first array element and otherFilter, when given, the
    * second; select defaults to "id" and top -1 means no row limit, as in the authorized variant.
    */
   private DataSet getBizOrgDataSet(String orgFunction, QFilter otherFilter, String selectProperties, String orderBy,
         int top) {

      QFilter orgFilter = getBizOrgFilter(orgFunction);
      QFilter[] filters = null;
      if (otherFilter == null) {
         filters = new QFilter[] { orgFilter };
      } else {
         filters = new QFilter[] { orgFilter, otherFilter };
      }
      if (kd.bos.dataentity.utils.StringUtils.isBlank(selectProperties)) {
         selectProperties = "id";
      }
      
      DataSet dataSet = null;
      if (top == -1) {
         dataSet = QueryServiceHelper.queryDataSet(OrgService.class.getName() + ".getBizOrgDataSet", org_entityID, selectProperties, filters,
               orderBy);
      } else {
         dataSet = QueryServiceHelper.queryDataSet(OrgService.class.getName() + ".getBizOrgDataSet", org_entityID, selectProperties, filters,
               orderBy, top);
      }
      return dataSet;
   }

   
   /**
    * Each OrgParam is added on its own through add(OrgParam), each with its own required
    * transaction, so one failing org does not undo the others; the outcome is read per param.
    */
   @Override
   public void add(List<OrgParam> paramList) {
      log.info("开始批量新增组织");
      if (OrgParamValidator.isOrgParamEmpty(paramList)) { // 参数为空则不处理
         return;
      }
      
      for(OrgParam orgParam : paramList){
         add(orgParam);
      }
      log.info("结束批量新增组织：" + paramList.size());
   }

    /**
     * 新增一个组织，并返回组织id
     */
    public void add(OrgParam orgParam) {

        // Adds one org to every view in its multi-view map. The new org id is reported on the
        // param through the success message instead of being returned. isAddParamValid fills
        // contextMap with "org", "parent" (duty to parent structure row) and "addnew", and
        // failures stop here with the message already on the param.
        log.info("开始新增组织");

        if (OrgParamValidator.isOrgParamEmpty(orgParam)) {
            return;
        }

        // contextMap is the only channel between the validator and this method; the keys read
        // below must match what isAddParamValid puts in.
        Map<String,Object> contextMap = new HashMap<String, Object>();
        if (!OrgParamValidator.isAddParamValid(orgParam, contextMap)) {
            return;
        }

        // All saves below share one required transaction; any failure marks rollback, so the org
        // row, parent rows and new structure rows are written together or not at all.
        try (TXHandle h = TX.required()) {
            try {

                // TreeMap keys are duty numbers iterated in ascending string order, which decides
                // which non-15 parent becomes the org-unit parent below.
                TreeMap<String,OrgDutyView> multiViewMap = orgParam.getMultiViewMap();
                int count = multiViewMap.size();
                List<DynamicObject> parentObjList = new ArrayList<DynamicObject>(count);
                List<DynamicObject> strucObjList = new ArrayList<DynamicObject>(count);

                DynamicObject orgObj = (DynamicObject) contextMap.get("org");
                TreeMap<String, DynamicObject> parentObjMap = (TreeMap<String, DynamicObject>) contextMap.get("parent");
                // Zero means not yet decided; both ids are used after the loop for permissions and
                // for the auto-added 15 and 16 views.
                long orgUnitParentId = 0L;
                long adminOrgParentId = 0L;

                DynamicObject parentObj = null;
                boolean isAddAdminOrg = false;
                boolean isAddOrgUnit = false;
                Map<Long,List<Long>> viewOrgMap = new HashMap<Long, List<Long>>(16);
                // One structure row is built per duty, and the org id is queued per view id for
                // the data control strategy update after saving.
                for (Map.Entry<String, OrgDutyView> viewEntry : multiViewMap.entrySet()) {
                    String duty = viewEntry.getKey();
                    OrgDutyView orgDutyView = viewEntry.getValue();

                    // parentObj is declared outside the loop, so it is reassigned only when
                    // parentObjMap exists.
                    if (parentObjMap != null) {
                        parentObj = parentObjMap.get(duty);
                    }

                    // A duty with no parent stops the whole add; the failure message is set on the
                    // param and the success check after the loop returns.
                    if (parentObj == null) {
                        OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00014", new Object[] {orgDutyView.getDuty().getName()}));
                        break;
                    }

                    DynamicObject pObj = parentObj.getDynamicObject("org");
                    long parentId = pObj.getLong("id");
                    // Duty "01" parent is remembered for admin permissions; any other duty marks
                    // the org as an org unit.
                    if ("01".equals(duty)) {
                        isAddAdminOrg = true;
                        adminOrgParentId = parentId;
                    } else {
                        // Example: duties "02" and "15" with parents P2 and P15 give
                        // orgUnitParentId P15, since "15" overwrites; duties "02" and "03" alone
                        // give P2, the first key visited.
                        isAddOrgUnit = true;
                        if ("15".equals(duty)) {
                            orgUnitParentId = parentId;
                        } else if (orgUnitParentId == 0L){
                            // 没有15视图的上级时，以其它职能中的一个上级为组织单元的上级
                            orgUnitParentId = parentId;
                        }
                    }

                    // 设置组织属性
                    String viewFieldName = getBizOrgPropertyName(orgDutyView.getDuty().getTreeType());
                    // Each view's tree type may map to a function flag on bos_org, which is set
                    // true so the org shows up in getBizOrgFilter queries.
                    if (StringUtils.isNotBlank(viewFieldName)) {
                        orgObj.set(viewFieldName, Boolean.TRUE);
                    }
                    // Parent rows are saved later because genInsertOrgStructure changes their
                    // leaf, summary and control-unit flags.
                    parentObjList.add(parentObj);

                    // 设置组织结构父
                    DynamicObject viewObj = parentObj.getDynamicObject("view");

                    // Builds a fresh structure row with its own id, linked to the org and view,
                    // with longnumber, fullname and level derived from the parent row.
                    DynamicObject orgStructureObj = genInsertOrgStructure(orgParam, viewObj, orgObj, parentObj, orgDutyView);

                    // 同步组织到集成中心
                    String yzjOrgId = orgParam.getYzjOrgId();
                    // Cloud hub registration runs only when the org is not a frozen-org import and
                    // no Yzj id came in; addToCloudHub acts only for duty "01" and returns true
                    // for the others.
                    if (!orgParam.isHandleFrozenOrg()
                            && StringUtils.isBlank(yzjOrgId)) {
                        if (!addToCloudHub(orgParam, duty, orgStructureObj.getString("fullname"), orgStructureObj.getString("sortcode"))) {
                            h.markRollback();
                            return;
                        }
                        // addToCloudHub stores the id on the param, so later duties in the same
                        // loop reuse it instead of registering again.
                        yzjOrgId = orgParam.getYzjOrgId();
                    }
                    // Once known, the Yzj id is copied onto both the org and this view's structure
                    // row.
                    if (StringUtils.isNotBlank(yzjOrgId)) {
                        // 设置云之家组织id
                        orgObj.set("fyzjorgid", yzjOrgId);
                        orgObj.set("fyzjimorted", Boolean.TRUE);
                        orgStructureObj.set("yzjorgid", yzjOrgId);
                    }

                    strucObjList.add(orgStructureObj);

                    // Groups org ids by view id; every view here holds just this org, but the map
                    // shape matches what OrgBizService expects.
                    long viewId = viewObj.getLong("id");
                    List<Long> bdctrlOrgIds = viewOrgMap.get(viewId);
                    if (bdctrlOrgIds == null) {
                        bdctrlOrgIds = new ArrayList<Long>(1);
                        viewOrgMap.put(viewId, bdctrlOrgIds);
                    }
                    bdctrlOrgIds.add(orgParam.getId());
                }

                // Only a missing parent breaks out of the loop, and it has already marked the
                // param failed.
                if (!orgParam.isSuccess()) {
                    return;
                }

                // An empty multi-view map leaves no rows to save, which is reported as M00117.
                if (strucObjList.isEmpty()) {
                    OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00117"));
                    return;
                }

                // 保存数据
                SaveServiceHelper.save(new DynamicObject[] {orgObj});
                SaveServiceHelper.save(parentObjList.toArray(new DynamicObject[parentObjList.size()]));
                SaveServiceHelper.save(strucObjList.toArray(new DynamicObject[strucObjList.size()]));

                // 新增了组织单元时，补充缺少的15和16视图职能
                if (isAddOrgUnit && (Boolean)contextMap.get("addnew")) {
                    // For a newly created org with any non-01 duty, views "15" and "16" are filled
                    // in when the caller did not ask for them, so every org unit has both.
                    TreeMap<String,OrgDutyView> addMultiViewMap = new TreeMap<String, OrgDutyView>();
                    // 只检查15和16视图
                    if (!multiViewMap.containsKey("15")) {
                        // The missing "15" entry reuses the org-unit parent worked out in the
                        // loop.
                        OrgDutyView orgDutyView = new OrgDutyView();
                        orgDutyView.setParentId(orgUnitParentId);
                        addMultiViewMap.put("15", orgDutyView);
                        // Removes any pending strategy entry under view id 15, since doAddDuty
                        // registers the view itself.
                        viewOrgMap.remove(15L);
                    }
                    if (!multiViewMap.containsKey("16")) {
                        OrgDutyView orgDutyView = new OrgDutyView();
                        // The view-16 parent is the nearest ancestor, along the org's view-15
                        // longnumber, that also exists in view 16, or the view-16 root when none
                        // does.
                        long viewParentId = getParentIdBySelfOrOrgUnitView(orgUnitParentId, 16L);
                        orgDutyView.setParentId(viewParentId);
                        addMultiViewMap.put("16", orgDutyView);
                        viewOrgMap.remove(16L);
                    }

                    // The extra duties go through the batch addDuty with a one-element list; it
                    // opens a required transaction that joins this one.
                    if (!addMultiViewMap.isEmpty()) {
                        OrgParam dutyParam = new OrgParam();
                        dutyParam.setId(orgParam.getId());
                        dutyParam.setControlUnit(orgParam.isControlUnit());
                        dutyParam.setMultiViewMap(addMultiViewMap);
                        List<OrgParam> dutyList = new ArrayList<OrgParam>(1);
                        dutyList.add(dutyParam);
                        addDuty(dutyList);
                        // A failure in the extra duties fails the whole add and rolls back the org
                        // itself.
                        if (!dutyParam.isSuccess()) {
                            OrgMsgManager.generateFailMsg(orgParam, dutyParam.getMsg());
                            h.markRollback();
                            return;
                        }
                    }
                }

                // Post-save steps run only after every earlier step succeeded.
                if (orgParam.isSuccess()) {
                    long orgId = orgParam.getId();
                    List<Long> orgIds = Collections.singletonList(orgParam.getId());

                    // Frozen-org imports skip permission grants and strategy updates.
                    if (!orgParam.isHandleFrozenOrg()) {
                        // 设置管控组织权限
                        if (isAddAdminOrg) {
                            // Gives the admin parent charge over the new org in view "01".
                            updateOrgPermission(adminOrgParentId, orgId, "01", true);
                        }

                        // 新增了15视图时，更新组织权限
                        if (isAddOrgUnit && multiViewMap.containsKey("15")) {
                            // Only when "15" was requested explicitly; an auto-added "15" gets its
                            // permission inside doAddDuty.
                            updateOrgPermission(orgUnitParentId, orgId, "15", true);
                        }

                        // 更新组织附加过滤策略
                        addOrgToBaseDataControlStrategy(viewOrgMap);
                    }

                    // 返回组织id
                    OrgMsgManager.generateSuccessMsg(orgParam, orgId);
                    // History is written and all permission caches are cleared only after a
                    // successful add.
                    OrgManagerUtils.saveHistory(orgIds);

                    PermissionServiceHelper.clearAllCache();
                } else {
                    h.markRollback();
                }
            } catch (Exception e) {
                // Exceptions are not rethrown; they become the param's message and the transaction
                // is rolled back.
                OrgMsgManager.generateExceptionMsg(e, orgParam);
                h.markRollback();
            }
        }

        log.info("结束新增组织：" + orgParam.getId());
    }
    
    /**
     * 更新组织附加过滤策略
     * @param viewOrgMap 组织关联的组织结构视图和组织信息
     */
    private void addOrgToBaseDataControlStrategy(Map<Long,List<Long>> viewOrgMap) {
        // One strategy call per view id with all org ids queued for that view.
        OrgBizService bizService = new OrgBizService();
        for (Map.Entry<Long,List<Long>> entry : viewOrgMap.entrySet()) {
            bizService.addOrgToBaseDataControlStrategy(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 更新组织权限
     * @param parentId 需要分配拥有这个组织权限的上级组织
     * @param orgId 组织id
     * @param orgViewType 分配拥有组织权限的组织视图
     * @param isAdd 是否增加权限
     * @return 权限服务的更新结果
     */
    public boolean updateOrgPermission(long parentId, long orgId, String orgViewType, boolean isAdd) {
        // Wraps the single org id in a list for PermissionService.updateAdminChargeOrgs with the
        // parent, view type and add flag; callers in this class ignore the returned boolean.
        PermissionService permService = ServiceFactory.getService(PermissionService.class);
        List<Long> orgIds = new ArrayList<Long>(1);
        orgIds.add(orgId);
        return permService.updateAdminChargeOrgs(parentId, orgIds, orgViewType, isAdd);
    }

    /**
     * 同步组织到集成中心(云之家)
     * @param orgParam 组织信息
     * @param duty 职能
     * @param fullname 组织长名称
     * @param sortCode 排序码
     * @return 是否同步成功
     */
    private boolean addToCloudHub(OrgParam orgParam, String duty, String fullname, String sortCode) {
        // 只同步01职能的组织
        if (!"01".equals(duty)) {
            return true;
        }

        // Reuses an existing Yzj org whose full name matches, taking the "id" of the first match;
        // otherwise it creates one. Success is read from the same YzjOrgParam after add, which
        // writes its result back into that object.
        IYzjOrgService yzjService = YzjServiceFactory.getOrgService();
        List<YzjOrgParam> yzjOrgList = new ArrayList<YzjOrgParam>();
        YzjOrgParam yzjOrg = new YzjOrgParam();
        yzjOrg.setFullname(fullname);
        yzjOrg.setSortCode(sortCode);
        yzjOrgList.add(yzjOrg);
        // The lookup is a batch of one; only the first returned map is used.
        List<Map<String, Object>> yzjDataList = yzjService.getByFullname(1, yzjOrgList);
        if (Utils.isListNotEmpty(yzjDataList)) {
            Map<String, Object> dataMap = yzjDataList.get(0);
            String yzjOrgId = String.valueOf(dataMap.get("id"));
            orgParam.setYzjOrgId(yzjOrgId);
            return true;
        }
        // Creation happens only when the full-name lookup found nothing, so repeated calls with
        // the same full name do not duplicate the Yzj org.
        yzjService.add(yzjOrgList);
        if (yzjOrg.isSuccess()) {
            String yzjOrgId = yzjOrg.getYzjOrgId();
            orgParam.setYzjOrgId(yzjOrgId);
            return true;
        }

        // On failure the param is marked failed with M00123 wrapping the Yzj message; every caller
        // then marks rollback.
        orgParam.setSuccess(false);
        String msg = OrgMessage.getMessage("M00123", new Object[] {yzjOrg.getMsg()});
        orgParam.setMsg(msg);
        return false;
    }

    /**
     * 批量根据长名称新增组织
     */
    public void addByFullname(List<OrgParam> paramList) {
        // Adds orgs described only by a fullname path such as "Root_Sales_East", with segments
        // split by "_". Validation groups params by depth so parents are added before children,
        // and parent ids are looked up by fullname in view "01".
        log.info("开始根据长名称批量新增组织");

        if (OrgParamValidator.isOrgParamEmpty(paramList)) {
            return;
        }

        List<String> parentFullnameList = new ArrayList<String>(paramList.size());
        Map<Integer, List<OrgParam>> levelMap = new TreeMap<Integer, List<OrgParam>>();
        // Besides checking, the validator sets each param's name and duty, fills the parent
        // fullname list and level buckets, and may create the root org.
        if (!isAddByFullnameParamValid(paramList, parentFullnameList, levelMap)) {
            return;
        }

        Map<String,Long> idMap = new HashMap<String, Long>();
        // Prefetches the ids of every parent named in the batch in one query before any add runs.
        getOrgFullnameIdMap(idMap, parentFullnameList, "01");

        // levelMap is a TreeMap, so level 2 params are added before level 3 ones, whose parents
        // may be created in the same call.
        for (Map.Entry<Integer, List<OrgParam>> levelEntry : levelMap.entrySet()) {
            for (OrgParam orgParam : levelEntry.getValue()) {
                String fullname = orgParam.getFullname();
                // Example: "Root_Sales_East" gives parent fullname "Root_Sales" and, through
                // validation, name "East".
                String parentFullname = StringUtils.substringBeforeLast(fullname, "_");
                Long parentId = idMap.get(parentFullname);
                // A miss may be a parent added earlier in this loop, so that single fullname is
                // queried again.
                if (parentId == null) {
                    getOrgFullnameIdMap(idMap, Collections.singletonList(parentFullname), "01");
                    parentId = idMap.get(parentFullname);
                }
                // A fullname with "_" whose parent cannot be found fails with M00116 and the loop
                // moves on to the next param.
                if (parentId == null) {
                    // 没有找到上级组织
                    if (fullname.indexOf("_") != -1) {
                        OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00116", new Object[] {parentFullname}));
                        continue;
                    }
                    // Parent 0 is used only for a fullname without "_".
                    parentId = 0L;
                }
                orgParam.setParentId(parentId);
                add(orgParam);
            }
        }

        log.info("结束根据长名称批量新增组织：" + paramList.size());
    }

    /**
     * 批量新增组织时参数校验
     * @param paramList 组织参数
     * @param parentFullnameList 返回父组织长名称集合
     * @param levelMap 返回各级组织参数集合
     * @return 是否校验通过
     */
    public boolean isAddByFullnameParamValid(List<OrgParam> paramList, List<String> parentFullnameList, Map<Integer, List<OrgParam>> levelMap) {
        // Checks each param and fills parentFullnameList and levelMap. Returns true when at least
        // one param passed. Params that fail get success false and a message; passing ones get
        // success true, name set to the last segment and duty "01".
        String rootFullname = OrgViewUtils.getRootOrgFullName();
        boolean isNoRootOrg = StringUtils.isBlank(rootFullname);
        boolean isSuccess = false;

        int count = paramList.size();
        List<String> fullnameList = new ArrayList<String>(count);
        List<String> numberList = new ArrayList<String>(count);
        for (OrgParam orgParam : paramList) {
            String fullname = orgParam.getFullname();

            // Blank fullnames fail with M00005 and are not counted further.
            if (StringUtils.isBlank(fullname)) {
                orgParam.setSuccess(false);
                orgParam.setMsg(OrgMessage.getMessage("M00005"));
                continue;
            }

            // When a root exists, a name without "_" is either the root itself (M00021) or a
            // top-level name that is refused (M00007).
            if (!isNoRootOrg && fullname.indexOf("_") == -1) {
                if (rootFullname.equals(fullname)) {
                    orgParam.setSuccess(false);
                    orgParam.setMsg(OrgMessage.getMessage("M00021"));
                } else {
                    orgParam.setSuccess(false);
                    orgParam.setMsg(fullname + "：" + OrgMessage.getMessage("M00007"));
                }
                continue;
            }

            // The first param with a fullname wins; later duplicates in the batch fail with
            // M00006.
            if (fullnameList.contains(fullname)) {
                orgParam.setSuccess(false);
                orgParam.setMsg(OrgMessage.getMessage("M00006"));
                continue;
            }
            fullnameList.add(fullname);

            String number = orgParam.getNumber();
            // Numbers are optional, but a repeated non-blank number in the batch fails.
            if (StringUtils.isNotBlank(number)) {
                if (numberList.contains(number)) {
                    orgParam.setSuccess(false);
                    orgParam.setMsg(BaseMessage.getMessage("M00006"));
                    continue;
                }
                numberList.add(number);
            }


            // Parent fullnames are collected once each for the prefetch in addByFullname.
            String parentFullname = StringUtils.substringBeforeLast(fullname, "_");
            if (!parentFullnameList.contains(parentFullname)) {
                parentFullnameList.add(parentFullname);
            }

            // A trailing "_" leaves an empty last segment, which fails with M00007.
            String orgName = StringUtils.substringAfterLast(fullname, "_");
            if (StringUtils.isBlank(orgName)) {
                orgParam.setSuccess(false);
                orgParam.setMsg(fullname + "：" + OrgMessage.getMessage("M00007"));
                continue;
            }
            orgParam.setName(orgName);

            // 默认职能为01
            orgParam.setDuty("01");

            // Without a root, the first valid param's first segment becomes the root name, and all
            // later levels are measured against it.
            if (StringUtils.isBlank(rootFullname)) {
                rootFullname = StringUtils.substringBefore(fullname, "_");
            }
            // Level is the count of "_" after the root prefix plus 2. Example: root "Root",
            // "Root_Sales" gives "Sales" with no "_", so level 2; "Root_Sales_East" gives one "_",
            // so level 3.
            String orgNewPath = StringUtils.substringAfter(fullname, rootFullname + "_");
            int level = Utils.countInnerStr(orgNewPath, "_") + 2;
            List<OrgParam> levelList = levelMap.get(level);
            if (levelList == null) {
                levelList = new ArrayList<OrgParam>();
                levelMap.put(level, levelList);
            }
            levelList.add(orgParam);
            orgParam.setSuccess(true);
            isSuccess = true;
        }

        // When no root existed, it is created now, before any child is added; if that fails, every
        // passed param gets the root's failure message.
        if (isSuccess && isNoRootOrg) {
            // 新增根
            OrgParam rootOrgParam = new OrgParam();
            rootOrgParam.setName(rootFullname);
            addRoot(rootOrgParam);
            if (!rootOrgParam.isSuccess()) {
                for (OrgParam orgParam : paramList) {
                    if (orgParam.isSuccess()) {
                        orgParam.setSuccess(false);
                        orgParam.setMsg(rootOrgParam.getMsg());
                    }
                }
                isSuccess = false;
            }
        }

        return isSuccess;
    }

    /**
     * 根据组织长名称和组织视图类型获取组织id
     * @param idMap 组织长名称与组织id的映射，查询结果放入其中
     * @param parentFullnameList 组织长名称集合
     * @param orgViewType 组织视图类型
     * @return 返回结果集合
     */
    public Map<String,Long> getOrgFullnameIdMap(Map<String,Long> idMap, List<String> parentFullnameList, String orgViewType) {

        // Adds fullname-to-org-id entries for structure rows of the given view type to idMap and
        // returns the same map; names with no row are simply absent, and an empty list leaves the
        // map unchanged.
        if (Utils.isListEmpty(parentFullnameList)) {
            return idMap;
        }

        // The "org" reference is read as a long, giving the org id instead of the structure row
        // id.
        String selectFields = "id,org,fullname";
        QFilter viewFilter = OrgViewUtils.getOrgViewFilter(orgViewType);
        QFilter fullnameFilter = new QFilter("fullname", "in", parentFullnameList);
        QFilter[] filters = new QFilter[] {viewFilter, fullnameFilter};

        DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org_structure", selectFields, filters);
        if (Utils.isListEmpty(orgCol)) {
            return idMap;
        }

        // If two rows share a fullname, the later one overwrites the earlier.
        for (DynamicObject orgObj : orgCol) {
            idMap.put(orgObj.getString("fullname"), orgObj.getLong("org"));
        }

        return idMap;
    }

    /**
     * 生成并新增根组织
     * @param orgParam 组织参数
     */
    public void addRoot(OrgParam orgParam) {
        // Creates the root org, or updates it when it already exists. The root id is fixed by
        // getRootOrgId, and existence is checked on bos_org only.
        if (OrgParamValidator.isOrgParamEmpty(orgParam)) {
            return;
        }

        // An existing root leaves only update-style handling; otherwise a new root is built from
        // the name.
        long rootOrgId = getRootOrgId();
        if (isHasRoot(rootOrgId)) {
            // 已经存在根时，校验传入的组织是否为根
            long orgId = orgParam.getId();
            // A param naming a different non-zero id cannot become the root, so it fails with
            // M00021.
            if (orgId != 0L && rootOrgId != orgId) {
                orgParam.setSuccess(false);
                orgParam.setMsg(OrgMessage.getMessage("M00021"));
            } else {
                // 根据传入的组织参数更新根组织
                orgParam.setId(rootOrgId);

                // With no views given, the root update defaults to view "15" alone.
                TreeMap<String,OrgDutyView> multiViewMap = orgParam.getMultiViewMap();
                if (multiViewMap == null || multiViewMap.isEmpty()) {
                    multiViewMap = new TreeMap<String, OrgDutyView>();
                    multiViewMap.put("15", new OrgDutyView());
                    orgParam.setMultiViewMap(multiViewMap);
                }
                List<OrgParam> paramList = new ArrayList<OrgParam>(1);
                paramList.add(orgParam);
                // The id is now the root id and non-zero, so addOrUpdate routes the param to
                // update rather than add.
                addOrUpdate(paramList);
            }
        } else {
            // A new root needs a name; its fullname equals that name, since it has no parent.
            if (StringUtils.isBlank(orgParam.getName())) {
                orgParam.setSuccess(false);
                orgParam.setMsg(BaseMessage.getMessage("M00004"));
                return;
            }
            orgParam.setFullname(orgParam.getName());
            // Structure rows are written only when the bos_org row was saved.
            if (saveRootOrg(orgParam)) {
                saveRootOrgStructure(orgParam);
            }
        }
    }

    /**
     * 校验通过后，保存根组织
     * @param orgParam 组织信息
     * @return 是否保存成功
     */
    private boolean saveRootOrg(OrgParam orgParam) {

        // 同步组织到集成中心(云之家)
        String yzjOrgId = orgParam.getYzjOrgId();
        // The root is registered in the Yzj org service under a fixed full name and sort code "0",
        // unless the caller supplied a Yzj id.
        if (StringUtils.isBlank(yzjOrgId)) {
            if (!addToCloudHub(orgParam, "01", "\\\\", "0")) {
                return false;
            }
            yzjOrgId = orgParam.getYzjOrgId();
        }

        // The root always uses the fixed id 100000, the same value getRootOrgId returns.
        orgParam.setId(100000L);

        DynamicObject orgObj = BusinessDataServiceHelper.newDynamicObject("bos_org");

        Map<String, Object> orgPropertyMap = orgParam.getPropertyMap();
        if (orgPropertyMap == null) {
            orgPropertyMap = new HashMap<String, Object>();
        }
        // Defaults come from the property map first; the fixed fields set afterwards overwrite id,
        // masterid and name, so the map cannot change them.
        OrgManagerUtils.genOrgUnit(orgObj, orgPropertyMap);

        // masterid equals id here, as for every row this class creates.
        orgObj.set("id", 100000L);
        orgObj.set("masterid", 100000L);
        orgObj.set("name", orgParam.getName());
        // 设置云之家组织id
        orgObj.set("fyzjorgid", yzjOrgId);
        orgObj.set("fyzjimorted", StringUtils.isNotBlank(yzjOrgId));

        String number = orgParam.getNumber();
        if (StringUtils.isBlank(number)) {
            number = Long.toString(100000L);
            orgParam.setNumber(number);
        }
        orgObj.set("number", number);

        // A non-positive pattern id falls back to pattern 1.
        long orgPatternId = orgParam.getOrgPatternId();
        if (orgPatternId <= 0) {
            orgPatternId = 1L;
        }
        orgObj.set("orgpattern", orgPatternId);
        orgObj.set("isbizorg", Boolean.TRUE);

        // 设置组织属性
        DynamicObjectCollection orgBizCol = getOrgDutyList();
        // The root gets every function flag that has a property name, so it belongs to every
        // business function.
        if (Utils.isListNotEmpty(orgBizCol)) {
            for (DynamicObject orgBizObj : orgBizCol) {
                String property = orgBizObj.getString("property");
                if (StringUtils.isBlank(property)) {
                    continue;
                }
                orgObj.set(property, Boolean.TRUE);
            }
        }

        // Returns true after saving; the only false path is a failed Yzj registration above.
        SaveServiceHelper.save(new DynamicObject[] {orgObj});

        return true;
    }

    /**
     * 校验通过后，保存根组织结构
     * @param orgParam 组织信息
     */
    private void saveRootOrgStructure(OrgParam orgParam) {
        // Adds one root structure row in every enabled view schema.
        QFilter defaultFilter = new QFilter("enable", "=", true);
        QFilter[] filters = new QFilter[] {defaultFilter};

        DynamicObjectCollection orgViewCol = QueryServiceHelper.query("bos_org_viewschema", "id", filters);
        // With no enabled views nothing is saved and no error is reported.
        if (Utils.isListEmpty(orgViewCol)) {
            return;
        }

        int index = 0;
        DynamicObject[] orgArr = new DynamicObject[orgViewCol.size()];
        // Each row comes from genRootStructure with the param's id, number, name and Yzj id; all
        // rows are saved in one batch.
        for (DynamicObject orgView : orgViewCol) {
            orgArr[index++] = genRootStructure(orgParam.getId(), orgView.getLong("id"), orgParam.getNumber(), orgParam.getName(), orgParam.getYzjOrgId());
        }
        SaveServiceHelper.save(orgArr);
    }

	/**
	 * 生成一个根组织的结构数据
	 * 
	 * @param rootOrgId
	 * @param viewId
	 * @param number
	 * @param name
	 * @param yzjOrgId
	 * @return DynamicObject
	 */
	private DynamicObject genRootStructure(long rootOrgId, long viewId, String number, String name, String yzjOrgId) {
		// Builds an unsaved root row for one view, leaving the parent unset.
		DynamicObject orgStrucObj = BusinessDataServiceHelper.newDynamicObject("bos_org_structure");
		long id = ORM.create().genLongId("bos_org_structure");
		orgStrucObj.set("id", id);
		orgStrucObj.set("masterid", id);
		orgStrucObj.set("view", viewId);
		// Id 0 falls back to the fixed root id 100000.
		orgStrucObj.set("org", rootOrgId == 0 ? 100000L : rootOrgId);
		orgStrucObj.set("longnumber", number);
		orgStrucObj.set("fullname", name);
		orgStrucObj.set("yzjorgid", yzjOrgId);
		// Level 1 with sort code position 1, marked as a control unit, a business unit and not a
		// summary node.
		orgStrucObj.set("level", 1);
		orgStrucObj.set("sortcode", OrgViewUtils.getOrgSortCode(1, 1));
		orgStrucObj.set("isctrlunit", 1);
		orgStrucObj.set("isstatsum", 0);
		orgStrucObj.set("isbizunit", Boolean.TRUE);
		OrgViewUtils.genCommonField(orgStrucObj, true);
		orgStrucObj.set("startdate", Utils.getDate(0));
		orgStrucObj.set("enddate", Utils.getEndDate());
		return orgStrucObj;
	}

	/**
	 * 新增业务职能树根组织
	 * 
	 * @param orgParam
	 * @return void
	 */
	@Override
	public void addDutyRoot(OrgParam orgParam) {
		// Makes an existing org (the fixed root id when the param id is 0) the root of the view
		// whose number equals the duty. Failures are reported on the param, and a null param is
		// only logged.
		log.info("开始新增业务职能根组织");
		if (orgParam == null) {
			log.info("新增业务职能根组织的参数不能为空");
			return;
		}
		// The duty here is the view schema number, not a tree type.
		String duty = orgParam.getDuty();
		if (StringUtils.isBlank(duty)) {
			// 业务职能编码为空
			orgParam.setSuccess(false);
			orgParam.setMsg(OrgMessage.getMessage("M00001"));
			return;
		}
		// 业务职能树判断
		String viewSelectFields = "id,number,name,treetype";
		// Views are found by number, while the function lookup below uses the view's tree type.
		QFilter treetypeFilter = new QFilter("number", "=", duty);
		QFilter[] viewFilters = new QFilter[] { treetypeFilter };
		DynamicObject viewObj = QueryServiceHelper.queryOne("bos_org_viewschema", viewSelectFields, viewFilters);
		if (viewObj == null) {
			// 选择业务职能树不存在
			orgParam.setSuccess(false);
			orgParam.setMsg(duty + "：" + OrgMessage.getMessage("M00016"));
			return;
		}
		long orgId = orgParam.getId();
		if (orgId == 0) {
			orgId = 100000L;
		}
		// 业务属性字段
		String bizSelectFields = "id,propertyname,fnumber number,fname";
		String orgViewType = viewObj.getString("treetype");
		// A tree type without a bos_org_biz row fails with M00022.
		QFilter bizFilter = new QFilter("fnumber", "=", orgViewType);
		QFilter[] bizFilters = new QFilter[] { bizFilter };
		DynamicObject bizObj = QueryServiceHelper.queryOne("bos_org_biz", bizSelectFields, bizFilters);
		if (bizObj == null) {
			orgParam.setSuccess(false);
			orgParam.setMsg(OrgMessage.getMessage("M00022", new Object[] { orgViewType }));
			return;
		}
		String propertyname = bizObj.getString("propertyname");
		// 判断是否已经存在对应树的根节点
		QFilter orgFilter = new QFilter("parent", "=", 0L);
		// A view can have only one top-level row; an existing parent-0 row fails with M00132.
		long viewId = viewObj.getLong("id");
		QFilter viewFilter = new QFilter("view", "=", viewId);
		QFilter[] qFilters = new QFilter[] { orgFilter, viewFilter };
		if (QueryServiceHelper.exists("bos_org_structure", qFilters)) {
			// 该业务职能树已经存在根节点
			orgParam.setSuccess(false);
			orgParam.setMsg(OrgMessage.getMessage("M00132", new Object[] { viewObj.getString("name") }));
			return;
		}
		// orgId的根组织是否存在判断
		String selectFields = "id,number,name";
		// The property is added to the select list so the partially loaded org can have it set and
		// saved below.
		if (StringUtils.isNotBlank(propertyname)) {
			selectFields += "," + propertyname;
		}
		QFilter idFilter = new QFilter("id", "=", orgId);
		QFilter[] filters = new QFilter[] { idFilter };
		// A missing org fails with M00118, which names the org id and the function.
		DynamicObject[] rootOrgArr = BusinessDataServiceHelper.load("bos_org", selectFields, filters);
		if (rootOrgArr == null || rootOrgArr.length == 0) {
			orgParam.setSuccess(false);
			orgParam.setMsg(OrgMessage.getMessage("M00118", new Object[] { orgId, bizObj.getString("fname") }));
			return;
		}
		DynamicObject rootOrgObj = rootOrgArr[0];
		DynamicObject[] orgArr = new DynamicObject[1];
		// The new root row carries no Yzj id.
		DynamicObject orgStructureObj = genRootStructure(orgId, viewId, rootOrgObj.getString("number"),
				rootOrgObj.getString("name"), "");
		// The control-unit flag is set only when requested; genRootStructure has already set
		// isctrlunit to 1.
		if (orgParam.isControlUnit()) {
			orgStructureObj.set("isctrlunit", Boolean.TRUE);
		}

		// The row save, the function flag update and the strategy registration share one
		// transaction.
		try (TXHandle h = TX.required()) {
			try {
				orgArr[0] = orgStructureObj;
				SaveServiceHelper.save(orgArr);
				// The flag is stored as 1 on the partially loaded org, and that array is saved.
				if (StringUtils.isNotBlank(propertyname)) {
					rootOrgObj.set(propertyname, 1);
					SaveServiceHelper.save(rootOrgArr);
				}
				// 新增组织到业务职能的管控策略中
				OrgBizService bizService = new OrgBizService();
				bizService.addOrgToBaseDataControlStrategy(viewId, Collections.singletonList(orgId));
				// 清除所有权限缓存
				PermissionServiceHelper.clearAllCache();
			} catch (Exception ex) {
				// Exceptions become the param's message and roll back the transaction.
				OrgMsgManager.generateExceptionMsg(ex, orgParam);
				h.markRollback();
			}
		}
	}

	/**
	 * 判断指定组织是否存在
	 * 
	 * @param rootOrgId 指定组织id
	 * @return boolean
	 */
	private boolean isHasRoot(long rootOrgId) {
		// Only bos_org is checked; an org can exist without any structure row.
		QFilter parentFilter = new QFilter("id", "=", rootOrgId);
		QFilter[] qFilters = new QFilter[] { parentFilter };
		return QueryServiceHelper.exists("bos_org", qFilters);
	}

	/**
	 * 批量修改组织（一次性多条父组织关系的修改，有可能存在父组织也是批量修改的）
	 *
	 * @param paramList
	 * @return void
	 */
	@Override
	public void update(List<OrgParam> paramList) {
		// Batch update. Every param is parsed first so that validating one org can see the new
		// parent settings of other orgs in the same batch.
		log.info("开始批量修改组织");
		if (OrgParamValidator.isOrgParamEmpty(paramList)) {
			return;
		}
		// Keyed by org id; a repeated id keeps the last param.
		Map<Long, OrgParam> allOrgParamMap = new HashMap<>(paramList.size());
		// 先将参数转换好后存入到allOrgParamMap
		for (OrgParam orgParam : paramList) {
			OrgParamValidator.parseParamToEntity(orgParam);
			allOrgParamMap.put(orgParam.getId(), orgParam);
		}
		// parseParam is false because every param was parsed above.
		for (OrgParam orgParam : paramList) {
			update(orgParam, false, allOrgParamMap);
		}
		// 清除所有权限缓存
		PermissionServiceHelper.clearAllCache();
		log.info("结束批量修改组织：" + paramList.size());
	}

	/**
	 * 修改组织（重载一条）
	 * 
	 * @param orgParam
	 * @return void
	 */
	public void update(OrgParam orgParam) {
		// A single update parses its own param and gets an empty batch map; the permission cache
		// is cleared after it.
		update(orgParam, true, new HashMap(0));
		// 清除所有权限缓存
		PermissionServiceHelper.clearAllCache();
	}

	/**
	 * 修改组织（<b>一次只能修改一条</b>）
	 * 
	 * @param orgParam          待修改的组织信息
	 * @param parseParam：是否需要在校验时解析参数
	 * @param allOrgParamMap：保存的应该是所有更新组织的参数
	 * @return void
	 */
	private void update(OrgParam orgParam, boolean parseParam, Map<Long, OrgParam> allOrgParamMap) {
		// Updates one org. Existing views get new parents and regenerated rows, new duties are
		// added, and parent changes run through move(). The org row is saved last. Everything
		// shares one transaction that is rolled back on any failure.
		log.info("开始修改组织");
		if (OrgParamValidator.isOrgParamEmpty(orgParam)) {
			return;
		}
		Map<String, Object> contextMap = new HashMap<>();
		// The validator puts "org", "parent" (duty to new parent row) and "orgstructure" (duty to
		// existing row) into contextMap.
		if (!OrgParamValidator.isUpdateParamValid(orgParam, contextMap, parseParam, allOrgParamMap)) {
			return;
		}

		// All steps below share one required transaction.
		try (TXHandle h = TX.required()) {
			try {
				// 获取修改组织数据
				DynamicObject orgObj = (DynamicObject) contextMap.get("org");
				// 获取父组织结构数据
				TreeMap<String, DynamicObject> parentStruObjMap = (TreeMap<String, DynamicObject>) contextMap
						.get("parent");
				// 组织结构数据
				TreeMap<String, DynamicObject> oldStrucObjMap = (TreeMap<String, DynamicObject>) contextMap
						.get("orgstructure");

				// Compared before genUpdateOrgObject writes the new values into orgObj; swapping
				// the order would always report no change.
				boolean isNumberChanged = isNumberChanged(orgParam, orgObj);
				boolean isNameChanged = isNameChanged(orgParam, orgObj);
				// 所有生效的业务职能
				TreeMap<String, OrgDutyView> multiViewMap = orgParam.getMultiViewMap();
				// An org with existing structure rows goes through per-duty comparison; otherwise
				// all duties are plain additions.
				if (oldStrucObjMap != null && !oldStrucObjMap.isEmpty()) {// 该组织原先加入某些职能
					String yzjOrgId = "";
					List<DynamicObject> strucObjList = new ArrayList<>();
					TreeMap<String, OrgDutyView> newViewMap = new TreeMap<>();
					long orgId = orgParam.getId();
					// Map<viewId,Map<orgId,Map<old parentId,newParentId>>>
					Map<Long, Map<Long, Map<Long, Long>>> updateParentMap = new HashMap<>(multiViewMap.size());
					for (Map.Entry<String, OrgDutyView> viewEntry : multiViewMap.entrySet()) {
						String duty = viewEntry.getKey();
						OrgDutyView orgDutyView = viewEntry.getValue();
						DynamicObject orgStructrueObj = oldStrucObjMap.get(duty);
						// 新增的组织加入到该职能
						if (orgStructrueObj == null) {
							// Duties without an existing row are added later in one addDuty call.
							newViewMap.put(duty, orgDutyView);
							continue;
						}

						// A missing parent reference (a root row) counts as parent 0.
						long oldParentId = 0;
						DynamicObject oldParentObj = orgStructrueObj.getDynamicObject("parent");
						if (oldParentObj != null) {
							oldParentId = oldParentObj.getLong("id");
						}
						// 值存在父组织关系变化的，保存到Map<viewId,Map<orgId,儿子Map<old parentId,newParentId>>>中
						long newParentId = 0;
						// With no new parent row supplied, newParentId stays 0, so a row that had
						// a parent is recorded as moving to 0.
						DynamicObject parentStruObj = null;
						if (parentStruObjMap != null) {
							parentStruObj = parentStruObjMap.get(duty);
						}
						if (parentStruObj != null) {
							DynamicObject parentOrgObj = parentStruObj.getDynamicObject("org");
							if (parentOrgObj != null) {
								newParentId = parentOrgObj.getLong("id");
							}
							// The new parent row is saved with the others because genOrgStructure
							// changes its flags.
							strucObjList.add(parentStruObj);
						}
						// Only real changes go to move(); a view number with no schema gives view
						// id 0, and move() throws M00002 for that.
						if (oldParentId != newParentId) {
							long viewId = getViewSchemaIdByNumber(duty);
							Map<Long, Map<Long, Long>> orgParentMap = updateParentMap.get(viewId);
							if (orgParentMap == null) {
								orgParentMap = new HashMap<>(0);
								updateParentMap.put(viewId, orgParentMap);
							}
							Map<Long, Long> oldParentMap = orgParentMap.get(orgId);
							if (oldParentMap == null) {
								oldParentMap = new HashMap<>(1);
								orgParentMap.put(orgId, oldParentMap);
							}
							oldParentMap.put(oldParentId, newParentId);
						}

						// Only duty "01" takes part in Yzj registration and name changes.
						if ("01".equals(duty)) {
							yzjOrgId = orgObj.getString("fyzjorgid");
							// An org without a Yzj id is registered now, and the returned id is
							// stored on both the org and this row.
							if (StringUtils.isBlank(yzjOrgId)) {// 不存在云之家id
								// 添加到云枢纽
								if (!addToCloudHub(orgParam, duty, orgStructrueObj.getString("fullname"),
										orgStructrueObj.getString("sortcode"))) {
									h.markRollback();
									return;
								}
								yzjOrgId = orgParam.getYzjOrgId();
								orgObj.set("fyzjorgid", yzjOrgId);
								orgObj.set("fyzjimorted", StringUtils.isNotBlank(yzjOrgId));
								orgStructrueObj.set("yzjorgid", yzjOrgId);
							}

							// A name change is pushed to the Yzj org service; a non-blank result
							// is an error message that fails the update and rolls it back.
							if (isNameChanged) {
								String result = YzjSyncUtils.updateYzjOrgName(YzjServiceFactory.getOrgService(),
										orgObj.getString("fyzjorgid"), orgParam.getName());
								if (StringUtils.isNotBlank(result)) {
									orgParam.setSuccess(false);
									orgParam.setMsg(result);
									h.markRollback();
									return;
								}
							}
						}
						// With isAddnew false, only custom properties, parent, longnumber,
						// fullname, level and the control flag are rewritten; the sort code is
						// kept.
						genUpdateOrgStructure(orgStructrueObj, orgParam, duty, orgObj, parentStruObj, orgDutyView);
						strucObjList.add(orgStructrueObj);
					}
					// 新增职能组织
					if (!newViewMap.isEmpty()) {
						// New duties go through a separate param carrying only the id and the new
						// views.
						OrgParam orgViewParam = new OrgParam();
						orgViewParam.setId(orgParam.getId());
						orgViewParam.setMultiViewMap(newViewMap);
						// A null batch id list means moveDownSubOrg excludes no orgs.
						addDuty(orgViewParam, null);
						// 发生错误则回滚
						if (!orgViewParam.isSuccess()) {
							orgParam.setSuccess(false);
							orgParam.setMsg(orgViewParam.getMsg());
							h.markRollback();
							return;
						}
					}
					// 修改职能组织的父组织关系
					move(updateParentMap);
					// 保存组织结构数据（含父组织结构数据）
					SaveServiceHelper.save(strucObjList.toArray(new DynamicObject[strucObjList.size()]));
				} else {// 插入该组织到职能辅表中的方法
					// With no existing rows, every duty is added through addDuty on the param
					// itself, so its success flag decides the outcome.
					if (!multiViewMap.isEmpty()) {
						addDuty(orgParam, null);
						if (!orgParam.isSuccess()) {
							h.markRollback();
							return;
						}
					}
				}
				// 最后修改该组织数据
				if (orgParam.isSuccess()) {// 新增组织到云枢纽、新增组织到业务职能过程中发生错误时不予保存
					// The org row is saved only after the structure changes succeed; the property
					// map may overwrite any field except id, masterid and customOrgId.
					genUpdateOrgObject(orgParam, orgObj);
					SaveServiceHelper.save(new DynamicObject[] { orgObj });
					// 更新多职能中代码、名称相关变化（放事务中确保一致性）
					if (isNumberChanged || isNameChanged) {
						OrgViewUtils.updateOrgStructureByBaseInfo(orgParam.getId());
					}
					// 保存历史记录
					OrgManagerUtils.saveHistory(orgParam.getId());
				} else {
					h.markRollback();
				}
			} catch (Exception ex) {
				OrgMsgManager.generateExceptionMsg(ex, orgParam);
				h.markRollback();
			}
		}
		log.info("结束修改组织：" + orgParam.getId());
	}

	/**
	 * 批量修改职能组织的父组织关系
	 * 
	 * @param updateParentMap Map<viewId,Map<orgId,儿子Map<old
	 *                        parentId,newParentId>>>
	 * @return void
	 */
	private void move(Map<Long, Map<Long, Map<Long, Long>>> updateParentMap) {
		// Walks the nested map and calls the public move once per old/new parent pair; each call
		// opens a required transaction that joins the caller's.
		for (Map.Entry<Long, Map<Long, Map<Long, Long>>> viewEntry : updateParentMap.entrySet()) {
			long viewId = viewEntry.getKey();
			Map<Long, Map<Long, Long>> orgParentMap = viewEntry.getValue();
			for (Map.Entry<Long, Map<Long, Long>> opEntry : orgParentMap.entrySet()) {
				long orgId = opEntry.getKey();
				Map<Long, Long> parentMap = opEntry.getValue();
				for (Map.Entry<Long, Long> pEntry : parentMap.entrySet()) {
					move(viewId, orgId, pEntry.getKey(), pEntry.getValue());
				}
			}
		}
	}

	/**
	 * 通过职能树编码获取职能树的id
	 * 
	 * @param viewNumber
	 * @return long
	 */
	private long getViewSchemaIdByNumber(String viewNumber) {
		// Cached lookup of the view schema id by number, with 0 when no schema has that number.
		QFilter numberFilter = new QFilter("number", "=", viewNumber);
		QFilter[] filters = new QFilter[] { numberFilter };
		DynamicObject viewObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_viewschema", filters);
		if (viewObj == null) {
			return 0;
		}
		return viewObj.getLong("id");
	}

	/**
	 * 生成修改后的组织数据
	 * 
	 * @param orgParam：修改后的数据
	 * @param orgObj：待修改的原组织数据
	 * @return void
	 */
	private void genUpdateOrgObject(OrgParam orgParam, DynamicObject orgObj) {
		// Copies every supplied property onto the org except id, masterid and customOrgId, then
		// refreshes the common fields; a null map only refreshes the common fields.
		Map<String, Object> orgPropertyMap = orgParam.getPropertyMap();
		if (orgPropertyMap != null) {
			for (Map.Entry<String, Object> entry : orgPropertyMap.entrySet()) {
				String propertyKey = entry.getKey();
				if (!"id".equals(propertyKey) && !"masterid".equals(propertyKey)
						&& !"customOrgId".equals(propertyKey)) {
					orgObj.set(propertyKey, entry.getValue());
				}
			}
		}
		OrgManagerUtils.genCommonField(orgObj, false);
	}

	/**
	 * 判断组织的编码是否已经修改
	 * 
	 * @param orgParam：组织参数（编码为新值）
	 * @param orgObj：数据库中实际数据
	 * @return boolean
	 */
	private boolean isNumberChanged(OrgParam orgParam, DynamicObject orgObj) {
		// A null new number counts as changed, since the stored number never equals null.
		boolean isNumberChanged = false;
		String number = orgParam.getNumber();
		String oldNumber = orgObj.getString("number");
		if (!oldNumber.equals(number)) {
			isNumberChanged = true;
		}
		return isNumberChanged;
	}

	/**
	 * 判断组织的名称是否已经修改
	 * 
	 * @param orgParam：组织参数（名称为新值）
	 * @param orgObj：数据库中实际数据
	 * @return boolean
	 */
	private boolean isNameChanged(OrgParam orgParam, DynamicObject orgObj) {
		// Same rule for the name: a null new name counts as changed.
		boolean isNameChanged = false;
		String name = orgParam.getName();
		String oldName = orgObj.getString("name");
		if (!oldName.equals(name)) {
			isNameChanged = true;
		}
		return isNameChanged;
	}

	/**
	 * 删除组织
	 * 
	 * @param paramList
	 * @return void
	 */
	@Override
	public void delete(List<OrgParam> paramList) {
		// Deletes the valid orgs in one shared transaction, so an exception rolls back the whole
		// batch and every param gets its message.
		log.info("开始删除组织");
		if (OrgParamValidator.isOrgParamEmpty(paramList)) {
			return;
		}
		List<Long> orgIds = new ArrayList<>(paramList.size());
		for (OrgParam orgParam : paramList) {
			// Invalid params are left to the validator's messages and are skipped.
			if (OrgParamValidator.isDeleteParamValid(orgParam)) {
				orgIds.add(orgParam.getId());
			}
		}
		if (orgIds.isEmpty()) {
			return;
		}

		// Parents are read first because their structure rows point to orgs deleted below, and
		// leaf flags are recomputed from that snapshot.
		try (TXHandle h = TX.required()) {
			try {
				// 先获取职能组织最新的父组织id，之后更新叶子组织标志
				Map<String, List<Long>> parentViewMap = OrgLeafUtils.getParentViewMapByOrgId(orgIds);
				// 首先删除bos_org的数据
				DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bos_org");
				// Deletes bos_org rows by primary key through the entity type of a blank bos_org
				// object.
				DeleteServiceHelper.delete(type.getDataEntityType(), orgIds.toArray(new Object[orgIds.size()]));
				// 然后再删除组织结构数据
				QFilter orgFilter = new QFilter("org", "in", orgIds);
				QFilter[] filters = new QFilter[] { orgFilter };
				DeleteServiceHelper.delete("bos_org_structure", filters);
				// 更新父组织的叶子标志
				OrgLeafUtils.updateParentOrgLeaf(parentViewMap);
				// 保存历史记录
				OrgManagerUtils.saveHistory(orgIds);
			} catch (Exception ex) {
				// One exception fails every param in the batch.
				OrgMsgManager.generateExceptionMsg(ex, paramList);
				h.markRollback();
			}
		}
		log.info("结束删除组织：" + paramList.size());
	}

	/**
	 * 批量禁用组织
	 * 
	 * @param paramList
	 * @return void
	 */
	@Override
	public void disable(List<OrgParam> paramList) {
		// Disables every valid org in one transaction and writes history; an exception fails the
		// whole batch.
		log.info("开始批量禁用组织");
		if (OrgParamValidator.isOrgParamEmpty(paramList)) {
			return;
		}
		List<Long> orgIds = new ArrayList<>(paramList.size());
		for (OrgParam orgParam : paramList) {
			if (OrgParamValidator.isDisableParamValid(orgParam)) {
				orgIds.add(orgParam.getId());
			}
		}
		if (orgIds.isEmpty()) {
			return;
		}
		try (TXHandle h = TX.required()) {
			try {
				// updateOrgEnable receives all ids at once, so the batch changes together.
				OrgManagerUtils.updateOrgEnable(orgIds, false);
				// 保存历史记录
				OrgManagerUtils.saveHistory(orgIds);
			} catch (Exception ex) {
				OrgMsgManager.generateExceptionMsg(ex, paramList);
				h.markRollback();
			}
		}
		log.info("结束批量禁用组织：" + paramList.size());
	}

	/**
	 * 批量启用组织
	 * 
	 * @param paramList
	 * @return void
	 */
	@Override
	public void enable(List<OrgParam> paramList) {
		// Mirror of disable with the enable flag set true.
		log.info("开始批量启用组织");
		if (OrgParamValidator.isOrgParamEmpty(paramList)) {
			return;
		}
		List<Long> orgIds = new ArrayList<>(paramList.size());
		for (OrgParam orgParam : paramList) {
			if (OrgParamValidator.isEnableParamValid(orgParam)) {
				orgIds.add(orgParam.getId());
			}
		}
		if (orgIds.isEmpty()) {
			return;
		}

		try (TXHandle h = TX.required()) {
			try {
				OrgManagerUtils.updateOrgEnable(orgIds, true);
				// 保存历史记录
				OrgManagerUtils.saveHistory(orgIds);
			} catch (Exception ex) {
				OrgMsgManager.generateExceptionMsg(ex, paramList);
				h.markRollback();
			}
		}
		log.info("结束批量启用组织：" + paramList.size());
	}

	/**
	 * 冻结组织
	 * 
	 * @param paramList
	 * @return void
	 */
	@Override
	public void freeze(List<OrgParam> paramList) {
		// Freezing is handled by OrgFreezeService; the permission caches are cleared afterwards.
		OrgFreezeService freezeService = new OrgFreezeService(paramList);
		freezeService.freeze();
		// 清除所有权限缓存
		PermissionServiceHelper.clearAllCache();
	}

	/**
	 * 解冻组织
	 * 
	 * @param paramList
	 * @return void
	 */
	@Override
	public void unFreeze(List<OrgParam> paramList) {
		// Unfreezing is handled by OrgFreezeService; the permission caches are cleared afterwards.
		OrgFreezeService freezeService = new OrgFreezeService(paramList);
		freezeService.unFreeze();
		// 清除所有权限缓存
		PermissionServiceHelper.clearAllCache();
	}

    /**
     * Only logs; no structure is added.
     */
    @Deprecated
    @Override
    public void addOrgUnitStructure(OrgParam orgParam) {
        log.info("开始增加业务单元视图");
    }

    /**
     * Creates a new, unsaved structure row for an org under a parent row in a view, and changes
     * the parent's flags as a side effect.
     */
    private DynamicObject genInsertOrgStructure(OrgParam orgParam, DynamicObject viewObj, DynamicObject orgObj,
            DynamicObject parentObj, OrgDutyView orgDutyView) {
        DynamicObject orgStructureObj = BusinessDataServiceHelper.newDynamicObject("bos_org_structure");
        String treeType = viewObj.getString("treetype");
        genOrgStructure(orgStructureObj, orgParam, treeType, orgObj, parentObj, orgDutyView, true);

        // A fresh id is drawn for each row; masterid repeats it.
        long id = ORM.create().genLongId("bos_org_structure");
        orgStructureObj.set("id", id);
        orgStructureObj.set("masterid", id);

        // Org and view are set as objects, so the row references the loaded instances.
        orgStructureObj.set("org", orgObj);
        orgStructureObj.set("view", viewObj);

        // Common fields are filled before the freeze step, which reads createtime from them.
        OrgManagerUtils.genCommonField(orgStructureObj);

        orgStructureObj.set("startdate", Utils.getDate(0));
        orgStructureObj.set("enddate", Utils.getEndDate());

        // 新增的组织直接进入冻结状态
        if (orgParam.isHandleFrozenOrg() && "01".equals(treeType)) {
            // A frozen-org import in tree type "01" starts frozen, with seal time equal to the
            // creation time.
            orgStructureObj.set("isfreeze", Boolean.TRUE);
            orgStructureObj.set("sealuptime", orgStructureObj.get("createtime"));
        }
        return orgStructureObj;
    }

    private void genUpdateOrgStructure(DynamicObject orgStructrueObj, OrgParam orgParam, String duty,
            DynamicObject orgObj, DynamicObject parentObj, OrgDutyView orgDutyView) {
        // Update path: the tree type comes from the duty view, and isAddnew false keeps the sort
        // code and the leaf flags.
        genOrgStructure(orgStructrueObj, orgParam, orgDutyView.getDuty().getTreeType(), orgObj, parentObj, orgDutyView,
                false);
        // The false flag selects the update form of the common fields.
        OrgManagerUtils.genCommonField(orgStructrueObj, false);
    }

    /**
     * Fills tree fields from the parent row. Example: parent longnumber "R!A", fullname
     * "Root_Sales", level 2, and org number "B", name "East" give "R!A!B", "Root_Sales_East",
     * level 3.
     */
    private void genOrgStructure(DynamicObject orgStructureObj, OrgParam orgParam, String treetype, DynamicObject orgObj,
            DynamicObject parentStrucObj, OrgDutyView orgDutyView, boolean isAddnew) {
        // 自定义属性
        genOrgStructureCustomPro(orgStructureObj, orgDutyView);

        // 根节点
        if (parentStrucObj == null) {
            // With no parent the row becomes a top-level control unit at level 1, with its own
            // number and name as longnumber and fullname.
            orgStructureObj.set("parent", "0");
            orgStructureObj.set("isctrlunit", Boolean.TRUE);
            orgStructureObj.set("yzjparentorgid", "");

            orgStructureObj.set("longnumber", orgObj.getString("number"));
            orgStructureObj.set("fullname", orgObj.getString("name"));
            int level = 1;
            orgStructureObj.set("level", level);
            orgStructureObj.set("sortcode", OrgViewUtils.getOrgSortCode(level, 1));
        } else {
            // 要父节点可包含下级，将父节点设为非叶子节点
            parentStrucObj.set("isleaf", Boolean.FALSE);
            // The parent now has a child, so it becomes a summary node and stops being a business
            // unit.
            parentStrucObj.set("isstatsum", Boolean.TRUE);
            parentStrucObj.set("isbizunit", Boolean.FALSE);

            // 上级
            orgStructureObj.set("parent", parentStrucObj.get("org"));
            // The Yzj parent id follows the parent row's Yzj id.
            orgStructureObj.set("yzjparentorgid", parentStrucObj.get("yzjorgid"));
            orgStructureObj.set("longnumber", parentStrucObj.getString("longnumber") + "!"
                + orgObj.getString("number"));
            orgStructureObj.set("fullname", parentStrucObj.getString("fullname") + "_"
                + orgObj.getString("name"));
            // Level is always parent level + 1, including on updates that change the parent.
            int level = parentStrucObj.getInt("level") + 1;
            orgStructureObj.set("level", level);
            // Control-unit rules apply only when inserting. In view 16 the parent becomes a
            // control unit only if it is a root or its own parent is a control unit in that view;
            // in other views it always does.
            if (isAddnew) { // 新增下级
                // 基础数据控制策略视图
                if ("16".equals(treetype)) {
                    // 父节点是根时直接设为控制单元
                    DynamicObject ppObj = parentStrucObj.getDynamicObject("parent");
                    if (ppObj == null) {
                        parentStrucObj.set("isctrlunit", Boolean.TRUE);
                    } else {
                        // 父节点的上级是控制单元时，父节点也设为控制单元
                        DynamicObject viewObj = parentStrucObj.getDynamicObject("view");
                        // The grandparent's flag is read from the database in the same view, not
                        // from objects in memory.
                        if (viewObj != null) {
                            QFilter cuFilter = new QFilter("isctrlunit", "=", Boolean.TRUE);
                            QFilter viewFilter = new QFilter("view", "=", viewObj.getPkValue());
                            QFilter orgFilter = new QFilter("org", "=", ppObj.getPkValue());
                            QFilter[] filters = new QFilter[] {cuFilter, viewFilter, orgFilter};
                            if (QueryServiceHelper.exists("bos_org_structure", filters)) {
                                parentStrucObj.set("isctrlunit", Boolean.TRUE);
                            }
                        }
                    }
                } else {
                    parentStrucObj.set("isctrlunit", Boolean.TRUE);
                }

                // A new row starts as a leaf and a business unit with a fresh sort code for its
                // level.
                orgStructureObj.set("isleaf", Boolean.TRUE);
                orgStructureObj.set("isbizunit", Boolean.TRUE);
                orgStructureObj.set("sortcode", OrgViewUtils.getNewOrgSortCode(level));
                // 基础数据控制策略视图中，非控制单元的组织不设为控制单元
                if (!orgParam.isControlUnit() && "16".equals(treetype)) {
                    // Only view 16 honours a false control-unit flag from the param; other views
                    // force true.
                    orgStructureObj.set("isctrlunit", Boolean.FALSE);
                } else {
                    orgStructureObj.set("isctrlunit", Boolean.TRUE);
                }
                orgStructureObj.set("isstatsum", Boolean.FALSE);

            } else if (orgParam.isControlUnit()) {
                orgStructureObj.set("isctrlunit", Boolean.TRUE);
            }
        }
    }

    /**
     * Copies the duty view's custom properties onto the structure row, but only names that exist
     * as properties of the structure entity; unknown keys are ignored.
     */
    private void genOrgStructureCustomPro(DynamicObject orgStructrueObj, OrgDutyView orgDutyView) {
        Map<String, Object> propertyMap = orgDutyView.getPropertyMap();
        if (propertyMap != null && !propertyMap.isEmpty()) {
            Set<String> propertiesNameSet = new HashSet<>(propertyMap.size());
            for (String propertyKey : propertyMap.keySet()) {
                // Identity and naming keys are skipped because the code derives them elsewhere.
                if ("id".equals(propertyKey) || "masterid".equals(propertyKey) || "number".equals(propertyKey)
                        || "name".equals(propertyKey) || "customOrgId".equals(propertyKey)) {
                    continue;
                }
                propertiesNameSet.add(propertyKey);
            }
            if (!propertiesNameSet.isEmpty()) {
                // The set is checked against the entity's declared properties, so a misspelled key
                // is dropped silently.
                DataEntityPropertyCollection strucProperties = orgStructrueObj.getDataEntityType().getProperties();
                for (IDataEntityProperty strucPro : strucProperties) {
                    String propertyKey = strucPro.getName();
                    if (propertiesNameSet.contains(propertyKey)) {
                        orgStructrueObj.set(propertyKey, propertyMap.get(propertyKey));
                    }
                }
            }
        }
    }

    /**
     * Adds duties for each org in its own transaction. Successful ones are collected for history
     * written after the loop, and the permission caches are cleared once at the end.
     */
    @Override
    public void addDuty(List<OrgParam> paramList) {
        log.info("开始批量增加组织职能");
        if (OrgParamValidator.isOrgParamEmpty(paramList)) {
            return;
        }
        // Every org id in the batch is passed down so moveDownSubOrg does not move orgs that this
        // batch places itself.
        int count = paramList.size();
        List<Long> allOrgIds = new ArrayList<Long>(count);
        for (OrgParam orgParam : paramList) {
            allOrgIds.add(orgParam.getId());
        }
        // Maps each duty to the org ids that gained it, for the structure history.
        Map<String, List<Long>> historyViewOrgMap = new HashMap<>(paramList.size());
        for (OrgParam orgParam : paramList) {
            // A required transaction per org, so one org's failure rolls back only its own duties.
            try (TXHandle txHandle = TX.required()) {
                try {
                    addDuty(orgParam, allOrgIds);
                    if (orgParam.isSuccess()) {
                        addDutyHistoryParam(orgParam, historyViewOrgMap);
                    } else {
                        txHandle.markRollback();
                    }
                } catch (Exception ex) { // 防止异常
                    OrgMsgManager.generateExceptionMsg(ex, orgParam);
                    txHandle.markRollback();
                }
            }
        }
        // History is written outside the per-org transactions, after all of them have finished.
        saveAddDutyHistory(historyViewOrgMap);
        PermissionServiceHelper.clearAllCache();
        log.info("结束批量增加组织职能：" + paramList.size());
    }

    /**
     * Uses the param's multi-view map after processing, so a "16" view added by
     * getBdCtrlDutyByOrgUnit is also recorded.
     */
    private void addDutyHistoryParam(OrgParam orgParam, Map<String, List<Long>> historyViewOrgMap) {
        TreeMap<String, OrgDutyView> multiViewMap = orgParam.getMultiViewMap();
        for (Map.Entry<String, OrgDutyView> dutyEntry : multiViewMap.entrySet()) {
            String duty = dutyEntry.getKey();
            List<Long> historyOrgIds = historyViewOrgMap.get(duty);
            if (historyOrgIds == null) {
                historyOrgIds = new ArrayList<Long>();
                historyViewOrgMap.put(duty, historyOrgIds);
            }
            historyOrgIds.add(orgParam.getId());
        }
    }

    /**
     * One structure-history call per duty with the ids that gained it.
     */
    private void saveAddDutyHistory(Map<String, List<Long>> historyViewOrgMap) {
        for (Map.Entry<String, List<Long>> entry : historyViewOrgMap.entrySet()) {
            OrgManagerUtils.saveOrgStructureHistory(entry.getKey(), entry.getValue());
        }
    }


    // 根据组织新增duty
    private void addDuty(OrgParam orgParam, List<Long> allOrgIds) {
        // 参数校验
        Map<String, Object> contextMap = new HashMap<>();
        // Adds the param's duties to an existing org. "15" and "16" are handled first because the
        // "16" parent is derived from the "15" parent. Other duties follow in key order, and each
        // doAddDuty records its failure on the param.
        if (!OrgParamValidator.isAddDutyParamValid(orgParam, contextMap)) {
            return;
        }

        DynamicObject orgObj = (DynamicObject)contextMap.get("org");
        @SuppressWarnings("unchecked")
        TreeMap<String, DynamicObject> parentObjMap = (TreeMap<String, DynamicObject>)contextMap.get("parent");
        TreeMap<String, OrgDutyView> multiViewMap = orgParam.getMultiViewMap();
        // This may also add a "16" entry to the param's map and a "16" parent to parentObjMap.
        addOrgUnitAndBdCtrlDuty(orgParam, orgObj, parentObjMap, allOrgIds);
        if (!orgParam.isSuccess()) {
            return;
        }
        // Later duties still run after an earlier one fails; callers check the param's success
        // afterwards and roll back.
        for (Map.Entry<String, OrgDutyView> dutyEntry : multiViewMap.entrySet()) {
            String duty = dutyEntry.getKey();
            // Already handled by addOrgUnitAndBdCtrlDuty.
            if ("15".equals(duty) || "16".equals(duty)) {
                continue;
            }
            doAddDuty(orgParam, orgObj, parentObjMap, duty, dutyEntry.getValue(), allOrgIds);
        }
    }

    // 先处理业务单元视图和基础数据控制策略视图
    private void addOrgUnitAndBdCtrlDuty(OrgParam orgParam, DynamicObject orgObj,
            TreeMap<String, DynamicObject> parentObjMap, List<Long> allOrgIds) {
        // Adds "15" first; when "16" was not requested, its entry is derived from the "15" parent.
        TreeMap<String, OrgDutyView> multiViewMap = orgParam.getMultiViewMap();
        OrgDutyView orgUnitView = multiViewMap.get("15");
        OrgDutyView bdCtrlView = multiViewMap.get("16");
        // The "15" row is added before the "16" parent lookup.
        if (orgUnitView != null) {
            doAddDuty(orgParam, orgObj, parentObjMap, "15", orgUnitView, allOrgIds);
            // 没同时要求增加基础数据控制策略视图时，根据业务单元视图的上级确定
            if (bdCtrlView == null) {
                // Returns null when the org is already in view 16 or when the parent lookup
                // failed.
                bdCtrlView = getBdCtrlDutyByOrgUnit(orgParam, parentObjMap, orgUnitView);
                // A failed lookup stops here so its message is not overwritten by a later step.
                if (!orgParam.isSuccess()) {
                    // 报错信息第二次可能会被冲掉
                    return;
                }
            }
        }
        // Runs for a requested "16" or a derived one.
        if (bdCtrlView != null) {
            doAddDuty(orgParam, orgObj, parentObjMap, "16", bdCtrlView, allOrgIds);
        }
    }

    private OrgDutyView getBdCtrlDutyByOrgUnit(OrgParam orgParam, TreeMap<String, DynamicObject> parentObjMap,
            OrgDutyView orgUnitView) {
        // 已存在时直接返回
        QFilter viewFilter = OrgViewUtils.getOrgViewFilter("16");
        // An org already in view 16 gets no new entry.
        QFilter orgFilter = new QFilter("org", "=", orgParam.getId());
        QFilter[] bdFilters = new QFilter[] {viewFilter, orgFilter};
        if (QueryServiceHelper.exists("bos_org_structure", bdFilters)) {
            return null;
        }

        // 查业务单元视图父的bdctrl节点，可能没有
        long orgUnitParentId = orgUnitView.getParentId();
        // Walks the org's "15" longnumber upward to the nearest ancestor present in view 16, or
        // falls back to the view-16 root; 0 when none exists.
        long bdCtrlParentId = getParentIdBySelfOrOrgUnitView(orgUnitParentId, 16L);
        // With parent 0 no parent row is loaded, so doAddDuty makes the org the root of view 16
        // through addDutyRoot.
        if (bdCtrlParentId != 0L) {
            QFilter parentFilter = new QFilter("org", "=", bdCtrlParentId);
            bdFilters = new QFilter[] {viewFilter, parentFilter};
            DynamicObject[] bdParentObjArr = BusinessDataServiceHelper.load("bos_org_structure",
                    OrgManagerUtils.getOrgStrucSelectFields(), bdFilters);
            if (bdParentObjArr == null || bdParentObjArr.length == 0) {
                OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00092", new Object[] {"16"}));
                return null;
            }
            // The loaded parent row is placed in the caller's map so doAddDuty can find it.
            parentObjMap.put("16", bdParentObjArr[0]);
        }
        // The derived view is also written into the param's map, so history and later checks see
        // "16".
        OrgDutyView bdCtrlView = new OrgDutyView();
        bdCtrlView.setParentId(bdCtrlParentId);
        TreeMap<String, OrgDutyView> multiViewMap = orgParam.getMultiViewMap();
        multiViewMap.put("16", bdCtrlView);
        return bdCtrlView;
    }

    /**
     * Adds one duty row for the org under the parent row for that duty, then saves, optionally
     * moves sub-orgs down, grants permissions and updates the data control strategy.
     */
    private void doAddDuty(OrgParam orgParam, DynamicObject orgObj, TreeMap<String, DynamicObject> parentObjMap,
            String duty, OrgDutyView orgDutyView, List<Long> allOrgIds) {
        // parentObjMap may be null, and a missing entry means no parent.
        DynamicObject parentObj = null;
        if (parentObjMap != null) {
            parentObj = parentObjMap.get(duty);
        }
        // 无上级时作为该职能的根节点增加
        if (parentObj == null) {
            // With no parent the org becomes the root of that duty's view, and that result becomes
            // the param's result.
            OrgParam rootDutyParam = new OrgParam();
            rootDutyParam.setId(orgParam.getId());
            rootDutyParam.setDuty(duty);
            addDutyRoot(rootDutyParam);
            orgParam.setSuccess(rootDutyParam.isSuccess());
            orgParam.setMsg(rootDutyParam.getMsg());
            return;
        }
        // parentId comes from the duty view rather than the loaded parent row; it drives move-down
        // and permissions.
        long parentId = orgDutyView.getParentId();
        DynamicObject viewObj = parentObj.getDynamicObject("view");
        String treeType = viewObj.getString("treetype");
        // The function flag of the parent's view tree type is set on the org.
        String viewFieldName = new OrgService().getBizOrgPropertyName(treeType);
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(viewFieldName)) {
            orgObj.set(viewFieldName, Boolean.TRUE);
            orgObj.set("modifier", RequestContext.get().getUserId());
            orgObj.set("modifytime", new Date());
        }
        // Any tree type other than "01" also marks the org as a business org.
        if (!"01".equals(treeType)) {
            orgObj.set("isbizorg", Boolean.TRUE);
            orgObj.set("modifier", RequestContext.get().getUserId());
            orgObj.set("modifytime", new Date());
        }
        // A leaf parent turns into a summary node.
        if (parentObj.getBoolean("isleaf")) {
            parentObj.set("isleaf", Boolean.FALSE);
            parentObj.set("isbizunit", Boolean.FALSE);
            parentObj.set("isstatsum", Boolean.TRUE);
            parentObj.set("modifier", RequestContext.get().getUserId());
            parentObj.set("modifytime", new Date());
        }
        // View 16 leaves the parent's control-unit flag to genOrgStructure's own rules.
        if (!"16".equals(treeType)) {
            parentObj.set("isctrlunit", Boolean.TRUE);
        }
        // Changes the parent row's flags as well and returns the unsaved new row.
        DynamicObject orgStructrueObj = genInsertOrgStructure(orgParam, viewObj, orgObj, parentObj, orgDutyView);
        // The cloud hub is called only when neither the param nor the org holds a Yzj id, and it
        // acts only for duty "01".
        String yzjOrgId = orgParam.getYzjOrgId();
        if (kd.bos.dataentity.utils.StringUtils.isBlank(yzjOrgId)) {
            yzjOrgId = orgObj.getString("fyzjorgid");
            if (kd.bos.dataentity.utils.StringUtils.isBlank(yzjOrgId) && !addToCloudHub(orgParam, duty,
                    orgStructrueObj.getString("fullname"), orgStructrueObj.getString("sortcode"))) {
                return;
            }
        }
        // Only an id held on the param is copied onto the org and the new row.
        yzjOrgId = orgParam.getYzjOrgId();
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(yzjOrgId)) {
            orgObj.set("fyzjorgid", yzjOrgId);
            orgObj.set("fyzjimorted", Boolean.TRUE);
            orgStructrueObj.set("yzjorgid", yzjOrgId);
        }
        // Saved one object at a time: org, then parent, then the new row.
        SaveServiceHelper.save(new DynamicObject[] {orgObj});
        SaveServiceHelper.save(new DynamicObject[] {parentObj});
        SaveServiceHelper.save(new DynamicObject[] {orgStructrueObj});
        // When asked, children of the old parent are moved beneath the newly placed org.
        if (orgParam.isAutoMoveSubOrg()) {
            moveDownSubOrg(duty, parentId, orgObj.getLong("id"), allOrgIds);
        }
        // Only duties "01" and "15" grant the parent admin charge over the org.
        if ("01".equals(duty) || "15".equals(duty)) {
            updateOrgPermission(parentId, orgParam.getId(), duty, true);
        }
        // The org joins the strategy of the parent row's view.
        OrgBizService bizService = new OrgBizService();
        bizService.addOrgToBaseDataControlStrategy(viewObj.getLong("id"), Collections.singletonList(orgParam.getId()));
    }

	/**
	 * 下移的组织子级组织也要一起下移
	 *
	 * @param duty             视图方案
	 * @param parentId         移动前的父级ID
	 * @param orgId            移动前的组织ID
	 * @param allSubmitOrgList 提交的所有下移组织列表
	 */
	private void moveDownSubOrg(String duty, long parentId, long orgId, List<Long> allSubmitOrgList) {
		// Moves under org X the rows in view duty that sit below its old parent P and also sit
		// below X in view 15. Example: P "R!P" level 2, X "R!P!X" level 3, and S "R!P!S" whose
		// parent is P, becomes "R!P!X!S" at level 4 with parent X.
		String selectFields = "id,org,parent,yzjorgid,yzjparentorgid,longnumber,fullname,level,isleaf,isbizunit,isstatsum,modifier,modifytime";
		QFilter viewFilter = new QFilter("view.number", "=", duty);
		QFilter orgFilter = new QFilter("org", "in", new Long[]{parentId, orgId});
		QFilter[] filters = new QFilter[]{viewFilter, orgFilter};

		// 查出组织和移动前的父级数据
		DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org_structure", selectFields, filters);
		if (Utils.isListEmpty(orgCol)) {
			return;
		}
		// Prefixes end with the separator so replacement cuts only whole segments.
		String oldLongNumber = "";
		String oldFullname = "";
		String newLongNumber = "";
		String newFullname = "";

		String yzjOrgId = "";
		Map<Long, Integer> levelMap = new HashMap<>();
		// The P row supplies the old prefix; the X row supplies the new prefix, the Yzj id for
		// re-parented children and X's level as the seed of levelMap.
		for (DynamicObject org : orgCol) {
			long currentOrgId = org.getLong("org");
			if (parentId == currentOrgId) {
				oldLongNumber = org.getString("longnumber") + "!";
				oldFullname = org.getString("fullname") + "_";
			} else {
				newLongNumber = org.getString("longnumber") + "!";
				newFullname = org.getString("fullname") + "_";

				yzjOrgId = org.getString("yzjorgid");

				levelMap.put(orgId, org.getInt("level"));
			}
		}

		// Sub-orgs are X's descendants in view 15, and the set collects every segment of their
		// longnumbers.
		Set<String> orgUnitNumberSet = new HashSet<>();
		List<Long> subOrgIds = getAllMoveDownSubOrg(orgId, orgUnitNumberSet);
		if (Utils.isListEmpty(subOrgIds)) {
			return;
		}

		// 请求的批量业务组织下移时，需要排除重叠的组织，下级组织会自动更改，无需单独处理
		if (Utils.isListNotEmpty(allSubmitOrgList)) {
			// Orgs also placed by this batch are left to their own processing.
			subOrgIds.removeAll(allSubmitOrgList);
			if (Utils.isListEmpty(subOrgIds)) {
				return;
			}
		}

		// 下级组织要加上该移动组织
		subOrgIds.add(orgId);
		// X's own row is loaded as well, so it can be marked non-leaf.
		orgFilter = new QFilter("org", "in", subOrgIds);
		filters = new QFilter[]{viewFilter, orgFilter};
		// Ordered by longnumber so each parent is handled before its children, and levelMap
		// already holds the parent's level.
		DynamicObject[] orgObjArr = BusinessDataServiceHelper.load("bos_org_structure", selectFields, filters, "longnumber");
		if (orgObjArr == null || orgObjArr.length == 0) {
			return;
		}

		String modifier = RequestContext.get().getUserId();
		Date modifytime = new Date();
		DynamicObject currentOrgObj = null;
		boolean currentOrgHasSub = false;
		for (DynamicObject orgObj : orgObjArr) {
			String curLongNumber = orgObj.getString("longnumber");
			// A row passes only if every segment of its longnumber occurs among the view-15
			// descendant segments.
			if (StringUtils.isBlank(curLongNumber) || isMovedToOtherOrg(curLongNumber, orgUnitNumberSet)) {
				continue;
			}

			DynamicObject org = orgObj.getDynamicObject("org");
			if (org == null) {
				continue;
			}
			orgObj.set("modifier", modifier);
			orgObj.set("modifytime", modifytime);

			long curOrgId = org.getLong("id");
			// X's row is kept for the leaf update after the loop.
			if (orgId == curOrgId) {
				currentOrgObj = orgObj;
			} else {
				// 更改长编码和全称和层级
				DynamicObject parent = orgObj.getDynamicObject("parent");
				if (parent == null) {
					continue;
				}
				// Direct children of P move under X; deeper rows keep their parent and take their
				// level from it.
				long levelParentId = parentId;
				if (parentId == parent.getLong("id")) {
					currentOrgHasSub = true;
					levelParentId = orgId;
					orgObj.set("parent", orgId);
					orgObj.set("yzjparentorgid", yzjOrgId);
				} else {
					levelParentId = parent.getLong("id");
				}
				// A parent missing from levelMap gives level 1.
				Integer level = levelMap.get(levelParentId);
				if (level == null) {
					level = 1;
				} else {
					level++;
				}
				orgObj.set("level", level);
				levelMap.put(curOrgId, level);

				// The old prefix is replaced by the new one; the same is done for fullname with
				// "_".
				orgObj.set("longnumber", newLongNumber + StringUtils.substringAfter(curLongNumber, oldLongNumber));

				String curFullname = orgObj.getString("fullname");
				orgObj.set("fullname", newFullname + StringUtils.substringAfter(curFullname, oldFullname));
			}
		}

		// X is marked non-leaf only when at least one direct child of P was moved under it.
		if (currentOrgHasSub && currentOrgObj != null) {
			currentOrgObj.set("isleaf", Boolean.FALSE);
			currentOrgObj.set("isbizunit", Boolean.FALSE);
			currentOrgObj.set("isstatsum", Boolean.TRUE);
		}
		// Every loaded row is saved, including skipped ones with unchanged fields, and history
		// covers the moved ids plus X.
		SaveServiceHelper.save(orgObjArr);
		OrgHistoryUtils.saveOrgHistory(subOrgIds);
		OrgHistoryUtils.saveOrgStructureHistory(subOrgIds);
	}

	/**
	 * 获取所有下移的子级组织
	 *
	 * @param orgId            组织ID
	 * @param orgUnitNumberSet 组织所有上级长编码编码集合
	 * @return List<Long> 子级组织集合
	 */
	private List<Long> getAllMoveDownSubOrg(Long orgId, Set<String> orgUnitNumberSet) {

		// Finds X's descendants in view id 15 by longnumber prefix; an org absent from that view
		// yields an empty list.
		List<Long> subOrgIds = new ArrayList<>();
		QFilter viewFilter = new QFilter("view", "=", 15L);
		QFilter orgFilter = new QFilter("org", "=", orgId);
		QFilter[] filters = new QFilter[]{viewFilter, orgFilter};

		String longnumber = null;
		// If several rows match, the last one read supplies the longnumber.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("getAllMoveDownSubOrg.longnumber", "bos_org_structure", "longnumber", filters, "")) {
			for (Row row : dataSet) {
				longnumber = row.getString("longnumber");
			}
		}

		if (StringUtils.isBlank(longnumber)) {
			return subOrgIds;
		}

		// The "!" before "%" excludes X itself and sibling numbers that merely share X's prefix.
		QFilter longnumberFilter = QFilter.like("longnumber", longnumber + "!" + "%");
		filters = new QFilter[]{viewFilter, longnumberFilter};
		String selectFileds = "org,longnumber";

		try (DataSet dataSet = QueryServiceHelper.queryDataSet("getAllMoveDownSubOrg.suborg", "bos_org_structure", selectFileds, filters, "longnumber")) {
			Set<String> orgUnitNumberSet2 = new HashSet<>();
			for (Row row : dataSet) {
				subOrgIds.add(row.getLong("org"));
				String subLongnumber = row.getString("longnumber");
				if (StringUtils.isBlank(subLongnumber)) {
					continue;
				}
				// Every segment of every descendant longnumber goes into the caller's set, which
				// isMovedToOtherOrg checks later.
				String[] numberArr = subLongnumber.split("!");
				for (String number : numberArr) {
					orgUnitNumberSet.add(number);
				}
			}
		}

		if (Utils.isListEmpty(subOrgIds)) {
			return subOrgIds;
		}

		return subOrgIds;
	}

	/**
	 * True when any segment of the longnumber is missing from the set, checking from the last
	 * segment back to the first.
	 */
	private boolean isMovedToOtherOrg(String longnumber, Set<String> orgUnitNumberSet) {
		String[] numberArr = longnumber.split("!");
		for (int i = numberArr.length - 1; i >= 0; i--) {
			String parentNumber = numberArr[i];
			if (!orgUnitNumberSet.contains(parentNumber)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 批量删除组织的组织职能信息
	 *
	 * @param paramList 删除组织职能参数列表
	 */
	@Override
	public void deleteDuty(List<OrgParam> paramList) {
		// Removes duties org by org, each in its own transaction, and writes delete history
		// afterwards for the ones that succeeded.
		log.info("开始批量删除组织职能");
		if (OrgParamValidator.isOrgParamEmpty(paramList)) {
			return;
		}

		Map<String, List<Long>> historyViewOrgMap = new HashMap<>(paramList.size());
		for (OrgParam orgParam : paramList) {
			// A failure or exception rolls back only that org.
			try (TXHandle h = TX.required()) {
				try {
					deleteDuty(orgParam);
					if (orgParam.isSuccess()) {
						addDutyHistoryParam(orgParam, historyViewOrgMap);
					} else {
						h.markRollback();
					}
				} catch (Exception e) {
					OrgMsgManager.generateExceptionMsg(e, orgParam);
					h.markRollback();
				}
			}
		}
		// History is saved after every per-org transaction has finished.
		saveDeleteDutyHistory(historyViewOrgMap);
		log.info("结束批量删除组织职能：" + paramList.size());
	}

	/**
	 * One delete-history call per duty with the org ids that lost it.
	 */
	private void saveDeleteDutyHistory(Map<String, List<Long>> historyViewOrgMap) {
		for (Map.Entry<String, List<Long>> entry : historyViewOrgMap.entrySet()) {
			OrgManagerUtils.saveOrgStructureDeleteHistory(entry.getKey(), entry.getValue());
		}
	}

	private void deleteDuty(OrgParam orgParam) {
		Map<String, Object> contextMap = new HashMap<>();
		// The validator puts "org" and "orgstructure" (duty to existing row) into contextMap.
		if (!OrgParamValidator.isDeleteDutyParamValid(orgParam, contextMap)) {
			return;
		}

		long orgId = orgParam.getId();
		DynamicObject orgObj = (DynamicObject) contextMap.get("org");
		TreeMap<String, DynamicObject> struObjMap = (TreeMap<String, DynamicObject>) contextMap.get("orgstructure");
		TreeMap<String, OrgDutyView> multiViewMap = orgParam.getMultiViewMap();

		OrgService orgService = new OrgService();

		for (Map.Entry<String, OrgDutyView> dutyEntry : multiViewMap.entrySet()) {
			String duty = dutyEntry.getKey();
			// A duty the org no longer has is logged and skipped instead of failing the param.
			DynamicObject strucObj = struObjMap.get(duty);
			if (strucObj == null) {
				log.warn(duty + "：视图方案数据不存在，可能已经被删除，组织ID：" + orgId);
				continue;
			}
			DynamicObject viewObj = strucObj.getDynamicObject("view");
			DynamicObject parentOrgObj = strucObj.getDynamicObject("parent");

			// The row is deleted first, so the existence check below sees only the other views.
			deleteOrgStructure(duty, orgId);
			// 职能
			String treeType = viewObj.getString("treetype");
			// Removing view "15" clears the business-org flag right away.
			if ("15".equals(treeType)) {
				orgObj.set("isbizorg", Boolean.FALSE);
				orgObj.set("modifier", RequestContext.get().getUserId());
				orgObj.set("modifytime", new Date());
				SaveServiceHelper.save(new DynamicObject[]{orgObj});
			} else if (!"16".equals(treeType)) {
				// Other tree types except "16" clear their function flag only when no view of that
				// tree type still holds the org.
				String viewFieldName = orgService.getBizOrgPropertyName(treeType);
				if (StringUtils.isNotBlank(viewFieldName)) {
					QFilter orgFilter = new QFilter("org", "=", orgId);
					QFilter treetypeFilter = new QFilter("view.treetype", "=", treeType);
					QFilter[] qFilters = new QFilter[]{treetypeFilter, orgFilter};
					// 删除了该视图方案，如果该组织就不存在该视图方案了，则该专属标记就应该改为false
					boolean hasOtherView = QueryServiceHelper.exists("bos_org_structure", qFilters);
					// The flag is stored as false, the value of hasOtherView in this branch.
					if (!hasOtherView) {
						orgObj.set(viewFieldName, hasOtherView);
						orgObj.set("modifier", RequestContext.get().getUserId());
						orgObj.set("modifytime", new Date());
						SaveServiceHelper.save(new DynamicObject[]{orgObj});
					}
				}
			}
			// A root row has no parent to fix, so its children are not moved up.
			if (parentOrgObj != null) {
				long parentId = parentOrgObj.getLong("id");

				// Children move up using the in-memory copy of the deleted row, which still
				// carries its longnumber and parent.
				moveUpSubOrg(orgParam, contextMap, duty, orgId);
				// The former parent may have lost its last child, so its leaf flag is recomputed.
				updateOrgLeaf(duty, parentId);
			}
		}
	}

	/**
	 * 检查父级是否还有下级，没有则改成叶子节点
	 */
	private void updateOrgLeaf(String duty, long orgId) {
		// Marks an org's row in the view numbered duty as a leaf, business unit and non-summary
		// node when no row in that view has it as parent.
		String selectProperties = "isleaf,isctrlunit,isstatsum,isbizunit,modifier,modifytime";

		QFilter viewFilter = new QFilter("view.number", "=", duty);
		QFilter orgFilter = new QFilter("org", "=", orgId);
		QFilter[] filters = new QFilter[]{viewFilter, orgFilter};
		DynamicObject[] parentObjArr = BusinessDataServiceHelper.load("bos_org_structure", selectProperties, filters);
		if (parentObjArr == null || parentObjArr.length == 0) {
			return;
		}

		DynamicObject parentObj = parentObjArr[0];
		// The same view filter is reused to look for any remaining child.
		QFilter parentFilter = new QFilter("parent", "=", orgId);
		QFilter[] qFilters = new QFilter[]{viewFilter, parentFilter};
		// An org that still has children keeps its flags and is not saved.
		if (!QueryServiceHelper.exists("bos_org_structure", qFilters)) {
			parentObj.set("isleaf", Boolean.TRUE);
			parentObj.set("isstatsum", Boolean.FALSE);
			parentObj.set("isbizunit", Boolean.TRUE);

			parentObj.set("modifier", RequestContext.get().getUserId());
			parentObj.set("modifytime", new Date());
			SaveServiceHelper.save(parentObjArr);
		}
	}

	/**
	 * Static helper that deletes an org's row in the view with that number and drops the cached
	 * structure entity.
	 */
	public static void deleteOrgStructure(String duty, long orgId) {
		log.info(orgId + "：根据视图方案编码删除组织结构信息：" + duty);
		QFilter viewFilter = new QFilter("view.number", "=", duty);
		QFilter orgFilter = new QFilter("org", "=", orgId);
		viewFilter.and(orgFilter);
		QFilter[] filters = new QFilter[]{viewFilter};

		DeleteServiceHelper.delete("bos_org_structure", filters);
		// The cached structure data is removed so later cache reads do not return the deleted row.
		CacheManager.removeCache("bos_org_structure");
	}

	/**
	 * Re-parents the descendants of a removed duty row onto that row's old parent. Example: G
	 * "R!G", removed D "R!G!D", child C "R!G!D!C" becomes "R!G!C" at level 3, and its child E
	 * becomes "R!G!C!E".
	 */
	private void moveUpSubOrg(OrgParam orgParam, Map<String, Object> contextMap, String duty, long orgId) {
		TreeMap<String, DynamicObject> orgStrucObjMap = (TreeMap<String, DynamicObject>) contextMap.get("orgstructure");
		DynamicObject orgStructureObj = orgStrucObjMap.get(duty);

		// Taken from the in-memory row, since the database row is already deleted.
		String longNumber = orgStructureObj.getString("longnumber");
		String selectProperties = "id,org,parent,yzjorgid,yzjparentorgid,longnumber,fullname,level,isleaf,isbizunit,modifier,modifytime";

		QFilter viewFilter = new QFilter("view.number", "=", duty);
		// The "!" before "%" matches descendants only, not the row itself or siblings with a
		// longer number.
		QFilter longNumberFilter = new QFilter("longnumber", "like", longNumber + "!" + "%");
		QFilter[] filters = new QFilter[]{viewFilter, longNumberFilter};

		// Sorted by longnumber so each descendant is handled after its new parent row is in
		// parentMap.
		DynamicObject[] subOrgArr = BusinessDataServiceHelper.load("bos_org_structure", selectProperties, filters,
				"longnumber");
		// With no descendants only leaf flags are refreshed, for the given duty and for "15".
		if (subOrgArr == null || subOrgArr.length == 0) {
			Map<String, List<Long>> parentViewMap = new HashMap<>(1);
			List<Long> parentIds = new ArrayList<>(1);
			parentIds.add(orgId);
			parentViewMap.put(duty, parentIds);
			parentViewMap.put("15", parentIds);
			OrgLeafUtils.updateParentOrgLeaf(parentViewMap);
			return;
		}

		Map<Long, DynamicObject> parentMap = new HashMap<>(subOrgArr.length + 1);
		// A removed row without a parent cannot hand its children up, so the param fails with
		// M00119.
		DynamicObject oldParentObj = orgStructureObj.getDynamicObject("parent");
		if (oldParentObj == null) {
			OrgMsgManager.generateFailMsg(orgParam, OrgMessage.getMessage("M00119", new Object[]{duty}));
			return;
		}
		QFilter orgFilter = new QFilter("org", "=", oldParentObj.getLong("id"));
		filters = new QFilter[]{viewFilter, orgFilter};
		DynamicObject[] parentOrgArr = BusinessDataServiceHelper.load("bos_org_structure", selectProperties, filters);
		if (parentOrgArr == null || parentOrgArr.length == 0) {
			return;
		}
		// Seeding with the removed org's id sends its direct children to the grandparent.
		parentMap.put(orgParam.getId(), parentOrgArr[0]);

		String modifier = RequestContext.get().getUserId();
		Date modifytime = new Date();
		// Longnumber and fullname are rebuilt from the org's own number and name, not by cutting
		// the old strings.
		for (DynamicObject subOrgObj : subOrgArr) {
			DynamicObject subOrg = subOrgObj.getDynamicObject("org");
			if (subOrg == null) {
				continue;
			}
			DynamicObject subOrgParent = subOrgObj.getDynamicObject("parent");
			if (subOrgParent == null) {
				continue;
			}
			long subOrgParentId = subOrgParent.getLong("id");
			// Rows whose parent is not yet mapped are skipped.
			DynamicObject newParent = parentMap.get(subOrgParentId);
			if (newParent == null) {
				continue;
			}
			subOrgObj.set("modifier", modifier);
			subOrgObj.set("modifytime", modifytime);

			// The new parent id is the org id of the mapped structure row, not its row id.
			subOrgObj.set("parent", newParent.getDynamicObject("org").getLong("id"));
			subOrgObj.set("yzjparentorgid", newParent.getString("yzjorgid"));

			int level = newParent.getInt("level") + 1;
			subOrgObj.set("level", level);

			// Level, longnumber and fullname all derive from the new parent row.
			String curLongNumber = newParent.getString("longnumber") + "!" + subOrg.getString("number");
			subOrgObj.set("longnumber", curLongNumber);

			String curFullname = newParent.getString("fullname") + "_" + subOrg.getString("name");
			subOrgObj.set("fullname", curFullname);
			// Each updated row becomes the parent entry for its own children further down the
			// sorted array.
			parentMap.put(subOrg.getLong("id"), subOrgObj);
		}
		// Every loaded row is saved, including skipped ones.
		SaveServiceHelper.save(subOrgArr);
	}

	/**
	 * Resolves the view id that applies to a form for a given view type, defaulting to type "01".
	 * Falls back to view id 1 when the form, its app or a matching bos_devportal_bizapp row is
	 * missing.
	 */
	@Override
	public long getOrgViewIdByFormId(String orgViewType, String formNumber) {
		if (StringUtils.isBlank(orgViewType)) {
			orgViewType = "01";
		}
		String selectedObject = "id";
		QFilter objectFilter = new QFilter("number", "=", formNumber);
		QFilter[] objectfilters = new QFilter[]{objectFilter};
		DynamicObject[] bizObjectTypes = BusinessDataServiceHelper.load("bos_formmeta",
				selectedObject, objectfilters, "id");
		// Unknown form numbers return the fallback view 1.
		if (bizObjectTypes == null || bizObjectTypes.length == 0) {
			return 1;
		}
		String formID = bizObjectTypes[0].getString("id");
		DynamicObject bizApp = BizAppServiceHelp.getBizAppByFormID(formID);

		String bizAppID = "";
		if (bizApp != null) {
			bizAppID = bizApp.getString("id");
		}

		// The view type is matched against the "orgfunc" field of bos_devportal_bizapp.
		QFilter filterTreeType = new QFilter("orgfunc", "=", orgViewType);
		long viewId = 1;
		DynamicObject bizCloud = BizCloudServiceHelp.getBizCloudByFormID(formID);

		String cloudId = "";
		if (bizCloud != null) {
			cloudId = bizCloud.getString("id");
		}

		// The app record is only used to decide whether to look further; the query filters by the
		// cloud id.
		if (!"".equals(bizAppID)) {
			String selectCloudSet = "id,view";
			QFilter filterCloudSet = new QFilter("bizcloud", "=", cloudId);
			QFilter[] filterCloudSets = new QFilter[]{filterCloudSet, filterTreeType};

			DynamicObject[] bizSetS = BusinessDataServiceHelper.load("bos_devportal_bizapp",
					selectCloudSet, filterCloudSets, "id");
			if (bizSetS == null || bizSetS.length == 0) {
				return viewId;
			}
			// The first matching row by id supplies the view.
			viewId = bizSetS[0].getLong("view_id");
		}

		return viewId;
	}

	/**
	 * Public entry that sets the HR flag on; the work is done in the private enableHR.
	 */
	@Override
	public void enableHR(List<OrgParam> paramList) {
		log.info("开始批量启用组织HR");
		enableHR(paramList, true);
		log.info("结束批量启用组织HR");
	}

	@Override
	public void disableHR(List<OrgParam> paramList) {
		log.info("开始批量禁用组织HR");
		enableHR(paramList, false);
		log.info("结束批量禁用组织HR");
	}

	/**
	 * Sets the ishr flag on the orgs' rows in view "01". Params whose org has no such row fail
	 * with an org-not-found message; the others succeed.
	 */
	private void enableHR(List<OrgParam> paramList, boolean enable) {
		if (OrgParamValidator.isOrgParamEmpty(paramList)) {
			return;
		}
		List<Long> orgIds = new ArrayList<>(paramList.size());
		for (OrgParam orgParam : paramList) {
			orgIds.add(orgParam.getId());
		}
		// Only the HR flag and the org reference are loaded and saved.
		String selectProperties = "id,org,ishr";
		QFilter viewFilter = OrgViewUtils.getOrgViewFilter("01");
		QFilter orgFilter = new QFilter("org", "in", orgIds);
		QFilter[] filters = { orgFilter, viewFilter };

		DynamicObject[] orgStruArr = BusinessDataServiceHelper.load("bos_org_structure", selectProperties, filters);
		// When none of the orgs has a row, the method returns and the params keep their previous
		// success flags.
		if ((orgStruArr == null) || (orgStruArr.length == 0)) {
			return;
		}
		List<Long> enableOrgIds = new ArrayList<>(orgStruArr.length);
		for (DynamicObject orgStru : orgStruArr) {
			orgStru.set("ishr", Boolean.valueOf(enable));
			enableOrgIds.add(Long.valueOf(orgStru.getDynamicObject("org").getLong("id")));
		}
		// The save, history and cache removal share one transaction; an exception fails every
		// param.
		try (TXHandle h = TX.required()) {
			try {
				SaveServiceHelper.save(orgStruArr);
				OrgHistoryUtils.saveOrgStructureHistory(enableOrgIds);
				CacheManager.removeCache("bos_org_structure");
				// Success is decided per param by whether its org had a row that was updated.
				for (OrgParam orgParam : paramList) {
					if (enableOrgIds.contains(orgParam.getId())) {
						orgParam.setSuccess(true);
					} else {
						orgParam.setSuccess(false);
						orgParam.setMsg(
								ResManager.loadKDString("组织", "OrgService_6", "bos-mservice-org", new Object[0])
										+ BaseMessage.getMessage("M00062"));
					}
				}
			} catch (Exception e) {
				OrgMsgManager.generateExceptionMsg(e, paramList);
				h.markRollback();
			}
		}
	}

	/**
	 * Always returns the fixed root org id 100000 and logs it on every call.
	 */
	public long getRootOrgId() {
		log.info("获取根组织ID为：" + 100000L);
		return 100000L;
	}

	/**
	 * Dispatches on the query type and appends org ids to the caller's list. Returns "" on success
	 * or an error message; null arguments give a message instead of an exception.
	 */
	public String getOrg(long orgId, long userId, OrgQueryType queryType, List<Long> resultList) {
		log.info(String.format("获取组织的参数：组织[%s] 人员[%s] 查询类型[%s]", new Object[] { Long.valueOf(orgId), Long.valueOf(userId), queryType }));
		String resultMsg = "";
		if (queryType == null) {
			resultMsg = ResManager.loadKDString("查询类型为空。", "OrgService_7", "bos-mservice-org", new Object[0]);
			log.info(resultMsg);
			return resultMsg;
		}
		if (resultList == null) {
			resultMsg = ResManager.loadKDString("查询结果对象为空。", "OrgService_8", "bos-mservice-org", new Object[0]);
			log.info(resultMsg);
			return resultMsg;
		}
		// The finally block logs failure or the result count whether the branch succeeded or
		// threw.
		try {
			switch (queryType) {
			case ALL:
				resultMsg = getAllAdminOrg(resultList, false);
				break;
			case ALL_INCLUDE_DISABLE:
				resultMsg = getAllAdminOrg(resultList, true);
				break;
			// A fresh mutable list is passed because getAllSuperiorOfOrg removes entries from its
			// input.
			case ALL_SUPERIOR_OF_ORG:
				List<Long> orgIds = new ArrayList<>();
				orgIds.add(Long.valueOf(orgId));
				resultMsg = getAllSuperiorOfOrg(orgIds, resultList, false);
				break;
			case SUPERIOR_OF_USER_ALL_JOB:
				resultMsg = getSuperiorOfUserAllJob(userId, resultList);
				break;
			case SUPERIOR_OF_USER_MAIN_JOB:
				resultMsg = getSuperiorOfUserMainJob(userId, resultList);
				break;
			case SUPERIOR_OF_USER_PART_JOB:
				resultMsg = getSuperiorOfUserPartJob(userId, resultList);
			}
		} finally {
			if (StringUtils.isNotBlank(resultMsg)) {
				log.info(String.format("获取组织失败[%s]：%s", new Object[] { queryType, resultMsg }));
			} else {
				log.info(String.format("获取组织成功[%s]： 数量[%s]", new Object[] { queryType, Integer.valueOf(resultList.size()) }));
			}
		}
		return resultMsg;
	}

	/**
	 * Reads every org in view "01"; unless disabled ones are requested, it keeps only enabled,
	 * unfrozen orgs.
	 */
	private String getAllAdminOrg(List<Long> resultList, boolean isIncludeDisable) {
		QFilter viewFilter = OrgViewUtils.getOrgViewFilter("01");
		if (!isIncludeDisable) {
			viewFilter = viewFilter.and(new QFilter("org.enable", "=", Boolean.TRUE));
			viewFilter = viewFilter.and(new QFilter("isfreeze", "=", Boolean.FALSE));
		}
		QFilter[] filters = { viewFilter };

		try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.bos.org.service.OrgService.getAllAdminOrg",
				"bos_org_structure", "org", filters, null)) {
			for (Row row : dataSet) {
				resultList.add(row.getLong("org"));
			}
		}
		return "";
	}

	/**
	 * Appends the ancestors of the given orgs in view "01", and the orgs themselves when
	 * isIncludeSelf is set. Returns a message when the input is empty or the rows are missing.
	 */
	private String getAllSuperiorOfOrg(List<Long> orgIds, List<Long> resultList, boolean isIncludeSelf) {
		if (Utils.isListEmpty(orgIds)) {
			return BaseMessage.getMessage("M00015", new Object[] { ResManager.loadKDString("组织内码", "OrgService_9", "bos-mservice-org", new Object[0]) });
		}
		// Self ids are added before 0 and the root are removed, so they can appear in the result.
		if (isIncludeSelf) {
			resultList.addAll(orgIds);
		}
		// Long.valueOf makes this List.remove(Object); a plain long would call remove by index.
		orgIds.remove(Long.valueOf(0L));

		// The root has no ancestors, so it is removed from the query set.
		long rootId = getRootOrgId();
		orgIds.remove(Long.valueOf(rootId));
		if (orgIds.isEmpty()) {
			return "";
		}
		QFilter viewFilter = OrgViewUtils.getOrgViewFilter("01");
		QFilter orgFilter = new QFilter("org", "in", orgIds);
		QFilter[] filters = { viewFilter, orgFilter };

		// Longnumbers are read for the remaining orgs; an org without a row in view "01" fails
		// only when none of them has one.
		DynamicObjectCollection struCol = QueryServiceHelper.query("bos_org_structure", "longnumber", filters);
		if (Utils.isListEmpty(struCol)) {
			return ResManager.loadKDString("组织", "OrgService_6", "bos-mservice-org", new Object[0]) + BaseMessage.getMessage("M00062");
		}
		// OrgViewUtils expands each longnumber into all of its ancestor longnumbers.
		Set<String> superiorLongnumberSet = new HashSet<>(struCol.size());
		for (DynamicObject struObj : struCol) {
			String longnumber = struObj.getString("longnumber");
			superiorLongnumberSet.addAll(OrgViewUtils.getAllSuperiorLongnumber(longnumber));
		}
		if (superiorLongnumberSet.isEmpty()) {
			return "";
		}
		// The ancestor longnumbers are joined into one OR filter of equality matches.
		QFilter longnumberFilter = null;
		for (String longnumber : superiorLongnumberSet) {
			QFilter eachFilter = new QFilter("longnumber", "=", longnumber);
			if (longnumberFilter == null) {
				longnumberFilter = eachFilter;
			} else {
				longnumberFilter = longnumberFilter.or(eachFilter);
			}
		}
		filters = new QFilter[] { viewFilter, longnumberFilter };

		// Ancestor rows are mapped back to their org ids.
		struCol = QueryServiceHelper.query("bos_org_structure", "org", filters);
		if (Utils.isListEmpty(struCol)) {
			return ResManager.loadKDString("组织", "OrgService_6", "bos-mservice-org", new Object[0]) + BaseMessage.getMessage("M00062");
		}
		for (DynamicObject struObj : struCol) {
			resultList.add(Long.valueOf(struObj.getLong("org")));
		}
		return "";
	}

	/**
	 * Ancestors of every org where the user holds any position, including those orgs.
	 */
	private String getSuperiorOfUserAllJob(long userId, List<Long> resultList) {
		String errorMsg = checkUserIdParam(userId);
		if (StringUtils.isNotBlank(errorMsg)) {
			return errorMsg;
		}
		QFilter idFilter = new QFilter("user", "=", Long.valueOf(userId));
		QFilter[] filters = { idFilter };
		return getSuperiorOfUser(filters, resultList);
	}

	/**
	 * Ancestors of the user's main org, including it.
	 */
	private String getSuperiorOfUserMainJob(long userId, List<Long> resultList) {
		String errorMsg = checkUserIdParam(userId);
		if (StringUtils.isNotBlank(errorMsg)) {
			return errorMsg;
		}
		List<Long> orgIds = new ArrayList<>();
		orgIds.add(Long.valueOf(UserServiceHelper.getUserMainOrgId(userId)));
		return getAllSuperiorOfOrg(orgIds, resultList, true);
	}

	/**
	 * Like all jobs, but only positions flagged as part-time.
	 */
	private String getSuperiorOfUserPartJob(long userId, List<Long> resultList) {
		String errorMsg = checkUserIdParam(userId);
		if (StringUtils.isNotBlank(errorMsg)) {
			return errorMsg;
		}
		QFilter idFilter = new QFilter("user", "=", Long.valueOf(userId));
		QFilter partJobFilter = new QFilter("ispartjob", "=", Boolean.TRUE);
		QFilter[] filters = { idFilter, partJobFilter };
		return getSuperiorOfUser(filters, resultList);
	}

	/**
	 * Rejects user id 0 as missing and user id 1 with a dedicated message; other ids pass with "".
	 */
	private String checkUserIdParam(long userId) {
		if (userId == 0L) {
			return BaseMessage.getMessage("M00015", new Object[] { ResManager.loadKDString("人员内码", "OrgService_10", "bos-mservice-org", new Object[0]) });
		}
		if (userId == 1L) {
			return ResManager.loadKDString("超级管理员不存在上级任职组织。", "OrgService_11", "bos-mservice-org", new Object[0]);
		}
		return "";
	}

	/**
	 * Loads the position orgs matching the filters and returns their ancestors; no position gives
	 * an error message.
	 */
	private String getSuperiorOfUser(QFilter[] filters, List<Long> resultList) {
		Map<Object, DynamicObject> userPosMap = BusinessDataServiceHelper.loadFromCache("bos_userposition", "org",
				filters);
		if ((userPosMap == null) || (userPosMap.isEmpty())) {
			return ResManager.loadKDString("查询人员任职部门失败。", "OrgService_12", "bos-mservice-org", new Object[0]);
		}
		List<Long> orgIds = new ArrayList<>();
		for (Map.Entry<Object, DynamicObject> posEntry : userPosMap.entrySet()) {
			DynamicObject orgObj = posEntry.getValue().getDynamicObject("org");
			if (orgObj != null) {
				orgIds.add(Long.valueOf(orgObj.getLong("id")));
			}
		}
		// Self is included, so the position orgs themselves are in the result.
		return getAllSuperiorOfOrg(orgIds, resultList, true);
	}

	/**
	 * Id 0 routes a param to add, any other id to update; all adds run before any update.
	 */
	public void addOrUpdate(List<OrgParam> paramList) {
		log.info("开始批量新增或修改组织");
		if (OrgParamValidator.isOrgParamEmpty(paramList)) {
			return;
		}
		List<OrgParam> addList = new ArrayList<>();
		List<OrgParam> updateList = new ArrayList<>();
		for (OrgParam orgParam : paramList) {
			if (orgParam.getId() == 0L) {
				addList.add(orgParam);
			} else {
				updateList.add(orgParam);
			}
		}
		add(addList);
		update(updateList);
		log.info("结束批量新增或修改组织");
	}

	/**
	 * Builds the root node map of an org tree with OrgTreeBuilder.
	 */
	public Map<String, Object> getTreeRootNodeMapById(OrgTreeParam param) {
		return new OrgTreeBuilder(param).buildRootNode();
	}

	/**
	 * Builds the child node maps of an org tree with OrgTreeBuilder.
	 */
	public List<Map<String, Object>> getTreeChildrenMap(OrgTreeParam param) {
		return new OrgTreeBuilder(param).build();
	}

	/**
	 * Delegates to OrgRelationService.
	 */
	public List<Long> getAdminOrgRelation(List<Long> orgIds, boolean isReturnAdminOrg) {
		return new OrgRelationService().getAdminOrgRelation(orgIds, isReturnAdminOrg);
	}

	/**
	 * Maps the current user's permitted orgs through relation rows of one fixed relation type.
	 * Returns null when no such relation exists or the user has permission on all orgs, an empty
	 * list when the user has none, and otherwise the "toorg" ids.
	 */
	public List<Long> getAuthorizedAdminOrg() {
		QFilter typeFilter = new QFilter("typerelation", "=", Long.valueOf(585511977942548480L));

		QFilter[] filters = { typeFilter };

		try (DataSet ds = ORM.create().queryDataSet("kd.bos.org.service.OrgService.getAdminOrgByAuthorizedOrgUnit",
				"bos_org_orgrelation", "fromorg,toorg", filters)) {
			// The existence check does not consume a row, so the loop below still reads every row.
			if (ds.hasNext()) {
				HasPermOrgResult permOrg = PermissionServiceHelper
						.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId()));
				if (permOrg.hasAllOrgPerm()) {
					return null;
				}
				List<Long> chargeOrgList = permOrg.getHasPermOrgs();
				if (Utils.isListEmpty(chargeOrgList)) {
					return new ArrayList<>(0);
				}
				// Keeps "toorg" of each relation whose "fromorg" is among the user's permitted
				// orgs; repeated targets stay repeated.
				List<Long> relationOrgList = new ArrayList<>();
				for (Row row : ds) {
					long orgUintId = row.getLong("fromorg");
					long adminOrgId = row.getLong("toorg");
					if (chargeOrgList.contains(Long.valueOf(orgUintId))) {
						relationOrgList.add(Long.valueOf(adminOrgId));
					}
				}
				return relationOrgList;
			}
			return null;
		}
	}

	/**
	 * These overloads return null for any input.
	 */
	public List<DynamicObject> getAuthorizedBizOrgUnits(Long orgId, String select, String keyword, String filter) {
		return null;
	}

	public List<DynamicObject> getAuthorizedBizOrgUnits(Long orgId, String select, String keyword, String filter, String filterTypeRelations) {
		return null;
	}

	public List<DynamicObject> getAuthorizedBizOrgUnits(Long orgId, String select, String keyword, String filter, boolean byOrgLongNumber) {
		return null;
	}

	/**
	 * Delegates to OrgRelationService.
	 */
	public long getDefaultOrgRelation(OrgRelationParam param) {
		return new OrgRelationService().getDefaultOrgRelation(param);
	}

	/**
	 * Moves an org under a new parent in one view and rewrites its subtree, keeping the Yzj org
	 * service in step for view 1. Invalid input and any failure throw KDBizException; failures are
	 * rolled back first.
	 */
	public void move(long viewId, long orgId, long oldParentId, long newParentId) {
		if (viewId == 0L) {
			throw new KDBizException(OrgMessage.getMessage("M00002"));
		}
		// An unchanged parent is a no-op, even when the org is missing.
		if (oldParentId == newParentId) {
			return;
		}
		// An org cannot become its own parent.
		if (orgId == newParentId) {
			throw new KDBizException(OrgMessage.getMessage("M00011"));
		}
		DynamicObject[] parentStructArr = null;
		try (TXHandle h = TX.required()) {
			try {
				// Loads the rows of the org, old parent and new parent in this view in one query.
				List<Long> orgIds = new ArrayList<>(3);
				orgIds.add(Long.valueOf(orgId));
				orgIds.add(Long.valueOf(oldParentId));
				orgIds.add(Long.valueOf(newParentId));

				// When none of the rows exist there is nothing to move, and the method returns
				// quietly.
				parentStructArr = getOrgStructureInfoForMove(viewId, orgIds);
				if ((parentStructArr == null) || (parentStructArr.length == 0)) {
					return;
				}
				// Keyed by org id; updateOrgAndSubForMove adds each rewritten row so its children
				// find it.
				Map<Long, DynamicObject> parentStructMap = getOrgStructureMapForMove(parentStructArr);
				// The Yzj move runs first; its failure throws before any structure row is
				// rewritten.
				moveYzjOrg(viewId, orgId, newParentId, parentStructMap);
				updateOrgAndSubForMove(viewId, orgId, newParentId, parentStructMap);

				// Parent flags are fixed after the subtree is saved, so the old parent's
				// remaining-children check sees the move.
				updateOrgParentAfterMove(viewId, oldParentId, newParentId, parentStructArr);

				PermissionServiceHelper.clearAllCache();
			} catch (Exception e) {
				// Rollback comes before building the message; the helper always throws.
				h.markRollback();
				throwMoveExceptionMsg(e, parentStructArr, viewId, orgId, oldParentId, newParentId);
			}
		}
	}

	/**
	 * Always throws. Without loaded rows it reports ids with M00120; otherwise it reports the org,
	 * view, old parent and new parent by name with M00141.
	 */
	private void throwMoveExceptionMsg(Exception e, DynamicObject[] parentStructArr, long viewId, long orgId,
									   long oldParentId, long newParentId) {
		// A null exception message falls back to M00060.
		String exception = e.getMessage() == null ? BaseMessage.getMessage("M00060") : e.getMessage();
		log.info(String.format("[view]%s[org]%s[oldParent]%s[newParent]%s执行移动组织失败：", new Object[] { Long.valueOf(viewId),
				Long.valueOf(orgId), Long.valueOf(oldParentId), Long.valueOf(newParentId) }) + exception, e);
		if ((parentStructArr == null) || (parentStructArr.length == 0)) {
			throw new KDBizException(OrgMessage.getMessage("M00120", new Object[] { Long.valueOf(orgId),
					Long.valueOf(oldParentId), Long.valueOf(newParentId), exception }));
		}
		String viewName = "";
		String orgName = "";
		String oldParentName = "";
		String newParentName = "";
		// For a default view, the business-function name replaces the view name when present.
		for (DynamicObject structObj : parentStructArr) {
			DynamicObject viewObj = structObj.getDynamicObject("view");
			viewName = viewObj.getString("name");
			if (viewObj.getBoolean("isdefault")) {
				DynamicObject bizObj = viewObj.getDynamicObject("treetypeid");
				if (bizObj != null) {
					viewName = bizObj.getString("fname");
				}
			}
			DynamicObject orgObj = structObj.getDynamicObject("org");
			long currentOrgId = orgObj.getLong("id");
			String currentOrgName = orgObj.getString("name");
			// Any row that is neither the org nor the old parent is taken as the new parent.
			if (orgId == currentOrgId) {
				orgName = currentOrgName;
			} else if (oldParentId == currentOrgId) {
				oldParentName = currentOrgName;
			} else {
				newParentName = currentOrgName;
			}
		}
		String errorMsg;
		errorMsg = OrgMessage.getMessage("M00141",
				new Object[] { orgName, viewName, oldParentName, newParentName, exception });
		throw new KDBizException(errorMsg);
	}

	/**
	 * Loads the listed orgs' rows in one view with the fields the move steps read and write.
	 */
	private DynamicObject[] getOrgStructureInfoForMove(long viewId, List<Long> orgIds) {
		QFilter viewFilter = new QFilter("view", "=", Long.valueOf(viewId));
		QFilter orgFilter = new QFilter("org", "in", orgIds);
		QFilter[] filters = { viewFilter, orgFilter };
		return BusinessDataServiceHelper.load("bos_org_structure",
				getOrgStructureFieldsForMove(), filters);
	}

	/**
	 * One field list serves both loads in the move, so rows from either query can be saved the
	 * same way.
	 */
	private String getOrgStructureFieldsForMove() {
		return "id,view,org,parent,yzjorgid,yzjparentorgid,longnumber,fullname,isleaf,isctrlunit,isstatsum,level,sortcode,isbizunit,modifier,modifytime";
	}

	/**
	 * Rows without an org reference are left out of the map.
	 */
	private Map<Long, DynamicObject> getOrgStructureMapForMove(DynamicObject[] parentStructArr) {
		Map<Long, DynamicObject> parentStructMap = new HashMap<Long, DynamicObject>(parentStructArr.length);
		for (DynamicObject parentStructObj : parentStructArr) {
			DynamicObject curOrgObj = parentStructObj.getDynamicObject("org");
			if (curOrgObj == null) {
				continue;
			}
			long curOrgId = curOrgObj.getLong("id");
			parentStructMap.put(Long.valueOf(curOrgId), parentStructObj);
		}
		return parentStructMap;
	}

	/**
	 * Moves the org in the Yzj org service only for view id 1 and only when both the org and the
	 * new parent have Yzj ids; otherwise it does nothing.
	 */
	private void moveYzjOrg(long viewId, long orgId, long newParentId,
			Map<Long, DynamicObject> parentStructMap) {
		DynamicObject paramOrgStructObj = parentStructMap.get(Long.valueOf(orgId));
		if (paramOrgStructObj == null) {
			return;
		}

		DynamicObject parentStructObj = parentStructMap.get(Long.valueOf(newParentId));
		if (parentStructObj == null) {
			return;
		}

		String yzjOrgId = paramOrgStructObj.getString("yzjorgid");

		String yzjParentOrgId = parentStructObj.getString("yzjorgid");

		if ((1L == viewId) && (kd.bos.dataentity.utils.StringUtils.isNotBlank(yzjOrgId))
				&& (kd.bos.dataentity.utils.StringUtils.isNotBlank(yzjParentOrgId))) {
			List<YzjOrgParam> yzjOrgList = new ArrayList(1);

			YzjOrgParam yzjOrgParam = new YzjOrgParam();
			yzjOrgParam.setYzjOrgId(yzjOrgId);
			yzjOrgParam.setMoveToYzjOrgId(yzjParentOrgId);

			yzjOrgList.add(yzjOrgParam);

			// The Yzj service reports success on the same param object it was given.
			YzjServiceFactory.getOrgService().move(yzjOrgList);
			if (!yzjOrgParam.isSuccess()) {
				throw new KDBizException(OrgMessage.getMessage("M00121", new Object[] { yzjOrgParam.getMsg() }));
			}
		}
	}

	/**
	 * Rewrites the moved org and all its descendants in this view: parent, longnumber,
	 * per-language fullname, level, sort code and Yzj parent id. Example: moving "R!A!B" at level
	 * 3 under "R!C" at level 2 gives "R!C!B" at level 3, and its child "R!A!B!D" becomes "R!C!B!D"
	 * at level 4.
	 */
	private void updateOrgAndSubForMove(long viewId, long orgId, long newParentId,
			Map<Long, DynamicObject> parentStructMap) {
		DynamicObject paramOrgStructObj = parentStructMap.get(Long.valueOf(orgId));
		if (paramOrgStructObj == null) {
			return;
		}
		String paramOrgLongNumber = paramOrgStructObj.getString("longnumber");

		// The prefix without "!" also matches siblings like "R!A!B2", which the startsWith check
		// below filters out.
		QFilter longNumberFilter = new QFilter("longnumber", "like", paramOrgLongNumber + "%");

		QFilter viewFilter = new QFilter("view", "=", Long.valueOf(viewId));
		QFilter[] filters = { viewFilter, longNumberFilter };

		// Sorted by longnumber so each row's parent is rewritten and put in the map before the row
		// itself.
		DynamicObject[] subOrgStructArr = BusinessDataServiceHelper.load("bos_org_structure",
				getOrgStructureFieldsForMove(), filters, "longnumber");
		if ((subOrgStructArr == null) || (subOrgStructArr.length == 0)) {
			return;
		}

		String userId = RequestContext.get().getUserId();
		Date currentDate = new Date();
		String subOrgLongNumberPre = paramOrgLongNumber + "!";
		for (DynamicObject orgStructObj : subOrgStructArr) {
			DynamicObject curOrgObj = orgStructObj.getDynamicObject("org");
			if (curOrgObj != null) {
				long curOrgId = curOrgObj.getLong("id");

				String longNumber = orgStructObj.getString("longnumber");
				// Keeps the moved org itself and rows whose longnumber starts with its prefix plus
				// "!".
				if ((orgId == curOrgId) || ((longNumber != null) && (longNumber.startsWith(subOrgLongNumberPre)))) {
					// Rows without a parent reference fall back to the root id 100000 for the
					// parent lookup.
					long parentId = 100000L;
					if (orgId == curOrgId) {
						parentId = newParentId;
						orgStructObj.set("parent", Long.valueOf(newParentId));
					} else {
						DynamicObject curParentObj = orgStructObj.getDynamicObject("parent");
						if (curParentObj != null) {
							parentId = curParentObj.getLong("id");
						}
					}
					String number = curOrgObj.getString("number");
					OrmLocaleValue nameLocaleValue = (OrmLocaleValue) curOrgObj.get("name");
					String yzjParentOrgId = "";
					int level = 1;
					DynamicObject parentStructObj = parentStructMap.get(Long.valueOf(parentId));
					OrmLocaleValue fullnameLocal = (OrmLocaleValue) orgStructObj.get("fullname");
					Set<Map.Entry<String, String>> fullNameEntrySet = fullnameLocal.entrySet();
					// A parent not in the map, such as a new parent 0, makes the row top-level:
					// its own number, its own name per language, and level 1.
					if (parentStructObj == null) {
						longNumber = number;
						for (Map.Entry<String, String> entry : fullNameEntrySet) {
							String fullnameValue = nameLocaleValue.get(entry.getKey());
							fullnameLocal.put(entry.getKey(), fullnameValue == null ? "" : fullnameValue);
						}
					} else {
						// Fullname is rebuilt per language from the parent's fullname and the
						// org's name in that same language.
						longNumber = parentStructObj.getString("longnumber") + "!" + number;
						OrmLocaleValue pFullnameLocal = (OrmLocaleValue) parentStructObj.get("fullname");
						for (Map.Entry<String, String> entry : fullNameEntrySet) {
							String langKey = entry.getKey();
							fullnameLocal.put(langKey,
									pFullnameLocal.get(langKey) + "_" + nameLocaleValue.get(langKey));
						}
						level = parentStructObj.getInt("level") + 1;
						yzjParentOrgId = parentStructObj.getString("yzjorgid");
					}
					orgStructObj.set("longnumber", longNumber);
					orgStructObj.set("fullname", fullnameLocal);
					orgStructObj.set("level", Integer.valueOf(level));
					// Sort codes are regenerated for every rewritten row from its new level.
					orgStructObj.set("sortcode", OrgViewUtils.getNewOrgSortCode(level));
					orgStructObj.set("yzjparentorgid", yzjParentOrgId);

					orgStructObj.set("modifier", userId);
					orgStructObj.set("modifytime", currentDate);

					// The rewritten row replaces any older entry so its children chain from the
					// new values.
					parentStructMap.put(Long.valueOf(curOrgId), orgStructObj);
				}
			}
		}
		SaveServiceHelper.save(subOrgStructArr);
	}

	/**
	 * Refreshes the flags of the old and new parent rows after a move. The old parent becomes a
	 * leaf only if no child remains in the view; the new parent becomes a non-leaf control unit.
	 */
	private void updateOrgParentAfterMove(long viewId, long oldParentId, long newParentId,
			DynamicObject[] parentObjArr) {
		QFilter viewFilter = new QFilter("view", "=", Long.valueOf(viewId));

		QFilter parentFilter = new QFilter("parent", "=", Long.valueOf(oldParentId));
		QFilter[] qFilters = { viewFilter, parentFilter };

		// The check runs after the subtree was saved in the same transaction, so the moved org no
		// longer counts.
		boolean isOldParentLeaf = true;
		if (QueryServiceHelper.exists("bos_org_structure", qFilters)) {
			isOldParentLeaf = false;
		}
		List<DynamicObject> parentObjList = new ArrayList();
		String userId = RequestContext.get().getUserId();
		Date currentDate = new Date();
		// The moved org's own row in the array gets modifier fields but is not added to the save
		// list.
		for (DynamicObject parentObj : parentObjArr) {
			DynamicObject curOrgObj = parentObj.getDynamicObject("org");
			if (curOrgObj != null) {
				parentObj.set("modifier", userId);
				parentObj.set("modifytime", currentDate);
				long curOrgId = curOrgObj.getLong("id");
				if (oldParentId == curOrgId) {
					parentObj.set("isleaf", Boolean.valueOf(isOldParentLeaf));
					DynamicObject viewObj = parentObj.getDynamicObject("view");
					// Only in tree type 16 does the old parent's control-unit flag follow whether
					// it still has children.
					if ((viewObj != null) && ("16".equals(viewObj.getString("treetype")))) {
						parentObj.set("isctrlunit", Boolean.valueOf(!isOldParentLeaf));
					}
					parentObj.set("isstatsum", Boolean.valueOf(!isOldParentLeaf));
					parentObj.set("isbizunit", Boolean.valueOf(isOldParentLeaf));

					parentObjList.add(parentObj);
				} else if (newParentId == curOrgId) {
					parentObj.set("isleaf", Boolean.FALSE);
					parentObj.set("isctrlunit", Boolean.TRUE);
					parentObj.set("isstatsum", Boolean.TRUE);
					parentObj.set("isbizunit", Boolean.FALSE);

					parentObjList.add(parentObj);
				}
			}
		}
		SaveServiceHelper.save(parentObjList.toArray(new DynamicObject[parentObjList.size()]));
	}

	/**
	 * Ids of enabled, unfrozen orgs in the view with that number; a blank number gives an empty
	 * list.
	 */
	public List<Long> getAllOrg(String viewSchemaNumber)
	{
		if (kd.bos.dataentity.utils.StringUtils.isBlank(viewSchemaNumber)) {
			return new ArrayList();
		}
		QFilter enableFilter = new QFilter("org.enable", "=", Boolean.TRUE);

		QFilter freezeFilter = new QFilter("isfreeze", "=", Boolean.FALSE);

		QFilter viewFilter = new QFilter("view.number", "=", viewSchemaNumber);

		QFilter[] filters = { enableFilter, freezeFilter, viewFilter };

		// Read through the business-data cache; rows without an org reference are skipped.
		Map<Object, DynamicObject> structureMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure", "org",
				filters);
		if (CollectionUtils.isEmpty(structureMap)) {
			return new ArrayList();
		}
		List<Long> allOrgIds = new ArrayList(structureMap.size());
		for (DynamicObject structureObj : structureMap.values()) {
			DynamicObject orgObj = structureObj.getDynamicObject("org");
			if (orgObj != null) {
				allOrgIds.add(Long.valueOf(orgObj.getLong("id")));
			}
		}
		return allOrgIds;
	}

	/**
	 * True when any relation row of that fixed relation type exists.
	 */
	public boolean isDistributedDepartment()
	{ // bos_org_orgrelation
		QFilter typeFilter = new QFilter("typerelation", "=", Long.valueOf(585511977942548480L));
		QFilter[] filters = { typeFilter };
		return QueryServiceHelper.exists("bos_org_orgrelation", filters);
	}

	/**
	 * Loads the full bos_org row and reads the function's flag property.
	 */
	public boolean checkOrgFunction(Long orgID, String orgFunction)
	{
		boolean result = false;
		String orgFuncProperty = getBizOrgPropertyName(orgFunction);
		DynamicObject orgInfo = BusinessDataServiceHelper.loadSingle(orgID, "bos_org");

		result = orgInfo.getBoolean(orgFuncProperty);

		return result;
	}

	/**
	 * Keeps the given org ids that have a row in the view; a blank view returns a copy of the
	 * input, and the order follows the query, not the input.
	 */
	public List<Long> filterOrgDuty(List<Long> orgIds, String orgViewNumber)
	{
		if ((orgIds == null) || (orgIds.isEmpty())) {
			return new ArrayList(0);
		}
		if (kd.bos.dataentity.utils.StringUtils.isBlank(orgViewNumber)) {
			return new ArrayList(orgIds);
		}
		List<Long> filterOrgIds = new ArrayList(orgIds.size());
		QFilter viewFilter = new QFilter("view.number", "=", orgViewNumber);

		QFilter orgFilter = new QFilter("org", "in", orgIds);

		QFilter[] filters = { viewFilter, orgFilter };
		// The manual try/finally closes the DataSet, and a close error is attached as suppressed
		// when the loop already failed.
		DataSet ds = QueryServiceHelper
				.queryDataSet("kd.bos.org.service.OrgService.filterOrgDuty", "bos_org_structure", "org", filters, "");
		// primaryError lets the finally block tell a failed loop from a clean one.
		Throwable primaryError = null;
		try {
			for (Row row : ds) {
				filterOrgIds.add(row.getLong("org"));
			}
		} catch (Throwable error) {
			primaryError = error;
			throw error;
		} finally {
			if (ds != null) {
				if (primaryError != null) {
					try {
						ds.close();
					} catch (Throwable closeError) {
						primaryError.addSuppressed(closeError);
					}
				} else {
					ds.close();
				}
			}
		}
		return filterOrgIds;
	}

	/**
	 * Org ids at one level of a view, excluding disabled and frozen orgs unless asked; blank view
	 * or level below 1 gives an empty list.
	 */
	public List<Long> getOrgByLevel(String orgViewNumber, int level, boolean includeDisable, boolean includeFreeze)
	{
		if ((kd.bos.dataentity.utils.StringUtils.isBlank(orgViewNumber)) || (level < 1)) {
			return new ArrayList(0);
		}
		List<Long> filterOrgIds = new ArrayList();
		QFilter viewFilter = new QFilter("view.number", "=", orgViewNumber);

		QFilter levelFilter = new QFilter("level", "=", Integer.valueOf(level));
		QFilter enableFilter;
		// The optional filters are ANDed onto the level filter, so the array always has two
		// elements.
		if (!includeDisable) {
			enableFilter = new QFilter("org.enable", "=", Boolean.TRUE);
			levelFilter = levelFilter.and(enableFilter);
		}
		QFilter freezeFilter;
		if (!includeFreeze) {
			freezeFilter = new QFilter("isfreeze", "=", Boolean.FALSE);
			levelFilter = levelFilter.and(freezeFilter);
		}
		QFilter[] filters = { viewFilter, levelFilter };
		DataSet ds = QueryServiceHelper.queryDataSet("kd.bos.org.service.OrgService.getOrgByLevel", "bos_org_structure",
				"org", filters, "");
		Throwable primaryError = null;
		try {
			for (Row row : ds) {
				filterOrgIds.add(row.getLong("org"));
			}
		} catch (Throwable error) {
			primaryError = error;
			throw error;
		} finally {
			if (ds != null) {
				if (primaryError != null) {
					try {
						ds.close();
					} catch (Throwable closeError) {
						primaryError.addSuppressed(closeError);
					}
				} else {
					ds.close();
				}
			}
		}
		return filterOrgIds;
	}

	/**
	 * Creates or updates a view schema and saves it through the "save" operation, so the entity's
	 * operation rules apply. Validation or save errors are returned in the result instead of
	 * thrown.
	 */
	public OrgApiResult saveOrgViewSchema(ViewSchemaParam param)
	{
		// A failed parameter check returns its result before any database access.
		OrgApiResult result = OrgParamValidator.checkSaveViewSchemaParam(param);
		if (!result.isSuccess()) {
			return result;
		}
		DynamicObject viewSchemaObj = null;

		long id = param.getId();
		String userId = RequestContext.get().getUserId();
		Date currentDate = new Date();
		Date startDate = param.getStartDate();
		Date endDate = param.getEndDate();
		// Id 0 creates a new schema with the caller's custom id, status "C", enabled, audit fields
		// and default validity dates.
		if (id == 0L) {
			viewSchemaObj = BusinessDataServiceHelper.newDynamicObject("bos_org_viewschema");

			viewSchemaObj.set("id", param.getCustomId());
			viewSchemaObj.set("status", "C");
			viewSchemaObj.set("enable", Character.valueOf('1'));
			viewSchemaObj.set("creator", userId);
			viewSchemaObj.set("createtime", currentDate);
			viewSchemaObj.set("modifier", userId);
			viewSchemaObj.set("modifytime", currentDate);
			if (startDate == null) {
				startDate = Utils.getDate(0);
			}
			if (endDate == null) {
				endDate = Utils.getEndDate();
			}
		} else {
			// An update loads the existing schema by id; a missing one returns M00062.
			MainEntityType type = EntityMetadataCache.getDataEntityType("bos_org_viewschema");
			DynamicObject[] viewSchemaObjArr = BusinessDataServiceHelper.load(new Long[] { Long.valueOf(id) }, type);
			if ((viewSchemaObjArr == null) || (viewSchemaObjArr.length == 0)) {
				OrgParamValidator.genErrorMsg(result, BaseMessage.getMessage("M00062"));
				return result;
			}
			viewSchemaObj = viewSchemaObjArr[0];

			viewSchemaObj.set("modifier", userId);
			viewSchemaObj.set("modifytime", currentDate);
		}
		// Only non-blank number, name and type and non-null dates overwrite stored values.
		String number = param.getNumber();
		if (kd.bos.dataentity.utils.StringUtils.isNotBlank(number)) {
			viewSchemaObj.set("number", number);
		}
		String name = param.getName();
		if (kd.bos.dataentity.utils.StringUtils.isNotBlank(name)) {
			viewSchemaObj.set("name", name);
		}
		String viewType = param.getViewType();
		if (kd.bos.dataentity.utils.StringUtils.isNotBlank(viewType)) {
			viewSchemaObj.set("treetype", viewType);
		}
		if (startDate != null) {
			viewSchemaObj.set("startdate", startDate);
		}
		if (endDate != null) {
			viewSchemaObj.set("enddate", endDate);
		}
		// A null option is passed to the "save" operation.
		OperationResult opResult = OperationServiceHelper.executeOperate("save", "bos_org_viewschema",
				new DynamicObject[] { viewSchemaObj }, null);

		// The operation result is copied into the API result; number and name are returned only on
		// success.
		OrgParamValidator.genOperationResult(opResult, result);
		if (result.isSuccess()) {
			result.setNumber(viewSchemaObj.getString("number"));
			result.setName(viewSchemaObj.getString("name"));
		}
		return result;
	}

	/**
	 * Deletes view schemas through the form's "delete" operation.
	 */
	public OrgApiResult deleteOrgViewSchema(List<Long> idList) {
		return execute("bos_org_viewschema", idList, "delete");
	}

	/**
	 * Runs "enable" or "disable" on view schemas depending on the flag.
	 */
	public OrgApiResult enableOrgViewSchema(List<Long> idList, boolean enable) {
		return execute("bos_org_viewschema", idList, enable ? "enable" : "disable");
	}

	/**
	 * Runs a form operation on the given ids through its web API, passing them as {"ids": [...]}.
	 * An empty list fails with M00014, and exceptions become error messages.
	 */
	private OrgApiResult execute(String entityNumber, List<Long> idList, String operation) {
		OrgApiResult result = new OrgApiResult(true);
		if ((idList == null) || (idList.isEmpty())) {
			OrgParamValidator.genErrorMsg(result, BaseMessage.getMessage("M00014"));
			return result;
		}
		JSONObject dataPack = new JSONObject();
		dataPack.put("ids", idList);

		// The operation API is looked up by the entity's type id and the operation name.
		AbstractOperateWebApi webApi = FormMetadataCache
				.getFormOperationApi(FormMetadataCache.getFormConfig(entityNumber).getEntityTypeId(), operation);
		webApi.initialize(entityNumber, dataPack);
		try {
			ApiResult executeResult = webApi.execute();
			OrgParamValidator.genApiResult(executeResult, result);
		} catch (Exception e) {
			// The exception text is wrapped in M00061 and logged rather than rethrown.
			String errorMsg = BaseMessage.getMessage("M00061", new Object[] { e.getMessage() });

			log.info(errorMsg);
			OrgParamValidator.genErrorMsg(result, errorMsg);
		}
		return result;
	}

	/**
	 * Ancestor org ids of an org in a view (default "01"), read through the cache and requested in
	 * level order. Id 0, a missing row, or a top-level row give an empty list.
	 */
	public List<Long> getAllSuperiorOrgs(String orgFunction, long orgId)
	{
		if (orgId == 0L) {
			return new ArrayList(0);
		}
		if (kd.bos.dataentity.utils.StringUtils.isBlank(orgFunction)) {
			orgFunction = "01";
		}
		QFilter viewFilter = new QFilter("view.number", "=", orgFunction);

		QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgId));
		QFilter[] filters = { viewFilter, orgFilter };
		DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", "longnumber", filters);
		if (orgObj == null) {
			return new ArrayList(0);
		}
		// A longnumber without "!" belongs to a top-level org, which has no ancestors.
		String longNumber = orgObj.getString("longnumber");
		if ((longNumber == null) || (longNumber.indexOf("!") == -1)) {
			return new ArrayList(0);
		}
		// Ancestors are every segment except the last. Example: "R!A!B" gives R and A.
		String[] numbers = kd.bos.dataentity.utils.StringUtils.substringBeforeLast(longNumber, "!").split("!");

		// Ancestors are found by org number within the same view.
		QFilter numberFilter = new QFilter("org.number", "in", numbers);
		filters = new QFilter[] { viewFilter, numberFilter };
		Map<Object, DynamicObject> parentObjMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure", "org",
				filters, "level");
		if (CollectionUtils.isEmpty(parentObjMap)) {
			return new ArrayList(0);
		}
		List<Long> parentIds = new ArrayList(parentObjMap.size());
		for (DynamicObject parentObj : parentObjMap.values()) {
			DynamicObject parentOrgObj = parentObj.getDynamicObject("org");
			if (parentOrgObj != null) {
				parentIds.add(Long.valueOf(parentOrgObj.getLong("id")));
			}
		}
		return parentIds;
	}

	/**
	 * True when orgId's row longnumber starts with the parent's longnumber plus "!" in the same
	 * view, so descendants at any depth count, not just direct children. A parent missing from the
	 * view gives false.
	 */
	public boolean isParentOrg(String viewNumber, long parentId, long orgId)
	{
		QFilter viewFilter = new QFilter("view.number", "=", viewNumber);

		QFilter parentFilter = new QFilter("org", "=", Long.valueOf(parentId));
		QFilter[] filters = { viewFilter, parentFilter };

		// Only one row is read for the parent's longnumber.
		DataSet ds = QueryServiceHelper.queryDataSet(" kd.bos.org.OrgOperationServicePlugIn.isParent",
				"bos_org_structure", "longnumber", filters, "", 1);
		Throwable primaryError = null;
		try {
			if (!ds.hasNext()) {
				return false;
			}
			// The "!" keeps siblings that merely share the prefix from matching.
			QFilter longnumberFilter = new QFilter("longnumber", "like",
					ds.next().getString("longnumber") + "!" + "%");
			QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgId));
			QFilter[] qFilters = { viewFilter, longnumberFilter, orgFilter };

			return QueryServiceHelper.exists("bos_org_structure", qFilters);
		} catch (Throwable error) {
			primaryError = error;
			throw error;
		} finally {
			if (ds != null) {
				if (primaryError != null) {
					try {
						ds.close();
					} catch (Throwable closeError) {
						primaryError.addSuppressed(closeError);
					}
				} else {
					ds.close();
				}
			}
		}
	}

	/**
	 * Delegates to OrgUtils for the sort schema.
	 */
	public String getOrgSortSchema()
	{
		return OrgUtils.getOrgSortSchema();
	}

	public String getOrgSortFields()
	{
		return OrgUtils.getOrgSortFields();
	}

	public String getOrgStructureSortFields()
	{
		return OrgUtils.getOrgStructureSortFields();
	}

	/**
	 * Ids of orgs in a view by id, keeping only enabled, unfrozen ones unless disabled orgs are
	 * requested.
	 */
	public List<Long> getAllOrgByViewId(long viewId, boolean isIncludeDisable)
	{
		QFilter viewFilter = new QFilter("view", "=", Long.valueOf(viewId));
		if (!isIncludeDisable) {
			viewFilter = viewFilter.and(new QFilter("org.enable", "=", Boolean.TRUE));

			viewFilter = viewFilter.and(new QFilter("isfreeze", "=", Boolean.FALSE));
		}
		QFilter[] filters = { viewFilter };

		return getAllOrgByFilters(filters);
	}

	/**
	 * All descendant ids of the given orgs in a view, with or without the given orgs themselves;
	 * an empty input gives an empty list.
	 */
	public List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean isIncludeCurOrg)
	{
		if (Utils.isListEmpty(orgIds)) {
			return new ArrayList(0);
		}

		// When the root is among the inputs, every enabled, unfrozen org in the view is returned
		// instead of walking subtrees.
		if (orgIds.contains(Long.valueOf(getRootOrgId()))) {
			List<Long> allOrgList = getAllOrgByViewId(viewId.longValue(), false);
			if (!isIncludeCurOrg) {
				allOrgList.removeAll(orgIds);
			}
			return allOrgList;
		}
		// The set removes duplicates when input subtrees overlap.
		Set<Long> allOrgSet = getAllSubordinateOrgs(viewId.longValue(), orgIds);
		if (isIncludeCurOrg) {
			allOrgSet.addAll(orgIds);
		} else {
			allOrgSet.removeAll(orgIds);
		}
		return new ArrayList(allOrgSet);
	}

	/**
	 * 根据视图方案获取所有组织.
	 * 
	 * @param viewSchemaNumber
	 *            - 视图方案编码
	 * @param isIncludeDisable
	 *            - 是否包含禁用数据
	 * @return List<Long> - 所有组织ID
	 */
	@Override
	public List<Long> getAllOrgByViewNumber(String viewSchemaNumber, boolean isIncludeDisable) {
		// 构造视图过滤条件
		QFilter viewFilter = new QFilter("view.number", "=", viewSchemaNumber);
		if (!isIncludeDisable) {
			// 激活组织
			viewFilter = viewFilter.and(new QFilter("org.enable", "=", Boolean.TRUE));
			// 非冻结.
			viewFilter = viewFilter.and(new QFilter("isfreeze", "=", Boolean.FALSE));
		}
		QFilter[] filters = { viewFilter };
		return getAllOrgByFilters(filters);
	}

	/**
	 * 根据父级组织ID获取所有下级组织.
	 * 
	 * @param viewSchemaNumber
	 *            - 组织视图方案编码
	 * @param orgIds
	 *            - 父级组织ID列表
	 * @param isIncludeCurOrg
	 *            - 结果列表是否包含入参父级组织ID
	 * @return List<Long> - 所有下级组织ID
	 */
	@Override
	public List<Long> getAllSubordinateOrgs(String viewSchemaNumber, List<Long> orgIds, boolean isIncludeCurOrg) {
		// Resolves the view id by number first; an unknown number gives an empty list.
		if (Utils.isListEmpty(orgIds)) {
			return new ArrayList<>(0);
		}

		// 获取视图方案构造参数
		QFilter numberFilter = new QFilter("number", "=", viewSchemaNumber);
		QFilter[] filters = { numberFilter };
		DynamicObject viewObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_viewschema", "id", filters);
		// 视图方案为空，下级组织为空.
		if (viewObj == null) {
			return new ArrayList<>(0);
		}
		return getAllSubordinateOrgs(viewObj.getLong("id"), orgIds, isIncludeCurOrg);
	}

	/**
	 * Collects the org ids of the structure rows matching the filters, read through the cache;
	 * rows without an org are skipped.
	 */
	private List<Long> getAllOrgByFilters(QFilter[] filters) {
		// 构造存储查询字段
		String selectField = "org";
		// 查询全部的组织结构信息
		Map<Object, DynamicObject> strucObjMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure", selectField,
				filters);
		if (CollectionUtils.isEmpty(strucObjMap)) {
			return new ArrayList<>(0);
		}
		List<Long> resultList = new ArrayList<>(strucObjMap.size());
		for (DynamicObject strucObj : strucObjMap.values()) {
			DynamicObject orgObj = strucObj.getDynamicObject("org");
			if (orgObj == null) {
				continue;
			}
			resultList.add(orgObj.getLong("id"));
		}
		return resultList;
	}

	/**
	 * Input ids are handled in batches of 500 and the results are merged into one set.
	 */
	private Set<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds) {
		Set<Long> childOrgIds = new HashSet<Long>(orgIds.size());

		// The batch size keeps each "org in" filter to at most 500 ids.
		int batchSize = 500;
		BaseBatchHandler.handle(orgIds, batchSize, (List<Long> batchOrgIds) -> {
			Set<Long> result = getAllSubordinateOrgsBatch(viewId, batchOrgIds);
			childOrgIds.addAll(result);
		});

		return childOrgIds;
	}

	/**
	 * Finds the enabled, unfrozen, status "C" descendants of up to 500 orgs in a view with two
	 * queries. The first reads the inputs' longnumbers; the second matches an OR of "longnumber!%"
	 * prefixes. The inputs themselves are not returned.
	 */
	private Set<Long> getAllSubordinateOrgsBatch(long viewId, List<Long> orgIds) {
		QFilter orgFilter = new QFilter("org", "in", orgIds);
		// 非冻结.
		QFilter freezeFilter = new QFilter("isfreeze", "=", Boolean.FALSE);
		// 激活组织
		QFilter statusFilter = new QFilter("org.status", "=", "C");
		QFilter enableFilter = new QFilter("org.enable", "=", Boolean.TRUE);
		// 视图方案
		QFilter viewFilter = new QFilter("view", "=", viewId);
		QFilter[] filters = new QFilter[] { orgFilter, freezeFilter, statusFilter, enableFilter, viewFilter };

		// 查询字段：长编码
		QFilter longnumberFilter = null;
		String selectFields = "id,longnumber,isleaf";
		// Only inputs that pass the same freeze, status and enable filters contribute prefixes.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("OrgService.getAllSubordinateOrgsBatch.longnumber",
				"bos_org_structure", selectFields, filters, "")) {

			// 按长编码排序，过滤父级长编码
			DataSet orderDataSet = dataSet.orderBy(new String[] { "longnumber" });
			// Sorting puts nested longnumbers right after their ancestor, so comparing with the
			// last chosen prefix is enough to drop them.
			String parentLongNumber = null;
			for (Row row : orderDataSet) {
				// Leaves have no descendants, so they add no filter.
				if (row.getBoolean("isleaf")) {
					// 叶子无下级，忽略.
					continue;
				}
				String longnumber = row.getString("longnumber");
				if (kd.bos.dataentity.utils.StringUtils.isBlank(longnumber)) {
					log.error(row.get("id") + "：组织结构记录的长编码为空。");
					continue;
				}
				// Example: inputs "R!A" and "R!A!B" give only the "R!A!%" filter, since "R!A!B"
				// starts with "R!A!".
				if (parentLongNumber != null && longnumber.startsWith(parentLongNumber)) {
					continue;
				}
				// Matching is by prefix, so enabled descendants are found even below a disabled or
				// frozen intermediate org.
				parentLongNumber = longnumber + "!";
				QFilter tempLongnumberFilter = new QFilter("longnumber", "like", parentLongNumber + "%");
				if (longnumberFilter == null) {
					longnumberFilter = tempLongnumberFilter;
				} else {
					longnumberFilter = longnumberFilter.or(tempLongnumberFilter);
				}
			}
		}

		// 没有可能含下级的组织，下级组织为空
		if (longnumberFilter == null) {
			// No non-leaf input means no descendants.
			return new HashSet<>(0);
		}

		// 查询所有未冻结、激活、启用的下级组织
		Set<Long> childOrgIds = new HashSet<Long>(orgIds.size());
		// Descendants pass the same freeze, status, enable and view filters as the inputs.
		filters = new QFilter[] { longnumberFilter, freezeFilter, statusFilter, enableFilter, viewFilter };
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("OrgService.getAllSubordinateOrgsBatch.suborg",
				"bos_org_structure", "org", filters, "")) {
			for (Row row : dataSet) {
				childOrgIds.add(row.getLong("org"));
			}
		}
		return childOrgIds;
	}

	/**
	 * 查询与当前组织(to)存在关系的来源组织(from)ID的列表.
	 * 
	 * @param toOrgType
	 *            - 当前组织类型字段值
	 * @param toOrgId
	 *            - 当前组织ID值
	 * @param fromOrgType
	 *            - 查询组织类型ID
	 * @param isIncludeToOrgSelf
	 *            - 是否包含自己
	 * @return 符合条件的组织ID
	 */
	@Override
	public List<Long> getFromOrgs(String toOrgType, Long toOrgId, String fromOrgType, boolean isIncludeToOrgSelf) {
		// Delegates to OrgRelationService.
		OrgRelationService orgRelationService = new OrgRelationService();
		return orgRelationService.getFromOrgs(toOrgType, toOrgId, fromOrgType, isIncludeToOrgSelf);
	}

	/**
	 * 根据当前组织和目标组织类型，获取所有目标组织ID.
	 * 
	 * @param fromOrgType
	 *            - 當前组织类型
	 * @param toOrgType
	 *            - 目标组织类型
	 * @param fromOrgId
	 *            - 當前组织ID
	 * @param isIncludeFromOrgSelf
	 *            - 结果列表是否包含當前组织ID
	 * @return 所有目标组织ID
	 */
	@Override
	public List<Long> getAllToOrg(String fromOrgType, String toOrgType, Long fromOrgId, boolean isIncludeFromOrgSelf) {
		OrgRelationService orgRelationService = new OrgRelationService();
		return orgRelationService.getAllToOrg(fromOrgType, toOrgType, fromOrgId, isIncludeFromOrgSelf);
	}

	/**
	 * 根据当前组织和目标组织类型，获取一个目标组织ID.
	 * 
	 * @param fromOrgType
	 *            - 當前组织类型
	 * @param toOrgType
	 *            - 目标组织类型
	 * @param fromOrgId
	 *            - 當前组织ID
	 * @param isIncludeFromOrgSelf
	 *            - 结果列表是否包含當前组织ID
	 * @return 目标组织ID
	 */
	@Override
	public Long getToOrg(String fromOrgType, String toOrgType, Long fromOrgId, boolean isIncludeFromOrgSelf) {
		OrgRelationService orgRelationService = new OrgRelationService();
		return orgRelationService.getToOrg(fromOrgType, toOrgType, fromOrgId, isIncludeFromOrgSelf);
	}

	/**
	 * 获取直接上级组织.<br/>
	 * 
	 * @param viewSchemaNumber
	 *            - 视图方案编码，默认为“01”
	 * @param orgIds
	 *            - 子级组织ID列表
	 * @return Map<Long ,Long> - K：子级组织ID，V：父级组织ID
	 */
	@Override
	public Map<Long, Long> getDirectSuperiorOrg(String viewSchemaNumber, List<Long> orgIds) {
		// 构造过滤过滤条件
		if (kd.bos.dataentity.utils.StringUtils.isBlank(viewSchemaNumber)) {
			viewSchemaNumber = "01";
		}
		// Maps each org with a row in the view to its direct parent id, with 0 for top-level rows;
		// orgs without a row are absent from the map.
		QFilter viewFilter = new QFilter("view.number", "=", viewSchemaNumber);
		QFilter orgFilter = new QFilter("org", "in", orgIds);
		QFilter[] filters = { viewFilter, orgFilter };

		// 查询字段：org-组织，parent-父级组织
		String selectFields = "org,parent";
		Map<Object, DynamicObject> parentStrcObjMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure",
				selectFields, filters);
		if (CollectionUtils.isEmpty(parentStrcObjMap)) {
			return new HashMap<>(0);
		}

		// 返回数据
		Map<Long, Long> orgParentMap = new HashMap<>(parentStrcObjMap.size());
		// Read through the cache; rows without an org reference are skipped.
		for (DynamicObject parentStrcObj : parentStrcObjMap.values()) {
			DynamicObject orgObj = parentStrcObj.getDynamicObject("org");
			if (orgObj == null) {
				continue;
			}
			Long orgId = orgObj.getLong("id");
			DynamicObject parentOrgObj = parentStrcObj.getDynamicObject("parent");
			Long parentId = 0L;
			if (parentOrgObj != null) {
				parentId = parentOrgObj.getLong("id");
			}

			orgParentMap.put(orgId, parentId);
		}
		return orgParentMap;
	}

	/**
	 * 禁用组织职能
	 * 
	 * @param orgParamList
	 *            - 禁用组织参数
	 * @return OrgApiResult - 返回组织接口操作结果信息
	 */
	@Override
	public OrgApiResult disableDuty(List<OrgParam> orgParamList) {
		// Disables structure rows by org and duty; the outcome for each param is in the result
		// list.
		log.info("开始批量禁用组织职能");
		OrgApiResult result = doEnableStructure(orgParamList, false);
		log.info("完成批量禁用组织职能");
		return result;
	}

	/**
	 * 启用组织职能
	 * 
	 * @param orgParamList
	 *            - 启用组织参数
	 * @return OrgApiResult - 返回组织接口操作结果信息
	 */
	@Override
	public OrgApiResult enableDuty(List<OrgParam> orgParamList) {
		// Enables structure rows by org and duty; the outcome for each param is in the result
		// list.
		log.info("开始批量启用组织职能");
		OrgApiResult result = doEnableStructure(orgParamList, true);
		log.info("完成批量启用组织职能");
		return result;
	}

	/**
	 * Enables or disables each (org, duty) pair's structure row through the bos_org_structure
	 * operation. Records success or failure per param in the result list.
	 */
	private OrgApiResult doEnableStructure(List<OrgParam> orgParamList, boolean enable) {
		// 初始化返回结果
		OrgApiResult result = new OrgApiResult(true);

		// 执行参数校验
		if (OrgParamValidator.isOrgParamEmpty(orgParamList)) {
			result.setSuccess(false);
			result.setErrorMsg(BaseMessage.getMessage("M00014"));
			return result;
		}
		// Collections are sized by the param count, one entry per param.
		int count = orgParamList.size();
		List<Long> orgIds = new ArrayList<>(count);
		Set<String> dutyList = new HashSet<>(count);
		Map<String, OrgParam> orgParamMap = new HashMap<>(count);
		List<OrgApiResult> resultList = new ArrayList<>(count);
		result.setResultList(resultList);
		// Params missing an org id or a duty fail at once and are left out of the query.
		for (OrgParam orgParam : orgParamList) {
			long orgId = orgParam.getId();
			String duty = orgParam.getDuty();
			if (orgId == 0L) {
				OrgMsgManager.generateFailMsg(resultList, orgParam,
						BaseMessage.getMessage("M00015", new Object[] { ResManager.loadKDString("组织内码", "OrgService_9",
								"bos-mservice-org", new Object[0]) }));
				continue;
			}
			if (kd.bos.dataentity.utils.StringUtils.isBlank(duty)) {
				OrgMsgManager.generateFailMsg(resultList, orgParam,
						BaseMessage.getMessage("M00015", new Object[] { ResManager.loadKDString("职能类型", "OrgService_14",
								"bos-mservice-org", new Object[0]) }));
				continue;
			}
			orgIds.add(orgId);
			dutyList.add(duty);
			// The key joins org id and duty, for example "1001,01"; a repeated pair keeps the last
			// param.
			orgParamMap.put(orgId + "," + duty, orgParam);
		}

		// 查询组织在职能视图下的组织结构记录
		String selectFields = "id,org,view,enable";
		// All pairs are fetched in one query; rows are matched back to params by org id and view
		// number.
		QFilter viewFilter = new QFilter("view", "in", dutyList);
		QFilter orgFilter = new QFilter("org", "in", orgIds);
		QFilter[] filters = { viewFilter, orgFilter };
		Map<Object, DynamicObject> structureObjMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure",
				selectFields, filters);

		if (!CollectionUtils.isEmpty(structureObjMap)) {
			List<Long> structureIds = new ArrayList<>(count);
			Map<Long, OrgParam> operationObjMap = new HashMap<>(count);
			// Rows whose key matches no param are ignored; matched keys are removed so leftovers
			// can be reported later.
			for (DynamicObject structureObj : structureObjMap.values()) {
				// 组织ID
				DynamicObject orgObj = structureObj.getDynamicObject("org");
				long orgId = orgObj.getLong("id");

				// 视图方案
				DynamicObject viewObj = structureObj.getDynamicObject("view");
				String duty = viewObj.getString("number");

				// The key here uses the row's view number, in the same form as the param key.
				String key = orgId + "," + duty;
				OrgParam orgParam = orgParamMap.get(key);
				if (orgParam == null) {
					continue;
				}
				orgParamMap.remove(key);
				orgParam.setNumber(orgObj.getString("number"));
				orgParam.setName(orgObj.getString("name"));
				// 是否已经启用/禁用
				if (enable == structureObj.getBoolean("enable")) {
					// A row already in the requested state fails with a message naming the org
					// number and the state.
					String statusName = enable
							? ResManager.loadKDString("启用", "OrgService_15", "bos-mservice-org", new Object[0])
							: ResManager.loadKDString("禁用", "OrgService_16", "bos-mservice-org", new Object[0]);
					OrgMsgManager.generateFailMsg(resultList, orgParam,
							orgObj.getString("number")
									+ ResManager.loadKDString("：数据已为", "OrgService_17", "bos-mservice-org", new Object[0])
									+ statusName
									+ ResManager.loadKDString("状态。", "OrgService_18", "bos-mservice-org", new Object[0]));
					continue;
				}

				// 生成操作数据
				long structureId = structureObj.getLong("id");
				structureIds.add(structureId);
				operationObjMap.put(structureId, orgParam);
			}
			// Only rows that need a change go to the enable or disable operation, in one call.
			if (!structureIds.isEmpty()) {
				OperationResult operationResult = OperationServiceHelper.executeOperate(enable ? "enable" : "disable",
						"bos_org_structure", structureIds.toArray(), null);
				ValidateResultCollection validateResultCollection = operationResult.getValidateResult();
				List<ValidateResult> validateErrors = validateResultCollection.getValidateErrors();
				// Validation errors are mapped back to params through the row primary key, and
				// those params leave the success map.
				for (ValidateResult validateResult : validateErrors) {
					List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
					for (OperateErrorInfo errorInfo : allErrorInfo) {
						Object pk = errorInfo.getPkValue();
						OrgParam orgParam = operationObjMap.get(pk);
						if (orgParam != null) {
							OrgMsgManager.generateFailMsg(resultList, orgParam, orgParam.getNumber() + "："
									+ errorInfo.getMessage());
							operationObjMap.remove(pk);
						}
					}
				}
			}
			// Rows without a validation error are reported as successes.
			for (OrgParam orgParam : operationObjMap.values()) {
				OrgMsgManager.generateSuccessMsg(resultList, orgParam);
			}
		}

		// 组织不存在，导致的不执行。
		for (OrgParam orgParam : orgParamMap.values()) {
			// Pairs that matched no row fail with M00016.
			OrgMsgManager.generateFailMsg(resultList, orgParam, OrgMessage.getMessage("M00016"));
		}
		return result;
	}

	/**
	 * 批量数据同步HR组织视图方案和组织视图数据_api接口
	 * 
	 * @param viewSchemaParam
	 *            - 视图方案参数
	 * @param orgParamList
	 *            - 组织参数
	 * @return OrgApiResult - 返回组织接口操作结果信息
	 */
	@Override
	public OrgApiResult batchSyncHRViewSchemaAndOrg(ViewSchemaParam viewSchemaParam, List<OrgParam> orgParamList) {
		// Delegates the HR view schema and org sync to OrgServiceHRImpl.
		return new OrgServiceHRImpl().batchSyncHRViewSchemaAndOrg(viewSchemaParam, orgParamList);
	}

	/**
	 * 批量数据同步HR组织数据_api接口
	 * 
	 * @param orgParamList
	 *            - 组织参数
	 * @return OrgApiResult - 返回组织接口操作结果信息
	 */
	@Override
	public OrgApiResult batchSyncHROrg(List<OrgParam> orgParamList) {
		// Delegates the HR org sync to OrgServiceHRImpl.
		return new OrgServiceHRImpl().batchSyncHROrg(orgParamList);
	}

	/**
	 * Finds the parent to use in another view, given by id, for an org placed under srcParentId in
	 * view 15.
	 */
	@Override
	public long getParentIdBySelfOrOrgUnitView(long srcParentId, long viewId) {
		return getParentIdBySelfOrOrgUnitViewCommon(srcParentId, viewId);
	}

	/**
	 * Same lookup with the target view given by number.
	 */
	@Override
	public long getParentIdBySelfOrOrgUnitView(long srcParentId, String viewNumber) {
		return getParentIdBySelfOrOrgUnitViewCommon(srcParentId, viewNumber);
	}

	/**
	 * Returns srcParentId itself when it already has a row in the target view. Otherwise it keeps
	 * its view-15 longnumber and searches that ancestry for the nearest org present in the target
	 * view.
	 */
	private long getParentIdBySelfOrOrgUnitViewCommon(long srcParentId, Object viewKey) {

		// A String key matches views by number, any other key by view id, paired with view "15" or
		// id 15.
		QFilter filter = new QFilter("org", "=", srcParentId);
		QFilter filterTreeType = null;
		List<Object> viewList = new ArrayList<>(2);
		// 当前视图与组织单位视图(15)
		if (viewKey instanceof String) {
			viewList.add(viewKey);
			viewList.add("15");
			filterTreeType = new QFilter("view.number", "in", viewList);
		} else {
			viewList.add(viewKey);
			viewList.add(15L);
			filterTreeType = new QFilter("view", "in", viewList);
		}
		QFilter[] filters = new QFilter[] { filter, filterTreeType };

		// 查询是_组织单位 还是 当前组织
		String orgUnitLongnumber = "";
		// Rows of the target view and view 15 are read ordered by longnumber, descending.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("OrgService.getParentIdBySelfOrOrgUnitView",
				"bos_org_structure", "view,org,longnumber", filters, "longnumber desc")) {
			for (Row row : dataSet) {
				// A view-15 row only records the longnumber; reading continues in case a
				// target-view row follows.
				if (15L == row.getLong("view")) {
					orgUnitLongnumber = row.getString("longnumber");
				} else {
					// A target-view row means srcParentId itself can be the parent.
					return row.getLong("org");
				}
			}
		}
		// Falls back to the ancestry search, which also queries the view-15 longnumber again when
		// it is still blank.
		return getParentIdBySelfOrOrgUnitView(srcParentId, viewKey, orgUnitLongnumber);

	}

	/**
	 * 1. 查找长编码 2. 查找上级
	 * 
	 * @param srcParentId
	 *            - 组织ID
	 * @param viewKey
	 *            - 视图方案编码或ID
	 * @param orgUnitLongnumber
	 *            - 组织单位视图下的长编码
	 * @return 上级组织ID
	 */
	private long getParentIdBySelfOrOrgUnitView(long srcParentId, Object viewKey, String orgUnitLongnumber) {

		// Splits the view-15 longnumber into org numbers and finds the target-view row among those
		// orgs with the greatest longnumber. Falls back to the target view's root, or 0 when it
		// has none. Example: "R!A!B" with R and A present in the target view gives A.
		long lCurParentID = 0;
		// 查找组织单位视图下的长编码
		if (kd.bos.dataentity.utils.StringUtils.isEmpty(orgUnitLongnumber)) {
			// A blank longnumber is fetched again directly from view 15.
			QFilter filterUnit = new QFilter("org", "=", srcParentId);
			QFilter filterView = new QFilter("view", "=", 15L);
			QFilter[] filterUnits = new QFilter[] { filterUnit, filterView };
			String fields = "longnumber";
			try (DataSet ds = QueryServiceHelper.queryDataSet("getParentIdBySelfOrOrgUnitViewByLongNumber",
					"bos_org_structure", fields, filterUnits,"")) {
				if (ds.hasNext()) {
					orgUnitLongnumber = ds.next().getString("longnumber");
				}
			}
		}

		// 根据上级组织编码查找ID
		QFilter viewFilter = null;
		// Builds the target view filter in the same number-or-id form as the caller.
		if (viewKey instanceof String) {
			viewFilter = new QFilter("view.number", "=", viewKey);
		} else {
			viewFilter = new QFilter("view", "=", viewKey);
		}

		// With no view-15 longnumber no ancestor search runs, which leads to the root fallback.
		if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(orgUnitLongnumber)) {
			String[] parentNumberArr = orgUnitLongnumber.split("!");
			QFilter numberFilter = new QFilter("org.number", "in", parentNumberArr);
			QFilter[] filterOrgs = new QFilter[] { numberFilter, viewFilter };

			// 查询所有上级组织
			String queryFields = "org";
			String order = "longnumber desc";
			// One row, ordered by longnumber descending, picks the deepest ancestor present in the
			// target view.
			try (DataSet dataSet = QueryServiceHelper.queryDataSet("OrgServiceHelper.getSamePropertyParentIDByLongNumber",
					"bos_org_structure", queryFields, filterOrgs, order, 1)) {
				for (Row row : dataSet) {
					lCurParentID = row.getLong("org");
				}
			}
		}

		// Zero means no ancestor was found, so the view root is used.
		if (lCurParentID == 0) {
			return getViewRootOrgId(viewFilter);
		} else {
			return lCurParentID;
		}
	}

	
	/**
	 * The first top-level, level 1 row of the view by longnumber, or 0 when the view has none.
	 */
	private long getViewRootOrgId(QFilter viewFilter) {
		long orgId = 0L;
		QFilter parentFilter = new QFilter("parent", "=", 0L);

		QFilter levelFilter = new QFilter("level", "=", 1);

		QFilter[] filters = new QFilter[] { viewFilter, parentFilter, levelFilter };

		// Only one row is read, so a view with several top-level rows yields the one with the
		// smallest longnumber.
		try (DataSet ds = QueryServiceHelper.queryDataSet("OrgService.getViewRootOrgId", "bos_org_structure", "org",
				filters, "longnumber",1)) {
			if (ds.hasNext()) {
				orgId = ds.next().getLong("org");
			}

		}
		
		return orgId;
	}

	/**
	 * Delegates to OrgTreeUtils for the node text format.
	 */
	@Override
	public String getOrgTreeNodeFormat() {
		return OrgTreeUtils.getOrgTreeNodeFormat();
	}

	@Override
	public String formatOrgTreeNodeName(String number, String name) {
		return OrgTreeUtils.formatOrgTreeNodeName(number, name, getOrgTreeNodeFormat());
	}

	@Override
	public String formatOrgTreeNodeName(String number, String name, String format) {
		return OrgTreeUtils.formatOrgTreeNodeName(number, name, format);
	}

	@Override
	public List<Map<String, Object>> getCorporateOrg(boolean includeDisable) {
		// 按组织形态类型(1、2)过滤
		QFilter patternTypeFilter = new QFilter("orgpattern.patterntype", "in", new String[] { "1", "2" });
		// Orgs whose org pattern type is "1" or "2", keeping only enabled ones unless disabled
		// orgs are requested.
		if (!includeDisable) {
			// 组织是启用状态
			patternTypeFilter = patternTypeFilter.and(new QFilter("enable", "=", Boolean.TRUE));
		}
		QFilter[] filters = { patternTypeFilter };

		// 查询组织字段: id-组织ID, number-组织编码, name-组织名称
		String selectField = "id,number,name";
		// Read through the cache; each org becomes a map holding id, number and name.
		Map<Object, DynamicObject> orgObjMap = BusinessDataServiceHelper.loadFromCache("bos_org", selectField, filters);
		if (CollectionUtils.isEmpty(orgObjMap)) {
			return new ArrayList<>(0);
		}

		// 封装返回信息
		List<Map<String, Object>> orgList = new ArrayList<>(orgObjMap.size());
		for (DynamicObject orgObj : orgObjMap.values()) {
			Map<String, Object> orgMap = new HashMap<>(3);
			orgMap.put("id", orgObj.getPkValue());
			orgMap.put("number", orgObj.get("number"));
			orgMap.put("name", orgObj.get("name"));
			orgList.add(orgMap);
		}

		return orgList;
	}
}
