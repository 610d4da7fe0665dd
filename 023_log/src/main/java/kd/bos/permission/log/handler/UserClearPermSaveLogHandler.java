/*
 * Records which users were affected when permissions are cleared: only the after image is parsed,
 * its affected-user list goes to the inherited saveInfluenceUser, and the log entry is then marked
 * "success".
 */
package kd.bos.permission.log.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.log.model.LogUserClearPermSave;
import kd.bos.permission.log.service.GenDiffService;

public class UserClearPermSaveLogHandler implements PermLogDiffHandler {

    private static Log log = LogFactory.getLog(UserClearPermSaveLogHandler.class);

    public UserClearPermSaveLogHandler() {
    }


    @Override
    public void genLogDiff(Long fid, String preImage, String afterImage) {
        // A parse or save failure is logged and its message is stored as the log entry's status
        // instead of "success"; nothing propagates to the caller.
        try {
            ObjectMapper objMapper = new ObjectMapper();
            LogUserClearPermSave after = objMapper.readValue(afterImage, LogUserClearPermSave.class);
            this.saveInfluenceUser(fid, after.getAffectUserList());
            GenDiffService.updateHasGenDiff(fid, "success");

        } catch (Exception e) {
            log.error("UserClearPermSaveLogHandler.genLogDiff error", e);
            GenDiffService.updateHasGenDiff(fid, e.getMessage());
        }
    }

}
