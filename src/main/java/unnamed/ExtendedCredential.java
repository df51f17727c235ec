package unnamed;

public final class ExtendedCredential extends Credential {

    private final int level;
    private final RgbaColor policy;

    /**
     * Always built without a PIN, so isPinSet returns false.
     */
    public ExtendedCredential(final String code, final Text token, final int level, final RgbaColor policy) {
        super(code, token);
        this.level = level;
        this.policy = policy;
    }

    public final int getLevel() {
        return level;
    }

    public final RgbaColor getPolicy() {
        return policy;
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
