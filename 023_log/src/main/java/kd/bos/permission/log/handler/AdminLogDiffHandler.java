/*
 * Handles the diff step for an admin save log. It parses only the after image into LogAdminSave,
 * records its affected users through the inherited saveInfluenceUser, and marks log entry fid as
 * "success", or with the exception message if parsing or recording fails.
 */
package kd.bos.permission.log.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.log.model.LogAdminSave;
import kd.bos.permission.log.service.GenDiffService;

public class AdminLogDiffHandler implements PermLogDiffHandler {

	private static Log log = LogFactory.getLog(AdminLogDiffHandler.class);

	@Override
	public void genLogDiff(Long fid, String preImage, String afterImage) {
		try {
			LogAdminSave after = new ObjectMapper().readValue(afterImage, LogAdminSave.class);
			this.saveInfluenceUser(fid, after.getAffectUserList());
			GenDiffService.updateHasGenDiff(fid, "success");
		} catch (Exception e) {
			log.error("AdminLogDiffHandler.genLogDiff error", e);
			GenDiffService.updateHasGenDiff(fid, e.getMessage());
		}
	}
}
