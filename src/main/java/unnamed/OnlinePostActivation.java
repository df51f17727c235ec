package unnamed;

/**
 * Online post-activation: its request, whether a failure destroys the new instance and whether the
 * server message is shown.
 */
public final class OnlinePostActivation {
    private boolean destroyOnFailure;
    private boolean displayMessageOnSuccess;
    private final MessageTemplate url = new MessageTemplate();

    public final boolean isLicenseRemovalEnabled() {
        return this.destroyOnFailure;
    }

    public final void setDestroyOnFailure(boolean destroyOnFailure) {
        this.destroyOnFailure = destroyOnFailure;
    }

    public final boolean showsServerMessage() {
        return this.displayMessageOnSuccess;
    }

    public final void setDisplayMessageOnSuccess(boolean displayMessageOnSuccess) {
        this.displayMessageOnSuccess = displayMessageOnSuccess;
    }

    public final MessageTemplate getRequest() {
        return this.url;
    }

    /** Required when its request has an address. */
    public final boolean isRequired() {
        return this.url.getValue() != null;
    }
}
