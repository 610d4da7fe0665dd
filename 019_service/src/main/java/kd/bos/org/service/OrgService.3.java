package kd.bos.org.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.api.IOrgService;
import kd.bos.org.manager.OrgLeafUtils;
import kd.bos.org.model.OrgDutyView;
import kd.bos.org.model.OrgParam;
import kd.bos.org.service.common.OrgManagerUtils;
import kd.bos.org.service.common.OrgMsgManager;
import kd.bos.org.service.common.OrgParamValidator;
import kd.bos.org.service.impl.OrgFreezeService;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.org.utils.Utils;
import kd.bos.org.utils.YzjSyncUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.yzj.service.YzjServiceFactory;

public class OrgService implements IOrgService {

	private static final Log log = LogFactory.getLog(OrgService.class);

	/**
	 * 生成一个根组织的结构数据
	 * 
	 * @param rootOrgId
	 * @param viewId
	 * @param number
	 * @param name
	 * @param yzjOrgId
	 * @return DynamicObject
	 */
	private DynamicObject genRootStructure(long rootOrgId, long viewId, String number, String name, String yzjOrgId) {
		DynamicObject orgStrucObj = BusinessDataServiceHelper.newDynamicObject("bos_org_structure");
		long id = ORM.create().genLongId("bos_org_structure");
		orgStrucObj.set("id", id);
		// A new root structure row is its own master.
		orgStrucObj.set("masterid", id);
		orgStrucObj.set("view", viewId);
		// An org id of 0 falls back to 100000, the same default addDutyRoot uses.
		orgStrucObj.set("org", rootOrgId == 0 ? 100000L : rootOrgId);
		orgStrucObj.set("longnumber", number);
		orgStrucObj.set("fullname", name);
		orgStrucObj.set("yzjorgid", yzjOrgId);
		orgStrucObj.set("level", 1);
		orgStrucObj.set("sortcode", OrgViewUtils.getOrgSortCode(1, 1));
		orgStrucObj.set("isctrlunit", 1);
		orgStrucObj.set("isstatsum", 0);
		orgStrucObj.set("isbizunit", Boolean.TRUE);
		OrgViewUtils.genCommonField(orgStrucObj, true);
		orgStrucObj.set("startdate", Utils.getDate(0));
		orgStrucObj.set("enddate", Utils.getEndDate());
		return orgStrucObj;
	}

	/**
	 * 新增业务职能树根组织
	 * 
	 * @param orgParam
	 * @return void
	 */
	@Override
	public void addDutyRoot(OrgParam orgParam) {
		log.info("开始新增业务职能根组织");
		if (orgParam == null) {
			log.info("新增业务职能根组织的参数不能为空");
			return;
		}
		String duty = orgParam.getDuty();
		if (StringUtils.isBlank(duty)) {
			// 业务职能编码为空
			orgParam.setSuccess(false);
			orgParam.setMsg(OrgMessage.getMessage("M00001"));
			return;
		}
		// 业务职能树判断
		String viewSelectFields = "id,number,name,treetype";
		QFilter treetypeFilter = new QFilter("number", "=", duty);
		QFilter[] viewFilters = new QFilter[] { treetypeFilter };
		// The duty number picks the view schema. Its treetype then picks the bos_org_biz row.
		DynamicObject viewObj = QueryServiceHelper.queryOne("bos_org_viewschema", viewSelectFields, viewFilters);
		if (viewObj == null) {
			// 选择业务职能树不存在
			orgParam.setSuccess(false);
			orgParam.setMsg(duty + "：" + OrgMessage.getMessage("M00016"));
			return;
		}
		long orgId = orgParam.getId();
		// 0 means the default root org 100000.
		if (orgId == 0) {
			orgId = 100000L;
		}
		// 业务属性字段
		String bizSelectFields = "id,propertyname,fnumber number,fname";
		String orgViewType = viewObj.getString("treetype");
		QFilter bizFilter = new QFilter("fnumber", "=", orgViewType);
		QFilter[] bizFilters = new QFilter[] { bizFilter };
		DynamicObject bizObj = QueryServiceHelper.queryOne("bos_org_biz", bizSelectFields, bizFilters);
		if (bizObj == null) {
			orgParam.setSuccess(false);
			orgParam.setMsg(OrgMessage.getMessage("M00022", new Object[] { orgViewType }));
			return;
		}
		String propertyname = bizObj.getString("propertyname");
		// 判断是否已经存在对应树的根节点
		QFilter orgFilter = new QFilter("parent", "=", 0L);
		long viewId = viewObj.getLong("id");
		QFilter viewFilter = new QFilter("view", "=", viewId);
		QFilter[] qFilters = new QFilter[] { orgFilter, viewFilter };
		// A view may have only one row with parent 0. A second root is refused before anything is
		// written.
		if (QueryServiceHelper.exists("bos_org_structure", qFilters)) {
			// 该业务职能树已经存在根节点
			orgParam.setSuccess(false);
			orgParam.setMsg(OrgMessage.getMessage("M00132", new Object[] { viewObj.getString("name") }));
			return;
		}
		// orgId的根组织是否存在判断
		String selectFields = "id,number,name";
		if (StringUtils.isNotBlank(propertyname)) {
			// The biz property is loaded so it can be set to 1 and saved on this org below.
			selectFields += "," + propertyname;
		}
		QFilter idFilter = new QFilter("id", "=", orgId);
		QFilter[] filters = new QFilter[] { idFilter };
		DynamicObject[] rootOrgArr = BusinessDataServiceHelper.load("bos_org", selectFields, filters);
		if (rootOrgArr == null || rootOrgArr.length == 0) {
			orgParam.setSuccess(false);
			orgParam.setMsg(OrgMessage.getMessage("M00118", new Object[] { orgId, bizObj.getString("fname") }));
			return;
		}
		DynamicObject rootOrgObj = rootOrgArr[0];
		DynamicObject[] orgArr = new DynamicObject[1];
		DynamicObject orgStructureObj = genRootStructure(orgId, viewId, rootOrgObj.getString("number"),
				rootOrgObj.getString("name"), "");
		if (orgParam.isControlUnit()) {
			orgStructureObj.set("isctrlunit", Boolean.TRUE);
		}

		// Structure row, org flag and control strategy are written in one transaction. Any
		// exception is turned into a message on orgParam and rolled back, not thrown.
		try (TXHandle h = TX.required()) {
			try {
				orgArr[0] = orgStructureObj;
				SaveServiceHelper.save(orgArr);
				if (StringUtils.isNotBlank(propertyname)) {
					rootOrgObj.set(propertyname, 1);
					SaveServiceHelper.save(rootOrgArr);
				}
				// 新增组织到业务职能的管控策略中
				OrgBizService bizService = new OrgBizService();
				bizService.addOrgToBaseDataControlStrategy(viewId, Collections.singletonList(orgId));
				// 清除所有权限缓存
				PermissionServiceHelper.clearAllCache();
			} catch (Exception ex) {
				OrgMsgManager.generateExceptionMsg(ex, orgParam);
				h.markRollback();
			}
		}
	}

	/**
	 * 判断指定组织是否存在
	 * 
	 * @param rootOrgId 指定组织id
	 * @return boolean
	 */
	private boolean isHasRoot(long rootOrgId) {
		QFilter parentFilter = new QFilter("id", "=", rootOrgId);
		QFilter[] qFilters = new QFilter[] { parentFilter };
		return QueryServiceHelper.exists("bos_org", qFilters);
	}

	/**
	 * 批量修改组织（一次性多条父组织关系的修改，有可能存在父组织也是批量修改的）
	 *
	 * @param paramList
	 * @return void
	 */
	@Override
	public void update(List<OrgParam> paramList) {
		log.info("开始批量修改组织");
		if (OrgParamValidator.isOrgParamEmpty(paramList)) {
			return;
		}
		// Every param is parsed and indexed by id before any update runs, so validating one org
		// can see the new parent given to another org in the same batch. With duplicate ids the
		// later param wins in the map.
		Map<Long, OrgParam> allOrgParamMap = new HashMap<>(paramList.size());
		// 先将参数转换好后存入到allOrgParamMap
		for (OrgParam orgParam : paramList) {
			OrgParamValidator.parseParamToEntity(orgParam);
			allOrgParamMap.put(orgParam.getId(), orgParam);
		}
		for (OrgParam orgParam : paramList) {
			// Each call opens its own required transaction, so one failure is reported on its own
			// param and the loop goes on with the rest.
			update(orgParam, false, allOrgParamMap);
		}
		// 清除所有权限缓存
		PermissionServiceHelper.clearAllCache();
		log.info("结束批量修改组织：" + paramList.size());
	}

	/**
	 * 修改组织（重载一条）
	 * 
	 * @param orgParam
	 * @return void
	 */
	public void update(OrgParam orgParam) {
		// Validation parses the param itself here, and the empty map means no other pending
		// updates are considered.
		update(orgParam, true, new HashMap(0));
		// 清除所有权限缓存
		PermissionServiceHelper.clearAllCache();
	}

	/**
	 * 修改组织（<b>一次只能修改一条</b>）
	 * 
	 * @param orgParam          待修改的组织信息
	 * @param parseParam：是否需要在校验时解析参数
	 * @param allOrgParamMap：保存的应该是所有更新组织的参数
	 * @return void
	 */
	private void update(OrgParam orgParam, boolean parseParam, Map<Long, OrgParam> allOrgParamMap) {
		log.info("开始修改组织");
		if (OrgParamValidator.isOrgParamEmpty(orgParam)) {
			return;
		}
		Map<String, Object> contextMap = new HashMap<>();
		if (!OrgParamValidator.isUpdateParamValid(orgParam, contextMap, parseParam, allOrgParamMap)) {
			return;
		}

		try (TXHandle h = TX.required()) {
			try {
				// 获取修改组织数据
				DynamicObject orgObj = (DynamicObject) contextMap.get("org");
				// 获取父组织结构数据
				TreeMap<String, DynamicObject> parentStruObjMap = (TreeMap<String, DynamicObject>) contextMap
						.get("parent");
				// 组织结构数据
				TreeMap<String, DynamicObject> oldStrucObjMap = (TreeMap<String, DynamicObject>) contextMap
						.get("orgstructure");

				boolean isNumberChanged = isNumberChanged(orgParam, orgObj);
				boolean isNameChanged = isNameChanged(orgParam, orgObj);
				// 所有生效的业务职能
				TreeMap<String, OrgDutyView> multiViewMap = orgParam.getMultiViewMap();
				if (oldStrucObjMap != null && !oldStrucObjMap.isEmpty()) {// 该组织原先加入某些职能
					String yzjOrgId = "";
					List<DynamicObject> strucObjList = new ArrayList<>();
					TreeMap<String, OrgDutyView> newViewMap = new TreeMap<>();
					long orgId = orgParam.getId();
					// Map<viewId,Map<orgId,Map<old parentId,newParentId>>>
					Map<Long, Map<Long, Map<Long, Long>>> updateParentMap = new HashMap<>(multiViewMap.size());
					for (Map.Entry<String, OrgDutyView> viewEntry : multiViewMap.entrySet()) {
						String duty = viewEntry.getKey();
						OrgDutyView orgDutyView = viewEntry.getValue();
						DynamicObject orgStructrueObj = oldStrucObjMap.get(duty);
						// 新增的组织加入到该职能
						if (orgStructrueObj == null) {
							newViewMap.put(duty, orgDutyView);
							continue;
						}

						long oldParentId = 0;
						DynamicObject oldParentObj = orgStructrueObj.getDynamicObject("parent");
						if (oldParentObj != null) {
							oldParentId = oldParentObj.getLong("id");
						}
						// 值存在父组织关系变化的，保存到Map<viewId,Map<orgId,儿子Map<old parentId,newParentId>>>中
						long newParentId = 0;
						DynamicObject parentStruObj = null;
						if (parentStruObjMap != null) {
							parentStruObj = parentStruObjMap.get(duty);
						}
						if (parentStruObj != null) {
							DynamicObject parentOrgObj = parentStruObj.getDynamicObject("org");
							if (parentOrgObj != null) {
								newParentId = parentOrgObj.getLong("id");
							}
							// The parent structure row is saved together with the org's own rows.
							strucObjList.add(parentStruObj);
						}
						// Only a changed parent is recorded. The moves are applied after the loop
						// and before the structure rows are saved.
						if (oldParentId != newParentId) {
							// Gives 0 when no view schema has this number.
							long viewId = getViewSchemaIdByNumber(duty);
							Map<Long, Map<Long, Long>> orgParentMap = updateParentMap.get(viewId);
							if (orgParentMap == null) {
								orgParentMap = new HashMap<>(0);
								updateParentMap.put(viewId, orgParentMap);
							}
							Map<Long, Long> oldParentMap = orgParentMap.get(orgId);
							if (oldParentMap == null) {
								oldParentMap = new HashMap<>(1);
								orgParentMap.put(orgId, oldParentMap);
							}
							// Keyed by the old parent. This call only handles one org, so each
							// view gets at most one entry here.
							oldParentMap.put(oldParentId, newParentId);
						}

						// Only duty "01" is tied to a Yzj org id. A missing id is created first,
						// then a name change is pushed with that id.
						if ("01".equals(duty)) {
							yzjOrgId = orgObj.getString("fyzjorgid");
							if (StringUtils.isBlank(yzjOrgId)) {// 不存在云之家id
								// 添加到云枢纽
								if (!addToCloudHub(orgParam, duty, orgStructrueObj.getString("fullname"),
										orgStructrueObj.getString("sortcode"))) {
									// A failed add rolls back and leaves before anything in this
									// update is saved.
									h.markRollback();
									return;
								}
								yzjOrgId = orgParam.getYzjOrgId();
								orgObj.set("fyzjorgid", yzjOrgId);
								orgObj.set("fyzjimorted", StringUtils.isNotBlank(yzjOrgId));
								orgStructrueObj.set("yzjorgid", yzjOrgId);
							}

							if (isNameChanged) {
								String result = YzjSyncUtils.updateYzjOrgName(YzjServiceFactory.getOrgService(),
										orgObj.getString("fyzjorgid"), orgParam.getName());
								// A non-blank result is the error message from the Yzj call, and
								// it fails the whole update.
								if (StringUtils.isNotBlank(result)) {
									orgParam.setSuccess(false);
									orgParam.setMsg(result);
									h.markRollback();
									return;
								}
							}
						}
						genUpdateOrgStructure(orgStructrueObj, orgParam, duty, orgObj, parentStruObj, orgDutyView);
						strucObjList.add(orgStructrueObj);
					}
					// 新增职能组织
					if (!newViewMap.isEmpty()) {
						OrgParam orgViewParam = new OrgParam();
						orgViewParam.setId(orgParam.getId());
						orgViewParam.setMultiViewMap(newViewMap);
						// Uses a separate param with only the id and the new duties. Its failure
						// message is copied back onto orgParam.
						addDuty(orgViewParam, null);
						// 发生错误则回滚
						if (!orgViewParam.isSuccess()) {
							orgParam.setSuccess(false);
							orgParam.setMsg(orgViewParam.getMsg());
							h.markRollback();
							return;
						}
					}
					// 修改职能组织的父组织关系
					move(updateParentMap);
					// 保存组织结构数据（含父组织结构数据）
					SaveServiceHelper.save(strucObjList.toArray(new DynamicObject[strucObjList.size()]));
				} else {// 插入该组织到职能辅表中的方法
					if (!multiViewMap.isEmpty()) {
						addDuty(orgParam, null);
						if (!orgParam.isSuccess()) {
							h.markRollback();
							return;
						}
					}
				}
				// 最后修改该组织数据
				if (orgParam.isSuccess()) {// 新增组织到云枢纽、新增组织到业务职能过程中发生错误时不予保存
					genUpdateOrgObject(orgParam, orgObj);
					SaveServiceHelper.save(new DynamicObject[] { orgObj });
					// 更新多职能中代码、名称相关变化（放事务中确保一致性）
					if (isNumberChanged || isNameChanged) {
						// Only then are the structure rows rewritten from the org's number and
						// name.
						OrgViewUtils.updateOrgStructureByBaseInfo(orgParam.getId());
					}
					// 保存历史记录
					OrgManagerUtils.saveHistory(orgParam.getId());
				} else {
					h.markRollback();
				}
			} catch (Exception ex) {
				OrgMsgManager.generateExceptionMsg(ex, orgParam);
				h.markRollback();
			}
		}
		log.info("结束修改组织：" + orgParam.getId());
	}

	/**
	 * 批量修改职能组织的父组织关系
	 * 
	 * @param updateParentMap Map<viewId,Map<orgId,儿子Map<old
	 *                        parentId,newParentId>>>
	 * @return void
	 */
	private void move(Map<Long, Map<Long, Map<Long, Long>>> updateParentMap) {
		for (Map.Entry<Long, Map<Long, Map<Long, Long>>> viewEntry : updateParentMap.entrySet()) {
			long viewId = viewEntry.getKey();
			Map<Long, Map<Long, Long>> orgParentMap = viewEntry.getValue();
			for (Map.Entry<Long, Map<Long, Long>> opEntry : orgParentMap.entrySet()) {
				long orgId = opEntry.getKey();
				Map<Long, Long> parentMap = opEntry.getValue();
				for (Map.Entry<Long, Long> pEntry : parentMap.entrySet()) {
					move(viewId, orgId, pEntry.getKey(), pEntry.getValue());
				}
			}
		}
	}

	/**
	 * 通过职能树编码获取职能树的id
	 * 
	 * @param viewNumber
	 * @return long
	 */
	private long getViewSchemaIdByNumber(String viewNumber) {
		QFilter numberFilter = new QFilter("number", "=", viewNumber);
		QFilter[] filters = new QFilter[] { numberFilter };
		DynamicObject viewObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_viewschema", filters);
		// 0 stands for a view number with no schema.
		if (viewObj == null) {
			return 0;
		}
		return viewObj.getLong("id");
	}

	/**
	 * 生成修改后的组织数据
	 * 
	 * @param orgParam：修改后的数据
	 * @param orgObj：待修改的原组织数据
	 * @return void
	 */
	private void genUpdateOrgObject(OrgParam orgParam, DynamicObject orgObj) {
		Map<String, Object> orgPropertyMap = orgParam.getPropertyMap();
		if (orgPropertyMap != null) {
			for (Map.Entry<String, Object> entry : orgPropertyMap.entrySet()) {
				String propertyKey = entry.getKey();
				// id, masterid and customOrgId are never copied from the param onto the stored
				// org.
				if (!"id".equals(propertyKey) && !"masterid".equals(propertyKey)
						&& !"customOrgId".equals(propertyKey)) {
					orgObj.set(propertyKey, entry.getValue());
				}
			}
		}
		OrgManagerUtils.genCommonField(orgObj, false);
	}

	/**
	 * 判断组织的编码是否已经修改
	 * 
	 * @param orgParam：组织参数（编码为新值）
	 * @param orgObj：数据库中实际数据
	 * @return boolean
	 */
	private boolean isNumberChanged(OrgParam orgParam, DynamicObject orgObj) {
		boolean isNumberChanged = false;
		String number = orgParam.getNumber();
		String oldNumber = orgObj.getString("number");
		// A null new number counts as changed.
		if (!oldNumber.equals(number)) {
			isNumberChanged = true;
		}
		return isNumberChanged;
	}

	/**
	 * 判断组织的名称是否已经修改
	 * 
	 * @param orgParam：组织参数（名称为新值）
	 * @param orgObj：数据库中实际数据
	 * @return boolean
	 */
	private boolean isNameChanged(OrgParam orgParam, DynamicObject orgObj) {
		boolean isNameChanged = false;
		String name = orgParam.getName();
		String oldName = orgObj.getString("name");
		// A null new name counts as changed.
		if (!oldName.equals(name)) {
			isNameChanged = true;
		}
		return isNameChanged;
	}

	/**
	 * 删除组织
	 * 
	 * @param paramList
	 * @return void
	 */
	@Override
	public void delete(List<OrgParam> paramList) {
		log.info("开始删除组织");
		if (OrgParamValidator.isOrgParamEmpty(paramList)) {
			return;
		}
		List<Long> orgIds = new ArrayList<>(paramList.size());
		for (OrgParam orgParam : paramList) {
			// Invalid params are skipped. If none are valid, nothing is deleted.
			if (OrgParamValidator.isDeleteParamValid(orgParam)) {
				orgIds.add(orgParam.getId());
			}
		}
		if (orgIds.isEmpty()) {
			return;
		}

		try (TXHandle h = TX.required()) {
			try {
				// 先获取职能组织最新的父组织id，之后更新叶子组织标志
				Map<String, List<Long>> parentViewMap = OrgLeafUtils.getParentViewMapByOrgId(orgIds);
				// 首先删除bos_org的数据
				DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bos_org");
				DeleteServiceHelper.delete(type.getDataEntityType(), orgIds.toArray(new Object[orgIds.size()]));
				// 然后再删除组织结构数据
				QFilter orgFilter = new QFilter("org", "in", orgIds);
				QFilter[] filters = new QFilter[] { orgFilter };
				DeleteServiceHelper.delete("bos_org_structure", filters);
				// 更新父组织的叶子标志
				OrgLeafUtils.updateParentOrgLeaf(parentViewMap);
				// 保存历史记录
				OrgManagerUtils.saveHistory(orgIds);
			} catch (Exception ex) {
				// Unlike update, the whole batch shares one transaction, so one failure rolls back
				// every delete and the message goes on all params.
				OrgMsgManager.generateExceptionMsg(ex, paramList);
				h.markRollback();
			}
		}
		log.info("结束删除组织：" + paramList.size());
	}

	/**
	 * 批量禁用组织
	 * 
	 * @param paramList
	 * @return void
	 */
	@Override
	public void disable(List<OrgParam> paramList) {
		log.info("开始批量禁用组织");
		if (OrgParamValidator.isOrgParamEmpty(paramList)) {
			return;
		}
		List<Long> orgIds = new ArrayList<>(paramList.size());
		for (OrgParam orgParam : paramList) {
			// Invalid params are skipped without stopping the batch.
			if (OrgParamValidator.isDisableParamValid(orgParam)) {
				orgIds.add(orgParam.getId());
			}
		}
		if (orgIds.isEmpty()) {
			return;
		}
		try (TXHandle h = TX.required()) {
			try {
				// Disabling and the history record commit or roll back together.
				OrgManagerUtils.updateOrgEnable(orgIds, false);
				// 保存历史记录
				OrgManagerUtils.saveHistory(orgIds);
			} catch (Exception ex) {
				OrgMsgManager.generateExceptionMsg(ex, paramList);
				h.markRollback();
			}
		}
		log.info("结束批量禁用组织：" + paramList.size());
	}

	/**
	 * 批量启用组织
	 * 
	 * @param paramList
	 * @return void
	 */
	@Override
	public void enable(List<OrgParam> paramList) {
		log.info("开始批量启用组织");
		if (OrgParamValidator.isOrgParamEmpty(paramList)) {
			return;
		}
		List<Long> orgIds = new ArrayList<>(paramList.size());
		for (OrgParam orgParam : paramList) {
			// Invalid params are skipped without stopping the batch.
			if (OrgParamValidator.isEnableParamValid(orgParam)) {
				orgIds.add(orgParam.getId());
			}
		}
		if (orgIds.isEmpty()) {
			return;
		}

		try (TXHandle h = TX.required()) {
			try {
				OrgManagerUtils.updateOrgEnable(orgIds, true);
				// 保存历史记录
				OrgManagerUtils.saveHistory(orgIds);
			} catch (Exception ex) {
				OrgMsgManager.generateExceptionMsg(ex, paramList);
				h.markRollback();
			}
		}
		log.info("结束批量启用组织：" + paramList.size());
	}

	/**
	 * 冻结组织
	 * 
	 * @param paramList
	 * @return void
	 */
	@Override
	public void freeze(List<OrgParam> paramList) {
		// Freezing is done by OrgFreezeService. The permission cache is cleared after it whatever
		// the outcome.
		OrgFreezeService freezeService = new OrgFreezeService(paramList);
		freezeService.freeze();
		// 清除所有权限缓存
		PermissionServiceHelper.clearAllCache();
	}

	/**
	 * 解冻组织
	 * 
	 * @param paramList
	 * @return void
	 */
	@Override
	public void unFreeze(List<OrgParam> paramList) {
		OrgFreezeService freezeService = new OrgFreezeService(paramList);
		freezeService.unFreeze();
		// 清除所有权限缓存
		PermissionServiceHelper.clearAllCache();
	}
}
