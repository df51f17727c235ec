/*
 * Holds the configuration of one secure-channel action as plain fields, each set through its own
 * setter. The only logic is in getResponsePattern, which hides the stored pattern unless the
 * enabled flag is set, so the pattern and its flag can be set in either order.
 */
package unnamed;

/**
 * The secure-channel action: the activation it belongs to, code format, response pattern, timeout
 * and score flag.
 */
public final class SecureChannelAction extends ViewSpec {
    private ActionList parent;
    private String activationId;
    private String id;
    private int imageFormat;
    private boolean responsePatternEnabled;
    private String responsePattern;
    private int timeout;
    private boolean generateResponseWithScore;

    public final void setParent(ActionList parent) {
        this.parent = parent;
    }

    /**
     * Returns the activation id stored by setActivationId; there is no separate request-name
     * field.
     */
    public final String getTdsRequestName() {
        return this.activationId;
    }

    public final void setActivationId(String activationId) {
        this.activationId = activationId;
    }

    public final String getId() {
        return this.id;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final int getImageFormat() {
        return this.imageFormat;
    }

    public final void setImageFormat(int imageFormat) {
        this.imageFormat = imageFormat;
    }

    public final void setResponsePatternEnabled(boolean responsePatternEnabled) {
        this.responsePatternEnabled = responsePatternEnabled;
    }

    /** The pattern the response is shown in, or null when none is configured. */
    public final String getResponsePattern() {
        // Example: with a pattern stored but the flag left at its default false, callers get null.
        return this.responsePatternEnabled ? this.responsePattern : null;
    }

    public final void setResponsePattern(String responsePattern) {
        this.responsePattern = responsePattern;
    }

    public final int getTimeout() {
        return this.timeout;
    }

    public final void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Reports the flag set by setGenerateResponseWithScore; both names refer to the same field.
     */
    public final boolean isLocationEnabled() {
        return this.generateResponseWithScore;
    }

    public final void setGenerateResponseWithScore(boolean generateResponseWithScore) {
        this.generateResponseWithScore = generateResponseWithScore;
    }
}
