/*
 * Runs the user delete operation. Before the transaction it records a change entry of type "3" for
 * each selected user and removes the matching accounts from the external user service. Licenses
 * are released only when that removal succeeds; otherwise the whole operation is cancelled. After
 * the transaction, the inherited end hook calls the override here, which deletes the business
 * partner user rows of users whose type has category "2".
 */
package kd.bos.sec.user;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 用户操作插件
 *
 */
public class UserDeleteServicePlugin extends UserOperPlugin {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Calling the parent first keeps UserOperationValidator registered before the option is
        // set.
        super.onAddValidators(e);
        // 0. 设置 忽略引用关系 标识
        String pages = "bos_user_history,bos_userchange,bos_user_director,bos_user_director_history,bos_userposition," +
                "bos_userposition_orgview,bos_yzj_user,bos_user_isfirstlogin,t_meta_firstlogin,lic_usergroupdif," +
                "log_archive,bos_log_archive,task_creditfiles,bos_log_operation,bos_user_syntoyptfaillog,bas_userdefaultorg,bas_useruitheme," +
                "bos_yzj_synctask,bos_user_syntoyptfaillog";
        // The ids go into the operation option as one comma-separated string under the key
        // ignorerefentityids, not as a list.
        getOption().setVariableValue("ignorerefentityids", pages);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        List<String> openIds = new ArrayList<>();
        // findByPhone is true, so staff without a stored open id are looked up by phone when
        // syncing to the external service. addUserList is null because a delete adds no one there.
        genSelectedUserChangeInfo(e, "3", true, openIds, null);
        // An empty openIds list makes delYzjUser return true without any remote call, so users who
        // have no external account are still deleted.
        if (delYzjUser(e, openIds)) {
            List<ExtendedDataEntity> dataEntityList = e.getValidExtDataEntities();
            Set<Long> userIdSet = new HashSet<>(dataEntityList.size());
            for (ExtendedDataEntity obj : dataEntityList) {
                userIdSet.add(obj.getDataEntity().getLong("id"));
            }
            LicenseServiceHelper.deleteUserLic(userIdSet);
        } else {
            // Setting cancel stops the transaction; delYzjUser has already put the reason into the
            // cancel message.
            e.cancel = true;
            logger.info(e.getOperationKey() + "："+"人员执行删除操作前，从云之家删除人员失败，取消操作。");
        }
    }

    @Override
    protected void operateBizPartnerUser(List<Long> userIds) {
        // One "in" filter on the user field removes every partner row of the given users in a
        // single call.
        QFilter userFilter = new QFilter("user", "in", userIds);
        QFilter[] filters = new QFilter[] { userFilter };
        DeleteServiceHelper.delete("bos_bizpartneruser", filters);
    }
}
