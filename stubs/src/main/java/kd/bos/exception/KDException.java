// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(message(errorCode, args), cause(args));
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(message(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static Throwable cause(Object[] args) {
        return args != null && args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
    }

    private static String message(ErrorCode errorCode, Object[] args) {
        String msg = errorCode == null ? null : errorCode.getMessage();
        if (msg != null && args != null && args.length > 0 && msg.contains("%")) {
            try {
                return String.format(msg, args);
            } catch (RuntimeException e) {
                return msg;
            }
        }
        return msg;
    }
}
