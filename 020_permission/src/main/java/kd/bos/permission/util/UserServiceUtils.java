/*
 * Copies the outcome of a batch user operation onto UserParam entries keyed by user id, and
 * empties the map as it goes. Each success pk marks its entry successful and removes it. Each
 * error with a pk found among the pending entries marks that entry failed and removes it. Any
 * entry still left is marked failed, using the last error message seen or, if that is blank, the
 * overall result message.
 */
package kd.bos.permission.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.org.utils.Utils;
import kd.bos.permission.model.UserParam;

public class UserServiceUtils {

	public static void genOperationResult(OperationResult opResult, Map<Long, UserParam> userParamMap) {

		// With no result at all, every entry fails with a fixed message and the map is left as it
		// was.
		if (opResult == null) {
			for (UserParam userParam : userParamMap.values()) {
				genErrorMsg(userParam,
						ResManager.loadKDString("操作结果为空，可能发生了异常", "UserServiceUtils_0", "bos-mservice-permission"));
			}
			return;
		}

		List<Object> ids = opResult.getSuccessPkIds();
		if (Utils.isListNotEmpty(ids)) {
			UserParam userParam = null;
			for (Object pk : ids) {
				long id = Long.parseLong(pk.toString());
				userParam = userParamMap.remove(id);
				// Each success pk must be a key in the map, since the entry returned by remove is
				// used directly.
				userParam.setId(id);
				userParam.setSuccess(true);
			}
		}

		// 记录最后一条失败的错误信息
		List<IOperateInfo> errorInfoList = opResult.getAllErrorOrValidateInfo();
		String msg = "";

		if (Utils.isListNotEmpty(errorInfoList)) {
			for (IOperateInfo info : errorInfoList) {
				// The message is taken before the pk checks, so the text of a skipped error can
				// still become the fallback for leftover entries.
				msg = info.getMessage();
				Object pk = info.getPkValue();
				if (pk == null) { // 批量查询处理异常,pk值为空，不收集异常数据。
					continue;
				}
				long id = Long.parseLong(pk.toString());
				UserParam userParam = userParamMap.get(id);

				if (userParam == null) { // 根据id可能会获取到空值,不收集异常数据。
					continue;
				}
				genErrorMsg(userParam, msg);
				userParamMap.remove(id);
			}
		}

		if (!userParamMap.isEmpty()) {
			// Map里没有执行结果的参数，按失败处理
			if (StringUtils.isBlank(msg)) {
				msg = opResult.getMessage();
			}
			for (UserParam userParam : userParamMap.values()) {
				genErrorMsg(userParam, msg);
			}
		}
	}

	public static void genErrorMsg(UserParam userParam, String msg) {
		userParam.setSuccess(false);
		userParam.setMsg(msg);
	}

	public static void genNoResultErrorMsg(UserParam userParam) {
		String msg = ResManager.loadKDString("无法获取执行结果，请稍后重试", "UserServiceUtils_1", "bos-mservice-permission");
		userParam.setSuccess(false);
		userParam.setMsg(msg);
	}
}
