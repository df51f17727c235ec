/*
 * Stores how the offline post-activation result is shown. The response pattern has an enabled flag
 * that gates what its getter returns; the host code pattern and its flag are stored the same way
 * but only through setters.
 */
package unnamed;

/**
 * Offline post-activation: how the response and host code are shown.
 */
public final class OfflinePostActivation {
    private boolean displaySerialNumber;
    private boolean responsePatternEnabled;
    private String responsePattern;
    /**
     * Kept apart from hostCodePattern; nothing in this class combines the flag with the pattern.
     */
    private boolean hostCodePatternEnabled;
    private String hostCodePattern;
    private boolean centered;

    public final boolean isDisplaySerialNumber() {
        return this.displaySerialNumber;
    }

    public final void setDisplaySerialNumber(boolean displaySerialNumber) {
        this.displaySerialNumber = displaySerialNumber;
    }

    public final void setResponsePatternEnabled(boolean responsePatternEnabled) {
        this.responsePatternEnabled = responsePatternEnabled;
    }

    /** The pattern the response is shown in, or null when none is configured. */
    public final String getResponsePattern() {
        // Both fields are read at call time, so the setters may run in any order. For example,
        // after setResponsePattern("x") with the flag still false, its default, this returns null;
        // after setResponsePatternEnabled(true) it returns "x".
        return this.responsePatternEnabled ? this.responsePattern : null;
    }

    public final void setResponsePattern(String responsePattern) {
        this.responsePattern = responsePattern;
    }

    public final void setHostCodePatternEnabled(boolean hostCodePatternEnabled) {
        this.hostCodePatternEnabled = hostCodePatternEnabled;
    }

    public final void setHostCodePattern(String hostCodePattern) {
        this.hostCodePattern = hostCodePattern;
    }

    public final boolean isCentered() {
        return this.centered;
    }

    public final void setCentered(boolean centered) {
        this.centered = centered;
    }
}
