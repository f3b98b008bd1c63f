/*
 * Unchecked exception that JDBCExecutor.execute uses to carry any task failure as its cause, so
 * callers need not declare a checked exception.
 */
package de.brilaro.core.jdbc;

public class SQLRuntimeException extends RuntimeException {
    private static final long serialVersionUID = -7439473194347931743L;

    public SQLRuntimeException() {
        super();
    }

    public SQLRuntimeException(
        String message,
        Throwable cause
    ) {
        super(message, cause);
    }

    public SQLRuntimeException(String message) {
        super(message);
    }

    public SQLRuntimeException(Throwable cause) {
        super(cause);
    }
}
