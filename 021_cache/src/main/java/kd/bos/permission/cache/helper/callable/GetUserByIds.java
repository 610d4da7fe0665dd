/*
 * Callable that runs UserHelper.getUserInfoByIds for one chunk of ids and one locale, then signals
 * a shared latch when it ends, whether it returns or throws.
 */
package kd.bos.permission.cache.helper.callable;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.UserHelper;

/**
 * Get user info by id
 */
public class GetUserByIds implements Callable {

	private static Log logger = LogFactory.getLog(GetUserByIds.class);

	private Set<Long> userIds;
	private CountDownLatch countDownLatch;
	private String langStr;

	public GetUserByIds(Set<Long> userIds, CountDownLatch countDownLatch,String langStr) {
		this.userIds = userIds;
		this.countDownLatch = countDownLatch;
		this.langStr = langStr;
	}

	@Override
	public Object call() throws Exception {
		try {
			return UserHelper.getUserInfoByIds(userIds,langStr);
		} catch (Exception e) {
			logger.error("GetUserByIds.call error.", e);
			throw new KDBizException(new ErrorCode("0", "GetUserByIds.call error."));
		} finally {
			// The latch is counted down in finally so that a failing chunk still releases the
			// caller's await; a null latch is allowed and skipped.
			if (null != countDownLatch) {
				countDownLatch.countDown();
			}
		}
	}
}
