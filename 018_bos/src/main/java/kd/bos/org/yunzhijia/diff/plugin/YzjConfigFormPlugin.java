/*
 * Form plugin that shows the current Yunzhijia configuration as read-only name/value rows. When
 * new data is created, it fills two entry grids from YzjConfigServiceHelper: one with the tenant
 * id, the workgroup id and the key, the other with the URL, the enabled flag, the sync mode and,
 * only in mode 2, five extra settings. A click on btn_config_edit in tab "tabap" closes this form
 * and opens the system-parameter page so the settings can be edited.
 */
package kd.bos.org.yunzhijia.diff.plugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncImplUtils;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.model.YzjConfig;

/**
 * 云之家系统参数的插件
 *
 */
public class YzjConfigFormPlugin extends AbstractFormPlugin {
	
	private static final String SYSTEM_TYPE = "bos-org-formplugin";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Tab sysTab = this.getControl("tabap");
		// Without this listener, the tab's button clicks would never reach itemClick.
		sysTab.addItemClickListener(this);
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		if("btn_config_edit".equals(evt.getOperationKey())) {
			// Passing true closes this form before the parameter page opens.
			YzjSyncImplUtils.openSysParameterPage(this.getView(), true);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Rows are added only after the new data exists, so the entry grids start empty and the
		// fixed row indexes below line up.
		this .loadConfig();
	}

	/**
	 * 加载配置的信息
	 */
	private void loadConfig() {
		YzjConfig yzjConfig = YzjConfigServiceHelper.getConfig();
		this.loadMcConfig(yzjConfig);
		this.loadSysConfig(yzjConfig);
	}
	private void loadMcConfig(YzjConfig yzjConfig) {
		// Each createNewEntryRow appends a row, so index i must grow in step with it to write into
		// the row just added, here rows 0 to 2.
		int i = 0;
		String entryEntityName = "mcentryentity";
		String configName = "mcname";
		String configValue = "mcvalue";
		this.getModel().createNewEntryRow(entryEntityName);
		this.getModel().setValue(configName, ResManager.loadKDString("租户ID","YzjConfigFormPlugin_0",SYSTEM_TYPE), i);
		this.getModel().setValue(configValue, yzjConfig.getTenantId(), i);
		i++;
		this.getModel().createNewEntryRow(entryEntityName);
		this.getModel().setValue(configName, ResManager.loadKDString("工作圈ID","YzjConfigFormPlugin_1",SYSTEM_TYPE), i);
		this.getModel().setValue(configValue, yzjConfig.getEid(), i);
		i++;
		this.getModel().createNewEntryRow(entryEntityName);
		this.getModel().setValue(configName, ResManager.loadKDString("密钥","YzjConfigFormPlugin_2",SYSTEM_TYPE), i);
		this.getModel().setValue(configValue, yzjConfig.getKeyStr(), i);
		i++;
	}

	private void loadSysConfig(YzjConfig yzjConfig) {
		int i = 0;
		String entryEntityName = "sysentryentity";
		String configName = "sysname";
		String configValue = "sysvalue";
		this.getModel().createNewEntryRow(entryEntityName);
		this.getModel().setValue(configName, ResManager.loadKDString("云之家地址","YzjConfigFormPlugin_3",SYSTEM_TYPE), i);
		this.getModel().setValue(configValue, yzjConfig.getUrl(), i);
		i++;
		this.getModel().createNewEntryRow(entryEntityName);
		this.getModel().setValue(configName, ResManager.loadKDString("启用","YzjConfigFormPlugin_4",SYSTEM_TYPE), i);
		// Booleans are shown as localized "yes"/"no" text rather than raw true/false.
		this.getModel().setValue(configValue, yzjConfig.isEnable()?getYesMsg():getNoMsg(), i);
		i++;
		this.getModel().createNewEntryRow(entryEntityName);
		this.getModel().setValue(configName, ResManager.loadKDString("同步模式","YzjConfigFormPlugin_5",SYSTEM_TYPE), i);
		int syncMode = yzjConfig.getSyncMode();
		// Any mode other than 2 or 3 falls back to the "disabled" label.
		String syncModeName = ResManager.loadKDString("禁用云之家","YzjConfigFormPlugin_6",SYSTEM_TYPE);
		if(2 == syncMode) {
			syncModeName = ResManager.loadKDString("从云之家同步组织人员","YzjConfigFormPlugin_7",SYSTEM_TYPE);
		}else if(3 == syncMode) {
			syncModeName = ResManager.loadKDString("同步组织人员至云之家","YzjConfigFormPlugin_8",SYSTEM_TYPE);
		}
		this.getModel().setValue(configValue,syncModeName, i);
		i++;
		// Only mode 2 adds the five auto-update, cleanup and limit rows, so this grid has 8 rows
		// in mode 2 and 3 in any other mode.
		if(2 == syncMode) {
			this.getModel().createNewEntryRow(entryEntityName);
			this.getModel().setValue(configName, ResManager.loadKDString("自动更新云之家数据到当前系统","YzjConfigFormPlugin_9",SYSTEM_TYPE), i);
			this.getModel().setValue(configValue, yzjConfig.isAutoSync()?getYesMsg():getNoMsg(), i);
			i++;
			this.getModel().createNewEntryRow(entryEntityName);
			this.getModel().setValue(configName, ResManager.loadKDString("自动清理云之家差异对比任务历史数据","YzjConfigFormPlugin_10",SYSTEM_TYPE), i);
			this.getModel().setValue(configValue, yzjConfig.isAutoClearSyncTask()?getYesMsg():getNoMsg(), i);
			i++;
			this.getModel().createNewEntryRow(entryEntityName);
			this.getModel().setValue(configName, ResManager.loadKDString("保留云之家差异对比历史报告数量","YzjConfigFormPlugin_11",SYSTEM_TYPE), i);
			// The numeric count and the limits below are written as returned, without any
			// formatting.
			this.getModel().setValue(configValue, yzjConfig.getKeepSyncTaskCount(), i);
			i++;
			this.getModel().createNewEntryRow(entryEntityName);
			this.getModel().setValue(configName, ResManager.loadKDString("禁用组织数量超过设定值时，手工处理","YzjConfigFormPlugin_12",SYSTEM_TYPE), i);
			this.getModel().setValue(configValue, yzjConfig.getOrgDisableLimit(), i);
			i++;
			this.getModel().createNewEntryRow(entryEntityName);
			this.getModel().setValue(configName, ResManager.loadKDString("禁用人员数量超过设定值时，手工处理","YzjConfigFormPlugin_13",SYSTEM_TYPE), i);
			this.getModel().setValue(configValue, yzjConfig.getUserDisableLimit(), i);
			i++;
		}
	}

	private String getYesMsg() {
		return ResManager.loadKDString("是","YzjConfigFormPlugin_14",SYSTEM_TYPE);
	}
	private String getNoMsg() {
		return ResManager.loadKDString("否","YzjConfigFormPlugin_15",SYSTEM_TYPE);
	}
}
