package kd.bos.permission.formplugin;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

public class AdministratorEditPlugin extends AbstractFormPlugin implements TreeNodeQueryListener, TreeNodeClickListener, TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener {

	/**
	 * 展现某一层级展开的树形数据，不影响其他已展开的子树
	 * @param tv          树视图
	 * @param nodeId      展开的节点id
	 * @param orgViewType 组织视图类型
	 * @param adminId     管理员id
	 */
	public void commonQueryTreeNodeChildren(TreeView tv, String nodeId, String orgViewType, String adminId) {
		// Holds the long number of the last node added. Its starting value must not equal or
		// prefix a real long number, or the first child would be filtered out.
		String lastLongNumber = "_";
		String orgDataCacheKey =null;
		String errorMsgNotInView = null;
		String errorMsgNotInView2 = null;
		
		if (orgViewType.equals("15")) {
			// 业务单元
			orgDataCacheKey = "_orgDatas";
			errorMsgNotInView = ResManager.loadKDString("该业务单元不在视图中。", "AdministratorEditPlugin_47", "bos-permission-formplugin", new Object[0]);
			errorMsgNotInView2 = ResManager.loadKDString("部分业务单元不在视图中。", "AdministratorEditPlugin_44", "bos-permission-formplugin", new Object[0]);
		} else if (orgViewType.equals("01")) {
			// 行政组织
			orgDataCacheKey = "_AdminOrgDatas";
			errorMsgNotInView = ResManager.loadKDString("该行政组织不在视图中。", "AdministratorEditPlugin_48", "bos-permission-formplugin", new Object[0]);
			errorMsgNotInView2 = ResManager.loadKDString("部分行政组织不在视图中。", "AdministratorEditPlugin_46", "bos-permission-formplugin", new Object[0]);
		}
		
		// 展开已选组织视图中某一树形子节点
		String orgDataStr = getPageCache().get(adminId + orgDataCacheKey);
		List<String> orgDatas = new ArrayList<>();
		// A cached "[]" counts as no cache, and the admin's organizations are queried again.
		if (StringUtils.isNotEmpty(orgDataStr) && !"[]".equals(orgDataStr)) {
			orgDatas = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
		} else if (StringUtils.isNotEmpty(adminId)) {
			orgDatas = queryOrgLongNumberByAdmin(adminId, orgViewType);
		}
		// 待查询子节点信息行政组织&业务单元 id对应的长编码
		Map<String, Object> checkedNodeLongInfo = OrgServiceHelper.getOrgLongProperty(orgViewType, Long.parseLong(nodeId));
		// A null long number means the node is not in the default view of this type, so nothing is
		// added.
		String checkedNodeLongNumber = (String) checkedNodeLongInfo.get("number"); // null为不在对应视图中
		if (checkedNodeLongNumber == null) {
			getView().showTipNotification(errorMsgNotInView, 7000);
			return;
		}
		int size = orgDatas.size();
		int i = 0;

		// When the "all" root (-1) or the expanded node is checked, the new children are checked
		// as well, so a checked parent never shows unchecked children.
		List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
		boolean isCheck = false;
		for (String checkedNodeId : checkedNodeIds) {
			if ("-1".equals(checkedNodeId) || nodeId.equals(checkedNodeId)) {
				isCheck = true;
				break;
			}
		}
		List<TreeNode> nodes = new ArrayList<>();
		for (String orgData : orgDatas) {
			String orgName = orgData.split("_split_")[1];
			String[] orgDataArr = orgData.split("_split_");
			if (orgDataArr.length < 3) continue;
			String orgLongNumber = orgDataArr[2];
			if (null == orgLongNumber || orgName == null) {
				getView().showTipNotification(errorMsgNotInView2, 7000);// 存在组织不属于指定的视图中。
				i++;
				continue;
			}
			// 此单元位于此次展开的树形根节点下 && 产生新的不同的树形结构
			if (!orgLongNumber.equals(checkedNodeLongNumber) && orgLongNumber.startsWith(checkedNodeLongNumber + "!") 
					&& !orgLongNumber.startsWith(lastLongNumber + "!") && !orgLongNumber.equals(lastLongNumber) ) {
				TreeNode node = new TreeNode();
				node.setParentid(nodeId);
				// If the next entry lies under this one, the node gets an empty children list so
				// the tree shows it as expandable and loads it on demand.
				if (i + 1 < size) {
					// 查看下一个节点的信息，若其作为本节点的子节点，则将本节点的children设为空集合
					String nextOrg = orgDatas.get(i + 1);
					String[] orgDataArrNext = nextOrg.split("_split_");
					if (orgDataArrNext.length < 3) continue;
					String nextLongNumber = orgDataArrNext[2];
					if (nextLongNumber.startsWith(orgLongNumber + "!")) {
						node.setChildren(new ArrayList<TreeNode>());
					}
				}
				node.setId(orgData.split("_split_")[0]);
				node.setText(orgData.split("_split_")[1]);
				nodes.add(node);
				lastLongNumber = orgLongNumber;
			}
			i++;
		}
		tv.addNodes(nodes);
		if (isCheck) {
			tv.checkNodes(nodes);
		}
	}

	/**
	 * 展开某一层级下的树形树结构，不影响其他已展开的子树
	 * @param tv          树视图
	 * @param nodeId      展开的节点id
	 * @param orgViewType 业务单元/行政组织类型id
	 */
	public void querySpecificTreeNodeChildren(TreeView tv, String nodeId, String orgViewType) {

		Long orgViewTypeLong = 15L;
		String orgRootCacheKey = null;
		if (orgViewType.equals("15")) {
			orgViewTypeLong = 15L;
			orgRootCacheKey = "orgTreeRoot";
		} else if (orgViewType.equals("01")) {
			orgViewTypeLong = 1L;
			orgRootCacheKey = "AdminOrgTreeRoot";
		}
		OrgTreeParam param = new OrgTreeParam();
		param.setOrgViewId(orgViewTypeLong);
		param.setIncludeDisable(false);
		param.setIncludeFreeze(false);
		param.setId(Long.parseLong(nodeId));
		// Children ordered by long number keep the cached tree in the same order as the display.
		param.setOrderBy("longNumber");       // 按长编码排序
		List<TreeNode> childNodes = OrgUnitServiceHelper.getTreeChildren(param);
		tv.addNodes(childNodes);


		String orgTreeRootStr = getPageCache().get(orgRootCacheKey);

		TreeNode treeNode = null;
		TreeNode orgTreeRoot = null;
		if (StringUtils.isNotEmpty(orgTreeRootStr) && !"null".equals(orgTreeRootStr)) {
			orgTreeRoot = SerializationUtils.fromJsonString(orgTreeRootStr, TreeNode.class);
			// 1.获取缓存中的树形根节点
			// 2.查看缓存中根节点对应的树形结构中是否包含展开节点
			treeNode = orgTreeRoot.getTreeNode(nodeId, 100);
			// 3.将子节点添加到所选根节点的对应树结构下
			treeNode.addChildren(childNodes);
		}

		// 4.更新页面缓存
		this.getPageCache().put(orgRootCacheKey, SerializationUtils.toJsonString(orgTreeRoot));

	}



	/**
	 * Maps each org id, as a string, to its "number" (long number) and "name" (full name) in the
	 * default view of the given tree type. Orgs outside that view get no entry. A null or empty id
	 * set returns an empty map without a query.
	 */
	public static Map<String, Map<String, Object>> getOrgLongProperty(String ovType, Set<Long> orgIds) {
		Map<String, Map<String, Object>> mp = new HashMap<>();
		if (orgIds == null || orgIds.size() == 0)
			return mp;
		QFilter viewDefaultFilter = new QFilter("view.isdefault", "=", "1");
		QFilter viewTypeFilter = new QFilter("view.treetype", "=", ovType);
		QFilter orgFilter = new QFilter("org", "in", orgIds);
		ORM ormOV = ORM.create();
		try (DataSet ds = ormOV.queryDataSet(OrgServiceHelper.class.getName(), "bos_org_structure",
				"org,longnumber,fullname",
				new QFilter[] { viewDefaultFilter, viewTypeFilter, orgFilter })) { // 通过orgid获取默认视图中的长编码
			Map<String, Object> map;
			for (Iterator<Row> iter = ds.iterator(); iter.hasNext();) {
				map = new HashMap<>();
				Row row = iter.next();
				map.put("number", row.getString("longnumber"));
				map.put("name", row.getString("fullname"));
				mp.put(row.getString("org"), map);
			}
		}
		return mp;
	}
	
	
	/**
	 * 从管理员一已改为管理员二，二重新选树进行保存（保存前为管理员一）
	 * @param  user  当前选定的管理员对象
	 * @return true 为登录用户移交自身管理员职能时已弹出确认框
	 */
	private boolean admin2Other(DynamicObject user) {		
		Long userId = user.getLong("id");
		
		// 管理员二 执行 “管理员职能转移”
		String tree2UserJson = getPageCache().get("treeNodeClickUserRelation");
		if (tree2UserJson != null) {
			DynamicObject treeNodeClickUserRelation = (DynamicObject) DataEntitySerializer.deSerializerFromString(tree2UserJson, user.getDataEntityType());
			String treeNodeClickUserId = treeNodeClickUserRelation.getPkValue().toString();
			
			// 登录用户非被转移权限用户 验证此登录用户权限保存后是否合法
			String loginUserId = RequestContext.get().getUserId();
			
			// 判断在此轮单个用户职能转移操作中是否已经弹出确认对话框
			String isFirstSave = getPageCache().get("firstSave");
			
			// Runs only when the chosen user differs from the admin clicked in the tree, which
			// means the role is being transferred.
			if (treeNodeClickUserId.equals(userId.toString()) == false) {
				getPageCache().put("perm2Other", "true");
				// The first save by the user who gives up their own admin role shows a
				// confirmation and stops. firstSave marks that the prompt was shown, so the next
				// save goes through and clears the mark.
				if (isFirstSave == null && loginUserId.equals(treeNodeClickUserId)) {
					// 登录用户执行管理员职能转移操作
					getPageCache().put("firstSave", "true");
					this.getView().showConfirm(ResManager.loadKDString("若把管理员职能移交给", "AdministratorEditPlugin_49", "bos-permission-formplugin", new Object[0]) + user.get("name") + ResManager.loadKDString("，需立即退出基础服务", "AdministratorEditPlugin_50", "bos-permission-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
							new ConfirmCallBackListener("exitCallBack", this));
					return true;
				}
			}
			// Clearing firstSave here means every new transfer round prompts again.
			getPageCache().remove("firstSave"); 	// 不论是否进入上面条分支，最后都删除缓存
		}
		return false;
	}
	
	/**
	 * 去除已选业务单元列表中没有选中的业务单元信息
	 */
	private boolean deleteSelBizUnitTreeNodeCasacade(DynamicObject[] adminObjs) {
		
		// 根据去除后的结果更新或删除对应管理员的职能
		boolean isEmpty = false;
		
		String toDeleteBizUnitIdsJson = this.getPageCache().get("todel_bizunitIds");
		if (StringUtils.isEmpty(toDeleteBizUnitIdsJson)) {
			return isEmpty;
		}
		Set<Object> toDeleteBizUnitIds = SerializationUtils.fromJsonString(toDeleteBizUnitIdsJson, Set.class);
		
		// 级联删除，收集没有任何权限的用户名进行提示
		StringBuilder name = new StringBuilder();
		StringBuilder sbid = new StringBuilder();
		
		String toAddBizUnitIdsJson = this.getPageCache().get("toadd_bizunitIds");
		Set<String> toAddBizUnitIds = new HashSet<>();
		if (toAddBizUnitIdsJson != null) {
			toAddBizUnitIds = SerializationUtils.fromJsonString(toAddBizUnitIdsJson, Set.class);
		}
		
		String focusNodeJson = this.getPageCache().get("focus_AdminTreeNode");
		TreeNode focusNode = SerializationUtils.fromJsonString(focusNodeJson, TreeNode.class);
		String focusNodeId = focusNode.getId();
		
		for (DynamicObject adminObj : adminObjs) {
			String adminId = adminObj.getPkValue().toString();
			DynamicObjectCollection bizUnitObjs = adminObj.getDynamicObjectCollection("bizlist");
			String adminUserName = adminObj.getDynamicObject("user").getString("name");
			if (bizUnitObjs != null) {
				// Iterates backwards so that remove(i) does not shift entries that are still to be
				// visited.
				for (int i = bizUnitObjs.size() - 1; i >= 0; i--) {
					DynamicObject object = bizUnitObjs.get(i);
					if (object == null || object.getDynamicObject("biznumber") == null) {
						continue;
					}
					String selBizUnitId = object.getDynamicObject("biznumber").getPkValue().toString();
					// Units that are both removed and re-added in the same edit are kept.
					if (toAddBizUnitIds.contains(selBizUnitId) || !toDeleteBizUnitIds.contains(selBizUnitId)) {
						continue; 
					}
					bizUnitObjs.remove(i);
					
					// An admin whose list becomes empty is reported unless it is the focused admin
					// and units are being added, since that admin will get new ones.
					if (bizUnitObjs.size() == 0 && (((adminId.equals(focusNodeId)) && toAddBizUnitIds.isEmpty()) || (!adminId.equals(focusNodeId))) ) {
						name.append(adminUserName);
						// Names end with a trailing "、" separator. Ids are joined with "_" and
						// have no trailing separator.
						name.append('、');
						if (sbid.length() > 0) {
							sbid.append('_');
						}
						sbid.append(adminId);
						isEmpty = true;
					}
				}

				if (bizUnitObjs != null && bizUnitObjs.size() != 0) {
					adminObj.set("bizlist", bizUnitObjs);
				} else {
					adminObj.set("bizlist", null);
				}
			
			}
		}
		
		// Both keys are overwritten on every call that has pending deletions, including with empty
		// strings when no admin was emptied.
		this.getPageCache().put("toDeleteAdminObjsName", name.toString());
		this.getPageCache().put("toDeleteAdminObjsIds", sbid.toString());
		
		return isEmpty;
	}
	
	/**
	 *  管理组织（行政组织）权限 去除已选行政组织列表中没有选中的行政组织信息
	 * @param adminObjs
	 */
	private boolean deleteSelAdminOrgTreeNode(DynamicObject[] adminObjs) {
		// 根据去除后的结果更新或删除对应管理员的职能
		boolean isEmpty = false;

		String toDelAdminOrgIdsJson = this.getPageCache().get("todel_adminOrgIds");
		if (StringUtils.isEmpty(toDelAdminOrgIdsJson)) {
			return isEmpty;
		}
		Set<Object> toDelIds = SerializationUtils.fromJsonString(toDelAdminOrgIdsJson, Set.class);

		// 级联删除，收集没有任何权限的用户名进行提示
		StringBuilder name = new StringBuilder();
		StringBuilder sbid = new StringBuilder();
		

		String focusNodeJson = this.getPageCache().get("focus_AdminTreeNode");
		TreeNode focusNode = SerializationUtils.fromJsonString(focusNodeJson, TreeNode.class);
		String focusNodeId = focusNode.getId();

		adminLoop:
		for (DynamicObject adminObj : adminObjs) {
			String adminId = adminObj.getPkValue().toString();
			DynamicObjectCollection adminOrgObjs = adminObj.getDynamicObjectCollection("entry_adminorg");
			String adminUserName = adminObj.getDynamicObject("user").getString("name");
			if (adminOrgObjs != null) {
				for (int i = adminOrgObjs.size() - 1; i >= 0; i--) {
					DynamicObject object = adminOrgObjs.get(i);
					if (object == null || object.getDynamicObject("adminorg") == null) {
						continue;
					}
					String selBizUnitId = object.getDynamicObject("adminorg").getPkValue().toString();
					if (toDelIds.contains(selBizUnitId)) {
						adminOrgObjs.remove(i);
					} else {
						continue;
					}
					
					// The focus test holds either way, so any admin whose admin-org list becomes
					// empty is reported.
					if (adminOrgObjs.size() == 0 && (((adminId.equals(focusNodeId)) ) || (!adminId.equals(focusNodeId))) ) {
						name.append(adminUserName).append('、');
						if (sbid.length() > 0) {
							sbid.append('_');
						}
						sbid.append(adminId);
						isEmpty = true;
						// 列表已清空，跳过回写直接处理下一个管理员
						continue adminLoop;
					}
				}

				if (adminOrgObjs != null && adminOrgObjs.size() != 0) {
					adminObj.set("entry_adminorg", adminOrgObjs);
				} else {
					adminObj.set("entry_adminorg", null);
				}

			}
		}
		
		return isEmpty;

	}
	
	
	/**
	 * 应用列表中去除选定节点对应的应用信息
	 */
	private boolean deleteSelAppTreeNode(DynamicObject[] adminObjs) {
		
		// 根据去除后的结果更新或删除对应管理员的职能
		boolean isEmpty = false;
		
		String toDelIdsJson = this.getPageCache().get("todel_appIds");
		if (StringUtils.isEmpty(toDelIdsJson)) {
			return isEmpty;
		}
		Set<Object> toDelIds = SerializationUtils.fromJsonString(toDelIdsJson, Set.class);
		
		StringBuilder name = new StringBuilder();
		StringBuilder sbid = new StringBuilder();
		
		String focusNodeJson = this.getPageCache().get("focus_AdminTreeNode");
		TreeNode focusNode = SerializationUtils.fromJsonString(focusNodeJson, TreeNode.class);
		String focusNodeId = focusNode.getId();
		adminLoop:
		for (DynamicObject adminObj : adminObjs) {
			String adminId = adminObj.getPkValue().toString();
			DynamicObjectCollection appObjs = adminObj.getDynamicObjectCollection("entry_app");
			String adminUserName = adminObj.getDynamicObject("user").getString("name");
			if (appObjs != null) {
				for (int i = appObjs.size() - 1; i >= 0; i--) {
					DynamicObject object = appObjs.get(i);
					if (object == null || object.getDynamicObject("app") == null) {
						continue;
					}
					String selId = object.getDynamicObject("app").getPkValue().toString();
					// App ids in the deletion set carry a "#app" suffix, unlike the org id sets.
					if (toDelIds.contains(selId + "#app")) {
						appObjs.remove(i);
					}
					
					// This is checked on every row, but the list can only be empty here right
					// after a removal.
					if (appObjs.size() == 0 && (((adminId.equals(focusNodeId))) || (!adminId.equals(focusNodeId))) ) {
						name.append(adminUserName).append('、');
						if (sbid.length() > 0) {
							sbid.append('_');
						}
						sbid.append(adminId);
						isEmpty = true;
						// 列表已清空，跳过回写直接处理下一个管理员
						continue adminLoop;
					}
				}

				if (appObjs != null && appObjs.size() != 0) {
					adminObj.set("entry_app", appObjs);
				} else {
					adminObj.set("entry_app", null);
				}
			}
		}
		
		return isEmpty;

	}
	
	/**
	 * 获取当前管理员及其所有下级管理员对象及其相关信息
	 */
	private DynamicObject[] loadFocusNodeAndChildren() {
		// The first load needs only id, user and parent to walk the admin hierarchy. The full
		// entries are loaded afterwards only for the collected users.
		DynamicObject[] allAdminObjs = BusinessDataServiceHelper.load("perm_admin", "id,user,parent", new QFilter[] { this.getAdminTypeFilter() });

		// 获取当前操作节点id
		Set<String> userIds = new HashSet<String>();
		DynamicObject user = (DynamicObject) this.getModel().getValue("user");
		if (user != null) {
			// Fills userIds from the current user's id. With no user selected the set stays empty
			// and the second query matches no admins.
			this.findChildren(allAdminObjs, user.getPkValue().toString(), userIds, true);
		}
		Set<Long> userLongIds = new HashSet<>(userIds.size());
		for (String userId : userIds) {
			userLongIds.add(Long.valueOf(userId));
		}
		
		QFilter userFilter = new QFilter("user", "in", userLongIds);
		QFilter[] filters = new QFilter[] { userFilter, this.getAdminTypeFilter() };
		
		DynamicObject[] aminObjs = BusinessDataServiceHelper.load("perm_admin", "id,bizlist,user,bizlist.biznumber,parent,entry_adminorg.adminorg, entry_app.app", filters);
		return aminObjs;

	}
	
   private List<Long> getAllAdminUserIds() {
		List<Long> ids = new ArrayList<>();
		// With no filter this reads every admin record, of every admin type. A user who appears
		// more than once is listed more than once.
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("perm_admin", "user", null);
		if (dynamicObjects != null && dynamicObjects.length > 0) {
			for (DynamicObject dObj : dynamicObjects) {
				// "user_id" holds the raw id of the user reference. Null or 0 means no user is
				// set.
				Long userId = dObj.getLong("user_id");
				if (userId != null && userId != 0L) {
					ids.add(userId);
				}
			}
		}
		return ids;
	}
	
   @Override
   public void treeNodeCheck(TreeNodeCheckEvent event) {
	    TreeView tv = (TreeView) event.getSource();
		String nodeId = (String) event.getNodeId();
		Boolean checked = event.getChecked();
		String treeViewKey = tv.getKey();
   
		String selectedOrgTreeNodeIds = "selectedorgtree";
		String selectedAdminOrgTreeNodeIds = "selectedadminorgtree";
		
		String treeNodeCacheKey = null;
		String orgViewType = "15"; // 01、15 代表行政组织、业务单元
		
		// -1 is the "all" root node. Checking it selects the whole tree. Unchecking it clears
		// every checked node and that tree's cached selection.
		if ("-1".equals(nodeId)) {
			// 点击【全部...】选项进行根节点触发而触发的勾选事件
			if (checked) {
				if ("orgtree".equals(treeViewKey)) {
					treeNodeCacheKey = "orgTreeRoot";
					this.orgTreeNodeCheckAtRoot(tv, treeNodeCacheKey);
				} else if ("adminorgtree".equals(treeViewKey)) {
					treeNodeCacheKey = "AdminOrgTreeRoot";
					this.orgTreeNodeCheckAtRoot(tv, treeNodeCacheKey);
				} else if (selectedOrgTreeNodeIds.equals(treeViewKey)) {
					orgViewType = "15";
					this.selTreeNodeCheckAtRoot(tv, orgViewType);
				} else if (selectedAdminOrgTreeNodeIds.equals(treeViewKey)) {
					orgViewType = "01";
					this.selTreeNodeCheckAtRoot(tv, orgViewType);
				}
			} else {
				// 已选tab对应组织树取消根节点对应的勾选动作
				// 1.将目前树中已选择的节点取消选中
				tv.uncheckNodes(tv.getTreeState().getCheckedNodeIds());
				// 2.清除对应的pagecache信息
				if (selectedOrgTreeNodeIds.equals(treeViewKey))
					getPageCache().remove("orgTreeSelectedNodeIds");
				else if ("orgtree".equals(treeViewKey))
					getPageCache().remove("orgTreeNodeIds");
				else if (selectedAdminOrgTreeNodeIds.equals(treeViewKey))
					getPageCache().remove("AdminOrgTreeSelectedNodeIds");
				else if ("adminorgtree".equals(treeViewKey))
					getPageCache().remove("AdminOrgTreeNodeIds");
			}
			// Root events must not fall through to the per-node cache update below.
			return;
		}

		// 树形结构勾选状态变动的处理
		if ("orgtree".equals(treeViewKey) && checked) {
			checkOrgTreeNode(tv, nodeId, "15");
		} else if ("adminorgtree".equals(treeViewKey) && checked) {
			checkOrgTreeNode(tv, nodeId, "01");
		} else if (selectedOrgTreeNodeIds.equals(treeViewKey) && checked) {
			// If the selected-tree check rejects the node, the cache is left untouched.
			boolean checkSelOrgTreeNode = this.checkSelOrgTreeNode(tv, nodeId, "15");
			if (!checkSelOrgTreeNode) {
				return;
			}
		} else if (selectedAdminOrgTreeNodeIds.equals(treeViewKey) && checked) {
			boolean checkSelOrgTreeNode = this.checkSelOrgTreeNode(tv, nodeId, "01");
			if (!checkSelOrgTreeNode) {
				return;
			}
		}

		// 执行上述步骤后，更新已选的视图缓存数据
		if (selectedOrgTreeNodeIds.equals(treeViewKey)) {
			orgViewType = "15";
			modifySelNodesCache(tv, nodeId, checked, orgViewType);
		} else if (selectedAdminOrgTreeNodeIds.equals(treeViewKey)) {
			orgViewType = "01";
			modifySelNodesCache(tv, nodeId, checked, orgViewType);
		}
		
	}
}
