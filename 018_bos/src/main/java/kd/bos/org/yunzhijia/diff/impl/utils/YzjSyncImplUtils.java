/*
 * Helpers for Yunzhijia organization sync. They build maps from a key field to the system
 * organization id, either from the live organization table or from the backup rows of one diff
 * task. They also open the system-parameter page from the base application's menu metadata.
 * checkTaskRunning uses a distributed lock and YzjSyncCache to decide atomically whether a new
 * diff task may start. showProgressForm opens the modal progress form, whose close event returns
 * to the caller's plugin.
 */
package kd.bos.org.yunzhijia.diff.impl.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 云之家同步的的组织人员数据的工具类
 *
 */
public class YzjSyncImplUtils {
	private static final Log log = LogFactory.getLog(YzjSyncImplUtils.class);
	private static final String SYSTEM_TYPE = "bos-org-formplugin";
	public static final String BOS_YZJ_SYNCPROGRESS = "bos_yzj_syncprogress";
	
	 /**
     * 获取组织Id的映射
     * 
     * @return 云之家组织Id 与 系统组织Id映射的map
     */
	public static Map<String, Long> getOrgIdMap() {
		String selectFields = "id,fyzjorgid";
		// A null filter means every organization row is read.
		DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org", selectFields, null);
		if (Utils.isListEmpty(orgCol)) {
			return new HashMap<>(0);
		}
		Map<String, Long> orgIdMap = new HashMap<String, Long>(orgCol.size());
		for (DynamicObject org : orgCol) {
			// If two rows share the same Yunzhijia id, the later row's id replaces the earlier one
			// in the map.
			orgIdMap.put(org.getString("fyzjorgid"), org.getLong("id"));
		}
		return orgIdMap;
	}
	
	/**
     * 获取组织的云之家Id+对应数据库id的映射关系，备份对应的关系
     * 
     * @param taskId  云之家对比任务的Id
     * @param syncBackupType  备份的类型
     * @return 云之家id+对应的系统ID
     */
	public static Map<String, Long>  getBackupOrgIdMap(long taskId,String syncBackupType){
		return getBackupOrgIdMap(taskId, syncBackupType, "fyzjorgid");
	}
	/**
     * 获取组织的组织编码+对应数据库id的映射关系，备份对应的关系
     * 
     * @param taskId  云之家对比任务的Id
     * @param syncBackupType  备份的类型
     * @return 组织编码+对应的系统ID
     */
	public static Map<String, Long>  getBackupOrgNumberIdMap(long taskId,String syncBackupType){
		return getBackupOrgIdMap(taskId, syncBackupType, "number");
	}
	/**
     * 获取组织的指定字段值+对应数据库id的映射关系，备份对应的关系
     * 
     * @param taskId  云之家对比任务的Id
     * @param syncBackupType  备份的类型
     * @param keyProName  字典的key名称
     * @return 指定字段值+对应的系统ID
     */
	public static Map<String, Long> getBackupOrgIdMap(long taskId,String syncBackupType,String keyProName) {
		// keyProName must be a field of bos_yzj_org, because it is both selected and used as the
		// map key.
		String selectFields = "id," + keyProName;
		QFilter taskFilter = new QFilter("task", "=", taskId);
		QFilter typeFilter = new QFilter("backuptype", "=", syncBackupType);
		// Both filters apply together: only rows for this task that also have this backup type.
		QFilter[] filters = new QFilter[] { taskFilter, typeFilter };
		DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_yzj_org", selectFields, filters);
		if (Utils.isListEmpty(orgCol)) {
			return new HashMap<>(0);
		}
		Map<String, Long> orgIdMap = new HashMap<String, Long>(orgCol.size());
		for (DynamicObject org : orgCol) {
			orgIdMap.put(org.getString(keyProName), org.getLong("id"));
		}
		return orgIdMap;
	}
	/**
	 * 打开系统参数编辑页面
	 * @param view  当前界面的视图对象
	 * @param isCloseView 是否需要关闭当前界面
	 */
	public static void openSysParameterPage(IFormView view, boolean isCloseView) {
		String appId = "base";
		String menuItemId = "18XSPIZF1V47";
		AppInfo app = AppMetadataCache.getAppInfo(appId);
		// If either the app or its menu cannot be found, the user gets a tip and no page is
		// opened.
		if (app == null) {
			view.showTipNotification(appId + ResManager.loadKDString("：查找基础服务应用失败。","YzjSyncImplUtils_0",SYSTEM_TYPE));
			return;
		}
		AppMenuInfo menu = AppMetadataCache.getAppMenuInfo(appId, menuItemId);
		if (menu == null) {
			view.showTipNotification(menuItemId + ResManager.loadKDString("：查找系统参数菜单失败。","YzjSyncImplUtils_1",SYSTEM_TYPE));
			return;
		}
		String appHomeNum = app.getHomeNum();
		String menuFormId = menu.getFormId();
		// The current view is closed only when both the home number and the form id are present;
		// otherwise it stays open and shows a tip.
		if (!StringUtils.isBlank(appHomeNum) && !StringUtils.isBlank(menuFormId)) {
			// The view is closed before openApp, but the same view is still placed in the
			// parameter map and passed as the last argument.
			if(isCloseView) {
				view.close();
			}
			String appName = app.getName().getLocaleValue();
			Map<String, Object> map = new HashMap<>();
			map.put("view", view);
			map.put("appname", appName);
			map.put("appmainnumber", appHomeNum);
			map.put("formnumber", menuFormId);
			map.put("parametertype", menu.getParamType());
			map.put("parameter", menu.getParams());
			map.put("menuname", menu.getName().getLocaleValue());
			OpenPageUtils.openApp(app.getNumber(), menuItemId, map, view);
		} else {
			view.showTipNotification(menuItemId + ResManager.loadKDString("系统参数没有配置菜单。","YzjSyncImplUtils_2",SYSTEM_TYPE));
		}
	}
	
	/**
	 * 检查是否有云之家差异对比任务正在执行，没有则标记为执行中
	 *
	 * @return 有任务正在执行时的提示信息，否则为空字符串
	 */
	public static String checkTaskRunning() {
		String resultMsg = "";
		// Every caller uses the same lock name, so the check and the setting of the flag below run
		// one caller at a time across nodes.
		DLock dl = DLock.create("bas/yunzhijia/sync/YzjSyncTaskAction");
		String cacheKey = YzjSyncCache.getTaskStatusKey();
		try {
			// 获取一个分布式锁
			dl.lock();
			boolean isTaskRunning = YzjSyncCache.isTaskRunning();
			log.info(cacheKey + "：获取云之家差异对比任务锁。是否有任务正在执行：" + isTaskRunning);
			// The early return still goes through finally, so the lock is always released. The
			// caller receives the M00034 message and the flag is left as it was.
			if (isTaskRunning) {
				resultMsg = BaseMessage.getMessage("M00034");
				return resultMsg;
			}
			// 更新任务执行状态
			YzjSyncCache.updateTaskRunningStatus();
		} finally {
			// The final log reads the flag again after unlocking, so it shows the state after this
			// call: true when this caller has just set it.
			dl.unlock();
			dl.close();
			log.info(cacheKey + "：释放云之家差异对比任务锁。是否有任务正在执行：" + YzjSyncCache.isTaskRunning());
		}
		// An empty string means this caller now owns the running flag, which stays set until it is
		// removed or expires after an hour.
		return resultMsg;
	}
	
	/**
	 * 展示云之家创建任务过程的弹出框
	 * @param view 当前界面的视图对象
	 * @param plugin 接收关闭回调的插件
	 */
	public static void showProgressForm(IFormView view,IFormPlugin plugin) {
		// A null view returns quietly without showing anything.
		if (view == null) {
			return;
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(BOS_YZJ_SYNCPROGRESS);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// The form id is also used as the callback action id, so the plugin's close handler can
		// recognize this form by that key.
		parameter.setCloseCallBack(new CloseCallBack(plugin, BOS_YZJ_SYNCPROGRESS));
		view.showForm(parameter);
	}
}
