/*
 * Handles a log of org and user assignments to common roles. It parses the before and after images
 * into LogRoleAssignOrgUser and leaves both the dimension-user comparison and the detail writing
 * to LogDimUser. It then saves the affected users from the after image and marks the log done. Any
 * failure is logged and its message stored as the log status.
 */
package kd.bos.permission.log.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.log.model.LogDimUser;
import kd.bos.permission.log.model.LogRoleAssignOrgUser;
import kd.bos.permission.log.service.GenDiffService;

/**
 * @Description 基础权限组批量分配用户组织的差异日志处理
 */
public class CommonRoleAssignOrgUserLogDiffHandler implements PermLogDiffHandler {

    private static Log log = LogFactory.getLog(CommonRoleAssignOrgUserLogDiffHandler.class);

    public CommonRoleAssignOrgUserLogDiffHandler() {}

    @Override
    public void genLogDiff(Long fid, String preImage, String afterImage) {
        try {
            LogRoleAssignOrgUser pre = new ObjectMapper().readValue(preImage, LogRoleAssignOrgUser.class);
            LogRoleAssignOrgUser after = new ObjectMapper().readValue(afterImage, LogRoleAssignOrgUser.class);
            saveDiffDetail(fid, pre, after);
            // 保存影响用户
            saveInfluenceUser(fid, after.getAffectUserList());
            // 更新差异日志为已生成状态, 权限日志处理完成
            GenDiffService.updateHasGenDiff(fid, "success");
        } catch (Exception e) {
            log.error("CommonRoleAssignOrgUserLogDiffHandler.genLogDiff error", e);
            // 更新差异日志为不可继续生成状态,权限日志处理完成
            GenDiffService.updateHasGenDiff(fid, e.getMessage());
        }
    }

    /**
     * 生成差异明细
     * 
     * @param fid
     * @param pre
     * @param after
     */
    private void saveDiffDetail(Long fid, LogRoleAssignOrgUser pre, LogRoleAssignOrgUser after) {
        // There is no try block here, so a failure in the comparison propagates straight to
        // genLogDiff. There it becomes the stored status, and the affected users are not saved.
        LogDimUser.logCompareMutiThread(fid, pre.getDimUserList(), after.getDimUserList());
    }

}
