/*
 * After the operation on partner-user records, disables linked users that no enabled record still
 * covers, and strips user types they no longer hold. afterExecuteOperationTransaction gathers the
 * user ids. getExistsUserTypeMap loads the bos_bizpartneruser records found for those users, drops
 * from its list any user on an enabled record, and collects type ids from all of them. disableUser
 * then runs on the trimmed list, and deleteUserType on the full list with that map. For admin
 * moves, selectFilter picks admin batch records, partnerFilter picks the other records of the same
 * partners, and the first record of each partner becomes admin.
 */
package kd.bos.permission.opplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class BizPartnerUserDeletePlugin extends AbstractBizPartnerOperationPlugIn {

    private static final Log LOG = LogFactory.getLog(BizPartnerUserDeletePlugin.class);

    private static final String PROP_ID = "id";
    private static final String PROP_USER = "user";
    private static final String PROP_ENABLE = "enable";
    private static final String ENTITY_USER = "bos_user";

    private static final String ENTITY_BIZPARTNERUSER = "bos_bizpartneruser";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // user is read after the transaction; isadmin and org are loaded with it.
        e.getFieldKeys().add(PROP_USER);
        e.getFieldKeys().add(KEY_IS_ADMIN);
        e.getFieldKeys().add(KEY_ORG);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        if (entities == null || entities.length == 0) {
            return;
        }
        List<Long> userIds = new ArrayList<>(entities.length);
        for (DynamicObject tempObj : entities) {
            DynamicObject userObj = tempObj.getDynamicObject(PROP_USER);
            if (userObj != null) {
                // The cast assumes the user pk is a Long.
                userIds.add((Long) userObj.getPkValue());
            }
        }
        // 如果当前要禁用的用户不是其他合作伙伴也启用了的用户，禁用该用户
        List<Long> disableUserIds = new ArrayList<>(userIds);
        // 获取其他存活的合作伙伴用户身份类型
        Map<Long, TreeSet<String>> existsUserTypeMap = getExistsUserTypeMap(disableUserIds);
        disableUser(disableUserIds);
        // All users in the batch lose types they no longer hold, including users kept enabled by
        // another record.
        deleteUserType(userIds, existsUserTypeMap);

    }

    private Map<Long, TreeSet<String>> getExistsUserTypeMap(List<Long> userIds) {
        // Records are loaded whether enabled or not; only enabled ones keep a user from being
        // disabled.
        QFilter userFilter = new QFilter(PROP_USER, "in", userIds);
        QFilter[] filters = {userFilter};
        DynamicObject[] bizPartnerObjArr = BusinessDataServiceHelper.load(ENTITY_BIZPARTNERUSER,
                "user,usertype,enable", filters);
        if (bizPartnerObjArr == null || bizPartnerObjArr.length == 0) {
            // With no records, no user is spared, and deleteUserType leaves only type "1" on each
            // user.
            return new HashMap<>(0);
        }
        Map<Long, TreeSet<String>> userTypeMap = new HashMap<>(bizPartnerObjArr.length);
        for (DynamicObject bizPartnerObj : bizPartnerObjArr) {
            DynamicObject userObj = bizPartnerObj.getDynamicObject(PROP_USER);
            if (userObj != null) {
                Long userId = (Long) userObj.getPkValue();
                if (bizPartnerObj.getBoolean(PROP_ENABLE)) {
                    // Removes every occurrence of userId by equality, as a user may be listed more
                    // than once.
                    userIds.removeAll(Collections.singleton(userId));
                }
                // Types come from every record of the user, enabled or disabled.
                TreeSet<String> userTypeIds = userTypeMap.get(userId);
                if (userTypeIds == null) {
                    userTypeIds = new TreeSet<>();
                    userTypeMap.put(userId, userTypeIds);
                }
                // usertype中可能存在空或者null这些无效的usertype值，需要忽略
                String userType = bizPartnerObj.getString("usertype");
                if (!StringUtils.isBlank(userType)) {
                    // Blank parts are skipped, so "2,,3" yields {2, 3}.
                    String[] userTypeArr = userType.split(",");
                    for (String userTypeId : userTypeArr) {
                        if (StringUtils.isNotBlank(userTypeId)) {
                            userTypeIds.add(userTypeId);
                        }
                    }
                }
            }
        }
        return userTypeMap;
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }

    @Override
    public QFilter selectFilter(List<Object> ids) {
        QFilter filter = new QFilter(PROP_ID, "in", ids);
        // Only admin records in the batch start a reassignment.
        filter.and(KEY_IS_ADMIN, "=", Boolean.TRUE);
        return filter;
    }

    @Override
    public QFilter partnerFilter(Set<String> partnerIds, List<Object> ids) {
        // Other records of the same partners, excluding the batch.
        QFilter filter = new QFilter(KEY_BIZ_PARTNER, "in", partnerIds);
        filter.and(PROP_ID, "not in", ids);
        return filter;
    }

    @Override
    public List<DynamicObject> needUpdatePartnerUsers(
            Map<String, List<DynamicObject>> dbPartnerUserMap,
            Map<String, List<DynamicObject>> selectPartnerUserMap) {
        Collection<List<DynamicObject>> values = dbPartnerUserMap.values();
        if (CollectionUtils.isEmpty(values)) {
            return Collections.emptyList();
        }
        int length = dbPartnerUserMap.size();
        List<DynamicObject> updatePartners = new ArrayList<>(length);
        for (Map.Entry<String, List<DynamicObject>> entry : dbPartnerUserMap.entrySet()) {
            // The first record of each partner becomes admin without checking
            // selectPartnerUserMap; with the enabled-first order it is an enabled record when one
            // exists. Example: p1 with [E enabled, D disabled] makes E admin.
            DynamicObject newAdminPartner = entry.getValue().get(0);
            newAdminPartner.set(KEY_IS_ADMIN, Boolean.TRUE);
            updatePartners.add(newAdminPartner);
        }
        return updatePartners;
    }
}
