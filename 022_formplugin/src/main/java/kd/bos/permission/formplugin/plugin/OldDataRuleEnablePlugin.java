/*
 * Drives a switch form that chooses between old and new data rules and upgrades old data rules
 * into new ones. The state lives in one perm_olddataruleenable record with id 1, which loadFromDB
 * creates as disabled when absent, and it is mirrored into the enable_olddatarule checkbox when
 * the form opens. Toggling the checkbox saves immediately without confirmation, then clears the
 * data-permission caches and logs the change. Three buttons each ask for confirmation and then run
 * UpgradeDataRuleUtil in new or continue mode, and a successful upgrade unchecks the box on
 * screen. preOpenForm limits opening to special-parameter callers, super users and admin users.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.Date;
import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.util.UpgradeDataRuleUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 
 * 旧数据规则升级、启用插件
 * 
 */
public class OldDataRuleEnablePlugin extends AbstractBasePlugIn
{
	/** 实体：旧数据规则升级、启用开关 */
	public static final String OLDDATARULE_ENABLE_ENTTYPE = "perm_olddataruleenable";
	// 系统类型
	private static final String SYSTEM_TYPE = "bos-permission-formplugin";
	// enable_olddatarule
	private static final String PROP_ENABLE_OLDDATARULE = "enable_olddatarule";
	/**
	 * Shared distributed cache region "PERMISSION"; clearCache drops its data-permission entry
	 * types.
	 */
	private static DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(
    		"PERMISSION");
	
	// 全新升级按钮
	private static final String BTN_ALLNEWUPDATE = "btn_allnewupdate";
	
	// 差量升级按钮
	private static final String BTN_PARTUPDATE = "btn_partupdate";
	
	// 升级按钮
	private static final String BTN_UPDATE = "btn_update";
	
	@Override
	public void registerListener(EventObject e)
	{
		super.registerListener(e);
		
		addClickListeners(
			new String[] { BTN_ALLNEWUPDATE, BTN_PARTUPDATE ,
					BTN_UPDATE });

	}

	/**
	 * The all-new button maps to UPGRADE_MODE_NEW, while the partial and plain update buttons both
	 * map to UPGRADE_MODE_CONTINUE, so those two run the same upgrade.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt)
	{
		super.confirmCallBack(evt);
		
		String callBackId=evt.getCallBackId();
		MessageBoxResult result = evt.getResult();
		if(BTN_ALLNEWUPDATE.equals(callBackId) && result.equals(MessageBoxResult.Yes)){
			StringBuilder processInfo = new StringBuilder();
			// Starts false, so an exception is reported as a failure with its message appended to
			// the collected progress text.
			boolean upgrade = false;
			try {
				upgrade = UpgradeDataRuleUtil.upgrade(UpgradeDataRuleUtil.UPGRADE_MODE_NEW, processInfo);
				showUpdateResult(upgrade, processInfo);
			} catch (Exception e) {
				showUpdateResult(upgrade, processInfo.append(e.getMessage()));
			}
		} else if ((BTN_PARTUPDATE.equals(callBackId) || BTN_UPDATE.equals(callBackId)) 
				&& result.equals(MessageBoxResult.Yes)) {
      		StringBuilder processInfo = new StringBuilder();
      		boolean upgrade = false;
      		try {
      			upgrade = UpgradeDataRuleUtil.upgrade(UpgradeDataRuleUtil.UPGRADE_MODE_CONTINUE, processInfo);
      			showUpdateResult(upgrade, processInfo);
      		} catch (Exception e) {
      			showUpdateResult(upgrade, processInfo.append(e.getMessage()));
      		}
		}
	}

	/**
	 * Acts only on success: the box is set to false because the upgrade ends old-rule use; on
	 * failure nothing changes. The record is not saved here.
	 */
	private void updateChkBox_enableOldDataRule(boolean upgradeStatus) {
		if (upgradeStatus) {// 因为已经升级成功，此时要关闭旧数据规则的应用。
			getModel().beginInit();
			getModel().setValue(PROP_ENABLE_OLDDATARULE, !upgradeStatus);
			getModel().endInit();
			getView().updateView(PROP_ENABLE_OLDDATARULE);
		}
	}
	
	@Override
    public void click(EventObject evt)
    {
        super.click(evt);
        Control ctrl = (Control)evt.getSource();
        String key = ctrl.getKey();

        // Each button only opens a confirmation keyed by its own id; the upgrade itself runs in
        // confirmCallBack.
        if (BTN_ALLNEWUPDATE.equals(key)) {
        	getView().showConfirm(ResManager.loadKDString(
        					"“全新升级”将清空所有新规则的记录，" 
        					+ "并将当前所有旧规则转化为新规则，你确定继续吗？", 
        					"OldDataRuleEnablePlugin_5", SYSTEM_TYPE),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BTN_ALLNEWUPDATE));
        } else if (BTN_PARTUPDATE.equals(key)) {
        	getView().showConfirm(ResManager.loadKDString(
        					"“差量升级”将之前由于某些原因导致的未升级的旧数据规则记录" 
        					+ "转化为新规则，你确定继续吗？", 
        					"OldDataRuleEnablePlugin_6", SYSTEM_TYPE),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BTN_PARTUPDATE));
        } else if (BTN_UPDATE.equals(key)) {
        	getView().showConfirm(ResManager.loadKDString("即将把未升级过的旧数据规则记录转化为新规则，你确定继续吗？", 
        					"OldDataRuleEnablePlugin_3", SYSTEM_TYPE),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BTN_UPDATE));
        }
    }
	

	/**
	 * For example, success with text "x" shows the message followed by " : x", and success with
	 * empty text shows the message alone. Failure appends the text with no separator, and the
	 * checkbox is then synced to the outcome.
	 */
	private void showUpdateResult(boolean upgrade, StringBuilder processInfo) {
		String processInfoStr = processInfo.toString();
		if (upgrade) {
			if (StringUtils.isNotEmpty(processInfoStr)) {
				processInfoStr = " : " + processInfoStr;
			}
			getView().showSuccessNotification(
					ResManager.loadKDString("升级成功 ", "OldDataRuleEnablePlugin_0", SYSTEM_TYPE)
							+ processInfoStr, 20000);
		} else {
			getView().showErrorNotification(
					ResManager.loadKDString("升级失败 ", "OldDataRuleEnablePlugin_1", SYSTEM_TYPE) 
							+ processInfoStr);
		}
		updateChkBox_enableOldDataRule(upgrade);
	}



  /**
   * Reads the record with id 1. If it is absent, a new one is created with the flag false, saved
   * and returned, so callers always get a record.
   */
  private DynamicObject loadFromDB()
  {
    DynamicObject oldDataRuleEnableDObj = BusinessDataServiceHelper.loadSingle(
    		Long.valueOf(1L), OLDDATARULE_ENABLE_ENTTYPE);
    if (oldDataRuleEnableDObj == null) {
    	oldDataRuleEnableDObj = BusinessDataServiceHelper.newDynamicObject(OLDDATARULE_ENABLE_ENTTYPE);
    	oldDataRuleEnableDObj.set("id", 1L);
    	oldDataRuleEnableDObj.set(PROP_ENABLE_OLDDATARULE,
        		Boolean.FALSE);
    	SaveServiceHelper.save(new DynamicObject[] { oldDataRuleEnableDObj });
    }
    return oldDataRuleEnableDObj;
  }


  @Override
  public void propertyChanged(PropertyChangedArgs e)
  {
    super.propertyChanged(e);
    // Only the first entry of the change set is read.
    Boolean newValue = (Boolean)e.getChangeSet()[0].getNewValue();
    DynamicObject oldDataRuleEnableDObj = loadFromDB();
    // A null value is stored as false on a freshly built record with id 1, replacing the loaded
    // one and leaving its modify date unset.
    if (newValue == null) {
    	oldDataRuleEnableDObj = BusinessDataServiceHelper.newDynamicObject(OLDDATARULE_ENABLE_ENTTYPE);
    	oldDataRuleEnableDObj.set("id", 1L);
    	newValue = Boolean.FALSE;
    } else {
    	oldDataRuleEnableDObj.set("modifydate", new Date());
    }
    oldDataRuleEnableDObj.set(PROP_ENABLE_OLDDATARULE, newValue);
    // Saving comes before clearCache, so the caches rebuild from the new flag.
    SaveServiceHelper.save(new DynamicObject[] { oldDataRuleEnableDObj });
    clearCache();
    String saveOpName = ResManager.loadKDString("保存", 
				"OldDataRuleEnablePlugin_2", SYSTEM_TYPE);
    // The notice and log text follow the saved value: true means old rules, false means new rules.
    if (newValue) {
    	String enableInfo = ResManager.loadKDString("启用“旧数据规则”。", 
				"OldDataRuleEnablePlugin_7", SYSTEM_TYPE);
    	getView().showSuccessNotification(enableInfo, 20000);
    	PermFormCommonUtil.addLog(saveOpName, enableInfo, 
    			OLDDATARULE_ENABLE_ENTTYPE);
    } else {
        String disableInfo = ResManager.loadKDString("禁用“旧数据规则”，启用“新数据规则”。", 
				"OldDataRuleEnablePlugin_8", SYSTEM_TYPE);
        getView().showSuccessNotification(disableInfo, 20000);
        PermFormCommonUtil.addLog(saveOpName, disableInfo, 
    			OLDDATARULE_ENABLE_ENTTYPE);
    }

    // 不显示保存按钮
    getModel().setDataChanged(false);
  }

  /**
   * 打开界面时候初始化
   */
  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    // loadFromDB guarantees a record, creating a disabled one on first open.
    DynamicObject loadFromDB = loadFromDB();
    boolean enableOldDataRule = loadFromDB.getBoolean(PROP_ENABLE_OLDDATARULE);

    getModel().beginInit();
    getModel().setValue(PROP_ENABLE_OLDDATARULE, Boolean.valueOf(enableOldDataRule));
    getModel().endInit();

    getView().updateView();
  }


  /**
   * Drops the ORM data-entity cache for the given entity type, found through its metadata.
   */
  private static void clearDataEntityCache(String pEntityNum)
  {
  	DataEntityCacheManager cacheManager = new DataEntityCacheManager(
  			EntityMetadataCache.getDataEntityType(pEntityNum));
  	cacheManager.removeByDt();
  }

  /**
   * Removes six entry types from the PERMISSION region and then the entity caches of eight
   * data-permission entity types, so reads of either rule set reload from storage.
   */
  private static void clearCache()
  {
    CACHE.removeType(CacheMrg.getType4DataPermObj());
    CACHE.removeType(CacheMrg.getType4DataRuleObj());
    CACHE.removeType(CacheMrg.getType4DataRule());
    CACHE.removeType(CacheMrg.getType4DataPerm());
    CACHE.removeType(CacheMrg.getType4CustomDataRule());
    CACHE.removeType(CacheMrg.getCustomPermServ());

    clearDataEntityCache("perm_dataperm");
    clearDataEntityCache("perm_datarule");
    clearDataEntityCache("perm_datarules");
    clearDataEntityCache("perm_roledataperm");
    clearDataEntityCache("perm_roledatarules");
    clearDataEntityCache("perm_userdataperm");
    clearDataEntityCache("perm_userdatarules");
    clearDataEntityCache("perm_custompermserv");
  }

  @Override
  public void preOpenForm(PreOpenFormEventArgs e)
  {
    super.preOpenForm(e);
    String showFormSpecial = 
    		(String)e.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
    // A caller passing FormShowParam_ShowForSpecialUser = "true" bypasses every check below,
    // including the role check.
    if ("true".equals(showFormSpecial)) {
    	return;
    }
    
    // 判断不能打开窗口时显示的提示信息。
    String unableShowInfo = 
    		(String)e.getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
    // A non-empty message supplied by the caller cancels opening and is shown as the reason.
    if (StringUtils.isNotEmpty(unableShowInfo)) {
    	e.setCancel(true);
    	e.setCancelMessage(unableShowInfo);
    	return;
    }
    
    //只有超级管理员或者管理员才能打开
    Long userId = Long.valueOf(RequestContext.get().getUserId());
    // Users who are neither super users nor admin users are refused.
    if (!(PermissionServiceHelper.isSuperUser(userId) 
    		|| PermissionServiceHelper.isAdminUser(userId))) {
    	e.setCancel(true);
      e.setCancelMessage(ResManager.loadKDString("当前用户不是全功能用户，也不是管理员，不能使用此功能",
          "none_super_and_admin", SYSTEM_TYPE));
    	return;
    }
  }
}
