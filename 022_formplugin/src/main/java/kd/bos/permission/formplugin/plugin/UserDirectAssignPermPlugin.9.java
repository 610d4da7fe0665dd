package kd.bos.permission.formplugin.plugin;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 用户直接授权插件
 */
public class UserDirectAssignPermPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {

	// 当前的体系
	private String curCtrlType = null;
	
	// 是否是默认的组织维度
	private boolean isOrgDimType = true;
	
	private static final Log logger = LogFactory.getLog(UserDirectAssignPermPlugin.class);
	
	
	/**
	 * 清除待删除维度对象对应的功能权限、字段权限、数据权限树的页面缓存
	 * @param forDelDimObjIds 待删除的维度对象id
	 */
	private void clearDimObjPageCache(List<Long> forDelDimObjIds) {
		for (int i = 0; i < forDelDimObjIds.size(); i++) {
			Long delDimObjId = forDelDimObjIds.get(i);
			// Null and zero ids are skipped. For id 42 the keys removed are tree_funcperm$42,
			// tree_fieldperm$42 and tree_dataperm$42.
			if (delDimObjId != null && delDimObjId.longValue() != 0L) {
				String cacheKeyFuncPerm = new StringBuilder("tree_funcperm").append('$').append(delDimObjId).toString();
				String cacheKeyFieldPerm = new StringBuilder("tree_fieldperm").append('$').append(delDimObjId)
						.toString();
				String cacheKeyDataPerm = new StringBuilder("tree_dataperm").append('$').append(delDimObjId).toString();
				permPageCacheUtil.remove(cacheKeyFuncPerm);
				permPageCacheUtil.remove(cacheKeyFieldPerm);
				permPageCacheUtil.remove(cacheKeyDataPerm);
			}
		}
	}
	
	
	/**
	 * 维度分录是否选中了多行（批量授权模式）
	 * @return
	 */
	private boolean ifBatchAddPermMode() {
		EntryGrid eg = this.getControl("orglist");
		int[] rows = eg.getSelectRows();
		// Batch mode means more than one selected row. A single row or no selection is not batch
		// mode.
		if (rows != null && rows.length > 1) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * 删除该用户在已不存在的组织上的权限记录
	 */
	private void deleteNotExistOrgRecord() {
		Long userId = ((DynamicObject) this.getModel().getValue("user")).getLong("id");
		DynamicObjectCollection hasPermOrgCol = QueryServiceHelper.query("perm_userperm", "org",
		                new QFilter[] {new QFilter("dimtype", "=", "DIM_ORG"), new QFilter("user", "=", userId) });
		// A user with no org permission records has nothing to clean up.
		if (hasPermOrgCol == null || hasPermOrgCol.size() == 0) {
			return;
		}
		List<Long> hasPermOrgIds = new ArrayList<Long>();
		for (DynamicObject dObj : hasPermOrgCol) {
			hasPermOrgIds.add(Long.valueOf(dObj.getLong("org")));
		}
		if (hasPermOrgIds == null || hasPermOrgIds.size() == 0) {
			return;
		}
		DynamicObjectCollection existOrgCol = QueryServiceHelper.query("bos_org", "id",
		                new QFilter[] {new QFilter("id", "in", hasPermOrgIds) });
		// 剔除仍然存在的组织，剩下的即为已不存在的组织
		Iterator<Long> iter = hasPermOrgIds.iterator();
		while (iter.hasNext()) {
			Long hasPermOrgId = iter.next();
			Iterator<DynamicObject> iter2 = existOrgCol.iterator();
			while (iter2.hasNext()) {
				DynamicObject existOrgDObj = iter2.next();
				// Each matched org is removed from both lists, so after the loop hasPermOrgIds
				// holds only the org ids that no longer exist in bos_org.
				if (Long.valueOf(existOrgDObj.getLong("id")).equals(hasPermOrgId)) {
					iter2.remove();
					iter.remove();
				}
			}
		}
		if (hasPermOrgIds != null && hasPermOrgIds.size() != 0) {
			// The delete is limited to the DIM_ORG records of this user, so permissions in other
			// dimensions are never touched.
			DeleteServiceHelper.delete("perm_userperm",
			                new QFilter[] {new QFilter("dimtype", "=", "DIM_ORG"), new QFilter("user", "=", userId),
			                                new QFilter("org", "in", hasPermOrgIds) });
		}
	}
	
	
	/**
	 * 保存方法
	 * 1、校验
	 * 2、保存该用户的功能权限，字段权限，数据权限
	 * 3、刷新权限管理界面缓存，左侧单据对象分录
	 * 4、记录日志
	 * 5、页面更新成功提示
	 */
	@Override
	protected void save() {
		
		// 保存前校验
		if (!validateBeforeSave()) {
			return;
		}
		
		// Stale org records are removed only after validation passes and before the new
		// permissions are written.
		deleteNotExistOrgRecord();
		
		DynamicObject user = (DynamicObject) this.getModel().getValue("user");
		String id = String.valueOf(user.getLong("id"));
		if (StringUtils.isEmpty(id)) {
			this.getView().showErrorNotification(ResManager.loadKDString("保存失败:当前用户不存在","UserDirectAssignPermPlugin_19",
		                "bos-permission-formplugin", new Object[0]));
			return;
		}
		String userName = user.getString("name");
		
		if (StringUtils.isNotEmpty(id)) {
			
			// saveFuncPerm fills this list, and the later data-permission save, cache reload and
			// list refresh all read it, so the order of these calls matters.
			List<Long> forDelDimObjIds = new ArrayList<Long>();
			
			// 保存功能权限
			saveFuncPerm(id, forDelDimObjIds);
			
			// 保存 字段权限
			saveFieldPerm(id);
			
			// 保存数据权限
			if (hasEnableOldDataRule) {
				saveDataPerm(forDelDimObjIds);
			} else {
				// The empty and delete flags are cleared from the page cache only when the
				// data-rule save reports success, so a failed save keeps them for the next
				// attempt.
				boolean saveResult = saveDataRule(Long.valueOf(id));
				if (saveResult) {
					dataRulePageCacheClearEmptyFlag();
				}
			}
			
			// 重新设置页面缓存
			reloadCache(id, forDelDimObjIds);
			
			// 权限变更通知
			if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
				// A failed change notification is only logged and does not undo or stop the save.
				try {
					List<Long> userIds = new ArrayList<Long>(10);
					userIds.add(Long.parseLong(id));
					//增加菜单权限变更通知
					FormConfigFactory.cancelShowFormRights(userIds);
					logger.info("[clearDynamicCache]用户直接授权功能权限保存清除领域缓存");
				} catch (Exception e) {
					logger.error("[clearDynamicCache]调用cancelShowFormRights异常", e);
				}
			}
			
			
			// 刷新左侧维度对象分录
			refreshDimObjList(forDelDimObjIds);
			
			//记录日志
			PermFormCommonUtil.addLog( ResManager.loadKDString("直接授权","UserDirectAssignPermPlugin_18",
	                "bos-permission-formplugin", new Object[0]),
			// 对用户：用户名(id = 用户id) 直接授权成功
			                "对用户：" + userName + "(id = " + id + ") " + ResManager
			                                .loadKDString("直接授权成功","UserDirectAssignPermPlugin_7",
			                                                "bos-permission-formplugin", new Object[0]),
			                "perm_userperm");
			
			//成功提示语
			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","UserDirectAssignPermPlugin_8","bos-permission-formplugin", new Object[0]));
			// 清除数据改动标识
			permPageCacheUtil.remove("pgCache_custom_dataChanged");
			// The dirty flag is cleared only on the success path, after the notification.
			this.setDataChanged(false);
		}
	}

    /**
     * 保存成功后，从页面的数据规则缓存中去掉 flag_EmptyData、flag_DeleteData 标志位，
     * 并移除已没有数据规则的维度对象。
     */
    private void dataRulePageCacheClearEmptyFlag(){

        // 获取所有的数据规则相关的缓存。
        String allDataRuleJsonStr = permPageCacheUtil.get("dataRuleCache");
        if(StringUtils.isEmpty(allDataRuleJsonStr)){

            return;
        }

        // The outer key is a dimension object id as a string; the inner map goes from an entity
        // key to its rule info or to a flag value.
        Map<String, Map<String,String>> allDataRuleMap = SerializationUtils.fromJsonString(allDataRuleJsonStr, Map.class);
        if(CollectionUtils.isEmpty(allDataRuleMap)){

            return;
        }

        // 是否有所变更
        boolean hasChanged = false;

        Iterator<Map.Entry<String, Map<String,String>>> iterator = allDataRuleMap.entrySet().iterator();
        while(iterator.hasNext()){

            Map.Entry<String, Map<String,String>> entry = iterator.next();
            String strDimObjId = entry.getKey();
            // A key that is not numeric throws NumberFormatException and stops the cleanup.
            Long dimObjId = Long.valueOf(strDimObjId);
            if(dimObjId == null){
                continue;
            }

            Map<String,String> dimObjDataRuleInfo = entry.getValue();
            Iterator<Map.Entry<String, String>> iterator2 = dimObjDataRuleInfo.entrySet().iterator();
            while(iterator2.hasNext()){

                Map.Entry<String, String> subEntry = iterator2.next();
                String entityKey = subEntry.getKey();
                String entDataRuleInfo = subEntry.getValue();
                if(StringUtils.isEmpty(entityKey)){
                    continue;
                }

                if(StringUtils.isEmpty(entDataRuleInfo)){
                    continue;
                }


                if ("flag_EmptyData".equals(entDataRuleInfo) || "flag_DeleteData".equals(entDataRuleInfo)) {
                    iterator2.remove();
                    hasChanged = true;
                }
            }

            // A dimension object left with no entities is dropped from the cache as well.
            if(dimObjDataRuleInfo.size() == 0){
                iterator.remove();
                hasChanged = true;
            }
        }

        // The cache is written back only when a flag or an empty entry was removed.
        if(hasChanged){

            permPageCacheUtil.put("dataRuleCache",SerializationUtils.toJsonString(allDataRuleMap));
        }
    }


	/**
	 * 刷新权限管理界面缓存，左侧单据对象分录
	 * @param forDelIds 待删除的维度对象id
	 */
	private void refreshDimObjList(List<Long> forDelIds) {
		// 被操作对象
		Long selId = getCurSelDimObjId();
		// 优先获取表单焦点行号
		int oldFocusRowIndex = getDimObjListFocusRowIndex();
		
		// 查询用户有功能权限的维度对象
		Long userId = ((DynamicObject) this.getModel().getValue("user")).getLong("id");
		DynamicObject[] funcPermDimObjInfo = loadFuncPermDimObjInfo(userId);
		// 刷新权限分配界面缓存，左侧单据对象分录
		clearDimObjList();
		if (funcPermDimObjInfo != null && funcPermDimObjInfo.length > 0) {
			
			fillDimObjList(funcPermDimObjInfo);
		}
		// If the selected dimension object was deleted, the first row is selected. Otherwise the
		// old row is found again in the rebuilt list.
		if (forDelIds.contains(selId)) {
			selectDimObjListRow(0);
		} else {
			// 重新定位并选中原来的行
			int newRowIndex = findDimObjIdInDimList(selId);
			EntryGrid eg = this.getControl("orglist");
			eg.selectRows(newRowIndex);
			eg.getEntryState().selectRow(newRowIndex);
			eg.getEntryState().setFocusRow(newRowIndex);
			// The row click fires only when the selection moved, so an unmoved row does not reload
			// its panes.
			if (newRowIndex != oldFocusRowIndex) {
				eg.entryRowClick(newRowIndex);
			}
		}
	}
	
	
	/**
	 * 清空维度分录界面数据
	 */
	private void clearDimObjList() {
		this.getModel().deleteEntryData("orglist");
	}
	
	
	/**
	 * 查找维度id是否在目前的表单关联维度分录中 
	 * @param pDimObjId 
	 * @return 找到则返回行号（UI），否则返回-1
	 */
	private int findDimObjIdInDimList(Long pDimObjId) {
		int count = this.getModel().getEntryRowCount("orglist");
		for (int i = 0; i < count; i++) {
			// The org id is held as a string, and rows with an empty id are skipped.
			String strId = (String) this.getModel().getValue("org_id", i);
			if (StringUtils.isNotEmpty(strId)) {
				Long curId = Long.parseLong(strId);
				if (pDimObjId.equals(curId)) {
					return i;
				}
			}
		}
		return -1;
	}
	
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		String opKey = null;
		Object source = e.getSource();
		if (!(source instanceof FormOperate)) {
			return;
		}
		opKey = ((FormOperate) source).getOperateKey();
		if ("deleteentry".equals(opKey)) {
			int rowCount = this.getModel().getEntryRowCount("orglist");
			// With an empty list nothing is recorded and the operation proceeds.
			if (rowCount <= 0) {
				e.setCancel(false);
				return;
			}
			// 记录删除前的行数
			permPageCacheUtil.put("pgCache_orgRowCount_beforeDel", String.valueOf(rowCount));
			// 获取选中的数据
			List<Long> curSelIds = getCurSelDimObjIds();
			if (curSelIds == null || curSelIds.isEmpty()) {
				return;
			}
			Set<String> delDimObjIdList = null;
			// Deleted ids build up across successive deletes until a save, stored as strings. For
			// example, earlier "5" plus selected 7 gives {"5","7"}.
			String delDimObjIdsJson = permPageCacheUtil.get("PGCache_dataRuleCache_deleteDimObjId");
			if (StringUtils.isNotEmpty(delDimObjIdsJson)) {
				delDimObjIdList = SerializationUtils.fromJsonString(delDimObjIdsJson, Set.class);
			} else {
				delDimObjIdList = new HashSet<String>();
			}
			Set<String> strCurSelDimObjIds = curSelIds.stream().map(String::valueOf).collect(Collectors.toSet());
			delDimObjIdList.addAll(strCurSelDimObjIds);
			
			// 获取数据规则的信息
			String allDataRuleJsonStr = this.permPageCacheUtil.get("dataRuleCache");
			Map<String,Map<String,String>> dataRuleCacheMap = null;
			if(StringUtils.isNotEmpty(allDataRuleJsonStr)){
				dataRuleCacheMap = SerializationUtils.fromJsonString(allDataRuleJsonStr,Map.class);
			}
			
			// The cached tree maps and data rules of each deleted dimension object are dropped, so
			// a later save does not write them back.
			for (Long selId : curSelIds) {
				permPageCacheUtil.remove("nodeMap$" + selId);
				permPageCacheUtil.remove("parentMap$" + selId);
				
				if(dataRuleCacheMap != null){
					dataRuleCacheMap.remove(String.valueOf(selId));
				}
			}
			
			// 放入待删除的数据中
			this.permPageCacheUtil.put("PGCache_dataRuleCache_deleteDimObjId", SerializationUtils.toJsonString(delDimObjIdList));
			
			// 保存更新后的所有的数据规则的信息
			this.permPageCacheUtil.put("dataRuleCache",SerializationUtils.toJsonString(dataRuleCacheMap));
			
		} else if ("deletefieldentry".equals(opKey)) {
			EntryGrid eg = this.getControl("list_fieldperm");
			int[] selRows = eg.getSelectRows();
			// With no selected field rows nothing is recorded and the operation proceeds.
			if (selRows == null || selRows.length == 0) {
				e.setCancel(false);
				return;
			}
			int selRowsLength = selRows.length;
			List<String> forDelFields = new ArrayList<String>(selRowsLength);
			for (int i = 0; i < selRowsLength; i++) {
				// Field numbers are captured here because the rows are gone by the time
				// afterDoOperation runs.
				forDelFields.add((String) this.getModel().getValue("fieldperm_fieldnum", selRows[i]));
			}
			this.permPageCacheUtil.put("pageCache_temp_delField", SerializationUtils.toJsonString(forDelFields));
		}
	}
	
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String opKey = e.getOperateKey();
		if ("deleteentry".equals(opKey)) {
			boolean ifSelectRow = false;
			String rowCountBeforeDel = permPageCacheUtil.get("pgCache_orgRowCount_beforeDel");
			if (StringUtils.isNotEmpty(rowCountBeforeDel)) {
				int listCount = this.getModel().getEntryRowCount("orglist");
				// A changed count marks the page dirty, and the first remaining row is reselected
				// only if any rows are left.
				if (listCount != Integer.parseInt(rowCountBeforeDel)) {
					permPageCacheUtil.put("pgCache_custom_dataChanged", "true");
					if (listCount > 0) {
						ifSelectRow = true;
					}
				}
				// The marker is cleared whether or not the count changed, so the next delete
				// starts fresh.
				permPageCacheUtil.remove("pgCache_orgRowCount_beforeDel");
			}
			
			// All permission trees and grids are emptied because the dimension object they showed
			// may have been deleted.
			this.allFuncPermTreeView.deleteAllNodes();
			this.funcPermTreeView.deleteAllNodes();
			this.fieldPermTreeView.deleteAllNodes();
			this.dataRuleTreeUtil.initTree(true,AllFuncPermTreeUtil.getDataRuleRootNodeName());
			this.getModel().deleteEntryData("list_fieldperm");

			// 清空数据权限过滤分录
			clearDataPermFilterGrid();
			if (ifSelectRow) {
				EntryGrid eg = this.getControl("orglist");
				eg.selectRows(0);
				eg.entryRowClick(0);
			}
		} else if ("deletefieldentry".equals(opKey)) {
			String delFieldsCache = permPageCacheUtil.get("pageCache_temp_delField");
			// No cached field list means nothing to delete from the field permission list.
			if(StringUtils.isEmpty(delFieldsCache)){
				return;
			}
			List<String> forDelFields = SerializationUtils.fromJsonString(delFieldsCache, List.class);
			delFieldPermListBySelField(forDelFields);
			
			this.permPageCacheUtil.remove("pageCache_temp_delField");
		} else if ("deleteentry_datarule".equals(opKey)) {
			
			setDataRulePageCacheByView("entryentity_datarule");
			
		} else if ("deleteentry_bddatarule".equals(opKey)) {
			
			setDataRulePageCacheByView("entryentity_bddatarule");
			
		}
	}
	
	
	/**
	 * 选择数据权限中的基础资料的属性
	 */
	private void showDataRuleBdFieldF7() {
		// 获取选中的树节点
		String[] entityInfo = this.getFocusEntityInfo("tree_datarule");
		// Index 1 of the focus info is the entity number passed to the chooser.
		if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
			this.getView().showErrorNotification(ResManager
			// 请先选择业务对象节点。
                            .loadKDString("请先选择业务对象节点。","UserDirectAssignPermPlugin_1",
                                            "bos-permission-formplugin", new Object[0]));
			return;
		}
		String entityNum = entityInfo[1];
		// 基础资料分录中含有的字段
		Set<String> idSet = new HashSet<String>();
		
		// 已经选中的基础资料分录中的字段，传给选择页面
		int listRowCount = this.getModel().getEntryRowCount("entryentity_bddatarule");
		String id = null;
		String name = null;
		ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
		for (int index = 0; index < listRowCount; index++) {
			id = (String) this.getModel().getValue("bdpropkey",index);
			name = (String) this.getModel().getValue("bdpropname",index);
			// The row key joins the property key and name with "||", for example "k||n".
			ListSelectedRow listSelectedRow = new ListSelectedRow(id + "||" + name, Boolean.FALSE);
			listSelectedRow.setNumber(id);
			listSelectedRow.setName(name);
			listSelectedRowCollection.add(listSelectedRow);
			if (StringUtils.isNotEmpty(id)) {
				idSet.add(id);
			}
		}
		ListShowParameter fsp = ShowFormHelper.createShowListForm("perm_choosefieldpage", true, 0,
                        true);
		fsp.setCloseCallBack(new CloseCallBack(this, "CallBackId_bdPropKey"));
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		
		// 传递参数给下一个表单
		fsp.setCustomParam("param_ifShowBaseDataProp", "true");
		fsp.setCustomParam("paramEntityName", entityNum);
		// The keys already in the base-data grid are passed so the chooser knows what is selected.
		fsp.setCustomParam("paramAllReadySelectedPropertyNameSet", idSet);
		// 设置列表单据类型的表单为显示标题
		fsp.setShowTitle(true);
		fsp.setHasRight(true);
		this.getView().showForm(fsp);
	}
	
	
	/**
	 * 获取当前的控制体系
	 * @return
	 */
	private String getCtrlType() {
		// Order of precedence: page cache, then the edit parameter, then the show parameter, then
		// DIM_ORG. The result is cached, so later calls return it directly.
		String dimType = permPageCacheUtil.get("FormShowParam_dimension");
		if (StringUtils.isNotEmpty(dimType)) {
			return dimType;
		}
		dimType = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension_edit");
		
		if (StringUtils.isEmpty(dimType)) {
			dimType = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
		}
		if (StringUtils.isEmpty(dimType)) {
			dimType = "DIM_ORG";
		} else {
			// Only the first value of a comma-separated list is used, then mapped by
			// getSuitableDimType. For example, "A,B" logs an error and continues with "A".
			String[] dimTypes = dimType.split(",");
			if (dimTypes.length > 1) {
				logger.error("其他体系传参不合约定，没有编辑状态，且隔离维度为多个");
			}
			dimType = dimTypes[0];
			String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
			dimType = suitableDimType[0];
		}
		
		permPageCacheUtil.put("FormShowParam_dimension", dimType);
		
		return dimType;
	}
	
	
	/**
	 * 获取控制类型名称
	 * @return
	 */
	private String getCtrlTypeName() {
		// The name comes from the page cache, then the show parameter, then the perm_ctrltype
		// record whose number equals curCtrlType. Whichever source supplies it, the value is
		// cached.
		String ctrlTypeName = permPageCacheUtil.get("FormShowParam_CtrlType_Name");
		if (StringUtils.isNotEmpty(ctrlTypeName)) {
			return ctrlTypeName;
		}
		
		ctrlTypeName = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_CtrlType_Name");
		
		if (StringUtils.isNotEmpty(ctrlTypeName)) {
			permPageCacheUtil.put("FormShowParam_CtrlType_Name", ctrlTypeName);
			return ctrlTypeName;
		}
		
		DynamicObject curCtrlTypeObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype", "name",
		                new QFilter[] {new QFilter("number", "=", curCtrlType) });
		
		ctrlTypeName = curCtrlTypeObj.getLocaleString("name").getLocaleValue();
		permPageCacheUtil.put("FormShowParam_CtrlType_Name", ctrlTypeName);
		return ctrlTypeName;
	}
	
	
	private void setDimVisible() {
		// Org columns are shown for the org dimension and for the BCM model types. All other types
		// show the generic dimension columns.
		boolean ifNeedSetVisible = isOrgDimType || "DIM_BCM_MODEL".equals(curCtrlType) || "bcm_model".equals(curCtrlType);
		getView().setVisible(ifNeedSetVisible, new String[] {"org_number", "org_name", "org_include_sub_org" });
		getView().setVisible(!ifNeedSetVisible, new String[] {"dim_num", "dim_name" });
	}
	
	
	private void setDefualtOrg() {
		int orgSize = this.getModel().getEntryRowCount("orglist");
		// Only an empty list gets the single default row, which is then selected.
		if (orgSize < 1) {
			Long orgId = 100000L;
			Map<Long, String> orgInfo = new HashMap<Long, String>();
			orgInfo.put(orgId, "");
			fillDimObjList(orgInfo);
			selectDimObjListRow(0);
		}
	}
	
	/**
	 * 获取维度对应的界面的键名称
	 * @param ctrlType
	 * @return
	 */
	private String getCtrlTypeFieldKey(String ctrlType) {
		String dimObjFieldKey = null;
		// DIM_ORG and DIM_BCM_MODEL use the org number column. Every other type uses dim_num.
		if ("DIM_ORG".equals(ctrlType) || "DIM_BCM_MODEL".equals(ctrlType)) {
			dimObjFieldKey = "org_number";
		} else {
			dimObjFieldKey = "dim_num";
		}

		return dimObjFieldKey;
	}

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent e) {

        // The filter info is set before every child query, so each lazy load of the data-rule tree
        // uses the current filter.
        setDataRuleTreeUtilFilterInfo();

        this.dataRuleTreeUtil.queryTreeNodeChildren(e);
    }

    private TreeNode initialDataRuleTreeUtil(){

        this.dataRuleTreeUtil.initTree(true,AllFuncPermTreeUtil.getDataRuleRootNodeName());

        return null;
    }

}
