// Stand-in for the platform: an error with an error code; its message is the code's pattern filled with the arguments.
package kd.bos.exception;

/**
 * The message is the code's pattern filled by String.format; no arguments, or arguments the
 * pattern rejects, leave the pattern unfilled.
 */
public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("", message);
    }

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    private static String format(ErrorCode code, Object... args) {
        String m = code == null ? null : code.getMessage();
        if (m == null || args == null || args.length == 0) {
            return m;
        }
        try {
            return String.format(m, args);
        } catch (java.util.IllegalFormatException e) {
            return m;
        }
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
