/**
 * Used by the accounting classes to indicate the presence of internal accounting error
 */
public class AccountingException extends Exception {
    /**
     * Accounting exception.
     */
    public AccountingException() {
    }

    public AccountingException(String s) {
        super(s);
    }

    /**
     * Keeps the underlying cause, so its stack trace stays attached to the accounting error.
     */
    public AccountingException(String message, Throwable cause) {
        super(message, cause);
    }

    public AccountingException(Throwable cause) {
        super(cause);
    }
}
