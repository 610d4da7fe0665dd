// Stand-in for the platform: the message centre; a sent message is kept (t_host_message) for each receiver.
package kd.bos.servicehelper.workflow;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    /** Sends the message to its receivers; the message's id. */
    public static Long sendMessage(MessageInfo info) {
        long id = DB.genGlobalLongId();
        for (Long userId : info.getUserIds()) {
            DB.execute(DBRoute.basedata, "INSERT INTO t_host_message (fid, fuserid, ftitle, fcontent, ftype, fentitynumber, fcontenturl) VALUES (?, ?, ?, ?, ?, ?, ?)",
                    new Object[] {DB.genGlobalLongId(), userId, info.getTitle(), info.getContent(), info.getType(), info.getEntityNumber(), info.getContentUrl()});
        }
        return id;
    }
}
