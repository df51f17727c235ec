/*
 * Holds the online activation input settings as plain fields with no validation, plus one
 * registration request template. Several getters have names that differ from the flag they read.
 * The template is created with this object and handed out as the same instance, so callers fill it
 * in place.
 */
package unnamed;

/**
 * Online activation input: which identifiers are asked, their input type (0 typed, 1 scanned) and
 * code format, and the registration request.
 */
public final class OnlineActivationData {
    private boolean advanced;
    private boolean useRegistrationIdentifier;
    private boolean useAuthorizationCode;
    private boolean checksumOnAuthorizationCode;
    private int inputType;
    private int imageFormat;
    /**
     * Final and never replaced, so every getRegistrationRequest call returns this one template.
     */
    private final MessageTemplate registrationRequest = new MessageTemplate();

    public final boolean isAdvanced() {
        return this.advanced;
    }

    public final void setAdvanced(boolean advanced) {
        this.advanced = advanced;
    }

    /**
     * Reads the flag written by setUseRegistrationIdentifier.
     */
    public final boolean isIdentifierRequired() {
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
     * Returns the checksum flag written by setChecksumOnAuthorizationCode; no other test of the
     * code is made here.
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

    public final int getImageFormat() {
        return this.imageFormat;
    }

    public final void setImageFormat(int imageFormat) {
        this.imageFormat = imageFormat;
    }

    public final MessageTemplate getRegistrationRequest() {
        return this.registrationRequest;
    }
}
