package unnamed;

public final class ExtendedCredential extends Credential {

    private final int timeoutSeconds;
    private final RgbaColor barColor;

    /**
     * Always built without a PIN, so isPinSet returns false.
     */
    public ExtendedCredential(final String code, final Text token, final int timeoutSeconds, final RgbaColor barColor) {
        super(code, token);
        this.timeoutSeconds = timeoutSeconds;
        this.barColor = barColor;
    }

    public final int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public final RgbaColor getBarColor() {
        return barColor;
    }

    /**
     * The text shown under the countdown bar.
     */
    public final Text getLabel() {
        return getToken();
    }

    /**
     * The id the label view is tagged with.
     */
    public final String getLabelStyle() {
        return getCode();
    }
}
