/*
 * Records per-item outcomes of org operations by setting success flags and messages on OrgParam
 * objects, and some overloads also append OrgApiResult entries to a caller's list.
 * generateExceptionMsg turns a Throwable into one message, using a KDBizException's own text or
 * else a BaseMessage-wrapped text, logs it, and marks every given param as failed with that
 * message.
 */
package kd.bos.org.service.common;

import java.util.Collections;
import java.util.List;

import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgApiResult;
import kd.bos.org.model.OrgEntity;
import kd.bos.org.model.OrgParam;
import kd.bos.orm.util.CollectionUtils;

public class OrgMsgManager {

	private static final Log log = LogFactory.getLog(OrgMsgManager.class);

	public static void generateFailMsg(List<OrgParam> paramList, String msg) {
		if (CollectionUtils.isEmpty(paramList)) {
			return;
		}
		for (OrgParam orgParam : paramList) {
			orgParam.setSuccess(false);
			orgParam.setMsg(msg);
		}
	}

	public static void generateFailMsg(OrgParam orgParam, String msg) {
		if (orgParam == null) {
			return;
		}
		orgParam.setSuccess(false);
		orgParam.setMsg(msg);
	}


	/**
	 * resultList must be non-null, because a failed OrgApiResult carrying the param's id, number,
	 * name and message is appended to it.
	 */
	public static void generateFailMsg(List<OrgApiResult> resultList, OrgParam orgParam, String msg) {
		if (orgParam == null) {
			return;
		}
		orgParam.setSuccess(false);
		orgParam.setMsg(msg);

		OrgApiResult result = new OrgApiResult(false);
		result.setId(orgParam.getId());
		result.setNumber(orgParam.getNumber());
		result.setName(orgParam.getName());
		result.setErrorMsg(msg);
		resultList.add(result);
	}

	public static void generateSuccessMsg(List<OrgApiResult> resultList, OrgParam orgParam) {
		if (orgParam == null) {
			return;
		}
		OrgApiResult result = new OrgApiResult(true);
		result.setId(orgParam.getId());
		result.setNumber(orgParam.getNumber());
		result.setName(orgParam.getName());
		resultList.add(result);
	}

	/**
	 * Stores the id assigned by the operation on the param and clears any earlier message.
	 */
	public static void generateSuccessMsg(OrgParam orgParam, long orgId) {
		if (orgParam == null) {
			return;
		}
		orgParam.setId(orgId);
		orgParam.setSuccess(true);
		orgParam.setMsg("");
	}

	/**
	 * Despite the name, success and message are copied from the entity, so the param can end up
	 * successful; orgEntity must be non-null.
	 */
	public static void generateYzjFailMsg(OrgParam orgParam, OrgEntity orgEntity) {
		if (orgParam == null) {
			return;
		}
		orgParam.setId(orgEntity.getId());
		orgParam.setSuccess(orgEntity.isSuccess());
		orgParam.setMsg(orgEntity.getMsg());
	}

	public static void generateExceptionMsg(Throwable throwable, OrgParam orgParam) {
		if (throwable == null || orgParam == null) {
			return;
		}
		generateExceptionMsg(throwable, Collections.singletonList(orgParam));
	}

	public static void generateExceptionMsg(Throwable throwable, List<OrgParam> paramList) {
		if (throwable == null || CollectionUtils.isEmpty(paramList)) {
			return;
		}
		String msg = "";
		if (throwable instanceof KDBizException) {
			KDBizException kdBizException = (KDBizException) throwable;
			msg = kdBizException.getMessage();
		}
		else {
			// A null exception message is replaced by the M00060 text before being wrapped in
			// M00061, so the stored message is never null for non-business exceptions.
			msg = (throwable.getMessage() == null ? BaseMessage.getMessage("M00060") : throwable.getMessage());
			msg = BaseMessage.getMessage("M00061", new Object[]{msg});
		}
		log.info(msg, throwable);
		for (OrgParam orgParam : paramList) {
			orgParam.setSuccess(false);
			orgParam.setMsg(msg);
		}
	}

}
