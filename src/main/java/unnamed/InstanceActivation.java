package unnamed;

/**
 * The instance step of a multi-device activation: online (instance request) or offline (code shown
 * to the user).
 */
public final class InstanceActivation extends ViewSpec {
    private boolean online;
    private final OnlineInstanceActivation onlineInstance = new OnlineInstanceActivation();
    private final OfflineInstanceActivation offlineInstance = new OfflineInstanceActivation();

    public final boolean isOnline() {
        return this.online;
    }

    public final void setOnline(boolean online) {
        this.online = online;
    }

    public final OnlineInstanceActivation getOnlineInstance() {
        return this.onlineInstance;
    }

    public final OfflineInstanceActivation getOfflineInstance() {
        return this.offlineInstance;
    }
}
