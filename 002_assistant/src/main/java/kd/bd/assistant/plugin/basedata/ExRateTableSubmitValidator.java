/*
 * Checks exchange-rate tables on submit, first for required fields and then for group-wide
 * uniqueness of code and name. For each entity, validate writes one line per blank required
 * property into a fresh builder. If any lines were written, it reports them and skips the database
 * check. Otherwise it queries T_BD_EXRATETABLE for rows whose fnumber or fname matches and reports
 * a duplicate when a row other than the entity's own is found.
 */
package kd.bd.assistant.plugin.basedata;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 提交操作校验器
 * 
 */
public class ExRateTableSubmitValidator extends AbstractValidator {

    /**
     * Maps each property key to its localized display label. It is filled once in the constructor
     * and only read in validate. Because it is a HashMap, the blank-field lines in a message do
     * not follow insertion order.
     */
    private Map<String, String> notNullPropMap = new HashMap<>();
    private static final String BOS_BD_OPPLUGIN = "bos-bd-opplugin";

    public ExRateTableSubmitValidator() {
        super();
        // 定义非空属性,key属性名称，value属性显示值
        notNullPropMap.put("billno",ResManager.loadKDString("编码","ExRateTableSubmitValidator_0",BOS_BD_OPPLUGIN,new Object[0]));
        notNullPropMap.put("bilname",ResManager.loadKDString("名称","ExRateTableSubmitValidator_1",BOS_BD_OPPLUGIN,new Object[0]));
        notNullPropMap.put("cur_Id",ResManager.loadKDString("基准货币","ExRateTableSubmitValidator_2",BOS_BD_OPPLUGIN,new Object[0]));
    }

    @Override
    public void validate() {

        // 服务端遍历每条数据
        for (ExtendedDataEntity dataEntity : dataEntities) {
            StringBuilder errorMsg = new StringBuilder();
            // 非空验证
            for (Map.Entry<String, String> entry : notNullPropMap.entrySet()) {
                String propName = entry.getKey();
                Object propObj = dataEntity.getObjectByName(propName);
                // A blank string such as spaces counts as empty, just as null does; non-string
                // values are only checked for null. Example: billno "" and bilname null give two
                // lines, each label followed by the not-allowed-empty text.
                if ((propObj instanceof String && StringUtils.isBlank(propObj)) || propObj == null) {
                    String propAlias = entry.getValue();
                    errorMsg.append(propAlias)
                            .append(ResManager.loadKDString("不允许为空\n\r","ExRateTableSubmitValidator_3",
                                    BOS_BD_OPPLUGIN,new Object[0]));
                }
            }
            // The duplicate query runs only when every required field is present, so one entity
            // never gets both kinds of message from one submit.
            if (errorMsg.length() > 0) {
                this.addMessage(dataEntity, errorMsg.toString());
            } else {
                Object _billno = dataEntity.getObjectByName("billno");
                Object _bilname = dataEntity.getObjectByName("bilname");
                // 验证数据库中是否存在相同数据
                SqlParameter numberParam = new SqlParameter(":FNUMBER", 12, _billno);
                SqlParameter nameParam = new SqlParameter(":FNAME", 12, _bilname);
                // The OR means a clash on the code alone or on the name alone is enough; both
                // parameters bind as VARCHAR (type 12).
                String sql = "select t.fid as fid from T_BD_EXRATETABLE t where t.fnumber=? or t.fname = ?";
                Object pkValue = dataEntity.getDataEntity().getPkValue();
                // Null for a record with no key yet; in that case any matching row counts as a
                // clash, because no fid can equal null.
                final String selfId = pkValue == null ? null : String.valueOf(pkValue);
                String exrateTableId = DB.query(DBRoute.basedata, sql, new SqlParameter[] {numberParam, nameParam}, new ResultSetHandler<String>() {
                    @Override
                    public String handle(ResultSet rs) {
                        String fid = null;
                        try {
                            // The record's own row is skipped. A null result means no clash.
                            while (rs.next()) {
                                fid = rs.getString("fid");
                                if (fid != null && !fid.equals(selfId)) {
                                    return fid;
                                }
                            }
                            return null;
                        } catch (SQLException e) {
                            throw new KDException(e, BosErrorCode.sQL, String.format("Error:%s", e.getMessage()));
                        }
                    }
                });
                // The message names both the submitted code and the submitted name, since the
                // handler returns only an id and not which column matched.
                if (exrateTableId != null) {
                    errorMsg.append(ResManager.loadKDString("汇率表全集团唯一，编码","ExRateTableSubmitValidator_4",
                            BOS_BD_OPPLUGIN,new Object[0])).append(_billno)
                            .append(ResManager.loadKDString("或名称","ExRateTableSubmitValidator_5",BOS_BD_OPPLUGIN,
                            new Object[0]))
                            .append(_bilname).append(ResManager.loadKDString("重复！\n\r","ExRateTableSubmitValidator_6",
                                    BOS_BD_OPPLUGIN,new Object[0]));
                    this.addMessage(dataEntity, errorMsg.toString());
                }
            }
        }

    }
}
