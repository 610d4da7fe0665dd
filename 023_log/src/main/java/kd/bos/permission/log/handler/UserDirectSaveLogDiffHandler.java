/*
 * Produces the permission diff for a direct grant to a user by comparing the before and after JSON
 * images. saveDiffDetail compares function, field, data-rule and data-rule-property permissions
 * under the same log id. The after image's affected users are saved next, and the log entry gets
 * "success" or, on any failure, the exception message.
 */
package kd.bos.permission.log.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.log.model.LogDimField;
import kd.bos.permission.log.model.LogDimFunc;
import kd.bos.permission.log.model.LogDimNewDr;
import kd.bos.permission.log.model.LogDimNewDrPr;
import kd.bos.permission.log.model.LogUserDirectSave;
import kd.bos.permission.log.service.GenDiffService;

public class UserDirectSaveLogDiffHandler implements PermLogDiffHandler {

    private static Log log = LogFactory.getLog(UserDirectSaveLogDiffHandler.class);

    public UserDirectSaveLogDiffHandler() {
    }


    @Override
    public void genLogDiff(Long fid, String preImage, String afterImage) {
        // Failures from parsing or from saveDiffDetail end here: they are logged and their message
        // replaces "success" as the stored status.
        try {
            ObjectMapper objMapper = new ObjectMapper();
            LogUserDirectSave pre = objMapper.readValue(preImage, LogUserDirectSave.class);
            LogUserDirectSave after = objMapper.readValue(afterImage, LogUserDirectSave.class);
            this.saveDiffDetail(fid, pre, after);
            this.saveInfluenceUser(fid, after.getAffectUserList());
            GenDiffService.updateHasGenDiff(fid, "success");

        } catch (Exception e) {
            log.error("UserDirectSaveLogDiffHandler.genLogDiff error", e);
            GenDiffService.updateHasGenDiff(fid, e.getMessage());
        }
    }

    /**
     * Four comparisons run in a fixed order: function permissions, field permissions, data rules,
     * then data-rule properties. Each pairs the same list from the before and after images under
     * one log id. An exception in one skips the rest and is rethrown as a KDBizException with the
     * original message.
     */
    private void saveDiffDetail(Long fid, LogUserDirectSave pre, LogUserDirectSave after) {
        try {

            List<LogDimFunc> preFuncPermList = pre.getFuncPermList();
            List<LogDimFunc> afterFuncPermList = after.getFuncPermList();
            LogDimFunc.logCompareMutiThread(fid, preFuncPermList, afterFuncPermList);

            List<LogDimField> preFieldPermList = pre.getFiledPermList();
            List<LogDimField> afterFieldPermList = after.getFiledPermList();
            LogDimField.logCompareMutiThread(fid, preFieldPermList, afterFieldPermList);

            List<LogDimNewDr> preDRList = pre.getRuleList();
            List<LogDimNewDr> afterDRList = after.getRuleList();
            LogDimNewDr.logCompareMutiThread(fid, preDRList, afterDRList);

            List<LogDimNewDrPr> preDRPropList = pre.getPropList();
            List<LogDimNewDrPr> afterDRPropList = after.getPropList();
            LogDimNewDrPr.logCompareMutiThread(fid, preDRPropList, afterDRPropList);

        } catch (Exception ex) {
            log.error("UserDirectSaveLogDiffHandler.saveDiffDetail error,", ex);
            throw new KDBizException(new ErrorCode("0", ex.getMessage()));
        }
    }

}
