/*
 * Stores the outcome of a permission-copy save: one row per copy-target user in
 * t_perm_log_copytaruser, plus the affected users, then a status on the log entry. Only the after
 * image is parsed. saveDetail builds a parameterized insert and sends all rows in batches to the
 * log database. Any failure is caught in genLogDiff, where its message becomes the stored status.
 */
package kd.bos.permission.log.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.log.model.LogCopyTarUser;
import kd.bos.permission.log.model.LogUserCopyPermSave;
import kd.bos.permission.log.service.GenDiffService;

public class UserCopyPermSaveLogHandler implements PermLogDiffHandler {

    private static Log log = LogFactory.getLog(UserCopyPermSaveLogHandler.class);

    public UserCopyPermSaveLogHandler() {
    }


    @Override
    public void genLogDiff(Long fid, String preImage, String afterImage) {
        try {
            ObjectMapper objMapper = new ObjectMapper();
            LogUserCopyPermSave after = objMapper.readValue(afterImage, LogUserCopyPermSave.class);
            // Target-user rows are written before affected users; if saveDetail throws,
            // saveInfluenceUser is skipped and the status becomes the error message.
            this.saveDetail(fid, after);
            this.saveInfluenceUser(fid, after.getAffectUserList());
            GenDiffService.updateHasGenDiff(fid, "success");

        } catch (Exception e) {
            log.error("UserCopyPermSaveLogHandler.genLogDiff error", e);
            GenDiffService.updateHasGenDiff(fid, e.getMessage());
        }
    }

    private void saveDetail(Long fid, LogUserCopyPermSave after) {
        List<LogCopyTarUser> tarUserList = after.getTarUserList();
        // With no target users nothing is inserted, yet the caller still saves affected users and
        // marks success.
        if (CollectionUtils.isEmpty(tarUserList)) {
            return;
        }

        try {
            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_copytaruser");
            sb.append("(fid, fperm_logid, fuser_id, fname, fnumber, fuser_name, fop_desc, fcreate_time)");
            sb.append(" values(?,?,?,?,?,?,?,?)");

            // One id per row is generated up front, so ids[i] pairs with tarUserList.get(i); for
            // example three target users give genLongIds(3) and three parameter arrays.
            int size = tarUserList.size();
            long[] ids = ID.genLongIds(size);
            List<Object[]> paramList = new ArrayList<Object[]>(size);
            // Taken once before the loop, so every row from this log shares the same creation
            // time.
            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj = null;
            for (int i = 0; i < size; i++) {
                LogCopyTarUser one = tarUserList.get(i);
                // Each text field passes through the inherited nullAbleStr before binding.
                String trueName = nullAbleStr(one.getTrueName());
                String userNumber = nullAbleStr(one.getUserNumber());
                String userName = nullAbleStr(one.getUserName());
                String opDesc = nullAbleStr(one.getOpDesc());
                // Element order must match the eight columns of the insert: new row id, log id,
                // user id, the four text values, then the timestamp.
                obj = new Object[]{ids[i], fid, one.getUserId(), trueName, userNumber, userName, opDesc, curTime};
                paramList.add(obj);
            }
            // Rows go to the log database route, submitted in batches sized by
            // PermHelperConst.SQL_INSERT_BATCH_NUM_5000.
            SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log);


        } catch (Exception e) {
            log.error("UserCopyPermSaveLogHandler.saveDetail error,", e);
            // Wrapping keeps the original message, which genLogDiff then writes as the status.
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }

    }

}
