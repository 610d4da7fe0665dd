/*
 * Adapts the inherited view-schema form to schema 15. It fixes the tree-type, schema and left-tree
 * ids, fills the orgpattern multi-select from bos_org_pattern, and checks matching nodes in
 * bizunittree whenever that selection changes. On a change it queries the structure rows of view
 * "01" for the chosen patterns. Next, queryParentNode loads the child lists of the missing
 * ancestors into the tree, so the target nodes exist before they are checked. Deletion is refused
 * when a selected node is a non-administrative org, or when a view other than 1, 15 or 16 carries
 * it, and a tip names the first offender.
 */
package kd.bos.org.biz.view;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @desc 行政组织视图模型
 */
public class OrgUnitViewSchemaFormPlugin extends OrgViewSchemaFormPlugin {

	@Override
	public QFilter getTreeTypeFilter() {
		// 行政组织15
		return new QFilter("fnumber", QCP.equals, "15");
	}

	@Override
	public void initAfterCreateNewData() {
		// Base initialization runs first; the combo items set afterwards replace whatever choices
		// the control had.
		super.initAfterCreateNewData();
		// 初始化组织形态
		initOrgPatternMulCombo();
	}

	@Override
	public String getSchemaId(TreeView schemaTree) {
		// 行政组织视图模型ID
		return Long.toString(15L);
	}

	private void initOrgPatternMulCombo() {
		// 可选的组织形态

		QFilter idFilter = new QFilter("id", QCP.in, new Object[] { 7L, 1L, 2L, 6L });

		QFilter[] filters = { idFilter };

		Map<Object, DynamicObject> orgPatterMap = BusinessDataServiceHelper.loadFromCache("bos_org_pattern",
				"id,name", filters, "number");

		// With no pattern rows the method returns early and leaves the combo's existing items
		// untouched.
		if (orgPatterMap == null || orgPatterMap.isEmpty()) {
			return;
		}

		ComboEdit orgPatternField = (ComboEdit) this.getControl("orgpattern");

		// The capacity of 3 is only an initial size; the list grows to as many patterns as were
		// loaded.
		List<ComboItem> propertyItems = new ArrayList<ComboItem>(3);

		for (Map.Entry<Object, DynamicObject> entry : orgPatterMap.entrySet()) {
			DynamicObject patternObj = entry.getValue();

			ComboItem comboItem = new ComboItem();
			// The item value is the pattern id as a string, so the changed value later arrives as
			// a comma-joined list of these ids, which checkNodeByOrgPattern parses back to Long.
			comboItem.setValue(patternObj.getString("id"));
			comboItem.setCaption(new LocaleString(patternObj.getString("name")));
			propertyItems.add(comboItem);
		}
		orgPatternField.setComboItems(propertyItems);
	}

	@Override
	public String getLeftTreeViewSchemaId() {
		// 左侧树的视图模型ID
		return Long.toString(1L);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String proName = e.getProperty().getName();
		if ("orgpattern".equals(proName)) {
			// Only the first entry of the change set is used.
			checkNodeByOrgPattern(e.getChangeSet()[0]);
		}
	}

	/**
	 * 通过组织形态过滤数据、选中符合条件的数据
	 * 
	 * @param cd
	 */
	private void checkNodeByOrgPattern(ChangeData cd) {
		TreeView adminTreeView = (TreeView) this.getControl("bizunittree");

		// 设置勾选前先取消小树全部选中状态
		List<String> selectedUnitList = adminTreeView.getTreeState().getSelectedNodeId();
		// Clearing happens before the null and empty checks, so emptying the combo leaves the tree
		// with nothing checked.
		adminTreeView.uncheckNodes(selectedUnitList);

		if (cd == null) {
			return;
		}
		Object newValue = cd.getNewValue();
		if (newValue == null) {
			return;
		}
		// For example ",7,,2" splits into "", "7", "", "2"; the blanks are skipped, giving [7, 2].
		// A non-numeric part throws NumberFormatException.
		String[] patternArr = newValue.toString().split(",");
		List<Long> patternList = new ArrayList<Long>(patternArr.length);
		for (String orgPattern : patternArr) {
			if (StringUtils.isNotBlank(orgPattern)) {
				patternList.add(Long.valueOf(orgPattern));
			}
		}
		// If only blanks were selected, no query runs and the tree stays fully unchecked.
		if (patternList.isEmpty()) {
			return;
		}

		String selectFields = "id,org,org.name name,parent,longnumber";

		QFilter orgpatternFilter = new QFilter("org.orgpattern", QCP.in, patternList);// 组织形态
		QFilter viewFilter = new QFilter("view.number", QCP.equals, "01"); // 行政组织架构
		QFilter[] filters = { orgpatternFilter, viewFilter };
		// Rows come back ordered by longnumber.
		DynamicObjectCollection orgStruCol = QueryServiceHelper.query("bos_org_structure", selectFields, filters,
				"longnumber");
		if (Utils.isListEmpty(orgStruCol)) {
			return;
		}
		// 查询组织的父级节点
		queryParentNode(adminTreeView, orgStruCol);

		List<TreeNode> checkNodes = new ArrayList<TreeNode>(orgStruCol.size());
		for (DynamicObject strucObj : orgStruCol) {
			String parentId = strucObj.getString("parent");
			String orgId = strucObj.getString("org");
			String orgName = strucObj.getString("name");

			// The node id is the org id, not the structure row id, and it must match the ids used
			// in the tree for checkNodes to find it.
			TreeNode curNode = new TreeNode(parentId, orgId, orgName);
			checkNodes.add(curNode);
		}
		adminTreeView.checkNodes(checkNodes);
	}

	/**
	 * 查询显示所有选中组织的所有父级节点之上的树结构
	 *
	 * @param adminTreeView
	 * @param orgStruCol
	 * @return 返回完整的树结构根节点
	 */
	private TreeNode queryParentNode(TreeView adminTreeView, DynamicObjectCollection orgStruCol) {
		// 获取组织树根节点
		TreeNode rootNode = getRootNodeFromCache("01");
		// Without a cached root no lookup is possible, so the whole check fails with a business
		// exception.
		if (rootNode == null) {
			throw new KDBizException(OrgMessage.getMessage("M00041"));
		}

		// A set, so an ancestor shared by several selected orgs is queried only once.
		Set<String> parentLongnumbers = new HashSet<String>();// 父级节点的长编码

		for (DynamicObject strucObj : orgStruCol) {
			String orgId = strucObj.getString("org");
			TreeNode node = OrgTreeUtils.getNode(rootNode, orgId);

			// Only orgs not yet present under the cached root add their superiors; orgs already in
			// the tree need no loading.
			if (node == null) {
				String longnumber = strucObj.getString("longnumber");
				parentLongnumbers.addAll(OrgViewUtils.getAllSuperiorLongnumber(longnumber));
			}
		}
		// 查询父级组织架构
		String selectFields = "id,org,parent,longnumber";

		QFilter orgpatternFilter = new QFilter("longnumber", QCP.in, parentLongnumbers);
		QFilter viewFilter = new QFilter("view.number", QCP.equals, "01");

		QFilter[] filters = { orgpatternFilter, viewFilter };

		DynamicObjectCollection parentOrgStruCol = QueryServiceHelper.query("bos_org_structure", selectFields, filters,
				"longnumber");

		// If no ancestor rows are found, the cached root is returned unchanged and nothing is
		// added to the tree.
		if (Utils.isListEmpty(parentOrgStruCol)) {
			return rootNode;
		}

		List<String> addedParentIds = new ArrayList<String>();// 已加入的树节点ID

		// Ascending longnumber order puts every ancestor before its descendants, because a prefix
		// sorts before any longer string that starts with it, so upper levels are loaded first.
		for (DynamicObject strucObj : parentOrgStruCol) {
			String orgId = strucObj.getString("org");
			TreeNode node = OrgTreeUtils.getNode(rootNode, orgId);

			// A missing ancestor is loaded by fetching its parent's children, which include it; an
			// ancestor already present has its own children fetched instead.
			if (node == null) {
				String parentId = strucObj.getString("parent");
				// addedParentIds stops the same child list from being fetched and added twice when
				// several rows share a parent.
				if (addedParentIds.contains(parentId)) {
					continue;
				}
				adminTreeView.addNodes(queryViewTreeNodeChildren("bizunittree", parentId, getLeftTreeViewSchemaId()));
				addedParentIds.add(parentId);
			} else {
				if (addedParentIds.contains(orgId)) {
					continue;
				}
				adminTreeView.addNodes(queryViewTreeNodeChildren("bizunittree", orgId, getLeftTreeViewSchemaId()));
				addedParentIds.add(orgId);
			}
			// The root is re-read after each row, so the next getNode lookup runs against the
			// current cached tree.
			rootNode = getRootNodeFromCache("01");
		}
		return rootNode;
	}

	@Override
	public boolean isViewDeleteAble(List<String> allDeleteNodeIds) {
		// A null or empty list means there is nothing to check, so deletion is allowed.
		if (CollectionUtils.isEmpty(allDeleteNodeIds)) {
			return true;
		}
		// 删除的树节点id转换为Long集合
		List<Long> nodeIds = new ArrayList<Long>(allDeleteNodeIds.size());

		for (String nodeId : allDeleteNodeIds) {
			if (StringUtils.isNotBlank(nodeId)) {
				// Blank ids are skipped; a non-numeric id throws NumberFormatException.
				nodeIds.add(Long.valueOf(nodeId));
			}
		}

		// 判断是否存在非行政组织的树节点
		if (isExistsNotAdminOrg(nodeIds)) {
			return false;
		}
		// 判断是否有非"主数据组织"和"行政组织"的视图承载
		if (isExistsOtherView(nodeIds)) {
			return false;
		}

		return true;
	}

	/**
	 * 判断是否存在非行政组织的树节点
	 *
	 * @param allDeleteNodeIds
	 * @return true 存在树节点，删除操作终止
	 */
	private boolean isExistsNotAdminOrg(List<Long> allDeleteNodeIds) {
		// Matches bos_org rows among the deleted ids whose fisadministrative flag is false.
		QFilter viewFilter = new QFilter("fisadministrative", QCP.equals, Boolean.FALSE);
		QFilter orgFilter = new QFilter("id", QCP.in, allDeleteNodeIds);

		QFilter[] filters = { viewFilter, orgFilter };

		String selectFields = "number,name";

		// The row limit of 1, with ordering by number, returns only the lowest-numbered offending
		// org, whose name fills the tip.
		try (DataSet ds = QueryServiceHelper.queryDataSet(
				"kd.bos.org.biz.view.OrgUnitViewSchemaFormPlugin.isExistsNotAdminOrg", "bos_org", selectFields, filters,
				"number", 1)) {
			if (ds.hasNext()) {
				this.getView().showTipNotification(OrgMessage.getMessage("M00043", ds.next().getString("name")));
				return true;
			}
		}

		return false;
	}

	/**
	 * 判断是否有非"主数据组织"和"行政组织"的视图承载
	 *
	 * @param allDeleteNodeIds
	 * @return true 存在其他视图承载
	 */
	private boolean isExistsOtherView(List<Long> allDeleteNodeIds) {
		// 主数据组织和行政组织的视图ID(orgview)
		QFilter viewFilter = new QFilter("view", QCP.not_in, new Long[] { 1L, 15L, 16L });
		QFilter orgFilter = new QFilter("org", QCP.in, allDeleteNodeIds);

		QFilter[] filters = { viewFilter, orgFilter };

		String selectFields = "org.name org,view.name view";

		// With a limit of 1 ordered by level, the tip names the first offending org and view.
		try (DataSet ds = QueryServiceHelper.queryDataSet(
				"kd.bos.org.biz.view.OrgUnitViewSchemaFormPlugin.isExistsOtherView", "bos_org_structure", selectFields,
				filters, "level", 1)) {
			if (ds.hasNext()) {
				Row row = ds.next();
				this.getView().showTipNotification(
						OrgMessage.getMessage("M00044", row.getString("org"), row.getString("view")));
				return true;
			}
		}

		return false;
	}
}
