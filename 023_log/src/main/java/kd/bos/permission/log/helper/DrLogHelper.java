/*
 * Builds the JSON snapshot of one data rule that is written to the permission log. drEventImage
 * checks the rule ID, loads the rule's base info through getDrBaseInfo and, only for an
 * after-commit image, adds the users the rule affects, loaded through DrHelper and UserHelper. The
 * LogDrEvent is then serialized with Jackson. If anything fails, the exception message is returned
 * in place of JSON, so callers get a plain string either way.
 */
package kd.bos.permission.log.helper;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.DrHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.log.model.LogDrEvent;
import kd.bos.permission.log.model.LogDrInfo;
import kd.bos.util.StringUtils;

public class DrLogHelper
{
    private static Log log = LogFactory.getLog(DrLogHelper.class);

    /**
     * 数据规则事件影响人员以及详细事件
     * @param dataRuleId 数据规则ID
     */
    public static String drEventImage(Long dataRuleId, String langStr, boolean isAfterImage, String paramEntityNum)
    {
        LogDrEvent do_ = new LogDrEvent();
        try
        {
            // A null or zero ID yields the serialized empty event rather than an error.
            if (null == dataRuleId || 0L == dataRuleId)
            {
                log.info("DrLogHelper.drEventImage dataRuleId is empty, dataRuleId:{}, langStr:{}", dataRuleId, langStr);
                return new ObjectMapper().writeValueAsString(do_);
            }

            // region 构造数据规则基础信息
            LogDrInfo baseInfo = getDrBaseInfo(dataRuleId, langStr, paramEntityNum);
            if (null == baseInfo)
            {
                log.info("DrLogHelper.drEventImage baseInfo is empty, dataRuleId:{}, langStr:{}", dataRuleId, langStr);
                return new ObjectMapper().writeValueAsString(do_);
            }
            // endregion

            // 数据规则事件影响人员集合
            List<User> affectUserList = do_.getAffectUserList();

            // 如果是事务提交后的快照, 则需要设置影响人员集合
            if (isAfterImage)
            {
                // region 构造数据规则事件影响人员集合
                List<Long> userIdList = DrHelper.getUserIdList(dataRuleId);
                // Wrapping the IDs in a HashSet drops duplicate user IDs before the user details
                // are loaded.
                affectUserList.addAll(UserHelper.getUserListBySet(new HashSet<>(userIdList), langStr));
                // endregion
            }

            // 设置影响的基础信息
            do_.setBaseInfo(baseInfo);
            do_.setAffectUserList(affectUserList);

            return new ObjectMapper().writeValueAsString(do_);
        }
        catch (Exception e)
        {
            log.error("DrLogHelper.drEventImage error, dataRuleId:{}, langStr:{}", dataRuleId, langStr, e);
            // The caller receives the message text, not JSON, so anything parsing this result must
            // handle a non-JSON string.
            return e.getMessage();
        }
    }

    public static LogDrInfo getDrBaseInfo(Long dataRuleId, String langStr, String paramEntityNum)
    {
        StringBuilder sql = new StringBuilder();
        sql.append("select fentitynum, fnumber, fname,frule, fenable");
        sql.append(" from t_perm_datarule");
        sql.append(" where fid = ?");

        Object[] queryParams = { dataRuleId };
        // If no row matches, the handler still returns a LogDrInfo, with every field left unset;
        // if several rows matched, the last one would overwrite the earlier ones.
        return DB.query(DBRoute.basedata, sql.toString(), queryParams, new ResultSetHandler<LogDrInfo>()
        {
            @Override
            public LogDrInfo handle(ResultSet rs) throws SQLException
            {
                LogDrInfo one = new LogDrInfo();
                while (rs.next())
                {
                    // The entity name map is fetched inside the loop, once for each row read.
                    Map<String, String> entityNameMap = FormHelper.getAllEntityNameMap(langStr);
                    // A non-empty paramEntityNum overrides the entity number stored on the rule,
                    // and the display name is then looked up for that overriding value.
                    String entityId = StringUtils.isEmpty(paramEntityNum) ? rs.getString("fentitynum") : paramEntityNum;
                    one.setEntityId(entityId);
                    one.setEntityName(entityNameMap.get(entityId));

                    one.setDrNumber(rs.getString("fnumber"));
                    one.setDrName(rs.getString("fname"));
                    one.setRuleText(rs.getString("frule"));
                    one.setDrEnable(rs.getString("fenable"));
                }
                return one;
            }
        });
    }
}
