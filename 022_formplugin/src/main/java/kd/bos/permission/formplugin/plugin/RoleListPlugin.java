/*
 * Drives the role list page: it filters which roles are listed, opens the role edit form and the
 * two assignment forms, and tidies caches and related rows after delete, disable and enable.
 * Custom parameters passed to the list form (dimension, app numbers, form overrides, special-user
 * flag) steer most of its choices. Row clicks store the selected primary keys in the page cache,
 * and the assignment path reads them back when the list reports no selected rows. A page-cache
 * counter, "childPageCount", goes up each time a child edit or assignment tab is opened, and
 * beforeClosed refuses to close the list while it is not "0".
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Besides the list plugin events, it listens for tree node clicks on the role group tree so the
 * focused group can be passed to edit forms.
 */
public class RoleListPlugin extends AbstractListPlugin implements RowClickEventListener, TreeNodeClickListener {
	public static final String FORM_ROLE_ORG2USER = "perm_roleorguser";
	public static final String FORM_ROLE_USER2ORG = "perm_roleuserorg";
	public static final String FORM_ROLE_EDIT = "perm_role_edit";
	
	/**
	 * Custom parameter naming an alternative role edit form; when set, both new and open actions
	 * use that form instead of the default bill form.
	 */
	public static final String FSP_ROLE_EDIT_FORMNUM = "formShowParm_RoleEditFormNum";							//角色编辑页
	/**
	 * Parameter key under which the focused role group tree node id is passed to the edit form, so
	 * a new role lands in that group.
	 */
	public static final String CUSTOMPARAM_SELROLEGROUP = "selRoleGroup";										//角色树选中节点，用于回填分组
	
	public static final String TREEVIEW_ROLEGROUP = "treeview";
	public static final String BILLLIST = "billlistap";
	public static final String BARITEM_NEW = "tblnew";
	public static final String BARITEM_IMPROLEFUNPERM = "improlefunperm";
	public static final String BARITEM_ORG2USER = "bar_org_user";
	public static final String BARITEM_USER2ORG = "bar_user_org";
	public static final String CLSCALLBCK_CLOSEEDITFORM = "closeEditForm";
	/**
	 * Page cache key for the comma-joined primary keys of the rows in the last row click; it is
	 * removed when a click selects nothing.
	 */
	public static final String PGCACHE_SELROW_INDEX = "pgCacheKey_selRowIndex";
	public static final String FIELD_ISSYS = "issystem";
	public static final String ALTER_ROLE_PERM = "tb_altroleperm";		// 批量变更权限tab Key
	public static final String FORM_ALTPERM_TEMPLATE = "altperm_template";			//  批量变更权限 表单

	private static final Log logger = LogFactory.getLog(RoleListPlugin.class);

	/**
	 * Resource project name passed to every ResManager.loadKDString call here.
	 */
	private static final String SYSTEM_TYPE = "bos-permission-formplugin";
	
	// 分配（组织-用户）按钮的操作标识
	private static final String OPER_KEY_DONOTHING_ROLEASSIGNORGUSER = "donothing_roleassignorguser";

	// 角色管理界面事件注册
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only the import toolbar item is registered for itemClick; the other toolbar keys arrive
		// through the operation events.
		this.addItemClickListeners(new String[] { "improlefunperm" });
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// Opens the generic import start form as a modal dialog, passing this list's app ids so
		// the import runs under the same app and permission context, with role function permission
		// as the target bill.
		if (evt.getItemKey().equals(BARITEM_IMPROLEFUNPERM)) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bos_importstart");
			IFormView view = this.getView();
			FormShowParameter formShowParameter = view.getFormShowParameter();
			showParameter.setCustomParam("ServiceAppId", formShowParameter.getServiceAppId());
			showParameter.setCustomParam("CheckRightAppId", formShowParameter.getCheckRightAppId());
			showParameter.setCustomParam("BillFormId", "perm_roleperm");
			showParameter.setCustomParam("ListName", ResManager.loadKDString("角色功能权限", "RoleListPlugin_6", SYSTEM_TYPE));
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(showParameter);
		}
	}

	// 角色管理界面启动事件
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 如果单组织,则"分配用户"按钮直接分配,"组织分配用户"按钮隐藏;否则按传入参数设置按钮文字
		boolean isSingleOrg = PermFormCommonUtil.isSingleOrg();
		String fsp_dim2user = (String)getView().getFormShowParameter().getCustomParam("FormShowParam_itemName_dim2user");
		String fsp_user2dim = (String)getView().getFormShowParameter().getCustomParam("FormShowParam_itemName_user2dim");
		if(isSingleOrg) {
			if(StringUtils.isEmpty(fsp_dim2user)) {
				fsp_dim2user = ResManager.loadKDString("分配用户", "RoleListPlugin_5", SYSTEM_TYPE);
			}
			Map<String,Object> captionInfo1 = new HashMap<>();
			captionInfo1.put("text",new LocaleString(fsp_dim2user));
			captionInfo1.put("w",new LocaleString("75px"));
			getView().updateControlMetadata(BARITEM_ORG2USER, captionInfo1);
			getView().setVisible(Boolean.FALSE, new String [] {BARITEM_USER2ORG});
		}else {
			if(StringUtils.isNotEmpty(fsp_dim2user)) {
				Map<String,Object> captionInfo1 = new HashMap<>();
				captionInfo1.put("text",new LocaleString(fsp_dim2user));
				getView().updateControlMetadata(BARITEM_ORG2USER, captionInfo1);
			}
			if(StringUtils.isNotEmpty(fsp_user2dim)) {
				Map<String,Object> captionInfo2 = new HashMap<>();
				captionInfo2.put("text",new LocaleString(fsp_user2dim));
				getView().updateControlMetadata(BARITEM_USER2ORG, captionInfo2);
			}
		}
		
	}
	
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		FormShowParameter fsp = e.getFormShowParameter();
		// A "true" special-user flag skips both the unable-to-show check and the admin check
		// below.
		String showFormSpecial = (String)fsp.getCustomParam("FormShowParam_ShowForSpecialUser");
		if("true".equals(showFormSpecial)) {
			return;
		}
		//传入了不可显示的提示信息时，取消打开角色列表并提示
		String unableShowInfo= (String)fsp.getCustomParam("formShowParm_show_unableInfo");
		if(StringUtils.isNotEmpty(unableShowInfo)) {
			e.setCancel(true);
			e.setCancelMessage(unableShowInfo);
			return;
		}
		// The cast assumes this plugin is always opened as a list; lookup (selection) lists skip
		// the admin check, so only direct management use is restricted.
		ListShowParameter lsp = (ListShowParameter)fsp;
		if(!lsp.isLookUp()) {
			PermCommonUtil.showMesIfUserIsNotAdmin(e);
		}
	}

	@Override
	public void initialize() {
		super.initialize();
		// These two controls stay hidden on this page in every case.
		getView().setVisible(Boolean.FALSE, new String [] {"iscontainnow","iscontainlower"});

		TreeView tv = (TreeView)this.getControl(TREEVIEW_ROLEGROUP);
		tv.addTreeNodeClickListener(this);
		// Seeding "0" only when absent keeps the counter across re-initialisation and makes sure
		// the equals and parseInt reads elsewhere never see null.
		if(getPageCache().get("childPageCount") == null) {
			getPageCache().put("childPageCount", "0");
		}
	}
	
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Any non-zero count means a child edit or assignment tab opened from here is still
		// counted as open, so closing is cancelled and a message names the dimension, defaulting
		// to the org label when no dimension parameter was passed.
		String childPageCount = getPageCache().get("childPageCount");
		if(!childPageCount.equals("0")) {
			String dimTypeName = ResManager.loadKDString("组织", "RoleListPlugin_2", SYSTEM_TYPE);
			String dimType = (String)this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
			if(StringUtils.isNotEmpty(dimType)) {
				dimTypeName = EntityMetadataCache.getDataEntityType(dimType).getDisplayName().getLocaleValue();
			}
			getView().showMessage(ResManager.loadKDString("当前存在未关闭的“通用角色”编辑页签，“分配%s用户”页签或“分配用户%s”页签，请先关闭。",
					"RoleListPlugin_7", 
					SYSTEM_TYPE,
					new Object[] {dimTypeName, dimTypeName}));
			e.setCancel(true);
		}
	}

	
	/**
	 * 列表中不显示的角色编码
	 */
	private String getExcludeShowRoleNum() {
		// A single role number hidden from the list; setFilter passes it to a "not in" filter.
		return "WFADMINS";
	}
	
	@Override
	public void setFilter(final SetFilterEvent e) {
		QFilter defaultFilter = new QFilter("number", "not in", getExcludeShowRoleNum());
		e.getQFilters().add(defaultFilter);
		// Roles whose dimtypeid is a single space are added back through the OR below, so they
		// appear under every dimension.
		QFilter normalFilter = new QFilter("dimtypeid", "=", " ");
		String dimType = (String)getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
		List<String> dimTpyeFilter = new ArrayList<String>(10);
		// Each comma-separated dimension is mapped through getSuitableDimType and its third
		// element is used as the filter value; for example "bos_org,bos_adminorg" yields two
		// entries, one per type. With no dimension, only DIM_ORG roles (plus the blank ones) are
		// listed.
		if(StringUtils.isNotEmpty(dimType)) {
			String[] dimTypes = dimType.split(",");
			for(int i = 0;i < dimTypes.length; i++) {
				String type = dimTypes[i];
				String[] suitableDimType = PermCommonUtil.getSuitableDimType(type);
				dimTpyeFilter.add(suitableDimType[2]);
			}
		}else {
			dimTpyeFilter.add("DIM_ORG");
		}
		QFilter dimtypeFilter = new QFilter("dimtypeid", "in", dimTpyeFilter);
		dimtypeFilter.or(normalFilter);
		e.getQFilters().add(dimtypeFilter);
		// 若给定了业务应用编码参数，需要按业务应用过滤
		String filterAppNumsStr = (String)getView().getFormShowParameter().getCustomParam("FormShowParam_appNum");
		List<String> filterAppIds = new ArrayList<String>();
		// "BASE" and "SCP" leave the list unfiltered by app; any other value is treated as one or
		// more app numbers.
		if(StringUtils.isNotEmpty(filterAppNumsStr)) {
			//若不是通用权体系则过滤
			if(!filterAppNumsStr.equals("BASE") && !filterAppNumsStr.equals("SCP")) {
				//appNum可能是appNum,AppNum,APPNUM;
				//有可能是多个：bos,ads
				if(filterAppNumsStr.contains(",")) {
					// Numbers are trimmed and lowercased before the app lookup, so "BOS, Ads"
					// resolves "bos" and "ads"; empty pieces such as the tail of "bos," are
					// skipped.
					List<String> filterAppNums = Arrays.asList(filterAppNumsStr.split(","));
					for(String filterAppNum:filterAppNums) {
						if(StringUtils.isEmpty(filterAppNum)) {
							continue;
						}
						String filterAppId = AppMetadataCache.getAppInfo(filterAppNum.trim().toLowerCase()).getId();
						filterAppIds.add(filterAppId);
					}
				}else {
					String filterAppId = AppMetadataCache.getAppInfo(filterAppNumsStr.toLowerCase()).getId();
					filterAppIds.add(filterAppId);
				}
				e.getQFilters().add(new QFilter("bizdomain","in",filterAppIds));
			}
		}
		
		
		
		
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		// Only the new button is intercepted, and only when a custom edit form is configured;
		// otherwise the default new operation proceeds untouched.
		if (evt.getItemKey().equals(BARITEM_NEW)) {
			String customRoleEditFormNum = getRoleEditFormNum();
			if(StringUtils.isNotEmpty(customRoleEditFormNum)) {
				evt.setCancel(true);
				// Copying into a fresh map leaves the list's own show parameter unchanged while
				// the edit form gets every caller parameter plus the control type name.
				Map<String,Object> originalCustParams=getView().getFormShowParameter().getCustomParams();
				Map<String,Object> customParam = new HashMap<String,Object>();
				customParam.putAll(originalCustParams);
				customParam.put("FormShowParam_CtrlType_Name", ResManager.loadKDString("组织", "RoleListPlugin_2", SYSTEM_TYPE));
				//将当前已选中的角色分组带过去
				TreeView tv = (TreeView)this.getControl(TREEVIEW_ROLEGROUP);
				String focusNodeId = tv.getTreeState().getFocusNodeId();
				if(StringUtils.isNotEmpty(focusNodeId))
					customParam.put(CUSTOMPARAM_SELROLEGROUP, focusNodeId);
				// The close callback id makes closedCallBack refresh the list when the edit tab
				// closes. This path does not raise childPageCount, unlike beforeShowBill.
				showForm(customRoleEditFormNum, customParam, new CloseCallBack(this,
						 CLSCALLBCK_CLOSEEDITFORM), ShowType.MainNewTabPage, OperationStatus.ADDNEW);
			}
			
		}
	}
	
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		// Caller parameters are merged into the bill form's own parameters, so keys from the
		// list's show parameter overwrite any with the same name.
		Map<String,Object> customParams = e.getParameter().getCustomParams();
		Map<String,Object> originalCustParams=getView().getFormShowParameter().getCustomParams();
		customParams.putAll(originalCustParams);
		customParams.put("FormShowParam_CtrlType_Name", ResManager.loadKDString("组织", "RoleListPlugin_2", SYSTEM_TYPE));
		String customRoleEditFormNum = getRoleEditFormNum();
		if(StringUtils.isNotEmpty(customRoleEditFormNum)) {
			e.getParameter().setFormId(customRoleEditFormNum);
		}
		TreeView tv = (TreeView)this.getControl(TREEVIEW_ROLEGROUP);
		String focusNodeId = tv.getTreeState().getFocusNodeId();
		if(StringUtils.isNotEmpty(focusNodeId))
			customParams.put(CUSTOMPARAM_SELROLEGROUP, focusNodeId);
		
		final String pkValue = String.valueOf(getFocusRowPkId());
		final String billFormId = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
		// The page id repeats the list page id, bill form id and focused row key, for example
		// "P1_perm_role_1001"; when no view with that id exists a new tab will open, so the child
		// counter goes up by one. Reopening an already open role leaves the count alone.
		final String pageId = this.getView().getPageId() + "_" + billFormId + "_" + pkValue;     

		IFormView iFormView = this.getView().getView(pageId);
        if(iFormView == null){
          String childPageCount = getPageCache().get("childPageCount");
          int count = Integer.parseInt(childPageCount) + 1;
          getPageCache().put("childPageCount", String.valueOf(count));
        }
		
	}
	
	/**
	 * Returns null rather than an empty string, so callers only need one isNotEmpty check.
	 */
	private String getRoleEditFormNum() {
		String roleEditFormNum = (String)getView().getFormShowParameter().getCustomParam(FSP_ROLE_EDIT_FORMNUM);
		if(StringUtils.isNotEmpty(roleEditFormNum)) {
			return roleEditFormNum;
		}
		return null;
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		//如果实现分离模式,且组织分配用户是按用户分配到用户,就把分配到组织隐藏掉
		boolean isOrgUser2User = RunModeServiceHelper.isGalaxyMode() && OrgUnitServiceHelper.getOrgmanageMode() == 1;
		if(isOrgUser2User) {
			getView().setVisible(Boolean.FALSE, new String [] {BARITEM_USER2ORG});
		}
	}
	
	
	/**
	 * Shared by both assign operations: it validates a single-role selection, checks the assign
	 * permission, reuses an open assignment tab for that role if there is one, and otherwise locks
	 * the focused row and opens the assignment form in a new main tab.
	 */
	private void showRoleAssignUser(final String formName,final Map<String, Object> customParam,String opKey) {
		IFormView formView = this.getView();
		// Row selection is only read through IListView, so on any other view the method does
		// nothing.
		if(!(formView instanceof IListView)) return;
		IListView listView = (IListView)formView;
		ListSelectedRowCollection roleList = listView.getSelectedRows();

		// When the list reports no selected rows, the keys saved by listRowClick act as a
		// fallback; an error is shown only when both sources are empty.
		String selRowIndexs = getPageCache().get(PGCACHE_SELROW_INDEX);
		if (roleList == null || roleList.isEmpty()) {
			if(selRowIndexs == null) {
				getView().showErrorNotification(
						ResManager.loadKDString("请选择要执行的数据。", "RoleListPlugin_0", SYSTEM_TYPE));
				return;
			}
		}else {
			if (roleList.size() > 1) {
				getView().showErrorNotification(
						ResManager.loadKDString("只能选择一个“通用角色”。", "RoleListPlugin_1", SYSTEM_TYPE));
				return;
			}
		}
		// A comma in the cached keys means the last click selected several rows, so the
		// single-role rule also holds when the fallback is used.
		if(selRowIndexs != null && selRowIndexs.contains(",")) {
			getView().showErrorNotification(
					ResManager.loadKDString("只能选择一个“通用角色”。", "RoleListPlugin_1", SYSTEM_TYPE));
			return;
		}
		// 判断是否有分配权限
		String userId = RequestContext.get().getUserId();
		Map<String,Object> originalCustParams=getView().getFormShowParameter().getCustomParams();
		String isShowForSpecial = originalCustParams.get("FormShowParam_ShowForSpecialUser") == null ? null : (String)originalCustParams.get("FormShowParam_ShowForSpecialUser");
		// The assign permission is checked against a fixed app and permission item on perm_role
		// for the current user, unless the special-user flag is "true".
		if(!"true".equals(isShowForSpecial) && !PermissionServiceHelper.hasSpecificPerm(Long.parseLong(userId), "83bfebc8000037ac", "perm_role", "80513208000000ac")) {//动作为分配
			getView().showErrorNotification(
					ResManager.loadKDString("您没有“通用角色”的“分配”操作的功能权限。", "RoleListPlugin_4", SYSTEM_TYPE));
			return;
		}
		
		String roleId = null;
		// A single live selection wins; otherwise the cached string, already known to hold one
		// key, becomes the role id.
		if(roleList != null && roleList.size() == 1) {
			ListSelectedRow row = roleList.get(0);
			roleId = (String) row.getPrimaryKeyValue();
		}else {
			roleId = selRowIndexs;
		}

		FormShowParameter param = new FormShowParameter();
		IFormView fv = null;
		String newPageId = null;
		// Each role and direction gets its own page id, for example "1001-assignOrgUser-P1", so a
		// second click on the same role finds the existing view instead of opening a duplicate.
		if(opKey.equals(OPER_KEY_DONOTHING_ROLEASSIGNORGUSER)) {
			newPageId = roleId + "-assignOrgUser-" + getView().getPageId();
			param.setPageId(newPageId);
			fv = getView().getView(newPageId); 
		}else {
			newPageId = roleId + "-assignUserOrg-" + getView().getPageId();
			param.setPageId(newPageId);
			fv = getView().getView(newPageId);
		}
		
		if (fv != null) {
			// The existing tab is activated in the parent view's main tab control, or in the
			// grandparent's when the parent has none; sendFormAction pushes that change to the
			// client.
			Tab tab = (Tab) this.getView().getParentView().getControl("_submaintab_");
			if (tab != null) {
				tab.activeTab(newPageId);
				getView().sendFormAction(this.getView().getParentView());
			}else {
				logger.info("parentView的tab控件为null,再取上一层的View的Tab");
				tab = (Tab) this.getView().getParentView().getParentView().getControl("_submaintab_");
				if (tab != null) {
					tab.activeTab(newPageId);
					getView().sendFormAction(this.getView().getParentView().getParentView());
				}
			}
			return;
		}
		
		//以列表焦点行作为互斥锁对象
		BillList billlistap = (BillList)this.getControl(BILLLIST);
		Object focusRowPkId = billlistap.getFocusRowPkId();
		String notFoundErrorInfo = ResManager.loadKDString("未能获取到当前行数据，请尝试重新选择，或退出然后重新进入当前界面。", "RoleListPlugin_9", SYSTEM_TYPE);
		if(focusRowPkId == null) {
			getView().showTipNotification(notFoundErrorInfo, 10000);
			return;
		}
		String focusRoleId = focusRowPkId.toString();
		if(StringUtils.isEmpty(focusRoleId)) {
			getView().showTipNotification(notFoundErrorInfo, 10000);
			return;
		}
		
		// 加互斥锁
		StringBuilder sbErrorInfo = new StringBuilder();
		// When another session holds the assign lock, its message is shown and the form still
		// opens but in view status, so no edits can be saved.
		boolean require = MutexHelper.require("perm_role",focusRoleId, "donothing_roleassignuser", true, sbErrorInfo);
		if (!require) {
			getView().showMessage(sbErrorInfo.toString());
			param.setStatus(OperationStatus.VIEW);
		} else {
			param.setStatus(OperationStatus.EDIT);
		}
		param.setCustomParam("roleId", roleId);								//点"分配"按钮上来的
		param.setCustomParam("FromList", "true");							//标识
		// Defaults to "bos_org" so the assignment form always receives a dimension.
		String dimType = (String)originalCustParams.get("FormShowParam_dimension");
		if(StringUtils.isNotEmpty(dimType)) {
			param.setCustomParam("FormShowParam_dimension", dimType);
		}else {
			param.setCustomParam("FormShowParam_dimension", "bos_org");
		}

		// The caller's map is applied after the defaults, so any same-named keys it carries,
		// including FormShowParam_dimension from the list's own parameters, replace the values set
		// above.
		param.getCustomParams().putAll(customParam);
		param.setFormId(formName);

		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		CloseCallBack callBack = new CloseCallBack(this, "newformcallback");// 新表单
		param.setCloseCallBack(callBack);
		getView().showForm(param);

		// Counts the new assignment tab so beforeClosed will block closing the list; "fromList"
		// marks in the page cache that an assignment was opened from here.
		String childPageCount = getPageCache().get("childPageCount");
		getPageCache().put("fromList", "true");
		int count = Integer.parseInt(childPageCount) + 1;
		getPageCache().put("childPageCount", String.valueOf(count));
	}

	/**
	 * Null arguments are skipped, so the new parameter keeps its own defaults for parameters,
	 * callback and status.
	 */
	private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType,
			OperationStatus opStatus) {
		FormShowParameter param = new FormShowParameter();
		param.getOpenStyle().setShowType(showType);
		param.setFormId(formId);
		if (params != null)
			param.setCustomParams(params);
		if (closeCallBack != null)
			param.setCloseCallBack(closeCallBack);
		if (opStatus != null)
			param.setStatus(opStatus);
		getView().showForm(param);
	}

	
	
	/**
	 * 单击行pkvalues的value值
	 * @param evt
	 */
	public void listRowClick(ListRowClickEvent evt) {
		// Joins the clicked rows' primary keys with commas, for example keys 101 and 205 become
		// "101,205"; an empty click clears the cached value so stale keys are not used later.
		ListSelectedRowCollection lsrc = evt.getListSelectedRowCollection();
		if (lsrc == null || lsrc.size() == 0) {
			this.getPageCache().remove(PGCACHE_SELROW_INDEX);
			return;
		}
		StringBuilder sb = new StringBuilder();
		int rowSize = lsrc.size();
		for(int i = 0; i < rowSize; i++) {
			sb.append(lsrc.get(i).getPrimaryKeyValue());
			if(i != (rowSize - 1)) {
				sb.append(',');
			}
		}
		this.getPageCache().put(PGCACHE_SELROW_INDEX, sb.toString());
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Only the edit form callback refreshes the list; other action ids are ignored here.
		if (e.getActionId().equals(CLSCALLBCK_CLOSEEDITFORM)) {
			BillList billList = (BillList) this.getControl(BILLLIST);
			billList.refresh();
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		if (args.getSource() instanceof FormOperate) {
			FormOperate formOperate = (FormOperate) args.getSource();
			String operationKey = formOperate.getOperateKey();
			// For copy, the first selected row's key is stored on the list's show parameter as
			// "copy_role_id", assuming at least one row is selected.
			if ("copy".equalsIgnoreCase(operationKey)) {
				ListSelectedRowCollection listSelectedData = args.getListSelectedData();
				this.getView().getFormShowParameter().setCustomParam("copy_role_id", listSelectedData.get(0).getPrimaryKeyValue());
			}
		}
	}

	/**
	 * 操作成功后处理
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		String objectId = e.getOperateKey(); //操作标识

		// 删除角色
		if ("delete".equals(objectId)) {
			List<Object> pkIds = e.getOperationResult().getSuccessPkIds();
			if (pkIds != null && !pkIds.isEmpty()) {
				for (Object id : pkIds) {
					RoleEditNewPlugin.deleteRoleById((String) id);
				}
				PermFormCommonUtil.refreshUserAppCache(pkIds);
			}
			return;
		}else if("disable".equals(objectId)) {	// 禁用角色
			boolean isSuccess = e.getOperationResult().isSuccess();
			List<Object> pkIds = e.getOperationResult().getSuccessPkIds();
			// Runs only when the operation reports success and at least one id succeeded;
			// disabling also cuts business-role links and clears the permitted-dimension cache,
			// which enabling does not.
			if (isSuccess && pkIds != null && pkIds.size() > 0) {
				// 角色和用户关联，清除对应用户的应用缓存
				PermFormCommonUtil.refreshUserAppCache(pkIds);
				
				//禁用业务角色与通用角色的关联，并删除相关的用户角色关系
				disBizRoleCommonRole(pkIds);

				CacheMrg.clearCache(CacheMrg.getHasPermDimObjs());//用户对象-有权限的组织及业务对象
				CacheMrg.clearCache(CacheMrg.getType4DataPermObj());
				CacheMrg.clearCache(CacheMrg.getType4DataPerm());//用户对象-用户数据权限
				CacheMrg.clearCache(CacheMrg.getType4DataRule());
				CacheMrg.clearCache(CacheMrg.getType4DataRuleObj());
				CacheMrg.clearCache(CacheMrg.getType4CustomDataRule());
			}
			return;
		}else if("enable".equals(objectId)) { 	// 激活角色
			boolean isSuccess = e.getOperationResult().isSuccess();
			List<Object> pkIds = e.getOperationResult().getSuccessPkIds();
			if (isSuccess && pkIds != null && pkIds.size() > 0) {
				PermFormCommonUtil.refreshUserAppCache(pkIds);	// 角色和用户关联，清除对应用户的应用缓存

				CacheMrg.clearCache(CacheMrg.getType4DataPermObj());
				CacheMrg.clearCache(CacheMrg.getType4DataPerm());//用户对象-用户数据权限
				CacheMrg.clearCache(CacheMrg.getType4DataRule());
				CacheMrg.clearCache(CacheMrg.getType4DataRuleObj());
				CacheMrg.clearCache(CacheMrg.getType4CustomDataRule());
			}
			return;
		}

		// Any other operation key reaches here; only the two assign keys act on the map built
		// below.
		Map<String, Object> customParam = new HashMap<String, Object>();
		Map<String,Object> originalCustParams=getView().getFormShowParameter().getCustomParams();
		customParam.putAll(originalCustParams);
		customParam.put("FormShowParam_CtrlType_Name", ResManager.loadKDString("组织", "RoleListPlugin_2", SYSTEM_TYPE));
		
		// The form name defaults to the org-to-user form and can be replaced by the "left" custom
		// parameter; the user-to-org branch below does the same with the "right" parameter.
		if(OPER_KEY_DONOTHING_ROLEASSIGNORGUSER.equals(objectId)) {
			String formName = FORM_ROLE_ORG2USER;
			//组织-用户界面自定义
			String dimInLeftFormName = (String)this.getView().getFormShowParameter().getCustomParam("formShowParm_RoleAssignFormName_left");
			if(StringUtils.isNotEmpty(dimInLeftFormName)) {
				formName = dimInLeftFormName;
			}
			showRoleAssignUser(formName,customParam,OPER_KEY_DONOTHING_ROLEASSIGNORGUSER);
		}else if("donothing_roleassignuserorg".equals(objectId)) {
			String formName = FORM_ROLE_USER2ORG;
			//用户-组织界面自定义
			String dimInRightFormName = (String)this.getView().getFormShowParameter().getCustomParam("formShowParm_RoleAssignFormName_right");
			if(StringUtils.isNotEmpty(dimInRightFormName)) {
				formName = dimInRightFormName;
			}
			showRoleAssignUser(formName,customParam,"donothing_roleassignuserorg");
		}
	}

	// 禁用业务角色与通用角色的关联，并删除来源为3的用户角色关系
	private void disBizRoleCommonRole(List<Object> pkIds) {
		// Builds a quoted id list, for example ids 7 and 9 give "('7','9'," and then the trailing
		// comma is replaced to give "('7','9')"; the empty-list guard keeps that replacement from
		// running on the opening "(" alone.
		if (pkIds == null || pkIds.size() <= 0) {
			return;
		}
		StringBuilder idStr = new StringBuilder("(");
		for (Object id : pkIds) {
			idStr.append('\'').append(id).append("',");
		}
		idStr.setCharAt(idStr.length() - 1, ')');
		// Sets FEnable to '0' on every business-role link row for these roles in the basedata
		// database route.
		String sql = new StringBuilder("Update T_Perm_BizRoleComRole set FEnable = '0' where FRoleID in ").append(idStr).toString();
		SqlParameter[] updateParam = {};
		DB.update(DBRoute.basedata, sql, updateParam);
		
		//删除人员角色关系表
		DeleteServiceHelper.delete("perm_userrole",
				new QFilter[] { new QFilter("role.id", "in", pkIds), new QFilter("source", "=", "3") });
	}

}
