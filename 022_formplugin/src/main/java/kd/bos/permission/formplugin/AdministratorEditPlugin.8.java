package kd.bos.permission.formplugin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.util.StringUtils;

public class AdministratorEditPlugin extends AbstractFormPlugin
    implements TreeNodeQueryListener, TreeNodeClickListener, TreeNodeCheckListener, BeforeF7SelectListener,
            TabSelectListener {
  private static final Log logger = LogFactory.getLog(AdministratorEditPlugin.class);

  public void modifySelNodesCache(TreeView tv, String nodeId, Boolean checked, String orgViewType) {
    String orgTreeSelNodesCacheKey = null;
    // Only "01" and "15" are handled. Any other view type leaves the cache key null.
    if (orgViewType.equals("01")) {
      orgTreeSelNodesCacheKey = "AdminOrgTreeSelectedNodeIds";
    } else if (orgViewType.equals("15")) {
      orgTreeSelNodesCacheKey = "orgTreeSelectedNodeIds";
    }
    String orgTreeSelectedNodeIdsJson = this.getPageCache().get(orgTreeSelNodesCacheKey);
    Set<String> orgTreeSelectedIds = new HashSet<String>();
    if (orgTreeSelectedNodeIdsJson != null) {
      orgTreeSelectedIds = SerializationUtils.fromJsonString(orgTreeSelectedNodeIdsJson, Set.class);
    }
    // Unchecking removes only this node. Checking adds every id the tree currently reports as
    // checked.
    if (checked == false) {
      orgTreeSelectedIds.remove(nodeId);
    } else {
      List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
      for (String id : checkedNodeIds) {
        orgTreeSelectedIds.add(id);
      }

    }
    this.getPageCache().put(orgTreeSelNodesCacheKey, SerializationUtils.toJsonString(orgTreeSelectedIds));
  }

  public boolean checkSelOrgTreeNode(TreeView tv, String nodeId, String orgViewType) {
    String errMsgNotExist = null;
    String orgdataCacheKey = null;
    if (orgViewType.equals("01")) {
      errMsgNotExist = ResManager.loadKDString("视图中不存在该行政组织。", "AdministratorEditPlugin_51", "bos-permission-formplugin");
      orgdataCacheKey = "_AdminOrgDatas";
    } else if (orgViewType.equals("15")) {
      errMsgNotExist = ResManager.loadKDString("视图中不存在该业务单元。", "AdministratorEditPlugin_52", "bos-permission-formplugin");
      orgdataCacheKey = "_orgDatas";
    }

    Map<String, Object> map = OrgServiceHelper.getOrgLongProperty(orgViewType, Long.parseLong(nodeId));
    if (map != null && map.size() > 0) {
      List<String> orgDatas = new ArrayList<>();
      String adminId = (String) this.getModel().getValue("admintreefocus");
      // The org list is cached per admin, for example "123_AdminOrgDatas" for admin 123.
      String orgDataStr = this.getPageCache().get(adminId + orgdataCacheKey);
      if (StringUtils.isNotEmpty(orgDataStr)) {
        orgDatas = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
      } else {
        if (StringUtils.isNotEmpty(adminId)) {
          orgDatas = this.queryOrgLongNumberByAdmin(adminId, orgViewType);
        }
      }
      List<TreeNode> nodeList = new ArrayList<>();
      for (String orgData : orgDatas) {
          // Cached entries have the form id_split_name_split_longnumber. Entries without the third
          // part cannot be matched and are skipped.
          String[] orgDataArr = orgData.split("_split_");
          if (orgDataArr.length < 3) {// 如果从缓存获得orgData，并且没有行政组织的长编码
              continue;
          }
          Object number = orgDataArr[2];
        // The "!" suffix limits matches to strict descendants. For node number "A01", "A01!B02"
        // matches, while "A01" itself and "A010!X" do not.
        if (number != null && number.toString().startsWith(map.get("number") + "!")) {
          TreeNode treeNode = new TreeNode("-1", orgData.split("_split_")[0], orgData.split("_split_")[1]);

          nodeList.add(treeNode);
        }
      }

      tv.checkNodes(nodeList);
      // This returns true whenever the node exists in the view, even if no descendant was checked.
      return true;
    }
    this.getView().showTipNotification(errMsgNotExist, 7000);
    return false;
  }

  public void selTreeNodeCheckAtRoot(TreeView tv, String orgViewType) {
    String treeCacheKey = "";
    String orgCacheKeySuffix = "";
    if (orgViewType.equals("15")) {
      treeCacheKey = "orgTreeSelectedNodeIds";
      orgCacheKeySuffix = "_orgDatas";
    } else if (orgViewType.equals("01")) {
      treeCacheKey = "AdminOrgTreeSelectedNodeIds";
      orgCacheKeySuffix = "_AdminOrgDatas";
    }

    String orgTreeSelectedNodeIdsJson = this.getPageCache().get(treeCacheKey);

    Set<String> orgTreeSelectedIds = new HashSet<String>(1000);
    if (StringUtils.isNotEmpty(orgTreeSelectedNodeIdsJson)) {
      orgTreeSelectedIds = SerializationUtils.fromJsonString(orgTreeSelectedNodeIdsJson, Set.class);
    }

    List<String> orgDatas = new ArrayList<>();

    String adminId = (String) this.getModel().getValue("admintreefocus");
    String orgDataStr = this.getPageCache().get(adminId + orgCacheKeySuffix);
    if (StringUtils.isNotEmpty(orgDataStr)) {
      orgDatas = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
    } else {
      if (StringUtils.isNotEmpty(adminId)) {
        // The view type is chosen from the cache key, which was set from orgViewType above.
        if ("orgTreeSelectedNodeIds".equals(treeCacheKey)) {
          orgDatas = queryOrgLongNumberByAdmin(adminId, "15");
        } else if ("AdminOrgTreeSelectedNodeIds".equals(treeCacheKey)) {
          orgDatas = queryOrgLongNumberByAdmin(adminId, "01");
        }
      }
    }

    List<TreeNode> nodes = new ArrayList<>(orgDatas.size());
    // Each entry must contain at least id and name separated by "_split_". Unlike
    // checkSelOrgTreeNode, no length check is made here.
    for (String orgData : orgDatas) {
      TreeNode treeNode = new TreeNode("-1", String.valueOf(orgData.split("_split_")[0]), orgData.split("_split_")[1]);
      orgTreeSelectedIds.add(orgData.split("_split_")[0]);
      nodes.add(treeNode);
    }

    tv.checkNodes(nodes);

    // The admin's org ids are merged into the existing selection, never replacing it.
    this.getPageCache().put(treeCacheKey, SerializationUtils.toJsonString(orgTreeSelectedIds));
  }

  
  // 根节点默认是勾选状态
  public void orgTreeNodeCheckAtRoot(TreeView tv, String treeNodeCacheKey) {
    String orgTreeRootCache = this.getPageCache().get(treeNodeCacheKey);
    if (StringUtils.isNotEmpty(orgTreeRootCache)) {
      TreeNode rootOrgNode = SerializationUtils.fromJsonString(orgTreeRootCache, TreeNode.class);
      if (rootOrgNode != null) {
        // 非虚拟行政组织节点，单独处理
        if (!rootOrgNode.getId().equals("-1")) {
          tv.checkNode(rootOrgNode);
          tv.treeNodeCheck(rootOrgNode.getParentid(), rootOrgNode.getId(), Boolean.TRUE);
        }
        // 若是虚拟行政组织节点，直接获取子节点进行勾选
        else {
          List<TreeNode> childNodes = rootOrgNode.getChildren();
          if (childNodes != null && !childNodes.isEmpty()) {
            tv.checkNodes(childNodes);
            for (int i = 0; i < childNodes.size(); i++) {
              TreeNode childNode = childNodes.get(i);
              tv.treeNodeCheck(childNode.getParentid(), childNode.getId(), Boolean.TRUE);
            }
          }
        }
      }
    }
  }
  

  private void checkOrgTreeNode(TreeView tv, String nodeId, String orgViewType) {
    String orgChildNodesCacheKey = null;
    String orgRootNodeCacheKey = null;
    String orgSelNodeIdCacheKey = null;
    String adminId = (String) this.getModel().getValue("parent");
    if (orgViewType.equals("15")) {
      orgChildNodesCacheKey = "orgTreeNodeIds";
      orgRootNodeCacheKey = "orgTreeRoot";
      orgSelNodeIdCacheKey = "orgTreeSelectedNodeIds";
    } else if (orgViewType.equals("01")) {
      orgChildNodesCacheKey = "AdminOrgTreeNodeIds";
      orgRootNodeCacheKey = "AdminOrgTreeRoot";
      orgSelNodeIdCacheKey = "AdminOrgTreeSelectedNodeIds";
      adminId = this.getSuitableAdminId(adminId);
    }
    String orgTreeNodeIdsJson = this.getPageCache().get(orgChildNodesCacheKey);

    Set<String> ids = new HashSet<String>(1000);
    if (StringUtils.isNotEmpty(orgTreeNodeIdsJson)) {
      ids = SerializationUtils.fromJsonString(orgTreeNodeIdsJson, Set.class);
    }
    // getOrgChildrenTreeData returns null when nodeId is not in the default view, and the size()
    // call below then throws.
    List<Map<String, String>> childrenTreeDatas =
        this.getOrgChildrenTreeData(new ArrayList<Map<String, String>>(), Long.parseLong(nodeId), adminId,
            this.getAdminTypeStr(), orgViewType);
    // The root must already be cached under orgRootNodeCacheKey, since treeRootFromCache is used
    // without a null check.
    TreeNode treeRootFromCache =
        SerializationUtils.fromJsonString(this.getPageCache().get(orgRootNodeCacheKey), TreeNode.class);
    List<TreeNode> forAddTreeNodes = new ArrayList<>(childrenTreeDatas.size());
    List<TreeNode> nodes2Check = new ArrayList<>(childrenTreeDatas.size());
    for (Map<String, String> childTreeDataMap : childrenTreeDatas) {
      TreeNode childNode = new TreeNode(childTreeDataMap.get("parentid"), childTreeDataMap.get("id"), childTreeDataMap.get("name"));
      
      // 缓存中存在此节点时不进行任何操作
      TreeNode treeNode = treeRootFromCache.getTreeNode(childTreeDataMap.get("id"), 100);
      if (treeNode == null) {
          // A child is attached to the cached tree only if its parent is already there. Otherwise
          // it is still sent to the view but stays out of the cached root.
          TreeNode addChildNode = treeRootFromCache.getTreeNode(childTreeDataMap.get("parentid"), 100);
          if (addChildNode != null) {
              addChildNode.addChild(childNode);
              // An isleaf value of "false" or "0" gets an empty child list so the node can be
              // expanded later.
              if ("false".equals(childTreeDataMap.get("isleaf")) || "0".equals(childTreeDataMap.get("isleaf"))) {
                  childNode.setChildren(new ArrayList<TreeNode>());
              }
          }
      }
      
      forAddTreeNodes.add(childNode);
      nodes2Check.add(childNode);
      ids.add(childNode.getId());
    }
    tv.addNodes(forAddTreeNodes);
    tv.checkNodes(nodes2Check);

    // The same id set is written both as the selected ids and as the known child-node ids.
    this.getPageCache().put(orgSelNodeIdCacheKey, SerializationUtils.toJsonString(ids));
    this.getPageCache().put(orgRootNodeCacheKey, SerializationUtils.toJsonString(treeRootFromCache));
    this.getPageCache().put(orgChildNodesCacheKey, SerializationUtils.toJsonString(ids));
  }

  public List<Map<String, String>> getOrgChildrenTreeData(final List<Map<String, String>> orgTreeData,
      final long parentid, final String adminId, final String adminTypeValue, final String orgViewType) {
    final String langName = RequestContext.get().getLang().name();
    String entryTableName = "";
    String entryKeyField = "";
    String orgViewTypeValue = "";
    // Form view code "01" maps to view id 1 in the tables, and "15" maps to 15. Any other code
    // leaves the table names empty.
    if (orgViewType.equals("01")) {
      entryTableName = "t_perm_adminorgentry";
      entryKeyField = "fadminorgId";
      orgViewTypeValue = "1";
    } else if (orgViewType.equals("15")) {
      entryTableName = "t_perm_adminbizentry";
      entryKeyField = "fbizorgId";
      orgViewTypeValue = "15";
    }
    DynamicObject parentOrg = BusinessDataServiceHelper.loadSingle("bos_org_structure", "longnumber", new QFilter[] {
        new QFilter("view.isdefault", "=", "1"), new QFilter("view", "=", Long.valueOf(orgViewTypeValue)),
        new QFilter("org.id", "=", Long.valueOf(parentid)) });
    // A null return means the parent is not in the default view. Callers must handle it.
    if (parentOrg == null) {
      return null;
    }
    
    // 虚拟管理员下不需要考虑管理员与行政组织的关联关系
    StringBuilder sqlBuilder = new StringBuilder();
    sqlBuilder.append(
        " select DISTINCT os.FORGID org,orgl.fname name,os.fparentid parent,os.fisleaf isleaf, os.FLONGNUMBER longnumber ");
    sqlBuilder.append(" from t_org_structure os ");
	 // A virtual admin skips the admin-entry joins and the pa.fid filter, so it sees every
	 // unfrozen descendant.
	 if (!(isVirtualAdmin(adminId))) {
			  sqlBuilder.append(" left join ").append(entryTableName).append(" pae on pae.")
					  .append(entryKeyField).append(" = os.FORGID ");
	 	     sqlBuilder.append(" left join t_perm_admin pa on pa.fid = pae.fid "); 
	 }
    sqlBuilder.append(" left join t_org_org torg on (torg.fid = os.FORGID and torg.fenable = '1') ");
    sqlBuilder.append(" inner join t_org_org_l orgl on (orgl.fid = torg.fid and orgl.flocaleid = '").append(langName)
        .append("') ");
    sqlBuilder.append(" where os.FVIEWID ='").append(orgViewTypeValue).append("' and os.FLONGNUMBER like  ? ")
        .append(" and os.fisfreeze = '0' ");
    
    if (!(isVirtualAdmin(adminId))) {
    	sqlBuilder.append(" and pa.fid = ? ");
    }
    
    // Sorting by long number puts each parent before its descendants, because a prefix sorts
    // before its "!" extensions. checkOrgTreeNode relies on this to find a parent already attached
    // when it adds a child.
    sqlBuilder.append(" order by longnumber ");
    // Parameter order follows the placeholders: the long-number pattern is always first and the
    // admin id second. The admin id is present only for non-virtual admins.
    SqlParameter[] params = null;
    if (!(isVirtualAdmin(adminId))) {
    	params = new SqlParameter[2];
    	params[1] = new SqlParameter(":pa.fid", Types.VARCHAR, (Object)adminId);
    } else {
    	params = new SqlParameter[1];
    } 
    { params[0] = new SqlParameter(":os.FLONGNUMBER", Types.VARCHAR, parentOrg.getString("longnumber") + "!%"); }
    
    DB.query(DBRoute.basedata, sqlBuilder.toString(), params, new ResultSetHandler<Map<String, String>>() {

      @Override
      public Map<String, String> handle(ResultSet rs) throws KDException {
        try {
          while (rs.next()) {
            Map<String, String> map = new HashMap<String, String>();
            // Rows with a null or empty org are dropped before mapping.
            if (rs.getString("org") == null
                || (rs.getString("org") != null && StringUtils.isEmpty(rs.getString("org")))) {
              continue;
            }
            map.put("id", rs.getString("org") == null ? "0" : rs.getString("org"));
            map.put("name", rs.getString("name") == null ? "" : rs.getString("name"));
            map.put("parentid", rs.getString("parent") == null ? "0" : rs.getString("parent"));
            map.put("isleaf", rs.getString("isleaf"));
            orgTreeData.add(map);
          }
          // Results are collected into the caller's orgTreeData, which this method returns. The
          // handler's own return value is unused.
          return null;
        } catch (SQLException e) {
          throw new KDException(e, BosErrorCode.sQL, String.format("Error:%s", e.getMessage()));
        }
      }
    });
    return orgTreeData;
  }

  
  private void updateDelIdsCache(Set<String> ids, boolean isToDelete, String toDelCacheKey) {
      String toDeleteIdsJson = this.getPageCache().get(toDelCacheKey);// 缓存中存储的待删除节点ID
      Set<Object> toDeletegIdSet = new HashSet<>();
      if (StringUtils.isNotEmpty(toDeleteIdsJson)) {
          toDeletegIdSet = SerializationUtils.fromJsonString(toDeleteIdsJson, Set.class);
      }
      
      boolean idsChanged = false;
      if(isToDelete) {
          idsChanged = toDeletegIdSet.addAll(ids);
      } else {
          idsChanged = toDeletegIdSet.removeAll(ids);
      }
      // The cache is rewritten only when the set actually changed.
      if(idsChanged) {
          this.getPageCache().put(toDelCacheKey, SerializationUtils.toJsonString(toDeletegIdSet));
      }
  }
  
  private void updateAddIdsCache(Set<String> ids, boolean isToAdd, String cacheKey) {
      String toAddIdsJson = this.getPageCache().get(cacheKey);
      Set<Object> toAddIdSet = new HashSet<>();
      if(StringUtils.isNotEmpty(toAddIdsJson)) {
          toAddIdSet = SerializationUtils.fromJsonString(toAddIdsJson, Set.class);
      }
      
      boolean idsChanged = false;
      if (isToAdd) {
          idsChanged = toAddIdSet.addAll(ids);
      } else {
          idsChanged = toAddIdSet.removeAll(ids);
      }
      // The cache is rewritten only when the set actually changed.
      if (idsChanged) {
          this.getPageCache().put(cacheKey, SerializationUtils.toJsonString(toAddIdSet));
      }
  }
  
  /**
   * 初始化管理员树
   * @param isClick 是否触发当前管理员节点的点击
   * @return 
   */
  private boolean initSuperAdminTree(final boolean isClick) {
      final QFilter adminTypeFilter = this.getAdminTypeFilter();
      final String userId = RequestContext.get().getUserId();
      TreeView adminTree  = this.getView().getControl("administratortree");
      adminTree.deleteAllNodes();
	  
	  // Type "10" marks the root admin. A load failure or missing record aborts tree building with
	  // an error message.
	  QFilter superadministratorfilter=new QFilter("type", "=","10");		  //根管理员，只能有一个
	  DynamicObject superAdmin = null;
      try {
    	  superAdmin = BusinessDataServiceHelper.loadSingle("perm_admin", "id, user", new QFilter[] {adminTypeFilter,superadministratorfilter});
	} catch (Exception e) {
		this.getView().showErrorNotification(ResManager.loadKDString("未找到根管理员，请修复数据记录！", "AdministratorEditPlugin_84", "bos-permission-formplugin"));
		logger.error("initSuperAdminTree方法通过loadSingleFromCache查询根管理员出现异常", e);
		return false;
	}
      
	  if(superAdmin == null) {
		  this.getView().showErrorNotification(ResManager.loadKDString("未找到根管理员，请修复数据记录！", "AdministratorEditPlugin_84", "bos-permission-formplugin"));
		  return false;
	  }
	  this.getPageCache().put("superAdminId", superAdmin.getString("id"));
	  
	  DynamicObject curAdmin = null;
	  // If the current user owns the root admin record, that record is reused as the current
	  // admin.
	  if (!superAdmin.getString("user_id").equals(userId)) {
		  try {
			  curAdmin = BusinessDataServiceHelper.loadSingle("perm_admin", "id, user, parent", new QFilter[] {adminTypeFilter,new QFilter("user", "=", Long.valueOf(userId))});
		} catch (Exception e) {
			logger.error("initSuperAdminTree方法通过loadSingleFromCache查询当前管理员出现异常", e);
			this.getView().showErrorNotification(ResManager.loadKDString("未找到当前管理员记录，请修复数据记录！", "AdministratorEditPlugin_85", "bos-permission-formplugin"));
			return false;
		}
		  if(curAdmin == null) {
			  this.getView().showErrorNotification(ResManager.loadKDString("未找到当前管理员记录，请修复数据记录！", "AdministratorEditPlugin_85", "bos-permission-formplugin"));
			  return false;
		  }
	  } else {
		  curAdmin = superAdmin;
	  }
	  
	  TreeNode rootNode = new TreeNode();
	  DynamicObject superAdminUser = (DynamicObject) superAdmin.get("user");
	  rootNode.setParentid("");
	  rootNode.setId(superAdmin.getString("id"));
	  rootNode.setText(superAdminUser.getString("name"));
	  rootNode.setIsOpened(true);
	  rootNode.setData(superAdminUser.getLong("id"));
	
	  TreeNode curAdminNode = null;
	  
	  // This reference comparison works because curAdmin was assigned superAdmin itself when the
	  // user is the root admin.
	  if(curAdmin != superAdmin) {
		  // 如果当前用户本身不是根管理员
		  DynamicObject curAdminUser = curAdmin.getDynamicObject("user");
		  curAdminNode = new TreeNode(superAdmin.getString("id"), curAdmin.getString("id"), curAdminUser.getString("name"));
		  curAdminNode.setIsOpened(true);
		  curAdminNode.setData(curAdminUser.getLong("id"));
		  // The current admin's parent is stored in the "parent" field, which checkOrgTreeNode
		  // reads as the admin id.
		  if(curAdmin.getDynamicObject("parent") != null && curAdmin.getDynamicObject("parent").getPkValue() != null){
			  String parentid = curAdmin.getDynamicObject("parent").getPkValue().toString();
		      this.getModel().setValue("parent",parentid);
		  }
		  
		  rootNode.addChild(curAdminNode);
	  }
	  
	  // Only the current admin's direct children are listed. A non-root admin therefore sees root,
	  // then self, then children, without any siblings.
	  Set<Map<String, String>> datas = this.getAdminisByParentId(curAdmin.getString("id"));
	  Iterator<Map<String, String>> nodeInfo = datas.iterator();
	  while (nodeInfo.hasNext()) {
		  TreeNode newNode = new TreeNode();
		  Map<String, String> nodeData = nodeInfo.next();
		  newNode.setParentid(curAdmin.getString("id"));// 上级节点
		  newNode.setId(nodeData.get("id"));
		  newNode.setText(nodeData.get("name"));
		  if ("false".equals(nodeData.get("isleaf")) || "0".equals(nodeData.get("isleaf"))) {
			  // 判断该节点是否叶子节点
			  newNode.addChildren(new ArrayList<TreeNode>());
		  }
		  newNode.setExpend(true);
		  if(curAdmin != superAdmin) {
		      curAdminNode.addChild(newNode);
		  } else {
			  rootNode.addChild(newNode);
		  }
	  }
	  adminTree.addNode(rootNode);
	  adminTree.focusNode(rootNode);
	  IPageCache pageCache = this.getPageCache();
	  // The built tree is cached as JSON under "adminTreeRootCache" for later lookups.
	  pageCache.put("adminTreeRootCache", SerializationUtils.toJsonString(rootNode));
	  if(isClick) {
		  // The click targets the current admin's node, which is the root itself only for the root
		  // admin.
		  adminTree.treeNodeClick("", curAdmin.getString("id"));
	  }
	  return true;
  }
}
