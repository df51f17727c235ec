/*
 * Holds the online license input settings and the license request template as plain fields with no
 * validation. Some getters read differently named flags. The template is created once and always
 * returned as the same instance.
 */
package unnamed;

/**
 * Online license input: which identifiers are asked, input type (0 typed, 1 scanned), code format
 * and the license request.
 */
public final class OnlineLicenseActivation {
    private boolean useRegistrationIdentifier;
    private boolean useAuthorizationCode;
    private boolean checksumOnAuthorizationCode;
    private int inputType;
    /**
     * Written through its setter only; this class offers no getter for it.
     */
    private int imageFormat;
    /**
     * Final, so getUrl always hands back this template and callers edit it in place.
     */
    private final MessageTemplate url = new MessageTemplate();

    /**
     * Reads the flag written by setUseRegistrationIdentifier.
     */
    public final boolean isRegistrationIdRequired() {
        return this.useRegistrationIdentifier;
    }

    public final void setUseRegistrationIdentifier(boolean useRegistrationIdentifier) {
        this.useRegistrationIdentifier = useRegistrationIdentifier;
    }

    public final boolean isAuthorizationCodeRequired() {
        return this.useAuthorizationCode;
    }

    public final void setUseAuthorizationCode(boolean useAuthorizationCode) {
        this.useAuthorizationCode = useAuthorizationCode;
    }

    /**
     * Returns the flag written by setChecksumOnAuthorizationCode.
     */
    public final boolean isAuthorizationCodeNumeric() {
        return this.checksumOnAuthorizationCode;
    }

    public final void setChecksumOnAuthorizationCode(boolean checksumOnAuthorizationCode) {
        this.checksumOnAuthorizationCode = checksumOnAuthorizationCode;
    }

    public final int getInputType() {
        return this.inputType;
    }

    public final void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public final void setImageFormat(int imageFormat) {
        this.imageFormat = imageFormat;
    }

    public final MessageTemplate getUrl() {
        return this.url;
    }
}
