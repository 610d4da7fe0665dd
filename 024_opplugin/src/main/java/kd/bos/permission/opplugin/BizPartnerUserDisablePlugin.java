/*
 * Runs when the transaction starts for partner-user records being disabled. Each record gets the
 * current user and time as disabler and date. Linked users are disabled through disableUser unless
 * another enabled record outside the batch still points to them. For admin moves, selectFilter
 * picks enabled batch records and partnerFilter picks other enabled records of the same partners.
 * needUpdatePartnerUsers then moves the admin flag from a batch admin to the first of those
 * records.
 */
package kd.bos.permission.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 合作伙伴账号停用时，禁用该用户
 */
public class BizPartnerUserDisablePlugin extends AbstractBizPartnerOperationPlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("user");
        e.getFieldKeys().add(KEY_IS_ADMIN);
        e.getFieldKeys().add(KEY_ORG);
        e.getFieldKeys().add("disabler");
        e.getFieldKeys().add("disabledate");
    }

    /**
     * Stamps disabler and time on each record. It then disables the linked users, except those
     * still on an enabled record outside this batch. A record without a user is only stamped. The
     * batch must be non-empty.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] objects = e.getDataEntities();
        String entityName = objects[0].getDataEntityType().getName();
        // A set, so a user linked from several batch records is disabled once.
        Set<Object> userIds = new HashSet<>(objects.length);
        List<Object> partnerIds = new ArrayList<>(objects.length);
        // 要禁用的用户需要剔除当前合作伙伴列表中其他启用的用户
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        for (DynamicObject partner : objects) {
            DynamicObject user = partner.getDynamicObject("user");
            if (user != null) {
                userIds.add(user.getPkValue());
            }
            partnerIds.add(partner.getPkValue());
            partner.set("disabler", currUserId);
            partner.set("disabledate", date);
        }
        // Finds enabled records outside the batch that point to the same users. Example: user 7 on
        // batch record A and on enabled record B outside it stays enabled.
        QFilter filter = new QFilter("id", "not in", partnerIds);
        filter.and("user", "in", userIds);
        filter.and("enable", "=", Boolean.TRUE);
        DynamicObjectCollection enableUsers = QueryServiceHelper.query(entityName, "user", filter.toArray());
        if (CollectionUtils.isNotEmpty(enableUsers)) {
            Set<Object> enableUserIds = new HashSet<>(enableUsers.size());
            for (DynamicObject enableUser : enableUsers) {
                enableUserIds.add(enableUser.get("user"));
            }
            userIds.removeIf(enableUserIds::contains);
        }
        if (CollectionUtils.isEmpty(userIds)) {
            return;
        }
        List<Long> disableUserIds = new ArrayList<>(userIds.size());
        for (Object userId : userIds) {
            // The pk goes through its string form to become a Long, whatever numeric type the
            // record gives.
            disableUserIds.add(Long.parseLong(String.valueOf(userId)));
        }
        disableUser(disableUserIds);
    }

    @Override
    public QFilter selectFilter(List<Object> ids) {
        QFilter selectFilter = new QFilter("id", "in", ids);
        // Only enabled batch records take part in admin reassignment.
        selectFilter.and("enable", "=", YES);
        return selectFilter;
    }

    @Override
    public QFilter partnerFilter(Set<String> partnerIds, List<Object> ids) {
        QFilter filter = new QFilter(KEY_BIZ_PARTNER, "in", partnerIds);
        // Candidates for the new admin are enabled records of the same partner outside the batch.
        filter.and("enable", "=", YES);
        filter.and("id", "not in", ids);
        return filter;
    }

    @Override
    public List<DynamicObject> needUpdatePartnerUsers(Map<String, List<DynamicObject>> dbPartnerUserMap,
                                                      Map<String, List<DynamicObject>> selectPartnerUserMap) {
        List<DynamicObject> updatePartners = new ArrayList<>();
        for (Map.Entry<String, List<DynamicObject>> entry : dbPartnerUserMap.entrySet()) {
            String key = entry.getKey();
            List<DynamicObject> selects = selectPartnerUserMap.get(key);
            // Only the first admin among a partner's batch records is handled: it loses the flag
            // and the first database record gains it, then the loop stops. Example: batch [A
            // admin] and db [B, C] for p1 saves A as non-admin and B as admin.
            for (DynamicObject select : selects) {
                if (select.getBoolean(KEY_IS_ADMIN)) {
                    select.set(KEY_IS_ADMIN, Boolean.FALSE);
                    updatePartners.add(select);
                    DynamicObject newAdminUser = entry.getValue().get(0);
                    newAdminUser.set(KEY_IS_ADMIN, Boolean.TRUE);
                    updatePartners.add(newAdminUser);
                    break;
                }
            }
        }
        return updatePartners;
    }
}
