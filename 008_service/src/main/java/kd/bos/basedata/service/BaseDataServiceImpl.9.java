package kd.bos.basedata.service;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.BaseDataCustomService;
import kd.bos.bd.service.BaseDataRepairService;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class BaseDataServiceImpl extends AbstractBaseDataService implements IBaseDataService {

	private static Log logger = LogFactory.getLog(BaseDataServiceImpl.class);

	/**
	 * 获取上级组织创建的、管控策略为 6 的基础资料ID集合
	 *
	 * @param orgId             组织ID
	 * @param viewId            管控视图ID
	 * @param dbRoute           数据库路由
	 * @param dataTableName     数据表名
	 * @param property          读取的字段名（fdataid 按 fid 读取）
	 * @param billEntityType    实体类型
	 * @return 基础资料ID集合
	 */
	private static Set<Long> getParentOrgBaseData(final long orgId, String viewId, DBRoute dbRoute, String dataTableName, final String property, BillEntityType billEntityType) {
		final List<Long> superiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs(viewId, orgId);
		final String billStatusKey = billEntityType.getBillStatus();
		// The query selects only fid and fcreateorgid, so property must be fid, fcreateorgid or
		// fdataid; fdataid is read from fid.
		final String dbProperty = "fdataid".equalsIgnoreCase(property) ? "fid" : property;
		Set<Long> parentOrgBaseDataIdSet;
		// Without superior organizations there is nothing to match, and the trailing-comma trim
		// below would fail on an empty builder.
		if (superiorOrgs == null || superiorOrgs.size() == 0) {
			return new HashSet<>();
		}
		// Builds the IN list, for example superiors 10 and 20 give "10,20," trimmed to "10,20".
		StringBuilder orgIdStr = new StringBuilder();
		for (Long id : superiorOrgs) {
			orgIdStr.append(id).append(',');
		}
		// 注意此处没有根据有效性字段处理
		String sql = "select fid,fcreateorgid  from " + dataTableName + " where fcreateorgid in ( "
				+ orgIdStr.substring(0, orgIdStr.length() - 1) + ")";
		// The status filter is added only when the entity has a bill status property stored in the
		// database, and then keeps only rows in status C.
		if (StringUtils.isNotBlank(billStatusKey)
				&& !billEntityType.getProperty(billStatusKey).isDbIgnore()) {
			String status = billEntityType.getProperty(billStatusKey).getAlias();
			sql += " and " + status + " = '" + BillStatus.C.name() + "'";
		}
		sql += " and fctrlstrategy = '6'";
		parentOrgBaseDataIdSet = DB.query(dbRoute, sql, null,
				new ResultSetHandler<Set<Long>>() {
					@Override
					public Set<Long> handle(ResultSet rs) throws SQLException {
						Set<Long> set = new HashSet<>(16);
						// 取数据
						while (rs.next()) {
							set.add(rs.getLong(dbProperty));
						}
						return set;
					}
				});
		return parentOrgBaseDataIdSet;
	}

	/**
	 * 将基础资料复制一份给使用组织，并处理使用注册、使用分配和例外组织
	 *
	 * @param dataInfo 需要处理的数据
	 * @return 是否已生成新数据
	 */
	public boolean handleModify(DynamicObject dataInfo) {
		Long createOrgId = getBaseDataCreateOrgId(dataInfo);
		Long useOrgId = 0L;
		// useorg may hold the loaded object or a bare id; any other value leaves 0 and the method
		// returns false without copying.
		if (dataInfo.get("useorg") instanceof DynamicObject) {
			DynamicObject useorg = dataInfo.getDynamicObject("useorg");
			useOrgId = (Long) useorg.getPkValue();
		} else if (dataInfo.get("useorg") instanceof Long) {
			useOrgId = (Long) dataInfo.get("useorg");
		}
		if (0L == createOrgId || 0L == useOrgId) {
			return false;
		}
		if (createOrgId.equals(useOrgId)) {
			return false;
		}
		// 1、创建一条拷贝数据
		// 处理数据信息
		String ctrlStrategy = dataInfo.getString("ctrlstrategy");

		// 数据创建
		CloneUtils cloneUtils = new CloneUtils(true, true);
		DynamicObject newDataInfo = (DynamicObject) cloneUtils.clone(dataInfo);
		// 获得数据实体
		String entityType = String.valueOf(dataInfo.getDataEntityType());
		boolean isNewModel = BaseDataCommonService.isNewModel(entityType);
		if (isNewModel) { // 新模型：设置位图和数据来源
			new BaseDataCustomService().setIndexAndSourceId(newDataInfo, (Long) dataInfo.getPkValue());
		} else{ // 老模型：位图和数据来源置空处理
			newDataInfo.set("bitindex", null);
			newDataInfo.set("sourcedata", null);
			newDataInfo.set("srcindex", null);
		}
		// 将创建组织信息设置为使用组织信息
		Object oldPK = dataInfo.getPkValue();
		Object masterId = dataInfo.get("masterid");
		// The id is cleared so the copy is saved as its own record, owned by the use organization.
		newDataInfo.set("id", null);
		newDataInfo.set("createorg", useOrgId);
		newDataInfo.set("createorg_id", useOrgId);
		newDataInfo.set("org_id", useOrgId);
		newDataInfo.set("masterid", masterId);
		// Only the copy changes from 5 to 7; the local ctrlStrategy keeps the old value and drives
		// the branches below.
		if ("5".equals(ctrlStrategy)) {
			newDataInfo.set("ctrlstrategy", "7");
		}
		DynamicObjectType dt = dataInfo.getDynamicObjectType();
		// For hierarchical data, point the copy's parent at the use organization's row for the
		// parent's master; with no parent the search uses -1 and finds nothing. If nothing
		// matches, the copy keeps the cloned parent, and when several match the first is used.
		if (dt.getProperty("level") != null) {
			String entity = dataInfo.getDataEntityType().getName();
			DynamicObject parentObj = null;
			Long parentMasterId = -1L;
			if (dataInfo.get("parent") instanceof DynamicObject) {
				parentObj = dataInfo.getDynamicObject("parent");
			} else if (dataInfo.get("parent") instanceof Long) {
				parentObj = BusinessDataServiceHelper.loadSingle(dataInfo.get("parent"), entity);
			}

			if (null != parentObj) {
				if (parentObj.get("masterid") instanceof DynamicObject) {
					DynamicObject master = parentObj.getDynamicObject("masterid");
					parentMasterId = (Long) master.getPkValue();
				} else if (parentObj.get("masterid") instanceof Long) {
					parentMasterId = (Long) parentObj.get("masterid");
				}
			}

			DynamicObject[] load = BusinessDataServiceHelper.load(entity, "",
					new QFilter[] { new QFilter("masterid", "=", parentMasterId),
							new QFilter("createorg", "=", useOrgId),
							new QFilter("masterid", "!=", "id", true) });
			if (null != load && load.length > 0) {
				newDataInfo.set("parent_id", load[0].getPkValue());
			}
		}

		// 数据保存
		Object[] saveObjs = SaveServiceHelper.save(new DynamicObject[] { newDataInfo });
		//插入主数据的数据来源复合表（_r3），frefstatus 为 1
		if(saveObjs != null && saveObjs.length>0) {
			
			String baseDataTableName = dataInfo.getDataEntityType().getAlias();
			String bsaeDataR3TableName = baseDataTableName + "_r3";
			DBRoute dbRoute = null;
			String dbRouteKey = dataInfo.getDataEntityType().getDBRouteKey();
			dbRoute = DBRoute.of(dbRouteKey);
			DynamicObject saveObj = (DynamicObject)saveObjs[0];
			String insertSql = "insert into "+bsaeDataR3TableName + "(fid,frefstatus) values("+saveObj.getPkValue()+",'1')";
			// The source-table row is written in its own new transaction; a failure is only logged
			// and rolled back there and does not undo the saved copy.
			try(TXHandle h = TX.requiresNew()){
				try {
					DB.execute(dbRoute, insertSql, null);
				} catch (Exception e) {
					logger.error(e.getMessage());
					h.markRollback();//插入主数据的数据来源复合表（_r3）
				}
			}
		}
		IBaseDataCtrlPlugin baseDataCtrlPlugin = getBaseDataCtrlPlugin(entityType);
		if (null != baseDataCtrlPlugin) {
			baseDataCtrlPlugin.handleModify(newDataInfo);
		}
		// Read after the save, which is expected to have filled the copy's key.
		Long newPK = (Long)newDataInfo.getPkValue();
		// New-model entities stop here: use registration, use range and exception steps below are
		// skipped, and any failure in custom handling becomes a KDBizException with dataInfo still
		// holding the old id.
		if (isNewModel) {// 新模型：处理定制业务数据
			try {
				new BaseDataCustomService().handleCustomBaseData(entityType, useOrgId, newDataInfo);
				dataInfo.set("id", newPK);
				return true;
			} catch (Exception e) {
				logger.error("\u66f4\u65b0\u4f4d\u56fe\u4fe1\u606f\u5f02\u5e38", e);
				throw new KDBizException(ResManager.loadKDString("\u66f4\u65b0\u4f4d\u56fe\u4fe1\u606f\u5f02\u5e38\u3002", "BaseDataServiceImpl_8", "bos-mservice-bd"));
			}
		}

		// 2、创建使用注册关系记录
		List<Long> useOrgSet = new ArrayList<>();
		useOrgSet.add(useOrgId);
		List<Long> dataIds = new ArrayList<>(1);
		dataIds.add((Long) newDataInfo.getPkValue());
		saveBaseDataUseReg(entityType, dataIds, useOrgId, useOrgId, useOrgSet, ctrlStrategy, false);
		// 3、创建使用分配表记录
		saveBaseDataUseRange(entityType, dataIds, useOrgSet);

		// 4、处理旧的数据
		// 4.1处理旧的数据例外组织信息
		List<Long> useOrgs = new ArrayList<>();
		useOrgs.add(useOrgId);
		// The use organization becomes an exception on the old data, and its use-range row for the
		// old data is removed while dataInfo still carries the old key.
		saveBaseDataExc(dataInfo, (Long) oldPK, createOrgId, useOrgs);
		// 4.2处理旧的数据的使用分配表
		deleteBaseDataUseRange(dataInfo, useOrgs);

		// 处理下级注册和分配信息
		//5、获取直接下级组织
		DynamicObject ctrlview = getCtrlview(dataInfo.getDataEntityType().getName());
		//5.1 管控视图为空，则无法获取组织的下级组织。
		if(null == ctrlview) {
			return false;
		}
		List<Long> subordinateOrgList = getDirectSubordinateOrgList(
				(Long) ctrlview.getPkValue(), useOrgId);

		// 按管控策略处理下级组织
		if ("2".equals(ctrlStrategy) || "4".equals(ctrlStrategy)) {
			//将使用组织和使用组织的下级登记到使用注册中
			List<Long> useOrgIDList = new ArrayList<>();
			useOrgIDList.add(useOrgId);
			useOrgIDList.addAll(subordinateOrgList);
			saveBaseDataUseReg(entityType, dataIds, useOrgId, useOrgId, useOrgIDList, ctrlStrategy, false);
			// 3、创建使用分配表记录
			saveBaseDataUseRange(entityType, dataIds, useOrgIDList);

			saveBaseDataExc(dataInfo, (Long) oldPK, createOrgId, useOrgIDList);
			// 4.2处理旧的数据的使用分配表
			deleteBaseDataUseRange(dataInfo, useOrgIDList);
		} else if ("1".equals(ctrlStrategy) || "3".equals(ctrlStrategy)) {
			// Strategies 1 and 3 move the whole subordinate tree, including its existing
			// registrations.
			handleCUAssignExc(dataInfo,(Long) oldPK,newDataInfo,(Long)ctrlview.getPkValue());
		} else if ("5".equals(ctrlStrategy)) {
		} else if ("6".equals(ctrlStrategy)) {
			List<Long> orgIDList = new ArrayList<>();
			orgIDList.add(useOrgId);
			List<Long> allSubordinateOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs((Long) ctrlview.getPkValue(), orgIDList, false);
			if (allSubordinateOrgList != null && allSubordinateOrgList.size() > 0) {
				List<Long> orgIDList2 = new ArrayList<>();
				orgIDList2.addAll(allSubordinateOrgList);
				// The repair call runs only when subordinates exist, and is given the direct
				// subordinate list rather than the full one.
				saveBaseDataUseRange(newDataInfo, orgIDList2);
				saveBaseDataExc(dataInfo, (Long) oldPK, createOrgId, orgIDList2);
				// 移除使用分配集合
				deleteBaseDataUseRange(dataInfo, orgIDList2);
			List<Long> masterIds = new ArrayList<>(1);
			Long masterid = dataInfo.getLong("masterid");
			masterIds.add(masterid);
			BaseDataRepairService baseDataRepairService = new BaseDataRepairService();//修复重复的使用分配
			baseDataRepairService.repairDupUseRang(entityType,subordinateOrgList,masterIds);	
			}
		}
		dataInfo.set("id", newPK);
		return true;
	}
	
	/**
	 * 删除使用分配集合
	 */
	private static void deleteBaseDataUseRange(DynamicObject dataInfo, List<Long> orgIDs) {
		try {

			String baseDataTableName = dataInfo.getDataEntityType().getAlias();
			DBRoute dbRoute = null;
			String dbRouteKey = dataInfo.getDataEntityType().getDBRouteKey();
			dbRoute = DBRoute.of(dbRouteKey);
			String bsaeDataUseRangeTableName = baseDataTableName + "_U";
			String deleteUseRangeSql = "delete from " + bsaeDataUseRangeTableName
					+ " where fdataid = ? and fuseorgid = ?";
			Long dataId = (Long) dataInfo.getPkValue();
			List<Object[]> paramsList = new ArrayList<>(orgIDs.size());
			Object[] params = null;
			for (Long orgId : orgIDs) {
				params = new Object[] { dataId, orgId };
				paramsList.add(params);
			}
			DB.executeBatch(dbRoute, deleteUseRangeSql, paramsList);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}

	}
	/**
	 * Registers under dataInfo's own key; strategy 6 records exceptions only.
	 */
	private void handleModifyByCtrlstategyType(DynamicObject dataInfo, Long createOrgId, Long useOrgId, String ctrlStrategy, DynamicObject newDataInfo, Object oldPK, DynamicObject ctrlview, List<Long> subordinateOrgList) {
        if ("2".equals(ctrlStrategy) || "4".equals(ctrlStrategy)) {
            List<Long> useOrgIDList = new ArrayList<>();
            useOrgIDList.add(useOrgId);
            useOrgIDList.addAll(subordinateOrgList);
            String entityID = dataInfo.getDataEntityType().getName();
            List<Long> dataIds = new ArrayList<>(1);
            dataIds.add((Long) dataInfo.getPkValue());
            saveBaseDataUseReg(entityID, dataIds, useOrgId, useOrgId, useOrgIDList,
                    ctrlStrategy, false);

            // 保存例外组织
            saveBaseDataExc(dataInfo, (Long) oldPK, createOrgId, useOrgIDList);

        } else if ("1".equals(ctrlStrategy) || "3".equals(ctrlStrategy)) {
            handleCUAssignExc(dataInfo,(Long) oldPK,newDataInfo,(Long)ctrlview.getPkValue());
        } else if ("6".equals(ctrlStrategy)) {
            List<Long> orgIDList = new ArrayList<>();
            orgIDList.add(useOrgId);
            orgIDList.addAll(subordinateOrgList);
            //只处理例外组织
            saveBaseDataExc(dataInfo, (Long) oldPK, createOrgId, orgIDList);
        }
    }
	
	/**
	 * Reassigning the parameters does not reach the caller; the result only tells whether the
	 * create and use organizations are both non-zero.
	 */
	private boolean handleModifyAdminOrg(DynamicObject dataInfo, Long createOrgId, Long adminOrgId, Long useOrgId) {
		if (dataInfo.get("createorg") instanceof DynamicObject) {
			DynamicObject createorg = dataInfo.getDynamicObject("createorg");
			createOrgId = (Long) createorg.getPkValue();
		} else if (dataInfo.get("createorg") instanceof Long) {
			createOrgId = (Long) dataInfo.get("createorg");
		}
		if (dataInfo.get("org") instanceof DynamicObject) {
			DynamicObject adminorg = dataInfo.getDynamicObject("org");
			adminOrgId = (Long) adminorg.getPkValue();
		} else if (dataInfo.get("org") instanceof Long) {
			adminOrgId = (Long) dataInfo.get("org");
		}
		if (dataInfo.get("useorg") instanceof DynamicObject) {
			DynamicObject useorg = dataInfo.getDynamicObject("useorg");
			useOrgId = (Long) useorg.getPkValue();
		} else if (dataInfo.get("useorg") instanceof Long) {
			useOrgId = (Long) dataInfo.get("useorg");
		}
		if (0L == createOrgId || 0L == useOrgId) {
			return false;
		} else {
			return true;
		}
	}
	/**
	 * CU例外单处理
	 * 
	 * @param dataInfo 需要处理主数据
	 * @param newDataInfo 新的主数据值
	 */
	private void handleCUAssignExc(DynamicObject dataInfo,Long oldPK,DynamicObject newDataInfo,Long ctrlViewId) {
		Long useOrgId = 0L;
		if (dataInfo.get("useorg") instanceof DynamicObject) {
			DynamicObject useorg = dataInfo.getDynamicObject("useorg");
			useOrgId = (Long) useorg.getPkValue();
		} else if (dataInfo.get("useorg") instanceof Long) {
			useOrgId = (Long) dataInfo.get("useorg");
		}
		List<Long> useorgList = new ArrayList<>();
		useorgList.add(useOrgId);
		// 获取使用组织的下级组织
		List<Long> subordinateOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(ctrlViewId, useorgList,
				false);

		// 获取创建组织
		Long createOrgId = getBaseDataCreateOrgId(dataInfo);
		// All subordinates become exceptions on the old data before its registrations are read.
		saveBaseDataExc(dataInfo, (Long) oldPK, createOrgId, subordinateOrgList);
		deleteBaseDataUseRange(dataInfo, subordinateOrgList);

		StringBuilder sb = new StringBuilder();
		Set<Long> useorgIds = new HashSet<>();
		Set<Long> assignOrgSet = new HashSet<>(10);
		Set<Long> shareOrgSet = new HashSet<>(10);
		try {
			String baseDataTableName = dataInfo.getDataEntityType().getAlias();
			String bsaeDataUseRegTableName = baseDataTableName + "UseReg";
			sb.append("select fuseorgid,FIsAssign from ").append(bsaeDataUseRegTableName).append(" where fdataid = ")
					.append(oldPK);
			DBRoute dbRoute = null;
			String dbRouteKey = dataInfo.getDataEntityType().getDBRouteKey();
			dbRoute = DBRoute.of(dbRouteKey);
			// 老数据分配组织
			Set<Long>[] orgSets = DB.query(dbRoute, sb.toString(), null, new ResultSetHandler<Set<Long>[]>() {
				@Override
				public Set<Long>[] handle(ResultSet rs) throws Exception {
					Set<Long> assignOrgSet = new HashSet<>(10);
					Set<Long> shareOrgSet = new HashSet<>(10);
					Set<Long>[] orgSets = new Set[] { assignOrgSet, shareOrgSet };
					while (rs.next()) {
						// FIsAssign 1 marks an assignment; any other value counts as shared.
						if ("1".equals(rs.getString("FIsAssign"))) {
							assignOrgSet.add(rs.getLong("fuseorgid"));
						} else {
							shareOrgSet.add(rs.getLong("fuseorgid"));
						}
					}
					return orgSets;
				}
			});
			assignOrgSet = orgSets[0];
			shareOrgSet = orgSets[1];
			useorgIds.addAll(assignOrgSet);
			useorgIds.addAll(shareOrgSet);
		} catch (Exception e) {
			// On a failed query the sets stay empty, so no registrations or ranges are copied.
			logger.error(e);
		}
		// 老数据使用组织集合
		List<Long> useOrgIDList = new ArrayList<>();
		// Only organizations inside the subordinate tree are carried over.
		for (Long id : useorgIds) {
			if (subordinateOrgList.contains(id)) {
				useOrgIDList.add(id);
			}
		}
		List<Long> shareOrgIDList = new ArrayList<>();
		for (Long id : shareOrgSet) {
			if (subordinateOrgList.contains(id)) {
				shareOrgIDList.add(id);
			}
		}
		List<Long> assignOrgIDList = new ArrayList<>();
		for (Long id : assignOrgSet) {
			if (subordinateOrgList.contains(id)) {
				assignOrgIDList.add(id);
			}
		}
		String ctrlStrategy = dataInfo.getString("ctrlstrategy");
		String entityID = dataInfo.getDataEntityType().getName();
		List<Long> dataIds = new ArrayList<>(1);
		dataIds.add((Long) newDataInfo.getPkValue());
		List<Long> masterIds = new ArrayList<>(1);
		masterIds.add(newDataInfo.getLong("masterid"));

		// The copied registrations belong to the copy's create organization, which is the use
		// organization.
		Long newCreateOrgId = getBaseDataCreateOrgId(newDataInfo);// copyBaseDataUseReg 传入新数据的创建组织
		if (assignOrgIDList.size() > 0) {
			copyBaseDataUseReg(entityID, newCreateOrgId, oldPK, (Long) newDataInfo.getPkValue(), assignOrgIDList);
		}
		if (shareOrgIDList.size() > 0) {
			copyBaseDataUseReg(entityID, newCreateOrgId, oldPK, (Long) newDataInfo.getPkValue(), shareOrgIDList);
		}
		if (useOrgIDList.size() > 0) {
			saveBaseDataUseRange(entityID, dataIds, useOrgIDList);
		}

		// 新创建组织例外组织
		Set<Long> excedOrgIds = getExcedOrgIds(newDataInfo, subordinateOrgList, ctrlViewId);
		// Exceptions on the copy are recorded against the original create organization.
		saveBaseDataExc(newDataInfo, (Long) newDataInfo.getPkValue(), createOrgId, new ArrayList<>(excedOrgIds));

		if(!CollectionUtils.isEmpty(excedOrgIds)) {
			// 删除使用分配
			deleteBaseDataUseRange(newDataInfo,new ArrayList<>(excedOrgIds));
		}
		// 修复主数据重复的使用分配
		BaseDataRepairService baseDataRepairService = new BaseDataRepairService();
		baseDataRepairService.repairDupUseRang(entityID, subordinateOrgList, masterIds);

		// Only strategy 1 removes the old data's registrations for the moved organizations.
		if("1".equals(ctrlStrategy)) {
			List<Long> dataIdList = new ArrayList<>(1);
			dataIdList.add((Long) dataInfo.getPkValue());
			//删除数据分配使用注册关系
			Set<Long> uesOrgSet = new HashSet<>();
			uesOrgSet.addAll(shareOrgIDList);
			uesOrgSet.addAll(assignOrgIDList);
			deleteBaseDataUseReg(entityID,dataIdList,createOrgId,uesOrgSet);
		}
	}
}
