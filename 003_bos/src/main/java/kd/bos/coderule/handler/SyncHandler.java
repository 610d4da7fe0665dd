package kd.bos.coderule.handler;

import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Runs syncProcess while holding the distributed lock of the given key, so that only one caller at
 * a time works on the same rule and sort item (or the same generator key).
 */
public abstract class SyncHandler {

	private static final Log logger = LogFactory.getLog(SyncHandler.class);

	private final String lockKey;

	private final String codeRuleName;

	private final String codeRuleId;

	public SyncHandler(String lockKey) {
		this(lockKey, null, null);
	}

	public SyncHandler(String lockKey, String codeRuleName, String codeRuleId) {
		this.lockKey = lockKey;
		this.codeRuleName = codeRuleName;
		this.codeRuleId = codeRuleId;
	}

	public void process() {
		try (DLock dLock = DLock.create(lockKey)) {
			// The lock is taken before the inner try, so a failing lock() is not followed by
			// unlock(). The outer try still closes the lock.
			dLock.lock();
			try {
				if (codeRuleId != null) {
					// Logged only when a rule id was given. The one-argument constructor leaves it
					// null.
					logger.info("SyncHandler: 编码规则 " + codeRuleName + " (" + codeRuleId + ") 获得锁 " + lockKey);
				}
				// All three steps run under the lock. A throw from any of them skips the steps
				// after it but still releases the lock.
				beforeSyncProcess();
				syncProcess();
				afterSyncProcess();
			} finally {
				dLock.unlock();
			}
		}
	}

	protected abstract void syncProcess();

	protected void beforeSyncProcess() {
	}

	protected void afterSyncProcess() {
	}
}
