/*
 * Message shown to the user, built either from an ActivationException, taking its message, its
 * cause and its code as detail, or from message and detail text. It starts unacknowledged and not
 * retryable; acknowledge sets the flag for good, while retryable may be changed at any time.
 */
package unnamed;

public final class StatusMessage
{
    private boolean retryable;
    private Throwable cause;
    private final String message;
    private boolean acknowledged;
    private String detail;
    
    public StatusMessage(final ActivationException ex) {
        message = ex.getMessage();
        // With the two-string constructor the cause stays null.
        cause = ex.getCause();
        detail = ex.getCode();
    }

    public StatusMessage(final String message, final String detail) {
        this.message = message;
        acknowledged = false;
        retryable = false;
        this.detail = detail;
    }

    public final String getMessage() {
        return message;
    }

    public final void acknowledge(final boolean b) {
        acknowledged = true;
    }

    public final boolean isAcknowledged() {
        return acknowledged;
    }

    public final Throwable getCause() {
        return cause;
    }

    public final String getDetail() {
        return detail;
    }

    public final boolean isRetryable() {
        return retryable;
    }

    public final void setRetryable(final boolean retryable) {
        this.retryable = retryable;
    }

}
