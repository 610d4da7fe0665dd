/*
 * Adds save handling spread over the operation phases, which share state through three instance
 * fields. Before the transaction, prepareTransactionData is called and a failed update cancels the
 * operation with its message. At the end of the transaction, timezones are saved, each duty param
 * gets its org id by number, duties are deleted and then added, and history is written; a duty
 * failure throws and aborts the transaction. Afterwards the parent's history and cache logic runs,
 * followed by cleanup of duplicate multi-language rows.
 */
package kd.bos.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.history.OrgHistoryUtils;
import kd.bos.org.model.OrgDutyView;
import kd.bos.org.model.OrgParam;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * 组织插件
 */
public class OrgSaveOperationPlugin extends OrgOperationServicePlugIn {

	private static final Log log = LogFactory.getLog(OrgSaveOperationPlugin.class);

	/**
	 * 需要修改的组织信息集合
	 */
	private List<OrgParam> updateParamList = new ArrayList<>();
	/**
	 * 需要删除的职责信息集合
	 */
	private Map<String, OrgParam> deleteDutyParamMap = new HashMap<>(ORG_BIZ_INIT_COUNT);
	/**
	 * 需要添加的职责信息集合
	 */
	private Map<String, OrgParam> addDutyParamMap = new HashMap<>(ORG_BIZ_INIT_COUNT);

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.getValidators().add(new OrgSaveValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject[] orgObjArr = e.getDataEntities();
		if (orgObjArr == null || orgObjArr.length == 0) {
			return;
		}

		prepareTransactionData(orgObjArr);

		// 处理修改数据
		String errorMsg = this.update();

		// The first failed param's message cancels the operation; no transaction has started at
		// this point.
		if (StringUtils.isNotBlank(errorMsg)) {
			e.setCancel(true);
			e.setCancelMessage(errorMsg);
		}
	}

	/**
	 * Called before update() and empty here. Unless an override fills them or the setters replace
	 * them, the update list and duty maps stay empty and update, deleteDuty and addDuty do
	 * nothing.
	 */
	protected void prepareTransactionData(DynamicObject[] orgObjArr) {

	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		DynamicObject[] orgObjArr = e.getDataEntities();
		if (orgObjArr == null || orgObjArr.length == 0) {
			return;
		}
		List<Long> orgIds = new ArrayList<>(orgObjArr.length);
		for (DynamicObject orgObj : orgObjArr) {
			long orgId = orgObj.getLong("id");
			orgIds.add(orgId);
			DynamicObject timezone = orgObj.getDynamicObject("timezone");
			if (timezone != null) {
				InteServiceHelper.saveOrgTimezone(orgId, timezone);
			}
			String number = orgObj.getString("number");
			// The duty maps are keyed by org number, so a param prepared before the save receives
			// the id the saved entity holds now.
			OrgParam addDutyParam = addDutyParamMap.get(number);
			if (addDutyParam != null) {
				addDutyParam.setId(orgId);
			}
			OrgParam deleteDutyParam = deleteDutyParamMap.get(number);
			if (deleteDutyParam != null) {
				deleteDutyParam.setId(orgId);
			}
		}
		// 删除职责
		this.deleteDuty();
		// 新建职责
		this.addDuty();

		// 保存最新的组织信息
		OrgHistoryUtils.saveOrgHistory(orgIds);

		// 保存最新的结构信息
		OrgHistoryUtils.saveOrgStructureHistory(orgIds);
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		// Runs after the parent's history and permission cache handling.
		this.clearDuplicateLang();
	}

	/**
	 * 清理组织和组织关系的多语言表的重复数据
	 */
	private void clearDuplicateLang() {
		// Submitted to ThreadPools.executeOnce under a fixed task name; an exception raised by
		// this call is only logged, so the finished save is not affected.
		try {
			// Each statement finds groups of rows that share FID and locale and have more than one
			// row, then deletes the row holding that group's largest FPKID. For example, with two
			// rows for one FID and locale at FPKID 5 and 9, row 9 is deleted; only one row per
			// duplicated group goes per run.
			ThreadPools.executeOnce("clearOrgAndStructureDuplicateLang", () -> {
				// 清理组织多语言表数据
				DB.execute(DBRoute.base, "DELETE FROM t_org_org_l WHERE FPKID in (SELECT tp.FPKID FROM"
						+ " (SELECT max(t.FPKID) FPKID,t.FID FROM t_org_org_l AS t GROUP BY t.fid,t.flocaleid HAVING"
						+ " (count(1) > 1)) tp where t_org_org_l.FID = tp.FID);");

				// 清理组织结构多语言表数据
				DB.execute(DBRoute.base, "DELETE FROM t_org_structure_l WHERE FPKID in (SELECT tp.FPKID FROM"
						+ " (SELECT max(t.FPKID) FPKID,t.FID FROM t_org_structure_l AS t GROUP BY t.fid,t.flocaleid HAVING"
						+ " (count(1) > 1)) tp where t_org_structure_l.FID = tp.FID);");
			});
		} catch (Exception e) {
			log.error("删除组织多语言表重复数据出错。", e);
		}

	}

	/**
	 * 生成同步参数
	 * 
	 * @param orgObj - 单据中的组织信息
	 * @return 处理参数
	 */
	public OrgParam genOrgParam(DynamicObject orgObj) {
		// Copies id, number and name and starts an empty TreeMap of views, so views added through
		// addMultiViewParam stay sorted by view number.
		long orgId = orgObj.getLong("id");
		OrgParam orgParam = new OrgParam();
		orgParam.setId(orgId);
		orgParam.setNumber(orgObj.getString("number"));
		orgParam.setName(orgObj.getString("name"));
		orgParam.setMultiViewMap(new TreeMap<>());
		return orgParam;
	}

	/**
	 * 添加视图信息
	 * 
	 * @param orgParam      - 处理参数
	 * @param parentId      - 上级组织ID
	 * @param orgViewNumber - 组织视图号
	 */
	protected void addMultiViewParam(OrgParam orgParam, long parentId, String orgViewNumber) {
		// Only the parent id is set on the view; adding the same view number again replaces the
		// earlier entry.
		OrgDutyView orgDutyView = new OrgDutyView();
		orgDutyView.setParentId(parentId);
		orgParam.getMultiViewMap().put(orgViewNumber, orgDutyView);
	}

	/**
	 * 修改组织信息
	 * 
	 * @return 处理结果，成功返回字符串为空，失败则返回对应的错误信息
	 */
	private String update() {
		// An empty or absent list counts as success.
		if (CollectionUtils.isEmpty(updateParamList)) {
			return "";
		}
		// getResult reads each param's success flag after this call.
		OrgUnitServiceHelper.update(updateParamList);
		return this.getResult(updateParamList);
	}

	/**
	 * 删除职责
	 */
	private void deleteDuty() {
		if (CollectionUtils.isEmpty(deleteDutyParamMap)) {
			return;
		}
		// Copied into a list for the service; in endOperationTransaction, deleteDuty runs before
		// addDuty.
		List<OrgParam> deleteDutyParamList = new ArrayList<>(deleteDutyParamMap.values());
		OrgUnitServiceHelper.deleteDuty(deleteDutyParamList);
		// Throwing rather than cancelling aborts the running transaction on the first failed
		// param.
		this.terminateTransaction(deleteDutyParamList);
	}

	/**
	 * 新建职责
	 */
	private void addDuty() {
		if (CollectionUtils.isEmpty(addDutyParamMap)) {
			return;
		}
		List<OrgParam> addDutyParamList = new ArrayList<>(addDutyParamMap.values());
		OrgUnitServiceHelper.addDuty(addDutyParamList);
		this.terminateTransaction(addDutyParamList);
	}

	/**
	 * 返回同步结果
	 * 
	 * @param orgParamList - 同步后的集合
	 * @return 同步结果，失败返回第一条提示信息，否则返回空字符串
	 */
	private String getResult(List<OrgParam> orgParamList) {
		// 循环参数信息
		for (OrgParam orgParam : orgParamList) {
			// 若数据同步失败，则返回错误信息
			if (!orgParam.isSuccess()) {
				// Only the first failure's message is returned; later failures are not reported.
				return orgParam.getMsg();
			}
		}
		return "";
	}

	/**
	 * 判断事务是否失败
	 * 
	 * @param orgParamList - 处理后的参数集合
	 */
	private void terminateTransaction(List<OrgParam> orgParamList) {
		// 循环参数信息
		for (OrgParam orgParam : orgParamList) {
			// 若数据同步失败
			if (!orgParam.isSuccess()) {
				// 抛出异常，终止事务
				throw new KDBizException(orgParam.getMsg());
			}
		}
	}

	public List<OrgParam> getUpdateParamList() {
		return updateParamList;
	}

	public void setUpdateParamList(List<OrgParam> updateParamList) {
		this.updateParamList = updateParamList;
	}

	public Map<String, OrgParam> getDeleteDutyParamMap() {
		return deleteDutyParamMap;
	}

	public void setDeleteDutyParamMap(Map<String, OrgParam> deleteDutyParamMap) {
		this.deleteDutyParamMap = deleteDutyParamMap;
	}

	public Map<String, OrgParam> getAddDutyParamMap() {
		return addDutyParamMap;
	}

	public void setAddDutyParamMap(Map<String, OrgParam> addDutyParamMap) {
		this.addDutyParamMap = addDutyParamMap;
	}
}
