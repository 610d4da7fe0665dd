package kd.bos.permission.formplugin.plugin;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.DataPermissionCache;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.FieldPermissionCache;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class RoleEditNewPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener{
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		if ("CallBackId_bdPropKey".equals(actionId)) {
			refreshDataRulePropKeyByF7(e);
		}
	}
	
	/**
	 * Syncs entryentity_bddatarule with the picked fields: rows not picked are deleted, new keys
	 * get a row, and rows already present keep their chosen bddatarule.
	 */
	private void refreshDataRulePropKeyByF7(ClosedCallBackEvent e) {
		Object retData = e.getReturnData();
		if (retData == null) {
			return;
		}
		Map<String,Object> map = null;
		if (retData instanceof Map) {
			map = (Map) retData;
			if (CollectionUtils.isEmpty(map)) {
				return;
			}
		} else if (retData instanceof ListSelectedRowCollection) {
			map = new HashMap<>();
			
			ListSelectedRowCollection returnData = (ListSelectedRowCollection)retData;
			Set<String> ids = new HashSet<>();
            Map<String, String> fieldKeyEntNumMap = new HashMap<>();
            Map<String, String> propInfo = new HashMap<>();
			for (ListSelectedRow listSelectedRow : returnData) {
				// primary key: fieldNum||fieldName, optionally followed by ||entityNumber
				String primaryKeyText = listSelectedRow.getPrimaryKeyValue().toString();
				int separatorIndex = primaryKeyText.indexOf("||");
				String fieldNum = primaryKeyText.substring(0, separatorIndex);
				String fieldName = primaryKeyText.substring(separatorIndex + 2);
				
				// For "a||b||c" the first split leaves fieldName "b||c", and this split yields
				// name "b" and entity "c". A key "a||b" adds no entity entry, so its new row gets
				// a null bdentity.
				int nestedSeparatorIndex = fieldName.indexOf("||");
				if (nestedSeparatorIndex != -1) {
					String fieldEntNum = fieldName.substring(nestedSeparatorIndex + 2);
					fieldName = fieldName.substring(0, nestedSeparatorIndex);
					fieldKeyEntNumMap.put(fieldNum, fieldEntNum);
				}
				ids.add(fieldNum);
				propInfo.put(fieldNum, fieldName);
			}
			// The list selection is put into the same map shape a Map return uses, so both paths
			// share the code below. A list selection always counts as a save.
			map.put("returnDataResult", "returnDataSave");
			map.put("returnDataSelectedFieldIdArray", ids);
			map.put("returnDataSelectedFieldInfo", propInfo);
			map.put("returnData_SelectedFieldEntInfo", fieldKeyEntNumMap);
		} else {
			return;
		}
		
		String returnDataResult = (String)map.get("returnDataResult");
		if ("returnDataCancel".equals(returnDataResult)) {
			return;
		}
		if ("returnDataSave".equals(returnDataResult)) {
			// A Map return must carry these keys with these types, or the casts fail. A result
			// other than cancel or save changes nothing.
			Set<String> selBdPropKeys = (Set<String>)map.get("returnDataSelectedFieldIdArray");
			Map<String,String> propInfo = (Map<String,String>)map.get("returnDataSelectedFieldInfo");
			Map<String,String> fieldKeyEntNumMap = (Map<String,String>)map.get("returnData_SelectedFieldEntInfo");
			if (CollectionUtils.isEmpty(propInfo)) {
				return;
			}
			
			DynamicObjectCollection bdRuleEntry = getModel().getEntryEntity("entryentity_bddatarule");
			
			// Indexes are collected first and deleted in one call, so the scan never runs over
			// rows that have shifted.
			List<Integer> delIndexList = new ArrayList<>();
			for (int i = 0; i < bdRuleEntry.size(); i++) {
				DynamicObject row = bdRuleEntry.get(i);
				String oldBdPropKey = row.getString("bdpropkey");
				boolean ifFound = false;
				for (String selBdPropKey : selBdPropKeys) {
					if (oldBdPropKey.equals(selBdPropKey)) {
						ifFound = true;
						break;
					}
				}
				if (!ifFound) {
					delIndexList.add(i);
				}
			}
			int[] delIndexArr = null;
			if (!CollectionUtils.isEmpty(delIndexList)) {
				delIndexArr = new int[delIndexList.size()];
				for (int i = 0; i < delIndexList.size(); i++) {
					delIndexArr[i] = delIndexList.get(i);
				}
				getModel().deleteEntryRows("entryentity_bddatarule", delIndexArr);
			}
			
			for (String selBdPropKey : selBdPropKeys) {
				String selBdPropName = propInfo.get(selBdPropKey);
				String propEntNum = fieldKeyEntNumMap.get(selBdPropKey);
				boolean ifFound = false;
				// Re-read on every pass so the check sees the deletions above and the rows added
				// in earlier passes.
				bdRuleEntry = getModel().getEntryEntity("entryentity_bddatarule");
				for (int i = 0; i < bdRuleEntry.size(); i++) {
					DynamicObject row = bdRuleEntry.get(i);
					String oldBdPropKey = row.getString("bdpropkey");
					if (oldBdPropKey.equals(selBdPropKey)) {
						ifFound = true;
						break;
					}
				}
				if (!ifFound) {
					// The row values are written in init mode. bddatarule starts empty for the
					// user to pick.
					getModel().beginInit();
					int curIndex = getModel().createNewEntryRow("entryentity_bddatarule");
					getModel().setValue("bdpropkey", selBdPropKey, curIndex);
					getModel().setValue("bdpropname", selBdPropName, curIndex);
					getModel().setValue("bdentity", propEntNum, curIndex);
					getModel().setValue("bddatarule", null, curIndex);
					getModel().endInit();
				}
			}
			// The rows were changed in init mode, so the grid is refreshed explicitly.
			getView().updateView("entryentity_bddatarule");
		} 
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Offers only the focused entity's permission items that no entryentity_datarule row uses
		// yet. The three fixed ids below are always left out.
		BasedataEdit permItemBdEdit = (BasedataEdit) this.getControl("permitem");
		permItemBdEdit.addBeforeF7SelectListener((evt) -> {
			String[] entityInfo = getFocusEntityInfo("tree_datarule");
			// entityInfo[1] is used as the entity number. With no focused node, the picker opens
			// unfiltered.
			if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
				return;
			}
			// Works on a copy, so the removals below leave the returned set untouched.
			Set<String> clonePermItems = new HashSet<String>(EntityMetadataCache.getPermissionItems(entityInfo[1]));
			
			int entryCount = getModel().getEntryRowCount("entryentity_datarule");
			for (int i = 0; i < entryCount; i++) {
				DynamicObject permItemObj = (DynamicObject)getModel().getValue("permitem", i);
				if (permItemObj != null) {
					clonePermItems.remove(permItemObj.getPkValue().toString());
				}
			}
			
			if (!CollectionUtils.isEmpty(clonePermItems)) {
				List<QFilter> qList = new ArrayList<>();
				clonePermItems.remove("47156aff000000ac");
				clonePermItems.remove("4730fc9f000003ae");
				clonePermItems.remove("4730fc9f000004ae");
				QFilter q = new QFilter("id", "in", clonePermItems);
				qList.add(q);
				((ListShowParameter)evt.getFormShowParameter())
				.setListFilterParameter(new ListFilterParameter(qList, null));
			}
		});
		
		BasedataEdit dataRuleBdEdit = (BasedataEdit)this.getControl("datarule");
		dataRuleBdEdit.addBeforeF7SelectListener((evt)->{
			String[] entityInfo = getFocusEntityInfo("tree_datarule");
			if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
				return;
			}
			// Data rules are limited to the focused entity and to isdetail = "1".
			List<QFilter> qList = new ArrayList<>();
			QFilter q1 = new QFilter("entity", "=", entityInfo[1]);
			QFilter q2 = new QFilter("isdetail", "=", "1");
			qList.add(q1);
			qList.add(q2);
			((ListShowParameter)evt.getFormShowParameter())
			.setListFilterParameter(new ListFilterParameter(qList, null));
		});
		
		BasedataEdit bdEntEdit = (BasedataEdit)this.getControl("bdentity");
		bdEntEdit.addBeforeF7SelectListener((evt)->{
			String[] entityInfo = getFocusEntityInfo("tree_datarule");
			if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
				return;
			}
			
			// Only base-data entities referenced by a BasedataProp field of the focused entity are
			// offered. The set holds an entity once even when several fields reference it.
			Set<String> bdPropKeys = new HashSet<>();
			MainEntityType entityTypeInfo = EntityMetadataCache.getDataEntityType(entityInfo[1]);
			Map<String, IDataEntityProperty> allFields = entityTypeInfo.getAllFields();

            for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
                IDataEntityProperty idep = entry.getValue();
                if (idep instanceof BasedataProp) {
                    String bdPropEntNum = ((BasedataProp)idep).getBaseEntityId();
                    bdPropKeys.add(bdPropEntNum);
                }
            }

			List<QFilter> qList = new ArrayList<>();
			QFilter q1 = new QFilter("number", "in", bdPropKeys);
			
			qList.add(q1);
			((ListShowParameter)evt.getFormShowParameter())
			.setListFilterParameter(new ListFilterParameter(qList, null));
		});
		
		BasedataEdit bdDataRuleEdit = (BasedataEdit)this.getControl("bddatarule");
		bdDataRuleEdit.addBeforeF7SelectListener((evt)->{
			// Filtered by the bdentity of the current row. Until bdentity is chosen, the picker is
			// not filtered.
			int rowIndex = getModel().getEntryCurrentRowIndex("entryentity_bddatarule");
			DynamicObject bdObj = (DynamicObject) getModel().getValue("bdentity", rowIndex);
			if (bdObj == null) {
				return;
			}
			String bdPropEntNum = bdObj.getPkValue().toString();
			
			List<QFilter> qList = new ArrayList<>();
			QFilter q1 = new QFilter("entity", "=", bdPropEntNum);
			QFilter q2 = new QFilter("isdetail", "=", "1");
			qList.add(q1);
			qList.add(q2);
			((ListShowParameter)evt.getFormShowParameter())
			.setListFilterParameter(new ListFilterParameter(qList, null));
		});
		
		dataRuleTreeView.addTreeNodeClickListener(new TreeNodeClickListener() {
			
			@Override
			public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
				refreshDataRuleList();
			}
		});
	}

	/**
	 * Drops cached field and data permission entries for the given tree nodes, then writes both
	 * maps back to the page cache. The field map is keyed by the text between '|' and '#', and the
	 * data map by the whole node id. For "a|b#entity" that is "b"; without '|' the key starts at
	 * index 0.
	 */
	private void clearCache(List<Map<String, Object>> ids) {
		Map fieldPermMap = this.getFieldPermInfoFromCache();
		Map<String, Object> dataPermMap = this.loadAllEntityDataPermFromPageCache();
		if ((fieldPermMap != null) && (!fieldPermMap.isEmpty())
				|| ((dataPermMap != null) && (!dataPermMap.isEmpty()))) {
			for (Map<String, Object> map : ids) {
				String nodeId = (String) map.get("id");
				// The root node resets both maps completely and ends the loop.
				if (nodeId.equals("root#FIRST")) {
					fieldPermMap = new HashMap();
					dataPermMap = new HashMap<>();
					break;
				}

				Map<String, List<String>> nodeMap = this.userFuncPermTreeUtil.getNodeMap();

				// nodeType is the suffix from the first '#', for example "#entity".
				String nodeType = nodeId.substring(nodeId.indexOf('#'));

				switch (nodeType) {
				case "#entity":
					if ((fieldPermMap != null) && (!fieldPermMap.isEmpty())) {
						fieldPermMap.remove(nodeId.substring(nodeId.indexOf('|') + 1, nodeId.indexOf('#')));
					}
					if ((dataPermMap != null) && (!dataPermMap.isEmpty())) {
						dataPermMap.remove(nodeId);
					}
					break;
				// An app node clears its entity children as listed in nodeMap.
				case "#app":
					if ((nodeMap != null) && (!nodeMap.isEmpty())) {
						List<String> childIds = (List<String>) nodeMap.get(nodeId);
						if (CollectionUtils.isEmpty(childIds)) {
							continue;
						}
						for (String key : childIds) {
							if ((fieldPermMap != null) && (!fieldPermMap.isEmpty())) {
								fieldPermMap.remove(key.substring(key.indexOf('|') + 1, key.indexOf('#')));
							}
							if ((dataPermMap != null) && (!dataPermMap.isEmpty())) {
								dataPermMap.remove(key);
							}
						}
					}
					break;
				// A cloud node goes down two levels: cloud to apps, then apps to entities.
				case "#cloud":
					if ((nodeMap != null) && (!nodeMap.isEmpty())) {
						List<String> appNodeIdSet = (List<String>) nodeMap.get(nodeId);
						if (CollectionUtils.isEmpty(appNodeIdSet)) {
							continue;
						}
						for (String appNodeId : appNodeIdSet) {
							List<String> entityNodeIdSet = (List<String>) nodeMap.get(appNodeId);
							if (CollectionUtils.isEmpty(entityNodeIdSet)) {
								break;
							}
							for (String key : entityNodeIdSet) {
								if ((fieldPermMap != null) && (!fieldPermMap.isEmpty())) {
									fieldPermMap.remove(key.substring(key.indexOf('|') + 1, key.indexOf('#')));
								}
								if ((dataPermMap != null) && (!dataPermMap.isEmpty())) {
									dataPermMap.remove(key);
								}
							}
						}
					}
					break;
				}

			}

			// Both maps are written back, so after a root node the cache holds empty maps.
			this.permPageCacheUtil.put("fieldPermCache", SerializationUtils.toJsonString(fieldPermMap));
			this.permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(dataPermMap));
		}
	}

	/**
	 * Resets the header in init mode and loads the permission tree for no role. It then clears the
	 * field and data grids and the custom page cache, and marks the form changed.
	 */
	protected void newRole() {
		getModel().createNewData();
		getModel().beginInit();
		getModel().setValue("number", null);
		getModel().setValue("name", null);
		getModel().setValue("bizdomain", null);
		
		// with a custom app filter, preset the first filtered app as the business domain
		Object bizAppObj = getModel().getValue("bizdomain");
		String filterAppNumsStr = this.permPageCacheUtil.get("FormShowParam_appNum");
		// With a custom app filter "a,b", the first app "a" becomes the business domain. A single
		// number is used as it is.
		if (bizAppObj == null && ifSetCustomAppNumFilter()) {
			if (filterAppNumsStr.contains(",")) {
				List<String> filterAppNums = Arrays.asList(filterAppNumsStr.split(","));
				if (!CollectionUtils.isEmpty(filterAppNums)) {
					filterAppNumsStr = filterAppNums.get(0);
				}
			}
			getModel().setValue("bizdomain", AppMetadataCache.getAppInfo(filterAppNumsStr).getId());
		}
		
		getModel().setValue("roletype", "1");
		getModel().setValue("group", null);
		getModel().setValue("remark", null);
		getModel().setValue("datachangeflag", null);
		getModel().endInit();
		getView().updateView();

		this.userFuncPermTreeUtil.loadRolePermFromDB(null);
		
		this.clearAllEntryRow("list_fieldperm");
		clearDataPermFilterGrid();
		
		this.permPageCacheUtil.removeAllCustomCache();
		PermFormCommonUtil.setDataChanged(getModel(), true, false);
	}

	/**
	 * Clears every role and user permission cache as a whole, not only the entries of this role.
	 */
	private static void removeRoleRelatedCache(String roleId) {
		UserAppCache.removeUserAppCache();
		UserMenuCache.removeUserMenuAllCache();
		FieldPermissionCache.removeAllCache();
		DataPermissionCache.removeAllCache();
		DataRuleCache.removeAllCache();
		CacheMrg.clearCache(CacheMrg.getType4Role());
		CacheMrg.clearCache(CacheMrg.getType4RolePerm());
		CacheMrg.clearCache(CacheMrg.getType4UserPerm());
		CacheMrg.clearCache(CacheMrg.getType4UserRole());
		CacheMrg.clearCache(CacheMrg.getType4DisFunPerm());
		CacheMrg.clearCache(CacheMrg.getHasPermDimObjs());
		CacheMrg.clearCache(CacheMrg.getType4CommRoleFunPermService());
		CacheMrg.clearCache(CacheMrg.getType4BizRoleFunPermService());
	}

	public static void disableRole(IFormView iFormView, String roleId) {
		if (StringUtils.isNotEmpty(roleId)) {
			DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_role", "enable",
					new QFilter[] { new QFilter("id", "=", roleId) });
			if (arrDObj == null || arrDObj.length <= 0) {
				return;
			}
			DynamicObject dObj = arrDObj[0];
			dObj.getString("enable");
			
			// Saving the flag and updating the relation rows share one transaction. Any exception
			// marks it for rollback and is not rethrown. Caches are cleared only after both writes
			// succeed.
			try (TXHandle txHandle = TX.required()) {
				try {
					dObj.set("enable", "0");
					SaveServiceHelper.save(dObj.getDataEntityType(), new DynamicObject[] { dObj });
					// also disable the role in its business role relations
					String sql = "Update T_Perm_BizRoleComRole set FEnable = '0' where FRoleID = ?";
					SqlParameter[] updateParam = new SqlParameter[] { new SqlParameter(":FRoleID", Types.VARCHAR, roleId) };
					DB.update(DBRoute.basedata, sql, updateParam);
					removeRoleRelatedCache(roleId);
				} catch (Exception ex) {
					txHandle.markRollback();
				}
			}
		}
	}

	/**
	 * Unlike disableRole, this leaves the rows in T_Perm_BizRoleComRole unchanged.
	 */
	public static void enableRole(IFormView iFormView, String roleId) {
		if (StringUtils.isNotEmpty(roleId)) {
			DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_role", "enable",
					new QFilter[] { new QFilter("id", "=", roleId) });
			if (arrDObj == null || arrDObj.length <= 0) {
				return;
			}
			DynamicObject dObj = arrDObj[0];
			dObj.getString("enable");
			
			try (TXHandle txHandle = TX.required()) {
				try {
					dObj.set("enable", "1");
					SaveServiceHelper.save(dObj.getDataEntityType(), new DynamicObject[] { dObj });
					removeRoleRelatedCache(roleId);
				} catch (Exception ex) {
					txHandle.markRollback();
				}
			}
		}
	}


}
