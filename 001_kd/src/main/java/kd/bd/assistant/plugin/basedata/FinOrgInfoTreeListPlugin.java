/*
 * Builds the navigation tree of a financial-institution list and turns the selected node into a
 * list filter. The current tab of "treetype" decides what the root holds. On "bytype" the root
 * holds institution types; a type whose "type" field is "0" opens into bank categories, and any
 * other type opens into first-level institutions and then their children. Any other tab shows
 * countries, which open into provinces or straight into cities. Every level is read as distinct
 * values from bd_finorginfo through loadFinTreeNodeList. The page cache carries country numbers
 * from country loading to country expansion, and carries the last clicked or expanded node id into
 * beforeShowBill.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bd.assistant.plugin.helper.CountryHelper;
import kd.bd.assistant.plugin.model.TreeNodeModel;
import kd.bd.assistant.plugin.model.TreeNodeRefModel;
import kd.bd.assistant.plugin.model.TreeNodeTypeModel;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 金融机构树插件
 **/
public class FinOrgInfoTreeListPlugin extends FinOrgTypeTreeListPlugin {
	/**
	 * Page-cache key prefix; the country id is appended so that each country keeps its own number
	 * entry.
	 */
	public static final String KEY_COUNTRYNUM = "KEY_COUNTRYNUM";
	/**
	 * Page-cache key holding the id of the last clicked or expanded node, read back when a bill
	 * form opens.
	 */
	public final static String KEY_CURRNODEID = "KEY_CURRNODEID";
	public static final String POINT_NUMBER = ".number";
	public static final String POINT_NAME = ".name";

	// tree node
	protected final static TreeNodeTypeModel NODE_FINTYPE = new TreeNodeTypeModel("fintype", TreeNodeTypeModel.ROOT,
			TreeNodeTypeModel.LeafMode.NON_LEAF);
	/**
	 * Bank categories are leaves, so they never load children; they are loaded under a type node
	 * although their type model names ROOT as parent.
	 */
	protected final static TreeNodeTypeModel NODE_BANKCATE = new TreeNodeTypeModel("bankcate", TreeNodeTypeModel.ROOT,
			TreeNodeTypeModel.LeafMode.LEAF);
	/**
	 * Country nodes open into provinces or cities, as chosen in loadBankAdminDivisionData.
	 */
	protected final static TreeNodeTypeModel NODE_COUNTRY = new TreeNodeTypeModel("country", NODE_BANKCATE,
			TreeNodeTypeModel.LeafMode.NON_LEAF);
	protected final static TreeNodeTypeModel NODE_PROVINCE = new TreeNodeTypeModel("province", NODE_COUNTRY,
			TreeNodeTypeModel.LeafMode.NON_LEAF);
	protected final static TreeNodeTypeModel NODE_CITY = new TreeNodeTypeModel("city", NODE_PROVINCE,
			TreeNodeTypeModel.LeafMode.LEAF);
	/**
	 * Institution nodes use REQUEST mode; getNodeIsLeaf answers for them from each record's
	 * is_leaf field.
	 */
	protected final static TreeNodeTypeModel NODE_FINORG = new TreeNodeTypeModel("finorg", NODE_FINTYPE,
			TreeNodeTypeModel.LeafMode.REQUEST);

	// 基础方法
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// The root content depends on the current tab, so switching tabs rebuilds the tree from
		// the root.
		final Tab tab = this.getControl("treetype");
		tab.addTabSelectListener(new TabSelectListener() {
			@Override
			public void tabSelected(TabSelectEvent tabSelectEvent) {
				forceRefreshTree(true);
			}
		});
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		ListShowParameter sp = (ListShowParameter) this.getView().getFormShowParameter();

		// 仅当带有 resin 参数打开时显示 resinlink
		Object resin = sp.getCustomParam("resin");

		// Any non-null "resin" value makes the link visible.
		this.getView().setVisible(resin != null, "resinlink");
	}

	@Override
	protected List<TreeNodeTypeModel> getTreeNodeTypeList() {
		return Arrays.asList(NODE_FINTYPE, NODE_BANKCATE, NODE_COUNTRY, NODE_PROVINCE, NODE_CITY, NODE_FINORG);
	}

	@Override
	protected QFilter getBillListFilter(TreeNodeModel currNode) {
		// Stays null for the root or any type not listed below, and no tree filter is then
		// returned.
		QFilter filter = null;
		TreeNodeTypeModel nodeType = currNode.getNodeType();
		Object refId = currNode.getRefEntityPkValue();
		// Id of the bank category on this node's path; only the bank-category branch uses it.
		Object currCateId = currNode.getParentRefEntityPkValue(NODE_BANKCATE);
		if (NODE_FINTYPE.equals(nodeType)) {
			filter = getFinTypeIdFilter(refId);
		} else if (NODE_BANKCATE.equals(nodeType)) {
			// Filtering by both the enclosing type and the category keeps out institutions of
			// other types that share the category.
			filter = getFinTypeFilter(currNode).and(getBankCateFilter(currCateId));
		} else if (NODE_COUNTRY.equals(nodeType)) {
			filter = getCountryFiler(refId);
		} else if (NODE_PROVINCE.equals(nodeType)) {
			filter = getProvinceFilter(refId);
		} else if (NODE_CITY.equals(nodeType)) {
			filter = getCityFilter(refId);
		} else if (NODE_FINORG.equals(nodeType)) {
			// Matches by longnumber prefix, so the node lists the institution and all its
			// descendants within the enclosing type; longnumber "01.02" gives "01.02%", which
			// matches "01.02" and "01.02.05".
			DynamicObject finOrg = BusinessDataServiceHelper.loadSingle(refId, "bd_finorginfo");
			filter = getFinTypeFilter(currNode).and(getFinOrgFilter(finOrg.getString("longnumber")));
		}

		return filter;
	}

	@Override
	protected List<TreeNodeRefModel> loadTreeNodeList(TreeNodeModel currNode) {
		List<TreeNodeRefModel> modelList = null;
		TreeNodeTypeModel nodeType = currNode.getNodeType();

		Tab tryTypeTab = this.getControl("treetype");
		String treeType = tryTypeTab.getCurrentTab();
		// At the root the current tab picks types or countries.
		if (TreeNodeTypeModel.ROOT.equals(nodeType)) {
			if ("bytype".equals(treeType)) {
				modelList = loadFinTypeNodeList();
			} else {
				modelList = loadBankCountryData();
			}
		} else if (NODE_FINTYPE.equals(nodeType)) {
			Object finTypeId = currNode.getParentRefEntityPkValue(NODE_FINTYPE);
			DynamicObject finOrgType = BusinessDataServiceHelper.loadSingle(finTypeId,
					"bd_finorgtype");
			// "0" gives bank categories under the type; any other value gives the first-level
			// institutions of that type.
			String finOrgTypeStr = finOrgType.getString("type");
			if (StringUtils.equals("0", finOrgTypeStr)) {
				modelList = loadBankCateNodeList(currNode);
			} else {
				modelList = loadFirstLevelFinOrgList(currNode);
			}
		} else if (NODE_BANKCATE.equals(nodeType)) {
			// Bank categories are leaves, so no children are loaded.
			modelList = null;
		} else if (NODE_COUNTRY.equals(nodeType) || NODE_PROVINCE.equals(nodeType)) {
			// Country and province nodes share one loader, which branches on the node type.
			modelList = loadBankAdminDivisionData(currNode);
		} else if (NODE_FINORG.equals(nodeType)) {
			modelList = loadFinOrgList(currNode);
		}

		return modelList;
	}

	@Override
	protected boolean getNodeIsLeaf(TreeNodeRefModel nodeRefModel) {
		TreeNodeTypeModel nodeType = nodeRefModel.getNodeType();
		// An institution's leaf state comes from its stored is_leaf flag, at the cost of one
		// record load per node; other types fall back to the inherited rule.
		if (NODE_FINORG.equals(nodeType)) {
			Object finOrgId = nodeRefModel.getRefEntityPkValue();
			DynamicObject finOrg = BusinessDataServiceHelper.loadSingle(finOrgId, "bd_finorginfo");
			return finOrg.getBoolean("is_leaf");
		}

		return super.getNodeIsLeaf(nodeRefModel);
	}

	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		super.treeNodeClick(e);
		Object nodeId = e.getNodeId();
		// The page cache holds strings, so the id is stored through toString for beforeShowBill.
		this.getPageCache().put(FinOrgInfoTreeListPlugin.KEY_CURRNODEID, nodeId.toString());
	}

	@Override
	public void expendTreeNode(TreeNodeEvent e) {
		super.expendTreeNode(e);
		Object nodeId = e.getNodeId();
		// Expanding also sets the remembered node, so a form opened right after an expand still
		// sees that node.
		this.getPageCache().put(FinOrgInfoTreeListPlugin.KEY_CURRNODEID, nodeId.toString());
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		String currNodeId = this.getPageCache().get(FinOrgInfoTreeListPlugin.KEY_CURRNODEID);
		// Null until a node has been clicked or expanded, and then no parameter is passed.
		if (null != currNodeId) {
			// Makes the remembered node current again before its path is read.
			this.getTreeModel().setCurrentNodeId(currNodeId);
			TreeNodeModel model = this.getCurrentNodeModel();
			Object finTypeId = model.getParentRefEntityPkValue(NODE_FINTYPE);
			OperationStatus status = e.getParameter().getStatus();
			// Only a new bill receives "finTypeId", which is the type on the node's path and is
			// null on the country branch.
			if (OperationStatus.ADDNEW.equals(status)) {
				BillShowParameter sp = e.getParameter();
				sp.setCustomParam("finTypeId", finTypeId);
			}
		}
	}

	// 节点对象相关加载接口
	private List<TreeNodeRefModel> loadFinTreeNodeList(String idField, String nameField, String numberField,
			TreeNodeTypeModel nodeType, QFilter[] qFilters, DatasetIteratorCallback callback) {
		List<TreeNodeRefModel> modelList = new ArrayList<TreeNodeRefModel>();

		// Grouping by id, name and number gives one row per distinct referenced record, so five
		// institutions spread over two countries give two country nodes.
		StringBuilder selectFieldStr = new StringBuilder(idField);
		List<String> groupByList = new ArrayList<>(Collections.singletonList(idField));
		if (nameField != null) {
			selectFieldStr.append(',').append(nameField);
			groupByList.add(nameField);
		}
		if (numberField != null) {
			selectFieldStr.append(',').append(numberField);
			groupByList.add(numberField);
		}

		// Rows come from bd_finorginfo ordered by idField, with this class name as the query name.
		GroupbyDataSet ds = QueryServiceHelper
				.queryDataSet(this.getClass().getName(), "bd_finorginfo", selectFieldStr.toString(),
						qFilters, idField)
				.groupBy(groupByList.toArray(new String[] {}));
		DataSet result = ds.finish();

		for (Row row : result) {
			TreeNodeRefModel refModel = new TreeNodeRefModel();
			// Without a name field the node shows its id.
			refModel.setNodeName(row.getString(nameField == null ? idField : nameField));
			refModel.setNodeType(nodeType);
			// Ids are stored as strings, which is why the filter builders below accept a String
			// and parse it to Long.
			refModel.setRefEntityPkValue(row.getString(idField));
			modelList.add(refModel);

			if (callback != null) {
				// The callback sees each distinct row after that row's node has been added.
				callback.handleRowData(row);
			}
		}

		return modelList;
	}

	private List<TreeNodeRefModel> loadBankCateNodeList(TreeNodeModel model) {
		// Categories are limited to institutions of the type being expanded.
		return loadFinTreeNodeList("bank_cate", "bank_cate.name", "bank_cate.number", NODE_BANKCATE,
				new QFilter[] { getFinTypeFilter(model) }, null);
	}

	private List<TreeNodeRefModel> loadFinTypeNodeList() {
		// A "finType" custom parameter narrows the root to that one type; without it the filter
		// array holds a single null entry.
		Object finTypeId = this.getView().getFormShowParameter().getCustomParam("finType");
		QFilter finTypeFilter = null;
		if (finTypeId != null) {
			finTypeFilter = getFinTypeIdFilter(finTypeId);
		}

		return loadFinTreeNodeList("finorgtype", "finorgtype.name", "finorgtype.number",
				NODE_FINTYPE, new QFilter[] { finTypeFilter }, null);
	}

	private List<TreeNodeRefModel> loadBankCountryData() {
		return this.loadFinTreeNodeList("country", "country.name",
				"country.number", NODE_COUNTRY, new QFilter[] {}, (row) -> {
					String countryNumber = row.getString("country.number");
					FinOrgInfoTreeListPlugin.this.getPageCache()
							.put(FinOrgInfoTreeListPlugin.KEY_COUNTRYNUM + row.getString("country"), countryNumber);
				});
	}

	private List<TreeNodeRefModel> loadBankAdminDivisionData(TreeNodeModel model) {
		List<TreeNodeRefModel> nodeList;
		TreeNodeTypeModel nodeType = model.getNodeType();
		Object refId = model.getRefEntityPkValue();

		if (NODE_COUNTRY.equals(nodeType)) {
			String countryNumber = this.getPageCache().get(FinOrgInfoTreeListPlugin.KEY_COUNTRYNUM
					+ model.getRefEntityPkValue());
			// Provinces appear only for countries that CountryHelper.isChina accepts; other
			// countries list their cities directly.
			boolean isChinaMainland = CountryHelper.isChina(countryNumber);

			if (isChinaMainland) {
				nodeList = this.loadFinTreeNodeList("province", "province.name", "province.number",
						NODE_PROVINCE, new QFilter[] { getCountryFiler(refId) }, null);
			} else {
				nodeList = this.loadFinTreeNodeList("city", "city.name", "city.number", NODE_CITY,
						new QFilter[] { getCountryFiler(refId) }, null);
			}
		} else if (NODE_PROVINCE.equals(nodeType)) {
			nodeList = this.loadFinTreeNodeList("city", "city.name", "city.number", NODE_CITY,
					new QFilter[] { getProvinceFilter(refId) }, null);
		} else {
			// Any other node type gets an empty list rather than null.
			nodeList = new ArrayList<TreeNodeRefModel>();
		}

		return nodeList;
	}

	private List<TreeNodeRefModel> loadFinOrgList(TreeNodeModel model) {
		Object refId = model.getRefEntityPkValue();
		// Tree ids arrive as String but may also be Long; any other type fails the cast.
		Long longRefId = refId instanceof String ? Long.valueOf((String) refId) : (Long) refId;
		// Only direct children are loaded; deeper levels load when those children are expanded.
		QFilter directChildFilter = new QFilter("parent", "=", longRefId);
		return this.loadFinTreeNodeList("id", "name", "number",
				NODE_FINORG, new QFilter[] { directChildFilter }, null);
	}

	private List<TreeNodeRefModel> loadFirstLevelFinOrgList(TreeNodeModel model) {
		// Level 1 together with the type filter gives the top institutions of the expanded type.
		QFilter levelOneFilter = new QFilter("level", "=", 1);
		return this.loadFinTreeNodeList("id", "name", "number",
				NODE_FINORG, new QFilter[] { getFinTypeFilter(model), levelOneFilter }, null);
	}

	private QFilter getFinTypeIdFilter(Object finTypeId) {
		// A non-numeric string id throws NumberFormatException here, as it does in the builders
		// below.
		return new QFilter("finorgtype", "=", finTypeId instanceof String ? Long.valueOf((String) finTypeId)
				: (Long) finTypeId);
	}

	private QFilter getBankCateFilter(Object cateId) {
		return new QFilter("bank_cate", "=", cateId instanceof String ? Long.valueOf((String) cateId) : (Long) cateId);
	}

	private QFilter getCountryFiler(Object countryId) {
		return new QFilter("country", "=",
				countryId instanceof String ? Long.valueOf((String) countryId) : (Long) countryId);
	}

	private QFilter getProvinceFilter(Object provinceId) {
		return new QFilter("province", "=",
				provinceId instanceof String ? Long.valueOf((String) provinceId) : (Long) provinceId);
	}

	private QFilter getCityFilter(Object cityId) {
		return new QFilter("city", "=", cityId instanceof String ? Long.valueOf((String) cityId) : (Long) cityId);
	}

	private QFilter getFinTypeFilter(TreeNodeModel model) {
		// The root lies under no type, so it gets null, as does any node with no type on its path.
		if (model.isRoot()) {
			return null;
		}
		QFilter finTypeFilter = null;
		Object finTypeId = model.getParentRefEntityPkValue(NODE_FINTYPE);
		if (finTypeId != null) {
			finTypeFilter = getFinTypeIdFilter(finTypeId);
		}
		return finTypeFilter;
	}

	private QFilter getFinOrgFilter(Object parentLongNumber) {
		return new QFilter("longnumber", "like", parentLongNumber + "%");
	}

	// 数据集迭代回调接口
	@FunctionalInterface
	private interface DatasetIteratorCallback {
		/**
		 * Called once for each distinct row, after that row's node is added to the list.
		 */
		void handleRowData(Row row);
	}

}
