/*
 * Holds the shared logic of a permission-assignment form that shows trees of function, field and
 * data permissions, and keeps edits in the page cache until they are saved. initialVariable binds
 * the tree controls and wraps the page cache in PermPageCacheUtil, which every later method reads
 * and writes. Field permissions move from the cached map keyed by "entityNum@appId" into the
 * "list_fieldperm" grid, back into the cache on each checkbox change, and into perm_fieldperm rule
 * rows through saveFieldPermObj. Data permissions move from the cache or the database into the
 * "filtergrid_dataperm" grid, and on focus change they are compared with the cache and tagged with
 * status codes. Per-organisation lists of entity keys that have a setting drive which cloud nodes
 * refreshPermTreeView shows. Many protected methods here are empty or return defaults, so the
 * flows end early unless those methods carry real bodies.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.enumeration.PermTreeLevel;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.formplugin.util.PermPageCacheUtil;
import kd.bos.permission.formplugin.util.PermTreeUtil;
import kd.bos.permission.formplugin.util.UserFuncPermTreeUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * State lives in fields because each form event builds a fresh plugin call. The tree views and the
 * cache wrapper must be set by initialVariable before any handler reads them.
 */
public class AssignPermPlugin extends AbstractFormPlugin {
    private static final String VALUE_FALSE = "false";
	protected AllFuncPermTreeUtil allFuncPermTreeUtil = null;
    /**
     * None of the tree helper fields are assigned in this class. refreshPermTreeView and
     * checkAndUpdateDataPermStatus test userFuncPermTreeUtil for null before use.
     * fillFieldPermListByEntityCache and delFieldPermListByEntityCache call it directly, so they
     * need it to be set.
     */
    protected UserFuncPermTreeUtil userFuncPermTreeUtil = null;
    protected AllFuncPermTreeUtil dataRuleTreeUtil = null;
	protected TreeNode allFuncPermTree = null;
    protected TreeView allFuncPermTreeView = null;
    protected TreeView funcPermTreeView = null;
    protected TreeView fieldPermTreeView = null;
    protected TreeView dataPermTreeView = null;
    protected TreeView dataRuleTreeView = null;
    /**
     * Gates refreshFilterGrid and clearDataPermFilterGrid. While it stays false, both return at
     * once and the data-permission filter grid is never touched.
     */
    protected boolean hasEnableOldDataRule = false;

	protected String entityIdKey = null;
	protected String permItemIdKey = null;

    protected String langStr = null;
	
	/**
	 * Created anew in each initialVariable call around getPageCache(). Until that runs it is null,
	 * and every cache read or write in this class would fail.
	 */
	protected PermPageCacheUtil permPageCacheUtil = null;

    protected String pageCacheSetFieldPermKey = null;
    protected String pageCacheSetDataPermKey = null;

    /**
     * Builds a per-organisation cache key for the list of entity keys that have field permissions.
     * For example, orgId "100" gives "pageCache_hasSetFieldPerm_100". Null, empty, "-1" and "null"
     * all fall back to the shared key. "null" matters because String.valueOf on a null Long yields
     * that text.
     */
    public String getPageCacheSetFieldPermKey(String orgId) {
        if (StringUtils.isNotEmpty(orgId) && !"-1".equals(orgId) && !"null".equals(orgId)) {
            return "pageCache_hasSetFieldPerm_" + orgId;
        } else {
            return "pageCache_hasSetFieldPerm";
        }
    }

    /**
     * Skipped for the special-user view. Otherwise it caches, as JSON under
     * "pageCache_adminChargeApp", the apps that the current user administers. It writes nothing
     * when that list is null or empty, so an earlier value stays in the cache.
     */
    protected void loadSomeInfoToPageCache() {
        //为特定用户显示时不处理
        String showFormSpecial = (String)this.getView().getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
        if ("true".equals(showFormSpecial)) {
            return;
        }

        Long adminUserId = Long.valueOf(RequestContext.get().getUserId());
        List<String> adminChargeApps = PermissionServiceHelper.getAdminChargeApps(adminUserId);
        if (adminChargeApps != null && !adminChargeApps.isEmpty()) {
            permPageCacheUtil.put("pageCache_adminChargeApp", SerializationUtils.toJsonString(adminChargeApps));
        }
    }

    /**
     * Same key rule as getPageCacheSetFieldPermKey, but for the list of entity keys that have data
     * permissions. orgId "100" gives "pageCache_hasSetDataPerm_100".
     */
    public String getPageCacheSetDataPermKey(String orgId) {
        if (StringUtils.isNotEmpty(orgId) && !"-1".equals(orgId) && !"null".equals(orgId)) {
            return "pageCache_hasSetDataPerm_" + orgId;
        } else {
            return "pageCache_hasSetDataPerm";
        }
    }

	@Override
	public void initialize() {
		super.initialize();

        // initialVariable must run first because it creates permPageCacheUtil and binds the tree
        // views that the other methods of this class read.
        initialVariable();

		addListener();

        initializeDataPermCache();
	}

    /**
     * A non-empty "formShowParm_show_unableInfo" cancels the opening and shows that text as the
     * message. The special-user flag skips this check entirely.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        //为特定用户显示时不需要拦截
        String showFormSpecial = (String)e.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
        if ("true".equals(showFormSpecial)) {
            return;
        }

        //传入了不可显示的提示信息时，取消打开并弹出提示
        String unableShowInfo = (String)e.getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
        if (StringUtils.isNotEmpty(unableShowInfo)) {
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
            return;
        }
    }

	/**
	 * langStr is only filled when empty, so a value already set is kept. The five tree controls
	 * are looked up by fixed keys, and the cache wrapper is rebuilt on each call.
	 */
	protected void initialVariable() {
        if (StringUtils.isEmpty(langStr)) {
            //当前语种
            langStr = RequestContext.get().getLang().toString();
        }

		allFuncPermTreeView = (TreeView) this.getControl("tree_allfunctionperm");
		funcPermTreeView = (TreeView) this.getControl("tree_funcperm");
        fieldPermTreeView = (TreeView)this.getControl("tree_fieldperm");
        dataPermTreeView = (TreeView) this.getControl("tree_dataperm");
        dataRuleTreeView = (TreeView)this.getControl("tree_datarule");
        permPageCacheUtil = new PermPageCacheUtil(getPageCache());

        // The app number is copied from the show parameter into the page cache only when the cache
        // has none. Once it is cached, later requests keep the cached value even if the parameter
        // changes.
        String filterAppNumCache = permPageCacheUtil.get("FormShowParam_appNum");
        String filterAppNumFromFsp = (String)this.getView().getFormShowParameter().getCustomParam("FormShowParam_appNum");
        //缓存中没有值，但是fsp中有值
        if (StringUtils.isEmpty(filterAppNumCache) && StringUtils.isNotEmpty(filterAppNumFromFsp)) {
            permPageCacheUtil.put("FormShowParam_appNum", filterAppNumFromFsp);
        }
    }

    /**
     * Returns an empty array in this class, so callers receive no function-permission records.
     */
    protected DynamicObject[] loadFuncPermInfo(String objId) {
        return new DynamicObject[0];
    }

    protected void loadPermInfo() {

	}

    /**
     * Works on a deep copy, so rightTree is left intact. Every node whose id contains "#entity"
     * loses its children, which stops the left tree at business-object level.
     */
    protected TreeNode createLeftPermTree(TreeNode rightTree) {

        //生成一个新的可以被修改的TreeNode对象
        TreeNode leftTree = PermTreeUtil.copyNewTreeNode(rightTree);

        leftTree.iterate(PermTreeUtil.RECURSIVE_MAXLEVEL,(n)->{
            String nodeId = n.getId();
            if(nodeId.contains("#entity")){
                n.setChildren(null);
            }
        });
        return leftTree;
    }

    private void iterCheckedNodeList(TreeNode previousNode, Iterator<Map<String, Object>> iter, List<TreeNode> checkedNodeList) {
        while (iter.hasNext()) {
            Map<String, Object> mapInfo = iter.next();
            String id = (String)mapInfo.get("id");
            String parentid = (String)mapInfo.get("parentid");
            String text = (String)mapInfo.get("text");
            boolean isParent = (Boolean)mapInfo.get("isParent");

            TreeNode curNode = new TreeNode(parentid, id, text, isParent);
            if (previousNode.getId().equals(parentid)) {
                previousNode.getChildren().add(curNode);
            } else {
                checkedNodeList.add(curNode);
                //向下递推
                iterCheckedNodeList(curNode, iter, checkedNodeList);
            }
        }
    }

    /**
     * Expands the parent of each given node rather than the node itself, so the nodes become
     * visible without opening their own subtrees.
     */
    protected void expandSpecNodes(TreeView tv, List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            tv.expand(node.getParentid());
        }
    }

    /**
     * Returns a new list without nodes whose id contains the FIFTH level name; the input list is
     * not changed. Null or empty input gives a new empty list.
     */
    protected List<TreeNode> trimAddNodeListForExpand(List<TreeNode> forAddNodelist) {
        if (forAddNodelist == null || forAddNodelist.size() == 0) {
            return new ArrayList<>();
        }

        List<TreeNode> copyList1 = new ArrayList<>(forAddNodelist.size());
        for (TreeNode treeNode : forAddNodelist) {
            copyList1.add(treeNode);
        }

        Iterator<TreeNode> iterator = copyList1.iterator();
        while (iterator.hasNext()) {
            TreeNode treeNode = iterator.next();
            String nodeId = treeNode.getId();
            if (nodeId.contains(PermTreeLevel.FIFTH.toString())) {
                //移除第五级节点
                iterator.remove();
            }
        }

        return copyList1;
    }

    /**
     * Drops every node that lies inside another node of the same list, so only the outermost nodes
     * are kept for display. For example, [A, B, C] where B sits under A gives [A, C]. The input
     * list is not changed.
     */
    protected List<TreeNode> trimAddNodeListForShow(List<TreeNode> forAddNodelist) {
        if (forAddNodelist == null || forAddNodelist.size() == 0) {
            return new ArrayList<>();
        }

        int forAddNodeListSize = forAddNodelist.size();

        Set<Integer> forDelIndex = new HashSet<>(forAddNodeListSize);
        // Each pair is tested both ways, searching down to one level below FIFTH. If i contains j,
        // j is marked; otherwise, if j contains i, i is marked and the inner loop stops, because i
        // is already going to be removed.
        for (int i = 0; i <= forAddNodeListSize - 1; i++) {
            for (int j = i + 1; j < forAddNodelist.size(); j++) {
                TreeNode result = forAddNodelist.get(i).getTreeNode(forAddNodelist.get(j).getId(), PermTreeLevel.FIFTH.getIntLevel() + 1);
                if (result != null) {
                    //第i个节点包含第j个节点，把被包含的节点加入删除列表中
                    forDelIndex.add(j);
                } else {
                    TreeNode result2 = forAddNodelist.get(j).getTreeNode(forAddNodelist.get(i).getId(), PermTreeLevel.FIFTH.getIntLevel() + 1);
                    if (result2 != null) {
                        //第j个节点包含第i个节点，把被包含的节点加入删除列表中
                        forDelIndex.add(i);
                        break;
                    }
                }
            }
        }

        // The marked indices refer to positions in the original list. The copy is walked with a
        // counter that advances on every element, including removed ones, so the positions keep
        // matching.
        List<TreeNode> copyList = new ArrayList<>(forAddNodeListSize);
        for (TreeNode treeNode : forAddNodelist) {
            copyList.add(treeNode);
        }
        int i  = 0;
        Iterator<TreeNode> iterator = copyList.iterator();
        while (iterator.hasNext()){
            iterator.next();
            if (forDelIndex.contains(i)){
                //移除树中包含的节点
                iterator.remove();
            }
            i++;
        }

        return copyList;
    }

    //按照节点级别进行排序,正序排序
    protected void sortAddNodeList(List<TreeNode> forAddNodelist) {
        forAddNodelist.sort(new Comparator<TreeNode>() {
            @Override
            public int compare(TreeNode node1, TreeNode node2) {
                String node1Id = node1.getId();
                String node2Id = node2.getId();

                // The level is whatever follows the first '#' in the id. findPermTreeLevel maps it
                // to an int level, and the difference of the two levels gives an ascending order.
                // A node whose level is lower therefore comes first.
                String strLevel1 = node1Id.substring(node1Id.indexOf('#') + 1, node1Id.length());
                String strLevel2 = node2Id.substring(node2Id.indexOf('#') + 1, node2Id.length());

                PermTreeLevel level1 = PermTreeLevel.findPermTreeLevel(strLevel1);
                PermTreeLevel level2 = PermTreeLevel.findPermTreeLevel(strLevel2);

                return (level1.getIntLevel() - level2.getIntLevel());
            }
        });
    }

    protected void addListener() {

    }

    protected void refreshFilterGridByTreeNodeClick(String previousFocusNodeId, Long orgId) {
    }

    /**
     * 根据entityKey从缓存中读取数据，并填充到数据实体FieldPerm中
     * @param entityKey：业务对象键值
     * @param info：字段权限数据
     */
    protected void fillFieldPermListByInfo(String entityKey, Map<String,List<Map<String,String>>> info){

        // info maps an entity key such as "entityNum@appId" to rows of field settings. Null or
        // blank keys, an empty map or a missing entry leave the grid unchanged. The rows are
        // appended between beginInit and endInit, and the grid is refreshed once at the end.
        if(StringUtils.isEmpty(entityKey)){
            return;
        }

        if(info != null && info.size() > 0){

            List<Map<String,String>> fieldPermList = info.get(entityKey);

            if(fieldPermList != null){
                this.getModel().beginInit();

                for(Map<String,String> rowMap : fieldPermList){
                    String rowCondition = rowMap.get("fieldperm_rowcondition");

                    boolean allowQuery = false;
                	boolean allowEdit = false;

                    // Row condition "10" ticks both not-allow boxes, "20" ticks only
                    // not-allow-edit, and any other value such as "0" ticks neither. Despite their
                    // names, these locals feed the not-allow columns.
                    allowQuery = "10".equals(rowCondition);
                    allowEdit =  "10".equals(rowCondition)  || "20".equals(rowCondition);

            		//插入实体行
                    int curIndex = this.getModel().createNewEntryRow("list_fieldperm");

                    this.getModel().setValue("fieldperm_entryid", rowMap.get("fieldperm_entryid"), curIndex);
                    this.getModel().setValue("fieldperm_fieldnum", rowMap.get("fieldperm_fieldnum"), curIndex);
                    this.getModel().setValue("fieldperm_fieldname", rowMap.get("fieldperm_fieldname"), curIndex);
                    this.getModel().setValue("fieldperm_not_allow_query",allowQuery , curIndex);
                    this.getModel().setValue("fieldperm_not_allow_edit",allowEdit, curIndex);
                    this.getModel().setValue("fieldperm_rowcondition", rowCondition, curIndex);

                    //根据查询禁用的条件设置禁用状态
                    if("10".equals(rowCondition)){
                        this.getView().setEnable(false, curIndex, "fieldperm_not_allow_edit");
                    }
                    else{
                        this.getView().setEnable(true, curIndex, "fieldperm_not_allow_edit");
                    }
                }

                this.getModel().endInit();
                this.getView().updateView("list_fieldperm");
            }
        }
    }

    /**
     * 将字段权限数据序列化后写入页面缓存
     * @param info:字段权限数据
     */
    protected void setFieldPermInfoToCache(Map info){
        // Stores the whole field-permission map as JSON under "fieldPermCache". A null or empty
        // map is not written, so the cache keeps its previous content.
        if(info != null && info.size() > 0){
            permPageCacheUtil.put("fieldPermCache", SerializationUtils.toJsonString(info));
        }
    }

    protected TreeNode initialAssignedFuncPermTree() {
        return null;
    }

    /**
     * Flips the Boolean field "datachangeflag", so each call produces a real value change on the
     * model. The field must already hold a non-null Boolean, because the value is unboxed.
     */
    protected void recordDataChangeFlag() {
        Boolean ifDataChanged = (Boolean)this.getModel().getValue("datachangeflag");
        this.getModel().setValue("datachangeflag", !ifDataChanged);
    }

    /**
     * Replaces everything in the named tree control with the single node tn and expands tn. The
     * control itself is returned to the caller.
     */
    protected TreeView showTreeView(String treeKey, TreeNode tn) {

        TreeView tv = (TreeView) this.getControl(treeKey);

        tv.deleteAllNodes();

        tv.addNode(tn);

        tv.expand(tn.getId());

        return tv;
    }

    protected void loadBaseInfo() {
	}

    /**
     * cacheKey may carry a "$" suffix. For example, "tree_fieldperm$100" resolves to the control
     * "tree_fieldperm". It returns {appId, entityNum} only when that tree's focused node id
     * contains "#entity"; otherwise it returns null.
     */
    protected String[] getFocusEntityInfo(String cacheKey) {

        String treeKey = null;

        if (cacheKey.indexOf('$') != -1) {
            treeKey = cacheKey.substring(0, cacheKey.indexOf('$'));
        } else {
            treeKey = cacheKey;
        }

        TreeView tv = (TreeView) this.getControl(treeKey);
        String nodeId = tv.getTreeState().getFocusNodeId();

        if (nodeId != null && nodeId.contains("#entity")) {

            String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(nodeId);
            String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(nodeId);

            return new String[]{appId, entityNum};
        }

        return null;
    }

    /**
     * Collects the keys "entityNum@appId" of every entity node in the cached node map. With
     * "x$100" it reads the map "nodeMap" for org 100. Without "$" it reads "nodeMap$" plus the
     * function tree key, with no org. A non-numeric suffix makes Long.parseLong throw
     * NumberFormatException.
     */
    protected List<String> getAllEntityKey(String cacheKey) {

        String strOrgId = null;

        if (cacheKey.contains("$")) {
            strOrgId = cacheKey.substring(cacheKey.indexOf('$') + 1);
        }

        Long orgId = strOrgId != null ? Long.valueOf(Long.parseLong(strOrgId)) : null;

        if (orgId == null) {
            cacheKey = "nodeMap$" + funcPermTreeView.getKey();
        } else {
            cacheKey = "nodeMap";
        }

        Map<String, List<String>> nodeMap = UserFuncPermTreeUtil.getTreeCacheNodeMap(permPageCacheUtil, cacheKey, orgId);

        List<String> entityKeyList = new ArrayList<>();

        for (String nodeId : nodeMap.keySet()) {

            if (nodeId.contains("#entity")) {

                String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(nodeId);
                String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(nodeId);
                String entityKey = entityNum + "@" + appId;

                entityKeyList.add(entityKey);
            }
        }

        return entityKeyList;
    }

	/**
	 * Always returns true in this class, so nothing blocks a save.
	 */
	protected boolean validateBeforeSave() {
        return true;
	}


    protected String saveBaseInfo() {
        return null;
    }

    protected void save() {
    }

    protected void save(String relationId) {

	}

    protected void reloadCache(String id) {

	}

	/**
	 * 用完整权限树中的节点替换右侧树中的叶子节点,用于显示
	 * @param allFuncPermTree
	 * @param rightTree
	 */
	protected TreeNode getAllLeafNode(TreeNode allFuncPermTree, TreeNode rightTree) {

        // Walks the right tree down to FIFTH level, skipping nodes whose id contains
        // NODESUFFIX_FIRST. A node with a non-null but empty child list is treated as a permission
        // point. That node is swapped, at the same index in its parent's list, for a copy of the
        // matching node from the full tree. The right tree is changed in place and returned. Each
        // such id must exist in the full tree and its parent in the right tree.
        rightTree.iterate(PermTreeLevel.FIFTH.getIntLevel(),(n)->{
            String nodeId = n.getId();
            String parentNodeId = n.getParentid();
            List<TreeNode> list = n.getChildren();

            if(nodeId.contains(AllFuncPermTreeUtil.NODESUFFIX_FIRST)) {
                return;
            }

            //如果子列表为空，说明该节点为功能权限点
            if(list != null && list.size() == 0) {

                //查找完整树中的功能权限点信息,并拷贝
                TreeNode curNodeFromLeft = allFuncPermTree.getTreeNode(nodeId, PermTreeLevel.FIFTH.getIntLevel());
                TreeNode newCurNodeFromLeft = PermTreeUtil.copyNewTreeNode(curNodeFromLeft);

                //查找右边树相应位置的父节点信息
                TreeNode parentNodeFromRight = rightTree.getTreeNode(parentNodeId, PermTreeLevel.FIFTH.getIntLevel());

                //进行内存替换
                int nodeIndexInList = parentNodeFromRight.getChildren().indexOf(n);
                parentNodeFromRight.getChildren().set(nodeIndexInList, newCurNodeFromLeft);
            }
        });

        return rightTree;
	}

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Only the "perm_choosefieldpage" callback is handled, and a null return means the dialog
        // was closed without data. The result is either a ready-made map or a row collection that
        // is converted into the same map form before reaching fillFieldPermListBySelField.
        String actionId = e.getActionId();
        if ("perm_choosefieldpage".equals(actionId)) {
            Object retData = e.getReturnData();
            if (retData == null) {
                return;
            }

            if (retData instanceof Map) {
                Map<String, Object> map = (Map<String, Object>)retData;
                if (map != null && map.size() > 0) {
                    this.fillFieldPermListBySelField(map);
                }
            } else if (retData instanceof ListSelectedRowCollection) {
                Map<String, Object> map = new HashMap<>();
                ListSelectedRowCollection returnData = (ListSelectedRowCollection)retData;
                Set<String> ids = new HashSet<>();
                Map<String, String> propInfo = new HashMap<>();
                for (ListSelectedRow listSelectedRow : returnData) {
                    String id2Name = listSelectedRow.getPrimaryKeyValue().toString();

                    // Primary keys are built by showFieldForm as "fieldNum||fieldName". For
                    // example, "f1||Name" splits into "f1" and "Name".
                    int index = id2Name.indexOf("||", 0);
                    String fieldNum = id2Name.substring(0, index);
                    String fieldName = id2Name.substring(index + 2);

                    ids.add(fieldNum);
                    propInfo.put(fieldNum, fieldName);
                }

                // These keys are the ones fillFieldPermListByEntityCache reads. No "orgId" is
                // added, so that method falls back to the shared has-set key when it receives this
                // map.
                map.put("returnDataResult", "returnDataSave");
                map.put("returnDataSelectedFieldIdArray", ids);
                map.put("returnDataSelectedFieldInfo", propInfo);

                fillFieldPermListBySelField(map);
            }
        }
    }

    protected void fillFieldPermListBySelField(Map<String, Object> map) {
    }

    /**
     * 根据传入的数据，缓存的字段列表数据，进行判断
     * 【1】、如果界面中的字段在选择字段列表中不存在，在界面和缓存中移除该字段
     * 【2】、如果界面中的字段在选择字段列表中已存在，不处理
     * 【3】、如果新选择的字段，在界面中不存在，将其插入到界面和缓存中
     * 【4】、如果新选择的字段，在界面中已经存在，则不处理
     * @param map
     * @param cacheKey
     * @param fieldPermCache
     */
    protected void fillFieldPermListByEntityCache(Map<String, Object> map, String cacheKey, Map<String, List<Map<String, String>>> fieldPermCache) {

        // "returnDataCancel", and any value other than "returnDataSave", leaves the grid and the
        // cache untouched. It also returns when no entity node has focus in the tree named by
        // cacheKey.
        String returnDataResult = (String)map.get("returnDataResult");

        if ("returnDataCancel".equals(returnDataResult)) {
            return;
        } else if ("returnDataSave".equals(returnDataResult)) {

            String[] entityInfo = getFocusEntityInfo(cacheKey);

            if (entityInfo == null || entityInfo.length == 0) {
                return;
            }

            String appId = entityInfo[0];
            String entityNum = entityInfo[1];
            String entityKey = entityNum + "@" + appId;

            List<Map<String, String>> entityFieldPermList = fieldPermCache.get(entityKey);
            Set<String> selFieldIdSet = (Set<String>)map.get("returnDataSelectedFieldIdArray");
            Map<String, String> selFieldInfo = (Map<String, String>)map.get("returnDataSelectedFieldInfo");

            DynamicObjectCollection entry = this.getModel().getEntryEntity("list_fieldperm");
            //更新设置标志
            String orgId = String.valueOf((Long)map.get("orgId"));
            List<String> hasSetEntityKeys = userFuncPermTreeUtil.getHasSetPermEntityKeys(getPageCacheSetFieldPermKey(orgId));
            // A non-empty selection adds the entity key to the has-set list, and the round trip
            // through a HashSet avoids duplicates. An empty selection removes the key. The list is
            // then written back to the cache.
            if (!selFieldIdSet.isEmpty() && selFieldIdSet.size() > 0) {
                Set<String> setTempEntityKeys  = new HashSet<>(hasSetEntityKeys);
                setTempEntityKeys.add(entityKey);
                hasSetEntityKeys = new ArrayList<>(setTempEntityKeys);
            } else {
                hasSetEntityKeys.remove(entityKey);
            }
            permPageCacheUtil.put(getPageCacheSetFieldPermKey(orgId), SerializationUtils.toJsonString(hasSetEntityKeys));

            //在界面中将不在新集合中的字段移除
            List<Integer> delIndexList = new ArrayList<>();
            // Every grid row whose field is not in the new selection is marked for deletion, and
            // its map is removed from the cached list for this entity. That list belongs to
            // fieldPermCache, so the cache changes in place.
            for (int i = 0; i < entry.size(); i++) {
                DynamicObject row = entry.get(i);
                String fieldNum = row.getString("fieldperm_fieldnum");
                boolean ifFound = false;
                for (String selFieldNum : selFieldIdSet) {
                    if (fieldNum.equals(selFieldNum)) {
                        ifFound = true;
                        break;
                    }
                }
                if (!ifFound) {
                    delIndexList.add(i);
                    //将被移除的字段也于缓存中移除
                    if (entityFieldPermList != null) {
                        Iterator<Map<String, String>> iterator = entityFieldPermList.iterator();
                        while (iterator.hasNext()) {
                            Map<String, String> cacheRowMap = iterator.next();
                            String cacheFieldNum = cacheRowMap.get("fieldperm_fieldnum");
                            if (cacheFieldNum != null) {
                                if (cacheFieldNum.equals(fieldNum)) {
                                    iterator.remove();
                                }
                            }
                        }
                    }
                }
            }

            // The row indices are gathered first and deleted in one call. Deleting inside the loop
            // would shift the rows that are still to be visited.
            int[] delIndexArr = null;
            if (delIndexList != null && delIndexList.size() > 0) {
                delIndexArr = new int[delIndexList.size()];
                for (int i = 0; i < delIndexList.size(); i++) {
                    delIndexArr[i] = delIndexList.get(i).intValue();
                }

                this.getModel().deleteEntryRows("list_fieldperm", delIndexArr);
            }

            // After the deletion, every remaining row with not-allow-query ticked gets its edit
            // box locked again, matching the rule used when the rows were filled.
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("list_fieldperm");
            if (entryEntity != null && entryEntity.size() > 0) {
                for (int i = 0; i < entryEntity.size(); i++) {
                    DynamicObject dynamicObject = entryEntity.get(i);
                    Boolean notAllowQuery = dynamicObject.getBoolean("fieldperm_not_allow_query");
                    if (notAllowQuery.booleanValue()) {
                        this.getView().setEnable(Boolean.valueOf(false), i, new String[] { "fieldperm_not_allow_edit" });
                    }
                }
            }

            // Each selected field missing from the grid is added as a new row with both not-allow
            // boxes ticked and condition "10". A matching map is added to the cache, and a new
            // list is created for the entity if it had none.
            for (String selFieldId : selFieldIdSet) {
                String selFieldName = selFieldInfo.get(selFieldId);
                boolean ifFound = false;
                for (int i = 0; i < entry.size(); i++) {
                    DynamicObject row = entry.get(i);
                    String fieldNum = row.getString("fieldperm_fieldnum");
                    if (fieldNum.equals(selFieldId)) {
                        ifFound = true;
                        break;
                    }
                }
                if (!ifFound) {
                    if (entityFieldPermList == null) {
                        entityFieldPermList = new ArrayList<>();
                    }

                    Map<String, String> entityFieldPermMap = new HashMap<>();
                    this.getModel().beginInit();
                    int curIndex = this.getModel().createNewEntryRow("list_fieldperm");
                    this.getModel().setValue("fieldperm_fieldnum", selFieldId, curIndex);
                    this.getModel().setValue("fieldperm_fieldname", selFieldName, curIndex);
                    this.getModel().setValue("fieldperm_not_allow_query", Boolean.valueOf(true), curIndex);
                    this.getModel().setValue("fieldperm_not_allow_edit", Boolean.valueOf(true), curIndex);
                    this.getModel().setValue("fieldperm_rowcondition", "10", curIndex);
                    this.getView().setEnable(Boolean.valueOf(false), curIndex, new String[] { "fieldperm_not_allow_edit" });
                    this.getModel().endInit();

                    // The entry id is blank because the row does not yet exist in the database.
                    // The flags are stored as the text "true", the form used by
                    // modifyFieldPermCacheByEntity.
                    entityFieldPermMap.put("fieldperm_entryid", "");
                    entityFieldPermMap.put("fieldperm_fieldnum", selFieldId);
                    entityFieldPermMap.put("fieldperm_fieldname", selFieldName);
                    entityFieldPermMap.put("fieldperm_not_allow_query", "true");
                    entityFieldPermMap.put("fieldperm_not_allow_edit", "true");
                    entityFieldPermMap.put("fieldperm_rowcondition", "10");
                    entityFieldPermList.add(entityFieldPermMap);

                    fieldPermCache.put(entityKey, entityFieldPermList);
                }
            }

            this.getView().updateView("list_fieldperm");
        }
    }

    /**
     * Returns the "field_name" of the first map whose "field_id" equals fieldId, or null if there
     * is none. fieldId must not be null.
     */
    protected String findFieldName(List<Map<String, String>> fieldInfoList, String fieldId) {
        String strFieldName = null;

        for (Map<String, String> map : fieldInfoList) {
            if (fieldId.equals(map.get("field_id"))) {
                strFieldName = map.get("field_name");
                break;
            }
        }

        return strFieldName;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // Only the first change set is read, so a change that spans several rows is handled for
        // its first row alone. Only the three field-permission columns are routed on.
        String propName = e.getProperty().getName();
        //改变后的值
        Object newValue = e.getChangeSet()[0].getNewValue();
        //改变前的值
        Object oldValue = e.getChangeSet()[0].getOldValue();
        //所属行号
        int rowIndex = e.getChangeSet()[0].getRowIndex();

        if ("fieldperm_not_allow_query".equals(propName)
                || "fieldperm_not_allow_edit".equals(propName)
                || "fieldperm_rowcondition".equals(propName)) {
            setFieldPermRowRule(propName, newValue, oldValue, rowIndex);
        }
    }

    /**
     * Rebuilds the field or data permission tree as a root with cloud-level children. With
     * ifShowHasSet it shows only clouds that hold an entity with a setting for orgId; otherwise it
     * shows every child of "root#FIRST". It then clears the matching right-hand content.
     */
    protected void refreshPermTreeView(String orgId, TreeView permTreeView, boolean ifShowHasSet) {
        //刷新左边，只显示已经设置和未设置的对象
        TreeNode rootNode = UserFuncPermTreeUtil.createRootNode();

        String permTreeViewKey = permTreeView.getKey();
        List<String> hasSetEntityKeys = null;

        // This return comes before anything is changed on the view, so without the util the tree
        // keeps its current nodes.
        if (null == userFuncPermTreeUtil) {
            return;
        }

        // For the data tree, recordPreviousDataPerm runs before the has-set keys are read, so
        // whatever it records is reflected in them. Any other tree key leaves hasSetEntityKeys
        // null.
        if (permTreeViewKey.equals("tree_dataperm")) {
            recordPreviousDataPerm();
            hasSetEntityKeys = userFuncPermTreeUtil.getHasSetPermEntityKeys(getPageCacheSetDataPermKey(orgId));
        } else if (permTreeViewKey.equals("tree_fieldperm")){
            hasSetEntityKeys = userFuncPermTreeUtil.getHasSetPermEntityKeys(getPageCacheSetFieldPermKey(orgId));
        }

        //记录所有节点名称
        Map<String,String> nodeIdAndNameMap = userFuncPermTreeUtil.getNodeIdAndNameMap(permPageCacheUtil);

        if (ifShowHasSet) {
            //如果设置了实体，给实体树的上级节点创建对象
            if (null != hasSetEntityKeys && hasSetEntityKeys.size() > 0) {
                rootNode.setIsOpened(true);
                //获取所有的nodeMap
                StringBuilder nodeMapKeyS = new StringBuilder("nodeMap");
                StringBuilder parentMapKeyS = new StringBuilder("parentMap");

                // An empty orgId selects the maps stored under the function tree's key, for
                // example "nodeMap$tree_funcperm". An orgId such as "100" selects "nodeMap$100"
                // and "parentMap$100".
                if (StringUtils.isNotEmpty(orgId)) {
                    nodeMapKeyS.append('$').append(orgId);
                    parentMapKeyS.append('$').append(orgId);
                } else {
                    nodeMapKeyS.append('$').append("tree_funcperm");
                    parentMapKeyS.append('$').append("tree_funcperm");
                }

                String nodeMapKey = nodeMapKeyS.toString();
                String parentMapKey = parentMapKeyS.toString();

                Map<String, List<String>> nodeMap = UserFuncPermTreeUtil.getTreeCacheNodeMap(permPageCacheUtil, nodeMapKey, null);
                Map<String, String> parentMap = UserFuncPermTreeUtil.getTreeCacheParentMap(permPageCacheUtil, parentMapKey, null);

                Set<String> cloudIds = new HashSet<>();
                for (Map.Entry<String, List<String>> entry : nodeMap.entrySet()) {
                    String nodeId = entry.getKey();

                    String entityNum = "";
                    String appId = "";
                    if (nodeId != null && nodeId.contains("#entity")) {
                        entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(nodeId);
                        appId = AllFuncPermTreeUtil.getAppIdFromNodeId(nodeId);
                        String entityKey = entityNum + "@" + appId;

                        if (StringUtils.isNotEmpty(entityNum)) {
                            for (String hasSetEntityKey : hasSetEntityKeys) {
                                if (entityKey.equals(hasSetEntityKey)) {
                                    //向上查找所属的云节点，最多查找若干层
                                    String parentId = parentMap.get(nodeId);
                                    int i = 0;
                                    while (parentId.indexOf("#cloud") <= 0) {
                                        parentId = parentMap.get(parentId);
                                        if (++i > 5) {
                                            break;
                                        }
                                    }
                                    cloudIds.add(parentId);
                                }
                            }
                        }
                    }
                }

                // The set removes clouds reached from several entities. Sorting gives a stable
                // order, and the display names come from nodeIdAndNameMap.
                List<String> cloudIdslist = new ArrayList<>();
                cloudIdslist.addAll(cloudIds);
                Collections.sort(cloudIdslist);
                for (String cloudId : cloudIdslist) {
                    String cloudName = nodeIdAndNameMap.get(cloudId);
                    TreeNode cloudNode = new TreeNode("root#FIRST", cloudId, cloudName, true);
                    rootNode.addChild(cloudNode);
                }
            }
        } else {
            // Without the has-set filter, every node whose parent in the cached parentMap is
            // exactly "root#FIRST" becomes a cloud child of the new root.
            StringBuilder parentMapKeyS = new StringBuilder("parentMap");

            if (StringUtils.isNotEmpty(orgId)) {
                parentMapKeyS.append('$').append(orgId);
            } else {
                parentMapKeyS.append('$').append("tree_funcperm");
            }

            String parentMapKey = parentMapKeyS.toString();

            Map<String, String> parentMap = UserFuncPermTreeUtil.getTreeCacheParentMap(permPageCacheUtil, parentMapKey, null);

            rootNode.setIsOpened(true);

            List<String> cloudIds = new ArrayList<>();
            for (Map.Entry<String, String> entry : parentMap.entrySet()) {
                String nodeId = entry.getKey();
                String parentNodeId = entry.getValue();
                if (StringUtils.isEmpty(parentNodeId) || !parentNodeId.equals("root#FIRST")) {
                    continue;
                }
                cloudIds.add(nodeId);
            }

            Collections.sort(cloudIds);
            for (String cloudId : cloudIds) {
                String cloudName = nodeIdAndNameMap.get(cloudId);
                TreeNode cloudNode = new TreeNode("root#FIRST", cloudId, cloudName, true);
                rootNode.addChild(cloudNode);
            }
        }

        // The old nodes are removed before the new root is added, so no earlier tree nodes remain.
        permTreeView.deleteAllNodes();
        permTreeView.addNode(rootNode);

        //清除右边的业务对象下的字段权限数据
        if (permTreeViewKey.equals("tree_fieldperm")) {
            clearAllEntryRow("list_fieldperm");
        } else if (permTreeViewKey.equals("tree_dataperm")) {
            //filtergrid最上面的条件新增按钮显示设置
            PermFormCommonUtil.setFilterGridAddBtnVisible(getView(), "filtergrid_dataperm", false);
            refreshFilterGrid();
            //清除之前的焦点
            permPageCacheUtil.put("pagecache_dataperm_previous_focusNode", null);
        }
    }

    /**
     * Keeps the row condition consistent with the two checkboxes: "10" means no query (and so no
     * edit), "20" means query but no edit, and "0" means neither. It then passes the new condition
     * to modifyFieldPermCache for the entity focused in the field tree.
     */
    protected void setFieldPermRowRule(String entryFieldKey, Object newValue, Object oldValue, int rowIndex) {

        String rowCondition = "";

        if ("fieldperm_not_allow_query".equals(entryFieldKey)) {
        	//之前是否编辑禁用
            Boolean notAllowEdit = (Boolean)this.getModel().getValue("fieldperm_not_allow_edit");

            // For example, ticking not-allow-query gives "10". Unticking it while not-allow-edit
            // is ticked gives "20", and otherwise "0". The unboxing needs non-null values.
            boolean value = (boolean) newValue;
            if( value ) {
                rowCondition = "10";
            }
            else if( notAllowEdit ) {
                rowCondition = "20";
            }
            else {
                rowCondition = "0";
            }

            // The model writes run between beginInit and endInit so they do not re-enter
            // propertyChanged for the columns being synced.
            this.getModel().beginInit();

            //同步更新行条件
            this.getModel().setValue("fieldperm_rowcondition", rowCondition, rowIndex);

            PermFormCommonUtil.setDataIfChange("fieldperm_not_allow_query", rowIndex, this.getModel(), value);

            //改变查询，编辑的禁用状态
            if(value) {
                if(notAllowEdit) {

                    this.getView().setEnable(false, rowIndex, "fieldperm_not_allow_edit");
                }
                else {

                    this.getModel().setValue("fieldperm_not_allow_edit", true, rowIndex);
                    this.getView().setEnable(false, rowIndex, "fieldperm_not_allow_edit");

                    this.getView().updateView("list_fieldperm");
                }
            }
            else {
                this.getView().setEnable(true, rowIndex, "fieldperm_not_allow_edit");
            }
            this.getModel().endInit();

            // After the rebuild, every row with not-allow-query is relocked. "seq" is 1-based, so
            // seq "3" addresses row index 2.
            DynamicObjectCollection fieldperms=this.getModel().getEntryEntity("list_fieldperm");
            for(DynamicObject fieldperm:fieldperms){
                if(fieldperm.getBoolean("fieldperm_not_allow_query")){
                    this.getView().setEnable(false, Integer.parseInt(fieldperm.getString("seq"))-1, "fieldperm_not_allow_edit");
                }
            }
        }
        else if( "fieldperm_not_allow_edit".equals(entryFieldKey)) {
            // Ticking edit gives "20", or "10" when query is also blocked, in which case the edit
            // box is locked. Unticking edit always gives "0".
            boolean value = (boolean)newValue;
            boolean notAllowQuery = (boolean)this.getModel().getValue("fieldperm_not_allow_query", rowIndex);
            if(value) {
                if( notAllowQuery ) {
                    rowCondition = "10";

                    this.getView().setEnable(false, rowIndex, "fieldperm_not_allow_edit");
                }
                else {
                    rowCondition = "20";
                }
            }
            else {
                rowCondition = "0";
            }

            this.getModel().beginInit();

            //同步更新行条件
            this.getModel().setValue("fieldperm_rowcondition", rowCondition, rowIndex);

            PermFormCommonUtil.setDataIfChange("fieldperm_not_allow_edit", rowIndex, this.getModel(), value);

            this.getModel().endInit();
        }

        //选中行行条件同步
        this.getModel().setValue("fieldperm_rowcondition", rowCondition, rowIndex);

        // Without a focused entity node the cache is not updated, and only the grid row has
        // changed.
        String[] entityInfo = getFocusEntityInfo("tree_fieldperm");
        if (entityInfo == null || entityInfo.length == 0) {
            return;
        }

        String appId = entityInfo[0];
        String entityNum = entityInfo[1];
        String fieldNum = (String)this.getModel().getValue("fieldperm_fieldnum", rowIndex);

        modifyFieldPermCache(appId, entityNum, fieldNum, "fieldperm_rowcondition", rowCondition);
    }

    /**
     * Does nothing in this class, so row changes reach the grid but no cached map.
     */
    protected void modifyFieldPermCache(String appId, String entityNum, String fieldNum, String entryFieldKey, Object value) {

    }

    protected void modifyFieldPermCacheByEntity(
            Map<String,
                    List<Map<String, String>>> entityCache,
            String entityKey,
            String fieldNum,
            String entryFieldKey,
            Object value) {
        // Updates only the first row of the entity whose field number matches. Condition "10"
        // stores true/true, "20" false/true, and "0" or null false/false; any other value stores
        // null flags. Keys other than the row condition leave the row unchanged, and an unknown
        // entity key changes nothing.
        List<Map<String, String>> fieldPermInfoList = entityCache.get(entityKey);

        if(fieldPermInfoList != null) {

            for(Map<String, String> row : fieldPermInfoList) {
                String entryFieldNum = row.get("fieldperm_fieldnum");

                if(entryFieldNum.equals(fieldNum)){

                    if("fieldperm_rowcondition".equals(entryFieldKey)) {
                        String strValue =(String)value;

                        String notAllowQuery = null;
                        String notAllowEdit = null;

                        if("10".equals(strValue)) {
                            notAllowQuery = "true";
                            notAllowEdit = "true";
                        }
                        else if("20".equals(strValue)){
                            notAllowQuery = "false";
                            notAllowEdit = "true";
                        }
                        else if("0".equals(strValue)){
                            notAllowQuery = "false";
                            notAllowEdit = "false";
                        }//默认
                        else if(strValue == null){
                            notAllowQuery = "false";
                            notAllowEdit = "false";
                        }
                        row.put("fieldperm_rowcondition", strValue);
                        row.put("fieldperm_not_allow_query", notAllowQuery);
                        row.put("fieldperm_not_allow_edit", notAllowEdit);
                    }
                    break;
                }
            }
        }
    }

    protected void saveDataPerm() {
	}

    /**
     * Strips any "$" prefix from the node id before the lookup. Null maps, missing entries and any
     * result that is not exactly two strings all give an empty array, which loadDataPerm treats as
     * "load from the database".
     */
    protected String[] loadDataPermFromPageCache(String focusNodeId) {


        Map<String, Object> ruleMap = loadAllEntityDataPermFromPageCache();

        if (ruleMap == null) {
            return new String[0];
        }

        //获取缓存中原先选中的树节点对应的权限信息
        String realFocusNodeId = getRealPreviousFoucusNodeId(focusNodeId);
        String[] arrRule = getStrArrFromDataPermissionMap(ruleMap, realFocusNodeId);

        if (arrRule == null || arrRule.length != 2) {
            return new String[0];
        }

        return arrRule;
    }

    protected Map<String, Object> loadAllEntityDataPermFromPageCache() {
        return null;
    }

    /**
     * True only when the cached node map has a non-null entry for focusNodeId. It does not check
     * whether that entry is empty.
     */
    protected boolean checkIfExistInDataPermTree(String cacheKey, String focusNodeId) {
        Map<String, List<String>> dataTreeNodeMap = UserFuncPermTreeUtil.getTreeCacheNodeMap(permPageCacheUtil, cacheKey , null);

        if (dataTreeNodeMap.get(focusNodeId) == null) {
            return false;
        }

        return true;
    }

    /**
     * The rule check runs before any row is built, so dataPermDObj only changes after it. The new
     * row stores the entity and app as plain ids, and the parent object is queued in
     * forInsertDataPermObj.
     */
    protected void insertDataPermEntryRow(String appId, String entityNum, String dataPermRule, DynamicObject dataPermDObj, Set<DynamicObject> forInsertDataPermObj) {

	    //校验规则是否有效
        PermCommonUtil.getQFilterFromEntNumRuleJson(entityNum, dataPermRule);

        DynamicObjectCollection doc = dataPermDObj.getDynamicObjectCollection("entitytypelist");

        DynamicObjectType dynamicObjectType = doc.getDynamicObjectType();

        //新增数据规则
        DynamicObject newEntryRow = new DynamicObject(dynamicObjectType);

        newEntryRow.set("entitytype", entityNum);
        newEntryRow.set("bizapp", appId);
        newEntryRow.set("rule", dataPermRule);

        doc.add(newEntryRow);

        forInsertDataPermObj.add(dataPermDObj);
    }

    protected void insertObjDataPerm(DynamicObject dataPermDObj,
                                     Set<DynamicObject> forInsertObjDataPermObj) {
    }

    /**
     * Removes every entry row for the given entity and app, and does nothing when dataPermDObj is
     * null. An object left with no rows is queued for deletion, and it is also queued for update
     * in every case.
     */
    protected void deleteDataPermEntryRow(String pAppId, String entityNum, DynamicObject dataPermDObj, Set<DynamicObject> forUpdateDataPermObj, Set<String> forDelObjDataPermId) {

	    if (dataPermDObj != null) {
            String dataPermId = dataPermDObj.getString("id");

            DynamicObjectCollection doc = dataPermDObj.getDynamicObjectCollection("entitytypelist");
            Iterator<DynamicObject> iterator = doc.iterator();
            while (iterator.hasNext()) {
                DynamicObject row = iterator.next();

                // Loaded rows can hold a reference object while new rows hold a plain id string,
                // so both forms are reduced to an id before comparing.
                Object entityTypeDobj = row.get("entitytype");
                String curEntityTypeId = "";

                if (entityTypeDobj instanceof String) {
                    curEntityTypeId = (String)entityTypeDobj;
                } else if (entityTypeDobj instanceof DynamicObject){
                    curEntityTypeId = ((DynamicObject)entityTypeDobj).getString("id");
                }

                Object bizAppDObj = row.get("bizapp");
                String bizAppId = "";

                if (bizAppDObj instanceof String) {
                    bizAppId = (String)bizAppDObj;
                } else if (bizAppDObj instanceof DynamicObject){
                    bizAppId = ((DynamicObject)bizAppDObj).getString("id");
                }

                if (entityTypeDobj != null && entityNum.equals(curEntityTypeId) && pAppId.equals(bizAppId)) {
                    iterator.remove();
                }
            }

            if (doc.size() == 0) {
                forDelObjDataPermId.add(dataPermId);
            }

            forUpdateDataPermObj.add(dataPermDObj);
        }
    }

    /**
     * Writes the rule into the first row that matches the entity and app. The object is queued for
     * update even when no row matched, in which case nothing in it changed.
     */
    protected void updateDataPermEntryRow(String pAppId, String pEntityNum, String pDataPermRule, DynamicObject pDataPermDObj, Set<DynamicObject> pForUpdateDataPermObj) {
        if (pDataPermDObj != null) {
            //校验规则是否有效
            PermCommonUtil.getQFilterFromEntNumRuleJson(pEntityNum, pDataPermRule);

            DynamicObjectCollection doc = pDataPermDObj.getDynamicObjectCollection("entitytypelist");
            for (DynamicObject row : doc) {

                Object entityTypeDObj = row.get("entitytype");
                Object bizAppDObj = row.get("bizapp");

                if (entityTypeDObj == null) {
                    continue;
                }

                String curEntityTypeId = "";
                if (entityTypeDObj instanceof String) {
                    curEntityTypeId = (String)entityTypeDObj;
                } else if (entityTypeDObj instanceof DynamicObject) {
                    curEntityTypeId = ((DynamicObject)entityTypeDObj).getString("id");
                }

                String bizAppId = "";
                if (bizAppDObj instanceof String) {
                    bizAppId = (String)bizAppDObj;
                } else if (bizAppDObj instanceof DynamicObject) {
                    bizAppId = ((DynamicObject)bizAppDObj).getString("id");
                }

                if (pEntityNum.equals(curEntityTypeId) && pAppId.equals(bizAppId)) {
                    row.set("rule", pDataPermRule);

                    //找到了，直接跳出
                    break;
                }
            }

            pForUpdateDataPermObj.add(pDataPermDObj);
        }
    }

    /**
     * Only an entity node can drive the grid. Any other focus, or none at all, empties the grid.
     * For an entity, the grid's columns come from the entity's metadata with extra columns
     * removed, and then the stored rule is loaded.
     */
    protected void refreshFilterGrid() {

        if (!hasEnableOldDataRule) {
            return;
        }

        String focusNodeId = dataPermTreeView.getTreeState().getFocusNodeId();

        if (StringUtils.isEmpty(focusNodeId) || !focusNodeId.contains("#entity")){
            //清除FilterGrid的内容
            clearDataPermFilterGrid();
            return;
        }

        String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(focusNodeId);

        FilterGrid filterGrid = (FilterGrid)getView().getControl("filtergrid_dataperm");
        filterGrid.setEntityNumber(entityNum);

        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNum);
        List<Map<String, Object>> filterColumns = entityTypeUtil.getFilterColumns(entityType);

        //去除掉多余的字段
        PermCommonUtil.removeExtraColumn(filterColumns, entityType);

        filterGrid.setFilterColumns(filterColumns);

        loadDataPerm(focusNodeId);

        getView().updateView("filtergrid_dataperm");
    }

    private void removeExtraColumn(List<Map<String,Object>> filterColumns, MainEntityType entityType) {
        Iterator<Map<String,Object>> iter = filterColumns.iterator();
        while (iter.hasNext()) {
            Map<String, Object> map = iter.next();
            String fieldName = (String)map.get("fieldName");
            String[] arrFieldParts = fieldName.split("\\.");
            if (arrFieldParts != null && arrFieldParts.length > 2) {
                iter.remove();
            }
        }
    }

    /**
     * Sets an empty FilterCondition and then null on the grid. It does nothing while
     * hasEnableOldDataRule is false.
     */
    protected void clearDataPermFilterGrid() {

        if (!hasEnableOldDataRule) {
            return;
        }

        FilterGrid filterGrid = (FilterGrid)getView().getControl("filtergrid_dataperm");
        FilterCondition filterCondition = new FilterCondition();
        filterGrid.SetValue(filterCondition);

        filterCondition = null;

        filterGrid.SetValue(filterCondition);
    }

    /**
     * Cached pairs are used unless both parts are empty. A missing pair or an all-empty pair makes
     * refreshDataPerm go to the database. With the defaults in this class the cache lookup yields
     * nothing and the database load returns null, so the grid ends up cleared.
     */
    protected void loadDataPerm(String focusNodeId) {
        String[] dataPermArr = loadDataPermFromPageCache(focusNodeId);

        if (dataPermArr != null && dataPermArr.length != 0) {
            //缓存中没有有效数据时从数据库重新加载
            if (StringUtils.isEmpty(dataPermArr[0]) && StringUtils.isEmpty(dataPermArr[1])) {
                refreshDataPerm(focusNodeId);
            } else {
                fillDataPermFilterGrid(dataPermArr[0]);
            }
        } else {
            refreshDataPerm(focusNodeId);
        }
    }

    /**
     * A rule found in the database is shown and cached with status "0", which
     * checkAndUpdateDataPermStatus later compares against. An empty result only clears the grid.
     */
    protected void refreshDataPerm(String focusNodeId) {
        String dataPermJson = loadDataPermFromDb(focusNodeId);

        if (StringUtils.isNotEmpty(dataPermJson)) {
            //将数据填充到filtergrid中
            fillDataPermFilterGrid(dataPermJson);
            //缓存中没有这个节点的filtergrid数据 ，保存到缓存中
            recordDataPermToCache(focusNodeId, dataPermJson, "0", null);
        } else {
            //清除FilterGrid的内容
            clearDataPermFilterGrid();
        }
    }

    protected String loadDataPermFromDb(String focusNodeId) {
        return null;
    }

    protected void recordDataPermToCache(String focusNodeId, String dataPermJson, String dataStatus, String orgId) {
    }

    /**
     * The grid is cleared first, so a null json leaves it empty rather than showing the previous
     * entity's rule.
     */
    protected void fillDataPermFilterGrid(String datapermJson){

        clearDataPermFilterGrid();

        if (datapermJson != null) {
            FilterGrid filterGrid = (FilterGrid)getView().getControl("filtergrid_dataperm");
            //过滤条件实体
            FilterCondition filterCondition = SerializationUtils.fromJsonString(datapermJson, FilterCondition.class);
            //将数据填充到filtergrid中
            filterGrid.SetValue(filterCondition);
        }
    }

    /**
     * Returns the part after the first "$". For example, "x$y" gives "y", and an id without "$",
     * or null, is returned unchanged.
     */
    protected String getRealPreviousFoucusNodeId(String previousFocusNodeId) {

        String realPreviousFocusNodeId = null;

        if (previousFocusNodeId != null && previousFocusNodeId.contains("$")) {
            realPreviousFocusNodeId = previousFocusNodeId.substring(previousFocusNodeId.indexOf('$') + 1, previousFocusNodeId.length());
        } else {
            realPreviousFocusNodeId = previousFocusNodeId;
        }

        return realPreviousFocusNodeId;
    }

    protected void recordPreviousDataPerm() {
    }

    /**
     * A cached value can arrive as a List after JSON deserialisation, or as a String[]. A list
     * with fewer than two items, or a value of any other type, gives null.
     */
    protected String[] getStrArrFromDataPermissionMap(Map<String, Object> orgRuleMap, String nodeId) {
        Object orgRuleMapValue = orgRuleMap.get(nodeId);
        String[] arrDataPerm = null;
        if (orgRuleMapValue instanceof List<?>) {
            List<String> valueList = (List<String>)orgRuleMapValue;
            if (valueList == null || valueList.size() < 2) {
                return null;
            } else {
                arrDataPerm = new String[]{valueList.get(0), valueList.get(1)};
            }
        } else if (orgRuleMapValue instanceof String[]) {
            arrDataPerm = (String[])orgRuleMapValue;
        }

        return arrDataPerm;
    }

    /**
     * Compares the grid's current rows for the previous focus node with the cached pair and
     * records what changed. Status "1" means new, "3" changed and "2" removed, each also toggling
     * the data-change flag. Matching JSON records nothing. The has-set list for the org is always
     * rewritten at the end.
     */
    protected void checkAndUpdateDataPermStatus(String previousFocusNodeId, Map<String, Object> orgRuleMap) {

        String realPreviousFocusNodeId = getRealPreviousFoucusNodeId(previousFocusNodeId);

        String[] arrDataPerm = getStrArrFromDataPermissionMap(orgRuleMap, realPreviousFocusNodeId);

        FilterGrid filterGrid = (FilterGrid)getView().getControl("filtergrid_dataperm");
        FilterCondition fc = filterGrid.getFilterGridState().getFilterCondition();
        List<SimpleFilterRow> filterRowList = fc.getFilterRow();

        boolean validFilterCondition = false;
        String newDataPermJson = null;

        if (filterRowList != null && !filterRowList.isEmpty()) {
            validFilterCondition = true;
            //转化为json字符串
            newDataPermJson = SerializationUtils.toJsonString(fc);
        } else {
            validFilterCondition = false;
        }

        // orgRuleMap must hold a String[] under "orgId" whose first element is the organisation
        // id.
        String orgId = ((String[])orgRuleMap.get("orgId"))[0];

        //更新设置标志
        List<String> hasSetEntityKeysList = new ArrayList<>();
        if (userFuncPermTreeUtil != null) {
            hasSetEntityKeysList = userFuncPermTreeUtil.getHasSetPermEntityKeys(getPageCacheSetDataPermKey(orgId));
        }

        Set<String> hasSetEntityKeysSet = new HashSet<>();

        if (null != hasSetEntityKeysList && hasSetEntityKeysList.size() > 0) {
            hasSetEntityKeysSet = new HashSet<>(hasSetEntityKeysList);
        }

        String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(previousFocusNodeId);
        String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(previousFocusNodeId);
        String entityKey = entityNum + "@" + appId;

        hasSetEntityKeysList = new ArrayList<>(hasSetEntityKeysSet);

        // For example, an empty cached rule with two grid rows adds the entity key and caches the
        // JSON with status "1". A cached rule with an empty grid removes the key and caches null
        // with status "2".
        if (arrDataPerm == null || StringUtils.isEmpty(arrDataPerm[0])) {
            if (validFilterCondition) {
                hasSetEntityKeysSet.add(entityKey);
                //之前没有数据，新增时加入缓存
                recordDataPermToCache(previousFocusNodeId, newDataPermJson, "1", orgId);
                //标识数据变更
                recordDataChangeFlag();
            }
        } else {
            //有数据的情况
            if (StringUtils.isNotEmpty(newDataPermJson)) {
                if (!arrDataPerm[0].equals(newDataPermJson)) {
                    //修改了加入
                    recordDataPermToCache(previousFocusNodeId, newDataPermJson, "3", orgId);
                    recordDataChangeFlag();
                }
            } else {
                //原先有现在没有
                hasSetEntityKeysSet.remove(entityKey);
                //删除数据
                recordDataPermToCache(previousFocusNodeId, newDataPermJson, "2", orgId);
                //标识数据变更
                recordDataChangeFlag();
            }
        }

        hasSetEntityKeysList = new ArrayList<>(hasSetEntityKeysSet);
        permPageCacheUtil.put(getPageCacheSetDataPermKey(orgId), SerializationUtils.toJsonString(hasSetEntityKeysList));
    }

    protected void initializeDataPermCache() {
    }

    /**
     * Rows are deleted from the last index down, so the indices still to be deleted stay valid.
     * deleteEntryData then clears whatever data the entry still holds.
     */
    protected void clearAllEntryRow(String entryKey) {

        int entryRowCount = getModel().getEntryRowCount(entryKey);

        for (int i = entryRowCount - 1; i >= 0; i--) {
            getModel().deleteEntryRow(entryKey, i);
        }

        getModel().deleteEntryData(entryKey);
    }

    /**
     * Returns a new empty map when nothing is cached, otherwise the deserialised map. Its nested
     * values keep the shapes that the JSON library produced.
     */
    protected Map getFieldPermInfoFromCache() {

        Map resultMap = null;

        String jsonStr = permPageCacheUtil.get("fieldPermCache");

        if (StringUtils.isEmpty(jsonStr)) {
            resultMap = new HashMap();
        } else {
            resultMap = SerializationUtils.fromJsonString(jsonStr, Map.class);
        }

        return resultMap;
    }

    /**
     * Needs a focused entity node; otherwise it shows a notice and opens nothing. The dialog opens
     * modally with callback action "perm_choosefieldpage", which closedCallBack handles.
     */
    protected void showFieldForm(String cacheKey) {
        String[] entityInfo = getFocusEntityInfo(cacheKey);

        if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择业务对象节点。",
                    "AssignPermPlugin_1", "bos-permission-formplugin", new Object[0]));
        } else {  //显示引入字段界面
            String entityNum = entityInfo[1];
            Set<String> idSet = new HashSet<>();

            int listRowCount = this.getModel().getEntryRowCount("list_fieldperm");

            String id = null;
            String name = null;

            ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();


            // 构建已选择的字段数据集合,使其在字段信息中标记对号
            for (int index = 0; index < listRowCount; index++) {
                // Each current grid row is passed as a preselected row whose key is
                // "fieldNum||fieldName", the same format closedCallBack splits on its return.
                id = (String)this.getModel().getValue("fieldperm_fieldnum", index);
                name = (String)this.getModel().getValue("fieldperm_fieldname", index);

                //为结果集合列表设置数据行编号
                ListSelectedRow listSelectedRow = new ListSelectedRow(id + "||" + name, Boolean.valueOf(false));
                //设置数据行显示的名称
                listSelectedRow.setName(name);
                //设置数据编号
                listSelectedRow.setNumber(id);

                listSelectedRowCollection.add(listSelectedRow);

                if (StringUtils.isNotEmpty(id)) {
                    idSet.add(id);
                }
            }

            ListShowParameter fsp = ShowFormHelper.createShowListForm("perm_choosefieldpage", true, 0, true);

            CloseCallBack closeCallBack = new CloseCallBack(this, "perm_choosefieldpage");
            fsp.setCloseCallBack(closeCallBack);
            fsp.getOpenStyle().setShowType(ShowType.Modal);

            fsp.setCustomParam("paramEntityName", entityNum);

            fsp.setCustomParam("paramAllReadySelectedPropertyNameSet", idSet);// 设置已选择的属性名称的集合
            fsp.setListSelectedRowCollection(listSelectedRowCollection);//设置已选择的列表数据

            fsp.setShowTitle(true);

            fsp.setHasRight(true);

            getView().showForm(fsp);
        }
    }

    protected DynamicObject saveFieldPermObj(DynamicObject objFieldPermObj, Map<String, List<Map<String, String>>> cacheMap, List<String> forDelFieldPermObj, List<String> forDelObjFieldPermObj, String fieldPermKey, String fieldPermIdKey) {

        ORM orm = ORM.create();
        //获取字段属性对象
        DynamicObject fieldPermObj = objFieldPermObj.getDynamicObject("fieldperm");
        //字段权限为空时，需手动新建，并赋值给objFieldPermObj
        if(fieldPermObj == null) {

            // A missing field-permission object is created with generated strings for both id and
            // number and stored on the owner under fieldPermKey, so the rule merge below has an
            // object to fill.
            fieldPermObj = BusinessDataServiceHelper.newDynamicObject("perm_fieldperm");
            String newId = orm.genStringId("perm_fieldperm");
            String newNum = orm.genStringId("perm_fieldperm");
            fieldPermObj.set("number",newNum);
            fieldPermObj.set("id",newId);
            objFieldPermObj.set(fieldPermKey, fieldPermObj);
        } else {
            // An existing one is reloaded by the id in fieldPermIdKey with only the listed fields.
            // When nothing is found, the object read from the owner is used as it is.
            String fieldPermId = objFieldPermObj.getString(fieldPermIdKey);
            QFilter[] arrFieldPermQFilter = new QFilter[]{
                    new QFilter("id", "=", fieldPermId)
            };

            StringBuilder sbFieldPermField = new StringBuilder("number")
                    .append(", ")
                    .append("entitytype")
                    .append(", ")
                    .append("bizapp")
                    .append(", ")
                    .append("fieldname")
                    .append(", ")
                    .append("rowcondition");

            DynamicObject[] arrFieldPermObj = BusinessDataServiceHelper.load("perm_fieldperm",
                    sbFieldPermField.toString(),
                    arrFieldPermQFilter);

            if (arrFieldPermObj != null && arrFieldPermObj.length > 0) {
                fieldPermObj = arrFieldPermObj[0];
                objFieldPermObj.set("fieldperm",fieldPermObj);
            }
        }

        //获取字段权限规则，判断缓存中是否存在
        DynamicObjectCollection fieldPermRule = fieldPermObj.getDynamicObjectCollection("fieldrule");

        //数据库中有但缓存中没有的规则行移除
        boolean ifFound = false;

        // First pass: every database rule row whose entity key and field are absent from all
        // cached lists is removed. For example, rows for f1 and f2 with only f2 cached leave f2.
        if(fieldPermRule != null) {
            Iterator<DynamicObject> iterator = fieldPermRule.iterator();

            while (iterator.hasNext()) {
                DynamicObject row = iterator.next();
                String entityNumFromDB = row.getString("entitytype.id");
                String appIdFromDB = row.getString("bizapp.id");
                String fieldNumFromDB = row.getString("fieldname");
                String entityKeyFromDB = entityNumFromDB + '@' + appIdFromDB;

                ifFound = false;
                for (Map.Entry<String, List<Map<String, String>>> entry : cacheMap.entrySet()) {
                    String entityKeyFromCache = entry.getKey();
                    List<Map<String, String>> fieldPermRuleFromCache = entry.getValue();

                    for (Map<String, String> rowMap : fieldPermRuleFromCache) {
                        String fieldNumFromCache = rowMap.get("fieldperm_fieldnum");

                        if (entityKeyFromCache.equals(entityKeyFromDB) && fieldNumFromCache.equals(fieldNumFromDB)) {
                            ifFound = true;
                            break;
                        }
                    }

                    if (ifFound) {
                        break;
                    }
                }

                //当前行缓存中不存在，移除
                if (!ifFound) {
                    iterator.remove();
                }
            }
        }


        //缓存中有，数据库中没有则新增，数据库中有的则更新
        List<DynamicObject> forAddEntryRows = new ArrayList<>();
        // Second pass, per cached entity: an empty list removes that entity's rows, and a
        // non-empty list updates the row condition of matching rows and builds new rows for the
        // rest. For example, a cache of f2 "20" and f3 "10" updates f2 and adds f3.
        for(Map.Entry<String, List<Map<String, String>>> entry : cacheMap.entrySet()) {
            String entityKeyFromCache = entry.getKey();
            String entityNumFromCache = entityKeyFromCache.substring(0, entityKeyFromCache.indexOf('@'));
            String appIdFromCache = entityKeyFromCache.substring(entityKeyFromCache.indexOf('@') + 1);

            List<Map<String, String>> fieldPermRuleFromCache = entry.getValue();

            // If removing the rows leaves the rule empty, the ids of the field-permission object
            // and of its owner are queued for deletion once each. The owner is skipped when its id
            // is empty.
            if(fieldPermRuleFromCache == null || fieldPermRuleFromCache.size() == 0) {
                //或者已经存在数据库中要移除其数据
                if(fieldPermRule != null) {
                    Iterator<DynamicObject> iterator = fieldPermRule.iterator();

                    while (iterator.hasNext()) {
                        DynamicObject row = iterator.next();
                        String appIdFromDB = row.getString("bizapp.id");
                        String entityNumFromDB = row.getString("entitytype.id");

                        if(entityKeyFromCache.equals(entityNumFromDB + '@' + appIdFromDB)) {
                            iterator.remove();
                        }
                    }

                    if(fieldPermRule.size() == 0){
                        if(!forDelFieldPermObj.contains(fieldPermObj.getString("id"))) {
                            forDelFieldPermObj.add(fieldPermObj.getString("id"));
                        }

                        String objFieldPermId = objFieldPermObj.getString("id");
                        //未进行保存过的objFieldPermId可能为空
                        if(StringUtils.isNotEmpty(objFieldPermId)
                                && !forDelObjFieldPermObj.contains(objFieldPermObj.getString("id"))) {
                            forDelObjFieldPermObj.add(objFieldPermObj.getString("id"));
                        }

                    }
                }
            } else {
                // New rows are collected and added only after the scan, so fieldPermRule is not
                // changed while it is being iterated.
                forAddEntryRows.clear();
                for (Map<String, String> rowMap : fieldPermRuleFromCache) {

                    String fieldNumFromCache = rowMap.get("fieldperm_fieldnum");
                    String rowConditionFromCache = rowMap.get("fieldperm_rowcondition");

                    ifFound = false;
                    if(fieldPermRule != null) {

                        DynamicObject row = null;
                        for(Iterator iterator = fieldPermRule.iterator();iterator.hasNext();) {
                            row = (DynamicObject)iterator.next();

                            String entityNumFromDB = row.getString("entitytype.id");
                            String appIdFromDB = row.getString("bizapp.id");
                            String fieldNumFromDB = row.getString("fieldname");

                            if(entityKeyFromCache.equals(entityNumFromDB + '@' + appIdFromDB)
                                    && fieldNumFromCache.equals(fieldNumFromDB)) {

                                ifFound = true;
                                break;
                            }
                        }


                        //设置对应行的权限策略设置
                        if (ifFound) {
                            row.set("rowcondition", rowConditionFromCache);
                        }

                    }

                    if (!ifFound) {
                        IDataEntityType fieldPermRuleRowType = ((EntryProp)fieldPermObj.getDynamicObjectType().getProperty("fieldrule")).getItemType();

                        DynamicObject entryRow = new DynamicObject((DynamicObjectType) fieldPermRuleRowType);
                        entryRow.set("bizapp",appIdFromCache);
                        entryRow.set("entitytype",entityNumFromCache);
                        entryRow.set("fieldname",fieldNumFromCache);
                        entryRow.set("rowcondition",rowConditionFromCache);

                        forAddEntryRows.add(entryRow);
                    }
                }
                // Adding a row takes both objects back off the deletion lists, because a rule that
                // another entity emptied is no longer empty.
                for(DynamicObject forAddEntryRow : forAddEntryRows){
                    fieldPermRule.add(forAddEntryRow);
                    if(forDelFieldPermObj.contains(fieldPermObj.getString("id"))) {
                        forDelFieldPermObj.remove(fieldPermObj.getString("id"));
                    }
                    if(forDelObjFieldPermObj.contains(objFieldPermObj.getString("id"))) {
                        forDelObjFieldPermObj.remove(objFieldPermObj.getString("id"));
                    }
                }

            }

        }

        // The rule collection is set back explicitly before the object is returned. The returned
        // object may be new or reloaded, and the caller decides whether it is saved or deleted.
        fieldPermObj.set("fieldrule", fieldPermRule);

        return fieldPermObj;
    }

    protected void saveFieldPerm(String userId) {
	}

    /**
     * entityKey "E@A" splits at the first '@' into entity "E" and app "A". Only the first loaded
     * data-permission object is read, and the rule of its first entry row whose "entityNum@appId"
     * equals entityKey is returned. No match gives null.
     */
    protected String queryDataPermDetailById(List<String> dataPermIds, String entityKey) {

        String entityNum = entityKey.substring(0, entityKey.indexOf('@'));
        String appId = entityKey.substring(entityKey.indexOf('@') + 1);

        StringBuilder sbSelDataPermFields = new StringBuilder("entitytypelist.entitytype")
                .append(", ")
                .append("entitytypelist.bizapp")
                .append(", ")
                .append("entitytypelist.rule");

        DynamicObject[] arrDataPerm = BusinessDataServiceHelper.load("perm_dataperm",
                sbSelDataPermFields.toString(),
                new QFilter[]{
                        new QFilter("id", "in", dataPermIds),
                        new QFilter("entitytypelist.entitytype", "=", entityNum),
                        new QFilter("entitytypelist.bizapp", "=", appId)
                });

        if (arrDataPerm == null || arrDataPerm.length == 0 || arrDataPerm[0] == null) {
            return null;
        }

        DynamicObject dataPerm = arrDataPerm[0];

        DynamicObjectCollection dataPermEntry = dataPerm.getDynamicObjectCollection("entitytypelist");

        if (dataPermEntry == null || dataPermEntry.size() == 0) {
            return null;
        }

        //查找实体，方案中对应的
        for (DynamicObject dataPermEntryRow : dataPermEntry) {
            String entityNumFromDB = dataPermEntryRow.getString("entitytype.id");
            String appIdFromDB = dataPermEntryRow.getString("bizapp.id");
            String entityKeyFromDB = entityNumFromDB + "@" + appIdFromDB;

            if (entityKeyFromDB.equals(entityKey)) {
                return (String)dataPermEntryRow.get("rule");
            }
        }

	    return null;
    }

    /**
     * 根据传入的节点Id在树形结构中查找对应的节点，并返回该节点的子节点
     * @param curNodeId
     * @return
     */
    public List<TreeNode> getChildNodes(TreeNode cacheTree, String curNodeId, String langStr) {
        // A copy of the cached tree is searched, so the trimming below never changes cacheTree. It
        // returns null when the node is missing.
        List<TreeNode> childNodes = null;

        TreeNode newCacheTree = PermTreeUtil.copyNewTreeNode(cacheTree);
        TreeNode curNode = newCacheTree.getTreeNode(curNodeId, PermTreeUtil.RECURSIVE_MAXLEVEL);

        if (curNode != null) {
            childNodes = curNode.getChildren();

            // Below entity and permItem nodes the full subtree is returned. Elsewhere each child's
            // own children are replaced with empty lists, so only one level comes back.
            if(!curNodeId.contains("#entity") && !curNodeId.contains("#permItem")) {
                for (TreeNode childNode : childNodes) {
                    childNode.setChildren(new ArrayList<TreeNode>());
                }
            }
        }

        return childNodes;
    }

	/**
	 * Sets both the model's changed flag and the removed-items state of the root data entity to
	 * the same value.
	 */
	public void setDataChanged(boolean changed) {
        this.getModel().setDataChanged(changed);
		this.getModel().getDataEntity().getDataEntityState().setRemovedItems(changed);
	}

    /**
     * Splits the comma-separated parameter, skips empty parts and trims the rest. For example,
     * "1,,2" gives ["1", "2"] and "1, 2" gives ["1", "2"].
     */
    public List<String> getDimObjIdsFromFsp() {

        List<String> resultList = new ArrayList<String>();

        String dimObjIds = (String)this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimensionObjIds");

        if (StringUtils.isNotEmpty(dimObjIds)) {
            String[] arrDimObjId = dimObjIds.split(",");
            for (String dimObjId : arrDimObjId) {
                if (StringUtils.isEmpty(dimObjId)) {
                    continue ;
                }

                dimObjId = dimObjId.trim();

                resultList.add(dimObjId);
            }
        }

        return resultList;
    }

    /**
     * Removes the given fields from the cached list of the focused entity and updates the has-set
     * key for the org. A null pOrgId becomes "null" and so selects the shared key.
     */
    protected void delFieldPermListByEntityCache(List<String> forDelFields, Long pOrgId, String cacheKey, Map<String, List<Map<String, String>>> fieldPermCache) {

        String[] entityInfo = getFocusEntityInfo(cacheKey);

        if (entityInfo == null || entityInfo.length == 0) {
            return;
        }

        String appId = entityInfo[0];
        String entityNum = entityInfo[1];
        String entityKey = entityNum + "@" + appId;

        String orgId = String.valueOf(pOrgId);
        //更新设置标志
        List<String> hasSetEntityKeys = userFuncPermTreeUtil.getHasSetPermEntityKeys(getPageCacheSetFieldPermKey(orgId));
        // The has-set decision uses the grid's current row count, so it reflects rows already
        // removed from the grid before this call. Any remaining rows keep the entity marked.
        if (this.getModel().getEntryRowCount("list_fieldperm") != 0) {
            Set<String> setTempEntityKeys  = new HashSet<>(hasSetEntityKeys);
            setTempEntityKeys.add(entityKey);
            hasSetEntityKeys = new ArrayList<>(setTempEntityKeys);
        } else {
            hasSetEntityKeys.remove(entityKey);
        }
        permPageCacheUtil.put(getPageCacheSetFieldPermKey(orgId), SerializationUtils.toJsonString(hasSetEntityKeys));

        List<Map<String, String>> entityFieldPermList = fieldPermCache.get(entityKey);

        List<Map<String, String>> forRemoveMaps = new ArrayList<>();
        // fieldPermCache must hold a list for this entity, since it is iterated directly. Maps
        // whose "fieldperm_fieldnum" is in forDelFields are collected first and removed together
        // after the loop.
        for (Map<String, String> map : entityFieldPermList) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (entry.getKey().equals("fieldperm_fieldnum")) {
                    if (forDelFields.contains(entry.getValue())) {
                        forRemoveMaps.add(map);
                    }
                    break;
                }
            }
        }

        entityFieldPermList.removeAll(forRemoveMaps);

        fieldPermCache.put(entityKey, entityFieldPermList);
    }

    /**
     * Looks in three places in turn: the page cache, then the show parameter, then perm_ctrltype
     * by number. A value found in either of the last two is cached so later calls return at the
     * first step.
     */
    protected String getCtrlTypeEntityNum(String curCtrlType) {
        String ctrlTypeEntNum = permPageCacheUtil.get("FormShowParam_CtrlType_EntityNum");
        if (StringUtils.isNotEmpty(ctrlTypeEntNum)) {
            return ctrlTypeEntNum;
        }

        ctrlTypeEntNum = (String)getView().getFormShowParameter().getCustomParam("FormShowParam_CtrlType_EntityNum");
        if (StringUtils.isNotEmpty(ctrlTypeEntNum)) {
            permPageCacheUtil.put("FormShowParam_CtrlType_EntityNum", ctrlTypeEntNum);
            return ctrlTypeEntNum;
        }

        // The control type with this number must exist, because the loaded object is read without
        // a null check.
        DynamicObject curCtrlTypeObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype",
                "bizobjectid.id",
                new QFilter[] {
                        new QFilter("number", "=", curCtrlType)
                });

        ctrlTypeEntNum = curCtrlTypeObj.getString("bizobjectid.id");

        permPageCacheUtil.put("FormShowParam_CtrlType_EntityNum", ctrlTypeEntNum);
        return ctrlTypeEntNum;
    }
}
