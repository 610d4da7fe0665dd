package kd.bos.permission.formplugin.plugin;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public class RoleEditNewPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {

	private static Log logger = LogFactory.getLog(RoleEditNewPlugin.class);
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		// Only the first entry of the change set is handled.
		Object newValue = e.getChangeSet()[0].getNewValue();
		int rowIndex = e.getChangeSet()[0].getRowIndex();

		if ("bizdomain".equals(propName)) { // 切换业务应用
			Object includeAll = this.getModel().getValue("chkincludeall");
			permPageCacheUtil.put("pageCache_chkincludeall", includeAll.toString());
			// 新的业务应用
			if (newValue != null) {
				String bizAppId = ((DynamicObject) newValue).getString("id");
				bizAppId = getOriginalAppId(bizAppId);
				permPageCacheUtil.put("FormShowParam_appNum", ((DynamicObject) newValue).getString("number"));
				refreshAllFuncTreeView(bizAppId, (Boolean) includeAll);
			} else {
				permPageCacheUtil.remove("FormShowParam_appNum");
				// 切换业务应用时初始化左边权限项树
				refreshAllFuncTreeView(null, true);
			}
		} else if ("chkincludeall".equals(propName)) {
			permPageCacheUtil.put("pageCache_chkincludeall", newValue.toString());
			DynamicObject bizApp = (DynamicObject) this.getModel().getValue("bizdomain");
			if (bizApp != null) {
				String bizAppId = bizApp.getString("id");
				bizAppId = getOriginalAppId(bizAppId);
				refreshAllFuncTreeView(bizAppId, (Boolean) newValue);
			}
		} else if ("fieldshowsetup".equals(propName)) {// 是否显示字段权限
			if (null != fieldPermTreeView) {
				// 刷新字段权限树
				refreshPermTreeView(null, fieldPermTreeView, (Boolean) newValue);
			}
		} else if ("datashowsetup".equals(propName)) {// 是否显示数据权限
			if (dataPermTreeView != null) {
				// 刷新数据权限树
				refreshPermTreeView(null, dataPermTreeView, (Boolean) newValue);
			}
		} else if ("show_datarulesetup".equals(propName)) {// 是否显示数据规则
			if (dataRuleTreeView != null) {
				// 刷新数据规则树
				refreshDataRuleTreeView(null, (Boolean) newValue);
			} 
		} else if ("permitem".equals(propName)) {
			// A row is recorded only once both columns of its pair are filled. Until then the
			// cache is left untouched.
			Object otherValue = this.getModel().getValue("datarule", rowIndex);
			if (otherValue == null) {//如果数据规则字段为空，就什么都不记录
				return;
			}
			setDataRulePageCacheByView("entryentity_datarule");
			
		} else if ("datarule".equals(propName)) {
			Object otherValue = this.getModel().getValue("permitem", rowIndex);
			if (otherValue == null) {//如果权限项字段为空，就什么都不记录
				return;
			}
			setDataRulePageCacheByView("entryentity_datarule");
		} else if ("bdpropkey".equals(propName) || "bdpropname".equals(propName)) {
			Object otherValue = this.getModel().getValue("bddatarule", rowIndex);
			if (otherValue == null) {//如果数据规则字段为空，就什么都不记录
				return;
			}
			setDataRulePageCacheByView("entryentity_bddatarule");
		} else if ("bdentity".equals(propName)) {
			// Changing only the base-data entity records nothing. The row is saved once its rule
			// or property changes.
			logger.info("bdentity 暂不处理");
		} else if ("bddatarule".equals(propName)) {
			Object otherValue = this.getModel().getValue("bdentity", rowIndex);
			if (otherValue == null) {//如果基础资料字段为空，就什么都不记录
				return;
			}
			setDataRulePageCacheByView("entryentity_bddatarule");
		} else if ("shownum".equals(propName)) {// 业务权限点使用标识
			boolean isShowNum = (boolean) this.getModel().getValue("shownum");

			permPageCacheUtil.put("isShowNum", String.valueOf(isShowNum));
			boolean includeAll = (boolean) this.getModel().getValue("chkincludeall");
			DynamicObject bizApp = (DynamicObject) this.getModel().getValue("bizdomain");
			if (bizApp != null) {
				String bizAppId = bizApp.getString("id");
				bizAppId = this.getOriginalAppId(bizAppId);
				refreshAllFuncTreeView(bizAppId, includeAll);
			} else {
				// 未选业务应用时初始化左边权限项树
				refreshAllFuncTreeView(null, true);
			}

			// 新增且尚未保存的角色，不刷新权限项树
			OperationStatus status = this.getView().getFormShowParameter().getStatus();
			String isSave = this.getView().getPageCache().get("isSave");
			
			// 开启功能时，新增且没有保存，不允许使用
			if (isShowNum && OperationStatus.ADDNEW.equals(status) 
					&& StringUtils.isEmpty(isSave)) {
				this.getView().showTipNotification(ResManager.loadKDString("请保存后再使用“显示标识”功能。",
						"RoleEditNewPlugin_35", "bos-permission-formplugin"));
				this.getModel().setValue("shownum", Boolean.FALSE);
				
				return;
			} else if (!isShowNum && OperationStatus.ADDNEW.equals(status) 
					&& StringUtils.isEmpty(isSave)) {
				return;
			}
			
			// isShowNum修改后，刷新权限项树
			funcPermTreeView.deleteAllNodes();
			this.loadPermInfo();
			this.getModel().setDataChanged(false);
		} else if ("enablecustompermtree".equals(propName)) {
			// 自定义权限树
			boolean enableCustomPermTree = (boolean)this.getModel().getValue("enablecustompermtree");
			this.refreshLeftTree();
			// A custom permission tree does not support show-number, so the option is forced off
			// and locked.
			if (enableCustomPermTree) { // 不支持标识显示
				this.getModel().setValue("shownum", Boolean.FALSE);
				getView().setEnable(Boolean.FALSE, new String[]{"shownum"});
			} else {
				permPageCacheUtil.put("isCustomPermTree", "false");
				getView().setEnable(Boolean.TRUE, new String[]{"shownum"});
			}
			// Switching the tree kind is not treated as a data change.
			this.setDataChanged(false);
		}
	}

	/**
	 * 刷新数据规则树，并清空右边数据规则界面
	 * @param orgId
	 * @param newValue 是否显示所有数据规则设置
	 */
	private void refreshDataRuleTreeView(String orgId, boolean newValue) {
		// 先清空之前的节点
		dataRuleTreeView.deleteAllNodes();
		// “显示所有数据规则设置”，true
		if (newValue) {
			TreeNode rootNode = dataRuleTreeUtil
					.createRootNode(AllFuncPermTreeUtil.getDataRuleRootNodeName());

			// The filter must be set before getFilterEntNums is read below.
			this.setDataRuleTreeUtilFilterInfo();

			Set<String> filterEntNums = dataRuleTreeUtil.getFilterEntNums();
			// A non-null but empty filter set means no entity matches. Only a childless root is
			// shown, and the method returns before the entry grids are cleared. A null set goes on
			// to build the full tree.
			if (filterEntNums != null && filterEntNums.size() == 0) {
				rootNode.setChildren(null);
				dataRuleTreeView.addNode(rootNode);

				return;
			}

			dataRuleTreeUtil.addCloudNode(rootNode,null, true);
			dataRuleTreeView.expand(rootNode.getId());
		} else {// 只显示已经设置数据规则的
			dataRuleTreeUtil.initTree(true,
					AllFuncPermTreeUtil.getDataRuleRootNodeName());
		}

		// 清空右边数据规则界面
		this.clearAllEntryRow("entryentity_datarule");
		this.clearAllEntryRow("entryentity_bddatarule");
	}

	/**
	 * 获取已经设置数据规则的实体
	 */
	private Set<String> getHasSetDataRuleEntKeys() {
		Set<String> hasSetDataRuleEntKeys = new HashSet<String>();
		String hasSetEntKeysCache = permPageCacheUtil.get("pageCache_DataRule_hasSetEntKeys");
		if (StringUtils.isEmpty(hasSetEntKeysCache)) {

			String roleId = (String) this.getModel().getDataEntity().getPkValue();
			// A copied role has no id yet, so the source role's rules are used instead.
			if (StringUtils.isEmpty(roleId)) {// 在复制角色的时候，新增的角色没有id，使用原来的那个roleId,如果oldroleId没有则使用新的roleId
				String copyRoleId = (String) this.getView().getFormShowParameter().getCustomParam("copy_role_id");
				if (StringUtils.isNotEmpty(copyRoleId)) {
					roleId = copyRoleId;
				}
			}
			if (StringUtils.isNotEmpty(roleId)) {

				DataRulesInfo roleDatatRules = PermissionServiceHelper.queryRoleDatatRules(roleId);
				if (roleDatatRules != null) {
					List<DataRulesInfo.DataRulesEntryInfo> entryInfos = roleDatatRules.getEntryInfos();
					for (DataRulesInfo.DataRulesEntryInfo drei : entryInfos) {
						if (drei == null) {
							continue;
						}
						String appId = drei.getAppId();
						String entityNum = drei.getEntityNum();
						// Keys take the form entityNum@appId. For example, entity "E1" in app "A1"
						// gives "E1@A1".
						String entityKey = entityNum + "@" + appId;
						hasSetDataRuleEntKeys.add(entityKey);
					}
				}
			}
			// The computed set is cached in the page, so later calls read it from the cache
			// instead of querying again.
			permPageCacheUtil.put("pageCache_DataRule_hasSetEntKeys",
					SerializationUtils.toJsonString(hasSetDataRuleEntKeys));

			return hasSetDataRuleEntKeys;
		} else {
			hasSetDataRuleEntKeys = SerializationUtils.fromJsonString(hasSetEntKeysCache, Set.class);
		}

		return hasSetDataRuleEntKeys;
	}

	/**
	 * 以视图作为主体，更新缓存
	 * 
	 * @param entryEntityKey
	 *            视图中正在编辑的数据行所在的单据体标识
	 */
	private void setDataRulePageCacheByView(String entryEntityKey) {

		// Index 0 is the app id and index 1 is the entity number. At least two elements are
		// expected once the array is non-empty.
		String[] entityInfo = getFocusEntityInfo("tree_datarule");
		if (entityInfo == null || entityInfo.length == 0) {
			return;
		}
		// 当前实体关联的业务应用
		String appId = entityInfo[0];
		// 当前选中实体标识
		String entityNum = entityInfo[1];
		String entityKey = entityNum + "@" + appId;

		StringBuilder hasLoadedFlag = new StringBuilder();
		// 如果选中的实体还没设置过数据规则，那么就新建一个
		DataRuleInfo dataRuleInfoFromCache = getDataRuleInfoFromCache(entityKey, hasLoadedFlag);

		String roleId = (String) this.getModel().getDataEntity().getPkValue();
		if (dataRuleInfoFromCache == null) {
			dataRuleInfoFromCache = new DataRuleInfo();
			dataRuleInfoFromCache.setAppId(appId);
			dataRuleInfoFromCache.setDetail(false);
			// 有可能会编辑数据规则，所以设置为true
			dataRuleInfoFromCache.setEnable(true);
			dataRuleInfoFromCache.setEntityNum(entityNum);

			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmSS");
			String dateStr = sdf.format(new Date());
			// 规则标识
			String dataRuleNum = entityKey + "_" + roleId + "_" + dateStr;

			dataRuleInfoFromCache.setNumber(dataRuleNum);

			// 需要对数据规则名称进行国际化
			ILocaleString lsName = new LocaleString();
			// The name is set only for the current language, using the number as its text.
			lsName.put(Lang.get().name(), dataRuleNum);

			dataRuleInfoFromCache.setName(lsName);

		}

		List<DataRuleInfo.PermItemsDataRule> pidrListFromCache = dataRuleInfoFromCache.getPermItemsDataRule();
		int pidrListFromCacheCount = pidrListFromCache.size();

		List<DataRuleInfo.BdPropsDataRule> bpdrListFromCache = dataRuleInfoFromCache.getBdPropsDataRule();
		int bpdrListFromCacheCount = bpdrListFromCache.size();

		boolean ifSetDetailDataRule = false;

		// 在添加或者删除行的那一刻就会触发，这个时候实际上还没有填上数据，所以等下次再保存，之前的都已经保存到了当前的缓存中
		if (entryEntityKey.equals("entryentity_datarule")) {// 权限项单据体
			int permItemDataRuleCount = this.getModel().getEntryRowCount("entryentity_datarule");

			// An emptied grid with cached rows must still be written back, so the cleared list is
			// flagged for saving.
			if (permItemDataRuleCount == 0) {
				if (pidrListFromCacheCount != 0) {
					pidrListFromCache.clear();
					ifSetDetailDataRule = true;
				}
			} else {
				// The grid is the source of truth. The cached list is rebuilt from its rows every
				// time, and a row without both a permission item and a data rule is dropped.
				pidrListFromCache.clear();

				for (int i = 0; i < permItemDataRuleCount; ++i) {
					DynamicObject permItemDObj = (DynamicObject) this.getModel()
							.getValue("permitem", i);
					if (permItemDObj != null) {

						DynamicObject dataRuleDObj = (DynamicObject) this.getModel()
								.getValue("datarule", i);

						if (dataRuleDObj != null) {// 只有选上了数据规则才进行设置

							DataRuleInfo.PermItemsDataRule pidr = new DataRuleInfo.PermItemsDataRule();
							pidr.setPermItemId((String) permItemDObj.getPkValue());

							DataRuleInfo dri = new DataRuleInfo();
							dri.setId((Long) dataRuleDObj.getPkValue());

							pidr.setDataRule(dri);

							pidrListFromCache.add(pidr);

							ifSetDetailDataRule = true;
						}
					}
				}
			}

		} else if (entryEntityKey.equals("entryentity_bddatarule")) {// 基础属性字段单据体
			int bdpdrCount = this.getModel().getEntryRowCount("entryentity_bddatarule");

			if (bdpdrCount == 0) {
				if (bpdrListFromCacheCount != 0) {
					bpdrListFromCache.clear();
					ifSetDetailDataRule = true;
				}
			} else {

				bpdrListFromCache.clear();
				for (int i = 0; i < bdpdrCount; ++i) {
					DynamicObject bdEntDObj = (DynamicObject) this.getModel()
							.getValue("bdentity", i);
					if (bdEntDObj != null) {
						String bdPropKey = (String) this.getModel().getValue("bdpropkey", i);
						if (StringUtils.isEmpty(bdPropKey)) {
							continue;
						}

						DynamicObject dataRuleDObj = (DynamicObject) this.getModel()
								.getValue("bddatarule", i);

						if (dataRuleDObj != null) {// 只有选上了数据规则才进行设置

							DataRuleInfo.BdPropsDataRule bpdr = new DataRuleInfo.BdPropsDataRule();
							bpdr.setPropKey(bdPropKey);
							bpdr.setPropEntNum((String) bdEntDObj.getPkValue());

							DataRuleInfo dri = new DataRuleInfo();
							dri.setId((Long) dataRuleDObj.getPkValue());

							bpdr.setDataRule(dri);

							bpdrListFromCache.add(bpdr);

							ifSetDetailDataRule = true;
						}
					}
				}
			}

		}

		// Write back only when a grid contributed rows or cleared cached ones. Otherwise store
		// null for the entity, but only when neither grid has cached rows, so rules kept from the
		// other tab are not dropped.
		if (ifSetDetailDataRule) {// 只有需要设置数据规则详情时才设置
			setDataRuleInfoToCache(entityKey, dataRuleInfoFromCache, false);
		} else {// 如果权限项页签和基础属性页签都没设置过数据权限,
			if (CollectionUtils.isEmpty(pidrListFromCache) && CollectionUtils.isEmpty(bpdrListFromCache)) {
				// 这里的值是null
				setDataRuleInfoToCache(entityKey, null, true);
			}
		}

	}

	/**
	 * 根据业务应用ID查询业务应用所在云
	 * @param bizAppId 业务应用
	 * @return 业务应用所在云的ID
	 */
	private String queryCloudIdByAppId(String bizAppId) {
		DynamicObject[] arrDObj = BusinessDataServiceHelper.load("bos_devportal_bizapp", "bizcloud.id",
				new QFilter[] { new QFilter("id", "=", bizAppId) });
		String bizCloudId = null;
		// Returns the cloud id of the first matching app, or null when no app matches.
		if (arrDObj != null && arrDObj.length > 0) {
			bizCloudId = arrDObj[0].getString("bizcloud.id");
		}
		return bizCloudId;
	}

	/**
	 * 重写保存方法
	 */
	@Override
	protected void save(final String roleId) {

		// Starts empty so the notice step sees an empty list when the save failed before the
		// affected users were collected.
		List<Long> influencedUser = new ArrayList<Long>(10);

		// Everything saved inside this block shares one new transaction. Any exception marks it
		// for rollback, is logged, shows an error and is rethrown as KDBizException, so the
		// function, field and data permission saves are kept or dropped together.
		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				List<String> roleIds = new ArrayList<String>(10);
				roleIds.add(roleId);
				// Affected users are collected before any permission is written. The same list
				// goes to the data permission or data rule save and to the notice after the
				// transaction.
				influencedUser = PermCommonUtil.getInfluencedUserByRole(roleIds);
				StringBuilder msg = new StringBuilder();
				if (StringUtils.isNotEmpty(roleId)) {
					// 功能权限
					this.saveFuncPerm(roleId, msg);
					// 字段权限
					this.saveFieldPerm(roleId);
					// 判断数据权限有旧和新数据规则配置
					if (hasEnableOldDataRule) {
						// 数据权限
						this.saveDataPerm(roleId, influencedUser);
					} else {
						// 数据规则
						this.saveDataRule(roleId, influencedUser);
					}
				}
				removeRoleRelatedCache(roleId);
				this.refreshDataPerm(permPageCacheUtil.get("pagecache_dataperm_previous_focusNode"));

				String roleNumber = this.getModel().getDataEntity().getString("number");
				String roleName = this.getModel().getDataEntity().getString("name");

				PermFormCommonUtil.addLog(
						ResManager.loadKDString("通用角色保存", "RoleEditNewPlugin_11", "bos-permission-formplugin"),
						"通用角色：" + roleName + "(id = " + roleId + ", number = " + roleNumber + ") 保存成功，相关权限配置保存完成",
						"perm_roleperm");

				PermFormCommonUtil.setDataChanged(this.getModel(), true, false);
				this.getView().setVisible(true, new String[] { "bar_delete" });
				this.getView().updateView();

				// Re-focus and re-click the data rule node remembered before the save, so its
				// right-hand grids reload. The node is rebuilt from the cached map's parentid, id
				// and text keys.
				String focusNode = this.getView().getPageCache().get("datarule_focusentitynode");
				if (StringUtils.isNotEmpty(focusNode)) {
					Map<String, Object> dataRuleNodeMap = SerializationUtils.fromJsonString(focusNode, Map.class);
					TreeNode dataRuleNode = new TreeNode(String.valueOf(dataRuleNodeMap.get("parentid")), // parentId
							String.valueOf(dataRuleNodeMap.get("id")), // id
							String.valueOf(dataRuleNodeMap.get("text")), // text
							dataRuleNodeMap);
					TreeView treeView = this.getControl("tree_datarule");
					treeView.focusNode(dataRuleNode);
					treeView.treeNodeClick(dataRuleNode.getParentid(), dataRuleNode.getId());
				}

				// Same for the field permission tree.
				String fieldPermNodeJson = this.getView().getPageCache().get("fieldperm_focusentitynode");
				if (StringUtils.isNotEmpty(fieldPermNodeJson)) {
					Map<String, Object> fieldPermNodeMap = SerializationUtils.fromJsonString(fieldPermNodeJson, Map.class);
					TreeNode fieldPermNode = new TreeNode(String.valueOf(fieldPermNodeMap.get("parentid")), // parentId
							String.valueOf(fieldPermNodeMap.get("id")), // id
							String.valueOf(fieldPermNodeMap.get("text")), // text
							fieldPermNodeMap);
					TreeView fieldPermTree = this.getControl("tree_fieldperm");
					fieldPermTree.focusNode(fieldPermNode);
					fieldPermTree.treeNodeClick(fieldPermNode.getParentid(), fieldPermNode.getId());
				}

				getModel().setDataChanged(false);
				// Read by the show-number branch to tell a saved new role from an unsaved one.
				getPageCache().put("isSave", "true");
				getPageCache().remove("datarule_change");
				// 保存数据后，清除复制数据的缓存标记
				permPageCacheUtil.remove("afterCopyData");
			} catch (Exception e) {
				logger.error("通用角色权限配置保存失败," + e.getMessage(), e);
				txHandle.markRollback();
				
				PermFormCommonUtil.addLog(
						ResManager.loadKDString("通用角色保存", "RoleEditNewPlugin_11", "bos-permission-formplugin"),
						ResManager.loadKDString("通用角色保存失败。", "RoleEditNewPlugin_14", "bos-permission-formplugin"),
						"perm_roleperm");
				this.getView().showErrorNotification(ResManager.loadKDString("通用角色权限配置保存失败。", "RoleEditNewPlugin_15", "bos-permission-formplugin"));
				throw new KDBizException(e.getMessage());
			}
		}
		// 保存成功之后执行功能权限变更通知
		if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
			try {
				if (!CollectionUtils.isEmpty(influencedUser)) {
					// 功能权限变动通知
					FormConfigFactory.cancelShowFormRights(influencedUser);
					logger.info("[clearDynamicCache]通用角色功能权限变动清除领域缓存");
				}
			} catch (Exception e) {
				logger.error("[cancelShowFormRights]", e);
			}
		}
	}

}
