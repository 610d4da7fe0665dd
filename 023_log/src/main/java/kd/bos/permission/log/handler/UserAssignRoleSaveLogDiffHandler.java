/*
 * Turns a role-assignment save log's before and after JSON images into stored diff rows and an
 * affected-user record, then stamps the log entry with an outcome. genLogDiff parses both images
 * and runs saveDiffDetail for the role and dimension-distribution comparisons. It then saves the
 * after image's affected users and writes "success" last, so that status appears only when every
 * step finished.
 */
package kd.bos.permission.log.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.log.model.LogDimDis;
import kd.bos.permission.log.model.LogDimRole;
import kd.bos.permission.log.model.LogUserAsignRole;
import kd.bos.permission.log.service.GenDiffService;

public class UserAssignRoleSaveLogDiffHandler implements PermLogDiffHandler {

    private static Log log = LogFactory.getLog(UserAssignRoleSaveLogDiffHandler.class);

    public UserAssignRoleSaveLogDiffHandler() {
    }


    @Override
    public void genLogDiff(Long fid, String preImage, String afterImage) {
        // Every exception stops here, so callers never see a failure; the status written in the
        // catch, holding the exception message, is the only trace besides the error log.
        try {
            ObjectMapper objMapper = new ObjectMapper();
            LogUserAsignRole pre = objMapper.readValue(preImage, LogUserAsignRole.class);
            LogUserAsignRole after = objMapper.readValue(afterImage, LogUserAsignRole.class);
            this.saveDiffDetail(fid, pre, after);
            this.saveInfluenceUser(fid, after.getAffectUserList());
            GenDiffService.updateHasGenDiff(fid, "success");

        } catch (Exception e) {
            log.error("UserAssignRoleSaveLogDiffHandler.genLogDiff error", e);
            GenDiffService.updateHasGenDiff(fid, e.getMessage());
        }
    }

    /**
     * Role entries are compared before dimension-distribution entries; if the first comparison
     * throws, the second never runs, and the cause is rethrown as a KDBizException carrying the
     * original message so genLogDiff stores it as the status.
     */
    private void saveDiffDetail(Long fid, LogUserAsignRole pre, LogUserAsignRole after) {
        try {
            List<LogDimRole> preDimRoleList = pre.getDimRoleList();
            List<LogDimRole> afterDimRoleList = after.getDimRoleList();
            LogDimRole.logCompareMutiThread(fid, preDimRoleList, afterDimRoleList);

            List<LogDimDis> preDimDisList = pre.getDimDisList();
            List<LogDimDis> afterDimDisList = after.getDimDisList();
            LogDimDis.logCompareMutiThread(fid, preDimDisList, afterDimDisList);

        } catch (Exception ex) {
            log.error("UserAssignRoleSaveLogDiffHandler.saveDiffDetail error,", ex);
            throw new KDBizException(new ErrorCode("0", ex.getMessage()));
        }

    }

}
