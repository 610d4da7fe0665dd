/*
 * Adds two save validators after the parent's, and before the save transaction passes each valid
 * user to UserOperationExecutor.beforeSaveOperation along with the inherited userChangeList; any
 * non-blank message it returns cancels the whole operation.
 */
package kd.bos.sec.user;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.org.utils.Utils;
import kd.bos.sec.user.utils.UserOperationExecutor;

public class UserSaveServicePlugin extends UserOperPlugin {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new UserSaveValidator());
        e.addValidator(new UserSyncYzjValidator(getYzjUserService()));
    }

    /**
     * 保存之前，终止不合法的用户数据
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        List<ExtendedDataEntity> selectRows = e.getValidExtDataEntities();
        if (Utils.isListEmpty(selectRows)) {
            // With no valid rows the executor is never created or called.
            return;
        }

        String msg = null;
        UserOperationExecutor executor = new UserOperationExecutor();
        for (ExtendedDataEntity entityObj : selectRows) {
            DynamicObject user = entityObj.getDataEntity();
            // The loop goes on after a failure, so when several rows fail, the cancel message kept
            // is the one from the last failing row.
            msg = executor.beforeSaveOperation(user, userChangeList);
            if (StringUtils.isNotBlank(msg)) {
                e.setCancelMessage(msg);
                e.cancel = true;
            }
        }
    }
}
