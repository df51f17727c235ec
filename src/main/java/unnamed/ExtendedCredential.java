package unnamed;

public final class ExtendedCredential extends Credential {

    private final int level;
    private final SessionState policy;

    /**
     * Always built without a PIN, so isPinSet returns false.
     */
    public ExtendedCredential(final String code, final Token token, final int level, final SessionState policy) {
        super(code, token);
        this.level = level;
        this.policy = policy;
    }

    public final int getLevel() {
        return level;
    }

    public final SessionState getPolicy() {
        return policy;
    }

}
