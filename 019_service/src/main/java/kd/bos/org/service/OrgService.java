package kd.bos.org.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.api.IOrgService;
import kd.bos.org.cache.OrgCache;
import kd.bos.org.model.OrgParam;
import kd.bos.org.service.common.OrgParamValidator;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 组织接口实现
 */
public class OrgService implements IOrgService {

   private static final Log log = LogFactory.getLog(OrgService.class);
   public static final String org_entityID = "bos_org";// 组织实体ID
   public static final String entityID_org_structure = "bos_org_structure";// 组织视图实体ID，用于查询各视图树结构
   public static final String orgBiz_entityID = "bos_org_biz";// 主业务组织实体ID
   
   private static final String FILTER_PRO_ORG_ENABLE = "org.enable"; // 启用标识
   
   @Override
   public List<DynamicObject> getAllData(String orgViewType, Long currentUserID, Long currentOrgID, QFilter[] filters) {
      List<DynamicObject> childrendDataList = new ArrayList<DynamicObject>();
      ORM orm = ORM.create();
      List<QFilter> filterList = new ArrayList<QFilter>();
      QFilter fftreetype = new QFilter("view.treetype", "=", orgViewType);
      filterList.add(fftreetype);
      
      // Only rows of the default view of the given tree type are read. Caller filters are ANDed
      // after these.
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
            // Each row is a structure entry; its "org" reference is returned, so the list holds
            // organizations rather than structure rows.
            childrendDataList.add(orgView.getDynamicObject("org"));
         }
      }
      return childrendDataList;
   }
   
   @Override
   public DynamicObject getTreeRootData(String orgViewType, Long currentUserID, Long currentOrgID, QFilter[] filters) {
      DynamicObject root = null;
      ORM orm = ORM.create();
      Long parentid = 0L;
      List<QFilter> filterList = new ArrayList<QFilter>();
      QFilter fftreetypefilter = new QFilter("view.treetype", "=", orgViewType);
      filterList.add(fftreetypefilter);
      
      // Root nodes are the structure rows whose parent is 0.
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
         // Only a single matching row yields a root. No match or several matches return null.
         if (list.size() == 1) {
            DynamicObject orgView = list.get(0);
            root = orgView.getDynamicObject("org");
         } 
      }
      return root;
   }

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
   
   @Override
   public List<Long> getAuthorizedBizOrgIds(Long userID, String orgFunction, String entityID,
         String permissionItem, String appId, QFilter otherFilter, String orderBy, int top) {
      List<Long> orgIds = new ArrayList<>();
      
      // Try-with-resources closes the DataSet after the rows are read. A null resource is skipped
      // on close.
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
   
   @Override
   public DynamicObjectCollection getAuthorizedBizOrgs(Long userID, String orgFunction, String entityID,
         String permissionItem, String appId, QFilter otherFilter, String selectProperties, String orderBy, int top) {
      
      try (DataSet dataSet = getAuthorizedBizOrgDataSet(userID, orgFunction, entityID, permissionItem, appId, otherFilter,
            selectProperties, orderBy, top)) {
         if (dataSet != null) {
            // The conversion must finish inside the try block, before the DataSet is closed.
            return ORMUtil.toDynamicObjectCollection(dataSet, org_entityID);
         } else {
            return new DynamicObjectCollection();
         }
      }
   }
   
   private DataSet getAuthorizedBizOrgDataSet(Long userID, String orgFunction, String entityID,
         String permissionItem, String appId, QFilter otherFilter, String selectProperties, String orderBy, int top) {

     // An empty appId is resolved from the form number in entityID. The id must then map to an app
     // number and app info, or the call fails with KDBizException M00114 or M00115.
     if (StringUtils.isEmpty(appId)) {
         appId = BizAppServiceHelp.getAppIdByFormNum(entityID);
     }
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
      
      // All-user apps limit the result to the user's own departments instead of asking the
      // permission service.
      if (appInfo.isAllUserApp()) {
         List<Long> orgIds = UserServiceHelper.getAllDepartmentByUserId(userID);
         
         log.info("获取主业务组织权限步骤：全员应用的组织范围：" + orgIds);
         // With no departments there is nothing to query. The null DataSet makes the public
         // callers return an empty list or collection.
         if (null == orgIds || orgIds.isEmpty()) {
            return null;
         }
         QFilter idFilter = new QFilter("id", "in", orgIds);
         statusFilter = statusFilter.and(idFilter);
      } else {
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
      // A blank property name, as for functions 15 and 16 or an unknown function, adds no flag
      // filter. Every organization passing the other filters is then returned.
      if (kd.bos.dataentity.utils.StringUtils.isNotBlank(propertyName)) {
         QFilter propertyFilter = new QFilter(propertyName, "=", "1");
         statusFilter = statusFilter.and(propertyFilter);
      }
      // A blank selection defaults to "id", which getAuthorizedBizOrgIds reads from each row.
      if (kd.bos.dataentity.utils.StringUtils.isBlank(selectProperties)) {
         selectProperties = "id";
      }
      QFilter[] filters = new QFilter[] { statusFilter };
      DataSet dataSet = null;
      // A top of -1 means no row limit. Any other value is passed to the query as the row cap.
      if (top == -1) {
         dataSet = QueryServiceHelper.queryDataSet(OrgService.class.getName() + ".getAuthorizedBizOrgDataSet", org_entityID, selectProperties,
               filters, orderBy);
      } else {
         dataSet = QueryServiceHelper.queryDataSet(OrgService.class.getName() + ".getAuthorizedBizOrgDataSet", org_entityID, selectProperties,
               filters, orderBy, top);
      }
      return dataSet;
   }

   @Override
   public DynamicObject getBizOrg(Long orgID, String orgFunction) {
      // orgID must not be null, because comparing it with 0L unboxes it. An id of 0 returns null
      // without a query.
      if (orgID == 0L || kd.bos.dataentity.utils.StringUtils.isBlank(orgFunction)) {
         return null;
      }
      String propertyName = getBizOrgPropertyName(orgFunction);
      if (kd.bos.dataentity.utils.StringUtils.isBlank(propertyName)) {
         return null;
      }

      QFilter idFilter = new QFilter("id", "=", orgID);
      // The flag is compared with Boolean.TRUE here, while getAuthorizedBizOrgDataSet compares it
      // with "1".
      QFilter bizFilter = new QFilter(propertyName, "=", Boolean.TRUE);
      QFilter[] filters = new QFilter[] { idFilter, bizFilter };
      return BusinessDataServiceHelper.loadSingleFromCache(org_entityID, filters);
   }
   
   @Override
   public String getBizOrgPropertyName(String orgFunction){
      if (kd.bos.dataentity.utils.StringUtils.isBlank(orgFunction)) {
         return "";
      }
      
      // 职能 15、16 不返回属性名
      if("15".equals(orgFunction) || "16".equals(orgFunction)){
         return "";
      }
      
      String propertyname = OrgCache.getBizOrgPropertyName(orgFunction);
      // On a cache miss the base-type record whose fnumber equals the function is read.
      if(kd.bos.dataentity.utils.StringUtils.isBlank(propertyname)){ // 缓存中不存在则查数据库
         QFilter defaultFilter = new QFilter("isbasetype", "=", "1");
         QFilter numberFilter = new QFilter("fnumber", "=", orgFunction);
         QFilter[] filters = new QFilter[] { defaultFilter ,numberFilter };
         String selectProperties = "propertyname";
         DynamicObject orgBizObj = BusinessDataServiceHelper.loadSingleFromCache(orgBiz_entityID, selectProperties, filters);
         if(orgBizObj != null){
            propertyname = orgBizObj.getString("propertyname");
         }
         // The value is written back even when no record matched and it is still null. The blank
         // check above treats such a value as a miss again.
         OrgCache.updateBizOrgPropertyName(orgFunction, propertyname);
      }
      return propertyname;
   }
   
   private DynamicObjectCollection getOrgDutyList() {
      QFilter defaultFilter = new QFilter("isbasetype", "=", "1");
      QFilter[] filters = new QFilter[] { defaultFilter };
      DynamicObjectCollection orgBizCol = QueryServiceHelper.query(orgBiz_entityID, "id,fnumber,propertyname property", filters);
      return orgBizCol;
   }
   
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
   
   @Override
   public List<Long> getBizOrgIds(String orgFunction){
      // Defaults are no extra filter, no ordering and no row limit.
      return getBizOrgIds(orgFunction, null, "", -1);
   }
   
   @Override
   public List<Long> getBizOrgIds(String orgFunction, QFilter otherFilter, String orderBy, int top) {
      try (DataSet dataSet = getBizOrgDataSet(orgFunction, otherFilter,
            "id", orderBy, top)) {
        // A null DataSet gives an empty list rather than null.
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
   
   private DataSet getBizOrgDataSet(String orgFunction, QFilter otherFilter, String selectProperties, String orderBy,
         int top) {

      QFilter orgFilter = getBizOrgFilter(orgFunction);
      QFilter[] filters = null;
      // otherFilter is optional and is ANDed with the function flag filter when present.
      if (otherFilter == null) {
         filters = new QFilter[] { orgFilter };
      } else {
         filters = new QFilter[] { orgFilter, otherFilter };
      }
      // A blank selection defaults to "id", which getBizOrgIds reads from each row.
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

   
   @Override
   public void add(List<OrgParam> paramList) {
      log.info("开始批量新增组织");
      // A null or empty list returns at once, without the closing log line.
      if (OrgParamValidator.isOrgParamEmpty(paramList)) { // 参数为空则不处理
         return;
      }
      
      // Each organization is added on its own, in list order.
      for(OrgParam orgParam : paramList){
         add(orgParam);
      }
      log.info("结束批量新增组织：" + paramList.size());
   }

}
