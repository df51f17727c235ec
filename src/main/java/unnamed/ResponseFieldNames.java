/*
 * Holds the four key names used to read fields from an activation response. Each starts from a
 * built-in default and can be replaced through its setter.
 */
package unnamed;

/**
 * The names of the activation response fields: server time, XFAD, return code and message.
 */
public final class ResponseFieldNames {
    /**
     * These defaults apply until a setter runs. A setter may store any string, including null,
     * with no check.
     */
    private String serverTime = "SERVERTIME";
    private String xfad = "XFAD";
    private String retCode = "RETCODE";
    private String message = "MESSAGE";

    /**
     * Each getter named with Key returns the field written by the setter of the same stem.
     */
    public final String getServerTimeKey() {
        return this.serverTime;
    }

    public final void setServerTime(String serverTime) {
        this.serverTime = serverTime;
    }

    public final String getXfadKey() {
        return this.xfad;
    }

    public final void setXfad(String xfad) {
        this.xfad = xfad;
    }

    public final String getReturnCodeKey() {
        return this.retCode;
    }

    public final void setRetCode(String retCode) {
        this.retCode = retCode;
    }

    public final String getMessageKey() {
        return this.message;
    }

    public final void setMessage(String message) {
        this.message = message;
    }
}
