package kd.bos.coderule.handler;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Runs transactionProcess in a transaction (joining the caller's one when there is one). A failure
 * marks it for rollback and goes to doError, which by default logs it and throws a KDBizException
 * with the handler's message.
 */
public abstract class TransactionHandler {

	private static final Log logger = LogFactory.getLog(TransactionHandler.class);

	private final String errorMessage;

	public TransactionHandler(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void process() {
		// TX.required joins an open transaction, so markRollback there also rolls back the
		// caller's work.
		try (TXHandle tx = TX.required()) {
			try {
				transactionProcess();
			} catch (Exception e) {
				tx.markRollback();
				// If an override of doError does not throw, process returns normally and the
				// transaction stays marked for rollback.
				doError(e);
			}
		}
	}

	protected abstract void transactionProcess();

	protected void doError(Exception e) {
		logger.error(errorMessage, e);
		// Example: errorMessage "save failed" and cause "x" give the message "save failed: x".
		throw new KDBizException(e, new ErrorCode("ERRCODE_CODERULE_VALIDATE_NUMBER", errorMessage + ": " + e.getMessage()));
	}
}
