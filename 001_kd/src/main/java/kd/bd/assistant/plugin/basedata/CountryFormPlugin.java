/*
 * Hosts the bd_country list inside this form and offers a notice about newer preset data. Before
 * binding, the list is embedded in the flexpanelap container with a close callback, and closing
 * that list closes this form too. After new data is created, the notice panel is hidden and a
 * client callback is requested. When that callback returns, AdminDivisionService is asked for an
 * unapplied preset version; a non-zero id shows the panel and is kept in the page cache under
 * latestId. Clicks on the panel's controls open the preset update guide, hide the panel, or record
 * that the current user ignores the cached version.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;

import kd.bd.assistant.plugin.util.PermissionUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 国家/地区表单插件
 */
public class CountryFormPlugin extends AbstractFormPlugin {

	private static final String SOURCE = "source";
	private static final String VIEW_NOW = "viewnow";
	private static final String HANDLE_PRESET_NOTIFY = "handlePreSetNotify";
	private static final String BD_COUNTRY = "bd_country";
	private static final String USER_ID = "userid";
	private static final String BD_PRESET_VERSION_IGNORE = "bd_preset_version_ignore";
	/**
	 * Panel holding the preset-update notice; it starts hidden, and each of the three click
	 * handlers hides it again.
	 */
	public static final String PRESET_NOTIFY_FLEX_PANEL = "presetnotifyflexpanel";
	private static final String IGNORE = "ignore";
	/**
	 * Page cache key linking clientCallBack, which stores the version id, to the ignore click,
	 * which reads it.
	 */
	public static final String LATEST_ID = "latestId";
	private static final String PRESET_VER_ID = "presetverid";
	//列表业务对象
	private static final String BD_COUNTRY_ENTITY = "bd_country";
	private static final String BD_PRE_DATA_GUIDE = "bd_predata_guide";
	private static final String FLEX_PANEL_AP = "flexpanelap";
	//关闭回调标识
	private static final String BD_COUNTRY_CLOSE = "bd_country_close";
	private static final String HIDE = "hide";
	private static final String PERM_ITEM_UPDATE = "0+QWS0TKCRIL";
	private static final String APP_ID = "bos";

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// The list opens inside the container rather than as a separate page, so this form acts as
		// a frame around it.
		ListShowParameter listShowParameter = new ListShowParameter();
		// 设置单据ID
		listShowParameter.setBillFormId(BD_COUNTRY_ENTITY);
		// 设置容器标识
		listShowParameter.getOpenStyle().setTargetKey(FLEX_PANEL_AP);
		// 设置打开类型，内嵌
		listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		//注册回调
		listShowParameter.setCloseCallBack(
				new CloseCallBack(this, BD_COUNTRY_CLOSE));
		// 显示列表界面
		this.getView().showForm(listShowParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		//获取关闭回调的标识,关闭当前单据页面
		if (closedCallBackEvent.getActionId().equals(BD_COUNTRY_CLOSE)) {
			this.getView().close();
		}
	}

	/**
	 * 给“点击此处”控件添加click监听
	 *
	 * @param e 参数
	 */
	@Override
	public void registerListener(EventObject e) {
		addClickListeners(VIEW_NOW, IGNORE, HIDE);
	}

	/**
	 * 页面加载完之后交互（创建模式）
	 *
	 * @param e 参数
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		//页面渲染完成之后客户端回调服务端方法
		this.getView().addClientCallBack(HANDLE_PRESET_NOTIFY);
		// The panel stays hidden until clientCallBack finds a version, so a form with nothing to
		// update never shows it.
		this.getView().setVisible(Boolean.FALSE, PRESET_NOTIFY_FLEX_PANEL);
	}

	public void clientCallBack(ClientCallBackEvent e) {
		//注入自定义的handlePreSetNotify方法
		if (HANDLE_PRESET_NOTIFY.equals(e.getName())) {
			Long unUpdateVersionId = AdminDivisionService.handlePreSetNotify(BD_COUNTRY);
			//获取到了未更新的最新版本，显示预置数据更新提示面板
			if (unUpdateVersionId != 0L) {
				this.getView().setVisible(Boolean.TRUE, PRESET_NOTIFY_FLEX_PANEL);
				this.getPageCache().put(LATEST_ID, unUpdateVersionId.toString());
			}
		}
	}

	/**
	 * 控件的单击监听
	 *
	 * @param evt ClickEvent
	 */
	@Override
	public void click(EventObject evt) {
		if (evt instanceof ClickEvent) {
			// 当前点击的控件
			Control source = (Control) evt.getSource();
			if (VIEW_NOW.equals(source.getKey())) {
				this.getView().setVisible(Boolean.FALSE, PRESET_NOTIFY_FLEX_PANEL);
				// 判断是否有权限
				if (!PermissionUtil.hasRight(APP_ID, BD_COUNTRY_ENTITY, PERM_ITEM_UPDATE)) {
					this.getView().showErrorNotification(
							ResManager.loadKDString("您没有预置数据更新权限。", "CountryFormPlugin_0", "bos-bd-formplugin",
									new Object[0]));
					return;
				}
				// 打开引导页面
				FormShowParameter param = new FormShowParameter();
				// 动态表单标识
				param.setFormId(BD_PRE_DATA_GUIDE);
				// 打开形式-模态页面
				param.getOpenStyle().setShowType(ShowType.Modal);
				// 自定义参数,传入业务对象
				param.setCustomParam(SOURCE, BD_COUNTRY);
				// 显示引导页面
				this.getView().showForm(param);
			} else if (HIDE.equals(source.getKey())) {
				this.getView().setVisible(Boolean.FALSE, PRESET_NOTIFY_FLEX_PANEL);
			} else if (IGNORE.equals(source.getKey())) {
				this.getView().setVisible(Boolean.FALSE, PRESET_NOTIFY_FLEX_PANEL);
				//缓存中latestid
				String latestId = this.getPageCache().get(LATEST_ID);
				// No cached id means clientCallBack found no version for this page, so nothing is
				// recorded.
				if (latestId != null) {
					// 记录忽略表的信息
					DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(BD_PRESET_VERSION_IGNORE);
					// The ignore record pairs the current user's id with the cached version id
					// string and is saved at once, with no further checks.
					Long userId = Long.valueOf(
							RequestContext.get().getUserId());
					// 插入当前用户
					dynamicObject.set(USER_ID, userId);
					// 插入最新预置版本
					dynamicObject.set(PRESET_VER_ID, latestId);
					// 保存
					SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
				}
			}
		}
	}
}
