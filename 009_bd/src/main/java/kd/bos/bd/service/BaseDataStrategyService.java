/*
 * Switches the control strategy of a batch of base-data records and rewrites each organisation's
 * use-relation bitmaps, so that the records' bit indexes are added to or removed from the orgs
 * that should use them. changeStrategyOnNewModel loads the records and stores the entity, control
 * view and two maps in fields for the helpers to read. Under a per-entity distributed lock and a
 * new transaction, it picks a helper from the current strategy. The helper builds an org set and
 * either adds indexes through addBitIndex or removes them through deleteBitFromOrgUseRel, and then
 * the records are saved.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.engine.BaseDataUseRelUpdateEngine;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.OrgTreeOrder;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.roaringbitmap.RoaringBitmap;

/**
 * 处理org相关
 */
class BaseDataStrategyService extends AbstractBaseDataService {

	private static final Log LOGGER = LogFactory.getLog(BaseDataStrategyService.class);

	/**
	 * Entity name, set by changeStrategyOnNewModel and used by every helper for queries and bitmap
	 * writes.
	 */
	private String entity;
	/**
	 * Primary key of the entity's control view, passed to every org-tree lookup.
	 */
	private Long viewId;
	/**
	 * Filled only when the new strategy is "6": maps each record whose id differs from its
	 * masterid to its bitindex. These indexes are kept out of indexArr and handled separately.
	 */
	private Map<Long, Integer> cusId2IndexMap = new HashMap<>(16);
	/**
	 * Companion of cusId2IndexMap that maps masterid to record id. It is used to find other
	 * records of the same master and to repoint their sourcedata.
	 */
	private Map<Long, Long> cusMstId2IdMap = new HashMap<>(16);

	/**
	 * Returns without touching anything when no record is loaded. The current strategy and
	 * creating org are read from the first record only, so every id in dataIds is treated as
	 * sharing them.
	 */
	void changeStrategyOnNewModel(String entity, String newStrategy, List<Long> dataIds) {
		QFilter[] filters = new QFilter[] { new QFilter("id", "in", dataIds) };
		DynamicObject[] collection = BusinessDataServiceHelper.load(entity, "ctrlstrategy, createorg, bitindex, masterid", filters);
		if (null == collection || collection.length == 0) {
			return;
		}
		this.entity = entity;
		DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
		viewId = (Long) ctrlView.getPkValue();

		String currentStrategy = collection[0].getString("ctrlstrategy");
		Long createOrgId = getCreateOrgId(collection[0]);
		List<Integer> indexList = new ArrayList<>(collection.length);
		for (DynamicObject data : collection) {
			data.set("ctrlstrategy", newStrategy);
			int index = data.getInt("bitindex");
			Long dataId = data.getLong("id");
			Long masterId = data.getLong("masterid");
			// Example with newStrategy "6": record id 101, masterid 100, bitindex 7 gives
			// cusId2IndexMap {101=7} and cusMstId2IdMap {100=101}, and 7 stays out of indexList.
			// Record id 100 with masterid 100 still goes to indexList.
			if ("6".equals(newStrategy) && !dataId.equals(masterId)) {
				cusId2IndexMap.put(dataId, index);
				cusMstId2IdMap.put(masterId, dataId);
				continue;
			}
			indexList.add(index);
		}
		int[] indexArr = covertIntegerList2IntArr(indexList);
		String lockKey = getBaseDataUnifiedLockKey(entity);
		// The lock is keyed by entity and taken before the transaction opens. The finally block
		// closes the transaction before unlocking, so the commit or rollback ends while the lock
		// is still held.
		DLock lock = DLock.createReentrant(lockKey);
		lock.lock();
		TXHandle tx = TX.requiresNew("base_data_change_strategy");
		try {
			// 类型切换
			switch (currentStrategy) {
			case "2":
			case "7":
			case "1":
				changeAssignOrPrivateToOtherType(newStrategy, createOrgId, indexArr);
				break;
			case "5":
				changeGlobalShareToOtherType(newStrategy, createOrgId, indexArr);
				break;
			case "6":
				changeCuShareToOtherType(newStrategy, createOrgId, indexArr);
				break;
			// For any other current strategy, no bitmap changes, but the records are still saved
			// with the new strategy.
			default:
				break;
			}
			// 保存修改后的数据
			SaveServiceHelper.save(collection);
		} catch (Exception e) {
			// Marks the new transaction for rollback so bitmap writes and the save are undone
			// together, then rethrows as a KDBizException that wraps the cause.
			tx.markRollback();
			LOGGER.error("变更控制策略时发生异常", e);
			String msg = ResManager.loadKDString("变更控制策略时发生异常。", "BaseDataCommonService_2", "bos-bd-business", new Object[0]);
			throw new KDBizException(e, new ErrorCode("", msg), new Object[0]);
		} finally {
			tx.close();
			lock.unlock();
			lock.close();
		}
	}

	/**
	 * Only the targets "5" and "6" change bitmaps here. Any other target leaves use relations as
	 * they are.
	 */
	private void changeAssignOrPrivateToOtherType(String newStrategy, Long createOrgId, int[] indexArr) throws Exception {
		if ("5".equals(newStrategy)) {
			// 改为全局共享时把index从直属非CU下级组织、本级组织的使用权中删除
			List<Long> orgIds = getDirectSubUnCuOrgList(viewId, createOrgId);
			// The list returned by getDirectSubUnCuOrgList has to accept add, because the creating
			// org is appended to it.
			orgIds.add(createOrgId);
			List<BaseDataUseRelBit> updates = new ArrayList<>(10);
			deleteBitFromOrgUseRel(entity, indexArr, orgIds, updates);
			BaseDataUseRelUpdateEngine.update(updates, entity);
			return;
		}
		if ("6".equals(newStrategy)) {
			changeAssignOrPrivateToCuShareType(createOrgId, indexArr);
		}
	}

	private void changeAssignOrPrivateToCuShareType(Long createOrgId, int[] indexArr) throws Exception {
		// 分配or私有,改CU共享，此处只管把index插入构思组织
		Set<Long> orgIds = new HashSet<>(OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, Collections.singletonList(createOrgId), false));
		//如果本次修改的数据中不含CU数据，直接插入index
		if (CollectionUtils.isEmpty(cusMstId2IdMap)) {
			// When the batch holds no non-master records, only the indexes in indexArr are added
			// to every subordinate org.
			addBitIndex(entity, indexArr, orgIds);
			return;
		}
		// 把构思组织其他下级组织下的CU数据找出来
		QFilter[] filters = new QFilter[] { new QFilter("masterid", "in", cusMstId2IdMap.keySet()), new QFilter("createorg", "!=", createOrgId),
				QFilter.sqlExpress("id", "!=", "fmasterid") };
		// Finds non-master records of the same masters that belong to a different creating org.
		DynamicObjectCollection collection = QueryServiceHelper.query(entity, "id, createorg, bitindex, masterid", filters);
		// 如果其他直属和间接下级组织都没有cu数据
		if (collection.isEmpty()) {
			// When no such record exists, both indexArr and this batch's non-master indexes are
			// added to every org in orgIds.
			List<Integer> indexList = Arrays.stream(indexArr).boxed().collect(Collectors.toList());
			indexList.addAll(cusId2IndexMap.values());
			addBitIndex(entity, covertIntegerList2IntArr(indexList), orgIds);
			return;
		}
		// 存在其他下级组织中存在cu数据
		Set<Long> customOrgIds = new HashSet<>(collection.size());
		// Keyed by creating org, so each org keeps one bitindex, and a later row for the same org
		// overwrites the earlier one.
		Map<Long, Integer> otherOrgCustomDataMap = new HashMap<>(collection.size());
		for (DynamicObject data : collection) {
			Long customOrgId = data.getLong("createorg");
			otherOrgCustomDataMap.put(customOrgId, data.getInt("bitindex"));
			customOrgIds.add(customOrgId);
		}
		// 如果其他下级组织构思组织和本次构思组织无交集，插入CU数据
		customOrgIds.retainAll(orgIds);
		if (customOrgIds.isEmpty()) {
			// Example: records at orgs 30 and 40 with indexes 8 and 9, none in orgIds, give
			// deleteArr {8, 9}. These are removed from every org's bitmap while the batch indexes
			// are added.
			int[] deleteArr = covertIntegerList2IntArr(otherOrgCustomDataMap.values());
			//本次变更的index需要插入到构思下的组织下、其他cu数据index需要从直属非cu下删除
			changeStrategyToCuShareTypeWithNoneCustomData(orgIds, deleteArr, indexArr);
			return;
		}
		// 如果其他下级组织构思组织和本次构思组织有交集，找出交集组织，以及置换交集组织下的cu数据
		changeStrategyToCuShareTypeIncludeCustomData(indexArr, orgIds, customOrgIds, otherOrgCustomDataMap);
	}

	/*
	 * 当本次修改的组织和已修改的组织有自上而下包含关系时， 以最上级的组织为准，修改cu数据下的所有资料的 sourcedata和srcindex,其他不变
	 * 将新增人新的对应组织下的index移除
	 */
	private void changeStrategyToCuShareTypeIncludeCustomData(int[] indexArr, Set<Long> orgIds, Set<Long> customOrgIds, Map<Long, Integer> otherOrgCustomDataMap)
			throws Exception {
		// 交集组织下的cu数据index不需要变更
		Set<Long> unnecessaryChangeCustomIndexOrgIds = new HashSet<>(OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, new ArrayList<>(customOrgIds), true));
		// 预处理cu数据（把不需要变更的异常组织中的Index剔除出待移除列表中）
		unnecessaryChangeCustomIndexOrgIds.forEach(otherOrgCustomDataMap::remove);
		// 此时的otherOrgCustomDataMap中index是需要从使用权中移除的
		int[] deleteArr = covertIntegerList2IntArr(otherOrgCustomDataMap.values());
		// covertIntegerList2IntArr may return null or an empty array, and both mean there is
		// nothing to remove.
		boolean needDeleteIndex = (null != deleteArr && deleteArr.length > 0);
		// 构思组织中cu-data数据index
		int[] customDataIndexArr = covertIntegerList2IntArr(cusId2IndexMap.values());

		List<BaseDataUseRelBit> inserts = new ArrayList<>(10);
		List<BaseDataUseRelBit> updates = new ArrayList<>(10);
		// 提前查询需要修改的orgId对应的useRelBit
		Map<Long, BaseDataUseRelBit> useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(orgIds, entity);
		for (Long orgId : orgIds) {
			// Removing the entry from the prefetched map means each org is handled once. A null
			// result means the org has no bitmap row yet.
			BaseDataUseRelBit relBit = useRelBitMap.remove(orgId);
			// 如果当前没有bit矩阵，则新增一个，并把本次修改及交集组织下的cu数据的 index都放入矩阵中
			if (null == relBit) {
				// Each inserted org gets its own bitmap, seeded with indexArr.
				RoaringBitmap bit = RoaringBitmap.bitmapOf(indexArr);
				// 需要添加cu资料index的组织集合中是否包含当前组织
				if (!unnecessaryChangeCustomIndexOrgIds.contains(orgId)) {
					bit.add(customDataIndexArr);
				}
				bit.runOptimize();
				relBit = new BaseDataUseRelBit();
				relBit.setOrgId(orgId);
				relBit.setBit(bit);
				inserts.add(relBit);
				continue;
			}
			// 如果当前有bitu矩阵，则append or 矩阵，并把交集组织下的cu数据的 index都放入矩阵中
			RoaringBitmap bit = relBit.getBit();
			bit.add(indexArr);
			// 需要添加cu资料index的组织集合中是否包含当前组织
			if (!unnecessaryChangeCustomIndexOrgIds.contains(orgId)) {
				bit.add(customDataIndexArr);
			}
			// 移除不再需要的index
			if (needDeleteIndex) {
				// Removal runs after the additions, so an index that is in both the added set and
				// deleteArr ends up absent.
				bit.andNot(RoaringBitmap.bitmapOf(deleteArr));
			}
			bit.runOptimize();
			updates.add(relBit);
		}
		// 批量新增
		BaseDataUseRelUpdateEngine.insert(inserts, entity);
		// 批量修改
		BaseDataUseRelUpdateEngine.update(updates, entity);
		//更新CU数据中的SrcId和SrcIndex
		updateCustomDataSrcIdAndSrcIndex(unnecessaryChangeCustomIndexOrgIds);

	}

	/**
	 * Sets the other non-master records created under orgIds and their subordinates so that they
	 * point at this batch's record. Example: masterid 100 maps to id 101, so sourcedata becomes
	 * 101 and srcindex becomes 7. The org ids come from t_org_structure rows in this view, and
	 * only the keys of OrgTreeOrder's result are used, as the createorg filter.
	 */
	private void updateCustomDataSrcIdAndSrcIndex(Set<Long> orgIds) {
		// 查询组织架构，按照parentId, 依次对id进行排序
		SqlBuilder builder = new SqlBuilder();
		// viewId is concatenated into the SQL text, while the org ids go through appendIn.
		builder.append("select forgid, fparentid from t_org_structure where fviewid = ", new Object[0]).append(viewId.toString(), new Object[0]).append(" and ",
				new Object[0]);
		builder.appendIn("forgid", new ArrayList<>(orgIds));
		List<Map<String, Object>> orgInfos = DB.query(DBRoute.basedata, builder, rs -> {
			List<Map<String, Object>> result = new ArrayList<>(10);
			while (rs.next()) {
				Map<String, Object> map = new HashMap<>(2);
				map.put("id", rs.getLong("forgid"));
				map.put("parentId", rs.getLong("fparentid"));
				result.add(map);
			}
			return result;
		});
		// 构建组织架构级次
		Map<Object, Map<String, Object>> order = new OrgTreeOrder(orgInfos).order();
		Set<Object> updateSrcInfoOrgIds = order.keySet();
		QFilter[] filters = new QFilter[] { new QFilter("createorg", "in", updateSrcInfoOrgIds), new QFilter("masterid", "in", cusMstId2IdMap.keySet()),
				QFilter.sqlExpress("id", "!=", "fmasterid") };
		DynamicObject[] collection = BusinessDataServiceHelper.load(entity, "id, masterid, srcindex, sourcedata", filters);
		for (DynamicObject data : collection) {
			Long masterId = data.getLong("masterid");
			Long newSrcId = cusMstId2IdMap.get(masterId);
			Integer newSrcIndex = cusId2IndexMap.get(newSrcId);
			// Records whose master has no entry in either map keep their source fields unchanged.
			if (null != newSrcId && null != newSrcIndex) {
				data.set("sourcedata", newSrcId);
				data.set("srcindex", newSrcIndex);
			}
		}
		// Saves every loaded record, including the ones that were left unchanged.
		SaveServiceHelper.save(collection);
	}

	/*
	 * 当下级组织中无CU数据，即本次修改的数据为首个CU数据时： 将其他组织的index移除， 将本次新增数据插入到构思组织中
	 */
	private void changeStrategyToCuShareTypeWithNoneCustomData(Set<Long> orgIds, int[] deleteArr, int[] indexArr) throws Exception {
		// 需要修改的orgId对应的useRelBit
		Map<Long, BaseDataUseRelBit> useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(orgIds, entity);
		// 需要移除的index是否存在
		boolean needDeleteIndex = deleteArr != null && deleteArr.length > 0;
		// 构建新增的bit
		RoaringBitmap newBit = RoaringBitmap.bitmapOf(indexArr);
		// newBit holds indexArr together with every non-master index of this batch.
		newBit.add(covertIntegerList2IntArr(cusId2IndexMap.values()));

		List<BaseDataUseRelBit> inserts = new ArrayList<>(10);
		List<BaseDataUseRelBit> updates = new ArrayList<>(10);
		for (Long orgId : orgIds) {
			BaseDataUseRelBit relBit = useRelBitMap.remove(orgId);
			if (null == relBit) {
				// The same newBit instance is set on every inserted row, and it is also ORed into
				// each existing bitmap.
				newBit.runOptimize();
				relBit = new BaseDataUseRelBit();
				relBit.setOrgId(orgId);
				relBit.setBit(newBit);
				inserts.add(relBit);
				continue;
			}
			RoaringBitmap bit = relBit.getBit();
			bit.or(newBit);
			if (needDeleteIndex) {
				// deleteArr is cleared after the OR, so indexes of other orgs' records are removed
				// even when newBit contains them.
				bit.andNot(RoaringBitmap.bitmapOf(deleteArr));
			}
			bit.runOptimize();
			updates.add(relBit);
		}
		// 批量新增
		BaseDataUseRelUpdateEngine.insert(inserts, entity);
		// 批量修改
		BaseDataUseRelUpdateEngine.update(updates, entity);
	}

	/**
	 * Moving away from "5" only adds indexes. A target of "6" adds them to all subordinate orgs
	 * with the true flag, and any other target adds them to the direct non-CU subordinates plus
	 * the creating org.
	 */
	private void changeGlobalShareToOtherType(String newStrategy, Long createOrgId, int[] indexArr) throws Exception {
		// 全局共享改其他类型，需要将index插入到对应组织的使用权中
		List<Long> orgIds;
		// 改成CU共享需要将index插入到全部构思组织下
		if ("6".equals(newStrategy)) {
			orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, Collections.singletonList(createOrgId), true);
		}
		// 其他类型则只需要将index插入到直属非CU具备引用权的下级组织和本级
		else {
			orgIds = getDirectSubUnCuOrgList(viewId, createOrgId);
			orgIds.add(createOrgId);
		}
		// 向对应组织的使用权中插入index
		addBitIndex(entity, indexArr, orgIds);
	}

	/**
	 * Moving away from "6" only removes indexes. A target of "5" removes them from all
	 * subordinates with the true flag. Any other target starts from the false-flag subordinate
	 * list and drops the direct non-CU subordinates, so those orgs keep the indexes.
	 */
	private void changeCuShareToOtherType(String newStrategy, Long createOrgId, int[] indexArr) throws Exception {
		List<Long> orgIds;
		// 改成全局共享，需要将mastereid对应index删除
		if ("5".equals(newStrategy)) {
			orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, Collections.singletonList(createOrgId), true);
		}
		// 其他类型则只需要从除直属非CU下级组织以外的下级组织中删除mastereid对应index
		else {
			orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, Collections.singletonList(createOrgId), false);
			List<Long> unCuOrgIds = getDirectSubUnCuOrgList(viewId, createOrgId);
			// removeIf changes the list returned by getAllSubordinateOrgs in place, so that list
			// has to be mutable.
			orgIds.removeIf(unCuOrgIds::contains);
		}
		// 移除对应组织的使用权中mastereid对应index
		List<BaseDataUseRelBit> updates = new ArrayList<>(10);
		deleteBitFromOrgUseRel(entity, indexArr, orgIds, updates);
		// 批量修改
		BaseDataUseRelUpdateEngine.update(updates, entity);
	}

	private void addBitIndex(String entity, int[] indexArr, Collection<Long> orgIds) throws Exception {
		List<BaseDataUseRelBit> inserts = new ArrayList<>(10);
		List<BaseDataUseRelBit> updates = new ArrayList<>(10);
		// addNewBitToOrgUseRel sorts orgs into new rows and changed rows. New rows are inserted
		// before existing rows are updated.
		addNewBitToOrgUseRel(entity, indexArr, updates, inserts, orgIds);
		// 批量新增
		BaseDataUseRelUpdateEngine.insert(inserts, entity);
		// 批量修改
		BaseDataUseRelUpdateEngine.update(updates, entity);
	}

}
