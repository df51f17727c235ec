package unnamed;

public final class ExtendedCredential extends Credential {

    private final int level;
    private final Color2 policy;

    /**
     * Always built without a PIN, so isPinSet returns false.
     */
    public ExtendedCredential(final String code, final Text token, final int level, final Color2 policy) {
        super(code, token);
        this.level = level;
        this.policy = policy;
    }

    public final int getLevel() {
        return level;
    }

    public final Color2 getPolicy() {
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
