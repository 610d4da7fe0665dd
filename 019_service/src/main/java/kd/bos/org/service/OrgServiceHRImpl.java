/*
 * Synchronises organisations pushed from an HR system, optionally together with an organisation
 * view schema, inside a new transaction. Each public entry point opens TX.requiresNew. It hands
 * the OrgParam list to batchSyncHRViewOrg, which sorts the parameters by operation type into an
 * OrgHROperationParam holder and runs the six OrgService calls in a fixed order. After each call,
 * validateOrgParam inspects every parameter's success flag. The first failure stops the remaining
 * stages and writes its message into the shared OrgApiResult, and the entry point then marks the
 * transaction for rollback. Any exception is caught, turned into a localized error message on the
 * same result, and also rolls back.
 */
package kd.bos.org.service;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OperationType;
import kd.bos.org.model.OrgApiResult;
import kd.bos.org.model.OrgParam;
import kd.bos.org.model.ViewSchemaParam;

public class OrgServiceHRImpl{
	private static final Log log = LogFactory.getLog(OrgServiceHRImpl.class);

	/**
	 * 接口实现同步HR系统的组织及组织视图方案
	 * 
	 * @param viewSchemaParam 组织视图方案
	 * @param orgParamList 组织列表，支持同时处理多个组织
	 */
	public OrgApiResult batchSyncHRViewSchemaAndOrg(ViewSchemaParam viewSchemaParam,
			List<OrgParam> orgParamList) {

		OrgApiResult orgApiResult = new OrgApiResult(true);
		// A null schema, a null list or an empty list is treated as nothing to do and reports
		// success without opening a transaction, so the schema is not saved when no organisations
		// are supplied.
		if(viewSchemaParam == null || orgParamList == null || orgParamList.size() == 0) {
			return orgApiResult;
		}
		// 开启新事务
		try(TXHandle txHandle = TX.requiresNew()){
			
			try {
				OrgService orgService = new OrgService();
				// The schema is saved before any organisation stage runs, and the result object is
				// replaced here, so later organisation failures are recorded on the object the
				// schema save returned.
				orgApiResult = orgService.saveOrgViewSchema(viewSchemaParam);
				// When the schema save fails, its own result is returned as is and no organisation
				// stage runs.
				if(!orgApiResult.isSuccess()) {
					return orgApiResult;
				}
				
				if(batchSyncHRViewOrg(orgParamList, orgApiResult)) {
					return orgApiResult;
				}else {
					// A false return means validateOrgParam has already set success to false and
					// filled the error message, so only the rollback mark is needed here.
					txHandle.markRollback();
					return orgApiResult;
				}
			}catch(Exception e) {
				// The exception message is logged and also appended to the localized prefix, so
				// callers see the underlying cause.
				log.info("批量同步组织视图方案和组织视图树失败：" + e.getMessage());
				orgApiResult.setErrorMsg(ResManager.loadKDString("批量同步组织视图方案和组织视图树失败：", "OrgServiceHRImpl_0",
						"bos-mservice-org", new Object[0]) + e.getMessage());
				orgApiResult.setSuccess(false);
				txHandle.markRollback();
				return orgApiResult;
			}
		}
		
	}
	
	/**
	 * 接口实现同步HR系统的组织
	 */
	public OrgApiResult batchSyncHROrg(List<OrgParam> orgParamList) {
		// There is no null check here; a null or empty list reaches batchSyncHRViewOrg, which
		// returns success without calling OrgService.
		OrgApiResult orgApiResult = new OrgApiResult(true);
		
		// 开启新事务
		try(TXHandle txHandle = TX.requiresNew()){
			
			try {
				if(batchSyncHRViewOrg(orgParamList, orgApiResult)) {
					return orgApiResult;
				}else {
					txHandle.markRollback();
					return orgApiResult;
				}
			}catch(Exception e) {
				log.info("批量同步组织失败：" + e.getMessage());
				orgApiResult.setErrorMsg(ResManager.loadKDString("批量同步组织失败：", "OrgServiceHRImpl_1",
						"bos-mservice-org", new Object[0]) + e.getMessage());
				orgApiResult.setSuccess(false);
				txHandle.markRollback();
				return orgApiResult;
			}
		}
		
	}
	
	/**
	 * 按操作类型依次同步HR系统的组织
	 */
	private boolean batchSyncHRViewOrg(List<OrgParam> orgParamList, OrgApiResult orgApiResult) {
		if(orgParamList == null || orgParamList.size() == 0) {
			return true;
		}
		
		// Stages run strictly in the order below, and each runs only if every earlier stage
		// reported no failed parameter. The first failing stage ends the method with false, and
		// the remaining stages are skipped.
		OrgService orgService = new OrgService();
		OrgHROperationParam operationParam = new OrgHROperationParam();
		// Each parameter is appended to at most one bucket according to its operation type, and
		// order within a bucket follows the input list because forEach appends in list order.
		filterOperationParam(orgParamList, operationParam);
		
		//add -> addDuty -> update -> deleteDuty -> disableDuty -> enableDuty
		// 1., 新增组织
		if(!add(operationParam.getAddOrgParamList(), orgService, orgApiResult)) {
			return false;
		}
		
		// 2., 增加职能
		if(!addDuty(operationParam.getAddDutyOrgParamList(), orgService, orgApiResult)) {
			return false;
		}
		
		// 3., 变更组织信息
		if(!update(operationParam.getUpdateDutyOrgParamList(), orgService, orgApiResult)) {
			return false;
		}
		
		// 4., 取消职能
		if(!deleteDuty(operationParam.getDeleteDutyOrgParamList(), orgService, orgApiResult)) {
			return false;
		}
		
		// 5., 停用组织
		if(!disableDuty(operationParam.getDisableDutyOrgParamList(), orgService, orgApiResult)) {
			return false;
		}
		
		// 6., 启用组织
		if(!enableDuty(operationParam.getEnableDutyOrgParamList(), orgService, orgApiResult)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * 将入参根据操作类型分别放入对应列表
	 */
	private void filterOperationParam(List<OrgParam> orgParamList, OrgHROperationParam operationParam) {
		List<OrgParam> addOrgParamList = operationParam.getAddOrgParamList();
		List<OrgParam> addDutyOrgParamList = operationParam.getAddDutyOrgParamList();
		List<OrgParam> updateDutyOrgParamList = operationParam.getUpdateDutyOrgParamList();
		List<OrgParam> deleteDutyOrgParamList = operationParam.getDeleteDutyOrgParamList();
		List<OrgParam> disableDutyOrgParamList = operationParam.getDisableDutyOrgParamList();
		List<OrgParam> enableDutyOrgParamList = operationParam.getEnableDutyOrgParamList();
		
		// A parameter whose operation type matches none of the six values is put in no list and is
		// therefore never sent to OrgService.
		orgParamList.forEach(orgParam -> {
			if(OperationType.addDuty.equals(orgParam.getOperationType())) {
				addDutyOrgParamList.add(orgParam);
			}else if(OperationType.update.equals(orgParam.getOperationType())) {
				updateDutyOrgParamList.add(orgParam);
			}else if(OperationType.deleteDuty.equals(orgParam.getOperationType())) {
				deleteDutyOrgParamList.add(orgParam);
			}else if(OperationType.disableDuty.equals(orgParam.getOperationType())) {
				disableDutyOrgParamList.add(orgParam);
			}else if(OperationType.enableDuty.equals(orgParam.getOperationType())) {
				enableDutyOrgParamList.add(orgParam);
			}else if(OperationType.add.equals(orgParam.getOperationType())) {
				addOrgParamList.add(orgParam);
			}
		});
	}
	
	/**
	 * 执行新增操作
	 */
	private boolean add(List<OrgParam> orgParamList, OrgService orgService, OrgApiResult orgApiResult){
		// An empty bucket skips the service call entirely, so a batch containing only updates
		// makes a single OrgService call.
		if(orgParamList.size() > 0) {
			orgService.add(orgParamList);
			// Success is judged afterwards from the flags on the same OrgParam objects passed to
			// the service, not from a return value.
			if(!(validateOrgParam(orgApiResult, orgParamList))){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 执行更新操作
	 */
	private boolean update(List<OrgParam> orgParamList, OrgService orgService, OrgApiResult orgApiResult){
		if(orgParamList.size() > 0) {
			orgService.update(orgParamList);
			if(!(validateOrgParam(orgApiResult, orgParamList))){
				return false;
			}
		}
		return true;
		
	}
	
	/**
	 * 执行增加职能操作
	 */
	private boolean addDuty(List<OrgParam> orgParamList, OrgService orgService, OrgApiResult orgApiResult){
		if(orgParamList.size() > 0) {
			orgService.addDuty(orgParamList);
			if(!(validateOrgParam(orgApiResult, orgParamList))){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 执行取消职能操作
	 */
	private boolean deleteDuty(List<OrgParam> orgParamList, OrgService orgService, OrgApiResult orgApiResult){
		if(orgParamList.size() > 0) {
			orgService.deleteDuty(orgParamList);
			if(!(validateOrgParam(orgApiResult, orgParamList))){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 执行禁用操作
	 */
	private boolean disableDuty(List<OrgParam> orgParamList, OrgService orgService, OrgApiResult orgApiResult){
		if(orgParamList.size() > 0) {
			orgService.disableDuty(orgParamList);
			if(!(validateOrgParam(orgApiResult, orgParamList))){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 执行启用操作
	 */
	private boolean enableDuty(List<OrgParam> orgParamList, OrgService orgService, OrgApiResult orgApiResult){
		if(orgParamList.size() > 0) {
			orgService.enableDuty(orgParamList);
			if(!(validateOrgParam(orgApiResult, orgParamList))){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 判断同步操作是否成功，不成功则记录首个错误信息并返回false
	 */
	private boolean validateOrgParam(OrgApiResult orgApiResult, List<OrgParam> addDutyOrgParamList){
		// For example, with parameters A (succeeded), B (failed, message "x") and C (failed,
		// message "y"), the filter keeps B and C, success becomes false and the error message is
		// "x"; C's message is not reported.
		List<OrgParam> failedOrgParam = addDutyOrgParamList.stream().filter(oa -> !oa.isSuccess()).collect(
				Collectors.toList());
		if(failedOrgParam.size() > 0) {
			orgApiResult.setSuccess(false);
			orgApiResult.setErrorMsg(failedOrgParam.get(0).getMsg());
			return false;
		}
		return true;
	}
	/**
	 * 保存不同操作类型的组织
	 *
	 */
	private static class OrgHROperationParam {
		// 新增组织
		List<OrgParam> addOrgParamList = new ArrayList<>();
		// 增加职能
		List<OrgParam> addDutyOrgParamList = new ArrayList<>();
		// 变更组织信息
		List<OrgParam> updateDutyOrgParamList = new ArrayList<>();
		// 取消职能
		List<OrgParam> deleteDutyOrgParamList = new ArrayList<>();
		// 停用组织
		List<OrgParam> disableDutyOrgParamList = new ArrayList<>();
		// 启用组织
		List<OrgParam> enableDutyOrgParamList = new ArrayList<>();
		
		/**
		 * The getters return the holder's own lists, so filterOperationParam fills the holder by
		 * adding to them directly.
		 */
		public List<OrgParam> getAddOrgParamList(){
			return addOrgParamList;
		}
		
		public List<OrgParam> getAddDutyOrgParamList(){
			return addDutyOrgParamList;
		}
		
		public List<OrgParam> getUpdateDutyOrgParamList(){
			return updateDutyOrgParamList;
		}
		
		public List<OrgParam> getDeleteDutyOrgParamList(){
			return deleteDutyOrgParamList;
		}
		
		public List<OrgParam> getDisableDutyOrgParamList(){
			return disableDutyOrgParamList;
		}
		
		public List<OrgParam> getEnableDutyOrgParamList(){
			return enableDutyOrgParamList;
		}
		
	}
}
