/*
 * Lets administrators view and add users to a gated-launch list. Both opening the form and
 * clicking the add button check whether the current user is an admin. The add button opens a
 * multi-select user picker, and its close callback, keyed by BOS_USERTREELISTF7, passes the chosen
 * rows to addNewUser. addNewUser stores each user not yet listed as a gated_launch_user record in
 * one transaction, then updateGrayUserInfo sends the full stored id list to the login service and
 * the list is refreshed.
 */
package kd.bos.base.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
* 单据列表上的插件
*/
public class GatedLaunchListPluginListPlugin extends AbstractListPlugin {


	/**
	 * Action id of the user picker's close callback; closedCallBack matches on it to treat the
	 * returned rows as users to add.
	 */
	private static final String BOS_USERTREELISTF7 = "bos_usertreelistf7";
	private static final String TREE_USERGROUP = "treeview";
	private static final String GATEDLAUNCH_LIST = "billlistap";
	// pgCache缓存中的动态数据
	private static final String PGCACHE_FILTER = "pgCache_initFilter";
	private static final String CACHEVALUE_NOFILTER = "noFilter";
	private static final String BARITEM_ADD = "btn_add";
	private static final String BARITEM_DELETE = "btn_delete";
	private static final String CALLBACKID_DEL = "delete_comfirm";

	/**
	 * 注册监听器，格式如下：super.你的方法名(e);
	 * 
	 * @see kd.bos.form.plugin.AbstractFormPlugin#registerListener(java.util.EventObject)
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}
	
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// Rows shown in this list come from GatedLaunchListDataProvider instead of the standard
		// list query.
		args.setListDataProvider(new GatedLaunchListDataProvider());
	}
	
	/**
	 * 打开界面事件，非管理员不允许打开
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// The context user id is a string and is parsed to a long for the admin check; non-admins
		// get the form cancelled with a localized message.
		boolean isAdmin = PermissionServiceHelper.isAdminUser(Long.parseLong(RequestContext.get().getUserId()));
		if(!isAdmin) {

			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("当前用户不是管理员，不能使用管理员功能。", "GatedLaunchListPluginListPlugin_0", "bos-base-formplugin", new Object[0]));
		}
	}


	/**
	 * 工具栏点击事件
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		// 获取操作ID id
		String itemkey = evt.getItemKey();
		BillList billList = getView().getControl(GATEDLAUNCH_LIST);
		ListSelectedRowCollection rowcolls = billList.getSelectedRows();
		// Keys are lowercased before matching, so the constants must be lower case; any key other
		// than btn_add does nothing.
		switch (itemkey.toLowerCase()) {
		case BARITEM_ADD:

			Long userId = Long.valueOf(RequestContext.get().getUserId());
			boolean isAdmin = PermissionServiceHelper.isAdminUser(userId);

			if (isAdmin) {
				showUserF7TreeList(isAdmin);
			} else {
				this.getView().showTipNotification(
						ResManager.loadKDString("当前用户无权添加用户",
								"GatedLaunchListPluginListPlugin_1", "bos-base-formplugin", new Object[0]));
			}
			break;
		
		default:
			// 其他操作取消操作
			break;
		}
	}

	/**
	 * Opens bos_user as a multi-select list limited to enabled users; when the admin's charge
	 * scope is not all users, a second filter also requires the id to be in the charged user ids.
	 * Closing it returns to closedCallBack with action id BOS_USERTREELISTF7.
	 */
	private void showUserF7TreeList(boolean isAdmin) {
		// 成员管理列表f7
		
		ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_user", true);
		long userId = Long.parseLong(RequestContext.get().getUserId());
		List<QFilter> rangeFilterList = new ArrayList<QFilter>();
		QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        rangeFilterList.add(enableFilter);
        
		UserScopeResult userScopeResult = PermissionServiceHelper.getAdminChargeUser(userId);
		if(!userScopeResult.isAllUser()){
			List<Long> userIds = userScopeResult.getUserIDs();
			rangeFilterList.add(enableFilter.and(new QFilter("id", "in", userIds)));
		}
		lsp.setListFilterParameter(new ListFilterParameter(rangeFilterList, null));
		lsp.setCustomParam("externalUserType", "all");

		lsp.setCloseCallBack(new CloseCallBack(this, BOS_USERTREELISTF7));
		getView().showForm(lsp);
	}

	private QFilter getAdminChargeUserQFilter() {
		QFilter adminChargeUserQFilter = null;
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		// 是否是超级管理员，如果是无过滤
		boolean isSuperAdmin = true;
		if (isSuperAdmin) {
			this.getPageCache().put("pgCache_initFilter", "noFilter");
			return adminChargeUserQFilter;
		}
		UserScopeResult userScopeResult = PermissionServiceHelper.getAdminChargeUser(userId);
		// 直属管理员
		if (!userScopeResult.isAllUser()) {
			List<Long> adminChargeUsers = userScopeResult.getUserIDs();
			if (adminChargeUsers == null) {
				adminChargeUserQFilter = new QFilter("id", "in", null);
			} else if (adminChargeUsers.size() == 0) {
				adminChargeUserQFilter = new QFilter("id", "in", null);
			} else {
				adminChargeUserQFilter = new QFilter("id", "in", adminChargeUsers);
			}
			this.getPageCache().put("pgCache_initFilter", adminChargeUserQFilter.toSerializedString());

		} else {
			// 可以管理所有用户，过滤规定设为noFilter
			this.getPageCache().put("pgCache_initFilter", "noFilter");
		}
		
		return adminChargeUserQFilter;
	}
	/**
	 * 弹窗页面关闭事件，格式如下： 通过actioneId来判断是哪个弹窗的处理
	 * 
	 * @see kd.bos.form.plugin.AbstractFormPlugin#closedCallBack(kd.bos.form.events.ClosedCallBackEvent)
	 */
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		// Returns unless the child form handed back selected rows; an empty selection also ends
		// without changes.
		if (!(e.getReturnData() instanceof ListSelectedRowCollection)) {
			return;
		}
		ListSelectedRowCollection users = (ListSelectedRowCollection) e.getReturnData();
		if (users != null && users.size() > 0) {

			// 根据返回的actionId，分别做不同的处理
			switch (actionId) {
			// F7选择用户返回
			case BOS_USERTREELISTF7:
				// 将选中的用户加入灰度用户
				addNewUser(users);
				// 刷新界面
				((IListView) this.getView()).refresh();
				break;
			}
		} else {
			return;
		}
	}

	/**
	 * Each selected user is either counted as existing (isHave) or queued as a new record
	 * (insertNum). The save and the login-service update run in one transaction, so a failure in
	 * either marks it for rollback and rethrows. Example: 5 selected with 2 already listed saves 3
	 * records.
	 */
	private void addNewUser(ListSelectedRowCollection users) {
		String accountId = RequestContext.get().getAccountId();
		int insertNum = 0;
		int isHave = 0;
		try (TXHandle h = TX.required()) {
			try {
				DynamicObjectCollection insertDoc = new DynamicObjectCollection();
				String groupIdStr = "";
				long groupId = 0;

				for (ListSelectedRow user : users) {
					DynamicObject object = BusinessDataServiceHelper.newDynamicObject("gated_launch_user");
					object.set("user",user.getPrimaryKeyValue());
					DynamicObject userExist = BusinessDataServiceHelper.loadSingle("gated_launch_user",
							"id",new QFilter[] { new QFilter("user", "=", user.getPrimaryKeyValue())});
					if (userExist != null) {
						isHave++;
					} else {
						insertDoc.add(object);
						insertNum++;
					}
				}
				// This runs even when every selected user existed, so the unchanged list is still
				// resent.
				SaveServiceHelper.save(insertDoc.toArray(new DynamicObject[0]));
				updateGrayUserInfo();
			} catch (Exception ep) {
				h.markRollback();
				throw ep;
			}
		}

		// One selected user that already existed gives an error, and one new user gives no
		// message. With several, all new shows success; otherwise a confirm such as
		// 保存成功3个用户，2个用户已存在 is shown for 3 saved and 2 existing.
		if (users.size() == 1) {
			if (isHave==1) {
        getView().showErrorNotification(
                ResManager.loadKDString("保存失败，用户已存在",
                    "GatedLaunchListPluginListPlugin_2", "bos-base-formplugin",
                    new Object[0]));
			}
		} else {
      String saveSuccess = ResManager.loadKDString("保存成功",
          "GatedLaunchListPluginListPlugin_3", "bos-base-formplugin",
          new Object[0]);
      if (isHave==0) {
        getView().showSuccessNotification(saveSuccess);
      } else {
        String user = ResManager.loadKDString("个用户",
            "GatedLaunchListPluginListPlugin_4", "bos-base-formplugin",
            new Object[0]);

        String existUser = ResManager.loadKDString("个用户已存在",
            "GatedLaunchListPluginListPlugin_5", "bos-base-formplugin",
            new Object[0]);
        getView().showConfirm(
            saveSuccess + insertNum+user+"，"+isHave+existUser,
            MessageBoxOptions.OK);
      }
     }

	}
	
	/**
	 * Collects every gated_launch_user record's user id as a string and sends the list, with the
	 * account id when present, to the login service; nothing is sent when there are no records.
	 * Failures become a KDException with only the message, which makes addNewUser roll back.
	 */
	private void updateGrayUserInfo() {
		 try {
	            DynamicObject[] users = BusinessDataServiceHelper
	                    .load("gated_launch_user", "user", null);
	            if (users == null || users.length <= 0) {
	                return;
	            }
	            Map<String, Object> usermap = new HashMap<>(2);
	            String accountid = RequestContext.get().getAccountId();
	            if (accountid != null) {
	                usermap.put("accountId", accountid);
	            }
	            List<String> userIdList = new ArrayList<>(users.length);
	            for (DynamicObject dynamicObject : users) {
	                userIdList.add(dynamicObject.getString("user.id"));
	            }
	            usermap.put("userList", userIdList);
	            LoginMCService.create().updateGrayUserInfo(usermap);
	        } catch (Exception e) {
	            throw new KDException(e.getMessage());
	        }
	}

}
