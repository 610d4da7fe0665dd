// Stand-in for the platform: the platform's own error codes.
package kd.bos.exception;

/**
 * Shared error codes, each with a pattern taking one %s argument.
 */
public final class BosErrorCode {
    public static final ErrorCode sQL = new ErrorCode("bos.sql", "SQL error: %s");
    public static final ErrorCode beanNotOfRequiredType = new ErrorCode("bos.beanNotOfRequiredType", "%s");
    public static final ErrorCode openFileFailed = new ErrorCode("bos.openFileFailed", "%s");
    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "%s");

    private BosErrorCode() {
    }
}
