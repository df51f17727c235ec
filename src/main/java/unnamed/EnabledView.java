package unnamed;

/**
 * The MultiInstance section: whether several instances may be activated, and its view.
 */
public final class EnabledView extends ViewSpec {
    private boolean enabled;

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
