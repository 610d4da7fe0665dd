/*
 * After a successful save on the org edit form, and only when OrgUnitServiceHelper reports org
 * manage mode 1, this makes sure the saved org has a duty relation and an org relation.
 * updateOrgRelation decides what to write. If the org has no bos_org_dutyrelation record, it
 * builds a new one; otherwise it builds an SQL update that sets the duty id to 1. It also builds a
 * new bos_org_orgrelation record from org 100000 under a fixed relation type, unless one already
 * exists. saveOrgRelation then writes these in one transaction and clears the bos_org and
 * bos_org_structure caches.
 */
package kd.bos.orgview;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.org.manager.CacheManager;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class GalaxyAdminOrgEditPlugin extends AbstractFormPlugin {


    private static final String BTN_MAIN = "tbmain";

    @Override
    public void initialize() {
        super.initialize();
        this.addItemClickListeners(BTN_MAIN);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        Object source = evt.getSource();
        // Only form operations are handled; any other event source is ignored.
        if (!(source instanceof FormOperate))
            return;
        // Relations are maintained only when the org manage mode is 1; any other mode skips the
        // work.
        if (OrgUnitServiceHelper.getOrgmanageMode() != 1)
            return;
        FormOperate op = (FormOperate) source;
        // Relations are written only after a save that succeeded, so a failed save or any other
        // operation writes nothing.
        if (op.getOperateKey().equals("save") && evt.getOperationResult().isSuccess())
            // 1、保存组织关系
            // 2、保存组织身份关系
            this.updateOrgRelation();
    }

    private void updateOrgRelation() {
        DynamicObject dataEntity = getModel().getDataEntity();
        long orgId = dataEntity.getLong("id");
        long dutyId = 1L;// 默认行政身份
        StringBuilder sql = new StringBuilder();
        DynamicObject orgDuty = null;
        DynamicObject orgRelation = this.getOrgRelationObj(orgId);
        QFilter orgFiter = new QFilter("org", "=", orgId);
        // Existence is checked by org alone, whatever duty the record holds. An existing record is
        // overwritten by the update statement rather than a second record being added.
        boolean isExisitsDuty = QueryServiceHelper.exists("bos_org_dutyrelation", new QFilter[]{orgFiter});// bos_org_dutyrelation
        if (!isExisitsDuty) {
            orgDuty = this.getOrgDutyRelationObj(orgId, dutyId);// bos_org_dutyrelation
        } else {
            // The statement is built with String.format from two longs and ends with a separator.
            // When the duty record is new, sql stays empty and no statement runs.
            sql.append(String.format("update t_org_dutyrelation set FORGDUTYID=%d where FORGID=%d", dutyId, orgId)).append(" ; ");
        }
        // 在一个事务中实现关系的新增
        try (TXHandle handle = TX.required()) {
            // Any exception from the saves or the SQL marks the transaction handle for rollback
            // and is not rethrown, so it does not propagate out of this method.
            try {
                this.saveOrgRelation(orgDuty, orgRelation, sql.toString());
            } catch (Exception ex) {
                handle.markRollback();
            }
        }
    }


    private void saveOrgRelation(DynamicObject orgDuty, DynamicObject orgRelation, String sql) {

        // A null object means the record already exists and needs no insert; an empty sql means
        // there is no update to run.
        if (orgDuty != null) {
            SaveServiceHelper.save(new DynamicObject[]{orgDuty});
        }
        if (orgRelation != null) {
            SaveServiceHelper.save(new DynamicObject[]{orgRelation});
        }
        if (sql.length() > 0) {
            // The update runs on the database route of the bos_org_structure entity type.
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("bos_org_structure");
            String dbRouteKey = entityType.getDBRouteKey();
            DBRoute dbRoute = DBRoute.of(dbRouteKey);
            DB.execute(dbRoute, sql);
        }
        // 删除缓存
        CacheManager.removeCache("bos_org");
        CacheManager.removeCache("bos_org_structure");
    }

    /**
     * 获取组织身份关系新增对象
     */
    private DynamicObject getOrgDutyRelationObj(long orgId, long dutyId) {
        DynamicObject orgDuty = BusinessDataServiceHelper.newDynamicObject("bos_org_dutyrelation");
        orgDuty.set("org", orgId);
        orgDuty.set("orgduty", dutyId);// 行政身份
        OrgViewUtils.genCommonField(orgDuty, true);
        return orgDuty;
    }

    private DynamicObject getOrgRelationObj(long orgId) {
        DynamicObject orgRelation = null;
        // Returns null when a relation with this type already exists from org 100000 to orgId.
        // Otherwise it returns a new, unsaved record holding those three values.
        QFilter typerelationFilter = new QFilter("typerelation", "=", 585511977942548480L);// 行政组织关系
        QFilter fromorgFilter = new QFilter("fromorg", "=", 100000L);
        QFilter toorgFilter = new QFilter("toorg", "=", orgId);
        QFilter[] filters = new QFilter[]{typerelationFilter, fromorgFilter, toorgFilter};
        boolean isEixistsRelation = QueryServiceHelper.exists("bos_org_orgrelation", filters);
        if (!isEixistsRelation) {
            orgRelation = BusinessDataServiceHelper.newDynamicObject("bos_org_orgrelation");// bos_org_orgrelation
            orgRelation.set("typerelation", 585511977942548480L);// 行政组织关系
            orgRelation.set("toorg", orgId);
            orgRelation.set("fromorg", 100000L);
        }
        return orgRelation;
    }

}
