/*
 * Contract for handlers that turn a log entry's before and after snapshots into diff rows. Each
 * implementation supplies genLogDiff, and the default methods provide the shared affected-user
 * insert and the null-to-empty text helper that the implementations use.
 */
package kd.bos.permission.log.handler;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.SqlUtil;

public interface PermLogDiffHandler {

    /**
     * As an interface field this is implicitly public, static and final; an implementation that
     * declares its own log field hides it.
     */
    Log log = LogFactory.getLog(PermLogDiffHandler.class);

    void genLogDiff(Long fid, String preImage, String afterImage);

    /**
     * Writes one row to t_perm_log_user for each entry in the list, keyed to the log id fid. A
     * null or empty list writes nothing, and duplicate users are not filtered, so each one gets
     * its own row. Failures are logged and rethrown as KDBizException.
     */
    default void saveInfluenceUser(Long fid, List<User> userList) {
        try {
            if (CollectionUtils.isEmpty(userList)) {
                return;
            }

            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_user");
            sb.append("(fid, fperm_logid, fuser_id, fname, fnumber, fuser_name, fphone, femail, fremark, fcreate_time)");
            sb.append(" values(?,?,?,?,?,?,?,?,?,?)");

            int size = userList.size();
            // Generated ids are paired with users by index.
            long[] ids = ID.genLongIds(size);
            List<Object[]> paramList = new ArrayList<>(size);
            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj = null;
            for (int i = 0; i < size; i++) {
                User one = userList.get(i);

                String fremark = nullAbleStr(one.getFremark());
                String ftruename = nullAbleStr(one.getFtruename());
                String fnumber = nullAbleStr(one.getFnumber());
                String fusername = nullAbleStr(one.getFusername());
                String fphone = nullAbleStr(one.getFphone());
                String femail = nullAbleStr(one.getFemail());

                // The user's own id from getFid() goes to fuser_id, while the method's fid
                // parameter goes to fperm_logid.
                obj = new Object[]{ids[i], fid, one.getFid(), ftruename, fnumber, fusername, fphone, femail, fremark, curTime};
                paramList.add(obj);
            }
            SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log);
        } catch (Exception e) {
            log.error("PermLogDiffHandler.saveInfluenceUser tx error,", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * Returns "" for null and any other value unchanged, including an empty string.
     */
    default String nullAbleStr(String str) {
        return Optional.ofNullable(str).orElse("");
    }

}
