package unnamed;

/**
 * Offline post-activation: how the response and host code are shown.
 */
public final class OfflinePostActivation {
    private boolean displaySerialNumber;
    private boolean responsePatternEnabled;
    private String responsePattern;
    private boolean hostCodePatternEnabled;
    private String hostCodePattern;
    private boolean centered;

    public final boolean isDisplaySerialNumber() {
        return this.displaySerialNumber;
    }

    public final void setDisplaySerialNumber(boolean displaySerialNumber) {
        this.displaySerialNumber = displaySerialNumber;
    }

    public final boolean isResponsePatternEnabled() {
        return this.responsePatternEnabled;
    }

    public final void setResponsePatternEnabled(boolean responsePatternEnabled) {
        this.responsePatternEnabled = responsePatternEnabled;
    }

    public final String getResponsePattern() {
        return this.responsePattern;
    }

    public final void setResponsePattern(String responsePattern) {
        this.responsePattern = responsePattern;
    }

    public final boolean isHostCodePatternEnabled() {
        return this.hostCodePatternEnabled;
    }

    public final void setHostCodePatternEnabled(boolean hostCodePatternEnabled) {
        this.hostCodePatternEnabled = hostCodePatternEnabled;
    }

    public final String getHostCodePattern() {
        return this.hostCodePattern;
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
