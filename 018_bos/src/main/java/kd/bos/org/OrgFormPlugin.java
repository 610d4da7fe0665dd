/*
 * Drives the organization edit form: after the data loads it fills in the timezone and the parent
 * organization, locks the parent field for org 100000 and makes it required for every other org.
 * When the parent F7 selector opens, it passes the view type from getOrgViewType to the selector.
 * On close it sends the parent view either a close signal or a TreeNode for the saved org.
 * getOrgViewType feeds both the F7 parameters and the parent lookup in getParamParentId, so
 * overriding it changes both.
 */
package kd.bos.org;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织单据插件
 */
public class OrgFormPlugin extends AbstractFormPlugin {

	/**
	 * 工具条标识
	 */
	private static final String TOOL_BARNAME = "tbmain";

	/**
	 * 获取组织视图类型ID
	 * 
	 * @return 组织视图类型ID
	 */
	public String getOrgViewType() {
		// Public and non-final, so an override changes the view type used both by the parent F7
		// selector and by the org structure query in getParamParentId.
		return "15";
	}

	/**
	 * 重载监听器
	 * 
	 * @param e - 事件对象
	 */
	@Override
	public void registerListener(EventObject e) {
		 super.registerListener(e);
		// 绑定菜单击事件监听
		this.addItemClickListeners(TOOL_BARNAME);
		// 获取上级组织
		OrgEdit parentOrg = this.getControl("parent");
		if (parentOrg != null) {
			// 增加上级组织F7选择前事件监听
			parentOrg.addBeforeF7SelectListener(beforeF7SelectEvent -> {
				FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
				formShowParameter.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
				// The view type is set on the show parameters, the edit control and the org
				// property alike, each time the selector opens.
				String orgViewType = getOrgViewType();
				formShowParameter.setCustomParam("orgFuncId", orgViewType);
				formShowParameter.setCustomParam("orgViewSchemeNumber", orgViewType);
				OrgEdit parentOrg1 = (OrgEdit) beforeF7SelectEvent.getSource();
				parentOrg1.setOrgFunc(orgViewType);
				OrgProp orgProp = (OrgProp) beforeF7SelectEvent.getProperty();
				orgProp.setOrgFunc(orgViewType);
			});
		}
	}

	/**
	 * 数据加载结束后处理
	 * 
	 * @param e - 事件对象
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.bindOtherData();
		// Reset after bindOtherData because its setValue calls on timezone and parent would
		// otherwise leave the model marked as changed, although the user edited nothing.
		this.getView().getModel().setDataChanged(false);
	}

	/**
	 * 加载额外的数据
	 */
	private void bindOtherData() {
		// A new record has id 0, so it skips the timezone lookup, but its parent is still resolved
		// below.
		DynamicObject orgObj = this.getModel().getDataEntity();
		// 获取ID
		Long orgID = orgObj.getLong("id");
		// 若ID不为零(即，不是新增单据)
		if (orgID != 0L) {
			// 查询组织时区
			DynamicObject timezone = InteServiceHelper.getOrgTimezone(orgID);
			// 回填时区
			if (timezone != null) {
				this.getModel().setValue("timezone", timezone.getPkValue());
			}
		}
		// 获取上级父节点ID
		Object paramParentId = this.getView().getFormShowParameter().getCustomParam("parent");
		// 转换
		Object parentId = getParamParentId(orgID, paramParentId);
		// 设置值
		this.getModel().setValue("parent", parentId);
		// 若是顶层组织
		if (100000L == orgID) {
			// 禁用上级组织选择功能
			this.getView().setEnable(Boolean.FALSE, new String[] { "parent" });
		} else {
			// Every org except 100000 must have a parent; OrgSaveValidator applies the same rule
			// to new records.
			OrgEdit parentOrgEdit = this.getControl("parent");
			parentOrgEdit.setMustInput(true);
		}
	}

	/**
	 * 获取父级ID
	 * 
	 * @param orgID         - 组织ID
	 * @param paramParentId - 界面参数传入的上级组织ID
	 */
	private Object getParamParentId(Long orgID, Object paramParentId) {
		// Only an existing org (id not 0) with no usable parent param, blank or "0", looks up its
		// parent in the org structure for this view; otherwise the param is returned as is, even
		// when null. Example: editing org 123 opened with parent "0" queries bos_org_structure for
		// org 123 and returns its parent's key, or 0L when there is no row or no parent.
		if (orgID != 0L && (!StringUtils.isNotBlank(paramParentId) || "0".equals(paramParentId.toString()))) {
			QFilter viewFilter = OrgViewUtils.getOrgViewFilter(this.getOrgViewType());
			QFilter orgFilter = new QFilter("org", "=", orgID);
			QFilter[] filters = new QFilter[] { viewFilter, orgFilter };
			DynamicObject structObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", "parent",
					filters);
			if (structObj != null) {
				// 获取父级组织
				DynamicObject parentStructObj = structObj.getDynamicObject("parent");
				if (parentStructObj != null) {
					return parentStructObj.getPkValue();
				}
			}

			// Returned when the org has no structure row or no parent in this view.
			return 0L;
		} else {
			return paramParentId;
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// pkid stays "0" when the entity has no key, and that is handled the same way as an
		// unsaved record.
		String pkid = "0";
		Object pk = this.getModel().getDataEntity().getPkValue();
		if (pk != null) {
			pkid = pk.toString();
		}
		// A missing isfreeze param counts as not frozen.
		Boolean isFreeze = false;
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		if (formShowParameter.getCustomParam("isfreeze") != null) {
			isFreeze = (Boolean) formShowParameter.getCustomParam("isfreeze");
		}
		// Unsaved or frozen forms only tell the parent to close; otherwise a TreeNode built from
		// the current model is returned.
		if ("0".equals(pkid) || isFreeze) {
			Map<String, Object> returnData = new HashMap<>();
			returnData.put("operation", "tblclose");
			this.getView().returnDataToParent(returnData);
			return;
		} else {
			this.generateReturnData(pkid);
		}
	}

	private void generateReturnData(String orgId) {
		Map<String, Object> returnData = new HashMap<>();
		DynamicObject parentObj = (DynamicObject) this.getModel().getValue("parent");
		String parentId = "0";
		if (parentObj != null) {
			parentId = parentObj.getPkValue().toString();
		}
		boolean isLeaf = true;
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// Defaults to leaf when the param is absent; the TreeNode's last argument is the negation,
		// so a leaf passes false and a non-leaf passes true.
		if (formShowParameter.getCustomParam("isleaf") != null) {
			isLeaf = (boolean) formShowParameter.getCustomParam("isleaf");
		}
		// A parent key of 0 becomes an empty parent id in the node.
		if ("0".equals(parentId)) {
			parentId = "";
		}
		DynamicObject orgObj = this.getModel().getDataEntity();
		String name = orgObj.getString("name");
		// The node label is built from the org number and name by formatOrgTreeNodeName.
		name = OrgUnitServiceHelper.formatOrgTreeNodeName(orgObj.getString("number"), name);
		TreeNode treeNode = new TreeNode(parentId, orgId, name, !isLeaf);
		returnData.put("TreeNode", treeNode);
		this.getView().returnDataToParent(returnData);
	}

}
