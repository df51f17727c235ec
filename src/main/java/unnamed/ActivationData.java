/*
 * Holds the standard-activation data settings. Both the online and offline data objects always
 * exist, and isOnline decides which one the activation steps read, for example the image format of
 * a scan.
 */
package unnamed;

/**
 * How a standard activation gets its data: activation password options, and online (registration
 * request) or offline (typed or scanned code) input.
 */
public final class ActivationData extends ViewSpec {
    private boolean useActivationPassword;
    private boolean checksumOnActivationPassword;
    /**
     * Picks between onlineData and offlineData; the one not picked is kept and simply not used.
     */
    private boolean online;
    private final OnlineActivationData onlineData = new OnlineActivationData();
    private final OfflineActivationData offlineData = new OfflineActivationData();

    public final boolean usesActivationPassword() {
        return this.useActivationPassword;
    }

    public final void setUseActivationPassword(boolean useActivationPassword) {
        this.useActivationPassword = useActivationPassword;
    }

    /**
     * Returns the flag set by setChecksumOnActivationPassword.
     */
    public final boolean isPasswordNumeric() {
        return this.checksumOnActivationPassword;
    }

    public final void setChecksumOnActivationPassword(boolean checksumOnActivationPassword) {
        this.checksumOnActivationPassword = checksumOnActivationPassword;
    }

    public final boolean isOnline() {
        return this.online;
    }

    public final void setOnline(boolean online) {
        this.online = online;
    }

    public final OnlineActivationData getOnlineData() {
        return this.onlineData;
    }

    public final OfflineActivationData getOfflineData() {
        return this.offlineData;
    }
}
