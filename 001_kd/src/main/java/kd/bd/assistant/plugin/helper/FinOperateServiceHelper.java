/*
 * Runs a platform operation on a batch of entities and turns any failure into a business
 * exception. Callers either get back a successful result, or the exception carries the result's
 * message followed by every error text, which rolls back the surrounding transaction.
 */
package kd.bd.assistant.plugin.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 金融机构操作帮助类: 执行操作, 操作失败时抛出带有失败原因的异常, 使所在事务回滚.
 */
public class FinOperateServiceHelper {

    private FinOperateServiceHelper() {
    }

    public static OperationResult execOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        OperationResult result = OperationServiceHelper.executeOperate(operationKey, entityNumber, dataEntities, option);
        if (!result.isSuccess()) {
            // The message and errors are joined with single spaces and then trimmed. For example,
            // a null message with errors "a" and "b" becomes " a b", which trims to "a b".
            StringBuilder message = new StringBuilder(result.getMessage() == null ? "" : result.getMessage());
            for (String error : result.getErrors()) {
                message.append(' ').append(error);
            }
            throw new KDBizException(message.toString().trim());
        }
        return result;
    }
}
