/*
 * Drives a list form that assigns chosen base-data records to organizations. initialize and
 * afterBindData bind two lists to the entity and record ids passed in custom parameters.
 * afterCreateNewData builds the org tree from the entity's control view and stores a flat JSON
 * list of control-unit org nodes in the page cache. The tree expansion and check listeners read
 * that list to add children and to check or uncheck related nodes. The assign button reads the
 * cached control strategy: "1" runs CUAssign, which groups checked orgs by parent and assigns
 * level by level, and any other value runs assign, which assigns to all checked orgs in one batch.
 * Failures are shown per record and org, and on success the assigned ids and orgs are cached for
 * the query button.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.service.BaseDataAssignService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * @desc 分配列表插件类
 */
public class AssignPlugin extends AbstractListPlugin implements TreeNodeQueryListener, SearchEnterListener, TreeNodeCheckListener {
	
	private static Log logger = LogFactory.getLog(AssignPlugin.class);

	public final static String TREEVIEW = "treeviewap";// 组织树视图控件标识

	private final static String ASSIGN_QUERY_CALLBACK = "assignQueryCallBack";// 分配查询窗口回调标识

	/**
	 * Filled once in afterCreateNewData from the useOrgId custom parameter when that is an Integer
	 * or Long, otherwise left null; it becomes the root of the step-wise assignment tree.
	 */
	private Long useOrgId = null;

	/**
	 * Suffix of a page-cache key prefixed with the page id; it holds the JSON list of data ids
	 * from the last successful assignment, which the query button passes on.
	 */
	private final static String ASIGNEDDATAS = "asignedDatas"; // 已分配数据主键

	/**
	 * Suffix of a page-cache key prefixed with the page id; it holds the JSON set of target org
	 * ids from the last successful assignment.
	 */
	private final static String ASIGNEDORGS = "asignedOrgs"; // 已分配数据分配向组织

	private final static String ISCTRlUNIT = "1";// 控制单元

	public final static String BILLLIST_AP = "billListap"; // 列表控件标识
	public final static String ENTITY_NUMBER = "entityNumber";
	public final static String USEORGID = "useOrgId";
	public final static String _CTRLSTRATEGY = "_ctrlstrategy";
	public final static String BOS_BD_FORMPLUGIN = "bos-bd-formplugin";
	public final static String ORGID = "org.id";
	public final static String FVIEWID = ":fviewid";
	public final static String FISCTRLUNIT = ":fisctrlunit";
	/**
	 * Suffix of a page-cache key, prefixed with the page id, set to "1" in initialize when the
	 * entity has a fullname property; every handler that chooses between the two lists reads it.
	 */
	private final static String ISTREETYPEBASEDATA = "isTreeTypeBaseData"; // 判断树型基础资料
	private final static String BILLLISTAP2 = "billlistap2";
	private final static String BILLLISTAP = "billlistap";
	private final static String CREATEORG = "createorg";
	private final static String CTRLSTRATEGY = "ctrlstrategy";
	private final static String MASTERID = "masterid";
	/**
	 * Page-cache big-object key for the JSON list of control-unit org nodes built by getAllOrg;
	 * the tree listeners return early when it is absent.
	 */
	private final static String ALLORGLIST_KEY = "allOrgListKey";
	private final static String ENTITYID_ORG_STRUCTURE = "bos_org_structure"; // 组织架构实体标识

	/**
	 * Registers this plugin on the tree and search controls, binds both lists to the entity from
	 * the entityNumber parameter and limits each to the passed ids, then shows only one list
	 * depending on whether the entity has a fullname property.
	 */
	@Override
	public void initialize() {
		super.initialize();
		// 设置树控件参数
		TreeView tvLeft = this.getControl(TREEVIEW);
		tvLeft.addTreeNodeQueryListener(this);
		tvLeft.addTreeNodeCheckListener(this);
		// 设置列表控件参数
		BillList billList = this.getControl(BILLLIST_AP);
		String entityNumber = (String) this.getView().getFormShowParameter()
				.getCustomParam(ENTITY_NUMBER);
		billList.setBillFormId(entityNumber);
		List<Long> ids = (List<Long>) this.getView().getFormShowParameter()
				.getCustomParam("ids");
		// The id filter goes into the list's own filter parameter, so the list only shows the
		// records passed in; search later replaces the filter but keeps the same id condition.
		billList.getFilterParameter().getQFilters()
				.add(new QFilter("id", "in", ids));
		// 添加点击事件监听
		this.addClickListeners("btn_assign", "btn_assign_query");

		Search search = this.getControl("searchap");
		search.addEnterListener(this);

		// 树型基础资料
		BillList billList2 = this.getControl(BILLLISTAP2);
		billList2.setBillFormId(entityNumber);
		billList2.getFilterParameter().getQFilters()
				.add(new QFilter("id", "in", ids));
		IDataEntityType dataEntityType = ORM.create()
				.getDataEntityType(entityNumber);
		// The entity type must be a BasedataEntityType here, since this cast is not guarded by an
		// instanceof check as the one in the column listener is.
		BasedataEntityType basedataEntityType = (BasedataEntityType) dataEntityType;
		DynamicProperty property = basedataEntityType.getProperty("fullname");
		// A fullname property selects the tree-type list: the flag is cached under the page id so
		// later handlers pick billlistap2, and exactly one of the two lists is made visible.
		if (null != property) {
			this.getPageCache().put(this.getView().getPageId()
					+ ISTREETYPEBASEDATA, "1");
			this.getView().setVisible(true, BILLLISTAP2);
			this.getView().setVisible(false, BILLLISTAP);
		} else {
			this.getView().setVisible(false, BILLLISTAP2);
			this.getView().setVisible(true, BILLLISTAP);
			// 设置初始化列不显示
			// masterid.number,masterid.name,name,number
			billList.addCreateListColumnsListener(new CreateListColumnsListener() {

				@Override
				public void createListColumns(
						BeforeCreateListColumnsArgs beforeCreateListColumnsArgs) {
					IDataEntityType dataEntityType = ORM.create()
							.getDataEntityType(entityNumber);
					if (dataEntityType instanceof BasedataEntityType) {
						BasedataEntityType basedataEntityType = (BasedataEntityType) dataEntityType;
						// Master id type 2 hides the record's own name and number columns; any
						// other type hides masterid.name and masterid.number instead.
						if (2 == basedataEntityType.getMasteridType()) {
							// "number","name"为 展示原始数据的字段,masterid是bm带的字段
							beforeCreateListColumnsArgs.getListColumn("name")
									.setVisible(false);
							beforeCreateListColumnsArgs.getListColumn("number")
									.setVisible(false);
						} else {
							beforeCreateListColumnsArgs.getListColumn(
									"masterid.name").setVisible(false);
							beforeCreateListColumnsArgs.getListColumn(
									"masterid.number").setVisible(false);
						}
					}

				}
			});
		}

	}

	/**
	 * Selects every passed record in whichever list is visible and sends cpn=false as a metadata
	 * update to the tree control.
	 */
	@Override
	public void afterBindData(EventObject e) {
		List<Long> ids = (List<Long>) this.getView().getFormShowParameter()
				.getCustomParam("ids");
		String isTreetypeBaseData = this.getPageCache().get(
				this.getView().getPageId() + ISTREETYPEBASEDATA);
		BillList billList;
		if ("1".equals(isTreetypeBaseData)) {
			billList = this.getControl(BILLLISTAP2);
		} else {
			billList = this.getControl(BILLLISTAP);
		}
		// Builds row indexes 0 to n-1, one per passed id; for three ids this is {0, 1, 2}.
		// selectAllRows follows, so every row of the list ends up selected.
		int[] selectRows = new int[ids.size()];
		for (int i = 0; i < ids.size(); i++) {
			selectRows[i] = i;
		}
		Map<String, Object> treeParams = new HashMap<String, Object>();
		treeParams.put("cpn", Boolean.FALSE);
		this.getView().updateControlMetadata("treeviewap", treeParams);
		billList.selectRows(selectRows);
		billList.selectAllRows();

	}

	/**
	 * Builds the org tree once the form data is created: caches the control-unit node list,
	 * resolves useOrgId, reads the control strategy of the first passed record, and builds either
	 * the free tree (strategy "2") or the tree rooted at useOrgId.
	 */
	@Override
	public void afterCreateNewData(EventObject evt) {
		String entityNumber = (String) this.getView().getFormShowParameter()
				.getCustomParam(ENTITY_NUMBER);
		DynamicObject ctrlView = BaseDataServiceHelper
				.getCtrlview(entityNumber);
		// Without a control view nothing is cached and the tree stays empty; the tree listeners
		// then return early because the cache key is missing.
		if (null == ctrlView) {
			return;
		}
		List<TreeNode> orgList = getAllOrg(ctrlView);
		// An empty node list is not cached, so queryTreeNodeChildren and treeNodeCheck do nothing
		// afterwards.
		if (!CollectionUtils.isEmpty(orgList)) {
			this.getView().getPageCache().putBigObject(ALLORGLIST_KEY,
					SerializationUtils.toJsonString(orgList));
		}
		List<Long> ids = (List<Long>) this.getView().getFormShowParameter()
				.getCustomParam("ids");
		// The parameter may arrive as Integer or Long; any other type leaves useOrgId null.
		if (null == useOrgId) {
			if (this.getView().getFormShowParameter()
					.getCustomParam(USEORGID) instanceof Integer) {
				useOrgId = ((Integer) this.getView().getFormShowParameter()
						.getCustomParam(USEORGID)).longValue();
			} else if (this.getView().getFormShowParameter()
					.getCustomParam(USEORGID) instanceof Long) {
				useOrgId = (Long) this.getView().getFormShowParameter()
						.getCustomParam(USEORGID);
			}
		}
		// Only the first passed id is queried, so all passed records are handled with its control
		// strategy; ids must be non-empty and that record must exist for data to be usable.
		DynamicObject data = QueryServiceHelper.queryOne(entityNumber, "id, "
				+ CREATEORG + ", org, " + CTRLSTRATEGY, new QFilter[] { new QFilter(
				"id", "=", ids.get(0)) });
		String ctrlType = data.getString(CTRLSTRATEGY);
		// Cached under page id plus _ctrlstrategy; click and treeNodeCheck read it back to choose
		// the assign path and the check propagation rules.
		this.getPageCache().put(this.getView().getPageId() + _CTRLSTRATEGY,
				data.getString(CTRLSTRATEGY));
		Long viewId = (Long) ctrlView.getPkValue();
		if ("2".equals(ctrlType)) {
			this.initCUFreeAssignTree(viewId);
			return;
		}
		// Errors while building the step-wise tree are only logged, so the form still opens, with
		// the tree already cleared by initCUAssignTree.
		try {
			this.initCUAssignTree(useOrgId, viewId);
		} catch (Exception e) {
			logger.error("逐级分配初始化组织树异常", e);
		}

	}
	
	/**
	 * Returns a flat list of the control-unit nodes of the control view's org tree, each with its
	 * children list pruned to control units; the list is serialized and later searched by id for
	 * expansion and check propagation.
	 */
	private List<TreeNode> getAllOrg(DynamicObject ctrlView){
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewNumber(String.valueOf(ctrlView.get("number")));
        param.setTreeBuildType(OrgTreeBuildType.FILL_HIDDEN_PARENT_ALL);
        TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
        List<TreeNode> allChildOrgNodeList = OrgUnitServiceHelper.getTreeChildren(param);

        // The child list is fetched before this check, but a null root still returns an empty
        // list.
        if (null == rootNode) {
            return Collections.emptyList();
        }
        
        // Reads the ids of orgs flagged as control units in this view straight from
        // t_org_structure; they are kept as strings so they can be compared with TreeNode ids.
        SqlBuilder builder = new SqlBuilder();
        builder.append("select forgid from t_org_structure where fisctrlunit = '1' and fviewid = ?;",
                new Object[]{ctrlView.getPkValue()});

        Set<String> allCtrlUintOrgIds = DB.query(DBRoute.basedata, builder, rs -> {
            Set<String> result = new HashSet<>(16);
            while (rs.next()) {
                result.add(rs.getString("forgid"));
            }
            return result;
        });
        
        List<TreeNode> nodeList = new ArrayList<>(allChildOrgNodeList.size());

        List<TreeNode> cuOrgChildNodeList;
        List<TreeNode> rootNodeChildList = new ArrayList<>(allChildOrgNodeList.size());
        // The root is kept only when it is itself a control unit; its children become
        // rootNodeChildList, which the loop fills with control-unit nodes whose parent id equals
        // the root id.
        if (allCtrlUintOrgIds.contains(rootNode.getId())) {
            rootNode.setChildren(rootNodeChildList);
            nodeList.add(rootNode);
        }

        if (CollectionUtils.isEmpty(allChildOrgNodeList)) {
            return nodeList;
        }

        cuOrgChildNodeList = new ArrayList<>(allChildOrgNodeList.size());

        // Nodes that are not control units are skipped; each kept node keeps only control-unit
        // children, and when none remain its children are set to null so it shows as a leaf.
        for (TreeNode node : allChildOrgNodeList) {
            if (!allCtrlUintOrgIds.contains(node.getId())) {
                continue;
            }

            List<TreeNode> children = node.getChildren();

            if (!CollectionUtils.isEmpty(children)) {
                List<TreeNode> tempChildOrgList = new ArrayList<>(children.size());
                for (TreeNode childrenNode : children) {
                    if (allCtrlUintOrgIds.contains(childrenNode.getId())) {
                        tempChildOrgList.add(childrenNode);
                    }
                }

                if (tempChildOrgList.size() > 0) {
                    node.setChildren(tempChildOrgList);
                } else {
                    node.setChildren(null);
                }
            }

            // Attaches direct children of the root to the root's child list; with root "100", a
            // kept node whose parent id is "100" is added, one whose parent is "200" is not.
            if (node.getParentid().equals(rootNode.getId())) {
                rootNodeChildList.add(node);
            }

            nodeList.add(node);
            cuOrgChildNodeList.add(node);
        }

        // Descends below the kept nodes so deeper control-unit descendants are appended to the
        // flat list as well.
        getChildNode(cuOrgChildNodeList, nodeList, allCtrlUintOrgIds);
        return nodeList;
	}

    /**
     * Recursively prunes each node's children to control units, appending every control-unit child
     * to allOrgs; a node left with no such children gets null children.
     */
    private void getChildNode(List<TreeNode> orgChildrenTreeData, List<TreeNode> allOrgs, Set<String> allCtrlUintOrgIds) {

        for (TreeNode node : orgChildrenTreeData) {
            List<TreeNode> childNode = node.getChildren();

            if (null != childNode && !childNode.isEmpty()) {
                List<TreeNode> tempChildOrgs = new ArrayList<>(node.getChildren().size());
                for (TreeNode childrenNode : node.getChildren()) {
                    if (allCtrlUintOrgIds.contains(childrenNode.getId())) {
                        allOrgs.add(childrenNode);
                        tempChildOrgs.add(childrenNode);
                    }
                }

                if (tempChildOrgs.size() > 0) {
                    node.setChildren(tempChildOrgs);
                } else {
                    node.setChildren(null);
                }

                // Recurses into childNode, the list read before setChildren, so children that are
                // not control units are still walked and their control-unit descendants are
                // appended to allOrgs.
                getChildNode(childNode, allOrgs, allCtrlUintOrgIds);
            }
        }
    }


	/**
	 * btn_assign dispatches on the cached strategy: "1" runs CUAssign and any other value,
	 * including a missing one, runs assign. btn_assign_query opens bd_assign_query_by_data modally
	 * with the ids and orgs cached by the last successful assignment, which are null before any
	 * success.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String ctrlstrategy = this.getPageCache().get(
				this.getView().getPageId() + _CTRLSTRATEGY);
		if (control.getKey().equals("btn_assign")) {
			if ("1".equals(ctrlstrategy)) {
				this.CUAssign();
			} else {
				this.assign();
			}
		} else if (control.getKey().equals("btn_assign_query")) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			String entity = (String) this.getView().getFormShowParameter()
					.getCustomParam(ENTITY_NUMBER);
			params.put(ASIGNEDDATAS, this.getPageCache().get(
					this.getView().getPageId() + ASIGNEDDATAS));// 已分配数据主键
			params.put(ASIGNEDORGS, this.getPageCache().get(
					this.getView().getPageId() + ASIGNEDORGS));// 已分配数据分配向组织
			params.put(USEORGID, this.getView().getFormShowParameter()
					.getCustomParam(USEORGID));
			params.put(ENTITY_NUMBER, entity);
			CloseCallBack assignQueryCallBack = new CloseCallBack(this,
					ASSIGN_QUERY_CALLBACK);
			params.put("assign_query", Boolean.TRUE.toString());
			// 打开分配查询窗口
			showForm("bd_assign_query_by_data", params, assignQueryCallBack,
					ShowType.Modal);
		}

	}

	/**
	 * 控制单元的分配
	 */
	private void CUAssign() {
		// Step-wise assignment: collects the selected records, groups the checked orgs by parent,
		// orders tree-type data by level, then runs either the new-model batch or the
		// level-by-level recursion from the source org; errors go to noticeAfterAssignError and
		// success is cached for the query button.
		BillList billList = null;
		String isTreetypeBaseData = this.getPageCache().get(
				this.getView().getPageId() + ISTREETYPEBASEDATA);
		if ("1".equals(isTreetypeBaseData)) {
			billList = this.getControl(BILLLISTAP2);
		} else {
			billList = this.getControl(BILLLISTAP);
		}
		// 获取待分配数据主键集合
		ListSelectedRowCollection col = billList.getSelectedRows();
		if (col.size() == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择要分配的数据。", "AssignPlugin_0",
							BOS_BD_FORMPLUGIN));
			return;
		}
		String entity = (String) this.getView().getFormShowParameter()
				.getCustomParam(ENTITY_NUMBER);
		// Primary keys are parsed through their string form so any numeric key type becomes a
		// Long; numIDMap keeps each record's number for the short failure tip.
		List<Long> dataIDs = new ArrayList<>(col.size());
		Map<Long, String> numIDMap = new HashMap<>(col.size());
		for (ListSelectedRow row : col) {
			dataIDs.add(Long.valueOf(String.valueOf(row.getPrimaryKeyValue())));
			numIDMap.put(
					Long.valueOf(String.valueOf(row.getPrimaryKeyValue())),
					row.getNumber());
		}

		TreeView treeView = this.getView().getControl(TREEVIEW);
		List<Map<String, Object>> checkedNodes = treeView.getTreeState()
				.getCheckedNodes();
		if (checkedNodes.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择要分配的组织。", "AssignPlugin_1",
							BOS_BD_FORMPLUGIN));
			return;
		}
		Long useOrgID = Long.valueOf(this.getView().getFormShowParameter()
				.getCustomParam(USEORGID).toString());
		// Only a selection that is exactly the source org is rejected; when other orgs are checked
		// as well, the source org is skipped in the grouping loop below.
		if (1 == checkedNodes.size()) {
			Map<String, Object> node = checkedNodes.get(0);
			if (useOrgID.equals(Long.valueOf(node.get("id").toString()))) {
				this.getView().showTipNotification(
						ResManager.loadKDString("不能将自己创建的数据分配给自己。",
								"AssignPlugin_3", BOS_BD_FORMPLUGIN));
				return;
			}
		}

		Long orgId = 0L;
		Long parentOrgId = 0L;

		// Maps parent org id to checked child org ids. For source S with checked nodes A (parent
		// S) and B (parent A) this gives {S:{A}, A:{B}}, so the recursion goes S to A, then A to
		// B. A node with an empty parentid is grouped under 0.
		Map<Long, Set<Long>> assignMap = new HashMap<>(checkedNodes.size());
		Set<Long> orgIds = new HashSet<>(checkedNodes.size());
		for (Map<String, Object> node : checkedNodes) {
			orgId = Long.valueOf((String) node.get("id"));
			// orgIds collects every checked id, including the source org, before the source org is
			// skipped.
			orgIds.add(orgId);
			// 根节点的父节点ID为空
			parentOrgId = Long.valueOf(StringUtils.isEmpty((String) node.get("parentid")) ? "0"
					: (String) node.get("parentid"));
			// 选择的数据创建组织和分配组织一致，不参与分配
			if (useOrgID.equals(orgId)) {
				continue;
			}

			if (assignMap.containsKey(parentOrgId)) {
				Set<Long> orgs = assignMap.get(parentOrgId);
				orgs.add(orgId);
				assignMap.put(parentOrgId, orgs);
			} else {
				Set<Long> orgs = new HashSet<>(1);
				orgs.add(orgId);
				assignMap.put(parentOrgId, orgs);
			}
		}

		// dataIDsTemp is a separate copy of the selection handed to handleAssignDataByLevel, which
		// appends each level's assigned ids to it.
		List<Long> dataIDsTemp = new ArrayList<>(dataIDs.size());
		dataIDsTemp.addAll(dataIDs);
		DynamicObjectType dt = EntityMetadataCache
				.getDataEntityType(entity);
		Boolean isTreeBassedata = false;
		// 是否为树型基础资料（含level字段）
		if (dt.getProperty("level") != null) {
			isTreeBassedata = true;
		} else {
			isTreeBassedata = false;
		}

		if (isTreeBassedata) {

			sortTreeIds(dataIDs, entity);

		}

		Map<Long, Map<Long, String>> checkAssignRes = new HashMap<>(16);
		// The new-model path takes orgIds and the parent map in one call; the old path recurses
		// through assignMap starting from useOrgID.
		if (BaseDataCommonService.isNewModel(entity)) {
			checkAssignRes.putAll(cuAssignOnNewModel(entity, dataIDs, useOrgID, assignMap, orgIds));
		} else {
			checkAssignRes.putAll(handleAssignDataByLevel(useOrgID, assignMap, checkAssignRes, dataIDs, entity,
				dataIDsTemp));
		}

		// Any entry in the result counts as failure. Otherwise the level-sorted data ids and
		// orgIds are cached under the page id; orgIds no longer holds the source org after the
		// new-model path removes it.
		if (checkAssignRes.size() > 0) {
			this.noticeAfterAssignError(checkAssignRes, numIDMap);
		} else {
			this.getPageCache().put(
					this.getView().getPageId() + ASIGNEDDATAS,
					SerializationUtils.toJsonString(dataIDs));
			this.getPageCache().put(
					this.getView().getPageId() + ASIGNEDORGS,
					SerializationUtils.toJsonString(orgIds));
			this.getView().showSuccessNotification(
					ResManager.loadKDString("操作成功。", "AssignPlugin_2",
							BOS_BD_FORMPLUGIN));
		}

	}

	/**
	 * 逐级分配新模型实现
	 */
	private Map<Long, Map<Long, String>> cuAssignOnNewModel(String entity, List<Long> dataIds, Long useOrgId, Map<Long, Set<Long>> assignMap, Set<Long> orgIds) {
		// On any exception every data id is reported as failed for every target org with one
		// shared message, so the caller shows the error dialog instead of success.
		Map<Long, Map<Long, String>> checkAssignRes = new HashMap<>(16);
		try {
			BaseDataAssignService service = new BaseDataAssignService(entity);

			// Removes the source org from the caller's set, so the org ids CUAssign caches on
			// success exclude it.
			orgIds.remove(useOrgId);

			// 按父组织分组的待分配组织
			service.setAssignOrgMap(assignMap);
			Map<Long, Map<Long, String>> cuAssignRes = service.batchCuAssign(new HashSet<Long>(dataIds), orgIds, useOrgId);
			checkAssignRes.putAll(cuAssignRes);
		} catch (Exception e) {
			String msg = ResManager.loadKDString("分配数据生成位图信息失败。", "AssignPlugin_11", BOS_BD_FORMPLUGIN);
			for (Long dataId : dataIds) {
				Map<Long, String> map = new HashMap<>(orgIds.size());
				for (Long orgId : orgIds) {
					map.put(orgId, msg);
				}
				checkAssignRes.put(dataId, map);
			}
			logger.error("新模型执行分配异常", e);
		}
		return checkAssignRes;
	}

	/**
	 * 对于树型数据进行排序根据[level],升序排列。
	 */
	private void sortTreeIds(List<Long> dataIDs, String entity) {

		// Loads the records, buckets their ids by level, then rewrites dataIDs in ascending level
		// order. For ids 7 (level 2), 5 (level 1) and 9 (level 2) the result is [5, 7, 9], with
		// ids within a level in the order the loaded map yields them. Ids not returned by the load
		// are dropped.
		Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(dataIDs.toArray(), entity);

		List<Integer> levels = new ArrayList<>();

		Integer level = 0;
		Map<Integer, List<Long>> levelIdMap = new HashMap<>(8);
		for (DynamicObject obj : objectDynamicObjectMap.values()) {
			level = obj.getInt("level");
			if (!levels.contains(level)) {
				levels.add(level);
			}

			List<Long> ids;

			if (levelIdMap.containsKey(level)) {
				ids = levelIdMap.get(level);
			} else {
				ids = new ArrayList<>();
			}

			ids.add((Long) obj.getPkValue());

			levelIdMap.put(level, ids);
		}

		// levels holds each distinct level once, so sorting it gives the order in which the
		// buckets are appended.
		Collections.sort(levels);
		// 重新设置ids的值
		dataIDs.clear();

		for (Integer i : levels) {
			dataIDs.addAll(levelIdMap.get(i));
		}

	}

	/**
	 * Assigns from parentId to the checked orgs grouped under it, then recurses into each of those
	 * orgs with the ids it just assigned, so the org tree is walked depth-first from the source
	 * org; per-record failures from every level are merged into checkAssignRes and returned.
	 */
	private Map<Long, Map<Long, String>> handleAssignDataByLevel(Long parentId, Map<Long, Set<Long>> assignMap,
			Map<Long, Map<Long, String>> checkAssignRes, List<Long> dataIDs, String entity, List<Long> dataIDsTemp) {

		// Ends the recursion at an org that has no checked child orgs.
		if (!assignMap.containsKey(parentId)) {
			return new HashMap<>();
		}

		List<Long> datas = new ArrayList<>(dataIDs.size());
		// 逐级分配时，要取子组织的原数据
		Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(dataIDs.toArray(), entity);
		Set<Long> masterIdSet = new HashSet<>(dynamicObjectMap.size());
		for (DynamicObject dynamicObject : dynamicObjectMap.values()) {
			masterIdSet.add(typeTransform(dynamicObject, MASTERID));
		}

		// Finds records that share a master with the selection, were created by parentId and have
		// a masterid different from their own id; these are parentId's own versions of the data.
		Map<Object, DynamicObject> personaldatas = BusinessDataServiceHelper.loadFromCache(
				entity, CTRLSTRATEGY, new QFilter[] { new QFilter(MASTERID, "in", masterIdSet), new QFilter(MASTERID, "!=", "id", true),
						new QFilter(CREATEORG, "=", parentId) });

		Map<Long, String> personalDataMap = new HashMap<>(personaldatas.size());

		for (DynamicObject dynamicObject : personaldatas.values()) {

			// Each value has the form "pk_ctrlstrategy" and is split on "_" below; when one master
			// has several such records the last one loaded wins.
			personalDataMap.put(typeTransform(dynamicObject, MASTERID), dynamicObject.getPkValue() + "_"
					+ dynamicObject.getString(CTRLSTRATEGY));

		}
		for (Long dataId : dataIDs) {
			DynamicObject dynamicObject = dynamicObjectMap.get(dataId);
			Long masterId = typeTransform(dynamicObject, MASTERID);
			// With no version held by parentId the record itself is assigned. Otherwise parentId's
			// version is assigned only when its strategy is "1"; with any other strategy that
			// master is left out of this level and of every deeper level.
			if (!personalDataMap.containsKey(masterId)) {
				datas.add((Long) dynamicObject.getPkValue());
			} else {
				if ("1".equals(personalDataMap.get(masterId).split(
						"_")[1])) {
					datas.add(Long.valueOf(personalDataMap.get(masterId).split("_")[0]));
				}
			}
		}

		dataIDsTemp.addAll(datas);
		Set<Long> orgs = assignMap.get(parentId);

		// Assigns this level's data from parentId to its checked child orgs, then each child org
		// repeats the process with the ids assigned here.
		Map<Long, Map<Long, String>> checkAssignReMap = BaseDataServiceHelper.batchAssignWithDetail(entity, parentId, datas, new ArrayList<>(
				orgs));

		checkAssignRes.putAll(checkAssignReMap);
		for (Long org : orgs) {
			checkAssignRes.putAll(handleAssignDataByLevel(org, assignMap, checkAssignRes, datas, entity, dataIDsTemp));
		}

		return checkAssignRes;
	}

	/**
	 * 取字段值对应的主键ID
	 */
	private Long typeTransform(DynamicObject obj, String key) {
		// Accepts either a raw Long or a referenced DynamicObject and returns its id; any other
		// value, including null, gives 0.
		Object value = obj.get(key);
		Long id = 0L;
		if (value instanceof Long) {
			id = (Long) value;
		} else if (value instanceof DynamicObject) {
			id = (Long) ((DynamicObject) value).getPkValue();
		}
		return id;
	}

	/**
	 * @desc 自由的分配
	 */
	private void assign() {
		// Free assignment: every checked org other than the source org becomes a target of one
		// batch from useOrgId, with no grouping by parent.
		BillList billList;
		String isTreetypeBaseData = this.getPageCache().get(
				this.getView().getPageId() + ISTREETYPEBASEDATA);
		if ("1".equals(isTreetypeBaseData)) {
			billList = this.getControl(BILLLISTAP2);
		} else {
			billList = this.getControl(BILLLISTAP);
		}
		// 获取待分配数据主键集合
		ListSelectedRowCollection col = billList.getSelectedRows();
		if (col.size() == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择要分配的数据。", "AssignPlugin_0",
							BOS_BD_FORMPLUGIN));
			return;
		}
		String entity = (String) this.getView().getFormShowParameter()
				.getCustomParam(ENTITY_NUMBER);
		List<Long> dataIDs = new ArrayList<>();
		Map<Long, String> numIDMap = new HashMap<>();
		for (ListSelectedRow row : col) {
			dataIDs.add(Long.valueOf(String.valueOf(row.getPrimaryKeyValue())));
			numIDMap.put(
					Long.valueOf(String.valueOf(row.getPrimaryKeyValue())),
					row.getNumber());
		}

		TreeView treeView = this.getView().getControl(TREEVIEW);
		List<String> orgIDs = treeView.getTreeState()
				.getCheckedNodeIds();
		if (orgIDs.size() < 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择要分配的组织。", "AssignPlugin_1",
							BOS_BD_FORMPLUGIN));
			return;
		}
		String useOrgID = this.getView().getFormShowParameter()
				.getCustomParam(USEORGID).toString();
		// Ids are compared as strings. Checking only the source org is rejected; otherwise the
		// source org is removed from the targets.
		if (orgIDs.contains(useOrgID)) {
			if (orgIDs.size() == 1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("不能将自己创建的数据分配给自己。",
								"AssignPlugin_3", BOS_BD_FORMPLUGIN));
				return;
			}
			orgIDs.remove(useOrgID);
		}
		Set<Long> orgIds = new HashSet<>(orgIDs.size());
		for (String orgID : orgIDs) {
			orgIds.add(Long.valueOf(orgID));
		}

		// dataIDsTemp is a copy of the selection and is what gets cached on success.
		List<Long> dataIDsTemp = new ArrayList<>(dataIDs.size());
		dataIDsTemp.addAll(dataIDs);
		Map<Long, Map<Long, String>> checkAssignRes;
		if (BaseDataCommonService.isNewModel(entity)) {
			checkAssignRes = freeDataAssignOnNewModel(entity, dataIDs, orgIds);
		} else {
			checkAssignRes = BaseDataServiceHelper.batchAssignWithDetail(entity, Long.valueOf(useOrgID), dataIDs, new ArrayList<>(orgIds));
		}

		// 非空则弹出错误详情
		if (checkAssignRes != null && checkAssignRes.size() > 0) {
			this.noticeAfterAssignError(checkAssignRes, numIDMap);
		} else {

			this.getPageCache().put(
					this.getView().getPageId() + ASIGNEDDATAS,
					SerializationUtils.toJsonString(dataIDsTemp));
			this.getPageCache().put(
					this.getView().getPageId() + ASIGNEDORGS,
					SerializationUtils.toJsonString(orgIds));
			this.getView().showSuccessNotification(
					ResManager.loadKDString("操作成功。", "AssignPlugin_2",
							BOS_BD_FORMPLUGIN));
		}

	}

	/**
	 * 自由分配新模型实现
	 */
	private Map<Long, Map<Long, String>> freeDataAssignOnNewModel(String entity, List<Long> dataIds, Set<Long> orgIds) {
		// Delegates to BaseDataAssignService.batchAssign. On any exception it returns a map that
		// marks every data id as failed for every target org with one message, as
		// cuAssignOnNewModel does.
		try {
			BaseDataAssignService service = new BaseDataAssignService(entity);
			return service.batchAssign(dataIds, new ArrayList<>(orgIds));
		} catch (Exception e) {
			logger.error("自由分配生成位图失败。", e);
			String msg = ResManager.loadKDString("分配数据生成位图信息失败。", "AssignPlugin_11", BOS_BD_FORMPLUGIN);
			Map<Long, Map<Long, String>> result = new HashMap<>(16);
			for (Long dataId : dataIds) {
				Map<Long, String> errorMap = new HashMap<>(orgIds.size());
				orgIds.forEach(orgId -> {
					String s = errorMap.put(orgId, msg);
				});
				result.put(dataId, errorMap);
			}
			return result;
		}
	}

    /**
     * Turns data id to (org id to message) into user text: loads record numbers and org names,
     * then builds one line per failed pair from the entity display name, record number, org name
     * and message.
     */
    private void noticeAfterAssignError(Map<Long, Map<Long, String>> checkAssignRes, Map<Long, String> numIDMap) {
        StringBuilder sbd = new StringBuilder();
        StringBuilder sbdErrorMsg = new StringBuilder();
        // 基础资料编码
        String baseDataNumber;
        // 组织名称
        String orgName;
        // 组件名称
        String extendName;
        String errorMsg;
        // Map(基础资料ID，Map(组织ID，分配失败信息))
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
        Map<Object, DynamicObject> orgsMap = new HashMap<>(16);
        Map<Object, DynamicObject> baseDatasMap = new HashMap<>(checkAssignRes.size());
        IDataEntityType dataEntityType = ORM.create().getDataEntityType(entityNumber);
        // 基础资料名称
        extendName = dataEntityType.getDisplayName().toString();
        QFilter baseDataFilter = new QFilter("id", "in", checkAssignRes.keySet());
        QFilter[] baseDataFilters = {baseDataFilter};
        // Loads every failed record in one query so each record's number can be looked up by id.
        baseDatasMap.putAll(BusinessDataServiceHelper.loadFromCache(entityNumber, baseDataFilters));

        // 逐条基础资料拼接分配失败信息
        for (Map.Entry<Long, Map<Long, String>> entry : checkAssignRes.entrySet()) {
            Map<Long, String> tempMap = entry.getValue();
            Long key = entry.getKey();
            // 拿出分配失败的组织ID集合
            QFilter filter = new QFilter("id", "in", tempMap.keySet());
            QFilter[] filters = {filter};
            // Org names are loaded for each record's failed orgs and merged into orgsMap by id.
            orgsMap.putAll(BusinessDataServiceHelper.loadFromCache("bos_org", filters));
            // Missing records or orgs fall back to empty strings, so a failure line is still
            // written.
            baseDataNumber = null == baseDatasMap.get(key) ? "" : baseDatasMap.get(key).get("number").toString();
            for (Map.Entry<Long, String> tempEntry : tempMap.entrySet()) {
                Long orgKey = tempEntry.getKey();
                errorMsg = tempEntry.getValue();
                orgName = null == orgsMap.get(orgKey) ? "" : orgsMap.get(orgKey).getString("name");
                sbd.append(extendName)
                        .append("(")
                        .append(ResManager.loadKDString("编码", "AssignPlugin_4", BOS_BD_FORMPLUGIN))
                        .append(baseDataNumber)
                        .append(ResManager.loadKDString(")分配(", "AssignPlugin_5", BOS_BD_FORMPLUGIN))
                        .append(orgName)
                        .append(ResManager.loadKDString(")失败：", "AssignPlugin_6", BOS_BD_FORMPLUGIN))
                        .append(errorMsg).append("\n");

                sbdErrorMsg.append(errorMsg);
            }
        }

        // When every message is empty only a short tip is shown, naming one record's number and
        // the count of failed records; otherwise a dialog lists every line.
        errorMsg = sbdErrorMsg.toString();
        // 提示错误详情
        if (StringUtils.isEmpty(errorMsg)) {
            // Takes whichever id the result map yields first and looks up its number in the
            // selection map.
            long firstData = (long) checkAssignRes.keySet().iterator().next();
            this.getView().showTipNotification(
                    numIDMap.get(firstData)
                            + ResManager.loadKDString("等", "AssignPlugin_7",
                            BOS_BD_FORMPLUGIN) + checkAssignRes.size()
                            + ResManager.loadKDString("条数据分配失败", "AssignPlugin_8",
                            BOS_BD_FORMPLUGIN));
        } else {
            this.getView().showMessage(ResManager.loadKDString("分配失败", "AssignPlugin_9",
                    BOS_BD_FORMPLUGIN), sbd.toString(), MessageTypes.Default);
        }
    }

	/**
	 * 显示窗口
	 * 
	 * @param formId
	 *            窗口ID
	 * @param params
	 *            参数
	 * @param closeCallBack
	 *            回调Listener
	 * @param showType
	 *            窗口样式
	 */
	private void showForm(String formId, Map<String, Object> params,
			CloseCallBack closeCallBack, ShowType showType) {
		// Builds a FormShowParameter for formId with the given show type; null params or a null
		// callback are simply not set.
		FormShowParameter param = new FormShowParameter();
		param.getOpenStyle().setShowType(showType);
		param.setFormId(formId);
		if (params != null) {
			param.setCustomParams(params);
		}
		if (closeCallBack != null) {
			param.setCloseCallBack(closeCallBack);
		}
		this.getView().showForm(param);
	}

	/**
	 * 初始化控制单元数据分配的组织树
	 * 
	 * @param srcOrgId
	 *            数据创建于组织ID
	 * @param orgViewId
	 *            组织共享视图ID
	 */
	private void initCUAssignTree(Long srcOrgId, Long orgViewId) {
		// Rebuilds the tree with the source org as its only root: the node is given data 1 and an
		// empty parent id, then its children are requested and it is expanded.
		TreeView treeView = (TreeView) this.getView().getControl(TREEVIEW);
		treeView.deleteAllNodes();
		OrgTreeParam param = new OrgTreeParam();

		param.setOrgViewId(orgViewId);
		param.setId(srcOrgId);

		// A null node makes the next call throw; afterCreateNewData catches that exception and
		// logs it.
		TreeNode node = OrgUnitServiceHelper.getTreeRootNodeById(param);
		node.setData(1);
		node.setParentid("");
		treeView.addNode(node);

		treeView.queryTreeNodeChildren("", String.valueOf(srcOrgId));
		treeView.expand(String.valueOf(srcOrgId));
	}

	/**
	 * 初始化自由分配的组织树
	 * 
	 * @param orgViewId
	 *            组织共享视图ID
	 */
	private void initCUFreeAssignTree(Long orgViewId) {
		// Rebuilds the tree from the view's root org and requests its children; a missing root
		// raises a KDBizException, which afterCreateNewData does not catch on this path.
		TreeView tvLeft = this.getControl(TREEVIEW);
		tvLeft.deleteAllNodes();
		OrgTreeParam param = new OrgTreeParam();
		param.setOrgViewId(orgViewId);
		TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
		if (rootNode == null) {
			throw new KDBizException(ResManager.loadKDString("查询业务单元根组织失败。",
					"AssignPlugin_10", "bos-org-formplugin"));
		}

		tvLeft.addNode(rootNode);
		tvLeft.queryTreeNodeChildren("", rootNode.getId());
	}

	/**
	 * 节点查询发生事件
	 */
	@Override
	public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
		// Answers node expansion from the cached flat list: finds the first node with the expanded
		// id and adds its pruned children. Nothing is added when the cache is absent or the id is
		// not in the list.
		String allOrgStr = this.getView().getPageCache()
				.getBigObject(ALLORGLIST_KEY);
		if (null == allOrgStr) {
			return;
		}
		String currentNodeId = treeNodeEvent.getNodeId().toString();
		TreeView tvLeft = this.getControl(TREEVIEW);
		List<TreeNode> allNodeList = SerializationUtils.fromJsonStringToList(
				allOrgStr, TreeNode.class);
		for (TreeNode node : allNodeList) {
			String nodeId = node.getId();
			if (currentNodeId.equals(nodeId)) {
				tvLeft.addNodes(node.getChildren());
				break;
			}
		}
	}

	@Override
	public void search(SearchEnterEvent searchEnterEvent) {
		// Rebuilds the visible list's filter. With no search fields only the id filter remains.
		// Otherwise the first search entry's first text is matched with like against each of its
		// field names: for fields [number, name] and text "01" this is id in ids AND (number like
		// %01% OR name like %01%).
		List<Map<String, Object>> searchFields = searchEnterEvent
				.getSearchFields();
		List<Long> ids = (List<Long>) this.getView().getFormShowParameter()
				.getCustomParam("ids");

		QFilter idFilter = new QFilter("id", "in", ids);
		BillList billList = null;
		String isTreetypeBaseData = this.getPageCache().get(
				this.getView().getPageId() + ISTREETYPEBASEDATA);
		if ("1".equals(isTreetypeBaseData)) {
			billList = this.getControl(BILLLISTAP2);
		} else {
			billList = this.getControl(BILLLISTAP);
		}
		if (searchFields == null) {

			billList.setFilter(idFilter);
		} else {
			List<String> filedList = (List<String>) searchFields.get(0).get("fieldName");
			List<String> text = (List<String>) searchFields.get(0).get("value");
			String filelistStr = SerializationUtils.toJsonString(filedList);
			// The field list and search text are cached under fixed keys that are not prefixed
			// with the page id.
			this.getPageCache().put("filedList", filelistStr);
			this.getPageCache().put("searchfiled", text.get(0));
			QFilter orFilter = new QFilter(filedList.get(0), "like", "%"
					+ text.get(0) + "%");
			for (int i = 1; i < filedList.size(); i++) {
				QFilter filter = new QFilter(filedList.get(i), "like", "%"
						+ text.get(0) + "%");
				orFilter = QFilter.or(orFilter, filter);
			}

			billList.setFilter(idFilter.and(orFilter));
		}
		billList.refresh();
	}

	/**
	 * @desc 树控件选择事件
	 */
	public void treeNodeCheck(TreeNodeCheckEvent event) {
		// Propagates checks through the cached node list. Checking goes to nodeCheck; unchecking
		// clears the node and, unless the strategy is "2" with include-children off, all of its
		// control-unit descendants.
		String ctrlStrategy = this.getPageCache().get(
				this.getView().getPageId() + _CTRLSTRATEGY);
		boolean isIncludeChild = (boolean) this.getModel().getValue(
				"chkincludechild");
		// 当前勾选或取消勾选的节点
		String checkedNodeId = event.getNodeId().toString();
		String allOrgStr = this.getView().getPageCache()
				.getBigObject(ALLORGLIST_KEY);
		if (StringUtils.isEmpty(allOrgStr)) {
			return;
		}

		// 所有节点
		List<TreeNode> nodeList = SerializationUtils.fromJsonStringToList(
				allOrgStr, TreeNode.class);
		// 已经勾选
		if (event.getChecked()) {
			this.nodeCheck(ctrlStrategy, isIncludeChild, checkedNodeId,
					nodeList);
		} else {
			TreeNode checkedNode = this.getTreeNode(checkedNodeId, nodeList);
			if (null == checkedNode) {
				return;
			}
			List<TreeNode> unCheckNodes = new ArrayList<>();
			unCheckNodes.add(checkedNode);
			// Strategy "2" without include-children unchecks only the clicked node; strategy "1",
			// or any strategy with include-children on, also unchecks every descendant.
			if (!"2".equals(ctrlStrategy) || isIncludeChild) {
				/**
				 * 含下级 或者 非自由分配的控制策略，则需要一并取消其下级节点
				 */
				this.getChildrenNodeList(checkedNode, unCheckNodes);
			}
			List<String> uncheckNodeIds = new ArrayList<>(unCheckNodes.size());
			unCheckNodes.forEach(node -> {
				uncheckNodeIds.add(node.getId());
			});
			TreeView tvLeft = this.getControl(TREEVIEW);
			tvLeft.uncheckNodes(uncheckNodeIds);
		}
	}

	private void nodeCheck(String ctrlStrategy, boolean isIncludeChild,
			String checkedNodeId, List<TreeNode> nodeList) {
		// Checks the clicked node, plus its descendants when include-children is on, and for
		// strategy "1" every ancestor up to the top; checking C, whose parent is B and grandparent
		// A, checks C, B and A.
		if (CollectionUtils.isEmpty(nodeList)) {
			return;
		}
		TreeNode checkedNode = this.getTreeNode(checkedNodeId, nodeList);
		if (null == checkedNode) {
			return;
		}
		List<TreeNode> needCheckNodes = new ArrayList<>(10);
		// 无论何种控制策略，当前节点需要进行勾选
		needCheckNodes.add(checkedNode);
		if (isIncludeChild) {
			// 如果含下级，则获取勾选节点的所有下级节点列表
			this.getChildrenNodeList(checkedNode, needCheckNodes);
		}
		if ("1".equals(ctrlStrategy)) {
			// 对于逐级控制策略，需要将对应父节点一并勾选
			this.queryParentNodesByOrgIds(needCheckNodes, nodeList,
					checkedNode.getParentid());
		}
		TreeView tvLeft = this.getControl(TREEVIEW);
		tvLeft.checkNodes(needCheckNodes);
	}

	/**
	 * 根据节点ID在节点列表中查找节点
	 * 
	 * @param checkedNodeId
	 *            节点ID
	 * @param nodeList
	 *            节点列表
	 * @return 找到的节点，未找到返回null
	 */
	private TreeNode getTreeNode(String checkedNodeId, List<TreeNode> nodeList) {
		// Linear scan that returns the first node with a matching id.
		for (TreeNode node : nodeList) {
			String nodeId = node.getId();
			if (checkedNodeId.equals(nodeId)) {
				return node;
			}
		}
		return null;
	}

	/**
	 * 递归遍历子节点，获取该节点所有下级节点的List
	 * 
	 * @param node
	 *            当前节点
	 * @param list
	 *            存储节点List
	 */
	private void getChildrenNodeList(TreeNode node, List<TreeNode> list) {
		// Collects descendants pre-order, each child before its own descendants, using the pruned
		// children stored in the serialized nodes, so only control-unit descendants are gathered.
		List<TreeNode> children = node.getChildren();
		if (CollectionUtils.isEmpty(children)) {
			return;
		}
		list.addAll(children);
		children.forEach(child -> {
			this.getChildrenNodeList(child, list);
		});
	}

	/**
	 * 逐级控制单元控制，递归查询父节点列表
	 * 
	 * @param allNodes
	 *            所勾选的节点（包含父节点列表TreeNode）
	 * @param nodeList
	 *            所有节点
	 * @param parentId
	 *            所查询的父节点
	 */
	private void queryParentNodesByOrgIds(List<TreeNode> allNodes,
			List<TreeNode> nodeList, String parentId) {
		// Walks upward by parent id, adding each ancestor found in nodeList; it stops at a blank
		// parent id or at a parent missing from the list, such as a root that is not a control
		// unit.
		if (StringUtils.isBlank(parentId) || CollectionUtils.isEmpty(nodeList)) {
			return;
		}
		for (TreeNode node : nodeList) {
			if (parentId.equals(node.getId())) {
				allNodes.add(node);
				String currentNodePid = node.getParentid();
				queryParentNodesByOrgIds(allNodes, nodeList, currentNodePid);
				break;
			}
		}
	}

}
