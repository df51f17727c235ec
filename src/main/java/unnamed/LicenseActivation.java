/*
 * Mutable settings for the license step. Three flags are set through setters. The online and
 * offline settings objects are created with the instance, so both are always present whatever the
 * online flag holds, and their getters never return null.
 */
package unnamed;

/**
 * The license step of a multi-device activation: activation password options and online or offline
 * license input.
 */
public final class LicenseActivation extends ViewSpec {
    private boolean useActivationPassword;
    private boolean checksumOnActivationPassword;
    /**
     * Only a flag; changing it neither creates nor clears either settings object.
     */
    private boolean online;
    private final OnlineLicenseActivation onlineLicense = new OnlineLicenseActivation();
    private final OfflineLicenseActivation offlineLicense = new OfflineLicenseActivation();

    /**
     * Returns the flag stored by setUseActivationPassword.
     */
    public final boolean isPasswordRequired() {
        return this.useActivationPassword;
    }

    public final void setUseActivationPassword(boolean useActivationPassword) {
        this.useActivationPassword = useActivationPassword;
    }

    /**
     * Returns the flag stored by setChecksumOnActivationPassword.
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

    public final OnlineLicenseActivation getOnlineLicense() {
        return this.onlineLicense;
    }

    public final OfflineLicenseActivation getOfflineLicense() {
        return this.offlineLicense;
    }
}
