/*
 * Runs when the transaction starts for partner-user records being enabled. It clears disabler and
 * date on every record and passes the linked users that are now disabled to enableUser. That
 * method restores them, their licenses and their history. For admin moves, selectFilter keeps the
 * base behaviour, so every batch record takes part, and partnerFilter loads the admin records of
 * the same partners. needUpdatePartnerUsers gives the admin flag to a batch record when a
 * partner's current admin is disabled and not in the batch.
 */
package kd.bos.permission.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;

/**
 * 合作伙伴账号启用时，启用该用户
 */
public class BizPartnerUserEnablePlugin extends AbstractBizPartnerOperationPlugIn {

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
     * Clears disabler and date on every record, and passes only the currently disabled linked
     * users to enableUser. Enabled users are not reloaded or saved. A record without a user is only
     * cleared.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        // A set, so a user linked from several records is passed once.
        Set<Long> disableUserIds = new HashSet<>();
        for (DynamicObject entity : entities) {
            DynamicObject user = entity.getDynamicObject("user");
            if (user != null && !user.getBoolean("enable")) {
                disableUserIds.add(user.getLong("id"));
            }
            entity.set("disabler", 0L);
            entity.set("disabledate", null);
        }
        // An empty set returns inside enableUser without loading or saving anything.
        enableUser(disableUserIds);
    }

    @Override
    public QFilter partnerFilter(Set<String> partnerIds, List<Object> ids) {
        QFilter filter = new QFilter(KEY_BIZ_PARTNER, "in", partnerIds);
        // No id exclusion, so admin records in the batch are loaded too.
        filter.and(KEY_IS_ADMIN, "=", Boolean.TRUE);
        return filter;
    }

    @Override
    public List<DynamicObject> needUpdatePartnerUsers(Map<String, List<DynamicObject>> dbPartnerUserMap,
                                                      Map<String, List<DynamicObject>> selectPartnerUserMap) {
        List<DynamicObject> updatePartners = new ArrayList<>();
        for (Map.Entry<String, List<DynamicObject>> entry : dbPartnerUserMap.entrySet()) {
            String key = entry.getKey();
            DynamicObject defaultAdminUser = entry.getValue().get(0);
            // 当前管理员已启用时无需调整
            if (defaultAdminUser.getBoolean("enable")) {
                continue;
            }
            List<DynamicObject> selectPartners = selectPartnerUserMap.get(key);
            // A disabled admin that is part of this batch is being enabled now, so it keeps the
            // flag.
            Object adminPk = defaultAdminUser.getPkValue();
            boolean isContain = false;
            for (DynamicObject select : selectPartners) {
                if (Objects.equals(adminPk, select.getPkValue())) {
                    isContain = true;
                    break;
                }
            }
            if (!isContain) {
                // The first batch record of the partner becomes admin and the old admin loses the
                // flag. Example: admin X is disabled and not in the batch, and the batch for p1 is
                // [Y, Z], so Y becomes admin and X is cleared.
                DynamicObject newAdminUser = selectPartnerUserMap.get(key).get(0);
                newAdminUser.set(KEY_IS_ADMIN, Boolean.TRUE);
                defaultAdminUser.set(KEY_IS_ADMIN, Boolean.FALSE);
                updatePartners.add(newAdminUser);
                updatePartners.add(defaultAdminUser);
            }
        }
        return updatePartners;
    }
}
