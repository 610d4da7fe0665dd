// Stand-in for the platform: the application log service; each entry is a row of t_host_applog, with the acting user and time.
package kd.bos.host;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

public class AppLogs implements ILogService {
    @Override
    public void addLog(AppLogInfo info) {
        DB.execute(DBRoute.log, "INSERT INTO t_host_applog (fid, fbizappid, fbizobjid, fopname, fopdescription, fuserid, foptime) VALUES (?, ?, ?, ?, ?, ?, ?)",
                new Object[] {DB.genGlobalLongId(), info.getBizAppID(), info.getBizObjID(), info.getOpName(), info.getOpDescription(),
                        RequestContext.get().getUserId(), new Date()});
    }
}
