package unnamed;

/**
 * The global password cache: enabled, and how many seconds a typed password is kept.
 */
public final class GlobalPassword {
    private boolean enabled;
    private int expiration;

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final int getTimeoutSeconds() {
        return this.expiration;
    }

    public final void setExpiration(int expiration) {
        this.expiration = expiration;
    }
}
