/*
 * Lets a user be added as a full-function user by saving this form's entity to perm_superuser.
 * preOpenForm decides whether the form may open. afterCreateNewData limits the user picker.
 * Pressing the save button checks the chosen user, saves the entity, hands the user id and saved
 * pk back to the parent form, writes an operation log, refreshes that user's caches and closes the
 * dialog.
 */
package kd.bos.permission.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.model.AdminType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 设置全功能用户插件类
 *
 */
public class SuperUserPlugin extends AbstractFormPlugin {


	/**
	 * Must equal the literal registered in initialize, because click selects its branch by
	 * comparing the source key with this constant.
	 */
	public static final String BTN_SAVE = "btnsave";
	private static final String PERM_SUPERUSER_ENTITY = "perm_superuser";
	private static final String SYSTEM_TYPE = "bos-permission-formplugin";
	private static final Log logger = LogFactory.getLog(SuperUserPlugin.class);

	@Override
	public void initialize() {
		super.initialize();
		// Without this registration, click never receives the save button's events and nothing is
		// saved.
		this.addClickListeners("btnsave");
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		// 1.查询已保存的全功能用户id
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(PERM_SUPERUSER_ENTITY, "user", null);
		ArrayList<Object> ids = new ArrayList<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
        	DynamicObject userObj = dynamicObject.getDynamicObject("user");
        	if(userObj != null){
        		ids.add(userObj.getPkValue());
        	}
        }
		// 2.过滤
		BasedataEdit baseDataF7 = (BasedataEdit)this.getControl("user");
		QFilter qFilter = new QFilter("usertype", "=", "1");
		baseDataF7.setQFilter(qFilter);
	}

	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();

		switch (key) {
		case BTN_SAVE:
			IFormView parentView = this.getView().getParentView();
			IDataModel parentModel = parentView.getModel();
			DynamicObject user = (DynamicObject) this.getModel().getValue("user");
			
			// With no user chosen, the method stops before any query or save and the dialog stays
			// open.
			if (user == null) {
				this.getView().showErrorNotification(ResManager.loadKDString("请输入用户信息。", "SuperUserPlugin_0", SYSTEM_TYPE, new Object[0]));
				return;
			}

			// A user may appear in perm_superuser only once. A duplicate is reported by name as a
			// 2000 ms tip and nothing is saved.
			boolean exists = QueryServiceHelper.exists(PERM_SUPERUSER_ENTITY, new QFilter[] { new QFilter("user", "=", user.getPkValue()) });
			if (exists) {
				this.getView().showTipNotification("“" + user.getString("name") + "”" + ResManager.loadKDString("已存在。", "SuperUserPlugin_1", SYSTEM_TYPE, new Object[0]), 2000);
				return;
			}

			MainEntityType type = EntityMetadataCache.getDataEntityType(PERM_SUPERUSER_ENTITY);
			
			// Saves the dialog's own data entity, which carries the selected user, using the
			// perm_superuser metadata.
			DynamicObject dynamicObject = this.getModel().getDataEntity();
			BusinessDataServiceHelper.save(type, new DynamicObject[] { dynamicObject });

			this.getView().returnDataToParent(user.getPkValue());

			// The saved entity's pk picks the log text: non-empty logs success, empty logs
			// failure. The cache and parent updates below run in both cases.
			String pkValue = (String) this.getModel().getDataEntity().getPkValue();
			if (StringUtils.isNotEmpty(pkValue)) {
				PermFormCommonUtil.addLog(ResManager.loadKDString("添加全功能用户", "SuperUserPlugin_2", SYSTEM_TYPE, new Object[0]),
						"添加用户：" + user.getString("name") + "(id = " + user.getString("id") + ") 为全功能用户" + "成功", PERM_SUPERUSER_ENTITY);
			} else {
				PermFormCommonUtil.addLog(ResManager.loadKDString("添加全功能用户", "SuperUserPlugin_2", SYSTEM_TYPE, new Object[0]),
						"添加用户：" + user.getString("name") + "(id = " + user.getString("id") + ") 为全功能用户" + "失败", PERM_SUPERUSER_ENTITY);
			}

			// 更新缓存
            Long userId = (Long)user.getPkValue();
            
            // The pk is cast to Long, so the user's pk must be a Long. The user is put into the
            // super-user cache, and its app, menu and permission-dimension cache entries are
            // removed so they are not reused.
            SuperUserCache.putCache(String.valueOf(userId));
            UserAppCache.removeCache(userId);
            UserMenuCache.removeCache(userId);
            UserHasPermDimObjCache.removeCache(userId);
            
			// Only when change notices are enabled are this user's form rights cancelled. A
			// failure is logged and does not stop the rest of the save.
			if(PermCommonUtil.isEnableAuthorityChangeNotice()){
				// 添加提示刷新缓存
			    try{
			        List<Long> userIds = new ArrayList<Long>(10);
		            userIds.add(userId);
		            FormConfigFactory.cancelShowFormRights(userIds);
			    }catch(Exception e){
			    	logger.error("[clearDynamicCache]清除领域缓存异常", e);
			    }
			}

			// Writes the saved pk into the parent's pkvalue field before the dialog closes.
			parentModel.setValue("pkvalue", pkValue);
			this.getView().close();
		default:
			break;
		}
	}

	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		FormShowParameter fsp = e.getFormShowParameter();
		//如果打开该界面是为了设置特权用户，则直接显示打开
		String showFormSpecial = (String)fsp.getCustomParam("FormShowParam_ShowForSpecialUser");
		// A "true" special-user parameter skips every check below and the form opens.
		if("true".equals(showFormSpecial)){
			
		}else{
			// 该功能页面是否可以显示
			String unableShowInfo = (String)fsp.getCustomParam("formShowParm_show_unableInfo");
			// A non-empty unable message from the caller cancels opening and shows that message as
			// the reason.
			if(StringUtils.isNotEmpty(unableShowInfo)){
				e.setCancel(true);
				e.setCancelMessage(unableShowInfo);
				return;
			}
			
			// The current user may open the form only if both admin checks on its id hold, or if
			// its id is 1. A non-numeric id makes Long.parseLong throw.
			long curUserId = Long.parseLong(RequestContext.get().getUserId());
			boolean isAdminType = PermissionServiceHelper.isAdminUser(curUserId, AdminType.Administrator);
			boolean isVirtualType = PermissionServiceHelper.isAdminUser(curUserId, "10");
			boolean isAdministrator = isAdminType && isVirtualType;
			
			if(!(isAdministrator || curUserId == 1)){
				e.setCancel(true);
				e.setCancelMessage(ResManager.loadKDString("只有administrator才能使用该功能。", "SuperUserPlugin_4", SYSTEM_TYPE, new Object[0]));
				return;
			}
		}
	}
}
