/*
 * List page plugin for admin control schemes (perm_adminscheme): it limits who may open the list,
 * opens the edit form for new or clicked rows, and guards the enable and delete operations.
 * Enabling takes two steps: beforeDoOperation checks for exactly one disabled selected row, then
 * cancels the operation and shows a confirm dialog. If the user confirms, confirmCallBack works in
 * a new transaction: it disables every enabled scheme, enables the chosen one, switches the linked
 * admin accounts through disableAndEnableVirtualAdmin and clears permission caches. Deleting a
 * preset scheme is blocked before the operation; after a successful donothing_del,
 * afterDoOperation removes the scheme and, unless PermCommonUtil.hasEnableOldAdmin is true, its
 * admin groups and their relation rows as well.
 */
package kd.bos.permission.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.UpgradeAdminUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class AdminSchemeListPlugin extends AbstractListPlugin {

	/**
	 * Edit form opened in ADDNEW mode from the new button and in EDIT mode from a row hyperlink.
	 */
	private static final String PERM_ADMINSCHEME_EDIT = "perm_adminscheme_edit";

	public static final String BTN_NEW = "tblnew";

	/**
	 * 关闭添加页面的callBack
	 */
	public static final String CLOSECALLBACK_EDIT = "closeEditForm";
	/**
	 * 启用callBack
	 */
	private static final String ENABLE_CALLBACK = "enableCallBack";

	/**
	 * Key of the list control; the enable check and the confirm callback both read the current
	 * selection from it.
	 */
	public static final String BILLLIST = "billlistap";

	private static final String OP_ENABLE = "enable";

	private static final String OP_DELETE = "delete";

	/**
	 * For this operation key the scheme rows are removed in afterDoOperation, and only once the
	 * operation reports success.
	 */
	private static final String OP_DONOTHING_DELETE = "donothing_del";

	private static final String ENTITY_USERADMINTAGS = "perm_useradmintags";
	private static final String PROP_ADMINTAG = "admintag";
	private static final String PROP_USER = "user";
	private static final String SYSTEM_TYPE = "bos-permission-formplugin";

	private static Log logger = LogFactory.getLog(AdminSchemeListPlugin.class);

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		String userId = RequestContext.get().getUserId();
		// Only one user tagged "10" is loaded. If no such user exists the list opens for everyone;
		// otherwise only that user may open it, and anyone else gets a cancel message.
		DynamicObject cosmicRel = BusinessDataServiceHelper.loadSingle(ENTITY_USERADMINTAGS, PROP_USER,
				new QFilter[] { new QFilter(PROP_ADMINTAG, "=", "10") });
		if(cosmicRel==null) {
			return ;
		}
		// user_id holds the key of the user reference and is compared as a string with the
		// request's user id.
		String cosmicUserId = cosmicRel.getString("user_id");
		if (!userId.equals(cosmicUserId)) {
			e.setCancel(true);
			e.setCancelMessage(
					ResManager.loadKDString("当前用户非cosmic管理员，不允许使用此功能", "AdminSchemeListPlugin_7", SYSTEM_TYPE));
			return;
		}

	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		case BTN_NEW:
			// A null parameter map makes showForm skip tab reuse and open a fresh page; when that
			// page closes, closedCallBack refreshes the list.
			this.showForm(PERM_ADMINSCHEME_EDIT, null, new CloseCallBack(this, CLOSECALLBACK_EDIT),
					ShowType.MainNewTabPage,OperationStatus.ADDNEW);
			break;

		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// Enabled schemes sort first, then by number ascending, so the active scheme appears at
		// the top.
		e.setOrderBy("enable desc, " + AdminSchemeConst.NUMBER + " asc");
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();

		if (StringUtils.isEmpty(operateKey)) {
			return;
		}
		// Enable never runs as a platform operation: each path through this branch cancels it, and
		// the last path hands over to confirmCallBack through ENABLE_CALLBACK.
		if (OP_ENABLE.equals(operateKey)) {
			BillList billList = this.getControl(BILLLIST);
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();

			if (selectedRows == null || selectedRows.isEmpty()) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选中一行数据。", "AdminSchemeListPlugin_2", SYSTEM_TYPE));
				args.setCancel(true);
				return;
			}
			
			if(selectedRows.size()>1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("只能启用一个“权限控制策略”。",
								"AdminSchemeListPlugin_5", SYSTEM_TYPE));
				args.setCancel(true);
				return;
			}

			// The single selected row's string form is parsed as the scheme id; confirmCallBack
			// parses the same selection again.
			Long enableSchemeId = Long.valueOf(selectedRows.get(0).toString());

			DynamicObject forEnableAdminScheme = BusinessDataServiceHelper.loadSingle(enableSchemeId,
					"perm_adminscheme");
			if (forEnableAdminScheme.getBoolean("enable")) {
				// 已经启用，提示无须修改
				this.getView()
						.showTipNotification(ResManager.loadKDString("数据已启用。", "AdminSchemeListPlugin_3", SYSTEM_TYPE));
				args.setCancel(true);
				return;
			}

			this.getView().showConfirm(
					ResManager.loadKDString("启用当前方案，将禁用原方案。是否确定启用？", "AdminSchemeListPlugin_0", SYSTEM_TYPE),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener(ENABLE_CALLBACK));
			// Cancelled so the platform does nothing now; the state changes only if the user
			// presses Yes in the dialog.
			args.setCancel(true);
		} else if (OP_DELETE.equals(operateKey)) {

			// An empty selection is left to the platform. Otherwise every row is checked, and the
			// first preset row cancels the whole delete, so a mix of preset and normal schemes
			// deletes nothing.
			ListSelectedRowCollection listSelectedData = args.getListSelectedData();
			if (listSelectedData == null || listSelectedData.size() <= 0) {
				return;
			}
			for (ListSelectedRow listSelectedRow : listSelectedData) {
				Long pkId = (Long) listSelectedRow.getPrimaryKeyValue();
				DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(pkId,
						"perm_adminscheme", AdminSchemeConst.PRESET);
				if (loadSingle.getBoolean(AdminSchemeConst.PRESET)) {
					// 内置方案不能删除
					args.setCancel(true);
					String msg = ResManager.loadKDString("选中方案中包含预置方案，不能删除。", "AdminSchemeListPlugin_1", SYSTEM_TYPE);
					args.setCancelMessage(msg);
					this.getView().showErrorNotification(msg);
					return;
				}
			}
		}
	}

	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
		String formId = billList.getView().getFormShowParameter().getFormId();
		// When the list is shown as a selection lookup (form id bos_listf7), the default click
		// behaviour stays in place.
		if (formId.equals("bos_listf7"))
			return;
		// 拦截系统默认行为
		args.setCancel(true);
		Map<String, Object> param = new HashMap<String, Object>();
		Object focusRowPkId = billList.getFocusRowPkId();
		param.put("id", focusRowPkId);
		// The page id joins this view's page id with the row key, so clicking the same row twice
		// gives the same id and showForm can switch to the tab that is already open.
		param.put("preOpenPageID", this.getView().getPageId() + focusRowPkId);
		this.showForm(PERM_ADMINSCHEME_EDIT, param, new CloseCallBack(this, CLOSECALLBACK_EDIT), ShowType.MainNewTabPage,OperationStatus.EDIT);
	}

	public void closedCallBack(ClosedCallBackEvent e) {
		// Refreshes the list only when an edit form opened by this plugin closes, so saved changes
		// show up.
		if (e.getActionId().equals(CLOSECALLBACK_EDIT)) {
			BillList billList = this.getControl(BILLLIST);
			billList.refresh();
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		if (ENABLE_CALLBACK.equals(e.getCallBackId())) {
			// The enable flow runs only for the enable confirmation and only when the user pressed
			// Yes.
			if (MessageBoxResult.Yes.equals(e.getResult())) {
				// Everything below shares one new transaction; any exception marks it for rollback
				// and shows the failure notice instead of the success notice.
				try (TXHandle txHandle = TX.requiresNew()) {
					try {
						// 启用
						BillList billList = this.getControl(BILLLIST);
						ListSelectedRowCollection selectedRows = billList.getSelectedRows();
						// Reads the selection again and relies on it still being the single row
						// that beforeDoOperation checked.
						Long enableSchemeId = Long.valueOf(selectedRows.get(0).toString());
						DynamicObject forEnableAdminScheme = BusinessDataServiceHelper.loadSingle(enableSchemeId,
								"perm_adminscheme");
						// Ids of the enabled schemes are collected before the bulk update, because
						// afterwards no row has enable = 1 and their linked admins could not be
						// found.
						List<Long> disableSchemeIds = new ArrayList<Long>();
						DynamicObjectCollection forDisableObjs = QueryServiceHelper.query(
								"perm_adminscheme", "id",
								new QFilter[] { new QFilter("enable", "=", "1") });
						for (DynamicObject forDisableObj : forDisableObjs) {
							disableSchemeIds.add(forDisableObj.getLong("id"));
						}
						// One statement on the table disables every enabled scheme, without going
						// through an entity save.
						String sql = "UPDATE t_perm_adminscheme SET FENABLE = '0' WHERE FENABLE = '1' ";
						DB.execute(DBRoute.permission, sql);
						// The chosen scheme is set in memory and saved after the bulk disable, so
						// it ends up as the only enabled scheme.
						forEnableAdminScheme.set("enable", "1");

						DynamicObjectCollection admins = forEnableAdminScheme
								.getDynamicObjectCollection("entryentity");
						for (DynamicObject admin : admins) {
							admin.getInt("admintype_id");
						}
						SaveServiceHelper.save(new DynamicObject[] { forEnableAdminScheme });

						// 启用/禁用关联管理员
						if (!disableAndEnableVirtualAdmin(disableSchemeIds, enableSchemeId)) {
							// A false result is turned into an exception so that the outer catch
							// rolls back the transaction.
							throw new IllegalStateException("enable or disable linked admin users failed");
						}
						StringBuilder initSchemeInfo = new StringBuilder();
						try {
							// Runs the admin data upgrade in continue mode; initSchemeInfo gathers
							// text that is logged on failure, and the exception is rethrown so the
							// transaction rolls back.
							UpgradeAdminUtil.upgrade(UpgradeAdminUtil.UPGRADE_MODE_CONTINUE, initSchemeInfo);
						} catch (Exception ex) {
							logger.error("启用新策略后升级管理员数据异常：" + initSchemeInfo + "----", ex);
							throw ex;
						}

						this.getView().showSuccessNotification(
								ResManager.loadKDString("启用成功。", "AdminSchemeListPlugin_4", SYSTEM_TYPE));
					} catch (Exception ex) {
						txHandle.markRollback();
						logger.error("启用失败", ex);
						this.getView().showErrorNotification(
								ResManager.loadKDString("启用失败。", "AdminSchemeListPlugin_6", SYSTEM_TYPE));
					}
				}
				// The list refresh runs after the transaction has closed, whether enabling
				// succeeded or failed.
				Toolbar toolbar = this.getControl("toolbarap");
				toolbar.itemClick("tblrefresh", "refresh");
			}
		}

	}

	/**
	 * Loads only the enable field of the given bos_user records, sets it to "1" or "0" and saves
	 * them in one batch; if no user matches, nothing is saved.
	 */
	private void enableOrDisableUser(List<Long> forProcessUserIds, boolean isEnable) {
		String enableStr = isEnable ? "1" : "0";
		DynamicObject[] users = BusinessDataServiceHelper.load("bos_user",
				"enable",
				new QFilter[] { new QFilter("id", "in", forProcessUserIds) });
		if (users == null || users.length <= 0) {
			return;
		}
		for (DynamicObject user : users) {
			user.set("enable", enableStr);
		}
		SaveServiceHelper.save(users);
	}

	/**
	 * 启用禁用关联管理员的账户
	 */
	private boolean disableAndEnableVirtualAdmin(List<Long> disableAdminSchemeIds, Long enableAdminSchemeId) {
		// Any exception is logged and returned as false rather than thrown, and the caller turns
		// false into a rollback.
		try {
			// 取失效策略的管理员类型
			DynamicObject[] forDisableAdminSchemes = BusinessDataServiceHelper.load(
					"perm_adminscheme", "admintype",
					new QFilter[] { new QFilter("id", "in", disableAdminSchemeIds) });

			// Admin types come from the schemes' entryentity rows, and type 1 is skipped, so
			// admins of that type are never disabled or enabled here.
			List<Integer> forDisableAdminTypeList = new ArrayList<Integer>();
			for (DynamicObject adminScheme : forDisableAdminSchemes) {
				DynamicObjectCollection adminTypes = adminScheme.getDynamicObjectCollection("entryentity");
				for (DynamicObject adminTypeObj : adminTypes) {
					int adminType = adminTypeObj.getInt("admintype_id");
					// 超级管理员忽略
					if (adminType == 1) {
						continue;
					}
					forDisableAdminTypeList.add(adminType);
				}
			}

			// With no remaining types, no user is disabled and no cache is cleared for the old
			// schemes.
			if (forDisableAdminTypeList.size() > 0) {
				// 取出失效方案中需要禁用的虚拟管理员
				DynamicObjectCollection forDisableVirtualUsers = QueryServiceHelper.query(
						"perm_admin", "user",
						new QFilter[] { new QFilter("admintype", "in", forDisableAdminTypeList),
								new QFilter("type", "=", "10") });
				List<Long> forClearCacheUserIds = new ArrayList<Long>();
				List<Long> forDisableVirUserList = new ArrayList<Long>();
				for (DynamicObject forDisableVirUser : forDisableVirtualUsers) {
					// getLong(0) reads the only queried field, the user reference.
					Long userId = forDisableVirUser.getLong(0);
					forClearCacheUserIds.add(userId);
					forDisableVirUserList.add(userId);
				}
				// 禁用虚拟管理员账号
				enableOrDisableUser(forDisableVirUserList, false);

				// 取出失效方案中需要清除的虚拟管理员对应实用户
				DynamicObjectCollection forClearCacheRealUsers = QueryServiceHelper.query(
						"perm_admin", "user",
						new QFilter[] { new QFilter("admintype", "in", forDisableAdminTypeList),
								new QFilter("type", "=", "20") });
				// Type "20" users are not disabled; their ids are only added to the app cache
				// clear.
				for (DynamicObject forClearCacheRealUser : forClearCacheRealUsers) {
					Long userId = forClearCacheRealUser.getLong(0);
					forClearCacheUserIds.add(userId);
				}

				// 清除应用缓存、菜单缓存
				UserAppCache.removeCache(forClearCacheUserIds);
				UserMenuCache.removeUserMenuAllCache();
			}

			// 取当前启用方案的管理员类型
			DynamicObject[] forEnableAdminSchemes = BusinessDataServiceHelper.load(
					"perm_adminscheme", "admintype",
					new QFilter[] { new QFilter("id", "=", enableAdminSchemeId) });
			List<Integer> forEnableAdminTypeList = new ArrayList<Integer>();
			for (DynamicObject adminScheme : forEnableAdminSchemes) {
				DynamicObjectCollection adminTypes = adminScheme.getDynamicObjectCollection("entryentity");
				for (DynamicObject adminTypeObj : adminTypes) {
					int adminType = adminTypeObj.getInt("admintype_id");
					// 超级管理员忽略
					if (adminType == 1) {
						continue;
					}
					forEnableAdminTypeList.add(adminType);
				}
			}

			// Mirrors the disable block for the new scheme and runs after it. For example, if an
			// old scheme lists types 1 and 5 and the new one lists 5 and 7, type-"10" users of
			// type 5 are first disabled and then enabled again, so they end up enabled.
			if (forEnableAdminTypeList.size() > 0) {
				// 取出启用方案中需要启用的虚拟管理员
				DynamicObjectCollection forEnableVirUsers = QueryServiceHelper.query(
						"perm_admin", "user",
						new QFilter[] { new QFilter("admintype", "in", forEnableAdminTypeList),
								new QFilter("type", "=", "10") });
				List<Long> forClearCacheUserIds = new ArrayList<Long>();
				List<Long> forEnableUserList = new ArrayList<Long>();
				for (DynamicObject forEnableVirUser : forEnableVirUsers) {
					Long userId = forEnableVirUser.getLong(0);
					forClearCacheUserIds.add(userId);
					forEnableUserList.add(userId);
				}
				// 启用虚拟管理员账号
				enableOrDisableUser(forEnableUserList, true);

				// 取出当前启用方案中虚拟管理员对应的实用户
				DynamicObjectCollection forEnableRealUsers = QueryServiceHelper.query(
						"perm_admin", "user",
						new QFilter[] { new QFilter("admintype", "in", forEnableAdminTypeList),
								new QFilter("type", "=", "20") });
				for (DynamicObject forEnableRealUser : forEnableRealUsers) {
					Long userId = forEnableRealUser.getLong(0);
					forClearCacheUserIds.add(userId);
				}

				// 清除应用缓存、菜单缓存
				UserAppCache.removeCache(forClearCacheUserIds);
				UserMenuCache.removeUserMenuAllCache();
			}

			// Runs on every successful pass, even when both type lists were empty.
			AdminUserCache.removeAllCache();

			return true;
		} catch (Exception e) {
			logger.error(e);
			return false;
		}

	}

	/**
	 * Opens formId. When params hold a preOpenPageID whose view is still open and the parent has a
	 * _submaintab_ control, that tab is activated instead and no new form is shown. Otherwise the
	 * id becomes the new page's id and the map becomes its custom params.
	 */
	private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType, OperationStatus opStatus) {
		FormShowParameter param = new FormShowParameter();
		param.getOpenStyle().setShowType(showType);
		param.setFormId(formId);
		if (params != null) {
			String preOpenPageID = (String) params.get("preOpenPageID");
			IFormView view = this.getView().getView(preOpenPageID);
			if (view != null) {
				Tab tab = (Tab) this.getView().getParentView().getControl("_submaintab_");
				if (tab != null) {
					tab.activeTab(preOpenPageID);
					// Sends the tab activation to the client through the parent view.
					this.getView().sendFormAction(this.getView().getParentView());
					return;
				}
			}
			param.setPageId(preOpenPageID);
			param.setCustomParams(params);
		}

		// A null callback or status leaves the defaults of the show parameter unchanged.
		if (closeCallBack != null) {
			param.setCloseCallBack(closeCallBack);
		}
		if (opStatus != null) {
			param.setStatus(opStatus);
		}
		this.getView().showForm(param);

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String opKey = e.getOperateKey();
		if (OP_DONOTHING_DELETE.equals(opKey)) {
			boolean success = e.getOperationResult().isSuccess();
			if (success) {
				// Only the first successful key is used, so each run deletes one scheme.
				Long adminSchemeId = (Long) e.getOperationResult().getSuccessPkIds().get(0);
				// Without old admin mode, the scheme's admin groups and every relation row keyed
				// by them are deleted along with the scheme in a new transaction; with old admin
				// mode, only the scheme row is removed.
				if (!PermCommonUtil.hasEnableOldAdmin()) {
					try (TXHandle txHandle = TX.requiresNew()) {
						try {
							// 先删除用户组的所有信息
							DynamicObject[] adminGroups = BusinessDataServiceHelper.load(
									"perm_admingroup", "id",
									new QFilter[] { new QFilter("adminscheme", "=", adminSchemeId) });
							if (adminGroups != null && adminGroups.length > 0) {
								List<Long> adminGroupIds = new ArrayList<>(10);
								for (DynamicObject adminGroup : adminGroups) {
									adminGroupIds.add(adminGroup.getLong("id"));
								}
								// One filter on usergroup is reused for the five relation
								// entities, and those rows are deleted before the groups
								// themselves.
								QFilter[] filters = { new QFilter("usergroup", "in", adminGroupIds) };
								// 删除用户和用户组关系
								DeleteServiceHelper.delete("perm_useradmingroup",
										filters);
								// 删除用户组业务单元
								DeleteServiceHelper
										.delete("perm_admingroupbizunit", filters);
								// 删除用户组管理组织
								DeleteServiceHelper
										.delete("perm_admingrouporg", filters);
								// 删除管理应用
								DeleteServiceHelper.delete("perm_admingroupapp",
										filters);
								// 删除管理主体
								DeleteServiceHelper.delete("perm_admingroupadduser",
										filters);
								// 删除用户组功能权限
								DeleteServiceHelper.delete("perm_admingroupfunperm",
										filters);
								// 最后删除用户组
								DeleteServiceHelper.delete("perm_admingroup",
										new QFilter[] { new QFilter("id", "in", adminGroupIds) });
								// The admin user cache is cleared only when groups were actually
								// removed.
								AdminUserCache.removeAllCache();
							}
							// 删除管理控制策略
							DeleteServiceHelper.delete("perm_adminscheme",
									new QFilter[] { new QFilter("id", "=", adminSchemeId) });
						} catch (Exception ex) {
							txHandle.markRollback();
							logger.error("删除管理控制策略失败", ex);
							this.getView().showErrorNotification(
									ResManager.loadKDString("删除失败。", "AdminSchemeListPlugin_8", SYSTEM_TYPE));
							// Returns before updateView, so a failed delete shows only the error
							// notice.
							return;
						}
					}
				} else {
					// 只删除管理控制策略本身
					DeleteServiceHelper.delete("perm_adminscheme",
							new QFilter[] { new QFilter("id", "=", adminSchemeId) });
				}
				// Reloads the view so that the deleted row disappears.
				this.getView().updateView();

				this.getView().showSuccessNotification(
						ResManager.loadKDString("删除成功。", "AdminSchemeListPlugin_9", SYSTEM_TYPE));
			}
		}
	}

}
