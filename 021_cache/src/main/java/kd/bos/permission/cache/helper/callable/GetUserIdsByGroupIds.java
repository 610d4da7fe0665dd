/*
 * Callable that runs UserGroupHelper.getUserIdsByGroupIds for a set of group ids, logs any failure
 * and rethrows it as a KDBizException with code "0". Unlike GetUserByIds, it signals no latch.
 */
package kd.bos.permission.cache.helper.callable;

import java.util.Set;
import java.util.concurrent.Callable;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.UserGroupHelper;

public class GetUserIdsByGroupIds implements Callable {

	private static Log logger = LogFactory.getLog(GetUserIdsByGroupIds.class);

	private Set<Long> userGroupdIdSet;

	public GetUserIdsByGroupIds(Set<Long> userGroupdIdSet) {
		this.userGroupdIdSet = userGroupdIdSet;
	}

	@Override
	public Object call() throws Exception {
		try {
			return UserGroupHelper.getUserIdsByGroupIds(userGroupdIdSet);
		} catch (Exception e) {
			logger.error("GetUserIdsByGroupIds.call error.", e);
			// The caught exception goes only to the log; the thrown one does not carry it.
			throw new KDBizException(new ErrorCode("0", "GetUserIdsByGroupIds.call error."));
		}
	}
}
