/*
 * Blocks deletion of exchange-rate tables that are still in use or that another organization
 * created. validate looks up the current user's default organization once. For each entity it
 * first calls isQuote, which queries T_BD_ExRate for any rate row pointing at the table. Only when
 * no such row exists does it compare the entity's orgid_id with that organization.
 */
package kd.bd.assistant.plugin.basedata;

import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bd.assistant.plugin.util.BaseDataUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.util.StringUtils;

/**
 * 汇率表资料删除校验器
 * 
 */
public class ExRateTableDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        String currentUserID = RequestContext.get().getUserId();
        // Resolved once outside the loop, so every entity is compared with the same organization
        // id, matched by its string form.
        String orgId = BaseDataUtils.getUserDefaultOrgID(currentUserID);
        // 遍历每条数据
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Object tarOrgid = dataEntity.getObjectByName("orgid_id");
            Object pk = dataEntity.getBillPkId();
            // The usage check comes first, and the else-if means an in-use table from another
            // organization reports only the usage message. A null orgid_id skips the organization
            // check entirely.
            if (isQuote(pk)) {
                this.addMessage(dataEntity, ResManager.loadKDString("有汇率的汇率表资料不允许被删除！","ExRateTableDeleteValidator_0",
                        "bos-bd-opplugin",new Object[0]));
            } else if (tarOrgid != null && !tarOrgid.toString().equals(orgId)) {
                this.addMessage(dataEntity, ResManager.loadKDString("当前组织不能删除其它组织创建的汇率表资料!","ExRateTableDeleteValidator_1",
                        "bos-bd-opplugin",new Object[0]));
            }
        }
    }

    /**
     * 是否引用
     * 
     * @param billId
     * @return
     */
    private boolean isQuote(Object billId) {
        // Type code 12 is java.sql.Types.VARCHAR, so the table id is bound as a string.
        SqlParameter userParam = new SqlParameter(":fexctableid", 12, billId);
        String sql = "select fid from T_BD_ExRate where fexctableid=?";
        String recordSet = DB.query(DBRoute.basedata, sql, new SqlParameter[] {userParam}, new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet rs) {
                String fid = null;
                try {
                    // Walks every row and keeps the last fid; any non-empty result means at least
                    // one rate row references the table.
                    while (rs.next()) {
                        fid = rs.getString("fid");
                    }
                    return fid;
                } catch (SQLException e) {
                    throw new KDException(e, BosErrorCode.sQL, String.format("Error:%s", e.getMessage()));
                }
            }
        });
        if (!StringUtils.isEmpty(recordSet)) {
            return true;
        }
        return false;
    }
}
